package com.teltario.story.editor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.story.HostTestSupport;
import com.teltario.story.R;
import com.teltario.story.provider.Helper;
import com.teltario.story.provider.StoryContentManager;
import com.teltario.story.provider.StoryContentManager.ComponentModel;
import com.teltario.story.provider.StoryContentManager.PageModel;
import com.teltario.story.provider.StoryListManager;
import com.teltario.story.provider.StoryListManager.StoryModel;
import com.teltario.story.storyeditor.ComponentInfoHelper;
import com.teltario.story.ui.StoryEditorActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A story in the photo store and the editor opened on it as the reader starts it. */
final class Editing {

    private Editing() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A story of the given photos, its pages auto-filled as the story list makes them. */
    static StoryModel autoFilled(int photos) throws Exception {
        HostTestSupport.registerPhotoStore();
        return HostTestSupport.addStory(context(), "Trip", HostTestSupport.addPhotos(context(), photos));
    }

    /** A story whose pages hold the given numbers of photos, laid out by their templates. */
    static StoryModel story(int... blocksPerPage) throws Exception {
        HostTestSupport.registerPhotoStore();
        int photos = 0;
        for (int n : blocksPerPage) {
            photos += n;
        }
        List<File> files = HostTestSupport.addPhotos(context(), photos);
        StoryModel story = new StoryListManager(context()).add(
                new StoryModel("Trip", files.get(0).getAbsolutePath(), blocksPerPage.length + "/hard"));
        ArrayList<PageModel> pages = new ArrayList<PageModel>();
        int f = 0;
        for (int n : blocksPerPage) {
            ArrayList<ComponentModel> blocks = new ArrayList<ComponentModel>();
            for (int i = 0; i < n; i++) {
                blocks.add(new ComponentModel(0, 0, files.get(f++).getAbsolutePath(),
                        new ComponentInfoHelper().setPos(0, 0).getInfo(), ComponentModel.TYPE_PHOTO,
                        ComponentModel.NO_TRANSLATE_X, ComponentModel.NO_TRANSLATE_Y, ComponentModel.NO_SCALE));
            }
            pages.add(new PageModel(n * 100 + 1, blocks));
        }
        new StoryContentManager(context(), story).addComponents(pages);
        return story;
    }

    /** The reader's intent (ReadCommonFunction.startActivityToEditor). */
    static Intent editorIntent(StoryModel story, int page) throws Exception {
        return new Intent(context(), StoryEditorActivity.class)
                .putExtra("story_item_extra", Helper.storyModelToExtra(story))
                .putExtra("extra_story_page", page);
    }

    /** Opens the editor, the tutorial already seen, and waits until the page is built. */
    static StoryEditorActivity open(StoryModel story, int page) throws Exception {
        context().getSharedPreferences("story_editor", Context.MODE_PRIVATE).edit()
                .putBoolean("has_read_tutorial", true).commit();
        controller = Robolectric.buildActivity(StoryEditorActivity.class, editorIntent(story, page)).setup();
        settled(controller.get());
        return controller.get();
    }

    private static ActivityController<StoryEditorActivity> controller;

    /** Destroys the editor, which stops its worker threads. */
    static void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** Waits until the page is shown and the editor takes input again. */
    static void settled(final StoryEditorActivity editor) {
        until(() -> editor.findViewById(R.id.progressbar_layout).getVisibility() == View.GONE
                && blocks(editor).getChildCount() > 0);
        idle(800);
    }

    static ViewGroup blocks(StoryEditorActivity editor) {
        return (ViewGroup) editor.findViewById(R.id.block_container_outside);
    }

    /** The frame of block n (0-based). */
    static View block(StoryEditorActivity editor, int n) {
        return blocks(editor).findViewById(R.id.block_1 + n);
    }

    /** A tap at (x, y) of the view, as the touch screen delivers it. */
    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(400);
    }

    /** Holds a finger on the view for ms. */
    static void press(View view, int ms) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle(ms);
    }

    /** A finger put down at (x, y) of the view, moved by (dx, dy) and lifted. */
    static void drag(View view, float x, float y, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, MotionEvent.ACTION_MOVE,
                    x + dx * i / 4, y + dy * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle(200);
    }

    /** The photo store's id of a file. */
    static long photoId(String path) {
        return ContentUris.parseId(HostTestSupport.scan(context(), new File(path)));
    }

    /** The page's components as stored. */
    static ArrayList<ComponentModel> page(StoryModel story, int page) {
        return new StoryContentManager(context(), story).getPage(page).getAllComponents();
    }

    static int pages(StoryModel story) {
        return new StoryContentManager(context(), story).getContent().size();
    }

    /** Runs the main looper for ms of its clock, letting the editor's worker threads answer. */
    static void idle(int ms) {
        for (int t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep();
        }
    }

    static void until(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
