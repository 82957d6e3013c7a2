import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: an enemy in the player's region shoots; a hit flashes red and costs health (at 0, DeathTest). */
public class EnemyTest {

    @Test
    public void enemyShotsCostHealthAndFlashRed() throws Exception {
        // 1.m: an enemy of type 0 at (1,9) behind the side door at (2,7).
        Phone.playSaved(1, 0, 8, 0, 60, 3, 0, -1, -1);
        Phone.enterSideRoom();
        Phone.roamSideRoomUntil("a hit", () -> Phone.num("bonusTime") < 60);
        long health = Phone.num("bonusTime");
        assertTrue("type 0 costs 20 a hit, health " + health, health > 0 && (60 - health) % 20 == 0);
        assertEquals("the screen flashes red", 0xFF0000, Phone.num("overlayColor") & 0xFFFFFF);
    }
}
