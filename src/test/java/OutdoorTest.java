import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Jobs 4 and 8: a new game opens the outdoor scene, where the player walks, strafes and turns. */
public class OutdoorTest {

    @Before
    public void play() throws Exception {
        Phone.start();
        if (Phone.num("gameMode") != 1) {
            Phone.newGame();
        }
    }

    @Test
    public void newGameStartsOutdoorsWithHealthRetriesAndFirstWeapon() throws Exception {
        assertEquals("health", 100, Phone.num("bonusTime"));
        assertEquals("three retries", 3, Phone.num("lives2"));
        Phone.waitUntil("the sky strip, /l.s, and the weapon, /w.s", () -> Phone.pixel(104, 60) == 0x66AA44
                && Phone.pixel(180, 130) == 0xBBBBBB);
    }

    @Test
    public void keysWalkStrafeAndTurn() throws Exception {
        Phone.turnTo(180);
        long x = Phone.num("worldX");
        long z = Phone.num("worldZ");
        Phone.hold(50, 500);
        assertTrue("2 walks ahead, mostly towards -x at heading 180",
                x - Phone.num("worldX") > 2 * Math.abs(Phone.num("worldZ") - z));
        x = Phone.num("worldX");
        Phone.hold(56, 500);
        assertTrue("8 walks back", Phone.num("worldX") > x);
        z = Phone.num("worldZ");
        Phone.hold(49, 500);
        assertNotEquals("1 strafes sideways", z, Phone.num("worldZ"));
        long heading = Phone.num("heading");
        Phone.hold(54, 300);
        assertNotEquals("6 turns", heading, Phone.num("heading"));
    }

    private static boolean inPyramid() {
        long x = Phone.num("worldX");
        long z = Phone.num("worldZ");
        return x > 250 && x < 1150 && z > -350 && z < 550;
    }

    @Test
    public void pyramidBlocksAndTheWalkerSlidesAlongItsWall() throws Exception {
        Phone.walkTowards(-1500, 100, 40, () -> !inPyramid());
        Phone.walkTowards(700, 100, 12, () -> !inPyramid());
        assertEquals("held at the pyramid's west wall", 250, Phone.num("worldX"));
        Phone.turnTo(60);
        long z = Phone.num("worldZ");
        Phone.hold(50, 120);
        assertEquals("still at the wall", 250, Phone.num("worldX"));
        assertTrue("sliding along it", Phone.num("worldZ") > z);
    }
}
