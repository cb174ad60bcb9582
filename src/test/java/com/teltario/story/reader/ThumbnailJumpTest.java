/*
 * Checks the reader's thumbnail grid, which is reached by showing the action bar and pressing its
 * navigation button. The first test jumps to a page by clicking its grid cell and expects the flip
 * view and the page label to follow. The second test commits a story whose map component points to
 * a file that was never written. It then opens the grid with the native graphics decoder and
 * expects that page's thumbnail to load anyway.
 */
package com.teltario.story.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.GridView;
import android.widget.ImageView;

import com.teltario.story.R;
import com.teltario.story.curl.CurlActivity;
import com.teltario.story.provider.StoryContentManager;
import com.teltario.story.provider.StoryContentManager.ComponentModel;
import com.teltario.story.provider.StoryListManager.StoryModel;
import com.teltario.story.storyeditor.ComponentInfoHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class ThumbnailJumpTest {

    @Test
    public void thePageIndexOpensTheThumbnailsAndATapJumpsToThatPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CurlActivity reader = ReaderStories.open(app, ReaderStories.threePages(app, "hard"));
        // The action bar stays hidden until show_actionbar is clicked; the navigation button lives
        // in its custom view.
        reader.findViewById(R.id.show_actionbar).performClick();
        reader.getActionBar().getCustomView().findViewById(R.id.navigation_btn).performClick();
        ReaderStories.settle(500);
        assertTrue(reader.isThumbnailViewShow());

        GridView grid = (GridView) reader.findViewById(R.id.thumbnail_work_space);
        assertEquals(3, grid.getAdapter().getCount());
        // Grid positions are zero-based, so position 2 is the third page, matching flip position 2
        // and the label "3/3".
        grid.performItemClick(null, 2, 2);
        ReaderStories.settle(500);
        assertEquals(2, reader.flipViewController.getSelectedItemPosition());
        assertEquals("3/3", ReaderStories.pageLabel(reader));
    }

    /** The real decoder, as on the device: a missing file gives no size. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPageWhoseMapFileIsMissingStillGetsItsThumbnail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StoryModel story = ReaderStories.threePages(app, "hard");
        StoryContentManager content = new StoryContentManager(app, story);
        // Points one component at maps/gone.jpg under the files directory, a path no code here
        // creates, so decoding it gives no size.
        content.replaceComponent(2, 1, new File(app.getFilesDir(), "maps/gone.jpg").getAbsolutePath(),
                new ComponentInfoHelper().setPos(0, 0).getInfo(), ComponentModel.TYPE_MAP,
                ComponentModel.NO_TRANSLATE_X, ComponentModel.NO_TRANSLATE_Y, ComponentModel.NO_SCALE);
        // Committed before the reader opens, so the reader loads the changed story.
        content.commit();
        CurlActivity reader = ReaderStories.open(app, story);
        reader.findViewById(R.id.show_actionbar).performClick();
        reader.getActionBar().getCustomView().findViewById(R.id.navigation_btn).performClick();
        ReaderStories.settle(500);

        GridView grid = (GridView) reader.findViewById(R.id.thumbnail_work_space);
        // The second grid cell; its image view is filled asynchronously.
        ImageView thumbnail = (ImageView) grid.getChildAt(1).findViewById(R.id.mImage);
        // Polls up to 20 times at 100 ms, about two seconds, then asserts; a thumbnail still
        // missing after that fails the test.
        for (int i = 0; i < 20 && thumbnail.getDrawable() == null; i++) {
            ReaderStories.settle(100);
        }
        assertNotNull(thumbnail.getDrawable());
    }
}
