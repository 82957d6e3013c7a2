import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {
   public short[][] shortTable;
   public Entity[] entities;
   public Entity[] activeEntities;
   private int heading = 0;
   private int screenWidth;
   private int centerY;
   private int screenHeight;
   private int posX = 0;
   private int posY = 0;
   private short stateValue;
   private byte stateFlag;
   public int mapWidth;
   public int mapHeight;
   private short[][] gamFonts;
   public int[] tileTypes;
   public short[][] columnBuffer;
   /**
    * Per-column buffers are indexed 0..103 (column i + 52); columnCache holds each column's wall
    * depth for sprite occlusion.
    */
   public short[] columnHeights;
   public short[] columnCache;
   public short[] colorBuf;
   public byte[] alphaBuf;
   public byte[] animTimers;
   public byte[] animLimits;
   public byte[][] elementSizes;
   public byte[] elementTypes;
   public short[] elementTiles;
   public int[][] elementDraw;
   private short[][][] blockTiles;
   private byte[] animFrames2;
   private byte[] frameSeqA;
   private byte[] altLightTable;
   public byte[] cellEntityIds;
   public int bufferLength;
   public short[] colorRamp;
   public short[] elementScales;
   public short[][] hudTiles;
   public short[] enemyIdx;
   public byte[][] animFrames;
   public short[][][] animTextures;
   public short[][] elementStats;
   private byte[] elementKinds;
   private byte cameraMode;
   private byte offsetY;
   public int[] cotTable;
   public short[] sinTable2;
   public int[] stepTable;
   public short[] nearScale;
   public short[] farScale;

   public void drawSprite(Graphics g, DirectGraphics dg, int index) {

      int y = elementDraw[index][1] >> 1;
      byte amount = elementSizes[elementTypes[index]][0];
      byte height = elementSizes[elementTypes[index]][1];

      // display buffer for scaled sprite
      short[] pixels = new short[elementDraw[index][1] * elementScales[index]];
      // Source columns per screen column in 8.8 fixed point, e.g. a 32-texel sprite drawn 64
      // pixels wide gives 128, i.e. half a texel per pixel.
      int scale = (amount << 8) / elementDraw[index][1];

      int endX = 0;
      int startX = -y;
      int column = 0;

      while (column < elementDraw[index][1]) {

         int screenX = elementDraw[index][0] + startX;

         // Columns off screen, or behind the wall at that ray (columnCache is per 2 pixels) with
         // 20 units of slack, are skipped. They stay zero in pixels and so are transparent in the
         // 4444 ARGB format.
         if (screenX >= 0 && screenX <= 207 && colorRamp[index] < columnCache[screenX >> 1] + 20) {

            if (elementTypes[index] >= 6) {

               byte spriteIndex = (byte) (elementTypes[index] - 6);
               byte tileLayout = animFrames2[cellEntityIds[elementTiles[index]]];

               // scale sprite column
               copyColumns(column, 0, endX >> 8, elementScales[index], spriteIndex == 0 ? (int) frameSeqA[tileLayout] : (int) altLightTable[tileLayout],
                        blockTiles[spriteIndex], amount, height, pixels, 61440, elementDraw[index][1]);
            } else {
               copyColumns(column, 0, endX >> 8, elementScales[index], elementTypes[index], hudTiles, amount, height, pixels, 61440, elementDraw[index][1]);
            }
         }

         startX++;
         column++;
         endX += scale;
      }

      // display scaled sprite
      dg.drawPixels(pixels, true, 0, elementDraw[index][1], elementDraw[index][0] - y + cameraMode, elementDraw[index][3] + 36 + offsetY, elementDraw[index][1], elementScales[index], 0, 4444);

      pixels = null;
   }

   private void drawSpriteLayers(Graphics g, DirectGraphics dg, int index) {

      short x = 0;
      int y = 0;
      short[] pixels = null;
      byte parentType = elementTypes[enemyIdx[index]];

      try {
         int tint;

         // A stat value of 1 tints the sprite for exactly one frame and is then reset to -1.
         if (elementStats[index][6] == 1) {
            tint = 62259;
            elementStats[index][6] = -1;
         } else {
            tint = 61440;
         }

         y = elementDraw[enemyIdx[index]][1] >> 1;

         int frame;
         int layer;

         // Kinds 18 and up map to frame 3 + (kind - 18) and layer frame + 9, e.g. kind 19 gives
         // frame 4 and layer 13. Kinds 0..1 use layer 1, 2..9 layer 2 and 10..17 layer 3.
         if (elementKinds[index] >= 18) {
            frame = 3 + (elementKinds[index] - 18);
            layer = frame + 9;
         } else if (elementKinds[index] < 2) {
            layer = 1;
            frame = 2;
         } else {
            int start;
            int startIndex;
            int count;
            if (elementKinds[index] < 10) {
               frame = 0;
               layer = 2;
               start = 28 * animFrames[0][0];
               // Picks one of four source layers: kinds 2..9 cycle through 4..7, e.g. kind 7 gives
               // 5.
               startIndex = (elementKinds[index] - 2 & 3) + 4;
               count = 11 * animFrames[0][0];
            } else {
               frame = 1;
               layer = 3;
               start = 28 * animFrames[1][0];
               // Kinds 10..17 cycle through source layers 8..11, e.g. kind 11 gives 9.
               startIndex = (elementKinds[index] - 2 & 3) + 8;
               count = 11 * animFrames[0][0];
            }

            // copy the animation frame into the working layer
            try {
               int animCycle = start;
               int endX = start + (frame == 0 ? 0 : 3) * 21;
               int tile = 549;

               // Each step copies one texel from the front and one from the back (counting down
               // from 549) of the source layer. For frame 1 the front offset grows by 3 and the
               // back offset shrinks by 3 every 25 texels.
               for (int i = 0; i < count; ++i) {
                  if (i != 0 && i % 25 == 0 && frame == 1) {
                     animCycle += 3;
                     endX -= 3;
                  }
                  animTextures[parentType][layer][endX + tile] = animTextures[parentType][startIndex][tile];
                  animTextures[parentType][layer][i + animCycle] = animTextures[parentType][startIndex][i];
                  tile--;
               }
            } catch (Exception e) {
               e.printStackTrace();
               System.out.println(animTextures[layer].length);
            }
         }

         byte amount = animFrames[frame][0];
         byte height = animFrames[frame][1];

         // display buffer for scaled sprite
         pixels = new short[elementDraw[enemyIdx[index]][1] * elementScales[enemyIdx[index]]];
         int scale = (amount << 8) / elementDraw[enemyIdx[index]][1];
         int diff = 0;

         // walk the texture backwards for mirrored frames
         if (elementKinds[index] > 5 && elementKinds[index] < 10
          || elementKinds[index] > 13 && elementKinds[index] < 18) {
            diff = scale * elementDraw[enemyIdx[index]][1] - scale;
            scale = -scale;
         }

         int startX = -y;
         int drawn = 0;
         int column = 0;

         while (drawn < elementDraw[enemyIdx[index]][1]) {

            int screenX = elementDraw[enemyIdx[index]][0] + startX;

            if (screenX >= 0 && screenX <= 207) {

               // Layered sprites get 40 units of depth slack rather than the 20 used for plain
               // sprites.
               if (colorRamp[enemyIdx[index]] < columnCache[screenX >> 1] + 40) {

                  // scale sprite column
                  copyColumns(column, 0, diff >> 8, elementScales[enemyIdx[index]], layer, animTextures[parentType], amount, height, pixels, tint, elementDraw[enemyIdx[index]][1]);
               }
            } else {
               column--;
            }

            startX++;
            drawn++;
            column++;
            diff += scale;
         }

         if (elementDraw[enemyIdx[index]][0] - y < 0) {
            x = 0;
         }
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("------");
      }

      dg.drawPixels(pixels, true, 0, elementDraw[enemyIdx[index]][1], elementDraw[enemyIdx[index]][0] - y + cameraMode, elementDraw[enemyIdx[index]][3] + 36 + offsetY, elementDraw[enemyIdx[index]][1], elementScales[enemyIdx[index]], 0, 4444);

      pixels = null;
   }

   private void computeRayColumns() {

      int count = columnCache.length;

      int top = 0;

      for (int idx = 0; idx < count; ++idx) {

         // The wall is centred in a 100-pixel band, e.g. height 40 gives top 30. Heights above 100
         // give a negative top.
         top = 100 - columnHeights[idx] >> 1;

         if (idx + 2 < count) {

            int threshold = columnHeights[idx + 1] >> 3;

            // smooth out single-column dips
            if (columnHeights[idx] - columnHeights[idx + 1] > threshold && columnHeights[idx + 2] - columnHeights[idx + 1] > threshold
                || columnHeights[idx] < columnHeights[idx + 1] && columnHeights[idx + 2] < columnHeights[idx + 1]) {

               columnHeights[idx + 1] = columnHeights[idx];
               if (alphaBuf[idx + 1] != alphaBuf[idx] && alphaBuf[idx + 1] != alphaBuf[idx + 2]) alphaBuf[idx + 1] = alphaBuf[idx];
            }
         }

         // Each ray column is 2 pixels wide, so 104 columns fill screen x 0..207.
         fillTileRow(idx << 1, top, colorBuf[idx], columnHeights[idx], alphaBuf[idx], columnBuffer);
      }
   }

   public void castView() {

      int cellSize = 128;
      int angle = heading;
      int vertHitX = 0;
      int horizHitY = 0;
      int horizHitX = 0;
      int vertHitY = 0;
      int halfColumns = 52;
      int outAngle = 360 - heading;
      int lastHorizHitX = -1;
      int lastVertHitY = -1;

      if (outAngle >= 360) outAngle -= 360;

      // Rays start 45 degrees to one side of heading and sweep downward one column at a time.
      angle += 45;
      if (angle < 0) angle += 360;
      else if (angle >= 360) angle -= 360;

      // the base offset for ray casting
      int angleFixed = angle << 10;

      // step through columns
      for (int i = -halfColumns; i < halfColumns; ++i) {

         // calculate base offset of column
         int offset = Math.abs(i) < 50 ? i : i < 0 ? -50 : 50;

         // cast ray from POV
         int rayX = posX + (-(cosLookup(angle) << 1) + offset * sinTable2[angle] >> 12);
         int rayY = posY + (-(sinTable2[angle] << 1) - offset * cosLookup(angle) >> 12);

         int complement = 90 - angle;

         if (complement < 0) complement += 360;
         else if (complement >= 360) complement -= 360;

         int correctAngle;
         int yStepSize;
         int horizY;
         int horizX;
         int rowAdjust;
         int horizSign;
         int vertSign;

         // first horizontal boundary
         if (angle >= 0 && angle < 180) {

            if (angle >= 90) correctAngle = 90 - (angle - 90);
            else correctAngle = angle;

            yStepSize = cellSize;

            // Cells are 128 units, so & 0x7f is the offset inside a cell and this finds the next
            // horizontal grid line in the ray's direction.
            if (rayY < 0) horizY = rayY + (Math.abs(rayY) & 0x7f);
            else horizY = rayY + (yStepSize - Math.abs(rayY & 0x7f));

            int delta = (horizY - rayY) * (angle > 90 ? -cotTable[360 - complement] : cotTable[complement]);
            // delta carries 12 fractional bits. The whole sum is shifted, and 4096 is added first
            // when delta is negative.
            horizX = delta + ((rayX << 12) + (delta < 0 ? 4096 : 0)) >> 12;

            // Exact diagonals are moved one unit so the crossing does not land exactly on a cell
            // corner.
            if (angle % 45 == 0 && angle % 90 != 0) horizX++;
            rowAdjust = -1;
            horizSign = 1;
            vertSign = 1;

         } else {

            if (angle < 270) correctAngle = angle - 180;
            else correctAngle = 90 - (angle - 270);

            yStepSize = -cellSize;

            if (rayY <= 0) horizY = rayY + (yStepSize + (Math.abs(rayY) & 0x7f));
            else horizY = rayY - Math.abs(rayY & 0x7f);

            int delta = (horizY - rayY) * (angle >= 270 ? cotTable[complement] : -cotTable[360 - complement]);
            horizX = delta + ((rayX << 12) + (delta < 0 ? 4096 : 0)) >> 12;

            rowAdjust = 0;
            vertSign = -1;
            if (angle % 45 == 0 && angle % 90 != 0) horizX++;
            horizSign = -1;
         }

         int xStepSize;
         int vertX;
         int vertY;
         int columnAdjust;
         int horizStepSign;
         int columnEdge;

         // first vertical boundary
         if (angle >= 90 && angle < 270) {

            xStepSize = -cellSize;

            if (rayX <= 0) vertX = rayX + (xStepSize + (Math.abs(rayX) & 0x7f));
            else vertX = rayX - Math.abs(rayX & 0x7f);

            int delta = cotTable[angle >= 180 ? angle - 180 : angle] * (vertX - rayX);
            vertY = delta + ((rayY << 12) + (delta < 0 ? 4096 : 0)) >> 12;

            columnAdjust = -1;
            horizStepSign = -1;
            if (angle % 45 == 0 && angle % 90 != 0) vertY++;
            columnEdge = -1;

         } else {

            xStepSize = cellSize;

            if (rayX < 0) vertX = rayX + (Math.abs(rayX) & 0x7f);
            else vertX = rayX + (xStepSize - Math.abs(rayX & 0x7f));

            int delta = cotTable[angle >= 270 ? angle - 180 : angle] * (vertX - rayX);
            vertY = delta + ((rayY << 12) + (delta < 0 ? 4096 : 0)) >> 12;

            columnAdjust = 0;
            horizStepSign = 1;
            if (angle % 45 == 0 && angle % 90 != 0) vertY++;
            columnEdge = 1;
         }

         int done = 2;
         int doneX = 0;
         int doneY = 0;
         int cX = 1073741824;
         int cY = 1073741824;
         int vertCell = 0;
         int horizCell = 0;

         // Ends only once both the vertical and the horizontal crossing have hit a wall or door.
         // Row and column indices are clamped, so a ray that leaves the map keeps testing edge
         // cells; the map border therefore has to be solid or this loop never finishes.
         while (done > 0) {

            if (doneX == 0) {

               // prevent side to side clipping
               int row;
               // World y grows upward while rows grow downward from a map centred on the origin.
               // When vertY sits exactly on a row boundary, horizSign nudges it into the row the
               // ray is heading for.
               if (Math.abs(vertY % 128) == 0) row = (mapHeight >> 1) * 128 - (vertY + horizSign) >> 7;
               else row = (mapHeight >> 1) * 128 - vertY >> 7;

               // clip map from top to bottom
               if (vertY > (mapHeight >> 1) * 128) {
                  row = 0;
                  vertX = vertX > 0 ? (mapWidth >> 1) * 128 : -(mapWidth >> 1) * 128;
               }

               // Clamping makes an out-of-map ray read edge cells instead of indexing past
               // tileTypes.
               int clampedRow = row >= mapHeight ? mapHeight - 1 : row < 0 ? 0 : row;
               int column = (vertX + (mapWidth >> 1) * 128 >> 7) + columnAdjust;
               int clampedColumn = column >= mapWidth ? mapWidth - 1 : column < 0 ? 0 : column;

               vertCell = clampedRow * mapWidth + clampedColumn;

               // test for blank tile
               if (tileTypes[vertCell] >= 0 || tileTypes[vertCell] == -15) {

                  int folded = foldAngle(angle);
                  int passThrough = tileTypes[vertCell] == -15 ? 1 : 0;
                  int savedY = vertY;
                  int savedX = vertX;

                  // A door (-15) is tested half a cell further on, at its mid-plane. If the
                  // crossing falls inside the open gap between animTimers and 128 minus
                  // animTimers, the position is restored and stepping goes on; otherwise
                  // passThrough is cleared and this counts as a hit.
                  if (passThrough != 0) {

                     vertY += vertSign * stepTable[correctAngle + 90] >> 1;
                     vertX += xStepSize >> 1;

                     // test for the open part of a door
                     int frac = Math.abs(vertY & 0x7f);
                     if (frac > animTimers[cellEntityIds[vertCell]] && frac < 128 - animTimers[cellEntityIds[vertCell]]) {
                        vertY = savedY;
                        vertX = savedX;
                     } else {
                        passThrough = 0;
                     }
                  }

                  if (passThrough == 0) {

                     // check for aliasing divisibility
                     if (folded >= 9) {
                        cX = Math.abs(Math.abs(vertY - rayY) * nearScale[folded]) >> 8;
                     } else {
                        cX = Math.abs(vertX - rayX);
                     }

                     vertHitX = vertX;
                     vertHitY = vertY;
                     doneX = 1;
                     done--;
                  }
               }

               // if the pov ray is not finalised
               if (doneX == 0) {
                  vertY += vertSign * stepTable[correctAngle + 90];
                  vertX += xStepSize;
               }
            }

            if (doneY == 0) {

               int row = ((mapHeight >> 1) * 128 - horizY >> 7) + rowAdjust;
               int clampedRow = row >= mapHeight ? mapHeight - 1 : row < 0 ? 0 : row;

               int column;
               if (horizX % 128 == 0) column = (mapWidth >> 1) * 128 + (horizX + columnEdge) >> 7;
               else column = (mapWidth >> 1) * 128 + horizX >> 7;

               // stop map right to left clipping
               if (horizX < -(mapWidth >> 1) * 128) {
                  column = 0;
                  horizX = -(mapWidth >> 1) * 128;
                  horizY = horizY > 0 ? (mapHeight >> 1) * 128 : -(mapHeight >> 1) * 128;
               }

               int clampedColumn = column >= mapWidth ? mapWidth - 1 : column < 0 ? 0 : column;

               horizCell = clampedRow * mapWidth + clampedColumn;

               if (tileTypes[horizCell] >= 0 || tileTypes[horizCell] == -15) {

                  int folded = foldAngle(angle);
                  int solid = tileTypes[horizCell] >= 0 ? 1 : 0;
                  int savedX = horizX;
                  int savedY = horizY;

                  if (solid == 0) {

                     horizX += horizStepSign * stepTable[correctAngle] >> 1;
                     horizY += yStepSize >> 1;

                     // test for the open part of a door
                     int frac = Math.abs(horizX & 0x7f);
                     if (frac > animTimers[cellEntityIds[horizCell]] && frac < 128 - animTimers[cellEntityIds[horizCell]]) {
                        horizX = savedX;
                        horizY = savedY;
                     } else {
                        solid = 1;
                     }
                  }

                  if (solid != 0) {

                     // check for aliasing divisibility
                     if (folded <= 81) {
                        cY = Math.abs((horizX - rayX) * farScale[folded]) >> 8;
                     } else {
                        cY = Math.abs(horizY - rayY);
                     }

                     horizHitY = horizY;
                     horizHitX = horizX;
                     doneY = 1;
                     done--;
                  }
               }

               // if the pov ray is not finalised
               if (doneY == 0) {
                  horizX += horizStepSign * stepTable[correctAngle];
                  horizY += yStepSize;
               }
            }
         }

         // calculate column data from current pov frame
         if (cX > 0 && cX < Math.abs(cY) || cY == 0) {

            // calculate animation start
            colorBuf[i + 52] = (short) ((vertHitY & 0x7f) >> 2);

            // calculate column to column position
            vertHitX = ((vertHitX - posX) * cosLookup(outAngle) >> 12) - ((vertHitY - posY) * sinTable2[outAngle] >> 12);
            // calculate column vertical offset
            columnHeights[i + 52] = (short) (11300 / (vertHitX + 50) >> 1 << 1);
            columnCache[i + 52] = (short) vertHitX;

            // track tile flags
            if (tileTypes[vertCell] == -15) {

               alphaBuf[i + 52] = animLimits[cellEntityIds[vertCell]];

               // A door's texture slides by 16 - animTimers/4, e.g. a timer of 32 shifts it by 8.
               // Columns in the first half move one way and the rest the other.
               if (colorBuf[i + 52] <= 16) colorBuf[i + 52] += 16 - (animTimers[cellEntityIds[vertCell]] >> 2);
               else colorBuf[i + 52] -= 16 - (animTimers[cellEntityIds[vertCell]] >> 2);
            } else {
               // tileTypes packs one byte per wall face. Vertical faces reached while moving
               // toward -x read bits 8-15, and the others bits 24-31; horizontal faces use bits
               // 16-23 or 0-7.
               alphaBuf[i + 52] = (byte) (columnAdjust == -1 ? tileTypes[vertCell] >> 8 & 0xff : tileTypes[vertCell] >> 24 & 0xff);
            }

            // Records which face kind this column used, with -1 meaning none, for the tie rule
            // above.
            lastHorizHitX = vertHitX;
            lastVertHitY = -1;
         } else if (cX != 0 && (cY <= 0 || cY >= Math.abs(cX))) {

            if (cX > 0 && cX == cY && i > -52) {

               if (lastHorizHitX != -1) {

                  // calculate animation start
                  colorBuf[i + 52] = (short) ((vertHitY & 0x7f) >> 2);

                  // calculate column to column position
                  vertHitX = ((vertHitX - posX) * cosLookup(outAngle) >> 12) - ((vertHitY - posY) * sinTable2[outAngle] >> 12);
                  // calculate column vertical offset
                  columnHeights[i + 52] = (short) (11300 / (vertHitX + 50) >> 1 << 1);
                  columnCache[i + 52] = (short) vertHitX;

                  // track tile flags
                  if (tileTypes[vertCell] == -15) {

                     alphaBuf[i + 52] = animLimits[cellEntityIds[vertCell]];

                     if (colorBuf[i + 52] <= 16) colorBuf[i + 52] += 16 - (animTimers[cellEntityIds[vertCell]] >> 2);
                     else colorBuf[i + 52] -= 16 - (animTimers[cellEntityIds[vertCell]] >> 2);
                  } else {
                     alphaBuf[i + 52] = (byte) (columnAdjust == -1 ? tileTypes[vertCell] >> 8 & 0xff : tileTypes[vertCell] >> 24 & 0xff);
                  }

                  lastHorizHitX = vertHitX;
                  lastVertHitY = -1;
               } else if (lastVertHitY != -1) {

                  // calculate animation start
                  colorBuf[i + 52] = (short) ((horizHitX & 0x7f) >> 2);

                  // calculate column to column position
                  horizHitX = ((horizHitX - posX) * cosLookup(outAngle) >> 12) - ((horizHitY - posY) * sinTable2[outAngle] >> 12);
                  // calculate column vertical offset
                  columnHeights[i + 52] = (short) (11300 / (horizHitX + 50) >> 1 << 1);
                  columnCache[i + 52] = (short) horizHitX;

                  // track tile flags
                  if (tileTypes[horizCell] == -15) {

                     alphaBuf[i + 52] = animLimits[cellEntityIds[horizCell]];

                     if (colorBuf[i + 52] <= 16) colorBuf[i + 52] += 16 - (animTimers[cellEntityIds[horizCell]] >> 2);
                     else colorBuf[i + 52] -= 16 - (animTimers[cellEntityIds[horizCell]] >> 2);
                  } else {
                     alphaBuf[i + 52] = (byte) (rowAdjust == -1 ? tileTypes[horizCell] >> 16 & 0xff : tileTypes[horizCell] & 0xff);
                  }

                  lastHorizHitX = -1;
                  lastVertHitY = horizHitX;
               }
            }
         } else {

            // calculate animation start
            colorBuf[i + 52] = (short) ((horizHitX & 0x7f) >> 2);

            // calculate column to column position
            horizHitX = ((horizHitX - posX) * cosLookup(outAngle) >> 12) - ((horizHitY - posY) * sinTable2[outAngle] >> 12);
            // calculate column vertical offset
            columnHeights[i + 52] = (short) (11300 / (horizHitX + 50) >> 1 << 1);
            columnCache[i + 52] = (short) horizHitX;

            // track tile flags
            if (tileTypes[horizCell] == -15) {

               alphaBuf[i + 52] = animLimits[cellEntityIds[horizCell]];

               if (colorBuf[i + 52] <= 16) colorBuf[i + 52] += 16 - (animTimers[cellEntityIds[horizCell]] >> 2);
               else colorBuf[i + 52] -= 16 - (animTimers[cellEntityIds[horizCell]] >> 2);
            } else {
               alphaBuf[i + 52] = (byte) (rowAdjust == -1 ? tileTypes[horizCell] >> 16 & 0xff : tileTypes[horizCell] & 0xff);
            }

            lastHorizHitX = -1;
            lastVertHitY = horizHitX;
         }

         // clamp column height
         if (columnHeights[i + 52] < 12) columnHeights[i + 52] = 12;
         else if (columnHeights[i + 52] > 220) columnHeights[i + 52] = 220;

         // update cast angle
         angleFixed -= bufferLength;
         angle = angleFixed >> 10;
         if (angle < 0) angle += 360;
      }
   }

   private void drawBackground2(Graphics g) {

      // status bar, ceiling and floor
      int originalColor = g.getColor();

      g.setColor(0xFF000000);
      g.fillRect(0, 0, screenWidth, 36);

      g.setColor(0xFFE4A233);
      g.fillRect(0, 36, screenWidth, screenHeight >> 1);

      g.setColor(0xFF411C06);
      // Floor starts 4 pixels below the horizon line under the 36-pixel bar; the caller's colour
      // is restored afterwards.
      g.fillRect(0, (centerY >> 1) + 36 + 4, screenWidth, screenHeight >> 1);

      g.setColor(originalColor);
   }

   private void drawGlyphs(Graphics g, DirectGraphics dg, byte[] args, int x, int y, int margin) {

      for (int i = 0; i < args.length; ++i) {

         if (args[i] >= 0) {

            // The font sheet is 12 glyphs of 7x9 per row with scanline 84, e.g. glyph 14 starts at
            // 756 + 14 = 770. Negative codes draw nothing but still take a slot.
            int col = args[i] % 12 * 7;
            int row = args[i] / 12 * 12 * 7 * 9;

            dg.drawPixels(gamFonts[11], true, row + col, 84, x + (i * (7 + margin)), y, 7, 9, 0, 4444);
         }
      }
   }

   private void drawNumber(Graphics g, DirectGraphics dg, int argument, int x, int y, int spacing) {

      int n = 0;
      byte[] digits;

      // The counting loop below yields no digits for 0, so 0 and 1 are built directly. Negative
      // values produce an empty array and draw nothing.
      if (argument >= 0 && argument < 2) {

         n = 1;

         // Digit glyphs start at code 32.
         digits = new byte[] { (byte) (argument + 32) };
      } else {

         // Counts digits, e.g. 345 passes powers 1, 10 and 100, so n is 3.
         for (int power = 1; power <= argument; power *= 10) {
            ++n;
         }

         digits = new byte[n];
         int divisor = 1;

         for (int k = 0; k < n; ++k) {

            digits[n - k - 1] = (byte) ((argument / divisor % 10) + 32);
            divisor *= 10;
         }
      }

      // right-align the digits at x
      drawGlyphs(g, dg, digits, x - (n * 7), y, spacing);

      digits = null;
   }

}
