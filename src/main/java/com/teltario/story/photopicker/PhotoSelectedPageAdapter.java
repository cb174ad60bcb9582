/*
 * Splits the shared selected list into pages of a fixed number of images. Each page is a blank
 * PhotoSelectedPageFragment that is told its page index when instantiated and fills itself from
 * the list.
 */
package com.teltario.story.photopicker;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

public class PhotoSelectedPageAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = "PhotoSelectedPageAdapter";
    private static final boolean DEBUG = false;
    private final int mImagesPerPage;
    private final PhotoSelectedList<ImageItem> mSelectedList;

    public PhotoSelectedPageAdapter(FragmentManager fm, int imagesPerPage,
            PhotoSelectedList<ImageItem> selectedList) {
        super(fm);
        mImagesPerPage = imagesPerPage;
        mSelectedList = selectedList;
    }

    @Override
    public Fragment getItem(int position) {
        PhotoSelectedPageFragment fragment = new PhotoSelectedPageFragment();
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PhotoSelectedPageFragment fragment = (PhotoSelectedPageFragment) super
                .instantiateItem(container, position);
        // Set on every instantiation, including fragments the state adapter restores instead of
        // creating with getItem, so each page knows which slice to show.
        fragment.setPosition(position);
        return fragment;
    }

    @Override
    public int getCount() {
        // There is always at least one page. With 0 items this is -1/4 + 1 = 1, and with 8 items
        // at 4 per page it is 7/4 + 1 = 2.
        return ((mSelectedList.size() - 1) / mImagesPerPage) + 1;
    }
}
