package com.teltario.story.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.teltario.story.curl.CurlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class HardFlipTest {

    @Test
    public void aStoryOpensInHardModeAndFlipsForwardAndBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CurlActivity reader = ReaderStories.open(app, ReaderStories.threePages(app, "hard"));
        assertNull(reader.mCurlView);
        assertEquals("1/3", ReaderStories.pageLabel(reader));
        ImageView page = (ImageView) reader.flipViewController.getSelectedView();
        assertEquals(reader.flipViewController.getWidth(), ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());

        int w = reader.flipViewController.getWidth();
        ReaderStories.drag(reader, w * 0.8f, w * 0.2f, 100);
        ReaderStories.settle(500);
        assertEquals(1, reader.flipViewController.getSelectedItemPosition());
        assertEquals("2/3", ReaderStories.pageLabel(reader));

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
}
