/*
 * Runs as a started background service that listens for GPS fixes from creation until destruction.
 * It keeps the latest coordinates as a "lat,lng" preference and queues each accepted fix with a
 * timestamp derived from server time. onCreate registers the listener and onDestroy unregisters
 * that same stored instance.
 */
package weldadex.driverapp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import weldadex.driverapp.NVDriverApplication;
import weldadex.driverapp.dao.DatabaseManager;
import weldadex.driverapp.utils.Utils;

public class GPSService extends Service {
	private static final String SERVICE_NAME = "weldadex.driverapp.service.GPSService";

	private LocationManager locationManager;
	private LocationListener locationListener;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate again and registers for updates anew.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service is only ever started.
		return null;
	}

	@Override
	public void onCreate() {
		Log.d("Service", "Creating locations bg service now");

		this.locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);

		this.locationListener = new LocationListener() {
			private static final long MIN_UPDATE_INTERVAL = 60000; //1 min
			// Starts at zero so the first fix always passes the interval check below.
			private AtomicLong lastUpdate = new AtomicLong(0);

			@Override
			public void onLocationChanged(Location location) {
				// Drops fixes that arrive less than 60000 ms after the last accepted one, on top
				// of the provider's own time hint. For example, a fix 45 s after the previous
				// accepted one is ignored.
				if(System.currentTimeMillis() - (lastUpdate.get()) < MIN_UPDATE_INTERVAL) {
					return;
				}

				lastUpdate.set(System.currentTimeMillis());

				double latitude = location.getLatitude();
				double longitude = location.getLongitude();

				Log.d("Locations Service LAT", Double.toString(latitude));
				Log.d("Locations Service LNG", Double.toString(longitude));
				DatabaseManager.createPreference("currLocation", String.valueOf(latitude) + "," + String.valueOf(longitude));

				// The preference above is written even when this returns null, but the fix is
				// queued only once a server time offset is known.
				Date timestampObj = TimeSynchronizer.getServerDate(GPSService.this.getApplicationContext());
				if (timestampObj == null) {
					return;
				}
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String timestamp = sdf.format(timestampObj);
				DatabaseManager.addLocationToQueue(latitude, longitude, timestamp);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}

			@Override
			public void onProviderEnabled(String provider) {}

			@Override
			public void onProviderDisabled(String provider) {}
		};

		// Requests GPS updates with a minimum time of 120000 ms and a minimum distance of 50
		// metres between updates.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2 * 60 * 1000, 50, locationListener);
		Utils.LOG(GPSService.class, "onCreate", "GPS Service Started " + ((NVDriverApplication) getApplication()).getVersionCode());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		locationManager.removeUpdates(locationListener);
		Utils.LOG(GPSService.class, "onDestroy", "GPS Service Destroyed  " + ((NVDriverApplication) getApplication()).getVersionCode());
	}

	public static String getServiceName() {
		return SERVICE_NAME;
	}

}
