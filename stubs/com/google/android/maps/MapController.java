// Stands in for Google Maps API v1 (com.google.android.maps.MapController): moves and zooms its MapView.
package com.google.android.maps;

public class MapController {
    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public int setZoom(int zoomLevel) {
        return mMapView.setZoom(zoomLevel);
    }

    /** Picks the closest zoom at which the given span still fits in the view. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mMapView.zoomToSpan(latSpanE6, lonSpanE6);
    }

    /** Moves the centre at once (there is no animation). */
    public void animateTo(GeoPoint point) {
        mMapView.setCenter(point);
    }
}
