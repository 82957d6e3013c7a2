import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: with a save in the record store the menu opens on Continue. */
public class MenuSaveTest {

    @Test
    public void cursorStartsOnContinueWhenASaveExists() throws Exception {
        Phone.title();
        Phone.save(0, 0, 0, 0, 100, 3, 0, -1, -1);
        Phone.press(-6);
        assertEquals("command -12", -12, Phone.num("lastMenu"));
        Phone.settle();
        assertEquals(-1, Phone.num("overlayState"));
        assertEquals("Continue", 1, Phone.num("cursorX"));
    }
}
