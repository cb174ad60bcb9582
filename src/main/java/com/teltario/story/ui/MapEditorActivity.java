/*
 * Shows a map that the caller can fill with pins from latitude and longitude extras and can frame
 * with a centered crop window, then saves the visible map as a JPEG. onCreate reads the launch
 * extras through parseIntent, which sets the crop and pin flags that the overlay, title, menu and
 * first zoom depend on. An address search opens a loading fragment; onQueryReturned swaps the pins
 * for the results and centers on the first one. With a crop window, OK draws the capture view into
 * a bitmap, writes it on a worker thread and scans it into the media store. onScanCompleted then
 * writes the map center into the EXIF GPS tags and returns the content URI and sizes to the
 * caller.
 */
package com.teltario.story.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.story.R;
import com.teltario.story.mapeditor.QueryLoadingFragment;
import com.teltario.story.mapeditor.QueryResultFragment;
import com.teltario.story.mapeditor.StickOverlay;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own listener for layout, location, search, media scan, fragment and spinner
 * callbacks, so the state they share lives in the fields below and each callback reads and writes
 * it directly.
 */
public class MapEditorActivity extends MapActivity implements MediaScannerConnection.OnScanCompletedListener,
        View.OnLayoutChangeListener, LocationListener, SearchView.OnQueryTextListener,
        QueryResultFragment.AddressClickedCallbacks, QueryLoadingFragment.QueryResultCallbacks,
        AdapterView.OnItemSelectedListener {
    @SuppressWarnings("unused")
    private static final boolean AMAX_ONE_POINT_ZERO = true;
    private static final boolean DEBUG = false;
    private static final String TAG = "MapEditorActivity";

    /**
     * Crop size, coordinates, image ids and map type are read at launch. The image size and crop
     * position keys are written into the result intent after a capture.
     */
    public static final String EXTRA_MAP_IMAGE_WIDTH_PX = "extra_map_image_width_px";
    public static final String EXTRA_MAP_IMAGE_HEIGHT_PX = "extra_map_image_height_px";
    public static final String EXTRA_CROP_WINDOW_WIDTH_PX = "extra_crop_window_width_px";
    public static final String EXTRA_CROP_WINDOW_HEIGHT_PX = "extra_crop_window_height_px";
    public static final String EXTRA_CROP_WINDOW_POSITION_X = "extra_crop_window_position_x";
    public static final String EXTRA_CROP_WINDOW_POSITION_Y = "extra_crop_window_position_y";
    public static final String EXTRA_LATITUDES = "extra_latitudes";
    public static final String EXTRA_LONGITUDES = "extra_longitudes";
    public static final String EXTRA_IMAGE_IDS = "extra_image_ids";
    public static final String EXTRA_IS_SATELLITE = "extra_is_satellite";

    /**
     * Same as the value buildStickItems gives each pin when no image ids are passed, because a new
     * long array is zero-filled.
     */
    public static final long INVALID_IMAGE_ID = 0L;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_STATE_LAST_QUERY_STRING = "key_state_last_query_string";
    private static final String KEY_STATE_LAST_RESULT = "key_state_last_result";
    private static final String KEY_STATE_FIRST_TIME_LAUNCH = "key_state_fast_time_launch";
    private static final String KEY_STATE_LAST_ZOOM_LEVEL = "key_state_last_zoom_level";

    /**
     * Crop window size in pixels from the launch extras. Both stay 0 without a crop window, and
     * onLayoutChange checks for a positive size before dividing by it.
     */
    private int mCropWindowWidth;
    private int mCropWindowHeight;

    /**
     * The whole capture layout is drawn into the saved bitmap, and its width and height set the
     * bitmap size.
     */
    private View mCaptureView;
    private MapView mMapView;
    private View mCropWindow;
    private Spinner mMapTypeSpinner;
    private SearchView mSearchView;

    private double[] mLatitudes;
    private double[] mLongitudes;
    private long[] mImageIds;

    /**
     * One pin per coordinate pair, in the same order as mLatitudes, with the image id as text for
     * its title.
     */
    private OverlayItem[] mOverlayItems;

    /**
     * Degrees times one million, the integer unit GeoPoint uses; 180 degrees is 180000000, well
     * inside int range.
     */
    private static final int DEGREE_90_E6 = 90 * 1000000;
    private static final int DEGREE_180_E6 = 180 * 1000000;

    /**
     * Set by buildCropWindow and buildStickItems. They choose the overlay, the title, the Cancel
     * item, what OK does and how the first zoom is found.
     */
    private boolean hasCropWindow = false;
    private boolean hasStickItems = false;

    /**
     * Indicates current stick range, latitude base on degree E6.
     */
    private int mMinLatitude = DEGREE_90_E6, mLatSpan;
    /**
     * Bounds start inverted (min at the top of the range, max at the bottom) so the first pin
     * replaces both. For example, pins at latitude 10.0 and 12.0 give min 10000000, max 12000000
     * and mLatSpan 2000000.
     */
    private int mMinLongitude = DEGREE_180_E6, mLongSpan;
    private int mMaxLatitude = -DEGREE_90_E6, mMaxLongitude = -DEGREE_180_E6;

    /**
     * Saved in the bundle, so a recreated screen restores its zoom instead of refitting to the
     * pins or asking for a location.
     */
    private boolean mFirstTimeLaunch = true;

    /**
     * Zoom used at start, for a single pin and when jumping to a search result.
     */
    private static int DEFAULT_ZOOM_LEVEL = 17;

    private static final String FOLDER_NAME = "map_editor";

    private String mLastQueryString;
    /**
     * Results of the last search, kept for the more-results dialog and saved across recreation.
     */
    private ArrayList<Address> mLastQueryResults;
    private TextView mMoreResultText;
    /**
     * Zoom read from the saved state; onCreate applies it only when mFirstTimeLaunch is false.
     */
    private int mLastZoomLevel;
    /**
     * Capture dialog. Whichever path ends the capture dismisses it on the UI thread.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_editor);

        mCaptureView = findViewById(R.id.map_capture);

        mMapView = (MapView) findViewById(R.id.map_view);
        mMapView.setBuiltInZoomControls(true);
        // The default zoom is set first. The branches below may refit it to the pins or replace it
        // with the saved zoom.
        mMapView.getController().setZoom(DEFAULT_ZOOM_LEVEL);

        // Must run before the overlay and title steps, since it sets hasStickItems and
        // hasCropWindow.
        parseIntent();

        // Add stick overlay
        if (hasStickItems) {
            // All pins share the one stick drawable, and the overlay is built over the array made
            // in buildStickItems.
            StickOverlay itemizedoverlay = new StickOverlay(getResources().getDrawable(R.drawable.map_editor_stick),
                    mOverlayItems, this);
            mMapView.getOverlays().add(itemizedoverlay);
        }

        // Without a crop window there is nothing to capture, so the title marks the screen as
        // read-only.
        if (!hasCropWindow) {
            ActionBar actionbar = getActionBar();
            if (actionbar != null) {
                actionbar.setTitle(R.string.map_editor_activity_read_mode_name);
            }
        }

        mMoreResultText = (TextView) findViewById(R.id.map_editor_more_result);
        // Opens a dialog listing the results of the last search. handleMoreResult makes this text
        // visible only when there are two or more.
        mMoreResultText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QueryResultFragment resultDialog = QueryResultFragment.newInstance(mLastQueryResults);
                resultDialog.show(getFragmentManager(), "result_dialog");
            }
        });

        // Restores the search state. handleMoreResult also sets the visibility of the more-results
        // text from the restored list.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_STATE_LAST_QUERY_STRING)) {
                mLastQueryString = savedInstanceState.getString(KEY_STATE_LAST_QUERY_STRING);
            }
            if (savedInstanceState.containsKey(KEY_STATE_LAST_RESULT)) {
                ArrayList<Address> results = savedInstanceState.getParcelableArrayList(KEY_STATE_LAST_RESULT);

                handleMoreResult(results);
            }
            if (savedInstanceState.containsKey(KEY_STATE_FIRST_TIME_LAUNCH)) {
                mFirstTimeLaunch = savedInstanceState.getBoolean(KEY_STATE_FIRST_TIME_LAUNCH);
            }

            if (savedInstanceState.containsKey(KEY_STATE_LAST_ZOOM_LEVEL)) {
                mLastZoomLevel = savedInstanceState.getInt(KEY_STATE_LAST_ZOOM_LEVEL, DEFAULT_ZOOM_LEVEL);
            }
        }

        // On first launch with pins, fitting waits in onLayoutChange until the map has a nonzero
        // size. Without pins, the map centers on the device location. A recreated screen reapplies
        // its saved zoom instead.
        if (mFirstTimeLaunch) {
            if (hasStickItems) {
                mMapView.addOnLayoutChangeListener(this);
            } else {
                findCurrentPosition();
            }
        } else {
            mMapView.getController().setZoom(mLastZoomLevel);
        }

        // Cleared here so onSaveInstanceState stores false and a recreated screen takes the
        // restore branch above.
        mFirstTimeLaunch = false;

        // Apply the map type requested by the caller.
        if (getIntent().getBooleanExtra(EXTRA_IS_SATELLITE, false)) {
            // This runs on every onCreate from the launch intent, so recreating the screen resets
            // the map type to the extra even if the user toggled it.
            mMapView.setSatellite(true);
        } else {
            mMapView.setSatellite(false);
        }
    }

    /**
     * Requests updates from the network provider only, with no minimum time or distance, and does
     * nothing when that provider is off. onLocationChanged unregisters after the first fix, and
     * onDestroy removes updates still pending.
     */
    private void findCurrentPosition() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Only the network provider is used.
        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        }
    }

    /**
     * Each feature needs both of its extras. A crop width without a height, or latitudes without
     * longitudes, leaves that feature off.
     */
    private void parseIntent() {
        Intent intent = getIntent();
        // To build crop window, intent should contains crop window's width and
        // height.
        if (intent.hasExtra(EXTRA_CROP_WINDOW_WIDTH_PX) && intent.hasExtra(EXTRA_CROP_WINDOW_HEIGHT_PX)) {
            buildCropWindow(intent);
        }
        // To build stick items, intent should contains latitudes and
        // longitudes.
        if (intent.hasExtra(EXTRA_LATITUDES) && intent.hasExtra(EXTRA_LONGITUDES)) {
            buildStickItems(intent);
        }
    }

    /**
     * Turns on crop mode and sizes the crop window view to the requested pixels.
     */
    private void buildCropWindow(Intent intent) {
        hasCropWindow = true;

        // The 200 dp fallback applies only if the extra is missing or not an int; at a density of
        // 2.0 it becomes 400 px.
        mCropWindowWidth = intent.getIntExtra(EXTRA_CROP_WINDOW_WIDTH_PX,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics()));
        mCropWindowHeight = intent.getIntExtra(EXTRA_CROP_WINDOW_HEIGHT_PX,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics()));

        // A non-positive size only shows both values in a toast; the window is still sized with
        // them.
        if ((mCropWindowWidth > 0 && mCropWindowHeight > 0) == false) {
            Toast.makeText(this, "Width =" + mCropWindowWidth + ", Height=" + mCropWindowHeight, Toast.LENGTH_LONG)
                    .show();
        }

        mCropWindow = findViewById(R.id.crop_window);

        // Adjust the size of crop window.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mCropWindow.getLayoutParams();
        // The cast needs the crop view to sit in a RelativeLayout.
        lp.width = mCropWindowWidth;
        lp.height = mCropWindowHeight;
        mCropWindow.setLayoutParams(lp);

        mCropWindow.setVisibility(View.VISIBLE);
    }

    /**
     * Converts degrees to E6 integers by truncation (1.5 becomes 1500000) and widens the bounds to
     * cover each pin. Longitudes and image ids are indexed by the latitude count, so both arrays
     * must be at least that long.
     */
    private void buildStickItems(Intent intent) {
        hasStickItems = true;
        mLatitudes = intent.getDoubleArrayExtra(EXTRA_LATITUDES);
        mLongitudes = intent.getDoubleArrayExtra(EXTRA_LONGITUDES);

        // If there is no image ids, create empty array first.
        if (intent.hasExtra(EXTRA_IMAGE_IDS)) {
            mImageIds = intent.getLongArrayExtra(EXTRA_IMAGE_IDS);
        } else {
            // Without ids, each pin's title becomes "0".
            mImageIds = new long[mLatitudes.length];
        }

        mOverlayItems = new OverlayItem[mLatitudes.length];
        for (int i = 0; i < mLatitudes.length; i++) {
            // The image id is used as the item title.
            mOverlayItems[i] = new OverlayItem(new GeoPoint((int) (mLatitudes[i] * 1E6), (int) (mLongitudes[i] * 1E6)),
                    String.valueOf(mImageIds[i]), "");
            // The four comparisons are independent, so one point can set both a min and a max,
            // which is how a single pin gives zero spans.
            if (mMinLatitude > mOverlayItems[i].getPoint().getLatitudeE6()) {
                mMinLatitude = mOverlayItems[i].getPoint().getLatitudeE6();
            }
            if (mMaxLatitude < mOverlayItems[i].getPoint().getLatitudeE6()) {
                mMaxLatitude = mOverlayItems[i].getPoint().getLatitudeE6();
            }
            if (mMinLongitude > mOverlayItems[i].getPoint().getLongitudeE6()) {
                mMinLongitude = mOverlayItems[i].getPoint().getLongitudeE6();
            }
            if (mMaxLongitude < mOverlayItems[i].getPoint().getLongitudeE6()) {
                mMaxLongitude = mOverlayItems[i].getPoint().getLongitudeE6();
            }
        }

        // The spans feed zoomToSpan, and their halves give the center point, both in
        // onLayoutChange.
        mLatSpan = Math.abs(mMaxLatitude - mMinLatitude);
        mLongSpan = Math.abs(mMaxLongitude - mMinLongitude);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_editor, menu);

        // Search needs a geocoder backend on the device; without one the search item is hidden.
        if (Geocoder.isPresent()) {
            mSearchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
            if (mSearchView != null) {
                mSearchView.setSubmitButtonEnabled(false);
                mSearchView.setQueryHint(getString(R.string.map_editor_search_hint));
                mSearchView.setOnQueryTextListener(this);
                mSearchView.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEARCH);
                // Limit the search view width on small screens only.
                if (getResources().getConfiguration().smallestScreenWidthDp <= 320) {
                    // On screens whose smallest width is 320 dp or less, the field is capped at
                    // 300 dp in pixels; at 240 dpi that is 300 * 1.5 = 450 px.
                    int dpi = getResources().getDisplayMetrics().densityDpi;
                    mSearchView.setMaxWidth((int) (300 * (dpi / 160.0f)));
                }
            }
        } else {
            // No Geocoder presents on the device.
            Log.v(TAG, "Geocoder is not presented!");
            menu.findItem(R.id.menu_search).setVisible(false);
        }

        // The icon shows the current map type. onSatelliteClicked invalidates the menu so that
        // this runs again.
        if (mMapView.isSatellite()) {
            menu.findItem(R.id.menu_satellite).setIcon(R.drawable.action_satellite_click);
        }

        // Cancel is offered only when the caller expects a captured image back.
        if (!hasCropWindow) {
            menu.findItem(R.id.menu_cancel).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The default branch sits between the cases, but Java matches cases by value, so its
        // position changes nothing.
        switch (item.getItemId()) {
        case R.id.menu_satellite:
            onSatelliteClicked();
            break;

        default:
            result = super.onOptionsItemSelected(item);
            break;

        case R.id.menu_ok:
            onOkClicked();
            break;

        case R.id.menu_cancel:
            onCancelClicked();
            break;
        }
        return result;
    }

    public void onSatelliteClicked() {
        // Toggle between satellite and normal.
        if (mMapView.isSatellite()) {
            mMapView.setSatellite(false);
        } else {
            mMapView.setSatellite(true);
        }
        // Update option menu's icon.
        invalidateOptionsMenu();
    }

    /**
     * In read mode OK closes the screen without setting a result.
     */
    private void onOkClicked() {
        if (!hasCropWindow) {
            // Nothing to capture without a crop window, finish directly.
            finish();
        } else {
            captureFullMap();
        }
    }

    private void onCancelClicked() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Drawing runs on the UI thread; compressing, writing and scanning run on a worker thread, and
     * onScanCompleted finishes the flow. The ARGB_8888 bitmap takes 4 bytes per pixel, so a 1080 x
     * 1920 view needs about 8.3 MB.
     */
    private void captureFullMap() {
        ProgressDialog progress = new ProgressDialog(this, R.style.MyDialog);
        progress.setMessage(getString(R.string.dialog_please_wait));
        progress.setCancelable(false);
        progress.show();
        mProgressDialog = progress;
        // Capture the map view into a bitmap.
        final Bitmap fullMap = Bitmap.createBitmap(mCaptureView.getWidth(), mCaptureView.getHeight(),
                Bitmap.Config.ARGB_8888);
        // Get the canvas to draw onto.
        Canvas canvas = new Canvas(fullMap);

        // Draw the layout onto the canvas.
        mCaptureView.draw(canvas);
        // Save to file.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The image goes to a map_editor folder inside the public Pictures directory, and
                // the folder is created if absent.
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File outputFolder = new File(dir, FOLDER_NAME);
                if (!outputFolder.exists()) {
                    outputFolder.mkdirs();
                }
                // Named by the current time in milliseconds.
                String fileName = System.currentTimeMillis() + ".jpg";

                File outputFile = new File(outputFolder, fileName);
                FileOutputStream fos = null;
                // If the file cannot be opened, the dialog is dismissed and a toast is shown on
                // the UI thread. No result is set and the screen stays open.
                try {
                    fos = new FileOutputStream(outputFile);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, e.getMessage());
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.dismiss();
                            Toast.makeText(MapEditorActivity.this, "Map can not be captured", Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                fullMap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The scan reports back through onScanCompleted with the content URI, or with null
                // if the file was not added.
                MediaScannerConnection.scanFile(MapEditorActivity.this, new String[] { outputFile.getAbsolutePath() },
                        new String[] { "image/jpeg" }, MapEditorActivity.this);
            }

        }).start();

    }

    /**
     * MapActivity requires this answer; no route is drawn on this map.
     */
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Writes the map center into the EXIF GPS and Make tags, then finishes the capture. EXIF
     * errors are only logged, so a file without those tags can still be returned.
     */
    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Add GPS data into the map image.
        try {
            GeoPoint geoPoint = mMapView.getMapCenter();
            double lat = geoPoint.getLatitudeE6() / 1E6;
            // Use the absolute value; the hemisphere goes into the ref tag.
            double alat = Math.abs(lat);
            // Location.convert yields degrees:minutes:seconds, and the fractional seconds are
            // dropped. For example, 37.4226 gives roughly 37:25:21.36, stored as 37/1,25/1,21/1.
            String dms = Location.convert(alat, Location.FORMAT_SECONDS);

            String[] splits = dms.split(":");
            String[] secnds = (splits[2]).split("\\.");
            String seconds;
            if (secnds.length == 0) {
                seconds = splits[2];
            } else {
                seconds = secnds[0];
            }

            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, splits[0] + "/1," + splits[1] + "/1," + seconds + "/1");
            // A latitude of exactly 0 is marked S, and below a longitude of exactly 0 is marked W.
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, (lat > 0) ? "N" : "S");

            // Store the map type in the "Make" tag.
            exif.setAttribute(ExifInterface.TAG_MAKE, mMapView.isSatellite() ? "satellite" : "normal");

            double lon = geoPoint.getLongitudeE6() / 1E6;
            // Absolute value here too.
            double alon = Math.abs(lon);
            dms = Location.convert(alon, Location.FORMAT_SECONDS);

            splits = dms.split(":");
            secnds = (splits[2]).split("\\.");
            if (secnds.length == 0) {
                seconds = splits[2];
            } else {
                seconds = secnds[0];
            }

            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, splits[0] + "/1," + splits[1] + "/1," + seconds + "/1");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, (lon > 0) ? "E" : "W");

            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (uri == null) {
            // The scanner calls back on its own thread; the toast and the dialog need the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.dismiss();
                    Toast.makeText(MapEditorActivity.this, "Map can not be captured", Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // The launch intent is reused as the result, so the caller gets its own extras back
            // along with the image URI and the map size.
            final Intent intent = getIntent();
            intent.setData(uri);
            intent.putExtra(EXTRA_MAP_IMAGE_WIDTH_PX, mMapView.getWidth());
            intent.putExtra(EXTRA_MAP_IMAGE_HEIGHT_PX, mMapView.getHeight());
            if (hasCropWindow) {
                // Assumes the crop window is centered, so its top-left corner is half the leftover
                // space; a map width of 1080 and a crop width of 400 give x = 340.
                intent.putExtra(EXTRA_CROP_WINDOW_POSITION_X, (mMapView.getWidth() - mCropWindowWidth) / 2);
                intent.putExtra(EXTRA_CROP_WINDOW_POSITION_Y, (mMapView.getHeight() - mCropWindowHeight) / 2);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.dismiss();
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });
        }
    }

    /**
     * Fits the map to the pins once the map has been laid out with a real size.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
            int oldBottom) {
        int width = right - left;
        int height = bottom - top;

        if (width > 0 && height > 0) {
            // Unregistering here makes the fit run once, so later layouts leave the user's zoom
            // alone.
            v.removeOnLayoutChangeListener(this);

            // With a crop window the span is multiplied so the pins fit inside the smaller window.
            // A 1080x1920 map with a 400x300 crop gives 1920 / 300 + 1 = 7.
            int factory = 1;
            int maxMapSize = Math.max(width, height);

            if (hasCropWindow) {
                int minWindowSize = Math.min(mCropWindowWidth, mCropWindowHeight);
                if (minWindowSize > 0 && maxMapSize > minWindowSize) {
                    factory = maxMapSize / minWindowSize + 1;
                }
            }

            mMapView.getController().zoomToSpan(Math.abs(mLatSpan) * factory, Math.abs(mLongSpan) * factory);
            // The center is the midpoint of the bounds; for the 10.0 to 12.0 example that is
            // 10000000 + 2000000 / 2 = 11000000.
            mMapView.getController().animateTo(new GeoPoint(mMinLatitude + mLatSpan / 2, mMinLongitude + mLongSpan / 2));

            // Special, for single-point situation, zoom to default zoom level.
            if (mOverlayItems.length == 1) {
                mMapView.getController().setZoom(DEFAULT_ZOOM_LEVEL);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the first fix is used. Updates are cancelled before the map moves, so later fixes
        // don't pull the view away.
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Found the location, remove update.
        lm.removeUpdates(this);

        GeoPoint geoPoint = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));

        mMapView.getController().animateTo(geoPoint);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Returning false leaves text changes to the search view's default handling.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        Log.d(TAG, "onQueryTextChange ");
        return false;
    }

    /**
     * Keeps the query for the not-found toast, hides the keyboard and opens a loading dialog
     * fragment for that query.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.d(TAG, "onQueryTextSubmit : " + query);
        mLastQueryString = query;

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);

        // Dismiss the keyboard and clear the focus.
        mSearchView.clearFocus();

        QueryLoadingFragment dialogfragment = QueryLoadingFragment.newInstance(query);
        dialogfragment.show(getFragmentManager(), "query_loading");

        return false;
    }

    /**
     * Keeps the list for the more-results dialog and for saved state.
     */
    private void handleMoreResult(ArrayList<Address> resultArray) {
        // Handle multiple query result.
        mLastQueryResults = resultArray;
        if (mLastQueryResults.size() <= 1) {
            // Hide the text when there is at most one result.
            mMoreResultText.setVisibility(View.INVISIBLE);
        } else {
            mMoreResultText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAddressClicked(Address address) {
        mMapView.getController().setZoom(DEFAULT_ZOOM_LEVEL);
        mMapView.getController().animateTo(covertAddressToGeoPoint(address));
    }

    /**
     * Truncates degrees to E6 integers the same way buildStickItems does.
     */
    static public GeoPoint covertAddressToGeoPoint(Address address) {
        return new GeoPoint((int) (address.getLatitude() * 1E6), (int) (address.getLongitude() * 1E6));
    }

    /**
     * Saves the live zoom, not mLastZoomLevel, so zoom changes made by the user survive
     * recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putString(KEY_STATE_LAST_QUERY_STRING, mLastQueryString);
            if (mLastQueryResults != null) {
                outState.putParcelableArrayList(KEY_STATE_LAST_RESULT, mLastQueryResults);
            }

            outState.putBoolean(KEY_STATE_FIRST_TIME_LAUNCH, mFirstTimeLaunch);
            outState.putInt(KEY_STATE_LAST_ZOOM_LEVEL, mMapView.getZoomLevel());
        }
    }

    @Override
    public void onQueryCanceled() {
    }

    /**
     * Centers the first result at the default zoom and shows the full list in the more-results
     * text. It then removes all overlays and adds one pin per result.
     */
    @Override
    public void onQueryReturned(List<Address> result) {
        Log.d(TAG, "onQueryReturned  result size = " + result.size());
        if (result.size() >= 1) {
            mMapView.getController().setZoom(DEFAULT_ZOOM_LEVEL);
            mMapView.getController().animateTo(covertAddressToGeoPoint(result.get(0)));

            ArrayList<Address> resultArray = new ArrayList<Address>();
            resultArray.addAll(result);

            handleMoreResult(resultArray);
            mMapView.getOverlays().clear();

            // Convert result list to double array.
            double[] tempLatitude = new double[result.size()];
            double[] tempLongitude = new double[result.size()];
            for (Address address : result) {
                tempLatitude[result.indexOf(address)] = address.getLatitude();
                tempLongitude[result.indexOf(address)] = address.getLongitude();
            }

            Intent stickIntent = new Intent();
            stickIntent.putExtra(MapEditorActivity.EXTRA_LATITUDES, tempLatitude);
            stickIntent.putExtra(MapEditorActivity.EXTRA_LONGITUDES, tempLongitude);

            // Builds the pins through an intent with no image ids, so each result pin is titled
            // "0"; this also turns hasStickItems on.
            buildStickItems(stickIntent);
            // Add stick overlay
            StickOverlay itemizedoverlay = new StickOverlay(getResources().getDrawable(R.drawable.map_editor_stick),
                    mOverlayItems, this);
            mMapView.getOverlays().add(itemizedoverlay);
            return;
        } else {
            // With no results, a toast names the last query, and the map and its pins are left as
            // they were.
            Toast.makeText(this, getString(R.string.map_editor_search_not_found, mLastQueryString), Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 selects the map view and 1 the satellite view; other positions change
        // nothing.
        switch (position) {
        case 0: // Map
            mMapView.setSatellite(false);
            break;

        case 1: // Satellite
            mMapView.setSatellite(true);
            break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Updates still pending when no fix came in are removed with the screen.
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // mSearchView is set only when the menu was built with a geocoder present, hence the null
        // check.
        if (mSearchView != null) {
            // Dismiss the keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);

            // Clear the focus.
            mSearchView.clearFocus();
        }
    }
}
