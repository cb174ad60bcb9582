/*
 * Fills photo grid cells from a list of ImageItem objects. getView reuses a recycled cell or
 * inflates one. It then hands the cell's icon ImageView to BitmapWorkerTask.loadBitmap with the
 * item's id and orientation, the icon size, the fallback bitmaps and the caller's cache.
 */
package com.teltario.story.photopicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.teltario.story.R;
import com.teltario.story.cache.BitmapWorkerTask;

import java.util.List;

/**
 * Grid cells of a given list of photos, drawn as FolderDetailAdapter draws a folder's.
 */
public class CustomImageListAdapter extends ArrayAdapter<ImageItem> {
    private final LruCache<Long, Bitmap> mMemoryCache;
    /**
     * Index 0 is decoded from photo_picker_default and index 1 from pick_photo_broken. Both are
     * decoded once here and shared by every cell.
     */
    private final Bitmap[] mDefaultBitmaps;
    /**
     * Icon size in pixels, from dimension resources, passed to every load.
     */
    private final int mWidth, mHeight;
    private final LayoutInflater mInflater;

    public CustomImageListAdapter(Context context, int textViewResourceId, List<ImageItem> objects,
            LruCache<Long, Bitmap> memoryCache) {
        super(context, textViewResourceId, objects);
        mMemoryCache = memoryCache;
        mDefaultBitmaps = new Bitmap[] {
                BitmapFactory.decodeResource(context.getResources(), R.drawable.photo_picker_default),
                BitmapFactory.decodeResource(context.getResources(), R.drawable.pick_photo_broken) };
        mWidth = context.getResources().getDimensionPixelSize(R.dimen.photo_picker_folder_detail_item_icon_width);
        mHeight = context.getResources().getDimensionPixelSize(R.dimen.photo_picker_folder_detail_item_icon_height);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when the list offers no recycled cell.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.photo_picker_folder_detail_item, parent, false);
        }
        ImageItem item = getItem(position);
        // Loading is redone on every bind, because a recycled cell may still show another item's
        // image. The cache belongs to the caller and is shared with it.
        BitmapWorkerTask.loadBitmap(item.getId(), null, item.getOrientation(),
                (ImageView) convertView.findViewById(android.R.id.icon),
                BitmapWorkerTask.SizeType.CROP_EXICTLY, mWidth, mHeight, mDefaultBitmaps,
                mMemoryCache);
        return convertView;
    }
}
