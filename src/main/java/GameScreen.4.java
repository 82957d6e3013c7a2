/*
 * Loads a level from a binary resource into shared tile, door, actor and enemy arrays, then labels
 * connected open areas and marks the area reachable from the start tile. loadMap runs first; it
 * fills tileTypes, cellEntityIds, actorPositions and elementIndex, which initEnemyStats, floodFill
 * and markRegion then read. A small progress record lives in the RMS store "curLevelInfo".
 * hasSavedLevel opens that store into recordStore, and every caller must close it again through
 * closeRecordStore. saveProgress and loadProgress share one fixed field layout. cycleWeapon picks
 * the next usable weapon slot and rebuilds its frame images, while buildSummaryText fills view
 * corners and glyph arrays, including an hours, minutes and seconds readout.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class GameScreen extends GameCanvas implements Runnable {
   /**
    * These public sprite and buffer fields are shared with drawing code; the methods shown here
    * set their sizes and contents.
    */
   public Sprite[] billboards;
   public Sprite[] clipNormals;
   public Sprite[] faceVertices;
   private boolean[] hitFlags;
   /**
    * heading, posX and posY come from the map header. posX and posY are world coordinates with the
    * origin at the map centre, which tileIndex turns into a tile.
    */
   private int heading = 0;
   private int canvasWidth;
   private int screenHeight;
   private int posX = 0;
   private int posY = 0;
   private byte[] overlayBases;
   private byte weapon;
   private byte pendingWeapon;
   private short ammoLeft;
   private short weaponOffsetY;
   private short weaponOffsetX;
   private int weaponLoweredY;
   public int stepAngle;
   /**
    * The lower two view corners sit this far above the bottom of the screen.
    */
   private byte bottomMargin;
   private short currentTile;
   public int weaponWidth;
   public int weaponHeight;
   private int stepCount;
   public int mapWidth;
   public int mapHeight;
   public byte doorCount;
   /**
    * One entry per tile. Negative values are flags: -1 open (the default), -3 element, -15 door,
    * -20 enemy, -40 animated decoration. Non-negative values are packed wall texture ids.
    */
   public int[] tileTypes;
   public int[] backPixels;
   public short[][] weaponDamage;
   public byte[] weaponOwned;
   public short[] columnDepths;
   public short[] columnTexX;
   /**
    * The four door arrays are indexed by the door slot that loadMap stores in cellEntityIds for
    * -15 tiles.
    */
   public byte[] doorHoldTimers;
   public byte[] doorOffsets;
   public byte[] doorStates;
   public byte[] doorTextures;
   /**
    * After loadMap this count covers both plain elements and enemies, because the enemy count is
    * added to the header value.
    */
   public byte elementCount;
   public byte[] elementTypes;
   public short[] actorTiles;
   public short[] activeIds;
   public short[] visibleProjectiles;
   /**
    * Row 0 holds world x and row 1 holds world y for each element, at the centre of its tile.
    */
   public short[][] actorPositions;
   public int[][] elementDraw;
   private byte[] decorationSteps;
   private byte[] decorationElements;
   private byte[] frameSeqA;
   private byte[] frameSeqB;
   private byte decorationCount;
   /**
    * What the per-tile id means depends on tileTypes: a door slot for -15, an enemy slot for -20,
    * a decoration slot for -40, and an element index for -3.
    */
   public byte[] cellEntityIds;
   public short[] elementDepths;
   public short[] elementScales;
   public byte enemyCount;
   /**
    * Maps each enemy slot to its index in the element arrays.
    */
   public short[] elementIndex;
   /**
    * Holds 15 shorts per enemy, filled by initEnemyStats.
    */
   public short[][] enemyStats;
   public long[] enemyTimes;
   private byte[] enemyKinds;
   public int[][] weaponPixels;
   /**
    * Row 0 holds x and row 1 holds y of four corners. It must be allocated as at least [2][4]
    * before buildSummaryText runs.
    */
   private int[][] viewCorners;
   private byte[][] summaryText;
   private int[] weaponOffsets;
   private int screenKind = -1;
   private short health;
   private int elapsed;
   private byte modeFlag;
   private byte stage = 0;
   private byte[] textureIds;
   private byte[][] diagonalOffsets;
   private short totalScore;
   private short totalItems;
   private short totalKills;
   private byte lives;
   private boolean debugMode;
   private boolean hasWeakEnemy;
   private boolean hasBoss;
   private Hashtable storedAmmo;
   private Hashtable coveredDoors;
   private byte[] endingTitle;
   private byte[] endingHeading;
   private String message;
   private long totalTime;
   private byte[][] weaponFrameSizes;
   private byte weaponFrame;
   private byte weaponFrameStep;
   private Image[][] frameImages;
   private byte[] ammo;
   private byte[] enemyTypesPresent;
   /**
    * Region label per tile from markEnclosedTiles. Walls and doors hold -2.
    */
   private byte[] cellRegions;
   private RecordStore recordStore = null;
   /**
    * Starts zeroed. markRegion treats 0 as unvisited and writes a negative mark over every tile it
    * reaches.
    */
   private byte[] mapMarks;

   /**
    * The corners go clockwise from the top left, at y 20, across the full canvas width.
    */
   private void buildSummaryText() {
      viewCorners[0][0] = 0;
      viewCorners[1][0] = 20;
      viewCorners[0][1] = canvasWidth;
      viewCorners[1][1] = 20;
      viewCorners[0][2] = canvasWidth;
      viewCorners[1][2] = screenHeight - bottomMargin;
      viewCorners[0][3] = 0;
      viewCorners[1][3] = screenHeight - bottomMargin;

      summaryText = new byte[8][];
      summaryText[0] = new byte[]{2, 16, 5, 12, 31, 47, 8, 3, 16, 27, 44};
      summaryText[1] = new byte[]{12, 8, 17, 17, 8, 31, 47, 15, 16, 14, 9, 4, 5, 13, 0};
      summaryText[2] = new byte[]{15, 16, 14, 18, 8, 2, 13, 8, 10, 8};
      summaryText[3] = new byte[]{15, 16, 5, 4, 12, 5, 18, 27};
      summaryText[4] = new byte[]{14, 23, 10, 8};
      summaryText[5] = new byte[]{19, 16, 14, 2, 5, 13, 26, 47};
      summaryText[6] = new byte[]{12, 8, 17, 17, 8, 31, 47, 15, 16, 14, 2, 0, 11, 5, 13, 0};
      // The last entry is a time template of seven glyphs. The digit positions are 0, 2 to 3 and 5
      // to 6, and each digit d is stored as 32 + d.
      summaryText[7] = new byte[]{32, 44, 32, 32, 44, 32, 32};
      int count = 0;
      int divisor = 3600;
      // Before stage 7 the value comes from elapsed, and from stage 7 on from totalTime. Either
      // way it is in milliseconds.
      int seconds = (int)((stage < 7?(long)elapsed:this.totalTime) / 1000L);

      // writes the hours, minutes and seconds digits as glyph indices into the last entry
      for(int pos = 0; count < 3; ++count) {
         // Hours get a single digit through % 10, so 10 hours and more wrap around. For example,
         // 3725 seconds gives hour 1, then 125 % 3600 = 125 gives minutes 0 and 2, then 125 % 60 =
         // 5 gives seconds 0 and 5.
         if(count == 0) {
            summaryText[7][pos] = (byte)(32 + seconds / divisor % 10);
            pos += 2;
         } else {
            summaryText[7][pos] = (byte)(32 + seconds / divisor / 10);
            summaryText[7][pos + 1] = (byte)(32 + seconds / divisor % 10);
            pos += 3;
         }

         seconds %= divisor;
         divisor /= 60;
      }

   }

   /**
    * buildSummaryText allocates summaryText again, but it relies on viewCorners still existing.
    */
   private void releaseSummaryText() {
      this.summaryText = (byte[][])null;
      // At stage 7 the ending texts are released as well.
      if(this.stage == 7) {
         this.endingTitle = null;
         this.endingHeading = null;
         this.message = null;
      }

   }

   /**
    * A weapon of -1 means none. cycleWeapon then has no frame images to free. ammo and weaponOwned
    * must be allocated again before loading or saving progress.
    */
   private void clearWeaponData() {
      this.weaponDamage = (short[][])null;
      this.ammo = null;
      this.weaponOwned = null;
      this.weapon = -1;
      this.pendingWeapon = -1;
   }

   /**
    * Copies a rectangle out of a row-major source into dest. It takes rowLength values, then jumps
    * to the next row stride values on, starting at offset, until dest is full. For example, offset
    * 5, rowLength 3 and stride 10 read source 5, 6, 7, 15, 16, 17 and so on. On an exception it
    * prints the failing index and leaves the rest of dest unwritten.
    */
   private void copyStrided(int[] source, int[] dest, int offset, int rowLength, int stride) {
      int col = 0;
      int row = 0;
      int rowOffset = 0;

      try {
         for(int i = 0; i < dest.length; ++i) {
            dest[i] = source[offset + col + rowOffset];
            ++col;
            if(col == rowLength) {
               col = 0;
               ++row;
               rowOffset = row * stride;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("length = " + source.length + " index = " + (offset + col + rowOffset));
      }

   }

   /**
    * Needs loadMap first, which supplies elementIndex, elementTypes, actorPositions and
    * cellRegions. Element types outside 0 to 4 leave slots 0 to 3 and 14 at zero.
    */
   private void initEnemyStats() {
      this.enemyStats = new short[this.enemyCount][15];

      for(int enemy = 0; enemy < this.enemyCount; ++enemy) {
         switch(this.elementTypes[this.elementIndex[enemy]]) {
         case 0:
            this.enemyStats[enemy][0] = 60;
            this.enemyStats[enemy][1] = 20;
            this.enemyStats[enemy][2] = 20;
            this.enemyStats[enemy][3] = 50;
            this.enemyStats[enemy][14] = 40;
            break;
         case 1:
            this.enemyStats[enemy][0] = 100;
            this.enemyStats[enemy][1] = 25;
            this.enemyStats[enemy][2] = 20;
            this.enemyStats[enemy][3] = 50;
            this.enemyStats[enemy][14] = 55;
            break;
         case 2:
            this.enemyStats[enemy][0] = 140;
            this.enemyStats[enemy][1] = 30;
            this.enemyStats[enemy][2] = 20;
            this.enemyStats[enemy][3] = 40;
            this.enemyStats[enemy][14] = 70;
            break;
         case 3:
            this.enemyStats[enemy][0] = 200;
            this.enemyStats[enemy][1] = 40;
            this.enemyStats[enemy][2] = 25;
            this.enemyStats[enemy][3] = 40;
            this.enemyStats[enemy][14] = 85;
            break;
         case 4:
            this.enemyStats[enemy][0] = 1000;
            this.enemyStats[enemy][1] = 40;
            this.enemyStats[enemy][2] = 25;
            this.enemyStats[enemy][3] = 40;
            this.enemyStats[enemy][14] = 100;
            break;
         default:
            break;
         }

         // Slot 4 gets the current wall-clock second modulo 4, so its value is from 0 to 3.
         this.enemyStats[enemy][4] = (short)(System.currentTimeMillis() / 1000L % 4L);
         this.enemyStats[enemy][5] = -1;
         this.enemyStats[enemy][6] = -1;
         this.enemyStats[enemy][8] = -1;
         // Slot 12 stores the region label of the enemy's starting tile, found by turning its
         // world position back into a tile index.
         this.enemyStats[enemy][12] = this.cellRegions[this.tileIndex(this.actorPositions[0][this.elementIndex[enemy]], this.actorPositions[1][this.elementIndex[enemy]])];
      }

      // Four diagonal (x, y) offsets of ±50, one for each quadrant.
      this.diagonalOffsets = new byte[4][2];
      this.diagonalOffsets[0][0] = 50;
      this.diagonalOffsets[0][1] = 50;
      this.diagonalOffsets[1][0] = 50;
      this.diagonalOffsets[1][1] = -50;
      this.diagonalOffsets[2][0] = -50;
      this.diagonalOffsets[2][1] = -50;
      this.diagonalOffsets[3][0] = -50;
      this.diagonalOffsets[3][1] = 50;
   }

   /**
    * Recursive fill over the 8 neighbours. Each neighbour still at -1 takes the label, and the
    * fill continues from it. For example, start 25 on a map 10 wide is column 5, row 2, so columns
    * 4 to 6 and rows 1 to 3 are scanned. The bounds test runs before cells[idx] is read, because
    * idx can point outside the row for x -1 or x equal to mapWidth.
    */
   private void floodFill(byte[] cells, int start, byte label) {
      int minX = start % this.mapWidth - 1;
      int maxX = minX + 3;
      int minY = start / this.mapWidth - 1;
      int maxY = minY + 3;
      cells[start] = label;

      for(int y = minY; y < maxY; ++y) {
         for(int x = minX; x < maxX; ++x) {
            int idx = y * this.mapWidth + x;
            if(y >= 0 && x >= 0 && x < this.mapWidth && y < this.mapHeight && idx != start && cells[idx] == -1) {
               this.floodFill(cells, idx, label);
            }
         }
      }

   }

   /**
    * Spreads over the 8 neighbours from the given tile. Negative-type tiles, doors included, are
    * marked and spread from. Non-negative wall tiles get -2 and stop the spread, so the walls
    * bounding the reachable area are marked too.
    */
   private void markRegion(int tile) {
      int minX = tile % this.mapWidth - 1;
      int maxX = minX + 3;
      int minY = tile / this.mapWidth - 1;
      int maxY = minY + 3;
      // The cellEntityIds value is read as an element index only when the tile type is -3, which
      // matches how loadMap fills that id.
      if(this.tileTypes[tile] == -3 && this.elementTypes[this.cellEntityIds[tile]] == 8) {
         this.mapMarks[tile] = -3;
      } else if(this.tileTypes[tile] == -15) {
         this.mapMarks[tile] = -15;
      } else {
         this.mapMarks[tile] = -1;
      }

      for(int y = minY; y < maxY; ++y) {
         for(int x = minX; x < maxX; ++x) {
            int idx = y * this.mapWidth + x;
            if(y >= 0 && x >= 0 && x < this.mapWidth && y < this.mapHeight && idx != tile && this.mapMarks[idx] == 0) {
               if(this.tileTypes[idx] < 0) {
                  this.markRegion(idx);
               } else {
                  this.mapMarks[idx] = -2;
               }
            }
         }
      }

   }

   /**
    * Open tiles other than doors start at -1. Walls and doors get -2, so doors split open space
    * into separate regions. Each untouched -1 tile starts a new fill, and labels count up from 0.
    */
   private void markEnclosedTiles() {
      byte label = 0;

      for(int i = 0; i < this.cellRegions.length; ++i) {
         if(this.tileTypes[i] < 0 && this.tileTypes[i] != -15) {
            this.cellRegions[i] = -1;
         } else {
            this.cellRegions[i] = -2;
         }
      }

      for(int i = 0; i < this.cellRegions.length; ++i) {
         if(this.cellRegions[i] == -1) {
            this.floodFill(this.cellRegions, i, label);
            ++label;
         }
      }

   }

   /**
    * Creates the store if it is missing and leaves it open in recordStore. The result is true when
    * the store holds at least one record.
    */
   private boolean hasSavedLevel() throws RecordStoreException {
      boolean found = false;

      try {
         this.recordStore = RecordStore.openRecordStore("curLevelInfo", true);
         if(this.recordStore.getNumRecords() > 0) {
            found = true;
         }
      } catch (RecordStoreNotFoundException e) {
         e.printStackTrace();
      }

      return found;
   }

   private void closeRecordStore() throws RecordStoreException {
      try {
         this.recordStore.closeRecordStore();
      } catch (RecordStoreNotOpenException e) {
         e.printStackTrace();
      }

   }

   /**
    * The store is closed before it is deleted, because RMS refuses to delete a store that is still
    * open.
    */
   private void deleteSave() {
      boolean exists = false;

      try {
         exists = this.hasSavedLevel();
         this.closeRecordStore();
         if(exists) {
            RecordStore.deleteRecordStore("curLevelInfo");
            this.recordStore = null;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * The result is true when a record existed and was read. Record id 1 is the id addRecord gives
    * the first record in a new store, which is the one saveProgress writes.
    */
   private boolean loadProgress() {
      boolean found = false;

      try {
         found = this.hasSavedLevel();
         if(found) {
            byte[] record = this.recordStore.getRecord(1);
            ByteArrayInputStream buffer = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(buffer);
            // The field order and widths must match saveProgress exactly, 24 bytes in all. Before
            // this is called, ammo needs room for index 4 and weaponOwned needs room for 3 entries.
            this.stage = in.readByte();
            this.totalTime = in.readLong();
            this.totalScore = in.readShort();
            this.totalKills = in.readShort();
            this.totalItems = in.readShort();
            this.weapon = in.readByte();
            this.ammo[1] = in.readByte();
            this.ammo[4] = in.readByte();
            this.health = in.readShort();
            this.lives = in.readByte();

            for(int i = 0; i < 3; ++i) {
               this.weaponOwned[i] = in.readByte();
            }

            in.close();
            buffer.close();
         }

         this.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return found;
   }

   private void saveProgress() {
      try {
         // This call is used only to open or create the store into recordStore; its result is not
         // needed.
         this.hasSavedLevel();
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         out.writeByte(this.stage);
         out.writeLong(this.totalTime);
         out.writeShort(this.totalScore);
         out.writeShort(this.totalKills);
         out.writeShort(this.totalItems);
         out.writeByte(this.weapon);
         out.writeByte(this.ammo[1]);
         out.writeByte(this.ammo[4]);
         out.writeShort(this.health);
         out.writeByte(this.lives);

         for(int i = 0; i < 3; ++i) {
            out.writeByte(this.weaponOwned[i]);
         }

         out.flush();
         byte[] data = buffer.toByteArray();
         // The first save adds record 1, and every later save overwrites it.
         if(this.recordStore.getNumRecords() == 0) {
            this.recordStore.addRecord(data, 0, data.length);
         } else {
            this.recordStore.setRecord(1, data, 0, data.length);
         }

         out.close();
         buffer.close();
         this.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Resets the per-level flags, tables and arrays, reads the level from the resource at path,
    * builds the decoration slots, and ends by labelling regions and marking the area reachable
    * from the start.
    */
   public void loadMap(String path) {

      DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
      int halfTile = 64;
      Random random = new Random();
      this.debugMode = false;
      this.hasWeakEnemy = false;
      this.hasBoss = false;
      if(this.enemyTypesPresent != null) {
         this.enemyTypesPresent = null;
      }

      this.enemyTypesPresent = new byte[5];

      for(int i = 0; i < 5; ++i) {
         this.enemyTypesPresent[i] = -1;
      }

      if(this.storedAmmo == null) {
         this.storedAmmo = new Hashtable();
      } else {
         this.storedAmmo.clear();
      }

      if(this.coveredDoors == null) {
         this.coveredDoors = new Hashtable();
      } else {
         this.coveredDoors.clear();
      }

      if(this.textureIds != null) {
         this.textureIds = null;
      }

      if(this.mapMarks != null) {
         this.mapMarks = null;
      }

      try {
         // The header is width and height as bytes, x, y and heading as shorts, the entry count as
         // a short, the door, element and enemy counts as bytes, and a texture count as an
         // unsigned byte followed by that many ids.
         this.mapWidth = in.readByte();
         this.mapHeight = in.readByte();
         this.posX = in.readShort();
         this.posY = in.readShort();
         this.heading = in.readShort();
         this.currentTile = this.tileIndex(this.posX, this.posY);
         short entryCount = in.readShort();
         this.doorCount = in.readByte();
         this.elementCount = in.readByte();
         this.enemyCount = in.readByte();
         byte textureCount = (byte)in.readUnsignedByte();
         this.textureIds = new byte[textureCount];

         int i;
         for(i = 0; i < textureCount; ++i) {
            this.textureIds[i] = in.readByte();
         }

         this.overlayBases = new byte[in.readByte()];

         // two 4-bit values are packed into each byte
         for(i = 0; i < this.overlayBases.length; ++i) {
            byte packed = in.readByte();
            // For example, the byte 0x3A gives 3 and then 10, and an odd count leaves the low half
            // of the last byte unused.
            this.overlayBases[i] = (byte)(packed >> 4 & 15);
            if(++i < this.overlayBases.length) {
               this.overlayBases[i] = (byte)(packed & 15);
            }
         }

         // The header element count excludes enemies. Adding enemyCount sizes the shared element
         // arrays for both.
         this.elementCount += this.enemyCount;
         this.tileTypes = new int[this.mapWidth * this.mapHeight];
         this.cellEntityIds = new byte[this.mapWidth * this.mapHeight];
         this.cellRegions = new byte[this.mapWidth * this.mapHeight];
         this.mapMarks = new byte[this.mapWidth * this.mapHeight];
         if(this.doorCount > 0) {
            this.doorHoldTimers = new byte[this.doorCount];
            this.doorOffsets = new byte[this.doorCount];
            this.doorStates = new byte[this.doorCount];
            this.doorTextures = new byte[this.doorCount];
         }

         this.visibleProjectiles = new short[5];

         for(i = 0; i < this.visibleProjectiles.length; ++i) {
            this.visibleProjectiles[i] = -1;
         }

         if(this.elementCount > 0) {
            this.activeIds = new short[this.elementCount];
            this.elementTypes = new byte[this.elementCount];
            this.actorTiles = new short[this.elementCount];
            this.elementDepths = new short[this.elementCount];
            this.elementScales = new short[this.elementCount];
            this.elementDraw = new int[this.elementCount][5];
            this.actorPositions = new short[2][this.elementCount];
            if(this.enemyCount > 0) {
               this.elementIndex = new short[this.enemyCount];
               this.enemyTimes = new long[this.enemyCount];
               this.enemyKinds = new byte[this.enemyCount];
            }

            for(i = 0; i < this.activeIds.length; ++i) {
               this.activeIds[i] = -1;
            }
         }

         for(i = 0; i < this.enemyCount; ++i) {
            this.enemyKinds[i] = 0;
         }

         // Tiles that no entry names stay -1 and count as open in the region passes.
         for(i = 0; i < this.tileTypes.length; ++i) {
            this.tileTypes[i] = -1;
         }

         int door = 0;
         int element = 0;
         int enemy = 0;

         // each entry holds a tile index in its low 10 bits and a negated tile type in the next 5 bits
         for(i = 0; i < entryCount; ++i) {
            short entry = in.readShort();
            // For example, entry 0x3C05 gives tile 5, and (0x3C05 >> 10) & 31 = 15 gives type -15,
            // a door.
            short tile = (short)(entry & 1023);
            short type = (short)(-(entry >> 10 & 31));
            if(type == -2) {
               short faceTextures = in.readShort();
               // These are the wall textures of the cell's four sides: three 5-bit ids from the short go
               // into bits 16, 8 and 0, and a fourth from the next byte into bits 24 to 28. 0x7FFF becomes
               // 0x1F1F1F. The result is never negative, so these tiles stop markReachable and are
               // left out of markEnclosedTiles, which only handle negative flags.
               this.tileTypes[tile] = (faceTextures >> 10 & 31) << 16 | (faceTextures >> 5 & 31) << 8 | faceTextures & 31;
               this.tileTypes[tile] |= (in.readByte() & 31) << 24;
            } else {
               this.tileTypes[tile] = type;
               short subtype = (short)in.readByte();
               // Each door entry uses the next door slot, so the level must declare at least as
               // many doors in doorCount as it places. Subtypes other than 0 and 1 leave the texture
               // at 0.
               if(this.tileTypes[tile] == -15) {
                  switch(subtype) {
                  case 0:
                     this.doorTextures[door] = 6;
                     break;
                  case 1:
                     this.doorTextures[door] = 8;
                     break;
                  default:
                     break;
                  }

                  this.doorStates[door] = 8;
                  this.doorOffsets[door] = 64;
                  this.cellEntityIds[tile] = (byte)door++;
               } else if(this.tileTypes[tile] == -3 || this.tileTypes[tile] == -20) {
                  // Places the actor at its tile centre, 128 world units per tile. On an 8 by 8
                  // map, tile 19 (column 3, row 2) gives x = (3 - 4) * 128 + 64 = -64 and y = (4 -
                  // 2) * 128 - 64 = 192. tileIndex maps these back to 19.
                  this.actorPositions[0][element] = (short)((tile % this.mapWidth - (this.mapWidth >> 1)) * 128 + halfTile);
                  this.actorPositions[1][element] = (short)(((this.mapHeight >> 1) - tile / this.mapWidth) * 128 - halfTile);
                  this.actorTiles[element] = tile;
                  this.elementTypes[element] = (byte)subtype;
                  if(this.tileTypes[tile] == -20) {
                     this.elementIndex[enemy] = (short)element;
                     this.cellEntityIds[tile] = (byte)enemy++;
                     if(subtype < 2 && !this.hasWeakEnemy) {
                        this.hasWeakEnemy = true;
                     }

                     // debugMode was set false at the start of this method, so here only subtype 4
                     // sets hasBoss.
                     if(subtype > 1 && !this.debugMode && subtype == 4) {
                        this.hasBoss = true;
                     }

                     // enemyTypesPresent has 5 slots, so enemy subtypes must stay within 0..4.
                     this.enemyTypesPresent[subtype] = 1;
                  } else if(subtype != 6 && subtype != 7) {
                     this.cellEntityIds[tile] = (byte)element;
                  } else {
                     this.cellEntityIds[tile] = this.decorationCount;
                     ++this.decorationCount;
                     this.tileTypes[tile] = -40;
                  }

                  ++element;
               }
            }
         }

         in.close();
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("load map");
      }

      if(this.decorationCount > 0) {
         this.decorationSteps = new byte[this.decorationCount];
         this.decorationElements = new byte[this.decorationCount];
         int animSlot = 0;

         // Slots are handed out in actor order, the same order used for cellEntityIds above. So
         // slot k in decorationElements matches animated tile k. frameSeqA and frameSeqB must be non-empty.
         for(int actor = 0; actor < this.elementCount; ++actor) {
            if(this.elementTypes[actor] == 6 || this.elementTypes[actor] == 7) {
               if(this.elementTypes[actor] == 6) {
                  // Each animated decoration starts at a random step inside its sequence. Math.abs
                  // of the remainder keeps the value from 0 to length - 1.
                  this.decorationSteps[animSlot] = (byte)Math.abs(random.nextInt() % this.frameSeqA.length);
               } else {
                  this.decorationSteps[animSlot] = (byte)Math.abs(random.nextInt() % this.frameSeqB.length);
               }

               this.decorationElements[animSlot] = (byte)actor;
               ++animSlot;
            }
         }
      }

      // The regions must be labelled before initEnemyStats reads cellRegions. markRegion needs
      // mapMarks freshly zeroed, as allocated above.
      this.markEnclosedTiles();
      this.markRegion(this.currentTile);

   }

   // converts world coordinates (origin at the map centre, 128 units per tile) to a tile index
   private short tileIndex(int x, int y) {
      // Shifting by half the map size moves the origin to the top-left corner, and >> 7 divides by
      // the 128-unit tile. Rows count downward as y falls.
      int shiftedX = x + (this.mapWidth << 6);
      return (short)(((this.mapHeight << 6) - y >> 7) * this.mapWidth + (shiftedX >> 7));
   }

   /**
    * Steps the weapon index in one direction until it reaches a usable slot, falling back to slot
    * 0. It then drops the previous slot's images and builds the new slot's frames from "/w.s"
    * using offsets taken from weaponOffsets.
    */
   public void cycleWeapon(boolean forward) {
      int searching = 1;
      byte previous = this.weapon;

      do {
         if(forward) {
            ++this.weapon;
         } else {
            --this.weapon;
         }

         if(this.weapon != 3 && this.weapon >= 0) {
            // Slot 0 never passes this test, so it is reached only through the reset branch below.
            // Slot 1 also needs ammoLeft above zero. The loop always ends, because stepping forward
            // reaches 3 and stepping back passes below 0.
            if(this.weaponOwned[this.weapon] != -1 && (this.weapon > 1 || this.weapon == 1 && this.ammoLeft > 0)) {
               searching = 0;
            }
         } else {
            this.weapon = 0;
            searching = 0;
         }
      } while(searching != 0);

      // previous is -1 after clearWeaponData, when no images exist yet.
      if(previous != -1) {
         this.frameImages[previous] = null;
      }

      if(this.weapon == 0) {
         this.weaponPixels = new int[1][];
         this.frameImages[0] = new Image[1];
         this.weaponWidth = 58;
         this.weaponHeight = 65;
         this.loadPixels("/w.s", this.weaponOffsets[0], this.weaponOffsets[2], this.weaponPixels, 0, 1, -1, 0, true, false);
         this.frameImages[0][0] = Image.createRGBImage(this.weaponPixels[0], this.weaponWidth, this.weaponHeight, true);
      } else if(this.weapon == 2) {
         this.weaponPixels = new int[3][];
         this.frameImages[2] = new Image[3];
         this.weaponWidth = this.weaponFrameSizes[0][0];
         this.weaponHeight = this.weaponFrameSizes[0][1];
         this.loadPixels("/w.s", this.weaponOffsets[0], this.weaponOffsets[3], this.weaponPixels, 0, 1, -1, 0, true, false);
         this.loadPixels("/w.s", this.weaponOffsets[0], this.weaponOffsets[4], this.weaponPixels, 1, 1, -1, 0, true, false);
         this.loadPixels("/w.s", this.weaponOffsets[0], this.weaponOffsets[5], this.weaponPixels, 2, 1, -1, 0, true, false);
         this.frameImages[2][0] = Image.createRGBImage(this.weaponPixels[0], this.weaponFrameSizes[0][0], this.weaponFrameSizes[0][1], true);
         this.frameImages[2][1] = Image.createRGBImage(this.weaponPixels[1], this.weaponFrameSizes[1][0], this.weaponFrameSizes[1][1], true);
         this.frameImages[2][2] = Image.createRGBImage(this.weaponPixels[2], this.weaponFrameSizes[2][0], this.weaponFrameSizes[2][1], true);
      } else if(this.weapon == 1) {
         // Slot 1 shows the combined count of ammo[1] and ammo[4], which is the ammoLeft value
         // that lets the search stop on slot 1.
         this.ammoLeft = (short)(this.ammo[1] + this.ammo[4]);
         this.weaponPixels = new int[2][];
         this.frameImages[1] = new Image[2];
         this.weaponWidth = 71;
         this.weaponHeight = 53;
         this.loadPixels("/w.s", this.weaponOffsets[0], this.weaponOffsets[0], this.weaponPixels, 0, 1, -1, 0, true, false);
         this.loadPixels("/w.s", this.weaponOffsets[0], this.weaponOffsets[1], this.weaponPixels, 1, 1, -1, 0, true, false);
         // Frame 0 is built from the second pixel block and frame 1 from the first, so the load
         // order and the frame order are swapped.
         this.frameImages[1][0] = Image.createRGBImage(this.weaponPixels[1], this.weaponWidth, this.weaponHeight, true);
         this.frameImages[1][1] = Image.createRGBImage(this.weaponPixels[0], this.weaponWidth, this.weaponHeight, true);
      }

      // Only the Image objects in frameImages are kept, so the raw pixel arrays are dropped.
      this.weaponPixels = (int[][])null;
      this.weaponFrame = 0;
      this.weaponFrameStep = 0;
      // The new weapon starts fully lowered, with its offset equal to its height, and frame
      // animation restarts at 0.
      this.weaponLoweredY = this.weaponHeight;
      this.weaponOffsetY = (short)this.weaponHeight;
      // For example, weaponOffsetY 65 gives ((16 + 1) << 1) = 34, and 53 gives ((13 + 1) << 1) = 28.
      this.weaponOffsetX = (short)((this.weaponOffsetY >> 2) + (this.weaponOffsetY % 8 != 0?1:0) << 1);
   }

   /**
    * The old buffers are released before the new ones are allocated, so both sets are not
    * reachable at the same time.
    */
   public void allocateBuffers() {
      this.backPixels = null;
      this.columnDepths = null;
      this.columnTexX = null;
      this.backPixels = new int[12936];
      this.columnDepths = new short[66];
      this.columnTexX = new short[66];
   }

   /**
    * Keeps an overlay pixel only when its alpha is exactly 255. Any lower alpha shows the
    * background pixel unchanged, so there is no partial blending. Both inputs must be at least as
    * long as result.
    */
   public void blendPixels(int[] background, int[] overlay, int[] result) {
      for(int i = 0; i < result.length; ++i) {
         if((overlay[i] >> 24 & 255) == 255) {
            result[i] = overlay[i];
         } else {
            result[i] = background[i];
         }
      }

   }
}
