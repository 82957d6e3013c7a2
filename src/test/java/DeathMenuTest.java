import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Jobs 19 and 22: on the continue screen the menu choice returns to the menu and deletes the save. */
public class DeathMenuTest {

    @Test
    public void menuChoiceDeletesTheSave() throws Exception {
        Phone.playSaved(1, 0, 8, 0, 20, 3, 0, -1, -1);
        DeathTest.dieInLevel1();
        Phone.press(50);
        assertEquals("on menu", 1, Phone.num("cursorX"));
        Phone.press(-6);
        Phone.assertMenuWithoutSave();
    }
}
