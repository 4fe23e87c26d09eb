package weldadex.driverapp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import weldadex.driverapp.R;

/**
 * Two-level status picker: first Success/Fail, then, after Fail, a list of failure reasons.
 */
public class StatusUpdateDialogFragment extends DialogFragment{
    // Create dialog
    // Determine which status has been chosen - then dismiss the dialog
    private ArrayList<String> statusItems;
    private ArrayAdapter adapter;
    /**
     * After it is set, the same row positions mean failure reasons instead of the top-level
     * choices.
     */
    private boolean failClicked = false;

    public interface StatusUpdateDialogListener {
        // Send output e.g. SUCCESS OR FAIL
        public void onDialogStatusSelect(int select);
    }

    // Use this instance of interface to deliver selected items
    private StatusUpdateDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that parent Activity implements interface StatusUpdateDialogListener
        try {
            // Instantiate DialogListener for sending events to host
            mListener = (StatusUpdateDialogListener) activity;
        } catch(ClassCastException e) {
            // Host does not implement dialog
            throw new ClassCastException(activity.toString()
                    + "must implement StatusUpdateDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because it is in the dialog layout
        final View view = inflater.inflate(R.layout.dialog_transaction_status, null);
        builder.setView(view);

        // Display the list of statuses
        final ListView listView = (ListView) view.findViewById(R.id.list_transaction_status_update);
        statusItems = new ArrayList<String>();
        statusItems.add("Success");
        statusItems.add("Fail");

        adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1,
                android.R.id.text1, statusItems);
        listView.setAdapter(adapter);

        // Implement a new listener for the on clicked listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Depending on where listener clicked send feedback respectively
                switch (position){
                    case 0: {
                        if (failClicked) {
                            mListener.onDialogStatusSelect(2);
                        } else {
                            mListener.onDialogStatusSelect(0);
                        }
                        dismiss();
                        break;
                    }
                    case 1:{
                        if (failClicked) {
                            mListener.onDialogStatusSelect(3);
                            // Only a final choice dismisses the dialog. The first Fail tap keeps
                            // it open.
                            dismiss();
                        } else {
                            failClicked = true;
                            // The backing list is replaced in place and the adapter reattached, so
                            // the ListView redraws with the reasons.
                            statusItems.clear();
                            statusItems.add("Can't contact");
                            statusItems.add("Informed to reschedule");
                            statusItems.add("Others");
                            listView.setAdapter(adapter);
                        }
                        break;
                    }
                    case 2: {
                        if (failClicked) {
                            mListener.onDialogStatusSelect(4);
                        } else {
                            mListener.onDialogStatusSelect(1);
                        }
                        dismiss();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        });

        return builder.create();
    }
}
