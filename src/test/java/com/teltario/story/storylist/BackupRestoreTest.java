package com.teltario.story.storylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.teltario.story.HostTestSupport;
import com.teltario.story.ImAndExport.StroyUtil;
import com.teltario.story.ImAndExport.ZipAndUnZip;
import com.teltario.story.R;
import com.teltario.story.provider.StoryContentManager;
import com.teltario.story.provider.StoryContentManager.ComponentModel;
import com.teltario.story.provider.StoryContentManager.PageModel;
import com.teltario.story.provider.StoryListManager;
import com.teltario.story.provider.StoryListManager.StoryModel;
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
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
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
        HostTestSupport.registerPhotoStore();
        mPhotos = HostTestSupport.addPhotos(mApp, 3);
        // the device's external storage: 400 MB free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    @Test
    public void backupThenRestoreGivesTheSameStory() throws Exception {
        StoryModel beach = ShelfStories.add(mApp, "Beach", mPhotos);
        List<String> pages = describe(beach);

        backUp(1);
        File archive = new File(StroyUtil.getBackUpPath(), "Beach.asy");
        assertTrue(archive.exists());
        StoryListManager manager = new StoryListManager(mApp);
        assertNotNull(ZipAndUnZip.extractZipComment(archive.getAbsolutePath()));

        manager.remove(manager.get(0));
        restore(1);
        StoryModel restored = new StoryListManager(mApp).get(0);
        assertEquals("Beach", restored.getName());
        assertEquals(pages.size(), describe(restored).size());
        for (String path : new StoryContentManager(mApp, restored).getAllPaths()) {
            assertTrue(path, new File(path).exists());
            assertTrue(path, path.startsWith(StroyUtil.getReStorePath()));
        }
    }

    private List<String> describe(StoryModel story) {
        List<String> out = new ArrayList<String>();
        for (PageModel page : new StoryContentManager(mApp, story).getContent()) {
            StringBuilder sb = new StringBuilder(page.getTemplate() + ":");
            for (ComponentModel c : page.getAllComponents()) {
                sb.append(c.getType()).append(new File(String.valueOf(c.getPath())).getName()).append(',');
            }
            out.add(sb.toString());
        }
        return out;
    }

    /** Opens the backup (100) or restore (101) list, checks the given row, presses OK and runs the worker to its end. */
    private void run(int mode, int row) throws Exception {
        Intent open = new Intent(mApp, StoryListBackupActivity.class).putExtra("backup_or_recovery", mode);
        StoryListBackupActivity list = Robolectric.buildActivity(StoryListBackupActivity.class, open).setup().get();
        settle(list, 1);
        ListView listView = (ListView) list.findViewById(android.R.id.list);
        listView.performItemClick(listView.getChildAt(row), row, listView.getItemIdAtPosition(row));
        list.findViewById(R.id.ok).performClick();
        Intent work = shadowOf(list).getNextStartedActivityForResult().intent;
        Activity worker = Robolectric.buildActivity(BackupTaskWorker.class, work).setup().get();
        for (int i = 0; i < 200 && !worker.isFinishing(); i++) {
            settle(worker, 0);
            AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            if (mode == 100 && done != null && done.isShowing()
                    && shadowOf(done).getTitle().toString().equals(mApp.getString(R.string.dia_proce_export_final_title))) {
                done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        assertTrue(worker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(worker).getResultCode());
    }

    private void backUp(int row) throws Exception {
        run(100, row);
    }

    private void restore(int row) throws Exception {
        run(101, row);
    }

    private static void settle(Activity activity, int seconds) throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
