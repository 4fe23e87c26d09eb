/*
 * Shows each string of the given list as one row with a single text view.
 */
package weldadex.driverapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import weldadex.driverapp.R;

public class DriverConfigAdapter extends ArrayAdapter<String>{

	private final Context context;
	
	private List<String> configList = new ArrayList<>();

	public DriverConfigAdapter(Context context, List<String> links) {
		// The layout id passed to the superclass does not build the rows here; getView inflates
		// list_item_driver_config itself and fills it from configList, the same list the
		// superclass holds.
		super(context, -1, links);
		this.context = context;
		this.configList = links;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.list_item_driver_config, parent, false);
		
		TextView textView = (TextView) rowView.findViewById(R.id.driver_config_link);
		textView.setText(configList.get(position));
		
		return rowView;
	}

}
