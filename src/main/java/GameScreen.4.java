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
   public Sprite[] actors;
   public Sprite[] backgrounds;
   public Sprite[] enemies;
   private boolean[] flags;
   private int heading = 0;
   private int canvasWidth;
   private int screenHeight;
   private int posX = 0;
   private int posY = 0;
   private byte[] levelBytes;
   private byte action;
   private byte pendingState;
   private short energy;
   private short offsetY;
   private short phase;
   private int przesuniecieY;
   public int height;
   private byte bottomMargin;
   private short currentTile;
   public int counter;
   public int extraBottom;
   private int stepCount;
   public int mapWidth;
   public int mapHeight;
   public byte kind;
   public int[] tileFlags;
   public int[] backPixels;
   public short[][] costs;
   public byte[] bits;
   public short[] clipTable;
   public short[] columnTexX;
   public byte[] doorTiles;
   public byte[] doorTimers;
   public byte[] doorStates;
   public byte[] doorPositions;
   public byte spriteCount;
   public byte[] actionQueue;
   public short[] actorTiles;
   public short[] activeIds;
   public short[] pathQueue;
   public short[][] actorPositions;
   public int[][] actorData;
   private byte[] animA;
   private byte[] animB;
   private byte[] animOrder;
   private byte[] animIndex;
   private byte animCount;
   public byte[] cellTextureIds;
   public short[] actorHealth;
   public short[] actorCooldown;
   public byte colorIndex;
   public short[] elementIndex;
   public short[][] attackTable;
   public long[] lastActionTime;
   private byte[] elementKind;
   public int[][] faceNormals;
   private int[][] gridBounds;
   private byte[][] clipIdx;
   private int[] imageOffsets;
   private int lastLevelIndex = -1;
   private short bonusScore;
   private int elapsed;
   private byte modeFlag;
   private byte gameMode = 0;
   private byte[] levelNames;
   private byte[][] diagonalOffsets;
   private short bonus;
   private short extraBonus;
   private short ammo;
   private byte checkpoint;
   private boolean hasBossFlag;
   private boolean hasKeyFlag;
   private boolean gameOver;
   private Hashtable imageCache2;
   private Hashtable imageCache;
   private byte[] dataBuffer;
   private byte[] dialogB;
   private String languageCode;
   private long elapsedMillis;
   private byte[][] animFrames;
   private byte animFrame;
   private byte ammoMode;
   private Image[][] frameImages;
   private byte[] digits;
   private byte[] mapBytes;
   private byte[] faceTable;
   private RecordStore recordStore = null;
   private byte[] gridCells2;

   private void updateTimeDisplay() {
      // These are the four corners of the play area, clockwise from the top-left: x from 0 to
      // canvasWidth, y from 20 down to screenHeight - bottomMargin.
      gridBounds[0][0] = 0;
      gridBounds[1][0] = 20;
      gridBounds[0][1] = canvasWidth;
      gridBounds[1][1] = 20;
      gridBounds[0][2] = canvasWidth;
      gridBounds[1][2] = screenHeight - bottomMargin;
      gridBounds[0][3] = 0;
      gridBounds[1][3] = screenHeight - bottomMargin;

      clipIdx = new byte[8][];
      clipIdx[0] = new byte[]{2, 16, 5, 12, 31, 47, 8, 3, 16, 27, 44};
      clipIdx[1] = new byte[]{12, 8, 17, 17, 8, 31, 47, 15, 16, 14, 9, 4, 5, 13, 0};
      clipIdx[2] = new byte[]{15, 16, 14, 18, 8, 2, 13, 8, 10, 8};
      clipIdx[3] = new byte[]{15, 16, 5, 4, 12, 5, 18, 27};
      clipIdx[4] = new byte[]{14, 23, 10, 8};
      clipIdx[5] = new byte[]{19, 16, 14, 2, 5, 13, 26, 47};
      clipIdx[6] = new byte[]{12, 8, 17, 17, 8, 31, 47, 15, 16, 14, 2, 0, 11, 5, 13, 0};
      clipIdx[7] = new byte[]{32, 44, 32, 32, 44, 32, 32};
      int count = 0;
      int divisor = 3600;
      // Before mode 7 the value comes from elapsed, and from mode 7 on from elapsedMillis. Either
      // way it is in milliseconds.
      int seconds = (int)((gameMode < 7?(long)elapsed:this.elapsedMillis) / 1000L);

      // writes the hours, minutes and seconds digits as glyph indices into the last entry
      for(int pos = 0; count < 3; ++count) {
         if(count == 0) {
            clipIdx[7][pos] = (byte)(32 + seconds / divisor % 10);
            pos += 2;
         } else {
            clipIdx[7][pos] = (byte)(32 + seconds / divisor / 10);
            clipIdx[7][pos + 1] = (byte)(32 + seconds / divisor % 10);
            pos += 3;
         }

         seconds %= divisor;
         divisor /= 60;
      }

   }

   /**
    * updateTimeDisplay allocates clipIdx again, but it relies on gridBounds still existing.
    */
   private void releaseTextures() {
      this.clipIdx = (byte[][])null;
      if(this.gameMode == 7) {
         this.dataBuffer = null;
         this.dialogB = null;
         this.languageCode = null;
      }

   }

   /**
    * A value of -1 means no state. advanceState then has no frame images to free. digits and bits
    * must be allocated again before loading or saving progress.
    */
   private void resetMapData() {
      this.costs = (short[][])null;
      this.digits = null;
      this.bits = null;
      this.action = -1;
      this.pendingState = -1;
   }

   /**
    * Copies a rectangle out of a wider row-major array: rowLength values per row, with rows stride
    * apart from offset. For example, offset 5, rowLength 3, stride 10 reads 5,6,7,15,16,17.
    * dest.length decides how many rows are copied. On error, dest stays partly filled.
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

   private void initEnemyStats() {
      this.attackTable = new short[this.colorIndex][15];

      for(int enemy = 0; enemy < this.colorIndex; ++enemy) {
         // Types outside 0..4 leave these columns at zero.
         switch(this.actionQueue[this.elementIndex[enemy]]) {
         case 0:
            this.attackTable[enemy][0] = 60;
            this.attackTable[enemy][1] = 20;
            this.attackTable[enemy][2] = 20;
            this.attackTable[enemy][3] = 50;
            this.attackTable[enemy][14] = 40;
            break;
         case 1:
            this.attackTable[enemy][0] = 100;
            this.attackTable[enemy][1] = 25;
            this.attackTable[enemy][2] = 20;
            this.attackTable[enemy][3] = 50;
            this.attackTable[enemy][14] = 55;
            break;
         case 2:
            this.attackTable[enemy][0] = 140;
            this.attackTable[enemy][1] = 30;
            this.attackTable[enemy][2] = 20;
            this.attackTable[enemy][3] = 40;
            this.attackTable[enemy][14] = 70;
            break;
         case 3:
            this.attackTable[enemy][0] = 200;
            this.attackTable[enemy][1] = 40;
            this.attackTable[enemy][2] = 25;
            this.attackTable[enemy][3] = 40;
            this.attackTable[enemy][14] = 85;
            break;
         case 4:
            this.attackTable[enemy][0] = 1000;
            this.attackTable[enemy][1] = 40;
            this.attackTable[enemy][2] = 25;
            this.attackTable[enemy][3] = 40;
            this.attackTable[enemy][14] = 100;
            break;
         default:
            break;
         }

         // This gives 0..3, taken from the wall-clock second.
         this.attackTable[enemy][4] = (short)(System.currentTimeMillis() / 1000L % 4L);
         this.attackTable[enemy][5] = -1;
         this.attackTable[enemy][6] = -1;
         this.attackTable[enemy][8] = -1;
         // Column 12 is the region label of the enemy's tile, so markEnclosedTiles must have run
         // first.
         this.attackTable[enemy][12] = this.faceTable[this.tileIndex(this.actorPositions[0][this.elementIndex[enemy]], this.actorPositions[1][this.elementIndex[enemy]])];
      }

      // These are the four diagonal directions, 50 units along each axis.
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
    * Labels every -1 cell linked to start through any of its 8 neighbours, diagonals included. The
    * bounds test keeps x from wrapping into the next row.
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
    * Walks from tile through negative tiles. Non-negative neighbours are marked -2 but not
    * entered. Cells already non-zero are skipped, so each cell is entered at most once.
    */
   private void markReachable(int tile) {
      int minX = tile % this.mapWidth - 1;
      int maxX = minX + 3;
      int minY = tile / this.mapWidth - 1;
      int maxY = minY + 3;
      if(this.tileFlags[tile] == -3 && this.actionQueue[this.cellTextureIds[tile]] == 8) {
         this.gridCells2[tile] = -3;
      } else if(this.tileFlags[tile] == -15) {
         this.gridCells2[tile] = -15;
      } else {
         this.gridCells2[tile] = -1;
      }

      for(int y = minY; y < maxY; ++y) {
         for(int x = minX; x < maxX; ++x) {
            int idx = y * this.mapWidth + x;
            if(y >= 0 && x >= 0 && x < this.mapWidth && y < this.mapHeight && idx != tile && this.gridCells2[idx] == 0) {
               if(this.tileFlags[idx] < 0) {
                  this.markReachable(idx);
               } else {
                  this.gridCells2[idx] = -2;
               }
            }
         }
      }

   }

   /**
    * Each connected group of negative, non-door tiles gets its own label, starting at 0. Doors
    * (-15) and non-negative tiles are -2 and split regions apart.
    */
   private void markEnclosedTiles() {
      byte label = 0;

      for(int i = 0; i < this.faceTable.length; ++i) {
         if(this.tileFlags[i] < 0 && this.tileFlags[i] != -15) {
            this.faceTable[i] = -1;
         } else {
            this.faceTable[i] = -2;
         }
      }

      for(int i = 0; i < this.faceTable.length; ++i) {
         if(this.faceTable[i] == -1) {
            this.floodFill(this.faceTable, i, label);
            ++label;
         }
      }

   }

   /**
    * The store is created if absent and left open in recordStore. Callers must call
    * closeRecordStore afterwards.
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

   private void deleteSave() {
      boolean exists = false;

      try {
         exists = this.hasSavedLevel();
         // The store must be closed before deleteRecordStore, which refuses to delete a store that
         // is still open.
         this.closeRecordStore();
         if(exists) {
            RecordStore.deleteRecordStore("curLevelInfo");
            this.recordStore = null;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private boolean loadProgress() {
      boolean found = false;

      try {
         found = this.hasSavedLevel();
         if(found) {
            // A store's first added record gets id 1, and saveProgress only ever adds that one
            // record.
            byte[] record = this.recordStore.getRecord(1);
            ByteArrayInputStream buffer = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(buffer);
            // The field order and widths must match saveProgress exactly, 24 bytes in all. Before
            // this is called, digits needs room for index 4 and bits needs room for 3 entries.
            this.gameMode = in.readByte();
            this.elapsedMillis = in.readLong();
            this.bonus = in.readShort();
            this.ammo = in.readShort();
            this.extraBonus = in.readShort();
            this.action = in.readByte();
            this.digits[1] = in.readByte();
            this.digits[4] = in.readByte();
            this.bonusScore = in.readShort();
            this.checkpoint = in.readByte();

            for(int i = 0; i < 3; ++i) {
               this.bits[i] = in.readByte();
            }

            in.close();
            buffer.close();
            buffer = null;
         }

         this.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return found;
   }

   private void saveProgress() {
      try {
         // This call opens (and if needed creates) the store, so its return value is not needed
         // here. recordStore stays open until the close below.
         this.hasSavedLevel();
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         // The layout is read back field by field by loadProgress, so any change here must be made
         // there too.
         out.writeByte(this.gameMode);
         out.writeLong(this.elapsedMillis);
         out.writeShort(this.bonus);
         out.writeShort(this.ammo);
         out.writeShort(this.extraBonus);
         out.writeByte(this.action);
         out.writeByte(this.digits[1]);
         out.writeByte(this.digits[4]);
         out.writeShort(this.bonusScore);
         out.writeByte(this.checkpoint);

         for(int i = 0; i < 3; ++i) {
            out.writeByte(this.bits[i]);
         }

         out.flush();
         byte[] data = buffer.toByteArray();
         if(this.recordStore.getNumRecords() == 0) {
            this.recordStore.addRecord(data, 0, data.length);
         } else {
            this.recordStore.setRecord(1, data, 0, data.length);
         }

         out.close();
         buffer.close();
         buffer = null;
         this.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public void loadLevel(String path) {

      DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
      int halfTile = 64;
      Random random = new Random();
      this.hasBossFlag = false;
      this.hasKeyFlag = false;
      this.gameOver = false;
      if(this.mapBytes != null) {
         this.mapBytes = null;
      }

      this.mapBytes = new byte[5];

      for(int i = 0; i < 5; ++i) {
         this.mapBytes[i] = -1;
      }

      if(this.imageCache2 == null) {
         this.imageCache2 = new Hashtable();
      } else {
         this.imageCache2.clear();
      }

      if(this.imageCache == null) {
         this.imageCache = new Hashtable();
      } else {
         this.imageCache.clear();
      }

      if(this.levelNames != null) {
         this.levelNames = null;
      }

      if(this.gridCells2 != null) {
         this.gridCells2 = null;
      }

      try {
         this.mapWidth = in.readByte();
         this.mapHeight = in.readByte();
         this.posX = in.readShort();
         this.posY = in.readShort();
         this.heading = in.readShort();
         this.currentTile = this.tileIndex(this.posX, this.posY);
         short entryCount = in.readShort();
         this.kind = in.readByte();
         this.spriteCount = in.readByte();
         this.colorIndex = in.readByte();
         byte nameCount = (byte)in.readUnsignedByte();
         this.levelNames = new byte[nameCount];

         int i;
         for(i = 0; i < nameCount; ++i) {
            this.levelNames[i] = in.readByte();
         }

         this.levelBytes = null;
         this.levelBytes = new byte[in.readByte()];

         // two 4-bit values are packed into each byte
         for(i = 0; i < this.levelBytes.length; ++i) {
            byte packed = in.readByte();
            this.levelBytes[i] = (byte)(packed >> 4 & 15);
            if(++i < this.levelBytes.length) {
               this.levelBytes[i] = (byte)(packed & 15);
            }
         }

         // From here on, actor arrays hold plain actors and elements together, and elementIndex
         // maps each element to its actor slot.
         this.spriteCount += this.colorIndex;
         this.tileFlags = new int[this.mapWidth * this.mapHeight];
         this.cellTextureIds = new byte[this.mapWidth * this.mapHeight];
         this.faceTable = new byte[this.mapWidth * this.mapHeight];
         this.gridCells2 = new byte[this.mapWidth * this.mapHeight];
         if(this.kind > 0) {
            this.doorTiles = new byte[this.kind];
            this.doorTimers = new byte[this.kind];
            this.doorStates = new byte[this.kind];
            this.doorPositions = new byte[this.kind];
         }

         this.pathQueue = new short[5];

         for(i = 0; i < this.pathQueue.length; ++i) {
            this.pathQueue[i] = -1;
         }

         if(this.spriteCount > 0) {
            this.activeIds = new short[this.spriteCount];
            this.actionQueue = new byte[this.spriteCount];
            this.actorTiles = new short[this.spriteCount];
            this.actorHealth = new short[this.spriteCount];
            this.actorCooldown = new short[this.spriteCount];
            this.actorData = new int[this.spriteCount][5];
            this.actorPositions = new short[2][this.spriteCount];
            if(this.colorIndex > 0) {
               this.elementIndex = new short[this.colorIndex];
               this.lastActionTime = new long[this.colorIndex];
               this.elementKind = new byte[this.colorIndex];
            }

            for(i = 0; i < this.activeIds.length; ++i) {
               this.activeIds[i] = -1;
            }
         }

         for(i = 0; i < this.colorIndex; ++i) {
            this.elementKind[i] = 0;
         }

         for(i = 0; i < this.tileFlags.length; ++i) {
            this.tileFlags[i] = -1;
         }

         int doorCount = 0;
         int actorCount = 0;
         int elementCount = 0;

         // each entry holds a tile index in its low 10 bits and a negated tile type in the next 5 bits
         for(i = 0; i < entryCount; ++i) {
            short entry = in.readShort();
            // Each entry packs a tile index (low 10 bits, so at most 1024 tiles) and a type (next
            // 5 bits), stored negated. For example, 3077 (0x0C05) is tile 5, type -3.
            short tile = (short)(entry & 1023);
            short type = (short)(-(entry >> 10 & 31));
            if(type == -2) {
               short color = in.readShort();
               // The 15-bit colour is spread as three 5-bit channels into bits 16, 8 and 0, plus a
               // 5-bit value from the next byte in bits 24 to 28. For example, 0x7FFF becomes
               // 0x1F1F1F. The result is never negative, so these tiles stop markReachable and are
               // left out of markEnclosedTiles, which only handle negative flags.
               this.tileFlags[tile] = (color >> 10 & 31) << 16 | (color >> 5 & 31) << 8 | color & 31;
               this.tileFlags[tile] |= (in.readByte() & 31) << 24;
            } else {
               this.tileFlags[tile] = type;
               short subtype = (short)in.readByte();
               // Each door entry uses the next door slot, so the level must declare at least as
               // many doors in kind as it places. Subtypes other than 0 and 1 leave the position
               // at 0.
               if(this.tileFlags[tile] == -15) {
                  switch(subtype) {
                  case 0:
                     this.doorPositions[doorCount] = 6;
                     break;
                  case 1:
                     this.doorPositions[doorCount] = 8;
                     break;
                  default:
                     break;
                  }

                  this.doorStates[doorCount] = 8;
                  this.doorTimers[doorCount] = 64;
                  this.cellTextureIds[tile] = (byte)doorCount++;
               } else if(this.tileFlags[tile] == -3 || this.tileFlags[tile] == -20) {
                  // Actor coordinates are centred on the map at 128 units per tile, and the 64
                  // offsets move them to the tile centre. On a 16x16 map, tile 5 gives x =
                  // (5-8)*128+64 = -320 and y = (8-0)*128-64 = 960, which tileIndex maps back to
                  // 5.
                  this.actorPositions[0][actorCount] = (short)((tile % this.mapWidth - (this.mapWidth >> 1)) * 128 + halfTile);
                  this.actorPositions[1][actorCount] = (short)(((this.mapHeight >> 1) - tile / this.mapWidth) * 128 - halfTile);
                  this.actorTiles[actorCount] = tile;
                  this.actionQueue[actorCount] = (byte)subtype;
                  if(this.tileFlags[tile] == -20) {
                     this.elementIndex[elementCount] = (short)actorCount;
                     this.cellTextureIds[tile] = (byte)elementCount++;
                     if(subtype < 2 && !this.hasKeyFlag) {
                        this.hasKeyFlag = true;
                     }

                     if(subtype > 1 && !this.hasBossFlag && subtype == 4) {
                        this.gameOver = true;
                     }

                     // mapBytes has 5 slots, so element subtypes must stay within 0..4.
                     this.mapBytes[subtype] = 1;
                  } else if(subtype != 6 && subtype != 7) {
                     this.cellTextureIds[tile] = (byte)actorCount;
                  } else {
                     // Subtypes 6 and 7 become animated tiles with their own slot numbers, and
                     // they are re-flagged -40.
                     this.cellTextureIds[tile] = this.animCount;
                     ++this.animCount;
                     this.tileFlags[tile] = -40;
                  }

                  ++actorCount;
               }
            }
         }

         in.close();
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("load map");
      }

      if(this.animCount > 0) {
         this.animA = new byte[this.animCount];
         this.animB = new byte[this.animCount];
         int animSlot = 0;

         // Slots are handed out in actor order, the same order used for cellTextureIds above. So
         // slot k in animB matches animated tile k. animOrder and animIndex must be non-empty.
         for(int actor = 0; actor < this.spriteCount; ++actor) {
            if(this.actionQueue[actor] == 6 || this.actionQueue[actor] == 7) {
               if(this.actionQueue[actor] == 6) {
                  this.animA[animSlot] = (byte)Math.abs(random.nextInt() % this.animOrder.length);
               } else {
                  this.animA[animSlot] = (byte)Math.abs(random.nextInt() % this.animIndex.length);
               }

               this.animB[animSlot] = (byte)actor;
               ++animSlot;
            }
         }
      }

      // The regions must be labelled before initEnemyStats reads faceTable. markReachable needs
      // gridCells2 freshly zeroed, as allocated above.
      this.markEnclosedTiles();
      this.markReachable(this.currentTile);

   }

   // converts world coordinates (origin at the map centre, 128 units per tile) to a tile index
   private short tileIndex(int x, int y) {
      int shiftedX = x + (this.mapWidth << 6);
      // The arithmetic shifts round down, so negative offsets inside a tile still land in that
      // tile. For example, with mapWidth 16 and mapHeight 16, (-320, 960) gives column (704>>7) =
      // 5, row (64>>7) = 0, index 5.
      return (short)(((this.mapHeight << 6) - y >> 7) * this.mapWidth + (shiftedX >> 7));
   }

   public void advanceState(boolean forward) {
      int searching = 1;
      byte previous = this.action;

      do {
         if(forward) {
            ++this.action;
         } else {
            --this.action;
         }

         if(this.action != 3 && this.action >= 0) {
            // Slot 0 never passes this test, so it is reached only through the reset branch below.
            // Slot 1 also needs energy above zero. The loop always ends, because stepping forward
            // reaches 3 and stepping back passes below 0.
            if(this.bits[this.action] != -1 && (this.action > 1 || this.action == 1 && this.energy > 0)) {
               searching = 0;
            }
         } else {
            this.action = 0;
            searching = 0;
         }
      } while(searching != 0);

      // Only the images of the state being left are dropped. The new state's images are rebuilt
      // below.
      if(previous != -1) {
         this.frameImages[previous] = null;
      }

      if(this.action == 0) {
         this.faceNormals = new int[1][];
         this.frameImages[0] = new Image[1];
         this.counter = 58;
         this.extraBottom = 65;
         this.loadPixels("/w.s", this.imageOffsets[0], this.imageOffsets[2], this.faceNormals, 0, 1, -1, 0, true, false);
         this.frameImages[0][0] = Image.createRGBImage(this.faceNormals[0], this.counter, this.extraBottom, true);
      } else if(this.action == 2) {
         this.faceNormals = new int[3][];
         this.frameImages[2] = new Image[3];
         this.counter = this.animFrames[0][0];
         this.extraBottom = this.animFrames[0][1];
         this.loadPixels("/w.s", this.imageOffsets[0], this.imageOffsets[3], this.faceNormals, 0, 1, -1, 0, true, false);
         this.loadPixels("/w.s", this.imageOffsets[0], this.imageOffsets[4], this.faceNormals, 1, 1, -1, 0, true, false);
         this.loadPixels("/w.s", this.imageOffsets[0], this.imageOffsets[5], this.faceNormals, 2, 1, -1, 0, true, false);
         this.frameImages[2][0] = Image.createRGBImage(this.faceNormals[0], this.animFrames[0][0], this.animFrames[0][1], true);
         this.frameImages[2][1] = Image.createRGBImage(this.faceNormals[1], this.animFrames[1][0], this.animFrames[1][1], true);
         this.frameImages[2][2] = Image.createRGBImage(this.faceNormals[2], this.animFrames[2][0], this.animFrames[2][1], true);
      } else if(this.action == 1) {
         this.energy = (short)(this.digits[1] + this.digits[4]);
         this.faceNormals = new int[2][];
         this.frameImages[1] = new Image[2];
         this.counter = 71;
         this.extraBottom = 53;
         this.loadPixels("/w.s", this.imageOffsets[0], this.imageOffsets[0], this.faceNormals, 0, 1, -1, 0, true, false);
         this.loadPixels("/w.s", this.imageOffsets[0], this.imageOffsets[1], this.faceNormals, 1, 1, -1, 0, true, false);
         // Both images share one size, with the second pixel set shown first.
         this.frameImages[1][0] = Image.createRGBImage(this.faceNormals[1], this.counter, this.extraBottom, true);
         this.frameImages[1][1] = Image.createRGBImage(this.faceNormals[0], this.counter, this.extraBottom, true);
      }

      this.faceNormals = (int[][])null;
      this.animFrame = 0;
      this.ammoMode = 0;
      this.przesuniecieY = this.extraBottom;
      this.offsetY = (short)this.extraBottom;
      // For example, offsetY 65 gives ((16 + 1) << 1) = 34, and 53 gives ((13 + 1) << 1) = 28.
      this.phase = (short)((this.offsetY >> 2) + (this.offsetY % 8 != 0?1:0) << 1);
   }

   /**
    * Replaces the buffers outright, so earlier contents are lost.
    */
   public void allocateBuffers() {
      this.backPixels = null;
      this.clipTable = null;
      this.columnTexX = null;
      this.backPixels = new int[12936];
      this.clipTable = new short[66];
      this.columnTexX = new short[66];
   }

   /**
    * Only fully opaque overlay pixels win. Any lower alpha shows the background unchanged.
    * background and overlay must be at least as long as result.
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
