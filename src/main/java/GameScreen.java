/*
 * Holds, in one abstract canvas, the mutable state a game needs: cursor and slide positions,
 * timers, banner and menu layout, score tables and an 8 by 8 board of GameState cells. The
 * constructor hands the MIDlet to CylaLioCanvas and then gives most instance fields a starting
 * value. It leaves gameData, levelData, closingSequence, descLines, descLayout and titleX at Java
 * defaults. The statics levelIndex, resumeScreen, canContinue, soundVolume and defaultFrameDelay
 * are never written here, so they outlive any one instance, while soundPlayer is replaced on every
 * construction.
 */
import javax.microedition.midlet.MIDlet;
import cylalio.mobile.nokia.n7610.CylaLioCanvas;
import cylalio.mobile.wtk.midp20.Midp20Support;

/**
 * Abstract game canvas holding the shared mutable state used by the game,
 * such as score, timers, menu entries, board contents and pointer state.
 */
public abstract class GameScreen extends CylaLioCanvas {
    /**
     * defaultFrameDelay and soundVolume are static, so their settings are shared by every screen
     * instance.
     */
    public static int defaultFrameDelay = 1;
    boolean code1478Entered;
    boolean code1479Entered;
    int lowerEntryX;
    byte playState = 94;
    byte[] timeSteps;
    int timeLimit;
    int timer;
    byte[] bonusTimeSteps;
    short[] closingSequence;
    int lineGap;
    int titleX;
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
    /**
     * Left null by the constructor, as is levelData, so both must be assigned before their members
     * are used.
     */
    GameBoard gameData;
    LevelData levelData;
    GameState[][] board;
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
    byte turnState;
    boolean columnSettled;
    boolean dropping;
    int bannerEndX;
    int bannerX;
    int bannerY;
    boolean returnToGame;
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
     * levelIndex and resumeScreen are mutable statics, not constants.
     */
    public static int levelIndex = -1;
    public static int resumeScreen = 0;
    /**
     * Not reset by the constructor, so a new screen sees whatever value an earlier one left.
     */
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
    /**
     * Starts as an empty string rather than null, so it can be concatenated or measured at once.
     */
    public String typedDigits = "";
    boolean effectsMuted;
    boolean waitSkipped;
    byte panelState;
    int lives;
    int cursorCol;
    int slideCol;
    int prevCursorCol;
    long lastTickTime;
    boolean paintNeeded;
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
    int totalScore;

    public GameScreen(MIDlet midlet) {
        // Must come first, so CylaLioCanvas receives the MIDlet before any field here is set.
        super(midlet);
        this.inputLocked = false;
        this.cursorRow = 0;
        this.cursorCol = 0;
        // A gap of -1 makes neighbouring tiles overlap by one pixel.
        this.cellGap = -1;
        this.swapDirection = 0;
        // Creates only the array of references, so all 64 cells start null and a GameState must be
        // stored in a cell before its fields are read.
        this.board = new GameState[8][8];
        this.turnState = 0;
        this.swapUp = 0;
        // swapUp through swapRight get the distinct values 0, 1, 2, 3.
        this.swapDown = 1;
        this.swapLeft = 2;
        this.swapRight = 3;
        this.bannerEndX = 0;
        this.code1478Entered = false;
        this.code1479Entered = false;
        this.bannerText = "";
        this.bannerX = 0;
        this.bannerY = 0;
        // Equals the dimension of the board array above, so the two must change together.
        this.boardSize = 8;
        this.dropping = false;
        this.columnSettled = false;
        // Fifteen counters, the same number as the rows of LevelData.countX and countY.
        this.tileTally = new byte[15];
        this.reshuffling = false;
        this.waitCount = 0;
        this.step = 10;
        this.leftArrowX = 0;
        this.rightArrowX = 0;
        this.slideRow = 0;
        this.slideCol = 0;
        this.slideDirection = 0;
        this.swapEnded = false;
        this.slideStep = 3;
        this.blinkOutFrames = 20;
        this.blinkOutFrame = 0;
        this.blinkRow = 0;
        this.blinkCol = 0;
        this.bannerSkipped = false;
        // lineGap and lives both start at 5.
        this.lineGap = 5;
        this.startPressed = false;
        this.slidePart = 1;
        this.partX = 0;
        this.partY = 0;
        this.slideSpeeds = new byte[]{20, 20, 20, 20, 20};
        this.firstValue = 0;
        this.secondValue = 0;
        this.firstValueX = 0;
        this.secondValueX = 0;
        this.lowerEntryX = 0;
        this.entryHeight = 0;
        this.firstLabel = "";
        this.secondLabel = "";
        this.editedEntry = 0;
        this.entryHidden = false;
        this.totalScore = 0;
        this.statsOpen = false;
        this.lives = 5;
        // timeSteps and bonusTimeSteps each hold ten entries.
        this.timeSteps = new byte[]{12, 12, 12, 8, 8, 8, 6, 6, 6, 6};
        // Compared with timeSteps, the first six entries stay at 12 instead of dropping to 8 after
        // three.
        this.bonusTimeSteps = new byte[]{12, 12, 12, 12, 12, 12, 8, 8, 8, 8};
        this.timerWarning = 0;
        this.timerStep = 0;
        this.timeLimit = 120;
        this.timer = 0;
        this.lastTickTime = 0;
        this.barHidden = false;
        this.bonusRateState = 0;
        this.cursorHidden = false;
        // Six score slots, all zero at start.
        this.highScores = new int[]{0, 0, 0, 0, 0, 0};
        this.ranksLoaded = false;
        this.descPanel = 0;
        this.pageSize = 0;
        this.descTopLine = 0;
        this.exploding = false;
        this.clearOnPause = false;
        this.flippedLayout = false;
        this.prevCursorCol = 0;
        this.prevCursorRow = 0;
        this.panelState = 0;
        this.transitionTarget = 0;
        this.maxFps = 0;
        // Effects start muted even though soundVolume is 100.
        this.effectsMuted = true;
        this.waitSkipped = false;
        this.returnToGame = false;
        this.labelMenu = false;
        this.paintNeeded = true;
        // Because soundPlayer is static, each new GameScreen replaces the player shared by every
        // instance.
        soundPlayer = new Midp20Support();
    }

}
