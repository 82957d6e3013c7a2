/*
 * Checks the outdoor scene through the Phone helpers: reflection reads health, retries, position,
 * heading and the billboard arrays, and held keys move the player. The @Before starts the MIDlet
 * once per JVM. It opens a new game only when gameMode is not 1, so all tests share one game, and
 * each test starts wherever the previous one left the player. The walking tests rely on headings
 * where 0 is +x and 90 is +z, as Phone.headingTo defines them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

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
        assertEquals("health", 100, Phone.num("health"));
        assertEquals("three retries", 3, Phone.num("lives"));
        Phone.waitUntil("the sky strip, /l.s, and the weapon, /w.s", () -> Phone.pixel(104, 60) == 0x66AA44
                && Phone.pixel(180, 130) == 0xBBBBBB);
    }

    @Test
    public void keysWalkStrafeAndTurn() throws Exception {
        // Facing 180 puts "ahead" on -x, so a walk forward must lower worldX.
        Phone.turnTo(180);
        long x = Phone.num("worldX");
        long z = Phone.num("worldZ");
        Phone.hold(50, 500);
        // turnTo stops within 15 degrees, so the walk can drift sideways by up to about tan 15° ≈
        // 0.27 of its length. Requiring the x gain to exceed twice the z drift leaves room for
        // that.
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

    @Test
    public void farObjectsAheadAreDrawnAndFacePlanesAreNormalised() throws Exception {
        // From the start, facing north-east, palms stand ahead up to 6300 units deep.
        Phone.walkTowards(-2000, -2000, 40, () -> true);
        Phone.turnTo(40);
        // Phone.start returns the same canvas every time, so the sleep and every read below happen
        // under that canvas's monitor.
        synchronized (Phone.start()) {
            Thread.sleep(300);
            Sprite[] objects = (Sprite[]) Phone.get("billboards");
            Sprite[] planes = (Sprite[]) Phone.get("clipNormals");
            Vector<?> drawn = (Vector<?>) Phone.get("visibleBillboards");
            for (int i = 0; i < objects.length; i++) {
                boolean inView = true;
                for (int p = 0; p < 3; p++) {
                    // Shift binds looser than minus, so the offset is (176 - 5) << 12 = 700416 for
                    // plane 0 and 176 << 12 = 720896 for planes 1 and 2.
                    long depth = objects[i].coords[2] + (176 - (p == 0 ? 5 : 0) << 12);
                    // An object is in front of a plane when the dot product of its x and shifted
                    // depth with the plane's x and z is not negative. The &= keeps it in view only
                    // if this holds for all three planes.
                    inView &= (long) objects[i].coords[0] * planes[p].coords[0] + depth * planes[p].coords[2] >= 0;
                }
                // The test compares both ways: every object inside the planes must be drawn, and
                // every object outside them must not be.
                assertEquals("object " + i + " is drawn when in front of the three view planes", inView,
                        drawn.contains(objects[i]));
            }
            for (int[] face : (int[][]) Phone.get("faceIndices")) {
                // face[6] must stay within ±4096, the magnitude of one whole unit in this 12-bit
                // scale.
                assertTrue("the unit normal's z is at most 4096: " + face[6], Math.abs(face[6]) <= 4096);
            }
        }
    }

    /**
     * The pyramid's footprint is the open box 250 < x < 1150, -350 < z < 550.
     */
    private static boolean inPyramid() {
        long x = Phone.num("worldX");
        long z = Phone.num("worldZ");
        return x > 250 && x < 1150 && z > -350 && z < 550;
    }

    @Test
    public void pyramidBlocksAndTheWalkerSlidesAlongItsWall() throws Exception {
        // The player first goes round to the west of the pyramid, and the test fails if any step
        // lands inside it.
        Phone.walkTowards(-1500, 100, 40, () -> !inPyramid());
        // Walking east towards x 700, the middle of the box, must stop at the west face rather
        // than enter.
        Phone.walkTowards(700, 100, 12, () -> !inPyramid());
        // An exact 250 means the collision holds the player right on the wall's edge.
        assertEquals("held at the pyramid's west wall", 250, Phone.num("worldX"));
        // Heading 60 points half east (cos 60 = 0.5) into the wall and mostly north (sin 60 ≈
        // 0.87), so the move should keep x pinned and raise z.
        Phone.turnTo(60);
        long z = Phone.num("worldZ");
        Phone.hold(50, 120);
        assertEquals("still at the wall", 250, Phone.num("worldX"));
        assertTrue("sliding along it", Phone.num("worldZ") > z);
    }
}
