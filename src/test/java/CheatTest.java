import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Job 21: the codes * # d d * in the maze; a wrong key resets the code and acts as usual. */
public class CheatTest {

    @Test
    public void codesGiveHealthAmmoWeaponsAndLevels() throws Exception {
        Phone.playSaved(0, 0, 2, 0, 50, 3, 0, -1, -1);
        Phone.type(42, 35, 57, 57, 42);
        assertEquals("99: full health", 100, Phone.num("bonusTime"));
        Phone.type(42, 35, 57, 55, 42);
        byte[] ammo = (byte[]) Phone.get("pathBuf");
        assertEquals("97: full ammo", 8, ammo[1]);
        assertEquals(56, ammo[4]);
        assertEquals(64, Phone.num("energy"));
        Phone.type(42, 35, 57, 53, 42, 42, 35, 57, 54, 42);
        assertEquals("95 and 96: both weapons", 1, ((byte[]) Phone.get("levelUnlocks"))[1]);
        assertEquals(1, ((byte[]) Phone.get("levelUnlocks"))[2]);

        for (int[] wrong : new int[][] {{42}, {42, 35, 57, 57}}) {
            long heading = Phone.num("heading");
            Phone.type(wrong);
            Phone.hold(54, 100);
            assertEquals("reset", 0, Phone.num("cheatStep"));
            assertNotEquals("and the key turns", heading, Phone.num("heading"));
        }

        Phone.type(42, 35, 48, 51, 42);
        assertEquals("03: to level 3", -9, Phone.num("lastMenu"));
        Phone.waitUntil("level 3", Phone::playing);
        assertEquals(3, Phone.num("stage"));
        assertEquals("and saved", 3, Phone.saved()[0]);
    }
}
