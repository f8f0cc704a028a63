public final class GameState {
    boolean complete;
    int x;
    int y;
    int limit;
    boolean enabled;
    byte maxValue;
    byte startValue;
    boolean dirty;
    byte kind;

    /**
     * Defaults: enabled, not complete, not dirty, at position (0, 0), with limit 999 and kind 0.
     */
    public GameState() {
        this.maxValue = (byte) 99;
        this.dirty = false;
        this.enabled = true;
        this.x = 0;
        this.y = 0;
        this.limit = 999;
        this.startValue = (byte) 13;
        this.kind = (byte) 0;
        this.complete = false;
    }
}
