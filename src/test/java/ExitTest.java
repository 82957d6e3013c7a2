/*
 * Chooses menu entry 4 with -6 and checks that the MIDlet drops its screen, that the game thread
 * it held ends within 5 s, and that the canvas's continueLabels table is null.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: Exit closes the curtain, tears the game down and destroys the MIDlet. */
public class ExitTest {

    @Test
    public void exitEntryDestroysTheMidlet() throws Exception {
        Phone.menu();
        Phone.cursorTo(4);
        // Read before the press, while the instance still holds the thread.
        Thread thread = TutanhamonMIDlet.instance.gameThread;
        Phone.press(-6);
        Phone.waitUntil("the MIDlet to be destroyed", () -> TutanhamonMIDlet.instance.screen == null);
        thread.join(5000);
        assertTrue("the game loop has ended", !thread.isAlive());
        assertNull("the canvas's tables are released", Phone.get("continueLabels"));
    }
}
