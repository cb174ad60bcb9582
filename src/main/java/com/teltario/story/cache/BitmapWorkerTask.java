/*
 * Loads an image into an ImageView off the UI thread, from either a media-store id or a file path,
 * then rotates and resizes it. The static loadBitmap entry point first serves a hit from the
 * shared LruCache. Otherwise it cancels any different pending load for the same view, installs an
 * AsyncDrawable that points back to the new task, and starts it. doInBackground picks a decoder,
 * applies the orientation and the SizeType rule, falls back to the error bitmap, and caches
 * results keyed by id. onPostExecute sets the bitmap only while the view's drawable still refers
 * to this task.
 */
package com.teltario.story.cache;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask<Long, Void, Bitmap> {
    private static final String TAG = "BitmapWorkerTask";
    /**
     * Held weakly so a pending load does not keep a discarded view alive; doInBackground returns
     * null once the reference has been cleared.
     */
    private final WeakReference<ImageView> imageViewReference;
    /**
     * Media-store id of the image. It stays 0 until doInBackground starts, which
     * cancelPotentialWork relies on when it compares ids; values of 0 or less mean the image is
     * found by mImagePath alone.
     */
    private long data = 0;
    /**
     * Degrees of rotation, taken from the second execute argument.
     */
    private int orientation = 0;
    private String mImagePath = null;
    private final SizeType mSizeType;
    private final int mWidth;
    private final int mHeight;
    private final Bitmap mErrorBitmap;
    private final LruCache<Long, Bitmap> mMemoryCache;
    /**
     * Starts as the no-op listener and is never set to null, so onPostExecute can call it without
     * a check.
     */
    private Callbacks mCallbacks = mEmptyCallbacks;

    public interface Callbacks {
        void onSetImageBitmap(ImageView imageView, Bitmap bitmap, boolean fromCache);
    }

    public static enum SizeType {
        MAXIMUM_SIZE, MINIMUM_SIZE, CROP_EXICTLY
    }

    /**
     * Shared no-op listener used whenever the caller passes no callbacks.
     */
    private static Callbacks mEmptyCallbacks = new Callbacks() {
        @Override
        public void onSetImageBitmap(ImageView imageView, Bitmap bitmap, boolean fromCache) {
        }
    };

    public BitmapWorkerTask(ImageView imageView, String imagePath,
            SizeType sizeType, int desireWidth, int desireHeight,
            Callbacks callbacks, LruCache<Long, Bitmap> cache,
            Bitmap errorBitmap) {
        super();
        imageViewReference = new WeakReference<ImageView>(imageView);
        mMemoryCache = cache;
        mErrorBitmap = errorBitmap;
        mSizeType = sizeType;
        mWidth = desireWidth;
        mHeight = desireHeight;
        mCallbacks = callbacks == null ? mEmptyCallbacks : callbacks;
        mImagePath = imagePath;
    }

    // Decode image in background.
    @Override
    protected Bitmap doInBackground(Long... params) {
        // params[0] is the id and params[1] the orientation; both loadBitmap paths always pass the
        // two values.
        data = params[0];
        orientation = params[1].intValue();
        ImageView image = imageViewReference.get();
        // With no id, the path must be non-empty and point at an existing file, or nothing is
        // decoded.
        if (data <= 0 || image == null) {
            if (image == null) {
                Log.e(TAG, "image null");
                return null;
            }
            // cannot find image id, may come from imported image; the path must be usable
            if (mImagePath == null
                    || mImagePath != null && "".equals(mImagePath)) {
                return null;
            }
            File mFile = new File(mImagePath);
            if (!mFile.exists()) {
                return null;
            }
        }
        Bitmap bitmap = null;
        Bitmap finalBitmap = null;
        if (data <= 0) {
            // use the path to get bitmap
            if (mImagePath != null) {
                bitmap = decodeSampledBitmapFromFile(mImagePath, mWidth, mHeight);
            }
        } else {
            // Small requests are first tried with the system MINI_KIND thumbnail, which avoids
            // decoding the full file.
            if (mWidth <= 512 && mHeight <= 512) {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(image
                        .getContext().getContentResolver(), data, MediaStore.Images.Thumbnails.MINI_KIND, null);
            }

            // A known path that no longer exists ends the load, even if a thumbnail was already
            // found.
            if (mImagePath != null) {
                File mFile = new File(mImagePath);
                if (!mFile.exists()) {
                    return null;
                }
            }

            // Larger requests, or a missing thumbnail, decode the original file looked up by id,
            // subsampled toward the requested size.
            if (bitmap == null) {
                bitmap = decodeSampledBitmapFromResource(image.getContext(), data, mWidth, mHeight);
            }
        }

        if (bitmap != null && orientation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            // Rotation makes a new bitmap; at 90 or 270 degrees width and height swap, so the size
            // rules below see the rotated shape.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        if (bitmap != null) {
            if (SizeType.CROP_EXICTLY == mSizeType) {
                // Scales and center-crops to exactly mWidth by mHeight.
                finalBitmap = ThumbnailUtils.extractThumbnail(bitmap, mWidth, mHeight);

            } else if (SizeType.MAXIMUM_SIZE == mSizeType) {
                // Fits the image inside the box while keeping its aspect ratio. Same orientation:
                // 800x600 into 400x300 gives ratios 2 and 2, so the result is 400x300. Crossed
                // orientation: 800x600 into 300x400 divides the longest side 800 by the shortest
                // box side 300, a ratio of about 2.67, so the result is 300x225.
                boolean isBitmapLandscape = bitmap.getWidth() > bitmap.getHeight() ? true : false;
                boolean isDesireSizeLandscape = mWidth > mHeight ? true : false;
                float ratio;
                if (isBitmapLandscape == isDesireSizeLandscape) {
                    float ratioHeight = (float) bitmap.getHeight()
                            / mHeight;
                    float ratioWidth = (float) bitmap.getWidth() / mWidth;
                    ratio = Math.max(ratioHeight, ratioWidth);
                } else {
                    ratio = (float) Math.max(bitmap.getHeight(),
                            bitmap.getWidth())
                            / Math.min(mWidth, mHeight);
                }
                finalBitmap = Bitmap.createScaledBitmap(bitmap,
                        (int) (bitmap.getWidth() / ratio),
                        (int) (bitmap.getHeight() / ratio), true);
            } else {
                // MINIMUM_SIZE and a null sizeType keep the decoded bitmap as it is, sized only by
                // inSampleSize.
                finalBitmap = bitmap;
            }
        }

        if (finalBitmap == null) {
            // A failed decode yields the error bitmap, which may itself be null.
            finalBitmap = mErrorBitmap;
        }
        // Only id-keyed results are cached, so path-only loads decode again each time; for an id
        // that failed, the error bitmap is cached under that id.
        if (mMemoryCache != null && finalBitmap != null && data > 0) {
            mMemoryCache.put(data, finalBitmap);
        }

        return finalBitmap;
    }

    // Once complete, see if ImageView is still around and set bitmap.
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (isCancelled()) {
            bitmap = null;
        }

        if (imageViewReference != null && bitmap != null) {
            final ImageView imageView = imageViewReference.get();
            final BitmapWorkerTask bitmapWorkerTask =
                    getBitmapWorkerTask(imageView);
            // The view's drawable must still point at this task, so a slow, superseded load cannot
            // overwrite a view that was reused for another image.
            if (this == bitmapWorkerTask && imageView != null) {
                // image view contains the image from this worker task
                imageView.setImageBitmap(bitmap);
                // fromCache is false here; loadBitmap passes true when it serves the image from
                // the cache.
                mCallbacks.onSetImageBitmap(imageView, bitmap, false);
            }
        }
    }

    /**
     * Form with no callbacks that runs on AsyncTask's default serial executor.
     */
    public static void loadBitmap(long data, String imagePath, int orientation,
            ImageView imageView, SizeType sizeType, int desireWidth,
            int desireHeight, Bitmap[] defaults,
            LruCache<Long, Bitmap> cache) {
        loadBitmap(data, imagePath, orientation, imageView, sizeType,
                desireWidth, desireHeight, null, defaults, cache, false);
    }

    public static void loadBitmap(long data, String imagePath, int orientation,
            ImageView imageView, SizeType sizeType, int desireWidth,
            int desireHeight, Callbacks callbacks, Bitmap[] defaults,
            LruCache<Long, Bitmap> cache, boolean parallelExcute) {

        // A cache hit is set at once and no task is created. The lookup uses data even when it is
        // 0 or negative.
        if (cache != null) {
            Bitmap bitmap = cache.get(data);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                if (callbacks != null) {
                    callbacks.onSetImageBitmap(imageView, bitmap, true);
                }
                return;
            }
        }

        // False means a task for the same id is already attached to this view, so no new one is
        // started.
        if (cancelPotentialWork(data, imageView)) {
            Bitmap defaultBitmap = null;
            Bitmap errorBitmap = null;

            // defaults[0] shows while loading and defaults[1] on failure, so a non-null array
            // needs at least two elements.
            if (defaults != null) {
                defaultBitmap = defaults[0];
                errorBitmap = defaults[1];
            }
            final BitmapWorkerTask task = new BitmapWorkerTask(
                    imageView, imagePath, sizeType, desireWidth,
                    desireHeight, callbacks, cache, errorBitmap);

            // The placeholder drawable links the view to its task; getBitmapWorkerTask reads that
            // link back, both to cancel older work and to check ownership in onPostExecute.
            final AsyncDrawable asyncDrawable =
                    new AsyncDrawable(imageView.getResources(),
                            defaultBitmap, task);
            imageView.setImageDrawable(asyncDrawable);

            // The thread pool lets several loads decode at once, while execute queues them behind
            // one another.
            if (parallelExcute) {
                // Orientation travels as a Long because all task params share that type.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data, Long.valueOf(orientation));
            } else {
                task.execute(data, Long.valueOf(orientation));
            }
        }
    }

    /**
     * Returns true when the caller should start a new task, after cancelling any other task
     * attached to the view.
     */
    private static boolean cancelPotentialWork(long data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask =
                getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final long bitmapData = bitmapWorkerTask.data;
            // If bitmapData is not yet set or it differs from the new data, or the work is
            // known by its path alone
            if (bitmapData != data || data <= 0) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }
    /**
     * Returns the BitmapWorkerTask associated with a ImageView.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    private static Bitmap decodeSampledBitmapFromResource(
            Context context, long id, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap b = null;
        options.inJustDecodeBounds = true;
        // Resolves the id to a file path through the external media-store table.
        Cursor imageCursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_id = ?",
                new String[]{String.valueOf(id)}, null);
        // No match, or more than one, leaves the result null.
        if (imageCursor.getCount() != 1) {
            Log.e(TAG, "Can not query image path for image id = " + id);
            imageCursor.close();
        } else {
            imageCursor.moveToFirst();
            int mColumnIndex =
                    imageCursor
                            .getColumnIndex(MediaStore.Images.Media.DATA);
            String path = imageCursor.getString(mColumnIndex);
            imageCursor.close();

            // This bounds-only pass fills outWidth and outHeight without allocating pixels.
            BitmapFactory.decodeFile(path, options);

            // Calculate inSampleSize
            options.inSampleSize =
                    calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            b = BitmapFactory.decodeFile(path, options);
        }
        return b;
    }

    /**
     * Decodes a path in two passes, first bounds only, then subsampled with the computed factor.
     */
    private static Bitmap decodeSampledBitmapFromFile(
            String imagePath, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        // Calculate inSampleSize
        options.inSampleSize =
                calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imagePath, options);

    }

    /**
     * Picks a subsample factor from the shorter side. Example: 4000x3000 with a 1000x1000 request
     * is landscape, so 3000/1000 rounds to 3; an image already within both bounds keeps 1. The
     * decoder may round the factor down to a power of two.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }
}
