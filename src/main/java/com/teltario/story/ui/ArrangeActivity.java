/*
 * Lets the user rearrange a story's pages and the photo components on them in a grid, then writes
 * the new layout back. On creation it loads the story's pages through StoryContentManager,
 * resolves every component path to a media-store image in batches, and builds a GroupSet in which
 * each page is a group of items; the adapter draws that set and calls back into this activity for
 * moves and added pages. Each structural change is also appended to mOperations as a text record,
 * so that after recreation the set rebuilt from stored content can be replayed into the same
 * shape. Choosing Done saves on a background task and returns the last modified page number in the
 * result intent, while a two-step tutorial overlay stays on the window until the user dismisses
 * it.
 */
package com.teltario.story.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.WindowManager;
import android.widget.GridView;

import com.teltario.story.R;
import com.teltario.story.arrange.GroupSet;
import com.teltario.story.arrange.GroupSet.GroupSizeChangedListener;
import com.teltario.story.arrange.GroupSet.Position;
import com.teltario.story.arrange.IGroup;
import com.teltario.story.arrange.IGroupItem;
import com.teltario.story.arrange.LoadingFragment;
import com.teltario.story.arrange.PageArrayAdapter;
import com.teltario.story.arrange.PageArrayAdapter.ViewOperationCallbacks;
import com.teltario.story.arrange.PageGroup;
import com.teltario.story.arrange.PageGroupItem;
import com.teltario.story.cache.LruCacheBitmap;
import com.teltario.story.photopicker.ImageItem;
import com.teltario.story.provider.Helper;
import com.teltario.story.provider.StoryContentManager;
import com.teltario.story.provider.StoryContentManager.ComponentModel;
import com.teltario.story.provider.StoryContentManager.PageModel;
import com.teltario.story.provider.StoryListManager;
import com.teltario.story.provider.StoryListManager.StoryModel;
import com.teltario.story.util.AutoFillUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ArrangeActivity extends FragmentActivity implements
        ViewOperationCallbacks, GroupSizeChangedListener, OnDragListener,
        OnClickListener {
    private static final String TAG = "ArrangeActivity";
    private static final boolean DEBUG = false;
    /**
     * Saved-state keys; the group set itself is never saved, only the operation records that
     * rebuild it.
     */
    private static final String KEY_STATE_OPERATIONS = "key_state_operations";
    private static final String KEY_STATE_LAST_MODIFIED_PAGE_NUMBER = "key_state_last_modified_page_number";
    /**
     * Used in both directions: on the incoming intent it names the page to scroll to, on the
     * result it carries the last modified page.
     */
    public static final String EXTRA_PAGE_NUMBER = "extra_page_number";
    public static final String EXTRA_STORY_MODEL = "extra_story_model";

    /**
     * Stored in the activity's private preferences; once hideTutorial writes false, the overlay is
     * not shown again.
     */
    private static final String KEY_SHOW_TUTORIAL = "key_show_tutorial";
    /**
     * Holds 1 or 2 for the tutorial step; on first creation the field starts at 0, which
     * showTutorial treats the same as step 1.
     */
    private static final String KEY_STATE_TUTORIAL_PAGE_NUMBER = "key_state_tutorial_page_number";

    private GridView mGridView;
    private StoryContentManager mStoryContentManager;
    private StoryModel mStoryModel;
    /**
     * Bitmap cache handed to the adapter for thumbnails, keyed by a Long.
     */
    private LruCache<Long, Bitmap> mLruCache;

    /**
     * Pages as groups of items; positions used by move, addPage and the adapter are flat item
     * indexes across all groups in order.
     */
    private GroupSet<PageGroupItem> mGroupSet;
    private PageArrayAdapter mAdapter;

    /**
     * Records such as "SPLIT_GROUP,4" or "REMOVE_AND_ADD,from,to,position"; their order matters
     * because each index refers to the set as left by the records before it.
     */
    private ArrayList<String> mOperations;

    /**
     * 1-based page to scroll to in onResume; it is read from the intent only on first creation, so
     * after recreation it stays 0 and no scroll happens.
     */
    private int mPageNumber = 0;
    private int mLastModifiedPageNumber = 0;

    private View mScrollerTop;
    private View mScrollerBottom;

    private View mTutorial;
    private int mTutorialPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.arrange_activity);

        // Without the extra, the first story from StoryListManager is arranged; a decode failure
        // is only printed.
        if (getIntent().hasExtra(EXTRA_STORY_MODEL)) {
            try {
                mStoryModel = Helper.extraToStoryModel(getIntent()
                        .getByteArrayExtra(EXTRA_STORY_MODEL));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mStoryModel = new StoryListManager(this).get(0);
        }

        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        int memClass = manager.getMemoryClass();

        // A quarter of the memory class, which is given in megabytes, turned into bytes: a memory
        // class of 64 gives 1024 * 1024 * 64 / 4 = 16,777,216.
        int cacheSize = 1024 * 1024 * memClass / 4;

        mLruCache = new LruCacheBitmap(cacheSize);

        mGridView = (GridView) findViewById(android.R.id.list);
        mScrollerTop = findViewById(R.id.scroller_top);
        // Both scroller strips share one listener that auto-scrolls the grid while something is
        // dragged over them.
        mScrollerTop.setOnDragListener(mScrollerDragListener);
        mScrollerBottom = findViewById(R.id.scroller_bottom);
        mScrollerBottom.setOnDragListener(mScrollerDragListener);


        mGroupSet = new GroupSet<PageGroupItem>();
        // The set must be rebuilt from stored content before the replay, since the recorded
        // indexes only make sense against that starting shape.
        buildGroupSet();
        if (savedInstanceState != null) {
            mOperations = savedInstanceState
                    .getStringArrayList(KEY_STATE_OPERATIONS);
            restoreOperations(mGroupSet);
            mLastModifiedPageNumber = savedInstanceState.getInt(
                    KEY_STATE_LAST_MODIFIED_PAGE_NUMBER,
                    mLastModifiedPageNumber);

            // Defaults to step 1 if the key is absent.
            mTutorialPage = savedInstanceState.getInt(KEY_STATE_TUTORIAL_PAGE_NUMBER, 1);
        } else {
            mOperations = new ArrayList<String>();
            mPageNumber = getIntent().getIntExtra(EXTRA_PAGE_NUMBER,
                    mPageNumber);
        }

        mAdapter = new PageArrayAdapter(this, android.R.id.text1, mGroupSet,
                mGridView, mLruCache, this);
        // Runs before the adapter is attached, so the add-page indicator is already on when the
        // grid first draws.
        performAddPageButton();
        mGridView.setAdapter(mAdapter);
        mGridView.setOnDragListener(this);

        // Defaults to true, so the tutorial shows until it has been dismissed once.
        boolean showTutorial = getPreferences(Context.MODE_PRIVATE).getBoolean(KEY_SHOW_TUTORIAL, true);
        if (showTutorial) {
            showTutorial();
        }
    }

    /**
     * Adds a full-screen, non-focusable, transparent view straight to the window manager, so it
     * floats above the activity's layout; both buttons route to onClick.
     */
    private void showTutorial() {
        mTutorial = getLayoutInflater().inflate(R.layout.arrange_tutorial, null, false);
        mTutorial.findViewById(R.id.arrange_tutorial_button_01).setOnClickListener(this);
        mTutorial.findViewById(R.id.arrange_tutorial_button_02).setOnClickListener(this);

        // Restores the second step after recreation before the view is shown.
        if (mTutorialPage > 1) {
            showNextTutorial();
        }

        WindowManager.LayoutParams params =
                new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT);

        getWindowManager().addView(mTutorial, params);
    }

    /**
     * Clearing mTutorial afterwards keeps onDestroy from removing the same view a second time.
     */
    private void hideTutorial() {
        getWindowManager().removeView(mTutorial);
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(KEY_SHOW_TUTORIAL, false).apply();
        mTutorial = null;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.arrange_tutorial_button_01) {
            showNextTutorial();
        } else if(v.getId() == R.id.arrange_tutorial_button_02) {
            hideTutorial();
        }
    }

    /**
     * Setting the field to 2 lets onSaveInstanceState carry the step across recreation.
     */
    private void showNextTutorial() {
        mTutorialPage = 2;
        mTutorial.findViewById(R.id.arrange_tutorial_01).setVisibility(View.INVISIBLE);
        mTutorial.findViewById(R.id.arrange_tutorial_02).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // An overlay still attached when the activity is destroyed would otherwise be left on the
        // window manager.
        if(mTutorial != null) {
            getWindowManager().removeView(mTutorial);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(KEY_STATE_OPERATIONS, mOperations);
        outState.putInt(KEY_STATE_LAST_MODIFIED_PAGE_NUMBER,
                mLastModifiedPageNumber);
        outState.putInt(KEY_STATE_TUTORIAL_PAGE_NUMBER, mTutorialPage);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPageNumber > 0) {
            // Converts the page number to the flat grid position of its first item.
            int position = findPositionOfPage(mPageNumber);
            Log.d(TAG, "Scroll to position " + position);
            mGridView.setSelection(position);
        }
    }

    /**
     * Sums the sizes of all groups before the requested page; with group sizes 3, 2, 4, page 3
     * gives 3 + 2 = 5, page 1 gives 0, and page 10 is clamped to 3 and also gives 5.
     */
    private int findPositionOfPage(int pageNumber) {
        int position = 0;

        List<IGroup<PageGroupItem>> groupList = mGroupSet.getGroupList();

        pageNumber = Math.min(pageNumber, groupList.size());
        for (int i = 0, stop = pageNumber - 1; i < stop; i++) {
            position += groupList.get(i).size();
        }

        return position;
    }

    /**
     * Replays the records in order; a SPLIT_GROUP inserts a fresh empty page as addPage does, and
     * a REMOVE_AND_ADD reuses the already adjusted destination index that move wrote, so no offset
     * is applied again here.
     */
    private void restoreOperations(GroupSet<PageGroupItem> groupSet) {
        for (String operation : mOperations) {
            String[] args = operation.split(",");
            Operation op = Operation.valueOf(args[0]);
            switch (op) {
            case SPLIT_GROUP:
                mGroupSet.splitGroup(Integer.parseInt(args[1]), new PageGroup(
                        -1, null, 0));
                break;
            case REMOVE_AND_ADD:
                PageGroupItem pgi = mGroupSet.remove(Integer.parseInt(args[1]));
                mGroupSet.add(Integer.parseInt(args[2]), pgi,
                        Position.valueOf(args[3]));
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.arrange, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
        case R.id.arrange_menu_add_page:
            performAddPageButton();
            break;
        // Cancel just goes back; nothing is written, so the stored arrangement stays as it was.
        case R.id.arrange_menu_cancel:
            onBackPressed();
            break;
        case R.id.arrange_menu_done:

            // The loading dialog stays up until the task finishes and the activity closes.
            LoadingFragment lf = new LoadingFragment();
            lf.show(getSupportFragmentManager(), "loading");
            ArrangeAsyncTask arrangeAsyncTask = new ArrangeAsyncTask();
            arrangeAsyncTask.execute(null, null);

            break;
        default:
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Runs on the background task; flattens the set into one list in which each page is a marker
     * ComponentModel holding its 1-based number and template, followed by that page's components.
     */
    private void saveGroupSet() {
        List<IGroup<PageGroupItem>> pageList = mGroupSet.getGroupList();
        ArrayList<ComponentModel> allComponentList = new ArrayList<ComponentModel>();

        int pageSize = pageList.size();
        for (int i = 0; i < pageSize; i++) {
            PageGroup page = (PageGroup) pageList.get(i);

            ArrayList<ComponentModel> componentList = new ArrayList<ComponentModel>();
            for (int j = 0; j < page.size(); j++) {
                componentList.add(page.get(j).getComponentModel());
            }
            int template;
            // A page gets a new template when it has no PageModel, as pages created by addPage do,
            // or when its component count differs from the count at load: a page loaded with 3
            // components and now holding 2 is recomputed.
            if (page.getPageModel() == null
                    || page.getOldComponentSize() != page.size()) {
                template = AutoFillUtils.determineTemplate(this, componentList);
            } else {
                // page.getpageModel() not empty
                // and component size not change -> old template
                template = page.getPageModel().getTemplate();
            }

            ComponentModel pageComponentModel = new ComponentModel(i + 1,
                    template);
            allComponentList.add(pageComponentModel);
            allComponentList.addAll(componentList);
        }

        mStoryContentManager.arrangement(allComponentList);

        StoryListManager slm = new StoryListManager(this);
        // The third field is the info "<pages>/<flip type>"; only the page count changes.
        String info = mStoryModel.getInfo();
        // Keeps everything from the slash on and swaps the page count: info "5/A" with 7 pages
        // becomes "7/A", while a null info or one without a slash becomes just "7".
        int slash = info == null ? -1 : info.indexOf('/');
        StoryModel newModel = new StoryModel(mStoryModel.getName(),
                mStoryModel.getCover(), pageSize + (slash < 0 ? "" : info.substring(slash)));
        slm.edit(mStoryModel, newModel);
    }

    private void performAddPageButton() {
        mAdapter.showAddPageIndicator();
        // Redraws the visible children so the indicator appears without a data change.
        mGridView.invalidateViews();
    }

    @Override
    public void move(int from, int to, Position position) {
        if (from != to) {
            int offset = 0;
            if (from < to)
                offset = -1;
            PageGroupItem item = mGroupSet.remove(from);
            mGroupSet.add(to + offset, item, position);
            // The adjusted index is recorded, so replay can call remove and add directly.
            mOperations.add(Operation.REMOVE_AND_ADD + "," + from + ","
                    + (to + offset) + "," + position);
            // The extra step only affects the animation target, which for AFTER lies one past the
            // insert index.
            if (position == Position.AFTER) {
                offset++;
            }

            // The moved item's new group name is parsed as the page number.
            mLastModifiedPageNumber = Integer.parseInt(item.getGroup()
                    .getGroupName());

            mAdapter.notifyDataSetChangedShowAnimation(from, to + offset);
        }
    }

    /**
     * Builds the group set from stored content: gathers every component of every page, maps each
     * path to its media-store id and orientation, then creates one group per page in page order.
     */
    private void buildGroupSet() {
        mStoryContentManager = new StoryContentManager(this, mStoryModel);

        ArrayList<PageModel> pageList = mStoryContentManager.getContent();

        ArrayList<ComponentModel> allComponentModelList = new ArrayList<ComponentModel>();

        int pageSize = pageList.size();

        for (int i = 0; i < pageSize; i++) {
            allComponentModelList
                    .addAll(pageList.get(i).getAllComponents());
        }

        HashMap<String, ImageItem> pathToIdMap = new HashMap<String, ImageItem>();

        int cmForIndex = 0;

        int queryCount;

        // query the media store in batches of at most 600 paths
        do {
            ArrayList<String> selectionArgs = new ArrayList<String>();
            StringBuilder sb = new StringBuilder();
            sb.append(MediaStore.Images.Media.DATA).append(" IN (");
            queryCount = 0;
            while (cmForIndex < allComponentModelList.size()
                    && queryCount != 600) {
                selectionArgs
                        .add(allComponentModelList.get(cmForIndex).getPath());
                sb.append("?").append(",");
                cmForIndex++;
                queryCount++;
            }

            if (selectionArgs.size() > 0) {
                // Drops the trailing comma left after the last placeholder.
                sb.deleteCharAt(sb.lastIndexOf(","));
            }
            sb.append(")");

            Cursor cursor = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.ImageColumns._ID,
                            MediaStore.Images.ImageColumns.DATA,
                            MediaStore.Images.ImageColumns.ORIENTATION },
                    sb.toString(),
                    selectionArgs.toArray(new String[selectionArgs.size()]),
                    null);
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                // Keyed by file path; a path the media store did not return has no entry, so the
                // lookup below yields null for that item.
                pathToIdMap.put(cursor.getString(1), new ImageItem(cursor
                        .getLong(0), cursor.getInt(2), "ALL_FOLDER_ID_STRING"));
            }
            cursor.close();

        } while (cmForIndex < allComponentModelList.size());

        for (int i = 0; i < pageList.size(); i++) {
            PageModel page = pageList.get(i);
            ArrayList<ComponentModel> componentList = page.getAllComponents();

            // Each group starts with its 1-based index, its loaded PageModel and its component
            // count at load, which saveGroupSet later compares against.
            PageGroup pageGroup = new PageGroup(i + 1, page,
                    componentList.size());
            mGroupSet.addGroup(pageGroup);

            for (int j = 0; j < componentList.size(); j++) {
                ImageItem item = pathToIdMap.get(componentList.get(j).getPath());

                PageGroupItem pageGroupItem = new PageGroupItem(item,
                        componentList.get(j), page.getTemplate());
                pageGroup.add(pageGroupItem);
            }
        }

        // Attached only after the groups are filled.
        mGroupSet.addOnGroupSetSizeChagedListener(this);
    }

    @Override
    public void onGroupSetSizeChaged(
            GroupSet<? extends IGroupItem> groupSet) {
        List<IGroup<PageGroupItem>> groupList = mGroupSet.getGroupList();

        for (int i = 0; i < groupList.size(); i++) {
            ((PageGroup) groupList.get(i)).setPageIndex(i + 1);
        }

    }

    @Override
    public void addPage(int position) {
        // Splits the group at this flat position, placing a new empty page with no PageModel
        // there, and records the split for replay.
        mGroupSet.splitGroup(position, new PageGroup(
                -1, null, 0));
        mOperations.add(Operation.SPLIT_GROUP + "," + position);
        PageGroupItem item = mGroupSet.get(position);

        // One less than the page number of the item now at that position.
        mLastModifiedPageNumber = Integer.parseInt(item.getGroup()
                .getGroupName()) - 1;
        mGridView.invalidateViews();
    }

    /**
     * The views under the drag pointer now and just before, kept so the indicator on a view the
     * pointer has left can be hidden.
     */
    View mCurrentTarget;
    View mLastTarget;

    /**
     * Returns true for every event so the strips keep receiving location events; each one scrolls
     * the grid one step up or down.
     */
    private OnDragListener mScrollerDragListener = new OnDragListener() {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_LOCATION:
                if (v == mScrollerTop) {
                    mGridView.smoothScrollByOffset(-1);
                } else if (v == mScrollerBottom) {
                    mGridView.smoothScrollByOffset(1);
                }
                break;
            }
            return true;
        }

    };

    /**
     * The enum name is the first field of each operation record and is parsed back with valueOf.
     */
    private enum Operation {
        REMOVE_AND_ADD, SPLIT_GROUP
    }

    /**
     * Saves off the UI thread; onPostExecute runs on the UI thread and returns the incoming intent
     * as the result, with the last modified page added.
     */
    protected class ArrangeAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            saveGroupSet();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Intent intent = getIntent();
            intent.putExtra(ArrangeActivity.EXTRA_PAGE_NUMBER,
                    mLastModifiedPageNumber);
            Log.d(TAG, "return Page number = " + mLastModifiedPageNumber);
            setResult(RESULT_OK, intent);
            finish();
        }

    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) {
        case DragEvent.ACTION_DRAG_LOCATION:
            View target = pointToView((int) event.getX(), (int) event.getY());
            if (target != mCurrentTarget) {
                mLastTarget = mCurrentTarget;
                mCurrentTarget = target;
            }
            if (mCurrentTarget != null && mAdapter.isAcceppt(target)) {
                target.getHitRect(mRect);
                // The indicator gets the pointer's x relative to the target's left edge, which it
                // uses to pick a side.
                mAdapter.showInsertIndicator(target, event.getX() - mRect.left);
            }
            if (mLastTarget != null) {
                mAdapter.hideInsertIndicator(mLastTarget);
            }
            break;
        case DragEvent.ACTION_DRAG_EXITED:
            if (mCurrentTarget != null)
                mAdapter.hideInsertIndicator(mCurrentTarget);
            if (mLastTarget != null) {
                mAdapter.hideInsertIndicator(mLastTarget);
            }
            mAdapter.hideInsertIndicatorForDragPage();
            break;
        // Clears both targets and the page-drag indicator whatever the outcome, then tells the
        // adapter the drag is over.
        case DragEvent.ACTION_DRAG_ENDED:
            if (mCurrentTarget != null) {
                mAdapter.hideInsertIndicator(mCurrentTarget);
            }
            if (mLastTarget != null) {
                mAdapter.hideInsertIndicator(mLastTarget);
            }
            mAdapter.hideInsertIndicatorForDragPage();
            mCurrentTarget = null;
            mLastTarget = null;
            mAdapter.onDragFinished();
            break;
        case DragEvent.ACTION_DROP:
            View dropTarget = pointToView((int) event.getX(),
                    (int) event.getY());
            if (dropTarget != null && mAdapter.isAcceppt(dropTarget)) {
                // A whole page is being dragged: its items are moved one by one and a split
                // afterwards makes them a page of their own.
                if (mAdapter.isDrapPage()) {
                    if (mAdapter.isDragPageCanBePlaced(dropTarget)) {
                        ArrayList<Integer> from = mAdapter.getPageDragPosition();
                        int to = mGridView.pointToPosition((int) event.getX(),
                                (int) event.getY());
                        to = mAdapter.getToMovePosition(to);

                        // Moving forward, each step takes the item now at from.get(0), because
                        // removing it shifts the page's next item into that index.
                        if (from.get(0) < to) {
                            // When dropped on the last position, the items go to the end and the
                            // split point is moved back by the number of items minus one.
                            if (mAdapter.getCount() - 1 == to) {
                                for (int i = 0; i < from.size(); i++) {
                                    move(from.get(0), mAdapter.getCount(),
                                            Position.BEFORE);
                                }
                                addPage(to - (from.size() - 1));
                            } else {
                                for (int i = 0; i < from.size(); i++) {
                                    move(from.get(0), to,
                                            Position.BEFORE);
                                }
                                addPage(to);
                            }
                        } else {
                            // Moving backward, each step takes the last index, because inserting
                            // earlier shifts the next remaining item into that index.
                            for (int i = 0; i < from.size(); i++) {
                                move(from.get(from.size() - 1), to,
                                        Position.BEFORE);
                            }
                            addPage(from.size()+to);
                        }
                    }
                    break;
                }
                // A single item drops before or after the target by which half of it holds the
                // pointer: on a 200-pixel-wide cell, x 80 from its left edge gives BEFORE.
                int from = mAdapter.getCurrentDragPosition();
                int to = mGridView.pointToPosition((int) event.getX(),
                        (int) event.getY());
                Position position;
                dropTarget.getHitRect(mRect);
                // left part
                if (event.getX() - mRect.left < dropTarget.getWidth() / 2) {
                    position = Position.BEFORE;
                } else { // right part
                    position = Position.AFTER;
                }
                move(from, to, position);

            }
            break;
        }

        return true;
    }

    /**
     * Scratch rectangle reused by onDrag so no new one is made on every drag event.
     */
    Rect mRect = new Rect();

    /**
     * Walks the grid's children from last to first and returns the first visible one whose hit
     * rectangle, in the grid's coordinates, holds the point, or null when none does.
     */
    private View pointToView(int x, int y) {
        Rect r = new Rect();
        int count = mGridView.getChildCount();
        for (int i = count - 1; i >= 0; i--) {
            View child = mGridView.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                child.getHitRect(r);
                if (r.contains(x, y)) {

                    return child;
                }
            }
        }

        return null;
    }

}
