/*
 * Robolectric tests for the app's work off screen. They cover the alarms scheduled at login and
 * cancelled by stopServices, and the tick that uploads waypoints and queued locations only with a
 * network. They also cover reminders at a slot time, server time sync, GPS fixes, GCM pushes for
 * route updates and text messages, the messenger list, and the log screen reached through a
 * special login. Robolectric records started services without running them, so push and
 * runStartedService deliver broadcasts and run services by hand.
 */
package weldadex.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import weldadex.driverapp.activity.DriverLoginActivity;
import weldadex.driverapp.activity.LogListActivity;
import weldadex.driverapp.activity.MessengerActivity;
import weldadex.driverapp.activity.RouteListTabsActivity;
import weldadex.driverapp.dao.DatabaseManager;
import weldadex.driverapp.service.AlarmReceiver;
import weldadex.driverapp.service.GPSService;
import weldadex.driverapp.service.GcmIntentService;
import weldadex.driverapp.service.RouteUpdateService;
import weldadex.driverapp.service.TimeSynchronizer;

public class BackgroundTest extends AppTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static List<Long> alarmIntervals() {
        List<Long> intervals = new ArrayList<>();
        // Collects the repeat interval of every alarm the shadow AlarmManager holds; tests look
        // for 30000 ms and for 30 minutes.
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            intervals.add(alarm.interval);
        }
        return intervals;
    }

    private static boolean isBold(TextView text) {
        // The style is masked, so BOLD_ITALIC also counts as bold; a null typeface counts as not
        // bold.
        return text.getTypeface() != null && (text.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    /** Delivers a GCM push as the system would: the broadcast, then the services it starts. */
    private static void push(Intent push) {
        // setAction changes the caller's intent, which later pushes reuse with their extras
        // unchanged.
        app().sendBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE"));
        ShadowLooper.idleMainLooper();
        runStartedService(GcmIntentService.class);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the service of this type that the app started, as the system would. */
    private static void runStartedService(Class<? extends android.app.Service> type) {
        // A one-slot array lets the lambda hand out the matching intent, since captured locals
        // must be effectively final.
        Intent[] started = new Intent[1];
        waitFor(type.getSimpleName() + " to be started", () -> {
            Intent next;
            // Drains started services in order, discarding other types, until one matches or the
            // queue is empty; the next waitFor round then looks again.
            while ((next = Shadows.shadowOf(app()).getNextStartedService()) != null) {
                if (next.getComponent().getClassName().equals(type.getName())) {
                    started[0] = next;
                    return true;
                }
            }
            return false;
        });
        // Builds the service from that intent, then runs onCreate and onStartCommand with flags 0
        // and start id 1.
        Robolectric.buildService(type, started[0]).create().startCommand(0, 1);
    }

    @Test
    public void loginStartsTheServicesAndLogoutStopsThem() {
        RouteListTabsActivity routes = (RouteListTabsActivity) login("driver1", "secret1");
        // Login must leave both repeating alarms scheduled: one every 30000 ms and one every 30
        // minutes.
        assertTrue(alarmIntervals().contains(30000L));
        assertTrue(alarmIntervals().contains(30L * 60 * 1000));
        // Calling onReceive directly runs one tick as the alarm would; afterwards isRunning must
        // report true.
        new AlarmReceiver().onReceive(app(), new Intent());
        assertTrue(new AlarmReceiver().isRunning(app()));

        ((NVDriverApplication) app()).stopServices();
        // Only the 30-second alarm is checked as cancelled, and GPSService must be the first
        // service stopped.
        assertFalse(alarmIntervals().contains(30000L));
        Intent stopped = Shadows.shadowOf(app()).getNextStoppedService();
        assertEquals(GPSService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void aTickUploadsOnlyWithANetwork() throws Exception {
        login("driver1", "secret1");
        // route_id makes 5001 the current route; one signed waypoint and one queued location give
        // the tick something to send.
        DatabaseManager.createPreference("route_id", "5001");
        DatabaseManager.signWaypoint(9002, "All success", "Budi", null, null, null, new java.util.Date(), 0, 0, -1, null, null, null, null, -1, null);
        DatabaseManager.addLocationToQueue(-6.2, 106.8, "2026-12-12 10:00:00");
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after simulating none.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();

        // With no active network the tick must leave both queues untouched; the fixed 300 ms sleep
        // gives background work time to run before the counts are checked.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        new AlarmReceiver().onReceive(app(), new Intent());
        Thread.sleep(300);
        assertEquals(1, DatabaseManager.getAllWaypointsToSync().size());
        assertEquals(1, DatabaseManager.getLocationsToSync(10).size());

        Shadows.shadowOf(connectivity).setActiveNetworkInfo(network);
        new AlarmReceiver().onReceive(app(), new Intent());
        // Both queues must drain: the waypoint reaches the server as a bulkUpdate, and the
        // location's timestamp appears in the last GoogleCloudMessaging send.
        waitFor("the upload", () -> DatabaseManager.getAllWaypointsToSync().isEmpty() && DatabaseManager.getLocationsToSync(10).isEmpty());
        assertNotNull(uploaded(9002));
        assertTrue(GoogleCloudMessaging.SENT.get(GoogleCloudMessaging.SENT.size() - 1).getString("jsonArray").contains("2026-12-12 10:00:00"));
    }

    @Test
    public void remindersAtTheSlotTimeGoToTheActiveScreenOrWait() throws Exception {
        login("driver1", "secret1");
        // Builds today's 11:30 and moves it to tomorrow if that time has passed, so the clock is
        // only set forward; at 14:00 it becomes tomorrow's 11:30.
        Calendar slot = Calendar.getInstance();
        slot.setTimeInMillis(System.currentTimeMillis());
        slot.set(Calendar.HOUR_OF_DAY, 11);
        slot.set(Calendar.MINUTE, 30);
        if (slot.getTimeInMillis() < System.currentTimeMillis()) {
            slot.add(Calendar.DAY_OF_MONTH, 1);
        }
        // With ROUTE_LIST removed no screen is active, so the reminder must be kept as pending
        // rather than shown.
        SystemClock.setCurrentTimeMillis(slot.getTimeInMillis());
        ((NVDriverApplication) app()).removeActiveActivity(NVDriverApplication.ActivityType.ROUTE_LIST);
        new AlarmReceiver().onReceive(app(), new Intent());
        // Waypoint 9001 must be the only one due at this slot.
        List<weldadex.driverapp.model.Waypoint> pending = ((NVDriverApplication) app()).isPendingWaypointsReminder();
        assertEquals(1, pending.size());
        assertEquals(9001, pending.get(0).getId());

        RouteListTabsActivity routes = start(RouteListTabsActivity.class, new Intent());
        // Opening the route list shows the pending reminder with late_reminder formatted with 1
        // and 30, and sets 9001's time sensitivity to "2".
        assertTrue(dialogText().contains(String.format(routes.getString(R.string.late_reminder), 1, 30)));
        assertEquals("2", DatabaseManager.getWaypoint(9001).getTimeSensitivity());
    }

    @Test
    public void timeSyncKeepsTheServerDelta() {
        login("driver1", "secret1");
        TimeSynchronizer.doServerTimeUpdate(app());
        // The delta preference must be stored for getServerDate to return a date.
        assertNotNull(DatabaseManager.getPreferenceByKey(TimeSynchronizer.TIME_DELTA_PREFERENCE_KEY));
        assertNotNull(TimeSynchronizer.getServerDate(app()));
        new TimeSynchronizer().onReceive(app(), new Intent());
        assertTrue(new TimeSynchronizer().isRunning(app()));
    }

    @Test
    public void gpsFixesAreStoredAndQueuedByOneListener() {
        login("driver1", "secret1");
        TimeSynchronizer.doServerTimeUpdate(app());
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Creating and destroying one GPSService before another checks that destroy unregisters
        // its listener: exactly one may remain.
        Robolectric.buildService(GPSService.class).create().destroy();
        ServiceController<GPSService> gps = Robolectric.buildService(GPSService.class).create();
        assertEquals(1, Shadows.shadowOf(locations).getRequestLocationUpdateListeners().size());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-6.21);
        fix.setLongitude(106.83);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation notifies the registered listener; idling runs any main-looper work it
        // posted.
        Shadows.shadowOf(locations).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        // Stored as "lat,lng", the form Utils.getCurrentLocation parses, and one location is
        // queued for upload.
        assertEquals("-6.21,106.83", DatabaseManager.getPreferenceByKey("currLocation").getValue());
        assertEquals(1, DatabaseManager.getLocationsToSync(10).size());
        gps.destroy();
    }

    @Test
    public void routeUpdatePushRefreshesTheRouteAndTheScreen() throws Exception {
        RouteListTabsActivity routes = (RouteListTabsActivity) login("driver1", "secret1");
        // Renames the contact of the second route's first waypoint on the server, so the refresh
        // shows up in the local copy of waypoint 9004.
        server.data().getJSONArray("routes").getJSONObject(1).getJSONArray("waypoints").getJSONObject(0).put("contactName", "Andi W.");
        push(new Intent().putExtra("type", "ROUTE_UPDATE").putExtra("routeId", "5002"));
        // The ROUTE_UPDATE push starts RouteUpdateService, which is run by hand like
        // GcmIntentService.
        runStartedService(RouteUpdateService.class);
        waitFor("the refresh", () -> dialogText().contains(routes.getString(R.string.routes_updated_message)));
        assertEquals("Andi W.", DatabaseManager.getWaypoint(9004).getContactName());

        ((NVDriverApplication) app()).removeActiveActivity(NVDriverApplication.ActivityType.ROUTE_LIST);
        push(new Intent().putExtra("type", "ROUTE_UPDATE").putExtra("routeId", "5002"));
        runStartedService(RouteUpdateService.class);
        waitFor("the pending refresh", () -> ((NVDriverApplication) app()).isPendingRefreshUI());
    }

    @Test
    public void textMessagesReachTheMessengerTheActiveScreenOrANotification() {
        RouteListTabsActivity routes = (RouteListTabsActivity) login("driver1", "secret1");
        // The same intent is pushed three times; the last push changes only its message.
        Intent text = new Intent().putExtra("type", "TEXT_MESSAGE").putExtra("sender", "Hub")
                .putExtra("message", "Come back by 6").putExtra("title", "Notice").putExtra("sentTime", "2026-12-12 09:00:00");
        push(text);
        // With the route list active the message appears in a dialog.
        waitFor("the message", () -> dialogText().contains("Come back by 6"));

        ((NVDriverApplication) app()).removeActiveActivity(NVDriverApplication.ActivityType.ROUTE_LIST);
        push(text);
        waitFor("the pending message", () -> ((NVDriverApplication) app()).isPendingMessage() != null);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Without an active screen the message waits as pending and exactly one notification is
        // posted.
        assertEquals(1, Shadows.shadowOf(notifications).size());

        MessengerActivity messenger = start(MessengerActivity.class, new Intent());
        ListView list = (ListView) messenger.findViewById(R.id.message_list_messages);
        // The open messenger lists the two messages so far, and a third push must refresh it to
        // three rows.
        assertEquals(2, list.getAdapter().getCount());
        push(text.putExtra("message", "Third"));
        waitFor("the messenger refresh", () -> ((ListView) messenger.findViewById(R.id.message_list_messages)).getAdapter().getCount() == 3);
    }

    @Test
    public void messengerShowsNewestFirstAndMarksWhatIsRead() {
        login("driver1", "secret1");
        MessengerActivity empty = start(MessengerActivity.class, new Intent());
        // With no messages, the messenger sets no adapter at all rather than an empty one.
        assertNull(((ListView) empty.findViewById(R.id.message_list_messages)).getAdapter());

        // Two messages an hour apart; the newer must come first and be bold while unread.
        DatabaseManager.addMessage("Hub", "Old", "First note", "2026-12-12 08:00:00", "2026-12-12 08:00:01");
        DatabaseManager.addMessage("Ops", "New", "Second note", "2026-12-12 09:00:00", "2026-12-12 09:00:01");
        MessengerActivity messenger = start(MessengerActivity.class, new Intent());
        ListView list = (ListView) messenger.findViewById(R.id.message_list_messages);
        android.view.View first = list.getAdapter().getView(0, null, list);
        assertEquals("Second note", ((TextView) first.findViewById(R.id.message_text)).getText().toString());
        assertTrue(isBold((TextView) first.findViewById(R.id.message_text)));

        // Clicking the row shows its text in a dialog and marks it read, so a freshly built row is
        // no longer bold.
        list.performItemClick(first, 0, 0);
        assertTrue(dialogText().contains("Second note"));
        android.view.View read = list.getAdapter().getView(0, null, list);
        assertFalse(isBold((TextView) read.findViewById(R.id.message_text)));
        assertTrue(DatabaseManager.getAllSortedMessages().get(0).isRead());
    }

    @Test
    public void logModeListsAndClearsTheLogs() {
        DriverLoginActivity activity = start(DriverLoginActivity.class, new Intent());
        ((EditText) activity.findViewById(R.id.driver_username)).setText("log");
        ((EditText) activity.findViewById(R.id.driver_password)).setText("ninjitsu");
        activity.onClickLogin(null);
        waitFor("the log screen", () -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        LogListActivity logs = (LogListActivity) next(activity);
        ListView list = (ListView) logs.findViewById(R.id.list_logs_id);
        // The log list must not be empty at this point.
        assertTrue(list.getAdapter().getCount() > 0);

        logs.onButtonClear(null);
        // After clearing, getAllLogs returns null rather than an empty list, and a new log screen
        // reports the absence with a toast.
        assertNull(DatabaseManager.getAllLogs());
        start(LogListActivity.class, new Intent());
        assertEquals("There is no logs ", ShadowToast.getTextOfLatestToast());
    }
}
