/*
 * Loads packed image resources, turns their palette-indexed pixels into ARGB int arrays, and
 * builds the sprite, texture and lookup arrays used during play. loadGraphics drives most of the
 * loading: it reads each sheet with loadPixels, passes the sheet with an offset, width and sheet
 * width to copyStrided for each sprite, calls loadDecorationFrames and loadEnemySprites, then sets
 * up the play tables. releaseGraphics nulls what loadGraphics allocates. loadImage builds
 * full-screen 132×129 Images the same way through openResource and decodeSprite, using
 * pixelBuffers slots 8 and 9 as scratch. clearData drops per-level arrays and resetGame restores
 * play state; textureIds, overlayBases and textureOffsets must be set before loadGraphics runs.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Game canvas: loads sprite and tile images from resources, decodes pixel data, builds lookup
// tables, and resets or releases game state.
public class GameScreen extends GameCanvas implements Runnable {

    /**
     * Starts at -1 rather than 0.
     */
    private byte phase = -1;

    public int projectionDistance = 176;

    public int horizonDepth,
            billboardWidth;

    public Sprite[] clipNormals;

    public int curtainHeight;

    private int heading = 0;

    private int canvasWidth;

    private int horizon;

    private int screenHeight;

    private int posX = 0,
            cameraY = 0;

    /**
     * Indexed by texture id minus 10; each entry names the wallTextures cell that overlay ids 10
     * to 14 are blended onto.
     */
    private byte[] overlayBases;

    private short swayIndex,
            weaponOffsetY,
            weaponOffsetX;

    private int weaponLoweredY;

    private byte weaponState,
            levelOutcome;

    public int stepAngle;

    private byte bottomMargin,
            horizonShift;

    private short currentTile;

    public int weaponWidth;

    public byte difficulty;

    public int scoreShow = 0;

    private byte moveKey,
            turnKey,
            strafeKey,
            fireKey;

    /**
     * loadImage decodes into slot 8 or 9 and nulls that slot once the pixels are drawn into an
     * Image.
     */
    private int[][] pixelBuffers;

    public int[] tileTypes;

    public int[] mazePixels;

    /**
     * Fifteen cells of 1024 ints each, one 32×32 texture per cell, indexed by texture id.
     */
    public int[][] wallTextures;

    public short[] swayOffsets;

    public short[] swayHeights;

    public short[] columnHeights;

    public short[] columnDepths;

    public short[] columnTexX;

    public byte[] columnTextures;

    
    public byte[] doorHoldTimers,
            doorOffsets,
            doorStates,
            doorTextures,
            elementTypes;

    public byte elementCount;

    /**
     * Each row is a width and height pair; rows 0 to 5 size itemSprites and rows 6 and 7 size
     * decorationFrames.
     */
    public byte[][] spriteSizes;

    public short[] elementTiles,
            visibleElements,
            visibleProjectiles;

    public short[][] elementPositions;

    public int[][] elementDraw;

    /**
     * First index 0 holds five frames sized by spriteSizes[6]; index 1 holds three frames sized by
     * spriteSizes[7].
     */
    private int[][][] decorationFrames;

    private byte[] decorationSteps,
            decorationElements;

    private byte decorationCount;

    public byte[] cellEntityIds;

    public int pixelAngle;

    public short[] elementDepths;

    public short[] elementScales;

    public int[][] itemSprites,
            projectileSprites;

    /**
     * Five slots that stay null until spawnProjectile fills one with an 18-entry record.
     */
    public short[][] projectiles;

    public byte enemyCount;

    public short[] enemyIdx;

    /**
     * Width and height pairs read by loadEnemySprites to clear the lower rows of boxes 2 and 3.
     */
    public byte[][] enemyFrameSizes;

    /**
     * Sixteen ARGB boxes cut from the 273-wide /e.s sheet by loadEnemySprites.
     */
    public int[][] boxPixels;

    public short[][] enemyStats;

    public long[] enemyTimes;

    private byte[] enemyKinds;

    /**
     * Slot 0 is always three -1 entries, slot 1 is set only for the first level banner, and slot 2
     * is left null by initPlayTables.
     */
    private byte[][] messages;

    private short[] cursorCoords;

    private byte[][] continueLabels;

    /**
     * Filled once in loadGraphics from canvasWidth, screenHeight, bottomMargin and horizonShift as
     * they stand at that moment.
     */
    private int[][] viewCorners;

    /**
     * Byte positions of each texture in /g.s; entry 0 is the base, and the gap from it to another
     * entry is how many bytes loadPixels skips.
     */
    private int[] textureOffsets;

    private long startTime;

    private int elapsed;

    private boolean gameInMemory;

    private byte stage = 0;

    private int mazeMode;

    /**
     * Texture ids for the level, each below 15; loadGraphics loads them in this order.
     */
    private byte[] textureIds;

    private byte[][] directionTable;

    private byte spriteFrame,
            spritePhase,
            spriteLeft,
            spriteRight;

    /**
     * loadImage writes slots 4, 5 and 7, each holding a 132×129 Image or null.
     */
    private Image[] images;

    private byte weaponFrame;

    private byte weaponFrameStep;

    private boolean powerUpCharged;

    private long deadline;

    private byte shakeTicks;

    private byte shakePhase;

    private byte[] cellRegions;

    /**
     * Holds the time in milliseconds at which the level banner ends, or -1 when none is shown.
     */
    private long hideTime;

    private boolean mapOpen;

    private short mapCorner;

    private Image powerUpIcon;

    private int[] drawBuffer;

    public byte[][] sampleRows;

    /**
     * Argument 0 or below loads /m.s into images[4], after first dropping images[7] for -1 or
     * images[5] for -2. Argument 1 loads /co.s into images[7] and 2 loads /cr.s into images[5].
     * Any positive argument drops images[4] first, so 3 or more only clears that slot.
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
        // Stays 0 only for arguments above 2, which skip loading.
        if (load != 0) {
            try {
                // The resource holds a one-byte palette size, that many 16-bit palette entries,
                // then the sheet decodeSprite reads.
                DataInputStream stream = openResource(path);
                short[] table = new short[stream.readUnsignedByte()];

                for (int t = 0; t < table.length; t++) {
                    table[t] = stream.readShort();
                }

                // No cutting and frameWidth -1, so the whole sheet is decoded into
                // pixelBuffers[pixelIndex], allocated to sheet width × height.
                decodeSprite(stream, table, this.pixelBuffers, pixelIndex, 1, -1, 0, true, false);
                table = null;
                stream.close();
                stream = null;
                // drawRGB uses a scan length of 132 over 132×129 pixels, so the decoded sheet must
                // hold at least 132 × 129 = 17028 ints or the draw throws and the slot keeps its
                // new blank Image.
                this.images[imageIndex] = Image.createImage(132, 129);
                this.images[imageIndex].getGraphics().drawRGB(this.pixelBuffers[pixelIndex], 0, 132, 0, 0, 132, 129, false);
                // Freed at once; the pixels now live only in the Image.
                this.pixelBuffers[pixelIndex] = null;
            } catch (Exception e) {
                // Any failure is printed and the target slot keeps whatever it held, which is null
                // for a slot nulled above.
                e.printStackTrace();
            }
        }
    }

    private DataInputStream openResource(String resource) {
        DataInputStream stream = null;

        try {
            // getResourceAsStream returns null for a missing resource, and DataInputStream accepts
            // null, so that failure shows up only at the first read.
            stream = new DataInputStream(this.getClass().getResourceAsStream(resource));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stream;
    }

    /**
     * Reads a sheet width and height as shorts from the stream, then one palette index byte per
     * pixel. The stream must already be positioned past any palette, which the caller passes in
     * decoded.
     */
    private void decodeSprite(DataInputStream stream, short[] palette, int[][] pixels, int firstSlot, int frameCount, int frameWidth, int firstFrame, boolean allocate, boolean cutFrames) {
        int srcX = 0;
        int srcRow = 0;

        try {
            // The 16-bit values are read as signed shorts, so sheets wider or taller than 32767
            // become negative sizes.
            short sheetWidth = stream.readShort();
            short sheetHeight = stream.readShort();
            int stride = frameWidth == -1 ? sheetWidth : frameWidth;
            short rowStride = sheetWidth;
            int framePixels = stride * sheetHeight;
            int frameStart;

            // With allocate false the caller's buffers must already hold stride × sheetHeight
            // ints.
            if (allocate) {
                for (int r = 0; r < frameCount; r++) {
                    pixels[firstSlot + r] = new int[stride * sheetHeight];
                }
            }
            if (cutFrames) {
                // The whole sheet is expanded to palette values first so frames can be taken at
                // any column offset.
                short[] image = new short[sheetWidth * sheetHeight];

                for (int n = 0; n < image.length; n++) {
                    image[n] = palette[stream.readUnsignedByte()];
                }
                // Drops only the local reference; the caller's palette array is unchanged.
                palette = null;
                for (int r = 0; r < frameCount; r++) {
                    frameStart = (firstFrame + r) * stride;
                    int rowOff = 0;
                    // The output is stride pixels wide. When stride is narrower than the sheet,
                    // only the leftmost stride columns of each source row are taken. For a 64-wide
                    // sheet read with frameWidth 32, each output row gets 32 pixels and rowOff jumps by
                    // 64 at every wrap.
                    for (int c = 0; c < framePixels; c++) {
                        short p = image[frameStart + srcX + rowOff];
                        // Alpha is all or nothing: only an alpha nibble of 15 is opaque, every
                        // other value gives a fully transparent pixel.
                        int alpha = (p >> 12 & 0xF) == 15 ? 255 : 0;
                        // Each 4-bit colour nibble is shifted up four bits. For p = 0xF8C4 the
                        // result is 0xFF80C040; for p = 0x7FFF it is 0x00F0F0F0, transparent.
                        pixels[firstSlot + r][c] = alpha << 24 | (p >> 8 & 0xF) << 4 << 16 | (p >> 4 & 0xF) << 4 << 8 | (p & 0xF) << 4;
                        if (++srcX == stride) {
                            srcX = 0;
                            srcRow++;
                            rowOff = srcRow * rowStride;
                        }
                    }
                }
                image = null;
            } else {
                // This path writes only pixels[firstSlot] and ignores frameCount, firstFrame and
                // frameWidth. It fills sheetWidth × sheetHeight entries; callers pass frameWidth
                // -1, so the allocated buffer has exactly that size.
                int total = sheetWidth * sheetHeight;

                for (int c = 0; c < total; c++) {
                    short p = palette[stream.readUnsignedByte()];
                    int alpha = (p >> 12 & 0xF) == 15 ? 255 : 0;
                    pixels[firstSlot][c] = alpha << 24 | (p >> 8 & 0xF) << 4 << 16 | (p >> 4 & 0xF) << 4 << 8 | (p & 0xF) << 4;
                }
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * Same decoding as decodeSprite, but the method opens the resource itself, reads its palette,
     * and skips dataOffset - baseOffset bytes before the sheet header. Callers passing equal
     * offsets read the sheet directly after the palette; /h.s with 157 and 897 skips 740 bytes.
     */
    private void loadPixels(String path, int baseOffset, int dataOffset, int[][] pixels, int firstSlot, int frameCount, int frameWidth, int firstFrame, boolean allocate, boolean cutFrames) {
        int srcX = 0;
        int srcRow = 0;

        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
            // The palette size is one unsigned byte, so a palette has at most 255 entries and
            // every pixel byte must index inside it.
            int paletteSize = stream.readUnsignedByte();
            short[] palette = new short[paletteSize];

            for (int p = 0; p < paletteSize; p++) {
                palette[p] = stream.readShort();
            }
            stream.skipBytes(dataOffset - baseOffset);
            short sheetWidth = stream.readShort();
            short sheetHeight = stream.readShort();
            // loadGraphics passes 32 with buffers of 1024, so a texture sheet must be 32 rows
            // high; a taller one overruns the buffer and the exception is printed.
            int stride = frameWidth == -1 ? sheetWidth : frameWidth;
            short rowStride = sheetWidth;
            int framePixels = stride * sheetHeight;
            int frameStart;

            // With cutFrames false only pixels[firstSlot] is written, so allocate with frameCount
            // 1 is what the sheet readers in this class use.
            if (allocate) {
                for (int r = 0; r < frameCount; r++) {
                    pixels[firstSlot + r] = new int[stride * sheetHeight];
                }
            }
            if (cutFrames) {
                short[] image = new short[sheetWidth * sheetHeight];

                for (int n = 0; n < image.length; n++) {
                    image[n] = palette[stream.readUnsignedByte()];
                }
                palette = null;
                for (int r = 0; r < frameCount; r++) {
                    frameStart = (firstFrame + r) * stride;
                    int rowOff = 0;
                    for (int c = 0; c < framePixels; c++) {
                        short p = image[frameStart + srcX + rowOff];
                        int alpha = (p >> 12 & 0xF) == 15 ? 255 : 0;
                        pixels[firstSlot + r][c] = alpha << 24 | (p >> 8 & 0xF) << 4 << 16 | (p >> 4 & 0xF) << 4 << 8 | (p & 0xF) << 4;
                        if (++srcX == stride) {
                            srcX = 0;
                            srcRow++;
                            rowOff = srcRow * rowStride;
                        }
                    }
                }
                image = null;
            } else {
                int total = sheetWidth * sheetHeight;
                for (int c = 0; c < total; c++) {
                    short p = palette[stream.readUnsignedByte()];
                    int alpha = (p >> 12 & 0xF) == 15 ? 255 : 0;
                    pixels[firstSlot][c] = alpha << 24 | (p >> 8 & 0xF) << 4 << 16 | (p >> 4 & 0xF) << 4 << 8 | (p & 0xF) << 4;
                }
            }
            // Reached only on success; after an exception the stream is not closed here.
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also sets curtainHeight to 0. releaseMenuData releases the two tables but leaves curtainHeight.
     */
    private void initMenuData() {
        this.cursorCoords = new short[]{14, 11, 12, 25, 28, 42, 60, 78, 96, 114};
        // Four byte rows of differing lengths; each row must be read by its own length.
        this.continueLabels = new byte[4][];
        this.continueLabels[0] = new byte[]{8, 3, 16, 0, 47, 14, 10, 14, 13, 23, 5, 13, 0};
        this.continueLabels[1] = new byte[]{15, 14, 15, 27, 18, 14, 10, 44};
        this.continueLabels[2] = new byte[]{
                            13, 0, 23, 0, 18, 26, 47, 7, 0, 13, 14, 2, 14
                        };
        this.continueLabels[3] = new byte[]{
                            2, 5, 16, 13, 19, 18, 26, 17, 31, 47, 2, 47, 12, 5, 13, 30
                        };
        this.curtainHeight = 0;
    }

    private void releaseMenuData() {
        this.cursorCoords = (short[]) null;
        this.continueLabels = (byte[][]) null;
    }

    /**
     * Rebuilt on each call, so calling it again discards the previous message and sway arrays.
     */
    public void initPlayTables() {
        this.messages = new byte[3][];
        this.messages[0] = new byte[]{-1, -1, -1};
        // The banner is only made for mazeMode 1 at the very start of a level, when elapsed is
        // still 0.
        if (this.mazeMode == 1 && this.elapsed == 0) {
            this.messages[1] = new byte[]{19, 16, 14, 2, 5, 13, 26, 47, 47, 47};
            // stage + 1 is written as one or two digits, each as 32 + digit, into slots 8 and
            // 9. A single digit leaves slot 9 at its initial value. Values of 100 or more do not
            // fit.
            byte displayLevel = (byte) (this.stage + 1);
            // Stage 0 gives displayLevel 1, so slot 8 becomes 33 and slot 9 keeps 47; stage 11
            // gives 12, so slots 8 and 9 become 33 and 34.
            if (displayLevel < 10) {
                this.messages[1][8] = (byte) (32 + displayLevel % 10);
            } else {
                this.messages[1][8] = (byte) (32 + displayLevel / 10);
                this.messages[1][9] = (byte) (32 + displayLevel % 10);
            }
            // The banner stays up for 5000 ms from now.
            this.hideTime = System.currentTimeMillis() + 5000L;
        } else {
            this.hideTime = -1L;
        }
        // Both sway tables have 16 entries, so swayIndex must stay within 0 to 15.
        this.swayOffsets = new short[]{5, 5, 6, 6, 7, 8, 8, 9, 9, 9, 8, 8, 7, 6, 6, 5};
        this.swayHeights = new short[]{
            14, 14, 15, 16, 17, 17, 18, 18, 19, 18, 18, 17, 17, 16, 15, 14
        };
        // Starts at 4 here, while resetGame sets it to 0.
        this.swayIndex = 4;
    }

    /**
     * Undoes initPlayTables, which must run again before these arrays are read.
     */
    public void releasePlayTables() {
        this.messages = (byte[][]) null;
        this.swayOffsets = null;
        this.swayHeights = null;
    }

    public void loadGraphics() {
        this.wallTextures = new int[15][]; 
        // Entries below 10 decode straight into their cell. Entries 10 to 14 go into a temporary
        // strip and are blended with the cell named by overlayBases[entry - 10], so that cell must
        // be filled by an earlier entry. textureIds, overlayBases and textureOffsets must be set
        // beforehand, and an entry of 15 or more overflows wallTextures.
        for (int idx = 0; idx < this.textureIds.length; idx++) {
            // A repeated id gets a fresh buffer and is loaded again, replacing the earlier pixels.
            this.wallTextures[this.textureIds[idx]] = new int[1024];
            if (this.textureIds[idx] < 10) {
                this.loadPixels("/g.s", this.textureOffsets[0], this.textureOffsets[this.textureIds[idx]], this.wallTextures, this.textureIds[idx], 1, 32, 0, false, true);
            } else if (this.textureIds[idx] < 15) {
                // Overlay pixels are decoded into a scratch buffer, so only the blended result is
                // kept in the id's own cell.
                int[][] overlay = new int[1][1024];
                this.loadPixels("/g.s", this.textureOffsets[0], this.textureOffsets[this.textureIds[idx]], overlay, 0, 1, 32, 0, false, true);
                // Because cells 6 and 8 are filled only after this loop, an overlay based on 6 or
                // 8 sees them only if textureIds lists that base earlier.
                blendPixels(this.wallTextures[this.overlayBases[this.textureIds[idx] - 10]], overlay[0], this.wallTextures[this.textureIds[idx]]);
                overlay = (int[][]) null;
            }
        }

        // Cells 6 and 8 are loaded on every call, whether or not textureIds lists them.
        this.wallTextures[6] = new int[1024];
        this.wallTextures[8] = new int[1024];
        this.loadPixels("/g.s", this.textureOffsets[0], this.textureOffsets[6], this.wallTextures, 6, 1, 32, 0, false, true);
        this.loadPixels("/g.s", this.textureOffsets[0], this.textureOffsets[8], this.wallTextures, 8, 1, 32, 0, false, true);
        // Projectile slots start empty on every load.
        this.projectiles = new short[5][];
        // The first value is both the base and the offset of the item sheet; the second lies 740
        // bytes past it, where the projectile sheet starts.
        int[] itemSheetOffsets = new int[]{157, 897};

        // Entries 0 to 5 size itemSprites, 6 and 7 the decorationFrames of loadDecorationFrames, which must
        // therefore run after this table is built.
        this.spriteSizes = new byte[8][];
        // Item 0, 1 and 2 widths 11, 9 and 12 sum to 32, the full item sheet width, so they sit
        // side by side at x 0, 11 and 20.
        this.spriteSizes[0] = new byte[]{11, 23};
        this.spriteSizes[1] = new byte[]{9, 23};
        this.spriteSizes[2] = new byte[]{12, 23};
        this.spriteSizes[3] = new byte[]{21, 83};
        this.spriteSizes[4] = new byte[]{92, 60};
        this.spriteSizes[5] = new byte[]{100, 37};
        this.spriteSizes[6] = new byte[]{30, 42};
        this.spriteSizes[7] = new byte[]{30, 40};
        // Items 3 to 5 are sized here but only filled later from /s.s.
        this.itemSprites = new int[6][];
        for (int idx = 0; idx < this.itemSprites.length; idx++) {
            this.itemSprites[idx] = new int[this.spriteSizes[idx][0] * this.spriteSizes[idx][1]];
        }

        // Sheets go through a one-slot array because loadPixels writes into an int[][] slot.
        int[][] sheet = new int[1][];
        this.loadPixels("/h.s", itemSheetOffsets[0], itemSheetOffsets[0], sheet, 0, 1, -1, 0, true, false);
        int itemSheetWidth = 32;
        this.copyStrided(sheet[0], this.itemSprites[0], 0, this.spriteSizes[0][0], itemSheetWidth);
        this.copyStrided(sheet[0], this.itemSprites[1], this.spriteSizes[0][0], this.spriteSizes[1][0], itemSheetWidth);
        this.copyStrided(sheet[0], this.itemSprites[2], this.spriteSizes[0][0] + this.spriteSizes[1][0], this.spriteSizes[2][0], itemSheetWidth);
        sheet = (int[][]) null;

        this.loadDecorationFrames();

        // Each projectile frame is 10×10, which is why the buffers hold 100 ints.
        this.projectileSprites = new int[3][0];
        for (int frame = 0; frame < this.projectileSprites.length; frame++) {
            this.projectileSprites[frame] = new int[100];
        }

        sheet = new int[1][];
        this.loadPixels("/h.s", itemSheetOffsets[0], itemSheetOffsets[1], sheet, 0, 1, -1, 0, true, false);
        int projectileSheetWidth = 30;
        // Three 10-wide frames at x 0, 10 and 20 in the 30-wide sheet.
        this.copyStrided(sheet[0], this.projectileSprites[0], 0, 10, projectileSheetWidth);
        this.copyStrided(sheet[0], this.projectileSprites[1], 10, 10, projectileSheetWidth);
        this.copyStrided(sheet[0], this.projectileSprites[2], 20, 10, projectileSheetWidth);
        sheet = (int[][]) null;

        sheet = new int[1][];
        this.loadPixels("/s.s", 63, 63, sheet, 0, 1, -1, 0, true, false);
        // Item 3 starts at x 100 and is 21 wide, reaching the sheet's right edge at 121.
        int largeItemSheetWidth = 121;
        this.copyStrided(sheet[0], this.itemSprites[3], 100, this.spriteSizes[3][0], largeItemSheetWidth);
        this.copyStrided(sheet[0], this.itemSprites[4], 0, this.spriteSizes[4][0], largeItemSheetWidth);
        // 7260 is 60 × 121, so item 5 starts at x 0 on row 60, just below the 60-row-high item 4.
        this.copyStrided(sheet[0], this.itemSprites[5], 7260, this.spriteSizes[5][0], largeItemSheetWidth);
        sheet = (int[][]) null;

        sheet = new int[1][];
        this.loadPixels("/mc.s", 65, 65, sheet, 0, 1, -1, 0, true, false);
        // createRGBImage needs at least 16 × 16 = 256 ints in the decoded sheet.
        this.powerUpIcon = Image.createRGBImage(sheet[0], 16, 16, true);
        sheet = (int[][]) null;
        this.loadEnemySprites();

        // The per-column arrays are all 66 entries long and must stay the same length.
        this.columnHeights = new short[66];
        this.buildSampleRows(12, 200, 32);
        this.columnDepths = new short[66];
        this.columnTexX = new short[66];
        this.columnTextures = new byte[66];

        // Row 0 holds x and row 1 holds y of four corners: top-left, top-right, bottom-right,
        // bottom-left. Top is 20 + horizonShift and bottom is screenHeight - bottomMargin -
        // horizonShift - 1. These fields are read now, so later changes to them are not reflected.
        this.viewCorners = new int[2][4];
        // Corners run clockwise from top-left, with x in row 0 and y in row 1.
        this.viewCorners[0][0] = 0;
        this.viewCorners[1][0] = 20 + this.horizonShift;
        this.viewCorners[0][1] = this.canvasWidth;
        this.viewCorners[1][1] = 20 + this.horizonShift;
        this.viewCorners[0][2] = this.canvasWidth;
        this.viewCorners[1][2] = this.screenHeight - this.bottomMargin - this.horizonShift - 1;
        this.viewCorners[0][3] = 0;
        this.viewCorners[1][3] = this.screenHeight - this.bottomMargin - this.horizonShift - 1;
        // Play tables are built here, so a fresh loadGraphics also resets messages, sway tables
        // and hideTime.
        this.initPlayTables();
        buildTrigTables();

        // Both large buffers are allocated last, after all sheet scratch arrays have been dropped.
        this.mazePixels = new int[12936];
        this.drawBuffer = new int[17028];
    }

    /**
     * Releases what loadGraphics allocates. images, powerUpIcon and viewCorners are kept.
     */
    public void releaseGraphics() {
        // pixelBuffers and the image slots from loadImage are left as they are.
        mazePixels = null;
        wallTextures = (int[][]) null;
        drawBuffer = null;
        itemSprites = (int[][]) null;
        spriteSizes = (byte[][]) null;
        boxPixels = (int[][]) null;
        enemyFrameSizes = (byte[][]) null;
        columnHeights = null;
        sampleRows = (byte[][]) null;
        columnDepths = null;
        columnTexX = null;
        columnTextures = null;
        projectileSprites = (int[][]) null;
        projectiles = (short[][]) null;
        decorationFrames = (int[][][]) null;
        // The sway and message tables go too, so they are only usable again after initPlayTables.
        releasePlayTables();
        releaseTrigTables();
    }

    /**
     * Needs spriteSizes already built, since every frame buffer is sized from rows 6 and 7.
     */
    private void loadDecorationFrames() {
        int[][] sheet = new int[1][];
        int type6SheetWidth = 150;

        this.decorationFrames = new int[2][][];
        this.decorationFrames[0] = new int[5][];
        this.decorationFrames[1] = new int[3][];
        // One loop allocates both sets: five 30×42 frames for set 0, and 30×40 frames for set 1
        // only while frame is below 3.
        for (int frame = 0; frame < 5; frame++) {
            this.decorationFrames[0][frame] = new int[this.spriteSizes[6][0] * this.spriteSizes[6][1]];
            if (frame < 3) {
                this.decorationFrames[1][frame] = new int[this.spriteSizes[7][0] * this.spriteSizes[7][1]];
            }
        }

        // The /f.s sheet follows its palette directly, so both offsets are 229 and nothing is
        // skipped.
        this.loadPixels("/f.s", 229, 229, sheet, 0, 1, -1, 0, true, false);
        // Five frames sit side by side at multiples of spriteSizes[6][0], 30 wide each in the
        // 150-wide sheet. The three in /wf.s follow the same pattern, 30 wide in a 90-wide sheet.
        this.copyStrided(sheet[0], this.decorationFrames[0][0], 0, this.spriteSizes[6][0], type6SheetWidth);
        this.copyStrided(sheet[0], this.decorationFrames[0][1], this.spriteSizes[6][0], this.spriteSizes[6][0], type6SheetWidth);
        this.copyStrided(sheet[0], this.decorationFrames[0][2], this.spriteSizes[6][0] * 2, this.spriteSizes[6][0], type6SheetWidth);
        this.copyStrided(sheet[0], this.decorationFrames[0][3], this.spriteSizes[6][0] * 3, this.spriteSizes[6][0], type6SheetWidth);
        this.copyStrided(sheet[0], this.decorationFrames[0][4], this.spriteSizes[6][0] * 4, this.spriteSizes[6][0], type6SheetWidth);
        sheet = (int[][]) null;
        sheet = new int[1][];
        // The /wf.s sheet likewise starts right after its palette at 157.
        this.loadPixels("/wf.s", 157, 157, sheet, 0, 1, -1, 0, true, false);
        int type7SheetWidth = 90;
        this.copyStrided(sheet[0], this.decorationFrames[1][0], 0, this.spriteSizes[7][0], type7SheetWidth);
        this.copyStrided(sheet[0], this.decorationFrames[1][1], this.spriteSizes[7][0], this.spriteSizes[7][0], type7SheetWidth);
        this.copyStrided(sheet[0], this.decorationFrames[1][2], this.spriteSizes[7][0] * 2, this.spriteSizes[7][0], type7SheetWidth);
        sheet = (int[][]) null;
    }

    /**
     * Fills one of the five projectile slots with a fresh 18-short record; slot must be 0 to 4 and
     * loadGraphics must have created the slot array.
     */
    private void spawnProjectile(byte slot, short sx, short sy, int shooter) {
        // A new array each time, so entries 6 to 15 start at zero.
        this.projectiles[slot] = new short[18];
        // The start point goes in both 0-1 and 4-5, so both pairs match at spawn time.
        this.projectiles[slot][0] = sx;
        this.projectiles[slot][1] = sy;
        // posX and cameraY are narrowed to short, which wraps values outside -32768 to 32767.
        this.projectiles[slot][2] = (short) this.posX;
        this.projectiles[slot][3] = (short) this.cameraY;
        this.projectiles[slot][4] = sx;
        this.projectiles[slot][5] = sy;
        // The shooter and the current heading are stored alongside the coordinates.
        this.projectiles[slot][16] = (short) shooter;
        this.projectiles[slot][17] = (short) this.heading;
    }

    /**
     * Builds the 16 enemy boxes from one 273-wide sheet, then reshapes some of them and resets the
     * sprite animation fields.
     */
    private void loadEnemySprites() {
        this.enemyFrameSizes = new byte[7][];
        this.enemyFrameSizes[0] = new byte[]{25, 50};
        this.enemyFrameSizes[1] = new byte[]{28, 50};
        this.enemyFrameSizes[2] = new byte[]{32, 50};
        this.enemyFrameSizes[3] = new byte[]{27, 50};
        this.enemyFrameSizes[4] = new byte[]{27, 39};
        this.enemyFrameSizes[5] = new byte[]{27, 21};
        this.enemyFrameSizes[6] = new byte[]{27, 10};
        // Width and height of each box as cut from /e.s. enemyFrameSizes rows 3 to 6 repeat entries 12 to
        // 15.
        byte[][] frameSizes = new byte[17][];
        frameSizes[0] = new byte[]{32, 50};
        frameSizes[1] = new byte[]{32, 50};
        frameSizes[2] = new byte[]{25, 50};
        frameSizes[3] = new byte[]{28, 50};
        frameSizes[4] = new byte[]{25, 22};
        frameSizes[5] = new byte[]{25, 22};
        frameSizes[6] = new byte[]{25, 22};
        frameSizes[7] = new byte[]{25, 22};
        frameSizes[8] = new byte[]{25, 22};
        frameSizes[9] = new byte[]{25, 22};
        frameSizes[10] = new byte[]{25, 22};
        frameSizes[11] = new byte[]{25, 22};
        frameSizes[12] = new byte[]{27, 50};
        frameSizes[13] = new byte[]{27, 39};
        frameSizes[14] = new byte[]{27, 21};
        frameSizes[15] = new byte[]{27, 10};
        // Only the first 16 of the 17 frameSizes slots are filled, and this count keeps the loops
        // to those.
        int frameCount = 16;
        int[][] sheet = new int[1][];
        // The /e.s sheet follows its palette directly, so both offsets are 25.
        this.loadPixels("/e.s", 25, 25, sheet, 0, 1, -1, 0, true, false);
        int sheetWidth = 273;

        this.boxPixels = new int[frameCount][];
        for (int frame = 0; frame < frameCount; frame++) {
            this.boxPixels[frame] = new int[frameSizes[frame][0] * frameSizes[frame][1]];
        }

        this.copyStrided(sheet[0], this.boxPixels[0], 54, 32, sheetWidth);
        this.copyStrided(sheet[0], this.boxPixels[1], 241, 32, sheetWidth);
        this.copyStrided(sheet[0], this.boxPixels[2], 188, 25, sheetWidth);
        this.copyStrided(sheet[0], this.boxPixels[3], 213, 28, sheetWidth);
        // Boxes 4 to 7 are 25-wide neighbours on row 0 at x 86, 111, 136 and 161.
        this.copyStrided(sheet[0], this.boxPixels[4], 86, 25, sheetWidth);
        this.copyStrided(sheet[0], this.boxPixels[5], 111, 25, sheetWidth);
        this.copyStrided(sheet[0], this.boxPixels[6], 136, 25, sheetWidth);
        this.copyStrided(sheet[0], this.boxPixels[7], 161, 25, sheetWidth);
        // Boxes 8 to 11 take the same x positions 28 rows lower, at offset 28 × 273 plus x.
        this.copyStrided(sheet[0], this.boxPixels[8], 28 * sheetWidth + 86, 25, sheetWidth);
        this.copyStrided(sheet[0], this.boxPixels[9], 28 * sheetWidth + 111, 25, sheetWidth);
        this.copyStrided(sheet[0], this.boxPixels[10], 28 * sheetWidth + 136, 25, sheetWidth);
        this.copyStrided(sheet[0], this.boxPixels[11], 28 * sheetWidth + 161, 25, sheetWidth);
        this.copyStrided(sheet[0], this.boxPixels[12], 0, 27, sheetWidth);
        // Box 13 starts at row 11, x 27; boxes 14 and 15 at rows 29 and 40.
        this.copyStrided(sheet[0], this.boxPixels[13], sheetWidth * 11 + 27, 27, sheetWidth);
        this.copyStrided(sheet[0], this.boxPixels[14], sheetWidth * 29 + 189, 27, sheetWidth);
        this.copyStrided(sheet[0], this.boxPixels[15], sheetWidth * 40 + 219, 27, sheetWidth);

        // 864 is 27 × 32, so rows 27 onward of box 1 become copies of box 0; both are 32×50 = 1600
        // ints, so indexes match.
        for (int p = 864; p < this.boxPixels[0].length; p++) {
            this.boxPixels[1][p] = this.boxPixels[0][p];
        }
        // 25 × 28 = 700 starts row 28 of the 25-wide box 2, so rows 28 onward become zero, i.e.
        // fully transparent. The cut falls on a row only while enemyFrameSizes[0][0] equals box 2's
        // width. Likewise enemyFrameSizes[1][0] must equal box 3's width, giving 28 × 28 = 784.
        for (int p = this.enemyFrameSizes[0][0] * 28; p < this.boxPixels[2].length; p++) {
            this.boxPixels[2][p] = 0;
        }

        for (int p = this.enemyFrameSizes[1][0] * 28; p < this.boxPixels[3].length; p++) {
            this.boxPixels[3][p] = 0;
        }
        // Drops the size table and sheet so only the cut boxes stay allocated.
        frameSizes = (byte[][]) null;
        sheet = (int[][]) null;
        // Animation state restarts with every sprite load.
        this.spriteFrame = 0;
        this.spritePhase = 0;
        this.spriteLeft = 23;
        this.spriteRight = 23;
    }

    /**
     * Drops per-level data and zeroes the counts that index it. textureIds is nulled here, so
     * loadGraphics cannot run until it is set again.
     */
    private void clearData() {
        // The counts are zeroed along with the arrays they index.
        this.elementCount = 0;
        this.enemyCount = 0;
        this.decorationCount = 0;
        this.cellEntityIds = null;
        this.tileTypes = null;
        this.cellRegions = null;
        this.decorationElements = null;
        this.decorationSteps = null;
        this.doorHoldTimers = null;
        this.doorOffsets = null;
        this.doorStates = null;
        this.doorTextures = null;
        this.elementTypes = null;
        this.elementTiles = null;
        this.visibleElements = null;
        this.visibleProjectiles = null;
        this.elementPositions = (short[][]) null;
        this.elementDraw = (int[][]) null;
        this.enemyStats = (short[][]) null;
        this.enemyIdx = null;
        this.enemyTimes = null;
        this.enemyKinds = null;
        this.directionTable = (byte[][]) null;
        this.textureIds = null;
        this.elementDepths = null;
        this.elementScales = null;
    }

    /**
     * Restores play state only; loaded graphics and tables are untouched. difficulty, deadline and
     * shakePhase go to -1, not 0, and startTime restarts from now.
     */
    public void resetGame() {
        // Position, input keys, heading and sway go back to zero.
        this.posX = 0;
        this.cameraY = 0;
        this.turnKey = 0;
        this.moveKey = 0;
        this.strafeKey = 0;
        this.fireKey = 0;
        this.currentTile = 0;
        this.mapCorner = 0;
        this.heading = 0;
        this.swayIndex = 0;
        this.elapsed = 0;
        this.difficulty = -1;
        this.gameInMemory = false;
        this.levelOutcome = 0;
        this.deadline = -1L;
        this.powerUpCharged = false;
        this.shakeTicks = 0;
        // startTime restarts from the current clock, so elapsed timing counts from this reset.
        this.startTime = System.currentTimeMillis();
        this.weaponOffsetX = 0;
        this.weaponOffsetY = 0;
        this.weaponState = 0;
        this.weaponFrameStep = 0;
        this.weaponFrame = 0;
        this.shakePhase = -1;
        this.mapOpen = false;
    }

}
