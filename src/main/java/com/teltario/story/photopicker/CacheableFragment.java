package com.teltario.story.photopicker;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;

/**
 * Fragment that holds the bitmap cache its host hands it.
 */
public class CacheableFragment extends Fragment {
    private LruCache<Long, Bitmap> mLruCache;

    public void setLruCache(LruCache<Long, Bitmap> cache) {
        mLruCache = cache;
    }

    public LruCache<Long, Bitmap> getLruCache() {
        return mLruCache;
    }
}
