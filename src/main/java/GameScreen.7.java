/*
 * Advances the world of a tile-grid first-person game one tick at a time. Flying sprites move
 * toward their targets and are projected onto screen columns. Enemies walk, turn, die and drop
 * items, and doors slide open, wait and close. The methods share the tile grid in tileTypes and
 * tileObjects, where the codes used here are -1 free, -15 door, -20 enemy and -3 dropped item, and
 * tileObjects holds the door, enemy or actor number for that cell. Actor data lives in parallel
 * arrays indexed by actor number, and enemy data in arrays indexed by enemy number, joined through
 * enemyActors.
 */
import java.util.Hashtable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

    public int[][] matrix;
    public int mode;
    public Entity[] entities;
    public Entity[] spritePool;
    private int heading = 0;
    private int viewHeight;
    private int posX = 0;
    private int cameraY = 0;
    private short animationStep;
    private byte stateFlag;
    private short currentTile;
    public int weaponWidth;
    public byte hitFlash;
    public int mapWidth;
    public int mapHeight;
    /**
     * Cell code per tile, row-major with mapWidth cells per row. Sprites fly over any negative
     * code except a door that is not in state 2, while enemies may enter only -1 cells and open
     * doors.
     */
    public int[] tileTypes;
    /**
     * Wall depth per pair of screen columns: updateProjectiles reads entry column >> 1 for screen
     * columns 0..130 and hides a sprite when both its edges lie behind those depths.
     */
    public short[] columnDepths;
    /**
     * The door arrays are indexed by the door number stored in tileObjects for a -15 cell. This
     * one counts the ticks an open door stays in state 2 before it starts closing.
     */
    public byte[] doorHoldTimers;
    /**
     * Slide offset of each door, 0 when fully open and 64 when fully closed, changed in steps of
     * 8.
     */
    public byte[] doorOffsets;
    /**
     * Door state as updateDoors moves it: 1 sliding open, 2 open and passable, 4 sliding shut, 8
     * shut.
     */
    public byte[] doorStates;
    public byte[] doorTextures;
    public byte actorCount;
    public byte[] actorTypes;
    public short[] actorTiles;
    public short[] visibleElements;
    public short[] visibleProjectiles;
    public short[][] actorPositions;
    public int[][] actorData;
    public byte[] tileObjects;
    public int pixelAngle;
    public short[] elementDepths;
    public short[] elementScales;
    /**
     * Each row is one flying sprite, or null for a free slot: [2],[3] target, [4],[5] position,
     * [6],[7] step per tick, [8] steps taken, [9] total steps (0 until the first update),
     * [10],[11] size, [12] depth, [13] vertical offset, [14] screen column, [16] enemy whose
     * damage applies, [17] angle.
     */
    public short[][] projectiles;
    public byte enemyCount;
    public short[] enemyActors;
    /**
     * One row per enemy. Here [1] is the damage its sprites deal, [3] sets damageTimers, [4] is
     * the direction 0..3, [5] is a one-tick flag for updateEnemy, [8] is -1 while walking, [10] is
     * the angle read by pickDirection, [11] selects the reaction, [12] is the zone and [14] the
     * score.
     */
    public short[][] enemyStats;
    public long[] damageTimers;
    /**
     * Animation frame per enemy: below 18 alive, 18..21 dying, 22 finished.
     */
    private byte[] enemyFrames;
    private byte bossesLeft;
    private short health;
    private int elapsed;
    private byte menuCursor;
    private byte pendingCommand = -1;
    private byte transition;
    private byte stage = 0;
    /**
     * For each direction 0..3, an x and y look-ahead offset added to an enemy's position to find
     * the tile it is heading into.
     */
    private byte[][] directionTable;
    private short levelScore;
    private short levelKills;
    private short totalScore;
    private short totalKills;
    private boolean elementsInView;
    /**
     * Maps the actor number of a dropped item to its value as a Short.
     */
    private Hashtable itemValues;
    /**
     * Maps a tile index to the door number of a door cell that an enemy stands on, so the door can
     * be put back when the enemy leaves.
     */
    private Hashtable coveredDoors;
    private byte[] headerGlyphs;
    private byte[] bodyGlyphs;
    private String textBuffer;
    private long totalTime;
    private byte bufferState;
    private byte[] ammo;
    /**
     * Enemies change course in reaction to the player only while this is -1.
     */
    private long deadline;
    /**
     * Zone number per tile. An enemy reacts to the player only when its zone equals the zone of
     * the player's tile.
     */
    private byte[] tileZones;
    /**
     * Sine per whole degree in fixed point with 12 fraction bits, as every product with it here is
     * shifted right by 12.
     */
    public short[] sinTable;
    /**
     * Indexed by the smaller offset over the larger scaled by 1024, so indexes run 0..1024.
     * Callers form the other half of the quadrant as 90 minus the entry.
     */
    public short[] atanTable;

    private void updateProjectiles() {
        int nearestDepth = 0;
        int nearestIndex = 0;
        int nearestX = 0;
        int nearestY = 0;
        // The view spans heading plus and minus 41 degrees.
        int startA = this.heading - 41;
        int endA = this.heading + 41;
        int sprX = 0;
        int sprY = 0;
        int lineX = 0;
        int visibleCount = 0;
        int maxDepth = 0;
        int distance = 0;
        byte wrapLimit = 0;
        int lateralOffset = 0;
        // A negative start lifts the whole window by 360, so both ends are positive.
        if (startA < 0) {
            startA += 360;
            endA += 360;
        }
        // When the window runs past 360, angles below wrapLimit are later lifted by 360 so they
        // compare inside it. Heading 350 gives 309..391 and wrapLimit 31, so an angle of 10
        // becomes 370 and is in view. Heading 10 gives -31..51, shifted to 329..411 with wrapLimit
        // 51.
        if (endA > 360) {
            wrapLimit = (byte) (endA - 360);
        }
        // Negated heading in 0..359. Heading 0 gives 360, which is folded back to 0 so the
        // sinTable lookup stays in range.
        int viewAngle = 360 - this.heading;
        if (viewAngle >= 360) {
            viewAngle -= 360;
        }
        // Moves each flying sprite one step toward its target, projects it onto the screen and
        // lists the visible ones in visibleProjectiles. A sprite that reaches its last step or comes
        // within 60 units of the player on both axes is removed, and only the near case hurts the
        // player.
        for (int slot = 0; slot < this.projectiles.length; slot++) {
            int index = slot;
            if (this.projectiles[slot] != null) {
                int dX = this.projectiles[index][4] - this.posX;
                int dY = this.projectiles[index][5] - this.cameraY;
                int absX = Math.abs(dX);
                int absY = Math.abs(dY);
                // Zero offsets become 1 so that the ratio below never divides by zero.
                if (absX == 0) {
                    absX = 1;
                }
                if (absY == 0) {
                    absY = 1;
                }
                // angle from the player to the sprite, looked up in the arctangent table
                int angle;
                // Dividing the smaller offset by the larger keeps the table index within 0..1024.
                // For example, dX 200 and dY 100 give index 512.
                if (absX >= absY) {
                    int factor = (absY << 10) / absX;
                    angle = this.atanTable[factor];
                } else {
                    int factor = (absX << 10) / absY;
                    angle = 90 - this.atanTable[factor];
                }
                // Folds the first-quadrant angle into the quadrant given by the signs of dX and
                // dY.
                if (dY < 0) {
                    if (dX < 0) {
                        angle += 180;
                    } else {
                        angle = 360 - angle;
                    }
                } else if (dX < 0) {
                    angle = 180 - angle;
                }
                if (angle < wrapLimit) {
                    angle += 360;
                }
                // Both lines shift the sprite from its position along its own angle [17] before
                // projecting. Since + binds tighter than >>, the whole sum is shifted by 12, not
                // just the last product.
                int sX = dX + (-(cosAngle(this.projectiles[index][17]) << 1) + (lateralOffset - 41) * this.sinTable[this.projectiles[index][17]] >> 12);
                int sY = dY + (-(this.sinTable[this.projectiles[index][17]] << 1) - (lateralOffset - 41) * cosAngle(this.projectiles[index][17]) >> 12);
                // Depth is the offset rotated by viewAngle, its distance along the view direction.
                // It is saved in [12] before this tick's move.
                int depth = (sX * cosAngle(viewAngle) >> 12) - (sY * this.sinTable[viewAngle] >> 12);
                this.projectiles[index][12] = (short) depth;

                // The step count is fixed on the first update as |depth| >> 6 plus 1, so depth 640
                // gives 11 steps, each (target - position) / 11. Integer division drops the
                // remainder, so the sprite can stop up to 10 units short per axis.
                if (this.projectiles[index][9] == 0) {
                    this.projectiles[index][9] = (short) ((Math.abs(depth) >> 6) + 1);
                    if (this.projectiles[index][9] == 0) {
                        this.projectiles[index][9] = 1;
                    }
                    this.projectiles[index][6] = (short) ((this.projectiles[index][2]
                            - this.projectiles[index][4])
                            / this.projectiles[index][9]);
                    this.projectiles[index][7] = (short) ((this.projectiles[index][3]
                            - this.projectiles[index][5])
                            / this.projectiles[index][9]);
                }
                // Advances one step and counts it. The near/far test below still uses absX and
                // absY from before this step.
                this.projectiles[index][4] += this.projectiles[index][6];
                this.projectiles[index][5] += this.projectiles[index][7];
                this.projectiles[index][8]++;
                // The sprite keeps flying while it has steps left and is more than 60 units from
                // the player on at least one axis.
                if (this.projectiles[index][8] != this.projectiles[index][9] && (absX > 60 || absY > 60)) {
                    short tile = tileIndex(this.projectiles[index][4], this.projectiles[index][5]);
                    // the sprite keeps flying over free tiles and open doors (-15 marks a door tile)
                    if (this.tileTypes[tile] < 0 && (this.tileTypes[tile] != -15 || this.doorStates[this.tileObjects[tile]] == 2)) {
                        if (angle >= startA && angle <= endA) {
                            this.elementsInView = true;
                            // The column is measured from the right window edge, scaled by 256,
                            // divided by pixelAngle, then clamped to 0..130.
                            int column = (endA - angle << 8) / this.pixelAngle;
                            if (column < 0) {
                                column = 0;
                            } else if (column > 130) {
                                column = 130;
                            }
                            // Size falls with depth: depth 100 gives 11300 / 350 = 32. The
                            // vertical offset is taken from that uncapped 32 before the cap below
                            // trims the size to 30.
                            this.projectiles[index][10] = (short) (11300 / (Math.abs(depth * 3) + 50));
                            this.projectiles[index][13] = (short) (this.viewHeight - this.projectiles[index][10] + 4 >> 1);
                            if (this.projectiles[index][10] > 30) {
                                this.projectiles[index][10] = 30;
                            }
                            short size = this.projectiles[index][10];
                            if (size > 0) {
                                int left = column - (size >> 1);
                                int right = left + size;
                                // The sprite is visible when either edge column is on screen and
                                // the wall there is farther than the sprite, so a sprite half
                                // behind a wall still shows.
                                if (left >= 0 && left <= 130 && this.columnDepths[left >> 1] > depth
                                        || right >= 0 && right <= 130 && this.columnDepths[right >> 1] > depth) {
                                    this.visibleProjectiles[visibleCount] = (short) slot;
                                    this.projectiles[index][14] = (short) column;
                                    this.projectiles[index][11] = size;
                                    visibleCount++;
                                }
                            }
                        }
                    } else {
                        this.projectiles[index] = null;
                    }
                } else {
                    // Only a sprite that ends within 60 units on both axes hurts the player. One
                    // that just runs out of steps is removed quietly.
                    if (absX <= 60 && absY <= 60) {
                        // Damage comes from column 1 of the shooting enemy's row. At 0 or below,
                        // health is clamped to 0 and advanceStage(3) is called instead of a hit
                        // flash.
                        this.health -= this.enemyStats[this.projectiles[index][16]][1];
                        if (this.health > 0) {
                            this.hitFlash = 64;
                        } else {
                            this.health = 0;
                            advanceStage(3);
                        }
                        try {
                            // Vibrates for eight milliseconds per point of damage, so 10 damage
                            // gives 80 ms. Any failure of the device call is ignored so the tick
                            // goes on.
                            Display.getDisplay(TutanhamonMIDlet.getInstance())
                                    .vibrate(this.enemyStats[this.projectiles[index][16]][1] << 3);
                        } catch (Exception ignored) {
                        }
                    }
                    this.projectiles[index] = null;
                }
            }
        }
    }

    /**
     * Returns one of four directions, 0..3, from the angle in enemyStats[enemyIndex][10] turned by
     * 180 degrees. For 45 that is 225, so 3. When the player shares the origin's row or column (dx
     * or dy is 0), current is returned unchanged.
     */
    public short pickDirection(int originX, int originY, short current, int enemyIndex) {
        int stepX = 0;
        int stepY = 0;
        short result = current;
        int playerAngle = this.heading;
        int offsetX = 0;
        int offsetY = 0;
        int dx = this.posX - originX;
        int dy = this.cameraY - originY;
        int absDX = Math.abs(dx);
        int absDY = Math.abs(dy);
        // This early return also keeps the divisions below from dividing by zero.
        if (absDX != 0 && absDY != 0) {
            int baseAngle;
            if (absDX >= absDY) {
                int factor = (absDY << 10) / absDX;
                baseAngle = this.atanTable[factor];
            } else {
                int factor = (absDX << 10) / absDY;
                baseAngle = 90 - this.atanTable[factor];
            }
            if (dy < 0) {
                if (dx < 0) {
                    int angle = baseAngle + 180;
                } else {
                    int angle = 360 - baseAngle;
                }
            } else if (dx < 0) {
                int angle = 180 - baseAngle;
            }
            // Another trace: a stored angle of 200 becomes 20, giving direction 1. A stored angle
            // of 540 or more stays at 360 or above and falls into direction 0.
            int facingAngle = this.enemyStats[enemyIndex][10] - 180;
            if (facingAngle < 0) {
                facingAngle += 360;
            }
            // map the angle to one of the four directions
            if (facingAngle >= 0 && facingAngle < 90) {
                result = 1;
            } else if (facingAngle >= 90 && facingAngle < 180) {
                result = 2;
            } else if (facingAngle >= 180 && facingAngle < 270) {
                result = 3;
            } else if (facingAngle >= 270) {
                result = 0;
            }
            return result;
        }
        return current;
    }

    /**
     * Walks every enemy one tick. A living enemy in the walking branch may turn, then tries to
     * move, turning up to four times when blocked, and updates the grid cells it leaves and
     * enters. Other living enemies only get updateEnemy. Dying enemies count up frames, and at 22
     * add kills and score and may leave an item.
     */
    private void moveNpcs() {
        int count = 0;
        int nearNodeID = 0;
        int protectedBorder = -1;
        int stepCount = 0;
        boolean turnClockwise = false;
        long now = System.currentTimeMillis();
        int startX = 0;
        int startY = 0;
        try {
            for (int i = 0; i < this.enemyCount; i++) {
                short oldTile = this.actorTiles[this.enemyActors[i]];
                if (this.enemyFrames[i] < 18) {
                    if (this.enemyStats[i][8] == -1) {
                        int mult = 0;
                        int attempts = 0;
                        // Turning happens only while deadline is -1 and the enemy shares the
                        // player's zone. [11] from 121 to 383 takes pickDirection's result, and
                        // below 90 takes its opposite (plus 2, mod 4). From 90 to 120 it stops
                        // walking, and 384 or more keeps the current direction.
                        if (this.deadline == -1L && this.enemyStats[i][12] == this.tileZones[this.currentTile]) {
                            if (this.enemyStats[i][11] < 384 && this.enemyStats[i][11] > 120) {
                                this.enemyStats[i][4] = pickDirection(this.actorPositions[0][this.enemyActors[i]],
                                        this.actorPositions[1][this.enemyActors[i]],
                                        this.enemyStats[i][4], i);
                            } else if (this.enemyStats[i][11] < 90) {
                                this.enemyStats[i][4] = (short) (pickDirection(this.actorPositions[0][this.enemyActors[i]],
                                        this.actorPositions[1][this.enemyActors[i]],
                                        this.enemyStats[i][4], i) + 2 & 3);
                            } else if (this.enemyStats[i][11] >= 90 && this.enemyStats[i][11] <= 120) {
                                // Storing the current frame in [8] moves the enemy out of the
                                // walking branch from the next tick on. damageTimers is set back
                                // so the timer reads as more than [3] * 100 ms old.
                                this.enemyStats[i][13] = 1;
                                this.enemyStats[i][8] = (short) this.enemyFrames[i];
                                this.enemyFrames[i] = 0;
                                this.damageTimers[i] = now - this.enemyStats[i][3] * 100 - 1L;
                            }
                        }
                        int blocked;
                        int nextTile;
                        // Moves first, then tests the tile ahead. On a block the move is undone
                        // and the direction rotated.
                        do {
                            blocked = 0;
                            moveObject(this.enemyStats[i][4], this.enemyActors[i], this.enemyStats[i][2]);
                            // Adding mapWidth << 6, and taking mapHeight << 6 minus y, turns
                            // centred world coordinates into positive ones with y growing
                            // downward. >> 7 then gives 128-unit tiles.
                            int nextX = this.actorPositions[0][this.enemyActors[i]] + (this.mapWidth << 6)
                                    + this.directionTable[this.enemyStats[i][4]][0];
                            nextTile = ((this.mapHeight << 6) - this.actorPositions[1][this.enemyActors[i]]
                                    + this.directionTable[this.enemyStats[i][4]][1] >> 7) * this.mapWidth + (nextX >> 7);
                            // Blocked when entering another tile that is neither free nor a door,
                            // or when the tile ahead is a door not in state 2. Other enemies (-20)
                            // and items (-3) therefore block.
                            if (this.actorTiles[this.enemyActors[i]] != nextTile && this.tileTypes[nextTile] != -1 && this.tileTypes[nextTile] != -15
                                    || this.tileTypes[nextTile] == -15 && this.doorStates[this.tileObjects[nextTile]] != 2) {
                                blocked = 1;
                            }
                            if (blocked != 0) {
                                // step back and try another direction
                                moveObject((this.enemyStats[i][4] + 2) % 4, this.enemyActors[i], this.enemyStats[i][2]);
                                // Moving in direction plus 2 undoes the move. The turning sense is
                                // chosen once per enemy per tick from whether the current second
                                // is odd. After four turns the enemy gives up and stays where it
                                // stepped back to.
                                if (attempts == 0) {
                                    turnClockwise = System.currentTimeMillis() / 1000L % 2L == 1L;
                                } else if (attempts > 3) {
                                    break;
                                }
                                this.enemyStats[i][4] = (short) rotateDirection(this.enemyStats[i][4], turnClockwise);
                                int turned = 1;
                                attempts++;
                            }
                        } while (blocked != 0);
                        this.enemyStats[i][12] = (short) this.tileZones[nextTile];
                        // Frames cycle inside blocks of four starting at 2: 2 goes to 5, 5 to 4, 4
                        // to 3 and 3 to 2, and 6..9 likewise. Frames 0 and 1 land on 3 and 4,
                        // because (f - 2) / 4 truncates to 0.
                        int frameBase = ((this.enemyFrames[i] - 2) / 4 << 2) + 2;
                        this.enemyFrames[i] = (byte) ((this.enemyFrames[i] + 1) % 4 + frameBase);
                        // attempts is 4 only after the give-up break, so grid cells change only
                        // when the enemy actually stepped, even within its own tile.
                        if (attempts < 4) {
                            Short oldKey = new Short((short) oldTile);
                            int restored = 0;
                            // remember a door that the enemy now stands on
                            if (this.tileTypes[nextTile] == -15) {
                                this.coveredDoors.put(new Short((short) nextTile), new Byte(this.tileObjects[nextTile]));
                            }
                            // The old cell goes back to its door if the enemy covered one, or else
                            // becomes free. The new cell then gets -20 and the enemy number. When
                            // old and new tile match, the cell is set to -1 and straight back to
                            // -20.
                            if (oldTile != nextTile && this.coveredDoors.containsKey(oldKey)) {
                                this.tileTypes[oldTile] = -15;
                                this.tileObjects[oldTile] = ((Byte) this.coveredDoors.remove(oldKey)).byteValue();
                                restored = 1;
                            }
                            if (restored == 0) {
                                this.tileTypes[oldTile] = -1;
                                this.tileObjects[oldTile] = -1;
                            }
                            this.tileTypes[nextTile] = -20;
                            this.tileObjects[nextTile] = (byte) i;
                            this.actorTiles[this.enemyActors[i]] = (short) nextTile;
                            oldKey = null;
                        }
                        // [5] is cleared for every enemy at the end of each pass. A walking enemy
                        // therefore reaches updateEnemy only when [5] was 1 at the start of the
                        // pass.
                        if (this.enemyStats[i][5] == 1) {
                            updateEnemy(now, i);
                        }
                    } else {
                        updateEnemy(now, i);
                    }
                } else if (this.enemyFrames[i] >= 18 && this.enemyFrames[i] < 22) {
                    // Dying frames 18 to 21 take one tick each. The step to 22 does the
                    // bookkeeping once, and later ticks skip the enemy because no branch takes
                    // frame 22.
                    this.enemyFrames[i]++;
                    if (this.enemyFrames[i] == 22) {
                        this.levelKills++;
                        this.totalKills++;
                        this.levelScore += this.enemyStats[i][14];
                        this.totalScore += this.enemyStats[i][14];
                        // Only type 4 enemies count toward bossesLeft. The last one switches to
                        // the result screen and adds elapsed to totalTime.
                        if (this.actorTypes[this.enemyActors[i]] == 4) {
                            this.bossesLeft--;
                            if (this.bossesLeft == 0) {
                                this.pendingCommand = -7;
                                this.transition = 7;
                                this.totalTime += this.elapsed;
                                this.stage = 7;
                                this.menuCursor = 0;
                                this.bufferState = 1;
                                this.headerGlyphs = new byte[]{15, 14, 7, 4, 16, 0, 2, 11, 5, 13, 8, 31, 46};
                                this.bodyGlyphs = new byte[]{16, 5, 7, 19, 11, 26, 18, 0, 18, 27, 44};
                                this.textBuffer = "";
                            }
                        }
                        int camX = this.actorPositions[0][this.enemyActors[i]] + (this.mapWidth << 6);
                        int camY = (this.mapHeight << 6) - this.actorPositions[1][this.enemyActors[i]];
                        short tileRef = this.actorTiles[this.enemyActors[i]];

                        // the killed enemy leaves an item behind: grow the actor arrays by one
                        if (this.tileTypes[tileRef] == -20) {
                            // Each parallel actor array is rebuilt one entry longer with its old
                            // entries copied, so the new item gets index actorCount in all of
                            // them. For actorData the old row objects themselves are kept.
                            short[][] positionsN = new short[2][this.actorCount + 1];
                            for (int ii2 = 0; ii2 < this.actorCount; ii2++) {
                                positionsN[0][ii2] = this.actorPositions[0][ii2];
                                positionsN[1][ii2] = this.actorPositions[1][ii2];
                            }
                            this.actorPositions = null;
                            this.actorPositions = positionsN;
                            short[] tilesN = new short[this.actorCount + 1];
                            for (int ii2 = 0; ii2 < this.actorCount; ii2++) {
                                tilesN[ii2] = this.actorTiles[ii2];
                            }
                            this.actorTiles = null;
                            this.actorTiles = tilesN;
                            short[] visibleN = new short[this.actorCount + 1];
                            for (int ii2 = 0; ii2 < this.actorCount; ii2++) {
                                visibleN[ii2] = this.visibleElements[ii2];
                            }
                            this.visibleElements = null;
                            this.visibleElements = visibleN;
                            short[] depthsN = new short[this.actorCount + 1];
                            for (int ii2 = 0; ii2 < this.actorCount; ii2++) {
                                depthsN[ii2] = this.elementDepths[ii2];
                            }
                            this.elementDepths = null;
                            this.elementDepths = depthsN;
                            short[] scalesN = new short[this.actorCount + 1];
                            for (int ii2 = 0; ii2 < this.actorCount; ii2++) {
                                scalesN[ii2] = this.elementScales[ii2];
                            }
                            this.elementScales = null;
                            this.elementScales = scalesN;
                            int[][] dataN = new int[this.actorCount + 1][4];
                            for (int ii2 = 0; ii2 < this.actorCount; ii2++) {
                                dataN[ii2] = this.actorData[ii2];
                                for (int ii3 = 0; ii3 < 4; ii3++) {
                                    dataN[ii2][ii3] = this.actorData[ii2][ii3];
                                }
                            }
                            this.actorData = null;
                            this.actorData = dataN;
                            byte[] typesN = new byte[this.actorCount + 1];
                            for (int ii2 = 0; ii2 < this.actorCount; ii2++) {
                                typesN[ii2] = this.actorTypes[ii2];
                            }
                            this.actorTypes = null;
                            this.actorTypes = typesN;
                            Short oldKey = new Short((short) oldTile);
                            int oldStuckFound2 = 0;
                            if (oldTile != tileRef && this.coveredDoors.containsKey(oldKey)) {
                                this.tileTypes[oldTile] = -15;
                                this.tileObjects[oldTile] = ((Byte) this.coveredDoors.remove(oldKey)).byteValue();
                            }
                            // The cell becomes an item (-3) pointing at the new actor number.
                            this.tileTypes[tileRef] = -3;
                            this.tileObjects[tileRef] = this.actorCount;
                            this.elementScales[this.actorCount] = -1;
                            this.elementDepths[this.actorCount] = -1;
                            this.visibleElements[this.actorCount] = -1;
                            // The centre of the tile in world units, the inverse of the walking
                            // tile formula. With mapWidth and mapHeight 10, tile 23 is column 3,
                            // row 2, giving x = (3 - 5) * 128 + 64 = -192 and y = (5 - 2) * 128 -
                            // 64 = 320, which map back to tile 23.
                            this.actorPositions[0][this.actorCount] = (short) ((tileRef % this.mapWidth - (this.mapWidth >> 1)) * 128 + 64);
                            this.actorPositions[1][this.actorCount] = (short) (((this.mapHeight >> 1) - tileRef / this.mapWidth) * 128 - 64);
                            this.actorTiles[this.actorCount] = (short) tileRef;
                            this.actorTypes[this.actorCount] = 3;
                            short reward;
                            // A type 4 enemy drops the full ammo[2].
                            if (this.actorTypes[this.enemyActors[i]] == 4) {
                                reward = (short) this.ammo[2];
                            } else {
                                // The shift is 2 - (type >> 1): types 0 and 1 get a quarter of
                                // ammo[2], types 2 and 3 get half.
                                reward = (short) (this.ammo[2] >> 2 - (this.actorTypes[this.enemyActors[i]] >> 1));
                            }
                            // The value is keyed by the new actor number. actorCount then grows to
                            // cover the new entry in every array.
                            this.itemValues.put(new Short((short) this.actorCount), new Short(reward));
                            this.actorCount++;
                        }
                        // The dead enemy's actor slot gets type -1.
                        this.actorTypes[this.enemyActors[i]] = -1;
                    }
                }
                this.enemyStats[i][5] = -1;
            }
        } catch (Exception e) {
            // Any exception ends the pass. Later enemies are not moved and keep their [5] for the
            // next tick.
            e.printStackTrace();
            System.out.println("----------");
        }
    }

    /**
     * Steps every door one tick. Returns true only if some door moved (state 1 or 4); a door
     * waiting in state 2 does not count. Does nothing when doorHoldTimers is null.
     */
    public boolean updateDoors() {
        boolean anyStateChanged = false;
        if (this.doorHoldTimers != null) {
            for (int i = 0; i < this.doorStates.length; i++) {
                if (this.doorStates[i] == 1) {
                    // Opening from 64 takes eight steps of 8 to reach 0. The state switches to 2
                    // on the following call, which also starts a 120-tick hold.
                    if (this.doorOffsets[i] <= 0) {
                        this.doorOffsets[i] = 0;
                        this.doorStates[i] = 2;
                        this.doorHoldTimers[i] = 120;
                    } else {
                        this.doorOffsets[i] -= 8;
                    }
                    anyStateChanged = true;
                } else if (this.doorStates[i] == 4) {
                    // Closing climbs 8 per tick. The call that finds 64 or more pins it at 64 and
                    // sets state 8.
                    if (this.doorOffsets[i] >= 64) {
                        this.doorOffsets[i] = 64;
                        this.doorStates[i] = 8;
                    } else {
                        this.doorOffsets[i] += 8;
                    }
                    anyStateChanged = true;
                } else if (this.doorStates[i] == 2) {
                    // Counts the hold down: from 120 it takes 120 calls to reach 0, and the next
                    // call starts closing. A negative timer is never counted, so that door stays
                    // open.
                    if (this.doorHoldTimers[i] == 0) {
                        this.doorStates[i] = 4;
                    } else if (this.doorHoldTimers[i] > 0) {
                        this.doorHoldTimers[i]--;
                    }
                }
            }
        }
        return anyStateChanged;
    }
}
