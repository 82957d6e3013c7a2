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

	public int screenWidth = 176;

	public int  map [][];
	public int  layers [][];

	public int viewX;
	public int viewY;
	public int viewZ;
	public Sprite[] actors;
	public Sprite[] sprites;
	public Sprite[] enemies;
	public int[][] faces;
	private boolean blocked[];

	private boolean edgeCut[];

	public Vector clipBuffer;
	public Vector effects;

	public int frameCount;

	public int level;
	private boolean flags [];
	private boolean onStartLine;
	private int heading = 0;
	private int canvasWidth;
	private int horizon;
	private int screenHeight;
	private int posX = 0;
	private int cameraY = 0;
	private byte[] levelBytes;
	private short trackStep;
	private byte steerAmount;
	private byte lapCount;
	private short trackLength;
	private short checkpointCol;
	private short angle;
	private long lastActionTime;
	private int animTarget;
	private byte shiftCount;
	private byte direction;
	private boolean running;
	public int height;
	private byte shadeLevel;
	private byte gridSize;
	private short currentTile;
	public int counter;
	public int tileById;
	public byte spawnCount;
	public int cellSize;
	public byte turnCount;
	public int shakeX = 0;
	public int shakeY = 0;
	private byte leftInput;
	private byte dirState;
	private byte forwardInput;
	private byte fire;
	private int frameTick;
	private int endTime;
	private int moveSpeed;
	private boolean paused = false;

	public int mapWidth;
	public int mapHeight;
	public byte tileState;

	private int[][] pixelBuffers;
	public int[] tileHeights;
	public int[] blockPixels;
	public int[][] pixels;
	public short[] frameDelays;
	public short[] frameDurations;
	public short[][] costs;
	public byte[] bits;
	public short[] spans;
	public short[] columnHeight;
	public short[] clipTable;
	public byte[] texColumnRow;
	public byte[] columnTextureIds;
	public byte[] doorTiles;
	public byte[] doorTimers;
	public byte[] doorStates;
	public byte spriteCount;
	public byte[][] mapSizes;
	public byte[] actionQueue;
	public short[] actorTiles;
	public short[] activeIds;
	public short[] pathQueue;
	public short[][] actorPositions;
	public int[][] actorData;
	private int[][][] spriteRects;

	private byte[] hintCodes;
	private byte[] animOrder;
	private byte[] rowShades;
	private byte[] animIndex;
	private byte animCount;

	public byte[] cellTextureIds;

	public int  cursor;

	public short[] actorHealth;
	public short[] actorSpeed;
	public int[][] modelView;
	public int[][] worldMatrix;
	public short[][] activeSprites;
	public byte colorIndex;
	public short[] elementIndex;
	public byte[][] boxSizes;
	public int[][] boxPixels;
	public short[][] attackTable;
	public long[] lastHitTimes;

	private byte[] elementKind;
	private byte lives;
	public int[][] faceNormals;
	private byte[][] messages;
	private short[] stripLengths;
	private byte[][] edgeIdx;
	private int[][] spanCols;
	private int[][] clipRect;
	private byte[][] clipIdx;
	private int[] breakpoints;
	private int[] imageOffsets;
	private int[] imageSizes;
	private int lapProgress;
	private int lastLevelIndex = -1;
	private short bonusTotal;
	private long startTime;
	private int elapsed;
	private byte lastDir;
	private byte stepCount;
	private byte currentLevelIdx = -1;
	private byte hudFlags;
	private boolean continueLocked;
	private byte gameMode = 0;
	private int fillColor;
	private int gameMode2;
	private short[][] tileMap;
	private byte[] rowFlags;
	private byte[][] directionTable;
	private short collected;
	private short accel;
	private short angle2;
	private short mult;
	private short ampl;
	private short power;
	private boolean dirty2;
	private byte escape;
	private byte shiftKey;
	private byte cursorCol;
	private byte cursorStep;
	private byte cursorDir;

	private Image[] images;
	private Image[] hudImages;
	private Image[] iconImages;
	private byte[] inputBuf;
	private byte inputLen;
	private boolean musicOn = false;
	private boolean offTrack = false;
	private boolean isSnd;
	private boolean hasBossFlag;
	private boolean hasKeyFlag;

	private Hashtable imageCache2;
	private Hashtable imageCache;

	private byte[] dataBuffer;
	private byte[] dialogBytes;
	private String languageCode;
	private long elapsedMillis;
	private Image backBuffer;
	private Graphics backGraphics;
	private byte penalty;
	private Image logo;

	private int splashDelay = 1700;
	private byte[][] hintBytes;
	private byte[][] animFrames;
	private byte animFrame;
	private byte ammoMode;
	private Image[][] frameImages;
	private byte[] digits;
	private byte[] mapBytes;
	private Image backdrop;
	private Image[] faceImages;
	private byte[][] facepositions;
	private byte faceIndex;
	private boolean cheatActive;
	private boolean holdFlag;
	private long deadline;
	private byte carType;
	private byte flashDir;
	private byte nextMusic;
	private boolean dirty;
	private byte drawOffsetX;
	private byte bannerY;
	private byte[] faceTable;
	private RecordStore recordStore = null;
	private long hideTime;
	private boolean cursorMode;
	private byte[] trackBytes;
	private short trackSpan;
	private Image roadImage;
	private int[] roadPixels;
	public int[] cosTable;
	public short[] sinTable;
	public int[] stepTable;
	public short[] quarterSin;
	public short[] atanTable;
	public int[][] rotMatrix;
	public byte[][] roadSpans;
	public short[] distanceScaleA;
	public short[] distanceScaleB;

	/**
	 * Builds sinTable for whole degrees 0..359 in 12-bit fixed point (4096 = 1.0) from the first
	 * quadrant by symmetry. cosAngle and setRotation index into it, so this must run first.
	 */
	public void buildSineTable() {
  		// fill the first quadrant of the sine table
  		fillQuarterSine();

  		sinTable = new short[360];

  		for ( int i=0; i < 90; i++ ) {
  			sinTable[     i] =   quarterSin[i];

  			// sin(90+i) equals sin(90-i), so at i = 0 this reads quarterSin[90], which is why the
  			// quarter table holds 91 entries.
  			sinTable[ 90+i] =   quarterSin[90-i];
  			sinTable[180+i] = (short)-quarterSin[i];
  			sinTable[270+i] = (short)-quarterSin[90-i];
  		}

  		// The quarter table is dropped here; buildTrigTables refills it on its own.
  		quarterSin = null;

  	}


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
  	 * Frees the tables built by buildTrigTables. sinTable stays, so cosAngle still works, but
  	 * buildTrigTables must run again before these tables are read.
  	 */
  	public void clearTables2() {
  	  		cosTable = null;
  			stepTable = null;
  			distanceScaleA = null;
  			distanceScaleB = null;
  			atanTable = null;
  		}

  	/**
  	 * Needs sinTable from buildSineTable, because distanceScaleB goes through cosAngle.
  	 */
  	public void buildTrigTables() {

  		fillQuarterSine();

  		// tan(angle) in 12-bit fixed point for 0..180 degrees
  		cosTable =    new int[] {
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
  			// cosTable[0] = 0.
  			stepTable[i] = (2<<18)    /   cosTable[i];
  		}


  		for (int i=91;i<180;i++) {
  			// Above 90 the step is 128 * tan(i - 90), e.g. 135 gives 128 * 4096 >> 12 = 128, the
  			// same as at 45.
  			stepTable[i]  = (128*cosTable[i-90])>>12;
  		}
  		stepTable[180] = 0;

  		distanceScaleA = new  short[91];
  		for ( int i = 1; i< distanceScaleA.length; i++) {
  			// 1048576 is 2^20, so 90 degrees gives 256 and 1 degree gives 14768, still within
  			// short. Index 0 stays 0 because sin 0 = 0.
  			distanceScaleA[i] = (short)(1048576/quarterSin[i]);
  		}

  		// calculated by cosAngle
  		distanceScaleB = new  short[91];
  		for ( int i = 0; i< distanceScaleA.length-1; i++) {
  			// 0 degrees gives 256. Index 90 stays 0 because cos 90 = 0.
  			distanceScaleB[i] = (short)(1048576/cosAngle(i));
  		}

  		buildAngleIndex();
  		// Cleared only after distanceScaleA has read it.
  		quarterSin = null;

  	}

  	public void buildAngleIndex() {

  		// Thresholds are tan(degree) * 1024 for 0..45 degrees, e.g. tan 30 * 1024 is about 591.
  		short[] lulv = new short[]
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
  		// Maps a ratio scaled by 1024 (0..1024) to whole degrees 0..45, e.g. 500 lies between 499
  		// and 522 and gives 26.
  		atanTable = new short[1025];
  		for(int o=0, i=0; i <= 1024; i++) {
  			// Thresholds rise by at least 18 per step, so one increment per i is enough. o reaches
  			// 45 only at i = 1024, so lulv[o+1] stays within the 46 entries.
  			if (i >=lulv[o+1]) o++;
  			atanTable[i] = (short)o;
  		}

  		lulv = null;
  	}

  	public void buildRoadSpans(int ba, int Hs, int Wt) {
  		// One row per two units between ba and Hs, e.g. ba = 20 and Hs = 60 give M = 21; each row
  		// buffer holds 2M + 12 columns.
  		int M = (Hs - ba >> 1) + 1;
  		byte[] row = new byte[(M << 1) + 12];
  		int count = 0;
  		int offset = 0;
  		roadSpans = new byte[M][];
  		for (int y = 0; y < M; ++y) {
  			int cx;
  			for (int x = 0; x < (M << 1) + 12; ++x) {
  				// cx grows with x, so the columns below Wt form a prefix of row. The divisor 2*y +
  				// ba must be nonzero for every row.
  				cx = x * Wt / ((y << 1) + ba);
  				if (cx < Wt) {
  					row[x] = (byte)cx;
  					if (count < 98) ++count;
  					else ++offset;
  				}
  				else {
  					row[x] = -1;
  				}
  			}
  			if (offset != 0) offset -= 2;
  			roadSpans[y] = new byte[count];
  			// The window start comes from the columns beyond 98: 110 inside columns give an excess
  			// of 12, reduced to 10, start 5, copying row[5..102]. Rows with 98 or fewer copy only
  			// the inside prefix, so -1 markers are not copied.
  			for (int i = 0, j = offset >> 1; i < count; ++i, ++j) {
  				roadSpans[y][i] = row[j];
  			}
  			offset = count = 0;
  		}
  		row = null;
  	}

  	/**
  	 * Convert an angle to First Quadrant Equivalent Angle
  	 * @param n Angle in degrees to be converted
  	 * @return first Quadrant Equivalent angle for n
  	 */
  	public int normalizeAngle(int n) {
  		// Folds 0..359 into 0..90, e.g. 120 -> 60, 200 -> 20, 300 -> 60. Values outside 0..359
  		// come back unchanged.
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
  	 * cos n = sin(90 - n). Angles above 90 are shifted by -360 to keep the index in range, e.g.
  	 * 180 reads sinTable[270] = -4096.
  	 */
  	public int cosAngle(int n) {
  		if (n > 90) {
  			n = n - 360;
  		}
  		return this.sinTable[90 - n];
  	}

  	/**
  	 * Rotation about the vertical axis. Only the four x/z cells are written, so the other cells
  	 * need setIdentity first. angle must be 0..359 because it indexes sinTable directly.
  	 */
  	public void setRotation(int angle) {
  		int zero = cosAngle(angle);
  		this.rotMatrix[0][0] = zero;
  		this.rotMatrix[0][2] = this.sinTable[angle];

  		this.rotMatrix[2][0] = -this.sinTable[angle];
  		this.rotMatrix[2][2] = zero;
  	}

  	/**
  	 * Only x and z go through the matrix. y is just scaled by 4096, and row 3 is added unscaled as
  	 * translation, so it must already be in 12-bit units. The result has coords.length entries,
  	 * with only the first three set.
  	 */
  	public int[] transformPoint(int[] coords, int[][] matrix) {
  		int[] t = new int[coords.length];
  		t[0] = coords[0] * matrix[0][0] + coords[1] * matrix[1][0] + coords[2] * matrix[2][0] + matrix[3][0];
  		t[1] = coords[1] << 12;
  		t[2] = coords[0] * matrix[0][2] + coords[1] * matrix[1][2] + coords[2] * matrix[2][2] + matrix[3][2];
  		return t;
  	}

  	public void setIdentity(int[][] matrix) {
  		for (int r = 0; r < matrix.length; ++r) {
  			for (int c = 0; c < matrix[r].length; ++c) {
  				// 1 << 12 is 1.0 in the 12-bit fixed-point format.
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
  		// Zero and negative input return 0, which also keeps square / x away from x = 0.
  		if (square <= 0) return 0;
  		long y;
  		long x = square;

  		// Newton step. Estimates fall until they stop falling, which yields the floor root, e.g.
  		// 10 -> 5 -> 3 -> 3 returns 3.
  		do {
  			y = (x + square/x) >> 1;
  			if (y >= x) return (int) x;
  			x = y;
  		} while (true);
  	}

  	/**
  	 * The returned values no longer hold raw plane coefficients; see the steps below. p needs
  	 * three entries, and each values array needs at least four slots.
  	 */
  	public Sprite computePlane(Sprite[] p, int minDistance) {
  		int[] P = new int[9];
  		Sprite plane = new Sprite();
  		P[0] = p[0].values[0] >> 12;
  		P[1] = p[0].values[1] >> 12;
  		P[2] = p[0].values[2] >> 12;

  		P[3] = p[1].values[0] >> 12;
  		P[4] = p[1].values[1] >> 12;
  		P[5] = p[1].values[2] >> 12;

  		P[6] = p[2].values[0] >> 12;
  		P[7] = p[2].values[1] >> 12;
  		P[8] = p[2].values[2] >> 12;

  		// Plane coefficients through the three points by cofactor expansion. The >> 12 above drops
  		// the 12-bit fraction so the products work on whole units.
  		plane.values[0] =   P[1] * (P[5] - P[8]) - P[4] * (P[2] - P[8]) + P[7] * (P[2] - P[5]);
  		plane.values[1] = -(P[0] * (P[5] - P[8]) - P[3] * (P[2] - P[8]) + P[6] * (P[2] - P[5]));
  		plane.values[2] =   P[0] * (P[4] - P[7]) - P[3] * (P[1] - P[7]) + P[6] * (P[1] - P[4]);
  		plane.values[3] =   P[0] * ((P[4] * P[8]) - (P[7] * P[5])) - P[3] * ((P[1] * P[8]) - (P[7] * P[2])) + P[6] * ((P[1] * P[5]) - (P[4] * P[2]));

  		// A negative constant term gives the sentinel plane with -1 entries instead.
  		if (plane.values[3] >= 0) {
  			int l = isqrt((long) plane.values[0] * plane.values[0] + (long) plane.values[1] * plane.values[1] + (long) plane.values[2] * plane.values[2]);
  			if (l != 0) {
  				// Scales the coefficients to a unit normal in 12-bit fixed point. When the length
  				// is 0 they stay unscaled, and values[3] is overwritten below anyway.
  				plane.values[0] = (plane.values[0] << 12) / l;
  				plane.values[1] = (plane.values[1] << 12) / l;
  				plane.values[2] = (plane.values[2] << 12) / l;
  				plane.values[3] = (plane.values[3] << 12) / l;
  				try {
  					if (plane.values[2] >= 0) {
  						l = isqrt((long) plane.values[0] * plane.values[0] + plane.values[1] * plane.values[1] + plane.values[2] * plane.values[2]);
  						// After scaling, l is about 4096, so values[0] becomes roughly (c *
  						// minDistance + d) / 4096. A negative normal z stores -1 instead.
  						if (l != 0) plane.values[0] = (plane.values[2] * minDistance + plane.values[3]) / l;
  					} else {
  						plane.values[0] = -1;
  					}
  				} catch (Exception e) { e.printStackTrace(); }
  			}
  			// The shift binds after the addition, giving the midpoint of the first and third
  			// points. Its horizontal distance from the origin overwrites values[3] and values[1].
  			P[0] = P[0] + P[6] >> 1;
  			P[1] = P[1] + P[7] >> 1;
  			P[2] = P[2] + P[8] >> 1;
  			plane.values[3] = this.magnitude(P[0], P[2]);
  			plane.values[1] = plane.values[3];
  		} else {
  			plane = new Sprite(0, 0, 0);
  			plane.values[0] = -1;
  			plane.values[1] = -1;
  			plane.values[2] = -1;
  			plane.values[3] = -0xfffffff;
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
  		return this.isqrt(x * x + z * z);
  	}

	public void resetBuffer() {
		    // Dropping the old reference first leaves it collectable before the new 13992-int
		    // array is allocated. The new array starts zero-filled.
		    blockPixels = null;
		    blockPixels = new int[13992];
	}

	public GameScreen() {
		// false leaves key events delivered to the key-event methods.
		super(false);

		setFullScreenMode(true);
		canvasWidth  = 132;
		horizon = 128;
		screenHeight = 176;
		holdFlag = false;

		height=32;
		cursor=159;

		buildSineTable();

			level=0;

			gameMode2 =   0;

				breakpoints = new int[] {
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
		    int[] offs = new int[]{31,191,240,784,3812,4740,5668,6596,6721,6956,7293};

		    imageOffsets = new int [] {141,3908,7675,11449,14099,17925};
		    imageSizes   = new int [] {101, 8937};

		    rowShades = new byte[]{0, 1, 2, 0, 3, 4};
		    animIndex = new byte[]{0, 1, 2};

		    images = new Image[8];
		    hudImages = new Image[3];
		    faceImages = new Image[3];
		    facepositions = new byte[3][2];
	    	iconImages = new Image[2];
	    	pixelBuffers = new int[15][];
	    	// Buffer sizes match the createRGBImage sizes below: 132x20, 66x129, and 27*66*2 =
	    	// 132x27.
	    	pixelBuffers[0] = new int[20*132];

	    	pixelBuffers[1] = new int[66*129];
	    	pixelBuffers[2] = new int[66*129];
	    	pixelBuffers[3] = new int[27*66*2];

	    	pixelBuffers[11] = new int[28*111];

			int[][] m=new int[1][];

			loadPixels("/z.s", 59,59, m, 0, 1, 0xFFFFFFFF, 0, true, false);

			// In a 132-wide source, 2640 = 20*132 starts after buffer 0's 20 rows. 2706 adds 66
			// for the right half. 19668 = (20+129)*132 follows the 129 rows of buffers 1 and 2.
			copyStrided(m[0],pixelBuffers[0],  0,132,132);
			copyStrided(m[0],pixelBuffers[1],  2640,66,132);
			copyStrided(m[0],pixelBuffers[2],  2706,66,132);
			copyStrided(m[0],pixelBuffers[3],  19668,132,132);

			m=null;

			 // Width and height of each face image. These must match the createRGBImage sizes
			 // below: 33x7, 37x9, 44x7.
			 facepositions[0][0] = 33;facepositions[0][1] = 7;
			 facepositions[1][0] = 37;facepositions[1][1] = 9;
			 facepositions[2][0] = 44;facepositions[2][1] = 7;

			 faceIndex =  (byte)1;

		// A failure here leaves the remaining images null. The buffers are cleared below either
		// way.
		try {
				 	loadPixels("/p.s", offs[0], offs[0], pixelBuffers, 7, 1, 0xFFFFFFFF, 0, true, false);
				 	loadPixels("/p.s", offs[0], offs[7], pixelBuffers, 8, 1, 0xFFFFFFFF, 0, true, false);

				 	loadPixels("/p.s", offs[0], offs[1], pixelBuffers, 9, 1, 0xFFFFFFFF, 0, true, false);
				 	loadPixels("/p.s", offs[0], offs[2], pixelBuffers, 10, 1,0xFFFFFFFF, 0, true, false);
				 	loadPixels("/p.s", offs[0], offs[3], pixelBuffers, 11, 1, 0xFFFFFFFF, 0, false, false);
				 	loadPixels("/p.s", offs[0], offs[4], pixelBuffers, 12, 1, 0xFFFFFFFF, 0, true, false);
				 	loadPixels("/p.s", offs[0], offs[5], pixelBuffers, 13, 1, 0xFFFFFFFF, 0, true, false);
				 	loadPixels("/p.s", offs[0], offs[6], pixelBuffers, 14, 1, 0xFFFFFFFF, 0, true, false);

				 	//faces
				 	int[][] faceParts = new int[3][];
				  	loadPixels("/p.s", offs[0], offs[8], faceParts, 0, 1, 0xFFFFFFFF, 0, true, false);
					loadPixels("/p.s", offs[0], offs[9], faceParts,1, 1, 0xFFFFFFFF, 0, true, false);
					loadPixels("/p.s", offs[0], offs[10],faceParts,2,1, 0xFFFFFFFF, 0, true, false);

					faceImages[0] = Image.createRGBImage(faceParts[0],33,7 , true);
					faceImages[1] = Image.createRGBImage(faceParts[1],37,9 , true);
					faceImages[2] = Image.createRGBImage(faceParts[2],44,7 , true);
					faceParts=null;

			 	shadeLevel=(byte) 27;
				cellSize=13;
				gridSize=(byte)15;

		    	images[0] = Image.createRGBImage(pixelBuffers[0], 132, 20, false);
		    	images[1] =Image.createRGBImage(pixelBuffers[1], 66, 129, false);
		    	images[2] =Image.createRGBImage(pixelBuffers[2],  66, 129, false);

		    	images[3] = Image.createRGBImage(pixelBuffers[3], 132, 27, false);

		    	// A mutable image, so it can be filled black and have the 11x11 pixels of buffer 8
		    	// drawn onto it.
		    	iconImages[0] = Image.createImage(12, 12);
		    	Graphics g1 = iconImages[0].getGraphics();
		    	g1.setColor(0);
		    	g1.fillRect(0, 0, 12, 12);
		    	g1.drawRGB(pixelBuffers[8], 0, 11, 0, 0, 11, 11, false);

		    	iconImages[1] = Image.createRGBImage(pixelBuffers[9], 5, 9, false);

		        hudImages[0] = Image.createRGBImage(pixelBuffers[12], 132, 7, false);
		        hudImages[1] = Image.createRGBImage(pixelBuffers[13], 132, 7, false);
		        hudImages[2] = Image.createRGBImage(pixelBuffers[14], 132, 7, false);

		    }catch (Exception ex) {

		    	ex.printStackTrace();
		    	System.out.println("!!!");
		    }

		  // Buffers already turned into images are released. Buffers 7, 10 and 11 are kept.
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

 	  	lapProgress=0;
 	  	stepCount=-2;

	 	lastLevelIndex =0;
	 	continueLocked=false;

 	  		 	// Row 0 holds x and row 1 holds y of the four corners (0,0), (132,0), (132,176),
 	  		 	// (0,176), so canvasWidth and screenHeight must be set before this.
 	  		 	clipRect   =new int   [2][4];
 	 		    clipRect   [0][0] = 0;
 	 		    clipRect   [0][1] = canvasWidth;
 	 		    clipRect   [0][2] = canvasWidth;
 	 		    clipRect   [0][3] = 0;

 	 		    clipRect   [1][0] = 0;
 	 		    clipRect   [1][1] = 0;
 	 		    clipRect   [1][2] = screenHeight;
 	 		    clipRect   [1][3] = screenHeight;

     inputBuf = new byte [5];
     inputBuf[0]=42;
     inputBuf[1]=35;
     inputBuf[2]=0;
     inputBuf[3]=0;
     inputBuf[4]=35;
     inputLen=0;
     running=true;

     hintBytes = new byte[2][];
     hintBytes [0]= new byte[]{18,14,
 			 20,13,
 			 3,
 			 42,
 			 14,13};

   	 hintBytes [1]= new byte[]{18,14,
		 20,13,
		 3,
		 42,
		 14,5,5};

   	// A failure leaves backBuffer and backGraphics null.
   	try {
	  	backBuffer = Image.createImage(132, 129);
	  	backGraphics = backBuffer.getGraphics();
  		}catch (Exception ex) {

  		}
  	 animFrames =    new byte[][]{
  			 {27,98},
  			 {39,96},
  			 {76,76}
  			 };
  	frameImages = new  Image[3][];

	// logo stays null when the resource cannot be loaded.
	try {
		 logo = Image.createImage("/logo.png");

			} catch (Exception ex) {

			}

	}

}
