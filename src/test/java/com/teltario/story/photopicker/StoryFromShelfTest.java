/*
 * Walks the story shelf as a user would, on a large landscape configuration, with six photos and
 * one story, Beach, made from the first three. Each flow taps a tile or a tile's info popup, then
 * plays every activity the shelf starts for a result by building it from the started intent and
 * passing its result back through receiveResult. Those activities are the name screen, the photo
 * picker and the dialog activity. settle advances the main looper's clock after each step, and
 * Idle waits for work done off the main thread. State is checked through StoryListManager and
 * StoryContentManager, and through the intents the shelf starts.
 */
package com.teltario.story.photopicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.teltario.story.HostTestSupport;
import com.teltario.story.R;
import com.teltario.story.common.read.DialogActivity;
import com.teltario.story.curl.CurlActivity;
import com.teltario.story.provider.Helper;
import com.teltario.story.provider.StoryContentManager;
import com.teltario.story.provider.StoryContentManager.ComponentModel;
import com.teltario.story.provider.StoryContentManager.PageModel;
import com.teltario.story.provider.StoryListManager;
import com.teltario.story.provider.StoryListManager.StoryModel;
import com.teltario.story.storyeditor.ComponentInfoHelper;
import com.teltario.story.ui.PhotoPickerActivity;
import com.teltario.story.ui.StoryListActivity;
import com.teltario.story.ui.StoryListEditTextActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The shelf's add tile and a story tile's info popup, through the picker, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class StoryFromShelfTest {

    /**
     * Tests read the shared application's preferences and popups through this instance.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private List<File> photos;

    @Before
    public void shelf() throws Exception {
        HostTestSupport.registerPhotoStore();
        // Later tests index into this list, so the photos are kept.
        photos = HostTestSupport.addPhotos(app, 6);
        HostTestSupport.addStory(app, "Beach", photos.subList(0, 3));
        // The preference is written before any launch, so the shelf sees this value when it
        // starts.
        app.getSharedPreferences(StoryListActivity.PREFS_STORY_LIST, Context.MODE_PRIVATE).edit()
                .putInt(StoryListActivity.INITIAL_TUTORIAL, StoryListActivity.DISMISS_NORMAL_TYPE).commit();
    }

    private StoryListActivity launch() {
        // Launching with the package's launch intent builds the shelf the way the launcher would.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        StoryListActivity shelf = Robolectric.buildActivity(StoryListActivity.class, intent).setup().get();
        settle();
        return shelf;
    }

    private static void settle() {
        // Advancing the clock by a second lets posted and delayed work on the main looper run
        // before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The tiles of the shelf's first page: the add tile, then the stories. */
    private static GridView firstPage(StoryListActivity shelf) {
        // ViewPager children are not kept in page order, so the first page is the child laid out
        // at left 0. If none is, the helper fails.
        ViewPager pager = (ViewPager) shelf.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == 0) {
                return (GridView) pager.getChildAt(i).findViewById(android.R.id.list);
            }
        }
        throw new AssertionError("no first page");
    }

    /** The name screen the shelf started for a result. */
    private static StoryListEditTextActivity nameScreen(StoryListActivity shelf) {
        // Takes the next activity the shelf started for a result, checks it is the name screen,
        // and builds it from that same intent.
        IntentForResult started = shadowOf(shelf).getNextStartedActivityForResult();
        assertEquals(StoryListEditTextActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(StoryListEditTextActivity.class, started.intent).setup().get();
    }

    /** Types a name; when OK takes it, presses OK and hands the result back to the shelf. */
    private static void type(StoryListActivity shelf, StoryListEditTextActivity edit, String name) {
        ((EditText) edit.findViewById(R.id.editText)).setText(name);
        // Invalid names leave OK disabled. Then nothing is pressed and the shelf gets no result,
        // so callers can assert on the screen afterwards.
        if (edit.findViewById(R.id.ok).isEnabled()) {
            edit.findViewById(R.id.ok).performClick();
            // edit.getIntent() is the intent the shelf started, so the shadow matches it to the
            // pending request.
            shadowOf(shelf).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
            settle();
        }
    }

    /** Picks photos of the all-photos folder in the picker the shelf started and hands them back. */
    private static void pick(StoryListActivity shelf, int request, int... positions) {
        // The request code tells which shelf action started the picker: a new story, a cover
        // change or added photos.
        IntentForResult started = shadowOf(shelf).getNextStartedActivityForResult();
        assertEquals(PhotoPickerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(request, started.requestCode);
        PhotoPickerActivity picker = PhotoPickerTest.open(started.intent);
        long[] custom = started.intent.getLongArrayExtra("extra_custom_image_list");
        AbsListView grid;
        // With a custom id list the picker shows those photos directly. Otherwise All photos,
        // folder position 0, is opened and waited on for all six.
        if (custom != null) {
            grid = PhotoPickerTest.grid(picker, custom.length);
        } else {
            PhotoPickerTest.grid(picker, 3).performItemClick(null, 0, 0);
            grid = PhotoPickerTest.grid(picker, 6);
        }
        for (int position : positions) {
            grid.performItemClick(null, position, 0);
        }
        // In preview mode, finishing waits for the cover to reach MATRIX, so the crop values are
        // in the result.
        if (started.intent.getBooleanExtra("extra_show_preview", false)) {
            ImageView cover = (ImageView) picker.findViewById(R.id.preview_cover).findViewById(android.R.id.icon);
            Idle.until(() -> cover.getScaleType() == ImageView.ScaleType.MATRIX);
        }
        shadowOf(picker).clickMenuItem(R.id.menu_finish);
        shadowOf(shelf).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        settle();
    }

    private StoryModel story(String name) {
        // Returns null when no story has the name, which the rename and delete checks rely on.
        for (StoryModel model : new StoryListManager(app).sortBy(0)) {
            if (model.getName().equals(name)) {
                return model;
            }
        }
        return null;
    }

    /** The shelf's ActivityResultTask opens the reader on the story once its pages are written. */
    private static StoryModel readerOpened(StoryListActivity shelf) throws Exception {
        // A one-element array lets the lambda store the intent it finds.
        Intent[] reader = new Intent[1];
        Idle.until(() -> {
            // Each round drains every started activity and keeps the last CurlActivity, because
            // other starts may be queued ahead of it.
            for (Intent i; (i = shadowOf(shelf).getNextStartedActivity()) != null;) {
                if (CurlActivity.class.getName().equals(i.getComponent().getClassName())) {
                    reader[0] = i;
                }
            }
            return reader[0] != null;
        });
        // The opened story comes from the byte array the shelf puts in story_item_extra.
        return Helper.extraToStoryModel(reader[0].getByteArrayExtra("story_item_extra"));
    }

    @Test
    public void addTileNamesAStoryPicksItsPhotosAndOpensTheReader() throws Exception {
        StoryListActivity shelf = launch();
        GridView tiles = firstPage(shelf);
        // Position 0 of the first page is the add tile.
        tiles.performItemClick(tiles.getChildAt(0), 0, 0);

        StoryListEditTextActivity edit = nameScreen(shelf);
        // A name with a slash leaves OK disabled and shows the warning text view.
        type(shelf, edit, "a/b");
        assertFalse(edit.findViewById(R.id.ok).isEnabled());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.textView).getVisibility());
        // a name over the maximum length is refused with a dialog and the last text comes back
        type(shelf, edit, "Holiday by the sea in the summer of the year 2013 !");
        // The over-long name brings up the maximum-length dialog, and the field returns to the
        // last text, "a/b".
        assertEquals(app.getString(R.string.story_list_activity_info_maximum_dialog_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("a/b", ((EditText) edit.findViewById(R.id.editText)).getText().toString());
        // Beach already exists, so the repeat dialog appears. Its positive button leads the shelf
        // to start a new name screen, which is read next.
        type(shelf, edit, "Beach");
        AlertDialog repeat = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.story_list_activity_info_repeat_dialog_message),
                shadowOf(repeat).getMessage().toString());
        repeat.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        type(shelf, nameScreen(shelf), "Holiday");
        // Photos 0, 1 and 2 of All photos become a new story, and the shelf then opens the reader
        // on it.
        pick(shelf, StoryListActivity.REQUEST_PHOTO_PICKER, 0, 1, 2);
        StoryModel opened = readerOpened(shelf);
        assertEquals("Holiday", opened.getName());
        StoryContentManager pages = new StoryContentManager(app, story("Holiday"));
        // One page per picked photo, and the story's cover is the path of page 1's component 1.
        assertEquals(3, pages.getAllPaths().size());
        assertEquals(pages.getPage(1).getComponent(1).getPath(), story("Holiday").getCover());
        // the reader is started from the background task, the shelf finishes after it
        Idle.until(shelf::isFinishing);
    }

    @Test
    public void infoPopupRenamesChangesTheCoverAddsPhotosAndDeletes() throws Exception {
        // Alps is added after Beach, so it is newer and its tile comes first after the add tile.
        HostTestSupport.addStory(app, "Alps", photos.subList(3, 4));
        StoryListActivity shelf = launch();
        // newest first: the add tile, Alps, Beach
        View beach = firstPage(shelf).getChildAt(2);

        // icon1 opens the info popup. Item 0 renames the story, and keeping the same name shows no
        // repeat dialog.
        beach.findViewById(android.R.id.icon1).performClick();
        assertTrue(shadowOf(app).getLatestListPopupWindow().performItemClick(0));
        type(shelf, nameScreen(shelf), "Beach");
        assertNull(ShadowAlertDialog.getLatestDialog());
        beach.findViewById(android.R.id.icon1).performClick();
        shadowOf(app).getLatestListPopupWindow().performItemClick(0);
        type(shelf, nameScreen(shelf), "Sea");
        assertNull(story("Beach"));
        assertNotNull(story("Sea"));

        // The tile is read again after each change, since the shelf may rebuild its views.
        beach = firstPage(shelf).getChildAt(2);
        beach.findViewById(android.R.id.icon1).performClick();
        // Item 1 picks a cover. Position 1 in the picker yields the second photo's path as the
        // cover, along with a crop matrix for the tile width.
        shadowOf(app).getLatestListPopupWindow().performItemClick(1);
        pick(shelf, StoryListActivity.REQUEST_PHOTO_PICKER_COVER_SELECT, 1);
        assertEquals(photos.get(1).getAbsolutePath(), story("Sea").getCover());
        assertNotNull(story("Sea").getCoverMatrix(app.getResources().getDimensionPixelSize(R.dimen.story_list_item_image_width)));

        View alps = firstPage(shelf).getChildAt(1);
        alps.findViewById(android.R.id.icon1).performClick();
        // Item 3 asks for confirmation. The delete runs after the positive button and is waited
        // on, because it completes off the main thread.
        shadowOf(app).getLatestListPopupWindow().performItemClick(3);
        AlertDialog delete = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.until(() -> story("Alps") == null);

        // With Alps gone, Sea moves to position 1.
        beach = firstPage(shelf).getChildAt(1);
        beach.findViewById(android.R.id.icon1).performClick();
        // Item 2 adds photos. One more photo leaves Sea with 4 pages, and the reader opens on it.
        shadowOf(app).getLatestListPopupWindow().performItemClick(2);
        pick(shelf, StoryListActivity.REQUEST_PHOTO_PICKER_ADD_PHOTOS, 5);
        assertEquals("Sea", readerOpened(shelf).getName());
        assertEquals(4, new StoryContentManager(app, story("Sea")).getAllPaths().size());
    }

    @Test
    public void infoPopupOfAStoryWithOnlyATextOffersNoCoverPicker() {
        // one page holding a text block with no path, as the editor leaves it
        StoryModel note = new StoryListManager(app).add(new StoryModel("Note", null, "1"));
        StoryContentManager content = new StoryContentManager(app, note);
        String info = new ComponentInfoHelper().setPos(0, 0).setText("Sunset", Gravity.CENTER).getInfo();
        ArrayList<PageModel> pages = new ArrayList<PageModel>();
        pages.add(new PageModel(101, new ArrayList<ComponentModel>(Arrays.asList(new ComponentModel(0, 0, null, info,
                ComponentModel.TYPE_TEXT, 0, 0, 0)))));
        content.addComponents(pages);
        content.replaceComponent(1, 1, null, info, ComponentModel.TYPE_TEXT, 0, 0, 0);
        content.commit();
        StoryListActivity shelf = launch();
        // newest first: the add tile, Note, Beach
        firstPage(shelf).getChildAt(1).findViewById(android.R.id.icon1).performClick();
        // Item 1 is the cover choice. Settling before the check gives any deferred start a chance
        // to happen, yet no picker is started, since the story has no photo.
        shadowOf(app).getLatestListPopupWindow().performItemClick(1);
        settle();

        assertNull(shadowOf(shelf).getNextStartedActivityForResult());
    }

    @Test
    public void infoPopupSharesAndExportsAllPagesOfAStoryWithAText() throws Exception {
        // a text block with no path on page 1
        StoryContentManager content = new StoryContentManager(app, HostTestSupport.addStory(app, "Trip", photos));
        // The new text block's index on page 1 is one past the current count, and its id is built
        // from it. For example, 2 blocks gives an id of 2*100+1 = 201.
        int blocks = content.getPage(1).getAllComponents().size() + 1;
        String info = new ComponentInfoHelper().setPos(0, 0).setText("Sunset", Gravity.CENTER).getInfo();
        content.addComponents(1, new ArrayList<ComponentModel>(Arrays.asList(new ComponentModel(0, 0, null, info,
                ComponentModel.TYPE_TEXT, 0, 0, 0))), blocks * 100 + 1);
        content.replaceComponent(1, blocks, null, info, ComponentModel.TYPE_TEXT, 0, 0, 0);
        content.commit();
        // The page count is read after the commit, and both the share and the export are expected
        // to produce one file per page.
        int pages = content.getContent().size();
        // Registers 100000 total, free and available blocks for external storage, so a StatFs
        // query on it returns these counts.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        StoryListActivity shelf = launch();
        View trip = firstPage(shelf).getChildAt(1);
        trip.findViewById(android.R.id.icon1).performClick();
        // Item 4 shares. The shelf starts DialogActivity for a result, which finishes itself once
        // done. Its result goes back to the shelf, which then starts an intent whose EXTRA_INTENT
        // is a multi-stream send with one stream per page.
        shadowOf(app).getLatestListPopupWindow().performItemClick(4);
        IntentForResult share = shadowOf(shelf).getNextStartedActivityForResult();
        assertEquals(18007, share.requestCode);
        DialogActivity sharing = Robolectric.buildActivity(DialogActivity.class, share.intent).setup().get();
        Idle.until(sharing::isFinishing);
        shadowOf(shelf).receiveResult(share.intent, shadowOf(sharing).getResultCode(), shadowOf(sharing).getResultIntent());
        Intent send = shadowOf(shelf).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(pages, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        trip.findViewById(android.R.id.icon1).performClick();
        // Item 5 exports. DialogActivity is started without a result, and the test waits until the
        // story's export folder holds one file per page.
        shadowOf(app).getLatestListPopupWindow().performItemClick(5);
        Robolectric.buildActivity(DialogActivity.class, shadowOf(shelf).getNextStartedActivity()).setup();
        File folder = new File(Environment.getExternalStorageDirectory(), "ASUS Story/export/Trip");
        Idle.until(() -> folder.list() != null && folder.list().length == pages);
    }
}
