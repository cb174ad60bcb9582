/*
 * Renders page thumbnails off the UI thread and caches them by a string tag in a map of soft
 * references. Each request merges a page's components and template through MergeBitmap, scales the
 * result to the thumbnail size, caches the scaled copy and recycles the full-size bitmap.
 * loadBitmap returns a cached bitmap at once; otherwise it returns null and later hands the result
 * to ImageCallback through a Handler. preLoadImage only fills the cache. Background threads write
 * the map, so every access synchronizes on the map itself.
 */
package com.teltario.story.ThumbnailView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.teltario.story.common.read.MergeBitmap;
import com.teltario.story.provider.StoryContentManager;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AsyncImageFileLoader {
	private static String TAG = "AsyncImageFileLoader";
	private HashMap<String, SoftReference<Bitmap>> imageCache;
	MergeBitmap mMergeBitmap;
	ArrayList<StoryContentManager.PageModel> mAllPageInfo;
	Context mContext;
	/**
	 * Static, so all instances share these two threads; loadBitmap tasks queue on it, while
	 * preLoadImage does not use it.
	 */
	static Executor exe = Executors.newScheduledThreadPool(2);

	public AsyncImageFileLoader(Context mContext, ArrayList<StoryContentManager.PageModel> AllPageInfo) {
		this.mContext = mContext;
		imageCache = new HashMap<String, SoftReference<Bitmap>>();
		mAllPageInfo = AllPageInfo;
		mMergeBitmap = new MergeBitmap(this.mContext);
	}

	public interface ImageCallback {
		public void imageCallback(Bitmap imageBitmap, String FlagStr);
	}

	public void preLoadImage(final int pageItemCount, final int mScreenWidth,
			final int mScreenHeight, final int thunbnailWidth,
			final int thunbnailHeight, final int loadPageIndex, final String tagFlag) {
		// A tag whose soft reference has been cleared counts as a miss, and the page is rendered
		// again.
		synchronized (imageCache) {
			if (imageCache.containsKey(tagFlag)) {
				SoftReference<Bitmap> softReference = imageCache.get(tagFlag);
				Bitmap bmp = softReference.get();
				if (bmp != null) {
					return;
				}
			}
		}

		// Renders at a fixed 0.25 scale to the full thumbnail size, whereas loadBitmap uses the
		// caller's ratio and a size 4 pixels smaller, both under the same tag.
		new Thread() {
			@Override
			public void run() {

				Bitmap bmp = mMergeBitmap.getMergeBitmap(
						getPageInfo(loadPageIndex).getAllComponents(),
						getPageInfo(loadPageIndex).getTemplate(),
						0.25f, true, true);

				if (bmp != null) {
					Bitmap bmpI = getResizedBitmap(bmp, thunbnailWidth,
							thunbnailHeight);
					synchronized (imageCache) {
						imageCache.put(tagFlag, new SoftReference<Bitmap>(bmpI));
					}
					if (!bmp.isRecycled()) {
						bmp.recycle();
					}
				}

			}
		}.start();
	}
	
	public Bitmap loadBitmap(final int pageItemCount, final int mScreenWidth,
			final int mScreenHeight, final int thunbnailWidth,
			final int thunbnailHeight, final int loadPageIndex, final String tagFlag,
			final float ratio, final ImageCallback imageCallback) {
		synchronized (imageCache) {
			if (imageCache.containsKey(tagFlag)) {
				SoftReference<Bitmap> softReference = imageCache.get(tagFlag);
				Bitmap bitmap = softReference.get();
				if (bitmap != null) {
					return bitmap;
				}
			}
		}

		// The Handler binds to the calling thread's Looper, so the callback runs on that thread,
		// the UI thread when called from getView.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageCallback((Bitmap) message.obj, tagFlag);
			}
		};

	
		AsyncTask<Void, Void, Void> task=new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				Bitmap bmp = mMergeBitmap.getMergeBitmap(
						getPageInfo(loadPageIndex).getAllComponents(),
						getPageInfo(loadPageIndex).getTemplate(),
						ratio, true, true);

				if (bmp != null) {
					Bitmap resizeBmp = getResizedBitmap(bmp, 
							thunbnailWidth-4, thunbnailHeight-4);
					synchronized (imageCache) {
						imageCache.put(tagFlag, new SoftReference<Bitmap>(resizeBmp));
					}
					// Sends the scaled copy, not bmp, so recycling bmp afterwards does not affect
					// what the callback receives.
					Message message = handler.obtainMessage(0, resizeBmp);
					handler.sendMessage(message);	
					if (!bmp.isRecycled()) {
						bmp.recycle();
					}
				}
				return null;
			}
			
		};
		
		task.executeOnExecutor(exe);
		// On a cache miss the caller always gets null and must wait for the callback.
		return null;
	}

	public StoryContentManager.PageModel getPageInfo(int pageIndex) {
		// A pageIndex outside mAllPageInfo throws IndexOutOfBoundsException on the worker thread.
		return mAllPageInfo.get(pageIndex);
	}

	public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		// Width and height are scaled separately, so the aspect ratio is not kept: 800×600 to
		// 196×146 gives factors of 0.245 and about 0.243.
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bit map
		matrix.postScale(scaleWidth, scaleHeight);

		// recreate the new Bitmap

		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, false);

		return resizedBitmap;
	}
}
