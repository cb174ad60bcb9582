// Stands in for the Baidu map SDK (com.baidu.mapapi.map.MKMapViewListener): map view events.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public interface MKMapViewListener {
    void onMapMoveFinish();

    void onClickMapPoi(MapPoi poi);

    /** The answer to MapView.getCurrentMap(): the map as a bitmap. */
    void onGetCurrentMap(Bitmap b);

    void onMapAnimationFinish();

    void onMapLoadFinish();
}
