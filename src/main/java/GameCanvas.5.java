import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// Main game canvas: key input, monster updates, reachability marking,
// animation stepping and menu state transitions.
public class GameCanvas extends FullCanvas implements Runnable {
    private static final int[] palette = {-1384932, -1524961, -1524961, -3827454, -1384932, -3827454, -1524961, -8487403};
    public int screenWidth2 = 176;
    public Sprite[] buttons;
    public Sprite[] enemies;
    public int[][] faceIndices;
    private boolean[] cellFlags;
    public int fadeLevel;
    private boolean paused;
    private int heading = 0;
    private int screenWidth;
    private int centerY;
    private int screenHeight;
    private byte[] dataBuffer;
    private byte difficulty;
    private byte direction;
    private short energy;
    private short accelRate;
    private long lastActionTime;
    private int cellIndex;
    private byte state;
    private byte auxPhase;
    private boolean paused2;
    private short currentTile;
    public int cash;
    public byte buildMode;
    public int frames = 0;
    private byte coins2;
    private byte keys;
    private byte ammo;
    private byte armor;
    private int frame;
    private int turnSpeed;
    private int moveSpeed;
    public int mapWidth;
    public int mapHeight;
    public int[] tileTypes;
    public short[][] mapOffsets;
    public byte[] levelUnlocks;
    public byte[] animSpeeds;
    public byte[] animLimits;
    public byte[] elementTypes;
    public short[] elementTiles;
    public short[] activeUnits;
    public short[][] elementPositions;
    public int[][] elementDraw;
    private byte[] animFrames2;
    private byte[] animUnits;
    private byte[] frameSeqA;
    private byte[] altLightTable;
    private byte animCount;
    public byte[] cellEntityIds;
    public short[] colorRamp;
    public short[][] blockData;
    public short[] enemyIdx;
    public short[][][] animTextures;
    public short[][] elementStats;
    public long[] timestamps;
    private byte[] elementKinds;
    private byte endState;
    private int gameMode;
    private int currentLevel = -1;
    private short bonusTime;
    private long startTime;
    private int elapsed;
    private byte cursorX;
    private byte overlayState;
    private byte lastMenu = -1;
    private byte nextState;
    private boolean dirty;
    private byte stage = 0;
    private int delayTicks;
    private byte alpha;
    private int animFrame;
    private short pauseTimer;
    private short coins;
    private short healthRegen;
    private short ammoCount;
    private short gravity;
    private short combo;
    private byte cursorCol;
    private byte lives2;
    private byte[] cheatBuffer;
    private byte cheatStep;
    private boolean initialized = false;
    private long lastUpdate;
    private byte bufferState;
    private Image splashImage;
    private byte[] pathBuf;
    private byte currentBank;
    private boolean invulnerable;
    private boolean isDemo;
    private long deadline;
    private byte flashCount;
    private byte flashPhase;
    private byte shakeOffset;
    private boolean fullScreen;
    private boolean active;
    private short bonusTicks;

    /**
     * Advances one element's timed kind cycle once its period has run out. Stat slot 3 is in
     * tenths of a second, so a value of 5 gives a 500 ms period.
     */
    private void updateMonster(long now, int index) {
        int first = 0;
        int second = 0;
        if (timestamps[index] + elementStats[index][3] * 100 < now) {
            // While deadline is set (the timed invulnerable window), the cycle is frozen: the
            // period restarts and any kind parked in slot 8 is put back.
            if (deadline != -1L) {
                timestamps[index] = now;
                if (elementStats[index][8] != -1) {
                    elementKinds[index] = (byte) elementStats[index][8];
                    elementStats[index][8] = -1;
                    elementStats[index][9] = 0;
                }
            } else {
                // The timestamp is not renewed on this path, so once the period has expired the
                // counter rises on every call.
                elementStats[index][9]++;
                // Kinds above 1 are parked in slot 8, and the element drops to kind 0 to start the
                // cycle.
                if (elementKinds[index] > 1) {
                    elementStats[index][8] = (short) elementKinds[index];
                    elementKinds[index] = 0;
                } else if (elementKinds[index] == 0) {
                    // After more than 10 ticks in kind 0 the element moves to kind 1. Its current
                    // animation row 1 is copied from row 0, and it claims the first free of the 5
                    // block slots. If all 5 are taken, no block is placed.
                    if (elementStats[index][9] > 10) {
                        elementKinds[index] = 1;
                        for (int k = 0; k < animTextures[elementTypes[enemyIdx[index]]][0].length; k++) {
                            animTextures[elementTypes[enemyIdx[index]]][1][k] = animTextures[elementTypes[enemyIdx[index]]][0][k];
                        }
                        for (byte b1 = 0; b1 < 5; b1++) {
                            if (blockData[b1] == null) {
                                setBlockEntry(b1, elementPositions[0][enemyIdx[index]], elementPositions[1][enemyIdx[index]], index);
                                return;
                            }
                        }
                    }
                } else if (elementStats[index][9] > 15) {
                    // In kind 1, the period restarts after more than 15 ticks.
                    timestamps[index] = now;
                    // This reduces to slot 13 being 1 with slot 11 between 90 and 120. In that
                    // case the element loops back to kind 0 instead of restoring its parked kind.
                    if (elementStats[index][13] == 1 && (elementStats[index][13] != 1 || elementStats[index][11] >= 90 && elementStats[index][11] <= 120)) {
                        elementKinds[index] = 0;
                    } else {
                        elementKinds[index] = (byte) elementStats[index][8];
                        elementStats[index][8] = -1;
                        elementStats[index][9] = 0;
                        // Slot 13 is cleared once the parked kind is restored, so the loop back
                        // happens only while it is still 1.
                        if (elementStats[index][13] == 1) {
                            elementStats[index][13] = -1;
                        }
                    }
                    // On both paths the current animation row 1 is reset from row 16.
                    for (int k = 0; k < animTextures[elementTypes[enemyIdx[index]]][16].length; k++) {
                        animTextures[elementTypes[enemyIdx[index]]][1][k] = animTextures[elementTypes[enemyIdx[index]]][16][k];
                    }
                }
            }
        }
    }

    /**
     * Damages at most one element per call: the first active unit inside the hit window takes the
     * hit, and the method returns.
     */
    private synchronized void attackMonsters() {
        int centerX = screenWidth >> 1;
        int halfH = centerY >> 1;
        int unused = 0;
        byte mode = difficulty;
        for (int k = 0; k < activeUnits.length; k++) {
            try {
                // A negative entry ends the unit list.
                if (activeUnits[k] < 0) {
                    return;
                }
                // A value of -1 means the unit's tile has no entity.
                byte entity = cellEntityIds[elementTiles[activeUnits[k]]];
                if (entity > -1) {
                    // Left edge of the unit on screen is draw x minus half the draw width. For
                    // example, x 100 with width 40 gives 80.
                    int left = elementDraw[activeUnits[k]][0] - (elementDraw[activeUnits[k]][1] >> 1);
                    // Difficulty 1 uses a window of 20 px either side of screen centre, with
                    // pathBuf[0] as damage. Difficulties 0 and 2 use 50 px, with damage taken from
                    // mapOffsets for the current difficulty.
                    if (difficulty != 0 && difficulty != 2) {
                        try {
                            // Only -20 tiles whose entity kind is below 18 can be hit; kind 18 and
                            // above counts as finished.
                            if (tileTypes[elementTiles[activeUnits[k]]] == -20 && elementKinds[cellEntityIds[elementTiles[activeUnits[k]]]] < 18 && left - 20 < centerX
                                    && left + elementDraw[activeUnits[k]][1] + 20 > centerX && colorRamp[activeUnits[k]] <= 640) {
                                elementStats[entity][0] -= pathBuf[0];
                                if (elementStats[entity][0] > 0) {
                                    elementStats[entity][6] = 1;
                                    return;
                                }
                                // Kind 18 finishes the element. Any kind parked in slot 8 is
                                // dropped so updateMonster cannot restore it.
                                elementKinds[entity] = 18;
                                if (elementStats[entity][8] != -1) {
                                    elementStats[entity][8] = -1;
                                    elementStats[entity][9] = 0;
                                    if (elementStats[entity][13] == 1) {
                                        elementStats[entity][13] = -1;
                                        return;
                                    }
                                }
                                return;
                            }
                        } catch (Exception e) {
                            // Index failures are logged, and the loop moves on to the next unit.
                            e.printStackTrace();
                            System.out.println(new StringBuffer().append(tileTypes.length).append("  ").append(elementTiles.length)
                                    .append("  ").append(activeUnits[k]).append("     8888888888888888888888888").toString());
                        }
                    } else if (tileTypes[elementTiles[activeUnits[k]]] == -20 && elementKinds[cellEntityIds[elementTiles[activeUnits[k]]]] < 18 && left - 50 < centerX
                            && left + elementDraw[activeUnits[k]][1] + 50 > centerX && elementStats[entity][11] < 150) {
                        elementStats[entity][0] -= mapOffsets[mode][0];
                        if (elementStats[entity][0] > 0) {
                            elementStats[entity][6] = 1;
                            return;
                        }
                        elementKinds[entity] = 18;
                        if (elementStats[entity][8] != -1) {
                            elementStats[entity][8] = -1;
                            elementStats[entity][9] = 0;
                            if (elementStats[entity][13] == 1) {
                                elementStats[entity][13] = -1;
                                return;
                            }
                        }
                        return;
                    }
                }
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("first   ").append(tileTypes.length).append("  ")
                        .append(elementTiles.length).append("  ").append(activeUnits[k]).toString());
            }
        }
    }

    /**
     * Recursive flood fill over all eight neighbours. Grid cells already at 1 are walls or
     * visited, so marking the cell before recursing visits each cell once. Every reached -20 tile
     * whose entity is below kind 18 is set to 18. Recursion depth grows with the size of the
     * connected region.
     */
    private void markReachable(byte[] grid, int cell) {
        // col and row start one left of and one above the cell, so the loops cover the 3x3 block
        // around it.
        int col = cell % mapWidth - 1;
        int colEnd = col + 3;
        int row = cell / mapWidth - 1;
        int rowEnd = row + 3;
        if (tileTypes[cell] == -20 && elementKinds[cellEntityIds[cell]] < 18) {
            elementKinds[cellEntityIds[cell]] = 18;
        }
        grid[cell] = 1;
        for (int y = row; y < rowEnd; y++) {
            for (int x = col; x < colEnd; x++) {
                int idx = y * mapWidth + x;
                // Bounds are checked per axis, so the fill never wraps from one row's end to the
                // next row.
                if (y >= 0 && x >= 0 && x < mapWidth && y < mapHeight && idx != cell && grid[idx] != 1) {
                    markReachable(grid, idx);
                }
            }
        }
    }

    /**
     * With reset, this finishes every -20 entity connected to the current tile. Without it, a
     * 14-step flash starts unless one is still running.
     */
    private void startRound(boolean reset) {
        if (reset) {
            byte[] grid = new byte[mapWidth * mapHeight];
            for (int i = 0; i < grid.length; i++) {
                // Non-negative tiles block the fill, as do -15 tiles whose entity speed is not 2.
                // Other negative tiles stay open, with -20 tiles pre-marked -1.
                if (tileTypes[i] < 0 && (tileTypes[i] != -15 || animSpeeds[cellEntityIds[i]] == 2)) {
                    if (tileTypes[i] == -20) {
                        grid[i] = -1;
                    }
                } else {
                    grid[i] = 1;
                }
            }
            markReachable(grid, currentTile);
            Object o = null;
        } else if (flashCount <= 0) {
            flashPhase = 2;
            shakeOffset = -1;
            fullScreen = true;
            // flashCount is written under the canvas lock; a positive count means a flash is
            // running.
            synchronized (this) {
                flashCount = 14;
            }
        }
    }

    /**
     * Takes one unit from pathBuf[1] and from the energy total. When pathBuf[1] empties, it
     * refills from the reserve in pathBuf[4], capped at pathBuf[2]. For example, cap 8 with
     * reserve 5 refills 5 and leaves 0, so energy stays pathBuf[1] + pathBuf[4].
     */
    private void spendEnergy() {
        int unused = 0;
        pathBuf[1]--;
        energy--;
        if (pathBuf[1] == 0) {
            byte half = pathBuf[2] <= pathBuf[4] ? pathBuf[2] : pathBuf[4];
            pathBuf[1] = half;
            pathBuf[4] -= half;
        }
    }

    /**
     * With animFrame 1, a key sequence is checked first: the two keys held in cheatBuffer, then 0
     * or 9, then any digit, then * (42).
     */
    private void processCheatKey(int key) {
        if (animFrame == 1) {
            if (cheatStep < 2) {
                if (key == cheatBuffer[cheatStep]) {
                    cheatStep++;
                    return;
                }
                // A wrong key resets the sequence and falls through, so the key still acts
                // normally.
                cheatStep = 0;
            } else if (cheatStep >= 2) {
                // Step 2 accepts only 48 or 57, so codes are 0 to 9 or 90 to 99.
                if (cheatStep == 2 && (key == 48 || key == 57) || cheatStep == 3 && key >= 48 && key <= 57) {
                    cheatBuffer[cheatStep] = (byte) key;
                    cheatStep++;
                } else {
                    if (cheatStep == 4) {
                        if (key == 42) {
                            // Converts the two digit key codes to a number. For example, 57 and 55
                            // give 9 * 10 + 7 = 97.
                            int code = (cheatBuffer[2] - 48) * 10 + (cheatBuffer[3] - 48);
                            // Codes 1 to 6 select stage 0 to 5 and leave play through the -9
                            // transition.
                            if (code < 7) {
                                stage = (byte) (code - 1);
                                lastMenu = -9;
                                bufferState = 1;
                                nextState = 7;
                                paused = false;
                            } else {
                                switch (code) {
                                    case 95:
                                    case 96:
                                        // Codes 95 and 96 unlock entries 1 and 2.
                                        code -= 94;
                                        levelUnlocks[code] = 1;
                                        break;
                                    case 97:
                                        if (state == 0) {
                                            // Refills pathBuf[1] to its cap and the reserve from
                                            // pathBuf[3], then sets energy to their sum.
                                            pathBuf[1] = pathBuf[2];
                                            pathBuf[4] = pathBuf[3];
                                            energy = (short) (pathBuf[1] + pathBuf[4]);
                                        }
                                        break;
                                    case 98:
                                        synchronized (this) {
                                            invulnerable = true;
                                            // Gives 15 seconds of invulnerability.
                                            deadline = System.currentTimeMillis() + 15000L;
                                            break;
                                        }
                                    case 99:
                                        bonusTime = 100;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        cheatStep = 0;
                        cheatBuffer[2] = -1;
                        cheatBuffer[3] = -1;
                        return;
                    }
                    // Any other key at step 2, 3 or 4 aborts the sequence and falls through to
                    // normal handling.
                    cheatStep = 0;
                    cheatBuffer[2] = -1;
                    cheatBuffer[3] = -1;
                }
            }
        }
        // Keys taken by the sequence leave cheatStep above 0 and do nothing else.
        if (cheatStep == 0) {
            if (stage == 7 && key == -6) {
                lastMenu = -6;
                nextState = 7;
                paused = false;
                fadeLevel = 104;
                bufferState = 1;
            } else {
                switch (key) {
                    // Leaving for the menu clears every held-key flag, so none stays held
                    // afterwards.
                    case -6:
                        ammo = 0;
                        coins2 = 0;
                        keys = 0;
                        armor = 0;
                        lastMenu = -6;
                        bufferState = 1;
                        nextState = 7;
                        paused = false;
                        fadeLevel = 104;
                        break;
                    case -5:
                    case 53:
                        // Fire acts at most once per 800 ms. While invulnerable, fire triggers the
                        // flash instead of an attack and uses up the invulnerability, except in
                        // demo mode.
                        if (animFrame == 1 && state == 0) {
                            long currentTimeMillis = System.currentTimeMillis();
                            int allowed = 1;
                            if (lastActionTime + 800L < currentTimeMillis) {
                                armor = 1;
                                if (invulnerable) {
                                    startRound(false);
                                    if (!isDemo) {
                                        synchronized (this) {
                                            invulnerable = false;
                                        }
                                    }
                                    break;
                                }
                                // In difficulty 1 each shot costs energy. With none left nothing
                                // happens, and the 800 ms timer is not restarted.
                                if (difficulty == 1) {
                                    if (energy > 0) {
                                        spendEnergy();
                                    } else {
                                        allowed = 0;
                                    }
                                }
                                if (allowed != 0) {
                                    if (difficulty == 0 || difficulty == 1) {
                                        attackMonsters();
                                    }
                                    lastActionTime = currentTimeMillis;
                                    state = 1;
                                }
                            }
                        }
                        break;
                    case -4:
                    case 54:
                        keys = 1;
                        break;
                    case -3:
                    case 52:
                        keys = -1;
                        break;
                    case -2:
                    case 56:
                        coins2 = -1;
                        break;
                    case -1:
                    case 50:
                        coins2 = 1;
                        break;
                    case 48:
                        // The map cursor opens only when idle: no invulnerable window, no build
                        // mode, state 0, and no move, turn or fire key held.
                        if (animFrame == 1 && deadline == -1L && buildMode == -1 && state == 0 && ammo == 0 && coins2 == 0 && keys == 0 && armor == 0) {
                            synchronized (this) {
                                active = true;
                                setCursorCell(currentTile);
                                bufferState = 1;
                                ((Canvas) this).repaint();
                                ((Canvas) this).serviceRepaints();
                            }
                        }
                        break;
                    case 49:
                        ammo = 1;
                        break;
                    case 51:
                        ammo = -1;
                        break;
                    case 55:
                        if (animFrame == 1 && state == 0) {
                            state = 2;
                        }
                        break;
                    default:
                        break;
                }
                // Speeds are set on press and zeroed in keyReleased; the values depend on
                // animFrame.
                if (key >= 49 && key <= 51 || key == 56 || key == -1 || key == -2) {
                    moveSpeed = animFrame == 0 ? 60 : 30;
                } else if (key == 52 || key == 54 || key == -3 || key == -4) {
                    turnSpeed = animFrame == 0 ? 10 : 15;
                }
            }
        }
    }

    /**
     * Overlay -3 and overlay -4 are set by the -6 and -10 transitions; overlay -1 is the
     * five-entry list.
     */
    private void handleMenuKey(int key) {
        int changed = 0;
        if (overlayState == -3) {
            if (key == -6) {
                // At stage 7 this tears down the level and deletes the save, then returns to the
                // list through -11 with cursorX 1.
                if (stage == 7) {
                    cursorX = 1;
                    lastMenu = -11;
                    freeResources();
                    clearLevelData();
                    clearScene();
                    releaseResources();
                    clearMapData();
                    deleteSave();
                    nextState = 7;
                    bufferState = 1;
                    fadeLevel = 104;
                } else if (auxPhase == 1) {
                    lastMenu = -9;
                    nextState = 7;
                    bufferState = 1;
                } else {
                    // Otherwise a life is lost through -10, and the overlay fades in.
                    lastMenu = -10;
                    bufferState = 1;
                    changed = 1;
                }
            }
        } else if (overlayState == -4) {
            // With no lives left only key -6 works. cursorX is forced to 1 so that -11 returns to
            // the menu instead of resuming.
            if (lives2 < 0) {
                if (key == -6) {
                    cursorX = 1;
                    lastMenu = -11;
                    nextState = 7;
                    bufferState = 1;
                }
            } else if (key == -6) {
                lastMenu = -11;
                nextState = 7;
                bufferState = 1;
            } else if (key == 50 || key == 56 || key == -1 || key == -2) {
                // Keys 50, 56, -1 and -2 toggle the choice between 0 and 1.
                cursorX = (byte) (1 - cursorX);
            }
        } else {
            switch (key) {
                case -6:
                    // In submenus 2 and 3, key -6 returns to the list through -8.
                    if (overlayState != 3 && overlayState != 2) {
                        if (overlayState == -2) {
                            lastMenu = -12;
                            changed = 1;
                            break;
                        }
                        if (cursorX == 4) {
                            nextState = 7;
                            bufferState = 1;
                            break;
                        }
                        // Entries 2 and 3 open their submenu through -16, which sets overlayState
                        // to cursorX.
                        if (cursorX > 1) {
                            lastMenu = -16;
                            nextState = 7;
                            bufferState = 1;
                            break;
                        }
                        if (cursorX != 0 && cursorX != 1) {
                            break;
                        }
                        boolean ok = false;
                        // Continuing needs a stored save unless a game is still in memory; a store
                        // error counts as no save.
                        if (cursorX == 1 && !dirty) {
                            try {
                                ok = hasSaveRecord();
                                closeStore();
                            } catch (Exception ex) {}
                        } else {
                            ok = true;
                        }
                        if (ok) {
                            lastMenu = -7;
                            nextState = 7;
                        }
                        break;
                    }
                    lastMenu = -8;
                    nextState = 7;
                    break;
                case -2:
                case 56:
                    if (overlayState == -1) {
                        // Wraps through five entries. Adding 4 steps back one without a negative
                        // remainder, so 0 goes to 4.
                        cursorX = (byte) ((cursorX + 1) % 5);
                    }
                    break;
                case -1:
                case 50:
                    if (overlayState == -1) {
                        cursorX = (byte) ((cursorX + 4) % 5);
                    }
                    break;
                case 57:
                    paused2 = !paused2;
                    break;
                default:
                    break;
            }
        }
        // Starts the fade-in that stepScroll advances.
        if (changed != 0) {
            alpha = 0;
            delayTicks = 1;
        }
        ((Canvas) this).repaint();
        ((Canvas) this).serviceRepaints();
    }

    public void keyPressed(int keyCode) {
        int unused1 = 0;
        int unused2 = 0;
        // Keys are ignored while the splash image is up or a transition is waiting in lastMenu.
        if (splashImage == null && lastMenu == -1) {
            if (gameMode == 1) {
                // With animFrame 0, keys are also ignored during a paused fade and before
                // initialization.
                if (animFrame == 0 && (fadeLevel != 0 && paused || !initialized)) {
                    return;
                }
                if (active) {
                    if (keyCode == 48) {
                        active = false;
                        bufferState = 0;
                        ((Canvas) this).repaint();
                        ((Canvas) this).serviceRepaints();
                    } else if (keyCode == -6) {
                        lastMenu = -6;
                        nextState = 7;
                        fadeLevel = 104;
                    } else {
                        // Moves keep the 11x11 window inside the map. For example, width 20 allows
                        // start columns 0 to 9.
                        int col = bonusTicks % mapWidth;
                        int row = bonusTicks / mapWidth;
                        // The window position changes under the canvas lock.
                        synchronized (this) {
                            switch (keyCode) {
                                case -4:
                                case 54:
                                    if (col + 11 < mapWidth) {
                                        bonusTicks++;
                                    }
                                    break;
                                case -3:
                                case 52:
                                    if (col > 0) {
                                        bonusTicks--;
                                    }
                                    break;
                                case -2:
                                case 56:
                                    if (row + 11 < mapHeight) {
                                        bonusTicks += mapWidth;
                                    }
                                    break;
                                case -1:
                                case 50:
                                    if (row > 0) {
                                        bonusTicks -= mapWidth;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        ((Canvas) this).repaint();
                        ((Canvas) this).serviceRepaints();
                    }
                } else {
                    processCheatKey(keyCode);
                }
            } else if (gameMode == 0) {
                handleMenuKey(keyCode);
            }
        }
    }

    /**
     * Only key 53 repeats, and only in state 0. With the map cursor open, every key repeats so the
     * window can scroll.
     */
    public void keyRepeated(int keyCode) {
        if (keyCode == 53 && state == 0 || active) {
            keyPressed(keyCode);
        }
    }

    /**
     * Clears the held flag and speed of the released key, so movement stops on release.
     */
    public void keyReleased(int keyCode) {
        if (gameMode == 1) {
            switch (keyCode) {
                case -5:
                case 53:
                    armor = 0;
                    break;
                case -4:
                case -3:
                case 52:
                case 54:
                    keys = 0;
                    break;
                case -2:
                case -1:
                case 50:
                case 56:
                    coins2 = 0;
                    break;
                case 49:
                case 51:
                    ammo = 0;
                    break;
                default:
                    break;
            }
            if (keyCode >= 49 && keyCode <= 51 || keyCode == 56 || keyCode == -1 || keyCode == -2) {
                moveSpeed = 0;
            } else if (keyCode == 52 || keyCode == 54 || keyCode == -3 || keyCode == -4) {
                turnSpeed = 0;
            }
        }
    }

    // Positions the 11x11 cursor window around the given cell, clamped to the map.
    private void setCursorCell(int cell) {
        int unused1 = 0;
        int unused2 = 0;
        // Assumes the map is at least 11 cells each way; otherwise the clamp gives a negative
        // start. For example, width 20 and cell 47 (col 7, row 2) give col 2, row 0, window cell
        // 2.
        int col = cell % mapWidth - 5;
        int row = cell / mapWidth - 5;
        if (col < 0) {
            col = 0;
        } else if (col + 11 > mapWidth) {
            col = mapWidth - 11;
        }
        if (row < 0) {
            row = 0;
        } else if (row + 11 > mapHeight) {
            row = mapHeight - 11;
        }
        bonusTicks = (short) (row * mapWidth + col);
    }

    /**
     * Steps alpha by 2 toward 15 when delayTicks is 1, or toward 0 when it is -1, then clamps and
     * clears delayTicks. Returns true while a step was taken. A fade-in from 0 takes 8 steps: 0,
     * 2, ..., 14, 15.
     */
    public boolean stepScroll() {
        boolean moved = false;
        if (delayTicks == 1 && alpha < 15) {
            alpha += 2;
            if (alpha >= 15) {
                alpha = 15;
                delayTicks = 0;
            }
            moved = true;
        } else if (delayTicks == -1 && alpha > 0) {
            alpha -= 2;
            if (alpha <= 0) {
                alpha = 0;
                delayTicks = 0;
            }
            moved = true;
        }
        return moved;
    }

    public void updateState() {
        switch (lastMenu) {
            case -16:
                overlayState = cursorX;
                currentBank = 0;
                break;
            case -15:
                releaseResources();
                System.gc();
                stage = 0;
                animFrame = 1;
                fadeLevel = 0;
                prepareGame();
                setScreen(0);
                break;
            case -12:
                releaseBackdrop();
                try {
                    // Highlights entry 1 when a save exists, else entry 0; a store error leaves
                    // cursorX unchanged.
                    cursorX = (byte) (hasSaveRecord() ? 1 : 0);
                    closeStore();
                } catch (Exception ex) {}
                overlayState = -1;
                nextState = 6;
                break;
            case -11:
                // cursorX 0 resumes play after a lost life with the counters cleared. Otherwise
                // play returns to the list with the save deleted and stage 0.
                if (cursorX == 0) {
                    bonusTime = 100;
                    healthRegen = 0;
                    coins = 0;
                    pauseTimer = 0;
                    elapsed = 0;
                    setScreen(0);
                    currentBank = 0;
                    gameMode = 1;
                    currentLevel = 1;
                    overlayState = -1;
                    break;
                }
                releaseHud();
                clearMapData();
                setScreen(-1);
                currentBank = 1;
                deleteSave();
                overlayState = -1;
                cursorX = 0;
                stage = 0;
                break;
            case -10:
                freeResources();
                clearLevelData();
                clearScene();
                releaseHud();
                fadeLevel = 104;
                // lives2 drops below 0 after the last life, and bank 2 then serves the no-lives
                // screen.
                lives2--;
                cursorX = 0;
                overlayState = -4;
                currentBank = (byte) (lives2 < 0 ? 2 : 1);
                break;
            case -9:
                advancePhase(0);
                currentBank = 0;
                break;
            case -8:
                overlayState = -1;
                currentBank = 1;
                break;
            case -7:
                {
                    releaseMemory();
                    int next;
                    // A dirty game with cursorX 1 resumes as is on screen 1. cursorX 0 starts anew
                    // with 3 lives and the save deleted. cursorX 1 without a dirty game loads the
                    // save.
                    if (cursorX != 0 && (cursorX != 1 || dirty)) {
                        currentBank = 0;
                        next = 1;
                    } else {
                        endState = 2;
                        currentBank = 0;
                        if (cursorX == 0) {
                            next = 0;
                            animFrame = 0;
                            lives2 = 3;
                            bonusTime = 100;
                            deleteSave();
                            // From stage 7 on no level is built; bank 2 is used instead.
                            if (stage < 7) {
                                combo = 0;
                                gravity = 0;
                                ammoCount = 0;
                                lastUpdate = 0L;
                                healthRegen = 0;
                                coins = 0;
                                pauseTimer = 0;
                                elapsed = 0;
                                clearMapData();
                                initDefaults();
                                stepLevel(true);
                            } else {
                                currentBank = 2;
                            }
                        } else {
                            clearMapData();
                            initDefaults();
                            loadSave();
                            difficulty--;
                            stepLevel(true);
                            animFrame = 1;
                            next = 0;
                        }
                    }
                    setScreen(next);
                    gameMode = 1;
                    currentLevel = 1;
                    overlayState = -5;
                    bufferState = 1;
                    // Rebases startTime so play time carries on. For example, elapsed 30000 puts
                    // startTime 30 s before now.
                    if (cursorX == 1) {
                        startTime = System.currentTimeMillis() - elapsed;
                    }
                    break;
                }
            case -6:
                gameMode = 0;
                currentLevel = 0;
                // Below stage 7 this goes back to the list. From stage 7 on it shows overlay -3
                // with the HUD.
                if (stage < 7) {
                    setScreen(-1);
                    System.gc();
                    overlayState = -1;
                    currentBank = 1;
                    break;
                }
                initHud();
                overlayState = -3;
                currentBank = 2;
                dirty = false;
                break;
            default:
                break;
        }
    }

    private void updateAnimations() {
        // Types 6 and 7 wrap at the length of their sequence table; other types are not wrapped
        // here.
        for (int n = 0; n < animCount; n++) {
            animFrames2[n]++;
            if (elementTypes[animUnits[n]] == 6 && animFrames2[n] == frameSeqA.length) {
                animFrames2[n] = 0;
            } else if (elementTypes[animUnits[n]] == 7 && animFrames2[n] == altLightTable.length) {
                animFrames2[n] = 0;
            }
        }
    }
}
