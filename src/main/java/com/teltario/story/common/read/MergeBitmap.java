/*
 * Renders one story page into a single bitmap and splits it across the two halves of a page-curl
 * spread. loadBitmap starts a BitmapWorkerTask and attaches it to both meshes through an
 * AsyncDrawable. That task calls getMergeBitmap, which paints every block (images, text,
 * placeholders) onto a white canvas scaled by a ratio, then cuts the result into left and right
 * mesh bitmaps. Image blocks are decoded by DecodeTask on a static pool of three threads, but
 * getMergeBitmap waits on each future, so blocks are still decoded one at a time in order. The
 * placeholder drawables and the pool are static and shared by every instance, created on first
 * construction.
 */
package com.teltario.story.common.read;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.teltario.story.HtmlEditText.fontSizeList;
import com.teltario.story.R;
import com.teltario.story.curl.CurlActivity;
import com.teltario.story.curl.CurlMesh;
import com.teltario.story.curl.CurlView;
import com.teltario.story.provider.StoryContentManager.ComponentModel;
import com.teltario.story.provider.StoryContentManager.PageModel;
import com.teltario.story.storyeditor.ComponentInfoWrapper;
import com.teltario.story.storyeditor.DecodeImageHelper;
import com.teltario.story.util.AutoFillUtils;
import com.teltario.story.util.BitmapUtils;
import com.teltario.story.util.Utility;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MergeBitmap {

    public static final String BLOCK_TYPE = "blockType";
    public static final String FILE_PATH = "filePath";

    /**
     * View asked to redraw once a worker task has set both mesh bitmaps; the single-argument
     * constructor leaves it null.
     */
    CurlView mCV;
    /**
     * Static placeholder drawn in requestThumbnail mode when a block yields no bitmap; loaded once
     * and shared by every instance.
     */
    public static Drawable loading = null;
    public static Drawable crash = null;
    public ArrayList<PageModel> mAllPageInfo;
    private OnLoadGoodBitmapListener onLoadGoodBitmapListener = null;

    /**
     * Static pool of three threads created by the first initResources call; getMergeBitmap submits
     * each DecodeTask here.
     */
    static ExecutorService exe = null;

    int TASK_NULL = 0;
    int TASK_PROCESSING = 1;

    Context mContext;

    /**
     * Leaves mCV and mAllPageInfo null; the loadBitmap path calls mCV.requestRender, so it needs
     * the four-argument constructor.
     */
    public MergeBitmap(Context context) {
        mContext = context;
        initResources();

    }

    public MergeBitmap(Context context, CurlView cv, int pageSize,
            ArrayList<PageModel> allPageInfo) {
        mCV = cv;
        mContext = context;
        initResources();
        mAllPageInfo = allPageInfo;
        new fontSizeList(mContext);
    }

    /**
     * Creates the shared statics only when still null, so later instances reuse them. Both
     * drawables come from the application context's resources. Constructors call this first
     * because getMergeBitmap relies on exe and loading.
     */
    public void initResources() {
        if (loading == null) {
            loading = mContext.getApplicationContext().getResources()
                    .getDrawable(R.drawable.pick_photo_default);
        }
        if (crash == null) {
            crash = mContext.getApplicationContext().getResources()
                    .getDrawable(R.drawable.pick_photo_broken_default);
        }
        if (exe == null) {
            exe = Executors.newScheduledThreadPool(3);        
        }
		
    }

    /**
     * Both meshes get the same AsyncDrawable, so either mesh leads back to this task. The link is
     * set before execute so the identity check inside doInBackground sees this task as the current
     * one. componentInfo becomes the single varargs argument.
     */
    public void loadBitmap(ArrayList<ComponentModel> componentInfo,
            CurlMesh meshLeft, CurlMesh meshRight, int width, int height,
            int index, int templateNumber) {
        BitmapWorkerTask task = new BitmapWorkerTask(meshLeft, meshRight,
                width, height, index, templateNumber);
        AsyncDrawable asyncDrawable = new AsyncDrawable(
                mContext.getResources(), task);
        meshLeft.setAsyncDrawable(asyncDrawable);
        meshRight.setAsyncDrawable(asyncDrawable);
        task.execute(componentInfo);

    }

    /**
     * Looks only at the given mesh's drawable and interrupts its task with cancel(true) if one is
     * found. The result is always true.
     */
    public static boolean cancelPotentialWork(CurlMesh mesh) {

        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(mesh);

        if (bitmapWorkerTask != null) {
            Log.e("circle", "***************cancel task********************");
            bitmapWorkerTask.cancel(true);
        }

        return true;

    }

    /**
     * Returns null when the mesh is null, when its drawable is not an AsyncDrawable, or when the
     * task has already been garbage-collected.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(CurlMesh mesh) {

        if (mesh != null) {
            final Drawable drawable = mesh.getAsyncDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }

        return null;
    }

    /**
     * Empty bitmap drawable whose role is to carry a weak reference to its task, so a mesh holding
     * it does not keep the task alive.
     */
    static class AsyncDrawable extends BitmapDrawable {

        private final WeakReference bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, BitmapWorkerTask bitmapWorkerTask) {
            super(res);
            bitmapWorkerTaskReference = new WeakReference(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return (BitmapWorkerTask) bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Holds weak references to both meshes plus the target half-page size and page index. All work
     * and all mesh updates happen in doInBackground.
     */
    class BitmapWorkerTask extends
            AsyncTask<ArrayList<ComponentModel>, Void, Bitmap> {
        private final WeakReference imageViewReferenceLeft;
        private final WeakReference imageViewReferenceRight;
        private ArrayList<ComponentModel> data = null;
        int mWidth;
        int mHeight;
        int mIndex;

        int mTemplateNumber;

        public BitmapWorkerTask(CurlMesh meshLeft, CurlMesh meshRight,
                int width, int height, int index, int templateNumber) {
            imageViewReferenceLeft = new WeakReference(meshLeft);
            imageViewReferenceRight = new WeakReference(meshRight);
            mWidth = width;
            mHeight = height;
            mIndex = index;
            mTemplateNumber = templateNumber;
        }

        // Build the merged page bitmap in background and split it onto both meshes.
        @Override
        protected Bitmap doInBackground(ArrayList<ComponentModel>... params) {
            Log.d("circle", "****************start task****************");
            if (onLoadGoodBitmapListener != null)
                onLoadGoodBitmapListener.OnLoadGoodBitmapStart();
            // Raises the worker thread to urgent-audio priority for the whole merge.
            android.os.Process
                    .setThreadPriority(android.os.Process.myTid(),
                            android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            // Only the first varargs element is read.
            data = params[0];
            
            // The page size is padded by one gap on each side before being fitted to the screen,
            // e.g. an 800x600 page with a gap of 10 becomes 820x620.
            int gap = (int) mContext.getResources().getDimension(
                    R.dimen.gap_width);
            int[] info = new ReadCommonFunction(mContext)
            .getRequiredWidthAndHeightWithNoGap(data,
                    mTemplateNumber);
            float sepRatio = Utility.calculateRatio(info[0]+gap*2, info[1]+gap*2, 
                    mContext.getResources().getDisplayMetrics().widthPixels, mContext.getResources().getDisplayMetrics().heightPixels); 
            Bitmap bitmap = getMergeBitmap(data, mTemplateNumber, sepRatio,
                    false, false);

            // Cancellation is checked only after the full merge has finished; a cancelled task
            // discards its bitmap and touches no mesh.
            if (isCancelled()) {
                bitmap = null;

            }
            if (imageViewReferenceLeft != null
                    && imageViewReferenceRight != null && bitmap != null) {
                final CurlMesh meshLeft = (CurlMesh) imageViewReferenceLeft
                        .get();
                final CurlMesh meshRight = (CurlMesh) imageViewReferenceRight
                        .get();
                // Another loadBitmap call may have attached a newer task to the mesh. Only the
                // task still attached writes results, so a stale task cannot overwrite a newer
                // page.
                final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(meshLeft);
                if (this == bitmapWorkerTask && meshLeft != null
                        && meshRight != null) {
                    // Diagnostic only; the cropping below clamps the sizes either way.
                    if (mWidth > bitmap.getWidth() || mHeight > bitmap.getHeight()
                            || mWidth > bitmap.getWidth()/2) {
                        Log.e("circle", "mWidth:"+mWidth +" mHeight:"+mHeight + " bitmapWidth:"+bitmap.getWidth() +" bitmapHeight:"+bitmap.getHeight());
                    }

                    // Left half starts at x 0, with width min(mWidth, bitmapWidth/2) and height
                    // min(mHeight, bitmapHeight). With a 1640-wide bitmap and mWidth 900, the half
                    // is 820.
                    meshLeft.setBitmap(Bitmap.createBitmap(bitmap, 0, 0,
                            mWidth < bitmap.getWidth() / 2 ? mWidth
                                    : bitmap.getWidth() / 2,
                            mHeight < bitmap.getHeight() ? mHeight : bitmap
                                    .getHeight()));
                    // Right half starts where the left one ends. With the 1640 example it covers
                    // 820..1640; with mWidth 700 it covers 700..1400. Afterwards the full bitmap
                    // is stored at slot mIndex/2 of the activity's arrays with status 2, so
                    // indexes 4 and 5 share slot 2. mContext must be a CurlActivity.
                    meshRight.setBitmap(Bitmap.createBitmap(
                            bitmap,
                            mWidth < bitmap.getWidth() / 2 ? mWidth
                                    : bitmap.getWidth() / 2,
                            0,
                            mWidth < bitmap.getWidth() / 2 ? mWidth
                                    : bitmap.getWidth() / 2,
                            mHeight < bitmap.getHeight() ? mHeight : bitmap
                                    .getHeight()));
                    ((CurlActivity) mContext).mergeBitmapArray[mIndex / 2] = bitmap;
                    ((CurlActivity) mContext).statusArray[mIndex / 2] = 2;
                    // The render request is skipped if cancellation arrived after the meshes were
                    // set.
                    if (!this.isCancelled()) {
                        mCV.requestRender();
                    }
                }
            }
            // Reached on every path, including cancelled or null results, so each start callback
            // is paired with an end callback.
            if (onLoadGoodBitmapListener != null)
                onLoadGoodBitmapListener.OnLoadGoodBitmapEnd();
            Log.d("circle", "****************end task****************");

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

        }

    }

    /**
     * Two-pass decode: the first pass reads only the bounds to pick a sample size, the second
     * decodes. Returns null if the file cannot be decoded.
     */
    public static Bitmap getResizeImageFromSource(String filePath,
            int destWidth, int destHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final Options options = new Options();
        Bitmap resizeBitmap = null;
        // Calculate inSampleSize
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = calculateInSampleSize(options, destWidth,
                destHeight);
        options.inJustDecodeBounds = false;

        resizeBitmap = BitmapFactory.decodeFile(filePath, options);
        return resizeBitmap;
    }

    /**
     * Returns 1 when both dimensions fit the request. Otherwise it rounds the ratio of the shorter
     * side to its requested size, e.g. 4000x3000 requested at 1000x1000 gives round(3000/1000) =
     * 3.
     */
    public static int calculateInSampleSize(Options options, int reqWidth,
            int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and
            // width
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * Uses the internal cache only when external storage is not mounted and is removable; in every
     * other case it uses the external cache directory.
     */
    public static File getCacheDir(Context context, String uniqueName) {
        // Check if media is mounted or storage is built-in, if so, try and use
        // external cache dir
        // otherwise use internal cache dir
        final String cachePath = !"mounted".equals(Environment.getExternalStorageState())
                && Environment.isExternalStorageRemovable() ? context
                .getCacheDir().getPath() : context.getExternalCacheDir()
                .getPath();
        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Canvas size comes from ReadCommonFunction's unscaled page size times ratio, plus a scaled
     * gap. Each block is decoded or rendered, cropped or fitted to its rectangle, drawn, then
     * recycled. Non-text blocks also get a border.
     */
    public Bitmap getMergeBitmap(ArrayList<ComponentModel> componentInfo,
            int templateNumber, float ratio, boolean requestThumbnail,
            boolean useForThumbnail) {

        ArrayList<Rect> roundRect = new ArrayList<Rect>();
        ArrayList<ComponentModel> blockInfo;
        Bitmap tempBitmap = null;
        Log.e("circle", "ratio:" + ratio);

        ReadCommonFunction rcf = new ReadCommonFunction(mContext);       
        float twoScaleGap = rcf.getTwoScaleGap(ratio);
        int[] info = rcf.getRequiredWidthAndHeightWithNoGap(componentInfo,
                templateNumber);
        // Example: an 800x600 page with ratio 1.5 and twoScaleGap 20 yields a 1220x920 canvas.
        int scaleWidth = (int) (info[0] * ratio + twoScaleGap);
        int scaleHeight = (int) (info[1] * ratio + twoScaleGap);

        Bitmap b = Bitmap.createBitmap(scaleWidth, scaleHeight,
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint paint = new Paint();

        c.drawColor(Color.WHITE);

        // A null block list leaves a plain white canvas with no borders.
        blockInfo = rcf.loadBlockInfo(componentInfo, templateNumber);
        if (blockInfo != null) {
            for (int i = 0; i < blockInfo.size(); i++) {
                tempBitmap = null;
                int blockType = blockInfo.get(i).getType();                
                ComponentInfoWrapper ciw = new ComponentInfoWrapper(blockInfo.get(i).getInfo());                
                // Half the gap shifts every block inward. Example: posX 100, ratio 1.5,
                // twoScaleGap 20 gives left 160; a width of 200 then gives right 460.
                int left = (int) (ciw.getPosX() * ratio + twoScaleGap / 2f);
                int top = (int) (ciw.getPosY() * ratio + twoScaleGap / 2f);
                int right = left + (int) (blockInfo.get(i).getWidth() * ratio);
                int bottom = top + (int) (blockInfo.get(i).getHeight() * ratio);
                
                
                //get bitmap for the block.
                switch (blockType) {
                // Types 1 and 2 are image files, type 3 is text, and any other type falls through
                // to the placeholder.
                case 1:
                case 2: {

                    String filePath = componentInfo.get(i).getPath();
                    Rect rect;
                    // The decode target for sampling differs by type: type 2 uses the file's own
                    // full bounds, type 1 uses the on-page rectangle size.
                    if (blockType == 2) {
                        Options o = new Options();
                        o.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(filePath, o);
                        rect = new Rect(0, 0, o.outWidth, o.outHeight);
                    } else {

                        rect = new Rect(0, 0, right - left, bottom - top);
                    }

                    // future.get blocks until the decode is done. An interruption or a decode
                    // exception leaves tempBitmap null, which selects the placeholder below.
                    if (new File(filePath).exists() == true) {

                        Future<Bitmap> future = exe
                                .submit(new DecodeTask(filePath, rect,
                                        requestThumbnail, useForThumbnail));
                        try {
                            tempBitmap = future.get();
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        } catch (ExecutionException e1) {
                            e1.printStackTrace();
                        }

                    } else {
                        // When the file is missing in thumbnail mode, this draws a grey box one
                        // pixel smaller than the block with the broken icon centred. Otherwise
                        // tempBitmap stays null and the placeholder below takes over.
                        if (useForThumbnail == true) {
                            int width = (right - left) - 1;
                            int height = (bottom - top) - 1;
                            tempBitmap = Bitmap.createBitmap(width, height,
                                    Bitmap.Config.ARGB_8888);
                            Canvas thumbCanvas = new Canvas(tempBitmap);
                            thumbCanvas.drawColor(0xffd7d7d7);
                            Bitmap bitmap = BitmapFactory.decodeResource(
                                    mContext.getResources(),
                                    R.drawable.photo_picker_broken_thumbnail_default);
                            bitmap = Bitmap.createScaledBitmap(bitmap,
                                    bitmap.getWidth(), bitmap.getHeight(),
                                    false);

                            thumbCanvas.drawBitmap(bitmap, width / 2
                                    - bitmap.getWidth() / 2, height / 2
                                    - bitmap.getHeight() / 2, null);
                            bitmap.recycle();
                        } else {
                            tempBitmap = null;
                        }

                    }
                    break;
                }
                case 3: {
                    // Text size, line spacing and padding are scaled by the same ratio as the
                    // layout, so text keeps its proportion to the block.
                    int blockTextSize = (int) (mContext.getResources()
                            .getDimension(R.dimen.blcok_text_size) * ratio);
                    int blockTextColor = mContext.getResources().getColor(
                            R.color.blcok_text_color);
                    int blockTextLineSpacing = (int) (mContext.getResources()
                            .getDimension(R.dimen.blcok_text_line_spacing) * ratio);
                    int blockTextPaddingVertical = (int) (mContext
                            .getResources().getDimension(
                                    R.dimen.blcok_text_padding_vertical) * ratio);
                    TextView text = new TextView(mContext);                                       
                    text.setGravity(ciw.getTextGravity());                    
                    text.setText(ciw.getTextString());
                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, blockTextSize);
                    text.setTextColor(blockTextColor);
                    text.setLineSpacing(blockTextLineSpacing, 1);
                    text.setPadding(blockTextPaddingVertical,
                            blockTextPaddingVertical, blockTextPaddingVertical,
                            blockTextPaddingVertical);
                    // The line limit uses the line height from the text size and spacing set
                    // above, e.g. a 300-pixel block with 40-pixel lines allows 7 lines, and the
                    // end is ellipsized beyond that.
                    int textMaxLine = (bottom - top) / text.getLineHeight();
                    text.setMaxLines(textMaxLine);
                    text.setEllipsize(TextUtils.TruncateAt.END);
                    // The drawing cache is what gets copied into the block bitmap once the view
                    // has been measured to exactly the block size and laid out.
                    text.setDrawingCacheEnabled(true);

                    int widthSpec = MeasureSpec.makeMeasureSpec(
                            (right - left), MeasureSpec.EXACTLY);
                    int heightSpec = MeasureSpec.makeMeasureSpec(
                            (bottom - top), MeasureSpec.EXACTLY);
                    text.measure(widthSpec, heightSpec);
                    text.layout(0, 0, text.getMeasuredWidth(), text.getMeasuredHeight());
                    tempBitmap = Bitmap.createBitmap(text.getMeasuredWidth(), text.getMeasuredHeight(),
                            Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(tempBitmap);
                    // When no cache is produced, the text bitmap stays transparent.
                    if (text.getDrawingCache() != null) {
                        canvas.drawBitmap(text.getDrawingCache(), 0, 0,
                                null);
                    }
                    break;
                }
                default: {
                    tempBitmap = null;
                    break;
                }
                }

                Rect r = new Rect(left, top, right, bottom);

                roundRect.add(r);

                // No bitmap means a placeholder. Thumbnail mode gets a grey box with the loading
                // drawable stretched to the block. Otherwise BitmapUtils builds a crash bitmap
                // 10*ratio smaller than the block with an icon size of 30*ratio; at ratio 1.5 a
                // 300x200 block gives 285x185 and 45.
                if (tempBitmap == null) {
                    if (requestThumbnail)                         
                    {
                        Rect rect = new Rect(0, 0, right - left, bottom - top);
                        tempBitmap = Bitmap.createBitmap(rect.width(),
                                rect.height(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(tempBitmap);
                        canvas.drawColor(0xffd7d7d7);
                        loading.setBounds(rect);
                        loading.draw(canvas);
                    } else {
                        tempBitmap = BitmapUtils.createCrashBitmap(
                                (int) (r.width() - 10 * ratio),
                                (int) (r.height() - 10 * ratio),
                                (int) (30 * ratio), mContext);
                    
                    }

                } else {
                    float transX, transY, scale;
                    transX = componentInfo.get(i).getTranslateX();
                    transY = componentInfo.get(i).getTranslateY();
                    scale = componentInfo.get(i).getScale();
                    // Float.MIN_NORMAL in all three fields marks a block with no stored pan or
                    // zoom; such images are fitted to the rectangle by BitmapUtils.cropBitmap.
                    if (scale == Float.MIN_NORMAL
                            && transX == Float.MIN_NORMAL
                            && transY == Float.MIN_NORMAL) {
                        tempBitmap = BitmapUtils.cropBitmap(r, tempBitmap);

                    } else {
                        // A missing scale alone counts as 1 so the stored offsets still apply.
                        if (scale == Float.MIN_NORMAL)
                            scale = (float) 1;
                        
                        // Reads the raw file bounds. If the decoded bitmap's orientation differs
                        // from the file's, as after a 90-degree rotation in DecodeTask, width and
                        // height are swapped to match the bitmap.
                        Options options = new Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(componentInfo.get(i)
                                .getPath(), options);
                        if ((tempBitmap.getWidth() > tempBitmap.getHeight() && options.outWidth > options.outHeight)
                                || (tempBitmap.getWidth() <= tempBitmap.getHeight() && options.outWidth <= options.outHeight)) {
                            // do nothing

                        } else {
                            int tempWidth = options.outWidth;                              
                            options.outWidth = options.outHeight;                            
                            options.outHeight = tempWidth;

                        }
                        
                        // Type 2 images were decoded from their full bounds, so they keep a sample
                        // size of 1; other blocks take the sample size DecodeImageHelper reports
                        // for their path.
                        int mSampleSize = 1;
                        if (blockType != 2)
                            mSampleSize = DecodeImageHelper
                            .getDesiredSampleSize(blockInfo.get(i).getPath());

                        // Height of the image at its stored zoom, measured in decoded pixels. A
                        // zero value is raised to 1 so the division below never has a zero
                        // divisor.
                        float originMappingHeight = (options.outHeight * scale / mSampleSize);

                        if (0 == originMappingHeight)
                            originMappingHeight = 1;                        

                        // Converts stored block units into pixels of tempBitmap. Example:
                        // outHeight 3000, scale 0.5 and sample 2 give 750; a 375-high bitmap gives
                        // proportion 0.5, so a 400x300 block becomes 200x150 and transX -100
                        // becomes -50.
                        float proportion = (tempBitmap.getHeight() / originMappingHeight);                        
                        int newWidth = (int) (blockInfo.get(i).getWidth() * proportion);
                        int newHeight = (int) (blockInfo.get(i).getHeight() * proportion);
                        int newTransX = (int) (transX * proportion);
                        int newTranY = (int) (transY * proportion);

                        Log.e("circle", "origin: transX:" + transX
                                + " transY:" + transY + " width:"
                                + blockInfo.get(i).getWidth()+ " height:"
                                + blockInfo.get(i).getHeight() + " o1.outheight:"
                                + options.outHeight + " requestThumbnail"+requestThumbnail);
                        Log.e("circle", "transform: transX:" + newTransX
                                + " transY:" + newTranY + " width:" + newWidth
                                + " height:" + newHeight + " bitmapwidth:"
                                + tempBitmap.getWidth() + " bitmapheight:"
                                + tempBitmap.getHeight());

                        // Crop origins must lie inside the bitmap and not be negative. Offsets
                        // beyond the bitmap and positive offsets are reset to 0. Then width and
                        // height are trimmed so the crop ends inside, e.g. in a 300-wide bitmap,
                        // offset -150 with width 200 is trimmed to 150.
                        if (-newTransX > tempBitmap.getWidth()) {
                            newTransX = 0;
                        }

                        if (-newTranY > tempBitmap.getHeight()) {
                            newTranY = 0;
                        }

                        if (newTransX > 0)
                            newTransX = 0;
                        if (newTranY > 0)
                            newTranY = 0;

                        if (-newTransX + newWidth > tempBitmap.getWidth()) {

                            newWidth = tempBitmap.getWidth() - (-newTransX);
                        }
                        if (-newTranY + newHeight > tempBitmap.getHeight()) {

                            newHeight = tempBitmap.getHeight() - (-newTranY);
                        }   
                        Log.e("circle", "fixed: transX:" + newTransX
                                + " transY:" + newTranY + " width:" + newWidth
                                + " height:" + newHeight);

                        // Negated offsets become the crop origin, since stored translations are
                        // zero or negative shifts of the image.
                        tempBitmap = Bitmap.createBitmap(tempBitmap,
                                (-newTransX), (-newTranY), newWidth, newHeight);
                    }

                }

                // The crop is stretched into the block rectangle on the page canvas, then
                // recycled, so the block bitmap cannot be reused after this point.
                Drawable d = new BitmapDrawable(tempBitmap);
                d.setBounds(r);
                d.draw(c);
                tempBitmap.recycle();

                // Every block except text gets a one-pixel grey outline.
                if (blockType != 3) {
                    paint = new Paint();
                    paint.setStrokeWidth(1);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(0xFFBDBDBD);

                    c.drawRect(r, paint);
                }

            }

        }

        return b;
    }

    /**
     * Both callbacks are invoked from the worker thread inside doInBackground, not from the main
     * thread.
     */
    public interface OnLoadGoodBitmapListener {
        public void OnLoadGoodBitmapStart();

        public void OnLoadGoodBitmapEnd();

    }
    
    /**
     * Builds a grey bitmap of the given size with a fixed-width column of thin-font text placed a
     * margin in from the left or right edge. On the right side the first seven characters use
     * textSize and the rest dateSize, so name needs at least seven characters there.
     */
    public Bitmap createBackgroundBitmap(int width, int height, String name, boolean left)
    {        
        Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Thin.ttf");        
        int textSize = mContext.getResources().getDimensionPixelSize(R.dimen.background_text_size);
        int dateSize = mContext.getResources().getDimensionPixelSize(R.dimen.background_date_size);
        int textWidth = mContext.getResources().getDimensionPixelSize(R.dimen.background_textview_width);
        int margin = mContext.getResources().getDimensionPixelSize(R.dimen.background_margin);
        TextView textView = new TextView(mContext);
        if(left) {
            textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);   
        }
        else {
            textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);   
        }
        
        textView.setTextColor(0xff8c8c8c);        
        textView.setTypeface(tf);
        textView.setDrawingCacheEnabled(true);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        if (left)
            textView.setText(name);
        else {
            Spannable WordtoSpan = new SpannableString(name);
            WordtoSpan.setSpan(new AbsoluteSizeSpan(textSize), 0, 7,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            WordtoSpan.setSpan(new AbsoluteSizeSpan(dateSize), 7,
                    name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            textView.setText(WordtoSpan);
        }  
        
        // The text view is laid out at exactly textWidth by the full height, so centre-vertical
        // gravity centres the text on the page.
        int widthSpec = MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        textView.measure(widthSpec, heightSpec);
        textView.layout(0, 0, textView.getMeasuredWidth(),
                textView.getMeasuredHeight());              
        
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);        
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xffdedede);
        
        if (left) {
            canvas.drawBitmap(textView.getDrawingCache(), margin, 0,
                    null);
        } else {

            // Right-side text ends one margin before the edge, e.g. width 1000, margin 40 and
            // textWidth 300 put it at x 660.
            canvas.drawBitmap(textView.getDrawingCache(), width - margin
                    - textWidth, 0, null);
        }
        return bitmap;                   
    }
    
    /**
     * Set this before loadBitmap; the listener is read from the worker thread.
     */
    public void setOnLoadGoodBitmapListener(OnLoadGoodBitmapListener l) {
        this.onLoadGoodBitmapListener = l;
    }

    /**
     * Decodes the image at mPath, sampled toward mRect's size, and rotates it by the orientation
     * AutoFillUtils reports. A null result is possible when decoding fails.
     */
    public class DecodeTask implements Callable {
        boolean forThumb;
        Bitmap mBitmap;
        String mPath;
        boolean mDone = false;
        Rect mRect;
        boolean mRequestThumbnail;

        public DecodeTask(String path, Rect rect, boolean requestThumbnail,
                boolean forThumb) {
            mPath = path;
            mDone = false;
            mRect = rect;
            mRequestThumbnail = requestThumbnail;
            this.forThumb = forThumb;

        }

        @Override
        public Bitmap call() throws Exception {

            // Thumbnail requests prefer the EXIF-embedded thumbnail. Without one, the file is
            // decoded with sampling, and on failure with forThumb set, a grey box one pixel
            // smaller than mRect with the broken icon centred is returned.
            if (mRequestThumbnail) {
                final ExifInterface exif = new ExifInterface(mPath);
                if (exif.hasThumbnail()) {
                    final byte[] thumbByte = exif.getThumbnail();
                    mBitmap = BitmapFactory.decodeByteArray(
                            exif.getThumbnail(), 0, thumbByte.length);
                } else {
                    final Options o = new Options();
                    o.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(mPath, o);
                    o.inSampleSize = BitmapUtils.calculateInSampleSize(o,
                            mRect.width(), mRect.height());
                    o.inJustDecodeBounds = false;
                    mBitmap = BitmapFactory.decodeFile(mPath, o);

                    if (mBitmap == null
                            || ((mBitmap != null) && mBitmap.getWidth() <= 0)) {
                        if (forThumb) {
                            int width = mRect.width() - 1;
                            int height = mRect.height() - 1;
                            mBitmap = Bitmap.createBitmap(width, height,
                                    Bitmap.Config.ARGB_8888);
                            Canvas c = new Canvas(mBitmap);
                            c.drawColor(0xffd7d7d7);

                            Bitmap bitmap = null;
                            if (forThumb == true) {
                                bitmap = BitmapFactory
                                        .decodeResource(
                                                mContext.getResources(),
                                                R.drawable.photo_picker_broken_thumbnail_default);
                                if (bitmap != null)
                                    bitmap = Bitmap.createScaledBitmap(bitmap,
                                            bitmap.getWidth(),
                                            bitmap.getHeight(), false);
                            } else {
                                bitmap = BitmapFactory
                                        .decodeResource(
                                                mContext.getResources(),
                                                R.drawable.photo_picker_broken_default);
                                if (bitmap != null)
                                    bitmap = Bitmap.createScaledBitmap(bitmap,
                                            bitmap.getWidth() * 2 / 3,
                                            bitmap.getHeight() * 2 / 3, false);
                            }

                            if (bitmap != null)
                                c.drawBitmap(bitmap, width / 2
                                        - bitmap.getWidth() / 2, height / 2
                                        - bitmap.getHeight() / 2, null);
                            bitmap.recycle();
                        }
                    }
                }
            } else {

                // Full mode decodes with sampling only and leaves mBitmap null if the file cannot
                // be decoded.
                final Options o = new Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mPath, o);
                o.inSampleSize = BitmapUtils.calculateInSampleSize(o,
                        mRect.width(), mRect.height());
                o.inJustDecodeBounds = false;
                mBitmap = BitmapFactory.decodeFile(mPath, o);

            }
            // The second element of the result is used as a rotation in degrees, and 0 means none.
            // A rotation of 90 or 270 swaps the bitmap's width and height, which getMergeBitmap
            // accounts for by comparing orientations.
            long[] orientation = AutoFillUtils.convertPathToId(mContext, mPath);
            Log.d("circle", "orientation:"+orientation[1]);            
            if (mBitmap != null && orientation[1] != 0 ) {
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation[1]);
                // Rotation with filtering creates a new bitmap of the rotated size from the whole
                // decoded image.
                mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);                
            }
            
            return mBitmap;
        }

    }

}
