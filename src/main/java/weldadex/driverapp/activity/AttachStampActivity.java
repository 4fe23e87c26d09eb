/*
 * Lets a driver pair each order's tracking ID at a waypoint with a scanned stamp label and then
 * save those pairs. Setup builds the order list from the database, merging in any transactions
 * passed with the intent, and binds it to the adapter. Tapping a row, or the remove control of an
 * unstamped row, launches the scanner with request code 0, and onActivityResult writes the
 * returned stamp ID into the order at selectedPosition. A slide-then-press control opens a dialog
 * that stores every stamped order and returns their count to the caller.
 */
package weldadex.driverapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import weldadex.driverapp.R;
import weldadex.driverapp.adapter.AttachStampAdapter;
import weldadex.driverapp.dao.DatabaseManager;
import weldadex.driverapp.model.ReservationOrder;
import weldadex.driverapp.model.Transaction;
import weldadex.driverapp.model.Waypoint;

public class AttachStampActivity extends Activity {

    /**
     * Index into orders of the row being scanned; it is set just before each scanner launch and
     * read back in onActivityResult, because the scan result itself carries no position.
     */
    private int selectedPosition;
    private SeekBar completeScanSlider;
    private TextView sliderText;
    private Button sliderConfirmButton;
    private int waypointId;
    private String routeId;
    private Waypoint waypoint;
    private List<ReservationOrder> orders = new ArrayList<>();
    private int shipperId;
    private ListView trackingIdsListView;
    /**
     * Set when the confirm button is pressed so the delayed slider reset leaves the confirmed
     * state alone; cleared again when the dialog is cancelled.
     */
    private final AtomicBoolean isConfirm = new AtomicBoolean(false);
    private List<Transaction> transactions = new ArrayList<>();
    /**
     * Tracking IDs already in orders, used to keep a transaction from adding a duplicate row.
     */
    private Map<String, Boolean> ordersMap = new HashMap<>();
    /**
     * Recomputed on each confirm and sent back to the caller as the "total_stamp_parcels" extra.
     */
    private int totalStampParcels;
    private AttachStampAdapter adapter;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attach_stamp);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));

        setTitle(getResources().getString(R.string.attach_stamp) + " (1/2)");

        renderTrackingIdsList();

        registerSliderToConfirm();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean success = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                success = false;
        }

        return success;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled or failed scan leaves the order untouched.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 0:
                // Relies on selectedPosition still naming the row that started the scan.
                orders.get(selectedPosition).setStampId(data.getStringExtra("stamp_id_scanned"));
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }

    }


    private void renderTrackingIdsList(){

        // Falls back to 0 when the intent has no waypoint ID.
        waypointId = getIntent().getIntExtra("waypointId", 0);
        routeId = getIntent().getStringExtra("routeId");

        waypoint = DatabaseManager.getWaypoint(waypointId);
        if (getIntent().getSerializableExtra("transactions") != null) {
            transactions = (ArrayList<Transaction>)getIntent().getSerializableExtra("transactions");
        }

        // Without a waypoint there is nothing to list, so the activity opens the waypoint list and
        // finishes; the list view and adapter are never set in that case.
        if(waypoint == null){
            Intent intent = new Intent("weldadex.driverapp.WaypointList");
            startActivity(intent);
            finish();
        }

        else{
            // With transactions, stored orders are loaded by waypoint ID and each unseen
            // transaction tracking ID is both stored and appended with no stamp; e.g. stored A,B
            // plus transactions B,C gives A,B,C with only C inserted.
            if (transactions.size() > 0) {
                orders = DatabaseManager.getOrderTrackingIds(waypoint.getId());
                for(ReservationOrder order : orders) {
                    ordersMap.put(order.getTrackingId(), true);
                }
                for(Transaction transaction : transactions) {
                    if (!ordersMap.containsKey(transaction.getTrackingId())) {
                        DatabaseManager.addReservationOrder(waypoint.getId(), transaction.getTrackingId());
                        ordersMap.put(transaction.getTrackingId(), true);
                        orders.add(new ReservationOrder(transaction.getTrackingId(), null));
                    }
                }

                adapter = new AttachStampAdapter(this, orders);

            } else {

                // Without transactions, orders are looked up by the waypoint's shipper ID rather
                // than its own ID.
                shipperId = waypoint.getShipperId();
                orders = DatabaseManager.getOrderTrackingIds(shipperId);

                adapter = new AttachStampAdapter(this, orders);

            }

            trackingIdsListView = (ListView) findViewById(R.id.attachStamp_list);
            trackingIdsListView.setAdapter(adapter);

            trackingIdsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
                    selectedPosition = position;
                    scanStampLabel(orders.get(position).getTrackingId());
                }
            });
        }
    }

    private void scanStampLabel(String trackingId) {
        Intent scannerIntent = new Intent("weldadex.driverapp.BarCodeScannerActivity");
        // Request code 0 is the only code handled in onActivityResult.
        scannerIntent.putExtra(BarCodeScannerActivity.PARCEL_TYPE, BarCodeScannerActivity.ParcelType.STAMP_LABEL_PARCEL);
        scannerIntent.putExtra("tracking_id", trackingId);
        startActivityForResult(scannerIntent, 0);
    }

    private void registerSliderToConfirm() {

        completeScanSlider = (SeekBar) findViewById(R.id.slide_to_confirm);
        sliderText = (TextView) findViewById(R.id.slider_text);
        sliderConfirmButton = (Button) findViewById(R.id.slide_confirm_button);

        completeScanSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only swaps the thumb drawable; whether the slide counts is decided on release.
                if (progress > 95) {
                    seekBar.setThumb(getResources().getDrawable(R.drawable.slider));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar){
                sliderText.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar){

                // Releasing below 90 snaps back to 0; 90 or more snaps to 100 and replaces the
                // slider with the confirm button for 3 seconds.
                if (seekBar.getProgress() < 90){
                    seekBar.setProgress(0);
                    completeScanSlider.setBackgroundColor(getResources().getColor(R.color.dark_gray));
                    sliderText.setVisibility(View.VISIBLE);

                } else {
                    seekBar.setProgress(100);
                    completeScanSlider.setBackgroundColor(getResources().getColor(R.color.green));

                    sliderConfirmButton.setVisibility(View.VISIBLE);
                    sliderText.setVisibility(View.INVISIBLE);
                    seekBar.setVisibility(View.INVISIBLE);

                    // Reset the slider if the confirm button is not pressed in time
                    sliderConfirmButton.postDelayed(new Runnable() {
                        public void run() {
                            // If the button was pressed in time, the restore is skipped so it does
                            // not reappear behind the dialog.
                            if (!isConfirm.get()) {
                                completeScanSlider.setVisibility(View.VISIBLE);
                                sliderText.setVisibility(View.VISIBLE);
                                sliderConfirmButton.setVisibility(View.INVISIBLE);
                                completeScanSlider.setProgress(0);
                                completeScanSlider.setBackgroundColor(getResources().getColor(R.color.dark_gray));
                            }
                        }
                    }, 3000);
                }
            }
        });

        sliderConfirmButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Set before the dialog opens so a pending reset cannot undo the confirmed state.
                isConfirm.set(true);
                sliderConfirmButton.setText(getResources().getString(R.string.confirmed));
                onClickConfirm();
            }
        });
    }

    private void onClickConfirm(){
        // Counted again on every confirm, so rescans or removals after a cancelled dialog give a
        // fresh number.
        totalStampParcels = 0;

        for (ReservationOrder order : orders) {
            if (order.getStampId() != null) {
                totalStampParcels++;
            }
        }
            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Dialog_MinWidth);
            String msg = String.format(getResources().getString(R.string.confirm_scanned_parcel), totalStampParcels);

            builder.setMessage(msg).setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.confirm_button), new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int id){

                            // Only orders with a stamp ID are stored; routeId must hold an integer
                            // string here.
                            for (ReservationOrder order : orders) {
                                if (order.getStampId() != null) {
                                    DatabaseManager.addTagStamps(order.getTrackingId(), order.getStampId(), waypointId, Integer.parseInt(routeId));
                                }
                            }
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("total_stamp_parcels", totalStampParcels);
                            setResult(RESULT_OK, returnIntent);

                            finish();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int id){
                            // Cancelling restores the same idle slider state as the timed reset
                            // and clears isConfirm so later timeouts can reset again.
                            completeScanSlider.setVisibility(View.VISIBLE);
                            sliderText.setVisibility(View.VISIBLE);
                            sliderConfirmButton.setText(getResources().getString(R.string.press_to_confirm_button));
                            sliderConfirmButton.setVisibility(View.INVISIBLE);
                            completeScanSlider.setProgress(0);
                            completeScanSlider.setBackgroundColor(getResources().getColor(R.color.dark_gray));


                            isConfirm.set(false);

                        }

                    });

            AlertDialog dialog = builder.create();
            dialog.show();

            // Buttons are fetched after show(), when the dialog has created them; each is
            // null-checked before styling.
            Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positiveBtn != null) {
                positiveBtn.setBackgroundColor(getResources().getColor(R.color.green));
            }

            Button negativeBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (negativeBtn != null) {
                negativeBtn.setBackgroundColor(getResources().getColor(R.color.dark_red));
            }


    }

    /**
     * Called from a view inside a list row: a stamped row asks before clearing its stamp in both
     * the database and the list, while an unstamped row starts a scan instead.
     */
    public void onClickRemoveStampId(View row){

        // The row position comes from the clicked view's parent, so that view must sit directly
        // inside the row view the list knows.
        final int position = trackingIdsListView.getPositionForView((View)row.getParent());
        String stampId = orders.get(position).getStampId();

        if (stampId != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Dialog);
            builder.setMessage(getResources().getString(R.string.confirm_delete_stamp_id))
                    .setPositiveButton(getResources().getString(R.string.delete_button), new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int id){

                            DatabaseManager.updateStampId(orders.get(position).getTrackingId(), null);
                            orders.get(position).setStampId(null);
                            adapter.notifyDataSetChanged();

                        }
                    }).setNegativeButton(getResources().getString(R.string.cancel_button), null);

            builder.create().show();

        } else {

            selectedPosition = position;
            scanStampLabel(orders.get(position).getTrackingId());

        }

    }

}
