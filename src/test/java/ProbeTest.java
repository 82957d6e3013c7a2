import org.junit.Test;

public class ProbeTest {
    static int chase, toward;
    static boolean sample() {
        short[][] at = (short[][]) Phone.get("objectPositions");
        int element = ((short[]) Phone.get("enemyIdx"))[0];
        short[] s = ((short[][]) Phone.get("elementStats"))[0];
        byte[] regions = (byte[]) Phone.get("cellRegions");
        double dx = Phone.num("worldX") - at[0][element], dz = Phone.num("worldZ") - at[1][element];
        int[][] v = {{1, -1}, {1, 1}, {-1, 1}, {-1, -1}};
        double dot = v[s[4]][0] * dx + v[s[4]][1] * dz;
        boolean inChase = s[8] == -1 && s[11] > 120 && s[11] < 384 && s[12] == regions[(int) Phone.num("currentTile")];
        if (inChase) { chase++; if (dot > 0) toward++; }
        System.out.println("PROBE t=" + System.currentTimeMillis() % 100000 + " chase=" + inChase + " dot=" + (int) dot + " s4=" + s[4] + " s8=" + s[8] + " s11=" + s[11] + " s12=" + s[12] + " dist=" + (int) Math.hypot(dx, dz) + " hp=" + Phone.num("bonusTime") + " counts " + chase + "/" + toward);
        return false;
    }
    @Test
    public void probe() throws Exception {
        Phone.playSaved(1, 0, 8, 0, 100, 3, 0, -1, -1);
        Phone.enterSideRoom();
        try { Phone.roamSideRoomUntil("x", ProbeTest::sample); } catch (AssertionError e) {}
    }
}
