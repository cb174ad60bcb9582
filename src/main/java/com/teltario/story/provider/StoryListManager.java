/*
 * Keeps an in-memory list of stories read from the story content provider and sends every change
 * through the ContentResolver. The constructor and each of remove, edit, add and sortBy end by
 * calling query, which rebuilds mList from the table in the current sort order, so the cached list
 * matches the table after each change made through this class. Callers get shallow copies of the
 * list or copied StoryModel objects, never the cached list itself. StoryModel carries a row's id,
 * name, cover and info, and its cover string may carry matrix values after a '?' that
 * getCoverMatrix rescales to a display width.
 */
package com.teltario.story.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Matrix;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

public class StoryListManager {
    
    private Context mContext;
    private ContentResolver mCR;
    /**
     * Reused by each query call and closed before query returns; add uses its own local cursor
     * instead.
     */
    private Cursor mCursor;    
    /**
     * Cache rebuilt by query; it is only handed out as a clone.
     */
    private ArrayList<StoryModel> mList;
    
    /**
     * Chooses the branch taken in query; it starts at create-time order and only sortBy changes
     * it.
     */
    private int mSortBy = SORT_BY_CREATE_TIME;

    public StoryListManager(Context context) {
        mContext = context;
        mCR = mContext.getContentResolver();
        mList = new ArrayList<StoryModel>();

        // Fills mList at once so getList and get work before any change is made.
        query();
    }

    /**
     * Clears mList first, so a null or empty cursor leaves it empty, then fills it and returns a
     * shallow clone. For create time the rows come back in ascending create_time, so the walk
     * starts at moveToLast and steps back with moveToPrevious until isBeforeFirst. A mSortBy other
     * than the two constants matches no case and leaves the list empty.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<StoryModel> query() {

        long start = System.currentTimeMillis();

        mList.clear();
        switch (mSortBy) {
        case SORT_BY_CREATE_TIME:

            mCursor = mCR.query(StoryTable.TABLE_URI, null, null, null,
                    StoryTable.COLUMN_CREATE_TIME);
            if (mCursor == null || !mCursor.moveToLast()) {
                Log.w("AsusStory", "[story_dev] null or empty cursor ..");
                if (mCursor != null) mCursor.close();
                break;
            }

            // newest first
            while (!mCursor.isBeforeFirst()) {

                // Columns are looked up by name, so their order in the result does not matter
                // here, unlike in add.
                mList.add(new StoryModel(
                        mCursor.getLong(mCursor.getColumnIndex(StoryTable._ID)),
                        mCursor.getString(mCursor
                                .getColumnIndex(StoryTable.COLUMN_NAME)),
                        mCursor.getString(mCursor
                                .getColumnIndex(StoryTable.COLUMN_COVER)),
                        mCursor.getString(mCursor
                                .getColumnIndex(StoryTable.COLUMN_INFO))));

                mCursor.moveToPrevious();
            }
            mCursor.close();
            break;
        case SORT_BY_NAME:
            mCursor = mCR.query(StoryTable.TABLE_URI, null, null, null,
                    StoryTable.COLUMN_NAME);

            // moveToFirst returns false on an empty result; the cursor is still closed before
            // leaving the case.
            if (mCursor == null || !mCursor.moveToFirst()) {
                Log.w("AsusStory", "[story_dev] null or empty cursor ..");
                if (mCursor != null) mCursor.close();
                break;
            }

            while (!mCursor.isAfterLast()) {
                
                mList.add(new StoryModel(
                        mCursor.getLong(mCursor.getColumnIndex(StoryTable._ID)),
                        mCursor.getString(mCursor
                                .getColumnIndex(StoryTable.COLUMN_NAME)),
                        mCursor.getString(mCursor
                                .getColumnIndex(StoryTable.COLUMN_COVER)),
                        mCursor.getString(mCursor
                                .getColumnIndex(StoryTable.COLUMN_INFO))));

                mCursor.moveToNext();
            }
            mCursor.close();
            break;
        }

        Log.d("AsusStory", "[story_dev] total query time : "
                + String.valueOf(System.currentTimeMillis() - start));

        return (ArrayList<StoryModel>) mList.clone();
    }

    @SuppressWarnings("unchecked")
    public ArrayList<StoryModel> getList() {
        return (ArrayList<StoryModel>) mList.clone();
    }

    /**
     * Returns a new StoryModel with the same fields, so changes to it leave the cached entry
     * alone; an index outside the list throws IndexOutOfBoundsException.
     */
    public StoryModel get(int index) {
        return new StoryModel(mList.get(index));        
    }

    @SuppressWarnings("unchecked")
    public ArrayList<StoryModel> remove(StoryModel sm) {
        mCR.delete(ComponentTable.TABLE_URI, "story_id=?", new String[] {String.valueOf(sm.mId)});
        mCR.delete(StoryTable.TABLE_URI, StoryTable._ID+"=?", new String[] {String.valueOf(sm.mId)});
        return (ArrayList<StoryModel>) query().clone();
    }

    /**
     * Writes newSM's name, cover and info onto the row whose id is oldSM.mId; create_time is not
     * among the values written. The returned model is built from the inputs, not read back from
     * the table.
     */
    public StoryModel edit(StoryModel oldSM, StoryModel newSM) {

        long start = System.currentTimeMillis();

        ContentValues cv = new ContentValues();
        cv.put(StoryTable.COLUMN_NAME, newSM.mName);
        cv.put(StoryTable.COLUMN_COVER, newSM.mCover);
        cv.put(StoryTable.COLUMN_INFO, newSM.mInfo);
        mCR.update(StoryTable.TABLE_URI, cv, StoryTable._ID+"=?", new String[]{String.valueOf(oldSM.mId)});

        query();

        Log.d("AsusStory", "[story_dev] total edit time : "
                + String.valueOf(System.currentTimeMillis() - start));

        return new StoryModel(oldSM.mId, newSM.mName, newSM.mCover, newSM.mInfo);
    }

    public StoryModel add(StoryModel sm) {

        ContentValues cv = new ContentValues();
        StoryModel sm1;
        cv.put(StoryTable.COLUMN_NAME, sm.mName);
        cv.put(StoryTable.COLUMN_COVER, sm.mCover);
        cv.put(StoryTable.COLUMN_INFO, sm.mInfo);
        // insert returns the new row's URI and parseId takes its trailing number as the id, which
        // then selects the row just inserted.
        Cursor c = mCR.query(StoryTable.TABLE_URI, null, StoryTable._ID +"=?", new String[]{ String.valueOf(ContentUris.parseId(mCR.insert(StoryTable.TABLE_URI, cv))) }, null);
        // Refreshes the cache so the new story shows up in getList.
        query();
        c.moveToFirst();

        // Reads by fixed index, which assumes the columns come back in CREATE_TABLE order: _id,
        // name, info, cover.
        sm1 = new StoryModel(c.getLong(StoryTable.COLUME_INDEX_ID),
                c.getString(StoryTable.COLUMN_INDEX_NAME),
                c.getString(StoryTable.COLUMN_INDEX_COVER),
                c.getString(StoryTable.COLUMN_INDEX_INFO));
        c.close();
        return sm1;
    }

    /**
     * Values accepted by sortBy; any other value makes query return an empty list.
     */
    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_CREATE_TIME = 0;

    @SuppressWarnings("unchecked")
    public ArrayList<StoryModel> sortBy(int sort) {
        mSortBy = sort;
        query();
        return (ArrayList<StoryModel>) mList.clone();
    }

    /**
     * Fields are package-private so the manager reads them directly. Models made with the public
     * constructors carry NO_ID; add returns a new model holding the stored id.
     */
    public static class StoryModel implements Serializable {

        static final int NO_ID = -1;

        long mId;
        String mName;
        String mInfo;
        String mCover;

        private StoryModel(long id, String name, String cover, String info) {
            this.mId = id;
            this.mName = name;
            this.mCover = cover;
            this.mInfo = info;
        }
        
        private StoryModel(StoryModel sm) {
            this.mId = sm.mId;
            this.mName = sm.mName;
            this.mCover = sm.mCover;
            this.mInfo = sm.mInfo;
        }

        public StoryModel(String name, String cover) {
            this.mId = NO_ID;
            this.mName = name;
            this.mCover = cover;
            this.mInfo = null;
        }

        public StoryModel(String name, String cover, String info) {
            this.mId = NO_ID;
            this.mName = name;
            this.mCover = cover;
            this.mInfo = info;
        }

        public String getName() {
            return this.mName;
        }

        public String getCover() {
            // Drops everything after the first '?', so "a.jpg?1,0,0" gives "a.jpg".
            return mCover == null ? null : mCover.split("\\?")[0];
        }

        public String getInfo() {
            return this.mInfo;
        }

        /**
         * Expects cover as path?v0,...,v8,w: nine 3x3 Matrix values, then the width they were made
         * for. Scale x and y (indices 0 and 4) and translation x and y (indices 2 and 5) are
         * multiplied by storylistAlbumWidth / w, and the skew and perspective entries are kept.
         * Example: "...?2,0,10,0,2,20,0,0,1,500" with width 250 gives a ratio of 0.5 and values
         * 1,0,5,0,1,10,0,0,1.
         */
        public Matrix getCoverMatrix(int storylistAlbumWidth) {
            // [0] : file path, [1] : matrix values followed by the bitmap width
            if (mCover == null)
                return null;
            String[] coverAndMatrix = mCover.split("\\?");
            if (coverAndMatrix.length == 1)
                return null;

            String[] matrixValuesString = coverAndMatrix[1].split(",");

            // recalculate the matrix
            float widthRatio = ((float) storylistAlbumWidth)
                    / Float.valueOf(matrixValuesString[matrixValuesString.length - 1]);
            float[] matrixValues = new float[9];
            for (int i = 0; i < matrixValues.length; i++) {
                // An empty entry, as in "1,,0", yields null instead of a NumberFormatException
                // from Float.valueOf.
                if(matrixValuesString[i].matches("")){
                    return null;
                }
                if (i == 0 || i == 4 || i == 2 || i == 5) {
                    matrixValues[i] = Float.valueOf(matrixValuesString[i]) * widthRatio;
                } else {
                    matrixValues[i] = Float.valueOf(matrixValuesString[i]);
                }
            }

            Matrix matrix = new Matrix();

            matrix.setValues(matrixValues);

            return matrix;
        }
    }
}
