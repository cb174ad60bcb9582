/*
 * Checks the two ways out of the reader on a wide landscape screen: the editor button and the back
 * key. Each test opens a three-page story in hard flip mode, acts on it, and reads the next
 * started intent from the shadow. In both cases the reader finishes itself after starting the next
 * screen.
 */
package com.teltario.story.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.teltario.story.R;
import com.teltario.story.curl.CurlActivity;
import com.teltario.story.ui.StoryEditorActivity;
import com.teltario.story.ui.StoryListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w2000dp-h800dp-xlarge-land-mdpi")
public class EditorAndBackTest {

    @Test
    public void theEditorButtonOpensTheEditorOnTheCurrentPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CurlActivity reader = ReaderStories.open(app, ReaderStories.threePages(app, "hard"));
        // setSelection(2) picks the third page, counting from zero; the editor receives 3, so
        // extra_story_page counts from one.
        reader.flipViewController.setSelection(2);
        reader.findViewById(R.id.btn_start_editor).performClick();

        Intent editor = shadowOf(reader).getNextStartedActivity();
        assertEquals(StoryEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(3, editor.getIntExtra("extra_story_page", -1));
        assertTrue(reader.isFinishing());
    }

    @Test
    public void backReturnsToTheShelf() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CurlActivity reader = ReaderStories.open(app, ReaderStories.threePages(app, "hard"));
        reader.onBackPressed();

        Intent shelf = shadowOf(reader).getNextStartedActivity();
        assertEquals(StoryListActivity.class.getName(), shelf.getComponent().getClassName());
        // The shelf gets back the index 0 that readIntent put in story_item_index_extra.
        assertEquals(0, shelf.getIntExtra("story_item_index_extra", -1));
        assertTrue(reader.isFinishing());
    }
}
