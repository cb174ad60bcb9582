package com.teltario.story.mapeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.teltario.story.R;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

/**
 * The overlay that holds an item for each image location on the map. Tapping
 * an item shows its image thumbnail on a stick; tapping it again brings back
 * the plain stick marker. The Google Maps twin of {@link BaiduStickOverlay}.
 *
 * @see {@link ImageStickDrawable} for the image stick effect.
 */
public class StickOverlay extends ItemizedOverlay<OverlayItem> {

    /** The plain stick marker shown when no thumbnail is displayed */
    private final Drawable mDefaultMarker;

    private final OverlayItem[] mItems;

    /** Target thumbnail size in pixels. */
    private final int mWidth;
    private final int mHeight;

    private final Context mContext;

    public StickOverlay(Drawable defaultMarker, OverlayItem[] items, Context context) {
        super(boundCenterBottom(defaultMarker));
        mDefaultMarker = defaultMarker;
        mItems = items;
        mContext = context;
        mWidth = context.getResources().getDimensionPixelSize(R.dimen.map_editor_image_width);
        mHeight = context.getResources().getDimensionPixelSize(R.dimen.map_editor_image_height);
        populate();
    }

    @Override
    protected OverlayItem createItem(int i) {
        return mItems[i];
    }

    @Override
    public int size() {
        return mItems.length;
    }

    @Override
    protected boolean onTap(int index) {
        OverlayItem item = getItem(index);
        // A marker other than the stick means a thumbnail is showing, so the tap restores the stick.
        if (item.getMarker(0) != null && item.getMarker(0) != mDefaultMarker) {
            item.setMarker(mDefaultMarker);
        } else {
            // The item title holds the image id; 0 (a search result) has no image.
            long imageId = Long.parseLong(item.getTitle());
            if (imageId != 0) {
                Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(),
                        imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
                // An image without a thumbnail keeps its stick.
                if (bitmap != null) {
                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, mWidth, mHeight);
                    item.setMarker(boundCenterBottom(new ImageStickDrawable(mContext.getResources().getDrawable(
                            R.drawable.map_editor_thumbnail_frame), bitmap, mDefaultMarker)));
                }
            }
        }
        return true;
    }

}
