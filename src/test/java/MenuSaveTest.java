/*
 * Writes a level-0 save while on the title, presses -6 to reach the menu, and checks that the
 * cursor starts on Continue. It then starts a new game and checks that the record store holds no
 * save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Jobs 2, 4 and 22: with a save in the record store the menu opens on Continue; New game deletes the save. */
public class MenuSaveTest {

    @Test
    public void cursorStartsOnContinueWhenASaveExistsAndNewGameDeletesIt() throws Exception {
        Phone.title();
        // The save is written before -6 so that the menu finds it when it opens.
        Phone.save(0, 0, 0, 0, 100, 3, 0, -1, -1);
        Phone.press(-6);
        assertEquals("command -12", -12, Phone.num("pendingCommand"));
        Phone.settle();
        assertEquals(-1, Phone.num("overlayState"));
        assertEquals("Continue", 1, Phone.num("menuCursor"));

        Phone.newGame();
        assertEquals("a new game", 1, Phone.num("gameMode"));
        assertNull("the save is deleted", Phone.saved());
    }
}
