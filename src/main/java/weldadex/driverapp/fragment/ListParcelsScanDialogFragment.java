package weldadex.driverapp.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import weldadex.driverapp.R;
import weldadex.driverapp.adapter.ParcelScanDialogListAdapter;

/**
 * A {@link DialogFragment} subclass showing list of parcels which have been scanned or not.
 */
public class ListParcelsScanDialogFragment extends DialogFragment implements ListView.OnItemClickListener{
    public static final String LIST_SCANNED_PARCELS = "list_scanned_parcels";
    public static final String LIST_UN_SCAN_PARCELS = "list_un_scan_parcels";

    public ArrayList<String> listParcelsScanned;
    public ArrayList<String> listParcelsUnScan;
    private ListView parcelsListView;

    /**
     * Create a new instance of the ListParcelsScanDialogFragment.
     * @param listParcelsScanned A {@code ArrayList&lt;String&gt;} that hold the list of scan parcels
     * @param listParcelsUnScan A {@code ArrayList&lt;String&gt;} that hold the list of unscan parcels
     * @return a new instance of the {@code ListParcelsScanDialogFragment}.
     * */
    static ListParcelsScanDialogFragment newInstance(ArrayList<String> listParcelsScanned, ArrayList<String> listParcelsUnScan) {
        // Lists go into the arguments Bundle so that they come back when the system recreates the
        // fragment.
        ListParcelsScanDialogFragment frag = new ListParcelsScanDialogFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(LIST_SCANNED_PARCELS, listParcelsScanned);
        args.putStringArrayList(LIST_UN_SCAN_PARCELS, listParcelsUnScan);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle saveInstanceState){
        super.onCreate(saveInstanceState);

        // Either list may be null if null was passed to newInstance; onCreateView handles that.
        listParcelsScanned = getArguments().getStringArrayList(LIST_SCANNED_PARCELS);
        listParcelsUnScan = getArguments().getStringArrayList(LIST_UN_SCAN_PARCELS);
    }

    /**
     * To get the view of dialog, by using a layout inflater
     *
     * @param inflater A LayoutInflater object to inflate the view
     * @param container A ViewGroup object
     * @param savedInstanceState A Bundle object
     * @return View A view of dialog
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Passing a null root means the layout params of the top view in the layout are ignored.
        View view = inflater.inflate(R.layout.dialog_list_parcels_scan, null, false);
        // Scanned parcels come first, then unscanned ones; the adapter gets both source lists to
        // tell them apart.
        List<String> allParcels = new ArrayList<String>();
        if (listParcelsScanned != null) {
            allParcels.addAll(listParcelsScanned);
        }
        if(listParcelsUnScan != null) {
            allParcels.addAll(listParcelsUnScan);
        }
        // Create adapter for list parcels item
        ParcelScanDialogListAdapter adapter = new ParcelScanDialogListAdapter(getActivity(), allParcels, listParcelsScanned, listParcelsUnScan);

        parcelsListView = (ListView) view.findViewById(R.id.list_parcels_scan);
        parcelsListView.setAdapter(adapter);
        parcelsListView.setOnItemClickListener(this);

        // Hide the title bar
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return view;
    }

    /**
     * Dismiss the dialog fragment
     *
     * @param parent AdapterView
     * @param view View
     * @param position int
     * @param id long
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Any tap on a row only closes the dialog; the position is not used.
        dismiss();
    }
}
