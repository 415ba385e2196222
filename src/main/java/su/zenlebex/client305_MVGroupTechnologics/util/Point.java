package su.zenlebex.client305_MVGroupTechnologics.util;

/**
 * A point on the screen, in pixels.
 */
public class Point extends android.graphics.Point {
    public Point() {
    }

    public Point(int x, int y) {
        super(x, y);
    }

    public double distanceTo(Point other) {
        return Math.hypot(x - other.x, y - other.y);
    }
}
