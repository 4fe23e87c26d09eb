/*
 * Handles each incoming push intent on the IntentService worker thread. Send errors are logged and
 * server deletions become a notification. Data messages without an ECHO extra are dispatched by
 * their "type" extra. Route updates restart the route update service. Text messages are saved
 * locally, then shown in a registered screen, or kept pending on the application and posted as a
 * notification when no screen is registered.
 */
package weldadex.driverapp.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentMap;

import weldadex.driverapp.NVDriverApplication;
import weldadex.driverapp.R;
import weldadex.driverapp.activity.IRefreshActivity;
import weldadex.driverapp.activity.MessengerActivity;
import weldadex.driverapp.dao.DatabaseManager;
import weldadex.driverapp.model.Message;
import weldadex.driverapp.utils.Utils;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 * 
 */
public class GcmIntentService extends IntentService {

	public static enum MessageType {
		ROUTE_UPDATE, TEXT_MESSAGE
	}

	/**
	 * Shared by every instance, this formatter is used only from onHandleIntent, which
	 * IntentService calls for one intent at a time.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private NotificationManager mNotificationManager;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Utils.LOG(GcmIntentService.class, "onHandleIntent", "Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				sendNotification("Deleted messages on server: " + extras.toString(), "Error");
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// Messages carrying an ECHO extra are not dispatched; they are only logged below.
				if(extras.get("ECHO") == null){
				MessageType msgType = MessageType.ROUTE_UPDATE;
					
					// Without a "type" extra the message is a route update; when present, the
					// value must match an enum constant name exactly.
					if(extras.containsKey("type")){
						msgType = MessageType.valueOf(extras.getString("type"));
					}

					if(msgType.equals(MessageType.ROUTE_UPDATE)){
						String routeId = extras.getString("routeId");
						routeUpdateRequest(routeId);
					}
					else if(msgType.equals(MessageType.TEXT_MESSAGE)){
						final String sender = extras.getString("sender");
						final String msg = extras.getString("message");
						String title = extras.getString("title");
						String sentTime = extras.getString("sentTime");

						String receivedAt = dateFormat.format(new Date());
						// add to local DB
						DatabaseManager.addMessage(sender, title, msg, sentTime, receivedAt);
						// This Message is built in memory from the same fields for the UI, with id
						// 0 and both flags false; it is not read back from the database.
						final Message message = new Message(0, sender, title, msg, sentTime, receivedAt, false, false);
						Runnable refreshUI = new Runnable(){
							public void run(){
								ConcurrentMap<NVDriverApplication.ActivityType, IRefreshActivity> currentActivity = ((NVDriverApplication)getApplication()).getCurrentActivity();
								// When the messenger screen is registered, the first value in the
								// map is asked to refresh. Otherwise the first value shows the
								// message itself.
								if(currentActivity != null){
									if(currentActivity.containsKey(NVDriverApplication.ActivityType.MESSENGER)){
										currentActivity.values().iterator().next().refreshUI();	
									}
									else{
										currentActivity.values().iterator().next().showMessage(message);
									}
								}
								else{
								// set Pending to application and show notification
								((NVDriverApplication)getApplication()).setIsPendingShowDialog(message);
								sendNotification(msg, sender);
								}
							}
						};

						// Posting to the main looper lets the runnable work with activities on the
						// UI thread while this method goes on to release the wake lock.
						Handler mainThreadHandler = new Handler(getApplicationContext().getMainLooper());
						mainThreadHandler.post(refreshUI); 

					}
					else{
						sendNotification(extras.getString("message"), "Ninja HQ");
					}
				}
				Utils.LOG(GcmIntentService.class, "onHandleIntent", "Received: " + extras.toString());
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(String msg, String title) {
		// Tapping the notification opens MessengerActivity, and FLAG_CANCEL_CURRENT replaces any
		// earlier pending intent with request code 0.
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent messengerIntent = new Intent(this, MessengerActivity.class);
		
		PendingIntent pi = PendingIntent.getActivity(this, 0, messengerIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.message)
		.setAutoCancel(true)
		.setContentTitle(title)
		.setContentText(msg)
		.setContentIntent(pi)
		.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);

		// make the notification intent unique 
		int uniqueId = (int) (new Date().getTime()/1000L%Integer.MAX_VALUE);
		// The id is the current time in whole seconds. Notifications posted in different seconds
		// stay separate, while two posted in the same second replace each other.
		mNotificationManager.notify(uniqueId, mBuilder.getNotification());
	}

	private void routeUpdateRequest(String routeId){
		// A running RouteUpdateService is stopped first, so the start below begins a fresh run
		// with the new route id.
		if(NVDriverApplication.isServiceRunning(RouteUpdateService.getServiceName(), GcmIntentService.this)){
			/* Stop route update */
			Utils.LOG(GcmIntentService.class, "routeUpdateRequest", "Route Update restarts now ...");
			stopService(new Intent(GcmIntentService.this, RouteUpdateService.class));
		}

		final Intent routeUpdateIntent = new Intent(GcmIntentService.this, RouteUpdateService.class);
		// routeId arrives as a string and is passed on as a long; when it is absent, no extra is
		// set.
		if(routeId != null){
			routeUpdateIntent.putExtra("routeId", Long.parseLong(routeId));
		}
		startService(routeUpdateIntent);
	}
}
