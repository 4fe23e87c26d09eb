/*
 * Robolectric tests that take the waypoint details screen through its delivery flows: marking
 * transactions as success or fail, confirming from the menu, and passing through the cash,
 * verification, photo and signature screens. Each test opens a waypoint through the inherited
 * helpers and acts on the activity directly or through the dialogs it raises. Tests that confirm a
 * change then wait for that waypoint id's upload and read the JSON the fake server received or now
 * holds. A "currLocation" preference stored before confirming keeps the GPS reminder dialog out of
 * the way; the failed-pickup test leaves it unset so that reminder appears.
 */
package weldadex.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import weldadex.driverapp.activity.CODActivity;
import weldadex.driverapp.activity.CaptureSignatureActivity;
import weldadex.driverapp.activity.WaypointDetailsActivity;
import weldadex.driverapp.dao.DatabaseManager;
import weldadex.driverapp.service.AlarmReceiver;
import weldadex.driverapp.service.RouteUpdateService;

/**
 * Native graphics let Robolectric create and draw real bitmaps, such as the 8 by 8 photo returned
 * as the camera result below.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaypointDetailsTest extends AppTest {

    /**
     * Builds a fresh row for the position straight from the adapter, with no recycled view, so its
     * buttons can be clicked even if the list never laid that row out.
     */
    private static View transactionRow(Activity details, int position) {
        ListView list = (ListView) details.findViewById(R.id.list_transactions);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Full cash-on-delivery path for waypoint 9001: all success, confirm, cash screen, signature,
     * then upload and a local status of "All success".
     */
    @Test
    public void codDeliveryIsPaidSignedAndUploaded() throws Exception {
        WaypointDetailsActivity details = (WaypointDetailsActivity) openWaypoint(0);
        assertEquals("Siti Rahma", ((TextView) details.findViewById(R.id.waypoint_contact_name)).getText().toString());
        // Marks every transaction as success, so the confirm below has a change to act on.
        details.onClickSuccessAll(null);
        DatabaseManager.createPreference("currLocation", "-6.2001,106.8201");
        Shadows.shadowOf(details).clickMenuItem(R.id.action_confirm_parcels);
        // Picks the first entry of the dialog raised by the confirm; for this waypoint it leads to
        // the cash screen, started for a result.
        clickItem(0);

        CODActivity cod = (CODActivity) startIntent(Shadows.shadowOf(details).peekNextStartedActivityForResult().intent);
        // The cash screen shows the cash-on-delivery total it was given, 25.50 here, which the
        // upload later carries as the first transaction's "cod".
        assertEquals("25.50", ((TextView) cod.findViewById(R.id.totalCash)).getText().toString());
        cod.onClickConfirm(null);
        // Hands the cash result back to the details screen, which then asks for the signature with
        // the contact name as "recipientName".
        returnFrom(cod, details);

        assertEquals("Siti Rahma", Shadows.shadowOf(details).peekNextStartedActivityForResult().intent.getStringExtra("recipientName"));
        recipientSigns(details);

        // The screen closes once the signature comes back, before the upload has been checked.
        assertTrue(details.isFinishing());
        waitForUpload(9001);
        JSONObject upload = uploaded(9001);
        assertEquals("25.50", upload.getJSONArray("transactions").getJSONObject(0).getString("cod"));
        assertNotNull(upload.getJSONObject("signature").getString("output"));
        assertEquals("All success", DatabaseManager.getWaypoint(9001).getOverallStatus());
    }

    /**
     * Waypoint 9002's pickup is failed with a reason, and confirming without a stored location
     * first shows the GPS reminder, then the fail confirmation.
     */
    @Test
    public void failedPickupWithAReasonIsUploadedAfterTheGpsWarning() throws Exception {
        WaypointDetailsActivity details = (WaypointDetailsActivity) openWaypoint(1);
        transactionRow(details, 0).findViewById(R.id.transaction_status_fail).performClick();
        // The fail button opens a reason list; its fourth entry is checked only to pin the list's
        // order.
        assertEquals("Parcel too bulky", dialogItems()[3].toString());
        // The second reason is chosen, and it reaches the server as the transaction's "comments",
        // "Inaccurate Address".
        clickItem(1);
        Shadows.shadowOf(details).clickMenuItem(R.id.action_confirm_parcels);
        assertTrue(dialogText().contains(details.getString(R.string.gps_needed_reminder)));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialogText().contains(details.getString(R.string.confirm_fail)));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        waitForUpload(9002);
        JSONObject transaction = uploaded(9002).getJSONArray("transactions").getJSONObject(0);
        assertEquals("Fail", transaction.getString("action"));
        assertEquals("Inaccurate Address", transaction.getString("comments"));
        // The server's copy of the route also ends with the waypoint marked "All fail", not only
        // the uploaded transaction.
        assertEquals("All fail", server.data().getJSONArray("routes").getJSONObject(0).getJSONArray("waypoints").getJSONObject(1).getString("status"));
    }

    /**
     * The third fail reason opens a second list; the chosen sub-reason becomes the transaction's
     * comment and its status becomes "Fail", checked on the adapter item without any upload.
     */
    @Test
    public void customerRejectedAsksForTheSubReason() throws Exception {
        WaypointDetailsActivity details = (WaypointDetailsActivity) openWaypoint(0);
        transactionRow(details, 1).findViewById(R.id.transaction_status_fail).performClick();
        clickItem(2);
        assertEquals("Wrong item", dialogItems()[1].toString());
        clickItem(1);
        assertEquals("Fail", ((weldadex.driverapp.model.Transaction) ((ListView) details.findViewById(R.id.list_transactions)).getAdapter().getItem(1)).getStatus());
        assertEquals("Wrong item", ((weldadex.driverapp.model.Transaction) ((ListView) details.findViewById(R.id.list_transactions)).getAdapter().getItem(1)).getComments());
    }

    /**
     * The third confirm option replaces a drawn signature with a dialog fragment tagged
     * "Verification"; its code and hidden location are uploaded inside the "signature" object.
     */
    @Test
    public void verificationCodeStandsInForTheSignature() throws Exception {
        WaypointDetailsActivity details = (WaypointDetailsActivity) openWaypoint(1);
        details.onClickSuccessAll(null);
        DatabaseManager.createPreference("currLocation", "-6.21,106.83");
        Shadows.shadowOf(details).clickMenuItem(R.id.action_confirm_parcels);
        clickItem(2);
        DialogFragment fragment = (DialogFragment) details.getFragmentManager().findFragmentByTag("Verification");
        ((EditText) fragment.getDialog().findViewById(R.id.verification_code)).setText("4321");
        ((EditText) fragment.getDialog().findViewById(R.id.hidden_location)).setText("Under the mat");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        waitForUpload(9002);
        JSONObject signature = uploaded(9002).getJSONObject("signature");
        assertEquals("4321", signature.getString("verification_code"));
        assertEquals("Under the mat", signature.getString("hidden_location"));
    }

    /**
     * With no transaction changed, confirming only offers to leave, and leaving queues nothing for
     * sync.
     */
    @Test
    public void nothingChangedOnlyAsksToLeave() throws Exception {
        WaypointDetailsActivity details = (WaypointDetailsActivity) openWaypoint(0);
        DatabaseManager.createPreference("currLocation", "-6.2001,106.8201");
        Shadows.shadowOf(details).clickMenuItem(R.id.action_confirm_parcels);
        assertTrue(dialogText().contains(details.getString(R.string.nothing_change)));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(details.isFinishing());
        assertEquals(0, DatabaseManager.getAllWaypointsToSync().size());
    }

    /**
     * The server's copy of the first transaction is set to "Success" before a route update runs
     * for route 5001. After the refresh dialog, confirming reports nothing changed, so the
     * comparison is made against the refreshed status, not the status first loaded.
     */
    @Test
    public void aRouteUpdateBecomesWhatTheDriverChangesAreCheckedAgainst() throws Exception {
        WaypointDetailsActivity details = (WaypointDetailsActivity) openWaypoint(0);
        server.data().getJSONArray("routes").getJSONObject(0).getJSONArray("waypoints").getJSONObject(0)
                .getJSONArray("transactions").getJSONObject(0).put("status", "Success");
        Robolectric.buildService(RouteUpdateService.class, new Intent().putExtra("routeId", 5001L)).create().startCommand(0, 1);
        waitFor("the refresh", () -> dialogText().contains(details.getString(R.string.routes_updated_message)));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        DatabaseManager.createPreference("currLocation", "-6.2001,106.8201");
        Shadows.shadowOf(details).clickMenuItem(R.id.action_confirm_parcels);
        assertTrue(dialogText().contains(details.getString(R.string.nothing_change)));
    }

    /**
     * Cash screen validation for COD id 3001: empty input, more than two decimals and a lone "."
     * each raise a toast, while a well-formed but different amount asks first and is then
     * returned.
     */
    @Test
    public void codScreenChecksTheAmount() throws Exception {
        WaypointDetailsActivity details = (WaypointDetailsActivity) openWaypoint(0);
        CODActivity cod = start(CODActivity.class, new Intent().putIntegerArrayListExtra("CODIds", new ArrayList<>(Arrays.asList(3001))));
        EditText cash = (EditText) cod.findViewById(R.id.totalCashInput);
        cash.setText("");
        cod.onClickConfirm(null);
        ShadowLooper.idleMainLooper();
        assertEquals("Please enter the cash collected.", ShadowToast.getTextOfLatestToast());
        cash.setText("25.505");
        cod.onClickConfirm(null);
        ShadowLooper.idleMainLooper();
        assertEquals("Invalid currency format, please try again.", ShadowToast.getTextOfLatestToast());
        cash.setText(".");
        // The toast text repeats the previous one, so clearing the shadow's toasts makes the next
        // check prove that a new toast was shown.
        ShadowToast.reset();
        cod.onClickConfirm(null);
        ShadowLooper.idleMainLooper();
        assertEquals("Invalid currency format, please try again.", ShadowToast.getTextOfLatestToast());
        cash.setText("20");
        cod.onClickConfirm(null);
        // 20 against a total of 25.50 is only questioned; accepting passes "20" back as
        // "cashCollected".
        assertTrue(dialogText().contains("Cash Collected is not equal to total of $25.50"));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("20", Shadows.shadowOf(cod).getResultIntent().getStringExtra("cashCollected"));
    }

    /**
     * A substitute signature needs a name and a drawn signature; sliding to confirm reports the
     * name first, and once the name is filled in it reports the signature.
     */
    @Test
    public void signatureScreenReportsEachMissingField() throws Exception {
        WaypointDetailsActivity details = (WaypointDetailsActivity) openWaypoint(0);
        CaptureSignatureActivity signature = start(CaptureSignatureActivity.class, new Intent().putExtra("isSubstituteSign", true));
        slideToConfirm(signature, R.id.slide_to_confirm);
        assertTrue(dialogText().contains(String.format(signature.getString(R.string.missing_field_x), signature.getString(R.string.sub_name_field))));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        ((EditText) signature.findViewById(R.id.sign_recipient_name)).setText("Ani");
        slideToConfirm(signature, R.id.slide_to_confirm);
        assertTrue(dialogText().contains(String.format(signature.getString(R.string.missing_field_x), signature.getString(R.string.sign_field))));
    }

    /**
     * Sending the verification code posts an "sms" request whose message holds 4321, and the call,
     * SMS and navigate actions start intents built from the contact's number and the waypoint's
     * coordinates.
     */
    @Test
    public void sendsTheVerificationCodeAndOffersCallSmsAndNavigation() throws Exception {
        WaypointDetailsActivity details = (WaypointDetailsActivity) openWaypoint(0);
        details.onClickSendVerificationCode(null);
        waitFor("the sent message", () -> dialogText().contains(details.getString(R.string.verification_code_sent)));
        // The last request the fake server received is the SMS one, since it is the newest.
        JSONObject sms = server.received.get(server.received.size() - 1);
        assertEquals("sms", sms.getString("kind"));
        assertTrue(sms.getJSONArray("payload").getJSONObject(0).getString("message").contains("4321"));

        details.onClickCall(null);
        assertEquals("tel:+62812009001", Shadows.shadowOf(details).getNextStartedActivity().getData().toString());
        details.onClickSMS(null);
        assertEquals("smsto:+62812009001", Shadows.shadowOf(details).getNextStartedActivity().getData().toString());
        details.onClickNavigate(null);
        assertTrue(Shadows.shadowOf(details).getNextStartedActivity().getData().toString().startsWith("geo:-6.2,106.82"));
    }

    /**
     * A long press on the first row opens an edit dialog; the text is stored locally under 7001 at
     * once and reaches the server only after the alarm receiver runs.
     */
    @Test
    public void commentsAreSavedAndUploadedOnTheNextTick() throws Exception {
        WaypointDetailsActivity details = (WaypointDetailsActivity) openWaypoint(0);
        ListView list = (ListView) details.findViewById(R.id.list_transactions);
        list.getOnItemLongClickListener().onItemLongClick(list, transactionRow(details, 0), 0, 0);
        EditText input = (EditText) Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        input.setText("Gate code 1234");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Gate code 1234", DatabaseManager.getCommentById(7001));

        new AlarmReceiver().onReceive(details.getApplicationContext(), new Intent());
        // The comment store becoming empty, or null, is the sign that the upload went through.
        waitFor("the comment upload", () -> DatabaseManager.getAllComments() == null || DatabaseManager.getAllComments().isEmpty());
        assertEquals("Gate code 1234", server.data().getJSONArray("routes").getJSONObject(0).getJSONArray("waypoints")
                .getJSONObject(0).getJSONArray("transactions").getJSONObject(0).getString("driverComments"));
    }

    /**
     * For this waypoint the first confirm option is a delivery order photo, and the photo must
     * come back before the signature is asked for.
     */
    @Test
    public void deliveryOrderPhotoIsTakenBeforeTheSignature() throws Exception {
        WaypointDetailsActivity details = (WaypointDetailsActivity) openWaypoint(1, 0);
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // Registers an app that answers the image capture action, so the screen finds a camera to
        // start.
        Shadows.shadowOf(details.getPackageManager()).addResolveInfoForIntent(
                new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
        details.onClickSuccessAll(null);
        DatabaseManager.createPreference("currLocation", "-6.2301,106.8501");
        Shadows.shadowOf(details).clickMenuItem(R.id.action_confirm_parcels);
        assertEquals("Take D/O photo", dialogItems()[0].toString());
        clickItem(0);

        Intent capture = Shadows.shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        // Returns the bitmap under "data", the extra that carries a capture's thumbnail, and the
        // main looper is then run so the result is handled before signing.
        Shadows.shadowOf(details).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        ShadowLooper.idleMainLooper();
        recipientSigns(details);

        waitForUpload(9004);
        assertTrue(uploaded(9004).getString("do_photo").length() > 0);
    }

    /**
     * Opens the signature screen that the details screen started for a result, signs and confirms
     * it, then hands its result back.
     */
    private void recipientSigns(Activity details) {
        CaptureSignatureActivity signature = (CaptureSignatureActivity) startIntent(Shadows.shadowOf(details).peekNextStartedActivityForResult().intent);
        sign(signature);
        slideToConfirm(signature, R.id.slide_to_confirm);
        returnFrom(signature, details);
    }
}
