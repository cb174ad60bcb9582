/*
 * Robolectric tests drive the Google Maps MapEditorActivity, with PlaceGeocoder and
 * HostTestSupport.Scanner installed as shadows. They cover pin fitting inside a crop window,
 * centring on a device fix, search with a more-results picker, the satellite toggle, photo-pin
 * taps, and the crop-mode and read-mode results. The static helpers tap, search and
 * waitUntilFinishing live here and are shared with BaiduMapEditorActivityTest.
 */
package com.teltario.story.mapeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SearchView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.teltario.story.HostTestSupport;
import com.teltario.story.R;
import com.teltario.story.ui.MapEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { PlaceGeocoder.class, HostTestSupport.Scanner.class })
public class MapEditorActivityTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    // Same rules as the Baidu helper: a null lats means no pin extras at all, and a negative cropW
    // means read mode with no crop size.
    private Intent editor(double[] lats, double[] lons, long[] ids, int cropW, int cropH) {
        Intent intent = new Intent(mContext, MapEditorActivity.class);
        if (lats != null) {
            intent.putExtra("extra_latitudes", lats).putExtra("extra_longitudes", lons).putExtra("extra_image_ids", ids);
        }
        if (cropW >= 0) {
            intent.putExtra("extra_crop_window_width_px", cropW).putExtra("extra_crop_window_height_px", cropH);
        }
        return intent;
    }

    // Runs only the tasks that are already due on the main looper; no clock advance is needed for
    // these assertions.
    private MapEditorActivity open(Intent intent) {
        MapEditorActivity activity = Robolectric.buildActivity(MapEditorActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static MapView map(Activity activity) {
        return (MapView) activity.findViewById(R.id.map_view);
    }

    // Sends DOWN and then UP at the same point, 50 ms apart in event time, directly to the view.
    // The map's touch handling sees this as one tap without any real input pipeline.
    static void tap(View view, int x, int y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    // Passing true to setQuery submits the query as well as setting the text. The idle()
    // afterwards runs whatever results the search posted back to the main looper.
    static void search(Activity activity, String query) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery(query, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Polls at most 100 times at 50 ms each, which is about 5 s of real time. Each sleep gives
    // off-looper work time to progress, and each idle runs the callbacks it posted. The method
    // returns quietly when the limit is reached, leaving the following assertions to fail.
    static void waitUntilFinishing(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // The centre is the midpoint of the pins: (25.03 + 25.05) / 2 = 25.04, which is 25040000 in
    // E6, and (121.50 + 121.56) / 2 = 121.53, which is 121530000. The crop window is centred on
    // the map, and each pin's pixel position must lie inside it, edges included.
    @Test
    public void pinsAreFittedIntoTheCropWindow() {
        MapEditorActivity activity = open(editor(new double[] { 25.03, 25.05 }, new double[] { 121.50, 121.56 },
                new long[] { 0, 0 }, 120, 90));
        MapView map = map(activity);

        assertEquals(25040000, map.getMapCenter().getLatitudeE6());
        assertEquals(121530000, map.getMapCenter().getLongitudeE6());
        int left = (map.getWidth() - 120) / 2, top = (map.getHeight() - 90) / 2;
        for (GeoPoint pin : new GeoPoint[] { new GeoPoint(25030000, 121500000), new GeoPoint(25050000, 121560000) }) {
            Point p = map.toPixels(pin);
            assertTrue(p.x >= left && p.x <= left + 120 && p.y >= top && p.y <= top + 90);
        }
        assertEquals(1, map.getOverlays().size());
    }

    // A 0x0 crop window must not stop the activity from opening, and the pins are still centred on
    // their midpoint.
    @Test
    public void zeroSizeCropWindowStillOpensAndFitsThePins() {
        MapEditorActivity activity = open(editor(new double[] { 25.03, 25.05 }, new double[] { 121.50, 121.56 },
                new long[] { 0, 0 }, 0, 0));

        assertEquals(25040000, map(activity).getMapCenter().getLatitudeE6());
    }

    @Test
    public void withoutPinsTheDeviceLocationCentresTheMap() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MapEditorActivity activity = open(editor(null, null, null, 120, 90));

        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(31.24);
        here.setLongitude(121.49);
        shadowOf(lm).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(31240000, map(activity).getMapCenter().getLatitudeE6());
        assertEquals(121490000, map(activity).getMapCenter().getLongitudeE6());
    }

    @Test
    public void searchPinsEveryResultAndMoreResultsMovesToThePickedOne() {
        // Running AsyncTask work on the calling thread makes the geocoding finish inside the
        // looper idle that search performs. All four results share one StickOverlay.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MapEditorActivity activity = open(editor(new double[] { 25.03 }, new double[] { 121.50 }, new long[] { 0 }, 120, 90));
        MapView map = map(activity);

        search(activity, "park");

        assertEquals(39925400, map.getMapCenter().getLatitudeE6());
        assertEquals(17, map.getZoomLevel());
        assertEquals(1, map.getOverlays().size());
        assertEquals(4, ((StickOverlay) map.getOverlays().get(0)).size());
        View more = activity.findViewById(R.id.map_editor_more_result);
        assertEquals(View.VISIBLE, more.getVisibility());

        // Picking the third result moves the centre to it but keeps all four pins in the overlay.
        more.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(51507300, map.getMapCenter().getLatitudeE6());
        assertEquals(4, ((StickOverlay) map.getOverlays().get(0)).size());
    }

    @Test
    public void unknownPlaceShowsNotFound() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MapEditorActivity activity = open(editor(null, null, null, 120, 90));

        search(activity, "Atlantis");

        assertEquals("No place found for Atlantis", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void satelliteTogglesTheMapTypeAndItsIcon() {
        MapEditorActivity activity = open(editor(null, null, null, 120, 90));

        // After the first click the map is in satellite mode and the menu icon comes from
        // action_satellite_click. A second click switches the map back out of satellite mode.
        shadowOf(activity).clickMenuItem(R.id.menu_satellite);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map(activity).isSatellite());
        assertEquals(R.drawable.action_satellite_click, shadowOf(shadowOf(activity).getOptionsMenu()
                .findItem(R.id.menu_satellite).getIcon()).getCreatedFromResId());

        shadowOf(activity).clickMenuItem(R.id.menu_satellite);
        assertFalse(map(activity).isSatellite());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tappingAPhotoPinShowsItsThumbnailAndTappingAgainTheStick() throws Exception {
        HostTestSupport.registerPhotoStore();
        File photo = HostTestSupport.writeJpeg(new File(mContext.getExternalFilesDir(null), "DCIM"), "a.jpg", 320, 240, 0xFF3F7FBF);
        long id = Long.parseLong(HostTestSupport.scan(mContext, photo).getLastPathSegment());
        MapEditorActivity activity = open(editor(new double[] { 25.03 }, new double[] { 121.50 }, new long[] { id }, 120, 90));
        MapView map = map(activity);
        OverlayItem pin = ((StickOverlay) map.getOverlays().get(0)).getItem(0);
        Point p = map.toPixels(pin.getPoint());

        tap(map, p.x, p.y - 5);
        // Checks the marker for state 0 by type. The tap is 5 px above the pin's projected point,
        // and a second tap replaces the ImageStickDrawable again.
        assertTrue(pin.getMarker(0) instanceof ImageStickDrawable);

        tap(map, p.x, p.y - 5);
        assertFalse(pin.getMarker(0) instanceof ImageStickDrawable);
    }

    @Test
    public void okInCropModeReturnsTheMapImageWithCentreTypeAndCropOffsets() throws Exception {
        HostTestSupport.registerPhotoStore();
        MapEditorActivity activity = open(editor(new double[] { 25.034 }, new double[] { 121.5645 }, new long[] { 0 }, 120, 90));
        MapView map = map(activity);

        // With no satellite toggle the EXIF Make reads "normal". The result also reports the map
        // image width, which equals the map view width.
        shadowOf(activity).clickMenuItem(R.id.menu_ok);
        waitUntilFinishing(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals((map.getWidth() - 120) / 2, result.getIntExtra("extra_crop_window_position_x", -1));
        assertEquals((map.getHeight() - 90) / 2, result.getIntExtra("extra_crop_window_position_y", -1));
        assertEquals(map.getWidth(), result.getIntExtra("extra_map_image_width_px", -1));
        Uri uri = result.getData();
        Cursor c = mContext.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        assertTrue(c.moveToFirst());
        ExifInterface exif = new ExifInterface(c.getString(0));
        c.close();
        float[] latLong = new float[2];
        assertTrue(exif.getLatLong(latLong));
        assertEquals(25.034, latLong[0], 1 / 3600.0);
        assertEquals(121.5645, latLong[1], 1 / 3600.0);
        assertEquals("normal", exif.getAttribute(ExifInterface.TAG_MAKE));
    }

    @Test
    public void cancelGivesNoMapAndReadModeHasNoCancel() {
        MapEditorActivity crop = open(editor(null, null, null, 120, 90));
        shadowOf(crop).clickMenuItem(R.id.menu_cancel);
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());

        // In read mode the cancel item is hidden, and OK finishes the activity without a result
        // intent.
        MapEditorActivity read = open(editor(new double[] { 25.03 }, new double[] { 121.50 }, new long[] { 0 }, -1, -1));
        assertEquals(mContext.getString(R.string.map_editor_activity_read_mode_name), read.getActionBar().getTitle());
        assertFalse(shadowOf(read).getOptionsMenu().findItem(R.id.menu_cancel).isVisible());
        shadowOf(read).clickMenuItem(R.id.menu_ok);
        assertTrue(read.isFinishing());
        assertNull(shadowOf(read).getResultIntent());
    }
}
