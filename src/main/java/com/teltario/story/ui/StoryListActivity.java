/*
 * Shows the user's stories as a paged shelf: a ViewPager of StoryListFragment pages, a sort
 * spinner, an overflow menu, an import action, and a seek bar whose thumb and pop-up bubble follow
 * the current page. onCreate records display metrics and draws the shelf strips. onStart then
 * calls init to bind the views and runs an initStoryItems variant, which splits the sorted
 * StoryListManager list into StoryListHelper pages (sortStoryItems), installs a
 * StoryListPageAdapter and derives the seek-bar stops (updateIndicatorSize). Picker, editor and
 * import results arrive in onActivityResult, which edits models directly or through
 * ActivityResultTask before rebuilding the pages. Several statics and the PREFS_STORY_LIST
 * preferences (orientation, page, sort, tutorial state, saved-state flag) carry state between
 * instances and fragments.
 */
package com.teltario.story.ui;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.story.BaseActivity;
import com.teltario.story.ImAndExport.ImportUtil;
import com.teltario.story.ImAndExport.StroyUtil;
import com.teltario.story.R;
import com.teltario.story.cache.LruCacheBitmap;
import com.teltario.story.curl.CurlActivity;
import com.teltario.story.provider.Helper;
import com.teltario.story.provider.StoryContentManager;
import com.teltario.story.provider.StoryListManager;
import com.teltario.story.provider.StoryListManager.StoryModel;
import com.teltario.story.storylist.StoryList;
import com.teltario.story.storylist.StoryListFragment;
import com.teltario.story.storylist.StoryListFragmentAdapter;
import com.teltario.story.storylist.StoryListHelper;
import com.teltario.story.storylist.StoryListHelper.Page;
import com.teltario.story.storylist.StoryListInfoAdapter;
import com.teltario.story.storylist.StoryListPageAdapter;
import com.teltario.story.storylist.StoryListSpinnerAdapter;
import com.teltario.story.util.AutoFillUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Acts as its own listener for the pager, the sort spinner, the seek bar and view clicks, all
 * wired in init, and implements StoryList.IStoryList through updateStoryItem and isRepeatName.
 */
public class StoryListActivity extends BaseActivity implements
        StoryList.IStoryList, ViewPager.OnPageChangeListener,
        AdapterView.OnItemSelectedListener,
        SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private static final String TAG = "StoryListActivity";
    public static final boolean DEBUG = true;

    /**
     * Static, so it outlives a single instance. onSaveInstanceState sets it; onCreate, onResume
     * and the saved-state branch of onStart clear it. While it is true, onBackPressed ignores the
     * back key and onStart rebuilds the list at once instead of taking the launch path.
     */
    private static boolean sSaveInstanceState = false;

    // Asus Studio download link
    public static final String ASUS_STUDIO = "com.teltario.gallery";
    public static final String ASUS_STUDIO_DOWNLOAD_URL = "https://play.google.com/apps/testing/com.teltario.gallery";
    private static final String ASUS_STUDIO_VERSION_NAME = "1.0";

    private static final String EXTRA_ASUS_PHOTO_STAMP_ALBUM_IDS = "ids";
    private static final String EXTRA_ASUS_PHOTO_STAMP_ALBUM_NAME = "album-name";
    private static final String EXTRA_ASUS_PHOTO_STAMP_COVER_ID = "cover-id";

    private final static String INTENT_ASUS_PHOTO_STAMP_ALBUM_PICKER = "ASUS_PHOTO_STAMP_ALBUM_PICKER";

    private static final String BUNDLE_DIALOG_STATE = "alert_dialog_state";
    private static final String BUNDLE_PROGRESS_DIALOG_SHOWN = "progress_dialog_shown";

    /**
     * Filled in onCreate from the default display; updateIndicatorSize and the shelf offset in
     * onCreate read its density, so those readers depend on onCreate having run first.
     */
    public static DisplayMetrics sMetrics;

    // Import request code
    public static final int REQUEST_ASUS_PHOTO_STAMP_ALBUM_PICKER = 1;
    public static final int REQUEST_ASUS_PHOTO_STAMP_HAS_ALBUM_PICKER = 2;

    /**
     * Set in onCreate when the maps shared library appears among the system's shared library
     * names; it stays false otherwise.
     */
    private boolean mMapAvailable = false;

    /**
     * Loaded from the STORY_SAVE_INSTANCE_STATE preference in onCreate. While it is true, list
     * rebuilds keep the pager's current page instead of returning to page 1. onItemSelected clears
     * it after the first spinner callback, so later rebuilds from that path start on page 1.
     */
    private boolean mSaveBackState = false;

    // Add content request code
    public static final int REQUEST_PHOTO_PICKER = 100;
    public static final int REQUEST_PHOTO_PICKER_ADD_PHOTOS = 101;

    // Select cover request code
    public static final int REQUEST_PHOTO_PICKER_COVER_SELECT = 102;

    // Resource types for getResource
    public static final int DIMENSION_TYPE = 0;
    /**
     * getResource reads a dimension for DIMENSION_TYPE and an integer for INTEGER_TYPE; any other
     * type value yields 0.
     */
    public static final int INTEGER_TYPE = 1;

    public static final String PREFS_STORY_LIST = "AsusStory_Story_List";

    private AlertDialog mAlertDialog;

    public static final String ORIENTATION = "story_list_orientation";

    // Initial key in shared preference
    public static final String INITIAL_TUTORIAL = "story_list_initial_int";
    /**
     * These values are stored under INITIAL_TUTORIAL and dispatched in onResume. A missing key
     * reads as DISMISS_INITIAL_TYPE. The two _BACK_ values are rewritten to their plain forms
     * before the activity finishes, and DISMISS_NORMAL_TYPE opens no tutorial.
     */
    public static final int DISMISS_INITIAL_TYPE = 11;
    public static final int DISMISS_IMPORT_TYPE = 10;
    public static final int DISMISS_NORMAL_TYPE = 12;
    public static final int DISMISS_IMPORT_BACK_TYPE = 13;
    public static final int DISMISS_INITIAL_BACK_TYPE = 14;

    // Request intent for Edit Text
    public static final int REQUEST_EDIT_TEXT = 104;

    // Request intent for Choose New Story
    public static final int REQUEST_CHOOSE_NEW_STORY = 105;

    // Request intent for recovery & update
    public static final int REQUEST_RECOVERY_UPDATE = 106;

    // Request intent for import Tutorial
    public static final int REQUEST_IMPORT_TUTORIAL = 103;
    // Save current story page index
    public static final String PAGE_NUMBER = "story_list_page_number";
    // Save current story sort type
    public static final String SORT_BY = "story_list_sort_by";
    // SaveInstanceState key
    private static final String STORY_SAVE_INSTANCE_STATE = "save_instance_state";

    // First time entering story
    public static final String FIRST_INTO_STORY = "first_into_story";

    /**
     * Static so that fragments and ActivityResultTask see the same order. onItemSelected maps
     * spinner position 0 to SORT_BY_CREATE_TIME and any other position to SORT_BY_NAME, and the
     * choice is persisted under SORT_BY. Every sortBy call in this class passes it, so list
     * positions such as StoryListFragment.sStoryPosition only make sense under the current value.
     */
    public static int sStorySortBy = StoryListManager.SORT_BY_CREATE_TIME;
    /**
     * Pattern for the time suffix that ActivityResultTask appends when an imported album name
     * already exists.
     */
    private static final String DATE_FORMAT = "yyyyMMddkmmss";
    /**
     * Sent to PhotoPickerActivity as extra_limit when a newly named story opens the picker.
     */
    public static final int PHOTO_LIMIT = 600;
    public static int sNavigationItemPosition = 0;
    // Store instance of view pager
    private ViewPager mViewPager;
    // Store instance of story list helper
    private StoryListHelper mStoryListHelper;
    // Store instance of story model
    private StoryListManager mStoryManager;
    // Store instance of view pager adapter
    private StoryListPageAdapter mPageAdapter;
    // Store instance of progress bar and text view
    private SeekBar mSeekBar;
    /**
     * Bubble above the seek bar that shows the page number; setPopText positions and shows it, and
     * dismissPopText hides it after a delay.
     */
    private RelativeLayout mPopLayout;
    private TextView mPopTextView;
    /**
     * Import action. init hides it, but performClick from the REQUEST_CHOOSE_NEW_STORY result
     * still runs its onClick branch.
     */
    private LinearLayout mActionImport;
    // Store instance of process dialog
    private ProgressDialog mProgressDialog;
    // Store instance of spinner
    private Spinner mActionSpinner;
    // Store instance of list popup window
    private ListPopupWindow mPopUpWindow;
    // Store instance of list pop menu button
    private ImageView mMenu;
    /**
     * Created in init with a byte budget of one eighth of the memory class: a memory class of 64
     * gives 1024 * 1024 * 64 / 8 = 8388608 bytes. Other code reaches it through getCache.
     */
    private LruCacheBitmap mMemoryCache;
    // Store instance of resources
    private Resources mRes;
    // Store instance of savedInstanceState
    private Bundle mSavedInstanceState;
    // Store current orientation in shared preference
    private int mOrientation;
    // Index of seekBar tracking
    private int mSeekBarIndex;
    // List of seekBar
    private ArrayList<Integer> mSeekBarList = new ArrayList<Integer>();
    // List of seekBar sort
    private ArrayList<Integer> mSeekBarSortList = new ArrayList<Integer>();
    // List of seekBar range
    private ArrayList<Integer> mSeekBarRangeList = new ArrayList<Integer>();

    // Compute application smallestScreenWidthDp value of device
    public static int sSwDpValue;
    // To check if it's the import toggle
    private boolean mToggleImportFlag = false;

    /**
     * Created once in onCreate. Its docedeCover result decides whether the restore menu item opens
     * StoryListBackupActivity or the no-backup dialog.
     */
    private ImportUtil mImportUtil;

    /**
     * When sSwDpValue equals SMALLEST_WIDTH_DP_VALUE_PHONE, the home page holds
     * story_list_other_page_items instead of story_list_home_page_items in sortStoryItems,
     * updateTotalPageSize and findItemInPage.
     */
    public static final int SMALLEST_WIDTH_DP_VALUE_PHONE = 100;
    public static final int SMALLEST_WIDTH_DP_VALUE_PHONE_MAX = 360;

    // Total page number in story list screen
    private int mTotalPage = 1;

    /**
     * Prepares state shared with other instances and draws the shelf strips; the story pages
     * themselves are built later in onStart, once init has bound the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The FIRST_INTO_STORY flag makes the enter event fire only on the very first creation;
        // commit writes the flag synchronously before execution continues.
        SharedPreferences firstIntoStory = getSharedPreferences(
                PREFS_STORY_LIST, Context.MODE_PRIVATE);
        boolean isFirst = firstIntoStory.getBoolean(FIRST_INTO_STORY, true);
        if (isFirst) {
            sendEventToGA("Enter story", null, null);
            SharedPreferences.Editor editor = firstIntoStory.edit();
            editor.putBoolean(FIRST_INTO_STORY, false);
            editor.commit();
        }

        if (DEBUG)
            Log.d(TAG, "onCreate");
        if (DEBUG)
            Log.d("versionCode", "versionCode: " + getCurrentVersionCode());
        StroyUtil.createBackUpTempFolder();
        setContentView(R.layout.story_list_activity);

        mSavedInstanceState = savedInstanceState;
        mRes = getResources();
        // A new instance starts outside the saved-state path; onSaveInstanceState sets the flag
        // again if the system saves this instance.
        sSaveInstanceState = false;

        if (mImportUtil == null) {
            mImportUtil = new ImportUtil(this);
        }

        // Read before any page layout: sortStoryItems compares it against
        // SMALLEST_WIDTH_DP_VALUE_PHONE to size the home page.
        sSwDpValue = mRes.getConfiguration().smallestScreenWidthDp;

        sMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(sMetrics);

        mStoryListHelper = StoryListHelper.getInstance(this);

        mStoryManager = new StoryListManager(this);

        SharedPreferences settings = getSharedPreferences(PREFS_STORY_LIST,
                Context.MODE_PRIVATE);
        // mOrientation keeps the value stored by an earlier creation (-1 the first time), while
        // the preference is updated to the current orientation. The cover-select result later
        // compares mOrientation with getOrientation to choose a full rebuild over an in-place
        // update.
        mOrientation = settings.getInt(ORIENTATION, -1);
        mSaveBackState = settings.getBoolean(STORY_SAVE_INSTANCE_STATE, false);
        if (mOrientation != getOrientation()) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(ORIENTATION, getOrientation());
            editor.commit();
        }

        // Marks the adapter as initial so the coming onStart runs init and builds the list;
        // onPause and onRestart clear the mark, so a return to the foreground skips that work.
        StoryListFragmentAdapter.sIsInitial = true;

        // Check map availability
        String[] libs = getPackageManager().getSystemSharedLibraryNames();
        for (String lib : libs) {
            if ("com.google.android.maps".equals(lib)) {
                mMapAvailable = true;
                break;
            }
        }

        // The loop below starts at 1, so count 3 draws two shelf strips in landscape and count 4
        // draws three in portrait.
        int count;
        if (getOrientation() != Configuration.ORIENTATION_PORTRAIT) {
            count = 3;
        } else {
            count = 4;
        }

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.activity_relativeLayout);
        int w = getResDimension(R.dimen.story_list_under_bar_width);
        int h = getResDimension(R.dimen.story_list_under_bar_height);
        int itemWidth = getResDimension(R.dimen.story_list_item_width);
        int hMargin = getResDimension(R.dimen.story_list_horizontal_margin);
        int hSpace = getResDimension(R.dimen.story_list_horizontal_spacing);
        int col = getResources().getInteger(R.integer.story_list_number_column);
        // Aligns the strips with the centred grid: hMargin minus half the width left over by col
        // items and their gaps, minus 10 dp. Example: screen 1080, items 300, 3 columns, gap 30,
        // hMargin 40 and density 3 give content 960 and half the free width 60, so 40 - 60 - 30 =
        // -50, which is clamped to 0 below.
        int left = (int) ((hMargin - (getScreenSize().x - (itemWidth * col + (col - 1) * hSpace)) / 2) - 10 * sMetrics.density);
        if (left < 0) {
            left = 0;
        }
        for (int i = 1; i < count; i++) {
            View view = new View(this);
            if (getOrientation() != Configuration.ORIENTATION_PORTRAIT) {
                view.setBackgroundResource(R.drawable.l_story_list_shelf);
            } else {
                view.setBackgroundResource(R.drawable.p_story_list_shelf);
            }
            LayoutParams params = new LayoutParams(w, h);
            params.leftMargin = left;

            // Each strip's top equals the bottom edge of row i as getPixelFromIndex computes it,
            // so the strips sit under rows 1 to count - 1.
            params.topMargin = getPixelFromIndex(i);

            view.setLayoutParams(params);
            view.bringToFront();
            layout.addView(view);
        }
    }

    // Get resource's dimension
    private int getResDimension(int id) {
        return mRes.getDimensionPixelSize(id);
    }

    /**
     * Get pixel by row index
     *
     * @param index
     *            row index
     * @return the relative position top base on root relative layout
     */
    public int getPixelFromIndex(int index) {
        int row = index;
        int vMargin = getResDimension(R.dimen.story_list_vertical_margin);
        int vSpace = getResDimension(R.dimen.story_list_vertical_spacing);
        int height = getResDimension(R.dimen.story_list_item_height);

        // Bottom edge of the given row when rows start at vMargin and are separated by vSpace:
        // with height 200, vMargin 20 and vSpace 10, row 1 gives 220 and row 2 gives 430.
        int y = height * row + vMargin + (row - 1) * vSpace;
        return y;
    }

    /**
     * Binds the views and listeners that every initStoryItems variant uses (mViewPager, mSeekBar,
     * mPopLayout, mActionSpinner), so it has to run before any of them. onStart calls it only
     * while StoryListFragmentAdapter.sIsInitial is set.
     */
    private void init() {
        if (DEBUG)
            Log.d(TAG, "init");
        SharedPreferences settings = getSharedPreferences(PREFS_STORY_LIST,
                Context.MODE_PRIVATE);

        LinearLayout layout = (LinearLayout) findViewById(R.id.activity_layout);
        if (getOrientation() != Configuration.ORIENTATION_PORTRAIT) {
            layout.setBackgroundResource(R.drawable.story_list_l_bg);
        } else {
            layout.setBackgroundResource(R.drawable.story_list_p_bg);
        }
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mViewPager.setOnPageChangeListener(this);
        // Keeps up to two pages on each side of the current one alive, so their fragments are not
        // rebuilt on every swipe.
        mViewPager.setOffscreenPageLimit(2);

        mSeekBar = (SeekBar) findViewById(R.id.seekBar);
        mSeekBar.setOnSeekBarChangeListener(this);

        mPopLayout = (RelativeLayout) findViewById(R.id.pop_layout);
        mPopTextView = (TextView) findViewById(android.R.id.text1);

        final ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));

        int memClass = am.getMemoryClass();

        final int cacheSize = 1024 * 1024 * memClass / 8;
        mMemoryCache = new LruCacheBitmap(cacheSize);

        mMenu = (ImageView) findViewById(R.id.actionbar_menu);
        mMenu.setOnClickListener(this);

        ArrayAdapter<String> adapter = new StoryListSpinnerAdapter(this, 0,
                getResources()
                        .getStringArray(R.array.story_list_sortby));

        mActionSpinner = (Spinner) findViewById(R.id.actionbar_spinner);
        mActionSpinner.setAdapter(adapter);
        mActionSpinner.setOnItemSelectedListener(this);

        // Restores the stored sort index into the spinner. The spinner's resulting selection
        // callback reaches onItemSelected, which rebuilds only when the stored value differs.
        sStorySortBy = settings.getInt(SORT_BY, sStorySortBy);
        mActionSpinner.setSelection(sStorySortBy);

        mActionImport = (LinearLayout) findViewById(R.id.actionbar_import);
        mActionImport.setVisibility(View.GONE);
        mActionImport.setOnClickListener(this);
    }

    /**
     * Builds the list only for a fresh instance, that is while sIsInitial is set. A launch
     * carrying album ids and an album name imports that album. A plain launch builds the pages 700
     * ms later through a Handler. A recreated instance, or one flagged by sSaveInstanceState,
     * builds them at once. super.onStart runs after this work.
     */
    @Override
    protected void onStart() {
        if (DEBUG)
            Log.d(TAG, "onStart @ sIsInitial: "
                    + StoryListFragmentAdapter.sIsInitial);
        if (StoryListFragmentAdapter.sIsInitial) {
            init();
            if (!sSaveInstanceState) {
                if (mSavedInstanceState == null) {
                    if (getIntent() != null
                            && getIntent().hasExtra(
                                    EXTRA_ASUS_PHOTO_STAMP_ALBUM_IDS)
                            && getIntent().hasExtra(
                                    EXTRA_ASUS_PHOTO_STAMP_ALBUM_NAME)) {
                        boolean bIsSpecialChars = false;
                        String mReturnName = getIntent().getStringExtra(
                                EXTRA_ASUS_PHOTO_STAMP_ALBUM_NAME);
                        char[] specialChars = { '?', '/', '\\', '<', '>', '?',
                                '\"', '*' };// characters not allowed in a story name
                        String st;
                        // Every character of the album name is checked. A match shows a toast,
                        // calls finish and sets bIsSpecialChars, so no import starts.
                        for (int index = 0; index < mReturnName.length(); index++) {
                            st = new String(specialChars);
                            if (st.contains(String.valueOf(mReturnName
                                    .charAt(index)))) {
                                Toast.makeText(this,
                                        R.string.name_has_special_char,
                                        Toast.LENGTH_SHORT).show();
                                bIsSpecialChars = true;
                                finish();
                            }
                        }

                        if (!bIsSpecialChars) {
                            // initStoryItems() treats the launch intent as an album-picker result
                            // and runs ActivityResultTask on it.
                            StoryListFragmentAdapter.sIsInitial = false;
                            initStoryItems();
                        }

                    } else {
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // getCurrentPageIndex reads the pager's current item (1-based),
                                // not the PAGE_NUMBER preference, so the page kept is whatever the
                                // pager shows at that moment.
                                initStoryItems(
                                        true,
                                        mSaveBackState ? getCurrentPageIndex()
                                                : 1);
                            }
                        }, 700);
                    }

                } else {
                    initStoryItems(true,
                            mSaveBackState ? getCurrentPageIndex() : 1);
                }

            } else {
                StoryListFragmentAdapter.sIsInitial = false;
                initStoryItems(true, mSaveBackState ? getCurrentPageIndex() : 1);
                sSaveInstanceState = false;
            }
        }

        super.onStart();
    }

    /**
     * Returning from a stopped state skips the onStart rebuild. Instead, each existing page
     * fragment checks its items against the stored data, and pages for which getCurrentFragment
     * returns null are skipped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (DEBUG)
            Log.d(TAG, "onRestart");

        StoryListFragmentAdapter.sIsInitial = false;

        for (int i = 0; i < mTotalPage; i++) {
            StoryListFragment fragment = (StoryListFragment) mStoryListHelper
                    .getCurrentFragment(i);
            if (fragment != null) {
                fragment.checkStoryItemInconsistent();
            }
        }
    }

    /**
     * Routes to a tutorial based on INITIAL_TUTORIAL, then resizes the seek bar for the current
     * page count. updateIndicatorSize uses mSeekBar, so onStart must already have run init.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (DEBUG)
            Log.d(TAG, "onResume");
        sSaveInstanceState = false;
        int initialInt = getInitialType();

        switch (initialInt) {
        // Import tutorial state: when getApplicationInfo finds the import package, the list
        // tutorial opens; when it throws NameNotFoundException, the import tutorial opens instead.
        case DISMISS_IMPORT_TYPE:
            try {
                getPackageManager().getApplicationInfo(ASUS_STUDIO, 0);
                Intent intent = new Intent(this,
                        StoryListTutorialActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } catch (NameNotFoundException e) {
                Intent intent = new Intent(this,
                        StoryImportTutorialActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

            break;
        // This is also the case when the key was never written, so the list tutorial opens until
        // something stores another type.
        case DISMISS_INITIAL_TYPE:
            Intent intent = new Intent(this, StoryListTutorialActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            break;
        // The back types store the matching non-back type and close the activity, so the next
        // resume opens that tutorial again.
        case DISMISS_IMPORT_BACK_TYPE:
            SharedPreferences settings1 = getSharedPreferences(
                    PREFS_STORY_LIST, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor1 = settings1.edit();
            editor1.putInt(INITIAL_TUTORIAL, DISMISS_IMPORT_TYPE);
            editor1.commit();
            finish();
            break;
        case DISMISS_INITIAL_BACK_TYPE:
            SharedPreferences settings2 = getSharedPreferences(
                    PREFS_STORY_LIST, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor2 = settings2.edit();
            editor2.putInt(INITIAL_TUTORIAL, DISMISS_INITIAL_TYPE);
            editor2.commit();
            finish();
            break;
        }

        updateIndicatorSize();
    }

    /**
     * Clears the initial flag so the onStart that follows this pause does not rebuild the list;
     * onDestroy sets it back for the next instance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (DEBUG)
            Log.d(TAG, "onPause");
        StoryListFragmentAdapter.sIsInitial = false;
    }

    /**
     * Back is ignored while sSaveInstanceState is set, that is between onSaveInstanceState and the
     * next onResume or onCreate.
     */
    @Override
    public void onBackPressed() {
        if (DEBUG)
            Log.d(TAG, "onBackPressed");
        if (!sSaveInstanceState) {
            super.onBackPressed();
        }
    }

    /**
     * Leaves state for the next instance. It removes the story index extra so a later
     * initStoryItems does not jump to it, re-arms sIsInitial, saves the current page and dismisses
     * dialogs, because a dialog still showing when its activity is destroyed leaks its window.
     */
    @Override
    protected void onDestroy() {
        if (DEBUG)
            Log.d(TAG, "onDestroy");
        getIntent().removeExtra("story_item_index_extra");

        StoryListFragmentAdapter.sIsInitial = true;

        SharedPreferences settings = getSharedPreferences(PREFS_STORY_LIST,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(PAGE_NUMBER, getCurrentPageIndex());
        editor.commit();

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Stores the page and sets STORY_SAVE_INSTANCE_STATE, which the next onCreate loads into
     * mSaveBackState so rebuilds keep the page. Dialog visibility goes into the bundle for
     * onRestoreInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (DEBUG)
            Log.d(TAG, "onSaveInstanceState");
        sSaveInstanceState = true;
        SharedPreferences settings = getSharedPreferences(PREFS_STORY_LIST,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(PAGE_NUMBER, getCurrentPageIndex());
        editor.putBoolean(STORY_SAVE_INSTANCE_STATE, true);
        editor.commit();

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            outState.putBoolean(BUNDLE_PROGRESS_DIALOG_SHOWN, true);
        }
        if (mAlertDialog != null) {
            outState.putBoolean(BUNDLE_DIALOG_STATE, mAlertDialog.isShowing());
        }
    }

    /**
     * Reopens the dialogs recorded by onSaveInstanceState. A recreated progress dialog belongs to
     * this instance only, so a 10 s timer rebuilds the list from page 1 and closes the dialog if
     * it is still up.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (DEBUG)
            Log.d(TAG, "onRestoreInstanceState");
        boolean isProgressDialogShowing = savedInstanceState
                .getBoolean(BUNDLE_PROGRESS_DIALOG_SHOWN);
        if (isProgressDialogShowing) {
            mProgressDialog = ProgressDialog
                    .show(this, "",
                            getString(R.string.story_list_activity_progress_dialog_message),
                            true);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        initStoryItems(false, 1);
                        mProgressDialog.dismiss();
                    }

                }
            }, 10000);
        }

        if (savedInstanceState.getBoolean(BUNDLE_DIALOG_STATE)) {
            showNoBackupDialog();
        }
    }

    /**
     * Reads INITIAL_TUTORIAL, defaulting to DISMISS_INITIAL_TYPE when nothing has been stored.
     */
    private int getInitialType() {
        int initialInt;

        SharedPreferences settings = getSharedPreferences(PREFS_STORY_LIST,
                Context.MODE_PRIVATE);
        initialInt = settings.getInt(INITIAL_TUTORIAL, DISMISS_INITIAL_TYPE);

        return initialInt;
    }

    /**
     * Derived from the display size rather than the configuration; a square display counts as
     * portrait.
     */
    public int getOrientation() {
        Point outSize = new Point();
        outSize = getScreenSize();

        return outSize.x > outSize.y ? Configuration.ORIENTATION_LANDSCAPE
                : Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Gets device's screen size
     *
     * @return Screen resolution size if execute success
     */
    public Point getScreenSize() {
        Point outSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(outSize);
        return outSize;
    }

    /**
     * Handles the overflow menu, which is rebuilt on every click, and the import action.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.actionbar_menu:
            int width = (int) getResources().getDimension(
                    R.dimen.story_list_pop_window_2_width);
            int height = (int) getResources().getDimension(
                    R.dimen.story_list_pop_window_2_height);
            int offset = (int) getResources().getDimension(
                    R.dimen.story_list_pop_window_vertical_offset);

            // check becomes true when the list is non-empty and at least one story makes
            // isNullStory return false, that is, it has a readable photo or a text component. It
            // is the last flag passed to StoryListInfoAdapter. Each isNullStory call sorts the
            // list again and may open files.
            boolean isNull = false;
            boolean check = false;
            int size = mStoryManager.sortBy(sStorySortBy).size();
            for (int i = 0; i < size; i++) {
                if (!isNullStory(i)) {
                    isNull = true;
                }
            }

            check = mStoryManager.sortBy(sStorySortBy).size() > 0 && isNull;

            String[] items = getResources().getStringArray(
                    R.array.story_list_actionbar_menu);
            ArrayAdapter<String> adapter = new StoryListInfoAdapter(this, 0,
                    items, true, true, check);

            mPopUpWindow = new ListPopupWindow(this);
            mPopUpWindow.setAdapter(adapter);
            mPopUpWindow.setAnchorView(view);
            mPopUpWindow.setVerticalOffset(offset);
            mPopUpWindow.setModal(true);
            mPopUpWindow.setWidth(width);
            mPopUpWindow.setHeight(height);
            mPopUpWindow
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                View view, int pos, long id) {
                            mPopUpWindow.dismiss();
                            // Menu positions: 0 opens backup. 1 opens recovery when docedeCover
                            // lists something, with the result returning as
                            // REQUEST_RECOVERY_UPDATE, and shows the no-backup dialog otherwise. 2
                            // opens the about screen.
                            switch (pos) {
                            case 0:
                                Intent intent = new Intent();
                                intent.setClass(StoryListActivity.this,
                                        StoryListBackupActivity.class);
                                intent.putExtra("backup_or_recovery", StoryListBackupActivity.BACKUP_STATE);
                                startActivity(intent);
                                break;
                            case 1:
                                if (DEBUG)
                                    Log.d(TAG,
                                            "Restore files: "
                                                    + mImportUtil.docedeCover()
                                                            .size());

                                if (mImportUtil.docedeCover().size() > 0) {
                                    Intent recovery = new Intent();
                                    recovery.setClass(StoryListActivity.this,
                                            StoryListBackupActivity.class);
                                    recovery.putExtra("backup_or_recovery", StoryListBackupActivity.RECOVERY_STATE);
                                    startActivityForResult(recovery,
                                            REQUEST_RECOVERY_UPDATE);
                                } else {
                                    showNoBackupDialog();
                                }

                                break;
                            case 2:
                                Intent aboutIntent = new Intent(
                                        StoryListActivity.this,
                                        StoryListAboutActivity.class);
                                startActivity(aboutIntent);
                                break;

                            }
                        }
                    });
            mPopUpWindow.show();
            break;
        case R.id.actionbar_import:
            try {
                PackageInfo info = getPackageManager().getPackageInfo(
                        ASUS_STUDIO, 0);
                // An installed import package whose versionName differs from the version constant
                // launches the album picker. The version equal to the constant, or no package at
                // all, opens the download screen instead.
                if (!info.versionName.equals(ASUS_STUDIO_VERSION_NAME)) {
                    // The flag blocks a second picker launch until the album-picker result in
                    // onActivityResult clears it.
                    if (!mToggleImportFlag) {
                        mToggleImportFlag = true;
                        Intent intent = new Intent(
                                INTENT_ASUS_PHOTO_STAMP_ALBUM_PICKER);
                        try {
                            startActivityForResult(intent,
                                    REQUEST_ASUS_PHOTO_STAMP_ALBUM_PICKER);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    popDownloadDialog();
                }
            } catch (NameNotFoundException e) {
                e.printStackTrace();
                popDownloadDialog();
            }
            break;
        }

    }

    /**
     * Resets the helper's delete and rename flags and maps the position to a sort constant. It
     * rebuilds only when a stored SORT_BY exists and differs; the first selection ever just stores
     * the value. Clearing mSaveBackState at the end means the stored page is honoured only up to
     * the first spinner callback.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
            long id) {
        if (DEBUG)
            Log.d(TAG, "onItemSelected @ pos: " + pos);

        mStoryListHelper.setDeleteChanged(false);
        mStoryListHelper.setRenameChanged(false);

        sStorySortBy = pos != 0 ? StoryListManager.SORT_BY_NAME : StoryListManager.SORT_BY_CREATE_TIME;
        SharedPreferences settings = getSharedPreferences(PREFS_STORY_LIST,
                Context.MODE_PRIVATE);

        if (!settings.contains(SORT_BY)) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(SORT_BY, sStorySortBy);
            editor.commit();
        } else {

            if (settings.getInt(SORT_BY, sStorySortBy) != sStorySortBy) {

                StoryListFragmentAdapter.sIsInitial = false;

                SharedPreferences.Editor editor = settings.edit();
                editor.putInt(SORT_BY, sStorySortBy);
                editor.commit();

                initStoryItems(true,
                        mSaveBackState ? getCurrentPageIndex() : 1);
            }
        }
        mSaveBackState = false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (DEBUG)
            Log.d(TAG, "onPageScrollStateChanged @ state: " + state);
        // Hides the page bubble half a second after a swipe settles.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            dismissPopText(500);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if (DEBUG)
            Log.d(TAG, "onPageSelected @ position: " + position);
        // Moves the thumb to the page's stop in mSeekBarRangeList. The resulting onProgressChanged
        // reaches setIndicator, whose turnPageTo does nothing when the pager already shows that
        // page.
        mSeekBar.setProgress(mSeekBarRangeList.get(position));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        if (DEBUG)
            Log.d(TAG, "onProgressChanged @ progress: " + progress);
        setIndicator(seekBar, progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * On release, the thumb snaps to the stop of the page that setIndicator picked, unless it lies
     * exactly on the boundary value mSeekBarList[mSeekBarIndex]; that page is then shown.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (DEBUG)
            Log.d(TAG, "onStopTrackingTouch");

        dismissPopText(500);

        int progress = seekBar.getProgress();
        if (progress != mSeekBarList.get(mSeekBarIndex)) {
            seekBar.setProgress(mSeekBarRangeList.get(mSeekBarIndex - 1));
        }
        turnPageTo(mSeekBarIndex - 1);
    }

    /**
     * Finds the page a progress value falls in by sorting the value into the boundary list. With 3
     * pages and a max of 100 the boundaries are 0, 33, 66 and 100. Progress 50 sorts to index 2,
     * so the bubble reads 2 and page index 1 is shown. Progress 0 sorts to index 0, which is
     * forced up to 1 below.
     */
    private void setIndicator(final SeekBar seekBar, final int progress) {
        mSeekBarSortList.clear();
        mSeekBarSortList.addAll(mSeekBarList);
        mSeekBarSortList.add(progress);
        Collections.sort(mSeekBarSortList);

        mSeekBarIndex = mSeekBarSortList.indexOf(progress);

        if (mSeekBarIndex == 0) {
            mSeekBarIndex = 1;
        }

        // The bubble's position needs the seek bar's measured width, so the runnable reposts
        // itself every 50 ms until layout has given the bar a width.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                if (mSeekBar.getWidth() == 0) {
                    new Handler().postDelayed(this, 50);
                } else {
                    setPopText(progress, String.valueOf(mSeekBarIndex));
                }
            }
        });

        turnPageTo(mSeekBarIndex - 1);
    }

    /**
     * Sizes the seek bar for mTotalPage and rebuilds its lists: mSeekBarList gets one boundary per
     * page start plus the max, and mSeekBarRangeList gets one thumb stop per page. setIndicator,
     * onPageSelected and the initStoryItems variants index into both lists, so this has to run
     * after every change of page count.
     */
    private void updateIndicatorSize() {
        if (DEBUG)
            Log.d(TAG, "updateIndicatorSize");

        mSeekBarList.clear();
        mSeekBarRangeList.clear();

        int progressWidth = 0;

        float density = sMetrics.density;
        // The base width is the screen width divided by story_list_seekbar_scale, then widened
        // with the page count; a single page gives width 0. Example: 1080 px, scale 3 and density
        // 3 give 360, and 3 pages give 360 - 150 = 210 px.
        int temp = getScreenSize().x
                / getResource(INTEGER_TYPE,
                        R.integer.story_list_seekbar_scale);

        switch (mTotalPage) {
        case 1:
            progressWidth = 0;
            break;
        case 2:
            progressWidth = (int) (temp - 100 * density);
            break;
        case 3:
            progressWidth = (int) (temp - 50 * density);
            break;
        case 4:
            progressWidth = (int) (temp - 0 * density);
            break;
        case 5:
            progressWidth = (int) (temp + 50 * density);
            break;
        default:
            if (mTotalPage >= 6 && mTotalPage <= 10) {
                progressWidth = (int) (temp + 150 * density);
            } else if (mTotalPage >= 11) {
                progressWidth = (int) (temp + 200 * density);
            }
            break;
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                progressWidth, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.bottomMargin = getResource(DIMENSION_TYPE,
                R.dimen.story_list_seekbar_bottom_margin);
        mSeekBar.setLayoutParams(params);

        // Integer division: a max of 100 and 3 pages give interval 33 and boundaries 0, 33 and 66.
        int interval = mSeekBar.getMax() / mTotalPage;

        for (int i = 0; i < mTotalPage; i++) {
            mSeekBarList.add(i * interval);
        }

        int num;
        // Stops are the two ends and, between them, the middle of each interval. With max 100 and
        // 4 pages the interval is 25 and the stops are 0, 12 + 25 = 37, 12 + 50 = 62 and 100. With
        // 2 pages the stops are 0 and the max.
        for (int i = 0; i < mTotalPage; i++) {
            if (mTotalPage > 2) {
                num = mSeekBarList.get(1) / 2 + mSeekBarList.get(1) * i;
            } else {
                num = mSeekBarList.get(0);
            }

            if (i == 0) {
                mSeekBarRangeList.add(i);
            } else if (i == mTotalPage - 1) {
                mSeekBarRangeList.add(mSeekBar.getMax());
            } else {
                mSeekBarRangeList.add(num);
            }
        }

        // Closing boundary, so mSeekBarList holds one more entry than there are pages.
        mSeekBarList.add(mSeekBar.getMax());
    }

    /**
     * Places the bubble over the progress value: the track width minus a margin is scaled by
     * progress/max, then a drift of progress / story_list_poptext_progress_margin is subtracted.
     * Example: width 600, margin 40 and max 100 give 5.6 px per unit. With the bar's left at 200,
     * a left margin of 10, progress 50 and a drift divisor of 10, the bubble goes to 210 + 280 - 5
     * = 485.
     */
    private void setPopText(int progress, String text) {
        int width = mSeekBar.getWidth()
                - getResource(DIMENSION_TYPE,
                        R.dimen.story_list_seekbar_width_margin);
        int left = mSeekBar.getLeft()
                + getResource(DIMENSION_TYPE,
                        R.dimen.story_list_poptext_left_margin);
        int leftMargin = left;

        float interval = (float) width / (float) mSeekBar.getMax();

        if (progress != 0) {
            leftMargin = (int) (left
                    + (progress * interval) - ((float) progress / (float) getResource(
                    INTEGER_TYPE, R.integer.story_list_poptext_progress_margin)));
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.leftMargin = leftMargin;
        params.bottomMargin = getResource(DIMENSION_TYPE,
                R.dimen.story_list_poptext_bottom_margin);
        mPopLayout.setLayoutParams(params);

        mPopLayout.setVisibility(View.VISIBLE);
        mPopTextView.setText(text);
    }

    /**
     * Hides the bubble after delay ms on the main thread. Several pending calls do no harm, since
     * each one only hides the view if it is still shown.
     */
    private void dismissPopText(int delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPopLayout.isShown()) {
                    mPopLayout.setVisibility(View.GONE);
                }
            }
        }, delay);
    }

    /**
     * Opens the download screen as a separate activity rather than a dialog.
     */
    private void popDownloadDialog() {
        Intent intent = new Intent(this, StoryListImportDownloadActivity.class);
        startActivity(intent);

    }

    /**
     * Get current page index in story list
     *
     * @return Current page index
     */
    public int getCurrentPageIndex() {
        // Pager items are 0-based, while callers and PAGE_NUMBER use 1-based pages.
        return mViewPager.getCurrentItem() + 1;
    }

    /**
     * Set progress dialog
     *
     * @param show
     *            To check if set
     * @param id
     *            Text in progress dialog
     */
    public void setProgressDialog(boolean show, int id) {
        // Only a show request while mProgressDialog is null creates a dialog; -1 selects the
        // default message. Once one exists, show=true shows it again when it is hidden.
        if (show) {
            if (mProgressDialog != null) {
                if (!mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }
            } else {
                if (id == -1) {
                    id = R.string.story_list_activity_progress_dialog_message;
                }
                mProgressDialog = ProgressDialog.show(this, "",
                        mRes.getText(id));
            }
        } else {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                // dismiss can throw IllegalArgumentException when the dialog's window is no longer
                // attached; the exception is logged instead of propagated.
                try {
                    mProgressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "setProgressDialog:IllegalArgumentException\n"
                            + e.toString());
                }
            }
        }
    }

    /**
     * Unlike getResDimension, which rounds through getDimensionPixelSize, dimensions here are
     * truncated by the int cast of getDimension.
     */
    private int getResource(int type, int id) {
        if (type == DIMENSION_TYPE) {
            return (int) mRes.getDimension(id);
        } else if (type == INTEGER_TYPE) {
            return mRes.getInteger(id);
        }
        return 0;
    }

    public LruCacheBitmap getCache() {
        return mMemoryCache;
    }

    /**
     * Switches the pager 100 ms later, and only if it shows a different page, so repeated calls
     * for the current page change nothing. The bubble is always scheduled to hide after 1 s.
     */
    public void turnPageTo(final int index) {
        if (mViewPager.getCurrentItem() != index) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    mViewPager.setCurrentItem(index);
                }
            }, 100);
        }
        dismissPopText(1000);
    }

    /**
     * Initialize fragments according to output story list data
     *
     * @param jump
     *            To check if jump
     * @param currentPage
     *            Current page index
     */
    public void initStoryItems(boolean jump, int currentPage) {
        // Pages and seek-bar lists are rebuilt first, because the new adapter takes mTotalPage and
        // the progress lookup below reads mSeekBarRangeList.
        sortStoryItems(mStoryManager.sortBy(sStorySortBy).size());

        mPageAdapter = new StoryListPageAdapter(this,
                getSupportFragmentManager(), mTotalPage);
        try {
            // An IllegalStateException from setAdapter is logged, and the pager keeps its previous
            // adapter.
            mViewPager.setAdapter(mPageAdapter);
        } catch (IllegalStateException e) {
            Log.e(TAG, "initStoryItems:IllegalStateException\n" + e.toString());
        }

        int item;
        try {
            // currentPage is 1-based; a page past the end, or page 0, falls back to the last stop.
            // Example: currentPage 5 with 3 pages reads index 4, which throws, so index 2 is used.
            item = mSeekBarRangeList.get(currentPage - 1);
        } catch (IndexOutOfBoundsException e) {
            item = mSeekBarRangeList.get(mSeekBarRangeList.size() - 1);
        }
        mSeekBar.setProgress(item);

        if (jump) {
            int index;
            // A story index left in the launch intent takes priority over currentPage; onDestroy
            // removes it.
            if (getIntent().hasExtra("story_item_index_extra")) {
                StoryListFragmentAdapter.sIsInitial = false;

                int extra = getIntent().getIntExtra(
                        "story_item_index_extra", 0);
                int homeCount = getResources().getInteger(
                        R.integer.story_list_home_page_items);
                int otherCount = getResources().getInteger(
                        R.integer.story_list_other_page_items);
                // Maps an item index to a 0-based page: the home page holds homeCount items, every
                // later page otherCount. With 7 and 8, items 0..6 go to page 0 and 7..14 to page 1.
                if (extra < homeCount) {
                    index = 0;
                } else {
                    index = 1 + (extra - homeCount) / otherCount;
                }
            } else {
                index = currentPage - 1;
            }

            turnPageTo(index);
        }

    }

    /**
     * Import path for a launch intent: the pages are sized for the current list, then
     * ActivityResultTask treats the launch intent itself as an album-picker result.
     */
    private void initStoryItems() {
        if (DEBUG)
            Log.d(TAG, "initStoryItems()-EXPORT FROM ASUSSTUDIO");
        ArrayList<StoryModel> modelList = mStoryManager.sortBy(sStorySortBy);
        sortStoryItems(modelList.size());
        new ActivityResultTask(getIntent(), REQUEST_ASUS_PHOTO_STAMP_ALBUM_PICKER)
                .execute();
    }

    /**
     * Splits totalSize sorted stories into StoryListHelper pages: a home page of initItems, then
     * pages of otherItems each. Example with 7, 8 and 20 stories: diff 13 needs 2 more pages,
     * giving 0-6 (7 items), 7-14 (8) and 15-19 (5). Five stories give diff -2 and one page, 0-4.
     */
    public void sortStoryItems(int totalSize) {
        // With no stories, the old pages and mTotalPage are left as they are; only the helper's
        // total and the seek bar are refreshed.
        if (totalSize == 0) {
            if (DEBUG)
                Log.d(TAG, "initStoryItems @ totalItems: 0");
        } else {
            mStoryListHelper.clearPageList();
            int totalItems = totalSize;

            if (DEBUG)
                Log.d(TAG, "initStoryItems @ totalItems: " + totalItems);

            int initItems;
            if (sSwDpValue != SMALLEST_WIDTH_DP_VALUE_PHONE) {
                initItems = getResource(INTEGER_TYPE,
                        R.integer.story_list_home_page_items);
            } else {
                initItems = getResource(INTEGER_TYPE,
                        R.integer.story_list_other_page_items);
            }
            int otherItems = getResource(INTEGER_TYPE,
                    R.integer.story_list_other_page_items);

            final int INIT_PAGE = 1;
            int otherPages = 0;

            int diff = totalItems - initItems;

            if (diff >= 0) {
                int div = diff / otherItems;
                if (diff % otherItems != 0) {
                    otherPages = div + 1;
                } else {
                    otherPages = div;
                }
            }

            mTotalPage = INIT_PAGE + otherPages;

            for (int i = 0; i < mTotalPage; i++) {
                int fromPos, toPos;
                if (i == 0) {
                    fromPos = 0;
                    toPos = fromPos + initItems - 1;
                    if (toPos > totalItems - 1) {
                        toPos = totalItems - 1;
                    }
                } else {
                    fromPos = initItems + (i - 1) * otherItems;
                    // The clamps keep fromPos and toPos inside the list, so the last page holds
                    // whatever remains.
                    if (fromPos > totalItems - 1) {
                        fromPos = totalItems - 1;
                    }

                    toPos = fromPos + otherItems - 1;
                    if (toPos > totalItems - 1) {
                        toPos = totalItems - 1;
                    }
                }

                int size = toPos - fromPos + 1;
                Page page = mStoryListHelper.new Page(i + 1, size, fromPos,
                        toPos);
                mStoryListHelper.addPage(page);

            }
        }

        mStoryListHelper.setTotalPageSize(mTotalPage);

        updateIndicatorSize();
    }

    /**
     * Update page number according to edit item index
     *
     * @param index
     *            Current index
     * @param jump
     *            True to jump after list change, otherwise false
     */
    public void updatePageNumber(int index, boolean jump) {
        // Unlike initStoryItems, this keeps the existing adapter and only updates its page count
        // after moving the seek bar.
        sortStoryItems(mStoryManager.sortBy(sStorySortBy).size());
        if (jump) {
            turnPageTo(index);
        }
        if (DEBUG)
            Log.d(TAG, "updatePageNumber @ sPageIndex: " + getCurrentPageIndex());
        if (DEBUG)
            Log.d(TAG, "updatePageNumber @ index: " + index);

        int progress;
        try {
            // index is 0-based. When it lies past the new page count, the stop of the page before
            // the current one is used; for example, current page 3 reads index 1.
            progress = mSeekBarRangeList.get(index);
        } catch (IndexOutOfBoundsException e) {
            progress = mSeekBarRangeList.get(getCurrentPageIndex() - 2);
        }

        mSeekBar.setProgress(progress);

        mPageAdapter.setTotalPage(mTotalPage);
        mPageAdapter.notifyDataSetChanged();
    }

    /**
     * Dispatches each request code's result. Photo additions and album imports go to
     * ActivityResultTask; cover, name and recovery results are applied here and followed by a
     * rebuild or an in-place update. A cancelled photo picker returns to the current page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DEBUG)
            Log.d(TAG, "onActivityResult");
        Bundle args = new Bundle();
        switch (requestCode) {
        case REQUEST_PHOTO_PICKER:
            if (resultCode == RESULT_OK) {
                new ActivityResultTask(data, REQUEST_PHOTO_PICKER).execute();
            } else {
                turnPageTo(getCurrentPageIndex() - 1);
            }
            break;
        case REQUEST_PHOTO_PICKER_ADD_PHOTOS:
            if (resultCode == RESULT_OK) {
                new ActivityResultTask(data, REQUEST_PHOTO_PICKER_ADD_PHOTOS)
                        .execute();
            } else {
                turnPageTo(getCurrentPageIndex() - 1);
            }

            break;
        case REQUEST_PHOTO_PICKER_COVER_SELECT:
            if (resultCode == RESULT_OK) {

                long[] ids = data
                        .getLongArrayExtra("extra_selected_image_ids");
                String[] pathList = AutoFillUtils.convertIdToPath(this, ids);
                // The edited story is the one at StoryListFragment.sStoryPosition in the current
                // sort order, and the first chosen image becomes the new cover.
                StoryModel model = mStoryManager.sortBy(sStorySortBy).get(
                        StoryListFragment.sStoryPosition);
                String oldCover = model.getCover();
                String newCover = pathList[0];

                Matrix oldMatrix = model
                        .getCoverMatrix(getResources()
                                .getDimensionPixelSize(
                                        R.dimen.story_list_item_image_width));

                if (oldCover == null)
                    oldCover = "";

                Matrix newMatrix = new Matrix();
                float[] matrixParameters = data
                        .getFloatArrayExtra("extra_cover_matrix_value");
                newMatrix.setValues(matrixParameters);

                // Nothing is written unless the path or the crop matrix changed, or the story had
                // no stored matrix.
                if (!oldCover.equals(newCover) || oldMatrix == null
                        || !oldMatrix.equals(newMatrix)) {
                    if (DEBUG)
                        Log.d("circle", "cover diff");

                    StoryListFragment fragment = (StoryListFragment) mStoryListHelper
                            .getCurrentFragment(getCurrentPageIndex() - 1);

                    // Removes the cache entry keyed by the new cover's media id from the current
                    // page fragment's cache, when that fragment has a cache.
                    LruCache<Long, Bitmap> cache = fragment.getLruCache();
                    if (cache != null) {
                        cache.remove((AutoFillUtils.convertPathToId(this,
                                newCover)[0]));
                    }
                    String storyName = model.getName();
                    StoryContentManager manager = new StoryContentManager(this,
                            model);
                    String info = String.valueOf(manager.getContent().size());
                    // The cover is stored as the path, then '?', then the matrix values joined by
                    // commas, for example path?v0,v1,...,v8 for nine values.
                    String matrixString = "?";
                    for (int i = 0; i < matrixParameters.length; i++) {
                        matrixString = matrixString
                                + String.valueOf(matrixParameters[i]);
                        if (i != matrixParameters.length - 1) {
                            matrixString = matrixString + ",";
                        }
                    }

                    StoryModel newModel = new StoryModel(storyName,
                            newCover + matrixString, info);
                    mStoryManager.edit(model, newModel);
                    // mOrientation still holds the value read in onCreate, so an orientation
                    // change since then rebuilds everything from page 1; otherwise only the shown
                    // item is updated.
                    if (mOrientation != getOrientation()) {
                        initStoryItems(false, 1);
                    } else {
                        Matrix matrix = new Matrix();
                        matrix.setValues(matrixParameters);
                        updateStoryItem(storyName, oldCover, storyName,
                                newCover, matrix);
                    }

                }

            } else {
                turnPageTo(getCurrentPageIndex() - 1);
            }
            break;
        case REQUEST_ASUS_PHOTO_STAMP_ALBUM_PICKER:
            if (DEBUG)
                Log.d(TAG, "onActivityResult - data: " + data);
            // Cleared for any result, so a cancelled picker lets the import action launch again.
            mToggleImportFlag = false;
            if (data != null && resultCode == RESULT_OK) {
                new ActivityResultTask(data, REQUEST_ASUS_PHOTO_STAMP_ALBUM_PICKER)
                        .execute();
            }
            break;
        case REQUEST_EDIT_TEXT:

            if (data != null && resultCode == RESULT_OK) {
                String name = data.getStringExtra("extra_edit_text_name");
                int position = data.getIntExtra("extra_itme_poisiton", 0);
                boolean isNewStoryName = data.getBooleanExtra(
                        "extra_is_new_story_name", false);

                // Any existing story with this name counts as a repeat, except, on a rename, the
                // story at position itself.
                if (checkRepeatName(name, isNewStoryName ? -1 : position)) {
                    args.putStringArray(
                            "repeat_name_dialog",
                            new String[] {
                                    getString(R.string.story_list_activity_info_repeat_dialog_title),
                                    getString(R.string.story_list_activity_info_repeat_dialog_message),
                                    getString(R.string.okay_action) });
                    showRepeatDialog(args, isNewStoryName, position, name);
                } else {
                    // A new story is stored with an empty cover and info "0". The photo picker
                    // then opens with PHOTO_LIMIT, and its result returns as REQUEST_PHOTO_PICKER
                    // for ActivityResultTask.
                    if (isNewStoryName) {
                        sendEventToGA("Create story", null, null);
                        StoryListFragment.sNewStoryName = name;
                        StoryModel model = new StoryModel(name, "", "0");

                        mStoryManager.add(model);

                        Intent intent = new Intent(this,
                                PhotoPickerActivity.class);
                        intent.putExtra("extra_limit", PHOTO_LIMIT);
                        try {
                            startActivityForResult(intent,
                                    REQUEST_PHOTO_PICKER);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }

                        initStoryItems(false, 1);
                    } else {
                        StoryModel oldModel = mStoryManager
                                .sortBy(sStorySortBy).get(position);
                        // A rename that keeps the same name changes nothing.
                        if (!name.equals(oldModel.getName())) {

                            String cover = oldModel.getCover();
                            String info = oldModel.getInfo();
                            Matrix coverMatrix = oldModel
                                    .getCoverMatrix(getResources()
                                            .getDimensionPixelSize(
                                                    R.dimen.story_list_item_image_width));
                            String coverInfo = cover;
                            if (coverMatrix != null) {
                                coverInfo = coverInfo + "?";
                                // Ten slots: getValues fills the nine matrix values and slot 9
                                // takes the rotation from the result intent, so the stored cover
                                // becomes path?v0,...,v8,rotation.
                                float[] matrixParameters = new float[10];
                                coverMatrix.getValues(matrixParameters);
                                float cover_rotation = data
                                        .getFloatExtra(
                                                "extra_cover_matrix_value",
                                                0);
                                matrixParameters[9] = cover_rotation;
                                for (int i = 0; i < matrixParameters.length; i++) {
                                    coverInfo = coverInfo
                                            + String.valueOf(matrixParameters[i]);
                                    if (i != matrixParameters.length - 1) {
                                        coverInfo = coverInfo + ",";
                                    }
                                }
                            }

                            StoryModel newModel = new StoryModel(name,
                                    coverInfo, info);
                            mStoryManager.edit(oldModel, newModel);
                            // The first element from getPageNumber is the 1-based page that now
                            // holds the renamed story; it is used to rebuild and jump there.
                            int[] item = mStoryListHelper.getPageNumber(this,
                                    name);
                            initStoryItems(true, item[0]);
                        }
                    }
                }
            }
            break;

        case REQUEST_IMPORT_TUTORIAL:
            break;
        // The chooser result selects creation by name (0) or the import action (1).
        case REQUEST_CHOOSE_NEW_STORY:
            if (resultCode == RESULT_OK) {
                int position = data.getIntExtra("extra_item_position", 0);
                switch (position) {
                case 0:
                    setNewStoryName();
                    break;
                case 1:
                    mActionImport.performClick();
                }
            }

            break;
        case REQUEST_RECOVERY_UPDATE:
            if (resultCode == RESULT_OK) {
                initStoryItems(false,1);
            }
            break;
        // The returned intent is wrapped in a chooser titled from resources before it is started.
        case StoryListFragment.REQUEST_FROM_DIALOGACTIVITY:
            if (data != null && resultCode == RESULT_OK) {
                Intent shareIntent = Intent.createChooser(
                        data,
                        getResources().getText(
                                R.string.story_list_activity_share_dialog_title));
                startActivity(shareIntent);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Opens the name editor for a new story; its result comes back as REQUEST_EDIT_TEXT with
     * extra_is_new_story_name true.
     */
    public void setNewStoryName() {
        Intent intent = new Intent(this, StoryListEditTextActivity.class);
        intent.putExtra("extra_edit_text_name", "");
        intent.putExtra("extra_itme_poisiton", StoryListFragment.sStoryPosition);
        intent.putExtra("extra_is_new_story_name", true);
        startActivityForResult(intent, REQUEST_EDIT_TEXT);
    }

    /**
     * The dismiss listener, not the button, reopens the name editor with the rejected name, so
     * closing the dialog in any way sends the user back to edit. The cycle ends when a unique name
     * or a cancelled editor comes back.
     */
    private void showRepeatDialog(Bundle args, final boolean isNewStoryName,
            final int position, final String name) {
        String[] stringArray = args.getStringArray("repeat_name_dialog");
        AlertDialog mDialog = new AlertDialog.Builder(this).create();
        mDialog.setTitle(stringArray[0]);
        mDialog.setMessage(stringArray[1]);
        mDialog.setButton(DialogInterface.BUTTON_POSITIVE, stringArray[2],
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                Intent intent = new Intent(StoryListActivity.this,
                        StoryListEditTextActivity.class);
                intent.putExtra("extra_edit_text_name", name);
                intent.putExtra("extra_itme_poisiton", position);
                intent.putExtra("extra_is_new_story_name", isNewStoryName);
                startActivityForResult(intent, REQUEST_EDIT_TEXT);
            }
        });

        mDialog.show();
    }

    /**
     * Empties the share_story folder under the external cache when external storage is mounted or
     * built in and that cache exists; otherwise it uses the internal cache. Only the folder's
     * direct entries are deleted, and File.delete fails on a non-empty subfolder.
     */
    public void deleteShareImages() {
        String cachePath;

        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            if (getExternalCacheDir() != null)
                cachePath = getExternalCacheDir().getPath();
            else
                cachePath = getCacheDir().getPath();
        } else {
            cachePath = getCacheDir().getPath();
        }

        File folder = new File(cachePath + File.separator + "share_story");

        File[] files = folder.listFiles();

        if (files != null && files.length != 0) {
            for (File f : files) {
                if (f.exists() && f.getName() != "") {
                    f.delete();
                }
            }
        }

    }

    /**
     * Uses findItemInPage to move the pager one page when StoryListFragment.mItemPosition lies
     * outside the shown page. It then fetches that page's fragment through the adapter's
     * instantiateItem and forwards the change to it.
     */
    @Override
    public void updateStoryItem(String oldName, String oldCover,
            String newName, String newCover, Matrix coverMatrix) {
        if (findItemInPage((mViewPager.getCurrentItem() + 1)) != (getCurrentPageIndex())) {
            mViewPager.setCurrentItem(findItemInPage((mViewPager
                    .getCurrentItem() + 1)) - 1);
        }
        StoryListFragment fragment = (StoryListFragment) mViewPager
                .getAdapter().instantiateItem(mViewPager,
                        mViewPager.getCurrentItem());
        fragment.updateStoryItem(oldName, oldCover, oldName, newCover,
                coverMatrix);

    }

    public int findItemInPage(int currentpage) {

        // Offset of the item from the start of this page. Example: with 7 on the home page and 8
        // on the others, on page 2 item 5 gives -2 and moves to page 1, while item 15 gives 8 and
        // moves to page 3. The result moves at most one page.
        int homeItems = getResources().getInteger(
                sSwDpValue != SMALLEST_WIDTH_DP_VALUE_PHONE ? R.integer.story_list_home_page_items
                        : R.integer.story_list_other_page_items);
        int otherItems = getResources().getInteger(
                R.integer.story_list_other_page_items);
        int pageItems = currentpage > 1 ? otherItems : homeItems;
        int fakePos = StoryListFragment.mItemPosition
                - (currentpage > 1 ? homeItems + (currentpage - 2) * otherItems : 0);
        if (DEBUG)
            Log.d("circle", "fakepos:" + fakePos);

        if (fakePos < 0) {
            currentpage = currentpage - 1;
        } else if (fakePos >= pageItems) {
            currentpage = currentpage + 1;
        }

        return currentpage;

    }

    /**
     * Exact, case-sensitive comparison against every story name; a null list means no repeat.
     * ActivityResultTask uses it to add a time suffix to imported album names.
     */
    @Override
    public boolean isRepeatName(String name) {

        ArrayList<StoryModel> list = mStoryManager.sortBy(sStorySortBy);

        if (list == null)
            return false;

        for (StoryModel model : list) {

            String modelName = model.getName();

            if (name.equals(modelName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same match as isRepeatName, but the entry at itemPositon is skipped; -1 matches no index, so
     * every story is checked.
     */
    public boolean checkRepeatName(String name, int itemPositon) {

        ArrayList<StoryModel> storyModelList = mStoryManager
                .sortBy(sStorySortBy);
        if (storyModelList == null)
            return false;

        for (int i = 0; i < storyModelList.size(); i++) {
            StoryModel model = storyModelList.get(i);
            if (i != itemPositon && name.equals(model.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Kept in mAlertDialog so onSaveInstanceState can record whether it is showing and
     * onRestoreInstanceState can reopen it; the OK button only dismisses it.
     */
    private void showNoBackupDialog() {
        mAlertDialog = new AlertDialog.Builder(this).create();
        mAlertDialog.setTitle(getResources()
                .getText(R.string.story_list_nobackup));
        mAlertDialog.setMessage(getResources().getText(
                R.string.story_list_backup_no_backup));
        mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        mAlertDialog.show();
    }

    /**
     * Returns -1 when this app's own package cannot be looked up.
     */
    public int getCurrentVersionCode() {

        PackageManager packageManager = this.getPackageManager();
        String packageName = this.getPackageName();
        int versionCode = -1;

        try {
            PackageInfo packInfo = packageManager.getPackageInfo(packageName,
                    0);
            versionCode = packInfo.versionCode;
        } catch (NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * Returns false as soon as it finds a text component, or a photo component whose file opens;
     * photos with a missing file are skipped. A story with no pages, or only such missing photos,
     * returns true. Pages and components are 1-based in StoryContentManager, hence the + 1
     * offsets.
     */
    private boolean isNullStory(int index) {
        if (mStoryManager == null) {
            mStoryManager = new StoryListManager(this);
        }

        StoryContentManager manager = new StoryContentManager(this,
                mStoryManager.sortBy(StoryListActivity.sStorySortBy).get(index));
        for (int i = 0; i < manager.getContent().size(); i++) {
            for (int component = 0; component < manager.getPage(i + 1)
                    .getAllComponents().size(); component++) {
                try {
                    if (manager.getPage(i + 1).getComponent(component + 1)
                            .getType() == StoryContentManager.ComponentModel.TYPE_PHOTO) {
                        new FileInputStream(manager.getPage(i + 1)
                                .getComponent(component + 1).getPath()).close();
                        return false;
                    } else if ((manager.getPage(i + 1)
                            .getComponent(component + 1).getType() == StoryContentManager.ComponentModel.TYPE_TEXT)) {
                        return false;
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Returns the import package's label from the package manager, or a fixed fallback label when
     * the package is not installed; the context argument is not used.
     */
    public static CharSequence getApplicationName(Context context,
            PackageManager pm) {
        CharSequence applicationName;
        try {
            applicationName = pm.getApplicationLabel(pm.getApplicationInfo(
                    ASUS_STUDIO, 0));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            applicationName = "ASUS Studio";
        }
        return applicationName;
    }

    /**
     * Repeats the page arithmetic of sortStoryItems without rebuilding pages or seek-bar lists,
     * and only tells the adapter the new count. Unlike sortStoryItems, it does not skip an empty
     * list, which yields one page. It needs mPageAdapter, which initStoryItems creates.
     */
    public void updateTotalPageSize() {
        ArrayList<StoryModel> modelList = mStoryManager.sortBy(sStorySortBy);
        int totalItems = modelList.size();

        int initItems;
        if (sSwDpValue != SMALLEST_WIDTH_DP_VALUE_PHONE) {
            initItems = getResource(INTEGER_TYPE,
                    R.integer.story_list_home_page_items);
        } else {
            initItems = getResource(INTEGER_TYPE,
                    R.integer.story_list_other_page_items);
        }
        int otherItems = getResource(INTEGER_TYPE,
                R.integer.story_list_other_page_items);

        final int INIT_PAGE = 1;
        int otherPages = 0;

        int diff = totalItems - initItems;

        if (diff >= 0) {
            int div = diff / otherItems;
            if (diff % otherItems != 0) {
                otherPages = div + 1;
            } else {
                otherPages = div;
            }
        }

        mTotalPage = INIT_PAGE + otherPages;
        mPageAdapter.setTotalPage(mTotalPage);
    }

    /**
     * Use ActivityResultTask to run time-consuming operation when onActivityResult
     *
     */
    public class ActivityResultTask extends
            AsyncTask<Void, Void, StoryModel> {
        /**
         * The request code decides every branch. Photo-picker codes add photos to an existing
         * story and open CurlActivity, while the album-picker code first creates a new story in
         * onPreExecute. Each result gets a fresh instance, since an AsyncTask instance can be
         * executed only once.
         */
        private int mRequestCode;
        private long[] mReturnIds;
        private String mReturnName;
        private long mReturnCoverId;
        private Intent mIntent;
        /**
         * Result of getPageNumber for the target story: element 0 is the page passed to
         * initStoryItems in onPostExecute, and element 2 is the item position. It is set only when
         * the list is not empty.
         */
        private int[] mItemIndex;

        public ActivityResultTask(Intent intent, int requestCode) {
            mIntent = intent;
            mRequestCode = requestCode;
            // The progress dialog opens as soon as the task is constructed, before execute, and
            // onPostExecute closes it.
            setProgressDialog(true, -1);
        }

        @Override
        protected void onPreExecute() {
            if (mRequestCode == REQUEST_PHOTO_PICKER
                    || mRequestCode == REQUEST_PHOTO_PICKER_ADD_PHOTOS) {
                mReturnIds = mIntent
                        .getLongArrayExtra("extra_selected_image_ids");
            } else if (mRequestCode == REQUEST_ASUS_PHOTO_STAMP_ALBUM_PICKER) {

                sendEventToGA("Import from gallery", null, null);

                // Imports use position 0. The new story is stored and the pages are rebuilt here
                // on the main thread, so doInBackground finds the story in the list.
                StoryListFragment.sStoryPosition = 0;
                mReturnIds = mIntent
                        .getLongArrayExtra(EXTRA_ASUS_PHOTO_STAMP_ALBUM_IDS);
                mReturnName = mIntent
                        .getStringExtra(EXTRA_ASUS_PHOTO_STAMP_ALBUM_NAME);
                // Set to -1 when no cover id was passed; the cover override in doInBackground
                // checks the extra again rather than this value.
                mReturnCoverId = mIntent.hasExtra(EXTRA_ASUS_PHOTO_STAMP_COVER_ID) ? mIntent
                        .getExtras().getLong(EXTRA_ASUS_PHOTO_STAMP_COVER_ID)
                        : -1;
                if (DEBUG)
                    Log.d(TAG, "ActivityResultTask @ onPreExecute @ mReturnIds: "
                            + mReturnIds);
                if (DEBUG)
                    Log.d(TAG, "ActivityResultTask @ onPreExecute @ mReturnName: "
                            + mReturnName);
                if (DEBUG)
                    Log.d(TAG,
                            "ActivityResultTask @ onPreExecute @ mReturnCoverId: "
                                    + mReturnCoverId);
                // A duplicate name gets the current time in DATE_FORMAT appended in parentheses.
                if (isRepeatName(mReturnName)) {
                    String day = (DateFormat.format(DATE_FORMAT,
                            System.currentTimeMillis())).toString();
                    mReturnName = mReturnName + " (" + day + ")";
                }

                StoryListFragment.sNewStoryName = mReturnName;
                mStoryManager.add(new StoryModel(mReturnName, "", "0"));
                initStoryItems(false, 1);
            }
        }

        @Override
        protected StoryModel doInBackground(Void... params) {
            if (DEBUG)
                Log.d(TAG, "ActivityResultTask @ doInBackground @ sStorySortBy: "
                        + sStorySortBy);
            ArrayList<StoryModel> modelList = mStoryManager
                    .sortBy(sStorySortBy);
            StoryModel model = null;
            StoryContentManager manager;

            if (modelList.size() != 0) {
                int[] newIndex = mStoryListHelper.getPageNumber(
                        StoryListActivity.this,
                        StoryListFragment.sNewStoryName);
                mItemIndex = newIndex;
                try {
                    if (DEBUG)
                        Log.e(TAG,
                                "ActivityResultTask @ doInBackground @ newIndex[2]: "
                                        + newIndex[2]);
                    if (DEBUG)
                        Log.e(TAG,
                                "ActivityResultTask @ doInBackground @ sStoryPosition: "
                                        + StoryListFragment.sStoryPosition);
                    // With sort value 1, the story is found through the item position from
                    // getPageNumber; any other sort uses StoryListFragment.sStoryPosition. An
                    // out-of-range index ends the task with null, so onPostExecute skips the
                    // rebuild.
                    model = sStorySortBy != 1 ? modelList
                            .get(StoryListFragment.sStoryPosition) : modelList
                            .get(newIndex[2]);

                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    return null;
                }
                manager = new StoryContentManager(StoryListActivity.this, model);
                // Size before the addition, used below to choose the reader's start index and
                // switch index.
                int oldSize = manager.getContent().size();

                String[] pathList = AutoFillUtils.convertIdToPath(
                        StoryListActivity.this, mReturnIds);
                manager.addComponents(AutoFillUtils.autoFill(
                        StoryListActivity.this, pathList));
                String storyName = model.getName(), oldCover = model.getCover(), newCover;

                // Cover order: the first component of page 1 for a new story, otherwise the first
                // returned id. A cover id extra overrides both, and adding photos keeps an
                // existing non-empty cover.
                if (mRequestCode == REQUEST_PHOTO_PICKER) {
                    newCover = manager.getPage(1).getComponent(1).getPath();
                } else {
                    newCover = AutoFillUtils.convertIdToPath(
                            StoryListActivity.this, mReturnIds[0]);
                }
                newCover = mIntent.hasExtra(EXTRA_ASUS_PHOTO_STAMP_COVER_ID) ? AutoFillUtils
                        .convertIdToPath(StoryListActivity.this, mReturnCoverId)
                        : newCover;
                if (mRequestCode == REQUEST_PHOTO_PICKER_ADD_PHOTOS
                        && oldCover != null && !oldCover.equals("")) {
                    newCover = oldCover;
                }

                String info = String.valueOf(manager.getContent().size());

                StoryModel newModel = new StoryModel(storyName, newCover, info);
                StoryModel storyModel = mStoryManager.edit(model, newModel);

                if (mRequestCode == REQUEST_PHOTO_PICKER
                        || mRequestCode == REQUEST_PHOTO_PICKER_ADD_PHOTOS) {
                    try {
                        Intent intent = new Intent(StoryListActivity.this,
                                CurlActivity.class);
                        intent.putExtra("story_item_extra",
                                Helper.storyModelToExtra(storyModel));
                        // A story that was empty before opens at item 0; otherwise it opens at the
                        // item position from getPageNumber.
                        intent.putExtra("story_item_index_extra",
                                oldSize == 0 ? 0 : newIndex[2]);
                        intent.putExtra("key_switch_index", oldSize);
                        startActivity(intent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else if (mRequestCode == REQUEST_ASUS_PHOTO_STAMP_ALBUM_PICKER) {
                    // Album imports pass the page and position array to the helper so it can
                    // animate the new item.
                    mStoryListHelper.setNewItemAnimate(newIndex);
                }
            }
            return model;

        }

        @Override
        protected void onPostExecute(StoryModel result) {
            if (DEBUG)
                Log.d(TAG, "ActivityResultTask @ onPostExecute");
            // A null result skips the rebuild, but the progress dialog is closed either way.
            if (result != null) {
                initStoryItems(true, mItemIndex[0]);
            }
            setProgressDialog(false, -1);
            if (mRequestCode == REQUEST_PHOTO_PICKER
                    || mRequestCode == REQUEST_PHOTO_PICKER_ADD_PHOTOS) {
                Log.d(TAG, "onPostExecute - read - finish!!!");
                // For picker requests, this activity finishes after doInBackground has started
                // CurlActivity.
                finish();
            }
        }
    }

}
