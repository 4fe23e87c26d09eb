/*
 * Shows one waypoint and its transactions from the local database, and runs the steps that close
 * the waypoint once the driver has marked each transaction. Choosing "confirm parcels" in the menu
 * first checks the GPS distance, then parcelsConfirmed compares every status with the snapshot
 * taken at render time and opens the matching dialog. Success paths go through
 * confirmSuccessDialog, then a chain of camera, COD and signature activities joined by
 * onActivityResult, or through the reschedule and verification dialog fragments, which call back
 * into this activity. Each path ends in pushWaypointToSyncQueue, which saves statuses and the
 * collected sign data, starts a one-off sync and finishes. While visible, the activity is
 * registered with the application so refresh, reminder and message dialogs can be pushed into it.
 */
package weldadex.driverapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import weldadex.driverapp.Constants;
import weldadex.driverapp.NVDriverApplication;
import weldadex.driverapp.R;
import weldadex.driverapp.adapter.TransactionsListAdapter;
import weldadex.driverapp.api.WeldadexAPI;
import weldadex.driverapp.dao.DatabaseManager;
import weldadex.driverapp.fragment.ContactDetailsDialogFragment;
import weldadex.driverapp.fragment.RescheduleDialogFragment;
import weldadex.driverapp.fragment.VerificationCodeDialogFragment;
import weldadex.driverapp.model.Location;
import weldadex.driverapp.model.Message;
import weldadex.driverapp.model.Transaction;
import weldadex.driverapp.model.Waypoint;
import weldadex.driverapp.service.AlarmReceiver;
import weldadex.driverapp.service.TimeSynchronizer;
import weldadex.driverapp.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Waypoint Details
 * <p/>
 * <ul>
 * <li>List transactions associated with this waypointId
 * <li>Transactions can be marked success or fail
 * <li>If the waypoint is not found, open the waypoint list
 * </ul>
 * Actions taken in this activity:<br/>
 * - Arrive<br/>
 * - Call<br/>
 * - Navigate<br/>
 * - SMS<br/>
 * - Parcels Confirmed<br/>
 * - Capture signature<br/>
 *
 * @see TransactionsListAdapter List Adapter for handling Buttons and events
 * @see IRefreshActivity
 */
public class WaypointDetailsActivity extends Activity implements ContactDetailsDialogFragment.ContactDetailsDialogListener,
        VerificationCodeDialogFragment.VerificationCodeDialogListener, RescheduleDialogFragment.RescheduleDialogListener, IRefreshActivity {

    private static final boolean isDevMode = false;

    /**
     * The adapter is given the same list object that onClickSuccessAll edits, so
     * notifyDataSetChanged redraws those edits.
     */
    ListView transactionListView;
    TransactionsListAdapter transactionsListAdapter;
    /**
     * Read from the launching intent on every render, with 0 when the extra is absent; it is also
     * shown in the action bar title.
     */
    private int waypointId;
    /**
     * Reloaded from the database on each renderUI; index i here matches index i in
     * transactionStartStates and the list row position.
     */
    private ArrayList<Transaction> transactions;
    private Waypoint waypoint;

    /**
     * Rebuilt on each parcelsConfirmed from transactions that newly became Success and have a
     * non-empty COD total; a non-empty list sends the flow through the COD screen before the
     * signature screen.
     */
    private ArrayList<Integer> CODIds = new ArrayList<>();    // COD ids of newly successful transactions
    /**
     * Snapshot of each status at render time, so parcelsConfirmed only acts on transactions the
     * driver changed since then.
     */
    private List<String> transactionStartStates = new ArrayList<>();  // for array transaction statuses on page load
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to
     * decide the next step.
     */
    private static final int REQUEST_COD_ACTIVITY = 0;
    private static final int REQUEST_SIGN_ACTIVITY = 1;
    private static final int REQUEST_IMAGE_CAPTURE = 2;
    private static final int REQUEST_ATTACH_STAMPS = 3;
    /**
     * The sign fields stay null, or -1 for the counts, until a signature or verification step sets
     * them, and are passed as they are to DatabaseManager.signWaypoint.
     */
    private String signName = null;
    private String signIc = null;
    private String signContact = null;
    private String cashCollected;
    private String signNotes = null;
    /**
     * -1 means no count was reported; it is also the default read when the signature result lacks
     * the extra.
     */
    private int handedParcels = -1;
    private int receivedParcels = -1;
    private String signatureBase64 = null;
    private String verificationCode = null;
    private String hiddenLocation = null;
    /**
     * True once the driver picks plain fail instead of reschedule; it is reset at the start of
     * each parcelsConfirmed and passed to updateTransaction for every transaction.
     */
    private boolean isNormalFailure = false;
    /**
     * Set when the late-waypoint reminder is acknowledged, so back navigation returns RESULT_OK to
     * the caller.
     */
    private boolean isRequiredWaypointsListUpdate = false;
    /**
     * Both requirement flags are recomputed on each render; a single transaction with the flag set
     * to 1 makes it apply to the whole waypoint.
     */
    private boolean isDORequired = false;
    private boolean isRecipientSignRequired = false;
    /**
     * Chosen in the default success list: true for option 1, false for option 0. It decides
     * whether the signature screen gets the recipient name and whether an empty returned contact
     * falls back to the waypoint contact.
     */
    private boolean isSubstituteSign = false;
    private Bitmap photoDO;
    /**
     * Base64 JPEG of the delivery order photo; it is cleared when the driver skips the photo and
     * is sent to signWaypoint as it stands.
     */
    private String photoDOEncoded = null;
    private Location currentLocation = null;
    /**
     * Counts of newly successful deliveries and pickups from parcelsConfirmed, forwarded to the
     * signature screen.
     */
    private int successDeliveries = 0;
    private int successPickups = 0;
    private static final AtomicInteger smsThreadCount = new AtomicInteger(0);
    private static final int MAX_SMS_THREAD = 2;

    /**
     * View references kept for onClickExpandDetails, which toggles these rows.
     */
    private ImageView imageViewExpand;
    private TableRow contactRow;
    private TableRow addressRow;
    private TableRow noteRow;
    private ImageView imageViewComment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waypoint_details);
        // renderUI may finish this activity right away when the waypoint is no longer in the
        // database.
        renderUI();
    }

    /**
     * Fills the screen from the database and returns false after sending the driver to the
     * waypoint list when the waypoint is missing, true otherwise. It runs on create, after a
     * comment edit and from refreshUI, and each call rebuilds the snapshot, the adapter and the
     * list listeners.
     */
    private boolean renderUI() {
        waypointId = getIntent().getIntExtra("waypointId", 0);
        waypoint = DatabaseManager.getWaypoint(waypointId);

        if (waypoint == null) {
            // Opens the waypoint list through its implicit action name; finish then removes this
            // empty screen from the back stack, and the false return lets refreshUI skip
            // registering again.
            Intent intent = new Intent("weldadex.driverapp.WaypointList");
            startActivity(intent);
            finish();
            return false;
        } else {

            // initialize views
            TextView textViewContactName = (TextView) findViewById(R.id.waypoint_contact_name);
            TextView textViewContact = (TextView) findViewById(R.id.waypoint_contact);
            TextView textViewAddress = (TextView) findViewById(R.id.waypoint_address);

            Button attachStampsButton = (Button) findViewById(R.id.attach_stamps_button);

            imageViewExpand = (ImageView) findViewById(R.id.waypoint_details_expand_button);

            contactRow = (TableRow) findViewById(R.id.waypoint_contact_row);
            addressRow = (TableRow) findViewById(R.id.waypoint_address_row);
            noteRow = (TableRow) findViewById(R.id.waypoint_note_row);


            // set waypoint details values

            textViewContactName.setText(waypoint.getContactName());
            textViewContact.setText(waypoint.getContact());

            // A blank second address line, after trimming, shows only the first line; otherwise
            // both lines are joined with a newline.
            if (waypoint.getAddress2().trim().equals("")) {
                textViewAddress.setText(waypoint.getAddress1());
            } else {
                textViewAddress.setText(waypoint.getAddress1() + "\n" + waypoint.getAddress2());
            }

            transactions = (ArrayList<Transaction>) DatabaseManager.getTransactions(waypointId);

            // Every render starts the states and requirements afresh from the stored transactions.
            transactionStartStates.clear();
            isDORequired = false;
            isRecipientSignRequired = false;
            // check start status of transactions
            for (int i = 0; i < transactions.size(); i++) {
                // Taken in the same order as the list, so parcelsConfirmed can compare by index.
                transactionStartStates.add(transactions.get(i).getStatus());
                if (transactions.get(i).getDeliveryOrderRequired() == 1) {
                    isDORequired = true;
                }
                if (transactions.get(i).getSignRequired() == 1) {
                    isRecipientSignRequired = true;
                }

                // Any PICKUP transaction shows the attach stamps button; nothing in this method
                // hides it again.
                if (transactions.get(i).getType().equals("PICKUP")) {
                    if (!(attachStampsButton.getVisibility() == View.VISIBLE)) {
                        attachStampsButton.setVisibility(View.VISIBLE);
                    }
                }

            }

            // The combined message wins when both flags are set; when neither is set, the note
            // view is left as it was.
            if (isDORequired && isRecipientSignRequired) {
                TextView textViewImportantNote = (TextView) findViewById(R.id.important_note_text);
                textViewImportantNote.setVisibility(View.VISIBLE);
                textViewImportantNote.setText("D/O and Recipient Sign are Required !");
            } else if (isDORequired) {
                TextView textViewImportantNote = (TextView) findViewById(R.id.important_note_text);
                textViewImportantNote.setVisibility(View.VISIBLE);
                textViewImportantNote.setText("D/O is Required !");
            } else if (isRecipientSignRequired) {
                TextView textViewImportantNote = (TextView) findViewById(R.id.important_note_text);
                textViewImportantNote.setVisibility(View.VISIBLE);
                textViewImportantNote.setText("Recipient Sign is Required !");
            }

            TextView textViewInstructions = (TextView) findViewById(R.id.waypoint_instructions);

            // Only the first transaction's instruction is shown. A missing value arrives as the
            // literal "null" or as an empty string, and both count as no instruction.
            String allInstructions = "";
            if (transactions.size() > 0) {
                Transaction transaction = transactions.get(0);

                if (!transaction.getInstruction().equals("null") && !transaction.getInstruction().equals("")) {
                    allInstructions += transaction.getInstruction() + "<br/>";
                }
            }

            if (allInstructions.equals("")) {
                textViewInstructions.setText(R.string.note_not_available);
                textViewInstructions.setTextColor(Color.GRAY);
            } else {
                // The text is rendered as HTML so the trailing <br/> breaks the line, and it
                // scrolls inside its view when long.
                textViewInstructions.setText(Html.fromHtml(allInstructions));
                textViewInstructions.setMovementMethod(new ScrollingMovementMethod());
            }


            // The button appears when the type is "BOTH" in any case, or when it matches any
            // transaction type ignoring case; for example, "pickup" matches a PICKUP transaction.
            // A null type leaves the button as laid out.
            String instructionType = waypoint.getStandingInstrType();
            if (instructionType != null) {
                boolean showButton = false;
                if (instructionType.equalsIgnoreCase("BOTH")) {
                    showButton = true;
                } else {
                    Iterator<Transaction> transactionIterator = transactions.iterator();
                    while (transactionIterator.hasNext()) {
                        Transaction t = transactionIterator.next();
                        // If have any match then show standing instruction
                        if (t.getType().equalsIgnoreCase(instructionType)) {
                            showButton = true;
                            break;
                        }
                    }
                }
                if (showButton) {
                    // Captured once per render for the click listener; a null description falls
                    // back to the instruction_not_available string.
                    final String instructionDesc = waypoint.getStandingInstrDesc();
                    ImageButton button = (ImageButton) findViewById(R.id.standing_instruction_button);
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(WaypointDetailsActivity.this);
                            builder.setTitle("Standing Instructions")
                                    .setMessage(instructionDesc != null ? instructionDesc : getResources().getString(R.string.instruction_not_available))
                                    .setPositiveButton("OK", null);

                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    });
                }
            }

            transactionsListAdapter = new TransactionsListAdapter(this, transactions);

            transactionListView = (ListView) findViewById(R.id.list_transactions);
            transactionListView.setAdapter(transactionsListAdapter);

            transactionListView.setLongClickable(true);
            // A long press opens a multi-line comment editor for the pressed transaction,
            // prefilled with its stored comment.
            transactionListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(WaypointDetailsActivity.this);
                    final EditText input = new EditText(WaypointDetailsActivity.this);
                    input.setSingleLine(false);
                    input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

                    // The row position indexes transactions directly, since the adapter was built
                    // from this same list.
                    final int transactionId = transactions.get(position).getId();
                    final String commentMsg = DatabaseManager.getCommentById(transactionId);
                    input.setText(commentMsg);

                    builder.setTitle("Comments")
                            .setView(input)
                            .setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    imageViewComment = (ImageView) findViewById(R.id.comment_icon_view);
                                    String inputComment = input.getText().toString();

                                    // Saves when the text changed and is not blank, or when it is
                                    // blank and a comment was stored, which clears it. For
                                    // example, stored "late" and input "late" does nothing, while
                                    // stored "late" and input "  " saves "  ".
                                    if ((!commentMsg.equals(inputComment) && inputComment.trim().length() > 0) || (inputComment.trim().length() == 0 && !commentMsg.isEmpty())) {
                                        DatabaseManager.addComment(transactionId, inputComment);
                                        imageViewComment.setImageResource(R.drawable.comment);
                                        renderUI();
                                    }

                                    // Any blank input also blanks the icon and re-renders, so
                                    // clearing a stored comment runs renderUI twice.
                                    if (inputComment.trim().length() == 0) {
                                        imageViewComment.setImageResource(android.R.color.transparent);
                                        renderUI();
                                    }
                                }
                            })

                            .setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    return;
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    return true;
                }

            });

            ((NVDriverApplication) getApplication()).setActiveActivity(NVDriverApplication.ActivityType.WAYPOINT_DETAIL, this);

            return true;
        }
    }

    /**
     * Called when routes change: shows a notice, then reloads the waypoint and transactions from
     * the database; if the waypoint is gone, renderUI redirects and finishes instead.
     */
    @Override
    public void refreshUI() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.routes_updated_message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });
        AlertDialog alert = builder.create();
        if (!alert.isShowing()) {
            alert.show();
        }

        if (renderUI()) {
            ((NVDriverApplication) getApplication()).setActiveActivity(NVDriverApplication.ActivityType.WAYPOINT_DETAIL, this);
        }
    }

    @Override
    public void reminderUI(List<Waypoint> waypointsReminder) {
        // The message is formatted with the number of late waypoints and
        // AlarmReceiver.REMINDER_MINUTES.
        int waypointsSize = waypointsReminder.size();
        String reminderMsg = String.format(getResources().getString(R.string.late_reminder), waypointsSize, AlarmReceiver.REMINDER_MINUTES);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(reminderMsg)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((NVDriverApplication) getApplication()).setIsPendingWaypointsReminder(null);
                        // OK clears the pending reminder in the application and marks that the
                        // waypoint list needs an update on back navigation.
                        isRequiredWaypointsListUpdate = true;
                        return;
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

        // Runs right after show(), which does not block, so each reminded waypoint gets time
        // sensitivity "2" whether or not OK is pressed.
        for (int j = 0; j < waypointsReminder.size(); j++) {
            DatabaseManager.setWaypointTimeSensitivity(waypointsReminder.get(j).getId(), "2");
        }
    }

    @Override
    public void showMessage(Message message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(message.getTitle())
                .setMessage(message.getContent())
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    // Clearing the pending dialog on OK stops onResume from showing the same
                    // message again.
                    public void onClick(DialogInterface dialog, int which) {
                        ((NVDriverApplication) getApplication()).setIsPendingShowDialog(null);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onBackPressed() {
        // Both branches finish; only after a reminder was acknowledged is RESULT_OK set, so the
        // caller can refresh its list.
        if (isRequiredWaypointsListUpdate) {
            Intent returnIntent = new Intent();
            setResult(RESULT_OK, returnIntent);
            finish();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A message that arrived while this screen was hidden stays pending in the application and
        // is shown on return.
        if (((NVDriverApplication) getApplication()).isPendingMessage() != null) {
            showMessage(((NVDriverApplication) getApplication()).isPendingMessage());
        }

        ((NVDriverApplication) getApplication()).setActiveActivity(NVDriverApplication.ActivityType.WAYPOINT_DETAIL, this);
    }

    @Override
    public void onStop() {
        // Unregisters so the application stops pushing dialogs into a stopped screen; onResume
        // registers again.
        super.onStop();
        ((NVDriverApplication) getApplication()).removeActiveActivity(NVDriverApplication.ActivityType.WAYPOINT_DETAIL);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Titles the action bar with the waypoint label and id, for example "Waypoint-42" for id
        // 42.
        getActionBar().setTitle(getResources().getString(R.string.waypoint) + "-" + waypointId);
        getMenuInflater().inflate(R.menu.waypoint, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_confirm_parcels:
                currentLocation = Utils.getCurrentLocation();
                // Distance from the device to the waypoint in kilometres. A result of -1 is
                // handled the same as a distance over 0.2 km (200 m).
                double distanceAway = Utils.calculateDistanceKM(currentLocation.getLatitude(), currentLocation.getLongitude(), waypoint.getLatitude(), waypoint.getLongitude());
                // For example, at 0.35 km a warning appears: OK confirms anyway, while the other
                // button opens location settings without confirming.
                if (distanceAway == -1 || distanceAway > 0.2) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.gps_check)
                            .setMessage(R.string.gps_needed_reminder)
                            .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    parcelsConfirmed();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.open_gps_setting, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    parcelsConfirmed();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    // open new activity for result
    private void startActivityForResultCaptureSign() {
        // Recipient flow: the contact name is passed as the recipient, with the success counts.
        Intent intent = new Intent("weldadex.driverapp.CaptureSignature");
        intent.putExtra("recipientName", waypoint.getContactName());
        intent.putExtra("deliveryCount", successDeliveries);
        intent.putExtra("pickupCount", successPickups);
        startActivityForResult(intent, REQUEST_SIGN_ACTIVITY);
    }

    // open new activity for result
    private void startActivityForResultCOD() {
        Intent intent = new Intent("weldadex.driverapp.CODActivity");
        // The COD screen receives the COD ids; its RESULT_OK leads on to the signature screen in
        // onActivityResult.
        intent.putIntegerArrayListExtra("CODIds", CODIds);
        startActivityForResult(intent, REQUEST_COD_ACTIVITY);
    }

    /**
     * Classifies only changed transactions and picks a dialog. The order is success with fail,
     * then success only, fail only, pending only, and finally no change; for example, one row
     * changed to Success and one to Fail takes the first branch.
     */
    private void parcelsConfirmed() {
        boolean successFound = false, failFound = false, pendingFound = false, allowReschedule = false;
        // Counters and COD ids are reset on each call, so confirming twice does not count the same
        // transactions twice.
        successDeliveries = 0;
        successPickups = 0;
        CODIds.clear();
        // Iterate transactions, if at least one success then capture sign.
        for (int i = 0; i < transactions.size(); i++) {
            Transaction transaction = transactions.get(i);
            // Case-insensitive comparison with the snapshot: Pending changed to Success counts,
            // while Fail left as Fail is skipped.
            if (!transaction.getStatus().equalsIgnoreCase(transactionStartStates.get(i))) {
                if (transaction.getStatus().equalsIgnoreCase("Success")) {
                    successFound = true;
                    // A non-empty COD total string marks cash to collect, and that transaction's
                    // COD id is queued.
                    if (!transaction.getCodTotal().isEmpty()) {
                        CODIds.add(transaction.getCodId());
                    }
                    // Any type other than PICKUP counts as a delivery.
                    if (transaction.getType().equals("PICKUP")) {
                        successPickups++;
                    } else {
                        successDeliveries++;
                    }
                }
                if (transaction.getStatus().equalsIgnoreCase("Fail")) {
                    failFound = true;
                }
                if (transaction.getStatus().equalsIgnoreCase("Pending")) {
                    pendingFound = true;
                }
                // Check if transaction failure option should support reschedule
                if (transaction.getComments().equals(TransactionsListAdapter.REASON_NOBODY_AT_LOCATION) ||
                        transaction.getComments().equals(TransactionsListAdapter.REASON_INACCURATE_ADDRESS) ||
                        transaction.getComments().equals(TransactionsListAdapter.REASON_C2C_NOBODY_AT_LOCATION) ||
                        transaction.getComments().equals(TransactionsListAdapter.REASON_C2C_INACCURATE_ADDRESS) ||
                        transaction.getComments().equals(TransactionsListAdapter.REASON_C2C_PARCEL_NOT_AVAILABLE) ||
                        transaction.getComments().equals(TransactionsListAdapter.REASON_C2C_PARCEL_TOO_BULKY) ||
                        transaction.getComments().equals(TransactionsListAdapter.REASON_C2C_CANCELLATION_REQUESTED)) {
                    // Reschedule is offered if any changed transaction's comment equals one of
                    // these failure reasons, whatever that transaction's status.
                    allowReschedule = true;
                }
                // For country ID, reschedule is never offered.
                if (Constants.country.equals(Constants.Country.ID)) {
                    allowReschedule = false;
                }
            }
        }

        // Cleared before the dialogs so a choice made in an earlier run does not carry over.
        isNormalFailure = false;

        if (successFound && failFound) {
            // show dialog to confirm if user wants to submit partial success and partial failure
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (allowReschedule) {
                // The reschedule fragment is told this is partial success with failure; its
                // onClickReschedule callback saves the reschedule and continues. "Just fail" marks
                // a plain failure and still asks who received the parcels.
                builder.setMessage(getResources().getString(R.string.reschedule_message))
                        .setPositiveButton(getResources().getString(R.string.reschedule_title), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                Bundle args = new Bundle();
                                args.putBoolean("isPartialSuccessFailure", true);
                                DialogFragment rescheduleDialogFragment = new RescheduleDialogFragment();
                                // Not cancelable, so the driver must answer the fragment before
                                // going on.
                                rescheduleDialogFragment.setCancelable(false);
                                rescheduleDialogFragment.setArguments(args);
                                rescheduleDialogFragment.show(getFragmentManager(), "Reschedule");
                            }
                        }).setNegativeButton(getResources().getString(R.string.just_fail_it), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        isNormalFailure = true;
                        confirmSuccessDialog();
                    }
                });
            } else {
                // Without reschedule, confirming fail still runs the success flow for the
                // successful transactions; cancel leaves everything unsaved.
                builder.setMessage(getResources().getString(R.string.confirm_fail)).setPositiveButton(getResources().getString(R.string.fail), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        isNormalFailure = true;
                        confirmSuccessDialog();
                    }
                }).setNegativeButton(getResources().getString(R.string.cancel_button), null);
            }
            builder.show();
        } else if (successFound) {
            // Success only: straight to the recipient choice with isNormalFailure left false.
            confirmSuccessDialog();
        } else if (failFound) {
            // show dialog to confirm if user wants to proceed
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (allowReschedule) {
                // Fail only: reschedule goes through the fragment, while "just fail" saves at once
                // with no signature step.
                builder.setMessage(getResources().getString(R.string.reschedule_message))
                        .setPositiveButton(getResources().getString(R.string.reschedule_title), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                Bundle args = new Bundle();
                                args.putBoolean("isPartialSuccessFailure", false);
                                DialogFragment rescheduleDialogFragment = new RescheduleDialogFragment();
                                rescheduleDialogFragment.setCancelable(false);
                                rescheduleDialogFragment.setArguments(args);
                                rescheduleDialogFragment.show(getFragmentManager(), "Reschedule");
                            }
                        }).setNegativeButton(getResources().getString(R.string.just_fail_it), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        isNormalFailure = true;
                        pushWaypointToSyncQueue(isNormalFailure);
                    }
                });
            } else {
                builder.setMessage(getResources().getString(R.string.confirm_fail)).setPositiveButton(getResources().getString(R.string.fail), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        isNormalFailure = true;
                        pushWaypointToSyncQueue(isNormalFailure);
                    }
                }).setNegativeButton(getResources().getString(R.string.cancel_button), null);
            }
            builder.show();
        } else if (pendingFound) {
            // show dialog to confirm if user wants to proceed
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Pending only: OK saves with isNormalFailure false, and no signature is collected.
            builder.setMessage(getResources().getString(R.string.confirm_pending))
                    .setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            pushWaypointToSyncQueue(isNormalFailure);
                        }
                    }).setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    return; // do nothing
                }
            });
            builder.show();
        } else {
            // no changes in status
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Nothing changed: OK closes with RESULT_OK without writing anything.
            builder.setMessage(getResources().getString(R.string.nothing_change))
                    .setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            Intent returnIntent = new Intent();
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        }
                    }).setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    return; // do nothing
                }
            });
            builder.show();
        }
    }

    /**
     * Asks who received the parcels and starts the matching photo, COD or signature step.
     */
    public void confirmSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.who_receive_parcel));

        // The item list is chosen by the flags: a required D/O wins over a required recipient
        // sign, and the default list applies otherwise.
        if (isDORequired) {
            builder.setItems(R.array.successOptionsDORequired, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            // Inside this branch the flag is set, so option 0 takes the delivery
                            // order photo; if no camera app resolves the intent, no step starts
                            // and the driver must choose again.
                            if (isDORequired) {
                                Intent takePicIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                if (takePicIntent.resolveActivity(getPackageManager()) != null) {
                                    startActivityForResult(takePicIntent, REQUEST_IMAGE_CAPTURE);
                                }
                            } else if (CODIds.size() > 0) {
                                startActivityForResultCOD();
                            } else {
                                startActivityForResultCaptureSign();
                            }
                            break;

                        case 1:
                            // Option 1 skips the photo and drops any photo encoded earlier, so
                            // none is sent with the waypoint.
                            photoDOEncoded = null;
                            if (CODIds.size() > 0) {
                                startActivityForResultCOD();
                            } else {
                                startActivityForResultCaptureSign();
                            }
                            break;
                    }
                }
            });
        } else if (isRecipientSignRequired) {
            builder.setItems(R.array.successOptionsSignRequired, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            // Only option 0 is handled for the sign-required list.
                            if (CODIds.size() > 0) {
                                startActivityForResultCOD();
                            } else {
                                startActivityForResultCaptureSign();
                            }
                            break;
                    }
                }
            });
        } else {
            int successOptions = R.array.successOptions;
            // For MY, ID and VN, successOptionsNoPAL replaces the default list.
            if (Constants.country.equals(Constants.Country.MY) || Constants.country.equals(Constants.Country.ID) || Constants.country.equals(Constants.Country.VN)) {
                successOptions = R.array.successOptionsNoPAL;
            }
            builder.setItems(successOptions, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = null;
                    switch (which) {
                        case 0:
                            // Recipient signs; the false flag makes a later COD result pass the
                            // recipient name to the signature screen.
                            isSubstituteSign = false;
                            if (CODIds.size() > 0) {
                                startActivityForResultCOD();
                            } else {
                                startActivityForResultCaptureSign();
                            }
                            break;
                        case 1:
                            // Substitute signs; without COD, the signature screen opens with the
                            // substitute flag and no recipient name.
                            isSubstituteSign = true;
                            if (CODIds.size() > 0) {
                                startActivityForResultCOD();
                            } else {
                                intent = new Intent("weldadex.driverapp.CaptureSignature");
                                intent.putExtra("deliveryCount", successDeliveries);
                                intent.putExtra("pickupCount", successPickups);
                                intent.putExtra("isSubstituteSign", true);
                                startActivityForResult(intent, REQUEST_SIGN_ACTIVITY);
                            }
                            break;
                        case 2:
                            // Option 2 asks for a verification code;
                            // onClickConfirmVerificationCode then saves with no signature.
                            DialogFragment verificationCodeDialogFragment = new VerificationCodeDialogFragment();
                            verificationCodeDialogFragment.setCancelable(false);
                            verificationCodeDialogFragment.show(getFragmentManager(), "Verification");
                            break;

                    }
                }
            });
        }
        builder.show();
    }

    @Override
    public void onClickSignature(int which, String name, String contact) {
        Log.d("Listener", Integer.toString(which));

        switch (which) {
            case 1:
                if (CODIds.size() > 0) {
                    startActivityForResultCOD();
                } else {
                    startActivityForResultCaptureSign();
                }
                break;
        }
    }

    @Override
    public void onClickReschedule(int which, String selectedDate, long timeWindow) {
        Log.d("Listener", Integer.toString(which));

        // 1: reschedule failed transactions only, 2: partial success, continue with the success flow
        switch (which) {
            case 1:
                DatabaseManager.updateRescheduleTransaction(waypointId, selectedDate, timeWindow);
                // Case 1 saves straight away; isNormalFailure is still false here, because
                // parcelsConfirmed reset it and the reschedule choice never sets it.
                pushWaypointToSyncQueue(isNormalFailure);
                break;

            case 2:
                DatabaseManager.updateRescheduleTransaction(waypointId, selectedDate, timeWindow);
                // Case 2 continues with the recipient choice for the successful transactions.
                confirmSuccessDialog();
                break;
        }
    }

    @Override
    public void onClickConfirmVerificationCode(int which, String verificationCode, String hiddenLocation) {
        Log.d("Listener", Integer.toString(which));

        switch (which) {
            case 1:
                // Kept for signWaypoint; name, IC, contact and signature stay null when this path
                // is used.
                this.verificationCode = verificationCode;
                this.hiddenLocation = hiddenLocation;
                pushWaypointToSyncQueue(isNormalFailure);
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK continues the chain, so backing out of any step leaves the screen open
        // with nothing saved.
        if (resultCode == RESULT_OK) {
            Intent intent;
            switch (requestCode) {
                case REQUEST_COD_ACTIVITY:
                    // After COD, the cash amount is forwarded to the signature screen, with either
                    // the substitute flag or the recipient name.
                    intent = new Intent("weldadex.driverapp.CaptureSignature");
                    intent.putExtra("cashCollected", data.getStringExtra("cashCollected"));
                    intent.putExtra("deliveryCount", successDeliveries);
                    intent.putExtra("pickupCount", successPickups);
                    if(isSubstituteSign){
                        intent.putExtra("isSubstituteSign", true);
                    } else {
                        intent.putExtra("recipientName", waypoint.getContactName());
                    }
                    startActivityForResult(intent, REQUEST_SIGN_ACTIVITY);
                    break;

                case REQUEST_SIGN_ACTIVITY:
                    signName = data.getStringExtra("name");

                    if (isSubstituteSign) {
                        signContact = data.getStringExtra("contact");
                    } else {
                        // For the recipient, an empty returned contact falls back to the
                        // waypoint's contact; a substitute's contact is kept as returned.
                        signContact = data.getStringExtra("contact").isEmpty() ? waypoint.getContact() : data.getStringExtra("contact");
                    }

                    signIc = data.getStringExtra("ic");
                    // Empty notes are stored as null.
                    signNotes = (data.getStringExtra("notes").isEmpty()) ? null : data.getStringExtra("notes");
                    handedParcels = data.getIntExtra("parcels_handed", -1);
                    receivedParcels = data.getIntExtra("parcels_received", -1);
                    // Cash is read back from the signature result, not the COD result, so the
                    // signature screen has to return what it was given.
                    cashCollected = data.getStringExtra("cashCollected");
                    signatureBase64 = data.getStringExtra("signatureBase64");
                    pushWaypointToSyncQueue(isNormalFailure);
                    break;

                case REQUEST_IMAGE_CAPTURE:
                    // Without an output file, the camera returns a small bitmap in the "data"
                    // extra.
                    photoDO = (Bitmap) data.getExtras().get("data");
                    try {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // Encoded as JPEG at quality 100, then as Base64 without line breaks; if
                        // encoding throws, photoDOEncoded keeps its earlier value and the flow
                        // still continues.
                        photoDO.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        byte[] bArray = bos.toByteArray();
                        bos.close();
                        photoDOEncoded = Base64.encodeToString(bArray, Base64.NO_WRAP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Utils.toast(this, "Image captured", Toast.LENGTH_SHORT);
                    // After the photo, the chain goes on to COD when cash is due, otherwise to the
                    // signature.
                    if (CODIds.size() > 0) {
                        startActivityForResultCOD();
                    } else {
                        startActivityForResultCaptureSign();
                    }
                    break;

                case REQUEST_ATTACH_STAMPS:
                    AlarmReceiver alarmReceiver = new AlarmReceiver();
                    // Once stamps are attached, a one-off update of tag stamps is triggered.
                    alarmReceiver.updateTagStampsOnce(getApplicationContext());
                    break;


            }
        }
    }


    /**
     * Saves the transaction statuses and the signed waypoint, triggers a sync and closes the activity.
     *
     * @param isNormalFailure whether failed transactions are failed without reschedule
     */
    public void pushWaypointToSyncQueue(boolean isNormalFailure) {
        // Every transaction is written, changed or not, while the flags are gathered for the
        // waypoint status.
        boolean success = false, fail = false, pending = false;

        for (int i = 0; i < transactions.size(); i++) {
            int transactionId = transactions.get(i).getId();
            String status = transactions.get(i).getStatus();
            String comments = transactions.get(i).getComments();
            if (status.equalsIgnoreCase("Success")) {
                success = true;
            } else if (status.equalsIgnoreCase("Fail")) {
                fail = true;
            } else if (status.equalsIgnoreCase("Pending")) {
                pending = true;
            }
            DatabaseManager.updateTransaction(transactionId, status, comments, isNormalFailure);
        }

        String waypointStatus = "All pending";
        // Any two different statuses give "Partial success"; for example, Success plus Pending is
        // partial. An empty list, or only unknown statuses, stays "All pending".
        if ((success && fail) || (success && pending) || (fail && pending)) {
            waypointStatus = "Partial success";
        } else if (success) {
            waypointStatus = "All success";
        } else if (fail) {
            waypointStatus = "All fail";
        }

        /* Get current time according to the server
         * If that fails, use the phone's local time
         */
        Date signTime = TimeSynchronizer.getServerDate(getApplicationContext());
        if (signTime == null) {
            signTime = new Date();
        }

        currentLocation = Utils.getCurrentLocation();  //Get current location

        // The location is read at save time; sign fields that no step set go in as null or -1.
        DatabaseManager.signWaypoint(waypointId, waypointStatus, signName, signIc, signContact, signatureBase64, signTime, currentLocation.getLatitude(),
                currentLocation.getLongitude(), handedParcels, verificationCode, hiddenLocation, cashCollected, photoDOEncoded, receivedParcels, signNotes);

        // Trigger a one-off sync of signed waypoints
        AlarmReceiver alarmReceiver = new AlarmReceiver();
        alarmReceiver.updateSyncedWaypointsOnce(getApplicationContext());

        Intent returnIntent = new Intent();
        // RESULT_OK tells the caller this waypoint was closed.
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    public void onClickSuccessAll(View view) {
        // Changes only the in-memory statuses; nothing is saved until pushWaypointToSyncQueue, and
        // parcelsConfirmed sees these as changes against the snapshot.
        for (int i = 0; i < transactions.size(); i++) {
            transactions.get(i).setStatus("Success");
        }
        transactionsListAdapter.notifyDataSetChanged();
    }


    public void onClickArrive(View view) {
        // Arrive only logs the contact number.
        Log.d("AAA", waypoint.getContact());
    }


    public void onClickCall(View view) {
        // ACTION_CALL dials at once instead of opening the dialer, which requires the CALL_PHONE
        // permission.
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + waypoint.getContact())));
    }


    public void onClickSMS(View view) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + waypoint.getContact()));

        // Opens the SMS app with a prefilled body chosen by country, with the English text as the
        // default.
        if (Constants.country == Constants.Country.VN) {
            intent.putExtra("sms_body", "Một nhân viên đang trên đường giao cho bạn một gói hàng, vui lòng cho chúng tôi biết nếu bạn không thể nhận được gói hàng.");
        } else if (Constants.country == Constants.Country.ID) {
            intent.putExtra("sms_body", "Salam hangat. Saya dari Ninja Xpress akan mengantarkan paket Anda hari ini. Mohon informasinya apabila Anda tidak ada di tempat. Terima kasih.");
        } else {
            intent.putExtra("sms_body", "A courier is on the way to deliver you a package, please let us know if you are unable to receive the package.");
        }

        startActivity(intent);
    }


    public void onClickNavigate(View view) {
        // Create intent to start maps app and navigate to waypoint
        Intent naviAppsIntent = Utils.getNaviAppsIntent(waypoint.getContactName(), waypoint.getLatitude(), waypoint.getLongitude());
        // Without a navigation app, the launch throws ActivityNotFoundException and a toast is
        // shown instead.
        try {
            startActivity(naviAppsIntent);
        } catch (ActivityNotFoundException ex) {
            Utils.toast(this, getResources().getString(R.string.Maps_App_not_found), Toast.LENGTH_SHORT);
        }
    }

    public void onClickSendVerificationCode(View view) {
        new SendVerificationCodeApiTask(WaypointDetailsActivity.this).execute();
    }

    public void onClickAttachStamps(View view) {
        Intent intent = new Intent("weldadex.driverapp.AttachStampActivity");
        intent.putExtra("waypointId", waypoint.getId());
        // The route id is forwarded from this activity's own launching intent.
        intent.putExtra("routeId", getIntent().getStringExtra("routeId"));
        intent.putExtra("latitude", waypoint.getLatitude());
        intent.putExtra("longitude", waypoint.getLongitude());
        intent.putExtra("transactions", transactions);
        startActivityForResult(intent, REQUEST_ATTACH_STAMPS);

    }

    public void onClickExpandDetails(View view) {
        // The contact row's visibility decides the toggle for all three rows and the arrow icon
        // together.
        if (contactRow.getVisibility() == View.VISIBLE) {
            imageViewExpand.setImageResource(R.drawable.ic_expand_more_black_24dp);
            contactRow.setVisibility(View.GONE);
            addressRow.setVisibility(View.GONE);
            noteRow.setVisibility(View.GONE);
        } else {
            imageViewExpand.setImageResource(R.drawable.ic_expand_less_black_24dp);
            contactRow.setVisibility(View.VISIBLE);
            addressRow.setVisibility(View.VISIBLE);
            noteRow.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Sends the verification SMS through the engine API off the main thread. A progress dialog is
     * shown before, and a result dialog after; the task expects at least one transaction, since it
     * reads the first one's confirm code.
     */
    private class SendVerificationCodeApiTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        private ProgressDialog progressDialog;

        private SendVerificationCodeApiTask(Context context) {
            this.context = context;
            this.progressDialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setTitle(context.getResources().getString(R.string.sending_verification_code));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String sendTo = waypoint.getContact();
            String confirmCode = transactions.get(0).getConfirmCode();

            // A null contact name or confirm code is replaced by a fixed fallback in the text.
            String msg = "Dear " + ((waypoint.getContactName() != null) ? (waypoint.getContactName()) : " Valued Customer") +
                    ", your verification code is " + ((transactions.get(0).getConfirmCode() != null)? (confirmCode) : "111 ") + ". Please give this code to Ninja Van if requested.";

            try {
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("toNumber", sendTo);
                jsonRequest.put("message", msg);
                jsonArray.put(jsonRequest);
                // sends the SMS through the engine
                String[] apiParams = new String[]{
                        Integer.toString(WeldadexAPI.POST_VERIFICATION_CODE_SMS),
                        null,
                        null,
                        null,
                        jsonArray.toString()
                };
                // Only HTTP 200 counts as sent; any other code or any exception returns FALSE.
                if (WeldadexAPI.accessWeldadexEngine(apiParams).getCode() == HttpURLConnection.HTTP_OK) {
                    return Boolean.TRUE;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The progress dialog is closed before the outcome dialog appears.
            Utils.closeProgressDialog(progressDialog);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (result) {
                String msg = context.getResources().getString(R.string.verification_code_sent);

                builder.setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.ok_button), null);
            } else {
                builder.setMessage(getResources().getString(R.string.verification_code_fail_send))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.ok_button), null);
            }
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
