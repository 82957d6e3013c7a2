/*
 * Loads a stage 0 save and charges the power-up by typing code 98 (star, pound, 9, 8, star). The
 * test waits out the 15 s calm and checks that the charge lasts until a press of 53 (KEY_NUM5)
 * spends it and sets the shake to 14 ticks.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 14: after its 15 s of calm an unused power-up stays charged until the next fire. */
public class PowerUpEndTest {

    @Test
    public void anUnusedPowerUpStaysChargedAfterFifteenSeconds() throws Exception {
        Phone.playSaved(0, 0, 8, 0, 100, 3, 0, -1, -1);
        Phone.type(42, 35, 57, 56, 42);
        assertEquals("code 98", 1, Phone.num("powerUpCharged"));
        Thread.sleep(15000);
        // calmUntil goes back to -1 once the calm is over.
        Phone.waitUntil("the calm to end", () -> Phone.num("calmUntil") == -1);
        assertEquals("still charged", 1, Phone.num("powerUpCharged"));
        Phone.press(53);
        assertEquals("the next fire starts the shake", 14, Phone.num("shakeTicks"));
        assertEquals("and uses it up", 0, Phone.num("powerUpCharged"));
    }
}
