/*
 * Application subclass that holds process-wide state and startup work. onCreate sets up crash
 * reporting unless the country is DEV, then the database, SMS result receivers, the device
 * identifier, the alarm and time synchronizer, and the installed version. Activities and services
 * use it to start or stop background work, to register the one activity that should be refreshed,
 * to share values through two separate concurrent maps, and to pass pending reminder, message and
 * refresh state between screens.
 */
package weldadex.driverapp;

import android.app.ActivityManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import weldadex.driverapp.activity.IRefreshActivity;
import weldadex.driverapp.dao.DatabaseManager;
import weldadex.driverapp.dao.SQLiteHelper;
import weldadex.driverapp.model.Message;
import weldadex.driverapp.model.Waypoint;
import weldadex.driverapp.service.AlarmReceiver;
import weldadex.driverapp.service.GPSService;
import weldadex.driverapp.service.RouteUpdateService;
import weldadex.driverapp.service.TimeSynchronizer;
import weldadex.driverapp.utils.Utils;

public class NVDriverApplication extends Application {

    public static final boolean LOG_MODE         = false;

    public static final int MAX_CORE_POOL_SIZE_WEB_SERVICE = 4;
    private static final String SENT_SMS_ACTION = "SENT_SMS_ACTION";
    private static final String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";

    private static final boolean isDevMode = false;

    private PendingIntent sentPI = null;
    private PendingIntent deliverPI = null;
    /**
     * Default values kept when the package lookup in onCreate fails.
     */
    private String currentVersion = "7.6";
    private int versionCode = 2;
    private String androidId = "";
    /**
     * Used only by setCache and getCache; cachePut and cacheGet use the separate map below, so
     * keys are not shared between the two pairs.
     */
    private ConcurrentMap<String, Object> appCaches = new ConcurrentHashMap<> ();

    private AtomicBoolean isDBInitialize = new AtomicBoolean(false);

    private AlarmReceiver alarm;

    private AtomicBoolean isPendingRefreshUI = new AtomicBoolean(false);

    /**
     * Holds at most one entry, because setActiveActivity clears the map before inserting.
     */
    private final ConcurrentMap<ActivityType, IRefreshActivity> activeActivity = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Object> cache = new ConcurrentHashMap<>();


    public enum ActivityType {
        MESSENGER,
        ROUTE_LIST,
        WAYPOINT_LIST,
        WAYPOINT_DETAIL,
        SHIPPER_RESERVATION,
        INBOUND_BARCODE_SCANING,
        INBOUND_TYPEIN_SCANNING,
    }

    /**
     * A value of -1 means no time has been recorded yet.
     */
    private long lastPostedTrackedDeployment = -1;
    private long lastReminder = -1;
    private List<Waypoint> waypointsReminder = new ArrayList<>();
    private Message message = null;
    private TimeSynchronizer timeSynchronizer;

    @Override
    public void onCreate() {
        super.onCreate();

        // Constants.country is fixed to ID, so crash reporting is set up in this build.
        if(Constants.country != Constants.Country.DEV) {
            Fabric.with(this, new Crashlytics());
        }

        // The flag is set only after this check, so the database is initialized at most once
        // through onCreate.
        if (!isDBInitialize.get()) {
            DatabaseManager.initialize(new SQLiteHelper(getApplicationContext()));
        }

        isDBInitialize.set(true);
        // Receivers and pending intents are registered once per process here; getSentPendingIntent
        // and getDeliverPendingIntent hand them out.
        registerSMSCallBacks();
        this.calculateAndroidUniqueId();
        alarm = new AlarmReceiver();
        timeSynchronizer = new TimeSynchronizer();


        //set current version
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersion = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the telephony device ID first, then Settings.Secure.ANDROID_ID, and if both are null
     * uses a fixed 16-character constant, so androidId is never null after this runs.
     */
    private void calculateAndroidUniqueId() {
        TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        androidId = tm.getDeviceId();
        if(androidId == null) {
            androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        if(androidId == null) {
            androidId = "FFFFFFFFFFFFFFFF";
        }
    }

    /**
     * Always restarts the GPS service, the alarm and the time synchronizer: each one that is
     * running is stopped first, then all three are started again.
     */
    public void startServicesOnce() {

        if (isServiceRunning(GPSService.getServiceName(), this)) {
            Utils.LOG(NVDriverApplication.class, "startServices", "GPS Service is running, Stopping ...");
            Intent gpsService = new Intent(this, GPSService.class);
            this.stopService(gpsService);
        }

        if(alarm.isRunning(this)) {
            alarm.stopAlarm(this);
        }

        if(timeSynchronizer.isRunning(this)) {
            timeSynchronizer.stop(this);
        }

        Intent gpsService = new Intent(this, GPSService.class);
        startService(gpsService);
        alarm.startAlarm(this);
        timeSynchronizer.start(this);
    }

    /**
     * Starts only the components that are not already running and leaves running ones alone,
     * unlike startServicesOnce.
     */
    public void startServices() {
        if (!isServiceRunning(GPSService.getServiceName(), this)) {
            Utils.LOG(NVDriverApplication.class, "startServices", "GPS Service is running, Stopping ...");
            Intent gpsService = new Intent(this, GPSService.class);
            this.startService(gpsService);
        }

        if(!alarm.isRunning(this)) {
            alarm.startAlarm(this);
        }

        if(!timeSynchronizer.isRunning(this)) {
            timeSynchronizer.start(this);
        }
    }

    /**
     * Stops the GPS and route update services and the alarm, creating an alarm receiver first if
     * none exists; the time synchronizer is not touched here.
     */
    public void stopServices() {
        Intent gpsService = new Intent(this, GPSService.class);
        this.stopService(gpsService);
        Intent mainService = new Intent(this, RouteUpdateService.class);
        this.stopService(mainService);
        if(alarm == null) {
            alarm = new AlarmReceiver();
        }

        alarm.stopAlarm(this);
    }

    /**
     * Initializes the database when the flag is still false; it never sets the flag.
     */
    public void initializeDB() {
        if (!isDBInitialize.get()) {
            DatabaseManager.initialize(new SQLiteHelper(getApplicationContext()));
        }
    }

    // the callback methods for the receiving events sending and delivering SMS
    private void registerSMSCallBacks() {
        // define the Intents that report the result when the SMS has been sent
        // and delivered on the mobile phone
        Intent sentIntent = new Intent(SENT_SMS_ACTION);
        Intent deliveryIntent = new Intent(DELIVERED_SMS_ACTION);
        // Both use request code 0, but their actions differ, so they are separate PendingIntents;
        // FLAG_UPDATE_CURRENT reuses a matching one instead of creating a duplicate.
        sentPI = PendingIntent.getBroadcast(getApplicationContext(), 0, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        deliverPI = PendingIntent.getBroadcast(getApplicationContext(), 0, deliveryIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Create a BroadcastReceiver for SENT
        registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context _context, Intent _intent) {

                String message = "";

                boolean error = false;

                // Any of the four error codes below leads to the failure toast; every other result
                // code, including success, leads to the sent toast.
                switch (getResultCode()) {

                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        error = true;
                        break;

                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        error = true;
                        break;

                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        error = true;
                        break;

                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        error = true;
                        break;
                }

                if (error) {

                    message = "Failed to send verification code, please try again later.";
                } else {

                    message = "Verification code sent!";
                }

                Toast.makeText(_context, message, Toast.LENGTH_LONG).show();
            }
        }, new IntentFilter(SENT_SMS_ACTION));

        // Create a BroadcastReceiver for Delivered
        registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context _context, Intent _intent) {

                // Shows the same toast for every delivery report, whatever its result code.
                Toast.makeText(_context, "Verification code has been delivered to customer", Toast.LENGTH_LONG).show();
            }
        }, new IntentFilter(DELIVERED_SMS_ACTION));
    }

    public PendingIntent getSentPendingIntent() {
        return sentPI;
    }

    public PendingIntent getDeliverPendingIntent() {
        return deliverPI;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public String getAndroidId () {
        return androidId;
    }

    /**
     * Returns true only when there is an active network and it reports connected; no socket is
     * opened.
     */
    public boolean isTCPConnected () {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Replaces any previously registered activity, so only one activity is active at a time.
     */
    public void setActiveActivity (ActivityType type, IRefreshActivity activity) {
        this.activeActivity.clear();
        this.activeActivity.put(type, activity);
    }

    public void removeActiveActivity (ActivityType type) {
        this.activeActivity.remove(type);
    }

    public ConcurrentMap<ActivityType, IRefreshActivity> getCurrentActivity() {
        // Returns null instead of an empty map, so callers must check for null; otherwise callers
        // get the live map.
        return this.activeActivity.size() == 0 ? null : this.activeActivity;
    }

    public void cachePut (String name, Object value) {
        this.cache.put(name, value);
    }

    public Object cacheGet (String name) {
        return this.cache.get(name);
    }

    public ReentrantReadWriteLock getTransactionLock () {
        return DatabaseManager.getLock();
    }

    public int getVersionCode() {
        return versionCode;
    }

    /**
     * Compares the fully qualified class name of each running service; Integer.MAX_VALUE asks for
     * the whole list.
     */
    public static boolean isServiceRunning(String serviceClassName, Context context){
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (runningServiceInfo.service.getClassName().equals(serviceClassName)){
                return true;
            }
        }
        return false;
    }

    public void setCache(String key, Object value) {
        this.appCaches.put(key, value);
    }
    public Object getCache(String key) {
        return this.appCaches.get(key);
    }

    public void setLastPostedTrackedDeployment (long time) {
        this.lastPostedTrackedDeployment = time;
    }

    public long getLastPostedTrackedDeployment() {
        return lastPostedTrackedDeployment;
    }

    public void setIsPendingRefreshUI(boolean value) {
        this.isPendingRefreshUI.set(value);
    }

    public boolean isPendingRefreshUI () {
        return this.isPendingRefreshUI.get();
    }

    public void setLastReminder (long time) {
        this.lastReminder = time;
    }

    public long getLastReminder(){
        return lastReminder;
    }

    public void setIsPendingWaypointsReminder (List<Waypoint> waypointsReminder) {
        // The previous list is emptied in place, which also affects any caller still holding it;
        // passing null leaves that emptied list as the stored one.
        this.waypointsReminder.clear();
        if(waypointsReminder != null) {
            this.waypointsReminder = waypointsReminder;
        }
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up here.
     */
    public List<Waypoint> isPendingWaypointsReminder() {
        return this.waypointsReminder;
    }

    public void setIsPendingShowDialog (Message message) {
        // Passing null clears the pending message.
        this.message = message;
    }

    public Message isPendingMessage () {
        return this.message;
    }
}
