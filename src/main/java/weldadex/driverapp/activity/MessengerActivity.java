/*
 * Shows the locally stored messages in a list and opens each one in a dialog when tapped, marking
 * it read in both the adapter and the database. While started, the activity registers itself with
 * the application object as the messenger screen, so the application can call refreshUI when a
 * message arrives or reminderUI when waypoints run late; onStop removes that registration.
 * onResume clears the app's pending notifications. onClickSendMessage sends an outgoing message
 * upstream through Google Cloud Messaging on a background task and reports the outcome in a toast.
 */
package weldadex.driverapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import weldadex.driverapp.NVDriverApplication;
import weldadex.driverapp.NVDriverApplication.ActivityType;
import weldadex.driverapp.R;
import weldadex.driverapp.adapter.MessengerAdapter;
import weldadex.driverapp.dao.DatabaseManager;
import weldadex.driverapp.model.Message;
import weldadex.driverapp.model.Waypoint;
import weldadex.driverapp.utils.Utils;
import weldadex.driverapp.service.AlarmReceiver;

public class MessengerActivity extends Activity implements IRefreshActivity {
	private MessengerAdapter messengerAdapter;
	private List<Message> messages;
	private ListView listView;
	private GoogleCloudMessaging gcm;
	/**
	 * Formats the send timestamp as a four-digit year down to seconds, in 24-hour time.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Source of upstream message ids for this instance; it starts at 0, so the first send uses
	 * "1", the next "2", and so on.
	 */
	private AtomicInteger msgId = new AtomicInteger();

	@Override
	public void onCreate(Bundle saveInstanceState){
		super.onCreate(saveInstanceState);
		setContentView(R.layout.messenger_list);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// The field starts null in each new instance, so the client is obtained here before any
		// send can use it.
		if (gcm == null) {
			gcm = GoogleCloudMessaging.getInstance(this);
		}

		// A failure while loading or binding messages is only printed, so the screen still opens
		// and registers itself below.
		try {
			renderMessengerAdapter();
		} catch(Exception e) {
			e.printStackTrace();
		}

		((NVDriverApplication) getApplication()).setActiveActivity(ActivityType.MESSENGER, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		((NVDriverApplication) getApplication()).setActiveActivity(ActivityType.MESSENGER, this);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NVDriverApplication.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	@Override
	public void onStop() {
		super.onStop();
		((NVDriverApplication) getApplication()).removeActiveActivity(ActivityType.MESSENGER);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		/* Create an option menu from res/menu/messenger.xml */
		getMenuInflater().inflate(R.menu.messenger, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// Only home and the settings item are handled here; both return true, and anything else is
		// passed to the superclass.
		switch (item.getItemId()) {
			case android.R.id.home: {
				// Pop top of back stack.
				onBackPressed();
				break;
			}

			case R.id.action_message_settings: {
				/* Todo: Implement settings: show settings for messages. */

				break;
			}

			default: {
				result = super.onOptionsItemSelected(item);
				break;
			}
		}

		return result;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls see it when this instance is reused
		// instead of recreated.
		setIntent(intent);
	}

	@Override
	public void refreshUI() {
		// Reloads the whole list from the database rather than appending the new message, then
		// registers this screen again.
		renderMessengerAdapter();
		((NVDriverApplication) getApplication()).setActiveActivity(ActivityType.MESSENGER, this);
		Utils.toast(this, "Received New Message", Toast.LENGTH_SHORT);
	}

	@Override
	public void reminderUI(List<Waypoint> wpList) {
		final int waypointsSize = wpList.size();
		// Fills the late_reminder text with the number of late waypoints and the interval from
		// AlarmReceiver; three waypoints give a count of 3.
		String reminderMessage = String.format(getResources().getString(R.string.late_reminder), waypointsSize, AlarmReceiver.REMINDER_MINUTES);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(reminderMessage)
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok_button),
						new DialogInterface.OnClickListener() {
							// The dialog cannot be cancelled, so pressing OK is the only way out,
							// and it clears the application's pending reminder.
							public void onClick(DialogInterface dialog, int id) {
								((NVDriverApplication) getApplication()).setIsPendingWaypointsReminder(null);
							}
						});
		final AlertDialog alert = builder.create();
		alert.show();

		// Each listed waypoint's time sensitivity is set to "2" as soon as the dialog is shown,
		// not when it is dismissed.
		for(int i = 0; i< wpList.size(); i++)
		{
			DatabaseManager.setWaypointTimeSensitivity(wpList.get(i).getId(), "2");
		}
	}

	@Override
	public void showMessage(Message msg) {
	}

	public void renderMessengerAdapter() {
		messages = DatabaseManager.getAllSortedMessages();

		// A null or empty result binds nothing, so any adapter bound by an earlier call stays in
		// place.
		if (messages != null && messages.size() != 0) {
			messengerAdapter = new MessengerAdapter(getBaseContext(), messages);
			listView = (ListView) findViewById(R.id.message_list_messages);
			listView.setAdapter(messengerAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					// The row position indexes messages directly because the adapter was built
					// from this same list.
					final Message msgDisplay = messages.get(i);
					// mark the message as read
					msgDisplay.setRead(true);
					// Redraws the list so the row shows as read before the database write below.
					messengerAdapter.notifyDataSetChanged();
					DatabaseManager.updateMessage(msgDisplay); // update DB

					// alert with the message text
					String title = msgDisplay.getSenderName();

					AlertDialog.Builder builder = new AlertDialog.Builder(MessengerActivity.this, android.R.style.Theme_Holo_Dialog);
					builder.setTitle(title); // set title above the message.

					final EditText input = new EditText(MessengerActivity.this);
					input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
					input.setHint("Reply to Sender...");
					builder.setMessage(messages.get(i).getContent());
					builder.setNegativeButton(getResources().getString(R.string.ok_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});

					final AlertDialog alert = builder.create();
					alert.show();
				}
			});
		}
	}

	/**
	 * gcm.send blocks on the network, so it runs in doInBackground; an IOException becomes the
	 * toast text instead of propagating.
	 */
	public void onClickSendMessage(final String senderNumber, final String message) {
		new AsyncTask<Void,Void,String>() {
			@Override
			protected String doInBackground(Void... param) {
				String msg;
				try {
					Bundle data = new Bundle();
					data.putString("number", senderNumber);
					data.putString("message", message);
					data.putString("timestamp", dateFormat.format(new Date()));
					data.putString("my_action", "com.google.android.gcm.demo.app.ECHO_NOW");
					// incrementAndGet gives each send a distinct id even when several tasks run at
					// once.
					String id = Integer.toString(msgId.incrementAndGet());
					gcm.send("YOUR_SENDER_ID@gcm.googleapis.com", id, data);
					msg = "Sent message";
				} catch (IOException ioe) {
					msg = "Error: " + ioe.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Utils.toast(MessengerActivity.this, msg + "\n", Toast.LENGTH_LONG);
			}
		}.execute(null, null, null);
	}
}
