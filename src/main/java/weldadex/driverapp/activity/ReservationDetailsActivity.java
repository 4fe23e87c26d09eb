/*
 * Shows one shipper-reservation pickup stop and records it as a success or a failure. renderUI
 * loads the waypoint, its transactions, the route and the shipper's pending orders from
 * DatabaseManager, then fills the screen. The scanner, signature and stamp screens are started for
 * results with request codes 0, 1 and 2, and onActivityResult feeds each result back into this
 * activity's fields. A signed pickup with handed or scanned parcels is saved through
 * pushWaypointToSyncSuccess, and a declined one through pushWaypointToSyncFail; both trigger one
 * sync and finish with RESULT_OK.
 */
package weldadex.driverapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import weldadex.driverapp.Constants;
import weldadex.driverapp.R;
import weldadex.driverapp.dao.DatabaseManager;
import weldadex.driverapp.fragment.ListParcelsScanDialogFragment;
import weldadex.driverapp.model.Location;
import weldadex.driverapp.model.ReservationOrder;
import weldadex.driverapp.model.Route;
import weldadex.driverapp.model.Transaction;
import weldadex.driverapp.model.Waypoint;
import weldadex.driverapp.service.AlarmReceiver;
import weldadex.driverapp.service.TimeSynchronizer;
import weldadex.driverapp.utils.Utils;

public class ReservationDetailsActivity extends Activity
{

	/**
	 * Base64 signature returned by the signature screen; it is only set in the request-code-1
	 * branch, just before the success path uses it.
	 */
	private String signatureBase64 = null;
	private Waypoint waypoint;
	private int waypointId, shipperId;
	private String routeId,failReason;
	private List<Transaction> transactions = new ArrayList<Transaction>();
	private List<ReservationOrder> orders = new ArrayList<ReservationOrder>();
	/**
	 * Tracking ids split three ways: pending orders not yet scanned, pending orders scanned, and
	 * scanned parcels with no matching order; the scanner screen receives and returns all three.
	 */
	private ArrayList<String> unScanOrderedParcels = new ArrayList<String>();
	private ArrayList<String> scannedOrderedParcels = new ArrayList<String>();
	private ArrayList<String> scannedNonOrderParcels = new ArrayList<String>();
	/**
	 * Counts reported by the scanner; they stay 0 until a scan result arrives, so the signature
	 * screen's total starts at 0.
	 */
	private int orderedParcelCount = 0;
	private int nonOrderParcelCount = 0;
	/**
	 * Parcels handed over, as entered on the signature screen; -1 means no signature result has
	 * arrived yet.
	 */
	private int handedParcels = -1;
	private String shipperName;
	private String shipperContact;
	private String shipperNotes;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.reservation_details );
		getActionBar().setDisplayHomeAsUpEnabled( true );
		getActionBar().setBackgroundDrawable( new ColorDrawable(
				Color.DKGRAY ) );
		setTitle( getResources().getString( R.string.reservation_details ) );
		// renderUI may finish this activity and return false when the waypoint is missing, so
		// nothing after it should assume the screen is populated.
		renderUI();
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		getActionBar().setTitle( getResources().getString( R.string.reservation_details ) );
		getMenuInflater().inflate( R.menu.reservation_details_menu, menu );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch ( item.getItemId() )
		{
		case android.R.id.home:
			onBackPressed();
			return true;
		case R.id.action_complete_task: {
			Location currentLoc = Utils.getCurrentLocation();
			// Sign directly only when the distance is known and within 0.2 km of the waypoint
			double distance = Utils.calculateDistanceKM(
					currentLoc.getLatitude(), currentLoc.getLongitude(),
					waypoint.getLatitude(), waypoint.getLongitude() );

			// The -1 check treats an unknown distance like a far one; for example, 0.15 km goes
			// straight to signing, while 0.3 km or -1 shows the GPS reminder first.
			if ( distance != -1 && !( distance > 0.2 ) )
			{
				startSignActivity();
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder( this );
				builder.setTitle( R.string.gps_check )
						.setMessage( R.string.gps_needed_reminder )
						.setPositiveButton( R.string.ok_button,
								new DialogInterface.OnClickListener()
								{
									public void onClick(
											DialogInterface dialog, int id )
									{
										// Confirming the reminder still proceeds to signing, so
										// the distance check warns the driver but never blocks.
										startSignActivity();
										dialog.dismiss();
									}
								} )
						.setNegativeButton( R.string.open_gps_setting,
								new DialogInterface.OnClickListener()
								{
									public void onClick(
											DialogInterface dialog, int id )
									{
										startActivity( new Intent(
												Settings.ACTION_LOCATION_SOURCE_SETTINGS ) );
										dialog.dismiss();
									}
								} );
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
			return true;
		default:
			return super.onOptionsItemSelected( item );
		}
	}
	
	/**
	 * Start sign activity
	 */
	private void startSignActivity()
	{
		// The total sent to the signature screen is the sum of the last scanner counts, for
		// example 3 ordered plus 2 non-order gives 5.
		int parcels = orderedParcelCount + nonOrderParcelCount;
		Intent signActivityIntent = new Intent(
				"weldadex.driverapp.CaptureSignature" );
		signActivityIntent.putExtra(CaptureSignatureActivity.IS_SHIPPER_RESERVATION, true);
		signActivityIntent.putExtra(CaptureSignatureActivity.SHIPPER_NAME, waypoint.getShipperName());
		signActivityIntent.putExtra(CaptureSignatureActivity.SHIPPER_CONTACT, waypoint.getContact());
		signActivityIntent.putExtra(CaptureSignatureActivity.TOTAL_PARCEL, parcels);
		// Request code 1 routes the signature result to the handedParcels branch of
		// onActivityResult.
		startActivityForResult(signActivityIntent, 1);
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode,
			Intent data )
	{
		// Results other than RESULT_OK are ignored, so a cancelled scan, signature or stamp screen
		// leaves all state unchanged.
		if ( resultCode == RESULT_OK ){
			if(requestCode == 0){
				orderedParcelCount = data.getIntExtra("parcel_w_order", 0);
				nonOrderParcelCount = data.getIntExtra("parcel_w_o_order", 0);
				// These assignments replace the lists wholesale with whatever the scanner
				// returned, rather than merging them.
				unScanOrderedParcels = data.getStringArrayListExtra("un_scan_parcels");
				scannedOrderedParcels = data.getStringArrayListExtra("scanned_parcels");
				scannedNonOrderParcels = data.getStringArrayListExtra("non_order_parcels");
			} else if (requestCode == 1){
				handedParcels = data.getIntExtra("parcels_handed", -1);
				// With no handed parcels (including the -1 default) and nothing scanned, the
				// pickup counts as empty, and the driver is asked to confirm before going to the
				// fail-reason dialog; cancelling leaves the screen open.
				if(handedParcels < 1 && scannedOrderedParcels.size() < 1 && scannedNonOrderParcels.size() < 1){
					AlertDialog.Builder builder = new AlertDialog.Builder( this, android.R.style.Theme_Holo_Dialog_MinWidth);
			        builder.setMessage(getResources().getString(R.string.no_parcel_pickup))
				           .setCancelable(false)
				           .setPositiveButton(getResources().getString(R.string.confirm_button), new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				            	   promptFailReservationConfirmation();
				               }
				           })
				           .setNegativeButton(getResources().getString(R.string.cancel_button), null);
			        AlertDialog alert = builder.create();
			        alert.show();
				} else {
					// Shipper details must be stored before pushWaypointToSyncSuccess, because
					// that method reads them from these fields.
					this.shipperName = data.getStringExtra("name");
					this.shipperContact = data.getStringExtra("contact");
					this.shipperNotes = data.getStringExtra("notes");
					this.signatureBase64 = data.getStringExtra("signatureBase64");
					pushWaypointToSyncSuccess();
				}
			} else if (requestCode == 2)
			{
				AlarmReceiver receiver = new AlarmReceiver();
				// After stamps are attached, tag stamps are pushed once straight away.
				receiver.updateTagStampsOnce(getApplicationContext());
			}

		}

	}

	/*
	 * Function to render the screen with latest waypoint information.
	 */
	public boolean renderUI()
	{
		// intializing class variables
		waypointId = getIntent().getIntExtra( "waypointId", 0 );
		waypoint = DatabaseManager.getWaypoint( waypointId );
		transactions = DatabaseManager.getTransactions( waypointId );
		// The active route id is read from preferences and parsed as a long for the route lookup.
		routeId = (DatabaseManager.getPreferenceByKey("route_id"))
				.getValue();
		Route route = DatabaseManager.getRouteById( Long.parseLong( routeId ) );
		
		// A missing waypoint sends the driver back to the waypoint list and ends this screen
		// before any view is touched.
		if ( waypoint == null )
		{
			Intent backToWaypointIntent = new Intent(
					"weldadex.driverapp.WaypointList" );
			startActivity( backToWaypointIntent );
			finish();
			return false;
		}

		// intializing View variables
		TextView textRecipientName = (TextView) findViewById( R.id.textViewRecipientName );
		TextView textRecipientContact = (TextView) findViewById( R.id.textViewRecipientContact );
		TextView textRecipientAddress = (TextView) findViewById( R.id.textViewRecipientAddress );

		TextView waypointComments = (TextView) findViewById( R.id.waypoint_instructions );
		TextView signatureRequiredText = (TextView) findViewById( R.id.signature_required_text );
		TextView deliveryOrderText = (TextView) findViewById( R.id.delivery_order_text );
		TextView codText = (TextView) findViewById( R.id.cod_text );
		TextView pendingPickupParcelText = (TextView) findViewById( R.id.pending_pickup_text );
		TextView textApproxVolume = (TextView) findViewById( R.id.textApproxVolume );

		shipperId = waypoint.getShipperId();
		orders = DatabaseManager.getOrderTrackingIds(shipperId);
		// Adding waypoint instructions.
		String waypointInstructions = ( waypoint.getShipperComment() == null ) ? ""
				: waypoint.getShipperComment();
		String routeInstructions = ( route.getComments() == null ) ? ""
				: route.getComments();
		String standingInstructions = ( waypoint.getStandingInstrDesc() == null ) ? ""
				: waypoint.getStandingInstrDesc();

		// Each present source gets a "; " separator, except the standing instructions, which come
		// last. For example, "Ring bell", "" and "Gate 2" give "Ring bell; Gate 2". Waypoint text
		// alone keeps its trailing "; ".
		String finalComments = "";
		if ( !waypointInstructions.isEmpty() )
			finalComments += waypointInstructions + "; ";
		if ( !routeInstructions.isEmpty() )
			finalComments += routeInstructions + "; ";
		if ( !standingInstructions.isEmpty() )
			finalComments += standingInstructions;
		if ( finalComments.isEmpty() )
		{
			finalComments = "Instructions not available";
			// The placeholder text is dimmed so it reads differently from real instructions.
			waypointComments.setAlpha( 0.6f );
		}
		waypointComments.setText( finalComments );

		// Each label turns visible as soon as any transaction has its flag above 0; this loop
		// never hides a label, so labels with no flagged transaction keep their layout visibility.
		for ( Transaction transaction : transactions )
		{
			if ( transaction.getCodId() > 0 && codText.getVisibility() != View.VISIBLE )
				codText.setVisibility( View.VISIBLE );

			if ( transaction.getSignRequired() > 0
					&& signatureRequiredText.getVisibility() != View.VISIBLE )
				signatureRequiredText.setVisibility( View.VISIBLE );
			
			if ( transaction.getDeliveryOrderRequired() > 0
					&& deliveryOrderText.getVisibility() != View.VISIBLE )
				deliveryOrderText.setVisibility( View.VISIBLE );

		}

		// The pending count is the number of orders returned for this shipper, whether or not any
		// have been scanned.
		pendingPickupParcelText.setText(String.format(getResources().getString(R.string.parcels_pending_pickup),orders.size()));
		textRecipientName.setText( waypoint.getContactName() );
		textRecipientAddress.setText( waypoint.getAddress1() + " "
				+ waypoint.getAddress2() + " " + waypoint.getCity() + " "
				+ waypoint.getPostcode() );
		textRecipientContact.setText( waypoint.getContact() );
		textApproxVolume.setText( waypoint.getApproxVolume() );
		
		//unscan parcels
		unScanOrderedParcels.clear();
		if(scannedOrderedParcels.size() > 0){
			for(int i =0 ; i < orders.size(); i++){
				if (!scannedOrderedParcels.contains(orders.get(i).getTrackingId())){
					unScanOrderedParcels.add(orders.get(i).getTrackingId());
				}
			}		
		}else {
			for(int i =0 ; i < orders.size(); i++){
				unScanOrderedParcels.add(orders.get(i).getTrackingId());				
			}
		}
		
		return true;
	}
	
	/**
	 * Called when the user hits the button
	 */
	public void promptFailReservation( View view )
	{
		// Uses the same 0.2 km rule as completing the task, and the reminder's OK button again
		// lets the driver continue anyway.
		Location currentLoc = Utils.getCurrentLocation();
		double distance = Utils.calculateDistanceKM( currentLoc.getLatitude(),
				currentLoc.getLongitude(), waypoint.getLatitude(),
				waypoint.getLongitude() );

		if ( distance != -1 && !( distance > 0.2 ) )
		{
			promptFailReservationConfirmation();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setTitle( R.string.gps_check )
					.setMessage( R.string.gps_needed_reminder )
					.setPositiveButton( R.string.ok_button,
							new DialogInterface.OnClickListener()
							{
								public void onClick( DialogInterface dialog,
										int id )
								{
									promptFailReservationConfirmation();
									dialog.dismiss();
								}
							} )
					.setNegativeButton( R.string.open_gps_setting,
							new DialogInterface.OnClickListener()
							{
								public void onClick( DialogInterface dialog,
										int id )
								{
									startActivity( new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS ) );
									dialog.dismiss();
								}
							} );
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	public void promptFailReservationConfirmation(){
		final String[] failReasonList = getResources().getStringArray(
				R.array.reservationFailOptions );
		// The default reason matches the preselected index 0, so confirming without touching the
		// list still records a reason.
		failReason = failReasonList[0];
		AlertDialog.Builder builder = new AlertDialog.Builder( this, android.R.style.Theme_Holo_Dialog_MinWidth);
		builder.setTitle( getResources().getString( R.string.choose_fail_reservation_reason ) )
				.setCancelable(false)
				.setSingleChoiceItems( R.array.reservationFailOptions, 0,
						new DialogInterface.OnClickListener()
						{
							public void onClick( DialogInterface dialog,
									int which )
							{
								failReason = failReasonList[which];
							}
						} )
				.setPositiveButton(
						getResources().getString( R.string.confirm_button ),
						new DialogInterface.OnClickListener()
						{
							public void onClick( DialogInterface dialog, int id )
							{
								// Confirming the reason saves the failure and closes this
								// activity.
								pushWaypointToSyncFail();
							}
						} )
				.setNegativeButton(
						getResources().getString( R.string.cancel_button ),
						null );
		AlertDialog dialog = builder.create();
		dialog.show();
		
		// The dialog's buttons are only looked up after show(), since AlertDialog creates its
		// buttons when shown; the null checks guard the colouring.
		Button positiveBtn = dialog
				.getButton( DialogInterface.BUTTON_POSITIVE );
		if ( positiveBtn != null )
			positiveBtn.setBackgroundColor( getResources().getColor(
					R.color.green ) );
		Button negativeBtn = dialog
				.getButton( DialogInterface.BUTTON_NEGATIVE );
		if ( negativeBtn != null )
			negativeBtn.setBackgroundColor( getResources().getColor(
					R.color.dark_red ) );
	}
	
	public void scanParcels (View v) 
	{
		Intent intent = new Intent("weldadex.driverapp.BarCodeScannerActivity");
		// The current three lists are passed in so the scanner can continue from earlier scans;
		// its result returns under request code 0.
		intent.putExtra(BarCodeScannerActivity.PARCEL_TYPE, BarCodeScannerActivity.ParcelType.SHIPPER_RESERVATION_PARCEL);
		intent.putExtra(BarCodeScannerActivity.SHIPPER_ID, shipperId);
		intent.putExtra(BarCodeScannerActivity.SHIPPER_NAME, waypoint.getShipperName());
		intent.putExtra("un_scan_parcels", unScanOrderedParcels);
		intent.putExtra("scanned_parcels", scannedOrderedParcels);
		intent.putExtra("non_order_parcels", scannedNonOrderParcels);
		startActivityForResult(intent, 0);
	}
	
	public void onClickArriveReservationPickup(View view)
	{
		
		// Arriving unlocks scanning and stamping at full opacity.
		Button scanButton = (Button) findViewById(R.id.scan_parcel_button);
		Button stampButton = (Button) findViewById(R.id.attach_stamps_button);
		scanButton.setEnabled(true);
		stampButton.setEnabled(true);
		scanButton.setAlpha(1.0f);
		stampButton.setAlpha(1.0f);
	}
	

	public void viewOrders( View view )
	{
		Bundle dialogArgs = new Bundle();
		// The dialog shows the same scanned and unscanned order lists this activity keeps.
		dialogArgs.putStringArrayList(ListParcelsScanDialogFragment.LIST_SCANNED_PARCELS, scannedOrderedParcels);
		dialogArgs.putStringArrayList(ListParcelsScanDialogFragment.LIST_UN_SCAN_PARCELS, unScanOrderedParcels);
		final FragmentManager fm = getFragmentManager();
		final ListParcelsScanDialogFragment listParcel = new ListParcelsScanDialogFragment();
		listParcel.setArguments( dialogArgs );
		listParcel.show( fm, "Parcels with Order" );
	}
	
	private void pushWaypointToSyncSuccess()
	{
		int reservationId = waypoint.getReservationId();
		// Every scanned tracking id, ordered and non-order, is recorded against the reservation
		// before the waypoint is signed.
		for(int i = 0; i<scannedOrderedParcels.size(); i++){
			DatabaseManager.addScannedParcels(reservationId, scannedOrderedParcels.get(i));
		}
		for(int i = 0; i<scannedNonOrderParcels.size(); i++){
			DatabaseManager.addScannedParcels(reservationId, scannedNonOrderParcels.get(i));
		}
		
		Location location = Utils.getCurrentLocation();
		// Server-synchronised time is preferred; the device clock is used only when it is
		// unavailable.
		Date dateServer = TimeSynchronizer.getServerDate( this
				.getApplicationContext() );
		if ( dateServer == null )
			dateServer = new Date();
		// Saves the success with the signature, the GPS position, the handed count and the shipper
		// details captured from the signature screen.
		DatabaseManager.signReservationWaypoint(waypointId, "All success", signatureBase64, dateServer, location.getLatitude(), location.getLongitude(), handedParcels,
				waypoint.getComments(), shipperName, shipperContact, shipperNotes);

		AlarmReceiver receiver = new AlarmReceiver();
		// Triggers one sync pass right away instead of waiting for the next scheduled one.
		receiver.updateSyncedWaypointsOnce( this.getApplicationContext() );

		Intent returnIntent = new Intent();
		// RESULT_OK tells the caller that this waypoint was resolved.
		setResult( RESULT_OK, returnIntent );
		finish();
	}

	private void pushWaypointToSyncFail()
	{
		Location location = Utils.getCurrentLocation();
		Date dateServer = TimeSynchronizer.getServerDate( this
				.getApplicationContext() );
		if ( dateServer == null )
			dateServer = new Date();
		// Records the failure with the reason chosen in the dialog, using the same time and
		// location rules as the success path.
		DatabaseManager.failReservationWaypoint(waypointId, "All fail", failReason,
				dateServer, location.getLatitude(), location.getLongitude());

		AlarmReceiver receiver = new AlarmReceiver();
		receiver.updateSyncedWaypointsOnce( this.getApplicationContext() );

		Intent returnIntent = new Intent();
		setResult( RESULT_OK, returnIntent );
		finish();
	}

	public void attachStamps( View view )
	{
		Intent tagStampsIntent = new Intent(
				"weldadex.driverapp.AttachStampActivity" );

		// Passes the waypoint's own coordinates, not the driver's position; the result returns
		// under request code 2.
		tagStampsIntent.putExtra( "waypointId", waypoint.getId() );
		tagStampsIntent.putExtra( "routeId", routeId );
		tagStampsIntent.putExtra( "latitude", waypoint.getLatitude() );
		tagStampsIntent.putExtra("longitude", waypoint.getLongitude());
		startActivityForResult( tagStampsIntent, 2 );
	}

	public void onClickArrive( View v )
	{
		Log.d( "AAA", waypoint.getContact() );
	}

	public void onClickCall( View view )
	{
		// ACTION_CALL places the call directly rather than opening the dialer for confirmation.
		startActivity( new Intent( Intent.ACTION_CALL,
				Uri.parse( "tel:" + waypoint.getContact() ) ) );
	}


	public void onClickSMS( View view )
	{
		Intent smsIntent = new Intent( Intent.ACTION_SENDTO,
				Uri.parse( "smsto:" + waypoint.getContact() ) );

		// The prefilled SMS text is chosen by the configured country, with an English message for
		// any other country.
		if ( Constants.country == Constants.Country.VN )
		{
			smsIntent
					.putExtra(
							"sms_body",
							"Một nhân viên đang trên đường giao cho bạn một gói hàng, vui lòng cho chúng tôi biết nếu bạn không thể nhận được gói hàng." );
		}
		else if ( Constants.country == Constants.Country.ID )
		{
			smsIntent
					.putExtra(
							"sms_body",
							"Salam hangat. Saya dari Ninja Xpress akan mengantarkan paket Anda hari ini. Mohon informasinya apabila Anda tidak ada di tempat. Terima kasih." );
		}
		else
		{
			smsIntent
					.putExtra(
							"sms_body",
							"A courier is on the way to deliver you a package, please let us know if you are unable to receive the package." );
		}

		startActivity( smsIntent );
	}

	public void onClickNavigate( View view )
	{
		Intent googleNav = Utils.getNaviAppsIntent( waypoint.getContactName(),
				waypoint.getLatitude(), waypoint.getLongitude() );

		// Without an installed app able to handle the navigation intent, a toast is shown instead
		// of crashing.
		try
		{
			startActivity( googleNav );
		}
		catch ( ActivityNotFoundException e )
		{
			Utils.toast( this, getResources().getString( R.string.Maps_App_not_found ), Toast.LENGTH_SHORT );
		}
	}
}
