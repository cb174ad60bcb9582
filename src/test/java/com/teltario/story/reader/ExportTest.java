/*
 * Exports pages of a three-page story from the reader's settings menu and checks the files written
 * under external storage. The export helper goes through the settings popup, the export item, the
 * choice dialog and OK. It then builds the DialogActivity the reader started and polls the main
 * looper until the finish dialog appears. Scanner is installed as a shadow for this class.
 */
package com.teltario.story.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Environment;
import android.widget.PopupMenu;

import com.teltario.story.HostTestSupport;
import com.teltario.story.R;
import com.teltario.story.common.read.DialogActivity;
import com.teltario.story.curl.CurlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi", shadows = HostTestSupport.Scanner.class)
public class ExportTest {

    /** Runs the export the reader starts for the dialog choice; returns the finish dialog's message. */
    private static String export(CurlActivity reader, int choice) throws Exception {
        shadowOf(reader).clickMenuItem(R.id.setting);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.export));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(choice);
        ReaderStories.ok(dialog);
        // The newest dialog from before DialogActivity runs is remembered, so an older dialog is
        // never taken for the finish dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Robolectric.buildActivity(DialogActivity.class, shadowOf(reader).getNextStartedActivity()).setup();
        AlertDialog finish = null;
        // Polls up to 50 times, each round running settle(100) so posted work can show the finish
        // dialog. If none appears, finish stays null and reading its message throws.
        for (int i = 0; i < 50 && finish == null; i++) {
            ReaderStories.settle(100);
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (latest != before && "Export finished".equals(String.valueOf(shadowOf(latest).getTitle()))) {
                finish = latest;
            }
        }
        return shadowOf(finish).getMessage().toString();
    }

    @Test
    public void onePageAndThenAllPagesAreExported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CurlActivity reader = ReaderStories.open(app, ReaderStories.threePages(app, "hard"));
        File folder = new File(Environment.getExternalStorageDirectory(), "ASUS Story/export/Trip");

        // Choice 0 exports only the current page, as one file named after the story and page
        // number.
        assertEquals("Saved to:/ASUS Story/export/Trip/Trip1.jpg", export(reader, 0));
        assertEquals(1, folder.list().length);

        // Choice 1 exports every page into the story folder. The expected names show pages 1 and 2
        // saved together as Trip1_2.jpg and page 3 on its own.
        assertEquals("Saved to:/ASUS Story/export/Trip", export(reader, 1));
        assertTrue(new File(folder, "Trip1_2.jpg").exists());
        assertTrue(new File(folder, "Trip3.jpg").exists());
    }
}
