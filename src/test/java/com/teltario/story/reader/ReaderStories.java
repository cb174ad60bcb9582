/*
 * Builds and drives reader stories for the reader tests. threePages stores a story, and readIntent
 * and open start CurlActivity on it. ok, drag and tap stand in for the user, and pageLabel reads
 * the page label from the action bar. settle pumps the main looper, and open and ok call it so
 * that effects posted after an action have run before the test looks. Tests call threePages before
 * open, since open only reads the stored story.
 */
package com.teltario.story.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.teltario.story.HostTestSupport;
import com.teltario.story.R;
import com.teltario.story.common.read.ReadCommonFunction;
import com.teltario.story.curl.CurlActivity;
import com.teltario.story.provider.Helper;
import com.teltario.story.provider.StoryContentManager.ComponentModel;
import com.teltario.story.provider.StoryContentManager.PageModel;
import com.teltario.story.provider.StoryContentManager;
import com.teltario.story.provider.StoryListManager;
import com.teltario.story.provider.StoryListManager.StoryModel;
import com.teltario.story.storyeditor.ComponentInfoHelper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/** Stories of three pages for the reader tests, each page a photo (left) beside a text block (right). */
final class ReaderStories {

    /**
     * PAGE_W and PAGE_H match the layout built in threePages: a 600-wide photo, a 10 px gap and a
     * 290-wide text block, all 400 high, giving 600 + 10 + 290 = 900.
     */
    static final int PAGE_W = 900;
    static final int PAGE_H = 400;

    private ReaderStories() {
    }

    /** Registers the photo store, free storage, skips the first-run tutorial and stores the story. */
    static StoryModel threePages(Context context, String flip) throws Exception {
        HostTestSupport.registerPhotoStore();
        String ext = Environment.getExternalStorageDirectory().getAbsolutePath();
        new File(ext).mkdirs();
        // Registers free space for the external storage path, so storage checks in the reader and
        // export see room available.
        ShadowStatFs.registerStats(ext, 100000, 100000, 100000);
        // FirstRead false skips the tutorial. commit() writes synchronously, so the reader sees
        // these flags when it is created.
        context.getSharedPreferences(ReadCommonFunction.READ_SHAREDPREFERENCE, Context.MODE_PRIVATE)
                .edit().putBoolean("FirstRead", false).putBoolean("TEXT", true).commit();
        // The flip mode goes into the story info after "3/", as in "3/hard".
        StoryModel story = new StoryListManager(context).add(new StoryModel("Trip", null, "3/" + flip));
        int[] colors = { 0xFF3F7FBF, 0xFFBF7F3F, 0xFF3FBF7F };
        ArrayList<PageModel> pages = new ArrayList<PageModel>();
        for (int i = 0; i < 3; i++) {
            // Each page gets its own 600x400 JPEG under DCIM/Camera, and the JPEG is scanned so
            // the photo store lists it.
            File photo = HostTestSupport.writeJpeg(new File(ext, "DCIM/Camera"), "P" + i + ".jpg", 600, 400, colors[i]);
            HostTestSupport.scan(context, photo);
            ArrayList<ComponentModel> blocks = new ArrayList<ComponentModel>();
            // The photo block sits at (0, 0) and keeps the JPEG's 600x400 size with no translation
            // or scale.
            blocks.add(new ComponentModel(600, 400, photo.getAbsolutePath(), new ComponentInfoHelper().setPos(0, 0).getInfo(),
                    ComponentModel.TYPE_PHOTO, ComponentModel.NO_TRANSLATE_X, ComponentModel.NO_TRANSLATE_Y, ComponentModel.NO_SCALE));
            // The text block starts at x 610, 10 px right of the photo, and holds "Page n" for
            // pages 1 to 3.
            blocks.add(new ComponentModel(290, 400, null, new ComponentInfoHelper().setPos(610, 0).setText("Page " + (i + 1), 17).getInfo(),
                    ComponentModel.TYPE_TEXT, ComponentModel.NO_TRANSLATE_X, ComponentModel.NO_TRANSLATE_Y, ComponentModel.NO_SCALE));
            pages.add(new PageModel(201, blocks));
        }
        // All three pages are written in one call.
        new StoryContentManager(context, story).addComponents(pages);
        return story;
    }

    static Intent readIntent(Context context, StoryModel story) throws Exception {
        Intent intent = new Intent(context, CurlActivity.class);
        // The story is passed as its extra form, with list index 0, which the reader hands back to
        // the shelf on back.
        intent.putExtra("story_item_extra", Helper.storyModelToExtra(story));
        intent.putExtra("story_item_index_extra", 0);
        return intent;
    }

    static CurlActivity open(Context context, StoryModel story) throws Exception {
        // setup runs create through resume; settle then lets posted page loading run.
        CurlActivity activity = Robolectric.buildActivity(CurlActivity.class, readIntent(context, story)).setup().get();
        settle(0);
        return activity;
    }

    /** Lets the main looper run for ms of clock time, and background tasks post their results. */
    static void settle(long ms) throws InterruptedException {
        // Each of ten rounds advances the looper clock by ms / 10 + 1 and then sleeps 20 ms of
        // real time, so other threads can post. settle(500) advances 10 × 51 = 510 ms, and
        // settle(0) advances 10 ms.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms / 10 + 1));
            Thread.sleep(20);
        }
        // A last idle runs whatever arrived during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a dialog's OK, whose click the dialog delivers through the main looper. */
    static void ok(AlertDialog dialog) throws InterruptedException {
        // The OK click reaches the dialog's listener through the main looper, so settle follows
        // it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(0);
    }

    static String pageLabel(Activity activity) {
        // Reads the label from the navigation button in the action bar's custom view, for example
        // "2/3".
        return ((Button) activity.getActionBar().getCustomView().findViewById(R.id.navigation_btn)).getText().toString();
    }

    /** A finger drag on the reader's container from (x0, y) to (x1, y) in slow steps. */
    static void drag(Activity activity, float x0, float x1, float y) {
        View container = activity.findViewById(R.id.activity_read_container);
        long down = SystemClock.uptimeMillis();
        // Down at time t, moves at t+400 through t+2000, up at t+2400. Each move covers a fifth of
        // the distance: from 720 to 180 the moves land at 612, 504, 396, 288 and 180.
        container.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 5; i++) {
            container.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 400, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y, 0));
        }
        container.dispatchTouchEvent(MotionEvent.obtain(down, down + 2400, MotionEvent.ACTION_UP, x1, y, 0));
    }

    /** A single tap on the reader's container at (x, y). */
    static void tap(Activity activity, float x, float y) {
        View container = activity.findViewById(R.id.activity_read_container);
        long down = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows 50 ms after the down, at the same point.
        container.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
