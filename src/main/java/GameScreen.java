import javax.microedition.midlet.MIDlet;
import cylalio.mobile.nokia.n7610.CylaLioCanvas;
import cylalio.mobile.wtk.midp20.Midp20Support;

/**
 * Abstract game canvas holding the shared mutable state used by the game,
 * such as score, timers, menu entries, board contents and pointer state.
 */
public abstract class GameScreen extends CylaLioCanvas {
    /**
     * Static and not final, so the value is shared by every instance and can be changed from
     * anywhere.
     */
    public static int frameDelay2 = 1;
    boolean paused;
    boolean running2;
    int level;
    byte moveSpeed = 94;
    byte[] tileData;
    int timer;
    int score;
    byte[] levelCodes;
    short[] cells;
    int lives;
    int cursorX;
    int cursorY;
    int selected;
    long seed;
    int moves;
    int undoCount;
    int[] highScores;
    int hintCount;
    String message;
    int combo;
    String statusText;
    int bonusCount;
    public static int maxLevel = 100;
    GameBoard gameData;
    LevelData levelData;
    GameState[][] board;
    byte[] cellFlags;
    /**
     * Static, yet replaced by each GameScreen constructor, so the most recently built screen's
     * instance wins.
     */
    public static Midp20Support display;
    int boardSize;
    byte playerRow;
    byte playerCol;
    int pieceCount;
    int stepCount;
    byte startDelay;
    int lastKey;
    byte keyRepeat;
    byte keyHold;
    byte turnState;
    boolean soundOn;
    boolean vibrateOn;
    int fadeLevel;
    int fadeStep;
    int fadeMax;
    boolean returnToGame;
    boolean ended;
    int targetIndex;
    boolean hasTarget;
    boolean dragging;
    byte dragState;
    int dragX;
    int dragY;
    byte[] dragOffsets;
    byte hoverState;
    boolean hovering;
    int hoverIndex;
    byte animState;
    boolean animating;
    boolean pulsing;
    int pulseTime;
    byte menuState;
    String[] menuItems;
    int[] menuValues;
    /**
     * MODE_START and MODE_PLAY are mutable statics, not constants.
     */
    public static int MODE_START = -1;
    public static int MODE_PLAY = 0;
    public static boolean debugMode = false;
    int stateA;
    int stateB;
    int stateC;
    int stateD;
    boolean locked;
    String password;
    boolean saved;
    boolean loaded;
    int rowCount;
    int colCount;
    public String title = "";
    boolean audioReady;
    boolean musicOn;
    byte difficulty;
    int startLives;
    int scrollY;
    int scrollX;
    int scrollSpeed;
    long elapsedMs;
    boolean paintNeeded;
    boolean resetNeeded;
    byte lastMove;
    int minScore;
    int maxScore;
    int bonus;
    boolean won;
    byte mode;
    boolean inputBlocked;
    boolean pauseRequested;
    boolean quitRequested;
    int frameIndex;
    int levelIndex;

    /**
     * super(midlet) has to come first. Every field below is reset on each construction.
     */
    public GameScreen(MIDlet midlet) {
        super(midlet);
        this.ended = false;
        this.minScore = 0;
        this.scrollY = 0;
        // -1 means no target, matching hasTarget = false.
        this.targetIndex = -1;
        this.hoverIndex = 0;
        // Only the 8x8 array is allocated and every cell is null. GameState objects must be
        // created before a cell is read. boardSize below repeats this 8.
        this.board = new GameState[8][8];
        this.turnState = (byte) 0;
        this.stateD = 0;
        // stateD through stateC get the distinct values 0, 1, 2, 3.
        this.stateA = 1;
        this.stateB = 2;
        this.stateC = 3;
        this.fadeLevel = 0;
        this.paused = false;
        this.running2 = false;
        this.password = "";
        this.fadeStep = 0;
        this.fadeMax = 0;
        this.boardSize = 8;
        this.vibrateOn = false;
        this.soundOn = false;
        this.cellFlags = new byte[15];
        this.pauseRequested = false;
        this.keyRepeat = (byte) 0;
        this.keyHold = (byte) 10;
        this.selected = 0;
        this.hintCount = 0;
        this.maxScore = 0;
        this.scrollX = 0;
        this.pulseTime = 0;
        this.inputBlocked = false;
        this.mode = (byte) 3;
        this.startDelay = (byte) 20;
        this.playerCol = (byte) 0;
        this.stepCount = 0;
        this.pieceCount = 0;
        this.hovering = false;
        // lives and startLives both start at 5.
        this.lives = 5;
        this.animating = false;
        this.dragState = (byte) 1;
        this.dragX = 0;
        this.dragY = 0;
        this.dragOffsets = new byte[]{(byte) 20, (byte) 20, (byte) 20, (byte) 20, (byte) 20};
        this.combo = 0;
        this.bonusCount = 0;
        this.cursorY = 0;
        this.undoCount = 0;
        this.level = 0;
        this.moves = 0;
        this.message = "";
        this.statusText = "";
        this.animState = (byte) 0;
        this.pulsing = false;
        this.levelIndex = 0;
        this.loaded = false;
        this.startLives = 5;
        // tileData and levelCodes each hold ten entries.
        this.tileData = new byte[]{(byte) 12, (byte) 12, (byte) 12, (byte) 8, (byte) 8, (byte) 8, (byte) 6, (byte) 6, (byte) 6, (byte) 6};
        this.levelCodes = new byte[]{(byte) 12, (byte) 12, (byte) 12, (byte) 12, (byte) 12, (byte) 12, (byte) 8, (byte) 8, (byte) 8, (byte) 8};
        this.lastKey = 0;
        this.frameIndex = 0;
        this.timer = 120;
        this.score = 0;
        this.elapsedMs = 0;
        this.quitRequested = false;
        this.playerRow = (byte) 0;
        this.dragging = false;
        this.highScores = new int[]{0, 0, 0, 0, 0, 0};
        this.saved = false;
        this.lastMove = (byte) 0;
        this.colCount = 0;
        this.rowCount = 0;
        this.won = false;
        this.hasTarget = false;
        this.resetNeeded = false;
        this.scrollSpeed = 0;
        this.bonus = 0;
        this.difficulty = (byte) 0;
        this.menuState = (byte) 0;
        this.seed = 0;
        this.audioReady = true;
        this.musicOn = false;
        this.returnToGame = false;
        this.locked = false;
        // paintNeeded is the only redraw flag that starts true.
        this.paintNeeded = true;
        display = new Midp20Support();
    }

}
