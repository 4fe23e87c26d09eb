package weldadex.driverapp.model;

import java.util.Arrays;
import java.util.Stack;

public class GrahamScan {
    private Stack<ConvexLatLng> hull = new Stack<ConvexLatLng>();

    /**
     * Builds the convex hull of the points; pts must be non-empty, since points[0] is read even
     * when N is 0.
     */
    public GrahamScan(ConvexLatLng[] pts) {

        // defensive copy
        int N = pts.length;
        ConvexLatLng[] points = new ConvexLatLng[N];
        for (int i = 0; i < N; i++) points[i] = pts[i];
        // Natural order first puts the reference point at index 0; the remaining points are then
        // sorted by polar angle around it.
        Arrays.sort(points);
        Arrays.sort(points, 1, N, points[0].POLAR_ORDER);

        hull.push(points[0]);

        // find first point not equal to points[0]
        int k1;
        for (k1 = 1; k1 < N; k1++)
            if (!points[0].equals(points[k1])) break;
        if (k1 == N) return;        // all points equal

        // find first point not collinear with points[0] and points[k1]
        int k2;
        for (k2 = k1+1; k2 < N; k2++)
            if (ConvexLatLng.ccw(points[0], points[k1], points[k2]) != 0) break;
        // Of the collinear run after points[k1], only the farthest one, points[k2-1], is kept as
        // the second hull vertex.
        hull.push(points[k2-1]);

        // Graham scan; note that points[N-1] is extreme point different from points[0]
        for (int i = k2; i < N; i++) {
            ConvexLatLng top = hull.pop();
            // Pops vertices until the turn to points[i] is strictly counterclockwise, so collinear
            // points are dropped from the hull.
            while (ConvexLatLng.ccw(hull.peek(), top, points[i]) <= 0) {
                top = hull.pop();
            }
            hull.push(top);
            hull.push(points[i]);
        }

        assert isConvex();
    }


    // return extreme points on convex hull in counterclockwise order as an Iterable
    public Iterable<ConvexLatLng> hull() {
        // Copies into a new stack so callers cannot change the hull held here.
        Stack<ConvexLatLng> s = new Stack<ConvexLatLng>();
        for (ConvexLatLng p : hull) s.push(p);
        return s;
    }

    // check that boundary of hull is strictly convex
    private boolean isConvex() {
        int N = hull.size();
        if (N <= 2) return true;

        ConvexLatLng[] points = new ConvexLatLng[N];
        int n = 0;
        for (ConvexLatLng p : hull()) {
            points[n++] = p;
        }

        for (int i = 0; i < N; i++) {
            // Each triple of consecutive vertices, wrapping round with modulo N, must turn
            // strictly left.
            if (ConvexLatLng.ccw(points[i], points[(i+1) % N], points[(i+2) % N]) <= 0) {
                return false;
            }
        }
        return true;
    }


}
