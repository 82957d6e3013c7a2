import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The GameCanvas draws its screens in layers. Field penalty acts as a cache switch for the back
 * buffer: 0 draws straight to the screen, above 0 renders once into backBuffer and then sets -1,
 * and below 0 only blits backBuffer.
 */
public class GameScreen extends GameCanvas implements Runnable {

   private static final int[] faceColor = new int[]{-1384932, -1524961, -1524961, -3827454, -1384932, -3827454, -1524961, -8487403};

   public int width = 176;

   public int[][] bankTable;

   public Sprite[] actors;
   public Sprite[] sprites;
   public Sprite[] enemies;

   public int level;
   private int timer = 0;

   private int canvasWidth;

   private short delay;

   private int screenHeight;

   public int height;
   public int counter;
   public int extraBottom;

   private byte bottomMargin;
   private byte barHeight2;

   public int mapWidth;

   private short energy;
   private short offsetY;

   private int gameState;

   private short bonusScore;
   private byte action;
   private int fillColor;
   public int cellSize;
   private byte animFrame2;

   private int gameMode2;
   private short comboCount;
   private short boost;
   private short bonus;
   private short extraBonus;
   private short ammo;
   private short friction;
   private boolean dirty2;
   private byte checkpoint;
   private int lastLevelIndex = -1;
   private byte lastTurn;
   private byte gameMode = 0;
   private byte gameResult;
   public byte difficulty;
   private short[] cursorCoords;
   private byte[][] edgeIdx;
   private byte[][] clipIdx;
   public int[] backPixels;
   private Image[] images;
   private Image[] hudImages;
   private Image[] iconImages;
   private byte[] dataBuffer;
   private byte[] dialogB;
   private String languageCode;

   private int[] drawBuffer;
   private byte animFrame;

   private Image backBuffer;
   private Graphics backGraphics;
   /**
    * See the class comment: 0 draws directly, above 0 refreshes backBuffer, below 0 reuses it.
    */
   private byte penalty;
   private byte currentLevelIdx = -1;

   private Image logo;

   private Image[][] frameImages;
   private byte[][] messages;
   private Image backdrop;

   private Image[] faceImages;
   private byte[][] facepositions;

   private byte faceIndex;
   private long deadline;
   private byte drawOffsetX;
   private byte bannerY;
   private long hideTime;

   private boolean cursorMode;
   private byte[] gridCells2;
   private short gridBaseIndex;
   private Image backImage;

   private short angle;

   public short[] frameDelays;
   public short[] frameDurations;
   private short currentTile;
   private int[][] pixelBuffers;

   // Glyphs are 7x9 cells taken from a font strip 12 cells (84 pixels) wide.
   private void drawSpriteText(Graphics graphics, byte[] glyphs, int x, int y, int gap) {
      for (int index = 0; index < glyphs.length; index++) {
         if (glyphs[index] >= 0) {
            int column = glyphs[index] % 12 * 7;
            int rowOffset = glyphs[index] / 12 * 12 * 7 * 9;
            graphics.drawRGB(pixelBuffers[11], rowOffset + column, 84, x + index * (7 + gap), y, 7, 9, true);
         }
      }
   }

   // Draws the number right-aligned to x; digit glyphs start at index 32.
   private void drawNumber(Graphics graphics, int value, int x, int y, int gap) {
      int digits = 0;
      byte[] glyphs;
      if (value < 0 || value >= 2) {
         for (int p = 1; p <= value; p *= 10) {
            digits++;
         }
         glyphs = new byte[digits];
         int idx = 0, place = 1;
         while (idx < digits) {
            glyphs[digits - idx - 1] = (byte) (value / place % 10 + 32);
            idx++;
            place *= 10;
         }
      } else {
         digits = 1;
         glyphs = new byte[]{(byte) (value + 32)};
      }
      drawSpriteText(graphics, glyphs, x - digits * 7, y, gap);
      glyphs = null;
   }

   private void drawProgressBar(Graphics graphics) {
      int frame = 0;
      int digitIdx = 0;
      int place = 1;
      graphics.setColor(0);
      graphics.fillRect(0, 20, canvasWidth, barHeight2 + 1);
      graphics.drawImage(hudImages[action], 0, 24, 20);
      // The energy digits are written right to left from slot 2, so messages[0] must hold no more
      // than three slots. Leading zeros become -1 and are skipped below. Energy 0 still shows one
      // "0" in the units slot. For example, energy 7 gives {-1, -1, 39}.
      if (action == 1) {
         while (digitIdx < messages[0].length) {
            if (place > energy && (energy != 0 || place != 1)) {
               messages[0][2 - digitIdx] = -1;
            } else {
               messages[0][2 - digitIdx] = (byte) (energy / place % 10 + 32);
            }
            digitIdx++;
            place *= 10;
         }
         int digitX = 112;
         int digitY = 23;
         for (int k = 0; k < messages[0].length; k++) {
            int glyph = messages[0][k] - 32;
            if (glyph >= 0) {
               // The small digit strip has cells 6x8 and is 60 pixels wide. Subtracting 32 maps
               // the glyph codes back to strip cells, and blanks stay negative.
               graphics.drawRGB(pixelBuffers[10], glyph * 6, 60, digitX + k * 6, digitY, 6, 8, true);
            }
         }
      }
      if (hideTime != -1L) {
         int textX = (canvasWidth - messages[1].length * 7 >> 1) + 4;
         drawSpriteText(graphics, messages[1], textX, 65, 0);
      }
      // The clip is widened to the full screen so the bottom bar is not cut off by a clip left
      // from earlier drawing.
      graphics.setClip(0, 0, canvasWidth, screenHeight);

      graphics.setColor(0);
      graphics.fillRect(0, screenHeight - bottomMargin - barHeight2 - 1, canvasWidth, barHeight2 + 1);
      int barY = screenHeight - bottomMargin - barHeight2 + 1;
      // Each pip is 5 pixels wide. bonusScore 100 gives 23 pips, the last one at x 125. Pips that
      // would start beyond x 132 are dropped.
      int fill = 23 * bonusScore / 100;
      graphics.drawImage(iconImages[0], 2, barY, 20);
      for (int k = 0; k < fill; k++) {
         int x = k * 5 + 15;
         if (x > 132) break;
         graphics.drawImage(iconImages[1], x, barY + 1, 20);
      }

   }

   private void drawSplash(Graphics graphics) {
      graphics.drawImage(backdrop, 0, 0, 20);
   }

   /**
    * The clip is left set to the play area between the 20-pixel top bar and the bottom margin, so
    * callers must widen it again.
    */
   private void clearPlayArea(Graphics graphics) {
      int color = graphics.getColor();
      graphics.setColor(0);
      graphics.setClip(0, 20, canvasWidth, screenHeight - bottomMargin - 20);
      graphics.fillRect(0, 20, canvasWidth, screenHeight - bottomMargin - 20);
      graphics.setColor(color);
   }

   private void drawIcon(Graphics graphics, int x, int y) {

      // The height is one line less than the width. The pixel stride is cellSize.
      graphics.drawRGB(pixelBuffers[7], 0, cellSize, x, y, cellSize, cellSize - 1, true);
   }

   private void drawMenu(Graphics graphics, int y) {
      int color = graphics.getColor();
      int[][] grid = new int[2][4];
      int unusedCount = 0;
      graphics.setColor(0);
      graphics.fillRect(0, y, canvasWidth, screenHeight - bottomMargin - 20);
      try {
         int row = 0;
         int edgeRow = 0;
         // When checkpoint is negative, only the title row is drawn, and it moves down from y + 35
         // to y + 55.
         while (row < 4 && (checkpoint >= 0 || row <= 0)) {
            int x = (canvasWidth - edgeIdx[edgeRow % 4].length * 7 >> 1) + (row == 1 ? 3 : 4);

            int rowY;
            int fillColor;
            if (row == 0) {
               rowY = (checkpoint < 0 ? 55 : 35) + y;
               fillColor = 0x11000000;
            } else if (row == 1) {
               rowY = (52) + y;
               x -= 3;
               fillColor = 0xAA000000;

               drawNumber(graphics, checkpoint + 1, 104, rowY, 0);

            } else {
               // Row 2 lands at y + 72 and row 3 at y + 87, a 15-pixel pitch.
               rowY = (42 + row * (9 + 6)) + y;
               fillColor = 0xAA000000;
            }

            drawSpriteText(graphics, edgeIdx[edgeRow % 4], x, rowY, 0);


            graphics.setClip(0, 0, canvasWidth, screenHeight);

            // Dim the entries that are not selected.
            if (row > 1 && row - 2 != lastTurn) {

               int edgeWidth = edgeIdx[edgeRow % 4].length * 7;
               int[] rowPixels = new int[edgeWidth * (7 + 2)];

               for (int k = 0; k < rowPixels.length; k++) {

                  rowPixels[k] = fillColor;
               }

               graphics.drawRGB(rowPixels, 0, edgeWidth, x, rowY, edgeWidth, 7 + 2, true);

            }

            row++;
            edgeRow++;
         }
      } catch (Exception ex) {
         ex.printStackTrace();
         System.out.println("restart");
      }
      graphics.setColor(color);
      int[][] unusedGrid = (grid = (int[][]) null);
   }

   private void drawStagePanel(Graphics graphics, int y) {
      int color = graphics.getColor();
      clearPlayArea(graphics);

      // The label and the stage number are centred together as one extra 7-pixel cell.
      int labelX = (canvasWidth - (clipIdx[5].length + 1) * 7 >> 1) + 5;
      if (gameMode < 7) {
         drawSpriteText(graphics, clipIdx[5], labelX, y + 20, 0);
         drawNumber(graphics, gameMode + 1, labelX + (clipIdx[5].length + (gameMode < 9 ? 1 : 2)) * 7, y + 20, 0);
      } else {

         int dialogX = (canvasWidth - dialogB.length * 7 >> 1) + 5;
         drawSpriteText(graphics, dialogB, dialogX, y + 20, 0);
      }
      int row = 2;
      // This lists clipIdx[2] up to clipIdx[length - 4] at a 12-pixel pitch. Their values are
      // right-aligned to x 122 below.
      for (int rowIdx = 0; row < clipIdx.length - 3; rowIdx++) {
         drawSpriteText(graphics, clipIdx[row], 10, y + 50 + rowIdx * 12, 1);
         row++;

      }

      // Modes below 7 show boost, extraBonus and comboCount. Other modes show ammo, bonus and
      // friction.
      drawNumber(graphics, gameMode < 7 ? boost : ammo, 122, y + 50, 0);
      drawNumber(graphics, gameMode < 7 ? extraBonus : bonus, 122, y + 50 + 11, 0);
      drawNumber(graphics, gameMode < 7 ? comboCount : friction, 122, y + 50 + 22, 0);

      drawSpriteText(graphics, clipIdx[0], canvasWidth - clipIdx[0].length * 7 >> 1, y + 50 + 42, 0);
      drawSpriteText(graphics, clipIdx[7], canvasWidth - clipIdx[7].length * 7 >> 1, y + 50 + 58, 0);

      graphics.setColor(color);
   }

   private void drawSprite(Graphics graphics) {
      // The position follows counter, plus the per-frame offsets picked by delay, plus angle and
      // offsetY. Each action then applies its own clamps.
      int x = canvasWidth - counter + frameDelays[delay] + angle;
      int y = screenHeight - (bottomMargin + extraBottom + barHeight2) + frameDurations[delay] + offsetY;

      if (action == 0) {
         if (x < 61) x = 61;
         if (y < 64) y = 64;
         graphics.drawImage(frameImages[action][0], x + 5, y + 15, 20);
      } else if (action == 2) {
         switch (animFrame) {
            case 0:
               x -= 3;
               y -= 5;
               if (x < 106) x = 106;
               break;
            case 1:
               x -= 15;
               y -= 4;
               break;
            case 2:
               x -= 20;
               y += 7;
               break;
         }
         graphics.drawImage(frameImages[action][animFrame], x, y, 20);
      } else if (action == 1) {
         x -= 4;
         if (y < 92) y = 92;
         graphics.drawImage(frameImages[action][animFrame], x, y, 20);
      }
   }

   private void drawTitle(Graphics graphics) {
      int color = graphics.getColor();
      Font font = graphics.getFont();
      // This is the system face, plain style, small size. Colour and font are restored on exit.
      Font font1 = Font.getFont(0, 0, 8);

      drawSpriteText(graphics, dataBuffer, canvasWidth - dataBuffer.length * 7 >> 1, 65, 1);
      graphics.setClip(0, 0, canvasWidth, screenHeight);
      graphics.setFont(font1);
      graphics.setColor(0xffffff);
      graphics.drawString(languageCode, canvasWidth - font1.stringWidth(languageCode) >> 1, 120, 20);
      graphics.setColor(color);
      graphics.setFont(font);
   }

   private void fillShadow() {
      // The two runs cover indices 2112 to 14915, which is 12804 values, or exactly 97 rows of 132
      // starting at row 16. drawBuffer must hold at least 14916 entries.
      int left = 2112;
      int right = 8514;
      while (left < 8514) {
         drawBuffer[left] = 0x7F000000;
         drawBuffer[right] = 0x7F000000;
         left++;
         right++;
      }
      backGraphics.drawRGB(drawBuffer, 2112, 132, 0, barHeight2 + 1, 132, 97, true);
   }

   private void drawMiniMap(Graphics graphics) {
      int idx = 0;
      int val = 0;
      int color = graphics.getColor();
      int pixelColor = 0;
      int cell = 0, cellCount = 121;
      int col = 0;
      int row = 0;
      // The map is 11 cells of 5 pixels, 55 pixels wide, centred horizontally, with a frame 10
      // pixels outside it.
      int originX = (canvasWidth - 11 * 5) >> 1;
      int originY = 41 + barHeight2;
      graphics.setColor(0xFF8400);
      graphics.drawLine(originX - 10, originY - 10, originX + 11 * 5 + 10, originY - 10);
      graphics.drawLine(originX - 10, originY - 10, originX - 10, originY + 11 * 5 + 10);
      graphics.drawLine(originX + 11 * 5 + 10, originY - 10, originX + 11 * 5 + 10, originY + 11 * 5 + 10);
      graphics.drawLine(originX - 10, originY + 11 * 5 + 10, originX + 11 * 5 + 10, originY + 11 * 5 + 10);
      try {
         // 11x11 cells around the base index, 5 pixels each.
         while (cell < cellCount) {
            // Rows advance by mapWidth through gridCells2. The current tile is drawn red ahead of
            // any cell value, and unlisted values stay unpainted.
            idx = gridBaseIndex + col + row * mapWidth;
            if (idx == currentTile) {
               pixelColor = 0xFF0000;
            } else if (gridCells2[idx] == -2) {
               pixelColor = 0xFFFFFF;
            } else if (gridCells2[idx] == -15) {
               pixelColor = 0x336699;
            } else if (gridCells2[idx] == -3) {
               pixelColor = 0xFFF000;
            }
            if (pixelColor != 0) {
               graphics.setColor(pixelColor);
               graphics.fillRect(originX + col * 5, originY + row * 5, 5, 5);
               pixelColor = 0;
            }
            if (++col == 11) {
               col = 0;
               row++;
            }
            cell++;
         }
      } catch (Exception ex) {
      }

      graphics.setColor(color);
   }

   public void paint(Graphics graphics) {
      int val = 0;
      try {
         if (logo != null) {

            graphics.drawImage(logo, 0, 0, 20);

         } else {
            if (lastLevelIndex == 0) {

               if (animFrame2 != -2 && images[0] != null) {
                  graphics.drawImage(images[0], 0, 0, 20);
                  graphics.drawImage(images[3], 0, screenHeight - bottomMargin, 20);
               }
               try {
                  switch (animFrame2) {
                     case -1: {
                        graphics.drawImage(images[4], 0, 20, 20);
                        drawIcon(graphics, cursorCoords[lastTurn], cursorCoords[lastTurn + 5]);
                     }
                     break;
                     case -2:
                        drawSplash(graphics);
                        break;
                     case 2:
                        graphics.drawImage(images[7], 0, 20, 20);
                        break;
                     case 3: {
                        graphics.drawImage(images[5], 0, 20, 20);
                     }
                     break;
                     case -3: {

                        if (penalty == 0) {
                           drawStagePanel(graphics, 20);
                           graphics.setClip(0, 0, canvasWidth, screenHeight);

                        } else if (penalty > 0) {
                           backGraphics.setColor(0);
                           // The back buffer is 132x129 and is placed at y 20 when blitted.
                           backGraphics.fillRect(0, 0, 132, 129);
                           drawStagePanel(backGraphics, 0);
                           backGraphics.setClip(0, 0, 132, 129);
                           penalty = (byte) -1;
                        } else {
                           graphics.setClip(0, 0, 132, screenHeight);
                           graphics.drawImage(backBuffer, 0, 20, 20);
                        }
                     }
                     break;
                     case -4: {
                        if (penalty == 0) {
                           drawMenu(graphics, 20);
                           graphics.setClip(0, 0, canvasWidth, screenHeight);

                        } else if (penalty > 0) {
                           backGraphics.setColor(0);
                           backGraphics.fillRect(0, 0, 132, 129);
                           drawMenu(backGraphics, 0);
                           backGraphics.setClip(0, 0, 132, 129);

                           penalty = (byte) -1;
                        } else {
                           graphics.setClip(0, 0, 132, screenHeight);
                           graphics.drawImage(backBuffer, 0, 20, 20);
                        }
                     }
                     break;
                     default: {
                     }
                  }
               } catch (Exception e) {
               }
               if (animFrame2 != -2) {
                  if (level < 66) {
                     // The two halves meet at x 66 when level is 0 and move apart by level pixels
                     // each. They are no longer drawn from level 66 onward.
                     graphics.drawImage(images[1], -level, 20, 20);
                     graphics.drawImage(images[2], 66 + level, 20, 20);
                  }
                  graphics.drawImage(faceImages[faceIndex], 1, screenHeight - (facepositions[faceIndex][1] + 1), 20);
               }
            } else if (lastLevelIndex >= 1) {

               graphics.setClip(0, 0, canvasWidth, screenHeight);

               if (gameMode2 == 0) {
                  if (currentLevelIdx != -15) {
                     if (penalty == 0) {

                        drawScene(graphics);

                        drawSprite(graphics);

                        drawProgressBar(graphics);

                     } else if (penalty > 0) {
                        // Translating by -20 makes screen row 20 land on back-buffer row 0, so the
                        // same draw code serves both targets. The translation must be undone
                        // before any further use.
                        backGraphics.translate(0, -20);
                        drawScene(backGraphics);

                        drawSprite(backGraphics);

                        drawProgressBar(backGraphics);
                        backGraphics.translate(0, 20);
                        // This is reset only after rendering, so the next paint blits the cached
                        // frame.
                        penalty = -1;
                     } else {
                        graphics.setClip(0, 0, 132, screenHeight);
                        graphics.drawImage(backBuffer, 0, 20, 20);
                     }
                     if (gameMode == 7) {
                        drawTitle(graphics);
                     }
                     graphics.setClip(0, 0, canvasWidth, screenHeight);
                  }
               } else if (penalty == 0) {

                  drawBackground(graphics);
                  // When drawOffsetX is 6, val is 5. The left and right 5 columns stay in place,
                  // and the middle 122 columns, taken from column 0, are shifted right by 5.
                  val = (drawOffsetX != 0 ? drawOffsetX + 4 : 0) >> 1;
                  if (drawOffsetX != 0) {
                     graphics.drawRGB(backPixels, 0, 132, 0, (35 - bannerY), val, 99 - 1, true);
                     graphics.drawRGB(backPixels, 132 - val, 132, 132 - val, (35 - bannerY), val, 99 - 1, true);
                  }
                  graphics.drawRGB(backPixels, 0, 132, val, (35 - bannerY), 132 - (val << 1), 99 - 1, true);

                  if (bannerY == 4) {
                     if (drawOffsetX != 0) {
                        // 12144 is the start of backPixels row 92, and 12276 - val is that row's
                        // last val columns.
                        graphics.drawRGB(backPixels, 12144, 132, 0, 127, val, 6 - 1, true);
                        graphics.drawRGB(backPixels, 12276 - val, 132, 132 - val, 127, val, 6 - 1, true);
                     }
                     graphics.drawRGB(backPixels, 12144, 132, val, 127, 132 - (val << 1), 6 - 1, true);
                  }

                  if (dirty2) {
                     paintSprites(graphics);
                  }
                  drawSprite(graphics);

                  drawProgressBar(graphics);
               } else if (penalty > 0) {
                  backGraphics.translate(0, -20);
                  drawBackground(backGraphics);
                  backGraphics.drawRGB(backPixels, 0, 132, 0, 20 + barHeight2, 132, 99 - 1, true);
                  if (dirty2) {
                     paintSprites(backGraphics);
                  }
                  drawSprite(backGraphics);

                  drawProgressBar(backGraphics);
                  backGraphics.translate(0, 20);
                  penalty = -1;
                  if (cursorMode) {
                     fillShadow();
                     graphics.drawImage(backBuffer, 0, 20, 20);
                     drawMiniMap(graphics);
                  }

               } else {
                  graphics.setClip(0, 0, 132, screenHeight);
                  graphics.drawImage(backBuffer, 0, 20, 20);
                  if (cursorMode) {
                     drawMiniMap(graphics);
                  }
               }

               graphics.drawImage(images[0], 0, 0, 20);
               graphics.drawImage(images[3], 0, screenHeight - bottomMargin, 20);
               graphics.drawImage(faceImages[faceIndex], 1, screenHeight - (facepositions[faceIndex][1] + 1), 20);

               int left, right;

               if (difficulty > 0) {
                  left = 2112;
                  // The runs cover 2112 to 15047, but the draw reads only 97 rows, through index
                  // 14915.
                  right = 8514 + 66;
                  while (left < (8514 + 66)) {
                     drawBuffer[left] = fillColor;
                     drawBuffer[right] = fillColor;
                     left++;
                     right++;
                  }
                  graphics.drawRGB(drawBuffer, 2112, 132, 0, 20 + barHeight2 + 1, 132, 99 - 2, true);
               } else if (gameState == 2) {
                  left = 0;
                  // The two runs cover 0 to 17027, which is exactly 129 rows of 132, the whole
                  // play area.
                  right = 8514;
                  while (left < 8514) {
                     drawBuffer[left] = fillColor;
                     drawBuffer[right] = fillColor;
                     left++;
                     right++;
                  }
                  graphics.drawRGB(drawBuffer, 0, 132, 0, 20, 132, 129, true);
                  drawSpriteText(graphics, gameResult == 1 ? clipIdx[1] : clipIdx[6], canvasWidth - (gameResult == 1 ? clipIdx[1] : clipIdx[6]).length * 7 >> 1, 65, 0);
                  graphics.setClip(0, 0, canvasWidth, screenHeight);
               }

               // The overlay image is shown only while a deadline is set and fillColor is above 1.
               if (deadline != -1L && fillColor > 1) {
                  graphics.drawImage(backImage, 10, 46, 20);
               }
            }

            // The halves are drawn again last so they cover every screen except the level ids
            // listed here.
            if (lastLevelIndex != 0 && currentLevelIdx != -1 && currentLevelIdx != -11 && currentLevelIdx != -10) {
               graphics.drawImage(images[1], -level, 20, 20);
               graphics.drawImage(images[2], 66 + level, 20, 20);
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

}
