/*
 * Drives the StoryToFacebook activity and FacebookUploadService through login, album choice,
 * upload progress, a failed upload with retry, network and permission errors, and logout. Photos
 * are written as JPEGs under external storage in share_story and scanned into the photo store,
 * which gives them content URIs for the share intents. Uploads run on background threads in real
 * time, so the helpers poll. await idles the main looper, checks a condition, and sleeps 10 ms,
 * for up to 500 tries (about five seconds) before failing. Outcomes are checked by asking the
 * Graph API through the stored session's Facebook object.
 */
package com.teltario.story.sharefacebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.teltario.story.HostTestSupport;
import com.teltario.story.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FacebookShareTest {

    /**
     * JUnit makes a new instance for each test, so each test starts with fresh field values.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private File mDir;

    @Before
    public void setUp() {
        HostTestSupport.registerPhotoStore();
        // Directory that photo() writes into; the retry test deletes a file here and later
        // rewrites it.
        mDir = new File(Environment.getExternalStorageDirectory(), "share_story");
    }

    @Test
    public void severalPhotosGoIntoANewAlbumAfterLogin() throws Exception {
        Activity share = start(shareIntent("Trip", photo("a.jpg"), photo("b.jpg"), photo("c.jpg")));
        // Waits until the share activity has recorded a service start; the checks that follow show
        // that by then it has finished and a login is stored.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(mApp).peekNextStartedService() != null;
            }
        });
        assertTrue(share.isFinishing());
        assertTrue(StoryToFacebook.isLogined(mApp));
        // Robolectric records started services without running them, so the service is built and
        // started by hand.
        startUploadService();

        Dialog uploadTo = dialogWith(R.id.upload_to_btn_ok);
        // A new album is the preselected target.
        assertTrue(((RadioButton) uploadTo.findViewById(R.id.new_album)).isChecked());
        uploadTo.findViewById(R.id.upload_to_btn_ok).performClick();
        Dialog name = dialogWith(R.id.new_album_name);
        ((EditText) name.findViewById(R.id.new_album_name)).setText("Trip 2013");
        name.findViewById(R.id.new_album_btn_ok).performClick();

        Dialog progress = dialogWith(R.id.fb_progress_progressbar);
        // The bar's maximum equals the photo count. The upload threads may already have moved on,
        // so the text may name any of the three photos.
        assertEquals(3, ((ProgressBar) progress.findViewById(R.id.fb_progress_progressbar)).getMax());
        assertTrue(text(progress, R.id.fb_progress_text).matches("Uploading photo [123] of 3"));
        awaitToast(R.string.facebook_finish_upload);
        assertEquals(3, albumCount("Trip 2013"));
    }

    @Test
    public void onePhotoGoesIntoAnExistingAlbum() throws Exception {
        logIn();
        Bundle params = new Bundle();
        params.putString("name", "Holiday");
        // Creates the album with a direct Graph POST before sharing, so it is already in the album
        // list.
        JSONObject album = new JSONObject(Session.restore(mApp).getFb().request("me/albums", params, "POST"));
        assertTrue(album.has("id"));

        start(shareIntent("Page 1", photo("one.jpg")));
        startUploadService();
        Dialog uploadTo = dialogWith(R.id.upload_to_btn_ok);
        uploadTo.findViewById(R.id.existing_album).performClick();
        uploadTo.findViewById(R.id.upload_to_btn_ok).performClick();

        Dialog albums = dialogWith(R.id.album_list);
        ListView list = (ListView) albums.findViewById(R.id.album_list);
        int row = 0;
        // Finds the row whose item is the album name; if no item matches, getItem runs past the
        // end and throws.
        while (!"Holiday".equals(list.getAdapter().getItem(row))) {
            row++;
        }
        // setSelection scrolls the row into view and idling lays it out. ListView only has
        // children for visible rows, so the child index is the row minus the first visible
        // position.
        list.setSelection(row);
        shadowOf(Looper.getMainLooper()).idle();
        View radio = ((ViewGroup) list.getChildAt(row - list.getFirstVisiblePosition())).getChildAt(0);
        radio.performClick();
        albums.findViewById(R.id.album_list_btn_ok).performClick();

        dialogWith(R.id.fb_progress_text);
        awaitToast(R.string.facebook_finish_upload);
        assertEquals(1, albumCount("Holiday"));
    }

    @Test
    public void aFailedUploadOffersRetry() throws Exception {
        logIn();
        // The photo is scanned first and then its file is deleted, so the URI exists but reading
        // its bytes fails.
        Uri uri = photo("gone.jpg");
        File file = new File(mDir, "gone.jpg");
        assertTrue(file.delete());
        start(shareIntent("Gone", uri));
        startUploadService();
        dialogWith(R.id.upload_to_btn_ok).findViewById(R.id.upload_to_btn_ok).performClick();
        Dialog name = dialogWith(R.id.new_album_name);
        ((EditText) name.findViewById(R.id.new_album_name)).setText("Retried");
        name.findViewById(R.id.new_album_btn_ok).performClick();

        Dialog failed = dialogWith(R.id.upload_failed_btn_retry);
        assertEquals(mApp.getString(R.string.dialog_content_upload_failed), text(failed, R.id.error_dialog_text));
        assertEquals(0, albumCount("Retried"));
        // Recreates the file at the same path so the retry can read it.
        HostTestSupport.writeJpeg(mDir, "gone.jpg", 64, 48, 0xFF3F7FBF);
        failed.findViewById(R.id.upload_failed_btn_retry).performClick();
        awaitToast(R.string.facebook_finish_upload);
        assertEquals(1, albumCount("Retried"));
    }

    @Test
    public void withoutNetworkTheNetworkDialogShows() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for no connection at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity share = start(shareIntent("Trip", photo("a.jpg")));

        Dialog error = dialogWith(R.id.network_error_ok);
        assertEquals(mApp.getString(R.string.dialog_network_error_message), text(error, R.id.network_error_text));
        error.findViewById(R.id.network_error_ok).performClick();
        assertTrue(share.isFinishing());
        // Dismissing the network error leaves no saved session and no started service.
        assertNull(Session.restore(mApp));
        assertNull(shadowOf(mApp).peekNextStartedService());
    }

    @Test
    public void withoutPublishPermissionThePermissionDialogShows() throws Exception {
        // A stored session whose token lacks publish permission, so the share stops at the
        // permission dialog instead of uploading.
        Facebook fb = new Facebook(StoryToFacebook.API_KEY);
        fb.setAccessToken("token-without-publish");
        new Session(fb, "7", "Ann", false, false).save(mApp);
        start(shareIntent("Trip", photo("a.jpg")));

        Dialog error = dialogWith(R.id.network_error_ok);
        assertEquals(mApp.getString(R.string.dialog_action_permission_denied_text), text(error, R.id.network_error_text));
        assertNull(shadowOf(mApp).peekNextStartedService());
    }

    @Test
    public void logInAndOutThroughLogType() throws Exception {
        logIn();
        assertTrue(StoryToFacebook.isSyncable(mApp));
        assertTrue(StoryToFacebook.getUserName(mApp).length() > 0);
        Facebook old = Session.restore(mApp).getFb();

        Intent logout = new Intent(mApp, StoryToFacebook.class).putExtra(StoryToFacebook.LOG_TYPE, StoryToFacebook.LOGOUT);
        Activity activity = start(logout);
        Dialog confirm = dialogWith(R.id.logout_btn_logout);
        confirm.findViewById(R.id.logout_btn_logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(StoryToFacebook.isLogined(mApp));
        // After logout the old token is refused: the Graph answer for "me" carries an error.
        assertTrue(new JSONObject(old.request("me", new Bundle(), "GET")).has("error"));
    }

    @Test
    public void logOutWithoutASessionJustFinishes() throws Exception {
        // Precondition: nothing is logged in when the test starts.
        assertNull(Session.restore(mApp));
        Intent logout = new Intent(mApp, StoryToFacebook.class).putExtra(StoryToFacebook.LOG_TYPE, StoryToFacebook.LOGOUT);
        Activity activity = start(logout);
        Dialog confirm = dialogWith(R.id.logout_btn_logout);
        confirm.findViewById(R.id.logout_btn_logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(StoryToFacebook.isLogined(mApp));
    }

    private void logIn() throws Exception {
        // The LOGIN log type logs in and then finishes the activity, as the next checks confirm.
        Activity login = start(new Intent(mApp, StoryToFacebook.class).putExtra(StoryToFacebook.LOG_TYPE, StoryToFacebook.LOGIN));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
        assertTrue(StoryToFacebook.isLogined(mApp));
    }

    private Uri photo(String name) throws Exception {
        return HostTestSupport.scan(mApp, HostTestSupport.writeJpeg(mDir, name, 320, 240, 0xFFBF7F3F));
    }

    /**
     * One URI gives ACTION_SEND with a single stream. Any other count gives ACTION_SEND_MULTIPLE
     * with a list, which is empty when no URIs are passed.
     */
    private Intent shareIntent(String text, Uri... uris) {
        Intent intent = new Intent(mApp, StoryToFacebook.class).putExtra(Intent.EXTRA_TEXT, text).setType("image/jpeg");
        if (uris.length == 1) {
            return intent.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0]);
        }
        ArrayList<Uri> list = new ArrayList<Uri>();
        for (Uri uri : uris) {
            list.add(uri);
        }
        return intent.setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
    }

    private Activity start(Intent intent) {
        // setup runs the activity through create, start and resume; idling then runs any work it
        // posted to the main looper.
        Activity activity = Robolectric.buildActivity(StoryToFacebook.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Starts the service as Android would with the intent the share activity sent. */
    private void startUploadService() {
        // Unlike peekNextStartedService, this removes the recorded start, so each recorded start
        // is used only once.
        Intent intent = shadowOf(mApp).getNextStartedService();
        assertEquals(FacebookUploadService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(FacebookUploadService.class, intent).create().startCommand(0, 1);
    }

    /** Waits for the upload threads until the latest dialog shows the view id. */
    private Dialog dialogWith(final int id) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // Requiring a showing dialog that contains the id skips earlier dialogs that are
                // still the latest one recorded.
                return d != null && d.isShowing() && d.findViewById(id) != null;
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    private void awaitToast(final int text) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return mApp.getString(text).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The photo count of the user's album of that name, as the Graph API answers it. */
    private int albumCount(String name) throws Exception {
        JSONArray albums = new JSONObject(Session.restore(mApp).getFb().request("me/albums", new Bundle(), "GET"))
                .getJSONArray("data");
        for (int i = 0; i < albums.length(); i++) {
            if (name.equals(albums.getJSONObject(i).getString("name"))) {
                return albums.getJSONObject(i).getInt("count");
            }
        }
        // -1 means no album has that name, which differs from an existing album with 0 photos; the
        // retry test relies on that difference.
        return -1;
    }
}
