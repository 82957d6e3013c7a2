import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 2: with a save in the record store the menu opens on Continue. */
public class MenuSaveTest {

    @Test
    public void cursorStartsOnContinueWhenASaveExists() throws Exception {
        Phone.title();
        RecordStore store = RecordStore.openRecordStore("curLevelInfo", true);
        store.addRecord(new byte[24], 0, 24);
        store.closeRecordStore();
        Phone.press(-6);
        assertEquals("command -12", -12, Phone.num("lastMenu"));
        Phone.settle();
        assertEquals(-1, Phone.num("overlayState"));
        assertEquals("Continue", 1, Phone.num("cursorX"));
    }
}
