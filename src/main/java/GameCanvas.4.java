import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class GameCanvas extends FullCanvas implements Runnable {
    private static final int[] palette = { -1384932, -1524961, -1524961, -3827454,
            -1384932, -3827454, -1524961, -8487403 };
    public int screenWidth2 = 176;
    public short[][] backgroundData;
    public Sprite[] sprites;
    public Sprite[] buttons;
    public Sprite[] entities;
    public int[][] faceIndices;
    private int heading = 0;
    private int posX = 0;
    private int posY = 0;
    private byte[] dataBuffer;
    private byte difficulty;
    private byte direction;
    private short energy;
    private short baseX;
    private short baseC;
    private int cellIndex;
    private byte state;
    private byte auxPhase;
    public int stepCount;
    public DirectGraphics directGraphics;
    private short currentTile;
    public int columnW;
    public int rowH;
    public byte buildMode;
    public byte loadPhase;
    public int frames = 0;
    private byte coins2;
    private byte keys;
    private byte ammo;
    private int timer;
    public int mapRows;
    public int mapCols;
    public byte armor2;
    public int[] tileCells;
    public short[] backBuffer2;
    public short[][] tileColumns;
    public short[][] tileFrames;
    public short[][] mapOffsets;
    public byte[] levelUnlocks;
    public short[] columnCache;
    public short[] colorBuf;
    public byte[] elementScales;
    public byte[] elementScales2;
    public byte[] elementPositions;
    public byte[] elementLimits;
    public byte enemyCount;
    public byte[] elementTypes;
    public short[] elementTiles;
    public short[] elemCells;
    public short[] chaserPos;
    public short[][] elementPositions3;
    public int[][] elementPositions2;
    private byte[] elementFrames;
    private byte[] elementStates;
    private byte[] midiKeyFrequencies;
    private byte[] altLightTable;
    private byte randomItemCount;
    public byte[] cellEntityIds;
    public short[] elementSizeScale;
    public short[] elementOffsets;
    public byte elementCount;
    public short[] enemyIdx;
    public long[] enemyTimes;
    private byte[] enemyStates;
    public short[][] colorTable;
    private int[] mapIds;
    private int gameMode;
    private int currentLevel = -1;
    private short bonusTime;
    private int elapsed;
    private byte overlayState;
    private byte lastMenu = -1;
    private byte nextState;
    private boolean dirty;
    private byte stage = 0;
    private int fillColor;
    private int animFrame;
    private byte[] collisionFlags;
    private short pauseTimer;
    private short coins;
    private short healthRegen;
    private short ammoCount;
    private short gravity;
    private short combo;
    private byte lives2;
    private boolean debugMode;
    private boolean pathCrossing;
    private boolean keyItemPresent;
    private Hashtable entityPoints;
    private Hashtable cellOwnerMap;
    private long lastUpdate;
    private byte bufferState;
    private byte[][] cameraOffsets;
    private byte lastDir2;
    private byte lastDir;
    private byte[] pathBuf;
    private byte currentBank;
    private boolean invulnerable;
    private long deadline;
    private byte[] cellStates;
    private RecordStore recordStore = null;
    private byte[] cellTypes;
    public byte[][] sampleRows;

    /**
     * This opens the store, creating it if needed, and returns true only if it already has a
     * record. The store is left open, so callers must call closeLevelStore.
     */
    private boolean openLevelStore() throws RecordStoreException {
        boolean hasRecords = false;
        try {
            recordStore = RecordStore.openRecordStore("curLevelInfo", true);
            if (recordStore.getNumRecords() > 0) {
                hasRecords = true;
            }
        } catch (RecordStoreNotFoundException ex) {
            ex.printStackTrace();
        }
        return hasRecords;
    }

    private void closeLevelStore() throws RecordStoreException {
        try {
            recordStore.closeRecordStore();
            System.gc();
        } catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The store is closed before deletion because deleteRecordStore fails on an open store. A
     * store with no records is left in place.
     */
    private void deleteLevelStore() {
        try {
            boolean exists = openLevelStore();
            closeLevelStore();
            if (exists) {
                RecordStore.deleteRecordStore("curLevelInfo");
                recordStore = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean loadSave() {
        boolean exists = false;
        try {
            exists = openLevelStore();
            if (exists) {
                // Field order and widths must match saveLevel exactly, 24 bytes in all. On an
                // exception, the fields read so far are kept and the method still reports whether
                // a record existed.
                byte[] buff = recordStore.getRecord(1);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(buff);
                DataInputStream dis = new DataInputStream(byteIn);
                stage = dis.readByte();

                lastUpdate = dis.readLong();
                ammoCount = dis.readShort();
                combo = dis.readShort();
                gravity = dis.readShort();

                difficulty = dis.readByte();
                pathBuf[1] = dis.readByte();
                pathBuf[4] = dis.readByte();
                bonusTime = dis.readShort();
                lives2 = dis.readByte();
                for (int j = 0; j < 3; j++) {
                    levelUnlocks[j] = dis.readByte();
                }
                dis.close();
                byteIn.close();
                buff = null;
            }
            closeLevelStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return exists;
    }

    private void saveLevel() {
        try {
            openLevelStore();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // This must stay in the same order as loadSave.
            dos.writeByte(stage);
            dos.writeLong(lastUpdate);
            dos.writeShort(ammoCount);
            dos.writeShort(combo);
            dos.writeShort(gravity);
            dos.writeByte(difficulty);
            dos.writeByte(pathBuf[1]);
            dos.writeByte(pathBuf[4]);
            dos.writeShort(bonusTime);
            dos.writeByte(lives2);
            for (int j = 0; j < 3; j++) {
                dos.writeByte(levelUnlocks[j]);
            }
            dos.flush();
            byte buff[] = baos.toByteArray();
            // The first addRecord in a fresh store gets id 1, which loadSave reads, and later
            // saves overwrite it.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(buff, 0, buff.length);

            } else {
                recordStore.setRecord(1, buff, 0, buff.length);

            }
            dos.close();
            baos.close();
            buff = null;
            closeLevelStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param filename
     */
    public void loadMap(String filename) {
        DataInputStream dis = new DataInputStream(this.getClass()
                .getResourceAsStream(filename));

        // This is half of a 128-unit cell, so element positions land on cell centres.
        int i = 64;
        Random r = new Random();
        debugMode = false;
        pathCrossing = false;
        keyItemPresent = false;
        if (entityPoints == null) {
            entityPoints = new Hashtable();
        } else {
            entityPoints.clear();
        }

        if (cellOwnerMap == null) {
            cellOwnerMap = new Hashtable();
        } else {
            cellOwnerMap.clear();
        }

        if (collisionFlags != null) {
            collisionFlags = null;
        }
        if (cellTypes != null) {
            cellTypes = null;
        }

        try {
            // These must be read before tileIndexAt, which uses mapRows and mapCols.
            mapRows = dis.readByte();
            mapCols = dis.readByte();

            posX = dis.readShort();
            posY = dis.readShort();
            heading = dis.readShort();

            currentTile = tileIndexAt(posX, posY);

            short entryCount = dis.readShort();
            armor2 = dis.readByte();
            enemyCount = dis.readByte();
            elementCount = dis.readByte();
            byte flagCount = dis.readByte();
            collisionFlags = new byte[flagCount];

            for (int j = 0; j < flagCount; j++) {
                collisionFlags[j] = dis.readByte();
            }

            dataBuffer = null;
            dataBuffer = new byte[dis.readByte()];

            // two 4-bit values are packed in each byte
            for (int j = 0; j < dataBuffer.length; j++) {
                byte k = dis.readByte();
                dataBuffer[j] = (byte) (k >> 4 & 15);
                // With an odd count, the low nibble of the last byte is dropped. A count of 3
                // reads two bytes.
                if (++j < dataBuffer.length) {
                    dataBuffer[j] = (byte) (k & 15);
                }
            }

            // From here on, enemyCount covers both -3 and -20 cells. ti indexes all of them, while
            // ei indexes only the -20 ones, which use the elementCount-sized arrays.
            enemyCount += elementCount;

            tileCells = new int[mapRows * mapCols];
            cellEntityIds = new byte[mapRows * mapCols];
            cellStates = new byte[mapRows * mapCols];
            cellTypes = new byte[mapRows * mapCols];

            // These arrays exist only when armor2 > 0. Each -15 cell takes one slot through l, so
            // a map with a -15 cell needs a positive armor2.
            if (armor2 > 0) {
                elementScales = new byte[armor2];
                elementScales2 = new byte[armor2];
                elementPositions = new byte[armor2];
                elementLimits = new byte[armor2];
            }

            chaserPos = new short[5];

            for (int j = 0; j < chaserPos.length; j++) {
                chaserPos[j] = -1;
            }

            if (enemyCount > 0) {
                elemCells = new short[enemyCount];
                elementTypes = new byte[enemyCount];
                elementTiles = new short[enemyCount];
                elementSizeScale = new short[enemyCount];
                elementOffsets = new short[enemyCount];
                elementPositions2 = new int[enemyCount][5];
                elementPositions3 = new short[2][enemyCount];

                if (elementCount > 0) {
                    enemyIdx = new short[elementCount];
                    enemyTimes = new long[elementCount];
                    enemyStates = new byte[elementCount];
                }

                for (int j = 0; j < elemCells.length; j++) {
                    elemCells[j] = -1;
                }

            }

            for (int j = 0; j < elementCount; j++) {
                enemyStates[j] = 0;
            }

            // -1 marks an empty cell, and every cell not listed in the file keeps it.
            for (int j = 0; j < tileCells.length; j++) {
                tileCells[j] = -1;
            }

            int l = 0;
            int ti = 0;
            int ei = 0;

            // each entry: low 10 bits cell index, next 5 bits negated cell type
            for (int z = 0; z < entryCount; z++) {
                // The low 10 bits give cells 0 to 1023, and types range from 0 to -31. For
                // example, 0x3C05 gives cell 5 with type -15.
                short s = dis.readShort();
                short k = (short) (s & 1023);
                short type = (short) -(s >> 10 & 31);
                if (type == -2) {
                    short packed = dis.readShort();
                    // The three 5-bit fields of packed go to bits 16, 8 and 0, and the low five
                    // bits of the next byte go to bits 24. A -2 cell therefore holds a
                    // non-negative value, unlike every other type.
                    tileCells[k] = (packed >> 10 & 31) << 16 | (packed >> 5 & 31) << 8 | packed & 31;
                    tileCells[k] |= (dis.readByte() & 31) << 24;

                } else {
                    tileCells[k] = type;
                    short test = (short) dis.readByte();
                    // Every entry other than -2 carries one more byte, test. For -15, a test of 0
                    // gives a limit of 6 and 1 gives 8; other values leave the limit at 0.
                    if (tileCells[k] == -15) {
                        switch (test) {
                        case 0:
                            elementLimits[l] = 6;
                            break;

                        case 1:
                            elementLimits[l] = 8;
                            break;
                        }
                        elementPositions[l] = 8;
                        elementScales2[l] = 64;
                        cellEntityIds[k] = (byte) l;
                        ++l;
                    } else if (tileCells[k] == -3 || tileCells[k] == -20) {
                        // Cell k is column k % mapRows and row k / mapRows. Positions are centred
                        // on the map at 128 units per cell, with y growing upward. With mapRows =
                        // mapCols = 8 and k = 10, x = (2 - 4) * 128 + 64 = -192 and y = (4 - 1) *
                        // 128 - 64 = 320, and tileIndexAt(-192, 320) gives 10 back.
                        elementPositions3[0][ti] = (short) ((k % mapRows - (mapRows >> 1))
                                * 128 + i);
                        elementPositions3[1][ti] = (short) (((mapCols >> 1) - k / mapRows) * 128 - i);
                        elementTiles[ti] = k;

                        elementTypes[ti] = (byte) test;
                        if (tileCells[k] == -20) {
                            enemyIdx[ei] = (short) ti;
                            cellEntityIds[k] = (byte) ei;
                            ++ei;
                            if (test < 2 && !pathCrossing) {
                                pathCrossing = true;
                            }
                            // debugMode was cleared at the top of this method, so only test == 4
                            // decides here.
                            if (test > 1 && !debugMode && test == 4) {
                                keyItemPresent = true;
                            }
                        } else if (test != 6 && test != 7) {
                            cellEntityIds[k] = (byte) ti;
                        } else {
                            // Types 6 and 7 on -3 cells become -40 cells and take the next
                            // randomItemCount slot instead of their element index.
                            cellEntityIds[k] = randomItemCount;
                            randomItemCount++;
                            tileCells[k] = -40;
                        }
                        ++ti;
                    }

                }

            }

            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("load map");

        }
        // This runs even if reading the map threw part way through.
        if (randomItemCount > 0) {
            elementFrames = new byte[randomItemCount];
            elementStates = new byte[randomItemCount];

            int o = 0;
            for (int j = 0; j < enemyCount; j++) {
                if (elementTypes[j] == 6 || elementTypes[j] == 7) {
                    if (elementTypes[j] == 6) {
                        // The remainder of nextInt is smaller in magnitude than the length, so
                        // after Math.abs the index is 0 to length - 1. elementStates maps each
                        // random slot back to its element index.
                        elementFrames[o] = (byte) Math.abs(r.nextInt()
                                % midiKeyFrequencies.length);

                    } else {
                        elementFrames[o] = (byte) Math.abs(r.nextInt()
                                % altLightTable.length);

                    }
                    elementStates[o] = (byte) j;
                    ++o;
                }
            }

        }

        // For each nibble j, tileColumns[10 + j] becomes base column dataBuffer[j] (0 to 15), with
        // the opaque pixels of tileFrames[j] painted over it.
        for (int j = 0; j < dataBuffer.length; j++) {
            mergeTiles(tileColumns[dataBuffer[j]], tileFrames[j],
                    tileColumns[10 + j]);
        }
        labelRegions();
        markRegion(currentTile);
    }

    /**
     * @param x
     * @param y
     * @return
     */
    private short tileIndexAt(int x, int y) {
        // This inverts the element placement in loadMap. It shifts a map-centred position into a
        // non-negative range and divides by 128 per cell. y is flipped, so row 0 holds the largest
        // y.
        int xx = x + (mapRows << 6);
        int yy = (mapCols << 6) - y;

        return (short) ((mapRows * (yy >> 7)) + (xx >> 7));
    }

    public void stepLevel(boolean b) {
        boolean test = true;
        byte old = difficulty;
        short fole[][] = null;
        // This cycles difficulty through 1 and 2, skipping locked slots; slot 1 also needs energy
        // > 0. Leaving the range either way wraps to 0, and 0 is only reached through this wrap.
        do {
            if (b) {
                ++difficulty;
            } else {
                --difficulty;
            }
            if (difficulty == 3 || difficulty < 0) {
                difficulty = 0;
                test = false;

            } else if (levelUnlocks[difficulty] != -1
                    && (difficulty > 1 || difficulty == 1 && energy > 0)) {
                test = false;

            }

        } while (test);

        if (old != -1) {

            colorTable = (short[][]) null;

        }

        // 3770 = 58 × 65, one buffer of columnW × rowH.
        if (difficulty == 0) {
            colorTable = new short[1][3770];
            columnW = 58;
            rowH = 65;

            loadSprites("/w.s", mapIds[0], mapIds[0], colorTable, 0, 1, -1, 0,
                    false, false);

        } else if (difficulty == 2) {
            colorTable = new short[3][];
            columnW = cameraOffsets[0][0];
            rowH = cameraOffsets[0][1];
            colorTable[0] = new short[cameraOffsets[0][0]
                    * cameraOffsets[0][1]];
            colorTable[1] = new short[cameraOffsets[1][0]
                    * cameraOffsets[1][1]];
            colorTable[2] = new short[cameraOffsets[2][0]
                    * cameraOffsets[2][1]];

            fole = new short[1][];

            loadSprites("/w.s", mapIds[0], mapIds[1], fole, 0, 1, -1, 0, true,
                    false);

            // The three slices are taken side by side, each starting where the previous widths
            // end.
            copyRows(fole[0], colorTable[0], 0, cameraOffsets[0][0], 142);

            copyRows(fole[0], colorTable[1], cameraOffsets[0][0],
                    cameraOffsets[1][0], 142);

            copyRows(fole[0], colorTable[2],
                    cameraOffsets[0][0] + cameraOffsets[1][0],
                    cameraOffsets[2][0], 142);

            fole = (short[][]) null;

        } else if (difficulty == 1) {
            energy = (short) (pathBuf[1] + pathBuf[4]);
            // 3763 = 71 × 53, per half.
            colorTable = new short[2][3763];
            columnW = 71;
            rowH = 53;

            fole = new short[1][];

            loadSprites("/w.s", mapIds[0], mapIds[2], fole, 0, 1, -1, 0, true,
                    false);

            // 142 is twice columnW, matching two 71-wide slices taken at offsets 71 and 0.
            copyRows(fole[0], colorTable[0], columnW, columnW, 142);
            copyRows(fole[0], colorTable[1], 0, columnW, 142);

            fole = (short[][]) null;

        }

        lastDir2 = 0;
        lastDir = 0;

        cellIndex = rowH;

        baseX = (short) cellIndex;
        // + binds tighter than <<. With rowH 65 this is (16 + 1) << 1 = 34, and with 53 it is (13
        // + 1) << 1 = 28.
        baseC = (short) ((baseX >> 2) + (baseX % 8 != 0 ? 1 : 0) << 1);

    }

    public void allocateBuffers() {
        backBuffer2 = null;
        columnCache = null;
        colorBuf = null;

        // 20384 = 208 × 98, matching the stride and row clamp in fillTileRow.
        backBuffer2 = new short[20384];
        columnCache = new short[104];
        colorBuf = new short[104];

    }

    /**
     * Pixels of b whose top nibble is 15 win, and all others come from a. a and b must be at least
     * as long as c.
     */
    public void mergeTiles(short[] a, short[] b, short[] c) {
        for (int i = 0; i < c.length; i++) {
            if ((b[i] >> 12 & 15) == 15) {
                c[i] = b[i];
            } else {
                c[i] = a[i];
            }
        }
    }

    /**
     * Draws a vertically scaled column from both ends toward the middle,
     * copying only opaque source pixels (top nibble 15) combined with colorMask.
     */
    public void drawScaledColumn(int x, int startRow, int srcOffset, int height,
            int bank, short[][] src, int srcStride, int srcHeight, short[] dst,
            int colorMask, int dstStride) {
        // step is in 8.8 fixed point: source rows per destination row, times 256. With srcHeight
        // 64 and height 128, step is 128, half a source row per output row. height must be
        // non-zero.
        int step = (srcHeight << 8) / height;
        int top = 0;
        int bottom = step * (height - 1);
        int endRow = startRow + height - 1;
        int topIndex = x + startRow * dstStride;
        int bottomIndex = x + endRow * dstStride;
        int half = height >> 1;
        // Rows are filled from both ends toward the middle, and the loop runs half + 1 times, so
        // some middle rows are written from both sides. Row r samples source row (r * step) >> 8
        // from either end, so the overlap writes the same pixel.
        while (half >= 0) {
            int topSrc = srcOffset + (top >> 8) * srcStride;
            int bottomSrc = srcOffset + (bottom >> 8) * srcStride;
            // Pixels whose top nibble is not 15 are skipped, so the destination pixel keeps its
            // value.
            if ((src[bank][topSrc] >> 12 & 15) == 15) {
                dst[topIndex] = (short) (src[bank][topSrc] | colorMask);
            }
            if ((src[bank][bottomSrc] >> 12 & 15) == 15) {
                dst[bottomIndex] = (short) (src[bank][bottomSrc] | colorMask);
            }
            topIndex += dstStride;
            bottomIndex -= dstStride;
            half--;
            top += step;
            bottom -= step;
        }
    }

	public void fillTileRow(int col, int modeStartRow, int type1,
			int modeHeight, byte mapValue, short[][] tileColumns) {
		int i;
		int lastRow = modeStartRow + modeHeight - 1;
		int spike;
		int modeFirstIndex;
		int bLastIndex;

		int startIndex2 = 0;
		int endIndex2 = 0;
		int bottomStart = 0;
		int bottomEnd = 0;

		// This is computed from the height before the cap below, so sampleRows needs an entry for
		// every height passed in; a height of 12 selects entry 0.
		modeFirstIndex = modeHeight - 12 >> 1;

		spike = 0;

		if (modeStartRow <= 0) {
			spike = 0;
			modeStartRow = 0;
		}
		// The back buffer holds 98 rows of 208, so the last row is 97 and the height is capped at
		// 98.
		if (lastRow >= 97) {
			lastRow = 97;

		}

		if (modeHeight > 98) {
			modeHeight = 98;

		}

		// row offset: row * 208 (row << 7 + row << 6 + row << 4)
		startIndex2 = col + ((modeStartRow << 7) + (modeStartRow << 6)
				+ (modeStartRow << 4));

		endIndex2 = col + ((lastRow << 7) + (lastRow << 6) + (lastRow << 4));

		bLastIndex = modeHeight - 1;

		// Each pass fills two rows at the top and two at the bottom, with each pixel doubled into
		// col and col + 1, and moves 416 = 2 × 208 from each end. sampleRows entries are shifted
		// left by 5, a stride of 32 in the tile column.
		for (i = spike; i <= bLastIndex + 1; i += 2, bLastIndex -= 2) {
			// An index error is printed and the loop goes on. The indices are not advanced for
			// that pass, so the next pass writes the same rows.
			try {
				bottomStart = type1
						+ (sampleRows[modeFirstIndex][i] << 5);

				bottomEnd = type1
						+ (sampleRows[modeFirstIndex][bLastIndex] << 5);
				backBuffer2[startIndex2] = tileColumns[mapValue][bottomStart];

				backBuffer2[startIndex2 + 1] = tileColumns[mapValue][bottomStart];

				backBuffer2[endIndex2] = tileColumns[mapValue][bottomEnd];

				backBuffer2[endIndex2 + 1] = tileColumns[mapValue][bottomEnd];

				bottomStart = type1
						+ (sampleRows[modeFirstIndex][i + 1] << 5);

				bottomEnd = type1
						+ (sampleRows[modeFirstIndex][bLastIndex - 1] << 5);

				backBuffer2[startIndex2 + 208] = tileColumns[mapValue][bottomStart];
				backBuffer2[startIndex2 + 208 + 1] = tileColumns[mapValue][bottomStart];

				backBuffer2[endIndex2 - 208] = tileColumns[mapValue][bottomEnd];
				backBuffer2[endIndex2 - 208 + 1] = tileColumns[mapValue][bottomEnd];

				startIndex2 += 416;
				endIndex2 -= 416;

			} catch (Exception e) {
				e.printStackTrace();
				System.out
						.println(sampleRows[modeFirstIndex]
								+ " !!!!!!!!!!!!!!!!!!" + bottomStart + "  "
								+ bottomEnd + "  " + tileColumns[mapValue]
								+ mapValue);
			}

		}

	}

    public void hideNotify() {
        ammo = 0;
        coins2 = 0;
        keys = 0;
        lastMenu = -6;
        bufferState = 1;
        nextState = 7;
    }

    private void advancePhase(int phase) {
        if (phase >= 2) {
            gameMode = 2;
            buildMode = -1;
            fillColor = 0;
            // Phase 2 gives auxPhase 1, and higher phases give -1.
            auxPhase = (byte) (phase == 2 ? 1 : -1);
            initHud();
        } else if (phase == 1) {

            gameMode = 0;
            currentLevel = 0;
            lastUpdate += (long) elapsed;
            overlayState = -3;
            currentBank = 2;
        } else if (phase == 0) {
            releaseHud();
            // stage is incremented before saveLevel, so the record stores the stage about to be
            // loaded.
            stage++;
            healthRegen = 0;
            coins = 0;

            pauseTimer = 0;
            bufferState = 1;
            // There are stages 0 to 6. Finishing stage 6 wraps to 0 and clears progress instead of
            // saving.
            if (stage < 7) {
                saveLevel();
                overlayState = -5;
                updateState(0);
                gameMode = 1;
                currentLevel = 1;
                overlayState = -1;
            } else {
                stage = 0;
                overlayState = -5;
                clearLevelData();
                resetProgress();
                updateState(-1);

                overlayState = -1;

            }
        }
    }

    private int rotateDir(int dir, boolean clockwise) {
        // Adding 3 turns one step back without a negative remainder, so dir 0 counter-clockwise
        // gives 3.
        return clockwise ? (dir + 1) % 4 : (dir + 3) % 4;
    }

    private void updateState(int mode) {
        // Mode 0 frees everything and loads the stage data first. Any mode >= 0 then rebuilds the
        // scene when animFrame is 1. Negative modes only free resources, and only when animFrame
        // is non-zero.
        if (mode >= 0) {
            if (mode == 0) {

                releaseMemory();
                freeResources();
                clearLevelData();
                resetProgress();

                releaseResources();

                System.gc();

                if (animFrame == 1) {

                    // Stage 3 loads "3.m".
                    loadMap(Integer.toString(stage) + ".m");
                    initEnemies();
                } else {
                    loadPhase = 2;
                    startLevel();

                }

                dirty = true;
            }
            if (animFrame == 1) {
                loadPhase = 0;
                allocBuffers();
                initScene();

                projectElements();

                computeRayColumns();

            }
        } else if (animFrame != 0) {

            freeResources();
        }
    }

    public void initDefaults() {

        mapOffsets = new short[3][1];

        pathBuf = new byte[6];
        // pathBuf[1] and pathBuf[4] add up to energy. pathBuf[2] caps pathBuf[1], and pathBuf[3]
        // caps pathBuf[4].
        pathBuf[0] = 30;
        pathBuf[1] = 8;
        pathBuf[2] = 8;
        pathBuf[3] = 56;
        pathBuf[4] = 0;
        energy = (short) pathBuf[1];

        mapOffsets[0][0] = 40;
        mapOffsets[1][0] = 30;
        mapOffsets[2][0] = 60;

        // Slot 0 stays 0 while slots 1 and 2 start at -1, which marks them locked.
        levelUnlocks = new byte[3];
        for (int i = 1; i < levelUnlocks.length; i++) {
            levelUnlocks[i] = -1;
        }
    }

    private boolean applyPickup(int idx) {
        boolean applied = false;
        byte type = elementTypes[idx];
        int add = -1;

        Short s = new Short((short) idx);
        byte slot = 0;

        switch (type) {

        case 0:
            // Both fields change under the canvas monitor, so code that synchronizes on this never
            // sees one without the other. 15000 ms is 15 seconds.
            synchronized (this) {
                invulnerable = true;
                deadline = System.currentTimeMillis() + 15000L;
                applied = true;
            }
            break;
        case 1:
            if (bonusTime < 100) {

                // For example, 80 becomes 130 and is clipped to 100. At 100, nothing is applied.
                bonusTime += 50;
                if (bonusTime > 100) {
                    bonusTime = 100;
                }
                applied = true;

            }
            break;
        case 2:
            if (bonusTime < 100) {
                bonusTime = 100;
                applied = true;
            }
            break;
        case 3:
            if (state == 0) {
                short au;
                // A stored amount for this element is used once and then removed; otherwise
                // pathBuf[2] is the amount.
                if (entityPoints.containsKey(s)) {
                    au = (Short) entityPoints.get(s);
                    add = 1;
                } else {
                    au = (short) pathBuf[2];
                }

                // This applies only while the combined value is below the combined cap. Any excess
                // over pathBuf[2] spills into pathBuf[4], which is capped by pathBuf[3]. For
                // example, pathBuf[1] = 5 with cap 8 and amount 8 gives pathBuf[1] = 8 and adds 5
                // to pathBuf[4].
                if (pathBuf[1] + pathBuf[4] < pathBuf[2] + pathBuf[3]) {
                    pathBuf[1] += au;
                    if (pathBuf[1] > pathBuf[2]) {
                        pathBuf[4] += (byte) (pathBuf[1] - pathBuf[2]);
                        pathBuf[1] = pathBuf[2];
                    }
                    if (pathBuf[4] > pathBuf[3]) {
                        pathBuf[4] = pathBuf[3];
                    }
                    if (energy == 0) {
                        state = 1;
                        lastDir = 1;
                    }
                    energy = (short) (pathBuf[1] + pathBuf[4]);
                    applied = true;
                    if (add == 1) {
                        entityPoints.remove(s);
                    }
                }
            }
            break;
        // Type 4 falls through to 5, giving slots 1 and 2. A locked slot unlocks, and if it is
        // above the current difficulty, state 2 records it in direction.
        case 4:

        case 5:
            slot = (byte) (type - 3);
            if (levelUnlocks[slot] == -1 && state == 0) {
                if (difficulty < slot) {
                    state = 2;
                    direction = slot;
                }
                levelUnlocks[slot] = 1;
                applied = true;

            }
            break;

        }

        // Only live elements below type 6 on a cell still marked -3 are consumed, so -20 cells
        // stay. A cell listed in cellOwnerMap turns back into a -15 cell with its stored id and
        // reset values; otherwise it becomes empty.
        if (applied && elementTypes[idx] != -1 && elementTypes[idx] < 6
                && tileCells[elementTiles[idx]] == -3) {
            coins++;
            gravity++;
            elementTypes[idx] = -1;
            s = null;
            s = new Short(elementTiles[idx]);
            if (cellOwnerMap.containsKey(s)) {
                tileCells[elementTiles[idx]] = -15;
                cellEntityIds[elementTiles[idx]] = (Byte) cellOwnerMap
                        .remove(s);
                elementScales2[cellEntityIds[elementTiles[idx]]] = 1;
                elementPositions[cellEntityIds[elementTiles[idx]]] = 2;
                elementScales[cellEntityIds[elementTiles[idx]]] = 120;

            } else {

                tileCells[elementTiles[idx]] = -1;
            }

        }
        s = null;
        return applied;
    }

}
