/*
 * Robolectric tests of backing up stories to ".asy" archives and restoring them, through
 * StoryListBackupActivity and BackupTaskWorker. setUp empties and reuses the external folder that
 * StroyUtil reports, points Environment at it, adds three photos and reports free space through
 * ShadowStatFs. addStory writes a two-page story, and describe flattens any story into per-page
 * strings of template, component type, file name and info, so a restored copy can be compared with
 * the original even though its files live elsewhere. run() drives one list screen end to end: it
 * opens the list, checks a row, presses OK and runs the worker until it finishes. It then hands
 * the worker's result back to the list and returns the list's own result code, which the shelf
 * test forwards in turn.
 */
package com.teltario.story.storylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.story.HostTestSupport;
import com.teltario.story.ImAndExport.StroyUtil;
import com.teltario.story.R;
import com.teltario.story.provider.StoryContentManager;
import com.teltario.story.provider.StoryContentManager.ComponentModel;
import com.teltario.story.provider.StoryContentManager.PageModel;
import com.teltario.story.provider.StoryListManager;
import com.teltario.story.provider.StoryListManager.StoryModel;
import com.teltario.story.ui.StoryListActivity;
import com.teltario.story.ui.StoryListBackupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi", shadows = HostTestSupport.Scanner.class)
public class BackupRestoreTest {

    private Application mApp;
    private List<File> mPhotos;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // StroyUtil keeps the external storage path it saw first, as one device keeps one: every
        // test gets that folder back, emptied.
        File external = new File(StroyUtil.getBackUpPath()).getParentFile().getParentFile();
        deleteTree(external);
        external.mkdirs();
        // The folder is deleted, recreated and only then registered, so every test starts with no
        // archives and no restored files.
        ShadowEnvironment.setExternalStorageDirectory(external.toPath());
        HostTestSupport.registerPhotoStore();
        mPhotos = HostTestSupport.addPhotos(mApp, 3);
        // the device's external storage: 400 MB free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    /** A story of two pages: a photo, then a photo and a text block. */
    private StoryModel addStory(String name) {
        // The story's info is "2" to match the two pages added below, and its cover is the first
        // photo.
        StoryModel story = new StoryListManager(mApp).add(new StoryModel(name, mPhotos.get(0).getAbsolutePath(), "2"));
        ArrayList<ComponentModel> first = new ArrayList<ComponentModel>();
        // Photo components carry a file path and null text; the text component below carries text
        // and a null path.
        first.add(new ComponentModel(0, 0, mPhotos.get(0).getAbsolutePath(), null, ComponentModel.TYPE_PHOTO, 0f, 0f, 1f));
        ArrayList<ComponentModel> second = new ArrayList<ComponentModel>();
        second.add(new ComponentModel(0, 0, mPhotos.get(1).getAbsolutePath(), null, ComponentModel.TYPE_PHOTO, 0f, 0f, 1f));
        second.add(new ComponentModel(0, 0, null, "Sunset at " + name, ComponentModel.TYPE_TEXT, 0f, 0f, 1f));
        ArrayList<PageModel> pages = new ArrayList<PageModel>();
        pages.add(new PageModel(101, first));
        pages.add(new PageModel(201, second));
        new StoryContentManager(mApp, story).addComponents(pages);
        // The story is read back from the store after its content is written; each test adds one
        // story, so index 0 is it.
        return new StoryListManager(mApp).get(0);
    }

    @Test
    public void backupThenRestoreGivesTheSameStory() throws Exception {
        // A snapshot is taken before backup so the restored story can be checked against it.
        List<String> pages = describe(addStory("Beach"));

        // Row 0 is the header and checks every story; with one story, the OK label reads "(1)" as
        // run() expects.
        run(list(100), 0);
        File archive = new File(StroyUtil.getBackUpPath(), "Beach.asy");
        assertTrue(archive.exists());

        // restore from the shelf's menu; the shelf reloads with the story back on it
        StoryListManager manager = new StoryListManager(mApp);
        // The story is removed so that the restore has to recreate it, and the tutorial is marked
        // dismissed so the shelf opens directly.
        manager.remove(manager.get(0));
        mApp.getSharedPreferences(StoryListActivity.PREFS_STORY_LIST, Context.MODE_PRIVATE).edit()
                .putInt(StoryListActivity.INITIAL_TUTORIAL, StoryListActivity.DISMISS_NORMAL_TYPE).commit();
        StoryListActivity shelf = Robolectric.buildActivity(StoryListActivity.class).setup().get();
        settle();
        shelf.findViewById(R.id.actionbar_menu).performClick();
        // Menu row 1 opens the restore list for a result; run() drives that list on row 1, the
        // single archive, and its result code goes back to the shelf with no data.
        shadowOf(mApp).getLatestListPopupWindow().performItemClick(1);
        Intent restore = shadowOf(shelf).getNextStartedActivityForResult().intent;
        shadowOf(shelf).receiveResult(restore, run(restore, 1), null);
        settle();
        ViewPager pager = (ViewPager) shelf.findViewById(R.id.viewPager);
        // After the reload, the first page holds two tiles: the add tile and the restored story.
        assertEquals(2, ((GridView) pager.getChildAt(0).findViewById(android.R.id.list)).getCount());
        StoryModel restored = new StoryListManager(mApp).get(0);
        assertEquals("Beach", restored.getName());
        assertEquals(pages, describe(restored));
        for (String path : new StoryContentManager(mApp, restored).getAllPaths()) {
            // Text components have an empty path; every other path must exist under the restore
            // folder, so photos come from the archive rather than from the original files.
            assertTrue(path, path.isEmpty() || path.startsWith(StroyUtil.getReStorePath()) && new File(path).exists());
        }
    }

    @Test
    public void anUnchangedBackupIsShownDoneAndCannotBeChosen() throws Exception {
        addStory("Beach");
        run(list(100), 1);
        long written = new File(StroyUtil.getBackUpPath(), "Beach.asy").lastModified();

        StoryListBackupActivity list = open(list(100));
        ListView listView = (ListView) list.findViewById(android.R.id.list);
        assertEquals(mApp.getString(R.string.story_list_backup_latest_backup),
                ((TextView) list.findViewById(R.id.selectText)).getText().toString());
        assertEquals(View.VISIBLE, listView.getChildAt(1).findViewById(R.id.doneText).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.ok).getVisibility());
        assertEquals(written, new File(StroyUtil.getBackUpPath(), "Beach.asy").lastModified());
    }

    @Test
    public void restoringOverAnExistingNameAddsADatedCopy() throws Exception {
        List<String> pages = describe(addStory("Beach"));
        run(list(100), 1);
        run(list(101), 1);

        ArrayList<StoryModel> stories = new StoryListManager(mApp).sortBy(StoryListManager.SORT_BY_NAME);
        assertEquals(2, stories.size());
        assertEquals("Beach", stories.get(0).getName());
        assertTrue(stories.get(1).getName(), stories.get(1).getName().matches("Beach_\\d{8}_\\d{6}"));
        assertEquals(pages, describe(stories.get(1)));
    }

    @Test
    public void aBackupLargerThanTheFreeSpaceIsRefused() throws Exception {
        addStory("Beach");
        // the second page's photo is a large one; the free space is three quarters of what the backup copies
        RandomAccessFile large = new RandomAccessFile(mPhotos.get(1), "rw");
        // Growing the second photo to 8 MiB makes the copied bytes larger than the space reported
        // as free.
        large.setLength(8 * 1024 * 1024);
        large.close();
        // The bytes a backup copies are the database file plus both photos. Free blocks are three
        // quarters of that in 4096-byte blocks: for example, 8,400,000 bytes give 6,300,000 bytes,
        // or 1538 blocks.
        long copied = mApp.getDatabasePath("asus_story.db").length() + mPhotos.get(0).length() + mPhotos.get(1).length();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000,
                (int) (copied * 3 / 4 / 4096), (int) (copied * 3 / 4 / 4096));

        StoryListBackupActivity list = open(list(100));
        ListView listView = (ListView) list.findViewById(android.R.id.list);
        listView.performItemClick(listView.getChildAt(1), 1, listView.getItemIdAtPosition(1));
        settle();
        list.findViewById(R.id.ok).performClick();
        Intent work = shadowOf(list).getNextStartedActivityForResult().intent;
        Robolectric.buildActivity(BackupTaskWorker.class, work).setup();
        settle();

        // The worker shows a dialog titled export_space_no_enough_title, and no ".asy" file is
        // left; list() gives null if the folder is missing, which the loop treats as none.
        AlertDialog refused = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        assertEquals(mApp.getString(R.string.export_space_no_enough_title), shadowOf(refused).getTitle().toString());
        String[] archives = new File(StroyUtil.getBackUpPath()).list();
        for (int i = 0; archives != null && i < archives.length; i++) {
            assertFalse(archives[i], archives[i].endsWith(".asy"));
        }
    }

    private List<String> describe(StoryModel story) {
        List<String> out = new ArrayList<String>();
        for (PageModel page : new StoryContentManager(mApp, story).getContent()) {
            StringBuilder sb = new StringBuilder(page.getTemplate() + ":");
            for (ComponentModel c : page.getAllComponents()) {
                // Only file names are compared, because a restore puts photos under a different
                // folder; text components have no file, so they contribute "".
                String path = c.getType() == ComponentModel.TYPE_TEXT ? "" : new File(c.getPath()).getName();
                sb.append(c.getType()).append(' ').append(path).append(' ')
                        .append(c.getInfo()).append(';');
            }
            out.add(sb.toString());
        }
        return out;
    }

    private Intent list(int mode) {
        return new Intent(mApp, StoryListBackupActivity.class).putExtra("backup_or_recovery", mode);
    }

    private StoryListBackupActivity open(Intent open) throws InterruptedException {
        StoryListBackupActivity list = Robolectric.buildActivity(StoryListBackupActivity.class, open).setup().get();
        settle();
        return list;
    }

    /**
     * Opens the backup (100) or restore (101) list, checks the given row (0: the header, all), presses OK
     * (it shows the count, 1) and runs the worker to its end; returns the list's result.
     */
    private int run(Intent open, int row) throws Exception {
        // The mode extra tells the loop below whether to expect the final backup dialog.
        StoryListBackupActivity list = open(open);
        int mode = open.getIntExtra("backup_or_recovery", 0);
        ListView listView = (ListView) list.findViewById(android.R.id.list);
        listView.performItemClick(listView.getChildAt(row), row, listView.getItemIdAtPosition(row));
        settle();
        // Checking one row must show the count "(1)" on OK before it is pressed.
        assertTrue(((TextView) list.findViewById(R.id.ok)).getText().toString().endsWith("(1)"));
        list.findViewById(R.id.ok).performClick();
        Intent work = shadowOf(list).getNextStartedActivityForResult().intent;
        Activity worker = Robolectric.buildActivity(BackupTaskWorker.class, work).setup().get();
        // The loop settles up to 100 times and stops early once the worker finishes. In backup
        // mode it presses the positive button of the dialog titled dia_proce_export_final_title
        // whenever that dialog is showing.
        for (int i = 0; i < 100 && !worker.isFinishing(); i++) {
            settle();
            AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            if (mode == 100 && done != null && done.isShowing()
                    && shadowOf(done).getTitle().toString().equals(mApp.getString(R.string.dia_proce_export_final_title))) {
                done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        // The worker must end with RESULT_OK; its result is passed to the list with no data, the
        // list must then finish, and the list's own code is returned.
        assertEquals(Activity.RESULT_OK, shadowOf(worker).getResultCode());
        shadowOf(list).receiveResult(work, shadowOf(worker).getResultCode(), null);
        assertTrue(list.isFinishing());
        return shadowOf(list).getResultCode();
    }

    /**
     * Children are deleted before their parent because File.delete() fails on a non-empty
     * directory; listFiles() is null for a plain file or a missing path, which ends the recursion.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        file.delete();
    }

    // lets the background tasks run and their results reach the main thread
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
