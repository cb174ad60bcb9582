/*
 * Robolectric tests of the story shelf: a ViewPager of grid pages with the add tile first, the
 * sort spinner and the overflow menu. setUp adds "Beach" from three photos and then "Alps" from
 * the fourth, and marks the tutorial dismissed. launch() opens the list the way the launcher does,
 * and settle() runs one second of main-looper time. pageTexts() collects the visible texts of one
 * laid-out page, in which each story shows its name followed by its page-count label. The shelf
 * test adds more stories to check page splitting, the seek bar and reopening at the page of a
 * given story index.
 */
package com.teltario.story.storylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.story.HostTestSupport;
import com.teltario.story.R;
import com.teltario.story.ui.StoryListAboutActivity;
import com.teltario.story.ui.StoryListActivity;

import org.junit.Before;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class StoryListShelfTest {

    private Application mApp;
    private List<File> mPhotos;
    private String mBeachPages;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        HostTestSupport.registerPhotoStore();
        mPhotos = HostTestSupport.addPhotos(mApp, 4);
        String pages = HostTestSupport.addStory(mApp, "Beach", mPhotos.subList(0, 3)).getInfo();
        // The info field is the page count; only "1" takes the singular, so for example "3"
        // becomes "3 pages".
        mBeachPages = pages + (pages.equals("1") ? " page" : " pages");
        // The short sleep keeps the two stories' add times apart, so Alps is strictly newer and
        // comes first in the default order.
        Thread.sleep(5);
        HostTestSupport.addStory(mApp, "Alps", mPhotos.subList(3, 4));
        mApp.getSharedPreferences(StoryListActivity.PREFS_STORY_LIST, Context.MODE_PRIVATE).edit()
                .putInt(StoryListActivity.INITIAL_TUTORIAL, StoryListActivity.DISMISS_NORMAL_TYPE).commit();
    }

    private StoryListActivity launch() {
        Intent intent = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        StoryListActivity activity = Robolectric.buildActivity(StoryListActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void launcherShowsAddTileThenStoriesNewestFirstAndPagesTurn() throws Exception {
        StoryListActivity activity = launch();
        // Page 0 holds the add tile, then Alps with its label, then Beach with its label.
        assertEquals(Arrays.asList("Add story", "Alps", "1 page", "Beach", mBeachPages), pageTexts(activity, 0));

        // 7 stories fill page 1 next to the add tile; the 8th and 9th go to page 2
        for (int i = 0; i < 7; i++) {
            Thread.sleep(2);
            HostTestSupport.addStory(mApp, "Story " + i, mPhotos.subList(i % 4, i % 4 + 1));
        }
        activity = launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
        // Moving the seek bar to its maximum turns the pager to the last page.
        seekBar.setProgress(seekBar.getMax());
        settle();
        assertEquals(1, pager.getCurrentItem());
        // The two oldest stories land on the second page.
        assertEquals(Arrays.asList("Alps", "1 page", "Beach", mBeachPages), pageTexts(activity, 1));

        // back from the reader: the list opens at the page of the story read (index 14 of 16: page 2)
        for (int i = 7; i < 14; i++) {
            Thread.sleep(2);
            HostTestSupport.addStory(mApp, "Story " + i, mPhotos.subList(i % 4, i % 4 + 1));
        }
        // With 16 stories plus the add tile there are 17 tiles and 3 pages of 8; story index 14 is
        // tile 15, and 15 / 8 = 1, so current item 1.
        Intent back = new Intent(mApp, StoryListActivity.class).putExtra("story_item_index_extra", 14);
        StoryListActivity returned = Robolectric.buildActivity(StoryListActivity.class, back).setup().get();
        settle();
        assertEquals(3, ((ViewPager) returned.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals(1, ((ViewPager) returned.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void sortByNameIsShownAndRemembered() {
        StoryListActivity activity = launch();
        ((Spinner) activity.findViewById(R.id.actionbar_spinner)).setSelection(1);
        settle();
        assertEquals(Arrays.asList("Add story", "Alps", "1 page", "Beach", mBeachPages), pageTexts(activity, 0).subList(0, 5));
        assertEquals(Arrays.asList("Alps", "Beach"), storyNames(activity));

        // Relaunching after finish() checks that the chosen sort was stored, not just applied to
        // the running view.
        activity.finish();
        StoryListActivity again = launch();
        assertEquals(1, ((Spinner) again.findViewById(R.id.actionbar_spinner)).getSelectedItemPosition());
        assertEquals(Arrays.asList("Alps", "Beach"), storyNames(again));
    }

    @Test
    public void overflowMenuOpensAboutAndTellsWhenThereIsNoBackup() {
        StoryListActivity activity = launch();
        clickMenuRow(activity, 2);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoryListAboutActivity.class.getName(), about.getComponent().getClassName());
        StoryListAboutActivity aboutActivity = Robolectric.buildActivity(StoryListAboutActivity.class, about).setup().get();
        // Menu row 2 opens the About screen.
        assertTrue(((TextView) aboutActivity.findViewById(R.id.message1)).getText().toString().startsWith("Story Version 1.0"));

        clickMenuRow(activity, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Menu row 1 answers with a dialog, because no backup exists in this test.
        assertEquals(mApp.getString(R.string.story_list_backup_no_backup), shadowOf(dialog).getMessage().toString());
    }

    private void clickMenuRow(StoryListActivity activity, int row) {
        activity.findViewById(R.id.actionbar_menu).performClick();
        // performItemClick returns false when the popup has no such row, which fails the
        // assertion.
        assertTrue(shadowOf(mApp).getLatestListPopupWindow().performItemClick(row));
        settle();
    }

    /** The texts the given shelf page shows, tile by tile. */
    private static List<String> pageTexts(StoryListActivity activity, int page) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == page * pager.getWidth()) {
                collect(child, texts);
            }
        }
        return texts;
    }

    private static List<String> storyNames(StoryListActivity activity) {
        List<String> texts = pageTexts(activity, 0);
        // On page 0, text 0 is the add tile and texts 1 and 3 are the two story names, each
        // followed by its page label.
        return Arrays.asList(texts.get(1), texts.get(3));
    }

    private static void collect(View v, List<String> out) {
        // A hidden view is skipped together with all of its children; visible TextViews with
        // non-empty text are added depth-first, in layout order.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
