/*
 * Declares the abstract base of the game on top of LoopCanvas. It holds the board, cursor, timer,
 * banner, panel and score state that subclasses work on, and its constructor sets their starting
 * values. LoopCanvas supplies the frame loop, painting and command-to-key handling, and calls the
 * update, render, onCreate and onResume methods that a concrete subclass must implement. Static
 * fields such as levelIndex, resumeScreen, canContinue, soundVolume and soundPlayer are shared by
 * every instance, while the rest belong to each Game.
 */
import javax.microedition.midlet.MIDlet;

import cylalio.mobile.nec.n840.LoopCanvas;
import cylalio.mobile.wtk.midp20.Midp20Support;

/**
 * Base class for the actual game.
 *
 */
public abstract class Game extends LoopCanvas {

	boolean code1478Entered;
	boolean code1479Entered;
	int lowerEntryX;
	/**
	 * Static, so every instance shares it. LoopCanvas.run sleeps only when its delay is greater
	 * than 1, so a frame delay of 1 means frames run back to back with no sleep.
	 */
	public static int defaultFrameDelay = 1;
	byte playState = 94;
	byte[] timeSteps;
	int timeLimit;
	int timer;
	byte[] bonusTimeSteps;
	short[] closingSequence;
	int lineGap;
	int score;
	int firstValueX;
	int leftArrowX;
	long maxFps;
	int entryHeight;
	int secondValueX;
	int[] highScores;
	int rightArrowX;
	String firstLabel;
	int firstValue;
	String secondLabel;
	int secondValue;
	public static int soundVolume = 100;
	GameBoard board;
	LevelData layout;
	GameState[][] cells;
	byte[] tileTally;
	public static Midp20Support soundPlayer;
	int boardSize;
	byte bonusRateState;
	byte blinkOutFrame;
	int blinkCol;
	int blinkRow;
	byte blinkOutFrames;
	int timerWarning;
	byte waitCount;
	byte step;
	byte cascadePhase;
	boolean columnSettled;
	boolean dropping;
	int bannerEndX;
	int bannerX;
	int bannerY;
	boolean panelTransition;
	boolean inputLocked;
	int cellGap;
	boolean clearOnPause;
	boolean cursorHidden;
	byte slidePart;
	int partX;
	int partY;
	byte[] slideSpeeds;
	byte moveState;
	boolean bannerSkipped;
	int swapDirection;
	byte editedEntry;
	boolean startPressed;
	boolean entryHidden;
	int slideDirection;
	byte transitionTarget;
	String[] descLines;
	int[] descLayout;
	/**
	 * The constructor does not reset levelIndex, resumeScreen or canContinue, so their values
	 * outlive any single Game instance.
	 */
	public static int levelIndex = -1;
	public static int resumeScreen = 0;
	public static boolean canContinue = false;
	int swapDown;
	int swapLeft;
	int swapRight;
	int swapUp;
	boolean labelMenu;
	String bannerText;
	boolean ranksLoaded;
	boolean statsOpen;
	int descTopLine;
	int pageSize;
	public String typedDigits = "";
	boolean effectsMuted;
	boolean waitSkipped;
	byte panelState;
	int lives;
	int cursorCol;
	int slideCol;
	int prevCursorCol;
	long lastTickTime;
	boolean firstRun;
	boolean flippedLayout;
	byte descPanel;
	int cursorRow;
	int slideRow;
	int prevCursorRow;
	boolean exploding;
	byte slideStep;
	boolean swapEnded;
	boolean reshuffling;
	boolean barHidden;
	int timerStep;
	int titleX;

	/**
	 * super(midlet) runs first and builds the MENU and PAUSE commands from the "t" text bundle.
	 * Field initializers such as playState and typedDigits run after it returns, and this body
	 * runs after them.
	 */
	public Game(MIDlet midlet) {
		super(midlet);
		inputLocked = false;
		cursorRow = 0;
		cursorCol = 0;
		cellGap = 0;
		swapDirection = 0;
		// The grid is 8 by 8 to match boardSize below. Change both together.
		cells = new GameState[8][8];
		cascadePhase = 0;
		// The four direction codes 0 to 3 are held in fields. swapDirection starts at 0, the same
		// value as swapUp.
		swapUp = 0;
		swapDown = 1;
		swapLeft = 2;
		swapRight = 3;
		bannerEndX = 0;
		code1478Entered = false;
		code1479Entered = false;
		bannerText = "";
		bannerX = 0;
		bannerY = 0;
		boardSize = 8;
		dropping = false;
		columnSettled = false;
		tileTally = new byte[15];
		reshuffling = false;
		waitCount = 0;
		step = 10;
		leftArrowX = 0;
		rightArrowX = 0;
		slideRow = 0;
		slideCol = 0;
		slideDirection = 0;
		swapEnded = false;
		slideStep = 3;
		blinkOutFrames = 20;
		blinkOutFrame = 0;
		blinkRow = 0;
		blinkCol = 0;
		bannerSkipped = false;
		lineGap = 5;
		startPressed = false;
		slidePart = 1;
		partX = 0;
		partY = 0;
		slideSpeeds = new byte[]{20, 20, 20, 20, 20};
		firstValue = 0;
		secondValue = 0;
		firstValueX = 0;
		secondValueX = 0;
		lowerEntryX = 0;
		entryHeight = 0;
		firstLabel = "";
		secondLabel = "";
		editedEntry = 0;
		entryHidden = false;
		titleX = 0;
		statsOpen = false;
		lives = 5;
		// Ten entries each. timeSteps fall from 12 to 8 to 6, and bonusTimeSteps fall from 12 to 8 from the
		// seventh entry on.
		timeSteps = new byte[]{12, 12, 12, 8, 8, 8, 6, 6, 6, 6};
		bonusTimeSteps = new byte[]{12, 12, 12, 12, 12, 12, 8, 8, 8, 8};
		timerWarning = 0;
		timerStep = 0;
		timeLimit = 120;
		timer = 0;
		lastTickTime = 0L;
		barHidden = false;
		bonusRateState = 0;
		cursorHidden = false;
		highScores = new int[]{0, 0, 0, 0, 0, 0};
		ranksLoaded = false;
		descPanel = 0;
		pageSize = 0;
		descTopLine = 0;
		exploding = false;
		clearOnPause = false;
		flippedLayout = false;
		prevCursorCol = 0;
		prevCursorRow = 0;
		panelState = 0;
		transitionTarget = 0;
		maxFps = 0L;
		effectsMuted = false;
		waitSkipped = false;
		panelTransition = false;
		labelMenu = false;
		// firstRun is true for every new Game. LoopCanvas's static created flag differs: it is set
		// once per class load.
		firstRun = true;
		// soundPlayer is static, so each new Game replaces the Midp20Support shared by every instance.
		soundPlayer = new Midp20Support();
		}
	}
