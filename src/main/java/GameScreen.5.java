import java.util.Hashtable;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

	private static final int[] PALETTE = {-1384932, -1524961, -1524961, -3827454, -1384932, -3827454, -1524961, -8487403};
	public int projectionDistance = 176;
	public Sprite[] tmpSprites;
	public Sprite[] faceVertices;
	public int score;
	private int canvasWidth;
	private int horizon;
	private int screenHeight;
	private int tick = 0;
	private byte weapon;
	private byte pendingWeapon;
	private short ammoLeft;
	private byte weaponState;
	private byte levelOutcome;
	private byte effect;
	private short currentTile;
	public int weaponWidth;
	public int weaponHeight;
	public byte hitFlash;
	public byte loadPhase;
	public int scrollX = 0;
	private byte moveKey;
	private byte turnKey;
	private byte strafeKey;
	private byte fireKey;
	private int phase;
	public int mapWidth;
	public int mapHeight;
	public int[] tileTypes;
	public int[] backPixels;
	public short[][] weaponDamage;
	public byte[] weaponOwned;
	public byte[] doorHoldTimers;
	public byte[] doorOffsets;
	public byte[] doorStates;
	public byte[] elementTypes;
	public short[] actorTiles;
	public short[] activeIds;
	public short[][] actorPositions;
	public int[][] elementDraw;
	private int[][][] decorationFrames;
	public byte[] cellEntityIds;
	public short[] elementDepths;
	public short[][] projectiles;
	public short[] elementIndex;
	public short[][] enemyStats;
	public long[] enemyTimes;
	private byte[] enemyKinds;
	private int gameMode;
	private int screenKind = -1;
	private short health;
	private int elapsed;
	private byte overlayState;
	private boolean gameInMemory;
	private byte stage = 0;
	private int overlayColor;
	private int mazeMode;
	private short levelScore;
	private short levelItems;
	private short levelKills;
	private short totalItems;
	private byte difficulty;
	private Hashtable storedAmmo;
	private Hashtable coveredDoors;
	private long totalTime;
	private byte bufferState;
	private byte weaponFrameStep;
	private byte[] ammo;
	private byte currentBank;
	private boolean powerUpCharged;
	private long calmUntil;
	private byte shakeTicks;
	private byte shakePhase;
	private byte shakeOffset;
	private boolean shakeRising;
	public byte[][] sampleRows;

	/**
	 * Copies a scaled column of an image into dest_array, working from both ends
	 * toward the middle, and tints opaque pixels according to mod_color.
	 */
	public void drawShadedTile(int x, int startRow, int srcX, int height, int img_id, int[][] pix_array, int line_width, int line_length, int[] dest_array, int colorMask, int dest_skip, int mod_color) {
		int pixel = 0, pixel2 = 0;
		int topIndex = 0, bottomIndex = 0;
		// The step is 8.8 fixed point, source rows per output row times 256. With line_length 64
		// and height 32 it is 512, so every second source row is used.
		int step = ((line_length << 8) / height);
		int topPos = 0, bottomPos = step * (height - 1);
		int topSrc = 0, bottomSrc = 0;
		int endRow = startRow + height - 1;

		topIndex = x + ((startRow) * dest_skip);
		bottomIndex = x + ((endRow) * dest_skip);


		// The loop runs height/2 + 1 times, filling from the top and bottom ends at once. The two
		// ends meet or overlap at the middle, so no row is left unwritten.
		for (int i = height >> 1; i >= 0; i--) {
			topSrc = srcX + ((topPos >> 8) * line_width);
			bottomSrc = srcX + ((bottomPos >> 8) * line_width);

			pixel = pix_array[img_id][topSrc];

			// Only fully opaque source pixels are written. Any alpha below 0xff leaves the
			// destination pixel unchanged.
			if ((pixel & 0xff000000) == 0xff000000) {
				dest_array[topIndex] = pix_array[img_id][topSrc] | colorMask;

				switch (mod_color) {
				
					case (1):
						// Channel factors are scaled by 128. For red 200 this gives 200*217>>7 =
						// 339, which is clamped to 255. For blue 100 it gives 100*77>>7 = 60. A
						// mod_color outside 1..4 copies the pixel untinted.
						int red = (((dest_array[topIndex] >> 16) & 0xff) * 217) >> 7;
						if (red > 255)
							red = 255;
						int green = (((dest_array[topIndex] >> 8) & 0xff) >> 0);
						int blue = (((dest_array[topIndex] & 0xff) * 77) >> 7);
						if (blue > 255)
							blue = 255;
						dest_array[topIndex] = 0xff000000 | red << 16 | green << 8 | blue;
						break;
						
					case (2):
						red = ((dest_array[topIndex] >> 16) & 0xff);
						green = (((dest_array[topIndex] >> 8) & 0xff) * 180) >> 7;
						if (green > 255)
							green = 255;
						blue = (((dest_array[topIndex] & 0xff) * 96) >> 7);

						if (blue > 255)
							blue = 255;
						dest_array[topIndex] = 0xff000000 | red << 16 | green << 8 | blue;
						break;

					case (3):
						red = (((dest_array[topIndex] >> 16) & 0xff) * 96) >> 7;
						if (red > 255)
							red = 255;
						green = (((dest_array[topIndex] >> 8) & 0xff) >> 0);
						blue = (((dest_array[topIndex] & 0xff) * 217) >> 7);
						if (blue > 255)
							blue = 255;
						dest_array[topIndex] = 0xff000000 | red << 16 | green << 8 | blue;
						break;

					case (4):
						red = (((dest_array[topIndex] >> 16) & 0xff) * 282) >> 7;
						if (red > 255)
							red = 255;
						green = (((dest_array[topIndex] >> 8) & 0xff) * 96) >> 7;

						if (green > 255)
							green = 255;
						blue = (((dest_array[topIndex] & 0xff) * 96) >> 7);

						if (blue > 255)
							blue = 255;
						dest_array[topIndex] = 0xff000000 | red << 16 | green << 8 | blue;
						break;
				}
			}
			pixel2 = pix_array[img_id][bottomSrc];
			if ((pixel2 & 0xff000000) == 0xff000000) {
				dest_array[bottomIndex] = pix_array[img_id][bottomSrc] | colorMask;

				switch (mod_color) {
					case (1):
						int red = (((dest_array[bottomIndex] >> 16) & 0xff) * 217) >> 7;
						if (red > 255)
							red = 255;
						int green = (((dest_array[bottomIndex] >> 8) & 0xff) >> 0);
						int blue = (((dest_array[bottomIndex] & 0xff) * 77) >> 7);

						if (blue > 255)
							blue = 255;
						dest_array[bottomIndex] = 0xff000000 | red << 16 | green << 8 | blue;
						break;
					case (2):
						red = ((dest_array[bottomIndex] >> 16) & 0xff);
						green = (((dest_array[bottomIndex] >> 8) & 0xff) * 180) >> 7;

						if (green > 255)
							green = 255;
						blue = (((dest_array[bottomIndex] & 0xff) * 96) >> 7);

						if (blue > 255)
							blue = 255;
						dest_array[bottomIndex] = 0xff000000 | red << 16 | green << 8 | blue;
						break;
					case (3):
						red = (((dest_array[bottomIndex] >> 16) & 0xff) * 96) >> 7;
						if (red > 255)
							red = 255;
						green = (((dest_array[bottomIndex] >> 8) & 0xff) >> 0);
						blue = (((dest_array[bottomIndex] & 0xff) * 217) >> 7);
						if (blue > 255)
							blue = 255;
						dest_array[bottomIndex] = 0xff000000 | red << 16 | green << 8 | blue;
						break;
					case (4):
						red = (((dest_array[bottomIndex] >> 16) & 0xff) * 282) >> 7;
						if (red > 255)
							red = 255;
						green = (((dest_array[bottomIndex] >> 8) & 0xff) * 96) >> 7;

						if (green > 255)
							green = 255;
						blue = (((dest_array[bottomIndex] & 0xff) * 96) >> 7);

						if (blue > 255)
							blue = 255;
						dest_array[bottomIndex] = 0xff000000 | red << 16 | green << 8 | blue;
						break;
				}
			}
			topIndex += dest_skip;
			bottomIndex -= dest_skip;
			topPos += step;
			bottomPos -= step;
		}
	}

	/**
	 * Copies one wall texture column into the back buffer, two pixels wide, from both
	 * ends toward the middle.
	 */
	public void drawWallColumn(int x, int top, int textureX, int height, byte img_id, int[][] pix_array) {
		int topIndex = 0, bottomIndex = 0;
		int topSource = 0, bottomSource = 0;
		int lastRow = top + height - 1;
		int scaleRow = (height - 12) >> 1;
		int topRow = 0;
		// Clips the span so it stops 12 rows above the horizon.
		int visibleHeight = (height + top >= horizon - 12) ? horizon - 12 - top : height;

		if (top <= 0) {
			topRow = 0;
			top = 0;
		}

		if (lastRow >= 97) {
			lastRow = 97;
		}

		if (visibleHeight > 98) {
			visibleHeight = 98;
		}

		// The back buffer row stride is 132, since top*128 + top*4 gives 1320 for top = 10.
		topIndex = x + (((top) << 7) + ((top) << 2));
		bottomIndex = x + ((lastRow << 7) + ((lastRow) << 2));

		int bottomRow = visibleHeight - 1;

		// Each pass writes two rows (topIndex and topIndex+132), each two pixels wide, then moves 264, which
		// is two rows. Source rows are 32 pixels wide because of the << 5.
		for (; topRow <= bottomRow + 1; topRow += 2, bottomRow -= 2) {
			try {
				topSource = textureX + (sampleRows[scaleRow][topRow] << 5);
				bottomSource = textureX + (sampleRows[scaleRow][bottomRow] << 5);
				backPixels[topIndex] = pix_array[img_id][topSource];
				backPixels[topIndex + 1] = pix_array[img_id][topSource];
				backPixels[bottomIndex] = pix_array[img_id][bottomSource];
				backPixels[bottomIndex + 1] = pix_array[img_id][bottomSource];

				topSource = textureX + (sampleRows[scaleRow][topRow + 1] << 5);
				bottomSource = textureX + (sampleRows[scaleRow][bottomRow - 1] << 5);
				backPixels[topIndex + 132] = pix_array[img_id][topSource];
				backPixels[topIndex + 133] = pix_array[img_id][topSource];
				backPixels[bottomIndex - 132] = pix_array[img_id][bottomSource];
				backPixels[bottomIndex - 131] = pix_array[img_id][bottomSource];

				topIndex += 264;
				bottomIndex -= 264;
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println(sampleRows[scaleRow] + " !!!!!!!!!!!!!!!!!!" + topSource + "  " + bottomSource + "  " + pix_array[img_id] + "" + img_id);
			}
		}
	}

	public void hideNotify() {
		// Clears the held input, so keys pressed when the canvas was hidden do not stay active.
		strafeKey = 0;
		moveKey = 0;
		turnKey = 0;
		fireKey = 0;
	}

	private void advanceStage(int mode) {
		// Modes 2 and up show the ending, with levelOutcome 1 for mode 2 and -1 for anything higher.
		// Negative modes do nothing.
		if (mode >= 2) {
			gameMode = 2;
			hitFlash = -1;
			overlayColor = 0;

			if (mode == 2) {
				levelOutcome = 1;
			} else {
				levelOutcome = -1;
			}
			buildSummaryText();
		} else if (mode == 1) {
			gameMode = 0;
			screenKind = 0;

			totalTime += (long) elapsed;

			overlayState = -3;
			currentBank = 2;
		} else if (mode == 0) {
			releaseSummaryText();

			stage++;

			levelKills = 0;
			levelItems = 0;
			levelScore = 0;
			bufferState = 1;

			// Levels 0..6 continue. After the seventh, level wraps to 0 and all data is reset.
			if (stage < 7) {
				saveProgress();
				overlayState = -5;
				updateState(0);
				gameMode = 1;
				screenKind = 1;
				overlayState = -1;
			} else {
				stage = 0;
				overlayState = -5;
				clearData();
				resetGame();
				updateState(-1);
				overlayState = -1;
			}
		}
	}

	private int rotateDirection(int first_dir, boolean clockwise) {
		int new_direction = first_dir;
		if (clockwise) {
			new_direction = (first_dir + 1) % 4;
		} else {
			// Adding 3 instead of subtracting 1 keeps the result in 0..3, so 0 turns to 3.
			// first_dir must not be negative.
			new_direction = (first_dir + 3) % 4;
		}
		return new_direction;
	}

	private void updateState(int new_state) {
		// State 0 does a full reload of the level. Any non-negative state then builds the screen
		// for mazeMode. Negative states only release resources.
		if (new_state >= 0) {
			if (new_state == 0) {
				releaseGraphics();
				clearData();
				resetGame();
				releaseResources();
				if (mazeMode == 1) {
					loadMap(Integer.toString(stage) + ".m");
					initEnemyStats();
				}
				gameInMemory = true;
			}
			if (mazeMode == 0) {
				loadPhase = 2;
				startOutdoorScene();
			} else {
				loadPhase = 0;
				loadGraphics();
				castRays();
				projectSprites();
				drawWallColumns();
			}
				
		} else {
			if (mazeMode == 0) {
				releaseResources();
			} else {
				releaseGraphics();
			}
		}
		System.gc();
	}

	/***
	 * Init.
	 */
	public void initWeaponData() {

		int data_size;

		// weaponDamage is indexed by weapon, so weapon must stay in 0..2.
		weaponDamage = new short[3][1];

		data_size = 6;
		ammo = new byte[data_size];
		// ammo[1] is the loaded count with a cap in ammo[2]. ammo[4] is the spare count with
		// a cap in ammo[3]. ammoLeft always equals ammo[1] + ammo[4].
		ammo[0] = 30;
		ammo[1] = 8;
		ammo[2] = 8;
		ammo[3] = 56;
		ammo[4] = 0;

		weaponDamage[0][0] = 40;
		weaponDamage[1][0] = 30;
		weaponDamage[2][0] = 60;
		data_size = 3;

		ammoLeft = (short) ammo[1];
		// weaponOwned[1] and weaponOwned[2] start at -1, meaning not yet collected. weaponOwned[0] stays 0.
		weaponOwned = new byte[data_size];
		for (int i = 1; i < weaponOwned.length; i++) {
			weaponOwned[i] = -1;
		}
	}

	private boolean useBonus(int element) {
		boolean applied = false;
		byte type = elementTypes[element];
		Short key = new Short((short) element);
		boolean fromStore = false;

		switch (type) {
			case 0:
				// Starts a timed effect lasting 15 seconds.
				synchronized (this) {
					powerUpCharged = true;
					// Ends 15 seconds after pickup. calmUntil holds the absolute deadline in
					// milliseconds.
					calmUntil = System.currentTimeMillis() + 15000;
					overlayColor = 0;
					applied = true;
				}
				break;

			case 1:
				// Adds 50, capped at 100.
				if (health < 100) {
					// 80 becomes 130, which is capped to 100.
					health += 50;
					if (health > 100) {
						health = 100;
					}
					applied = true;
				}
				break;

			case 2:
				// Fills up to 100.
				if (health < 100) {
					health = 100;
					applied = true;
				}
				break;

			case 3:
				//Ammo 
				if (weaponState == 0) {
					short amount = 0;

					if (storedAmmo.containsKey(key)) {
						amount = (Short) storedAmmo.get(key);
						fromStore = true;
					} else {
						amount = (short) ammo[2];
					}
					// This refills only while the total is below the combined caps. Loaded 8/8
					// plus 8 ammo gives 16, so 8 moves to spare, and spare is then capped at 56.
					if ((ammo[1] + ammo[4]) < (ammo[2] + ammo[3])) {
						ammo[1] += amount;
						if (ammo[1] > ammo[2]) {
							ammo[4] += ammo[1] - ammo[2];
							ammo[1] = ammo[2];
						}
						if (ammo[4] > ammo[3]) {
							ammo[4] = ammo[3];
						}
						// Picking up ammo while empty sets weaponState to 1.
						if (ammoLeft == 0) {
							weaponState = 1;
							weaponFrameStep = 1;
						}
						ammoLeft = (short) (ammo[1] + ammo[4]);
						applied = true;
						if (fromStore == true) {
							storedAmmo.remove(key);
						}
					}
				}
				break;

			case 4:
				// type - 3 maps item types 4 and 5 to weaponOwned indices 1 and 2.
				if (weaponOwned[type - 3] == -1) {
					if (weaponState == 0) {
						if (weapon < type - 3) {
							weaponState = 2;
							pendingWeapon = (byte) (type - 3);
						}
						weaponOwned[type - 3] = 1;
						applied = true;
					}
				}
				break;

			case 5:
				if (weaponOwned[type - 3] == -1) {
					if (weaponState == 0) {
						if (weapon < type - 3) {
							weaponState = 2;
							pendingWeapon = (byte) (type - 3);
						}
						weaponOwned[type - 3] = 1;
						applied = true;
					}
				}
				break;
		}
		if (applied == true && elementTypes[element] != -1 && elementTypes[element] < 6) {
			// A consumed item on a -3 tile is removed. If coveredDoors holds that tile, the tile
			// becomes an opening door (-15) instead of empty.
			if (tileTypes[actorTiles[element]] == -3) {
				levelItems++;
				totalItems++;
				elementTypes[element] = -1;
				Short tileKey;
				tileKey = new Short(actorTiles[element]);
				if (coveredDoors.containsKey(tileKey)) {
					tileTypes[actorTiles[element]] = -15;
					cellEntityIds[actorTiles[element]] = (Byte) coveredDoors.remove(tileKey);
					doorOffsets[cellEntityIds[actorTiles[element]]] = 1;
					doorStates[cellEntityIds[actorTiles[element]]] = 2;
					doorHoldTimers[cellEntityIds[actorTiles[element]]] = 120;
				} else {
					tileTypes[actorTiles[element]] = -1;
				}
			}
		}
		return applied;
	}

	private void updateEnemy(long time, int enemy) {
		// If the enemy's update interval has elapsed.
		if (enemyTimes[enemy] + (enemyStats[enemy][3] * 100) < time) {
			if (calmUntil != -1) {
				enemyTimes[enemy] = time;
				if (enemyStats[enemy][8] != -1) {
					enemyKinds[enemy] = (byte) enemyStats[enemy][8];
					enemyStats[enemy][8] = -1;
					enemyStats[enemy][9] = 0;
				}
			} else {
				enemyStats[enemy][9]++;
				if (enemyKinds[enemy] > 1) {
					enemyStats[enemy][8] = enemyKinds[enemy];
					enemyKinds[enemy] = 0;
				} else if (enemyKinds[enemy] == 0) {
					if (enemyStats[enemy][9] > 10) {
						enemyKinds[enemy] = 1;
						// A spawn takes the first free of 5 slots. When all are full nothing is
						// spawned, but the enemy's kind is still set to 1.
						for (byte i = 0; i < 5; i++) {
							if (projectiles[i] == null) {
								spawnProjectile(i, actorPositions[0][elementIndex[enemy]],
										actorPositions[1][elementIndex[enemy]], enemy);
								return;
							}
						}
					}
				} else if (enemyStats[enemy][9] > 15) {
					enemyTimes[enemy] = time;
					if (enemyStats[enemy][13] == 1 && (enemyStats[enemy][13] != 1 ||
							(enemyStats[enemy][11] >= 90 &&
									enemyStats[enemy][11] <= 120))) {
						enemyKinds[enemy] = 0;
					} else {
						enemyKinds[enemy] = (byte) enemyStats[enemy][8];
						enemyStats[enemy][8] = -1;
						enemyStats[enemy][9] = 0;
						if (enemyStats[enemy][13] == 1) {
							enemyStats[enemy][13] = -1;
						}
					}
				}
			}
		}
	}

	private synchronized void attackMonsters() {
		int centerX = canvasWidth >> 1;
		int enemy;
		int left;
		byte weaponUsed = weapon;

		for (int i = 0; i < activeIds.length; i++) {
			try {

				// activeIds ends at its first negative entry. Entries after that are never
				// checked.
				if (activeIds[i] < 0) {
					return;
				}

				enemy = cellEntityIds[actorTiles[activeIds[i]]];

				// Only the first enemy hit in a call takes damage, because every hit path returns.
				if (enemy > -1) {
					left = elementDraw[activeIds[i]][0] -
							(elementDraw[activeIds[i]][1] >> 1);
					// The window around the screen centre centerX depends on weapon. Weapons 0 and 2
					// reach ±50 and do weaponDamage[weapon][0] damage. The other weapons reach ±20 and do
					// ammo[0] damage.
					if (weapon != 0 && weapon != 2) {
						try {
							if (tileTypes[actorTiles[activeIds[i]]] == -20
									&& enemyKinds[cellEntityIds[actorTiles[activeIds[i]]]] < 18
									&& left - 20 < centerX
									&& (left + elementDraw[activeIds[i]][1] + 20) > centerX
									&& elementDepths[activeIds[i]] <= 640) {

								enemyStats[enemy][0] -= ammo[0];
								// If enemy still standing.
								if (enemyStats[enemy][0] > 0) {
									enemyStats[enemy][6] = 1;
									return;
								}
								// Kind 18 marks a downed enemy. Every hit test requires a
								// value below 18.
								enemyKinds[enemy] = 18;
								if (enemyStats[enemy][8] != -1) {
									enemyStats[enemy][8] = -1;
									enemyStats[enemy][9] = 0;
									if (enemyStats[enemy][13] == 1) {
										enemyStats[enemy][13] = -1;
										return;
									}
								}
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (tileTypes[actorTiles[activeIds[i]]] == -20
							&& enemyKinds[cellEntityIds[actorTiles[activeIds[i]]]] < 18
							&& left - 50 < centerX
							&& (left + elementDraw[activeIds[i]][1] + 50) > centerX
							&& enemyStats[enemy][11] < 150) {

						enemyStats[enemy][0] -= weaponDamage[weaponUsed][0];

						// If enemy still standing.
						if (enemyStats[enemy][0] > 0) {
							enemyStats[enemy][6] = 1;
							return;
						}
						enemyKinds[enemy] = 18;
						if (enemyStats[enemy][8] != -1) {
							enemyStats[enemy][8] = -1;
							enemyStats[enemy][9] = 0;
							if (enemyStats[enemy][13] == 1) {
								enemyStats[enemy][13] = -1;
								return;
							}
						}
						return;
					}
				}
			} catch (Exception e) {
				System.out.println("first   " + tileTypes.length + "  " + actorTiles.length + "  " + activeIds[i]);
			}
		}
	}

	/**
	 * This is a recursive fill over all eight neighbours. Cells marked 1 stop it. Every -20 tile
	 * it reaches is set to enemy kind 18.
	 */
	private void markReachable(byte[] grid, int cell) {
		int col = cell % mapWidth - 1;
		int colEnd = col + 3;
		int row = (cell) / mapWidth - 1;
		int rowEnd = row + 3;
		int idx;

		if (tileTypes[cell] == -20) {
			if (enemyKinds[cellEntityIds[cell]] < 18) {
				enemyKinds[cellEntityIds[cell]] = 18;
			}
		}

		grid[cell] = 1;

		for (int y = (row); y < (rowEnd); y++) {
			for (int x = (col); x < (colEnd); x++) {

				// idx is used only after the bounds checks below, so an out-of-range value is never
				// indexed.
				idx = (y) * mapWidth + (x);

				if (y < 0 || x < 0) {
					continue;
				}
				if (x >= mapWidth || y >= mapHeight) {
					continue;
				}
				if (idx == cell) {
					continue;
				}
				if (grid[(idx)] == 1) {
					continue;
				}

				markReachable(grid, idx);
			}
		}
	}

	private void powerUpBlast(boolean killReachable) {
		// Flood fill.
		if (killReachable) {
			byte[] grid = new byte[mapWidth * mapHeight];

			for (int i = 0; i < grid.length; i++) {
				// Walls, and doors whose state is not 2, are pre-marked 1 so the fill cannot pass
				// them.
				if (tileTypes[i] >= 0 || (tileTypes[i] == -15 && doorStates[cellEntityIds[i]] != 2)) {
					grid[i] = 1;
				} else {
					if (tileTypes[i] == -20) {
						grid[i] = -1;
					}
				}
			}

			markReachable(grid, currentTile);
		} else {
			// The 14-tick effect starts only when no timer is running, so repeated calls do not
			// restart it.
			if (shakeTicks <= 0) {
				shakePhase = 4;
				shakeOffset = -1;
				shakeRising = true;
				synchronized (this) {
					shakeTicks = 14;
				}
			}
		}
	}

	private void useAmmo() {
		int amount = 0;
		ammo[1]--;
		ammoLeft--;
		// When the loaded count hits 0 it reloads min(cap, spare) from spare. With cap 8 and spare
		// 5 this gives 5 loaded and 0 spare.
		if (ammo[1] == 0) {
			amount = ammo[2] <= ammo[4] ? ammo[2] : ammo[4];
			ammo[1] = (byte) amount;
			ammo[4] -= amount;
		}
	}
}
