/*
 * Taps two blocks on the reader's first page of a three-page story and checks what each tap
 * starts. The photo block opens ACTION_VIEW on the photo's media store row. The text block sends
 * its text to ShowTextActivity, which shows it centred. Tap points are given in page design units
 * and scaled to the flip view's on-screen width.
 */
package com.teltario.story.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import com.teltario.story.R;
import com.teltario.story.common.read.ReadCommonFunction;
import com.teltario.story.curl.CurlActivity;
import com.teltario.story.ui.ShowTextActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class TapBlocksTest {

    @Test
    public void aPhotoOpensInTheViewerAndATextInItsOwnScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CurlActivity reader = ReaderStories.open(app, ReaderStories.threePages(app, "hard"));
        int[] at = new int[2];
        reader.flipViewController.getLocationOnScreen(at);
        // Converts page design units to screen pixels: the view's width over PAGE_W plus 12, so
        // design x 300 lands 300 * ratio pixels right of the view's left edge.
        float ratio = reader.flipViewController.getWidth() / (float) (ReaderStories.PAGE_W + 12);

        // Design point (300, 200) falls on the photo block.
        ReaderStories.tap(reader, at[0] + 300 * ratio, 200 * ratio);
        Intent view = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Looks up the row id the media store holds for DCIM/Camera/P0.jpg; the view intent must
        // carry that row's content URI.
        Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" },
                "_data=?", new String[] { new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/P0.jpg").getAbsolutePath() }, null);
        c.moveToFirst();
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)), view.getData());
        c.close();

        // Design x 750 falls on the text block, which holds "Page 1".
        ReaderStories.tap(reader, at[0] + 750 * ratio, 200 * ratio);
        Intent text = shadowOf(reader).getNextStartedActivity();
        assertEquals("Page 1", text.getStringExtra(ReadCommonFunction.KEY_TEXT_MESSAGE));
        ShowTextActivity screen = Robolectric.buildActivity(ShowTextActivity.class, text).setup().get();
        TextView shown = (TextView) screen.findViewById(R.id.title);
        assertEquals("Page 1", shown.getText().toString());
        // 17 is Gravity.CENTER, that is CENTER_HORIZONTAL (1) combined with CENTER_VERTICAL (16).
        assertEquals(17, shown.getGravity());
    }
}
