package com.teltario.story.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.GridView;

import com.teltario.story.R;
import com.teltario.story.curl.CurlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class ThumbnailJumpTest {

    @Test
    public void thePageIndexOpensTheThumbnailsAndATapJumpsToThatPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CurlActivity reader = ReaderStories.open(app, ReaderStories.threePages(app, "hard"));
        reader.findViewById(R.id.show_actionbar).performClick();
        reader.getActionBar().getCustomView().findViewById(R.id.navigation_btn).performClick();
        ReaderStories.settle(500);
        assertTrue(reader.isThumbnailViewShow());

        GridView grid = (GridView) reader.findViewById(R.id.thumbnail_work_space);
        assertEquals(3, grid.getAdapter().getCount());
        grid.performItemClick(null, 2, 2);
        ReaderStories.settle(500);
        assertEquals(2, reader.flipViewController.getSelectedItemPosition());
        assertEquals("3/3", ReaderStories.pageLabel(reader));
    }
}
