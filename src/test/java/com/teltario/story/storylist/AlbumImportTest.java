/*
 * Robolectric tests that feed StoryListActivity albums, either sent directly in its intent or
 * picked through the add tile, then read the resulting stories back through StoryListManager and
 * StoryContentManager. setUp adds three photos to the registered photo store and maps their paths
 * to media ids. It also marks the tutorial dismissed, so each launch shows the shelf itself.
 * album() packs those ids into an import intent, settle() pumps the main looper so background work
 * lands before any assertion, and names() lists the stored stories in name order. The second test
 * installs a gallery package and provider so the chooser offers the gallery, then lowers the
 * package version to reach the download prompt instead.
 */
package com.teltario.story.storylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.teltario.story.HostTestSupport;
import com.teltario.story.R;
import com.teltario.story.provider.StoryContentManager;
import com.teltario.story.provider.StoryListManager;
import com.teltario.story.provider.StoryListManager.StoryModel;
import com.teltario.story.ui.StoryListActivity;
import com.teltario.story.ui.StoryListChooseActivity;
import com.teltario.story.ui.StoryListImportDownloadActivity;
import com.teltario.story.util.AutoFillUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The large landscape qualifiers and native graphics give the shelf a real layout, so view
 * positions such as getLeft() in clickAddTile are meaningful.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class AlbumImportTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Media ids of the three photos, in the order addPhotos returned them; index 2 doubles as the
     * album cover in album().
     */
    private long[] mIds;

    /** Stand-in for the gallery app's provider: one favourite photo, no tags. */
    public static class GalleryProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Answers any query with a single "_id" column; only a URI whose last segment is
         * favorite_image gets a row, so that check finds one photo and every other query finds
         * none.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
            if ("favorite_image".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[] { 1 });
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Photos must go through the registered store before convertPathToId can turn their paths
        // into ids; the first id returned for each path is kept.
        HostTestSupport.registerPhotoStore();
        List<File> photos = HostTestSupport.addPhotos(mApp, 3);
        mIds = new long[photos.size()];
        for (int i = 0; i < mIds.length; i++) {
            mIds[i] = AutoFillUtils.convertPathToId(mApp, photos.get(i).getAbsolutePath())[0];
        }
        // With DISMISS_NORMAL_TYPE stored, no tutorial screen starts over the list; commit()
        // writes synchronously, so the value is in place before the first activity reads it.
        mApp.getSharedPreferences(StoryListActivity.PREFS_STORY_LIST, Context.MODE_PRIVATE).edit()
                .putInt(StoryListActivity.INITIAL_TUTORIAL, StoryListActivity.DISMISS_NORMAL_TYPE).commit();
    }

    /**
     * Targets StoryListActivity by class name and carries all three ids, the album name and the
     * third photo's id as the cover.
     */
    private Intent album(String name) {
        return new Intent().setClassName(mApp, StoryListActivity.class.getName())
                .putExtra("ids", mIds).putExtra("album-name", name).putExtra("cover-id", mIds[2]);
    }

    /**
     * Each round sleeps briefly in real time, so threads other than main can post back, then runs
     * 100 ms of main-looper time; ten rounds give about 200 ms of wall time and one second of
     * looper time.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * A new manager on each call reads the store as it is now, so the list reflects imports
     * finished by settle().
     */
    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (StoryModel story : new StoryListManager(mApp).sortBy(StoryListManager.SORT_BY_NAME)) {
            names.add(story.getName());
        }
        return names;
    }

    @Test
    public void anAlbumSentByAnotherAppBecomesAStoryAndABadNameIsRefused() throws Exception {
        Robolectric.buildActivity(StoryListActivity.class, album("Trip")).setup();
        settle();
        // Index 0 is the only story at this point, so it must be the one just imported.
        StoryModel trip = new StoryListManager(mApp).get(0);
        assertEquals("Trip", trip.getName());
        assertEquals(AutoFillUtils.convertIdToPath(mApp, mIds[2]), trip.getCover());
        int pages = new StoryContentManager(mApp, trip).getContent().size();
        assertTrue(pages > 0);
        // The story's info field holds its page count as text: for example 3 pages give "3".
        assertEquals(String.valueOf(pages), trip.getInfo());
        assertTrue(new StoryContentManager(mApp, trip).getAllPaths().containsAll(
                java.util.Arrays.asList(AutoFillUtils.convertIdToPath(mApp, mIds))));

        // The same album name a second time is not rejected; it is stored under "Trip (" plus 12
        // to 14 digits plus ")", which sorts after plain "Trip".
        Robolectric.buildActivity(StoryListActivity.class, album("Trip")).setup();
        settle();
        assertEquals(2, names().size());
        assertTrue(names().get(1), names().get(1).matches("Trip \\(\\d{12,14}\\)"));

        // A slash in the album name makes the activity finish with the name_has_special_char
        // toast, and no story is added, so the count stays at 2.
        Activity refused = Robolectric.buildActivity(StoryListActivity.class, album("Trip/2013")).setup().get();
        settle();
        assertTrue(refused.isFinishing());
        assertEquals(mApp.getString(R.string.name_has_special_char), ShadowToast.getTextOfLatestToast());
        assertEquals(2, names().size());
    }

    @Test
    public void theAddTileImportsFromTheGalleryAppOrOffersItsDownload() throws Exception {
        // Installing a package under the gallery constant with version 2.0 makes the chooser's
        // gallery row lead to the album picker.
        PackageInfo gallery = new PackageInfo();
        gallery.packageName = StoryListActivity.ASUS_STUDIO;
        gallery.versionName = "2.0";
        gallery.applicationInfo = new ApplicationInfo();
        gallery.applicationInfo.packageName = StoryListActivity.ASUS_STUDIO;
        gallery.applicationInfo.name = "Gallery";
        shadowOf(mApp.getPackageManager()).installPackage(gallery);
        // Registers GalleryProvider for that authority, so the app's queries there get the
        // one-photo cursor.
        Robolectric.setupContentProvider(GalleryProvider.class, "com.teltario.gallery.stamp.provider");

        StoryListActivity list = Robolectric.buildActivity(StoryListActivity.class).setup().get();
        settle();
        // The add tile starts the chooser for a result; Robolectric does not pass results between
        // built activities, so the chooser's result code and intent are handed to the list by
        // hand.
        clickAddTile(list);
        Intent choose = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(StoryListChooseActivity.class.getName(), choose.getComponent().getClassName());
        StoryListChooseActivity chooser = Robolectric.buildActivity(StoryListChooseActivity.class, choose).setup().get();
        ListView rows = (ListView) chooser.findViewById(android.R.id.list);
        // Row 1 of the chooser is the gallery import row used throughout this test.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        shadowOf(list).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals("ASUS_PHOTO_STAMP_ALBUM_PICKER", pick.getAction());
        // Simulates the picker's reply: ids and an album name but no cover-id.
        Intent answer = new Intent().putExtra("ids", mIds).putExtra("album-name", "Garden");
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, answer);
        settle();
        // Garden becomes the only story, because no other story was added in this test.
        assertEquals(1, names().size());
        assertEquals("Garden", names().get(0));

        // at version 1.0 the gallery app cannot pick albums: the download prompt opens instead
        gallery.versionName = "1.0";
        shadowOf(mApp.getPackageManager()).installPackage(gallery);
        clickAddTile(list);
        Intent chooseAgain = shadowOf(list).getNextStartedActivityForResult().intent;
        // The chooser step is skipped here: its result is built directly with the same click
        // position, 1.
        shadowOf(list).receiveResult(chooseAgain, Activity.RESULT_OK,
                new Intent().putExtra(StoryListChooseActivity.EXTRA_ITEM_CLICK_POSITION, 1));
        // The download prompt is started without expecting a result, so it is read with
        // getNextStartedActivity.
        Intent prompt = shadowOf(list).getNextStartedActivity();
        assertEquals(StoryListImportDownloadActivity.class.getName(), prompt.getComponent().getClassName());
        StoryListImportDownloadActivity download = Robolectric.buildActivity(StoryListImportDownloadActivity.class, prompt).setup().get();
        download.findViewById(R.id.ok).performClick();
        Intent view = shadowOf(download).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(StoryListActivity.ASUS_STUDIO_DOWNLOAD_URL, view.getDataString());
    }

    /**
     * Looks for the ViewPager child laid out at left 0, which is the first shelf page, and clicks
     * position 0 of its grid, the add tile. If no child sits at 0, grid stays null and the click
     * fails.
     */
    private static void clickAddTile(StoryListActivity list) {
        ViewPager pager = (ViewPager) list.findViewById(R.id.viewPager);
        GridView grid = null;
        for (int i = 0; i < pager.getChildCount() && grid == null; i++) {
            if (pager.getChildAt(i).getLeft() == 0) {
                grid = (GridView) pager.getChildAt(i).findViewById(android.R.id.list);
            }
        }
        View tile = grid.getChildAt(0);
        grid.performItemClick(tile, 0, grid.getItemIdAtPosition(0));
    }
}
