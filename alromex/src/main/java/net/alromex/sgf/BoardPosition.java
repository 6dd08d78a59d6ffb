package net.alromex.sgf;

/**
 * A point of the board, or a pass. x counts from the left and y from the bottom, so y 0 is GTP
 * row 1.
 */
public final class BoardPosition {
    /**
     * Column letters of GTP vertices; I is skipped.
     */
    public static final String LETTERS = "ABCDEFGHJKLMNOPQRSTUVWXYZ";
    public static final BoardPosition PASS = new BoardPosition(-1, -1);

    private final int x;
    private final int y;

    private BoardPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public static BoardPosition getPosition(int x, int y) {
        return new BoardPosition(x, y);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public boolean isBoard() {
        return x >= 0 && y >= 0;
    }

    /**
     * @return unique number of the point, -1 for pass
     */
    public int getPackedPosition() {
        return isBoard() ? (x << 8) | y : -1;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BoardPosition && ((BoardPosition) o).getPackedPosition() == getPackedPosition();
    }

    @Override
    public int hashCode() {
        return getPackedPosition();
    }

    /**
     * @return GTP vertex, for example "D4", or "pass"
     */
    @Override
    public String toString() {
        return isBoard() ? LETTERS.charAt(x) + Integer.toString(y + 1) : "pass";
    }
}
