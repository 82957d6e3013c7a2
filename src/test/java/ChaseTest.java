/*
 * A daemon watcher, holding the game's screen lock, compares the enemy's position between looks
 * and sorts each diagonal step as the predicted way or another way. Meanwhile the test thread
 * keeps the player facing the enemy at chasing depth. The test passes with at least four steps the
 * predicted way and none any other way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: an enemy in the player's room chases the player (its shots: EnemyTest). */
public class ChaseTest {

    /**
     * The one-move steps the enemy takes from where it chases (in the player's room, not
     * attacking, 121 to 383 deep) with its way open: {the way to the player, another way}.
     */
    private static final int[] steps = new int[2];

    /** The four diagonal ways an enemy steps, as x and z signs. */
    private static final int[][] WAYS = {{1, -1}, {1, 1}, {-1, 1}, {-1, -1}};

    /**
     * Watches every move of the enemy, on the game's own lock, and sorts the steps it takes while
     * chasing. The way it should take is worked out anew at every look, from what the game's last
     * pass left, as the game's next pass reads it.
     */
    private static void watchChase() throws InterruptedException {
        int element = ((short[]) Phone.get("enemyIdx"))[0];
        short[] stats = ((short[][]) Phone.get("enemyStats"))[0];
        byte[] regions = (byte[]) Phone.get("cellRegions");
        // A way of -1 means the last look did not qualify, so the next move is not counted.
        int way = -1;
        int x = 0, z = 0;
        while (true) {
            // Holding the screen lock keeps the game from moving between reading the positions and
            // reading the stats.
            synchronized (TutanhamonMIDlet.instance.screen) {
                short[][] at = (short[][]) Phone.get("elementPositions");
                int dx = at[0][element] - x;
                int dz = at[1][element] - z;
                // A step counts only when x and z both changed by exactly the step size stats[2],
                // which is one diagonal move since the last look.
                if (way >= 0 && Math.abs(dx) == stats[2] && Math.abs(dz) == stats[2]) {
                    // Index 0 when the signs match the predicted way: way 1 is (+1,+1), so dx = +s
                    // and dz = +s adds to steps[0]; any other diagonal adds to steps[1].
                    steps[dx * WAYS[way][0] > 0 && dz * WAYS[way][1] > 0 ? 0 : 1]++;
                }
                x = at[0][element];
                z = at[1][element];
                // The prediction for the next look comes from the stats as they stand now.
                way = wayToPlayer(stats);
                // In the player's own column or row the enemy keeps its heading.
                boolean chasing = stats[8] == -1 && stats[11] > 120 && stats[11] < 384
                        && stats[12] == regions[(int) Phone.num("currentTile")]
                        && x != Phone.num("worldX") && z != Phone.num("worldZ");
                // A blocked way makes the enemy turn aside, so such a move is not held against it.
                if (!chasing || !open(x, z, way, stats[2], element)) {
                    way = -1;
                }
            }
            // Sleeps outside the lock so the game can run its next pass.
            Thread.sleep(5);
        }
    }

    /**
     * The way to the player by the angle from the player to the enemy that the game keeps in
     * stats[10]: turned round, 0-89 degrees is way 1 (+x +z), 90-179 way 2, 180-269 way 3, the rest way 0.
     */
    private static int wayToPlayer(short[] stats) {
        // Example: stats[10] = 30 gives (210 % 360) / 90 = 2, plus 1 is 3, and 3 % 4 = 3, which is
        // way 3, WAYS[3] = (-1,-1).
        return ((stats[10] + 180) % 360 / 90 + 1) % 4;
    }

    /**
     * Whether a step lands on free floor, looked up as the game does it, 50 units past the step
     * on the 12-wide map centred on 0: a wall or an item there makes the enemy turn aside.
     */
    private static boolean open(int x, int z, int way, int step, int element) {
        // The sums are formed before the shift, since + binds tighter than >>. Example: x = 0
        // going +x with step 10 gives (0 + 60 + 768) >> 7 = 6; z is subtracted, so a larger z
        // gives a smaller row.
        int ahead = Phone.cell(x + WAYS[way][0] * (step + 50) + 768 >> 7, 768 - z - WAYS[way][1] * (step + 50) >> 7);
        // The enemy's own cell counts as open, as does any tile whose type is -1.
        return ahead == ((short[]) Phone.get("elementTiles"))[element] || ((int[]) Phone.get("tileTypes"))[ahead] == -1;
    }

    @Test
    public void anEnemyInThePlayersRoomStepsTheWayToThePlayer() throws Exception {
        // 1.m: an enemy of type 0 at (1,9) behind the side door at (2,7).
        Phone.playSaved(1, 0, 8, 0, 100, 3, 0, -1, -1);
        // The InterruptedException from the watcher's sleep is how the test stops it.
        Thread watcher = new Thread(() -> {
            try {
                watchChase();
            } catch (InterruptedException stopped) {
                // the test is over
            }
        });
        // As a daemon, the watcher cannot keep the JVM alive if the test fails before interrupting
        // it.
        watcher.setDaemon(true);
        watcher.start();
        Phone.enterSideRoom();
        // The enemy chases only from 121 to 383 deep, as the player's last move or turn left it, so
        // the player keeps turning to face it, closes in from afar and steps back or aside when it
        // is near (where it would strike on and on at a player who stands still); it follows the
        // enemy out through the side door, and code 99 gives back health before a few hits kill.
        int element = ((short[]) Phone.get("enemyIdx"))[0];
        short[] stats = ((short[][]) Phone.get("enemyStats"))[0];
        // Up to 600 rounds, stopping as soon as four steps the way to the player have been seen.
        for (int i = 0; i < 600 && steps[0] < 4; i++) {
            // Below 41 health, code 99 restores health before further hits can kill.
            if (Phone.num("health") <= 40) {
                Phone.giveHealthBack();
            }
            Phone.followEnemyThroughSideDoor();
            Phone.turnTo(Phone.headingToElement(element));
            if (stats[11] >= 384) {
                Phone.hold(50, 120);
            } else if (stats[11] <= 120) {
                // Even rounds press 56 and odd rounds press 49, each held for 200 ms.
                Phone.hold(i % 2 == 0 ? 56 : 49, 200);
            } else {
                Thread.sleep(150);
            }
        }
        // The watcher ends at its next sleep.
        watcher.interrupt();
        assertTrue("it chases: " + steps[0] + " steps in reach", steps[0] >= 4);
        // A single step any other way fails the test.
        assertEquals("every one the way to the player", 0, steps[1]);
    }
}
