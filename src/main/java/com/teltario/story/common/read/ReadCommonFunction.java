/*
 * Helper shared by the story-reading screens: it builds the read layout and action bar, runs the
 * first-read tutorial, sizes a page to the screen, maps touches to component rectangles, and opens
 * a viewer for a tapped photo, map or text block. The constructor sets up state that every method
 * shares: the Activity context, the "read_pref" preferences and the maps-library flag.
 * getAllPageInfo must run before showFlipEffectDialog or showExportDialog, because both read the
 * mStoryInfo and flip_type it fills. settingActionBar must run before showActionBar,
 * hideActionBar(false), alwaysShowActionBar and changeActionBarIndex, because those post to the
 * handler it creates. Sizing runs from calculateRequiredSpace, which stores the ratio, to
 * createRect and getRectInfo, which take that ratio as an argument.
 */
package com.teltario.story.common.read;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.story.BaseActivity;
import com.teltario.story.R;
import com.teltario.story.curl.CurlActivity;
import com.teltario.story.provider.Helper;
import com.teltario.story.provider.StoryContentManager;
import com.teltario.story.provider.StoryListManager;
import com.teltario.story.storyeditor.ComponentInfoWrapper;
import com.teltario.story.storyeditor.LayoutTemplateManager;
import com.teltario.story.storyeditor.PrintMemoryUsageTask;
import com.teltario.story.ui.BaiduMapEditorActivity;
import com.teltario.story.ui.MapEditorActivity;
import com.teltario.story.ui.ShowTextActivity;
import com.teltario.story.ui.StoryEditorActivity;
import com.teltario.story.util.AutoFillUtils;
import com.teltario.story.util.Utility;

import java.io.File;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public class ReadCommonFunction {
	/**
	 * Positions in the three-element list that getRectInfo returns: the block index, then its
	 * Rect, then its component type.
	 */
	public static final int RECT_INDEX = 0;
	public static final int RECT_SIZE = 1;
	public static final int RECT_TYPE = 2;
	public static String READ_SHAREDPREFERENCE = "read_pref";
	public static final String KEY_SWITCH_INDEX = "key_switch_index";
	public static final String KEY_TEXT_MESSAGE = "key_text_message";
	public static final String KEY_TEXT_GRAVITY = "key_text_gravity";
	
	/**
	 * Callbacks for executePreloadThumbnail, which calls deleteAllMergeBitmap first and then
	 * updateCurrentPage after the preference is saved.
	 */
	public interface ChangePreloadThumbnail {
		void deleteAllMergeBitmap();

		void updateCurrentPage();
	}

	public interface SavePage {
		String getAbsolutePath();

		void savePageToInternalStorage();
	}

	/**
	 * Stays null until setOnChangePreloadThumbnail is called, and executePreloadThumbnail calls it
	 * without a check, so the host must register it first.
	 */
	ChangePreloadThumbnail changePreloadThumbnail = null;
	public void setOnChangePreloadThumbnail(ChangePreloadThumbnail cpt) {
    	changePreloadThumbnail = cpt;
    }

	/**
	 * Holder filled by getAllPageInfo. If decoding the intent extra throws, its fields keep
	 * whatever was set before the exception, possibly null.
	 */
	public class StoryInfo {
		private StoryListManager.StoryModel storyModel;
		private String storyName;
		private ArrayList<StoryContentManager.PageModel> allPageInfo;
		
		public String getStoryName() {
			return storyName;
		}
		public StoryListManager.StoryModel getStoryModel() {
			return storyModel;
		}
		public ArrayList<StoryContentManager.PageModel> getAllPageInfo() {
			return allPageInfo;
		}
		public void setStoryName(String name) {
			storyName = name;
		}
		public void setStoryModel(StoryListManager.StoryModel sm) {
			storyModel = sm;
		}
		public void setAllPageInfo(ArrayList<StoryContentManager.PageModel> all) {
			allPageInfo = all;
		}
	}

	/**
	 * Passes the serialized story to DialogActivity without a page index. If serialization throws
	 * IOException, the trace is printed and no activity starts.
	 */
	public void saveAllPageToInternal(StoryListManager.StoryModel sm) {
		Intent intent = new Intent(mContext, DialogActivity.class);
		try {
			intent.putExtra("story_item_extra", Helper.storyModelToExtra(sm));
			mContext.startActivity(intent);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same hand-off as saveAllPageToInternal, plus the page index under KEY_SWITCH_INDEX, so only
	 * that page is handled.
	 */
	public void savePageToInternal(StoryListManager.StoryModel sm, int pageIndex) {
		Intent intent = new Intent(mContext, DialogActivity.class);
		try {
			intent.putExtra("story_item_extra", Helper.storyModelToExtra(sm));
			intent.putExtra(KEY_SWITCH_INDEX, pageIndex);
			mContext.startActivity(intent);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Multiplies free blocks by block size as doubles, so large volumes do not overflow int, then
	 * divides twice by 1024. Example: 1,000,000 blocks of 4096 bytes gives 4,096,000,000 bytes,
	 * about 3906.25 MB.
	 */
	public static double getAvailableSpaceInMegaBytes() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		double availableSpace = (double) stat.getAvailableBlocks()
				* (double) stat.getBlockSize();
		Log.d("circle", "AvailableSize:" + availableSpace / 1024.0 / 1024.0
				+ "MB");
		return availableSpace / 1024.0 / 1024.0;
	}

	/**
	 * Starts as "hard". getAllPageInfo replaces it with whichever of "soft" or "hard" appears in
	 * the story's info string.
	 */
	public String flip_type = "hard";
	private float mRatio;
	/**
	 * Three editors on the same preferences. The tap-utility dialog writes into them and its OK
	 * button commits all three. Cancel never commits, and the next showTapUtility call creates
	 * fresh editors, so edits from a cancelled dialog are dropped.
	 */
	SharedPreferences.Editor imgShareEdit, mapShareEdit, textShareEdit;
	SharedPreferences sp;
	public static RadioGroup export_select;
	Context mContext;
	StoryInfo mStoryInfo;
	private ActionBarHandler mActionBarHandler = null;
	ProgressDialog progressDialog;
	/**
	 * These values match checkExportSelect: 0 exports the current page, 1 exports every page.
	 */
	public static final int EXPORT_SINGLE = 0;
	public static final int EXPORT_ALL = 1;
	final int IMG = 0;
	final int TEXT = 1;
	final int MAP = 2;
	final int PRELOAD_THUMBNAIL = 4;
	public static final int FLIP_SOFT = 2;
	public static final int FLIP_SOLID = 3;
	/**
	 * Evaluated at construction, while flip_type is still "hard", so it starts as FLIP_SOLID.
	 * showFlipEffectDialog recomputes it from the current flip_type before showing choices.
	 */
	int selected_flip_effect_id = (flip_type.matches("soft")) ? FLIP_SOFT : FLIP_SOLID;
	static final boolean DEBUG_ONSINGLETAP = false;
	
	/**
	 * Set while the background thread builds allImageInfo, so further photo taps return at once
	 * instead of starting a second scan. The flag is cleared on the UI thread after the viewer is
	 * launched.
	 */
	private boolean isInRetriveId = false;
	/**
	 * True only when the system shared-library list contains the maps library. It decides whether
	 * the tap-utility dialog offers the map choice.
	 */
	boolean mMapAvailable = false;
	
	private boolean mLastPreloadStatus = false;
	public static final int REQUEST_CODE_FOR_URI = 4117;
	public static final int REQUEST_CODE_FOR_SHARE = 4118;
	/**
	 * uriPath gets "/<id>" appended for each distinct media-store image id, in page order.
	 * pageIndexArray holds, at the same position, the page on which that id was first met.
	 */
	public class ImageIdAndPageNumber {
		public String uriPath = "/outside/aaa";
		public ArrayList<Integer> pageIndexArray = new ArrayList<Integer>();
	}

	/**
	 * Built on the first photo tap by retriveImageId. Later photo taps reuse it and skip the page
	 * scan and progress dialog.
	 */
	ImageIdAndPageNumber allImageInfo = null;

	int checkExportSelect = 0;

	/**
	 * Three backdrop drawables per side. checkRemainPages picks one from how many pages lie before
	 * or after the current page.
	 */
	int[] read_album_back_left_id = { R.drawable.read_album_back_left_phone_03,
			R.drawable.read_album_back_left_phone_02,
			R.drawable.read_album_back_left_phone_01 };
	int[] read_album_back_right_id = {
			R.drawable.read_album_back_right_phone_03,
			R.drawable.read_album_back_right_phone_02,
			R.drawable.read_album_back_right_phone_01 };

	/**
	 * Scans the system shared-library names once to set mMapAvailable, then opens the preferences
	 * file that every preference read in this helper uses.
	 */
	public ReadCommonFunction(Context context) {

		String[] libs = context.getPackageManager().getSystemSharedLibraryNames();
		for (String lib : libs) {
			if ("com.google.android.maps".equals(lib)) {
				mMapAvailable = true;
				break;
			}
		}
		sp = context.getSharedPreferences(READ_SHAREDPREFERENCE, Context.MODE_PRIVATE);
		mContext = context;
	}

	/**
	 * Visits every page once, starting at startPageNumber and wrapping around, and collects
	 * media-store ids of photo components whose files exist, skipping repeats. Repeats are
	 * credited to the first page visited, so the tapped page wins. The lists are then rotated so
	 * they begin at page 0. Example with 4 pages and start 2: pages are visited as 2,3,0,1,
	 * yielding ids A,B,C,D; changeIndex is 2, so the result is C,D,A,B and uriPath ends
	 * "/C/D/A/B".
	 */
	ImageIdAndPageNumber retriveImageId(
			ArrayList<StoryContentManager.PageModel> allPageInfo, int startPageNumber) {
		ImageIdAndPageNumber allImageInfo = new ImageIdAndPageNumber();
		ArrayList<Integer> tempStore = new ArrayList<Integer>();

		int changeIndex = 0;
		for (int j = 0; j < allPageInfo.size(); j++) {
			// Modulo wraps the walk past the last page back to page 0. An empty page list skips
			// the loop entirely and yields only the fixed prefix.
			int pageNumber = (startPageNumber + j) % allPageInfo.size();
			if (pageNumber == 0) {
				// Marks how many ids came from the pages after the start page, before page 0 is
				// reached; this count drives the rotation below.
				changeIndex = tempStore.size();
			}
			StoryContentManager.PageModel pageInfo = allPageInfo.get(pageNumber);
			for (int i = 0; i < pageInfo.getAllComponents().size(); i++) {
				// getAllComponents is a 0-based list while getComponent takes 1-based positions,
				// hence i + 1.
				final int type = pageInfo.getComponent(i + 1).getType();
				// image component
				if (type == StoryContentManager.ComponentModel.TYPE_PHOTO) {
					// find image uri from media table
					// get image id from image uri path
					if (new File(pageInfo.getComponent(i + 1).getPath()).exists() == false) {
						Log.e("circle",
								"Other file not exist:"
										+ pageInfo.getComponent(i + 1).getPath());
						continue;
					}
					// Finds the image's media-store row by matching its file path against the
					// _data column. Files not indexed there give an empty cursor and are left out.
					Cursor cursor = mContext.getContentResolver().query(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									new String[] { "_id" }, "_data=?",
									new String[] { pageInfo.getComponent(i + 1).getPath() }, null);
					if (cursor.moveToFirst()) {
						// Only the first occurrence of an id is kept, so pageIndexArray stays the
						// same length as tempStore.
						if (tempStore.contains(cursor.getInt(cursor
								.getColumnIndex("_id"))) == false) {
							final int id = cursor.getInt(cursor.getColumnIndex("_id"));
							tempStore.add(id);
							allImageInfo.pageIndexArray.add(pageNumber);
						}
					}
					cursor.close();
				}
			}
		}
		long time = System.currentTimeMillis();

		// Each pass moves the head of both lists to the tail. After changeIndex passes, the ids
		// from page 0 onward come first and the two lists stay aligned.
		for (int i = 0; i < changeIndex; i++) {
			tempStore.add(tempStore.get(0));
			tempStore.remove(0);
			allImageInfo.pageIndexArray.add(allImageInfo.pageIndexArray.get(0));
			allImageInfo.pageIndexArray.remove(0);
		}

		for (int i = 0; i < tempStore.size(); i++) {
			allImageInfo.uriPath += "/"
					+ tempStore.get(i);
		}

		tempStore.clear();

		Log.i("circle", "onsingle tap time:" + (System.currentTimeMillis()-time));
		return allImageInfo;
	}

	public ArrayList<Rect> createRect(StoryContentManager.PageModel pageInfo,
			float ratio, int xOffset, int yOffset) {
		// Both the block positions and the page gap are scaled by ratio, so rectangles line up
		// with the page drawn at that scale.
		float twoScaleGap = getTwoScaleGap(ratio);
		ArrayList<Rect> tempRectArray = new ArrayList<Rect>();
		// Block order here sets the indices getRectInfo reports, and onSingleTapUp maps index i to
		// component i + 1.
		ArrayList<StoryContentManager.ComponentModel> blockInfo = loadBlockInfo(
				pageInfo.getAllComponents(), pageInfo.getTemplate());

		for (int i = 0; i < blockInfo.size(); i++) {
			ComponentInfoWrapper ciw = new ComponentInfoWrapper(blockInfo.get(i).getInfo());
			// Example: posX 100, ratio 0.5, xOffset 20 and gap_width 10 give twoScaleGap 10, so
			// left = 50 + 20 + 5 = 75. A width of 200 then gives right = 75 + 100 = 175.
			int left = (int) (ciw.getPosX() * ratio + xOffset
					+ twoScaleGap / 2);
			int top = (int) (ciw.getPosY() * ratio + yOffset
					+ twoScaleGap / 2);
			int right = left
					+ (int) ((blockInfo.get(i).getWidth()) * ratio);
			int bottom = top
					+ (int) ((blockInfo.get(i).getHeight()) * ratio);
			Rect r = new Rect(left, top, right, bottom);
			tempRectArray.add(r);
		}

		return tempRectArray;
	}

	public ArrayList<StoryContentManager.ComponentModel> loadBlockInfo(
			ArrayList<StoryContentManager.ComponentModel> componentInfo,
			int templateNumber) {
		
		// The cast requires mContext to be an Activity; every helper here that casts it shares
		// this requirement.
		return LayoutTemplateManager.loadTemplateComponents_Read(
				templateNumber, componentInfo, (Activity) mContext);
	}

	public void onSingleTapUp(
			final int index,
			final ArrayList<StoryContentManager.PageModel> allPageInfo,
			final int pageNumber) {
		// An index of -1 is getRectInfo's miss result, and nothing is done for it.
		if (index != -1) {
			if (isInRetriveId == true) {
				return;
			}

			StoryContentManager.PageModel pageInfo = allPageInfo.get(pageNumber);
			// The index comes from block order, and getComponent is 1-based, hence index + 1.
			String path = pageInfo.getComponent(index + 1).getPath();
			// Text blocks are stored without a path; the photo store query cannot bind a null.
			if (path == null) {
				path = "";
			}

			Cursor idCursor = mContext.getContentResolver()
					.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { "_id" }, "_data=?",
							new String[] { path }, null);
			// Stays -1 when the path has no media-store row; the viewer intents below are still
			// built with it.
			int id = -1;
			if (idCursor.moveToFirst()) {
				id = idCursor.getInt(idCursor.getColumnIndex("_id"));
			}
			idCursor.close();
			SharedPreferences sp = mContext
					.getSharedPreferences(READ_SHAREDPREFERENCE,
							Context.MODE_PRIVATE);

			// The type codes 1, 2 and 3 select the photo, map and text actions. Each action is
			// also gated by its own preference.
			switch (pageInfo.getComponent(index + 1).getType()) {
			case 1: // image block
				if (new File(path).exists() == false) {
					Log.e("circle", "select file not found:" + path);
					break;
				}
				// Photo taps are on unless the IMG preference was turned off in showTapUtility.
				if (sp.getBoolean("IMG", true)) {
					try {
						// Viewer order: com.teltario.ephoto, then com.teltario.gallery. If neither is
						// installed, a plain ACTION_VIEW of the single image is sent without the
						// id list.
						mContext.getPackageManager().getApplicationInfo(
								"com.teltario.ephoto", 0);
						// The first photo tap builds the id list on a worker thread behind a
						// progress dialog, because it queries the media store for every page.
						if (allImageInfo == null) {
							isInRetriveId = true;

							progressDialog = ProgressDialog.show(mContext,
									"",
									mContext.getResources().getString(
											R.string.story_list_activity_progress_dialog_message));

							// Copied to a final local so the anonymous thread can capture it.
							final int id_buf = id;

							new Thread() {
								@Override
								public void run() {
									// The media queries, intent building and
									// startActivityForResult all run on this worker thread. Only
									// the dialog dismissal and the flag reset are posted back to
									// the UI thread.
									allImageInfo = retriveImageId(
											allPageInfo, pageNumber);
									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									intent.setDataAndType(
											ContentUris.withAppendedId(
													MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
													id_buf), "image/*");
									long time = System
											.currentTimeMillis();
									Log.e("circle",
											"Time:"
													+ (System
															.currentTimeMillis() - time));
									// Extras read by the receiving viewer: the id list path, the
									// parallel page indices and the request code. Passing
									// REQUEST_CODE_FOR_URI to startActivityForResult routes its
									// result back to the host Activity.
									intent.putExtra("ImageIdListPath",
											allImageInfo.uriPath);
									intent.putIntegerArrayListExtra(
											"PageIndexArray",
											allImageInfo.pageIndexArray);
									intent.putExtra("RequestCode",
											REQUEST_CODE_FOR_URI);
									intent.setClassName(
											"com.teltario.ephoto",
											"com.teltario.ephoto.app.EPhotoActivity");
									((Activity) mContext)
											.startActivityForResult(
													intent,
													REQUEST_CODE_FOR_URI);
									((Activity) mContext)
											.runOnUiThread(new Runnable() {
												public void run() {
													progressDialog
															.dismiss();
													isInRetriveId = false;
												}
											});
									super.run();
								}
							}.start();
						} else {
							// When the id list already exists, the viewer is started directly on
							// the UI thread, with no dialog and no worker thread.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(
									ContentUris
											.withAppendedId(
													MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
													id), "image/*");
							long time = System.currentTimeMillis();
							Log.e("circle",
									"Time:" + (System.currentTimeMillis() - time));
							intent.putExtra("ImageIdListPath",
									allImageInfo.uriPath);
							intent.putIntegerArrayListExtra(
									"PageIndexArray",
									allImageInfo.pageIndexArray);
							intent.putExtra("RequestCode",
									REQUEST_CODE_FOR_URI);
							intent.setClassName("com.teltario.ephoto",
									"com.teltario.ephoto.app.EPhotoActivity");
							((Activity) mContext).startActivityForResult(
									intent, REQUEST_CODE_FOR_URI);
						}
					} catch (PackageManager.NameNotFoundException e1) {
						// Second viewer package, tried only when the first is not installed. The
						// flow matches the first branch except for the target class name.
						try {
							mContext.getPackageManager().getApplicationInfo(
									"com.teltario.gallery", 0);
							if (allImageInfo == null) {
								isInRetriveId = true;

								progressDialog = ProgressDialog
										.show(mContext,
												"",
												mContext.getResources()
														.getString(
																R.string.story_list_activity_progress_dialog_message));

								final int id_buf = id;

								new Thread() {
									@Override
									public void run() {
										allImageInfo = retriveImageId(
												allPageInfo, pageNumber);
										Intent intent = new Intent(
												Intent.ACTION_VIEW);
										intent.setDataAndType(
												ContentUris.withAppendedId(
														MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
														id_buf),
												"image/*");
										long time = System
												.currentTimeMillis();
										Log.e("circle",
												"Time:"
														+ (System
																.currentTimeMillis() - time));

										intent.putExtra("ImageIdListPath",
												allImageInfo.uriPath);
										intent.putIntegerArrayListExtra(
												"PageIndexArray",
												allImageInfo.pageIndexArray);
										intent.putExtra("RequestCode",
												REQUEST_CODE_FOR_URI);
										intent.setClassName(
												"com.teltario.gallery",
												"com.teltario.gallery.app.EPhotoActivity");
										((Activity) mContext)
												.startActivityForResult(
														intent,
														REQUEST_CODE_FOR_URI);
										((Activity) mContext)
												.runOnUiThread(new Runnable() {
													public void run() {
														progressDialog
																.dismiss();
														isInRetriveId = false;
													}
												});
										super.run();
									}
								}.start();
							} else {
								Intent intent = new Intent(
										Intent.ACTION_VIEW);
								intent.setDataAndType(
										ContentUris
												.withAppendedId(
														MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
														id), "image/*");
								long time = System.currentTimeMillis();
								Log.e("circle",
										"Time:"
												+ (System.currentTimeMillis() - time));

								intent.putExtra("ImageIdListPath",
										allImageInfo.uriPath);
								intent.putIntegerArrayListExtra(
										"PageIndexArray",
										allImageInfo.pageIndexArray);
								intent.putExtra("RequestCode",
										REQUEST_CODE_FOR_URI);
								intent.setClassName("com.teltario.gallery",
										"com.teltario.gallery.app.EPhotoActivity");
								((Activity) mContext).startActivityForResult(
										intent, REQUEST_CODE_FOR_URI);
							}
						} catch (PackageManager.NameNotFoundException e2) {
							// Neither viewer is installed, so a generic image view of the tapped
							// id is started with startActivity, and no result comes back.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(ContentUris
									.withAppendedId(
											MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
											id), "image/*");
							mContext.startActivity(intent);
						}
					}
				}
				break;
			case 2: // map block
				if (new File(path).exists() == false) {
					Log.e("circle", "select file not found:" + path);
					break;
				}
				// Map taps are on unless the MAP preference was turned off. When no maps library
				// is found, showTapUtility never writes this key.
				if (sp.getBoolean("MAP", true)) {
					// Checked first because the map editor needs a network connection. When
					// offline, an alert is shown instead, posted to the UI thread.
					if (!isOnline()) {
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AlertDialog.Builder ab = new AlertDialog.Builder(
										mContext)
										.setMessage(
												R.string.msg_internet_cannot_connect)
										.setPositiveButton(
												R.string.okay_action, null);
								ab.setNegativeButton(R.string.btn_retry,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Retry re-runs the whole tap handling with the same
												// arguments, including the connectivity check.
												onSingleTapUp(index,
														allPageInfo,
														pageNumber);
											}
										});
								ab.show();
							}
						});
					} else {
						// Collects coordinates from every photo on the same page that carries EXIF
						// GPS data and has a media-store id. All three lists are appended
						// together, so they stay the same length.
						ArrayList<StoryContentManager.ComponentModel> componentInfo = pageInfo.getAllComponents();
						ArrayList<Double> lats = new ArrayList<Double>();
						ArrayList<Double> longs = new ArrayList<Double>();
						ArrayList<Long> ids = new ArrayList<Long>();
						for (int i = 0; i < componentInfo.size(); i++) {
							if (componentInfo.get(i).getType() == StoryContentManager.ComponentModel.TYPE_PHOTO) {
								String otherPicPath = componentInfo.get(i).getPath();
								float[] output = new float[2];
								try {
									ExifInterface exif = new ExifInterface(otherPicPath);
									// getLatLong returns false when the photo has no GPS tags, and
									// such photos are skipped.
									if (exif.getLatLong(output)) {
										Cursor cursor = mContext.getContentResolver()
												.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
														new String[] { "_id" },
														"_data=?",
														new String[] { otherPicPath }, null);
										if (cursor.moveToFirst()) {
											lats.add(Double.valueOf(output[0]));
											longs.add(Double.valueOf(output[1]));
											ids.add(Long.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
											cursor.close();
										}
										cursor.close();
									}
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							}
						}
						boolean isSatellite = false;
						try {
							// Reads the map block's own file. A TAG_MAKE value of "normal" means a
							// normal map, any other non-null value means satellite, and a missing
							// tag leaves the default normal map.
							final ExifInterface exif = new ExifInterface(path);
							if (exif.getAttribute(ExifInterface.TAG_MAKE) != null) {
								if (exif.getAttribute(
										ExifInterface.TAG_MAKE)
										.matches("normal")) {
									isSatellite = false; // normal map
								} else {
									isSatellite = true; // satellite
														// map
								}
							}
							// When no photo on the page had coordinates, the map file's own EXIF
							// position and media id are used. Its getLatLong result is not
							// checked, so the zero-filled output array is added as-is.
							if (lats.size() == 0 || longs.size() == 0) {
								Log.i("circle",
										"no lat lon surround map block");
								float[] output = new float[2];
								exif.getLatLong(output);
								lats.add(Double.valueOf(output[0]));
								longs.add(Double.valueOf(output[1]));
								ids.add(Long.valueOf(AutoFillUtils
										.convertPathToId(mContext, path)[0]));
							}
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						
						
						Intent intent;
						// Utility.isCNSKU() chooses between the two map editor activities; both
						// receive the same extras.
						if(Utility.isCNSKU()) {
							intent = new Intent(mContext, BaiduMapEditorActivity.class) ;
						}else {
							intent = new Intent(mContext, MapEditorActivity.class) ;
						}
						intent.putExtra("extra_is_satellite", isSatellite);
						// The boxed lists are copied into primitive arrays for the extras. The
						// loop runs over lats.size(), which equals the other two sizes because
						// they are always appended together.
						double[] latsArray = new double[lats.size()];
						double[] longsArray = new double[longs.size()];
						long[] idsArray = new long[ids.size()];
						for (int i = 0; i < lats.size(); i++) {
							latsArray[i] = lats.get(i);
							longsArray[i] = longs.get(i);
							idsArray[i] = ids.get(i);
						}
						intent.putExtra("extra_latitudes", latsArray);
						intent.putExtra("extra_longitudes", longsArray);
						intent.putExtra("extra_image_ids", idsArray);
						mContext.startActivity(intent);
					}
				}
				break;
			case 3: // text block
				// Text taps default to off, unlike photo and map taps, until TEXT is enabled in
				// showTapUtility.
				if (sp.getBoolean("TEXT", false)) {
					// Alignment and text both come from the component's info string, parsed by
					// ComponentInfoWrapper, and are passed to ShowTextActivity.
					String info = pageInfo.getComponent(index + 1).getInfo();
					ComponentInfoWrapper ciw = new ComponentInfoWrapper(info);
					Intent textIntent = new Intent();
					textIntent.setClass(mContext, ShowTextActivity.class);
					textIntent.putExtra(KEY_TEXT_GRAVITY, ciw.getTextGravity());
					textIntent.putExtra(KEY_TEXT_MESSAGE, ciw.getTextString());
					mContext.startActivity(textIntent);
				}
				break;
			}
		}
	}

	/**
	 * Hit-tests a touch against the page's block rectangles. It returns [index, Rect, type] for
	 * the first rectangle that contains the point, or [-1, null, null] when none does.
	 */
	public ArrayList<Object> getRectInfo(StoryContentManager.PageModel pageInfo, float x, float y,
			float ratio, int xOffset, int yOffset) {
		ArrayList<Rect> pageRectArray = createRect(pageInfo, ratio, xOffset,
				yOffset);

		ArrayList<Object> returnValue = new ArrayList<Object>();
		for (int i = 0; i < pageRectArray.size(); i++) {
			// The touch y is shifted up by touch_position_y_offset before the test. Example: a
			// touch at (120, 300) with an offset of 20 tests the point (120, 280).
			if (pageRectArray.get(i).contains((int) (x),
					(int) y - (mContext.getResources()
							.getDimensionPixelSize(R.dimen.touch_position_y_offset)))) {

				returnValue.add(i);
				returnValue.add(pageRectArray.get(i));
				// The type is taken from component i + 1, on the assumption that block i matches
				// that component.
				returnValue.add(pageInfo.getComponent(i + 1).getType());
				return returnValue;
			}
		}

		returnValue.add(-1);
		returnValue.add(null);
		returnValue.add(null);
		return returnValue;
	}

	public static File getShareDir(Context context, String uniqueName) {
		// Builds a path under the external storage root only; nothing is created on disk.
		String cachePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		return new File(cachePath + File.separator + uniqueName);
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting also counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the largest right edge and bottom edge over all template blocks, without gaps.
	 * Example: blocks at (0,0) 300x200 and (310,0) 300x200 give {610, 200}. No blocks give {0, 0}.
	 */
	public int[] getRequiredWidthAndHeightWithNoGap(
			ArrayList<StoryContentManager.ComponentModel> componentInfo,
			int templateNumber) {
		ArrayList<StoryContentManager.ComponentModel> blockInfo = loadBlockInfo(
				componentInfo, templateNumber);
		int width = 0;
		int height = 0;

		for (int i = 0; i < blockInfo.size(); i++) {
			ComponentInfoWrapper ciw = new ComponentInfoWrapper(blockInfo.get(i).getInfo());

			int calWidth = ciw.getPosX() + blockInfo.get(i).getWidth();
			int calHeight = ciw.getPosY() + blockInfo.get(i).getHeight();

			width = (width <= calWidth) ? calWidth : width;
			height = (height <= calHeight) ? calHeight : height;
		}
		return new int[] { width, height };
	}

	// Debug for memory usage
	public static final boolean DEBUG_MEMORY = false;

	/**
	 * Adds a white TextView to the given view and has PrintMemoryUsageTask write into it 200 ms
	 * later. The Handler binds to the calling thread's looper, so this must run on a looper thread
	 * such as the UI thread.
	 */
	public void debugMem(ViewGroup view) {
		TextView tv = new TextView(mContext);
		tv.setBackgroundColor(0xffffffff);
		Runnable memory = new PrintMemoryUsageTask(tv);
		new Handler().postDelayed(memory, 200);
		view.addView(tv);
	}

	public void dismissdialog() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	public float getTwoScaleGap(float ratio) {
		// The gap on both sides, scaled. Example: gap_width 8 px at ratio 0.5 gives 8.
		return mContext.getResources().getDimension(R.dimen.gap_width) * ratio
				* 2;
	}

	/**
	 * Runs only while FirstRead is true, which is the default. The overlay steps through tutorial
	 * pages on button clicks, and the final click restores the action-bar buttons, removes the
	 * overlay and saves FirstRead = false so it never shows again.
	 */
	public void addReadTutorialView(final ViewGroup container) {
		if (mContext
				.getSharedPreferences(READ_SHAREDPREFERENCE,
						Context.MODE_PRIVATE)
				.getBoolean("FirstRead", true)) {
			ViewGroup.LayoutParams tutorialParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			final View tutorial = ((Activity) mContext).getLayoutInflater()
					.inflate(R.layout.tutorial_read, null);
			// Returning true consumes every touch, so the reading view underneath cannot be used
			// while the tutorial is up.
			tutorial.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});

			BitmapFactory.Options o = new BitmapFactory.Options();
			// Decodes only the drawable's size, with no bitmap allocated. Its height becomes the
			// top margin of the second and third tutorial images, placing them below the arrow
			// button.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(mContext.getResources(),
			                R.drawable.read_arrow_down_click, o);
			int show_actionbar_height = o.outHeight;

			ImageView img2 = (ImageView) tutorial.findViewById(R.id.tutorial2_img);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) img2.getLayoutParams();
			params.topMargin = show_actionbar_height;
			
			ImageView img3 = (ImageView) tutorial.findViewById(R.id.tutorial3_img);
			RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) img3.getLayoutParams();
			params1.topMargin = show_actionbar_height;
			img3.setLayoutParams(params1);
			
			showTutorial(tutorial, 1);
			final Button btn_tutorial = (Button) tutorial.findViewById(R.id.tutorial_button);
			// The tag is the step counter, 1 to 3. equals(1) compares against a boxed Integer.
			// When isME560CG is true, step 2 is skipped.
			btn_tutorial.setTag(1);
			btn_tutorial.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (v.getTag().equals(1)) {
						if(isME560CG(mContext)) {
							v.setTag(3);
							showTutorial(tutorial, 3);
							btn_tutorial.setText(R.string.okay_action);
						}else {
							v.setTag(2);
							showTutorial(tutorial, 2);
						}
					} else if (v.getTag().equals(2)) {
						v.setTag(3);
						showTutorial(tutorial, 3);
						btn_tutorial.setText(R.string.okay_action);
					} else {
						((Activity) mContext).findViewById(R.id.show_actionbar).setVisibility(View.VISIBLE);
						if(!isME560CG(mContext)) {
							((Activity) mContext).findViewById(R.id.btn_start_editor).setVisibility(View.VISIBLE);
						}
						((Activity) mContext).findViewById(R.id.show_actionbar).setBackgroundResource(R.drawable.btn_actionbar_down);
						if(!isME560CG(mContext)) {
							((Activity) mContext).findViewById(R.id.btn_start_editor).setBackgroundResource(R.drawable.btn_start_editor);
						}
						
						((Activity) mContext).findViewById(R.id.show_actionbar).setOnTouchListener(new View.OnTouchListener() {
							public boolean onTouch(View v, MotionEvent event) {
								return false;
							}
						});
						
						if(!isME560CG(mContext)) {
							((Activity) mContext).findViewById(R.id.btn_start_editor).setOnTouchListener(new View.OnTouchListener() {
								public boolean onTouch(View v, MotionEvent event) {
									return false;
								}
							});
						}
						
						// The overlay is removed before FirstRead is saved; commit writes
						// synchronously.
						container.removeView(tutorial);
						SharedPreferences sp = mContext.getSharedPreferences(
								READ_SHAREDPREFERENCE, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putBoolean("FirstRead", false);
						editor.commit();
					}
				}
			});
			container.addView(tutorial, tutorialParams);
		}
	}

	/**
	 * page is 1-based. The matching image and text become visible, the other two pairs become
	 * invisible, and the action-bar buttons are set for that step. When isME560CG is true, the
	 * editor button is never touched.
	 */
	public void showTutorial(final View tutorial, int page) {
		// image view
		int img[] = { R.id.tutorial1_img, R.id.tutorial2_img,
				R.id.tutorial3_img };
		int text[] = { R.id.tutorial1_text, R.id.tutorial2_text,
				R.id.tutorial3_text };
		for (int i = 0; i < img.length; i++) {
			if (i == page - 1) {
				tutorial.findViewById(img[i]).setVisibility(View.VISIBLE);
				tutorial.findViewById(text[i]).setVisibility(View.VISIBLE);
			} else {
				tutorial.findViewById(img[i]).setVisibility(View.INVISIBLE);
				tutorial.findViewById(text[i]).setVisibility(View.INVISIBLE);
			}

			switch (page) {
			// Step 1 hides both buttons and makes them swallow touches, so they stay unusable
			// until the last step gives them new listeners.
			case 1:
				((Activity) mContext).findViewById(R.id.show_actionbar).setVisibility(View.INVISIBLE);
				((Activity) mContext).findViewById(R.id.show_actionbar).setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
				if(!isME560CG(mContext)) {
					((Activity) mContext).findViewById(R.id.btn_start_editor).setVisibility(View.INVISIBLE);
					((Activity) mContext).findViewById(R.id.btn_start_editor).setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							return true;
						}
					});
				}
				break;
			case 2:
				((Activity) mContext).findViewById(R.id.show_actionbar).setVisibility(View.VISIBLE);
				((Activity) mContext).findViewById(R.id.show_actionbar).setBackgroundResource(R.drawable.read_arrow_down_click);
				if(!isME560CG(mContext)) {
					((Activity) mContext).findViewById(R.id.btn_start_editor).setVisibility(View.INVISIBLE);
				}
				break;
			case 3:
				if(isME560CG(mContext)) {
					((TextView) tutorial.findViewById(R.id.tutorial3_text)).setText(R.string.txt_tutorial_show_actionbar);
					((Activity) mContext).findViewById(R.id.show_actionbar).setVisibility(View.VISIBLE);
					((Activity) mContext).findViewById(R.id.show_actionbar).setBackgroundResource(R.drawable.read_arrow_down_click);
				}else {
					((Activity) mContext).findViewById(R.id.show_actionbar).setVisibility(View.INVISIBLE);	
					((Activity) mContext).findViewById(R.id.btn_start_editor).setVisibility(View.VISIBLE);
					((Activity) mContext).findViewById(R.id.btn_start_editor).setBackgroundResource(R.drawable.read_edit_click);
				}				
				break;
			}
		}
	}

	// Show and execute for flip effect menu
	public void showFlipEffectDialog(final int index) {
		// Choice 0 is hard (FLIP_SOLID) and choice 1 is soft (FLIP_SOFT). OK acts only when the
		// choice differs from the current flip_type. It then rewrites the stored story and
		// restarts CurlActivity at the given page with no transition animation, finishing this
		// Activity. Requires mStoryInfo from getAllPageInfo.
		String[] flipEffectDialogString = {
				mContext.getString(R.string.flip_effect_option_hardpaper),
				mContext.getString(R.string.flip_effect_option_softpaper) };
		
		selected_flip_effect_id = (flip_type.matches("soft")) ? FLIP_SOFT : FLIP_SOLID;

		((Activity) mContext).getActionBar().hide();
		AlertDialog.Builder flip_dialog = new AlertDialog.Builder(mContext).setTitle(
				R.string.btn_flip_effect).setSingleChoiceItems(flipEffectDialogString,
				(flip_type.matches("soft")) ? 1 : 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							selected_flip_effect_id = FLIP_SOLID;
							break;
						case 1:
							selected_flip_effect_id = FLIP_SOFT;
							break;
						}
					}
				});
		flip_dialog.setPositiveButton(R.string.okay_action,
		        new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int previousId = flip_type.matches("soft") ? FLIP_SOFT : FLIP_SOLID;
						if (selected_flip_effect_id != previousId) {
							String flipType = selected_flip_effect_id == FLIP_SOFT ? "soft" : "hard";
							StoryListManager.StoryModel oldModel = mStoryInfo.getStoryModel();
							// Keeps only the text before the first "/", the page count, and
							// appends the new flip type. Example: "12/hard" becomes "12/soft".
							String totalPages = oldModel.getInfo().split("/")[0];
							
							StoryListManager slm = new StoryListManager(mContext);
							StoryListManager.StoryModel newModel = new StoryListManager.StoryModel(
									oldModel.getName(), oldModel.getCover(),
									totalPages + "/" + flipType);

							Intent intent = new Intent(mContext, CurlActivity.class);
							intent.putExtra(KEY_SWITCH_INDEX, index);

							try {
								// slm.edit stores the new model in place of the old one, and the
								// returned model is what the restarted CurlActivity receives. If
								// serialization throws, CurlActivity starts without the story
								// extra.
								intent.putExtra("story_item_extra",
										Helper.storyModelToExtra(slm.edit(oldModel, newModel)));
							} catch (IOException e) {
								e.printStackTrace();
							}
							((Activity) mContext).startActivity(intent);
							((Activity) mContext).overridePendingTransition(0, 0);
							((Activity) mContext).finish();
						}
					}
				});
		flip_dialog.setNegativeButton(R.string.cancel_action, null);
		flip_dialog.show();
	}

	// Show and execute for export menu
	public void 
	showExportDialog(final int index) {
		// Reset to 0 each time so the field matches the item preselected in the dialog. A single
		// page needs free space for one screen-sized bitmap; all pages need space for as many as
		// allPageInfo holds.
		String[] exportDialogString = {
				mContext.getString(R.string.curl_list_one_page),
				mContext.getString(R.string.curl_list_all_page) };

		checkExportSelect = 0;

		((Activity) mContext).getActionBar().hide();
		new AlertDialog.Builder(mContext).setSingleChoiceItems(
		        exportDialogString,
				0, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							checkExportSelect = 0;
							break;
						case 1:
							checkExportSelect = 1;
							break;
						}
					}
				}).setTitle(R.string.export)
				.setPositiveButton(R.string.okay_action,
				        new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Log.d("Alex_test","test"+checkExportSelect);
								
								switch(checkExportSelect){
								case 0:
									Log.d("Alex_test","single page");
									
									if(!checkIsSpaceEnough(mContext,1)){
										createNotEnoughSpaceDialog(mContext);
									}else{
										savePageToInternal(mStoryInfo.getStoryModel(),index);
									}
									break;
								case 1:
									Log.d("Alex_test","all page");
									
									if(!checkIsSpaceEnough(mContext,mStoryInfo.getAllPageInfo().size())){
										createNotEnoughSpaceDialog(mContext);
									}else{
										saveAllPageToInternal(mStoryInfo.getStoryModel());
									}
									
									break;
								
								}
							}
						}).setNegativeButton(R.string.cancel_action, null)
				.show();
	}

	// Show and execute for tap utility menu
	public void showTapUtility() {
		// Without the maps library the list has two items, so position 1 means text. The click
		// handler checks mMapAvailable again to route position 1 to the right key.
		String[] clickObject;

		boolean[] defaultClickObject;
		if (mMapAvailable) {
			clickObject = new String[] {
					mContext.getString(R.string.cb_pic_block),
					mContext.getString(R.string.cb_map_block),
					mContext.getString(R.string.cb_text_block) };

			defaultClickObject = new boolean[] { sp.getBoolean("IMG", true),
					sp.getBoolean("MAP", true), sp.getBoolean("TEXT", false) };
		} else {
			clickObject = new String[] {
					mContext.getString(R.string.cb_pic_block),
					mContext.getString(R.string.cb_text_block) };

			defaultClickObject = new boolean[] { sp.getBoolean("IMG", true),
					sp.getBoolean("TEXT", false) };
		}

		((Activity) mContext).getActionBar().hide();

		// The three editors share one preferences file, so committing all three on OK saves every
		// change. An editor that received no change commits nothing new.
		imgShareEdit = sp.edit();
		mapShareEdit = sp.edit();
		textShareEdit = sp.edit();

		new AlertDialog.Builder(mContext).setTitle(R.string.btn_tap_utility)
				.setMultiChoiceItems(clickObject, defaultClickObject,
				        new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								switch (which) {
								case 0:
									imgShareEdit.putBoolean("IMG", isChecked);
									break;
								case 1:
									if (mMapAvailable) {
										mapShareEdit.putBoolean("MAP", isChecked);
									} else {
										textShareEdit.putBoolean("TEXT", isChecked);
									}
									break;
								case 2:
									textShareEdit.putBoolean("TEXT", isChecked);
									break;
								}
							}
						}).setPositiveButton(R.string.okay_action,
				        new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								imgShareEdit.commit();
								mapShareEdit.commit();
								textShareEdit.commit();
							}
						}).setNegativeButton(R.string.cancel_action, null).show();
	}
	
	public void executePreloadThumbnail(boolean isPreload) {
		((Activity) mContext).getActionBar().hide();
		// The choice is committed before the callbacks run, so updateCurrentPage already sees the
		// new value through getIsPreload.
		SharedPreferences.Editor preloadThumbnailShareEdit = sp.edit();
		preloadThumbnailShareEdit.putBoolean("PRELOAD_THUMBNAIL", isPreload);
		preloadThumbnailShareEdit.commit();
		
		changePreloadThumbnail.deleteAllMergeBitmap();
    	changePreloadThumbnail.updateCurrentPage();

	}
	
	public boolean getIsPreload() {
		// Preloading is off until executePreloadThumbnail has stored true.
		return sp.getBoolean("PRELOAD_THUMBNAIL", false);
	}
	
	public static boolean isME560CG(Context context){
		// Decides whether the read buttons fit beside the page. The page width is taken as screen
		// height times 1.51, and the space left is screen width minus two backdrop widths minus
		// that. It returns true when this is less than the editor button width plus the
		// show-actionbar button width. Example: 1280x800 screen, backdrop 20, buttons 48 each:
		// 1280 - 40 - 1208 = 32 < 96, so true.
		Utility.initialize(context);
		
		BitmapFactory.Options o = new BitmapFactory.Options();
		// One Options object is reused; each bounds-only decode overwrites outWidth, so each width
		// is read right after its decode.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), R.drawable.read_edit_normal, o);
		int btnEditorWidth = o.outWidth;
		
		BitmapFactory.decodeResource(context.getResources(), R.drawable.read_arrow_down_normal, o);
		int btnShowActionBarWidth = o.outWidth;
		
		BitmapFactory.decodeResource(context.getResources(), R.drawable.read_album_back_left_phone_01, o);
		int readAlbumBackWidth = o.outWidth;
		
		int readStoryWidth = (int)(context.getResources().getDisplayMetrics().heightPixels * 1.51f);
		int readStoryButtonRequiredWidth = 
				context.getResources().getDisplayMetrics().widthPixels - readAlbumBackWidth * 2
				- readStoryWidth;
		
		if(readStoryButtonRequiredWidth < (btnEditorWidth + btnShowActionBarWidth) ) {
			return true;
		}
		return false;
	}
	
	public static boolean isA68Phone(Context context) {
		Utility.initialize(context);
		
		boolean isA68Phone = false;
		// String.matches needs the whole lower-cased device name to equal "a68". Tablets are
		// excluded as well.
		if (Build.DEVICE.toLowerCase().matches("a68") 
				&& !Utility.isTablet(context)) {
			isA68Phone = true;
			Log.e("circle", "A68 phone");
		}
		return isA68Phone;
	}
	
	/**
	 * Page margins used by calculateRequiredSpace, both to shrink the available height and as the
	 * returned layout margins. All start at 0.
	 */
	int topMargin = 0;
	int bottomMargin = 0;
	int leftMargin = 0;
	int rightMargin = 0;
	public void settingCommonViews(Activity activity, View.OnClickListener onClickListener) {
		// Window features must be requested before setContentView, so this method must run before
		// the Activity sets any content.
		activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		activity.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		// The regular layout has the start-editor button and wires it to the listener. The
		// alternate layout is used when isME560CG reports the buttons do not fit, and no editor
		// button is wired there.
		if(!isME560CG(mContext)) {
			activity.setContentView(R.layout.read_story_view);
			ImageButton startEditor = (ImageButton) activity.findViewById(R.id.btn_start_editor);
			startEditor.setOnClickListener(onClickListener);
		}
		else {
			activity.setContentView(R.layout.read_story_view_560cg);
		}
		// Low-profile mode dims the system bars while reading.
		activity.findViewById(R.id.read_view_container).setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LOW_PROFILE);

		ImageButton button = (ImageButton)activity.findViewById(R.id.show_actionbar);
		button.setBackgroundResource(R.drawable.btn_actionbar_down);
		button.setOnClickListener(onClickListener);
	}
	
	// Set actionbar via mHandler
	public void settingActionBar(
			Activity activity, 
			String actionBarTitle, 
			ActionBarHandler.OnActionBarChangeListener oabc){
		// Installs the custom action-bar layout, with a white title and a transparent navigation
		// button sized to the title's text. It also creates the handler that the show, hide and
		// page-index methods post to.
		ActionBar ab = activity.getActionBar();

		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayShowTitleEnabled(false);
		ab.setCustomView(R.layout.asus_curl_fake_actionbar);
		TextView actionbar_title = (TextView) ab.getCustomView().findViewById(
				R.id.actionbar_title);
		actionbar_title.setText(actionBarTitle);
		actionbar_title.setTextColor(Color.WHITE);
		Button navi_btn = (Button) ab.getCustomView().findViewById(
				R.id.navigation_btn);
		navi_btn.setBackgroundColor(Color.TRANSPARENT);
		navi_btn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				actionbar_title.getTextSize());

		mActionBarHandler = new ActionBarHandler(activity, oabc);
	}

	public void showActionBar() {
		// Cancels any pending delayed hide (MSG_HIDE_BARS) and sends MSG_SHOW_BARS. It then re-arms the
		// hide, so the bar goes away 3 s after the last show.
		mActionBarHandler.removeMessages(ActionBarHandler.MSG_HIDE_BARS);
		mActionBarHandler.sendEmptyMessage(ActionBarHandler.MSG_SHOW_BARS);
		hideActionBar(false);
	}

	public void hideActionBar(boolean immediately) {
		// An immediate hide calls the ActionBar directly; a delayed hide posts MSG_HIDE_BARS to
		// run after 3000 ms.
		if (immediately) {
			((Activity) mContext).getActionBar().hide();
		} else {
			mActionBarHandler.sendEmptyMessageDelayed(ActionBarHandler.MSG_HIDE_BARS, 3000);
		}
	}

	public void alwaysShowActionBar() {
		// Cancels only the pending delayed hide, so the bar stays until a later hide call.
		mActionBarHandler.removeMessages(ActionBarHandler.MSG_HIDE_BARS);
	}

	public void changeActionBarIndex(int nowIndex, int totalIndex) {
		// The current page goes in arg1 and the total in arg2 for the handler to show.
		Message msg = new Message();
		msg.what = ActionBarHandler.MSG_CHANGE_PAGE_INDEX;
		msg.arg1 = nowIndex;
		msg.arg2 = totalIndex;
		mActionBarHandler.sendMessage(msg);
	}

	public StoryInfo getAllPageInfo(Intent intent) {
		StoryInfo storyInfo = new StoryInfo();
		try {
			// Decodes the story model from the "story_item_extra" bytes, loads its pages through
			// StoryContentManager, and stores the result in mStoryInfo for the dialogs. Decode
			// errors are printed and not rethrown.
			byte[] byteArray = intent.getByteArrayExtra("story_item_extra");
			storyInfo.setStoryModel(Helper.extraToStoryModel(byteArray));

			StoryContentManager scm = new StoryContentManager(mContext,
					storyInfo.getStoryModel());
			storyInfo.setAllPageInfo(scm.getContent());

			storyInfo.setStoryName(storyInfo.getStoryModel().getName());

		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		mStoryInfo = storyInfo;

		// The last "/"-separated part that is exactly "soft" or "hard" wins. Example: "12/soft"
		// sets flip_type to "soft". Without either part, flip_type keeps its value.
		String info[] = mStoryInfo.getStoryModel().getInfo().split("/");
		for (int i = 0; i < info.length; i++) {
			if (info[i].matches("soft") || info[i].matches("hard")) {
				flip_type = info[i];
			}
		}

		return storyInfo;
	}

	public LinearLayout.LayoutParams calculateRequiredSpace(ArrayList<StoryContentManager.ComponentModel> componentInfo, int templateNumber) {
		// Adds the gap on each side of the template's extents, then lets Utility.calculateRatio
		// fit that size into the screen minus the top and bottom margins. The ratio is stored for
		// getRatio. Example: extents 600x400 with gap 10 give 620x420 before scaling.
		int[] dimInfo = getRequiredWidthAndHeightWithNoGap(componentInfo, templateNumber);
		int gap = (int) mContext.getResources().getDimension(R.dimen.gap_width);
		int width = dimInfo[0] + (gap * 2);
		int height = dimInfo[1] + (gap * 2);

		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		mRatio = Utility.calculateRatio(width, height, dm.widthPixels, dm.heightPixels - topMargin - bottomMargin);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int) (width * mRatio), (int) (height * mRatio));

		params.topMargin = topMargin;
		params.bottomMargin = bottomMargin;
		params.leftMargin = leftMargin;
		params.rightMargin = rightMargin;
		
		return params;

	}

	public float getRatio() {
		return mRatio;
		
	}

	/**
	 * The left side expects currentPage of at least 1: pages 1 and 2 pick entries 0 and 1, and
	 * later pages pick the last entry. The right side expects currentPage no greater than
	 * totalPage: 0 or 1 pages remaining pick entries 0 or 1, and more pick the last. Example:
	 * total 10, current 3 leaves 7, so the last right entry is used.
	 */
	public int checkRemainPages(boolean left, int currentPage, int totalPage) {
		int read_back_id;

		if (left) {
			if (currentPage < read_album_back_left_id.length) {
				read_back_id = read_album_back_left_id[(currentPage - 1)];
			} else {
				read_back_id = read_album_back_left_id[(read_album_back_left_id.length - 1)];
			}

		} else {
			if ((totalPage - currentPage) < (read_album_back_right_id.length - 1)) {
				read_back_id = read_album_back_right_id[(totalPage - currentPage)];
			} else {
				read_back_id = read_album_back_right_id[(read_album_back_right_id.length - 1)];
			}
		}

		return read_back_id;
	}
	public void startActivityToEditor(StoryListManager.StoryModel sm, int pageNumber) {
 		   Intent intent = new Intent();
           intent.setClass(mContext, StoryEditorActivity.class);
          
           try {
				// If serialization throws, the editor still starts at the given page, but without
				// the story extra.
				byte[] smByte = Helper.storyModelToExtra(sm) ;
	           intent.putExtra("story_item_extra",smByte) ;
           } catch (IOException e) {
				e.printStackTrace();
			}
           intent.putExtra("extra_story_page", pageNumber);
           // The reading Activity finishes right after the editor starts, so back does not return
           // to it.
           mContext.startActivity(intent);
           ((Activity) mContext).finish();
    }
	 
	 /*
	 * 
	 * This function use for checking SDcard space. 
	 * 
	 * */
	public static boolean checkIsSpaceEnough(Context context,int storySize){
		//Get the size of the bitmap that may be exported.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int device_width = dm.widthPixels;
		int device_height = dm.heightPixels;
		// Counts each exported page as a full-screen bitmap of 3 bytes per pixel. Example:
		// 1280x800 gives 3,072,000 bytes, about 2.93 MB, so 10 pages need about 29.3 MB of free
		// space.
		double oneBitmapSize = device_width * device_height * 3 / 1024.0f /1024.0f;
		
		//Compare the required storage space with the remaining storage space 
		if(ReadCommonFunction.getAvailableSpaceInMegaBytes()  < (storySize * oneBitmapSize)){
			return false;
			}
			

			return true;
	}

	/*
	 * 
	 * This function use for creating dialog when SDcard space is not enough. 
	 * 
	 * */
	public static void createNotEnoughSpaceDialog(Context context){			
		
		// Shows a single OK button that only closes the dialog.
		new AlertDialog.Builder(context).setTitle(R.string.dialog_cannot_share).setMessage(R.string.dialog_content_not_enough_storage).setPositiveButton(R.string.okay_action, null) .show();
	}
	
	private void sendEventToGA(String category, String action, String label) {
 	   // Events are forwarded only when the context is a BaseActivity; any other context drops
 	   // them.
 	   if(mContext instanceof BaseActivity){
     	   BaseActivity base = (BaseActivity)mContext;
     	   base.sendEventToGA(category, action, label);
        }
   }	
}
