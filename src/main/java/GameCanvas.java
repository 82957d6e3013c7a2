import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that runs as a Runnable and holds the game's tables, level state and cached
 * images. Every trig table here uses 4096 = 1.0 fixed point.
 */
public class GameCanvas extends FullCanvas implements Runnable
{
    private static final int[] COLORS = { -1384932, -1524961, -1524961, -3827454, -1384932, -3827454, -1524961, -8487403 };
    private byte lastMenu = -1;
    public int screenWidth2 = 176;
    public short[][] meshes;
    public short[][] meshFaces;
    public int horizonDepth;
    public int horizonX;
    public int horizonY;
    public Vertex[] vertices;
    public Vertex[] cameraPoints;
    public Vertex[] planes;
    public int[][] projected;
    private boolean[] visible;
    private boolean[] culled;
    public Vector objects;
    public Vector effects;
    public int objectCount;
    public int progress;
    private boolean[] hitFlags;
    private boolean moving;
    private int heading = 0;
    private int screenWidth;
    private int centerY;
    private int screenHeight;
    private int posX = 0;
    private int camY = 0;
    private byte[] levelData;
    private short levelIndex;
    private byte menuIndex;
    private byte menuCount;
    private short roundTime;
    private short bestTime;
    private short bonusTime;
    private long startTime;
    private int frameCount;
    private byte keyState;
    private byte keyRepeat;
    private boolean pauseState;
    public int stepAngle;
    public DirectGraphics directGraphics;
    private byte bottomBarHeight;
    private byte horizonShift;
    private short tileCount;
    public int cellIndex;
    public int fadeLevel;
    public byte gameMode;
    public int cellSize;
    public byte soundMode;
    public int scoreShow = 0;
    public int frameMult = 0;
    private byte cursorX;
    private byte cursorY;
    private byte menuTimer;
    private byte trailScale;
    private int rotX;
    private int rotY;
    private int coinCount;
    private boolean hudDirty = false;
    public int targetDistance;
    public int speed;
    public byte gear;
    private short[][] gridData;
    public int[] trackOffsets;
    public short[] pixelBuffer;
    public short[][] spriteData;
    public short[][] spriteMasks;
    public short[] lineStarts;
    public short[] lineEnds;
    public short[][] lineTable;
    public byte[] lineTypes;
    public short[] objectX;
    public short[] objectY;
    public short[] objectZ;
    public byte[] objectTypes;
    public byte[] objectStates;
    public byte[] objectFrames;
    public byte[] objectFlags;
    public byte[] objectLanes;
    public byte objectTotal;
    public byte[][] objectPaths;
    public byte[] pathLengths;
    public short[] pathX;
    public short[] pathY;
    public short[] pathZ;
    public short[][] pathPoints;
    public int[][] transformed;
    private short[][][] modelFrames;
    private byte[] modelIds;
    private byte[] modelScales;
    private byte[] tileTypes;
    private byte[] slotKind;
    private byte slotIndex;
    public byte[] levelFlags;
    public int angleRange;
    public int focalLength;
    public short[] spriteWidths;
    public short[] spriteHeights;
    public short[][] spriteOffsets;
    public short[][] spriteAnchors;
    public short[][] spriteFrames;
    public byte spriteCount;
    public short[] scaleSteps;
    public byte[][] scaledRows;
    public short[][][] scaledSprites;
    public short[][] scaledImages;
    public long[] bestTimes;
    private byte[] recordData;
    private byte recordIndex;
    public short[][] palettes;
    private byte[][] fontWidths;
    private short[] fontOffsets;
    private byte[][] texts;
    private int[][] textPositions;
    private int[][] sceneLights;
    private byte[][] messageLines;
    private int[] times;
    private int[] dataLens;
    private int[] dataStart;
    private int[] resourceOffsets;
    private int menuState;
    private int screenState = -1;
    private short elapsed;
    private long lastTick;
    private int tickCount;
    private byte selectedItem;
    private byte nextScreen;
    private byte pendingScreen = -1;
    private byte menuDepth;
    private boolean roundStarted;
    private byte level = 0;
    private int laps;
    private int lapTime;
    private byte lapCount;
    private int points;
    private short[][] trackSegments;
    private byte[] segmentTypes;
    private byte[][] segmentFlags;
    private short playerSprite;
    private short playerTheta;
    private short playerStep;
    private short playerPhi;
    private short dashTimer;
    private short tickAccum;
    private boolean invulnerable;
    private byte lastDir;
    private byte auxDir;
    private byte turnDir;
    private byte charState;
    private byte charIdle;
    private Image[] cachedImages;
    private Image[] hudImages;
    private Image[] progressImages;
    private byte[] cheatBuffer;
    private byte cheatIndex;
    private boolean paused = false;
    private boolean levelActive = false;
    private boolean demoBanner;
    private boolean scalePulse;
    private boolean hudFrame;
    private Hashtable resourceTable;
    private Hashtable stringTable;
    private byte[] soundData;
    private byte[] musicData;
    private String message;
    private long messageTime;
    private Image backBuffer;
    private Graphics backGraphics;
    private DirectGraphics backDirect;
    private byte backBufferState;
    private Image splashImage;
    private int timeLimit = 1700;
    private byte[][] titleTexts;
    private byte[][] DIM;
    private byte menuSelection;
    private byte menuLength;
    private Image[][] frameImages;
    private byte[] frameCounts;
    private Image backdrop;
    private short[][] cursorSprite;
    private byte[][] bigNums;
    private byte sceneState;
    private boolean musicEnabled;
    private boolean soundEnabled;
    private long lastKeyTime;
    private byte keyCode;
    private byte keyHeld;
    private byte keyReleased;
    private boolean keyPressed;
    private byte volume;
    private byte currentTrack;
    private byte[] saveData;
    private RecordStore rs = null;
    private long saveTime;
    private boolean saved;
    private byte[] unlocked;
    private short unlockCount;
    public int[] tanTable;
    public short[] sinTable;
    public int[] slopeTable;
    public short[] quarterSine;
    public short[] atanTable;
    public int[][] rotation;
    public byte[][] scaleRows;
    public short[] invSinTable;
    public short[] invCosTable;

    public GameCanvas()
    {
        screenWidth = 208; centerY = 128; screenHeight = 208;
        soundEnabled = false;
        stepAngle   = 32;  angleRange = 443; focalLength = 886;
        // The sine table is built first because cos and the trig tables read it.
        buildSineTable(); progress = 0; points = 0;

        times = new int[] { 279, 1307, 2335, 3363, 4391, 5419, 6447, 7475, 8503, 9531, 10559, 11587, 12615, 13643, 14671 };
        dataStart = new int[] { 5, 26841, 53677 };

        int[] shiftVals = { 31, 191, 316, 365, 909, 3937, 6229, 8521, 10813, 11048, 11385 };
        dataLens        = new int[] { 145, 3919, 17839 };
        resourceOffsets = new int[] { 101, 8937 };

        tileTypes = new byte[] { 0, 1, 2, 0, 3, 4 };
        slotKind  = new byte[] { 0, 1, 2 };
        cachedImages = new Image[8];

        hudImages = new Image[3]; cursorSprite = new short[3][];
        bigNums = new byte[3][2];
        progressImages = new Image[2];

        gridData = new short[15][];
        // These sizes match the images drawn from them below: 7488 = 208 * 36, 13416 = 104 * 129,
        // and 8944 = 208 * 43.
        gridData[0]  = new short[7488];
        gridData[1]  = new short[13416];
        gridData[2]  = new short[13416];
        gridData[3]  = new short[8944];
        gridData[11] = new short[3108];

        short[][] seq = new short[1][];
        loadSprites("/z.s", 33, 33, seq, 0, 1, -1, 0, true, false);
        copyRows(seq[0], gridData[0], 0,     208, 208);
        copyRows(seq[0], gridData[1], 208*36,  104, 208);
        copyRows(seq[0], gridData[2], 208*36 + 104,  104, 208);
        copyRows(seq[0], gridData[3], 165*208,  208, 208);

        seq = null;  // release temp sequence buffer

        bigNums[0][0] = 33; bigNums[0][1] = 7;
        bigNums[1][0] = 37; bigNums[1][1] = 9;
        bigNums[2][0] = 44; bigNums[2][1] = 7;

        sceneState = 1;

        try
        {
            loadSprites("/p.s", shiftVals[0], shiftVals[0], gridData,     7, 1, -1, 0, true,  false);
            loadSprites("/p.s", shiftVals[0], shiftVals[1], gridData,     8, 1, -1, 0, true,  false);
            loadSprites("/p.s", shiftVals[0], shiftVals[2], gridData,     9, 1, -1, 0, true,  false);
            loadSprites("/p.s", shiftVals[0], shiftVals[3], gridData,    10, 1, -1, 0, true,  false);
            loadSprites("/p.s", shiftVals[0], shiftVals[4], gridData,    11, 1, -1, 0, false, false);
            loadSprites("/p.s", shiftVals[0], shiftVals[5], gridData,    12, 1, -1, 0, true,  false);
            loadSprites("/p.s", shiftVals[0], shiftVals[6], gridData,    13, 1, -1, 0, true,  false);
            loadSprites("/p.s", shiftVals[0], shiftVals[7], gridData,    14, 1, -1, 0, true,  false);
            loadSprites("/p.s", shiftVals[0], shiftVals[8], cursorSprite, 0, 1, -1, 0, true, false);
            loadSprites("/p.s", shiftVals[0], shiftVals[9], cursorSprite, 1, 1, -1, 0, true, false);
            loadSprites("/p.s", shiftVals[0], shiftVals[10],cursorSprite, 2, 1, -1, 0, true, false);

            // Collects before the image allocations that follow the sprite loads.
            System.gc();

            bottomBarHeight = 43; cellSize = 13; horizonShift = 15;

            cachedImages[0] = DirectUtils.createImage(208, 36, 0xFF000000);
            // Format 444 packs 4 bits each of red, green and blue into every short, matching the
            // short pixel arrays.
            DirectUtils.getDirectGraphics(cachedImages[0].getGraphics())
                    .drawPixels(gridData[0], false, 0, 208, 0, 0, 208, 36, 0, 444);

            cachedImages[1] = DirectUtils.createImage(104, 129, 0xFF000000);
            DirectUtils.getDirectGraphics(cachedImages[1].getGraphics())
                    .drawPixels(gridData[1], false, 0, 104, 0, 0, 104, 129, 0, 444);

            cachedImages[2] = DirectUtils.createImage(104, 129, 0xFF000000);
            DirectUtils.getDirectGraphics(cachedImages[2].getGraphics())
                    .drawPixels(gridData[2], false, 0, 104, 0, 0, 104, 129, 0, 444);

            cachedImages[3] = DirectUtils.createImage(208, 43, 0xFF000000);
            DirectUtils.getDirectGraphics(cachedImages[3].getGraphics())
                    .drawPixels(gridData[3], false, 0, 208, 0, 0, 208, 43, 0, 444);

            progressImages[0] = DirectUtils.createImage(12, 12, 0xFF000000);
            DirectUtils.getDirectGraphics(progressImages[0].getGraphics())
                    .drawPixels(gridData[8],  false, 0, 11, 0, 0, 11, 11, 0, 444);

            progressImages[1] = DirectUtils.createImage(5, 9, 0xFF000000);
            DirectUtils.getDirectGraphics(progressImages[1].getGraphics())
                    .drawPixels(gridData[9],  false, 0, 5, 0, 0, 5, 9, 0, 444);

            hudImages[0] = DirectUtils.createImage(208, 11, 0xFF000000);
            DirectUtils.getDirectGraphics(hudImages[0].getGraphics())
                    .drawPixels(gridData[12], false, 0, 208, 0, 0, 208, 11, 0, 444);

            hudImages[1] = DirectUtils.createImage(208, 11, 0xFF000000);
            DirectUtils.getDirectGraphics(hudImages[1].getGraphics())
                    .drawPixels(gridData[14], false, 0, 208, 0, 0, 208, 11, 0, 444);

            hudImages[2] = DirectUtils.createImage(208, 11, 0xFF000000);
            DirectUtils.getDirectGraphics(hudImages[2].getGraphics())
                    .drawPixels(gridData[13], false, 0, 208, 0, 0, 208, 11, 0, 444);
        }
        catch (Exception e)
        {
            // A failure is only logged, and construction continues with whichever images were
            // made.
            e.printStackTrace();
            System.out.println("!!!");
        }

        // These pixel arrays are dropped once drawn into images. Entries 7, 10 and 11 and
        // cursorSprite are kept.
        gridData[0] = gridData[1] = gridData[2] = gridData[3] =
        gridData[8] = gridData[9] =
        gridData[12] = gridData[13] = gridData[14] = null;

        loadBackdrop();
        menuState = 0; nextScreen = -2; screenState = 0;
        roundStarted = false;

        // screen corners: row 0 holds x, row 1 holds y
        sceneLights  = new int[2][4];
        sceneLights[0][0] = 0;        sceneLights[0][1] = screenWidth;
        sceneLights[0][2] = screenWidth; sceneLights[0][3] = 0;
        sceneLights[1][0] = 0;        sceneLights[1][1] = 0;
        sceneLights[1][2] = screenHeight; sceneLights[1][3] = screenHeight;

        cheatBuffer = new byte[5];
        cheatBuffer[0] = 42; cheatBuffer[1] = 35; cheatBuffer[2] = 0;
        cheatBuffer[3] = 0;  cheatBuffer[4] = 35;
        cheatIndex   = 0;
        pauseState  = true;

        titleTexts = new byte[2][];
        titleTexts[0] = new byte[] { 18, 14, 20, 13, 3, 42, 14, 13 };
        titleTexts[1] = new byte[] { 18, 14, 20, 13, 3, 42, 14, 5, 5 };

        try
        {
            // If this allocation fails, backBuffer and its graphics stay null.
            backBuffer   = Image.createImage(208, 208);
            backGraphics = backBuffer.getGraphics();
            backDirect   = DirectUtils.getDirectGraphics(backGraphics);
        }
        catch (Exception ignored) {}

        DIM = new byte[][] { {27, 98}, {39, 96}, {76, 76} };
        frameImages = new Image[3][];

        System.gc();
        loadResources(); initHud();
        // A missing logo leaves splashImage null.
        try { splashImage = Image.createImage("/logo.png"); }
        catch (Exception ignored) {}
    }

    // Builds the full 360-entry sine table (fixed point, 4096 = 1.0) from the quarter wave.
    public void buildSineTable()
    {
        loadQuarterSine();
        sinTable = new short[360];
        for (int i = 0; i < 90; i++)
        {
            sinTable[i] = quarterSine[i];
            // quarterSine holds 91 entries with 4096 at index 90, so sinTable[90] is exactly 1.0.
            // The table is indexed by whole degrees 0..359.
            sinTable[90 + i] = quarterSine[90 - i];
            sinTable[180 + i] = (short) -quarterSine[i];
            sinTable[270 + i] = (short) -quarterSine[90 - i];
        }
        // It is dropped to save memory, and buildTrigTables reloads it when needed.
        quarterSine = null;
    }

    private void loadQuarterSine()
    {
        quarterSine = new short[] { 0, 71, 142, 214, 285, 356, 428, 499, 570, 640, 711, 781, 851, 921, 990, 1060, 1129, 1197,
                1265, 1333, 1400, 1467, 1534, 1600, 1665, 1731, 1795, 1859, 1922, 1985, 2047, 2109, 2170, 2230, 2290,
                2349, 2407, 2465, 2521, 2577, 2632, 2687, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183,
                3227, 3271, 3313, 3355, 3395, 3435, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797,
                3823, 3848, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080,
                4086, 4090, 4093, 4095, 4096 };
    }

    public void releaseTrigTables()
    {
        // sinTable is kept. The tables cleared here must be rebuilt with buildTrigTables before
        // their next use.
        tanTable = null;
        slopeTable = null;
        invSinTable = null;
        invCosTable = null;
        atanTable = null;
    }

    public void buildTrigTables()
    {
        // buildSineTable dropped quarterSine, and invSinTable needs it again, so it is reloaded
        // here and dropped at the end.
        loadQuarterSine();
        // There are 181 entries in 4096 = 1.0 fixed point, one per degree from 0 to 180. Index 90
        // holds 0 in place of the infinite value, and the second half is negative.
        tanTable = new int[] { 0, 71, 143, 215, 286, 358, 431, 503, 576, 649, 722, 796, 871, 946, 1021, 1098, 1175, 1252,
                1331, 1410, 1491, 1572, 1655, 1739, 1824, 1910, 1998, 2087, 2178, 2270, 2365, 2461, 2559, 2660, 2763,
                2868, 2976, 3087, 3200, 3317, 3437, 3561, 3688, 3820, 3955, 4096, 4242, 4392, 4549, 4712, 4881, 5058,
                5243, 5436, 5638, 5850, 6073, 6307, 6555, 6817, 7094, 7389, 7703, 8039, 8398, 8784, 9200, 9650, 10138,
                10670, 11254, 11896, 12606, 13397, 14284, 15286, 16428, 17742, 19270, 21072, 23230, 25861, 29145, 33359,
                38971, 46817, 58576, 78156, 117294, 234660, 0, -234660, -117294, -78156, -58576, -46817, -38971, -33359,
                -29145, -25861, -23230, -21072, -19270, -17742, -16428, -15286, -14284, -13397, -12606, -11896, -11254,
                -10670, -10138, -9650, -9200, -8784, -8398, -8039, -7703, -7389, -7094, -6817, -6555, -6307, -6073,
                -5850, -5638, -5436, -5243, -5058, -4881, -4712, -4549, -4392, -4242, -4096, -3955, -3820, -3688, -3561,
                -3437, -3317, -3200, -3087, -2976, -2868, -2763, -2660, -2559, -2461, -2365, -2270, -2178, -2087, -1998,
                -1910, -1824, -1739, -1655, -1572, -1491, -1410, -1331, -1252, -1175, -1098, -1021, -946, -871, -796,
                -722, -649, -576, -503, -431, -358, -286, -215, -143, -71, 0 };
        slopeTable = new int[181];
        for (int i = 1; i < 90; i++)
        {
            // 524288 is 128 * 4096, so this gives 128 / tan(i), e.g. 128 at 45 degrees. Entries 0
            // and 90 are skipped and stay 0, where the division has no finite result.
            slopeTable[i] = 524288 / tanTable[i];
        }
        for (int i = 91; i < 180; i++)
        {
            // For 91..179 the table holds 128 * tan(i - 90) instead. At 135 this is 128 * 4096 >>
            // 12 = 128.
            slopeTable[i] = 128 * tanTable[i - 90] >> 12;
        }
        slopeTable[180] = 0;
        invSinTable = new short[91];
        for (int i = 1; i < invSinTable.length; i++)
        {
            // 1048576 is 2^20, so each entry is 256 / sin(i). That gives 256 at 90 degrees and
            // 14768 at 1 degree, still inside short range. Index 0 stays 0.
            invSinTable[i] = (short) (1048576 / quarterSine[i]);
        }
        invCosTable = new short[91];
        for (int i = 0; i < invSinTable.length - 1; i++)
        {
            // This is the same for cosine over 0..89 degrees, and index 90, where cosine is 0,
            // stays 0. It relies on sinTable already having been built by buildSineTable.
            invCosTable[i] = (short) (1048576 / cos(i));
        }
        buildAtanTable();
        quarterSine = null;
    }

    // Maps a ratio scaled to 0..1024 onto an angle of 0..45 degrees.
    public void buildAtanTable()
    {
        int angle = 0;
        short[] steps = { 0, 18, 36, 54, 72, 90, 108, 126, 144, 162, 181, 199, 218, 236, 255, 274, 294, 313, 333, 353, 373,
                393, 414, 435, 456, 477, 499, 522, 544, 568, 591, 615, 640, 665, 691, 717, 744, 772, 800, 829, 859, 890,
                922, 955, 989, 1024 };
        atanTable = new short[1025];
        for (int ratio = 0; ratio <= 1024; ratio++)
        {
            // The angle advances at most one degree per ratio, which holds because neighbouring
            // steps differ by at least 18. Example: ratio 512 lies between 499 and 522, giving 26
            // degrees. At 1024 the angle reaches 45 and the loop ends, so steps[46] is never read.
            if (ratio >= steps[angle + 1])
            {
                angle++;
            }
            atanTable[ratio] = (short) angle;
        }
        steps = null;
    }

    // Precomputes source column indices for every scaled size between minSize and maxSize.
    public void buildScaleRows(int minSize, int maxSize, int srcSize)
    {
        // Sizes step by 2: row r is for a target size of minSize + 2r, so minSize must be
        // positive. Each scratch row is rows * 2 + 12 columns wide.
        int rows = (maxSize - minSize >> 1) + 1;
        byte[] row = new byte[(rows << 1) + 12];
        int count = 0;
        int skipped = 0;
        scaleRows = new byte[rows][];
        for (int r = 0; r < rows; r++)
        {
            for (int col = 0; col < (rows << 1) + 12; col++)
            {
                // This source index never decreases as col grows. So the valid entries always form
                // a prefix of the scratch row and the rest are -1.
                int src = col * srcSize / ((r << 1) + minSize);
                if (src < srcSize)
                {
                    // The index is stored as a byte, so a srcSize above 128 would wrap to negative
                    // indices.
                    row[col] = (byte) src;
                    // A row keeps at most 98 entries, and columns past that are only counted in
                    // skipped.
                    if (count < 98)
                    {
                        count++;
                    }
                    else
                    {
                        skipped++;
                    }
                }
                else
                {
                    row[col] = -1;
                }
            }
            // The overflow is trimmed by 2 and the copy starts at half of it, taking the middle of
            // the row. Example: 110 valid columns give count 98 and skipped 12, which becomes 10,
            // so the copy runs from column 5 to 102.
            if (skipped != 0)
            {
                skipped -= 2;
            }
            scaleRows[r] = new byte[count];
            int col = 0;
            int src = skipped >> 1;
            while (col < count)
            {
                scaleRows[r][col] = row[src];
                col++;
                src++;
            }
            count = 0;
            skipped = 0;
        }
        row = null;
    }

    // Folds an angle in 0..359 into 0..90.
    public int foldAngle(int angle)
    {
        // This returns the reference angle with the same absolute sine, e.g. 200 gives 20 and 300
        // gives 60. Values outside 0..359 come back unchanged.
        if (angle >= 90 && angle < 180)
        {
            angle = 180 - angle;
        }
        else if (angle >= 180 && angle < 270)
        {
            angle -= 180;
        }
        else if (angle >= 270 && angle < 360)
        {
            angle = 360 - angle;
        }
        return angle;
    }

    public int cos(int angle)
    {
        // This accepts 0..359. Above 90 the index becomes 450 - angle, e.g. 180 reads
        // sinTable[270] = -4096.
        if (angle > 90)
        {
            angle -= 360;
        }
        return sinTable[90 - angle];
    }

    // Sets the rotation matrix to a rotation about the vertical axis.
    public void setRotationY(int angle)
    {
        // Only the four x/z cells are written, so the other cells must already hold identity
        // values. The angle indexes sinTable directly and must be 0..359.
        int cosValue = cos(angle);
        rotation[0][0] = cosValue;
        rotation[0][2] = sinTable[angle];
        rotation[2][0] = -sinTable[angle];
        rotation[2][2] = cosValue;
    }

    public int[] transform(int[] point, int[][] matrix)
    {
        // Values are in 4096 = 1.0 fixed point. x and z are rotated and offset by row 3, while y
        // is only scaled by 4096 and ignores the matrix.
        int[] result = new int[point.length];
        result[0] = point[0] * matrix[0][0] + point[1] * matrix[1][0] + point[2] * matrix[2][0] + matrix[3][0];
        result[1] = point[1] << 12;
        result[2] = point[0] * matrix[0][2] + point[1] * matrix[1][2] + point[2] * matrix[2][2] + matrix[3][2];
        return result;
    }

    public void setIdentity(int[][] matrix)
    {
        for (int row = 0; row < matrix.length; row++)
        {
            for (int col = 0; col < matrix[row].length; col++)
            {
                if (col == row)
                {
                    // 4096 is 1.0 in the fixed point used by the rotation code. Only cells with
                    // equal row and column get it, so non-square arrays work too.
                    matrix[row][col] = 4096;
                }
                else
                {
                    matrix[row][col] = 0;
                }
            }
        }
    }

    // Integer square root by Newton's method.
    public int sqrt(long value)
    {
        // Zero and negative input return 0, which also keeps the division below from dividing by a
        // zero guess.
        if (value <= 0L)
        {
            return 0;
        }
        long guess = value;
        while (true)
        {
            // + binds tighter than >>, so this is (guess + value / guess) / 2. For value 10 the
            // estimates run 10, 5, 3, 3, and 3 is returned.
            long next = guess + value / guess >> 1;
            if (next >= guess)
            {
                return (int) next;
            }
            guess = next;
        }
    }

    // Computes the plane through three points; a negative determinant marks the face as hidden.
    public Vertex computePlane(Vertex[] points, int depth)
    {
        int[] pts = new int[9];
        Vertex plane = new Vertex();
        // Each coordinate is shifted down by 12 to whole units first, so the triple products below
        // stay inside int range.
        pts[0] = points[0].coords[0] >> 12;
        pts[1] = points[0].coords[1] >> 12;
        pts[2] = points[0].coords[2] >> 12;
        pts[3] = points[1].coords[0] >> 12;
        pts[4] = points[1].coords[1] >> 12;
        pts[5] = points[1].coords[2] >> 12;
        pts[6] = points[2].coords[0] >> 12;
        pts[7] = points[2].coords[1] >> 12;
        pts[8] = points[2].coords[2] >> 12;
        plane.coords[0] = pts[1] * (pts[5] - pts[8]) - pts[4] * (pts[2] - pts[8]) + pts[7] * (pts[2] - pts[5]);
        plane.coords[1] = -(pts[0] * (pts[5] - pts[8]) - pts[3] * (pts[2] - pts[8]) + pts[6] * (pts[2] - pts[5]));
        plane.coords[2] = pts[0] * (pts[4] - pts[7]) - pts[3] * (pts[1] - pts[7]) + pts[6] * (pts[1] - pts[4]);
        // coords[3] is the determinant of the three points taken as rows. A negative value sends
        // the face to the else branch, which returns all -1 with depth -268435455.
        plane.coords[3] = pts[0] * (pts[4] * pts[8] - pts[7] * pts[5]) - pts[3] * (pts[1] * pts[8] - pts[7] * pts[2])
                + pts[6] * (pts[1] * pts[5] - pts[4] * pts[2]);
        if (plane.coords[3] >= 0)
        {
            int length = sqrt((long) plane.coords[0] * plane.coords[0] + plane.coords[1] * plane.coords[1]
                    + plane.coords[2] * plane.coords[2]);
            if (length != 0)
            {
                // This scales the normal to length 4096 (1.0). A zero-length normal from collinear
                // points skips the scaling and keeps the raw values.
                plane.coords[0] = (plane.coords[0] << 12) / length;
                plane.coords[1] = (plane.coords[1] << 12) / length;
                plane.coords[2] = (plane.coords[2] << 12) / length;
                plane.coords[3] = (plane.coords[3] << 12) / length;
                try
                {
                    // With a non-negative z component, coords[0] is replaced by the plane value at
                    // the given depth. When the normal faces the other way it is set to -1.
                    if (plane.coords[2] >= 0)
                    {
                        int normLength = sqrt((long) plane.coords[0] * plane.coords[0] + plane.coords[1] * plane.coords[1]
                                + plane.coords[2] * plane.coords[2]);
                        if (normLength != 0)
                        {
                            plane.coords[0] = (plane.coords[2] * depth + plane.coords[3]) / normLength;
                        }
                    }
                    else
                    {
                        plane.coords[0] = -1;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // This is the midpoint of the first and third points. Only its x and z feed the
            // distance, so coords[1] and coords[3] both end as the horizontal range to that
            // midpoint.
            pts[0] = pts[0] + pts[6] >> 1;
            pts[1] = pts[1] + pts[7] >> 1;
            pts[2] = pts[2] + pts[8] >> 1;
            plane.coords[3] = distance(pts[0], pts[2]);
            plane.coords[1] = plane.coords[3];
        }
        else
        {
            plane = new Vertex(0, 0, 0);
            plane.coords[0] = -1;
            plane.coords[1] = -1;
            plane.coords[2] = -1;
            plane.coords[3] = -268435455;
        }
        return plane;
    }

    /**
     * This is the distance in the x/z plane only.
     */
    public int distance(int dx, int dz)
    {
        return sqrt((long) (dx * dx + dz * dz));
    }

    public void resetPixelBuffer()
    {
        // The old buffer is released before the new one is allocated, so a collection during that
        // allocation can reclaim it. The size must match the one in startLevel.
        pixelBuffer = null;
        pixelBuffer = new short[22048];
    }

    public void startLevel()
    {
        posX = 0;
        camY = 0;
        // Identity must be in place before setRotationY, which fills only the x/z cells.
        rotation = new int[][] { {4096, 0, 0, 0}, {0, 4096, 0, 0}, {0, 0, 4096, 0}, {0, 0, 0, 4096} };
        setRotationY(heading);
        // 22048 shorts, the same size resetPixelBuffer allocates.
        pixelBuffer = new short[22048];
        progress = 0;
        objects = new Vector();
        effects = new Vector();
        cameraPoints = new Vertex[5];
        cameraPoints[0] = new Vertex(0, 0, 1);
        cameraPoints[1] = new Vertex(screenWidth2, 0, 121);
        cameraPoints[2] = new Vertex(-screenWidth2, 0, 121);
        horizonX = 96;
        horizonY = 92;
        horizonDepth = 54;
        resetObjects();
        resetPlayer();
        if (level < 7)
        {
            posX = -2000;
            camY = -2000;
            heading = 40;
        }
        else
        {
            camY = 100;
            posX = 1300;
            heading = 0;
        }
        updateCamera();
        levelActive = true;
        roundStarted = true;
        System.gc();
    }

    public void releaseLevel()
    {
        pixelBuffer = null;
        // Both vectors may already be null if no level was started or it was released before.
        if (objects != null)
        {
            objects.removeAllElements();
            objects = null;
        }
        if (effects != null)
        {
            effects.removeAllElements();
            effects = null;
        }
        // Every per-level array is dropped so the collector can reclaim it before the next level
        // loads.
        cameraPoints = null;
        trackSegments = null;
        vertices = null;
        planes = null;
        projected = null;
        visible = null;
        culled = null;
        hitFlags = null;
        rotation = null;
        releaseObjects();
        System.gc();
    }
}
