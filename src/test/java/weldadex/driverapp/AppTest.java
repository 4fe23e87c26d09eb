package weldadex.driverapp;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import operator.OperatorServer;
import weldadex.driverapp.activity.DriverLoginActivity;

/**
 * Runs each test against a fresh operator server stand-in, with the app as the manifest builds it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected OperatorServer server;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new OperatorServer("stubs/operator/data.json", "target/server.jks", 443);
        server.start();
    }

    @After
    public void stopServer() {
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // Already finished by the app itself.
            }
        }
        server.stop();
    }

    /** Logs in through the login screen and returns the screen it opens. */
    protected Activity login(String username, String password) {
        DriverLoginActivity activity = start(DriverLoginActivity.class, new Intent());
        ((EditText) activity.findViewById(R.id.driver_username)).setText(username);
        ((EditText) activity.findViewById(R.id.driver_password)).setText(password);
        activity.onClickLogin(null);
        waitFor("the route list", () -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        return next(activity);
    }

    /** Logs in as driver1, enters route 5001 from My Routes and returns its waypoint list. */
    protected weldadex.driverapp.activity.WaypointListActivity enterRoute() {
        Activity routes = login("driver1", "secret1");
        android.widget.ListView list = (android.widget.ListView) routes.findViewById(R.id.list_routes);
        waitFor("my routes", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        routes.findViewById(R.id.button_enter_route).performClick();
        return (weldadex.driverapp.activity.WaypointListActivity) next(routes);
    }

    protected static android.widget.ListView waypoints(Activity activity) {
        return (android.widget.ListView) activity.findViewById(R.id.list_waypoints);
    }

    protected void startRouteOnServer() throws Exception {
        server.data().getJSONArray("routes").getJSONObject(0).put("driverAssignTime", System.currentTimeMillis());
    }

    /** Enters route 5001, started on the server, and opens its waypoint at this position. */
    protected Activity openWaypoint(int position) throws Exception {
        startRouteOnServer();
        Activity list = enterRoute();
        android.widget.ListView rows = waypoints(list);
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        waitFor("the waypoint", () -> Shadows.shadowOf(list).peekNextStartedActivity() != null);
        return next(list);
    }

    /** Idles the main looper until the condition holds, letting background threads run. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** The activity the app asked to start next, created from that intent as the system would. */
    protected Activity next(Activity from) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            fail("No activity started from " + from);
        }
        return startIntent(intent);
    }

    protected Activity startIntent(Intent intent) {
        String className = intent.getComponent() != null ? intent.getComponent().getClassName()
                : Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                        .getInternalMutablePackageInfo("weldadex.driverapp") == null ? null
                : org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                        .resolveActivity(intent, 0).activityInfo.name;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(className);
            return start(type, new Intent(intent));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text of the dialog shown last, title and message, or "" when none is showing. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        return allText(dialog.getWindow().getDecorView());
    }

    protected static String allText(View view) {
        StringBuilder text = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(allText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    protected static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }
}
