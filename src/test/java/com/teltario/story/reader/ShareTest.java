/*
 * Drives the reader's share menu on a large landscape screen, with HostTestSupport.Scanner
 * installed as a shadow. The first test keeps the dialog's default choice. It expects one page
 * image written to CurlActivity.SHARE_PAGE_PATH and sent through a chooser as a media store
 * content URI. The second test picks the all-pages choice. It runs the DialogActivity that the
 * reader starts for a result, hands that result back, and expects one ACTION_SEND_MULTIPLE with a
 * URI for each of the three pages.
 */
package com.teltario.story.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi", shadows = HostTestSupport.Scanner.class)
public class ShareTest {

    /**
     * Returns whichever alert dialog was shown last, so the share dialog is only found if the menu
     * click itself shows one.
     */
    private static AlertDialog shareDialog(CurlActivity reader) {
        shadowOf(reader).clickMenuItem(R.id.action_share_pic);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void onePageIsWrittenScannedAndSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CurlActivity reader = ReaderStories.open(app, ReaderStories.threePages(app, "hard"));
        // Confirming without touching the list keeps the default item, which shares just the page
        // on screen.
        ReaderStories.ok(shareDialog(reader));

        // The reader wraps its send intent in a chooser, so the ACTION_SEND is read from the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The prefix shows the page image was put into the media store's external images table
        // rather than sent as a file path.
        assertTrue(uri.toString().startsWith("content://media/external/images/media/"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        // A bounds-only decode reads the size without loading pixels; the width must match the
        // flip view's, so the page is saved at on-screen width.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(CurlActivity.SHARE_PAGE_PATH, o);
        assertEquals(reader.flipViewController.getWidth(), o.outWidth);
    }

    @Test
    public void allPagesAreSentTogether() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CurlActivity reader = ReaderStories.open(app, ReaderStories.threePages(app, "hard"));
        AlertDialog dialog = shareDialog(reader);
        // Item 1 is the second choice; clicking it before OK changes what the dialog confirms.
        shadowOf(dialog).clickOnItem(1);
        ReaderStories.ok(dialog);

        // Sharing all pages goes first through DialogActivity, started for a result, not straight
        // to a chooser.
        ShadowActivity.IntentForResult request = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(DialogActivity.class.getName(), request.intent.getComponent().getClassName());
        DialogActivity share = Robolectric.buildActivity(DialogActivity.class, request.intent).setup().get();
        // Polls up to 50 times at 100 ms, about five seconds, until DialogActivity finishes; if it
        // never does, the result code check fails.
        for (int i = 0; i < 50 && !share.isFinishing(); i++) {
            ReaderStories.settle(100);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        // Robolectric does not deliver results by itself; this passes the result intent back to
        // the reader, which then starts the chooser.
        shadowOf(reader).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(share).getResultIntent());

        Intent send = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // One URI for each page of the three-page story.
        assertEquals(3, uris.size());
    }
}
