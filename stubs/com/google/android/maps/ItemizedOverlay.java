// Stands in for Google Maps API v1 (com.google.android.maps.ItemizedOverlay): a list of items, each
// drawn as its marker at its point; a tap on a marker calls onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable mDefaultMarker;
    private final List<Item> mItems = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    /** Anchors the drawable's bottom centre on the point. */
    protected static Drawable boundCenterBottom(Drawable d) {
        d.setBounds(-d.getIntrinsicWidth() / 2, -d.getIntrinsicHeight(), d.getIntrinsicWidth()
                - d.getIntrinsicWidth() / 2, 0);
        return d;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Fetches every item from createItem. */
    protected final void populate() {
        mItems.clear();
        for (int i = 0; i < size(); i++) {
            mItems.add(createItem(i));
        }
    }

    public final Item getItem(int position) {
        return mItems.get(position);
    }

    protected boolean onTap(int index) {
        return false;
    }

    private Drawable markerOf(Item item) {
        Drawable marker = item.getMarker(0);
        return marker != null ? marker : mDefaultMarker;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        for (Item item : mItems) {
            Point p = mapView.toPixels(item.getPoint());
            Drawable marker = markerOf(item);
            canvas.save();
            canvas.translate(p.x, p.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    /** The topmost item whose marker covers the tapped point gets onTap. */
    @Override
    public boolean onTap(GeoPoint tapped, MapView mapView) {
        Point t = mapView.toPixels(tapped);
        for (int i = mItems.size() - 1; i >= 0; i--) {
            Point p = mapView.toPixels(mItems.get(i).getPoint());
            Rect r = new Rect(markerOf(mItems.get(i)).getBounds());
            r.offset(p.x, p.y);
            if (r.contains(t.x, t.y)) {
                return onTap(i);
            }
        }
        return false;
    }
}
