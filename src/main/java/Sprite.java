/**
 * A point of the 3D scene: its coordinates (x, y, z and, for a plane, a fourth value) and
 * the screen position it projects to.
 */
public class Sprite {

    public int[] coords = new int[4];
    public int[] screen = new int[2];

    public Sprite() {
    }

    public Sprite(int x, int y, int z) {
        set(x, y, z);
    }

    public void set(int x, int y, int z) {
        coords[0] = x;
        coords[1] = y;
        coords[2] = z;
    }
}
