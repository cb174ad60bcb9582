/*
 * Displays a story for reading in one of two modes chosen by ReadCommonFunction.flip_type. For
 * "soft", a CurlView draws each page as two halves, fed by the inner BitmapProvider, which caches
 * one merged double-width bitmap per page and fills that cache with MergeBitmapTask jobs around
 * the current page. Otherwise, a FlipViewController with a SolidFlipAdapter shows one page per
 * position. A curl index is page*2 plus 0 for the left half or 1 for the right, so page p opens at
 * 2p+1 and index/2 gives the page back. A thumbnail strip slides down under the action bar for
 * jumping between pages, and the options menu shares one page or all pages, starts the editor and
 * opens a settings popup; mCurlView exists only in soft mode and flipViewController only in the
 * other mode.
 */
package com.teltario.story.curl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.teltario.story.BaseActivity;
import com.teltario.story.R;
import com.teltario.story.ThumbnailView.ThUtils;
import com.teltario.story.ThumbnailView.ThumbnailViewAdapter;
import com.teltario.story.common.read.ActionBarHandler;
import com.teltario.story.common.read.DialogActivity;
import com.teltario.story.common.read.MergeBitmap;
import com.teltario.story.common.read.ReadCommonFunction;
import com.teltario.story.provider.Helper;
import com.teltario.story.provider.StoryContentManager;
import com.teltario.story.provider.StoryListManager;
import com.teltario.story.solidflip.flip.FlipViewController;
import com.teltario.story.solidflip.flip.SolidFlipAdapter;
import com.teltario.story.ui.StoryListActivity;
import com.teltario.story.util.AutoFillUtils;
import com.teltario.story.util.BitmapUtils;
import com.teltario.story.util.DiskLruCache;
import com.teltario.story.util.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Also serves as ReadCommonFunction's page-saving and preload-change callback and as the action
 * bar's index-click listener; the last two are registered in onCreate.
 */
public class CurlActivity extends BaseActivity implements ReadCommonFunction.SavePage, ReadCommonFunction.ChangePreloadThumbnail,ActionBarHandler.OnActionBarChangeListener{
	
	/**
	 * Loader created by each BitmapProvider; it is used only when the preload preference is on, to
	 * draw pages straight into curl meshes.
	 */
	MergeBitmap asyncMergeBitmap;
	   
	/**
	 * Where a shared page JPEG is written. onCreate points it at share.jpg in the share cache
	 * directory, and the one-page share replaces it with a millisecond-stamped name; being static,
	 * its last value is seen by every instance.
	 */
	public static String SHARE_PAGE_PATH = "/mnt/sdcard/Download/share.jpg";
	
	public CurlView mCurlView;
	public FlipViewController flipViewController;
	/**
	 * One merged double-width bitmap per page, indexed by page number, null or recycled when not
	 * cached; each BitmapProvider allocates it anew, and the curl view reads it through
	 * getCompleteBitmap.
	 */
	public Bitmap mergeBitmapArray[];
	/**
	 * Per-page merge state (TASK_NULL, TASK_PROCESSING or TASK_DONE), locked on itself when a
	 * refill thread claims a page.
	 */
	public Integer statusArray[];
	
	/**
	 * Margins passed to the curl view on every size change.
	 */
	private float CURLVIEW_BOTTOM_MARGIN ;
	private float CURLVIEW_LEFT_MARGIN ;
	private float CURLVIEW_TOP_MARGIN ;
	private float CURLVIEW_RIGHT_MARGIN;
	/**
	 * Set by SizeChangedObserver from whether the curl view is wider than it is tall.
	 */
	public boolean isLandScape = true;
	public boolean isMultiChoiceMode = false;
	
	private static final String TAG = "CurlActivity";
    static final int PHOTO_REQUEST = 1; 

    private View mChangePageLayout;
    /**
     * Height of the slide-down panel, cached the first time it measures non-zero.
     */
    private int mChangePageLayoutHeight;
	GridView mThumGridView;

	HorizontalScrollView mThumHScrollView;
	/**
	 * Current thumbnail adapter, rebuilt by the delayed runnable and on each resume.
	 */
	ThumbnailViewAdapter mAdapter;
	Menu mMenu;
	/**
	 * UI-thread handler for delayed panel and action-bar steps; when it is non-null, onDestroy
	 * knows that onCreate got past the empty-story exit.
	 */
	Handler delayHandler;
	Runnable delayRunnable;
	/**
	 * True until the first page is served. While it holds, BitmapProvider draws placeholders on
	 * the calling thread and, at index 1, schedules RefreshUIHandler. Opening at a given page
	 * clears it, so that path is skipped.
	 */
	private boolean firstTime = true;
	double currentScreenSize;

	ReadCommonFunction readCommonFunc;
	ReadCommonFunction.StoryInfo storyInfo;
	private RefreshUIHandler refreshUIHandler;
	final int DISK_CACHE_SIZE = 10 * 1024 * 1024;
    final String DISK_CACHE_SUBDIR = "share_page";
    DiskLruCache mDiskCache;
	
	
	int changeIndex = -1;
    /**
     * Zero-based page now shown, kept up to date by the curl and flip callbacks and used to scroll
     * the thumbnail strip into view.
     */
    private int pageIndex = 0;
    /**
     * Target x scroll of the thumbnail strip, which updateThumHScroll keeps reapplying until the
     * view reports it.
     */
    private int ThumHScrollX = 0;
    
    /**
     * Child index that setThumGridViewPosition waits for when the grid has not laid that child out
     * yet.
     */
    private int mThumViewUpdateIndex = 0;
    
    // for thumb view
    private boolean disableThumViewButt = true;
    
    /**
     * False until a fully merged page is ready, and onSingleTapUp ignores taps while it is false.
     * The async loader's end callback sets it, as does a finished MergeBitmapTask for the current
     * page when preload is off.
     */
    boolean firstSingleTapLock = false;
    
    public Uri SHARE_URI = null;// 分享帶的URI
    
    // selected option of the share dialog: 0 = current page, 1 = all pages
    int checkShareOption = 0;
    
    /**
     * statusArray states: TASK_NULL means no job and free to schedule, TASK_PROCESSING means a
     * MergeBitmapTask has claimed the page.
     */
    private static final int TASK_NULL = 0;
    private static final int TASK_PROCESSING = 1;
    public static final int TASK_DONE = 2;
    public static final String FILE_PATH = "filePath";
    public static final String BLOCK_TYPE = "blockType";
	
	/**
	 * Builds the reader: loads page data from the intent, leaves at once for an empty story,
	 * prepares the share directory, adds the curl or flip view sized for the first page, routes
	 * container touches to it, picks the start page and installs the thumbnail strip. storyInfo
	 * must be loaded before getTotalPage is called, and the view must exist before its provider or
	 * adapter is set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		readCommonFunc = new ReadCommonFunction(this);
    	readCommonFunc.settingCommonViews(this,new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.show_actionbar:
					// Turns the action-bar index toggle for the thumbnail panel back on;
					// hideActionBar turns it off.
					setActionBarButShowThumViewFlag(true);
					readCommonFunc.showActionBar();
					break;
				case R.id.btn_start_editor:
					// Disabled at once, so further taps on the button do nothing while the editor
					// starts.
					v.setEnabled(false);
					hidThumbnailView(true);
					int index;
					if(readCommonFunc.flip_type.matches("soft")){
						// The editor takes one-based pages: curl index 7 gives 7/2+1 = 4, and flip
						// position 3 also gives 4.
						index = mCurlView.getCurrentIndex() / 2 + 1;
					}else{
						index = flipViewController.getSelectedItemPosition() + 1;
					}
					readCommonFunc.startActivityToEditor(storyInfo.getStoryModel(), index);
					break;
				}
			}
    	});
		readCommonFunc.setOnChangePreloadThumbnail(this);
    	storyInfo = readCommonFunc.getAllPageInfo(getIntent());
    	Log.d("circle", readCommonFunc.flip_type);
		// An empty story leaves at once with result 100, as RefreshUIHandler does.
		if (getTotalPage() == 0) {
			setResult(100);
			onBackPressed();
			return;
		}
    	
    	// The share file path is rebuilt from the cache directory, and the directory is created if
    	// missing, before any share writes into it.
    	File cacheDir = ReadCommonFunction.getShareDir(this, DISK_CACHE_SUBDIR);
    	SHARE_PAGE_PATH = cacheDir.getAbsolutePath() + "/"+"share.jpg";
		if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
		
		readCommonFunc.settingActionBar(this, storyInfo.getStoryName(),this);
		
		LinearLayout container = (LinearLayout)findViewById(R.id.read_view_container);
		if(readCommonFunc.flip_type.matches("soft")){
			mCurlView = new CurlView(this);
			// Both views are sized from the first page's components and template; curl bitmaps are
			// that size times the reading ratio.
			LinearLayout.LayoutParams params = readCommonFunc.calculateRequiredSpace(storyInfo.getAllPageInfo().get(0).getAllComponents(),
					storyInfo.getAllPageInfo().get(0).getTemplate());
			mCurlView.setLayoutParams(params);
			mCurlView.updateBitmapWidthAndHeight((int)(params.width*readCommonFunc.getRatio()), (int)(params.height*readCommonFunc.getRatio()));
			
			container.addView(mCurlView);
		}else{
			flipViewController = setFlipView(readCommonFunc.calculateRequiredSpace(storyInfo.getAllPageInfo().get(0).getAllComponents(),
				storyInfo.getAllPageInfo().get(0).getTemplate()));
			container.addView(flipViewController);
		}

		// Touches anywhere in the container are copied, shifted left by the target view's screen x
		// so they become view-relative (y is left as is), and passed to the curl or flip view.
		findViewById(R.id.activity_read_container).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(readCommonFunc.flip_type.matches("soft")){
					MotionEvent curlTouch = MotionEvent.obtain(event);
					int[] location = new int[2];
					mCurlView.getLocationOnScreen(location);
					curlTouch.setLocation(event.getX() - location[0], event.getY());
					return mCurlView.onTouch(v, curlTouch);
				}else{
					MotionEvent curlTouch = MotionEvent.obtain(event);
					int[] location = new int[2];
					flipViewController.getLocationOnScreen(location);
					curlTouch.setLocation(event.getX() - location[0], event.getY());
					return flipViewController.onTouchEvent(curlTouch);
				}
			}
		});
		
		// Start index in curl units: 1 is the right half of page 0. A page number from the intent
		// or from saved state becomes 2p+1, e.g. page 3 gives 7, and also clears firstTime so the
		// placeholder path is skipped.
		int index = 1;
		if(getIntent().hasExtra("key_switch_index")){
			index = getIntent().getIntExtra("key_switch_index", -1 );
			// *2
			index  *= 2;
			// +1
			index++;
			firstTime = false;
		}
		
		// Saved state is read after the intent, so it wins; onSaveInstanceState stored it as a
		// page number in text form.
		if(savedInstanceState!=null && savedInstanceState.containsKey("key_switch_index")){
			index = Integer.valueOf(savedInstanceState.getString("key_switch_index"));
			index  *= 2;
			// +1
			index++;
			firstTime = false;
		}
		
		// index/2 gives back the zero-based page, e.g. 7/2 = 3.
		setPageIndex(index / 2);
		
		// The curl view takes the index in half-page units, while the flip adapter takes the page
		// number index/2.
		if(readCommonFunc.flip_type.matches("soft")){
			mCurlView.setBitmapProvider(new BitmapProvider(),false,index);
			mCurlView.setSizeChangedObserver(new SizeChangedObserver());
			mCurlView.setCurlActivity(this);
			refreshUIHandler = new RefreshUIHandler();
		}else{
			SolidFlipAdapter sfAdapter = new SolidFlipAdapter(this,storyInfo.getAllPageInfo(),readCommonFunc,flipViewController);
			flipViewController.setAdapter(sfAdapter, index/2);
		}
		
		initThumbnailView();
		readCommonFunc.hideActionBar(true);
		readCommonFunc.addReadTutorialView((ViewGroup)findViewById(R.id.tutorial_container));
	
	}
	
	//////////////////////////////////// for ThumbnailView -begin
	private void initThumbnailView() {
		// Wires the thumbnail strip. The overlay and the slide-down panel start transparent, a
		// grid click jumps to that page, and the grid adapter is built only once the reading view
		// has a height, because thumbnail sizes come from it.
		findViewById(R.id.intermediary_layout).setOnTouchListener(touchListener);
		findViewById(R.id.intermediary_layout).setAlpha(0);
		mChangePageLayout = findViewById(R.id.read_change_page_layout);
		mChangePageLayout.setAlpha(0);
		mThumGridView = (GridView) findViewById(R.id.thumbnail_work_space);
        mThumHScrollView = (HorizontalScrollView) findViewById(R.id.thumbnail_scroll_view);
        
		mThumGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
					hideActionBar(true);
					if(readCommonFunc.flip_type.matches("soft")){
						// Page p maps to curl index 2p+1; the flip view instead gets a fresh
						// adapter starting at p.
						mCurlView.setCurrentIndex(position * 2 + 1);
					}else{
						flipViewController.setAdapter(new SolidFlipAdapter(CurlActivity.this,storyInfo.getAllPageInfo(),readCommonFunc,flipViewController), position);
					}
			}
		});
		
		delayHandler = new Handler();
        delayRunnable = new Runnable() {
            @Override
            public void run() {
            	View targetView = null;
            	if(readCommonFunc.flip_type.matches("soft")){
            		targetView = mCurlView;
        		}else{
        			targetView = flipViewController;
        		}
            	
                // Retries every 100 ms until the reading view is laid out; removing callbacks
                // first keeps a single pending retry.
                if (targetView == null || targetView.getHeight() == 0) {
                    delayHandler.removeCallbacks(this);
                    delayHandler.postDelayed(this, 100);
                } else {
                	// Thumbnails are sized from the page area inside a gap on each side, e.g.
                	// 1000x700 with a gap of 10 gives 980x680.
                	int gap = (int)getResources().getDimension(R.dimen.gap_width);
                    setThumbnailViewAdapter( targetView.getWidth() - gap*2, targetView.getHeight() - gap*2);
                }
            }
        };
        delayHandler.post(delayRunnable);

		// Both start hidden, and isThumbnailViewShow tests the visibility of both.
		mThumGridView.setVisibility(View.GONE);
		mThumHScrollView.setVisibility(View.GONE);
	}
	
	/**
	 * Rebuilds the thumbnail adapter for the given page size, using this screen's spacing
	 * dimension below the action bar.
	 */
	private void setThumbnailViewAdapter(int pageWidth, int pageHeight){
		mAdapter = setThumbnailViewAdapter(this, mThumGridView, pageWidth, pageHeight,
				storyInfo.getAllPageInfo(), R.dimen.thumbnail_space_2_abr_curlview);
	}

	/** Fills grid with one row of page thumbnails; the editor's page strip is built here too. */
	public static ThumbnailViewAdapter setThumbnailViewAdapter(Activity activity, GridView grid,
			int pageWidth, int pageHeight, ArrayList<StoryContentManager.PageModel> pages, int spacingId){
		// Column size is the page size divided by a ratio read from a string resource, e.g.
		// 800x600 with ratio 4 gives 200x150.
		String strDisplayRatio = activity.getResources().getString(R.string.thumbnail_display_ratio);
		float thDisplayRatio = Float.valueOf(strDisplayRatio);
		int cWidth = (int) (pageWidth / thDisplayRatio);		// column_Width after consider stretchMode
        int cHeight = (int) (pageHeight / thDisplayRatio);		// column_Height after consider stretchMode
		int hSpacing = (int) activity.getResources().getDimension(R.dimen.thumbnail_gap);				// space between thumbnail
		
		ArrayList<Integer> pageItemCountArray = new ArrayList<Integer>();		// one entry per page, each storing the page's item count
		for (int i=0 ; i<pages.size() ; i++) {
			pageItemCountArray.add(pages.get(i).getAllComponents().size());
		}

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);			// For get the SCREEN max_width (by pixel)

		ThumbnailViewAdapter adapter = new ThumbnailViewAdapter(activity, grid, pageWidth, pageHeight,
				cWidth, cHeight, pageItemCountArray, pages);
		
		// Strip width is one column plus spacing per page, but never less than the screen width:
		// 10 pages of 200+10 px give 2100, while 3 pages give 630, which is raised to the screen
		// width, e.g. 1280.
		int newLayoutWidth = adapter.getCount()*(cWidth + hSpacing) ;		// this width is not included the space at right and left side.
		newLayoutWidth = newLayoutWidth <= metrics.widthPixels ? metrics.widthPixels : newLayoutWidth;

		grid.setAdapter(adapter);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(newLayoutWidth,  LinearLayout.LayoutParams.WRAP_CONTENT);
		int spacing = (int) activity.getResources().getDimension(spacingId);
		// The top margin puts the row under the action bar, with the spacing dimension passed
		// through ThUtils.px2dip.
		int mTop = activity.getActionBar().getHeight() + ThUtils.px2dip(activity, spacing);
		params  .setMargins(23, mTop, 15, 15);
		grid.setLayoutParams(params);
		
		grid.setColumnWidth(cWidth);				// for make every picture same width
		grid.setHorizontalSpacing(hSpacing);	// set the space between pictures

        grid.setStretchMode(GridView.NO_STRETCH);
        // One column per page keeps every thumbnail in a single row that the horizontal scroll
        // view pans.
        grid.setNumColumns(adapter.getCount());
        return adapter;
	} 

    /**
     * Handles two request codes. Code 4117 returns from the editor with the page to show and maybe
     * a new cover. Code 4118 returns from DialogActivity with a share intent, which is offered in
     * a chooser. The thumbnail panel is hidden first for any result.
     */
    @Override
	protected void  onActivityResult  (int  requestCode, int resultCode, Intent data){
    	hidThumbnailView(false);
	    super.onActivityResult(requestCode, resultCode, data);
	    switch(requestCode){
	    case 4117:
	    	if(resultCode == RESULT_OK && data != null){
	    		
	    		ArrayList<Integer> pageArray = new ArrayList<Integer>();
	        	int pageIndex = 0;
	    		
	    		// PageIndexArray maps the editor's position to a page number, and PageIndex is the
	    		// position in it: array [0,2,5] with PageIndex 1 gives page 2. Without both
	    		// extras, page 0 is shown.
	    		if( data.hasExtra("PageIndexArray") && data.hasExtra("PageIndex")){
	    			pageArray = data.getIntegerArrayListExtra("PageIndexArray");
	    			int index = data.getIntExtra("PageIndex", -111);
	    			pageIndex = pageArray.get(index);
	    		}
	        	
	        	long coverId = -1;
	        	if( data.hasExtra("CoverId")){
	        		coverId = data.getLongExtra("CoverId", -1);
	        	}
	        	
	        	// The story list entry is rewritten only when the cover id resolves to a path
	        	// different from the current cover. A null cover counts as empty text, and the
	        	// entry keeps the name and the current page count.
	        	if(coverId != -1){
	        		StoryListManager.StoryModel model = storyInfo.getStoryModel();
	        		String oldCover = model.getCover();
	        		String newCover = AutoFillUtils.convertIdToPath(this,coverId);
	        		
	        		oldCover = oldCover == null ? "" : oldCover;
	        		if( !oldCover.equals(newCover) ){
	        			String name = model.getName();
	        			String totalPage = String.valueOf(storyInfo.getAllPageInfo().size());
		        		model = new StoryListManager.StoryModel(name, newCover, totalPage);
		        		new StoryListManager(this).edit(storyInfo.getStoryModel(), model);
	        		}
	        	}
	        	
	        	// Goes to the chosen page: curl index 2p+1, or a new flip adapter at p.
	        	if(readCommonFunc.flip_type.matches("soft")){
	        		mCurlView.setCurrentIndex(pageIndex * 2 + 1);
				}else{
					flipViewController.setAdapter(new SolidFlipAdapter(CurlActivity.this,storyInfo.getAllPageInfo(),readCommonFunc,flipViewController), pageIndex);
				}
	    	}
	    	break;
	    case 4118:
	    	if(data != null){
	    		Intent intent = Intent.createChooser(data, getResources().getText(R.string.story_list_activity_share_dialog_title));
	    		startActivity(intent);
	    	}
	    	break;
	    }
	    System.out.println("onActivtyResult: requestcode:" + requestCode + " resultcode:" + resultCode + " intent:" + (data == null ? "null" : data.toString()));
	}
	
	//////////////////////////////////// for ThumbnailView - end
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu); 
    }
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) { 
    	
        // Zero-based current page, used by the editor entry; home leaves through onBackPressed, so
        // the story list is reopened.
        int index = 0;
        if(readCommonFunc.flip_type.matches("soft")){
    		index = mCurlView.getCurrentIndex() / 2;
    	}else{
    		index = flipViewController.getSelectedItemPosition();
    	}
        
    	switch (item.getItemId()) { 
        case android.R.id.home:
        	onBackPressed();
            break;
        case R.id.action_share_pic:
        	final String[] shareDialogString = new String[2];
    		shareDialogString[0] = getString(R.string.curl_list_one_page);
    		shareDialogString[1] = getString(R.string.curl_list_all_page);
    		
    		// Reset because the dialog always opens with the first choice selected, and only a
    		// change of choice updates the field.
    		checkShareOption = 0;
            new AlertDialog.Builder(this)
					.setTitle(R.string.story_list_activity_info_dialog_share)
					.setSingleChoiceItems(shareDialogString,
							0,
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									switch (which) {
									case 0:
										checkShareOption = 0;
										break;
									case 1:
										checkShareOption = 1;
										break;
									default:
										break;
									}

								}

							})
					.setPositiveButton(
							R.string.okay_action,
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									switch (checkShareOption) {
									case 0:
										// One page: after a space check for one page, the page is
										// written as a JPEG under a new millisecond-stamped name
										// and scanned so the media store yields a content URI.
										// That URI, with the story name as text, is offered
										// through a share chooser.
										if(!ReadCommonFunction.checkIsSpaceEnough(CurlActivity.this, 1)){
											ReadCommonFunction.createNotEnoughSpaceDialog(CurlActivity.this);
										}else{
											SHARE_PAGE_PATH = ReadCommonFunction.getShareDir(CurlActivity.this, 
													DISK_CACHE_SUBDIR).getAbsolutePath() + "/"+System.currentTimeMillis()+".jpg";
											savePageToInternalStorage();
											MediaScannerConnection.scanFile(CurlActivity.this, new String[] { SHARE_PAGE_PATH },
									                null, 
									                new MediaScannerConnection.OnScanCompletedListener() {
									              public void onScanCompleted(String path, Uri uri) {
									                Log.i("ExternalStorage", "Scanned " + path + ":");
									                Log.i("ExternalStorage", "-> uri=" + uri);
									                
									                Intent i = new Intent(android.content.Intent.ACTION_SEND);
									                i.setType("image/jpeg") ;
									                i.putExtra(Intent.EXTRA_STREAM,uri);
									                i.putExtra(Intent.EXTRA_TEXT, storyInfo.getStoryName());

									                startActivity(Intent.createChooser(i, getResources().getText(R.string.story_list_activity_share_dialog_title)));
									              }
									            });
										}
										break;
									case 1:
										// All pages: after a space check for every page,
										// DialogActivity receives the story as an extra, and its
										// result returns as request 4118, handled in
										// onActivityResult.
										if(!ReadCommonFunction.checkIsSpaceEnough(CurlActivity.this, storyInfo.getAllPageInfo().size())){
											ReadCommonFunction.createNotEnoughSpaceDialog(CurlActivity.this);
										}else{
											try {
												Intent intent = new Intent(
														android.content.Intent.ACTION_SEND);
												intent.setClass(
														CurlActivity.this,
														DialogActivity.class);
												intent.putExtra(
														"story_item_extra",
														Helper.storyModelToExtra(storyInfo
																.getStoryModel()));
												
												startActivityForResult(
														intent,
														4118);
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
										break;
									}	

								}

					}).setNegativeButton(R.string.cancel_action, null)
					.show();
            break;
        case R.id.menu_start_editor:
        	hidThumbnailView(true);
        	// The editor page is one-based, hence index + 1.
        	readCommonFunc.startActivityToEditor(storyInfo.getStoryModel(), index + 1);
        	break;
        case R.id.setting:
        	// Keeps the action bar shown while the settings popup is open; the preload item starts
        	// checked from the stored setting.
        	readCommonFunc.alwaysShowActionBar();
        	PopupMenu popup = new PopupMenu(this, findViewById(R.id.setting));
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.curl_menu_item, popup.getMenu());
            popup.getMenu().findItem(R.id.preload_thumbnail).setChecked(readCommonFunc.getIsPreload());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// The current page is read again when an item is picked, not when the popup
					// opened.
					int index = 0;
					if(readCommonFunc.flip_type.matches("soft")){
			    		index = mCurlView.getCurrentIndex() / 2;
			    	}else{
			    		index = flipViewController.getSelectedItemPosition();
			    	}
					switch (item.getItemId()) {
					case R.id.export:
						readCommonFunc.showExportDialog(index);
						break;
					case R.id.flip_effect:
						readCommonFunc.showFlipEffectDialog(index);
						break;
					case R.id.tap_utility:
						readCommonFunc.showTapUtility();
						break;
					case R.id.preload_thumbnail:
						// Flips the checkbox and hands its new state to executePreloadThumbnail.
						if(item.isChecked()){
							item.setChecked(false);
						}else{
							item.setChecked(true);
						}
						readCommonFunc.executePreloadThumbnail(item.isChecked());
						break;
					}
					return true;
				}
			});
            popup.show();
        	break;
        } 
        return true; 
    } 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		 getMenuInflater().inflate(R.menu.curl, menu);
	     mMenu = menu;
	     
	     // The editor item is made visible only when ReadCommonFunction.isME560CG returns true.
	     if(ReadCommonFunction.isME560CG(this)){
			 menu.findItem(R.id.menu_start_editor).setVisible(true);
		 }
	        
		return true;
	}
	
	@Override
    public boolean onMenuOpened(int featureId, Menu menu) {
		readCommonFunc.alwaysShowActionBar();
		showChangePageLayoutAnimation(false);
        return super.onMenuOpened(featureId, menu);
    }
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, StoryListActivity.class);
		if(getIntent().hasExtra("story_item_index_extra")){
			intent.putExtra("story_item_index_extra", getIntent().getIntExtra("story_item_index_extra", 0));
		}
		startActivity(intent);
		super.onBackPressed();
	}

	@Override
	public void onPause() { 
		super.onPause(); 
		// Dismisses any ReadCommonFunction dialog and, in soft mode, pauses the curl view.
		readCommonFunc.dismissdialog();
		if(readCommonFunc.flip_type.matches("soft")){
			mCurlView.onPause();
		}
		System.out.println("CurlActivity onPause");
	}
 
	@Override
	public void onResume() { 
		super.onResume();
		storyInfo = readCommonFunc.getAllPageInfo(getIntent());
		int gap = (int)getResources().getDimension(R.dimen.gap_width);
		int width = 0;
		int height = 0;
		if(readCommonFunc.flip_type.matches("soft")){
			mCurlView.onResume();
			width = mCurlView.getWidth();
			height = mCurlView.getHeight();
		}else{
			width = flipViewController.getWidth();
			height = flipViewController.getHeight();
		}
		setThumbnailViewAdapter(width - gap*2, height - gap*2);
		
		int index = 0;
		if(readCommonFunc.flip_type.matches("soft")){
			index = mCurlView.getCurrentIndex() / 2 + 1;
		}else{
			index = flipViewController.getSelectedItemPosition() + 1;
		}
		
		changeReadAlbumBack(true, index);
		changeReadAlbumBack(false, index);
		System.out.println("CurlActivity onResume");
	}
	
	@Override
	public void onStop() { 
		super.onStop(); 
		System.out.println("CurlActivity onStop");
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		System.out.println("CurlActivity onDestroy");
		// onCreate left before building the views, for an empty story.
		if (delayHandler == null) return;
		if(readCommonFunc.flip_type.matches("soft")){
			for(int i = 0 ; i < mergeBitmapArray.length ; i++){
				if(mergeBitmapArray[i] != null){
					mergeBitmapArray[i].recycle();
				}
				mergeBitmapArray[i] = null;
			}
			
			mCurlView.onDestroyCancelTask();
		}
		MergeBitmap.loading.setCallback(null);
		MergeBitmap.crash.setCallback(null);
		delayHandler.removeCallbacksAndMessages(null);
        if(refreshUIHandler != null){
        	refreshUIHandler.removeMessages(0);
        }
        
        mChangePageLayout = null;
        
        LinearLayout container = (LinearLayout)findViewById(R.id.read_view_container);
        if(readCommonFunc.flip_type.matches("soft")){
        	container.removeView(mCurlView);
        }else{
        	container.removeView(flipViewController);
		}
	}
	
	/**
	 * Clamps the page number into range before the lookup: -3 gives page 0, and 12 in a 10-page
	 * story gives page 9. At least one page is required, which onCreate ensures by leaving early
	 * for an empty story.
	 */
	public StoryContentManager.PageModel getPageInfo(int pageIndex){
		if(pageIndex < 0) pageIndex = 0;
		pageIndex = pageIndex > storyInfo.getAllPageInfo().size()-1 ? storyInfo.getAllPageInfo().size()-1 : pageIndex;
		return storyInfo.getAllPageInfo().get(pageIndex);
	}
	
	public int getTotalPage() {
		return storyInfo.getAllPageInfo().size();
	}
	
	/**
	 * Supplies the curl view with half-page bitmaps cut from a per-page merged bitmap that holds
	 * both halves side by side. Each instance allocates new mergeBitmapArray and statusArray
	 * arrays for the activity, replacing the previous cache arrays.
	 */
	private class BitmapProvider implements CurlView.BitmapProvider {
		
		/**
		 * Component count per page; summing the counts of earlier pages gives a page's first
		 * component index.
		 */
		ArrayList<Integer> pageItemCountArray = new ArrayList<Integer>();
		int mergeBitmapCount;
		Bitmap mergeBitmap;
		
		public BitmapProvider() {
			for (int i = 0; i < getTotalPage(); i++) {
				pageItemCountArray.add(getPageInfo(i).getAllComponents().size());
			}
			mergeBitmapCount = pageItemCountArray.size();
			mergeBitmapArray = new Bitmap[mergeBitmapCount];
			statusArray = new Integer[mergeBitmapCount];
			for(int i = 0 ; i < mergeBitmapCount ;i++){
				mergeBitmapArray[i] = null;
				statusArray[i] = TASK_NULL;
			}
			clearMergeBitmapMap();
			
			// Async loader used by the mesh variant of getBitmap when preloading; its end callback
			// enables single taps.
			asyncMergeBitmap = new MergeBitmap(
					CurlActivity.this, mCurlView, getTotalPage(), storyInfo.getAllPageInfo());
			asyncMergeBitmap.setOnLoadGoodBitmapListener(new MergeBitmap.OnLoadGoodBitmapListener() {
				
				@Override
				public void OnLoadGoodBitmapStart() {
				}
				
				@Override
				public void OnLoadGoodBitmapEnd() {
					firstSingleTapLock = true;
				}
			});
		}
		
		@Override
		public CurlMesh getBitmap(CurlMesh meshLeft, CurlMesh meshRight,int width, int height, int index) {
			// Only when the PRELOAD_THUMBNAIL preference is on and the page is not TASK_DONE does
			// this ask the async loader to draw page index/2 into both meshes. It returns null in
			// every case.
			if(getSharedPreferences(ReadCommonFunction.READ_SHAREDPREFERENCE, MODE_PRIVATE).getBoolean("PRELOAD_THUMBNAIL", false) && (statusArray[index / 2] != TASK_DONE)){
				StoryContentManager.PageModel pageInfo = getPageInfo(index / 2);
				ArrayList<StoryContentManager.ComponentModel> componentInfo = pageInfo.getAllComponents();
				asyncMergeBitmap.loadBitmap(componentInfo,meshLeft,meshRight, width, height, index, pageInfo.getTemplate());
			}
			return null;
		}

		/**
		 * Three cases. An index past the cache gives a blank bitmap. While firstTime holds, a
		 * placeholder merge is drawn on the calling thread. Otherwise, a background thread trims
		 * and refills the cache while the half is cut from the cached merge or from a placeholder.
		 * An even index takes the left half (x 0) and an odd one the right half (x = width).
		 */
		@Override
		public Bitmap getBitmap(int width, int height, int index) {
			Bitmap result = null;
			if(index / 2 > mergeBitmapCount){
				result = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
			}else if(firstTime){
				System.out.println("firstTime");
				// Only the first request for index 1 ends firstTime and schedules
				// RefreshUIHandler: after 10 ms when ReadCommonFunction.isA68Phone is true, after
				// 400 ms otherwise.
				if(index == 1){
					firstTime = false;
					if(ReadCommonFunction.isA68Phone(CurlActivity.this)){
						refreshUIHandler.sendEmptyMessageDelayed(0,10);
					}else{
						refreshUIHandler.sendEmptyMessageDelayed(0,400);
					}
				}
				mergeBitmap = mergeBitmap(getPageInfo(index / 2), null, width,height);
				result = Bitmap.createBitmap(mergeBitmap, (index % 2 == 0) ? 0 : width, 0, width, height);
			}else{
				
				new Thread() {
					int mergeIndex = index / 2;
					@Override
					public void run() {
						android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
									
						//釋放之前5張跟之後5張以外的garbage圖片
						if(mergeBitmapCount > 11){
							for(int i = 0 ;i < mergeBitmapCount ; i++){
								if(i < (mergeIndex - 5)|| i > (mergeIndex + 5)){
									Bitmap garbageBitmap = mergeBitmapArray[i];
									if(garbageBitmap != null){
										garbageBitmap.recycle();
										statusArray[i] = TASK_NULL;
									}
								}
							}
						}
						
						// Refill runs only for odd (right-half) indices. The running offset adds
						// 0, +1, -2, +3, -4, +5, visiting pages p, p+1, p-1, p+2, p-2 and p+3, and
						// skips any outside 0..count-1; page 0 therefore schedules pages 0, 1, 2
						// and 3.
						if(index % 2 == 1){
							int localMergeIndex = index / 2;
							for(int i = 0 ; i <= 5 ; i++){
									localMergeIndex += (((i % 2 == 0)) ? (i*-1) : i);
								if(localMergeIndex < 0 || localMergeIndex >= mergeBitmapCount)continue;
								// startIndex is the page's first component index (the sum of
								// earlier pages' counts), and endIndex is the page's own count;
								// both are passed to the task as parameters.
								int startIndex = 0;
								for (int j = 0; j < localMergeIndex; j++) {
									startIndex += pageItemCountArray.get(j);
								}
								int endIndex = pageItemCountArray.get(localMergeIndex);
								boolean schedule;
								// The check and the claim happen under one lock, so two refill
								// threads cannot start two tasks for the same page.
								synchronized (statusArray) {
									schedule = statusArray[localMergeIndex] == TASK_NULL;
									if(schedule) statusArray[localMergeIndex] = TASK_PROCESSING;
								}
								if(schedule) {
									
									ArrayList<StoryContentManager.ComponentModel> componentInfo = getPageInfo(localMergeIndex).getAllComponents();
									MergeBitmapTask mergeBitmapTask = new MergeBitmapTask(componentInfo, width, height , localMergeIndex);
				                    // Runs on the shared thread pool, so several pages can merge
				                    // in parallel.
				                    mergeBitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, startIndex,endIndex,width,height,localMergeIndex);
								}
							}
						}
					}
				}.start();
				
				// Uses the cached merge unless it is absent or recycled; any exception while
				// cutting falls back to drawing a placeholder.
				try{
					mergeBitmap = mergeBitmapArray[index / 2];
					if( (mergeBitmap == null) || mergeBitmap.isRecycled()){
						mergeBitmap = mergeBitmap(getPageInfo(index / 2), null, width,height);
					}
					result = Bitmap.createBitmap(mergeBitmap, (index % 2 == 0) ? 0 : width, 0, width, height);
				}catch (Exception e) {
					mergeBitmap = mergeBitmap(getPageInfo(index / 2), null, width,height);
					result = Bitmap.createBitmap(mergeBitmap, (index % 2 == 0) ? 0 : width, 0, width, height);
				}
			}
			return result;
		}

		@Override
		public int getBitmapCount() {
			// Two curl indices per page.
			return pageItemCountArray.size() * 2;
		}

		/**
		 * Recycles every cached merge and marks each page TASK_NULL, so later requests rebuild
		 * them. Used on size changes and through deleteAllMergeBitmap.
		 */
		public void clearMergeBitmapMap() {
			for(int i = 0 ; i < mergeBitmapCount ; i++){
				if(mergeBitmapArray[i] != null){
					mergeBitmapArray[i].recycle();
				}
				mergeBitmapArray[i] = null;
				statusArray[i] = TASK_NULL;
			}
		}
		
		@Override 
		public void changeActionbarIndex(int index){
			// Curl index to page: index 7 stores page 3 and shows page 4 of the total in the
			// action bar.
			setPageIndex(index / 2 + 1 - 1);
			readCommonFunc.changeActionBarIndex(index / 2 + 1, mergeBitmapCount);
		}

		@Override
		public Bitmap getCompleteBitmap(int index) {
			// Null when the page has not been merged yet.
			return mergeBitmapArray[index/2];
		}

		@Override
		public void cancelTask(CurlMesh queue) {
			// Cancels any async load tied to this mesh.
			MergeBitmap.cancelPotentialWork(queue);
		}
	}
	
	/**
	 * Builds the full merged bitmap of one page off the UI thread from the constructor's
	 * components. It then stores the result in mergeBitmapArray and redraws the page if it is the
	 * current one.
	 */
	class MergeBitmapTask extends AsyncTask<Integer, Void, Bitmap> {
		
		private int width;
		private int height;
		private ArrayList<StoryContentManager.ComponentModel> mComponentInfo;
		private int mPageNumber;
		public MergeBitmapTask(ArrayList<StoryContentManager.ComponentModel> componentInfo, int width, int height, int pageNumber){
			this.width = width;
			this.height = height;
			mComponentInfo = componentInfo;
			mPageNumber = pageNumber;
		}
		@Override
		protected Bitmap doInBackground(Integer... params) {
			android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		
			int gap = (int)getResources().getDimension(R.dimen.gap_width);
			// The ratio fits the page, plus a gap on each side, into the screen's pixel size; the
			// preload setting is passed on to getMergeBitmap.
			int[] info = readCommonFunc.getRequiredWidthAndHeightWithNoGap(mComponentInfo,getPageInfo(mPageNumber).getTemplate());
			float sepRatio = Utility.calculateRatio(info[0] + gap*2, info[1] + gap*2,
					getResources().getDisplayMetrics().widthPixels,getResources().getDisplayMetrics().heightPixels);
			SharedPreferences sp = getSharedPreferences(ReadCommonFunction.READ_SHAREDPREFERENCE, MODE_PRIVATE);
			boolean isPreload = sp.getBoolean("PRELOAD_THUMBNAIL", false);
			Bitmap mergeBitmap = new MergeBitmap(CurlActivity.this).
					getMergeBitmap(mComponentInfo, getPageInfo(mPageNumber).getTemplate(), sepRatio, isPreload,false);
			return mergeBitmap;
		}
		
		/**
		 * Runs on the UI thread; a page number past the array is only logged.
		 */
		protected void onPostExecute(Bitmap mergeBitmap) {
			System.out.println("onPostExecute, index: " + mPageNumber);
			// 將完成的mergeBitmap放入array中
			if(mPageNumber >= mergeBitmapArray.length)
				Log.e("circle","Index out of bound: mergeBitmapArray[]:"+mergeBitmapArray.length+" mPageNumber:"+mPageNumber);
			else{
				mergeBitmapArray[mPageNumber] = mergeBitmap;
				// The wait runs on a new thread, so the UI thread is not blocked while it polls
				// every 5 ms.
				new Thread(){
			        @Override
			        public void run() {
			        	// wait until the curl view is idle before refreshing the current page
			        	while(mCurlView.mAnimate || mCurlView.mCurlState != CurlView.CURL_NONE){
			        		synchronized (this) {
					        	try {
									this.wait(5);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
			        	}
			        		
			        	// Only the current page (curl index 2p+1) is redrawn, by setting the same
			        	// index again; with preload off, its completion also enables single taps.
			        	if((mPageNumber * 2 + 1) == mCurlView.getCurrentIndex()){
			        		SharedPreferences sp = getSharedPreferences(ReadCommonFunction.READ_SHAREDPREFERENCE,MODE_PRIVATE);
			        		if(!sp.getBoolean("PRELOAD_THUMBNAIL", false)){
			        			firstSingleTapLock = true;
			        		}
			        		mCurlView.setCurrentIndex(mCurlView.getCurrentIndex());
			        	}
			        }
			    }.start();
			}
		}
		
		public int getTaskIndex(){
			return mPageNumber;
		}
	}

	/**
	 * Draws a placeholder merge on a white canvas two page widths plus the scale gap wide. Each
	 * component rect from createRect is filled grey, covered by its bitmap cropped to the rect or
	 * by the shared loading drawable, and outlined. Bitmaps are matched to rects by position;
	 * every caller here passes null, so only the loading drawable appears.
	 */
	private Bitmap mergeBitmap(StoryContentManager.PageModel pageInfo, ArrayList<Bitmap> bitmaps, int width,int height) {
		
		Paint textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(32); 
		
		float twoScaleGap = readCommonFunc.getTwoScaleGap(readCommonFunc.getRatio());
		Bitmap result = Bitmap.createBitmap((int) (width * 2 + twoScaleGap), (int) (height + twoScaleGap),Bitmap.Config.ARGB_8888);
		
		result.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(result);

		canvas.drawColor(Color.WHITE);

		ArrayList<Rect> patternRect = readCommonFunc.createRect(pageInfo,readCommonFunc.getRatio(), 0, 0);
		for (int id = 0; id < patternRect.size(); id++) {
			Rect rect = patternRect.get(id);
			Paint background = new Paint();
        	background.setColor(0xFFD7D7D7);
        	background.setStyle(Paint.Style.FILL);
        	canvas.drawRect(rect, background);
			if (bitmaps != null) {
				Bitmap mBaseBitmap = bitmaps.get(id); 
	            if (mBaseBitmap != null) {
	            	mBaseBitmap = BitmapUtils.cropBitmap(rect, mBaseBitmap);
	            	BitmapDrawable bd = new BitmapDrawable(mBaseBitmap);
					bd.setBounds(rect);
					bd.draw(canvas);
					mBaseBitmap.recycle();
				} else {
					MergeBitmap.loading.setBounds(rect);
					MergeBitmap.loading.draw(canvas);
				}
			} else {
				MergeBitmap.loading.setBounds(rect);
				MergeBitmap.loading.draw(canvas);
			}

			Paint paint = new Paint();
			paint.setStrokeWidth(1);
	        paint.setColor(0xFFBDBDBD);
	        paint.setStyle(Paint.Style.STROKE);
	        canvas.drawRect(rect, paint);
		}
		
		return result;
	}
	/**
	 * Maps a touch point on curl index currentPage to component rect info for page currentPage/2
	 * at the reading ratio.
	 */
	public ArrayList<Object> getPicPosition(int currentPage,float x , float y){
		return readCommonFunc.getRectInfo(getPageInfo(currentPage/2),x,y,readCommonFunc.getRatio(),0,0);
		
	}
	public void callFinish(){
		finish();
	}
    /**
     * Registered with the curl view in onCreate.
     */
    private class SizeChangedObserver implements CurlView.SizeChangedObserver {
		
		@Override
		public void onSizeChanged(int w, int h) {
			// Both orientations clear the cached merges, whose size no longer fits, and use view
			// mode SHOW_TWO_PAGES with the same margins. Only isLandScape differs.
			if(w > h){
				isLandScape = true;
				((BitmapProvider)mCurlView.getBitmapProvider()).clearMergeBitmapMap();

				mCurlView.setViewMode(CurlView.SHOW_TWO_PAGES);
				mCurlView.setMargins(CURLVIEW_LEFT_MARGIN,
						CURLVIEW_TOP_MARGIN, CURLVIEW_RIGHT_MARGIN,
						CURLVIEW_BOTTOM_MARGIN);

			}else{
				isLandScape = false;
				((BitmapProvider)mCurlView.getBitmapProvider()).clearMergeBitmapMap();

				mCurlView.setViewMode(CurlView.SHOW_TWO_PAGES);
				mCurlView.setMargins(CURLVIEW_LEFT_MARGIN,
						CURLVIEW_TOP_MARGIN, CURLVIEW_RIGHT_MARGIN,
						CURLVIEW_BOTTOM_MARGIN);
			}
			
		}
    }
    
    /**
     * Taps reach ReadCommonFunction, with the page list and current page number, only once
     * firstSingleTapLock is set.
     */
    protected void onSingleTapUp(int index) {
    	if(firstSingleTapLock){
    		readCommonFunc.onSingleTapUp(index, storyInfo.getAllPageInfo(), mCurlView.getCurrentIndex()/2);
    	}
    }
    /**
     * Also turns off the index-click toggle. Quick mode hides the thumbnails and the action bar at
     * once; otherwise the panel slides away and the bar hides 400 ms later, matching the animation
     * length.
     */
    public void hideActionBar(boolean quicklyHideThumView) {
		setActionBarButShowThumViewFlag(false);
		if(quicklyHideThumView){
			hidThumbnailView(true);
			readCommonFunc.hideActionBar(true);
		}else{
			showChangePageLayoutAnimation(false);
			delayHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					readCommonFunc.hideActionBar(true);
				}
			}, 400);
		}
	}
    
    /**
     * The grid's top margin is recomputed each time the grid is shown, so the row sits below the
     * action bar's current height.
     */
    private void showThumbnailView(){
    	if(mThumHScrollView != null && mThumHScrollView.getVisibility() != View.VISIBLE){
    		mThumHScrollView.setVisibility(View.VISIBLE);
    	}
    	if(mThumGridView != null && mThumGridView.getVisibility() != View.VISIBLE){
    		mThumGridView.setVisibility(View.VISIBLE);
    		LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) mThumGridView.getLayoutParams();
    		int spacing = (int) getResources().getDimension(R.dimen.thumbnail_space_2_abr_curlview);
			int mTop = getActionBar().getHeight() + ThUtils.px2dip(this, spacing);
			params.topMargin = mTop;
    		mThumGridView.setLayoutParams(params);
    	}
    }
    
	/**
	 * Hides the strip at once and makes the panel transparent; fading the overlay out is optional.
	 */
	public void hidThumbnailView(boolean enableInterceptTouchAnimate){
		if(enableInterceptTouchAnimate)
			findViewById(R.id.intermediary_layout).animate().alpha(0).setDuration(400).start();
		
		if(mThumGridView != null && (View.GONE != mThumGridView.getVisibility()))
			mThumGridView.setVisibility(View.GONE);
		if(mThumHScrollView != null && (View.GONE != mThumHScrollView.getVisibility()))
			mThumHScrollView.setVisibility(View.GONE);
		if ( mChangePageLayout!= null )
		    mChangePageLayout.setAlpha(0);
	}
    
    /**
     * Set on the translucent overlay. While thumbnails are shown, a touch closes the panel and is
     * consumed; otherwise the touch is not consumed.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean ret = false;
			if(isThumbnailViewShow()){
				showChangePageLayoutAnimation(false);
				ret = true;
			}
			return ret;
		}
	};
    
    /**
     * Does nothing when the requested state already holds.
     */
    public void showChangePageLayoutAnimation(boolean show) {
    	if ( mChangePageLayout != null ) {
    		boolean bLayoutVisible = isThumbnailViewShow();
    		Log.d(TAG, "[ showChangePageLayoutAnimation() "+"  show: "+show);
    		if(!((show && bLayoutVisible) || (!show && !bLayoutVisible))){
	    		// The height is cached the first time it measures non-zero; until then a fixed 253
	    		// px is used.
	    		if(mChangePageLayoutHeight ==0 )
	    			mChangePageLayoutHeight = mChangePageLayout.getHeight();
	    		int layoutHeight = mChangePageLayoutHeight == 0 ? 253 : mChangePageLayoutHeight;
	    		if (show) {
	    			// Showing starts the panel one height above and slides it to 0 while the
	    			// overlay fades to 0.8. Hiding slides the panel back up and, after the 400 ms
	    			// animation, hides the strip and the bar.
	    			mChangePageLayout.setTranslationY(-layoutHeight);
	    			mChangePageLayout.setAlpha(1);
				}
	    		mChangePageLayout.animate().translationY(show ? 0 : -layoutHeight).setDuration(400).start();
	    		findViewById(R.id.intermediary_layout).animate().alpha(show ? 0.8f : 0).setDuration(400).start();
				if(show){
					readCommonFunc.alwaysShowActionBar();
					showThumbnailView();
				}else{
					delayHandler.postDelayed(new Runnable() {
	            		@Override
	            		public void run() {
	            			hidThumbnailView(false);
	            			readCommonFunc.hideActionBar(false);
	            		}
		            },400);
				}
    		}
    	} 
	}
    
    /**
     * True only when both the scroll view and the grid are visible.
     */
    public boolean isThumbnailViewShow(){
    	return mThumHScrollView != null && (mThumHScrollView.getVisibility() == View.VISIBLE) &&
    			mThumGridView != null && mThumGridView.getVisibility() == View.VISIBLE;
    }
    
	@Override
	public void savePageToInternalStorage() {
		if(readCommonFunc.flip_type.matches("soft")){
			mCurlView.savePageToInternalStorage();
		}else{
			Adapter adapter = flipViewController.getAdapter();
			if(adapter instanceof SolidFlipAdapter){
				FileOutputStream fileOutputStream = null;
				try {
					fileOutputStream = new FileOutputStream(new File(SHARE_PAGE_PATH));
					Bitmap bitmap = new MergeBitmap(this).getMergeBitmap(
							storyInfo.getAllPageInfo().get(flipViewController.getSelectedItemPosition()).getAllComponents(), 
							storyInfo.getAllPageInfo().get(flipViewController.getSelectedItemPosition()).getTemplate(),
							readCommonFunc.getRatio(),false,false);
					 bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					if(fileOutputStream != null){
						try {
							fileOutputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Save state.
		if(readCommonFunc.flip_type.matches("soft")){
			outState.putString("key_switch_index", String.valueOf(mCurlView.getCurrentIndex() / 2));
		}else{
			outState.putString("key_switch_index", String.valueOf(flipViewController.getSelectedItemPosition()));
		}
		super.onSaveInstanceState(outState);
	}
	
	private void setPageIndex(int index){
		pageIndex = index;
	}
	
	private int getPageIndex(){
		return pageIndex;
	}
	
	/**
	 * Scrolls the strip so the thumbnail at index is centred, clamped at both ends. With a 1280
	 * screen, spacing 10, a 3000-wide grid and the thumbnail at x 2000: 2000 is not below 645, and
	 * 2000-640+5 = 1365 fits under 3000-1280 = 1720, so the strip scrolls to 1365. If the child is
	 * not laid out yet, the index is stored and the call is retried from a runnable posted to the
	 * grid.
	 */
	private void setThumGridViewPosition(int index) {
		if (mThumGridView != null){
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			View mView = mThumGridView.getChildAt(index);
			int hSpacing = (int) getResources().getDimension(R.dimen.thumbnail_gap);				// space between thumbnail

			if (mView != null) {
				int mViewX = (int) mView.getX();
				if (mViewX < (metrics.widthPixels / 2 + hSpacing / 2))
					updateThumHScroll(0);
				else if (mViewX - metrics.widthPixels / 2 + hSpacing / 2 <= mThumGridView.getWidth() - metrics.widthPixels)
					updateThumHScroll(mViewX - metrics.widthPixels / 2 + hSpacing / 2);
				else
					updateThumHScroll(mThumGridView.getWidth() - metrics.widthPixels + hSpacing / 2);
			} else {
				setThumViewUpdateIndex(index);
				mThumGridView.post(new Runnable() {
					@Override
					public void run() {
						setThumGridViewPosition(getThumViewUpdateIndex());
					}
				});
			}
		}
	}

	/**
	 * Stores the target and scrolls, then a posted check reapplies the scroll every 100 ms until
	 * the view reports that offset.
	 */
	private void updateThumHScroll(int posX) {
		setThumHScrollX(posX);
		mThumHScrollView.scrollTo(getThumHScrollX(), 0);
		new Handler().post(new Runnable() {
            public void run() {
                if (mThumHScrollView.getScrollX() != getThumHScrollX()) {
                	mThumHScrollView.scrollTo(getThumHScrollX(), 0);
                    new Handler().postDelayed(this, 100);
                }
            }
        });
	}

	private void setThumHScrollX(int mX) {
		ThumHScrollX = mX;
	}

	private int getThumHScrollX() {
		return ThumHScrollX;
	}
	
	// for thumb view
	private void setActionBarButShowThumViewFlag (boolean flag) {
		disableThumViewButt = flag;
	}
	
	private boolean getActionBarButShowThumViewFlag() {
		return disableThumViewButt;
	}
	
	/**
	 * Posted after the first page is drawn. Leaves with result 100 if the story has no pages;
	 * otherwise installs a new BitmapProvider at index 1, whose fresh arrays replace the earlier
	 * cache.
	 */
	private class RefreshUIHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			if(getTotalPage() == 0){
				setResult(100);
				onBackPressed();
			}else{
				mCurlView.setBitmapProvider(new BitmapProvider(),true,1);
			}
		}
	}

	private void setThumViewUpdateIndex(int index){
		mThumViewUpdateIndex = index;
	}

	private int getThumViewUpdateIndex(){
		return mThumViewUpdateIndex;
	}

	@Override
	public String getAbsolutePath() {
		return SHARE_PAGE_PATH;
	}

	@Override
	public void deleteAllMergeBitmap() {
		if(readCommonFunc.flip_type.matches("soft")){
			((BitmapProvider)(mCurlView.getBitmapProvider())).clearMergeBitmapMap();
		}
	}

	@Override
	public void updateCurrentPage() {
		if(readCommonFunc.flip_type.matches("soft")){
			mCurlView.setCurrentIndex(mCurlView.getCurrentIndex());
		}else{
			flipViewController.setAdapter(new SolidFlipAdapter(CurlActivity.this,storyInfo.getAllPageInfo(),readCommonFunc,flipViewController),flipViewController.getSelectedItemPosition());
		}
	}

	@Override
	public void onClickActionBarIndex() {
		if(getActionBarButShowThumViewFlag()){
			boolean show = isThumbnailViewShow() ? false : true;
	    	showChangePageLayoutAnimation(show);
			if (show) {
				setThumGridViewPosition(getPageIndex());
			}
		}
	}

	/**
	 * Sets the left or right page-stack image chosen by checkRemainPages for the one-based current
	 * page and the page count; it runs through runOnUiThread, so any thread may call it.
	 */
	public void changeReadAlbumBack(boolean left, final int currentPage) {
		  runOnUiThread(new Runnable() {

			@Override
			public void run() {
					int read_album_id = readCommonFunc.checkRemainPages( left, currentPage, storyInfo.getAllPageInfo().size());
					if (left) {
						ImageView leftBack = (ImageView) findViewById( R.id.iv_read_album_back_left);
						leftBack.setBackgroundResource(read_album_id);
					} else {
						ImageView rightBack = (ImageView)  findViewById(R.id.iv_read_album_back_right);
						rightBack.setBackgroundResource(read_album_id);
					}
					
				}
		  });
	}

	/**
	 * Saves every page of the story through ReadCommonFunction.
	 */
	private void saveAllToInternal() {
		readCommonFunc.saveAllPageToInternal(storyInfo.getStoryModel());
	}
	
	/**
	 * Saves the current zero-based page through ReadCommonFunction.
	 */
	private void saveOneToInternal() {
		if(readCommonFunc.flip_type.matches("soft")){
			readCommonFunc.savePageToInternal(storyInfo.getStoryModel(), mCurlView.getCurrentIndex() / 2 );
		}else{
			readCommonFunc.savePageToInternal(storyInfo.getStoryModel(),flipViewController.getSelectedItemPosition() );
		}
	}
	
	/**
	 * Creates the flip-mode page view with the given layout. Its listener keeps the action-bar
	 * page number, pageIndex and both album backs in step with the shown position, which is
	 * zero-based in the view and one-based for display.
	 */
	private FlipViewController setFlipView( ViewGroup.LayoutParams params) {
		FlipViewController flipView = new FlipViewController(getApplicationContext(),1,storyInfo.getStoryName());
		flipView.setLayoutParams(params);
		
		flipView.setOnViewFlipListener(new FlipViewController.ViewFlipListener() {
			
			@Override
			public void onViewFlipped(View view, int position) {
				readCommonFunc.changeActionBarIndex(position + 1, storyInfo.getAllPageInfo().size());
				setPageIndex(position + 1 - 1);
				changeReadAlbumBack(true, position + 1);
				changeReadAlbumBack(false, position + 1);
			}

			@Override
			public void onViewFlipStarted(View view) {
				// Starting a flip hides any open action bar and thumbnail panel at once.
				if(getActionBar().isShowing()){
					hideActionBar(true);
				}
			}
			
			@Override
			public void onSetSelection(View view, int position) {
				readCommonFunc.changeActionBarIndex(position + 1, storyInfo.getAllPageInfo().size());
				setPageIndex(position + 1 - 1);
				changeReadAlbumBack(true, position + 1);
				changeReadAlbumBack(false, position + 1);
			}
			@Override
			public void onTouchFlipView(MotionEvent event) {
				// While the action bar is showing, a touch only hides it; otherwise the adapter
				// receives the gesture.
				if(getActionBar().isShowing()){
					readCommonFunc.hideActionBar(true);
				}else{
					SolidFlipAdapter sfAdapter = (SolidFlipAdapter) flipViewController.getAdapter();
					sfAdapter.gesture(event);
					// On a press, the back image for the touched side is updated ahead of the
					// flip. The left side uses the position, at least 1 (position 0 gives 1). The
					// right side uses position + 2, at most the page count: position 3 of 10 gives
					// 5, and position 9 gives 10.
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						if( event.getX() < flipViewController.getWidth()/2){
							// left
							changeReadAlbumBack(true, 
									flipViewController.getSelectedItemPosition() <= 1 ? 1 : flipViewController.getSelectedItemPosition());
						}else{
							changeReadAlbumBack(false, 
									(flipViewController.getSelectedItemPosition() + 1 + 1) >= flipViewController.getAdapter().getCount() ?
											flipViewController.getAdapter().getCount() : flipViewController.getSelectedItemPosition() + 1 + 1);
						}
					}
				}
			}
		});
		return flipView;
	}
	
}
