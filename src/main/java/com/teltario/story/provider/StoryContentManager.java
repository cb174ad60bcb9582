/*
 * Loads one story's components from a content provider, groups them into pages in memory, and
 * holds edits there until they are written back. Per-component edits change the in-memory
 * PageModel lists and queue DBModel snapshots into delete, update and insert lists. The private
 * delete, update and insert helpers keep those lists consistent by matching entries on id or on
 * page and position, and commit writes them and reloads. Page removal, bulk page appends and
 * rearrangement instead drop any pending queue, call the provider directly and then reload through
 * query. Page numbers and component indexes passed in by callers are 1-based.
 */
package com.teltario.story.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The unchecked warning is suppressed because every ArrayList.clone() result here is cast back to
 * its generic list type.
 */
@SuppressWarnings("unchecked")
public class StoryContentManager {

    private static final String LOG_TAG = "AsusStory";

    /**
     * All fields below stay null when the constructor rejects an unsaved story, so an instance is
     * only usable when it was built from a story with a real id.
     */
    private Context mContext;
    private ContentResolver mCR;
    /**
     * Only query() assigns and closes this cursor; it is not held open between calls.
     */
    private Cursor mCursor;
    private long mStoryId;

    /**
     * In-memory pages in the cursor's page order; positions in this list are what callers' 1-based
     * page numbers index into.
     */
    private ArrayList<PageModel> mPageList;
    /**
     * Pending operations waiting for commit(); each entry is a DBModel snapshot taken when the
     * change was queued.
     */
    private ArrayList<DBModel> mDeleteList;
    private ArrayList<DBModel> mUpdateList;
    private ArrayList<DBModel> mInsertList;

    public StoryContentManager(Context context, StoryListManager.StoryModel sm) {
        // A story id of -1 means the story has no row yet, so nothing can be loaded; the user is
        // told by a toast and no lists are created.
        if (sm.mId == -1L) {
            Toast.makeText(context, "The story does NOT be created yet !!!", Toast.LENGTH_LONG).show();
        } else {
            mContext = context;
            mCR = mContext.getContentResolver();
            mStoryId = sm.mId;
            mPageList = new ArrayList<PageModel>();
            mDeleteList = new ArrayList<DBModel>();
            mUpdateList = new ArrayList<DBModel>();
            mInsertList = new ArrayList<DBModel>();
            query();
        }
    }

    // Reloads all components of the story, grouped into pages; pending changes are dropped.
    private void query() {
        // Rows come back ordered by page and then block_index, which the grouping loop below
        // depends on to collect each page's components in a single run.
        mCursor = mCR.query(ComponentTable.TABLE_URI, null, "story_id=?",
                new String[] {String.valueOf(mStoryId)}, "page,block_index");
        mPageList.clear();
        mDeleteList.clear();
        mUpdateList.clear();
        mInsertList.clear();
        ArrayList<ComponentModel> cmList = new ArrayList<ComponentModel>();
        if (mCursor != null && mCursor.moveToFirst()) {
            // The loop starts on page 0, so the first row always has a different page and sets
            // both the page number and the template taken from that page's first row.
            int page = 0;
            int template = PageModel.NO_TEMPLATE;
            while (!mCursor.isAfterLast()) {
                if (mCursor.getInt(mCursor.getColumnIndex("page")) != page) {
                    // A page whose rows were all rejected by the index check leaves cmList empty
                    // and is therefore never added to mPageList.
                    if (!cmList.isEmpty()) {
                        mPageList.add(new PageModel(page, template, cmList));
                        // PageModel copies the list it is given, so clearing cmList here does not
                        // empty the page just stored.
                        cmList.clear();
                    }
                    page = mCursor.getInt(mCursor.getColumnIndex("page"));
                    template = mCursor.getInt(mCursor.getColumnIndex("template"));
                }
                // Indexes in a page must run 1, 2, 3 with no gaps. For rows with block_index 1, 2,
                // 4, 5 the row with 4 is logged and skipped because the list size is 2, and 5 is
                // skipped as well since the size stays 2.
                if ((cmList.size() + 1) != mCursor.getInt(mCursor.getColumnIndex("block_index"))) {
                    Log.w(LOG_TAG, "[dev] component index error !! component index : "
                            + String.valueOf(mCursor.getInt(mCursor.getColumnIndex("block_index")))
                            + ", list size : " + String.valueOf(cmList.size()));
                } else {
                    cmList.add(new ComponentModel(
                            mCursor.getLong(mCursor.getColumnIndex("_id")),
                            mCursor.getInt(mCursor.getColumnIndex("block_index")),
                            mCursor.getInt(mCursor.getColumnIndex("width")),
                            mCursor.getInt(mCursor.getColumnIndex("height")),
                            mCursor.getString(mCursor.getColumnIndex("path")),
                            mCursor.getString(mCursor.getColumnIndex("info")),
                            mCursor.getInt(mCursor.getColumnIndex("type")),
                            mCursor.getFloat(mCursor.getColumnIndex("translate_x")),
                            mCursor.getFloat(mCursor.getColumnIndex("translate_y")),
                            mCursor.getFloat(mCursor.getColumnIndex("scale"))));
                }
                mCursor.moveToNext();
            }
            mCursor.close();
            // The last page has no following page change to trigger it, so it is added after the
            // loop.
            if (!cmList.isEmpty()) {
                mPageList.add(new PageModel(page, template, cmList));
            }
        } else {
            if (mCursor != null) {
                mCursor.close();
            }
            Log.w(LOG_TAG, "[dev] null or empty cursor ..");
        }
    }

    /**
     * A shallow copy: the list is new, but the PageModel objects, and the components inside them,
     * are the same ones this manager edits.
     */
    public ArrayList<PageModel> getContent() {
        return (ArrayList<PageModel>) mPageList.clone();
    }

    /**
     * Takes pages from startPage up to but not including endPage, e.g. (2, 4) returns pages 2 and
     * 3.
     */
    public ArrayList<PageModel> getPartialContent(int startPage, int endPage) {
        return new ArrayList<PageModel>(mPageList.subList(startPage - 1, endPage - 1));
    }

    /**
     * The returned page has its own component list, but the ComponentModel objects in it are
     * shared with this manager.
     */
    public PageModel getPage(int pageNumber) {
        return new PageModel(mPageList.get(pageNumber - 1).mPageNumber,
                mPageList.get(pageNumber - 1).mTemplate,
                (ArrayList<ComponentModel>)mPageList.get(pageNumber - 1).mBlockList.clone());
    }

    public ArrayList<String> getAllPaths() {
        // Any pending edits are discarded first, and the paths are read straight from the
        // provider, so they reflect only committed rows.
        clear();
        ArrayList<String> pathList = new ArrayList<String>();
        Cursor c = mCR.query(ComponentTable.TABLE_URI,
                new String[] {"path"}, "story_id=?",
                new String[] {String.valueOf(mStoryId)}, "page,block_index");
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                pathList.add(c.getString(0));
                c.moveToNext();
            }
        }
        c.close();
        return pathList;
    }

    /**
     * Returns the number of pending operations, or 0 when the page's last component is removed. In
     * that case the whole page is deleted in the provider at once and all pending edits are
     * dropped.
     */
    public int removeComponent(int pageNumber, int componentIndex, int template) {
        if (mPageList.get(pageNumber - 1).mBlockList.size() > 1) {
            // The delete is queued with the removed component's old index, before the shifts
            // below, so delete() can still match a pending insert or update at that position.
            delete(new DBModel(mPageList.get(pageNumber - 1),
                    mPageList.get(pageNumber - 1).mBlockList.remove(componentIndex - 1)));
            mPageList.get(pageNumber - 1).mTemplate = template;
            // Pending inserts and updates after the removed position close the gap as well.
            for (DBModel i : mInsertList) {
                if (i.mPageNumber == mPageList.get(pageNumber - 1).mPageNumber && i.mIndex > componentIndex) {
                    i.mIndex--;
                }
            }
            for (DBModel u : mUpdateList) {
                if (u.mPageNumber == mPageList.get(pageNumber - 1).mPageNumber && u.mIndex > componentIndex) {
                    u.mIndex--;
                }
            }
            // Every remaining component is reset to unset size, offset and scale and queued for
            // update, because the page layout changes with the new count. With components 1, 2 and
            // 3, removing 2 queues a delete for it, turns 3 into 2, and queues updates for both
            // remaining ones.
            for (ComponentModel ocm : mPageList.get(pageNumber - 1).mBlockList) {
                if (ocm.mIndex > componentIndex) {
                    ocm.mIndex--;
                }
                ocm.mWidth = ComponentModel.NO_WIDTH;
                ocm.mHeight = ComponentModel.NO_HEIGHT;
                ocm.mTranslateX = ComponentModel.NO_TRANSLATE_X;
                ocm.mTranslateY = ComponentModel.NO_TRANSLATE_Y;
                ocm.mScale = ComponentModel.NO_SCALE;
                update(new DBModel(mPageList.get(pageNumber - 1), ocm));
            }
            // The sum of the three pending lists; after a single edit on a freshly loaded story
            // this is 1.
            return mDeleteList.size() + mUpdateList.size() + mInsertList.size();
        } else {
            removePage(mPageList.get(pageNumber - 1));
            return 0;
        }
    }

    /**
     * Changes only the offset and scale of one component; the queued update carries the page's
     * current template as well.
     */
    public int editComponent(int pageNumber, int componentIndex, float transX, float transY, float scale) {
        ComponentModel cm = mPageList.get(pageNumber - 1).mBlockList.get(componentIndex - 1);
        cm.mTranslateX = transX;
        cm.mTranslateY = transY;
        cm.mScale = scale;
        update(new DBModel(mPageList.get(pageNumber - 1), cm));
        return mDeleteList.size() + mUpdateList.size() + mInsertList.size();
    }

    /**
     * Same as the other overload but also sets the stored width and height.
     */
    public int editComponent(int pageNumber, int componentIndex, int width, int height, float transX, float transY, float scale) {
        ComponentModel cm = mPageList.get(pageNumber - 1).mBlockList.get(componentIndex - 1);
        cm.mWidth = width;
        cm.mHeight = height;
        cm.mTranslateX = transX;
        cm.mTranslateY = transY;
        cm.mScale = scale;
        update(new DBModel(mPageList.get(pageNumber - 1), cm));
        return mDeleteList.size() + mUpdateList.size() + mInsertList.size();
    }

    /**
     * Keeps the component's id, index and size, so the same database row receives the new content
     * and placement.
     */
    public int replaceComponent(int pageNumber, int componentIndex, String path, String info, int type, float transX, float transY, float scale) {
        ComponentModel cm = mPageList.get(pageNumber - 1).mBlockList.get(componentIndex - 1);
        cm.mPath = path;
        cm.mInfo = info;
        cm.mType = type;
        cm.mTranslateX = transX;
        cm.mTranslateY = transY;
        cm.mScale = scale;
        update(new DBModel(mPageList.get(pageNumber - 1), cm));
        return mDeleteList.size() + mUpdateList.size() + mInsertList.size();
    }

    public int swapComponent(int pageNumber, int componentIndex1, int componentIndex2) {
        // Copies are taken first because the list slots are overwritten below and both originals
        // are still needed.
        ComponentModel ocm1 = new ComponentModel(mPageList.get(pageNumber - 1).mBlockList.get(componentIndex1 - 1));
        ComponentModel ocm2 = new ComponentModel(mPageList.get(pageNumber - 1).mBlockList.get(componentIndex2 - 1));
        // Each position keeps its own index and size but takes the other component's id, path,
        // info and type. Swapping slot 1 (id 10, content A) with slot 2 (id 11, content B) gives
        // id 11 with index 1 and id 10 with index 2, so the two rows trade positions; offsets and
        // scale are reset.
        mPageList.get(pageNumber - 1).mBlockList.set(componentIndex1 - 1,
                new ComponentModel(ocm2.mId, ocm1.mIndex, ocm1.mWidth, ocm1.mHeight, ocm2.mPath, ocm2.mInfo, ocm2.mType, ComponentModel.NO_TRANSLATE_X, ComponentModel.NO_TRANSLATE_Y, ComponentModel.NO_SCALE));
        mPageList.get(pageNumber - 1).mBlockList.set(componentIndex2 - 1,
                new ComponentModel(ocm1.mId, ocm2.mIndex, ocm2.mWidth, ocm2.mHeight, ocm1.mPath, ocm1.mInfo, ocm1.mType, ComponentModel.NO_TRANSLATE_X, ComponentModel.NO_TRANSLATE_Y, ComponentModel.NO_SCALE));
        // If either component was only a pending insert with no id, update() turns the matching
        // pending entry into an insert or an update to follow the swap.
        update(new DBModel(mPageList.get(pageNumber - 1), mPageList.get(pageNumber - 1).mBlockList.get(componentIndex1 - 1)));
        update(new DBModel(mPageList.get(pageNumber - 1), mPageList.get(pageNumber - 1).mBlockList.get(componentIndex2 - 1)));
        return mDeleteList.size() + mUpdateList.size() + mInsertList.size();
    }

    /**
     * The template lives in every component row, so every component on the page is queued for
     * update, with its size and placement reset for the new layout.
     */
    public int switchTemplate(int pageNumber, int template) {
        mPageList.get(pageNumber - 1).mTemplate = template;
        for (ComponentModel cm : mPageList.get(pageNumber - 1).mBlockList) {
            cm.mWidth = ComponentModel.NO_WIDTH;
            cm.mHeight = ComponentModel.NO_HEIGHT;
            cm.mTranslateX = ComponentModel.NO_TRANSLATE_X;
            cm.mTranslateY = ComponentModel.NO_TRANSLATE_Y;
            cm.mScale = ComponentModel.NO_SCALE;
            update(new DBModel(mPageList.get(pageNumber - 1), cm));
        }
        return mDeleteList.size() + mUpdateList.size() + mInsertList.size();
    }

    /**
     * Appends new components to the end of a page and switches it to the given template; existing
     * components are reset and queued for update as in switchTemplate.
     */
    public int addComponents(int pageNumber, ArrayList<ComponentModel> cmList, int template) {
        int index;
        mPageList.get(pageNumber - 1).mTemplate = template;
        ArrayList<ComponentModel> ocmList = mPageList.get(pageNumber - 1).mBlockList;
        for (ComponentModel cm : ocmList) {
            cm.mWidth = ComponentModel.NO_WIDTH;
            cm.mHeight = ComponentModel.NO_HEIGHT;
            cm.mTranslateX = ComponentModel.NO_TRANSLATE_X;
            cm.mTranslateY = ComponentModel.NO_TRANSLATE_Y;
            cm.mScale = ComponentModel.NO_SCALE;
            update(new DBModel(mPageList.get(pageNumber - 1), cm));
        }
        // New components are numbered on from the current count, e.g. a page with 2 components
        // gives added ones indexes 3 and 4.
        index = mPageList.get(pageNumber - 1).mBlockList.size();
        for (ComponentModel cm : cmList) {
            cm.mIndex = ++index;
            // The caller's ComponentModel objects themselves join the page list; they must have no
            // id, such as those built with the public constructor, or insert() refuses them.
            ocmList.add(cm);
            insert(new DBModel(mPageList.get(pageNumber - 1), cm));
        }
        return mDeleteList.size() + mUpdateList.size() + mInsertList.size();
    }

    /**
     * Queues a stored row for deletion unless that is already queued. A component that was only a
     * pending insert is simply dropped from the insert list, since it never reached the database.
     */
    private void delete(DBModel model) {
        for (DBModel d : mDeleteList) {
            if (d.mId == model.mId) {
                Toast.makeText(mContext, "The component you want to remove has been removed !!!", Toast.LENGTH_LONG).show();
                return;
            }
        }

        for (DBModel i : mInsertList) {
            if (i.mPageNumber == model.mPageNumber && i.mIndex == model.mIndex) {
                // Removing during the loop is followed at once by leaving it, so the iteration
                // never continues over the changed list.
                mInsertList.remove(i);
                return;
            }
        }

        // A pending update at the same position would rewrite a row that is about to be deleted,
        // so it is dropped before the delete is queued.
        for (DBModel u : mUpdateList) {
            if (u.mPageNumber == model.mPageNumber && u.mIndex == model.mIndex) {
                mUpdateList.remove(u);
                break;
            }
        }

        if (model.mId != ComponentModel.NO_ID) {
            mDeleteList.add(model);
        } else {
            Toast.makeText(mContext, "Where this component comes from ..!?", Toast.LENGTH_LONG).show();
            Log.w(LOG_TAG, "[dev] where this component comes from ..!?");
        }
    }

    /**
     * Queues a change for a component, merging it with any pending entry at the same page and
     * index so each position has at most one pending write.
     */
    private void update(DBModel model) {
        for (DBModel d : mDeleteList) {
            if (d.mId == model.mId) {
                Toast.makeText(mContext, "The component you want to edit has been removed !!!", Toast.LENGTH_LONG).show();
                return;
            }
        }

        for (DBModel i : mInsertList) {
            if (i.mPageNumber == model.mPageNumber && i.mIndex == model.mIndex) {
                Log.d(LOG_TAG, "[dev] in insert list, page : " + String.valueOf(model.mPageNumber) + " index : " + String.valueOf(model.mIndex));
                // With no id the component is still new, so its fresh values go into the pending
                // insert; page and index already match and are not copied.
                if (model.mId == ComponentModel.NO_ID) {
                    i.mTemplate = model.mTemplate;
                    i.mWidth = model.mWidth;
                    i.mHeight = model.mHeight;
                    i.mPath = model.mPath;
                    i.mInfo = model.mInfo;
                    i.mType = model.mType;
                    i.mTranslateX = model.mTranslateX;
                    i.mTranslateY = model.mTranslateY;
                    i.mScale = model.mScale;
                    return;
                } else {
                    // A stored row, for example one swapped in, now sits where a new component was
                    // waiting, so that position becomes an update of the stored row.
                    mUpdateList.add(model);
                    mInsertList.remove(i);
                    Log.d(LOG_TAG, "[dev] swap before commit !?  insert => update");
                    return;
                }
            }
        }

        for (DBModel u : mUpdateList) {
            if (u.mPageNumber == model.mPageNumber && u.mIndex == model.mIndex) {
                Log.d(LOG_TAG, "[dev] in update list, page : " + String.valueOf(model.mPageNumber) + " index : " + String.valueOf(model.mIndex));
                // The reverse case: a new component has moved into a position that had a stored
                // row pending, so an insert replaces the update.
                if (model.mId == ComponentModel.NO_ID) {
                    mInsertList.add(model);
                    mUpdateList.remove(u);
                    Log.d(LOG_TAG, "[dev] swap before commit !?  update => insert");
                    return;
                } else {
                    // The id is copied too, because after a swap a different stored row can occupy
                    // this position.
                    u.mId = model.mId;
                    u.mTemplate = model.mTemplate;
                    u.mWidth = model.mWidth;
                    u.mHeight = model.mHeight;
                    u.mPath = model.mPath;
                    u.mInfo = model.mInfo;
                    u.mType = model.mType;
                    u.mTranslateX = model.mTranslateX;
                    u.mTranslateY = model.mTranslateY;
                    u.mScale = model.mScale;
                    return;
                }
            }
        }

        if (model.mId != ComponentModel.NO_ID) {
            mUpdateList.add(model);
        } else {
            Toast.makeText(mContext, "Where this component comes from ..!?", Toast.LENGTH_LONG).show();
            Log.w(LOG_TAG, "[dev] where this component comes from ..!?");
        }
    }

    /**
     * Accepts only components with no id, and only for a position that has no pending update or
     * insert.
     */
    private void insert(DBModel model) {
        for (DBModel u : mUpdateList) {
            if (u.mPageNumber == model.mPageNumber && u.mIndex == model.mIndex) {
                Toast.makeText(mContext, "The position you want to add component has already existing a component ..", Toast.LENGTH_LONG).show();
                Log.w(LOG_TAG, "[dev] The position you want to add component has already existing a component ..");
                return;
            }
        }

        for (DBModel i : mInsertList) {
            if (i.mPageNumber == model.mPageNumber && i.mIndex == model.mIndex) {
                Toast.makeText(mContext, "The position you want to add component has already adding a component ..", Toast.LENGTH_LONG).show();
                Log.w(LOG_TAG, "[dev] The position you want to add component has already adding a component ..");
                return;
            }
        }

        if (model.mId == ComponentModel.NO_ID) {
            mInsertList.add(model);
        } else {
            Toast.makeText(mContext, "It seems you want to insert a wrong component ..!?", Toast.LENGTH_LONG).show();
            Log.w(LOG_TAG, "[dev] It seems you want to insert a wrong component ..!?");
        }
    }

    /**
     * Sends deletes first, then updates, then inserts, counting each change the provider reports.
     * When anything changed, query() reloads the pages and empties the pending lists; a shallow
     * copy of the pages is returned.
     */
    public ArrayList<PageModel> commit() {
        long startTime = System.currentTimeMillis();
        int times = 0;
        ContentValues cv;

        if (!mDeleteList.isEmpty()) {
            for (DBModel model : mDeleteList) {
                if (mCR.delete(ComponentTable.TABLE_URI, "_id=?", new String[] {String.valueOf(model.mId)}) > 0) {
                    times++;
                }
            }
            mDeleteList.clear();
        }

        if (!mUpdateList.isEmpty()) {
            // One ContentValues is reused and cleared after each row, so no field from one
            // component carries over to the next.
            cv = new ContentValues();
            for (DBModel model : mUpdateList) {
                cv.put("story_id", mStoryId);
                cv.put("page", model.mPageNumber);
                cv.put("template", model.mTemplate);
                cv.put("block_index", model.mIndex);
                cv.put("width", model.mWidth);
                cv.put("height", model.mHeight);
                cv.put("path", model.mPath);
                cv.put("info", model.mInfo);
                cv.put("type", model.mType);
                cv.put("translate_x", model.mTranslateX);
                cv.put("translate_y", model.mTranslateY);
                cv.put("scale", model.mScale);
                if (mCR.update(ComponentTable.TABLE_URI, cv, "_id=?", new String[] {String.valueOf(model.mId)}) > 0) {
                    times++;
                }
                cv.clear();
            }
            mUpdateList.clear();
        }

        if (!mInsertList.isEmpty()) {
            cv = new ContentValues();
            for (DBModel model : mInsertList) {
                cv.put("story_id", mStoryId);
                cv.put("page", model.mPageNumber);
                cv.put("template", model.mTemplate);
                cv.put("block_index", model.mIndex);
                cv.put("width", model.mWidth);
                cv.put("height", model.mHeight);
                cv.put("path", model.mPath);
                cv.put("info", model.mInfo);
                cv.put("type", model.mType);
                cv.put("translate_x", model.mTranslateX);
                cv.put("translate_y", model.mTranslateY);
                cv.put("scale", model.mScale);
                // An insert counts as done when the provider returns a row URI.
                if (mCR.insert(ComponentTable.TABLE_URI, cv) != null) {
                    times++;
                }
                cv.clear();
            }
            mInsertList.clear();
        }

        // With no successful change the in-memory pages are kept as they are, including edits that
        // never reached the database.
        if (times > 0) {
            query();
        }

        Log.d(LOG_TAG, "[dev] total commit time : " + String.valueOf(System.currentTimeMillis() - startTime));
        Log.d(LOG_TAG, "[dev] total DB access times : " + String.valueOf(times));

        return (ArrayList<PageModel>) mPageList.clone();
    }

    /**
     * Drops all pending changes and reloads the committed state from the provider.
     */
    public ArrayList<PageModel> reset() {
        mDeleteList.clear();
        mUpdateList.clear();
        mInsertList.clear();
        query();
        return (ArrayList<PageModel>) mPageList.clone();
    }

    private void clear() {
        mDeleteList.clear();
        mUpdateList.clear();
        mInsertList.clear();
    }

    /**
     * Deletes a whole page directly in the provider, dropping all pending edits, then renumbers
     * the later pages through a provider call and reloads.
     */
    public ArrayList<PageModel> removePage(PageModel pm) {
        clear();
        long startTime = System.currentTimeMillis();
        // The number of rows deleted; when it is 0 nothing is renumbered or reloaded, and the
        // current pages are returned.
        int times = mCR.delete(ComponentTable.TABLE_URI, "story_id=? and page=?",
                new String[] {String.valueOf(mStoryId), String.valueOf(pm.mPageNumber)});
        if (times > 0) {
            int pageNumber = pm.mPageNumber;
            ContentValues cv = new ContentValues();
            ArrayList<ContentValues> cvList = new ArrayList<ContentValues>();
            // Following pages move up by one
            for (PageModel opm : mPageList) {
                // Removing page 2 of 4 sends new page numbers 2 and 3 for old pages 3 and 4. Each
                // entry holds only the new number and the story id, and the list is in page order.
                if (opm.mPageNumber > pageNumber) {
                    cv.clear();
                    cv.put("page", opm.mPageNumber - 1);
                    cv.put("story_id", mStoryId);
                    cvList.add(new ContentValues(cv));
                }
            }
            if (cvList.size() > 0) {
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList(AsusStoryProvider.REMOVE_PAGE_BUNDLE, cvList);
                mCR.call(ComponentTable.TABLE_URI, AsusStoryProvider.REMOVE_PAGE, "story_id", bundle);
            }
            query();
        }
        Log.d(LOG_TAG, "[dev] total add delete rows : " + String.valueOf(System.currentTimeMillis() - startTime));
        Log.d(LOG_TAG, "[dev] total DB access times : " + String.valueOf(times));
        return (ArrayList<PageModel>) mPageList.clone();
    }

    /**
     * Appends the given pages after the last loaded page in a single provider call, dropping any
     * pending edits. Their own page numbers are ignored.
     */
    public ArrayList<PageModel> addComponents(ArrayList<PageModel> pmList) {
        clear();
        long startTime = System.currentTimeMillis();
        int times = 0;
        // New pages are numbered from the count of loaded pages, e.g. with 3 pages the two added
        // pages become 4 and 5; this relies on stored pages being numbered 1 to n.
        int pageNumber = mPageList.size();

        ContentValues cv = new ContentValues();
        ArrayList<ContentValues> cvList = new ArrayList<ContentValues>();

        int componentIndex;
        for (PageModel pm : pmList) {
            pageNumber++;
            // Component indexes restart at 1 on every new page, whatever index the given
            // components carried.
            componentIndex = 0;
            for (ComponentModel c : pm.mBlockList) {
                componentIndex++;
                cv.put("story_id", mStoryId);
                cv.put("page", pageNumber);
                cv.put("template", pm.mTemplate);
                cv.put("block_index", componentIndex);
                cv.put("width", c.mWidth);
                cv.put("height", c.mHeight);
                cv.put("path", c.mPath);
                cv.put("info", c.mInfo);
                cv.put("type", c.mType);
                cv.put("translate_x", c.mTranslateX);
                cv.put("translate_y", c.mTranslateY);
                cv.put("scale", c.mScale);
                // Counts the rows sent, not database round trips; the whole list goes in one call.
                times++;
                cvList.add(new ContentValues(cv));
                cv.clear();
            }
        }

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(AsusStoryProvider.ADD_COMPONENTS_BUNDLE, cvList);
        // The provider answers with a bundle whose count under the same key tells whether any rows
        // were added; only then are the pages reloaded.
        if (mCR.call(ComponentTable.TABLE_URI, AsusStoryProvider.ADD_COMPONENTS, null, bundle).getInt(AsusStoryProvider.ADD_COMPONENTS_BUNDLE) > 0) {
            query();
        }
        Log.d(LOG_TAG, "[dev] total add components time : " + String.valueOf(System.currentTimeMillis() - startTime));
        Log.d(LOG_TAG, "[dev] total DB access times : " + String.valueOf(times));
        return (ArrayList<PageModel>) mPageList.clone();
    }

    /**
     * Applies a new order given as one flat list in which a page info entry starts each page and
     * is followed by that page's components. Only components whose page, template or index changed
     * are sent, in one provider call, and all pending edits are dropped first.
     */
    public ArrayList<PageModel> arrangement(ArrayList<ComponentModel> cmList) {
        clear();
        long startTime = System.currentTimeMillis();
        int times = 0;
        int pageNumber = -1;
        int template = -1;
        int index = ComponentModel.NO_INDEX;

        ArrayList<ComponentModel> ocmList = new ArrayList<ComponentModel>();
        // These lists run parallel to ocmList and give each entry's original page number and
        // template, with -1 for page info entries. Page numbers here are list positions plus one.
        ArrayList<Integer> oldPNL = new ArrayList<Integer>();
        ArrayList<Integer> oldTL = new ArrayList<Integer>();
        ArrayList<PageModel> arrangementPL = new ArrayList<PageModel>();
        ArrayList<ComponentModel> arrangementCL = new ArrayList<ComponentModel>();
        ContentValues cv = new ContentValues();
        ArrayList<ContentValues> cvList = new ArrayList<ContentValues>();

        // Flatten the current pages: a page info entry followed by its components
        for (int i = 0; i < mPageList.size(); i++) {
            ocmList.add(new ComponentModel(mPageList.get(i).mPageNumber, mPageList.get(i).mTemplate));
            ocmList.addAll(mPageList.get(i).mBlockList);
            oldPNL.add(-1);
            oldTL.add(-1);
            for (int j = 0; j < mPageList.get(i).mBlockList.size(); j++) {
                oldPNL.add(i + 1);
                oldTL.add(mPageList.get(i).mTemplate);
            }
        }

        for (int i = 0; i < cmList.size(); i++) {
            if (cmList.get(i).mType == ComponentModel.TYPE_PAGEINFO) {
                index = 0;
                if (arrangementCL.size() > 0) {
                    arrangementPL.add(new PageModel(pageNumber, template, arrangementCL));
                    arrangementCL.clear();
                }
                pageNumber = cmList.get(i).getPageNumber();
                template = cmList.get(i).getTemplate();
            } else {
                index++;
                arrangementCL.add(cmList.get(i));
                // indexOf uses object identity because ComponentModel has no equals of its own, so
                // cmList must hold the very objects kept by this manager, such as those from
                // getContent() or getAllComponents(), not copies from getComponent().
                if (pageNumber != oldPNL.get(ocmList.indexOf(cmList.get(i))) ||
                        template != oldTL.get(ocmList.indexOf(cmList.get(i))) ||
                        index != ocmList.get(ocmList.indexOf(cmList.get(i))).mIndex) {
                    cv.put("page", pageNumber);
                    cv.put("template", template);
                    cv.put("block_index", index);
                    // A moved component's size and placement are reset, as in the other layout
                    // changes.
                    cv.put("width", ComponentModel.NO_WIDTH);
                    cv.put("height", ComponentModel.NO_HEIGHT);
                    cv.put("translate_x", ComponentModel.NO_TRANSLATE_X);
                    cv.put("translate_y", ComponentModel.NO_TRANSLATE_Y);
                    cv.put("scale", ComponentModel.NO_SCALE);
                    // The row id goes inside each entry so the provider can tell which row to
                    // change.
                    cv.put("_id", cmList.get(i).mId);
                    times++;
                    cvList.add(new ContentValues(cv));
                    cv.clear();
                }
            }
        }

        if (times > 0) {
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList(AsusStoryProvider.ARRANGEMENT_BUNDLE, cvList);
            if (mCR.call(ComponentTable.TABLE_URI, AsusStoryProvider.ARRANGEMENT, "_id", bundle).getInt(AsusStoryProvider.ARRANGEMENT_BUNDLE) > 0) {
                query();
            }
        }

        Log.d(LOG_TAG, "[dev] total commit time : " + String.valueOf(System.currentTimeMillis() - startTime));
        Log.d(LOG_TAG, "[dev] total DB access times : " + String.valueOf(times));
        return (ArrayList<PageModel>) mPageList.clone();
    }

    /**
     * A snapshot of one component together with its page number and template at the time a change
     * was queued. Later edits to the ComponentModel reach it only through the merges in update()
     * or the index shifts in removeComponent().
     */
    private class DBModel {

        private long mId;
        private int mPageNumber;
        private int mTemplate;
        private int mIndex;
        private int mWidth;
        private int mHeight;
        private String mPath;
        private String mInfo;
        private int mType;
        private float mTranslateX;
        private float mTranslateY;
        private float mScale;

        private DBModel(PageModel pm, ComponentModel cm) {
            mId = cm.mId;
            mPageNumber = pm.mPageNumber;
            mTemplate = pm.mTemplate;
            mIndex = cm.mIndex;
            mWidth = cm.mWidth;
            mHeight = cm.mHeight;
            mPath = cm.mPath;
            mInfo = cm.mInfo;
            mType = cm.mType;
            mTranslateX = cm.mTranslateX;
            mTranslateY = cm.mTranslateY;
            mScale = cm.mScale;
        }

    }

    /**
     * One page: its number, its template and its components in index order.
     */
    public static class PageModel {

        int mPageNumber;
        int mTemplate;
        ArrayList<ComponentModel> mBlockList;

        public static final int NO_TEMPLATE = 0;

        /**
         * Every constructor copies the list it receives, but only shallowly, so the components
         * stay shared with their source.
         */
        private PageModel(int pageNumber, int template, ArrayList<ComponentModel> list) {
            mPageNumber = pageNumber;
            mTemplate = template;
            mBlockList = (list == null) ? null : (ArrayList<ComponentModel>)list.clone();
        }

        private PageModel(PageModel pm) {
            mPageNumber = pm.mPageNumber;
            mTemplate = pm.mTemplate;
            mBlockList = (pm.mBlockList == null) ? null : (ArrayList<ComponentModel>)pm.mBlockList.clone();
        }

        /**
         * Used for pages that are not stored yet; the -1 page number is never used, since
         * addComponents(ArrayList) assigns numbers itself.
         */
        public PageModel(int template, ArrayList<ComponentModel> list) {
            mPageNumber = -1;
            mTemplate = template;
            mBlockList = (list == null) ? null : (ArrayList<ComponentModel>)list.clone();
        }

        public int getTemplate() {
            return mTemplate;
        }

        public ArrayList<ComponentModel> getAllComponents() {
            return (ArrayList<ComponentModel>)mBlockList.clone();
        }

        /**
         * Returns a copy of the component at a 1-based index, so changing it leaves this page
         * alone; such a copy cannot be passed to arrangement().
         */
        public ComponentModel getComponent(int index) {
            return new ComponentModel(mBlockList.get(index - 1));
        }

    }

    /**
     * A single component row, or with TYPE_PAGEINFO a marker that begins a page in the flat list
     * handed to arrangement().
     */
    public static class ComponentModel {

        public static final int TYPE_PHOTO = 1;
        public static final int TYPE_MAP = 2;
        public static final int TYPE_TEXT = 3;
        public static final int TYPE_PAGEINFO = 100;

        public static final int NO_WIDTH = 0;
        public static final int NO_HEIGHT = 0;
        public static final String NO_PATH = "";
        /**
         * Translations and scale use Float.MIN_NORMAL instead of 0 as their unset value, so a real
         * 0 is never taken for unset.
         */
        public static final float NO_TRANSLATE_X = Float.MIN_NORMAL;
        public static final float NO_TRANSLATE_Y = Float.MIN_NORMAL;
        public static final float NO_SCALE = Float.MIN_NORMAL;

        /**
         * Components built by callers carry these until they are stored and reloaded; insert()
         * requires NO_ID and delete() and update() require a real id.
         */
        static final int NO_ID = -1;
        static final int NO_INDEX = -1;

        long mId;
        int mIndex;
        int mWidth;
        int mHeight;
        String mPath;
        String mInfo;
        int mType;
        float mTranslateX;
        float mTranslateY;
        float mScale;

        /**
         * Used for rows read from the provider and for rebuilt slots in swapComponent().
         */
        private ComponentModel(long id, int index, int width, int height, String path, String info,
                int type, float translateX, float translateY, float scale) {
            mId = id;
            mIndex = index;
            mWidth = width;
            mHeight = height;
            mPath = path;
            mInfo = info;
            mType = type;
            mTranslateX = translateX;
            mTranslateY = translateY;
            mScale = scale;
        }

        private ComponentModel(ComponentModel cm) {
            mId = cm.mId;
            mIndex = cm.mIndex;
            mWidth = cm.mWidth;
            mHeight = cm.mHeight;
            mPath = cm.mPath;
            mInfo = cm.mInfo;
            mType = cm.mType;
            mTranslateX = cm.mTranslateX;
            mTranslateY = cm.mTranslateY;
            mScale = cm.mScale;
        }

        /**
         * For new components from callers: with no id and no index they can only be inserted, and
         * addComponents() gives them their index. A null path becomes NO_PATH.
         */
        public ComponentModel(int width, int height, String path, String info, int type,
                float translateX, float translateY, float scale) {
            mId = NO_ID;
            mIndex = NO_INDEX;
            mWidth = width;
            mHeight = height;
            mPath = (path == null) ? NO_PATH : path;
            mInfo = info;
            mType = type;
            mTranslateX = translateX;
            mTranslateY = translateY;
            mScale = scale;
        }

        // Page info entry: page number kept in the path, template in the info
        public ComponentModel(int pageNumber, int template) {
            mId = NO_ID;
            mIndex = NO_INDEX;
            mWidth = NO_WIDTH;
            mHeight = NO_HEIGHT;
            mPath = String.valueOf(pageNumber);
            mInfo = String.valueOf(template);
            mType = TYPE_PAGEINFO;
            mTranslateX = NO_TRANSLATE_X;
            mTranslateY = NO_TRANSLATE_Y;
            mScale = NO_SCALE;
        }

        /**
         * Only page info entries accept a page number; for any other type nothing changes and
         * false is returned. setTemplate works the same way.
         */
        public boolean setPageNumber(int pageNumber) {
            if (mType == TYPE_PAGEINFO) {
                mPath = String.valueOf(pageNumber);
                return true;
            } else {
                return false;
            }
        }

        public boolean setTemplate(int template) {
            if (mType == TYPE_PAGEINFO) {
                mInfo = String.valueOf(template);
                return true;
            } else {
                return false;
            }
        }

        /**
         * Reads back the number stored in the path of a page info entry; every other type gives
         * -1.
         */
        public int getPageNumber() {
            if (mType == TYPE_PAGEINFO) {
                return Integer.parseInt(mPath);
            } else {
                return -1;
            }
        }

        /**
         * Reads the template stored in the info field of a page info entry, or -1 for any other
         * type.
         */
        public int getTemplate() {
            if (mType == TYPE_PAGEINFO) {
                return Integer.parseInt(mInfo);
            } else {
                return -1;
            }
        }

        public int getIndex() {
            return mIndex;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public String getPath() {
            return mPath;
        }

        public String getInfo() {
            return mInfo;
        }

        public int getType() {
            return mType;
        }

        public float getTranslateX() {
            return mTranslateX;
        }

        public float getTranslateY() {
            return mTranslateY;
        }

        public float getScale() {
            return mScale;
        }

    }

}
