/*
 * Loads the CDS routes from the local database and splits them into two lists: a driver id of -1
 * marks an open route, and any other id a claimed one. Each list has its own adapter, and update()
 * clears and refills those same list objects so the adapters stay bound to them. Tapping an open
 * row records its position and opens the sliding drawer. The view and claim buttons then act on
 * that recorded route through the shared clickedRoute and routeId fields. claimRouteApi posts a
 * claim on a worker thread and reports the result on the UI thread.
 */
package weldadex.driverapp.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import weldadex.driverapp.R;
import weldadex.driverapp.activity.UpdatableFragment;
import weldadex.driverapp.adapter.RouteListAdapter;
import weldadex.driverapp.api.WeldadexAPI;
import weldadex.driverapp.dao.DatabaseManager;
import weldadex.driverapp.model.WeldadexAPIResponse;
import weldadex.driverapp.model.Preference;
import weldadex.driverapp.model.Route;

import org.json.JSONObject;

public class OpenRoutesListFragment extends Fragment implements UpdatableFragment {

	/**
	 * These two lists back the two adapters, so they are only ever cleared and refilled, never
	 * replaced.
	 */
	private List<Route> claimedRoutes = new ArrayList<Route>();
	private List<Route> openRoutes = new ArrayList<Route>();
	/**
	 * Holds the list returned by getAllCDSRoutes. update() clears it and calls addAll on it, so it
	 * must be a modifiable list and must already have been assigned in onCreateView.
	 */
	private List<Route> routes;
	private RouteListAdapter routeListAdapter;
	private SlidingDrawer slidingDrawer;
	private RouteListAdapter routeListAdapterClaimedRoutes;
	private int clickedRoute = -1;
	/**
	 * Set by viewRoute() or claimRoute() from the selected row, and read later by the claim
	 * thread, so it names the route chosen most recently.
	 */
	private long routeId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_open_routes_list, container, false);
		// Any exception while loading or wiring up the views is printed, and the inflated view is
		// still returned, possibly without adapters or listeners.
		try {
			routes = DatabaseManager.getAllCDSRoutes();
			for (Route route: routes) {
				// For example, routes with driver ids -1, 7 and -1 give two open routes and one
				// claimed route.
				if (route.getDriverId() != -1) {
					claimedRoutes.add(route);
				} else {
					openRoutes.add(route);
				}
			}
			
			// The adapter is handed openRoutes itself, so later edits to that list appear after
			// notifyDataSetChanged().
			routeListAdapter = new RouteListAdapter(getActivity(), openRoutes);			
			
			// sliding drawer
			slidingDrawer = (SlidingDrawer) rootView.findViewById(R.id.sliding_drawer);
			
			TextView emptyText = (TextView)rootView.findViewById(R.id.routes_not_found);
			ListView listView = (ListView) rootView.findViewById(R.id.list_routes);
			listView.setAdapter(routeListAdapter);
			listView.setEmptyView(emptyText);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				public void onItemClick(AdapterView<?> list, View view, int position, long id) {
					// This is a position in openRoutes. viewRoute() and claimRoute() both read it,
					// and it is -1 until a row is tapped and again once update() reloads the list.
					clickedRoute = position;
					// The route label lives in the drawer in the fragment layout, not in the
					// tapped row, so it is found through rootView.
					TextView routeIdText = (TextView) rootView.findViewById(R.id.sliding_route_id);
					routeIdText.setText("Route " + openRoutes.get(clickedRoute).getId());
					
					slidingDrawer.animateOpen();
				}
			});
			
			
			
			routeListAdapterClaimedRoutes = new RouteListAdapter(getActivity(), claimedRoutes);
			TextView claimedRoutesEmptyText = (TextView)rootView.findViewById(R.id.claimed_routes_not_found);
			ListView listViewClaimedRoutes = (ListView) rootView.findViewById(R.id.list_claimed_routes);
			listViewClaimedRoutes.setAdapter(routeListAdapterClaimedRoutes);
			listViewClaimedRoutes.setEmptyView(claimedRoutesEmptyText);
			
			Button viewRouteButton = (Button) rootView.findViewById(R.id.button_view_route);
			Button claimRouteButton = (Button) rootView.findViewById(R.id.button_claim_route);
			
			viewRouteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewRoute();
				}
			});
			
			claimRouteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					claimRoute();
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rootView;
	}
	
	private void viewRoute() {
		// No row has been selected since the view was built or since the last update(), so there
		// is nothing to act on.
		if (clickedRoute < 0) {
			return;
		}
		
		routeId = openRoutes.get(clickedRoute).getId();
		
		// A dialog appears here only when the route has zero waypoints. For any other count this
		// method just records routeId.
		if (openRoutes.get(clickedRoute).getWaypointCount() == 0){
						
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder
			.setMessage(R.string.no_assigned_waypoint)
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			
			AlertDialog alert = builder.create();
			alert.show();
			
		}
		
	}
	
	private void claimRoute() {
		if (clickedRoute < 0) {
			return;
		}
		
		routeId = openRoutes.get(clickedRoute).getId();
				
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder
		.setMessage(R.string.claim_route_dialog)
		.setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		})
		.setNegativeButton("Cancel", null);
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void claimRouteApi() {
		
		// The network call runs on a named worker thread so that it does not block the UI thread.
		Thread api_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Preference p = DatabaseManager.getPreferenceByKey("driver_id");
				// With no driver_id preference stored, nothing is sent and no dialog appears. A
				// value that is not an integer makes parseInt throw NumberFormatException on this
				// worker thread.
				if (p != null) {
					int driverID = Integer.parseInt(p.getValue());

					JSONObject jsonObject = new JSONObject();

					// Parameter order is fixed: the claim call, the driver id, the route id, null, and an
					// empty JSON object, which serialises as "{}".
					String[] params = { Integer.toString(WeldadexAPI.POST_CLAIM_ROUTE), 
										Integer.toString(driverID), 
										Long.toString(routeId), 
										null, 
										jsonObject.toString() };
					final WeldadexAPIResponse response = WeldadexAPI.accessWeldadexEngine(params);
					// The answer is shown on the UI thread, the only one that may show a dialog.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder;
							AlertDialog alert;
							// Only HTTP 200 counts as success. Any other code, such as 201 or 500,
							// shows the failure message.
							if (response.getCode() == HttpURLConnection.HTTP_OK) {
								builder = new AlertDialog.Builder(getActivity());
								builder
								.setMessage("Route " + routeId + " added to Your Route successfully.")
								.setCancelable(false)
								.setPositiveButton("OK", null);
						
								alert = builder.create();
								alert.show();
							} else {
								builder = new AlertDialog.Builder(getActivity());
								builder
								.setMessage("Failed to claim Route " + routeId)
								.setCancelable(false)
								.setPositiveButton("OK", null);
						
								alert = builder.create();
								alert.show();
							}
						}
					});
				}
			}
		}, "api_call_claim_route");
		
		api_thread.start();
	}

	@Override
	public void update() {
		// Update list
		clearListIfNotNull(routes);
		// The lists are emptied in place because the adapters hold these exact objects. Old row
		// positions no longer match the reloaded data.
		clearListIfNotNull(claimedRoutes);
		clearListIfNotNull(openRoutes);
		clickedRoute = -1;
		
		// Reloads from the database and splits the routes again with the same driver id -1 rule
		// used in onCreateView.
		routes.addAll(DatabaseManager.getAllCDSRoutes()) ;
		for (Route route: routes) {
			if (route.getDriverId() != -1) {
				claimedRoutes.add(route);
			} else {
				openRoutes.add(route);
			}
		}
		// Both adapters must be notified, or their ListViews keep drawing rows from the emptied
		// lists.
		routeListAdapter.notifyDataSetChanged();
		routeListAdapterClaimedRoutes.notifyDataSetChanged();
	}

	/**
	 * The parameter shadows the routes field. The helper clears whichever list it is given and
	 * skips a null one.
	 */
	private void clearListIfNotNull(List<Route> routes) {
		if (routes != null) {
			routes.clear();
		}
	}
	
}
