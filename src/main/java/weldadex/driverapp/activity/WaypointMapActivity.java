/*
 * Shows a route's waypoints as colour-coded map markers. Tapping a marker's info window opens that
 * waypoint's detail or reservation screen. onCreate reads the route id and the stored out-bounded
 * flag, then renderMapUI loads the waypoints from the local database and rebuilds every marker; it
 * runs again whenever a changed key in the default shared preferences holds true. If the route is
 * already known to be out-bounded, a tap opens the screen at once; otherwise CheckOutBoundedRoute
 * asks the server first and keeps a positive answer in both the database and isRouteOutBounded.
 * Detail screens start with request code 1, and a RESULT_OK from them is passed back to this
 * activity's caller when the user leaves.
 */
package weldadex.driverapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.MenuItem;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weldadex.driverapp.R;
import weldadex.driverapp.api.WeldadexAPI;
import weldadex.driverapp.dao.DatabaseManager;
import weldadex.driverapp.model.WeldadexAPIResponse;
import weldadex.driverapp.model.Preference;
import weldadex.driverapp.model.Waypoint;

import org.json.JSONArray;
import org.json.JSONObject;

public class WaypointMapActivity extends Activity {

	/**
	 * Mapbox needs each lifecycle callback forwarded to this view; onCreate, onResume, onPause,
	 * onSaveInstanceState, onLowMemory and onDestroy below each make the matching call.
	 */
	private MapView mapView;

	/**
	 * Set from the "routeId" extra, with -1 when the extra is absent; it selects the waypoints to
	 * load and is compared, as a string, with route ids from the server.
	 */
	private long routeId;

	/**
	 * Reloaded by each renderMapUI call; the indices kept in markerPos and passed to the detail
	 * screens point into this list.
	 */
	private List<Waypoint> waypoints = new ArrayList<>();

    /**
     * Maps each marker on the map to its waypoint's index in waypoints, so an info window click
     * can find the waypoint. It is cleared together with the map's annotations, or old markers
     * would keep indices into a reloaded list.
     */
    private Map<Marker, Integer> markerPos = new HashMap<>();

    // status for markers
    private static final String STATUS_SUCCESS = "Success";
    private static final String STATUS_PARTIAL_SUCCESS = "Partial Success";
    private static final String STATUS_PENDING = "Pending";
    private static final String STATUS_FAIL = "Failed";

    // shared preference
    private SharedPreferences prefs;
    /**
     * Built once in registerPrefsListener; it is registered in onResume and unregistered in
     * onPause, so it reacts only while the activity is in the foreground.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    // out bounded route
    private boolean isRouteOutBounded = false;

    // scanning return to main menu to waypoints list with update waypoints list
    private boolean isRequiredWaypointsListUpdate;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.waypoint_map);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		routeId = getIntent().getLongExtra("routeId", -1);

        // The stored value is a string, and Boolean.valueOf gives true only for "true" in any
        // letter case. Any other value, like a missing row, leaves the route treated as not
        // out-bounded.
        Preference preference = DatabaseManager.getPreferenceByKey("is_out_bounded_route");
        if(preference != null) {
            isRouteOutBounded = Boolean.valueOf(preference.getValue());
        }

        // get preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Only creates the listener; registration waits for onResume.
        registerPrefsListener();

		mapView = (MapView) findViewById(R.id.mapView);
		mapView.onCreate(savedInstanceState);
		// The map is handed over asynchronously, so the first markers appear only once onMapReady
		// fires.
		mapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(MapboxMap mapboxMap) {
                renderMapUI(mapboxMap);
			}
		});
	}

    /**
     * Runs again on every sync. Each call clears the markers and markerPos first, then adds one
     * marker per waypoint.
     */
    private void renderMapUI(MapboxMap mapboxMap) {
        mapboxMap.removeAnnotations();
        markerPos.clear();
        // Waypoints come from the local database, so the map shows the locally stored copy rather
        // than asking the server.
        waypoints = DatabaseManager.getAllWayPointsByRouteId(routeId);
        if(waypoints == null) {
            finish();
        }
        try {
            // The camera first zooms to level 11 on the first waypoint; the bounds update further
            // down then replaces this with a view that fits all markers. An empty list makes
            // get(0) throw, and the catch below then leaves the map without markers or a click
            // listener.
            Waypoint firstWaypoint = waypoints.get(0);
            LatLng firstLatLng = new LatLng(firstWaypoint.getLatitude(), firstWaypoint.getLongitude());
            mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(firstLatLng, 11));
            LatLngBounds.Builder latLngBoundBuilder = new LatLngBounds.Builder();
            boolean hasLatLng = false;
            for(int i = 0; i < waypoints.size(); i++) {
                Waypoint waypoint = waypoints.get(i);
                // Pending is the fallback: any overall status other than the three matched below
                // keeps the pending marker, and matching ignores case. For example "PARTIAL
                // SUCCESS" picks marker_partial and a snippet like "<time window> Partial
                // Success".
                int markerResource = R.drawable.marker_pending;
                String status = STATUS_PENDING;
                // Set marker colour according to waypoint status.
                if(waypoint.getOverallStatus().equalsIgnoreCase("All success")) {
                    markerResource = R.drawable.marker_success;
                    status = STATUS_SUCCESS;
                } else if(waypoint.getOverallStatus().equalsIgnoreCase("Partial success")) {
                    markerResource = R.drawable.marker_partial;
                    status = STATUS_PARTIAL_SUCCESS;
                } else if(waypoint.getOverallStatus().equalsIgnoreCase("All fail")) {
                    markerResource = R.drawable.marker_fail;
                    status = STATUS_FAIL;
                }
                LatLng markerLatLng = new LatLng(waypoint.getLatitude(), waypoint.getLongitude());
                // Update latlng bounds.
                latLngBoundBuilder.include(markerLatLng);
                hasLatLng = true;
                // Construct marker options.
                Icon icon = IconFactory.getInstance(this).fromResource(markerResource);
                String markerTitle = "ID: " + waypoint.getId();
                MarkerOptions markerOption = new MarkerOptions().position(markerLatLng)
                        .title(markerTitle)
                        .snippet(waypoint.getTimeWindow() + " " + status)
                        .icon(icon);
                // Add marker UI to map.
                Marker marker = mapboxMap.addMarker(markerOption);
                // The index i is stored rather than the waypoint, so a later lookup goes through
                // waypoints as it stands after this load.
                markerPos.put(marker, i);
            }
            if (hasLatLng) {
                // A padding of 20 around the bounds keeps markers at the edge off the screen
                // border.
                LatLngBounds latLngBounds = latLngBoundBuilder.build();
                CameraUpdate cu = CameraUpdateFactory
                        .newLatLngBounds(latLngBounds, 20);
                mapboxMap.animateCamera(cu);
            }
            // On info window click listener.
            mapboxMap.setOnInfoWindowClickListener(new MapboxMap.OnInfoWindowClickListener() {
                @Override
                public boolean onInfoWindowClick(@NonNull Marker marker) {
                    // Every marker added above has an entry here, since markerPos and the markers
                    // are rebuilt together.
                    int waypointPos = markerPos.get(marker);
                    // A route already known to be out-bounded skips the server check. Reservation
                    // waypoints open the reservation screen, and every other type opens the
                    // waypoint details screen.
                    if(isRouteOutBounded) {
                        if(waypoints.get(waypointPos).getWaypointType().equalsIgnoreCase(WaypointListActivity.WAYPOINT_TYPE_RESERVATION)) {
                            renderShipperReservation(waypointPos);
                        } else {
                            renderWaypointDetails(waypointPos);
                        }
                    } else {
                        // check if current route was out-bounded at backend
                        new CheckOutBoundedRoute(WaypointMapActivity.this, waypointPos).execute();
                    }
                    return false;
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void registerPrefsListener() {
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // The listener fires for every key, and only a true value of the changed key
                // triggers a reload, so turning a flag off does nothing.
                boolean isSyncWaypoint = prefs.getBoolean(key, false);
                if(isSyncWaypoint) {
                    updateData();
                }
            }
        };
    }

    private void updateData() {
        // The map is requested again rather than kept in a field; getMapAsync hands it back and
        // renderMapUI redraws everything on it.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                renderMapUI(mapboxMap);
            }
        });
    }

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
        // The preference listener is off while paused, so a sync flag set in the meantime is
        // checked here once, before the listener is registered again.
        boolean isSyncWaypoint = prefs.getBoolean(WaypointListActivity.IS_WAYPOINT_SYNC, false);
        if(isSyncWaypoint) {
            updateData();
        }
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action bar's up button is handled, and it goes through onBackPressed so the
        // same result is sent back.
        boolean bReturn = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                bReturn = true;
                break;
            default:
                break;
        }
        return bReturn;
    }

    @Override
    public void onBackPressed() {
        // The flag is set in onActivityResult after a detail screen finished with RESULT_OK. The
        // caller then receives RESULT_OK with an empty intent; otherwise the default back handling
        // applies.
        if(isRequiredWaypointsListUpdate) {
            setResult(RESULT_OK, new Intent());
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
	protected void onPause() {
		super.onPause();
        // Unregistered before the map pauses, so no reload runs while the activity is in the
        // background.
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
		mapView.onPause();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one renderWaypointDetails and renderShipperReservation use, so
        // only results from those screens set the flag.
        if(resultCode == RESULT_OK && requestCode == 1) {
            isRequiredWaypointsListUpdate = true;
        }
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}


	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

    /**
     * Opens the waypoint details screen through its action string and passes the waypoint id, the
     * route id as a string and the coordinates. The result comes back to onActivityResult with
     * request code 1.
     */
    private void renderWaypointDetails(int i) {
        Intent intent = new Intent("weldadex.driverapp.WaypointDetails");
        intent.putExtra("waypointId", waypoints.get(i).getId());
        intent.putExtra("routeId", String.valueOf(routeId));
        intent.putExtra("latitude", waypoints.get(i).getLatitude());
        intent.putExtra("longitude", waypoints.get(i).getLongitude());
        startActivityForResult(intent, 1);
    }

    /**
     * Same extras and request code as renderWaypointDetails, but for the reservation details
     * screen.
     */
    private void renderShipperReservation(int i) {
        Intent intent = new Intent("weldadex.driverapp.ReservationDetails");
        intent.putExtra("waypointId", waypoints.get(i).getId());
        intent.putExtra("routeId", String.valueOf(routeId));
        intent.putExtra("latitude", waypoints.get(i).getLatitude());
        intent.putExtra("longitude", waypoints.get(i).getLongitude());
        startActivityForResult(intent, 1);
    }


    /**
     * Check current route is out-bounded route or not
     */
    private class CheckOutBoundedRoute extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity context that both the progress dialog and the alert dialog are built on.
         */
        private Context context;
        private ProgressDialog progressDialog;
        /**
         * Index into waypoints of the tapped marker, used after the check to open the right
         * screen.
         */
        private int waypointPos;

        public CheckOutBoundedRoute(Context context, int i) {
            this.context = context;
            this.progressDialog = new ProgressDialog(context);
            this.waypointPos = i;
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog.setTitle("Check Out-Bounded Route");
            this.progressDialog.setMessage(getResources().getString(R.string.please_wait));
            // Not cancelable, so the driver cannot tap other markers until onPostExecute dismisses
            // it.
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Defaults to false, so a missing driver id or a route absent from the response leads
            // to the sign-out dialog. A failed request or a parse error gives null instead, and the
            // driver is asked to check the network.
            Boolean isOutBoundedRoute = false;
            Preference preference = DatabaseManager.getPreferenceByKey("driver_id");

            if(preference == null) {
                isOutBoundedRoute = false;
            } else {
                int driverId = Integer.parseInt(preference.getValue());
                try {
                    Log.d( "App Route View Control", "check from server for out bounded route");
                    // The engine call takes five string slots: the request code for out-bounded
                    // routes, the driver id, and three slots left null here.
                    String[] apiParams = new String[5];
                    apiParams[0] = Integer.toString(WeldadexAPI.GET_OUT_BOUNDED_ROUTES);
                    apiParams[1] = Integer.toString(driverId);
                    apiParams[2] = null;
                    apiParams[3] = null;
                    apiParams[4] = null;
                    WeldadexAPIResponse response = WeldadexAPI.accessWeldadexEngine(apiParams);
                    // read response as a JSON array, containing route data
                    if(response.getBody() != null) {
                        String res = response.getBody();
                        // The body is read as a JSON array of route objects; a body that is not
                        // such an array throws and ends up as null below.
                        JSONArray jsonArray = new JSONArray(res);
                        for(int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String routeIdGot = jsonObject.getString("id");
                            // check if current route is found
                            if(String.valueOf(routeId).equals(routeIdGot)) {
                                if(jsonObject.isNull("driverAssignTime")) {
                                    isOutBoundedRoute = false;
                                } else {
                                    isOutBoundedRoute = true;
                                }
                                break;
                            }
                        }
                    } else {
                        isOutBoundedRoute = null;
                    }
                } catch(Exception e) {
                    isOutBoundedRoute = null;
                    e.printStackTrace();
                }
            }
            return isOutBoundedRoute;
        }

        @Override
        protected void onPostExecute(Boolean isOutBounded) {

            // Both false and null land in the else branch, and only null changes the dialog's
            // message.
            if(isOutBounded != null && isOutBounded) {
                // The database row lets onCreate read the answer on later launches, and the field
                // lets later taps in this activity skip the check.
                DatabaseManager.updateOutBoundedRoute(String.valueOf(routeId));
                isRouteOutBounded = true;
                if(waypoints.get(waypointPos).getWaypointType().equalsIgnoreCase(WaypointListActivity.WAYPOINT_TYPE_RESERVATION)) {
                    renderShipperReservation(waypointPos);
                } else {
                    renderWaypointDetails(waypointPos);
                }
            } else {
                // display a dialog to sign out, or to check the network when the check failed
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(getResources().getString(isOutBounded == null
                        ? R.string.check_network_connection_message : R.string.please_sign_out))
                        .setCancelable(false)
                        .setPositiveButton("OK", null);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }

            // The progress dialog is dismissed after either branch has opened its screen or
            // dialog.
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
