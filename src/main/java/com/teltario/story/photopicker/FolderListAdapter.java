/*
 * Binds each FolderItem to a row showing its cover image, display name, image count in parentheses
 * and a selected-count badge. Covers load through BitmapWorkerTask into the shared LruCache, keyed
 * by media id, and a placeholder is shown when a folder has no cover id. Rows reuse recycled views
 * through a ViewRef holder kept in the view tag. When GlobalParameters.airview_enabled is set,
 * hovering over a cover queries up to ten image ids of that folder, previews one chosen by pointer
 * position, and restores the earlier drawable on exit.
 */
package com.teltario.story.photopicker;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.story.GlobalParameters;
import com.teltario.story.R;
import com.teltario.story.cache.BitmapWorkerTask;

import java.util.ArrayList;
import java.util.List;

public class FolderListAdapter extends ArrayAdapter<FolderItem> {
    /**
     * Shared with the caller, so cover bitmaps loaded here stay cached across rows and across
     * adapters given the same cache.
     */
    private final LruCache<Long, Bitmap> mMemoryCache;
    /**
     * Decoded once per adapter and reused for every row: the placeholder for folders without a
     * cover, and the broken-photo image for failed loads.
     */
    private final Bitmap mPlaceHolderBitmap, mErrorBitmap;
    /**
     * mItemWidth caps the combined width of name and count text; mWidth and mHeight are the cover
     * size in pixels, and mWidth also sets the hover slot width.
     */
    private final int mItemWidth, mWidth, mHeight;
    
    private LayoutInflater mInflater;
    
    /**
     * Holds a row's child views so that recycled rows skip findViewById.
     */
    private class ViewRef {
        protected ImageView image;
        protected TextView folderName;
        protected TextView totalCount;
        protected TextView selectedCount;
    }
    
    public FolderListAdapter(Context context, int textViewResourceId, List<FolderItem> objects,
            LruCache<Long, Bitmap> memoryCache) {
        super(context, textViewResourceId, objects);
        
        mMemoryCache = memoryCache;
        mPlaceHolderBitmap = BitmapFactory.
                decodeResource(context.getResources(), R.drawable.photo_picker_default);
        mErrorBitmap = BitmapFactory.
                decodeResource(context.getResources(), R.drawable.pick_photo_broken);
        mItemWidth = context.getResources().getDimensionPixelSize(R.dimen.photo_picker_folder_list_item_width);
        mWidth = context.getResources().getDimensionPixelSize(R.dimen.photo_picker_folder_list_item_icon_width);
        mHeight = context.getResources().getDimensionPixelSize(R.dimen.photo_picker_folder_list_item_icon_height);
        
        mInflater = LayoutInflater.from(context);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewRef ref;
        
        // Only a newly inflated row looks up its children; a recycled row gets its holder back
        // from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.photo_picker_folder_list_item, parent,
                    false);
            
            ref = new ViewRef();
            ref.image = (ImageView) convertView.findViewById(android.R.id.icon);
            ref.folderName = (TextView) convertView.findViewById(android.R.id.text1);
            ref.totalCount = (TextView) convertView.findViewById(R.id.text_total);
            ref.selectedCount = (TextView) convertView.findViewById(android.R.id.text2);
            convertView.setTag(ref);
        } else {
            ref = (ViewRef) convertView.getTag();
        }
        
        ImageView  image = ref.image;
        TextView   folderName = ref.folderName;
        TextView   totalCount = ref.totalCount;
        TextView   selectedCount = ref.selectedCount;
        
        FolderItem folderItem = getItem(position);

        // A cover id of 0 starts no load, and the ImageView shows the placeholder instead.
        if (folderItem.getCoverId() != 0) {
	        // Cover loads pass the folder's cover orientation and a null first bitmap entry, while
	        // the hover loads below pass orientation 0 and the placeholder.
	        BitmapWorkerTask.loadBitmap(
	                folderItem.getCoverId(),
	                null,
	                folderItem.getCoverOrientation(),
	                image, 
	                BitmapWorkerTask.SizeType.CROP_EXICTLY,
	                mWidth,
	                mHeight,
	                new Bitmap[] { null, mErrorBitmap },
	                mMemoryCache
	        );
        } else {
            image.setImageBitmap(mPlaceHolderBitmap);
        }
        // The position is stored on the view instead of being captured, because the hover listener
        // reads it at hover time and each bind of a recycled view writes the current position.
        image.setTag(R.string.airview_photo_picker_folderlist_position_key, position);
        image.setOnHoverListener(new View.OnHoverListener() {
            // Each bind installs a new listener, so these ids belong to the current binding of the
            // view and are gathered on hover enter.
            ArrayList<Long> idList = new ArrayList<Long>();
            int default_show_pic_count = 10;
            @Override
            public boolean onHover(View v, MotionEvent event) {
                if (GlobalParameters.airview_enabled) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_HOVER_ENTER: {
                            ImageView image = (ImageView) v;
                            FolderItem item = getItem((Integer) image.getTag(R.string.airview_photo_picker_folderlist_position_key));
                            String selection = "bucket_id=?";
                            String[] selectionArgs = { item.getBucketId() };
                            // The all-folders entry drops the bucket filter and queries every
                            // external image.
                            if (item.getBucketId().equals("ALL_FOLDER_ID_STRING")) {
                                selection = null;
                                selectionArgs = null;
                            }
                            Cursor cursor = image.getContext().getContentResolver().query(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" },
                                    selection, selectionArgs, "title");
                            if (cursor.moveToFirst()) {
                                // show at most default_show_pic_count photos while hovering
                                int count = cursor.getCount() > default_show_pic_count
                                        ? default_show_pic_count : cursor.getCount();
                                for (int i = 0; i < count; i++) {
                                    cursor.moveToPosition(i);
                                    idList.add(cursor.getLong(cursor.getColumnIndex("_id")));
                                }
                            }
                            cursor.close();
                            // Saves the drawable shown before previewing so that hover exit can
                            // put it back.
                            image.setTag(R.string.airview_photo_picker_folderlist_drawable_key, image.getDrawable());
                            break;
                        }
                        case MotionEvent.ACTION_HOVER_MOVE:
                            if (idList != null && !idList.isEmpty()) {
                                ImageView image = (ImageView) v;
                                // Splits the cover width into equal integer slots: with mWidth 200
                                // and 10 ids each slot is 20 px, so x 45 gives index 2.
                                int hover_photo_index =(int) (event.getX() / (mWidth / idList.size()));
                                // Drops x values left of the view or beyond the last full slot.
                                if (hover_photo_index < idList.size() && hover_photo_index >= 0) {
                                    BitmapWorkerTask.loadBitmap(idList.get(hover_photo_index), null, 0, image,
                                            BitmapWorkerTask.SizeType.CROP_EXICTLY, mWidth, mHeight,
                                            new Bitmap[] { mPlaceHolderBitmap, mErrorBitmap }, mMemoryCache);
                                }
                            }
                            break;
                        case MotionEvent.ACTION_HOVER_EXIT:
                            ImageView image = (ImageView) v;
                            idList.clear();
                            image.setImageDrawable((Drawable)image.getTag(R.string.airview_photo_picker_folderlist_drawable_key));
                            break;
                    }
                }
                // Returning false leaves the hover event to the view's other handling.
                return false;
            }
        });
        // The trailing space separates name and count and is counted in the measured width below.
        folderName.setText(folderItem.getBucketDisplayName() + " ");
        String totalCountString = "(" + folderItem.getImageCount() + ")";
        totalCount.setText(totalCountString);
        
        int totalCountWidth = (int) totalCount.getPaint().
                measureText(totalCountString);
        int folderNameWidth = (int) folderName.getPaint().
                measureText(folderName.getText().toString());
        // When name and count together exceed mItemWidth, the name gets a fixed width that leaves
        // room for the count: with a 300 px limit, 40 px for the count and 280 px for the name,
        // the name is set to 260 px. Otherwise both wrap content, which also resets a width left
        // on a recycled row.
        if (totalCountWidth + folderNameWidth > mItemWidth) {
            folderName.setLayoutParams(new LinearLayout.LayoutParams(
                    mItemWidth - totalCountWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            folderName.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // The badge shows only for a real folder with at least one selected image; INVISIBLE keeps
        // its layout space so the row does not shift.
        if (folderItem.getSelectedCount() != 0 && !folderItem.getBucketId().equals("ALL_FOLDER_ID_STRING")) {
            selectedCount.setVisibility(View.VISIBLE);
        } else {
            selectedCount.setVisibility(View.INVISIBLE);
        }
        selectedCount.setText("" + folderItem.getSelectedCount());

        return convertView;
    }
}
