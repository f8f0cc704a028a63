import javax.microedition.midlet.MIDlet;

import cylalio.mobile.nec.n840.LoopCanvas;
import cylalio.mobile.wtk.midp20.Midp20Support;

/**
 * Base class for the actual game.
 *
 */
public abstract class Game extends LoopCanvas {

	boolean paused;
	boolean gameOver;
	int level;
	public static int defaultSpeed = 1;
	byte checksum = 94;
	byte[] delays;
	int timeLimit;
	int timer;
	byte[] lengths;
	short[] scores;
	int lives;
	int score;
	int moves;
	int turn;
	long maxFrameTime;
	int stage;
	int combo;
	int[] counts;
	int count;
	String status;
	int hint;
	String message;
	int secondary;
	public static int maxSpeed = 100;
	GameBoard board;
	LevelData layout;
	GameState[][] cells;
	byte[] totals;
	public static Midp20Support display;
	int size;
	byte mode;
	byte speed;
	int bonus;
	int penalty;
	byte maxLives;
	int cursor;
	byte direction;
	byte step;
	byte phase;
	boolean soundEnabled;
	boolean musicEnabled;
	int selected;
	int selRow;
	int selCol;
	boolean darkflag;
	boolean inputLocked;
	int round;
	boolean hasMoved;
	boolean flipped;
	byte difficulty;
	int tickCount;
	int pauseCount;
	byte[] slideSpeeds;
	byte lastKey;
	boolean dragging;
	int elapsed;
	byte hudRow;
	boolean won;
	boolean showHelp;
	int attempts;
	byte fill;
	String[] labels;
	int[] tally;
	public static int noSelection = -1;
	public static int frameCounter = 0;
	public static boolean debugMode = false;
	int playerOne;
	int playerTwo;
	int playerThree;
	int lastAction;
	boolean animating;
	String title;
	boolean confirmed;
	boolean paintPending;
	int lineCount;
	int pageSize;
	public String text = "";
	boolean repaintNeeded;
	boolean directionFlag;
	byte rank;
	int newRecord;
	int pieceCount;
	int blinkTick;
	int pointer;
	long startTime;
	boolean firstRun;
	boolean victory;
	byte icon;
	int hits;
	int misses;
	int bestScore;
	boolean musicPlaying;
	byte maxPlayers;
	boolean netReady;
	boolean frozen;
	boolean confirmDialog;
	int tmp;
	int dim;

	/**
	 * Sets every field to its starting value. Subclasses that reuse one instance must reset these
	 * themselves.
	 */
	public Game(MIDlet midlet) {
		// The LoopCanvas constructor runs first and loads the command labels before any field
		// below is assigned.
		super(midlet);
		inputLocked = false;
		hits = 0;
		pieceCount = 0;
		round = 0;
		elapsed = 0;
		// The grid is 8 by 8 to match size below. Change both together.
		cells = new GameState[8][8];
		phase = 0;
		lastAction = 0;
		playerOne = 1;
		playerTwo = 2;
		playerThree = 3;
		selected = 0;
		paused = false;
		gameOver = false;
		title = "";
		selRow = 0;
		selCol = 0;
		size = 8;
		musicEnabled = false;
		soundEnabled = false;
		totals = new byte[15];
		frozen = false;
		direction = 0;
		step = 10;
		turn = 0;
		count = 0;
		misses = 0;
		blinkTick = 0;
		attempts = 0;
		netReady = false;
		maxPlayers = 3;
		maxLives = 20;
		speed = 0;
		penalty = 0;
		bonus = 0;
		dragging = false;
		lives = 5;
		won = false;
		difficulty = 1;
		tickCount = 0;
		pauseCount = 0;
		// Five entries, each 20.
		slideSpeeds = new byte[]{20, 20, 20, 20, 20};
		hint = 0;
		secondary = 0;
		moves = 0;
		combo = 0;
		level = 0;
		stage = 0;
		status = "";
		message = "";
		hudRow = 0;
		showHelp = false;
		dim = 0;
		paintPending = false;
		newRecord = 5;
		// Ten entries each. Delays fall from 12 to 8 to 6, and lengths fall from 12 to 8 from the
		// seventh entry on.
		delays = new byte[]{12, 12, 12, 8, 8, 8, 6, 6, 6, 6};
		lengths = new byte[]{12, 12, 12, 12, 12, 12, 8, 8, 8, 8};
		cursor = 0;
		tmp = 0;
		timeLimit = 120;
		timer = 0;
		startTime = 0L;
		confirmDialog = false;
		mode = 0;
		flipped = false;
		// Six counters, all starting at zero.
		counts = new int[]{0, 0, 0, 0, 0, 0};
		confirmed = false;
		icon = 0;
		pageSize = 0;
		lineCount = 0;
		musicPlaying = false;
		hasMoved = false;
		victory = false;
		pointer = 0;
		bestScore = 0;
		rank = 0;
		fill = 0;
		maxFrameTime = 0L;
		repaintNeeded = false;
		directionFlag = false;
		darkflag = false;
		animating = false;
		firstRun = true;
		// display is static, so each new Game replaces the Midp20Support shared by every instance.
		display = new Midp20Support();
		}
	}
