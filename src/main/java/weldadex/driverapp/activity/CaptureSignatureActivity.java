/*
 * Collects a handover confirmation (name, contact, ID number, parcel counts, notes and a drawn
 * signature) and hands it back to the caller as extras on a RESULT_OK intent before finishing.
 * onCreate fills the form from the launch intent in either shipper-reservation or delivery-receipt
 * mode and stores mode flags that later decide which fields are required. Submission goes through
 * a slide-to-confirm seek bar that reveals a confirm button for three seconds. Tapping that button
 * runs onClickConfirm, which validates the fields and encodes the pad drawing as a Base64 PNG.
 * Parcel counts live as button text, edited through a number picker dialog and parsed back as
 * integers when the form is submitted.
 */
package weldadex.driverapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import weldadex.driverapp.Constants;
import weldadex.driverapp.R;
import weldadex.driverapp.utils.Utils;

public class CaptureSignatureActivity extends Activity {

    /**
     * Extra keys read in shipper mode; the delivery-mode keys are written as string literals
     * inside onCreate.
     */
    public static final String IS_SHIPPER_RESERVATION = "isShipperReservation";
    public static final String SHIPPER_NAME = "shipperName";
    public static final String SHIPPER_CONTACT = "shipperContact";
    public static final String TOTAL_PARCEL = "totalParcels";

    /**
     * True when the launch intent's pickupCount is above zero; onClickSaveSignature then requires
     * a parcel quantity and returns it.
     */
    private boolean isPickup = false;
    /**
     * Chooses which fields onClickConfirm requires: name and contact in shipper mode, otherwise
     * name plus an ID number for MY and VN.
     */
    private boolean isShipperReservation = false;
    private boolean isSubstituteSign = false;
    private String recipientName;
    private int deliveredQuantity;
    private int pickupQuantity;
    /**
     * Only assigned in onClickSaveSignature, from the parcel quantity input.
     */
    private int parcelQuantity;
    private EditText substituteContact;
    private SeekBar completeScanSlider;
    private TextView sliderText;
    private Button sliderConfirmButton;
    /**
     * Set when the confirm button is tapped, so the delayed slider reset does not bring the slider
     * back mid-submission; the missing-field dialog's OK sets it false again.
     */
    private final AtomicBoolean isConfirm = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_receipt_confirmation);

        // lock the screen to portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));

        // A missing extra defaults to false, which selects delivery-receipt mode.
        isShipperReservation = getIntent().getBooleanExtra(IS_SHIPPER_RESERVATION,false);

        if (isShipperReservation){
            setTitle(R.string.pickup_confirmation_title);
            String shipperName = getIntent().getStringExtra(SHIPPER_NAME);
            String shipperContact = getIntent().getStringExtra(SHIPPER_CONTACT);
            int totalParcels = getIntent().getIntExtra(TOTAL_PARCEL,0);
            // Shipper mode reuses the handed-parcels button and the substitute contact field for
            // the shipper's total and contact; onClickConfirm reads them back by the same ids.
            Button handedParcel = (Button) findViewById(R.id.sign_parcels_handed);
            EditText shipperNameText = (EditText) findViewById(R.id.sign_recipient_name);
            EditText shipperContactText = (EditText) findViewById(R.id.sign_substitute_contact);
            handedParcel.setText(String.valueOf(totalParcels));
            shipperNameText.setText(shipperName);
            shipperNameText.setHint("Shipper Name");
            shipperContactText.setVisibility(View.VISIBLE);
            shipperContactText.setText(shipperContact);
            shipperContactText.setHint("Shipper Contact");
            // The shipper layout also hides the received-parcels row, so only the handed count is
            // visible.
            showShipperSignLabel();
        } else {
            setTitle(R.string.receipt_confirmation_title);

            recipientName = getIntent().getStringExtra("recipientName");

            // Missing counts default to 0; a pickup count of 0 leaves isPickup false.
            deliveredQuantity = getIntent().getIntExtra("deliveryCount", 0);
            pickupQuantity = getIntent().getIntExtra("pickupCount", 0);
            String cashCollected = getIntent().getStringExtra("cashCollected");
            // The COD line is shown only for a non-empty cashCollected string, and the same string
            // is passed back unchanged on save.
            if (cashCollected != null && !cashCollected.isEmpty()) {
                TextView codPaid = (TextView) findViewById(R.id.sign_cod_paid);
                codPaid.setText(String.format(getResources().getString(R.string.received_three_subtitle), cashCollected));
                codPaid.setVisibility(View.VISIBLE);
            }
            isPickup = pickupQuantity > 0;

            EditText recipientText = (EditText) findViewById(R.id.sign_recipient_name);
            Button receivedParcel = (Button) findViewById(R.id.sign_parcels_received);
            Button handedParcel = (Button) findViewById(R.id.sign_parcels_handed);

            // onClickConfirm requires this ID field for exactly the same two countries, so showing
            // it and requiring it stay in step.
            if (Constants.country == Constants.Country.MY || Constants.country == Constants.Country.VN) {
                //show recipient IC field only for MY and VN
                EditText recipientICNumber = (EditText) findViewById(R.id.sign_recipient_ic_number);
                recipientICNumber.setVisibility(View.VISIBLE);
                // If country is VN, change the input hint to "CMND"
                if (Constants.country == Constants.Country.VN){
                    recipientICNumber.setHint("CMND");
                    // In VN the field is switched to plain text input and labelled with the CMND
                    // hint; that hint is also the label shown if the field is left empty.
                    recipientICNumber.setInputType(InputType.TYPE_CLASS_TEXT);
                }
            }

            // Substitute mode applies only to delivery receipts: it retitles the screen, shows the
            // contact field and relabels the name field, but onClickConfirm still requires only
            // the name here.
            isSubstituteSign = getIntent().getBooleanExtra("isSubstituteSign", false);
            if (isSubstituteSign) {
                setTitle(R.string.substitute_confirmation_title);
                substituteContact = (EditText) findViewById(R.id.sign_substitute_contact);
                substituteContact.setVisibility(View.VISIBLE);
                recipientText.setHint(R.string.sub_name_field);
            }
            // The counts are stored as button text and parsed back with Integer.parseInt when the
            // form is confirmed or the picker is opened.
            receivedParcel.setText(String.valueOf(deliveredQuantity));
            handedParcel.setText(String.valueOf(pickupQuantity));
            recipientText.setText(recipientName);
        }

        completeScanSlider = (SeekBar) findViewById (R.id.slide_to_confirm);
        sliderText = (TextView)findViewById (R.id.slider_text);
        sliderConfirmButton = (Button)findViewById (R.id.slide_confirm_button);
        completeScanSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Once progress passes 95 while dragging, the thumb drawable is replaced with the
                // slider drawable.
                if (progress > 95) {
                    seekBar.setThumb(getResources().getDrawable (R.drawable.slider));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                sliderText.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, a progress below 90 snaps back to 0. For example, 92 snaps to 100
                // and swaps the bar for the confirm button, while 85 resets.
                if (seekBar.getProgress() < 90) {
                    seekBar.setProgress(0);
                    completeScanSlider.setBackgroundColor(getResources().getColor(R.color.dark_gray));
                    sliderText.setVisibility(View.VISIBLE);
                } else {
                    seekBar.setProgress(100);
                    completeScanSlider.setBackgroundColor(getResources().getColor(R.color.green));
                    sliderConfirmButton.setVisibility(View.VISIBLE);
                    sliderText.setVisibility(View.INVISIBLE);
                    seekBar.setVisibility(View.INVISIBLE);
                    // The confirm button stays available for 3000 ms; if it is not tapped in that
                    // time, the slider returns to its starting state.
                    sliderConfirmButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Checked so a tap inside the window keeps the slider hidden while the
                            // result is being built or the missing-field dialog is up.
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
        sliderConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before validation so the pending reset is skipped; if validation fails, the
                // dialog's OK handler clears it and restores the slider.
                isConfirm.set(true);
                onClickConfirm();
            }
        });
    }

    /**
     * The action bar's up arrow acts as back, so the activity finishes with no result set, which
     * the caller sees as RESULT_CANCELED.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                retValue = true;
                break;

            default:
                retValue = false;
                break;
        }

        return retValue;
    }

    /**
     * Turns the form into a shipper handover: it relabels the count, hides the received-parcels
     * row, and shows the shipper and driver labels with a divider line.
     */
    private void showShipperSignLabel(){
        ((TextView)findViewById(R.id.sign_numbering)).setText(R.string.handed);

        findViewById(R.id.sign_received_parcels_layout).setVisibility(View.GONE);

        TextView shipperLabel = (TextView)findViewById(R.id.sign_shipper_label);
        shipperLabel.setVisibility(View.VISIBLE);

        View lineView = findViewById(R.id.sign_line);
        lineView.setVisibility(View.VISIBLE);

        TextView driverLabel = (TextView) findViewById(R.id.sign_driver_label);
        driverLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Validates in a fixed order and reports only the first missing field. It returns early with
     * no result set, leaving the activity open behind the dialog.
     */
    private void onClickConfirm() {
        Button handedParcel = (Button) findViewById(R.id.sign_parcels_handed);
        EditText recipientText = (EditText) findViewById(R.id.sign_recipient_name);
        EditText comment = (EditText) findViewById(R.id.sign_comments);
        GestureOverlayView signGesture = (GestureOverlayView) findViewById(R.id.sign_pad);
        Button receivedParcel = (Button) findViewById(R.id.sign_parcels_received);
        EditText recipientContact = (EditText) findViewById(R.id.sign_substitute_contact);

        String name = recipientText.getText().toString().trim();
        String contact = recipientContact.getText().toString().trim();
        String commentStr = comment.getText().toString().trim();
        // Both counts come from button text that onCreate and the number picker write as decimal
        // digits.
        int handedParcelNumber = Integer.parseInt(handedParcel.getText().toString());
        int receivedParcelNumber = Integer.parseInt(receivedParcel.getText().toString());
        Intent returnIntent = new Intent();

        // Shipper mode checks name then contact. Otherwise the name is checked, and for MY and VN
        // the ID number is then required and added as the "ic" extra.
        if (isShipperReservation){
            if (name.isEmpty()) {
                promptRequiredFieldAlertDialog(recipientText.getHint().toString());
                return;
            } else if (contact.isEmpty()) {
                promptRequiredFieldAlertDialog(recipientContact.getHint().toString());
                return;
            }
        } else {
            if (name.isEmpty()) {
                promptRequiredFieldAlertDialog(recipientText.getHint().toString());
                return;
            } else if (Constants.country == Constants.Country.MY || Constants.country == Constants.Country.VN) {
                EditText recipientICNumber = (EditText) findViewById(R.id.sign_recipient_ic_number);
                String icNumber = recipientICNumber.getText().toString().trim();
                if (icNumber.isEmpty()) {
                    promptRequiredFieldAlertDialog(recipientICNumber.getHint().toString());
                    return;
                } else {
                    returnIntent.putExtra("ic", icNumber);
                }
            }
        }

        // A signature counts as present only when the pad holds a gesture whose length is above
        // zero; anything else triggers the sign_field prompt.
        if (signGesture.getGesture() != null && !(signGesture.getGesture().getLength() <= 0)) {

            //hide sign pad background hints
            TextView signHere = (TextView) findViewById(R.id.sign_bg_sign_here);
            // These pad hint views are hidden while the drawing cache is captured and made visible
            // again right after the capture.
            ImageView icon = (ImageView) findViewById(R.id.sign_bg_icon);
            TextView thankYou = (TextView) findViewById(R.id.sign_bg_thank_you);
            signHere.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            thankYou.setVisibility(View.GONE);

            try {
                // Captures the pad's drawing cache and encodes it as PNG; the quality value 100
                // has no effect on lossless PNG. NO_WRAP Base64 gives one string with no line
                // breaks.
                signGesture.setDrawingCacheEnabled(true);
                Bitmap bm = Bitmap.createBitmap(signGesture.getDrawingCache());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
                byte[] bArray = bos.toByteArray();
                bos.close();
                String imageEncoded = Base64.encodeToString(bArray, Base64.NO_WRAP);
                returnIntent.putExtra("signatureBase64", imageEncoded);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            //show sign pad background hints again
            signHere.setVisibility(View.VISIBLE);
            icon.setVisibility(View.VISIBLE);
            thankYou.setVisibility(View.VISIBLE);

            // pass recipient info
            returnIntent.putExtra("name", name);
            // In delivery mode the contact may be empty; it is passed through as given.
            returnIntent.putExtra("contact", contact);
            returnIntent.putExtra("notes", commentStr);
            returnIntent.putExtra("parcels_handed", handedParcelNumber);
            returnIntent.putExtra("parcels_received", receivedParcelNumber);
            // As in onCreate, cash is returned only when the launch intent carried a non-empty
            // cashCollected string.
            if (getIntent().getStringExtra("cashCollected") != null && !getIntent().getStringExtra("cashCollected").isEmpty()) {
                returnIntent.putExtra("cashCollected", getIntent().getStringExtra("cashCollected"));
            }
            setResult(RESULT_OK, returnIntent);
            finish();
        } else {
            promptRequiredFieldAlertDialog(getResources().getString(R.string.sign_field));
        }
    }

    /**
     * Shows a missing-field dialog that uses the field's hint or label as its name. OK restores
     * the slider, clears isConfirm and hides the confirm button so the driver can slide again.
     */
    private void promptRequiredFieldAlertDialog(String fields){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Dialog_MinWidth);
        String msg = String.format(getResources().getString(R.string.missing_field_x),fields);
        builder.setTitle(R.string.missing_field_title).setMessage(msg)
                .setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                completeScanSlider.setVisibility(View.VISIBLE);
                sliderText.setVisibility(View.VISIBLE);
                // Resets the confirm button's text to its press-to-confirm label before the button
                // is hidden again.
                sliderConfirmButton.setText(R.string.press_to_confirm_button);
                sliderConfirmButton.setVisibility(View.INVISIBLE);
                completeScanSlider.setProgress(0);
                completeScanSlider.setBackgroundColor(getResources().getColor(R.color.dark_gray));
                isConfirm.set(false);
            }
        });
        builder.create().show();
    }

    /**
     * Saves from the signaturePad view once it holds a signature; any exception is only printed,
     * leaving the activity open with no result set.
     */
    public void onClickSaveSignature(View view) {
        try {
            EditText parcelQuantityET = (EditText) findViewById(R.id.parcel_quantity_input);
            String parcelQuantityStr = parcelQuantityET.getText().toString().trim();
            GestureOverlayView gestureView = (GestureOverlayView) findViewById(R.id.signaturePad);
            // A pickup needs a quantity before the signature is checked; a non-numeric quantity
            // would fail at parseInt below and land in the catch.
            if (isPickup && parcelQuantityStr.isEmpty()) {
                Utils.toast(this, "Please enter the pickup quantity.", Toast.LENGTH_SHORT);
            } else if (gestureView.getGesture() == null || gestureView.getGesture().getLength() <= 0) {
                // An empty pad is unsigned, the same as in onClickConfirm: nothing is returned.
                promptRequiredFieldAlertDialog(getResources().getString(R.string.sign_field));
            } else {
                // Same capture-and-encode path as onClickConfirm, but on the signaturePad view and
                // without the hint views or recipient fields.
                gestureView.setDrawingCacheEnabled(true);
                Bitmap bm = Bitmap.createBitmap(gestureView.getDrawingCache());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
                byte[] bArray = bos.toByteArray();
                bos.close();
                String imageEncoded = Base64.encodeToString(bArray, Base64.NO_WRAP);

                Intent returnIntent = new Intent();

                //to return with cash collected
                if (getIntent().getStringExtra("cashCollected") != null && !getIntent().getStringExtra("cashCollected").isEmpty()) {
                    returnIntent.putExtra("cashCollected", getIntent().getStringExtra("cashCollected") );
                }

                //only return parcel quantity if is pickup intent
                if (isPickup) {
                    // Parsed only for pickups, so deliveries return no parcel_quantity extra.
                    parcelQuantity = Integer.parseInt(parcelQuantityStr);
                    returnIntent.putExtra("parcel_quantity", parcelQuantity);
                }

                returnIntent.putExtra("signatureBase64", imageEncoded);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the picker seeded with the count currently shown on the button; the handed-count
     * handler below works the same way.
     */
    public void onClickChangeParcelsReceived(View view) {
        Button receivedParcel = (Button) findViewById(R.id.sign_parcels_received);
        int parcels = Integer.valueOf(receivedParcel.getText().toString());
        showNumberPickerDialog(receivedParcel, parcels);
    }

    public void onClickChangeParcelsHanded(View view) {
        Button handedParcel = (Button) findViewById(R.id.sign_parcels_handed);
        int parcels = Integer.valueOf(handedParcel.getText().toString());
        showNumberPickerDialog(handedParcel, parcels);
    }

    /**
     * Edits a count in a dialog and writes the chosen value into the given button's text, where
     * onClickConfirm later reads it. Cancel closes the dialog and leaves the text unchanged.
     */
    private void showNumberPickerDialog(final Button button, int initParcels) {
        // custom dialog
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(getResources().getString(R.string.number_of_parcels));
        dialog.setContentView(R.layout.dialog_number_picker);

        //setup buttons
        Button buttonSet = (Button) dialog.findViewById(R.id.numberPicker_set);
        Button buttonCancel = (Button) dialog.findViewById(R.id.numberPicker_cancel);

        final NumberPicker numberPicker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        // Counts are limited to the range 0 to 1000, and with wrapping off, scrolling stops at
        // either end instead of jumping from 1000 back to 0.
        numberPicker.setMaxValue(1000);
        numberPicker.setMinValue(0);
        numberPicker.setValue(initParcels);
        numberPicker.setWrapSelectorWheel(false);

        buttonSet.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                button.setText(String.valueOf(numberPicker.getValue()));
                dialog.dismiss();
            }
        });
        buttonCancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
