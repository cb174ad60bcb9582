/*
 * Drag shadow showing a square frame drawable with a centered square crop of a bitmap inside it.
 * The constructor loads the frame and two sizes once into static fields shared by every instance,
 * then scales the given bitmap, or the view's drawing cache when none is given, so its shorter
 * side equals SIZE. onProvideShadowMetrics reports a SIZE square with the touch point below its
 * center. onDrawShadow draws the frame, then the crop, inset by half the difference between SIZE
 * and SIZE_ICON.
 */
package com.teltario.story.storyeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;

import com.teltario.story.R;
import com.teltario.story.util.Log;

public class CustomDragShadow extends View.DragShadowBuilder {

    private static final String TAG = "CustomDragShadow";

    /**
     * Shared by all instances and loaded from the first view's resources; later instances reuse
     * them while SIZE is positive and the drawable is set.
     */
    private  static Drawable mDrawable;
    private static int SIZE = -1;
    private static int SIZE_ICON = -1;

    private Bitmap mBitmap = null;

    public CustomDragShadow(View view, Bitmap bmp) {
        if (SIZE <= 0 || mDrawable == null) {
            final Context c = view.getContext();
            SIZE = c.getResources().getDimensionPixelSize(R.dimen.arrange_grid_view_item_component_width);
            SIZE_ICON = c.getResources().getDimensionPixelSize(R.dimen.arrange_grid_view_item_icon_width);

            Log.d(TAG, "SIZE:%d   SIZE_ICON:%d", SIZE, SIZE_ICON);

            mDrawable = c.getResources().getDrawable(
                    R.drawable.photo_picker_folder_detail_item_state_drawable);
            mDrawable.setBounds(0, 0, SIZE, SIZE);
        }

        // Turning the cache off and on discards any older cache, so the rebuilt bitmap shows the
        // view's current content.
        if (bmp == null) {
            Log.w(TAG, "bmp == null..");
            view.setDrawingCacheEnabled(false);
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            bmp = view.getDrawingCache();
        }

        mBitmap = bmp;

        int scaleW, scaleH;

        int w = bmp.getWidth();
        int h = bmp.getHeight();

        // Scale so the shorter side matches SIZE
        if (w >= h) {
            // Example: a 200x100 bitmap with SIZE 120 becomes 240x120, keeping its aspect ratio.
            scaleW = (int) (w * ((float)SIZE / h));
            scaleH = SIZE;
        } else {
            scaleW = SIZE;
            scaleH = (int)(h * ((float)SIZE / w));
        }

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp, scaleW, scaleH, true);

        Log.d(TAG, "Original:[%d, %d]   After:[%d, %d]",
                bmp.getWidth(), bmp.getHeight(),
                scaledBitmap.getWidth(), scaledBitmap.getHeight());

        mBitmap = scaledBitmap;
    }


	@Override
	public void onDrawShadow ( Canvas canvas ) {
    	super.onDrawShadow( canvas );

        mDrawable.draw(canvas);


        // Integer division happens before the float conversion, so an odd difference drops half a
        // pixel.
        float diff = (SIZE - SIZE_ICON) / 2;
        canvas.translate(diff, diff);

        // Draw the centered square crop of the bitmap
        Rect rect_dist = new Rect(0, 0, SIZE_ICON, SIZE_ICON);
        Rect rect_src;
        // Half the excess of the longer side, so the crop is taken from the middle. Example:
        // 160x120 gives a gap of 20 and, with m = (SIZE - SIZE_ICON) / 2, a source rect from
        // (20 + m, m) to (20 + m + SIZE_ICON, m + SIZE_ICON).
        int gap = Math.abs(mBitmap.getWidth() - mBitmap.getHeight()) / 2;
        if (mBitmap.getWidth() > mBitmap.getHeight()) {
            rect_src = new Rect(gap, 0, gap + SIZE_ICON,
                    SIZE_ICON);
        } else {
            rect_src = new Rect(0, gap, SIZE_ICON, gap
                    + SIZE_ICON);
        }
        rect_src.offset((SIZE - SIZE_ICON) / 2, (SIZE - SIZE_ICON) / 2);
        canvas.drawBitmap(mBitmap, rect_src, rect_dist, null);

	}

	@Override
	public void onProvideShadowMetrics (Point outShadowSize, Point outShadowTouchPoint ) {
        outShadowSize.set( SIZE, SIZE );
		// The touch point sits at the horizontal center and five sixths of the height; with SIZE
		// 120 it is (60, 100).
		outShadowTouchPoint.set( SIZE/2, (int) (SIZE/1.2f) );
        super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
    }

    /**
     * Renders a nine-patch resource into a new ARGB_8888 bitmap of the given size, then recycles
     * the decoded source.
     */
    private static Bitmap get_ninepatch(int id, int width, int height, View v )
    {
        Bitmap bitmap = BitmapFactory.decodeResource(v.getResources(), id);
        byte[] chunk = bitmap.getNinePatchChunk();
        NinePatchDrawable np_drawable = new NinePatchDrawable(
                bitmap, chunk, new Rect(), null);
        np_drawable.setBounds(0, 0, width, height);
        Bitmap output_bitmap = Bitmap.createBitmap(width,
                height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output_bitmap);
        np_drawable.draw(canvas);
        if(null != bitmap){
            bitmap.recycle();
        }
        return output_bitmap;
    }
}
