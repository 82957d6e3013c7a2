/*
 * All three tests share one level-0 game, started once before the class runs. Each test therefore
 * begins wherever an earlier one left the player, and uses the walk calls to reach its own cell.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 10: maze movement that speeds up while held, sliding along walls, doors that open and close. */
public class MazeMoveTest {

    @BeforeClass
    public static void level0() throws Exception {
        Phone.playSaved(0, 0, 0, 0, 100, 3, 0, -1, -1);
    }

    @Test
    public void movingSpeedsUpWhileHeldAndStopsOnRelease() throws Exception {
        Phone.turnTo(180);
        Phone.display().keyPressed(50);
        // Speed is sampled 150 ms and 650 ms after the press; it must rise between the two samples
        // and be 0 150 ms after release.
        Thread.sleep(150);
        long early = Phone.num("moveSpeed");
        Thread.sleep(500);
        long later = Phone.num("moveSpeed");
        Phone.display().keyReleased(50);
        Thread.sleep(150);
        assertTrue("moving at " + early, early > 0);
        assertTrue("faster while held: " + early + " then " + later, later > early);
        assertEquals("stopped on release", 0, Phone.num("moveSpeed"));
        // The position must then stay the same for 300 ms.
        long x = Phone.num("worldX");
        Thread.sleep(300);
        assertEquals(x, Phone.num("worldX"));
    }

    @Test
    public void theWalkerSlidesAlongAWall() throws Exception {
        // The start room is columns 1..4; its west wall, column 0, has no door.
        Phone.walkToCell(2, 10);
        // Heading 135 pushes into the west wall at a slant, so holding forward should slide the
        // player along it.
        Phone.turnTo(135);
        // The first 450 ms brings the player up against the wall; over the next 250 ms, x must
        // move less than 10 and z more than 20.
        Phone.hold(50, 450);
        long x = Phone.num("worldX");
        long z = Phone.num("worldZ");
        Phone.hold(50, 250);
        assertTrue("held by the wall", Math.abs(Phone.num("worldX") - x) < 10);
        assertTrue("sliding north along it", Phone.num("worldZ") > z + 20);
    }

    @Test
    public void doorOpensWhenBumpedStaysOpenWhileStoodInAndClosesLater() throws Exception {
        Phone.walkToCell(3, 5);
        Phone.turnTo(0);
        // Door state 8 is shut and 2 is open.
        assertEquals("closed", 8, Phone.door(5, 5));
        Phone.openDoorAhead(5, 5);
        Phone.walkToCell(5, 5);
        // 11 s of standing in the doorway must not close the door.
        Thread.sleep(11000);
        assertEquals("never closes on the player standing in it", 2, Phone.door(5, 5));
        Phone.turnTo(180);
        Phone.walkToCell(3, 5);
        Phone.waitUntil("the door to close again", () -> Phone.door(5, 5) == 8);
    }
}
