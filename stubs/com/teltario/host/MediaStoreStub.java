/*
 * Stands in for the device's media store (the system "media" content provider behind
 * android.provider.MediaStore), which Robolectric does not have. One SQLite table of files
 * answers content://media/<volume>/file[/<id>] and, for image rows, content://media/<volume>/images/media[/<id>],
 * with the code's own projections, selections and sort orders. Like the device's scanner, an insert that
 * gives only _data gets the other columns from the file: names, folder bucket, size, dates, MIME type, and
 * for images the size in pixels and the EXIF orientation, date taken and GPS position (datetaken stays -1
 * when the photo has no EXIF date). openFile serves the file itself, which is what thumbnails decode.
 */
package com.teltario.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class MediaStoreStub extends ContentProvider {

    public static final String AUTHORITY = "media";

    private static final int FILES = 1;
    private static final int FILE_ID = 2;
    private static final int IMAGES = 3;
    private static final int IMAGE_ID = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "*/file", FILES);
        MATCHER.addURI(AUTHORITY, "*/file/#", FILE_ID);
        MATCHER.addURI(AUTHORITY, "*/images/media", IMAGES);
        MATCHER.addURI(AUTHORITY, "*/images/media/#", IMAGE_ID);
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _size INTEGER,"
                + " _display_name TEXT, title TEXT, mime_type TEXT, media_type INTEGER DEFAULT 0,"
                + " bucket_id INTEGER, bucket_display_name TEXT, date_added INTEGER, date_modified INTEGER,"
                + " datetaken INTEGER DEFAULT -1, orientation INTEGER DEFAULT 0, width INTEGER, height INTEGER,"
                + " latitude REAL, longitude REAL)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Where w = new Where(uri, selection, selectionArgs);
        Cursor c = mDb.query("files", projection, w.selection, w.args, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        if (match != FILES && match != IMAGES) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        ContentValues row = new ContentValues(values);
        scan(row, match == IMAGES);
        long id = mDb.insert("files", null, row);
        if (id < 0) {
            return null;
        }
        // The row is in both collections when it is an image: observers of either hear of it.
        Uri volume = Uri.parse("content://" + AUTHORITY + "/" + uri.getPathSegments().get(0));
        Uri file = ContentUris.withAppendedId(Uri.withAppendedPath(volume, "file"), id);
        Uri image = ContentUris.withAppendedId(Uri.withAppendedPath(volume, "images/media"), id);
        getContext().getContentResolver().notifyChange(file, null);
        if (row.getAsInteger("media_type") == 1) {
            getContext().getContentResolver().notifyChange(image, null);
        }
        return match == IMAGES ? image : file;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Where w = new Where(uri, selection, selectionArgs);
        return changed(uri, mDb.update("files", values, w.selection, w.args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Where w = new Where(uri, selection, selectionArgs);
        return changed(uri, mDb.delete("files", w.selection, w.args));
    }

    private int changed(Uri uri, int count) {
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (match(uri)) {
            case FILES:
                return "vnd.android.cursor.dir/file";
            case IMAGES:
                return "vnd.android.cursor.dir/image";
            default:
                return column(uri, "mime_type");
        }
    }

    // Only an item has a file. The platform's ExifInterface asks the collection for an "original format"
    // descriptor of the file it reads (FileUtils.convertToModernFd): it gets none and reads its own.
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = match(uri);
        String path = match == FILE_ID || match == IMAGE_ID ? column(uri, "_data") : null;
        if (path == null) {
            throw new FileNotFoundException("No media row for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown media URI " + uri);
        }
        return match;
    }

    private String column(Uri uri, String column) {
        Where w = new Where(uri, null, null);
        Cursor c = mDb.query("files", new String[] { column }, w.selection, w.args, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    // Fills what the caller left out from the file at _data, as the device's media scanner does.
    private static void scan(ContentValues row, boolean image) {
        String path = row.getAsString("_data");
        if (path == null) {
            return;
        }
        File file = new File(path);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
        String mime = ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg"
                : ext.equals("png") ? "image/png" : ext.equals("gif") ? "image/gif" : null;
        File dir = file.getParentFile();
        putIfAbsent(row, "_display_name", name);
        putIfAbsent(row, "title", dot < 0 ? name : name.substring(0, dot));
        putIfAbsent(row, "_size", file.length());
        putIfAbsent(row, "mime_type", mime);
        putIfAbsent(row, "bucket_id", dir == null ? 0 : dir.getAbsolutePath().toLowerCase(Locale.US).hashCode());
        putIfAbsent(row, "bucket_display_name", dir == null ? "" : dir.getName());
        putIfAbsent(row, "date_added", System.currentTimeMillis() / 1000);
        putIfAbsent(row, "date_modified", file.lastModified() / 1000);
        String type = row.getAsString("mime_type");
        image |= type != null && type.startsWith("image/");
        row.put("media_type", image ? 1 : 0);
        if (!image || !file.isFile()) {
            return;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(file)) {
            BitmapFactory.decodeStream(in, null, bounds);
        } catch (IOException e) {
            // An unreadable image keeps no size, as on the device.
        }
        putIfAbsent(row, "width", bounds.outWidth);
        putIfAbsent(row, "height", bounds.outHeight);
        if (!"image/jpeg".equals(type)) {
            return;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            int turn = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            putIfAbsent(row, "orientation", turn == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : turn == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : turn == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
            String taken = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (taken == null) {
                taken = exif.getAttribute(ExifInterface.TAG_DATETIME);
            }
            if (taken != null) {
                putIfAbsent(row, "datetaken", new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(taken).getTime());
            }
            float[] latLong = new float[2];
            if (exif.getLatLong(latLong)) {
                putIfAbsent(row, "latitude", latLong[0]);
                putIfAbsent(row, "longitude", latLong[1]);
            }
        } catch (IOException | ParseException e) {
            // A photo whose EXIF cannot be read keeps the defaults: no rotation, no date taken.
        }
    }

    private static void putIfAbsent(ContentValues row, String key, Object value) {
        if (row.containsKey(key) || value == null) {
            return;
        }
        if (value instanceof String) {
            row.put(key, (String) value);
        } else if (value instanceof Float) {
            row.put(key, (Float) value);
        } else {
            row.put(key, ((Number) value).longValue());
        }
    }

    // The caller's selection narrowed to the URI: image rows only for images/media, one row for an item URI.
    private static final class Where {
        String selection;
        String[] args;

        Where(Uri uri, String selection, String[] selectionArgs) {
            int match = match(uri);
            this.selection = selection;
            args = selectionArgs;
            if (match == IMAGES || match == IMAGE_ID) {
                this.selection = DatabaseUtils.concatenateWhere(this.selection, "media_type=?");
                args = DatabaseUtils.appendSelectionArgs(args, new String[] { "1" });
            }
            if (match == FILE_ID || match == IMAGE_ID) {
                this.selection = DatabaseUtils.concatenateWhere(this.selection, "_id=?");
                args = DatabaseUtils.appendSelectionArgs(args, new String[] { uri.getLastPathSegment() });
            }
        }
    }
}
