/*
 * Estimates the offset between server time and the device clock and turns it into server-side
 * dates. An alarm set up by start broadcasts to this receiver every 30 minutes. Each broadcast
 * records a heartbeat and fetches server time on a new thread. updateDelta stores the offset in
 * the application cache and as a database preference. getServerDate reads the cached offset, falls
 * back to the preference, and returns null until an offset exists.
 */
package weldadex.driverapp.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import weldadex.driverapp.NVDriverApplication;
import weldadex.driverapp.api.WeldadexAPI;
import weldadex.driverapp.dao.DatabaseManager;
import weldadex.driverapp.model.Preference;
import weldadex.driverapp.utils.Utils;

public class TimeSynchronizer extends BroadcastReceiver {

	public static final String TIME_DELTA_PREFERENCE_KEY = "time_delta";

	private static final int INTENT_UNIQUE_ID = 9999;
	private static final long SERVICE_SCHEDULE_RATE = 30 * 60 * 1000; // 30 minutes
	private static final int SINGAPORE_TIME_ZONE = 8; // UTC+8

	private static final String TIME_SYNCHRONIZER_DELTA_KEY = "TimeSynchronizer.time.delta";
	private static final String TIME_SYNCHRONIZER_RUNNING_KEY = "TimeSynchronizer.running.key";
	public static final long DRIFT_DELAY = 5 * 1000; // 5 second
	public static final String SERVICE_NAME = "weldadex.driverapp.service.TimeSynchronizer";

	public TimeSynchronizer() {
		super();
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		// The heartbeat is recorded before the network call, so isRunning reports true even when
		// the fetch then fails.
		setIsRunning(context);

		Utils.LOG(TimeSynchronizer.class, "onReceive", "Start");
		// The request runs on its own thread because onReceive is called on the main thread.
		new Thread(new Runnable(){
			@Override
			public void run(){
				doServerTimeUpdate(context);
			}	
		}, "TIME_SYNCHRONIZER_THREAD").start();


	}

	public static void doServerTimeUpdate(Context context) {
		// Call Weldadex Engine
		try {
			String[] params = new String[]{
					Integer.toString(WeldadexAPI.GET_SERVER_TIME),
					null,
					null,
					null,
					null
			};
			long start = System.currentTimeMillis();
			String serverTime = WeldadexAPI.accessWeldadexEngine(params).getBody();
			long end = System.currentTimeMillis();
			// Round trips longer than five seconds are discarded so a slow response cannot skew
			// the offset; the previous value stays in place.
			if (end - start > DRIFT_DELAY) {
				Utils.LOG(TimeSynchronizer.class, "onReceive", "Drift delay ... cancel calculation");
				return;
			}
			// Half the round trip is added as the estimated transit time. With start 1000, end
			// 1400 and a server value of 5000, server time at end is taken as 5200 and the delta
			// as 3800.
			long driftServerTime = Long.parseLong(serverTime) + (long)(((double)end-start)/2.0d);
			long delta = driftServerTime - end; 
			updateDelta(delta, context);
		}
		catch (Exception e) {
			Utils.LOG(TimeSynchronizer.class, "onReceive", "Failed to getServerTime:\n" + e.getMessage());
		}
	}

	public static void updateDelta(long delta, Context context) {
		Utils.LOG(TimeSynchronizer.class, "updateDelta", delta + "");
		Object obj = ((NVDriverApplication)context.getApplicationContext()).cacheGet(TIME_SYNCHRONIZER_DELTA_KEY);
		// The first call creates the AtomicLong in the cache; later calls set it in place rather
		// than replacing the cache entry.
		if (obj == null) {
			AtomicLong current = new AtomicLong(delta);
			((NVDriverApplication)context.getApplicationContext()).cachePut(TIME_SYNCHRONIZER_DELTA_KEY,current);
		} else {
			((AtomicLong)obj).set(delta);
		}
		// dump value into local DB
		DatabaseManager.createPreference(TIME_DELTA_PREFERENCE_KEY, delta + "");
	}

	private static Long getServerTimeMillis(Context context) {
		Long res = null;

		try {
			// Get delta from cache
			Object obj = ((NVDriverApplication)context.getApplicationContext()).cacheGet(TIME_SYNCHRONIZER_DELTA_KEY);
			// A missing, zero or negative cached offset falls back to the stored preference, which
			// is then cached as a new AtomicLong.
			if (obj == null || ((AtomicLong)obj).get() <= 0) { 
				// Check local DB
				Preference delta_pref = DatabaseManager.getPreferenceByKey(TimeSynchronizer.TIME_DELTA_PREFERENCE_KEY);

				if (delta_pref == null) {
					return res;
				}

				long delta = Long.parseLong(delta_pref.getValue());
				// put delta to cache
				AtomicLong current = new AtomicLong(delta);
				((NVDriverApplication)context.getApplicationContext()).cachePut(TimeSynchronizer.TIME_SYNCHRONIZER_DELTA_KEY,current);
				// Calculate the current server-side time
				res = System.currentTimeMillis() + delta;	
			} else {
				res = System.currentTimeMillis() + ((AtomicLong)obj).get();
			}
		}
		catch (Exception e) {
			// Any parse or cast failure leaves res null, the same result as having no offset.
			e.printStackTrace();
		}

		return res;
	}

	public static Date getServerDate(Context context) {
		Date res = null;
		Long serverTimeMillis = getServerTimeMillis(context);
		if (serverTimeMillis == null) {
			return res;
		}

		Calendar mCalendar = new GregorianCalendar();
		TimeZone mTimeZone = mCalendar.getTimeZone();
		int mGMTOffset = mTimeZone.getRawOffset();
		// The device's raw zone offset is removed and eight hours are added. Formatted in the
		// device zone, the Date then reads as that fixed zone's wall-clock time. With a device
		// offset of +2 h, the net shift is +6 h. getRawOffset excludes daylight saving.
		serverTimeMillis -= mGMTOffset; // utc
		//TODO Better way to do this ? Add simulated time zone at the beginning maybe
		serverTimeMillis += (SINGAPORE_TIME_ZONE * 60 * 60 * 1000); // manually set local time to Singapore Time
		res = new Date(serverTimeMillis);
		return res;
	}

	public void start(Context context) {
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context.getApplicationContext(), TimeSynchronizer.class);
		intent.putExtra("onetime", Boolean.FALSE);
		PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), INTENT_UNIQUE_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// RTC alarms fire first right away and then every 30 minutes, but they do not wake a
		// sleeping device.
		alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), SERVICE_SCHEDULE_RATE, pi);
		Utils.LOG(TimeSynchronizer.class, "start", "TimeSynchronizer has been registered");
	}

	public void stop(Context context) {
		Intent intent = new Intent(context.getApplicationContext(), TimeSynchronizer.class);
		// Rebuilding the same component intent with request code 9999 makes the cancel match the
		// alarm from start; the onetime extra takes no part in that match.
		PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), INTENT_UNIQUE_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pi);
		Utils.LOG(TimeSynchronizer.class, "stop", "TimeSynchronizer has been deregistered");
	}

	public boolean isRunning(Context context) {
		return _isRunning(context);
	}

	private static void setIsRunning(Context context) {
		((NVDriverApplication)context.getApplicationContext()).cachePut(TIME_SYNCHRONIZER_RUNNING_KEY, 
				System.currentTimeMillis());
	}

	private static boolean _isRunning(Context context) {
		boolean res = false;

		try {
			Object obj = ((NVDriverApplication)context.getApplicationContext()).cacheGet(TIME_SYNCHRONIZER_RUNNING_KEY);
			if (obj == null || ((Long)obj).longValue() <= 0) { // not yet run
				return res;
			} else {
				// True only if the last broadcast was under an hour ago. A heartbeat 40 minutes
				// old gives 40 - 60 < 0, so the result is true.
				res = (System.currentTimeMillis() - ((Long)obj).longValue() - 60 * 60 * 1000 < 0); // 1 hour
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}
}
