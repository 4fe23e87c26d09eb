/*
 * Runs as a repeating broadcast receiver: each alarm tick first checks whether to raise a
 * time-slot reminder for pending waypoints, records a "last ran" timestamp, and then, only if a
 * network is connected, pushes locally stored data to the server. The synced data is finished
 * waypoints, queued GPS locations, driver comments and tag stamps. Each sync step reads its rows
 * from DatabaseManager, builds a JSON payload and sends it off the calling thread through an
 * executor, an AsyncTask or a cloud upstream message. Local rows are deleted or marked synced only
 * after the server answers, so anything unsent stays queued for a later tick. startAlarm and
 * stopAlarm schedule and cancel the ticks, and the *Once methods run a single sync on demand.
 */
package weldadex.driverapp.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import weldadex.driverapp.NVDriverApplication;
import weldadex.driverapp.activity.IRefreshActivity;
import weldadex.driverapp.activity.RouteListActivity;
import weldadex.driverapp.api.WeldadexAPI;
import weldadex.driverapp.dao.DatabaseManager;
import weldadex.driverapp.fragment.RescheduleDialogFragment;
import weldadex.driverapp.model.AttachedStamp;
import weldadex.driverapp.model.DriverComment;
import weldadex.driverapp.model.Location;
import weldadex.driverapp.model.Preference;
import weldadex.driverapp.model.Transaction;
import weldadex.driverapp.model.Waypoint;
import weldadex.driverapp.utils.Utils;
import weldadex.driverapp.activity.WaypointListActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Cap on how many pending waypoints one tick sends; with 12 waypoints queued, a tick posts the
     * first 5 and later ticks post the rest.
     */
    private static final int MAX_SYNC_WAYPOINTS = 5;
    /**
     * Row limit passed to DatabaseManager.getLocationsToSync, so one upstream message carries at
     * most 80 locations.
     */
    private static final int MAX_SYNC_LOCATIONS = 80;
    /**
     * postLogs does nothing until at least this many log rows are stored, then sends all of them
     * in one request.
     */
    public final int TARGET_LOGS_SIZE = 50;

    /**
     * Source of the message ids for upstream messages; incrementAndGet gives 1, 2, 3 and so on for
     * the lifetime of this receiver instance.
     */
    private AtomicInteger msgId = new AtomicInteger();
    /**
     * Created lazily on the first upstream send and then reused by this instance.
     */
    private GoogleCloudMessaging gcm;
    /**
     * Scratch holder shared by every sync method; each one reloads it from the database before
     * reading driverId or routeId from it.
     */
    Preference preference;
    /**
     * Overwritten from the "driver_id" preference by each sync method; the waypoint and log tasks
     * read this field when they run, not when they are built.
     */
    private String driverId;
    /**
     * Set only by updateSyncedWaypoints from the "route_id" preference.
     */
    private String routeId;

    /**
     * Cache key under which setIsRunning stores the time of the latest tick and _isRunning reads
     * it back.
     */
    private static final String ALARM_RECEIVER_RUNNING_KEY = "AlarmReceiver.alarm_receiver_running";

    private static final String SERVICE_NAME = "weldadex.driverapp.service.AlarmReceiver";

    /**
     * Minute of the hour at which timeSlotWaypointReminder fires; with 30, reminders can only come
     * at 11:30, 14:30, 17:30 and 21:30.
     */
    public static final int REMINDER_MINUTES = 30;

	 /*
     * SCHEDULE TASKS FOR:
	 *    SYNC UNSENT UPDATES AND LOCATIONS
	 */
    private static final long ALARM_SCHEDULE_RATE = 30000;

    /**
     * Minimum gap of five minutes between deployment posts in doRegularPostTrackDeployment.
     */
    private static final long TRACK_DEPLOYMENT_PERIOD = 300000;

    /**
     * Sixty-second window used twice: as the minimum spacing between reminder checks, and as how
     * recent the last tick must be for _isRunning to report true.
     */
    private static final long TIMESLOT_REMINDER_PERIOD = 60000;
    /**
     * Slack subtracted from the reminder spacing, so a check that arrives up to three seconds
     * early still counts as a full minute.
     */
    private static final int LATENCY_TOLERANCE = 3000;

    /**
     * Time-window labels passed to DatabaseManager.getAllPendingWaypointsByTimeWindow to select
     * the waypoints to remind about; each label is tied to one reminder hour in
     * timeSlotWaypointReminder.
     */
    private final String TIME_SLOT_9_12 = "9am - 12pm";
    private final String TIME_SLOT_12_3 = "12pm - 3pm";
    private final String TIME_SLOT_3_6 = "3pm - 6pm";
    private final String TIME_SLOT_6_10 = "6pm - 10pm";

    private final String TIME_SLOT_9_6 = "9am - 6pm";
    private final String TIME_SLOT_9_10 = "9pm - 10pm";


    /**
     * Runs on every alarm tick. The reminder check runs whether or not there is a network, and the
     * four sync steps run only when there is one. Each step returns early when it has nothing to
     * send.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // check if need to fire notification
        timeSlotWaypointReminder(context);

        // Stamped before the connectivity check, so isRunning reports true after any tick, even
        // one that could not sync.
        setIsRunning(context);
        // check for connectivity if connected, only then sync
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active, so the null check comes
        // before isConnected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null
                && activeNetwork.isConnected();

        if (isConnected) {
            Log.d("Sync Service", "Connection available, syncing now...");
            Utils.LOG(AlarmReceiver.class, "onReceive", "Connection available, syncing now...");
            // Each step below starts its own background work and returns at once, so the four
            // uploads can be in flight at the same time.
            updateSyncedWaypoints(context);
            // The Android id of the device is attached to every location as "deviceId".
            updateLocations(
                    ((NVDriverApplication) context.getApplicationContext())
                            .getAndroidId(), context);

            postDriverComments();
            updateTagStamps();

        } else {
            Log.d("Sync Service", "Connection unavailable!!!");
            Utils.LOG(AlarmReceiver.class, "onReceive", "Connection unavailable...");
        }
    }

    /**
     * Posts up to MAX_SYNC_WAYPOINTS finished waypoints, one request each. Nothing is sent when
     * the "driver_id" or "route_id" preference is missing. Reservation waypoints carry their
     * scanned parcels; other waypoints carry their transactions. On success the server returns the
     * synced waypoint id, which is passed to DatabaseManager.waypointSynced.
     */
    private void updateSyncedWaypoints(final Context context) {

        // The full pending list is loaded and only its first MAX_SYNC_WAYPOINTS entries are copied
        // out below.
        final List<Waypoint> syncWaypoints = DatabaseManager
                .getAllWaypointsToSync();
        List<Waypoint> waypoints = new ArrayList<Waypoint>();
        for (int i = 0; i < Math.min(MAX_SYNC_WAYPOINTS, syncWaypoints.size()); i++) {
            waypoints.add(syncWaypoints.get(i));
        }
        // at this point, waypoints size is either capped at 5, or cap at size
        // of array

        if (waypoints.size() == 0) {
            // An empty queue ends the method before any preference lookup or executor is created.
            Utils.LOG(AlarmReceiver.class, "updateSyncedWaypoints", "GOOD, waypoints.size() == 0");
            return;
        }

        // Both ids are required path arguments of the waypoint request; a missing preference
        // leaves the whole batch queued for a later tick.
        preference = DatabaseManager.getPreferenceByKey("driver_id");
        if (preference != null) {
            driverId = preference.getValue();
        } else {
            return;
        }
        preference = DatabaseManager.getPreferenceByKey("route_id");
        if (preference != null) {
            routeId = preference.getValue();
        } else {
            return;
        }

        // A new executor is built on every call, so its threads serve only this batch.
        final Executor updateWayPointExecutor = Utils.createCollectibleExecutor(NVDriverApplication.MAX_CORE_POOL_SIZE_WEB_SERVICE, NVDriverApplication.MAX_CORE_POOL_SIZE_WEB_SERVICE, "UPDATE-WAY-POINT-THREAD");

        if (waypoints.size() > 0) {
            for (int index = 0; index < waypoints.size(); index++) {

                // Each waypoint is handled on its own: a JSON error on one is caught below, and
                // the loop goes on with the next.
                final Waypoint waypoint = waypoints.get(index);
                // Both ids are taken here, at build time, for the background task to use;
                // reservationId is also checked there before scanned parcels are deleted.
                final AtomicInteger waypointId = new AtomicInteger(waypoint.getId());
                final AtomicInteger reservationId = new AtomicInteger(waypoint.getReservationId());
                // The request body: status, signature, coordinates, timing, and either
                // reservations or transactions.
                final JSONObject jsonOutput = new JSONObject();
                // Recipient details nested under "signature" in the body.
                final JSONObject jsonSignature = new JSONObject();
                // Holds only the transaction ids, keyed "id_0", "id_1", and so on, so the log
                // lines can name what was posted without dumping the whole body.
                final JSONObject jsonLogging = new JSONObject();

                try {
                    // Reservation waypoints send one reservation entry with the parcel counts;
                    // every other waypoint type sends its transactions instead.
                    if (waypoint.getWaypointType().equalsIgnoreCase(WaypointListActivity.WAYPOINT_TYPE_RESERVATION)) {
                        JSONArray reservations = new JSONArray();
                        JSONObject reservation = new JSONObject();

                        // sends scanned parcels
                        List<String> trackingIds = DatabaseManager.getScannedParcels(reservationId.get());
                        // The scanned tracking ids are sent as a plain JSON array of strings; an
                        // empty list still sends [].
                        JSONArray jsonTrackingIds = new JSONArray();
                        for (int i = 0; i < trackingIds.size(); i++) {
                            jsonTrackingIds.put(trackingIds.get(i));
                        }

                        reservation.put("id", reservationId.get());
                        reservation.put("received_parcels", waypoint.getParcelsReceived());
                        reservation.put("scanned_parcels", jsonTrackingIds);
                        if (waypoint.getRecipientName() != null) {
                            // Control and separator characters become spaces. NFD then splits
                            // accented letters into base letter plus mark, and the filter keeps
                            // only ASCII letters and spaces, so "José\tLi" becomes "Jose Li";
                            // digits and punctuation are dropped.
                            String name = waypoint.getRecipientName().replaceAll("[\\p{C}\\p{Z}]", " ");
                            name = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("[^a-zA-Z ]", "");
                            jsonSignature.put("name", name);
                        }
                        if (waypoint.getRecipientContact() != null) {
                            jsonSignature.put("contact", waypoint.getRecipientContact());
                        }
                        // Notes are sent only together with a signature; a waypoint with notes but
                        // no signature sends no notes.
                        if (waypoint.getRecipientSignature() != null) {
                            jsonSignature.put("output", waypoint.getRecipientSignature());
                            if (waypoint.getReceiptNotes() != null) {
                                jsonOutput.put("notes", waypoint.getReceiptNotes());
                            }
                        }
                        reservations.put(reservation);

                        // Only these two overall statuses set "status"; any other value leaves the
                        // key out, and comments are attached only for "All fail".
                        if (waypoint.getOverallStatus().equalsIgnoreCase("All success")) {
                            jsonOutput.put("status", "success");
                        } else if (waypoint.getOverallStatus().equalsIgnoreCase("All fail")) {
                            jsonOutput.put("status", "fail");
                            jsonOutput.put("comments", waypoint.getComments());
                        }
                        jsonOutput.put("reservations", reservations);

                    } else {
                        // Transactions of this waypoint that still need syncing, each becoming one
                        // entry in "transactions".
                        List<Transaction> transactions = DatabaseManager.getTransactionsForSync(waypointId.get());
                        JSONArray jsonTransactions = new JSONArray();


                        for (int i = 0; i < transactions.size(); i++) {
                            Transaction transaction = transactions.get(i);
                            Log.d("Alarm Task",
                                    "Transaction ID building: " + transaction.getId());
                            JSONObject jsonTransaction = new JSONObject();
                            jsonTransaction.put("id", transaction.getId());
                            // Index i gives each logged id its own key, so three transactions are
                            // logged as id_0, id_1 and id_2.
                            jsonLogging.put("id_" + i, transaction.getId());
                            jsonTransaction.put("action", transaction.getStatus());

                            // checks if is COD
                            if (waypoint.getIsCOD() == 1 && transaction.getStatus().equalsIgnoreCase("Success") && !transaction.getCodTotal().equals("")) {
                                // Sent only when the waypoint is COD, the transaction succeeded,
                                // and the COD total is non-empty.
                                jsonTransaction.put("cod", transaction.getCodTotal());
                            }

                            jsonTransaction.put("comments", transaction.getComments());

                            if (transaction.getStatus().equalsIgnoreCase("Fail")) {
                                // checks if has reschedule date
                                if (!transaction.getRescheduleDate().equals("Nil") && transaction.getRescheduleTimeWindow() != RescheduleDialogFragment.UNASSIGNED_TIMEWINDOW) {
                                    // Attached only to failed transactions that have both a date
                                    // other than "Nil" and an assigned time window; without
                                    // either, no "reschedule" key is sent.
                                    JSONObject jsonReschedule = new JSONObject();
                                    jsonReschedule.put("date", transaction.getRescheduleDate());
                                    jsonReschedule.put("timewindow", transaction.getRescheduleTimeWindow());

                                    jsonTransaction.put("reschedule", jsonReschedule);
                                }
                            }

                            jsonTransactions.put(jsonTransaction);
                        }

                        // sends verification code if present
                        if (waypoint.getVerificationCode() != null) {
                            // verification_code and hidden_location, like the other signature
                            // fields, are sent only when non-null.
                            jsonSignature.put("verification_code", waypoint.getVerificationCode());
                        }

                        // sends hidden location if present
                        if (waypoint.getHiddenLocation() != null) {
                            jsonSignature.put("hidden_location", waypoint.getHiddenLocation());
                        }

                        if (waypoint.getRecipientName() != null) {
                            String name = waypoint.getRecipientName().replaceAll("[\\p{C}\\p{Z}]", " ");
                            name = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("[^a-zA-Z ]", "");
                            jsonSignature.put("name", name);
                        }
                        // sends IC number if present
                        if (waypoint.getRecipientIcNumber() != null) {
                            jsonSignature.put("ic_number", waypoint.getRecipientIcNumber());
                        }
                        if (waypoint.getRecipientContact() != null) {
                            jsonSignature.put("contact", waypoint.getRecipientContact());
                        }
                        if (waypoint.getRecipientSignature() != null) {
                            jsonSignature.put("output", waypoint.getRecipientSignature());
                            // adds in quantities
                            if (waypoint.getParcelQuantity() != -1) {
                                // A value of -1 means the quantity is unset, and it is then left
                                // out; these quantities, notes and the DO photo are sent only with
                                // a signature.
                                jsonOutput.put("pickup_quantity", waypoint.getParcelQuantity());
                            }
                            if (waypoint.getReceivedParcels() != -1) {
                                jsonOutput.put("delivered_quantity", waypoint.getReceivedParcels());
                            }
                            if (waypoint.getReceiptNotes() != null) {
                                jsonOutput.put("notes", waypoint.getReceiptNotes());
                            }
                            if (waypoint.getDOImageString() != null) {
                                jsonOutput.put("do_photo", waypoint.getDOImageString());
                            }
                        }
                        jsonOutput.put("transactions", jsonTransactions);
                    }

                    // Longitude comes first, so longitude 103.8 and latitude 1.3 give "103.8,1.3".
                    jsonOutput.put("sign_coordinates", waypoint.getSignLocLong() + "," + waypoint.getSignLocLat());
                    jsonOutput.put("signature", jsonSignature);

                    jsonOutput.put("service_start_time", "2014-01-01 12:00:00");
                    // The end time is the time the waypoint was signed.
                    jsonOutput.put("service_end_time", waypoint.getSignTime());

                    // Runs on the executor thread: posts the body, then updates local state only
                    // when a response body comes back.
                    Runnable task = new Runnable() {
                        public void run() {
                            try {
                                Log.d("Alarm Task", "Network available, syncing now");
                                Utils.LOG(AlarmReceiver.class, "updateSyncedWaypoints", "Network available, POSTING WAYPOINT : " + jsonLogging.toString());

                                // Argument order is action code, driverId, routeId, waypoint id,
                                // JSON body; driverId and routeId are read from the instance
                                // fields at this point.
                                String[] args = new String[]{Integer.toString(WeldadexAPI.POST_WAYPOINT),
                                                             AlarmReceiver.this.driverId,
                                                             AlarmReceiver.this.routeId,
                                                             Integer.toString(waypointId.get()),
                                                             jsonOutput.toString()
                                };
                                // A null body is treated as a failed post, and the waypoint stays
                                // pending for a later tick.
                                String responseBody = WeldadexAPI.accessWeldadexEngine(args).getBody();

                                if (responseBody != null) {
                                    // The body must be the synced waypoint id as plain digits; any
                                    // other text throws NumberFormatException, which the catch
                                    // below swallows, so the waypoint is not marked synced.
                                    DatabaseManager.waypointSynced(Integer
                                            .parseInt(responseBody));
                                    Utils.LOG(AlarmReceiver.class, "updateSyncedWaypoints", "POSTED WAYPOINT : "
                                            + jsonLogging.toString() + "\n Server Response : " + responseBody);

                                    Utils.debug(AlarmReceiver.class, "POSTED WAYPOINT : "
                                            + jsonOutput.toString() + "\n Response : "
                                            + responseBody);

                                    // Sets the IS_WAYPOINT_SYNC flag that WaypointListActivity
                                    // defines; apply writes it asynchronously.
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                    SharedPreferences.Editor prefsEditor = prefs.edit();
                                    prefsEditor.putBoolean(WaypointListActivity.IS_WAYPOINT_SYNC, true);
                                    prefsEditor.apply();

                                    // delete scanned parcels
                                    if (reservationId.get() != 0) {
                                        // A reservation id of 0 is treated as "no reservation",
                                        // and no parcel deletion happens then.
                                        DatabaseManager.deleteScannedParcels(reservationId.get());
                                    }
                                } else {
                                    Utils.debug(AlarmReceiver.class, "FAILED TO POST WAYPOINT : "
                                            + jsonOutput.toString());
                                    Utils.LOG(AlarmReceiver.class, "updateSyncedWaypoints", "FAILED TO POST WAYPOINT : "
                                            + jsonLogging.toString() + "\n Server Response : " + responseBody);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // The waypoint is only queued here; the loop goes on to build the next payload
                    // without waiting for this post.
                    updateWayPointExecutor.execute(task);
                } catch (Exception e) {
                    // A JSON error while building one payload skips only that waypoint; it stays
                    // in the database for the next tick.
                    Utils.debug(AlarmReceiver.class,
                            "Failed to parse waypoint or transactions \n"
                                    + e.getMessage());
                    Utils.LOG(AlarmReceiver.class, "updateSyncedWaypoints", "FAILED TO POST WAYPOINT : " + jsonLogging.toString());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs one waypoint sync on demand, skipping it when there is no connected network; no other
     * sync step is run.
     */
    public void updateSyncedWaypointsOnce(Context context) {
        // check for connectivity if connected, only then sync
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null
                && activeNetwork.isConnected();

        if (isConnected) {
            Log.d("Sync Service", "Connection available, syncing now...");
            Utils.LOG(AlarmReceiver.class, "updateSyncedWaypointsOnce", "Connection available, syncing now...");
            updateSyncedWaypoints(context);
        }
    }

    /**
     * Sends up to MAX_SYNC_LOCATIONS stored locations to the server as one upstream cloud message;
     * it returns early without a "driver_id" preference or with nothing queued.
     */
    private void updateLocations(final String deviceId, final Context context) {

        preference = DatabaseManager.getPreferenceByKey("driver_id");
        if (preference != null) {
            driverId = preference.getValue();
        } else {
            return;
        }

        // The limit is applied by the database query, so no trimming is needed here.
        List<Location> locations = DatabaseManager.getLocationsToSync(MAX_SYNC_LOCATIONS);

        if (locations.size() == 0) {
            Utils.LOG(AlarmReceiver.class, "updateLocations", "GOOD, locations.size() == 0");
            return;
        }
        JSONArray jsonLocationsArray = new JSONArray();
        for (int i = 0; i < locations.size(); i++) {
            // A location that fails to serialize is skipped and is not added to the array.
            JSONObject jsonLocation = new JSONObject();
            try {
                jsonLocation.put("latitude", locations.get(i).getLatitude());
                jsonLocation.put("longitude", locations.get(i).getLongitude());
                jsonLocation.put("timestamp", locations.get(i).getTimestamp());
                // Every entry repeats the same device id.
                jsonLocation.put("deviceId", deviceId);
                jsonLocationsArray.put(jsonLocation);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Guards against every location failing to serialize; an empty array is never sent.
        if (jsonLocationsArray.length() > 0) {
            onClickSendUpstreamMessage(driverId,
                    jsonLocationsArray, context);
        }
    }

    /**
     * Posts a deployment record at most once every TRACK_DEPLOYMENT_PERIOD. For example, a last
     * post 240000 ms ago is not more than 300000, so the call does nothing.
     */
    private void doRegularPostTrackDeployment(Context context) {
        long current = System.currentTimeMillis();
        // The last-posted time is kept on the application object, so it outlives this receiver
        // instance.
        long lastPosted = ((NVDriverApplication) context
                .getApplicationContext()).getLastPostedTrackedDeployment();
        if ((current - lastPosted) > TRACK_DEPLOYMENT_PERIOD) {
            try {
                // A null server date skips the post and leaves the last-posted time unchanged, so
                // the next call tries again.
                Date serverDate = TimeSynchronizer.getServerDate(context);
                if (serverDate != null) {
                    // The local time is recorded only after trackDeployment returns, using the
                    // time from before the server-date fetch.
                    RouteListActivity.trackDeployment(
                            ((NVDriverApplication) context
                                    .getApplicationContext()).getAndroidId(),
                            ((NVDriverApplication) context
                                    .getApplicationContext()).getVersionCode(),
                            serverDate);
                    ((NVDriverApplication) context.getApplicationContext())
                            .setLastPostedTrackedDeployment(current);
                }
            } catch (NumberFormatException e) {
                Utils.LOG(RouteListActivity.class,
                        "doRegularPostTrackDeployment", "[Error] cannot parse driverId");
            }
        }
    }

    /**
     * Sends every stored driver comment in one request through PostComments. Comments are deleted
     * only by the ids the server sends back, so unacknowledged ones stay for a later tick.
     */
    private void postDriverComments() {

        List<DriverComment> driverComments = DatabaseManager.getAllComments();
        // The null check lets the method return before touching preferences when nothing is
        // stored.
        if (driverComments == null || driverComments.size() == 0) {
            return;
        } else {
            preference = DatabaseManager.getPreferenceByKey("driver_id");
            if (preference != null) {
                driverId = preference.getValue();
            } else {
                return;
            }

            // Each entry pairs a transaction id with its comment text; a comment that fails to
            // serialize is logged and left out.
            JSONArray jsonCommentArray = new JSONArray();

            for (int i = 0; i < driverComments.size(); i++) {

                JSONObject jsonCommentObject = new JSONObject();

                try {
                    jsonCommentObject.put("transaction_id", driverComments.get(i).getTransactionId());
                    jsonCommentObject.put("driver_comments", driverComments.get(i).getDriverComment());
                    jsonCommentArray.put(jsonCommentObject);

                } catch (JSONException e) {
                    Utils.LOG(AlarmReceiver.class, "postDriverComments", "Error posting driver comments to server.");
                    e.printStackTrace();
                }

            }

            if (jsonCommentArray.length() > 0) {
                // The AsyncTask is started with no params; the array and id are passed through its
                // constructor instead.
                new PostComments(jsonCommentArray, driverId).execute();
            }
        }

    }

    /**
     * Background upload for postDriverComments. The payload and driver id come through the
     * constructor, and the execute params are unused.
     */
    private class PostComments extends AsyncTask<String, Void, Void> {

        private JSONArray jsonCommentArray;
        private String driverId;

        public PostComments(JSONArray jsonCommentArray, String driverId) {
            this.jsonCommentArray = jsonCommentArray;
            this.driverId = driverId;
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // The route and waypoint slots of the request are null because comments are sent
                // per driver only.
                String[] args = new String[]{Integer.toString(WeldadexAPI.POST_DRIVER_COMMENTS),
                                             this.driverId,
                                             null,
                                             null,
                                             this.jsonCommentArray.toString()
                };

                String responseBody = WeldadexAPI.accessWeldadexEngine(args).getBody();

                if (responseBody != null) {
                    // The server answers with a JSON array of transaction ids, for example [101,
                    // 102], and only those comments are deleted.
                    JSONArray transactionIdResponse = new JSONArray(responseBody);

                    for (int i = 0; i < transactionIdResponse.length(); i++) {
                        int transactionId = transactionIdResponse.getInt(i);
                        // A parse error partway through leaves the remaining comments stored; they
                        // are sent again on a later tick.
                        DatabaseManager.deleteCommentByTransactionId(transactionId);
                    }
                } else {
                    Utils.debug(AlarmReceiver.class, "FAILED TO POST COMMENTS : "
                            + jsonCommentArray.toString() + ", NULL response");
                }

            } catch (Exception e) {
                Utils.LOG(AlarmReceiver.class, "postDriverComments",
                        "Error posting driver comments to server.");
                e.printStackTrace();
            }
            return null;

        }

    }

    // Start an alarm
    public void startAlarm(Context context) {
        // Schedules this receiver to fire now and then every ALARM_SCHEDULE_RATE ms; an RTC alarm
        // does not wake a sleeping device, so ticks wait until it is awake.
        Log.d("Recurring alarm", "Setting alarm");
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("onetime", Boolean.FALSE);
        // Request code 1241 and the target class must match in stopAlarm; extras play no part in
        // PendingIntent matching, and FLAG_UPDATE_CURRENT replaces any earlier alarm intent with
        // the same match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1241,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
                 ALARM_SCHEDULE_RATE, pendingIntent);
        Utils.LOG(AlarmReceiver.class, "startAlarm", "Alarm started 4");
    }

    /**
     * Cancels the repeating alarm by building a PendingIntent that matches the one from
     * startAlarm.
     */
    public void stopAlarm(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1241,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        Utils.LOG(AlarmReceiver.class, "stopAlarm", "Stopped alarm");
    }

    /**
     * True when a tick was recorded within the last TIMESLOT_REMINDER_PERIOD.
     */
    public boolean isRunning(Context context) {
        return _isRunning(context);
    }

    /**
     * Stores the current time in the application cache; _isRunning reads it back.
     */
    private static void setIsRunning(Context context) {
        long timestamp = System.currentTimeMillis();

        ((NVDriverApplication) context.getApplicationContext()).cachePut(
                ALARM_RECEIVER_RUNNING_KEY, timestamp);
    }

    /**
     * Reports whether the last tick was under a minute ago. For example, a tick stored 20000 ms
     * ago gives 20000 - 60000 = -40000, which is below zero, so the result is true; 70000 ms gives
     * 10000, so false.
     */
    private static boolean _isRunning(Context context) {
        boolean isRunning = false;

        try {
            Object lastRunning = ((NVDriverApplication) context
                    .getApplicationContext())
                    .cacheGet(ALARM_RECEIVER_RUNNING_KEY);

            long began = 0;
            // With no stored tick, began stays 0 and the result is false.
            if (lastRunning != null) {
                began = (Long) lastRunning;
            }
            if (began > 0) {
                long elapsed = (System.currentTimeMillis() - began)
                        - TIMESLOT_REMINDER_PERIOD;
                isRunning = elapsed < 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isRunning;
    }

    /**
     * Returns the fixed service name string.
     */
    public static String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * Uploads stored log rows once there are at least TARGET_LOGS_SIZE of them. The rows are
     * deleted only after an HTTP 200, by the id range between the first and last row of the list.
     */
    private void postLogs(final Context context) {
        // checks if count is enough
        preference = DatabaseManager.getPreferenceByKey("driver_id");
        if (preference != null) {
            driverId = preference.getValue();
        } else {
            return;
        }
        // The model Log class is fully qualified because android.util.Log is imported under the
        // same simple name.
        List<weldadex.driverapp.model.Log> logs = DatabaseManager.getAllLogs();

        if (logs.size() >= TARGET_LOGS_SIZE) {
            final JSONArray jsonLogsArray = new JSONArray();
            // builds log array
            for (int i = 0; i < logs.size(); i++) {
                try {
                    // Only each row's content text is sent, one string per array entry.
                    jsonLogsArray.put(logs.get(i).getContent());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Read before the thread starts, so the range deleted on success is that of the rows
            // that were sent.
            final int startId = logs.get(0).getId();
            final int endId = logs.get(logs.size() - 1).getId();
            if (jsonLogsArray.length() > 0) {
                Log.d("jsonLogsArray", jsonLogsArray.toString());
                // A plain thread is used here, not an executor; one is started per qualifying
                // call.
                new Thread(new Runnable() {

                    public void run() {
                        try {
                            Log.d("Alarm Task",
                                    "Network available, sending logs now");

                            // The device's Android id goes in the slot that the waypoint request
                            // uses for routeId.
                            String[] args = new String[]{Integer.toString(WeldadexAPI.POST_LOGS_TO_SERVER),
                                                         AlarmReceiver.this.driverId,
                                                         ((NVDriverApplication) context.getApplicationContext()).getAndroidId(),
                                                         null,
                                                         jsonLogsArray.toString()
                            };

                            int responseCode = WeldadexAPI.accessWeldadexEngine(args).getCode();

                            // Only HTTP 200 counts as success; any other code keeps the logs for a
                            // later attempt.
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                Utils.debug(AlarmReceiver.class,
                                        "POST LOGS SUCCESSFULLY");
                                Utils.LOG(AlarmReceiver.class, "postLogs",
                                        "Posted logs to server successfully.");

                                DatabaseManager.deleteLogsById(startId, endId);
                                Utils.debug(AlarmReceiver.class,
                                        "DELETE LOGS OF ID BETWEEN " + startId
                                                + " AND " + endId);
                            } else {
                                Utils.LOG(AlarmReceiver.class, "postLogs",
                                        "Failed to post logs. Response from server : "
                                                + responseCode
                                );
                                Utils.debug(AlarmReceiver.class,
                                        "FAILED TO POST LOGS : "
                                                + jsonLogsArray.toString());
                            }
                        } catch (Exception e) {
                            Utils.LOG(AlarmReceiver.class, "postLogs",
                                    "Failed to post logs.");
                            Utils.debug(AlarmReceiver.class,
                                    "FAILED TO POST LOGS : "
                                            + jsonLogsArray.toString());
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Posts stored tag stamps, batched by consecutive runs of the same waypoint and route. Each
     * batch goes out as its own request through runUpdateTagStamps.
     */
    private void updateTagStamps() {
        List<AttachedStamp> attachedStamps = DatabaseManager.getAllTagStamps();

        if (attachedStamps == null || attachedStamps.size() == 0) {
            Utils.LOG(AlarmReceiver.class, "updateTagStamps", "GOOD, attachedStamps.size() == 0");
            return;
        }

        // The "driver_id" preference is needed for every batch; without it nothing is sent.
        preference = DatabaseManager.getPreferenceByKey("driver_id");
        if (preference != null) {
            driverId = preference.getValue();
        } else {
            return;
        }
        JSONArray orders = new JSONArray();
        // The first stamp sets the key of the first batch.
        int waypointId = attachedStamps.get(0).getWaypointId();
        int routeId = attachedStamps.get(0).getRouteId();
        try {
            for (AttachedStamp stamp : attachedStamps) {
                // The stamp's object is built before the batch check, so when the key changes it
                // goes into the new batch, not the one just sent.
                JSONObject orderObj = new JSONObject();
                orderObj.put("trackingId", stamp.getTrackingId());
                orderObj.put("stampId", stamp.getStampId());
                // send the finished batch before starting one for the next waypoint
                if (stamp.getWaypointId() != waypointId || stamp.getRouteId() != routeId) {
                    // Grouping covers only adjacent stamps. For example, W1, W1, W2, W1 gives
                    // three posts: two stamps for W1, one for W2, and one for W1.
                    runUpdateTagStamps(driverId, routeId, waypointId, orders);
                    waypointId = stamp.getWaypointId();
                    routeId = stamp.getRouteId();
                    orders = new JSONArray();
                }
                orders.put(orderObj);
            }
            // Sends the last batch, which the loop never closes; with a single key this is the
            // only post.
            runUpdateTagStamps(driverId, routeId, waypointId, orders);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Run update tag stamps
     */
    private void runUpdateTagStamps(final String driverId, final int routeId, final int waypointId, final JSONArray orders) {
        // A new executor is built for every batch, so each batch runs on its own pool.
        final Executor updateStampsExecutor = Utils.createCollectibleExecutor(NVDriverApplication.MAX_CORE_POOL_SIZE_WEB_SERVICE, NVDriverApplication.MAX_CORE_POOL_SIZE_WEB_SERVICE, "UPDATE-TAG-STAMPS-THREAD");
        // Posts one batch, then deletes local stamps for the waypoint id that the server's
        // response names, not the id that was sent.
        Runnable task = new Runnable() {
            public void run() {
                try {
                    Log.d("Alarm Task", "Network available, posting stamps now");

                    String[] args = new String[]{Integer.toString(WeldadexAPI.POST_TAG_STAMP),
                                                 driverId,
                                                 Integer.toString(routeId),
                                                 Integer.toString(waypointId),
                                                 orders.toString()
                    };

                    // Argument order is action code, driverId, routeId, waypointId, and the orders
                    // array.
                    String responseBody = WeldadexAPI.accessWeldadexEngine(args).getBody();

                    if (responseBody != null) {
                        JSONObject stampResponse = new JSONObject(responseBody);

                        // The response must be a JSON object with an integer "waypointId"; if it
                        // is missing, the exception is swallowed and the stamps stay stored.
                        int updatedWaypointId = stampResponse.getInt("waypointId");
                        DatabaseManager.deleteStampsByWaypointId(updatedWaypointId);
                    } else {
                        Utils.debug(AlarmReceiver.class, "FAILED TO POST STAMPS : " + orders.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        updateStampsExecutor.execute(task);
    }

    /**
     * Runs one tag-stamp sync on demand, only when a network is connected.
     */
    public void updateTagStampsOnce(Context context) {
        // check for connectivity if connected, only then sync
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if (isConnected) {
            Log.d("Sync Service", "Connection available, updating stamps now...");
            Utils.LOG(AlarmReceiver.class, "updateTagStamps", "Connection available, updating stamps now...");
            updateTagStamps();
        }
    }

    /**
     * At most once a minute, checks whether it is half past one of four fixed hours. If so, it
     * collects the pending waypoints for the time slots tied to that hour, shows them or saves
     * them for later, and plays the notification sound.
     */
    private void timeSlotWaypointReminder(Context context) {
        long nowLong = System.currentTimeMillis();
        // The last-check time lives on the application object. With 30-second ticks, the gap is
        // 30000 ms (below 57000, skipped) or 60000 ms (run), so the check runs about every other
        // tick, and minute 30 is normally seen once.
        if (nowLong - ((NVDriverApplication) context.getApplicationContext()).getLastReminder() >= TIMESLOT_REMINDER_PERIOD - LATENCY_TOLERANCE) {
            ((NVDriverApplication) context.getApplicationContext()).setLastReminder(nowLong);
            // check the time to see if need to fire notification
            Time now = new Time();
            // Time.setToNow uses the device's local time zone, so the hours below are local.
            now.setToNow();
            int currentHour = now.hour;
            int currentMin = now.minute;

            List<Waypoint> waypoints = new ArrayList<Waypoint>();

            // Only minute 30 of an hour can produce a reminder; all other minutes leave the list
            // empty.
            if (currentMin == REMINDER_MINUTES) {
                switch (currentHour) {
                    // 11:30 selects the 9am - 12pm slot.
                    case 11:
                        waypoints = DatabaseManager.getAllPendingWaypointsByTimeWindow(TIME_SLOT_9_12);
                        break;
                    // 14:30 selects the 12pm - 3pm slot.
                    case 14:
                        waypoints = DatabaseManager.getAllPendingWaypointsByTimeWindow(TIME_SLOT_12_3);
                        break;
                    // 17:30 merges two lookups, the 3pm - 6pm slot and TIME_SLOT_9_6, into one
                    // list.
                    case 17:
                        waypoints = DatabaseManager.getAllPendingWaypointsByTimeWindow(TIME_SLOT_3_6);
                        waypoints.addAll(DatabaseManager.getAllPendingWaypointsByTimeWindow(TIME_SLOT_9_6));
                        break;
                    // 21:30 merges the 6pm - 10pm slot with the TIME_SLOT_9_10 lookup.
                    case 21:
                        waypoints = DatabaseManager.getAllPendingWaypointsByTimeWindow(TIME_SLOT_6_10);
                        waypoints.addAll(DatabaseManager.getAllPendingWaypointsByTimeWindow(TIME_SLOT_9_10));
                        break;
                    default:
                    // not the hour, do nothing
                }

                // No pending waypoints means no UI call and no sound.
                if (waypoints.size() > 0) {
                    // Registered activities are held on the application object; when there are
                    // none, the waypoints are stored there with setIsPendingWaypointsReminder.
                    ConcurrentMap<NVDriverApplication.ActivityType, IRefreshActivity> activities = ((NVDriverApplication) context.getApplicationContext()).getCurrentActivity();
                    if (activities != null) {
                        // The reminder goes to whichever activity the map iterator returns first.
                        IRefreshActivity activity = activities.values().iterator().next();
                        activity.reminderUI(waypoints);
                    } else {
                        ((NVDriverApplication) context.getApplicationContext()).setIsPendingWaypointsReminder(waypoints);
                    }

                    // play alarm sound
                    try {
                        // Plays the default notification sound; any failure is only printed and
                        // does not stop the tick.
                        Uri notification = RingtoneManager
                                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(context,
                                notification);
                        r.play();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // Sends an upstream message.
    public void onClickSendUpstreamMessage(final String driverId,
                                           final JSONArray locationsArray, final Context context) {
        // Sends the locations as one upstream cloud message on a background thread. Each location
        // is then marked synced by its timestamp, so a failed send leaves them all queued for the
        // next tick.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    // The bundle carries the driver id, the locations serialized as one JSON
                    // string, and a fixed action value.
                    Bundle data = new Bundle();
                    data.putString("driverId", driverId);
                    data.putString("jsonArray", locationsArray.toString());
                    data.putString("my_action", "com.google.android.gcm.demo.app.ECHO_NOW");
                    // Each send gets a new id from msgId.
                    String id = Integer.toString(msgId.incrementAndGet());
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // When send throws IOException, the loop below never runs and no location is
                    // marked synced.
                    gcm.send("YOUR_GCM_SENDER_ID@gcm.googleapis.com", id, data);
                    for (int i = 0; i < locationsArray.length(); i++) {
                        String timestampStr = locationsArray.getJSONObject(i)
                                .getString("timestamp");
                        // Locations are matched by their timestamp string; a JSON error partway
                        // through leaves the locations already marked as synced, and the rest stay
                        // queued.
                        DatabaseManager.locationSynced(timestampStr);

                    }
                    msg = "Sent message";
                } catch (IOException ioe) {
                    msg = "Error: " + ioe;
                } catch (JSONException e) {
                    msg = "Error getJsonObj: " + e;
                    e.printStackTrace();
                }
                return msg;
            }

            // Runs on the main thread and only logs the outcome text that doInBackground returned.
            @Override
            protected void onPostExecute(String msg) {
                Log.d("Update Location", "Gcm Upstream: " + msg);
            }
        }.execute(null, null, null);
    }
}
