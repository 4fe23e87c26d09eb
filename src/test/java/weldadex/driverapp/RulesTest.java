/*
 * Checks helper rules directly, with no screen: the convex hull used for the open-routes map,
 * great-circle distance and the unknown-position value, money formatting and decimal counting, and
 * how scan lists survive being stored as a string.
 */
package weldadex.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import weldadex.driverapp.dao.DatabaseManager;
import weldadex.driverapp.utils.ConvexHullUtil;
import weldadex.driverapp.utils.Utils;

/** The rules the jobs rest on: hulls for the open-routes map, distances, money and scan lists. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void hullKeepsOnlyTheOuterCornersCounterclockwise() {
        List<LatLng> points = Arrays.asList(new LatLng(0, 0), new LatLng(0, 2), new LatLng(2, 2),
                new LatLng(2, 0), new LatLng(1, 1), new LatLng(0, 1), new LatLng(1, 0.5));
        List<LatLng> hull = ConvexHullUtil.getConvexHull(points);
        // Only the four corners of the 2 by 2 square remain. With longitude as x, the shoelace sum
        // of a counterclockwise hull is plus twice its area of 4, so 8; a clockwise order would
        // give minus 8.
        assertEquals(4, hull.size());
        double area = 0;
        for (int i = 0; i < hull.size(); i++) {
            LatLng a = hull.get(i), b = hull.get((i + 1) % hull.size());
            area += a.getLongitude() * b.getLatitude() - b.getLongitude() * a.getLatitude();
        }
        assertEquals(8.0, area, 1e-9);
        // Two equal points give a single point, and an empty list gives an empty hull.
        assertEquals(1, ConvexHullUtil.getConvexHull(Arrays.asList(new LatLng(1, 1), new LatLng(1, 1))).size());
        assertTrue(ConvexHullUtil.getConvexHull(new ArrayList<>()).isEmpty());
    }

    @Test
    public void distanceIsGreatCircleAndUnknownWithoutAPosition() {
        // One degree of latitude is about 111.19 km; a position of -1, -1 counts as unknown and
        // the distance is -1.
        assertEquals(111.19, Utils.calculateDistanceKM(0, 0, 1, 0), 0.01);
        assertEquals(0.157, Utils.calculateDistanceKM(-6.2, 106.82, -6.2001, 106.8214), 0.01);
        assertEquals(-1, Utils.calculateDistanceKM(-1, -1, -6.2, 106.82), 0);
        assertEquals(-1, Utils.getCurrentLocation().getLatitude(), 0);
        // getCurrentLocation reads currLocation as latitude,longitude and reports latitude -1
        // while none is stored.
        DatabaseManager.createPreference("currLocation", "-6.2,106.82");
        assertEquals(106.82, Utils.getCurrentLocation().getLongitude(), 0);
    }

    @Test
    public void moneyKeepsTwoDecimalsAndCountsTheTypedOnes() {
        assertEquals("25.50", Utils.setStringToMoneyFormat("25.5").toString());
        // Trailing zeros don't count: 12.50 has 1 decimal place and 120 has 0, while formatting
        // pads 25.5 to 25.50.
        assertEquals(1, Utils.getNumberOfDecimalPlaces(new BigDecimal("12.50")));
        assertEquals(3, Utils.getNumberOfDecimalPlaces(new BigDecimal("12.505")));
        assertEquals(0, Utils.getNumberOfDecimalPlaces(new BigDecimal("120")));
    }

    @Test
    public void scanListsSurviveTheirStoredForm() {
        // Items with a comma and quotes must come back unchanged, and a string that isn't a stored
        // list gives an empty list.
        ArrayList<String> scanned = new ArrayList<>(Arrays.asList("NVID,1", "NVID\"2\""));
        assertEquals(scanned, Utils.convertStringToArrayList(Utils.convertArrayListToString(scanned)));
        assertTrue(Utils.convertStringToArrayList(Utils.convertArrayListToString(new ArrayList<>())).isEmpty());
        assertTrue(Utils.convertStringToArrayList("not a list").isEmpty());
    }
}
