// Stands in for the Baidu map SDK (com.baidu.mapapi.map.ItemizedOverlay): holds items, draws each
// one's marker (or the default one) with its bottom centre on the item's point, and calls
// onTap(index) for a tapped marker.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable mDefaultMarker;
    private final List<Item> mItems = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        mDefaultMarker = defaultMarker;
    }

    public void addItem(Item item) {
        mItems.add(item);
    }

    public Item getItem(int index) {
        return mItems.get(index);
    }

    /** The item's marker changed; it is drawn anew on the next refresh. */
    public boolean updateItem(Item item) {
        return mItems.contains(item);
    }

    protected boolean onTap(int index) {
        return false;
    }

    /** Where the item's marker lies on the view. */
    private Rect markerRect(Item item, MapView mapView) {
        Drawable marker = item.getMarker() != null ? item.getMarker() : mDefaultMarker;
        Point p = mapView.toPixels(item.getPoint());
        int w = marker.getIntrinsicWidth();
        int h = marker.getIntrinsicHeight();
        return new Rect(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
    }

    @Override
    void draw(Canvas canvas, MapView mapView) {
        for (Item item : mItems) {
            Drawable marker = item.getMarker() != null ? item.getMarker() : mDefaultMarker;
            marker.setBounds(markerRect(item, mapView));
            marker.draw(canvas);
        }
    }

    @Override
    boolean onTap(float x, float y, MapView mapView) {
        for (int i = mItems.size() - 1; i >= 0; i--) {
            if (markerRect(mItems.get(i), mapView).contains((int) x, (int) y)) {
                return onTap(i);
            }
        }
        return false;
    }
}
