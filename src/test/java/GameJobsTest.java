/*
 * Drives the game end to end through a Play session. Each test boots the game, presses keys or
 * picks menu entries, and polls conditions on the game's public fields until they hold. It then
 * asserts on the screen and play state codes, the board, score, clock, lives and the stored
 * settings. The field p is shared with the @After hook, so every session is exited even when a
 * test fails. Tests whose results depend on stored scores or sound first clear the settings store
 * through MicroEmuTestSupport.deleteSettings.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

import cylalio.mobile.AppStorage;

/**
 * What a player does with the game: GameMidlet -> BananaGame in the emulator with the real data
 * file, keys pressed on the canvas while the game's own thread runs.
 */
public class GameJobsTest {

    /**
     * The running session. It lives in a field so exitGame can close it after each test; boot and
     * launch replace it.
     */
    private Play p;

    @After
    public void exitGame() throws Exception {
        // Null when a test failed before any session was started.
        if (p != null) p.exit();
    }

    private BananaGame boot() throws Exception {
        p = Play.boot();
        return p.game;
    }

    /**
     * Bytes are added as signed values, so a count above 127 would lower the sum.
     */
    private static int sum(byte[] counts) {
        int n = 0;
        for (int i = 0; i < counts.length; i++) n += counts[i];
        return n;
    }

    @Test
    public void startShowsTheLoadingBarThenTheMainMenu() throws Exception {
        // Taken before launch, so the later 3000 ms check covers the whole title phase.
        long t0 = System.currentTimeMillis();
        p = Play.launch();
        final BananaGame g = p.game;
        // screenState 0 is the title and loading screen. The 176x208 size comes from the resizable
        // device set up in MicroEmuTestSupport.
        assertEquals(0, g.screenState);
        assertEquals(176, g.getWidth());
        assertEquals(208, g.getHeight());
        p.waitFor("loading done", 5000, new Play.Cond() {
            public boolean holds() {
                return g.loadProgress == 100;
            }
        });
        if (g.screenState == 0) { // the title stays three seconds: a full red bar at the bottom
            p.waitFor("the full bar", 1000, new Play.Cond() {
                public boolean holds() { // painted just after loadProgress is set
                    return MicroEmuTestSupport.pixel(170, 205) == 0xFF0000;
                }
            });
            // Row 203 is black while row 205 is red, so the bar's top edge lies between them.
            assertEquals(0x000000, MicroEmuTestSupport.pixel(170, 203));
        }
        p.waitMenu();
        assertTrue(System.currentTimeMillis() - t0 >= 3000);
        String[][] t = g.sprites.texts;
        // Six entries are expected. The second joins t[0][1] with t[0][6], the sound entry in its
        // default state; the off state uses t[0][7].
        String[] items = {t[0][0], t[0][1] + " " + t[0][6], t[0][13], t[0][3], t[0][4], t[0][5]};
        assertArrayEquals(items, g.menuItems.toArray());
        assertEquals(0, g.selectedIndex);
    }

    @Test
    public void mainMenuMovesWithFourAndSixAndSelects() throws Exception {
        BananaGame g = boot();
        // Key 6 moves the selection forward by one and key 4 moves it back. It clamps at both ends
        // instead of wrapping.
        p.keys(Canvas.KEY_NUM6);
        assertEquals(1, g.selectedIndex);
        for (int i = 0; i < 9; i++) p.keys(Canvas.KEY_NUM6);
        assertEquals(5, g.selectedIndex); // stops on the last item
        // Three presses of 4 from index 5 leave index 2.
        p.keys(Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM4);
        assertEquals(2, g.selectedIndex);
        assertEquals(g.sprites.texts[0][13], g.menuItems.elementAt(2));
        p.keys(Play.LEFT_SOFT); // the left soft key selects as 5 does: high scores
        assertEquals(6, g.screenState);
        p.keys(Play.RIGHT_SOFT);
        assertEquals(1, g.screenState);
        for (int i = 0; i < 9; i++) p.keys(Canvas.KEY_NUM4);
        assertEquals(0, g.selectedIndex); // stops on the first
    }

    @Test
    public void newGameShowsTheIntroThenDropsAFullBoardAndStartsTheClock() throws Exception {
        final BananaGame g = boot();
        p.choose("01");
        p.waitIntro(0);
        assertEquals(0, GameScreen.levelIndex);
        assertEquals(0, g.totalScore);
        assertEquals(5, g.lives);
        assertEquals(120, g.timer);
        p.keys(Canvas.KEY_NUM5);
        // Key 5 leaves the intro. playState then passes through 97, then 99 while tiles fall with
        // a positive fallOffset, and then reaches play.
        assertEquals(97, g.playState);
        p.waitFor("tiles dropping in", 5000, new Play.Cond() {
            public boolean holds() {
                return g.playState == 99;
            }
        });
        assertTrue(g.board[0][0].fallOffset > 0);
        p.waitPlay();
        // Sized for kinds 0..14 although a fresh board may only hold 0..11. Each cell must also
        // lie outside any run, so the board starts with no lines, and at most six distinct kinds
        // appear on the first level.
        boolean[] used = new boolean[15];
        int kinds = 0;
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                int k = g.board[r][c].kind;
                assertTrue("kind " + k, k >= 0 && k <= 11);
                assertEquals(0, g.board[r][c].fallOffset);
                assertTrue(GameBoardTest.runsThrough(GameBoardTest.kinds(g.board), r, c).isEmpty());
                if (!used[k]) kinds++;
                used[k] = true;
            }
        }
        assertTrue(kinds <= 6);
        // 2500 ms leaves room for the first one-second tick.
        p.waitFor("clock tick", 2500, new Play.Cond() {
            public boolean holds() {
                return g.timer < 120;
            }
        });
        assertEquals(110, g.timer); // 120 / 12 per second on level 1
    }

    @Test
    public void aSwapWithoutLineIsDroppedAndALineClearsTilesAndScores() throws Exception {
        final BananaGame g = boot();
        p.newGame();
        // findSwap(false) picks a swap that forms no line. The board must come back unchanged,
        // with no counted tiles and no score.
        int[][] before = GameBoardTest.kinds(g.board);
        p.swap(p.findSwap(false));
        p.waitTurnEnd();
        assertArrayEquals(before, GameBoardTest.kinds(g.board));
        assertEquals(0, sum(g.gameData.tileCounts));
        assertEquals(0, g.totalScore);

        // move is {row, col, direction}, and DR and DC give the neighbour's offset. The runs
        // through both swapped cells of a copied board predict what clears; each run is {kind,
        // length}.
        int[] move = p.findSwap(true);
        int[][] after = GameBoardTest.swapped(g.board, move[0], move[1], move[2]);
        List<int[]> runs = GameBoardTest.runsThrough(after, move[0], move[1]);
        runs.addAll(GameBoardTest.runsThrough(after, move[0] + GameBoardTest.DR[move[2]],
                move[1] + GameBoardTest.DC[move[2]]));
        p.swap(move);
        p.waitFor("swap animation", 3000, new Play.Cond() {
            public boolean holds() {
                return g.playState == 95;
            }
        });
        assertEquals(0, g.totalScore); // points come with the popups, later
        p.waitFor("the first popup's points", 3000, new Play.Cond() {
            public boolean holds() {
                return g.totalScore > 0;
            }
        });
        // A popup ttl below 5 shows it has already started counting down when its points arrive.
        assertTrue(g.gameData.effects[0].ttl < 5);
        p.waitTurnEnd();
        assertEquals(0, g.playState);
        int[] tally = new int[15];
        int total = 0;
        for (int i = 0; i < runs.size(); i++) {
            int[] run = runs.get(i);
            // Popup i scores its band times (i + 1). If two runs each had a band of 10, the popups
            // would show 10 and 20.
            assertEquals(GameBoardTest.band(0, run[0], run[1]) * (i + 1), g.gameData.effects[i].points);
            tally[run[0]] += run[1];
            total += run[1];
        }
        // More popups than predicted runs means falling tiles formed new lines. The counts may
        // then exceed the prediction; otherwise they must match it kind by kind.
        boolean cascade = g.gameData.scoreCount > runs.size();
        for (int k = 0; k < 15; k++) {
            if (cascade) assertTrue(g.gameData.tileCounts[k] >= tally[k]);
            else assertEquals("kind " + k, tally[k], g.gameData.tileCounts[k]);
        }
        assertTrue(sum(g.gameData.tileCounts) >= total);
        int points = 0;
        // Once every popup has expired (ttl 0), the score equals the sum of their points.
        for (int i = 0; i < g.gameData.scoreCount; i++) {
            assertEquals(0, g.gameData.effects[i].ttl);
            points += g.gameData.effects[i].points;
        }
        assertEquals(points, g.totalScore);
        assertEquals(120, g.timer); // a finished turn fills the clock
        // After the refill every cell holds a tile.
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) assertTrue(g.board[r][c].present);
        }
    }

    @Test
    public void timeUpEndsTheGameAndRecordsTheScore() throws Exception {
        // Starting from an empty store makes rank 0 the new score. Rank 1 reads 0 rather than the
        // default -1, which shows the whole table was written.
        MicroEmuTestSupport.deleteSettings();
        final BananaGame g = boot();
        p.newGame();
        g.totalScore = 4321; // as if earned
        g.timer = 0; // the clock's last second
        p.waitFor("game over", 3000, new Play.Cond() {
            public boolean holds() {
                // playState 96 is game over.
                return g.playState == 96;
            }
        });
        p.waitMenu();
        assertEquals(4321, g.highScores[0]);
        assertEquals(4321, g.store.getInt("bbrank0", 0));
        assertEquals(0, g.store.getInt("bbrank1", -1));
        p.choose("14");
        assertEquals(6, g.screenState);
        p.waitFor("the table painted", 3000, new Play.Cond() {
            public boolean holds() {
                return g.scoreLayout != null; // the labels are rebuilt when the table is painted
            }
        });
        // Each label joins a text of table 21 with the score. An empty rank shows the text alone.
        assertEquals(g.sprites.texts[21][0] + " 4321", g.scoreLabels[0]);
        assertEquals(g.sprites.texts[21][1], g.scoreLabels[1]);
    }

    @Test
    public void code1476ClearsTheLevelAtTheFirstTurnAndOpensTheNext() throws Exception {
        final BananaGame g = boot();
        // Typing 1, 4, 7, 6 in the menu sets code1476Entered. The first scoring turn then clears
        // the level (playState 98), and the 15 s wait covers swap, popups and clear.
        p.keys('1', '4', '7', '6');
        assertTrue(g.code1476Entered);
        p.newGame();
        p.swap(p.findSwap(true));
        p.waitFor("level clear", 15000, new Play.Cond() {
            public boolean holds() {
                return g.playState == 98;
            }
        });
        // Copied before the next intro, to show that score and counts carry into level index 1.
        byte[] counts = g.gameData.tileCounts.clone();
        int score = g.totalScore;
        assertTrue(score > 0);
        p.waitIntro(1);
        assertEquals(score, g.totalScore);
        assertArrayEquals(counts, g.gameData.tileCounts); // counts carry over
        assertEquals(120, g.timer);
        // 120 / 12 gives a step of 10.
        assertEquals(120 / 12, g.timerStep); // level 2's clock
    }

    @Test
    public void keysZeroSevenAndNineInPlay() throws Exception {
        final BananaGame g = boot();
        p.newGame();
        // Key 9 toggles the counts panel. While it is open, 6 does not move the cursor and 7 opens
        // no text.
        p.keys(Canvas.KEY_NUM9);
        assertTrue(g.statsOpen);
        int col = g.cursorCol;
        p.keys(Canvas.KEY_NUM6, Canvas.KEY_NUM7); // no cursor, no text while the counts show
        assertEquals(col, g.cursorCol);
        assertEquals(0, g.descPanel);
        p.keys(Canvas.KEY_NUM9);
        assertFalse(g.statsOpen);

        // Key 7 cycles descPanel through 1, 2 and 0. While panel 1 shows, 6 and 9 are ignored.
        int[] cycle = {1, 2, 0};
        for (int i = 0; i < 3; i++) {
            p.keys(Canvas.KEY_NUM7);
            assertEquals(cycle[i], g.descPanel);
            if (i == 0) {
                p.keys(Canvas.KEY_NUM6, Canvas.KEY_NUM9); // neither moves nor opens the counts
                assertEquals(col, g.cursorCol);
                assertFalse(g.statsOpen);
            }
        }
        GameBoard before = g.gameData;
        // Key 0 gives up the board. It costs one life (5 to 4), enters playState 98 and builds a
        // new GameBoard object for the same level index 0.
        p.keys(Canvas.KEY_NUM0);
        assertEquals(98, g.playState);
        assertEquals(4, g.lives);
        p.waitFor("new board dropping in", 6000, new Play.Cond() {
            public boolean holds() {
                return g.playState == 99;
            }
        });
        p.waitPlay();
        assertNotSame(before, g.gameData);
        assertEquals(0, GameScreen.levelIndex);
        assertEquals(4, g.lives);
    }

    @Test
    public void pauseAndContinue() throws Exception {
        final BananaGame g = boot();
        p.newGame();
        // The right soft key pauses (screenState 13) and stops the clock. Key 5 does nothing
        // there, and the right soft key resumes to screenState 5.
        p.keys(Play.RIGHT_SOFT);
        assertEquals(13, g.screenState);
        int clock = g.timer;
        Thread.sleep(1300);
        assertEquals(clock, g.timer); // no tick while paused
        p.keys(Canvas.KEY_NUM5);
        assertEquals(13, g.screenState);
        p.keys(Play.RIGHT_SOFT);
        assertEquals(5, g.screenState);

        GameBoard board = g.gameData;
        int[][] kinds = GameBoardTest.kinds(g.board);
        // From play, the left soft key opens the menu. The menu gains a seventh entry, t[0][15],
        // at index 1 and selects it; key 5 resumes with the same GameBoard and tiles.
        p.keys(Play.LEFT_SOFT);
        p.waitMenu();
        assertEquals(g.sprites.texts[0][15], g.menuItems.elementAt(1));
        assertEquals(7, g.menuItems.size());
        assertEquals(1, g.selectedIndex);
        p.keys(Canvas.KEY_NUM5);
        p.waitPlay();
        assertSame(board, g.gameData);
        assertArrayEquals(kinds, GameBoardTest.kinds(g.board));
        assertEquals(0, GameScreen.levelIndex);
    }

    @Test
    public void soundSettingIsKeptAcrossARestart() throws Exception {
        // An empty store means sound starts on, shown by t[0][6].
        MicroEmuTestSupport.deleteSettings();
        BananaGame g = boot();
        String[][] t = g.sprites.texts;
        assertEquals(t[0][1] + " " + t[0][6], g.menuItems.elementAt(1));
        // "02" turns sound off and relabels the entry. "06" exits, and reading "snd" with default
        // true proves a false value was stored.
        p.choose("02");
        assertFalse(GameScreen.soundPlayer.isEnabled());
        assertEquals(t[0][1] + " " + t[0][7], g.menuItems.elementAt(1));
        p.choose("06");
        p.waitExited();
        assertFalse(Play.settings().getBoolean("snd", true));

        // A second boot in the same JVM reads the memory store again and restores the off state.
        // The first boot's texts are reused for the labels.
        g = boot();
        assertFalse(GameScreen.soundPlayer.isEnabled());
        assertEquals(t[0][1] + " " + t[0][7], g.menuItems.elementAt(1));
    }

    @Test
    public void theFiveBestScoresAreKeptSortedAcrossARestart() throws Exception {
        MicroEmuTestSupport.deleteSettings();
        // Five descending scores are written and the store is closed, so the next boot reads them.
        AppStorage s = Play.settings(); // an earlier session's table
        int[] old = {900, 700, 500, 300, 100};
        for (int i = 0; i < 5; i++) s.setInt("bbrank" + i, old[i]);
        s.close(true);

        final BananaGame g = boot();
        p.newGame();
        // 600 falls between 700 and 500, so the table becomes 900, 700, 600, 500, 300 and 100
        // drops off.
        g.totalScore = 600;
        g.timer = 0;
        p.waitMenu();
        assertEquals(96, g.playState);
        p.choose("06");
        p.waitExited();

        BananaGame next = boot();
        int[] want = {900, 700, 600, 500, 300};
        for (int i = 0; i < 5; i++) {
            assertEquals(want[i], next.highScores[i]);
            assertEquals(next.sprites.texts[21][i] + " " + want[i], next.scoreLabels[i]);
        }
    }

    @Test
    public void helpAndAboutPagesScrollAndReturn() throws Exception {
        // "05" opens help (screenState 3). helpLayout[2] is the last scroll position and [11] the
        // current one; 8 scrolls down, clamped at the last, and 2 scrolls up.
        BananaGame g = boot();
        p.choose("05");
        assertEquals(3, g.screenState);
        int last = g.helpLayout[2];
        assertTrue("help longer than a screen", last > 0);
        p.keys(Canvas.KEY_NUM8);
        assertEquals(1, g.helpLayout[11]);
        for (int i = 0; i < last + 5; i++) p.keys(Canvas.KEY_NUM8);
        assertEquals(last, g.helpLayout[11]); // stops at the last screenful
        p.keys(Canvas.KEY_NUM2);
        assertEquals(last - 1, g.helpLayout[11]);
        p.keys(Canvas.KEY_NUM5);
        assertEquals(1, g.screenState);

        p.choose("04");
        assertEquals(2, g.screenState);
        p.keys(Canvas.KEY_NUM8);
        // The about page may fit one screen. One press of 8 reaches 1 only when aboutLayout[2] is
        // positive.
        assertEquals(g.aboutLayout[2] > 0 ? 1 : 0, g.aboutLayout[11]);
        p.keys(Canvas.KEY_NUM2, Canvas.KEY_NUM2);
        assertEquals(0, g.aboutLayout[11]);
        p.keys(Canvas.KEY_NUM5);
        assertEquals(1, g.screenState);
    }

    @Test
    public void exitFromTheMenuCallsNotifyDestroyedAndStopsTheLoop() throws Exception {
        BananaGame g = boot();
        p.choose("06");
        p.waitExited();
        // After the exit the screen state is still the menu's 1.
        assertEquals(1, g.screenState);
    }

    @Test
    public void code1478StopsTheClockAndKeyZeroCostsNoLife() throws Exception {
        final BananaGame g = boot();
        // Code 1478 keeps the clock at 120 after 1.3 s, and key 0 still clears the board but
        // leaves lives at 5.
        p.keys('1', '4', '7', '8');
        assertTrue(g.code1478Entered);
        p.newGame();
        Thread.sleep(1300);
        assertEquals(120, g.timer);
        p.keys(Canvas.KEY_NUM0);
        assertEquals(98, g.playState);
        p.waitPlay();
        assertEquals(5, g.lives);
    }

    @Test
    public void code1479StopsTheClock() throws Exception {
        final BananaGame g = boot();
        // The leading 6 does not stop 1479 from registering. Only code1479Entered is set, and it
        // also keeps the clock at 120.
        p.keys('6', '1', '4', '7', '9');
        assertTrue(g.code1479Entered);
        assertFalse(g.code1478Entered);
        p.newGame();
        Thread.sleep(1300);
        assertEquals(120, g.timer);
    }
}
