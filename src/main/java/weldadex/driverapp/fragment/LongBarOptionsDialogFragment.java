package weldadex.driverapp.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import weldadex.driverapp.R;

/**
 * DialogFragment to show a dialog with a title, a message and up to two options
 */
public class LongBarOptionsDialogFragment extends DialogFragment {

    /**
     * Each method receives the int stored under "option1" or "option2" in the arguments, normally
     * one of the constants below.
     */
    public interface LongBarOptionsDialogListener {
        public void onClickOption1(int which);
        public void onClickOption2(int which);
    }

    /**
     * Listener which will be called for Positive & Negative event
     */
    private LongBarOptionsDialogListener mListener;
    /**
     * Codes a caller can put in "option1"/"option2" so the listener can tell which situation the
     * dialog was shown for.
     */
    public static final int MISSING_PARCEL_FOUND = 1;
    public static final int NOTHING_LEFT_TO_SCAN = 2;
    public static final int SCAN_NOW_MISSING_PARCEL = 3;
    public static final int LOAD_PARCELS_YES = 4;
    public static final int LOAD_PARCELS_NO = 5;
    public static final int SCAN_NOW_PASS_BACK_TO_TRUCK = 6;
    public static final int CANT_MAKE_IT = 7;
    public static final int NOTHING_TO_PICKUP = 8;

    /**
     * The host activity must implement LongBarOptionsDialogListener, otherwise attaching fails
     * with ClassCastException.
     */
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);

        try{
            // Instantiate the LongBarOptionsDialogListener so we can send events to the host
            mListener = (LongBarOptionsDialogListener) activity;
        }catch(ClassCastException e){
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + "must implement LongBarOptionsDialogListener");
        }
    }

    /**
     * To get the view of dialog, by using a layout inflater
     *
     * @param savedInstanceState A Bundle object
     * @return Dialog A view of dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        // Use the layout inflater to inflate the layout of the dialog
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Pass null as root ViewGroup
        View view = inflater.inflate(R.layout.dialog_long_bar_options, null);
        // creating the dialog
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Holo_Dialog);

        // Change semi transparent background of dialog
        ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
        // Alpha 130 of 255 leaves the black background about half transparent.
        colorDrawable.setAlpha(130);
        // requestFeature must be called before setContentView, or the window throws.
        dialog.getWindow().setBackgroundDrawable(colorDrawable);

        // Hide the title bar
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Assign view layout to this dialog
        dialog.getWindow().setContentView(view);
        // Make dialog cancelable to false, so that dialog cannot be hidden by pressing outside content
        this.setCancelable(false);

        // Alignment of dialog by changing the attributes
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Make width of dialog as wrap content to cover width of dialog exactly as per content
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Make height of dialog as wrap content to cover height of dialog exactly as per content
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Center alignment, position of dialog box on screen
        params.gravity = Gravity.CENTER;

        /** getting all the views for dialog to be created **/
        // For dialog title
        TextView dialogTitle=(TextView)view.findViewById(R.id.dialogLongBar_title);
        // For dialog message
        TextView dialogMsg=(TextView)view.findViewById(R.id.dialogLongBar_text);
        // To perform action on click of option
        Button option1=(Button)view.findViewById(R.id.dialogLongBar_option1);
        // Expected arguments: title_text, message_text, option1_text, option2_text,
        // default_button_color, option1, option2.
        Button option2=(Button)view.findViewById(R.id.dialogLongBar_option2);

        /***** getting bundle of arguments for setting text to views *****/
        final Bundle mArgs = getArguments();

        // getting elements for dialog from bundle
        String title= mArgs.getString("title_text","");
        // A missing message shows the literal "message"; missing title and option texts default to
        // empty.
        String message= mArgs.getString("message_text","message");
        String option1Text= mArgs.getString("option1_text","");
        String option2Text= mArgs.getString("option2_text","");

        // for setting text to view for title of dialog
        if(!title.isEmpty()){
            // With an empty title, the title view keeps the text from the layout.
            dialogTitle.setText(title);
        }
        // for setting text to view for message
        dialogMsg.setText(message);

        //for setting color to button as default color
        if(mArgs.getBoolean("default_button_color",false)==true){
            option1.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_default));
            option2.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_default));
        }

        // for setting text to view for first option button, hidden when no text
        if(option1Text.isEmpty()){
            // A button with empty text is hidden and gets no listener, so one or both options can
            // be left out.
            option1.setVisibility(View.GONE);
        }else {
            option1.setText(option1Text);
            // handle click event for first option button
            option1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A missing "option1" key makes getInt return 0, which matches none of the
                    // constants.
                    mListener.onClickOption1(mArgs.getInt("option1"));
                    getDialog().dismiss();
                }
            });
        }

        // for setting text to view for second option button, hidden when no text
        if(option2Text.isEmpty()){
            option2.setVisibility(View.GONE);
        }else{
            option2.setText(option2Text);
            // handle click event for second option button
            option2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A missing "option2" key makes getInt return 0, which matches none of the
                    // constants.
                    mListener.onClickOption2(mArgs.getInt("option2"));
                    getDialog().dismiss();
                }
            });
        }

        return dialog;
    }
}
