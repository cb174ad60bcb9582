/*
 * The scan runs on a worker thread and groups rows by bucket in one pass; the resulting list is
 * cached in mData and delivered again on restart. A content observer, registered on first start
 * and removed on reset, marks the list stale when external images change, so it is reloaded on the
 * next start.
 */
package com.teltario.story.photopicker;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images.Media;
import android.support.v4.content.AsyncTaskLoader;

import com.teltario.story.R;
import com.teltario.story.ui.PhotoPickerActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads one FolderItem per image bucket, with its image count and newest image as cover, plus the
 * all-photos item with bucket id ALL_FOLDER_ID_STRING. Reloads when the images change.
 */
public class FolderItemLoader extends AsyncTaskLoader<List<FolderItem>> {

    private List<FolderItem> mData;
    private ForceLoadContentObserver mObserver;

    public FolderItemLoader(Context context) {
        super(context);
    }

    @Override
    public List<FolderItem> loadInBackground() {
        Cursor cursor = getContext().getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
                PhotoPickerActivity.DEFAULT_IMAGE_PROJECTION, null, null,
                PhotoPickerActivity.DEFAULT_IMAGE_SORT_ORDER);

        // Rows come newest first, so the first row seen of a bucket is its cover.
        Map<String, ImageItem> covers = new LinkedHashMap<String, ImageItem>();
        // Insertion-ordered maps keep buckets in the order of their first row, which, with the
        // newest-first sort, orders the folders by their newest image.
        Map<String, String> names = new LinkedHashMap<String, String>();
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        ImageItem newest = null;
        while (cursor.moveToNext()) {
            String bucketId = cursor.getString(3);
            Integer count = counts.get(bucketId);
            // A missing count marks the first row of a bucket: its cover and name are stored once,
            // and a null display name becomes an empty string.
            if (count == null) {
                covers.put(bucketId, new ImageItem(cursor.getLong(0), cursor.getInt(1), bucketId));
                names.put(bucketId, cursor.getString(2) == null ? "" : cursor.getString(2));
                count = 0;
            }
            counts.put(bucketId, count + 1);
            // newest is set from the first row only, so the all-photos cover is the newest image
            // of all.
            if (newest == null) {
                newest = covers.get(bucketId);
            }
        }
        // Every row is counted, so the all-photos count is the total; e.g. rows in buckets A, B, A
        // give All 3, A 2 and B 1, in that order.
        int total = cursor.getCount();
        cursor.close();

        List<FolderItem> data = new ArrayList<FolderItem>();
        // No rows means no all-photos item and an empty list.
        if (newest != null) {
            data.add(new FolderItem("ALL_FOLDER_ID_STRING",
                    getContext().getString(R.string.photo_picker_all_photo_item), total,
                    newest.getId(), newest.getOrientation()));
        }
        for (String bucketId : counts.keySet()) {
            ImageItem cover = covers.get(bucketId);
            data.add(new FolderItem(bucketId, names.get(bucketId), counts.get(bucketId),
                    cover.getId(), cover.getOrientation()));
        }
        return data;
    }

    @Override
    public void deliverResult(List<FolderItem> data) {
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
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
