import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    private byte menuSelection = -1;
    public int canvasWidth = 176;
    public short[][] backgroundPixels;
    public short[][] panelPixels;
    public int cameraHeight;
    public int scale;
    public int fov;
    public Entity[] entities;
    public Entity[] pickups;
    private boolean paused;
    private int tick = 0;
    private int screenWidth;
    private int centerX;
    private int screenHeight;
    private int posX = 0;
    private int camY = 0;
    private short textPhase;
    private byte selectedMap;
    private byte selectedVariant;
    private short accelRate;
    private short baseX;
    private int stepCount;
    private byte direction;
    private byte state;
    public int score;
    private byte bottomBarHeight;
    private byte borderSize;
    private short animTimer;
    public int levelIndex;
    public byte selectedSlot;
    public int frames = 0;
    private byte killCount;
    private byte pickupCount;
    private byte hitCount;
    private byte secretCount;
    public int mapWidth;
    public int mapHeight;
    public int[] tileTypes;
    public short[] pixelBuffer;
    public short[][] wallTextures;
    public short[][] extraTextures;
    public short[] swayOffsets;
    public short[] swayHeights;
    public short[][] mapTiles;
    public byte[] mapLayer;
    public short[] columnHeights;
    public short[] columnTextures;
    public short[] columnOffsets;
    public byte[] columnShades;
    public byte[] doorStates;
    public byte[] switchStates;
    public byte[] triggerStates;
    public byte[] itemStates;
    public byte itemCount;
    public byte[][] spriteSizes;
    public byte[] elementTypes;
    public short[] elementAngles;
    public short[] elementValues;
    public short[] elementFrames;
    public short[][] elementPositions;
    public int[][] elementData;
    private short[][][] effectFrames;
    private byte[] visitedCells;
    private byte[] visibleCells;
    private byte triggerCount;
    public byte[] cellElements;
    public short[] pathX;
    public short[] pathY;
    public short[][] hudSprites;
    public short[][] iconSprites;
    public short[][] blockData;
    public byte enemyCount;
    public short[] enemyIndices;
    public byte[][] enemyFrameSizes;
    public short[][][] enemySprites;
    public short[][] enemyStats;
    public long[] elementTimes;
    private byte[] elementStates;
    private byte[][] messageText;
    private int[][] viewCorners;
    private byte[][] summaryText;
    private int[] textureOffsets;
    private int[] levelOffsets;
    private int loadProgress;
    private int currentLevel = -1;
    private long startTime;
    private int elapsedTime;
    private byte inputKey;
    private boolean levelComplete;
    private byte stage = 0;
    private int gameMode;
    private byte[] textureIds;
    private byte[][] dirTable;
    private byte spriteFrame;
    private byte spritePhase;
    private byte spriteLeft;
    private byte spriteRight;
    private Image[] images;
    private byte[] levelLayout;
    private byte[] bonusLayout;
    private String message;
    private long totalTime;
    private byte animFrame;
    private byte cyclePhase;
    private byte[] mapFlags;
    private boolean invulnerable;
    private long deadline;
    private byte flashCount;
    private byte pendingAction;
    private byte[] cellRegions;
    private long hintTime;
    private boolean active;
    private byte[] cellStates;
    private short spawnTimer;
    public byte[][] textLines;

    // Builds the level start message (with the level number as glyph codes) and the sway tables.
    public void initTables() {
        messageText = new byte[3][];
        messageText[0] = new byte[]{-1, -1, -1};
        if (gameMode == 1 && elapsedTime == 0) {
            messageText[1] = new byte[]{19, 16, 14, 2, 5, 13, 26, 47, 47, 47};
            byte levelNumber = (byte) (stage + 1);
            // One digit goes at index 8, two digits at 8 and 9. For example, stage 11 is level 12,
            // which writes codes 33 and 34.
            if (stage < 10) {
                messageText[1][8] = (byte) (32 + levelNumber % 10);
            } else {
                messageText[1][8] = (byte) (32 + levelNumber / 10);
                messageText[1][9] = (byte) (32 + levelNumber % 10);
            }
            // The hint deadline is five seconds from now. In every other case it is -1.
            hintTime = System.currentTimeMillis() + 5000L;
        } else {
            hintTime = -1L;
        }
        // Each table has 16 entries that rise to a peak and fall back again.
        swayOffsets = new short[]{5, 5, 6, 6, 7, 8, 8, 9, 9, 9, 8, 8, 7, 6, 6, 5};
        swayHeights = new short[]{14, 14, 15, 16, 17, 17, 18, 18, 19, 18, 18, 17, 17, 16, 15, 14};
        textPhase = 4;
    }

    public void releaseTables2() {
        messageText = (byte[][]) null;
        swayOffsets = null;
        swayHeights = null;
    }

    public void initBuffers() {
        // All four column arrays have the same length of 104.
        columnHeights = new short[104];
        initColumns(12, 220, 32);
        columnTextures = new short[104];
        columnOffsets = new short[104];
        columnShades = new byte[104];
        initTables();
        buildTrigTables();
        pixelBuffer = new short[20384];
    }

    public void loadResources() {
        scale = 96;
        fov = 92;
        cameraHeight = 54;
        panelPixels = new short[1][];
        backgroundPixels = new short[1][];
        // panelPixels[0] is read right after this call, so loadPixels has to fill slot 0 of the
        // one-element array it is given.
        loadPixels("/l.s", levelOffsets[0], levelOffsets[0], backgroundPixels, 0, 1, -1, 0, true, true);
        loadPixels("/l.s", levelOffsets[0], levelOffsets[1], panelPixels, 0, 1, -1, 0, true, true);
        initScene();
        initTables();
        paused = false;
        // The image height is the pixel count divided by 128. If the count is not a multiple of
        // 128, the last partial row is dropped. The fill colour 0xFF000000 is opaque black, and
        // 444 is the 12-bit RGB pixel format.
        images[6] = DirectUtils.createImage(128, panelPixels[0].length / 128, -16777216);
        DirectUtils.getDirectGraphics(images[6].getGraphics())
                .drawPixels(panelPixels[0], true, 0, 128, 0, 0, 128, panelPixels[0].length / 128, 0, 444);
        // A NullPointerException at any step is printed, and the later steps are skipped, so the
        // fields they would set keep their previous values.
        try {
            textureIds = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
            wallTextures = new short[21][];
            extraTextures = new short[5][];
            // Textures 0 to 9 come from "/g.s" into wallTextures. Textures 10 to 14 come from
            // "/g.s" into extraTextures[texture - 10]. Textures 15 to 20 come from "/i.s" into
            // wallTextures. Each texture is 1024 = 32 × 32 pixels.
            for (int texture = 0; texture < textureIds.length; texture++) {
                wallTextures[texture] = new short[1024];
                if (texture < 10) {
                    loadPixels("/g.s", textureOffsets[0], textureOffsets[texture], wallTextures, texture, 1, 32, 0, false, true);
                } else if (texture < 15) {
                    extraTextures[texture - 10] = new short[1024];
                    loadPixels("/g.s", textureOffsets[0], textureOffsets[texture], extraTextures, texture - 10, 1, 32, 0, false, true);
                } else {
                    loadPixels("/i.s", 7, 7, wallTextures, texture, 1, 32, texture - 15, false, true);
                }
            }
            // Each sheet is dropped before System.gc(), so its pixels can be reclaimed before the
            // next sheet is loaded.
            System.gc();
            int[] hudFileOffsets = {157, 897};
            // width and height of each sprite
            spriteSizes = new byte[8][];
            spriteSizes[0] = new byte[]{11, 23};
            spriteSizes[1] = new byte[]{9, 23};
            spriteSizes[2] = new byte[]{12, 23};
            spriteSizes[3] = new byte[]{21, 83};
            spriteSizes[4] = new byte[]{92, 60};
            spriteSizes[5] = new byte[]{100, 37};
            spriteSizes[6] = new byte[]{30, 42};
            spriteSizes[7] = new byte[]{30, 40};
            hudSprites = new short[6][];
            for (int sprite = 0; sprite < hudSprites.length; sprite++) {
                hudSprites[sprite] = new short[spriteSizes[sprite][0] * spriteSizes[sprite][1]];
            }
            short[][] hudSheet = new short[1][];
            loadPixels("/h.s", hudFileOffsets[0], hudFileOffsets[0], hudSheet, 0, 1, -1, 0, true, false);
            int hudSheetWidth = 32;
            // The three 23-row sprites sit side by side at x 0, 11 and 20. Their widths 11 + 9 +
            // 12 fill the 32-pixel sheet exactly.
            copyRows(hudSheet[0], hudSprites[0], 0, 11, hudSheetWidth);
            copyRows(hudSheet[0], hudSprites[1], 11, 9, hudSheetWidth);
            copyRows(hudSheet[0], hudSprites[2], 20, 12, hudSheetWidth);
            hudSheet = (short[][]) null;
            System.gc();
            // loadBlocks reads spriteSizes[6] and [7], so it must run after the size table above
            // is filled.
            loadBlocks();
            iconSprites = new short[3][0];
            for (int icon = 0; icon < iconSprites.length; icon++) {
                iconSprites[icon] = new short[100];
            }
            short[][] iconSheet = new short[1][];
            loadPixels("/h.s", hudFileOffsets[0], hudFileOffsets[1], iconSheet, 0, 1, -1, 0, true, false);
            int iconSheetWidth = 30;
            // Three 10×10 icons lie next to each other at x 0, 10 and 20 in the 30-wide sheet.
            copyRows(iconSheet[0], iconSprites[0], 0, 10, iconSheetWidth);
            copyRows(iconSheet[0], iconSprites[1], 10, 10, iconSheetWidth);
            copyRows(iconSheet[0], iconSprites[2], 20, 10, iconSheetWidth);
            iconSheet = (short[][]) null;
            System.gc();
            short[][] screenSheet = new short[1][];
            loadPixels("/s.s", 63, 63, screenSheet, 0, 1, -1, 0, true, false);
            int screenSheetWidth = 121;
            // At x 100, the 21-wide sprite 3 ends exactly at the sheet's right edge of 121.
            copyRows(screenSheet[0], hudSprites[3], 100, 21, screenSheetWidth);
            copyRows(screenSheet[0], hudSprites[4], 0, 92, screenSheetWidth);
            // 7260 is 60 × 121, so sprite 5 starts at column 0 of row 60, directly below the
            // 60-row-tall sprite 4.
            copyRows(screenSheet[0], hudSprites[5], 7260, 100, screenSheetWidth);
            screenSheet = (short[][]) null;
            System.gc();
            loadMenuTiles();
            initBlockData();
            System.gc();
            columnHeights = new short[104];
            initColumns(12, 220, 32);
            columnTextures = new short[104];
            columnOffsets = new short[104];
            columnShades = new byte[104];
            // Row 0 holds the x values and row 1 the y values of four corners, clockwise from the
            // top left. This needs screenWidth, screenHeight, bottomBarHeight and borderSize to be
            // set already.
            viewCorners = new int[2][4];
            viewCorners[0][0] = 0;
            viewCorners[1][0] = 36 + borderSize;
            viewCorners[0][1] = screenWidth;
            viewCorners[1][1] = 36 + borderSize;
            viewCorners[0][2] = screenWidth;
            viewCorners[1][2] = screenHeight - bottomBarHeight - borderSize - 1;
            viewCorners[0][3] = 0;
            viewCorners[1][3] = screenHeight - bottomBarHeight - borderSize - 1;
            initTables();
            buildTrigTables();
            System.gc();
            System.gc();
            pixelBuffer = new short[20384];
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    // Cuts the five "/f.s" frames and the three "/wf.s" frames out of their sheets.
    private void loadBlocks() {
        short[][] sheet = new short[1][];
        int sheetWidth = 150;
        effectFrames = new short[2][][];
        effectFrames[0] = new short[5][];
        effectFrames[1] = new short[3][];
        for (int frame = 0; frame < 5; frame++) {
            effectFrames[0][frame] = new short[spriteSizes[6][0] * spriteSizes[6][1]];
            if (frame < 3) {
                effectFrames[1][frame] = new short[spriteSizes[7][0] * spriteSizes[7][1]];
            }
        }
        loadPixels("/f.s", 229, 229, sheet, 0, 1, -1, 0, true, false);
        // The five 30×42 frames lie side by side. 5 × 30 covers the 150-pixel sheet width.
        copyRows(sheet[0], effectFrames[0][0], 0, spriteSizes[6][0], sheetWidth);
        copyRows(sheet[0], effectFrames[0][1], spriteSizes[6][0], spriteSizes[6][0], sheetWidth);
        copyRows(sheet[0], effectFrames[0][2], spriteSizes[6][0] * 2, spriteSizes[6][0], sheetWidth);
        copyRows(sheet[0], effectFrames[0][3], spriteSizes[6][0] * 3, spriteSizes[6][0], sheetWidth);
        copyRows(sheet[0], effectFrames[0][4], spriteSizes[6][0] * 4, spriteSizes[6][0], sheetWidth);
        sheet = (short[][]) null;
        short[][] wallSheet = new short[1][];
        loadPixels("/wf.s", 157, 157, wallSheet, 0, 1, -1, 0, true, false);
        int wallSheetWidth = 90;
        // The three 30×40 frames use x 0, 30 and 60 of the 90-wide sheet.
        copyRows(wallSheet[0], effectFrames[1][0], 0, spriteSizes[7][0], wallSheetWidth);
        copyRows(wallSheet[0], effectFrames[1][1], spriteSizes[7][0], spriteSizes[7][0], wallSheetWidth);
        copyRows(wallSheet[0], effectFrames[1][2], spriteSizes[7][0] * 2, spriteSizes[7][0], wallSheetWidth);
        wallSheet = (short[][]) null;
    }

    private void initBlockData() {
        blockData = new short[5][];
    }

    private void setBlockEntry(byte key, short x_1, short y_1, int heading) {
        // key must be between 0 and 4. Any earlier entry for that key is replaced. Slots 0-1 and
        // 4-5 both start at the given point, slots 2-3 hold the current posX and camY, and slots 6
        // to 15 stay 0.
        blockData[key] = new short[18];
        blockData[key][0] = x_1;
        blockData[key][1] = y_1;
        blockData[key][2] = (short) posX;
        blockData[key][3] = (short) camY;
        blockData[key][4] = x_1;
        blockData[key][5] = y_1;
        blockData[key][16] = (short) heading;
        blockData[key][17] = (short) tick;
    }

    // Scales the 4-bit RGB channels of a 4444 color by the given percentages, clamped to 15.
    private short dimColor(short color, int r, int g, int b) {
        // Worked example: 0xF8A4 with 170/100/60 gives red 8→13, green 10→10 and blue 4→2, so the
        // result is 0xFDA2. The top nibble is kept. Division rounds down, and only the upper bound
        // is clamped.
        int r2 = ((color >> 8) & 0xF) * r / 100;
        if (r2 > 15) r2 = 15;
        int g2 = ((color >> 4) & 0xF) * g / 100;
        if (g2 > 15) g2 = 15;
        int b2 = ((color) & 0xF) * b / 100;
        if (b2 > 15) b2 = 15;
        return (short) ((color & 0xF000) | (r2 << 8) | (g2 << 4) | b2);
    }

    // Cuts the "/e.s" frames out of the sheet once for each of the five color tints.
    private void loadMenuTiles() {
        enemyFrameSizes = new byte[7][];
        enemyFrameSizes[0] = new byte[]{25, 50};
        enemyFrameSizes[1] = new byte[]{28, 50};
        enemyFrameSizes[2] = new byte[]{32, 50};
        enemyFrameSizes[3] = new byte[]{27, 50};
        enemyFrameSizes[4] = new byte[]{27, 39};
        enemyFrameSizes[5] = new byte[]{27, 21};
        enemyFrameSizes[6] = new byte[]{27, 10};

        byte[][] iconDims = new byte[17][];
        iconDims[0] = new byte[]{32, 27};
        iconDims[1] = new byte[]{32, 50};
        iconDims[2] = new byte[]{25, 50};
        iconDims[3] = new byte[]{28, 50};
        iconDims[4] = new byte[]{25, 22};
        iconDims[5] = new byte[]{25, 22};
        iconDims[6] = new byte[]{25, 22};
        iconDims[7] = new byte[]{25, 22};
        iconDims[8] = new byte[]{25, 22};
        iconDims[9] = new byte[]{25, 22};
        iconDims[10] = new byte[]{25, 22};
        iconDims[11] = new byte[]{25, 22};
        iconDims[12] = new byte[]{27, 50};
        iconDims[13] = new byte[]{27, 39};
        iconDims[14] = new byte[]{27, 21};
        iconDims[15] = new byte[]{27, 10};
        iconDims[16] = new byte[]{32, 27};

        int numFrames = 17;
        short[][] sheet = new short[1][];
        loadPixels("/e.s", 25, 25, sheet, 0, 1, -1, 0, true, false);
        int rowLen = 273;
        short[] icons = new short[sheet[0].length];
        enemySprites = new short[5][][];
        for (int tint = 0; tint < 5; tint++) {
            enemySprites[tint] = new short[numFrames][];
            for (int frame = 0; frame < numFrames; frame++) {
                enemySprites[tint][frame] = new short[iconDims[frame][0] * iconDims[frame][1]];
            }
            // Every pass re-reads the untinted pixels from the sheet, from the middle outwards, so
            // the tints never stack on each other. Tint 0 is a plain copy.
            int upper = icons.length >> 1;
            int lower = (icons.length >> 1) - 1;
            while (lower >= 0) {
                icons[upper] = sheet[0][upper];
                icons[lower] = sheet[0][lower];
                if (tint == 1) {
                    icons[upper] = dimColor(icons[upper], 170, 100, 60);
                    icons[lower] = dimColor(icons[lower], 170, 100, 60);
                } else if (tint == 2) {
                    icons[upper] = dimColor(icons[upper], 100, 140, 75);
                    icons[lower] = dimColor(icons[lower], 100, 140, 75);
                } else if (tint == 3) {
                    icons[upper] = dimColor(icons[upper], 75, 100, 170);
                    icons[lower] = dimColor(icons[lower], 75, 100, 170);
                } else if (tint == 4) {
                    icons[upper] = dimColor(icons[upper], 220, 75, 75);
                    icons[lower] = dimColor(icons[lower], 220, 75, 75);
                }
                lower--;
                upper++;
            }
            copyRows(icons, enemySprites[tint][0], 241, 32, rowLen);
            copyRows(icons, enemySprites[tint][1], 54, 32, rowLen);
            copyRows(icons, enemySprites[tint][2], 188, 25, rowLen);
            copyRows(icons, enemySprites[tint][3], 213, 28, rowLen);
            copyRows(icons, enemySprites[tint][4], 86, 25, rowLen);
            copyRows(icons, enemySprites[tint][5], 111, 25, rowLen);
            copyRows(icons, enemySprites[tint][6], 136, 25, rowLen);
            copyRows(icons, enemySprites[tint][7], 161, 25, rowLen);
            // Frames 8 to 11 have the same x offsets as frames 4 to 7, but start 28 sheet rows
            // lower.
            copyRows(icons, enemySprites[tint][8], 28 * rowLen + 86, 25, rowLen);
            copyRows(icons, enemySprites[tint][9], 28 * rowLen + 111, 25, rowLen);
            copyRows(icons, enemySprites[tint][10], 28 * rowLen + 136, 25, rowLen);
            copyRows(icons, enemySprites[tint][11], 28 * rowLen + 161, 25, rowLen);
            copyRows(icons, enemySprites[tint][12], 0, 27, rowLen);
            copyRows(icons, enemySprites[tint][13], rowLen * 11 + 27, 27, rowLen);
            copyRows(icons, enemySprites[tint][14], rowLen * 29 + 189, 27, rowLen);
            copyRows(icons, enemySprites[tint][15], rowLen * 40 + 219, 27, rowLen);
            // Frame 16 reads from the same place as frame 1, but it is only 27 rows tall, so it
            // holds the top 27 rows of frame 1.
            copyRows(icons, enemySprites[tint][16], 54, 32, rowLen);
            // Only the top 28 rows of frame 2 are kept. Frame 2 is 25 wide, so pixels 700 to 1249
            // are cleared. This relies on enemyFrameSizes[0] and [1] having the same widths as
            // frames 2 and 3.
            for (int j = enemyFrameSizes[0][0] * 28; j < enemySprites[tint][2].length; j++) {
                enemySprites[tint][2][j] = 0;
            }
            for (int k = enemyFrameSizes[1][0] * 28; k < enemySprites[tint][3].length; k++) {
                enemySprites[tint][3][k] = 0;
            }
        }
        iconDims = (byte[][]) null;
        icons = null;
        sheet = (short[][]) null;
        spriteFrame = 0;
        spritePhase = 0;
        spriteLeft = 23;
        spriteRight = 23;
    }

    public void freeResources() {
        pixelBuffer = null;
        columnHeights = null;
        textLines = (byte[][]) null;
        columnTextures = null;
        columnOffsets = null;
        columnShades = null;
        releaseTables2();
        releaseTables();
    }

    private void clearLevelData() {
        itemCount = 0;
        enemyCount = 0;
        triggerCount = 0;
        cellElements = null;
        tileTypes = null;
        cellRegions = null;
        visibleCells = null;
        visitedCells = null;
        doorStates = null;
        switchStates = null;
        triggerStates = null;
        itemStates = null;
        elementTypes = null;
        elementAngles = null;
        elementValues = null;
        elementFrames = null;
        elementPositions = (short[][]) null;
        elementData = (int[][]) null;
        enemyStats = (short[][]) null;
        enemyIndices = null;
        elementTimes = null;
        elementStates = null;
        dirTable = (byte[][]) null;
        textureIds = null;
        pathX = null;
        pathY = null;
    }

    public void resetState() {
        posX = 0;
        camY = 0;
        pickupCount = 0;
        killCount = 0;
        hitCount = 0;
        secretCount = 0;
        animTimer = 0;
        spawnTimer = 0;
        tick = 0;
        textPhase = 0;
        elapsedTime = 0;
        // -1 is used here as the "none" value for selectedSlot, pendingAction and deadline.
        selectedSlot = -1;
        levelComplete = false;
        state = 0;
        deadline = -1L;
        invulnerable = false;
        flashCount = 0;
        startTime = System.currentTimeMillis();
        baseX = 0;
        accelRate = 0;
        direction = 0;
        cyclePhase = 0;
        animFrame = 0;
        pendingAction = -1;
        active = false;
    }

    // Resets the view corners and builds the summary text lines, writing the time as h:mm:ss glyph codes.
    private void buildTimeText() {
        // Here the corners span the whole area between y 36 and the bottom bar, without the
        // border. viewCorners must already exist, since loadResources creates it.
        viewCorners[0][0] = 0;
        viewCorners[1][0] = 36;
        viewCorners[0][1] = screenWidth;
        viewCorners[1][1] = 36;
        viewCorners[0][2] = screenWidth;
        viewCorners[1][2] = screenHeight - bottomBarHeight;
        viewCorners[0][3] = 0;
        viewCorners[1][3] = screenHeight - bottomBarHeight;
        summaryText = new byte[7][];
        summaryText[0] = new byte[]{2, 16, 5, 12, 31, 47, 8, 3, 16, 27, 44, 47, 32, 44, 32, 32, 44, 32, 32};
        summaryText[1] = new byte[]{12, 8, 17, 17, 8, 31, 47, 15, 16, 14, 9, 4, 5, 13, 0};
        summaryText[2] = new byte[]{15, 16, 14, 18, 8, 2, 13, 8, 10, 8};
        summaryText[3] = new byte[]{15, 16, 5, 4, 12, 5, 18, 27};
        summaryText[4] = new byte[]{14, 23, 10, 8};
        summaryText[5] = new byte[]{19, 16, 14, 2, 5, 13, 26, 47};
        summaryText[6] = new byte[]{12, 8, 17, 17, 8, 31, 47, 15, 16, 14, 2, 0, 11, 5, 13, 0};
        // The time is kept in milliseconds. Stages before 7 show the level's own time, later
        // stages show the total.
        int seconds = (int) ((stage < 7 ? elapsedTime : totalTime) / 1000L);
        int part = 0;
        int divisor = 3600;
        int offset = 0;
        // Hours are written as one digit (hours % 10) at index 12. Minutes go at 14 and 15,
        // seconds at 17 and 18. For example, 3725 s gives 1, then 0 2, then 0 5, which reads
        // 1:02:05.
        while (part < 3) {
            if (part == 0) {
                summaryText[0][12 + offset] = (byte) (32 + seconds / divisor % 10);
                offset += 2;
            } else {
                summaryText[0][12 + offset] = (byte) (32 + seconds / divisor / 10);
                summaryText[0][13 + offset] = (byte) (32 + seconds / divisor % 10);
                offset += 3;
            }
            seconds %= divisor;
            part++;
            divisor /= 60;
        }
    }

    // Frees the summary text; after the last stage also the final stage's data.
    private void releaseHud() {
        summaryText = (byte[][]) null;
        // Only after stage 7 are the layouts and the message dropped.
        if (stage == 7) {
            levelLayout = null;
            bonusLayout = null;
            message = null;
        }
    }

    private void clearMapData() {
        mapTiles = (short[][]) null;
        mapFlags = null;
        mapLayer = null;
        selectedMap = -1;
        selectedVariant = -1;
    }

    // Copies a rectangular region from source array to destination array.
    // Used to extract specific sprite regions from sprite sheets.
    private void copyRows(short[] sheet, short[] dest, int srcOffset, int regionWidth, int sheetWidth) {
        int destIdx = 0;
        int row = 0;
        int srcIdx = 0;
        try {
            for (int i = 0; i < dest.length; i++) {
                // Pixel i of dest comes from sheet[srcOffset + (i / regionWidth) * sheetWidth + i
                // % regionWidth]. The number of rows copied is dest.length / regionWidth. An index
                // past the sheet ends the copy and leaves the rest of dest as it was.
                dest[i] = sheet[srcOffset + destIdx + srcIdx];
                destIdx++;
                if (destIdx == regionWidth) {
                    destIdx = 0;
                    row++;
                    srcIdx = row * sheetWidth;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Sets up the stats of each enemy from its element type, and the four diagonal direction offsets.
    private void initEnemies() {
        enemyStats = new short[enemyCount][15];
        for (int i = 0; i < enemyCount; i++) {
            // Types outside 0 to 4 leave slots 0 to 3 and 14 at zero.
            switch (elementTypes[enemyIndices[i]]) {
                case 0:
                    enemyStats[i][0] = 60;
                    enemyStats[i][1] = 20;
                    enemyStats[i][2] = 20;
                    enemyStats[i][3] = 50;
                    enemyStats[i][14] = 40;
                    break;
                case 1:
                    enemyStats[i][0] = 100;
                    enemyStats[i][1] = 25;
                    enemyStats[i][2] = 20;
                    enemyStats[i][3] = 50;
                    enemyStats[i][14] = 55;
                    break;
                case 2:
                    enemyStats[i][0] = 140;
                    enemyStats[i][1] = 30;
                    enemyStats[i][2] = 20;
                    enemyStats[i][3] = 40;
                    enemyStats[i][14] = 70;
                    break;
                case 3:
                    enemyStats[i][0] = 200;
                    enemyStats[i][1] = 40;
                    enemyStats[i][2] = 25;
                    enemyStats[i][3] = 40;
                    enemyStats[i][14] = 85;
                    break;
                case 4:
                    enemyStats[i][0] = 1000;
                    enemyStats[i][1] = 40;
                    enemyStats[i][2] = 25;
                    enemyStats[i][3] = 40;
                    enemyStats[i][14] = 100;
                    break;
            }
            // Slot 4 starts at the current second mod 4, a value from 0 to 3.
            enemyStats[i][4] = (short) (System.currentTimeMillis() / 1000 % 4);
            enemyStats[i][5] = -1;
            enemyStats[i][6] = -1;
            enemyStats[i][8] = -1;
            // The enemy's region comes from its cell in cellRegions, so labelRegions must run
            // before this.
            enemyStats[i][12] = (short) cellRegions[tileIndexAt(elementPositions[0][enemyIndices[i]], elementPositions[1][enemyIndices[i]])];
        }
        // Four diagonal offsets of ±50 on each axis.
        dirTable = new byte[4][2];
        dirTable[0][0] = 50;
        dirTable[0][1] = 50;
        dirTable[1][0] = 50;
        dirTable[1][1] = -50;
        dirTable[2][0] = -50;
        dirTable[2][1] = -50;
        dirTable[3][0] = -50;
        dirTable[3][1] = 50;
    }

    // Flood fill: gives the marker to the cell and to every 8-connected cell still marked -1.
    private void fillRegion(byte[] cells, int index, byte marker) {
        int fromX = index % mapWidth - 1;
        int toX = fromX + 3;
        int fromY = index / mapWidth - 1;
        int toY = fromY + 3;
        cells[index] = marker;
        for (int y = fromY; y < toY; y++) {
            for (int x = fromX; x < toX; x++) {
                int newIndex = y * mapWidth + x;

                // The x bounds test stops a cell in the edge column from reaching into the next or
                // previous row. Only cells still marked -1 are entered, so filled and -2 cells
                // stop the spread. Recursion depth grows with the number of cells in the region.
                if (y < 0 || x < 0 || x >= mapWidth || y >= mapHeight || newIndex == index || cells[newIndex] != -1) {
                    continue;
                }

                fillRegion(cells, newIndex, marker);
            }
        }
    }

    // Marks the cell and spreads over unmarked neighbouring cells with negative tile types;
    // neighbours with other tile types are marked -2.
    private void markRegion(int index) {
        int fromX = index % mapWidth - 1;
        int toX = fromX + 3;
        int fromY = index / mapWidth - 1;
        int toY = fromY + 3;
        // cellElements is only read for tiles of type -3. Every cell of cellStates must start at
        // 0, which means unvisited.
        if (tileTypes[index] == -3 && elementTypes[cellElements[index]] == 8) {
            cellStates[index] = -3;
        } else if (tileTypes[index] == -15) {
            cellStates[index] = -15;
        } else {
            cellStates[index] = -1;
        }
        for (int y = fromY; y < toY; y++) {
            for (int x = fromX; x < toX; x++) {
                int newIndex = y * mapWidth + x;

                if (y < 0 || x < 0 || x >= mapWidth || y >= mapHeight || newIndex == index || cellStates[newIndex] != 0) {
                    continue;
                }

                // Neighbours with tile type -15 are still entered, because only the start cell's
                // own value decides -15.
                if (tileTypes[newIndex] < 0) {
                    markRegion(newIndex);
                } else {
                    cellStates[newIndex] = -2;
                }
            }
        }
    }

    // Numbers the connected areas of cells with negative tile types (except -15); other cells get -2.
    private void labelRegions() {
        byte marker = 0;
        int i;
        for (i = 0; i < cellRegions.length; i++) {
            // Tiles of type -15 are treated like walls here, so they split regions.
            if (tileTypes[i] < 0 && tileTypes[i] != -15) {
                cellRegions[i] = -1;
            } else {
                cellRegions[i] = -2;
            }
        }
        for (i = 0; i < cellRegions.length; i++) {
            if (cellRegions[i] == -1) {
                // Regions get the numbers 0, 1, 2 and so on in scan order. The counter is a byte,
                // so after 127 it wraps to negative values.
                fillRegion(cellRegions, i, marker);
                marker++;
            }
        }
    }
}
