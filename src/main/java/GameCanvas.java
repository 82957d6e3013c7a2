/*
 * Runs a two-mode game on a 208 x 208 full-screen canvas: an outdoor scene (mazeMode 0) of
 * projected billboards and clipped quad faces, and a ray-cast tile maze (mazeMode 1) with doors,
 * pickups, enemies and projectiles. The constructor decodes palette-indexed resource sheets into
 * pixel arrays and images, and run() drives a loop on the game thread that executes the command
 * queued in pendingCommand, steps the curtain and fade transitions, updates the player, enemies,
 * projectiles and doors, and requests repaints. Key callbacks mostly set held-key flags or queue a
 * command with a transition, which the loop consumes later. paint() draws from the state the loop
 * leaves, either straight to the screen or once into backBuffer and then from it, as bufferState
 * selects. Buffers are built per mode or level and dropped with null assignments and System.gc()
 * before the next set is built, and level progress is kept in a one-record RecordStore.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Full-screen canvas that runs as a Runnable and holds the game's tables, level state and cached
 * images. The sine and tangent tables use 4096 = 1.0 fixed point.
 */
public class GameCanvas extends FullCanvas implements Runnable
{
    /** Fill colours of the eight faces, indexed by face */
    private static final int[] palette = {-1384932, -1524961, -1524961, -3827454, -1384932, -3827454, -1524961, -8487403};
    private byte menuSelection = -1;
    /**
     * Distance from the eye to the projection plane. projectPoint divides by (projectionDistance
     * << 12) + z, so a point at view z 0 is drawn at one pixel per world unit, and both clippers
     * put their near plane at z = -projectionDistance plus a small margin.
     */
    public int projectionDistance = 176;
    /**
     * Slot 0 holds the outdoor billboard image, which drawBillboard samples with a row stride of
     * 96 pixels.
     */
    public short[][] billboardPixels;
    /**
     * Slot 0 holds the sky strip, 128 pixels wide, that loadResources turns into images[6];
     * drawBackground paints a flat colour instead while this is null.
     */
    public short[][] skyPixels;
    public int horizonDepth;
    /**
     * Source size of the billboard image; drawBillboard derives its scale step from the height and
     * its drawn width from this width.
     */
    public int billboardWidth;
    public int billboardHeight;
    // ---- world objects ----
    public Sprite[] billboards;
    /**
     * Normals of the view planes. startOutdoorScene fills slots 0 to 2, the near plane and two
     * side planes symmetric in x, and both clippers loop over exactly those three.
     */
    public Sprite[] clipNormals;
    /**
     * The 20 face corners. moveAndCollide reloads them from worldPoints rows 15 to 34 on every
     * call and moves them into view space, and faceIndices refers to them by index.
     */
    public Sprite[] faceVertices;
    // Each face: four vertex indices into faceVertices, then the face plane from updateFaces()
    public int[][] faceIndices;
    /**
     * Set by clipPolygon when a plane keeps any vertex of a face and cleared when a plane empties
     * it; renderScene reads entry 1 to decide whether faces 4 to 7 follow face 1.
     */
    private boolean[] faceVisible;
    /**
     * Set by clipPolygon when an edge of the face crosses one of the planes.
     */
    private boolean[] faceClipped;
    /**
     * Shared working vertex list: drawFace clears it, clipPolygon leaves its clipped output in it,
     * and drawFace then projects what is left.
     */
    public Vector polygon;
    /**
     * Billboards that survive clipPoints for the current frame; renderScene clears it before each
     * clip.
     */
    public Vector visibleBillboards;
    /**
     * Horizontal scroll of the sky tile in pixels, kept in 0..127 and moved 3 per turning frame.
     */
    public int skyOffset;
    /* Scroll offset of the side panels. */
    public int curtainHeight;
    private boolean[] hitFlags;
    /**
     * Set on the first frame the player rests at the docking point; the switch to the maze is
     * queued on a later frame while it is set.
     */
    private boolean docked;
    // ---- player ----
    private int heading = 0;
    // ---- screen dimensions ----
    private int screenWidth;
    /**
     * Fixed at 128. updateProjectiles uses it to place projectiles vertically and
     * drawMazeBackground to find where the floor fill starts.
     */
    private int centerY;
    private int screenHeight;
    /**
     * Player position. Outdoors x and z stay within ±2500; in the maze both are relative to the
     * map centre at 128 units per cell, with rows growing as worldZ falls.
     */
    private int worldX = 0;
    private int worldZ = 0;
    /**
     * Base texture id of each overlay, read from the map two per byte; loadMap paints overlay j
     * over wallTextures[overlayBases[j]] into wallTextures[10 + j].
     */
    private byte[] overlayBases;
    /**
     * Index into swayOffsets and swayHeights; updatePlayer advances it on each frame the player
     * moved and wraps it at the table length.
     */
    private short swayIndex;
    /* The weapon in hand (0, 1 or 2), also the index of its HUD image. */
    private byte weapon;
    /**
     * Weapon slot just unlocked by a pickup that outranks the current weapon, or -1; it is
     * consumed when the lowering animation of weaponState 2 ends.
     */
    private byte pendingWeapon;
    /**
     * Rounds available to weapon 1, kept equal to ammo[1] + ammo[4] by the code that changes
     * either.
     */
    private short ammoLeft;
    /**
     * Animation offsets that drawWeapon adds to the weapon's resting position; updatePlayer moves
     * them through each attack or switch sequence.
     */
    private short weaponOffsetY;
    private short weaponOffsetX;
    /**
     * Time of the last accepted fire; a new fire is taken only once 800 ms have passed since it.
     */
    private long lastActionTime;
    /**
     * Offset at which the weapon is fully lowered, equal to the weaponHeight that cycleWeapon set.
     */
    private int weaponLoweredY;
    /**
     * Weapon animation state: 0 idle, 1 attack sequence, 2 lowering before a switch, 3 raising
     * after it.
     */
    private byte weaponState;
    /* How the level ended: 1 won, -1 lost. */
    private byte levelOutcome;
    /**
     * Flipped by KEY_NUM9 on the menu screens.
     */
    private boolean pauseState;
    public int stepAngle;
    /**
     * DirectGraphics for the screen, obtained in the first paint call and used by the helpers that
     * draw glyphs, the cursor, overlays and the map.
     */
    public DirectGraphics directGraphics;
    /* The height of the bottom bar, in pixels. */
    private byte bottomBarHeight;
    /**
     * Extra rows, 15, between the top bar at row 36 and the top of the drawn view, used by paint,
     * drawHud and the view corners.
     */
    private byte horizonShift;
    /**
     * Map cell the player stands in, from tileIndexAt; region, pickup, map and blast code read it.
     */
    private short currentTile;
    /**
     * Size of the current weapon frame; for weapon 2 updatePlayer changes it with weaponFrame.
     */
    public int weaponWidth;
    public int weaponHeight;
    /**
     * Alpha of the red hit overlay: 127 after a hit, lowered by 20 per loop pass, and -1 when no
     * flash is running.
     */
    public byte hitFlash;
    /**
     * Width of the menu cursor glyph; drawCursor draws it one row shorter than wide.
     */
    public int cursorSize;
    public byte loadPhase;
    public int scoreShow = 0;
    public int frameMult = 0;
    // ---- input flags ----
    private byte moveKey;
    private byte turnKey;
    private byte strafeKey;
    private byte fireKey;
    /**
     * Counter advanced by 20 per loop pass and wrapped at 100; weapon 0's attack waits for it to
     * reach 30 and then resets it.
     */
    private int loopTicks;
    /**
     * Speeds in units or degrees per frame: set when a key is pressed, zeroed when it is released,
     * and raised over time by the run loop in the maze.
     */
    private int turnSpeed;
    private int moveSpeed;
    /**
     * Set when moveInMaze had to push the player out of a wall or clear of an edge on the last
     * move, which makes the run loop raise turnSpeed faster.
     */
    private boolean pushedOffWall = false;
    /**
     * Maze size in cells from the map file; cells are indexed row * mapWidth + column, and every
     * per-cell array has mapWidth * mapHeight entries.
     */
    public int mapWidth;
    public int mapHeight;
    public byte doorCount;
    // ---- resources ----
    private short[][] pixelSheets;
    /**
     * Per-cell type from the map: non-negative values are walls with four packed face textures,
     * and negative values are -1 floor, -3 pickup element, -15 door, -20 enemy and -40 animated
     * element.
     */
    public int[] tileTypes;
    /**
     * Pixel buffer 208 pixels wide; in the maze drawWallColumn writes the walls into it and paint
     * draws 98 rows of it.
     */
    public short[] mazePixels;
    /**
     * 32 x 32 textures by id, stored row by row. Entries 10 to 14 are left blank by loadResources
     * and rebuilt for each map by mergeTextures.
     */
    public short[][] wallTextures;
    public short[][] overlayTextures;
    /**
     * Weapon bob tables, 16 entries each, stepped through by swayIndex while the player moves.
     */
    public short[] swayOffsets;
    public short[] swayHeights;
    /**
     * Damage of weapons 0, 1 and 2 in slot [w][0]; attackMonsters reads it for weapons 0 and 2
     * only.
     */
    public short[][] weaponDamage;
    /**
     * Ownership per weapon slot: -1 locked, any other value owned; slot 0 starts owned.
     */
    public byte[] weaponOwned;
    /**
     * Per-column buffers are indexed 0..103 (column i + 52); columnDepths holds each column's wall
     * depth for sprite occlusion.
     */
    public short[] columnHeights;
    public short[] columnDepths;
    /**
     * Texture column, 0 to 31, hit by each ray.
     */
    public short[] columnTexX;
    /**
     * Texture id hit by each ray, read by drawWallColumns.
     */
    public byte[] columnTextures;
    /**
     * Per-door arrays indexed through cellEntityIds: doorStates is 8 closed, 1 opening, 2 open, 4
     * closing; doorOffsets runs from 64 closed to 0 open; doorHoldTimers counts down the open
     * time; doorTextures is the wall texture drawn.
     */
    public byte[] doorHoldTimers;
    public byte[] doorOffsets;
    public byte[] doorStates;
    public byte[] doorTextures;
    /**
     * Size of the parallel element arrays. loadMap adds enemyCount to it, and updateEnemies grows
     * it by one for each item an enemy drops.
     */
    public byte elementCount;
    /**
     * Width and height of each element type's sprite, types 0 to 7.
     */
    public byte[][] spriteSizes;
    /**
     * Element type per element, or -1 once it is consumed or dead; projectElements skips type 8
     * and -1.
     */
    public byte[] elementTypes;
    /**
     * Cell of each element, updated as enemies move.
     */
    public short[] elementTiles;
    /**
     * Indices of elements drawn this frame, sorted far to near, with -1 after the last listed
     * entry.
     */
    public short[] visibleElements;
    /**
     * Indices into projectiles for the projectiles drawn this frame, -1 in unused slots.
     */
    public short[] visibleProjectiles;
    /**
     * Row 0 holds x and row 1 holds y of each element, centre-relative like worldX and worldZ.
     */
    public short[][] elementPositions;
    /**
     * Per element draw data: [0] centre column, [1] drawn width, [3] top row offset in the view.
     */
    public int[][] elementDraw;
    private short[][][] decorationFrames;
    /**
     * Current position in frameSeqA or frameSeqB for each animated element.
     */
    private byte[] decorationSteps;
    /**
     * Element index of each animated slot.
     */
    private byte[] decorationElements;
    /**
     * Frame orders for animated element types 6 and 7; drawItem reads the frame number from them.
     */
    private byte[] frameSeqA;
    private byte[] frameSeqB;
    private byte decorationCount;
    /**
     * Per cell: door index on -15 cells, enemy index on -20, element index on -3 and animated slot
     * on -40.
     */
    public byte[] cellEntityIds;
    /**
     * Degrees per screen column times 1024: 90 * 1024 / 443 is about 208, so the ±45 degree cone
     * spans the screen's 208 columns.
     */
    public int pixelAngle;
    /**
     * Ray step in 1/1024 degree, twice pixelAngle, because castView casts one ray per two screen
     * columns; 104 rays of 886 cover about 90 * 1024.
     */
    public int rayAngleStep;
    /**
     * View depth of each element for the current frame, the sort key and the occlusion test value.
     */
    public short[] elementDepths;
    /**
     * Drawn height of each element in pixels for the current frame.
     */
    public short[] elementScales;
    /**
     * Static sprites of element types 0 to 5.
     */
    public short[][] itemSprites;
    /**
     * Three 10 x 10 animation frames for projectiles.
     */
    public short[][] projectileSprites;
    /**
     * Five projectile slots, null when free. Each holds 18 shorts: [0..1] start, [2..3] target,
     * [4..5] current position, [6..7] per-step move, [8] steps taken, [9] step total, [10] height,
     * [11] width, [12] depth, [13] screen y, [14] screen x, [15] frame, [16] shooter, [17] heading
     * at firing.
     */
    public short[][] projectiles;
    public byte enemyCount;
    /**
     * Element index of each enemy.
     */
    public short[] enemyIdx;
    public byte[][] enemyFrameSizes;
    /**
     * Enemy frames as [element type][frame], one tinted copy of the sheet per type 0 to 4.
     */
    public short[][][] enemySprites;
    /**
     * Per enemy: [0] health, [1] damage dealt, [2] step size, [3] attack period in tenths of a
     * second, [4] direction 0..3, [5] seen this pass, [6] hit flag, [8] parked kind, [9] tick
     * count, [10] bearing, [11] distance, [12] region, [13] close-range flag, [14] score value.
     */
    public short[][] enemyStats;
    /**
     * Start time of each enemy's current attack period.
     */
    public long[] enemyTimes;
    /**
     * Behaviour and frame state of each enemy: below 2 attack frames, 2 to 17 walking frames, 18
     * to 21 dying, 22 dead.
     */
    private byte[] enemyKinds;
    /**
     * Type 4 enemies left to defeat; a new game sets it to 2, and the last one ends the game.
     */
    private byte bossesLeft;
    /**
     * Frames of the weapon in hand as 4444 ARGB pixels.
     */
    public short[][] weaponPixels;
    /**
     * Slot 0 holds three ammo digit codes and slot 1 the level banner, or null once the banner
     * time is over.
     */
    private byte[][] messageText;
    private short[] cursorPositions;
    private byte[][] continueLabels;
    /**
     * The view quad as a row of x values and a row of y values, used for the hit, calm, fade and
     * darkening overlays.
     */
    private int[][] viewCorners;
    private int[][] screenCorners;
    private byte[][] summaryText;
    /**
     * Offsets into /g.s for each texture; entry 0 is also the palette end passed to loadSprites.
     */
    private int[] textureOffsets;
    private int[] weaponOffsets;
    private int[] menuImageOffsets;
    private int[] outdoorImageOffsets;
    /**
     * 0 menus, 1 playing, 2 end-of-level fade.
     */
    private int gameMode;
    /**
     * Which branch paint takes: 0 menu screens, 1 in-game screens.
     */
    private int screenKind = -1;
    private short health;
    private long startTime;
    /**
     * Milliseconds of play in the current level, updated from startTime on every loop pass during
     * play.
     */
    private int elapsed;
    /* Selected menu index. */
    private byte menuCursor;
    /**
     * Menu page paint shows: -1 the list, -2 the backdrop, -3 stats, -4 continue, 2 and 3
     * submenus; -5 is set while a level loads.
     */
    private byte overlayState;
    /**
     * Command queued for the run loop, or -1 when nothing is queued; -5 marks a finished command
     * waiting for its curtain, and lower values pick a case in runPendingCommand.
     */
    private byte pendingCommand = -1;
    /**
     * Curtain step requested: 6 slides the panels out, 7 slides them in, 0 none.
     */
    private byte transition;
    /**
     * True while a level is loaded that the menu can resume without the save.
     */
    private boolean gameInMemory;
    /**
     * Level index; stage 7 is the final stage, where summaries switch to game totals and the save
     * is removed.
     */
    private byte stage = 0;
    /**
     * ARGB colour of the hit, calm and end-of-level overlay.
     */
    private int overlayColor;
    private int fadeDirection;
    private byte fadeLevel;
    /**
     * 0 for the outdoor scene, 1 for the ray-cast maze; movement, speeds and drawing all branch on
     * it.
     */
    private int mazeMode;
    /**
     * Outdoor scene coordinates: rows 0 to 14 are billboard positions, rows 15 to 34 face corners.
     */
    private short[][] worldPoints;
    private byte[] textureIds;
    /**
     * Per direction, the x and y offset of the point an enemy tests ahead of itself.
     */
    private byte[][] probeOffsets;
    /**
     * Counters for the current level, shown on the stats page before stage 7.
     */
    private short levelScore;
    private short levelItems;
    private short levelKills;
    /**
     * Counters over the whole game, shown on the stats page at stage 7.
     */
    private short totalScore;
    private short totalItems;
    private short totalKills;
    /**
     * Set when any element or projectile lies in the view cone; paint skips drawElements while it
     * is false.
     */
    private boolean elementsInView;
    private byte spriteFrame;
    /**
     * Lives left; -10 lowers it and it is below 0 after the last one.
     */
    private byte lives;
    private byte spritePhase;
    private byte spriteLeft;
    private byte spriteRight;
    /**
     * Screen images: 0 top bar, 1 and 2 side panels, 3 bottom bar, 4, 5 and 7 menu pages, 6 sky
     * tile.
     */
    private Image[] images;
    /**
     * One strip per weapon, drawn by drawHud as hudImages[weapon].
     */
    private Image[] hudImages;
    /**
     * Health bar icon in slot 0 and one bar segment in slot 1.
     */
    private Image[] healthBarImages;
    /**
     * State of the key sequence in handleGameKey: slots 0 and 1 hold the expected star and pound
     * keys, slots 2 and 3 collect two digit keys.
     */
    private byte[] cheatBuffer;
    private byte cheatStep;
    // --- GAME STATE --
    /* Whether the translucent overlay is drawn. */
    private boolean fading = false;
    /**
     * Cleared while the player is in the docking area, which makes move keys do nothing.
     */
    private boolean moveAllowed = false;
    private boolean debugMode;
    private boolean hasWeakEnemy;
    private boolean hasBoss;
    /**
     * Element index to ammo amount for items dropped by enemies; applyPickup uses the stored
     * amount once.
     */
    private Hashtable storedAmmo;
    /**
     * Cell index to door index for door cells that an enemy or dropped item currently covers, so
     * the door can be put back.
     */
    private Hashtable coveredDoors;
    private byte[] endingTitle;
    private byte[] endingHeading;
    /* Text drawn below the title. */
    private String message;
    /**
     * Play time in milliseconds summed over finished levels.
     */
    private long totalTime;
    /* The off-screen buffer on which scenes are drawn. */
    private Image backBuffer;
    /* The graphics object corresponding to 'backBuffer'. */
    private Graphics backGraphics;
    /* Direct graphics for 'backBuffer'. */
    private DirectGraphics backDirect;
    /* 0: draw directly to the screen, positive: render into 'backBuffer', negative: show 'backBuffer'. */
    private byte bufferState;
    /* Splash screen; while set, nothing else is drawn. */
    private Image splashImage;
    /**
     * Milliseconds the splash image stays before the loop starts.
     */
    private int splashDelay = 1700;
    private byte[][] titleTexts;
    /**
     * Width and height of weapon 2's three frames.
     */
    private byte[][] weaponFrameSizes;
    private byte weaponFrame;
    private byte weaponFrameStep;
    private Image[][] frameImages;
    /**
     * Ammo values: [0] weapon 1 damage, [1] loaded rounds, [2] cap on [1], [3] cap on [4], [4]
     * reserve.
     */
    private byte[] ammo;
    private Image backdrop;
    /**
     * Three corner sprites and their sizes; currentBank picks the one paint draws at the bottom
     * left.
     */
    private short[][] bankSprites;
    private byte[][] bankSizes;
    private byte currentBank;
    /**
     * While set, the next fire starts the blast sequence instead of an attack.
     */
    private boolean powerUpCharged;
    /**
     * When set, the charge and the calm are not cleared after use or timeout.
     */
    private boolean permanentEffect;
    /**
     * Time at which the calm ends, or -1; while set, enemies stop chasing, their attack cycle
     * stays frozen and the calm overlay is drawn.
     */
    private long calmUntil;
    /**
     * Shake sequence: shakeTicks counts the 14 passes, shakePhase and shakeOffset swing each pass,
     * and shakeX and shakeY offset the maze drawing.
     */
    private byte shakeTicks;
    private byte shakePhase;
    private byte shakeOffset;
    private boolean shakeRising;
    private byte shakeX;
    private byte shakeY;
    /**
     * Connected area number per cell from labelRegions, or -2 for cells outside any area; an enemy
     * chases only when its area matches the player's.
     */
    private byte[] cellRegions;
    private RecordStore recordStore = null;
    /**
     * Time at which the level banner is removed, or -1 when none is shown.
     */
    private long hintTime;
    private boolean mapOpen;
    /**
     * Per cell for the map view: 0 unvisited, -1 reached floor, -2 blocking cell seen, -3 type 8
     * element, -15 door.
     */
    private byte[] mapMarks;
    /**
     * Top-left cell of the 11 x 11 map window.
     */
    private short mapCorner;
    /**
     * tan for 0 to 180 degrees in 4096 fixed point, with 0 at index 90; built only for the maze.
     */
    public int[] tanTable;
    public short[] sinTable;
    /**
     * Per-cell ray steps for castView: 128 / tan at 1..89 and 128 * tan(angle - 90) at 91..179.
     */
    public int[] slopeTable;
    public short[] quarterSine;
    public short[] atanTable;
    /**
     * 4 x 4 matrix in 4096 fixed point; transform reads rows 0 to 3 of columns 0 and 2.
     */
    public int[][] rotation;
    /**
     * Per scaled wall height, the texture row for each drawn row pair, from buildSampleRows.
     */
    public byte[][] sampleRows;
    /**
     * 1/sin and 1/cos for 0 to 90 degrees with 8 fraction bits, used by castView to turn axis
     * distances into ray lengths.
     */
    public short[] invSinTable;
    public short[] invCosTable;

    public GameCanvas()
    {
        // The screen is 208 x 208; centerY is fixed at 128 rather than half the height.
        screenWidth = 208; centerY = 128; screenHeight = 208;
        permanentEffect = false;
        // pixelAngle and rayAngleStep set the column and ray spacing; stepAngle is set here only.
        stepAngle   = 32;  pixelAngle = 443; rayAngleStep = 886;
        // buildSineTable must run first, since cosLookup and every transform read sinTable.
        buildSineTable(); curtainHeight = 0; mazeMode = 0;

        // Texture offsets within /g.s; entry 0 doubles as the palette end for every texture load.
        textureOffsets = new int[] { 279, 1307, 2335, 3363, 4391, 5419, 6447, 7475, 8503, 9531, 10559, 11587, 12615, 13643, 14671 };
        menuImageOffsets = new int[] { 5, 26841, 53677 };

        int[] uiSheetOffsets = { 31, 191, 316, 365, 909, 3937, 6229, 8521, 10813, 11048, 11385 };
        weaponOffsets        = new int[] { 145, 3919, 17839 };
        outdoorImageOffsets = new int[] { 101, 8937 };

        frameSeqA = new byte[] { 0, 1, 2, 0, 3, 4 };
        frameSeqB  = new byte[] { 0, 1, 2 };
        images = new Image[8];

        hudImages = new Image[3]; bankSprites = new short[3][];
        bankSizes = new byte[3][2];
        healthBarImages = new Image[2];

        // Only slots filled by copyRows, or loaded with allocate off, need arrays up front; slot
        // 11 is loaded below with allocate false, so it is sized here.
        pixelSheets = new short[15][];
        pixelSheets[0]  = new short[7488];
        pixelSheets[1]  = new short[13416];
        pixelSheets[2]  = new short[13416];
        pixelSheets[3]  = new short[8944];
        pixelSheets[11] = new short[3108];

        short[][] frameSheet = new short[1][];
        // /z.s is one 208-wide sheet. copyRows then cuts the 208 x 36 top bar from row 0, two 104
        // x 129 side panels side by side from row 36, and the 208 x 43 bottom bar from row 165.
        loadSprites("/z.s", 33, 33, frameSheet, 0, 1, -1, 0, true, false);
        copyRows(frameSheet[0], pixelSheets[0], 0,     208, 208);
        copyRows(frameSheet[0], pixelSheets[1], 208*36,  104, 208);
        copyRows(frameSheet[0], pixelSheets[2], 208*36 + 104,  104, 208);
        copyRows(frameSheet[0], pixelSheets[3], 165*208,  208, 208);

        frameSheet = null;  // release the /z.s sheet

        // Width and height of each corner sprite; paint draws bankSprites[currentBank] with these
        // sizes.
        bankSizes[0][0] = 33; bankSizes[0][1] = 7;
        bankSizes[1][0] = 37; bankSizes[1][1] = 9;
        bankSizes[2][0] = 44; bankSizes[2][1] = 7;

        currentBank = 1;

        try
        {
            // All eleven loads read /p.s with the same palette end, uiSheetOffsets[0]; the first
            // image sits right after the palette, so its skip is zero.
            loadSprites("/p.s", uiSheetOffsets[0], uiSheetOffsets[0], pixelSheets,     7, 1, -1, 0, true,  false);
            loadSprites("/p.s", uiSheetOffsets[0], uiSheetOffsets[1], pixelSheets,     8, 1, -1, 0, true,  false);
            loadSprites("/p.s", uiSheetOffsets[0], uiSheetOffsets[2], pixelSheets,     9, 1, -1, 0, true,  false);
            loadSprites("/p.s", uiSheetOffsets[0], uiSheetOffsets[3], pixelSheets,    10, 1, -1, 0, true,  false);
            loadSprites("/p.s", uiSheetOffsets[0], uiSheetOffsets[4], pixelSheets,    11, 1, -1, 0, false, false);
            loadSprites("/p.s", uiSheetOffsets[0], uiSheetOffsets[5], pixelSheets,    12, 1, -1, 0, true,  false);
            loadSprites("/p.s", uiSheetOffsets[0], uiSheetOffsets[6], pixelSheets,    13, 1, -1, 0, true,  false);
            loadSprites("/p.s", uiSheetOffsets[0], uiSheetOffsets[7], pixelSheets,    14, 1, -1, 0, true,  false);
            loadSprites("/p.s", uiSheetOffsets[0], uiSheetOffsets[8], bankSprites, 0, 1, -1, 0, true, false);
            loadSprites("/p.s", uiSheetOffsets[0], uiSheetOffsets[9], bankSprites, 1, 1, -1, 0, true, false);
            loadSprites("/p.s", uiSheetOffsets[0], uiSheetOffsets[10],bankSprites, 2, 1, -1, 0, true, false);

            System.gc();

            bottomBarHeight = 43; cursorSize = 13; horizonShift = 15;

            // Each sheet is drawn into an opaque image of its size so that paint can use drawImage
            // and the pixel array can be dropped below.
            images[0] = DirectUtils.createImage(208, 36, 0xFF000000);
            DirectUtils.getDirectGraphics(images[0].getGraphics())
                    .drawPixels(pixelSheets[0], false, 0, 208, 0, 0, 208, 36, 0, DirectGraphics.TYPE_USHORT_444_RGB);

            images[1] = DirectUtils.createImage(104, 129, 0xFF000000);
            DirectUtils.getDirectGraphics(images[1].getGraphics())
                    .drawPixels(pixelSheets[1], false, 0, 104, 0, 0, 104, 129, 0, DirectGraphics.TYPE_USHORT_444_RGB);

            images[2] = DirectUtils.createImage(104, 129, 0xFF000000);
            DirectUtils.getDirectGraphics(images[2].getGraphics())
                    .drawPixels(pixelSheets[2], false, 0, 104, 0, 0, 104, 129, 0, DirectGraphics.TYPE_USHORT_444_RGB);

            images[3] = DirectUtils.createImage(208, 43, 0xFF000000);
            DirectUtils.getDirectGraphics(images[3].getGraphics())
                    .drawPixels(pixelSheets[3], false, 0, 208, 0, 0, 208, 43, 0, DirectGraphics.TYPE_USHORT_444_RGB);

            healthBarImages[0] = DirectUtils.createImage(12, 12, 0xFF000000);
            DirectUtils.getDirectGraphics(healthBarImages[0].getGraphics())
                    .drawPixels(pixelSheets[8],  false, 0, 11, 0, 0, 11, 11, 0, DirectGraphics.TYPE_USHORT_444_RGB);

            healthBarImages[1] = DirectUtils.createImage(5, 9, 0xFF000000);
            DirectUtils.getDirectGraphics(healthBarImages[1].getGraphics())
                    .drawPixels(pixelSheets[9],  false, 0, 5, 0, 0, 5, 9, 0, DirectGraphics.TYPE_USHORT_444_RGB);

            // hudImages is indexed by weapon, so sheets 12, 14 and 13 become the strips of weapons
            // 0, 1 and 2.
            hudImages[0] = DirectUtils.createImage(208, 11, 0xFF000000);
            DirectUtils.getDirectGraphics(hudImages[0].getGraphics())
                    .drawPixels(pixelSheets[12], false, 0, 208, 0, 0, 208, 11, 0, DirectGraphics.TYPE_USHORT_444_RGB);

            hudImages[1] = DirectUtils.createImage(208, 11, 0xFF000000);
            DirectUtils.getDirectGraphics(hudImages[1].getGraphics())
                    .drawPixels(pixelSheets[14], false, 0, 208, 0, 0, 208, 11, 0, DirectGraphics.TYPE_USHORT_444_RGB);

            hudImages[2] = DirectUtils.createImage(208, 11, 0xFF000000);
            DirectUtils.getDirectGraphics(hudImages[2].getGraphics())
                    .drawPixels(pixelSheets[13], false, 0, 208, 0, 0, 208, 11, 0, DirectGraphics.TYPE_USHORT_444_RGB);
        }
        catch (Exception e)
        {
            // A failure here only prints; the images not yet created stay null.
            e.printStackTrace();
            System.out.println("!!!");
        }

        // These pixel arrays are dropped once drawn into images. Entries 7, 10 and 11 and
        // bankSprites are kept.
        pixelSheets[0] = pixelSheets[1] = pixelSheets[2] = pixelSheets[3] =
        pixelSheets[8] = pixelSheets[9] =
        pixelSheets[12] = pixelSheets[13] = pixelSheets[14] = null;

        // The backdrop is shown first, on overlayState -2.
        loadBackdrop();
        // Starts on the menu screen at the backdrop page; a key there queues -12, which loads the
        // menu images.
        gameMode = 0; overlayState = -2; screenKind = 0;
        gameInMemory = false;

        // screen corners: row 0 holds x, row 1 holds y
        screenCorners  = new int[2][4];
        screenCorners[0][0] = 0;        screenCorners[0][1] = screenWidth;
        screenCorners[0][2] = screenWidth; screenCorners[0][3] = 0;
        screenCorners[1][0] = 0;        screenCorners[1][1] = 0;
        screenCorners[1][2] = screenHeight; screenCorners[1][3] = screenHeight;

        // The sequence begins with star then pound; slots 2 and 3 are overwritten by the digits
        // typed.
        cheatBuffer = new byte[5];
        cheatBuffer[0] = KEY_STAR; cheatBuffer[1] = KEY_POUND; cheatBuffer[2] = 0;
        cheatBuffer[3] = 0;  cheatBuffer[4] = KEY_POUND;
        cheatStep   = 0;
        pauseState  = true;

        titleTexts = new byte[2][];
        titleTexts[0] = new byte[] { 18, 14, 20, 13, 3, 42, 14, 13 };
        titleTexts[1] = new byte[] { 18, 14, 20, 13, 3, 42, 14, 5, 5 };

        try
        {
            // A failure to create the buffer is swallowed, leaving backBuffer null.
            backBuffer   = Image.createImage(screenWidth, screenHeight);
            backGraphics = backBuffer.getGraphics();
            backDirect   = DirectUtils.getDirectGraphics(backGraphics);
        }
        catch (Exception ignored) {}

        weaponFrameSizes = new byte[][] { {27, 98}, {39, 96}, {76, 76} };
        frameImages = new Image[3][];

        System.gc();
        // loadResources allocates viewCorners, which buildSummaryText writes, so it must run
        // first.
        loadResources(); buildSummaryText();
        // While splashImage is set, keys are ignored and paint draws only the splash; run clears
        // it after splashDelay.
        try { splashImage = Image.createImage("/logo.png"); }
        catch (Exception ignored) {}
    }

    // Builds the full 360-entry sine table (fixed point, 4096 = 1.0) from the quarter wave.
    public void buildSineTable()
    {
        loadQuarterSine();
        sinTable = new short[360];
        for (int i = 0; i < 90; i++)
        {
            sinTable[i] = quarterSine[i];
            // The second quarter mirrors the first, since sin(90 + i) = sin(90 - i); sinTable[90]
            // is quarterSine[90] = 4096.
            sinTable[90 + i] = quarterSine[90 - i];
            // The lower half is the upper half negated, so sinTable[270] is -4096.
            sinTable[180 + i] = (short) -quarterSine[i];
            sinTable[270 + i] = (short) -quarterSine[90 - i];
        }
        // quarterSine is only a source here and is released.
        quarterSine = null;
    }

    /**
     * Loads sin(0) to sin(90) in 4096 fixed point, 91 entries, so quarterSine[90] is 4096 and
     * every index 0..90 is valid.
     */
    private void loadQuarterSine()
    {
        quarterSine = new short[] { 0, 71, 142, 214, 285, 356, 428, 499, 570, 640, 711, 781, 851, 921, 990, 1060, 1129, 1197,
                1265, 1333, 1400, 1467, 1534, 1600, 1665, 1731, 1795, 1859, 1922, 1985, 2047, 2109, 2170, 2230, 2290,
                2349, 2407, 2465, 2521, 2577, 2632, 2687, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183,
                3227, 3271, 3313, 3355, 3395, 3435, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797,
                3823, 3848, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080,
                4086, 4090, 4093, 4095, 4096 };
    }

    /**
     * Drops the maze-only tables; sinTable stays because the outdoor scene and cosLookup use it.
     */
    public void releaseTrigTables()
    {
        tanTable = null;
        slopeTable = null;
        invSinTable = null;
        invCosTable = null;
        atanTable = null;
    }

    /**
     * Builds the maze tables; quarterSine is reloaded because buildSineTable released it.
     */
    public void buildTrigTables()
    {
        loadQuarterSine();
        // 181 entries for 0 to 180 degrees: rising to 234660 at 89, 0 in place of the infinite
        // value at 90, then the negative values of 91 to 179, and 0 at 180.
        tanTable = new int[] { 0, 71, 143, 215, 286, 358, 431, 503, 576, 649, 722, 796, 871, 946, 1021, 1098, 1175, 1252,
                1331, 1410, 1491, 1572, 1655, 1739, 1824, 1910, 1998, 2087, 2178, 2270, 2365, 2461, 2559, 2660, 2763,
                2868, 2976, 3087, 3200, 3317, 3437, 3561, 3688, 3820, 3955, 4096, 4242, 4392, 4549, 4712, 4881, 5058,
                5243, 5436, 5638, 5850, 6073, 6307, 6555, 6817, 7094, 7389, 7703, 8039, 8398, 8784, 9200, 9650, 10138,
                10670, 11254, 11896, 12606, 13397, 14284, 15286, 16428, 17742, 19270, 21072, 23230, 25861, 29145, 33359,
                38971, 46817, 58576, 78156, 117294, 234660, 0, -234660, -117294, -78156, -58576, -46817, -38971, -33359,
                -29145, -25861, -23230, -21072, -19270, -17742, -16428, -15286, -14284, -13397, -12606, -11896, -11254,
                -10670, -10138, -9650, -9200, -8784, -8398, -8039, -7703, -7389, -7094, -6817, -6555, -6307, -6073,
                -5850, -5638, -5436, -5243, -5058, -4881, -4712, -4549, -4392, -4242, -4096, -3955, -3820, -3688, -3561,
                -3437, -3317, -3200, -3087, -2976, -2868, -2763, -2660, -2559, -2461, -2365, -2270, -2178, -2087, -1998,
                -1910, -1824, -1739, -1655, -1572, -1491, -1410, -1331, -1252, -1175, -1098, -1021, -946, -871, -796,
                -722, -649, -576, -503, -431, -358, -286, -215, -143, -71, 0 };
        // Entries 1 to 89 are 128 / tan(i) with the 12 fraction bits removed: 524288 = 128 << 12,
        // so at 45 degrees 524288 / 4096 = 128, one cell of x per cell of y. Entries 0 and 90 stay
        // 0.
        slopeTable = new int[181];
        for (int i = 1; i < 90; i++)
        {
            slopeTable[i] = 524288 / tanTable[i];
        }
        // Entries 91 to 179 are 128 * tan(i - 90); at 135 this is 128 * 4096 >> 12 = 128.
        for (int i = 91; i < 180; i++)
        {
            slopeTable[i] = 128 * tanTable[i - 90] >> 12;
        }
        slopeTable[180] = 0;
        invSinTable = new short[91];
        // 1048576 = 256 * 4096, so each entry is 1/sin with 8 fraction bits; at 30 degrees 1048576
        // / 2047 = 512, that is 2.0. Entry 0 stays 0.
        for (int i = 1; i < invSinTable.length; i++)
        {
            invSinTable[i] = (short) (1048576 / quarterSine[i]);
        }
        invCosTable = new short[91];
        // The loop stops before 90, so invCosTable[90] stays 0; at 0 degrees cosLookup is 4096,
        // giving 256.
        for (int i = 0; i < invSinTable.length - 1; i++)
        {
            invCosTable[i] = (short) (1048576 / cosLookup(i));
        }
        buildAtanTable();
        quarterSine = null;
    }

    // Maps a ratio scaled to 0..1024 onto an angle of 0..45 degrees.
    public void buildAtanTable()
    {
        int angle = 0;
        // steps[k] is tan(k) scaled by 1024 for k = 0 to 45. Each ratio gets the largest k whose
        // step it has reached, and steps differ by at least 18, so one increment per ratio keeps
        // up. Ratio 512 lies between steps[26] = 499 and steps[27] = 522, giving 26.
        short[] steps = { 0, 18, 36, 54, 72, 90, 108, 126, 144, 162, 181, 199, 218, 236, 255, 274, 294, 313, 333, 353, 373,
                393, 414, 435, 456, 477, 499, 522, 544, 568, 591, 615, 640, 665, 691, 717, 744, 772, 800, 829, 859, 890,
                922, 955, 989, 1024 };
        atanTable = new short[1025];
        for (int ratio = 0; ratio <= 1024; ratio++)
        {
            if (ratio >= steps[angle + 1])
            {
                angle++;
            }
            atanTable[ratio] = (short) angle;
        }
    }

    // Precomputes source column indices for every scaled size between minSize and maxSize.
    public void buildSampleRows(int minSize, int maxSize, int srcSize)
    {
        // One row per even size from minSize to maxSize; for 12..220 that is 105 rows, and row r
        // serves size minSize + 2r.
        int rows = (maxSize - minSize >> 1) + 1;
        byte[] scratch = new byte[(rows << 1) + 12];
        int count = 0;
        int skipped = 0;
        sampleRows = new byte[rows][];
        for (int r = 0; r < rows; r++)
        {
            // For each output position, the source index is col * srcSize / size; positions past
            // the source end get -1, and only the first 98 valid ones are counted.
            for (int col = 0; col < (rows << 1) + 12; col++)
            {
                int src = col * srcSize / ((r << 1) + minSize);
                if (src < srcSize)
                {
                    scratch[col] = (byte) src;
                    if (count < 98)
                    {
                        count++;
                    }
                    else
                    {
                        skipped++;
                    }
                }
                else
                {
                    scratch[col] = -1;
                }
            }
            // Sizes above 98 keep only a middle band of 98 entries: skipped counts the extra valid
            // positions, and after taking off 2 the copy starts at half of it. For size 120 that
            // is 22 extra, then 20, so source positions 10 to 107 are kept.
            if (skipped != 0)
            {
                skipped -= 2;
            }
            sampleRows[r] = new byte[count];
            int col = 0;
            int src = skipped >> 1;
            while (col < count)
            {
                sampleRows[r][col] = scratch[src];
                col++;
                src++;
            }
            count = 0;
            skipped = 0;
        }
    }

    // Folds an angle in 0..359 into 0..90.
    public int foldAngle(int angle)
    {
        // For example 120 becomes 60, 200 becomes 20 and 300 becomes 60, so tables indexed 0..90
        // serve every quadrant; angles below 90 come back unchanged.
        if (angle >= 90 && angle < 180)
        {
            angle = 180 - angle;
        }
        else if (angle >= 180 && angle < 270)
        {
            angle -= 180;
        }
        else if (angle >= 270 && angle < 360)
        {
            angle = 360 - angle;
        }
        return angle;
    }

    /**
     * cos(angle) = sin(90 - angle); angles above 90 are first moved down by 360 so the index stays
     * in 0..359. For 120 the index is 90 + 240 = 330, and sinTable[330] = -2047, cos(120) in fixed
     * point. Input must be 0..359.
     */
    public int cosLookup(int angle)
    {
        if (angle > 90)
        {
            angle -= 360;
        }
        return sinTable[90 - angle];
    }

    // Sets the rotation matrix to a rotation about the vertical axis.
    public void setRotationY(int angle)
    {
        // Only the x and z entries are written, so row 1 and row 3 keep whatever setIdentity or
        // the initial matrix left there.
        int cosValue = cosLookup(angle);
        rotation[0][0] = cosValue;
        rotation[0][2] = sinTable[angle];
        rotation[2][0] = -sinTable[angle];
        rotation[2][2] = cosValue;
    }

    /**
     * Multiplies the point as a row vector by the matrix, using columns 0 and 2 only, so x' = x
     * cos - z sin and z' = x sin + z cos after setRotationY. y is shifted left by 12 so all three
     * outputs carry 12 fraction bits from whole-unit inputs.
     */
    public int[] transform(int[] point, int[][] matrix)
    {
        int[] result = new int[point.length];
        result[0] = point[0] * matrix[0][0] + point[1] * matrix[1][0] + point[2] * matrix[2][0] + matrix[3][0];
        result[1] = point[1] << 12;
        result[2] = point[0] * matrix[0][2] + point[1] * matrix[1][2] + point[2] * matrix[2][2] + matrix[3][2];
        return result;
    }

    /**
     * 4096 on the diagonal is 1.0 in the tables' fixed point.
     */
    public void setIdentity(int[][] matrix)
    {
        for (int row = 0; row < matrix.length; row++)
        {
            for (int col = 0; col < matrix[row].length; col++)
            {
                if (col == row)
                {
                    matrix[row][col] = 4096;
                }
                else
                {
                    matrix[row][col] = 0;
                }
            }
        }
    }

    // Integer square root by Newton's method.
    public int sqrt(long value)
    {
        // Zero and negative inputs return 0, which also keeps the division below away from zero.
        if (value <= 0L)
        {
            return 0;
        }
        // The first estimate is the value itself, at or above the root for any value of 1 or more,
        // so the estimates fall until the first one that does not.
        long guess = value;
        while (true)
        {
            // + binds tighter than >>, so this is (guess + value / guess) / 2. For value 10 the
            // estimates run 10, 5, 3, 3, and 3 is returned. For 8 they run 8, 4, 3, 2, 3, and the
            // floor root 2, the estimate before the one that rises, is returned.
            long next = guess + value / guess >> 1;
            if (next >= guess)
            {
                return (int) guess;
            }
            guess = next;
        }
    }

    // Computes the plane through three points; a negative determinant marks the face as hidden.
    public Sprite computePlane(Sprite[] points, int depth)
    {
        // The three points come in with 12 fraction bits and are reduced to whole units, so the
        // products below stay small.
        int[] pts = new int[9];
        Sprite plane = new Sprite();
        pts[0] = points[0].coords[0] >> 12;
        pts[1] = points[0].coords[1] >> 12;
        pts[2] = points[0].coords[2] >> 12;
        pts[3] = points[1].coords[0] >> 12;
        pts[4] = points[1].coords[1] >> 12;
        pts[5] = points[1].coords[2] >> 12;
        pts[6] = points[2].coords[0] >> 12;
        pts[7] = points[2].coords[1] >> 12;
        pts[8] = points[2].coords[2] >> 12;
        // Cofactors of the 3 x 3 point matrix: coords[0..2] become the face normal and coords[3]
        // the determinant; its sign depends on the winding of the points as seen from the origin,
        // the viewer.
        plane.coords[0] = pts[1] * (pts[5] - pts[8]) - pts[4] * (pts[2] - pts[8]) + pts[7] * (pts[2] - pts[5]);
        plane.coords[1] = -(pts[0] * (pts[5] - pts[8]) - pts[3] * (pts[2] - pts[8]) + pts[6] * (pts[2] - pts[5]));
        plane.coords[2] = pts[0] * (pts[4] - pts[7]) - pts[3] * (pts[1] - pts[7]) + pts[6] * (pts[1] - pts[4]);
        plane.coords[3] = pts[0] * (pts[4] * pts[8] - pts[7] * pts[5]) - pts[3] * (pts[1] * pts[8] - pts[7] * pts[2])
                + pts[6] * (pts[1] * pts[5] - pts[4] * pts[2]);
        if (plane.coords[3] >= 0)
        {
            int length = sqrt((long) plane.coords[0] * plane.coords[0] + (long) plane.coords[1] * plane.coords[1]
                    + (long) plane.coords[2] * plane.coords[2]);
            if (length != 0)
            {
                // The normal and determinant are scaled to a length of 4096.
                plane.coords[0] = (plane.coords[0] << 12) / length;
                plane.coords[1] = (plane.coords[1] << 12) / length;
                plane.coords[2] = (plane.coords[2] << 12) / length;
                plane.coords[3] = (plane.coords[3] << 12) / length;
                try
                {
                    // In updateFaces this is column 6 of faceIndices, which renderScene tests for
                    // >= 0; a normal pointing the other way is forced to -1 so that face is
                    // skipped.
                    if (plane.coords[2] >= 0)
                    {
                        int normLength = sqrt((long) plane.coords[0] * plane.coords[0] + plane.coords[1] * plane.coords[1]
                                + plane.coords[2] * plane.coords[2]);
                        if (normLength != 0)
                        {
                            plane.coords[0] = (plane.coords[2] * depth + plane.coords[3]) / normLength;
                        }
                    }
                    else
                    {
                        plane.coords[0] = -1;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // Midpoint of the first and third points, the quad's diagonal; its ground distance
            // from the viewer becomes the sort depth in coords[3], column 7 of faceIndices.
            pts[0] = pts[0] + pts[6] >> 1;
            pts[1] = pts[1] + pts[7] >> 1;
            pts[2] = pts[2] + pts[8] >> 1;
            plane.coords[3] = distance(pts[0], pts[2]);
            plane.coords[1] = plane.coords[3];
        }
        else
        {
            // Hidden faces get -1 in every facing slot and the same -268435455 sentinel
            // renderScene uses for drawn entries, so they never win the depth search.
            plane = new Sprite(0, 0, 0);
            plane.coords[0] = -1;
            plane.coords[1] = -1;
            plane.coords[2] = -1;
            plane.coords[3] = -268435455;
        }
        return plane;
    }

    /**
     * The squares are summed in int before widening, so dx * dx + dz * dz must stay below 2^31.
     */
    public int distance(int dx, int dz)
    {
        return sqrt(dx * dx + dz * dz);
    }

    public void resetPixelBuffer()
    {
        // The old buffer is released before the new one is allocated, so a collection during that
        // allocation can reclaim it. The size must match the one in startOutdoorScene.
        mazePixels = null;
        mazePixels = new short[22048];
    }

    /**
     * Builds everything the outdoor scene needs: a fresh identity matrix, the view planes, the
     * pixel buffer, the scene points and the play tables, then places the player.
     */
    public void startOutdoorScene()
    {
        worldX = 0;
        worldZ = 0;
        // Row 3 would add a translation in transform; it stays zero, and moveAndCollide translates
        // the points itself.
        rotation = new int[][] { {4096, 0, 0, 0}, {0, 4096, 0, 0}, {0, 0, 4096, 0}, {0, 0, 0, 4096} };
        setRotationY(heading);
        mazePixels = new short[22048];
        curtainHeight = 0;
        polygon = new Vector();
        visibleBillboards = new Vector();
        clipNormals = new Sprite[5];
        // clipNormals[0] is the near plane facing +z; [1] and [2] are side planes mirrored in x,
        // each tilted by projectionDistance against 121.
        clipNormals[0] = new Sprite(0, 0, 1);
        clipNormals[1] = new Sprite(projectionDistance, 0, 121);
        clipNormals[2] = new Sprite(-projectionDistance, 0, 121);
        billboardWidth = 96;
        billboardHeight = 92;
        horizonDepth = 54;
        initScene();
        initPlayTables();
        // Before stage 7 the player starts at (-2000, -2000) facing 40 degrees; at stage 7 just
        // outside the docking area, facing 0.
        if (stage < 7)
        {
            worldX = -2000;
            worldZ = -2000;
            heading = 40;
        }
        else
        {
            worldZ = 100;
            worldX = 1300;
            heading = 0;
        }
        // Runs once so the points are already transformed for the first frame; it moves nothing
        // unless a key is still marked as held.
        moveAndCollide();
        moveAllowed = true;
        gameInMemory = true;
        System.gc();
    }

    /**
     * Drops every outdoor buffer. polygon and visibleBillboards are null-checked, so this can run
     * before startOutdoorScene has ever built them.
     */
    public void releaseOutdoorScene()
    {
        mazePixels = null;
        if (polygon != null)
        {
            polygon.removeAllElements();
            polygon = null;
        }
        if (visibleBillboards != null)
        {
            visibleBillboards.removeAllElements();
            visibleBillboards = null;
        }
        clipNormals = null;
        worldPoints = null;
        billboards = null;
        faceVertices = null;
        faceIndices = null;
        faceVisible = null;
        faceClipped = null;
        hitFlags = null;
        rotation = null;
        // The play tables are also built for the maze, so releasing them here means whoever starts
        // the next mode must rebuild them.
        releasePlayTables();
        System.gc();
    }

    /*
     * Draws the world: 15 point sprites and eight quad faces over 20 vertices. All of them are rebuilt
     * from worldPoints on every moveAndCollide, moved into the player's view, clipped against three planes
     * and painted farthest first.
     */
    public void initWorldPoints(String resourceName) {
        // 35 rows of x, y, z in whole units: rows 0 to 14 become billboards, all at y 50, and rows
        // 15 to 34 the 20 face corners that faceIndices refers to.
        worldPoints = new short[35][3];

        worldPoints[0][0] = -150; worldPoints[0][1] = 50;  worldPoints[0][2] = 0;
        worldPoints[1][0] = -450; worldPoints[1][1] = 50;  worldPoints[1][2] = 600;
        worldPoints[2][0] = 690;  worldPoints[2][1] = 50;  worldPoints[2][2] = 650;
        worldPoints[3][0] = 800;  worldPoints[3][1] = 50;  worldPoints[3][2] = -600;
        worldPoints[4][0] = -940; worldPoints[4][1] = 50;  worldPoints[4][2] = -1050;
        worldPoints[5][0] = 370;  worldPoints[5][1] = 50;  worldPoints[5][2] = -1930;
        worldPoints[6][0] = 2300; worldPoints[6][1] = 50;  worldPoints[6][2] = -1100;
        worldPoints[7][0] = 2000; worldPoints[7][1] = 50;  worldPoints[7][2] = -2000;
        worldPoints[8][0] = -2700; worldPoints[8][1] = 50; worldPoints[8][2] = -2100;
        worldPoints[9][0] = -3100; worldPoints[9][1] = 50; worldPoints[9][2] = 600;
        worldPoints[10][0] = 2700; worldPoints[10][1] = 50; worldPoints[10][2] = 400;
        worldPoints[11][0] = -400; worldPoints[11][1] = 50; worldPoints[11][2] = 2600;
        worldPoints[12][0] = 2700; worldPoints[12][1] = 50; worldPoints[12][2] = 2200;
        worldPoints[13][0] = 4000; worldPoints[13][1] = 50; worldPoints[13][2] = -200;
        worldPoints[14][0] = 1280; worldPoints[14][1] = 50; worldPoints[14][2] = 1610;
        worldPoints[15][0] = 400;  worldPoints[15][1] = -50; worldPoints[15][2] = -200;
        worldPoints[16][0] = 400;  worldPoints[16][1] = -50; worldPoints[16][2] = 400;
        worldPoints[17][0] = 1000; worldPoints[17][1] = -50; worldPoints[17][2] = 400;
        worldPoints[18][0] = 1000; worldPoints[18][1] = -50; worldPoints[18][2] = -200;
        worldPoints[19][0] = 690;  worldPoints[19][1] = 450; worldPoints[19][2] = 90;
        worldPoints[20][0] = 710;  worldPoints[20][1] = 450; worldPoints[20][2] = 110;
        worldPoints[21][0] = 710;  worldPoints[21][1] = 450; worldPoints[21][2] = 110;
        worldPoints[22][0] = 690;  worldPoints[22][1] = 450; worldPoints[22][2] = 90;
        worldPoints[23][0] = 945;  worldPoints[23][1] = 44;  worldPoints[23][2] = 60;
        worldPoints[24][0] = 945;  worldPoints[24][1] = 44;  worldPoints[24][2] = 140;
        worldPoints[25][0] = 1000; worldPoints[25][1] = -50; worldPoints[25][2] = 140;
        worldPoints[26][0] = 1000; worldPoints[26][1] = -50; worldPoints[26][2] = 60;
        worldPoints[27][0] = 1020; worldPoints[27][1] = 50;  worldPoints[27][2] = 60;
        worldPoints[28][0] = 1020; worldPoints[28][1] = 50;  worldPoints[28][2] = 140;
        worldPoints[29][0] = 1020; worldPoints[29][1] = -50; worldPoints[29][2] = 140;
        worldPoints[30][0] = 1020; worldPoints[30][1] = -50; worldPoints[30][2] = 60;
        worldPoints[31][0] = 1020; worldPoints[31][1] = 40;  worldPoints[31][2] = 70;
        worldPoints[32][0] = 1020; worldPoints[32][1] = 40;  worldPoints[32][2] = 130;
        worldPoints[33][0] = 1020; worldPoints[33][1] = -50; worldPoints[33][2] = 130;
        worldPoints[34][0] = 1020; worldPoints[34][1] = -50; worldPoints[34][2] = 70;

    }

    /**
     * Allocates the 15 billboards and 20 face vertices, fills them from worldPoints and sets the
     * face table; renderScene and moveAndCollide depend on these exact counts.
     */
    public void initScene() {
        int i;

        billboards = new Sprite[15];
        for (i = 0; i < billboards.length; i++) {
            billboards[i] = new Sprite();
        }
        faceVertices = new Sprite[20];

        for (i = 0; i < faceVertices.length; i++) {
            faceVertices[i] = new Sprite();
        }

        // initWorldPoints must run before resetPoints, which reads worldPoints.
        initWorldPoints("/p.s");
        resetPoints();

        // Each face row: [v0, v1, v2, v3, plane0, plane1, plane2, plane3]
        // Vertex indices refer into the `faceVertices` array; the plane values
        // are filled in by updateFaces().
        faceIndices = new int[][] {
            { 0,  3,  7,  4, 0, 0, 0, 0},
            { 3,  2,  6,  7, 0, 0, 0, 0},
            { 1,  0,  4,  5, 0, 0, 0, 0},
            { 2,  1,  5,  6, 0, 0, 0, 0},
            { 8, 11, 15, 12, 0, 0, 0, 0},
            {13, 14, 10,  9, 0, 0, 0, 0},
            {12, 15, 14, 13, 0, 0, 0, 0},
            {16, 17, 18, 19, 0, 0, 0, 0}
        };
    }

    /**
     * Reset all world points to their initial collision-map positions.
     * faceVisible[] is built up during clipping and read in renderScene().
     */
    public void resetPoints() {
        // faceVisible and faceClipped are reallocated on each call, so clip flags never carry over
        // from the previous frame.
        int i;

        faceVisible = null;
        faceClipped = null;

        faceVisible = new boolean[8];
        faceClipped = new boolean[8];

        // Only x, y and z are copied, so the screen fields from the last projection stay until
        // projectPoint runs again.
        for (i = 0; i < 15; i++) {
            billboards[i].set(worldPoints[i][0],
                     worldPoints[i][1],
                     worldPoints[i][2]);
        }

        // Rows 15 to 34 fill the 20 faceVertices. worldPoints must
        // therefore have 15 + 20 rows.
        for (i = 15; i < worldPoints.length; i++) {
            faceVertices[i - 15].set(worldPoints[i][0],
                          worldPoints[i][1],
                          worldPoints[i][2]);
        }

    }

    /**
     * Transform a sprite's position by the current rotation matrix.
     */
    public void rotatePoint(Sprite sprite) {
        // transform returns a new array, so the sprite's coords reference is replaced rather than
        // changed in place.
        sprite.coords = transform(sprite.coords, rotation);
    }

    /**
     * Project a point to 2-D screen coordinates using a
     * simple pinhole camera model.
     * Screen origin is at (88, 64).
     */
    public void projectPoint(Sprite sprite) {
        // x, y and z carry 12 fraction bits, and so does the denominator, so the quotient times
        // projectionDistance comes out in pixels. For x = 10 * 4096, z = 0 and projectionDistance
        // 176, the offset is 40960 * 176 / 720896 = 10, giving screenX 98. y is subtracted because
        // world y grows upward.
        int x = sprite.coords[0];
        int y = sprite.coords[1];
        int z = sprite.coords[2];

        int screenX = 88 + (int) ((long) x * projectionDistance / ((projectionDistance << 12) + z));
        int screenY = 64 - y * projectionDistance / ((projectionDistance << 12) + z);
        sprite.screen[0] = screenX;
        sprite.screen[1] = screenY;
    }

    /**
     * Vector subtraction: a − b.
     */
    public Sprite subtract(Sprite a, Sprite b) {
        // Used by the clipper for edge directions and plane-relative positions; each call returns
        // a new Sprite.
        Sprite result = new Sprite();
        result.coords[0] = a.coords[0] - b.coords[0];
        result.coords[1] = a.coords[1] - b.coords[1];
        result.coords[2] = a.coords[2] - b.coords[2];
        return result;
    }

    /**
     * Dot product of two 3-D vectors.
     */
    public long dot(Sprite a, Sprite b) {
        // The long products keep 4096-scaled coordinates from overflowing.
        return (long) a.coords[0] * b.coords[0] +
               (long) a.coords[1] * b.coords[1] +
               (long) a.coords[2] * b.coords[2];
    }

    /**
     * Culls the given points against the three view planes whose normals
     * are stored in clipNormals[0..2]; the points that remain are left in visibleBillboards.
     */
    public void clipPoints(Sprite[] points, int pointCount) {
        // Every point is first copied into visibleBillboards; each plane then removes the points
        // with a negative distance, so a point survives only when all three planes keep it.
        Sprite relative;
        Sprite point;
        int planeIdx;
        int vtxIdx;
        long planeDistance;
        // The plane passes through a point on the view axis at z = (-projectionDistance + offset)
        // << 12; its x and y are zero, so only z needs offsetting.
        Sprite planeOffset = new Sprite(0, 0, 0);

        for (vtxIdx = 0; vtxIdx < pointCount; vtxIdx++) {
            visibleBillboards.addElement(points[vtxIdx]);
        }

        for (planeIdx = 0; planeIdx < 3; planeIdx++) {
            // The first plane is offset by 5 units
            planeOffset.set(0, 0,
                          -projectionDistance + (planeIdx == 0 ? 5 : 0)
                          << 12);

            // The list is walked backwards so that removing the current point does not shift the
            // ones still to be tested.
            for (vtxIdx = visibleBillboards.size() - 1; vtxIdx >= 0; vtxIdx--) {
                point = (Sprite) visibleBillboards.elementAt(vtxIdx);
                relative = new Sprite(
                    point.coords[0],
                    point.coords[1],
                    point.coords[2] - planeOffset.coords[2]);
                planeDistance = dot(relative, clipNormals[planeIdx]);
                if (planeDistance < 0L) {
                    visibleBillboards.removeElement(point);
                }
            }
        }

    }

    /**
     * Sutherland-Hodgman polygon clipper.
     * Clips the polygon whose vertices are vertices[vertexIndices[0..count-1]]
     * against the three view planes; the clipped polygon is left in polygon.
     * For faces below 8 the visibility is recorded in faceVisible and an edge
     * crossing in faceClipped.
     */
    public void clipPolygon(Sprite[] vertices, int[] vertexIndices, int count, int faceIndex) {
        // polygon starts as the face's corners; each plane pass rebuilds it from clippedVertices,
        // so later planes see the already clipped shape.
        Vector clippedVertices = new Vector();
        long distCurrent;
        long distNext;
        long edgeDot;
        int planeIdx;
        int vtxIdx;
        Sprite planeOffset = new Sprite(0, 0, 0);

        distNext    = 0L;
        planeIdx         = 0;

        for (int i = 0; i < count; i++) {
            polygon.addElement(vertices[vertexIndices[i]]);
        }
        // The shift binds looser than the addition, so the plane depth is (-projectionDistance + 10) <<
        // 12. That is -166 units with 12 fraction bits.
        do {
            // The first plane is offset by 10 units
            planeOffset.set(0, 0,
                          -projectionDistance
                          + (planeIdx == 0 ? 10 : 0)
                          << 12);
            // Each edge from currentVert to nextVert emits currentVert when it is inside and the
            // crossing point when the edge crosses the plane, which keeps the polygon's order of
            // vertices.
            for (vtxIdx = 0; vtxIdx < polygon.size(); vtxIdx++) {
                Sprite currentVert = (Sprite) polygon.elementAt(vtxIdx);
                Sprite nextVert = (Sprite) polygon.elementAt(
                    (vtxIdx + 1) % polygon.size());

                // Edge direction vector
                Sprite edgeDir = subtract(nextVert, currentVert);

                // The distance of the current vertex is the previous edge's end distance
                if (vtxIdx == 0) {
                    distCurrent = dot(subtract(currentVert, planeOffset),
                                        clipNormals[planeIdx]);
                } else {
                    distCurrent = distNext;
                }
                distNext = dot(subtract(nextVert,
                                              planeOffset),
                                    clipNormals[planeIdx]);
                // faceVisible[faceIndex] turns true as soon as any plane keeps a vertex. Only a
                // fully emptied polygon resets it.
                if (distCurrent >= 0L) {
                    clippedVertices.addElement(currentVert);
                    if (faceIndex < 8) {
                        faceVisible[faceIndex] = true;
                    }
                }
                // A vertex exactly on the plane counts as inside, so an edge from 0 to a negative
                // distance is not split.
                if (distCurrent > 0L && distNext < 0L
                    || distNext >= 0L && distCurrent < 0L) {
                    edgeDot = dot(edgeDir,
                                         clipNormals[planeIdx]);
                    // t is the fraction of the edge, with 12 fraction bits, where the plane is
                    // crossed. edgeDot equals distNext - distCurrent, and the crossing test makes
                    // their signs differ, so it is never zero. Example: distCurrent -3, distNext 1
                    // gives edgeDot 4 and t 3072, which is 0.75 of the way to nextVert.
                    long t = -((distCurrent << 12)
                                             / edgeDot);
                    // The long products keep t times the coordinate difference in range before the
                    // 12-bit shift.
                    Sprite interpolated = new Sprite(
                        (int)(currentVert.coords[0]
                              + (t * ((long)nextVert.coords[0]
                                         - currentVert.coords[0])
                                        >> 12)),
                        (int)(currentVert.coords[1]
                              + (t * ((long)nextVert.coords[1]
                                         - currentVert.coords[1])
                                        >> 12)),
                        (int)(currentVert.coords[2]
                              + (t * ((long)nextVert.coords[2]
                                         - currentVert.coords[2])
                                        >> 12)));
                    if(faceIndex < 8) {
                       faceClipped[faceIndex] = true;
                    }
                    clippedVertices.addElement(interpolated);
                }
            }

            // Replace the polygon with the clipped one
            polygon.removeAllElements();
            for (vtxIdx = 0; vtxIdx < clippedVertices.size(); vtxIdx++) {
                polygon.addElement(clippedVertices.elementAt(vtxIdx));
            }

            // Once a plane removes every vertex, the face is marked invisible and the remaining
            // planes are skipped. polygon is then left empty.
            if (clippedVertices.size() <= 0 && faceIndex < 8) {
                faceVisible[faceIndex] = false;
                return;
            }

            clippedVertices.removeAllElements();
        } while (++planeIdx < 3);

    }

    /**
     * Paints the ground band below the horizon, then the sky strip or a flat fill above it, and
     * restores the caller's colour.
     */
    private void drawBackground(Graphics g) {
        int savedColor = g.getColor();
        g.setColor(-3489760);
        // The ground band starts at row 89 + horizonShift and is 75 rows tall; the sky covers the
        // 54 rows from horizonShift + 36.
        g.fillRect(0, 89 + horizonShift, screenWidth, 75);

        if (skyPixels != null) {
            g.drawImage(images[6], skyOffset, horizonShift + 36, Graphics.LEFT | Graphics.TOP);
            g.drawImage(images[6], skyOffset + 128, horizonShift + 36, Graphics.LEFT | Graphics.TOP);
            g.drawImage(images[6], -128 + skyOffset, horizonShift + 36, Graphics.LEFT | Graphics.TOP);
        } else {
            g.setColor(65280);
            g.fillRect(0, horizonShift + 36, screenWidth, 54);
        }

        g.setColor(savedColor);
    }

    /**
     * Computes, for each face, the plane through its first three vertices
     * and stores its four values in columns 4 to 7 of faceIndices.
     */
    public void updateFaces() {
        // The plane of each face comes from its first three corners; because the corners are
        // already in view space, the facing sign and the depth follow the viewer.
        int i;
        int k;

        for (i = 0; i < 8; i++) {
            Sprite[] facePoints = new Sprite[3];

            for (int j = 0; j < 3; j++) {
                facePoints[j] = faceVertices[faceIndices[i][j]];
            }

            // projectionDistance is the depth argument computePlane uses when the face points
            // toward the viewer.
            Sprite plane = computePlane(facePoints, projectionDistance);

            for (k = 0; k < 4; k++) {
               faceIndices[i][(k + 4)] = plane.coords[k];
            }

        }

    }

    /**
     * Updates the player position and heading from the input flags,
     * handles the blocked area and the docking area, and
     * re-transforms all world points accordingly.
     * Returns whether anything moved.
     */
    public boolean moveAndCollide() {
        int forwardStep;
        int strafeStep;
        Sprite displacement;
        int moveAngle;
        int targetX;
        int targetZ;
        boolean didMove;

        forwardStep        = 0;
        strafeStep        = 0;
        didMove      = false;

        // Steps are whole units per frame, moveSpeed each, on the forward and strafe axes before
        // rotation.
        if (strafeKey == 1) {
            strafeStep += moveSpeed;
        } else if (strafeKey == -1) {
            strafeStep -= moveSpeed;
        }

        if (moveKey == 1) {
            forwardStep += moveSpeed;
        } else if (moveKey == -1) {
            forwardStep -= moveSpeed;
        }

        if (turnKey != 0 && curtainHeight == 0) {
            // Heading wraps to 0..359. skyOffset wraps to 0..127 to match the 128-pixel sky tile
            // that drawBackground draws at -128, 0 and +128 from it. Those three copies always
            // cover the 208-pixel screen width.
            heading += turnKey == 1 ? -turnSpeed : turnSpeed;
            skyOffset += turnKey == 1 ? -3 : 3;
            if (skyOffset >= 128) {
                skyOffset -= 128;
            } else if (skyOffset < 0) {
                skyOffset += 128;
            }
            if (heading >= 360) {
                heading -= 360;
            } else if (heading < 0) {
                heading += 360;
            }
        }

        // Move when turning, or when a move key is held and the player is free to move
        if (turnKey != 0 || (forwardStep != 0 || strafeStep != 0) && moveAllowed) {
            // Rotate player displacement into world direction
            displacement =  new Sprite(forwardStep, 0, strafeStep);
            moveAngle    = heading;
            if (moveAngle >= 360) {
                moveAngle -= 360;
            } else if (moveAngle < 0) {
                moveAngle += 360;
            }
            // The shared rotation matrix is set up for the step here and rebuilt below for the
            // view.
            setIdentity(this.rotation);
            setRotationY(moveAngle);
            rotatePoint(displacement);

            // The rotated step carries 12 fraction bits,
            // hence the shift.
            targetX = worldX + (displacement.coords[0] >> 12);
            targetZ = worldZ + (displacement.coords[2] >> 12);

            // The blocked box is 250 < x < 1150, -350 < z < 550. Coming from above or below, z
            // snaps to 550 or -350 by the sign of targetZ; coming from the side, x snaps to 1150
            // or 250 around 700. If the player already stands inside both ranges, neither branch
            // applies and the position stays.
            if (targetX > 250 && targetX < 1150 && targetZ > -350 && targetZ < 550) {
                // Target lies inside the blocked area: keep the player on its edge
                if (targetX > 250 && targetX < 1150
                    && (worldZ <= -350 || worldZ >= 550)) {
                    worldZ = targetZ > 0 ? 550 : -350;
                    worldX = targetX;
                } else if (targetZ > -350 && targetZ < 550
                           && (worldX <= 250 || worldX >= 1150)) {
                    worldZ = targetZ;
                    worldX = targetX > 700 ? 1150 : 250;
                }

                didMove = true;
            } else {
                // Move only within the ±2500 bounds
                if (targetX <= 2500 && targetX >= -2500) {
                    worldX = targetX;
                }
                if (targetZ <= 2500 && targetZ >= -2500) {
                    worldZ = targetZ;
                }
                didMove = true;
            }
        }

        // The docking area is 0 <= z <= 200 and 1000 < x <= 1200; it only takes over before stage
        // 7.
        if (worldZ <= 200 && worldZ >= 0
            && worldX > 1000 && worldX <= 1200) {

            // Docking area: take over the controls and steer into place
            if (stage < 7) {
                strafeKey = 0;
                moveKey = 0;
                turnKey       = 0;
                // Clearing moveAllowed ignores move keys until the player leaves the area. The
                // else branch below sets it again.
                moveAllowed = false;

                // Within 5 degrees of 180, z is first pulled into 95..105 in steps of 8, then x
                // steps down by 10 per frame to 1050, where position and heading are snapped
                // exactly.
                if (heading <= 185 && heading >= 175) {
                    if (worldZ >= 95 && worldZ <= 105) {
                        if (worldX > 1050) {
                            worldX -= 10;
                            didMove = true;
                        } else {
                            worldZ = 100;
                            worldX = 1050;
                            heading = 180;
                            // The first frame at rest only sets docked. The menu change fires on a
                            // later frame, and only while pendingCommand is still -1.
                            if (docked && pendingCommand == -1) {
                                // bufferState 1 renders the last frame into the back buffer, -15
                                // queues the maze start in runPendingCommand, and transition 7
                                // closes the curtain before it runs.
                                bufferState = 1;
                                pendingCommand = -15;
                                transition = 7;
                                docked = false;
                                curtainHeight = 104;
                            }
                            docked = true;
                            didMove = true;
                        }
                    } else {
                        // Not yet aligned — pull into place
                        if (worldZ < 95) {
                            worldZ += 8;
                        } else if (worldZ > 105) {
                            worldZ -= 8;
                        }
                        didMove = true;
                    }
                } else {
                    if (heading > 185 || heading < 175) {
                        // 180 - heading is never 0 here, so this turns heading by exactly 4 degrees toward
                        // 180. The 175..185 band is 11 wide, so a 4-degree step cannot jump over
                        // it.
                        int turn = 180 - heading;
                        heading += 4 * turn
                                        / Math.abs(turn);
                        if (heading >= 360) {
                            heading -= 360;
                        } else if (heading < 0) {
                            heading += 360;
                        }
                    }
                    if (worldZ < 95) {
                        worldZ += 8;
                    } else if (worldZ > 105) {
                        worldZ -= 8;
                    }
                    didMove = true;
                }
            }
        } else {
            moveAllowed = true;
        }

        // ── Re-orient all world objects relative to new player position ──
        int viewAngle = 90 - heading;
        if (viewAngle >= 360) {
            viewAngle -= 360;
        } else if (viewAngle < 0) {
            viewAngle += 360;
        }
        // Points are reloaded from worldPoints on every call, so translation and rotation never
        // build up from frame to frame.
        resetPoints();

        setIdentity(this.rotation);
        setRotationY(viewAngle);

        // Each point is translated by the player's position and then rotated; y is left alone
        // because the player has no height.
        for (int i = 0; i < billboards.length; i++) {
            billboards[i].coords[0] -= worldX;
            billboards[i].coords[2] -= worldZ;
            rotatePoint(billboards[i]);
        }

        for (int i = 0; i < faceVertices.length; i++) {
            faceVertices[i].coords[0] -= worldX;
            faceVertices[i].coords[2] -= worldZ;
            rotatePoint(faceVertices[i]);
        }

        // Face planes must be recomputed after the vertices move, since renderScene sorts by them.
        updateFaces();

        return didMove;
    }

    /**
     * Main render pass: draws background, then all sprites and faces in
     * painter's-algorithm order (farthest first).
     */
    public void renderScene(Graphics g, DirectGraphics dg) {
        int i;
        int j;

        drawBackground(g);
        // clipPoints appends to this vector, so it must be emptied first.
        visibleBillboards.removeAllElements();

        clipPoints(billboards, 15);

        Sprite[] visibleSprites = new Sprite[visibleBillboards.size()];
        visibleBillboards.copyInto(visibleSprites);

        // Distance of each visible sprite in the ground plane
        int[] depths = new int[visibleSprites.length];
        // Coordinates are shifted back to whole units before squaring, so the int squares stay in
        // range.
        for (i = 0; i < visibleSprites.length; i++) {
            int xSquared = visibleSprites[i].coords[0] >> 12;
            xSquared *= xSquared;
            int zSquared = visibleSprites[i].coords[2] >> 12;
            zSquared *= zSquared;
            depths[i] = sqrt(xSquared + zSquared);
        }
        int maxDepth;
        int farthest;
        int billboard;

        while (true) {
            // Find the farthest remaining entity (sprite or face)
            maxDepth = -268435455;
            farthest = -1;

            // Check sprites
            for (i = 0; i < depths.length; i++) {
                if (depths[i] > maxDepth) {
                    maxDepth = depths[i];
                    farthest = -i - 2;
                }
            }

            // Check faces 0 to 3
            for (i = 0; i < 4; i++) {
                // Column 6 is the facing test and column 7 the sort distance from computePlane;
                // only faces 0 to 3 compete here, and faces 4 to 7 are drawn with face 1.
                if (faceIndices[i][6] >= 0 && faceIndices[i][7] > maxDepth) {
                    maxDepth = faceIndices[i][7];
                    farthest = i;
                }
            }

            if (farthest == -1) {
                // All entities drawn
                break;
            }

            if (farthest < -1) {
                // Draw sprite
                billboard = -farthest - 2;
                // Marking a drawn entry with the -268435455 sentinel takes it out of later
                // searches, because the comparison is strict; the loop therefore ends once each
                // visible sprite and facing face has been drawn once.
                depths[billboard] = -268435455;
                drawBillboard(dg, billboard, visibleSprites[billboard]);
            } else if (farthest > -1) {
                // Draw face; faces 4 to 7 are drawn together with face 1
                drawFace(g, dg, farthest, palette[farthest], true);

                // faceVisible[1] is read after drawFace(1) has clipped face 1, so faces 4 to 6
                // follow only when face 1 kept some vertex. Face 7 is drawn only right after face
                // 6.
                if (farthest == 1) {
                    for (j = 0; j < 3; j++) {
                        if (faceIndices[(4 + j)][6] >= 0 && faceVisible[1]) {
                            drawFace(g, dg, 4 + j, palette[4 + j], true);

                            if (j == 2) {
                                drawFace(g, dg, 7, palette[7], true);
                            }
                        }
                    }
                }

                faceIndices[farthest][7] = -268435455;
            }
        }
    }

    /**
     * Render a single world face as a filled polygon with an outline.
     * With {@code clip} set the face is first clipped against the view
     * planes; the vertices are then projected to screen space.
     */
    public void drawFace(Graphics g, DirectGraphics dg, int faceIdx, int colour,
                              boolean clip) {
        int i;
        int edge;

        // The list is cleared because clipPolygon appends the face corners to it.
        polygon.removeAllElements();

        if (!clip) {
            // No clipping: use the face's four vertices directly
            for (i = 0; i < 4; i++) {
                polygon.addElement(faceVertices[faceIndices[faceIdx][i]]);
            }
        } else {
            clipPolygon(faceVertices,
                         faceIndices[faceIdx], 4, faceIdx);
        }

        Sprite[] corners = new Sprite[polygon.size()];
        polygon.copyInto(corners);

        // x values first, then y values
        int[] points = new int[corners.length * 2];

        if (faceIdx != 60) {
            // Project each vertex to screen coordinates
            for (i = 0; i < corners.length; i++) {
                Sprite vert = corners[i];
                // projectPoint stores into the Sprite itself. Unclipped vertices are the faceVertices
                // objects, so those get their screen fields overwritten.
                projectPoint(vert);
                points[i] = vert.screen[0];
                // points holds every x first and then every y; fillPolygon reads both from the
                // same array, x at offset 0 and y at offset corners.length.
                points[i + corners.length]
                    = vert.screen[1]
                      + horizonShift + 36;
            }

            // The clip covers rows 36 to 164, the view band between the top and bottom bars.
            g.setClip(0, 36,
                       208, 129);

            dg.fillPolygon(
                    points, 0, points, corners.length,
                    corners.length, colour);
            // Outline the polygon
            for (edge = 0; edge < corners.length; edge++) {
                g.drawLine(corners[edge].screen[0],
                              corners[edge].screen[1]
                              + horizonShift + 36,
                              corners[((edge + 1) % corners.length)].screen[0],
                              corners[((edge + 1) % corners.length)].screen[1]
                              + horizonShift + 36);
            }

        }

    }

    /**
     * Project and draw a single world sprite as a scaled pixel image
     * taken from billboardPixels[0]; its size depends on the projected position.
     */
    public void drawBillboard(DirectGraphics dg, int idx, Sprite point) {
        int firstSourceX;
        int sourceY;
        int sourceStep;
        int height;
        int bufferIndex;

        firstSourceX = 0;
        sourceY = 0;
        bufferIndex = 0;

        // The sprite's projected point marks its bottom centre line; its size follows from how far
        // that point sits below row 64.
        projectPoint(point);

        int spriteY = point.screen[1];
        int spriteX = point.screen[0];
        // On-screen height, from the projected y, rounded to an even value
        height   = 64 - spriteY + (64 - spriteY >> 1) + 1 >> 1 << 1;
        // Source step per screen pixel, in 1/256 units
        sourceStep = (billboardHeight << 8) / height;
        // Width scales like height * billboardWidth / billboardHeight. Example: billboardHeight 64,
        // billboardWidth 32 and height 30 give sourceStep 546 and width 15.
        int width = (billboardWidth << 8) / sourceStep;

        // Too tall: skip
        if (height > 176) {
            return;
        }

        // Handle partial clipping at the top
        if (spriteY < 0) {
            // Rows cut at the top advance the source row by sourceStep each, so the visible part
            // stays aligned.
            sourceY = (0 - spriteY) * sourceStep;
            height -= 0 - spriteY;
            spriteY = 0;
        }

        // Handle partial clipping on the left
        if (spriteX < 0) {
            firstSourceX = (0 - spriteX) * sourceStep;
            width += spriteX;
            spriteX = 0;
        }

        // Handle partial clipping on the right side of the screen
        if (spriteX + width > screenWidth) {
            width = screenWidth - spriteX;
        }

        // Handle partial clipping at the bottom of the screen
        if (spriteY + height > screenHeight - bottomBarHeight) {
            height -= spriteY + height
                                 - (screenHeight - bottomBarHeight);
        }

        // Abort if the clipping calculations resulted in a zero size
        if (width <= 0 || height <= 0) {
            return;
        }

        // One spare row is allocated, and the index check below keeps writes inside the buffer.
        short drawBuffer[] = new short[width * (height + 1)];

        // Scanline loop: for each pixel row...
        for (int row = 0; row < height; row++) {
            // Reset the X accumulator at the start of each row
            int sourceX = firstSourceX;

            // Start of the current source row: 96 * (sourceY >> 8)
            int sourceRowOffset = (sourceY >> 8 << 7) - (sourceY >> 8 << 5);

            // X loop: for each pixel in the row...
            for (int x = 0; x < width; x++) {
                int pixel = billboardPixels[0][sourceRowOffset
                                                         + (sourceX >> 8)];

                // Pixels with 0xF in bits 8-11 are transparent
                if ((pixel >> 8 & 0xf) != 15) {
                    // Pixels left at zero have alpha 0 in 4444 ARGB, so skipped pixels come out
                    // transparent.
                    if (bufferIndex + x < drawBuffer.length) {
                        drawBuffer[bufferIndex + x] = (short)pixel;
                    }
                }

                // Increment the horizontal accumulator
                sourceX += sourceStep;
            }

            // Move the source pointer down to the next row
            sourceY += sourceStep;

            // Advance the local buffer index to the next row
            bufferIndex += width;
        }

        // Drawn at row horizonShift + 36, the top of the view area, like the faces.
        dg.drawPixels(drawBuffer, true, 0, width,
                                       spriteX, spriteY + horizonShift + 36,
                                       width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

    }

    /**
     * Load the 208×208 backdrop image from /t.s.
     */
    private void loadBackdrop() {
        short[][] sheet = new short[1][];

        // The palette end and the image offset are equal, so the image directly follows the
        // palette.
        loadSprites("/t.s", 229, 229,
                       sheet, 0, 1,
                       -1, 0, true, false);

        // Create a mutable Image from the decoded pixel data
        backdrop = DirectUtils.createImage(208, 208, -16777216);
        // The decoded pixels become an opaque 208 x 208 image; the local sheet is dropped when the
        // method returns.
        DirectUtils.getDirectGraphics(backdrop.getGraphics())
                           .drawPixels(sheet[0], false, 0, 208, 0, 0,
                                            208, 208, 0, DirectGraphics.TYPE_USHORT_444_RGB);

    }

    private void releaseBackdrop() {
        // The menu images replace the backdrop, so it is freed when -12 loads them.
        backdrop = null;
    }

    //  LOADSPRITES  — decode one or more palette images from a resource file
    //
    //  Layout read:
    //    u8   paletteCount
    //    s16  palette[paletteCount]
    //    ...  (imageOffset - paletteEnd) bytes skipped
    //    s16  image width, s16 image height
    //    u8   one palette index per pixel
    //
    //  'allocate' allocates output[firstSlot .. firstSlot + frameCount - 1] first.
    //  Without cutFrames the whole image goes into output[firstSlot].
    //  With it, frameCount frames of 'frameWidth' columns each (-1: full width),
    //  starting at frame 'firstFrame', are copied into output[firstSlot + f].
    private void loadSprites(String resourceName, int paletteEnd,
                                  int imageOffset, short[][] output, int firstSlot,
                                  int frameCount, int frameWidth, int firstFrame, boolean allocate,
                                  boolean cutFrames) {
        int frameColumn  = 0;
        int frameRow = 0;
        try {
            // getResourceAsStream returns null for a missing resource; the failure is caught below
            // and only printed, leaving the output slots as allocated.
            DataInputStream dis = new DataInputStream(
                getClass().getResourceAsStream(resourceName));
            // Read the colour table
            int paletteCount = dis.readUnsignedByte();
            short[] colors = new short[paletteCount];
            for (int p = 0; p < paletteCount; p++) {
                colors[p] = dis.readShort();
            }
            // Skip to the wanted image.
            dis.skipBytes(imageOffset - paletteEnd);

            // Read image dimensions
            short imageWidth   = dis.readShort();
            // The skip is measured from paletteEnd, the position just after the palette.
            // loadBackdrop passes equal values, so nothing is skipped.
            short imageHeight      = dis.readShort();
            int outWidth    = frameWidth == -1 ? imageWidth : frameWidth;
            int rowStride  = imageWidth;
            int framePixels      = outWidth * imageHeight;

            // With allocate off the caller must already have sized each slot; cutFrames needs
            // outWidth * imageHeight per slot and the plain path imageWidth * imageHeight.
            if (allocate) {
                for (int f = 0; f < frameCount; f++) {
                    output[firstSlot + f]
                        = new short[outWidth * imageHeight];
                }
            }

            if (cutFrames) {
                int imagePixels = imageWidth * imageHeight;
                short[] image = new short[imagePixels];
                for (int p = 0; p < image.length; p++) {
                    image[p] = colors[
                                                        dis.readUnsignedByte()];
                }
                for (int f = 0; f < frameCount; f++) {
                    // Frame f starts (firstFrame + f) * outWidth columns into the first row. Rows are
                    // rowStride (the full image width) apart.
                    int frameStart = (firstFrame + f) * outWidth;
                    int rowStart = 0;
                    frameRow = 0;
                    for (int p = 0; p < framePixels; p++) {
                        output[firstSlot + f][p]
                            = image[frameStart + frameColumn + rowStart];
                        frameColumn++;
                        if (frameColumn == outWidth) {
                            frameColumn = 0;
                            frameRow++;
                            rowStart = frameRow * rowStride;
                        }
                    }
                }
            } else {
                // The plain path reads the pixels straight into output[firstSlot] without a
                // temporary array.
                int pixelCount = imageWidth * imageHeight;
                for (int p = 0; p < pixelCount; p++) {
                    int pixelIndex = dis.readUnsignedByte();
                    output[firstSlot][p] =
                        colors[pixelIndex];
                }
            }

            dis.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Decodes the three menu pages from /m.s into images 4, 5 and 7, frees their pixel arrays, and
     * sets the cursor positions and the continue page labels.
     */
    private void loadMenuImages() {

        // menuImageOffsets[0] is both the base and the first image, so this read skips nothing.
        loadSprites("/m.s",
                       menuImageOffsets[0], menuImageOffsets[0],
                       pixelSheets, 4, 1, -1, 0,
                       true, false);

        loadSprites("/m.s",
                       menuImageOffsets[0], menuImageOffsets[1],
                       pixelSheets, 5, 1, -1, 0,
                       true, false);

        loadSprites("/m.s",
                       menuImageOffsets[0], menuImageOffsets[2],
                       pixelSheets, 6, 1, -1, 0,
                       true, false);

        // Each image is 129 rows tall but only 128 rows are drawn, starting at row 1, so row 0
        // keeps the opaque black fill from createImage.
        images[4] = DirectUtils.createImage(208, 129, -16777216);
        DirectUtils.getDirectGraphics(images[4].getGraphics())
                           .drawPixels(pixelSheets[4], false, 0,
                                            208, 0, 1,
                                            208, 128, 0,
                                            DirectGraphics.TYPE_USHORT_444_RGB);

        images[5] = DirectUtils.createImage(208, 129, -16777216);
        DirectUtils.getDirectGraphics(images[5].getGraphics())
                           .drawPixels(pixelSheets[5], false, 0,
                                            208, 0, 1,
                                            208, 128, 0,
                                            DirectGraphics.TYPE_USHORT_444_RGB);

        images[7] = DirectUtils.createImage(208, 129, -16777216);
        DirectUtils.getDirectGraphics(images[7].getGraphics())
                           .drawPixels(pixelSheets[6], false, 0,
                                            208, 0, 1,
                                            208, 128, 0,
                                            DirectGraphics.TYPE_USHORT_444_RGB);

        pixelSheets[4] = null;
        pixelSheets[5] = null;
        pixelSheets[6] = null;

        cursorPositions = new short[] {
            39, 36, 37, 50, 53, 59, 77, 95, 113, 131
        };

        // Four labels for drawContinueScreen, as glyph codes; the page draws them by index j % 4.
        continueLabels = new byte[4][];
        continueLabels[0] = new byte[] {
            8, 3, 16, 0, 47, 14, 10, 14, 13, 23, 5, 13, 0
        };
        continueLabels[1] = new byte[] {
            14, 17, 18, 0, 11, 14, 17, 26, 47, 15, 14, 15,
            27, 18, 14, 10, 44
        };
        continueLabels[2] = new byte[] {
            13, 0, 23, 0, 18, 26, 47, 7, 0, 13, 14, 2, 14
        };
        continueLabels[3] = new byte[] {
            2, 5, 16, 13, 19, 18, 26, 17, 31, 47, 2, 47, 12,
            5, 13, 30
        };

        curtainHeight = 0;

        System.gc();
    }

    private void releaseMemory() {
        System.gc();
    }

    /** Drops the menu cursor positions and labels that loadMenuImages builds. */
    private void releaseMenuData() {
        // Both arrays are rebuilt by loadMenuImages, which runs again through -12.
        cursorPositions = null;
        continueLabels = null;
    }

    // Builds the level start message (with the level number as glyph codes) and the sway tables.
    public void initPlayTables() {
        messageText = new byte[3][];
        // Three blank slots that drawHud fills with ammo digits on every frame of weapon 1.
        messageText[0] = new byte[]{-1, -1, -1};
        // The banner is only set on first entry to a maze level, while elapsed is still 0, and
        // hintTime keeps it up for 5 seconds.
        if (mazeMode == 1 && elapsed == 0) {
            messageText[1] = new byte[]{19, 16, 14, 2, 5, 13, 26, 47, 47, 47};
            byte levelNumber = (byte) (stage + 1);
            if (levelNumber < 10) {
                // Digits are glyph code 32 plus the digit; slot 9 keeps its initial code for a
                // one-digit level.
                messageText[1][8] = (byte) (32 + levelNumber % 10);
            } else {
                messageText[1][8] = (byte) (32 + levelNumber / 10);
                messageText[1][9] = (byte) (32 + levelNumber % 10);
            }
            hintTime = System.currentTimeMillis() + 5000L;
        } else {
            hintTime = -1L;
        }
        // 16 entries each; swayIndex starts at 4 and updatePlayer wraps it at this length.
        swayOffsets = new short[]{5, 5, 6, 6, 7, 8, 8, 9, 9, 9, 8, 8, 7, 6, 6, 5};
        swayHeights = new short[]{14, 14, 15, 16, 17, 17, 18, 18, 19, 18, 18, 17, 17, 16, 15, 14};
        swayIndex = 4;
    }

    /**
     * Releases what initPlayTables builds; drawHud and drawWeapon need these arrays, so play must
     * not draw after this until they are rebuilt.
     */
    public void releasePlayTables() {
        messageText = null;
        swayOffsets = null;
        swayHeights = null;
    }

    /**
     * Builds the per-ray buffers, the row tables, the play tables and the trig tables, then the
     * 208 x 98 view buffer.
     */
    public void initMazeBuffers() {
        columnHeights = new short[104];
        // Sizes 12 to 220 match the height clamp in castView, and 32 is the texture height.
        buildSampleRows(12, 220, 32);
        columnDepths = new short[104];
        columnTexX = new short[104];
        columnTextures = new byte[104];
        initPlayTables();
        buildTrigTables();
        mazePixels = new short[20384];
    }

    /**
     * Loads every sheet the game needs once: outdoor images, textures, item, animated, projectile
     * and enemy sprites, then builds the maze tables and view corners.
     */
    public void loadResources() {
        billboardWidth = 96;
        billboardHeight = 92;
        horizonDepth = 54;
        skyPixels = new short[1][];
        billboardPixels = new short[1][];
        // skyPixels[0] is read right after this call, so loadSprites has to fill slot 0 of the
        // one-element array it is given.
        loadSprites("/l.s", outdoorImageOffsets[0], outdoorImageOffsets[0], billboardPixels, 0, 1, -1, 0, true, true);
        loadSprites("/l.s", outdoorImageOffsets[0], outdoorImageOffsets[1], skyPixels, 0, 1, -1, 0, true, true);
        initScene();
        initPlayTables();
        docked = false;
        // The sky height is taken from the decoded length, so the image follows whatever the sheet
        // holds.
        images[6] = DirectUtils.createImage(128, skyPixels[0].length / 128, -16777216);
        DirectUtils.getDirectGraphics(images[6].getGraphics())
                .drawPixels(skyPixels[0], true, 0, 128, 0, 0, 128, skyPixels[0].length / 128, 0, DirectGraphics.TYPE_USHORT_444_RGB);
        try {
            textureIds = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
            wallTextures = new short[21][];
            overlayTextures = new short[5][];
            // Textures 0 to 9 come from "/g.s" into wallTextures. Textures 10 to 14 come from
            // "/g.s" into overlayTextures[texture - 10]. Textures 15 to 20 come from "/i.s" into
            // wallTextures. Each texture is 1024 = 32 × 32 pixels.
            for (int texture = 0; texture < textureIds.length; texture++) {
                // Each texture gets a fresh 1024-entry array; the loads pass allocate false and
                // fill it in place. For ids 10 to 14 the wallTextures slot stays blank here until
                // loadMap merges it.
                wallTextures[texture] = new short[1024];
                if (texture < 10) {
                    loadSprites("/g.s", textureOffsets[0], textureOffsets[texture], wallTextures, texture, 1, 32, 0, false, true);
                } else if (texture < 15) {
                    overlayTextures[texture - 10] = new short[1024];
                    loadSprites("/g.s", textureOffsets[0], textureOffsets[texture], overlayTextures, texture - 10, 1, 32, 0, false, true);
                } else {
                    // /i.s holds its textures side by side, 32 columns each; firstFrame texture -
                    // 15 picks the block.
                    loadSprites("/i.s", 7, 7, wallTextures, texture, 1, 32, texture - 15, false, true);
                }
            }
            System.gc();
            int[] itemSheetOffsets = {157, 897};
            // width and height of each sprite
            spriteSizes = new byte[8][];
            spriteSizes[0] = new byte[]{11, 23};
            spriteSizes[1] = new byte[]{9, 23};
            spriteSizes[2] = new byte[]{12, 23};
            spriteSizes[3] = new byte[]{21, 83};
            spriteSizes[4] = new byte[]{92, 60};
            spriteSizes[5] = new byte[]{100, 37};
            spriteSizes[6] = new byte[]{30, 42};
            spriteSizes[7] = new byte[]{30, 40};
            // Only types 0 to 5 have static sprites here; 6 and 7 are animated and come from
            // loadDecorationFrames.
            itemSprites = new short[6][];
            for (int item = 0; item < itemSprites.length; item++) {
                itemSprites[item] = new short[spriteSizes[item][0] * spriteSizes[item][1]];
            }
            short[][] itemSheet = new short[1][];
            loadSprites("/h.s", itemSheetOffsets[0], itemSheetOffsets[0], itemSheet, 0, 1, -1, 0, true, false);
            int itemSheetWidth = 32;
            // copyRows's offset is a column position in the first sheet row, so 0, 11 and 20 place
            // the three 23-row sprites side by side in the 32-wide sheet.
            copyRows(itemSheet[0], itemSprites[0], 0, 11, itemSheetWidth);
            copyRows(itemSheet[0], itemSprites[1], 11, 9, itemSheetWidth);
            copyRows(itemSheet[0], itemSprites[2], 20, 12, itemSheetWidth);
            itemSheet = null;
            System.gc();
            // loadDecorationFrames reads spriteSizes[6] and [7], so it must run after the size table above
            // is filled.
            loadDecorationFrames();
            projectileSprites = new short[3][0];
            for (int frame = 0; frame < projectileSprites.length; frame++) {
                projectileSprites[frame] = new short[100];
            }
            short[][] projectileSheet = new short[1][];
            loadSprites("/h.s", itemSheetOffsets[0], itemSheetOffsets[1], projectileSheet, 0, 1, -1, 0, true, false);
            int projectileSheetWidth = 30;
            // The three 10 x 10 projectile frames sit side by side in the 30-wide sheet.
            copyRows(projectileSheet[0], projectileSprites[0], 0, 10, projectileSheetWidth);
            copyRows(projectileSheet[0], projectileSprites[1], 10, 10, projectileSheetWidth);
            copyRows(projectileSheet[0], projectileSprites[2], 20, 10, projectileSheetWidth);
            projectileSheet = null;
            System.gc();
            short[][] largeItemSheet = new short[1][];
            loadSprites("/s.s", 63, 63, largeItemSheet, 0, 1, -1, 0, true, false);
            int largeItemSheetWidth = 121;
            // Offsets in the 121-wide sheet: column 100 of row 0, column 0 of row 0, and 7260 = 60
            // * 121, row 60.
            copyRows(largeItemSheet[0], itemSprites[3], 100, 21, largeItemSheetWidth);
            copyRows(largeItemSheet[0], itemSprites[4], 0, 92, largeItemSheetWidth);
            copyRows(largeItemSheet[0], itemSprites[5], 7260, 100, largeItemSheetWidth);
            largeItemSheet = null;
            System.gc();
            loadEnemySprites();
            initProjectiles();
            System.gc();
            // The same per-ray buffers initMazeBuffers builds, so the constructor leaves the
            // canvas with them allocated.
            columnHeights = new short[104];
            buildSampleRows(12, 220, 32);
            columnDepths = new short[104];
            columnTexX = new short[104];
            columnTextures = new byte[104];
            // Row 0 holds the x values and row 1 the y values of four corners, clockwise from the
            // top left. This needs screenWidth, screenHeight, bottomBarHeight and horizonShift to be
            // set already.
            viewCorners = new int[2][4];
            viewCorners[0][0] = 0;
            viewCorners[1][0] = 36 + horizonShift;
            viewCorners[0][1] = screenWidth;
            viewCorners[1][1] = 36 + horizonShift;
            viewCorners[0][2] = screenWidth;
            // The bottom corners stop one row above the black strip drawHud paints over the bottom
            // of the view.
            viewCorners[1][2] = screenHeight - bottomBarHeight - horizonShift - 1;
            viewCorners[0][3] = 0;
            viewCorners[1][3] = screenHeight - bottomBarHeight - horizonShift - 1;
            initPlayTables();
            buildTrigTables();
            System.gc();
            System.gc();
            mazePixels = new short[20384];
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    // Cuts the five "/f.s" frames and the three "/wf.s" frames out of their sheets.
    private void loadDecorationFrames() {
        // Each animated type's frames sit side by side in one sheet: five 30-wide frames in the
        // 150-wide /f.s sheet, three in the 90-wide /wf.s sheet.
        short[][] type6Sheet = new short[1][];
        int type6SheetWidth = 150;
        decorationFrames = new short[2][][];
        decorationFrames[0] = new short[5][];
        decorationFrames[1] = new short[3][];
        for (int frame = 0; frame < 5; frame++) {
            decorationFrames[0][frame] = new short[spriteSizes[6][0] * spriteSizes[6][1]];
            if (frame < 3) {
                decorationFrames[1][frame] = new short[spriteSizes[7][0] * spriteSizes[7][1]];
            }
        }
        loadSprites("/f.s", 229, 229, type6Sheet, 0, 1, -1, 0, true, false);
        copyRows(type6Sheet[0], decorationFrames[0][0], 0, spriteSizes[6][0], type6SheetWidth);
        copyRows(type6Sheet[0], decorationFrames[0][1], spriteSizes[6][0], spriteSizes[6][0], type6SheetWidth);
        copyRows(type6Sheet[0], decorationFrames[0][2], spriteSizes[6][0] * 2, spriteSizes[6][0], type6SheetWidth);
        copyRows(type6Sheet[0], decorationFrames[0][3], spriteSizes[6][0] * 3, spriteSizes[6][0], type6SheetWidth);
        copyRows(type6Sheet[0], decorationFrames[0][4], spriteSizes[6][0] * 4, spriteSizes[6][0], type6SheetWidth);
        type6Sheet = null;
        short[][] type7Sheet = new short[1][];
        loadSprites("/wf.s", 157, 157, type7Sheet, 0, 1, -1, 0, true, false);
        int type7SheetWidth = 90;
        copyRows(type7Sheet[0], decorationFrames[1][0], 0, spriteSizes[7][0], type7SheetWidth);
        copyRows(type7Sheet[0], decorationFrames[1][1], spriteSizes[7][0], spriteSizes[7][0], type7SheetWidth);
        copyRows(type7Sheet[0], decorationFrames[1][2], spriteSizes[7][0] * 2, spriteSizes[7][0], type7SheetWidth);
    }

    private void initProjectiles() {
        // Five free slots; null marks a free slot for updateEnemyAttack and updateProjectiles.
        projectiles = new short[5][];
    }

    private void spawnProjectile(byte slot, short x, short y, int shooter) {
        // slot must be between 0 and 4. Any earlier entry for that slot is replaced. Slots 0-1 and
        // 4-5 both start at the given point, slots 2-3 hold the current worldX and worldZ, and slots 6
        // to 15 stay 0.
        projectiles[slot] = new short[18];
        projectiles[slot][0] = x;
        projectiles[slot][1] = y;
        projectiles[slot][2] = (short) worldX;
        projectiles[slot][3] = (short) worldZ;
        projectiles[slot][4] = x;
        projectiles[slot][5] = y;
        projectiles[slot][16] = (short) shooter;
        projectiles[slot][17] = (short) this.heading;
    }

    // Scales the 4-bit RGB channels of a 4444 color by the given percentages, clamped to 15.
    private short tintColor(short color, int redPercent, int greenPercent, int bluePercent) {
        // For 0xF888 with (170, 100, 60): red 8 * 170 / 100 = 13, green 8, blue 480 / 100 = 4,
        // giving 0xFD84. The alpha nibble is kept.
        int red = ((color >> 8) & 0xF) * redPercent / 100;
        if (red > 15) red = 15;
        int green = ((color >> 4) & 0xF) * greenPercent / 100;
        if (green > 15) green = 15;
        int blue = ((color) & 0xF) * bluePercent / 100;
        if (blue > 15) blue = 15;
        return (short) ((color & 0xF000) | (red << 8) | (green << 4) | blue);
    }

    // Cuts the "/e.s" frames out of the sheet once for each of the five color tints.
    private void loadEnemySprites() {
        enemyFrameSizes = new byte[7][];
        enemyFrameSizes[0] = new byte[]{25, 50};
        enemyFrameSizes[1] = new byte[]{28, 50};
        enemyFrameSizes[2] = new byte[]{32, 50};
        enemyFrameSizes[3] = new byte[]{27, 50};
        enemyFrameSizes[4] = new byte[]{27, 39};
        enemyFrameSizes[5] = new byte[]{27, 21};
        enemyFrameSizes[6] = new byte[]{27, 10};

        // Size of every frame cut below; enemyFrameSizes holds the sizes of the frame sets
        // drawEnemy picks from.
        byte[][] frameSizes = new byte[17][];
        frameSizes[0] = new byte[]{32, 27};
        frameSizes[1] = new byte[]{32, 50};
        frameSizes[2] = new byte[]{25, 50};
        frameSizes[3] = new byte[]{28, 50};
        frameSizes[4] = new byte[]{25, 22};
        frameSizes[5] = new byte[]{25, 22};
        frameSizes[6] = new byte[]{25, 22};
        frameSizes[7] = new byte[]{25, 22};
        frameSizes[8] = new byte[]{25, 22};
        frameSizes[9] = new byte[]{25, 22};
        frameSizes[10] = new byte[]{25, 22};
        frameSizes[11] = new byte[]{25, 22};
        frameSizes[12] = new byte[]{27, 50};
        frameSizes[13] = new byte[]{27, 39};
        frameSizes[14] = new byte[]{27, 21};
        frameSizes[15] = new byte[]{27, 10};
        frameSizes[16] = new byte[]{32, 27};

        int frameCount = 17;
        short[][] sheet = new short[1][];
        loadSprites("/e.s", 25, 25, sheet, 0, 1, -1, 0, true, false);
        int sheetWidth = 273;
        // One tinted copy of the whole sheet is rebuilt for each of the five tints and then cut
        // into frames; tint 0 copies the sheet unchanged.
        short[] tinted = new short[sheet[0].length];
        enemySprites = new short[5][][];
        for (int tint = 0; tint < 5; tint++) {
            enemySprites[tint] = new short[frameCount][];
            for (int frame = 0; frame < frameCount; frame++) {
                enemySprites[tint][frame] = new short[frameSizes[frame][0] * frameSizes[frame][1]];
            }
            // The copy runs from the middle outward, two pixels per pass.
            int upper = tinted.length >> 1;
            int lower = (tinted.length >> 1) - 1;
            while (lower >= 0) {
                tinted[upper] = sheet[0][upper];
                tinted[lower] = sheet[0][lower];
                if (tint == 1) {
                    tinted[upper] = tintColor(tinted[upper], 170, 100, 60);
                    tinted[lower] = tintColor(tinted[lower], 170, 100, 60);
                } else if (tint == 2) {
                    tinted[upper] = tintColor(tinted[upper], 100, 140, 75);
                    tinted[lower] = tintColor(tinted[lower], 100, 140, 75);
                } else if (tint == 3) {
                    tinted[upper] = tintColor(tinted[upper], 75, 100, 170);
                    tinted[lower] = tintColor(tinted[lower], 75, 100, 170);
                } else if (tint == 4) {
                    tinted[upper] = tintColor(tinted[upper], 220, 75, 75);
                    tinted[lower] = tintColor(tinted[lower], 220, 75, 75);
                }
                lower--;
                upper++;
            }
            // copyRows gets a start offset and a width; offsets like 28 * sheetWidth + 86 start 28
            // rows down, and frames 1 and 16 are cut from the same place.
            copyRows(tinted, enemySprites[tint][0], 241, 32, sheetWidth);
            copyRows(tinted, enemySprites[tint][1], 54, 32, sheetWidth);
            copyRows(tinted, enemySprites[tint][2], 188, 25, sheetWidth);
            copyRows(tinted, enemySprites[tint][3], 213, 28, sheetWidth);
            copyRows(tinted, enemySprites[tint][4], 86, 25, sheetWidth);
            copyRows(tinted, enemySprites[tint][5], 111, 25, sheetWidth);
            copyRows(tinted, enemySprites[tint][6], 136, 25, sheetWidth);
            copyRows(tinted, enemySprites[tint][7], 161, 25, sheetWidth);
            copyRows(tinted, enemySprites[tint][8], 28 * sheetWidth + 86, 25, sheetWidth);
            copyRows(tinted, enemySprites[tint][9], 28 * sheetWidth + 111, 25, sheetWidth);
            copyRows(tinted, enemySprites[tint][10], 28 * sheetWidth + 136, 25, sheetWidth);
            copyRows(tinted, enemySprites[tint][11], 28 * sheetWidth + 161, 25, sheetWidth);
            copyRows(tinted, enemySprites[tint][12], 0, 27, sheetWidth);
            copyRows(tinted, enemySprites[tint][13], sheetWidth * 11 + 27, 27, sheetWidth);
            copyRows(tinted, enemySprites[tint][14], sheetWidth * 29 + 189, 27, sheetWidth);
            copyRows(tinted, enemySprites[tint][15], sheetWidth * 40 + 219, 27, sheetWidth);
            copyRows(tinted, enemySprites[tint][16], 54, 32, sheetWidth);
            // Frames 2 and 3 keep only their top 28 rows; zero pixels have alpha 0 and are skipped
            // by drawScaledColumn, and drawEnemy writes the animated lower part into these rows
            // later.
            for (int j = enemyFrameSizes[0][0] * 28; j < enemySprites[tint][2].length; j++) {
                enemySprites[tint][2][j] = 0;
            }
            for (int k = enemyFrameSizes[1][0] * 28; k < enemySprites[tint][3].length; k++) {
                enemySprites[tint][3][k] = 0;
            }
        }
        spriteFrame = 0;
        spritePhase = 0;
        spriteLeft = 23;
        spriteRight = 23;
    }

    public void releaseMazeBuffers() {
        // Frees the maze rendering buffers and tables but not the level arrays; clearLevelData
        // frees those.
        mazePixels = null;
        columnHeights = null;
        sampleRows = null;
        columnDepths = null;
        columnTexX = null;
        columnTextures = null;
        releasePlayTables();
        releaseTrigTables();
    }

    private void clearLevelData() {
        // Resetting the counts with the arrays means no loop sized by them reads a stale map.
        elementCount = 0;
        enemyCount = 0;
        decorationCount = 0;
        cellEntityIds = null;
        tileTypes = null;
        cellRegions = null;
        decorationElements = null;
        decorationSteps = null;
        doorHoldTimers = null;
        doorOffsets = null;
        doorStates = null;
        doorTextures = null;
        elementTypes = null;
        elementTiles = null;
        visibleElements = null;
        visibleProjectiles = null;
        elementPositions = null;
        elementDraw = null;
        enemyStats = null;
        enemyIdx = null;
        enemyTimes = null;
        enemyKinds = null;
        probeOffsets = null;
        textureIds = null;
        elementDepths = null;
        elementScales = null;
    }

    public void resetPlayer() {
        // Also restarts the level clock, so elapsed counts from this call.
        worldX = 0;
        worldZ = 0;
        turnKey = 0;
        moveKey = 0;
        strafeKey = 0;
        fireKey = 0;
        currentTile = 0;
        mapCorner = 0;
        heading = 0;
        swayIndex = 0;
        elapsed = 0;
        // -1 is used here as the "none" value for hitFlash, shakePhase and calmUntil.
        hitFlash = -1;
        gameInMemory = false;
        levelOutcome = 0;
        calmUntil = -1L;
        powerUpCharged = false;
        shakeTicks = 0;
        startTime = System.currentTimeMillis();
        weaponOffsetX = 0;
        weaponOffsetY = 0;
        weaponState = 0;
        weaponFrameStep = 0;
        weaponFrame = 0;
        shakePhase = -1;
        mapOpen = false;
    }

    // Resets the view corners and builds the summary text lines, writing the time as h:mm:ss glyph codes.
    private void buildSummaryText() {
        // These corners omit horizonShift, unlike the ones loadResources sets, so the overlays
        // reach from row 36 to the bottom bar.
        viewCorners[0][0] = 0;
        viewCorners[1][0] = 36;
        viewCorners[0][1] = screenWidth;
        viewCorners[1][1] = 36;
        viewCorners[0][2] = screenWidth;
        viewCorners[1][2] = screenHeight - bottomBarHeight;
        viewCorners[0][3] = 0;
        viewCorners[1][3] = screenHeight - bottomBarHeight;
        summaryText = new byte[7][];
        summaryText[0] = new byte[]{2, 16, 5, 12, 31, 47, 8, 3, 16, 27, 44, 47, 32, 44, 32, 32, 44, 32, 32};
        summaryText[1] = new byte[]{12, 8, 17, 17, 8, 31, 47, 15, 16, 14, 9, 4, 5, 13, 0};
        summaryText[2] = new byte[]{15, 16, 14, 18, 8, 2, 13, 8, 10, 8};
        summaryText[3] = new byte[]{15, 16, 5, 4, 12, 5, 18, 27};
        summaryText[4] = new byte[]{14, 23, 10, 8};
        summaryText[5] = new byte[]{19, 16, 14, 2, 5, 13, 26, 47};
        summaryText[6] = new byte[]{12, 8, 17, 17, 8, 31, 47, 15, 16, 14, 2, 0, 11, 5, 13, 0};
        // Seconds for the summary: the level's elapsed time before stage 7, the game total from
        // stage 7 on.
        int seconds = (int) ((stage < 7 ? elapsed : totalTime) / 1000L);
        int part = 0;
        int divisor = 3600;
        int offset = 0;
        // Part 0 writes the hour digit at 12, then minutes at 14 and 15 and seconds at 17 and 18,
        // leaving the separators at 13 and 16. For 3725 s this gives 1, then 0 2, then 0 5.
        while (part < 3) {
            if (part == 0) {
                summaryText[0][12 + offset] = (byte) (32 + seconds / divisor % 10);
                offset += 2;
            } else {
                summaryText[0][12 + offset] = (byte) (32 + seconds / divisor / 10);
                summaryText[0][13 + offset] = (byte) (32 + seconds / divisor % 10);
                offset += 3;
            }
            seconds %= divisor;
            part++;
            divisor /= 60;
        }
    }

    // Frees the summary text; after the last stage also the final stage's data.
    private void releaseSummaryText() {
        summaryText = null;
        // At stage 7 the ending texts go too, since only the final stage shows them.
        if (stage == 7) {
            endingTitle = null;
            endingHeading = null;
            message = null;
        }
    }

    private void clearWeaponData() {
        weaponDamage = null;
        ammo = null;
        weaponOwned = null;
        // -1 means no weapon; a later cycleWeapon(true) steps forward from it and ends on 0.
        weapon = -1;
        pendingWeapon = -1;
    }

    // Copies a rectangular region from source array to destination array.
    // Used to extract specific sprite regions from sprite sheets.
    private void copyRows(short[] sheet, short[] dest, int srcOffset, int regionWidth, int sheetWidth) {
        // dest.length sets how much is copied: rows of regionWidth pixels, each sheetWidth apart
        // in the sheet. A read past the sheet ends the copy with the rest of dest unchanged.
        int column = 0;
        int row = 0;
        int rowOffset = 0;
        try {
            for (int i = 0; i < dest.length; i++) {
                dest[i] = sheet[srcOffset + column + rowOffset];
                column++;
                if (column == regionWidth) {
                    column = 0;
                    row++;
                    rowOffset = row * sheetWidth;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Sets up the stats of each enemy from its element type, and the four diagonal direction offsets.
    private void initEnemies() {
        enemyStats = new short[enemyCount][15];
        for (int i = 0; i < enemyCount; i++) {
            // Stats come from the enemy's element type; a type outside 0 to 4 leaves them 0.
            switch (elementTypes[enemyIdx[i]]) {
                case 0:
                    enemyStats[i][0] = 60;
                    enemyStats[i][1] = 20;
                    enemyStats[i][2] = 20;
                    enemyStats[i][3] = 50;
                    enemyStats[i][14] = 40;
                    break;
                case 1:
                    enemyStats[i][0] = 100;
                    enemyStats[i][1] = 25;
                    enemyStats[i][2] = 20;
                    enemyStats[i][3] = 50;
                    enemyStats[i][14] = 55;
                    break;
                case 2:
                    enemyStats[i][0] = 140;
                    enemyStats[i][1] = 30;
                    enemyStats[i][2] = 20;
                    enemyStats[i][3] = 40;
                    enemyStats[i][14] = 70;
                    break;
                case 3:
                    enemyStats[i][0] = 200;
                    enemyStats[i][1] = 40;
                    enemyStats[i][2] = 25;
                    enemyStats[i][3] = 40;
                    enemyStats[i][14] = 85;
                    break;
                case 4:
                    enemyStats[i][0] = 1000;
                    enemyStats[i][1] = 40;
                    enemyStats[i][2] = 25;
                    enemyStats[i][3] = 40;
                    enemyStats[i][14] = 100;
                    break;
            }
            // The starting direction is the current second modulo 4.
            enemyStats[i][4] = (short) (System.currentTimeMillis() / 1000 % 4);
            enemyStats[i][5] = -1;
            enemyStats[i][6] = -1;
            enemyStats[i][8] = -1;
            // The area of the enemy's starting cell, later compared with the player's in
            // updateEnemies; loadMap has already run labelRegions.
            enemyStats[i][12] = cellRegions[tileIndexAt(elementPositions[0][enemyIdx[i]], elementPositions[1][enemyIdx[i]])];
        }
        // Indexed by direction like moveObject: 0 is +x -y, 1 is +x +y, 2 is -x +y, 3 is -x -y.
        // The second value is in map rows, which grow as y falls, so its sign is opposite to the y
        // move.
        probeOffsets = new byte[4][2];
        probeOffsets[0][0] = 50;
        probeOffsets[0][1] = 50;
        probeOffsets[1][0] = 50;
        probeOffsets[1][1] = -50;
        probeOffsets[2][0] = -50;
        probeOffsets[2][1] = -50;
        probeOffsets[3][0] = -50;
        probeOffsets[3][1] = 50;
    }

    // Flood fill: gives the marker to the cell and to every 8-connected cell still marked -1.
    private void fillRegion(byte[] cells, int index, byte marker) {
        // The 3 x 3 neighbourhood includes diagonals; indices computed for cells off the map are
        // rejected by the bounds test before use. Recursion depth can reach the number of cells in
        // an area.
        int fromX = index % mapWidth - 1;
        int toX = fromX + 3;
        int fromY = index / mapWidth - 1;
        int toY = fromY + 3;
        cells[index] = marker;
        for (int y = fromY; y < toY; y++) {
            for (int x = fromX; x < toX; x++) {
                int newIndex = y * mapWidth + x;

                if (y < 0 || x < 0 || x >= mapWidth || y >= mapHeight || newIndex == index || cells[newIndex] != -1) {
                    continue;
                }

                fillRegion(cells, newIndex, marker);
            }
        }
    }

    // Marks the cell and spreads over unmarked neighbouring cells with negative tile types;
    // neighbours with other tile types are marked -2.
    private void markRegion(int index) {
        // Walking spreads through negative cells, including doors, so the map shows everything
        // reachable from the start; the first blocking cells met are marked -2 and not entered.
        int fromX = index % mapWidth - 1;
        int toX = fromX + 3;
        int fromY = index / mapWidth - 1;
        int toY = fromY + 3;
        // cellEntityIds is only read for tiles of type -3. Every cell of mapMarks must start at
        // 0, which means unvisited.
        if (tileTypes[index] == -3 && elementTypes[cellEntityIds[index]] == 8) {
            mapMarks[index] = -3;
        } else if (tileTypes[index] == -15) {
            mapMarks[index] = -15;
        } else {
            mapMarks[index] = -1;
        }
        for (int y = fromY; y < toY; y++) {
            for (int x = fromX; x < toX; x++) {
                int newIndex = y * mapWidth + x;

                if (y < 0 || x < 0 || x >= mapWidth || y >= mapHeight || newIndex == index || mapMarks[newIndex] != 0) {
                    continue;
                }

                if (tileTypes[newIndex] < 0) {
                    markRegion(newIndex);
                } else {
                    mapMarks[newIndex] = -2;
                }
            }
        }
    }

    // Numbers the connected areas of cells with negative tile types (except -15); other cells get -2.
    private void labelRegions() {
        // Doors (-15) are kept out of the areas, so a door divides two areas and enemies on either
        // side do not chase across it.
        byte marker = 0;
        int i;
        for (i = 0; i < cellRegions.length; i++) {
            if (tileTypes[i] < 0 && tileTypes[i] != -15) {
                cellRegions[i] = -1;
            } else {
                cellRegions[i] = -2;
            }
        }
        for (i = 0; i < cellRegions.length; i++) {
            if (cellRegions[i] == -1) {
                fillRegion(cellRegions, i, marker);
                marker++;
            }
        }
    }

    /**
     * Opens the store, creating it if needed, and returns whether it holds a record. recordStore
     * is left open, so the caller must close it.
     */
    private boolean openLevelStore() throws RecordStoreException {
        boolean hasRecords = false;
        try {
            recordStore = RecordStore.openRecordStore("curLevelInfo", true);
            if (recordStore.getNumRecords() > 0) {
                hasRecords = true;
            }
        } catch (RecordStoreNotFoundException ex) {
            ex.printStackTrace();
        }
        return hasRecords;
    }

    private void closeLevelStore() throws RecordStoreException {
        try {
            recordStore.closeRecordStore();
            System.gc();
        } catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The store is opened and closed first only to find out whether it exists.
     */
    private void deleteSave() {
        try {
            boolean exists = openLevelStore();
            closeLevelStore();
            if (exists) {
                RecordStore.deleteRecordStore("curLevelInfo");
                recordStore = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads record 1 in the order saveLevel writes it: stage, totalTime, totalScore, totalKills,
     * totalItems, weapon, ammo[1], ammo[4], health, lives and three ownership bytes. ammo and
     * weaponOwned must already exist, as initWeaponData makes them.
     */
    private boolean loadSave() {
        boolean exists = false;
        try {
            exists = openLevelStore();
            if (exists) {
                byte[] record = recordStore.getRecord(1);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
                DataInputStream dis = new DataInputStream(byteIn);
                stage = dis.readByte();

                totalTime = dis.readLong();
                totalScore = dis.readShort();
                totalKills = dis.readShort();
                totalItems = dis.readShort();

                weapon = dis.readByte();
                ammo[1] = dis.readByte();
                ammo[4] = dis.readByte();
                health = dis.readShort();
                lives = dis.readByte();
                for (int j = 0; j < 3; j++) {
                    weaponOwned[j] = dis.readByte();
                }
                dis.close();
                byteIn.close();
            }
            closeLevelStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return exists;
    }

    /**
     * Writes the single record: added when the store is empty, otherwise record 1 is replaced.
     */
    private void saveLevel() {
        try {
            openLevelStore();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeByte(stage);
            dos.writeLong(totalTime);
            dos.writeShort(totalScore);
            dos.writeShort(totalKills);
            dos.writeShort(totalItems);
            dos.writeByte(weapon);
            dos.writeByte(ammo[1]);
            dos.writeByte(ammo[4]);
            dos.writeShort(health);
            dos.writeByte(lives);
            for (int j = 0; j < 3; j++) {
                dos.writeByte(weaponOwned[j]);
            }
            dos.flush();
            byte record[] = baos.toByteArray();
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(record, 0, record.length);

            } else {
                recordStore.setRecord(1, record, 0, record.length);

            }
            dos.close();
            baos.close();
            closeLevelStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param filename
     */
    public void loadMap(String filename) {
        // Reads the header (size, start position and heading, entry, door, element and enemy
        // counts, texture ids, overlay bases), then one entry per non-empty cell; afterwards it
        // sets up animated slots, merged textures, areas and the map marks.
        DataInputStream dis = new DataInputStream(this.getClass()
                .getResourceAsStream(filename));

        // Half of a 128-unit cell, used to centre element positions in their cell.
        int halfCell = 64;
        Random random = new Random();
        debugMode = false;
        hasWeakEnemy = false;
        hasBoss = false;
        // The tables from the previous map are cleared, not replaced.
        if (storedAmmo == null) {
            storedAmmo = new Hashtable();
        } else {
            storedAmmo.clear();
        }

        if (coveredDoors == null) {
            coveredDoors = new Hashtable();
        } else {
            coveredDoors.clear();
        }

        if (textureIds != null) {
            textureIds = null;
        }
        if (mapMarks != null) {
            mapMarks = null;
        }

        try {
            // These must be read before tileIndexAt, which uses mapWidth and mapHeight.
            mapWidth = dis.readByte();
            mapHeight = dis.readByte();

            worldX = dis.readShort();
            worldZ = dis.readShort();
            heading = dis.readShort();

            // currentTile needs mapWidth and mapHeight, read just above.
            currentTile = tileIndexAt(worldX, worldZ);

            short entryCount = dis.readShort();
            doorCount = dis.readByte();
            elementCount = dis.readByte();
            enemyCount = dis.readByte();
            byte textureCount = dis.readByte();
            textureIds = new byte[textureCount];

            for (int j = 0; j < textureCount; j++) {
                textureIds[j] = dis.readByte();
            }

            overlayBases = null;
            overlayBases = new byte[dis.readByte()];

            // two 4-bit values are packed in each byte
            for (int j = 0; j < overlayBases.length; j++) {
                byte nibbles = dis.readByte();
                overlayBases[j] = (byte) (nibbles >> 4 & 15);
                if (++j < overlayBases.length) {
                    overlayBases[j] = (byte) (nibbles & 15);
                }
            }

            // From here on, elementCount covers both -3 and -20 cells. element indexes all of them, while
            // enemy indexes only the -20 ones, which use the enemyCount-sized arrays.
            elementCount += enemyCount;

            tileTypes = new int[mapWidth * mapHeight];
            cellEntityIds = new byte[mapWidth * mapHeight];
            cellRegions = new byte[mapWidth * mapHeight];
            mapMarks = new byte[mapWidth * mapHeight];

            // These arrays exist only when doorCount > 0. Each -15 cell takes one slot through door, so
            // a map with a -15 cell needs a positive doorCount.
            if (doorCount > 0) {
                doorHoldTimers = new byte[doorCount];
                doorOffsets = new byte[doorCount];
                doorStates = new byte[doorCount];
                doorTextures = new byte[doorCount];
            }

            // Projectile slots are not per-level, so this always has five entries.
            visibleProjectiles = new short[5];

            for (int j = 0; j < visibleProjectiles.length; j++) {
                visibleProjectiles[j] = -1;
            }

            if (elementCount > 0) {
                visibleElements = new short[elementCount];
                elementTypes = new byte[elementCount];
                elementTiles = new short[elementCount];
                elementDepths = new short[elementCount];
                elementScales = new short[elementCount];
                elementDraw = new int[elementCount][5];
                elementPositions = new short[2][elementCount];

                if (enemyCount > 0) {
                    enemyIdx = new short[enemyCount];
                    enemyTimes = new long[enemyCount];
                    enemyKinds = new byte[enemyCount];
                }

                for (int j = 0; j < visibleElements.length; j++) {
                    visibleElements[j] = -1;
                }

            }

            // All enemies start in kind 0.
            for (int j = 0; j < enemyCount; j++) {
                enemyKinds[j] = 0;
            }

            // Cells without an entry stay -1, empty floor.
            for (int j = 0; j < tileTypes.length; j++) {
                tileTypes[j] = -1;
            }

            int door = 0;
            int element = 0;
            int enemy = 0;

            // each entry: low 10 bits cell index, next 5 bits negated cell type
            for (int entryIndex = 0; entryIndex < entryCount; entryIndex++) {
                short entry = dis.readShort();
                short cell = (short) (entry & 1023);
                // Bits 10 to 14 are negated, so an entry with 3 there gives type -3.
                short type = (short) -(entry >> 10 & 31);
                if (type == -2) {
                    short faceTextures = dis.readShort();
                    // The three 5-bit fields of faceTextures go to bits 16, 8 and 0, and the low five
                    // bits of the next byte go to bits 24. A -2 cell therefore holds a
                    // non-negative value, unlike every other type.
                    tileTypes[cell] = (faceTextures >> 10 & 31) << 16 | (faceTextures >> 5 & 31) << 8 | faceTextures & 31;
                    tileTypes[cell] |= (dis.readByte() & 31) << 24;

                } else {
                    tileTypes[cell] = type;
                    short subtype = dis.readByte();
                    // Every entry other than -2 carries one more byte, subtype. For -15, a subtype of 0
                    // gives a limit of 6 and 1 gives 8; other values leave the limit at 0.
                    if (tileTypes[cell] == -15) {
                        switch (subtype) {
                        case 0:
                            doorTextures[door] = 6;
                            break;

                        case 1:
                            doorTextures[door] = 8;
                            break;
                        }
                        // Every door starts closed, state 8 with offset 64.
                        doorStates[door] = 8;
                        doorOffsets[door] = 64;
                        cellEntityIds[cell] = (byte) door;
                        ++door;
                    } else if (tileTypes[cell] == -3 || tileTypes[cell] == -20) {
                        // A cell is column cell % mapWidth and row cell / mapWidth. Positions are centred
                        // on the map at 128 units per cell, with y growing upward. With mapWidth =
                        // mapHeight = 8 and cell 10, x = (2 - 4) * 128 + 64 = -192 and y = (4 - 1) *
                        // 128 - 64 = 320, and tileIndexAt(-192, 320) gives 10 back.
                        elementPositions[0][element] = (short) ((cell % mapWidth - (mapWidth >> 1))
                                * 128 + halfCell);
                        elementPositions[1][element] = (short) (((mapHeight >> 1) - cell / mapWidth) * 128 - halfCell);
                        elementTiles[element] = cell;

                        elementTypes[element] = (byte) subtype;
                        if (tileTypes[cell] == -20) {
                            enemyIdx[enemy] = (short) element;
                            cellEntityIds[cell] = (byte) enemy;
                            ++enemy;
                            if (subtype < 2 && !hasWeakEnemy) {
                                hasWeakEnemy = true;
                            }
                            // debugMode was cleared at the top of this method, so only subtype == 4
                            // decides here.
                            if (subtype > 1 && !debugMode && subtype == 4) {
                                hasBoss = true;
                            }
                        } else if (subtype != 6 && subtype != 7) {
                            cellEntityIds[cell] = (byte) element;
                        } else {
                            // Types 6 and 7 on -3 cells become -40 cells and take the next
                            // decorationCount slot instead of their element index.
                            cellEntityIds[cell] = decorationCount;
                            decorationCount++;
                            tileTypes[cell] = -40;
                        }
                        ++element;
                    }

                }

            }

            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("load map");

        }
        // Each animated element gets a random starting point in its sequence.
        if (decorationCount > 0) {
            decorationSteps = new byte[decorationCount];
            decorationElements = new byte[decorationCount];

            int slot = 0;
            for (int j = 0; j < elementCount; j++) {
                if (elementTypes[j] == 6 || elementTypes[j] == 7) {
                    if (elementTypes[j] == 6) {
                        // The remainder of nextInt is smaller in magnitude than the length, so
                        // after Math.abs the index is 0 to length - 1. decorationElements maps each
                        // random slot back to its element index.
                        decorationSteps[slot] = (byte) Math.abs(random.nextInt()
                                % frameSeqA.length);

                    } else {
                        decorationSteps[slot] = (byte) Math.abs(random.nextInt()
                                % frameSeqB.length);

                    }
                    decorationElements[slot] = (byte) j;
                    ++slot;
                }
            }

        }

        // For each nibble j, wallTextures[10 + j] becomes base texture overlayBases[j] (0 to 15), with
        // the opaque pixels of overlayTextures[j] painted over it.
        for (int j = 0; j < overlayBases.length; j++) {
            mergeTextures(wallTextures[overlayBases[j]], overlayTextures[j],
                    wallTextures[10 + j]);
        }
        // Areas need every cell typed first; markRegion then marks the map outward from the
        // player's cell, on the freshly zeroed mapMarks.
        labelRegions();
        markRegion(currentTile);
    }

    /**
     * @param x
     * @param y
     * @return
     */
    private short tileIndexAt(int x, int y) {
        // Shifts centre-relative coordinates by half the map, flips y, then divides by 128. With
        // mapWidth = mapHeight = 8, (0, 0) gives (512, 512), column 4, row 4, index 36.
        int shiftedX = x + (mapWidth << 6);
        int shiftedY = (mapHeight << 6) - y;

        return (short) ((mapWidth * (shiftedY >> 7)) + (shiftedX >> 7));
    }

    /**
     * Selects the next usable weapon, loads its frames from /w.s and puts its animation at the
     * fully lowered offset.
     */
    public void cycleWeapon(boolean forward) {
        boolean searching = true;
        byte previous = weapon;
        short sheet[][] = null;
        // This cycles weapon through 1 and 2, skipping locked slots; slot 1 also needs ammoLeft
        // > 0. Leaving the range either way wraps to 0, and 0 is only reached through this wrap.
        do {
            if (forward) {
                ++weapon;
            } else {
                --weapon;
            }
            if (weapon == 3 || weapon < 0) {
                weapon = 0;
                searching = false;

            } else if (weaponOwned[weapon] != -1
                    && (weapon > 1 || weapon == 1 && ammoLeft > 0)) {
                searching = false;

            }

        } while (searching);

        // The previous frames are dropped before the next set is built.
        if (previous != -1) {

            weaponPixels = null;

        }

        // 3770 = 58 × 65, one buffer of weaponWidth × weaponHeight.
        if (weapon == 0) {
            weaponPixels = new short[1][3770];
            weaponWidth = 58;
            weaponHeight = 65;

            // The array was sized just above, so the load passes allocate false.
            loadSprites("/w.s", weaponOffsets[0], weaponOffsets[0], weaponPixels, 0, 1, -1, 0,
                    false, false);

        } else if (weapon == 2) {
            weaponPixels = new short[3][];
            // Weapon 2 starts at frame 0's size; updatePlayer switches weaponWidth and
            // weaponHeight with weaponFrame. Its three frames lie side by side in a 142-wide
            // sheet: 27 + 39 + 76 = 142.
            weaponWidth = weaponFrameSizes[0][0];
            weaponHeight = weaponFrameSizes[0][1];
            weaponPixels[0] = new short[weaponFrameSizes[0][0]
                    * weaponFrameSizes[0][1]];
            weaponPixels[1] = new short[weaponFrameSizes[1][0]
                    * weaponFrameSizes[1][1]];
            weaponPixels[2] = new short[weaponFrameSizes[2][0]
                    * weaponFrameSizes[2][1]];

            sheet = new short[1][];

            loadSprites("/w.s", weaponOffsets[0], weaponOffsets[1], sheet, 0, 1, -1, 0, true,
                    false);

            copyRows(sheet[0], weaponPixels[0], 0, weaponFrameSizes[0][0], 142);

            copyRows(sheet[0], weaponPixels[1], weaponFrameSizes[0][0],
                    weaponFrameSizes[1][0], 142);

            copyRows(sheet[0], weaponPixels[2],
                    weaponFrameSizes[0][0] + weaponFrameSizes[1][0],
                    weaponFrameSizes[2][0], 142);

        } else if (weapon == 1) {
            // ammoLeft is refreshed from the two counters whenever weapon 1 is chosen.
            ammoLeft = (short) (ammo[1] + ammo[4]);
            weaponPixels = new short[2][3763];
            weaponWidth = 71;
            weaponHeight = 53;

            sheet = new short[1][];

            loadSprites("/w.s", weaponOffsets[0], weaponOffsets[2], sheet, 0, 1, -1, 0, true,
                    false);

            // 142 is twice weaponWidth, matching two 71-wide slices taken at offsets 71 and 0.
            copyRows(sheet[0], weaponPixels[0], weaponWidth, weaponWidth, 142);
            copyRows(sheet[0], weaponPixels[1], 0, weaponWidth, 142);

        }

        weaponFrame = 0;
        weaponFrameStep = 0;

        // When this runs at the end of weaponState 2, state 3 then lowers the offset by 8 per tick
        // back to 0, raising the weapon into view.
        weaponLoweredY = weaponHeight;

        weaponOffsetY = (short) weaponLoweredY;
        // + binds tighter than <<. With weaponHeight 65 this is (16 + 1) << 1 = 34, and with 53 it is (13
        // + 1) << 1 = 28.
        weaponOffsetX = (short) ((weaponOffsetY >> 2) + (weaponOffsetY % 8 != 0 ? 1 : 0) << 1);

    }

    public void allocateBuffers() {
        mazePixels = null;
        columnDepths = null;
        columnTexX = null;

        // 20384 = 208 × 98, matching the stride and row clamp in drawWallColumn.
        mazePixels = new short[20384];
        columnDepths = new short[104];
        columnTexX = new short[104];

    }

    /**
     * Pixels of overlay whose top nibble is 15 win, and all others come from base. base and overlay
     * must be at least as long as merged.
     */
    public void mergeTextures(short[] base, short[] overlay, short[] merged) {
        // Used by loadMap to build wallTextures[10 + j] from a base texture and overlay j.
        for (int i = 0; i < merged.length; i++) {
            if ((overlay[i] >> 12 & 15) == 15) {
                merged[i] = overlay[i];
            } else {
                merged[i] = base[i];
            }
        }
    }

    /**
     * Draws a vertically scaled column from both ends toward the middle,
     * copying only opaque source pixels (top nibble 15) combined with colorMask.
     */
    public void drawScaledColumn(int x, int startRow, int srcX, int height,
            int frame, short[][] src, int srcStride, int srcHeight, short[] dst,
            int colorMask, int dstStride) {
        // step is source rows per destination row with 8 fraction bits; the top cursor walks down
        // from source row 0 and the bottom cursor up from the last row. For srcHeight 10 and
        // height 20, step is 128, so rows 0, 0, 1, 1, and so on.
        int step = (srcHeight << 8) / height;
        int topPos = 0;
        int bottomPos = step * (height - 1);
        int endRow = startRow + height - 1;
        int topIndex = x + startRow * dstStride;
        int bottomIndex = x + endRow * dstStride;
        // The loop makes height / 2 + 1 passes, so the two halves meet or overlap by a row.
        int remaining = height >> 1;
        while (remaining >= 0) {
            int topSrc = srcX + (topPos >> 8) * srcStride;
            int bottomSrc = srcX + (bottomPos >> 8) * srcStride;
            // OR-ing colorMask keeps alpha at 15; a mask of 0xF333 also raises each colour channel
            // to at least 3.
            if ((src[frame][topSrc] >> 12 & 15) == 15) {
                dst[topIndex] = (short) (src[frame][topSrc] | colorMask);
            }
            if ((src[frame][bottomSrc] >> 12 & 15) == 15) {
                dst[bottomIndex] = (short) (src[frame][bottomSrc] | colorMask);
            }
            topIndex += dstStride;
            bottomIndex -= dstStride;
            remaining--;
            topPos += step;
            bottomPos -= step;
        }
    }

	/**
	 * Draws one 2-pixel-wide wall column into mazePixels, sampling texture column textureX through
	 * the sampleRows row for this height.
	 */
	public void drawWallColumn(int x, int top, int textureX,
			int height, byte texture, short[][] textures) {
		int i;
		int lastRow = top + height - 1;
		int scaleRow;
		int bottomRow;

		int topIndex = 0;
		int bottomIndex = 0;
		int topSource = 0;
		int bottomSource = 0;

		// castView keeps heights even in 12..220, so (height - 12) / 2 indexes one of the 105
		// sampleRows rows.
		scaleRow = height - 12 >> 1;

		// top is clamped to row 0 and the last row to 97, the 98-row buffer. height is clamped
		// after lastRow was computed, since rows for sizes above 98 hold only 98 entries.
		if (top <= 0) {
			top = 0;
		}
		if (lastRow >= 97) {
			lastRow = 97;

		}

		if (height > 98) {
			height = 98;

		}

		// row offset: row * 208 (row << 7 + row << 6 + row << 4)
		topIndex = x + ((top << 7) + (top << 6)
				+ (top << 4));

		bottomIndex = x + ((lastRow << 7) + (lastRow << 6) + (lastRow << 4));

		bottomRow = height - 1;

		// Each pass fills two rows at the top and two at the bottom, with each pixel doubled into
		// x and x + 1, and moves 416 = 2 × 208 from each end. sampleRows entries are shifted
		// left by 5, a stride of 32 in the tile column.
		for (i = 0; i <= bottomRow + 1; i += 2, bottomRow -= 2) {
			// Each pass has its own try, so an index error is printed and the next pass still
			// runs.
			try {
				topSource = textureX
						+ (sampleRows[scaleRow][i] << 5);

				bottomSource = textureX
						+ (sampleRows[scaleRow][bottomRow] << 5);
				// Textures are row-major 32 wide, so row r of column textureX sits at textureX + r
				// * 32.
				mazePixels[topIndex] = textures[texture][topSource];

				mazePixels[topIndex + 1] = textures[texture][topSource];

				mazePixels[bottomIndex] = textures[texture][bottomSource];

				mazePixels[bottomIndex + 1] = textures[texture][bottomSource];

				topSource = textureX
						+ (sampleRows[scaleRow][i + 1] << 5);

				bottomSource = textureX
						+ (sampleRows[scaleRow][bottomRow - 1] << 5);

				mazePixels[topIndex + 208] = textures[texture][topSource];
				mazePixels[topIndex + 208 + 1] = textures[texture][topSource];

				mazePixels[bottomIndex - 208] = textures[texture][bottomSource];
				mazePixels[bottomIndex - 208 + 1] = textures[texture][bottomSource];

				topIndex += 416;
				bottomIndex -= 416;

			} catch (Exception e) {
				e.printStackTrace();
				System.out
						.println(sampleRows[scaleRow]
								+ " !!!!!!!!!!!!!!!!!!" + topSource + "  "
								+ bottomSource + "  " + textures[texture]
								+ texture);
			}

		}

	}

    /**
     * When the canvas is hidden, held keys are cleared and the return to the menu (-6) is queued
     * behind a closing curtain.
     */
    public void hideNotify() {
        strafeKey = 0;
        moveKey = 0;
        turnKey = 0;
        pendingCommand = -6;
        bufferState = 1;
        transition = 7;
    }

    /**
     * Phase 2 or above ends the level and starts the gameMode 2 fade, which calls phase 1 when
     * complete. Phase 1 goes back to the stats page. Phase 0 moves to the next stage, saving
     * progress, or after the last stage returns to stage 0.
     */
    private void advancePhase(int phase) {
        if (phase >= 2) {
            gameMode = 2;
            hitFlash = -1;
            overlayColor = 0;
            // Phase 2 gives levelOutcome 1, and higher phases give -1.
            levelOutcome = (byte) (phase == 2 ? 1 : -1);
            buildSummaryText();
        } else if (phase == 1) {

            gameMode = 0;
            screenKind = 0;
            // The finished level's time joins the game total.
            totalTime += elapsed;
            overlayState = -3;
            currentBank = 2;
        } else if (phase == 0) {
            releaseSummaryText();
            stage++;
            levelKills = 0;
            levelItems = 0;

            levelScore = 0;
            bufferState = 1;
            if (stage < 7) {
                saveLevel();
                overlayState = -5;
                // setScreen(0) frees the old level and loads the map for the new stage.
                setScreen(0);
                gameMode = 1;
                screenKind = 1;
                overlayState = -1;
            } else {
                stage = 0;
                overlayState = -5;
                clearLevelData();
                resetPlayer();
                // After the last stage the game data is cleared and the maze buffers released.
                setScreen(-1);

                overlayState = -1;

            }
        }
    }

    /**
     * Turns a 0..3 direction by one step; adding 3 steps the other way without going negative.
     */
    private int rotateDir(int dir, boolean clockwise) {
        return clockwise ? (dir + 1) % 4 : (dir + 3) % 4;
    }

    private void setScreen(int mode) {
        // Mode 0 frees everything and loads the stage data first. Any mode >= 0 then rebuilds the
        // scene when mazeMode is 1. Negative modes only free resources, and only when mazeMode
        // is non-zero.
        if (mode >= 0) {
            if (mode == 0) {

                releaseMemory();
                releaseMazeBuffers();
                clearLevelData();
                resetPlayer();

                releaseOutdoorScene();

                System.gc();

                if (mazeMode == 1) {

                    // Maps are resources named by stage, so stage 2 reads "2.m".
                    loadMap(Integer.toString(stage) + ".m");
                    initEnemies();
                } else {
                    loadPhase = 2;
                    startOutdoorScene();

                }

                gameInMemory = true;
            }
            if (mazeMode == 1) {
                loadPhase = 0;
                initMazeBuffers();
                // castView fills the column buffers, projectElements then tests elements against
                // their depths, and drawWallColumns renders the walls, in this order.
                castView();

                projectElements();

                drawWallColumns();

            }
        } else if (mazeMode != 0) {

            releaseMazeBuffers();
        }
    }

    public void initWeaponData() {

        // Called on a new game and before loadSave, which overwrites ammo[1], ammo[4] and the
        // ownership bytes.
        weaponDamage = new short[3][1];

        ammo = new byte[6];
        // ammo[1] and ammo[4] add up to ammoLeft. ammo[2] caps ammo[1], and ammo[3]
        // caps ammo[4].
        ammo[0] = 30;
        ammo[1] = 8;
        ammo[2] = 8;
        ammo[3] = 56;
        ammo[4] = 0;
        ammoLeft = ammo[1];

        // Weapons 0 and 2 use these values in attackMonsters; weapon 1 uses ammo[0].
        weaponDamage[0][0] = 40;
        weaponDamage[1][0] = 30;
        weaponDamage[2][0] = 60;

        weaponOwned = new byte[3];
        // Slot 0 stays 0, owned; slots 1 and 2 start locked.
        for (int i = 1; i < weaponOwned.length; i++) {
            weaponOwned[i] = -1;
        }
    }

    /**
     * Applies an element's effect by type and returns whether it took effect; only then can the
     * element be consumed below.
     */
    private boolean applyPickup(int element) {
        boolean applied = false;
        byte type = elementTypes[element];
        int fromStore = -1;

        // The element index is the key into storedAmmo.
        Short key = new Short((short) element);
        byte slot = 0;

        switch (type) {

        case 0:
            // Written under the canvas lock, like the other writes of these two fields.
            synchronized (this) {
                powerUpCharged = true;
                calmUntil = System.currentTimeMillis() + 15000L;
                applied = true;
            }
            break;
        case 1:
            // Type 1 adds 50 capped at 100, and type 2 fills to 100; at full health neither
            // applies, so the item stays.
            if (health < 100) {

                health += 50;
                if (health > 100) {
                    health = 100;
                }
                applied = true;

            }
            break;
        case 2:
            if (health < 100) {
                health = 100;
                applied = true;
            }
            break;
        case 3:
            // Ammo is only taken while the weapon is idle.
            if (weaponState == 0) {
                short amount;
                // A stored amount for this element is used once and then removed; otherwise
                // ammo[2] is the amount.
                if (storedAmmo.containsKey(key)) {
                    amount = (Short) storedAmmo.get(key);
                    fromStore = 1;
                } else {
                    amount = ammo[2];
                }

                // This applies only while the combined value is below the combined cap. Any excess
                // over ammo[2] spills into ammo[4], which is capped by ammo[3]. For
                // example, ammo[1] = 5 with cap 8 and amount 8 gives ammo[1] = 8 and adds 5
                // to ammo[4].
                if (ammo[1] + ammo[4] < ammo[2] + ammo[3]) {
                    ammo[1] += amount;
                    if (ammo[1] > ammo[2]) {
                        ammo[4] += ammo[1] - ammo[2];
                        ammo[1] = ammo[2];
                    }
                    if (ammo[4] > ammo[3]) {
                        ammo[4] = ammo[3];
                    }
                    // With weapon 1 empty, the reload animation starts as the ammo arrives.
                    if (ammoLeft == 0) {
                        weaponState = 1;
                        weaponFrameStep = 1;
                    }
                    ammoLeft = (short) (ammo[1] + ammo[4]);
                    applied = true;
                    if (fromStore == 1) {
                        storedAmmo.remove(key);
                    }
                }
            }
            break;
        // Type 4 falls through to 5, giving slots 1 and 2. A locked slot unlocks, and if it is
        // above the current weapon, weaponState 2 records it in pendingWeapon.
        case 4:

        case 5:
            slot = (byte) (type - 3);
            // An owned slot, or a weapon busy animating, leaves the item in place.
            if (weaponOwned[slot] == -1 && weaponState == 0) {
                if (weapon < slot) {
                    weaponState = 2;
                    pendingWeapon = slot;
                }
                weaponOwned[slot] = 1;
                applied = true;

            }
            break;

        }

        // Only live elements below type 6 on a cell still marked -3 are consumed, so -20 cells
        // stay. A cell listed in coveredDoors turns back into a -15 cell with its stored id and
        // reset values; otherwise it becomes empty.
        if (applied && elementTypes[element] != -1 && elementTypes[element] < 6
                && tileTypes[elementTiles[element]] == -3) {
            levelItems++;
            totalItems++;
            elementTypes[element] = -1;
            key = new Short(elementTiles[element]);
            if (coveredDoors.containsKey(key)) {
                tileTypes[elementTiles[element]] = -15;
                cellEntityIds[elementTiles[element]] = (Byte) coveredDoors
                        .remove(key);
                doorOffsets[cellEntityIds[elementTiles[element]]] = 1;
                doorStates[cellEntityIds[elementTiles[element]]] = 2;
                doorHoldTimers[cellEntityIds[elementTiles[element]]] = 120;

            } else {

                tileTypes[elementTiles[element]] = -1;
            }

        }
        return applied;
    }


    /**
     * Once enemyStats[3] tenths of a second have passed since enemyTimes, each call advances the
     * cycle: a walking kind above 1 is parked in [8] and the enemy switches to kind 0; [9] counts
     * calls; after 10 it moves to kind 1 and fires; after 15 the timer restarts. enemyTimes is
     * only reset at the end, so [9] counts loop passes.
     */
    private void updateEnemyAttack(long now, int enemy) {
        if (enemyTimes[enemy] + enemyStats[enemy][3] * 100 < now) {
            // While calmUntil is set (the power-up's calm), the cycle is frozen: the
            // period restarts and any kind parked in slot 8 is put back.
            if (calmUntil != -1L) {
                enemyTimes[enemy] = now;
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
                    // After more than 10 ticks in kind 0 the element moves to kind 1. Its current
                    // animation row 1 is copied from row 0, and it claims the first free of the 5
                    // projectile slots. If all 5 are taken, no projectile is fired.
                    if (enemyStats[enemy][9] > 10) {
                        enemyKinds[enemy] = 1;
                        for (int k = 0; k < enemySprites[elementTypes[enemyIdx[enemy]]][0].length; k++) {
                            enemySprites[elementTypes[enemyIdx[enemy]]][1][k] = enemySprites[elementTypes[enemyIdx[enemy]]][0][k];
                        }
                        for (byte slot = 0; slot < 5; slot++) {
                            if (projectiles[slot] == null) {
                                spawnProjectile(slot, elementPositions[0][enemyIdx[enemy]], elementPositions[1][enemyIdx[enemy]], enemy);
                                return;
                            }
                        }
                    }
                } else if (enemyStats[enemy][9] > 15) {
                    enemyTimes[enemy] = now;
                    // This holds when [13] is 1 and the distance [11] is within 90..120; the enemy
                    // then stays in kind 0 and attacks again.
                    if (enemyStats[enemy][13] == 1 && (enemyStats[enemy][13] != 1 || enemyStats[enemy][11] >= 90 && enemyStats[enemy][11] <= 120)) {
                        enemyKinds[enemy] = 0;
                    } else {
                        enemyKinds[enemy] = (byte) enemyStats[enemy][8];
                        enemyStats[enemy][8] = -1;
                        enemyStats[enemy][9] = 0;
                        if (enemyStats[enemy][13] == 1) {
                            enemyStats[enemy][13] = -1;
                        }
                    }
                    // Frame 16 restores layer 1's usual pixels after the attack copied frame 0
                    // over it.
                    for (int k = 0; k < enemySprites[elementTypes[enemyIdx[enemy]]][16].length; k++) {
                        enemySprites[elementTypes[enemyIdx[enemy]]][1][k] = enemySprites[elementTypes[enemyIdx[enemy]]][16][k];
                    }
                }
            }
        }
    }

    /**
     * Tries the listed elements in order, far to near, and damages the first live enemy whose
     * drawn span, widened by a margin, covers the screen centre; the scan stops at the first -1.
     */
    private synchronized void attackMonsters() {
        int centerX = screenWidth >> 1;
        byte weaponUsed = weapon;
        for (int k = 0; k < visibleElements.length; k++) {
            try {
                if (visibleElements[k] < 0) {
                    return;
                }
                // Element and door cells also have non-negative ids, so the -20 tests below are
                // what keep only enemies.
                byte enemy = cellEntityIds[elementTiles[visibleElements[k]]];
                if (enemy > -1) {
                    // left is the sprite's left edge: centre column minus half its drawn width.
                    int left = elementDraw[visibleElements[k]][0] - (elementDraw[visibleElements[k]][1] >> 1);
                    // Weapon 1 uses a window of 20 px either side of screen centre, with
                    // ammo[0] as damage. Weapons 0 and 2 use 50 px, with damage taken from
                    // weaponDamage for the current weapon.
                    if (weapon != 0 && weapon != 2) {
                        try {
                            // Besides the window, weapon 1 needs a view depth up to 640, while the
                            // other branch needs the distance [11] under 150.
                            if (tileTypes[elementTiles[visibleElements[k]]] == -20 && enemyKinds[cellEntityIds[elementTiles[visibleElements[k]]]] < 18 && left - 20 < centerX
                                    && left + elementDraw[visibleElements[k]][1] + 20 > centerX && elementDepths[visibleElements[k]] <= 640) {
                                enemyStats[enemy][0] -= ammo[0];
                                if (enemyStats[enemy][0] > 0) {
                                    // [6] = 1 makes drawEnemy use the hit tint on its next draw
                                    // and then clear it.
                                    enemyStats[enemy][6] = 1;
                                    return;
                                }
                                // Kind 18 finishes the element. Any kind parked in slot 8 is
                                // dropped so updateEnemyAttack cannot restore it.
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
                            System.out.println(new StringBuffer().append(tileTypes.length).append("  ").append(elementTiles.length)
                                    .append("  ").append(visibleElements[k]).append("     8888888888888888888888888").toString());
                        }
                    } else if (tileTypes[elementTiles[visibleElements[k]]] == -20 && enemyKinds[cellEntityIds[elementTiles[visibleElements[k]]]] < 18 && left - 50 < centerX
                            && left + elementDraw[visibleElements[k]][1] + 50 > centerX && enemyStats[enemy][11] < 150) {
                        enemyStats[enemy][0] -= weaponDamage[weaponUsed][0];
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
                System.out.println(new StringBuffer().append("first   ").append(tileTypes.length).append("  ")
                        .append(elementTiles.length).append("  ").append(visibleElements[k]).toString());
            }
        }
    }

    /**
     * Flood fills grid from a cell through every 8-connected cell not yet 1, putting each live
     * enemy met on the way into kind 18 so it starts dying.
     */
    private void markReachable(byte[] grid, int cell) {
        int col = cell % mapWidth - 1;
        int colEnd = col + 3;
        int row = cell / mapWidth - 1;
        int rowEnd = row + 3;
        if (tileTypes[cell] == -20 && enemyKinds[cellEntityIds[cell]] < 18) {
            enemyKinds[cellEntityIds[cell]] = 18;
        }
        grid[cell] = 1;
        for (int y = row; y < rowEnd; y++) {
            for (int x = col; x < colEnd; x++) {
                int idx = y * mapWidth + x;
                if (y >= 0 && x >= 0 && x < mapWidth && y < mapHeight && idx != cell && grid[idx] != 1) {
                    markReachable(grid, idx);
                }
            }
        }
    }

    /**
     * With reset set, every live enemy connected to the player's cell through open cells starts
     * dying; otherwise the 14-pass shake starts, and the run loop calls back with reset at pass 8.
     */
    private void powerUpBlast(boolean reset) {
        if (reset) {
            byte[] grid = new byte[mapWidth * mapHeight];
            for (int i = 0; i < grid.length; i++) {
                // Non-negative tiles block the fill, as do doors whose state is not 2 (open).
                // Other negative tiles stay open, with -20 tiles pre-marked -1.
                if (tileTypes[i] < 0 && (tileTypes[i] != -15 || doorStates[cellEntityIds[i]] == 2)) {
                    if (tileTypes[i] == -20) {
                        grid[i] = -1;
                    }
                } else {
                    grid[i] = 1;
                }
            }
            // Blocking cells were set to 1, so the fill stops at walls and closed doors.
            markReachable(grid, currentTile);
        } else if (shakeTicks <= 0) {
            shakePhase = 2;
            shakeOffset = -1;
            shakeRising = true;
            // shakeTicks is written under the canvas lock; a positive count means a shake is
            // running.
            synchronized (this) {
                shakeTicks = 14;
            }
        }
    }

    /**
     * Takes one unit from ammo[1] and from ammoLeft. When ammo[1] empties, it
     * refills from the reserve in ammo[4], capped at ammo[2]. For example, cap 8 with
     * reserve 5 refills 5 and leaves 0, so ammoLeft stays ammo[1] + ammo[4].
     */
    private void spendAmmo() {
        ammo[1]--;
        ammoLeft--;
        // When the loaded rounds run out, the reserve refills them at once.
        if (ammo[1] == 0) {
            byte refill = ammo[2] <= ammo[4] ? ammo[2] : ammo[4];
            ammo[1] = refill;
            ammo[4] -= refill;
        }
    }

    /**
     * With mazeMode 1, a key sequence is checked first: the two keys held in cheatBuffer, then 0
     * or 9, then any digit, then *.
     */
    private void handleGameKey(int key) {
        if (mazeMode == 1) {
            if (cheatStep < 2) {
                // A wrong key at steps 0 or 1 resets the sequence and is then handled as a normal
                // key.
                if (key == cheatBuffer[cheatStep]) {
                    cheatStep++;
                    return;
                }
                cheatStep = 0;
            } else if (cheatStep >= 2) {
                // Step 2 accepts only 0 or 9, so codes are 0 to 9 or 90 to 99.
                if (cheatStep == 2 && (key == KEY_NUM0 || key == KEY_NUM9) || cheatStep == 3 && key >= KEY_NUM0 && key <= KEY_NUM9) {
                    cheatBuffer[cheatStep] = (byte) key;
                    cheatStep++;
                } else {
                    if (cheatStep == 4) {
                        if (key == KEY_STAR) {
                            // Digit key codes are consecutive, so subtracting KEY_NUM0 gives the
                            // digit; 0 then 3 gives 3.
                            int code = (cheatBuffer[2] - KEY_NUM0) * 10 + (cheatBuffer[3] - KEY_NUM0);
                            // Codes below 7 set the stage to code - 1 and queue -9, whose
                            // advancePhase(0) adds one, so code 3 loads stage 3.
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
                                        // Codes 95 and 96 unlock weapons 1 and 2.
                                        code -= 94;
                                        weaponOwned[code] = 1;
                                        break;
                                    case 97:
                                        if (weaponState == 0) {
                                            // Refills ammo[1] to its cap and the reserve from
                                            // ammo[3], then sets ammoLeft to their sum.
                                            ammo[1] = ammo[2];
                                            ammo[4] = ammo[3];
                                            ammoLeft = (short) (ammo[1] + ammo[4]);
                                        }
                                        break;
                                    case 98:
                                        synchronized (this) {
                                            powerUpCharged = true;
                                            // Charges the power-up and calms the enemies for 15 seconds.
                                            calmUntil = System.currentTimeMillis() + 15000L;
                                            break;
                                        }
                                    case 99:
                                        health = 100;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // The sequence always resets after the fourth key, valid or not.
                        cheatStep = 0;
                        cheatBuffer[2] = -1;
                        cheatBuffer[3] = -1;
                        return;
                    }
                    cheatStep = 0;
                    cheatBuffer[2] = -1;
                    cheatBuffer[3] = -1;
                }
            }
        }
        if (cheatStep == 0) {
            // At stage 7 the back key queues -6 without clearing the held keys.
            if (stage == 7 && key == -6) {
                pendingCommand = -6;
                transition = 7;
                docked = false;
                curtainHeight = 104;
                bufferState = 1;
            } else {
                switch (key) {
                    // Clears all held keys so nothing keeps moving while the curtain closes.
                    case -6:
                        strafeKey = 0;
                        moveKey = 0;
                        turnKey = 0;
                        fireKey = 0;
                        pendingCommand = -6;
                        bufferState = 1;
                        transition = 7;
                        docked = false;
                        curtainHeight = 104;
                        break;
                    case -5:
                    case KEY_NUM5:
                        // Fire acts at most once per 800 ms. While the power-up is charged, fire starts the
                        // shake instead of an attack and uses the power-up, unless permanentEffect
                        // is set.
                        if (mazeMode == 1 && weaponState == 0) {
                            long now = System.currentTimeMillis();
                            int allowed = 1;
                            if (lastActionTime + 800L < now) {
                                fireKey = 1;
                                if (powerUpCharged) {
                                    powerUpBlast(false);
                                    if (!permanentEffect) {
                                        synchronized (this) {
                                            powerUpCharged = false;
                                        }
                                    }
                                    break;
                                }
                                // With weapon 1 each shot costs ammo. With none left nothing
                                // happens, and the 800 ms timer is not restarted.
                                if (weapon == 1) {
                                    if (ammoLeft > 0) {
                                        spendAmmo();
                                    } else {
                                        allowed = 0;
                                    }
                                }
                                if (allowed != 0) {
                                    if (weapon == 0 || weapon == 1) {
                                        attackMonsters();
                                    }
                                    lastActionTime = now;
                                    weaponState = 1;
                                }
                            }
                        }
                        break;
                    case -4:
                    case KEY_NUM6:
                        turnKey = 1;
                        break;
                    case -3:
                    case KEY_NUM4:
                        turnKey = -1;
                        break;
                    case -2:
                    case KEY_NUM8:
                        moveKey = -1;
                        break;
                    case -1:
                    case KEY_NUM2:
                        moveKey = 1;
                        break;
                    case KEY_NUM0:
                        // The map cursor opens only when idle: no calm running, no hit
                        // flash, weaponState 0, and no move, turn or fire key held.
                        if (mazeMode == 1 && calmUntil == -1L && hitFlash == -1 && weaponState == 0 && strafeKey == 0 && moveKey == 0 && turnKey == 0 && fireKey == 0) {
                            synchronized (this) {
                                mapOpen = true;
                                centerMapWindow(currentTile);
                                bufferState = 1;
                                repaint();
                                serviceRepaints();
                            }
                        }
                        break;
                    case KEY_NUM1:
                        strafeKey = 1;
                        break;
                    case KEY_NUM3:
                        strafeKey = -1;
                        break;
                    case KEY_NUM7:
                        if (mazeMode == 1 && weaponState == 0) {
                            // Starts lowering the weapon; updatePlayer then calls cycleWeapon and
                            // raises the next one.
                            weaponState = 2;
                        }
                        break;
                    default:
                        break;
                }
                // Speeds are set on press and zeroed in keyReleased; the values depend on
                // mazeMode.
                if (key >= KEY_NUM1 && key <= KEY_NUM3 || key == KEY_NUM8 || key == -1 || key == -2) {
                    moveSpeed = mazeMode == 0 ? 60 : 30;
                } else if (key == KEY_NUM4 || key == KEY_NUM6 || key == -3 || key == -4) {
                    turnSpeed = mazeMode == 0 ? 10 : 15;
                }
            }
        }
    }

    /**
     * Handles keys on menu pages: the stats page (-3), the continue page (-4), and the list and
     * its submenus. Most actions queue a command with a closing curtain instead of acting at once.
     */
    private void handleMenuKey(int key) {
        int changed = 0;
        if (overlayState == -3) {
            if (key == -6) {
                // At stage 7 this tears down the level and deletes the save, then returns to the
                // list through -11 with menuCursor 1.
                if (stage == 7) {
                    menuCursor = 1;
                    pendingCommand = -11;
                    releaseMazeBuffers();
                    clearLevelData();
                    resetPlayer();
                    releaseOutdoorScene();
                    clearWeaponData();
                    deleteSave();
                    transition = 7;
                    bufferState = 1;
                    curtainHeight = 104;
                } else if (levelOutcome == 1) {
                    pendingCommand = -9;
                    transition = 7;
                    bufferState = 1;
                } else {
                    // -10 takes a life and shows the continue page; changed makes it fade in.
                    pendingCommand = -10;
                    bufferState = 1;
                    changed = 1;
                }
            }
        } else if (overlayState == -4) {
            // With no lives left only key -6 works. menuCursor is forced to 1 so that -11 returns to
            // the menu instead of resuming.
            if (lives < 0) {
                if (key == -6) {
                    menuCursor = 1;
                    pendingCommand = -11;
                    transition = 7;
                    bufferState = 1;
                }
            } else if (key == -6) {
                pendingCommand = -11;
                transition = 7;
                bufferState = 1;
            } else if (key == KEY_NUM2 || key == KEY_NUM8 || key == -1 || key == -2) {
                // Keys 2, 8, up and down toggle the choice between 0 and 1.
                menuCursor = (byte) (1 - menuCursor);
            }
        } else {
            switch (key) {
                case -6:
                    // On pages 2 and 3 the back key returns to the list through -8.
                    if (overlayState != 3 && overlayState != 2) {
                        if (overlayState == -2) {
                            // From the backdrop page, -12 loads the menu images and opens the
                            // list.
                            pendingCommand = -12;
                            changed = 1;
                            break;
                        }
                        if (menuCursor == 4) {
                            transition = 7;
                            bufferState = 1;
                            break;
                        }
                        // Entries 2 and 3 open their submenu through -16, which sets overlayState
                        // to menuCursor.
                        if (menuCursor > 1) {
                            pendingCommand = -16;
                            transition = 7;
                            bufferState = 1;
                            break;
                        }
                        if (menuCursor != 0 && menuCursor != 1) {
                            break;
                        }
                        boolean ok = false;
                        // Entry 1 needs a game in memory or a saved record; with neither, the key
                        // does nothing.
                        if (menuCursor == 1 && !gameInMemory) {
                            try {
                                ok = openLevelStore();
                                closeLevelStore();
                            } catch (Exception ex) {}
                        } else {
                            ok = true;
                        }
                        if (ok) {
                            pendingCommand = -7;
                            transition = 7;
                        }
                        break;
                    }
                    pendingCommand = -8;
                    transition = 7;
                    break;
                case -2:
                case KEY_NUM8:
                    if (overlayState == -1) {
                        // Up and down wrap through the five entries.
                        menuCursor = (byte) ((menuCursor + 1) % 5);
                    }
                    break;
                case -1:
                case KEY_NUM2:
                    if (overlayState == -1) {
                        menuCursor = (byte) ((menuCursor + 4) % 5);
                    }
                    break;
                case KEY_NUM9:
                    pauseState = !pauseState;
                    break;
                default:
                    break;
            }
        }
        // Starts the fade-in that stepFade advances.
        if (changed != 0) {
            fadeLevel = 0;
            fadeDirection = 1;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Routes a key by screen: the map cursor when open, play keys otherwise, or menu keys in
     * gameMode 0.
     */
    public void keyPressed(int keyCode) {
        // Keys are ignored while the splash image is up or a transition is waiting in pendingCommand.
        if (splashImage == null && pendingCommand == -1) {
            if (gameMode == 1) {
                // With mazeMode 0, keys are also ignored while docked with the curtain not shut and while
                // moveAllowed is false.
                if (mazeMode == 0 && (curtainHeight != 0 && docked || !moveAllowed)) {
                    return;
                }
                if (mapOpen) {
                    if (keyCode == KEY_NUM0) {
                        mapOpen = false;
                        bufferState = 0;
                        repaint();
                        serviceRepaints();
                    } else if (keyCode == -6) {
                        pendingCommand = -6;
                        transition = 7;
                        curtainHeight = 104;
                    } else {
                        // The window is 11 cells wide; it moves one column or row while it stays
                        // inside the map.
                        int windowColumn = mapCorner % mapWidth;
                        int windowRow = mapCorner / mapWidth;
                        synchronized (this) {
                            switch (keyCode) {
                                case -4:
                                case KEY_NUM6:
                                    if (windowColumn + 11 < mapWidth) {
                                        mapCorner++;
                                    }
                                    break;
                                case -3:
                                case KEY_NUM4:
                                    if (windowColumn > 0) {
                                        mapCorner--;
                                    }
                                    break;
                                case -2:
                                case KEY_NUM8:
                                    if (windowRow + 11 < mapHeight) {
                                        mapCorner += mapWidth;
                                    }
                                    break;
                                case -1:
                                case KEY_NUM2:
                                    if (windowRow > 0) {
                                        mapCorner -= mapWidth;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        repaint();
                        serviceRepaints();
                    }
                } else {
                    handleGameKey(keyCode);
                }
            } else if (gameMode == 0) {
                handleMenuKey(keyCode);
            }
        }
    }

    /**
     * Only key 5 repeats, and only in weaponState 0. With the map cursor open, every key repeats so the
     * window can scroll.
     */
    public void keyRepeated(int keyCode) {
        if (keyCode == KEY_NUM5 && weaponState == 0 || mapOpen) {
            keyPressed(keyCode);
        }
    }

    /**
     * Clears the flag of the released key and zeroes the matching speed; outside play nothing
     * changes.
     */
    public void keyReleased(int keyCode) {
        if (gameMode == 1) {
            switch (keyCode) {
                case -5:
                case KEY_NUM5:
                    fireKey = 0;
                    break;
                case -4:
                case -3:
                case KEY_NUM4:
                case KEY_NUM6:
                    turnKey = 0;
                    break;
                case -2:
                case -1:
                case KEY_NUM2:
                case KEY_NUM8:
                    moveKey = 0;
                    break;
                case KEY_NUM1:
                case KEY_NUM3:
                    strafeKey = 0;
                    break;
                default:
                    break;
            }
            if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM3 || keyCode == KEY_NUM8 || keyCode == -1 || keyCode == -2) {
                moveSpeed = 0;
            } else if (keyCode == KEY_NUM4 || keyCode == KEY_NUM6 || keyCode == -3 || keyCode == -4) {
                turnSpeed = 0;
            }
        }
    }

    // Positions the 11x11 cursor window around the given cell, clamped to the map.
    private void centerMapWindow(int cell) {
        // Cell 3 on a 20-wide map gives column -2, clamped to 0; the result is row * mapWidth +
        // column.
        int windowColumn = cell % mapWidth - 5;
        int windowRow = cell / mapWidth - 5;
        if (windowColumn < 0) {
            windowColumn = 0;
        } else if (windowColumn + 11 > mapWidth) {
            windowColumn = mapWidth - 11;
        }
        if (windowRow < 0) {
            windowRow = 0;
        } else if (windowRow + 11 > mapHeight) {
            windowRow = mapHeight - 11;
        }
        mapCorner = (short) (windowRow * mapWidth + windowColumn);
    }

    /**
     * Steps fadeLevel by 2 toward 15 when fadeDirection is 1, or toward 0 when it is -1, then clamps and
     * clears fadeDirection. Returns true while a step was taken. A fade-in from 0 takes 8 steps: 0,
     * 2, ..., 14, 15.
     */
    public boolean stepFade() {
        boolean moved = false;
        if (fadeDirection == 1 && fadeLevel < 15) {
            fadeLevel += 2;
            if (fadeLevel >= 15) {
                fadeLevel = 15;
                fadeDirection = 0;
            }
            moved = true;
        } else if (fadeDirection == -1 && fadeLevel > 0) {
            fadeLevel -= 2;
            if (fadeLevel <= 0) {
                fadeLevel = 0;
                fadeDirection = 0;
            }
            moved = true;
        }
        return moved;
    }

    /**
     * Carries out the command queued in pendingCommand; the run loop calls it once the fade and
     * curtain are idle.
     */
    public void runPendingCommand() {
        switch (pendingCommand) {
            case -16:
                // Opens submenu page 2 or 3, chosen by menuCursor.
                overlayState = menuCursor;
                currentBank = 0;
                break;
            case -15:
                // Leaves the outdoor scene for the first maze level: stage 0 in mazeMode 1.
                releaseOutdoorScene();
                System.gc();
                stage = 0;
                mazeMode = 1;
                curtainHeight = 0;
                buildSummaryText();
                setScreen(0);
                break;
            case -12:
                releaseBackdrop();
                // The backdrop's memory is freed before the menu pages are decoded.
                loadMenuImages();
                try {
                    // Highlights entry 1 when a save exists, else entry 0; a store error leaves
                    // menuCursor unchanged.
                    menuCursor = (byte) (openLevelStore() ? 1 : 0);
                    closeLevelStore();
                } catch (Exception ex) {}
                overlayState = -1;
                transition = 6;
                break;
            case -11:
                // menuCursor 0 resumes play after a lost life with the counters cleared. Otherwise
                // play returns to the list with the save deleted and stage 0.
                if (menuCursor == 0) {
                    health = 100;
                    levelKills = 0;
                    levelItems = 0;
                    levelScore = 0;
                    elapsed = 0;
                    setScreen(0);
                    currentBank = 0;
                    gameMode = 1;
                    screenKind = 1;
                    overlayState = -1;
                    break;
                }
                releaseSummaryText();
                clearWeaponData();
                setScreen(-1);
                currentBank = 1;
                deleteSave();
                overlayState = -1;
                menuCursor = 0;
                stage = 0;
                break;
            case -10:
                releaseMazeBuffers();
                clearLevelData();
                resetPlayer();
                releaseSummaryText();
                curtainHeight = 104;
                // lives drops below 0 after the last life, and bank 2 then serves the no-lives
                // screen.
                lives--;
                menuCursor = 0;
                overlayState = -4;
                currentBank = (byte) (lives < 0 ? 2 : 1);
                break;
            case -9:
                // Moves to the next stage through advancePhase(0).
                advancePhase(0);
                currentBank = 0;
                break;
            case -8:
                // Back from a submenu to the list.
                overlayState = -1;
                currentBank = 1;
                break;
            case -7:
                {
                    releaseMemory();
                    int next;
                    // A game in memory with menuCursor 1 resumes as is on screen 1. menuCursor 0 starts anew
                    // with 3 lives and the save deleted. menuCursor 1 without a game in memory loads the
                    // save.
                    if (menuCursor != 0 && (menuCursor != 1 || gameInMemory)) {
                        currentBank = 0;
                        next = 1;
                    } else {
                        bossesLeft = 2;
                        currentBank = 0;
                        if (menuCursor == 0) {
                            next = 0;
                            mazeMode = 0;
                            lives = 3;
                            health = 100;
                            deleteSave();
                            if (stage < 7) {
                                totalKills = 0;
                                totalItems = 0;
                                totalScore = 0;
                                totalTime = 0L;
                                levelKills = 0;
                                levelItems = 0;
                                levelScore = 0;
                                elapsed = 0;
                                clearWeaponData();
                                initWeaponData();
                                cycleWeapon(true);
                            } else {
                                currentBank = 2;
                            }
                        } else {
                            clearWeaponData();
                            initWeaponData();
                            loadSave();
                            // Stepping back one before cycleWeapon(true) lands on the saved weapon
                            // if it is still usable.
                            weapon--;
                            cycleWeapon(true);
                            mazeMode = 1;
                            next = 0;
                        }
                    }
                    setScreen(next);
                    gameMode = 1;
                    screenKind = 1;
                    overlayState = -5;
                    bufferState = 1;
                    if (menuCursor == 1) {
                        // Resuming keeps the clock counting from the time already played.
                        startTime = System.currentTimeMillis() - elapsed;
                    }
                    break;
                }
            case -6:
                // Back to the menu. Before stage 7, setScreen(-1) frees only the maze rendering
                // buffers; the level arrays and gameInMemory stay, so entry 1 resumes through
                // setScreen(1), which rebuilds them. At stage 7 the stats page shows the totals.
                gameMode = 0;
                screenKind = 0;
                if (stage < 7) {
                    setScreen(-1);
                    System.gc();
                    overlayState = -1;
                    currentBank = 1;
                    break;
                }
                buildSummaryText();
                overlayState = -3;
                currentBank = 2;
                gameInMemory = false;
                break;
            default:
                break;
        }
    }

    /**
     * Moves each animated element one step along its sequence, wrapping after six steps for type 6
     * and three for type 7.
     */
    private void advanceDecorations() {
        for (int n = 0; n < decorationCount; n++) {
            decorationSteps[n]++;
            if (elementTypes[decorationElements[n]] == 6 && decorationSteps[n] == frameSeqA.length) {
                decorationSteps[n] = 0;
            } else if (elementTypes[decorationElements[n]] == 7 && decorationSteps[n] == frameSeqB.length) {
                decorationSteps[n] = 0;
            }
        }
    }

    /**
     * Main loop of the game thread: shows the splash once, then each pass handles a queued command
     * or transition, updates the active mode, repaints and sleeps.
     */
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
                        Thread.sleep(splashDelay);
                    } catch (Exception e1) {}
                    splashImage = null;
                    repaint();
                    serviceRepaints();
                }
                while (true) {
                    // -1: no repaint, 0: repaint the corner only, 1: full repaint
                    int repaintMode = -1;
                    int idle = 1;
                    // While a command is queued or a curtain moves, each pass repaints fully and
                    // does one step: runs the command once fade and curtain are idle, otherwise
                    // one fade step, otherwise one curtain step.
                    if (pendingCommand <= -5 || transition != 0) {
                        repaintMode = 1;
                        idle = 0;
                        if (fadeDirection == 0 && transition == 0) {
                            if (pendingCommand != -5) {
                                runPendingCommand();
                                // Most commands reopen the curtain afterwards; -13, -12 and -10
                                // fade from level 14 instead.
                                if (pendingCommand != -13 && pendingCommand != -12 && pendingCommand != -10) {
                                    transition = 6;
                                } else {
                                    fadeDirection = -1;
                                    this.fadeLevel = 14;
                                }
                                if (pendingCommand != -12) {
                                    pendingCommand = -5;
                                }
                            } else if (pendingCommand == -12) {
                                pendingCommand = -5;
                            } else {
                                if (pendingCommand == -8) {
                                    overlayState = -1;
                                }
                                pendingCommand = -1;
                            }
                        } else if (fadeDirection != 0) {
                            // One fade step per pass lets the screen repaint between steps.
                            if (stepFade()) {
                                fading = true;
                            }
                        } else if (transition != 0) {
                            fading = false;
                            // Once the opening curtain is done, the command is finished and
                            // drawing returns to direct mode.
                            if (transition == 6) {
                                if (stepCurtain(true)) {
                                    pendingCommand = -1;
                                    if (screenKind == 1 && mazeMode == 0) {
                                        curtainHeight = 0;
                                    }
                                    bufferState = 0;
                                }
                            } else if (transition == 7 && stepCurtain(false) && menuCursor == 4) {
                                repaint();
                                serviceRepaints();
                                releaseMazeBuffers();
                                clearLevelData();
                                resetPlayer();
                                releaseOutdoorScene();
                                releaseMenuData();
                                TutanhamonMIDlet.instance.exit();
                                return;
                            }
                        }
                    }
                    if (gameMode == 1) {
                        if (mazeMode == 0) {
                            idle = 0;
                            // Outdoors the player updates every pass unless the maze switch is
                            // queued or the back buffer is being shown, and the pixel buffer is
                            // reallocated after each move.
                            if (pendingCommand != -15 && bufferState >= 0 && updatePlayer()) {
                                resetPixelBuffer();
                                repaintMode = 1;
                            }
                        } else {
                            // Maze updates only run while drawing directly, under the canvas lock
                            // shared with the synchronized key and attack code.
                            if (bufferState == 0) {
                                synchronized (this) {
                                    elementsInView = false;
                                    updateEnemies();
                                    for (int slot = 0; slot < 5; slot++) {
                                        visibleProjectiles[slot] = -1;
                                    }
                                    updateProjectiles();
                                    // Rays are cast only when updatePlayer reports a change,
                                    // so columnDepths is refreshed only then.
                                    if (updatePlayer()) {
                                        idle = 0;
                                        allocateBuffers();
                                        castView();
                                        drawWallColumns();
                                    }
                                    if (decorationCount > 0) {
                                        advanceDecorations();
                                    }
                                    // Per-object screen data is reset to -1 before projectElements
                                    // fills it again.
                                    for (int object = 0; object < elementCount; object++) {
                                        visibleElements[object] = -1;
                                        elementDepths[object] = -1;
                                        elementScales[object] = -1;
                                    }
                                    projectElements();
                                    repaintMode = 1;
                                }
                            }
                            if (hitFlash > 0) {
                                // red flash that fades after a hit
                                overlayColor = 0xff0000 | hitFlash << 24;
                                hitFlash -= 20;
                                if (hitFlash <= 0) {
                                    hitFlash = -1;
                                }
                                repaintMode = 1;
                            } else if (calmUntil != -1L) {
                                if (shakeTicks <= 0) {
                                    overlayColor = 1090519295;
                                    if (System.currentTimeMillis() >= calmUntil && !permanentEffect) {
                                        calmUntil = -1L;
                                    }
                                } else if (shakeTicks > 0) {
                                    overlayColor = shakePhase > 0 ? 1090519295 : 1593835571;
                                    // shakePhase flips between 2 and 0 and is also the vertical
                                    // shake; shakeOffset swings from -2 to 2 and back for the
                                    // horizontal shake.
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
                                    shakeY = shakePhase;
                                    synchronized (this) {
                                        shakeTicks--;
                                    }
                                    // At pass 8 of the 14, the blast starts the reachable enemies
                                    // dying.
                                    if (shakeTicks == 8) {
                                        powerUpBlast(true);
                                    }
                                    if (shakeTicks == 0) {
                                        if (!permanentEffect) {
                                            calmUntil = -1L;
                                        }
                                        shakePhase = -1;
                                        shakeX = 0;
                                        shakeY = 0;
                                    }
                                }
                                repaintMode = 1;
                            }
                        }
                    } else if (gameMode == 2) {
                        idle = 0;
                        // Fade-out at the end of a level: alpha rises by 30 per pass, up to 255,
                        // to black if levelOutcome is 1 and to red otherwise. From 0 this takes nine
                        // passes, and then advancePhase(1) runs.
                        if ((overlayColor >> 24 & 0xff) < 255) {
                            int overlayAlpha = (overlayColor >> 24 & 0xff) + 30;
                            int fadeColor = levelOutcome == 1 ? 0 : 16711680;
                            if (overlayAlpha > 255) {
                                overlayAlpha = 255;
                            }
                            overlayColor = fadeColor | overlayAlpha << 24;
                            repaintMode = 1;
                        } else {
                            advancePhase(1);
                            repaintMode = 1;
                        }
                    }
                    if (gameMode == 1 && stage < 7) {
                        long now = System.currentTimeMillis();
                        // Once expiry is -1 this test is true on every pass, so any new
                        // messageText[1] needs a future hintTime or it is cleared at once.
                        if (now > hintTime) {
                            hintTime = -1L;
                            messageText[1] = null;
                        }
                        elapsed = (int) (now - startTime);
                        // In play, at least the 33 x 10 top-left corner is repainted each pass.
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
                    // loopTicks cycles 0, 20, 40, 60, 80 and back to 0, every five passes.
                    loopTicks += 20;
                    if (loopTicks >= 100) {
                        loopTicks = 0;
                    }
                    // Speeds only grow in the maze.
                    if (mazeMode == 1) {
                        // speed up movement and turning while playing
                        speedTicks += 10;
                        // speedTicks grows by 10 per pass, so speeds rise every 11th pass.
                        // moveSpeed only grows from 30..74, for example 30→40→…→80, and then
                        // stops. turnSpeed grows by 3, or 18 while pushedOffWall, only while it is in
                        // 15..39. Values below these ranges never grow.
                        if (speedTicks > 100) {
                            if (moveSpeed >= 30 && moveSpeed < 75) {
                                moveSpeed += 10;
                            }
                            if (turnSpeed >= 15 && turnSpeed < 40) {
                                turnSpeed += 3 + (pushedOffWall ? 15 : 0);
                            }
                            speedTicks = 0;
                        }
                    }
                    try {
                        int sleepTime;
                        // Sleeps 20 ms while a command runs, 70 ms when idle, and 5 ms when a
                        // shake runs during activity.
                        if (pendingCommand <= -5) {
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
                        Thread.sleep(sleepTime);
                    } catch (Exception e1) {
                        // An interrupted sleep ends the loop.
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
     * Moves the side panels 3 pixels per call: opening raises curtainHeight to 104, closing lowers
     * it to 0, and at either end transition is cleared and true is returned. From 0, opening takes
     * 35 calls, since 35 * 3 = 105 clamps to 104.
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
     * Moves an element one diagonal step of the given size; rotateDir turns through the four
     * directions in order, and (dir + 2) % 4 is the reverse.
     */
    private void moveObject(int dir, int element, int step) {
        switch (dir) {
            case 0:
                elementPositions[0][element] += step;
                elementPositions[1][element] -= step;
                break;
            case 1:
                elementPositions[0][element] += step;
                elementPositions[1][element] += step;
                break;
            case 2:
                elementPositions[0][element] -= step;
                elementPositions[1][element] += step;
                break;
            case 3:
                elementPositions[0][element] -= step;
                elementPositions[1][element] -= step;
                break;
            default:
                break;
        }
    }

    /**
     * Advances each live projectile toward the point the player stood on when it was fired, ends
     * it on hitting a blocking cell or on arrival, damages the player on arrival within 60 units,
     * and lists the ones in view.
     */
    private void updateProjectiles() {
        int visibleCount = 0;
        int minAngle = heading - 45;
        int maxAngle = heading + 45;
        byte wrapAngle = 0;
        // The cone is shifted into 0..405. wrapAngle is how far the cone runs past 360, and angles
        // below it get +360 so they compare in the same range. With heading 20 the cone is
        // 335..425, and a projectile at 30° becomes 390, which is inside.
        if (minAngle < 0) {
            minAngle += 360;
            maxAngle += 360;
        }
        if (maxAngle > 360) {
            wrapAngle = (byte) (maxAngle - 360);
        }
        int viewTurn = 360 - heading;
        if (viewTurn >= 360) {
            viewTurn -= 360;
        }
        for (int index = 0; index < projectiles.length; index++) {
            if (projectiles[index] != null) {
                int dx = projectiles[index][4] - worldX;
                int dy = projectiles[index][5] - worldZ;
                int absX = Math.abs(dx);
                int absY = Math.abs(dy);
                if (absX == 0) {
                    absX = 1;
                }
                if (absY == 0) {
                    absY = 1;
                }
                // angle from the player to the projectile, in degrees
                int angle;
                // The smaller axis over the larger, scaled to 0..1024, indexes atanTable for 0 to
                // 45 degrees; above 45 the complement is used, and the signs of dx and dy pick the
                // quadrant.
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
                // The delta is shifted by -2 along and -45 across the heading stored at firing,
                // like the offset projectElements applies with the current heading.
                int relX = dx + (-(cosLookup(projectiles[index][17]) << 1) - 45 * sinTable[projectiles[index][17]] >> 12);
                int relY = dy + (-(sinTable[projectiles[index][17]] << 1) + 45 * cosLookup(projectiles[index][17]) >> 12);
                // Depth is the distance along the view direction, found by rotating by 360 -
                // heading.
                int depth = (relX * cosLookup(viewTurn) >> 12) - (relY * sinTable[viewTurn] >> 12);
                projectiles[index][12] = (short) depth;
                // On the first step the path is cut into |depth| / 64 + 1 steps, and [6] and [7]
                // become the move per step; depth 320 gives 6 steps.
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
                // Until the last step, and while more than 60 units from the player on some axis,
                // the projectile flies on; otherwise the branch below ends it.
                if (projectiles[index][8] != projectiles[index][9] && (absX > 60 || absY > 60)) {
                    short tile = tileIndexAt(projectiles[index][4], projectiles[index][5]);
                    if (tileTypes[tile] < 0 && (tileTypes[tile] != -15 || doorStates[cellEntityIds[tile]] == 2)) {
                        if (angle >= minAngle && angle <= maxAngle) {
                            elementsInView = true;
                            // The projectile's offset inside the ±45° cone is scaled by 1024 /
                            // pixelAngle into a screen column, then clamped to 0..207. columnDepths
                            // holds one entry per two columns, hence the >> 1 below.
                            int screenX = (maxAngle - angle << 10) / pixelAngle;
                            if (screenX < 0) {
                                screenX = 0;
                            } else if (screenX > 207) {
                                screenX = 207;
                            }
                            // Size falls with depth: depth 100 gives 11300 / 350 = 32, capped at
                            // 30. The screen row in [13] is computed before the cap, from centerY
                            // 128.
                            projectiles[index][10] = (short) (11300 / (Math.abs(depth * 3) + 50));
                            projectiles[index][13] = (short) (centerY - projectiles[index][10] + 4 >> 1);
                            if (projectiles[index][10] > 30) {
                                projectiles[index][10] = 30;
                            }
                            short size = projectiles[index][10];
                            if (size > 0) {
                                int left = screenX - (size >> 1);
                                int right = left + size;
                                // visible only where it is in front of the walls
                                if (left >= 0 && left <= 207 && columnDepths[left >> 1] > depth
                                        || right >= 0 && right <= 207 && columnDepths[right >> 1] > depth) {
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
                        health -= enemyStats[projectiles[index][16]][1];
                        if (health > 0) {
                            hitFlash = 127;
                        } else {
                            health = 0;
                            advancePhase(3);
                        }
                        try {
                            // The vibration duration scales with the damage: damage 20 gives 160.
                            DeviceControl.startVibra(50, enemyStats[projectiles[index][16]][1] << 3);
                        } catch (Exception e1) {}
                    }
                    projectiles[index] = null;
                }
            }
        }
    }

    /**
     * Returns the given direction unchanged when the enemy shares an x or y with the player.
     * Otherwise it is the diagonal direction toward the player, from the bearing stored in [10].
     */
    public short facingDirection(int enemyX, int enemyY, short currentDirection, int enemy) {
        short result = currentDirection;
        int dx = worldX - enemyX;
        int dy = worldZ - enemyY;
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
            // The bearing from the player is turned by 180 and put into quadrants: 0–89 gives 1, 90–179 gives 2,
            // 180–269 gives 3 and 270+ gives 0. For example, [10] = 45 gives 225, which is 3.
            int bearing = enemyStats[enemy][10] - 180;
            if (bearing < 0) {
                bearing += 360;
            }
            if (bearing >= 0 && bearing < 90) {
                result = 1;
            } else if (bearing >= 90 && bearing < 180) {
                result = 2;
            } else if (bearing >= 180 && bearing < 270) {
                result = 3;
            } else if (bearing >= 270) {
                result = 0;
            }
            return result;
        }
        return currentDirection;
    }

    /**
     * For each live enemy: when chasing in the player's area, picks a direction from its distance;
     * steps diagonally, backing off and turning up to four times when blocked; advances its walk
     * frame; moves its cell marker; and runs its attack cycle when seen or parked. Dying enemies
     * advance one frame per pass and, at the end, score and may drop ammo.
     */
    private void updateEnemies() {
        boolean turnRight = false;
        long now = System.currentTimeMillis();
        try {
            for (int enemy = 0; enemy < enemyCount; enemy++) {
                short oldTile = elementTiles[enemyIdx[enemy]];
                if (enemyKinds[enemy] < 18) {
                    if (enemyStats[enemy][8] == -1) {
                        int tries = 0;
                        if (calmUntil == -1L && enemyStats[enemy][12] == cellRegions[currentTile]) {
                            // Between 120 and 384 units it turns toward the player, under 90 it
                            // turns away (+2 reverses), and at 90..120 it parks its kind and
                            // attacks at once.
                            if (enemyStats[enemy][11] < 384 && enemyStats[enemy][11] > 120) {
                                enemyStats[enemy][4] = facingDirection(elementPositions[0][enemyIdx[enemy]],
                                        elementPositions[1][enemyIdx[enemy]], enemyStats[enemy][4], enemy);
                            } else if (enemyStats[enemy][11] < 90) {
                                enemyStats[enemy][4] = (short) (facingDirection(elementPositions[0][enemyIdx[enemy]],
                                        elementPositions[1][enemyIdx[enemy]], enemyStats[enemy][4], enemy) + 2 & 3);
                            } else if (enemyStats[enemy][11] >= 90 && enemyStats[enemy][11] <= 120) {
                                enemyStats[enemy][13] = 1;
                                enemyStats[enemy][8] = enemyKinds[enemy];
                                enemyKinds[enemy] = 0;
                                // Back-dating by the period plus 1 ms makes updateEnemyAttack's
                                // time test pass on its next call.
                                enemyTimes[enemy] = now - enemyStats[enemy][3] * 100 - 1L;
                            }
                        }
                        boolean blocked;
                        int newTile;
                        // step forward, and turn while the way is blocked
                        do {
                            blocked = false;
                            moveObject(enemyStats[enemy][4], enemyIdx[enemy], enemyStats[enemy][2]);
                            int probeX = elementPositions[0][enemyIdx[enemy]] + (mapWidth << 6) + probeOffsets[enemyStats[enemy][4]][0];
                            // Positions are centred on the map and each tile is 128 units wide, so
                            // adding half the map size (mapWidth << 6) gives a non-negative
                            // offset. The y axis is flipped, so rows grow as y falls. For example,
                            // with mapWidth 16, x = 0 becomes 1024, which is column 8.
                            // probeOffsets shifts the point to the side the enemy is heading
                            // towards.
                            newTile = ((mapHeight << 6) - elementPositions[1][enemyIdx[enemy]] + probeOffsets[enemyStats[enemy][4]][1] >> 7) * mapWidth + (probeX >> 7);
                            if (elementTiles[enemyIdx[enemy]] != newTile && tileTypes[newTile] != -1 && tileTypes[newTile] != -15
                                    || tileTypes[newTile] == -15 && doorStates[cellEntityIds[newTile]] != 2) {
                                blocked = true;
                            }
                            if (blocked) {
                                // A blocked step is undone by moving the same distance the
                                // opposite way.
                                moveObject((enemyStats[enemy][4] + 2) % 4, enemyIdx[enemy], enemyStats[enemy][2]);
                                if (tries == 0) {
                                    // The turn side is chosen once per enemy per pass, from
                                    // whether the current second is odd.
                                    turnRight = System.currentTimeMillis() / 1000L % 2L == 1L;
                                } else if (tries > 3) {
                                    break;
                                }
                                enemyStats[enemy][4] = (short) rotateDir(enemyStats[enemy][4], turnRight);
                                tries++;
                            }
                        } while (blocked);
                        enemyStats[enemy][12] = cellRegions[newTile];
                        // Walk kinds stay in their group of four: from the group at 2 the order is
                        // 2, 5, 4, 3 and back to 2.
                        int frameBase = ((enemyKinds[enemy] - 2) / 4 << 2) + 2;
                        enemyKinds[enemy] = (byte) ((enemyKinds[enemy] + 1) % 4 + frameBase);
                        // After four failed turns the enemy stays put and its cell marker is not
                        // moved.
                        if (tries < 4) {
                            Short oldKey = new Short(oldTile);
                            boolean restored = false;
                            // remember a door the enemy stands on
                            if (tileTypes[newTile] == -15) {
                                coveredDoors.put(new Short((short) newTile), new Byte(cellEntityIds[newTile]));
                            }
                            // Leaving a covered door cell restores the door from coveredDoors; any
                            // other old cell becomes empty.
                            if (oldTile != newTile && coveredDoors.containsKey(oldKey)) {
                                tileTypes[oldTile] = -15;
                                cellEntityIds[oldTile] = ((Byte) coveredDoors.remove(oldKey)).byteValue();
                                restored = true;
                            }
                            if (!restored) {
                                tileTypes[oldTile] = -1;
                                cellEntityIds[oldTile] = -1;
                            }
                            tileTypes[newTile] = -20;
                            cellEntityIds[newTile] = (byte) enemy;
                            elementTiles[enemyIdx[enemy]] = (short) newTile;
                        }
                        // The attack cycle only runs for enemies projectElements marked as seen;
                        // [5] is cleared at the end of each enemy's turn.
                        if (enemyStats[enemy][5] == 1) {
                            updateEnemyAttack(now, enemy);
                        }
                    } else {
                        updateEnemyAttack(now, enemy);
                    }
                } else if (enemyKinds[enemy] >= 18 && enemyKinds[enemy] < 22) {
                    // dying animation
                    enemyKinds[enemy]++;
                    if (enemyKinds[enemy] == 22) {
                        levelKills++;
                        totalKills++;
                        levelScore += enemyStats[enemy][14];
                        totalScore += enemyStats[enemy][14];
                        if (elementTypes[enemyIdx[enemy]] == 4) {
                            bossesLeft--;
                            // The last boss ends the level: the closing curtain starts, stage 7
                            // stops the clock, and bufferState 1 stops world updates.
                            if (bossesLeft == 0) {
                                pendingCommand = -7;
                                transition = 7;
                                totalTime += elapsed;
                                stage = 7;
                                menuCursor = 0;
                                bufferState = 1;
                                endingTitle = new byte[]{15, 14, 7, 4, 16, 0, 2, 11, 5, 13, 8, 31, 47, 46, 46, 46};
                                endingHeading = new byte[]{16, 5, 7, 19, 11, 26, 18, 0, 18, 27, 44};
                                message = "";
                            }
                        }
                        short tile = elementTiles[enemyIdx[enemy]];
                        // An item is dropped only if the tile still carries the enemy marker. Each
                        // parallel object array grows by one so every index below elementCount
                        // stays valid. elementCount is a byte and must stay below 128.
                        if (tileTypes[tile] == -20) {
                            // grow the object arrays by one to drop an item where the enemy died
                            short[][] newPositions = new short[2][elementCount + 1];
                            for (int object = 0; object < elementCount; object++) {
                                newPositions[0][object] = elementPositions[0][object];
                                newPositions[1][object] = elementPositions[1][object];
                            }
                            elementPositions = newPositions;
                            short[] newTiles = new short[elementCount + 1];
                            for (int object = 0; object < elementCount; object++) {
                                newTiles[object] = elementTiles[object];
                            }
                            elementTiles = newTiles;
                            short[] newVisible = new short[elementCount + 1];
                            for (int object = 0; object < elementCount; object++) {
                                newVisible[object] = visibleElements[object];
                            }
                            visibleElements = newVisible;
                            short[] newDepths = new short[elementCount + 1];
                            for (int object = 0; object < elementCount; object++) {
                                newDepths[object] = elementDepths[object];
                            }
                            elementDepths = newDepths;
                            short[] newScales = new short[elementCount + 1];
                            for (int object = 0; object < elementCount; object++) {
                                newScales[object] = elementScales[object];
                            }
                            elementScales = newScales;
                            int[][] newDraw = new int[elementCount + 1][4];
                            for (int object = 0; object < elementCount; object++) {
                                newDraw[object] = elementDraw[object];
                            }
                            elementDraw = newDraw;
                            byte[] newTypes = new byte[elementCount + 1];
                            for (int object = 0; object < elementCount; object++) {
                                newTypes[object] = elementTypes[object];
                            }
                            elementTypes = newTypes;
                            Short oldKey = new Short(oldTile);
                            if (oldTile != tile && coveredDoors.containsKey(oldKey)) {
                                tileTypes[oldTile] = -15;
                                cellEntityIds[oldTile] = ((Byte) coveredDoors.remove(oldKey)).byteValue();
                            }
                            // The enemy's cell becomes an element cell for the new entry, type 3,
                            // an ammo pickup whose amount is kept in storedAmmo.
                            tileTypes[tile] = -3;
                            cellEntityIds[tile] = elementCount;
                            elementScales[elementCount] = -1;
                            elementDepths[elementCount] = -1;
                            visibleElements[elementCount] = -1;
                            elementPositions[0][elementCount] = (short) ((tile % mapWidth - (mapWidth >> 1)) * 128 + 64);
                            elementPositions[1][elementCount] = (short) (((mapHeight >> 1) - tile / mapWidth) * 128 - 64);
                            elementTiles[elementCount] = tile;
                            elementTypes[elementCount] = 3;
                            short reward;
                            if (elementTypes[enemyIdx[enemy]] == 4) {
                                reward = ammo[2];
                            } else {
                                // The shift amount is 2 - (kind >> 1). With ammo[2] = 40,
                                // kinds 0 and 1 give 40 >> 2 = 10, and kinds 2 and 3 give 40 >> 1
                                // = 20.
                                reward = (short) (ammo[2] >> 2 - (elementTypes[enemyIdx[enemy]] >> 1));
                            }
                            storedAmmo.put(new Short(elementCount), new Short(reward));
                            elementCount++;
                        }
                        // The enemy's own element is marked -1, so projectElements skips it.
                        elementTypes[enemyIdx[enemy]] = -1;
                    }
                }
                // Cleared so the next projectElements pass decides again whether the enemy is
                // seen.
                enemyStats[enemy][5] = -1;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            System.out.println("----------");
        }
    }

    // Steps each door through opening, holding open on a timer, and closing.
    public boolean updateDoors() {
        boolean changed = false;
        if (doorHoldTimers != null) {
            for (int i = 0; i < doorStates.length; i++) {
                if (doorStates[i] == 1) {
                    // doorOffsets runs from 64 down to 0 in steps of 8, so opening takes 8 ticks.
                    // The door then stays open (state 2, the only passable state) for 120 ticks,
                    // and closes back to 64 in state 8.
                    if (doorOffsets[i] <= 0) {
                        doorOffsets[i] = 0;
                        doorStates[i] = 2;
                        doorHoldTimers[i] = 120;
                    } else {
                        doorOffsets[i] -= 8;
                    }
                    changed = true;
                } else if (doorStates[i] == 4) {
                    if (doorOffsets[i] >= 64) {
                        doorOffsets[i] = 64;
                        doorStates[i] = 8;
                    } else {
                        doorOffsets[i] += 8;
                    }
                    changed = true;
                } else if (doorStates[i] == 2) {
                    if (doorHoldTimers[i] == 0) {
                        doorStates[i] = 4;
                    } else if (doorHoldTimers[i] > 0) {
                        doorHoldTimers[i]--;
                    }
                }
            }
        }
        return changed;
    }

    // Moves the player by the pressed keys and pushes it back out of walls and closed doors.
    public boolean moveInMaze() {
        int forwardStep = 0;
        int strafeStep = 0;
        int sideX = 0;
        int sideY = 0;
        int backX = 0;
        int backY = 0;
        boolean needsUpdate = false;

        if (strafeKey == 1) {
            strafeStep = moveSpeed;
        } else if (strafeKey == -1) {
            strafeStep = -moveSpeed;
        }

        if (moveKey == 1) {
            forwardStep = moveSpeed;
        } else if (moveKey == -1) {
            forwardStep = -moveSpeed;
        }

        if (turnKey != 0) {
            heading += turnKey == 1 ? -turnSpeed : turnSpeed;
            if (heading >= 360) {
                heading -= 360;
            } else if (heading < 0) {
                heading += 360;
            }
            needsUpdate = true;
        }

        if (forwardStep == 0 && strafeStep == 0) {
            // Standing still on a closing or closed door starts opening it.
            if (tileTypes[currentTile] == -15 && doorStates[cellEntityIds[currentTile]] >= 4) {
                doorStates[cellEntityIds[currentTile]] = 1;
            }
        } else {
            // stepX and stepY are 4096-scaled moves: forward along heading, strafe across it.
            int stepX = forwardStep * cosLookup(heading) - strafeStep * sinTable[heading];
            int stepY = strafeStep * cosLookup(heading) + forwardStep * sinTable[heading];

            // Positions are kept relative to the map centre, with y pointing up. Adding
            // mapWidth*64 and flipping y gives map units of 128 per cell. For example, with
            // mapWidth 10, worldX 0 is x 640, which is cell column 5.
            int oldX = worldX + (mapWidth << 6);
            int oldY = (mapHeight << 6) - worldZ;
            int newX = oldX + (stepX >> 12);
            int newY = oldY - (stepY >> 12);
            int target = (newY >> 7) * mapWidth + (newX >> 7);

            // Stepping onto an element cell applies the pickup first; element type 8 ends the
            // level as a win.
            if (tileTypes[target] == -3) {
                if (elementTypes[cellEntityIds[target]] == 8) {
                    advancePhase(2);
                    return true;
                }
                applyPickup(cellEntityIds[target]);
            }

            // the target cell is a wall or a closed door
            if (tileTypes[target] >= 0 || tileTypes[target] == -15 && doorStates[cellEntityIds[target]] != 2) {
                if (tileTypes[target] == -15 && doorStates[cellEntityIds[target]] >= 4) {
                    doorStates[cellEntityIds[target]] = 1;
                }
                int cellX = target % mapWidth << 7;
                int cellY = target / mapWidth << 7;

                // backX and backY are the moves that would put the player 46 units (45 + 1)
                // outside the blocked cell on each axis. The smaller one is tried first; if that
                // lands in another blocked cell the other axis is used, and if that is blocked too
                // both are applied.
                if (newX > oldX) {
                    backX = -(newX - cellX + 45 + 1);
                } else if (oldX >= newX) {
                    backX = cellX + 128 - newX + 45 + 1;
                }

                if (newY > oldY) {
                    backY = -(newY - cellY + 45 + 1);
                } else if (oldY >= newY) {
                    backY = cellY + 128 - newY + 45 + 1;
                }

                int absBackX = Math.abs(backX);
                int absBackY = Math.abs(backY);

                if (absBackX > absBackY) {
                    newY += backY;
                } else {
                    newX += backX;
                }

                int retry = (newY >> 7) * mapWidth + (newX >> 7);
                if (tileTypes[retry] >= 0 || tileTypes[retry] == -15 && doorStates[cellEntityIds[retry]] != 2) {
                    if (absBackX > absBackY) {
                        newY -= backY;
                        newX += backX;
                    } else {
                        newX -= backX;
                        newY += backY;
                    }

                    int retry2 = (newY >> 7) * mapWidth + (newX >> 7);
                    if (tileTypes[retry2] >= 0 || tileTypes[retry2] == -15 && doorStates[cellEntityIds[retry2]] != 2) {
                        if (absBackX > absBackY) {
                            newY += backY;
                        } else {
                            newX += backX;
                        }
                    }
                }

                pushedOffWall = true;
            }

            int cell = (newY >> 7) * mapWidth + (newX >> 7);
            int leftCell = cell - 1;
            int rightCell = cell + 1;
            int pushX = 0;
            int pushY = 0;
            // Offsets inside the cell, 0 to 127; within 45 of either side (at most 45 or at least
            // 83) counts as near that edge.
            int inCellX = Math.abs(newX) & 0x7f;
            int inCellY = Math.abs(newY) & 0x7f;

            // keep a margin of 45 from a wall or closed door on the left or right
            if (inCellX <= 45) {
                if (tileTypes[leftCell] < 0 && (tileTypes[leftCell] != -15 || doorStates[cellEntityIds[leftCell]] == 2)) {
                    sideX = -1;
                } else {
                    if (tileTypes[leftCell] == -15 && doorStates[cellEntityIds[leftCell]] >= 4) {
                        doorStates[cellEntityIds[leftCell]] = 1;
                    }
                    pushX = 45 - inCellX + 1;
                    sideX = 1;
                }
            } else if (inCellX >= 83) {
                if (tileTypes[rightCell] < 0 && (tileTypes[rightCell] != -15 || doorStates[cellEntityIds[rightCell]] == 2)) {
                    sideX = -1;
                } else {
                    if (tileTypes[rightCell] == -15 && doorStates[cellEntityIds[rightCell]] >= 4) {
                        doorStates[cellEntityIds[rightCell]] = 1;
                    }
                    // With inCellX 100 the player is 28 from the right edge, so pushX = -(45 - 28
                    // + 1) = -18 moves it to 82, 46 from the edge.
                    pushX = -(45 - (128 - inCellX) + 1);
                    sideX = 1;
                }
            }

            int upCell = cell - mapWidth;
            int downCell = cell + mapWidth;

            // same margin above and below
            if (inCellY <= 45) {
                if (tileTypes[upCell] < 0 && (tileTypes[upCell] != -15 || doorStates[cellEntityIds[upCell]] == 2)) {
                    sideY = -1;
                } else {
                    if (tileTypes[upCell] == -15 && doorStates[cellEntityIds[upCell]] >= 4) {
                        doorStates[cellEntityIds[upCell]] = 1;
                    }
                    pushY = 45 - inCellY + 1;
                    sideY = 1;
                }
            } else if (inCellY >= 83) {
                if (tileTypes[downCell] < 0 && (tileTypes[downCell] != -15 || doorStates[cellEntityIds[downCell]] == 2)) {
                    sideY = -1;
                } else {
                    if (tileTypes[downCell] == -15 && doorStates[cellEntityIds[downCell]] >= 4) {
                        doorStates[cellEntityIds[downCell]] = 1;
                    }
                    pushY = -(45 - (128 - inCellY) + 1);
                    sideY = 1;
                }
            }

            // both sides are free: check the diagonal corner cell
            if (sideX < 0 && sideY < 0) {
                if (inCellX <= 45) {
                    cell--;
                } else {
                    cell++;
                }

                int corner;
                if (inCellY <= 45) {
                    corner = cell - mapWidth;
                } else {
                    corner = cell + mapWidth;
                }

                if (tileTypes[corner] >= 0) {
                    int slideX;
                    if (inCellX <= 45) {
                        slideX = Math.abs(oldX - newX);
                    } else {
                        slideX = -Math.abs(oldX - newX);
                    }

                    int slideY;
                    if (inCellY <= 45) {
                        slideY = Math.abs(oldY - newY);
                    } else {
                        slideY = -Math.abs(oldY - newY);
                    }

                    if (Math.abs(slideX) < Math.abs(slideY)) {
                        newY += slideY;
                    } else {
                        newX += slideX;
                    }

                    pushX = 0;
                    pushY = 0;
                }
            }

            if (pushX != 0) {
                newX += pushX;
                pushedOffWall = true;
            }

            if (pushY != 0) {
                newY += pushY;
                pushedOffWall = true;
            }

            if (pushY == 0 && pushX == 0) {
                pushedOffWall = false;
            }

            // Converted back to centre-relative coordinates, the inverse of the mapping above.
            worldX = newX - (mapWidth << 6);
            worldZ = (mapHeight << 6) - newY;

            currentTile = tileIndexAt(worldX, worldZ);

            needsUpdate = true;
        }

        return needsUpdate;
    }


    /**
     * Moves the player for the active mode, steps the weapon bob and weapon animation, and
     * advances the doors in the maze; returns whether anything changed so the caller recasts or
     * redraws.
     */
    public boolean updatePlayer() {
        boolean needsUpdate = false;
        if (mazeMode == 0) {
            needsUpdate = moveAndCollide();
        } else {

            needsUpdate = moveInMaze();
        }
        if (needsUpdate) {

            // The bob only advances on frames where the player moved or turned.
            swayIndex++;

            if (swayIndex == swayHeights.length) {
                swayIndex = 0;
            }
        }
        if (weaponState > 0) {
            // weaponState 1 plays a sequence chosen by weapon, weaponState 2 ramps weaponOffsetY up to
            // weaponLoweredY, and weaponState 3 ramps it back down. While any state is running, a redraw is
            // requested every tick.
            if (weaponState == 1) {
                if (weapon == 0) {

                    // Two steps 30 frames apart take weaponOffsetY from -4 through -2 to 0. weaponOffsetX goes
                    // from -16 to -8 and is then reset to 0.
                    if (weaponOffsetY == 0) {

                        weaponOffsetX = -16;
                        weaponOffsetY = -4;
                    } else if (loopTicks >= 30) {

                        loopTicks = 0;

                        if (weaponOffsetY < 0) {

                            weaponOffsetX += 8;
                            weaponOffsetY += 2;
                        }

                        if (weaponOffsetY >= 0) {

                            weaponState = 0;
                            weaponOffsetX = 0;
                            weaponOffsetY = 0;
                        }
                    }
                } else if (weapon == 2) {
                    // weaponFrame climbs 0 to 2, calling attackMonsters on reaching 2, then falls
                    // back and ends when it drops below 0. weaponOffsetX goes down by 24 and back up by
                    // 24, and weaponOffsetY rises by 6 and falls by 6, so both return to their start.
                    // weaponFrameSizes is indexed only with 0..2.
                    if (weaponFrame == 0 && weaponFrameStep == 0) {

                        weaponFrameStep = 1;
                    } else if (weaponFrameStep != 0) {
                        if (weaponFrameStep == 1) {

                            weaponFrame++;

                            if (weaponFrame == 2) {

                                attackMonsters();

                            } else if (weaponFrame > 2) {
                                weaponFrame = 2;
                                weaponFrameStep = -1;
                            }
                            weaponOffsetX -= 8;
                            weaponOffsetY += 2;
                        }

                        if (weaponFrameStep == -1) {

                            weaponFrame--;

                            if (weaponFrame < 0) {

                                weaponFrameStep = 0;
                                weaponState = 0;
                                weaponFrame = 0;
                            }
                            weaponOffsetX += 8;
                            weaponOffsetY -= 2;
                        }

                        weaponWidth = weaponFrameSizes[weaponFrame][0];


                        weaponHeight = weaponFrameSizes[weaponFrame][1];
                    }
                } else if (weapon == 1) {
                    if (weaponFrameStep == 0) {

                        // weaponOffsetY first drops to -8. With ammoLeft 0 it climbs back to 0 by 4 per
                        // tick. Otherwise it rises by 14 per tick until it reaches weaponLoweredY, then
                        // falls by 14 per tick; weaponOffsetX is reset at the end because the steps need
                        // not return it to 0.
                        if (weaponOffsetY == 0) {

                            weaponOffsetY = -8;
                            weaponFrame = 1;
                        } else if (weaponOffsetY == -8) {

                            weaponFrameStep = 1;
                        }
                    } else if (weaponFrameStep == 1) {
                        if (ammoLeft == 0) {
                            if (weaponOffsetY < 0) {

                                weaponOffsetY += 4;
                            }
                            if (weaponOffsetY >= 0) {

                                weaponState = 0;
                                weaponFrameStep = 0;
                                weaponOffsetY = 0;
                            }
                        } else if (weaponOffsetY < weaponLoweredY) {
                            weaponOffsetX += 2;
                            weaponOffsetY += 14;
                            if (weaponOffsetY >= weaponLoweredY) {

                                weaponFrameStep = -1;
                                weaponFrame = 0;
                            }
                        }
                    } else if (weaponFrameStep == -1 && weaponOffsetY > 0) {

                        weaponOffsetX -= 2;
                        weaponOffsetY -= 14;
                        if (weaponOffsetY <= 0) {

                            weaponState = 0;
                            weaponFrameStep = 0;
                            weaponOffsetX = 0;
                            weaponOffsetY = 0;
                        }
                    }
                }
            } else if (weaponState == 2) {
                if (weaponOffsetY < weaponLoweredY) {

                    weaponOffsetY += 8;
                    weaponOffsetX += 4;
                    // A pending weapon is taken as the next weapon (pendingWeapon - 1) and
                    // consumed before cycleWeapon runs.
                    if (weaponOffsetY >= weaponLoweredY) {
                        weaponState = 3;
                        if (pendingWeapon != -1) {

                            weapon = (byte) (pendingWeapon - 1);
                            pendingWeapon = -1;
                        }
                        cycleWeapon(true);
                    }
                }
            } else if (weaponState == 3 && weaponOffsetY > 0) {

                weaponOffsetY -= 8;
                weaponOffsetX -= 4;
                if (weaponOffsetY <= 0) {

                    weaponState = 0;
                    weaponOffsetY = 0;
                    weaponOffsetX = 0;
                }
            }
            needsUpdate = true;
        }
        // Door movement also counts as a change, so the maze is recast while doors open or close.
        if (mazeMode == 1 && updateDoors()) {
            needsUpdate = true;
        }
        return needsUpdate;
    }

    // Projects the elements in the field of view onto screen columns and sorts them far to near.
    public void projectElements() {
        int viewTurn = 0;
        int absDx = 0;
        int absDz = 0;
        int startAngle = heading - 45;
        int endAngle = heading + 45;
        int visibleCount = 0;
        int depth = 0;
        byte coneOverflow = 0;


        if (startAngle < 0) {
            startAngle += 360;
            endAngle += 360;
        }


        if (endAngle > 360) {
            coneOverflow = (byte) (endAngle - 360);
        }

        viewTurn = 360 - heading;
        if (viewTurn >= 360) {
            viewTurn -= 360;
        }
        try {

            // Each element not of type 8 and still alive gets a bearing and a view depth, and when
            // inside the ±45 degree cone a column, scale and width; animated elements (-40),
            // pickups (-3) and enemies (-20) are sized differently.
            for (int i = 0; i < elementCount; i++) {
                if (elementTypes[i] != 8 && elementTypes[i] != -1) {
                    int dx = elementPositions[0][i] - worldX;
                    int dz = elementPositions[1][i] - worldZ;
                    absDx = Math.abs(dx);
                    absDz = Math.abs(dz);
                    if (absDx == 0) {
                        absDx = 1;
                    }
                    if (absDz == 0) {
                        absDz = 1;
                    }

                    int bearing = 0;
                    if (absDx >= absDz) {

                        // The smaller magnitude is divided by the larger one and scaled by 1024,
                        // so the atanTable index runs 0..1024. Above 45°, the complement 90 - atan
                        // is used instead.
                        int ratio = absDz << 10;
                        ratio /= absDx;
                        bearing = atanTable[ratio];
                    } else {

                        int ratio = absDx << 10;
                        ratio /= absDz;
                        bearing = 90 - atanTable[ratio];
                    }


                    if (dz < 0) {
                        if (dx < 0) {
                            bearing += 180;
                        } else {
                            bearing = 360 - bearing;
                        }
                    } else if (dx < 0) {
                        bearing = 180 - bearing;
                    }


                    if (bearing < coneOverflow) {
                        bearing += 360;
                    }

                    // Each element is shifted by -2 along the heading and by
                    // -45 across it before projection.
                    int eyeDx = dx + (-(cosLookup(heading) << 1) - 45 * sinTable[heading] >> 12);


                    int eyeDz = dz + (-(sinTable[heading] << 1) + 45 * cosLookup(heading) >> 12);


                    // View-space depth. It becomes the sort key in elementDepths and is compared
                    // against columnDepths.
                    depth = (eyeDx * cosLookup(viewTurn) >> 12) - (eyeDz * sinTable[viewTurn] >> 12);

                    elementDepths[i] = (short) depth;

                    if (bearing >= startAngle && bearing <= endAngle) {

                        elementsInView = true;

                        // Column 0 corresponds to endAngle, and the column grows by
                        // 1024/pixelAngle per degree toward startAngle. It is clamped to the 208
                        // screen columns 0..207.
                        int centerColumn = (endAngle - bearing << 10) / pixelAngle;

                        if (centerColumn < 0) {
                            centerColumn = 0;
                        } else if (centerColumn > 207) {
                            centerColumn = 207;
                        }
                        int width = 0;


                        if (tileTypes[elementTiles[i]] == -40) {

                            // Scale is 11300 / (depth + 50) rounded down to even, so depth 176
                            // gives 50; above 100 the excess is quartered.
                            elementScales[i] = (short) (11300 / (depth + 50) >> 1 << 1);
                            if (elementScales[i] > 100) {

                                short reducedScale = (short) (100 + (elementScales[i] - 100 >> 2));
                                // For scale 50 the top row is (100 - 50) / 2 + 21 = 46, centring
                                // the sprite on the horizon.
                                elementDraw[i][3] = (100 - reducedScale >> 1) + 21;
                                elementScales[i] = reducedScale;

                            } else {

                                elementDraw[i][3] = (100 - elementScales[i] >> 1) + 21;
                            }
                            // Width keeps the sprite's aspect: its width times the scale over its
                            // height.
                            width = spriteSizes[elementTypes[i]][0] * elementScales[i] / spriteSizes[elementTypes[i]][1];


                        } else if (tileTypes[elementTiles[i]] == -3) {

                            elementScales[i] = (short) (11300 / (depth + 50) >> 1 << 1);


                            elementDraw[i][3] = (100 - elementScales[i] >> 1) + 21;

                            if (elementTypes[i] < 3) {

                                // The row offset grows by exactly what the scale loses, so offset
                                // + scale stays where it was at full size. The same holds for the
                                // caps below and for the kind-dependent shrink below.
                                elementDraw[i][3] += elementScales[i] - (elementScales[i] >> 2);
                                elementScales[i] >>= 2;
                            } else {

                                short reducedScale = (short) (elementScales[i] >> 1);
                                if (elementTypes[i] < 5 && reducedScale > 45) {
                                    reducedScale = 45;
                                } else if (elementTypes[i] == 5 && reducedScale > 35) {
                                    reducedScale = 35;
                                }
                                elementDraw[i][3] += elementScales[i] - reducedScale;
                                elementScales[i] = reducedScale;
                            }
                            width = spriteSizes[elementTypes[i]][0] * elementScales[i] / spriteSizes[elementTypes[i]][1];

                        } else {
                            int frameSet;
                            // Enemies choose a frame set: 3 to 6 while dying (kinds 18 to 21), 2
                            // for kinds below 2, 0 for walking kinds 2 to 9 and 1 for 10 to 17.
                            if (enemyKinds[cellEntityIds[elementTiles[i]]] >= 18) {

                                int deathFrame = enemyKinds[cellEntityIds[elementTiles[i]]] - 18;

                                frameSet = 3 + deathFrame;




                                // Enemy scale uses |depth| and is clamped to 20..100.
                                elementScales[i] = (short) (11300 / (Math.abs(depth) + 50));
                                if (elementScales[i] > 100) {
                                    elementScales[i] = 100;
                                } else if (elementScales[i] < 20) {
                                    elementScales[i] = 20;
                                }


                                elementDraw[i][3] = (100 - elementScales[i] >> 1) + 18;


                                short reducedScale;
                                switch (deathFrame) {
                                    case 1:
                                        reducedScale = (short) (elementScales[i] * 2 / 3);
                                        break;
                                    case 2:
                                        reducedScale = (short) (elementScales[i] >> 1);
                                        break;
                                    case 3:
                                        reducedScale = (short) (elementScales[i] / 5);
                                        break;
                                    default:
                                        reducedScale = elementScales[i];
                                        break;
                                }

                                elementDraw[i][3] += elementScales[i] - reducedScale;

                                elementScales[i] = reducedScale;

                            } else {
                                if (enemyKinds[cellEntityIds[elementTiles[i]]] < 2) {
                                    frameSet = 2;
                                } else {
                                    frameSet = enemyKinds[cellEntityIds[elementTiles[i]]] < 10 ? 0 : 1;
                                }


                                elementScales[i] = (short) (11300 / (Math.abs(depth) + 50));
                                if (elementScales[i] > 100) {
                                    elementScales[i] = 100;
                                } else if (elementScales[i] < 20) {
                                    elementScales[i] = 20;
                                }

                                elementDraw[i][3] = (100 - elementScales[i] >> 1) + 18;
                            }

                            width = enemyFrameSizes[frameSet][0] * elementScales[i] / enemyFrameSizes[frameSet][1];
                        }

                        if (width > 0) {
                            int leftColumn = centerColumn - (width >> 1);
                            int rightColumn = leftColumn + width;
                            // An element is listed if either of its edge columns lies in 0..207
                            // and is nearer than the wall depth cached for that column.
                            // columnDepths holds one entry per two columns, hence the >> 1. Columns
                            // between the two edges are not tested.
                            if (leftColumn >= 0 && leftColumn <= 207 && columnDepths[leftColumn >> 1] > depth || rightColumn >= 0 && rightColumn <= 207 && columnDepths[rightColumn >> 1] > depth) {

                                if (tileTypes[elementTiles[i]] == -20) {

                                    enemyStats[cellEntityIds[elementTiles[i]]][5] = 1;
                                }

                                visibleElements[visibleCount] = (short) i;

                                elementDraw[i][0] = centerColumn;

                                elementDraw[i][1] = width;

                                visibleCount++;
                            }
                        }
                        // For a walking enemy seen this pass, its stored bearing and distance from
                        // the last pass are compared with the new ones to choose its walking
                        // frame.
                        if (tileTypes[elementTiles[i]] == -20 && enemyKinds[cellEntityIds[elementTiles[i]]] < 18 && enemyStats[cellEntityIds[elementTiles[i]]][5] == 1) {
                            if (enemyKinds[cellEntityIds[elementTiles[i]]] <= 1) {


                            } else {
                                // When its bearing fell since last pass, kinds below 5 or in 10 to
                                // 13 jump to 9 or 17; when it rose, kinds 6 to 9 or above 13 jump
                                // to 5 or 13.
                                if (enemyStats[cellEntityIds[elementTiles[i]]][10] > bearing) {
                                    if (enemyKinds[cellEntityIds[elementTiles[i]]] < 5 || enemyKinds[cellEntityIds[elementTiles[i]]] > 9 && enemyKinds[cellEntityIds[elementTiles[i]]] < 14) {


                                        enemyKinds[cellEntityIds[elementTiles[i]]] = (byte) (enemyKinds[cellEntityIds[elementTiles[i]]] < 5 ? 9 : 17);
                                    }
                                } else if (enemyStats[cellEntityIds[elementTiles[i]]][10] < bearing) {
                                    if (enemyKinds[cellEntityIds[elementTiles[i]]] > 5 && enemyKinds[cellEntityIds[elementTiles[i]]] < 10 || enemyKinds[cellEntityIds[elementTiles[i]]] > 13) {


                                        enemyKinds[cellEntityIds[elementTiles[i]]] = (byte) (enemyKinds[cellEntityIds[elementTiles[i]]] > 13 ? 13 : 5);
                                    }
                                }
                                // Moving farther away switches frames 2 to 9 to the matching 10 to
                                // 17, and coming nearer switches them back.
                                if (enemyStats[cellEntityIds[elementTiles[i]]][11] < depth && enemyKinds[cellEntityIds[elementTiles[i]]] < 10) {
                                    enemyKinds[cellEntityIds[elementTiles[i]]] = (byte) ((enemyKinds[cellEntityIds[elementTiles[i]]] - 2 & 7) + 10);

                                } else if (enemyStats[cellEntityIds[elementTiles[i]]][11] > depth && enemyKinds[cellEntityIds[elementTiles[i]]] >= 10) {
                                    enemyKinds[cellEntityIds[elementTiles[i]]] = (byte) ((enemyKinds[cellEntityIds[elementTiles[i]]] - 2 & 7) + 2);
                                }
                            }
                        }
                    }
                    // Live enemies store distance and bearing on every pass, seen or not, for the
                    // chase logic and the next comparison.
                    if (tileTypes[elementTiles[i]] == -20 && enemyKinds[cellEntityIds[elementTiles[i]]] < 18) {

                        enemyStats[cellEntityIds[elementTiles[i]]][11] = (short) Math.abs(depth);

                        enemyStats[cellEntityIds[elementTiles[i]]][10] = (short) bearing;
                    }
                }
            }

            // Sorts the listed entries by depth, farthest first, stopping at the first -1, so
            // later draws paint over farther ones.
            for (int m = 0; m < visibleElements.length - 1; m++) {
                for (int n = m + 1; n < visibleElements.length; n++) {
                    if (visibleElements[n] == -1) {
                        break;
                    }

                    if (elementDepths[visibleElements[n]] > elementDepths[visibleElements[m]]) {
                        short temp = visibleElements[n];
                        visibleElements[n] = visibleElements[m];
                        visibleElements[m] = temp;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the pass, and elements not yet reached are left out of
            // visibleElements.
            e.printStackTrace();

            System.out.println("_elementsType  " + elementTypes);

        }
    }

    /**
     * Draws the sorted elements, pickups and animated elements through drawItem and enemies
     * through drawEnemy, then the listed projectiles on top.
     */
    public void drawElements(Graphics g, DirectGraphics dg) {
        for (int i = 0; i < elementCount; i++) {
            // The list ends at the first -1.
            if (visibleElements[i] == -1) {
                break;
            }
            short element = visibleElements[i];


            if (tileTypes[elementTiles[element]] == -3 || tileTypes[elementTiles[element]] == -40) {


                drawItem(g, dg, element);


            } else if (tileTypes[elementTiles[element]] == -20) {

                drawEnemy(g, dg, cellEntityIds[elementTiles[element]]);
            }
        }

        for (int j = 0; j < 5; j++) {
            try {
                // -1 marks an empty slot. Each of the five slots has its own try, so one failing
                // projectile does not stop the rest. They are drawn after all sorted elements.
                if (visibleProjectiles[j] != -1)
                    if (projectiles[visibleProjectiles[j]] != null) {
                        drawProjectile(g, dg, visibleProjectiles[j]);
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public void drawProjectile(Graphics g, DirectGraphics dg, int projectile) {
        try {
            int halfWidth = projectiles[projectile][11] >> 1;
            int sourceWidth = 10;
            int sourceHeight = 10;
            // The buffer holds width * height pixels; columns left at zero are transparent.
            short[] pixels = new short[projectiles[projectile][11] * projectiles[projectile][10]];
            int sourceStep = (sourceWidth << 8) / projectiles[projectile][11];
            int sourceX = 0;
            // [15] cycles through the three projectile frames on each draw.
            projectiles[projectile][15] = (short) ((projectiles[projectile][15] + 1) % 3);

            // Each screen column samples the 10-column source at a step of 10/width in 8.8 fixed
            // point. For width 20, that is 128, or half a source column per screen column. Columns
            // outside the screen, or nearer walls by columnDepths, are skipped.
            for (int i = 0, relativeColumn = -halfWidth; i < projectiles[projectile][11]; i++, relativeColumn++, sourceX += sourceStep) {
                int screenX = projectiles[projectile][14] + relativeColumn;

                if (screenX >= 0 && screenX <= 207 && projectiles[projectile][12] < columnDepths[screenX >> 1]) {
                    drawScaledColumn(i, 0, sourceX >> 8, projectiles[projectile][10], projectiles[projectile][15], projectileSprites, sourceWidth, sourceHeight, pixels, 61440, projectiles[projectile][11]);

                }
            }
            // The sprite is drawn with its left edge half its width left of [14], at row [13] +
            // 35.
            dg.drawPixels(pixels, true, 0, projectiles[projectile][11], projectiles[projectile][14] - halfWidth, projectiles[projectile][13] + 35, projectiles[projectile][11], projectiles[projectile][10], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

        } catch (Exception e) {
            System.out.println("draw stone");
        }
    }

   public void drawItem(Graphics g, DirectGraphics dg, int element) {

      int halfWidth = elementDraw[element][1] >> 1;
      // The source size is the element type's sprite size, so sourceStep maps the drawn width back
      // onto it.
      byte sourceWidth = spriteSizes[elementTypes[element]][0];
      byte sourceHeight = spriteSizes[elementTypes[element]][1];

      // display buffer for scaled sprite
      short[] pixels = new short[elementDraw[element][1] * elementScales[element]];
      int sourceStep = (sourceWidth << 8) / elementDraw[element][1];

      int sourceX = 0;
      int relativeColumn = -halfWidth;
      int column = 0;

      while (column < elementDraw[element][1]) {

         int screenX = elementDraw[element][0] + relativeColumn;

         // Columns off screen, or behind the wall at that ray (columnDepths is per 2 pixels) with
         // 20 units of slack, are skipped. They stay zero in pixels and so are transparent in the
         // 4444 ARGB format.
         if (screenX >= 0 && screenX <= 207 && elementDepths[element] < columnDepths[screenX >> 1] + 20) {

            if (elementTypes[element] >= 6) {

               // Animated elements take the step from decorationSteps, which picks an entry in
               // frameSeqA or frameSeqB, which picks the frame.
               byte decorationKind = (byte) (elementTypes[element] - 6);
               byte step = decorationSteps[cellEntityIds[elementTiles[element]]];

               // scale sprite column
               drawScaledColumn(column, 0, sourceX >> 8, elementScales[element], decorationKind == 0 ? frameSeqA[step] : frameSeqB[step],
                        decorationFrames[decorationKind], sourceWidth, sourceHeight, pixels, 61440, elementDraw[element][1]);
            } else {
               drawScaledColumn(column, 0, sourceX >> 8, elementScales[element], elementTypes[element], itemSprites, sourceWidth, sourceHeight, pixels, 61440, elementDraw[element][1]);
            }
         }

         relativeColumn++;
         column++;
         sourceX += sourceStep;
      }

      // display scaled sprite
      dg.drawPixels(pixels, true, 0, elementDraw[element][1], elementDraw[element][0] - halfWidth + shakeX, elementDraw[element][3] + 36 + shakeY, elementDraw[element][1], elementScales[element], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

   }

   private void drawEnemy(Graphics g, DirectGraphics dg, int enemy) {

      short x = 0;
      int halfWidth = 0;
      short[] pixels = null;
      byte enemyType = elementTypes[enemyIdx[enemy]];

      try {
         int tint;

         // A hit flagged by attackMonsters draws this one frame with mask 62259 (0xF333), then the
         // flag is cleared.
         if (enemyStats[enemy][6] == 1) {
            tint = 62259;
            enemyStats[enemy][6] = -1;
         } else {
            tint = 61440;
         }

         halfWidth = elementDraw[enemyIdx[enemy]][1] >> 1;

         int frame;
         int layer;

         // Dying kinds use frame sets 3 to 6 and layers 12 to 15; kinds below 2 use layer 1, the
         // attack frame; walking kinds first rebuild layer 2 or 3 from a leg frame.
         if (enemyKinds[enemy] >= 18) {
            frame = 3 + (enemyKinds[enemy] - 18);
            layer = frame + 9;
         } else if (enemyKinds[enemy] < 2) {
            layer = 1;
            frame = 2;
         } else {
            int frontStart;
            int sourceLayer;
            int count;
            if (enemyKinds[enemy] < 10) {
               frame = 0;
               layer = 2;
               frontStart = 28 * enemyFrameSizes[0][0];
               // Source layers 4 to 7 or 8 to 11 hold the 25 x 22 leg frames; count is half of the
               // 550 pixels, since each pass copies one from each end.
               sourceLayer = (enemyKinds[enemy] - 2 & 3) + 4;
               count = 11 * enemyFrameSizes[0][0];
            } else {
               frame = 1;
               layer = 3;
               frontStart = 28 * enemyFrameSizes[1][0];
               sourceLayer = (enemyKinds[enemy] - 2 & 3) + 8;
               count = 11 * enemyFrameSizes[0][0];
            }

            // copy the animation frame into the working layer
            try {
               int front = frontStart;
               int back = frontStart + (frame == 0 ? 0 : 3) * 21;
               int backSource = 549;

               for (int i = 0; i < count; ++i) {
                  // For the 28-wide layer 3, the destination skips 3 pixels after each 25-pixel
                  // row so the rows land on the 28-pixel stride.
                  if (i != 0 && i % 25 == 0 && frame == 1) {
                     front += 3;
                     back -= 3;
                  }
                  enemySprites[enemyType][layer][back + backSource] = enemySprites[enemyType][sourceLayer][backSource];
                  enemySprites[enemyType][layer][i + front] = enemySprites[enemyType][sourceLayer][i];
                  backSource--;
               }
            } catch (Exception e) {
               e.printStackTrace();
               System.out.println(enemySprites[layer].length);
            }
         }

         byte sourceWidth = enemyFrameSizes[frame][0];
         byte sourceHeight = enemyFrameSizes[frame][1];

         // display buffer for scaled sprite
         pixels = new short[elementDraw[enemyIdx[enemy]][1] * elementScales[enemyIdx[enemy]]];
         int sourceStep = (sourceWidth << 8) / elementDraw[enemyIdx[enemy]][1];
         int sourceX = 0;

         // walk the texture backwards for mirrored frames
         if (enemyKinds[enemy] > 5 && enemyKinds[enemy] < 10
          || enemyKinds[enemy] > 13 && enemyKinds[enemy] < 18) {
            sourceX = sourceStep * elementDraw[enemyIdx[enemy]][1] - sourceStep;
            sourceStep = -sourceStep;
         }

         int relativeColumn = -halfWidth;
         int drawn = 0;
         int column = 0;

         while (drawn < elementDraw[enemyIdx[enemy]][1]) {

            int screenX = elementDraw[enemyIdx[enemy]][0] + relativeColumn;

            if (screenX >= 0 && screenX <= 207) {

               // Enemies get 40 units of slack against the wall depth, items 20.
               if (elementDepths[enemyIdx[enemy]] < columnDepths[screenX >> 1] + 40) {

                  // scale sprite column
                  drawScaledColumn(column, 0, sourceX >> 8, elementScales[enemyIdx[enemy]], layer, enemySprites[enemyType], sourceWidth, sourceHeight, pixels, tint, elementDraw[enemyIdx[enemy]][1]);
               }
            } else {
               column--;
            }

            relativeColumn++;
            drawn++;
            column++;
            sourceX += sourceStep;
         }

         // Columns off the left edge took no buffer column, so the buffer then starts at x 0.
         x = (short) (elementDraw[enemyIdx[enemy]][0] - halfWidth);
         if (elementDraw[enemyIdx[enemy]][0] - halfWidth < 0) {
            x = 0;
         }
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("------");
      }

      dg.drawPixels(pixels, true, 0, elementDraw[enemyIdx[enemy]][1], x + shakeX, elementDraw[enemyIdx[enemy]][3] + 36 + shakeY, elementDraw[enemyIdx[enemy]][1], elementScales[enemyIdx[enemy]], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

   }

   /**
    * Renders the 104 ray columns as 2-pixel columns at x = 2 * idx, after smoothing one-column
    * spikes against the next two columns.
    */
   private void drawWallColumns() {

      int count = columnDepths.length;

      int top = 0;

      for (int idx = 0; idx < count; ++idx) {

         // top centres the column in 100 rows: height 60 gives top 20.
         top = 100 - columnHeights[idx] >> 1;

         if (idx + 2 < count) {

            int threshold = columnHeights[idx + 1] >> 3;

            // smooth out single-column spikes and dips
            if (columnHeights[idx] - columnHeights[idx + 1] > threshold && columnHeights[idx + 2] - columnHeights[idx + 1] > threshold
                || columnHeights[idx] < columnHeights[idx + 1] && columnHeights[idx + 2] < columnHeights[idx + 1]) {

               columnHeights[idx + 1] = columnHeights[idx];
               if (columnTextures[idx + 1] != columnTextures[idx] && columnTextures[idx + 1] != columnTextures[idx + 2]) columnTextures[idx + 1] = columnTextures[idx];
            }
         }

         drawWallColumn(idx << 1, top, columnTexX[idx], columnHeights[idx], columnTextures[idx], wallTextures);
      }
   }

   /**
    * Casts 104 rays over the 90-degree view, one per two screen columns, and fills columnTexX,
    * columnHeights, columnDepths and columnTextures. Each ray walks vertical and horizontal cell
    * boundaries separately until both meet a wall or the closed part of a door, then the nearer
    * hit is used.
    */
   public void castView() {

      int cellUnits = 128;
      int angle = heading;
      int vertHitX = 0;
      int horizHitY = 0;
      int horizHitX = 0;
      int vertHitY = 0;
      int halfColumns = 52;
      int viewTurn = 360 - heading;
      int lastVertDepth = -1;
      int lastHorizDepth = -1;

      if (viewTurn >= 360) viewTurn -= 360;

      // Ray 0 starts at heading + 45, the angle projectElements maps to column 0, and later rays
      // step to smaller angles.
      angle += 45;
      if (angle < 0) angle += 360;
      else if (angle >= 360) angle -= 360;

      // the ray angle in 1/1024 degrees
      int rayAngle = angle << 10;

      // step through columns
      for (int i = -halfColumns; i < halfColumns; ++i) {

         // sideways offset of the ray's start, clamped to ±50
         int lateral = Math.abs(i) < 50 ? i : i < 0 ? -50 : 50;

         // cast ray from POV
         int rayX = worldX + (-(cosLookup(angle) << 1) + lateral * sinTable[angle] >> 12);
         int rayY = worldZ + (-(sinTable[angle] << 1) - lateral * cosLookup(angle) >> 12);

         int complement = 90 - angle;

         if (complement < 0) complement += 360;
         else if (complement >= 360) complement -= 360;

         int refAngle;
         int yStepSize;
         int horizY;
         int horizX;
         int rowAdjust;
         int horizSign;
         int vertSign;

         // first horizontal boundary
         if (angle >= 0 && angle < 180) {

            if (angle >= 90) refAngle = 90 - (angle - 90);
            else refAngle = angle;

            yStepSize = cellUnits;

            if (rayY < 0) horizY = rayY + (Math.abs(rayY) & 0x7f);
            else horizY = rayY + (yStepSize - Math.abs(rayY & 0x7f));

            // delta is the x run to that crossing, dy times cot(angle) read as tan(90 - angle),
            // with 12 fraction bits; a negative delta adds one to the floored result.
            int delta = (horizY - rayY) * (angle > 90 ? -tanTable[360 - complement] : tanTable[complement]);
            horizX = delta + ((rayX << 12) + (delta < 0 ? 4096 : 0)) >> 12;

            if (angle % 45 == 0 && angle % 90 != 0) horizX++;
            // rowAdjust -1 tests the cell above the boundary line when moving toward +y; horizSign
            // nudges rows that fall exactly on a boundary in the vertical walker.
            rowAdjust = -1;
            horizSign = 1;
            vertSign = 1;

         } else {

            if (angle < 270) refAngle = angle - 180;
            else refAngle = 90 - (angle - 270);

            yStepSize = -cellUnits;

            if (rayY <= 0) horizY = rayY + (yStepSize + (Math.abs(rayY) & 0x7f));
            else horizY = rayY - Math.abs(rayY & 0x7f);

            int delta = (horizY - rayY) * (angle >= 270 ? tanTable[complement] : -tanTable[360 - complement]);
            horizX = delta + ((rayX << 12) + (delta < 0 ? 4096 : 0)) >> 12;

            rowAdjust = 0;
            vertSign = -1;
            if (angle % 45 == 0 && angle % 90 != 0) horizX++;
            horizSign = -1;
         }

         int xStepSize;
         int vertX;
         int vertY;
         int columnAdjust;
         int horizStepSign;
         int columnEdge;

         // first vertical boundary
         if (angle >= 90 && angle < 270) {

            xStepSize = -cellUnits;

            if (rayX <= 0) vertX = rayX + (xStepSize + (Math.abs(rayX) & 0x7f));
            else vertX = rayX - Math.abs(rayX & 0x7f);

            // tan repeats every 180 degrees, so angle - 180 indexes the same value and the index
            // stays in 0..179.
            int delta = tanTable[angle >= 180 ? angle - 180 : angle] * (vertX - rayX);
            vertY = delta + ((rayY << 12) + (delta < 0 ? 4096 : 0)) >> 12;

            columnAdjust = -1;
            horizStepSign = -1;
            if (angle % 45 == 0 && angle % 90 != 0) vertY++;
            columnEdge = -1;

         } else {

            xStepSize = cellUnits;

            if (rayX < 0) vertX = rayX + (Math.abs(rayX) & 0x7f);
            else vertX = rayX + (xStepSize - Math.abs(rayX & 0x7f));

            int delta = tanTable[angle >= 270 ? angle - 180 : angle] * (vertX - rayX);
            vertY = delta + ((rayY << 12) + (delta < 0 ? 4096 : 0)) >> 12;

            columnAdjust = 0;
            horizStepSign = 1;
            if (angle % 45 == 0 && angle % 90 != 0) vertY++;
            columnEdge = 1;
         }

         // hitsPending counts the walkers still searching; each stops at its first wall or closed
         // door part and records its ray length.
         int hitsPending = 2;
         int vertDone = 0;
         int horizDone = 0;
         int vertDistance = 1073741824;
         int horizDistance = 1073741824;
         int vertCell = 0;
         int horizCell = 0;

         while (hitsPending > 0) {

            if (vertDone == 0) {

               // prevent side to side clipping
               int row;
               if (Math.abs(vertY % 128) == 0) row = (mapHeight >> 1) * 128 - (vertY + horizSign) >> 7;
               else row = (mapHeight >> 1) * 128 - vertY >> 7;

               // clip map from top to bottom
               if (vertY > (mapHeight >> 1) * 128) {
                  row = 0;
                  vertX = vertX > 0 ? (mapWidth >> 1) * 128 : -(mapWidth >> 1) * 128;
               }

               // Row and column are clamped to the map, so a ray that leaves it reads an edge
               // cell.
               int clampedRow = row >= mapHeight ? mapHeight - 1 : row < 0 ? 0 : row;
               int column = (vertX + (mapWidth >> 1) * 128 >> 7) + columnAdjust;
               int clampedColumn = column >= mapWidth ? mapWidth - 1 : column < 0 ? 0 : column;

               vertCell = clampedRow * mapWidth + clampedColumn;

               // test for blank tile
               if (tileTypes[vertCell] >= 0 || tileTypes[vertCell] == -15) {

                  int folded = foldAngle(angle);
                  int passThrough = tileTypes[vertCell] == -15 ? 1 : 0;
                  int savedY = vertY;
                  int savedX = vertX;

                  // A door (-15) is tested half a cell further on, at its mid-plane. If the
                  // crossing falls inside the open gap between doorOffsets and 128 minus
                  // doorOffsets, the position is restored and stepping goes on; otherwise
                  // passThrough is cleared and this counts as a hit.
                  if (passThrough != 0) {

                     vertY += vertSign * slopeTable[refAngle + 90] >> 1;
                     vertX += xStepSize >> 1;

                     // test for the open part of a door
                     int frac = Math.abs(vertY & 0x7f);
                     if (frac > doorOffsets[cellEntityIds[vertCell]] && frac < 128 - doorOffsets[cellEntityIds[vertCell]]) {
                        vertY = savedY;
                        vertX = savedX;
                     } else {
                        passThrough = 0;
                     }
                  }

                  if (passThrough == 0) {

                     // distance along the ray; near the x axis the x difference stands in for it
                     if (folded >= 9) {
                        // |dy| times 1/sin gives the ray length; under 9 degrees from the x axis
                        // the x difference is used instead.
                        vertDistance = Math.abs(Math.abs(vertY - rayY) * invSinTable[folded]) >> 8;
                     } else {
                        vertDistance = Math.abs(vertX - rayX);
                     }

                     vertHitX = vertX;
                     vertHitY = vertY;
                     vertDone = 1;
                     hitsPending--;
                  }
               }

               // if the pov ray is not finalised
               if (vertDone == 0) {
                  // The next vertical boundary is one cell over in x and 128 * tan in y.
                  vertY += vertSign * slopeTable[refAngle + 90];
                  vertX += xStepSize;
               }
            }

            if (horizDone == 0) {

               int row = ((mapHeight >> 1) * 128 - horizY >> 7) + rowAdjust;
               int clampedRow = row >= mapHeight ? mapHeight - 1 : row < 0 ? 0 : row;

               int column;
               if (horizX % 128 == 0) column = (mapWidth >> 1) * 128 + (horizX + columnEdge) >> 7;
               else column = (mapWidth >> 1) * 128 + horizX >> 7;

               // stop map right to left clipping
               if (horizX < -(mapWidth >> 1) * 128) {
                  column = 0;
                  horizX = -(mapWidth >> 1) * 128;
                  horizY = horizY > 0 ? (mapHeight >> 1) * 128 : -(mapHeight >> 1) * 128;
               }

               int clampedColumn = column >= mapWidth ? mapWidth - 1 : column < 0 ? 0 : column;

               horizCell = clampedRow * mapWidth + clampedColumn;

               if (tileTypes[horizCell] >= 0 || tileTypes[horizCell] == -15) {

                  int folded = foldAngle(angle);
                  int solid = tileTypes[horizCell] >= 0 ? 1 : 0;
                  int savedX = horizX;
                  int savedY = horizY;

                  if (solid == 0) {

                     horizX += horizStepSign * slopeTable[refAngle] >> 1;
                     horizY += yStepSize >> 1;

                     // test for the open part of a door
                     int frac = Math.abs(horizX & 0x7f);
                     if (frac > doorOffsets[cellEntityIds[horizCell]] && frac < 128 - doorOffsets[cellEntityIds[horizCell]]) {
                        horizX = savedX;
                        horizY = savedY;
                     } else {
                        solid = 1;
                     }
                  }

                  if (solid != 0) {

                     // distance along the ray; near the y axis the y difference stands in for it
                     if (folded <= 81) {
                        // |dx| times 1/cos gives the ray length; above 81 degrees the y difference
                        // is used instead.
                        horizDistance = Math.abs((horizX - rayX) * invCosTable[folded]) >> 8;
                     } else {
                        horizDistance = Math.abs(horizY - rayY);
                     }

                     horizHitY = horizY;
                     horizHitX = horizX;
                     horizDone = 1;
                     hitsPending--;
                  }
               }

               // if the pov ray is not finalised
               if (horizDone == 0) {
                  // slopeTable[refAngle] is 128 / tan, the x run for one cell of y.
                  horizX += horizStepSign * slopeTable[refAngle];
                  horizY += yStepSize;
               }
            }
         }

         // calculate column data from current pov frame
         if (vertDistance > 0 && vertDistance < Math.abs(horizDistance) || horizDistance == 0) {

            // texture column of the hit
            columnTexX[i + 52] = (short) ((vertHitY & 0x7f) >> 2);

            // depth of the hit along the view direction
            vertHitX = ((vertHitX - worldX) * cosLookup(viewTurn) >> 12) - ((vertHitY - worldZ) * sinTable[viewTurn] >> 12);
            // wall height from the depth
            columnHeights[i + 52] = (short) (11300 / (vertHitX + 50) >> 1 << 1);
            columnDepths[i + 52] = (short) vertHitX;

            // texture of the column
            if (tileTypes[vertCell] == -15) {

               columnTextures[i + 52] = doorTextures[cellEntityIds[vertCell]];

               // A door's texture slides by 16 - doorOffsets/4, e.g. a timer of 32 shifts it by 8.
               // Columns in the first half move one way and the rest the other.
               if (columnTexX[i + 52] <= 16) columnTexX[i + 52] += 16 - (doorOffsets[cellEntityIds[vertCell]] >> 2);
               else columnTexX[i + 52] -= 16 - (doorOffsets[cellEntityIds[vertCell]] >> 2);
            } else {
               // Wall cells pack four face textures: a vertical hit reads bits 8 to 15 when going
               // -x and bits 24 to 31 otherwise; a horizontal hit reads bits 16 to 23 when going
               // +y and bits 0 to 7 otherwise.
               columnTextures[i + 52] = (byte) (columnAdjust == -1 ? tileTypes[vertCell] >> 8 & 0xff : tileTypes[vertCell] >> 24 & 0xff);
            }

            // Records which face kind this column used, with -1 meaning none, for the tie rule
            // below.
            lastVertDepth = vertHitX;
            lastHorizDepth = -1;
         } else if (vertDistance != 0 && (horizDistance <= 0 || horizDistance >= Math.abs(vertDistance))) {

            // On an exact tie the face kind used by the previous column is repeated; for the first
            // column, or after a column that used neither, the entries are left as they were.
            if (vertDistance > 0 && vertDistance == horizDistance && i > -52) {

               if (lastVertDepth != -1) {

                  // texture column of the hit
                  columnTexX[i + 52] = (short) ((vertHitY & 0x7f) >> 2);

                  // depth of the hit along the view direction
                  vertHitX = ((vertHitX - worldX) * cosLookup(viewTurn) >> 12) - ((vertHitY - worldZ) * sinTable[viewTurn] >> 12);
                  // wall height from the depth
                  columnHeights[i + 52] = (short) (11300 / (vertHitX + 50) >> 1 << 1);
                  columnDepths[i + 52] = (short) vertHitX;

                  // texture of the column
                  if (tileTypes[vertCell] == -15) {

                     columnTextures[i + 52] = doorTextures[cellEntityIds[vertCell]];

                     if (columnTexX[i + 52] <= 16) columnTexX[i + 52] += 16 - (doorOffsets[cellEntityIds[vertCell]] >> 2);
                     else columnTexX[i + 52] -= 16 - (doorOffsets[cellEntityIds[vertCell]] >> 2);
                  } else {
                     columnTextures[i + 52] = (byte) (columnAdjust == -1 ? tileTypes[vertCell] >> 8 & 0xff : tileTypes[vertCell] >> 24 & 0xff);
                  }

                  lastVertDepth = vertHitX;
                  lastHorizDepth = -1;
               } else if (lastHorizDepth != -1) {

                  // texture column of the hit
                  columnTexX[i + 52] = (short) ((horizHitX & 0x7f) >> 2);

                  // depth of the hit along the view direction
                  horizHitX = ((horizHitX - worldX) * cosLookup(viewTurn) >> 12) - ((horizHitY - worldZ) * sinTable[viewTurn] >> 12);
                  // wall height from the depth
                  columnHeights[i + 52] = (short) (11300 / (horizHitX + 50) >> 1 << 1);
                  columnDepths[i + 52] = (short) horizHitX;

                  // texture of the column
                  if (tileTypes[horizCell] == -15) {

                     columnTextures[i + 52] = doorTextures[cellEntityIds[horizCell]];

                     if (columnTexX[i + 52] <= 16) columnTexX[i + 52] += 16 - (doorOffsets[cellEntityIds[horizCell]] >> 2);
                     else columnTexX[i + 52] -= 16 - (doorOffsets[cellEntityIds[horizCell]] >> 2);
                  } else {
                     columnTextures[i + 52] = (byte) (rowAdjust == -1 ? tileTypes[horizCell] >> 16 & 0xff : tileTypes[horizCell] & 0xff);
                  }

                  lastVertDepth = -1;
                  lastHorizDepth = horizHitX;
               }
            }
         } else {

            // texture column of the hit
            columnTexX[i + 52] = (short) ((horizHitX & 0x7f) >> 2);

            // depth of the hit along the view direction
            horizHitX = ((horizHitX - worldX) * cosLookup(viewTurn) >> 12) - ((horizHitY - worldZ) * sinTable[viewTurn] >> 12);
            // wall height from the depth
            columnHeights[i + 52] = (short) (11300 / (horizHitX + 50) >> 1 << 1);
            columnDepths[i + 52] = (short) horizHitX;

            // texture of the column
            if (tileTypes[horizCell] == -15) {

               columnTextures[i + 52] = doorTextures[cellEntityIds[horizCell]];

               if (columnTexX[i + 52] <= 16) columnTexX[i + 52] += 16 - (doorOffsets[cellEntityIds[horizCell]] >> 2);
               else columnTexX[i + 52] -= 16 - (doorOffsets[cellEntityIds[horizCell]] >> 2);
            } else {
               columnTextures[i + 52] = (byte) (rowAdjust == -1 ? tileTypes[horizCell] >> 16 & 0xff : tileTypes[horizCell] & 0xff);
            }

            lastVertDepth = -1;
            lastHorizDepth = horizHitX;
         }

         // clamp column height
         if (columnHeights[i + 52] < 12) columnHeights[i + 52] = 12;
         else if (columnHeights[i + 52] > 220) columnHeights[i + 52] = 220;

         // update cast angle
         rayAngle -= rayAngleStep;
         angle = rayAngle >> 10;
         if (angle < 0) angle += 360;
      }
   }

   /**
    * Fills the top bar area, then the ceiling from row 36 and the floor from row (centerY >> 1) +
    * 40 = 104, each half a screen tall, the floor drawn over the lower ceiling.
    */
   private void drawMazeBackground(Graphics g) {

      // status bar, ceiling and floor
      int savedColor = g.getColor();

      g.setColor(0xFF000000);
      g.fillRect(0, 0, screenWidth, 36);

      g.setColor(0xFFE4A233);
      g.fillRect(0, 36, screenWidth, screenHeight >> 1);

      g.setColor(0xFF411C06);
      g.fillRect(0, (centerY >> 1) + 36 + 4, screenWidth, screenHeight >> 1);

      g.setColor(savedColor);
   }

   /**
    * Draws glyph codes from the 84-wide font sheet pixelSheets[11], 12 glyphs of 7 x 9 per row;
    * negative codes leave a blank cell. Code 14 starts at row 1, 756 + 14 = 770.
    */
   private void drawGlyphs(Graphics g, DirectGraphics dg, byte[] glyphs, int x, int y, int gap) {

      for (int i = 0; i < glyphs.length; ++i) {

         if (glyphs[i] >= 0) {

            int columnOffset = glyphs[i] % 12 * 7;
            int rowOffset = glyphs[i] / 12 * 12 * 7 * 9;

            dg.drawPixels(pixelSheets[11], true, rowOffset + columnOffset, 84, x + (i * (7 + gap)), y, 7, 9, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
         }
      }
   }

   /**
    * Converts value to glyph codes 32 plus each digit and right-aligns them so the last digit ends
    * at x. Values 0 and 1 skip the counting loop, which would count no digits for 0.
    */
   private void drawNumber(Graphics g, DirectGraphics dg, int value, int x, int y, int spacing) {

      int digitCount = 0;
      byte[] digits;

      if (value >= 0 && value < 2) {

         digitCount = 1;

         digits = new byte[] { (byte) (value + 32) };
      } else {

         // Counts digits, e.g. 345 passes powers 1, 10 and 100, so digitCount is 3.
         for (int power = 1; power <= value; power *= 10) {
            ++digitCount;
         }

         digits = new byte[digitCount];
         int divisor = 1;

         for (int k = 0; k < digitCount; ++k) {

            digits[digitCount - k - 1] = (byte) ((value / divisor % 10) + 32);
            divisor *= 10;
         }
      }

      // right-align the digits at x
      drawGlyphs(g, dg, digits, x - (digitCount * 7), y, spacing);

   }



	/** Draws the HUD: weapon strip, ammo digits, level banner, top and bottom bars and health bar. */
    private void drawHud(Graphics g, DirectGraphics dg) {
        // Draws the HUD on top of the view: black strip, weapon strip, ammo digits for weapon 1,
        // banner, top and bottom bars and the health bar.
        int i = 0, x = 0;
		int y = 0;
		g.setColor(0xff000000);
		g.fillRect(0, 36, screenWidth, horizonShift + 1);

		// The weapon strip sits at y 38, just below the top bar.
		g.drawImage(hudImages[weapon], x, y + 48 - 10, Graphics.LEFT | Graphics.TOP);
		if (weapon == 1) {
			// Digits of ammoLeft, leading zeros blanked
			int power = 1;
			// Writes the digits right to left into indices 2, 1 and 0, so messageText[0] must hold
			// at most 3 entries. A digit is stored as 32 plus its value. Leading zeros become -1,
			// but a zero ammoLeft keeps its units digit. For example, ammoLeft 42 gives {-1, 36, 34}.
			for (i = 0; i < messageText[0].length; i++, power *= 10) {
				if (power > ammoLeft && (ammoLeft != 0 || power != 1)) {
					messageText[0][2 - i] = -1;
				} else
					messageText[0][2 - i] = (byte) (32 + ((ammoLeft / power) % 10));
			}
			// Ammo digits come from the 60-wide digit sheet pixelSheets[10], 6 x 8 each, from x
			// 175.
			x = 80 + 95;
            y = 48 - 9;
			for (i = 0; i < messageText[0].length; i++) {
				int digit = messageText[0][i] - 32;
				if (digit >= 0)
					dg.drawPixels(pixelSheets[10], true, digit * 6, 60, x + i * 6, y,
								  6, 8, 0, DirectGraphics.TYPE_USHORT_444_RGB);
			}
		}
		// The banner shows while hintTime is set; the run loop clears hintTime and the banner
		// together.
		if (hintTime != -1) {
            x = ((screenWidth - (messageText[1].length * 7)) >> 1) + 4;
			drawGlyphs(g, dg, messageText[1], x, 81, 0);
		}
		
        g.setClip(0, 0, screenWidth, screenHeight);

		g.drawImage(images[0], 0, 0, Graphics.LEFT | Graphics.TOP);  // top bar
		g.drawImage(images[3], 0, screenHeight - bottomBarHeight, Graphics.LEFT | Graphics.TOP);  // bottom bar

		g.setColor(0xff000000);
		// A black strip fills the horizonShift rows above the bottom bar.
		g.fillRect(0, screenHeight - bottomBarHeight - horizonShift - 1, screenWidth, horizonShift + 1);
        // Draw the progress bar
        i = screenHeight - bottomBarHeight - horizonShift + 1;
        // health 100 gives 38 five-pixel segments, starting at x 15. The break caps the bar at
        // x 205, which is 39 segments, whatever health is.
        int progress = (health * 38) / 100;
		g.drawImage(healthBarImages[0], 2, i, Graphics.LEFT | Graphics.TOP);
		for (int j = 0; j < progress; j += 1) {
            int segmentX = 15 + j * 5;
            if (segmentX > 208)
                break;
			g.drawImage(healthBarImages[1], segmentX, i + 1, Graphics.LEFT | Graphics.TOP);
		}
	}

	/** Draws the backdrop image onto a graphics object. */
    private void drawBackdrop(Graphics g) {
			// The backdrop covers the whole screen from the top-left corner.
			g.drawImage(backdrop, 0, 0, Graphics.LEFT | Graphics.TOP); 
	}

    /** Clears the area between the top and bottom bars. */
	private void clearBoard(Graphics g) {
		// Clears the area between the bars to black and leaves the clip set to it.
		int savedColor = g.getColor();
		g.setColor(0);
		g.setClip(0, 36, screenWidth, screenHeight - bottomBarHeight - 36);
		g.fillRect(0, 36, screenWidth, screenHeight - bottomBarHeight - 36);
		g.setColor(savedColor);
	}

	/** Draws the cursor onto the screen. */
	private void drawCursor(int x, int y) {
		// The cursor glyph is drawn from the top of its sheet, cursorSize wide and one pixel shorter
		// than a cell.
		directGraphics.drawPixels(pixelSheets[7],
			true, 0, cursorSize, 
			x, y,
			cursorSize, cursorSize - 1,
			0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}

	 /** Fills a translucent overlay polygon whose opacity follows 'fadeLevel'. */
    private void fillOverlay(Graphics g) {
		// fadeLevel is meant to be 0 to 15 and becomes the high nibble of the ARGB alpha byte, with
		// the low nibble always F. For example, fadeLevel 8 gives 0x8F000000 and fadeLevel 0 gives
		// 0x0F000000. Bits above 15 are shifted out of the int.
		int argb = ((fadeLevel << 4) | 0x0F) << 24;
        
		// The full-screen clip lets the screen quad cover the bars too.
		g.setClip(0, 0, screenWidth, screenHeight);
        // Two menus and the backdrop page use the alternate quad, and everything else uses
        // viewCorners.
        if (pendingCommand == -13 || pendingCommand == -12 || overlayState == -2)
			directGraphics.fillPolygon(screenCorners[0], 0, screenCorners[1], 0, 4, argb);
		else
            directGraphics.fillPolygon(viewCorners[0], 0, viewCorners[1], 0, 4, argb);
    }


	/**
	 * Draws the continue page: a title, the lives line with the count shown as lives + 1, and two
	 * choices with the unselected one dimmed.
	 */
	private void drawContinueScreen(Graphics g) {
        int i = 0, x, y, fillColor = 0, j;
		int savedColor;
        int[][] dimQuad = new int[2][4];
        savedColor = g.getColor();
		g.setColor(0);
		g.fillRect(0, 36, screenWidth, screenHeight - bottomBarHeight - 36);
		try {
            // While lives is negative, only the first label is drawn, and it is moved down 20
            // pixels.
            for (i = 0, j = 0; i < 4 && (lives >= 0 || i <= 0); i += 1, j += 1) {
                x = ((screenWidth - continueLabels[j % 4].length * 7) >> 1) + (i == 1 ? 3 : 4);

                if (i == 0) {
                    y = (lives < 0 ? 55 : 35) + 36;
                    fillColor = 0x11000000;
                } else if (i == 1) {
                    // The lives line is at y 88 = 12 * 7 + 4, and the count is right-aligned at x
                    // 183.
                    y = 12 * 7 + 4;
                    x -= 4;
                    fillColor = 0xAA000000;
                    drawNumber(g, directGraphics, lives + 1, 183, y, 0);
                }
                else
                {
                    y = 42 + i * 15 + 36;
                    fillColor = 0xAA000000;
                }
                drawGlyphs(g, directGraphics, continueLabels[j % 4], x, y, 0);
                g.setClip(0, 0, screenWidth, screenHeight);

                // Dim the entries that are not selected
                if (i > 1 && i - 2 != menuCursor) {
                    dimQuad[0][0] = x;
                    dimQuad[0][1] = x + continueLabels[j % 4].length * 7;
                    dimQuad[0][2] = x + continueLabels[j % 4].length * 7;
                    dimQuad[0][3] = x;
                    dimQuad[1][0] = y;
                    dimQuad[1][1] = y;
                    dimQuad[1][2] = y + 9;
                    dimQuad[1][3] = y + 9;
                    directGraphics.fillPolygon(dimQuad[0], 0, dimQuad[1], 0, 4, fillColor);
                }
            }
		} catch (Exception e) {
			e.printStackTrace();
		}

		g.setColor(savedColor);
    }

	/** Draws the stats page of the menu onto a graphics object. */
    private void drawStats(Graphics g) {
        // Draws the level or final summary: heading, three labelled counts and the time line.
        int y = 0, x = 0;
		int savedColor = g.getColor();
		clearBoard(g);
		
		x = ((screenWidth - (7 * (summaryText[5].length + 1))) >> 1) + 5;

		// From stage 7 on, the heading becomes endingHeading and the three values switch to totalKills,
		// totalItems and totalScore.
		if (stage < 7) {
			drawGlyphs(g, directGraphics, summaryText[5], x, 61, 0);
			// The level number goes one glyph after the heading, or two when stage + 1 has two
			// digits.
			drawNumber(g, directGraphics, stage + 1, x + 7 * (summaryText[5].length + (stage < 9 ? 1 : 2)), 61, 0);
		} else {
			x = ((screenWidth - (7 * endingHeading.length)) >> 1) + 5;
			drawGlyphs(g, directGraphics, endingHeading, x, 61, 0);
		}
		// Rows 2 to 4 of summaryText are the three labels, drawn from y 86 in 12-pixel steps; the
		// values are right-aligned at x 155.
		for (int i = 2, j = 0; i < summaryText.length - 2; i++, j += 1)
			drawGlyphs(g, directGraphics, summaryText[i], 20, 86 + j * 12, 1);
		drawNumber(g, directGraphics, (stage < 7 ? levelKills : totalKills), 155, 86, 0);
		drawNumber(g, directGraphics, (stage < 7 ? levelItems : totalItems), 155, 97, 0);
		drawNumber(g, directGraphics, (stage < 7 ? levelScore : totalScore), 155, 108, 0);

		// The time line is centred at y 136.
		x = (screenWidth - (7 * summaryText[0].length)) >> 1;
		y = 136;

		drawGlyphs(g, directGraphics, summaryText[0], x, y, 0);

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(savedColor);
	}

	/** Draws the weapon in hand. */
	private void drawWeapon(Graphics g, DirectGraphics dg) {

        // swayIndex indexes both swayOffsets and swayHeights, so both arrays need at least
        // swayIndex + 1 entries.
        int x = screenWidth - weaponWidth + swayOffsets[swayIndex] + weaponOffsetX;
        // The weapon rests at the bottom right of the view, shifted by the bob tables and the
        // animation offsets.
        int y = screenHeight - (bottomBarHeight + weaponHeight + horizonShift) + swayHeights[swayIndex] + weaponOffsetY;
                
		// Each weapon clamps the sprite to its own minimum position, so it cannot drift over
		// the left or top of the HUD.
		if (weapon == 0) {
			if (x < 137)
				x = 137;
			if (y < 80)
				y = 80;
			dg.drawPixels(weaponPixels[0], true, 0, weaponWidth, x + 5, y + 15, weaponWidth, weaponHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
		} else if (weapon == 2) {
            switch (weaponFrame) {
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
			// weaponFrame selects both the pixel data and the offset, so weaponPixels needs an entry
			// for every case used.
			dg.drawPixels(weaponPixels[weaponFrame], true, 0, weaponWidth, x, y, weaponWidth, weaponHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
		} else if (weapon == 1) {
            x -= 4;
            if (y < 108)
                y = 108;
			dg.drawPixels(weaponPixels[weaponFrame], true, 0, weaponWidth, x, y, weaponWidth, weaponHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
	}

    /**
     * Draws endingTitle as glyphs and message in the small system font, both centred, then
     * restores colour and font.
     */
    private void drawTitle(Graphics g) {
		int savedColor = g.getColor();
        int x = (screenWidth - 7 * endingTitle.length) >> 1, y = 65;
        Font savedFont = g.getFont();
        Font msgFont;
        msgFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        drawGlyphs(g, directGraphics, endingTitle, x, y, 1);
        g.setClip(0, 0, screenWidth, screenHeight);

        g.setFont(msgFont);
		g.setColor(0xffffff);
		x = (screenWidth - msgFont.stringWidth(message)) >> 1; y = 135;
		g.drawString(message, x, y, Graphics.LEFT | Graphics.TOP);

        g.setColor(savedColor);
		g.setFont(savedFont);
    }

    /** Darkens the back buffer with a translucent polygon. */
    private void darkenBackBuffer() {
            // Darkens the view area of the back buffer with half-opaque black before the map is
            // drawn over it.
            DirectGraphics dg = DirectUtils.getDirectGraphics(backGraphics);
            dg.fillPolygon(viewCorners[0], 0, viewCorners[1], 0, 4, 0x7F << 24);
    }

    /** Draws an 11 x 11 cell section of the map inside a frame. */
    private void drawMap(Graphics g) {
		// Draws a 55-pixel grid centred horizontally, framed 10 pixels outside it.
		int i = 0, row = 0;
 		int savedColor = g.getColor();	
 		int color = 0;
 		int column = 0, rowLength = 11;
 		int originX = (screenWidth - 55) >> 1;
 		int originY = 57 + horizonShift;
 		g.setColor(0xff8000);
 		g.drawLine(originX - 10, originY - 10, originX + 55 + 10, originY - 10);
 		g.drawLine(originX - 10, originY - 10, originX - 10, originY + 55 + 10);
 		g.drawLine(originX + 55 + 10, originY - 10, originX + 55 + 10, originY + 55 + 10);
 		g.drawLine(originX - 10, originY + 55 + 10, originX + 55 + 10, originY + 55 + 10);
 		// 55 / 5 * 11 is 121 cells, an 11 x 11 block of 5-pixel cells. mapCorner is the top-left
 		// cell. mapMarks must reach mapCorner + 10 + 10 * mapWidth.
 		for (i = 0; i < 55 / 5 * 11; i++) {
 			int index = mapCorner + column + row * mapWidth;
 			// The player's cell is drawn over whatever mark it has; cells marked 0 or -1 are not
 			// drawn.
 			if (index == currentTile)
 				color = 0xff0000;
 			else if (mapMarks[index] == -2)
 				color = 0xffffff;
 			else if (mapMarks[index] == -15)
 				color = 0x336699;
 			else if (mapMarks[index] == -3)
 				color = 0xfff000;
 			if (color != 0) {
 				g.setColor(color);
 				g.fillRect(originX + column * 5, originY + row * 5, 5, 5);
 				color = 0;
 			}
 			if (++column == rowLength) {
 				column = 0;
 				row++;
 			}
 		}
		
 		g.setColor(savedColor);
 	}

    /**
     * Draws the frame from state set by the run loop: the splash while it is set; menu pages with
     * the sliding side panels on screenKind 0; or the outdoor scene or maze, through backBuffer
     * when bufferState is non-zero, with the corner sprite, overlays and curtain on top.
     */
    public void paint(Graphics g) {
        int savedColor;

        // Obtained from the first screen Graphics and reused by the drawing helpers.
        if (directGraphics == null) {
            directGraphics = DirectUtils.getDirectGraphics(g);
        }

        try {
            if (splashImage != null) {
                //Draw splash image
                savedColor = g.getColor();
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // (208 - 176) / 2 = 16 centres an image 176 pixels wide.
                g.drawImage(splashImage, (screenWidth - 176) >> 1, 0, Graphics.LEFT | Graphics.TOP);
                g.setColor(savedColor);
            } else {
                // Menu screens
                if (screenKind == 0) {
                    if (overlayState != -2 && images[0] != null) {                      
                        g.drawImage(images[0], 0, 0, Graphics.LEFT | Graphics.TOP);  // top bar
                        g.drawImage(images[3], 0, screenHeight - bottomBarHeight, Graphics.LEFT | Graphics.TOP);  // bottom bar
                    }
                    try {
                        switch (overlayState) {
                        case -1:
                            g.drawImage(images[4], 0, 36, Graphics.LEFT | Graphics.TOP);
                            // cursorPositions holds five x values followed by five y values, so menuCursor
                            // must be 0 to 4.
                            drawCursor(cursorPositions[menuCursor], cursorPositions[menuCursor + 5]);
                            break;
                        case -3:
                            drawStats(g);
                            break;
                        case -4:
                            drawContinueScreen(g);
                            break;
                        case -2:
                            drawBackdrop(g);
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
                        if (curtainHeight < 104) {
                            g.drawImage(images[1], -curtainHeight, 36, Graphics.LEFT | Graphics.TOP);
                            g.drawImage(images[2], 104 + curtainHeight, 36, Graphics.LEFT | Graphics.TOP);
                            
                        }
                        // Draw the bottom
                        directGraphics.drawPixels(bankSprites[currentBank], true, 0, bankSizes[currentBank][0], 1, screenHeight - (bankSizes[currentBank][1] + 1), bankSizes[currentBank][0], bankSizes[currentBank][1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }
                // In-game drawing code
                } else if (screenKind >= 1) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    if (mazeMode == 0) {
                        if (pendingCommand != -15) {
                            // Draw the playfield
                            if (bufferState == 0) {
                                renderScene(g, directGraphics);
                                drawWeapon(g, directGraphics);
                                drawHud(g, directGraphics);
                            // Render into the back buffer
                            } else if (bufferState > 0) {
                                renderScene(backGraphics, backDirect);
                                drawWeapon(backGraphics, backDirect);
                                drawHud(backGraphics, backDirect);
                                bufferState = -1;
                            // Show the back buffer
                            } else {
                                // The back buffer is copied over the whole screen.
                                g.setClip(0, 0, screenWidth, screenHeight);
                                g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                            }
                            if (stage == 7) {
                                drawTitle(g);
                            }
                            g.setClip(0, 0, screenWidth, screenHeight);
                        }
                    } else {
                        if (bufferState == 0) {
                            drawMazeBackground(g);
                            // The 208-pixel-wide strip is drawn shifted right by shakeX and
                            // down by shakeY.
                            directGraphics.drawPixels(mazePixels, true, 0, 208, shakeX, 36 + horizonShift + shakeY, 208, 98, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                            // With shakeY 2, the first strip row is also drawn one row below the
                            // view top.
                            if (shakeY == 2) {
                                directGraphics.drawPixels(mazePixels, true, 0, 208, 0, 36 + horizonShift + 1, 208, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                            } 
                            // Fills the gap the horizontal shift leaves. With shakeX 6, source
                            // columns 0 to 5 are drawn at x 0. With shakeX -6, columns 202 to
                            // 207 are redrawn at x 202.
                            if (shakeX > 0) {
                                directGraphics.drawPixels(mazePixels, true, 0, 208, 0, 36 + horizonShift + shakeY, shakeX, 98, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                            } else if (shakeX < 0) {
                                directGraphics.drawPixels(mazePixels, true, 0 + 208 + shakeX, 208, 0 + 208 + shakeX, 36 + horizonShift + shakeY, -shakeX, 98, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                            }
                            if (elementsInView) {
                                drawElements(g, directGraphics);
                            }
                            drawWeapon(g, directGraphics);
                            drawHud(g, directGraphics);
                        } else if (bufferState > 0) {
                            drawMazeBackground(backGraphics);
                            backDirect.drawPixels(mazePixels, true, 0, 208, 0, 36 + horizonShift, 208, 98, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                            if (elementsInView) {
                                drawElements(backGraphics, backDirect);
                            }
                            drawWeapon(backGraphics, backDirect);
                            drawHud(backGraphics, backDirect);
                            bufferState = -1;
                            // Overlay the grid on the darkened back buffer
                            if (mapOpen) {
                                darkenBackBuffer();
                                // Draw the back buffer on the screen
                                g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                                drawMap(g);
                            }
                        } else {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            // Show the back buffer
                            g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                            if (mapOpen) 
                                drawMap(g);
                            
                        }
                    }
                    // The corner sprite is drawn 1 pixel in from the bottom-left corner, above
                    // everything else in play.
                    directGraphics.drawPixels(bankSprites[currentBank], true, 0, bankSizes[currentBank][0], 1, screenHeight - (bankSizes[currentBank][1] + 1), bankSizes[currentBank][0], bankSizes[currentBank][1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

                    // Hit flash and calm share overlayColor; in gameMode 2 the fade overlay is
                    // drawn with caption summaryText[1] when levelOutcome is 1 and summaryText[6]
                    // otherwise.
                    if (hitFlash > 0 || calmUntil != -1)
                        directGraphics.fillPolygon(viewCorners[0], 0, viewCorners[1], 0, 4, overlayColor);
                    else if (gameMode == 2) {
                        directGraphics.fillPolygon(viewCorners[0], 0, viewCorners[1], 0, 4, overlayColor);
                        drawGlyphs(g, directGraphics, (levelOutcome == 1) ? summaryText[1] : summaryText[6], (screenWidth - ((levelOutcome == 1) ? summaryText[1] : summaryText[6]).length * 7) >> 1, 85, 0);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                }
                // Side panels
                if (screenKind != 0 && (pendingCommand != -1 && pendingCommand != -11 && pendingCommand != -10)) {
                    g.drawImage(images[1], -curtainHeight, 36, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(images[2], 104 + curtainHeight, 36, Graphics.LEFT | Graphics.TOP);
                } else {
                    if (fading) {
                        try {
                            fillOverlay(g);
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
