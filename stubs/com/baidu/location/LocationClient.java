// Stands in for the Baidu location SDK (com.baidu.location.LocationClient), a location service that
// can't be had: it hands on the device's location as Android's LocationManager knows it, the last
// known network fix first and then each new one, on the main thread.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final LocationManager mLocationManager;
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();

    private final LocationListener mForwarder = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    /**
     * Uses only Android's network provider and returns with no fix when it is off or there is no
     * LocationManager. Baidu's LocationClient works out fixes with its own positioning service
     * instead.
     */
    public void start() {
        String provider = LocationManager.NETWORK_PROVIDER;
        if (mLocationManager == null || !mLocationManager.isProviderEnabled(provider)) {
            return;
        }
        Location last = mLocationManager.getLastKnownLocation(provider);
        if (last != null) {
            deliver(last);
        }
        mLocationManager.requestLocationUpdates(provider, 0, 0, mForwarder, Looper.getMainLooper());
    }

    public void stop() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mForwarder);
        }
    }

    private void deliver(Location location) {
        BDLocation fix = new BDLocation(location.getLatitude(), location.getLongitude());
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
            listener.onReceiveLocation(fix);
        }
    }
}
