/*
 * Drives login end to end against the test server held by the base class. A good login stores the
 * driver's routes and waypoints and opens the route list. A wrong password shows the server's
 * message and leaves the driver logged out, and a driver with no routes gets a toast. It also
 * covers what a second start while logged in opens, which depends on whether the active route
 * changed on the server, and how the config links recover once the server answers again.
 */
package weldadex.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import weldadex.driverapp.activity.DriverLoginActivity;
import weldadex.driverapp.activity.RouteListTabsActivity;
import weldadex.driverapp.dao.DatabaseManager;
import weldadex.driverapp.service.TimeSynchronizer;

public class LoginTest extends AppTest {

    @Test
    public void loginDownloadsTheRoutesAndOpensTheRouteList() {
        Activity routeList = login("driver1", "secret1");
        assertTrue(routeList instanceof RouteListTabsActivity);
        waitFor("my routes", () -> routeList.findViewById(R.id.list_routes) != null
                && ((ListView) routeList.findViewById(R.id.list_routes)).getAdapter() != null
                && ((ListView) routeList.findViewById(R.id.list_routes)).getAdapter().getCount() == 2);
        // Route 5001 has three waypoints on the test server, and the login download stores all
        // three locally.
        assertEquals(3, DatabaseManager.getAllWayPointsByRouteId(5001).size());
        waitFor("the server time", () -> TimeSynchronizer.getServerDate(routeList) != null);
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        DriverLoginActivity activity = start(DriverLoginActivity.class, new Intent());
        ((EditText) activity.findViewById(R.id.driver_username)).setText("driver1");
        ((EditText) activity.findViewById(R.id.driver_password)).setText("wrong");
        activity.onClickLogin(null);
        waitFor("the message", () -> dialogText().contains("Invalid username or password"));
        // The dialog holds the app's own login-failure text as well as the server's message.
        assertTrue(dialogText().contains(activity.getString(R.string.login_fail)));
        assertEquals(false, DatabaseManager.isLoggedIn());
    }

    @Test
    public void driverWithoutRoutesIsToldSo() {
        Activity routeList = login("driver2", "secret3");
        assertTrue(routeList instanceof RouteListTabsActivity);
        assertEquals(routeList.getString(R.string.no_assigned_route), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resumeOpensTheActiveRouteOrDownloadsAChangedOne() throws Exception {
        login("driver1", "secret1");
        // With route 5001 stored as the active route, the next start goes straight to its waypoint
        // list.
        DatabaseManager.createPreference("route_id", "5001");
        assertEquals("weldadex.driverapp.WaypointList", resume().getAction());

        org.json.JSONObject route = server.data().getJSONArray("routes").getJSONObject(0);
        // Raising the first server route's version and changing a waypoint's contact makes the
        // next start download it and open the route list instead; waypoint 9001 then holds the new
        // contact.
        route.put("version", 2);
        route.getJSONArray("waypoints").getJSONObject(0).put("contactName", "Siti Rahma Putri");
        assertEquals("weldadex.driverapp.RouteList", resume().getAction());
        assertEquals("Siti Rahma Putri", DatabaseManager.getWaypoint(9001).getContactName());
    }

    /** Starts the app again while logged in; returns what the pre-sync opens. */
    private Intent resume() {
        DriverLoginActivity again = start(DriverLoginActivity.class, new Intent());
        // peek waits without consuming the started intent, and get then removes it, so each resume
        // returns the intent from its own start.
        waitFor("the resumed screen", () -> Shadows.shadowOf(again).peekNextStartedActivity() != null);
        return Shadows.shadowOf(again).getNextStartedActivity();
    }

    @Test
    public void configLinksCanBeRetriedOnceTheServerAnswers() throws Exception {
        // With the server down the retry link shows; the links appear only after the server is
        // started again and retry is clicked.
        server.stop();
        DriverLoginActivity activity = start(DriverLoginActivity.class, new Intent());
        android.view.View retry = activity.findViewById(R.id.driver_config_retry);
        waitFor("the retry link", () -> retry.getVisibility() == android.view.View.VISIBLE);
        startServer();
        retry.performClick();
        ListView links = (ListView) activity.findViewById(R.id.driver_config_list);
        waitFor("config links", () -> links.getVisibility() == android.view.View.VISIBLE);
    }
}
