/*
 * Walks north from level 0's start onto the exit tile and checks the black fade, the results
 * panel, command -9 and level 1. It then reads the 24-byte save record field by field, in the
 * order it was written, with a DataInputStream.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Jobs 18 and 22: the exit tile, the results panel, the next level and the save it writes. */
public class LevelEndTest {

    @Test
    public void exitFadesShowsResultsThenMovesOnAndSaves() throws Exception {
        Phone.playSaved(0, 0, 8, 0, 90, 3, 0, -1, -1);
        Phone.turnTo(0);
        Phone.holdUntil(50, "the exit", () -> Phone.num("gameMode") == 2);
        assertEquals("a black fade", 1, Phone.num("levelOutcome"));
        Phone.waitUntil("the results panel", () -> Phone.num("overlayState") == -3);
        Phone.settle();
        Phone.press(-6);
        assertEquals("command -9", -9, Phone.num("pendingCommand"));
        Phone.waitUntil("the next level", Phone::playing);
        assertEquals("1.m", 1, Phone.num("stage"));

        byte[] record = Phone.saved();
        assertEquals("one 24-byte record", 24, record.length);
        // Fields must be read in order, since one wrong width shifts every later read.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        // The widths add up to the record's length: 1+8+2+2+2+1+1+1+2+1+1+1+1 = 24.
        assertEquals("level", 1, in.readByte());
        assertEquals("points", Phone.num("totalTime"), in.readLong());
        assertEquals("enemies", Phone.num("totalScore"), in.readShort());
        assertEquals("items", Phone.num("totalKills"), in.readShort());
        assertEquals(Phone.num("totalItems"), in.readShort());
        assertEquals("weapon", 0, in.readByte());
        assertEquals("ammo", 8, in.readByte());
        assertEquals("spare", 0, in.readByte());
        assertEquals("health", 90, in.readShort());
        assertEquals("retries", 3, in.readByte());
        assertEquals("weapons owned", 0, in.readByte());
        assertEquals(-1, in.readByte());
        assertEquals(-1, in.readByte());
    }
}
