/*
 * Holds the component table's column names, content URI, URI match code and CREATE TABLE
 * statement, shared by the provider's CRUD methods and its batch call methods.
 */
package com.teltario.story.provider;

import android.net.Uri;
import android.provider.BaseColumns;

final class ComponentTable implements BaseColumns {

    /**
     * These names appear both in the provider's SQL strings and as ContentValues keys, so renaming
     * one changes the schema and the keys callers must send.
     */
    static final String COLUMN_STORY_ID     = "story_id";
    static final String COLUMN_PAGE         = "page";
    static final String COLUMN_TEMPLATE     = "template";
    static final String COLUMN_INDEX        = "block_index";
    static final String COLUMN_WIDTH        = "width";
    static final String COLUMN_HEIGHT       = "height";
    static final String COLUMN_PATH         = "path";
    static final String COLUMN_INFO         = "info";
    static final String COLUMN_TYPE         = "type";
    static final String COLUMN_TRANSLATE_X  = "translate_x";
    static final String COLUMN_TRANSLATE_Y  = "translate_y";
    static final String COLUMN_SCALE        = "scale";

    static final String TABLE_NAME     = "component";
    /**
     * Built from the provider's authority plus the table name; the provider's insert appends the
     * new row id to it.
     */
    static final Uri TABLE_URI         = Uri.parse("content://" + AsusStoryProvider.AUTHORITY + "/" + TABLE_NAME);
    /**
     * Code the provider's UriMatcher returns for this table's path; it must differ from the story
     * table's code, since both are case labels in the same switch.
     */
    static final int URI_MATCH_CODE    = 4;

    /**
     * The column order here fixes the positions to which the provider's batch insert binds its
     * twelve values after the null _id.
     */
    static final String CREATE_TABLE   = "CREATE TABLE " + TABLE_NAME + "(" +
                                            _ID                 + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                                            + COLUMN_STORY_ID    + " INTEGER,"
                                            + COLUMN_PAGE        + " INTEGER,"
                                            + COLUMN_TEMPLATE    + " INTEGER,"
                                            + COLUMN_INDEX       + " INTEGER,"
                                            + COLUMN_WIDTH       + " INTEGER,"
                                            + COLUMN_HEIGHT      + " INTEGER,"
                                            + COLUMN_PATH        + " TEXT,"
                                            + COLUMN_INFO        + " TEXT,"
                                            + COLUMN_TYPE        + " INTEGER,"
                                            + COLUMN_TRANSLATE_X + " REAL,"
                                            + COLUMN_TRANSLATE_Y + " REAL,"
                                            + COLUMN_SCALE       + " REAL" + ");";

}
