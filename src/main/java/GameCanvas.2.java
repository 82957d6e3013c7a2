import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the world: 15 point sprites and eight quad faces over 20 vertices. All of them are rebuilt
 * from collisionMap on every updateCar, moved into the player's view, clipped against three planes
 * and painted farthest first.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    /** Fill colours of the eight faces, indexed by face */
    private static final int[] palette = new int[] {
        -1384932, -1524961, -1524961, -3827454,
        -1384932, -3827454, -1524961, -8487403
    };

    public int screenWidth2 = 176;
    public short[][] lightFrames;
    public short[][] backgroundData;
    public int scale;
    public int viewY;

    // ---- world objects ----
    public Sprite[] sprites;
    public Sprite[] buttons;  // normals of the three view planes
    public Sprite[] enemies;
    // Each face: four vertex indices into enemies, then the face plane from updateFaces()
    public int[][] faceIndices;
    private boolean[] effectFlags;
    private boolean[] cellFlags;
    public Vector animations;
    public Vector effects;
    public int skyOffset;
    public int fading;
    private boolean[] stateFlags;
    private boolean paused;

    // ---- player ----
    private int heading = 0;      // heading in degrees

    // ---- screen dimensions ----
    private int screenWidth;
    private int screenHeight;

    private int worldX = 0;
    private int worldZ = 0;
    private byte[] dataBuffer;
    private short speed;
    private short acceleration;
    private byte tickCount;
    private byte bottomBarHeight;
    private byte resetOffset;
    public int score;
    public int cash;

    // ---- input flags ----
    private byte movingBwd;
    private byte tiltRight;
    private byte movingFwd;
    private int frameCounter;
    private int turnRate;
    private int moveRate;

    // ---- resources ----
    private short[][] glyphSheets;
    private short[] positions;
    private byte[][] labelData;
    private int[] resourceOffsets;
    private byte lastMenu = -1;
    private byte nextState;
    private byte stage = 0;
    private short[][] collisionMap;
    private Image[] images;
    private boolean initialized = false;
    private byte bufferState;
    private Image backdrop;
    public int[][] rotationMatrix;

    public void initObjects(String resourceName) {
        collisionMap = new short[35][3];

        collisionMap[0][0] = -150; collisionMap[0][1] = 50;  collisionMap[0][2] = 0;
        collisionMap[1][0] = -450; collisionMap[1][1] = 50;  collisionMap[1][2] = 600;
        collisionMap[2][0] = 690;  collisionMap[2][1] = 50;  collisionMap[2][2] = 650;
        collisionMap[3][0] = 800;  collisionMap[3][1] = 50;  collisionMap[3][2] = -600;
        collisionMap[4][0] = -940; collisionMap[4][1] = 50;  collisionMap[4][2] = -1050;
        collisionMap[5][0] = 370;  collisionMap[5][1] = 50;  collisionMap[5][2] = -1930;
        collisionMap[6][0] = 2300; collisionMap[6][1] = 50;  collisionMap[6][2] = -1100;
        collisionMap[7][0] = 2000; collisionMap[7][1] = 50;  collisionMap[7][2] = -2000;
        collisionMap[8][0] = -2700; collisionMap[8][1] = 50; collisionMap[8][2] = -2100;
        collisionMap[9][0] = -3100; collisionMap[9][1] = 50; collisionMap[9][2] = 600;
        collisionMap[10][0] = 2700; collisionMap[10][1] = 50; collisionMap[10][2] = 400;
        collisionMap[11][0] = -400; collisionMap[11][1] = 50; collisionMap[11][2] = 2600;
        collisionMap[12][0] = 2700; collisionMap[12][1] = 50; collisionMap[12][2] = 2200;
        collisionMap[13][0] = 4000; collisionMap[13][1] = 50; collisionMap[13][2] = -200;
        collisionMap[14][0] = 1280; collisionMap[14][1] = 50; collisionMap[14][2] = 1610;
        collisionMap[15][0] = 400;  collisionMap[15][1] = -50; collisionMap[15][2] = -200;
        collisionMap[16][0] = 400;  collisionMap[16][1] = -50; collisionMap[16][2] = 400;
        collisionMap[17][0] = 1000; collisionMap[17][1] = -50; collisionMap[17][2] = 400;
        collisionMap[18][0] = 1000; collisionMap[18][1] = -50; collisionMap[18][2] = -200;
        collisionMap[19][0] = 690;  collisionMap[19][1] = 450; collisionMap[19][2] = 90;
        collisionMap[20][0] = 710;  collisionMap[20][1] = 450; collisionMap[20][2] = 110;
        collisionMap[21][0] = 710;  collisionMap[21][1] = 450; collisionMap[21][2] = 110;
        collisionMap[22][0] = 690;  collisionMap[22][1] = 450; collisionMap[22][2] = 90;
        collisionMap[23][0] = 945;  collisionMap[23][1] = 44;  collisionMap[23][2] = 60;
        collisionMap[24][0] = 945;  collisionMap[24][1] = 44;  collisionMap[24][2] = 140;
        collisionMap[25][0] = 1000; collisionMap[25][1] = -50; collisionMap[25][2] = 140;
        collisionMap[26][0] = 1000; collisionMap[26][1] = -50; collisionMap[26][2] = 60;
        collisionMap[27][0] = 1020; collisionMap[27][1] = 50;  collisionMap[27][2] = 60;
        collisionMap[28][0] = 1020; collisionMap[28][1] = 50;  collisionMap[28][2] = 140;
        collisionMap[29][0] = 1020; collisionMap[29][1] = -50; collisionMap[29][2] = 140;
        collisionMap[30][0] = 1020; collisionMap[30][1] = -50; collisionMap[30][2] = 60;
        collisionMap[31][0] = 1020; collisionMap[31][1] = 40;  collisionMap[31][2] = 70;
        collisionMap[32][0] = 1020; collisionMap[32][1] = 40;  collisionMap[32][2] = 130;
        collisionMap[33][0] = 1020; collisionMap[33][1] = -50; collisionMap[33][2] = 130;
        collisionMap[34][0] = 1020; collisionMap[34][1] = -50; collisionMap[34][2] = 70;

    }

    public void initScene() {
        int i;

        sprites = new Sprite[15];
        for (i = 0; i < sprites.length; i++) {
            sprites[i] = new Sprite();
        }
        enemies = new Sprite[20];

        for (i = 0; i < enemies.length; i++) {
            enemies[i] = new Sprite();
        }

        // initObjects must run before resetPoints, which reads collisionMap.
        initObjects("/p.s");
        resetPoints();

        // Each face row: [v0, v1, v2, v3, plane0, plane1, plane2, plane3]
        // Vertex indices refer into the `enemies` array; the plane values
        // are filled in by updateFaces().
        faceIndices = new int[][] {
            { 0,  3,  7,  4, 0, 0, 0, 0},
            { 3,  2,  6,  7, 0, 0, 0, 0},
            { 1,  0,  4,  5, 0, 0, 0, 0},
            { 2,  1,  5,  6, 0, 0, 0, 0},
            { 8, 11, 15, 12, 0, 0, 0, 0},
            {13, 14, 10,  9, 0, 0, 0, 0},
            {12, 15, 14, 13, 0, 0, 0, 0},
            {16, 17, 18, 19, 0, 0, 0, 0}
        };
    }

    /**
     * Reset all world points to their initial collision-map positions.
     * effectFlags[] is built up during clipping and read in renderScene().
     */
    public void resetPoints() {
        int i;

        effectFlags = null;
        cellFlags = null;

        // New arrays on each call clear every face flag before clipping.
        effectFlags = new boolean[8];
        cellFlags = new boolean[8];

        for (i = 0; i < 15; i++) {
            sprites[i].set((int) collisionMap[i][0],
                     (int) collisionMap[i][1],
                     (int) collisionMap[i][2]);
        }

        // Rows 15 to 34 fill the 20 enemies, which serve as face vertices. collisionMap must
        // therefore have 15 + 20 rows.
        for (i = 15; i < collisionMap.length; i++) {
            enemies[i - 15].set((int) collisionMap[i][0],
                          (int) collisionMap[i][1],
                          (int) collisionMap[i][2]);
        }

    }

    /**
     * Transform a sprite's position by the current rotation matrix.
     */
    public void rotatePoint(Sprite sprite) {
        // coords is replaced, not written in place. Any other reference to the old array keeps the
        // untransformed values.
        int[] rotated = transformVector(sprite.coords, rotationMatrix);
        sprite.coords = null;
        sprite.coords = rotated;
        rotated = null;
    }

    /**
     * Project a point to 2-D screen coordinates using a
     * simple pinhole camera model.
     * Screen origin is at (88, 64).
     */
    public void projectPoint(Sprite sprite) {
        int sx = sprite.coords[0];
        int sy = sprite.coords[1];
        int sz = sprite.coords[2];

        // With coordinates carrying 12 fraction bits, this is 88 + x * 176 / (176 + z). Example: x
        // = 100 units, z = 0 gives screen x 188. The clip planes keep z in front of -176 units, so
        // the divisor stays positive.
        int screenX = 88 + sx * screenWidth2 / ((screenWidth2 << 12) + sz);
        int screenY = 64 - sy * screenWidth2 / ((screenWidth2 << 12) + sz);
        sprite.screen[0] = screenX;
        sprite.screen[1] = screenY;
    }

    /**
     * Vector subtraction: a − b.
     */
    public Sprite subtract(Sprite a, Sprite b) {
        Sprite result = new Sprite();
        result.coords[0] = a.coords[0] - b.coords[0];
        result.coords[1] = a.coords[1] - b.coords[1];
        result.coords[2] = a.coords[2] - b.coords[2];
        return result;
    }

    /**
     * Dot product of two 3-D vectors.
     */
    public long dot(Sprite a, Sprite b) {
        return (long) a.coords[0] * b.coords[0] +
               a.coords[1] * b.coords[1] +
               a.coords[2] * b.coords[2];
    }

    /**
     * Culls the given points against the three view planes whose normals
     * are stored in buttons[0..2]; the points that remain are left in effects.
     */
    public void clipPoints(Sprite[] sprites, int spriteCount) {
        Sprite nearPoint;
        Sprite farPoint;
        int planeIdx;
        int vtxIdx;
        long distNear;
        Sprite clipPlane = new Sprite(0, 0, 0);

        distNear = 0L;
        nearPoint = null;
        farPoint = null;

        for (vtxIdx = 0; vtxIdx < spriteCount; vtxIdx++) {
            effects.addElement(sprites[vtxIdx]);
        }

        // As in clipPolygon, the shift applies to the sum, giving (-176 + 5) << 12 for the first
        // plane.
        for (planeIdx = 0; planeIdx < 3; planeIdx++) {
            // The first plane is offset by 5 units
            clipPlane.set(0, 0,
                          -screenWidth2 + (planeIdx == 0 ? 5 : 0)
                          << 12);

            // Walks backwards so that removing an element does not shift entries that have not
            // been tested yet.
            for (vtxIdx = effects.size() - 1; vtxIdx >= 0; vtxIdx--) {
                farPoint = (Sprite) effects.elementAt(vtxIdx);
                nearPoint = new Sprite(
                    farPoint.coords[0],
                    farPoint.coords[1],
                    farPoint.coords[2] - clipPlane.coords[2]);
                distNear = dot(nearPoint, buttons[planeIdx]);
                if (distNear < 0L) {
                    effects.removeElement(farPoint);
                }
            }
        }

        clipPlane = null;
    }

    /**
     * Sutherland-Hodgman polygon clipper.
     * Clips the polygon whose vertices are allSprites[vertexIndices[0..count-1]]
     * against the three view planes; the clipped polygon is left in animations.
     * For faces below 8 the visibility is recorded in effectFlags and an edge
     * crossing in cellFlags.
     */
    public void clipPolygon(Sprite[] allSprites, int[] vertexIndices, int count, int faceIndex) {
        Vector clippedVertices = new Vector();
        long distNear;
        long distFar;
        long dotResult;
        int planeIdx;
        int vtxIdx;
        Sprite clipPlane = new Sprite(0, 0, 0);

        distNear   = 0L;
        distFar    = 0L;
        dotResult = 0L;
        planeIdx         = 0;
        vtxIdx           = 0;

        for (int i = 0; i < count; i++) {
            animations.addElement(allSprites[vertexIndices[i]]);
        }
        // The shift binds looser than the addition, so the plane depth is (-screenWidth2 + 10) <<
        // 12. That is -166 units with 12 fraction bits.
        do {
            // The first plane is offset by 10 units
            clipPlane.set(0, 0,
                          -screenWidth2
                          + (planeIdx == 0 ? 10 : 0)
                          << 12);
            for (vtxIdx = 0; vtxIdx < animations.size(); vtxIdx++) {
                Sprite currentVert = (Sprite) animations.elementAt(vtxIdx);
                Sprite nextVert = (Sprite) animations.elementAt(
                    (vtxIdx + 1) % animations.size());

                // Edge direction vector
                Sprite edgeDir = subtract(nextVert, currentVert);

                // The distance of the current vertex is the previous edge's end distance
                if (vtxIdx == 0) {
                    distNear = dot(subtract(currentVert, clipPlane),
                                        buttons[planeIdx]);
                } else {
                    // This reuse is valid because the current vertex is the previous edge's
                    // nextVert. It saves one dot product per edge.
                    distNear = distFar;
                }
                distFar = dot(subtract(nextVert,
                                              clipPlane),
                                    buttons[planeIdx]);
                // effectFlags[faceIndex] turns true as soon as any plane keeps a vertex. Only a
                // fully emptied polygon resets it.
                if (distNear >= 0L) {
                    clippedVertices.addElement(currentVert);
                    if (faceIndex < 8) {
                        effectFlags[faceIndex] = true;
                    }
                }
                // A vertex lying exactly on the plane (distance 0) is kept and never split, so a
                // touching edge adds no extra vertex.
                if (distNear > 0L && distFar < 0L
                    || distFar >= 0L && distNear < 0L) {
                    dotResult = dot(edgeDir,
                                         buttons[planeIdx]);
                    // t is the fraction of the edge, with 12 fraction bits, where the plane is
                    // crossed. dotResult equals distFar - distNear, and the crossing test makes
                    // their signs differ, so it is never zero. Example: distNear -3, distFar 1
                    // gives dotResult 4 and t 3072, which is 0.75 of the way to nextVert.
                    long t = -((distNear << 12)
                                             / dotResult);
                    Sprite interpolated = new Sprite(
                        (int)(currentVert.coords[0]
                              + (t * ((long)nextVert.coords[0]
                                         - currentVert.coords[0])
                                        >> 12)),
                        (int)(currentVert.coords[1]
                              + (t * ((long)nextVert.coords[1]
                                         - currentVert.coords[1])
                                        >> 12)),
                        (int)(currentVert.coords[2]
                              + (t * ((long)nextVert.coords[2]
                                         - currentVert.coords[2])
                                        >> 12)));
                    if(faceIndex < 8) {
                       cellFlags[faceIndex] = true;
                    }
                    clippedVertices.addElement(interpolated);
                }
            }

            // Replace the polygon with the clipped one
            animations.removeAllElements();
            for (vtxIdx = 0; vtxIdx < clippedVertices.size(); vtxIdx++) {
                animations.addElement(clippedVertices.elementAt(vtxIdx));
            }

            // Once a plane removes every vertex, the face is marked invisible and the remaining
            // planes are skipped. animations is then left empty.
            if (clippedVertices.size() <= 0 && faceIndex < 8) {
                effectFlags[faceIndex] = false;
                return;
            }

            clippedVertices.removeAllElements();
        } while (++planeIdx < 3);

        clippedVertices = null;
        clipPlane = null;
    }

    private void drawBackground(Graphics g) {
        int color = g.getColor();
        g.setColor(-3489760);
        g.fillRect(0, 89 + resetOffset, screenWidth, 75);

        if (backgroundData != null) {
            // The sky tile is drawn three times, 128 pixels apart, so any skyOffset from 0 to 127
            // covers the screen width.
            g.drawImage(images[6], skyOffset, resetOffset + 36, 20);
            g.drawImage(images[6], skyOffset + 128, resetOffset + 36, 20);
            g.drawImage(images[6], -128 + skyOffset, resetOffset + 36, 20);
        } else {
            g.setColor(65280);
            g.fillRect(0, resetOffset + 36, screenWidth, 54);
        }

        // Restores the caller's colour, which drawFace later uses for outlines.
        g.setColor(color);
    }

    /**
     * Computes, for each face, the plane through its first three vertices
     * and stores its four values in columns 4 to 7 of faceIndices.
     */
    public void updateFaces() {
        int i;
        int k;

        for (i = 0; i < 8; i++) {
            Sprite[] lbAr = new Sprite[3];

            for (int j = 0; j < 3; j++) {
                lbAr[j] = enemies[faceIndices[i][j]];
            }

            Sprite lb = computePlane(lbAr, screenWidth2);

            for (k = 0; k < 4; k++) {
               // The result Sprite's coords must hold four values. Columns 6 and 7 are what
               // renderScene reads.
               faceIndices[i][(k + 4)] = lb.coords[k];
            }

            lb = null;
            lbAr = null;
        }

    }

    /**
     * Updates the player position and heading from the input flags,
     * handles the blocked area and the docking area, and
     * re-transforms all world points accordingly.
     * Returns whether anything moved.
     */
    public boolean updateCar() {
        int newX;
        int newZ;
        Sprite displacement;
        int matrixCol;
        int addY;
        int addX;
        boolean didMove;

        newX        = 0;
        newZ        = 0;
        displacement        = null;
        matrixCol   = 0;
        addY        = 0;
        addX        = 0;
        didMove      = false;

        if (movingFwd == 1) {
            newZ += moveRate;
        } else if (movingFwd == -1) {
            newZ -= moveRate;
        }

        if (movingBwd == 1) {
            newX += moveRate;
        } else if (movingBwd == -1) {
            newX -= moveRate;
        }

        if (tiltRight != 0 && fading == 0) {
            // Heading wraps to 0..359. skyOffset wraps to 0..127 to match the 128-pixel sky tile
            // that drawBackground draws at -128, 0 and +128 from it. Those three copies always
            // cover the 176-pixel width.
            heading += tiltRight == 1 ? -turnRate : turnRate;
            skyOffset += tiltRight == 1 ? -3 : 3;
            if (skyOffset >= 128) {
                skyOffset -= 128;
            } else if (skyOffset < 0) {
                skyOffset += 128;
            }
            if (heading >= 360) {
                heading -= 360;
            } else if (heading < 0) {
                heading += 360;
            }
        }

        // Move when turning, or when a move key is held and the player is free to move
        if (tiltRight != 0 || (newX != 0 || newZ != 0) && initialized) {
            // Rotate player displacement into world direction
            displacement =  new Sprite(newX, 0, newZ);
            matrixCol    = heading;
            if (matrixCol >= 360) {
                matrixCol -= 360;
            } else if (matrixCol < 0) {
                matrixCol += 360;
            }
            setIdentity(this.rotationMatrix);
            setYRotation(matrixCol);
            rotatePoint(displacement);

            // addY is the new x and addX the new z. The rotated step carries 12 fraction bits,
            // hence the shift.
            addY = worldX + (displacement.coords[0] >> 12);
            addX = worldZ + (displacement.coords[2] >> 12);

            displacement = null;
            // The blocked area is x in (250, 1150) and z in (-350, 550). If the old position was
            // already inside on both axes, neither branch below moves the player, but didMove is
            // still set.
            if (addY > 250 && addY < 1150 && addX > -350 && addX < 550) {
                // Target lies inside the blocked area: keep the player on its edge
                if (addY > 250 && addY < 1150
                    && (worldZ <= -350 || worldZ >= 550)) {
                    // Came from outside the z band: accept the new x and clamp z to the edge on
                    // the side of the new z.
                    worldZ = addX > 0 ? 550 : -350;
                    worldX = addY;
                } else if (addX > -350 && addX < 550
                           && (worldX <= 250 || worldX >= 1150)) {
                    worldZ = addX;
                    // 700 is the middle of 250..1150, so the player is put on the nearer x edge.
                    worldX = addY > 700 ? 1150 : 250;
                }

                didMove = true;
            } else {
                // Move only within the ±2500 bounds
                if (addY <= 2500 && addY >= -2500) {
                    // Each axis is limited on its own, so a step past the bound on one axis still
                    // applies on the other.
                    worldX = addY;
                }
                if (addX <= 2500 && addX >= -2500) {
                    worldZ = addX;
                }
                didMove = true;
            }
        }

        // Docking area: z in 0..200 and x in 1001..1200. It only acts while stage is below 7.
        if (worldZ <= 200 && worldZ >= 0
            && worldX > 1000 && worldX <= 1200) {

            // Docking area: take over the controls and steer into place
            if (stage < 7) {
                movingFwd = 0;
                movingBwd = 0;
                tiltRight       = 0;
                // Clearing initialized ignores move keys until the player leaves the area. The
                // else branch below sets it again.
                initialized = false;

                // The 8-unit z steps cannot skip the 11-wide 95..105 band either.
                if (heading <= 185 && heading >= 175) {
                    if (worldZ >= 95 && worldZ <= 105) {
                        // x steps down by 10 until it is at most 1050, then snaps to exactly 1050
                        // with heading 180.
                        if (worldX > 1050) {
                            worldX -= 10;
                            didMove = true;
                        } else {
                            worldZ = 100;
                            worldX = 1050;
                            heading = 180;
                            // The first frame at rest only sets paused. The menu change fires on a
                            // later frame, and only while lastMenu is still -1.
                            if (paused && lastMenu == -1) {
                                bufferState = 1;
                                lastMenu = -15;
                                nextState = 7;
                                paused = false;
                                fading = 104;
                            }
                            paused = true;
                            didMove = true;
                        }
                    } else {
                        // Not yet aligned — pull into place
                        if (worldZ < 95) {
                            worldZ += 8;
                        } else if (worldZ > 105) {
                            worldZ -= 8;
                        }
                        didMove = true;
                    }
                } else {
                    if (heading > 185 || heading < 175) {
                        // newZ is never 0 here, so this turns heading by exactly 4 degrees toward
                        // 180. The 175..185 band is 11 wide, so a 4-degree step cannot jump over
                        // it.
                        newZ = 180 - heading;
                        heading += 4 * newZ
                                        / Math.abs(newZ);
                        if (heading >= 360) {
                            heading -= 360;
                        } else if (heading < 0) {
                            heading += 360;
                        }
                    }
                    if (worldZ < 95) {
                        worldZ += 8;
                    } else if (worldZ > 105) {
                        worldZ -= 8;
                    }
                    didMove = true;
                }
            }
        } else {
            initialized = true;
        }

        // ── Re-orient all world objects relative to new player position ──
        newX = 90 - heading;
        if (newX >= 360) {
            newX -= 360;
        } else if (newX < 0) {
            newX += 360;
        }
        // Points are reloaded from collisionMap on every call, so translation and rotation never
        // build up from frame to frame.
        resetPoints();

        setIdentity(this.rotationMatrix);
        setYRotation(newX);

        // Translate first, then rotate. This way the view turns about the player's position and
        // not about the world origin.
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].coords[0] -= worldX;
            sprites[i].coords[2] -= worldZ;
            rotatePoint(sprites[i]);
        }

        for (int i = 0; i < enemies.length; i++) {
            enemies[i].coords[0] -= worldX;
            enemies[i].coords[2] -= worldZ;
            rotatePoint(enemies[i]);
        }

        updateFaces();

        displacement = null;

        return didMove;
    }

    /**
     * Main render pass: draws background, then all sprites and faces in
     * painter's-algorithm order (farthest first).
     */
    public void renderScene(Graphics g, DirectGraphics directGraphics) {
        int i;
        int j;

        drawBackground(g);
        effects.removeAllElements();

        clipPoints(sprites, 15);

        Sprite[] visibleObjects = new Sprite[effects.size()];
        effects.copyInto(visibleObjects);

        // Distance of each visible sprite in the ground plane
        int[] z_array = new int[visibleObjects.length];
        for (i = 0; i < visibleObjects.length; i++) {
            int z = visibleObjects[i].coords[0] >> 12;
            z *= z;
            int x = visibleObjects[i].coords[2] >> 12;
            x *= x;
            // Ground-plane distance in whole units from coords[0] and coords[2]. Example: 300 and
            // 400 give 500.
            z_array[i] = isqrt((long) (z + x));
        }
        int maxZ;
        int maxIndex;
        int index;

        // Repeated selection sort. Each pass draws the farthest remaining item and then overwrites
        // its depth with -268435455. The comparisons are strict, so a marked item never wins again
        // and the loop ends once all are marked.
        while (true) {
            // Find the farthest remaining entity (sprite or face)
            maxZ = -268435455;
            maxIndex = -1;

            // Check sprites
            for (i = 0; i < z_array.length; i++) {
                if (z_array[i] > maxZ) {
                    maxZ = z_array[i];
                    // Sprites are encoded as -2, -3, ... so that -1 can mean "nothing left" and
                    // values of 0 and up mean faces.
                    maxIndex = -i - 2;
                }
            }

            // Check faces 0 to 3
            for (i = 0; i < 4; i++) {
                // Column 6 of the face plane acts as a facing test, and column 7 as the sort
                // depth.
                if (faceIndices[i][6] >= 0 && faceIndices[i][7] > maxZ) {
                    maxZ = faceIndices[i][7];
                    maxIndex = i;
                }
            }

            if (maxIndex == -1) {
                // All entities drawn
                break;
            }

            if (maxIndex < -1) {
                // Draw sprite
                index = -maxIndex - 2;
                z_array[index] = -268435455;
                drawSprite(directGraphics, index, visibleObjects[index]);
            } else if (maxIndex > -1) {
                // Draw face; faces 4 to 7 are drawn together with face 1
                drawFace(g, directGraphics, maxIndex, palette[maxIndex], true);

                // effectFlags[1] is read after drawFace(1) has clipped face 1, so faces 4 to 6
                // follow only when face 1 kept some vertex. Face 7 is drawn only right after face
                // 6.
                if (maxIndex == 1) {
                    for (j = 0; j < 3; j++) {
                        if (faceIndices[(4 + j)][6] >= 0 && effectFlags[1]) {
                            drawFace(g, directGraphics, 4 + j, palette[4 + j], true);

                            if (j == 2) {
                                drawFace(g, directGraphics, 7, palette[7], true);
                            }
                        }
                    }
                }

                // This overwrites the depth that updateFaces stored, so face 7 can sort again only
                // after updateFaces runs.
                faceIndices[maxIndex][7] = -268435455;
            }
        }
    }

    /**
     * Render a single world face as a filled polygon with an outline.
     * With {@code clip} set the face is first clipped against the view
     * planes; the vertices are then projected to screen space.
     */
    public void drawFace(Graphics g, DirectGraphics dg, int faceIdx, int colour,
                              boolean clip) {
        int i;
        int i2;

        System.currentTimeMillis();

        animations.removeAllElements();

        if (!clip) {
            // No clipping: use the face's four vertices directly
            for (i = 0; i < 4; i++) {
                animations.addElement(enemies[faceIndices[faceIdx][i]]);
            }
        } else {
            clipPolygon(enemies,
                         faceIndices[faceIdx], 4, faceIdx);
        }

        Sprite[] screenVerts = new Sprite[animations.size()];
        animations.copyInto(screenVerts);

        // x values first, then y values
        int[] sX = new int[screenVerts.length * 2];

        if (faceIdx != 60) {
            // Project each vertex to screen coordinates
            for (i = 0; i < screenVerts.length; i++) {
                Sprite vert = screenVerts[i];
                // projectPoint stores into the Sprite itself. Unclipped vertices are the enemies
                // objects, so those get their screen fields overwritten.
                projectPoint(vert);
                sX[i] = vert.screen[0];
                sX[i + screenVerts.length]
                    = vert.screen[1]
                      + resetOffset + 36;
                vert = null;
            }

            g.setClip(0, 36,
                       208, 129);

            // One array serves both purposes: x values at offset 0 and y values at offset n.
            dg.fillPolygon(
                    sX, 0, sX, screenVerts.length,
                    screenVerts.length, colour);
            // Outline the polygon
            sX = null;
            for (i2 = 0; i2 < screenVerts.length; i2++) {
                g.drawLine(screenVerts[i2].screen[0],
                              screenVerts[i2].screen[1]
                              + resetOffset + 36,
                              screenVerts[((i2 + 1) % screenVerts.length)].screen[0],
                              screenVerts[((i2 + 1) % screenVerts.length)].screen[1]
                              + resetOffset + 36);
            }

        }

        screenVerts = null;
    }

    /**
     * Project and draw a single world sprite as a scaled pixel image
     * taken from lightFrames[0]; its size depends on the projected position.
     */
    public void drawSprite(DirectGraphics directGraphics, int idx, Sprite pos) {
        System.currentTimeMillis();
        int distX;
        int distY;
        int distFactor;
        int baseSize;
        int newDist;

        distX = 0;
        distY = 0;
        newDist = 0;

        projectPoint(pos);

        int spriteY = pos.screen[1];
        int spriteX = pos.screen[0];
        // On-screen height, from the projected y, rounded to an even value
        baseSize   = 64 - spriteY + (64 - spriteY >> 1) + 1 >> 1 << 1;
        // Source step per screen pixel, in 1/256 units
        distFactor = (viewY << 8) / baseSize;
        // Width scales like baseSize * scale / viewY. Example: viewY 64, scale 32 and baseSize 30
        // give distFactor 546 and spriteSize 15.
        int spriteSize = (scale << 8) / distFactor;

        // Too tall: skip
        if (baseSize > 176) {
            return;
        }

        // Handle partial clipping at the top
        if (spriteY < 0) {
            // Rows cut at the top advance the source row by distFactor each, so the visible part
            // stays aligned.
            distY = (0 - spriteY) * distFactor;
            baseSize -= 0 - spriteY;
            spriteY = 0;
        }

        // Handle partial clipping on the left
        if (spriteX < 0) {
            // The same applies to columns cut on the left. spriteX is negative here, so adding it
            // shrinks the width.
            distX = (0 - spriteX) * distFactor;
            spriteSize += spriteX;
            spriteX = 0;
        }

        // Handle partial clipping on the right side of the screen
        if (spriteX + spriteSize > screenWidth) {
            spriteSize = screenWidth - spriteX;
        }

        // Handle partial clipping at the bottom of the screen
        if (spriteY + baseSize > screenHeight - bottomBarHeight) {
            baseSize -= spriteY + baseSize
                                 - (screenHeight - bottomBarHeight);
        }

        // Abort if the clipping calculations resulted in a zero size
        if (spriteSize <= 0 || baseSize <= 0) {
            return;
        }

        // newDist: index into drawBuffer
        short drawBuffer[] = new short[spriteSize * (baseSize + 1)];

        // Scanline loop: for each pixel row...
        for (int row = 0; row < baseSize; row++) {
            // Reset the X accumulator at the start of each row
            int col = distX;

            // Start of the current source row: 96 * (distY >> 8)
            int sourceRowOffset = (distY >> 8 << 7) - (distY >> 8 << 5);

            // X loop: for each pixel in the row...
            for (int x = 0; x < spriteSize; x++) {
                int colorIndex = lightFrames[0][sourceRowOffset
                                                         + (col >> 8)];

                // Pixels with 0xF in bits 8-11 are transparent
                if ((colorIndex >> 8 & 0xf) != 15) {
                    // Skipped pixels leave 0 in the buffer. In the 4444 ARGB format used below
                    // that has zero alpha, so it shows nothing.
                    if (newDist + x < drawBuffer.length) {
                        drawBuffer[newDist + x] = (short)colorIndex;
                    }
                }

                // Increment the horizontal accumulator
                col += distFactor;
            }

            // Move the source pointer down to the next row
            distY += distFactor;

            // Advance the local buffer index to the next row
            newDist += spriteSize;
        }

        // Drawn at row resetOffset + 36, the top of the view area, like the faces.
        directGraphics.drawPixels(drawBuffer, true, 0, spriteSize,
                                       spriteX, spriteY + resetOffset + 36,
                                       spriteSize, baseSize, 0, 4444);

        drawBuffer = null;
    }

    /**
     * Load the 208×208 backdrop image from /t.s.
     */
    private void loadBackdrop() {
        short[][] bgPixels = new short[1][];

        loadSprites("/t.s", 229, 229,
                       bgPixels, 0, 1,
                       -1, 0, true, false);

        // Create a mutable Image from the decoded pixel data
        backdrop = DirectUtils.createImage(208, 208, -16777216);
        DirectUtils.getDirectGraphics(backdrop.getGraphics())
                           .drawPixels(bgPixels[0], false, 0, 208, 0, 0,
                                            208, 208, 0, 444);

        bgPixels = (short[][])null;
    }

    private void releaseBackdrop() {
        backdrop = null;
    }

    //  LOADSPRITES  — decode one or more palette images from a resource file
    //
    //  Layout read:
    //    u8   paletteCount
    //    s16  palette[paletteCount]
    //    ...  (destIndex - headerOffset) bytes skipped
    //    s16  image width, s16 image height
    //    u8   one palette index per pixel
    //
    //  'size' allocates output[padded .. padded + frameCount - 1] first.
    //  Without bDecodeGrid the whole image goes into output[padded].
    //  With it, frameCount frames of 'width' columns each (-1: full width),
    //  starting at frame 'height', are copied into output[padded + f].
    private void loadSprites(String resourceName, int headerOffset,
                                  int destIndex, short[][] output, int padded,
                                  int frameCount, int width, int height, boolean size,
                                  boolean bDecodeGrid) {
        int xPos  = 0;
        int rowCount = 0;
        try {
            DataInputStream dis = new DataInputStream(
                getClass().getResourceAsStream(resourceName));
            // Read the colour table
            int paletteCount = dis.readUnsignedByte();
            // Pixel bytes index this table, so a byte at or above paletteCount throws and ends in
            // the catch below.
            short[] palettePacked = new short[paletteCount];
            for (int p = 0; p < paletteCount; p++) {
                palettePacked[p] = dis.readShort();
            }
            // Skip to the wanted image.
            dis.skipBytes(destIndex - headerOffset);

            // Read image dimensions
            short width2   = dis.readShort();
            // The skip is measured from headerOffset, the position just after the palette.
            // loadBackdrop passes equal values, so nothing is skipped.
            short bpp      = dis.readShort();
            int padded2    = width == -1 ? (int)width2 : width;
            int bufStride  = width2;
            int total      = padded2 * bpp;

            if (size) {
                for (int f = 0; f < frameCount; f++) {
                    output[padded + f]
                        = new short[padded2 * bpp];
                }
            }

            if (bDecodeGrid) {
                int rawTotal = width2 * bpp;
                short[] rawData = new short[rawTotal];
                for (int p = 0; p < rawData.length; p++) {
                    rawData[p] = palettePacked[
                                                        dis.readUnsignedByte()];
                }
                for (int f = 0; f < frameCount; f++) {
                    // Frame f starts (height + f) * padded2 columns into the first row. Rows are
                    // bufStride (the full image width) apart.
                    int srcOffset = (height + f) * padded2;
                    int rawIdx = 0;
                    for (int p = 0; p < total; p++) {
                        output[padded + f][p]
                            = rawData[srcOffset + xPos + rawIdx];
                        xPos++;
                        if (xPos == padded2) {
                            xPos = 0;
                            rowCount++;
                            rawIdx = rowCount * bufStride;
                        }
                    }
                }
                rawData = null;
            } else {
                int pixelCount = width2 * bpp;
                for (int p = 0; p < pixelCount; p++) {
                    int pixelIndex = dis.readUnsignedByte();
                    output[padded][p] =
                        palettePacked[pixelIndex];
                }
            }

            dis.close();
            dis = null;
        } catch (Exception exception) {
            // A failed or missing resource is only printed. Rows allocated above stay zero-filled
            // and are still drawn by the callers.
            exception.printStackTrace();
        }
    }

    private void loadImages() {

        // resourceOffsets[0] is both the base and the first image, so this read skips nothing.
        loadSprites("/m.s",
                       resourceOffsets[0], resourceOffsets[0],
                       glyphSheets, 4, 1, -1, 0,
                       true, false);

        loadSprites("/m.s",
                       resourceOffsets[0], resourceOffsets[1],
                       glyphSheets, 5, 1, -1, 0,
                       true, false);

        loadSprites("/m.s",
                       resourceOffsets[0], resourceOffsets[2],
                       glyphSheets, 6, 1, -1, 0,
                       true, false);

        // The images are 129 rows tall but only 128 are drawn, starting at row 1. Row 0 keeps the
        // initial fill.
        images[4] = DirectUtils.createImage(208, 129, -16777216);
        DirectUtils.getDirectGraphics(images[4].getGraphics())
                           .drawPixels(glyphSheets[4], false, 0,
                                            208, 0, 1,
                                            208, 128, 0,
                                            444);

        images[5] = DirectUtils.createImage(208, 129, -16777216);
        DirectUtils.getDirectGraphics(images[5].getGraphics())
                           .drawPixels(glyphSheets[5], false, 0,
                                            208, 0, 1,
                                            208, 128, 0,
                                            444);

        images[7] = DirectUtils.createImage(208, 129, -16777216);
        DirectUtils.getDirectGraphics(images[7].getGraphics())
                           .drawPixels(glyphSheets[6], false, 0,
                                            208, 0, 1,
                                            208, 128, 0,
                                            444);

        // These pixel rows are only needed until they are copied into the images, so they are
        // released.
        glyphSheets[4] = null;
        glyphSheets[5] = null;
        glyphSheets[6] = null;

        positions = new short[] {
            39, 36, 37, 50, 53, 59, 77, 95, 113, 131
        };

        labelData = new byte[4][];
        labelData[0] = new byte[] {
            8, 3, 16, 0, 47, 14, 10, 14, 13, 23, 5, 13, 0
        };
        labelData[1] = new byte[] {
            14, 17, 18, 0, 11, 14, 17, 26, 47, 15, 14, 15,
            27, 18, 14, 10, 44
        };
        labelData[2] = new byte[] {
            13, 0, 23, 0, 18, 26, 47, 7, 0, 13, 14, 2, 14
        };
        labelData[3] = new byte[] {
            2, 5, 16, 13, 19, 18, 26, 17, 31, 47, 2, 47, 12,
            5, 13, 30
        };

        fading = 0;

        System.gc();
    }

    private void releaseMemory() {
        System.gc();
    }
}
