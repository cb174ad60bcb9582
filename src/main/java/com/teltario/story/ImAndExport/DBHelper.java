/*
 * Opens a SQLite database with a story table and a component table, creates both on first open,
 * and rebuilds them when the version number rises. The column-name arrays fix the column order
 * that the query helpers return, so the index constants hold only for cursors whose projection is
 * STORY_TABLE_LIST. The other methods are thin pass-throughs that open a readable or writable
 * database and run one insert, query or delete. Every Cursor they return stays open until the
 * caller closes it.
 */
package com.teltario.story.ImAndExport;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {

    public static final String _ID = "_id";

    public static final String TABLE_NAME = "story";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_INFO = "info";
    public static final String COLUMN_COVER = "cover";
    public static final String COLUMN_CREATE_TIME = "create_time";
    public static final String COLUMN_MODIFY_TIME = "modify_time";

    /**
     * _id is declared as plain INTEGER, not INTEGER PRIMARY KEY, so SQLite neither fills it in nor
     * enforces uniqueness. Each row gets whatever id the caller puts in the ContentValues, or
     * null.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" +
            _ID + " INTEGER," +
            COLUMN_NAME + " TEXT," +
            COLUMN_INFO + " TEXT," +
            COLUMN_COVER + " TEXT," +
            COLUMN_CREATE_TIME + " INTEGER," +
            COLUMN_MODIFY_TIME + " INTEGER" +
            ");";

    /**
     * These are positions in STORY_TABLE_LIST, so reordering that array means updating these
     * values to match.
     */
    public static final int COLUME_INDEX_ID = 0;
    public static final int COLUMN_INDEX_NAME = 1;
    public static final int COLUMN_INDEX_INFO = 2;
    public static final int COLUMN_INDEX_COVER = 3;

    public static final String[] STORY_TABLE_LIST = {
            _ID,
            COLUMN_NAME,
            COLUMN_INFO,
            COLUMN_COVER,
            COLUMN_CREATE_TIME,
            COLUMN_MODIFY_TIME
    };

    public static final String COMPONENT_TABLE_NAME = "component";
    public static final String COMPONENT_COLUMN_STORY_ID = "story_id";
    public static final String COMPONENT_COLUMN_PAGE = "page";
    public static final String COMPONENT_COLUMN_TEMPLATE = "template";
    public static final String COMPONENT_COLUMN_INDEX = "block_index";
    public static final String COMPONENT_COLUMN_WIDTH = "width";
    public static final String COMPONENT_COLUMN_HEIGHT = "height";
    public static final String COMPONENT_COLUMN_PATH = "path";
    public static final String COMPONENT_COLUMN_INFO = "info";
    public static final String COMPONENT_COLUMN_TYPE = "type";
    public static final String COMPONENT_COLUMN_TRANSLATE_X = "translate_x";
    public static final String COMPONENT_COLUMN_TRANSLATE_Y = "translate_y";
    public static final String COMPONENT_COLUMN_SCALE = "scale";

    public static final String COMPONENT_CREATE_TABLE = "CREATE TABLE " + COMPONENT_TABLE_NAME + "(" +
            _ID + " INTEGER," +
            COMPONENT_COLUMN_STORY_ID + " INTEGER," +
            COMPONENT_COLUMN_PAGE + " INTEGER," +
            COMPONENT_COLUMN_TEMPLATE + " INTEGER," +
            COMPONENT_COLUMN_INDEX + " INTEGER," +
            COMPONENT_COLUMN_WIDTH + " INTEGER," +
            COMPONENT_COLUMN_HEIGHT + " INTEGER," +
            COMPONENT_COLUMN_PATH + " TEXT," +
            COMPONENT_COLUMN_INFO + " TEXT," +
            COMPONENT_COLUMN_TYPE + " INTEGER," +
            COMPONENT_COLUMN_TRANSLATE_X + " REAL," +
            COMPONENT_COLUMN_TRANSLATE_Y + " REAL," +
            COMPONENT_COLUMN_SCALE + " REAL" +
            ");";

    public static final String[] COMPONENT_TABLE_LIST = {
            _ID,
            COMPONENT_COLUMN_STORY_ID,
            COMPONENT_COLUMN_PAGE,
            COMPONENT_COLUMN_TEMPLATE,
            COMPONENT_COLUMN_INDEX,
            COMPONENT_COLUMN_WIDTH,
            COMPONENT_COLUMN_HEIGHT,
            COMPONENT_COLUMN_PATH,
            COMPONENT_COLUMN_INFO,
            COMPONENT_COLUMN_TYPE,
            COMPONENT_COLUMN_TRANSLATE_X,
            COMPONENT_COLUMN_TRANSLATE_Y,
            COMPONENT_COLUMN_SCALE
    };

    public static final String DATABASE_NAME = "asus_story.db";
    /**
     * Raising this number makes onUpgrade run on the next open, which drops both tables and every
     * stored row.
     */
    private static final int DATABASE_VERSION = 4;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The path is passed as the database name, so the file location comes from that string instead
     * of DATABASE_NAME; schema and version handling stay the same.
     */
    public DBHelper(Context context, String path) {
        super(context, path, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("AsusStory", "[jdoe] create DB ..");
        db.execSQL(CREATE_TABLE);
        db.execSQL(COMPONENT_CREATE_TABLE);
    }

    /**
     * Any version increase discards all stories and components instead of migrating them. The drop
     * order does not matter because no foreign keys are declared.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("AsusStory", "[jdoe] upgrade DB ..");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + COMPONENT_TABLE_NAME);
        onCreate(db);
    }

    /**
     * Returns the new row ID, or -1 when SQLiteDatabase.insert fails. getWritableDatabase may
     * first trigger onCreate or onUpgrade.
     */
    public long insert(String tableName, ContentValues cv) {
        long row;
        SQLiteDatabase db = this.getWritableDatabase();
        row = db.insert(tableName, null, cv);
        return row;
    }

    /**
     * Reads every story row with all six columns, unfiltered and unordered.
     */
    public Cursor getStoryListInfo() {
        SQLiteDatabase db = this.getReadableDatabase();

        return db.query(TABLE_NAME, STORY_TABLE_LIST, null, null, null, null,
                null);
    }

    public Cursor getComponentListInfo() {
        SQLiteDatabase db = this.getReadableDatabase();

        return db.query(COMPONENT_TABLE_NAME, COMPONENT_TABLE_LIST, null, null, null, null,
                null);
    }

    /**
     * The arguments go straight to SQLiteDatabase.query: a null selection returns all rows and a
     * null list returns all columns.
     */
    public Cursor select(String table, String[] list, String selection, String[] selectionArgs, String groupBy,
                         String having, String orderBy) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(table, list, selection, selectionArgs, groupBy,
                having, orderBy);

        return cursor;
    }

    /**
     * Returns the number of rows removed; a null whereClause removes every row in the table.
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(table, whereClause, whereArgs);
    }
}
