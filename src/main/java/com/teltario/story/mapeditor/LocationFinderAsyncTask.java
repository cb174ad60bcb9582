package com.teltario.story.mapeditor;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.teltario.story.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link AsyncTask} that constructs a {@link Geocoder} and start a background
 * query. Query result would be a search result. The search result is in
 * {@link List} of {@link Address}
 * <p>
 * If found any addresses matching the given location, addresses will be passed
 * to listener. The listener will be define as a {@link LocationFinderListener}
 * Address query might be time consuming task, so put it in this
 * {@link AsyncTask}. If there are no addresses matching the given location,
 * this {@link AsyncTask} will report a got a empty {@link List}.
 */
public class LocationFinderAsyncTask extends AsyncTask<String, Void, List<Address>> {

    private final Context mContext;
    /**
     * Upper bound on the number of addresses asked of the geocoder per query.
     */
    private final int sMaxResults = 10;
    private static final boolean DEBUG = false;
    private static final String TAG = "LocationFinderAsyncTask";

    private final List<LocationFinderListener> mLocationFinderListenerList;

    public LocationFinderAsyncTask(Context context) {
        mLocationFinderListenerList = new ArrayList<LocationFinderListener>();
        mContext = context;
    }

    /**
     * Duplicate registrations are ignored, so each listener is called once per result.
     */
    public void addLocationFinderListener(LocationFinderListener listener) {
        if (!mLocationFinderListenerList.contains(listener))
            mLocationFinderListenerList.add(listener);
    }

    public void removeLocationFinderListener(LocationFinderListener listener) {
        mLocationFinderListenerList.remove(listener);
    }

    @Override
    protected List<Address> doInBackground(String... params) {
        // Only the first parameter is used. Executing with no parameters throws
        // ArrayIndexOutOfBoundsException.
        String locationName = new String(params[0]);

        Geocoder geocoder = new Geocoder(mContext);
        List<Address> addressList = null;
        try {
            addressList = geocoder.getFromLocationName(locationName,
                    sMaxResults);
        } catch (IOException e) {
            // An I/O failure, such as no network, reaches listeners as an empty list rather than
            // as an error.
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            addressList = new ArrayList<Address>();
        }

        return addressList;
    }

    @Override
    protected void onPostExecute(List<Address> result) {
        super.onPostExecute(result);
        // Listeners are notified only if the task was not cancelled. A listener must not add or
        // remove listeners during the callback, or the loop throws
        // ConcurrentModificationException.
        if (!isCancelled()) {
            for (LocationFinderListener listener : mLocationFinderListenerList) {
                listener.onLocationFinderResult(result);
            }
        }
    }

    /**
     * Defines the abstract method to deliver the search result, to be
     * implemented by listeners of this task.
     */
    public static interface LocationFinderListener {

        /**
         * Notify listener that the search has finished
         * 
         * @param params the search result, a {@link List} of {@link Address}
         */

        public void onLocationFinderResult(List<Address> params);
    }

}
