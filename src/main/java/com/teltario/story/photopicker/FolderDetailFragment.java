/*
 * Shows the images of one media-store bucket, or of an explicit image list passed in the
 * arguments, in a choice-mode grid whose checked rows mirror a selection list owned by the hosting
 * PhotoPickerActivity. Rows come from a CursorLoader, or straight from the argument arrays. Each
 * click, select-all toggle or preview result edits the shared list. While the fragment makes its
 * own edits it unregisters itself as that list's listener, then re-syncs the checks and the
 * select-all menu itself. When the activity shows a preview, the clicked or only selected image is
 * drawn center-cropped through a matrix that the user can drag and pinch without uncovering an
 * edge; the matrix is passed to the activity and kept across recreation. A month label follows the
 * first visible row, showing during flings and hiding once scrolling goes idle.
 */
package com.teltario.story.photopicker;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateFormat;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.story.R;
import com.teltario.story.cache.BitmapWorkerTask;
import com.teltario.story.ui.PhotoPickerActivity;
import com.teltario.story.ui.PreviewActivity;

import java.util.ArrayList;

public class FolderDetailFragment extends CacheableFragment implements
        OnItemClickListener, LoaderCallbacks<Cursor>, DataSetListener, OnItemLongClickListener, OnScrollListener,
            BitmapWorkerTask.Callbacks {
    private static final String TAG = "FolderDetailFragment";
    private static final boolean DEBUG = false;

    /**
     * Null means no cover transform yet; settingPreviewImage then builds a center-crop one. It can
     * be preset from the arguments or saved state, and each item click clears it so the new image
     * starts centered.
     */
    private Matrix matrix = null; // our main matrix
    /**
     * Snapshot taken when a gesture starts; each move rebuilds the matrix from it, so offsets
     * measured from touch-down do not pile up across events.
     */
    private Matrix savedMatrix = new Matrix();

    /**
     * Touch-down point for a drag; mid is the pinch centre and oldDist the finger spacing when the
     * pinch started.
     */
    private PointF start = new PointF();
    private PointF mid = new PointF();
    private float oldDist = 1f;
    private float d = 0f;
    private float newRot = 0f;
    private float[] lastEvent = null;
    /**
     * Touch state: DRAG after the first finger lands, ZOOM only when a second finger lands more
     * than 10 px from the first, NONE after any finger lifts.
     */
    private int mode = NONE;
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    /**
     * Size of the preview area in pixels, used for the center-crop and as the border that drags
     * and pinches must keep covered.
     */
    int mWidth;
    int mHeight;

    /**
     * Bucket id to query; it is read only when no custom image list is supplied.
     */
    public static final String ARG_FOLDER_ID = "arg_folder_id";

    /**
     * Choice mode handed to the grid; multiple choice is kept when the argument is absent.
     */
    public static final String ARG_SELECT_MODE = "arg_select_mode";

    public static final String ARG_FOLDER_NAME = "arg_folder_name";

    private AbsListView mAbsListView;

    private CursorAdapter mListAdapter;

    private MenuItem mSelectAllMenu;

    private String mFolderId;

    private String mFolderName;

    private PhotoSelectedList<ImageItem> mSelectedList;

    // if user select over limit, then show this toast.
    private Toast mUpToLimitToast;

    /**
     * Three parallel arrays: index i of each forms one ImageItem, so the orientation and bucket
     * arrays must be at least as long as the id array.
     */
    public static final String ARG_CUSTOM_IMAGE_LIST = "arg_custom_image_list";

    public static final String ARG_CUSTOM_IMAGE_ORIENTATION_LIST = "arg_custom_image_orientation_list";

    public static final String ARG_CUSTOM_IMAGE_BUCKET_ID_LIST = "arg_custom_image_bucket_id_list";

    /**
     * Non-null exactly when the fragment runs on a custom list; onActivityCreated, onStart and
     * onItemLongClick branch on this or on mFolderId being null.
     */
    private long[] mCustomImageList;

    private int[] mCustomImageOrientationList;

    private String[] mCustomImageBucketIdList;

    /**
     * Request code that lets onActivityResult pick out the preview activity's answer.
     */
    private static int REQUEST_PREVIEW = 0;

    private int mSelectedMode = AbsListView.CHOICE_MODE_MULTIPLE;
    
    /**
     * Milliseconds a fling must last before the date label appears; DELAY_INVISIABLE is how long
     * the label stays after scrolling goes idle.
     */
    private final long DELAY_VISIABLE = 600;
    
    private final long DELAY_INVISIABLE = 1000;
    
    private TextView mDateView;
    
    /**
     * Starts at -1 so the first onScroll call always sets the label.
     */
    private int mfirstVisibleItem = -1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Width and height read the same dimension, so the preview area is square.
        mWidth = (int) getActivity().getResources()
                .getDimension(R.dimen.photo_picker_adjust_cover_widthandheigh);
        mHeight = (int) getActivity().getResources()
                .getDimension(R.dimen.photo_picker_adjust_cover_widthandheigh);

        Bundle arg = getArguments();

        // A custom list takes precedence: mFolderId stays null and no loader is started for this
        // fragment.
        if (arg.containsKey(ARG_CUSTOM_IMAGE_LIST)) {
            mCustomImageList = arg.getLongArray(ARG_CUSTOM_IMAGE_LIST);
            mCustomImageOrientationList = arg.getIntArray(ARG_CUSTOM_IMAGE_ORIENTATION_LIST);
            mCustomImageBucketIdList = arg.getStringArray(ARG_CUSTOM_IMAGE_BUCKET_ID_LIST);
        } else {
            mFolderId = arg.getString(ARG_FOLDER_ID);
        }
        
        // The incoming matrix is sized for the story list image; post-scaling by cover width over
        // story width rescales both its zoom and its offsets. With a 200 px story image and a 300
        // px cover, the factor is 1.5.
        if (arg.containsKey("extra_cover_matrix_value")) {
            matrix = new Matrix();
            matrix.setValues(arg.getFloatArray("extra_cover_matrix_value"));
            int storyImageWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.story_list_item_image_width);
            int coverImageWidth = getActivity().getResources()
                    .getDimensionPixelSize(R.dimen.photo_picker_adjust_cover_widthandheigh);
            float scale = (float) coverImageWidth / storyImageWidth;
            matrix.postScale(scale, scale);
        }

        // Saved state overrides the argument matrix. If the preview size changed since saving, for
        // example from 300 px to 450 px, the matrix is post-scaled by 450 / 300 = 1.5.
        if (savedInstanceState != null && savedInstanceState.containsKey("extra_cover_matrix_value")) {
            matrix = new Matrix();
            matrix.setValues(savedInstanceState.getFloatArray("extra_cover_matrix_value"));
            if (mWidth != savedInstanceState.getInt(BUNDLE_KEY_WIDTH)) {
                float scale = (float) mWidth / savedInstanceState.getInt(BUNDLE_KEY_WIDTH);
                matrix.postScale(scale, scale);
            }
        }

        mFolderName = arg.getString(ARG_FOLDER_NAME);
        mSelectedMode = arg.getInt(ARG_SELECT_MODE, mSelectedMode);
        // One Toast is built up front and shown again on every limit hit.
        mUpToLimitToast = Toast.makeText(
                getActivity(), R.string.photo_picker_up_to_limit, Toast.LENGTH_LONG);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.photo_picker_detail, menu);
        // mSelectedList is read below, so this relies on onActivityCreated having run;
        // setHasOptionsMenu is only called there.
        mSelectAllMenu = menu.findItem(R.id.menu_select_all);
        // single choice mode, menu select all is gone
        if (mSelectedList.getLimit() == 1 && mSelectAllMenu != null) {
            mSelectAllMenu.setVisible(false);
        }
        updateActionBarSelectedAllText();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_picker_folder_detail_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // showPreview is true, setPadding is 0 for show Preview.
        if (getActivity() instanceof PhotoPickerActivity) {
            PhotoPickerActivity ppa = (PhotoPickerActivity) getActivity();
            if (ppa.showPreview()) {
                view.findViewById(android.R.id.list).setPadding(0, 0, 0, 0);
            }
        }
        mAbsListView = (AbsListView) view.findViewById(android.R.id.list);
        // In multiple mode the grid flips a row's checked state before onItemClick runs;
        // onItemClick reads that new state.
        mAbsListView.setChoiceMode(mSelectedMode);
        mAbsListView.setOnItemClickListener(this);
        mAbsListView.setOnItemLongClickListener(this);
        mDateView = (TextView) view.findViewById(R.id.photo_picker_date_view);
        mDateView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf"));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a PhotoPickerActivity, because both the bitmap cache and the shared
        // selection list come from it.
        PhotoPickerActivity ppa = (PhotoPickerActivity) getActivity();

        setLruCache(ppa.getDetailLruCache());
        mSelectedList = ppa.getPhotoSelectedList();
        setHasOptionsMenu(true);
        // Custom-list path: items are built directly from the argument arrays, mListAdapter stays
        // null and no scroll listener is set, so the date label is never updated.
        if (mCustomImageList != null) {
            ArrayList<ImageItem> list = new ArrayList<ImageItem>();
            for (int i = 0; i < mCustomImageList.length; i++) {
                list.add(new ImageItem(mCustomImageList[i], mCustomImageOrientationList[i],
                        mCustomImageBucketIdList[i]));
            }
            mAbsListView.setAdapter(new CustomImageListAdapter(ppa, 0, list, getLruCache()));
            // No load callback will follow on this path, so the checks and the menu are synced
            // right away.
            updateItemCheckState();
            updateActionBarSelectedAllText();
            return;
        }
        // The adapter starts without a cursor; onLoadFinished swaps the loaded one in.
        mListAdapter = new FolderDetailAdapter(ppa, null, 0, getLruCache());

        mAbsListView.setOnScrollListener(this);

        mAbsListView.setAdapter(mListAdapter);
        // Loader id 0 with this fragment as callbacks; onCreateLoader reads mFolderId, so only the
        // folder path may reach this line.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listening only between onStart and onStop keeps a stopped fragment from re-syncing its
        // grid.
        mSelectedList.addDataSetListener(this);
        ActionBar ab = getActivity().getActionBar();
        if (ab != null) {
            ab.setTitle(mFolderName);
            if (mCustomImageList != null) {
                ab.setDisplayHomeAsUpEnabled(false);
            } else {
                ab.setDisplayHomeAsUpEnabled(true);
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        mSelectedList.removeDataSetListener(this);

        ActionBar ab = getActivity().getActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(false);
            // Resets the action bar left by this screen: no up arrow and no custom view.
            ab.setCustomView(null);
        }
    }

    /**
     * If every row is checked the item reads "deselect all". Otherwise it reads "select all" and
     * is disabled once the selection is at its limit: with limit 10, 10 selected and 10 of 30 rows
     * checked, it is disabled. It does nothing before the menu exists or when the grid is empty.
     */
    private void updateActionBarSelectedAllText() {
        if (mSelectAllMenu == null || mAbsListView.getCount() == 0) {
            return;
        }

        if (mAbsListView.getCheckedItemCount() == mAbsListView.getCount()) {
            mSelectAllMenu.setTitle(R.string.photo_picker_action_bar_deselect_all);
            mSelectAllMenu.setTitleCondensed(getString(R.string.photo_picker_action_bar_deselect_all));
        } else {
            if (mSelectedList.getLimit() == mSelectedList.size()) {
                mSelectAllMenu.setEnabled(false);
            } else {
                mSelectAllMenu.setEnabled(true);
            }
            mSelectAllMenu.setTitle(R.string.photo_picker_action_bar_select_all);
            mSelectAllMenu.setTitleCondensed(getString(R.string.photo_picker_action_bar_select_all));
        }
    }

    /**
     * Toggles between checking every row and clearing them all. It unregisters from the shared
     * list so that its own batch edit does not trigger a re-sync, then re-registers and refreshes
     * the menu once.
     */
    private OnClickListener mActionBarSelectedAllClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            ArrayList<ImageItem> iil = new ArrayList<ImageItem>();

            mSelectedList.removeDataSetListener(FolderDetailFragment.this);
            // All rows checked means this is a deselect: every row's item is removed from the
            // shared list.
            if (mAbsListView.getCheckedItemCount() == mAbsListView.getCount()) {
                // deselect all
                int size = mAbsListView.getCount();
                for (int i = 0; i < size; i++) {
                    iil.add((ImageItem) mAbsListView.getItemAtPosition(i));
                }
                mAbsListView.clearChoices();
                mAbsListView.invalidateViews();
                mSelectedList.removeAll(iil);
            } else {
                // select all
                int usableCount = mSelectedList.getLimit() - mSelectedList.size();
                int itemCount = mAbsListView.getCount();
                int addCount = 0;
                for (int i = 0; i < itemCount; i++) {
                    // The capacity test only fires on an unchecked row, so rows that are already
                    // checked never use up capacity.
                    if (addCount == usableCount && !mAbsListView.isItemChecked(i)) {
                        mUpToLimitToast.show();
                        break;
                    }
                    if (!mAbsListView.isItemChecked(i)) {
                        iil.add((ImageItem) mAbsListView.getItemAtPosition(i));
                        mAbsListView.setItemChecked(i, true);
                        addCount++;
                    }
                }
                // The new items are added to the shared list as one batch after the loop.
                mSelectedList.addAll(iil);
            }
            mSelectedList.addDataSetListener(FolderDetailFragment.this);
            updateActionBarSelectedAllText();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item == mSelectAllMenu) {
            // The listener never reads its view argument, so null is passed.
            mActionBarSelectedAllClickListener.onClick(null);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader;

        // The special folder id lists images from all buckets except rows whose DATA path matches
        // the LIKE pattern. Both queries sort by "mixdate" descending.
        if (mFolderId.equals("ALL_FOLDER_ID_STRING")) {
            loader = new CursorLoader(getActivity(), Media.EXTERNAL_CONTENT_URI,
                    PhotoPickerActivity.DEFAULT_IMAGE_PROJECTION, Media.DATA + " NOT LIKE '%DCIM/Camera/P_2%/%'", null,
                    "mixdate DESC");
        } else {
            // The bucket id is bound as a selection argument, not spliced into the SQL.
            loader = new CursorLoader(getActivity(), Media.EXTERNAL_CONTENT_URI,
                    PhotoPickerActivity.DEFAULT_IMAGE_PROJECTION, Media.BUCKET_ID + "= ?", new String[] { mFolderId },
                    "mixdate DESC");
        }
        // Content changes reload the cursor at most once every 5000 ms.
        loader.setUpdateThrottle(5000);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor leaves closing the old cursor to the loader.
        mListAdapter.swapCursor(data);
        // Row positions can shift after a reload, so the checks are rebuilt from the shared list.
        updateItemCheckState();
        updateActionBarSelectedAllText();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor before the loader closes it.
        mListAdapter.swapCursor(null);
    }

    /**
     * checked already holds the grid's new state for this row. In single mode the item is always
     * added. In multiple mode a new check on a full list is undone and the toast shows; otherwise
     * the shared list follows the check. The listener is detached around these edits.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ImageItem item = (ImageItem) parent.getItemAtPosition(position);

        mSelectedList.removeDataSetListener(this);
        boolean checked = mAbsListView.isItemChecked(position);
        if (mAbsListView.getChoiceMode() == AbsListView.CHOICE_MODE_SINGLE) {
            mSelectedList.add(item);
        } else if (checked && mSelectedList.getLimit() == mSelectedList.size()) {
            // add but up to limit, disable button add it, reset on clicked
            // item to false
            mAbsListView.setItemChecked(position, false);
            mUpToLimitToast.show();
        } else if (checked) {
            mSelectedList.add(item);
        } else {
            mSelectedList.remove(item);
        }
        mSelectedList.addDataSetListener(this);

        // Clearing the matrix makes the clicked image open center-cropped, dropping any pan or
        // zoom. The preview changes even when the click unchecks the row.
        matrix = null;
        updatePreviewImage(item.getId(), item.getOrientation());
        updateActionBarSelectedAllText();

    }

    /**
     * Rebuilds every row's check from contains() on the shared list. When exactly one image is
     * selected, it is also shown in the preview, so a single selection comes back after a reload
     * or a list change.
     */
    private void updateItemCheckState() {
        int size = mAbsListView.getCount();
        for (int i = 0; i < size; i++) {
            if (mSelectedList.contains(mAbsListView.getItemAtPosition(i))) {
                mAbsListView.setItemChecked(i, true);
            } else {
                mAbsListView.setItemChecked(i, false);
            }
        }
        if (mSelectedList.size() == 1) {
            ImageItem imageItem = mSelectedList.get(0);
            updatePreviewImage(imageItem.getId(), imageItem.getOrientation());
        }
    }

    /**
     * Called by the shared list when it changes outside this fragment's own guarded edits.
     */
    @Override
    public void onDataSetChanged() {
        updateItemCheckState();
        updateActionBarSelectedAllText();
    }

    /**
     * Vibrates for 100 ms and opens PreviewActivity. It passes the whole selection as three
     * parallel arrays, the source (folder id or the custom arrays) and the pressed position.
     * Returning true consumes the long press, so no click follows.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100);

        // get selected ids
        long[] selectedIds = new long[mSelectedList.size()];
        int[] selectedOrientations = new int[mSelectedList.size()];
        String[] selectedBucketIds = new String[mSelectedList.size()];
        for (int i = 0; i < selectedIds.length; i++) {
            ImageItem item = mSelectedList.get(i);
            selectedIds[i] = item.getId();
            selectedOrientations[i] = item.getOrientation();
            selectedBucketIds[i] = item.getBucketId();
        }

        Intent intent = new Intent(getActivity(), PreviewActivity.class);

        intent.putExtra("extra_select_limit", mSelectedList.getLimit());
        // mFolderId is null exactly when a custom list was given in onCreate.
        if (mFolderId != null) {
            intent.putExtra("extra_folder_id", mFolderId);
        } else {
            intent.putExtra("extra_image_ids", mCustomImageList);
            intent.putExtra("extra_image_orientations", mCustomImageOrientationList);
            intent.putExtra("extra_image_bucket_ids", mCustomImageBucketIdList);
        }
        intent.putExtra("extra_selected_ids", selectedIds);
        intent.putExtra("extra_selected_orientations", selectedOrientations);
        intent.putExtra("extra_selected_bucket_ids", selectedBucketIds);
        intent.putExtra("extra_current_POSITION", position);

        // update selected list when resume
        startActivityForResult(intent, REQUEST_PREVIEW);
        return true;
    }

    /**
     * Accepts only an OK result for REQUEST_PREVIEW. The returned parallel arrays replace the
     * whole selection, in their returned order.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // update selected list when resume
        if (requestCode != REQUEST_PREVIEW || resultCode != Activity.RESULT_OK) {
            return;
        }

        long[] ids = data.getLongArrayExtra("extra_selected_ids");
        int[] orientations = data.getIntArrayExtra("extra_selected_orientations");
        String[] bucketIds = data.getStringArrayExtra("extra_selected_bucket_ids");
        ArrayList<ImageItem> selectedIdList = new ArrayList<ImageItem>();
        for (int i = 0; i < ids.length; i++) {
            selectedIdList.add(new ImageItem(ids[i], orientations[i], bucketIds[i]));
        }
        mSelectedList.clear();
        mSelectedList.addAll(selectedIdList);
    };
    
    /**
     * True while a show task is posted and until the hide task runs, so repeated fling callbacks
     * do not post the show again.
     */
    private boolean mVisiableTaskAdded;
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // An empty grid never updates the label. Skipping the same first row avoids reformatting the
        // date on every scroll callback.
        if (firstVisibleItem < totalItemCount && firstVisibleItem != mfirstVisibleItem) {
            // The cast requires the adapter to return DateImageItem rows; only the cursor path
            // sets this scroll listener.
            DateImageItem item = (DateImageItem)view.getItemAtPosition(firstVisibleItem);
            if (item != null) {
                // Formats the first visible row's date as two-digit month, a dot, and four-digit
                // year.
                mDateView.setText(DateFormat.format("MM.yyyy", item.getMixedDate()));
            }
            mfirstVisibleItem = firstVisibleItem;
        }
    }

    private Runnable mDateViewVisibleTask = new Runnable() {

        @Override
        public void run() {
            mDateView.setVisibility(View.VISIBLE);
        }

    };

    private Runnable mDateViewInvisibleTask = new Runnable() {

        @Override
        public void run() {
            mDateView.setVisibility(View.INVISIBLE);
            mVisiableTaskAdded = false;
        }

    };

    /**
     * Idle cancels any pending show and schedules a hide after 1000 ms. A fling cancels any
     * pending hide and posts the show after 600 ms, once. Touch scrolling falls to default and
     * changes nothing, so a fling that stops within 600 ms never shows the label.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE:
                mDateView.removeCallbacks(mDateViewVisibleTask);
                mVisiableTaskAdded = false;
                mDateView.removeCallbacks(mDateViewInvisibleTask);
                mDateView.postDelayed(mDateViewInvisibleTask, DELAY_INVISIABLE);
                break;
            case OnScrollListener.SCROLL_STATE_FLING:
                mDateView.removeCallbacks(mDateViewInvisibleTask);
                if (!mVisiableTaskAdded) {
                    mVisiableTaskAdded = mDateView.postDelayed(mDateViewVisibleTask, DELAY_VISIABLE);
                }
                break;
            default:
        }
    }

    
    /**
     * Runs only when the activity shows a preview. It resets the cover to FIT_CENTER and removes
     * its touch handler, so the image cannot be dragged until the new bitmap arrives. The loader
     * then calls onSetImageBitmap with this fragment as callback, which installs the matrix. Two
     * drawables are decoded on every call and handed to the loader.
     */
    private void updatePreviewImage(long imageId, int orientation) {
        PhotoPickerActivity ppa = (PhotoPickerActivity) getActivity();

        if (ppa.showPreview()) {
            ImageView imageView = (ImageView) getActivity().findViewById(R.id.preview_cover).findViewById(
                       android.R.id.icon);
            imageView.setScaleType(ScaleType.FIT_CENTER);
            imageView.setOnTouchListener(null);
            BitmapWorkerTask.loadBitmap(imageId, null, orientation,
                    imageView, BitmapWorkerTask.SizeType.MINIMUM_SIZE, mWidth, mHeight,
                    this, new Bitmap[] {
                            BitmapFactory.decodeResource(getActivity().getResources(),
                                    R.drawable.story_list_default),
                            BitmapFactory.decodeResource(getActivity().getResources(),
                                    R.drawable.pick_photo_broken)
                    }, null, false);
        }
    }

    /**
     * Without a matrix, the bitmap centre is first moved to the view centre and then scaled about
     * that centre. For an 800x600 bitmap in a 300x300 view: dx = 150 - 400 = -250, dy = 150 - 300
     * = -150, and the scale is 0.5. The image then spans -50..350 across and 0..300 down, covering
     * the view.
     */
    private void settingPreviewImage(ImageView imageView, int imageWidth, int imageHeight) {
        imageView.setScaleType(ScaleType.MATRIX);
        
        if (matrix == null) {
            matrix = new Matrix();
            // center-crop
            float bitmapWidth = imageWidth / 2.f;
            float imageViewWidth = mWidth / 2.f;
            float dx = imageViewWidth - bitmapWidth;
            float bitmapHeight = imageHeight / 2.f;
            float imageViewHeight = mHeight / 2.f;
            float dy = imageViewHeight - bitmapHeight;
            matrix.setTranslate(dx, dy);
            float scale = getCenterCropRatio(imageWidth, imageHeight, mWidth, mHeight);
            // The pivot uses integer halves of the view size.
            matrix.postScale(scale, scale, mWidth / 2, mHeight / 2);
        }
        // An existing matrix (from arguments, saved state or an earlier gesture) is reused as is.
        imageView.setImageMatrix(matrix);

        PhotoPickerActivity ppa = (PhotoPickerActivity) getActivity();
        // The bitmap can arrive after the fragment has detached, when getActivity() returns null.
        if (ppa != null) {
            ppa.setCoverMatrix(matrix);
        }

        // drag to move and pinch to zoom, keeping the image covering the preview area
        imageView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView view = (ImageView) v;
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                // Records the matrix and the finger position at touch-down; moves are measured
                // from these.
                case MotionEvent.ACTION_DOWN:
                    savedMatrix.set(matrix);
                    start.set(event.getX(), event.getY());
                    mode = DRAG;
                    lastEvent = null;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends the gesture, including one finger of a pinch, and sends
                // the final matrix to the activity.
                case MotionEvent.ACTION_UP:
                    mode = NONE;
                    lastEvent = null;
                    PhotoPickerActivity ppa = (PhotoPickerActivity) getActivity();
                    ppa.setCoverMatrix(matrix);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDist = spacing(event);
                    // Pinching starts only above 10 px of spacing, which keeps newDist / oldDist
                    // away from tiny divisors.
                    if (oldDist > 10f) {
                        savedMatrix.set(matrix);
                        midPoint(mid, event);
                        mode = ZOOM;
                    }
                    lastEvent = new float[4];
                    lastEvent[0] = event.getX(0);
                    lastEvent[1] = event.getX(1);
                    lastEvent[2] = event.getY(0);
                    lastEvent[3] = event.getY(1);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The drag offset is clamped so no image edge moves inside the view. If the
                    // image spans -50..350 in a 300 px view and dx is 80, then left + dx = 30 > 0,
                    // so dx becomes 50 and the left edge stops at 0. Width uses the X scale for
                    // both axes, because scaling is uniform.
                    if (mode == DRAG) {
                        matrix.set(savedMatrix);
                        float dx = event.getX() - start.x; // create the
                                                           // transformation
                        float dy = event.getY() - start.y;

                        Drawable drawable = view.getDrawable();
                        Rect bounds = drawable.getBounds();

                        float[] values = new float[9];
                        matrix.getValues(values);

                        float left = values[2];
                        float top = values[5];
                        float right = (bounds.width() * values[0]) + values[2];
                        float bottom = (bounds.height() * values[0]) + values[5];

                        if ((left + dx) > 0) {
                            dx = 0 - left;
                        }

                        // If the scaled image is narrower than the view, this right-edge clamp
                        // runs after the left one and wins.
                        if ((right + dx) < mWidth) {
                            dx = 0 - (right - mWidth);
                        }

                        if ((top + dy) > 0) {
                            dy = 0 - top;
                        }

                        if ((bottom + dy) < mHeight) {
                            dy = 0 - (bottom - mHeight);
                        }

                        matrix.postTranslate(dx, dy);
                    } else if (mode == ZOOM) {
                        float newDist = spacing(event);
                        if (newDist > 10f) {
                            matrix.set(savedMatrix);

                            boolean testSuccess = false;

                            float scale = newDist / oldDist;

                            Matrix testMatrix = new Matrix();
                            testMatrix.set(matrix);
                            Drawable drawable = view.getDrawable();
                            Rect bounds = drawable.getBounds();
                            float[] values = new float[9];
                            testMatrix.getValues(values);

                            float left = values[2];
                            float top = values[5];
                            float right = (bounds.width() * values[0]) + values[2];
                            float bottom = (bounds.height() * values[0]) + values[5];
                            float minSpacex = right - left;
                            // Ratio of the image's extent right of the pinch centre to its extent
                            // left of it, before scaling; the fallback scales keep this ratio.
                            float minMidLeft = (right - mid.x) / (mid.x - left);
                            float minSpacey = bottom - top;
                            float minMidTop = (bottom - mid.y) / (mid.y - top);

                            testMatrix.postScale(scale, scale, mid.x, mid.y);

                            values = new float[9];
                            testMatrix.getValues(values);
                            left = values[2];
                            top = values[5];
                            right = (bounds.width() * values[0]) + values[2];
                            bottom = (bounds.height() * values[0]) + values[5];

                            // the scaled image would leave an edge uncovered, so
                            // pick a scale that keeps that edge at the border
                            if (left > 0) {
                                float currentToLeftWidth = mid.x + (mid.x * minMidLeft);
                                scale = currentToLeftWidth / minSpacex;
                                testSuccess = testScaleBoundary(scale, view);
                            }

                            if (!testSuccess && top > 0) {
                                float currentToTopHeight = mid.y + (mid.y * minMidTop);
                                scale = currentToTopHeight / minSpacey;
                                testSuccess = testScaleBoundary(scale, view);
                            }

                            if (!testSuccess && right < mWidth) {
                                float currentToRightWidth = (mWidth - mid.x) + ((mWidth - mid.x) / minMidLeft);
                                scale = currentToRightWidth / minSpacex;
                                testSuccess = testScaleBoundary(scale, view);
                            }

                            if (!testSuccess && bottom < mHeight) {
                                float currentToBottomHeight = (mHeight - mid.y) + ((mHeight - mid.y) / minMidTop);
                                scale = currentToBottomHeight / minSpacey;
                                testSuccess = testScaleBoundary(scale, view);
                            }

                            // The first candidate that passes testScaleBoundary is used. If none
                            // passes, the last one computed is applied anyway. If no edge was
                            // uncovered, the raw pinch scale stands.
                            matrix.postScale(scale, scale, mid.x, mid.y);

                        }
                    }
                }
                // The matrix is applied on every event, including ones that did not change it.
                view.setImageMatrix(matrix);
                return true;
            }

            // Applies a candidate scale to the current matrix, which the caller has just reset to
            // the snapshot. It returns true only if all four edges still cover the view.
            private boolean testScaleBoundary(float scale, ImageView view) {
                boolean testSuccess = false;
                Matrix testMatrix = new Matrix();
                testMatrix.set(matrix);
                testMatrix.postScale(scale, scale, mid.x, mid.y);
                Drawable drawable = view.getDrawable();
                Rect bounds = drawable.getBounds();
                float[] values = new float[9];
                testMatrix.getValues(values);
                float left = values[2];
                float top = values[5];
                float right = (bounds.width() * values[0]) + values[2];
                float bottom = (bounds.height() * values[0]) + values[5];

                if (left > 0) {
                    testSuccess = false;
                } else if (top > 0) {
                    testSuccess = false;
                } else if (right < mWidth) {
                    testSuccess = false;
                } else if (bottom < mHeight) {
                    testSuccess = false;
                } else {
                    testSuccess = true;
                }

                return testSuccess;

            }

            // Euclidean distance between the first two pointers.
            private float spacing(MotionEvent event) { // calculate distance
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);
                return FloatMath.sqrt((x * x) + (y * y));
            }

            private void midPoint(PointF point, MotionEvent event) { // calculate
                                                                     // mid-point
                float x = event.getX(0) + event.getX(1);
                float y = event.getY(0) + event.getY(1);
                point.set(x / 2, y / 2);
            }
        });
    }
    

    /**
     * Compares the image's aspect ratio with the view's and uses the larger per-axis ratio, so the
     * scaled image covers both dimensions. When the image is wider than the view, as with 800x600
     * into 300x300, the height ratio 300 / 600 = 0.5 is used.
     */
    private float getCenterCropRatio(int origWidth, int origHeight, int newWidth, int newHeight) {
        float scale;
        float imageViewRatio = (float) origWidth / origHeight;
        float bitmapRatio = (float) newWidth / newHeight;
        if (bitmapRatio < imageViewRatio) {
            // imageview height are meet, need to scale
            scale = ((float) newHeight) / origHeight;
        } else {
            scale = ((float) newWidth) / origWidth;
        }

        return scale;

    }

    @Override
    public void onSetImageBitmap(ImageView imageView, Bitmap bm, boolean isCache) {
        // The matrix is built from the size of the bitmap actually delivered, not the size of the
        // stored image.
        settingPreviewImage(imageView, bm.getWidth(), bm.getHeight());
    }

    /**
     * Holds the preview width at save time, so onCreate can rescale the matrix if the dimension
     * differs on restore.
     */
    private String BUNDLE_KEY_WIDTH = "bundle_key_width";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The matrix is saved only if one exists; otherwise a restored fragment center-crops
        // again.
        if (matrix != null) {
            float matrixValue[] = new float[9];
            matrix.getValues(matrixValue);
            outState.putFloatArray("extra_cover_matrix_value", matrixValue);
            outState.putInt(BUNDLE_KEY_WIDTH, mWidth);
        }
    }
}
