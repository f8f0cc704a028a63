public final class ScoreState {
    int row;
    int kind;
    byte speed;
    byte ttl;
    int column;
    int offsetY;
    int points;

    /**
     * Counters start at zero, with speed 3, ttl 5 and kind 99.
     */
    public ScoreState() {
        this.row = 0;
        this.speed = 3;
        this.ttl = 5;
        this.offsetY = 0;
        this.column = 0;
        this.points = 0;
        this.kind = 99;
    }
}
