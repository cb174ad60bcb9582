/*
 * Robolectric tests open BaiduMapEditorActivity from an intent holding pin arrays and an optional
 * crop window size, then check the resulting MapView, menus, dialogs, toasts and result intent.
 * Each test builds the activity, runs the main looper so posted work such as the delayed fit
 * completes, and then asserts on the visible state. Search, tap and wait-for-finish steps reuse
 * the static helpers in MapEditorActivityTest. Tests that show a thumbnail or save a map image
 * call HostTestSupport.registerPhotoStore first, because the activity reads from or writes to the
 * media store.
 */
package com.teltario.story.mapeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.teltario.story.HostTestSupport;
import com.teltario.story.R;
import com.teltario.story.ui.BaiduMapEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostTestSupport.Scanner.class)
public class BaiduMapEditorActivityTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Builds the launch intent. A null lats leaves out all three pin extras, so the activity
     * starts with no pins. A negative cropW leaves out the crop size, which puts the activity in
     * read mode, as the last test checks through the title. Callers pass lats, lons and ids of
     * equal length.
     */
    private Intent editor(double[] lats, double[] lons, long[] ids, int cropW, int cropH) {
        Intent intent = new Intent(mContext, BaiduMapEditorActivity.class);
        if (lats != null) {
            intent.putExtra("extra_latitudes", lats).putExtra("extra_longitudes", lons).putExtra("extra_image_ids", ids);
        }
        if (cropW >= 0) {
            intent.putExtra("extra_crop_window_width_px", cropW).putExtra("extra_crop_window_height_px", cropH);
        }
        return intent;
    }

    /** Opens the editor and lets the delayed fit run. */
    private BaiduMapEditorActivity open(Intent intent) {
        BaiduMapEditorActivity activity = Robolectric.buildActivity(BaiduMapEditorActivity.class, intent).setup().get();
        // idleFor moves the paused looper clock forward 300 ms, so tasks posted with a delay up to
        // that length also run. A plain idle() would run only tasks that are already due, and the
        // fit would not have happened yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return activity;
    }

    private static MapView map(Activity activity) {
        return (MapView) activity.findViewById(R.id.map_view);
    }

    /**
     * With one pin there is no span to fit, so the map centres on the pin (25.034 degrees is
     * 25034000 in E6 units) and keeps zoom 17.
     */
    @Test
    public void aSinglePinKeepsTheDefaultZoomAfterTheDelayedFit() {
        MapView map = map(open(editor(new double[] { 25.034 }, new double[] { 121.5645 }, new long[] { 0 }, 120, 90)));

        assertEquals(25034000, map.getMapCenter().getLatitudeE6());
        assertEquals(17f, map.getZoomLevel(), 0f);
        assertEquals(1, map.getOverlays().size());
    }

    @Test
    public void withoutPinsTheLocationClientCentresTheMapOnEachFix() {
        // Enabling the network provider lets the shadow LocationManager deliver the simulated fix.
        // For example, 31.24 and 121.49 degrees become 31240000 and 121490000 in E6.
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MapView map = map(open(editor(null, null, null, 120, 90)));

        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(31.24);
        here.setLongitude(121.49);
        shadowOf(lm).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(31240000, map.getMapCenter().getLatitudeE6());
        assertEquals(121490000, map.getMapCenter().getLongitudeE6());
    }

    /**
     * The expected coordinates are those of the first and third suggestions returned for "park".
     * Index 2 is passed to clickOnItem, which selects the third entry.
     */
    @Test
    public void searchPinsTheFirstSuggestionAndMoreResultsGeocodesThePickedOneAfterARotation() {
        ActivityController<BaiduMapEditorActivity> controller = Robolectric.buildActivity(BaiduMapEditorActivity.class,
                editor(new double[] { 25.03, 25.05 }, new double[] { 121.50, 121.56 }, new long[] { 0, 0 }, 120, 90)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        BaiduMapEditorActivity activity = controller.get();
        MapView map = map(activity);

        MapEditorActivityTest.search(activity, "park");

        assertEquals(39925400, map.getMapCenter().getLatitudeE6());
        assertEquals(17f, map.getZoomLevel(), 0f);
        assertEquals(1, map.getOverlays().size());
        View more = activity.findViewById(R.id.map_editor_more_result);
        assertEquals(View.VISIBLE, more.getVisibility());

        more.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreate the old view belongs to a destroyed activity, so map is read again from
        // the new instance before asserting.
        map = map(controller.recreate().get());
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is fetched only after the recreation, so the click reaches the list
        // that the recreated activity is showing.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(51507300, map.getMapCenter().getLatitudeE6());
        assertEquals(-165700, map.getMapCenter().getLongitudeE6());
    }

    @Test
    public void unknownPlaceShowsNotFound() {
        BaiduMapEditorActivity activity = open(editor(null, null, null, 120, 90));

        MapEditorActivityTest.search(activity, "Atlantis");

        assertEquals("No place found for Atlantis", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tappingAPhotoPinShowsItsThumbnailAndTappingAgainTheStick() throws Exception {
        HostTestSupport.registerPhotoStore();
        File photo = HostTestSupport.writeJpeg(new File(mContext.getExternalFilesDir(null), "DCIM"), "a.jpg", 320, 240, 0xFF3F7FBF);
        long id = Long.parseLong(HostTestSupport.scan(mContext, photo).getLastPathSegment());
        MapView map = map(open(editor(new double[] { 25.03 }, new double[] { 121.50 }, new long[] { id }, 120, 90)));
        OverlayItem pin = ((BaiduStickOverlay) map.getOverlays().get(0)).getItem(0);
        Point p = map.toPixels(pin.getPoint());

        // Taps 5 px above the pin's projected point. The first tap swaps in a thumbnail marker;
        // the second tap restores a marker as tall as the stick drawable.
        MapEditorActivityTest.tap(map, p.x, p.y - 5);
        Drawable thumbnail = pin.getMarker();
        assertNotNull(thumbnail);

        MapEditorActivityTest.tap(map, p.x, p.y - 5);
        assertNotSame(thumbnail, pin.getMarker());
        assertEquals(mContext.getResources().getDrawable(R.drawable.map_editor_stick).getIntrinsicHeight(),
                pin.getMarker().getIntrinsicHeight());
    }

    /**
     * Id 4242 is never scanned, so there is no thumbnail to load. The item's own marker stays null
     * after the tap.
     */
    @Test
    public void aPinWhosePhotoHasNoThumbnailKeepsItsStick() {
        HostTestSupport.registerPhotoStore();
        MapView map = map(open(editor(new double[] { 25.03 }, new double[] { 121.50 }, new long[] { 4242 }, 120, 90)));
        OverlayItem pin = ((BaiduStickOverlay) map.getOverlays().get(0)).getItem(0);
        Point p = map.toPixels(pin.getPoint());

        MapEditorActivityTest.tap(map, p.x, p.y - 5);

        assertNull(pin.getMarker());
    }

    /**
     * The satellite toggle is clicked before OK, so the saved image's EXIF Make reads "satellite".
     * The crop offsets centre the window on the map; for example, a 480 px wide map gives (480 -
     * 120) / 2 = 180. The EXIF tolerance of 1/3600 degree is one arc second.
     */
    @Test
    public void okInCropModeReturnsTheSatelliteMapImageWithCentreAndCropOffsets() throws Exception {
        HostTestSupport.registerPhotoStore();
        BaiduMapEditorActivity activity = open(editor(new double[] { -33.8568 }, new double[] { 151.2153 }, new long[] { 0 }, 120, 90));
        MapView map = map(activity);

        shadowOf(activity).clickMenuItem(R.id.menu_satellite);
        shadowOf(activity).clickMenuItem(R.id.menu_ok);
        MapEditorActivityTest.waitUntilFinishing(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals((map.getWidth() - 120) / 2, result.getIntExtra("extra_crop_window_position_x", -1));
        assertEquals((map.getHeight() - 90) / 2, result.getIntExtra("extra_crop_window_position_y", -1));
        Cursor c = mContext.getContentResolver().query(result.getData(), new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        assertTrue(c.moveToFirst());
        ExifInterface exif = new ExifInterface(c.getString(0));
        c.close();
        float[] latLong = new float[2];
        assertTrue(exif.getLatLong(latLong));
        assertEquals(-33.8568, latLong[0], 1 / 3600.0);
        assertEquals(151.2153, latLong[1], 1 / 3600.0);
        assertEquals("satellite", exif.getAttribute(ExifInterface.TAG_MAKE));
    }

    /**
     * A crop-mode editor finishes with RESULT_CANCELED on cancel. Without a crop size, OK finishes
     * the activity but sets no result intent.
     */
    @Test
    public void cancelGivesNoMapAndReadModeOkClosesWithoutResult() {
        BaiduMapEditorActivity crop = open(editor(null, null, null, 120, 90));
        shadowOf(crop).clickMenuItem(R.id.menu_cancel);
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());

        BaiduMapEditorActivity read = open(editor(new double[] { 25.03 }, new double[] { 121.50 }, new long[] { 0 }, -1, -1));
        assertEquals(mContext.getString(R.string.map_editor_activity_read_mode_name), read.getActionBar().getTitle());
        shadowOf(read).clickMenuItem(R.id.menu_ok);
        assertTrue(read.isFinishing());
        assertNull(shadowOf(read).getResultIntent());
    }
}
