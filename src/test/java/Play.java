import static org.junit.Assert.assertTrue;

import java.util.Map;

import javax.microedition.lcdui.Canvas;

import cylalio.mobile.AppStorage;

/** Drives a real GameMidlet as a player does: keys in, then wait until the game shows the result. */
final class Play {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /** The swap direction keys for swapTiles' directions 0 up, 1 down, 2 left, 3 right. */
    static final int[] DIR_KEY = {Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6};

    final GameMidlet midlet;
    final BananaGame game;
    final Thread loop;

    interface Cond {
        boolean holds();
    }

    private Play(GameMidlet midlet, Thread loop) {
        this.midlet = midlet;
        this.game = midlet.screen;
        this.loop = loop;
    }

    /** Starts a GameMidlet and waits for its main menu. */
    static Play boot() throws Exception {
        Play p = launch();
        p.waitMenu();
        return p;
    }

    /** Waits for the main menu; screenState is set before the item list is built, so a bit more. */
    void waitMenu() throws InterruptedException {
        waitFor("main menu", 10000, new Cond() {
            public boolean holds() {
                return game.screenState == 1;
            }
        });
        Thread.sleep(100);
    }

    /** Starts a GameMidlet; its thread is loading. */
    static Play launch() throws Exception {
        // a phone starts the MIDlet in a fresh VM: the game's statics at their initial values
        GameScreen.levelIndex = -1;
        GameScreen.resumeScreen = 0;
        GameScreen.canContinue = false;
        GameMidlet m = MicroEmuTestSupport.newMidlet();
        Thread loop = null;
        for (int tries = 0; loop == null && tries < 100; tries++) {
            Thread.sleep(10);
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement f : e.getValue()) {
                    if (f.getClassName().endsWith("CylaLioCanvas") && f.getMethodName().equals("run")
                            && (loop == null || e.getKey().getId() > loop.getId())) {
                        loop = e.getKey();
                    }
                }
            }
        }
        assertTrue("game thread started", loop != null);
        return new Play(m, loop);
    }

    void waitFor(String what, long ms, Cond c) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + game.screenState
                        + ", phase " + game.playState + ", hover " + game.moveState + ", turn " + game.turnState + ")");
            }
            Thread.sleep(5);
        }
    }

    Play keys(int... codes) {
        for (int i = 0; i < codes.length; i++) game.keyPressed(codes[i]);
        return this;
    }

    /** Moves the main-menu selection to the item starting with the given two digits and presses 5. */
    void choose(String digits) {
        int at = -1;
        for (int i = 0; i < game.menuItems.size(); i++) {
            if (((String) game.menuItems.elementAt(i)).startsWith(digits)) at = i;
        }
        assertTrue("menu item " + digits, at >= 0);
        while (game.selectedIndex > at) keys(Canvas.KEY_NUM4);
        while (game.selectedIndex < at) keys(Canvas.KEY_NUM6);
        keys(Canvas.KEY_NUM5);
    }

    /** New game from the main menu, through the level intro, until the board takes keys. */
    Play newGame() throws Exception {
        choose("01");
        waitIntro(0);
        keys(Canvas.KEY_NUM5);
        return waitPlay();
    }

    /** Waits for the intro of a level; the phase is set before the board is dealt, so a bit more. */
    void waitIntro(final int level) throws InterruptedException {
        waitFor("level intro", 8000, new Cond() {
            public boolean holds() {
                return game.screenState == 5 && game.playState == 94 && GameScreen.levelIndex == level
                        && game.gameData != null;
            }
        });
        Thread.sleep(100);
    }

    Play waitPlay() throws Exception {
        waitFor("play", 10000, new Cond() {
            public boolean holds() {
                return game.screenState == 5 && game.playState == 0 && !game.directionsLocked && game.moveState == 0;
            }
        });
        return this;
    }

    void cursorTo(int row, int col) {
        while (game.cursorCol < col) keys(Canvas.KEY_NUM6);
        while (game.cursorCol > col) keys(Canvas.KEY_NUM4);
        while (game.cursorRow < row) keys(Canvas.KEY_NUM8);
        while (game.cursorRow > row) keys(Canvas.KEY_NUM2);
    }

    /** A swap {row, col, direction} that makes a line, or makes none (but stays on the board). */
    int[] findSwap(boolean line) {
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                for (int d = 0; d < 4; d++) {
                    if (GameBoardTest.inside(r + GameBoardTest.DR[d], c + GameBoardTest.DC[d])
                            && GameBoardTest.makesLine(game.board, r, c, d) == line) {
                        return new int[] {r, c, d};
                    }
                }
            }
        }
        throw new AssertionError("no swap with line=" + line);
    }

    /** Selects the tile at the cursor with 5 and swaps it with a direction key. */
    void swap(int[] move) {
        cursorTo(move[0], move[1]);
        keys(Canvas.KEY_NUM5, DIR_KEY[move[2]]);
    }

    /** Waits until the turn is over (or the swap dropped): hover and turn state stay at 0. */
    void waitTurnEnd() throws InterruptedException {
        Cond idle = new Cond() {
            public boolean holds() {
                return game.moveState == 0 && game.turnState == 0;
            }
        };
        do {
            waitFor("end of turn", 15000, idle);
            Thread.sleep(250); // more than a frame: the turn also passes through idle while tiles fall
        } while (!idle.holds());
    }

    /** Exits as GameMidlet.destroyApp does (requestExit), unless the game has already gone. */
    void exit() throws Exception {
        boolean gone;
        synchronized (MicroEmuTestSupport.destroyed) {
            gone = MicroEmuTestSupport.destroyed.contains(midlet);
        }
        if (!gone) game.requestExit();
        waitExited();
    }

    void waitExited() throws Exception {
        waitFor("notifyDestroyed", 5000, new Cond() {
            public boolean holds() {
                synchronized (MicroEmuTestSupport.destroyed) {
                    return MicroEmuTestSupport.destroyed.contains(midlet);
                }
            }
        });
        loop.join(5000);
        assertTrue("game loop still running", !loop.isAlive());
    }

    /** The settings store as the next start will read it. */
    static AppStorage settings() throws Exception {
        return AppStorage.open(null);
    }
}
