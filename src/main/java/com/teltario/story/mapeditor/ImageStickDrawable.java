package com.teltario.story.mapeditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * {@link Drawable} that draws an image thumbnail inside a padded frame
 * background, with a stick below the frame at its horizontal center.
 * 
 * @see {@link BaiduStickOverlay}.
 */
public class ImageStickDrawable extends Drawable {

    private final Bitmap mImage;

    private final Drawable mStick;

    /** Frame graphic drawn behind the image. */
    private Drawable mBackground;

    /**
     * Padding of the frame drawable. The image is drawn inset by it, and the frame size is image
     * size plus padding.
     */
    private final Rect mBackgroundPadding;

    public ImageStickDrawable(Drawable back, Bitmap image, Drawable stick) {
        mImage = image;
        mStick = stick;
        /* Stick is drawn at its intrinsic size. */
        mStick.setBounds(0, 0, mStick.getIntrinsicWidth(),
                mStick.getIntrinsicHeight());

        mBackground = back;
        mBackgroundPadding = new Rect();
        mBackground.getPadding(mBackgroundPadding);
    }

    @Override
    public void draw(Canvas canvas) {

        Rect bounds = getBounds();
        /* The origin of this Drawable is at left-top corner. */
        canvas.translate(bounds.left, bounds.top);

        // The frame size is the image plus padding. For example, a 100x80 image with 5 px padding
        // on every side gives a 110x90 frame.
        mBackground.setBounds(0, 0, mImage.getWidth()
                + mBackgroundPadding.left + mBackgroundPadding.right,
                mImage.getHeight() + mBackgroundPadding.top
                        + mBackgroundPadding.bottom);
        mBackground.draw(canvas);

        canvas.drawBitmap(mImage, mBackgroundPadding.left,
                mBackgroundPadding.top, null);

        /* Stick hangs below the frame at its horizontal center. */
        Rect backgroundBounds = mBackground.copyBounds();
        // The horizontal shift centers the stick under the frame, and the vertical shift puts its
        // top at the frame's bottom edge. With a 110 px frame and a 20 px stick, x is 55 - 10 =
        // 45.
        canvas.translate(backgroundBounds.width() / 2
                - mStick.getIntrinsicWidth() / 2, backgroundBounds.height());
        mStick.draw(canvas);
    }

    @Override
    public int getIntrinsicWidth() {
        return mImage.getWidth() + mBackgroundPadding.left
                + mBackgroundPadding.right;
    }

    @Override
    public int getIntrinsicHeight() {
        // Height stacks the padded frame and the stick. It must agree with draw(), since callers
        // size their bitmap from it.
        return mImage.getHeight() + mStick.getIntrinsicHeight()
                + mBackgroundPadding.top + mBackgroundPadding.bottom;
    }

    @Override
    public void setAlpha(int alpha) {
        // do nothing
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // do nothing
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

}
