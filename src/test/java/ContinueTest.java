/*
 * Starts from a save of level 2 holding weapon 1, 5 loaded, 20 spare, 77 health and 2 retries, and
 * checks that each value reached its game field. The 1234 and 5 checked last are not among the
 * arguments, so they come from the record that Phone.playSaved writes itself.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Jobs 5 and 22: Continue on a fresh start loads the saved level and what the save holds. */
public class ContinueTest {

    @Test
    public void continueLoadsTheSavedLevelWeaponAmmoHealthAndRetries() throws Exception {
        Phone.playSaved(2, 1, 5, 20, 77, 2, 0, 1, -1);
        assertEquals("level 2.m", 2, Phone.num("stage"));
        assertEquals("maze start cell", 62, Phone.num("currentTile"));
        assertEquals("weapon", 1, Phone.num("weapon"));
        assertEquals("ammo", 5, ((byte[]) Phone.get("ammo"))[1]);
        assertEquals("spare ammo", 20, ((byte[]) Phone.get("ammo"))[4]);
        assertEquals("health", 77, Phone.num("health"));
        assertEquals("retries", 2, Phone.num("lives"));
        assertEquals("points", 1234, Phone.num("totalTime"));
        assertEquals("enemies", 5, Phone.num("totalScore"));
    }
}
