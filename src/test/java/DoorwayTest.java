/*
 * Starts a new game outdoors and walks three fixed waypoints to face the pyramid at heading 180.
 * It then holds forward until x reaches 1200 or command -15 appears. It checks that the game
 * snapped the player to (1050, 100) and loaded the maze with its banner and a hint time still in
 * the future.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: at the pyramid's doorway the game steers the player in and loads level 0.m. */
public class DoorwayTest {

    @Test
    public void doorwayTakesOverAndLoadsTheFirstLevel() throws Exception {
        Phone.newGame();
        Phone.walkTowards(1700, -1000, 40, () -> true);
        Phone.walkTowards(1700, 100, 20, () -> true);
        Phone.walkTowards(1300, 100, 20, () -> true);
        Phone.turnTo(180);
        // Either condition ends the hold, since the game may take over before x reaches 1200.
        Phone.holdUntil(50, "the doorway", () -> Phone.num("worldX") <= 1200 || Phone.num("pendingCommand") == -15);
        Phone.waitUntil("the game to steer in and send -15 " + Phone.num("worldX") + "," + Phone.num("worldZ") + "," + Phone.num("heading"), () -> Phone.num("pendingCommand") == -15);
        assertEquals("steered to the door", 1050, Phone.num("worldX"));
        assertEquals(100, Phone.num("worldZ"));
        assertEquals(180, Phone.num("heading"));
        Phone.settle();
        assertEquals("the maze", 1, Phone.num("mazeMode"));
        assertTrue("its map is loaded", Phone.num("mapWidth") > 0);
        assertNotNull("with its level banner", ((byte[][]) Phone.get("messageText"))[1]);
        assertTrue(Phone.num("hintTime") > System.currentTimeMillis());
    }
}
