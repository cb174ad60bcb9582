package com.teltario.story.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.teltario.host.gl.NoDrawGL10;
import com.teltario.story.curl.CurlActivity;
import com.teltario.story.curl.CurlRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class SoftCurlTest {

    @Test
    public void aSoftStoryTurnsItsPageByADrag() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CurlActivity reader = ReaderStories.open(app, ReaderStories.threePages(app, "soft"));
        // The host's part: the GL thread's calls, with a driver that draws nothing.
        CurlRenderer renderer = ReflectionHelpers.getField(reader.mCurlView, "mRenderer");
        GL10 gl = NoDrawGL10.create();
        int w = reader.mCurlView.getWidth();
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, w, reader.mCurlView.getHeight());
        renderer.onDrawFrame(gl);
        ReaderStories.settle(600);
        renderer.onDrawFrame(gl);
        assertEquals(1, reader.mCurlView.getCurrentIndex());
        assertEquals("1/3", ReaderStories.pageLabel(reader));

        // Drag the right half of the page over to the left one.
        ReaderStories.drag(reader, w * 0.9f, w * 0.1f, 100);
        // The page is curled: part of it has turned over, so its back mesh has faces to draw.
        int backFaces = ReflectionHelpers.getField(ReflectionHelpers.getField(reader.mCurlView, "mPageCurl2"), "mIndexCount");
        assertTrue(backFaces > 0);
        for (int i = 0; i < 5; i++) {
            renderer.onDrawFrame(gl);
            ReaderStories.settle(50);
        }
        renderer.onDrawFrame(gl);
        assertEquals(3, reader.mCurlView.getCurrentIndex());
        assertEquals("2/3", ReaderStories.pageLabel(reader));
    }
}
