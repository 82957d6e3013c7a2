/*
 * With zero retries saved, dies in level 1 as the death test does, then checks that retries fall
 * to -1, that key 50 cannot move the choice, and that -6 leads to a menu with no save.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 19: with no retries left, death is game over and only -6 works, back to the menu. */
public class GameOverTest {

    @Test
    public void theFourthDeathIsGameOver() throws Exception {
        Phone.playSaved(1, 0, 8, 0, 20, 0, 0, -1, -1);
        DeathTest.dieInLevel1();
        assertEquals("no retries left", -1, Phone.num("lives"));
        Phone.press(50);
        assertEquals("no choice to make", 0, Phone.num("menuCursor"));
        Phone.press(-6);
        Phone.assertMenuWithoutSave();
    }
}
