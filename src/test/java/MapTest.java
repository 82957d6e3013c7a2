import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 16: 0 opens an 11x11 map over the paused maze; 2/4/6/8 scroll it, 0 closes it, -6 leaves. */
public class MapTest {

    @Test
    public void mapPausesScrollsClosesAndLeavesForTheMenu() throws Exception {
        Phone.playSaved(0, 0, 8, 0, 100, 3, 0, -1, -1);
        Phone.press(48);
        assertEquals("map open", 1, Phone.num("active"));
        long x = Phone.num("worldX");
        Phone.hold(50, 400);
        assertEquals("the maze is paused", x, Phone.num("worldX"));
        long window = Phone.num("bonusTicks");
        Phone.press(54);
        assertEquals("6 scrolls right", window + 1, Phone.num("bonusTicks"));
        Phone.press(56);
        assertEquals("8 scrolls down a row", window + 13, Phone.num("bonusTicks"));
        Phone.press(52);
        Phone.press(50);
        assertEquals("4 and 2 scroll back", window, Phone.num("bonusTicks"));
        Phone.press(48);
        assertEquals("0 closes it", 0, Phone.num("active"));
        Phone.hold(50, 300);
        assertEquals("play goes on", true, Phone.num("worldX") != x);

        Phone.press(48);
        Phone.press(-6);
        assertEquals(-6, Phone.num("lastMenu"));
        Phone.settle();
        assertEquals("the menu", -1, Phone.num("overlayState"));
        assertEquals(0, Phone.num("gameMode"));
    }
}
