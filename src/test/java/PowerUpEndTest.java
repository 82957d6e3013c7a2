import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: a power-up that runs out unused ends, and firing is a plain attack again. */
public class PowerUpEndTest {

    @Test
    public void anUnusedPowerUpEndsAfterFifteenSeconds() throws Exception {
        Phone.playSaved(0, 0, 8, 0, 100, 3, 0, -1, -1);
        Phone.type(42, 35, 57, 56, 42);
        assertEquals("code 98", 1, Phone.num("invulnerable"));
        Phone.waitUntil("the power-up to run out", () -> Phone.num("deadline") == -1);
        assertEquals("it has ended", 0, Phone.num("invulnerable"));
        Phone.press(53);
        assertTrue("fire strikes as usual", Phone.num("lastActionTime") > 0);
        Thread.sleep(500);
        assertEquals("no shake", 0, Phone.num("cameraMode"));
    }
}
