/*
 * Boots the MIDlet once in a headless MicroEmulator on a daemon thread, then drives it as a player
 * would. Keys go through the emulator's DisplayAccess, pixels come from its display image, and
 * game state is read from GameCanvas fields by reflection. Every wait polls a Check every 20 ms
 * for up to 15 s. Higher helpers build on lower ones: newGame and continueGame go through menu,
 * title and start, and the maze walks are made of step, turnTo and hold. The static canvas is the
 * only shared state, so start must have run before get, num or any helper that reads fields.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs TutanhamonMIDlet in MicroEmulator in this JVM (each test class gets a JVM of its own)
 * and drives the canvas as the emulator does: keys go through the display, the screen is
 * painted by it, and the canvas's state is read through reflection.
 */
final class Phone {

    /**
     * This stays null until start sees the MIDlet's screen become current, and get reads every
     * field from it.
     */
    private static GameCanvas canvas;

    private Phone() {
    }

    /** Starts the MIDlet on a 208x208 phone with an in-memory record store, once per JVM. */
    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            // The property is set before the emulator starts, so AWT runs without a display.
            System.setProperty("java.awt.headless", "true");
            // Headless.main runs on its own thread, so this thread can poll for the canvas
            // meanwhile.
            Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory",
                    "--resizableDevice", "208", "208", "--appclassloader", "system", "TutanhamonMIDlet"}));
            // As a daemon, the emulator thread does not keep the JVM alive once the tests end.
            host.setDaemon(true);
            host.start();
            // display() is null until MIDletBridge has a MIDlet, so this waits for the instance,
            // its screen and the display to exist, and for that screen to be current.
            waitUntil("the MIDlet shows its canvas", () -> TutanhamonMIDlet.instance != null
                    && TutanhamonMIDlet.instance.screen != null && display() != null
                    && display().getCurrent() == TutanhamonMIDlet.instance.screen);
            canvas = TutanhamonMIDlet.instance.screen;
        }
        return canvas;
    }

    /** Starts the MIDlet and waits until the logo has passed and the title picture shows. */
    static GameCanvas title() throws Exception {
        start();
        // The title counts as showing once the logo image is cleared and overlayState reads -2.
        waitUntil("the title picture", () -> get("splashImage") == null && num("overlayState") == -2);
        return canvas;
    }

    /** Opens the menu from the title picture (once per JVM) and waits until it settles. */
    static GameCanvas menu() throws Exception {
        // The left soft key (-6) is pressed only from the title or a fresh start. In any other
        // state the menu is taken as already open.
        if (canvas == null || num("overlayState") == -2) {
            title();
            press(-6);
        }
        settle();
        return canvas;
    }

    /** In the menu: moves the cursor down, at most once round the five entries, to an entry. */
    static void cursorTo(int entry) throws InterruptedException {
        // Key 56 is MIDP KEY_NUM8, which moves the cursor down. Five presses cover the five
        // entries once, and the assert then fails for an entry that was never reached.
        for (int i = 0; i < 5 && num("menuCursor") != entry; i++) {
            press(56);
        }
        Assert.assertEquals("the cursor on entry " + entry, entry, num("menuCursor"));
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key as the emulator's keypad does, then lets the game loop run. */
    static void press(int key) throws InterruptedException {
        // The 60 ms hold lets the game loop see the key down, and the 120 ms after the release
        // lets it act on the press.
        display().keyPressed(key);
        Thread.sleep(60);
        display().keyReleased(key);
        Thread.sleep(120);
    }

    /** Holds a key down for the given time. */
    static void hold(int key, long millis) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
        Thread.sleep(120);
    }

    /** Waits until a command in progress (pendingCommand below -1) and any curtain have finished. */
    static void settle() throws Exception {
        // Only when all three read idle has both the command and any fade finished.
        waitUntil("the screen change to settle", () -> num("pendingCommand") == -1 && num("transition") == 0
                && num("fadeDirection") == 0);
    }

    static Object get(String field) {
        try {
            // getDeclaredField finds only fields declared on GameCanvas itself, not inherited
            // ones.
            Field f = GameCanvas.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(canvas);
        } catch (ReflectiveOperationException e) {
            // A mistyped field name becomes a test failure rather than a checked exception.
            throw new AssertionError(e);
        }
    }

    static long num(String field) {
        Object value = get(field);
        // Booleans come back as 1 or 0, so num reads flags and numbers alike.
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).longValue();
    }

    /** The screen as the emulator's display shows it, 0xRRGGBB per pixel. */
    static int[] screen() throws InterruptedException {
        // The pause gives the latest repaint time to reach the display image.
        Thread.sleep(100);
        BufferedImage shown = (BufferedImage) ((J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice()
                .getDeviceDisplay()).getDisplayImage()).getImage();
        // 208 by 208 matches the --resizableDevice size given in start.
        int[] rgb = shown.getRGB(0, 0, 208, 208, null, 0, 208);
        for (int i = 0; i < rgb.length; i++) {
            // Dropping the alpha byte lets pixels compare directly with 0xRRGGBB constants.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    /** Starts a new game from the menu and waits until the outdoor scene plays. */
    static GameCanvas newGame() throws Exception {
        menu();
        cursorTo(0);
        press(-6);
        settle();
        return canvas;
    }

    /**
     * Writes a save into the record store as the game's saveLevel lays it out: stage, points,
     * three totals, weapon, ammo, spare ammo, health, retries and the three weapon flags.
     */
    static void save(int stage, int weapon, int ammo, int spare, int health, int lives, int... owned)
            throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The record is 21 bytes plus one byte per weapon flag, so three flags make 24 bytes.
        // Points and the three totals are always 1234, 5, 6 and 7.
        out.writeByte(stage);
        out.writeLong(1234);
        out.writeShort(5);
        out.writeShort(6);
        out.writeShort(7);
        out.writeByte(weapon);
        out.writeByte(ammo);
        out.writeByte(spare);
        out.writeShort(health);
        out.writeByte(lives);
        // writeByte keeps the low 8 bits, so a flag of -1 is stored as 0xFF.
        for (int flag : owned) {
            out.writeByte(flag);
        }
        RecordStore store = RecordStore.openRecordStore("curLevelInfo", true);
        // addRecord appends. saved() reads record id 1, which is this record only if the store was
        // empty before.
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    /** The saved record, or null when the store holds none. */
    static byte[] saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("curLevelInfo", true);
        byte[] record = store.getNumRecords() == 0 ? null : store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    /** Chooses Continue in the menu and waits until the maze plays. */
    static GameCanvas continueGame() throws Exception {
        menu();
        cursorTo(1);
        press(-6);
        // The wait is for playing() rather than settle, because Continue ends only when the saved
        // maze level runs.
        waitUntil("the maze to play", Phone::playing);
        return canvas;
    }

    /** From a fresh start: writes the save, chooses Continue and waits until its level plays. */
    static GameCanvas playSaved(int stage, int weapon, int ammo, int spare, int health, int lives, int... owned)
            throws Exception {
        // The title must show first, so that the canvas exists before the save is written and the
        // menu opened.
        title();
        save(stage, weapon, ammo, spare, health, lives, owned);
        return continueGame();
    }

    /** True while a maze level is being played, with no screen change under way. */
    static boolean playing() {
        // gameMode and mazeMode must both be 1, with no command pending, no transition and
        // bufferState 0.
        return num("gameMode") == 1 && num("mazeMode") == 1 && num("pendingCommand") == -1 && num("transition") == 0
                && num("bufferState") == 0;
    }

    /** In the maze: the cell index of column and row, as the 12-wide levels number them. */
    static int cell(int col, int row) {
        // For example, cell(2, 7) is 7 * 12 + 2 = 86.
        return row * 12 + col;
    }

    /**
     * In the maze: walks to a neighbouring cell in short steps. It turns when far off course;
     * near it, it strafes (1 moves left, 3 right) onto the line to the cell's centre, so that
     * it passes doorways.
     */
    static void walkToCell(int col, int row) throws Exception {
        // The walk takes at most 80 steps and stops early if gameMode leaves 1. Any stop off the
        // target cell then fails.
        for (int i = 0; i < 80 && num("currentTile") != cell(col, row) && num("gameMode") == 1; i++) {
            step(col, row);
        }
        if (num("currentTile") != cell(col, row)) {
            throw new AssertionError("did not reach cell " + col + "," + row + ", at " + num("currentTile"));
        }
    }

    /** One step towards a cell's centre: a turn, a strafe onto the line, or a few paces. */
    private static void step(int col, int row) throws Exception {
        // Cell centres lie at x = (col - 6) * 128 + 64 and z = (6 - row) * 128 - 64, so higher
        // rows lie further to -z. Cell (2, 7), for example, is centred at (-448, -192).
        double dx = (col - 6) * 128 + 64 - num("worldX");
        double dz = (6 - row) * 128 - 64 - num("worldZ");
        int want = headingTo(dx, dz);
        long off = turnedFrom(want);
        double heading = Math.toRadians(num("heading"));
        // This projects the offset onto the heading's left-hand normal (-sin, cos), so a positive
        // value means the centre lies to the left.
        double lateral = -dx * Math.sin(heading) + dz * Math.cos(heading);
        // More than 30 degrees off course turns first. Otherwise, more than 24 units off the line
        // strafes for 60 ms.
        if (Math.abs(off) > 30) {
            turnTo(want);
        } else if (Math.abs(lateral) > 24) {
            hold(lateral > 0 ? 49 : 51, 60);
        } else {
            // The walk lasts half the distance in ms, clamped to 60..300. For example, 400 units
            // away gives 200 ms.
            hold(50, (long) Math.max(60, Math.min(300, Math.hypot(dx, dz) / 2)));
        }
    }

    /** The state of the door in a cell: 8 closed, 1 opening, 2 open, 4 closing. */
    static int door(int col, int row) {
        // The cell's entity id indexes doorStates.
        byte[] ids = (byte[]) get("cellEntityIds");
        return ((byte[]) get("doorStates"))[ids[cell(col, row)]];
    }

    /** Walks into the door of a neighbouring cell, on the line through its centre, until it opens. */
    static void openDoorAhead(int col, int row) throws Exception {
        // The loop keeps stepping into the door while it reads closed (8), then waits for it to
        // read open (2).
        for (int i = 0; i < 80 && door(col, row) == 8; i++) {
            step(col, row);
        }
        waitUntil("the door open", () -> door(col, row) == 2);
    }

    /** Levels 1–6: opens the side door at (2,7) from the start and steps into the enemies' room. */
    static void enterSideRoom() throws Exception {
        // Heading 270 faces -z, the direction of row 8 from row 7.
        turnTo(270);
        openDoorAhead(2, 7);
        walkToCell(2, 8);
    }

    /**
     * Walks to the k-th (mod 4) of four spots round the side room; a wall or the level's end
     * stops it.
     */
    static void walkRoundSideRoom(int k) throws Exception {
        // The spots go round the room in order, so successive values of k circle it.
        int[][] spots = {{4, 8}, {4, 10}, {2, 10}, {2, 8}};
        try {
            walkToCell(spots[k % 4][0], spots[k % 4][1]);
        } catch (AssertionError stopped) {
            // the walk ends where the player stands or fell
        }
    }

    /**
     * Levels 1–6: when the first enemy went through the side door while it was open, the player
     * follows it through; true if it did.
     */
    static boolean followEnemyThroughSideDoor() throws Exception {
        // Index 12 of the first enemy's stats holds its region, compared below with the player's
        // cell region. A negative value means the enemy has none.
        short region = ((short[][]) get("enemyStats"))[0][12];
        // Any cell index above cell(11, 7) = 95 lies in row 8 or beyond, on the room side of the
        // door.
        boolean inside = num("currentTile") > cell(11, 7);
        if (region < 0 || region == ((byte[]) get("cellRegions"))[(int) num("currentTile")]) {
            return false;
        }
        // From inside, the player faces north (90) to go back to row 6; from outside, south (270)
        // to row 8.
        turnTo(inside ? 90 : 270);
        openDoorAhead(2, 7);
        walkToCell(2, inside ? 6 : 8);
        return true;
    }

    /** Moves about the side room until the check holds or the level ends. */
    static void roamSideRoomUntil(String what, Check until) throws Exception {
        // Each round walks to the next spot and then polls for up to 3 s (60 × 50 ms). After 16
        // rounds, waitUntil gives a last 15 s and fails with the message.
        for (int i = 0; i < 16 && !until.ok() && num("gameMode") == 1; i++) {
            walkRoundSideRoom(i);
            for (int wait = 0; wait < 60 && !until.ok() && num("gameMode") == 1; wait++) {
                Thread.sleep(50);
            }
        }
        waitUntil(what, until);
    }

    /** Waits for the screen change to end, then checks that the menu shows and no save is left. */
    static void assertMenuWithoutSave() throws Exception {
        settle();
        Assert.assertEquals("the menu", -1, num("overlayState"));
        Assert.assertEquals("out of play", 0, num("gameMode"));
        Assert.assertNull("the save is deleted", saved());
    }

    /** Types keys one after another. */
    static void type(int... keys) throws InterruptedException {
        for (int key : keys) {
            press(key);
        }
    }

    /** The heading, 0..359, of a step dx east and dz north (heading 0 is east, 90 north). */
    static int headingTo(double dx, double dz) {
        // atan2 gives -180..180 degrees, and adding 360 before % 360 maps the result to 0..359.
        // For example, (0, -1) gives -90 + 360 = 270, and the cast truncates fractions.
        return (int) ((Math.toDegrees(Math.atan2(dz, dx)) + 360) % 360);
    }

    /** The heading from the player to an element, as headingTo gives it. */
    static int headingToElement(int element) {
        // Row 0 holds the elements' x and row 1 their z.
        short[][] at = (short[][]) get("elementPositions");
        return headingTo(at[0][element] - num("worldX"), at[1][element] - num("worldZ"));
    }

    /** Types code 99, which gives back full health. */
    static void giveHealthBack() throws InterruptedException {
        // The keys are MIDP KEY_STAR, KEY_POUND, KEY_NUM9, KEY_NUM9 and KEY_STAR.
        type(42, 35, 57, 57, 42);
    }

    /** How far the player's heading is turned from another heading, -180..179 degrees. */
    static long turnedFrom(int heading) {
        // Java's % keeps the dividend's sign, and adding 540 lifts any negative into range. For
        // example, heading 10 against 350 gives -340, then 200, then 20.
        return ((num("heading") - heading) % 360 + 540) % 360 - 180;
    }

    /** Turns with key 4 or 6 in short taps until the heading is within a few degrees. */
    static void turnTo(int heading) throws Exception {
        // Each poll taps one turn key for 80 ms: 54 when the offset is positive, 52 when it is
        // negative. Within 15 degrees the wait ends.
        waitUntil("the heading " + heading, () -> {
            long off = turnedFrom(heading);
            if (Math.abs(off) <= 15) {
                return true;
            }
            hold(off > 0 ? 54 : 52, 80);
            return false;
        });
    }

    /** Outdoors: walks towards a point in steps, turning at each; every step must pass the check. */
    static void walkTowards(int x, int z, int steps, Check eachStep) throws Exception {
        // The walk stops once within 40 units. Running out of steps before then returns without
        // error.
        for (int i = 0; i < steps; i++) {
            double dx = x - num("worldX");
            double dz = z - num("worldZ");
            double distance = Math.hypot(dx, dz);
            if (distance < 40) {
                return;
            }
            turnTo(headingTo(dx, dz));
            // A step lasts a third of the remaining distance in ms, at most 250.
            hold(50, (long) Math.min(250, distance / 3));
            if (!eachStep.ok()) {
                throw new AssertionError("step " + i + " towards " + x + "," + z);
            }
        }
    }

    /** Holds a key until the check holds. */
    static void holdUntil(int key, String what, Check check) throws Exception {
        display().keyPressed(key);
        try {
            waitUntil(what, check);
        } finally {
            display().keyReleased(key);
            Thread.sleep(120);
        }
    }

    static int pixel(int x, int y) throws InterruptedException {
        // The screen array is row-major, 208 pixels per row.
        return screen()[y * 208 + x];
    }

    interface Check {
        /**
         * ok may throw, so checks can call helpers that sleep or press keys, as turnTo's does.
         */
        boolean ok() throws Exception;
    }

    static void waitUntil(String what, Check check) throws Exception {
        // The check runs before the deadline test, so a check that already holds returns at once.
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
