/*
 * Drives the barcode scanner and its typed-in variant in outbound, shipper-reservation and stamp
 * modes. Outbound tests log in, pick a route from My Routes, open the scanner and then scan
 * correct, duplicate and wrong codes. A wrong code locks the scanner until the route's password is
 * entered, and completing leads through the long-bar dialogs to loading the van or handing missing
 * parcels back to the truck, with the inbound scans then checked on the test server. The lock and
 * pass-back flags are static on the scanner class, so each test resets them first, along with the
 * media info its sounds need.
 */
package weldadex.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import weldadex.driverapp.activity.BarCodeScannerActivity;
import weldadex.driverapp.activity.BarCodeTypeInActivity;
import weldadex.driverapp.dao.DatabaseManager;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerTest extends AppTest {

    @Before
    public void resetScanner() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // These flags live on the class and outlast a test, so a lock left by one test would
        // change how the next one scans.
        BarCodeScannerActivity.setScanToUnlockMode(false);
        BarCodeScannerActivity.setPassBackToTruck(false);
        BarCodeScannerActivity.setLockedByTrackingId(null);
    }

    /** Opens the scanner from My Routes' Scan Parcel for this route, with its surface ready. */
    private BarCodeScannerActivity outbound(int routePosition) {
        Activity routes = login("driver1", "secret1");
        ListView list = (ListView) routes.findViewById(R.id.list_routes);
        waitFor("my routes", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Position 0 or 1 picks one of driver1's two routes, and the scanner opens for that route.
        list.performItemClick(list.getAdapter().getView(routePosition, null, list), routePosition, routePosition);
        routes.findViewById(R.id.button_scan_parcel).performClick();
        // The scan button may download the route first, so the start is waited for rather than
        // read at once.
        waitFor("the scanner", () -> Shadows.shadowOf(routes).peekNextStartedActivity() != null);
        return surfaceReady((BarCodeScannerActivity) next(routes));
    }

    private static void typeIn(BarCodeTypeInActivity scanner, String text) {
        ((EditText) scanner.findViewById(R.id.type_in_code)).setText(text);
        // After submitting, pending main-looper tasks are run so the result is on screen before
        // the caller checks.
        scanner.onClickTypeIn(null);
        ShadowLooper.idleMainLooper();
    }

    private static void longBarOption(Activity scanner, String tag, int option) {
        // Long-bar dialogs are fragments found by tag; option 1 or 2 picks one of their two
        // buttons, and the looper is idled so the choice takes effect.
        DialogFragment dialog = (DialogFragment) scanner.getFragmentManager().findFragmentByTag(tag);
        dialog.getDialog().findViewById(option == 1 ? R.id.dialogLongBar_option1 : R.id.dialogLongBar_option2).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void enterPassword(String password) {
        // The password prompt is the latest dialog, and its custom view is the EditText itself.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) Shadows.shadowOf(dialog).getView();
        input.setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private JSONArray inbounds() {
        JSONArray all = new JSONArray();
        // Gathers the scans from every inbounds request in arrival order, looping over a snapshot
        // of the received list.
        for (JSONObject received : new ArrayList<>(server.received)) {
            if (received.optString("kind").equals("inbounds")) {
                JSONArray scans = received.optJSONArray("payload");
                for (int i = 0; i < scans.length(); i++) {
                    all.put(scans.optJSONObject(i));
                }
            }
        }
        return all;
    }

    private static String rowCount(Activity scanner) {
        ListView rows = (ListView) scanner.findViewById(R.id.list_routes_parcels);
        // Reads the scanned-over-total text of the first route row, such as 0 / 1 before any scan.
        return ((TextView) rows.getChildAt(0).findViewById(R.id.route_count_scan)).getText().toString();
    }

    @Test
    public void outboundScansLocksOnAWrongParcelAndLoadsTheVan() throws Exception {
        BarCodeScannerActivity scanner = outbound(1);
        // The route at position 1 has one parcel to load.
        assertEquals("0 / 1", rowCount(scanner));

        // The first scan counts the parcel and shows its distribution point; a second scan of it
        // gives only a duplicate toast.
        scan(scanner, "NVIDTRK0004");
        assertEquals("1 / 1", rowCount(scanner));
        assertEquals("Last Scanned Dist. Point ID: 47", ((TextView) scanner.findViewById(R.id.dp_id_text_view)).getText().toString());
        scan(scanner, "NVIDTRK0004");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(scanner.getString(R.string.found_duplicate_parcel)));

        // A code not on the route turns on scan-to-unlock mode and a wrong-parcel dialog; a wrong
        // password is echoed in the toast, and the route's own password unlocks.
        scan(scanner, "WRONG0001");
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.scanner_scan_to_unlock_mode).getVisibility());
        assertTrue(dialogText().contains(scanner.getString(R.string.wrong_parcel_scanned)));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        enterPassword("guess");
        assertEquals(scanner.getString(R.string.invalid_password) + " (guess)", ShadowToast.getTextOfLatestToast());
        enterPassword("UNLOCK5002");
        assertEquals(scanner.getString(R.string.scanner_unlocked), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, scanner.findViewById(R.id.scanner_scan_to_unlock_mode).getVisibility());

        // Option 1 of the load-van dialog opens the route list with required_update and sends two
        // inbound scans, the van load first and then the wrong parcel by tracking id; the server
        // later sets the route's driverAssignTime.
        complete(scanner);
        longBarOption(scanner, "LoadVan", 1);
        waitFor("the route list", () -> Shadows.shadowOf(scanner).peekNextStartedActivity() != null);
        Intent routeList = Shadows.shadowOf(scanner).getNextStartedActivity();
        assertTrue(routeList.getBooleanExtra("required_update", false));
        JSONArray scans = inbounds();
        assertEquals(2, scans.length());
        assertEquals("VAN_FROM_WELDADEX", scans.getJSONObject(0).getString("type"));
        assertEquals("WRONG0001", scans.getJSONObject(1).getString("trackingId"));
        waitFor("the route start", () -> !server.data().optJSONArray("routes").optJSONObject(1).isNull("driverAssignTime"));
    }

    @Test
    public void aDigitPlayerThatFailedIsBuiltAgainBeforeItSpeaks() throws Exception {
        BarCodeScannerActivity scanner = outbound(1);
        // The beep manager's per-digit players are private, so they are reached by reflection.
        List<MediaPlayer> digits = ReflectionHelpers.getField(ReflectionHelpers.getField(scanner, "beepManager"), "mediaPlayerNumbers");
        // The player for 4 fails, and like a device's it refuses to start once released.
        Shadows.shadowOf(digits.get(4)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        Shadows.shadowOf(digits.get(4)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // The scanned parcel's distribution point is 47, which contains the digit 4; the text
        // still updating shows the scan got through.
        scan(scanner, "NVIDTRK0004");
        assertEquals("Last Scanned Dist. Point ID: 47", ((TextView) scanner.findViewById(R.id.dp_id_text_view)).getText().toString());
    }

    @Test
    public void aRouteEmptiedOnTheServerKeepsItsRow() throws Exception {
        Activity routes = login("driver1", "secret1");
        ListView list = (ListView) routes.findViewById(R.id.list_routes);
        waitFor("my routes", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Route 5002 is emptied on the server after the list loaded; the scan button downloads the
        // change and the row shows 0 / 0 rather than going away.
        server.data().getJSONArray("routes").getJSONObject(1).put("waypoints", new JSONArray());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        routes.findViewById(R.id.button_scan_parcel).performClick();
        waitFor("the scanner", () -> Shadows.shadowOf(routes).peekNextStartedActivity() != null);
        BarCodeScannerActivity scanner = (BarCodeScannerActivity) next(routes);
        assertEquals("0 / 0", rowCount(scanner));
    }

    @Test
    public void missingParcelsGoBackToTheTruck() throws Exception {
        BarCodeScannerActivity scanner = outbound(0);
        // The route at position 0 has two parcels, and only one is scanned.
        assertEquals("0 / 2", rowCount(scanner));
        scan(scanner, "NVIDTRK0001");
        ListView rows = (ListView) scanner.findViewById(R.id.list_routes_parcels);
        // Tapping the route row opens the Parcels in Route fragment; executePendingTransactions
        // makes it findable at once, and it lists both parcels.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        scanner.getFragmentManager().executePendingTransactions();
        DialogFragment parcels = (DialogFragment) scanner.getFragmentManager().findFragmentByTag("Parcels in Route");
        assertEquals(2, ((ListView) parcels.getView().findViewById(R.id.list_parcels_scan)).getAdapter().getCount());
        parcels.dismiss();
        // With one parcel missing, option 2 and a first operator check, then option 2 of load-van
        // and a second check, send the van scan before the route's password is asked.
        complete(scanner);
        longBarOption(scanner, "MissingParcel", 2);
        longBarOption(scanner, "TruckOperatorVerification", 1);
        enterPassword("GLOBAL99");
        longBarOption(scanner, "LoadVan", 2);
        longBarOption(scanner, "TruckOperatorVerification", 1);
        waitFor("the van scans", () -> inbounds().length() == 1);
        enterPassword("UNLOCK5001");

        // The next scanner passes its result on to the original caller through
        // FLAG_ACTIVITY_FORWARD_RESULT; scanning the missing parcel counts 1, and completing sends
        // it as a TRUCK scan, the second inbound entry.
        BarCodeScannerActivity truck = surfaceReady((BarCodeScannerActivity) next(scanner));
        assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, truck.getIntent().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        scan(truck, "NVIDTRK0001");
        assertEquals("1", ((TextView) truck.findViewById(R.id.scanner_parcel_truck)).getText().toString());
        complete(truck);
        waitFor("the route list", () -> Shadows.shadowOf(truck).peekNextStartedActivity() != null);
        JSONObject handedBack = inbounds().getJSONObject(1);
        assertEquals("TRUCK", handedBack.getString("type"));
        assertEquals("NVIDTRK0001", handedBack.getString("trackingId"));
    }

    @Test
    public void shipperModeSortsEachCodeIntoItsBucket() throws Exception {
        login("driver1", "secret1");
        // Shipper mode gets the unscanned orders and empty scanned and non-order lists in the
        // intent; an order from the list counts as with-order, and a repeat gives the with-order
        // duplicate toast.
        Intent intent = new Intent("weldadex.driverapp.BarCodeScannerActivity")
                .putExtra("parcel_type", BarCodeScannerActivity.ParcelType.SHIPPER_RESERVATION_PARCEL)
                .putExtra("shipper_id", 601).putExtra("shipper_name", "Toko Maju")
                .putStringArrayListExtra("un_scan_parcels", new ArrayList<>(Arrays.asList("NVIDORD0001", "NVIDORD0002")))
                .putStringArrayListExtra("scanned_parcels", new ArrayList<>())
                .putStringArrayListExtra("non_order_parcels", new ArrayList<>());
        BarCodeScannerActivity scanner = surfaceReady((BarCodeScannerActivity) startIntent(intent));
        scan(scanner, "NVIDORD0001");
        assertEquals("1 / 2", ((TextView) scanner.findViewById(R.id.scanner_parcel_w_order)).getText().toString());
        scan(scanner, "NVIDORD0001");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(scanner.getString(R.string.duplicate_parcel_with_order)));

        complete(scanner);
        // The result carries one order scanned and the other left in un_scan_parcels.
        Intent result = Shadows.shadowOf(scanner).getResultIntent();
        assertEquals(1, result.getIntExtra("parcel_w_order", 0));
        assertEquals(Arrays.asList("NVIDORD0002"), result.getStringArrayListExtra("un_scan_parcels"));
    }

    @Test
    public void stampModeAsksBeforeAttaching() throws Exception {
        login("driver1", "secret1");
        Intent intent = new Intent("weldadex.driverapp.BarCodeScannerActivity")
                .putExtra("parcel_type", BarCodeScannerActivity.ParcelType.STAMP_LABEL_PARCEL)
                .putExtra("tracking_id", "NVIDORD0001");
        // In stamp mode the scan is shown upper-cased for confirmation against the tracking id;
        // rescan hides the box, and yes returns the new stamp id and stores it on the order.
        BarCodeScannerActivity scanner = surfaceReady((BarCodeScannerActivity) startIntent(intent));
        scan(scanner, "stamp-77");
        View confirm = scanner.findViewById(R.id.scanner_confirm_box);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        assertEquals(String.format(scanner.getString(R.string.confirm_attach_text), "STAMP-77", "NVIDORD0001"),
                ((TextView) scanner.findViewById(R.id.confirm_text)).getText().toString());
        scanner.onClickAttachRescan(null);
        assertEquals(View.INVISIBLE, confirm.getVisibility());
        scan(scanner, "stamp-78");
        scanner.onClickAttachYes(null);
        assertEquals("STAMP-78", Shadows.shadowOf(scanner).getResultIntent().getStringExtra("stamp_id_scanned"));
        assertEquals("STAMP-78", DatabaseManager.getOrderTrackingIds(601).get(0).getStampId());
    }

    @Test
    public void typedCodesAreHandledAsScannedOnes() throws Exception {
        BarCodeScannerActivity scanner = outbound(0);
        // The keyboard switch starts the type-in activity, which the application then records as
        // the inbound type-in activity.
        scanner.onClickSwitchKeyboard(null);
        Intent typeInIntent = Shadows.shadowOf(scanner).getNextStartedActivity();
        assertEquals("weldadex.driverapp.BarCodeTypeInActivity", typeInIntent.getAction());
        BarCodeTypeInActivity typeIn = (BarCodeTypeInActivity) startIntent(typeInIntent);
        assertTrue(((NVDriverApplication) typeIn.getApplication()).getCurrentActivity()
                .containsKey(NVDriverApplication.ActivityType.INBOUND_TYPEIN_SCANNING));

        // Typed codes take the same path as scans: a route code counts, a wrong one turns on the
        // static unlock mode with its dialog, and typing the route's unlock code turns it off.
        typeIn(typeIn, "NVIDTRK0002");
        assertEquals("1 / 2", rowCount(typeIn));
        typeIn(typeIn, "WRONG0002");
        assertTrue(BarCodeScannerActivity.getScanToUnlockMode());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Confirming the wrong-parcel dialog opens the password prompt, which is dismissed so the
        // typed code does the unlocking.
        ShadowDialog.getLatestDialog().dismiss();
        typeIn(typeIn, "UNLOCK5001");
        assertTrue(!BarCodeScannerActivity.getScanToUnlockMode());
    }
}
