/*
 * Plays level 1 at 20 health so the side-room enemy kills quickly, then follows the death through
 * its red fade, the results and the continue screen. It checks that a retry was spent, that key 50
 * toggles between the two choices, and that a retry restarts the level from its start with full
 * health while the save is kept.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 19: death, the results, the continue screen with its choice, and a retry of the level. */
public class DeathTest {

    /** Walks into the enemy's room of 1.m and waits until its shots end the level. */
    static void dieInLevel1() throws Exception {
        // Death can come before the player is fully inside the room; the failed assertion it
        // causes is swallowed and the roam below goes on.
        try {
            Phone.enterSideRoom();
        } catch (AssertionError stoppedByDeath) {
            // shot down in the doorway
        }
        // The red fade can end before a check sees gameMode 2; the outcome stays -1 until -6.
        Phone.roamSideRoomUntil("death, a red fade", () -> Phone.num("levelOutcome") == -1);
        Phone.waitUntil("the results", () -> Phone.num("overlayState") == -3);
        Phone.settle();
        Phone.press(-6);
        Phone.waitUntil("the continue screen", () -> Phone.num("overlayState") == -4);
        Phone.settle();
    }

    @Test
    public void retryRestartsTheLevel() throws Exception {
        Phone.playSaved(1, 0, 8, 0, 20, 3, 0, -1, -1);
        dieInLevel1();
        assertEquals("a retry spent", 2, Phone.num("lives"));
        assertEquals("on retry", 0, Phone.num("menuCursor"));
        Phone.press(50);
        assertEquals("2 toggles to menu", 1, Phone.num("menuCursor"));
        Phone.press(50);
        assertEquals("and back to retry", 0, Phone.num("menuCursor"));
        Phone.press(-6);
        Phone.waitUntil("the level again", Phone::playing);
        assertEquals(1, Phone.num("stage"));
        assertEquals("from its start", 62, Phone.num("currentTile"));
        assertEquals("with full health", 100, Phone.num("health"));
        assertEquals("the save is kept", 1, Phone.saved()[0]);
    }
}
