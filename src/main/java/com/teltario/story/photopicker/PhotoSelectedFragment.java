/*
 * Shows the shared selected list as a ViewPager of thumbnail pages, with a count label and a
 * "from–to" range label. It gets the list from the host PhotoPickerActivity and listens for
 * changes only between onStart and onStop. On each change it refreshes the adapter, then the
 * count, the page position and the range, in that order. Across recreation it saves the index of
 * one image and turns it back into a page number once the adapter is set.
 */
package com.teltario.story.photopicker;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.story.R;
import com.teltario.story.ui.PhotoPickerActivity;

public class PhotoSelectedFragment extends CacheableFragment implements
        ViewPager.OnPageChangeListener, DataSetListener {
    private static final String TAG = "PhotoSelectedFragment";
    private static final boolean DEBUG = false;
    private static final String KEY_STATE_PAGE_ITEM_IMAGE_INDEX = "key_state_page_item_image_index";
    private ViewPager mViewPager;
    private PhotoSelectedPageAdapter mFragmentAdapter;
    private TextView mTextCount;
    private TextView mTextBetween;
    private Typeface mTypeface;
    private int mCurrentSelectedListSize;
    /**
     * -1 means no restored index is waiting; otherwise it holds the image index from saved state.
     */
    private int mImageIndex = -1;

    /**
     * A pending restored index wins and is used once. Otherwise, when the list grows the pager
     * jumps to the last page so the new item shows. When the list shrinks it moves back only if
     * the current page no longer exists. The move is animated only when neither the old nor the
     * new size is zero.
     */
    private void updatePagePosition() {
        if (mImageIndex > -1) {
            // The image index is divided by images per page: index 7 with 4 per page gives page 1.
            mViewPager.setCurrentItem(mImageIndex / mImagesPerPage, true);
            mImageIndex = -1;
        } else {
            boolean smooth = mSelectedList.size() != 0
                    && mCurrentSelectedListSize != 0;
            if (mSelectedList.size() > mCurrentSelectedListSize) {
                int position = calculateLastPagePosition();
                if (mViewPager.getCurrentItem() != position)
                    mViewPager.setCurrentItem(position,smooth);
            } else {
                int position = calculateLastPagePosition();
                if (mViewPager.getCurrentItem() > position)
                    mViewPager.setCurrentItem(position,smooth);
            }
        }
        // Stored so the next change can tell growth from shrinkage.
        mCurrentSelectedListSize = mSelectedList.size();
    }

    private int calculateLastPagePosition() {
        // For 9 items at 4 per page this is 8/4 = 2. For 0 items it is -1/4, which Java truncates
        // to 0.
        return (mSelectedList.size() - 1) / mImagesPerPage;
    }

    private PhotoSelectedList<ImageItem> mSelectedList;
    private int mImagesPerPage;

    public PhotoSelectedFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Computed before the view exists so the adapter, the range label and the saved index all
        // use the same page size.
        mImagesPerPage = calculateImagesPerPage(getResources());
        if (savedInstanceState != null) {
            mImageIndex = savedInstanceState
                    .getInt(KEY_STATE_PAGE_ITEM_IMAGE_INDEX);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.photo_picker_photo_selected,
                container, false);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mViewPager = (ViewPager) view.findViewById(R.id.view_pager);
        // Keeps three pages on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setOnPageChangeListener(this);

        mTextCount = (TextView) view.findViewById(R.id.text_count);
        mTextBetween = (TextView) view.findViewById(R.id.text_between);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a PhotoPickerActivity, or this cast throws.
        PhotoPickerActivity photoActivity = ((PhotoPickerActivity) getActivity());
        mTypeface = Typeface.createFromAsset(photoActivity.getAssets(), "fonts/Roboto-Thin.ttf");
        mTextCount.setTypeface(mTypeface);
        mSelectedList = photoActivity
                .getPhotoSelectedList();
        mFragmentAdapter = new PhotoSelectedPageAdapter(getFragmentManager(),
                mImagesPerPage, mSelectedList);
        mViewPager.setAdapter(mFragmentAdapter);
        // Sets the baseline size that updatePagePosition compares against on the first change.
        mCurrentSelectedListSize = mSelectedList.size();
        if (mImageIndex > -1) {
            updatePagePosition();
        }

        updateTextCount();
        updateTextBetween(mViewPager.getCurrentItem());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is only registered while the fragment is started; changes made while it is
        // stopped don't reach it.
        mSelectedList.addDataSetListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mSelectedList.removeDataSetListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        updateTextBetween(position);
    }

    private void updateTextCount() {
        mTextCount.setText(mSelectedList.size() + "");
        // The label is marked activated only when the count equals the limit, so with UNLIMITED
        // (-1) it never is.
        if (mSelectedList.getLimit() == mSelectedList.size()) {
            mTextCount.setActivated(true);
        } else {
            mTextCount.setActivated(false);
        }
    }

    private void updateTextBetween(int position) {
        // The range is hidden while the items don't fill one page. With 4 per page, 10 items and
        // page 2, from is 9 and to is min(12, 10) = 10.
        if (mSelectedList.size() < mImagesPerPage) {
            mTextBetween.setText("");
        } else {
            int from = (position * mImagesPerPage) + 1;
            int to = (position + 1) * mImagesPerPage;
            to = Math.min(to, mSelectedList.size());
            mTextBetween.setText(getString(
                    R.string.photo_picker_photo_selected_text_between, from,
                    to));
        }
    }

    @Override
    public void onDataSetChanged() {
        // The adapter is null until onActivityCreated, so earlier changes are ignored.
        if (mFragmentAdapter != null) {
            // The adapter is notified first so that the page count is current before the position
            // is changed.
            mFragmentAdapter.notifyDataSetChanged();
            updateTextCount();
            updatePagePosition();
            updateTextBetween(mViewPager.getCurrentItem());
        }
    }

    public static int calculateImagesPerPage(Resources res) {
        int descWidth = res
                .getDimensionPixelSize(R.dimen.photo_picker_photo_selected_desc_width);
        int itemWidth = res
                .getDimensionPixelSize(R.dimen.photo_picker_photo_selected_item_width);
        int spaceing = res
                .getDimensionPixelSize(R.dimen.photo_picker_photo_selected_item_horizontal_spacing);
        int widthPixels = res.getDisplayMetrics().widthPixels;
        // Width left after the description area, divided by one item plus its spacing. A 1080px
        // width, 200px description, 100px item and 10px spacing give 880/110 = 8.
        int imagesPerPage = (widthPixels - descWidth)
                / (itemWidth + spaceing);
        // Raised to 1 because this value is used as a divisor for paging.
        if (imagesPerPage == 0)
            imagesPerPage++;
        return imagesPerPage;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        int index;
        // Saves an image index that maps back to the same page. The last page saves the last
        // image, page 0 saves 0, and any other page saves its middle image. Page 2 at 4 per page
        // saves 8 + 2 = 10, and 10/4 = 2 on restore.
        if (mViewPager.getCurrentItem() == calculateLastPagePosition()) {
            index = mCurrentSelectedListSize - 1;
        } else {
            if (mViewPager.getCurrentItem() == 0) {
                index = 0;
            } else {
                index = (mViewPager.getCurrentItem() * mImagesPerPage)
                        + (mImagesPerPage / 2);
            }
        }
        outState.putInt(KEY_STATE_PAGE_ITEM_IMAGE_INDEX, index);
    }
}
