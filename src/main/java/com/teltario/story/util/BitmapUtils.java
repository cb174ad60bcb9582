package com.teltario.story.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.teltario.story.R;
import com.teltario.story.cache.BitmapWorkerTask;

public class BitmapUtils {

    /**
     * A grey tile of the given size with the broken-photo icon, iconSize square, in its centre.
     * Sizes below 1 become 1.
     */
    public static Bitmap createCrashBitmap(int width, int height, int iconSize, Context context) {
        width = Math.max(width, 1);
        height = Math.max(height, 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xffd7d7d7);
        if (iconSize > 0) {
            Drawable icon = context.getResources().getDrawable(R.drawable.pick_photo_broken_default);
            int left = (width - iconSize) / 2;
            int top = (height - iconSize) / 2;
            icon.setBounds(left, top, left + iconSize, top + iconSize);
            icon.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Crops the centre of src to the aspect ratio of rect.
     */
    public static Bitmap cropBitmap(Rect rect, Bitmap src) {
        if (rect.width() <= 0 || rect.height() <= 0) {
            return src;
        }
        int srcW = src.getWidth();
        int srcH = src.getHeight();
        int w = srcW;
        int h = (int) ((long) srcW * rect.height() / rect.width());
        if (h > srcH) {
            h = srcH;
            w = (int) ((long) srcH * rect.width() / rect.height());
        }
        w = Math.max(w, 1);
        h = Math.max(h, 1);
        return Bitmap.createBitmap(src, (srcW - w) / 2, (srcH - h) / 2, w, h);
    }

    /**
     * 1 when the source fits; otherwise its shorter side over the matching requested side.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        return BitmapWorkerTask.calculateInSampleSize(options, reqWidth, reqHeight);
    }
}
