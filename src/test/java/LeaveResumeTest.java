/*
 * Moves the player, leaves for the menu with -6, and checks that the level clock stops. After
 * Continue it checks position, heading, and a clock that resumes from its stored value. It then
 * shows another Form so the canvas is hidden, which must also leave play, and continues again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Jobs 17 and 5: -6 leaves play for the menu, Continue resumes it; hiding the canvas leaves too. */
public class LeaveResumeTest {

    @Test
    public void leavingKeepsTheGameAndContinueResumesIt() throws Exception {
        Phone.playSaved(0, 0, 8, 0, 100, 3, 0, -1, -1);
        Phone.turnTo(90);
        Phone.hold(50, 200);
        long x = Phone.num("worldX");
        long z = Phone.num("worldZ");
        long heading = Phone.num("heading");
        Phone.press(-6);
        assertEquals("command -6", -6, Phone.num("pendingCommand"));
        Phone.settle();
        assertEquals("the menu", -1, Phone.num("overlayState"));
        long clock = Phone.num("elapsed");
        // 2.5 s spent in the menu must add nothing to elapsed.
        Thread.sleep(2500);
        assertEquals("the level clock waits", clock, Phone.num("elapsed"));

        Phone.continueGame();
        assertEquals("where it stopped", x, Phone.num("worldX"));
        assertEquals(z, Phone.num("worldZ"));
        assertEquals(heading, Phone.num("heading"));
        Thread.sleep(300);
        long resumed = Phone.num("elapsed") - clock;
        // 300 ms of play should add well under 1500; a clock that counted the 2.5 s in the menu
        // would go over it.
        assertTrue("the clock goes on from where it stopped, not counting the menu: " + resumed,
                resumed > 0 && resumed < 1500);

        Display display = Phone.display().getDisplay();
        // Showing a Form hides the canvas, as an incoming call would.
        display.setCurrent(new Form("call"));
        Phone.waitUntil("play to be left", () -> Phone.num("gameMode") == 0);
        // Back on the canvas, the game must be at the menu rather than in play.
        display.setCurrent(TutanhamonMIDlet.instance.screen);
        Phone.settle();
        assertEquals("the menu", -1, Phone.num("overlayState"));
        Phone.continueGame();
        assertEquals(x, Phone.num("worldX"));
    }
}
