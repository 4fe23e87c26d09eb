package weldadex.driverapp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import weldadex.driverapp.R;

/**
 * DialogFragment to request contact details. Required contact person name.
 */
public class ContactDetailsDialogFragment extends DialogFragment{
    /**
     * Inflated view of the dialog
     */
    private View view;

    /**
     * Interface definition for OnClick event
     */
    public interface ContactDetailsDialogListener{
        /**
         * success is 1 when the positive button passes a non-empty name, and 0 on cancel, when
         * both strings are null.
         */
        public void onClickSignature(int success, String contactDetails, String contactNumber);
    }

    /**
     * Listener which will be called for OnClick event
     */
    private ContactDetailsDialogListener mListener;

    /**
     * The host activity must implement ContactDetailsDialogListener, otherwise attaching fails
     * with ClassCastException.
     */
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);

        try{
            // Instantiate the ContactDetailsDialogListener so we can send events to the host
            mListener = (ContactDetailsDialogListener) activity;
        }catch(ClassCastException e){
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + "must implement ContactDetailsDialogListener");
        }
    }

    /**
     * To get the view of dialog, by using a layout inflater
     *
     * @param savedInstanceState
     * @return View
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the view of dialog
        view = getActivity().getLayoutInflater().inflate(R.layout.dialog_contact_details, null);

        builder.setView(view)
                .setPositiveButton("Signature", new DialogInterface.OnClickListener() {
                    // Left empty on purpose: the real handler is set in onStart so that a click
                    // with an empty name does not close the dialog.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ContactDetailsDialogFragment.this.getDialog().cancel();
                        // Cancel still notifies the host, with success 0 and null details, so it
                        // can tell the user backed out.
                        mListener.onClickSignature(0, null, null);
                    }
                });
        
        return builder.create();
    }

    /**
     * The positive button exists only after the dialog is shown, so its listener is replaced here
     * rather than in onCreateDialog.
     */
    @Override
    public void onStart() {
        super.onStart();

        AlertDialog d = (AlertDialog)getDialog();
        if (d != null) {
            Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText textViewName = (EditText) view.findViewById(R.id.contact_name);
                    EditText textViewContact = (EditText) view.findViewById(R.id.contact_number);
                    String name = textViewName.getText().toString();
                    String contact = textViewContact.getText().toString();

                    // Only the name is required; an empty contact number is passed through as "".
                    if (name.equals("")) {
                        // A hint shows only while the field is empty, which is exactly the case
                        // here.
                        textViewName.setHint("Contact name is required");
                        textViewName.setHintTextColor(getResources().getColor(R.color.red));

                    } else {
                        // The listener is called before dismiss, so the host receives the details
                        // while the fragment is still attached.
                        mListener.onClickSignature(1, name, contact);
                        ContactDetailsDialogFragment.this.dismiss();
                    }

                }
            });
        }
    }
}
