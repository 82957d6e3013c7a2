import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs TutanhamonMIDlet in MicroEmulator in this JVM (each test class gets a JVM of its own)
 * and drives the canvas as the emulator does: keys go through the display, the screen is
 * painted by it, and the canvas's state is read through reflection.
 */
final class Phone {

    private static GameCanvas canvas;

    private Phone() {
    }

    /** Starts the MIDlet on a 208x208 phone with an in-memory record store, once per JVM. */
    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory",
                    "--resizableDevice", "208", "208", "--appclassloader", "system", "TutanhamonMIDlet"}));
            host.setDaemon(true);
            host.start();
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
        waitUntil("the title picture", () -> get("splashImage") == null && num("overlayState") == -2);
        return canvas;
    }

    /** Opens the menu from the title picture (once per JVM) and waits until it settles. */
    static GameCanvas menu() throws Exception {
        if (canvas == null || num("overlayState") == -2) {
            title();
            press(-6);
        }
        settle();
        return canvas;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key as the emulator's keypad does, then lets the game loop run. */
    static void press(int key) throws InterruptedException {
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

    /** Waits until a command in progress (lastMenu below -1) and any curtain have finished. */
    static void settle() throws Exception {
        waitUntil("the screen change to settle", () -> num("lastMenu") == -1 && num("nextState") == 0
                && num("delayTicks") == 0);
    }

    static Object get(String field) {
        try {
            Field f = GameCanvas.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static long num(String field) {
        Object value = get(field);
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).longValue();
    }

    /** The screen as the display paints it, 0xRRGGBB per pixel. */
    static int[] screen() {
        Image image = Image.createImage(208, 208);
        display().paint(image.getGraphics());
        int[] rgb = new int[208 * 208];
        image.getRGB(rgb, 0, 208, 0, 0, 208, 208);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    static int pixel(int x, int y) {
        return screen()[y * 208 + x];
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitUntil(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
