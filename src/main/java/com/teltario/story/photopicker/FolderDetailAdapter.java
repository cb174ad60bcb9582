/*
 * Each row is bound by handing its image id and orientation to BitmapWorkerTask, which fills the
 * cell's icon with a thumbnail cropped to the item dimensions. The load uses the memory cache
 * shared with the caller and two fallback bitmaps. getItem turns the row at a position into a
 * DateImageItem for callers that need the photo rather than the cursor.
 */
package com.teltario.story.photopicker;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.teltario.story.R;
import com.teltario.story.cache.BitmapWorkerTask;

/**
 * Grid cells of one folder's photos over a cursor with PhotoPickerActivity.DEFAULT_IMAGE_PROJECTION
 * columns. Items are DateImageItems; the grid's checked state shows as the cell's activated state.
 */
public class FolderDetailAdapter extends CursorAdapter {
    private final LruCache<Long, Bitmap> mMemoryCache;
    private final Bitmap[] mDefaultBitmaps;
    private final int mWidth, mHeight;
    private final LayoutInflater mInflater;

    public FolderDetailAdapter(Context context, Cursor c, int flags,
            LruCache<Long, Bitmap> memoryCache) {
        super(context, c, flags);
        mMemoryCache = memoryCache;
        // Decoded once per adapter and passed to every load: the default picture at index 0 and
        // the broken-photo picture at index 1.
        mDefaultBitmaps = new Bitmap[] {
                BitmapFactory.decodeResource(context.getResources(), R.drawable.photo_picker_default),
                BitmapFactory.decodeResource(context.getResources(), R.drawable.pick_photo_broken) };
        // Crop target size in pixels, read once from dimension resources.
        mWidth = context.getResources().getDimensionPixelSize(R.dimen.photo_picker_folder_detail_item_icon_width);
        mHeight = context.getResources().getDimensionPixelSize(R.dimen.photo_picker_folder_detail_item_icon_height);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the grid adds the returned view itself.
        return mInflater.inflate(R.layout.photo_picker_folder_detail_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Columns 0 and 1 of the projection are _id and orientation.
        BitmapWorkerTask.loadBitmap(cursor.getLong(0), null, cursor.getInt(1),
                (ImageView) view.findViewById(android.R.id.icon),
                BitmapWorkerTask.SizeType.CROP_EXICTLY, mWidth, mHeight, mDefaultBitmaps,
                mMemoryCache);
    }

    /**
     * Returns the row as a DateImageItem: _id, orientation, bucket_id (3) and mixdate (6).
     */
    @Override
    public Object getItem(int position) {
        // CursorAdapter's getItem moves the cursor to the position and returns it, or null when
        // there is no data, so the columns read below belong to that row.
        Cursor cursor = (Cursor) super.getItem(position);
        if (cursor == null) {
            return null;
        }
        return new DateImageItem(cursor.getLong(0), cursor.getInt(1), cursor.getString(3),
                cursor.getLong(6));
    }
}
