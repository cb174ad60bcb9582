// Stands in for the Baidu search SDK (com.baidu.mapapi.search.MKSearch), a search server that can't
// be had: geocode and suggestionSearch look the table in Places up and answer the listener later on
// the main thread, as the server's answer would come. Error 100 means nothing was found.
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;

public class MKSearch {
    private static final int ERROR_RESULT_NOT_FOUND = 100;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MKSearchListener mListener;

    public boolean init(BMapManager manager, MKSearchListener listener) {
        mListener = listener;
        return true;
    }

    /** Finds the coordinates of an address in a city. */
    public int geocode(String key, String city) {
        final Places.Place place = Places.geocode(key, city);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (place == null) {
                    mListener.onGetAddrResult(null, ERROR_RESULT_NOT_FOUND);
                    return;
                }
                MKAddrInfo info = new MKAddrInfo();
                info.geoPt = new GeoPoint((int) (place.latitude * 1E6), (int) (place.longitude * 1E6));
                mListener.onGetAddrResult(info, 0);
            }
        });
        return 0;
    }

    /** Suggests the places a keyword may mean, in any city of the table. */
    public int suggestionSearch(String key, String city) {
        final ArrayList<MKSuggestionInfo> suggestions = new ArrayList<MKSuggestionInfo>();
        for (Places.Place place : Places.search(key)) {
            MKSuggestionInfo info = new MKSuggestionInfo();
            info.key = place.name;
            info.city = place.city;
            info.district = place.district;
            suggestions.add(info);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (suggestions.isEmpty()) {
                    mListener.onGetSuggestionResult(null, ERROR_RESULT_NOT_FOUND);
                } else {
                    mListener.onGetSuggestionResult(new MKSuggestionResult(suggestions), 0);
                }
            }
        });
        return 0;
    }
}
