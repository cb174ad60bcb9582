/*
 * Checks the reader's settings popup: the flip effect choice, the tap utility choice and the
 * preload option. chooseSetting opens the popup and clicks one item through the popup's listener.
 * For items that show a dialog, the test then clicks a choice and presses OK through
 * ReaderStories. Results are read back from the story's info, the restart intent and the reader's
 * shared preferences.
 */
package com.teltario.story.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.PopupMenu;

import com.teltario.story.R;
import com.teltario.story.common.read.ReadCommonFunction;
import com.teltario.story.curl.CurlActivity;
import com.teltario.story.provider.StoryListManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class ReaderSettingsTest {

    /**
     * Clicks the item through the popup's own listener, then drains the main looper so any dialog
     * it opens is the latest one.
     */
    private static void chooseSetting(CurlActivity reader, int item) throws InterruptedException {
        shadowOf(reader).clickMenuItem(R.id.setting);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        ReaderStories.settle(0);
    }

    @Test
    public void theFlipEffectIsStoredInTheStoryAndTheReaderRestartsOnTheSamePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CurlActivity reader = ReaderStories.open(app, ReaderStories.threePages(app, "hard"));
        // Selects the second page, which the restart must carry over.
        reader.flipViewController.setSelection(1);
        chooseSetting(reader, R.id.flip_effect);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);
        ReaderStories.ok(dialog);

        // The choice is written into the story's info: "3/hard" becomes "3/soft".
        assertEquals("3/soft", new StoryListManager(app).getList().get(0).getInfo());
        assertTrue(reader.isFinishing());
        Intent restart = shadowOf(reader).getNextStartedActivity();
        // The restart intent carries the hard-mode page index 1 under KEY_SWITCH_INDEX.
        assertEquals(1, restart.getIntExtra(ReadCommonFunction.KEY_SWITCH_INDEX, -1));
        CurlActivity soft = Robolectric.buildActivity(CurlActivity.class, restart).setup().get();
        assertNotNull(soft.mCurlView);
        // The soft reader's curl view reports index 3 for the page that had index 1 in hard mode.
        assertEquals(3, soft.mCurlView.getCurrentIndex());
    }

    @Test
    public void tapUtilityAndPreloadAreStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CurlActivity reader = ReaderStories.open(app, ReaderStories.threePages(app, "hard"));
        // The same preference file that threePages writes its flags into.
        SharedPreferences prefs = app.getSharedPreferences(ReadCommonFunction.READ_SHAREDPREFERENCE, Context.MODE_PRIVATE);
        chooseSetting(reader, R.id.tap_utility);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the tap utility dialog stores IMG as false.
        shadowOf(dialog).clickOnItem(0);
        ReaderStories.ok(dialog);
        assertFalse(prefs.getBoolean("IMG", true));

        chooseSetting(reader, R.id.preload_thumbnail);
        // Preload thumbnail shows no dialog: choosing it sets PRELOAD_THUMBNAIL straight away.
        assertTrue(prefs.getBoolean("PRELOAD_THUMBNAIL", false));
    }
}
