package com.teltario.story;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.teltario.host.MediaStoreStub;
import com.teltario.story.provider.StoryContentManager;
import com.teltario.story.provider.StoryListManager;
import com.teltario.story.provider.StoryListManager.StoryModel;
import com.teltario.story.util.AutoFillUtils;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The host's side for tests and the start: the device's photo store, its photos and scanner, stories. */
public final class HostTestSupport {

    private HostTestSupport() {
    }

    /** Mounts the external storage and registers the photo store stand-in under "media", as the device has them. */
    public static MediaStoreStub registerPhotoStore() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Robolectric.setupContentProvider(MediaStoreStub.class, MediaStoreStub.AUTHORITY);
    }

    /** Writes a w x h JPEG of one colour, darker at the bottom so its way up shows, to dir/name. */
    public static File writeJpeg(File dir, String name, int w, int h, int color) throws IOException {
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        Paint band = new Paint();
        band.setColor(Color.argb(96, 0, 0, 0));
        canvas.drawRect(0, h * 2 / 3f, w, h, band);
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return file;
    }

    /** Writes the EXIF date taken (local time, ms) and GPS position into a JPEG, as a camera does. */
    public static void writeExif(File jpeg, long takenMillis, double lat, double lon) throws IOException {
        ExifInterface exif = new ExifInterface(jpeg.getAbsolutePath());
        String taken = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(takenMillis);
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, taken);
        exif.setAttribute(ExifInterface.TAG_DATETIME, taken);
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, dms(lat));
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat >= 0 ? "N" : "S");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, dms(lon));
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lon >= 0 ? "E" : "W");
        exif.saveAttributes();
    }

    // 25.0375 -> "25/1,2/1,15000/1000" (degrees, minutes, seconds as EXIF rationals)
    private static String dms(double value) {
        double a = Math.abs(value);
        int deg = (int) a;
        int min = (int) ((a - deg) * 60);
        long milliSec = Math.round(((a - deg) * 60 - min) * 60 * 1000);
        return deg + "/1," + min + "/1," + milliSec + "/1000";
    }

    /**
     * Puts a file into the photo store as the media scanner would (a file scanned again keeps its id and is
     * read anew); returns its content Uri, images/media/<id> for a photo.
     */
    public static Uri scan(Context context, File file) {
        ContentResolver cr = context.getContentResolver();
        Uri files = MediaStore.Files.getContentUri("external");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        Cursor c = cr.query(files, new String[] { "_id" }, "_data=?", new String[] { file.getAbsolutePath() }, null);
        if (c.moveToFirst()) {
            values.put("_id", c.getLong(0));
            cr.delete(files, "_id=?", new String[] { c.getString(0) });
        }
        c.close();
        Uri uri = cr.insert(files, values);
        c = cr.query(uri, new String[] { "media_type" }, null, null, null);
        boolean image = c.moveToFirst() && c.getInt(0) == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        c.close();
        return image ? ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentUris.parseId(uri)) : uri;
    }

    /**
     * Writes count photos (landscape and portrait, in DCIM/Camera and Pictures/Trip), the even ones
     * with an EXIF date an hour apart and a GPS position, and scans each into the photo store.
     */
    public static List<File> addPhotos(Context context, int count) throws IOException {
        File root = Environment.getExternalStorageDirectory();
        int[] colors = { 0xFF3F7FBF, 0xFFBF7F3F, 0xFF3FBF7F, 0xFFBF3F7F, 0xFF7F3FBF, 0xFF7FBF3F };
        long day = 1372636800000L; // 1 July 2013
        List<File> photos = new ArrayList<File>();
        for (int i = 0; i < count; i++) {
            File dir = new File(root, i % 3 == 2 ? "Pictures/Trip" : "DCIM/Camera");
            File photo = writeJpeg(dir, String.format(Locale.US, "IMG_%04d.jpg", i + 1),
                    i % 4 == 3 ? 240 : 320, i % 4 == 3 ? 320 : 240, colors[i % colors.length]);
            if (i % 2 == 0) {
                writeExif(photo, day + i * 3600000L, 25.0375 + i / 100.0, 121.5637 + i / 100.0);
            }
            scan(context, photo);
            photos.add(photo);
        }
        return photos;
    }

    /** Adds a story through the app's managers: pages auto-filled from the photos, the first photo its cover, info its page count. */
    public static StoryModel addStory(Context context, String name, List<File> photos) {
        String[] paths = new String[photos.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = photos.get(i).getAbsolutePath();
        }
        StoryListManager stories = new StoryListManager(context);
        StoryModel story = stories.add(new StoryModel(name, paths.length > 0 ? paths[0] : null));
        if (paths.length > 0) {
            new StoryContentManager(context, story).addComponents(AutoFillUtils.autoFill(context, paths));
        }
        int pages = new StoryContentManager(context, story).getContent().size();
        return stories.edit(story, new StoryModel(name, story.getCover(), String.valueOf(pages)));
    }

    /**
     * The device's media scanner, for @Config(shadows = HostTestSupport.Scanner.class): scanFile puts each
     * path into the photo store and calls back with its content Uri on a thread of its own (on the device a
     * binder thread, with no Looper), before scanFile returns.
     */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {

        @Implementation
        protected static void scanFile(final Context context, final String[] paths, String[] mimeTypes,
                final MediaScannerConnection.OnScanCompletedListener callback) {
            Thread binder = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (String path : paths) {
                        Uri uri = scan(context, new File(path));
                        if (callback != null) {
                            callback.onScanCompleted(path, uri);
                        }
                    }
                }
            });
            binder.start();
            try {
                binder.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
