/*
 * Types each cheat code as key codes on a saved level 0 and checks the field it changes. It then
 * breaks a code at its second key and at its fifth key, comparing the heading before and after.
 * Last, it jumps to level 3 and checks the save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Job 21: the codes * # d d * in the maze; a wrong key resets the code, and acts only among the first four. */
public class CheatTest {

    @Test
    public void codesGiveHealthAmmoWeaponsAndLevels() throws Exception {
        Phone.playSaved(0, 0, 2, 0, 50, 3, 0, -1, -1);
        // 42 and 35 are the * and # keys and 57 is 9, so this types the code 99.
        Phone.type(42, 35, 57, 57, 42);
        assertEquals("99: full health", 100, Phone.num("health"));
        Phone.type(42, 35, 57, 55, 42);
        byte[] ammo = (byte[]) Phone.get("ammo");
        assertEquals("97: full ammo", 8, ammo[1]);
        // 56 spare plus 8 loaded gives the 64 in ammoLeft.
        assertEquals(56, ammo[4]);
        assertEquals(64, Phone.num("ammoLeft"));
        Phone.type(42, 35, 57, 53, 42);
        assertEquals("95: weapon 1", 1, ((byte[]) Phone.get("weaponOwned"))[1]);

        long heading = Phone.num("heading");
        Phone.type(42);
        // Key 54 (6) turns the player in play, which shows whether the wrong key still acted.
        Phone.hold(54, 100);
        assertEquals("a wrong second key resets", 0, Phone.num("cheatStep"));
        assertNotEquals("and turns", heading, Phone.num("heading"));
        heading = Phone.num("heading");
        Phone.type(42, 35, 57, 57);
        Phone.hold(54, 100);
        assertEquals("a wrong fifth key resets", 0, Phone.num("cheatStep"));
        assertEquals("and does nothing else", heading, Phone.num("heading"));

        // Keys 48 and 51 are the digits 0 and 3; the jump is sent as command -9, the same command
        // a level's end sends.
        Phone.type(42, 35, 48, 51, 42);
        assertEquals("03: to level 3", -9, Phone.num("pendingCommand"));
        Phone.waitUntil("level 3", Phone::playing);
        assertEquals(3, Phone.num("stage"));
        assertEquals("and saved", 3, Phone.saved()[0]);
    }
}
