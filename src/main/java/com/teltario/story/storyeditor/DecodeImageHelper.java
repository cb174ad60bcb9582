/*
 * Decodes images off the UI thread and hands each bitmap to a listener or straight to an
 * ImageView, caching results by file path. Each public decode call builds a DecodeImageTask for
 * one of three sources: a raw resource id, a file path or a MediaStore image id. It runs the task
 * on AsyncTask's thread pool and records it so cancelAllTasks can cancel it. File and MediaStore
 * tasks look up the path and rotation in MediaStore, pick a sample size with getDesiredSampleSize,
 * decode and rotate. They put the result into the LruCacheBitmap that every task of this helper
 * shares.
 */
package com.teltario.story.storyeditor;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import com.teltario.story.R;
import com.teltario.story.storyeditor.BlockBaseManager.BlkMapDesc;
import com.teltario.story.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DecodeImageHelper {

    private static final String TAG = "DecodeImageHelper";
    /**
     * Tasks stay here until cancelAllTasks clears the list.
     */
    private ArrayList<DecodeImageTask> mTaskList = new ArrayList<DecodeImageTask>();
    private static final int MB = 1024 * 1024;
    /**
     * The limit is in bytes rather than entries, through sizeOf: 40 * 1024 * 1024 = 41,943,040
     * bytes. An RGB_565 bitmap of 2000x1500 takes 6,000,000 bytes, so six such bitmaps fit before
     * the least recently used ones are dropped.
     */
    private LruCacheBitmap mCache = new LruCacheBitmap(40 * MB);

    @Deprecated
    public void decodeResourceImage(ImageView imgView, int resId, OnDecodeImageListener listener) {
        // Resource decodes always use BMP_inSampleSize and never read or write the cache; the int
        // id is widened to long here and cast back in the task.
        DecodeImageTask task = new DecodeImageTask(imgView,
                DecodeImageTask.TYPE_RESOURCE,
                resId,
                "",
                listener,
                mCache);
        // The shared pool runs decodes in parallel instead of AsyncTask's default serial executor,
        // so one slow file does not hold up the rest.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mTaskList.add(task);
    }

    /**
     * Passing false for bDownSampleImage decodes at full size and skips the cache lookup, but the
     * result is still put into the cache.
     */
    public void decodeImage(ImageView imgView, long imageId, OnDecodeImageListener listener, boolean bDownSampleImage) {
        DecodeImageTask task = new DecodeImageTask(imgView,
                DecodeImageTask.TYPE_MEDIA_URI,
                imageId,
                "",
                listener,
                mCache);
        task.enableDownSampleImage(bDownSampleImage);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mTaskList.add(task);
    }

    public void decodeImage(ImageView imgView, long imageId, OnDecodeImageListener listener) {
        // Downsampling by default also lets a cached bitmap be reused.
        decodeImage(imgView, imageId, listener, true);
    }

    public void decodeImage(ImageView imgView, String filePath,
            OnDecodeImageListener listener, boolean bDownSampleImage) {
        // The path is used directly as the cache key and for the orientation lookup; -1 fills the
        // unused id.
        DecodeImageTask task = new DecodeImageTask(imgView,
                DecodeImageTask.TYPE_FILEPATH,
                -1,
                filePath,
                listener,
                mCache);
        task.enableDownSampleImage(bDownSampleImage);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mTaskList.add(task);
    }

    public void decodeImage(ImageView imgView, String filePath, OnDecodeImageListener listener) {
        decodeImage(imgView, filePath, listener, true);
    }

    /**
     * With cancel(true) a running decode may be interrupted, and a cancelled AsyncTask gets
     * onCancelled instead of onPostExecute, so its view and listener are left untouched.
     */
    public void cancelAllTasks() {
        for (DecodeImageTask task : mTaskList) {
            task.cancel(true);
        }
        mTaskList.clear();
    }

    public void evictCache() {
        // Running tasks can still put new bitmaps after this.
        mCache.evictAll();
    }

    public Bitmap getBitmapOrNull(String imgPath) {
        Log.d(TAG, "mCache.size() = " + mCache.size());
        // Returns a bitmap only if an earlier decode cached it under this exact path; empty or
        // null paths return null without touching the cache, whose get rejects null keys.
        return TextUtils.isEmpty(imgPath) ? null : mCache.getBitmap(imgPath);
    }

    /**
     * Called on the UI thread with the bitmap, or with null when nothing was decoded; when a
     * listener is given, the task does not set the view itself.
     */
    public interface OnDecodeImageListener {
        public void onDecodeComplete(Bitmap bmp);
    }

    // MediaStore.Images.Media.EXTERNAL_CONTENT_URI, URI of external storage
    public static String getImagePathFromId(Context context, long imageId) {
        // Returns null when no row has this id; the cursor is closed on both branches.
        String imgPath = null;
        String[] proj = { MediaStore.Images.Media._ID,
                          MediaStore.Images.Media.DATA,
                          MediaStore.Images.Media.ORIENTATION };
        Cursor c = context.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
                proj,
                Images.Media._ID + "=?",
                new String[] { Long.toString(imageId) },
                null);
        if (c.moveToFirst()) {
            imgPath = c.getString(c.getColumnIndexOrThrow(Images.Media.DATA));
            c.close();
            c = null;
        } else {
            c.close();
        }
        return imgPath;
    }

    /**
     * Unlike getImagePathFromId, this returns the cursor still open on its first row, so the
     * caller can read both path and orientation and must close it; it returns null when no row
     * matches.
     */
    private static Cursor getImagePathOrientationFromId(Context context, long imageId) {
        Cursor c = null;
        String[] proj = { MediaStore.Images.Media._ID,
                          MediaStore.Images.Media.DATA,
                          MediaStore.Images.Media.ORIENTATION };
        c = context.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
                proj,
                Images.Media._ID + "=?",
                new String[] { Long.toString(imageId) },
                null);
        if (c.moveToFirst()) {
            // Don't close cursor !!
        } else {
            c.close();
            c = null;
        }
        return c;
    }

    private static Cursor getImageOrientationFromPath(Context context, String imgPath) {
        Cursor c = null;
        String[] proj = { MediaStore.Images.Media._ID,
                          MediaStore.Images.Media.ORIENTATION };
        // The image is matched on the exact DATA path, and the same ownership rule applies: a
        // non-null cursor is open and the caller closes it.
        c = context.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
                proj,
                Images.Media.DATA + "=?",
                new String[] { imgPath }, null);
        if (c.moveToFirst()) {
            // Don't close cursor !!
        } else {
            c.close();
            c = null;
        }
        return c;
    }

    public static String getImagePath(Cursor c) {
        // Null, closed and empty cursors all give null; moveToFirst rewinds, so it does not matter
        // whether this or getImageOrientation is called first.
        if (c == null || c.isClosed() || !c.moveToFirst()) {
            return null;
        }
        return c.getString(c.getColumnIndexOrThrow(Images.Media.DATA));
    }

    public static int getImageOrientation(Cursor c) {
        if (c == null || c.isClosed() || !c.moveToFirst()) {
            // 0 means no rotation, so an image unknown to MediaStore is used as decoded.
            return 0;
        }
        return c.getInt(c.getColumnIndexOrThrow(Images.Media.ORIENTATION));
    }

    /**
     * The view is held weakly, so a pending task does not keep it alive, and the task quits when
     * it is gone.
     */
    private static class DecodeImageTask extends AsyncTask<Void, Void, Bitmap> {

        private static final String TAG = "DecodeImageTask";
        private static final int TYPE_RESOURCE = 0;
        private static final int TYPE_FILEPATH = 1;
        private static final int TYPE_MEDIA_URI = 2;

        private final int mDecodeType;
        private final WeakReference<ImageView> mImageView;
        private final long mImageId;
        private final String mImagePath;
        private final OnDecodeImageListener mListener;
        private final LruCacheBitmap mCache;
        private boolean mDownSampleImage = true;

        /**
         * BitmapFactory rounds a non-power-of-two sample size down, so 5 acts like 4: a 1000x800
         * resource decodes at about 250x200.
         */
        public static final int BMP_inSampleSize = 5;

        public DecodeImageTask(ImageView imgView,
                int decodeType,
                long resid,
                String imgPath,
                OnDecodeImageListener listener,
                LruCacheBitmap cache) {
            mImageView = new WeakReference<ImageView>(imgView);
            mDecodeType = decodeType;
            mImageId = resid;
            mImagePath = imgPath;
            mListener = listener;
            mCache = cache;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {

            // A task cancelled while still queued does no I/O at all.
            if (isCancelled()) {
                return null;
            }

            Bitmap bmp = null;
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPurgeable = true;
            opt.inInputShareable = true;
            // RGB_565 stores 2 bytes per pixel instead of 4, halving what each cached bitmap
            // counts against the byte limit.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            opt.inPreferQualityOverSpeed = false;
            opt.inDither = true;

            // The view's context is needed for resources and MediaStore queries, and without the
            // view there is nowhere to deliver the result.
            ImageView imgView = mImageView.get();
            if (imgView == null) {
                return null;
            }
            Context ctx = imgView.getContext();
            if (mDecodeType == TYPE_RESOURCE) {
                InputStream is = ctx.getResources().openRawResource((int) mImageId);
                opt.inSampleSize = BMP_inSampleSize;
                try {
                    bmp = BitmapFactory.decodeStream(is, null, opt);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // nothing more to release
                    }
                }

            } else if (mDecodeType == TYPE_FILEPATH) {
                // On a cache hit nothing is decoded, but the bitmap is still delivered through
                // onPostExecute. The cached bitmap may be downsampled, so a full-size request
                // always decodes.
                if (mDownSampleImage && mCache.getBitmap(mImagePath) != null) {
                    return mCache.getBitmap(mImagePath);
                }

                if (mDownSampleImage) {
                    // Only downsampled requests read the bounds first; full-size requests keep the
                    // default sample size and decode every pixel.
                    opt.inSampleSize = getDesiredSampleSize(mImagePath);
                }

                // This check comes again after the bounds read, before the MediaStore query and
                // the full decode.
                if (isCancelled()) {
                    return null;
                }

                Cursor cursor = getImageOrientationFromPath(ctx, mImagePath);
                int orientation = getImageOrientation(cursor);
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }

                bmp = decodeImagePath(mImagePath, opt, orientation);
            } else if (mDecodeType == TYPE_MEDIA_URI) {
                Cursor cursor = getImagePathOrientationFromId(ctx, mImageId);
                String imgPath = getImagePath(cursor);
                int orientation = getImageOrientation(cursor);
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }

                // LruCache rejects null keys
                if (mDownSampleImage && imgPath != null && mCache.getBitmap(imgPath) != null) {
                    return mCache.getBitmap(imgPath);
                }

                if (TextUtils.isEmpty(imgPath)) {
                    return null;
                }

                if (isCancelled()) {
                    return null;
                }
                // The resolved path is written onto the view's block descriptor, so the view must
                // carry a BlkMapDesc under tag_blk_img_desc.
                BlkMapDesc blkDesc = (BlkMapDesc) imgView.getTag(R.id.tag_blk_img_desc);
                blkDesc.imgPath = imgPath;

                if (mDownSampleImage) {
                    opt.inSampleSize = getDesiredSampleSize(imgPath);
                }

                bmp = decodeImagePath(imgPath, opt, orientation);
            }

           return bmp;
        }

        // decode image path and put in LruCache
        private Bitmap decodeImagePath(String imgPath, BitmapFactory.Options opt, int orientation) {
            // Example: a 4000x3000 photo with orientation 90 and sample size 2 decodes at
            // 2000x1500 and is rotated into a new 1500x2000 bitmap.
            Bitmap bmp = BitmapFactory.decodeFile(imgPath, opt);
            if (bmp != null && orientation != 0) {
                Matrix mt = new Matrix();
                mt.postRotate(orientation);
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mt, true);
            }
            if (bmp != null) {
                // Entries are keyed by path and hold the rotated bitmap, so a later hit skips both
                // decode and rotation; a full-size decode replaces any downsampled entry under the
                // same path.
                mCache.put(imgPath, bmp);
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // This runs on the UI thread, so setting the view here is allowed.
            ImageView imgView = mImageView.get();
            if (imgView != null) {
                if (mListener != null) {
                    mListener.onDecodeComplete(result);
                } else {
                    imgView.setImageBitmap(result);
                }
            }
        }

        /**
         * Cancelled tasks deliver nothing to the view or the listener.
         */
        @Override
        protected void onCancelled(Bitmap result) {
        }

        /**
         * It is read in doInBackground, so it must be set before the task is executed, as the
         * decode methods do.
         */
        public void enableDownSampleImage(boolean bDownSampleImage) {
            mDownSampleImage = bDownSampleImage;
        }
    }

    private static class LruCacheBitmap extends LruCache<String, Bitmap> {

        public LruCacheBitmap(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // LruCache adds this on put and subtracts it on eviction, so it must not change while
            // the bitmap is cached.
            return value.getByteCount(); // This size is in bytes.
        }

        public Bitmap getBitmap(String strKey) {
            return get(strKey);
        }

        public void showElements() {
            int totalByteCount = 0;
            int totalElements = 0;
            Log.e(TAG, "totalByteCount = %.1f MB   (%d)", (totalByteCount / (float) MB), totalElements);
        }
    }

    // Picks a sample size from the image's pixel count and dimensions.
    public static int getDesiredSampleSize(String imgPath) {
        // Decode bitmap with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, options);
        int scale = 1; // default sample size
        int width = options.outWidth;
        int height = options.outHeight;

        // Examples: 4000x3000 = 12,000,000 gives 8; 3264x2448 = 7,990,272 gives 4; 2592x1944 =
        // 5,038,848 gives 2; 1920x1920 gives 1; 2048x1000 gives 2 because one side reaches 2048.
        // An unreadable file reports -1 for both sides, so the product is 1 and the scale is 1.
        int pixel = width * height;
        if (pixel > 8000000) {
            scale = 8;
        } else if (pixel > 6000000) {
            scale = 4;
        } else if (pixel > 4000000) {
            scale = 2;
        } else if (width >= 2048 || height >= 2048) {
            scale = 2;
        }

        return scale;
    }
}
