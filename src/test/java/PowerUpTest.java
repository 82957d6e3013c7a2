/*
 * Loads a stage 4 save and walks onto the power-up at (1,2). The test checks that the calm
 * deadline is about 15 s ahead and that calm enemies in the side room leave health at 100. A press
 * of 53 (KEY_NUM5) then shakes the screen, kills the first enemy and spends the charge.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: the power-up calms the enemies; firing shakes the screen and kills every reachable enemy. */
public class PowerUpTest {

    @Test
    public void powerUpCalmsEnemiesAndFiringKillsThem() throws Exception {
        // 4.m: power-up at (1,2); an enemy at (4,9) behind the side door at (2,7).
        Phone.playSaved(4, 0, 8, 0, 100, 3, 0, -1, -1);
        Phone.walkToCell(1, 3);
        Phone.walkToCell(1, 2);
        assertEquals("power-up taken", 1, Phone.num("powerUpCharged"));
        // calmUntil is an absolute currentTimeMillis time. The window allows for up to 3 s spent
        // on the walk before this read.
        long left = Phone.num("calmUntil") - System.currentTimeMillis();
        assertTrue("for about 15 s: " + left, left > 12000 && left <= 15000);

        Phone.walkToCell(2, 6);
        Phone.turnTo(270);
        Phone.openDoorAhead(2, 7);
        Phone.walkToCell(2, 8);
        // The 3 s inside the room give the enemy time to attack, if it were going to.
        Thread.sleep(3000);
        assertEquals("calm enemies do not attack", 100, Phone.num("health"));

        // The first enemy's element index is captured so that its type can be watched; a type of
        // -1 marks it dead.
        int element = ((short[]) Phone.get("enemyIdx"))[0];
        Phone.press(53);
        Phone.waitUntil("the screen to shake", () -> Phone.num("shakeX") != 0);
        Phone.waitUntil("the enemy to die", () -> ((byte[]) Phone.get("elementTypes"))[element] == -1);
        assertEquals("the power-up is used up", 0, Phone.num("powerUpCharged"));
        assertEquals(1, Phone.num("levelKills"));
    }
}
