/*
 * A daemon watcher samples, under the game's lock, whether the enemy straddles the screen's left
 * edge, and on the first hit records the enemy's right edge and the run of matching colour from x
 * 0. Meanwhile the test sweeps the view right across the enemy, with turnSpeed forced to 1 by
 * reflection and health restored between sweeps. The two recorded values must be equal. The player
 * then faces the enemy until it shoots, and the loss must be a multiple of 20 with a red overlay.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Job 15: an enemy in the player's region is drawn, cut at the screen's left edge, and shoots;
 * a hit flashes red and costs health (at 0, DeathTest).
 */
public class EnemyTest {

    /** Once seen across the left edge: the enemy's right edge, and the run of its colour from x 0. */
    private static volatile int[] cut;

    @Test
    public void enemyIsDrawnAtTheEdgeAndItsShotsCostHealthAndFlashRed() throws Exception {
        // 1.m: an enemy of type 0 at (1,9) behind the side door at (2,7).
        Phone.playSaved(1, 0, 8, 0, 100, 3, 0, -1, -1);
        Thread watcher = new Thread(() -> {
            try {
                // Keeps sampling until the first hit; cut is volatile so that the test thread sees
                // the result.
                while (cut == null) {
                    cut = cutByTheLeftEdge();
                    Thread.sleep(5);
                }
            } catch (Exception stopped) {
                // the test is over
            }
        });
        watcher.setDaemon(true);
        watcher.start();
        Phone.enterSideRoom();
        // The player faces a little left of the enemy and turns right a degree a frame (the game's
        // turn speed set to 1 once the key is down), so that the enemy slides across the left
        // edge. A sweep stops when health runs low and code 99 gives it back; between sweeps, once
        // the side door has shut, the player moves round the room.
        int element = ((short[]) Phone.get("enemyIdx"))[0];
        // The private turnSpeed field is overwritten only after the key press has made it
        // non-zero, so each frame then turns one degree.
        Field turnSpeed = GameCanvas.class.getDeclaredField("turnSpeed");
        turnSpeed.setAccessible(true);
        for (int i = 0; i < 12 && cut == null; i++) {
            if (Phone.num("health") < 100) {
                Phone.giveHealthBack();
            }
            // A tile index past that of cell (11,7) is taken as being inside the side room.
            boolean inside = Phone.num("currentTile") > Phone.cell(11, 7);
            // Walks round only on odd sweeps, when the player is not following the enemy out, and
            // only while the door reads 8, shut.
            if (!Phone.followEnemyThroughSideDoor() && i % 2 == 1 && inside && Phone.door(2, 7) == 8) {
                Phone.walkRoundSideRoom(i / 2);
            }
            // Starting 30 degrees past the enemy's heading means the turn right carries the enemy
            // across the left edge.
            Phone.turnTo((Phone.headingToElement(element) + 30) % 360);
            Phone.display().keyPressed(54);
            Phone.waitUntil("the turn", () -> Phone.num("turnSpeed") != 0);
            turnSpeed.setInt(Phone.start(), 1);
            // A sweep lasts at most 15 s and ends early on a cut, on the enemy being 75 degrees
            // turned past, or on health falling to 40.
            long end = System.currentTimeMillis() + 15000;
            while (cut == null && Phone.turnedFrom(Phone.headingToElement(element)) > -75
                    && Phone.num("health") > 40 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            Phone.display().keyReleased(54);
            Thread.sleep(120);
        }
        Phone.waitUntil("the enemy across the left edge", () -> cut != null);
        // Equal values mean the enemy's colour runs from x 0 exactly to its right edge.
        assertEquals("its visible columns show from x 0 to its right edge", cut[0], cut[1]);

        Phone.giveHealthBack();
        // The enemy shoots only while it is seen, so the player keeps facing it. Too near, it
        // turns away and can stick at a wall, so every 4 s the player moves on round the room.
        for (int i = 0; i < 40 && Phone.num("health") == 100; i++) {
            if (i % 8 == 7) {
                Phone.walkRoundSideRoom(i / 8);
            }
            Phone.turnTo(Phone.headingToElement(element));
            Thread.sleep(500);
        }
        Phone.waitUntil("a hit", () -> Phone.num("health") < 100);
        long health = Phone.num("health");
        // Any whole number of 20-point hits passes; for example, 100 down to 60 is two hits.
        assertTrue("type 0 costs 20 a hit, health " + health, health > 0 && (100 - health) % 20 == 0);
        // Only the low 24 bits are compared, so the alpha byte does not matter.
        assertEquals("the screen flashes red", 0xFF0000, Phone.num("overlayColor") & 0xFFFFFF);
    }

    /**
     * With the world held still on the game's lock and its frame painted, in play: when the enemy
     * stands across the left edge, more in than out, with no wall or shot before it, its right
     * edge and the run of its colour, the one at x 0, along its middle row; else null.
     */
    private static int[] cutByTheLeftEdge() throws Exception {
        // While this lock is held the tables cannot change between being read and the screen being
        // copied.
        synchronized (Phone.start()) {
            int element = ((short[]) Phone.get("enemyIdx"))[0];
            int[] draw = ((int[][]) Phone.get("elementDraw"))[element];
            boolean shown = false;
            // Outside play the list is empty, so the enemy never counts as shown.
            for (short unit : Phone.playing() ? (short[]) Phone.get("visibleElements") : new short[0]) {
                shown |= unit == element;
            }
            // draw[0] less half of draw[1] is the left edge, and adding the width gives the right
            // edge; for example, centre 10 and width 40 give 10 - 20 + 40 = 30.
            int right = draw[0] - (draw[1] >> 1) + draw[1];
            short[] walls = (short[]) Phone.get("columnDepths");
            short depth = ((short[]) Phone.get("elementDepths"))[element];
            // Checks every second pixel, one wall depth per two columns, up to the right edge or
            // 208; the enemy must be nearer than each wall plus 40.
            for (int x = 0; x < Math.min(right, 208) && shown; x += 2) {
                shown = depth < walls[x >> 1] + 40;
            }
            // Any projectile slot other than -1 rejects the frame.
            for (short shot : (short[]) Phone.get("visibleProjectiles")) {
                shown &= shot == -1;
            }
            // right >= width means the left edge is not past x 0, and right * 2 <= width means
            // half or less is in; with width 40, right must be 21 to 39.
            if (!shown || right >= draw[1] || right * 2 <= draw[1]) {
                return null;
            }
            // Sleeping with the lock held keeps the world still while the frame is painted.
            Thread.sleep(300);
            int[] screen = Phone.screen();
            // The middle row is draw[3], offset by 36 and by half the element's scale, times 208
            // to index the flat screen array.
            int row = (draw[3] + 36 + ((short[]) Phone.get("elementScales"))[element] / 2) * 208;
            int run = 0;
            // Counts the pixels that match the one at x 0, stopping at the screen's width.
            while (run < 208 && screen[row + run] == screen[row]) {
                run++;
            }
            return new int[] {right, run};
        }
    }
}
