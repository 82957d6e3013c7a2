/*
 * Renders the screens of a first-person game onto a MIDP GameCanvas: menu overlays with sliding
 * curtain halves, a stage summary panel, a continue screen, and the in-game view with weapon, HUD,
 * minimap and full-view tints. paint picks the screen from logo, screenKind, overlayState and
 * mazeMode. The summary, continue and in-game views go through bufferState: they render once into
 * backBuffer via backGraphics, then only blit it until bufferState is set positive again. Text is
 * drawn as glyph indices cut from pixelBuffers[11] by drawSpriteText, and drawNumber turns
 * integers into those indices. drawBuffer serves as scratch ARGB memory for the shadow and tint
 * fills.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The GameCanvas draws its screens in layers. Field bufferState acts as a cache switch for the back
 * buffer: 0 draws straight to the screen, above 0 renders once into backBuffer and then sets -1,
 * and below 0 only blits backBuffer.
 */
public class GameScreen extends GameCanvas implements Runnable {

   private static final int[] palette = new int[]{-1384932, -1524961, -1524961, -3827454, -1384932, -3827454, -1524961, -8487403};

   public int projectionDistance = 176;

   public int[][] skyPixels;

   public Sprite[] billboards;
   public Sprite[] clipNormals;
   public Sprite[] faceVertices;

   /**
    * Distance each curtain half (images[1] on the left, images[2] on the right) is pushed outward
    * from the centre line at x 66.
    */
   public int curtainHeight;
   private int timer = 0;

   private int canvasWidth;

   /**
    * Index into both swayOffsets and swayHeights, so it must stay within both arrays.
    */
   private short swayIndex;

   private int screenHeight;

   public int height;
   public int weaponWidth;
   public int weaponHeight;

   /**
    * Height of the bottom bar image images[3], which is drawn at screenHeight - bottomBarHeight;
    * play-area heights subtract it.
    */
   private byte bottomBarHeight;
   /**
    * The black separator strips above and below the view are each horizonShift + 1 rows tall.
    */
   private byte horizonShift;

   public int mapWidth;

   private short ammoLeft;
   private short weaponOffsetY;

   /**
    * A value of 2 makes paint tint the whole play area and show the result text chosen by
    * gameResult.
    */
   private int gameState;

   private short health;
   private byte weapon;
   /**
    * ARGB tint copied into drawBuffer for the hit flash and the end-of-game overlay; values above
    * 1 also let powerUpIcon show while deadline is set.
    */
   private int fillColor;
   public int cursorSize;
   /**
    * On the menu screen: -1 shows the menu with a cursor, -2 the backdrop alone, 2 and 3 static
    * images, -3 the stage panel and -4 the continue screen.
    */
   private byte overlayState;

   /**
    * At 0, the in-game view comes from drawScene; any other value uses drawBackground plus
    * mazePixels blits.
    */
   private int mazeMode;
   private short levelScore;
   private short levelKills;
   private short totalItems;
   private short levelItems;
   private short totalKills;
   private short totalScore;
   private boolean elementsInView;
   /**
    * Negative lives show only the continue title; otherwise lives + 1 is shown as the count.
    */
   private byte lives;
   /**
    * 0 takes the menu path in paint, 1 or more takes the in-game path, and negative values leave
    * only the final curtain drawing.
    */
   private int screenKind = -1;
   /**
    * Picks the cursor position (x at cursorCoords[menuCursor], y at cursorCoords[menuCursor + 5])
    * and the undimmed continue row (row menuCursor + 2).
    */
   private byte menuCursor;
   /**
    * Below 7 the panel shows stage + 1 and per-level totals; 7 and above show the ending heading
    * and overall totals, and exactly 7 adds drawTitle.
    */
   private byte stage = 0;
   private byte gameResult;
   public byte hitFlash;
   private short[] cursorCoords;
   private byte[][] continueLabels;
   private byte[][] summaryText;
   public int[] mazePixels;
   private Image[] images;
   private Image[] hudImages;
   private Image[] healthBarImages;
   private byte[] endingTitle;
   private byte[] endingHeading;
   private String message;

   /**
    * Scratch ARGB buffer with 132-pixel rows. The gameState 2 fill writes indices 0 to 17027, so
    * it needs at least 132 * 129 entries.
    */
   private int[] drawBuffer;
   private byte weaponFrame;

   private Image backBuffer;
   private Graphics backGraphics;
   private byte bufferState;
   /**
    * -15 suppresses the scene when mazeMode is 0; -1, -11 and -10 skip the final curtain drawing.
    */
   private byte pendingCommand = -1;

   /**
    * While set, paint draws only this image.
    */
   private Image logo;

   private Image[][] frameImages;
   private byte[][] messages;
   private Image backdrop;

   private Image[] faceImages;
   private byte[][] faceSizes;

   private byte faceIndex;
   private long deadline;
   private byte shakeX;
   private byte shakeY;
   /**
    * -1 hides the messages[1] text in the HUD.
    */
   private long hideTime;

   private boolean mapOpen;
   /**
    * Cell codes painted by drawMiniMap: -2 white, -15 blue and -3 yellow.
    */
   private byte[] mapMarks;
   /**
    * mapMarks index of the top-left cell of the 11x11 minimap window.
    */
   private short mapCorner;
   private Image powerUpIcon;

   private short weaponOffsetX;

   public short[] swayOffsets;
   public short[] swayHeights;
   private short currentTile;
   /**
    * Index 7 holds the cursor, index 10 the 60-pixel-wide ammo digit strip and index 11 the
    * 84-pixel-wide font strip.
    */
   private int[][] pixelBuffers;

   // Glyphs are 7x9 cells taken from a font strip 12 cells (84 pixels) wide.
   private void drawSpriteText(Graphics graphics, byte[] glyphs, int x, int y, int gap) {
      // A negative glyph index leaves its cell blank but still uses its width.
      for (int index = 0; index < glyphs.length; index++) {
         if (glyphs[index] >= 0) {
            // For glyph 32: column 32 % 12 * 7 = 56, and row 32 / 12 = 2 gives 2 * 756 = 1512,
            // where 756 is nine 84-pixel rows, so drawing starts at offset 1568.
            int column = glyphs[index] % 12 * 7;
            int rowOffset = glyphs[index] / 12 * 12 * 7 * 9;
            graphics.drawRGB(pixelBuffers[11], rowOffset + column, 84, x + index * (7 + gap), y, 7, 9, true);
         }
      }
   }

   // Draws the number right-aligned to x; digit glyphs start at index 32.
   private void drawNumber(Graphics graphics, int value, int x, int y, int gap) {
      int digitCount = 0;
      byte[] glyphs;
      // 0 and 1 take the single-glyph branch. A negative value makes the counting loop run zero
      // times, so no digits are drawn.
      if (value < 0 || value >= 2) {
         // Counts the powers of ten not above value: 120 passes 1, 10 and 100, giving 3 digits.
         for (int power = 1; power <= value; power *= 10) {
            digitCount++;
         }
         glyphs = new byte[digitCount];
         int idx = 0, place = 1;
         while (idx < digitCount) {
            // Fills from the last slot: 120 gives {33, 34, 32}, the glyphs for 1, 2 and 0.
            glyphs[digitCount - idx - 1] = (byte) (value / place % 10 + 32);
            idx++;
            place *= 10;
         }
      } else {
         digitCount = 1;
         glyphs = new byte[]{(byte) (value + 32)};
      }
      // The start is x minus 7 per digit, so with gap 0 the last digit ends at x.
      drawSpriteText(graphics, glyphs, x - digitCount * 7, y, gap);
   }

   private void drawHud(Graphics graphics) {
      int digitIdx = 0;
      int place = 1;
      graphics.setColor(0);
      // Black strip under the top bar, from y 20 and horizonShift + 1 rows tall.
      graphics.fillRect(0, 20, canvasWidth, horizonShift + 1);
      graphics.drawImage(hudImages[weapon], 0, 24, Graphics.LEFT | Graphics.TOP);
      // The ammoLeft digits are written right to left from slot 2, so messages[0] must hold no more
      // than three slots. Leading zeros become -1 and are skipped below. ammoLeft 0 still shows one
      // "0" in the units slot. For example, ammoLeft 7 gives {-1, -1, 39}.
      if (weapon == 1) {
         while (digitIdx < messages[0].length) {
            if (place > ammoLeft && (ammoLeft != 0 || place != 1)) {
               messages[0][2 - digitIdx] = -1;
            } else {
               messages[0][2 - digitIdx] = (byte) (ammoLeft / place % 10 + 32);
            }
            digitIdx++;
            place *= 10;
         }
         // Each digit is a 6x8 cell at column digit * 6 of the 60-pixel strip in pixelBuffers[10].
         int digitX = 112;
         int digitY = 23;
         for (int k = 0; k < messages[0].length; k++) {
            // Slots set to -1 give a negative value here and are skipped.
            int glyph = messages[0][k] - 32;
            if (glyph >= 0) {
               graphics.drawRGB(pixelBuffers[10], glyph * 6, 60, digitX + k * 6, digitY, 6, 8, true);
            }
         }
      }
      if (hideTime != -1L) {
         // Centred on the canvas, then moved right by 4.
         int textX = (canvasWidth - messages[1].length * 7 >> 1) + 4;
         drawSpriteText(graphics, messages[1], textX, 65, 0);
      }
      graphics.setClip(0, 0, canvasWidth, screenHeight);

      graphics.setColor(0);
      // Black strip directly above the bottom bar, matching the one under the top bar.
      graphics.fillRect(0, screenHeight - bottomBarHeight - horizonShift - 1, canvasWidth, horizonShift + 1);
      int barY = screenHeight - bottomBarHeight - horizonShift + 1;
      // Each pip is 5 pixels wide. health 100 gives 23 pips, the last one at x 125. Pips that
      // would start beyond x 132 are dropped.
      int fill = 23 * health / 100;
      // The bar frame sits at x 2; the pips start at x 15, one row lower.
      graphics.drawImage(healthBarImages[0], 2, barY, Graphics.LEFT | Graphics.TOP);
      for (int k = 0; k < fill; k++) {
         int x = k * 5 + 15;
         if (x > 132) break;
         graphics.drawImage(healthBarImages[1], x, barY + 1, Graphics.LEFT | Graphics.TOP);
      }

   }

   private void drawBackdrop(Graphics graphics) {
      graphics.drawImage(backdrop, 0, 0, Graphics.LEFT | Graphics.TOP);
   }

   private void clearPlayArea(Graphics graphics) {
      // The caller's colour is restored, but the clip is left narrowed to the play area, so
      // callers reset it.
      int color = graphics.getColor();
      graphics.setColor(0);
      graphics.setClip(0, 20, canvasWidth, screenHeight - bottomBarHeight - 20);
      graphics.fillRect(0, 20, canvasWidth, screenHeight - bottomBarHeight - 20);
      graphics.setColor(color);
   }

   private void drawCursor(Graphics graphics, int x, int y) {

      // The height is one line less than the width. The pixel stride is cursorSize.
      graphics.drawRGB(pixelBuffers[7], 0, cursorSize, x, y, cursorSize, cursorSize - 1, true);
   }

   private void drawContinueScreen(Graphics graphics, int y) {
      int color = graphics.getColor();
      graphics.setColor(0);
      // Clears the full play-area height below y.
      graphics.fillRect(0, y, canvasWidth, screenHeight - bottomBarHeight - 20);
      try {
         int row = 0;
         int labelRow = 0;
         // When lives is negative, only the title row is drawn, and it moves down from y + 35
         // to y + 55.
         while (row < 4 && (lives >= 0 || row <= 0)) {
            // Centres each label; row 1 ends up at the centre after its -3 below, and the other
            // rows sit 4 to the right.
            int x = (canvasWidth - continueLabels[labelRow % 4].length * 7 >> 1) + (row == 1 ? 3 : 4);

            int rowY;
            int fillColor;
            if (row == 0) {
               rowY = (lives < 0 ? 55 : 35) + y;
               fillColor = 0x11000000;
            } else if (row == 1) {
               rowY = (52) + y;
               x -= 3;
               fillColor = 0xAA000000;

               // lives + 1 is right-aligned to x 104 on the same line as the row 1 label.
               drawNumber(graphics, lives + 1, 104, rowY, 0);

            } else {
               // Row 2 lands at y + 72 and row 3 at y + 87.
               rowY = (42 + row * (9 + 6)) + y;
               fillColor = 0xAA000000;
            }

            drawSpriteText(graphics, continueLabels[labelRow % 4], x, rowY, 0);


            graphics.setClip(0, 0, canvasWidth, screenHeight);

            // Dim the entries that are not selected.
            if (row > 1 && row - 2 != menuCursor) {

               int labelWidth = continueLabels[labelRow % 4].length * 7;
               // Overlay one label wide and 9 rows tall, filled with translucent black to dim the
               // row beneath.
               int[] rowPixels = new int[labelWidth * (7 + 2)];

               for (int k = 0; k < rowPixels.length; k++) {

                  rowPixels[k] = fillColor;
               }

               graphics.drawRGB(rowPixels, 0, labelWidth, x, rowY, labelWidth, 7 + 2, true);

            }

            row++;
            labelRow++;
         }
      } catch (Exception ex) {
         // An exception ends the row loop early; the saved colour is still restored below.
         ex.printStackTrace();
         System.out.println("restart");
      }
      graphics.setColor(color);
   }

   private void drawStagePanel(Graphics graphics, int y) {
      int color = graphics.getColor();
      clearPlayArea(graphics);

      // Centres the label plus one extra 7-pixel cell that holds the stage number.
      int labelX = (canvasWidth - (summaryText[5].length + 1) * 7 >> 1) + 5;
      if (stage < 7) {
         drawSpriteText(graphics, summaryText[5], labelX, y + 20, 0);
         // drawNumber subtracts 7 per digit, so a one-digit stage lands in the cell after the
         // label: stage 2 shows 3.
         drawNumber(graphics, stage + 1, labelX + (summaryText[5].length + (stage < 9 ? 1 : 2)) * 7, y + 20, 0);
      } else {

         // From stage 7 on, the ending heading replaces the stage label.
         int headingX = (canvasWidth - endingHeading.length * 7 >> 1) + 5;
         drawSpriteText(graphics, endingHeading, headingX, y + 20, 0);
      }
      int row = 2;
      // This lists summaryText[2..length - 4] at a 12-pixel pitch. Their values are
      // right-aligned to x 122 below.
      for (int rowIdx = 0; row < summaryText.length - 3; rowIdx++) {
         drawSpriteText(graphics, summaryText[row], 10, y + 50 + rowIdx * 12, 1);
         row++;

      }

      // Stages below 7 show levelKills, levelItems and levelScore. Later stages show totalKills,
      // totalItems and totalScore.
      drawNumber(graphics, stage < 7 ? levelKills : totalKills, 122, y + 50, 0);
      drawNumber(graphics, stage < 7 ? levelItems : totalItems, 122, y + 50 + 11, 0);
      drawNumber(graphics, stage < 7 ? levelScore : totalScore, 122, y + 50 + 22, 0);

      // The two closing lines sit 42 and 58 pixels below the first summary row.
      drawSpriteText(graphics, summaryText[0], canvasWidth - summaryText[0].length * 7 >> 1, y + 50 + 42, 0);
      drawSpriteText(graphics, summaryText[7], canvasWidth - summaryText[7].length * 7 >> 1, y + 50 + 58, 0);

      graphics.setColor(color);
   }

   private void drawWeapon(Graphics graphics) {
      // The position follows weaponWidth, plus the per-frame offsets picked by swayIndex, plus
      // weaponOffsetX and weaponOffsetY. Each weapon then applies its own clamps.
      int x = canvasWidth - weaponWidth + swayOffsets[swayIndex] + weaponOffsetX;
      int y = screenHeight - (bottomBarHeight + weaponHeight + horizonShift) + swayHeights[swayIndex] + weaponOffsetY;

      if (weapon == 0) {
         // The clamps keep the weapon 0 image no further left than 61 and no higher than 64; it
         // always uses frame 0, offset by (5, 15).
         if (x < 61) x = 61;
         if (y < 64) y = 64;
         graphics.drawImage(frameImages[weapon][0], x + 5, y + 15, Graphics.LEFT | Graphics.TOP);
      } else if (weapon == 2) {
         // Each frame has its own nudge, and only frame 0 clamps x at 106.
         switch (weaponFrame) {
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
         graphics.drawImage(frameImages[weapon][weaponFrame], x, y, Graphics.LEFT | Graphics.TOP);
      } else if (weapon == 1) {
         // Any weapon other than 0, 1 or 2 draws nothing.
         x -= 4;
         if (y < 92) y = 92;
         graphics.drawImage(frameImages[weapon][weaponFrame], x, y, Graphics.LEFT | Graphics.TOP);
      }
   }

   private void drawTitle(Graphics graphics) {
      int color = graphics.getColor();
      Font savedFont = graphics.getFont();
      Font messageFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

      drawSpriteText(graphics, endingTitle, canvasWidth - endingTitle.length * 7 >> 1, 65, 1);
      graphics.setClip(0, 0, canvasWidth, screenHeight);
      graphics.setFont(messageFont);
      graphics.setColor(0xffffff);
      // The message is centred in the small system font in white at y 120; the saved font and
      // colour are restored after.
      graphics.drawString(message, canvasWidth - messageFont.stringWidth(message) >> 1, 120, Graphics.LEFT | Graphics.TOP);
      graphics.setColor(color);
      graphics.setFont(savedFont);
   }

   private void fillShadow() {
      // Fills 12804 entries, indices 2112 to 14915, with half-transparent black, writing two
      // halves in step. That is 97 rows of 132 starting at buffer row 16.
      int left = 2112;
      int right = 8514;
      while (left < 8514) {
         drawBuffer[left] = 0x7F000000;
         drawBuffer[right] = 0x7F000000;
         left++;
         right++;
      }
      // Darkens the view inside backBuffer so the minimap drawn next stands out.
      backGraphics.drawRGB(drawBuffer, 2112, 132, 0, horizonShift + 1, 132, 97, true);
   }

   private void drawMiniMap(Graphics graphics) {
      int idx = 0;
      int color = graphics.getColor();
      int pixelColor = 0;
      int cell = 0, cellCount = 121;
      int col = 0;
      int row = 0;
      // Centres the 55-pixel grid (11 cells of 5).
      int originX = (canvasWidth - 11 * 5) >> 1;
      int originY = 41 + horizonShift;
      graphics.setColor(0xFF8400);
      // Orange frame drawn 10 pixels outside the grid.
      graphics.drawLine(originX - 10, originY - 10, originX + 11 * 5 + 10, originY - 10);
      graphics.drawLine(originX - 10, originY - 10, originX - 10, originY + 11 * 5 + 10);
      graphics.drawLine(originX + 11 * 5 + 10, originY - 10, originX + 11 * 5 + 10, originY + 11 * 5 + 10);
      graphics.drawLine(originX - 10, originY + 11 * 5 + 10, originX + 11 * 5 + 10, originY + 11 * 5 + 10);
      try {
         // 11x11 cells around the base index, 5 pixels each.
         while (cell < cellCount) {
            // Rows advance by mapWidth through mapMarks. The current tile is drawn red ahead of
            // any cell value, and unlisted values stay unpainted.
            idx = mapCorner + col + row * mapWidth;
            if (idx == currentTile) {
               pixelColor = 0xFF0000;
            } else if (mapMarks[idx] == -2) {
               pixelColor = 0xFFFFFF;
            } else if (mapMarks[idx] == -15) {
               pixelColor = 0x336699;
            } else if (mapMarks[idx] == -3) {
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

      // An out-of-range index ends the loop through the empty catch, leaving the remaining cells
      // unpainted; the colour is restored either way.
      graphics.setColor(color);
   }

   public void paint(Graphics graphics) {
      int edgeWidth = 0;
      try {
         if (logo != null) {

            graphics.drawImage(logo, 0, 0, Graphics.LEFT | Graphics.TOP);

         } else {
            if (screenKind == 0) {

               // The top and bottom bars are skipped for the backdrop overlay and until images[0]
               // is loaded.
               if (overlayState != -2 && images[0] != null) {
                  graphics.drawImage(images[0], 0, 0, Graphics.LEFT | Graphics.TOP);
                  graphics.drawImage(images[3], 0, screenHeight - bottomBarHeight, Graphics.LEFT | Graphics.TOP);
               }
               try {
                  switch (overlayState) {
                     case -1: {
                        graphics.drawImage(images[4], 0, 20, Graphics.LEFT | Graphics.TOP);
                        drawCursor(graphics, cursorCoords[menuCursor], cursorCoords[menuCursor + 5]);
                     }
                     break;
                     case -2:
                        drawBackdrop(graphics);
                        break;
                     case 2:
                        graphics.drawImage(images[7], 0, 20, Graphics.LEFT | Graphics.TOP);
                        break;
                     case 3: {
                        graphics.drawImage(images[5], 0, 20, Graphics.LEFT | Graphics.TOP);
                     }
                     break;
                     case -3: {

                        if (bufferState == 0) {
                           // Drawn straight to the screen at y 20; the clip is reset because
                           // clearPlayArea narrows it.
                           drawStagePanel(graphics, 20);
                           graphics.setClip(0, 0, canvasWidth, screenHeight);

                        } else if (bufferState > 0) {
                           backGraphics.setColor(0);
                           // backBuffer covers the 132x129 area below the top bar, so the panel is
                           // drawn at y 0 and later blitted at y 20.
                           backGraphics.fillRect(0, 0, 132, 129);
                           drawStagePanel(backGraphics, 0);
                           backGraphics.setClip(0, 0, 132, 129);
                           bufferState = (byte) -1;
                        } else {
                           // Limits the blit to the 132-pixel-wide buffer.
                           graphics.setClip(0, 0, 132, screenHeight);
                           graphics.drawImage(backBuffer, 0, 20, Graphics.LEFT | Graphics.TOP);
                        }
                     }
                     break;
                     case -4: {
                        if (bufferState == 0) {
                           drawContinueScreen(graphics, 20);
                           graphics.setClip(0, 0, canvasWidth, screenHeight);

                        } else if (bufferState > 0) {
                           backGraphics.setColor(0);
                           backGraphics.fillRect(0, 0, 132, 129);
                           drawContinueScreen(backGraphics, 0);
                           backGraphics.setClip(0, 0, 132, 129);

                           bufferState = (byte) -1;
                        } else {
                           graphics.setClip(0, 0, 132, screenHeight);
                           graphics.drawImage(backBuffer, 0, 20, Graphics.LEFT | Graphics.TOP);
                        }
                     }
                     break;
                     default: {
                     }
                  }
               } catch (Exception e) {
               }
               if (overlayState != -2) {
                  if (curtainHeight < 66) {
                     // The two halves meet at x 66 when curtainHeight is 0 and move apart by
                     // curtainHeight pixels each. They are no longer drawn from 66 onward.
                     graphics.drawImage(images[1], -curtainHeight, 20, Graphics.LEFT | Graphics.TOP);
                     graphics.drawImage(images[2], 66 + curtainHeight, 20, Graphics.LEFT | Graphics.TOP);
                  }
                  // The face image is bottom-aligned, one pixel above the screen bottom, using its
                  // height from faceSizes.
                  graphics.drawImage(faceImages[faceIndex], 1, screenHeight - (faceSizes[faceIndex][1] + 1), Graphics.LEFT | Graphics.TOP);
               }
            } else if (screenKind >= 1) {

               graphics.setClip(0, 0, canvasWidth, screenHeight);

               if (mazeMode == 0) {
                  if (pendingCommand != -15) {
                     if (bufferState == 0) {

                        drawScene(graphics);

                        drawWeapon(graphics);

                        drawHud(graphics);

                     } else if (bufferState > 0) {
                        // Shifting by -20 lets screen-coordinate drawing land in backBuffer from
                        // row 0; the shift back afterwards keeps later buffer use unaffected.
                        backGraphics.translate(0, -20);
                        drawScene(backGraphics);

                        drawWeapon(backGraphics);

                        drawHud(backGraphics);
                        backGraphics.translate(0, 20);
                        bufferState = -1;
                     } else {
                        graphics.setClip(0, 0, 132, screenHeight);
                        graphics.drawImage(backBuffer, 0, 20, Graphics.LEFT | Graphics.TOP);
                     }
                     if (stage == 7) {
                        // The title is drawn after the view, whichever bufferState path ran.
                        drawTitle(graphics);
                     }
                     graphics.setClip(0, 0, canvasWidth, screenHeight);
                  }
               } else if (bufferState == 0) {

                  drawBackground(graphics);
                  // When shakeX is 6, edgeWidth is 5. The left and right 5 columns stay in place,
                  // and the middle 122 columns, taken from column 0, are shifted right by 5.
                  edgeWidth = (shakeX != 0 ? shakeX + 4 : 0) >> 1;
                  if (shakeX != 0) {
                     // With a shake, both edge strips keep their columns while the middle is
                     // shifted. The view starts at y 35 - shakeY and is 98 rows tall.
                     graphics.drawRGB(mazePixels, 0, 132, 0, (35 - shakeY), edgeWidth, 99 - 1, true);
                     graphics.drawRGB(mazePixels, 132 - edgeWidth, 132, 132 - edgeWidth, (35 - shakeY), edgeWidth, 99 - 1, true);
                  }
                  graphics.drawRGB(mazePixels, 0, 132, edgeWidth, (35 - shakeY), 132 - (edgeWidth << 1), 99 - 1, true);

                  // At shakeY 4, 5 more rows from mazePixels row 92 fill y 127 below the view.
                  if (shakeY == 4) {
                     if (shakeX != 0) {
                        // 12144 is the start of mazePixels row 92, and 12276 - edgeWidth
                        // is that row's last edgeWidth columns.
                        graphics.drawRGB(mazePixels, 12144, 132, 0, 127, edgeWidth, 6 - 1, true);
                        graphics.drawRGB(mazePixels, 12276 - edgeWidth, 132, 132 - edgeWidth, 127, edgeWidth, 6 - 1, true);
                     }
                     graphics.drawRGB(mazePixels, 12144, 132, edgeWidth, 127, 132 - (edgeWidth << 1), 6 - 1, true);
                  }

                  if (elementsInView) {
                     // Sprites are painted over the maze view and under the weapon and HUD.
                     paintSprites(graphics);
                  }
                  drawWeapon(graphics);

                  drawHud(graphics);
               } else if (bufferState > 0) {
                  backGraphics.translate(0, -20);
                  drawBackground(backGraphics);
                  // The buffered path ignores shakeX and shakeY and places the view at a fixed y
                  // of 20 + horizonShift.
                  backGraphics.drawRGB(mazePixels, 0, 132, 0, 20 + horizonShift, 132, 99 - 1, true);
                  if (elementsInView) {
                     paintSprites(backGraphics);
                  }
                  drawWeapon(backGraphics);

                  drawHud(backGraphics);
                  backGraphics.translate(0, 20);
                  bufferState = -1;
                  // Without mapOpen, this call draws the view only into backBuffer; it reaches the
                  // screen on a later paint, when bufferState is -1.
                  if (mapOpen) {
                     fillShadow();
                     graphics.drawImage(backBuffer, 0, 20, Graphics.LEFT | Graphics.TOP);
                     drawMiniMap(graphics);
                  }

               } else {
                  graphics.setClip(0, 0, 132, screenHeight);
                  graphics.drawImage(backBuffer, 0, 20, Graphics.LEFT | Graphics.TOP);
                  if (mapOpen) {
                     drawMiniMap(graphics);
                  }
               }

               // The bars and face are drawn again after the view so nothing drawn in the view
               // overlaps them.
               graphics.drawImage(images[0], 0, 0, Graphics.LEFT | Graphics.TOP);
               graphics.drawImage(images[3], 0, screenHeight - bottomBarHeight, Graphics.LEFT | Graphics.TOP);
               graphics.drawImage(faceImages[faceIndex], 1, screenHeight - (faceSizes[faceIndex][1] + 1), Graphics.LEFT | Graphics.TOP);

               int left, right;

               if (hitFlash > 0) {
                  // Fills indices 2112 to 15047 with fillColor and draws 97 of those rows over the
                  // view, starting at y 21 + horizonShift.
                  left = 2112;
                  right = 8514 + 66;
                  while (left < (8514 + 66)) {
                     drawBuffer[left] = fillColor;
                     drawBuffer[right] = fillColor;
                     left++;
                     right++;
                  }
                  graphics.drawRGB(drawBuffer, 2112, 132, 0, 20 + horizonShift + 1, 132, 99 - 2, true);
               } else if (gameState == 2) {
                  // Fills the whole 132x129 buffer so the tint covers the entire play area.
                  left = 0;
                  right = 8514;
                  while (left < 8514) {
                     drawBuffer[left] = fillColor;
                     drawBuffer[right] = fillColor;
                     left++;
                     right++;
                  }
                  graphics.drawRGB(drawBuffer, 0, 132, 0, 20, 132, 129, true);
                  // gameResult 1 shows summaryText[1]; any other value shows summaryText[6],
                  // centred at y 65.
                  drawSpriteText(graphics, gameResult == 1 ? summaryText[1] : summaryText[6], canvasWidth - (gameResult == 1 ? summaryText[1] : summaryText[6]).length * 7 >> 1, 65, 0);
                  graphics.setClip(0, 0, canvasWidth, screenHeight);
               }

               if (deadline != -1L && fillColor > 1) {
                  // Shown while a deadline is set and fillColor is above 1.
                  graphics.drawImage(powerUpIcon, 10, 46, Graphics.LEFT | Graphics.TOP);
               }
            }

            // The halves are drawn again last so they cover every screen except the pending commands
            // listed here.
            if (screenKind != 0 && pendingCommand != -1 && pendingCommand != -11 && pendingCommand != -10) {
               graphics.drawImage(images[1], -curtainHeight, 20, Graphics.LEFT | Graphics.TOP);
               graphics.drawImage(images[2], 66 + curtainHeight, 20, Graphics.LEFT | Graphics.TOP);
            }
         }
      } catch (Exception ex) {
         // Any exception ends this paint call; the next call draws again from its current state.
         ex.printStackTrace();
      }

   }

}
