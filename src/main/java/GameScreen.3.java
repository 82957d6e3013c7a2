import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Game canvas: loads sprite and tile images from resources, decodes pixel data, builds lookup
// tables, and resets or releases game state.
public class GameScreen extends GameCanvas implements Runnable {

    private byte phase = -1;

    public int screenWidth = 176;

    public int barHeight,
            score;

    public Sprite[] sprites;

    public int level;

    private int heading = 0;

    private int canvasWidth;

    private int horizon;

    private int screenHeight;

    private int posX = 0,
            cameraY = 0;

    private byte[] levelBytes;

    private short delay,
            offsetY,
            angle;

    private int animTarget;

    private byte actionState,
            direction;

    public int height;

    private byte bottomMargin,
            barHeight2;

    private short currentTile;

    public int counter;

    public byte difficulty;

    public int index = 0;

    private byte leftInput,
            dirState,
            forwardInput,
            fire;

    private int[][] pixelBuffers;

    public int[] tileFlags;

    public int[] backPixels;

    public int[][] gridCells;

    public short[] frameDelays;

    public short[] frameDurations;

    public short[] columnHeight;

    public short[] clipTable;

    public short[] columnTexX;

    public byte[] columnTextureIds;

    
    public byte[] doorTiles,
            doorTimers,
            doorStates,
            doorPositions,
            actionQueue;

    public byte spriteCount;

    public byte[][] mapSizes;

    public short[] actorTiles,
            activeIds,
            pathQueue;

    public short[][] actorPositions;

    public int[][] actorData;

    private int[][][] frames;

    private byte[] animA,
            animB;

    private byte animCount;

    public byte[] cellTextureIds;

    public int cursor;

    public short[] actorHealth;

    public short[] actorSpeed;

    public int[][] blockPixels,
            modelView;

    public short[][] activeSprites;

    public byte colorIndex;

    public short[] elementIndex;

    public byte[][] boxSizes;

    public int[][] boxPixels;

    public short[][] attackTable;

    public long[] lastHitTimes;

    private byte[] elementKind;

    private byte[][] messages;

    private short[] faceColor;

    private byte[][] edgeIdx;

    private int[][] cursorPos;

    private int[] breakpoints;

    private long startTime;

    private int elapsed;

    private boolean continueLocked;

    private byte gameMode = 0;

    private int gameMode2;

    private byte[] levelNames;

    private byte[][] directionTable;

    private byte cursorRow,
            cursorCol,
            cursorStep,
            cursorPhase;

    private Image[] images;

    private byte animFrame;

    private byte ammoMode;

    private boolean cheatActive;

    private long deadline;

    private byte carType;

    private byte flashDir;

    private byte[] faceTable;

    private long hideTime;

    private boolean cursorMode;

    private short gridBaseIndex;

    private Image backImage;

    private int[] drawBuffer;

    public byte[][] roadSpans;

    /**
     * i <= 0 loads /m.s into images[4], first dropping images[7] for -1 or images[5] for -2. i of
     * 1 or 2 drops images[4] and loads /co.s into images[7] or /cr.s into images[5]. Any other
     * positive i only drops images[4]. The old slot is unreferenced before the new pixels are
     * decoded.
     */
    private void loadImage(int i) {
        int pixelIndex = 0;
        int imageIndex = 0; // Index in this.images[]
        String path = "";
        int load = 0;
        if (i <= 0) {
            if (i == -1) {
                this.images[7] = null;
            } else if (i == -2) {
                this.images[5] = null;
            }
            path = "/m.s";
            pixelIndex = 8;
            imageIndex = 4;
            load = 1;
        } else {
            this.images[4] = null;
            if (i == 1) {
                path = "/co.s";
                pixelIndex = 9;
                imageIndex = 7;
                load = 1;
            } else if (i == 2) {
                path = "/cr.s";
                pixelIndex = 9;
                imageIndex = 5;
                load = 1;
            }
        }
        if (load != 0) {
            try {
                DataInputStream stream = openResource(path);
                short[] table = new short[stream.readUnsignedByte()];

                for (int t = 0; t < table.length; t++) {
                    table[t] = stream.readShort();
                }

                decodeSprite(stream, table, this.pixelBuffers, pixelIndex, 1, -1, 0, true, false);
                table = null;
                stream.close();
                stream = null;
                // The sheet must be 132 × 129, since drawRGB reads 132 pixels per row for 129
                // rows. The decoded buffer is freed once drawn.
                this.images[imageIndex] = Image.createImage(132, 129);
                this.images[imageIndex].getGraphics().drawRGB(this.pixelBuffers[pixelIndex], 0, 132, 0, 0, 132, 129, false);
                this.pixelBuffers[pixelIndex] = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A missing resource gives a stream over null. The constructor accepts it, and the first read
     * then throws NullPointerException, which the callers catch.
     */
    private DataInputStream openResource(String resource) {
        DataInputStream stream = null;

        try {
            stream = new DataInputStream(this.getClass().getResourceAsStream(resource));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stream;
    }

    /**
     * Reads the sheet width and height, then one unsigned byte per pixel used as an index into
     * palette. Any failure, including an index past the palette or an undersized buffer when
     * allocate is false, is swallowed and leaves the buffer partly filled. The stream stays open
     * for the caller to close.
     */
    private void decodeSprite(DataInputStream stream, short[] palette, int[][] pixels, int row, int rowCount, int width, int startRow, boolean allocate, boolean paletted) {
        int srcX = 0;
        int srcRow = 0;
        int spareA = 0;
        int spareB = 0;

        try {
            short sheetWidth = stream.readShort();
            short sheetHeight = stream.readShort();
            int stride = width == -1 ? sheetWidth : width;
            short rowStride = sheetWidth;
            int pixelCount = stride * sheetHeight;
            int base;

            if (allocate) {
                for (int r = 0; r < rowCount; r++) {
                    pixels[row + r] = new int[stride * sheetHeight];
                }
            }
            if (paletted) {
                short[] indices = new short[sheetWidth * sheetHeight];

                for (int n = 0; n < indices.length; n++) {
                    indices[n] = palette[stream.readUnsignedByte()];
                }
                palette = null;
                for (int r = 0; r < rowCount; r++) {
                    base = (startRow + r) * stride;
                    int rowOff = 0;
                    // The output is stride pixels wide. When stride is narrower than the sheet,
                    // only the leftmost stride columns of each source row are taken. For a 64-wide
                    // sheet read with width 32, each output row gets 32 pixels and rowOff jumps by
                    // 64 at every wrap.
                    for (int c = 0; c < pixelCount; c++) {
                        short p = indices[base + srcX + rowOff];
                        int alpha = (p >> 12 & 0xF) == 15 ? 255 : 0;
                        // Each 16-bit colour holds four nibbles: alpha, red, green, blue from the
                        // top. Alpha 15 becomes fully opaque and any other alpha fully
                        // transparent. Each colour nibble is shifted up by 4, so 0xF8C4 becomes
                        // 0xFF80C040, and a full nibble gives 0xF0, never 0xFF.
                        pixels[row + r][c] = alpha << 24 | (p >> 8 & 0xF) << 4 << 16 | (p >> 4 & 0xF) << 4 << 8 | (p & 0xF) << 4;
                        if (++srcX == stride) {
                            srcX = 0;
                            srcRow++;
                            rowOff = srcRow * rowStride;
                        }
                    }
                }
                indices = null;
            } else {
                // This path writes only pixels[row] and ignores rowCount, startRow and width. It
                // fills sheetWidth × sheetHeight entries; callers pass width -1, so the allocated
                // buffer has exactly that size.
                int total = sheetWidth * sheetHeight;

                for (int c = 0; c < total; c++) {
                    short p = palette[stream.readUnsignedByte()];
                    int alpha = (p >> 12 & 0xF) == 15 ? 255 : 0;
                    pixels[row][c] = alpha << 24 | (p >> 8 & 0xF) << 4 << 16 | (p >> 4 & 0xF) << 4 << 8 | (p & 0xF) << 4;
                }
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * Same decoding as decodeSprite, but opens the resource itself and reads the palette header: a
     * count byte, then that many shorts. It then skips to the wanted sheet and closes the stream.
     * Errors are printed rather than swallowed.
     */
    private void loadPixels(String path, int baseOffset, int dataOffset, int[][] pixels, int row, int rowCount, int width, int startRow, boolean allocate, boolean paletted) {
        int srcX = 0;
        int srcRow = 0;
        int spareA = 0;
        int spareB = 0;

        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
            int paletteSize = stream.readUnsignedByte();
            short[] palette = new short[paletteSize];

            for (int p = 0; p < paletteSize; p++) {
                palette[p] = stream.readShort();
            }
            // Only the difference of the two offsets matters, since the stream already sits just
            // past the palette. Equal values read the first sheet; /h.s with 157 and 897 skips 740
            // bytes.
            stream.skipBytes(dataOffset - baseOffset);
            short sheetWidth = stream.readShort();
            short sheetHeight = stream.readShort();
            int stride = width == -1 ? sheetWidth : width;
            short rowStride = sheetWidth;
            int pixelCount = stride * sheetHeight;
            int base;

            if (allocate) {
                for (int r = 0; r < rowCount; r++) {
                    pixels[row + r] = new int[stride * sheetHeight];
                }
            }
            if (paletted) {
                short[] indices = new short[sheetWidth * sheetHeight];

                for (int n = 0; n < indices.length; n++) {
                    indices[n] = palette[stream.readUnsignedByte()];
                }
                palette = null;
                for (int r = 0; r < rowCount; r++) {
                    base = (startRow + r) * stride;
                    int rowOff = 0;
                    for (int c = 0; c < pixelCount; c++) {
                        short p = indices[base + srcX + rowOff];
                        int alpha = (p >> 12 & 0xF) == 15 ? 255 : 0;
                        pixels[row + r][c] = alpha << 24 | (p >> 8 & 0xF) << 4 << 16 | (p >> 4 & 0xF) << 4 << 8 | (p & 0xF) << 4;
                        if (++srcX == stride) {
                            srcX = 0;
                            srcRow++;
                            rowOff = srcRow * rowStride;
                        }
                    }
                }
                indices = null;
            } else {
                int total = sheetWidth * sheetHeight;
                for (int c = 0; c < total; c++) {
                    short p = palette[stream.readUnsignedByte()];
                    int alpha = (p >> 12 & 0xF) == 15 ? 255 : 0;
                    pixels[row][c] = alpha << 24 | (p >> 8 & 0xF) << 4 << 16 | (p >> 4 & 0xF) << 4 << 8 | (p & 0xF) << 4;
                }
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        path = (String) null;
    }

    /**
     * Also sets level back to 0. clearTables releases the two tables but leaves level.
     */
    private void initTables2() {
        this.faceColor = new short[]{14, 11, 12, 25, 28, 42, 60, 78, 96, 114};
        this.edgeIdx = new byte[4][];
        this.edgeIdx[0] = new byte[]{8, 3, 16, 0, 47, 14, 10, 14, 13, 23, 5, 13, 0};
        this.edgeIdx[1] = new byte[]{15, 14, 15, 27, 18, 14, 10, 44};
        this.edgeIdx[2] = new byte[]{
                            13, 0, 23, 0, 18, 26, 47, 7, 0, 13, 14, 2, 14
                        };
        this.edgeIdx[3] = new byte[]{
                            2, 5, 16, 13, 19, 18, 26, 17, 31, 47, 2, 47, 12, 5, 13, 30
                        };
        this.level = 0;
    }

    private void clearTables() {
        this.faceColor = (short[]) null;
        this.edgeIdx = (byte[][]) null;
    }

    public void initFrames() {
        this.messages = new byte[3][];
        this.messages[0] = new byte[]{-1, -1, -1};
        // The banner is built only in mode 1 while elapsed is 0 and is hidden 5000 ms later.
        // Otherwise hideTime is -1 and messages[1] stays null; messages[2] is always null.
        if (this.gameMode2 == 1 && this.elapsed == 0) {
            this.messages[1] = new byte[]{19, 16, 14, 2, 5, 13, 26, 47, 47, 47};
            // gameMode + 1 is written as one or two digits, each as 32 + digit, into slots 8 and
            // 9. A single digit leaves slot 9 at its initial value. Values of 100 or more do not
            // fit.
            byte displayLevel = (byte) (this.gameMode + 1);
            if (displayLevel < 10) {
                this.messages[1][8] = (byte) (32 + displayLevel % 10);
            } else {
                this.messages[1][8] = (byte) (32 + displayLevel / 10);
                this.messages[1][9] = (byte) (32 + displayLevel % 10);
            }
            this.hideTime = System.currentTimeMillis() + 5000L;
        } else {
            this.hideTime = -1L;
        }
        this.frameDelays = new short[]{5, 5, 6, 6, 7, 8, 8, 9, 9, 9, 8, 8, 7, 6, 6, 5};
        this.frameDurations = new short[]{
            14, 14, 15, 16, 17, 17, 18, 18, 19, 18, 18, 17, 17, 16, 15, 14
        };
        this.delay = 4;
    }

    /**
     * Undoes initFrames, which must run again before these arrays are read.
     */
    public void releaseFrames() {
        this.messages = (byte[][]) null;
        this.frameDelays = null;
        this.frameDurations = null;
    }

    public void loadGraphics() {
        this.gridCells = new int[15][]; 
        // Entries below 10 decode straight into their cell. Entries 10 to 14 go into a temporary
        // strip and are blended with the cell named by levelBytes[entry - 10], so that cell must
        // be filled by an earlier entry. levelNames, levelBytes and breakpoints must be set
        // beforehand, and an entry of 15 or more overflows gridCells.
        for (int idx = 0; idx < this.levelNames.length; idx++) {
            this.gridCells[this.levelNames[idx]] = new int[1024];
            if (this.levelNames[idx] < 10) {
                // Width 32 into a preallocated 1024-entry cell means the sheet may be at most 32
                // rows high. Otherwise the decode fails out of bounds and loadPixels prints the
                // error.
                this.loadPixels("/g.s", this.breakpoints[0], this.breakpoints[this.levelNames[idx]], this.gridCells, this.levelNames[idx], 1, 32, 0, false, true);
            } else if (this.levelNames[idx] < 15) {
                int[][] strip = new int[1][1024];
                this.loadPixels("/g.s", this.breakpoints[0], this.breakpoints[this.levelNames[idx]], strip, 0, 1, 32, 0, false, true);
                blendPixels(this.gridCells[this.levelBytes[this.levelNames[idx] - 10]], strip[0], this.gridCells[this.levelNames[idx]]);
                strip = (int[][]) null;
            }
        }

        // Cells 6 and 8 are loaded on every call, whether or not levelNames lists them.
        this.gridCells[6] = new int[1024];
        this.gridCells[8] = new int[1024];
        this.loadPixels("/g.s", this.breakpoints[0], this.breakpoints[6], this.gridCells, 6, 1, 32, 0, false, true);
        this.loadPixels("/g.s", this.breakpoints[0], this.breakpoints[8], this.gridCells, 8, 1, 32, 0, false, true);
        this.activeSprites = new short[5][];
        int[] sheetSizes = new int[]{157, 897};

        // Entries 0 to 5 size blockPixels; 6 and 7 size the frames in loadTileSets, which must
        // therefore run after this table is built.
        this.mapSizes = new byte[8][];
        this.mapSizes[0] = new byte[]{11, 23};
        this.mapSizes[1] = new byte[]{9, 23};
        this.mapSizes[2] = new byte[]{12, 23};
        this.mapSizes[3] = new byte[]{21, 83};
        this.mapSizes[4] = new byte[]{92, 60};
        this.mapSizes[5] = new byte[]{100, 37};
        this.mapSizes[6] = new byte[]{30, 42};
        this.mapSizes[7] = new byte[]{30, 40};
        this.blockPixels = new int[6][];
        for (int idx = 0; idx < this.blockPixels.length; idx++) {
            this.blockPixels[idx] = new int[this.mapSizes[idx][0] * this.mapSizes[idx][1]];
        }

        int[][] sheet = new int[1][];
        this.loadPixels("/h.s", sheetSizes[0], sheetSizes[0], sheet, 0, 1, -1, 0, true, false);
        int rowA = 32;
        // Start offsets are running sums of the preceding widths: 0, 11, and 11 + 9 = 20.
        this.copyStrided(sheet[0], this.blockPixels[0], 0, this.mapSizes[0][0], rowA);
        this.copyStrided(sheet[0], this.blockPixels[1], this.mapSizes[0][0], this.mapSizes[1][0], rowA);
        this.copyStrided(sheet[0], this.blockPixels[2], this.mapSizes[0][0] + this.mapSizes[1][0], this.mapSizes[2][0], rowA);
        sheet = (int[][]) null;

        this.loadTileSets();

        // The zero-length rows are replaced at once. Each view holds 100 pixels, copied 10 wide
        // from the 30-wide sheet at columns 0, 10 and 20.
        this.modelView = new int[3][0];
        for (int v = 0; v < this.modelView.length; v++) {
            this.modelView[v] = new int[100];
        }

        sheet = new int[1][];
        this.loadPixels("/h.s", sheetSizes[0], sheetSizes[1], sheet, 0, 1, -1, 0, true, false);
        int rowB = 30;
        this.copyStrided(sheet[0], this.modelView[0], 0, 10, rowB);
        this.copyStrided(sheet[0], this.modelView[1], 10, 10, rowB);
        this.copyStrided(sheet[0], this.modelView[2], 20, 10, rowB);
        sheet = (int[][]) null;

        sheet = new int[1][];
        this.loadPixels("/s.s", 63, 63, sheet, 0, 1, -1, 0, true, false);
        int rowC = 121;
        // Offsets are flat indices, row × 121 + column. Block 3 starts at column 100, right of the
        // 92-wide block 4. 7260 = 60 × 121 is the first row below block 4's 60 rows.
        this.copyStrided(sheet[0], this.blockPixels[3], 100, this.mapSizes[3][0], rowC);
        this.copyStrided(sheet[0], this.blockPixels[4], 0, this.mapSizes[4][0], rowC);
        this.copyStrided(sheet[0], this.blockPixels[5], 7260, this.mapSizes[5][0], rowC);
        sheet = (int[][]) null;

        sheet = new int[1][];
        this.loadPixels("/mc.s", 65, 65, sheet, 0, 1, -1, 0, true, false);
        this.backImage = Image.createRGBImage(sheet[0], 16, 16, true);
        sheet = (int[][]) null;
        this.loadBitmaps();

        this.columnHeight = new short[66];
        this.buildRoadSpans(12, 200, 32);
        this.clipTable = new short[66];
        this.columnTexX = new short[66];
        this.columnTextureIds = new byte[66];

        // Row 0 holds x and row 1 holds y of four corners: top-left, top-right, bottom-right,
        // bottom-left. Top is 20 + barHeight2 and bottom is screenHeight - bottomMargin -
        // barHeight2 - 1. These fields are read now, so later changes to them are not reflected.
        this.cursorPos = new int[2][4];
        this.cursorPos[0][0] = 0;
        this.cursorPos[1][0] = 20 + this.barHeight2;
        this.cursorPos[0][1] = this.canvasWidth;
        this.cursorPos[1][1] = 20 + this.barHeight2;
        this.cursorPos[0][2] = this.canvasWidth;
        this.cursorPos[1][2] = this.screenHeight - this.bottomMargin - this.barHeight2 - 1;
        this.cursorPos[0][3] = 0;
        this.cursorPos[1][3] = this.screenHeight - this.bottomMargin - this.barHeight2 - 1;
        this.initFrames();
        buildTrigTables();

        this.backPixels = new int[12936];
        this.drawBuffer = new int[17028];
    }

    /**
     * Releases what loadGraphics allocates. images, backImage and cursorPos are kept.
     */
    public void releaseGraphics() {
        backPixels = null;
        gridCells = (int[][]) null;
        drawBuffer = null;
        blockPixels = (int[][]) null;
        mapSizes = (byte[][]) null;
        boxPixels = (int[][]) null;
        boxSizes = (byte[][]) null;
        columnHeight = null;
        roadSpans = (byte[][]) null;
        clipTable = null;
        columnTexX = null;
        columnTextureIds = null;
        modelView = (int[][]) null;
        activeSprites = (short[][]) null;
        frames = (int[][][]) null;
        releaseFrames();
        clearTables2();
    }

    private void loadTileSets() {
        int[][] sheet = new int[1][];
        int rowH = 150;

        this.frames = new int[2][][];
        this.frames[0] = new int[5][];
        this.frames[1] = new int[3][];
        for (int idx = 0; idx < 5; idx++) {
            this.frames[0][idx] = new int[this.mapSizes[6][0] * this.mapSizes[6][1]];
            if (idx < 3) {
                this.frames[1][idx] = new int[this.mapSizes[7][0] * this.mapSizes[7][1]];
            }
        }

        this.loadPixels("/f.s", 229, 229, sheet, 0, 1, -1, 0, true, false);
        // Five frames sit side by side at multiples of mapSizes[6][0], 30 wide each in the
        // 150-wide sheet. The three in /wf.s follow the same pattern, 30 wide in a 90-wide sheet.
        this.copyStrided(sheet[0], this.frames[0][0], 0, this.mapSizes[6][0], rowH);
        this.copyStrided(sheet[0], this.frames[0][1], this.mapSizes[6][0], this.mapSizes[6][0], rowH);
        this.copyStrided(sheet[0], this.frames[0][2], this.mapSizes[6][0] * 2, this.mapSizes[6][0], rowH);
        this.copyStrided(sheet[0], this.frames[0][3], this.mapSizes[6][0] * 3, this.mapSizes[6][0], rowH);
        this.copyStrided(sheet[0], this.frames[0][4], this.mapSizes[6][0] * 4, this.mapSizes[6][0], rowH);
        sheet = (int[][]) null;
        sheet = new int[1][];
        this.loadPixels("/wf.s", 157, 157, sheet, 0, 1, -1, 0, true, false);
        int rowW = 90;
        this.copyStrided(sheet[0], this.frames[1][0], 0, this.mapSizes[7][0], rowW);
        this.copyStrided(sheet[0], this.frames[1][1], this.mapSizes[7][0], this.mapSizes[7][0], rowW);
        this.copyStrided(sheet[0], this.frames[1][2], this.mapSizes[7][0] * 2, this.mapSizes[7][0], rowW);
        sheet = (int[][]) null;
    }

    /**
     * slot must be 0 to 4. Entries 4 and 5 start as copies of sx and sy. Entries 2, 3 and 17
     * snapshot posX, cameraY and heading, cut to short. Entries 6 to 15 stay 0.
     */
    private void setSpriteInfo(byte slot, short sx, short sy, int rate) {
        this.activeSprites[slot] = new short[18];
        this.activeSprites[slot][0] = sx;
        this.activeSprites[slot][1] = sy;
        this.activeSprites[slot][2] = (short) this.posX;
        this.activeSprites[slot][3] = (short) this.cameraY;
        this.activeSprites[slot][4] = sx;
        this.activeSprites[slot][5] = sy;
        this.activeSprites[slot][16] = (short) rate;
        this.activeSprites[slot][17] = (short) this.heading;
    }

    private void loadBitmaps() {
        this.boxSizes = new byte[7][];
        this.boxSizes[0] = new byte[]{25, 50};
        this.boxSizes[1] = new byte[]{28, 50};
        this.boxSizes[2] = new byte[]{32, 50};
        this.boxSizes[3] = new byte[]{27, 50};
        this.boxSizes[4] = new byte[]{27, 39};
        this.boxSizes[5] = new byte[]{27, 21};
        this.boxSizes[6] = new byte[]{27, 10};
        // Width and height of each box as cut from /e.s. boxSizes rows 3 to 6 repeat entries 12 to
        // 15.
        byte[][] sizes = new byte[17][];
        sizes[0] = new byte[]{32, 50};
        sizes[1] = new byte[]{32, 50};
        sizes[2] = new byte[]{25, 50};
        sizes[3] = new byte[]{28, 50};
        sizes[4] = new byte[]{25, 22};
        sizes[5] = new byte[]{25, 22};
        sizes[6] = new byte[]{25, 22};
        sizes[7] = new byte[]{25, 22};
        sizes[8] = new byte[]{25, 22};
        sizes[9] = new byte[]{25, 22};
        sizes[10] = new byte[]{25, 22};
        sizes[11] = new byte[]{25, 22};
        sizes[12] = new byte[]{27, 50};
        sizes[13] = new byte[]{27, 39};
        sizes[14] = new byte[]{27, 21};
        sizes[15] = new byte[]{27, 10};
        int boxCount = 16;
        int[][] sheet = new int[1][];
        this.loadPixels("/e.s", 25, 25, sheet, 0, 1, -1, 0, true, false);
        int boxRow = 273;
        int[] copyBuf = new int[sheet[0].length];

        this.boxPixels = new int[boxCount][];
        for (int b = 0; b < boxCount; b++) {
            this.boxPixels[b] = new int[sizes[b][0] * sizes[b][1]];
        }

        this.copyStrided(sheet[0], this.boxPixels[0], 54, 32, boxRow);
        this.copyStrided(sheet[0], this.boxPixels[1], 241, 32, boxRow);
        this.copyStrided(sheet[0], this.boxPixels[2], 188, 25, boxRow);
        this.copyStrided(sheet[0], this.boxPixels[3], 213, 28, boxRow);
        this.copyStrided(sheet[0], this.boxPixels[4], 86, 25, boxRow);
        this.copyStrided(sheet[0], this.boxPixels[5], 111, 25, boxRow);
        this.copyStrided(sheet[0], this.boxPixels[6], 136, 25, boxRow);
        this.copyStrided(sheet[0], this.boxPixels[7], 161, 25, boxRow);
        // Offsets of 28 × 273 + x take boxes 8 to 11 from row 28, directly below boxes 4 to 7 in
        // the same columns.
        this.copyStrided(sheet[0], this.boxPixels[8], 28 * boxRow + 86, 25, boxRow);
        this.copyStrided(sheet[0], this.boxPixels[9], 28 * boxRow + 111, 25, boxRow);
        this.copyStrided(sheet[0], this.boxPixels[10], 28 * boxRow + 136, 25, boxRow);
        this.copyStrided(sheet[0], this.boxPixels[11], 28 * boxRow + 161, 25, boxRow);
        this.copyStrided(sheet[0], this.boxPixels[12], 0, 27, boxRow);
        this.copyStrided(sheet[0], this.boxPixels[13], boxRow * 11 + 27, 27, boxRow);
        this.copyStrided(sheet[0], this.boxPixels[14], boxRow * 29 + 189, 27, boxRow);
        this.copyStrided(sheet[0], this.boxPixels[15], boxRow * 40 + 219, 27, boxRow);

        // Both boxes are 32 × 50. From index 864 = 27 × 32 on, rows 27 onward of box 1 are
        // overwritten with box 0's.
        for (int p = 864; p < this.boxPixels[0].length; p++) {
            this.boxPixels[1][p] = this.boxPixels[0][p];
        }
        // 25 × 28 = 700 starts row 28 of the 25-wide box 2, so rows 28 onward become zero, i.e.
        // fully transparent. The cut falls on a row only while boxSizes[0][0] equals box 2's
        // width. Likewise boxSizes[1][0] must equal box 3's width, giving 28 × 28 = 784.
        for (int p = this.boxSizes[0][0] * 28; p < this.boxPixels[2].length; p++) {
            this.boxPixels[2][p] = 0;
        }

        for (int p = this.boxSizes[1][0] * 28; p < this.boxPixels[3].length; p++) {
            this.boxPixels[3][p] = 0;
        }
        sizes = (byte[][]) null;
        sheet = (int[][]) null;
        this.cursorRow = 0;
        this.cursorCol = 0;
        this.cursorStep = 23;
        this.cursorPhase = 23;
    }

    /**
     * Drops per-level data and zeroes the counts that index it. levelNames is nulled here, so
     * loadGraphics cannot run until it is set again.
     */
    private void clearData() {
        this.spriteCount = 0;
        this.colorIndex = 0;
        this.animCount = 0;
        this.cellTextureIds = null;
        this.tileFlags = null;
        this.faceTable = null;
        this.animB = null;
        this.animA = null;
        this.doorTiles = null;
        this.doorTimers = null;
        this.doorStates = null;
        this.doorPositions = null;
        this.actionQueue = null;
        this.actorTiles = null;
        this.activeIds = null;
        this.pathQueue = null;
        this.actorPositions = (short[][]) null;
        this.actorData = (int[][]) null;
        this.attackTable = (short[][]) null;
        this.elementIndex = null;
        this.lastHitTimes = null;
        this.elementKind = null;
        this.directionTable = (byte[][]) null;
        this.levelNames = null;
        this.actorHealth = null;
        this.actorSpeed = null;
    }

    /**
     * Restores play state only; loaded graphics and tables are untouched. difficulty, deadline and
     * flashDir go to -1, not 0, and startTime restarts from now.
     */
    public void resetGame() {
        this.posX = 0;
        this.cameraY = 0;
        this.dirState = 0;
        this.leftInput = 0;
        this.forwardInput = 0;
        this.fire = 0;
        this.currentTile = 0;
        this.gridBaseIndex = 0;
        this.heading = 0;
        this.delay = 0;
        this.elapsed = 0;
        this.difficulty = -1;
        this.continueLocked = false;
        this.direction = 0;
        this.deadline = -1L;
        this.cheatActive = false;
        this.carType = 0;
        this.startTime = System.currentTimeMillis();
        this.angle = 0;
        this.offsetY = 0;
        this.actionState = 0;
        this.ammoMode = 0;
        this.animFrame = 0;
        this.flashDir = -1;
        this.cursorMode = false;
    }

}
