/*
 * Bitmap LRU cache keyed by Long, sized in bytes, so maxSize is a byte budget.
 */
package com.teltario.story.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class LruCacheBitmap extends LruCache<Long, Bitmap> {

    public LruCacheBitmap(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(Long key, Bitmap value) {
        return value.getByteCount();
    }

}
