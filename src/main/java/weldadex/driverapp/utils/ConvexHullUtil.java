/*
 * Computes a convex hull over map coordinates. Each LatLng is copied into a ConvexLatLng array,
 * GrahamScan runs over that array, and the corners it yields are copied back into LatLng objects
 * in the order the scan returns them.
 */
package weldadex.driverapp.utils;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

import weldadex.driverapp.model.ConvexLatLng;
import weldadex.driverapp.model.GrahamScan;

public class ConvexHullUtil {

    /**
     * The corners of the smallest convex polygon around the points, counterclockwise; an empty
     * list gives an empty hull.
     */
    public static List<LatLng> getConvexHull(List<LatLng> points) {
        List<LatLng> hull = new ArrayList<LatLng>();
        // Returns before building the scan input, so GrahamScan never receives a zero-length
        // array.
        if (points.isEmpty()) {
            return hull;
        }
        ConvexLatLng[] convexPoints = new ConvexLatLng[points.size()];
        for (int i = 0; i < points.size(); i++) {
            convexPoints[i] = new ConvexLatLng(points.get(i).getLatitude(), points.get(i).getLongitude());
        }
        for (ConvexLatLng point : new GrahamScan(convexPoints).hull()) {
            hull.add(new LatLng(point.getLatitude(), point.getLongitude()));
        }
        return hull;
    }
}
