/*
 * Holds one story's list entry: id, position, name, cover, page string, cover orientation and
 * cover matrix, with getters and setters over the same fields.
 */
package com.teltario.story.storylist;

import android.graphics.Matrix;

public class StoryItem {

    public static final String INITIAL_PAGES = "0";
    /**
     * Defaults used by the name-only constructor for an item that has no stored data.
     */
    public static final long INITIAL_STORY_ID = -1;
    public static final int INITIAL_STORY_COVER_ORIENTATION = 0;
    public static final int INITIAL_STORY_POSITION = 0;

    public long mId;
    public int mPosition;
    public String mName = "";

    private String mCover = "";
    /**
     * Only the full constructor sets the page string; no setter changes it.
     */
    private String mPages = INITIAL_PAGES;

    private int mOrient;
    private Matrix mCoverMatrix = null;

    public StoryItem(long id, int pos, String name, String cover, String pages, int orient, Matrix coverMatrix) {

        mId = id;
        mPosition = pos;
        mName = name;
        mCover = cover;
        mPages = pages;
        mOrient = orient;
        mCoverMatrix = coverMatrix;
    }

    /**
     * Builds a placeholder with id -1, position 0, an empty cover, pages "0", orientation 0 and no
     * matrix.
     */
    public StoryItem(String name) {

        this(INITIAL_STORY_ID, INITIAL_STORY_POSITION, name, "", INITIAL_PAGES,
                INITIAL_STORY_COVER_ORIENTATION, null);

    }

    public long getItemId() {

        return mId;
    }

    public String getItemPages() {

        return mPages;
    }

    public String getItemCover() {

        return mCover;
    }

    public String getItemName() {

        return mName;
    }

    public int getItemCoverOrientation() {

        return mOrient;
    }

    public Matrix getItemCoverMatrix() {

        return mCoverMatrix;
    }

    public void setItemId(long id) {

        mId = id;
    }

    public void setItemName(String name) {

        mName = name;
    }

    public void setItemCover(String cover) {

        mCover = cover;
    }

    public void setItemCoverOrientation(int orient) {

        mOrient = orient;

    }

    /**
     * Stores the given matrix by reference and returns that same object, so a caller can store and
     * use it in one expression.
     */
    public Matrix setItemCoverMatrix(Matrix matrix) {

        mCoverMatrix = matrix;
        return matrix;
    }
}
