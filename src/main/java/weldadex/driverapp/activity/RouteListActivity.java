/*
 * Shows the driver's routes from the local database in a list; tapping a row opens a sliding
 * drawer whose buttons enter that route's waypoints, scan outbound parcels, show route details or
 * generate a barcode. During creation it starts a background check against the server's latest app
 * version, registers for push messages when Play Services are present and no usable stored
 * registration exists, and, if launched with the required_update extra, wipes and reloads all
 * route data under the application's transaction write lock. The application object holds the
 * shared state: this screen registers itself as the active route list so refreshes, reminders and
 * messages can be delivered to it, and onResume replays any that were queued while it was hidden.
 * Logging out clears stored driver data and returns to the login screen.
 */
package weldadex.driverapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import weldadex.driverapp.NVDriverApplication;
import weldadex.driverapp.R;
import weldadex.driverapp.adapter.RouteListAdapter;
import weldadex.driverapp.api.WeldadexAPI;
import weldadex.driverapp.dao.DatabaseManager;
import weldadex.driverapp.model.Message;
import weldadex.driverapp.model.Preference;
import weldadex.driverapp.model.Route;
import weldadex.driverapp.model.Waypoint;
import weldadex.driverapp.service.RouteUpdateService;
import weldadex.driverapp.utils.Utils;
import weldadex.driverapp.service.AlarmReceiver;

import org.json.JSONObject;

/**
 * Implements IRefreshActivity so the application can call refreshUI, reminderUI and showMessage on
 * it while it is registered as the active route list.
 */
public class RouteListActivity extends Activity implements IRefreshActivity {

    private SlidingDrawer slidingDrawer;
    /**
     * Position in routes of the last tapped row, read by every drawer button. It stays 0 until a
     * row is tapped, so a button used before any tap acts on the first route.
     */
    private int clickedRoute;
    private long routeId;
    /**
     * Loaded in onCreate and replaced in refreshUI; its indexes match the list view positions that
     * clickedRoute records.
     */
    private List<Route> routes;
    private AtomicInteger msgId = new AtomicInteger();
    private Context context;
    private GoogleCloudMessaging gcm;
    private String regId;

    /**
     * Caps each POST retry loop at 10 attempts.
     */
    private static final int    MAX_ITERATIONS_ALLOWED = 10;
    /**
     * Preference key for the app version code saved alongside the push registration id, used to
     * discard a registration made by another version.
     */
    private static final String GCM_APP_VERSION ="appVersion";
	private static final String GCM_REG_ID ="registration_id";
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; // project number
	private static final boolean isDevMode = false;

	private String driverId;
	private ProgressDialog progress=null;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Fixed pattern and English locale keep last_login_time in the same digits and layout whatever
     * the device locale.
     */
    private static final SimpleDateFormat SQL_TIMESTAMP_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    private int currentVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // currentVersion must be set before getRegistrationId runs further down, because that
        // method compares the stored registration version against it.
        currentVersion = ((NVDriverApplication)getApplication()).getVersionCode();
        // The check runs on its own thread and any prompt is posted back to the UI thread, so the
        // dialog can only appear after onCreate has returned.
        chkLatestAppVersion(currentVersion);

        setContentView(R.layout.route_list);

        // GCM Registration
        if (checkPlayServices()) {
            // Kept for registerInBackground, which falls back to this application context if gcm
            // is still null.
            context = getApplicationContext();
            gcm = GoogleCloudMessaging.getInstance(this);
            regId = getRegistrationId();

            if (regId == "") {
                registerInBackground();
            }
        } else {
            // When Play Services are missing, a non-cancelable dialog is shown whose OK button
            // closes the screen; checkPlayServices may already have shown its own error dialog or
            // finished.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.not_supported_play_apk))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            RouteListActivity.this.finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

        // A launcher that sets required_update gets a full wipe and reload of the route tables
        // before the list is trusted.
        boolean requiredUpdate = getIntent().getBooleanExtra("required_update", false);
        if (requiredUpdate) {
            new ForceSyncRouteData(this).execute();
        }
        ((NVDriverApplication)getApplication()).startServices();

        // The drawer holds the route action buttons and is opened by a row tap rather than
        // directly.
        slidingDrawer = (SlidingDrawer) findViewById(R.id.sliding_drawer);

        // Any failure while loading or binding the list is only printed, leaving the screen
        // without a populated list and without registering as active.
        try {
            routes = DatabaseManager.getAllRoutes();
            final RouteListAdapter routeListAdapter = new RouteListAdapter(getBaseContext(), routes);
            ListView lv = (ListView) findViewById(R.id.list_routes);
            lv.setAdapter(routeListAdapter);

            // A row tap does not navigate; it opens the drawer and remembers the position so the
            // drawer buttons know which route to act on.
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    slidingDrawer.animateOpen();
                    clickedRoute = i;
                }
            });

            ((NVDriverApplication) RouteListActivity.this.getApplication()).setActiveActivity(NVDriverApplication.ActivityType.ROUTE_LIST, this);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void refreshUI() {
        // Rebuilds the adapter from a fresh database read instead of notifying the old one, so
        // routes added or removed by a sync appear.
        routes = DatabaseManager.getAllRoutes();
        final RouteListAdapter routeListAdapter = new RouteListAdapter(getBaseContext(), routes);
        ListView lv = (ListView) findViewById(R.id.list_routes);
        lv.setAdapter(routeListAdapter);

        ((NVDriverApplication) RouteListActivity.this.getApplication()).setActiveActivity(NVDriverApplication.ActivityType.ROUTE_LIST, this);
        // The routes-updated dialog is informational; its OK button does nothing beyond dismissing
        // it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.routes_updated_message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = builder.create();
        if (!alert.isShowing()){
            alert.show();
        }
        ((NVDriverApplication) RouteListActivity.this.getApplication()).setIsPendingRefreshUI(false);
    }

    @Override
    public void reminderUI(List<Waypoint> waypointsReminder) {
        // For example, three late waypoints give a message formatted with 3 and
        // AlarmReceiver.REMINDER_MINUTES in the late_reminder string.
        int numberOfWaypoints = waypointsReminder.size();
        String text = String.format(getResources().getString(R.string.late_reminder), numberOfWaypoints, AlarmReceiver.REMINDER_MINUTES);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    // The pending reminder held by the application is cleared only when the driver
                    // presses OK, not when the dialog is shown.
                    public void onClick(DialogInterface dialog, int id) {
                        ((NVDriverApplication) RouteListActivity.this.getApplication()).setIsPendingWaypointsReminder(null);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

        // Each reminded waypoint's time sensitivity is set to "2" right after the dialog is shown,
        // without waiting for OK.
        for (int i = 0; i < waypointsReminder.size(); i++) {
            DatabaseManager.setWaypointTimeSensitivity(waypointsReminder.get(i).getId(), "2");
        }
    }

    @Override
    public void showMessage(Message message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(message.getTitle())
                .setMessage(message.getContent())
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    // Pressing OK clears the pending message so onResume will not show it again.
                    public void onClick(DialogInterface dialog, int id) {
                        ((NVDriverApplication) RouteListActivity.this.getApplication()).setIsPendingShowDialog(null);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onDestroy() {
        Utils.debug(RouteListActivity.class, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rechecks Play Services when returning, for example from a resolution dialog; the result
        // is not used here.
        checkPlayServices();

        // Replays work queued by the application while this screen was not active, in the order
        // refresh, reminder, message.
        if (((NVDriverApplication) getApplication()).isPendingRefreshUI()) {
            refreshUI();
        }
        if (!((NVDriverApplication) getApplication()).isPendingWaypointsReminder().isEmpty()) {
            reminderUI(((NVDriverApplication) getApplication()).isPendingWaypointsReminder());
        }
        if (((NVDriverApplication) getApplication()).isPendingMessage() != null) {
            showMessage(((NVDriverApplication) getApplication()).isPendingMessage());
        }

        ((NVDriverApplication) RouteListActivity.this.getApplication()).setActiveActivity(NVDriverApplication.ActivityType.ROUTE_LIST, this);
    }

    @Override
    public void onStop() {
        // Unregistering on stop makes the application queue updates instead of calling a hidden
        // screen; onResume replays them.
        super.onStop();
        Utils.debug(RouteListActivity.class, "onStop");
        ((NVDriverApplication)getApplication()).removeActiveActivity(NVDriverApplication.ActivityType.ROUTE_LIST);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getActionBar().setTitle("Available Routes");
        getMenuInflater().inflate(R.menu.route_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;

        switch(item.getItemId()) {
            // Logging out also deletes the stored push registration id, so getRegistrationId
            // returns an empty string on the next start and a new registration is made.
            case R.id.action_logout:
                DatabaseManager.signOut();
                DatabaseManager.deletePreference(GCM_REG_ID);
                DatabaseManager.deleteAllDriverData();
                Utils.LOG(RouteListActivity.class, "signOut", "User signed out, stop services ..");
                ((NVDriverApplication)getApplication()).stopServices();

                // Services are stopped before the login screen starts, and finish removes this
                // screen from the back stack.
                Intent intent = new Intent(this, DriverLoginActivity.class);
                startActivity(intent);
                finish();
                success = true;
                break;

            default:
                success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    /**
     * Back is ignored, so the screen is left only by logout, the update prompt or entering a
     * route; the scanner and details screens are opened on top of it.
     */
    @Override
    public void onBackPressed() {
        //do nothing:-)
    }

    /**
     * Posts a deployment record on a new thread and returns at once. Nothing is sent if no
     * driver_id preference exists. Up to 10 attempts are made, stopping once a response code is
     * 200; each attempt, including a successful one, is followed by a 3 second sleep, so ten
     * failures take about 30 seconds of sleeping plus request time. An exception from parsing or
     * the request ends the whole loop, since the try surrounds it.
     */
    public static void trackDeployment(final String deviceId, final int versionCode, final Date timestamp) {

        Thread handleDeploymentLogThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Preference deploymentPreference = DatabaseManager.getPreferenceByKey("driver_id");
                    int driver_id = 0;

                    int iterationCount = 0;
                    int status_code = 0;

                    if (deploymentPreference != null) {
                        // driver_id is stored as text and must parse as an int, otherwise the
                        // exception ends the thread before any request.
                        driver_id = Integer.parseInt(deploymentPreference.getValue());

                        //Prepare JSON request
                        JSONObject deploymentReq = new JSONObject();
                        deploymentReq.put("driver_id", driver_id);
                        deploymentReq.put("device_id", deviceId);
                        deploymentReq.put("app_version", versionCode);
                        deploymentReq.put("last_login_time", SQL_TIMESTAMP_FORMATTER.format(timestamp));

                        while (iterationCount < MAX_ITERATIONS_ALLOWED && status_code != HttpURLConnection.HTTP_OK) {
                            Log.d("Track Deployment", "Network available, POSTing driver deployment logs");

                            // The first element selects the endpoint and the fifth carries the
                            // JSON body; the middle three are left null for this call.
                            String[] params = {
                                    Integer.toString(WeldadexAPI.POST_DRIVER_DEPLOYMENT_LOG),
                                    null,
                                    null,
                                    null,
                                    deploymentReq.toString()
                            };

                            status_code = WeldadexAPI.accessWeldadexEngine(params).getCode();

                            Thread.sleep(3000);
                            iterationCount++;
                        }
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, "Handle-Deployment-Log-Thread");

        handleDeploymentLogThread.start();
    }

    /**
     * Fetches the latest version code on a worker thread and parses the response body as an int.
     * For example, currentVersion 12 with a body of "13" shows the update prompt, while "12" or
     * "11" does nothing. A non-numeric body throws NumberFormatException, which is printed and
     * shows no prompt.
     */
    public void chkLatestAppVersion(final int currentVersion) {

        Thread latestAppVersionThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Log.d("App Version Control", "GETing driver app latest version");

                    String[] params = {
                            Integer.toString(WeldadexAPI.GET_LATEST_APP_VERSION),
                            null,
                            null,
                            null,
                            null
                    };

                    String latestVersionControl = WeldadexAPI.accessWeldadexEngine(params).getBody();
                    if (currentVersion < Integer.parseInt(latestVersionControl)) {
                        promptAppUpdate();
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, "Handle-Deployment-Log-Thread");

        latestAppVersionThread.start();
    }

    /**
     * Called from a worker thread, so the dialog is built inside runOnUiThread. The dialog cannot
     * be dismissed without OK, which opens a store search through a market URI, stops services,
     * signs out and closes this screen.
     */
    public void promptAppUpdate() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(RouteListActivity.this);
                builder.setMessage(R.string.new_app_version)
                        .setCancelable(false)
                        .setPositiveButton(RouteListActivity.this.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Uri marketUri = Uri.parse("market://search?q=\"ninjavan\"");
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                                startActivity(marketIntent);

                                //Stop services and clear data
                                ((NVDriverApplication)getApplication()).stopServices();
                                DatabaseManager.signOut();

                                finish();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Hands the selection to the next screen through preferences rather than intent extras; each
     * key is deleted before being created so a single value is stored per key. This screen is
     * finished, so back from the waypoint list does not return here.
     */
    private void renderWaypointList(Long routeId, boolean isOutBounded) {
        DatabaseManager.deletePreference("route_id");
        DatabaseManager.createPreference("route_id", Long.toString(routeId));
        DatabaseManager.deletePreference("is_out_bounded_route");
        DatabaseManager.createPreference("is_out_bounded_route", String.valueOf(isOutBounded));
        Intent intent = new Intent ("weldadex.driverapp.WaypointList");
        startActivity(intent);
        finish();
    }

    public void onClickEnterRoute(View view) {
        // routeId and isOutBounded are read from the in-memory list at the tapped position.
        routeId = routes.get(clickedRoute).getId();
        boolean isOutBounded = routes.get(clickedRoute).isOutBounded();

        //if no assigned, should stay in the same page
        if(routes.get(clickedRoute).getWaypointCount() == 0 && DatabaseManager.getAllRoutes().get(clickedRoute).getWaypointCount() == 0){
            // The no-waypoint dialog keeps the driver on this screen; its OK button only dismisses
            // it.
            AlertDialog.Builder builder = new AlertDialog.Builder(RouteListActivity.this);
            builder.setMessage(R.string.no_assigned_waypoint)
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            renderWaypointList(routeId, isOutBounded);
        }

    }

    public void onClickScanParcels(View view) {
        // Same double zero-waypoint check as onClickEnterRoute before the scanner may open.
        if(routes.get(clickedRoute).getWaypointCount() == 0 && DatabaseManager.getAllRoutes().get(clickedRoute).getWaypointCount() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(RouteListActivity.this);
            builder.setMessage(R.string.no_assigned_waypoint)
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            routeId = routes.get(clickedRoute).getId();
            // Opens the scanner for outbound parcels on this route with init_clear set; this
            // screen is not finished, so back returns here.
            Intent intent = new Intent("weldadex.driverapp.BarCodeScannerActivity");
            intent.putExtra(BarCodeScannerActivity.PARCEL_TYPE, BarCodeScannerActivity.ParcelType.OUTBOUND_PARCEL);
            intent.putExtra(BarCodeScannerActivity.ROUTE_ID, routeId);
            intent.putExtra("init_clear", true);
            startActivity(intent);
        }
    }

    public void onClickGenerateBarcode(View view) {
        // Opens the barcode generator without needing a selected route.
        Intent intent = new Intent ("weldadex.driverapp.BarCodeGeneratorActivity");
        startActivity(intent);
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Returns false both when a resolution dialog is shown and when the device is unsupported
        // and the screen is finished; PLAY_SERVICES_RESOLUTION_REQUEST is the request code for
        // that dialog.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Utils.LOG(RouteListActivity.class, "checkPlayServices", "This device is not supported");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If the stored registration was made by another app version, it is treated as missing.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId() {
        // A missing registration, a missing version entry or a version mismatch all yield an empty
        // string. For example, a registration stored at version 12 read while currentVersion is 13
        // returns an empty string and causes a new registration.
        Preference gcmPref = DatabaseManager.getPreferenceByKey(GCM_REG_ID);
        String regId;

        if (gcmPref == null) {
            Utils.LOG(RouteListActivity.class, "getRegistrationId", "Registration no found");
            regId = "";
        } else {
            regId = gcmPref.getValue();
            Preference appVersionPref = DatabaseManager.getPreferenceByKey(GCM_APP_VERSION);
            if (appVersionPref == null) {
                Utils.LOG(RouteListActivity.class, "getRegistrationId", "Registration no found");
                regId = "";
            } else {
                int registeredVersion = Integer.parseInt(appVersionPref.getValue());
                if (registeredVersion != currentVersion) {
                    Utils.LOG(RouteListActivity.class, "getRegistrationId", "App version changed.");
                    regId = "";
                }
            }
        }

        return regId;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Sends the registration ID to the backend and stores it with the app
     * versionCode in the database preferences.
     */
    private void registerInBackground() {
        // Runs registration off the UI thread. On success the id is written to the regId field,
        // the backend post thread is started and reads that field, and then the id and the current
        // version are stored. An IOException stores nothing, so the next start tries again.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // Covers the case where gcm was not assigned, using the application context
                    // saved in onCreate.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regId = gcm.register(SENDER_ID);
                    msg = "Device registered, regId = " + regId;

                    //persist the registration ID - no need to register again.
                    sendRegistrationIdToBackend();
                    DatabaseManager.createPreference(GCM_REG_ID, regId);
                    DatabaseManager.createPreference(GCM_APP_VERSION, Integer.toString(currentVersion));

                } catch (IOException ex) {
                    msg = "Error: " + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Utils.LOG(RouteListActivity.class, "registerInBackground", msg);
            }

            /**
             * Sends the registration ID to the backend server
             *
             */
            private void sendRegistrationIdToBackend() {
                // Posts the registration id on its own thread so the task does not wait for it.
                // Nothing is sent without a driver_id preference. Up to 10 attempts are made,
                // stopping after a 200 response, each followed by an 8 second sleep, so ten
                // failures sleep about 80 seconds.
                Thread sendRegistrationIdToBackendThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Preference preference = DatabaseManager.getPreferenceByKey("driver_id");

                            int iterationCount = 0;
                            int status_code = 0;

                            if (preference != null) {
                                String driver_id = preference.getValue();
                                // The device id comes from the application and is sent with the
                                // registration id and version code.
                                String deviceId = ((NVDriverApplication)getApplication()).getAndroidId();

                                // Prepare JSON request
                                JSONObject registrationReq = new JSONObject();
                                registrationReq.put("gcmRegId", regId);
                                registrationReq.put("appVersion", currentVersion);
                                registrationReq.put("deviceId", deviceId);

                                while (iterationCount < MAX_ITERATIONS_ALLOWED && status_code != HttpURLConnection.HTTP_OK) {
                                    Log.d("GCM Send reg id to backend", "Network available, POSTing registration id");

                                    // Unlike trackDeployment, the driver id goes in the second
                                    // element as well as the JSON body in the fifth.
                                    String[] params = {
                                            Integer.toString(WeldadexAPI.POST_GCM_REG_ID),
                                            driver_id,
                                            null,
                                            null,
                                            registrationReq.toString()
                                    };

                                    status_code = WeldadexAPI.accessWeldadexEngine(params).getCode();

                                    Thread.sleep(8000);
                                    iterationCount++;
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, "Handle-Post-RegId-Thread");

                sendRegistrationIdToBackendThread.start();
            }
        }.execute(null, null, null);
    }

    /**
     * The lock is owned by the application, so every component that uses it shares it;
     * ForceSyncRouteData takes the write side to exclude them during a full reload.
     */
    private ReentrantReadWriteLock getTransactionLock() {
        return ((NVDriverApplication) getApplication()).getTransactionLock();
    }

    /**
     * Wipes every route, its transactions and waypoints, and the route-waypoint mappings, then
     * reloads all routes for the driver from the server, showing a spinner meanwhile. Success
     * refreshes the list with its dialog; failure shows a toast.
     */
    private class ForceSyncRouteData extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private ProgressDialog progressDialog;
        private RouteListActivity activity = null;

        public ForceSyncRouteData(RouteListActivity activity) {
            this.activity = activity;
            this.context = activity;
            // Built in the constructor, which runs on the UI thread when called from onCreate.
            this.progressDialog = new ProgressDialog(context);
        }

        protected void onPreExecute() {
            progressDialog.setTitle(getResources().getString(R.string.syncing_routes));
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            Preference preference = DatabaseManager.getPreferenceByKey("driver_id");
            Boolean success = false;

            // Without a stored driver the sync cannot run and reports failure, which leads to the
            // failure toast.
            if (preference == null) {
                return false;
            }

            long driverId = Long.parseLong(preference.getValue());
            try {
                // The write lock is held across both the deletions and the reload, so readers
                // never see the empty tables in between; finally releases it on every path after
                // the try is entered.
                RouteListActivity.this.getTransactionLock().writeLock().lock();
                List<Route> currentRoutes = DatabaseManager.getAllRoutes();

                // Transactions and waypoints are removed per route before the route rows
                // themselves, since the route ids are needed to find them.
                for (Route route : currentRoutes) {
                    DatabaseManager.deleteTransactionsByRouteId(route.getId());
                    DatabaseManager.deleteAllWaypointsByRouteId(route.getId());
                }

                DatabaseManager.deleteAllRoutes();
                DatabaseManager.deleteRouteWaypointMappings();

                RouteUpdateService.updateAllRoutesDB(driverId);

                success = true;
            } catch (Exception ex) {
                // Any failure is only logged and reported as false; deletions already made are not
                // undone.
                Log.e("ForceSyncRouteData", "exception", ex);
            } finally {
                RouteListActivity.this.getTransactionLock().writeLock().unlock();
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The spinner is closed before either outcome so it never stays over the refresh
            // dialog or toast.
            Utils.closeProgressDialog(progressDialog);

            if (success) {
                refreshUI();
            } else {
                Utils.toast(activity, getResources().getString(R.string.fail_to_sync), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Reads routes in the background, then posts the list binding to the UI thread; rows bound
     * here go straight to the waypoint list instead of opening the drawer. It uses the progress
     * field, which must hold a dialog before execute is called.
     */
    private class WeldaDexAPITask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // progress dialog style (spinner)
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setTitle("Loading ...");
            progress.setCanceledOnTouchOutside(false);
            progress.show();

        }

        @Override
        protected String doInBackground(String... param) {
            final List<Route> routes = DatabaseManager.getAllRoutes();

            try {
                runOnUiThread(new Runnable() {
                    public void run() {
                        RouteListAdapter routeListAdapter = new RouteListAdapter(getBaseContext(), routes);
                        ListView lv = (ListView) findViewById(R.id.list_routes);
                        lv.setAdapter(routeListAdapter);

                        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                // Stores the tapped route id in the route_id preference, replacing
                                // any previous value, then opens the waypoint list and finishes
                                // this screen.
                                routeId = routes.get(i).getId();
                                DatabaseManager.deletePreference("route_id");
                                DatabaseManager.createPreference("route_id", Long.toString(routeId));

                                Intent intent = new Intent("weldadex.driverapp.WaypointList");
                                startActivity(intent);
                                finish();
                            }
                        });
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns as soon as the binding is posted, so the posted work may run after
            // onPostExecute has dismissed the dialog.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            progress.dismiss();
            ((NVDriverApplication) RouteListActivity.this.getApplication()).setActiveActivity(NVDriverApplication.ActivityType.ROUTE_LIST, RouteListActivity.this);

        }
    }

    public void onClickRouteDetails(View view) {
        // Unlike renderWaypointList, the route id is passed as an intent extra, and this screen
        // stays open beneath the details screen.
        routeId = routes.get(clickedRoute).getId();
        Intent intent = new Intent (this, RouteDetailsActivity.class);
        intent.putExtra("route_id", routeId);
        startActivity(intent);
    }
}
