/*
 * Needs a fresh JVM, because it checks the logo that shows only right after start. It then times
 * the change from logo to title and checks the pixels of the title and menu, using the left soft
 * key (-6) for each step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1 and 2: the logo, then the title picture, then the menu on the left soft key. */
public class StartTest {

    @Test
    public void logoThenTitleThenMenu() throws Exception {
        Phone.start();
        // Timing begins after start returns, so the measured stay can be shorter than the logo's
        // full time.
        long shown = System.currentTimeMillis();
        assertNotNull("the logo shows first", Phone.get("splashImage"));
        assertTrue("the MIDlet's own thread runs the canvas", TutanhamonMIDlet.instance.gameThread.isAlive());
        // The logo is 176 wide and centred: blank placeholder grey in the middle, black beside it.
        assertEquals(0x888888, Phone.pixel(104, 104));
        // A 176-wide logo centred on 208 leaves 16-pixel margins, so x 5 lies in the black margin.
        assertEquals(0x000000, Phone.pixel(5, 104));
        Phone.press(-6);
        // pendingCommand staying -1 shows the soft key queued nothing.
        assertEquals("keys are ignored under the logo", -1, Phone.num("pendingCommand"));

        Phone.title();
        long passed = System.currentTimeMillis() - shown;
        // The 1..4 s window allows for polling and start-up delays around the expected 1.7 s.
        assertTrue("the logo stays about 1.7 s, was " + passed, passed > 1000 && passed < 4000);
        assertEquals("title picture, /t.s", 0x446688, Phone.pixel(104, 104));

        Phone.press(-6);
        Phone.settle();
        assertEquals("the menu is open", -1, Phone.num("overlayState"));
        assertEquals("no save: the cursor is on New game", 0, Phone.num("menuCursor"));
        assertEquals("menu picture, /m.s, under the top bar", 0x888888, Phone.pixel(104, 150));
        assertEquals("top bar, /z.s", 0x444444, Phone.pixel(104, 10));
    }
}
