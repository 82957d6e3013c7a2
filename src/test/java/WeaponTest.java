/*
 * Loads a stage 0 save holding weapon 1 with one round, 8 spare and flags 0, 1, -1. The test fires
 * the last round to force a reload from spare, then presses 55 (KEY_NUM7) twice. The first press
 * skips weapon 2, which is not owned, and wraps to weapon 0; the second comes back to weapon 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Jobs 11 and 12: weapon 1 spends ammo and reloads from spare; 7 changes to the next owned weapon. */
public class WeaponTest {

    @Test
    public void ammoIsSpentAndReloadedThenSevenCyclesOwnedWeapons() throws Exception {
        Phone.playSaved(0, 1, 1, 8, 100, 3, 0, 1, -1);
        assertEquals(1, Phone.num("weapon"));
        // Spending the last round empties the clip, so the 8 spare rounds move into the clip at
        // ammo[1].
        Phone.press(53);
        byte[] ammo = (byte[]) Phone.get("ammo");
        assertEquals("the last round spent, the clip reloads from spare", 8, ammo[1]);
        assertEquals(0, ammo[4]);
        assertEquals(8, Phone.num("ammoLeft"));
        Phone.waitUntil("the shot to end", () -> Phone.num("weaponState") == 0);

        Phone.press(55);
        // Both waits are needed, because weaponState is 0 before the change as well as after it.
        Phone.waitUntil("the weapon to lower", () -> Phone.num("weaponState") != 0);
        Phone.waitUntil("the next to rise", () -> Phone.num("weaponState") == 0);
        assertEquals("weapon 2 is not owned: back to weapon 0", 0, Phone.num("weapon"));
        Phone.press(55);
        Phone.waitUntil("the change", () -> Phone.num("weaponState") == 0 && Phone.num("weapon") != 0);
        assertEquals("weapon 1 has ammo", 1, Phone.num("weapon"));
    }
}
