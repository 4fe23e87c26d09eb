/*
 * Covers the route list that opens after login: entering a route, opening the scanner after
 * downloading a server change, refreshing, push registration and logout, the messages menu, a
 * forced app update, late reminders, and the open-routes map a resupply driver uses to claim and
 * unclaim routes. The helpers log in and wait for the routes adapter, find a row by route id, and
 * fetch the map through its async callback. Tests edit the server's JSON before an action so the
 * app meets a changed route, a reassigned route, a newer app version or a refused claim.
 */
package weldadex.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

import weldadex.driverapp.activity.MessengerActivity;
import weldadex.driverapp.activity.RouteListTabsActivity;
import weldadex.driverapp.dao.DatabaseManager;
import weldadex.driverapp.model.Waypoint;

public class RouteListTest extends AppTest {

    private RouteListTabsActivity routeList(String username, String password) {
        RouteListTabsActivity activity = (RouteListTabsActivity) login(username, password);
        // Returns only once the routes list has an adapter, so callers can read counts and rows
        // from it.
        waitFor("my routes", () -> myRoutes(activity) != null && myRoutes(activity).getAdapter() != null);
        return activity;
    }

    private static ListView myRoutes(Activity activity) {
        return (ListView) activity.findViewById(R.id.list_routes);
    }

    private static void tapRoute(Activity activity, long routeId) {
        ListView list = myRoutes(activity);
        // Rows are matched by route id rather than position; an id that isn't listed fails the
        // test with an AssertionError.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((weldadex.driverapp.model.Route) list.getAdapter().getItem(i)).getId() == routeId) {
                // getView builds the row to pass to the click, and the position doubles as the row
                // id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("Route " + routeId + " is not listed");
    }

    @Test
    public void enterRouteOpensItsWaypoints() {
        RouteListTabsActivity activity = routeList("driver1", "secret1");
        assertEquals(2, myRoutes(activity).getAdapter().getCount());
        tapRoute(activity, 5001);
        // Entering starts the waypoint list and stores the chosen route as the route_id
        // preference.
        activity.findViewById(R.id.button_enter_route).performClick();
        assertEquals("weldadex.driverapp.WaypointList", Shadows.shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("5001", DatabaseManager.getPreferenceByKey("route_id").getValue());
    }

    @Test
    public void scanParcelDownloadsAChangedRouteThenOpensTheScanner() throws Exception {
        RouteListTabsActivity activity = routeList("driver1", "secret1");
        JSONObject waypoint = server.data().getJSONArray("routes").getJSONObject(1).getJSONArray("waypoints").getJSONObject(0);
        // A changed tracking id on route 5002's first waypoint makes the scan button download that
        // route first; the scanner intent then carries route_id 5002, the stored transaction has
        // the new id and a toast says routes were updated.
        waypoint.getJSONArray("transactions").getJSONObject(0).put("trackingId", "NVIDTRK0099");
        tapRoute(activity, 5002);
        activity.findViewById(R.id.button_scan_parcel).performClick();
        waitFor("the scanner", () -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent scanner = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("weldadex.driverapp.BarCodeScannerActivity", scanner.getAction());
        assertEquals(5002, scanner.getLongExtra("route_id", -1));
        assertEquals("NVIDTRK0099", DatabaseManager.getTransactions(9004).get(0).getTrackingId());
        assertEquals(activity.getString(R.string.routes_updated_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshDownloadsTheRoutesAgainOrSaysItFailed() throws Exception {
        RouteListTabsActivity activity = routeList("driver1", "secret1");
        // Handing the second server route to driver 103 leaves driver1 with one route after the
        // refresh.
        server.data().getJSONArray("routes").getJSONObject(1).put("driverId", 103);
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_refresh_route);
        waitFor("the routes-updated dialog", () -> dialogText().contains(activity.getString(R.string.routes_updated_message)));
        assertEquals(1, myRoutes(activity).getAdapter().getCount());

        // With the server stopped, the same refresh ends in the fail-to-sync toast.
        server.stop();
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_refresh_route);
        waitFor("the failure", () -> activity.getString(R.string.fail_to_sync).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void registersForPushesAndDropsTheRegistrationOnLogout() throws Exception {
        RouteListTabsActivity activity = routeList("driver1", "secret1");
        JSONObject driver = server.data().getJSONArray("drivers").getJSONObject(0);
        // After login the server stores the push id under gcmRegId, and the same value is kept
        // locally as registration_id.
        waitFor("the registration", () -> driver.has("gcmRegId"));
        assertEquals(driver.getString("gcmRegId"), DatabaseManager.getPreferenceByKey("registration_id").getValue());

        // Logout clears the login, finishes the screen, starts the login screen and has the server
        // drop gcmRegId.
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_logout);
        assertFalse(DatabaseManager.isLoggedIn());
        assertTrue(activity.isFinishing());
        assertEquals(weldadex.driverapp.activity.DriverLoginActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        waitFor("the registration to be dropped", () -> !driver.has("gcmRegId"));
    }

    @Test
    public void messagesMenuOpensTheMessenger() {
        RouteListTabsActivity activity = routeList("driver1", "secret1");
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_view_message);
        assertEquals(MessengerActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newerAppVersionAsksForTheUpdateAndSignsOut() throws Exception {
        server.data().put("appVersion", 82);
        RouteListTabsActivity activity = routeList("driver1", "secret1");
        waitFor("the update prompt", () -> dialogText().contains(activity.getString(R.string.new_app_version)));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Shadows.shadowOf(activity).getNextStartedActivity().getData().toString().startsWith("market://"));
        assertFalse(DatabaseManager.isLoggedIn());
    }

    @Test
    public void remindersMarkTheWaypointsLate() {
        RouteListTabsActivity activity = routeList("driver1", "secret1");
        Waypoint waypoint = DatabaseManager.getWaypoint(9001);
        // One waypoint passed to reminderUI gives the late-reminder text formatted with 1 and 30
        // and stores time sensitivity 2 for it.
        activity.reminderUI(new ArrayList<>(Collections.singletonList(waypoint)));
        assertTrue(dialogText().contains(String.format(activity.getString(R.string.late_reminder), 1, 30)));
        assertEquals("2", DatabaseManager.getWaypoint(9001).getTimeSensitivity());
    }

    private static com.mapbox.mapboxsdk.maps.MapboxMap map(Activity activity) {
        // getMapAsync hands the map to a callback; the one-slot array lets the lambda keep it, and
        // the helper waits until it is set.
        com.mapbox.mapboxsdk.maps.MapboxMap[] map = new com.mapbox.mapboxsdk.maps.MapboxMap[1];
        ((com.mapbox.mapboxsdk.maps.MapView) activity.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        waitFor("the map", () -> map[0] != null);
        return map[0];
    }

    private static void tapMap(Activity activity, double latitude, double longitude) {
        // Clicks the map at the given point and waits until the route details panel is visible.
        map(activity).click(new com.mapbox.mapboxsdk.geometry.LatLng(latitude, longitude));
        waitFor("the route details", () -> activity.findViewById(R.id.route_details_layout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void resupplyDriverClaimsAnOpenRouteFromTheMapAndUnclaimsIt() {
        RouteListTabsActivity activity = routeList("resupply1", "secret2");
        // resupply1 has no routes of its own but sees two open routes drawn as polygons.
        assertEquals(0, myRoutes(activity).getAdapter().getCount());
        waitFor("the open routes", () -> map(activity).getPolygons().size() == 2);

        // At this point small and medium claims are offered but not large.
        tapMap(activity, -6.165, 106.71);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.smallRouteButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mediumRouteButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.largeRouteButton).getVisibility());
        // Claiming small and confirming adds one route to My Routes, whose row shows a count of 5,
        // and the details panel falls back to its default view.
        activity.findViewById(R.id.smallRouteButton).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor("the claimed route", () -> myRoutes(activity).getAdapter().getCount() == 1);
        waitFor("the claimed route's row", () -> myRoutes(activity).getChildCount() == 1);
        TextView waypointCount = (TextView) myRoutes(activity).getChildAt(0).findViewById(R.id.route_pickup_count);
        assertTrue(waypointCount.isShown());
        assertEquals("5", waypointCount.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.route_details_default).getVisibility());
        // After the claim, the same area no longer offers medium.
        tapMap(activity, -6.165, 106.715);
        assertEquals(View.GONE, activity.findViewById(R.id.mediumRouteButton).getVisibility());

        // The claimed route is 5103; unclaiming it empties My Routes and leaves route 5101 with 12
        // jobs available.
        tapRoute(activity, 5103);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_unclaim_route).getVisibility());
        activity.findViewById(R.id.button_unclaim_route).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor("the route to go", () -> myRoutes(activity).getAdapter().getCount() == 0);
        assertEquals(12, DatabaseManager.getRouteById(5101).getJobsAvailable());
    }

    @Test
    public void aRouteWhoseJobsBecameUnavailableLeavesTheMap() {
        RouteListTabsActivity activity = routeList("resupply1", "secret2");
        waitFor("the open routes", () -> map(activity).getPolygons().size() == 2);
        // Storing route 5102 locally with these values and refreshing leaves one polygon on the
        // map.
        DatabaseManager.updateOrInsertRoute(5102, 2, "UNLOCK5102", 9200, null, true, 0, -1, "GLOBAL99", -1, 0, 2);
        activity.refreshUI();
        waitFor("the map without route 5102", () -> map(activity).getPolygons().size() == 1);
    }

    @Test
    public void aRefusedClaimShowsTheServersReason() throws Exception {
        RouteListTabsActivity activity = routeList("resupply1", "secret2");
        waitFor("the open routes", () -> map(activity).getPolygons().size() == 2);
        tapMap(activity, -6.305, 106.91);
        // Between the map tap and the claim, the server cuts route 5102 to 3 jobs, so the claim is
        // refused and the server's reason is shown.
        server.data().getJSONArray("routes").getJSONObject(3).put("jobsAvailable", 3);
        activity.findViewById(R.id.smallRouteButton).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor("the refusal", () -> dialogText().contains("Only 3 job(s) left on route 5102"));
    }
}
