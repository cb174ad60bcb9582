package com.teltario.story.mapeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.story.R;

/**
 * {@link View} object which simply draw a rectangle as a view that can
 * pan and scale to show the part view range. This view is only draw the
 * responding rectangle; the responding calculation is handled elsewhere.
 */
public class CropWindow extends View {

    private Paint mPaint;
    private Rect mBorder;

    public CropWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint = new Paint();
        mPaint.setColor(context.getResources().getColor(
                R.color.map_editor_crop_window_color));
        // The stroke width also sets the inset of the border in onDraw.
        mPaint.setStrokeWidth(3f);
        mPaint.setStyle(Paint.Style.STROKE);
        mBorder = new Rect();
    }

    public CropWindow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropWindow(Context context) {
        this(context, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The border is inset by the stroke width on every side so the stroke stays inside the
        // canvas. For example, a 100x50 canvas gets a rectangle from (3,3) to (97,47).
        mBorder.set((int) mPaint.getStrokeWidth(),
                (int) mPaint.getStrokeWidth(), canvas.getWidth()
                        - (int) mPaint.getStrokeWidth(), canvas.getHeight()
                        - (int) mPaint.getStrokeWidth());
        canvas.drawRect(mBorder, mPaint);
    }
}
