import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 15: an enemy in the player's region is drawn, cut at the screen's left edge, and shoots;
 * a hit flashes red and costs health (at 0, DeathTest).
 */
public class EnemyTest {

    /** Once seen across the left edge: the enemy's right edge, and the run of its colour from x 0. */
    private static volatile int[] cut;

    @Test
    public void enemyIsDrawnAtTheEdgeAndItsShotsCostHealthAndFlashRed() throws Exception {
        // 1.m: an enemy of type 0 at (1,9) behind the side door at (2,7).
        Phone.playSaved(1, 0, 8, 0, 100, 3, 0, -1, -1);
        Thread watcher = new Thread(() -> {
            try {
                while (cut == null) {
                    cut = cutByTheLeftEdge();
                    Thread.sleep(5);
                }
            } catch (Exception stopped) {
                // the test is over
            }
        });
        watcher.setDaemon(true);
        watcher.start();
        Phone.enterSideRoom();
        // The player turns to the enemy, then strafes right (at a wall, turns right) so that it
        // slides to the left edge; code 99 gives back health now and then.
        int element = ((short[]) Phone.get("enemyIdx"))[0];
        for (int i = 0; i < 150 && cut == null; i++) {
            if (i % 25 == 24) {
                Phone.type(42, 35, 57, 57, 42);
            }
            short[][] at = (short[][]) Phone.get("objectPositions");
            int way = Phone.headingTo(at[0][element] - Phone.num("worldX"), at[1][element] - Phone.num("worldZ"));
            long off = Phone.turnedFrom(way);
            long x = Phone.num("worldX");
            long z = Phone.num("worldZ");
            if (Math.abs(off) > 40) {
                Phone.hold(off > 0 ? 54 : 52, 100);
            } else {
                Phone.hold(51, 100);
                if (x == Phone.num("worldX") && z == Phone.num("worldZ")) {
                    Phone.hold(54, 100);
                }
            }
        }
        Phone.waitUntil("the enemy across the left edge", () -> cut != null);
        assertEquals("its visible columns show from x 0 to its right edge", cut[0], cut[1]);

        Phone.type(42, 35, 57, 57, 42);
        Phone.roamSideRoomUntil("a hit", () -> Phone.num("bonusTime") < 100);
        long health = Phone.num("bonusTime");
        assertTrue("type 0 costs 20 a hit, health " + health, health > 0 && (100 - health) % 20 == 0);
        assertEquals("the screen flashes red", 0xFF0000, Phone.num("overlayColor") & 0xFFFFFF);
    }

    /**
     * With the world held still on the game's lock and its frame painted: when the enemy stands
     * across the left edge, more in than out, with no wall or shot before it, its right edge and
     * the run of its colour, the one at x 0, along its middle row; else null.
     */
    private static int[] cutByTheLeftEdge() throws Exception {
        synchronized (Phone.start()) {
            int element = ((short[]) Phone.get("enemyIdx"))[0];
            int[] draw = ((int[][]) Phone.get("elementDraw"))[element];
            boolean shown = false;
            for (short unit : (short[]) Phone.get("activeUnits")) {
                shown |= unit == element;
            }
            int right = draw[0] - (draw[1] >> 1) + draw[1];
            short[] walls = (short[]) Phone.get("columnCache");
            short depth = ((short[]) Phone.get("colorRamp"))[element];
            for (int x = 0; x < Math.min(right, 208) && shown; x += 2) {
                shown = depth < walls[x >> 1] + 40;
            }
            for (short shot : (short[]) Phone.get("chaserPos")) {
                shown &= shot == -1;
            }
            if (!shown || right >= draw[1] || right * 2 <= draw[1]) {
                return null;
            }
            Thread.sleep(300);
            int[] screen = Phone.screen();
            int row = (draw[3] + 36 + ((short[]) Phone.get("elementScales"))[element] / 2) * 208;
            int run = 0;
            while (run < 208 && screen[row + run] == screen[row]) {
                run++;
            }
            return new int[] {right, run};
        }
    }
}
