/*
 * Loads a stage 5 save with weapon 0, 8 rounds, no spare, full health, three retries and weapon
 * flags 0, -1, -1. The single test then walks onto the items in a fixed order. By reflection it
 * checks which items change tile type, health, ammo and the owned weapons, and which are refused
 * and stay.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 13: items are taken by walking onto them; one with no effect stays. */
public class PickupTest {

    @BeforeClass
    public static void level5() throws Exception {
        // 5.m: +50 health (1,1), full health (2,1), ammo (3,1), weapon 1 (4,1), weapon 2 (1,3).
        Phone.playSaved(5, 0, 8, 0, 100, 3, 0, -1, -1);
    }

    private static int tile(int col, int row) {
        return ((int[]) Phone.get("tileTypes"))[Phone.cell(col, row)];
    }

    @Test
    public void itemsAreTakenAndRefusedByTheirRules() throws Exception {
        // North by column 3: a strafe off column 2 could take the player onto weapon 2 early.
        Phone.walkToCell(3, 4);
        // The route goes north up column 3 and then west, which reaches (1,1) without crossing
        // (1,3).
        Phone.walkToCell(3, 2);
        Phone.walkToCell(2, 2);
        Phone.walkToCell(1, 1);
        assertEquals("health at full: refused", 100, Phone.num("health"));
        // A tile reads -3 while its item stays; taking the item turns it to -1, as checked below.
        assertEquals("and the item stays", -3, tile(1, 1));
        Phone.walkToCell(2, 1);
        assertEquals("full health at full: stays too", -3, tile(2, 1));

        Phone.walkToCell(3, 1);
        assertEquals("ammo taken", -1, tile(3, 1));
        // Index 4 holds the spare ammo, which starts at 0 in this save.
        assertEquals("into the spare ammo", 8, ((byte[]) Phone.get("ammo"))[4]);

        Phone.walkToCell(4, 1);
        assertEquals("weapon 1 taken", 1, ((byte[]) Phone.get("weaponOwned"))[1]);
        Phone.waitUntil("weapon 1 up at once", () -> Phone.num("weapon") == 1 && Phone.num("weaponState") == 0);
        // Weapon 1's first load is 16, whatever the save's ammo was.
        assertEquals("energy is its ammo", 16, Phone.num("ammoLeft"));

        // The route goes back through (2,2) so that (1,3) is entered from the north.
        Phone.walkToCell(2, 2);
        Phone.walkToCell(1, 3);
        assertEquals("weapon 2 taken", 1, ((byte[]) Phone.get("weaponOwned"))[2]);
        Phone.waitUntil("weapon 2 up at once", () -> Phone.num("weapon") == 2 && Phone.num("weaponState") == 0);
        // At least the ammo and the two weapons count, hence at least 3.
        assertTrue("items counted", Phone.num("levelItems") >= 3);
    }
}
