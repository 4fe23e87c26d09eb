package weldadex.driverapp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import weldadex.driverapp.R;

/**
 * Dialog for picking a new date and time window. The result goes to the host activity through
 * RescheduleDialogListener.
 */
public class RescheduleDialogFragment extends DialogFragment {

	public static int UNASSIGNED_TIMEWINDOW = -5;
	private Dialog changeDateDialog;
	
	/* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
	public interface RescheduleDialogListener {
		/**
		 * status: 0 means cancel, 1 means normal reschedule, 2 means partial-success failure. On
		 * cancel the date is null and timeWindowId is 0. Otherwise the date is "yyyy-MM-dd".
		 */
		public void onClickReschedule(int status,String date,long timeWindowId);
	}
	
	// Use this instance of the interface to deliver action events
    private RescheduleDialogListener mListener;
    
    // Override the Fragment.onAttach() method to instantiate the RescheduleDialogListener
    @Override
    public void onAttach(Activity activity) {
        // The host must implement the listener, otherwise attaching fails fast with
        // ClassCastException.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the RescheduleDialogListener so we can send events to the host
            mListener = (RescheduleDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + "must implement RescheduleDialogListener");
        }
    }
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View view = inflater.inflate(R.layout.dialog_reschedule, null);
        final Button btnChangeDate = (Button) view.findViewById(R.id.change_date_btn);
        final TextView selectedDate = (TextView) view.findViewById(R.id.selected_date);
        
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        final java.util.Calendar calendar = java.util.Calendar.getInstance();
        // The date defaults to tomorrow. For example, on 2019-12-31 it shows 2020-01-01, because
        // Calendar rolls the month and year.
        calendar.add(java.util.Calendar.DAY_OF_MONTH, 1);
        
        // convert to simple date format:
        String formattedDate = simpleDateFormat.format(calendar.getTime());
        //set to the text view
        selectedDate.setText(formattedDate);

        // check if partial success fail. 
        final boolean isPartialSuccessFailure = getArguments().getBoolean("isPartialSuccessFailure");
        
        btnChangeDate.setOnClickListener(new View.OnClickListener() {
			
        	@Override
			public void onClick(View view) {

    	    	// init the dialog with year, month and day
    	    	DatePickerDialog dialog = new DatePickerDialog(getActivity(), 
    					new DatePickerDialog.OnDateSetListener() {
    						
    						@Override
    						public void onDateSet(DatePicker datePicker, int year, int month,
    								int dayOfMonth) {
    							// DatePicker months are zero-based, as Calendar's are. The
    							// calendar is shared, so the picker reopens at the last chosen
    							// date.
    							calendar.set(year, month, dayOfMonth);
    							String formattedDate = simpleDateFormat
    									.format(calendar.getTime());
    							selectedDate.setText(formattedDate);
    						}
    		}, calendar.get(java.util.Calendar.YEAR),
    				calendar.get(java.util.Calendar.MONTH),
    				calendar.get(java.util.Calendar.DAY_OF_MONTH));
    				dialog.show();
			}
        });
        
        
        builder.setView(view)
               .setPositiveButton(getResources().getString(R.string.reschedule_title), new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                	   // The date sent is whatever text is displayed, which is always set through
                	   // simpleDateFormat.
                	   TextView selectedDate= (TextView) view.findViewById(R.id.selected_date);
                	   Spinner timeWindowSpinner= (Spinner)view.findViewById(R.id.reschedule_timewindow);
                	   // For the spinner's adapter the item id is taken as its position, which the
                	   // mapping below relies on.
                	   long timeWindowId = timeWindowSpinner.getSelectedItemId();
                	   
                	   // map the spinner position to a time window id
                		if (timeWindowId == 0){
                			// Position-to-id mapping: 0→-1, 1→-2, 2→3, 3→0, 4→1, 5→2. Any other
                			// position falls back to -1, the same as position 0.
                			timeWindowId = -1l;
                		} else if (timeWindowId == 1){
                			timeWindowId = -2l;
                		} else if (timeWindowId == 2){
                			timeWindowId = 3l;
                		} else if (timeWindowId == 3) {
                			timeWindowId = 0l;
                		} else if (timeWindowId == 4) {
                			timeWindowId = 1l;	
                		} else if (timeWindowId == 5) {
                			timeWindowId = 2l;
                		} else {
                			timeWindowId = -1l;
                		}
                		// pass selectedDate and timeWindow to the listener.
                		if (isPartialSuccessFailure) {
                			mListener.onClickReschedule(2,selectedDate.getText().toString(), timeWindowId);
                		} else {
                			mListener.onClickReschedule(1, selectedDate.getText().toString(), timeWindowId);
                		}
                       	   
                   }
               })
               .setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   RescheduleDialogFragment.this.getDialog().cancel();

                	   // Cancel still calls the listener, so the host always receives exactly one
                	   // callback per button press.
                	   mListener.onClickReschedule(0, null, 0);
                   }
               });      
        return builder.create();
    }
	
}
