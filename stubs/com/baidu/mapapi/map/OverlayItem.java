// Stands in for the Baidu map SDK (com.baidu.mapapi.map.OverlayItem): a point with a title and
// an optional marker of its own (the snippet is not kept: nothing reads it).
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class OverlayItem {
    private final GeoPoint mPoint;
    private final String mTitle;
    private Drawable mMarker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public String getTitle() {
        return mTitle;
    }

    /** The item's own marker, or null when the overlay's default marker is used. */
    public Drawable getMarker() {
        return mMarker;
    }

    public void setMarker(Drawable marker) {
        mMarker = marker;
    }
}
