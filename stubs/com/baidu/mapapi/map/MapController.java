// Stands in for the Baidu map SDK (com.baidu.mapapi.map.MapController): moves and zooms its MapView.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public boolean setZoom(float zoomLevel) {
        mMapView.setZoom(zoomLevel);
        return true;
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
