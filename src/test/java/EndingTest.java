/*
 * Starts level 6, picks up the power-up on the way, opens the bosses' door and fires once. It then
 * waits for both bosses to die and for stage 7 outdoors with no command or transition pending. Two
 * -6 presses must lead through the final results to a menu with the save gone.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 20: killing both bosses brings the outdoor ending, the final results and the menu, save deleted. */
public class EndingTest {

    @Test
    public void bothBossesDeadEndTheGame() throws Exception {
        // 6.m: the two bosses behind the side door at (2,7); a power-up at (2,6).
        Phone.playSaved(6, 0, 8, 0, 100, 3, 0, -1, -1);
        assertEquals("two bosses", 2, Phone.num("bossesLeft"));
        Phone.walkToCell(2, 6);
        assertEquals("power-up", 1, Phone.num("powerUpCharged"));
        Phone.turnTo(270);
        Phone.openDoorAhead(2, 7);
        Phone.press(53);
        Phone.waitUntil("both bosses to die", () -> Phone.num("bossesLeft") == 0);
        Phone.waitUntil("the outdoor ending", () -> Phone.num("stage") == 7 && Phone.num("mazeMode") == 0
                && Phone.num("gameMode") == 1 && Phone.num("pendingCommand") == -1 && Phone.num("transition") == 0);
        Phone.press(-6);
        Phone.waitUntil("the final results", () -> Phone.num("overlayState") == -3);
        Phone.settle();
        Phone.press(-6);
        Phone.assertMenuWithoutSave();
    }
}
