/*
 * Supplies a PreviewPageFragment for each image, drawn either from a fixed ImageItem list or from
 * a MediaStore cursor. The constructor used fixes which source is read. In cursor mode each page
 * moves the cursor to its row and builds an ImageItem from the id, orientation and bucket-id
 * columns, whose indexes are looked up by name on each cursor swap.
 */
package com.teltario.story.photopicker;

import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

public class PreviewPageAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = "PreviewPageAdapter";
    private static final boolean DEBUG = false;
    /**
     * Fixed by the constructor; it decides whether count and items come from the cursor or from
     * the list.
     */
    private final boolean isUsingCursor;

    private ArrayList<ImageItem> mImageList;

    private Cursor mCursor;
    private int mColumnId;
    private int mColumnOrientation;
    private int mColumnBucketId;

    public PreviewPageAdapter(FragmentManager fm,
            ArrayList<ImageItem> imageList) {
        super(fm);
        isUsingCursor = false;
        mImageList = imageList;
    }

    public PreviewPageAdapter(FragmentManager fm, Cursor cursor) {
        super(fm);
        isUsingCursor = true;
        swapCursor(cursor);
    }

    /**
     * Returns the previous cursor without closing it, so the caller decides what to do with it.
     * Column indexes are refreshed only for a non-null cursor. Notifying the pager makes it
     * recount, and a null cursor gives a count of 0.
     */
    public Cursor swapCursor(Cursor cursor) {
        final Cursor oldCursor = mCursor;
        mCursor = cursor;
        if (mCursor != null) {
            mColumnId = mCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            mColumnOrientation = mCursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
            mColumnBucketId = mCursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
        }
        notifyDataSetChanged();
        return oldCursor;
    }

    @Override
    public int getCount() {
        if (isUsingCursor) {
            return mCursor == null ? 0 : mCursor.getCount();
        } else {
            return mImageList.size();
        }
    }

    public long getItemId(int position) {
        long id;
        if (isUsingCursor) {
            // Moving the cursor changes the one row position shared by every read in this adapter.
            mCursor.moveToPosition(position);
            // The id is read from column 0 of the cursor, not from the looked-up _ID index.
            id = mCursor.getLong(0);
        } else {
            id = mImageList.get(position).getId();
        }
        return id;
    }
    
    private ImageItem getImageItem(int position) {
        ImageItem image;
        if (isUsingCursor) {
            mCursor.moveToPosition(position);
            // Builds a new ImageItem from the current row on every call.
            image = new ImageItem(mCursor.getLong(mColumnId), mCursor.getInt(mColumnOrientation),  mCursor.getString(mColumnBucketId));
        } else {
            image = mImageList.get(position);
        }
        return image;
    }

    @Override
    public Fragment getItem(int position) {
        // The state pager calls this only when it has no saved fragment for the position, and the
        // fragment gets its image through newInstance.
        Fragment previewPageFragment = PreviewPageFragment.newInstance(getImageItem(position));
        return previewPageFragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PreviewPageFragment previewPageFragment = (PreviewPageFragment) super.instantiateItem(container, position);
        return previewPageFragment;
    }
}
