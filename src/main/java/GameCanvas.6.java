import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The canvas runs its own game loop as a Runnable and owns all level, object, enemy and projectile
 * state.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    public int screenWidth = 176;
    public short[][] levelData;
    public Sprite[] sprites;
    public Sprite[] icons;
    public Vector animations;
    public Vector effects;
    public int curtainHeight;
    private boolean[] toggles;
    private int viewAngle = 0;
    private int viewHeight;
    private int playerX = 0;
    private int playerY = 0;
    private byte[] keyStates;
    private short selection;
    private byte menuMode;
    private short delay;
    private short scrollOffset;
    private byte menuIndex;
    private byte outcome;
    private boolean active;
    private short playerCell;
    public byte hitFlash;
    private byte stage;
    private int blinkCounter;
    private int turnSpeed;
    private int moveSpeed;
    private boolean boost = false;
    public int mapWidth;
    public int mapHeight;
    public int[] tileTypes;
    public short[] depthBuffer;
    public byte[] doorStates;
    public byte objectCount;
    public byte[] objectKinds;
    public short[] objectTiles;
    public short[] objectColumns;
    public short[] visibleProjectiles;
    public short[][] objectPositions;
    public int[][] objectDrawData;
    private byte effectCount;
    public byte[] tileOwners;
    public int angleScale;
    public short[] objectSizes;
    public short[] objectDistances;
    public short[][] projectiles;
    public byte enemyCount;
    public short[] enemyObjects;
    public byte[][] spriteFrames;
    public short[][] enemyData;
    public long[] enemyTimers;
    private byte[] enemyFrames;
    private byte bossesLeft;
    private byte[][] messages;
    private int gameState;
    private int currentLevel = -1;
    private short health;
    private long startTime;
    private int elapsed;
    private byte nextScreen;
    private byte lastCommand;
    private byte action = -1;
    private byte transition;
    private byte endState = 0;
    private int overlayColor;
    private int loadingStep;
    private byte loadingTarget;
    private int playMode;
    private byte[][] directionOffsets;
    private short levelScore;
    private short levelKills;
    private short totalScore;
    private short totalKills;
    private boolean projectileVisible;
    private boolean loaded = false;
    private Hashtable itemValues;
    private Hashtable coveredDoors;
    private byte[] titleText;
    private byte[] subtitleText;
    private String inputText;
    private long totalTime;
    private byte pauseState;
    private Image splashImage;
    private int splashDelay = 1700;
    private byte[] levelParams;
    private boolean permanentEffect;
    private long effectEndTime;
    private byte shakeTicks;
    private byte shakePhase;
    private byte shakeOffset;
    private boolean shakeRising;
    private byte shakeX;
    private byte shakeColor;
    private byte[] tileRooms;
    private long messageExpiry;
    public short[] sinTable;
    public short[] atanTable;

    public void run() {
        int speedTicks = 0;
        try {
            // Only the MIDlet's game thread runs the loop; any other thread returns at once.
            if (Thread.currentThread() == TutanhamonMIDlet.getInstance().gameThread) {
                // show the splash image once before the main loop starts
                if (splashImage != null) {
                    repaint();
                    serviceRepaints();
                    try {
                        Thread thread = TutanhamonMIDlet.getInstance().gameThread;
                        Thread.sleep(splashDelay);
                    } catch (Exception e1) {}
                    // Clearing the image makes the splash show only once.
                    splashImage = null;
                    repaint();
                    serviceRepaints();
                }
                while (true) {
                    // -1: no repaint, 0: repaint the corner only, 1: full repaint
                    int repaintMode = -1;
                    int idle = 1;
                    if (action <= -5 || transition != 0) {
                        repaintMode = 1;
                        idle = 0;
                        if (loadingStep == 0 && transition == 0) {
                            if (action != -5) {
                                prepareScreen();
                                if (action != -13 && action != -12 && action != -10) {
                                    transition = 6;
                                } else {
                                    loadingStep = -1;
                                    loadingTarget = 14;
                                }
                                if (action != -12) {
                                    action = -5;
                                }
                            } else if (action == -12) {
                                action = -5;
                            } else {
                                if (action == -8) {
                                    lastCommand = -1;
                                }
                                // The screen change has settled, so the loop leaves screen-change
                                // mode.
                                action = -1;
                            }
                        } else if (loadingStep != 0) {
                            // One loading step per pass lets the screen repaint between steps.
                            if (loadStep()) {
                                loaded = true;
                            }
                        } else if (transition != 0) {
                            loaded = false;
                            if (transition == 6) {
                                if (stepCurtain(true)) {
                                    action = -1;
                                    if (currentLevel == 1 && playMode == 0) {
                                        curtainHeight = 0;
                                    }
                                    pauseState = 0;
                                }
                            } else if (transition == 7 && stepCurtain(false) && nextScreen == 4) {
                                repaint();
                                serviceRepaints();
                                releaseLevel();
                                releaseSprites();
                                releaseTables();
                                releaseObjects();
                                releaseBuffers();
                                TutanhamonMIDlet.instance.exit();
                                return;
                            }
                        }
                    }
                    if (gameState == 1) {
                        if (playMode == 0) {
                            idle = 0;
                            if (action != -15 && pauseState >= 0 && hasInput()) {
                                handleMenuInput();
                                repaintMode = 1;
                            }
                        } else {
                            if (pauseState == 0) {
                                // The whole world update holds the canvas lock, so other code
                                // synchronized on this canvas never sees a half-updated frame.
                                synchronized (this) {
                                    projectileVisible = false;
                                    updateEnemies();
                                    // Slots are refilled from 0 by updateProjectiles; at most five
                                    // projectiles can be visible in one pass.
                                    for (int slot = 0; slot < 5; slot++) {
                                        visibleProjectiles[slot] = -1;
                                    }
                                    updateProjectiles();
                                    // The player moves and rays are cast only when there is input,
                                    // so depthBuffer is refreshed only then.
                                    if (hasInput()) {
                                        idle = 0;
                                        handleGameInput();
                                        updatePlayer();
                                        castRays();
                                    }
                                    if (effectCount > 0) {
                                        updateEffects();
                                    }
                                    // Per-object screen data is reset to -1 before updateObjects
                                    // fills it again.
                                    for (int object = 0; object < objectCount; object++) {
                                        objectColumns[object] = -1;
                                        objectSizes[object] = -1;
                                        objectDistances[object] = -1;
                                    }
                                    updateObjects();
                                    repaintMode = 1;
                                }
                            }
                            // A hit sets hitFlash to 127. The alpha then runs 127, 107, 87, 67,
                            // 47, 27, 7, and is set to -1 once it goes below zero, so this branch
                            // stops and the effect branch can run.
                            if (hitFlash > 0) {
                                // red flash that fades after a hit
                                overlayColor = 0xff0000 | hitFlash << 24;
                                hitFlash -= 20;
                                if (hitFlash <= 0) {
                                    hitFlash = -1;
                                }
                                repaintMode = 1;
                            } else if (effectEndTime != -1L) {
                                if (shakeTicks <= 0) {
                                    overlayColor = 1090519295;
                                    if (System.currentTimeMillis() >= effectEndTime && !permanentEffect) {
                                        effectEndTime = -1L;
                                    }
                                } else if (shakeTicks > 0) {
                                    overlayColor = shakePhase > 0 ? 1090519295 : 1593835571;
                                    // 2 - shakePhase flips the phase between 0 and 2, while the
                                    // offset swings between -2 and +2 one step per pass.
                                    shakePhase = (byte) (2 - shakePhase);
                                    if (shakeRising) {
                                        shakeOffset++;
                                        if (shakeOffset == 2) {
                                            shakeRising = false;
                                        }
                                    } else {
                                        shakeOffset--;
                                        if (shakeOffset == -2) {
                                            shakeRising = true;
                                        }
                                    }
                                    shakeX = shakeOffset;
                                    shakeColor = shakePhase;
                                    synchronized (this) {
                                        shakeTicks--;
                                    }
                                    // The effect is applied once, when eight shake ticks remain.
                                    if (shakeTicks == 8) {
                                        applyEffect(true);
                                    }
                                    if (shakeTicks == 0) {
                                        if (!permanentEffect) {
                                            effectEndTime = -1L;
                                        }
                                        // A phase of -1 marks that no shake is running, which
                                        // returns sleep times to normal.
                                        shakePhase = -1;
                                        shakeX = 0;
                                        shakeColor = 0;
                                    }
                                }
                                repaintMode = 1;
                            }
                        }
                    } else if (gameState == 2) {
                        idle = 0;
                        // Fade-out at the end of a level: alpha rises by 30 per pass, up to 255,
                        // to black if outcome is 1 and to red otherwise. From 0 this takes nine
                        // passes, and then finishLevel(1) runs.
                        if ((overlayColor >> 24 & 0xff) < 255) {
                            int alpha = (overlayColor >> 24 & 0xff) + 30;
                            int color = outcome == 1 ? 0 : 16711680;
                            if (alpha > 255) {
                                alpha = 255;
                            }
                            overlayColor = color | alpha << 24;
                            repaintMode = 1;
                        } else {
                            finishLevel(1);
                            repaintMode = 1;
                        }
                    }
                    if (gameState == 1 && endState < 7) {
                        long currentTimeMillis = System.currentTimeMillis();
                        // Once expiry is -1 this test is true on every pass, so any new
                        // messages[1] needs a future messageExpiry or it is cleared at once.
                        if (currentTimeMillis > messageExpiry) {
                            messageExpiry = -1L;
                            messages[1] = null;
                        }
                        elapsed = (int) (currentTimeMillis - startTime);
                        // While the clock runs, at least the 33×10 top-left corner is repainted
                        // every pass.
                        if (repaintMode != 1) {
                            repaintMode = 0;
                        }
                    }
                    System.gc();
                    if (repaintMode >= 0) {
                        if (repaintMode == 0) {
                            repaint(0, 0, 33, 10);
                        } else {
                            repaint();
                        }
                        serviceRepaints();
                    }
                    // blinkCounter cycles 0, 20, 40, 60, 80 and back to 0, every five passes.
                    blinkCounter += 20;
                    if (blinkCounter >= 100) {
                        blinkCounter = 0;
                    }
                    if (playMode == 1) {
                        // speed up movement and turning while playing
                        speedTicks += 10;
                        // speedTicks grows by 10 per pass, so speeds rise every 11th pass.
                        // moveSpeed only grows from 30..74, for example 30→40→…→80, and then
                        // stops. turnSpeed grows by 3, or 18 with boost, only while it is in
                        // 15..39. Values below these ranges never grow.
                        if (speedTicks > 100) {
                            if (moveSpeed >= 30 && moveSpeed < 75) {
                                moveSpeed += 10;
                            }
                            if (turnSpeed >= 15 && turnSpeed < 40) {
                                turnSpeed += 3 + (boost ? 15 : 0);
                            }
                            speedTicks = 0;
                        }
                    }
                    try {
                        int sleepTime;
                        // Screen changes and active play sleep 20 ms, idle play 70 ms, and a
                        // running shake 5 ms while active or 20 ms while idle.
                        if (action <= -5) {
                            sleepTime = 20;
                        } else if (idle != 0) {
                            if (shakePhase != -1) {
                                sleepTime = 20;
                            } else {
                                sleepTime = 70;
                            }
                        } else if (shakePhase != -1) {
                            sleepTime = 5;
                        } else {
                            sleepTime = 20;
                        }
                        Thread thread = TutanhamonMIDlet.instance.gameThread;
                        Thread.sleep(sleepTime);
                    } catch (Exception e1) {
                        return;
                    }
                }
            }
            return;
        } catch (Exception e1) {
            e1.printStackTrace();
            System.out.println("run1113333");
            return;
        }
    }

    /**
     * Moves the curtain 3 px per call between 0 and 104, clamps it, and clears transition. It
     * returns true only on the call that reaches the end; opening from 0 takes 35 calls.
     */
    public boolean stepCurtain(boolean opening) {
        boolean done = false;
        if (opening) {
            curtainHeight += 3;
            if (curtainHeight >= 104) {
                curtainHeight = 104;
                done = true;
                transition = 0;
            }
        } else {
            curtainHeight -= 3;
            if (curtainHeight <= 0) {
                curtainHeight = 0;
                done = true;
                transition = 0;
            }
        }
        return done;
    }

    /**
     * Directions 0..3 move diagonally: 0 is +x -y, 1 is +x +y, 2 is -x +y and 3 is -x -y.
     * Direction (d + 2) % 4 reverses d. Any other value does nothing.
     */
    private void moveObject(int direction, int index, int step) {
        switch (direction) {
            case 0:
                objectPositions[0][index] += step;
                objectPositions[1][index] -= step;
                break;
            case 1:
                objectPositions[0][index] += step;
                objectPositions[1][index] += step;
                break;
            case 2:
                objectPositions[0][index] -= step;
                objectPositions[1][index] += step;
                break;
            case 3:
                objectPositions[0][index] -= step;
                objectPositions[1][index] -= step;
                break;
            default:
                break;
        }
    }

    private void updateProjectiles() {
        int visibleCount = 0;
        int minAngle = viewAngle - 45;
        int maxAngle = viewAngle + 45;
        byte wrapAngle = 0;
        int offset = 0;
        // The cone is shifted into 0..405. wrapAngle is how far the cone runs past 360, and angles
        // below it get +360 so they compare in the same range. With viewAngle 20 the cone is
        // 335..425, and a projectile at 30° becomes 390, which is inside.
        if (minAngle < 0) {
            minAngle += 360;
            maxAngle += 360;
        }
        if (maxAngle > 360) {
            wrapAngle = (byte) (maxAngle - 360);
        }
        int viewTurn = 360 - viewAngle;
        if (viewTurn >= 360) {
            viewTurn -= 360;
        }
        for (int index = 0; index < projectiles.length; index++) {
            if (projectiles[index] != null) {
                int dx = projectiles[index][4] - playerX;
                int dy = projectiles[index][5] - playerY;
                int absX = Math.abs(dx);
                int absY = Math.abs(dy);
                // A zero axis is raised to 1 so the divisions below never divide by zero. The
                // ratio is the smaller axis over the larger, times 1024, so it stays within
                // 0..1024 and atanTable needs 1025 entries.
                if (absX == 0) {
                    absX = 1;
                }
                if (absY == 0) {
                    absY = 1;
                }
                // angle from the player to the projectile, in degrees
                int angle;
                if (absX >= absY) {
                    int ratio = (absY << 10) / absX;
                    angle = atanTable[ratio];
                } else {
                    int ratio = (absX << 10) / absY;
                    angle = 90 - atanTable[ratio];
                }
                if (dy < 0) {
                    if (dx < 0) {
                        angle += 180;
                    } else {
                        angle = 360 - angle;
                    }
                } else if (dx < 0) {
                    angle = 180 - angle;
                }
                if (angle < wrapAngle) {
                    angle += 360;
                }
                // The sin and cos values are scaled by 4096, hence the >> 12.
                int relX = dx + (-(cosine(projectiles[index][17]) << 1) + (offset - 45) * sinTable[projectiles[index][17]] >> 12);
                int relY = dy + (-(sinTable[projectiles[index][17]] << 1) - (offset - 45) * cosine(projectiles[index][17]) >> 12);
                // Depth is the distance along the view direction, found by rotating by 360 -
                // viewAngle.
                int depth = (relX * cosine(viewTurn) >> 12) - (relY * sinTable[viewTurn] >> 12);
                projectiles[index][12] = (short) depth;
                // The step count [9] is set once, on the first pass: |depth| / 64 + 1, at least 1.
                // [6] and [7] are the per-step deltas towards the target in [2] and [3]. For
                // example, depth 300 gives 5 steps, so a 500-unit gap moves 100 per step.
                if (projectiles[index][9] == 0) {
                    projectiles[index][9] = (short) ((Math.abs(depth) >> 6) + 1);
                    if (projectiles[index][9] == 0) {
                        projectiles[index][9] = 1;
                    }
                    projectiles[index][6] = (short) ((projectiles[index][2] - projectiles[index][4]) / projectiles[index][9]);
                    projectiles[index][7] = (short) ((projectiles[index][3] - projectiles[index][5]) / projectiles[index][9]);
                }
                projectiles[index][4] += projectiles[index][6];
                projectiles[index][5] += projectiles[index][7];
                projectiles[index][8]++;
                // Flight continues until the step count [8] reaches [9] or the projectile comes
                // within 60 units of the player on both axes. The distance used is the one
                // measured before this pass's move.
                if (projectiles[index][8] != projectiles[index][9] && (absX > 60 || absY > 60)) {
                    short tile = tileIndexAt(projectiles[index][4], projectiles[index][5]);
                    // Projectiles pass only through tiles with a negative type, which includes
                    // tiles holding enemies (-20). A door (-15) lets them through only while its
                    // state is 2; anything else removes the projectile.
                    if (tileTypes[tile] < 0 && (tileTypes[tile] != -15 || doorStates[tileOwners[tile]] == 2)) {
                        if (angle >= minAngle && angle <= maxAngle) {
                            projectileVisible = true;
                            // The projectile's offset inside the ±45° cone is scaled by 1024 /
                            // angleScale into a screen column, then clamped to 0..207. depthBuffer
                            // holds one entry per two columns, hence the >> 1 below.
                            int screenX = (maxAngle - angle << 10) / angleScale;
                            if (screenX < 0) {
                                screenX = 0;
                            } else if (screenX > 207) {
                                screenX = 207;
                            }
                            // Apparent size falls with depth. Depth 300 gives 11300 / 950 = 11,
                            // and depth 100 gives 32, which is capped to 30. The vertical position
                            // is taken from the uncapped size, so the order of these two lines
                            // matters.
                            projectiles[index][10] = (short) (11300 / (Math.abs(depth * 3) + 50));
                            projectiles[index][13] = (short) (viewHeight - projectiles[index][10] + 4 >> 1);
                            if (projectiles[index][10] > 30) {
                                projectiles[index][10] = 30;
                            }
                            short size = projectiles[index][10];
                            if (size > 0) {
                                int left = screenX - (size >> 1);
                                int right = left + size;
                                // visible only where it is in front of the walls
                                if (left >= 0 && left <= 207 && depthBuffer[left >> 1] > depth
                                        || right >= 0 && right <= 207 && depthBuffer[right >> 1] > depth) {
                                    visibleProjectiles[visibleCount] = (short) index;
                                    projectiles[index][14] = (short) screenX;
                                    projectiles[index][11] = size;
                                    visibleCount++;
                                }
                            }
                        }
                    } else {
                        projectiles[index] = null;
                    }
                } else {
                    if (absX <= 60 && absY <= 60) {
                        // the projectile hit the player
                        health -= enemyData[projectiles[index][16]][1];
                        if (health > 0) {
                            hitFlash = 127;
                        } else {
                            health = 0;
                            finishLevel(3);
                        }
                        try {
                            // Vibration lasts eight times the damage in ms. Devices that fail here
                            // are ignored.
                            DeviceControl.startVibra(50, enemyData[projectiles[index][16]][1] << 3);
                        } catch (Exception e1) {}
                    }
                    projectiles[index] = null;
                }
            }
        }
    }

    /**
     * Returns the given direction unchanged when the enemy shares an x or y with the player.
     * Otherwise the result comes from the enemy's heading in [10].
     */
    public short facingDirection(int x, int y, short direction, int enemy) {
        short result = direction;
        int dx = playerX - x;
        int dy = playerY - y;
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        if (absX != 0 && absY != 0) {
            int angle;
            if (absX >= absY) {
                int ratio = (absY << 10) / absX;
                angle = atanTable[ratio];
            } else {
                int ratio = (absX << 10) / absY;
                angle = 90 - atanTable[ratio];
            }
            if (dy < 0) {
                if (dx < 0) {
                    angle += 180;
                } else {
                    angle = 360 - angle;
                }
            } else if (dx < 0) {
                angle = 180 - angle;
            }
            // The heading is turned by 180 and put into quadrants: 0–89 gives 1, 90–179 gives 2,
            // 180–269 gives 3 and 270+ gives 0. For example, [10] = 45 gives 225, which is 3.
            int heading = enemyData[enemy][10] - 180;
            if (heading < 0) {
                heading += 360;
            }
            if (heading >= 0 && heading < 90) {
                result = 1;
            } else if (heading >= 90 && heading < 180) {
                result = 2;
            } else if (heading >= 180 && heading < 270) {
                result = 3;
            } else if (heading >= 270) {
                result = 0;
            }
            return result;
        }
        return direction;
    }

    private void updateEnemies() {
        boolean turnRight = false;
        long currentTimeMillis = System.currentTimeMillis();
        try {
            for (int enemy = 0; enemy < enemyCount; enemy++) {
                // oldTile is captured before the move; the bookkeeping below needs the tile the
                // enemy left.
                short oldTile = objectTiles[enemyObjects[enemy]];
                if (enemyFrames[enemy] < 18) {
                    if (enemyData[enemy][8] == -1) {
                        int tries = 0;
                        // Enemies react only while no effect is running and while they are in the
                        // player's room. A distance of 121–383 makes them face the player, under
                        // 90 makes them face away, 90–120 starts an attack, and 384 or more keeps
                        // the current heading.
                        if (effectEndTime == -1L && enemyData[enemy][12] == tileRooms[playerCell]) {
                            if (enemyData[enemy][11] < 384 && enemyData[enemy][11] > 120) {
                                enemyData[enemy][4] = facingDirection((int) objectPositions[0][enemyObjects[enemy]],
                                        (int) objectPositions[1][enemyObjects[enemy]], enemyData[enemy][4], enemy);
                            } else if (enemyData[enemy][11] < 90) {
                                enemyData[enemy][4] = (short) (facingDirection((int) objectPositions[0][enemyObjects[enemy]],
                                        (int) objectPositions[1][enemyObjects[enemy]], enemyData[enemy][4], enemy) + 2 & 3);
                            } else if (enemyData[enemy][11] >= 90 && enemyData[enemy][11] <= 120) {
                                enemyData[enemy][13] = 1;
                                enemyData[enemy][8] = (short) enemyFrames[enemy];
                                enemyFrames[enemy] = 0;
                                // The attack starts with the current frame saved in [8] and the
                                // frame reset to 0. The timer is backdated by [3] * 100 ms plus
                                // one; for example, [3] = 5 gives 501 ms.
                                enemyTimers[enemy] = currentTimeMillis - enemyData[enemy][3] * 100 - 1L;
                            }
                        }
                        boolean blocked;
                        int newTile;
                        // step forward, and turn while the way is blocked
                        do {
                            blocked = false;
                            moveObject(enemyData[enemy][4], enemyObjects[enemy], enemyData[enemy][2]);
                            int x = objectPositions[0][enemyObjects[enemy]] + (mapWidth << 6) + directionOffsets[enemyData[enemy][4]][0];
                            // Positions are centred on the map and each tile is 128 units wide, so
                            // adding half the map size (mapWidth << 6) gives a non-negative
                            // offset. The y axis is flipped, so rows grow as y falls. For example,
                            // with mapWidth 16, x = 0 becomes 1024, which is column 8.
                            // directionOffsets shifts the point to the side the enemy is heading
                            // towards.
                            newTile = ((mapHeight << 6) - objectPositions[1][enemyObjects[enemy]] + directionOffsets[enemyData[enemy][4]][1] >> 7) * mapWidth + (x >> 7);
                            if (objectTiles[enemyObjects[enemy]] != newTile && tileTypes[newTile] != -1 && tileTypes[newTile] != -15
                                    || tileTypes[newTile] == -15 && doorStates[tileOwners[newTile]] != 2) {
                                blocked = true;
                            }
                            if (blocked) {
                                // Moving the opposite way, (d + 2) % 4, exactly undoes the step.
                                // The turn side is chosen once per blockage from the parity of the
                                // current second. The enemy turns at most four times. On the fifth
                                // block it breaks with the step undone, and tries >= 4 skips the
                                // tile bookkeeping below.
                                moveObject((enemyData[enemy][4] + 2) % 4, enemyObjects[enemy], enemyData[enemy][2]);
                                if (tries == 0) {
                                    turnRight = System.currentTimeMillis() / 1000L % 2L == 1L;
                                } else if (tries > 3) {
                                    break;
                                }
                                enemyData[enemy][4] = (short) turnDirection(enemyData[enemy][4], turnRight);
                                tries++;
                            }
                        } while (blocked);
                        enemyData[enemy][12] = (short) tileRooms[newTile];
                        // Frames cycle within a group of four that starts at 2 + 4k. For frame 6
                        // the base is 6, and the next frame is (7 % 4) + 6 = 9, giving the cycle
                        // 6→9→8→7→6. A frame of 0 after an attack lands in group 2..5, because -2
                        // / 4 truncates to 0.
                        int frameBase = ((enemyFrames[enemy] - 2) / 4 << 2) + 2;
                        enemyFrames[enemy] = (byte) ((enemyFrames[enemy] + 1) % 4 + frameBase);
                        if (tries < 4) {
                            Short oldKey = new Short(oldTile);
                            boolean restored = false;
                            // remember a door the enemy stands on
                            if (tileTypes[newTile] == -15) {
                                coveredDoors.put(new Short((short) newTile), new Byte(tileOwners[newTile]));
                            }
                            // A door the enemy was covering is put back with its owner when the
                            // enemy leaves. Otherwise the old tile becomes empty. The new tile is
                            // then marked -20 and owned by the enemy index.
                            if (oldTile != newTile && coveredDoors.containsKey(oldKey)) {
                                tileTypes[oldTile] = -15;
                                tileOwners[oldTile] = ((Byte) coveredDoors.remove(oldKey)).byteValue();
                                restored = true;
                            }
                            if (!restored) {
                                tileTypes[oldTile] = -1;
                                tileOwners[oldTile] = -1;
                            }
                            tileTypes[newTile] = -20;
                            tileOwners[newTile] = (byte) enemy;
                            objectTiles[enemyObjects[enemy]] = (short) newTile;
                        }
                        if (enemyData[enemy][5] == 1) {
                            updateEnemyAttack(currentTimeMillis, enemy);
                        }
                    } else {
                        updateEnemyAttack(currentTimeMillis, enemy);
                    }
                } else if (enemyFrames[enemy] >= 18 && enemyFrames[enemy] < 22) {
                    // dying animation
                    enemyFrames[enemy]++;
                    if (enemyFrames[enemy] == 22) {
                        levelKills++;
                        totalKills++;
                        levelScore += enemyData[enemy][14];
                        totalScore += enemyData[enemy][14];
                        if (objectKinds[enemyObjects[enemy]] == 4) {
                            bossesLeft--;
                            // The last boss ends the level: the closing curtain starts, endState 7
                            // stops the clock, and pauseState 1 stops world updates.
                            if (bossesLeft == 0) {
                                action = -7;
                                transition = 7;
                                totalTime += (long) elapsed;
                                endState = 7;
                                nextScreen = 0;
                                pauseState = 1;
                                titleText = new byte[]{15, 14, 7, 4, 16, 0, 2, 11, 5, 13, 8, 31, 47, 46, 46, 46};
                                subtitleText = new byte[]{16, 5, 7, 19, 11, 26, 18, 0, 18, 27, 44};
                                inputText = "";
                            }
                        }
                        short tile = objectTiles[enemyObjects[enemy]];
                        // An item is dropped only if the tile still carries the enemy marker. Each
                        // parallel object array grows by one so every index below objectCount
                        // stays valid. objectCount is a byte and must stay below 128.
                        if (tileTypes[tile] == -20) {
                            // grow the object arrays by one to drop an item where the enemy died
                            short[][] positions = new short[2][objectCount + 1];
                            for (int object = 0; object < objectCount; object++) {
                                positions[0][object] = objectPositions[0][object];
                                positions[1][object] = objectPositions[1][object];
                            }
                            objectPositions = null;
                            objectPositions = positions;
                            short[] tiles = new short[objectCount + 1];
                            for (int object = 0; object < objectCount; object++) {
                                tiles[object] = objectTiles[object];
                            }
                            objectTiles = null;
                            objectTiles = tiles;
                            short[] columns = new short[objectCount + 1];
                            for (int object = 0; object < objectCount; object++) {
                                columns[object] = objectColumns[object];
                            }
                            objectColumns = null;
                            objectColumns = columns;
                            short[] sizes = new short[objectCount + 1];
                            for (int object = 0; object < objectCount; object++) {
                                sizes[object] = objectSizes[object];
                            }
                            objectSizes = null;
                            objectSizes = sizes;
                            short[] distances = new short[objectCount + 1];
                            for (int object = 0; object < objectCount; object++) {
                                distances[object] = objectDistances[object];
                            }
                            objectDistances = null;
                            objectDistances = distances;
                            int[][] drawData = new int[objectCount + 1][4];
                            for (int object = 0; object < objectCount; object++) {
                                drawData[object] = objectDrawData[object];
                                for (int field = 0; field < 4; field++) {
                                    drawData[object][field] = objectDrawData[object][field];
                                }
                            }
                            objectDrawData = null;
                            objectDrawData = drawData;
                            byte[] kinds = new byte[objectCount + 1];
                            for (int object = 0; object < objectCount; object++) {
                                kinds[object] = objectKinds[object];
                            }
                            objectKinds = null;
                            objectKinds = kinds;
                            Short oldKey = new Short(oldTile);
                            if (oldTile != tile && coveredDoors.containsKey(oldKey)) {
                                tileTypes[oldTile] = -15;
                                tileOwners[oldTile] = ((Byte) coveredDoors.remove(oldKey)).byteValue();
                            }
                            tileTypes[tile] = -3;
                            tileOwners[tile] = objectCount;
                            objectDistances[objectCount] = -1;
                            objectSizes[objectCount] = -1;
                            objectColumns[objectCount] = -1;
                            // The item goes at the centre of the tile. With a 16×16 map, tile 37
                            // is column 5, row 2, giving x = (5 - 8) * 128 + 64 = -320 and y = (8
                            // - 2) * 128 - 64 = 704.
                            objectPositions[0][objectCount] = (short) ((tile % mapWidth - (mapWidth >> 1)) * 128 + 64);
                            objectPositions[1][objectCount] = (short) (((mapHeight >> 1) - tile / mapWidth) * 128 - 64);
                            objectTiles[objectCount] = tile;
                            objectKinds[objectCount] = 3;
                            short reward;
                            // The kind must be read here, before the enemy's object kind is set to
                            // -1 below.
                            if (objectKinds[enemyObjects[enemy]] == 4) {
                                reward = (short) levelParams[2];
                            } else {
                                // The shift amount is 2 - (kind >> 1). With levelParams[2] = 40,
                                // kinds 0 and 1 give 40 >> 2 = 10, and kinds 2 and 3 give 40 >> 1
                                // = 20.
                                reward = (short) (levelParams[2] >> 2 - (objectKinds[enemyObjects[enemy]] >> 1));
                            }
                            itemValues.put(new Short((short) objectCount), new Short(reward));
                            objectCount++;
                        }
                        objectKinds[enemyObjects[enemy]] = -1;
                    }
                }
                // [5] is reset for every enemy on every pass, so setting it to 1 triggers
                // updateEnemyAttack on the next pass only.
                enemyData[enemy][5] = -1;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            System.out.println("----------");
        }
    }
}
