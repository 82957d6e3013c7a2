import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 19: death, the results, the continue screen: retry the level, or go to the menu. */
public class DeathTest {

    /** Walks into the enemy's room of 1.m and waits until its shots end the level. */
    static void dieInLevel1() throws Exception {
        try {
            Phone.enterSideRoom();
        } catch (AssertionError stoppedByDeath) {
            // shot down in the doorway
        }
        Phone.roamSideRoomUntil("death", () -> Phone.num("gameMode") == 2);
        assertEquals("a red fade", -1, Phone.num("auxPhase"));
        Phone.waitUntil("the results", () -> Phone.num("overlayState") == -3);
        Phone.settle();
        Phone.press(-6);
        Phone.waitUntil("the continue screen", () -> Phone.num("overlayState") == -4);
        Phone.settle();
    }

    @Test
    public void retryRestartsTheLevelAndMenuDeletesTheSave() throws Exception {
        Phone.playSaved(1, 0, 8, 0, 20, 3, 0, -1, -1);
        dieInLevel1();
        assertEquals("a retry spent", 2, Phone.num("lives2"));
        assertEquals("on retry", 0, Phone.num("cursorX"));
        Phone.press(-6);
        Phone.waitUntil("the level again", Phone::playing);
        assertEquals(1, Phone.num("stage"));
        assertEquals("from its start", 62, Phone.num("currentTile"));
        assertEquals("with full health", 100, Phone.num("bonusTime"));

        dieInLevel1();
        assertEquals(1, Phone.num("lives2"));
        Phone.press(50);
        assertEquals("on menu", 1, Phone.num("cursorX"));
        Phone.press(-6);
        Phone.settle();
        assertEquals("the menu", -1, Phone.num("overlayState"));
        assertNull("the save is deleted", Phone.saved());
    }
}
