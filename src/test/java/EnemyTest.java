import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 15: an enemy in the player's room chases and shoots; a hit flashes red and costs health (at 0, DeathTest). */
public class EnemyTest {

    /**
     * The steps the enemy takes from where it chases (in the player's room, not attacking, 121
     * to 383 deep): {towards the player, not towards}.
     */
    private static final int[] steps = new int[2];

    /** Watches every step of the enemy, on the game's own lock, and sorts those it takes while chasing. */
    private static void watchChase() throws InterruptedException {
        int element = ((short[]) Phone.get("enemyIdx"))[0];
        short[] stats = ((short[][]) Phone.get("elementStats"))[0];
        byte[] regions = (byte[]) Phone.get("cellRegions");
        boolean chasing = false;
        double x = 0, z = 0, toX = 0, toZ = 0;
        while (true) {
            synchronized (TutanhamonMIDlet.instance.screen) {
                short[][] at = (short[][]) Phone.get("objectPositions");
                if (at[0][element] != x || at[1][element] != z) {
                    if (chasing) {
                        steps[(at[0][element] - x) * toX + (at[1][element] - z) * toZ > 0 ? 0 : 1]++;
                    }
                    x = at[0][element];
                    z = at[1][element];
                    toX = Phone.num("worldX") - x;
                    toZ = Phone.num("worldZ") - z;
                    chasing = stats[8] == -1 && stats[11] > 120 && stats[11] < 384
                            && stats[12] == regions[(int) Phone.num("currentTile")];
                }
            }
            Thread.sleep(5);
        }
    }

    @Test
    public void enemyChasesAndItsShotsCostHealthAndFlashRed() throws Exception {
        // 1.m: an enemy of type 0 at (1,9) behind the side door at (2,7).
        Phone.playSaved(1, 0, 8, 0, 100, 3, 0, -1, -1);
        Thread watcher = new Thread(() -> {
            try {
                watchChase();
            } catch (InterruptedException stopped) {
                // the test is over
            }
        });
        watcher.setDaemon(true);
        watcher.start();
        Phone.enterSideRoom();
        Phone.roamSideRoomUntil("the enemy to chase", () -> steps[0] >= 4);
        watcher.interrupt();
        assertEquals("it chases: every step it takes in reach goes towards the player, " + steps[0] + " did", 0, steps[1]);

        long health = Phone.num("bonusTime");
        Phone.roamSideRoomUntil("a hit", () -> Phone.num("bonusTime") < health);
        assertEquals("type 0 costs 20 a hit", health - 20, Phone.num("bonusTime"));
        assertEquals("the screen flashes red", 0xFF0000, Phone.num("overlayColor") & 0xFFFFFF);
    }
}
