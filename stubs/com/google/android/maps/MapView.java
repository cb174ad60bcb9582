// Stands in for Google Maps API v1 (com.google.android.maps.MapView), a map renderer that can't be had:
// it keeps centre, zoom, map type and overlays, draws a plain background (one colour per map type)
// with its overlays' markers at their Web Mercator places, pans on drag and hands taps to the overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;

    private final MapController mController = new MapController(this);
    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private int mLatitudeE6;
    private int mLongitudeE6;
    private int mZoom = MIN_ZOOM;
    private boolean mSatellite;
    private float mDownX, mDownY, mLastX, mLastY;
    private boolean mDragging;

    /**
     * The attributes go only to View: no API key is read or required, unlike the Maps v1 MapView,
     * which needs one.
     */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return mController;
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    /** There are no zoom buttons to show. */
    public void setBuiltInZoomControls(boolean on) {
    }

    public void setSatellite(boolean on) {
        mSatellite = on;
        invalidate();
    }

    public boolean isSatellite() {
        return mSatellite;
    }

    public GeoPoint getMapCenter() {
        return new GeoPoint(mLatitudeE6, mLongitudeE6);
    }

    public int getZoomLevel() {
        return mZoom;
    }

    int setZoom(int zoom) {
        mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        invalidate();
        return mZoom;
    }

    void setCenter(GeoPoint p) {
        mLatitudeE6 = Math.max(-85000000, Math.min(85000000, p.getLatitudeE6()));
        mLongitudeE6 = p.getLongitudeE6();
        invalidate();
    }

    void zoomToSpan(int latSpanE6, int lonSpanE6) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        int zoom = MAX_ZOOM;
        double lat = mLatitudeE6 / 1E6;
        double dLat = Math.abs(latSpanE6) / 2E6;
        while (zoom > MIN_ZOOM) {
            double world = 256 * Math.pow(2, zoom);
            double w = Math.abs(lonSpanE6) / 1E6 / 360 * world;
            double h = (mercatorY(lat - dLat) - mercatorY(lat + dLat)) * world;
            if (w <= getWidth() && h <= getHeight()) {
                break;
            }
            zoom--;
        }
        setZoom(zoom);
    }

    /** Web Mercator y in [0,1] from the top, latitude clamped to the drawable range. */
    private static double mercatorY(double latitude) {
        double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    /** The point's place in view pixels. */
    public Point toPixels(GeoPoint p) {
        double world = 256 * Math.pow(2, mZoom);
        double dx = (p.getLongitudeE6() - mLongitudeE6) / 1E6 / 360 * world;
        double dy = (mercatorY(p.getLatitudeE6() / 1E6) - mercatorY(mLatitudeE6 / 1E6)) * world;
        return new Point((int) Math.round(getWidth() / 2.0 + dx), (int) Math.round(getHeight() / 2.0 + dy));
    }

    /** The map point under a view pixel. */
    private GeoPoint fromPixels(float x, float y) {
        double world = 256 * Math.pow(2, mZoom);
        double lon = mLongitudeE6 / 1E6 + (x - getWidth() / 2.0) / world * 360;
        double my = mercatorY(mLatitudeE6 / 1E6) + (y - getHeight() / 2.0) / world;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(mSatellite ? Color.rgb(0x2e, 0x4a, 0x3a) : Color.rgb(0xee, 0xe8, 0xd8));
        for (Overlay overlay : mOverlays) {
            overlay.draw(canvas, this, true);
            overlay.draw(canvas, this, false);
        }
    }

    /**
     * Only a one-finger drag and a single tap are handled: there is no double-tap or pinch zoom,
     * which the Maps v1 MapView supports.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = mLastX = event.getX();
            mDownY = mLastY = event.getY();
            mDragging = false;
            return true;
        case MotionEvent.ACTION_MOVE:
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(event.getX() - mDownX) > slop || Math.abs(event.getY() - mDownY) > slop) {
                mDragging = true;
            }
            if (mDragging) {
                // The pan is done by taking the map point that lies at the view centre shifted
                // back by the finger's move, so the map follows the finger.
                setCenter(fromPixels(getWidth() / 2f - (event.getX() - mLastX), getHeight() / 2f - (event.getY() - mLastY)));
                mLastX = event.getX();
                mLastY = event.getY();
            }
            return true;
        case MotionEvent.ACTION_UP:
            if (!mDragging) {
                GeoPoint tapped = fromPixels(event.getX(), event.getY());
                for (int i = mOverlays.size() - 1; i >= 0; i--) {
                    if (mOverlays.get(i).onTap(tapped, this)) {
                        invalidate();
                        break;
                    }
                }
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
