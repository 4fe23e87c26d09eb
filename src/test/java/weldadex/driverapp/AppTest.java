/*
 * Base class for the app's Robolectric tests. Before each test it starts an OperatorServer loaded
 * from the operator data file; after each test it tears down every activity created through start,
 * then stops the server. Helpers drive the app as a user and the system would: logging in,
 * entering routes and waypoints, answering dialogs and child screens, sliding to confirm, signing,
 * feeding barcode frames to the camera, and turning started intents into new activities. waitFor
 * is the common sync point: it pumps the main looper and polls until a condition holds or 20
 * seconds pass.
 */
package weldadex.driverapp;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.widget.SeekBar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import weldadex.driverapp.activity.BarCodeScannerActivity;
import weldadex.driverapp.dao.DatabaseManager;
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
    /**
     * Created fresh before each test; helpers edit server.data() and read server.received.
     */
    protected OperatorServer server;
    /**
     * Filled by start, so stopServer can pause, stop and destroy each activity in turn.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new OperatorServer("stubs/operator/data.json", "target/server.jks", 443);
        server.start();
    }

    @After
    public void stopServer() {
        for (ActivityController<?> controller : started) {
            // The catch keeps one failing controller from skipping the remaining ones and
            // server.stop.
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
        // Calls the click handler directly with a null view; waitFor then polls until the login
        // screen has asked for another activity, which next creates.
        activity.onClickLogin(null);
        waitFor("the route list", () -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        return next(activity);
    }

    /** Logs in as driver1, enters route 5001 from My Routes and returns its waypoint list. */
    protected weldadex.driverapp.activity.WaypointListActivity enterRoute() {
        return enterRoute(0);
    }

    /** Logs in as driver1 and enters the route at this position of My Routes. */
    protected weldadex.driverapp.activity.WaypointListActivity enterRoute(int routePosition) {
        Activity routes = login("driver1", "secret1");
        android.widget.ListView list = (android.widget.ListView) routes.findViewById(R.id.list_routes);
        // The list must hold exactly two rows before any click, matching the two routes
        // startRouteOnServer edits.
        waitFor("my routes", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Selecting a row and then pressing enter mirrors the user's two steps; performItemClick
        // needs a row view, built here from the adapter.
        list.performItemClick(list.getAdapter().getView(routePosition, null, list), routePosition, routePosition);
        routes.findViewById(R.id.button_enter_route).performClick();
        // The cast fails with ClassCastException unless the enter button starts
        // WaypointListActivity.
        return (weldadex.driverapp.activity.WaypointListActivity) next(routes);
    }

    protected static android.widget.ListView waypoints(Activity activity) {
        return (android.widget.ListView) activity.findViewById(R.id.list_waypoints);
    }

    protected void startRouteOnServer() throws Exception {
        for (int i = 0; i < 2; i++) {
            // Sets driverAssignTime to now on the first two routes, so both count as started on
            // the server; fewer than two routes makes getJSONObject throw JSONException.
            server.data().getJSONArray("routes").getJSONObject(i).put("driverAssignTime", System.currentTimeMillis());
        }
    }

    /** Enters route 5001, started on the server, and opens its waypoint at this position. */
    protected Activity openWaypoint(int position) throws Exception {
        return openWaypoint(0, position);
    }

    protected Activity openWaypoint(int routePosition, int position) throws Exception {
        // Runs before enterRoute, so the change is in place when the app logs in and loads routes.
        startRouteOnServer();
        Activity list = enterRoute(routePosition);
        android.widget.ListView rows = waypoints(list);
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        waitFor("the waypoint", () -> Shadows.shadowOf(list).peekNextStartedActivity() != null);
        return next(list);
    }

    protected static CharSequence[] dialogItems() {
        // Throws ClassCastException if the latest dialog is not an AlertDialog.
        return Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems();
    }

    protected static void clickItem(int index) {
        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        // Idling runs whatever the click posted to the main looper before the test checks results.
        ShadowLooper.idleMainLooper();
    }

    /** Answers a child screen the way the system would, with what that screen set as its result. */
    protected static void returnFrom(Activity child, Activity parent) {
        // The child must have called finish; its result code and intent are then delivered to the
        // parent's onActivityResult.
        assertTrue(child.isFinishing());
        // Consumes the next startActivityForResult request, which must be the one that opened this
        // child.
        Intent request = Shadows.shadowOf(parent).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(parent).receiveResult(request, Shadows.shadowOf(child).getResultCode(),
                Shadows.shadowOf(child).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    protected static void slideToConfirm(Activity activity, int seekBarId) {
        SeekBar slider = (SeekBar) activity.findViewById(seekBarId);
        // setProgress alone never calls onStopTrackingTouch, so the release callback a lifting
        // finger would fire is invoked by hand.
        slider.setProgress(100);
        Shadows.shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        activity.findViewById(R.id.slide_confirm_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static void sign(Activity activity) {
        Gesture gesture = new Gesture();
        // Three points with rising timestamps form one stroke, enough for the pad to hold a
        // non-empty gesture.
        gesture.addStroke(new GestureStroke(new ArrayList<>(Arrays.asList(
                new GesturePoint(10, 10, 0), new GesturePoint(60, 40, 10), new GesturePoint(120, 20, 20)))));
        ((GestureOverlayView) activity.findViewById(R.id.sign_pad)).setGesture(gesture);
    }

    protected JSONObject uploaded(int waypointId) throws Exception {
        // Returns the payload of the first bulkUpdate in server.received for this waypoint, or
        // null when none matches.
        for (JSONObject received : server.received) {
            if (received.getString("kind").equals("bulkUpdate") && received.getJSONObject("payload").getInt("waypointId") == waypointId) {
                return received.getJSONObject("payload");
            }
        }
        return null;
    }

    protected void waitForUpload(int waypointId) {
        // Done once the stored waypoint's needSync equals FINISH_SYNC.
        waitFor("the upload", () -> DatabaseManager.getWaypoint(waypointId).getNeedSync() == DatabaseManager.FINISH_SYNC);
    }

    protected static <T extends BarCodeScannerActivity> T surfaceReady(T scanner) {
        // Calls surfaceCreated by hand with the qrCodeImg SurfaceView's holder, so the scanner's
        // surface code runs; the same scanner is returned for chaining.
        scanner.surfaceCreated(((SurfaceView) scanner.findViewById(R.id.qrCodeImg)).getHolder());
        return scanner;
    }

    /** Shows the camera a barcode of this text, as one NV21 preview frame. */
    protected static void scan(BarCodeScannerActivity scanner, String text) throws Exception {
        // Reads the private camera field of the CameraManager by reflection, to reach the Camera
        // holding the preview callback.
        Camera camera = ReflectionHelpers.getField(scanner.getCameraManager(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The requested size is three quarters of the preview width and half its height; a 640x480
        // preview asks for 480x240.
        BitMatrix code = new MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, size.width * 3 / 4, size.height / 2);
        // NV21 is a full-size Y plane followed by interleaved chroma at quarter resolution, so
        // w*h*3/2 bytes: 640x480 gives 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Luma 0xff is white and chroma 128 is neutral, so the frame starts as a plain white
        // image.
        Arrays.fill(frame, (byte) 0xff);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        // Centres the code (left 80, top 120 in the 640x480 case); black modules are written as
        // luma 0 into the Y plane only.
        int left = (size.width - code.getWidth()) / 2;
        int top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        Shadows.shadowOf(camera).invokePreviewCallback(frame);
        ShadowLooper.idleMainLooper();
        // The first idle runs what the callback posted; the second advances the clock two seconds,
        // so tasks posted with delays up to that also run.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    }

    protected static void complete(Activity scanner) {
        // Same steps as slideToConfirm, applied to the slide_to_complete seek bar.
        SeekBar slider = (SeekBar) scanner.findViewById(R.id.slide_to_complete);
        slider.setProgress(100);
        Shadows.shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        scanner.findViewById(R.id.slide_confirm_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper until the condition holds, letting background threads run. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Up to about a thousand rounds; the condition is checked after idling, so results posted
        // to the main looper are visible, and the 20 ms sleep gives background threads time.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with an unchecked exception rather than retrying.
                throw new IllegalStateException(e);
            }
        }
        // fail throws AssertionError, so a caller never continues past a timeout.
        fail("Timed out waiting for " + what);
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup drives create, start, postCreate, resume and visible before the controller is
        // recorded for teardown.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** The activity the app asked to start next, created from that intent as the system would. */
    protected Activity next(Activity from) {
        // getNextStartedActivity consumes the intent, so each started activity is taken only once;
        // if none was started, the test fails.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            fail("No activity started from " + from);
        }
        return startIntent(intent);
    }

    protected Activity startIntent(Intent intent) {
        // Explicit intents name their class; implicit ones, like the launcher intent, are resolved
        // through the package manager, and className is null when no package info is registered
        // for the app.
        String className = intent.getComponent() != null ? intent.getComponent().getClassName()
                : Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                        .getInternalMutablePackageInfo("weldadex.driverapp") == null ? null
                : org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                        .resolveActivity(intent, 0).activityInfo.name;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(className);
            // The new activity gets a copy, so changes it makes to its intent do not reach the
            // caller's object.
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
        // Recursion stops here, so the children of a hidden view add nothing either.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Buttons and EditTexts are TextViews too, so their labels and contents appear; texts come
        // in depth-first layout order, one per line.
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
