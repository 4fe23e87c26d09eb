/*
 * Robolectric tests of the waypoint list of route 5001: the filter and sort menu items, opening a
 * waypoint once the route is started, completing the route and the map of markers. List updates
 * run on AsyncTask work and land on the main thread later, so tests wait on toasts, dialogs or
 * adapter contents. backgroundWorkDone is used just before that main-thread step, to check what
 * the list shows in between. The fake server is started, held or stopped to steer what each tap
 * can do.
 */
package weldadex.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import weldadex.driverapp.activity.RouteListTabsActivity;
import weldadex.driverapp.activity.WaypointDetailsActivity;
import weldadex.driverapp.activity.WaypointListActivity;
import weldadex.driverapp.activity.WaypointMapActivity;
import weldadex.driverapp.dao.DatabaseManager;
import weldadex.driverapp.model.Waypoint;

public class WaypointListTest extends AppTest {

    private static int idAt(ListView list, int position) {
        return ((Waypoint) list.getAdapter().getItem(position)).getId();
    }

    /** Waits for the background work of the tasks started so far, while the screen's thread stands still. */
    private static void backgroundWorkDone() throws InterruptedException {
        // The serial executor runs tasks in the order they were queued, so this count-down runs
        // only after every earlier task's background part; the 20 second bound fails the test
        // instead of hanging it.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    /**
     * Three waypoints start pending; each filter must show only its match, and an empty filter
     * keeps the current list and says so.
     */
    @Test
    public void filtersShowTheMatchingWaypoints() throws Exception {
        WaypointListActivity activity = enterRoute();
        ListView list = waypoints(activity);
        assertEquals(3, list.getAdapter().getCount());

        Shadows.shadowOf(activity).clickMenuItem(R.id.action_show_completed);
        waitFor("the empty filter", () -> activity.getString(R.string.waypoint_type_not_found).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, list.getAdapter().getCount());

        // Signing 9001 as "All success" gives the completed filter one waypoint to show.
        DatabaseManager.signWaypoint(9001, "All success", "Siti", null, null, null, new java.util.Date(), 0, 0, -1, null, null, null, null, -1, null);
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_show_completed);
        backgroundWorkDone();
        // Between the background work and its main-thread result, the list's count still agrees
        // with its adapter's.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        waitFor("the completed waypoint", () -> list.getAdapter().getCount() == 1 && idAt(list, 0) == 9001);
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_show_non_inbounded);
        waitFor("the non-inbounded waypoint", () -> list.getAdapter().getCount() == 1 && idAt(list, 0) == 9003);
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_show_pending);
        waitFor("the pending waypoints", () -> list.getAdapter().getCount() == 2);
    }

    /**
     * Sorting by distance is refused without a stored location; with one, 9003 comes first as the
     * nearest to -6.23,106.85, and a second sort restores the sequence with 9001 first.
     */
    @Test
    public void sortsByDistanceOnlyWhenTheLocationIsKnown() throws Exception {
        WaypointListActivity activity = enterRoute();
        ListView list = waypoints(activity);
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_sort_waypoints);
        waitFor("the refusal", () -> activity.getString(R.string.unable_to_sort).equals(ShadowToast.getTextOfLatestToast()));

        DatabaseManager.createPreference("currLocation", "-6.23,106.85");
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_sort_waypoints);
        backgroundWorkDone();
        // The background sort has finished but its result has not been applied yet, so the old
        // order still shows.
        assertEquals(9001, idAt(list, 0));
        waitFor("the nearest first", () -> idAt(list, 0) == 9003);
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_sort_waypoints);
        waitFor("the sequence again", () -> idAt(list, 0) == 9001);
    }

    /**
     * The tap and the sort both happen while this thread holds the server object's lock.
     * Afterwards the started details must name 9001, the waypoint at position 0 when tapped,
     * although 9003 is at position 0 by then.
     */
    @Test
    public void aWaypointTappedBeforeASortOpensItself() throws Exception {
        WaypointListActivity activity = enterRoute();
        ListView list = waypoints(activity);
        startRouteOnServer();
        DatabaseManager.createPreference("currLocation", "-6.23,106.85");
        synchronized (server) {
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            Shadows.shadowOf(activity).clickMenuItem(R.id.action_sort_waypoints);
            waitFor("the nearest first", () -> idAt(list, 0) == 9003);
        }
        waitFor("the details", () -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(9001, Shadows.shadowOf(activity).getNextStartedActivity().getIntExtra("waypointId", 0));
    }

    /**
     * Before the route is started on the server a tap asks the driver to sign out; afterwards it
     * opens 9001 and marks route 5001 as out-bound. With the server stopped and the out-bound
     * preference cleared, a fresh list can only report the network.
     */
    @Test
    public void firstTapOpensTheWaypointOnlyOnceTheRouteIsOutBound() throws Exception {
        WaypointListActivity activity = enterRoute();
        ListView list = waypoints(activity);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor("the sign-out message", () -> dialogText().contains(activity.getString(R.string.please_sign_out)));

        startRouteOnServer();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor("the details", () -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent details = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("weldadex.driverapp.WaypointDetails", details.getAction());
        assertEquals(9001, details.getIntExtra("waypointId", 0));
        assertEquals(1, DatabaseManager.getRouteById(5001).isOutBounded() ? 1 : 0);

        server.stop();
        DatabaseManager.createPreference("is_out_bounded_route", "false");
        WaypointListActivity again = start(WaypointListActivity.class, new Intent());
        waypoints(again).performItemClick(waypoints(again).getAdapter().getView(0, null, waypoints(again)), 0, 0);
        waitFor("the network message", () -> again.getString(R.string.check_network_connection_message).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * A signed waypoint that is not synced blocks completing the route with a toast; once it is
     * marked synced, the route list is opened.
     */
    @Test
    public void completeRouteWaitsForTheUpload() {
        WaypointListActivity activity = enterRoute();
        server.stop();
        DatabaseManager.signWaypoint(9001, "All success", "Siti", null, null, null, new java.util.Date(), 0, 0, -1, null, null, null, null, -1, null);
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_complete_route);
        assertEquals("Pending route synchronization", ShadowToast.getTextOfLatestToast());
        DatabaseManager.waypointSynced(9001);
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_complete_route);
        assertEquals("weldadex.driverapp.RouteList", Shadows.shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * The map shows one marker per waypoint, three here, and the signed 9001's snippet ends with
     * its status. Setting the "isSync" preference and running the looper leaves three markers, not
     * more. An info window tap opens the details with the route id as a string, and the details
     * pass it on to the stamps screen.
     */
    @Test
    public void mapShowsOneMarkerPerWaypointAndOpensItsDetails() throws Exception {
        WaypointListActivity list = enterRoute();
        DatabaseManager.signWaypoint(9001, "All success", "Siti", null, null, null, new java.util.Date(), 0, 0, -1, null, null, null, null, -1, null);
        Shadows.shadowOf(list).clickMenuItem(R.id.action_show_map);
        WaypointMapActivity activity = (WaypointMapActivity) next(list);
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        waitFor("the markers", () -> map[0] != null && map[0].getMarkers().size() == 3);
        assertTrue(map[0].getMarkers().get(0).getSnippet().endsWith("Success"));

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("isSync", true).commit();
        // The lambda runs the main looper once and returns true, so this waits for nothing more
        // than that single pass.
        waitFor("the re-render", () -> { org.robolectric.shadows.ShadowLooper.idleMainLooper(); return true; });
        assertEquals(3, map[0].getMarkers().size());

        startRouteOnServer();
        List<Marker> markers = map[0].getMarkers();
        map[0].clickInfoWindow(markers.get(0));
        waitFor("the details", () -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent details = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(9001, details.getIntExtra("waypointId", 0));
        assertEquals("5001", details.getStringExtra("routeId"));
        WaypointDetailsActivity opened = (WaypointDetailsActivity) startIntent(details);
        opened.onClickAttachStamps(null);
        assertEquals("5001", Shadows.shadowOf(opened).getNextStartedActivity().getStringExtra("routeId"));
    }
}
