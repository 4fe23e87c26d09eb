package weldadex.driverapp.model;

import java.util.Comparator;

/**
 * A map point for GrahamScan, with x the longitude and y the latitude. Natural order is by y,
 * then x, so the lowest point comes first.
 */
public class ConvexLatLng implements Comparable<ConvexLatLng> {
    /**
     * This is an instance field because angles are measured around this point, so each point has
     * its own comparator.
     */
    public final Comparator<ConvexLatLng> POLAR_ORDER = new PolarOrder();

    private final double x;
    private final double y;

    public ConvexLatLng(double latitude, double longitude) {
        // Arguments come latitude first, but x holds the longitude.
        this.x = longitude;
        this.y = latitude;
    }

    public double getLatitude() {
        return y;
    }

    public double getLongitude() {
        return x;
    }

    /**
     * Positive when a, b, c turn counterclockwise, negative when clockwise, 0 when collinear.
     */
    public static int ccw(ConvexLatLng a, ConvexLatLng b, ConvexLatLng c) {
        // Twice the signed triangle area: a=(0,0), b=(1,0), c=(0,1) gives 1, a counterclockwise
        // turn.
        double area2 = (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
        return area2 < 0 ? -1 : (area2 > 0 ? 1 : 0);
    }

    @Override
    public int compareTo(ConvexLatLng that) {
        if (this.y != that.y) return this.y < that.y ? -1 : 1;
        if (this.x != that.x) return this.x < that.x ? -1 : 1;
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ConvexLatLng)) return false;
        ConvexLatLng that = (ConvexLatLng) other;
        return this.x == that.x && this.y == that.y;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 31 + Double.hashCode(y);
    }

    // Compares two points by the polar angle they make with this point.
    private class PolarOrder implements Comparator<ConvexLatLng> {
        public int compare(ConvexLatLng q1, ConvexLatLng q2) {
            // Points that tie on the tests below are ordered by turning counterclockwise from this
            // point; points on one ray compare equal.
            double dx1 = q1.x - x, dy1 = q1.y - y;
            double dx2 = q2.x - x, dy2 = q2.y - y;
            // Points at or above this one come before points below it.
            if (dy1 >= 0 && dy2 < 0) return -1;
            else if (dy2 >= 0 && dy1 < 0) return 1;
            else if (dy1 == 0 && dy2 == 0) {
                // On this point's horizontal line, a point to the right comes before one to the
                // left.
                if (dx1 >= 0 && dx2 < 0) return -1;
                else if (dx2 >= 0 && dx1 < 0) return 1;
                else return 0;
            }
            else return -ccw(ConvexLatLng.this, q1, q2);
        }
    }
}
