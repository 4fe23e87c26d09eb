/*
 * Shows cash-on-delivery items as list rows, one per COD, each with its id and cash amount.
 */
package weldadex.driverapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import weldadex.driverapp.R;
import weldadex.driverapp.model.COD;

public class CODListAdapter extends ArrayAdapter<COD>{

	private final Context context;
	
	private final List<COD> cods;
	
	public CODListAdapter(Context context, List<COD> cods) {
		super(context, R.layout.list_item_cod, cods);
		this.context = context;
		this.cods = cods;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.list_item_cod, parent, false);
		
		COD cod = cods.get(position);
		
		TextView trackingIdTextview = (TextView) rowView.findViewById(R.id.trackingId);
		
		TextView cashTextview = (TextView) rowView.findViewById(R.id.cash);
		
		// The cod_id label is joined to the id with a space, but the dollar_sign string is joined
		// to the cash value with none, so a cash value of 12.5 shows as the sign followed directly
		// by 12.5.
		trackingIdTextview.setText(context.getResources().getString(R.string.cod_id) + " " + cod.getCodId());
		
		cashTextview.setText(context.getResources().getString(R.string.dollar_sign) + cod.getCash());
		
		return rowView;
	}
}
