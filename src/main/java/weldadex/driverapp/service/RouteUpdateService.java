/*
 * Keeps the local route tables in step with the server. onStartCommand reads the optional route id
 * and runs refreshRoutes on a new thread. refreshRoutes takes the application's transaction write
 * lock, then either rebuilds one route through updateRouteDB or wipes every route and reloads them
 * all through updateAllRoutesDB. Both paths write rows through insertRoute into DatabaseManager.
 * On success the main thread refreshes the first registered screen or flags a pending refresh, and
 * the service then stops itself for that start id.
 */
package weldadex.driverapp.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import weldadex.driverapp.NVDriverApplication;
import weldadex.driverapp.activity.IRefreshActivity;
import weldadex.driverapp.api.WeldadexAPI;
import weldadex.driverapp.dao.DatabaseManager;
import weldadex.driverapp.model.Preference;
import weldadex.driverapp.model.Route;
import weldadex.driverapp.model.WeldadexAPIResponse;
import weldadex.driverapp.utils.Utils;

/**
 * Downloads the driver's routes into the database. Started with an optional long extra "routeId"
 * (after a route-update push), it refreshes that route, or all routes, off the main thread and
 * then refreshes the active screen.
 */
public class RouteUpdateService extends Service {

    /**
     * Returns the fully qualified class name, weldadex.driverapp.service.RouteUpdateService.
     */
    public static String getServiceName() {
        return RouteUpdateService.class.getName();
    }

    /**
     * The status and map together separate four outcomes: no answer (-1, null), an HTTP error
     * (code, null), a malformed list (200, null) and success (200, map).
     */
    public static class RestRouteVersionResults {
        private final int statusCode;
        private final Map<Long, Integer> routeVersionMap;

        RestRouteVersionResults(int statusCode, Map<Long, Integer> routeVersionMap) {
            this.statusCode = statusCode;
            this.routeVersionMap = routeVersionMap;
        }

        /**
         * -1 when no answer came, else the HTTP status code.
         */
        public int getStatusCode() {
            return statusCode;
        }

        /**
         * Route id to version; null when the answer has the wrong form.
         */
        public Map<Long, Integer> getRouteVersionMap() {
            return routeVersionMap;
        }
    }

    /**
     * The server answers [{"id":…, "version":…}, …].
     */
    public static RestRouteVersionResults restGetVersionAllRoutes(long driverId) throws JSONException {
        WeldadexAPIResponse response = WeldadexAPI.accessWeldadexEngine(
                String.valueOf(WeldadexAPI.GET_ALL_ROUTE_VERSIONS), String.valueOf(driverId));
        // Code 0 is WeldadexAPIResponse's marker for no answer; it is turned into -1 so it cannot
        // be mistaken for a status.
        if (response.getCode() == 0) {
            return new RestRouteVersionResults(-1, null);
        }
        if (response.getCode() != HttpURLConnection.HTTP_OK) {
            return new RestRouteVersionResults(response.getCode(), null);
        }
        // A body that is not a JSON array throws JSONException to the caller instead of giving a
        // null map.
        JSONArray versions = new JSONArray(response.getBody());
        Map<Long, Integer> routeVersionMap = new HashMap<Long, Integer>();
        for (int i = 0; i < versions.length(); i++) {
            JSONObject version = versions.optJSONObject(i);
            // One bad element voids the whole list, so a caller never sees a partial map. An empty
            // array gives an empty map.
            if (version == null || !version.has("id") || !version.has("version")) {
                return new RestRouteVersionResults(HttpURLConnection.HTTP_OK, null);
            }
            // If an id is repeated, the last version listed wins.
            routeVersionMap.put(version.getLong("id"), version.getInt("version"));
        }
        return new RestRouteVersionResults(HttpURLConnection.HTTP_OK, routeVersionMap);
    }

    /**
     * Writes all of the driver's routes; returns normally when the driver has none. Runs on the
     * caller's thread, which holds the write lock.
     */
    public static void updateAllRoutesDB(long driverId) throws JSONException, IOException {
        WeldadexAPIResponse response = WeldadexAPI.accessWeldadexEngine(
                String.valueOf(WeldadexAPI.GET_ALL_ROUTE_DETAILS), String.valueOf(driverId));
        // 404 means the driver has no routes. Nothing is written, and because refreshRoutes has
        // already cleared the tables, the driver ends with no routes.
        if (response.getCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            return;
        }
        // Any other non-200 code, including 0 for no answer, throws before anything is inserted.
        if (response.getCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("Route details not received: " + response.getCode());
        }
        JSONArray routes = new JSONArray(response.getBody());
        for (int i = 0; i < routes.length(); i++) {
            // Each element must carry every field insertRoute reads. A missing field throws part
            // way through, leaving the routes before it already written.
            insertRoute(routes.getJSONObject(i));
        }
    }

    /**
     * Replaces one route's rows with the server's; a route the server no longer has is removed.
     * attempts, 1 by default, is how many times a download that gets no answer is tried.
     */
    public static void updateRouteDB(int driverId, long routeId, int... attempts) throws JSONException {
        // Example: with attempts 3 and no answer each time, three calls are made. The loop ends as
        // soon as any code other than 0 arrives, even an error status. Values below 2 give one
        // call.
        int tries = attempts.length > 0 ? attempts[0] : 1;
        WeldadexAPIResponse response;
        do {
            response = WeldadexAPI.accessWeldadexEngine(String.valueOf(WeldadexAPI.GET_ROUTE_DETAIL),
                    String.valueOf(driverId), String.valueOf(routeId));
        } while (response.getCode() == 0 && --tries > 0);

        // A 0 after the last try, or any status except 200 and 404, throws before any deletion, so
        // the stored route stays as it was.
        if (response.getCode() != HttpURLConnection.HTTP_OK && response.getCode() != HttpURLConnection.HTTP_NOT_FOUND) {
            throw new JSONException("Route " + routeId + " not received: " + response.getCode());
        }
        // On 404 route stays null, so the deletions below run and nothing is reinserted: the route
        // disappears locally.
        JSONObject route = response.getCode() == HttpURLConnection.HTTP_OK ? new JSONObject(response.getBody()) : null;
        // Every row tied to the route is cleared before insertRoute runs, so old and new waypoints
        // or transactions never mix.
        DatabaseManager.deleteTransactionsByRouteId(routeId);
        DatabaseManager.deleteAllWaypointsByRouteId(routeId);
        DatabaseManager.deleteAllWaypointFromRouteWaypointMapping(routeId);
        DatabaseManager.deleteRouteById(routeId);
        if (route != null) {
            insertRoute(route);
        }
    }

    /**
     * The server answers [{"shipperId":…, "trackingId":…}, …] for the route; this shipper's are
     * stored. False when no list came.
     */
    public static boolean updateRouteOrdersDB(long driverId, long routeId, int shipperId) throws JSONException {
        WeldadexAPIResponse response = WeldadexAPI.accessWeldadexEngine(String.valueOf(WeldadexAPI.GET_PENDING_ORDERS),
                String.valueOf(driverId), String.valueOf(routeId));
        // Any non-200 code, including 0 for no answer, returns false before anything is stored.
        if (response.getCode() != HttpURLConnection.HTTP_OK) {
            return false;
        }
        JSONArray orders = new JSONArray(response.getBody());
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            // Orders for other shippers on the route are skipped. A missing shipperId or
            // trackingId throws JSONException after the earlier matches are already stored.
            if (order.getInt("shipperId") == shipperId) {
                DatabaseManager.addReservationOrder(shipperId, order.getString("trackingId"));
            }
        }
        return true;
    }

    /**
     * Empty values are stored the way the screens test for them: route comments and standing
     * instructions as NULL, other texts as "null".
     */
    private static void insertRoute(JSONObject route) throws JSONException {
        long routeId = route.getLong("id");
        JSONArray waypoints = route.getJSONArray("waypoints");
        // The first waypoint's id is saved on the route row; it is -1 when the route has no
        // waypoints.
        int firstWaypointId = waypoints.length() > 0 ? waypoints.getJSONObject(0).getInt("id") : -1;
        DatabaseManager.updateOrInsertRoute(routeId, route.getInt("version"), route.getString("unlockPassword"),
                firstWaypointId, nullable(route, "comments"), route.getBoolean("cdsRoute"), route.getInt("driverId"),
                route.getInt("parentId"), route.getString("globalPassword"), route.getInt("jobsAvailable"),
                route.getInt("jobsClaimed"), route.getInt("hubId"));

        for (int i = 0; i < waypoints.length(); i++) {
            JSONObject waypoint = waypoints.getJSONObject(i);
            int waypointId = waypoint.getInt("id");
            // RESERVATION, in any letter case, goes to reservation waypoints along with the
            // shipper's orders; any other type goes to ordinary waypoints with its seqNo.
            if ("RESERVATION".equalsIgnoreCase(waypoint.getString("waypointType"))) {
                int shipperId = waypoint.getInt("shipperId");
                DatabaseManager.addReservationWaypoint(waypointId, waypoint.getString("address1"),
                        waypoint.getString("address2"), waypoint.getString("postcode"), waypoint.getString("city"),
                        waypoint.getString("country"), waypoint.getString("contact"), waypoint.getDouble("longitude"),
                        waypoint.getDouble("latitude"), waypoint.getString("status"), 0,
                        waypoint.getInt("timeSensitivity"), waypoint.getString("timeWindow"), "RESERVATION",
                        waypoint.getInt("reservationId"), shipperId, waypoint.getString("shipperName"),
                        waypoint.getString("approxVolume"), waypoint.getString("shipperComments"),
                        waypoint.getString("readyTime"), waypoint.getString("latestTime"));
                // The shipper's stored orders are replaced, not merged. If two reservation
                // waypoints share a shipper, only the later one's orders remain.
                DatabaseManager.deleteOrdersByShipperId(shipperId);
                JSONArray orders = waypoint.getJSONArray("orders");
                for (int j = 0; j < orders.length(); j++) {
                    DatabaseManager.addReservationOrder(shipperId, orders.getString(j));
                }
            } else {
                DatabaseManager.addWaypoint(waypointId, waypoint.getInt("seqNo"), waypoint.getString("address1"),
                        waypoint.getString("address2"), waypoint.getString("postcode"), waypoint.getString("city"),
                        waypoint.getString("country"), waypoint.getString("contact"), waypoint.getDouble("longitude"),
                        waypoint.getDouble("latitude"), waypoint.getString("status"), 0,
                        waypoint.getString("contactName"), waypoint.getInt("timeSensitivity"),
                        waypoint.getString("timeWindow"), waypoint.getString("waypointType"),
                        nullable(waypoint, "standingInstructionType"), nullable(waypoint, "standingInstructionDesc"),
                        waypoint.getInt("waypointColourType"));
            }
            // Both kinds of waypoint are linked to the route here.
            DatabaseManager.addRouteWaypoint(routeId, waypointId);

            // Each transaction counts as a pickup when its type is PICKUP in any case, otherwise
            // as a delivery. Example: types PICKUP, DELIVERY and RETURN give 1 pickup and 2
            // deliveries.
            int pickups = 0;
            int deliveries = 0;
            JSONArray transactions = waypoint.getJSONArray("transactions");
            for (int j = 0; j < transactions.length(); j++) {
                JSONObject transaction = transactions.getJSONObject(j);
                String type = transaction.getString("type");
                // Non-COD transactions keep an empty total and cod_id -1, as COD.parse expects.
                String codTotal = transaction.isNull("codTotal") ? "" : transaction.getString("codTotal");
                // codId falls back to -1 and dpId to 0 when absent or not numeric; doRequired and
                // signRequired are stored as 1 or 0.
                DatabaseManager.addTransaction(transaction.getInt("id"), waypointId, type,
                        transaction.getString("trackingId"), transaction.getString("status"),
                        transaction.getString("instruction"), transaction.getString("comments"),
                        transaction.getString("shipperName"), transaction.getString("driverComments"), codTotal,
                        transaction.optInt("codId", -1), transaction.getString("confirmCode"),
                        transaction.getBoolean("doRequired") ? 1 : 0, transaction.getBoolean("signRequired") ? 1 : 0,
                        transaction.getBoolean("inbound"), transaction.getString("orderType"),
                        transaction.getString("stampId"), transaction.optInt("dpId", 0));
                if ("PICKUP".equalsIgnoreCase(type)) {
                    pickups++;
                } else {
                    deliveries++;
                }
                // A single transaction with a non-empty total marks the whole waypoint COD. A JSON
                // null total becomes empty and leaves the waypoint unmarked.
                if (!codTotal.isEmpty()) {
                    DatabaseManager.updateWaypointIsCOD(waypointId);
                }
            }
            // Counts are written after the loop, so a waypoint with no transactions gets 0 and 0.
            DatabaseManager.updateWaypointTransactionCount(waypointId, pickups, deliveries);
        }
    }

    /**
     * Both a JSON null and a missing key give null; any other value is returned as its text.
     */
    private static String nullable(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent, or one without the extra, gives -1, meaning refresh all routes.
        final long routeId = intent == null ? -1 : intent.getLongExtra("routeId", -1);
        // Network and database work run on this thread because onStartCommand is called on the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (refreshRoutes(routeId)) {
                    // The screen refresh is posted to the main looper because it touches views; on
                    // failure it is skipped.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            NVDriverApplication application = (NVDriverApplication) getApplication();
                            ConcurrentMap<NVDriverApplication.ActivityType, IRefreshActivity> currentActivity = application.getCurrentActivity();
                            // Only the first value the map's iterator returns is refreshed; with
                            // no map, the flag asks for a refresh later.
                            if (currentActivity != null) {
                                currentActivity.values().iterator().next().refreshUI();
                            } else {
                                application.setIsPendingRefreshUI(true);
                            }
                        }
                    });
                }
                // Called on success and on failure alike. stopSelf with this start id stops the
                // service only if no later start has arrived, so an overlapping request keeps it
                // running.
                stopSelf(startId);
            }
        }, "ROUTE-UPDATE-THREAD").start();
        // If the process is killed mid-update, the service is not recreated.
        return START_NOT_STICKY;
    }

    private boolean refreshRoutes(long routeId) {
        // Without a stored driver_id nothing is fetched, and false is returned.
        Preference preference = DatabaseManager.getPreferenceByKey("driver_id");
        if (preference == null) {
            return false;
        }
        // Parsing happens before the try, so a value that is not an int throws
        // NumberFormatException out of this method.
        int driverId = Integer.parseInt(preference.getValue());
        NVDriverApplication application = (NVDriverApplication) getApplication();
        try {
            // The write lock excludes other users of the same lock while tables are deleted and
            // refilled.
            application.getTransactionLock().writeLock().lock();
            if (routeId != -1) {
                updateRouteDB(driverId, routeId);
            } else {
                // The full refresh deletes every local route, its transactions, waypoints and
                // mappings before downloading. A failed download therefore leaves the tables empty
                // and returns false.
                List<Route> currentRoutes = DatabaseManager.getAllRoutes();
                for (Route route : currentRoutes) {
                    DatabaseManager.deleteTransactionsByRouteId(route.getId());
                    DatabaseManager.deleteAllWaypointsByRouteId(route.getId());
                }
                DatabaseManager.deleteAllRoutes();
                DatabaseManager.deleteRouteWaypointMappings();
                updateAllRoutesDB(driverId);
            }
            return true;
        } catch (Exception e) {
            Utils.LOG(RouteUpdateService.class, "refreshRoutes", "Failed to update routes: " + e);
            // Any exception, whether JSON, IO or database, is logged and reported as false, so no
            // screen refresh is posted.
            return false;
        } finally {
            // Released on every path, including the failing ones.
            application.getTransactionLock().writeLock().unlock();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This service is only started, never bound; null gives binding clients no interface.
        return null;
    }
}
