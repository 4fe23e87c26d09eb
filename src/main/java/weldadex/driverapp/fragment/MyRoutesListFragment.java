package weldadex.driverapp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import weldadex.driverapp.R;
import weldadex.driverapp.activity.BarCodeScannerActivity;
import weldadex.driverapp.activity.RouteListTabsActivity;
import weldadex.driverapp.activity.UpdatableFragment;
import weldadex.driverapp.adapter.RouteListAdapter;
import weldadex.driverapp.api.WeldadexAPI;
import weldadex.driverapp.dao.DatabaseManager;
import weldadex.driverapp.model.WeldadexAPIResponse;
import weldadex.driverapp.model.Preference;
import weldadex.driverapp.model.Route;
import weldadex.driverapp.model.Transaction;
import weldadex.driverapp.model.Waypoint;
import weldadex.driverapp.service.RouteUpdateService;
import weldadex.driverapp.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link Fragment} subclass for list all routes associated to the driver.
 */
public class MyRoutesListFragment extends Fragment implements UpdatableFragment {

    private SlidingDrawer slidingDrawer;
    private List<Route> routes;
    private RouteListAdapter routeListAdapter;

    private long routeId;
    private int driverId;
    private int clickedRoute;
    private RelativeLayout listViewLayout;

    /**
     * This method will change from different layout of fragment to another.
     * In this scenario, it will change to layout of this fragment.
     *
     * @param inflater A {@link LayoutInflater} object used to inflate view in fragment
     * @param container A {@link ViewGroup} object
     * @param savedInstanceState A {@link Bundle} object maps from string keys to various Parcelable values
     * @return View A {@link View} object
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated before the driver check; without a stored driver_id the method
        // returns null.
        View rootView = inflater.inflate(R.layout.fragment_my_routes_list, container, false);


        try {

            // Get driver id from preference
            Preference driverPref = DatabaseManager.getPreferenceByKey("driver_id");

            // Check if any preference found
            if (driverPref == null) {
                // No driver stored, no view to show
                rootView = null;
            } else {
                // Assign driver id
                driverId = Integer.parseInt(driverPref.getValue());
                // The adapter shares this list, so update() must change it in place rather than
                // replace it.
                routes = DatabaseManager.getAllMyRoutes(driverId);
                routeListAdapter = new RouteListAdapter(getActivity(), routes);

                slidingDrawer = (SlidingDrawer) rootView.findViewById(R.id.sliding_drawer);
                ListView listView = (ListView) rootView.findViewById(R.id.list_routes);
                final Button enterRouteButton = (Button) rootView.findViewById(R.id.button_enter_route);
                final Button scanParcelButton = (Button) rootView.findViewById(R.id.button_scan_parcel);
                final Button unclaimRouteButton = (Button) rootView.findViewById(R.id.button_unclaim_route);
                listViewLayout = (RelativeLayout) rootView.findViewById(R.id.list_view_layout);
                listView.setAdapter(routeListAdapter);

                final View listRootView = rootView;
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The drawer buttons act on the route at this position, so clickedRoute
                        // must stay valid for routes.
                        clickedRoute = position;
                        TextView routeIdText = (TextView) listRootView.findViewById(R.id.sliding_route_id);
                        routeIdText.setText(getResources().getString(R.string.route_id_subtitle) + " " + routes.get(clickedRoute).getId());

                        // Unclaim is offered only for CDS routes that have a parent route; -1
                        // means no parent.
                        if (routes.get(clickedRoute).isCDS() && routes.get(clickedRoute).getParentRouteId() != -1) {
                            unclaimRouteButton.setVisibility(View.VISIBLE);
                        } else {
                            unclaimRouteButton.setVisibility(View.GONE);
                        }
                        slidingDrawer.animateToggle();
                    }
                });

                slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
                    @Override
                    public void onDrawerOpened() {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)listViewLayout.getLayoutParams();
                        // With the drawer open, the list is no longer pinned to the bottom, so the
                        // drawer does not cover it.
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                        listViewLayout.setLayoutParams(layoutParams);
                    }
                });

                slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
                    @Override
                    public void onDrawerClosed() {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)listViewLayout.getLayoutParams();
                        // Closing the drawer pins the list to the bottom again; in addRule, -1
                        // stands for true.
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
                        listViewLayout.setLayoutParams(layoutParams);
                    }
                });

                /*
                    Enter Route button click handler
                */
                enterRouteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickEnterRoute();
                    }
                });

                /*
                    Scan parcels button click handler
                */
                scanParcelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickScanParcels();
                    }
                });

                /*
                    Un-claim Route button click handler
                */
                unclaimRouteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickUnclaimRoute();
                    }
                });

                // Disable swipe to refresh
                SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.my_routes_swipe_refresh_layout);
                swipeLayout.setEnabled(false);
            }
        } catch (Exception e) {
            // Any failure during setup, including a bad driver_id, is only logged and the view is
            // returned as it is.
            e.printStackTrace();
        }

        return rootView;
    }

    /**
     * Click handler for Enter Route button to display waypoints list inside route.
     */
    private void onClickEnterRoute() {
        routeId = routes.get(clickedRoute).getId();
        boolean isOutBounded = routes.get(clickedRoute).isOutBounded();

        // The fresh database read catches waypoints added since the list was loaded; it assumes
        // the same order by position.
        if (routes.get(clickedRoute).getWaypointCount() == 0 && DatabaseManager.getAllMyRoutes(driverId).get(clickedRoute).getWaypointCount() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.no_assigned_waypoint)
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // Render list of assign waypoints for route
            renderWaypointList(routeId, isOutBounded);
        }
    }

    /**
     * Click handler for Scan Parcels button
     */
    private void onClickScanParcels() {
        // Check if any waypoints assign to route
        if (routes.get(clickedRoute).getWaypointCount() == 0 && DatabaseManager.getAllMyRoutes(driverId).get(clickedRoute).getWaypointCount() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.no_assigned_waypoint)
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            routeId = routes.get(clickedRoute).getId();
            // Check if checksum matches to avoid missing orders
            new CheckSumAndEnterScanner(routeId, driverId).execute();
        }
    }

    /**
     * Click handler for Un-claim Route button
     */
    private void onClickUnclaimRoute() {
        routeId = routes.get(clickedRoute).getId();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.unclaim_route_dialog)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Un-claim route from Your Route database and backend
                        Activity activity = getActivity();
                        // Unclaiming only happens when the host is RouteListTabsActivity; the
                        // drawer is closed either way.
                        if (activity instanceof RouteListTabsActivity) {
                            ((RouteListTabsActivity) activity).unClaimRoute(driverId, routeId);
                        }
                        slidingDrawer.animateToggle();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel_button), null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * This function will replace the RouteListTabsView with WayPointListView
     *
     * @param routeId A long value
     * @param isOutBounded A boolean value
     */
    private void renderWaypointList(Long routeId, boolean isOutBounded) {
        // Store or update route_id to preference
        // Created preference of route id
        DatabaseManager.deletePreference("route_id");
        // Delete then create keeps a single "route_id" preference for the waypoint screen to read.
        DatabaseManager.createPreference("route_id", Long.toString(routeId));

        // Created preference of out-bounded flag
        DatabaseManager.deletePreference("is_out_bounded_route");
        DatabaseManager.createPreference("is_out_bounded_route", String.valueOf(isOutBounded));

        // Intent for WayPointListActivity
        Intent intent = new Intent("weldadex.driverapp.WaypointList");
        // Start activity with created intent
        startActivity(intent);
        // Closes current screen
        getActivity().finish();
    }

    /**
     * This function will UnClaim/Removes the selected route for the driver.
     */
    private void unclaimRouteApi() {
        // The request runs off the main thread; its answer is shown on the UI thread, where the
        // dialog and the sync task must start.
        Thread callAPIThread = new Thread(new Runnable() {
            public void run() {
                String[] requestParams = {Integer.toString(WeldadexAPI.POST_UNCLAIM_ROUTE),
                        Integer.toString(driverId), Long.toString(routeId), null, new JSONObject().toString()};
                final WeldadexAPIResponse weldadexAPIResponse = WeldadexAPI.accessWeldadexEngine(requestParams);
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // Successful response from server.
                        if (weldadexAPIResponse.getCode() == HttpURLConnection.HTTP_OK) {
                            // Show success message for un-claiming
                            String message = "Route " + routeId + " unclaimed from Your Route successfully.";
                            Utils.toast(getActivity(), message, Toast.LENGTH_SHORT);
                            // Sync data from server to local database
                            Activity activity = getActivity();
                            if (activity instanceof RouteListTabsActivity) {
                                ((RouteListTabsActivity) activity).forceSync();
                            }
                        } else if (weldadexAPIResponse.getCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                            // Prepare un-successful message for un-claiming
                            String message = "Failed to un-claim Route " + routeId + ".\n";
                            try {
                                JSONObject jsonResponseObject = new JSONObject(weldadexAPIResponse.getBody());
                                // When errorMessage is missing or the body is not JSON, the message keeps
                                // only its first line.
                                message += jsonResponseObject.getString("errorMessage");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Show un-successful message for un-claiming
                            Utils.toast(getActivity(), message, Toast.LENGTH_SHORT);
                            // Sync data from server to local database
                            Activity activity = getActivity();
                            if (activity instanceof RouteListTabsActivity) {
                                ((RouteListTabsActivity) activity).forceSync();
                            }
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            // Prepare un-successful message for un-claiming
                            String message = "Failed to un-claim Route " + routeId + "\n";
                            // Append the response body, if any
                            if (weldadexAPIResponse.getBody() != null && !weldadexAPIResponse.getBody().isEmpty()) {
                                message += weldadexAPIResponse.getBody();
                            }
                            builder.setMessage(message)
                                    .setCancelable(false)
                                    .setPositiveButton(getResources().getString(R.string.ok_button), null);
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                });
            }
        }, "api_call_claim_route");
        // Start the API call thread
        callAPIThread.start();
    }

    @Override
    public void update() {
        // Without a stored driver, or after a failed setup, there is no list to reload; otherwise
        // clearing and refilling keeps the adapter's list.
        if (routes == null) {
            return;
        }
        routes.clear();
        routes.addAll(DatabaseManager.getAllMyRoutes(driverId));
        routeListAdapter.notifyDataSetChanged();
        // The drawer is closed because clickedRoute may point to a different route after
        // reloading.
        if (slidingDrawer.isOpened()) {
            slidingDrawer.close();
        }
    }

    /**
     * AsyncTask to check if all orders has been fetch for the route.
     */
    private class CheckSumAndEnterScanner extends AsyncTask<Void, Void, Void> {

        /**
         * Created when the task is built, so the fragment must be attached at that time.
         */
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());
        private long routeId;
        private int driverId;

        public CheckSumAndEnterScanner(long routeId, int driverId) {
            this.routeId = routeId;
            this.driverId = driverId;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setTitle(getResources().getString(R.string.checksum_update_route));
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String[] requestParams = {Integer.toString(WeldadexAPI.GET_ROUTE_CHECKSUM_VALUE), Integer.toString(this.driverId),
            Long.toString(this.routeId), null, null};
            WeldadexAPIResponse weldadexAPIResponse = WeldadexAPI.accessWeldadexEngine(requestParams);

            // With a matching checksum, nothing is downloaded; any other status, a non-numeric
            // body or a mismatch reloads the route.
            if (weldadexAPIResponse.getCode() == HttpURLConnection.HTTP_OK) {
                try {
                    long checkSum = Long.parseLong(weldadexAPIResponse.getBody());
                    boolean isUpToDate = checkSumIsOrdersUpToDate(this.routeId, checkSum);
                    if (isUpToDate) {
                        return null;
                    }
                }catch (NumberFormatException e) {
                    Log.e(this.toString(), e.toString());
                }
            }

            try {
                // The toast calls are made from the background thread here.
                RouteUpdateService.updateRouteDB(this.driverId, this.routeId, 1);
                Utils.toastShort(getActivity(), getResources().getString(R.string.routes_updated_message));
            }catch (JSONException e) {
                e.printStackTrace();
                Utils.toastShort(getActivity(), getResources().getString(R.string.fail_to_update_route_data));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The scanner opens even if updating the route failed; init_clear asks it to start
            // with no scans.
            Utils.closeProgressDialog(progressDialog);

            // Create intent for outbound parcels
            Intent intent = new Intent("weldadex.driverapp.BarCodeScannerActivity");
            intent.putExtra(BarCodeScannerActivity.PARCEL_TYPE, BarCodeScannerActivity.ParcelType.OUTBOUND_PARCEL);
            intent.putExtra(BarCodeScannerActivity.ROUTE_ID, this.routeId);
            intent.putExtra("init_clear", true);
            // Enter Bar Code Scanner screen
            startActivity(intent);
        }
    }

    /**
     * Returns true only when the Adler-32 of all tracking IDs on the route, sorted, deduplicated
     * and joined with no separator, equals the server value.
     */
    private boolean checkSumIsOrdersUpToDate(long routeId, long checkSumFromServer){
        // Construct checkSum object
        Checksum checkSum = new Adler32();

        // Use treeSet to maintain order, to give consistent result
        TreeSet<String> trackingIds = new TreeSet<String>();

        List<Waypoint> waypoints = DatabaseManager.getAllWayPointsByRouteId(routeId);
        for (Waypoint waypoint : waypoints) {
            List<Transaction> transactions = DatabaseManager.getTransactions(waypoint.getId());
            for (Transaction transaction : transactions) {
                trackingIds.add(transaction.getTrackingId());
            }
        }

        // Example: IDs {"B2","A1"} become "A1B2". With no transactions this is "", whose Adler-32
        // is 1.
        String orderedOrdersString = TextUtils.join("", trackingIds);
        // Update checksum object with the bytes of joined tracking numbers
        checkSum.update(orderedOrdersString .getBytes(), 0, orderedOrdersString .getBytes().length);
        return checkSum.getValue() == checkSumFromServer;
    }
}
