/*
 * Drives a saved level-1 game with real key presses: it checks weapon 1's 800 ms fire limit and
 * its ammo use, then switches to weapon 0 and fights the side-room enemy until the enemy's element
 * type becomes -1. The enemy's stats array is fetched once and read again on every round, so the
 * fight loop relies on the game updating that array in place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 11: 5 and -5 fire at most once per 800 ms; weapon 1 spends ammo; weapon 0 strikes close,
 * and the enemy loses health, dies, scores and drops ammo.
 */
public class AttackTest {

    /**
     * Slot 1 of the ammo array is weapon 1's loaded count, and slot 4 is the spare ammo that the
     * other tests read.
     */
    private static byte ammo() {
        return ((byte[]) Phone.get("ammo"))[1];
    }

    @Test
    public void firesEvery800MsThenCloseStrikesKillTheEnemyWhichScoresAndDropsAmmo() throws Exception {
        // Level 1 with weapon 1 held, 8 loaded, no spare, full health and three retries, so the
        // first shot leaves 7.
        Phone.playSaved(1, 1, 8, 0, 100, 3, 0, 1, -1);
        Phone.press(-5);
        assertEquals("-5 fires weapon 1", 7, ammo());
        long shot = Phone.num("lastActionTime");
        Phone.waitUntil("the shot to end", () -> Phone.num("weaponState") == 0);
        // Requiring the shot to end before 600 ms makes sure the next press falls inside the 800
        // ms lock.
        assertTrue("the shot is over before 800 ms", System.currentTimeMillis() < shot + 600);
        Phone.press(53);
        assertEquals("a second fire within 800 ms spends nothing", 7, ammo());
        // 850 ms leaves a 50 ms margin past the lock before the next press.
        Phone.waitUntil("800 ms to pass", () -> System.currentTimeMillis() > shot + 850);
        Phone.press(53);
        assertEquals("one after 800 ms does", 6, ammo());
        Phone.waitUntil("the shot to end", () -> Phone.num("weaponState") == 0);
        // Key 55 changes weapon, so the fight below uses close strikes.
        Phone.press(55);
        Phone.waitUntil("weapon 0", () -> Phone.num("weapon") == 0 && Phone.num("weaponState") == 0);

        // Level 1.m: the enemy waits at (1,9) behind the side door at (2,7).
        Phone.enterSideRoom();
        int element = ((short[]) Phone.get("enemyIdx"))[0];
        short[][] stats = (short[][]) Phone.get("enemyStats");
        long health = stats[0][0];
        // Gives up after 40 rounds; an element type of -1 means the enemy is dead.
        for (int tries = 0; tries < 40 && ((byte[]) Phone.get("elementTypes"))[element] != -1; tries++) {
            Phone.turnTo(Phone.headingToElement(element));
            // stats[0][11] is the enemy's depth; at 150 or more the player walks in with key 50
            // for 120 ms instead of striking.
            if (stats[0][11] >= 150) {
                Phone.hold(50, 120);
                continue;
            }
            Phone.press(53);
            Thread.sleep(650);
            assertTrue("the player survives the fight", Phone.num("health") > 0);
        }
        assertTrue("the enemy lost health", stats[0][0] < health);
        assertEquals("and died", -1, ((byte[]) Phone.get("elementTypes"))[element]);
        assertEquals("counted", 1, Phone.num("levelKills"));
        assertTrue("scored", Phone.num("levelScore") > 0);
        // The dead enemy's tile is where the drop should lie, and -3 in tileTypes marks ammo
        // there.
        int dropCell = ((short[]) Phone.get("elementTiles"))[element];
        assertEquals("an ammo drop lies where it fell", -3, ((int[]) Phone.get("tileTypes"))[dropCell]);
    }
}
