/*
 * Keeps shared, app-wide state for the paged story list. It holds the ordered page ranges, the
 * fragment shown at each pager position, two change flags and the item animation parameters.
 * Callers go through the synchronized getInstance, fill the list with addPage, and then use page
 * indexes to look up neighbouring pages and item ranges. getPageNumber and getAnimParam sort the
 * stories again with StoryListActivity.sStorySortBy and search each page's range for a title, so
 * the pages must have been built against that same sort order.
 */
package com.teltario.story.storylist;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.teltario.story.provider.StoryListManager;
import com.teltario.story.ui.StoryListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StoryListHelper {

    private static final String TAG = "StoryListHelper";

    /**
     * Created lazily by getInstance; after that, every caller shares this one helper and its page
     * list.
     */
    private static StoryListHelper sInstance;

    /**
     * Stays -1 until setTotalPageSize is called; nothing here updates it from mPageList.
     */
    private int mTotalPageSize = -1;
    private boolean mIsDelete = false;
    private boolean mIsRename = false;

    /**
     * Keyed by pager position; StoryListPageAdapter adds and removes entries as fragments are
     * created and destroyed.
     */
    private Map<Integer, Fragment> mPageFramentMap = new HashMap<Integer, Fragment>();
    private int mNewItemAnimParams[] = null;
    private int mDeleteItemAnimParams[] = null;

    /**
     * Pages in display order, so list index 0 is the first page; getPreviousPage and getNextPage
     * rely on this order.
     */
    private ArrayList<Page> mPageList = new ArrayList<Page>();

    public static final int PREVIOUS_PAGE = 0;
    public static final int CURRENT_PAGE = 1;
    public static final int NEXT_PAGE = 2;

    /**
     * The Context is used only on the first call, and the constructor ignores it, so the helper
     * holds no reference to any Activity.
     */
    public static synchronized StoryListHelper getInstance(Context c) {
        if (sInstance == null) {
            sInstance = new StoryListHelper(c);
        }
        return sInstance;
    }

    public StoryListHelper(Context c) {

    }

    public void setTotalPageSize(int totalPageSize) {
        mTotalPageSize = totalPageSize;
    }

    public int getTotalPageSize() {
        return mTotalPageSize;
    }

    /**
     * The argument is cast to Page, so passing any other type throws ClassCastException.
     */
    public void addPage(Object o) {
        Page p = (Page) o;
        mPageList.add(p);
    }

    public int getPageSize() {
        return mPageList.size();
    }

    /**
     * Returns null for index 0 and for any index at or past the end; for example, with 3 pages,
     * index 2 returns the page at 1.
     */
    public Page getPreviousPage(int index) {
        Page p = null;
        int size = getPageSize();
        if (index > 0 && size != 0 && index < size) {
            p = mPageList.get(index - 1);
        }
        return p;
    }

    public Page getCurrentPage(int index) {
        Page p = null;
        int size = getPageSize();
        // Returns null when the list is empty or the index is at or past the end.
        if (size != 0 && index < size) {
            p = mPageList.get(index);
        }
        return p;
    }

    public Page getNextPage(int index) {
        Page p = null;
        int size = getPageSize();
        // For example, with 3 pages, index 1 returns the page at 2, and index 2 returns null
        // because 3 is not below 3.
        if (size != 0 && index + 1 < size) {
            p = mPageList.get(index + 1);
        }
        return p;
    }

    /**
     * Returns {from, to} for the page at index, or null when getCurrentPage finds no page.
     */
    public int[] getPageRange(int index) {
        int[] where = null;
        Page page = getCurrentPage(index);

        if (page != null) {
            int start = page.getPageFrom();
            int end = page.getPageTo();
            where = new int[] {
                    start, end
            };
        }
        return where;
    }

    /**
     * Returns {page number starting at 1, row, index in the sorted list} for the first story whose
     * name equals title. When no story matches, it returns {1, 0, 0}.
     */
    public int[] getPageNumber(Context c, String title) {
        int[] where = new int[3];

        StoryListManager slm = new StoryListManager(c);
        ArrayList<StoryListManager.StoryModel> al =
                slm.sortBy(StoryListActivity.sStorySortBy);

        for (int page = 0; page < mPageList.size(); page++) {
            Page p = getCurrentPage(page);
            if (p != null) {
                int start = p.getPageFrom();
                int size = p.getPageTo();
                int row = 0;

                // Limits the page's last index to the last story, so a range that runs past the
                // sorted list does not cause an out-of-bounds access.
                if (size > al.size() - 1)
                    size = al.size() - 1;

                for (int i = start; i <= size; i++) {
                    if (title.equals(al.get(i).getName())) {
                        // On the first page the row is counted from 1, while on later pages it is
                        // counted from 0. For example, with the first page covering 0..5 and the
                        // title at index 2, the result is {1, 3, 2}; with the second page covering
                        // 6..11 and the title at index 7, the result is {2, 1, 7}.
                        if (page == 0)
                            row++;
                        where[0] = page + 1; // page number.
                        where[1] = row; // row number.
                        where[2] = i; // item index.
                        return where;
                    }
                    row++;
                }
            }
        }
        where[0] = 1; // page number.
        // This is the fallback when nothing matches: first page, with row and index left at 0.
        return where;
    }

    /**
     * Returns four strings, {zoom, translate, next page's first index, current page's first
     * index}, for the first story named title, or {"false","false","0","0"} when there is no
     * match.
     */
    public String[] getAnimParam(Context c, String title) {
        StoryListManager slm = new StoryListManager(c);
        ArrayList<StoryListManager.StoryModel> al =
                slm.sortBy(StoryListActivity.sStorySortBy);

        int size = mPageList.size();
        for (int page = 0; page < size; page++) {
            Page p = getCurrentPage(page);
            if (p != null) {
                int start = p.getPageFrom();
                int end = p.getPageTo();

                // Also bounded by the list size, so a page range longer than the sorted list stops
                // early.
                for (int i = start; i <= end && i < al.size(); i++) {
                    if (title.equals(al.get(i).getName())) {
                        // page never goes past size - 1 inside this loop, so zoom is "true"
                        // whenever a match is found.
                        String zoom = String.valueOf((size - 1 >= page) ? true : false);
                        String translate = String
                                .valueOf((i == al.size() - 1) ? false : true);
                        // p is non-null at this point, so this always takes the current page's own
                        // range.
                        int[] preParam =
                                p != null ? new int[] {
                                    p.getPageFrom(), p.getPageTo()
                                } : new int[] {
                                        end, end
                                };
                        // When there is no next page, its first index falls back to this page's
                        // last index. For example, if the last page is 6..8, next_from becomes
                        // "8".
                        Page next_page = getNextPage(page);
                        int[] nextParam = next_page != null ? new int[] {
                                next_page.getPageFrom(), next_page.getPageTo()
                        } : new int[] {
                                end, end
                        };
                        String next_from = String.valueOf(nextParam[0]);
                        String pre_from = String.valueOf(preParam[0]);
                        String[] location = new String[] {
                                zoom, translate, next_from, pre_from
                        };
                        return location;
                    }
                }
            }
        }
        String[] location = new String[] {
                "false", "false", "0", "0"
        };
        return location;
    }

    public void setRenameChanged(boolean rename) {
        mIsRename = rename;
    }

    public boolean isRenameChanged() {
        return mIsRename;
    }

    public void setDeleteChanged(boolean delete) {
        mIsDelete = delete;
    }

    public boolean isDeleteChanged() {
        return mIsDelete;
    }

    public void clearPageList() {
        mPageList.clear();
    }

    /**
     * Replaces any fragment already stored at that position.
     */
    public void setFragment(int index, Fragment f) {
        mPageFramentMap.put(index, f);
    }

    /**
     * Returns null when no fragment is registered at that position.
     */
    public Fragment getCurrentFragment(int position) {
        Fragment f = null;
        if (mPageFramentMap.containsKey(position)) {
            f = mPageFramentMap.get(position);
        }
        return f;
    }

    public void removeFragment(int position) {
        mPageFramentMap.remove(position);
    }

    public int getPageFragmentSize() {
        return mPageFramentMap.size();
    }

    public void setNewItemAnimate(int params[]) {
        mNewItemAnimParams = params;
    }

    public int[] getNewItemAnimate() {
        return mNewItemAnimParams;
    }

    public void setDeleteItemAnimate(int params[]) {
        mDeleteItemAnimParams = params;
    }

    public int[] getDeleteItemAnimate() {
        return mDeleteItemAnimParams;
    }

    /**
     * An inner, non-static class, so creating a Page needs a helper instance. It holds a page
     * number, an item count and the inclusive range from..to of indexes in the sorted story list.
     */
    public class Page {

        protected int mPageNumber;
        protected int mItems;
        protected int mFrom;
        protected int mTo;

        public Page(int p, int i, int f, int t) {
            mPageNumber = p;
            mItems = i;
            mFrom = f;
            mTo = t;
        }

        public int getPageNumber() {
            return mPageNumber;
        }

        public int getPageFrom() {
            return mFrom;
        }

        public int getPageTo() {
            return mTo;
        }

    }
}
