/*
 * Shows a Baidu map, optionally with marker pins for coordinates passed in the launching intent
 * and a crop window, lets the user search for an address, and in crop mode returns a JPEG snapshot
 * of the map. onCreate calls parseIntent, which fills the crop-window sizes and the marker items
 * and bounding box; onLayoutChange later uses these to center and zoom the map once the map has a
 * size. A search goes from onQueryTextSubmit to a loading fragment, whose onQueryReturned callback
 * filters the suggestions and geocodes the first one through parseAddressToGeo, which replaces the
 * overlays with a single pin. OK in crop mode requests the current map; onGetCurrentMap writes it
 * to the public Pictures folder and starts a media scan, and onScanCompleted stamps the map center
 * into the file's EXIF GPS tags and finishes with the content URI and sizes.
 */
package com.teltario.story.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
import com.teltario.story.mapeditor.BaiduQueryLoadingFragment;
import com.teltario.story.mapeditor.BaiduQueryResultFragment;
import com.teltario.story.mapeditor.BaiduStickOverlay;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionInfo;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity itself is the callback target for the media scanner, the map view's layout changes,
 * the search view, the result and loading fragments and item selection, so all of these callbacks
 * share the fields below.
 */
public class BaiduMapEditorActivity extends Activity implements
        MediaScannerConnection.OnScanCompletedListener, View.OnLayoutChangeListener,
        SearchView.OnQueryTextListener, BaiduQueryResultFragment.AddressClickedCallbacks,
        BaiduQueryLoadingFragment.BaiduQueryResultCallbacks, AdapterView.OnItemSelectedListener {
    private static final String TAG = "MapEditorActivity";
    private static final boolean DEBUG = false;

    public static final long INVALID_IMAGE_ID = 0;
    /**
     * Intent extras: (in) the width of view finder , in pixels
     */
    public static final String EXTRA_CROP_WINDOW_WIDTH_PX = "extra_crop_window_width_px";

    /**
     * Intent extras: (in) the height of view finder, in pixels
     */
    public static final String EXTRA_CROP_WINDOW_HEIGHT_PX = "extra_crop_window_height_px";

    /**
     * Intent extras: (in) the points' latitude to be marked on the map
     */
    public static final String EXTRA_LATITUDES = "extra_latitudes";

    /**
     * Intent extras: (in) the points' longitude to be marked on the map
     */
    public static final String EXTRA_LONGITUDES = "extra_longitudes";

    /**
     * Intent extras: (in) the points' image id. Use as label mark to the
     * containing point
     */
    public static final String EXTRA_IMAGE_IDS = "extra_image_ids";

    /**
     * Intent extras: (out) the position x of view finder, in pixels
     */
    public static final String EXTRA_CROP_WINDOW_POSITION_X = "extra_crop_window_position_x";
    /**
     * Intent extras: (out) the position y of view finder, in pixels
     */
    public static final String EXTRA_CROP_WINDOW_POSITION_Y = "extra_crop_window_position_y";

    /**
     * Intent extras: (out) the width of returned map image, in pixels
     */
    public static final String EXTRA_MAP_IMAGE_WIDTH_PX = "extra_map_image_width_px";

    /**
     * Intent extras: (out) the height of the returned map image, in pixels
     */
    public static final String EXTRA_MAP_IMAGE_HEIGHT_PX = "extra_map_image_height_px";

    /**
     * Static, so one manager is shared by every instance in the process; it is created lazily in
     * initEngineManager and passed to the map view listener registration and to each MKSearch.
     */
    static BMapManager mBMapManager = null;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_STATE_LAST_QUERY_STRING = "key_state_last_query_string";
    private static final String KEY_STATE_FIRST_TIME_LAUNCH = "key_state_fast_time_launch";
    private static final String KEY_STATE_LAST_RESULT = "key_state_last_result";
    private static final String KEY_STATE_LAST_ZOOM_LEVEL = "key_state_last_zoom_level";

    /**
     * Snapshots are written to this subfolder of the public Pictures directory, named by the
     * current time in milliseconds, for example 1700000000000.jpg.
     */
    private static final String FOLDER_NAME = "map_editor";
    private static final boolean AMAX_ONE_POINT_ZERO = true;

    private MapView mMapView;
    private Spinner mMapTypeSpinner;
    private View mCaptureView;
    /**
     * Parallel to mLatitudes, mLongitudes and mOverlayItems; when no image ids are passed the
     * array is all zeros, so every marker title is "0".
     */
    private long[] mImageIds;
    private double[] mLatitudes;
    private double[] mLongitudes;
    private OverlayItem[] mOverlayItems;
    /**
     * Height and width of the markers' bounding box in microdegrees, computed in buildStickItems
     * and used by onLayoutChange for centering and zooming.
     */
    private int mLatSpan;
    private int mLongSpan;

    private View mCropWindow;
    private boolean hasCropWindow = false;
    private boolean hasStickItems = false;
    private int mCropWindowWidth;
    private int mCropWindowHeight;
    /**
     * Degrees scaled by 1E6, matching the integer microdegree coordinates of GeoPoint; 180,000,000
     * still fits in an int.
     */
    private static final int DEGREE_180_E6 = 180 * 1000000;
    private static final int DEGREE_90_E6 = 90 * 1000000;
    /**
     * Minimums start at the largest possible value and maximums at the smallest, so the first
     * marker replaces all four bounds.
     */
    private int mMinLatitude = DEGREE_90_E6;
    private int mMinLongitude = DEGREE_180_E6;
    private int mMaxLatitude = -DEGREE_90_E6;
    private int mMaxLongitude = -DEGREE_180_E6;
    private SearchView mSearchView;
    /**
     * True only until the end of the first onCreate; it is saved in the bundle so a recreated
     * activity skips the initial centering and restores the zoom instead.
     */
    private boolean mFirstTimeLaunch = true;
    private String mLastQueryString;
    /**
     * Filtered suggestions from the last search; the "more results" dialog lists them.
     */
    private ArrayList<MKSuggestionInfo> mLastQueryResults;
    private TextView mMoreResultText;
    
    /**
     * Zoom level read from the saved bundle as a float and truncated to an int, for example 16.7
     * becomes 16.
     */
    private int mLastZoomLevel;

    private LocationClient mLocClient;
    
    private static int DEFAULT_ZOOM_LEVEL = 17;
    
//=================================================================================    
    public void initEngineManager() {
        // The manager is created once per process, but init runs on every onCreate with the API
        // key from resources.
        if (mBMapManager == null) {
            mBMapManager = new BMapManager(getApplicationContext());
        }
        mBMapManager.init(getString(R.string.baidu_map_api_key), null);
    }    
//=================================================================================       


    @Override
    protected void onResume() {
        super.onResume();
        // The map view receives the activity's resume, pause, destroy and state calls so its
        // rendering follows the activity lifecycle.
        mMapView.onResume();
    }

    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A location client exists only when findCurrentPosition ran, that is on a first launch
        // without markers; stopping it ends the location updates.
        if (mLocClient != null) {
            mLocClient.stop();
        }
        mMapView.destroy();
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // The manager is initialised before setContentView inflates the layout that contains the
        // MapView.
        initEngineManager();
        setContentView(R.layout.baidu_map_editor);        
        
        mCaptureView = findViewById(R.id.map_capture);
        mMapView = (MapView) findViewById(R.id.map_view);
        mMapView.setBuiltInZoomControls(true);
        mMapView.getController().setZoom(DEFAULT_ZOOM_LEVEL);

        // Sets hasCropWindow and hasStickItems, which the overlay, title, centering and menu steps
        // depend on, so it has to run before them.
        parseIntent();
        
        if (hasStickItems) {
            // All markers go into one overlay that is added to the map.
            BaiduStickOverlay overlay = new BaiduStickOverlay(getResources()
                    .getDrawable(R.drawable.map_editor_stick), // The marker in the App.
                    this, mMapView);
            for (int i = 0; i < mOverlayItems.length; i++) {
                overlay.addItem(mOverlayItems[i]);
            }
            mMapView.getOverlays().add(overlay);
        }
        
        if (!hasCropWindow) {
            // Read mode: no crop window, so show the read-mode title
            ActionBar actionbar = getActionBar();
            if(actionbar != null)
                actionbar.setTitle(R.string.map_editor_activity_read_mode_name);
        }

        mMoreResultText = (TextView) findViewById(R.id.map_editor_more_result);
        // The dialog lists mLastQueryResults; handleMoreResult shows this link only when a search
        // left two or more usable suggestions.
        mMoreResultText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BaiduQueryResultFragment resultDialog = BaiduQueryResultFragment
                        .newInstance(mLastQueryResults);
                resultDialog.show(getFragmentManager(), "result_dialog");
            }
        });

        // Restores the query, the first-launch flag and the zoom after recreation, for example
        // after a configuration change.
        if (savedInstance != null) {
            if (savedInstance.containsKey(KEY_STATE_LAST_QUERY_STRING)) {
                mLastQueryString = savedInstance.getString(KEY_STATE_LAST_QUERY_STRING);
            }
            if (savedInstance.containsKey(KEY_STATE_FIRST_TIME_LAUNCH)) {
                mFirstTimeLaunch = savedInstance.getBoolean(KEY_STATE_FIRST_TIME_LAUNCH);
            }
            if (savedInstance.containsKey(KEY_STATE_LAST_ZOOM_LEVEL)) {
                // The zoom level is saved as a float
                mLastZoomLevel = (int) savedInstance.getFloat(KEY_STATE_LAST_ZOOM_LEVEL,
                        DEFAULT_ZOOM_LEVEL);
            }
        }
        // On a first launch with markers, centering waits for onLayoutChange because the map has
        // no size yet; without markers, the map moves to the device's current location instead.
        if (mFirstTimeLaunch) {
            if (hasStickItems) {
            
                mMapView.addOnLayoutChangeListener(this);                
                mMapView.refresh();
            } else {
                findCurrentPosition();
            }
        } else {       
            // Redraw the state while the activity configuration has been changed.
            mMapView.getController().setZoom(mLastZoomLevel);
        }
        // Of these callbacks only onGetCurrentMap does work: it receives the bitmap requested by
        // captureFullMap.
        mMapView.regMapViewListener(mBMapManager, new MKMapViewListener() {

            @Override
            public void onMapAnimationFinish() {
            }

            @Override
            public void onMapLoadFinish() {
            }

            @Override
            public void onClickMapPoi(MapPoi arg0) {
            }

            @Override
            public void onGetCurrentMap(Bitmap b) {
                // The output path becomes Pictures/map_editor/<millis>.jpg under the public
                // external storage directory.
                File dir = Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File outputFolder = new File(dir, FOLDER_NAME);
                if (!outputFolder.exists()) {
                    outputFolder.mkdirs();
                }
                String fileName = System.currentTimeMillis() + ".jpg";
                File outputFile = new File(outputFolder, fileName);

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(outputFile);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, e.getMessage());
                    e.printStackTrace();
                    // When the file cannot be opened the capture stops here, no scan starts, and
                    // the activity stays open.
                    return;
                }
                // Written at JPEG quality 100, the highest setting.
                b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The scan adds the file to the media store and calls onScanCompleted with its
                // content URI, which finishes the activity.
                MediaScannerConnection.scanFile(BaiduMapEditorActivity.this, new String[] {
                        outputFile.getAbsolutePath()
                }, new String[] {
                    "image/jpeg"
                }, BaiduMapEditorActivity.this);
            }

            @Override
            public void onMapMoveFinish() {
            }
        });

        // Cleared here, so a state saved later records that the first launch has already happened.
        mFirstTimeLaunch = false;
        // The initial map type comes from the "extra_is_satellite" boolean extra and defaults to
        // the normal map.
        if (getIntent().getBooleanExtra("extra_is_satellite", false)) {
            mMapView.setSatellite(true);
        } else {
            mMapView.setSatellite(false);
        }

    } // End onCreate();

    private void findCurrentPosition() {
        // Each location fix moves the map to that point, with degrees scaled to microdegrees and
        // truncated, for example 31.2304 becomes 31230400.
        LocationClient locClient = new LocationClient(getApplicationContext());
        locClient.registerLocationListener(new BDLocationListener() {

            @Override
            public void onReceivePoi(BDLocation location) {
            }
            
            @Override
            public void onReceiveLocation(BDLocation location) {
                mMapView.getController().animateTo(new GeoPoint(
                        (int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6)));    
            }
        });
        // Kept in a field so onDestroy can stop it.
        mLocClient = locClient;
        locClient.start();
    }

    private void parseIntent() {
        // A crop window needs both size extras and markers need both coordinate arrays; the image
        // id array is optional.
        Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_CROP_WINDOW_WIDTH_PX)
                && intent.hasExtra(EXTRA_CROP_WINDOW_HEIGHT_PX)) {
            buildCropWindow(intent);
        }
        if (intent.hasExtra(EXTRA_LATITUDES) && intent.hasExtra(EXTRA_LONGITUDES)) {
            buildStickItems(intent);
        }
    }

    private void buildCropWindow(Intent intent) {
        hasCropWindow = true;
        // Each missing size defaults to 200dp converted to pixels, for example 400 px on a screen
        // with density 2.0.
        mCropWindowWidth = intent.getIntExtra(
                EXTRA_CROP_WINDOW_WIDTH_PX,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources()
                        .getDisplayMetrics()));
        mCropWindowHeight = intent.getIntExtra(
                EXTRA_CROP_WINDOW_HEIGHT_PX,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources()
                        .getDisplayMetrics()));
        // Non-positive sizes only raise a toast showing the values; the layout params are still
        // set to them below.
        if (mCropWindowWidth <= 0 || mCropWindowHeight <= 0) {
            Toast.makeText(this,
                    "Width =" + mCropWindowWidth + ", Height=" + mCropWindowHeight, Toast.LENGTH_LONG)
                    .show();
        }

        mCropWindow = findViewById(R.id.crop_window);

        // The crop view is a hidden child of a RelativeLayout and gets the requested pixel size
        // before it is made visible.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mCropWindow
                .getLayoutParams();
        lp.width = mCropWindowWidth;
        lp.height = mCropWindowHeight;
        mCropWindow.setLayoutParams(lp);
        mCropWindow.setVisibility(View.VISIBLE);
    }

    private void buildStickItems(Intent intent) {
        // The length of the latitude array decides the number of markers; longitudes and image ids
        // are read at the same indices.
        hasStickItems = true;
        mLatitudes = intent.getDoubleArrayExtra(EXTRA_LATITUDES);
        mLongitudes = intent.getDoubleArrayExtra(EXTRA_LONGITUDES);
        if (intent.hasExtra(EXTRA_IMAGE_IDS)) {
            mImageIds = intent.getLongArrayExtra(EXTRA_IMAGE_IDS);
        } else {
            mImageIds = new long[mLatitudes.length];
        }
        mOverlayItems = new OverlayItem[mLatitudes.length];
        for (int i = 0; i < mLatitudes.length; i++) {
            // Each marker's title is its image id as text; its position is the degrees times 1E6,
            // truncated toward zero.
            mOverlayItems[i] = new OverlayItem(new GeoPoint((int) (mLatitudes[i] * 1E6),
                    (int) (mLongitudes[i] * 1E6)), String.valueOf(mImageIds[i]), "");
            // Extends the bounding box; for points (30.0, 120.0) and (31.0, 121.5) it ends as
            // latitude 30,000,000 to 31,000,000 and longitude 120,000,000 to 121,500,000.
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

        // In the example above the spans are 1,000,000 and 1,500,000; with an empty array the
        // sentinels stay in place and the spans become 180,000,000 and 360,000,000.
        mLatSpan = Math.abs(mMaxLatitude - mMinLatitude);
        mLongSpan = Math.abs(mMaxLongitude - mMinLongitude);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_editor, menu);
        mSearchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        if (mSearchView != null) {
            // Submitting from the keyboard's search action goes to onQueryTextSubmit.
            mSearchView.setSubmitButtonEnabled(false);
            mSearchView.setQueryHint(getString(R.string.map_editor_search_hint));
            mSearchView.setOnQueryTextListener(this);
            mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_FULLSCREEN);
            // On screens whose smallest width is at most 320dp, the search field is capped at
            // 300dp in pixels, for example 450 px at 240 dpi.
            if (getResources().getConfiguration().smallestScreenWidthDp <= 320) {
                int dpi = getResources().getDisplayMetrics().densityDpi;
                mSearchView.setMaxWidth((int) (300 * (dpi / 160f)));
            }
        }

        // Runs again after invalidateOptionsMenu, so the icon follows the current map type.
        if (mMapView.isSatellite())
            menu.findItem(R.id.menu_satellite).setIcon(R.drawable.action_satellite_click);

        // Cancel is shown only in crop mode; in read mode OK alone closes the screen.
        if (!hasCropWindow) {
            menu.findItem(R.id.menu_cancel).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; any other item goes to the superclass.
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.menu_ok:
                onOkClicked();
                break;
            case R.id.menu_cancel:
                onCancelClicked();
                break;
            case R.id.menu_satellite:
                onSatelliteClicked();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    public void onSatelliteClicked() {
        if (mMapView.isSatellite())
            mMapView.setSatellite(false);
        else
            mMapView.setSatellite(true);

        // Rebuilds the menu so onCreateOptionsMenu can swap the satellite icon.
        invalidateOptionsMenu();
    }

    private void onOkClicked() {
        // In read mode OK finishes without setting a result; in crop mode the activity finishes
        // later, from onScanCompleted.
        if (!hasCropWindow) {
            finish();
        } else {
            captureFullMap();
        }
    }

    private void onCancelClicked() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void captureFullMap() {
        // The request is answered asynchronously through onGetCurrentMap in the listener
        // registered in onCreate.
        mMapView.getCurrentMap();

        return;
    }// end of capture full Map                          

    @Override
    public void onScanCompleted(String path, Uri uri) {

        // Reached after the snapshot was scanned; the EXIF data uses the map center at the time
        // the scan completes.
        ExifInterface exif;
        try {
            GeoPoint geoPoint = mMapView.getMapCenter();
            // Build Latitude
            double lat = geoPoint.getLatitudeE6() / 1E6;
            double alat = Math.abs(lat);
            // Location.convert with FORMAT_SECONDS gives degrees:minutes:seconds; for 31.2304 that
            // is 31:13:49.44, and dropping the fractional seconds writes "31/1,13/1,49/1".
            String dms = Location.convert(alat, Location.FORMAT_SECONDS);
            String[] splits = dms.split(":");
            String[] secnds = (splits[2]).split("\\.");
            String seconds;
            if (secnds.length == 0) {
                seconds = splits[2];
            } else {
                seconds = secnds[0];
            }            
            
            exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, splits[0] + "/1," + splits[1]
                    + "/1," + seconds + "/1");
            // Exactly 0 degrees is written as S, and 0 degrees of longitude below is written as W.
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat > 0 ? "N" : "S");
            // The Make tag records which map type was captured.
            exif.setAttribute(ExifInterface.TAG_MAKE, mMapView.isSatellite() ? "satellite"
                    : "normal");

            // Build Longitude
            double lon = geoPoint.getLongitudeE6() / 1E6;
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
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lon > 0 ? "E" : "W");

            // If reading or writing the EXIF data throws, the tags are skipped, but the result
            // below is still delivered.
            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A null URI means the scan did not register the file, so the activity stays open and only
        // a toast is shown.
        if (uri == null) {
            // The scanner calls back on its own thread; the toast needs the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BaiduMapEditorActivity.this, "Map can not be captured", Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // Reuses the launching intent as the result, so its input extras travel back together
            // with the outputs.
            Intent intent = getIntent();
            intent.setData(uri);
            intent.putExtra(EXTRA_MAP_IMAGE_WIDTH_PX, mMapView.getWidth());
            intent.putExtra(EXTRA_MAP_IMAGE_HEIGHT_PX, mMapView.getHeight());
            if (hasCropWindow) {
                // Reports the offset of a window centered in the map, for example (1080 - 400) / 2
                // = 340 px.
                intent.putExtra(EXTRA_CROP_WINDOW_POSITION_X,
                        (mMapView.getWidth() - mCropWindowWidth) / 2);
                intent.putExtra(EXTRA_CROP_WINDOW_POSITION_Y,
                        (mMapView.getHeight() - mCropWindowHeight) / 2);
            }

            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
            int oldTop, int oldRight, int oldBottom) {
    	
        // Layout can fire before the map has a size, so zero-sized passes are ignored and the
        // listener stays registered.
        final int width = right - left;
        final int height = bottom - top;
        if (width <= 0 || height <= 0) {
            return;
        }
        // Removed on the first sized layout, so the centering and zooming below happen once; the
        // listener is only added when markers exist, so mOverlayItems is set.
        v.removeOnLayoutChangeListener(this);
        // Without a crop window the factor stays 1. With one, for a 1080x1920 map and a 400x300
        // window it is 1920 / 300 + 1 = 7, and the spans given to zoomToSpan are multiplied by
        // that.
        int factory = 1;
        final int maxMapSize = Math.max(width, height);
        if (hasCropWindow) {
            int minWindowSize = Math.min(mCropWindowWidth, mCropWindowHeight);
            if (minWindowSize > 0 && maxMapSize > minWindowSize)
                factory = maxMapSize / minWindowSize + 1;
        }
        final int mFactory = factory;
        // Wait until the final LayoutChange.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // A single point keeps the default zoom set below.
                if (mOverlayItems.length > 1)
                    mMapView.getController().zoomToSpan(Math.abs(mLatSpan) * mFactory, Math.abs(mLongSpan) * mFactory);
            }
        }, 200);

        // Centers on the middle of the bounding box, for example 30,000,000 + 1,000,000 / 2 =
        // 30,500,000 for latitude.
        mMapView.getController().animateTo(
                new GeoPoint(mMinLatitude + mLatSpan / 2, mMinLongitude
                        + mLongSpan / 2));
        
        //AMAX: if there is only one OverlayItem, set the map controller's zoomlevel as the default one.
        if(mOverlayItems.length == 1){
        	
        	mMapView.getController().setZoom(DEFAULT_ZOOM_LEVEL);
        }
    }

  
    @Override
    public boolean onQueryTextChange(String newText) {
        Log.d(TAG, "onQueryTextChange ");
        // Typing alone does not search; only submission does.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.d(TAG, "onQueryTextSubmit : " + query);
        // Kept for the "not found" messages shown by onQueryReturned and parseAddressToGeo.
        mLastQueryString = query;
 
        // The keyboard is hidden and focus cleared before the loading dialog appears.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
        mSearchView.clearFocus();
        
        
         BaiduQueryLoadingFragment dialogfragment =
         BaiduQueryLoadingFragment.newInstance(query);
         dialogfragment.show(getFragmentManager(), "query_loading");

        return false;
    }
 // get all the suggestions and handle the more result 
    private void handleMoreResult(ArrayList<MKSuggestionInfo> resultArray) {

        // The first suggestion is already shown on the map, so the "more results" link is shown
        // only when there are two or more.
        mLastQueryResults = resultArray;
        if (mLastQueryResults.size() <= 1) {
            mMoreResultText.setVisibility(View.INVISIBLE);
        } else {
            mMoreResultText.setVisibility(View.VISIBLE);
        }

    }

    
    @Override
    public void onAddressClicked(MKSuggestionInfo info) {
        // Geocodes the chosen suggestion in the same way as the first result in onQueryReturned:
        // district and key joined with no separator, searched within the city.
        parseAddressToGeo((info.district) + (info.key), info.city);
    }

    /**
     * Converts an Address in degrees to a GeoPoint in microdegrees, truncating toward zero.
     */
    public static GeoPoint covertAddressToGeoPoint(Address address) {
        return new GeoPoint((int) (address.getLatitude() * 1E6),
                (int) (address.getLongitude() * 1E6));
    }

    // A bundle will be passed out, while this activity is unexpectedly kill.
    // For example: configuration changed
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Zoom is saved as a float and cast back to an int in onCreate; mFirstTimeLaunch is
        // already false here, so a recreated activity restores the zoom instead of re-centering.
        if (outState != null) {
            outState.putString(KEY_STATE_LAST_QUERY_STRING, mLastQueryString);
            outState.putBoolean(KEY_STATE_FIRST_TIME_LAUNCH, mFirstTimeLaunch);
            outState.putFloat(KEY_STATE_LAST_ZOOM_LEVEL, mMapView.getZoomLevel());
        }
        // The map view saves its own state into the same bundle.
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The map view restores its own state from the bundle it wrote in onSaveInstanceState.
        mMapView.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onQueryCanceled() {
    }

    public void parseAddressToGeo(String key, String city) {
        // Each call creates a new MKSearch; geocode returns at once, and the answer arrives in
        // onGetAddrResult.
        MKSearch mkSearch = new MKSearch();

        mkSearch.init(mBMapManager, new MKSearchListener() {

            @Override
            public void onGetPoiResult(MKPoiResult result, int type, int error) {
            }

            @Override
            public void onGetTransitRouteResult(MKTransitRouteResult result, int error) {
            }

            @Override
            public void onGetSuggestionResult(MKSuggestionResult res, int error) {
            }

            @Override
            public void onGetShareUrlResult(MKShareUrlResult result, int type, int error) {
            }

            @Override
            public void onGetPoiDetailSearchResult(int type, int error) {
            }

            @Override
            public void onGetWalkingRouteResult(MKWalkingRouteResult result, int error) {
            }

            @Override
            public void onGetDrivingRouteResult(MKDrivingRouteResult result, int error) {
            }

            @Override
            public void onGetBusDetailResult(MKBusLineResult result, int error) {
            }
            
            // Geocoding result: address -> coordinate
            @Override
            public void onGetAddrResult(MKAddrInfo result, int error) {
                // Any non-zero error only shows the "not found" toast with the last query, and the
                // map is left unchanged.
                if (error != 0) {
                    Toast.makeText(BaiduMapEditorActivity.this, getString(R.string.map_editor_search_not_found, mLastQueryString),
                                   Toast.LENGTH_LONG).show();
                    return;
                }
             
                // Zoom in the map, and make the map center the search point.
                mMapView.getController().setZoom(DEFAULT_ZOOM_LEVEL);
                mMapView.getController().animateTo(result.geoPt);
                // Clearing the overlays removes every earlier pin, including markers passed in the
                // intent, so only the found point is shown.
                mMapView.getOverlays().clear();
                // Builds a one-point intent so buildStickItems can be reused; mOverlayItems then
                // holds just the found point.
                Intent stickIntent = new Intent();
                stickIntent.putExtra(EXTRA_LATITUDES, new double[]{result.geoPt.getLatitudeE6()/1E6});
                stickIntent.putExtra(EXTRA_LONGITUDES, new double[]{result.geoPt.getLongitudeE6()/1E6});
                buildStickItems(stickIntent);
                BaiduStickOverlay overlay = new BaiduStickOverlay(getResources()
                        .getDrawable(R.drawable.map_editor_stick), // The marker in the App.
                    BaiduMapEditorActivity.this, mMapView);
                for (int i = 0; i < mOverlayItems.length; i++) {
                    overlay.addItem(mOverlayItems[i]);
                }
                mMapView.getOverlays().add(overlay);
                mMapView.refresh();
            }
        });

        mkSearch.geocode(key, city);

    }

    @Override
    public void onQueryReturned(List<MKSuggestionInfo> resultList) {

        // A null list means the query returned nothing, and only the "not found" toast is shown.
        if (resultList != null) {

            Log.d(TAG, "onQueryReturned  result size = " + resultList.size());

            ArrayList<MKSuggestionInfo> enoughInfoList = new ArrayList<MKSuggestionInfo>();

            for (int i = 0; i < resultList.size(); i++) {

                // String.matches("") is true only for an empty string, so suggestions missing a
                // city, key or district are dropped.
                if (resultList.get(i).city.matches("") || resultList.get(i).key.matches("")
                        || resultList.get(i).district.matches("")) {

                } else {

                    enoughInfoList.add(resultList.get(i));

                }
            }

            if (enoughInfoList.size() < 1) {

                Toast.makeText(BaiduMapEditorActivity.this, getString(R.string.map_editor_search_not_found, mLastQueryString),
                        Toast.LENGTH_LONG).show();

            } else {

                // The first usable suggestion is geocoded at once; the full filtered list feeds
                // the "more results" link.
                parseAddressToGeo((enoughInfoList.get(0).district) + (enoughInfoList.get(0).key),
                        enoughInfoList.get(0).city);
                handleMoreResult(enoughInfoList);
            }

        } else {

            Toast.makeText(BaiduMapEditorActivity.this, getString(R.string.map_editor_search_not_found, mLastQueryString),
                    Toast.LENGTH_LONG).show();

        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 selects the normal map and position 1 the satellite map; any other position
        // is ignored.
        switch (position) {
            case 0:
                mMapView.setSatellite(false);
                break;
            case 1:
                mMapView.setSatellite(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard and clears the search focus, so the keyboard is not left open while
        // the activity is in the background.
        if (mSearchView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            mSearchView.clearFocus();
        }
        mMapView.onPause();
        
    }
    
    public BMapManager  getBaiduMapManager(){ 
    	// Returns the shared manager, which is null until an instance has run initEngineManager.
    	return mBMapManager;
    }
    
}
