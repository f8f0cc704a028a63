public final class ScoreState {
    int total;
    int limit;
    byte tier;
    byte slot;
    int current;
    int base;
    int last;

    /**
     * Counters start at zero, with tier 3, slot 5 and limit 99.
     */
    public ScoreState() {
        this.total = 0;
        this.tier = (byte) 3;
        this.slot = (byte) 5;
        this.base = 0;
        this.current = 0;
        this.last = 0;
        this.limit = 99;
    }
}
