/*
 * Walks the shipper-reservation waypoint (index 2 of the first server route, id 9003) through its
 * details and shipper screens: arriving, scanning parcels, attaching stamps, the shipper signing,
 * failing with a reason, and the upload that follows. Each test acts through the screens, then
 * checks both the payload the test server received for waypoint 9003 and the reservation status
 * the server now holds. Before each test every media player gets fixed media info, so any sound
 * the screens create can be prepared.
 */
package weldadex.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import weldadex.driverapp.activity.AttachStampActivity;
import weldadex.driverapp.activity.BarCodeScannerActivity;
import weldadex.driverapp.activity.CaptureSignatureActivity;
import weldadex.driverapp.activity.ReservationDetailsActivity;
import weldadex.driverapp.activity.ShipperReservationActivity;
import weldadex.driverapp.dao.DatabaseManager;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReservationTest extends AppTest {

    @Before
    public void sounds() {
        // MediaInfo(100, 0) gives every source a 100 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    private JSONObject reservationOnServer() throws Exception {
        // Returns the live JSON the server holds for this reservation, so tests can edit it before
        // a sync or read its status after an upload.
        return server.data().getJSONArray("routes").getJSONObject(0).getJSONArray("waypoints").getJSONObject(2);
    }

    /** Signs as the shipper on the signature screen the caller opened, and hands the result back. */
    private void shipperSigns(Activity caller) {
        // The caller has already started the signature screen for a result; peek reads that intent
        // without consuming it.
        CaptureSignatureActivity signature = (CaptureSignatureActivity) startIntent(
                Shadows.shadowOf(caller).peekNextStartedActivityForResult().intent);
        ((EditText) signature.findViewById(R.id.sign_substitute_contact)).setText("+6281234");
        sign(signature);
        slideToConfirm(signature, R.id.slide_to_confirm);
        // Handing the signed result back lets the caller go on with completion.
        returnFrom(signature, caller);
    }

    @Test
    public void scannedPickupIsSignedByTheShipperAndUploaded() throws Exception {
        ReservationDetailsActivity details = (ReservationDetailsActivity) openWaypoint(2);
        assertEquals("Toko Maju", ((TextView) details.findViewById(R.id.textViewRecipientName)).getText().toString());
        assertEquals(String.format(details.getString(R.string.parcels_pending_pickup), 2),
                ((TextView) details.findViewById(R.id.pending_pickup_text)).getText().toString());
        // The scan button stays disabled until arrival at the pickup is marked.
        assertTrue(!details.findViewById(R.id.scan_parcel_button).isEnabled());
        details.onClickArriveReservationPickup(null);
        assertTrue(details.findViewById(R.id.scan_parcel_button).isEnabled());

        // One of the two pending orders is scanned and the scanner's result is returned to the
        // details screen.
        details.scanParcels(null);
        BarCodeScannerActivity scanner = surfaceReady((BarCodeScannerActivity) startIntent(
                Shadows.shadowOf(details).peekNextStartedActivityForResult().intent));
        scan(scanner, "NVIDORD0002");
        complete(scanner);
        returnFrom(scanner, details);

        // Completing asks for confirmation first; the shipper's signature screen opens only after
        // the positive answer.
        Shadows.shadowOf(details).clickMenuItem(R.id.action_complete_task);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        shipperSigns(details);

        // After the signature the details screen finishes, and the upload for 9003 carries
        // reservation 8001 with the scanned order, which the server records as All success.
        assertTrue(details.isFinishing());
        waitForUpload(9003);
        JSONObject reservation = uploaded(9003).getJSONArray("reservations").getJSONObject(0);
        assertEquals(8001, reservation.getInt("id"));
        assertEquals("NVIDORD0002", reservation.getJSONArray("scanned_parcels").getString(0));
        assertEquals("All success", reservationOnServer().getString("status"));
    }

    @Test
    public void failedReservationUploadsTheChosenReason() throws Exception {
        ReservationDetailsActivity details = (ReservationDetailsActivity) openWaypoint(2);
        // currLocation is the preference Utils.getCurrentLocation reads, so the screen has a
        // driver position.
        DatabaseManager.createPreference("currLocation", "-6.2201,106.8401");
        details.promptFailReservation(null);
        AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 1 is the second reason; its text is sent as the comments with a fail status, and the
        // server then marks the reservation All fail.
        reasons.getListView().performItemClick(reasons.getListView().getChildAt(1), 1, 1);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        waitForUpload(9003);
        assertEquals("fail", uploaded(9003).getString("status"));
        assertEquals("Shipper not ready", uploaded(9003).getString("comments"));
        assertEquals("All fail", reservationOnServer().getString("status"));
    }

    @Test
    public void nothingPickedUpAsksToFailInstead() throws Exception {
        ReservationDetailsActivity details = (ReservationDetailsActivity) openWaypoint(2);
        DatabaseManager.createPreference("currLocation", "-6.2201,106.8401");
        // Here nothing was scanned or entered: the signature is still taken, then a no-parcel
        // dialog shows, and confirming it leads to the fail-reason dialog rather than an upload.
        Shadows.shadowOf(details).clickMenuItem(R.id.action_complete_task);
        shipperSigns(details);
        assertTrue(dialogText().contains(details.getString(R.string.no_parcel_pickup)));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialogText().contains(details.getString(R.string.choose_fail_reservation_reason)));
    }

    @Test
    public void stampsAreAttachedRemovedAndUploaded() throws Exception {
        ReservationDetailsActivity details = (ReservationDetailsActivity) openWaypoint(2);
        details.onClickArriveReservationPickup(null);
        details.attachStamps(null);
        // The stamp screen lists the reservation's two orders.
        AttachStampActivity stamps = (AttachStampActivity) startIntent(Shadows.shadowOf(details).peekNextStartedActivityForResult().intent);
        ListView orders = (ListView) stamps.findViewById(R.id.attachStamp_list);
        assertEquals(2, orders.getAdapter().getCount());

        // For each order row the scanner opens in stamp mode, and scanning stamp-i then confirming
        // attaches it to that order.
        for (int i = 0; i < 2; i++) {
            orders.performItemClick(orders.getAdapter().getView(i, null, orders), i, i);
            BarCodeScannerActivity scanner = surfaceReady((BarCodeScannerActivity) startIntent(
                    Shadows.shadowOf(stamps).peekNextStartedActivityForResult().intent));
            scan(scanner, "stamp-" + i);
            scanner.onClickAttachYes(null);
            returnFrom(scanner, stamps);
        }
        // The list is measured and laid out at 480 by 800 so its rows exist as children;
        // getChildAt would return null otherwise.
        orders.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        orders.layout(0, 0, 480, 800);
        View row = orders.getChildAt(1);
        // Tapping the icon on the second row and confirming removes that stamp, leaving one
        // attached.
        row.findViewById(R.id.attachStamp_list_icon).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        slideToConfirm(stamps, R.id.slide_to_confirm);
        // Confirming reports one scanned parcel, and the result carries total_stamp_parcels of 1.
        assertTrue(dialogText().contains(String.format(stamps.getString(R.string.confirm_scanned_parcel), 1)));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, Shadows.shadowOf(stamps).getResultIntent().getIntExtra("total_stamp_parcels", 0));
        returnFrom(stamps, details);

        // The upload is taken as done once the local stamp table is empty or null; the last
        // request received is then the stamp upload, with stamp-0 sent upper-cased.
        waitFor("the stamps upload", () -> DatabaseManager.getAllTagStamps() == null || DatabaseManager.getAllTagStamps().isEmpty());
        JSONObject sent = server.received.get(server.received.size() - 1);
        assertEquals("tagstamps", sent.getString("kind"));
        assertEquals("STAMP-0", sent.getJSONArray("payload").getJSONObject(0).getString("stampId"));
    }

    @Test
    public void shipperScreenTakesTheInputQuantityOrNobodyAtLocation() throws Exception {
        // The shipper screen is opened for 9003 only after login and with route 5001 stored as
        // active.
        login("driver1", "secret1");
        DatabaseManager.createPreference("route_id", "5001");
        ShipperReservationActivity shipper = start(ShipperReservationActivity.class, new Intent().putExtra("waypointId", 9003));
        // Parcel input stays disabled until the driver taps reached-location.
        assertTrue(!shipper.findViewById(R.id.shipper_input_parcels).isEnabled());
        shipper.onClickReachedLocation(null);
        shipper.onClickInputParcels(null);
        ((EditText) Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText("3");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("3", ((TextView) shipper.findViewById(R.id.parcel_received)).getText().toString());
        shipper.onClickLeaveLocation(null);
        shipperSigns(shipper);
        waitForUpload(9003);
        // The upload for 9003 carries that count as received_parcels.
        assertEquals(3, uploaded(9003).getJSONArray("reservations").getJSONObject(0).getInt("received_parcels"));

        // Signing 9003 back to All pending with empty fields lets a fresh screen start with
        // nothing received.
        DatabaseManager.signWaypoint(9003, "All pending", null, null, null, null, new java.util.Date(), 0, 0, -1, null, null, null, null, -1, null);
        ShipperReservationActivity empty = start(ShipperReservationActivity.class, new Intent().putExtra("waypointId", 9003));
        // Leaving with nothing received asks to confirm and then offers reasons; item 1 finishes
        // the screen and is saved as the waypoint's comments.
        empty.onClickLeaveLocation(null);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertTrue(empty.isFinishing());
        assertEquals("Nobody at location", DatabaseManager.getWaypoint(9003).getComments());
    }

    @Test
    public void shipperScreenSyncsTheOrdersAndShowsWhatTheAppPushes() throws Exception {
        login("driver1", "secret1");
        DatabaseManager.createPreference("route_id", "5001");
        // A third order added on the server is what the sync must bring into the local list for
        // shipper 601.
        reservationOnServer().getJSONArray("orders").put("NVIDORD0003");
        ShipperReservationActivity shipper = start(ShipperReservationActivity.class, new Intent().putExtra("waypointId", 9003));
        shipper.onClickSyncData(null);
        waitFor("the orders", () -> dialogText().contains("Orders are up-to-date"));
        assertEquals(3, DatabaseManager.getOrderTrackingIds(601).size());
        // All three synced orders reach the scanner in its un_scan_parcels list.
        shipper.onClickScanShipperParcels(null);
        assertEquals(3, Shadows.shadowOf(shipper).getNextStartedActivityForResult().intent
                .getStringArrayListExtra("un_scan_parcels").size());

        // reminderUI stores time sensitivity 2 for the waypoint, and refreshUI shows the
        // routes-updated dialog.
        shipper.reminderUI(java.util.Collections.singletonList(DatabaseManager.getWaypoint(9003)));
        assertEquals("2", DatabaseManager.getWaypoint(9003).getTimeSensitivity());
        shipper.refreshUI();
        assertTrue(dialogText().contains(shipper.getString(R.string.routes_updated_message)));
    }
}
