/*
 * Renders and steers a first-person outdoor scene in fixed point, where 4096 stands for 1.0.
 * startOutdoorScene loads the images and calls initObjects, which turns worldPoints into fifteen
 * billboards and twenty face vertices. Each updateMovement applies the keys and the collision and
 * docking rules, resets every point from worldPoints, then moves it into view space with posX,
 * cameraY and heading. drawScene clips against three view planes, projects, and paints far to
 * near. rotMatrix, clipBuffer, visibleBillboards and the faces table are shared by these steps.
 * startOutdoorScene must run before either per-frame call, and releaseResources undoes it.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

    /**
     * Fill colour for each of the eight faces, indexed by face number in drawScene.
     */
    private static final int[] palette = new int[]{-1384932, -1524961, -1524961, -3827454, -1384932, -3827454, -1524961, -8487403};
    /**
     * Eye-to-screen distance used by projectPoint. It also sets the depth of all three clip planes
     * and the x part of the two side normals.
     */
    public int projectionDistance = 176;
    /**
     * One image whose rows are billboardWidth (96) pixels wide, sampled by drawBillboard for every
     * billboard.
     */
    public int[][] billboardPixels;
    /**
     * Only briefly in use: startOutdoorScene copies it into images[6] and then drops it.
     */
    public int[][] skyPixels;
    public int horizonDepth;
    public int billboardWidth;
    public int billboardHeight;
    /**
     * Fifteen points taken from worldPoints rows 0..14, all drawn with the same billboard image.
     */
    public Sprite[] billboards;
    /**
     * Five slots, of which only 0..2 are filled and read as plane normals by the clip passes.
     */
    public Sprite[] clipNormals;
    public Sprite[] faceVertices;
    /**
     * Eight rows of four corner indices, followed by four per-frame plane values. drawScene reads
     * slot 6 as a draw gate and slot 7 as a depth.
     */
    public int[][] faces;
    /**
     * Set by clipPolygon. drawScene checks faceVisible[1] before it draws faces 4..7.
     */
    private boolean[] faceVisible;
    private boolean[] faceClipped;
    /**
     * Working polygon for clipPolygon and drawFace, cleared at the start of each drawFace.
     */
    public Vector clipBuffer;
    public Vector visibleBillboards;
    /**
     * Horizontal scroll of the sky strip, kept in 0..127.
     */
    public int skyOffset;
    /**
     * Any non-zero value blocks turning in updateMovement. The docking sequence sets it to 66.
     */
    public int curtainHeight;
    private boolean[] hitFlags;
    private boolean docked;
    /**
     * Degrees in 0..359. Key turns and the docking alignment wrap it back into this range.
     */
    private int heading = 0;
    private int canvasWidth;
    private int screenHeight;
    /**
     * Camera ground position. cameraY is subtracted from each point's z coordinate, so it acts as
     * the z position.
     */
    private int posX = 0;
    private int cameraY = 0;
    private byte[] overlayBases;
    private short ammoLeft;
    private byte bottomMargin;
    private byte horizonShift;
    public int weaponWidth;
    /**
     * Each key value is -1, 0 or 1, and updateMovement turns it into a step of moveSpeed or
     * turnSpeed.
     */
    private byte moveKey;
    private byte turnKey;
    private byte strafeKey;
    private int turnSpeed;
    private int moveSpeed;
    public int[] mazePixels;
    private int[] outdoorImageOffsets;
    private int elapsed;
    private byte menuCursor;
    /**
     * -1 means no command is pending. The docking sequence sets it to -15, and that only happens
     * while it is -1.
     */
    private byte pendingCommand = -1;
    private byte transition;
    private boolean gameInMemory;
    private byte stage = 0;
    private short[][] worldPoints;
    private byte spritePhase;
    private Image[] images;
    private boolean moveAllowed = false;
    private byte bufferState;
    private Image backdrop;
    /**
     * 4x4 matrix with 4096 as 1.0. It is reset with setIdentity before each rotation is set.
     */
    public int[][] rotMatrix;


    /**
     * Must run before updateMovement or drawScene, since it builds the vectors, clip normals, sky
     * image and objects they use.
     */
    public void startOutdoorScene() {
        this.rotMatrix = new int[][]{{4096, 0, 0, 0}, {0, 4096, 0, 0}, {0, 0, 4096, 0}, {0, 0, 0, 4096}};
        this.mazePixels = new int[13992];
        this.curtainHeight = 0;
        this.clipBuffer = new Vector();
        this.visibleBillboards = new Vector();
        // Normal 0 faces straight along z. Normals 1 and 2 mirror each other in x, with a z part
        // of canvasWidth/2 + 40, so 106 at width 132.
        this.clipNormals = new Sprite[5];
        this.clipNormals[0] = new Sprite(0, 0, 1);
        this.clipNormals[1] = new Sprite(this.projectionDistance, 0, (this.canvasWidth >> 1) + 40);
        this.clipNormals[2] = new Sprite(-this.projectionDistance, 0, (this.canvasWidth >> 1) + 40);
        this.billboardWidth = 96;
        this.billboardHeight = 92;
        this.horizonDepth = 54;
        this.skyPixels = new int[1][];
        this.billboardPixels = new int[1][];
        this.loadPixels("/l.s", this.outdoorImageOffsets[0], this.outdoorImageOffsets[0], this.billboardPixels, 0, 1, -1, 0, true, true);
        this.loadPixels("/l.s", this.outdoorImageOffsets[0], this.outdoorImageOffsets[1], this.skyPixels, 0, 1, -1, 0, true, true);
        // The image height is the pixel count divided by the 128-pixel row width.
        this.images[6] = Image.createImage(128, this.skyPixels[0].length / 128);
        this.images[6].getGraphics().drawRGB(this.skyPixels[0], 0, 128, 0, 0, 128, this.skyPixels[0].length / 128, true);
        // Only images[6] is kept after this, and drawSky falls back to a flat fill if that image
        // is null.
        this.skyPixels = (int[][]) null;

        // initObjects has to come first, because initPlayTables and the updateMovement call below
        // need the billboards and faces it creates.
        this.initObjects();
        this.initPlayTables();
        this.docked =
                false;

        this.moveAllowed = true;
        this.gameInMemory = true;
        // With stage above 7, or below 7 with a non-zero menuCursor, the earlier position and
        // heading are kept.
        if (this.stage < 7 && this.menuCursor == 0) {
            // Start position far from the central block.
            this.posX = -2000;
            this.cameraY = -2000;
            this.heading = 40;
        } else if (this.stage == 7) {
            this.cameraY = 100;
            this.posX = 1300;
            this.heading = 0;
        }


        // Puts billboards and face vertices into view space before the first drawScene. It needs
        // initObjects to have run.
        this.updateMovement();
    }

    /**
     * Drops everything startOutdoorScene built. drawScene and updateMovement then need another
     * startOutdoorScene before they can run.
     */
    public void releaseResources() {
        this.mazePixels = null;
        if (this.clipBuffer != null) {
            this.clipBuffer.removeAllElements();
            this.clipBuffer = null;
        }

        if (this.visibleBillboards != null) {
            this.visibleBillboards.removeAllElements();
            this.visibleBillboards = null;
        }

        this.clipNormals = null;
        this.billboardPixels = (int[][]) null;
        this.worldPoints = (short[][]) null;
        this.billboards = null;
        this.faceVertices = null;
        this.faces = (int[][]) null;
        this.faceVisible = null;
        this.faceClipped = null;
        this.hitFlags = null;
        this.rotMatrix = (int[][]) null;
        this.releasePlayTables();
        this.images[6] = null;
    }

    public void initWorldPoints(String resource) {
        // Rows are world (x, y, z). Rows 0..14 become billboards and rows 15..34 the 20 face
        // vertices, matching placeObjects and the size of faceVertices.
        this.worldPoints = new short[35][3];
        this.worldPoints[0] = new short[]{-150, 50, 0};
        this.worldPoints[1] = new short[]{-450, 50, 600};
        this.worldPoints[2] = new short[]{690, 50, 650};
        this.worldPoints[3] = new short[]{800, 50, -600};
        this.worldPoints[4] = new short[]{-940, 50, -1050};
        this.worldPoints[5] = new short[]{370, 50, -1930};
        this.worldPoints[6] = new short[]{2300, 50, -1100};
        this.worldPoints[7] = new short[]{2000, 50, -2000};
        this.worldPoints[8] = new short[]{-2700, 50, -2100};
        this.worldPoints[9] = new short[]{-3100, 50, 600};
        this.worldPoints[10] = new short[]{2700, 50, 400};
        this.worldPoints[11] = new short[]{-400, 50, 2600};
        this.worldPoints[12] = new short[]{2700, 50, 2200};
        this.worldPoints[13] = new short[]{4000, 50, -200};
        this.worldPoints[14] = new short[]{1280, 50, 1610};
        // Rows 15..18 are the ground corners of the square x 400..1000, z -200..400. Rows 19..22
        // sit close together around (700, 450, 100), so faces 0..3 rise from that square to a
        // small top. The blocked rectangle in updateMovement is this square grown by 150 on each
        // side.
        this.worldPoints[15] = new short[]{400, -50, -200};
        this.worldPoints[16] = new short[]{400, -50, 400};
        this.worldPoints[17] = new short[]{1000, -50, 400};
        this.worldPoints[18] = new short[]{1000, -50, -200};
        this.worldPoints[19] = new short[]{690, 450, 90};
        this.worldPoints[20] = new short[]{710, 450, 110};
        this.worldPoints[21] = new short[]{710, 450, 110};
        this.worldPoints[22] = new short[]{690, 450, 90};
        // Rows 23..34 (vertices 8..19) cluster near x 945..1020, z 60..140, on the x = 1000 side
        // of face 1 and facing the docking point at x 1050.
        this.worldPoints[23] = new short[]{945, 44, 60};
        this.worldPoints[24] = new short[]{945, 44, 140};
        this.worldPoints[25] = new short[]{1000, -50, 140};
        this.worldPoints[26] = new short[]{1000, -50, 60};
        this.worldPoints[27] = new short[]{1020, 50, 60};
        this.worldPoints[28] = new short[]{1020, 50, 140};
        this.worldPoints[29] = new short[]{1020, -50, 140};
        this.worldPoints[30] = new short[]{1020, -50, 60};
        this.worldPoints[31] = new short[]{1020, 40, 70};
        this.worldPoints[32] = new short[]{1020, 40, 130};
        this.worldPoints[33] =
                new short[]{1020, -50, 130};
        this.worldPoints[34] = new short[]{1020, -50, 70};
    }

    /**
     * Builds the sprite arrays, fills them from worldPoints, then defines the faces.
     * updateMovement relies on all three being present.
     */
    public void initObjects() {
        this.billboards = new Sprite[15];

        for (int i = 0; i < 15; ++i) {
            this.billboards[i] = new Sprite();
        }

        this.faceVertices = new Sprite[20];

        for (int i = 0; i < this.faceVertices.length; ++i) {
            this.faceVertices[i] = new Sprite();
        }

        this.initWorldPoints("/p.s");
        // Needs worldPoints already filled by the call above.
        this.placeObjects();
        // Each face lists four corner indices into faceVertices. Slots 4..7 are filled by
        // updateFaces on every update.
        this.faces = new int[][]{{0, 3, 7, 4, 0, 0, 0, 0}, {3, 2, 6, 7, 0, 0, 0, 0}, {1, 0, 4, 5, 0, 0, 0, 0}, {2, 1, 5, 6, 0, 0, 0, 0}, {8, 11, 15, 12, 0, 0, 0, 0}, {13, 14, 10, 9, 0, 0, 0, 0}, {12, 15, 14, 13, 0, 0, 0, 0}, {16, 17, 18, 19, 0, 0, 0, 0}};
    }

    /**
     * Copies world positions into the sprites, overwriting the view-space values left by the
     * previous update.
     */
    public void placeObjects() {
        // Runs on every update. faceVisible and faceClipped restart all false for the next clip pass.
        this.faceVisible = null;
        this.faceClipped = null;
        this.faceVisible = new boolean[8];
        this.faceClipped = new boolean[8];

        int index;
        for (index = 0; index < 15; ++index) {
            this.billboards[index].set(this.worldPoints[index][0], this.worldPoints[index][1], this.worldPoints[index][2]);
        }

        index = 15;

        // vertex counts from 0 while index counts from 15, and the loop ends on index. The 35 rows
        // therefore fill exactly the 20 faceVertices.
        for (int vertex = 0; index < this.worldPoints.length; ++vertex) {
            this.faceVertices[vertex].set(this.worldPoints[index][0], this.worldPoints[index][1], this.worldPoints[index][2]);
            ++index;
        }

    }

    /**
     * Rotates one point by rotMatrix. The point's coords reference is replaced by the array
     * transformPoint returns.
     */
    public void applyViewMatrix(Sprite point) {
        int[] transformed = this.transformPoint(point.coords, this.rotMatrix);
        point.coords = null;
        point.coords = transformed;
        transformed = null;
    }

    /**
     * Coordinates carry 12 fraction bits and the centre is (66, 64). Example: x = 10 << 12, z = 0
     * and projectionDistance 176 give screenX 76. A z of -(projectionDistance << 12) would
     * divide by zero; the clip planes keep points in front of that.
     */
    public void projectPoint(Sprite point) {
        int x = point.coords[0];
        int y = point.coords[1];
        int z = point.coords[2];
        // The x product is widened to long before the divide. The y line below is subtracted from
        // 64 because screen y grows downward.
        int screenX = 66 + (int) ((long) x * this.projectionDistance / ((this.projectionDistance << 12) + z));
        int screenY = 64 - y * this.projectionDistance / ((this.projectionDistance << 12) + z);
        point.screen[0] = screenX;
        point.screen[1] = screenY;
    }

    /**
     * Gives a new Sprite holding the coordinate-wise difference. Neither argument is changed and
     * the result's screen values are not set.
     */
    public Sprite subtractPoints(Sprite minuend, Sprite subtrahend) {
        Sprite difference = new Sprite();
        difference.coords[0] = minuend.coords[0] - subtrahend.coords[0];
        difference.coords[1] = minuend.coords[1] - subtrahend.coords[1];
        difference.coords[2] = minuend.coords[2] - subtrahend.coords[2];
        return difference;
    }

    public long dotProduct(Sprite first, Sprite second) {
        // Each product is widened to long, so far points do not wrap past the int range.
        return (long) first.coords[0] * second.coords[0] + (long) first.coords[1] * second.coords[1] + (long) first.coords[2] * second.coords[2];
    }

    /**
     * Appends to visibleBillboards, which drawScene clears beforehand. The first plane's offset
     * here is 5, against 10 in clipPolygon.
     */
    public void collectVisible(Sprite[] points, int count) {
        // Reused for each point to hold its position relative to the plane's origin.
        Sprite relative = new Sprite(0, 0, 0);

        int index;
        for (index = 0; index < count; ++index) {
            this.visibleBillboards.addElement(points[index]);
        }

        int plane = 0;
        Sprite origin = new Sprite(0, 0, 0);

        // drop every point that lies behind one of the three view planes
        do {
            int depth = 0;
            // The plane origin depth is (offset - projectionDistance) << 12. With distance 176,
            // plane 0 sits at -171 << 12 and planes 1 and 2 at -176 << 12.
            depth += plane == 0 ? 5 : 0;
            depth += -this.projectionDistance;
            depth <<= 12;
            origin.set(0, 0, depth);

            // Walks backward so a removal does not shift an element that has not been checked yet.
            for (int i = this.visibleBillboards.size() - 1; i >= 0; --i) {
                Sprite point = (Sprite) this.visibleBillboards.elementAt(i);
                relative.set(point.coords[0], point.coords[1], point.coords[2] - origin.coords[2]);
                // A negative side means the point is on the wrong side of this plane. For plane 0
                // that means z < -171 << 12.
                long side = this.dotProduct(relative, this.clipNormals[plane]);
                if (side < 0L) {
                    this.visibleBillboards.removeElement(point);
                }
            }

            ++plane;
        } while (plane < 3);

    }

    /**
     * One clipping pass per view plane over the face's corners. Each pass keeps the vertices with
     * a non-negative side value and inserts a crossing point on every edge that changes sign.
     * Entries are appended to clipBuffer, which the callers clear beforehand. faceVisible
     * and faceClipped are only written for faces below 8.
     */
    public void clipPolygon(Sprite[] points, int[] indices, int count, int face) {
        // Collects the vertices that survive this plane and becomes the input of the next pass.
        Vector output = new Vector();
        long startSide = 0L;
        long endSide = 0L;
        long fraction = 0L;

        int index;
        for (index = 0; index < count; ++index) {
            this.clipBuffer.addElement(points[indices[index]]);
        }

        int plane = 0;
        Sprite origin = new Sprite(0, 0, 0);

        // clip the polygon against each of the three view planes in turn
        do {
            int depth = 0;
            depth += plane == 0 ? 10 : 0;
            depth += -this.projectionDistance;
            depth <<= 12;
            origin.set(0, 0, depth);

            for (int i = 0; i < this.clipBuffer.size(); ++i) {
                Sprite current = (Sprite) this.clipBuffer.elementAt(i);
                // The modulo closes the polygon by pairing the last vertex with the first.
                Sprite next = (Sprite) this.clipBuffer.elementAt((i + 1) % this.clipBuffer.size());
                Sprite edge = this.subtractPoints(next, current);
                // Only the first edge computes its start side fresh. Later edges reuse the
                // previous end side, so each vertex is dotted once per pass.
                if (i == 0) {
                    Sprite offset = this.subtractPoints(current, origin);
                    startSide = this.dotProduct(offset, this.clipNormals[plane]);
                    offset = null;
                } else {
                    startSide = endSide;
                }

                Sprite nextOffset = this.subtractPoints(next, origin);
                endSide = this.dotProduct(nextOffset, this.clipNormals[plane]);
                nextOffset = null;
                if (startSide >= 0L) {
                    // A vertex that lies exactly on the plane (side 0) is kept without adding a
                    // crossing.
                    output.addElement(current);
                    if (face < 8) {
                        this.faceVisible[face] = true;
                    }
                }

                // Signs differ on this edge, so the plane cuts it. The divisor below equals
                // endSide - startSide, which is never zero when the signs differ.
                if (startSide > 0L && endSide < 0L || endSide >= 0L && startSide < 0L) {
                    // The side value changes linearly along the edge, so the crossing sits at t =
                    // -startSide / (endSide - startSide), in 12-bit fixed point. Example:
                    // startSide 100 and endSide -300 give -(409600 / -400) = 1024, a quarter of
                    // the way along.
                    fraction = -((startSide << 12) / this.dotProduct(edge, this.clipNormals[plane]));
                    long crossX = (fraction * ((long) next.coords[0] - (long) current.coords[0]) >> 12) + (long) current.coords[0];
                    long crossY = (fraction * ((long) next.coords[1] - (long) current.coords[1]) >> 12) + (long) current.coords[1];
                    long crossZ = (fraction * ((long) next.coords[2] - (long) current.coords[2]) >> 12) + (long) current.coords[2];
                    Sprite crossing = new Sprite((int) crossX, (int) crossY, (int) crossZ);
                    if (face < 8) {
                        this.faceClipped[face] = true;
                    }

                    output.addElement(crossing);
                }
            }

            // The clipped output replaces the buffer and becomes the polygon for the next plane.
            this.clipBuffer.removeAllElements();

            for (int i = 0; i < output.size(); ++i) {
                this.clipBuffer.addElement(output.elementAt(i));
            }

            // An empty result means the face lies fully outside. Faces below 8 are marked
            // invisible and leave early; other faces finish the passes with an empty buffer.
            if (output.size() <= 0) {
                if (face < 8) {
                    this.faceVisible[face] = false;
                    return;
                }

                output.removeAllElements();
            } else {
                output.removeAllElements();
            }

            ++plane;
        } while (plane < 3);

    }

    /**
     * Fills the ground band from y 73 + horizonShift, then draws the sky strip from y 20 +
     * horizonShift. The caller's colour is restored at the end.
     */
    private void drawSky(Graphics graphics) {
        int previousColor = graphics.getColor();
        graphics.setColor(-3489760);
        graphics.fillRect(0, 73 + this.horizonShift, this.canvasWidth, 75);
        if (this.images[6] != null) {
            // skyOffset stays in 0..127, so the copies at -128, 0 and +128 cover the width as the
            // 128-pixel strip wraps.
            graphics.drawImage(this.images[6], this.skyOffset, 20 + this.horizonShift, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(this.images[6], this.skyOffset + 128, 20 + this.horizonShift, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(this.images[6], -128 + this.skyOffset, 20 + this.horizonShift, Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.setColor('\uff00');
            graphics.fillRect(0, 20 + this.horizonShift, this.canvasWidth, 54);
        }

        graphics.setColor(previousColor);
    }

    /**
     * Computes each face's plane from its first three view-space corners, which is enough if the
     * face is flat. The four values go into slots 4..7. Must follow the vertex transform in
     * updateMovement.
     */
    public void updateFaces() {
        int faceCount = 8;


        for (int face = 0; face < faceCount; ++face) {
            Sprite[] corners = new Sprite[3];

            for (int i = 0; i < 3; ++i) {
                corners[i] = this.faceVertices[this.faces[face][i]];
            }

            Sprite plane = this.computePlane(corners, this.projectionDistance);

            for (int i = 0; i < 4; ++i) {
                this.faces[face][i + 4] = plane.coords[i];
            }

            plane = null;
        }

    }

    /**
     * Returns true when the camera moved, turned or was pulled toward the dock. The order is keys,
     * heading, collision-checked move, docking zone, then a rebuild of every view-space point from
     * worldPoints.
     */
    public boolean updateMovement() {
        int forwardStep = 0;
        int strafeStep = 0;
        boolean moved = false;
        if (this.strafeKey == 1) {
            strafeStep = this.moveSpeed;
        } else if (this.strafeKey == -1) {
            strafeStep = -this.moveSpeed;
        }

        if (this.moveKey == 1) {
            forwardStep = this.moveSpeed;
        } else if (this.moveKey == -1) {
            forwardStep = -this.moveSpeed;
        }

        // Turning only happens at curtainHeight 0. The sky moves 3 pixels per step, wrapped to its
        // 128-pixel width.
        if (this.turnKey != 0 && this.curtainHeight == 0) {
            // turnKey 1 lowers the heading, and the sky scrolls in the same direction.
            this.heading += this.turnKey == 1 ? -this.turnSpeed : this.turnSpeed;
            this.skyOffset += this.turnKey == 1 ? -3 : 3;
            if (this.skyOffset >= 128) {
                this.skyOffset -= 128;
            } else if (this.skyOffset < 0) {
                this.skyOffset += 128;
            }

            if (this.heading >= 360) {
                this.heading -= 360;
            } else if (this.heading < 0) {
                this.heading += 360;
            }
        }

        // && binds tighter than ||: turning always recomputes the position, while plain movement
        // needs moveAllowed.
        if (this.turnKey != 0 || (forwardStep != 0 || strafeStep != 0) && this.moveAllowed) {
            // Step in the player's own frame, with forward on x and strafe on z. It is rotated by
            // the heading to give the world step.
            Sprite move = new Sprite(forwardStep, 0, strafeStep);
            int moveAngle = this.heading;
            if (moveAngle >= 360) {
                moveAngle -= 360;
            } else if (moveAngle < 0) {
                moveAngle += 360;
            }

            this.setIdentity(this.rotMatrix);
            this.setRotation(moveAngle);
            this.applyViewMatrix(move);
            // The shift removes the fixed-point scale from the rotated step before it is added to
            // the whole-unit position.
            int newX = this.posX + (move.coords[0] >> 12);
            int newZ = this.cameraY + (move.coords[2] >> 12);
            // the rectangle x 250..1150, z -350..550 cannot be entered: stop at the edge that was crossed
            if (newX > 250 && newX < 1150 && newZ > -350 && newZ < 550) {
                // A move into the blocked rectangle snaps to the edge it came through: the z edge
                // by the sign of newZ, or the x edge by the 700 midpoint. If the old position was
                // inside on both axes, the position does not change.
                if (newX > 250 && newX < 1150 && (this.cameraY <= -350 || this.cameraY >= 550)) {
                    this.cameraY = newZ > 0 ? 550 : -350;
                    this.posX = newX;
                } else if (newZ > -350 && newZ < 550 && (this.posX <= 250 || this.posX >= 1150)) {
                    this.cameraY = newZ;
                    this.posX = newX > 700 ? 1150 : 250;
                }
            } else {
                // Each axis is limited to ±2500 separately. Example: at posX 2490 a step to 2510
                // keeps x at 2490 but still applies the z change, so the camera slides along the
                // edge.
                if (newX <= 2500 && newX >= -2500) {
                    this.posX = newX;
                }

                if (newZ <= 2500 && newZ >= -2500) {
                    this.cameraY = newZ;
                }
            }

            moved = true;
        }

        // inside this zone the controls are taken over and the position is lined up at (1050, 100), heading 180
        if (this.cameraY <= 200 && this.cameraY >= 0 && this.posX > 1000 && this.posX <= 1200) {
            if (this.stage < 7) {
                this.strafeKey = 0;
                this.moveKey = 0;
                this.turnKey = 0;
                this.moveAllowed = false;
                // Once the heading and z are aligned, x slides toward 1050 by 10 a call. Example:
                // 1100 reaches 1050 after five calls, and the next call snaps the position.
                if (this.heading <= 185 && this.heading >= 175 && this.cameraY >= 95 && this.cameraY <= 105) {
                    if (this.posX > 1050) {
                        this.posX -= 10;
                        moved = true;
                    } else {
                        this.cameraY = 100;
                        this.posX = 1050;
                        this.heading = 180;
                        // This only fires when docked is already true, so it happens on the
                        // second call that finds the position in place. pendingCommand becomes
                        // -15, so it fires once. curtainHeight turns non-zero, which stops turning.
                        if (this.docked && this.pendingCommand == -1) {
                            this.bufferState = 1;
                            this.pendingCommand = -15;
                            this.transition = 7;
                            this.docked = false;
                            this.curtainHeight = 66;
                        }

                        this.docked = true;
                        moved = true;
                    }
                } else {
                    if (this.heading > 185 || this.heading < 175) {
                        // Turns 4 degrees a call toward 180, with the sign taken from turn. turn
                        // is never zero here because the heading lies outside 175..185. Example:
                        // 170 goes to 174 and then 178, which is inside the window.
                        int turn = 180 - this.heading;
                        this.heading += 4 * turn / Math.abs(turn);
                        if (this.heading >= 360) {
                            this.heading -= 360;
                        } else if (this.heading < 0) {
                            this.heading += 360;
                        }
                    }

                    // z moves 8 a call toward 95..105. Example: 80 goes to 88 and then 96.
                    if (this.cameraY < 95) {
                        this.cameraY += 8;
                    } else if (this.cameraY > 105) {
                        this.cameraY -= 8;
                    }

                    moved = true;
                }
            }
        } else {
            // Leaving the zone gives movement back to the keys.
            this.moveAllowed = true;
        }

        // The view rotation is 90 minus the heading. Example: heading 180 gives -90, which wraps
        // to 270.
        int viewAngle = 90 - this.heading;

        if (viewAngle >= 360) {
            viewAngle -= 360;
        } else if (viewAngle < 0) {
            viewAngle += 360;
        }

        // Coordinates are transformed in place below, so they must be reset from worldPoints first;
        // transforming twice would compound.
        this.placeObjects();
        this.setIdentity(this.rotMatrix);
        this.setRotation(viewAngle);

        int index;
        for (index = 0; index < this.billboards.length; ++index) {
            // Translates each point by the camera position before rotating, which takes it from
            // world space to view space.
            this.billboards[index].coords[0] -= this.posX;
            this.billboards[index].coords[2] -= this.cameraY;
            this.applyViewMatrix(this.billboards[index]);
        }

        for (index = 0; index < this.faceVertices.length; ++index) {
            this.faceVertices[index].coords[0] -= this.posX;
            this.faceVertices[index].coords[2] -= this.cameraY;
            this.applyViewMatrix(this.faceVertices[index]);
        }

        // Plane values are taken from the freshly transformed vertices, so this must come after
        // both loops.
        this.updateFaces();
        return moved;
    }

    /**
     * Painter's order: each loop draws the farthest item not yet drawn, then marks it with the
     * sentinel -268435455. Billboards are encoded as -index - 2 and faces as their index, with -1
     * meaning none left. Example: billboard 3 is held as -5 and decoded as 5 - 2 = 3.
     */
    public void drawScene(Graphics graphics) {
        this.drawSky(graphics);
        this.visibleBillboards.removeAllElements();
        // Culls the billboards behind the three view planes. Only the survivors take part in the
        // sorting.
        collectVisible(billboards, 15);
        Sprite[] visible = new Sprite[visibleBillboards.size()];
        int[]    distances = new int[visible.length];
        visibleBillboards.copyInto(visible);

        for (int i = 0; i < visible.length; ++i) {
            // Ground-plane distance from the camera, using x and z with the fraction bits dropped.
            distances[i] = this.isqrt((long)((visible[i].coords[0] >> 12) * (visible[i].coords[0] >> 12) + (visible[i].coords[2] >> 12) * (visible[i].coords[2] >> 12)));
        }

        while (true) {
            // A drawn item holds exactly the sentinel, and the sentinel is never greater than
            // itself. So an item cannot be picked twice, and the loop ends once every item is
            // drawn.
            int maxDepth    = -268435455;
            int farthest = -1;

         // find furthest face to draw next
            for (int i = 0; i < distances.length; ++i) {
                if (distances[i] > maxDepth) {
                    maxDepth = distances[i];
                    farthest = -i - 2;
                }
            }

            // Only faces 0..3 compete by depth, and only when slot 6 is non-negative. Faces 4..7
            // are drawn just after face 1.
            for (int j = 0; j < 4; ++j) {
                if (faces[j][6] >= 0 && faces[j][7] > maxDepth) {
                    maxDepth = faces[j][7];
                    farthest = j;
                }
            }

            if (farthest == -1) {
                return;
            }

            if (farthest < -1) {
                distances[-farthest - 2] = -268435455;
                this.drawBillboard(graphics, -farthest - 2, visible[-farthest - 2]);
            } else if (farthest > -1) {
                this.drawFace(graphics, farthest, palette[farthest], true);
                if (farthest == 1) {
                    // faceVisible[1] was just set by face 1's own clip. Faces 4..6 go over face 1
                    // in turn, and face 7 follows only when face 6 was drawn.
                    for (int i = 0; i < 3; ++i) {
                        if (faces[4 + i][6] >= 0 && faceVisible[1]) {
                            this.drawFace(graphics, 4 + i, palette[4 + i], true);
                            if (i == 2) {
                                this.drawFace(graphics, 7, palette[7], true);
                            }
                        }
                    }
                }
                faces[farthest][7] = -268435455;
            }
        }

    }

    /**
     * Builds the face polygon in clipBuffer, either clipped or as its four raw corners. It then
     * projects it, fills it in the given colour, outlines it and restores the caller's colour.
     */
    public void drawFace(Graphics graphics, int face, int color, boolean clip) {
        // Cleared first because clipPolygon appends to the buffer rather than replacing it.
        this.clipBuffer.removeAllElements();

        int previousColor = graphics.getColor();

        if (!clip) {
            for (int i = 0; i < 4; ++i) {
                this.clipBuffer.addElement(this.faceVertices[this.faces[face][i]]);
            }
        } else {
            // With clipping, only the part of the face in front of the three view planes is kept.
            this.clipPolygon(this.faceVertices, this.faces[face], 4, face);
        }

        Sprite[] polygon = new Sprite[this.clipBuffer.size()];
        this.clipBuffer.copyInto(polygon);
        int[] points = new int[polygon.length * 2];
        if (face != 60) {
            for (int i = 0; i < polygon.length; ++i) {
                this.projectPoint(polygon[i]);
                // points holds all x values first and then all y values, offset by the polygon
                // length.
                points[i] = polygon[i].screen[0];
                // Adds the same 20 + horizonShift offset that drawSky uses, so faces line up with
                // the horizon.
                points[i + polygon.length] = polygon[i].screen[1] + 20 + this.horizonShift;
            }

            graphics.setClip(0, 20, 132, 129);
            graphics.setColor(color);

            // A fan from vertex 0 makes n - 2 triangles, which covers a convex polygon. Clipping a
            // convex polygon keeps it convex.
            for (int i = 1; i < polygon.length - 1; ++i) {
                graphics.fillTriangle(points[0], points[0 + polygon.length], points[i], points[i + polygon.length], points[i + 1], points[i + 1 + polygon.length]);
            }

            // Outlines every edge in black, closing back to the first vertex.
            graphics.setColor(0);

            for (int i = 0; i < polygon.length; ++i) {
                graphics.drawLine(polygon[i].screen[0], polygon[i].screen[1] + 20 + this.horizonShift, polygon[(i + 1) % polygon.length].screen[0], polygon[(i + 1) % polygon.length].screen[1] + 20 + this.horizonShift);
            }
        }

        graphics.setColor(previousColor);
    }

    /**
     * Scales the billboard image from its projected height and clips it to the view. Transparent
     * texels are left out, and the result is drawn with drawRGB using alpha.
     */
    public void drawBillboard(Graphics graphics, int index, Sprite point) {
        int sourceY = 0;
        int firstSourceX = 0;
        int bufferIndex = 0;
        this.projectPoint(point);
        int screenY = point.screen[1];
        int screenX = point.screen[0];
        // about 1.5 times the height above the horizon line, kept even
        int height = 64 - screenY + (64 - screenY >> 1) + 1 >> 1 << 1;
        // sourceStep is source texels per screen pixel in 8.8 fixed point. Example: billboardHeight
        // 92 and height 60 give 392; with billboardWidth 96 the width is 24576 / 392 = 62.
        int sourceStep = (this.billboardHeight << 8) / height;
        int width = (this.billboardWidth << 8) / sourceStep;
        // Billboards taller than 176 pixels, which are very close to the camera, are not drawn.
        if (height > 176) {
            return;
        }

        // Clipping at the top skips the hidden rows by starting the source at that many steps
        // down.
        if (screenY < 0) {
            sourceY = (0 - screenY) * sourceStep;
            height -= 0 - screenY;
            screenY = 0;
        }

        // Clipping at the left works the same way, trimming the width and starting each source row
        // further in.
        if (screenX < 0) {
            firstSourceX = (0 - screenX) * sourceStep;
            width += screenX;
            screenX = 0;
        }

        if (screenX + width > this.canvasWidth) {
            width = this.canvasWidth - screenX;
        }

        // Trims the rows that would fall below screenHeight - bottomMargin.
        if (screenY + height > this.screenHeight - this.bottomMargin) {
            height -= screenY + height - (this.screenHeight - this.bottomMargin);
        }

        if (width > 0 && height > 0) {
            int[] pixels = new int[width * (height + 1)];

            for (int row = 0; row < height; ++row) {
                int sourceX = firstSourceX;
                // source rows are 96 pixels wide
                int sourceRowOffset = (sourceY >> 8 << 7) - (sourceY >> 8 << 5);

                // Example: source row 3 gives an offset of 384 - 96 = 288, which is 3 × 96.
                // sourceX >> 8 then picks the column.
                for (int column = 0; column < width; ++column) {
                    int pixel = this.billboardPixels[0][sourceRowOffset + (sourceX >> 8)];
                    // pixels with bits 8 to 11 all set are transparent
                    if ((pixel >> 8 & 0xf) != 15 && bufferIndex + column < pixels.length) {
                        pixels[bufferIndex + column] = pixel;
                    }

                    sourceX += sourceStep;
                }

                sourceY += sourceStep;
                bufferIndex += width;
            }

            // Screen y is shifted by the same 20 + horizonShift as the faces.
            graphics.drawRGB(pixels, 0, width, screenX, screenY + 20 + this.horizonShift, width, height, true);
        }
    }



    /**
     * Reads a full 132x176 image into backdrop, drawn without alpha.
     */
    private void loadBackdrop() {
        int[][] pixels = new int[1][];
        this.loadPixels("/t.s", 125, 125, pixels, 0, 1, -1, 0, true, false);
        this.backdrop = Image.createImage(132, 176);
        this.backdrop.getGraphics().drawRGB(pixels[0], 0, 132, 0, 0, 132, 176, false);
        pixels = null;
    }

    private void unloadBackdrop() {
        this.backdrop = null;
    }
}
