/*
 * Builds route rows for a list: each row shows the route id, its waypoint count and an icon, and
 * CDS routes that have a parent route also get a block with the claimed parcel size, pickup count
 * and a comments text that can be expanded and collapsed. Every row also sums the cash collected
 * for its COD waypoints by querying DatabaseManager for waypoints, their transactions and each
 * cash amount, and shows that total when it is non-zero. A Handler defers the line-count check
 * until the comments text has been laid out.
 */
package weldadex.driverapp.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.List;

import weldadex.driverapp.R;
import weldadex.driverapp.activity.RouteDetailsActivity;
import weldadex.driverapp.dao.DatabaseManager;
import weldadex.driverapp.model.Route;
import weldadex.driverapp.model.Transaction;
import weldadex.driverapp.model.Waypoint;

public class RouteListAdapter extends ArrayAdapter<Route> {
    private final Context context;
    private List<Route> routes;
    /**
     * Line limits the comments text is animated between; a comment longer than COLLAPSED_MAX_LINES
     * is what makes the expand button appear.
     */
    private final int COLLAPSED_MAX_LINES = 3;
    private final int EXPANDED_MAX_LINES = 12;
    /**
     * Created in the constructor, so it binds to the looper of the thread that builds the adapter
     * and runs the posted line-count checks there.
     */
    Handler uiHandler;

    public RouteListAdapter(Context context, List<Route> routes) {
        super(context, R.layout.list_item_route, routes);
        this.context = context;
        this.routes = routes;
        this.uiHandler = new Handler();
    }

    /**
     * Inflates a fresh row on each call without reusing convertView, and runs the COD database
     * queries every time a row is drawn.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.list_item_route, parent, false);
        Route route = routes.get(position);
        TextView textViewRouteId = rowView.findViewById(R.id.route_id);
        TextView textViewRouteCount = rowView.findViewById(R.id.route_count);
        ImageView icon = rowView.findViewById(R.id.route_icon);
        textViewRouteId.setText(Long.toString(route.getId()));

        textViewRouteCount.setText(Integer.toString(route.getWaypointCount()));
        if (route.isCDS()) {
            icon.setImageResource(R.drawable.group);

            // The claimed, pickup and comments block is shown only for CDS routes whose parent
            // route id is not -1; other CDS routes get just the group icon.
            if (route.getParentRouteId() != -1) {
                LinearLayout pickupFromLayout = (LinearLayout) rowView.findViewById(R.id.route_details2);
                final RelativeLayout commentsLayout = (RelativeLayout) rowView.findViewById(R.id.route_comments);
                RelativeLayout countLayout = (RelativeLayout) rowView.findViewById(R.id.route_counts_layout);
                RelativeLayout claimedLayout = (RelativeLayout) rowView.findViewById(R.id.route_claimed_layout);
                RelativeLayout pickupsLayout = (RelativeLayout) rowView.findViewById(R.id.route_pickups_layout);
                TextView claimedView = (TextView) rowView.findViewById(R.id.route_claimed);
                TextView pickupView = (TextView) rowView.findViewById(R.id.route_pickup_count);
                final TextView routeCommentsView = (TextView) rowView.findViewById(R.id.comments);
                final ImageView expandBtn = rowView.findViewById(R.id.expand_icon);

                pickupFromLayout.setVisibility(View.GONE);
                countLayout.setVisibility(View.GONE);
                claimedLayout.setVisibility(View.VISIBLE);
                commentsLayout.setVisibility(View.VISIBLE);

                // The "0" default is never seen: any jobsClaimed value other than the three
                // parcel-size constants hides the claimed layout in the default branch.
                String jobClaimedString = "0";
                switch (route.getJobsClaimed()) {
                    case RouteDetailsActivity.SMALL_PARCEL_SIZE:
                        jobClaimedString = context.getResources().getString(R.string.smallClaimButton);
                        break;
                    case RouteDetailsActivity.MEDIUM_PARCEL_SIZE:
                        jobClaimedString = context.getResources().getString(R.string.mediumClaimButton);
                        break;
                    case RouteDetailsActivity.LARGE_PARCEL_SIZE:
                        jobClaimedString = context.getResources().getString(R.string.largeClaimButton);
                        break;
                    default:
                        claimedLayout.setVisibility(View.GONE);
                        break;
                }

                claimedView.setText(jobClaimedString);

                // With zero waypoints the pickups layout is not touched, so it keeps whatever
                // visibility the row layout declares.
                if (route.getWaypointCount() > 0) {
                    pickupView.setText(Integer.toString(route.getWaypointCount()));
                    pickupsLayout.setVisibility(View.VISIBLE);
                }

                String routeComments = route.getComments();

                // A missing comment, the literal text "null" and an empty string are treated alike
                // and show the not-available text in gray.
                if (routeComments == null || routeComments.equals("null") || routeComments.isEmpty()){
                    routeCommentsView.setText(context.getResources().getString(R.string.not_available));
                    routeCommentsView.setTextColor(Color.GRAY);
                }
                else {
                    routeCommentsView.setText(routeComments);
                    routeCommentsView.setTextColor(context.getResources().getColor(R.color.black));
                }

                // Line count is only known after layout, so check it once the view has been laid out
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only comments longer than three lines get the expand button; shorter
                        // ones leave the button in its layout state with no click handler.
                        if(routeCommentsView.getLineCount() > COLLAPSED_MAX_LINES){
                            expandBtn.setVisibility(View.VISIBLE);
                            expandBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The view's tag records expanded state; a null tag counts as
                                    // collapsed, so the first tap animates maxLines to 12 and the
                                    // next back to 3, with the icon swapped to match.
                                    if(routeCommentsView.getTag() != null && (boolean)routeCommentsView.getTag() == true){
                                        collapseTextView(routeCommentsView);
                                        routeCommentsView.setTag(false);
                                        expandBtn.setImageResource(R.drawable.ic_expand_more_black_24dp);
                                    }else{
                                        expandTextView(routeCommentsView);
                                        routeCommentsView.setTag(true);
                                        expandBtn.setImageResource(R.drawable.ic_expand_less_black_24dp);
                                    }
                                }
                            });
                        }

                    }
                });
            }
        }

        String collectedCOD = calculateTotalCODCollected(route).toString();

        // Compared by value, so a zero total written with a scale, such as "0.00", hides the COD
        // row too.
        if (new BigDecimal(collectedCOD).signum() != 0) {

            LinearLayout codLayout = rowView.findViewById(R.id.route_details_COD);
            TextView codCollectedText = rowView.findViewById(R.id.total_cod);
            codLayout.setVisibility(View.VISIBLE);
            codCollectedText.setText(context.getResources().getString(R.string.dollar_sign) + collectedCOD);
        }

        return rowView;
    }

    /**
     * Sums cash over the route's COD waypoints: a waypoint counts only when getIsCOD() is 1, and
     * within it only transactions with status "Success" (any case) and a positive COD id. For
     * example, Success with codId 5 adds the cash for 5, while Fail with codId 6 or Success with
     * codId 0 adds nothing. Null waypoint or transaction lists add nothing, so a route with none
     * returns 0.
     */
    private BigDecimal calculateTotalCODCollected(Route route) {
        List<Waypoint> waypoints = DatabaseManager.getAllWayPointsByRouteId(route.getId());
        BigDecimal totalAmount = new BigDecimal(0);
        if (waypoints != null) {
            for (Waypoint waypoint : waypoints) {
                if (waypoint.getIsCOD() == 1) {
                    List<Transaction> transactions = DatabaseManager.getTransactions(waypoint.getId());
                    if(transactions != null){
                        for (Transaction transaction : transactions) {
                            if (transaction.getStatus().equalsIgnoreCase("Success") && transaction.getCodId() > 0) {
                                totalAmount = totalAmount.add(DatabaseManager.getCashByCodId(transaction.getCodId()));
                            }
                        }
                    }
                }
            }
        }
        return totalAmount;
    }

    /**
     * Both helpers animate the TextView's maxLines property over 200 ms rather than setting it
     * directly.
     */
    private void expandTextView(TextView tv) {
        ObjectAnimator animation = ObjectAnimator.ofInt(tv, "maxLines", EXPANDED_MAX_LINES);
        animation.setDuration(200).start();
    }

    private void collapseTextView(TextView tv) {
        ObjectAnimator animation = ObjectAnimator.ofInt(tv, "maxLines", COLLAPSED_MAX_LINES);
        animation.setDuration(200).start();
    }

}
