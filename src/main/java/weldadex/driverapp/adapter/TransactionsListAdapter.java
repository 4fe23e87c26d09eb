/*
 * Renders one row per transaction with its type letter, tracking id (plus stamp id when present),
 * shipper name, COD and comment icons, and two status buttons. Tapping the success button toggles
 * the transaction between "Success" and "Pending"; tapping the fail button either resets "Fail" to
 * "Pending" or opens a reason dialog whose choice writes a comment and then marks the transaction
 * failed. Status and comments are set directly on the Transaction objects in the list, and the
 * button colors are updated in place to mirror them. The reason and isFailure fields are shared by
 * every row's dialogs.
 */
package weldadex.driverapp.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import weldadex.driverapp.R;
import weldadex.driverapp.model.Transaction;

public class TransactionsListAdapter extends ArrayAdapter<Transaction> {
    /**
     * Comment strings written into a failed transaction; the C2C constants for nobody-at-location
     * and inaccurate-address hold the same text as their general counterparts.
     */
    public static final String REASON_CUSTOMER_REJECTED = "Customer Rejected";
    public static final String REASON_INACCURATE_ADDRESS = "Inaccurate Address";
    public static final String REASON_NOBODY_AT_LOCATION = "Nobody At Location";
    public static final String REASON_C2C_NOBODY_AT_LOCATION = "Nobody At Location";
    public static final String REASON_C2C_INACCURATE_ADDRESS = "Inaccurate Address";
    public static final String REASON_C2C_CANCELLATION_REQUESTED = "Cancellation Requested";
    public static final String REASON_C2C_PARCEL_NOT_AVAILABLE = "Parcel Not Available";
    public static final String REASON_C2C_PARCEL_TOO_BULKY = "Parcel Too Bulky";

    private final Context context;
    private ArrayList<Transaction> transactions;

    /**
     * Scratch state for the fail-reason dialogs, held on the adapter rather than per row, so every
     * row's dialogs read and write the same two fields.
     */
    private String reason;
    private boolean isFailure;

    public TransactionsListAdapter(Context context, ArrayList<Transaction> transactions) {
        super(context, R.layout.list_item_transaction, transactions);
        this.context = context;
        this.transactions = transactions;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.list_item_transaction, parent, false);
        final Transaction transaction = transactions.get(position);
        TextView textViewTransactionType = rowView.findViewById(R.id.transaction_type);
        final TextView textViewTrackingIdStampId = rowView.findViewById(R.id.transaction_tracking_id_stamp_id);
        final ImageView imageViewStatusSuccess = rowView.findViewById(R.id.transaction_status_success);
        final ImageView imageViewStatusFail = rowView.findViewById(R.id.transaction_status_fail);
        final TextView textViewShipperName = rowView.findViewById(R.id.shipper_name);
        ImageView imageViewComment = rowView.findViewById(R.id.comment_icon_view);
        ImageView imageViewCOD = rowView.findViewById(R.id.cod_icon_view);

        textViewShipperName.setText(transaction.getShipperName());

        // The COD icon appears for any non-empty COD total; the comment icon below is skipped for
        // empty text, "Nil" exactly, or "null" in any case.
        if (!transaction.getCodTotal().isEmpty()) {
            imageViewCOD.setImageResource(R.drawable.price_tag);
        }

        if (!transaction.getDriverComments().equalsIgnoreCase("null") && !transaction.getDriverComments().isEmpty() && !transaction.getDriverComments().equals("Nil")) {
            imageViewComment.setImageResource(R.drawable.comment);
        }

        // Any type other than "PICKUP" (case-insensitive) is labelled as a delivery.
        if (transaction.getType().equalsIgnoreCase("PICKUP")) {
            textViewTransactionType.setText("P");
        } else {
            textViewTransactionType.setText("D");
        }

        String trackingIdStampId = transaction.getTrackingId();
        // A stamp id equal to the string "null" is left out, so "TRK1" with stamp "S9" shows as
        // "TRK1 (S9)".
        if (!transaction.getStampId().equals("null")) {
            trackingIdStampId = trackingIdStampId + " (" + transaction.getStampId() + ")";
        }

        textViewTrackingIdStampId.setText(trackingIdStampId);
        // Toggles between Success and Pending; moving to Success also grays the fail button so
        // only one indicator is colored, while going back to Pending grays just this button.
        imageViewStatusSuccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (transaction.getStatus().equalsIgnoreCase("Success")) {
                    transaction.setStatus("Pending");
                    imageViewStatusSuccess.setBackgroundColor(context.getResources().getColor(R.color.gray));
                } else {
                    transaction.setStatus("Success");
                    imageViewStatusSuccess.setBackgroundColor(context.getResources().getColor(R.color.light_green));
                    imageViewStatusFail.setBackgroundColor(context.getResources().getColor(R.color.gray));
                }
            }
        });

        // Tapping fail on an already failed transaction resets it to Pending and grays this button
        // without asking for a reason; otherwise a reason dialog opens and nothing changes until
        // an item is chosen.
        imageViewStatusFail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (transaction.getStatus().equalsIgnoreCase("Fail")) {
                    transaction.setStatus("Pending");
                    imageViewStatusFail.setBackgroundColor(context.getResources().getColor(R.color.gray));
                } else {
                    // RETURN and C2C orders get the return-pickup reason list; all other orders
                    // get the general list with its customer-rejected sub-dialog.
                    int arrayReasons = 0;
                    if (transaction.getOrderType().equalsIgnoreCase("RETURN") || transaction.getOrderType().equalsIgnoreCase("C2C")) {
                        arrayReasons = R.array.returnPickupFailOptions;
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(context.getResources().getString(R.string.fail_reasons))
                                .setItems(arrayReasons, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        // The cases map to item positions in the array resource,
                                        // so reordering that array changes which comment is saved.
                                        // Choice 0 returns early and fails the transaction only if
                                        // the driver confirms the call prompt; any other index,
                                        // including one past 4, falls through to
                                        // failTransaction().
                                        switch (which) {
                                            case 0:
                                                promptCallCustomer(REASON_C2C_NOBODY_AT_LOCATION);
                                                return;
                                            case 1:
                                                transaction.setComments(REASON_C2C_INACCURATE_ADDRESS);
                                                break;
                                            case 2:
                                                transaction.setComments(REASON_C2C_PARCEL_NOT_AVAILABLE);
                                                break;
                                            case 3:
                                                transaction.setComments(REASON_C2C_PARCEL_TOO_BULKY);
                                                break;
                                            case 4:
                                                transaction.setComments(REASON_C2C_CANCELLATION_REQUESTED);
                                                break;
                                            default:
                                                break;
                                        }
                                        failTransaction();
                                    }
                                });
                        builder.show();
                    } else {
                        arrayReasons = R.array.failOptions;
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(context.getResources().getString(R.string.fail_reasons))
                                .setItems(arrayReasons, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Set before the switch so the default path fails the
                                        // transaction; case 2 clears it so this handler leaves the
                                        // status alone while the customer-rejected dialog is open.
                                        isFailure = true;
                                        switch (which) {
                                            case 0:
                                                promptCallCustomer(REASON_NOBODY_AT_LOCATION);
                                                return;
                                            case 1:
                                                transaction.setComments(REASON_INACCURATE_ADDRESS);
                                                break;
                                            case 2:
                                                isFailure = false;
                                                // Opens a second dialog listing rejection reasons
                                                // with a text field beneath for a free-form one;
                                                // choosing any item sets the comment and then fails
                                                // the transaction.
                                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                                final EditText input = new EditText(context);
                                                // Multi-line text input; the field is attached with
                                                // setView and read only when the last item is
                                                // tapped.
                                                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                                input.setHint(context.getResources().getString(R.string.state_other_reason));
                                                builder.setTitle(context.getResources().getString(R.string.customer_rejected)).
                                                        setItems(R.array.customerRejectedOptions, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                isFailure = true;
                                                                switch (which) {
                                                                    case 0:
                                                                        reason = "Defective item";
                                                                        transaction.setComments(reason);
                                                                        break;
                                                                    case 1:
                                                                        reason = "Wrong item";
                                                                        transaction.setComments(reason);
                                                                        break;
                                                                    case 2:
                                                                        reason = "Last minute cancellation by customer";
                                                                        transaction.setComments(reason);
                                                                        break;
                                                                    case 3:
                                                                        reason = "Cancellation by shipper";
                                                                        transaction.setComments(reason);
                                                                        break;
                                                                    case 4:
                                                                        // The last item takes the typed text, falls back to
                                                                        // a fixed sentence when it is empty, and stores it
                                                                        // with an "others:" prefix, e.g. typing "Damaged
                                                                        // box" saves "others:Damaged box".
                                                                        reason = input.getText().toString();
                                                                        if (reason.isEmpty()) {
                                                                            reason = "Customer Rejected (No reason stated by driver)";
                                                                        }
                                                                        transaction.setComments("others:" + reason);
                                                                        break;
                                                                }

                                                                // isFailure was set true at the top of this handler,
                                                                // so any pick here, even one with no matching case,
                                                                // ends in failTransaction().
                                                                if (isFailure) {
                                                                    failTransaction();
                                                                }
                                                            }
                                                        });
                                                builder.setView(input);
                                                builder.show();
                                                break;
                                        }

                                        // Reached for every choice but 0; for choice 2 isFailure
                                        // is false at this point, so the nested dialog's own
                                        // handler does the failing.
                                        if (isFailure) {
                                            failTransaction();
                                        }
                                    }
                                });

                        builder.show();
                    }
                }
            }

            // Sets status "Fail", paints this button dark red and grays the success button so its
            // color is cleared.
            private void failTransaction() {
                transaction.setStatus("Fail");
                imageViewStatusFail.setBackgroundColor(context.getResources().getColor(R.color.dark_red));
                imageViewStatusSuccess.setBackgroundColor(context.getResources().getColor(R.color.gray));
            }

            // Defers a nobody-at-location failure until the driver answers Yes; the dialog can't
            // be dismissed by back or outside touch, and No has no listener, so it only closes the
            // dialog and leaves status and comments unchanged.
            private void promptCallCustomer(final String reason) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getResources().getString(R.string.nobody_at_location))
                        .setMessage(context.getResources().getString(R.string.have_you_call_customer))
                        .setCancelable(false)
                        .setPositiveButton(context.getResources().getString(R.string.yes_text), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The reason passed in is written only here, after confirmation,
                                // so choosing No leaves any earlier comment in place.
                                transaction.setComments(reason);
                                failTransaction();
                            }
                        })
                        .setNegativeButton(context.getResources().getString(R.string.no_text), null);

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Sets starting colors from the stored status: "Success" colors the success button green,
        // "Fail" colors the fail button dark red, and anything else grays the fail button; the
        // button not named in each branch keeps the background from the layout.
        if (transaction.getStatus().equalsIgnoreCase("Success")) {
            imageViewStatusSuccess.setBackgroundColor(context.getResources().getColor(R.color.light_green));
        } else if (transaction.getStatus().equalsIgnoreCase("Fail")) {
            imageViewStatusFail.setBackgroundColor(context.getResources().getColor(R.color.dark_red));
        } else {
            imageViewStatusFail.setBackgroundColor(context.getResources().getColor(R.color.gray));
        }

        return rowView;
    }
}
