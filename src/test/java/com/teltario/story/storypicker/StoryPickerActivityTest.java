/*
 * Robolectric tests of StoryPickerActivity, started by an intent that carries photo ids under
 * "extra_add_photots_ids". The activity shows a dialog listing the stories. Picking one and
 * pressing the positive button finishes the picker and later starts CurlActivity. The tests then
 * read the stored story back through StoryListManager and StoryContentManager to check what the
 * append changed. The first test covers known photos; the second covers an id the photo store
 * lacks.
 */
package com.teltario.story.storypicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.teltario.story.HostTestSupport;
import com.teltario.story.curl.CurlActivity;
import com.teltario.story.provider.Helper;
import com.teltario.story.provider.StoryContentManager;
import com.teltario.story.provider.StoryListManager;
import com.teltario.story.provider.StoryListManager.StoryModel;
import com.teltario.story.util.AutoFillUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class StoryPickerActivityTest {

    /**
     * The one application context used both to set up photos and stories and to read the results
     * back, so both sides see the same store.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void okAppendsThePhotosToTheChosenStoryAndOpensItsFirstNewPage() throws Exception {
        HostTestSupport.registerPhotoStore();
        List<File> photos = HostTestSupport.addPhotos(mApp, 4);
        HostTestSupport.addStory(mApp, "Beach", photos.subList(0, 1));
        HostTestSupport.addStory(mApp, "Alps", photos.subList(1, 2));
        // Only the third and fourth photos are sent; neither belongs to a story yet, so any page
        // added to Beach must come from them.
        long[] ids = { AutoFillUtils.convertPathToId(mApp, photos.get(2).getAbsolutePath())[0],
                AutoFillUtils.convertPathToId(mApp, photos.get(3).getAbsolutePath())[0] };

        // as another app sends it: the two photos, to be added to a story the user picks
        Intent send = new Intent().setClassName(mApp, StoryPickerActivity.class.getName())
                .putExtra("extra_add_photots_ids", ids);
        // setup() takes the activity through create, start and resume, so its story dialog is
        // already showing when getLatestDialog is called.
        StoryPickerActivity picker = Robolectric.buildActivity(StoryPickerActivity.class, send).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Two stories were added, so the dialog lists two rows; Alps is in row 0, so row 1 is
        // Beach.
        assertEquals(2, list.getCount());
        assertEquals("Alps", ((StoryModel) list.getAdapter().getItem(0)).getName());
        list.performItemClick(list.getChildAt(1), 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the button's handler run before the picker is checked for
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(picker.isFinishing());

        // The reader is started only after the append completes, which the poll treats as
        // happening off the main thread. Each of up to 50 tries sleeps 20 ms of real time and
        // advances the main looper 50 ms. If nothing starts, reader stays null and the next line
        // throws.
        Intent reader = null;
        for (int i = 0; i < 50 && reader == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            reader = shadowOf(picker).getNextStartedActivity();
        }
        assertEquals(CurlActivity.class.getName(), reader.getComponent().getClassName());
        // Sorted by name, Alps comes before Beach, so Beach is index 1.
        StoryModel beach = new StoryListManager(mApp).sortBy(StoryListManager.SORT_BY_NAME).get(1);
        int pages = new StoryContentManager(mApp, beach).getContent().size();
        assertTrue(pages > 1);
        // A story's info text is its page count as a string, so it must follow the append.
        assertEquals(String.valueOf(pages), beach.getInfo());
        assertEquals(photos.get(0).getAbsolutePath(), beach.getCover());
        // Beach had one page, at index 0, before the append, so the first new page is at index 1.
        assertEquals(1, reader.getIntExtra("key_switch_index", -1));
        assertEquals("Beach", Helper.extraToStoryModel(reader.getByteArrayExtra("story_item_extra")).getName());
    }

    @Test
    public void idsThePhotoStoreDoesNotKnowAddNoPages() throws Exception {
        HostTestSupport.registerPhotoStore();
        List<File> photos = HostTestSupport.addPhotos(mApp, 4);
        HostTestSupport.addStory(mApp, "Beach", photos.subList(0, 1));
        // An id 100 past the fourth photo's, which this test treats as one the photo store does
        // not know.
        long unknown = AutoFillUtils.convertPathToId(mApp, photos.get(3).getAbsolutePath())[0] + 100;

        Intent send = new Intent().setClassName(mApp, StoryPickerActivity.class.getName())
                .putExtra("extra_add_photots_ids", new long[] { unknown });
        StoryPickerActivity picker = Robolectric.buildActivity(StoryPickerActivity.class, send).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent reader = null;
        for (int i = 0; i < 50 && reader == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            reader = shadowOf(picker).getNextStartedActivity();
        }
        // The reader opens even though nothing was added.
        assertEquals(CurlActivity.class.getName(), reader.getComponent().getClassName());
        StoryModel beach = new StoryListManager(mApp).get(0);
        // Beach keeps its single page, and its info stays "1".
        assertEquals(1, new StoryContentManager(mApp, beach).getContent().size());
        assertEquals("1", beach.getInfo());
    }
}
