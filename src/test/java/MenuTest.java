/*
 * Each test opens the menu afresh, presses keys, and checks menuCursor, overlayState and
 * pendingCommand after each press. The first test also compares two screen captures to show that
 * key 9 paints nothing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Before;
import org.junit.Test;

/** Jobs 3 and 6: moving over the menu, the flag on 9, and the info pages. */
public class MenuTest {

    @Before
    public void openMenu() throws Exception {
        Phone.menu();
    }

    @Test
    public void keysMoveOverFiveEntriesWithWrapAround() throws Exception {
        Phone.cursorTo(0);
        // Keys 50 and -1 move the cursor up, 56 and -2 move it down, and it wraps over the five
        // entries 0 to 4.
        Phone.press(50);
        assertEquals("up from New game wraps to Exit", 4, Phone.num("menuCursor"));
        Phone.press(-2);
        assertEquals("down from Exit wraps to New game", 0, Phone.num("menuCursor"));
        Phone.press(56);
        Phone.press(56);
        assertEquals(2, Phone.num("menuCursor"));
        Phone.press(-1);
        assertEquals(1, Phone.num("menuCursor"));

        long flag = Phone.num("pauseState");
        int[] before = Phone.screen();
        Phone.press(57);
        assertNotEquals("9 flips its flag", flag, Phone.num("pauseState"));
        assertEquals("and moves nothing", 1, Phone.num("menuCursor"));
        assertEquals(-1, Phone.num("overlayState"));
        // The captures before and after must match pixel for pixel.
        assertArrayEquals("and shows nothing", before, Phone.screen());
    }

    @Test
    public void anInfoEntryOpensItsPageAndMinusSixReturns() throws Exception {
        Phone.cursorTo(2);
        Phone.press(-6);
        // -16 opens the info page of the chosen entry, and overlayState then holds the page
        // number.
        assertEquals("command -16", -16, Phone.num("pendingCommand"));
        Phone.settle();
        assertEquals("info page 2", 2, Phone.num("overlayState"));
        Phone.press(-6);
        // -8 is the command back to the menu.
        assertEquals("command -8", -8, Phone.num("pendingCommand"));
        Phone.settle();
        assertEquals("back in the menu", -1, Phone.num("overlayState"));
    }

    @Test
    public void continueDoesNothingWithNoSaveAndNoGame() throws Exception {
        Phone.cursorTo(1);
        Phone.press(-6);
        // With no save and no game in progress, -6 on Continue sends nothing, so the command stays
        // -1.
        assertEquals("no command", -1, Phone.num("pendingCommand"));
        assertEquals("still the menu", -1, Phone.num("overlayState"));
        assertEquals(0, Phone.num("gameMode"));
    }
}
