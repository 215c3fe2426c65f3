package geometry;

/**
 * Where a view starts on the screen.
 */
public class Position {
    public static final Position EMPTY = new Position(0, 0);

    public final int x;
    public final int y;

    public Position(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
