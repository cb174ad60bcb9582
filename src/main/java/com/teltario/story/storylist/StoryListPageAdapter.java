/*
 * Serves one StoryListFragment per pager page and keeps StoryListHelper's position-to-fragment map
 * in step with the pager. getItem and instantiateItem both register the fragment for their
 * position, replacing any old entry. destroyItem removes that entry before the superclass tears
 * the fragment down. The page count comes only from mTotalCount, which the constructor or
 * setTotalPage sets.
 */
package com.teltario.story.storylist;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

public class StoryListPageAdapter extends FragmentStatePagerAdapter {

    public static final boolean DEBUG = true;
    private static final String TAG = "StoryListPageAdapter";

    private Context mContext;
    private Fragment mFragment;
    private StoryListHelper mStoryListHelper;

    /**
     * This is the value getCount reports; the pager reads it again only after
     * notifyDataSetChanged.
     */
    public int mTotalCount = 10;

    public StoryListPageAdapter(Context c, FragmentManager fm,
            int totalCount) {
        super(fm);
        if (DEBUG) Log.d(TAG, "StoryListPageAdapter");
        mContext = c;
        mTotalCount = totalCount;
        mStoryListHelper = StoryListHelper.getInstance(c);
    }

    @Override
    public Fragment getItem(int position) {
        if (DEBUG) Log.d(TAG, "getItem @ position: " + position);
        mFragment = StoryListFragment.newInstance(mContext, position);
        // Removing the entry and then adding it again gives the same result as a plain put,
        // because setFragment already replaces.
        if (mStoryListHelper.getCurrentFragment(position) == null) {
            mStoryListHelper.setFragment(position, mFragment);
        } else {
            mStoryListHelper.removeFragment(position);
            mStoryListHelper.setFragment(position, mFragment);
        }
        return mFragment;
    }

    @Override
    public int getCount() {
        if (DEBUG) Log.d(TAG, "getCount @ mTotalCount: " + mTotalCount);
        return mTotalCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (DEBUG) Log.d(TAG, "instantiateItem @ position: " + position);
        // The superclass can return a restored fragment without calling getItem, so the fragment
        // is registered here as well to keep the helper's map in step.
        Object obj = super.instantiateItem(container, position);
        if (mStoryListHelper.getCurrentFragment(position) == null) {
            mStoryListHelper.setFragment(position, (Fragment) obj);
        } else {
            mStoryListHelper.removeFragment(position);
            mStoryListHelper.setFragment(position, (Fragment) obj);
        }
        return obj;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (DEBUG) Log.d(TAG, "destroyItem @ position: " + position);
        // Clears the helper's entry first, so getCurrentFragment returns null for this position
        // even if the superclass call below fails.
        if (mStoryListHelper.getCurrentFragment(position) != null) {
            mStoryListHelper.removeFragment(position);
        }
        // An IllegalStateException from the fragment transaction is logged and not thrown again,
        // so the pager carries on.
        try {
            super.destroyItem(container, position, object);
        } catch (IllegalStateException ex) {
            Log.e(TAG, "destroyItem:IllegalStateException\n" + ex.toString());
        }
    }

    public void setTotalPage(int totalPage) {
        mTotalCount = totalPage;
    }
}
