/*
 * Shows the driver's route list in a ViewPager with action-bar tabs and runs the background work
 * the screen needs. A forced sync wipes local routes under the application-wide transaction write
 * lock and downloads them again. Claim and unclaim calls start that sync when they finish, and a
 * thread compares the app version with the server's. The GCM registration id is stored in
 * preferences together with the app version and posted to the backend with bounded retries. The
 * application object holds pending refresh, reminder and message state; onResume replays it, the
 * dialogs clear it, and the activity registers itself as the active route list from onResume until
 * onStop.
 */
package weldadex.driverapp.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import weldadex.driverapp.Constants;
import weldadex.driverapp.NVDriverApplication;
import weldadex.driverapp.R;
import weldadex.driverapp.adapter.TabsPagerAdapter;
import weldadex.driverapp.api.WeldadexAPI;
import weldadex.driverapp.dao.DatabaseManager;
import weldadex.driverapp.model.Message;
import weldadex.driverapp.model.WeldadexAPIResponse;
import weldadex.driverapp.model.Preference;
import weldadex.driverapp.model.Route;
import weldadex.driverapp.model.Waypoint;
import weldadex.driverapp.service.RouteUpdateService;
import weldadex.driverapp.utils.Utils;
import weldadex.driverapp.service.AlarmReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IRefreshActivity supplies refreshUI, reminderUI and showMessage, and the TabListener methods
 * together with the page listener keep the selected tab and the visible page in step.
 */
public class RouteListTabsActivity extends FragmentActivity implements ActionBar.TabListener, IRefreshActivity {
	// Tab titles
	private String[] tabs = { "My Routes", "Open Routes" };

	// Tab Adapter
	private TabsPagerAdapter mAdapter;

	// ViewPager for tab switching
	private ViewPager viewPager;

	// ActionBar
	private ActionBar actionBar;

	// Application context used for GCM registration
	private Context context;

	// Google Cloud Messaging instance
	private GoogleCloudMessaging gcm;
	/**
	 * Passed to gcm.register in registerInBackground as the sender the registration is made for.
	 */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * This key and GCM_APP_VERSION are both read by getRegistrationId, and both are written only
	 * after a successful register call.
	 */
	private static final String GCM_REG_ID = "registration_id"; // preference key value for device registration id
	private static final String GCM_APP_VERSION = "appVersion"; // preference key value for app version
	/**
	 * Bounds both backend retry loops: at most 10 POSTs, each followed by an 8-second sleep, so a
	 * loop runs for about 80 seconds at most before giving up.
	 */
	private static final int MAX_ITERATIONS_ALLOWED = 10; // max no of iterations allowed for app to post registration id to endpoint

	// App version associated with the stored registration id
	private int currentVersion;
	
	// request code for the Play Services error dialog
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000; 

	// Registration ID
	private String regId;
	
	/**
	 * Kept across onResume calls so a later check shows the same error dialog again instead of
	 * building a new one; dismissing it finishes the activity.
	 */
	private Dialog googlePlayDialog = null;
	
	// Is the driver a resupply or normal driver
	private boolean isResupplyDriver = false;

	/**
	 * The version check starts first on its own thread, and the rest of the setup goes ahead
	 * without waiting for it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Check for a newer app version and prompt an update if there is one
		currentVersion = ((NVDriverApplication) getApplication()).getVersionCode();
		chkLatestAppVersion(currentVersion);
		
		setContentView(R.layout.route_list_tabs);
		
		// ForceSyncRouteData's onPostExecute runs on the UI thread after onCreate has returned, so
		// mAdapter is already set when its refreshUI call reaches mAdapter.update().
		boolean requiredUpdate = getIntent().getBooleanExtra("required_update", false);
		if (requiredUpdate) {
			new ForceSyncRouteData(this).execute();
		}
		
		((NVDriverApplication)getApplication()).startServices();
		
		// Read before the adapter is built because both the adapter and the navigation mode depend
		// on it.
		isResupplyDriver = DatabaseManager.isResupplyDriver();
		
		mAdapter = new TabsPagerAdapter(getSupportFragmentManager(), isResupplyDriver);

		viewPager = (ViewPager) findViewById(R.id.tabs_pager);
		viewPager.setAdapter(mAdapter);
		
		actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(false);
		
		// Both tabs are added in either case, but standard navigation mode does not show them, so
		// non-resupply drivers see only the pager.
		if (isResupplyDriver) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		} else {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}

		// Adding Tabs
		for (String tab_name : tabs) {
			actionBar.addTab(actionBar.newTab().setText(tab_name).setTabListener(this));
		}

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// Only tab mode mirrors swipes into the action bar; in standard mode there is no
			// visible tab to move.
			@Override
			public void onPageSelected(int position) {
				// on changing the page, make respected tab selected
				if (isResupplyDriver) {
					actionBar.setSelectedNavigationItem(position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * Together with onPageSelected this gives two-way sync: selecting tab 1 moves the pager to
	 * page 1, and swiping to page 1 selects tab 1.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// on tab selected show respected fragment view
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
	
	/**
	 * Also reached from the refresh menu item; the sync and its UI refresh happen asynchronously
	 * after this returns.
	 */
	public void forceSync() {
		new ForceSyncRouteData(this).execute(); 
	}
	
	/**
	 * On a successful claim, ClaimRouteApi starts a forced sync so the claimed route appears in
	 * the local data.
	 */
	public void claimRoute(long routeId, int parcel) {
		new ClaimRouteApi(this, routeId, parcel).execute();	
	}
	
	/**
	 * Shows a non-cancelable spinner for the whole sync and reports the outcome from
	 * onPostExecute, which runs on the UI thread.
	 */
	public class ForceSyncRouteData extends AsyncTask<Void, Void, Boolean> {
		private Activity activity;
		private Context context;
		private ProgressDialog progressDialog;
		
		public ForceSyncRouteData(Activity activity) {
			this.activity = activity;
			this.context = this.activity;		
			this.progressDialog = new ProgressDialog(this.context);
		}
		
		@Override
		protected void onPreExecute() {
			this.progressDialog.setTitle("Syncing Routes");
			this.progressDialog.setMessage(getResources().getString(R.string.please_wait));
			this.progressDialog.setCancelable(false);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progressDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(Void... args) {
			// Without a stored driver_id nothing is deleted and the task ends with the
			// fail-to-sync toast.
			Preference preference = DatabaseManager.getPreferenceByKey("driver_id");
			if (preference == null) 
				return false;

			long driverId = Long.parseLong(preference.getValue());
			
			try {
				// The write lock is held across both the wipe and the re-download, so code that
				// takes this application-wide lock never sees the tables half emptied; the finally
				// block always releases it.
				getTransactionLock().writeLock().lock();
				
				// delete the transactions and waypoints
				List<Route> currentRoutes = DatabaseManager.getAllRoutes();
				for (Route route : currentRoutes) {
					DatabaseManager.deleteTransactionsByRouteId(route.getId());
					DatabaseManager.deleteAllWaypointsByRouteId(route.getId());
				}
				DatabaseManager.deleteAllRoutes();
				DatabaseManager.deleteRouteWaypointMappings();

				// Start the entire sync once again
				RouteUpdateService.updateAllRoutesDB(driverId);
				
				return true;
							
			} catch (Exception e) {
				Log.e("ForceSyncRouteData", "exception", e);
			} finally {
				getTransactionLock().writeLock().unlock();
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			Utils.closeProgressDialog(this.progressDialog);
			// On success refreshUI updates the pager and shows the "routes updated" dialog; on
			// failure only a short toast appears.
			if (success) {
				refreshUI();
			} else {
				Utils.toast(this.activity, getResources().getString(R.string.fail_to_sync), Toast.LENGTH_SHORT);
				return;
			}
		}
	}
	
	/**
	 * Posts a claim for an open route with the chosen parcel count and follows a successful claim
	 * with a forced sync.
	 */
	private class ClaimRouteApi extends AsyncTask<Void, Void, Boolean> {
		private Activity activity;
		private long selectedRoute;
		private int parcelSize;
		private String errorMsg = "";
		private ProgressDialog progressDialog;
		
		public ClaimRouteApi(Activity activity,long selectedRoute, int parcelSize) {
			this.activity = activity;
			this.selectedRoute = selectedRoute;
			this.parcelSize = parcelSize;
			this.progressDialog = new ProgressDialog(activity);
		}
		
		@Override
		protected void onPreExecute() {
			this.progressDialog.setTitle("Claim Route");
			this.progressDialog.setMessage("Loading ...");
			this.progressDialog.setCancelable(false);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progressDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(Void... para) {			
			Preference preference = DatabaseManager.getPreferenceByKey("driver_id");
			if (preference == null) 
				return false;
			
			// The stored driver id is parsed as an int here, while ForceSyncRouteData parses the
			// same preference as a long.
			int driverId = Integer.parseInt(preference.getValue());
			WeldadexAPIResponse response;
			String[] params;
			
			// The body carries the route id and the parcel count; a JSONException is only printed,
			// and the body as built so far is sent anyway.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("resupplyRouteId", this.selectedRoute);
				jsonObject.put("claim", this.parcelSize);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			String jsonStr = jsonObject.toString();
			
			// The API call takes its arguments by position: request type, driver id, route id, an
			// unused null slot, and the JSON body.
			params = new String[] {
					Integer.toString(WeldadexAPI.POST_CLAIM_ROUTE), Integer.toString(driverId), Long.toString(this.selectedRoute), null, jsonStr
		    };
			
			response = WeldadexAPI.accessWeldadexEngine(params);
			
			// HTTP 200 returns true, HTTP 500 builds errorMsg from the body's errorMessage field,
			// and any other code returns false with errorMsg left empty.
			if (response.getCode() == HttpURLConnection.HTTP_OK) {
				Utils.toast(this.activity, "Route " + this.selectedRoute + " added to Your Route successfully.", Toast.LENGTH_SHORT);
				return true;
			} else if (response.getCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
				this.errorMsg = "Failed to claim Route " + this.selectedRoute + ".\n";
				try {
					JSONObject resObj = new JSONObject(response.getBody());
					this.errorMsg += resObj.getString("errorMessage");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			Utils.closeProgressDialog(this.progressDialog);
			if (success) {
				new ForceSyncRouteData(this.activity).execute();
			} else {
				// errorMsg only changes from its initial value on a 500 response, so any other
				// failure shows this network message.
				String msg = "Failed to claim Route " + this.selectedRoute + "\nCheck your network connection and try again.";
				if (this.errorMsg != "") msg = this.errorMsg;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
				builder.setMessage(msg)
					   .setCancelable(false)
					   .setPositiveButton("OK", null);
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
	
	/**
	 * Posts an empty JSON object to unclaim a route for the given driver; both HTTP 200 and HTTP
	 * 500 return true and lead to a forced sync, and only other codes produce the alert.
	 */
	private class UnClaimRouteApi extends AsyncTask<Void, Void, Boolean> {
		private Activity activity;
		private int driverId;
		private long routeId;
		private ProgressDialog progressDialog;
		
		public UnClaimRouteApi(Activity activity, int driverId, long routeId) {
			this.activity = activity;
			this.driverId = driverId;
			this.routeId = routeId;
			this.progressDialog = new ProgressDialog(activity);
		}
			
		@Override
		protected void onPreExecute() {
			this.progressDialog.setTitle("Claim Route");
			this.progressDialog.setMessage("Loading ...");
			this.progressDialog.setCancelable(false);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progressDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(Void... para) {			
			String[] params;
			JSONObject jsonObject = new JSONObject();
			WeldadexAPIResponse response;
			
			String jsonStr = jsonObject.toString();
			
			params = new String[] {
					Integer.toString(WeldadexAPI.POST_UNCLAIM_ROUTE), Integer.toString(this.driverId), Long.toString(this.routeId), null, jsonStr
		    };
			
			response = WeldadexAPI.accessWeldadexEngine(params);
			
			if (response.getCode() == HttpURLConnection.HTTP_OK) {
				Utils.toast(this.activity, "Route " + this.routeId + " unclaimed from Your Route successfully.", Toast.LENGTH_SHORT);
				return true;
			} else if (response.getCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
				// On a 500 response the server's errorMessage is shown in a long toast, and the
				// method still reports true.
				String msg = "Failed to un-claim Route " + this.routeId + ".\n";
				try {
					JSONObject resObj = new JSONObject(response.getBody());
					msg += resObj.getString("errorMessage");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Utils.toast(this.activity, msg, Toast.LENGTH_LONG);
				return true;
			}

			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			Utils.closeProgressDialog(this.progressDialog);
			if (success) {
				new ForceSyncRouteData(this.activity).execute();
			} else {
				String msg = "Failed to un-claim Route " + this.routeId + "\nCheck your network connection and try again.";
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
				builder.setMessage(msg)
					   .setCancelable(false)
					   .setPositiveButton(getResources().getString(R.string.ok_button), null);
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
	
	/**
	 * Unlike claimRoute, the caller supplies the driver id instead of having it read from
	 * preferences.
	 */
	public void unClaimRoute(int driverId, long routeId) {
		new UnClaimRouteApi(this, driverId, routeId).execute();	
	} 
	
	public void inboxMessage() {
		Intent intent = new Intent(this, MessengerActivity.class);
		startActivity(intent);
	}

	/**
	 * Re-registers this activity as the active route list and clears the application's
	 * pending-refresh flag, so onResume does not show the same dialog again.
	 */
	@Override
	public void refreshUI() {
		mAdapter.update(); 		
		
		((NVDriverApplication)getApplication()).setActiveActivity(NVDriverApplication.ActivityType.ROUTE_LIST, this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.routes_updated_message)
			   .setCancelable(false)
			   .setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
	   						
				   }
			   });
		AlertDialog alert = builder.create();
		if(!alert.isShowing()) {
			alert.show();
		}
		
		((NVDriverApplication)getApplication()).setIsPendingRefreshUI(false);
	}
	
	/**
	 * The message is built from the reminded waypoint count and AlarmReceiver.REMINDER_MINUTES;
	 * pressing OK clears the pending reminder held by the application.
	 */
	@Override
	public void reminderUI(final List<Waypoint> waypointsReminder) {
		int waypointsSize = waypointsReminder.size();
		String reminderMsg = String.format(getResources().getString(R.string.late_reminder), waypointsSize
				, AlarmReceiver.REMINDER_MINUTES);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(reminderMsg)
			   .setCancelable(false)
			   .setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
	   					((NVDriverApplication)getApplication()).setIsPendingWaypointsReminder(null);
				   }
			   });
		AlertDialog alert = builder.create();
		alert.show();
		
		// Each listed waypoint's time sensitivity is set to "2" right after the dialog appears,
		// without waiting for the driver to press OK.
		for(int j =0; j< waypointsReminder.size(); j++)
		{
			DatabaseManager.setWaypointTimeSensitivity(waypointsReminder.get(j).getId(), "2");
		}
	}
	
	/**
	 * Pressing OK clears the pending dialog state held by the application, so onResume does not
	 * show the message again.
	 */
	@Override
	public void showMessage(Message message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(message.getTitle())
			   .setMessage(message.getContent())
			   .setCancelable(false)
			   .setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
	   					((NVDriverApplication)getApplication()).setIsPendingShowDialog(null);
				   }
			   });
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getResources().getString(R.string.route_list));
		getMenuInflater().inflate(R.menu.route_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Logout signs out first, starts the backend unregister if a registration id is held,
			// removes the stored id and the driver data, stops services, then opens the login
			// screen and finishes this activity.
			case R.id.action_logout: {
				DatabaseManager.signOut();
				
				Log.d("Login page", "Logout now, GCM Reg Id: " + regId);
				// The backend unregister call runs on its own thread and reads driver_id from
				// preferences, which deleteAllDriverData below leaves in place, so the call is made
				// even when the thread runs after it.
				if (!regId.isEmpty()) deleteRegistrationIdFromBackend(regId);
				
				// Delete preference values and delete all data
				DatabaseManager.deletePreference(GCM_REG_ID);
				DatabaseManager.deleteAllDriverData();
                
                Utils.LOG(RouteListTabsActivity.class, "signOut", "User signed out, stop services ..");
				((NVDriverApplication)getApplication()).stopServices();
				
                Intent intent = new Intent(this, DriverLoginActivity.class);
				startActivity(intent);
				finish();
				return true;
			}
			case R.id.action_refresh_route: {
				forceSync();
				return true;
			}
			
			case R.id.action_view_message: {
				inboxMessage();
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Play Services are checked on every resume; only when they pass is a registration id looked
	 * up and, if empty, requested in the background.
	 */
	@Override
    protected void onResume() {
        super.onResume();
        
        // Check device for Play Services APK. If check succeeds, proceed with GCM registration
        if (checkPlayServices()) {
            // The application context is stored for registerInBackground, which uses it if gcm is
            // still null on its background thread.
            context = getApplicationContext();
            gcm = GoogleCloudMessaging.getInstance(this);
            regId = getRegistrationId();
            
            Log.d("Login page", "GCM Reg Id: " + regId);
            
            if (regId == "") {
                registerInBackground();
            }
        } else {
            Utils.toast(this, "Google Play Services APK not installed/up-to-date", Toast.LENGTH_SHORT);
        }
        
        // Each kind of pending work the application recorded while this screen was not active is
        // replayed here, and the matching dialog clears it.
        if (((NVDriverApplication)getApplication()).isPendingRefreshUI()) 
        	refreshUI(); 
        if (!((NVDriverApplication)getApplication()).isPendingWaypointsReminder().isEmpty())  
        	reminderUI(((NVDriverApplication)getApplication()).isPendingWaypointsReminder()); 
        if (((NVDriverApplication)getApplication()).isPendingMessage() != null)
        	showMessage(((NVDriverApplication)getApplication()).isPendingMessage());
        
        ((NVDriverApplication)getApplication()).setActiveActivity(NVDriverApplication.ActivityType.ROUTE_LIST, this);
    }
	
	/**
	 * After this the application no longer holds this activity as the active route list until the
	 * next onResume registers it again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		Utils.debug(RouteListTabsActivity.class, "onStop");
		((NVDriverApplication)getApplication()).removeActiveActivity(NVDriverApplication.ActivityType.ROUTE_LIST);
	}
	
	@Override
	public void onBackPressed() {
		//do nothing
    }
	
	/**
	 * Any failure, whether network, JSON or number parsing, is printed and ignored, so the app
	 * keeps running on its current version.
	 */
	public void chkLatestAppVersion(final int currentVersion) {
		new Thread(new Runnable() {
			public void run() {
				try {
					Log.d("App Version Control", "GETing driver app latest version");

					String[] params = {Integer.toString(WeldadexAPI.GET_LATEST_APP_VERSION), null, null, null, null};
					String versionString = WeldadexAPI.accessWeldadexEngine(params).getBody();

					JSONObject versionJson = new JSONObject(versionString);

					// A newer version is available
					if (currentVersion < Integer.parseInt(versionJson.getString("driver_app_version"))) {
						promptAppUpdate();
					}
	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "Handle-Deployment-Log-Thread").start();
	}
	
	/**
	 * Called from the version-check thread, so the dialog is built on the UI thread. Its only
	 * button opens the store page, stops services, signs out and finishes, so the current version
	 * cannot be used afterwards.
	 */
	public void promptAppUpdate() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(RouteListTabsActivity.this);
				builder.setMessage(R.string.new_app_version)
					   .setCancelable(false)
					   .setPositiveButton(RouteListTabsActivity.this.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
				   				final String appPackageName = RouteListTabsActivity.this.getPackageName();
				   				String packageNameFragment = appPackageName;
				   				// In the DEV build the store is opened for a different package
				   				// name than this app's own.
				   				if (Constants.country == Constants.Country.DEV) {
				   					packageNameFragment = "sg.weldadex.driverapp"; // use prod app for development use 
				   				}
		
				   				try {
				   					// The market: URI needs a store app to handle it; when none
				   					// exists, ActivityNotFoundException switches to the web store
				   					// page.
				   					Uri marketUri = Uri.parse("market://details?id=" + packageNameFragment);
				   					Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
				   					RouteListTabsActivity.this.startActivity(marketIntent);
				   				} catch (ActivityNotFoundException e) {
				   					Uri marketUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageNameFragment);
				   					Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
				   					RouteListTabsActivity.this.startActivity(marketIntent);
				   				}
				   				
				   				// stop any background services
				   				((NVDriverApplication)getApplication()).stopServices();
								DatabaseManager.signOut();
								
								RouteListTabsActivity.this.finish();
						   }
					   });
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}
	
    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Returns true only on SUCCESS. A recoverable error shows the Play Services error dialog,
        // and any other error shows an alert whose OK finishes the activity.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {  
				if(googlePlayDialog == null) {
		            // PLAY_SERVICES_RESOLUTION_REQUEST is passed through as the request code for
		            // the dialog's resolution activity.
		            googlePlayDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST);
		            googlePlayDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
		            });
		            googlePlayDialog.show();
				} else {
					if (!googlePlayDialog.isShowing()) {
			            googlePlayDialog.show();
					}
				}
            } else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.not_supported_play_apk))
					   .setCancelable(false)
					   .setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
			   				   finish();
						   }
					   });
				AlertDialog alert = builder.create();
				alert.show();
            }
            
            return false;
        }
        return true;
    }

	/**
	* Gets the current registration ID for application on GCM service, if there is one.
	* <p>
	* If result is empty, the registration has failed.
	*
	* @return registration ID, or empty string if there is no existing
	*         registration ID.
	*/
	private String getRegistrationId() {
		Preference preference = DatabaseManager.getPreferenceByKey(GCM_REG_ID);
		
		// Check if phone does not register for GCM before and database does not have the data
        if (preference ==null) {
        	Utils.LOG(RouteListTabsActivity.class, "getRegistrationId", "Registration no found");
            return "";
        }
        
        // Check if the version matches, if not it means the app is updated, so you need to register again
        String registrationId = preference.getValue();
        preference = DatabaseManager.getPreferenceByKey(GCM_APP_VERSION);
        if (preference == null) {
        	Utils.LOG(RouteListTabsActivity.class, "getRegistrationId", "Registration no found");
            return "";
        }
        
	    // A mismatch means the app version changed since registering; for example, stored "41"
	    // with currentVersion 42 returns "" and leads to a new registration.
	    int registeredVersion = Integer.parseInt(preference.getValue());
	    if (registeredVersion != currentVersion) {
	    	Utils.LOG(RouteListTabsActivity.class, "getRegistrationId", "App version changed.");
	        return "";
	    }
	    
	    return registrationId;
	}

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the
     * database preferences.
     */
    private void registerInBackground() {
        // The register call blocks, so it runs in doInBackground. The backend POST starts on its
        // own thread, so the preferences are saved without waiting for the server to accept the
        // id.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // gcm is normally set in onResume; the stored application context is used only
                    // if it is still null here.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    
                    // If register throws IOException, regId keeps its previous value, nothing is
                    // sent or saved, and only the error text is logged.
                    regId = gcm.register(SENDER_ID);
                    msg = "Device registered, regId = " + regId;

                    // Send Reg Id to the backend
                    sendRegistrationIdToBackend();

                    // Persist the regID - no need to register again.
                    DatabaseManager.createPreference(GCM_REG_ID, regId);
                    DatabaseManager.createPreference(GCM_APP_VERSION, Integer.toString(currentVersion));
                } catch (IOException ex) {
                    msg = "Error: " + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            	Utils.LOG(RouteListTabsActivity.class, "registerInBackground", msg);
            }
            
            // Post registration id to the backend
            private void sendRegistrationIdToBackend() {
				new Thread(new Runnable() {
					public void run() {
						try {
							int responseCode = 0;
							int iterationCount = 0;
	
							Preference preference = DatabaseManager.getPreferenceByKey("driver_id");
							if (preference == null) 
								return;

							String driverId = preference.getValue();
							
							String androidId = ((NVDriverApplication) getApplication()).getAndroidId();
							JSONObject jsonRequest = new JSONObject();
							jsonRequest.put("gcmRegId", regId);
							jsonRequest.put("appVersion", currentVersion);
							jsonRequest.put("deviceId", androidId);
							               				
							while (iterationCount < MAX_ITERATIONS_ALLOWED && responseCode != HttpURLConnection.HTTP_OK) {
								Log.d("GCM Send reg id", "Network available, POSTing registration id");
								String[] params = {Integer.toString(WeldadexAPI.POST_GCM_REG_ID), driverId, null, null, jsonRequest.toString()};
								responseCode = WeldadexAPI.accessWeldadexEngine(params).getCode();
								// The 8-second sleep follows every attempt, including one that
								// returned 200, before the loop condition is checked again.
								Thread.sleep(8000);
								iterationCount++;
							}
	
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, "Handle-Post-RegId-Thread").start();
			}
        }.execute(null, null, null);
    }
    
    /**
     * Takes regId as a parameter so the value sent is fixed when the thread is created, whatever
     * later happens to the field.
     */
    private void deleteRegistrationIdFromBackend(final String regId) {
		new Thread(new Runnable() {
			public void run() {
				try {
					int responseCode = 0;
					int iterationCount = 0;
	
					Preference preference = DatabaseManager.getPreferenceByKey("driver_id");
					if (preference == null) 
						return;

					String driverId = preference.getValue();
					
					JSONObject jsonRequest = new JSONObject();
					jsonRequest.put("gcmRegId", regId);
					               				
					while (iterationCount < MAX_ITERATIONS_ALLOWED && responseCode != HttpURLConnection.HTTP_OK) {
						Log.d("GCM reg id", "Network available, Delete registration id api");
						String[] params = {Integer.toString(WeldadexAPI.POST_DELETE_GCM_REG_ID), driverId, null, null, jsonRequest.toString()};
						responseCode = WeldadexAPI.accessWeldadexEngine(params).getCode();
						Thread.sleep(8000);
						iterationCount++;
					}
	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "Handle-Post-RegId-Thread").start();
	}
    
    /**
     * The lock comes from the application object, so ForceSyncRouteData excludes every other
     * holder of the same lock in the app, not just code in this activity.
     */
    private ReentrantReadWriteLock getTransactionLock() {
		return ((NVDriverApplication)getApplication()).getTransactionLock();
	}
}
