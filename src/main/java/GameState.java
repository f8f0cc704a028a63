public final class GameState {
    boolean settled;
    int swapOffset;
    int fallOffset;
    int targetY;
    boolean present;
    byte kind;
    byte fallSpeed;
    boolean marked;
    byte dropCount;

    /**
     * Defaults: present, not settled, not marked, at offsets (0, 0), with targetY 999 (no target),
     * kind 99 (empty) and dropCount 0.
     */
    public GameState() {
        this.kind = 99;
        this.marked = false;
        this.present = true;
        this.swapOffset = 0;
        this.fallOffset = 0;
        this.targetY = 999;
        this.fallSpeed = 13;
        this.dropCount = 0;
        this.settled = false;
    }
}
