/*
 * Keeps the rules of an 8x8 tile board whose cells are read as board[row][col] while the methods
 * take (col, row). fillBoard draws six tile kinds for the level, sets the spawn weights, seeds a
 * few near-runs and fills the remaining empty cells through fillCell, so no newly filled cell
 * completes a run of three. swapTiles tests a move with formsMatch, exchanges the two kinds only
 * when one of them lines up a run, and then calls checkMatches on both cells. checkMatches queues
 * score effects through queueScore and clears runs through removeRun, which tallies each tile and
 * gives it a drop target with markRun. resolveMarked reruns checkMatches over flagged columns, and
 * randomizeCell draws a fresh kind for one cell.
 */
import cylalio.mobile.Rng;

/**
 * Board logic for the match-three game.
 *
 * Handles swap checks, match detection, scoring, removal bookkeeping and
 * random tile generation for the 8x8 board.
 */
public final class GameBoard {

    /* ========================= REFERENCES & CONFIG ========================= */

    private GameState[][] board;
    /**
     * grid[2] and grid[4] feed the drop targets computed in markRun.
     */
    public LevelData levelData;
    /**
     * Added to grid[4] to give the spacing between stacked drop targets in markRun.
     */
    public int tileGap;

    /* ========================= BOARD STATE ========================= */

    private int level;
    /**
     * Per column, the number of cells given a drop target, as last written by markRun.
     */
    public byte[] columnCounts;
    /**
     * Columns that resolveMarked rescans; it clears every entry as it goes.
     */
    public boolean[] markedColumns;
    /**
     * Multiplies each queued score; starts at 1 and grows by one for each scored run whose cell is
     * still present.
     */
    public int comboMultiplier;
    /**
     * One row of six drawn tile kinds per level; 99 marks an undrawn slot, which no drawn kind (0
     * to 14) can equal.
     */
    private byte[][] levelTileKinds;
    /**
     * Fifteen slots picked uniformly at random; the value in a slot (1 to 4) selects a plain tile
     * or kind 12, 13 or 14, so each group's chance is its share of the slots.
     */
    private byte[] spawnWeights;
    /**
     * Number of effects slots filled since the last swap; swapTiles sets it to 0 and queueScore
     * stops adding at effects.length.
     */
    public byte scoreCount;
    /**
     * Per-kind removal tally, shared with the caller that passed it to the constructor.
     */
    public byte[] tileCounts;
    /**
     * Fixed pool of score effects; entries at or past scoreCount keep values from earlier swaps.
     */
    public ScoreState[] effects;
    /**
     * Set when checkMatches removes a run; swapTiles and resolveMarked clear it first, so
     * afterwards it tells whether that call removed anything.
     */
    public boolean matched = false;

    /**
     * Builds fresh per-board state and then keeps the references given. tileTally is kept as the
     * same array, so tallies land in the caller's array. With ten rows in levelTileKinds, level
     * must be 0 to 9. spawnWeights stays all zero until fillBoard calls initSpawnWeights, so the
     * weighted draw helpers depend on fillBoard having run first.
     */
    public GameBoard(GameState[][] board, boolean[][] cellFlags, int level, LevelData levelData, int tileGap, byte[] tileTally) {
        this.columnCounts = new byte[8];
        this.markedColumns = new boolean[8];
        this.comboMultiplier = 1;
        this.levelTileKinds = new byte[][]{{99, 99, 99, 99, 99, 99}, {99, 99, 99, 99, 99, 99}, {99, 99, 99, 99, 99, 99}, {99, 99, 99, 99, 99, 99}, {99, 99, 99, 99, 99, 99}, {99, 99, 99, 99, 99, 99}, {99, 99, 99, 99, 99, 99}, {99, 99, 99, 99, 99, 99}, {99, 99, 99, 99, 99, 99}, {99, 99, 99, 99, 99, 99}};
        this.spawnWeights = new byte[15];
        this.level = 0;
        this.effects = new ScoreState[20];
        this.scoreCount = 0;
        this.board = board;
        this.level = level;
        this.levelData = levelData;
        this.tileGap = tileGap;
        this.tileCounts = tileTally;
        this.effects = null;
        this.effects = new ScoreState[20];
        // Each of the 20 slots gets its own ScoreState, which queueScore then overwrites in place.
        for (int idx = 0; idx < this.effects.length; idx++) {
            this.effects[idx] = new ScoreState();
        }
    }

    /* ========================= SCORING ========================= */

    private void queueScore(int x, int y, int run) {
        // run arrives as the number of matching neighbours, so adding one gives the run length;
        // callers only pass 2 or more, so the shortest length seen here is 3.
        run++;
        // The length becomes base points from a table keyed by level band (0-2, 3-5, 6-9) and by
        // kind group (below 12, exactly 12, above 12); in every row, going from 3 to 4 to 5 or
        // more tiles doubles the value.
        if (this.level < 3) {
            if (this.board[y][x].kind < 12) {
                if (run <= 3) {
                    run = 10;
                }
                else if (run == 4) {
                    run = 20;
                }
                else if (run >= 5) {
                    run = 40;
                }
            }
            else if (this.board[y][x].kind == 12) {
                if (run <= 3) {
                    run = 30;
                }
                else if (run == 4) {
                    run = 60;
                }
                else if (run >= 5) {
                    run = 120;
                }
            }
        }
        else if (this.level > 2 && this.level < 6) {
            if (this.board[y][x].kind < 12) {
                if (run <= 3) {
                    run = 20;
                }
                else if (run == 4) {
                    run = 40;
                }
                else if (run >= 5) {
                    run = 80;
                }
            }
            else if (this.board[y][x].kind == 12) {
                if (run <= 3) {
                    run = 30;
                }
                else if (run == 4) {
                    run = 60;
                }
                else if (run >= 5) {
                    run = 120;
                }
            }
            else if (this.board[y][x].kind > 12) {
                if (run <= 3) {
                    run = 100;
                }
                else if (run == 4) {
                    run = 200;
                }
                else if (run >= 5) {
                    run = 400;
                }
            }
        }
        else if (this.level > 5 && this.level < 10) {
            if (this.board[y][x].kind < 12) {
                if (run <= 3) {
                    run = 40;
                }
                else if (run == 4) {
                    run = 80;
                }
                else if (run >= 5) {
                    run = 160;
                }
            }
            else if (this.board[y][x].kind == 12) {
                if (run <= 3) {
                    run = 60;
                }
                else if (run == 4) {
                    run = 120;
                }
                else if (run >= 5) {
                    run = 240;
                }
            }
            else if (this.board[y][x].kind > 12) {
                if (run <= 3) {
                    run = 100;
                }
                else if (run == 4) {
                    run = 200;
                }
                else if (run >= 5) {
                    run = 400;
                }
            }
        }
        // Example: level 4, kind 12, three matching neighbours gives length 4, base 60, and with
        // comboMultiplier 2 the effect gets 120 points.
        int points = run * this.comboMultiplier;

        // Only a cell still present records an effect and raises the multiplier, so a run found
        // again after its removal scores nothing. The multiplier still grows when all 20 slots are
        // full.
        if (this.board[y][x].present && this.board[y][x].kind < 99) {
            if (this.scoreCount < this.effects.length) {
                this.effects[this.scoreCount].row = y;
                this.effects[this.scoreCount].column = x;
                this.effects[this.scoreCount].ttl = 5;
                this.effects[this.scoreCount].offsetY = 0;
                this.effects[this.scoreCount].points = points;
                this.effects[this.scoreCount].kind = this.board[y][x].kind;
                this.scoreCount++;
            }
            this.comboMultiplier++;
        }
    }

    /**
     * Counts a removed tile by kind into the caller's tileCounts, which needs at least 15 entries.
     * Inactive cells are skipped so a tile is counted once, and each count stops at 99.
     */
    private void tallyTile(int col, int row) {
        if (row >= 0 && row < 8 && col >= 0 && col < 8) {
            if (this.board[row][col].present) {
                if (this.board[row][col].kind < 15 && this.tileCounts[this.board[row][col].kind] < 99) {
                    byte[] tally = this.tileCounts;
                    byte kind = this.board[row][col].kind;
                    tally[kind] = (byte)(tally[kind] + 1);
                }
            }
        }
    }

    /* ========================= SWAP & MATCH FLOW ========================= */

    public final void swapTiles(int col, int row, int direction) {
        // direction 0 moves the tile up (row - 1), 1 down (row + 1), 2 left (col - 1) and 3 right
        // (col + 1). The early returns refuse a move off the board and leave matched false and
        // scoreCount unchanged.
        int checkDir = direction;
        int checkCol = col;
        int checkRow = row;
        boolean makesMatch;
        this.matched = false;
        if (direction == 0 && row <= 0) {
            return;
        }
        if (direction == 1 && row >= 7) {
            return;
        }
        else if (direction == 2 && col <= 0) {
            return;
        }
        else if (direction == 3 && col >= 7) {
            return;
        }
        makesMatch = formsMatch(checkCol, checkRow, checkDir);
        // The effect queue restarts for every on-board swap, whether or not it matches.
        this.scoreCount = 0;
        if (!makesMatch) { // the moved tile makes no match, so check the neighbour moving the opposite way
            // The neighbour sits in the target cell and is tested moving back into (col, row); the
            // early returns above already keep this bound, so it is always one cell over.
            if (direction == 0) {
                if (checkRow > 0) {
                    checkRow--;
                }
                checkDir = 1;
            }
            else if (direction == 1) {
                if (checkRow < 7) {
                    checkRow++;
                }
                checkDir = 0;
            }
            else if (direction == 2) {
                if (checkCol > 0) {
                    checkCol--;
                }
                checkDir = 3;
            }
            else if (direction == 3) {
                if (checkCol < 7) {
                    checkCol++;
                }
                checkDir = 2;
            }
            makesMatch = formsMatch(checkCol, checkRow, checkDir);
        }
        // Only kinds are exchanged; present flags and drop state stay with the cells. If neither
        // tile forms a match, the board is left unchanged. Both cells are checked afterwards since
        // either may now finish a run.
        if (makesMatch) {
            byte movedKind = this.board[row][col].kind;

            if (direction == 0) {
                this.board[row][col].kind = this.board[row - 1][col].kind;
                this.board[row - 1][col].kind = movedKind;
                checkMatches(col, row);
                checkMatches(col, row - 1);
            }
            else if (direction == 1) {
                this.board[row][col].kind = this.board[row + 1][col].kind;
                this.board[row + 1][col].kind = movedKind;
                checkMatches(col, row);
                checkMatches(col, row + 1);
            }
            else if (direction == 2) {
                this.board[row][col].kind = this.board[row][col - 1].kind;
                this.board[row][col - 1].kind = movedKind;
                checkMatches(col, row);
                checkMatches(col - 1, row);
            }
            else if (direction == 3) {
                this.board[row][col].kind = this.board[row][col + 1].kind;
                this.board[row][col + 1].kind = movedKind;
                checkMatches(col, row);
                checkMatches(col + 1, row);
            }
        }
    }

    // Gives a removed cell its target y from the number of unremoved cells in its
    // column; unmarked cells above it get one more drop step.
    private void markRun(int col, int row) {
        int nCount = 1;
        // 999 in targetY is the unmarked state; markRun is the only writer of targetY in this
        // class and never writes 999 back.
        if (this.board[row][col].targetY == 999) {
            // nCount ends as one plus the cells of this column already marked, so the n-th cell
            // marked in a column gets nCount n whatever its row.
            int otherRow = 0;
            while (true) {
                if (otherRow < 8) {

                    if (row != otherRow) {
                        if (this.board[otherRow][col].targetY != 999) {
                            nCount++;
                        }
                    }
                }
                else {
                    break;
                }
                otherRow++;
            }
            // Every still-unmarked cell above has one more marked cell below it, so its dropCount
            // grows by one.
            int aboveRow = row - 1;
            while (true) {
                if (aboveRow >= 0) {
                    if (this.board[aboveRow][col].targetY == 999) {
                        this.board[aboveRow][col].dropCount++;
                    }
                }
                else {
                    break;
                }
                aboveRow--;
            }

            // Example with grid[2] = 300, grid[4] = 20 and tileGap = 2: the third cell
            // marked in a column gets 300 - 22 * 3 = 234.
            this.board[row][col].targetY = this.levelData.grid[2] - (this.levelData.grid[4] + this.tileGap) * nCount;
            // The same count goes into the cell's dropCount and into columnCounts; since nCount
            // rises with each mark, columnCounts[col] ends at the number of marked cells in that
            // column.
            this.board[row][col].dropCount = (byte)nCount;
            this.columnCounts[col] = (byte)nCount;
        }
    }

    /**
     * Turns the kind groups seen by fillBoard into slot values: flags[0] sets all 15 slots to 1,
     * then flags[1] takes slots 3 and 6 for kind 12, flags[2] slot 2 for kind 13 and flags[3] slot
     * 5 for kind 14. With all four set, a draw gives a plain kind 11 times in 15, kind 12 twice,
     * and 13 and 14 once each. Without flags[0], untouched slots keep their earlier values, which
     * start at 0.
     */
    private void initSpawnWeights(boolean[] flags) {
        if (flags[0]) {
            int nIdx = 0;
            while (true) {
                if (nIdx < this.spawnWeights.length) {
                    this.spawnWeights[nIdx] = 1;
                }
                else {
                    break;
                }
                nIdx++;
            }
        }
        if (flags[1]) {
            this.spawnWeights[3] = 2;
            this.spawnWeights[6] = 2;
        }
        if (flags[2]) {
            this.spawnWeights[2] = 3;
        }
        if (flags[3]) {
            this.spawnWeights[5] = 4;
        }
    }

    /**
     * Keeps the kind already in the cell unless it would complete a run of three with the current
     * neighbours; then it draws replacements until one does not. The six tests cover the cell at
     * either end of a vertical or horizontal triple and in the middle of one. Off-board positions
     * get the distinct values 91 to 98, which never equal each other or any kind drawn here (0 to
     * 14), so a missing neighbour never completes a run.
     */
    public final void fillCell(int col, int row) {
        byte tile = this.board[row][col].kind;
        byte above1 = 91;
        byte below1 = 92;
        byte left1 = 93;
        byte right1 = 94;
        byte above2 = 95;
        byte below2 = 96;
        byte left2 = 97;
        byte right2 = 98;
        int checkAbove = 99;
        int checkBelow = 99;
        int checkLeft = 99;
        int checkRight = 99;
        int checkVertical = 99;
        int checkHorizontal = 99;
        if (col > 0) {
            left1 = this.board[row][col - 1].kind;
            left2 = col > 1 ? this.board[row][col - 2].kind : left2;
        }
        if (col < 7) {
            right1 = this.board[row][col + 1].kind;
            right2 = col < 6 ? this.board[row][col + 2].kind : right2;
        }
        if (row > 0) {
            above1 = this.board[row - 1][col].kind;
            above2 = row > 1 ? this.board[row - 2][col].kind : above2;
        }
        if (row < 7) {
            below1 = this.board[row + 1][col].kind;
            below2 = row < 6 ? this.board[row + 2][col].kind : below2;
        }

        if (tile == above1 && tile == above2) {
            checkAbove = 0;
        }
        if (tile == below1 && tile == below2) {
            checkBelow = 0;
        }
        if (tile == left1 && tile == left2) {
            checkLeft = 0;
        }
        if (tile == right1 && tile == right2) {
            checkRight = 0;
        }
        if (tile == above1 && tile == below1) {
            checkVertical = 0;
        }
        if (tile == left1 && tile == right1) {
            checkHorizontal = 0;
        }
        if (checkAbove == 0 || checkBelow == 0 || checkLeft == 0 || checkRight == 0 || checkVertical == 0 || checkHorizontal == 0) {
            boolean redrawing = true;
            byte newKind = 0;
            // Draw new tiles until one forms no run of three with its neighbours.
            while (redrawing) {
                int recheckAbove = 99;
                int recheckBelow = 99;
                int recheckLeft = 99;
                int recheckRight = 99;
                int recheckVertical = 99;
                int recheckHorizontal = 99;
                // Each pass draws from the spawn weights exactly as randomTileKind does and tests
                // the new kind against the neighbour values read before the loop.
                byte weight = this.spawnWeights[Rng.nextInt(this.spawnWeights.length)];

                if (weight == 1) {
                    newKind = this.levelTileKinds[this.level][Rng.nextInt(this.levelTileKinds[this.level].length)];
                    // Weight 1 means a plain tile, so level kinds of 12 and above are redrawn
                    // until a kind below 12 comes up.
                    while (newKind > 11) {
                        newKind = this.levelTileKinds[this.level][Rng.nextInt(this.levelTileKinds[this.level].length)];
                    }
                }
                else if (weight == 2) {
                    newKind = 12;
                }
                else if (weight == 3) {
                    newKind = 13;
                }
                else if (weight == 4) {
                    newKind = 14;
                }

                tile = newKind;
                if (tile == above1 && tile == above2) {
                    recheckAbove = 0;
                }
                if (tile == below1 && tile == below2) {
                    recheckBelow = 0;
                }
                if (tile == left1 && tile == left2) {
                    recheckLeft = 0;
                }
                if (tile == right1 && tile == right2) {
                    recheckRight = 0;
                }
                if (tile == above1 && tile == below1) {
                    recheckVertical = 0;
                }
                if (tile == left1 && tile == right1) {
                    recheckHorizontal = 0;
                }

                if (recheckAbove == 0 || recheckBelow == 0 || recheckLeft == 0 || recheckRight == 0 || recheckVertical == 0 || recheckHorizontal == 0) {

                }
                else {
                    redrawing = false;
                }
            }
            // Only the accepted draw is written back; when the original kind passed every test,
            // the cell is left unchanged.
            this.board[row][col].kind = newKind;
        }
    }

    // Whether the tile at (col, row), moved one cell in the given direction, lines up three of a kind.
    private boolean formsMatch(int col, int row, int direction) {
        // Off-board cells keep the distinct values 89 to 96, so a pair involving a missing cell
        // never matches. The tests read the board before the swap and look only at cells around
        // the destination, never at the origin, which after the swap holds the other tile.
        int lowNeighbor = 90;
        int highNeighbor = 89;
        int highSide1 = 95;
        int highSide2 = 96;
        int ahead1 = 91;
        int ahead2 = 92;
        int lowSide1 = 93;
        int lowSide2 = 94;
        boolean found = false;
        byte tile = this.board[row][col].kind;
        // The destination is one step over; ahead1 and ahead2 are the two cells beyond it, lowSide
        // and highSide the two cells on each side of it across the move, and lowNeighbor and
        // highNeighbor the cells directly either side, which catch the tile landing in the middle
        // of a run.
        if (direction == 0) {
            // row > 2 keeps row - 3 on the board; otherwise the ahead pair keeps its off-board
            // values.
            if (row > 2) {
                ahead1 = this.board[row - 2][col].kind;
                ahead2 = this.board[row - 3][col].kind;
            }
            if (row > 0) {
                if (col >= 2) {
                    lowSide1 = this.board[row - 1][col - 1].kind;
                    lowSide2 = this.board[row - 1][col - 2].kind;
                }
                if (col <= 5) {
                    highSide1 = this.board[row - 1][col + 1].kind;
                    highSide2 = this.board[row - 1][col + 2].kind;
                }
                if (col > 0) {
                    lowNeighbor = this.board[row - 1][col - 1].kind;
                }
                if (col < 7) {
                    highNeighbor = this.board[row - 1][col + 1].kind;
                }
            }
        }
        else if (direction == 1) {
            if (row < 5) {
                ahead1 = this.board[row + 2][col].kind;
                ahead2 = this.board[row + 3][col].kind;
            }
            if (row < 7) {
                if (col >= 2) {
                    lowSide1 = this.board[row + 1][col - 1].kind;
                    lowSide2 = this.board[row + 1][col - 2].kind;
                }
                if (col <= 5) {
                    highSide1 = this.board[row + 1][col + 1].kind;
                    highSide2 = this.board[row + 1][col + 2].kind;
                }
                if (col > 0) {
                    lowNeighbor = this.board[row + 1][col - 1].kind;
                }
                if (col < 7) {
                    highNeighbor = this.board[row + 1][col + 1].kind;
                }
            }
        }
        else if (direction == 2) {
            if (col > 2) {
                ahead1 = this.board[row][col - 2].kind;
                ahead2 = this.board[row][col - 3].kind;
            }
            if (col > 0) {
                if (row >= 2) {
                    lowSide1 = this.board[row - 1][col - 1].kind;
                    lowSide2 = this.board[row - 2][col - 1].kind;
                }
                if (row <= 5) {
                    highSide1 = this.board[row + 1][col - 1].kind;
                    highSide2 = this.board[row + 2][col - 1].kind;
                }
                if (row > 0) {
                    lowNeighbor = this.board[row - 1][col - 1].kind;
                }
                if (row < 7) {
                    highNeighbor = this.board[row + 1][col - 1].kind;
                }
            }
        }
        else if (direction == 3) {
            if (col < 5) {
                ahead1 = this.board[row][col + 2].kind;
                ahead2 = this.board[row][col + 3].kind;
            }
            if (col < 7) {
                if (row >= 2) {
                    lowSide1 = this.board[row - 1][col + 1].kind;
                    lowSide2 = this.board[row - 2][col + 1].kind;
                }
                if (row <= 5) {
                    highSide1 = this.board[row + 1][col + 1].kind;
                    highSide2 = this.board[row + 2][col + 1].kind;
                }
                if (row > 0) {
                    lowNeighbor = this.board[row - 1][col + 1].kind;
                }
                if (row < 7) {
                    highNeighbor = this.board[row + 1][col + 1].kind;
                }
            }
        }
        // Example: kind 4 at column 3, row 5 moving up lands on row 4; if rows 3 and 2 of column 3
        // both hold 4, checkAhead becomes 0 and the move counts as a match.
        int checkAhead = 99;
        int checkLowSide = 99;
        int checkHighSide = 99;
        int checkAcross = 99;
        if (tile == ahead1 && tile == ahead2) {
            checkAhead = 0;
        }
        if (tile == lowSide1 && tile == lowSide2) {
            checkLowSide = 0;
        }
        if (tile == highSide1 && tile == highSide2) {
            checkHighSide = 0;
        }
        if (tile == lowNeighbor && tile == highNeighbor) {
            checkAcross = 0;
        }

        if (checkAhead == 0 || checkLowSide == 0 || checkHighSide == 0 || checkAcross == 0) {
            found = true;
        }
        return found;
    }

    /**
     * Runs checkMatches on all eight rows of each column flagged in markedColumns and clears every
     * flag, so each flag triggers one rescan. Removed cells keep their kind, so a later row can
     * find a run already removed; queueScore, tallyTile and markRun ignore removed or marked
     * cells, so the repeat adds no effects or tallies, though matched is still set.
     */
    public final void resolveMarked() {
        this.matched = false;
        int nCol = 0;
        while (nCol < this.markedColumns.length) {
            int nRow = 0;
            while (nRow < 8) {
                if (this.markedColumns[nCol]) {
                    checkMatches(nCol, nRow);
                }
                nRow++;
            }
            this.markedColumns[nCol] = false;
            nCol++;
        }
    }

    /**
     * Counts same-kind cells in an unbroken line from the tile in each of the four directions,
     * queues a score for each line of three or more, then removes those lines. Scoring comes first
     * because queueScore only records an effect for a cell that is still present.
     */
    public final void checkMatches(int col, int row) {
        byte tile = this.board[row][col].kind;
        int nUp = 0;
        int nDown = 0;
        int nLeft = 0;
        int nRight = 0;
        int nDir = 0;
        while (nDir < 4) {
            // Inside the switch, break only leaves the switch, so a match moves on to the next
            // step; setting nStep to 9 is what ends the walk at another kind or the edge.
            for (int nStep = 1; nStep <= 8; nStep++) {
                switch (nDir) {
                    case 0: {
                        if (row - nStep >= 0) {
                            if (tile == this.board[row - nStep][col].kind) { nUp++; break; }
                            nStep = 9;
                            break;
                        }
                        nStep = 9;
                        break;
                    }
                    case 1: {
                        if (row + nStep <= 7) {
                            if (tile == this.board[row + nStep][col].kind) { nDown++; break; }
                            nStep = 9;
                            break;
                        }
                        nStep = 9;
                        break;
                    }
                    case 2: {
                        if (col - nStep >= 0) {
                            if (tile == this.board[row][col - nStep].kind) { nLeft++; break; }
                            nStep = 9;
                            break;
                        }
                        nStep = 9;
                        break;
                    }
                    case 3: {
                        if (col + nStep <= 7) {
                            if (tile == this.board[row][col + nStep].kind) { nRight++; break; }
                            nStep = 9;
                            break;
                        }
                        nStep = 9;
                        break;
                    }
                }
            }
            nDir++;
        }

        int totalVertical = nUp + nDown;
        if (totalVertical >= 2) {
            // The effect goes on the neighbour on the longer side, or on the tile when both sides
            // are equal, which for a run of three is always its middle cell. Example: nUp 2, nDown
            // 0 places it at row - 1, the middle of rows row - 2 to row.
            if (nUp > nDown) {
                queueScore(col, row - 1, totalVertical);
            }
            else if (nUp < nDown) {
                queueScore(col, row + 1, totalVertical);
            }
            else {
                queueScore(col, row, totalVertical);
            }
        }

        // A tile in both a vertical and a horizontal run queues two scores, and the second is
        // multiplied by the value the first one raised.
        int totalHorizontal = nLeft + nRight;
        if (totalHorizontal >= 2) {
            if (nLeft > nRight) {
                queueScore(col - 1, row, totalHorizontal);
            }
            else if (nLeft < nRight) {
                queueScore(col + 1, row, totalHorizontal);
            }
            else {
                queueScore(col, row, totalHorizontal);
            }
        }

        // A side with two or more matches is removed on its own, and each such removeRun also
        // removes the tile itself.
        if (nUp >= 2) {
            this.matched = true;
            removeRun(col, row, 0);
        }
        if (nDown >= 2) {
            this.matched = true;
            removeRun(col, row, 1);
        }
        if (nLeft >= 2) {
            this.matched = true;
            removeRun(col, row, 2);
        }
        if (nRight >= 2) {
            this.matched = true;
            removeRun(col, row, 3);
        }
        // && binds tighter than ||, so this holds when both sides have at least one match and one
        // side has exactly one, as when the tile is the middle of three. Example: nLeft 1, nRight
        // 3 had its right side removed above, and only the left cell is walked here.
        if (nRight >= 1 && nLeft == 1 || nRight == 1 && nLeft >= 1) {
            this.matched = true;

            // The tile sits inside a horizontal run: remove the one-tile side(s).
            if (nLeft == 1) {
                removeRun(col, row, 2);
            }
            if (nRight == 1) {
                removeRun(col, row, 3);
            }
        }
        if (nUp >= 1 && nDown == 1 || nUp == 1 && nDown >= 1) {
            this.matched = true;

            // The tile sits inside a vertical run: remove the one-tile side(s).
            if (nUp == 1) {
                removeRun(col, row, 0);
            }
            if (nDown == 1) {
                removeRun(col, row, 1);
            }
        }
    }

    /**
     * Walks from the tile in one direction, tallying, marking and deactivating each cell of the
     * same kind until another kind or the edge. The walk compares kinds, not present flags, since
     * deactivation leaves the kind in place. The origin is tallied first and deactivated last.
     * When checkMatches calls this more than once for one tile, only the first call counts the
     * origin, because tallyTile skips inactive cells and markRun skips cells that already have a
     * target.
     */
    private void removeRun(int col, int row, int direction) {
        byte neighborKind = 0;
        byte tile = this.board[row][col].kind;
        tallyTile(col, row);
        markRun(col, row);

        switch (direction) {
            case 0: { // UP
                int nStep = 1;
                while (nStep <= 8 && row - nStep >= 0) {
                    neighborKind = this.board[row - nStep][col].kind;
                    if (neighborKind != tile) break;
                    // Tallied before present is cleared, because tallyTile ignores inactive cells.
                    tallyTile(col, row - nStep);
                    this.board[row - nStep][col].present = false;
                    markRun(col, row - nStep);
                    nStep++;
                }
                break;
            }
            case 1: { // DOWN
                int nStep = 1;
                while (nStep <= 8 && row + nStep <= 7) {
                    neighborKind = this.board[row + nStep][col].kind;
                    if (neighborKind != tile) break;
                    tallyTile(col, row + nStep);
                    this.board[row + nStep][col].present = false;
                    markRun(col, row + nStep);
                    nStep++;
                }
                break;
            }
            case 2: { // LEFT
                int nStep = 1;
                while (nStep <= 8 && col - nStep >= 0) {
                    neighborKind = this.board[row][col - nStep].kind;
                    if (neighborKind != tile) break;
                    tallyTile(col - nStep, row);
                    this.board[row][col - nStep].present = false;
                    markRun(col - nStep, row);
                    nStep++;
                }
                break;
            }
            case 3: { // RIGHT
                int nStep = 1;
                while (nStep <= 8 && col + nStep <= 7) {
                    neighborKind = this.board[row][col + nStep].kind;
                    if (neighborKind != tile) break;
                    tallyTile(col + nStep, row);
                    this.board[row][col + nStep].present = false;
                    markRun(col + nStep, row);
                    nStep++;
                }
                break;
            }
        }

        this.board[row][col].present = false;
    }

    /* ========================= BOARD FILL ========================= */

    public final void fillBoard(int stage) {
        // Prepares the level's kinds and spawn weights, then fills the board in two passes: a few
        // seeded near-runs, then every remaining empty cell. Cells to fill must hold 99 on entry;
        // cells already holding a kind are left as they are.
        byte fillKind = 0;
        boolean searching = true;
        boolean drawing = true;
        int slotIndex = -1;
        boolean[] activeTypes = new boolean[4];

        // Draw six distinct tile kinds for this level.
        while (drawing) {
            int kind;
            // Levels 0 and 1 draw from kinds 0 to 11, level 2 adds kind 12, and later levels add
            // 13 and 14.
            if (this.level < 2) {
                kind = Rng.nextInt(12);
            } else if (this.level == 2) {
                kind = Rng.nextInt(13);
            } else {
                kind = Rng.nextInt(15);
            }

            int ri = 0;
            // A draw already in the row is thrown away, so the loop keeps drawing until six
            // different kinds fill slots 0 to 5.
            for (; ri < 6; ri++) {
                if (this.levelTileKinds[this.level][ri] == kind) {
                    break;
                }
            }
            if (ri >= 6) {
                slotIndex++;
                this.levelTileKinds[this.level][slotIndex] = (byte)kind;
                // activeTypes records which kind groups were drawn, and initSpawnWeights gives
                // slots only to those groups; weight 1 thus appears only when a plain kind is in
                // the row, which lets the redraw loops end.
                if (kind < 12) {
                    activeTypes[0] = true;
                }
                if (kind == 12) {
                    activeTypes[1] = true;
                }
                if (kind == 13) {
                    activeTypes[2] = true;
                }
                if (kind == 14) {
                    activeTypes[3] = true;
                }
            }

            if (slotIndex >= 5) {
                drawing = false;
            }
        }

        initSpawnWeights(activeTypes);

        // nextInt(5) yields 0 to 4, and 0 and 1 become 3, so two seeds are placed with chance 1/5,
        // three with 3/5 and four with 1/5.
        int nPatterns = Rng.nextInt(5);
        if (nPatterns < 2) {
            nPatterns = 3;
        }

        // Place three tiles of one kind on empty cells, the third one cell apart.
        for (int nPattern = 0; nPattern < nPatterns; nPattern++) {
            while (searching) {
                // Origins stay in 0 to 4 so the third tile, three cells on, still lands inside the
                // board at index 7 or less.
                int nCol = Rng.nextInt(5);
                int nRow = Rng.nextInt(5);
                int nVertical = Rng.nextInt(2);
                byte pieceKind = (byte)randomTileKind();

                // Moving the tile at offset 3 into the gap at offset 2 would line up three of a
                // kind, giving the board a ready move; each tile still goes through fillCell,
                // which may change it if it would already complete a run.
                if (nVertical == 0) {
                    byte first = this.board[nRow][nCol].kind;
                    byte second = this.board[nRow + 1][nCol].kind;
                    byte third = this.board[nRow + 3][nCol].kind;
                    // Only all-empty (99) target cells are accepted; otherwise a new origin,
                    // orientation and kind are drawn.
                    if (first == 99 && second == 99 && third == 99) {
                        searching = false;
                    }
                    if (!searching) {
                        this.board[nRow][nCol].kind = pieceKind;
                        fillCell(nCol, nRow);
                        this.board[nRow + 1][nCol].kind = pieceKind;
                        fillCell(nCol, nRow + 1);
                        this.board[nRow + 3][nCol].kind = pieceKind;
                        fillCell(nCol, nRow + 3);
                    }
                }
                else {
                    byte first = this.board[nRow][nCol].kind;
                    byte second = this.board[nRow][nCol + 1].kind;
                    byte third = this.board[nRow][nCol + 3].kind;
                    if (first == 99 && second == 99 && third == 99) {
                        searching = false;
                    }
                    if (!searching) {
                        this.board[nRow][nCol].kind = pieceKind;
                        fillCell(nCol, nRow);
                        this.board[nRow][nCol + 1].kind = pieceKind;
                        fillCell(nCol + 1, nRow);
                        this.board[nRow][nCol + 3].kind = pieceKind;
                        fillCell(nCol + 3, nRow);
                    }
                }
            }
            searching = true;
        }

        // Fill every cell that is still empty.
        for (int r = 0; r < this.board.length; r++) {
            for (int cc = 0; cc < this.board[0].length; cc++) {
                if (this.board[r][cc].kind == 99) {
                    // Same weighted draw as randomTileKind; fillCell then redraws the tile if it
                    // would complete a run.
                    byte weight = this.spawnWeights[Rng.nextInt(this.spawnWeights.length)];
                    if (weight == 1) {
                        fillKind = this.levelTileKinds[this.level][Rng.nextInt(this.levelTileKinds[this.level].length)];
                        while (fillKind > 11) {
                            fillKind = this.levelTileKinds[this.level][Rng.nextInt(this.levelTileKinds[this.level].length)];
                        }
                    }
                    else if (weight == 2) {
                        fillKind = 12;
                    }
                    else if (weight == 3) {
                        fillKind = 13;
                    }
                    else if (weight == 4) {
                        fillKind = 14;
                    }
                    this.board[r][cc].kind = fillKind;
                    fillCell(cc, r);
                }
            }
        }
    }

    /* ========================= CELL REFILL ========================= */

    public final void randomizeCell(int col, int row) {
        // Writes a weighted random kind into one cell with no check for runs, unlike fillCell;
        // with weight 1 it picks among the level's kinds below 12.
        byte kind = 0;
        byte weight = this.spawnWeights[Rng.nextInt(this.spawnWeights.length)];
        if (weight == 1) {
            kind = this.levelTileKinds[this.level][Rng.nextInt(this.levelTileKinds[this.level].length)];
            while (kind > 11) {
                kind = this.levelTileKinds[this.level][Rng.nextInt(this.levelTileKinds[this.level].length)];
            }
        }
        else if (weight == 2) {
            kind = 12;
        }
        else if (weight == 3) {
            kind = 13;
        }
        else if (weight == 4) {
            kind = 14;
        }
        this.board[row][col].kind = kind;
    }

    /* ========================= HELPERS ========================= */

    private int randomTileKind() {
        // Draws a kind the same way as randomizeCell but returns it without touching the board;
        // fillBoard uses it for the seeded near-runs.
        byte kind = 0;
        byte weight = this.spawnWeights[Rng.nextInt(this.spawnWeights.length)];
        if (weight == 1) {
            kind = this.levelTileKinds[this.level][Rng.nextInt(this.levelTileKinds[this.level].length)];
            while (kind > 11) {
                kind = this.levelTileKinds[this.level][Rng.nextInt(this.levelTileKinds[this.level].length)]; // redraw until a plain kind (below 12)
            }
        }
        else if (weight == 2) {
            kind = 12;
        }
        else if (weight == 3) {
            kind = 13;
        }
        else if (weight == 4) {
            kind = 14;
        }
        return kind;
    }

}
