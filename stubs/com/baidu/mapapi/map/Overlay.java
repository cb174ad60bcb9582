// Stands in for the Baidu map SDK (com.baidu.mapapi.map.Overlay): something drawn over the map
// that may take taps.
package com.baidu.mapapi.map;

import android.graphics.Canvas;

public abstract class Overlay {
    void draw(Canvas canvas, MapView mapView) {
    }

    boolean onTap(float x, float y, MapView mapView) {
        return false;
    }
}
