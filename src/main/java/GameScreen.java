/*
 * Keeps a full-screen game canvas, sized by the constructor to 132 by 176, together with the
 * integer math its renderer uses: 12-bit fixed-point sine, tangent, step, distance-scale and
 * arctangent tables, a rotation about the vertical axis, plane coefficients from three points, and
 * per-size sampling rows. The quarter-sine array is a shared temporary. buildSineTable and
 * buildTrigTables each refill it through fillQuarterSine and set it back to null when done.
 * buildTrigTables also reads sinTable through cosAngle, so buildSineTable has to run first. The
 * constructor builds sinTable, reads UI pixel sheets from resources into pixelBuffers, turns them
 * into Images, and then drops the buffers those Images no longer need.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable  {

	private static final int[] palette =
	{
	  -1384932, -1524961, -1524961, -3827454,
	  -1384932, -3827454, -1524961, -8487403
	};

	private byte phase = -1;

	public int projectionDistance = 176;

	public int  billboardPixels [][];
	public int  skyPixels [][];

	public int horizonDepth;
	public int billboardWidth;
	public int billboardHeight;
	public Sprite[] billboards;
	public Sprite[] clipNormals;
	public Sprite[] faceVertices;
	public int[][] faces;
	private boolean faceVisible[];

	private boolean faceClipped[];

	public Vector clipBuffer;
	public Vector visibleBillboards;

	public int skyOffset;

	public int curtainHeight;
	private boolean hitFlags [];
	private boolean docked;
	private int heading = 0;
	private int canvasWidth;
	private int horizon;
	private int screenHeight;
	private int posX = 0;
	private int cameraY = 0;
	private byte[] overlayBases;
	private short swayIndex;
	private byte weapon;
	private byte pendingWeapon;
	private short ammoLeft;
	private short weaponOffsetY;
	private short weaponOffsetX;
	private long lastActionTime;
	private int weaponLoweredY;
	private byte weaponState;
	private byte gameResult;
	private boolean running;
	public int height;
	private byte bottomBarHeight;
	private byte horizonShift;
	private short currentTile;
	public int weaponWidth;
	public int weaponHeight;
	public byte hitFlash;
	public int cursorSize;
	public byte loadPhase;
	public int scoreShow = 0;
	public int frameMult = 0;
	private byte moveKey;
	private byte turnKey;
	private byte strafeKey;
	private byte fireKey;
	private int frameTick;
	private int turnSpeed;
	private int moveSpeed;
	private boolean pushedOffWall = false;

	public int mapWidth;
	public int mapHeight;
	public byte doorCount;

	private int[][] pixelBuffers;
	public int[] tileTypes;
	public int[] mazePixels;
	public int[][] wallTextures;
	public short[] swayOffsets;
	public short[] swayHeights;
	public short[][] weaponDamage;
	public byte[] weaponOwned;
	public short[] columnHeights;
	public short[] columnDepths;
	public short[] columnTexX;
	public byte[] columnTextures;
	public byte[] doorHoldTimers;
	public byte[] doorOffsets;
	public byte[] doorStates;
	public byte[] doorTextures;
	public byte elementCount;
	public byte[][] spriteSizes;
	public byte[] elementTypes;
	public short[] elementTiles;
	public short[] visibleElements;
	public short[] visibleProjectiles;
	public short[][] elementPositions;
	public int[][] elementDraw;
	private int[][][] decorationFrames;

	private byte[] decorationSteps;
	private byte[] decorationElements;
	private byte[] frameSeqA;
	private byte[] frameSeqB;
	private byte decorationCount;

	public byte[] cellEntityIds;

	public int  pixelAngle;

	public short[] elementDepths;
	public short[] elementScales;
	public int[][] itemSprites;
	public int[][] projectileSprites;
	public short[][] projectiles;
	public byte enemyCount;
	public short[] enemyIdx;
	public byte[][] enemyFrameSizes;
	public int[][] enemySprites;
	public short[][] enemyStats;
	public long[] enemyTimes;

	private byte[] enemyKinds;
	private byte bossesLeft;
	public int[][] weaponPixels;
	private byte[][] messages;
	private short[] cursorCoords;
	private byte[][] continueLabels;
	private int[][] viewCorners;
	private int[][] screenCorners;
	private byte[][] summaryText;
	private int[] textureOffsets;
	private int[] weaponOffsets;
	private int[] outdoorImageOffsets;
	private int gameState;
	private int screenKind = -1;
	private short health;
	private long startTime;
	private int elapsed;
	private byte menuCursor;
	private byte overlayState;
	private byte pendingCommand = -1;
	private byte transition;
	private boolean gameInMemory;
	private byte stage = 0;
	private int fillColor;
	private int mazeMode;
	private short[][] worldPoints;
	private byte[] textureIds;
	private byte[][] directionTable;
	private short levelScore;
	private short levelItems;
	private short levelKills;
	private short totalScore;
	private short totalItems;
	private short totalKills;
	private boolean elementsInView;
	private byte escape;
	private byte lives;
	private byte cursorCol;
	private byte cursorStep;
	private byte cursorDir;

	private Image[] images;
	private Image[] hudImages;
	private Image[] healthBarImages;
	private byte[] cheatBuffer;
	private byte cheatStep;
	private boolean fading = false;
	private boolean moveAllowed = false;
	private boolean isSnd;
	private boolean hasBossFlag;
	private boolean hasKeyFlag;

	private Hashtable storedAmmo;
	private Hashtable coveredDoors;

	private byte[] endingTitle;
	private byte[] endingHeading;
	private String message;
	private long totalTime;
	private Image backBuffer;
	private Graphics backGraphics;
	private byte bufferState;
	private Image logo;

	private int splashDelay = 1700;
	private byte[][] titleTexts;
	private byte[][] weaponFrameSizes;
	private byte weaponFrame;
	private byte weaponFrameStep;
	private Image[][] frameImages;
	private byte[] ammo;
	private byte[] mapBytes;
	private Image backdrop;
	private Image[] faceImages;
	private byte[][] faceSizes;
	private byte faceIndex;
	private boolean powerUpCharged;
	private boolean permanentEffect;
	private long deadline;
	private byte shakeTicks;
	private byte shakePhase;
	private byte shakeOffset;
	private boolean shakeRising;
	private byte shakeX;
	private byte shakeY;
	private byte[] cellRegions;
	private RecordStore recordStore = null;
	private long hideTime;
	private boolean mapOpen;
	private byte[] mapMarks;
	private short mapCorner;
	private Image powerUpIcon;
	/**
	 * Trigonometric tables below use 4096 as 1.0, so a product of two table values has to be
	 * shifted right by 12 to get back to that scale.
	 */
	private int[] drawBuffer;
	/**
	 * Indexed by whole degree. Only indexes 1 to 89 are read here, when stepTable is filled, and
	 * releaseTrigTables clears it.
	 */
	public int[] tanTable;
	/**
	 * 360 entries, one per degree, with 4096 at 90. It is filled by buildSineTable and read by
	 * cosAngle and setRotation, and releaseTrigTables leaves it in place.
	 */
	public short[] sinTable;
	/**
	 * 181 entries. Degrees 1 to 89 hold 524288 / tan, degrees 91 to 179 hold 128 * tan(i - 90) /
	 * 4096, and indexes 0, 90 and 180 are 0.
	 */
	public int[] stepTable;
	/**
	 * 91 entries, for 0 to 90 degrees. They exist only between a fillQuarterSine call and the end
	 * of the builder that made the call.
	 */
	public short[] quarterSin;
	/**
	 * 1025 entries that map a ratio, scaled so that 1024 is 1, to a whole angle from 0 to 45
	 * degrees.
	 */
	public short[] atanTable;
	/**
	 * setRotation writes only cells [0][0], [0][2], [2][0] and [2][2]. transformPoint reads row 3
	 * as a translation, so the other cells keep whatever was stored there before.
	 */
	public int[][] rotMatrix;
	public byte[][] sampleRows;
	/**
	 * 1048576 / sin(i) for i from 1 to 90. At 90 degrees this is 1048576 / 4096 = 256, at 1 degree
	 * it is 1048576 / 71 = 14768, and index 0 stays 0.
	 */
	public short[] distanceScaleA;
	/**
	 * 1048576 / cos(i) for i from 0 to 89. At 0 degrees this is 256, at 89 degrees it is 1048576 /
	 * 71 = 14768, and index 90 stays 0.
	 */
	public short[] distanceScaleB;

	/**
	 * Mirrors the first quadrant into all four quadrants. The second quadrant reads the quarter
	 * table backwards, and the last two quadrants negate it. For example, sinTable[210] =
	 * -quarterSin[30] = -2047.
	 */
	public void buildSineTable() {
  		// fill the first quadrant of the sine table
  		fillQuarterSine();

  		sinTable = new short[360];

  		for ( int i=0; i < 90; i++ ) {
  			sinTable[     i] =   quarterSin[i];

  			sinTable[ 90+i] =   quarterSin[90-i];
  			sinTable[180+i] = (short)-quarterSin[i];
  			sinTable[270+i] = (short)-quarterSin[90-i];
  		}

  		// The quarter table is dropped here, so buildTrigTables has to refill it for its own
  		// loops.
  		quarterSin = null;

  	}


  	/**
  	 * Allocates a new array on every call, so a second call never shares data with an earlier one.
  	 */
  	private void fillQuarterSine() {


  		quarterSin =    new short[] {
  	    			 0,    // 0 stopni
  	    			 71,
  	    			 142,
  	    			 214,
  	    			 285,

  	    			 356,
  	    			 428,
  	    			 499,
  	    			 570,
  	    			 640,

  	    			 711,
  	    			 781,
  	    			 851,
  	    			 921,
  	    			 990,

  	    			 1060,
  	    			 1129,
  	    			 1197,
  	    			 1265,
  	    			 1333,

  	    			1400,
  	    			1467,
  	    			1534,
  	    			1600,
  	    			1665,

  	    			 1731,
  	    			 1795,
  	    			 1859,
  	    			 1922,
  	    			 1985,

  	    			 2047,
  	    			 2109,
  	    			 2170,
  	    			 2230,
  	    			 2290,

  	    			 2349,
  	    			 2407,
  	    			 2465,
  	    			 2521,
  	    			 2577,

  	    			2632,
  	    			2687,
  	    			2740,
  	    			2793,
  	    			2845,

  	    			 2896,
  	    			 2946,
  	    			 2995,
  	    			 3043,
  	    			 3091,

  	    			 3137,
  	    			 3183,
  	    			 3227,
  	    			 3271,
  	    			 3313,

  	    			3355,
  	    			3395,
  	    			3435,
  	    			3473,
  	    			3510,

  	    			 3547,
  	    			 3582,
  	    			 3616,
  	    			 3649,
  	    			 3681,

  	    			 3712,
  	    			 3741,
  	    			 3770,
  	    			 3797,
  	    			 3823,

  	    			3848,
  	    			3872,
  	    			3895,
  	    			3917,
  	    			3937,

  	    			 3956,
  	    			 3974,
  	    			 3991,
  	    			 4006,
  	    			 4020,

  	    			 4033,
  	    			 4045,
  	    			 4056,
  	    			 4065,
  	    			 4073,

  	    			4080,
  	    			4086,
  	    			4090,
  	    			4093,
  	    			4095,

  	    			 4096
  	    	}; // end table
  	    	// precision 12bit
  	 // fragment tabeli sinusow od 0 do pi/2
  	  	}


  	/**
  	 * Clears only the tables that buildTrigTables creates. sinTable stays, because cosAngle and
  	 * setRotation still read it.
  	 */
  	public void releaseTrigTables() {
  	  		tanTable = null;
  			stepTable = null;
  			distanceScaleA = null;
  			distanceScaleB = null;
  			atanTable = null;
  		}

  	/**
  	 * Must run after buildSineTable, because distanceScaleB is filled through cosAngle, which
  	 * indexes sinTable.
  	 */
  	public void buildTrigTables() {

  		fillQuarterSine();

  		// tan(angle) in 12-bit fixed point for 0..180 degrees
  		tanTable =    new int[] {
  				0,    //0
  				71,
  				143,
  				215,
  				286,

  				358,
  				431,
  				503,
  				576,
  				649,

  				722,
  				796,
  				871,
  				946,
  				1021,

  				1098,
  				1175,
  				1252,
  				1331,
  				1410,

  				1491,
  				1572,
  				1655,
  				1739,
  				1824,

  				1910,
  				1998,
  				2087,
  				2178,
  				2270,

  				2365,
  				2461,
  				2559,
  				2660,
  				2763,

  				2868,
  				2976,
  				3087,
  				3200,
  				3317,

  				3437,
  				3561,
  				3688,
  				3820,
  				3955,

  				4096,  //45
  				4242,
  				4392,
  				4549,
  				4712,

  				4881,
  				5058,
  				5243,
  				5436,
  				5638,

  				5850,
  				6073,
  				6307,
  				6555,
  				6817,

  				7094,
  				7389,
  				7703,
  				8039,
  				8398,

  				8784,
  				9200,
  				9650,
  				10138,
  				10670,

  				11254,
  				11896,
  				12606,
  				13397,
  				14284,

  				15286,
  				16428,
  				17742,
  				19270,
  				21072,

  				23230,
  				25861,
  				29145,
  				33359,
  				38971,

  				46817,
  				58576,
  				78156,
  				117294,
  				234660,

  				0,
  				-234660,
  				-117294,
  				-78156,

  				-58576,
  				-46817,
  				-38971,
  				-33359,
  				-29145,

  				-25861,
  				-23230,
  				-21072,
  				-19270,
  				-17742,

  				-16428,
  				-15286,
  				-14284,
  				-13397,
  				-12606,

  				-11896,
  				-11254,
  				-10670,
  				-10138,
  				-9650,

  				-9200,
  				-8784,
  				-8398,
  				-8039,
  				-7703,

  				-7389,
  				-7094,
  				-6817,
  				-6555,
  				-6307,

  				-6073,
  				-5850,
  				-5638,
  				-5436,
  				-5243,

  				-5058,
  				-4881,
  				-4712,
  				-4549,
  				-4392,

  				-4242,
  				-4096,
  				-3955,
  				-3820,
  				-3688,

  				-3561,
  				-3437,
  				-3317,
  				-3200,
  				-3087,

  				-2976,
  				-2868,
  				-2763,
  				-2660,
  				-2559,

  				-2461,
  				-2365,
  				-2270,
  				-2178,
  				-2087,

  				-1998,
  				-1910,
  				-1824,
  				-1739,
  				-1655,

  				-1572,
  				-1491,
  				-1410,
  				-1331,
  				-1252,

  				-1175,
  				-1098,
  				-1021,
  				-946,
  				-871,

  				-796,
  				-722,
  				-649,
  				-576,
  				-503,

  				-431,
  				-358,
  				-286,
  				-215,
  				-143,

  				-71,
  				0

  		};
  		// the first entry and entries 90 and 180 are left out of the loops
  		stepTable = new int[181];


  		for ( int i = 1; i < 90; i++) {
  			// (2<<18) is 524288, so 45 degrees gives 524288 / 4096 = 128. Starting at 1 skips
  			// tanTable[0] = 0.
  			stepTable[i] = (2<<18)    /   tanTable[i];
  		}


  		// The second half reuses the first-quadrant tangents with a fixed factor of 128. For
  		// example, i = 135 reads tanTable[45] = 4096, and 128 * 4096 >> 12 gives 128, the same
  		// value as stepTable[45].
  		for (int i=91;i<180;i++) {
  			stepTable[i]  = (128*tanTable[i-90])>>12;
  		}
  		stepTable[180] = 0;

  		distanceScaleA = new  short[91];
  		// Starts at 1, because quarterSin[0] is 0 and would divide by zero.
  		for ( int i = 1; i< distanceScaleA.length; i++) {
  			distanceScaleA[i] = (short)(1048576/quarterSin[i]);
  		}

  		// calculated by cosAngle
  		distanceScaleB = new  short[91];
  		// The bound is 90, taken from distanceScaleA's length. cosAngle(90) is 0 and would divide
  		// by zero, so distanceScaleB[90] is left at 0.
  		for ( int i = 0; i< distanceScaleA.length-1; i++) {
  			distanceScaleB[i] = (short)(1048576/cosAngle(i));
  		}

  		buildAngleIndex();
  		// Released only after both distance loops, since they read quarterSin[i].
  		quarterSin = null;

  	}

  	/**
  	 * steps[k] is the smallest ratio, with 1024 as 1, that counts as k degrees. For example, ratio
  	 * 512 is at least steps[26] = 499 but below steps[27] = 522, so atanTable[512] = 26.
  	 */
  	public void buildAngleIndex() {

  		short[] steps = new short[]
  		                         {
  				0,
  				18,
  				36,
  				54,
  				72,
  				90,
  				108,
  				126,
  				144,
  				162,
  				181,
  				199,
  				218,
  				236,
  				255,
  				274,
  				294,
  				313,
  				333,
  				353,
  				373,
  				393,
  				414,
  				435,
  				456,
  				477,
  				499,
  				522,
  				544,
  				568,
  				591,
  				615,
  				640,
  				665,
  				691,
  				717,
  				744,
  				772,
  				800,
  				829,
  				859,
  				890,
  				922,
  				955,
  				989,
  				1024
  		                         };
  		atanTable = new short[1025];
  		for(int angle=0, ratio=0; ratio <= 1024; ratio++) {
  			// Thresholds rise by at least 18 per step, so one increment per ratio is enough.
  			// angle reaches 45 only at ratio = 1024, so steps[angle+1] stays within the 46 entries.
  			if (ratio >=steps[angle+1]) angle++;
  			atanTable[ratio] = (short)angle;
  		}

  	}

  	/**
  	 * Row y maps target column x to the source index x * srcSize / (minSize + 2y). Columns that
  	 * reach past the source get -1, and only the in-range ones are kept. For example, srcSize 16
  	 * at size 20 keeps 20 entries, and x = 5 maps to 80 / 20 = 4.
  	 */
  	public void buildSampleRows(int minSize, int maxSize, int srcSize) {
  		// One row per two units from minSize to maxSize, e.g. 20 and 60 give rows = 21; each row
  		// buffer holds 2 * rows + 12 columns.
  		int rows = (maxSize - minSize >> 1) + 1;
  		byte[] row = new byte[(rows << 1) + 12];
  		int count = 0;
  		int offset = 0;
  		sampleRows = new byte[rows][];
  		for (int y = 0; y < rows; ++y) {
  			int src;
  			for (int x = 0; x < (rows << 1) + 12; ++x) {
  				// src grows with x, so the columns below srcSize form a prefix of row. The divisor
  				// 2*y + minSize must be nonzero for every row.
  				src = x * srcSize / ((y << 1) + minSize);
  				if (src < srcSize) {
  					row[x] = (byte)src;
  					// At most 98 in-range columns are kept. Every column beyond that adds one to
  					// offset, which later moves the start of the copied window.
  					if (count < 98) ++count;
  					else ++offset;
  				}
  				else {
  					row[x] = -1;
  				}
  			}
  			// Subtracting 2 and halving places the 98-entry window in the middle. A size of 110
  			// leaves offset at 12, so copying starts at row[5] and ends at row[102].
  			if (offset != 0) offset -= 2;
  			sampleRows[y] = new byte[count];
  			for (int i = 0, j = offset >> 1; i < count; ++i, ++j) {
  				sampleRows[y][i] = row[j];
  			}
  			// Counters are reset for each row. The row buffer needs no clearing, because each pass
  			// rewrites every column.
  			offset = count = 0;
  		}
  	}

  	/**
  	 * Convert an angle to First Quadrant Equivalent Angle
  	 * @param n Angle in degrees to be converted
  	 * @return first Quadrant Equivalent angle for n
  	 */
  	public int foldAngle(int n) {
  		// Angles outside 0 to 359 come back unchanged. For example, 200 gives 20 and 300 gives 60.
  		if (n >= 90 && n < 180) {
  			n = 180 - n;
  		} else if (n >= 180 && n < 270) {
  			n = n - 180;
  		} else if (n >= 270 && n < 360) {
  			n = 360 - n;
  		}
  		return n;
  	}

  	/**
  	 * Uses cos n = sin(90 - n). Above 90 it subtracts 360 so the index lands in 91 to 359; for
  	 * example, 120 reads sinTable[330], which is -2047. Any n from 0 to 359 stays within the
  	 * table.
  	 */
  	public int cosAngle(int n) {
  		if (n > 90) {
  			n = n - 360;
  		}
  		return this.sinTable[90 - n];
  	}

  	/**
  	 * angle indexes sinTable directly, so it has to lie between 0 and 359.
  	 */
  	public void setRotation(int angle) {
  		int cosValue = cosAngle(angle);
  		this.rotMatrix[0][0] = cosValue;
  		this.rotMatrix[0][2] = this.sinTable[angle];

  		this.rotMatrix[2][0] = -this.sinTable[angle];
  		this.rotMatrix[2][2] = cosValue;
  	}

  	/**
  	 * The rotated x and z come out 4096 times the input scale. y is only shifted left by 12 to the
  	 * same scale, and row 3 is added unscaled, so a translation must already be in that scale.
  	 * coords needs at least three slots, and only the first three results are set.
  	 */
  	public int[] transformPoint(int[] coords, int[][] matrix) {
  		int[] result = new int[coords.length];
  		result[0] = coords[0] * matrix[0][0] + coords[1] * matrix[1][0] + coords[2] * matrix[2][0] + matrix[3][0];
  		result[1] = coords[1] << 12;
  		result[2] = coords[0] * matrix[0][2] + coords[1] * matrix[1][2] + coords[2] * matrix[2][2] + matrix[3][2];
  		return result;
  	}

  	/**
  	 * 4096 on the diagonal is 1.0 in the 12-bit scale. On a four-row matrix, row 3 ends up all
  	 * zero, so transformPoint adds no translation.
  	 */
  	public void setIdentity(int[][] matrix) {
  		for (int r = 0; r < matrix.length; ++r) {
  			for (int c = 0; c < matrix[r].length; ++c) {
  				if (c == r) matrix[r][c] = 1 << 12;
  				else matrix[r][c] = 0;
  			}
  		}

  	}

  	/**
  	 * Calculates the integer square root of a long
  	 * @param square Number which we want to find sqrt
  	 * @return integer sqrt
  	 */
  	public int isqrt (long square) {
  		// Newton iteration that starts at square and stops once a step no longer decreases. For
  		// example, 10 goes 10, 5, 3, and the next step would also give 3, so the result is 3.
  		if (square <= 0) return 0;
  		long y;
  		long x = square;

  		do {
  			y = (x + square/x) >> 1;
  			if (y >= x) return (int) x;
  			x = y;
  		} while (true);
  	}

  	/**
  	 * The returned values no longer hold raw plane coefficients; see the steps below. points needs
  	 * three entries, and each coords array needs at least four slots.
  	 */
  	public Sprite computePlane(Sprite[] points, int minDistance) {
  		int[] pts = new int[9];
  		Sprite plane = new Sprite();
  		// Shifting right by 12 drops the fraction, so the determinant terms below work on whole
  		// units.
  		pts[0] = points[0].coords[0] >> 12;
  		pts[1] = points[0].coords[1] >> 12;
  		pts[2] = points[0].coords[2] >> 12;

  		pts[3] = points[1].coords[0] >> 12;
  		pts[4] = points[1].coords[1] >> 12;
  		pts[5] = points[1].coords[2] >> 12;

  		pts[6] = points[2].coords[0] >> 12;
  		pts[7] = points[2].coords[1] >> 12;
  		pts[8] = points[2].coords[2] >> 12;

  		// Determinant expansions of the three points. They give the plane coefficients a, b and c
  		// in coords[0] to coords[2] and the constant d in coords[3].
  		plane.coords[0] =   pts[1] * (pts[5] - pts[8]) - pts[4] * (pts[2] - pts[8]) + pts[7] * (pts[2] - pts[5]);
  		plane.coords[1] = -(pts[0] * (pts[5] - pts[8]) - pts[3] * (pts[2] - pts[8]) + pts[6] * (pts[2] - pts[5]));
  		plane.coords[2] =   pts[0] * (pts[4] - pts[7]) - pts[3] * (pts[1] - pts[7]) + pts[6] * (pts[1] - pts[4]);
  		plane.coords[3] =   pts[0] * ((pts[4] * pts[8]) - (pts[7] * pts[5])) - pts[3] * ((pts[1] * pts[8]) - (pts[7] * pts[2])) + pts[6] * ((pts[1] * pts[5]) - (pts[4] * pts[2]));

  		// Only d of zero or more is processed. Any other case returns the all-negative marker in
  		// the else branch.
  		if (plane.coords[3] >= 0) {
  			int length = isqrt((long) plane.coords[0] * plane.coords[0] + (long) plane.coords[1] * plane.coords[1] + (long) plane.coords[2] * plane.coords[2]);
  			if (length != 0) {
  				// Scales the coefficients to a unit normal in 12-bit fixed point. When the length
  				// is 0 they stay unscaled, and coords[3] is overwritten below anyway.
  				plane.coords[0] = (plane.coords[0] << 12) / length;
  				plane.coords[1] = (plane.coords[1] << 12) / length;
  				plane.coords[2] = (plane.coords[2] << 12) / length;
  				plane.coords[3] = (plane.coords[3] << 12) / length;
  				try {
  					if (plane.coords[2] >= 0) {
  						length = isqrt((long) plane.coords[0] * plane.coords[0] + plane.coords[1] * plane.coords[1] + plane.coords[2] * plane.coords[2]);
  						// After scaling, length is about 4096, so coords[0] becomes roughly (c *
  						// minDistance + d) / 4096. A negative normal z stores -1 instead.
  						if (length != 0) plane.coords[0] = (plane.coords[2] * minDistance + plane.coords[3]) / length;
  					} else {
  						plane.coords[0] = -1;
  					}
  				} catch (Exception e) { e.printStackTrace(); }
  			}
  			// The shift binds after the addition, giving the midpoint of the first and third
  			// points. Its horizontal distance from the origin overwrites coords[3] and coords[1].
  			pts[0] = pts[0] + pts[6] >> 1;
  			pts[1] = pts[1] + pts[7] >> 1;
  			pts[2] = pts[2] + pts[8] >> 1;
  			plane.coords[3] = this.magnitude(pts[0], pts[2]);
  			plane.coords[1] = plane.coords[3];
  		} else {
  			// Marker result: -1 in the first three coords, and -0xfffffff (-268435455) in
  			// coords[3].
  			plane = new Sprite(0, 0, 0);
  			plane.coords[0] = -1;
  			plane.coords[1] = -1;
  			plane.coords[2] = -1;
  			plane.coords[3] = -0xfffffff;
  		}

  		return plane;
  	}

  	/**
  	 * Length of the vector (x, z)
  	 * @param x x coordinate
  	 * @param z z coordinate
  	 * @return integer length of the vector
  	 */
  	public int magnitude(int x, int z) {
  		// The squares are taken in int, so x * x + z * z must fit in an int, which means each
  		// value can be at most about 32767.
  		return this.isqrt(x * x + z * z);
  	}

	/**
	 * Replaces mazePixels with a new array of 13992 ints set to zero. The old array is already
	 * unreferenced before the new one is allocated.
	 */
	public void resetBuffer() {
		    mazePixels = null;
		    mazePixels = new int[13992];
	}

	public GameScreen() {
		// Passing false to GameCanvas keeps key events flowing to the usual key callbacks.
		super(false);

		setFullScreenMode(true);
		canvasWidth  = 132;
		horizon = 128;
		screenHeight = 176;
		permanentEffect = false;

		height=32;
		pixelAngle=159;

		// Built before anything else, since cosAngle, setRotation and buildTrigTables all read
		// sinTable.
		buildSineTable();

			curtainHeight=0;

			mazeMode =   0;

				// Fifteen offsets at a constant stride of 1028, starting at 279.
				textureOffsets = new int[] {
 	    			 279,
 	    			 1307,
 	    			 2335,
 	    			 3363,
 	    			 4391,
 	    			 5419,
 	    			 6447,
 	    			 7475,
 	    			 8503,
 	    			 9531,
 	    			 10559,
 	    			 11587,
 	    			 12615,
 	    			 13643,
 	    			 14671
 	    		}; // end table

		    			 //0  1  2  3  4    5    6   7  8    9  10
		    int[] uiSheetOffsets = new int[]{31,191,240,784,3812,4740,5668,6596,6721,6956,7293};

		    weaponOffsets = new int [] {141,3908,7675,11449,14099,17925};
		    outdoorImageOffsets   = new int [] {101, 8937};

		    frameSeqA = new byte[]{0, 1, 2, 0, 3, 4};
		    frameSeqB = new byte[]{0, 1, 2};

		    images = new Image[8];
		    hudImages = new Image[3];
		    faceImages = new Image[3];
		    faceSizes = new byte[3][2];
	    	healthBarImages = new Image[2];
	    	// Fifteen slots. The sizes of slots 0 to 3 match the images built from them: 132x20,
	    	// 66x129 twice, and 132x27 (27 * 66 * 2 = 132 * 27).
	    	pixelBuffers = new int[15][];
	    	pixelBuffers[0] = new int[20*132];

	    	pixelBuffers[1] = new int[66*129];
	    	pixelBuffers[2] = new int[66*129];
	    	pixelBuffers[3] = new int[27*66*2];

	    	pixelBuffers[11] = new int[28*111];

			int[][] frameSheet=new int[1][];

			loadPixels("/z.s", 59,59, frameSheet, 0, 1, 0xFFFFFFFF, 0, true, false);

			// The offsets fit a sheet 132 pixels wide. 2640 is the start of row 20, right after
			// the 20-row top strip. 2706 is the same row 66 columns to the right, for the second
			// half. 19668 is row 149, which is 20 + 129.
			copyStrided(frameSheet[0],pixelBuffers[0],  0,132,132);
			copyStrided(frameSheet[0],pixelBuffers[1],  2640,66,132);
			copyStrided(frameSheet[0],pixelBuffers[2],  2706,66,132);
			copyStrided(frameSheet[0],pixelBuffers[3],  19668,132,132);

			// The sheet is only needed while it is being copied into the four buffers.
			frameSheet=null;

			 // Width and height pairs that match the face images created below: 33x7, 37x9 and
			 // 44x7.
			 faceSizes[0][0] = 33;faceSizes[0][1] = 7;
			 faceSizes[1][0] = 37;faceSizes[1][1] = 9;
			 faceSizes[2][0] = 44;faceSizes[2][1] = 7;

			 faceIndex =  (byte)1;

		// Any failure while loading or creating an image is printed and skipped, so the images
		// after it stay null.
		try {
				 	loadPixels("/p.s", uiSheetOffsets[0], uiSheetOffsets[0], pixelBuffers, 7, 1, 0xFFFFFFFF, 0, true, false);
				 	loadPixels("/p.s", uiSheetOffsets[0], uiSheetOffsets[7], pixelBuffers, 8, 1, 0xFFFFFFFF, 0, true, false);

				 	loadPixels("/p.s", uiSheetOffsets[0], uiSheetOffsets[1], pixelBuffers, 9, 1, 0xFFFFFFFF, 0, true, false);
				 	loadPixels("/p.s", uiSheetOffsets[0], uiSheetOffsets[2], pixelBuffers, 10, 1,0xFFFFFFFF, 0, true, false);
				 	loadPixels("/p.s", uiSheetOffsets[0], uiSheetOffsets[3], pixelBuffers, 11, 1, 0xFFFFFFFF, 0, false, false);
				 	loadPixels("/p.s", uiSheetOffsets[0], uiSheetOffsets[4], pixelBuffers, 12, 1, 0xFFFFFFFF, 0, true, false);
				 	loadPixels("/p.s", uiSheetOffsets[0], uiSheetOffsets[5], pixelBuffers, 13, 1, 0xFFFFFFFF, 0, true, false);
				 	loadPixels("/p.s", uiSheetOffsets[0], uiSheetOffsets[6], pixelBuffers, 14, 1, 0xFFFFFFFF, 0, true, false);

				 	//faces
				 	int[][] faceParts = new int[3][];
				  	loadPixels("/p.s", uiSheetOffsets[0], uiSheetOffsets[8], faceParts, 0, 1, 0xFFFFFFFF, 0, true, false);
					loadPixels("/p.s", uiSheetOffsets[0], uiSheetOffsets[9], faceParts,1, 1, 0xFFFFFFFF, 0, true, false);
					loadPixels("/p.s", uiSheetOffsets[0], uiSheetOffsets[10],faceParts,2,1, 0xFFFFFFFF, 0, true, false);

					faceImages[0] = Image.createRGBImage(faceParts[0],33,7 , true);
					faceImages[1] = Image.createRGBImage(faceParts[1],37,9 , true);
					faceImages[2] = Image.createRGBImage(faceParts[2],44,7 , true);
					faceParts=null;

			 	bottomBarHeight=(byte) 27;
				cursorSize=13;
				horizonShift=(byte)15;

		    	// processAlpha false makes these images opaque. The face images above pass true
		    	// and keep their transparency.
		    	images[0] = Image.createRGBImage(pixelBuffers[0], 132, 20, false);
		    	images[1] =Image.createRGBImage(pixelBuffers[1], 66, 129, false);
		    	images[2] =Image.createRGBImage(pixelBuffers[2],  66, 129, false);

		    	images[3] = Image.createRGBImage(pixelBuffers[3], 132, 27, false);

		    	// A mutable 12x12 image filled black, with the 11x11 pixels of slot 8 drawn at its
		    	// top-left corner using scanlength 11.
		    	healthBarImages[0] = Image.createImage(12, 12);
		    	Graphics iconGraphics = healthBarImages[0].getGraphics();
		    	iconGraphics.setColor(0);
		    	iconGraphics.fillRect(0, 0, 12, 12);
		    	iconGraphics.drawRGB(pixelBuffers[8], 0, 11, 0, 0, 11, 11, false);

		    	healthBarImages[1] = Image.createRGBImage(pixelBuffers[9], 5, 9, false);

		        hudImages[0] = Image.createRGBImage(pixelBuffers[12], 132, 7, false);
		        hudImages[1] = Image.createRGBImage(pixelBuffers[13], 132, 7, false);
		        hudImages[2] = Image.createRGBImage(pixelBuffers[14], 132, 7, false);

		    }catch (Exception ex) {

		    	ex.printStackTrace();
		    	System.out.println("!!!");
		    }

		  // createRGBImage copies the pixel data, so the buffers already turned into Images are
		  // dropped. Slots 7, 10 and 11 stay allocated.
		  pixelBuffers[0] = null;
		    pixelBuffers[1] = null;
		    pixelBuffers[2] = null;
		    pixelBuffers[3] = null;
		    pixelBuffers[8] = null;
		    pixelBuffers[9] = null;
		    pixelBuffers[12] = null;
		    pixelBuffers[13] = null;
		    pixelBuffers[14] = null;

		    loadBackdrop();

 	  	gameState=0;
 	  	overlayState=-2;

	 	screenKind =0;
	 	gameInMemory=false;

 	  		 	// Row 0 holds the x values and row 1 the y values of the four screen corners, in
 	  		 	// the order top-left, top-right, bottom-right, bottom-left.
 	  		 	screenCorners   =new int   [2][4];
 	 		    screenCorners   [0][0] = 0;
 	 		    screenCorners   [0][1] = canvasWidth;
 	 		    screenCorners   [0][2] = canvasWidth;
 	 		    screenCorners   [0][3] = 0;

 	 		    screenCorners   [1][0] = 0;
 	 		    screenCorners   [1][1] = 0;
 	 		    screenCorners   [1][2] = screenHeight;
 	 		    screenCorners   [1][3] = screenHeight;

     // A five-step key sequence of star, pound, two 0 slots and pound, with cheatStep starting at
     // its first entry.
     cheatBuffer = new byte [5];
     cheatBuffer[0]=KEY_STAR;
     cheatBuffer[1]=KEY_POUND;
     cheatBuffer[2]=0;
     cheatBuffer[3]=0;
     cheatBuffer[4]=KEY_POUND;
     cheatStep=0;
     running=true;

     titleTexts = new byte[2][];
     titleTexts [0]= new byte[]{18,14,
 			 20,13,
 			 3,
 			 42,
 			 14,13};

   	 titleTexts [1]= new byte[]{18,14,
		 20,13,
		 3,
		 42,
		 14,5,5};

   	// The empty catch leaves backBuffer and backGraphics null if creating the image fails.
   	try {
	  	backBuffer = Image.createImage(132, 129);
	  	backGraphics = backBuffer.getGraphics();
  		}catch (Exception ex) {

  		}
  	 weaponFrameSizes =    new byte[][]{
  			 {27,98},
  			 {39,96},
  			 {76,76}
  			 };
  	frameImages = new  Image[3][];

	try {
		 // Loaded from the root of the resources. A failure is swallowed and leaves logo null.
		 logo = Image.createImage("/logo.png");

			} catch (Exception ex) {

			}

	}

}
