public final class LevelData {
    public short[] flags;
    boolean verticalBar;
    public int offsetY;
    public short[] timing;
    SpriteRenderer loader;
    public int frame;
    public short[] header;
    public short[] palette;
    public int[][] slotKeys;
    public int[][] slotValues;
    public int mapWidth;
    public int mapHeight;
    public int startX;
    public int endX;
    public int startY;
    public int endY;
    public short[] walls;
    public short[] items;
    public short[] enemies;
    public short[] triggers;
    public int[] pathX;
    public int[] pathY;
    public int spriteWidth;
    public int spriteHeight;
    public int[] spawnX;
    public int[] spawnY;




    /**
     * verticalBar picks column 2 instead of column 1 for both offsetY reads in load.
     */
    public LevelData(SpriteRenderer loader, boolean verticalBar) {
        // There are 15 rows with two slots each. load fills at most two matching entries per row,
        // and a third one throws ArrayIndexOutOfBoundsException.
        this.slotKeys = new int[15][2];
        this.slotValues = new int[15][2];
        this.frame = 0;
        // Spawn and path arrays hold five points each. A sixth matching entry throws, and slots
        // that are never filled stay 0.
        this.spawnX = new int[5];
        this.spawnY = new int[5];
        this.pathX = new int[5];
        this.pathY = new int[5];
        this.verticalBar = false;
        this.loader = loader;
        this.verticalBar = verticalBar;
    }

    /**
     * Must run before any array field is read, since those stay null until it does.
     */
    public final void load() {
        this.loader.clips = this;
        this.header = this.loader.getRecord(1, 0, 0, 1);
        this.palette = this.loader.getRecord(1, 0, 2, 0);
        short[] tensDigit = this.loader.getRecord(16, 0, 0, 1);
        this.startX = this.loader.readValue(tensDigit, 1);
        this.startY = this.loader.readValue(tensDigit, 2);
        short[] unitsDigit = this.loader.getRecord(16, 0, 0, 3);
        this.endX = this.loader.readValue(unitsDigit, 1);
        this.endY = this.loader.readValue(unitsDigit, 2);
        short[] slideStart = this.loader.getRecord(11, 0, 6, 0);
        this.mapWidth = this.loader.readValue(slideStart, 1);
        this.mapHeight = this.loader.readValue(slideStart, 2);
        // Element 6 is read straight from the record, not through readValue.
        this.frame = this.loader.getRecord(13, 0, 10, 0)[6];
        int scoreSlotCount = this.loader.getRecordCount(16, 1, 0);
        int scoreSlot = 0;
        for (int s = 0; s < scoreSlotCount; s++) {
            short[] entry;
            // Only entries whose first element is 16 are kept, so scoreSlot counts kept entries,
            // not s.
            if ((entry = this.loader.getRecord(16, 1, 0, s))[0] == 16) {
                this.spawnX[scoreSlot] = this.loader.readValue(entry, 1);
                this.spawnY[scoreSlot] = this.loader.readValue(entry, 2);
                scoreSlot++;
            }
        }
        for (int row = 0; row < 15; row++) {
            int cellCount = this.loader.getRecordCount(15, 2, row);
            int slot = 0;
            for (int k = 0; k < cellCount; k++) {
                short[] entry;
                if ((entry = this.loader.getRecord(15, 2, row, k))[0] == 16) {
                    this.slotKeys[row][slot] = this.loader.readValue(entry, 1);
                    this.slotValues[row][slot] = this.loader.readValue(entry, 2);
                    slot++;
                }
            }
        }
        // Path points are stored from the last slot backwards.
        int lifeSlot = 4;
        // The first kept entry lands at index 4 and the fifth at index 0. A sixth would index -1
        // and throw.
        int lifeCount = this.loader.getRecordCount(17, 1, 0);
        for (int p = 0; p < lifeCount; p++) {
            short[] entry;
            if ((entry = this.loader.getRecord(17, 1, 0, p))[0] == 16) {
                this.pathX[lifeSlot] = this.loader.readValue(entry, 1);
                this.pathY[lifeSlot] = this.loader.readValue(entry, 2);
                lifeSlot--;
            }
        }
        // offsetY is a column of this record minus the same column of the barStart record. For
        // example, 40 - 8 gives 32.
        short[] barEnd = this.loader.getRecord(1, 0, 0, 2);
        if (this.verticalBar) {
            this.offsetY = this.loader.readValue(barEnd, 2);
        } else {
            this.offsetY = this.loader.readValue(barEnd, 1);
        }
        short[] barStart = this.loader.getRecord(16, 2, 0, 0);
        if (this.verticalBar) {
            // barStart is indexed directly here, while barEnd goes through readValue.
            this.offsetY -= barStart[2];
        } else {
            this.offsetY -= barStart[1];
        }
        this.timing = this.loader.getRecord(15, 0, 3, 4);
        this.items = this.loader.getRecord(1, 0, 3, 0);
        this.spriteHeight = this.loader.getRecord(7, 0, 0, 0)[3];
        this.spriteWidth = this.loader.getRecord(7, 0, 0, 1)[4];
        this.walls = this.loader.getRecord(1, 0, 0, 3);
        this.enemies = this.loader.getRecord(1, 0, 0, 4);
        this.triggers = this.loader.getRecord(1, 0, 0, 5);
        this.flags = this.loader.getRecord(1, 1, 0, 4);
    }
}
