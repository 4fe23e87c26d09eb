/*
 * Shows one row per parcel id and colors each row's background green or dark red by scan state,
 * using the list of just-scanned ids passed alongside the full id list; the third list matters
 * only through its null check.
 */
package weldadex.driverapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import weldadex.driverapp.R;

public class ParcelScanDialogListAdapter extends ArrayAdapter<String> {
    private final Context context;
    private List<String> parcels;
    private List<String> parcelsScanned;
    private List<String> parcelsUnScan;

    public ParcelScanDialogListAdapter(Context context, List<String> parcelIds,List<String> parcelsJustScannedIds,List<String> unScannedParcelIds) {
        super(context, R.layout.list_parcels_scan, parcelIds);
        this.parcels = parcelIds;
        this.parcelsScanned = parcelsJustScannedIds;
        this.parcelsUnScan = unScannedParcelIds;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused, so each row is built
        // from scratch.
        View rowView = inflater.inflate(R.layout.list_parcels_scan, parent, false);

        String id = parcels.get(position);

        TextView textId = rowView.findViewById(R.id.parcel_tracking_id);
        LinearLayout backGround = rowView.findViewById(R.id.parcel_list_background);
        textId.setText(id);
        // Precedence: a null scanned list paints every row dark red, then a null unscanned list
        // paints every row green; only when both lists are present is each id looked up, e.g. with
        // scanned [A1], row "A1" is green and row "B2" is dark red.
        if(parcelsScanned == null){
            backGround.setBackgroundColor(context.getResources().getColor(R.color.dark_red));
        }
        else if(parcelsUnScan == null){
            backGround.setBackgroundColor(context.getResources().getColor(R.color.green));
        }
        else if(parcelsScanned.contains(id)){
            backGround.setBackgroundColor(context.getResources().getColor(R.color.green));
        }
        else
        {
            backGround.setBackgroundColor(context.getResources().getColor(R.color.dark_red));
        }
        return rowView;
    }
}
