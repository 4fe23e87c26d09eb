/*
 * Lists routes for parcel scanning, each with a count of scanned versus expected parcels. Expected
 * parcels are the transactions mapped to the route's id, and scanned ones come from
 * BarCodeScannerActivity's static routeIdScannedParcels map. A row turns green when the two counts
 * are equal. The route list is held statically so getAdapterItemPosition can find a row without an
 * adapter instance.
 */
package weldadex.driverapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import weldadex.driverapp.R;
import weldadex.driverapp.activity.BarCodeScannerActivity;
import weldadex.driverapp.model.Route;
import weldadex.driverapp.model.Transaction;

public class BarCodeScannerAdapter extends ArrayAdapter<Route>{

	private final Context context;
	
	/**
	 * Static, so each new adapter replaces the list that every instance and getAdapterItemPosition
	 * read.
	 */
	private static List<Route> routes;

	Map<Long, ArrayList<Transaction>> routeIdTransactions;
	
	public BarCodeScannerAdapter(Context context, List<Route> routes, Map<Long, ArrayList<Transaction>> routeIdTransactions) {
		super(context, R.layout.list_item_parcels_scan, routes);
		this.context = context;
		this.routes = routes;
		this.routeIdTransactions = routeIdTransactions;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.list_item_parcels_scan, parent, false);
		
		Route route = routes.get(position);
		
		ArrayList<String> trackingIds = new ArrayList<>();
		
		List<Transaction> allTransactions = routeIdTransactions.get(route.getId());
		
		// A route with no transactions keeps its row, counting no parcels.
		if(allTransactions != null){
			for(Transaction transaction : allTransactions){
				trackingIds.add(transaction.getTrackingId());
			}
		}
		
		TextView textViewRouteId = (TextView) rowView.findViewById(R.id.route_id_scan);
		
		TextView textViewRouteCount = (TextView) rowView.findViewById(R.id.route_count_scan);
		
		textViewRouteId.setText(Long.toString(route.getId()));
		
		// A route with no entry in the scanned map shows "0 / n". With an entry, 3 scanned out of
		// 3 tracking ids gives "3 / 3" and a green background.
		ArrayList<String> scannedParcels = BarCodeScannerActivity.routeIdScannedParcels.get(route.getId());
		
		if(scannedParcels != null) {
			textViewRouteCount.setText(scannedParcels.size() + " / " + trackingIds.size());
			
			if(scannedParcels.size() == trackingIds.size()) {
				// indicating that all parcels of the route are scanned
				RelativeLayout routeBackground = (RelativeLayout) rowView.findViewById(R.id.route_parcels_scan_background);
				routeBackground.setBackgroundColor(context.getResources().getColor(R.color.green));
			}
		} else {
			textViewRouteCount.setText("0" + " / " + trackingIds.size());
		}
		return rowView;
	}
	
	public static int getAdapterItemPosition(long routeId){
		for(int i = 0; i < routes.size(); i++){
			if(routes.get(i).getId() == routeId){
				return i;
			}
		}
		
		// An id not in the list gives 0, the same as the first route.
		return 0;
	}
	
}
