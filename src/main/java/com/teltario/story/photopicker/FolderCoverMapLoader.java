/*
 * loadInBackground scans the images on a worker thread, and the map it returns is kept in mData
 * and delivered again on each restart. A content observer, registered on first start and removed
 * on reset, marks the map stale when external images change, so the map is reloaded.
 */
package com.teltario.story.photopicker;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images.Media;
import android.support.v4.content.AsyncTaskLoader;

import com.teltario.story.ui.PhotoPickerActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the cover of each image bucket, its newest image, keyed by bucket id; the key
 * ALL_FOLDER_ID_STRING holds the newest image of all. Reloads when the images change.
 */
public class FolderCoverMapLoader extends AsyncTaskLoader<Map<String, ImageItem>> {

    /**
     * Kept even while stopped so that a restart can deliver it at once; null before the first load
     * and after reset.
     */
    private Map<String, ImageItem> mData;
    private ForceLoadContentObserver mObserver;

    public FolderCoverMapLoader(Context context) {
        super(context);
    }

    @Override
    public Map<String, ImageItem> loadInBackground() {
        Cursor cursor = getContext().getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
                PhotoPickerActivity.DEFAULT_IMAGE_PROJECTION, null, null,
                PhotoPickerActivity.DEFAULT_IMAGE_SORT_ORDER);

        // Rows come newest first, so the first row seen of a bucket is its cover.
        Map<String, ImageItem> data = new HashMap<String, ImageItem>();
        // E.g. rows in buckets A, B, A give {ALL_FOLDER_ID_STRING: row 1, A: row 1, B: row 2}; no
        // rows give an empty map.
        while (cursor.moveToNext()) {
            ImageItem item = new ImageItem(cursor.getLong(0), cursor.getInt(1), cursor.getString(3));
            // isEmpty holds only before the first put, so only the newest row of all goes under
            // the all-folders key, and that same row then also becomes its own bucket's cover.
            if (data.isEmpty()) {
                data.put("ALL_FOLDER_ID_STRING", item);
            }
            if (!data.containsKey(item.getBucketId())) {
                data.put(item.getBucketId(), item);
            }
        }
        cursor.close();
        return data;
    }

    @Override
    public void deliverResult(Map<String, ImageItem> data) {
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // Stays registered while stopped, so a change seen then is picked up by takeContentChanged
        // on the next start.
        if (mObserver == null) {
            mObserver = new ForceLoadContentObserver();
            getContext().getContentResolver().registerContentObserver(Media.EXTERNAL_CONTENT_URI,
                    true, mObserver);
        }
        if (mData != null) {
            deliverResult(mData);
        }
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mData = null;
        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }
}
