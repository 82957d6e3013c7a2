import java.util.Hashtable;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

	private static final int[] PALETTE = {-1384932, -1524961, -1524961, -3827454, -1384932, -3827454, -1524961, -8487403};
	public int displayHeight = 176;
	public Sprite[] tmpSprites;
	public Sprite[] enemies;
	public int score;
	private int canvasWidth;
	private int horizon;
	private int viewOffset;
	private int tick = 0;
	private byte action;
	private byte pendingState;
	private short energy;
	private byte actionState;
	private byte direction;
	private byte effect;
	private short currentTile;
	public int counter;
	public int timer;
	public byte menuIndex;
	public byte screen;
	public int scrollX = 0;
	private byte behaviour;
	private byte activeImgs;
	private byte fire;
	private byte shoot;
	private int phase;
	public int mapWidth;
	public int mapHeight;
	public int[] tileFlags;
	public int[] backPixels;
	public short[][] costs;
	public byte[] bits;
	public byte[] doorTiles;
	public byte[] doorTimers;
	public byte[] doorStates;
	public byte[] actionQueue;
	public short[] actorTiles;
	public short[] activeIds;
	public short[][] actorPositions;
	public int[][] actorData;
	private int[][][] tileCache;
	public byte[] cellTextureIds;
	public short[] actorHealth;
	public short[][] activeSprites;
	public short[] elementIndex;
	public short[][] attackTable;
	public long[] lastHitTimes;
	private byte[] elementKind;
	private int state;
	private int lastLevelIndex = -1;
	private short bonusScore;
	private int elapsed;
	private byte afield;
	private boolean continueLocked;
	private byte level = 0;
	private int max;
	private int level_type;
	private short killCount;
	private short friction;
	private short secretCount;
	private short extraBonus;
	private byte difficulty;
	private Hashtable imageCache2;
	private Hashtable imageCache;
	private long totalTime;
	private byte levelStart;
	private byte hack;
	private byte[] digits;
	private byte currMenu;
	private boolean levels;
	private long levels_b;
	private byte castleCenterTimer;
	private byte visualEffectM;
	private byte flashDelay;
	private boolean flashActive;
	public byte[][] roadSpans;

	/**
	 * Copies a scaled column of an image into dest_array, working from both ends
	 * toward the middle, and tints opaque pixels according to mod_color.
	 */
	public void drawShadedTile(int offset, int r, int animNum, int diff, int img_id, int[][] pix_array, int line_width, int line_length, int[] dest_array, int dest_offset, int dest_skip, int mod_color) {
		int pixel = 0, pixel2 = 0;
		int ix1 = 0, ix2 = 0;
		// The step is 8.8 fixed point, source rows per output row times 256. With line_length 64
		// and diff 32 it is 512, so every second source row is used.
		int step = ((line_length << 8) / diff);
		int iy1 = 0, iy2 = step * (diff - 1);
		int apx1 = 0, apx2 = 0;
		int max_lines = r + diff - 1;

		ix1 = offset + ((r) * dest_skip);
		ix2 = offset + ((max_lines) * dest_skip);


		// The loop runs diff/2 + 1 times, filling from the top and bottom ends at once. The two
		// ends meet or overlap at the middle, so no row is left unwritten.
		for (int i = diff >> 1; i >= 0; i--) {
			apx1 = animNum + ((iy1 >> 8) * line_width);
			apx2 = animNum + ((iy2 >> 8) * line_width);

			pixel = pix_array[img_id][apx1];

			// Only fully opaque source pixels are written. Any alpha below 0xff leaves the
			// destination pixel unchanged.
			if ((pixel & 0xff000000) == 0xff000000) {
				dest_array[ix1] = pix_array[img_id][apx1] | dest_offset;

				switch (mod_color) {
				
					case (1):
						// Channel factors are scaled by 128. For red 200 this gives 200*217>>7 =
						// 339, which is clamped to 255. For blue 100 it gives 100*77>>7 = 60. A
						// mod_color outside 1..4 copies the pixel untinted.
						int red = (((dest_array[ix1] >> 16) & 0xff) * 217) >> 7;
						if (red > 255)
							red = 255;
						int green = (((dest_array[ix1] >> 8) & 0xff) >> 0);
						int blue = (((dest_array[ix1] & 0xff) * 77) >> 7);
						if (blue > 255)
							blue = 255;
						dest_array[ix1] = 0xff000000 | red << 16 | green << 8 | blue;
						break;
						
					case (2):
						red = ((dest_array[ix1] >> 16) & 0xff);
						green = (((dest_array[ix1] >> 8) & 0xff) * 180) >> 7;
						if (green > 255)
							green = 255;
						blue = (((dest_array[ix1] & 0xff) * 96) >> 7);

						if (blue > 255)
							blue = 255;
						dest_array[ix1] = 0xff000000 | red << 16 | green << 8 | blue;
						break;

					case (3):
						red = (((dest_array[ix1] >> 16) & 0xff) * 96) >> 7;
						if (red > 255)
							red = 255;
						green = (((dest_array[ix1] >> 8) & 0xff) >> 0);
						blue = (((dest_array[ix1] & 0xff) * 217) >> 7);
						if (blue > 255)
							blue = 255;
						dest_array[ix1] = 0xff000000 | red << 16 | green << 8 | blue;
						break;

					case (4):
						red = (((dest_array[ix1] >> 16) & 0xff) * 282) >> 7;
						if (red > 255)
							red = 255;
						green = (((dest_array[ix1] >> 8) & 0xff) * 96) >> 7;

						if (green > 255)
							green = 255;
						blue = (((dest_array[ix1] & 0xff) * 96) >> 7);

						if (blue > 255)
							blue = 255;
						dest_array[ix1] = 0xff000000 | red << 16 | green << 8 | blue;
						break;
				}
			}
			pixel2 = pix_array[img_id][apx2];
			if ((pixel2 & 0xff000000) == 0xff000000) {
				dest_array[ix2] = pix_array[img_id][apx2] | dest_offset;

				switch (mod_color) {
					case (1):
						int red = (((dest_array[ix2] >> 16) & 0xff) * 217) >> 7;
						if (red > 255)
							red = 255;
						int green = (((dest_array[ix2] >> 8) & 0xff) >> 0);
						int blue = (((dest_array[ix2] & 0xff) * 77) >> 7);

						if (blue > 255)
							blue = 255;
						dest_array[ix2] = 0xff000000 | red << 16 | green << 8 | blue;
						break;
					case (2):
						red = ((dest_array[ix2] >> 16) & 0xff);
						green = (((dest_array[ix2] >> 8) & 0xff) * 180) >> 7;

						if (green > 255)
							green = 255;
						blue = (((dest_array[ix2] & 0xff) * 96) >> 7);

						if (blue > 255)
							blue = 255;
						dest_array[ix2] = 0xff000000 | red << 16 | green << 8 | blue;
						break;
					case (3):
						red = (((dest_array[ix2] >> 16) & 0xff) * 96) >> 7;
						if (red > 255)
							red = 255;
						green = (((dest_array[ix2] >> 8) & 0xff) >> 0);
						blue = (((dest_array[ix2] & 0xff) * 217) >> 7);
						if (blue > 255)
							blue = 255;
						dest_array[ix2] = 0xff000000 | red << 16 | green << 8 | blue;
						break;
					case (4):
						red = (((dest_array[ix2] >> 16) & 0xff) * 282) >> 7;
						if (red > 255)
							red = 255;
						green = (((dest_array[ix2] >> 8) & 0xff) * 96) >> 7;

						if (green > 255)
							green = 255;
						blue = (((dest_array[ix2] & 0xff) * 96) >> 7);

						if (blue > 255)
							blue = 255;
						dest_array[ix2] = 0xff000000 | red << 16 | green << 8 | blue;
						break;
				}
			}
			ix1 += dest_skip;
			ix2 -= dest_skip;
			iy1 += step;
			iy2 -= step;
		}
	}

	/**
	 * Copies one road span row into the back buffer, two pixels wide, from both
	 * ends toward the middle.
	 */
	public void fillTileBorder(int offset, int r, int animNum, int diff, byte img_id, int[][] pix_array) {
		int ix1 = 0, ix2 = 0;
		int temp2 = 0, temp3 = 0;
		int max_lines = r + diff - 1;
		int aa1 = (diff - 12) >> 1;
		int pix_x1 = 0;
		// Clips the span so it stops 12 rows above the horizon.
		int ii = (diff + r >= horizon - 12) ? horizon - 12 - r : diff;

		if (r <= 0) {
			pix_x1 = 0;
			r = 0;
		}

		if (max_lines >= 97) {
			max_lines = 97;
		}

		if (ii > 98) {
			ii = 98;
		}

		// The back buffer row stride is 132, since r*128 + r*4 gives 1320 for r = 10.
		ix1 = offset + (((r) << 7) + ((r) << 2));
		ix2 = offset + ((max_lines << 7) + ((max_lines) << 2));

		int pix_x2 = ii - 1;

		// Each pass writes two rows (ix1 and ix1+132), each two pixels wide, then moves 264, which
		// is two rows. Source rows are 32 pixels wide because of the << 5.
		for (; pix_x1 <= pix_x2 + 1; pix_x1 += 2, pix_x2 -= 2) {
			try {
				temp2 = animNum + (roadSpans[aa1][pix_x1] << 5);
				temp3 = animNum + (roadSpans[aa1][pix_x2] << 5);
				backPixels[ix1] = pix_array[img_id][temp2];
				backPixels[ix1 + 1] = pix_array[img_id][temp2];
				backPixels[ix2] = pix_array[img_id][temp3];
				backPixels[ix2 + 1] = pix_array[img_id][temp3];

				temp2 = animNum + (roadSpans[aa1][pix_x1 + 1] << 5);
				temp3 = animNum + (roadSpans[aa1][pix_x2 - 1] << 5);
				backPixels[ix1 + 132] = pix_array[img_id][temp2];
				backPixels[ix1 + 133] = pix_array[img_id][temp2];
				backPixels[ix2 - 132] = pix_array[img_id][temp3];
				backPixels[ix2 - 131] = pix_array[img_id][temp3];

				ix1 += 264;
				ix2 -= 264;
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println(roadSpans[aa1] + " !!!!!!!!!!!!!!!!!!" + temp2 + "  " + temp3 + "  " + pix_array[img_id] + "" + img_id);
			}
		}
	}

	public void hideNotify() {
		// Clears the held input, so keys pressed when the canvas was hidden do not stay active.
		fire = 0;
		behaviour = 0;
		activeImgs = 0;
		shoot = 0;
	}

	private void advanceStage(int mode) {
		// Modes 2 and up show the ending, with direction 1 for mode 2 and -1 for anything higher.
		// Negative modes do nothing.
		if (mode >= 2) {
			state = 2;
			menuIndex = -1;
			max = 0;

			if (mode == 2) {
				direction = 1;
			} else {
				direction = -1;
			}
			updateTimeDisplay();
		} else if (mode == 1) {
			state = 0;
			lastLevelIndex = 0;

			totalTime += (long) elapsed;

			afield = -3;
			currMenu = 2;
		} else if (mode == 0) {
			releaseTextures();

			level++;

			secretCount = 0;
			friction = 0;
			killCount = 0;
			levelStart = 1;

			// Levels 0..6 continue. After the seventh, level wraps to 0 and all data is reset.
			if (level < 7) {
				saveProgress();
				afield = -5;
				updateState(0);
				state = 1;
				lastLevelIndex = 1;
				afield = -1;
			} else {
				level = 0;
				afield = -5;
				clearData();
				resetGame();
				updateState(-1);
				afield = -1;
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
		// for level_type. Negative states only release resources.
		if (new_state >= 0) {
			if (new_state == 0) {
				releaseGraphics();
				clearData();
				resetGame();
				releaseResources();
				if (level_type == 1) {
					loadLevel(Integer.toString(level) + ".m");
					initEnemyStats();
				}
				continueLocked = true;
			}
			if (level_type == 0) {
				screen = 2;
				loadLevel();
			} else {
				screen = 0;
				loadGraphics();
				castRays();
				projectSprites();
				smoothColumns();
			}
				
		} else {
			if (level_type == 0) {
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
	public void initTables() {

		int data_size;

		// costs is indexed by action, so action must stay in 0..2.
		costs = new short[3][1];

		data_size = 6;
		digits = new byte[data_size];
		// digits[1] is the loaded count with a cap in digits[2]. digits[4] is the spare count with
		// a cap in digits[3]. energy always equals digits[1] + digits[4].
		digits[0] = 30;
		digits[1] = 8;
		digits[2] = 8;
		digits[3] = 56;
		digits[4] = 0;

		costs[0][0] = 40;
		costs[1][0] = 30;
		costs[2][0] = 60;
		data_size = 3;

		energy = (short) digits[1];
		// bits[1] and bits[2] start at -1, meaning not yet collected. bits[0] stays 0.
		bits = new byte[data_size];
		for (int i = 1; i < bits.length; i++) {
			bits[i] = -1;
		}
	}

	private boolean useBonus(int bonus) {
		boolean b = false;
		byte t = actionQueue[bonus];
		Short sa = new Short((short) bonus);
		boolean keyPresent = false;

		switch (t) {
			case 0:
				// Starts a timed effect lasting 15 seconds.
				synchronized (this) {
					levels = true;
					// Ends 15 seconds after pickup. levels_b holds the absolute deadline in
					// milliseconds.
					levels_b = System.currentTimeMillis() + 15000;
					max = 0;
					b = true;
				}
				break;

			case 1:
				// Adds 50, capped at 100.
				if (bonusScore < 100) {
					// 80 becomes 130, which is capped to 100.
					bonusScore += 50;
					if (bonusScore > 100) {
						bonusScore = 100;
					}
					b = true;
				}
				break;

			case 2:
				// Fills up to 100.
				if (bonusScore < 100) {
					bonusScore = 100;
					b = true;
				}
				break;

			case 3:
				//Ammo 
				if (actionState == 0) {
					short ammo = 0;

					if (imageCache2.containsKey(sa)) {
						ammo = (Short) imageCache2.get(sa);
						keyPresent = true;
					} else {
						ammo = (short) digits[2];
					}
					// This refills only while the total is below the combined caps. Loaded 8/8
					// plus 8 ammo gives 16, so 8 moves to spare, and spare is then capped at 56.
					if ((digits[1] + digits[4]) < (digits[2] + digits[3])) {
						digits[1] += ammo;
						if (digits[1] > digits[2]) {
							digits[4] += digits[1] - digits[2];
							digits[1] = digits[2];
						}
						if (digits[4] > digits[3]) {
							digits[4] = digits[3];
						}
						// Picking up ammo while empty sets actionState to 1.
						if (energy == 0) {
							actionState = 1;
							hack = 1;
						}
						energy = (short) (digits[1] + digits[4]);
						b = true;
						if (keyPresent == true) {
							imageCache2.remove(sa);
						}
					}
				}
				break;

			case 4:
				// t - 3 maps bonus types 4 and 5 to bits indices 1 and 2.
				if (bits[t - 3] == -1) {
					if (actionState == 0) {
						if (action < t - 3) {
							actionState = 2;
							pendingState = (byte) (t - 3);
						}
						bits[t - 3] = 1;
						b = true;
					}
				}
				break;

			case 5:
				if (bits[t - 3] == -1) {
					if (actionState == 0) {
						if (action < t - 3) {
							actionState = 2;
							pendingState = (byte) (t - 3);
						}
						bits[t - 3] = 1;
						b = true;
					}
				}
				break;
		}
		if (b == true && actionQueue[bonus] != -1 && actionQueue[bonus] < 6) {
			// A consumed item on a -3 tile is removed. If imageCache holds that tile, the tile
			// becomes an opening door (-15) instead of empty.
			if (tileFlags[actorTiles[bonus]] == -3) {
				friction++;
				extraBonus++;
				actionQueue[bonus] = -1;
				Short dt = null;
				dt = new Short(actorTiles[bonus]);
				if (imageCache.containsKey(dt)) {
					tileFlags[actorTiles[bonus]] = -15;
					cellTextureIds[actorTiles[bonus]] = (Byte) imageCache.remove(dt);
					doorTimers[cellTextureIds[actorTiles[bonus]]] = 1;
					doorStates[cellTextureIds[actorTiles[bonus]]] = 2;
					doorTiles[cellTextureIds[actorTiles[bonus]]] = 120;
				} else {
					tileFlags[actorTiles[bonus]] = -1;
				}
			}
		}
		return b;
	}

	private void updateEnemy(long time, int _oeid) {
		// If the enemy's update interval has elapsed.
		if (lastHitTimes[_oeid] + (attackTable[_oeid][3] * 100) < time) {
			if (levels_b != -1) {
				lastHitTimes[_oeid] = time;
				if (attackTable[_oeid][8] != -1) {
					elementKind[_oeid] = (byte) attackTable[_oeid][8];
					attackTable[_oeid][8] = -1;
					attackTable[_oeid][9] = 0;
				}
			} else {
				attackTable[_oeid][9]++;
				if (elementKind[_oeid] > 1) {
					attackTable[_oeid][8] = elementKind[_oeid];
					elementKind[_oeid] = 0;
				} else if (elementKind[_oeid] == 0) {
					if (attackTable[_oeid][9] > 10) {
						elementKind[_oeid] = 1;
						// A spawn takes the first free of 5 slots. When all are full nothing is
						// spawned, but elementKind is still set to 1.
						for (byte i = 0; i < 5; i++) {
							if (activeSprites[i] == null) {
								setSpriteInfo(i, actorPositions[0][elementIndex[_oeid]],
										actorPositions[1][elementIndex[_oeid]], _oeid);
								return;
							}
						}
					}
				} else if (attackTable[_oeid][9] > 15) {
					lastHitTimes[_oeid] = time;
					if (attackTable[_oeid][13] == 1 && (attackTable[_oeid][13] != 1 ||
							(attackTable[_oeid][11] >= 90 &&
									attackTable[_oeid][11] <= 120))) {
						elementKind[_oeid] = 0;
					} else {
						elementKind[_oeid] = (byte) attackTable[_oeid][8];
						attackTable[_oeid][8] = -1;
						attackTable[_oeid][9] = 0;
						if (attackTable[_oeid][13] == 1) {
							attackTable[_oeid][13] = -1;
						}
					}
				}
			}
		}
	}

	private synchronized void checkCollisions() {
		int t = canvasWidth >> 1;
		int ty;
		int cpt_col;
		byte ops = action;

		for (int i = 0; i < activeIds.length; i++) {
			try {

				// activeIds ends at its first negative entry. Entries after that are never
				// checked.
				if (activeIds[i] < 0) {
					return;
				}

				ty = cellTextureIds[actorTiles[activeIds[i]]];

				// Only the first enemy hit in a call takes damage, because every hit path returns.
				if (ty > -1) {
					cpt_col = actorData[activeIds[i]][0] -
							(actorData[activeIds[i]][1] >> 1);
					// The width around the screen centre t depends on action. Actions 0 and 2
					// reach ±50 and cost costs[action][0]. The other actions reach ±20 and cost
					// digits[0].
					if (action != 0 && action != 2) {
						try {
							if (tileFlags[actorTiles[activeIds[i]]] == -20
									&& elementKind[cellTextureIds[actorTiles[activeIds[i]]]] < 18
									&& cpt_col - 20 < t
									&& (cpt_col + actorData[activeIds[i]][1] + 20) > t
									&& actorHealth[activeIds[i]] <= 640) {

								attackTable[ty][0] -= digits[0];
								// If enemy still standing.
								if (attackTable[ty][0] > 0) {
									attackTable[ty][6] = 1;
									return;
								}
								// elementKind 18 marks a downed enemy. Every hit test requires a
								// value below 18.
								elementKind[ty] = 18;
								if (attackTable[ty][8] != -1) {
									attackTable[ty][8] = -1;
									attackTable[ty][9] = 0;
									if (attackTable[ty][13] == 1) {
										attackTable[ty][13] = -1;
										return;
									}
								}
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (tileFlags[actorTiles[activeIds[i]]] == -20
							&& elementKind[cellTextureIds[actorTiles[activeIds[i]]]] < 18
							&& cpt_col - 50 < t
							&& (cpt_col + actorData[activeIds[i]][1] + 50) > t
							&& attackTable[ty][11] < 150) {

						attackTable[ty][0] -= costs[ops][0];

						// If enemy still standing.
						if (attackTable[ty][0] > 0) {
							attackTable[ty][6] = 1;
							return;
						}
						elementKind[ty] = 18;
						if (attackTable[ty][8] != -1) {
							attackTable[ty][8] = -1;
							attackTable[ty][9] = 0;
							if (attackTable[ty][13] == 1) {
								attackTable[ty][13] = -1;
								return;
							}
						}
						return;
					}
				}
			} catch (Exception e) {
				System.out.println("first   " + tileFlags.length + "  " + actorTiles.length + "  " + activeIds[i]);
			}
		}
	}

	/**
	 * This is a recursive fill over all eight neighbours. Cells marked 1 stop it. Every -20 tile
	 * it reaches is set to elementKind 18.
	 */
	private void markReachable(byte[] pm, int bjt) {
		int x1 = bjt % mapWidth - 1;
		int x2 = x1 + 3;
		int y1 = (bjt) / mapWidth - 1;
		int y2 = y1 + 3;
		int kt;

		if (tileFlags[bjt] == -20) {
			if (elementKind[cellTextureIds[bjt]] < 18) {
				elementKind[cellTextureIds[bjt]] = 18;
			}
		}

		pm[bjt] = 1;

		for (int j = (y1); j < (y2); j++) {
			for (int k = (x1); k < (x2); k++) {

				// kt is used only after the bounds checks below, so an out-of-range value is never
				// indexed.
				kt = (j) * mapWidth + (k);

				if (j < 0 || k < 0) {
					continue;
				}
				if (k >= mapWidth || j >= mapHeight) {
					continue;
				}
				if (kt == bjt) {
					continue;
				}
				if (pm[(kt)] == 1) {
					continue;
				}

				markReachable(pm, kt);
			}
		}
	}

	private void prepareFlood(boolean b) {
		// Flood fill.
		if (b) {
			byte[] boss_marked = new byte[mapWidth * mapHeight];

			for (int i = 0; i < boss_marked.length; i++) {
				// Walls, and doors whose state is not 2, are pre-marked 1 so the fill cannot pass
				// them.
				if (tileFlags[i] >= 0 || (tileFlags[i] == -15 && doorStates[cellTextureIds[i]] != 2)) {
					boss_marked[i] = 1;
				} else {
					if (tileFlags[i] == -20) {
						boss_marked[i] = -1;
					}
				}
			}

			markReachable(boss_marked, currentTile);
		} else {
			// The 14-tick effect starts only when no timer is running, so repeated calls do not
			// restart it.
			if (castleCenterTimer <= 0) {
				visualEffectM = 4;
				flashDelay = -1;
				flashActive = true;
				synchronized (this) {
					castleCenterTimer = 14;
				}
			}
		}
	}

	private void useAmmo() {
		int amount = 0;
		digits[1]--;
		energy--;
		// When the loaded count hits 0 it reloads min(cap, spare) from spare. With cap 8 and spare
		// 5 this gives 5 loaded and 0 spare.
		if (digits[1] == 0) {
			amount = digits[2] <= digits[4] ? digits[2] : digits[4];
			digits[1] = (byte) amount;
			digits[4] -= amount;
		}
	}
}
