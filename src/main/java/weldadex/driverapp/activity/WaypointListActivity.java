/*
 * Shows the current route's waypoints in a list and sends taps, menu actions and application-level
 * notices on to other screens or dialogs. onCreate reads the route id and the out-bound flag from
 * stored preferences. renderWaypoints loads that route's rows into the shared waypoints list,
 * which the adapter, the filter and sort tasks and the tap handler all read and change. A tap
 * first goes through a server check on a worker thread until the route is known to be out-bounded;
 * only then does it open a details or reservation screen. While the screen is resumed, a
 * shared-preference listener and the application's pending flags trigger reloads and the reminder
 * and message dialogs.
 */
package weldadex.driverapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import weldadex.driverapp.NVDriverApplication;
import weldadex.driverapp.NVDriverApplication.ActivityType;
import weldadex.driverapp.R;
import weldadex.driverapp.adapter.WaypointListAdapter;
import weldadex.driverapp.api.WeldadexAPI;
import weldadex.driverapp.dao.DatabaseManager;
import weldadex.driverapp.model.Location;
import weldadex.driverapp.model.Message;
import weldadex.driverapp.model.WeldadexAPIResponse;
import weldadex.driverapp.model.Preference;
import weldadex.driverapp.model.Waypoint;
import weldadex.driverapp.utils.Utils;
import weldadex.driverapp.service.AlarmReceiver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * refreshUI, reminderUI and showMessage are the IRefreshActivity callbacks, and onResume also
 * calls them itself when the application holds pending state. The screen registers itself with the
 * application as the active WAYPOINT_LIST activity.
 */
public class WaypointListActivity extends Activity implements IRefreshActivity {

	public static final String WAYPOINT_TYPE_RESERVATION = "RESERVATION";
	private static final boolean isDevMode = false;

	public static final int WAYPOINT_COLOUR_NORMAL = 0;
	public static final int WAYPOINT_COLOUR_VAN_INBOUNDED = 1;
	public static final int WAYPOINT_COLOUR_RETURN_PICKUP = 2;
	public static final int WAYPOINT_COLOUR_C2C = 3;

	/**
	 * Both request codes lead to the same full reload in onActivityResult, and only when the
	 * result is RESULT_OK.
	 */
	private static final int START_MAP_ACTIVITY_CODE = 1;
	private static final int START_DETAILS_ACTIVITY_CODE = 2;
	
	/**
	 * This key lives in the default shared preferences. When it is true, onResume or the listener
	 * reloads the list from the database and writes it back to false.
	 */
	public static final String IS_WAYPOINT_SYNC = "isSync";

	private ListView waypointListView;
	/**
	 * The adapter holds this same instance. Every reload therefore clears and refills it instead
	 * of reassigning it, so notifyDataSetChanged shows the new rows.
	 */
	private List<Waypoint> waypoints = new ArrayList<Waypoint>();
	private List<Waypoint> waypointsReminder = new ArrayList<Waypoint>();
	private WaypointListAdapter waypointListAdapter;

	private String routeId;
	private Menu menu;
	private SharedPreferences prefs;
	private OnSharedPreferenceChangeListener prefsListener;

	/**
	 * SortingTask flips this flag only after it succeeds. The flag decides both the next sort
	 * direction and the sort menu item's title.
	 */
	private boolean isSortedByDistance = false;

	/**
	 * The scroll position and offset are saved in onPause and restored in onResume. Both are 0
	 * until the first pause, which restores to the top of the list.
	 */
	private int scrollIndex = 0;
	private int scrollTopPadding = 0;
	/**
	 * This holds the preference's text. Boolean.valueOf treats only "true", in any case, as true,
	 * and treats null as false.
	 */
	private String isOutBoundedRoute;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.waypoint_list);
		((NVDriverApplication) getApplication()).startServices();

		// The route_id preference must exist here, because its value is read without a null check.
		Preference routeIdPref = DatabaseManager
				.getPreferenceByKey("route_id");
		routeId = routeIdPref.getValue();
		
		Preference isOutBoundedRoutePref = DatabaseManager
				.getPreferenceByKey("is_out_bounded_route");
		isOutBoundedRoute = isOutBoundedRoutePref.getValue();

		// The pending flag is cleared after the dialog is shown. Otherwise the onResume that
		// follows onCreate would call refreshUI and show a second dialog.
		if (((NVDriverApplication) this.getApplication())
				.isPendingRefreshUI()) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);
			alertDialogBuilder
					.setMessage(R.string.routes_updated_message)
					.setCancelable(false)
					.setPositiveButton(
							this.getResources()
									.getString(R.string.ok_button),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {
								}
							});

			AlertDialog alert = alertDialogBuilder.create();
			if (!alert.isShowing()) {
				alert.show();
			}
			((NVDriverApplication) this.getApplication())
					.setIsPendingRefreshUI(false);
		}
		// render the waypoints list
		renderWaypoints();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (((NVDriverApplication) this.getApplication())
				.isPendingRefreshUI()) {
			refreshUI();
		}
		// A non-empty list of pending reminders from the application opens the reminder dialog for
		// those waypoints.
		if(!((NVDriverApplication) this.getApplication())
				.isPendingWaypointsReminder().isEmpty())
		{
			reminderUI(((NVDriverApplication) this.getApplication())
					.isPendingWaypointsReminder());
		}

		if (((NVDriverApplication) this.getApplication())
				.isPendingMessage() != null) {
			showMessage(((NVDriverApplication) this.getApplication())
					.isPendingMessage());
		}

		// Example: a pause at first visible row 12 with that row's top at -30 restores the list to
		// row 12, shifted up 30 pixels.
		waypointListView.setSelectionFromTop(scrollIndex, scrollTopPadding);

		((NVDriverApplication) this.getApplication())
				.setActiveActivity(ActivityType.WAYPOINT_LIST, this);

		// prefs is set in renderWaypointListAdapter, so onResume relies on renderWaypoints having
		// found rows during onCreate.
		boolean isSyncWaypoint = prefs.getBoolean(IS_WAYPOINT_SYNC, false);
		if (isSyncWaypoint) {
			// The reload and the reset to false both happen before the listener is registered
			// below, so this reset does not reach the listener.
			updateData();

			Editor prefsEditor = prefs.edit();
			prefsEditor.putBoolean(IS_WAYPOINT_SYNC, false);
			prefsEditor.commit();
		}
		// The listener is registered here and removed in onPause, so preference-driven reloads
		// happen only while the screen is in the foreground.
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);
	}

	@Override
	public void onPause() {
		super.onPause();

		this.scrollIndex = waypointListView.getFirstVisiblePosition();
		View v = waypointListView.getChildAt(0);
		// The offset is the first child's top minus the list's top padding. With no child, for an
		// empty list, it is 0.
		scrollTopPadding = (v == null) ? 0 : v.getTop()
				- waypointListView.getPaddingTop();

		prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
	}

	@Override
	public void onStop() {
		// The registration is removed here and set again in onResume, so it exists only between
		// those two calls.
		super.onStop();
		((NVDriverApplication) this.getApplication())
				.removeActiveActivity(ActivityType.WAYPOINT_LIST);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The title is the route label, a space, and the route id.
		getActionBar().setTitle(
				getResources().getString(R.string.route_id_subtitle) + " "
						+ routeId);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.waypoint_list, menu);
		// The menu is kept so that SortingTask can retitle the sort item after it runs.
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSyncPreference = false;
		switch (item.getItemId()) {
		case R.id.action_view_message:
			inboxMessage();
			break;
		case R.id.action_complete_route:
			// The route id is read again before the check. Any waypoint still waiting to sync
			// blocks the move to the route list; otherwise the route list opens and this screen
			// finishes.
			routeId = DatabaseManager.getPreferenceByKey("route_id").getValue();
			isSyncPreference = DatabaseManager.getAllWaypointsToSync().size() > 0;
			if (isSyncPreference) {
				Toast.makeText(WaypointListActivity.this,
						"Pending route synchronization", Toast.LENGTH_LONG).show();
			}
			else
			{
				Intent startIntent = new Intent(
					"weldadex.driverapp.RouteList");
				startActivity(startIntent);
				finish();
			}
			break;
		case R.id.action_sort_waypoints:
			// Each run toggles between distance order and stored order.
			new SortingTask(this).execute();
			break;
		case R.id.action_show_map:
			renderWaypointsMapActivity();
			break;
		case R.id.action_show_pending:
		// The four filter items share one task, which chooses its query from the item id.
		case R.id.action_show_non_inbounded:
		case R.id.action_show_completed:
		case R.id.action_show_all:
			new FilterWaypoints(item.getItemId(), this).execute();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Prevent users from using the 'Back' key
	 */
	@Override
	public void onBackPressed() {
		// Disabled
	}

	/**
	 * If the route has no rows (a null result), the screen goes back to the route list and
	 * finishes. Otherwise it refills the list, builds a new adapter and sets the tap handler.
	 */
	private void renderWaypoints() {
		List<Waypoint> waypointsDB = DatabaseManager
				.getAllWayPointsByRouteId(Long.parseLong(this.routeId));
		if (waypointsDB == null) {
			startActivity(new Intent("weldadex.driverapp.RouteList"));
			finish();
		} else {
			waypoints.clear();
			waypoints.addAll(waypointsDB);
			// Passing false computes each row's distance for display but keeps the database order.
			// Reordering happens only from the sort menu item.
			sortWaypointsByDistanceAway(false);
			this.renderWaypointListAdapter();

			waypointListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int idx, long id) {
					// A tap's idx is a position in waypoints, because the adapter is backed by
					// that list. Until the flag reads true, every tap goes to the server check
					// first.
					if(!Boolean.valueOf(isOutBoundedRoute)){
						chkOutBoundedRoute(routeId, idx);
					}else{
						if (waypoints.get(idx).getWaypointType()
								.equalsIgnoreCase(WAYPOINT_TYPE_RESERVATION)) {
							renderShipperReservation(idx);
						} else {
							renderWaypointDetails(idx);
						}
					}
					
				}
			});
			((NVDriverApplication) this.getApplication())
					.setActiveActivity(ActivityType.WAYPOINT_LIST, this);
		}
	}

	/**
	 * This runs on every renderWaypoints call. Each run replaces the adapter and the listener
	 * object, but the list, the view and the preferences stay the same.
	 */
	public void renderWaypointListAdapter() {
		// Update the list view adapter
		waypointListAdapter = new WaypointListAdapter(getBaseContext(),
				waypoints);
		waypointListView = (ListView) this
				.findViewById(R.id.list_waypoints);
		if (waypoints == null) {
			this.renderWaypoints();
		}
		waypointListView.setAdapter(waypointListAdapter);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		this.registerPrefsListener();
	}

	/**
	 * This only builds the listener. onResume registers it.
	 */
	private void registerPrefsListener() {
		prefsListener = new OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs,
					String key) {
				// The changed key is read as a boolean that defaults to false, so any changed key
				// whose value is true triggers a reload. The reset to false fires this listener
				// again, but it then reads false and stops.
				boolean isSyncWaypoint = prefs.getBoolean(key, false);
				if (isSyncWaypoint) {
					updateData();

					Editor prefsEditor = prefs.edit();
					prefsEditor.putBoolean(IS_WAYPOINT_SYNC, false);
					prefsEditor.commit();
				}
			}
		};
	}

	/**
	 * Unlike renderWaypoints, this keeps the adapter and the tap handler and does not recompute
	 * distances. A null result still sends the screen back to the route list.
	 */
	private void updateData() {
		List<Waypoint> waypointsDB = DatabaseManager
				.getAllWayPointsByRouteId(Long.parseLong(this.routeId));
		if (waypointsDB == null) {
			startActivity(new Intent("weldadex.driverapp.RouteList"));
			finish();
		} else {
			waypoints.clear();
			waypoints.addAll(waypointsDB);
			waypointListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void refreshUI() {
		AlertDialog.Builder
		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
		.setMessage(
				R.string.routes_updated_message)
				.setCancelable(false)
				.setPositiveButton(
						this.getResources()
						.getString(R.string.ok_button),
						new DialogInterface.OnClickListener() {

							public void onClick(
									DialogInterface dialog,
									int id) {
							}
						});

		AlertDialog alert = alertDialogBuilder
				.create();
		if (!alert.isShowing()) {
			alert.show();
		}
		((NVDriverApplication) this.getApplication())
		.setIsPendingRefreshUI(false);
		
		renderWaypoints();
	}

	@Override
	public void reminderUI(List<Waypoint> waypointsRemind) {
		this.waypointsReminder = waypointsRemind;
		int waypointsSize = waypointsReminder.size();
		String reminderMsg = String.format(
				getResources().getString(R.string.late_reminder),
				waypointsSize,AlarmReceiver.REMINDER_MINUTES);
		
		AlertDialog.Builder
			alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
			.setMessage(reminderMsg)
			.setCancelable(false)
			.setPositiveButton(
					this.getResources().getString(R.string.ok_button),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// On OK, the first reminded waypoint is looked up by id in the list as
							// reloaded. The pending reminder is cleared only when that waypoint is
							// found.
							if (waypointsReminder.size() > 0) {
								// Scroll to the first reminded waypoint
								for(int i=0;i<waypoints.size();i++)
								{
									if(waypoints.get(i).getId()==waypointsReminder.get(0).getId())
									{
										waypointListView.smoothScrollToPositionFromTop(i, 5);
										((NVDriverApplication) getApplication()).setIsPendingWaypointsReminder(null);
										break;
									}
								}
							}
						}
					});

		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
		//Remove the red colour once the reminder message acknowledge
		for(int j=0;j<waypointsReminder.size();j++)
		{
			DatabaseManager.setWaypointTimeSensitivity(waypointsReminder.get(j).getId(), "2");
		}
		//Reload the list so the red colour is removed
		updateData();
	}

	@Override
	public void showMessage(Message message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
				.setTitle(message.getTitle())
				.setMessage(message.getContent())
				.setCancelable(false)
				.setPositiveButton(
						this.getResources().getString(R.string.ok_button),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								((NVDriverApplication) getApplication())
										.setIsPendingShowDialog(null);
							}
						});

		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Any result other than RESULT_OK leaves the list as it is.
		if (resultCode == RESULT_OK) {
			if (requestCode == START_MAP_ACTIVITY_CODE) {
				renderWaypoints();
			}else if(requestCode == START_DETAILS_ACTIVITY_CODE){
				renderWaypoints();
			}
		}
	}

	/**
	 * A latitude or longitude of -1 is taken as no position fix. In that case nothing changes and
	 * the method returns false. With isSort, distances of 4.2, 0.8 and 2.5 km become the order
	 * 0.8, 2.5, 4.2.
	 */
	public boolean sortWaypointsByDistanceAway(boolean isSort) {
		boolean isSuccess = false;
		Location currentLocation = Utils.getCurrentLocation();
		if (waypoints != null && currentLocation.getLatitude() != -1
				&& currentLocation.getLongitude() != -1) {
			for (Waypoint waypoint : waypoints) {
				waypoint.setDistanceAway(Utils.calculateDistanceKM(waypoint
						.getLatitude(), waypoint.getLongitude(), currentLocation
						.getLatitude(), currentLocation.getLongitude()));
			}
			if (isSort) {
				Collections.sort(waypoints, new Comparator<Waypoint>() {
					public int compare(final Waypoint w1, final Waypoint w2) {
						return Double.compare(w1.getDistanceAway(), w2
								.getDistanceAway());
					}
				});
			}
			isSuccess = true;
		}
		return isSuccess;
	}

	/**
	 * The driver's routes are fetched with GET_OUT_BOUNDED_ROUTES. The current route counts as
	 * out-bounded only if its entry has a non-null driverAssignTime. A route missing from the
	 * reply counts as not out-bounded. If there is no driver_id preference, nothing happens.
	 */
	public void chkOutBoundedRoute(final String currentRouteId, final int idx) {
		// The tapped waypoint is kept by its id, because a filter or a sort can reorder the list
		// while the server is asked.
		final int waypointId = waypoints.get(idx).getId();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Preference driverIdPref = DatabaseManager
						.getPreferenceByKey("driver_id");
				if (driverIdPref != null) {
					int driverId = Integer.parseInt(driverIdPref
							.getValue());
					try {
						Log.d("App Route View Control", "check from server for out bounded route");
						// Routes of the driver with their out bound state
						WeldadexAPIResponse response = WeldadexAPI
								.accessWeldadexEngine(new String[] {
										Integer.toString(WeldadexAPI.GET_OUT_BOUNDED_ROUTES),
										Integer.toString(driverId), null,
										null, null });
						if (response.getBody() != null) {
							String res = response.getBody();
							JSONArray jsonArray = new JSONArray(res);
							boolean isOutBounded = false;
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject routeObject = jsonArray
										.getJSONObject(i);
								// The route id is compared as a string with the stored route id.
								String routeId = routeObject.getString("id");

								if (currentRouteId.equals(routeId)) {
									if (!routeObject
											.isNull("driverAssignTime"))
										isOutBounded = true;
									else
										isOutBounded = false;
									break;
								}
							}
							// The result is saved in the database and in the field, so later taps
							// open screens directly without asking the server.
							if (isOutBounded) {
								DatabaseManager
								.updateOutBoundedRoute(currentRouteId);
								isOutBoundedRoute = "true";
								// The details screen opens on the UI thread, at the tapped
								// waypoint's position in the list as it is by then.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The list is scanned for the saved id. If the waypoint
										// has left the list by then, nothing opens.
										for (int i = 0; i < waypoints.size(); i++) {
											if (waypoints.get(i).getId() != waypointId) {
												continue;
											}
											if (waypoints.get(i)
													.getWaypointType()
													.equalsIgnoreCase(
															WAYPOINT_TYPE_RESERVATION)) {
												renderShipperReservation(i);
											} else {
												renderWaypointDetails(i);
											}
										}
									}
								});
							} else {
								runOnUiThread(new Runnable() {
			    			    	  @Override 
			    			    	  	public void run() {
			    			    	  	  	// The dialog is skipped when the activity is
			    			    	  	  	// finishing, because showing it then would need a
			    			    	  	  	// window that is being torn down.
			    			    	  	  	if(!isFinishing()){
			    			    	  	  	 AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WaypointListActivity.this);
			    				    			alertDialogBuilder
			    				    				.setMessage(
			    				    						getResources().getString(R.string.please_sign_out))
			    				    				.setCancelable(false)
			    				    				.setPositiveButton(getResources().getString(R.string.ok_button),
			    				    						null);
			    				    		AlertDialog alert = alertDialogBuilder.create();
			    				    		alert.show();
			    			    	  	  	}
			    			    	  	}});
							}
						}else{
							// An empty reply body and any exception below, including a JSON parse
							// error, both give the same network toast.
							Utils.toast(WaypointListActivity.this, getResources()
									.getString(R.string.check_network_connection_message), Toast.LENGTH_SHORT);
						}
					} catch (Exception e) {
						Utils.toast(WaypointListActivity.this, getResources()
								.getString(R.string.check_network_connection_message), Toast.LENGTH_SHORT);
						e.printStackTrace();
					}
				}			
			}
		}, "Handle-Out-Bounded-Route").start();		
	}

	/**
	 * Passes the waypoint id, the route id as text, and the coordinates. A RESULT_OK return
	 * reloads the list.
	 */
	public void renderWaypointDetails(int idx) {
		Intent waypointDetails = new Intent(
			"weldadex.driverapp.WaypointDetails");
		waypointDetails.putExtra("waypointId", waypoints.get(idx).getId());
		waypointDetails.putExtra("routeId", routeId);
		waypointDetails.putExtra("latitude", waypoints.get(idx).getLatitude());
		waypointDetails.putExtra("longitude", waypoints.get(idx).getLongitude());
		startActivityForResult(waypointDetails, START_DETAILS_ACTIVITY_CODE);
	}
	
	/**
	 * Same extras and request code as the details screen, but the intent targets the reservation
	 * screen.
	 */
	public void renderShipperReservation(int idx) {
		Intent shipperReservation = new Intent(
			"weldadex.driverapp.ReservationDetails");
		shipperReservation.putExtra("waypointId", waypoints.get(idx).getId());
		shipperReservation.putExtra("routeId", routeId);
		shipperReservation.putExtra("latitude", waypoints.get(idx).getLatitude());
		shipperReservation.putExtra("longitude", waypoints.get(idx).getLongitude());		
		startActivityForResult(shipperReservation, START_DETAILS_ACTIVITY_CODE);
	}

	private void renderWaypointsMapActivity() {
		Intent startIntent = new Intent(this, WaypointMapActivity.class);
		// The map screen gets the route id as a long, while the details screens get it as text.
		startIntent.putExtra("routeId", Long.parseLong(routeId));
		
		// The stored flag is rewritten with the field's value, which chkOutBoundedRoute may have
		// set since onCreate read it.
		DatabaseManager
				.deletePreference("is_out_bounded_route");
		DatabaseManager.createPreference(
				"is_out_bounded_route",
				isOutBoundedRoute);
		
		this.startActivityForResult(startIntent, START_MAP_ACTIVITY_CODE);
	}
	
	public void inboxMessage() {
		Intent intent = new Intent(this, MessengerActivity.class);
		startActivity(intent);
	}

	/**
	 * Replaces the shown list with the waypoints matching the chosen menu item. The database is
	 * read off the UI thread; the list is replaced on it.
	 */
	private class FilterWaypoints extends AsyncTask<Void, Void, Boolean> {

		private int filterItemId;
		private Context context;
		private ProgressDialog progressDialog;
		private List<Waypoint> tempWaypoints;

		public FilterWaypoints(int filterItemId, WaypointListActivity activity) {
			this.filterItemId = filterItemId;
			this.context = activity;
			// The dialog is built in the constructor, which runs on the UI thread from the menu
			// handler.
			progressDialog = new ProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setTitle("Loading Waypoints...");
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			boolean isSuccess = false;
			tempWaypoints = new ArrayList<Waypoint>();
			// The integer filters parse routeId with Integer.parseInt, while show-all uses
			// Long.parseLong like the rest of the screen.
			if (filterItemId == R.id.action_show_pending) {
				tempWaypoints = DatabaseManager.getAllPendingWaypointsByRouteId(
						Integer.parseInt(routeId));
			} else if (filterItemId == R.id.action_show_non_inbounded) {
				tempWaypoints = DatabaseManager.getNonInboundedPendingWaypointsByRouteId(
						Integer.parseInt(routeId));
			} else if (filterItemId == R.id.action_show_completed) {
				tempWaypoints = DatabaseManager.getAllCompletedWaypointsByRouteId(
						Integer.parseInt(routeId));
			} else if (filterItemId == R.id.action_show_all) {
				tempWaypoints = DatabaseManager.getAllWayPointsByRouteId(Long
						.parseLong(routeId));
			}

			// A filter with no rows leaves the list as it is.
			if (tempWaypoints == null) {
				isSuccess = false;
				if (tempWaypoints == null) {
					Utils.toast(WaypointListActivity.this, getResources()
							.getString(R.string.waypoint_type_not_found),
							Toast.LENGTH_SHORT);
				}
			} else {
				isSuccess = true;
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			Utils.closeProgressDialog(progressDialog);
			if (isSuccess) {
				// The list is refilled on the UI thread, in place, so the adapter's view of the
				// list stays the same.
				waypoints.clear();
				waypoints.addAll(tempWaypoints);
				WaypointListActivity.this.waypointListAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Toggles between distance order and stored order. It reads the database in the background
	 * only when going back to stored order.
	 */
	private class SortingTask extends AsyncTask<String, Void, Boolean> {
		private WaypointListActivity activity;
		private Context context;
		private ProgressDialog progressDialog;
		private List<Waypoint> waypointsDB;

		public SortingTask(WaypointListActivity activity) {
			this.activity = activity;
			this.context = activity;
			progressDialog = new ProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setTitle("Sorting...");
			progressDialog.setMessage("Wait while loading...");
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... args) {
			Boolean isSuccess = false;
			try {
				// Toggling back to sequence order reloads from the database, because sorting
				// reorders the list in place. The shown list is changed in onPostExecute.
				if (isSortedByDistance) {
					// A null result makes the ArrayList constructor throw. That is caught here and
					// reported as a failure.
					waypointsDB = new ArrayList<Waypoint>(DatabaseManager
							.getAllWayPointsByRouteId(Long.parseLong(routeId)));
				}
				isSuccess = true;
			} catch (Exception e) {
				e.printStackTrace();
				isSuccess = false;
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			// menu is set in onCreateOptionsMenu, which runs before any item can be chosen.
			MenuItem sortMenuItem = menu
					.findItem(R.id.action_sort_waypoints);
			Utils.closeProgressDialog(progressDialog);
			if (isSuccess) {
				// On the UI thread, like every change to the shown list. After a reload the
				// distances are recomputed without sorting.
				if (isSortedByDistance) {
					waypoints.clear();
					waypoints.addAll(waypointsDB);
					// On the reload path the list is already replaced. If there is no position
					// fix, this returns false: the failure toast shows and the flag stays true.
					isSuccess = sortWaypointsByDistanceAway(false);
				} else {
					isSuccess = sortWaypointsByDistanceAway(true);
				}
			}
			// The title names the next action. After sorting by distance the item offers sort by
			// sequence, and the other way round.
			if (isSuccess) {
				WaypointListActivity.this.waypointListAdapter.notifyDataSetChanged();
				if (isSortedByDistance) {
					sortMenuItem.setTitle(R.string.action_sort_by_distance);
					isSortedByDistance = false;
				} else {
					sortMenuItem.setTitle(R.string.action_sort_by_sequence);
					isSortedByDistance = true;
				}
			} else {
				// Shown for a failed load or when there is no position fix, while the list order
				// stays as it was before the tap.
				Toast.makeText(
						activity,
						getResources().getString(
								R.string.unable_to_sort), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
