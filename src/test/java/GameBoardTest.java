/*
 * Checks GameBoard's match rules on 8x8 boards built from short strings, where filler cells
 * alternate kinds so that only the tiles a test places can line up. game() wraps such a board with
 * a fixed grid and a counts array that the test reads back afterwards. Expected scores come from
 * band() times the combo step. Expected runs, removals and drop targets come from a small
 * independent oracle (runsThrough, makesLine, swapped), which checkSwap compares with swapTiles
 * for every swap on boards dealt by fillBoard.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The board rules the play jobs rest on: scoring bands, match detection and removal, drop
 * targets and the initial fill.
 */
public class GameBoardTest {

    /**
     * Only entries 2 and 4 are read here, through the expected targetY of a removed tile,
     * HEADER[2] - (HEADER[4] + GAP) * dropCount; for one row that is 40 - 19 * 1 = 21.
     */
    static final short[] HEADER = {17, 12, 40, 20, 20};
    static final int GAP = -1;

    /** A board from 8 rows of 8 chars: '0'..'9' and 'a'..'e' are kinds 0..14, '.' a filler. */
    static GameState[][] board(String... rows) {
        GameState[][] b = new GameState[8][8];
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                b[r][c] = new GameState();
                // Rows past the given strings are all filler, so board() with no arguments has no
                // run at all; (0,0) gets 6, (0,1) 7, (1,0) 8 and (1,1) 9.
                char ch = r < rows.length ? rows[r].charAt(c) : '.';
                // fillers alternate 6/7 or 8/9 along rows and columns, so they form no run
                b[r][c].kind = (byte) (ch == '.' ? 6 + (r % 2) * 2 + (c % 2) : Character.digit(ch, 16));
            }
        }
        return b;
    }

    /**
     * Tests that pass their own counts array read it back directly, so they expect GameBoard to
     * add removed tiles into that same array.
     */
    static GameBoard game(int level, GameState[][] b, byte[] counts) {
        LevelData ld = new LevelData(null, false);
        ld.grid = HEADER;
        return new GameBoard(b, null, level, ld, GAP, counts);
    }

    /** Base points of a run by level band, kind and length (DATA.md / GameBoard.queueScore). */
    static int band(int level, int kind, int len) {
        // Lengths 3, 4 and 5 map to indexes 0, 1 and 2, and longer runs score as 5, so a run of 7
        // gives min(7, 5) - 3 = 2.
        int i = Math.min(len, 5) - 3;
        int[] v;
        // Bands are levels 0..2, 3..5 and 6 up; kind 12 has its own row from level 3, and 13 and
        // 14 share 100/200/400. For example, level 4, kind 12 and length 4 give 60.
        if (level < 3) {
            v = kind < 12 ? new int[] {10, 20, 40} : new int[] {30, 60, 120};
        } else if (level < 6) {
            v = kind < 12 ? new int[] {20, 40, 80} : kind == 12 ? new int[] {30, 60, 120} : new int[] {100, 200, 400};
        } else {
            v = kind < 12 ? new int[] {40, 80, 160} : kind == 12 ? new int[] {60, 120, 240} : new int[] {100, 200, 400};
        }
        return v[i];
    }

    @Test
    public void scoringBandsByLevelAndKindAndRunLength() {
        // None of these kinds is a filler kind (6..9), so a placed run never merges with the cells
        // around it.
        int[] kinds = {0, 11, 12, 13, 14};
        for (int level = 0; level < 10; level++) {
            for (int k = 0; k < kinds.length; k++) {
                int kind = kinds[k];
                if (level < 3 && kind > 12) continue; // fillBoard never deals kinds 13/14 there
                for (int len = 3; len <= 5; len++) {
                    GameState[][] b = board();
                    // The orientation flips with the parity of level + len, so each level tries
                    // both directions across its three lengths.
                    boolean vertical = (level + len) % 2 == 0;
                    for (int i = 0; i < len; i++) {
                        (vertical ? b[i][2] : b[2][i]).kind = (byte) kind;
                    }
                    GameBoard gb = game(level, b, new byte[15]);
                    // Arguments go column first: a vertical run in column 2 starts at column 2,
                    // row 0.
                    gb.checkMatches(vertical ? 2 : 0, vertical ? 0 : 2); // from the run's first tile
                    String at = "level " + level + " kind " + kind + " run " + len;
                    assertEquals(at, 1, gb.scoreCount);
                    assertEquals(at, band(level, kind, len), gb.effects[0].points);
                    assertEquals(at, kind, gb.effects[0].kind);
                    assertEquals(at, 5, gb.effects[0].ttl);
                    assertTrue(at, gb.matched);
                    // The count for the run's kind starts at zero, so it must grow by exactly the
                    // run length.
                    assertEquals(at, len, gb.tileCounts[kind]);
                }
            }
        }
    }

    @Test
    public void comboMultiplierGrowsOverBothSwappedTilesAndTheCascade() {
        // Swapping (3,3) right: kind 1 moves to (3,4) and lines up in column 4 (rows 1..3);
        // kind 2 moves to (3,3) and lines up in row 3 (cols 1..3).
        GameState[][] b = board(
                "........",
                "....1...",
                "....1...",
                ".2212...",
                "........",
                "........",
                "........",
                "........");
        GameBoard gb = game(0, b, new byte[15]);
        // The points 10 and then 20 expect each queued run to take the next multiplier step: the
        // base 10 times 1, then times 2.
        gb.comboMultiplier = 1;
        gb.swapTiles(3, 3, 3);
        assertTrue(gb.matched);
        assertEquals(2, gb.scoreCount);
        assertEquals(10, gb.effects[0].points);
        assertEquals(20, gb.effects[1].points);
        // a cascade run in a marked column keeps counting: x3
        b[5][6].kind = 4;
        b[6][6].kind = 4;
        b[7][6].kind = 4;
        gb.markedColumns[6] = true;
        gb.resolveMarked();
        assertTrue(gb.matched);
        assertEquals(3, gb.scoreCount);
        assertEquals(30, gb.effects[2].points);
        assertFalse(gb.markedColumns[6]);
        // a long cascade before the next swap fills the 20 popups and drops the rest
        for (int i = 0; i < 20; i++) {
            for (int r = 5; r <= 7; r++) b[r][6].present = true;
            gb.markedColumns[6] = true;
            gb.resolveMarked();
        }
        assertEquals(20, gb.scoreCount);
        assertEquals(200, gb.effects[19].points);
    }

    @Test
    public void fillCellKeepsATileThatFormsNoRun() {
        // a near-match pattern as fillBoard places it: kind 5 at rows 0, 1 and 3 of column 2
        GameState[][] b = board("..5.....", "..5.....", "........", "..5.....");
        // Column first again; row 2 of column 2 is filler kind 6, so the three kind-5 tiles are
        // not contiguous.
        game(0, b, new byte[15]).fillCell(2, 3);
        assertEquals(5, b[3][2].kind);
    }

    @Test
    public void middleTileAndCornerRemoveEachTileOnceAndSetDropTargets() {
        // a run of three checked from its middle tile, and an L of five checked from its corner
        GameState[][] b = board(
                "........",
                ".333....",
                "........",
                "........",
                ".....5..",
                ".....5..",
                "...555..",
                "........");
        byte[] counts = new byte[15];
        counts[5] = 97; // the count stops at 99
        GameBoard gb = game(0, b, counts);
        // Column 2, row 1 is the middle of the run in columns 1..3, and the popup is expected at
        // that checked cell.
        gb.checkMatches(2, 1);
        assertEquals(1, gb.scoreCount);
        assertEquals(10, gb.effects[0].points);
        assertEquals(1, gb.effects[0].row);
        assertEquals(2, gb.effects[0].column);
        assertEquals(3, counts[3]);
        for (int c = 1; c <= 3; c++) {
            assertFalse(b[1][c].present);
            assertEquals(1, b[1][c].dropCount);
            assertEquals(HEADER[2] - (HEADER[4] + GAP), b[1][c].targetY);
            assertEquals(1, b[0][c].dropCount); // the tile above falls one row
            // Only tiles above a removed cell fall, so row 0 drops one row and row 2 below keeps
            // 0.
            assertEquals(999, b[0][c].targetY);
            assertEquals(0, b[2][c].dropCount);
        }
        // Column 5, row 6 is the corner shared by the vertical run in rows 4..6 and the horizontal
        // one in columns 3..5: two runs are queued, yet only 5 tiles go, and 97 + 5 = 102 is
        // capped to 99.
        gb.checkMatches(5, 6);
        assertEquals(3, gb.scoreCount);
        assertEquals(99, counts[5]);
        // column 5 lost rows 4..6: targets 1..3 cells up, the tiles above drop three rows
        int[] seen = new int[4];
        for (int r = 4; r <= 6; r++) {
            assertFalse(b[r][5].present);
            seen[b[r][5].dropCount]++;
            // For dropCount 3 this gives 40 - 19 * 3 = -17.
            assertEquals(HEADER[2] - (HEADER[4] + GAP) * b[r][5].dropCount, b[r][5].targetY);
        }
        assertArrayEquals(new int[] {0, 1, 1, 1}, seen);
        assertEquals(3, gb.columnCounts[5]);
        assertEquals(3, b[0][5].dropCount);
        assertEquals(3, b[3][5].dropCount);
        assertEquals(0, b[7][5].dropCount);
        assertEquals(2, gb.columnCounts[3]); // (1,3) and (6,3)
        // Of the cells removed from column 3, only (6,3) lies below (5,3), so it falls one row.
        assertTrue(b[5][3].present);
        assertEquals(1, b[5][3].dropCount);
    }

    /** Kinds of the board with (r,c) and its neighbour in direction d exchanged. */
    static int[][] swapped(GameState[][] b, int r, int c, int d) {
        // Works on a copy of the kinds and never checks bounds; makesLine tests the neighbour with
        // inside() first, and checkSwap only calls this when a line was found.
        int[][] k = kinds(b);
        int r2 = r + DR[d], c2 = c + DC[d];
        int t = k[r][c];
        k[r][c] = k[r2][c2];
        k[r2][c2] = t;
        return k;
    }

    /**
     * Offsets for direction d as row and column: 0 up, 1 down, 2 left, 3 right.
     */
    static final int[] DR = {-1, 1, 0, 0};
    static final int[] DC = {0, 0, -1, 1};

    /** Runs of 3+ through (r,c): each {kind, length, cells...} as a list of int[]{r,c}. */
    static List<int[]> runsThrough(int[][] k, int r, int c) {
        List<int[]> runs = new ArrayList<int[]>();
        for (int v = 1; v >= 0; v--) { // vertical first, as checkMatches queues them
            // v = 1 steps down rows (dr = 1) and v = 0 steps along columns (dc = 1).
            int dr = v, dc = 1 - v;
            // a counts equal kinds before the cell and z those after it; in a row ".2222..."
            // checked at column 2, a = 1 and z = 2, giving a run of 4 over columns 1..4.
            int a = 0, z = 0;
            while (inside(r - (a + 1) * dr, c - (a + 1) * dc) && k[r - (a + 1) * dr][c - (a + 1) * dc] == k[r][c]) a++;
            while (inside(r + (z + 1) * dr, c + (z + 1) * dc) && k[r + (z + 1) * dr][c + (z + 1) * dc] == k[r][c]) z++;
            if (a + z + 1 >= 3) {
                // Layout: kind, length, then row and column pairs from the low end of the run.
                int[] run = new int[2 + 2 * (a + z + 1)];
                run[0] = k[r][c];
                run[1] = a + z + 1;
                for (int i = -a; i <= z; i++) {
                    run[2 + 2 * (i + a)] = r + i * dr;
                    run[3 + 2 * (i + a)] = c + i * dc;
                }
                runs.add(run);
            }
        }
        return runs;
    }

    static boolean inside(int r, int c) {
        return r >= 0 && r < 8 && c >= 0 && c < 8;
    }

    /** Whether swapping (r,c) with its neighbour in direction d makes a line. */
    static boolean makesLine(GameState[][] b, int r, int c, int d) {
        if (!inside(r + DR[d], c + DC[d])) return false;
        int[][] k = swapped(b, r, c, d);
        // Only runs through the two exchanged cells count, since only they changed.
        return !runsThrough(k, r, c).isEmpty() || !runsThrough(k, r + DR[d], c + DC[d]).isEmpty();
    }

    static int[][] kinds(GameState[][] b) {
        int[][] k = new int[8][8];
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) k[i][j] = b[i][j].kind;
        }
        return k;
    }

    static GameState[][] copy(GameState[][] b) {
        // Only kinds are copied; every other field of the new GameState objects keeps its fresh
        // value.
        GameState[][] n = board();
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) n[i][j].kind = b[i][j].kind;
        }
        return n;
    }

    @Test
    public void everySwapOnDealtBoardsMatchesALineOracle() {
        // 10 levels × 6 boards × 256 swap attempts; requiring more than 60 lines ensures the
        // matching branch of checkSwap actually runs.
        int lines = 0;
        for (int level = 0; level < 10; level++) {
            for (int n = 0; n < 6; n++) {
                GameState[][] dealt = board();
                for (int r = 0; r < 8; r++) {
                    // 99 lies outside every dealt range, so any cell fillBoard skips fails the
                    // range check in the last test.
                    for (int c = 0; c < 8; c++) dealt[r][c].kind = 99;
                }
                game(level, dealt, new byte[15]).fillBoard(level);
                for (int r = 0; r < 8; r++) {
                    for (int c = 0; c < 8; c++) {
                        for (int d = 0; d < 4; d++) {
                            if (checkSwap(level, dealt, r, c, d)) lines++;
                        }
                    }
                }
            }
        }
        assertTrue(lines > 60);
    }

    private static boolean checkSwap(int level, GameState[][] dealt, int r, int c, int d) {
        // A fresh copy per attempt keeps dealt unchanged for the next direction.
        GameState[][] b = copy(dealt);
        byte[] counts = new byte[15];
        GameBoard gb = game(level, b, counts);
        gb.comboMultiplier = 1;
        gb.swapTiles(c, r, d);
        String at = "level " + level + " swap (" + r + "," + c + ") dir " + d;
        boolean line = makesLine(dealt, r, c, d);
        assertEquals(at, line, gb.matched);
        // With no line the board must keep its dealt kinds; with a line the exchanged kinds stay
        // in place.
        int[][] want = line ? swapped(dealt, r, c, d) : kinds(dealt);
        assertArrayEquals(at, want, kinds(b));
        boolean[][] gone = new boolean[8][8];
        int[] tally = new int[15];
        int queued = 0;
        if (line) {
            // Runs through (r,c) come before those through its neighbour, each vertical first, and
            // the i-th is expected at band × (i + 1) because the multiplier starts at 1.
            List<int[]> runs = runsThrough(want, r, c);
            runs.addAll(runsThrough(want, r + DR[d], c + DC[d]));
            for (int i = 0; i < runs.size(); i++) {
                int[] run = runs.get(i);
                assertEquals(at, band(level, run[0], run[1]) * (i + 1), gb.effects[i].points);
                for (int j = 2; j < run.length; j += 2) {
                    // A cell shared by two runs, such as the corner of an L, is tallied once.
                    if (!gone[run[j]][run[j + 1]]) tally[run[0]]++;
                    gone[run[j]][run[j + 1]] = true;
                }
            }
            queued = runs.size();
        }
        assertEquals(at, queued, gb.scoreCount);
        for (int k = 0; k < 15; k++) {
            assertEquals(at + " kind " + k, tally[k], counts[k]);
        }
        for (int col = 0; col < 8; col++) {
            int removed = 0;
            // Walking up from the bottom, removed holds the number of removed cells below, which
            // is each kept tile's expected drop; with rows 7 and 5 removed, row 6 expects 1 and
            // rows 4..0 expect 2.
            for (int row = 7; row >= 0; row--) {
                GameState s = b[row][col];
                assertEquals(at, !gone[row][col], s.present);
                if (gone[row][col]) {
                    removed++;
                    assertEquals(at, HEADER[2] - (HEADER[4] + GAP) * s.dropCount, s.targetY);
                } else {
                    assertEquals(at + " drop at " + row + "," + col, removed, s.dropCount);
                    assertEquals(at, 999, s.targetY);
                }
            }
            assertEquals(at, removed, gb.columnCounts[col]);
        }
        return line;
    }

    @Test
    public void dealtBoardsHaveNoLineAMoveAndTheLevelsKinds() {
        // Levels 0 and 1 deal kinds up to 11, level 2 up to 12, and later levels up to 14.
        int[] maxKind = {11, 11, 12, 14, 14, 14, 14, 14, 14, 14};
        for (int level = 0; level < 10; level++) {
            boolean[] seen = new boolean[15];
            for (int n = 0; n < 40; n++) {
                GameState[][] b = board();
                for (int r = 0; r < 8; r++) {
                    for (int c = 0; c < 8; c++) b[r][c].kind = 99;
                }
                game(level, b, new byte[15]).fillBoard(level);
                boolean move = false;
                int distinct = 0;
                boolean[] used = new boolean[15];
                for (int r = 0; r < 8; r++) {
                    for (int c = 0; c < 8; c++) {
                        int k = b[r][c].kind;
                        assertTrue("level " + level + " kind " + k, k >= 0 && k <= maxKind[level]);
                        if (!used[k]) distinct++;
                        used[k] = true;
                        seen[k] = true;
                        assertTrue("ready-made line at level " + level,
                                runsThrough(kinds(b), r, c).isEmpty());
                        // Only down and right are tried; every neighbouring pair is still covered
                        // once, since an up or left swap equals a down or right swap from the
                        // other cell.
                        move |= makesLine(b, r, c, 1) || makesLine(b, r, c, 3);
                    }
                }
                assertTrue("more than six kinds", distinct <= 6);
                assertTrue("no move on a dealt board at level " + level, move);
            }
            // Over the 40 boards, level 2 must deal kind 12 at least once, and every later level
            // must deal 13 or 14.
            if (level == 2) assertTrue("kind 12 never dealt on level 2", seen[12]);
            if (level > 2) assertTrue("kinds 13/14 never dealt on level " + level, seen[13] || seen[14]);
        }
    }
}
