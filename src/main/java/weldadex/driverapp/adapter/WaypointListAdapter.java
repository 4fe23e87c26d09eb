/*
 * Builds one list row per waypoint for the waypoint list screen. On each call, getView inflates
 * the row layout and finds its child views. It then picks a background from the waypoint's overall
 * status or, for any other status, from row parity, delivery and pickup counts and colour type.
 * Next it fills in the contact, address, counts, time window, distance and sync icon. For
 * cash-on-delivery waypoints it adds a price tag and a total that getCodAmount sums from
 * DatabaseManager records, then grows the icon column after layout.
 */
package weldadex.driverapp.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.List;

import weldadex.driverapp.R;
import weldadex.driverapp.dao.DatabaseManager;
import weldadex.driverapp.model.COD;
import weldadex.driverapp.model.Waypoint;
import weldadex.driverapp.activity.WaypointListActivity;

public class WaypointListAdapter extends ArrayAdapter<Waypoint> {
	
	/**
	 * Used for the layout inflater, resources and strings on every row build.
	 */
	private final Context context;
	/**
	 * The same list handed to ArrayAdapter, indexed directly by position in getView.
	 */
	private List<Waypoint> waypoints;
	/**
	 * Replaced with a new holder on every getView call, so it only ever refers to the row most
	 * recently built.
	 */
	private ViewHolderItem viewHolder;
	
	/**
	 * Holds references to the row's child views, looked up once per row and stored as the row's
	 * tag.
	 */
	static class ViewHolderItem {
		TextView textViewWaypointContactName;
		TextView textViewAddress;
		TextView textViewPickupCount;
		TextView textViewDeliveryCount;
		TextView textViewTimeSensitivity;
		TextView textViewTimeWindow;
		TextView textViewDistanceAway;
		ImageView waypointSyncIcon;
		TextView waypointCodAmount;
	}


	/**
	 * Binds the row layout and the waypoint list to the superclass, which supplies the item count
	 * and items.
	 */
	public WaypointListAdapter(Context context, List<Waypoint> waypoints) {
		super(context, R.layout.list_item_waypoint, waypoints);
		this.context = context;
		this.waypoints = waypoints;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is false because the list itself adds the returned row to the parent.
		View rowView = inflater.inflate(R.layout.list_item_waypoint, parent, false);
		
		viewHolder = new ViewHolderItem();
		viewHolder.textViewWaypointContactName = (TextView) rowView.findViewById(R.id.waypoint_contact_name);
		viewHolder.textViewAddress = (TextView) rowView.findViewById(R.id.address);
		viewHolder.textViewPickupCount = (TextView) rowView.findViewById(R.id.pickup_count);
		viewHolder.textViewDeliveryCount = (TextView) rowView.findViewById(R.id.delivery_count);
		viewHolder.textViewTimeSensitivity = (TextView) rowView.findViewById(R.id.time_sensitivity);
		viewHolder.textViewTimeWindow = (TextView) rowView.findViewById(R.id.timewindow);
		viewHolder.textViewDistanceAway = (TextView) rowView.findViewById(R.id.distance_away);
		viewHolder.waypointSyncIcon = (ImageView) rowView.findViewById(R.id.sync_icon);
		viewHolder.waypointCodAmount = (TextView) rowView.findViewById(R.id.waypoint_cod_amount);
		// The holder is stored on the row as its tag, but each call inflates and looks up a fresh
		// row rather than reading this tag back.
		rowView.setTag(viewHolder);
		
		Resources res = context.getResources();
		Waypoint wp = waypoints.get(position);
		
		// A known overall status is matched case-insensitively and decides the background on its
		// own, skipping the parity and colour-type rules below.
		if(wp.getOverallStatus().equalsIgnoreCase("All success")) {
			rowView.setBackgroundColor(res.getColor(R.color.light_green));	
		} else if (wp.getOverallStatus().equalsIgnoreCase("Partial success")) {
			rowView.setBackgroundColor(res.getColor(R.color.true_yellow));
		} else if (wp.getOverallStatus().equalsIgnoreCase("All fail")) {
			rowView.setBackgroundColor(res.getColor(R.color.dark_red));
		} else {
		
			// Even positions start light pink and odd positions start white. The delivery check is
			// tested first, so a waypoint with both deliveries and pickups under the normal colour
			// type turns purple.
			if(position %2 == 0) {
				rowView.setBackgroundColor(res.getColor(R.color.light_pink));
				// Besides the purple background, four text views are switched to white.
				if(wp.getDeliveryCount() > 0 && wp.getWaypointColourType() == WaypointListActivity.WAYPOINT_COLOUR_NORMAL) {
					rowView.setBackgroundColor(res.getColor(R.color.purple));
					viewHolder.textViewDistanceAway.setTextColor(res.getColor(R.color.white));
					viewHolder.textViewWaypointContactName.setTextColor(res.getColor(R.color.white));
					viewHolder.textViewAddress.setTextColor(res.getColor(R.color.white));
					viewHolder.waypointCodAmount.setTextColor(res.getColor(R.color.white));
				} else if(wp.getPickupCount() > 0 && (wp.getWaypointColourType() == WaypointListActivity.WAYPOINT_COLOUR_C2C || wp.getWaypointColourType() == WaypointListActivity.WAYPOINT_COLOUR_RETURN_PICKUP)) {
					rowView.setBackgroundColor(res.getColor(R.color.yellow));
				}
			} else {
				rowView.setBackgroundColor(res.getColor(R.color.white));
				if(wp.getDeliveryCount() > 0 && wp.getWaypointColourType() == WaypointListActivity.WAYPOINT_COLOUR_NORMAL) {
					rowView.setBackgroundColor(res.getColor(R.color.purple));
					viewHolder.textViewDistanceAway.setTextColor(res.getColor(R.color.white));
					viewHolder.textViewWaypointContactName.setTextColor(res.getColor(R.color.white));
					viewHolder.textViewAddress.setTextColor(res.getColor(R.color.white));
					viewHolder.waypointCodAmount.setTextColor(res.getColor(R.color.white));
				} else if(wp.getPickupCount() > 0 && (wp.getWaypointColourType() == WaypointListActivity.WAYPOINT_COLOUR_C2C || wp.getWaypointColourType() == WaypointListActivity.WAYPOINT_COLOUR_RETURN_PICKUP)) {
					rowView.setBackgroundColor(res.getColor(R.color.yellow));
				}
			}
		}
				
		viewHolder.textViewWaypointContactName.setText(wp.getContactName());
		viewHolder.textViewAddress.setText(wp.getAddress1() + " " + wp.getAddress2());
		viewHolder.textViewPickupCount.setText(Integer.toString(wp.getPickupCount()));
		viewHolder.textViewDeliveryCount.setText(Integer.toString(wp.getDeliveryCount()));
		
		// A time sensitivity of 1 shows "BY TODAY" and 2 shows "LATE !", both as bright text on
		// dark red. Any other value clears and hides the label so it takes no space.
		if(Integer.valueOf(wp.getTimeSensitivity()).equals(1)) {
			viewHolder.textViewTimeWindow.setText("BY TODAY");
			viewHolder.textViewTimeWindow.setTextColor(res.getColor(R.color.bright));
			viewHolder.textViewTimeWindow.setVisibility(View.VISIBLE);
			viewHolder.textViewTimeWindow.setBackgroundColor(res.getColor(R.color.dark_red));
			
		} else if(Integer.valueOf(wp.getTimeSensitivity()).equals(2)) {
			viewHolder.textViewTimeWindow.setText("LATE !");
			viewHolder.textViewTimeWindow.setTextColor(res.getColor(R.color.bright));
			viewHolder.textViewTimeWindow.setVisibility(View.VISIBLE);
			viewHolder.textViewTimeWindow.setBackgroundColor(res.getColor(R.color.dark_red));
		} else {
			viewHolder.textViewTimeWindow.setText("");
			viewHolder.textViewTimeWindow.setVisibility(View.GONE);
		}
		
		// Window strings are matched case-insensitively to pick an icon and background. An
		// unrecognised window keeps the layout's defaults, though its text is still set further
		// down.
		if(wp.getTimeWindow().equalsIgnoreCase("9am - 12pm")) {
			viewHolder.textViewTimeSensitivity.setCompoundDrawablesWithIntrinsicBounds(R.drawable.day_slot, 0, 0, 0);
			viewHolder.textViewTimeSensitivity.setBackgroundColor(res.getColor(R.color.yellow));
		} else if(wp.getTimeWindow().equalsIgnoreCase("12pm - 3pm")) {
			viewHolder.textViewTimeSensitivity.setCompoundDrawablesWithIntrinsicBounds(R.drawable.timeslot_12to3, 0, 0, 0);
			viewHolder.textViewTimeSensitivity.setBackgroundColor(res.getColor(R.color.bright));
		} else if(wp.getTimeWindow().equalsIgnoreCase("3pm - 6pm")) {
			viewHolder.textViewTimeSensitivity.setCompoundDrawablesWithIntrinsicBounds(R.drawable.clock, 0, 0, 0);
			viewHolder.textViewTimeSensitivity.setBackgroundColor(res.getColor(R.color.white));
		} else if(wp.getTimeWindow().equalsIgnoreCase("6pm - 10pm")) {
			viewHolder.textViewTimeSensitivity.setCompoundDrawablesWithIntrinsicBounds(R.drawable.moon, 0, 0, 0);
			viewHolder.textViewTimeSensitivity.setBackgroundColor(res.getColor(R.color.light_purple));
		} else if(wp.getTimeWindow().equalsIgnoreCase("9am - 6pm")) {
			viewHolder.textViewTimeSensitivity.setCompoundDrawablesWithIntrinsicBounds(R.drawable.timeslot_9to6, 0, 0, 0);
			viewHolder.textViewTimeSensitivity.setBackgroundColor(res.getColor(R.color.light_blue));
		}
		
		// Only a flag of exactly 1 marks a cash-on-delivery waypoint and shows the price tag icon.
		if(wp.getIsCOD() == 1) {
			final ImageView waypointIcon = (ImageView) rowView.findViewById(R.id.waypoint_item_icon);
			
			waypointIcon.setImageResource(R.drawable.price_tag);
			waypointIcon.setVisibility(View.VISIBLE);
			
			// The total comes back as a string and is parsed back into a BigDecimal to test its
			// sign.
			String codAmount = getCodAmount(wp.getId());
			// The amount is shown only when the total is not zero, "0.00" included. A sum of
			// 1.50 + 2.00 shows the dollar sign followed by "3.50".
			if(new BigDecimal(codAmount).signum() != 0) {
				viewHolder.waypointCodAmount.setText(res.getString(R.string.dollar_sign) + codAmount);
				viewHolder.waypointCodAmount.setVisibility(View.VISIBLE);
			}
			final LinearLayout iconLayout = (LinearLayout) rowView.findViewById(R.id.waypoint_icons);
			final TextView addressView = viewHolder.textViewAddress;
			// Grow the icon column once the address has been laid out and its line count is known
			addressView.post(new Runnable() {

		        @Override
		        public void run() {
		            // Line count is only meaningful after the address has been measured, which is
		            // why this runs from a posted Runnable.
		            int numLines = addressView.getLineCount();
		            ViewGroup.LayoutParams params = iconLayout.getLayoutParams();

		            // With an icon 40 high and a column 60 high, a two-line address makes the
		            // column 100 and any other line count makes it 80.
		            if (numLines == 2) {
		                params.height = params.height + waypointIcon.getLayoutParams().height;
		            } else {
		                params.height = params.height + waypointIcon.getLayoutParams().height / 2;
		            }

		            iconLayout.setLayoutParams(params);
		        }
		    });
		}
		
		// Reservation waypoints get the reserve drawable placed to the right of the distance text.
		if(wp.getWaypointType().equalsIgnoreCase(WaypointListActivity.WAYPOINT_TYPE_RESERVATION)) {
			viewHolder.textViewDistanceAway.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.reserve, 0);
		}
		
		// The time window text is set whether or not it matched one of the styled windows above.
		viewHolder.textViewTimeSensitivity.setText(wp.getTimeWindow());
		
		// A distance of -1 means none is known, and the row shows a dash instead of a number.
		if(wp.getDistanceAway() != -1) {
			// The value is formatted to two decimals and bolded through Html.fromHtml, so 3.456
			// shows as a bold 3.46 followed by the km-away string in brackets.
			String distanceWithValue = "(<b>" + String.format("%.2f", wp.getDistanceAway()) + "</b> " + res.getString(R.string.km_away) + ")";
			viewHolder.textViewDistanceAway.setText(Html.fromHtml(distanceWithValue));
		} else {
			viewHolder.textViewDistanceAway.setText("(- " + res.getString(R.string.km_away) + ")");
		}
		
		// A waypoint waiting to sync shows the pending icon and a synced one the synced icon. Other
		// values leave the layout's default image.
		if(wp.getNeedSync() == DatabaseManager.NEED_SYNC) {
			viewHolder.waypointSyncIcon.setImageResource(R.drawable.pending_sync);
		} else if(wp.getNeedSync() == DatabaseManager.FINISH_SYNC) {
			viewHolder.waypointSyncIcon.setImageResource(R.drawable.synced_waypoint);
		}
		
		return rowView;
	}
	
	/**
	 * Sums the cash of every COD record stored for the waypoint id. A null or empty list leaves
	 * the total at zero, which becomes "0", and getView then hides the amount.
	 */
	private String getCodAmount(int wpId) {
		List<COD> codList = DatabaseManager.getCODByWaypointId(wpId);
		BigDecimal total = new BigDecimal(0);
		if(codList != null && codList.size() > 0) {
			for(COD cod : codList) {
				BigDecimal val = cod.getCash();
				
				// BigDecimal addition keeps the larger scale of its operands, so 1.5 plus 2.25
				// gives 3.75 and 1.50 plus 2.00 gives 3.50, with trailing zeros kept.
				total = total.add(val);
			}
		}
		
		// toString returns the exact sum without rounding, and getView prefixes it with the dollar
		// sign.
		return total.toString();
	}
}
