/*
 * Shows a dialog with two text fields, the verification code and the hidden location, and reports
 * the outcome to the host activity. onAttach makes that activity the single receiver. Confirm
 * passes 1 with both field texts exactly as typed, untrimmed and possibly empty; cancel passes 0
 * with two nulls.
 */
package weldadex.driverapp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import weldadex.driverapp.R;

/**
 * DialogFragment to take the verification code the recipient gives, and where the parcel was left.
 */
public class VerificationCodeDialogFragment extends DialogFragment {

    public interface VerificationCodeDialogListener {
        /**
         * which is 1 on confirm and 0 on cancel, when both strings are null.
         */
        public void onClickConfirmVerificationCode(int which, String verificationCode, String hiddenLocation);
    }

    private VerificationCodeDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host activity that lacks the interface fails here, when the fragment is attached,
            // rather than later when a button is pressed.
            mListener = (VerificationCodeDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement VerificationCodeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The view is final so the confirm handler can read its two fields at click time; it is
        // inflated without a parent because the dialog builder hosts it through setView.
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_verification_code, null);

        builder.setView(view)
                .setPositiveButton(R.string.confirm_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String code = ((EditText) view.findViewById(R.id.verification_code)).getText().toString();
                        String hiddenLocation = ((EditText) view.findViewById(R.id.hidden_location)).getText().toString();
                        mListener.onClickConfirmVerificationCode(1, code, hiddenLocation);
                    }
                })
                .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onClickConfirmVerificationCode(0, null, null);
                    }
                });

        return builder.create();
    }
}
