/*
 * Builds a page's drag shadow once, in the constructor, as one ARGB_4444 bitmap. It holds a
 * snapshot of the dragged view, the page drawable below it and a row of thumbnails, one per item.
 * Text components are rendered through an off-screen TextView. Other components are decoded from
 * their file path, first sampled down by the image bounds, then rotated and center-cropped.
 * onDrawShadow only paints that prepared bitmap, and onProvideShadowMetrics reports its size with
 * a touch point scaled by 1.1.
 */
package com.teltario.story.arrange;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.teltario.story.R;
import com.teltario.story.cache.BitmapWorkerTask;
import com.teltario.story.provider.StoryContentManager;
import com.teltario.story.storyeditor.ComponentInfoWrapper;

import java.io.File;
import java.util.ArrayList;

/**
 * Drag shadow builder of Page
 *
 */
public class PageDragBuilder extends View.DragShadowBuilder {

    /**
     * Used only to scale the touch point; the shadow bitmap itself is not scaled.
     */
    private final float factor = 1.1f;
    /**
     * Composed shadow image, filled by the constructor and painted by onDrawShadow.
     */
    Bitmap bmp = null;
    int mViewWidth = 0;
    int mViewHeight = 0;
    /**
     * Fallback thumbnail, used when an image file is missing or cannot be decoded.
     */
    Bitmap mErrorBitmap = null;
    private final Point mTouchPoint;

    public PageDragBuilder(View view, Point touchPoint, ArrayList<PageGroupItem> mPageGroupItem, int mIconWidth, int mIconHeight, LruCache<Long, Bitmap> mLruCache) {
        super(view);
        Bitmap bitTemp;
        mTouchPoint = touchPoint;
        int intImageOffset = 15;
        Bitmap page_bit = BitmapFactory.decodeResource(view.getContext().getResources(), R.drawable.arrange_page);
        // Example: view height 200, icon height 80 and page drawable height 40 give
        // 200+80+15+40+10 = 345.
        mViewHeight = view.getHeight()+mIconHeight+15;
        if(page_bit != null){
            mViewHeight = mViewHeight+page_bit.getHeight()+10;
        }
        // Each thumbnail cell is the icon width plus 25 wide, with room for one cell more than the
        // item count; icon width 100 and 3 items give 125*4 = 500.
        mViewWidth = (mIconWidth+25);
        mViewWidth = mViewWidth*(mPageGroupItem.size()+1);
        //complete the bitmap when the images in the page can't get the thumbnail
        mErrorBitmap = BitmapFactory.decodeResource(view.getContext().getResources(), R.drawable.pick_photo_broken);
        bmp = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_4444);
        Canvas mCanvas = new Canvas(bmp);
        // The cache is turned on only to take the snapshot and turned off again after it is drawn.
        view.setDrawingCacheEnabled(true);
        bitTemp = view.getDrawingCache();
        if(bitTemp!=null){
            mCanvas.drawBitmap(bitTemp, 5, 5, null);
        }
        if(page_bit != null)
            mCanvas.drawBitmap(page_bit, 5, (bitTemp != null ? bitTemp.getHeight() : view.getHeight())+5, null);
        view.setDrawingCacheEnabled(false);
        for(int i = 0; i < mPageGroupItem.size(); i++){
            Bitmap bitmap;
            // type 3 is a text component
            if(mPageGroupItem.get(i).getComponentModel().getType() == StoryContentManager.ComponentModel.TYPE_TEXT){
                bitmap = getTextView(view.getContext(), mPageGroupItem.get(i), mIconWidth, mIconHeight);
            }else{
                // Returns null for a null, empty or missing path, and the error bitmap takes its
                // place.
                bitmap = BitmapWorkerTask(mPageGroupItem.get(i).getComponentModel().getPath(), BitmapWorkerTask.SizeType.CROP_EXICTLY, mPageGroupItem.get(i).getImageOrientation(), mIconWidth, mIconHeight, mErrorBitmap);
                if(bitmap == null)
                    bitmap = mErrorBitmap;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Each axis is scaled on its own so every thumbnail becomes exactly icon size, which
            // can change its aspect ratio; a 200x100 bitmap with icon 100x80 scales by 0.5 and
            // 0.8.
            float scaleWidth = ((float)mIconWidth/width);
            float scaleHeight = ((float)mIconHeight/height);
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
            if(bitmap == null)
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, mIconWidth, mIconHeight);
            if(page_bit != null)
                mCanvas.drawBitmap(bitmap, intImageOffset, (view.getHeight()+page_bit.getHeight()+20), null);
            else
                mCanvas.drawBitmap(bitmap, intImageOffset, view.getHeight()+10, null);
            // Moves right by one cell width, starting at 15.
            intImageOffset = intImageOffset+25+mIconWidth;
        }
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        // The bitmap is drawn as prepared, so its size must match the metrics reported below.
        canvas.drawBitmap(bmp, 0, 0, new Paint());
    }

    @Override
    public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {

        // The size is reported unscaled while the touch point is scaled; a touch at (50,20)
        // becomes (55,22).
        shadowSize.set(mViewWidth, mViewHeight);
        shadowTouchPoint.set((int)(mTouchPoint.x*factor), (int)(mTouchPoint.y*factor));
    }

    /**
     * Renders a text component off-screen into a bitmap of exactly IconWidth by IconHeight, with
     * the block text styling read from resources.
     */
    private Bitmap getTextView(Context mContext, PageGroupItem mItem, int IconWidth, int IconHeight){
        int mTextSize = (int)mContext.getResources().getDimension(R.dimen.arrange_grid_view_item_text_component_text_size);
        int mTextColor = mContext.getResources().getColor(R.color.blcok_text_color);

        int mLineSpacing = (int)mContext.getResources().getDimension(R.dimen.blcok_text_line_spacing);
        int mPadding = (int)mContext.getResources().getDimension(R.dimen.blcok_text_padding_vertical);
        TextView text = new TextView(mContext);
        text.setGravity(new ComponentInfoWrapper(mItem.getComponentModel()).getTextGravity());
        text.setText(new ComponentInfoWrapper(mItem.getComponentModel()).getTextString());
        // The dimension is applied as raw pixels.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        text.setTextColor(mTextColor);
        text.setLineSpacing(mLineSpacing, 1.0f);
        text.setPadding(mPadding, mPadding, mPadding, mPadding);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setDrawingCacheEnabled(true);
        // Measuring and laying out must come before reading the drawing cache; otherwise the view
        // has zero size and no cache.
        text.measure(View.MeasureSpec.makeMeasureSpec(IconWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(IconHeight, View.MeasureSpec.EXACTLY));
        text.layout(0, 0, text.getMeasuredWidth(), text.getMeasuredHeight());

        // The cache is copied into a bitmap of its own, so the result does not depend on the
        // TextView.
        Bitmap mBitmap =  Bitmap.createBitmap(text.getMeasuredWidth(), text.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(mBitmap);
        mCanvas.drawBitmap(text.getDrawingCache(), 0f, 0f, null);
        return mBitmap;
    }

    /**
     * Returns null when the path is null, empty or names no file. For an existing file that cannot
     * be decoded it returns ErrorBitmap. Otherwise it returns the decoded bitmap, rotated by
     * Orientation and sized by Type.
     */
    private Bitmap BitmapWorkerTask(String mPath, BitmapWorkerTask.SizeType Type, int Orientation, int desireWidth, int desireHeight, Bitmap ErrorBitmap) {
        // decode image and calculate the closest sample size
        Bitmap mResultBitmap = null;
        if(mPath != null && (mPath == null|| !"".equals(mPath))){
            File mFile = new File(mPath);
            if(!mFile.exists()){
                return null;
            }
            Bitmap mOriginalBitmap = null;
            if(mPath != null)
                mOriginalBitmap = decodeSampledBitmapFromFile(mPath, desireWidth, desireHeight);
            // rotate by orientation
            if(mOriginalBitmap != null && Orientation != 0){
                Matrix matrix= new Matrix();
                matrix.postRotate(Orientation);
                // Passing true filters the rotated pixels; the width and height swap for 90 and
                // 270 degrees.
                mOriginalBitmap = Bitmap.createBitmap(mOriginalBitmap, 0, 0, mOriginalBitmap.getWidth(), mOriginalBitmap.getHeight(), matrix, true);
            }
            if (mOriginalBitmap != null) {
                if (BitmapWorkerTask.SizeType.CROP_EXICTLY == Type) {
                    // crop the center and resize to desire size
                    mResultBitmap = ThumbnailUtils.extractThumbnail(mOriginalBitmap, desireWidth, desireHeight);
                } else if (BitmapWorkerTask.SizeType.MAXIMUM_SIZE == Type) {
                    // calculate scale factor, make sure the direction of each size is consistent
                    boolean isBitmapLandscape = mOriginalBitmap.getWidth() > mOriginalBitmap.getHeight();
                    boolean isDesireSizeLandscape = desireWidth > desireHeight;

                    float scaleFactor;
                    if (isBitmapLandscape == isDesireSizeLandscape) {
                        // Example: 1000x500 into 400x300 gives ratios 500/300 = 1.67 and 1000/400
                        // = 2.5, so 2.5 is used and the result is 400x200, which fits both sides.
                        float ratioX = ((float)mOriginalBitmap.getHeight())/desireHeight;
                        float ratioY = ((float)mOriginalBitmap.getWidth())/desireWidth;

                        // the scale factor we want is the one that is bigger then desire size
                        scaleFactor = Math.max(ratioX, ratioY);
                    } else {
                        // When the orientations differ, the long side is fitted to the short
                        // desired side; 500x1000 into 400x300 gives 1000/300 = 3.33 and a result
                        // of 150x300.
                        scaleFactor = (float)Math.max(mOriginalBitmap.getHeight(), mOriginalBitmap.getWidth())/Math.min(desireWidth, desireHeight);
                    }

                    mResultBitmap = Bitmap.createScaledBitmap(mOriginalBitmap, (int)(mOriginalBitmap.getWidth()/scaleFactor), (int)(mOriginalBitmap.getHeight()/scaleFactor), true);
                } else {
                    mResultBitmap = mOriginalBitmap;
                }
            }
            // If we can't get the corresponding true image for some reason(e.g. image file is corrupt,...),
            // set the ErrorBitmap as the result.
            if (mResultBitmap == null) {
                mResultBitmap = ErrorBitmap;
            }
        }
        return mResultBitmap;
    }

    /**
     * The first pass reads only the image bounds, which sets the sample size before any pixels are
     * loaded.
     */
    private static Bitmap decodeSampledBitmapFromFile(String filePath, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Uses the rounded ratio of the image's shorter side to the matching requested side. Example:
     * 4000x3000 with request 100x80 gives round(3000/80) = 38. A result below 1 is treated by
     * BitmapFactory as 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }
        return inSampleSize;
    }
}
