import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

	private int screenWidth;
	private int screenHeight;

	public int fov;
	public Entity[] entities;
	public Entity[] secondaryEntities;
	public Entity[] tertiaryEntities;
	/* Scroll offset of the side panels. */
	public int viewY;
	public int counter;
	private boolean active;
	
	public com.nokia.mid.ui.DirectGraphics directGraphics;

    private short currentTile;

    public short[] frameOffsetX;
	public short[] animationFrames;

    public long[] timestamps;

    private byte lives2;
	public int cash;

	public int fogDistance;

	private Image[] images;
    private Image backdrop;
    public byte buildMode;
	private Image[] hudImages;
    private Image[] progressImages;

	// --- GAME STATE --
    /* Whether the translucent overlay is drawn. */
    private boolean needsRedraw = false;

    /* Text drawn below the title. */
    private String message;

    /* The off-screen buffer on which scenes are drawn. */
    private Image backBuffer;
	/* The graphics object corresponding to 'backBuffer'. */
	private Graphics backGraphics;
	public int cellSize;
	/* 0: draw directly to the screen, positive: render into 'backBuffer', negative: show 'backBuffer'. */
    private byte bufferState;

    /* Splash screen; while set, nothing else is drawn. */
    private Image splashImage;

    /* Direct graphics for 'backBuffer'. */
    private com.nokia.mid.ui.DirectGraphics backDirect;

    /* Index of the HUD image and sprite layout (0, 1 or 2). */
    private byte difficulty;
	private byte horizonShift;
	private short bonusTime;
	/* The height of the bottom bar, in pixels. */
    private byte bottomBarHeight;

    /* Current animation variables. */
    private byte auxPhase;
    private short frameIndex;
    private byte offsetY;
    private short baseX;
	
	private short accelRate;
	private int cellIndex;

	/* Selected menu index. */
    private byte cursorX;

	private byte overlayState;
	private byte cameraMode;
	private int animFrame;
	private long deadline;
	private byte currentBank;

	private int currentLevel = -1;
    private int gameMode;
	private short[] positions;
	private byte stage = 0;
	private int fillColor;
    private byte alpha;
    private boolean flashing;

    private long hintTime;
	private byte lastMenu = -1;
    private byte lastIndex;

	private short[][] cursorSprites;
	private byte[][] animTable;

	public short[] backBuffer2;
    public short[][] colorTable;
    public int mapWidth;
    private int[][] altPolygonCoords;
    private int[][] effectParams;
    private byte[][] hudText;

    private byte[][] scoreText;
	private short[][] glyphSheets;

	private byte[] cellStates;
    private byte[] bonusLayout;
	private byte[] levelLayout;

	private short bonusTicks;

    private static final int[] palette = { -1384932, -1524961, -1524961, -3827454, -1384932,
            -3827454, -1524961, -8487403 };

	private short gravity;
	private short ammoCount;
	private short combo;
	private short coins;
	private short energy;
	private short healthRegen;
	private short pauseTimer;
	private byte[][] labelData;


	// --- PRIVATE METHODS ---

	/** Draws the top and bottom bars onto a graphics object. */
    private void drawStatusBar(Graphics g, DirectGraphics dg) {
        int i = 0, color = 0, x = 0;
		int y = 0;
		// setColor ignores the high byte, so this is plain black.
		g.setColor(0xff000000);
		g.fillRect(0, 36, screenWidth, horizonShift + 1);

		g.drawImage(hudImages[difficulty], x, y + 48 - 10, Graphics.LEFT | Graphics.TOP);
		if (difficulty == 1) {
			// Digits of energy, leading zeros blanked
			int pow = 1;
			// Writes the digits right to left into indices 2, 1 and 0, so scoreText[0] must hold
			// at most 3 entries. A digit is stored as 32 plus its value. Leading zeros become -1,
			// but a zero energy keeps its units digit. For example, energy 42 gives {-1, 36, 34}.
			for (i = 0; i < scoreText[0].length; i++, pow *= 10) {
				if (pow > energy && (energy != 0 || pow != 1)) {
					scoreText[0][2 - i] = -1;
				} else
					scoreText[0][2 - i] = (byte) (32 + ((energy / pow) % 10));
			}
			x = 80 + 95;
            y = 48 - 9;
			for (i = 0; i < scoreText[0].length; i++) {
				// Subtracting 32 recovers the digit, and the -1 blanks come out negative and are
				// skipped.
				int t = scoreText[0][i] - 32;
				if (t >= 0)
					dg.drawPixels(glyphSheets[10], true, t * 6, 60, x + i * 6, y,
								  6, 8, 0, 444);
			}
		}
		if (hintTime != -1) {
            color = 0; x = ((screenWidth - (scoreText[1].length * 7)) >> 1) + 4;
			drawGlyphs(g, dg, scoreText[1], x, 81, color);
		}
		
        // Reset the clip before the bars so they are drawn in full, whatever clip the earlier
        // calls left.
        g.setClip(0, 0, screenWidth, screenHeight);

		// 0x14 is Graphics.TOP | Graphics.LEFT.
		g.drawImage(images[0], 0, 0, 0x14);  // top bar
		g.drawImage(images[3], 0, screenHeight - bottomBarHeight, 0x14);  // bottom bar

		g.setColor(0xff000000);
		g.fillRect(0, screenHeight - bottomBarHeight - horizonShift - 1, screenWidth, horizonShift + 1);
        // Draw the progress bar
        i = screenHeight - bottomBarHeight - horizonShift + 1;
        // bonusTime 100 gives 38 five-pixel segments, starting at x 15. The break caps the bar at
        // x 205, which is 39 segments, whatever bonusTime is.
        int progress = (bonusTime * 38) / 100;
		g.drawImage(progressImages[0], 2, i, 0x14);
		for (int j = 0; j < progress; j += 1) {
            int s = 15 + j * 5;
            if (s > 208)
                break;
			g.drawImage(progressImages[1], s, i + 1, 0x14);
		}
	}

	/** Draws the backdrop image onto a graphics object. */
    private void drawMenuImage(Graphics g) {
			g.drawImage(backdrop, 0, 0, 0x14); 
	}

    /** Clears the area between the top and bottom bars. */
	private void clearBoard(Graphics g) {
		int tmpColor = g.getColor();
		g.setColor(0);
		// The clip is left in place on return, so callers must reset it before drawing outside the
		// board.
		g.setClip(0, 36, screenWidth, screenHeight - bottomBarHeight - 36);
		g.fillRect(0, 36, screenWidth, screenHeight - bottomBarHeight - 36);
		g.setColor(tmpColor);
	}

	/** Draws the cursor onto the screen. */
	private void drawCursor(int x, int y) {
		// The cursor glyph sits one cellSize row down in its sheet and is drawn one pixel shorter
		// than a cell.
		directGraphics.drawPixels(glyphSheets[7],
			true, 0, cellSize, 
			x, y,
			cellSize, cellSize - 1,
			0, 4444);
	}

	 /** Fills a translucent overlay polygon whose opacity follows 'alpha'. */
    private void fillOutline(Graphics g) {
		// alpha is meant to be 0 to 15 and becomes the high nibble of the ARGB alpha byte, with
		// the low nibble always F. For example, alpha 8 gives 0x8F000000 and alpha 0 gives
		// 0x0F000000. Bits above 15 are shifted out of the int.
		int value = ((alpha << 4) | 0x0F) << 24;
        
		g.setClip(0, 0, screenWidth, screenHeight);
        // Two menus and the backdrop page use the alternate quad, and everything else uses
        // effectParams.
        if (lastMenu == -13 || lastMenu == -12 || overlayState == -2)
			directGraphics.fillPolygon(altPolygonCoords[0], 0, altPolygonCoords[1], 0, 4, value);
		else
            directGraphics.fillPolygon(effectParams[0], 0, effectParams[1], 0, 4, value);
    }


	private void drawMenu(Graphics g) {
        int i = 0, x, y, fillColor = 0, j;
		int tmp2;
        // This local array shadows the field, so the dimming quads never change the polygon that
        // fillOutline and paint draw.
        int[][] effectParams = new int[2][4];
        tmp2 = g.getColor();
		g.setColor(0);
		g.fillRect(0, 36, screenWidth, screenHeight - bottomBarHeight - 36);
		try {
            // While lives2 is negative, only the first label is drawn, and it is moved down 20
            // pixels.
            for (i = 0, j = 0; i < 4 && (lives2 >= 0 || i <= 0); i += 1, j += 1) {
                x = ((screenWidth - labelData[j % 4].length * 7) >> 1) + (i == 1 ? 3 : 4);

                if (i == 0) {
                    y = (lives2 < 0 ? 55 : 35) + 36;
                    fillColor = 0x11000000;
                } else if (i == 1) {
                    y = 12 * 7 + 4;
                    x -= 4;
                    fillColor = 0xAA000000;
                    drawNumber(g, directGraphics, lives2 + 1, 183, y, 0);
                }
                else
                {
                    y = 42 + i * 15 + 36;
                    fillColor = 0xAA000000;
                }
                drawGlyphs(g, directGraphics, labelData[j % 4], x, y, 0);
                g.setClip(0, 0, screenWidth, screenHeight);

                // Dim the entries that are not selected
                if (i > 1 && i - 2 != cursorX) {
                    effectParams[0][0] = x;
                    effectParams[0][1] = x + labelData[j % 4].length * 7;
                    effectParams[0][2] = x + labelData[j % 4].length * 7;
                    effectParams[0][3] = x;
                    effectParams[1][0] = y;
                    effectParams[1][1] = y;
                    effectParams[1][2] = y + 9;
                    effectParams[1][3] = y + 9;
                    directGraphics.fillPolygon(effectParams[0], 0, effectParams[1], 0, 4, fillColor);
                }
            }
		} catch (Exception e) {
			e.printStackTrace();
		}

		g.setColor(tmp2);
        effectParams = null;
    }

	/** Draws the stats page of the menu onto a graphics object. */
    private void drawStats(Graphics g) {
        int y = 0, x = 0;
		int color = g.getColor();
		clearBoard(g);
		
		x = ((screenWidth - (7 * (hudText[5].length + 1))) >> 1) + 5;

		// From stage 7 on, the heading becomes bonusLayout and the three values switch to combo,
		// gravity and ammoCount.
		if (stage < 7) {
			drawGlyphs(g, directGraphics, hudText[5], x, 61, 0);
			drawNumber(g, directGraphics, stage + 1, x + 7 * (hudText[5].length + (stage < 9 ? 1 : 2)), 61, 0);
		} else {
			x = ((screenWidth - (7 * bonusLayout.length)) >> 1) + 5;
			drawGlyphs(g, directGraphics, bonusLayout, x, 61, 0);
		}
		for (int i = 2, j = 0; i < hudText.length - 2; i++, j += 1)
			drawGlyphs(g, directGraphics, hudText[i], 20, 86 + j * 12, 1);
		drawNumber(g, directGraphics, (stage < 7 ? healthRegen : combo), 155, 86, 0);
		drawNumber(g, directGraphics, (stage < 7 ? coins : gravity), 155, 97, 0);
		drawNumber(g, directGraphics, (stage < 7 ? pauseTimer : ammoCount), 155, 108, 0);

		x = (screenWidth - (7 * hudText[0].length)) >> 1;
		y = 136;

		drawGlyphs(g, directGraphics, hudText[0], x, y, 0);

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(color);
	}

	/** Draws the sprite onto a graphics object. */
	private void drawSprite(Graphics g, DirectGraphics dg) {

        // frameIndex indexes both frameOffsetX and animationFrames, so both arrays need at least
        // frameIndex + 1 entries.
        int x = screenWidth - cash + frameOffsetX[frameIndex] + baseX;
        int y = screenHeight - (bottomBarHeight + fogDistance + horizonShift) + animationFrames[frameIndex] + accelRate;
                
		// Each difficulty clamps the sprite to its own minimum position, so it cannot drift over
		// the left or top of the HUD.
		if (difficulty == 0) {
			if (x < 137)
				x = 137;
			if (y < 80)
				y = 80;
			dg.drawPixels(colorTable[0], true, 0, cash, x + 5, y + 15, cash, fogDistance, 0, 4444);
		} else if (difficulty == 2) {
            switch (lastIndex) {
            case 0:
                x -= 3;
                y -= 5;    
                if (x < 187)
                    x = 187;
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
			// lastIndex selects both the pixel data and the offset, so colorTable needs an entry
			// for every case used.
			dg.drawPixels(colorTable[lastIndex], true, 0, cash, x, y, cash, fogDistance, 0, 4444);
		} else if (difficulty == 1) {
            x -= 4;
            if (y < 108)
                y = 108;
			dg.drawPixels(colorTable[lastIndex], true, 0, cash, x, y, cash, fogDistance, 0, 4444);
		}
	}

    private void drawTitle(Graphics g) {
		int tmp = g.getColor();
        int x = (screenWidth - 7 * levelLayout.length) >> 1, y = 65;
        Font titleFont = g.getFont();
        Font msgFont;
        msgFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        drawGlyphs(g, directGraphics, levelLayout, x, y, 1);
        g.setClip(0, 0, screenWidth, screenHeight);

        g.setFont(msgFont);
		g.setColor(0xffffff);
		x = (screenWidth - msgFont.stringWidth(message)) >> 1; y = 135;
		g.drawString(message, x, y, 0x14);

        g.setColor(tmp);
		g.setFont(titleFont);
    }

    /** Darkens the back buffer with a translucent polygon. */
    private void fillBufferOutline() {
            // A wrapper is obtained for backGraphics on every call. 0x7F << 24 is black at about
            // half opacity.
            DirectGraphics dg = DirectUtils.getDirectGraphics(backGraphics);
            dg.fillPolygon(effectParams[0], 0, effectParams[1], 0, 4, 0x7F << 24);
    }

    /** Draws an 11 x 11 cell section of the map inside a frame. */
    private void drawGrid(Graphics g) {
		int i = 0, y = 0;
 		int tmpColor = g.getColor();	
 		int color = 0;
 		int n = 0, w = 11;
 		// Centres the 55-pixel grid. The frame sits 10 pixels outside it on each side.
 		int offset = (screenWidth - 55) >> 1;
 		int yOffset = 57 + horizonShift;
 		g.setColor(0xff8000);
 		g.drawLine(offset - 10, yOffset - 10, offset + 55 + 10, yOffset - 10);
 		g.drawLine(offset - 10, yOffset - 10, offset - 10, yOffset + 55 + 10);
 		g.drawLine(offset + 55 + 10, yOffset - 10, offset + 55 + 10, yOffset + 55 + 10);
 		g.drawLine(offset - 10, yOffset + 55 + 10, offset + 55 + 10, yOffset + 55 + 10);
 		// 55 / 5 * 11 is 121 cells, an 11 x 11 block of 5-pixel cells. bonusTicks is the top-left
 		// cell. cellStates must reach bonusTicks + 10 + 10 * mapWidth.
 		for (i = 0; i < 55 / 5 * 11; i++) {
 			int index = bonusTicks + n + y * mapWidth;
 			// The current tile is tested first, so it is red whatever its cell state is.
 			if (index == currentTile)
 				color = 0xff0000;
 			else if (cellStates[index] == -2)
 				color = 0xffffff;
 			else if (cellStates[index] == -15)
 				color = 0x336699;
 			else if (cellStates[index] == -3)
 				color = 0xfff000;
 			// Cells with no listed state are left unpainted and keep the backdrop underneath.
 			if (color != 0) {
 				g.setColor(color);
 				g.fillRect(offset + n * 5, yOffset + y * 5, 5, 5);
 				color = 0;
 			}
 			if (++n == w) {
 				n = 0;
 				y++;
 			}
 		}
		
 		g.setColor(tmpColor);
 	}

    public void paint(Graphics g) {
        int tmpColor;

        // The DirectGraphics wrapper is taken from the first Graphics that paint receives and is
        // reused for every later frame.
        if (directGraphics == null) {
            directGraphics = DirectUtils.getDirectGraphics(g);
        }

        try {
            if (splashImage != null) {
                //Draw splash image
                tmpColor = g.getColor();
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(splashImage, (screenWidth - 176) >> 1, 0, Graphics.LEFT | Graphics.TOP);
                g.setColor(tmpColor);
            } else {
                // Menu screens
                if (currentLevel == 0) {
                    if (overlayState != -2 && images[0] != null) {                      
                        g.drawImage(images[0], 0, 0, 0x14);  // top bar
                        g.drawImage(images[3], 0, screenHeight - bottomBarHeight, 0x14);  // bottom bar
                    }
                    try {
                        switch (overlayState) {
                        case -1:
                            g.drawImage(images[4], 0, 36, Graphics.LEFT | Graphics.TOP);
                            // positions holds five x values followed by five y values, so cursorX
                            // must be 0 to 4.
                            drawCursor(positions[cursorX], positions[cursorX + 5]);
                            break;
                        case -3:
                            drawStats(g);
                            break;
                        case -4:
                            drawMenu(g);
                            break;
                        case -2:
                            drawMenuImage(g);
                            break;
                        case 2:
                            g.drawImage(images[5], 0, 36, Graphics.LEFT | Graphics.TOP);
                            break;
                        case 3:
                            g.drawImage(images[7], 0, 36, Graphics.LEFT | Graphics.TOP);
                            break;
                        }
                    } catch (Exception exception1) {
                    }
                    if (overlayState != -2) {
                        // Draw the scrolling sides
                        if (viewY < 104) {
                            g.drawImage(images[1], -viewY, 36, Graphics.LEFT | Graphics.TOP);
                            g.drawImage(images[2], 104 + viewY, 36, Graphics.LEFT | Graphics.TOP);
                            
                        }
                        // Draw the bottom
                        directGraphics.drawPixels(cursorSprites[currentBank], true, 0, animTable[currentBank][0], 1, screenHeight - (animTable[currentBank][1] + 1), animTable[currentBank][0], animTable[currentBank][1], 0, 4444);
                    }
                // In-game drawing code
                } else if (currentLevel >= 1) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    if (animFrame == 0) {
                        if (lastMenu != -15) {
                            // Draw the playfield
                            if (bufferState == 0) {
                                renderScene(g, directGraphics);
                                drawSprite(g, directGraphics);
                                drawStatusBar(g, directGraphics);
                            // Render into the back buffer
                            } else if (bufferState > 0) {
                                renderScene(backGraphics, backDirect);
                                drawSprite(backGraphics, backDirect);
                                drawStatusBar(backGraphics, backDirect);
                                bufferState = -1;
                            // Show the back buffer
                            } else {
                                // Only the playfield region of the back buffer is copied, so the
                                // area outside it keeps what is on screen.
                                g.setClip(0, 0, 207, 208);
                                g.drawImage(backBuffer, 0, 0, 0x14);
                            }
                            if (stage == 7) {
                                drawTitle(g);
                            }
                            g.setClip(0, 0, screenWidth, screenHeight);
                        }
                    } else {
                        if (bufferState == 0) {
                            drawBackground2(g);
                            // The 208-pixel-wide strip is drawn shifted right by cameraMode and
                            // down by offsetY.
                            directGraphics.drawPixels(backBuffer2, true, 0, 208, cameraMode, 36 + horizonShift + offsetY, 208, 98, 0, 4444);
                            // Repeats the strip's first row to cover a row left open by the
                            // vertical shift.
                            if (offsetY == 2) {
                                directGraphics.drawPixels(backBuffer2, true, 0, 208, 0, 36 + horizonShift + 1, 208, 1, 0, 4444);
                            } 
                            // Fills the gap the horizontal shift leaves. With cameraMode 6, source
                            // columns 0 to 5 are drawn at x 0. With cameraMode -6, columns 202 to
                            // 207 are redrawn at x 202.
                            if (cameraMode > 0) {
                                directGraphics.drawPixels(backBuffer2, true, 0, 208, 0, 36 + horizonShift + offsetY, cameraMode, 98, 0, 4444);
                            } else if (cameraMode < 0) {
                                directGraphics.drawPixels(backBuffer2, true, 0 + 208 + cameraMode, 208, 0 + 208 + cameraMode, 36 + horizonShift + offsetY, -cameraMode, 97, 0, 4444);
                            }
                            if (flashing) {
                                drawElements(g, directGraphics);
                            }
                            drawSprite(g, directGraphics);
                            drawStatusBar(g, directGraphics);
                        } else if (bufferState > 0) {
                            drawBackground2(backGraphics);
                            backDirect.drawPixels(backBuffer2, true, 0, 208, 0, 36 + horizonShift, 208, 98, 0, 4444);
                            if (flashing) {
                                drawElements(backGraphics, backDirect);
                            }
                            drawSprite(backGraphics, backDirect);
                            drawStatusBar(backGraphics, backDirect);
                            bufferState = -1;
                            // Overlay the grid on the darkened back buffer
                            if (active) {
                                fillBufferOutline();
                                // Draw the back buffer on the screen
                                g.drawImage(backBuffer, 0, 0, 0x14);
                                drawGrid(g);
                            }
                        } else {
                            g.setClip(0, 0, 208, 208);
                            // Show the back buffer
                            g.drawImage(backBuffer, 0, 0, 0x14);
                            if (active) 
                                drawGrid(g);
                            
                        }
                    }
                    directGraphics.drawPixels(cursorSprites[currentBank], true, 0, animTable[currentBank][0], 1, screenHeight - (animTable[currentBank][1] + 1), animTable[currentBank][0], animTable[currentBank][1], 0, 4444);

                    if (buildMode > 0 || deadline != -1)
                        directGraphics.fillPolygon(effectParams[0], 0, effectParams[1], 0, 4, fillColor);
                    else if (gameMode == 2) {
                        directGraphics.fillPolygon(effectParams[0], 0, effectParams[1], 0, 4, fillColor);
                        drawGlyphs(g, directGraphics, (auxPhase == 1) ? hudText[1] : hudText[6], (screenWidth - hudText[1].length * 7) >> 1, 85, 0);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                }
                // Side panels
                if (currentLevel != 0 && (lastMenu != -1 && lastMenu != -11 && lastMenu != -10)) {
                    g.drawImage(images[1], -viewY, 36, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(images[2], 104 + viewY, 36, Graphics.LEFT | Graphics.TOP);
                } else {
                    if (needsRedraw) {
                        try {
                            fillOutline(g);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
}
