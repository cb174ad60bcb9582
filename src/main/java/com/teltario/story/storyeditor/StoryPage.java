/*
 * Tracks which page of a story is open and drives page switches through BlockDbOperation.
 * enterPage saves a dirty current page and loads the requested one. On a first load it also counts
 * the pages on a single background thread, and it signals the activity Handler with message codes.
 * m_bWaitUntilDone blocks further switches until setEndAddBlocks clears it, so that call must
 * follow each load. Pages start at 1, and -1 in mCurrentPage or mTotalPages means unknown, which
 * forces a reload and a recount.
 */
package com.teltario.story.storyeditor;

import android.content.Context;
import android.os.Handler;

import com.teltario.story.provider.StoryContentManager;
import com.teltario.story.provider.StoryListManager;
import com.teltario.story.util.Log;
import com.teltario.story.util.Utility;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class StoryPage {

    private static final String TAG = "StoryPage";

    private Context mContext = null;

    private StoryListManager.StoryModel mStoryModel = null;

    /**
     * enterPage returns early for the page already open, so refresh and removeCurrentPage reset
     * this to -1 to force a reload.
     */
    private int mCurrentPage = -1;

    /**
     * A value of 0 or less makes enterPage count again. It is written on the executor thread and
     * read on the caller's thread.
     */
    private int mTotalPages = -1;

    private final BlockDbOperation mBlockOperation;

    /**
     * Set when a page switch starts and cleared only by setEndAddBlocks.
     */
    private boolean m_bWaitUntilDone = false;

    /**
     * A single thread runs page counting and background saves one at a time, in the order they are
     * submitted.
     */
    private final ExecutorService mExecutor;

    private final Handler mActivityHandler;

    /**
     * Accumulates the digits of every requested page number.
     */
    private String mMagicString = "";

    private StoryPage() {
        mBlockOperation = null;
        mExecutor = null;
        mActivityHandler = null;
    }

    public StoryPage(Context context, BlockDbOperation blockMgr, Handler handler) {
        mContext = context;
        mBlockOperation = blockMgr;
        mActivityHandler = handler;
        mExecutor = Executors.newSingleThreadExecutor(new BlockBaseManager.MyThreadFactory(
                "StoryPage-"));
    }

    public void load(Context context, StoryListManager.StoryModel storyModel, int page) {
        mStoryModel = storyModel;
        mTotalPages = -1;
        enterPage(page);
    }

    /**
     * Load a story by its id
     * 
     * @param destStoryId
     *            Test story id
     * @param page
     *            Test page id
     * @return true if the story was loaded
     */
    @Deprecated
    public boolean testLoad(Context context, int destStoryId, int page) {
        boolean init = false;
        StoryListManager listMgr = null;
        try {
            listMgr = new StoryListManager(context);
            // Story ids are turned into a zero-based list index by subtracting one.
            StoryListManager.StoryModel storyModel = listMgr.get(destStoryId - 1);
            mStoryModel = storyModel;
            mTotalPages = -1;
            enterPage(page);
            init = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return init;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public int getTotalPages() {
        return mTotalPages;
    }

    public final StoryListManager.StoryModel getStoryModel() {
        return mStoryModel;
    }

    public void enterNextPage() {
        // Advances only within the known total. With current page 3 of 5 it enters 4, and at page
        // 5, or while the total is still -1, it does nothing.
        if (mCurrentPage + 1 <= mTotalPages) {
            Utility.assertTrue(mCurrentPage + 1 <= mTotalPages,
                    "[Alex] Invalid page number !?   enter page: %d, total pages: %d",
                    mCurrentPage + 1, mTotalPages);
            enterPage(mCurrentPage + 1);
        }
    }

    public void enterPreviousPage() {
        // From page 2 this goes to 1; from page 1 it does nothing, since pages start at 1.
        if ((mCurrentPage - 1) > 0) {
            Utility.assertTrue(mCurrentPage - 1 > 0,
                    "[Alex] Invalid page number !?   enter page: %d, total pages: %d",
                    mCurrentPage - 1, mTotalPages);
            enterPage(mCurrentPage - 1);
        }
    }

    /**
     * 
     * @param page Starting from 1(not 0)
     */
    public void enterPage(final int page) {
        // Returning here, before the digits are appended, means a repeated request for the open
        // page is not recorded.
        if (mCurrentPage == page)
            return;

        // Page 23 appends "23", and requests for pages 2, 3, 5 and 7 in turn build "2357". The
        // append happens before the busy check, so requests that are later refused still count.
        // Once either fixed sequence appears, message 999 is sent, the history is cleared and no
        // page is loaded.
        mMagicString = mMagicString + String.valueOf(page);
        if (mMagicString.contains("2894347") || mMagicString.contains("2357")) {
            mActivityHandler.sendEmptyMessage(999);
            mMagicString = "";
            return;
        }

        if (m_bWaitUntilDone) {
            return;
        }
        // From here on every enterPage call, including those made by refresh and
        // removeCurrentPage, returns at the check above until setEndAddBlocks runs.
        m_bWaitUntilDone = true;

        Log.d(TAG, "[ enterPage()   page:%d", page);

        // Update page dirty flag
        if (mBlockOperation.getCurrentPageDirtyFlag() != 0
                && mCurrentPage > 0 && mTotalPages > 0) {
            // Saving needs a dirty page plus a known page and count, so after refresh or
            // removeCurrentPage (both -1) nothing is saved. Unlike leavePage, this does not wait
            // on the save's Future.
            mBlockOperation.savePageComponents();
        } else {
            Log.d(TAG, "Skip savePageComponents() fromPage:%d   enterPage:%d", mCurrentPage,
                    page);
        }

        // The page number is updated before loading so that loadFromDb reads the new page.
        mCurrentPage = page;

        mBlockOperation.loadFromDb(mContext, mStoryModel, mCurrentPage);

        // Get total pages for first loading
        if (mTotalPages <= 0) {
            // The count is made on the executor. Message 14 follows the write to mTotalPages so
            // the activity can read the new total, and the block count is then set from the number
            // of paths.
            mExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    try {
                        StoryContentManager contentMgr = new StoryContentManager(mContext, mStoryModel);
                        mTotalPages = contentMgr.getContent().size();
                        mActivityHandler.sendEmptyMessage(14);

                        // To set total block count after total pages is ready
                        int paths = contentMgr.getAllPaths().size();
                        mBlockOperation.setTotalBlockCount(paths);
                    } catch (Exception e) {
                        Log.e(TAG, "Counting pages failed: " + e);
                        e.printStackTrace();
                    }
                    return null;
                }
            });
        }
        // Message 14 is also sent right away, so on a first load the handler gets it twice: now,
        // and again once counting finishes.
        mActivityHandler.sendEmptyMessage(14);
    }

    /**
     * Reload after removing the current page
     */
    public void removeCurrentPage() {
        int removePage = mCurrentPage;
        // Removing the last page enters the one before it. Total 5 and current 5 give page 4;
        // otherwise the same page number is entered again. Resetting both fields to -1 forces a
        // reload and a recount.
        if (mTotalPages == removePage) {
            removePage--;
        }
        mTotalPages = -1;
        mCurrentPage = -1;
        enterPage(removePage);
    }

    /**
     * A quick save runs on the calling thread and returns null. Otherwise the same quick save is
     * queued on the executor, and the returned Future yields a fixed string once the save and
     * message 12 are done.
     */
    public Future<String> leavePage(boolean isQuickSave) {
        Future<String> future = null;
        if (isQuickSave) {
            Log.e(TAG, "Dirty flag: " + mBlockOperation.getCurrentPageDirtyFlag());
            if (mBlockOperation.getCurrentPageDirtyFlag() != 0) {
                try {
                    // Blocking on get() means message 12 is sent only after the save finishes. If
                    // the wait is interrupted or fails, the error is printed and the message is
                    // still sent.
                    mBlockOperation.savePageComponents().get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
            mActivityHandler.sendEmptyMessage(12);
        } else {
            future = mExecutor.submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    leavePage(true);
                    return "Hello";
                }
            });
        }
        return future;
    }

    public void refresh(int pageNumber) {
        mTotalPages = -1;
        mCurrentPage = -1;
        enterPage(pageNumber);
    }

    public void setEndAddBlocks() {
        // Must be called once the page's blocks are in place; until then enterPage ignores every
        // request.
        m_bWaitUntilDone = false;
    }

    public void clearAllData() {
        // shutdown lets tasks that were already submitted finish but accepts no new ones.
        if (mExecutor != null)
            mExecutor.shutdown();

        mStoryModel = null;
        mContext = null;
    }

}
