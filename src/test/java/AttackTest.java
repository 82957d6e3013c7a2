import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: attacks 800 ms apart; weapon 0 strikes close, the enemy loses health, dies, scores and drops ammo. */
public class AttackTest {

    @Test
    public void closeStrikesKillTheEnemyWhichScoresAndDropsAmmo() throws Exception {
        Phone.playSaved(1, 0, 0, 0, 100, 3, 0, -1, -1);
        // Level 1.m: the enemy waits at (1,9) behind the side door at (2,7).
        Phone.enterSideRoom();
        int element = ((short[]) Phone.get("enemyIdx"))[0];
        short[][] stats = (short[][]) Phone.get("elementStats");
        long health = stats[0][0];
        long firstShot = 0;
        for (int tries = 0; tries < 40 && ((byte[]) Phone.get("elementTypes"))[element] != -1; tries++) {
            short[][] at = (short[][]) Phone.get("objectPositions");
            double dx = at[0][element] - Phone.num("worldX");
            double dz = at[1][element] - Phone.num("worldZ");
            Phone.turnTo(Phone.headingTo(dx, dz));
            if (stats[0][11] >= 150) {
                Phone.hold(50, 120);
                continue;
            }
            Phone.press(53);
            if (firstShot == 0) {
                firstShot = Phone.num("lastActionTime");
                Phone.press(-5);
                assertEquals("a second strike within 800 ms does nothing", firstShot, Phone.num("lastActionTime"));
            }
            Thread.sleep(650);
            assertTrue("the player survives the fight", Phone.num("bonusTime") > 0);
        }
        assertTrue("the enemy lost health", stats[0][0] < health);
        assertEquals("and died", -1, ((byte[]) Phone.get("elementTypes"))[element]);
        assertEquals("counted", 1, Phone.num("healthRegen"));
        assertTrue("scored", Phone.num("pauseTimer") > 0);
        int dropCell = ((short[]) Phone.get("elementTiles"))[element];
        assertEquals("an ammo drop lies where it fell", -3, ((int[]) Phone.get("tileTypes"))[dropCell]);
    }
}
