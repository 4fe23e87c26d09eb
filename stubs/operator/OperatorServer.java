// Stand-in for the operator's server, which can't be had here: a small HTTPS server on this
// machine (the hosts file beside it points the app's hosts at 127.0.0.1) that keeps its state in
// memory, seeded from data.json beside it, and does the work of each call the app makes.
package operator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Adler32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OperatorServer {

    private static final String OPERATOR = "/2.0/operator";
    private static final Pattern DRIVER_PATH = Pattern.compile("/(?:resup)?drivers/(?:v2/)?(\\d+)(/.*)?");

    private final HttpsServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final JSONObject data;
    /** What the app sent that has no other place in the state: scans, SMS, proofs of delivery. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();

    public OperatorServer(String dataFile, String keyStore, int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        initTlsWithoutConscrypt(ssl);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /**
     * Inside Robolectric, Conscrypt comes first among the security providers and can't describe
     * the binary curves the JDK's TLS lists when it first loads, so that first load runs without it.
     */
    private static void initTlsWithoutConscrypt(SSLContext ssl) {
        Provider[] providers = Security.getProviders();
        int position = 0;
        while (position < providers.length && !providers[position].getName().equals("Conscrypt")) {
            position++;
        }
        if (position == providers.length) {
            return;
        }
        Security.removeProvider("Conscrypt");
        try {
            ssl.createSSLEngine();
        } finally {
            Security.insertProviderAt(providers[position], position + 1);
        }
    }

    public static void main(String[] args) throws Exception {
        OperatorServer server = new OperatorServer(args[0], args[1], 443);
        server.start();
        System.out.println("Operator server stand-in on https://127.0.0.1:443");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The seeded state, for a test to read or change. */
    public synchronized JSONObject data() {
        return data;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        String body;
        try {
            String request = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            synchronized (this) {
                Object[] answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), request);
                code = (Integer) answer[0];
                body = String.valueOf(answer[1]);
            }
        } catch (JSONException e) {
            code = 400;
            body = error("Bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            code = 500;
            body = error(String.valueOf(e));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object[] route(String method, String path, String request) throws JSONException {
        String base = path.startsWith(OPERATOR) ? OPERATOR : path.startsWith("/1.0") ? "/1.0" : null;
        if (base == null) {
            return answer(404, error("Unknown path " + path));
        }
        String rest = path.substring(base.length());
        if (rest.equals("/drivers/logindriver") && method.equals("POST")) {
            return login(new JSONObject(request));
        }
        if (rest.equals("/driverapp/configcontent")) {
            return answer(200, data.getJSONObject("configLinks"));
        }
        if (rest.equals("/driverapp/getservertime")) {
            return answer(200, System.currentTimeMillis());
        }
        if (rest.equals("/driverapp/currentversion")) {
            return answer(200, new JSONObject().put("driver_app_version", String.valueOf(data.getInt("appVersion"))));
        }
        if (rest.equals("/messaging/sms") && method.equals("POST")) {
            return record("sms", new JSONArray(request), 200, "");
        }
        if (rest.equals("/inbounds") && method.equals("POST")) {
            return inbounds(new JSONArray(request));
        }
        Matcher matcher = DRIVER_PATH.matcher(rest);
        if (!matcher.matches()) {
            return answer(404, error("Unknown path " + path));
        }
        JSONObject driver = find("drivers", Long.parseLong(matcher.group(1)));
        if (driver == null) {
            return answer(404, error("No such driver"));
        }
        return driverCall(method, driver, matcher.group(2) == null ? "" : matcher.group(2), request);
    }

    private Object[] driverCall(String method, JSONObject driver, String call, String request) throws JSONException {
        long driverId = driver.getLong("id");
        String[] parts = call.split("/");
        if (call.equals("/routes/versions") || call.equals("/routes")) {
            JSONArray routes = visibleRoutes(driver);
            if (routes.length() == 0) {
                return answer(404, error("No routes for driver " + driverId));
            }
            if (call.equals("/routes")) {
                return answer(200, routes);
            }
            JSONArray versions = new JSONArray();
            for (int i = 0; i < routes.length(); i++) {
                JSONObject route = routes.getJSONObject(i);
                versions.put(new JSONObject().put("id", route.getLong("id")).put("version", route.getInt("version")));
            }
            return answer(200, versions);
        }
        if (call.equals("/postlogin") && method.equals("POST")) {
            driver.put("gcmRegId", new JSONObject(request).getString("gcmRegId"));
            return answer(200, "");
        }
        if (call.equals("/deletegcm") && method.equals("POST")) {
            if (new JSONObject(request).getString("gcmRegId").equals(driver.optString("gcmRegId"))) {
                driver.remove("gcmRegId");
            }
            return answer(200, "");
        }
        if (call.equals("/assignedroutes")) {
            JSONArray routes = new JSONArray();
            for (JSONObject route : ownRoutes(driverId)) {
                routes.put(new JSONObject().put("id", route.getLong("id"))
                        .put("driverAssignTime", route.opt("driverAssignTime")));
            }
            return answer(200, routes);
        }
        if (call.equals("/comments") && method.equals("POST")) {
            return comments(driverId, new JSONArray(request));
        }
        if (call.equals("/claim") && method.equals("POST")) {
            JSONObject claim = new JSONObject(request);
            return claim(driver, claim.getLong("resupplyRouteId"), claim.getInt("claim"));
        }
        if (parts.length < 3 || !parts[1].matches("routes|resupplyroutes")) {
            return answer(404, error("Unknown call " + call));
        }
        JSONObject route = find("routes", Long.parseLong(parts[2]));
        boolean visible = route != null && (route.getLong("driverId") == driverId || isOpen(route) && driver.getBoolean("resupply"));
        if (!visible) {
            return answer(404, error("Route " + parts[2] + " is not yours"));
        }
        String action = parts.length > 3 ? parts[3] : "";
        switch (action) {
            case "":
                return answer(200, route);
            case "pendingorders":
                return pendingOrders(route);
            case "checksum":
                return answer(200, checksum(route));
            case "start":
                route.put("driverAssignTime", System.currentTimeMillis());
                return answer(200, "");
            case "unclaim":
                return unclaim(driverId, route);
            case "waypoints":
                if (parts.length == 6) {
                    JSONObject waypoint = findWaypoint(route, Integer.parseInt(parts[4]));
                    if (waypoint == null) {
                        return answer(404, error("Waypoint " + parts[4] + " is not on route " + parts[2]));
                    }
                    if (parts[5].equals("bulkUpdate") && method.equals("POST")) {
                        return bulkUpdate(waypoint, new JSONObject(request));
                    }
                    if (parts[5].equals("tagstamps") && method.equals("PUT")) {
                        return tagStamps(waypoint, new JSONArray(request));
                    }
                }
                break;
        }
        return answer(404, error("Unknown call " + call));
    }

    private Object[] login(JSONObject credentials) throws JSONException {
        JSONArray drivers = data.getJSONArray("drivers");
        for (int i = 0; i < drivers.length(); i++) {
            JSONObject driver = drivers.getJSONObject(i);
            if (driver.getString("username").equals(credentials.getString("username"))
                    && driver.getString("password").equals(credentials.getString("password"))) {
                return answer(200, new JSONObject().put("id", driver.getLong("id"))
                        .put("tags", new JSONObject().put("RESUPPLY", driver.getBoolean("resupply"))));
            }
        }
        return answer(500, error("Invalid username or password"));
    }

    private Object[] claim(JSONObject driver, long parentId, int jobs) throws JSONException {
        JSONObject parent = find("routes", parentId);
        if (!driver.getBoolean("resupply") || parent == null || !isOpen(parent)) {
            return answer(500, error("Route " + parentId + " is not open for claiming"));
        }
        if (jobs <= 0 || parent.getInt("jobsAvailable") < jobs) {
            return answer(500, error("Only " + parent.getInt("jobsAvailable") + " job(s) left on route " + parentId));
        }
        long childId = 0;
        JSONArray routes = data.getJSONArray("routes");
        for (int i = 0; i < routes.length(); i++) {
            childId = Math.max(childId, routes.getJSONObject(i).getLong("id"));
        }
        childId++;
        JSONObject child = new JSONObject(parent.toString());
        JSONArray parentWaypoints = parent.getJSONArray("waypoints");
        JSONArray childWaypoints = new JSONArray();
        for (int i = 0; i < jobs; i++) {
            childWaypoints.put(parentWaypoints.remove(0));
        }
        child.put("id", childId).put("version", 1).put("driverId", driver.getLong("id")).put("parentId", parentId)
                .put("jobsAvailable", 0).put("jobsClaimed", jobs).put("waypoints", childWaypoints)
                .put("driverAssignTime", JSONObject.NULL);
        routes.put(child);
        parent.put("jobsAvailable", parent.getInt("jobsAvailable") - jobs).put("version", parent.getInt("version") + 1);
        return answer(200, new JSONObject().put("id", childId));
    }

    private Object[] unclaim(long driverId, JSONObject child) throws JSONException {
        JSONObject parent = find("routes", child.getLong("parentId"));
        if (!child.getBoolean("cdsRoute") || parent == null || child.getLong("driverId") != driverId) {
            return answer(500, error("Route " + child.getLong("id") + " was not claimed by you"));
        }
        JSONArray waypoints = child.getJSONArray("waypoints");
        for (int i = 0; i < waypoints.length(); i++) {
            parent.getJSONArray("waypoints").put(waypoints.get(i));
        }
        parent.put("jobsAvailable", parent.getInt("jobsAvailable") + child.getInt("jobsClaimed"))
                .put("version", parent.getInt("version") + 1);
        JSONArray routes = data.getJSONArray("routes");
        for (int i = 0; i < routes.length(); i++) {
            if (routes.getJSONObject(i) == child) {
                routes.remove(i);
                break;
            }
        }
        return answer(200, "");
    }

    private Object[] pendingOrders(JSONObject route) throws JSONException {
        JSONArray orders = new JSONArray();
        JSONArray waypoints = route.getJSONArray("waypoints");
        for (int i = 0; i < waypoints.length(); i++) {
            JSONObject waypoint = waypoints.getJSONObject(i);
            JSONArray trackingIds = waypoint.optJSONArray("orders");
            for (int j = 0; trackingIds != null && j < trackingIds.length(); j++) {
                orders.put(new JSONObject().put("shipperId", waypoint.getInt("shipperId"))
                        .put("trackingId", trackingIds.getString(j)));
            }
        }
        return answer(200, orders);
    }

    /** Adler-32 of the route's sorted unique tracking ids, joined. */
    private long checksum(JSONObject route) throws JSONException {
        TreeSet<String> trackingIds = new TreeSet<>();
        JSONArray waypoints = route.getJSONArray("waypoints");
        for (int i = 0; i < waypoints.length(); i++) {
            JSONArray transactions = waypoints.getJSONObject(i).getJSONArray("transactions");
            for (int j = 0; j < transactions.length(); j++) {
                trackingIds.add(transactions.getJSONObject(j).getString("trackingId"));
            }
        }
        Adler32 adler = new Adler32();
        adler.update(String.join("", trackingIds).getBytes());
        return adler.getValue();
    }

    private Object[] bulkUpdate(JSONObject waypoint, JSONObject update) throws JSONException {
        if ("RESERVATION".equals(waypoint.getString("waypointType"))) {
            if (!update.has("reservations")) {
                return answer(400, error("A reservation is updated with its reservations"));
            }
            waypoint.put("status", "success".equals(update.optString("status")) ? "All success" : "All fail");
        } else {
            JSONArray changes = update.getJSONArray("transactions");
            JSONArray transactions = waypoint.getJSONArray("transactions");
            int success = 0;
            int fail = 0;
            for (int i = 0; i < changes.length(); i++) {
                JSONObject change = changes.getJSONObject(i);
                JSONObject transaction = null;
                for (int j = 0; j < transactions.length(); j++) {
                    if (transactions.getJSONObject(j).getInt("id") == change.getInt("id")) {
                        transaction = transactions.getJSONObject(j);
                    }
                }
                if (transaction == null) {
                    return answer(400, error("Transaction " + change.getInt("id") + " is not on this waypoint"));
                }
                transaction.put("status", change.getString("action"));
                success += "Success".equalsIgnoreCase(change.getString("action")) ? 1 : 0;
                fail += "Fail".equalsIgnoreCase(change.getString("action")) ? 1 : 0;
            }
            waypoint.put("status", fail == 0 && success > 0 ? "All success" : success == 0 && fail > 0 ? "All fail" : "Partial success");
        }
        return record("bulkUpdate", update.put("waypointId", waypoint.getInt("id")), 200, waypoint.getInt("id"));
    }

    private Object[] tagStamps(JSONObject waypoint, JSONArray stamps) throws JSONException {
        for (int i = 0; i < stamps.length(); i++) {
            JSONObject stamp = stamps.getJSONObject(i);
            stamp.getString("trackingId");
            stamp.getString("stampId");
        }
        return record("tagstamps", stamps, 200, new JSONObject().put("waypointId", waypoint.getInt("id")));
    }

    private Object[] comments(long driverId, JSONArray comments) throws JSONException {
        JSONArray stored = new JSONArray();
        for (int i = 0; i < comments.length(); i++) {
            JSONObject comment = comments.getJSONObject(i);
            JSONObject transaction = findTransaction(driverId, comment.getInt("transaction_id"));
            if (transaction != null) {
                transaction.put("driverComments", comment.getString("driver_comments"));
                stored.put(comment.getInt("transaction_id"));
            }
        }
        return answer(200, stored);
    }

    private Object[] inbounds(JSONArray scans) throws JSONException {
        for (int i = 0; i < scans.length(); i++) {
            JSONObject scan = scans.getJSONObject(i);
            scan.getString("type");
            scan.getString("trackingId");
        }
        return record("inbounds", scans, 200, "");
    }

    private Object[] record(String kind, Object payload, int code, Object body) throws JSONException {
        received.add(new JSONObject().put("kind", kind).put("payload", payload));
        return answer(code, body);
    }

    private List<JSONObject> ownRoutes(long driverId) throws JSONException {
        List<JSONObject> own = new ArrayList<>();
        JSONArray routes = data.getJSONArray("routes");
        for (int i = 0; i < routes.length(); i++) {
            if (routes.getJSONObject(i).getLong("driverId") == driverId) {
                own.add(routes.getJSONObject(i));
            }
        }
        return own;
    }

    /** A driver's own routes and, for a resupply driver, the routes open for claiming. */
    private JSONArray visibleRoutes(JSONObject driver) throws JSONException {
        JSONArray visible = new JSONArray(ownRoutes(driver.getLong("id")));
        JSONArray routes = data.getJSONArray("routes");
        for (int i = 0; driver.getBoolean("resupply") && i < routes.length(); i++) {
            if (isOpen(routes.getJSONObject(i))) {
                visible.put(routes.getJSONObject(i));
            }
        }
        return visible;
    }

    private static boolean isOpen(JSONObject route) throws JSONException {
        return route.getBoolean("cdsRoute") && route.getLong("parentId") == -1 && route.getInt("jobsAvailable") > 0;
    }

    /** The entry of this list in the data ("drivers" or "routes") with this id, or null. */
    private JSONObject find(String list, long id) throws JSONException {
        JSONArray entries = data.getJSONArray(list);
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).getLong("id") == id) {
                return entries.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject findWaypoint(JSONObject route, int id) throws JSONException {
        JSONArray waypoints = route.getJSONArray("waypoints");
        for (int i = 0; i < waypoints.length(); i++) {
            if (waypoints.getJSONObject(i).getInt("id") == id) {
                return waypoints.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject findTransaction(long driverId, int id) throws JSONException {
        for (JSONObject route : ownRoutes(driverId)) {
            JSONArray waypoints = route.getJSONArray("waypoints");
            for (int i = 0; i < waypoints.length(); i++) {
                JSONArray transactions = waypoints.getJSONObject(i).getJSONArray("transactions");
                for (int j = 0; j < transactions.length(); j++) {
                    if (transactions.getJSONObject(j).getInt("id") == id) {
                        return transactions.getJSONObject(j);
                    }
                }
            }
        }
        return null;
    }

    private static Object[] answer(int code, Object body) {
        return new Object[]{code, body};
    }

    private static String error(String message) {
        try {
            return new JSONObject().put("errorMessage", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
