/*
 * Shows log entries as list rows, each with the entry's numeric id and its content.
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
import weldadex.driverapp.model.Log;

public class LogListAdapter extends ArrayAdapter<Log>{

	private final Context context;
	
	private final List<Log> logs;
	
	public LogListAdapter(Context context, List<Log> logs) {
		super(context, R.layout.list_item_route, logs);	// which layout to use.
		this.context = context;
		this.logs = logs;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Rows come from list_item_log, inflated here for each position; this method does not use
		// the list_item_route id given to the superclass.
		View rowView = inflater.inflate(R.layout.list_item_log, parent, false);
		
		Log log = logs.get(position);
		
		TextView textViewLogId = (TextView) rowView.findViewById(R.id.log_id_label);
		
		TextView textViewLogContent = (TextView) rowView.findViewById(R.id.log_content_label);
		
		// The int id is turned into text first, because setText with an int would be read as a
		// string resource id.
		textViewLogId.setText(Integer.toString(log.getId()));
		
		textViewLogContent.setText(log.getContent());
		
		return rowView;
	}
}
