// Stands in for Google Maps API v1 (com.google.android.maps.OverlayItem): a point with a title
// and an optional marker of its own (the snippet is not kept: nothing reads it).
package com.google.android.maps;

import android.graphics.drawable.Drawable;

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

    /** The caller sets the marker's bounds relative to the point, e.g. with boundCenterBottom. */
    public void setMarker(Drawable marker) {
        mMarker = marker;
    }

    /** The item's own marker, or null when the overlay's default marker is to be used. */
    public Drawable getMarker(int stateBitset) {
        return mMarker;
    }
}
