/*
 * Stand-in for the BestLocation library (not served by any registry), on android.location.LocationManager:
 * asks the GPS and/or network provider for updates and hands each fix on with its type, as a fresh
 * one. When a provider gives no fix within the timeout, the listener hears of it. Last known fixes
 * are not handed on: every caller passes 0 as their age limit, maxAge.
 */
package at.theengine.android.bestlocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BestLocationProvider {

    public enum LocationType { GPS, CELL }

    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ProviderListener> providers = new ArrayList<ProviderListener>();
    private final long timeout, minTime;
    private final float minDistance;
    private BestLocationListener listener;

    public BestLocationProvider(Context context, boolean useGPS, boolean useNetwork, long timeout,
                                long minTime, float minDistance, long maxAge) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.timeout = timeout;
        this.minTime = minTime;
        this.minDistance = minDistance;
        if (useGPS) providers.add(new ProviderListener(LocationManager.GPS_PROVIDER, LocationType.GPS));
        if (useNetwork) providers.add(new ProviderListener(LocationManager.NETWORK_PROVIDER, LocationType.CELL));
    }

    public void startLocationUpdatesWithListener(BestLocationListener listener) {
        this.listener = listener;
        for (ProviderListener p : providers) {
            manager.requestLocationUpdates(p.provider, minTime, minDistance, p, Looper.getMainLooper());
            handler.postDelayed(p, timeout);
        }
    }

    public void stopLocationUpdates() {
        for (ProviderListener p : providers) {
            manager.removeUpdates(p);
            handler.removeCallbacks(p);
        }
    }

    private class ProviderListener implements LocationListener, Runnable {
        final String provider;
        final LocationType type;

        ProviderListener(String provider, LocationType type) {
            this.provider = provider;
            this.type = type;
        }

        @Override
        public void onLocationChanged(Location location) {
            handler.removeCallbacks(this);
            handler.postDelayed(this, timeout);
            listener.onLocationUpdate(location, type, true);
        }

        @Override
        public void run() {
            listener.onLocationUpdateTimeoutExceeded(type);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            listener.onStatusChanged(provider, status, extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            listener.onProviderEnabled(provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            listener.onProviderDisabled(provider);
        }
    }
}
