/*
 * Shows a swipeable full-screen preview of photos, lets the user toggle which are selected, and
 * returns the selection when Back is pressed. Pages come from one of two sources. In folder mode a
 * MediaStore query runs through a cursor loader and its cursor is swapped into PreviewPageAdapter.
 * Otherwise the pages are built from the image id arrays in the launch intent. The starting page
 * and any earlier selection arrive as intent extras, and the selection lives in mSelectedList. It
 * changes only through addSelectedId and delSelectedId, which notify registered listeners, and is
 * flattened into parallel id, orientation and bucket arrays for saved state and for the result.
 */
package com.teltario.story.ui;

import android.app.ActivityManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.Toast;

import com.teltario.story.R;
import com.teltario.story.cache.LruCacheBitmap;
import com.teltario.story.photopicker.CustomViewPager;
import com.teltario.story.photopicker.ImageItem;
import com.teltario.story.photopicker.PreviewPageAdapter;

import java.util.ArrayList;

public class PreviewActivity extends FragmentActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, CustomViewPager.OnPageChangeListener {

    private static final String TAG = "PreviewActivity";

    private static final boolean DEBUG = false;

    /**
     * The image arrays are parallel by index, as are the EXTRA_SELECTED_* arrays; the selected
     * keys carry the starting selection in and the final selection back out in the result intent.
     */
    public static final String EXTRA_FOLDER_ID = "extra_folder_id";
    public static final String EXTRA_IMAGE_IDS = "extra_image_ids";
    public static final String EXTRA_IMAGE_ORIENTATIONS = "extra_image_orientations";
    public static final String EXTRA_IMAGE_BUCKET_IDS = "extra_image_bucket_ids";
    public static final String EXTRA_SELECT_LIMIT = "extra_select_limit";
    public static final String EXTRA_CURRENT_POSITION = "extra_current_POSITION";
    public static final String EXTRA_SELECTED_IDS = "extra_selected_ids";
    public static final String EXTRA_SELECTED_ORIENTATIONS = "extra_selected_orientations";
    public static final String EXTRA_SELECTED_BUCKET_IDS = "extra_selected_bucket_ids";

    /**
     * Bundle keys for the selection saved across recreation; onCreate prefers these over the
     * intent extras.
     */
    private static final String KEY_STATE_IMAGE_ID_LIST = "key_state_image_id_list";
    private static final String KEY_STATE_IMAGE_ORIENTATION_LIST = "key_state_image_orientation_list";
    private static final String KEY_STATE_IMAGE_BUCKET_ID_LIST = "key_state_image_bucket_id_list";

    /**
     * Value of mSelectLimit meaning no cap; it is also the default when the intent gives no limit.
     */
    public static final int UNLIMITED = -1;

    private CustomViewPager mViewPager;
    private View mToLeft;
    private View mToRight;
    private PreviewPageAdapter mAdapter;

    private String mFolderId;
    private long[] mImageIds;
    private int[] mImageOrientations;
    /**
     * Built from the intent arrays only when image ids were passed; in folder mode it stays null
     * and the pages come from the cursor.
     */
    private ArrayList<ImageItem> mImageList;
    private String[] mImageBucketIds;

    private int mSelectLimit;
    private long[] mSelectedIds;
    private int[] mSelectedOrientations;
    /**
     * Current selection in the order items were added; saved state, listener events and the result
     * are all derived from it.
     */
    private ArrayList<ImageItem> mSelectedList;
    private String[] mSelectedBucketIds;

    /**
     * Index 0 is the normal placeholder and index 1 the broken-image placeholder, both decoded
     * once in onCreate.
     */
    private Bitmap[] mDefaultBitmaps;
    private LruCache<Long, Bitmap> mPreviewCache;

    private Toast mUpToLimitToast;

    /**
     * Page to open, taken from the intent and applied again after each cursor load.
     */
    private int mCurrentPosition;

    private final ArrayList<PreviewSelectionChangeListener> mSelectionChangeListenerList = new ArrayList<>();

    /**
     * A listener already in the list is not added again, so each one gets a single callback per
     * change.
     */
    public void addSelectionChangeListener(PreviewSelectionChangeListener l) {
        if (!mSelectionChangeListenerList.contains(l)) {
            mSelectionChangeListenerList.add(l);
        }
    }

    public void removeSelectionChangeListener(PreviewSelectionChangeListener l) {
        mSelectionChangeListenerList.remove(l);
    }

    /**
     * Called after each add to or removal from the selection, in registration order.
     */
    private void notifySelectionChanged(boolean isSelected, long imageId) {
        for (PreviewSelectionChangeListener l : mSelectionChangeListenerList) {
            l.onSelectionChanged(isSelected, imageId);
        }
    }

    public interface PreviewSelectionChangeListener {
        void onSelectionChanged(boolean isSelected, long imageId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_picker_preview);

        int memClass = ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).getMemoryClass();
        // The memory class is in megabytes, so this passes a quarter of it in bytes: a memory
        // class of 64 gives 1048576 * 64 / 4 = 16777216.
        int cacheSize = (1024 * 1024) * memClass / 4; // Get Max available VM memory, exceeding this amount will throw an OutOfMemory exception.
        mPreviewCache = new LruCacheBitmap(cacheSize);

        mViewPager = (CustomViewPager) findViewById(R.id.view_pager);

        mToLeft = findViewById(R.id.preview_to_left);
        mToLeft.setOnClickListener(this);
        mToRight = findViewById(R.id.preview_to_right);
        mToRight.setOnClickListener(this);

        mDefaultBitmaps = new Bitmap[2];
        mDefaultBitmaps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.photo_picker_default);
        mDefaultBitmaps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.photo_picker_broken_default);

        mFolderId = getIntent().getStringExtra(EXTRA_FOLDER_ID);
        mImageIds = getIntent().getLongArrayExtra(EXTRA_IMAGE_IDS);
        mImageOrientations = getIntent().getIntArrayExtra(EXTRA_IMAGE_ORIENTATIONS);
        mImageBucketIds = getIntent().getStringArrayExtra(EXTRA_IMAGE_BUCKET_IDS);

        // With neither a folder nor an id list there is nothing to page through, so the activity
        // closes before reading any other extra.
        if (mFolderId == null && mImageIds == null) {
            Toast.makeText(this, "Folder id or image List can not be null.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The three image arrays are read at the same index. Missing orientations count as 0 and
        // missing bucket ids as the all-folder bucket, as the photo picker does for preselection.
        if (mImageIds != null) {
            mImageList = new ArrayList<>();
            for (int i = 0; i < mImageIds.length; i++) {
                mImageList.add(new ImageItem(mImageIds[i], mImageOrientations == null ? 0 : mImageOrientations[i],
                        mImageBucketIds == null ? "ALL_FOLDER_ID_STRING" : mImageBucketIds[i]));
            }
        }

        mSelectLimit = getIntent().getIntExtra(EXTRA_SELECT_LIMIT, UNLIMITED);

        // After recreation the saved selection replaces the intent's, so changes made before a
        // rotation are kept; onSaveInstanceState always writes all three arrays.
        if (savedInstanceState != null) {
            mSelectedIds = savedInstanceState.getLongArray(KEY_STATE_IMAGE_ID_LIST);
            mSelectedOrientations = savedInstanceState.getIntArray(KEY_STATE_IMAGE_ORIENTATION_LIST);
            mSelectedBucketIds = savedInstanceState.getStringArray(KEY_STATE_IMAGE_BUCKET_ID_LIST);
        } else {
            mSelectedIds = getIntent().getLongArrayExtra(EXTRA_SELECTED_IDS);
            mSelectedOrientations = getIntent().getIntArrayExtra(EXTRA_SELECTED_ORIENTATIONS);
            mSelectedBucketIds = getIntent().getStringArrayExtra(EXTRA_SELECTED_BUCKET_IDS);
        }

        // The selected ids must be present, even if empty, because their length is read here.
        // They are parallel by index like the image arrays, with the same defaults.
        mSelectedList = new ArrayList<>();
        for (int i = 0; i < mSelectedIds.length; i++) {
            mSelectedList.add(new ImageItem(mSelectedIds[i], mSelectedOrientations == null ? 0 : mSelectedOrientations[i],
                    mSelectedBucketIds == null ? "ALL_FOLDER_ID_STRING" : mSelectedBucketIds[i]));
        }

        // A missing position reads as -1 and closes the activity; only the lower bound is checked
        // here.
        mCurrentPosition = getIntent().getIntExtra(EXTRA_CURRENT_POSITION, -1);

        if (mCurrentPosition < 0) {
            Toast.makeText(this, "Invalid position", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Keeps two pages on each side of the current one alive, so nearby previews are not
        // rebuilt on every swipe.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setOnPageChangeListener(this);

        // Folder mode starts the adapter with no cursor and fills it in onLoadFinished; list mode
        // has its items at once.
        if (mFolderId != null) {
            mAdapter = new PreviewPageAdapter(getSupportFragmentManager(), (Cursor)null);
            getSupportLoaderManager().initLoader(0, null, this);
        } else {
            mAdapter = new PreviewPageAdapter(getSupportFragmentManager(), mImageList);
        }

        mViewPager.setAdapter(mAdapter);

        // In folder mode the adapter may still be empty at this point, which is why onLoadFinished
        // sets the position again.
        mViewPager.setCurrentItem(mCurrentPosition);

        updateLeftRightArrows(mViewPager.getCurrentItem());

        // Created once here and shown by addSelectedId each time an add is refused at the limit.
        mUpToLimitToast = Toast.makeText(this, R.string.photo_picker_up_to_limit, Toast.LENGTH_LONG);
    }

    /**
     * Arrow taps move one page with animation, clamped to the first and last page; on the last of
     * 5 pages, min(4, 5) keeps it on page 4.
     */
    @Override
    public void onClick(View v) {
        if (v == mToLeft) {
            mViewPager.setCurrentItem(Math.max(0, mViewPager.getCurrentItem() - 1), true);
        } else if (v == mToRight) {
            mViewPager.setCurrentItem(Math.min(mViewPager.getAdapter().getCount() - 1, mViewPager.getCurrentItem() + 1), true);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        CursorLoader cursorLoader;
        // "ALL_FOLDER_ID_STRING" selects every external image but the P_2 folders, as the detail
        // grid does. Any other folder id is matched
        // against BUCKET_ID as a bound argument. The incoming position indexes this
        // mixdate-descending order, so the order must match the list the position came from.
        if ("ALL_FOLDER_ID_STRING".equals(mFolderId)) {
            cursorLoader = new CursorLoader(this,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PhotoPickerActivity.DEFAULT_IMAGE_PROJECTION,
                    MediaStore.Images.Media.DATA + " NOT LIKE '%DCIM/Camera/P_2%/%'", null, "mixdate DESC");
        } else {
            cursorLoader = new CursorLoader(this,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PhotoPickerActivity.DEFAULT_IMAGE_PROJECTION,
                    MediaStore.Images.Media.BUCKET_ID + "= ?", new String[]{mFolderId}, "mixdate DESC");
        }
        // Content changes in MediaStore re-deliver the cursor at most once every 5 seconds.
        cursorLoader.setUpdateThrottle(5000L);
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
        // Applies the starting position now that rows exist; because mCurrentPosition never
        // changes, each later reload also returns to that page.
        mViewPager.setCurrentItem(mCurrentPosition);
        updateLeftRightArrows(mViewPager.getCurrentItem());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the adapter's cursor when the loader resets, so no page reads a cursor the loader
        // has released.
        mAdapter.swapCursor(null);
    }

    /**
     * Lets other code share one pair of placeholders and one bitmap cache instead of decoding or
     * caching per page.
     */
    public Bitmap[] getDefaultBitmaps() {
        return mDefaultBitmaps;
    }

    public LruCache<Long, Bitmap> getPreviewCache() {
        return mPreviewCache;
    }

    /**
     * Width left for the image between the two arrow views; all three widths are zero before the
     * first layout.
     */
    public int getImageAreaWidth() {
        return mViewPager.getWidth() - mToLeft.getWidth() - mToRight.getWidth();
    }

    /**
     * Subtracts 100 dp from the pager height; at density 2.0 a 1600 px pager leaves 1600 - 200 =
     * 1400 px.
     */
    public int getImageAreaHeight() {
        float density = getResources().getDisplayMetrics().density;
        return mViewPager.getHeight() - (int) (100 * density);
    }

    /**
     * UNLIMITED always adds. A limit of 1 swaps the held item for the new one and sends a deselect
     * for the old item first. Any other limit adds only while the selection is below it and
     * otherwise shows the limit toast; with a limit of 3 and 3 items held, nothing changes. No
     * duplicate check is made here.
     */
    public void addSelectedId(ImageItem item) {
        if (mSelectLimit == UNLIMITED) {
            mSelectedList.add(item);
            notifySelectionChanged(true, item.getId());
        } else if (mSelectLimit == 1) {
            if (mSelectedList.size() == 1) {
                ImageItem oldItem = mSelectedList.remove(0);
                notifySelectionChanged(false, oldItem.getId());
            }
            mSelectedList.add(item);
            notifySelectionChanged(true, item.getId());
        } else if (mSelectedList.size() < mSelectLimit) {
            mSelectedList.add(item);
            notifySelectionChanged(true, item.getId());
        } else {
            mUpToLimitToast.show();
        }
    }

    /**
     * With a limit of 1 removal is ignored, so the single selection can be replaced but not
     * cleared; the deselect event is sent even if the item was not in the list.
     */
    public void delSelectedId(ImageItem item) {
        if (mSelectLimit != 1) {
            mSelectedList.remove(item);
            notifySelectionChanged(false, item.getId());
        }
    }

    /**
     * Relies on ImageItem equality through the list's contains.
     */
    public boolean isImageSelected(ImageItem item) {
        return mSelectedList.contains(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The three arrays are always written, even when empty, and the length read in onCreate
        // depends on that after recreation.
        long[] imageIdArray = new long[mSelectedList.size()];
        int[] imageOrientationArray = new int[mSelectedList.size()];
        String[] imageBucketArray = new String[mSelectedList.size()];

        for (int i = 0; i < imageIdArray.length; i++) {
            imageIdArray[i] = mSelectedList.get(i).getId();
            imageOrientationArray[i] = mSelectedList.get(i).getOrientation();
            imageBucketArray[i] = mSelectedList.get(i).getBucketId();
        }

        outState.putLongArray(KEY_STATE_IMAGE_ID_LIST, imageIdArray);
        outState.putIntArray(KEY_STATE_IMAGE_ORIENTATION_LIST, imageOrientationArray);
        outState.putStringArray(KEY_STATE_IMAGE_BUCKET_ID_LIST, imageBucketArray);
    }

    @Override
    public void onBackPressed() {
        // Back is the only exit that reports the selection. It writes the arrays into the
        // launching intent and returns it with RESULT_OK, so the caller gets a result even when
        // nothing changed.
        long[] imageIdArray = new long[mSelectedList.size()];
        int[] imageOrientationArray = new int[mSelectedList.size()];
        String[] imageBucketArray = new String[mSelectedList.size()];

        Intent intent = getIntent();

        for(int i = 0; i < imageIdArray.length; i++) {
            ImageItem item = mSelectedList.get(i);
            imageIdArray[i] = item.getId();
            imageOrientationArray[i] = item.getOrientation();
            imageBucketArray[i] = item.getBucketId();
        }

        intent.putExtra(EXTRA_SELECTED_IDS, imageIdArray);
        intent.putExtra(EXTRA_SELECTED_ORIENTATIONS, imageOrientationArray);
        intent.putExtra(EXTRA_SELECTED_BUCKET_IDS, imageBucketArray);
        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
        // no-op
    }

    @Override
    public void onPageSelected(int i) {
        // Keeps the arrows in step with swipes as well as with arrow taps.
        updateLeftRightArrows(i);
    }

    @Override
    public void onPageScrollStateChanged(int i) {
        // no-op
    }

    /**
     * Hides any arrow that has nowhere to go: both arrows for a single page, the left on the first
     * page and the right on the last. With 3 pages, position 0 shows only right, 1 shows both and
     * 2 shows only left.
     */
    private void updateLeftRightArrows(int position) {
        if (mAdapter.getCount() == 1) {
            // To hide left and right arrow when there's only one page
            mToLeft.setVisibility(View.INVISIBLE);
            mToRight.setVisibility(View.INVISIBLE);
        } else if(position > 0 && position < mAdapter.getCount() - 1) {
            mToLeft.setVisibility(View.VISIBLE);
            mToRight.setVisibility(View.VISIBLE);
        } else {
            if (position == 0) {
                mToLeft.setVisibility(View.INVISIBLE);
                mToRight.setVisibility(View.VISIBLE);
            }
            if (position == mAdapter.getCount() - 1) {
                mToLeft.setVisibility(View.VISIBLE);
                mToRight.setVisibility(View.INVISIBLE);
            }
        }
    }
}
