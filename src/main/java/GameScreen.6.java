import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    private static final int[] palette = { -1384932, -1524961,
            -1524961, -3827454, -1384932, -3827454, -1524961, -8487403 };
    public int screenWidth = 176;
    public int[][] levelData;
    public int[][] bankTable;
    public int bottomMargin;
    public Sprite[] sprites;
    public Sprite[] enemies;
    private boolean[] blocked;
    private boolean[] edgeCut;
    public Vector clipBuffer;
    public Vector effects;
    public int level;
    private boolean[] flags;
    private boolean onStartLine;
    private int canvasWidth;
    private int height;
    private int index = 0;
    private int counter = 0;
    private byte action;
    private byte actionMode;
    private short energy;
    private long lastActionTime;
    private byte actionState;
    private byte direction;
    private boolean running;
    public int position;
    private byte phase;
    private short currentTile;
    public int playerX;
    public int playerY;
    public byte difficulty;
    public int scrollX = 0;
    private byte leftInput;
    private byte dirState;
    private byte forwardInput;
    private byte fire;
    private int frameTick;
    private int endTime;
    private int moveSpeed;
    private boolean collided = false;
    public int mapWidth;
    public int mapHeight;
    public byte[] bits;
    public byte spriteCount;
    public byte[] actionQueue;
    public short[] activeIds;
    public short[] pathQueue;
    public short[][] actorPositions;
    private byte[] animA;
    private byte[] animB;
    private byte[] animOrder;
    private byte[] animIndex;
    private byte animCount;
    public int cursor;
    public short[] actorHealth;
    public short[] actorSpeed;
    public byte[][] boxSizes;
    public short[][] attackTable;
    private byte lives;
    private byte[][] messages;
    private int gameState;
    private int lastLevelIndex = -1;
    private short bonusScore;
    private long startTime;
    private int elapsed;
    private byte lastTurn;
    private byte pendingState;
    private byte currentLevelIdx = -1;
    private byte bestLap;
    private boolean continueLocked;
    private byte gameMode = 0;
    private int fillColor;
    private int gameMode2;
    private short comboCount;
    private short friction;
    private short boost;
    private short bonus;
    private short extraBonus;
    private short ammo;
    private boolean dirty2;
    private byte ammoMode;
    private byte checkpoint;
    private byte[] inputBuf;
    private byte inputLen;
    private boolean musicOn = false;
    private boolean offTrack = false;
    private long elapsedMillis;
    private byte penalty;
    private Image logo;
    private int splashDelay = 1700;
    private byte extraMode;
    private byte[] digits;
    private byte faceIndex;
    private boolean cheatActive;
    private boolean holdFlag;
    private long deadline;
    private byte carType;
    private byte flashDir;
    private boolean dirty;
    private byte drawOffsetX;
    private byte bannerY;
    private long hideTime;
    private boolean cursorMode;
    private short gridBaseIndex;

    /**
     * Handles in-game keys. In mode 1 a typed code sequence is checked first, and any key that
     * does not continue it falls through to normal control handling.
     */
    private void handleActionKey(int keyCode) {
        if (gameMode2 == 1) {
            // cheat code: two fixed keys, two digits, then *
            if (inputLen < 2) {
                // The first two keys must match the preset entries of inputBuf. A matching key is
                // swallowed so it does not also steer.
                if (keyCode == inputBuf[inputLen]) {
                    inputLen++;
                    return;
                }
                // A mismatch restarts the sequence. Because inputLen is now 0, the same key is
                // then handled as a normal control below.
                inputLen = 0;
            } else if (inputLen >= 2) {
                // The third key must be 0 or 9 and the fourth may be any digit. Both are kept in
                // inputBuf[2] and inputBuf[3].
                if ((inputLen == 2 && (keyCode == KEY_NUM0 || keyCode == KEY_NUM9))
                        || (inputLen == 3 && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)) {
                    inputBuf[inputLen] = (byte) keyCode;
                    inputLen++;
                } else {
                    // With four keys held, the fifth key is always consumed and the sequence
                    // resets, whether or not it is *.
                    if (inputLen == 4) {
                        if (keyCode == KEY_STAR) {
                            // MIDP digit key codes equal their character codes, so keys 9 then 8
                            // give (57-48)*10 + (56-48) = 98.
                            int code = (inputBuf[2] - '0') * 10 + (inputBuf[3] - '0');
                            // Only codes 00 to 06 reach this branch. Codes 01 to 06 select
                            // gameMode 0 to 5 and restart the stage through command -9 with a
                            // closing slide.
                            if (code < 7) {
                                gameMode = (byte) (code - 1);
                                currentLevelIdx = -9;
                                penalty = 1;
                                bestLap = 7;
                                onStartLine = false;
                            } else {
                                // Codes from 07 to 94 that match no case are accepted and have no
                                // effect.
                                switch (code) {
                                    case 95:
                                    case 96:
                                        // Maps code 95 to bits[1] and code 96 to bits[2].
                                        code -= 94;
                                        bits[code] = 1;
                                        break;
                                    case 97:
                                        if (actionState == 0) {
                                            digits[1] = digits[2];
                                            digits[4] = digits[3];
                                            energy = (short) (digits[1] + digits[4]);
                                        }
                                        break;
                                    case 98:
                                        // Changed under the lock the game thread holds for its
                                        // frame update, so a frame never sees part of this change.
                                        // The deadline is 15 s ahead.
                                        synchronized (this) {
                                            cheatActive = true;
                                            deadline = System.currentTimeMillis() + 15000L;
                                            fillColor = 0;
                                        }
                                        break;
                                    case 99:
                                        bonusScore = 100;
                                        break;
                                }
                            }
                        }
                        inputLen = 0;
                        inputBuf[2] = -1;
                        inputBuf[3] = -1;
                        return;
                    }
                    // A wrong third or fourth key resets the stored digits to -1 and is then
                    // handled as an ordinary key.
                    inputLen = 0;
                    inputBuf[2] = -1;
                    inputBuf[3] = -1;
                }
            }
        }
        // Normal controls only run while no code is in progress, so matched prefix keys never
        // steer.
        if (inputLen == 0) {
            // In gameMode 7 these two codes leave for the menu via command -6, with a closing
            // slide starting from level 66.
            if (gameMode == 7 && (keyCode == -1 || keyCode == -4)) {
                currentLevelIdx = -6;
                bestLap = 7;
                onStartLine = false;
                level = 66;
                penalty = 1;
            } else {
                // Each digit key has a device-specific negative code that acts the same way.
                switch (keyCode) {
                    case KEY_NUM6:
                    case -62:
                        dirState = 1;
                        break;
                    case KEY_NUM4:
                    case -61:
                        dirState = -1;
                        break;
                    case KEY_NUM8:
                    case -60:
                        leftInput = -1;
                        break;
                    case KEY_NUM2:
                    case -59:
                        leftInput = 1;
                        break;
                    case KEY_NUM5:
                    case -26:
                        if (gameMode2 == 1 && actionState == 0) {
                            long now = System.currentTimeMillis();
                            if (cheatActive) {
                                // Fire is limited to one shot per 800 ms.
                                if (lastActionTime + 800 < now) {
                                    fire = 1;
                                    prepareFlood(false);
                                    // cheatActive ends after one shot unless holdFlag keeps it
                                    // set.
                                    if (!holdFlag) {
                                        synchronized (this) {
                                            cheatActive = false;
                                        }
                                    }
                                }
                            } else {
                                boolean allowed = true;
                                if (lastActionTime + 800 < now) {
                                    fire = 1;
                                    // With action 1 every shot needs energy. At 0 energy the press
                                    // is ignored and the cooldown is not restarted.
                                    if (action == 1) {
                                        if (energy > 0) {
                                            useAmmo();
                                        } else {
                                            allowed = false;
                                        }
                                    }
                                    if (allowed) {
                                        if (action == 0 || action == 1) {
                                            checkCollisions();
                                        }
                                        // The cooldown and actionState only change for an accepted
                                        // shot.
                                        lastActionTime = now;
                                        actionState = 1;
                                    }
                                }
                            }
                        }
                        break;
                    case KEY_NUM1:
                        forwardInput = 1;
                        break;
                    case KEY_NUM3:
                        forwardInput = -1;
                        break;
                    case KEY_NUM0:
                        // The map cursor opens only when no flash or timed effect is running and
                        // every input is idle.
                        if (gameMode2 == 1 && deadline == -1 && difficulty == -1
                                && actionState == 0 && forwardInput == 0
                                && leftInput == 0 && dirState == 0 && fire == 0) {
                            // Uses the same lock as the frame update, so the cursor window is set
                            // before the next frame is drawn.
                            synchronized (this) {
                                penalty = 1;
                                cursorMode = true;
                                setCursorFromPos(currentTile);
                                repaint();
                                serviceRepaints();
                            }
                        }
                        break;
                    case KEY_NUM7:
                        if (actionState == 0) {
                            actionState = 2;
                        }
                        break;
                    case -1:
                        // Clears all held inputs so nothing keeps moving after leaving for the
                        // menu.
                        forwardInput = leftInput = dirState = fire = 0;
                        currentLevelIdx = -6;
                        penalty = 1;
                        bestLap = 7;
                        onStartLine = false;
                        level = 66;
                        break;
                }
                // Sets starting speeds for held movement and turning keys. Mode 0 uses fixed
                // values of 60 and 10. In mode 1, run() ramps them up from 30 and 15 while the key
                // is held, and keyReleased sets them back to 0.
                if ((keyCode >= KEY_NUM1 && keyCode <= KEY_NUM3)
                        || keyCode == KEY_NUM8 || keyCode == -59 || keyCode == -60) {
                    moveSpeed = gameMode2 == 0 ? 60 : 30;
                } else if (keyCode == KEY_NUM4 || keyCode == KEY_NUM6
                        || keyCode == -61 || keyCode == -62) {
                    endTime = gameMode2 == 0 ? 10 : 15;
                }
            }
        }
    }

    /**
     * pendingState selects the screen. Values -3 and -4 accept only a few keys, while other values
     * drive the five-entry list whose position is held in lastTurn.
     */
    private void handleMenuKey(int keyCode) {
        if (pendingState == -3) {
            if (keyCode == -1) {
                // In gameMode 7 this key tears down the level, deletes the save and returns
                // through command -11.
                if (gameMode == 7) {
                    releaseGraphics();
                    clearData();
                    resetGame();
                    releaseResources();
                    resetMapData();
                    deleteSave();
                    bestLap = 7;
                    penalty = 1;
                    level = 66;
                    lastTurn = 1;
                    currentLevelIdx = -11;
                } else {
                    if (direction == 1) {
                        currentLevelIdx = -9;
                        bestLap = 7;
                        penalty = 1;
                    } else {
                        // Otherwise one checkpoint is spent. Once checkpoint drops below 0,
                        // faceIndex 2 is shown and the next screen accepts only key -1.
                        releaseGraphics();
                        clearData();
                        resetGame();
                        releaseTextures();
                        level = 66;
                        checkpoint--;
                        lastTurn = 0;
                        pendingState = -4;
                        faceIndex = (byte) (checkpoint < 0 ? 2 : 1);
                    }
                }
            }
        } else if (pendingState == -4) {
            if (checkpoint < 0) {
                if (keyCode == -1) {
                    lastTurn = 1;
                    currentLevelIdx = -11;
                    bestLap = 7;
                    penalty = 1;
                }
            } else if (keyCode == -1) {
                currentLevelIdx = -11;
                bestLap = 7;
                penalty = 1;
            } else if (keyCode == KEY_NUM2 || keyCode == KEY_NUM8
                    || keyCode == -59 || keyCode == -60) {
                // Toggles lastTurn between 0 and 1.
                lastTurn = (byte) (1 - lastTurn);
            }
        } else {
            switch (keyCode) {
                case KEY_NUM9:
                    running = !running;
                    break;
                case KEY_NUM2:
                case -59:
                    if (pendingState == -1) {
                        // Adding 4 mod 5 steps back one entry with wrap, so 0 becomes 4.
                        lastTurn = (byte) ((lastTurn + 4) % 5);
                    }
                    break;
                case KEY_NUM8:
                case -60:
                    if (pendingState == -1) {
                        // Steps forward one entry with wrap, so 4 becomes 0.
                        lastTurn = (byte) ((lastTurn + 1) % 5);
                    }
                    break;
                case -1:
                case -6:
                    if (pendingState == 3 || pendingState == 2) {
                        currentLevelIdx = -8;
                        bestLap = 7;
                    } else if (pendingState == -2) {
                        // The backdrop is dropped before the menu loads. The list starts on entry
                        // 1 when a saved level exists and on entry 0 otherwise; if the store
                        // throws, lastTurn keeps its value.
                        unloadBackdrop();
                        try {
                            lastTurn = (byte) (hasSavedLevel() ? 1 : 0);
                            closeRecordStore();
                        } catch (Exception ex) {
                        }
                        initTables2();
                        loadImage(0);
                        pendingState = -1;
                        bestLap = 6;
                    } else if (lastTurn == 4) {
                        bestLap = 7;
                        penalty = 1;
                    } else if (lastTurn > 1) {
                        currentLevelIdx = -16;
                        bestLap = 7;
                        penalty = 1;
                    } else if (lastTurn == 0 || lastTurn == 1) {
                        boolean done = false;
                        // Continuing needs a saved level unless continueLocked is set. A store
                        // error leaves done false, so the key then does nothing.
                        if (lastTurn == 1 && !continueLocked) {
                            try {
                                done = hasSavedLevel();
                                closeRecordStore();
                            } catch (Exception ex) {
                            }
                        } else {
                            done = true;
                        }
                        if (done) {
                            currentLevelIdx = -7;
                            bestLap = 7;
                        }
                    }
                    break;
            }
        }
        // Draws synchronously so the menu shows this key's effect before the next key arrives.
        repaint();
        serviceRepaints();
    }

    public void keyPressed(int keyCode) {
        int pad = 0, pad2 = 0;
        // Keys are ignored while the splash logo is up or while a command or transition is
        // pending, that is, whenever currentLevelIdx is not -1.
        if (logo == null && currentLevelIdx == -1) {
            if (gameState == 1) {
                // && binds tighter than ||, so in mode 0 offTrack being false blocks keys on its
                // own.
                if (gameMode2 == 0 && (level != 0 && onStartLine || !offTrack)) {
                    return;
                }
                if (cursorMode) {
                    int col, row;
                    if (keyCode == KEY_NUM0) {
                        cursorMode = false;
                        penalty = 0;
                    } else if (keyCode == -1) {
                        currentLevelIdx = -6;
                        bestLap = 7;
                        level = 66;
                    } else {
                        // gridBaseIndex is the top-left cell of an 11×11 window. Each move keeps
                        // the whole window inside the map.
                        col = gridBaseIndex % mapWidth;
                        row = gridBaseIndex / mapWidth;
                        // Locked so the frame update never reads a window that is only partly
                        // moved.
                        synchronized (this) {
                            switch (keyCode) {
                                case KEY_NUM4:
                                case -61:
                                    if (col > 0)
                                        gridBaseIndex--;
                                    break;
                                case KEY_NUM6:
                                case -62:
                                    if (col + 11 < mapWidth)
                                        gridBaseIndex++;
                                    break;
                                case KEY_NUM8:
                                case -60:
                                    if (row + 11 < mapHeight)
                                        gridBaseIndex += mapWidth;
                                    break;
                                case KEY_NUM2:
                                case -59:
                                    if (row > 0)
                                        gridBaseIndex -= mapWidth;
                                    break;
                            }
                        }
                    }
                    repaint();
                    serviceRepaints();
                } else {
                    handleActionKey(keyCode);
                }
            } else if (gameState == 0) {
                handleMenuKey(keyCode);
            }
        }
    }

    public void keyRepeated(int keyCode) {
        // && binds first. Repeats re-fire the fire key only while no action runs, but re-fire any
        // key in cursor mode so the window scrolls while the key is held.
        if ((keyCode == KEY_NUM5 || keyCode == -26) && actionState == 0 || cursorMode) {
            keyPressed(keyCode);
        }
    }

    /**
     * Releasing a key clears its held input. Speeds drop to 0, which lies outside the ranges run()
     * ramps, so ramping stops.
     */
    public void keyReleased(int keyCode) {
        if (gameState == 1) {
            switch (keyCode) {
                case KEY_NUM5:
                case -26:
                    fire = 0;
                    break;
                case KEY_NUM1:
                case KEY_NUM3:
                    forwardInput = 0;
                    break;
                case KEY_NUM8:
                case KEY_NUM2:
                case -59:
                case -60:
                    leftInput = 0;
                    break;
                case KEY_NUM4:
                case KEY_NUM6:
                case -62:
                case -61:
                    dirState = 0;
                    break;
            }
            if ((keyCode >= KEY_NUM1 && keyCode <= KEY_NUM3)
                    || keyCode == KEY_NUM8 || keyCode == -60 || keyCode == -59) {
                moveSpeed = 0;
            } else if (keyCode == KEY_NUM4 || keyCode == KEY_NUM6
                    || keyCode == -62 || keyCode == -61) {
                endTime = 0;
            }
        }
    }

    /**
     * Centres the 11×11 window on pos with five cells on each side, then clamps it inside the map.
     * Example with a 20×20 map: pos 19 is column 19, row 0, so c 14 clamps to 9 and r -5 clamps to
     * 0, giving gridBaseIndex 9. Both map dimensions are expected to be at least 11.
     */
    private void setCursorFromPos(int pos) {
        int pad = 0, pad2 = 0;
        int r, c;
        c = pos % mapWidth - 5;
        r = pos / mapWidth - 5;
        if (c < 0) {
            c = 0;
        } else if (c + 11 > mapWidth) {
            c = mapWidth - 11;
        }
        if (r < 0) {
            r = 0;
        } else if (r + 11 > mapHeight) {
            r = mapHeight - 11;
        }
        gridBaseIndex = (short) (r * mapWidth + c);
    }

    /**
     * Runs the command held in currentLevelIdx. run() calls it once after the closing slide and
     * then starts the opening slide.
     */
    public void processAction() {
        switch (currentLevelIdx) {
            case -15:
                releaseResources();
                gameMode = 0;
                gameMode2 = 1;
                level = 0;
                updateTimeDisplay();
                updateState(0);
                break;
            case -16:
                // Entries 2 and 3 become the screen id, and loadImage receives 1 or 2.
                pendingState = lastTurn;
                loadImage(lastTurn - 1);
                faceIndex = 0;
                break;
            case -11:
                // Entry 0 resumes play in state 0. Any other entry wipes map data and the save and
                // reloads the menu.
                if (lastTurn == 0) {
                    bonusScore = 100;
                    boost = 0;
                    friction = 0;
                    comboCount = 0;
                    elapsed = 0;
                    updateState(0);
                    faceIndex = 0;
                    gameState = 1;
                    lastLevelIndex = 1;
                    pendingState = -1;
                } else {
                    releaseTextures();
                    resetMapData();
                    updateState(-1);
                    loadImage(0);
                    deleteSave();
                    faceIndex = 1;
                    pendingState = -1;
                    lastTurn = 0;
                    gameMode = 0;
                }
                penalty = 1;
                break;
            case -9:
                advanceStage(0);
                faceIndex = 0;
                penalty = 1;
                break;
            case -8:
                loadImage(-(lastTurn - 1));
                pendingState = -1;
                faceIndex = 1;
                break;
            case -7:
                int state;
                loadImage(3);
                // Starts a new game, or continues when the save may be used. Otherwise play starts
                // in state 1.
                if (lastTurn == 0 || (lastTurn == 1 && !continueLocked)) {
                    lives = 2;
                    faceIndex = 0;
                    if (lastTurn == 0) {
                        state = 0;
                        gameMode2 = 0;
                        checkpoint = 3;
                        bonusScore = 100;
                        deleteSave();
                        // gameMode 7 gets faceIndex 2 and no fresh tables.
                        if (gameMode < 7) {
                            ammo = extraBonus = bonus = 0;
                            elapsedMillis = 0;
                            boost = 0;
                            friction = 0;
                            comboCount = 0;
                            elapsed = 0;
                            resetMapData();
                            initTables();
                            advanceState(true);
                        } else {
                            faceIndex = 2;
                        }
                    } else {
                        resetMapData();
                        initTables();
                        loadProgress();
                        action--;
                        advanceState(true);
                        gameMode2 = 1;
                        state = 0;
                    }
                } else {
                    state = 1;
                    faceIndex = 0;
                }
                updateState(state);
                gameState = 1;
                lastLevelIndex = 1;
                pendingState = -5;
                penalty = 1;
                // startTime is backdated by the saved elapsed time so the play timer resumes where
                // it stopped.
                if (lastTurn == 1) {
                    startTime = System.currentTimeMillis() - elapsed;
                }
                break;
            case -6:
                gameState = 0;
                lastLevelIndex = 0;
                // Below gameMode 7 this returns to the menu list. gameMode 7 instead does a full
                // teardown and shows screen -3.
                if (gameMode < 7) {
                    updateState(-1);
                    pendingState = -1;
                    faceIndex = 1;
                } else {
                    releaseResources();
                    releaseGraphics();
                    clearData();
                    releaseResources();
                    resetMapData();
                    System.gc();
                    updateTimeDisplay();
                    pendingState = -3;
                    faceIndex = 2;
                    continueLocked = false;
                    penalty = 1;
                }
                loadImage(-3);
                break;
        }
    }

    /**
     * Wraps each animation back to frame 0 at the end of its sequence. Queue type 6 uses the
     * length of animOrder and type 7 the length of animIndex; other types are not wrapped here.
     */
    private void advanceFrames() {
        for (int idx = 0; idx < animCount; idx++) {
            animA[idx]++;
            if (actionQueue[animB[idx]] == 6 && animA[idx] == animOrder.length) {
                animA[idx] = 0;
            } else if (actionQueue[animB[idx]] == 7
                    && animA[idx] == animIndex.length) {
                animA[idx] = 0;
            }
        }
    }

    /**
     * Game loop. The body only runs on the MIDlet's gameThread, so a call from any other thread
     * returns at once.
     */
    public void run() {
        int repaintArea;
        int animTimer = 0;
        int pad = -1;
        int pad2 = 1;
        int pad3 = 0;
        int pad4 = 0;
        try {
            if (Thread.currentThread() == TutanhamonMIDlet.getInstance().gameThread) {
                // The splash shows for splashDelay ms, 1700 by default. Clearing logo lets
                // keyPressed accept keys.
                if (logo != null) {
                    repaint();
                    serviceRepaints();
                    try {
                        TutanhamonMIDlet.getInstance().gameThread.sleep(splashDelay);
                    } catch (Exception e) {
                    }
                    logo = null;
                    repaint();
                    serviceRepaints();
                }
                for (;;) {
                    repaintArea = -1;
                    // Transition sequence: bestLap 7 slides level from 66 down to 0, then the
                    // pending command is processed, then bestLap 6 slides level back up to 66 and
                    // frees keys by setting currentLevelIdx to -1. At 2 per frame, each slide
                    // takes 33 frames.
                    if (currentLevelIdx <= -5 || bestLap != 0) {
                        repaintArea = 1;
                        if (bestLap != 0) {
                            if (bestLap != 0) {
                                musicOn = false;
                                if (bestLap == 6) {
                                    if (slideTransition(true)) {
                                        currentLevelIdx = -1;
                                        if (lastLevelIndex == 1 && gameMode2 == 0) {
                                            level = 0;
                                        }
                                        penalty = 0;
                                    }
                                } else if (bestLap == 7) {
                                    if (slideTransition(false)) {
                                        if (lastTurn == 4) {
                                            repaint();
                                            serviceRepaints();
                                            releaseGraphics();
                                            clearData();
                                            resetGame();
                                            releaseResources();
                                            clearTables();
                                            // Exits the MIDlet after a full teardown; return ends
                                            // the thread.
                                            TutanhamonMIDlet.instance.exit();
                                            return;
                                        }
                                    }
                                }
                            }
                        } else if (currentLevelIdx != -5) {
                            processAction();
                            bestLap = 6;
                            // Command -12 is left in place instead of being replaced by -5.
                            if (currentLevelIdx != -12)
                                currentLevelIdx = -5;
                        } else {
                            if (currentLevelIdx == -12)
                                currentLevelIdx = -5;
                            else {
                                if (currentLevelIdx == -8)
                                    pendingState = -1;
                                currentLevelIdx = -1;
                            }
                        }
                    }
                    if (gameState == 1) {
                        if (gameMode2 == 0) {
                            pad3 = pad4 = 0;
                            if (currentLevelIdx != -15) {
                                if (penalty >= 0) {
                                    if (tick()) {
                                        resetBuffer();
                                        repaintArea = 1;
                                    }
                                }
                            }
                        } else {
                            // The whole mode 1 frame update runs in one lock that the key handlers
                            // also take, so their changes land between frames rather than midway
                            // through one.
                            if (penalty == 0) {
                                synchronized (this) {
                                    dirty2 = false;
                                    moveNpcs();
                                    // The five path slots and the per-sprite ids are cleared every
                                    // frame before being rebuilt.
                                    for (pad4 = 0; pad4 < 5; pad4++)
                                        pathQueue[pad4] = -1;
                                    updateActiveSprites();
                                    if (tick()) {
                                        allocateBuffers();
                                        castRays();
                                        smoothColumns();
                                    }
                                    if (animCount > 0) {
                                        advanceFrames();
                                    }
                                    for (pad3 = 0; pad3 < spriteCount; pad3++) {
                                        activeIds[pad3] = actorHealth[pad3] = actorSpeed[pad3] = -1;
                                    }
                                    projectSprites();
                                    pad = 1;
                                }
                            }
                            // Red flash fading out: alpha starts at difficulty and drops by 32 per
                            // frame, for example 96, 64, 32, then -1. The value -1 marks the flash
                            // as finished, which the KEY_NUM0 cursor check requires.
                            if (difficulty > 0) {
                                fillColor = 0xff0000 | (difficulty << 24);
                                difficulty -= 32;
                                if (difficulty <= 0)
                                    difficulty = -1;
                            } else if (deadline != -1) {
                                fillColor = (fillColor + 1) % 4;
                                if (carType <= 0) {
                                    if (System.currentTimeMillis() >= deadline &&
                                            !holdFlag)
                                        deadline = -1;
                                } else if (carType > 0) {
                                    flashDir = (byte) (4 - flashDir);
                                    if (dirty) {
                                        drawOffsetX += 2;
                                        if (drawOffsetX == 4)
                                            dirty = false;
                                    } else {
                                        drawOffsetX -= 2;
                                        if (drawOffsetX == -4)
                                            dirty = true;
                                    }
                                    bannerY = flashDir;
                                    synchronized (this) {
                                        carType--;
                                    }
                                    if (carType == 8)
                                        prepareFlood(true);
                                    if (carType == 0) {
                                        if (!holdFlag)
                                            deadline = -1;
                                        flashDir = -1;
                                        drawOffsetX = bannerY = 0;
                                    }
                                }
                            }
                            repaintArea = 1;
                        }
                    } else if (gameState == 2) {
                        // Fade: alpha rises by 45 per frame, capped at 255, in black when
                        // direction is 1 and in red otherwise. The sequence is 0, 45, …, 225, 255,
                        // and advanceStage(1) runs on the following frame.
                        pad3 = pad4 = 0;
                        if ((fillColor >> 24 & 0xff) < 255) {
                            int alpha = (fillColor >> 24 & 0xff) + 45;
                            int col = direction == 1 ? 0 : 0xff0000;
                            if (alpha > 255)
                                alpha = 255;
                            fillColor = col | (alpha << 24);
                            repaintArea = 1;
                        } else {
                            advanceStage(1);
                            repaintArea = 1;
                        }
                    }
                    if (gameState == 1 && gameMode < 7) {
                        long now;
                        now = System.currentTimeMillis();
                        // Once hideTime has passed, setting it to -1 keeps message 1 cleared on
                        // every frame.
                        if (now > hideTime) {
                            hideTime = -1;
                            messages[1] = null;
                        }
                        elapsed = (int) (now - startTime);
                        // When nothing else changed, only the 33×10 top-left area holding the time
                        // is redrawn.
                        if (repaintArea != 1)
                            repaintArea = 0;
                    }
                    if (repaintArea >= 0) {
                        if (repaintArea == 0) {
                            repaint(0, 0, 33, 10);
                        } else {
                            repaint();
                        }
                        serviceRepaints();
                    }
                    // frameTick cycles through 0, 20, 40, 60, 80.
                    frameTick += 20;
                    if (frameTick >= 100) {
                        frameTick = 0;
                    }
                    if (gameMode2 == 1) {
                        // Adds 10 per frame, so it passes 100 on every 11th frame. At that point
                        // held-key speeds ramp: moveSpeed goes from 30 to 80 in steps of 10, and
                        // endTime goes from 15 to 42 in steps of 3, or in steps of 18 while
                        // collided.
                        animTimer += 10;
                        if (animTimer > 100) {
                            if (moveSpeed >= 30 && moveSpeed < 75) {
                                moveSpeed += 10;
                            }
                            if (endTime >= 15 && endTime < 40) {
                                endTime += 3 + (collided ? 15 : 0);
                            }
                            animTimer = 0;
                        }
                    }
                    try {
                        // An exception from yield ends the loop and the thread.
                        TutanhamonMIDlet.instance.gameThread.yield();
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("run1113333");
        }
    }

    /**
     * Moves level by 2 toward 66 when up is true, or toward 0 otherwise. On reaching the end it
     * clamps, clears bestLap and returns true.
     */
    public boolean slideTransition(boolean up) {
        boolean reached = false;
        if (up) {
            level += 2;
            if (level >= 66) {
                level = 66;
                reached = true;
                bestLap = 0;
            }
        } else {
            level -= 2;
            if (level <= 0) {
                level = 0;
                reached = true;
                bestLap = 0;
            }
        }
        return reached;
    }

    /**
     * Shifts entry index in both rows of actorPositions by delta, with the sign pair chosen by
     * side: 0 gives (+,-), 1 gives (+,+), 2 gives (-,+) and 3 gives (-,-). Any other side does
     * nothing.
     */
    private void adjustOffset(int side, int index, int delta) {
        switch (side) {
            case 0:
                actorPositions[0][index] += delta;
                actorPositions[1][index] -= delta;
                break;
            case 1:
                actorPositions[0][index] += delta;
                actorPositions[1][index] += delta;
                break;
            case 2:
                actorPositions[0][index] -= delta;
                actorPositions[1][index] += delta;
                break;
            case 3:
                actorPositions[0][index] -= delta;
                actorPositions[1][index] -= delta;
                break;
        }
    }
}
