/*
 * Drag shadow that draws the dragged view enlarged by the factor 1.1. onProvideShadowMetrics
 * scales both the shadow size and the touch point by that same factor, so the finger keeps its
 * place on the enlarged image.
 */
package com.teltario.story.arrange;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

/**
 * Drag shadow builder of Item
 *
 */
public class ItemDragBuilder extends View.DragShadowBuilder {

    private final float factor = 1.1f;

    private final Point mTouchPoint;

    public ItemDragBuilder(View view, Point touchPoint) {
        super(view);
        mTouchPoint =touchPoint;
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        canvas.scale(factor, factor);
        getView().draw(canvas);
    }

    @Override
    public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
        shadowSize.set((int) (getView().getWidth() * factor), (int)(getView().getHeight() * factor));
        shadowTouchPoint.set((int)(mTouchPoint.x*factor), (int)(mTouchPoint.y*factor));
    }
}
