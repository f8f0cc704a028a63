/**
 * Reads screen-layout values for one level from a SpriteRenderer's records: rectangles, digit and
 * cell sizes, the start point of a slide, level-digit positions, and point lists for scores, tile
 * counts and lives. The constructor only sizes the arrays and stores the loader and bar
 * orientation, so load must be called before any other layout field is read. load first sets the
 * loader's clips field to this object. It then fetches records with getRecord and single values
 * with readValue, and filters each point list by keeping only entries whose first element is 16.
 */
public final class LevelData {
    public short[] bannerRect;
    boolean verticalBar;
    public int barLength;
    public short[] levelTextRect;
    SpriteRenderer loader;
    public int digitWidth;
    public short[] grid;
    public short[] introTextRect;
    public int[][] countX;
    public int[][] countY;
    public int slideStartX;
    public int slideStartY;
    public int levelTensX;
    public int levelUnitsX;
    public int levelTensY;
    public int levelUnitsY;
    public short[] statusRect;
    public short[] livesRect;
    public short[] boardRect;
    public short[] tileClipRect;
    public int[] lifeX;
    public int[] lifeY;
    public int cellHeight;
    public int cellWidth;
    public int[] scoreX;
    public int[] scoreY;




    /**
     * verticalBar picks column 2 instead of column 1 for both barLength reads in load.
     */
    public LevelData(SpriteRenderer loader, boolean verticalBar) {
        // Fifteen rows of two slots each, so a row that yields a third matching entry in load
        // throws ArrayIndexOutOfBoundsException.
        this.countX = new int[15][2];
        this.countY = new int[15][2];
        this.digitWidth = 0;
        // Score and life arrays hold five points each. A sixth matching entry throws, and slots
        // that are never filled stay 0.
        this.scoreX = new int[5];
        this.scoreY = new int[5];
        this.lifeX = new int[5];
        this.lifeY = new int[5];
        this.verticalBar = false;
        this.loader = loader;
        this.verticalBar = verticalBar;
    }

    public final void load() {
        // Set before any read, so the loader already refers to this object while load fetches
        // records.
        this.loader.clips = this;
        this.grid = this.loader.getRecord(1, 0, 0, 1);
        this.introTextRect = this.loader.getRecord(1, 0, 2, 0);
        short[] tensDigit = this.loader.getRecord(16, 0, 0, 1);
        this.levelTensX = this.loader.readValue(tensDigit, 1);
        this.levelTensY = this.loader.readValue(tensDigit, 2);
        short[] unitsDigit = this.loader.getRecord(16, 0, 0, 3);
        this.levelUnitsX = this.loader.readValue(unitsDigit, 1);
        this.levelUnitsY = this.loader.readValue(unitsDigit, 2);
        short[] slideStart = this.loader.getRecord(11, 0, 6, 0);
        this.slideStartX = this.loader.readValue(slideStart, 1);
        this.slideStartY = this.loader.readValue(slideStart, 2);
        // digitWidth is element 6 of the record itself, taken without readValue.
        this.digitWidth = this.loader.getRecord(13, 0, 10, 0)[6];
        int scoreSlotCount = this.loader.getRecordCount(16, 1, 0);
        int scoreSlot = 0;
        for (int s = 0; s < scoreSlotCount; s++) {
            short[] entry;
            // Only entries whose first element is 16 are kept, so scoreSlot counts kept entries,
            // not s.
            if ((entry = this.loader.getRecord(16, 1, 0, s))[0] == 16) {
                this.scoreX[scoreSlot] = this.loader.readValue(entry, 1);
                this.scoreY[scoreSlot] = this.loader.readValue(entry, 2);
                scoreSlot++;
            }
        }
        // Each of the 15 rows reads its own record count and fills countX and countY at the same
        // row index, with slot restarting at 0 for every row.
        for (int row = 0; row < 15; row++) {
            int cellCount = this.loader.getRecordCount(15, 2, row);
            int slot = 0;
            for (int k = 0; k < cellCount; k++) {
                short[] entry;
                if ((entry = this.loader.getRecord(15, 2, row, k))[0] == 16) {
                    this.countX[row][slot] = this.loader.readValue(entry, 1);
                    this.countY[row][slot] = this.loader.readValue(entry, 2);
                    slot++;
                }
            }
        }
        // Path points are stored from the last slot backwards.
        int lifeSlot = 4;
        // With three kept entries, for example, they land in slots 4, 3 and 2, so lifeX[0] and
        // lifeX[1] keep 0.
        int lifeCount = this.loader.getRecordCount(17, 1, 0);
        for (int p = 0; p < lifeCount; p++) {
            short[] entry;
            if ((entry = this.loader.getRecord(17, 1, 0, p))[0] == 16) {
                this.lifeX[lifeSlot] = this.loader.readValue(entry, 1);
                this.lifeY[lifeSlot] = this.loader.readValue(entry, 2);
                lifeSlot--;
            }
        }
        // barLength is a column of this record minus the same column of the barStart record. For
        // example, 40 - 8 gives 32.
        short[] barEnd = this.loader.getRecord(1, 0, 0, 2);
        if (this.verticalBar) {
            this.barLength = this.loader.readValue(barEnd, 2);
        } else {
            this.barLength = this.loader.readValue(barEnd, 1);
        }
        // barStart comes from record group 16 while barEnd comes from group 1, and the subtraction
        // runs only after barLength already holds barEnd's value.
        short[] barStart = this.loader.getRecord(16, 2, 0, 0);
        if (this.verticalBar) {
            // barStart is indexed directly here, while barEnd goes through readValue.
            this.barLength -= barStart[2];
        } else {
            this.barLength -= barStart[1];
        }
        // Stored as the arrays getRecord returns, without reading single values from them.
        this.levelTextRect = this.loader.getRecord(15, 0, 3, 4);
        this.livesRect = this.loader.getRecord(1, 0, 3, 0);
        // cellWidth is element 3 of one record and cellHeight is element 4 of the next, both
        // indexed directly.
        this.cellWidth = this.loader.getRecord(7, 0, 0, 0)[3];
        this.cellHeight = this.loader.getRecord(7, 0, 0, 1)[4];
        this.statusRect = this.loader.getRecord(1, 0, 0, 3);
        this.boardRect = this.loader.getRecord(1, 0, 0, 4);
        this.tileClipRect = this.loader.getRecord(1, 0, 0, 5);
        this.bannerRect = this.loader.getRecord(1, 1, 0, 4);
    }
}
