/*
 * Checks the level-clear rule by calling updateState on a bare BananaGame set to the end of a
 * turn, with a GameBoard carrying chosen tile counts. For each of ten levels, with and without
 * code 1478, the exact goal must clear. Falling one short on a plain kind, or holding a special
 * kind at its strict limit, must not clear. Special kinds must not count as plain ones. Code 1476
 * clears with every count at zero.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cylalio.mobile.wtk.midp20.Midp20Support;

/**
 * The level goals checked when a turn ends (BananaGame.updateState -> checkLevelGoal): the thresholds
 * of DATA.md section 3 per level, and the lower ones of code 1478.
 */
public class LevelGoalsTest {

    // per level: plain kinds needed, their count, and the strict limits for kinds 12, 13, 14
    static final int[][] GOALS = {
        {2, 30, -1, -1, -1}, {4, 30, -1, -1, -1}, {6, 30, 10, -1, -1}, {10, 30, 15, 10, 10},
        {12, 30, 30, 20, 20}, {2, 60, 40, 30, 30}, {4, 60, 50, 40, 40}, {6, 60, 60, 60, 60},
        {12, 60, 80, 80, 80}, {15, 99, -1, -1, -1},
    };

    private BananaGame game;
    private Midp20Support sound;
    private int level;

    /**
     * soundPlayer and levelIndex are statics that screens and these tests overwrite. They are
     * saved here and put back in restore.
     */
    @Before
    public void bareGame() {
        MicroEmuTestSupport.start();
        sound = GameScreen.soundPlayer; // each screen replaces this static
        level = GameScreen.levelIndex;
        game = new BananaGame(null);
        game.sprites = new SpriteRenderer(game);
    }

    @After
    public void restore() {
        GameScreen.soundPlayer = sound;
        GameScreen.levelIndex = level;
    }

    /** Ends a turn at the given level with these counts; true when the level-clear phase starts. */
    private boolean cleared(int lvl, boolean code1478, int[] counts) {
        // The counts are narrowed to bytes, as the board stores them.
        byte[] tally = new byte[15];
        for (int k = 0; k < 15; k++) tally[k] = (byte) counts[k];
        GameScreen.levelIndex = lvl;
        game.code1478Entered = code1478;
        // playState 0, moveState 99 and turnState 1 form the end-of-turn state that updateState
        // resolves. The check below requires turnState to drop to 0.
        game.gameData = new GameBoard(GameBoardTest.board(), null, lvl, null, -1, tally);
        game.playState = 0;
        game.moveState = 99;
        game.turnState = 1;
        game.lastTickTime = System.currentTimeMillis();
        game.updateState();
        assertEquals("turn not ended", 0, game.turnState);
        return game.playState == 98;
    }

    /**
     * The first g[0] kinds get plainMin. Each special with a limit gets limit + 1, just past the
     * strict limit, or the given value. For level index 3 this gives kinds 0..9 at 30, kind 12 at
     * 16, and kinds 13 and 14 at 11.
     */
    private static int[] counts(int[] g, int plainMin, int special) {
        int[] c = new int[15];
        for (int k = 0; k < g[0]; k++) c[k] = plainMin;
        for (int k = 0; k < 3; k++) {
            if (g[2 + k] >= 0) c[12 + k] = special < 0 ? g[2 + k] + 1 : special;
        }
        return c;
    }

    @Test
    public void eachLevelNeedsItsCountsWithAndWithoutCode1478() {
        for (int lvl = 0; lvl < 10; lvl++) {
            for (int cheat = 0; cheat < 2; cheat++) {
                int[] g = GOALS[lvl].clone();
                if (cheat == 1) {
                    // With 1478 every count goal becomes 5, and each special that has a limit gets
                    // a limit of 5.
                    g[1] = 5;
                    for (int k = 2; k < 5; k++) g[k] = g[k] < 0 ? -1 : 5;
                }
                String at = "level " + lvl + (cheat == 1 ? " with 1478" : "");
                assertEquals(at + " met", true, cleared(lvl, cheat == 1, counts(g, g[1], -1)));
                int[] c = counts(g, g[1], -1);
                // The last required plain kind drops one below its goal.
                c[g[0] - 1]--;
                assertEquals(at + " one kind short", false, cleared(lvl, cheat == 1, c));
                for (int k = 0; k < 3; k++) {
                    if (g[2 + k] < 0) continue;
                    c = counts(g, g[1], -1);
                    c[12 + k] = g[2 + k];
                    assertEquals(at + " kind " + (12 + k) + " at its limit", false, cleared(lvl, cheat == 1, c));
                }
                if (g[2] >= 0) { // kinds 12..14 are not counted as plain kinds
                    // Specials are set to at least 99 while one plain kind drops to zero, so
                    // clearing would mean specials counted as plain kinds.
                    c = counts(g, g[1], Math.max(g[1], 99));
                    c[g[0] - 1] = 0;
                    assertEquals(at + " specials as plain", false, cleared(lvl, cheat == 1, c));
                }
            }
        }
        // Code 1476 must clear level index 4 even with no tiles counted.
        game.code1476Entered = true;
        assertEquals("code 1476", true, cleared(4, false, new int[15]));
    }
}
