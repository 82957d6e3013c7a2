/*
 * Starts level 1 at 30 health and checks that the HUD bar is short, shown by a black pixel at
 * (100,155). It picks up the +50 item, sees that pixel turn light, then picks up the full-health
 * item. Two items must be counted.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 13: health items and the health bar of the HUD. */
public class HealthTest {

    @Test
    public void healthItemsRaiseHealthAndTheBarGrows() throws Exception {
        // 1.m: +50 health at (1,2), full health at (3,2).
        Phone.playSaved(1, 0, 8, 0, 30, 3, 0, -1, -1);
        Phone.waitUntil("a short health bar", () -> Phone.pixel(100, 155) == 0x000000);
        // Passes through (1,3) on the way to (1,2).
        Phone.walkToCell(1, 3);
        Phone.walkToCell(1, 2);
        assertEquals("+50", 80, Phone.num("health"));
        Phone.waitUntil("the bar grows", () -> Phone.pixel(100, 155) == 0xEEEEEE);
        Phone.walkToCell(3, 2);
        assertEquals("full health", 100, Phone.num("health"));
        assertEquals("two items", 2, Phone.num("levelItems"));
    }
}
