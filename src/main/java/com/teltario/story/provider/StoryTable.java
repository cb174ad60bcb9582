/*
 * Names the story table, its columns and content URI, and holds the SQL that creates the table for
 * the provider package.
 */
package com.teltario.story.provider;

import android.net.Uri;
import android.provider.BaseColumns;

final class StoryTable implements BaseColumns {
    static final Uri TABLE_URI = Uri.parse("content://com.teltario.story.provider/"
            + StoryTable.TABLE_NAME);

    /**
     * _id is AUTOINCREMENT, so SQLite never reuses the id of a deleted story.
     */
    static final String CREATE_TABLE = "CREATE TABLE " + StoryTable.TABLE_NAME
            + "(" + StoryTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + StoryTable.COLUMN_NAME + " TEXT,"
            + StoryTable.COLUMN_INFO + " TEXT,"
            + StoryTable.COLUMN_COVER + " TEXT,"
            + StoryTable.COLUMN_CREATE_TIME + " INTEGER,"
            + StoryTable.COLUMN_MODIFY_TIME + " INTEGER" + ");";

    static final String TABLE_NAME = "story";
    static final int URI_MATCH_CODE = 1;

    static final String COLUMN_NAME = "name";
    static final String COLUMN_INFO = "info";
    static final String COLUMN_COVER = "cover";
    static final String COLUMN_CREATE_TIME = "create_time";
    static final String COLUMN_MODIFY_TIME = "modify_time";
    
    /**
     * Match the CREATE_TABLE order (_id, name, info, cover) and are only valid for a query that
     * returns every column in that order.
     */
    static final int COLUME_INDEX_ID = 0;
    static final int COLUMN_INDEX_NAME = 1;
    static final int COLUMN_INDEX_INFO = 2;
    static final int COLUMN_INDEX_COVER = 3;
}
