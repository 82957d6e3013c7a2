/*
 * Waits for the level-1 enemy to move, then opens the map with key 48 and checks that the enemy
 * holds still for 1.5 s. It scrolls the map's corner with 6, 8, 4 and 2, closes the map, and sees
 * the enemy move again. Finally it opens the map once more and leaves for the menu with -6.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 16: 0 opens an 11x11 map over the paused maze; 2/4/6/8 scroll it, 0 closes it, -6 leaves. */
public class MapTest {

    /** Where the enemy of 1.m stands, as "x,z". */
    private static String enemy() {
        // Reads the current arrays on each call, so comparing two returned strings shows whether
        // the enemy moved.
        short[][] at = (short[][]) Phone.get("elementPositions");
        int element = ((short[]) Phone.get("enemyIdx"))[0];
        return at[0][element] + "," + at[1][element];
    }

    @Test
    public void mapPausesScrollsClosesAndLeavesForTheMenu() throws Exception {
        // 1.m: the enemy roams its room behind the side door at (2,7) while the player stays put.
        Phone.playSaved(1, 0, 8, 0, 100, 3, 0, -1, -1);
        String roaming = enemy();
        Phone.waitUntil("the enemy to roam", () -> !enemy().equals(roaming));
        Phone.press(48);
        assertEquals("map open", 1, Phone.num("mapOpen"));
        String paused = enemy();
        Thread.sleep(1500);
        assertEquals("the world update stops: the enemy stands still", paused, enemy());
        long window = Phone.num("mapCorner");
        Phone.press(54);
        assertEquals("6 scrolls right", window + 1, Phone.num("mapCorner"));
        Phone.press(56);
        // After 6 added 1, key 8 adds 12, one row of the 12-wide map, for a total of 13.
        assertEquals("8 scrolls down a row", window + 13, Phone.num("mapCorner"));
        Phone.press(52);
        Phone.press(50);
        // 4 takes back 1 and 2 takes back 12, returning to the starting corner.
        assertEquals("4 and 2 scroll back", window, Phone.num("mapCorner"));
        Phone.press(48);
        assertEquals("0 closes it", 0, Phone.num("mapOpen"));
        Phone.waitUntil("the enemy to roam again", () -> !enemy().equals(paused));

        // Leaving with -6 works while the map is open.
        Phone.press(48);
        Phone.press(-6);
        assertEquals(-6, Phone.num("pendingCommand"));
        Phone.settle();
        assertEquals("the menu", -1, Phone.num("overlayState"));
        assertEquals(0, Phone.num("gameMode"));
    }
}
