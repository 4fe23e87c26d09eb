/*
 * Static helpers shared across the app: logging to logcat and the log store, toasts and dialog
 * dismissal sent to the UI thread, the stored current position and great-circle distance, a geo:
 * intent, money rounding, today's midnight, JSON conversion of string lists, and a thread pool
 * whose threads all time out. The only shared state is the main-looper Handler created when the
 * class loads.
 */
package weldadex.driverapp.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import weldadex.driverapp.dao.DatabaseManager;
import weldadex.driverapp.model.Location;
import weldadex.driverapp.model.Preference;

public class Utils {

    private static final String TAG = "NVDriver";
    private static final double EARTH_RADIUS_KM = 6371.0;
    /**
     * Bound to the main looper at class load, so Runnables posted from worker threads run on the
     * UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Writes to logcat and to the logs table that the log screen lists.
     */
    public static void LOG(Class<?> cls, String method, String message) {
        // Gives lines such as "Utils.getCurrentLocation: text", so each stored entry names its
        // source.
        String log = cls.getSimpleName() + "." + method + ": " + message;
        Log.i(TAG, log);
        DatabaseManager.addLog(log);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void debug(Class<?> cls, String message) {
        Log.d(TAG, cls.getSimpleName() + ": " + message);
    }

    /**
     * Safe from any thread: the toast is shown on the main thread.
     */
    public static void toast(final Context context, final String message, final int duration) {
        // Posting means the toast appears after this call returns, even when the caller is already
        // on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, duration).show();
            }
        });
    }

    public static void toastShort(Context context, String message) {
        toast(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * Safe from any thread: the dialog is dismissed on the activity's UI thread.
     */
    public static void closeDialog(Activity activity, final Dialog dialog) {
        // Null returns before touching the activity; the isShowing check sits inside the Runnable
        // because the dialog may close between posting and running.
        if (dialog == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    public static void closeProgressDialog(ProgressDialog progressDialog) {
        // Unlike closeDialog, this dismisses on the calling thread with no hop to the UI thread.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The last fix GPSService stored as "latitude,longitude"; -1/-1 when none is known.
     */
    public static Location getCurrentLocation() {
        Preference preference = DatabaseManager.getPreferenceByKey("currLocation");
        if (preference != null && preference.getValue() != null) {
            // A value without a comma splits into one element, so latLng[1] throws
            // ArrayIndexOutOfBoundsException; that and NumberFormatException are both
            // RuntimeExceptions, caught below, and fall through to -1/-1.
            String[] latLng = preference.getValue().split(",");
            try {
                return new Location(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]), null);
            } catch (RuntimeException e) {
                debug(Utils.class, "Bad currLocation: " + preference.getValue());
            }
        }
        return new Location(-1, -1, null);
    }

    /**
     * Great-circle distance in km; -1 when either position is unknown (-1/-1).
     */
    public static double calculateDistanceKM(double lat1, double lng1, double lat2, double lng2) {
        // Both coordinates must be -1, so a real point at exactly -1,-1 also reads as unknown.
        if ((lat1 == -1 && lng1 == -1) || (lat2 == -1 && lng2 == -1)) {
            return -1;
        }
        // Haversine: for 0,0 to 0,1, dLng is 0.01745 rad, a is about 7.6e-5, the central angle
        // about 0.01745 rad, and the result about 111.2 km.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return EARTH_RADIUS_KM * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static Intent getNaviAppsIntent(String label, double latitude, double longitude) {
        // For label "Stop A" at 1.5,2.5 this yields geo:1.5,2.5?q=1.5,2.5(Stop%20A); encoding the
        // label keeps spaces out of the URI.
        String position = latitude + "," + longitude;
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + position + "?q=" + position + "(" + Uri.encode(label) + ")"));
    }

    /**
     * The amount with two decimal places, rounded half up.
     */
    public static BigDecimal setStringToMoneyFormat(String amount) {
        // "12.345" gives 12.35 and "-1.005" gives -1.01, since half up rounds away from zero;
        // non-numeric text throws NumberFormatException.
        return new BigDecimal(amount).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public static int getNumberOfDecimalPlaces(BigDecimal number) {
        // Only significant decimals count: 1.500 gives 1, while 1200 strips to 1.2E+3 with scale
        // -2, which Math.max clamps to 0.
        return Math.max(0, number.stripTrailingZeros().scale());
    }

    public static Date getCurrentZeroTimeDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static String convertArrayListToString(ArrayList<String> list) {
        // Null stays null; a list of a and b becomes the JSON text ["a","b"], which
        // convertStringToArrayList reads back.
        return list == null ? null : new JSONArray(list).toString();
    }

    public static ArrayList<String> convertStringToArrayList(String text) {
        ArrayList<String> list = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            debug(Utils.class, "Not a list: " + text);
        }
        return list;
    }

    /**
     * A pool whose idle threads, core ones included, end after a minute, so an unused pool is
     * garbage collected.
     */
    public static Executor createCollectibleExecutor(int corePoolSize, int maxPoolSize, final String name) {
        // With an unbounded LinkedBlockingQueue, tasks that find the core threads busy wait in the
        // queue.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    // One counter per factory, so threads are named name-1, name-2 and so on, in
                    // creation order.
                    private final AtomicInteger count = new AtomicInteger();

                    @Override
                    public Thread newThread(Runnable runnable) {
                        return new Thread(runnable, name + "-" + count.incrementAndGet());
                    }
                });
        // Requires the non-zero 60-second keep-alive given above; with a zero keep-alive this call
        // would throw IllegalArgumentException.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
