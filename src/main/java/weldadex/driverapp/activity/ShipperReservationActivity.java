/*
 * Runs the driver's pickup screen for one shipper stop: it loads the waypoint whose id comes in
 * the intent, shows its contact, address, load and instructions, and lists the shipper's order
 * tracking ids that are not yet scanned. The barcode scanner (request 0) sends back the scanned,
 * unscanned and non-order parcel lists and their counts, and these replace the screen's own lists.
 * The signature screen (request 1) sends back the shipper's name, contact, notes, handed parcel
 * count and signature, and then pushWaypointToSync stores the scanned parcels, signs the waypoint
 * as "All success", starts a one-off sync and closes the screen. While visible, the activity
 * registers itself with the application as the active shipper-reservation screen so that
 * route-refresh, reminder and message dialogs reach it. A background task reloads this shipper's
 * orders under the application's shared write lock and then re-renders the screen.
 */
package weldadex.driverapp.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import weldadex.driverapp.NVDriverApplication;
import weldadex.driverapp.R;
import weldadex.driverapp.dao.DatabaseManager;
import weldadex.driverapp.fragment.ListParcelsScanDialogFragment;
import weldadex.driverapp.model.Location;
import weldadex.driverapp.model.Message;
import weldadex.driverapp.model.Preference;
import weldadex.driverapp.model.ReservationOrder;
import weldadex.driverapp.model.Waypoint;
import weldadex.driverapp.service.AlarmReceiver;
import weldadex.driverapp.service.RouteUpdateService;
import weldadex.driverapp.service.TimeSynchronizer;
import weldadex.driverapp.utils.Utils;

import org.json.JSONException;

public class ShipperReservationActivity extends Activity implements IRefreshActivity{
    /**
     * These values are filled only from the signature screen's result (request 1) and are passed
     * unchanged to signReservationWaypoint.
     */
    private String shipperName = null, shipperContact = null, shipperNotes = null, signatureBase64 = null;
    /**
     * handedParcels stays -1 until the signature result supplies "parcels_handed", or it is set to
     * 0 for "Nobody at location". The ordered and non-order counts come from the scanner, and
     * receivedParcelCount comes from manual input until pushWaypointToSync overwrites it.
     */
    private int waypointId, shipperId, handedParcels = -1, orderedParcelCount = 0, nonOrderParcelCount = 0, receivedParcelCount = 0;
    private Waypoint waypoint;
    /**
     * Reloaded for the shipper in each renderUI call; its size is the denominator of the "scanned
     * / total" display.
     */
    private List<ReservationOrder> orders = new ArrayList<ReservationOrder>();

    /**
     * These three lists go to the scanner and to the parcel list dialog, and the lists the scanner
     * returns replace them; renderUI rebuilds only the unscanned list.
     */
    private ArrayList<String> unScanOrderedParcels = new ArrayList<String>();
    private ArrayList<String> scannedOrderedParcels = new ArrayList<String>();
    private ArrayList<String> scannedNonOrderParcels = new ArrayList<String>();
    private static final boolean isDevMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shipper_reservation);
        renderUI();
    }
    
    /**
     * Returns false when the waypoint no longer exists, after opening the waypoint list and
     * finishing; refreshUI uses this to skip re-registering. It is also called after a successful
     * forced sync, so its work must stay safe to repeat.
     */
    private boolean renderUI(){
        waypointId = getIntent().getIntExtra("waypointId", 0);
        waypoint = DatabaseManager.getWaypoint(waypointId);

        //In case, waypoint has been deleted
        if(waypoint == null){
            Intent intent = new Intent("weldadex.driverapp.WaypointList");
            startActivity(intent);
            finish();
            return false;
        }

        //Update shipper
        shipperId = waypoint.getShipperId();
        orders = DatabaseManager.getOrderTrackingIds(shipperId);

        //Set details to UI
        TextView textViewContactName = (TextView) findViewById(R.id.shipper_contact_name);
        TextView textViewContact = (TextView) findViewById(R.id.shipper_contact);
        TextView textViewAddress = (TextView) findViewById(R.id.shipper_address);
        TextView textViewEstLoad = (TextView) findViewById(R.id.shipper_est_load);
        TextView textViewInstructions = (TextView) findViewById(R.id.shipper_instructions);
        TextView textViewShipperName = (TextView) findViewById(R.id.shipper_name);

        String comments = waypoint.getShipperComment();
        // A stored comment whose text is the literal word "null" is shown as no comment.
        if(comments.equals("null")) comments = "";
        // For example, the comment "Back door" with the time window "9-12" is shown as "Back door
        // (9-12)".
        if(waypoint.getTimeWindow() != null)
            comments += " ("+ waypoint.getTimeWindow() +")";


        textViewContactName.setText(waypoint.getContactName());
        textViewContact.setText(waypoint.getContact());
        textViewAddress.setText(waypoint.getAddress1()+"\n"+waypoint.getAddress2());
        textViewEstLoad.setText(waypoint.getApproxVolume());
        textViewInstructions.setText(comments);
        textViewShipperName.setText(waypoint.getShipperName());

        // The unscanned list is rebuilt from the current orders, minus any already scanned; for
        // orders A, B and C with B scanned, it becomes A and C.
        unScanOrderedParcels.clear();

        if(scannedOrderedParcels.size() > 0){
            for(int i = 0; i < orders.size(); i++){
                if(!scannedOrderedParcels.contains(orders.get(i).getTrackingId())){
                    unScanOrderedParcels.add(orders.get(i).getTrackingId());
                }
            }
        } else {
            for (int i = 0; i < orders.size(); i++){
                unScanOrderedParcels.add(orders.get(i).getTrackingId());
            }
        }

        // For a waypoint that is already completed, the reached button is disabled and the leave
        // button gets a listener that only shows a notice and returns to the list, so no second
        // signature flow starts.
        if(waypoint.getOverallStatus().equalsIgnoreCase("All success")){
            Button reachButton = (Button)findViewById(R.id.reached_location);
            Button leaveButton = (Button)findViewById(R.id.leave_location);
            reachButton.setEnabled(false);
            leaveButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ShipperReservationActivity.this);
                    builder.setMessage("You had left the location")
                        .setPositiveButton("Return to List", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ShipperReservationActivity.this.finish();
                            }
                        });
                    AlertDialog alert = builder.show();
                    TextView messageText = (TextView)alert.findViewById(android.R.id.message);
                    messageText.setGravity(Gravity.CENTER);
                }
            });
            leaveButton.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
        }
        // Registers this screen so that application-level dialogs are sent to it.
        NVDriverApplication app = (NVDriverApplication)getApplication();
        app.setActiveActivity(NVDriverApplication.ActivityType.SHIPPER_RESERVATION, this);

        return true;
    }
    
    /**
     * Shows the routes-updated notice and then re-reads the waypoint; it re-registers only if the
     * waypoint still exists.
     */
    public void refreshUI(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.routes_updated_message)
        .setCancelable(false)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        if(!alert.isShowing()){
            alert.show();
        }

        if(renderUI()) {
            NVDriverApplication app = (NVDriverApplication) getApplication();
            app.setActiveActivity(NVDriverApplication.ActivityType.SHIPPER_RESERVATION, this);
        }

    }
    
    /**
     * The reminder states how many waypoints are late and the alarm's minute threshold. Every
     * listed waypoint has its time sensitivity set to "2" as soon as the dialog appears, not when
     * OK is pressed; OK only clears the pending reminder.
     */
    public void reminderUI(List<Waypoint> waypointsReminder){
        int waypointsSize = waypointsReminder.size();
        String reminderMsg = String.format(getResources().getString(R.string.late_reminder), waypointsSize, AlarmReceiver.REMINDER_MINUTES);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(reminderMsg)
                .setCancelable(false)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                NVDriverApplication app = (NVDriverApplication) ShipperReservationActivity.this.getApplication();
                app.setIsPendingWaypointsReminder(null);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        for (int j = 0; j < waypointsReminder.size(); j++) {
            DatabaseManager.setWaypointTimeSensitivity(waypointsReminder.get(j).getId(), "2");
        }
    }

    /**
     * Pressing OK clears the application's pending-dialog flag, so the same message is not queued
     * again.
     */
    public void showMessage(Message message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(message.getTitle())
                .setMessage(message.getContent())
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            NVDriverApplication app = (NVDriverApplication) ShipperReservationActivity.this.getApplication();
                            app.setIsPendingShowDialog(null);
                        }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Paired with onStop, so the application holds this screen only while it is visible.
     */
    protected void onResume() {
        super.onResume();
        NVDriverApplication app = (NVDriverApplication)getApplication();
        app.setActiveActivity(NVDriverApplication.ActivityType.SHIPPER_RESERVATION, this);
    }
    
    public void onStop() {
        super.onStop();
        NVDriverApplication app = (NVDriverApplication)getApplication();
        app.removeActiveActivity(NVDriverApplication.ActivityType.SHIPPER_RESERVATION);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar = getActionBar();
        // The title shows the waypoint id taken from the intent.
        actionBar.setTitle("Waypoint-" + waypointId);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.shipper_reservation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean returnValue;
        switch (item.getItemId()){
            // The dialog gets the screen's current scanned and unscanned lists.
            case R.id.action_view_orders :

                Bundle bundle = new Bundle();

                bundle.putStringArrayList(ListParcelsScanDialogFragment.LIST_SCANNED_PARCELS, scannedOrderedParcels);
                bundle.putStringArrayList(ListParcelsScanDialogFragment.LIST_UN_SCAN_PARCELS, unScanOrderedParcels);

                FragmentManager fm = getFragmentManager();
                ListParcelsScanDialogFragment listParcelsScanDialogFragment = new ListParcelsScanDialogFragment();
                listParcelsScanDialogFragment.setArguments(bundle);
                listParcelsScanDialogFragment.show(fm, "Parcels with Order");

                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if(resultCode == RESULT_OK) {
            if (requestCode == 0) {
                orderedParcelCount = data.getIntExtra("parcel_w_order", 0);
                nonOrderParcelCount = data.getIntExtra("parcel_w_o_order", 0);
                unScanOrderedParcels = data.getStringArrayListExtra("un_scan_parcels");
                scannedOrderedParcels = data.getStringArrayListExtra("scanned_parcels");
                scannedNonOrderParcels = data.getStringArrayListExtra("non_order_parcels");

                TextView orderedParcelText = (TextView) findViewById(R.id.parcel_w_order);
                TextView nonOrderParcelText = (TextView) findViewById(R.id.parcel_w_o_order);
                TableRow orderedParcelRow = (TableRow) findViewById(R.id.parcel_w_order_label);
                TableRow nonOrderParcelRow = (TableRow) findViewById(R.id.parcel_w_o_order_label);

                // For example, 2 scanned out of 5 orders shows "2 / 5".
                orderedParcelText.setText(String.valueOf(orderedParcelCount) + " / " + orders.size());
                nonOrderParcelText.setText(String.valueOf(nonOrderParcelCount));

                orderedParcelRow.setVisibility(View.VISIBLE);
                nonOrderParcelRow.setVisibility(View.VISIBLE);
            }

            if (requestCode == 1) {
                shipperName = data.getStringExtra("name");
                shipperContact = data.getStringExtra("contact");
                shipperNotes = data.getStringExtra("notes");
                // Stays -1 if the signature screen did not send a handed count.
                handedParcels = data.getIntExtra("parcels_handed", -1);
                signatureBase64 = data.getStringExtra("signatureBase64");

                pushWaypointToSync();
            }
        }
    }
    
    /**
     * Stores each scanned parcel under the waypoint's reservation id, then signs the waypoint. The
     * sign time is the server-synchronised time, or the device clock when that is unavailable.
     */
    private void pushWaypointToSync(){

        int reservationId = waypoint.getReservationId();

        for(int i = 0; i < scannedOrderedParcels.size(); i++){
            DatabaseManager.addScannedParcels(reservationId, scannedOrderedParcels.get(i));
        }

        for(int i = 0; i < scannedNonOrderParcels.size(); i++){
            DatabaseManager.addScannedParcels(reservationId,scannedNonOrderParcels.get(i));
        }

        Date signTime = TimeSynchronizer.getServerDate(getApplicationContext());
        if(signTime == null) {
            signTime = new Date();
        }
        Location location = Utils.getCurrentLocation();


        // Received parcels are the handed count minus all scanned parcels. For example, 10 handed
        // with 3 ordered and 2 non-order scans gives 5; for "Nobody at location", 0 handed and no
        // scans gives 0. This replaces any count entered by hand.
        receivedParcelCount = handedParcels - (scannedOrderedParcels.size() + scannedNonOrderParcels.size());

        DatabaseManager.signReservationWaypoint(waypointId, "All success", signatureBase64, signTime,
                location.getLatitude(), location.getLongitude(), receivedParcelCount, waypoint.getComments(),
                shipperName, shipperContact, shipperNotes);

        // Starts one sync attempt right away, so the signed waypoint does not wait for the next
        // scheduled run.
        AlarmReceiver alarmReceiver = new AlarmReceiver();
        alarmReceiver.updateSyncedWaypointsOnce(getApplicationContext());

        // Reports success to the caller before this screen closes.
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        finish();

    }

    /**
     * Scanning and manual input are enabled only after the driver marks arrival.
     */
    public void onClickReachedLocation(View view){
        Button reachButton = (Button)findViewById(R.id.reached_location);
        Button inputButton = (Button) findViewById(R.id.shipper_input_parcels);
        Button scanButton = (Button) findViewById(R.id.shipper_scan_parcels);

        reachButton.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
        inputButton.setEnabled(true);
        scanButton.setEnabled(true);
    }

    public void onClickLeaveLocation(View view){

        // Sums the scanned ordered parcels, the scanned non-order parcels and the manual count;
        // for example, 2 + 1 + 0 = 3 goes straight to the signature screen, while 0 asks for
        // confirmation first.
        final int totalParcels = orderedParcelCount + nonOrderParcelCount + receivedParcelCount;

        if(totalParcels == 0){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure you want to leave? Nothing was collected.")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(ShipperReservationActivity.this);
                            builder.setTitle("Nothing was collected").setItems(R.array.nothingCollectedOptions, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Option 0 still collects a signature, with a total of 0.
                                    // Option 1 records "Nobody at location" and signs the waypoint
                                    // without calling the signature screen.
                                    switch (which) {
                                        case 0:
                                            // Capture Signature below
                                            Intent intent = new Intent("weldadex.driverapp.CaptureSignature");
                                            intent.putExtra(CaptureSignatureActivity.IS_SHIPPER_RESERVATION, true);
                                            intent.putExtra(CaptureSignatureActivity.SHIPPER_NAME, waypoint.getShipperName());
                                            intent.putExtra(CaptureSignatureActivity.SHIPPER_CONTACT, waypoint.getContact());
                                            intent.putExtra(CaptureSignatureActivity.TOTAL_PARCEL, totalParcels);
                                            startActivityForResult(intent, 1);
                                            break;

                                        case 1:
                                            waypoint.setComments("Nobody at location");
                                            // Nothing was handed over, so none was received.
                                            handedParcels = 0;
                                            pushWaypointToSync();
                                            break;
                                    }
                                }
                            });
                            builder.show();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {}
                    });
            AlertDialog alert = builder.create();
            if(!alert.isShowing()){
                alert.show();
            }

        } else {
            // Capture Signature below
            Intent intent = new Intent("weldadex.driverapp.CaptureSignature");
            // Parcels were collected, so the signature screen opens directly; its result comes
            // back as request 1.
            intent.putExtra(CaptureSignatureActivity.IS_SHIPPER_RESERVATION, true);
            intent.putExtra(CaptureSignatureActivity.SHIPPER_NAME, waypoint.getShipperName());
            intent.putExtra(CaptureSignatureActivity.SHIPPER_CONTACT, waypoint.getContact());
            intent.putExtra(CaptureSignatureActivity.TOTAL_PARCEL, totalParcels);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Lets the driver enter a count by hand instead of scanning; the keyboard is numeric, and a
     * blank entry changes nothing.
     */
    public void onClickInputParcels(View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(ShipperReservationActivity.this);
        // Set up the input
        final EditText input = new EditText(ShipperReservationActivity.this);
        // Numeric input only
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        input.setHint("Enter # parcels");

        builder.setTitle("Pickup Quantity").setView(input).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String inputQuantity = input.getText().toString();
                if(inputQuantity.trim().length() > 0) {
                    TextView parcelsReceived = (TextView) findViewById(R.id.parcel_received);
                    TableRow parcelsRow = (TableRow) findViewById(R.id.parcel_received_label);

                    // This value feeds totalParcels when the driver leaves.
                    receivedParcelCount = Integer.parseInt(inputQuantity);

                    parcelsReceived.setText(inputQuantity);
                    parcelsRow.setVisibility(View.VISIBLE);
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });


        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Passes the current lists so that scanning resumes from the earlier state; the result comes
     * back as request 0.
     */
    public void onClickScanShipperParcels(View view){
        Intent scannerIntent = new Intent("weldadex.driverapp.BarCodeScannerActivity");
        scannerIntent.putExtra(BarCodeScannerActivity.PARCEL_TYPE, BarCodeScannerActivity.ParcelType.SHIPPER_RESERVATION_PARCEL);
        scannerIntent.putExtra(BarCodeScannerActivity.SHIPPER_ID, shipperId);
        scannerIntent.putExtra(BarCodeScannerActivity.SHIPPER_NAME, waypoint.getShipperName());
        scannerIntent.putExtra("un_scan_parcels", unScanOrderedParcels);
        scannerIntent.putExtra("scanned_parcels", scannedOrderedParcels);
        scannerIntent.putExtra("non_order_parcels", scannedNonOrderParcels);
        startActivityForResult(scannerIntent, 0);
    }

    public void onClickSyncData(View view){
        new ForceSyncRouteData(this).execute();
    }

    public void onClickArrive(View view){
        Log.d("AAA", waypoint.getContact());
    }

    public void onClickCall(View view){
        // ACTION_CALL places the call directly instead of opening the dialer first.
        Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ waypoint.getContact()));
        startActivity(phoneIntent);
    }

    public void onClickSMS(View view){
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + waypoint.getContact()));
        smsIntent.putExtra("sms_body", "A courier is on the way to deliver you a package, please let us know if you are unable to receive the package.");
        startActivity(smsIntent);
    }

    public void onClickNavigate(View view){
        // If no app can handle the navigation intent, a toast is shown instead of the screen
        // crashing.
        Intent navigationIntent = Utils.getNaviAppsIntent(waypoint.getContactName(), waypoint.getLatitude(), waypoint.getLongitude());

        try {
            startActivity(navigationIntent);
        }catch(ActivityNotFoundException e){
            Utils.toast(this, getResources().getString(R.string.Maps_App_not_found), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Shows a spinner, replaces this shipper's stored orders with freshly fetched ones in the
     * background, then re-renders the screen and reports success or failure in a dialog.
     */
    private class ForceSyncRouteData extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private ShipperReservationActivity activity;

        private ProgressDialog progressDialog;

        public ForceSyncRouteData(ShipperReservationActivity shipperActivity) {
            activity = shipperActivity;
            context = shipperActivity;
            progressDialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setTitle("Syncing Orders");
            progressDialog.setMessage("Wait while loading...");
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            Preference dbPreference = DatabaseManager.getPreferenceByKey("driver_id");
            // Without a stored driver id the task fails at once and leaves the database unchanged.
            if(dbPreference == null) {
                return false;
            } else {
                long driverId = Long.parseLong(dbPreference.getValue());
                long routeId = Long.parseLong(DatabaseManager.getPreferenceByKey("route_id").getValue());
                try {
                    // Acquire lock
                    getTransactionLock().writeLock().lock();

                    // Delete all old
                    DatabaseManager.deleteOrdersByShipperId(shipperId);

                    // insert new orders
                    return RouteUpdateService.updateRouteOrdersDB(driverId, routeId, shipperId);

                } catch (JSONException je) {
                    Log.e("ShipperReservationActivity", "ForceSyncRouteData", je);
                    return false;
                } finally {
                    // Release lock
                    getTransactionLock().writeLock().unlock();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Closes the spinner before the result dialog is shown.
            Utils.closeProgressDialog(progressDialog);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

            if (result) {
                // The screen's order and unscanned lists are rebuilt from the new orders.
                activity.renderUI();
                dialogBuilder.setTitle("Orders updated").setMessage("Orders are up-to-date").setPositiveButton("OK", null);
            } else {
                dialogBuilder.setTitle("Fail to update orders").setMessage("Orders might not be up-to-date.\nCheck your network connection and try again").setPositiveButton("OK", null);
            }

            dialogBuilder.create().show();
        }
    }

    /**
     * Returns the single lock held by the application, which serves as the guard for database
     * transactions across screens and services.
     */
    private ReentrantReadWriteLock getTransactionLock() {
        return ((NVDriverApplication)getApplication()).getTransactionLock();
    }
}
