/*
 * Shows one page of the story grid and routes every user action on it. Each page builds its
 * StoryItem cells from the sorted story list over the index range StoryListHelper assigns to its
 * page; on a non-phone screen the first page also starts with an "add story" cell, which shifts
 * every real index by one. Grid taps and taps in the per-story info popup both arrive in
 * onItemClick, and confirmation buttons arrive in onClick, keyed by the dialog id that showDialog
 * stored in mMessage. Delete and rename play a zoom-out on the cell, then move cells across the
 * other page fragments that StoryListHelper holds, so the pages stay contiguous. The static fields
 * mItemPosition, sStoryPosition and sNewStoryName are shared by all page fragments and carry the
 * story being acted on between the popup, the dialogs and the activity.
 */
package com.teltario.story.storylist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;

import com.teltario.story.BaseActivity;
import com.teltario.story.R;
import com.teltario.story.common.read.DialogActivity;
import com.teltario.story.common.read.ReadCommonFunction;
import com.teltario.story.curl.CurlActivity;
import com.teltario.story.photopicker.CacheableFragment;
import com.teltario.story.provider.Helper;
import com.teltario.story.provider.StoryContentManager;
import com.teltario.story.provider.StoryListManager;
import com.teltario.story.ui.PhotoPickerActivity;
import com.teltario.story.ui.StoryListActivity;
import com.teltario.story.ui.StoryListChooseActivity;
import com.teltario.story.ui.StoryListEditTextActivity;
import com.teltario.story.util.AutoFillUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Implements the grid, popup, dialog and hover callbacks itself, so the same onItemClick serves
 * both the grid and the info popup, and the same onClick serves every dialog it builds.
 */
public class StoryListFragment extends CacheableFragment implements StoryList.IStoryList,
    AdapterView.OnItemClickListener, StoryList.OnStoryClickListener, DialogInterface.OnClickListener,
    StoryList.OnStoryListItemHoverListener {

  private static final String TAG = "StoryListFragment";
  public static final boolean DEBUG = false;

  /**
   * Intent extra keys for the serialized story and its index, read by the reader and dialog
   * activities.
   */
  public static final String STORY_ITEM_EXTRA = "story_item_extra";
  public static final String STORY_ITEM_INDEX_EXTRA = "story_item_index_extra";

  private static final String STORY_PAGE_INDEX_BUNDLE = "story_page_index_bundle";
  /**
   * Zero-based page index read from the arguments; compared below with a helper value minus one,
   * so the helper's page numbers start at one.
   */
  private int mStoryPageIndex;

  private static final String BUNDLE_KEY_CLICK_STORY_INDEX = "bundle_key_click_item_position";
  private static final String RENAME_DIALOG_TYPE = "rename_dialog";
  private static final String DELETE_STORY_DIALOG_TYPE = "delete_story_dialog";
  private static final String EDIT_NAME_DIALOG_TYPE = "edit_name_dialog";

  private static final int RENAME_IN_SAME_PAGE = 1;
  private static final int RENAME_IN_DIFFERENT_PAGE = 2;

  /**
   * Dialog ids are kept in mMessage.what, and onClick switches on them to decide what a positive
   * button does.
   */
  private static final int SIMPLE_ALERT_DIALOG = 20;
  private static final int RENAME_DIALOG = 22;
  private static final int ADD_STORY_DIALOG = 21;
  public static final int REPEAT_NAME_DIALOG = 23;
  public static final String REPEAT_NAME_DIALOG_TYPE = "repeat_name_dialog";
  private static final int DELETE_STORY_DIALOG = 24;
  /**
   * Real index in the sorted story list of the story whose info menu was opened. It is static, so
   * all pages share it, and it is saved and restored through the instance state.
   */
  public static int mItemPosition;
  /**
   * Name of the story just created or whose menu was opened; addStoryItem compares cell names with
   * it to update sStoryPosition.
   */
  public static String sNewStoryName = "";
  /**
   * Last position passed to setPickPosition, read from outside this fragment through the static
   * field.
   */
  public static int sStoryPosition = 0;
  /**
   * Set from the first anim parameter StoryListHelper returns for a deletion.
   */
  public static boolean sStoryAnimChanged = false;

  public static final int REQUEST_FROM_DIALOGACTIVITY = 18007;

  /**
   * Upper limit on pages offered in a hover thumbnail; with that many pages or fewer the gradient
   * overlay is hidden.
   */
  public static final int DEFAULT_SHOW_PIC = 4;

  private StoryListManager mStoryManager;
  private Context mContext;

  /**
   * Used only as a holder: what is the id of the last dialog shown and obj is a Boolean flag;
   * obtained once in onCreate and reused.
   */
  private Message mMessage;
  private Bundle mArgs;

  private AlertDialog mSimpleDialog;

  private EditText mEditText;

  private AlertDialog mPopDialog;

  private StoryListHelper mStoryListHelper;

  /**
   * Gallery provider tables of favorite and tagged images; their row counts decide whether the
   * add-story cell opens the chooser.
   */
  public static final Uri ASUS_STUDIO_CONTENT_URI_FAV = Uri
      .parse("content://com.teltario.gallery.stamp.provider/favorite_image");

  public static final Uri ASUS_STUDIO_CONTENT_URI_TAG = Uri
      .parse("content://com.teltario.gallery.stamp.provider/tag_image");

  /**
   * Gradient overlay of the most recently added hover thumbnail, shared with BrowsingThread, which
   * hides it on the last page.
   */
  ImageView gradient;

  private ArrayAdapter<StoryItem> mListAdapter;

  private ArrayList<StoryItem> mStoryItemList = new ArrayList<StoryItem>();

  private String mStoryName = "";
  private String mEditedText = "";

  private boolean mRepeated = false;

  private int[] mPageNumberParams;

  private StoryListActivity mStoryListActivity;

  private ListPopupWindow mPopUpWindow;

  private GridView mGridView;

  /**
   * Grid child count taken when a delete or rename animation starts, then adjusted when it ends to
   * decide whether the page has become empty.
   */
  private int mChildCount;

  /**
   * Media ids of the photos of the story whose info menu is open; an empty array means the story
   * has no photos and disables the cover case.
   */
  private long[] mAllPathIds;
  /**
   * Remaining photo capacity of that story, computed as 600 minus its content path count, and used
   * as the picker limit when adding photos.
   */
  private int mContentSize;

  private StoryItem mStoryItem;

  /**
   * The page index is put in the arguments, so it survives recreation; onCreate reads it and needs
   * these arguments to exist.
   */
  public static StoryListFragment newInstance(Context context, int position) {
    StoryListFragment f = new StoryListFragment();

    Bundle bundle = new Bundle();
    bundle.putInt(STORY_PAGE_INDEX_BUNDLE, position);

    f.setArguments(bundle);

    return f;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    mContext = activity;
    // The host must be a StoryListActivity, or this cast throws. Its bitmap cache is shared so all
    // pages reuse the same decoded covers.
    mStoryListActivity = (StoryListActivity) activity;
    setLruCache(((StoryListActivity) activity).getCache());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mStoryPageIndex = getArguments().getInt(STORY_PAGE_INDEX_BUNDLE);

    // A pooled Message used as a mutable state holder; it is never sent to a handler.
    mMessage = Message.obtain();
    mArgs = new Bundle();

    mStoryListHelper = StoryListHelper.getInstance(mContext);

    // Restores the shared menu position after recreation so the dialog and picker results still
    // point at the same story.
    if (savedInstanceState != null
        && savedInstanceState.containsKey(BUNDLE_KEY_CLICK_STORY_INDEX)) {
      mItemPosition = savedInstanceState.getInt(BUNDLE_KEY_CLICK_STORY_INDEX);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ViewGroup v = (ViewGroup) inflater.inflate(R.layout.story_list_fragment, null);

    mGridView = (GridView) v.findViewById(android.R.id.list);
    mGridView.setOnItemClickListener(this);
    return v;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The activity's items are sorted with the current story count before this page builds its
    // first cells.
    mStoryListActivity.sortStoryItems(getCurrentStoryList().size());
    updateView();
  }

  /**
   * Rebuilds this page from scratch: clears the cells, adds the add-story cell on a non-phone
   * first page, fills from the helper's inclusive page range, and may flag one cell for the
   * new-item animation. The add-story cell is not counted in the index passed to addStoryItem.
   */
  public void updateView() {
    mStoryItemList.clear();
    if (isNotPhoneType() && mStoryPageIndex == 0) {
      mStoryItemList.add(new StoryItem(getString(R.string.story_list_item_add_story)));
    }

    // A new adapter on each rebuild, so any per-cell animation state the previous adapter held is
    // dropped.
    mListAdapter = new StoryListFragmentAdapter(mContext, 0, mStoryItemList, getLruCache(),
        mGridView);
    ((StoryListFragmentAdapter) mListAdapter).setOnStoryClickListener(this);
    ((StoryListFragmentAdapter) mListAdapter).setOnStoryListItemHoverListener(this);
    mGridView.setAdapter(mListAdapter);

    // With no stories at all the page keeps only the add-story cell, or nothing on a phone.
    if (getCurrentStoryList().size() == 0) {
      return;
    }

    int index = 0;
    int[] pageNumberParams = mStoryListHelper.getPageRange(mStoryPageIndex);
    if (pageNumberParams == null) {
      return;
    }
    // The range is inclusive and index counts from zero within the page: a range of {8, 15} adds
    // the stories at sorted indices 8 to 15 with index 0 to 7.
    for (int i = pageNumberParams[0]; i <= pageNumberParams[1]; i++) {
      addStoryItem(this, false, i, index);
      index++;
    }

    int[] newItemAnimInfo = mStoryListHelper.getNewItemAnimate();
    if (newItemAnimInfo == null) {
      return;
    }
    // The helper value holds a one-based page and a cell position; only the page it names enables
    // the new-item animation.
    if (mStoryPageIndex == newItemAnimInfo[0] - 1) {
      int newItemPos = newItemAnimInfo[1];
      ((StoryListFragmentAdapter) mListAdapter).notifyAnimEnabled(newItemPos);
    }

  }

  /**
   * Slides v from the pixel location of grid cell oldPos to the center image. The translate values
   * are relative to v's own position plus the list margins: with an old cell at x 300 and v at
   * left 100 with a margin of 20, the slide starts at x offset 180.
   */
  public void setOpenAnimation(final View v, int oldPos) {
    ImageView center = (ImageView) mStoryListActivity.findViewById(R.id.center_image);
    Point oldXY = ((StoryListFragmentAdapter) mListAdapter).getPixelFromIndex(oldPos);
    Point newXY = new Point(center.getLeft(), center.getTop());
    int vLeft =
        v.getLeft() + getResDimension(R.dimen.story_list_horizontal_margin);
    int vTop = v.getTop() + getResDimension(R.dimen.story_list_vertical_margin);
    Point oldBaseXY =
        new Point(oldXY.x - vLeft, oldXY.y - vTop);
    Point newBaseXY =
        new Point(newXY.x - vLeft, newXY.y - vTop);
    int offset = 0;
    AnimationSet as = new AnimationSet(true);
    TranslateAnimation ta =
        new TranslateAnimation(Animation.ABSOLUTE, oldBaseXY.x, Animation.ABSOLUTE, newBaseXY.x, 
            Animation.ABSOLUTE, oldBaseXY.y, Animation.ABSOLUTE, newBaseXY.y);
    ta.setDuration(300);
    ta.setInterpolator(new DecelerateInterpolator());
    ta.setStartOffset(offset);
    ta.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // Clearing the animation when it ends lets the view draw at its own layout position again.
        v.clearAnimation();
      }
    });
    as.addAnimation(ta);
    // Brought to the front so it draws over neighbouring cells while it moves.
    v.bringToFront();
    v.startAnimation(ta);
  }

  private int getResDimension(int id) {
    return mContext.getResources().getDimensionPixelSize(id);
  }

  /**
   * The clicked adapter's class tells a grid tap from a popup menu tap. The repeat flag is reset
   * so a new rename starts from the story's stored name.
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    StoryListFragmentAdapter.sIsInitial = false;
    setNameRepeat(false);

    String className = parent.getAdapter().getClass().toString();

    // Compares class name strings, so an adapter of any other class, a subclass included, matches
    // neither branch and is ignored.
    if (className.equals(StoryListFragmentAdapter.class.toString())) {
      // add new story
      if (isNotPhoneType() && mStoryPageIndex == 0 && position == 0) {
        try {
          // Throws NameNotFoundException when the gallery package is not installed, which falls
          // through to naming a new story directly.
          mContext.getPackageManager().getApplicationInfo("com.teltario.gallery", 0);
          ContentResolver cr = mContext.getContentResolver();
          Cursor favCursor =
              cr.query(ASUS_STUDIO_CONTENT_URI_FAV, null, null, null, null);
          Cursor tagCursor =
              cr.query(ASUS_STUDIO_CONTENT_URI_TAG, null, null, null, null);
          // A null cursor from either provider counts as having no gallery images. Every non-null
          // cursor is closed.
          if (favCursor != null && tagCursor != null) {
            try {
              int count = favCursor.getCount() + tagCursor.getCount();
              if (count > 0) {
                Intent intent = new Intent(mContext, StoryListChooseActivity.class);
                // Started from the activity, so the result is delivered to StoryListActivity, not
                // to this fragment.
                getActivity().startActivityForResult(intent, StoryListActivity.REQUEST_CHOOSE_NEW_STORY);
              } else {
                mStoryListActivity.setNewStoryName();
              }
            } finally {
              favCursor.close();
              tagCursor.close();
            }
          } else {
            if (favCursor != null) {
              favCursor.close();
            }
            if (tagCursor != null) {
              tagCursor.close();
            }
            mStoryListActivity.setNewStoryName();
          }
        } catch (PackageManager.NameNotFoundException e) {
          mStoryListActivity.setNewStoryName();
        }
      } else {
        // Turns the grid position into an index in the sorted story list; a tap past the end of
        // that list throws and is ignored below.
        position = getRealItemPosition(position);
        setPickPosition(position);
        StoryListManager.StoryModel item;
        try {
          item = getCurrentStoryList().get(position);
        } catch (IndexOutOfBoundsException i) {
          return;
        }
        setPickPosition(position);
        StoryContentManager scm = new StoryContentManager(mContext, item);
        // A story with no pages opens the photo picker on a non-phone screen and does nothing on a
        // phone; a story with pages opens the page-curl reader.
        if (scm.getContent().size() == 0) {
          if (isNotPhoneType()) {

            Intent intent = new Intent(mContext, PhotoPickerActivity.class);
            intent.putExtra("extra_limit", StoryListActivity.PHOTO_LIMIT);
            try {
              getActivity().startActivityForResult(intent, StoryListActivity.REQUEST_PHOTO_PICKER);
              StoryListFragmentAdapter.sIsInitial = false;
            } catch (ActivityNotFoundException e) {
            }
          }
        } else {
          try {
            Intent intent = new Intent(mContext, CurlActivity.class);
            // If serializing the story throws, the reader is not started, but the list activity
            // below is still finished.
            intent.putExtra(STORY_ITEM_EXTRA, Helper.storyModelToExtra(item));
            intent.putExtra(STORY_ITEM_INDEX_EXTRA, position);
            startActivity(intent);
            mStoryListActivity.sendEventToGA("Open story", null, null);
          } catch (IOException io) {
          }
          mStoryListActivity.finish();
        }
      }

    } else if (className.equals(StoryListInfoAdapter.class.toString())) {

      // The popup is dismissed before acting, so a second tap cannot reach it.
      mPopUpWindow.dismiss();

      // On a phone menu rows from 2 up are shifted by one: row 2 runs case 3 (delete), row 3 runs
      // case 4, and case 2 is not reached from a phone.
      if (!isNotPhoneType() && position >= 2) {

        position++;

      }

      switch (position) {
        case 0:
          Intent nameIntent = new Intent(mContext, StoryListEditTextActivity.class);
          // After a rejected duplicate name, getLastText returns the text the user typed, not the
          // stored name.
          nameIntent.putExtra("extra_edit_text_name", getLastText());
          nameIntent.putExtra("extra_itme_poisiton", mItemPosition);
          nameIntent.putExtra("extra_is_new_story_name", false);
          getActivity().startActivityForResult(nameIntent, StoryListActivity.REQUEST_EDIT_TEXT);
          break;
        case 1:
          // A story without photos has no image to offer as its cover.
          if (mAllPathIds.length == 0) {
            break;
          }
          setPickPosition(mItemPosition);
          String cover =
              mStoryManager.sortBy(StoryListActivity.sStorySortBy).get(mItemPosition)
                  .getCover();
          String storyName =
              mStoryManager.sortBy(StoryListActivity.sStorySortBy).get(mItemPosition)
                  .getName();
          String pageNum =
              mStoryManager.sortBy(StoryListActivity.sStorySortBy).get(mItemPosition)
                  .getInfo().split("/")[0];
          // The info string starts with the page count before the first slash; "1" picks the
          // single-page text and "3" the plural text, giving for example "3 pages".
          int pageNumStringId =
              Integer.parseInt(pageNum) > 1 ? R.string.story_list_item_pages_desc
                  : R.string.story_list_item_single_page_desc;
          String pageNumber = pageNum + " " + mContext.getResources().getText(pageNumStringId);
          // The conversion returns the media id at index 0 and its orientation at index 1; both
          // preselect the current cover in the picker.
          long[] selectedId = AutoFillUtils.convertPathToId(mContext, cover);

          Intent coverPickerIntent = new Intent(mContext, PhotoPickerActivity.class);
          coverPickerIntent.putExtra("extra_limit", 1);
          coverPickerIntent.putExtra("extra_show_selected_area", false);
          coverPickerIntent.putExtra("extra_show_preview", true);
          coverPickerIntent.putExtra("extra_custom_title",
              mContext.getString(R.string.story_list_activity_info_cover_picker_title));
          coverPickerIntent.putExtra("extra_custom_image_list", mAllPathIds);
          coverPickerIntent.putExtra("extra_selected_image_ids",
              new long[] { selectedId[0] });
          coverPickerIntent.putExtra("story_name", storyName);
          coverPickerIntent.putExtra("page_number", pageNumber);
          coverPickerIntent.putExtra("extra_selected_image_orientations",
              new int[] { (int) selectedId[1] });

          Matrix coverMatrix =
              mStoryManager.sortBy(StoryListActivity.sStorySortBy).get(mItemPosition)
                  .getCoverMatrix(
                      getResources().getDimensionPixelSize(R.dimen.story_list_item_image_width));
          // The cover crop matrix is sent as its nine values so the picker can show the current
          // framing; with no matrix the extra is omitted.
          if (coverMatrix != null) {
            float[] values = new float[9];
            coverMatrix.getValues(values);
            coverPickerIntent.putExtra("extra_cover_matrix_value",
                values);
          }

          try {
            getActivity().startActivityForResult(coverPickerIntent, StoryListActivity.REQUEST_PHOTO_PICKER_COVER_SELECT);
          } catch (ActivityNotFoundException e) {
          }
          break;
        case 2:
          setPickPosition(mItemPosition);
          Intent pagePickerIntent = new Intent(mContext, PhotoPickerActivity.class);
          // Limits the picker to the remaining capacity computed when the info menu opened.
          pagePickerIntent.putExtra("extra_limit", mContentSize);
          try {
            getActivity().startActivityForResult(pagePickerIntent, StoryListActivity.REQUEST_PHOTO_PICKER_ADD_PHOTOS);
          } catch (ActivityNotFoundException e) {
          }
          break;
        case 3:
          StoryListManager.StoryModel story = getCurrentStoryList().get(mItemPosition);
          // The delete dialog expects exactly four strings: title, message with the quoted story
          // name, positive label and negative label.
          String[] array2 = new String[4];
          array2[0] = getString(R.string.story_list_activity_info_delete_dialog_title);
          array2[1] = getString(R.string.story_list_activity_info_delete_dialog_message,
              " '" + story.getName() + "' ");
          array2[2] = getString(R.string.story_list_activity_info_dialog_delete);
          array2[3] = getString(R.string.cancel_action);
          mArgs.putStringArray(DELETE_STORY_DIALOG_TYPE, array2);
          showDialog(DELETE_STORY_DIALOG, mArgs);
          break;
        case 4:
          StoryContentManager scm =
              new StoryContentManager(getActivity(),
                  getCurrentStoryList().get(mItemPosition));
          // Moving or keeping a story first checks there is space for its page count; if not, a
          // warning dialog is shown and nothing is started.
          if (!ReadCommonFunction.checkIsSpaceEnough(mContext, scm.getContent().size())) {
            ReadCommonFunction.createNotEnoughSpaceDialog(mContext);
            break;
          }
          Intent moveIntent = new Intent(getActivity(), DialogActivity.class);
          moveIntent.setAction(Intent.ACTION_SEND);
          try {
            moveIntent.putExtra(STORY_ITEM_EXTRA,
                Helper.storyModelToExtra(getCurrentStoryList().get(mItemPosition)));
          } catch (IOException e) {
            // A serialization failure only prints the trace; the dialog activity is still started
            // without the story extra.
            e.printStackTrace();
          }
          getActivity().startActivityForResult(moveIntent, REQUEST_FROM_DIALOGACTIVITY);
          break;
        case 5:
          StoryContentManager keepSCM =
              new StoryContentManager(getActivity(),
                  getCurrentStoryList().get(mItemPosition));
          if (!ReadCommonFunction.checkIsSpaceEnough(mContext, keepSCM.getContent().size())) {
            ReadCommonFunction.createNotEnoughSpaceDialog(mContext);
            break;
          }
          new ReadCommonFunction(getActivity()).saveAllPageToInternal(getCurrentStoryList().get(
              mItemPosition));
          break;
      }
    }

  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Only positive buttons act; other buttons do nothing here and the dialog closes on its own.
    if (which == DialogInterface.BUTTON_POSITIVE) {

      // mMessage.what holds the id of the last dialog built by showDialog; it starts at zero,
      // which falls to the default case.
      switch (mMessage.what) {
        case SIMPLE_ALERT_DIALOG: {
          break;
        }

        case ADD_STORY_DIALOG: {
          // A true flag means the dialog should just close; the flag is reset so the next
          // confirmation proceeds normally.
          if ((Boolean) mMessage.obj) {
            mSimpleDialog.dismiss();
            mMessage.obj = false;
          } else {

            String storyName = mEditText.getText().toString();
            // A name already used by another story is refused and the repeat-name strings are
            // handed to showDialog instead of creating the story.
            if (isRepeatName(storyName)) {
              String[] repeatNameStrsArray = new String[4];
              repeatNameStrsArray[0] = getString(R.string.story_list_activity_info_repeat_dialog_title);
              repeatNameStrsArray[1] = getString(R.string.story_list_activity_info_repeat_dialog_message);
              repeatNameStrsArray[2] = getString(R.string.okay_action);
              mArgs.putStringArray(REPEAT_NAME_DIALOG_TYPE, repeatNameStrsArray);
              showDialog(REPEAT_NAME_DIALOG, mArgs);
              break;
            }

            sNewStoryName = storyName;
            // A new story starts with an empty cover and info "0", and the picker then adds its
            // first photos.
            StoryListManager.StoryModel newModel = new StoryListManager.StoryModel(storyName, "", "0");
            mStoryManager.add(newModel);

            Intent intent = new Intent(mContext, PhotoPickerActivity.class);
            intent.putExtra("extra_limit", StoryListActivity.PHOTO_LIMIT);
            try {
              getActivity().startActivityForResult(intent, StoryListActivity.REQUEST_PHOTO_PICKER);
            } catch (ActivityNotFoundException e) {
            }
            // Rebuilds the pages starting at page 1 so the new story shows.
            mStoryListActivity.initStoryItems(false, 1);
          }

          break;

        }

        case RENAME_DIALOG: {
          if ((Boolean) mMessage.obj) {
            mSimpleDialog.dismiss();
            mMessage.obj = false;
          } else {

            String storyName = mEditText.getText().toString();
            boolean isRepeat = isRepeatName(storyName);

            if (isRepeat) {
              // The rejected text is kept so the edit screen can reopen with what the user typed.
              mEditedText = storyName;
              String[] repeatNameStrsArray = new String[4];
              repeatNameStrsArray[0] = getString(R.string.story_list_activity_info_repeat_dialog_title);
              repeatNameStrsArray[1] = getString(R.string.story_list_activity_info_repeat_dialog_message);
              repeatNameStrsArray[2] = getString(R.string.okay_action);
              mArgs.putStringArray(REPEAT_NAME_DIALOG_TYPE, repeatNameStrsArray);
              showDialog(REPEAT_NAME_DIALOG, mArgs);
              break;
            }

            StoryListManager.StoryModel oldModel =
                getCurrentStoryList().get(mItemPosition);

            // Unchanged names are skipped; otherwise the model is replaced with the same cover and
            // info.
            if (!storyName.equals(oldModel.getName())) {
              String cover = oldModel.getCover();
              String info = oldModel.getInfo();
              StoryListManager.StoryModel newModel = new StoryListManager.StoryModel(storyName,
                  cover, info);
              mStoryManager.edit(oldModel, newModel);
              // For any sort mode other than 0 the pages are rebuilt starting at the page where
              // the renamed story now falls; with mode 0 only this cell is updated in place.
              if (StoryListActivity.sStorySortBy != 0) {
                int[] pageNumber = mStoryListHelper.getPageNumber(mContext, storyName);
                mStoryListActivity.initStoryItems(true, pageNumber[0]);
              } else {
                updateStoryItem(oldModel.getName(), cover, storyName, cover, null);
              }
            }

          }
          break;

        }

        case REPEAT_NAME_DIALOG: {
          // Marks the last name as a duplicate, which makes getLastText return the rejected text.
          setNameRepeat(true);
          break;
        }

        case DELETE_STORY_DIALOG: {

          // If an earlier delete already shifted cells between pages, this page is rebuilt from
          // the store before the next delete so its positions match the list again.
          if (mStoryListHelper.isDeleteChanged()) {
            mStoryListActivity.sortStoryItems(getCurrentStoryList().size());
            updateView();
            mStoryListHelper.setDeleteChanged(false);
          }

          // Deferred by 20 ms so the rebuild above is laid out before the cell is looked up and
          // animated.
          new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
              StoryListManager.StoryModel model = getCurrentStoryList().get(mItemPosition);
              String currName = model.getName();
              // The parameters are read before the model is removed, so they describe the list
              // with the story still in it: a changed flag, a translate flag and the animation
              // position.
              String[] animParams = mStoryListHelper.getAnimParam(mContext, currName);
              sStoryAnimChanged = Boolean.valueOf(animParams[0]);
              mStoryManager.remove(model);
              startDeleteAnimation(Boolean.valueOf(animParams[1]), 0,
                  Integer.valueOf(animParams[2]));
            }
          }, 20);
          break;
        }

        default: {
          break;
        }

      }
    }
  }

  /**
   * Plays the zoom-out on the cell of mItemPosition and, when it ends, moves the cell to its new
   * place; the child count is sampled before the listener fires.
   */
  private void startRenameAnimation(final boolean isTranslate, final boolean isInDiffPage,
          final int zoomInPos, final int slidePos) {
    Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.anim_zoom_out);
    final int deletePos = getFakeItemPosition(mItemPosition);
    mGridView.getChildAt(deletePos).startAnimation(animation);
    mChildCount = mGridView.getChildCount();
    animation.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        onRenameAnimationEnd(isTranslate, isInDiffPage, deletePos, zoomInPos, slidePos);
      }
    });
  }

  /**
   * Removes the renamed cell, then either reinserts it on this page, or fills the gap from a
   * neighbour and, after 600 ms, shifts one cell through each page between here and the target
   * page, where the cell is inserted and animated.
   */
  private void onRenameAnimationEnd(final boolean isTranslate, final boolean isInDiffPage,
          final int fromPos, final int toPos, final int slidePos) {
    final int currIndex = mStoryListActivity.getCurrentPageIndex();
    final StoryItem renameItem = mStoryItemList.get(fromPos);
    mStoryItemList.remove(fromPos);
    if (isTranslate) {
      mStoryListHelper.setRenameChanged(true);
      // items is the cell count of a non-first page; pos is only the index value stored in refill
      // cells, and uses the home page count on a non-phone first page.
      final int items = getInteger(R.integer.story_list_other_page_items);
      final int pos;
      if (isNotPhoneType() && currIndex == 1) {
        pos = getInteger(R.integer.story_list_home_page_items);
      } else {
        pos = getInteger(R.integer.story_list_other_page_items);
      }
      // True when the story moves to a later position: mItemPosition 3 and toPos 6 give 3 + 1 - 6
      // = -2, so the gap is refilled from the next page.
      boolean linkNext = mItemPosition + 1 - toPos < 0 ? true : false;
      if (!isInDiffPage) {
        // in the same page
        mStoryItemList.add(toPos, renameItem);
        ((StoryListFragmentAdapter) mListAdapter).notifyRenameDataChanged(linkNext, fromPos, toPos);
      } else {
        // Moving later appends the story at slidePos - 1 to this page; moving earlier puts the one
        // at slidePos + 1 at the front.
        if (linkNext) {
          addStoryItem(this, false, slidePos - 1, pos);
          ((StoryListFragmentAdapter) mListAdapter).notifyRenameDataChanged(linkNext, fromPos, mStoryItemList.size() - 1);
        } else {
          addStoryItem(this, true, slidePos + 1, pos);
          ((StoryListFragmentAdapter) mListAdapter).notifyRenameDataChanged(linkNext, fromPos,
                  0);
        }
        final boolean backward = linkNext;
        final int itemPos = pos;
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            StoryListFragment fragment;
            int newAnimPos;
            if (!backward) {
              // walk through the previous pages
              for (int i = currIndex - 1, c = 1; i > 0; i--, c++) {
                if (mStoryListHelper.getPreviousPage(i) == null) {
                  continue;
                }

                if (i > mPageNumberParams[0]) {
                  fragment = (StoryListFragment) mStoryListHelper.getCurrentFragment(i - 1);
                  fragment.mStoryItemList.remove(items - 1);
                  newAnimPos = slidePos + items * c;
                  if (newAnimPos <= getCurrentStoryList().size()) {
                    addStoryItem(fragment, false, newAnimPos - 1, itemPos);
                  }
                  fragment.mListAdapter.notifyDataSetChanged();

                  // A page left with no cells makes the activity update its page numbering.
                  if (fragment.mStoryItemList.size() == 0) {
                    mStoryListActivity.updatePageNumber(i + 1, false);
                  }
                } else if (i == mPageNumberParams[0]) {
                  mStoryListActivity.turnPageTo(mPageNumberParams[0] - 1);
                  fragment =
                      (StoryListFragment) mStoryListHelper
                          .getCurrentFragment(mPageNumberParams[0] - 1);
                  int newPos = getFakeItemPosition(toPos);
                  fragment.mStoryItemList.remove(items - 1);
                  fragment.mStoryItemList.add(newPos, renameItem);
                  // The target page gets the renamed cell at its grid position, and the rename
                  // flag is cleared since the pages match the store again.
                  mStoryListHelper.setRenameChanged(false);
                  ((StoryListFragmentAdapter) fragment.mListAdapter).notifyAnimEnabled(newPos);
                }
              }
            } else {
              // walk through the next pages
              for (int i = currIndex - 1, c = 1; i < mStoryListHelper.getPageSize(); i++, c++) {
                if (mStoryListHelper.getNextPage(i) == null) {
                  continue;
                }

                if (i < mPageNumberParams[0] - 2) {
                  fragment = (StoryListFragment) mStoryListHelper.getCurrentFragment(i + 1);
                  fragment.mStoryItemList.remove(0);
                  newAnimPos = slidePos + items * c;
                  if (newAnimPos <= getCurrentStoryList().size()) {
                    addStoryItem(fragment, false, newAnimPos - 1, itemPos);
                  }
                  fragment.mListAdapter.notifyDataSetChanged();

                  if (fragment.mStoryItemList.size() == 0) {
                    mStoryListActivity.updatePageNumber(i + 1, false);
                  }
                } else if (i == mPageNumberParams[0] - 2) {
                  mStoryListActivity.turnPageTo(mPageNumberParams[0]);
                  fragment =
                      (StoryListFragment) mStoryListHelper
                          .getCurrentFragment(mPageNumberParams[0] - 1);
                  int newPos = getFakeItemPosition(toPos);
                  fragment.mStoryItemList.remove(0);
                  fragment.mStoryItemList.add(newPos, renameItem);
                  ((StoryListFragmentAdapter) fragment.mListAdapter).notifyAnimEnabled(newPos);
                  // At the first grid position the zoom-in is started on the child view directly,
                  // in addition to flagging the adapter.
                  if (newPos == 0) {
                    Animation animation =
                        AnimationUtils.loadAnimation(mContext, R.anim.anim_zoom_in);
                    fragment.mGridView.getChildAt(newPos).startAnimation(animation);
                  }
                }
              }
            }
          }
        }, 600);
      }
    } else {
      mListAdapter.notifyDataSetChanged();
      // On page 1 one child fewer remains; if the removed cell was first and under two children
      // are left, the page numbering is updated.
      mChildCount = currIndex == 1 ? mChildCount - 1 : mChildCount;
      if (fromPos == 0 && mChildCount < 2) {
        int index = currIndex - 1;
        mStoryListActivity.updatePageNumber(index, /* comparePageSize */true);
      }
    }
  }

  /**
   * Same pattern as the rename animation: zoom out the deleted cell, then shift cells when the
   * animation ends.
   */
  private void startDeleteAnimation(boolean isTranslate, int type, final int animPos) {
    Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.anim_zoom_out);
    final int deletePos = getFakeItemPosition(mItemPosition);
    mGridView.getChildAt(deletePos).startAnimation(animation);
    mChildCount = mGridView.getChildCount();
    final boolean translateItems = isTranslate;
    animation.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        onDeleteAnimationEnd(deletePos, translateItems, animPos);
      }
    });

  }

  /**
   * Removes the cell and, when cells must move, pulls one story from each later page so every page
   * stays full; otherwise only redraws and checks whether the page emptied.
   */
  private void onDeleteAnimationEnd(final int deletePos, boolean isTranslate, final int animPos) {
    final int currIndex = mStoryListActivity.getCurrentPageIndex();
    mStoryItemList.remove(deletePos);
    if (isTranslate) {
      // The flag makes the next delete confirmation rebuild this page before it runs.
      mStoryListHelper.setDeleteChanged(true);
      final int items = getInteger(R.integer.story_list_other_page_items);
      int pos;
      if (isNotPhoneType() && currIndex == 1) {
        pos = getInteger(R.integer.story_list_home_page_items);
      } else {
        pos = getInteger(R.integer.story_list_other_page_items);
      }
      // The page appends a refill cell only when animPos falls on the last slot of a page, or on a
      // phone on its first slot: with 8 per page, animPos 7 gives 7 % 8 = 7, so the story at index
      // 6 is appended.
      if (animPos % items == items - 1 || (!isNotPhoneType() && animPos % items == 0)) {
        addStoryItem(this, false, animPos - 1, pos);
      }
      ((StoryListFragmentAdapter) mListAdapter).notifyDeleteDataChanged(deletePos,
          mStoryItemList.size() - 1);
      final int itemPos = pos;
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          StoryListFragment fragment;
          int newAnimPos;
          // Each later page drops its first cell and appends the story items * c positions further
          // on, if it exists: with animPos 7, 8 per page and c = 1, the story at index 14.
          for (int i = currIndex - 1, c = 1; i < mStoryListHelper.getPageSize(); i++, c++) {
            if (mStoryListHelper.getNextPage(i) == null) {
              continue;
            }

            fragment = (StoryListFragment) mStoryListHelper.getCurrentFragment(i + 1);
            if (fragment == null || fragment.mStoryItemList == null) {
              continue;
            }

            fragment.mStoryItemList.remove(0);
            newAnimPos = animPos + items * c;
            if (newAnimPos <= getCurrentStoryList().size()) {
              addStoryItem(fragment, false, newAnimPos - 1, itemPos);
            }
            fragment.mListAdapter.notifyDataSetChanged();

            if (fragment.mStoryItemList.size() == 0) {
              mStoryListActivity.updatePageNumber(currIndex - 1, false);
            }
          }
          // The total page count is recomputed once all pages have shifted.
          mStoryListActivity.updateTotalPageSize();
        }
      }, 10);
    } else {
      mListAdapter.notifyDataSetChanged();
      mChildCount = currIndex == 1 ? mChildCount - 1 : mChildCount;
      if (deletePos == 0 && mChildCount < 2) {
        // Uses the page index minus two when a page becomes empty after a delete with no shift.
        int index = currIndex - 2;
        mStoryListActivity.updatePageNumber(index, /* comparePageSize */true);
      }
    }
  }

  /**
   * Called by the adapter for each cell's info icon; it installs the click listener that builds
   * and shows the story's option popup.
   */
  @Override
  public void OnStoryInfoClick(ImageView view, final int pos) {
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A second tap while the popup is still open is ignored.
        if (mPopUpWindow != null && mPopUpWindow.isShowing()) {
          Log.d(TAG, "Click too fast....");
          return;
        }
        // The shared menu position becomes the real list index of this cell; all popup actions and
        // dialogs read it.
        mItemPosition = getRealItemPosition(pos);
        setPickPosition(pos);
        int infoImagePos[] = new int[2];
        v.getLocationOnScreen(infoImagePos);
        String[] listItems =
            getResources().getStringArray(R.array.story_list_information_pad);
        int popWindowWidth =
            (int) getResources()
                .getDimension(R.dimen.story_list_pop_window_width);
        int popWindowHeight =
            (int) getResources()
                .getDimension(R.dimen.story_list_pop_window_height);
        int screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
        int popWindowOffset = (int) getResources().getDimension(R.dimen.story_list_pop_window_offset);
        final StoryListManager.StoryModel modelTemp =
            getCurrentStoryList().get(
                mItemPosition);
        StoryContentManager content =
            new StoryContentManager(mContext, modelTemp);
        // The ids are the story's photos: a text block's null path is not looked up.
        ArrayList<String> photoPaths = content.getAllPaths();
        // Null paths are removed before the lookup, so only photo paths are turned into media ids.
        photoPaths.removeAll(Collections.singleton(null));
        if (!photoPaths.isEmpty()) {
          mAllPathIds = AutoFillUtils.convertPathToId(mContext, photoPaths);
        } else {
          mAllPathIds = new long[0];
        }
        // Capacity counts every content path, nulls included: a story with 590 entries can take 10
        // more photos, and 0 disables the add-photos entry.
        mContentSize = 600 - content.getAllPaths().size();
        sNewStoryName = modelTemp.getName();
        // The cover entry is disabled when the lookup returns the NO_IDS array itself or the story
        // has no pages.
        boolean cover = mAllPathIds == AutoFillUtils.NO_IDS
            || content.getContent().size() == 0 ? false
            : true;
        boolean photo = mContentSize == 0 ? false : true;
        ArrayAdapter<String> adapter =
            new StoryListInfoAdapter(mContext, 0, listItems, cover, photo, true);
        mPopUpWindow =
            new ListPopupWindow(mContext, null, 0,
                R.style.StoryListDropDownStyle);
        mPopUpWindow.setAdapter(adapter);
        mPopUpWindow.setAnchorView(v);
        mPopUpWindow.setModal(true);
        mPopUpWindow.setWidth(popWindowWidth);
        mPopUpWindow.setHeight(popWindowHeight);
        // Moves the popup up by the anchor's bottom edge within its parent, so it opens level with
        // the cell row instead of below the icon.
        mPopUpWindow.setVerticalOffset(-(v.getTop() + v.getHeight()));
        // Opens to the left when it would pass the screen edge: with a 1280 px screen, an icon at
        // x 1100 and a 300 px popup, 1400 > 1280 so the offset is -300.
        if (infoImagePos[0] + popWindowWidth > screenWidth) {
          mPopUpWindow.setHorizontalOffset(-popWindowWidth);
        } else {
          mPopUpWindow.setHorizontalOffset(v.getWidth() - popWindowOffset);
        }
        mPopUpWindow.setOnItemClickListener(StoryListFragment.this);
        mPopUpWindow.show();
        // The list view only exists once the popup is showing, so the scrollbar setting is applied
        // after show.
        if (mPopUpWindow.isShowing()) {
          mPopUpWindow.getListView().setScrollbarFadingEnabled(false);
        }
      }
    });
  }

  /**
   * Builds a new AlertDialog on each call. Only the delete id reads strings from args and sets
   * mMessage.what; for any other id the array stays null and the method returns without showing
   * anything.
   */
  public void showDialog(int whichDialog, Bundle args) {
    String[] argsArray = null;
    mPopDialog =
        new AlertDialog.Builder(mContext).create();
    switch (whichDialog) {
      case DELETE_STORY_DIALOG: {
        argsArray = args.getStringArray(DELETE_STORY_DIALOG_TYPE);
        mMessage.what = DELETE_STORY_DIALOG;
        break;
      }

      case REPEAT_NAME_DIALOG: {
        break;
      }

      default: {
        break;
      }
    }

    if (whichDialog == SIMPLE_ALERT_DIALOG) {
      return;
    }

    if (argsArray == null) {
      return;
    }
    mPopDialog.setTitle(argsArray[0]);
    mPopDialog.setMessage(argsArray[1]);
    // A null label leaves that button out; both buttons report to this fragment's onClick.
    if (argsArray[2] != null) {
      mPopDialog.setButton(DialogInterface.BUTTON_POSITIVE, argsArray[2], this);
    }
    if (argsArray[3] != null) {
      mPopDialog.setButton(DialogInterface.BUTTON_NEGATIVE, argsArray[3], this);
    }
    mPopDialog.show();

    // The add dialog's confirm button is enabled only while the text field holds at least one
    // character.
    if (whichDialog == ADD_STORY_DIALOG) {
      mPopDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
          mEditText.length() > 0 ? true : false);
    }

  }

  /**
   * Updates the cell of the story at mItemPosition in place: a new name or new cover path replaces
   * the stored values, and the cover matrix is set on every call, even when null. oldName and
   * oldCover must not be null.
   */
  @Override
  public void updateStoryItem(String oldName, String oldCover, String newName, String newCover,
       Matrix coverMatrix) {
    if (mStoryItemList != null) {
      int pos = getFakeItemPosition(mItemPosition);

      if (!oldName.equals(newName)) {
        mStoryItemList.get(pos).setItemName(newName);
      }

      if (!oldCover.equals(newCover)) {
        // The new cover path is looked up for its media id and orientation, so the cell loads the
        // right thumbnail and rotation.
        long[] selectedId = AutoFillUtils.convertPathToId(mContext, newCover);
        long id = selectedId[0];
        int orientation = (int) selectedId[1];
        mStoryItemList.get(pos).setItemId(id);
        mStoryItemList.get(pos).setItemCover(newCover);
        mStoryItemList.get(pos).setItemCoverOrientation(orientation);
      }

      mStoryItemList.get(pos).setItemCoverMatrix(coverMatrix);

      mListAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Builds a cell from the story at sorted index pos and adds it to f's list, which may belong to
   * another page: at the front when first is true, else at the end. The adapter is not notified,
   * so callers must refresh it.
   */
  public void addStoryItem(StoryListFragment f, boolean first, int pos, int index) {
    StoryListManager.StoryModel model = getCurrentStoryList().get(pos);
    String name = model.getName();
    String cover = model.getCover();
    // Only the text before the first slash of the info string is kept, which is the page count
    // shown on the cell.
    String info = model.getInfo().split("/")[0];
    Matrix matrix = model.getCoverMatrix(getResources()
        .getDimensionPixelSize(R.dimen.story_list_item_image_width));

    long[] selectedId = AutoFillUtils.convertPathToId(mContext, cover);
    long coverId = selectedId[0];
    int coverOrientation = (int) selectedId[1];
    // When this is the story named last, its sorted index becomes the picked position.
    if (name.equals(sNewStoryName)) {
      setPickPosition(pos);
    }

    mStoryItem = new StoryItem(coverId, index, name, cover, info, coverOrientation, matrix);

    if (!first) {
      f.mStoryItemList.add(mStoryItem);
    } else {
      f.mStoryItemList.add(0, mStoryItem);
    }
  }

  /**
   * Exact, case-sensitive match against every story except the one at mItemPosition, so keeping a
   * story's own name is not a repeat. check must not be null.
   */
  @Override
  public boolean isRepeatName(String check) {
    ArrayList<StoryListManager.StoryModel> models = getCurrentStoryList();
    StoryListManager.StoryModel model;

    if (models != null) {
      for (int i = 0; i < models.size(); i++) {
        model = models.get(i);
        if (i != mItemPosition && check.equals(model.getName())) {
          return true;
        }
      }
    }

    return false;
  }

  private String getLastText() {
    String editText =
        isRepeat() ? mEditedText : getCurrentStoryList()
            .get(mItemPosition).getName();
    return editText;
  }

  /**
   * Converts a grid position to a sorted list index. On page 1 the add-story cell takes position 0
   * on a non-phone screen; on later pages, with 8 per page, page 3 position 2 gives 2 * 8 + 2 - 1
   * = 17.
   */
  private int getRealItemPosition(int fakePos) {
    int realPos;
    if (mStoryListActivity.getCurrentPageIndex() == 1) {
      if (isNotPhoneType()) {
        realPos = fakePos - 1;
      } else {
        realPos = fakePos;
      }
    } else {
      int num = mStoryListActivity.getCurrentPageIndex();
      realPos = (num - 1) * getInteger(R.integer.story_list_other_page_items) + fakePos - 1;
    }
    return realPos;
  }

  /**
   * Inverse of getRealItemPosition for the current page: index 17 on page 3 with 8 per page gives
   * 17 - 16 + 1 = 2.
   */
  public int getFakeItemPosition(int realPos) {
    int fakePos;
    if (mStoryListActivity.getCurrentPageIndex() == 1) {
      if (isNotPhoneType()) {
        fakePos = realPos + 1;
      } else {
        fakePos = realPos;
      }
    } else {
      int num = mStoryListActivity.getCurrentPageIndex();
      fakePos = realPos - (num - 1) * getInteger(R.integer.story_list_other_page_items) + 1;
    }
    return fakePos;
  }

  private void setPickPosition(int pos) {
    sStoryPosition = pos;
  }

  private void setNameRepeat(boolean isRepeat) {
    mRepeated = isRepeat;
  }

  private boolean isRepeat() {
    return mRepeated;
  }

  /**
   * Creates the manager on first use and re-sorts by the activity's current sort mode on each
   * call, so indices follow the sort in effect.
   */
  private ArrayList<StoryListManager.StoryModel> getCurrentStoryList() {
    if (mStoryManager == null) {
      mStoryManager = new StoryListManager(mContext);
    }
    return mStoryManager.sortBy(StoryListActivity.sStorySortBy);
  }

  private int getInteger(int resId) {
    return getResources().getInteger(resId);
  }

  /**
   * Only a smallest-width value of exactly 100 counts as a phone; any other value, unset included,
   * counts as a larger screen.
   */
  public static boolean isNotPhoneType() {
    // a smallest-width value of 100 marks a phone
    if (StoryListActivity.sSwDpValue != 100) {
      return true;
    }
    return false;
  }

  @Override
  public void OnHover(View onHoverView, MotionEvent event) {
    // Hover enter shows the story's page thumbnail; hover exit removes the thumbnail and gradient
    // views if they are present.
    switch (event.getAction()) {
      case MotionEvent.ACTION_HOVER_ENTER:
        RelativeLayout rl =
            (RelativeLayout) ((Activity) mContext).findViewById(R.id.airview_container);
        /**
         * Retrieves the original mapping position of the thumbnail
         */
        int realPos = getRealItemPosition((Integer) onHoverView
            .getTag(R.string.airview_photo_picker_folderlist_position_key));
        addAirThumbnail(onHoverView, rl, getCurrentStoryList().get(realPos));
        break;

      case MotionEvent.ACTION_HOVER_EXIT:
        rl = (RelativeLayout) ((Activity) mContext).findViewById(R.id.airview_container);
        if (((Activity) mContext).findViewById(R.id.airview_container_id) != null) {
          removeAirThumbnail(rl, ((Activity) mContext).findViewById(R.id.airview_container_id),
              onHoverView);
        }
        if (((Activity) mContext).findViewById(R.id.airview_container_id_gradient) != null) {
          removeAirThumbnail(rl,
              ((Activity) mContext).findViewById(R.id.airview_container_id_gradient),
              onHoverView);
        }
        break;
    }
  }

  /**
   * Converts dp to pixels with a baseline of 160 dpi: 10 dp at 320 dpi gives 20 px.
   */
  public float dpToPx(float dp) {
    return (dp * mContext.getResources().getDisplayMetrics().densityDpi) / 160f;
  }

  /**
   * Inflates a floating preview of up to four pages of story sm, places it by the hovered cell's
   * grid slot, adds it to parent and starts an auto-advance that removeAirThumbnail later cancels.
   */
  private void addAirThumbnail(View onHoveredView, ViewGroup parent, StoryListManager.StoryModel sm) {
    ArrayList<StoryContentManager.PageModel> mAllPageInfo = new StoryContentManager(mContext, sm).getContent();

    int[] locationParent = new int[2];
    int[] locationHoveredView = new int[2];
    int[] realHoverViewLocation = new int[2];
    parent.getLocationOnScreen(locationParent);
    onHoveredView.getLocationOnScreen(locationHoveredView);
    realHoverViewLocation[0] = locationHoveredView[0];
    // x stays in screen coordinates while y is made relative to the parent, because the top margin
    // is applied inside the parent.
    realHoverViewLocation[1] = locationHoveredView[1] - locationParent[1];

    View airView = LayoutInflater.from(mContext).inflate(R.layout.air_thumbnail_layout, null);
    airView.setId(R.id.airview_container_id);

    int show_pic_count = DEFAULT_SHOW_PIC;
    if (mAllPageInfo.size() < DEFAULT_SHOW_PIC) {
      show_pic_count = mAllPageInfo.size();
    }

    /**
     * switch hscrollview or viewpager
     */
    airView.findViewById(R.id.hscrollview_container).setVisibility(View.GONE);
    ViewPager mVp = (ViewPager) airView.findViewById(R.id.viewpager);
    airView.findViewById(R.id.viewpager_container).setVisibility(View.VISIBLE);

    gradient = (ImageView) airView.findViewById(R.id.airview_gradient);
    if (mAllPageInfo.size() <= DEFAULT_SHOW_PIC) {
      gradient.setVisibility(View.GONE); // If the count of cover <= 4, the
                       // gradient is not shown.
    }

    AirViewPagerAdapter vpa =
        new AirViewPagerAdapter(getActivity(), mAllPageInfo, show_pic_count);
    mVp.setAdapter(vpa);

    // Replaces ViewPager's private scroller by reflection to give paging a decelerating curve; if
    // that fails the trace is printed and the default scroller stays.
    try {
      Field mScroller = ViewPager.class.getDeclaredField("mScroller");
      mScroller.setAccessible(true);
      Interpolator sInterpolator = new DecelerateInterpolator();
      AirViewScroller scroller =
          new AirViewScroller(getActivity(), sInterpolator);
      mScroller.set(mVp, scroller);
    } catch (NoSuchFieldException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }

    // Measured with no limits so its natural width and height are known before placement.
    airView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    RelativeLayout.LayoutParams params =
        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    int position = (Integer) onHoveredView.getTag(R.string.airview_photo_picker_folderlist_position_key);
    // In landscape the grid has four columns: column 0 sits 10 dp from the left, column 1 ends at
    // mid-screen, column 2 starts 10 dp before mid-screen, column 3 ends 10 dp from the right. The
    // first row opens 10 px below the cell and later rows at the top; position 5, for example, is
    // column 1 on row 1.
    if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      switch (position % 4) {
        case 0:
          params.leftMargin = (int) dpToPx(10);
          break;

        case 1:
          params.leftMargin =
              getActivity().getResources().getDisplayMetrics().widthPixels / 2 - airView.getMeasuredWidth();
          break;

        case 2:
          params.leftMargin =
              (int) (getActivity().getResources().getDisplayMetrics().widthPixels / 2 - dpToPx(10));
          break;

        case 3:
          params.leftMargin =
              (int) (getActivity().getResources().getDisplayMetrics().widthPixels - dpToPx(10) - airView.getMeasuredWidth());
          break;
      }

      switch (position / 4) {
        case 0:
          params.topMargin =
              realHoverViewLocation[1] + onHoveredView.getHeight() + 10;
          break;

        default:
          params.topMargin = 0;
          break;
      }

    } else { // Portrait
      // In portrait, two columns: even cells align 10 dp from the left and odd ones 10 dp from the
      // right. Rows 0 and 1 open below the cell, row 2 above it, and later rows keep a top margin
      // of 0.
      switch (position % 2) {
        case 0:
          params.leftMargin = (int) dpToPx(10);
          break;

        case 1:
          params.leftMargin =
              (int) (getActivity().getResources().getDisplayMetrics().widthPixels - dpToPx(10) - airView.getMeasuredWidth());
          break;
      }

      switch (position / 2) {
        case 0:
        case 1:
          params.topMargin =
              realHoverViewLocation[1] + onHoveredView.getHeight() + 10;
          break;

        case 2:
          params.topMargin =
              realHoverViewLocation[1] - airView.getMeasuredHeight();
          break;
      }
    }

    airView.setLayoutParams(params);

    // A story with no pages still adds the view, hidden, so the hover-exit removal finds it.
    if (mAllPageInfo.size() == 0) {
      airView.setVisibility(View.GONE);
    }

    parent.addView(airView);

    final Handler browgingHandler = new Handler();
    BrowsingThread browseThread = new BrowsingThread(browgingHandler, mVp);
    // The first page turn comes after 3 seconds. The runnable is stored on the hovered view so
    // hover exit can cancel it.
    browgingHandler.postDelayed(browseThread, 3000);

    onHoveredView.setTag(R.string.air_view_storylist_Runnable_key, browseThread);
  }

  /**
   * A Runnable posted on a Handler, not a thread: each run turns one page and reposts itself after
   * 3 seconds until the last page is shown.
   */
  private class BrowsingThread implements Runnable {
    Handler mHandler;
    ViewPager mVp;

    public BrowsingThread(Handler belongHandler, ViewPager vp) {
      mHandler = belongHandler;
      mVp = vp;
    }

    @Override
    public void run() {
      mVp.setCurrentItem(mVp.getCurrentItem() + 1);

      if ((mVp.getCurrentItem() + 1) < mVp.getAdapter().getCount()) {
        mHandler.postDelayed(this, 3000);
      } else {
        // On the last page the gradient is hidden; gradient refers to the most recently built
        // thumbnail.
        gradient.setVisibility(View.GONE);
      }
    }

    public Handler getHandler() {
      return mHandler;
    }
  }

  /**
   * Needs the runnable that addAirThumbnail stored on the hovered view; it cancels the page turns
   * before removing the preview.
   */
  private void removeAirThumbnail(ViewGroup parent, View targetView, View onHoveredView) {
    BrowsingThread browseThread =
        (BrowsingThread) onHoveredView.getTag(R.string.air_view_storylist_Runnable_key);
    browseThread.getHandler().removeCallbacks(browseThread);
    parent.removeView(targetView);
  }

  public void checkStoryItemInconsistent() {
    for (int i = 0; i < mStoryItemList.size(); i++) {
      // matches("") is a regular expression match on the empty string; for each non-empty cover
      // path whose file is gone, the adapter's image cache is reset.
      if (!mStoryItemList.get(i).getItemCover().matches("")) {
        File file = new File(mStoryItemList.get(i).getItemCover());
        if (!file.exists() && mListAdapter instanceof StoryListFragmentAdapter) {
          ((StoryListFragmentAdapter) mListAdapter).resetImageCache();
        }
      }
    }
    // Redraws every visible cell so covers are reloaded after any cache reset.
    mGridView.invalidateViews();
  }

  private void sendEventToGA(String category, String action, String label) {
    // Events are forwarded only when the context is a BaseActivity; otherwise they are dropped.
    if (mContext instanceof BaseActivity) {
      BaseActivity base = (BaseActivity) mContext;
      base.sendEventToGA(category, action, label);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves the shared menu position so onCreate can restore it after recreation.
    outState.putInt(BUNDLE_KEY_CLICK_STORY_INDEX, mItemPosition);
  }

}
