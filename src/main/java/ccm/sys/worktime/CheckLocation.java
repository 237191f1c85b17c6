package ccm.sys.worktime;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;

import at.theengine.android.bestlocation.BestLocationListener;
import at.theengine.android.bestlocation.BestLocationProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CheckLocation extends Service {
	BestLocationListener mBestLocationListener;
	BestLocationProvider mBestLocationProvider;
	 static final String MY_ACTION = "MY_ACTION";
	private static final String PREFRENCES_NAME = "myprefrences";
	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		super.onCreate();
		// Allow network access on the main thread
		if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
		}
		initLocation();
		mBestLocationProvider.startLocationUpdatesWithListener(mBestLocationListener);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	
	public void initLocation() {
		if (mBestLocationListener == null) {
			mBestLocationListener = new BestLocationListener() {
				@Override
				public void onLocationUpdate(Location location, BestLocationProvider.LocationType type, boolean isFresh) {
					
					SharedPreferences settings = getSharedPreferences(PREFRENCES_NAME, MODE_PRIVATE);
					String dateUTC;
					String timeUTC;
					Date dategps=new Date(location.getTime());
                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
                    SimpleDateFormat df1 = new SimpleDateFormat("HHmmss");
                    df.setTimeZone(TimeZone.getTimeZone("GMT"));
                    df1.setTimeZone(TimeZone.getTimeZone("GMT"));
                    dateUTC=df.format(dategps);
                    timeUTC=df1.format(dategps);
                    settings.edit().putString("nlat", location.getLatitude()+ "" ).commit();
                    settings.edit().putString("nlon", location.getLongitude()+ "" ).commit();
                    settings.edit().putString("nalt", location.getAltitude()+ "" ).commit();
                    settings.edit().putString("nspeed", location.getSpeed()+ "" ).commit();
			        settings.edit().putString("nbear", location.getBearing()+ "" ).commit();	
			        settings.edit().putString("npro", location.getProvider()+ "" ).commit();
			        settings.edit().putString("dateUTC", dateUTC ).commit();
			        settings.edit().putString("timeUTC", timeUTC ).commit();
			        Intent intent= new Intent();
			        intent.setAction(MY_ACTION);
			        intent.putExtra("DATAPASSED", location.getProvider()+ "" );
			        intent.putExtra("datalat", location.getLatitude()+ "" );
			        intent.putExtra("datalon", location.getLongitude()+ "" );
			        sendBroadcast(intent);
					
				}
				@Override
				public void onLocationUpdateTimeoutExceeded(BestLocationProvider.LocationType type) {
					
				}

				@Override
				public void onProviderDisabled(String provider) {
					
				}

				@Override
				public void onProviderEnabled(String provider) {
					
				}

				@Override
				public void onStatusChanged(String provider, int status,
						Bundle extras) {
					
				}
			};
			if (mBestLocationProvider == null) {
				mBestLocationProvider =new BestLocationProvider(this, true, true, 10 * 1000, 1000, 2, 0);
			}
		}
	}
	@Override
	public void onDestroy() {
		mBestLocationProvider.stopLocationUpdates();
		stopSelf();
		super.onDestroy();
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	
}
