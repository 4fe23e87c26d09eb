/*
 * Builds list rows for reservation orders during stamp attachment. Each row shows the tracking id;
 * once a stamp is attached, it also shows the stamp id with a done background and a reset icon.
 */
package weldadex.driverapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import weldadex.driverapp.R;
import weldadex.driverapp.model.ReservationOrder;

public class AttachStampAdapter extends ArrayAdapter<ReservationOrder> {
    private final Context context;
    private final List<ReservationOrder> orders;

    public AttachStampAdapter(Context context, List<ReservationOrder> orders) {
        super(context, R.layout.list_item_attach_stamp, orders);
        this.context = context;
        this.orders = orders;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated for every position, so the done styling set below never carries
        // over to a row for an order without a stamp.
        View rowView = inflater.inflate(R.layout.list_item_attach_stamp, parent, false);

        TextView trackingId = (TextView) rowView.findViewById(R.id.attachStamp_list_trackingId);
        String id = orders.get(position).getTrackingId();
        String stampId = orders.get(position).getStampId();

        // A non-null stamp id marks the order as stamped; for tracking id "T1" and stamp "S2" the
        // row reads "T1 - S2". Without a stamp, the layout's default background and icon stay.
        if(stampId != null) {
            RelativeLayout layout = (RelativeLayout) rowView.findViewById(R.id.attachStamp_list_item_layout);
            ImageButton img = (ImageButton) rowView.findViewById(R.id.attachStamp_list_icon);
            layout.setBackgroundDrawable(rowView.getResources().getDrawable(R.drawable.list_tracking_ids_done));
            img.setImageResource(R.drawable.reset);
            img.setBackgroundDrawable(rowView.getResources().getDrawable(android.R.drawable.btn_default));
            trackingId.setText(id + " - " + stampId);
        } else {
            trackingId.setText(id);
        }
        return rowView;
    }
}
