/*
 * Handles driver sign-in and decides which screen comes after it. If a stored login and a saved
 * driver_id both exist, the form is skipped: fastSync runs in LoginPreSyncTask, and its result
 * code picks the next screen. Otherwise the login form is shown and a config task loads a list of
 * links. onClickLogin then posts the credentials on a worker thread, clears any other driver's
 * data, signs in, and runs the same fastSync to choose between opening the route list and signing
 * out again. fastSync compares the server's route versions with the stored routes, and when they
 * differ it reloads all driver data under the application's write lock.
 */
package weldadex.driverapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import weldadex.driverapp.Constants;
import weldadex.driverapp.NVDriverApplication;
import weldadex.driverapp.R;
import weldadex.driverapp.adapter.DriverConfigAdapter;
import weldadex.driverapp.api.WeldadexAPI;
import weldadex.driverapp.dao.DatabaseManager;
import weldadex.driverapp.model.WeldadexAPIResponse;
import weldadex.driverapp.model.Preference;
import weldadex.driverapp.model.Route;
import weldadex.driverapp.service.RouteUpdateService;
import weldadex.driverapp.service.TimeSynchronizer;
import weldadex.driverapp.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverLoginActivity extends Activity {
	private static final boolean isDevMode = false;

	/**
	 * Only one message dialog is kept at a time; showMessageDialog closes the previous one before
	 * it builds the next.
	 */
	private AlertDialog dialog; // message Dialog
	private ProgressDialog progressDialog;
	private EditText editTextUsername;
	private EditText editTextPassword;
	private boolean isLoggedIn = false;

	/**
	 * Created in onCreate, but only shown by LoginPreSyncTask on the auto-login path.
	 */
	private ProgressDialog preSyncDialog = null;
	/**
	 * These are the result codes of fastSync, and each caller maps them to a screen or a sign-out.
	 * FAST_SYNC_WRONG_SERVER_FORMAT is also fastSync's starting value, so it is what comes back
	 * when the version request throws a JSONException.
	 */
	private static final int FAST_SYNC_NETWORK_FAILURE = 0;
	private static final int FAST_SYNC_DATA_CHANGED = 1;
	private static final int FAST_SYNC_DATA_ALL_DELETED = 2;
	private static final int FAST_SYNC_DATA_UNCHANGED = 3;
	private static final int FAST_SYNC_WRONG_SERVER_FORMAT = 4;
	private static final int FAST_SYNC_FAILED_UPDATE_ALL = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preSyncDialog = new ProgressDialog(this);

		// Auto-login needs both the signed-in flag and a stored driver_id. In this activity the
		// preference is written only on the successful sync branches of onClickLogin.
		isLoggedIn = DatabaseManager.isLoggedIn();
		final Preference preference = DatabaseManager
				.getPreferenceByKey("driver_id");
		if (isLoggedIn && preference != null) {
			((NVDriverApplication) getApplication()).startServicesOnce();
			// Start async task to sync data to memory
			String driverId = preference.getValue();
			// No layout is set on this path, so the form fields stay null; the pre-sync spinner is
			// all that shows until the task starts the next screen.
			new LoginPreSyncTask().execute(driverId);
			TimeSynchronizer.doServerTimeUpdate(this);
		} else {
			setContentView(R.layout.driver_login);
			// The config task looks up the progress bar and list views from driver_login, so it
			// must start after setContentView.
			new DriverConfigAsyncTask().execute();
			TextView country = (TextView) findViewById(R.id.country_text);
			editTextUsername = (EditText) findViewById(R.id.driver_username);
			editTextPassword = (EditText) findViewById(R.id.driver_password);

			country.setText(Constants.country.name());
			// Pressing the keyboard's Go action in the password field logs in the same way as the
			// login button.
			editTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId,
										KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_GO) {
						onClickLogin(v);
						handled = true;
					}
					return handled;
				}
			});
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final String currentVersion = ((NVDriverApplication) getApplication())
				.getCurrentVersion();
		// isLoggedIn is set in onCreate, so the title shows the stored login state, not the result
		// of a login attempt made on this screen.
		if (!isLoggedIn) {
			getActionBar().setTitle(
					"NVDriver v" + currentVersion + " - "
							+ getResources().getString(R.string.please_login));
		} else {
			getActionBar().setTitle(
					"NVDriver v" + currentVersion + " - "
							+ getResources().getString(R.string.welcome_back));
		}

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.my, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle action bar item clicks here.
		final int id = item.getItemId();
		// The settings item is consumed and does nothing.
		if (id == R.id.action_settings) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Left empty, so the back key does nothing on this screen.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Runs the whole login on a named worker thread behind a progress dialog that cannot be
	 * cancelled. Each branch closes that dialog, then shows a message or toast or starts the next
	 * activity. Any exception, including a missing JSON field in the response, ends in the generic
	 * login_failed message.
	 */
	public void onClickLogin(final View view) {
		Log.d("Login", "V");

		progressDialog = ProgressDialog.show(
				DriverLoginActivity.this,
				getResources().getString(R.string.please_wait),
				getResources().getString(R.string.autenticating, true));
		progressDialog.setCancelable(false);

		new Thread(new Runnable() {
			public void run() {
				try {
					String username = editTextUsername.getText().toString();
					String password = editTextPassword.getText().toString();

					// A fixed username and password pair, matched ignoring case, opens the log
					// list instead of contacting the server.
					if (username.equalsIgnoreCase("log")
							&& password.equalsIgnoreCase("ninjitsu")) {
						Utils.LOG(DriverLoginActivity.class, "onClickLogin", "Enter Log Mode");
						startActivity(new Intent(
								"weldadex.driverapp.LogListActivity"));
						finish();
					} else if (username.equals("") || password.equals("")) {
						Utils.closeDialog(DriverLoginActivity.this,
								progressDialog);
						// Show message
						showMessageDialog(getResources().getString(
								R.string.incorrect_credentials));

					} else {
						boolean isResupplyDriver = false;
						// Get Driver ID
						JSONObject loginRequest = new JSONObject();
						loginRequest.put("username",
								username);
						loginRequest.put("password",
								password);

						// The request code goes in the first position and the JSON body in the
						// fifth; the three middle positions stay null for this call.
						final String[] params = { Integer.toString(WeldadexAPI.POST_DRIVER_LOGIN), null,
								null, null, loginRequest.toString() };
						final WeldadexAPIResponse apiResponse = WeldadexAPI
								.accessWeldadexEngine(params);

						// Only HTTP 500 is treated as a failure reported by the server. Its
						// errorMessage is appended when the body parses; otherwise only login_fail
						// is shown. Every other status is parsed as a success body below.
						if (apiResponse.getCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
							String msg = getResources().getString(
									R.string.login_fail)
									+ "\n";
							try {
								final JSONObject resObj = new JSONObject(
										apiResponse.getBody());
								msg += resObj.getString("errorMessage");
							} catch (final JSONException e) {
								e.printStackTrace();
							}

							Utils.closeDialog(DriverLoginActivity.this,
									progressDialog);
							showMessageDialog(msg);
						} else {
							final String res = apiResponse.getBody();
							final JSONObject resObj = new JSONObject(res);

							// getInt throws if id is missing, and that exception lands in the
							// outer catch.
							final int driverId = resObj.getInt("id");
							final JSONObject tagsObject;
							if (resObj.has("tags")) {
								tagsObject = resObj.getJSONObject("tags");
							} else {
								tagsObject = null;
							}

							// If tags are absent, or RESUPPLY is missing or false, the driver is
							// stored as a non-resupply driver.
							if (tagsObject != null) {
								if (tagsObject.has("RESUPPLY")
										&& tagsObject.getBoolean("RESUPPLY")) {
									isResupplyDriver = true;
								} else {
									isResupplyDriver = false;
								}
							}

							// An id of zero or below is treated as rejected credentials.
							if (driverId > 0) {
								// This runs before the new driver_id is stored, so it still
								// compares against the previous driver's id.
								pastLoginCleanup(driverId);
								// login Success
								DatabaseManager.signIn();
								DatabaseManager
										.setResupplyDriver(isResupplyDriver);

								// fastSync blocks this worker thread on network and database work,
								// and its code decides whether the sign-in stands.
								final int code = fastSync(driverId,
										getApplication());
								switch (code) {
									// Covers no TCP connection or a status of -1. The sign-in is
									// undone, so the next start shows the form again.
									case FAST_SYNC_NETWORK_FAILURE:
										DatabaseManager.signOut();
										Utils.closeDialog(DriverLoginActivity.this,
												progressDialog);
										showMessageDialog(getResources().getString(
												R.string.network_unstable_message));
										break;

									case FAST_SYNC_DATA_CHANGED:
										Utils.closeDialog(DriverLoginActivity.this,
												progressDialog);
										DatabaseManager.createPreference("driver_id", Integer.toString(driverId));
										startActivity(new Intent("weldadex.driverapp.RouteList"));
										onLogin();
										finish();
										break;

									// In this branch onLogin runs and the toast is issued first;
									// the route list starts two seconds later, because the sleep
									// runs on this worker thread.
									case FAST_SYNC_DATA_ALL_DELETED:
										Utils.closeDialog(DriverLoginActivity.this,
												progressDialog);
										DatabaseManager.createPreference("driver_id",
												Integer.toString(driverId));
										Utils.toast(
												DriverLoginActivity.this,
												getResources().getString(
														R.string.no_assigned_route),
												Toast.LENGTH_LONG);
										onLogin();
										try {
											Thread.sleep(2 * 1000);
											startActivity(new Intent(
													"weldadex.driverapp.RouteList"));
											finish();
										} catch (Exception e) {
											e.printStackTrace();
										}
										break;

									case FAST_SYNC_DATA_UNCHANGED:
										Utils.closeDialog(DriverLoginActivity.this,
												progressDialog);
										DatabaseManager.createPreference("driver_id", Integer.toString(driverId));
										onLogin();
										startActivity(new Intent("weldadex.driverapp.RouteList"));
										finish();
										break;

									// The sign-in is undone and no new driver_id is written, so
									// any stored preference keeps its earlier value.
									case FAST_SYNC_FAILED_UPDATE_ALL:
										DatabaseManager.signOut();
										Utils.closeDialog(DriverLoginActivity.this,
												progressDialog);
										Utils.toast(
												DriverLoginActivity.this,
												getResources().getString(
														R.string.update_route_data_failed),
												Toast.LENGTH_LONG);
										break;

									// FAST_SYNC_WRONG_SERVER_FORMAT has no case here, so it lands
									// in this default: it signs out and shows the network-unstable
									// toast.
									default:
										DatabaseManager.signOut();
										Utils.closeDialog(DriverLoginActivity.this,
												progressDialog);
										Utils.toast(
												DriverLoginActivity.this,
												getResources()
														.getString(
																R.string.network_unstable_message),
												Toast.LENGTH_LONG);
										break;
								}
							} else {
								Utils.closeDialog(DriverLoginActivity.this,
										progressDialog);
								showMessageDialog(getResources().getString(
										R.string.incorrect_credentials));
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					Utils.closeDialog(DriverLoginActivity.this, progressDialog);
					showMessageDialog(getResources().getString(
							R.string.login_failed));
				}
			}
		}, "Handle-Login-Thread").start();

	}

	/**
	 * Starts the application's services and a server time update. onCreate makes the same two
	 * calls on its auto-login path.
	 */
	private void onLogin() {
		((NVDriverApplication) getApplication()).startServicesOnce();
		TimeSynchronizer.doServerTimeUpdate(this);
		Utils.LOG(DriverLoginActivity.class, "onLogin", "on successfully login");
	}

	private void doTrackDeployment() {
		try {
			// Time sync
			TimeSynchronizer.doServerTimeUpdate(this);
			final Date date = TimeSynchronizer.getServerDate(getApplicationContext());
			if (date != null) {
				RouteListActivity.trackDeployment(((NVDriverApplication) this
								.getApplication()).getAndroidId(), // androidId
						((NVDriverApplication) this.getApplication())
								.getVersionCode(), // versionCode
						date);
			}

		} catch (final NumberFormatException e) {
			Utils.LOG(DriverLoginActivity.class, "doTrackDeployment", "[Error] cannot parse driverId");
		}
	}

	// when login with another Driver, delete all data from previous Driver
	private void pastLoginCleanup(final int newDriverId) {
		final Preference preference = DatabaseManager.getPreferenceByKey("driver_id");
		if (preference != null) {
			try {
				// When the stored id equals the new one, the data is kept. A stored id that cannot
				// be parsed is only logged, and nothing is deleted.
				final int currentDriverId = Integer.parseInt(preference.getValue());
				if (newDriverId != currentDriverId) {
					// Deleting all data of current driver data
					DatabaseManager.deleteAllDriverData();
				}
			} catch (final Exception e) {
				Utils.debug("Failed to parse driver Id : " + e.getMessage());
			}
		}
	}

	/**
	 * Can be called from the login worker thread, because the dialog is created, assigned to the
	 * field and shown inside a Runnable posted to the UI thread.
	 */
	private void showMessageDialog(final String message) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
		builder.setMessage(message);

		Utils.closeDialog(this, dialog);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog = builder.create();
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// A negative vertical margin fraction moves the window off its default position.
				dialog.getWindow().getAttributes().verticalMargin = -0.4f;
				dialog.show();
			}
		});
	}

	/**
	 * Static and uses no activity state, so the login thread and LoginPreSyncTask both call it off
	 * the UI thread. A status of -1 gives network failure, 200 compares versions, and 404 wipes
	 * and reloads. Any other status counts as unchanged.
	 */
	private static int fastSync(final long driverId, final Application application) {
		int code = FAST_SYNC_WRONG_SERVER_FORMAT;

		if (!((NVDriverApplication) application).isTCPConnected()) {
			code = FAST_SYNC_NETWORK_FAILURE;
		} else {
			final List<Route> currentRoutes = DatabaseManager.getAllRoutes();
			RouteUpdateService.RestRouteVersionResults restResponse;
			try {
				restResponse = RouteUpdateService.restGetVersionAllRoutes(driverId);
			} catch (final JSONException e) {
				return code;
			}

			final int statusCode = restResponse.getStatusCode();
			switch (statusCode) {
				case -1:
					code = FAST_SYNC_NETWORK_FAILURE;
					break;

				case HttpURLConnection.HTTP_OK: {
					final Map<Long, Integer> latestRouteVersionMap = restResponse.getRouteVersionMap();
					if (latestRouteVersionMap == null) {
						code = FAST_SYNC_WRONG_SERVER_FORMAT;
						break;
					}

					// First pass: a server route counts as a change if its version differs from
					// the stored one, or if no stored route has its id. Example: the server sends
					// {10→3, 11→1} and the store holds route 10 at v3. For id 11, countMismatches
					// reaches 1, which equals the list size, so the route is new and isChanged
					// becomes true. With no stored routes, every server route counts as new.
					boolean isChanged = false;
					// Checking each server route version from previous client
					for (final long routeId : latestRouteVersionMap.keySet()) {
						int countMismatches = 0;
						boolean isNewRoute = false;
						boolean isVersionMissmatch = false;
						for (final Route route : currentRoutes) {
							if (route.getId() == routeId) {
								if (route.getVersion() != latestRouteVersionMap.get(routeId)) {
									isVersionMissmatch = true;
								}
							} else {
								countMismatches++;
							}
						}

						if (countMismatches == currentRoutes.size()) {
							isNewRoute = true;
						}

						if (isNewRoute || isVersionMissmatch) {
							isChanged = true;
						}
					}
					// Checking all route version from server with previous client
					if (!isChanged) {
						for (final Route route : currentRoutes) {
							int countMismatches = 0;
							for (final long routeId : latestRouteVersionMap.keySet()) {
								if (route.getId() == routeId) {
									countMismatches = 0;
									break;
								} else {
									countMismatches++;
								}
							}

							if (countMismatches == latestRouteVersionMap.size()) {
								isChanged = true;
								break;
							}
						}
					}

					// Any change means a full wipe and reload, not a per-route update. The
					// application's write lock is held while the tables are emptied and refilled.
					// Any exception during the reload yields FAST_SYNC_FAILED_UPDATE_ALL.
					if (isChanged) {
						final NVDriverApplication nvApp = (NVDriverApplication) application;
						nvApp.initializeDB();
						try {
							nvApp.getTransactionLock().writeLock().lock();

							Utils.debug("Change(s) detected, update latest data from backend");
							DatabaseManager.deleteAllDriverData();

							RouteUpdateService.updateAllRoutesDB(driverId);
							code = FAST_SYNC_DATA_CHANGED;
						} catch (final Exception e) {
							Utils.debug(DriverLoginActivity.class, "Failed to update all route data");
							code = FAST_SYNC_FAILED_UPDATE_ALL;
						} finally {
							nvApp.getTransactionLock().writeLock().unlock();
						}
					} else {
						code = FAST_SYNC_DATA_UNCHANGED;
					}

					break;
				}

				// Check if no route found in server
				case HttpURLConnection.HTTP_NOT_FOUND: {
					// The stored data is wiped and the reload is still called. On success this
					// gives FAST_SYNC_DATA_ALL_DELETED, which callers show as no assigned route.
					final NVDriverApplication nvApp = (NVDriverApplication) application;
					nvApp.initializeDB();
					try {
						nvApp.getTransactionLock().writeLock().lock();

						Utils.debug("Change(s) detected, update latest data from backend");
						DatabaseManager.deleteAllDriverData();

						RouteUpdateService.updateAllRoutesDB(driverId);
						code = FAST_SYNC_DATA_ALL_DELETED;
					} catch (final Exception e) {
						Utils.debug(DriverLoginActivity.class, "Failed to update all route data");
						code = FAST_SYNC_FAILED_UPDATE_ALL;
					} finally {
						nvApp.getTransactionLock().writeLock().unlock();
					}

					break;
				}

				// Any other status leaves the stored data untouched.
				default:
					code = FAST_SYNC_DATA_UNCHANGED;
					break;
			}
		}

		return code;
	}

	/**
	 * Trigger pre-sync to populate cache data when last login was success
	 */
	private class LoginPreSyncTask extends AsyncTask<String, Void, Integer> {
		/**
		 * Shows the spinner on the UI thread before doInBackground starts.
		 */
		@Override
		protected void onPreExecute() {
			preSyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			preSyncDialog.setTitle("Loading Route List ...");
			preSyncDialog.setCanceledOnTouchOutside(false);
			preSyncDialog.show();
			try {
				Thread.sleep(200);
			} catch (Exception ignored) {
			}
		}

		@Override
		protected Integer doInBackground(final String... params) {
			// The stored driver_id must be numeric; a value that fails to parse throws inside the
			// background task.
			final long driverId = Long.parseLong(params[0]);
			return fastSync(driverId, getApplication());
		}

		@Override
		protected void onPostExecute(final Integer fastSyncCode) {
			Utils.closeProgressDialog(preSyncDialog);
			// Most outcomes move on to a list screen and finish this activity. A failed reload or
			// an unknown code instead signs out and calls recreate, which rebuilds this activity
			// through the form branch of onCreate.
			switch (fastSyncCode) {
				case FAST_SYNC_NETWORK_FAILURE:
					postAction("weldadex.driverapp.RouteList",
							"Network failure, data maybe not up-to-date");
					break;

				case FAST_SYNC_DATA_CHANGED:
					postAction("weldadex.driverapp.RouteList", null);
					break;

				case FAST_SYNC_DATA_ALL_DELETED:
					postAction("weldadex.driverapp.RouteList",
							getResources().getString(R.string.no_assigned_route));
					break;

				case FAST_SYNC_DATA_UNCHANGED:
					// With unchanged data, an active route (an id above zero) resumes straight
					// into its waypoint list.
					final int activeRouteId = DatabaseManager.activeRoute();
					final String nextActivity;
					if (activeRouteId > 0) {
						nextActivity = "weldadex.driverapp.WaypointList";
					} else {
						nextActivity = "weldadex.driverapp.RouteList";
					}
					postAction(nextActivity, null);
					break;

				case FAST_SYNC_WRONG_SERVER_FORMAT:
					postAction("weldadex.driverapp.RouteList",
							"Wrong route format, Please report back to our operator !");
					break;

				case FAST_SYNC_FAILED_UPDATE_ALL:
					DatabaseManager.signOut();
					recreate();
					Toast.makeText(DriverLoginActivity.this,
							"Network error, please log in", Toast.LENGTH_LONG).show();
					break;

				default:
					DatabaseManager.signOut();
					recreate();
					Toast.makeText(DriverLoginActivity.this,
							"Network error, please log in", Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * Starts the target by its action string, toasts the message if there is one, then
		 * finishes this activity.
		 */
		private void postAction(final String targetActivity, final String message) {
			startActivity(new Intent(targetActivity));
			if (message != null) {
				Toast.makeText(DriverLoginActivity.this,
						message, Toast.LENGTH_LONG).show();
			}
			finish();
		}
	}

	/**
	 * Fetches a flat JSON object of name-to-URL pairs and lists the names; tapping a name opens
	 * its URL with ACTION_VIEW. On failure it shows an underlined retry link instead.
	 */
	private class DriverConfigAsyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Filled in doInBackground and read on the UI thread in onPostExecute; each task instance
		 * has its own map.
		 */
		Map<String, String> keyValue = new HashMap<>();
		ProgressBar progressBar;

		@Override
		protected void onPreExecute() {
			progressBar = (ProgressBar) findViewById(R.id.driver_config_progress_bar);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			WeldadexAPIResponse response = WeldadexAPI.accessWeldadexEngine(Integer.toString(WeldadexAPI.GET_DRIVER_CONFIG_PARAMS));
			// A non-200 response and a body that does not parse both return false.
			if (response.getCode() == HttpURLConnection.HTTP_OK) {
				String resString = response.getBody();
				try {
					final JSONObject resObj = new JSONObject(resString);
					Iterator<String> iterator = resObj.keys();
					while (iterator.hasNext()){
						String keyString = iterator.next();
						String linkUrl = resObj.getString(keyString);
						keyValue.put(keyString, linkUrl);
					}
					return true;
				} catch (final JSONException e) {
					e.printStackTrace();
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			progressBar.setVisibility(View.GONE);
			if (isSuccess) {
				ListView configListView = (ListView) findViewById(R.id.driver_config_list);
				// The keys come from a HashMap, so the list order is not the order the server
				// sent.
				final List<String> list = new ArrayList<>(keyValue.keySet());
				DriverConfigAdapter adapter = new DriverConfigAdapter(DriverLoginActivity.this, list);
				configListView.setAdapter(adapter);
				configListView.setVisibility(View.VISIBLE);
				configListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(keyValue.get(list.get(position))));
						startActivity(browserIntent);
					}
				});
			} else {
				Utils.toastShort(DriverLoginActivity.this,
						getResources().getString(R.string.fail_to_sync));
				final TextView retryText = (TextView) findViewById(R.id.driver_config_retry);
				retryText.setPaintFlags(retryText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				retryText.setVisibility(View.VISIBLE);
				retryText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each retry needs a new task, because an AsyncTask instance can only be
						// executed once.
						new DriverConfigAsyncTask().execute();
						retryText.setVisibility(View.GONE);
					}
				});
			}
		}
	}
}
