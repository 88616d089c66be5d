package unnamed;

class IntPair {
    final int x;
    final int y;
    public IntPair(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
