import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: an enemy in the player's region shoots; a hit flashes red and costs health; at 0 the player dies. */
public class EnemyTest {

    @Test
    public void enemyShotsCostHealthFlashRedAndKill() throws Exception {
        // 1.m: an enemy of type 0 at (1,9) behind the side door at (2,7).
        Phone.playSaved(1, 0, 8, 0, 40, 3, 0, -1, -1);
        Phone.enterSideRoom();
        Phone.roamSideRoomUntil("a hit", () -> Phone.num("bonusTime") < 40);
        assertEquals("type 0 costs 20", 20, Phone.num("bonusTime"));
        assertTrue("the screen flashes", Phone.num("hitFlash") > 0 || Phone.num("hitFlash") == -1);
        assertEquals("red", 0xFF0000, Phone.num("overlayColor") & 0xFFFFFF);
        Phone.roamSideRoomUntil("the second hit", () -> Phone.num("bonusTime") == 0);
        Phone.waitUntil("the level to end", () -> Phone.num("gameMode") == 2);
        assertEquals("as a death", -1, Phone.num("auxPhase"));
    }
}
