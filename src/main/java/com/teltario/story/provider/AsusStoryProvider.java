/*
 * Content provider over one SQLite database with a story table and a component table, each reached
 * through its own content URI. Insert, update, query and delete dispatch on the matched URI. Each
 * component insert, update or delete also refreshes modify_time on one story row, so edits to
 * components move that story's timestamp. Batched component edits go through call, where the
 * numeric method string selects an insert, rearrange or page-removal batch. Each batch runs in one
 * transaction and returns a Bundle with the number of entries processed, and the database opened
 * in onCreate is held in mDB for all later calls.
 */
package com.teltario.story.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class AsusStoryProvider extends ContentProvider {

    static final String AUTHORITY = "com.teltario.story.provider";
    /**
     * Method strings accepted by call, which parses them as integers, so these values must stay 1,
     * 2 and 3 to reach their cases.
     */
    static final String ADD_COMPONENTS            = "1";
    static final String ARRANGEMENT               = "2";
    static final String REMOVE_PAGE               = "3";
    /**
     * Keys of the ContentValues lists in the extras Bundle, reused as keys for the count in the
     * returned Bundle.
     */
    static final String ADD_COMPONENTS_BUNDLE     = "ac_bundle";
    static final String ARRANGEMENT_BUNDLE        = "ar_bundle";
    static final String REMOVE_PAGE_BUNDLE        = "rp_bundle";

    /**
     * URIs matching neither table path yield a code that falls through to each method's default
     * branch.
     */
    private static UriMatcher mUriMatcher = new UriMatcher(0);
    static {
        mUriMatcher.addURI(AUTHORITY,
                        StoryTable.TABLE_NAME,          StoryTable.URI_MATCH_CODE);
        mUriMatcher.addURI(AUTHORITY,
                        ComponentTable.TABLE_NAME,      ComponentTable.URI_MATCH_CODE);
    }

    private SQLiteDatabase mDB;
    private final String DATABASE_NAME    = "asus_story.db";
    /**
     * Raising this number makes the helper's onUpgrade drop and recreate both tables, discarding
     * stored data.
     */
    private final int DATABASE_VERSION    = 4;

    @Override
    public boolean onCreate() {
        boolean result = true;
        try {
            // If opening fails, mDB stays null and onCreate reports false.
            mDB = new DatabaseOpenHelper(getContext()).getWritableDatabase();
        } catch (SQLiteException e) {
            result = false;
            Log.w("AsusStory", "[morgan] SQLite exception : " + e);
        }

        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int affectRows = 0;

        switch(mUriMatcher.match(uri)) {
            case StoryTable.URI_MATCH_CODE:
                affectRows = mDB.delete("story", selection, selectionArgs);
                break;

            case ComponentTable.URI_MATCH_CODE:
                ContentValues cv = new ContentValues();
                cv.put(
                                "modify_time",
                                System.currentTimeMillis());
                // The owning story id is read before the delete because the rows are gone
                // afterwards; only the first matching component's story has its modify_time
                // refreshed.
                Cursor c = mDB
                                .query(ComponentTable.TABLE_NAME,
                                                new String[] { ComponentTable.COLUMN_STORY_ID },
                                                selection, selectionArgs, null,
                                                null, null);
                if (c != null && c.getCount() > 0) {
                    c.moveToFirst();
                    mDB.update("story", cv, "_id=?",
                                    new String[] { String.valueOf(c.getLong(0)) });
                }
                if (c != null) {
                    c.close();
                }

                affectRows = mDB.delete(ComponentTable.TABLE_NAME, selection, selectionArgs);
                break;

           default:
               Toast.makeText(getContext(), "match nothing ...", Toast.LENGTH_SHORT).show();
               break;
        }

        // Unmatched URIs return 0.
        return affectRows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = null;

        switch(mUriMatcher.match(uri)) {
            case StoryTable.URI_MATCH_CODE:
                // put replaces any caller-supplied times, so this branch sets both timestamps
                // itself.
                values.put(
                                "create_time",
                                System.currentTimeMillis());
                values.put(
                                "modify_time",
                                System.currentTimeMillis());

                // The new row id is appended to the table URI; SQLiteDatabase.insert returns -1 on
                // failure, giving a URI ending in /-1.
                result = Uri.parse(StoryTable.TABLE_URI + "/"
                                + String.valueOf(mDB.insert("story", null, values)));
                break;

            case ComponentTable.URI_MATCH_CODE:
                ContentValues cv = new ContentValues();
                cv.put(
                                "modify_time",
                                System.currentTimeMillis());
                // The story named by story_id in values is touched before the component row is
                // inserted.
                mDB.update("story", cv, "_id=?",
                                new String[] { String.valueOf(values
                                                .getAsLong(ComponentTable.COLUMN_STORY_ID)) });

                result = Uri.parse(ComponentTable.TABLE_URI + "/"
                                + String.valueOf(mDB.insert(ComponentTable.TABLE_NAME, null, values)));
                break;

            default:
                Toast.makeText(getContext(), "match nothing ...", Toast.LENGTH_SHORT).show();
                break;
        }

        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                    String[] selectionArgs, String sortOrder) {
        Cursor result = null;

        switch(mUriMatcher.match(uri)) {
            case StoryTable.URI_MATCH_CODE:
                result = mDB.query("story", projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case ComponentTable.URI_MATCH_CODE:
                result = mDB.query(ComponentTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;

            default:
                Toast.makeText(getContext(), "match nothing ...", Toast.LENGTH_SHORT).show();
                break;
        }

        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                    String[] selectionArgs) {
        int affectRows = 0;

        switch(mUriMatcher.match(uri)) {
            case StoryTable.URI_MATCH_CODE:
                // Any modify_time from the caller is overwritten with the current time.
                values.put(
                                "modify_time",
                                System.currentTimeMillis());
                affectRows = mDB.update("story", values, selection, selectionArgs);
                break;

            case ComponentTable.URI_MATCH_CODE:
                ContentValues cv = new ContentValues();
                cv.put(
                                "modify_time",
                                System.currentTimeMillis());
                // If values has no story_id, the bound argument becomes the text null, which
                // matches no story row.
                mDB.update("story", cv, "_id=?",
                                new String[] { String.valueOf(values
                                                .getAsLong(ComponentTable.COLUMN_STORY_ID)) });
                // story_id is removed so this update never moves components to another story; the
                // caller's ContentValues no longer hold it afterwards.
                values.remove(ComponentTable.COLUMN_STORY_ID);
                affectRows = mDB.update(ComponentTable.TABLE_NAME, values, selection, selectionArgs);
                break;

            default:
                Toast.makeText(getContext(), "match nothing ...", Toast.LENGTH_SHORT).show();
                break;
        }

        return affectRows;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // The base implementation calls insert once per entry, so each component still touches its
        // story.
        return super.bulkInsert(uri, values);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = null;
        int affectRows = 0;

        // A non-numeric method makes parseInt throw NumberFormatException; numbers other than 1 to
        // 3 go to the base implementation.
        switch(Integer.parseInt(method)) {
            case 1:
                // All inserts share one transaction; endTransaction in the finally block rolls
                // back every row unless setTransactionSuccessful was reached.
                mDB.beginTransaction();
                String query;
                try {
                for (ContentValues cv : extras
                                .getParcelableArrayList(ADD_COMPONENTS_BUNDLE)
                                .toArray(new ContentValues[] {})) {
                    // Counts list entries processed, not rows changed by SQLite.
                    affectRows++;

                    // @formatter:off

                    query  = "";
                    query += "INSERT INTO " + ComponentTable.TABLE_NAME + " VALUES ";
                    query += "(";
                    // The leading null lets AUTOINCREMENT assign _id, and the twelve placeholders
                    // bind by position, so the argument order must follow the column order of
                    // ComponentTable.CREATE_TABLE.
                    query += "null, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
                    query += ")";
                    query += "; ";

                    // Empty path and info strings are stored as NULL rather than as empty text.
                    mDB.execSQL(query, new Object[] {
                                    cv.getAsLong(ComponentTable.COLUMN_STORY_ID),
                                    cv.getAsInteger(ComponentTable.COLUMN_PAGE),
                                    cv.getAsInteger(ComponentTable.COLUMN_TEMPLATE),
                                    cv.getAsInteger(ComponentTable.COLUMN_INDEX),
                                    cv.getAsInteger(ComponentTable.COLUMN_WIDTH),
                                    cv.getAsInteger(ComponentTable.COLUMN_HEIGHT),
                                    "".equals(cv.getAsString(ComponentTable.COLUMN_PATH)) ? null : cv.getAsString(ComponentTable.COLUMN_PATH),
                                    "".equals(cv.getAsString(ComponentTable.COLUMN_INFO)) ? null : cv.getAsString(ComponentTable.COLUMN_INFO),
                                    cv.getAsInteger(ComponentTable.COLUMN_TYPE),
                                    cv.getAsFloat(ComponentTable.COLUMN_TRANSLATE_X),
                                    cv.getAsFloat(ComponentTable.COLUMN_TRANSLATE_Y),
                                    cv.getAsFloat(ComponentTable.COLUMN_SCALE) });

                    // @formatter:on
                }
                mDB.setTransactionSuccessful();
                } finally {
                    mDB.endTransaction();
                }

                // The count is returned under the same key that carried the list.
                result = new Bundle();
                result.putInt(ADD_COMPONENTS_BUNDLE, affectRows);
                break;

            case 2:
                mDB.beginTransaction();
                String pageQ;
                String templateQ;
                String blockIndexQ;
                String widthQ;
                String heightQ;
                String translateXQ;
                String translateYQ;
                String scaleQ;
                try {
                for (ContentValues cv : extras
                                .getParcelableArrayList(ARRANGEMENT_BUNDLE)
                                .toArray(new ContentValues[] {})) {
                    affectRows++;

                    // @formatter:off

                    pageQ        = ComponentTable.COLUMN_PAGE        + " = ?,";
                    templateQ    = ComponentTable.COLUMN_TEMPLATE    + " = ?,";
                    blockIndexQ  = ComponentTable.COLUMN_INDEX       + " = ?,";
                    widthQ       = ComponentTable.COLUMN_WIDTH       + " = ?,";
                    heightQ      = ComponentTable.COLUMN_HEIGHT      + " = ?,";
                    translateXQ  = ComponentTable.COLUMN_TRANSLATE_X + " = ?,";
                    translateYQ  = ComponentTable.COLUMN_TRANSLATE_Y + " = ?,";
                    scaleQ       = ComponentTable.COLUMN_SCALE       + " = ?";

                    // arg names the column that selects rows, and each entry supplies its value
                    // under that same name, e.g. arg _id with _id 42 updates only component 42.
                    query        = "UPDATE " + ComponentTable.TABLE_NAME
                                   + " SET " + pageQ + templateQ + blockIndexQ + widthQ + heightQ + translateXQ + translateYQ + scaleQ
                                   + " WHERE " + quoteIdentifier(arg) + " = ?;";

                    mDB.execSQL(query, new Object[] {
                                    cv.getAsInteger(ComponentTable.COLUMN_PAGE),
                                    cv.getAsInteger(ComponentTable.COLUMN_TEMPLATE),
                                    cv.getAsInteger(ComponentTable.COLUMN_INDEX),
                                    cv.getAsInteger(ComponentTable.COLUMN_WIDTH),
                                    cv.getAsInteger(ComponentTable.COLUMN_HEIGHT),
                                    cv.getAsFloat(ComponentTable.COLUMN_TRANSLATE_X),
                                    cv.getAsFloat(ComponentTable.COLUMN_TRANSLATE_Y),
                                    cv.getAsFloat(ComponentTable.COLUMN_SCALE),
                                    cv.getAsLong(arg) });

                    // @formatter:on
                }

                // As in the insert batch, a failure in any entry undoes the updates of all earlier
                // entries.
                mDB.setTransactionSuccessful();
                } finally {
                    mDB.endTransaction();
                }

                result = new Bundle();
                result.putInt(ARRANGEMENT_BUNDLE, affectRows);
                break;

            case 3:
                mDB.beginTransaction();

                try {
                for (ContentValues cv : extras
                                .getParcelableArrayList(REMOVE_PAGE_BUNDLE)
                                .toArray(new ContentValues[] {})) {
                    affectRows++;

                    // @formatter:off

                    // moves the components of the following page onto the given page
                    pageQ        = ComponentTable.COLUMN_PAGE + " = ?";
                    query        = "UPDATE " + ComponentTable.TABLE_NAME
                                   + " SET " + pageQ
                                   + " WHERE " + quoteIdentifier(arg) + " = ?"
                                   + " AND " + ComponentTable.COLUMN_PAGE + " = ?;";

                    // For example, with arg story_id, an entry with story_id 7 and page 2 moves
                    // every component on page 3 of story 7 to page 2.
                    mDB.execSQL(query, new Object[] {
                                    cv.getAsInteger(ComponentTable.COLUMN_PAGE),
                                    cv.getAsLong(arg),
                                    cv.getAsInteger(ComponentTable.COLUMN_PAGE) + 1 });

                    // @formatter:on
                }

                mDB.setTransactionSuccessful();
                } finally {
                    mDB.endTransaction();
                }

                result = new Bundle();
                result.putInt(REMOVE_PAGE_BUNDLE, affectRows);
                break;

            default:
                // Unknown numeric methods fall back to the base implementation.
                result = super.call(method, arg, extras);
        }

        return result;
    }

    /**
     * Wraps the name in double quotes and doubles any embedded quote so SQLite reads it as a
     * column name, e.g. a"b becomes "a""b"; a null name becomes the identifier null.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    /**
     * Inner class that reads the provider's name and version fields; its onCreate builds both
     * tables on the first open.
     */
    private class DatabaseOpenHelper extends SQLiteOpenHelper {

        public DatabaseOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d("AsusStory", "[morgan] create DB ..");
            // create_time and modify_time in this table are filled by the provider's insert and
            // update methods.
            db.execSQL("CREATE TABLE story(_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,info TEXT,cover TEXT,create_time INTEGER,modify_time INTEGER);");
            db.execSQL(ComponentTable.CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d("AsusStory", "[morgan] upgrade DB ..");
            // Every upgrade discards both tables and their data, then rebuilds the current schema
            // through onCreate.
            db.execSQL("DROP TABLE IF EXISTS story");
            db.execSQL("DROP TABLE IF EXISTS " + ComponentTable.TABLE_NAME);
            onCreate(db);
        }

    }

}
