/*
 * Drives a camera barcode scanner that runs in one of four modes chosen by the PARCEL_TYPE extra:
 * outbound route scanning, shipper reservation pickup, truck inbound hand-back and stamp label
 * attach. Camera frames reach handleDecode through BarCodeScannerHandler, decode turns the bitmap
 * into text with ZXing, and handleResultCode applies that mode's rules to the text. Outbound
 * progress lives in static maps keyed by route id, so it outlives a single activity instance and
 * is read directly by the nested SubmitScannedParcels task; the other modes keep plain lists that
 * travel in and out through intent extras. A wrong or missing parcel sets a static lock that only
 * a route or global password clears, and the submit tasks post parcels to the server before
 * starting the route through ScanIntoRoute.
 */
package weldadex.driverapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import weldadex.driverapp.BarCodeScanner.AmbientLightManager;
import weldadex.driverapp.BarCodeScanner.BarCodeScannerHandler;
import weldadex.driverapp.BarCodeScanner.BeepManager;
import weldadex.driverapp.BarCodeScanner.CameraFocusFrameView;
import weldadex.driverapp.BarCodeScanner.CameraManager;
import weldadex.driverapp.NVDriverApplication;
import weldadex.driverapp.R;
import weldadex.driverapp.adapter.BarCodeScannerAdapter;
import weldadex.driverapp.api.WeldadexAPI;
import weldadex.driverapp.dao.DatabaseManager;
import weldadex.driverapp.fragment.ListParcelsScanDialogFragment;
import weldadex.driverapp.fragment.LongBarOptionsDialogFragment;
import weldadex.driverapp.model.Message;
import weldadex.driverapp.model.Preference;
import weldadex.driverapp.model.ReservationOrder;
import weldadex.driverapp.model.Route;
import weldadex.driverapp.model.Transaction;
import weldadex.driverapp.model.Waypoint;
import weldadex.driverapp.utils.Utils;
import weldadex.driverapp.service.AlarmReceiver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the surface callback that starts the camera, as the listener for the option dialogs, and
 * as a refreshable activity for reminders and messages. onCreate picks the layout and loads state
 * for the mode. onResume builds a fresh CameraManager and either opens the camera at once or waits
 * for surfaceCreated. onPause stops decoding and closes the camera. Outbound state is static, so
 * every field of that group must be treated as shared between instances and the background submit
 * task.
 */
public class BarCodeScannerActivity extends Activity implements SurfaceHolder.Callback, LongBarOptionsDialogFragment.LongBarOptionsDialogListener, IRefreshActivity {

    /**
     * Intent extra keys shared with the activities that start this one and with the type-in
     * activity it can switch to.
     */
    public static final String ROUTE_ID = "route_id";
    public static final String SHIPPER_ID = "shipper_id";
    public static final String SHIPPER_NAME = "shipper_name";
    public static final String PARCEL_TYPE = "parcel_type";

    /**
     * Exists only while the camera is open: initCamera creates it, onResume and onPause set it to
     * null, and every delayed restart checks it for null first.
     */
    private BarCodeScannerHandler handler;
    /**
     * Posts the one-shot delayed focus used by scheduleAutoFocus when the preview surface is not
     * ready yet.
     */
    private Handler mAutoFocusHandler;
    CameraFocusFrameView focusFrameView;
    private CameraManager cameraManager;
    private BeepManager beepManager;
    private AmbientLightManager ambientLightManager;
    RelativeLayout routeListBackground;
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    TextView textViewRouteCount;
    /**
     * Tracks whether the preview surface currently exists; surfaceCreated sets it and
     * surfaceDestroyed clears it, and onResume reads it to decide whether the camera can be opened
     * immediately.
     */
    boolean hasSurface;

    private TextView orderCount;
    private TextView nonOrderCount;
    private TextView scannedParcelsCount;
    private TextView lastDPIDtv;

    private String shipperName;
    private int shipperId;
    /**
     * Null when the starting intent carries no PARCEL_TYPE extra; every mode check then falls
     * through to the outbound branch.
     */
    private ParcelType parcelType;
    /**
     * The three shipper lists are replaced in onCreate by the lists the caller passed, so counts
     * carry over between this scanner and the type-in screen; a scanned text moves from the
     * unscanned list to the scanned one, or lands in the non-order list.
     */
    private ArrayList<String> unScanOrderedParcels = new ArrayList<String>();
    private ArrayList<String> scannedOrderedParcels = new ArrayList<String>();
    private ArrayList<String> scannedNonOrderParcels = new ArrayList<String>();
    /**
     * Outside truck mode this keeps its initial empty list; handleResultCode still hands it to a
     * new truck-mode scanner after a pass-back unlock.
     */
    private ArrayList<String> truckScannedParcels = new ArrayList<String>();
    /**
     * Its size is the denominator of the "scanned / total" shipper counter.
     */
    private List<ReservationOrder> orders = new ArrayList<ReservationOrder>();
    /**
     * Filled by onClickStopScanning from the current route's unscanned list and used only as a
     * number in the missing-parcel dialog texts.
     */
    private int remainingParcels;
    /**
     * Stamp mode: the tracking id the stamp will be attached to, and the upper-cased stamp id read
     * last; onClickAttachYes stores the pair.
     */
    private String stampTrackingId = null;
    private String stampIdScanned = null;
    private TextView sliderText;
    private Button sliderConfirmButton;
    private SeekBar completeScanSlider;
    private TextView shipperText;

    public Handler getHandler() {
        return handler;
    }

    public CameraFocusFrameView getFocusFrameView() {
        return focusFrameView;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    // For each route, store all the correct transactions to be scanned.
    public static final ConcurrentMap<Long, ArrayList<Transaction>> routeIdTransactions = new ConcurrentHashMap<Long, ArrayList<Transaction>>();

    // For each route, store all the transactions that are already scanned.
    public static final ConcurrentMap<Long, ArrayList<String>> routeIdScannedParcels = new ConcurrentHashMap<Long, ArrayList<String>>();

    // For each route, store all the transactions that are NOT yet scanned.
    public static final ConcurrentMap<Long, ArrayList<String>> routeIdUnScanParcels = new ConcurrentHashMap<Long, ArrayList<String>>();

    // For each route, store all the wrong parcels scanned.
    public static final ConcurrentMap<Long, ArrayList<String>> routeIdScannedWrongParcels = new ConcurrentHashMap<Long, ArrayList<String>>();

    // For each stamp id, the tracking id it belongs to.
    public static final ConcurrentMap<String, String> stampIdTrackingId = new ConcurrentHashMap<String, String>();

    /**
     * The map fields are final, so each setter replaces their contents in place; putAll copies the
     * entries, but the lists inside them remain the caller's lists.
     */
    public static void setRouteIdTransactions(ConcurrentMap<Long, ArrayList<Transaction>> transactions) {
        BarCodeScannerActivity.routeIdTransactions.clear();
        BarCodeScannerActivity.routeIdTransactions.putAll(transactions);
    }

    public static void setRouteIdScannedParcels(ConcurrentMap<Long, ArrayList<String>> scannedParcels) {
        BarCodeScannerActivity.routeIdScannedParcels.clear();
        BarCodeScannerActivity.routeIdScannedParcels.putAll(scannedParcels);
    }

    public static void setRouteIdUnScanParcels(
            ConcurrentMap<Long, ArrayList<String>> unScanParcels) {
        BarCodeScannerActivity.routeIdUnScanParcels.clear();
        BarCodeScannerActivity.routeIdUnScanParcels.putAll(unScanParcels);
    }

    public static void setRouteIdScannedWrongParcels(
            ConcurrentMap<Long, ArrayList<String>> wrongScannedParcels) {
        BarCodeScannerActivity.routeIdScannedWrongParcels.clear();
        BarCodeScannerActivity.routeIdScannedWrongParcels.putAll(wrongScannedParcels);
    }

    public static void setStampIdTrackingId(
            ConcurrentMap<String, String> stampIdTrackingId) {
        BarCodeScannerActivity.stampIdTrackingId.clear();
        BarCodeScannerActivity.stampIdTrackingId.putAll(stampIdTrackingId);
    }

    /**
     * The lock is static so that it survives a new instance: onCreate checks it and shows the
     * locked banner and the password dialog again.
     */
    public static boolean getScanToUnlockMode() {
        return scanToUnlockMode;
    }

    public static void setScanToUnlockMode(boolean scanToUnlockMode) {
        BarCodeScannerActivity.scanToUnlockMode = scanToUnlockMode;
    }
    public static String getLockedByTrackingId() {
        return lockedByTrackingId;
    }

    public static void setLockedByTrackingId(String trackingId) {
        BarCodeScannerActivity.lockedByTrackingId = trackingId;
    }

    // when the scanner is locked, tracking id is stored that caused the lock.
    private static String lockedByTrackingId;

    /**
     * Set during renderRouteListCount to the first waypoint of each route that has waypoints, so
     * after several routes it holds the value from the last such route. The submit tasks send it
     * with every parcel.
     */
    private static long waypointId;

    public static long getWaypointId() {
        return waypointId;
    }

    /**
     * Replaced only when the intent brings a different route id; it is also the key under which
     * wrongly scanned parcels are recorded.
     */
    private static long routeId;

    public static long getRouteId( ) {
        return routeId;
    }

    /**
     * Holds the single route given through the intent, or every stored route when that id is not
     * found in the database; renderRouteListCount iterates it and the list adapter shows it.
     */
    public static List<Route> routes = new ArrayList<Route>();

    /**
     * Tracking ids already flagged as van-from in the database; renderRouteListCount counts them
     * as scanned, and SubmitScannedParcels strips them before posting so they are not sent a
     * second time.
     */
    private static ArrayList<String> vanInboundedParcels = new ArrayList<String>();

    private static boolean scanToUnlockMode = false;

    /**
     * The first route supplies the unlock passwords and is the route the submit tasks post for.
     */
    public static Route getFirstRoute() {
        return routes.get(0);
    }

    /**
     * Slide-to-complete control in two steps. Releasing the thumb below 90 snaps it back to 0;
     * releasing at 90 or more pins it at 100, hides the slider and shows a confirm button for
     * three seconds. Only a tap on that button within the window calls onClickStopScanning, so a
     * single slide never ends scanning by itself.
     */
    private void registerSliderToComplete() {
        // Complete Scan Slider //
        completeScanSlider = (SeekBar) findViewById(R.id.slide_to_complete);
        sliderText         = (TextView) findViewById(R.id.slider_text);
        sliderConfirmButton = (Button) findViewById(R.id.slide_confirm_button);

        completeScanSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The thumb drawable changes only once the drag passes 95, as feedback that a
                // release now will be accepted.
                if (progress > 95)
                    seekBar.setThumb(getResources().getDrawable(R.drawable.slider));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                sliderText.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // For example, a release at 89 resets the slider to green with its hint text,
                // while a release at 92 switches to the confirm state.
                if (seekBar.getProgress() < 90) {
                    seekBar.setProgress(0);
                    completeScanSlider.setBackgroundColor(getResources().getColor(R.color.green));
                    sliderText.setVisibility(View.VISIBLE);
                } else {
                    seekBar.setProgress(100);
                    completeScanSlider.setBackgroundColor(getResources().getColor(R.color.light_red));
                    sliderConfirmButton.setVisibility(View.VISIBLE);
                    sliderText.setVisibility(View.INVISIBLE);
                    seekBar.setVisibility(View.INVISIBLE);
                    // After 3000 ms the slider comes back in its reset state, cancelling the
                    // confirm step when the button was not tapped.
                    sliderConfirmButton.postDelayed(new Runnable()   {
                        @Override
                        public void run() {
                            completeScanSlider.setVisibility(View.VISIBLE);
                            sliderText.setVisibility(View.VISIBLE);
                            sliderConfirmButton.setVisibility(View.INVISIBLE);
                            completeScanSlider.setProgress(0);
                            completeScanSlider.setBackgroundColor(getResources().getColor(R.color.green));
                        }
                    }, 3000);
                }
            }
        });

        sliderConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeScanSlider.setVisibility(View.VISIBLE);
                completeScanSlider.setProgress(0);
                completeScanSlider.setBackgroundColor(getResources().getColor(R.color.green));
                sliderConfirmButton.setVisibility(View.INVISIBLE);
                sliderText.setVisibility(View.VISIBLE);
                // onClickStopScanning does not read its View argument, so null is passed from this
                // code path.
                onClickStopScanning(null);
            }
        });
    }

    /**
     * Chooses the layout and initial data from the mode. Shipper and truck modes take their lists
     * from the intent; stamp mode takes the tracking id to attach to; outbound mode reloads route
     * state from the database when the route changed, rebuilds the per-route maps, and leaves for
     * the route list when nothing is pending. The beep and light managers are created here for all
     * modes, while the camera itself is only prepared in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on so the preview does not stop while the driver is handling parcels.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        parcelType = (ParcelType) getIntent().getSerializableExtra(PARCEL_TYPE);

        if (parcelType == ParcelType.SHIPPER_RESERVATION_PARCEL) {
            setContentView(R.layout.bar_code_scan_shipper);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
            setTitle(getResources().getString(R.string.parcel_scanning_button));

            shipperId          = getIntent().getIntExtra(SHIPPER_ID, 0);
            shipperName        = getIntent().getStringExtra(SHIPPER_NAME);
            // These lists come back from the type-in activity or the caller, which keeps shipper
            // progress across screen switches.
            unScanOrderedParcels = getIntent().getStringArrayListExtra("un_scan_parcels");
            scannedOrderedParcels = getIntent().getStringArrayListExtra("scanned_parcels");
            scannedNonOrderParcels = getIntent().getStringArrayListExtra("non_order_parcels");
            renderShipperReservationList(shipperId);
            registerSliderToComplete();
        } else if (parcelType == ParcelType.STAMP_LABEL_PARCEL) {
            setContentView(R.layout.bar_code_scan_stamp);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
            setTitle(getResources().getString(R.string.attach_stamp) + " (2/2)");

            stampTrackingId = getIntent().getStringExtra("tracking_id");
        } else if (parcelType == ParcelType.TRUCK_INBOUND_PARCEL) {
            setContentView(R.layout.bar_code_scan_truck);
            // The size of the incoming list is shown at once, so a scanner reopened after typing
            // in parcels shows the count so far.
            truckScannedParcels = getIntent().getStringArrayListExtra("scanned_parcels");
            scannedParcelsCount = (TextView) findViewById(R.id.scanner_parcel_truck);
            scannedParcelsCount.setText(String.valueOf(truckScannedParcels.size()));
            registerSliderToComplete();
        } else {
            setContentView(R.layout.bar_code_scan);
            // -1 means no route was given, in which case the static route state from the previous
            // instance is kept.
            long routeId = getIntent().getLongExtra(ROUTE_ID, -1);

            // Reloading only on a route change keeps in-memory scan progress when the same route
            // is reopened.
            if (routeId != -1 && routeId != this.routeId) {
                this.routeId = routeId;
                // Route ID is given through Intent. Reload its scanned parcels and route.
                routeIdScannedParcels.clear();
                String scannedParcels = DatabaseManager.getRouteScannedParcels(this.routeId);
                if (scannedParcels != null) {
                    // The database keeps scanned ids as one string, which Utils converts back into
                    // a list.
                    routeIdScannedParcels.put(this.routeId, Utils.convertStringToArrayList(scannedParcels));
                }
                if (!routes.isEmpty())
                    routes.clear();
                Route route = DatabaseManager.getRouteById(this.routeId);
                if (route != null)
                    routes.add(route);
                else
                    routes = DatabaseManager.getAllRoutes();
            }
            lastDPIDtv = (TextView) findViewById(R.id.dp_id_text_view);

            // True when a route with waypoints has no pending deliveries; the activity then toasts
            // and opens the route list.
            boolean noParcelsLeft = renderRouteListCount();
            if (noParcelsLeft) {
                Utils.toast(this, getResources().getString(R.string.nothing_left_to_scan), Toast.LENGTH_SHORT);
                Intent routeListIntent = new Intent(this, RouteListTabsActivity.class);
                startActivity(routeListIntent);
                finish();
            }

            // A lock set by an earlier instance is restored: the locked banner replaces the slider
            // and the password dialog opens right away.
            if (scanToUnlockMode) {
                // Show text 'SCANNER IS LOCKED.'
                // Lock into scan
                String scannerLockedMsg = String.format(getResources().getString(R.string.scanner_locked_msg), getLockedByTrackingId(), getRouteId());
                scanToUnlockMode(scannerLockedMsg);
                String msg = getResources().getString(R.string.parcel_scanned) + " " + getLockedByTrackingId() + "\n"
                        + getResources().getString(R.string.route_id_subtitle) + " " + getRouteId();
                showPasswordInputDialog(msg);
            }

            renderRouteListAdapter();
            registerSliderToComplete();
        }
        // Starts false in every mode; surfaceCreated flips it once the preview surface exists.
        hasSurface = false;
        beepManager = new BeepManager(this);
        ambientLightManager = new AmbientLightManager(this);
    }
    /**
     * Creates no menu items in any mode; returning true still lets the action bar with its up
     * button appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (parcelType == ParcelType.SHIPPER_RESERVATION_PARCEL) {
        } else if (parcelType == ParcelType.TRUCK_INBOUND_PARCEL) {
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The up button cancels; no scanned lists are returned, unlike onClickStopScanning.
        case android.R.id.home:
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Rebuilds the outbound maps from the database for every route in routes and returns true as
     * soon as a route with waypoints has no pending deliveries. Only pending DELIVERY transactions
     * count. Example: pending A, B and C, where B is flagged van-from and the stored scanned list
     * is [A]; the result is scanned [A, B], unscanned [C], vanInbounded [B] and transactions [A,
     * B, C], with C's stamp id mapped to C when it is present.
     */
    private boolean renderRouteListCount() {
        // With init_clear set, all progress and stamp mappings are dropped, so every pending
        // parcel starts out unscanned.
        if (this.getIntent().getBooleanExtra("init_clear", false)) {
            routeIdScannedParcels.clear();
            routeIdUnScanParcels.clear();
            routeIdScannedWrongParcels.clear();
            stampIdTrackingId.clear();
        }

        // Rebuilt for all routes at once; vanInboundedParcels lets SubmitScannedParcels leave out
        // parcels already marked VAN_FROM_WELDADEX.
        routeIdTransactions.clear();
        vanInboundedParcels.clear();
        // Unscanned lists are never loaded; they are always derived from the pending transactions
        // minus the scanned ones.
        routeIdUnScanParcels.clear();
        
        for (int index=0; index<routes.size(); index++) {
            long routeId = routes.get(index).getId();
            List<Waypoint> waypoints = DatabaseManager.getAllWayPointsByRouteId(routeId);

            ArrayList<Transaction> listTransactions = new ArrayList<Transaction>();

            if (waypoints != null && waypoints.size() > 0) {
               // Overwritten for each route that has waypoints.
               waypointId = DatabaseManager.getFirstWaypointId(routeId);
               
               for (int j = 0; j < waypoints.size(); j++) {
                   // Only waypoints with at least one delivery are queried for transactions.
                   if (waypoints.get(j).getDeliveryCount() > 0) {
                       List<Transaction>transactions = DatabaseManager.getTransactions(waypoints.get(j).getId());

                       for (Transaction transaction : transactions) {
                           // Type and status are compared without case, so pickups and any
                           // non-pending deliveries are left out.
                           if (transaction.getType().equalsIgnoreCase("DELIVERY") && transaction.getStatus().equalsIgnoreCase("Pending"))
                               listTransactions.add(transaction);
                       }
                   }
               }

               // Returning here stops the loop, so routes later in the list are not rebuilt in
               // this call.
               if (listTransactions == null || listTransactions.size() <= 0) {
                   return true;
               }

               // True when the route has no scanned list yet or its list is empty; the two
               // branches below differ only in whether the stored list is consulted.
               boolean isNoParcelScannedYet = false;

               if (routeIdScannedParcels.get(routeId) == null || routeIdScannedParcels.get(routeId).size() == 0) {
                   isNoParcelScannedYet = true;
               }

               // Array for un-matched (un-scanned) transactions
               ArrayList<String> unscannedTrackingIds = new ArrayList<String>();

               // Array for transactions filtered by route id
               ArrayList<Transaction> transactionsFiltered = new ArrayList<Transaction>();

               // Array to hold scanned tracking ids.
               ArrayList<String> scannedTrackingIds = new ArrayList<String>();

               // True, if this route id did not have any parcels scanned yet.
               if (isNoParcelScannedYet) {
                   for (Transaction transaction : listTransactions) {
                       if (transaction.getVanFromWeldadex()) {
                           // Vans inbounded parcels to be updated right away.
                           vanInboundedParcels.add(transaction.getTrackingId());
                           scannedTrackingIds.add(transaction.getTrackingId());
                       } else {
                           unscannedTrackingIds.add(transaction.getTrackingId());
                           // The stamp id is compared with the literal text "null", and those
                           // transactions get no stamp mapping.
                           if (!transaction.getStampId().equals("null"))
                               stampIdTrackingId.put(transaction.getStampId(), transaction.getTrackingId());
                       }
                       transactionsFiltered.add(transaction);
                   }
               } else {
                   // There are some parcels scanned from db.
                   for (Transaction transaction : listTransactions) {
                       // Membership in the stored scanned list decides whether a pending
                       // transaction is already done.
                       if (!routeIdScannedParcels.get(routeId).contains(transaction.getTrackingId())) {
                           // Transaction is not scanned yet.
                           if (transaction.getVanFromWeldadex()) {
                               vanInboundedParcels.add(transaction.getTrackingId());
                               scannedTrackingIds.add(transaction.getTrackingId());
                           } else {
                               unscannedTrackingIds.add(transaction.getTrackingId());
                               if (!transaction.getStampId().equals("null"))
                                   stampIdTrackingId.put(transaction.getStampId(), transaction.getTrackingId());
                           }

                       } else {
                           // Transaction is already scanned.
                           scannedTrackingIds.add(transaction.getTrackingId());
                       }
                       transactionsFiltered.add(transaction);
                   }
               }
               // Each route's scanned list is replaced by the rebuilt one, so stored ids that are
               // no longer pending deliveries drop out.
               routeIdScannedParcels.put(routeId, scannedTrackingIds);
               routeIdUnScanParcels.put(routeId, unscannedTrackingIds);
               routeIdTransactions.put(routeId, transactionsFiltered);
            }
        }

        return false;
    }

    /**
     * The adapter gets references to routes and routeIdTransactions rather than copies. Tapping a
     * row opens a dialog listing that route's scanned and unscanned ids; either list is null when
     * the route has no entry in the map.
     */
    private void renderRouteListAdapter() {
        // Adapter for listing all the routes with number of parcels to be scan.
        BarCodeScannerAdapter adapter = new BarCodeScannerAdapter(getBaseContext(),
                routes, routeIdTransactions);

        ListView listView = (ListView) findViewById(R.id.list_routes_parcels);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Row positions follow the order of routes, the same list the adapter was given.
                long routeId = routes.get(position).getId();

                ArrayList<String> trackingIdsScanned = null;
                ArrayList<String> trackingIdsUnScanned = null;

                if (routeIdScannedParcels.containsKey(routeId)) {
                    trackingIdsScanned = routeIdScannedParcels.get(routeId);
                }
                if (routeIdUnScanParcels.containsKey(routeId)) {
                    trackingIdsUnScanned = routeIdUnScanParcels.get(routeId);
                }

                Bundle args = new Bundle();
                args.putStringArrayList(ListParcelsScanDialogFragment.LIST_SCANNED_PARCELS, trackingIdsScanned);
                args.putStringArrayList(ListParcelsScanDialogFragment.LIST_UN_SCAN_PARCELS, trackingIdsUnScanned);

                FragmentManager fragmentManager = getFragmentManager();
                ListParcelsScanDialogFragment fragment = new ListParcelsScanDialogFragment();
                fragment.setArguments(args);
                fragment.show(fragmentManager, "Parcels in Route");
            }
        });
    }

    /**
     * Loads the shipper's orders and shows "scanned / orders" next to the count of parcels without
     * an order, for example "2 / 5" and "1".
     */
    private void renderShipperReservationList(int shipperId) {
        orders = DatabaseManager.getOrderTrackingIds(shipperId);
        orderCount = (TextView) findViewById(R.id.scanner_parcel_w_order);
        nonOrderCount = (TextView) findViewById(R.id.scanner_parcel_w_o_order);

        orderCount.setText(scannedOrderedParcels.size() + " / " + orders.size());
        nonOrderCount.setText(Integer.toString(scannedNonOrderParcels.size()));
    }

    /**
     * Rebuilds the camera objects on every resume, because onPause closed the driver. In truck and
     * outbound modes the activity registers with the application as the active inbound scanner,
     * which onStop undoes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (parcelType == ParcelType.TRUCK_INBOUND_PARCEL || parcelType == ParcelType.OUTBOUND_PARCEL) {
            ((NVDriverApplication) getApplication()).setActiveActivity(NVDriverApplication.ActivityType.INBOUND_BARCODE_SCANING, this);
        }

        // A new manager is needed each time; the focus view and the ambient light manager are
        // pointed at this instance below.
        cameraManager = new CameraManager(getApplication());

        focusFrameView = (CameraFocusFrameView) findViewById(R.id.focusView);
        focusFrameView.setCameraManager(cameraManager);
        mAutoFocusHandler = new Handler();

        // Cleared so that initCamera creates a handler bound to the new camera manager.
        handler = null;

        focusFrameView.setVisibility(View.VISIBLE);
        surfaceView = (SurfaceView)findViewById(R.id.qrCodeImg);
        surfaceHolder = surfaceView.getHolder();

        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(this);
        }

        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        beepManager.updatePrefs();
        ambientLightManager.start(cameraManager);

        // With a surface, each touch focuses at once; without one, a focus attempt is scheduled
        // one second later and only fires if the surface exists by then.
        View.OnTouchListener listener = new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                if (hasSurface) {
                    // Focus the camera on a touch event
                    cameraManager.focusOnTouch();
                } else {
                    // Focus on a continuous timer
                    scheduleAutoFocus();
                }
                return true;
            }
        };
        surfaceView.setOnTouchListener(listener);
    }

    /**
     * The decode handler is stopped and cleared before the camera driver closes, since the handler
     * was built around this cameraManager. Clearing it also makes any pending delayed restart do
     * nothing.
     */
    @Override
    protected void onPause() {
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }

        ambientLightManager.stop();
        beepManager.close();
        cameraManager.closeDriver();

        // If the surface never appeared, the callback added in onResume is removed here; onResume
        // adds it again on the next resume.
        if (!hasSurface) {
            surfaceView = (SurfaceView)findViewById(R.id.qrCodeImg);
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Mirrors the registration in onResume for the same two modes.
        if (parcelType == ParcelType.TRUCK_INBOUND_PARCEL || parcelType == ParcelType.OUTBOUND_PARCEL) {
            ((NVDriverApplication) getApplication()).removeActiveActivity(NVDriverApplication.ActivityType.INBOUND_BARCODE_SCANING);
        }
        super.onStop();
    }

    /**
     * Back is ignored, so the only exits are the up button, the slider or keyboard switch, and the
     * dialog flows.
     */
    @Override
    public void onBackPressed() {
        // Do nothing!
    }

    /**
     * The hasSurface guard makes initCamera run once per surface. A null holder is only logged
     * here, and initCamera then throws IllegalStateException for it.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        if (holder == null) {
            Utils.LOG(BarCodeScannerActivity.class, "surfaceCreated", "SurfaceHolder is null.");
        }

        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    /**
     * Clearing the flag makes the next onResume wait for surfaceCreated again.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    public void handleFailSound() {
        beepManager.playFailSoundAndVibrate();
    }

    /**
     * A null bitmap returns without scheduling a restart. While the scanner is locked, frames are
     * not decoded at all and the preview restarts after two seconds, so unlocking runs through the
     * password dialog, which calls handleResultCode directly.
     */
    public void handleDecode(Bitmap barcode) {
        boolean fromLiveScan = barcode != null;

        if (fromLiveScan) {
            if (BarCodeScannerActivity.getScanToUnlockMode()) {
                // Do nothing in the scanner when it is locked.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (BarCodeScannerActivity.this.handler != null) {
                            BarCodeScannerActivity.this.handler.restartPreviewAndDecode();
                        }
                    }
                }, 2000);
            } else
                decode(barcode);
        }
    }

    /**
     * Copies the frame to ARGB_8888 so getPixels yields the packed ARGB ints RGBLuminanceSource
     * expects, then lets MultiFormatReader try its supported formats. Any caught exception,
     * including NotFoundException when no barcode is in the frame, leaves qrCodeStr at its initial
     * value. Synchronized so decodes on the same activity run one at a time.
     */
    public synchronized void decode(Bitmap barcode) {
        String qrCodeStr = "";
        Bitmap argbBarcode = barcode.copy(Bitmap.Config.ARGB_8888, true);
        int width = argbBarcode.getWidth();
        int height = argbBarcode.getHeight();
        int[] pixels = new int[width * height];

        argbBarcode.getPixels(pixels, 0, width, 0, 0, width, height);

        try {
            LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

            Reader reader = new MultiFormatReader();
            Result result = reader.decode(bitmap);

            qrCodeStr = result.getText();
        } catch (NullPointerException npe) {
            Utils.LOG(BarCodeScannerActivity.class, "decode", npe.getMessage());
            npe.printStackTrace();
        } catch (NotFoundException nfe) {
            nfe.printStackTrace();
        } catch (ChecksumException ce) {
            Utils.LOG(BarCodeScannerActivity.class, "decode", ce.getMessage());
            ce.printStackTrace();
        } catch (FormatException fe) {
            Utils.LOG(BarCodeScannerActivity.class, "decode", fe.getMessage());
            fe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A decoded text goes to handleResultCode for the current mode; otherwise the fail sound
        // plays and a short toast appears.
        if (qrCodeStr != "") {
            // Successfully able to decode the qr code.
            // Able to decode, handle sound play.
            handleResultCode(qrCodeStr);
        }
        else {
            // Not able to decode, play error sound.
            beepManager.playFailSoundAndVibrate();
            Utils.toastShort(this, getResources().getString(R.string.fail_to_decode));
        }

        // Restart scanning to capture new image after 2 seconds.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (BarCodeScannerActivity.this.handler != null) {
                    BarCodeScannerActivity.this.handler.restartPreviewAndDecode();
                }
            }
        }, 2000);
    }

    /**
     * Applies one scanned or typed text to the current mode. It returns false only when the
     * scanner is locked and the text matches neither password, and the password dialog uses that
     * result to decide whether to close. Every other path, duplicates and unknown parcels
     * included, returns true.
     */
    protected boolean handleResultCode(String qrCodeStr) {
        // Shipper mode beeps for every text and then picks one of four cases: an expected order
        // moves to the scanned list, a repeat of a scanned order or of a non-order parcel only
        // toasts, and anything else is added as a parcel without an order.
        if (parcelType == ParcelType.SHIPPER_RESERVATION_PARCEL) {
            beepManager.playBeepSoundAndVibrate();

            if (unScanOrderedParcels != null && unScanOrderedParcels.contains(qrCodeStr)) {
                unScanOrderedParcels.remove(qrCodeStr);
                scannedOrderedParcels.add(qrCodeStr);

                if (orderCount == null) {
                    orderCount = (TextView) findViewById(R.id.scanner_parcel_w_order);
                }
                // The denominator is the order count loaded in renderShipperReservationList, for
                // example "3 / 5" after the third match.
                orderCount.setText(String.valueOf(scannedOrderedParcels.size()) + " / " + orders.size());
                String msg = getResources().getString(R.string.parcels_with_order) + ": " + qrCodeStr;
                Utils.toast(this, msg, Toast.LENGTH_SHORT);
            } else if (scannedOrderedParcels != null && scannedOrderedParcels.contains(qrCodeStr)) {
                String msg = getResources().getString(R.string.duplicate_parcel_with_order) + " " + qrCodeStr;
                Utils.toast(this, msg, Toast.LENGTH_SHORT);
            } else if (scannedNonOrderParcels != null && scannedNonOrderParcels.contains(qrCodeStr)) {
                String msg = getResources().getString(R.string.parcels_without_order) + ": " + qrCodeStr;
                Utils.toast(this, msg, Toast.LENGTH_SHORT);
            } else {
                scannedNonOrderParcels.add(qrCodeStr);
                if (nonOrderCount == null) {
                    nonOrderCount = (TextView) findViewById(R.id.scanner_parcel_w_o_order);
                }
                nonOrderCount.setText(String.valueOf(scannedNonOrderParcels.size()));
                String msg = getResources().getString(R.string.parcels_without_order) + ": " + qrCodeStr;
                Utils.toast(this, msg, Toast.LENGTH_SHORT);
            }
        } else if (parcelType == ParcelType.STAMP_LABEL_PARCEL) {
            beepManager.playBeepSoundAndVibrate();

            // Stamp ids are upper-cased before they are shown and stored; nothing is saved until
            // onClickAttachYes.
            stampIdScanned = qrCodeStr.toUpperCase();
            Utils.toast(this, "Scan : " + stampIdScanned, Toast.LENGTH_SHORT);

            RelativeLayout confirmBoxLayout = (RelativeLayout) findViewById(R.id.scanner_confirm_box);
            TextView confirmBoxText = (TextView) findViewById(R.id.confirm_text);
            String attachConfirm = String.format(getResources().getString(R.string.confirm_attach_text),
                    stampIdScanned, stampTrackingId);
            confirmBoxText.setText(attachConfirm);
            // The confirm box stays up until Yes saves the pair or Rescan hides it.
            confirmBoxLayout.setVisibility(View.VISIBLE);
        } else if (parcelType == ParcelType.TRUCK_INBOUND_PARCEL) {
            beepManager.playBeepSoundAndVibrate();
            // A repeated text only toasts; a new one is appended and the counter updated.
            if (truckScannedParcels != null && truckScannedParcels.contains(qrCodeStr)) {
                String msg = getResources().getString(R.string.found_duplicate_parcel) + " " + qrCodeStr;
                Utils.toast(this, msg, Toast.LENGTH_SHORT);
            } else {
                truckScannedParcels.add(qrCodeStr);
                if (scannedParcelsCount == null) {
                    scannedParcelsCount = (TextView) findViewById(R.id.scanner_parcel_truck);
                }
                scannedParcelsCount.setText(String.valueOf(truckScannedParcels.size()));
                String msg = getResources().getString(R.string.parcel_scanned) + " " + qrCodeStr;
                Utils.toast(this, msg, Toast.LENGTH_SHORT);
            }
        } else {
            // It's used for outbound inscan.
            if (scanToUnlockMode) {
                // We need to verify qr code str with first route's password and global password if NV allows.
                Route firstRoute = getFirstRoute();
                // Both passwords come from the first route. The unlock password is compared
                // without case, while the global password must match exactly.
                String unlockPassword = firstRoute.getUnlockPassword();
                String globalPassword = firstRoute.getGlobalPassword();

                if (!qrCodeStr.equalsIgnoreCase(unlockPassword) && !qrCodeStr.equals(globalPassword)) {
                    // Failed to verify password.
                    beepManager.playFailSoundAndVibrate();
                    Utils.toast(this, getResources().getString(R.string.invalid_password) + " (" + qrCodeStr + ")" , Toast.LENGTH_SHORT);
                    return false;
                } else {
                    beepManager.playBeepSoundAndVibrate();
                    scanToUnlockMode = false;
                    if (getLockedByTrackingId() != null) {
                        setLockedByTrackingId(null);
                        Utils.toast(this, getResources().getString(R.string.scanner_unlocked), Toast.LENGTH_SHORT);
                        TextView scanToUnlockView = (TextView) findViewById(R.id.scanner_scan_to_unlock_mode);
                        RelativeLayout slideLayout = (RelativeLayout) findViewById(R.id.scanner_complete_slider);
                        scanToUnlockView.setVisibility(View.GONE);
                        slideLayout.setVisibility(View.VISIBLE);
                    } else if (getPassBackToTruck()) {
                        setPassBackToTruck(false);
                        // FORWARD_RESULT sends the truck scanner's result to this activity's
                        // caller; its starting list is this instance's truckScannedParcels.
                        Intent scannerIntent = new Intent("weldadex.driverapp.BarCodeScannerActivity");
                        scannerIntent.putExtra(PARCEL_TYPE, BarCodeScannerActivity.ParcelType.TRUCK_INBOUND_PARCEL);
                        scannerIntent.putStringArrayListExtra("scanned_parcels", truckScannedParcels);
                        scannerIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        startActivity(scannerIntent);
                    } else {
                        promptLoadVanDialog();
                    }
                    return true;
                }
            }

            // Searches every route's pending transactions for a tracking id or stamp id equal to
            // the text, ignoring case, and stops at the first match through the labelled break. A
            // match is removed from the unscanned list when it is there; otherwise it is reported
            // as a duplicate. When no route contains the text, the scanner locks.
            boolean isParcelInRoutes = false;
            routesLoop:
            for (Long routeId : routeIdTransactions.keySet()) {
                ArrayList<Transaction> transactions = routeIdTransactions.get(routeId);

                for (Transaction transaction : transactions) {
                    String trackingId = transaction.getTrackingId();
                    int dpId = transaction.getDpId();
                    if (trackingId.equalsIgnoreCase(qrCodeStr) || transaction.getStampId().equalsIgnoreCase(qrCodeStr)) {
                        beepManager.playBeepSoundAndVibrate();

                        // When the route has no unscanned list, a match only beeps and counts as
                        // found, with no toast and no list change.
                        if (routeIdUnScanParcels.containsKey(routeId)) {
                            // If the tracking id is not pending any more and the text is a known
                            // stamp id, the tracking id mapped to that stamp is removed instead,
                            // and the stamp mapping is dropped either way.
                            boolean isRemoved = routeIdUnScanParcels.get(routeId).remove(trackingId);
                            if (!isRemoved && stampIdTrackingId.containsKey(qrCodeStr)) {
                                isRemoved = routeIdUnScanParcels.get(routeId).remove(stampIdTrackingId.get(qrCodeStr));
                                stampIdTrackingId.remove(qrCodeStr);
                            }
                            if (isRemoved) {
                                String msg = String.format(getResources().getString(R.string.found_in_route_parcel), routeId, trackingId);
                                // A dp id of -1 means none: the label is hidden. Any other id is
                                // shown as the last distribution point and passed to
                                // beepManager.playSoundNumbers.
                                if (transaction.getDpId() != -1) {
                                    msg = msg + "\n Dist. Point ID: " + dpId;
                                    lastDPIDtv.setVisibility(View.VISIBLE);
                                    lastDPIDtv.bringToFront();
                                    lastDPIDtv.setText("Last Scanned Dist. Point ID: " + dpId);
                                    beepManager.playSoundNumbers(dpId);
                                } else {
                                    lastDPIDtv.setVisibility(View.GONE);
                                }
                                Utils.toast(this, msg, Toast.LENGTH_SHORT);

                                if (!routeIdScannedParcels.containsKey(routeId)) {
                                    ArrayList<String> newList = new ArrayList<String>();
                                    routeIdScannedParcels.put(routeId, newList);
                                }
                                // Counts include van-from parcels that were marked scanned up
                                // front. Example: with 10 transactions and this parcel being the
                                // ninth scanned, the row reads "9 / 10"; at "10 / 10" the row
                                // background turns green.
                                routeIdScannedParcels.get(routeId).add(trackingId);
                                // Updating the route text view.
                                int totalParcels = routeIdTransactions.get(routeId).size();
                                int scannedParcels = routeIdScannedParcels.get(routeId).size();

                                // getChildAt returns null when the row has no view, and then only
                                // the maps change while the row text stays as it was.
                                int position = BarCodeScannerAdapter.getAdapterItemPosition(routeId);
                                ListView listView = (ListView) findViewById(R.id.list_routes_parcels);
                                String count = String.valueOf(scannedParcels) + " / " + String.valueOf(totalParcels);
                                View view = listView.getChildAt(position);
                                if (view != null) {
                                    textViewRouteCount = (TextView) view.findViewById(R.id.route_count_scan);
                                    textViewRouteCount.setText(count);
                                    if (scannedParcels == totalParcels) {
                                        routeListBackground = (RelativeLayout) view.findViewById(R.id.route_parcels_scan_background);
                                        routeListBackground.setBackgroundColor(getBaseContext().getResources().getColor(R.color.green));
                                    }

                                }
                            } else {
                                //Mark it as duplicate.
                                String msg = getResources().getString(R.string.found_duplicate_parcel) + " "+ trackingId;
                                if (transaction.getDpId() != -1) {
                                    msg = msg + "\n Dist. Point ID: " + dpId;
                                    lastDPIDtv.setVisibility(View.VISIBLE);
                                    lastDPIDtv.bringToFront();
                                    lastDPIDtv.setText("Last Scanned Dist. Point ID: " + dpId);
                                    beepManager.playSoundNumbers(dpId);
                                } else {
                                    lastDPIDtv.setVisibility(View.GONE);
                                }
                                Utils.toast(this, msg, Toast.LENGTH_SHORT);
                            }
                        }
                        isParcelInRoutes = true;
                        break routesLoop;
                    }
                }
            }
            // if not parcel found in any routes.
            if (!isParcelInRoutes) {
                beepManager.playFailSoundAndVibrate();
                String msg = getResources().getString(R.string.not_in_route_parcel) + " " + qrCodeStr;
                Utils.toast(this, msg, Toast.LENGTH_SHORT);
                promptWrongParcelLock(qrCodeStr, BarCodeScannerActivity.routeId);
                if (routeIdScannedWrongParcels.get(BarCodeScannerActivity.routeId) == null) {
                    // no existing tracking ids scanned wrong. so initialize it
                    ArrayList<String> wrongParcel = new ArrayList<String>();
                    wrongParcel.add(qrCodeStr);
                    routeIdScannedWrongParcels.put(BarCodeScannerActivity.routeId, wrongParcel);
                } else {
                    // Add the inbound parcel with other wrong scanned inbound parcels.
                    routeIdScannedWrongParcels.get(BarCodeScannerActivity.routeId).add(qrCodeStr);
                }
            }
        }

        return true;
    }

    /**
     * Does nothing when the camera is already open. Open failures are only logged, which leaves
     * handler null so no frames get decoded until the next resume retries.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder Provided.");
        }
        if (cameraManager.isOpen()) {
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);

            if (handler == null) {
                handler = new BarCodeScannerHandler(this, cameraManager);
            }
        } catch (IOException ioe) {
            Utils.LOG(BarCodeScannerActivity.class, "initCamera", ioe.getMessage());
        } catch (RuntimeException e) {
            Utils.LOG(BarCodeScannerActivity.class, "initCamera", "Unexpected error initializing camera");
        }
    }

    public void drawFocusFrame() {
        focusFrameView.drawFocusFrame();
    }

    /**
     * Finishes scanning according to the mode. Shipper mode returns its three lists and counts as
     * RESULT_OK; truck mode posts its list; outbound mode goes to the route list when the current
     * route has no unscanned list, locks with the missing-parcel dialog when parcels are still
     * pending, and otherwise stores every route's lists before asking whether to load the van.
     */
    public void onClickStopScanning(View view) {
        if (parcelType == ParcelType.SHIPPER_RESERVATION_PARCEL) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("parcel_w_order", scannedOrderedParcels.size());
            returnIntent.putExtra("parcel_w_o_order", scannedNonOrderParcels.size());
            returnIntent.putStringArrayListExtra("scanned_parcels", scannedOrderedParcels);
            returnIntent.putStringArrayListExtra("un_scan_parcels", unScanOrderedParcels);
            returnIntent.putStringArrayListExtra("non_order_parcels", scannedNonOrderParcels);
            setResult(RESULT_OK, returnIntent);
            finish();
        } else if (parcelType == ParcelType.TRUCK_INBOUND_PARCEL) {
            // Now submit all the scanned truck parcels.
            new BarCodeScannerActivity.SubmitTruckScannedParcels(this, truckScannedParcels, waypointId, getFirstRoute()).execute();
        } else if (routeIdUnScanParcels.get(getRouteId()) == null) {
            Intent routeListIntent = new Intent("weldadex.driverapp.RouteList");
            startActivity(routeListIntent);
        } else {
            // Used as the count shown in the missing-parcel and operator dialogs.
            remainingParcels = routeIdUnScanParcels.get(getRouteId()).size();

            if (routeIdUnScanParcels != null && routeIdUnScanParcels.get(routeId).size() > 0) {
                promptMissingParcelsLock();
            } else {
                // Storing both lists per route lets a later scanner for the same route reload its
                // scanned parcels in onCreate.
                for (int i=0; i<routes.size(); i++) {
                    long id = routes.get(i).getId();
                    String scannedParcels = Utils.convertArrayListToString(routeIdScannedParcels.get(id));
                    String unscannedParcels = Utils.convertArrayListToString(routeIdUnScanParcels.get(id));
                    DatabaseManager.updateRouteParcels(id, scannedParcels, unscannedParcels);
                }
                promptLoadVanDialog();
            }
        }
    }

    /**
     * Passes this mode's state to the type-in activity and finishes, so exactly one input screen
     * is open at a time. FORWARD_RESULT makes the type-in screen answer this activity's caller
     * directly. Outbound mode passes no lists because its state is static.
     */
    public void onClickSwitchKeyboard(View view) {
        Intent typeInScannerIntent = new Intent("weldadex.driverapp.BarCodeTypeInActivity");
        if (parcelType == ParcelType.SHIPPER_RESERVATION_PARCEL) {
            typeInScannerIntent.putExtra(PARCEL_TYPE, ParcelType.SHIPPER_RESERVATION_PARCEL);
            typeInScannerIntent.putExtra(SHIPPER_ID, shipperId);
            typeInScannerIntent.putExtra(SHIPPER_NAME, shipperName);
            typeInScannerIntent.putStringArrayListExtra("scanned_parcels", scannedOrderedParcels);
            typeInScannerIntent.putStringArrayListExtra("un_scan_parcels", unScanOrderedParcels);
            typeInScannerIntent.putStringArrayListExtra("non_order_parcels", scannedNonOrderParcels);
        } else if (parcelType == ParcelType.STAMP_LABEL_PARCEL) {
            typeInScannerIntent.putExtra(PARCEL_TYPE, ParcelType.STAMP_LABEL_PARCEL);
            typeInScannerIntent.putExtra("tracking_id", stampTrackingId);
        } else if (parcelType == ParcelType.TRUCK_INBOUND_PARCEL) {
            typeInScannerIntent.putExtra(PARCEL_TYPE, ParcelType.TRUCK_INBOUND_PARCEL);
            typeInScannerIntent.putStringArrayListExtra("scanned_parcels", truckScannedParcels);
        } else {
            typeInScannerIntent.putExtra(PARCEL_TYPE, ParcelType.OUTBOUND_PARCEL);
        }
        typeInScannerIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(typeInScannerIntent);
        finish();
    }

    /**
     * Shows the shipper's scanned and still-unscanned ordered parcels in the shared list dialog.
     */
    public void onClickViewOrderList(View view) {
        Bundle args = new Bundle();
        args.putStringArrayList(ListParcelsScanDialogFragment.LIST_SCANNED_PARCELS, scannedOrderedParcels);
        args.putStringArrayList(ListParcelsScanDialogFragment.LIST_UN_SCAN_PARCELS, unScanOrderedParcels);

        FragmentManager fragmentManager = getFragmentManager();
        ListParcelsScanDialogFragment fragment = new ListParcelsScanDialogFragment();
        fragment.setArguments(args);
        fragment.show(fragmentManager, "Parcels with Order");
    }

    // This function is called when the scanner scan a parcel which is unknown.
    private void promptWrongParcelLock(final String trackingId, final long routeId) {
        setScanToUnlockMode(true);
        String scannerLockedMsg = String.format(getResources().getString(R.string.scanner_locked_msg), trackingId, routeId);
        scanToUnlockMode(scannerLockedMsg);
        setLockedByTrackingId(trackingId);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Dialog);
        String msg = "<b>SCAN: <u>" + trackingId + "</u></b><br/><br/>" +
                     getResources().getString(R.string.hand_back_parcel);
        builder.setTitle(getResources().getString(R.string.wrong_parcel_scanned))
                .setMessage(Html.fromHtml(msg))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.scan_route_password_scan_now),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String msg = "SCAN: " + trackingId + "\nRoute: " + routeId;
                                showPasswordInputDialog(msg);
                                dialog.dismiss();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The positive button is created with a null listener and given its own listener in onShow so
     * that tapping it does not close the dialog automatically; the dialog closes only when
     * handleResultCode accepts the text. Pressing Enter or Tab submits as well, but skips the
     * blank check and clears the field after every try.
     */
    private void showPasswordInputDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Dialog);

        final AlertDialog alertDialog;
        final EditText inputEditText = new EditText(this);

        builder.setPositiveButton(getResources().getString(R.string.enter), null);

        alertDialog = builder.create();

        inputEditText.setHint(getResources().getString(R.string.enter_password_hint));
        inputEditText.setBackgroundColor(getResources().getColor(R.color.white));
        inputEditText.setTextSize(25);
        // The password variation masks the typed characters.
        inputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        inputEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB)) {
                    // perform action on key press
                    String password = inputEditText.getText().toString();
                    if (handleResultCode(password)) {
                        alertDialog.dismiss();
                    }
                    inputEditText.getText().clear();
                    return true;
                }
                return false;
            }
        });
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String password = inputEditText.getText().toString();
                        if (password.trim().isEmpty()) {
                            String msg = getResources().getString(R.string.enter_route_password);
                            Utils.toast(BarCodeScannerActivity.this, msg, Toast.LENGTH_SHORT);
                        } else {
                            if (handleResultCode(password)) {
                                alertDialog.dismiss();
                            }
                        }
                    }
                });
            }
        });
        alertDialog.setTitle(getResources().getString(R.string.route_password_required));
        alertDialog.setMessage(msg);
        alertDialog.setView(inputEditText);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Shows the locked message in place of the slider; handleResultCode reverses both views when a
     * wrong-parcel lock is cleared.
     */
    private void scanToUnlockMode(String scannerLockedMsg) {
        // Render 'Scanner is locked' layout.
        TextView scanToUnlockView = (TextView) findViewById(R.id.scanner_scan_to_unlock_mode);
        RelativeLayout slideLayout = (RelativeLayout) findViewById(R.id.scanner_complete_slider);
        scanToUnlockView.setVisibility(View.VISIBLE);
        scanToUnlockView.setText(scannerLockedMsg);
        slideLayout.setVisibility(View.GONE);
    }

    /**
     * Locks without a tracking id, so a later password leads on to the load-van dialog. Option one
     * clears the lock at once; option two starts the truck operator check.
     */
    private void promptMissingParcelsLock() {
        setScanToUnlockMode(true);
        setLockedByTrackingId(null);

        Bundle args = new Bundle();
        args.putString("message_text", String.format(getResources().getString(R.string.missing_parcel_message),
                remainingParcels));
        args.putString("option1_text", getResources().getString(R.string.missing_parcel_found_option));
        args.putInt("option1", LongBarOptionsDialogFragment.MISSING_PARCEL_FOUND);
        args.putString("option2_text", String.format(getResources().getString(R.string.missing_parcel_lost_option),
                remainingParcels));
        args.putInt("option2", LongBarOptionsDialogFragment.NOTHING_LEFT_TO_SCAN);

        DialogFragment missingParcelsDialog = new LongBarOptionsDialogFragment();
        missingParcelsDialog.setArguments(args);
        missingParcelsDialog.show(getFragmentManager(), "MissingParcel");
    }

    /**
     * The operator's single option opens the password dialog with the missing count and route id.
     */
    private void promptTruckOperatorVerification() {
        Bundle args = new Bundle();
        args.putString("title_text", getResources().getString(R.string.truck_operator_title));
        args.putString("message_text", String.format(getResources().getString(R.string.scan_route_password_message),
                remainingParcels));
        args.putString("option1_text", getResources().getString(R.string.scan_route_password_scan_now));
        args.putInt("option1", LongBarOptionsDialogFragment.SCAN_NOW_MISSING_PARCEL);

        DialogFragment missingParcelsDialog = new LongBarOptionsDialogFragment();
        missingParcelsDialog.setArguments(args);
        missingParcelsDialog.show(getFragmentManager(), "TruckOperatorVerification");
    }

    /**
     * Shown after the driver declines to load the van; the password entered afterwards opens the
     * truck-mode scanner.
     */
    private void promptTruckOperatorVerificationPassBackToTruck() {
        Bundle args = new Bundle();
        args.putString("title_text", getResources().getString(R.string.truck_operator_title));
        args.putString("message_text", getResources().getString(R.string.scan_route_password_hand_back));
        args.putString("option1_text", getResources().getString(R.string.scan_route_password_scan_now));
        args.putInt("option1", LongBarOptionsDialogFragment.SCAN_NOW_PASS_BACK_TO_TRUCK);

        DialogFragment missingParcelsDialog = new LongBarOptionsDialogFragment();
        missingParcelsDialog.setArguments(args);
        missingParcelsDialog.show(getFragmentManager(), "TruckOperatorVerification");
    }

    /**
     * Yes submits the scanned parcels; No starts the pass-back flow.
     */
    private void promptLoadVanDialog() {
        Bundle args = new Bundle();
        args.putString("message_text", getResources().getString(R.string.load_all_to_van_message));
        args.putString("option1_text", getResources().getString(R.string.load_all_to_van_yes));
        args.putInt("option1", LongBarOptionsDialogFragment.LOAD_PARCELS_YES);
        args.putString("option2_text", getResources().getString(R.string.load_all_to_van_no));
        args.putInt("option2", LongBarOptionsDialogFragment.LOAD_PARCELS_NO);

        DialogFragment missingParcelsDialog = new LongBarOptionsDialogFragment();
        missingParcelsDialog.setArguments(args);
        missingParcelsDialog.show(getFragmentManager(), "LoadVan");
    }

    /**
     * Dispatches the first button of the option dialogs by the code each prompt stored in its
     * arguments.
     */
    @Override
    public void onClickOption1(int option) {
        switch (option) {
        case LongBarOptionsDialogFragment.MISSING_PARCEL_FOUND:
            // Unlock : Missing parcels found
            setScanToUnlockMode(false);
            break;
        case LongBarOptionsDialogFragment.SCAN_NOW_MISSING_PARCEL:
            // Truck operator verification : Scan Route Password Scan Now
            String msg = String.format(getResources().getString(R.string.missing_parcel_route_id),
                    remainingParcels, getRouteId());
            showPasswordInputDialog(msg);
            break;
        case LongBarOptionsDialogFragment.LOAD_PARCELS_YES:
            // Event when load all to van is yes
            new BarCodeScannerActivity.SubmitScannedParcels(this, getFirstRoute(), waypointId).execute();
            break;
        case LongBarOptionsDialogFragment.SCAN_NOW_PASS_BACK_TO_TRUCK:
            // Scan Route Password Hand Back To Truck now
            String message = getResources().getString(R.string.scan_route_password);
            showPasswordInputDialog(message);
            break;
        default:
            break;
        }
    }

    /**
     * Dispatches the second button. Declining to load marks a pass-back and locks, submits the
     * scanned parcels anyway, then asks for the operator password; while the pass-back flag is
     * set, the submit task does not open the route list.
     */
    @Override
    public void onClickOption2(int option) {
        switch (option) {
        case LongBarOptionsDialogFragment.NOTHING_LEFT_TO_SCAN:
            // Routeboy is missing parcels
            promptTruckOperatorVerification();
            break;
        case LongBarOptionsDialogFragment.LOAD_PARCELS_NO:
            // Event when load all to van is no
            // Go back to truck door .. return parcels
            setPassBackToTruck(true);
            setScanToUnlockMode(true);
            new BarCodeScannerActivity.SubmitScannedParcels(this, getFirstRoute(), waypointId).execute();
            promptTruckOperatorVerificationPassBackToTruck();
            break;
        default:
            break;
        }
    }

    /**
     * A single delayed focus one second later, done only if the surface exists by then; it does
     * not repeat.
     */
    private void scheduleAutoFocus() {
        mAutoFocusHandler.postDelayed(new Runnable() {
            public void run() {
                if (hasSurface) {
                    // Focus the camera on a continuous timer
                    cameraManager.focusOnTouch();
                }
            }
        }, 1000);
    }

    /**
     * Posts a route start for the driver and reports the outcome in a dialog. The feeder call is
     * the default, switched to the resupply truck call for a CDS route without a parent.
     */
    public static final class ScanIntoRoute extends AsyncTask<Void, Void, Boolean> {

        private int driverId;
        private Route routeObj;
        private Activity activity;

        public ScanIntoRoute(Activity activity, int driverId, Route routeObj) {
            this.activity = activity;
            this.driverId = driverId;
            this.routeObj = routeObj;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            JSONObject jsonObject = new JSONObject();
            int callType = WeldadexAPI.GET_FEEDER_ROUTE_START;

            // The feeder route start is the default. The resupply truck route start is used only
            // for a CDS route with no parent route (parent id -1).
            if (routeObj.isCDS() && routeObj.getParentRouteId() == -1)
                callType = WeldadexAPI.GET_RESUP_TRUCK_ROUTE_START;

            // Slots follow the pattern of the other tasks here: call type first and the JSON body
            // last, with unused slots null; this call sends an empty JSON object.
            String[] postParameters = new String[]{
                    Integer.toString(callType),
                    Integer.toString(driverId),
                    Long.toString(routeObj.getId()),
                    null,
                    jsonObject.toString()
            };

            // Only HTTP 200 counts as success; every other code reports failure.
            switch (WeldadexAPI.accessWeldadexEngine(postParameters).getCode()) {
                case HttpURLConnection.HTTP_OK:
                    return true;
                default:
                    return false;
            }
        }

        protected void onPostExecute(Boolean success) {
            AlertDialog.Builder  builder = new AlertDialog.Builder(activity);
            if (success) {
                builder.setMessage("Scan into Route Done").setPositiveButton("OK", null);
            } else {
                builder.setMessage("Scan into Route Failed").setPositiveButton("OK", null);
            }
            builder.create().show();
        }
    }

    /**
     * Posts the truck list as TRUCK-type entries for one waypoint and hub and returns one of three
     * result codes. onPostExecute starts the route both on success and when nothing was scanned,
     * but only if a driver_id preference exists; a failed post only toasts.
     */
    public static final class SubmitTruckScannedParcels extends AsyncTask<Void, Void, Integer>{
        private Activity activity;
        private ProgressDialog progressDialog;
        private final int NOTHING_SCANNED = 1;
        private final int SUCCESS_SUBMIT = 2;
        private final int FAIL_SUBMIT = 3;
        private ArrayList<String> truckScannedParcels = new ArrayList<String>();
        private long waypointId;
        private Route thisRoute;
        private int parcelsCount = 0;
        /**
         * The post is tried up to twenty times in a row with no delay, stopping at the first HTTP
         * 200.
         */
        private final int RETRY_LIMITS = 20;

        public SubmitTruckScannedParcels(Activity activity, ArrayList<String> truckScannedParcels,
                                              long waypointId, Route route) {
            this.activity = activity;
            this.truckScannedParcels = truckScannedParcels;
            this.waypointId = waypointId;
            this.thisRoute = route;
            progressDialog = new ProgressDialog(activity);
        }

        protected  void onPreExecute() {
            progressDialog.setTitle(activity.getResources().getString(R.string.submit_scan));
            progressDialog.setMessage(activity.getResources().getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            JSONArray allParcels = new JSONArray();

            try {
                if (truckScannedParcels != null && truckScannedParcels.size() > 0) {
                    for (int index=0; index<truckScannedParcels.size(); index++) {
                        JSONObject parcel = new JSONObject();
                        parcel.put("waypointId", waypointId);
                        parcel.put("type", "TRUCK");
                        parcel.put("trackingId", truckScannedParcels.get(index));
                        parcel.put("hubId", thisRoute.getHubId());
                        // Because index counts up from 0, putting at index appends in order.
                        allParcels.put(index, parcel);
                        // Counted while building the body and shown in the hand-back toast.
                        parcelsCount++;
                    }
                    String[] postParameters = new String[]{
                            Integer.toString(WeldadexAPI.POST_SCANNED_PARCELS),
                            null,
                            null,
                            null,
                            allParcels.toString()
                    };

                    for (int iterationCount=0; iterationCount<RETRY_LIMITS; iterationCount++) {
                        switch (WeldadexAPI.accessWeldadexEngine(postParameters).getCode()) {
                            case HttpURLConnection.HTTP_OK:
                                return SUCCESS_SUBMIT;
                            default:
                                break;
                        }
                    }
                } else {
                    return NOTHING_SCANNED;
                }
            } catch (Exception e) {
                Utils.LOG(BarCodeScannerActivity.class, "submitScannedParcels", "FAILED TO POST SCANNED PARCELS");
            }

            return FAIL_SUBMIT;
        }

        protected void onPostExecute(Integer type) {
            Utils.closeProgressDialog(progressDialog);
            if (type == SUCCESS_SUBMIT) {
                // Without a stored driver_id nothing happens after the progress dialog closes.
                Preference preference = DatabaseManager.getPreferenceByKey("driver_id");
                if (preference != null) {
                    int driverId = Integer.parseInt(preference.getValue());
                    new BarCodeScannerActivity.ScanIntoRoute(activity, driverId, thisRoute).execute();
                    String msg = String.format(activity.getResources().getString(R.string.parcel_handed_back), parcelsCount);
                    Utils.toast(activity, msg, Toast.LENGTH_SHORT);
                    Intent routeListIntent = new Intent("weldadex.driverapp.RouteList");
                    routeListIntent.putExtra("required_update", true);
                    activity.startActivity(routeListIntent);
                }
            } else if (type == NOTHING_SCANNED) {
                Preference preference = DatabaseManager.getPreferenceByKey("driver_id");
                if (preference != null) {
                    int driverId = Integer.parseInt(preference.getValue());
                    new BarCodeScannerActivity.ScanIntoRoute(activity, driverId, thisRoute).execute();
                    String msg = activity.getResources().getString(R.string.no_parcel_handed_back);
                    Utils.toast(activity, msg, Toast.LENGTH_SHORT);
                    Intent routeListIntent = new Intent("weldadex.driverapp.RouteList");
                    routeListIntent.putExtra("required_update", true);
                    activity.startActivity(routeListIntent);
                }
            } else if (type == FAIL_SUBMIT) {
                String msg = activity.getResources().getString(R.string.fail_submit_scan);
                Utils.toast(activity, msg, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Posts the given route's scanned and wrongly scanned parcels as van-type entries, after
     * dropping those already flagged van-from. Example: scanned [A, B, C], van-from [B] and wrong
     * [X] give a body of A, C and X with parcelsCount 3. onPostExecute opens the route list only
     * while no pass-back is pending.
     */
    public static final class SubmitScannedParcels extends AsyncTask<Void, Void, Integer>{
        private Activity activity;
        private ProgressDialog progressDialog;
        private final int NOTHING_SCANNED = 1;
        private final int SUCCESS_SUBMIT = 2;
        private final int FAIL_SUBMIT = 3;
        private long waypointId;
        private Route route;
        private final int RETRY_LIMITS = 20;
        private int parcelsCount = 0;

        public SubmitScannedParcels(Activity activity, Route route, long waypointId) {
            this.activity    = activity;
            this.route       = route;
            this.waypointId  = waypointId;
            progressDialog   = new ProgressDialog(activity);
        }

        protected  void onPreExecute() {
            progressDialog.setTitle(activity.getResources().getString(R.string.submit_scan));
            progressDialog.setMessage(activity.getResources().getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            JSONArray allParcels = new JSONArray();
            // Reads the shared static lists for the route it was given, so this task sees changes
            // the activity makes to them.
            ArrayList<String> scannedParcels = BarCodeScannerActivity.routeIdScannedParcels.get(route.getId());
            ArrayList<String> scannedWrongParcels = BarCodeScannerActivity.routeIdScannedWrongParcels.get(route.getId());

            try {
                // Parcels already van-inbounded are removed from the shared static scanned list
                // itself, not from a copy. A route with no scanned list has nothing to remove.
                if (scannedParcels != null) {
                    Iterator<String> it = scannedParcels.iterator();

                    while (it.hasNext()) {
                        String scannedParcel = it.next();
                        if (vanInboundedParcels.contains(scannedParcel))
                            it.remove();
                    }
                }

                // Wrong parcels are added only when at least one scanned parcel is left after
                // filtering; otherwise the task returns NOTHING_SCANNED without posting anything.
                if (scannedParcels != null && scannedParcels.size() > 0) {
                    for (int index = 0; index<scannedParcels.size(); index++) {
                        JSONObject parcel = new JSONObject();
                        parcel.put("waypointId", waypointId);
                        parcel.put("type", "VAN_FROM_WELDADEX");
                        parcel.put("trackingId", scannedParcels.get(index));
                        parcel.put("hubId", route.getHubId());
                        allParcels.put(parcel);
                        parcelsCount++;
                    }

                    // Add wrongly scanned parcels to the list of scanned parcels
                    // These parcels need to get inbound'ed into van from weldadex
                    if (scannedWrongParcels != null) {
                        for (int index=0; index < scannedWrongParcels.size(); index++) {
                            JSONObject parcel = new JSONObject();
                            parcel.put("waypointId", waypointId);
                            parcel.put("type", "VAN_FROM_WELDADEX");
                            parcel.put("trackingId", scannedWrongParcels.get(index));
                            parcel.put("hubId", route.getHubId());
                            allParcels.put(parcel);
                            parcelsCount++;
                        }
                    }

                    String[] postParameters = new String[]{
                            Integer.toString(WeldadexAPI.POST_SCANNED_PARCELS),
                            null,
                            null,
                            null,
                            allParcels.toString()
                    };

                    // Same twenty back-to-back attempts as the truck task.
                    for (int iterationCount=0; iterationCount<RETRY_LIMITS; iterationCount++) {
                        switch (WeldadexAPI.accessWeldadexEngine(postParameters).getCode()) {
                            case HttpURLConnection.HTTP_OK:
                                return SUCCESS_SUBMIT;
                            default:
                                break;
                        }
                    }
                } else {
                    return NOTHING_SCANNED;
                }
            } catch (Exception e) {
                Utils.LOG(BarCodeScannerActivity.class, "submitScannedParcels", "FAILED TO POST SCANNED PARCELS");
            }

            return FAIL_SUBMIT;
        }

        /**
         * On success the route is started and the route list opened, unless a pass-back is
         * pending; in that case the activity stays for the operator password.
         */
        protected void onPostExecute(Integer type) {
            Utils.closeProgressDialog(progressDialog);
            if (type == SUCCESS_SUBMIT) {
                String msg = String.format(activity.getResources().getString(R.string.parcel_scanned_for_van), parcelsCount);
                Utils.toast(activity, msg, Toast.LENGTH_SHORT);
                if (!BarCodeScannerActivity.getPassBackToTruck()) {
                    Preference preference = DatabaseManager.getPreferenceByKey("driver_id");
                    if (preference != null) {
                        int driverId = Integer.parseInt(preference.getValue());
                        new BarCodeScannerActivity.ScanIntoRoute(activity, driverId, route).execute();
                        Intent routeListIntent = new Intent("weldadex.driverapp.RouteList");
                        routeListIntent.putExtra("required_update", true);
                        activity.startActivity(routeListIntent);
                    }
                }
            } else if (type == NOTHING_SCANNED) {
                String msg = activity.getResources().getString(R.string.no_parcel_scanned_for_van);
                Utils.toast(activity, msg, Toast.LENGTH_SHORT);
                if (!BarCodeScannerActivity.getPassBackToTruck()) {
                    Intent routeListIntent = new Intent("weldadex.driverapp.RouteList");
                    routeListIntent.putExtra("required_update", true);
                    activity.startActivity(routeListIntent);
                }
            } else if (type == FAIL_SUBMIT) {
                String msg = activity.getResources().getString(R.string.fail_submit_scan);
                Utils.toast(activity, msg, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Truck mode: lists scanned parcels only, passing null for the unscanned list.
     */
    public void onClickShowScannedParcels(View view) {
        Bundle args = new Bundle();
        args.putStringArrayList(ListParcelsScanDialogFragment.LIST_SCANNED_PARCELS, truckScannedParcels);
        args.putStringArrayList(ListParcelsScanDialogFragment.LIST_UN_SCAN_PARCELS, null);

        FragmentManager fragmentManager = getFragmentManager();
        ListParcelsScanDialogFragment fragment = new ListParcelsScanDialogFragment();
        fragment.setArguments(args);
        fragment.show(fragmentManager, "Scanned Parcels");
    }

    /**
     * Saves the stamp against the tracking id, then returns the stamp id as RESULT_OK.
     */
    public void onClickAttachYes(View view) {
        DatabaseManager.updateStampId(stampTrackingId, stampIdScanned);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("stamp_id_scanned", stampIdScanned);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Only hides the confirm box; decode has already scheduled the preview restart, so the next
     * scan simply replaces stampIdScanned.
     */
    public void onClickAttachRescan(View view) {
        RelativeLayout confirmBoxLayout = (RelativeLayout) findViewById(R.id.scanner_confirm_box);
        confirmBoxLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Nothing on this screen needs refreshing.
     */
    @Override
    public void refreshUI() {}

    /**
     * Shows how many waypoints are late, using AlarmReceiver's reminder minutes, and clears the
     * application's pending-reminder flag on OK.
     */
    @Override
    public void reminderUI(List<Waypoint> waypoints) {
        int totalWaypoints = waypoints.size();
        // Each reminded waypoint has its time sensitivity set to "2" once the dialog is shown,
        // not when it is dismissed.
        String reminderMsg =  String.format(this.getResources().getString(R.string.late_reminder), totalWaypoints, AlarmReceiver.REMINDER_MINUTES);
        AlertDialog.Builder builder = new AlertDialog.Builder(BarCodeScannerActivity.this);
        builder.setMessage(reminderMsg).setCancelable(false).setPositiveButton(this.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
          ((NVDriverApplication)getApplication()).setIsPendingWaypointsReminder(null);
           }
          });
          AlertDialog alert = builder.create();
          alert.show();
          // Mark the waypoints which have been reminded.
          for (int i=0; i<waypoints.size(); i++) {
           DatabaseManager.setWaypointTimeSensitivity(waypoints.get(i).getId(), "2");
          }
    }

    /**
     * Shows a message and clears the application's pending-dialog flag when OK is tapped.
     */
    @Override
    public void showMessage(Message message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(BarCodeScannerActivity.this);
        builder.setTitle(message.getTitle()).setMessage(message.getContent()).setCancelable(false).setPositiveButton(this.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id) {
                ((NVDriverApplication)getApplication()).setIsPendingShowDialog(null);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Selects layout, decode rules and stop behaviour; a missing extra behaves like
     * OUTBOUND_PARCEL.
     */
    public enum ParcelType {
        OUTBOUND_PARCEL, SHIPPER_RESERVATION_PARCEL, TRUCK_INBOUND_PARCEL, STAMP_LABEL_PARCEL
    }
    /**
     * Set when the driver declines to load the van; handleResultCode reads and clears it to open
     * the truck scanner, and SubmitScannedParcels reads it to stay on this screen.
     */
    public static boolean getPassBackToTruck() {
        return passBackToTruck;
    }

    public static void setPassBackToTruck(boolean passBackToTruck) {
        BarCodeScannerActivity.passBackToTruck = passBackToTruck;
    }

    private static boolean passBackToTruck = false;
}
