/*
 * Checks hard-mode page turning in the reader and its exit when a story has no pages. The first
 * test opens a three-page story, turns forward and back with slow finger drags, and checks both
 * the selected position and the page label. It then checks that a short drag leaves the page
 * unchanged. The second test stores a story without pages and checks that creating the reader
 * finishes it and sends the user to the shelf.
 */
package com.teltario.story.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.teltario.story.curl.CurlActivity;
import com.teltario.story.provider.StoryListManager;
import com.teltario.story.provider.StoryListManager.StoryModel;
import com.teltario.story.ui.StoryListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class HardFlipTest {

    @Test
    public void aStoryOpensInHardModeAndFlipsForwardAndBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CurlActivity reader = ReaderStories.open(app, ReaderStories.threePages(app, "hard"));
        // In hard mode no curl view is created; flipViewController shows the pages instead.
        assertNull(reader.mCurlView);
        assertEquals("1/3", ReaderStories.pageLabel(reader));
        ImageView page = (ImageView) reader.flipViewController.getSelectedView();
        // The page bitmap is drawn at the controller's full width.
        assertEquals(reader.flipViewController.getWidth(), ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());

        int w = reader.flipViewController.getWidth();
        // A right-to-left drag over 60% of the width turns to the next page; settle(500) lets the
        // flip finish before the position is read.
        ReaderStories.drag(reader, w * 0.8f, w * 0.2f, 100);
        ReaderStories.settle(500);
        assertEquals(1, reader.flipViewController.getSelectedItemPosition());
        assertEquals("2/3", ReaderStories.pageLabel(reader));

        // The mirror drag, left to right, turns back to the first page.
        ReaderStories.drag(reader, w * 0.2f, w * 0.8f, 100);
        ReaderStories.settle(500);
        assertEquals(0, reader.flipViewController.getSelectedItemPosition());
        assertEquals("1/3", ReaderStories.pageLabel(reader));

        // A short drag springs back.
        ReaderStories.drag(reader, w * 0.5f, w * 0.4f, 100);
        ReaderStories.settle(500);
        assertEquals(0, reader.flipViewController.getSelectedItemPosition());
        assertNotNull(reader.flipViewController.getSelectedView());
    }

    @Test
    public void aStoryWithNoPagesGoesBackToTheShelf() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Stored with no pages added.
        StoryModel empty = new StoryListManager(app).add(new StoryModel("Empty", null, "0"));
        // Only create() is run, and the reader is already finishing when it returns.
        ActivityController<CurlActivity> reader = Robolectric.buildActivity(CurlActivity.class,
                ReaderStories.readIntent(app, empty)).create();
        assertTrue(reader.get().isFinishing());
        assertEquals(100, shadowOf(reader.get()).getResultCode());
        assertEquals(StoryListActivity.class.getName(),
                shadowOf(reader.get()).getNextStartedActivity().getComponent().getClassName());
        // Ends the lifecycle of the activity that was only created.
        reader.destroy();
    }
}
