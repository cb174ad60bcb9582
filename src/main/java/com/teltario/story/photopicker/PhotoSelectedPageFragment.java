/*
 * One page of the selected-photo strip, holding a fixed row of image slots, one per image on a
 * page. It fills the slots from the shared selected list, starting at its page index times the
 * page size. Thumbnails load through BitmapWorkerTask with the activity's detail cache, and any
 * slots left over are blanked. Tapping a filled slot removes that item from the list; the list
 * then notifies this page and the other listeners so they redraw.
 */
package com.teltario.story.photopicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.teltario.story.R;
import com.teltario.story.cache.BitmapWorkerTask;
import com.teltario.story.ui.PhotoPickerActivity;

public class PhotoSelectedPageFragment extends CacheableFragment
        implements View.OnClickListener, DataSetListener {
    private static final String TAG = "PhotoSelectedPageFragment";
    private static final boolean DEBUG = false;
    /**
     * Page index assigned by PhotoSelectedPageAdapter.
     */
    private int mCurrentPosition;
    private ImageView[] mImages;
    private View[] mOverlays;
    private PhotoSelectedList<ImageItem> mSelectedList;
    private int mNumberOfImages;
    private int mIconWidth;
    private int mIconHeight;

    /**
     * May run before onActivityCreated; updateImages does nothing until the list is set, and
     * onActivityCreated draws again.
     */
    public void setPosition(int position) {
        mCurrentPosition = position;
        updateImages();
    }

    public PhotoSelectedPageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same formula as PhotoSelectedFragment so the slot count matches the adapter's
        // paging.
        mNumberOfImages = PhotoSelectedFragment
                .calculateImagesPerPage(getResources());
        mIconWidth = getResources()
                .getDimensionPixelSize(R.dimen.photo_picker_folder_detail_item_icon_width);
        mIconHeight = getResources()
                .getDimensionPixelSize(R.dimen.photo_picker_folder_detail_item_icon_height);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        LinearLayout imageContainer = new LinearLayout(getActivity());
        imageContainer.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        imageContainer.setOrientation(LinearLayout.HORIZONTAL);
        mImages = new ImageView[mNumberOfImages];
        mOverlays = new View[mNumberOfImages];
        // Each inflate attaches a new child at the end, so getChildAt(i) is the item just added.
        for (int i = 0; i < mNumberOfImages; ++i) {
            inflater.inflate(R.layout.photo_picker_photo_selected_item,
                    imageContainer, true);
            mImages[i] = (ImageView) imageContainer.getChildAt(i).findViewById(
                    android.R.id.icon);
            mOverlays[i] = imageContainer.getChildAt(i).findViewById(
                    R.id.overlay);
        }
        return imageContainer;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        PhotoPickerActivity pickerActivity = (PhotoPickerActivity) getActivity();
        setLruCache(pickerActivity.getDetailLruCache());
        mSelectedList = pickerActivity.getPhotoSelectedList();
        updateImages();
    }

    @Override
    public void onStart() {
        super.onStart();
        mSelectedList.addDataSetListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mSelectedList.removeDataSetListener(this);
    }

    private void updateImages() {
        if (mSelectedList != null) {
            // With page 2, 4 slots and 10 items, from is 8 and to is min(12, 10) = 10. That fills
            // 2 slots, and slots 2 and 3 are blanked.
            int from = mCurrentPosition
                    * mNumberOfImages;
            int to = from + mNumberOfImages;
            to = Math.min(to, mSelectedList.size());
            int count = to - from;
            count = Math.min(count, mNumberOfImages);
            int index = 0;
            for (; index < count; ++index) {
                ImageItem item = mSelectedList.get(index + from);
                // The tag carries the item so onClick knows what to remove.
                mImages[index].setTag(item);
                mImages[index].setOnClickListener(this);
                BitmapWorkerTask.loadBitmap(item.getId(), null,
                        item.getOrientation(), mImages[index],
                        BitmapWorkerTask.SizeType.CROP_EXICTLY, mIconWidth, mIconHeight, null,
                        getLruCache());
                mOverlays[index].setVisibility(View.VISIBLE);
            }
            // Blanking the rest keeps images from a longer list from lingering and stops taps on
            // empty slots.
            for (; index < mNumberOfImages; ++index) {
                mImages[index].setTag(null);
                mImages[index].setOnClickListener(null);
                mImages[index].setImageBitmap(null);
                mOverlays[index].setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Removes by equals; the list's notification then redraws every started page and the
        // parent fragment.
        mSelectedList.remove((ImageItem) v.getTag());
    }

    @Override
    public void onDataSetChanged() {
        updateImages();
    }
}
