/*
 * Shows the routes stored in the local database on a Mapbox map and lets the driver pick one to
 * claim parcels from. Each route's waypoints become a tinted convex-hull polygon with a text
 * marker at their average point. A map tap inside a hull (ray-casting test) or a marker tap
 * selects the route: it is outlined in red, and the panel shows only the parcel buttons the
 * route's jobs can fill. A button asks for confirmation and then passes the claim to the host
 * activity. update() reloads everything from the database and redraws, and the MapView receives
 * the fragment's lifecycle calls.
 */
package weldadex.driverapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import weldadex.driverapp.Constants;
import weldadex.driverapp.R;
import weldadex.driverapp.api.WeldadexAPI;
import weldadex.driverapp.dao.DatabaseManager;
import weldadex.driverapp.model.WeldadexAPIResponse;
import weldadex.driverapp.model.Preference;
import weldadex.driverapp.model.Route;
import weldadex.driverapp.model.Waypoint;
import weldadex.driverapp.utils.ConvexHullUtil;
import weldadex.driverapp.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment holding the route map; the static collections outlive any one instance, while
 * selectedRoute and routeMaps belong to each instance.
 */
public class RouteDetailsActivity extends Fragment implements UpdatableFragment {
	private View rootView;
	private MapView mapView;
	/**
	 * Id of the route outlined on the map, or 0 when none is selected; the parcel handlers and the
	 * claim dialog read it when clicked, not when created.
	 */
	private long selectedRoute = 0;
	/**
	 * Routes loaded from the database, sorted in place by id, highest first, inside renderMapUI;
	 * the map click listener walks this same list.
	 */
	private static List<Route> routesList = new ArrayList<Route>();
	/**
	 * Route by id, used to turn a marker's title back into a Route; filled for every route,
	 * including those with no jobs available.
	 */
	private static Map<Long, Route> routeListMap = new HashMap<Long, Route> ();
	/**
	 * Waypoints per route id, only for routes whose getJobsAvailable() is not -1.
	 */
	private Map<Long, List<Waypoint>> routeMaps = new HashMap<Long, List<Waypoint>>();
	/**
	 * Convex hull per route id, used both for hit testing map taps and for drawing the red outline
	 * of the selected route.
	 */
	private static Map<Long, List<LatLng>> routeConvexMap = new HashMap<Long, List<LatLng>>();
	/**
	 * Ten fill colours keyed 0 to 9, each with alpha 128 of 255, so polygons are about half
	 * transparent.
	 */
	private static Map<Integer, Integer> polygonColorsMap = new HashMap<Integer, Integer>();

	/**
	 * Parcel counts the three buttons claim; onRoutePolygonClicked shows a button only when the
	 * route has at least this many jobs.
	 */
	public static final int SMALL_PARCEL_SIZE  = 5;
	public static final int MEDIUM_PARCEL_SIZE = 10;
	public static final int LARGE_PARCEL_SIZE  = 15;

	/**
	 * Each of the three handlers claims the route selected at click time with its own fixed parcel
	 * count.
	 */
	View.OnClickListener smallRouteSelectionHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int parcels = SMALL_PARCEL_SIZE;
			Log.d("SELECTED! SMALL: ", selectedRoute + " parcels :" + parcels);
			claimRoute(selectedRoute, parcels);
		}
	};
	
	View.OnClickListener mediumRouteSelectionHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int parcels = MEDIUM_PARCEL_SIZE;
			Log.d("SELECTED! MEDIUM: ", selectedRoute + " parcels :" + parcels);
			claimRoute(selectedRoute, parcels);
		}
	};
	
	View.OnClickListener largeRouteSelectionHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int parcels = LARGE_PARCEL_SIZE;
			Log.d("SELECTED! LARGE: ", selectedRoute + " parcels :" + parcels);
			claimRoute(selectedRoute, parcels);
		}
	};
	
	/**
	 * Inflates the layout, loads routes and colours, and starts the MapView; drawing waits until
	 * the map is ready.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.route_details, container, false);
		Random rand = new Random();
		// Replaces the shared static list with a fresh database read on each view creation.
		routesList = DatabaseManager.getAllCDSRoutes();

		// Rewritten on every view creation; the same keys are overwritten, so the map always holds
		// exactly ten entries.
		polygonColorsMap.put(0, Color.argb(128, 61, 61, 61));
		polygonColorsMap.put(1, Color.argb(128, 255, 51, 51));
		polygonColorsMap.put(2, Color.argb(128, 255, 13, 182));
		polygonColorsMap.put(3, Color.argb(128, 77, 13, 255));
		polygonColorsMap.put(4, Color.argb(128, 10, 187, 222));
		polygonColorsMap.put(5, Color.argb(128, 10, 222, 109));
		polygonColorsMap.put(6, Color.argb(128, 222, 215, 10));
		polygonColorsMap.put(7, Color.argb(128, 222, 137, 10));
		polygonColorsMap.put(8, Color.argb(128, 222, 10, 10));
		polygonColorsMap.put(9, Color.argb(128, 255, 153, 255));

		for (int i = 0; i < 10; i++) {
			List<Integer> color = new ArrayList<Integer>();
			for (int y = 0; y < 4; y++) {
				if (y == 0) { // if alpha
					color.add((int) (0.5 * rand.nextInt(99) + 99));
				} else {
					color.add(rand.nextInt(255));
				}
			}
		}

		// Gets the MapView from the XML layout and creates it; a view made again after its old one
		// was destroyed brings a new MapView.
		mapView = (MapView) rootView.findViewById(R.id.mapView);
		// MapView must get onCreate before getMapAsync; the lifecycle overrides below forward the
		// remaining calls.
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(MapboxMap mapboxMap) {
				// Runs once the map has loaded, so annotations are never added to a map that is
				// not ready.
				renderMapUI(mapboxMap);
			}
		});
		
		return rootView;
	}

	/**
	 * Centres the camera on a country default, then draws one polygon and marker per route with
	 * waypoints and refits the camera to all waypoints.
	 */
	private void renderMapUI(final MapboxMap mapboxMap) {
		// create a default geographic point object for camera position

		if (Constants.country.equals(Constants.Country.MY)){
			// The first animation is replaced by the bounds animation at the end whenever any
			// waypoint exists.
			LatLng geographicPoint = new LatLng(4, 102.500000);
			mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(geographicPoint, 6.5f));
		} else if (Constants.country.equals(Constants.Country.ID)){
			LatLng geographicPoint = new LatLng(-6.1744444, 106.8294444);
			mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(geographicPoint, 6.5f));
		} else {
            // Default: SG
            LatLng geographicPoint = new LatLng(1.35008340, 103.81508380);
            mapboxMap.animateCamera(CameraUpdateFactory
                    .newLatLngZoom(geographicPoint, 10.5f));
        }

		// Get all way points for each route .. retrieve all route first
		for (Route route : routesList) {
			// Every route is indexed for marker lookups before the jobs check, so routes with -1
			// jobs are in the map but have no waypoints.
			routeListMap.put(route.getId(), route);
			// A jobs count of -1 excludes the route from drawing and from hit testing.
			if (route.getJobsAvailable() != -1) {
				List<Waypoint> tempWaypointArr = DatabaseManager.getAllWayPointsByRouteId(route.getId());
				routeMaps.put(route.getId(), tempWaypointArr);
			}
		}

		// With no routes holding waypoints, nothing is drawn and the camera stays at the country
		// default.
		if (!routeMaps.isEmpty()) {
			// Index into polygonColorsMap, advanced once per drawn route.
			int counter = 0;
			//arrange routeList based on DESC
			Collections.sort(routesList, new Comparator<Route>() {
				@Override
				public int compare(Route lhs, Route rhs) {
					// Sorts by id descending: ids 3, 7, 5 become 7, 5, 3, so colours are handed
					// out in that order.
					return lhs.getId() > rhs.getId() ? -1
							: (lhs.getId() < rhs.getId() ) ? 1
							: 0;
				}
			});

			// extend the latlngBound to the map to housed all the points
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			boolean hasLatLng = false;
			for (Route route : routesList) {
				// Wraps the colour index so it stays in 0 to 9: the eleventh drawn route gets
				// colour 0 again.
				if (counter > 9)
					counter = 0;
				List<LatLng> tempPoints = new ArrayList<LatLng>();
				// Routes skipped here do not advance the counter, so colours follow drawn routes
				// only.
				if (routeMaps.containsKey(route.getId()) && routeMaps.get(route.getId()) != null) {
					for (Waypoint waypoint : routeMaps.get(route.getId())) {
						LatLng tempLatLng = new LatLng(waypoint.getLatitude(),waypoint.getLongitude());
						tempPoints.add(tempLatLng);
						builder.include(tempLatLng);
						hasLatLng = true;
					}
					// Averages the raw waypoints, not the hull, so the marker sits nearer where
					// waypoints cluster.
					LatLng centroid = findPolygonCentroid(tempPoints);
					// build polygon = waypoints
					List<LatLng> convexHull = ConvexHullUtil.getConvexHull(tempPoints);
					routeConvexMap.put(route.getId(), convexHull);
					// The post-increment gives this route the current colour and moves the index
					// on for the next one.
					drawPolygon(convexHull, mapboxMap, counter++, route.getId());
					// Label is drawn with padding 2 and text size 10.
					setMarker(mapboxMap, centroid, route.getId(), 2, 10);
				}
			}
			// Bounds are built only when at least one point was included; padding is 20.
			if (hasLatLng) {
				mapboxMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 20));
			}
		}
	}

	/**
	 * Returns the plain mean of latitudes and longitudes; for (0,0), (0,2), (2,2) it gives (0.667,
	 * 1.333). With an empty list both sums are 0.0 divided by 0, so each coordinate is NaN.
	 */
	private LatLng findPolygonCentroid(List<LatLng> points) {
        Double[] centroid = new Double[] { 0.0, 0.0 };
        for (int i = 0; i < points.size(); i++) {
            centroid[0] += points.get(i).getLatitude();
            centroid[1] += points.get(i).getLongitude();
        }
        int totalPoints = points.size();
        centroid[0] = centroid[0] / totalPoints;
        centroid[1] = centroid[1] / totalPoints;
        return new LatLng(centroid[0], centroid[1]);
    }

	/**
	 * Latitudes in list order, used as the x values of the hit test.
	 */
	private Double[] getVertxArr(List<LatLng> points) {
		Double vertx[] = new Double[points.size()];
		for (int i = 0; i < points.size(); i++) {
			vertx[i] = points.get(i).getLatitude();
		}
		return vertx;
	}

	/**
	 * Longitudes in list order, used as the y values of the hit test, so x and y stay paired by
	 * index with getVertxArr.
	 */
	private Double[] getVertyArr(List<LatLng> points) {
		Double verty[] = new Double[points.size()];
		for (int i = 0; i < points.size(); i++) {
			verty[i] = points.get(i).getLongitude();
		}
		return verty;
	}

	// Ray casting point-in-polygon test: toggles on every edge crossed
	private boolean polygonHitOrMiss(int nvert, Double[] vertx, Double[] verty, Double testx, Double testy) {
		int i, j, c = 0;
		// Pairs each vertex i with the previous one j, starting with the last and first, so the
		// closing edge is tested too. Example: square vertices (0,0), (0,2), (2,2), (2,0) and test
		// point (1,1); only edges (0,2)-(0,0) and (2,0)-(2,2) straddle y=1, their crossings are at
		// x=0 and x=2, and only 1 < 2 counts, so c flips once and the point is inside.
		for (i = 0, j = nvert - 1; i < nvert; j = i++) {
			// The first test keeps only edges whose ends lie on opposite sides of testy, which
			// also keeps the division from seeing equal y values.
			if (((verty[i] > testy) != (verty[j] > testy)) &&
					(testx < (vertx[j] - vertx[i]) * (testy - verty[i]) / (verty[j] - verty[i]) + vertx[i]))
				if (c == 0) {
					c = 1;
				} else {
            		c = 0;
				}
		}
		return c != 0;
	}

	/**
	 * Adds one filled polygon in the colour at index counter, then sets the map click listener.
	 */
	private void drawPolygon(List<LatLng> points, final MapboxMap mapBoxMap, int counter, long routeId){
		PolygonOptions options = new PolygonOptions().fillColor(polygonColorsMap.get(counter)).strokeColor(Color.BLACK);
		for (int i = 0; i < points.size(); i++) {
			options.add(points.get(i));
		}
		mapBoxMap.addPolygon(options);

		// The listener tests every route in routesList against its stored hull, not just the
		// polygon drawn in this call.
		mapBoxMap.setOnMapClickListener(new MapboxMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				for (Route route : routesList) {
					if (routeConvexMap.get(route.getId()) != null) {
						List<LatLng> tempConvexHulls = routeConvexMap.get(route.getId());
						Double[] vertx = getVertxArr(tempConvexHulls);
						Double[] verty = getVertyArr(tempConvexHulls);
						final boolean hitOrMiss = polygonHitOrMiss(tempConvexHulls.size(), vertx, verty, latLng.getLatitude(), latLng.getLongitude());
						// Tapping the already selected route does nothing, so its outline and
						// panel are not rebuilt.
						if (hitOrMiss && selectedRoute != route.getId()) {
							// trigger redirect
                            onRoutePolygonClicked(route);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Outlines the route in red once the map is ready and, right away, fills the details panel
	 * with its parcel buttons and comments.
	 */
	public void onRoutePolygonClicked(final Route route) {
		mapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(MapboxMap mapboxMap) {
				// set the route selected
				for (Polyline polyline : mapboxMap.getPolylines()){
					mapboxMap.removePolyline(polyline);
				}

				long routeId = route.getId();
				List<LatLng> selectedConvexHulls = routeConvexMap.get(routeId);
				PolylineOptions newPolyline = new PolylineOptions().addAll(selectedConvexHulls)
						.color(Color.RED).width(3);
				// Appending the first hull point closes the outline; a polyline is not closed on
				// its own.
				if (selectedConvexHulls.size() > 0)
					newPolyline.add(selectedConvexHulls.get(0));
				mapboxMap.addPolyline(newPolyline);
				// Set inside the map callback, so a parcel button pressed before the map is ready
				// still uses the earlier route.
				selectedRoute = routeId;
			}
		});

		TextView routeLabel = (TextView) rootView.findViewById(R.id.routeLabel);
		Button mediumRouteButton = (Button)rootView.findViewById(R.id.mediumRouteButton);
		Button largeRouteButton = (Button)rootView.findViewById(R.id.largeRouteButton);
		Button smallRouteButton = (Button)rootView.findViewById(R.id.smallRouteButton);
		TextView routeCommentView = (TextView)rootView.findViewById(R.id.route_comments);

		// Thresholds mean a button shows only if the route has at least its parcel count: 12 jobs
		// shows small and medium but hides large.
		if (route.getJobsAvailable() > 4) {
			smallRouteButton.setVisibility(View.VISIBLE);
			smallRouteButton.setOnClickListener(smallRouteSelectionHandler);
		} else {
			smallRouteButton.setVisibility(View.GONE);
		}

		if (route.getJobsAvailable() > 9) {
			mediumRouteButton.setVisibility(View.VISIBLE);
			mediumRouteButton.setOnClickListener(mediumRouteSelectionHandler);
		} else {
			mediumRouteButton.setVisibility(View.GONE);
		}

		if (route.getJobsAvailable() > 14) {
			largeRouteButton.setVisibility(View.VISIBLE);
			largeRouteButton.setOnClickListener(largeRouteSelectionHandler);
		} else {
			largeRouteButton.setVisibility(View.GONE);
		}

		RelativeLayout defaultLayout = (RelativeLayout) rootView.findViewById(R.id.route_details_default);
		RelativeLayout detailsLayout = (RelativeLayout) rootView.findViewById(R.id.route_details_layout);

		// Swaps the hint panel for the details panel; update() swaps them back.
		defaultLayout.setVisibility(View.GONE);
		detailsLayout.setVisibility(View.VISIBLE);
		routeLabel.setText(getResources().getText(R.string.how_many_parcels_to_claim));

		String routeComments = route.getComments();

		// The literal text "null" is treated like a missing comment and shown as not available in
		// grey.
		if (routeComments == null || routeComments.equals("null") || routeComments.isEmpty()) {
			routeCommentView.setText(getResources().getString(R.string.not_available));
			routeCommentView.setTextColor(Color.GRAY);
		} else {
			routeCommentView.setText(route.getComments());
			routeCommentView.setTextColor(getResources().getColor(R.color.black));
		}
	}
	
	/**
	 * Adds a text marker labelled with the route id and opens the route details when clicked
	 */
	private void setMarker(final MapboxMap mapboxMap, LatLng location, long routeId, 
			int padding, int fontSize) {
		// Without a map or position no marker is added and the click listener is left unchanged.
		if (mapboxMap != null && location != null){
			final String labelRoute = String.valueOf(routeId);

			TextView textView = new TextView(getActivity());
			textView.setText(labelRoute);
			textView.setTextSize(fontSize);
			Paint paintText = textView.getPaint();
			Rect boundsText = new Rect();
			// Text bounds are measured before the bitmap is made so the bitmap fits the label.
			paintText.getTextBounds(labelRoute, 0, textView.length(), boundsText);
			paintText.setTextAlign(Paint.Align.CENTER);
			Bitmap.Config conf = Bitmap.Config.ARGB_8888;
			// Bitmap is the text bounds plus padding on every side: a 20 by 10 label with padding
			// 2 gives 24 by 14.
			Bitmap bmpText = Bitmap.createBitmap(boundsText.width() + (padding * 2), 
					(boundsText.height() + (padding * 2)), conf);
			Canvas canvasText = new Canvas(bmpText);
			paintText.setColor(Color.BLACK);

			// With centre alignment x is the bitmap's middle, and the baseline sits padding pixels
			// above the bottom edge.
			canvasText.drawText(labelRoute, canvasText.getWidth() / 2, canvasText.getHeight() - padding, paintText);

			Icon newIcon = IconFactory.getInstance(getActivity()).fromBitmap(bmpText);
			MarkerOptions markerOptions = new MarkerOptions()
					.position(location)
					.title(labelRoute)
					.icon(newIcon);
			mapboxMap.addMarker(markerOptions);

			// One listener serves all markers; it finds the route by parsing the title, which
			// holds the route id.
			mapboxMap.setOnMarkerClickListener(new MapboxMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					Route routeClicked = routeListMap.get(Long.parseLong(marker.getTitle()));
					onRoutePolygonClicked(routeClicked);
					// Returning true marks the marker click as handled.
					return true;
				}
			});
		}
	}

	/**
	 * Asks for confirmation before claiming; the dialog cannot be dismissed by tapping outside or
	 * by back, only by its buttons.
	 */
	private void claimRoute(final long routeId, final int parcelSize) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
 		// The message shows the routeId and parcel count passed in.
 		builder.setMessage(getResources().getString(R.string.claim_route_dialog) + " " + routeId + " with " + parcelSize + " parcel(s) ?")
					.setCancelable(false)
					.setPositiveButton(
							getResources().getString(R.string.ok_button),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {
									Activity activity = getActivity();
									// The claim runs only when the host is a
									// RouteListTabsActivity; for any other host OK just closes the
									// dialog.
									if (activity instanceof RouteListTabsActivity) {
										((RouteListTabsActivity) activity).claimRoute(selectedRoute, parcelSize);
									}
								}
							})
					.setNegativeButton(
							"Cancel",
							null);
 		AlertDialog alert = builder.create();
		alert.show();
	}

 	/**
 	 * Posts a claim for selectedRoute on a background thread, then reports the server's answer on
 	 * the UI thread.
 	 */
 	private void claimRouteApi(final int parcelSize) {
         Thread claimRouteApiThread = new Thread(new Runnable() {
             public void run() {
                 // When no driver_id preference exists, no request is sent and nothing is shown.
                 Preference preference = DatabaseManager.getPreferenceByKey("driver_id");
                 if (preference != null) {
                     // The stored value must be a decimal integer or parseInt throws on the
                     // background thread.
                     int driverId = Integer.parseInt(preference.getValue());

                     JSONObject jsonObject = new JSONObject();
                     try {
                         jsonObject.put("resupplyRouteId", selectedRoute);
                         jsonObject.put("claim", parcelSize);
                     } catch (JSONException e) {
                         e.printStackTrace();
                     }
                     // Positional arguments for accessWeldadexEngine: operation code, driver id,
                     // route id, an empty slot, then the JSON body.
                     String[] params = new String[5];
                     params[0] = Integer.toString(WeldadexAPI.POST_CLAIM_ROUTE);
                     params[1] = Integer.toString(driverId);
                     params[2] = Long.toString(selectedRoute);
                     params[3] = null;
                     // assigning the jsonObject into array params
                     params[4] = jsonObject.toString();
                     final WeldadexAPIResponse response = WeldadexAPI.accessWeldadexEngine(params);
                     // The answer is shown on the UI thread, where dialogs and the sync task must start.
                     getActivity().runOnUiThread(new Runnable() {
                         public void run() {
                             // On 200 the user is told and the host activity is asked to sync.
                             if (response.getCode() == HttpURLConnection.HTTP_OK) {
                                 Utils.toast(getActivity(), "Route " + selectedRoute + " added to Your Route successfully.", Toast.LENGTH_LONG);
                                 Activity activity = getActivity();
                                 if (activity instanceof RouteListTabsActivity) {
                                     ((RouteListTabsActivity) activity).forceSync();
                                 }
                             } else if (response.getCode() == HttpURLConnection.HTTP_INTERNAL_ERROR ) {
                                 // On 500 the server's errorMessage is appended; if the body is
                                 // not JSON with that key, the message stays without detail.
                                 String msg = "Failed to claim Route " + selectedRoute + ".\n";
                                 try {
                                     JSONObject resObj = new JSONObject(response.getBody());
                                     msg += resObj.getString("errorMessage");
                                 } catch (JSONException e) {
                                     e.printStackTrace();
                                 }
                                 Utils.toast(getActivity(), msg, Toast.LENGTH_SHORT);
                                 Activity activity = getActivity();
                                 if (activity instanceof RouteListTabsActivity) {
                                     ((RouteListTabsActivity) activity).forceSync();
                                 }
                             } else {
                                 // Any other status shows a blocking dialog with the raw response
                                 // body, when there is one.
                                 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                 String msg = "Failed to claim Route " + selectedRoute + "\n";
                                 if (response.getBody() != null && !response.getBody().isEmpty()) {
                                     msg += response.getBody();
                                 }
                                 builder.setMessage(msg)
                                         .setCancelable(false)
                                         .setPositiveButton(
                                                 getResources().getString(R.string.ok_button),
                                                 null);
                                 AlertDialog alert = builder.create();
                                 alert.show();
                             }
                         }
                     });
                 }
             }
         }, "api_call_claim_route");
         claimRouteApiThread.start();
     }

	@Override
	public void update() {
		// The list is cleared and refilled in place rather than replaced.
		if (routesList != null) {
			routesList.clear();
		}
		routesList.addAll(DatabaseManager.getAllCDSRoutes());
		// Waypoints and hulls are gathered again, so a route whose jobs became unavailable (-1)
		// is neither drawn nor clickable.
		routeMaps.clear();
		routeConvexMap.clear();
    	// Falls back to the layout's MapView when this is called before onCreateView has set the
    	// field.
    	if (mapView == null) {
        	// Gets the MapView from the XML layout and creates it
            mapView = (MapView) rootView.findViewById(R.id.mapView);
        }

		final RelativeLayout routeDetailsLayout = (RelativeLayout) rootView.findViewById(R.id.route_details_layout);

		// The details panel is hidden and the selection cleared because the route shown in it may
		// no longer exist after the reload; the hint shows again until a route is tapped.
		routeDetailsLayout.setVisibility(View.GONE);
		rootView.findViewById(R.id.route_details_default).setVisibility(View.VISIBLE);
		selectedRoute = 0;

		mapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(MapboxMap mapboxMap) {
				// All annotations are cleared before drawing again so reloaded routes are not
				// stacked on the old ones.
				mapboxMap.removeAnnotations();
				renderMapUI(mapboxMap);
			}
		});

	}

	@SuppressWarnings("unused")
	private boolean isGooglePlayWorking() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		return (resultCode == com.google.android.gms.common.ConnectionResult.SUCCESS);
	}

	/**
	 * Defines what happens to the map when life cycles happen on the base
	 * activity
	 */
	/*
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// MapView needs each of these lifecycle calls forwarded to keep its rendering in step with
		// the fragment.
		mapView.onResume();
	}

	/*
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	/*
	 * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets the MapView save its camera state in the same bundle that onCreateView later passes
		// back to mapView.onCreate.
		mapView.onSaveInstanceState(outState);
	}

	/*
	 * @see android.support.v4.app.Fragment#onLowMemory()
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees the MapView when the fragment is destroyed; a new view brings a new MapView.
		mapView.onDestroy();
	}
}
