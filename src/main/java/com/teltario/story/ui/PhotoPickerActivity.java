/*
 * Lets the user pick images from the device media store and returns their ids and orientations to
 * the caller, plus cover matrix values when preview mode is on. onCreate reads the intent options,
 * builds the shared selection list with its limit, sizes two bitmap caches and, on first creation
 * only, adds either a folder grid or a detail fragment for a caller-supplied image list. Fragments
 * reach the selection list, caches and cover map through the public getters. Each selection change
 * comes back through onDataSetChanged, which updates the finish item, the limit toast and the
 * per-folder counts pushed to registered listeners. A loader fills the folder cover map and pushes
 * it to cover listeners.
 */
package com.teltario.story.ui;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.story.R;
import com.teltario.story.cache.LruCacheBitmap;
import com.teltario.story.photopicker.DataSetListener;
import com.teltario.story.photopicker.FolderCoverMapLoader;
import com.teltario.story.photopicker.FolderDetailFragment;
import com.teltario.story.photopicker.FolderItem;
import com.teltario.story.photopicker.FolderListCallbacks;
import com.teltario.story.photopicker.FolderListFragment;
import com.teltario.story.photopicker.FolderListGridViewFragment;
import com.teltario.story.photopicker.ImageItem;
import com.teltario.story.photopicker.PhotoSelectedArrayList;
import com.teltario.story.photopicker.PhotoSelectedFragment;
import com.teltario.story.photopicker.PhotoSelectedList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Receives folder clicks through FolderListCallbacks and selection changes through
 * DataSetListener, and so joins the fragments to the shared selection state.
 */
public class PhotoPickerActivity extends FragmentActivity implements
        FolderListCallbacks, DataSetListener {

    /**
     * The map passed in goes from bucket id to the number of selected images in that bucket, plus
     * the overall total under the "ALL_FOLDER_ID_STRING" key.
     */
    public interface FolderSelectedCountChangeListener {
        public void onFolderSelectedCountChanged(Map<String, Integer> map);
    }

    /**
     * Called after each loader delivery with the map from bucket id to that folder's cover image.
     */
    public interface FolderCoverChangeListener {
        public void onFolderCoverChanged(Map<String, ImageItem> coverMap);
    }

    /**
     * The last column defines mixdate: when datetaken is -1 it uses date_added*1000, which turns
     * MediaStore's seconds into milliseconds so it can sort beside datetaken.
     */
    public static final String[] DEFAULT_IMAGE_PROJECTION = new String[] {
            MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATE_TAKEN,
            "case when datetaken = -1 then date_added*1000 else datetaken end as mixdate"
    };


     /**
      * Sorts newest first on the mixdate alias, so it only works with a projection that defines
      * that column.
      */
     public static final String DEFAULT_IMAGE_SORT_ORDER = "mixdate DESC";

    // Request Extra_in (Key : String, Value : Any)
    public static final String EXTRA_LIMIT = "extra_limit";
    /**
     * A long[] of media ids; when present, initFragments shows these images directly instead of
     * the folder grid.
     */
    public static final String EXTRA_CUSTOM_IMAGE_LIST = "extra_custom_image_list";
    /**
     * Optional array parallel to the custom id list; if it or the bucket id array is missing,
     * parseIntent queries the media store for both.
     */
    public static final String EXTRA_CUSTOM_IMAGE_ORIENTATION_LIST = "extra_custom_image_orientation_list";
    public static final String EXTRA_CUSTOM_IMAGE_BUCKET_ID_LIST = "extra_custom_image_bucket_id_list";
    public static final String EXTRA_CUSTOM_TITLE = "extra_custom_title";
    public static final String EXTRA_SHOW_SELECTED_AREA = "extra_show_selected_area";
    public static final String EXTRA_SHOW_CANCEL = "extra_show_cancel";
    public static final String EXTRA_SHOW_PREVIEW = "extra_show_preview";
    // used in adjust cover scene
    public static final String EXTRA_ADJUST_COVER_TITLE = "story_name";
    /**
     * Read with getStringExtra, so the caller must send the page count as a String.
     */
    public static final String EXTRA_ADJUST_COVER_TOTAL_PAGES = "page_number";

    // Result Extra_out (Key : String)
    public static final String EXTRA_SELECTED_IMAGE_IDS = "extra_selected_image_ids";
    /**
     * Parallel to the id array; as input it may be absent, and then every preselected image gets
     * orientation 0.
     */
    public static final String EXTRA_SELECTED_IMAGE_ORIENTATIONS = "extra_selected_image_orientations";
    /**
     * As input, a float array forwarded to the detail fragment; as output, ten floats, the nine
     * matrix values followed by the story item width.
     */
    public static final String EXTRA_COVER_MATRIX_VALUES = "extra_cover_matrix_value";


    private static final String TAG = "PhotoPickerActivity";
    public static final boolean DEBUG = true;

    /**
     * Passed unchanged to the selection list constructor when no limit extra is given.
     */
    private static final int DEFAULT_LIMIT = -1;

    private static final boolean DEFAULT_SHOW_PREVIEW = false;
    private static final boolean DEFAULT_SHOW_SELECTED_AREA = true;
    private static final boolean DEFAULT_SHOW_CANCEL = false;

    /**
     * The three saved-state keys hold parallel arrays: index i of each describes the same selected
     * image.
     */
    private static final String KEY_CHECKED_IMAGE_IDS = "key_checked_image_ids";
    private static final String KEY_CHECKED_IMAGE_ORIENTATIONS = "key_checked_image_orientations";
    private static final String KEY_CHECKED_IMAGE_BUCKET_IDS = "key_checked_image_bucket_ids";

    private MenuItem mFinishMenuItem;
    private MenuItem mCancelMenuItem;
    private Toast mUpToLimitToast;
    /**
     * Shared by every fragment through getPhotoSelectedList; this activity listens to it for
     * changes.
     */
    private PhotoSelectedList<ImageItem> mPhotoSelectedList;
    /**
     * Bitmaps keyed by image id; the folder cache gets an eighth and the detail cache a quarter of
     * the memory class.
     */
    private LruCache<Long, Bitmap> mFolderCache;
    private LruCache<Long, Bitmap> mDetailCache;
    /**
     * Supplied through setCoverMatrix, and only used when finishing in preview mode.
     */
    private Matrix mCoverMatrix = null;

    public LruCache<Long, Bitmap> getFolderLruCache() {
        return mFolderCache;
    }

    public LruCache<Long, Bitmap> getDetailLruCache() {
        return mDetailCache;
    }

    public PhotoSelectedList<ImageItem> getPhotoSelectedList() {
        return mPhotoSelectedList;
    }

    public Map<String, ImageItem> getFolderCoverMap() {
        return mFolderCoverMap;
    }

    private int mLimit = DEFAULT_LIMIT;
    private long[] mCustomImageList;
    private int[] mCustomImageOrientationList;
    private String[] mCustomImageBucketIdList;
    private String mCustomTitle;
    private boolean mShowSelectedArea = DEFAULT_SHOW_SELECTED_AREA;
    private boolean mShowPreview = DEFAULT_SHOW_PREVIEW;
    private boolean mShowCancel = DEFAULT_SHOW_CANCEL;
    private View mPhotoSelectContainer;

    /**
     * Filled only by the loader callback and handed to listeners as the same object, so they see
     * its contents change.
     */
    final Map<String, ImageItem> mFolderCoverMap = new HashMap<String, ImageItem>();
    /**
     * Rebuilt from scratch on every selection change.
     */
    final Map<String, Integer> mFolderSelectedCountMap = new HashMap<String, Integer>();

    /**
     * Media mount broadcasts carry a file: data URI, so the filter in onCreate needs the "file"
     * scheme to match them. The receiver is unregistered in onDestroy.
     */
    private BroadcastReceiver sdcardReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
                //finish PhotoPicker when the sdcard is mounted or unmounted
                finish();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_picker_activity);
        mPhotoSelectContainer = findViewById(R.id.photo_selected_container);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addDataScheme("file");
        registerReceiver(sdcardReceiver, intentFilter);
        // Must run before the visibility checks below, which read the flags it sets.
        parseIntent(getIntent());

        if(!mShowSelectedArea){
            mPhotoSelectContainer.setVisibility(View.GONE);
        }

        // Preview mode hides the normal background, shows the story title and page count, and pads
        // the detail container around a cover overlay.
        if(mShowPreview) {
            findViewById(R.id.photo_picker_background).setVisibility(View.INVISIBLE);
            TextView story = (TextView)findViewById(android.R.id.text1);
            TextView page = (TextView)findViewById(R.id.page_text1);
            story.setText(getIntent().getStringExtra(EXTRA_ADJUST_COVER_TITLE));
            page.setText(getIntent().getStringExtra(EXTRA_ADJUST_COVER_TOTAL_PAGES));
            // The cover frame background follows the current screen orientation.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                findViewById(R.id.photo_picker_gridview_container).setBackgroundResource(R.drawable.l_change_cover_bg);
            } else {
                findViewById(R.id.photo_picker_gridview_container).setBackgroundResource(R.drawable.p_change_cover_bg);
            }

            int left = getResources().getDimensionPixelSize(R.dimen.gridview_container_padding_left);
            int top = getResources().getDimensionPixelSize(R.dimen.gridview_container_padding_top);
            int right = getResources().getDimensionPixelSize(R.dimen.gridview_container_padding_right);
            int bottom = getResources().getDimensionPixelSize(R.dimen.gridview_container_padding_bottom);

            findViewById(R.id.folder_detail_container).setPadding(left , top, right, bottom);

            // add preview cover
            findViewById(R.id.preview_cover).setVisibility(View.VISIBLE);
        }

        // Handle saved instance, if any, and reset PhotoPicker
        mPhotoSelectedList = new PhotoSelectedArrayList<ImageItem>(mLimit);

        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        int memClass = activityManager.getMemoryClass();
        // getMemoryClass returns megabytes, so with a memory class of 64 the folder cache gets
        // 8,388,608 and the detail cache 16,777,216.
        int cacheSizeFolder = 1024 * 1024 * memClass / 8;
        int cacheSizeFolderDetail = 1024 * 1024 * memClass / 4;

        mFolderCache = new LruCacheBitmap(cacheSizeFolder);
        mDetailCache = new LruCacheBitmap(cacheSizeFolderDetail);

        // Only on first creation: after recreation the fragment manager restores the fragments and
        // onRestoreInstanceState refills the selection.
        if (savedInstanceState == null) {
            if (getIntent().hasExtra(EXTRA_SELECTED_IMAGE_IDS)) {
                long[] preSelected = getIntent().getLongArrayExtra(EXTRA_SELECTED_IMAGE_IDS);
                int[] orientations = getIntent().getIntArrayExtra(EXTRA_SELECTED_IMAGE_ORIENTATIONS);
                // Preselected items are tagged with the all-folder key, so they count only toward
                // the overall total and not toward any real bucket.
                for (int i = 0; i < preSelected.length; i++) {
                    mPhotoSelectedList.add(new ImageItem(preSelected[i], orientations == null ? 0 : orientations[i], "ALL_FOLDER_ID_STRING"));
                }
            }

            initFragments();
        }

        // Created once so that repeated limit hits reuse one toast.
        mUpToLimitToast = Toast.makeText(this, R.string.photo_picker_up_to_limit, Toast.LENGTH_LONG);
        // Registered after the preselected items are added, so those adds do not reach
        // onDataSetChanged. Items restored later in onRestoreInstanceState are added while it is
        // registered.
        mPhotoSelectedList.addDataSetListener(this);
        // Loader id 0. initLoader reuses an existing loader after recreation and redelivers its
        // last map.
        getSupportLoaderManager().initLoader(0,null, mFoldersCoverCallback);
    }

    /**
     * Copies intent options into fields and, for a custom id list, makes sure the orientation and
     * bucket id arrays exist and have the same length.
     */
    private void parseIntent(Intent intent) {
        mLimit = intent.getIntExtra(EXTRA_LIMIT, DEFAULT_LIMIT);

        mCustomImageList = intent.getLongArrayExtra(EXTRA_CUSTOM_IMAGE_LIST);
        mCustomImageOrientationList = intent.getIntArrayExtra(EXTRA_CUSTOM_IMAGE_ORIENTATION_LIST);
        mCustomImageBucketIdList = intent.getStringArrayExtra(EXTRA_CUSTOM_IMAGE_BUCKET_ID_LIST);
        // The query runs when either parallel array is missing, and it then rebuilds both arrays,
        // replacing any one the caller did supply.
        if (mCustomImageList != null && (mCustomImageOrientationList == null || mCustomImageBucketIdList == null)) {
            // For ids {5, 9} this yields "(5,9)", giving the selection "_id IN (5,9)".
            String ids = buildImageIdsWhereString(mCustomImageList);
            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.BUCKET_ID},
                    MediaStore.Images.Media._ID + " IN " + ids, null, null);
            HashMap<Long, ImageItem> mIdOrientationMap = new HashMap<Long, ImageItem>();
            // Results are keyed by id because the query returns rows in its own order, while the
            // arrays must follow the caller's id order.
            while (cursor.moveToNext()) {
                mIdOrientationMap.put(cursor.getLong(0), new ImageItem(cursor.getLong(0), cursor.getInt(1), cursor.getString(2)));
            }
            cursor.close();
            mCustomImageOrientationList = new int[mCustomImageList.length];
            mCustomImageBucketIdList = new String[mCustomImageList.length];
            // Ids the media store did not return get orientation 0 and the all-folder key.
            for (int i = 0; i < mCustomImageList.length; i++) {
                ImageItem imageItem = mIdOrientationMap.get(mCustomImageList[i]);
                if (imageItem != null) {
                    mCustomImageOrientationList[i] = imageItem.getOrientation();
                    mCustomImageBucketIdList[i] = imageItem.getBucketId();
                } else {
                    // image not found in the media store
                    mCustomImageOrientationList[i] = 0;
                    mCustomImageBucketIdList[i] = "ALL_FOLDER_ID_STRING";
                }

            }
        }
        mCustomTitle = intent.getStringExtra(EXTRA_CUSTOM_TITLE);
        mShowSelectedArea = intent.getBooleanExtra(EXTRA_SHOW_SELECTED_AREA, DEFAULT_SHOW_SELECTED_AREA);
        mShowCancel = getIntent().getBooleanExtra(EXTRA_SHOW_CANCEL, DEFAULT_SHOW_CANCEL);
        mShowPreview = getIntent().getBooleanExtra(EXTRA_SHOW_PREVIEW, DEFAULT_SHOW_PREVIEW);
    }

    /**
     * Joins the ids with commas inside parentheses; an empty array gives "()".
     */
    private static String buildImageIdsWhereString(long[] ids) {
        StringBuilder whereBuilder = new StringBuilder();
        whereBuilder.append("(");
        for (int i = 0; i < ids.length; i++) {
            whereBuilder.append(ids[i]);
            if (i < ids.length - 1) {
                whereBuilder.append(",");
            }
        }
        whereBuilder.append(")");
        return whereBuilder.toString();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches from the selection list and drops the receiver registered in onCreate.
        mPhotoSelectedList.removeDataSetListener(this);
        unregisterReceiver(sdcardReceiver);
    }

    private void initFragments() {
        // With no custom list the user browses folders first; otherwise the detail fragment shows
        // the caller's images at once.
        if (mCustomImageList == null) {
            FolderListFragment folderFragment = new FolderListGridViewFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.folder_detail_container, folderFragment).commit();
        } else {
            Bundle args = new Bundle();
            args.putLongArray("arg_custom_image_list", mCustomImageList);
            args.putIntArray("arg_custom_image_orientation_list", mCustomImageOrientationList);
            args.putStringArray("arg_custom_image_bucket_id_list", mCustomImageBucketIdList);
            args.putString("arg_folder_name", mCustomTitle);
            // 2: multi select, 1: single select
            args.putInt("arg_select_mode", mShowSelectedArea
                    || mPhotoSelectedList.getLimit() != 1 ? 2
                    : 1);
            // Passes the caller's starting cover matrix on to the detail fragment under the same
            // key.
            if(getIntent().hasExtra(EXTRA_COVER_MATRIX_VALUES)){
                args.putFloatArray(EXTRA_COVER_MATRIX_VALUES,
                        getIntent().getFloatArrayExtra(EXTRA_COVER_MATRIX_VALUES));
            }

            FolderDetailFragment detailFragment = new FolderDetailFragment();
            detailFragment.setArguments(args);

            getSupportFragmentManager().beginTransaction().add(R.id.folder_detail_container, detailFragment).commit();
        }

        // The selected-photos strip is added only when onCreate left its container visible.
        if (mPhotoSelectContainer.getVisibility() == View.VISIBLE) {
            PhotoSelectedFragment selectedfragment = new PhotoSelectedFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.photo_selected_container, selectedfragment).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the selection as three parallel arrays in iteration order.
        long[] checkedImageIds = new long[mPhotoSelectedList.size()];
        int[] checkedImageOrientations = new int[mPhotoSelectedList.size()];
        String[] checkedImageBucketIds = new String[mPhotoSelectedList.size()];

        Iterator<ImageItem> iterator = mPhotoSelectedList.iterator();
        int index = 0;
        while (iterator.hasNext()) {
            ImageItem item = iterator.next();
            checkedImageIds[index] = item.getId();
            checkedImageOrientations[index] = item.getOrientation();
            checkedImageBucketIds[index] = item.getBucketId();
            index++;
        }
        outState.putLongArray(KEY_CHECKED_IMAGE_IDS, checkedImageIds);
        outState.putIntArray(KEY_CHECKED_IMAGE_ORIENTATIONS, checkedImageOrientations);
        outState.putStringArray(KEY_CHECKED_IMAGE_BUCKET_IDS, checkedImageBucketIds);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Rebuilds ImageItems from the parallel arrays saved by onSaveInstanceState and adds them
        // to the list created in onCreate.
        long[] checkedImageIds = savedInstanceState.getLongArray(KEY_CHECKED_IMAGE_IDS);
        int[] checkedImageOrientations = savedInstanceState.getIntArray(KEY_CHECKED_IMAGE_ORIENTATIONS);
        String[] checkedImageBucketIds = savedInstanceState.getStringArray(KEY_CHECKED_IMAGE_BUCKET_IDS);
        ArrayList<ImageItem> list = new ArrayList<ImageItem>();
        for (int i = 0; i < checkedImageIds.length; i++) {
            list.add(new ImageItem(checkedImageIds[i], checkedImageOrientations[i], checkedImageBucketIds[i]));
        }
        mPhotoSelectedList.addAll(list);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photo_picker, menu);
        // Kept so selection changes can later enable or disable it through updateFinishMenuItem.
        mFinishMenuItem = menu.findItem(R.id.menu_finish);
        updateFinishMenuItem();

        mCancelMenuItem = menu.findItem(R.id.menu_cancel);
        if (!mShowCancel) {
            mCancelMenuItem.setVisible(false);
        }

        updateFinishMenuItem();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Finish is enabled only when at least one image is selected. Before the menu exists the field
     * is null and nothing happens.
     */
    private void updateFinishMenuItem() {
        if (mFinishMenuItem != null) {
            if (mPhotoSelectedList.size() < 1) {
                mFinishMenuItem.setEnabled(false);
            } else {
                mFinishMenuItem.setEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(DEBUG) Log.d(TAG, "onOptionsItemSelected");

        switch (item.getItemId()) {
            // The home button behaves like back, which pops a folder detail off the back stack if
            // there is one.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            // Result arrays follow the selection list order, with index i of each describing the
            // same image.
            case R.id.menu_finish:
                // return photoIdList & photoOrientationList
                long[] selectImageIds = new long[mPhotoSelectedList.size()];
                int[] selectImageOrientations = new int[selectImageIds.length];
                for (int i = 0; i < selectImageIds.length; i++) {
                    ImageItem imageItem = mPhotoSelectedList.get(i);
                    selectImageIds[i] = imageItem.getId();
                    selectImageOrientations[i] = imageItem.getOrientation();
                }
                Intent intent = new Intent();
                intent.putExtra(EXTRA_SELECTED_IMAGE_IDS, selectImageIds);
                intent.putExtra(EXTRA_SELECTED_IMAGE_ORIENTATIONS, selectImageOrientations);

                if(mShowPreview) {
                    // Slots 0 to 8 take the 3x3 matrix values from getValues and slot 9 carries
                    // the story item width.
                    float cover_matrix_values[] = new float[10];
                    int storyItemWidth = getResources().getDimensionPixelSize(R.dimen.story_list_item_image_width);
                    int viewWidth = getResources().getDimensionPixelSize(R.dimen.photo_picker_adjust_cover_widthandheigh);
                    // For example, a story width of 200 px and an adjust view of 400 px give 0.5,
                    // so the matrix is rescaled from the adjust view to the story item size.
                    float tempScale = (float)storyItemWidth/(float)viewWidth;
                    // postScale changes the same Matrix object passed to setCoverMatrix, so that
                    // caller's matrix is scaled too.
                    mCoverMatrix.postScale(tempScale,tempScale);
                    mCoverMatrix.getValues(cover_matrix_values);
                    cover_matrix_values[9] = storyItemWidth;
                    // This literal key is the same string as EXTRA_COVER_MATRIX_VALUES.
                    intent.putExtra("extra_cover_matrix_value",cover_matrix_values);
                }
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                // Items not handled here go to the superclass; handled ones fall through to return
                // true.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onFolderListItemClicked(AdapterView<?> parent, View view, int position, long id) {
        // Opens the clicked bucket in a detail fragment, using the same select-mode rule as
        // initFragments.
        FolderItem folderItem = (FolderItem) parent.getItemAtPosition(position);

        Bundle args = new Bundle();
        args.putString("arg_folder_id", folderItem.getBucketId());
        args.putString("arg_folder_name", folderItem.getBucketDisplayName());
        // 2: multi select, 1: single select
        args.putInt("arg_select_mode", mShowSelectedArea
                || mPhotoSelectedList.getLimit() != 1 ? 2
                : 1);

        FolderDetailFragment detailFragment = new FolderDetailFragment();
        detailFragment.setArguments(args);

        // Added to the back stack so back returns to the folder grid instead of finishing.
        getSupportFragmentManager().beginTransaction().addToBackStack(null)
                .replace(R.id.folder_detail_container, detailFragment).commit();
    }

    @Override
    public void onDataSetChanged() {
        updateFinishMenuItem();
        // Shows the toast when the selection size equals the limit. Since a size is never
        // negative, the default limit of -1 never triggers it.
        if (mShowSelectedArea && mPhotoSelectedList.size() == mPhotoSelectedList.getLimit()) {
            mUpToLimitToast.show();
        }
        updateFolderSelectedCountMap();
    }

    /**
     * For selected items in buckets A, A and B this builds {A:2, B:1} and then adds
     * ALL_FOLDER_ID_STRING:3.
     */
    private void updateFolderSelectedCountMap() {
        mFolderSelectedCountMap.clear();
        for (int i = 0; i < mPhotoSelectedList.size(); i++) {
            ImageItem item = mPhotoSelectedList.get(i);
            Integer count = mFolderSelectedCountMap.get(item.getBucketId());
            if (count == null) {
                mFolderSelectedCountMap.put(item.getBucketId(), 1);
            } else {
                mFolderSelectedCountMap.put(item.getBucketId(), count + 1);
            }
        }
        int allFolderCount = 0;
        for (Integer i : mFolderSelectedCountMap.values()) {
            allFolderCount += i.intValue();
        }
        // Stores the total under the all-folder key, replacing any count of items tagged with that
        // key, which the sum already includes.
        mFolderSelectedCountMap.put("ALL_FOLDER_ID_STRING", allFolderCount);
        notifyFolderSelectedCountChanged();
    }

    /**
     * Both lists ignore duplicate adds and notify listeners in the order they were added.
     */
    private final List<FolderSelectedCountChangeListener> mFolderSelectedCountChangeListenerList = new ArrayList<FolderSelectedCountChangeListener>();
    private final List<FolderCoverChangeListener> mFolderCoverChangeListenerList = new ArrayList<FolderCoverChangeListener>();

    /**
     * Add one listener listen to the callback.
     *
     * @param listener The listener.
     */
    public void addFolderSelectedCountChangeListener(FolderSelectedCountChangeListener listener) {
        if (!mFolderSelectedCountChangeListenerList.contains(listener)) {
            mFolderSelectedCountChangeListenerList.add(listener);
        }
    }

    /**
     * Remove one listener from the callback.
     *
     * @param listener The listener.
     */
    public void removeFolderSelectedCountChangeListener(FolderSelectedCountChangeListener listener) {
        mFolderSelectedCountChangeListenerList.remove(listener);
    }

    /**
     * Every listener gets the live map, which is cleared and refilled on the next selection
     * change.
     */
    private void notifyFolderSelectedCountChanged() {
        for (int i = 0; i < mFolderSelectedCountChangeListenerList.size(); i++) {
            mFolderSelectedCountChangeListenerList.get(i).onFolderSelectedCountChanged(mFolderSelectedCountMap);
        }
    }

    public void addFolderCoverChangeListener(FolderCoverChangeListener listener){
        if(!mFolderCoverChangeListenerList.contains(listener)){
            mFolderCoverChangeListenerList.add(listener);
        }
    }

    public void removeFolderCoverChangeListener(FolderCoverChangeListener listener){
        mFolderCoverChangeListenerList.remove(listener);
    }

    private void notifyFolderCoverLoaderFinished(){
        for (int i = 0; i < mFolderCoverChangeListenerList.size(); i++) {
            mFolderCoverChangeListenerList.get(i).onFolderCoverChanged(mFolderCoverMap);
        }
    }

    /**
     * Drives FolderCoverMapLoader and copies each delivered map into mFolderCoverMap.
     */
    private LoaderManager.LoaderCallbacks<Map<String,ImageItem>> mFoldersCoverCallback = new LoaderManager.LoaderCallbacks<Map<String, ImageItem>>() {
        @Override
        public Loader<Map<String, ImageItem>> onCreateLoader(int id, Bundle args) {
            if(DEBUG)Log.d(TAG,"onCreateLoader id=" + id);
            FolderCoverMapLoader l = new FolderCoverMapLoader(PhotoPickerActivity.this);
            // Content changes are redelivered at most once every 5000 ms.
            l.setUpdateThrottle(5000);
            return l;
        }

        @Override
        public void onLoadFinished(Loader<Map<String, ImageItem>> loader, Map<String, ImageItem> data) {
            if(DEBUG)Log.d(TAG,"onLoadFinished id=" + loader.getId() + ", count=" + data.size());
            // Replaces the contents in place, so references from getFolderCoverMap stay current.
            mFolderCoverMap.clear();
            mFolderCoverMap.putAll(data);
            notifyFolderCoverLoaderFinished();
        }

        @Override
        public void onLoaderReset(Loader<Map<String, ImageItem>> loader) {
            if(DEBUG)Log.d(TAG,"onLoaderReset id=" + loader.getId());
        }
    };

    /**
     * Stores the reference without copying; the finish action later scales this same object.
     */
    public void setCoverMatrix(Matrix matrix){
        mCoverMatrix = matrix;
    }

    /**
     * Lets fragments ask whether the cover-preview mode set from the intent is active.
     */
    public boolean showPreview() {
        return mShowPreview;
    }
}
