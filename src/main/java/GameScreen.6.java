/*
 * Turns key events into game input and runs the main loop that updates and repaints each frame.
 * Key handlers never change the screen directly: they set held-key flags such as moveKey and
 * turnKey, or queue a command in pendingCommand together with a slide in transition. run() then
 * moves curtainHeight toward 0, calls processAction() for the queued command, and moves it back to
 * 66 before keys are accepted again. gameState chooses the route: 0 sends keys to the menu
 * handler, 1 to gameplay or the map view, and 2 plays the end-of-level fade. Some fields are
 * changed inside synchronized(this), the same lock run() holds while it rebuilds the 3D view.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    private static final int[] palette = { -1384932, -1524961,
            -1524961, -3827454, -1384932, -3827454, -1524961, -8487403 };
    public int projectionDistance = 176;
    public int[][] billboardPixels;
    public int[][] skyPixels;
    public int bottomMargin;
    public Sprite[] clipNormals;
    public Sprite[] faceVertices;
    private boolean[] faceVisible;
    private boolean[] faceClipped;
    public Vector clipBuffer;
    public Vector visibleBillboards;
    /**
     * Moved by slideTransition() between 0 and 66 in steps of 2. Handlers set it to 66 before a
     * closing slide so the slide always starts from the top.
     */
    public int curtainHeight;
    private boolean[] hitFlags;
    /**
     * Cleared whenever a closing slide is queued. In mazeMode 0, keyPressed drops keys while this
     * is set and curtainHeight is not 0.
     */
    private boolean docked;
    private int canvasWidth;
    private int height;
    private int posX = 0;
    private int cameraY = 0;
    /**
     * Weapons 0 and 1 call attackMonsters() on a shot, and weapon 1 also needs ammoLeft above 0.
     */
    private byte weapon;
    private byte pendingWeapon;
    private short ammoLeft;
    /**
     * Time of the last accepted shot. A new shot needs more than 800 ms since this value.
     */
    private long lastActionTime;
    /**
     * 0 means idle, 1 is set by an accepted shot and 2 by KEY_NUM7. Firing, opening the map and
     * cheat 97 all require 0.
     */
    private byte weaponState;
    /**
     * 1 selects the black fade and a stage restart through command -9. Any other value selects the
     * red fade and costs a life.
     */
    private byte levelOutcome;
    private boolean running;
    public int stepAngle;
    private byte phase;
    private short currentTile;
    public int weaponWidth;
    public int weaponHeight;
    public byte hitFlash;
    public int scrollX = 0;
    /**
     * Held-key direction, set on press and reset to 0 on release. Together with turnKey, strafeKey
     * and fireKey, it must be 0 before the map can open.
     */
    private byte moveKey;
    private byte turnKey;
    private byte strafeKey;
    private byte fireKey;
    /**
     * Steps through 0, 20, 40, 60 and 80, advancing once per frame.
     */
    private int frameTick;
    /**
     * 0 while no turn key is held. Otherwise it starts at 10 in mazeMode 0, or at 15 in mazeMode 1
     * and ramps up in run().
     */
    private int turnSpeed;
    /**
     * 0 while no move or strafe key is held. Otherwise it starts at 60 in mazeMode 0, or at 30 in
     * mazeMode 1 and ramps up in run().
     */
    private int moveSpeed;
    private boolean collided = false;
    public int mapWidth;
    public int mapHeight;
    public byte[] weaponOwned;
    public byte actorCount;
    public byte[] actorTypes;
    public short[] visibleElements;
    public short[] visibleProjectiles;
    /**
     * Row 0 and row 1 hold the two coordinates of each actor, indexed by actor number.
     */
    public short[][] actorPositions;
    /**
     * Current frame of each animated decoration. advanceFrames() wraps it back to 0, and
     * decorationElements gives the actor index for each entry.
     */
    private byte[] decorationSteps;
    private byte[] decorationElements;
    private byte[] frameSeqA;
    private byte[] frameSeqB;
    private byte decorationCount;
    public int pixelAngle;
    public short[] elementDepths;
    public short[] elementScales;
    public byte[][] enemyFrameSizes;
    public short[][] enemyStats;
    private byte bossesLeft;
    /**
     * run() clears messages[1] once the clock passes hideTime.
     */
    private byte[][] messages;
    /**
     * 0 sends keys to handleMenuKey, 1 to gameplay or the map view, and 2 runs the end-of-level
     * fade.
     */
    private int gameState;
    private int screenKind = -1;
    private short health;
    private long startTime;
    private int elapsed;
    private byte menuCursor;
    /**
     * Menu screen selector. -1 is the five-entry list, -2 the screen that loads it, -3 the
     * summary, -4 the lives screen and -5 in play; 2 and 3 are overlays opened from the list.
     */
    private byte overlayState;
    /**
     * -1 means idle, and keys are accepted only then. Values of -5 and below are queued commands,
     * and -5 also marks a command that has already been processed while its opening slide runs.
     */
    private byte pendingCommand = -1;
    /**
     * 0 means no slide, 7 slides curtainHeight down to 0 and 6 slides it back up to 66.
     */
    private byte transition;
    private boolean gameInMemory;
    /**
     * Stage 7 is handled apart from stages 0 to 6 in the menu, the transitions and the clock.
     */
    private byte stage = 0;
    /**
     * ARGB overlay value during the hit flash and the fade. While a power-up deadline is running
     * it instead cycles through 0 to 3.
     */
    private int fillColor;
    /**
     * 0 and 1 give different speed rules and update paths. Only mode 1 accepts cheat codes, shots
     * and the map.
     */
    private int mazeMode;
    private short levelScore;
    private short levelItems;
    private short levelKills;
    private short totalScore;
    private short totalItems;
    private short totalKills;
    private boolean elementsInView;
    private byte spriteFrame;
    private byte lives;
    /**
     * Entries 0 and 1 hold the two fixed keys of the code. Entries 2 and 3 hold the typed digits
     * and are reset to -1.
     */
    private byte[] cheatBuffer;
    /**
     * Number of code keys matched so far, from 0 to 4.
     */
    private byte cheatStep;
    private boolean fading = false;
    private boolean moveAllowed = false;
    private long totalTime;
    /**
     * While nonzero in mazeMode 1, run() skips the world update. Opening the map, starting a slide
     * and some commands set it to 1, while closing the map or finishing an opening slide sets it
     * back to 0.
     */
    private byte bufferState;
    /**
     * Non-null only while the splash is shown. keyPressed ignores every key until run() sets it to
     * null.
     */
    private Image logo;
    /**
     * Splash display time in milliseconds.
     */
    private int splashDelay = 1700;
    private byte extraMode;
    private byte[] ammo;
    private byte faceIndex;
    private boolean powerUpCharged;
    private boolean permanentEffect;
    /**
     * -1 when no timed power-up effect is active, otherwise the time in milliseconds at which it
     * ends.
     */
    private long deadline;
    /**
     * Frames of shake left. Each frame lowers it by one, and the delayed blast fires when it
     * reaches 8.
     */
    private byte shakeTicks;
    private byte shakePhase;
    private boolean shakeRising;
    private byte shakeX;
    private byte shakeY;
    /**
     * Time after which messages[1] is cleared. It is set to -1 once that time has passed.
     */
    private long hideTime;
    /**
     * While true, keyPressed uses direction keys to scroll the map window instead of steering.
     */
    private boolean mapOpen;
    /**
     * Map index of the top-left cell of the 11×11 map window, equal to row * mapWidth + column.
     */
    private short mapCorner;

    /**
     * Handles a key press during play. In mazeMode 1 every key first goes through the cheat-code
     * matcher, which may consume it. Otherwise the key sets a held-key flag, fires, opens the map
     * or queues a command.
     */
    private void handleActionKey(int keyCode) {
        if (mazeMode == 1) {
            // cheat code: two fixed keys, two digits, then *
            if (cheatStep < 2) {
                // The first two keys must match the preset entries of cheatBuffer. A matching key is
                // swallowed so it does not also steer.
                if (keyCode == cheatBuffer[cheatStep]) {
                    cheatStep++;
                    return;
                }
                // A mismatch restarts the sequence. Because cheatStep is now 0, the same key is
                // then handled as a normal control below.
                cheatStep = 0;
            } else if (cheatStep >= 2) {
                // The third key must be 0 or 9 and the fourth may be any digit. Both are kept in
                // cheatBuffer[2] and cheatBuffer[3].
                if ((cheatStep == 2 && (keyCode == KEY_NUM0 || keyCode == KEY_NUM9))
                        || (cheatStep == 3 && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)) {
                    cheatBuffer[cheatStep] = (byte) keyCode;
                    cheatStep++;
                } else {
                    if (cheatStep == 4) {
                        if (keyCode == KEY_STAR) {
                            // KEY_NUM0 to KEY_NUM9 are the character codes '0' to '9'. Keys 9 then
                            // 8 therefore give (57-48)*10 + (56-48) = 98. Since the first digit is
                            // 0 or 9, only codes 00–09 and 90–99 can arise, and codes with no case
                            // here have no effect.
                            int code = (cheatBuffer[2] - '0') * 10 + (cheatBuffer[3] - '0');
                            // Only codes 00 to 06 reach this branch. Codes 01 to 06 select
                            // stage 0 to 5 and restart it through command -9 with a
                            // closing slide.
                            if (code < 7) {
                                stage = (byte) (code - 1);
                                pendingCommand = -9;
                                bufferState = 1;
                                transition = 7;
                                docked = false;
                            } else {
                                switch (code) {
                                    case 95:
                                    case 96:
                                        // Codes 95 and 96 unlock weapons 1 and 2 in weaponOwned.
                                        code -= 94;
                                        weaponOwned[code] = 1;
                                        break;
                                    case 97:
                                        // Only while the weapon is idle. ammo[1] is copied from
                                        // ammo[2] and ammo[4] from ammo[3], and ammoLeft becomes
                                        // their sum.
                                        if (weaponState == 0) {
                                            ammo[1] = ammo[2];
                                            ammo[4] = ammo[3];
                                            ammoLeft = (short) (ammo[1] + ammo[4]);
                                        }
                                        break;
                                    case 98:
                                        // Held under the frame lock so that the flag, the
                                        // 15-second deadline and the reset of fillColor all change
                                        // together from run()'s view.
                                        synchronized (this) {
                                            powerUpCharged = true;
                                            deadline = System.currentTimeMillis() + 15000L;
                                            fillColor = 0;
                                        }
                                        break;
                                    case 99:
                                        health = 100;
                                        break;
                                }
                            }
                        }
                        // At step 4 any key ends the sequence, and only star applies the code. The
                        // key is then consumed because of the return.
                        cheatStep = 0;
                        cheatBuffer[2] = -1;
                        cheatBuffer[3] = -1;
                        return;
                    }
                    // A wrong key at step 2 or 3 clears the typed digits. Since cheatStep is now
                    // 0, this key is also handled as a normal control.
                    cheatStep = 0;
                    cheatBuffer[2] = -1;
                    cheatBuffer[3] = -1;
                }
            }
        }
        // A nonzero cheatStep here means the key was just stored as a digit, so it does not also
        // act as a control.
        if (cheatStep == 0) {
            // In stage 7 these two codes leave for the menu via command -6, with a closing
            // slide starting from curtainHeight 66.
            if (stage == 7 && (keyCode == -1 || keyCode == -4)) {
                pendingCommand = -6;
                transition = 7;
                docked = false;
                curtainHeight = 66;
                bufferState = 1;
            } else {
                // Each action has a numeric key and a negative key code, and both map to the same
                // action.
                switch (keyCode) {
                    case KEY_NUM6:
                    case -62:
                        turnKey = 1;
                        break;
                    case KEY_NUM4:
                    case -61:
                        turnKey = -1;
                        break;
                    case KEY_NUM8:
                    case -60:
                        // KEY_NUM8 gives moveKey -1 and KEY_NUM2 gives +1.
                        moveKey = -1;
                        break;
                    case KEY_NUM2:
                    case -59:
                        moveKey = 1;
                        break;
                    case KEY_NUM5:
                    case -26:
                        if (mazeMode == 1 && weaponState == 0) {
                            long now = System.currentTimeMillis();
                            if (powerUpCharged) {
                                // Power-up shots share the 800 ms cooldown, but this branch never
                                // sets lastActionTime, so the check here uses the time of the last
                                // normal shot.
                                if (lastActionTime + 800 < now) {
                                    fireKey = 1;
                                    powerUpBlast(false);
                                    // powerUpCharged ends after one shot unless permanentEffect keeps it
                                    // set.
                                    if (!permanentEffect) {
                                        synchronized (this) {
                                            powerUpCharged = false;
                                        }
                                    }
                                }
                            } else {
                                boolean allowed = true;
                                if (lastActionTime + 800 < now) {
                                    fireKey = 1;
                                    // With weapon 1 every shot needs ammo. At 0 ammoLeft the press
                                    // is ignored and the cooldown is not restarted.
                                    if (weapon == 1) {
                                        if (ammoLeft > 0) {
                                            useAmmo();
                                        } else {
                                            allowed = false;
                                        }
                                    }
                                    if (allowed) {
                                        if (weapon == 0 || weapon == 1) {
                                            attackMonsters();
                                        }
                                        // The cooldown and weaponState only change for an accepted
                                        // shot.
                                        lastActionTime = now;
                                        weaponState = 1;
                                    }
                                }
                            }
                        }
                        break;
                    case KEY_NUM1:
                        strafeKey = 1;
                        break;
                    case KEY_NUM3:
                        strafeKey = -1;
                        break;
                    case KEY_NUM0:
                        // The map opens only when no timed effect is active, the hit flash has
                        // ended, the weapon is idle and no movement or fire key is held.
                        if (mazeMode == 1 && deadline == -1 && hitFlash == -1
                                && weaponState == 0 && strafeKey == 0
                                && moveKey == 0 && turnKey == 0 && fireKey == 0) {
                            synchronized (this) {
                                bufferState = 1;
                                mapOpen = true;
                                // Done under the frame lock so the world update, which only runs
                                // while bufferState is 0, does not run alongside the map setup.
                                setCursorFromPos(currentTile);
                                repaint();
                                serviceRepaints();
                            }
                        }
                        break;
                    case KEY_NUM7:
                        if (weaponState == 0) {
                            weaponState = 2;
                        }
                        break;
                    // All held-key flags are reset before queuing the return to the menu, so no
                    // movement carries over.
                    case -1:
                        strafeKey = moveKey = turnKey = fireKey = 0;
                        pendingCommand = -6;
                        bufferState = 1;
                        transition = 7;
                        docked = false;
                        curtainHeight = 66;
                        break;
                }
                // The range KEY_NUM1 to KEY_NUM3 covers both strafe keys and KEY_NUM2. Movement
                // starts at 60 in mode 0 or at 30 in mode 1. Turning starts at 10 in mode 0 or at
                // 15 in mode 1, and in mode 1 run() ramps these while the key is held.
                if ((keyCode >= KEY_NUM1 && keyCode <= KEY_NUM3)
                        || keyCode == KEY_NUM8 || keyCode == -59 || keyCode == -60) {
                    moveSpeed = mazeMode == 0 ? 60 : 30;
                } else if (keyCode == KEY_NUM4 || keyCode == KEY_NUM6
                        || keyCode == -61 || keyCode == -62) {
                    turnSpeed = mazeMode == 0 ? 10 : 15;
                }
            }
        }
    }

    /**
     * overlayState selects the screen. Values -3 and -4 accept only a few keys, while other values
     * drive the five-entry list whose position is held in menuCursor.
     */
    private void handleMenuKey(int keyCode) {
        if (overlayState == -3) {
            if (keyCode == -1) {
                // In stage 7 this key tears down the level, deletes the save and returns
                // through command -11.
                if (stage == 7) {
                    releaseGraphics();
                    clearData();
                    resetGame();
                    releaseResources();
                    clearWeaponData();
                    deleteSave();
                    transition = 7;
                    bufferState = 1;
                    curtainHeight = 66;
                    menuCursor = 1;
                    pendingCommand = -11;
                } else {
                    // Outcome 1 replays the stage through command -9.
                    if (levelOutcome == 1) {
                        pendingCommand = -9;
                        transition = 7;
                        bufferState = 1;
                    } else {
                        // Otherwise one life is spent. Once lives drops below 0,
                        // faceIndex 2 is shown and the next screen accepts only key -1.
                        releaseGraphics();
                        clearData();
                        resetGame();
                        releaseSummaryText();
                        curtainHeight = 66;
                        lives--;
                        menuCursor = 0;
                        overlayState = -4;
                        faceIndex = (byte) (lives < 0 ? 2 : 1);
                    }
                }
            }
        } else if (overlayState == -4) {
            // After game over only key -1 is accepted, and it leaves with menuCursor 1 through
            // command -11.
            if (lives < 0) {
                if (keyCode == -1) {
                    menuCursor = 1;
                    pendingCommand = -11;
                    transition = 7;
                    bufferState = 1;
                }
            } else if (keyCode == -1) {
                // Command -11 with menuCursor 0 resets the level counters and resumes play. With
                // menuCursor 1 it returns to the menu and deletes the save.
                pendingCommand = -11;
                transition = 7;
                bufferState = 1;
            } else if (keyCode == KEY_NUM2 || keyCode == KEY_NUM8
                    || keyCode == -59 || keyCode == -60) {
                // Toggles menuCursor between 0 and 1.
                menuCursor = (byte) (1 - menuCursor);
            }
        } else {
            // On any other overlayState, KEY_NUM9 toggles running. The cursor keys only move
            // menuCursor while the list (-1) is shown.
            switch (keyCode) {
                case KEY_NUM9:
                    running = !running;
                    break;
                case KEY_NUM2:
                case -59:
                    if (overlayState == -1) {
                        // Adding 4 modulo 5 moves up one entry and wraps, so 0 goes to 4.
                        menuCursor = (byte) ((menuCursor + 4) % 5);
                    }
                    break;
                case KEY_NUM8:
                case -60:
                    if (overlayState == -1) {
                        menuCursor = (byte) ((menuCursor + 1) % 5);
                    }
                    break;
                case -1:
                case -6:
                    // Overlays 2 and 3 close through command -8, which reloads the list screen.
                    if (overlayState == 3 || overlayState == 2) {
                        pendingCommand = -8;
                        transition = 7;
                    } else if (overlayState == -2) {
                        // The backdrop is dropped before the menu loads. The list starts on entry
                        // 1 when a saved level exists and on entry 0 otherwise; if the store
                        // throws, menuCursor keeps its value.
                        unloadBackdrop();
                        try {
                            menuCursor = (byte) (hasSavedLevel() ? 1 : 0);
                            closeRecordStore();
                        } catch (Exception ex) {
                        }
                        initMenuData();
                        loadImage(0);
                        overlayState = -1;
                        transition = 6;
                    } else if (menuCursor == 4) {
                        transition = 7;
                        bufferState = 1;
                    } else if (menuCursor > 1) {
                        pendingCommand = -16;
                        transition = 7;
                        bufferState = 1;
                    } else if (menuCursor == 0 || menuCursor == 1) {
                        boolean done = false;
                        // Continuing needs a saved level unless gameInMemory is set. A store
                        // error leaves done false, so the key then does nothing.
                        if (menuCursor == 1 && !gameInMemory) {
                            try {
                                done = hasSavedLevel();
                                closeRecordStore();
                            } catch (Exception ex) {
                            }
                        } else {
                            done = true;
                        }
                        if (done) {
                            pendingCommand = -7;
                            transition = 7;
                        }
                    }
                    break;
            }
        }
        // The screen is repainted after every menu key, whether or not anything changed.
        repaint();
        serviceRepaints();
    }

    /**
     * Entry point for key presses. It routes keys by gameState and, during play, by whether the
     * map is open.
     */
    public void keyPressed(int keyCode) {
        // Keys are ignored while the splash logo is up or while a command or transition is
        // pending, that is, whenever pendingCommand is not -1.
        if (logo == null && pendingCommand == -1) {
            if (gameState == 1) {
                // && binds tighter than ||, so in mode 0 moveAllowed being false blocks keys on its
                // own.
                if (mazeMode == 0 && (curtainHeight != 0 && docked || !moveAllowed)) {
                    return;
                }
                if (mapOpen) {
                    int col, row;
                    // KEY_NUM0 closes the map and lets the world update run again.
                    if (keyCode == KEY_NUM0) {
                        mapOpen = false;
                        bufferState = 0;
                    } else if (keyCode == -1) {
                        pendingCommand = -6;
                        transition = 7;
                        curtainHeight = 66;
                    } else {
                        // mapCorner is the top-left cell of an 11×11 window. Each move keeps
                        // the whole window inside the map.
                        col = mapCorner % mapWidth;
                        row = mapCorner / mapWidth;
                        synchronized (this) {
                            switch (keyCode) {
                                case KEY_NUM4:
                                case -61:
                                    // Example on a 20-wide map: with mapCorner 9, column 9 + 11 =
                                    // 20 is not below 20, so a right move is refused.
                                    if (col > 0)
                                        mapCorner--;
                                    break;
                                case KEY_NUM6:
                                case -62:
                                    if (col + 11 < mapWidth)
                                        mapCorner++;
                                    break;
                                case KEY_NUM8:
                                case -60:
                                    if (row + 11 < mapHeight)
                                        mapCorner += mapWidth;
                                    break;
                                case KEY_NUM2:
                                case -59:
                                    if (row > 0)
                                        mapCorner -= mapWidth;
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

    /**
     * && binds tighter than ||. The fire key repeats only while the weapon is idle, and every key
     * repeats while the map is open.
     */
    public void keyRepeated(int keyCode) {
        if ((keyCode == KEY_NUM5 || keyCode == -26) && weaponState == 0 || mapOpen) {
            keyPressed(keyCode);
        }
    }

    /**
     * Clears the held-key flag matching the released key. Releases outside play are ignored.
     */
    public void keyReleased(int keyCode) {
        if (gameState == 1) {
            switch (keyCode) {
                case KEY_NUM5:
                case -26:
                    fireKey = 0;
                    break;
                case KEY_NUM1:
                case KEY_NUM3:
                    strafeKey = 0;
                    break;
                case KEY_NUM8:
                case KEY_NUM2:
                case -59:
                case -60:
                    moveKey = 0;
                    break;
                case KEY_NUM4:
                case KEY_NUM6:
                case -62:
                case -61:
                    turnKey = 0;
                    break;
            }
            // Setting the speed back to 0 also ends the ramp in run(), which only grows speeds
            // that are already at their start values or higher.
            if ((keyCode >= KEY_NUM1 && keyCode <= KEY_NUM3)
                    || keyCode == KEY_NUM8 || keyCode == -60 || keyCode == -59) {
                moveSpeed = 0;
            } else if (keyCode == KEY_NUM4 || keyCode == KEY_NUM6
                    || keyCode == -62 || keyCode == -61) {
                turnSpeed = 0;
            }
        }
    }

    /**
     * Centres the 11×11 window on pos with five cells on each side, then clamps it inside the map.
     * Example with a 20×20 map: pos 19 is column 19, row 0, so c 14 clamps to 9 and r -5 clamps to
     * 0, giving mapCorner 9. Both map dimensions are expected to be at least 11.
     */
    private void setCursorFromPos(int pos) {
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
        mapCorner = (short) (r * mapWidth + c);
    }

    /**
     * Runs the command held in pendingCommand. run() calls it once after the closing slide and
     * then starts the opening slide.
     */
    public void processAction() {
        switch (pendingCommand) {
            // Starts stage 0 in mazeMode 1 with the curtain closed and the summary text built.
            case -15:
                releaseResources();
                stage = 0;
                mazeMode = 1;
                curtainHeight = 0;
                buildSummaryText();
                updateState(0);
                break;
            // The overlay takes the cursor value (2 or 3), and image menuCursor - 1 (1 or 2) is
            // loaded.
            case -16:
                overlayState = menuCursor;
                loadImage(menuCursor - 1);
                faceIndex = 0;
                break;
            case -11:
                if (menuCursor == 0) {
                    health = 100;
                    levelKills = 0;
                    levelItems = 0;
                    levelScore = 0;
                    elapsed = 0;
                    updateState(0);
                    faceIndex = 0;
                    gameState = 1;
                    screenKind = 1;
                    overlayState = -1;
                } else {
                    releaseSummaryText();
                    clearWeaponData();
                    updateState(-1);
                    loadImage(0);
                    deleteSave();
                    faceIndex = 1;
                    overlayState = -1;
                    menuCursor = 0;
                    stage = 0;
                }
                bufferState = 1;
                break;
            case -9:
                advanceStage(0);
                faceIndex = 0;
                bufferState = 1;
                break;
            case -8:
                // Cursor 2 loads image -1 and cursor 3 loads image -2.
                loadImage(-(menuCursor - 1));
                overlayState = -1;
                faceIndex = 1;
                break;
            // Cursor 0 starts a new game, and cursor 1 with no game in memory loads the saved
            // progress. Any other case resumes the game held in memory with state 1.
            case -7:
                int state;
                loadImage(3);
                if (menuCursor == 0 || (menuCursor == 1 && !gameInMemory)) {
                    bossesLeft = 2;
                    faceIndex = 0;
                    if (menuCursor == 0) {
                        state = 0;
                        mazeMode = 0;
                        lives = 3;
                        health = 100;
                        deleteSave();
                        // stage 7 gets faceIndex 2 and no fresh tables.
                        if (stage < 7) {
                            totalKills = totalItems = totalScore = 0;
                            totalTime = 0;
                            levelKills = 0;
                            levelItems = 0;
                            levelScore = 0;
                            elapsed = 0;
                            clearWeaponData();
                            initWeaponData();
                            cycleWeapon(true);
                        } else {
                            faceIndex = 2;
                        }
                    } else {
                        clearWeaponData();
                        initWeaponData();
                        loadProgress();
                        weapon--;
                        cycleWeapon(true);
                        mazeMode = 1;
                        state = 0;
                    }
                } else {
                    state = 1;
                    faceIndex = 0;
                }
                updateState(state);
                gameState = 1;
                screenKind = 1;
                overlayState = -5;
                bufferState = 1;
                // The clock is moved back by the saved elapsed time so that run() continues from
                // it. For example, elapsed 30000 gives startTime = now - 30000.
                if (menuCursor == 1) {
                    startTime = System.currentTimeMillis() - elapsed;
                }
                break;
            case -6:
                gameState = 0;
                screenKind = 0;
                // Below stage 7 this returns to the menu list. stage 7 instead does a full
                // teardown and shows screen -3.
                if (stage < 7) {
                    updateState(-1);
                    overlayState = -1;
                    faceIndex = 1;
                } else {
                    releaseResources();
                    releaseGraphics();
                    clearData();
                    releaseResources();
                    clearWeaponData();
                    System.gc();
                    buildSummaryText();
                    overlayState = -3;
                    faceIndex = 2;
                    gameInMemory = false;
                    bufferState = 1;
                }
                loadImage(-3);
                break;
        }
    }

    /**
     * Wraps each animation back to frame 0 at the end of its sequence. Actor type 6 uses the
     * length of frameSeqA and type 7 the length of frameSeqB; other types are not wrapped here.
     */
    private void advanceFrames() {
        for (int idx = 0; idx < decorationCount; idx++) {
            decorationSteps[idx]++;
            if (actorTypes[decorationElements[idx]] == 6 && decorationSteps[idx] == frameSeqA.length) {
                decorationSteps[idx] = 0;
            } else if (actorTypes[decorationElements[idx]] == 7
                    && decorationSteps[idx] == frameSeqB.length) {
                decorationSteps[idx] = 0;
            }
        }
    }

    /**
     * Runs one frame per loop pass: it advances any slide or queued command, updates the world or
     * fade by gameState, updates the clock, repaints, then ramps held-key speeds.
     */
    public void run() {
        int repaintArea;
        int speedTicks = 0;
        int element = 0;
        int slot = 0;
        try {
            // The loop runs only on the MIDlet's gameThread. On any other thread run() does
            // nothing.
            if (Thread.currentThread() == TutanhamonMIDlet.getInstance().gameThread) {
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
                    // -1 means nothing to repaint, 0 repaints only the 33×10 top-left region, and
                    // 1 repaints the whole screen.
                    repaintArea = -1;
                    // Transition sequence: transition 7 slides curtainHeight from 66 down to 0, then
                    // the pending command is processed, then transition 6 slides curtainHeight back up
                    // to 66 and frees keys by setting pendingCommand to -1. At 2 per frame, each slide
                    // takes 33 frames.
                    if (pendingCommand <= -5 || transition != 0) {
                        repaintArea = 1;
                        if (transition != 0) {
                            if (transition != 0) {
                                fading = false;
                                if (transition == 6) {
                                    // Only the end of the opening slide frees keys, by setting
                                    // pendingCommand back to -1.
                                    if (slideTransition(true)) {
                                        pendingCommand = -1;
                                        // In play with mazeMode 0, the curtain drops straight back
                                        // to 0 once the opening slide ends.
                                        if (screenKind == 1 && mazeMode == 0) {
                                            curtainHeight = 0;
                                        }
                                        bufferState = 0;
                                    }
                                } else if (transition == 7) {
                                    if (slideTransition(false)) {
                                        // Exit is only checked at the end of a closing slide,
                                        // after the last repaint.
                                        if (menuCursor == 4) {
                                            repaint();
                                            serviceRepaints();
                                            releaseGraphics();
                                            clearData();
                                            resetGame();
                                            releaseResources();
                                            releaseMenuData();
                                            TutanhamonMIDlet.instance.exit();
                                            return;
                                        }
                                    }
                                }
                            }
                        } else if (pendingCommand != -5) {
                            processAction();
                            transition = 6;
                            if (pendingCommand != -12)
                                pendingCommand = -5;
                        } else {
                            if (pendingCommand == -12)
                                pendingCommand = -5;
                            else {
                                if (pendingCommand == -8)
                                    overlayState = -1;
                                pendingCommand = -1;
                            }
                        }
                    }
                    if (gameState == 1) {
                        if (mazeMode == 0) {
                            element = slot = 0;
                            if (pendingCommand != -15) {
                                if (bufferState >= 0) {
                                    if (tick()) {
                                        resetBuffer();
                                        repaintArea = 1;
                                    }
                                }
                            }
                        } else {
                            // The world update runs under the frame lock: NPCs and projectiles
                            // move first, then walls are cast when tick() allows, then animations
                            // advance and sprites are projected into the freshly cleared per-actor
                            // arrays.
                            if (bufferState == 0) {
                                synchronized (this) {
                                    elementsInView = false;
                                    moveNpcs();
                                    // The five projectile slots and the per-element view data are cleared every
                                    // frame before being rebuilt.
                                    for (slot = 0; slot < 5; slot++)
                                        visibleProjectiles[slot] = -1;
                                    updateProjectiles();
                                    if (tick()) {
                                        allocateBuffers();
                                        castRays();
                                        drawWallColumns();
                                    }
                                    if (decorationCount > 0) {
                                        advanceFrames();
                                    }
                                    for (element = 0; element < actorCount; element++) {
                                        visibleElements[element] = elementDepths[element] = elementScales[element] = -1;
                                    }
                                    projectSprites();
                                }
                            }
                            // Red flash fading out: alpha starts at hitFlash and drops by 32 per
                            // frame, for example 96, 64, 32, then -1. The value -1 marks the flash
                            // as finished, which the KEY_NUM0 cursor check requires.
                            if (hitFlash > 0) {
                                fillColor = 0xff0000 | (hitFlash << 24);
                                hitFlash -= 32;
                                if (hitFlash <= 0)
                                    hitFlash = -1;
                            } else if (deadline != -1) {
                                fillColor = (fillColor + 1) % 4;
                                // With no shake left, the effect ends at the deadline unless
                                // permanentEffect is set.
                                if (shakeTicks <= 0) {
                                    if (System.currentTimeMillis() >= deadline &&
                                            !permanentEffect)
                                        deadline = -1;
                                } else if (shakeTicks > 0) {
                                    shakePhase = (byte) (4 - shakePhase);
                                    // shakeX bounces between -4 and 4 in steps of 2. Starting from
                                    // 0 while rising, it goes 2, 4, 2, 0, -2, -4, -2 and so on.
                                    if (shakeRising) {
                                        shakeX += 2;
                                        if (shakeX == 4)
                                            shakeRising = false;
                                    } else {
                                        shakeX -= 2;
                                        if (shakeX == -4)
                                            shakeRising = true;
                                    }
                                    shakeY = shakePhase;
                                    synchronized (this) {
                                        shakeTicks--;
                                    }
                                    // The delayed power-up blast fires once, when 8 shake frames
                                    // remain.
                                    if (shakeTicks == 8)
                                        powerUpBlast(true);
                                    if (shakeTicks == 0) {
                                        if (!permanentEffect)
                                            deadline = -1;
                                        shakePhase = -1;
                                        shakeX = shakeY = 0;
                                    }
                                }
                            }
                            repaintArea = 1;
                        }
                    } else if (gameState == 2) {
                        // Fade: alpha rises by 45 per frame, capped at 255, in black when
                        // levelOutcome is 1 and in red otherwise. The sequence is 0, 45, …, 225, 255,
                        // and advanceStage(1) runs on the following frame.
                        element = slot = 0;
                        if ((fillColor >> 24 & 0xff) < 255) {
                            int alpha = (fillColor >> 24 & 0xff) + 45;
                            int fadeColor = levelOutcome == 1 ? 0 : 0xff0000;
                            if (alpha > 255)
                                alpha = 255;
                            fillColor = fadeColor | (alpha << 24);
                            repaintArea = 1;
                        } else {
                            advanceStage(1);
                            repaintArea = 1;
                        }
                    }
                    if (gameState == 1 && stage < 7) {
                        long now;
                        now = System.currentTimeMillis();
                        // Once expired, hideTime becomes -1, which keeps this test true.
                        // messages[1] is therefore cleared every frame until a new hideTime is
                        // set.
                        if (now > hideTime) {
                            hideTime = -1;
                            messages[1] = null;
                        }
                        elapsed = (int) (now - startTime);
                        // Even when the scene is unchanged, the clock update repaints the 33×10
                        // region at the top-left.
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
                    frameTick += 20;
                    if (frameTick >= 100) {
                        frameTick = 0;
                    }
                    if (mazeMode == 1) {
                        // Adds 10 per frame, so it passes 100 on every 11th frame. At that point
                        // held-key speeds ramp: moveSpeed goes from 30 to 80 in steps of 10, and
                        // turnSpeed goes from 15 to 42 in steps of 3, or in steps of 18 while
                        // collided.
                        speedTicks += 10;
                        if (speedTicks > 100) {
                            if (moveSpeed >= 30 && moveSpeed < 75) {
                                moveSpeed += 10;
                            }
                            if (turnSpeed >= 15 && turnSpeed < 40) {
                                turnSpeed += 3 + (collided ? 15 : 0);
                            }
                            speedTicks = 0;
                        }
                    }
                    // The loop never sleeps and only yields between frames, so its pace depends on
                    // how long each frame takes.
                    try {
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
     * Moves curtainHeight by 2 toward 66 when up is true, or toward 0 otherwise. On reaching the end it
     * clamps, clears transition and returns true.
     */
    public boolean slideTransition(boolean up) {
        boolean reached = false;
        if (up) {
            curtainHeight += 2;
            if (curtainHeight >= 66) {
                curtainHeight = 66;
                reached = true;
                transition = 0;
            }
        } else {
            curtainHeight -= 2;
            // Clamping lets odd start values end exactly at 0. For example, 1 becomes -1 and is
            // then set to 0.
            if (curtainHeight <= 0) {
                curtainHeight = 0;
                reached = true;
                transition = 0;
            }
        }
        return reached;
    }

    /**
     * Moves actor index diagonally by delta in both coordinates, with side choosing the signs. For
     * example, side 1 with delta 3 takes (10, 10) to (13, 13), and side 0 takes it to (13, 7).
     */
    private void moveObject(int side, int index, int delta) {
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
