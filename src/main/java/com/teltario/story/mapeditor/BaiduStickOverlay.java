package com.teltario.story.mapeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.teltario.story.R;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;

/**
 * The overlay that holds an item for each image location on the map. Tapping
 * an item shows its image thumbnail on a stick; tapping it again brings back
 * the plain stick marker.
 *
 * @see {@link ImageStickDrawable} for the image stick effect.
 */
public class BaiduStickOverlay extends ItemizedOverlay {

    /** The plain stick marker shown when no thumbnail is displayed */
    private final Drawable mDefaultMarker;

    /**
     * Target thumbnail size in pixels. The MINI_KIND thumbnail is center-cropped to this size
     * before it is framed.
     */
    private final int mWidth;
    private final int mHeight;

    private final Context mContext;

    MapView mMapView ;

    public BaiduStickOverlay(Drawable defaultMarker, Context context, MapView mapView) {
        super(defaultMarker, mapView);
       // The stored default marker is always the stick resource. The defaultMarker argument goes
       // only to the superclass.
       mDefaultMarker = context.getResources().getDrawable(R.drawable.map_editor_stick);
        mContext = context;
        mWidth = context.getResources().getDimensionPixelSize(R.dimen.map_editor_image_width);
        mHeight = context.getResources().getDimensionPixelSize(R.dimen.map_editor_image_height);
        mMapView = mapView;
    }

    @Override
    protected boolean onTap(int index) {
        // A set marker other than the stick means a thumbnail is showing, so the tap restores the
        // stick. Otherwise a thumbnail marker is built.
        if (getItem(index).getMarker() != null && getItem(index).getMarker() != mDefaultMarker) {
            getItem(index).setMarker(mDefaultMarker);
            updateItem(getItem(index));
            mMapView.refresh();
        } else {

            // The item title holds the image id as a decimal string, and a non-numeric title
            // throws NumberFormatException. An id of 0 leaves the marker unchanged.
            long filedID = Long.parseLong(getItem(index).getTitle());
            if (filedID != 0) {
                Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(),
                        filedID, MediaStore.Images.Thumbnails.MINI_KIND, null);
                if (bitmap != null) {
                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, mWidth, mHeight);
                }
                // An image without a thumbnail keeps its stick.
                if (bitmap == null) {
                    return true;
                }

                // produce ImageStickDrawable
                Drawable drawable = new ImageStickDrawable(mContext.getResources().getDrawable(R.drawable.map_editor_thumbnail_frame), bitmap, mDefaultMarker);
                // Bounds must be set before drawing, because ImageStickDrawable translates the
                // canvas by the top-left of its bounds.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());


                //produce bitmap from ImageStickDrawable
                Bitmap finalBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                // The framed thumbnail is rendered once into an ARGB bitmap. Its size is the
                // intrinsic size, which covers the frame, its padding and the stick.
                Canvas finalCanvas = new Canvas(finalBitmap);
                drawable.draw(finalCanvas);

                // use the rendered thumbnail as marker
                getItem(index).setMarker(new BitmapDrawable(finalBitmap));
                updateItem(getItem(index));
                mMapView.refresh();
            }
        }
        // The tap is always consumed, whichever branch ran.
        return true;
    }

}
