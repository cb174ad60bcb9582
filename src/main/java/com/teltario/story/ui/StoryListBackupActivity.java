/*
 * Shows a checkable list in one of two modes chosen by an intent extra: stories to back up, or
 * backup files to restore. In backup mode a BackupTask reads the story table off the main thread
 * and marks stories whose backup is already current as disabled. In restore mode ImportUtil
 * supplies the list directly. Selections are kept as keys in mCheckStateList, which holds story
 * names or file paths. Backup mode also keeps adapter positions in mCheckPositionList. SelectTask
 * handles select-all and deselect-all, and the OK button hands the chosen work to
 * BackupTaskWorker, closing this screen when that returns RESULT_OK.
 */
package com.teltario.story.ui;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.story.BaseActivity;
import com.teltario.story.ImAndExport.ExportUtil;
import com.teltario.story.ImAndExport.ImportUtil;
import com.teltario.story.ImAndExport.StroyUtil;
import com.teltario.story.ImAndExport.deExportMess;
import com.teltario.story.ImAndExport.deImportMess;
import com.teltario.story.ImAndExport.exportWork;
import com.teltario.story.ImAndExport.importWork;
import com.teltario.story.R;
import com.teltario.story.cache.LruCacheBitmap;
import com.teltario.story.provider.StoryContentManager;
import com.teltario.story.provider.StoryListManager;
import com.teltario.story.storylist.BackupTaskWorker;
import com.teltario.story.storylist.StoryListBackupArrayAdapter;
import com.teltario.story.storylist.StoryListRecoveryArrayAdapter;
import com.teltario.story.util.AutoFillUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The list header sits at position 0 and acts as the select-all row, so every item position seen
 * in onItemClick is one more than its adapter index.
 */
public class StoryListBackupActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	public static final boolean DEBUG = false;
	private static final String TAG = "StoryListBackupActivity";
	/**
	 * The caller passes BACKUP_STATE or RECOVERY_STATE under this key; without it onCreate never
	 * calls setViews and no list is built.
	 */
	public static final String EXTRA_INTENT_STATE = "backup_or_recovery";
	public static final int BACKUP_STATE = 100;
	public static final int RECOVERY_STATE = 101;
	/**
	 * Request code for BackupTaskWorker; onActivityResult finishes this screen only for this code
	 * together with RESULT_OK.
	 */
	private static final int REQUEST_EXPORT_IMPORT = 1327;
	/**
	 * Column names of the story table reached through TABLE_URI, used for projections, sort order
	 * and the name lookup in BackupTask.
	 */
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_COVER = "cover";
	public static final String COLUMN_CREATE_TIME = "create_time";
	public static final String COLUMN_MODIFY_TIME = "modify_time";

	/**
	 * Bundle keys written by onSaveInstanceState; the intent state and checked list are read back
	 * in onRestoreInstanceState.
	 */
	private static final String BUNDLE_CHECKED_STATE_LIST = "checked_state_list";
	private static final String BUNDLE_DIALOG_STATE = "alert_dialog_state";
	private static final String BUNDLE_INTENT_STATE = "intent_state";

	private static final Uri TABLE_URI = Uri
			.parse("content://com.teltario.story.provider/story");
	private LayoutInflater mInflater;
	private ListView mListView;
	private View mHeaderView;
	private Button mOkButton;
	private Button mCancelButton;
	private TextView mSelectText;
	private CheckBox mSelectCheckbox;
	private Cursor mCursor;
	private ProgressDialog mProgressDialog = null;
	private LruCacheBitmap mMemoryCache;

	private BackupTask mBackupTask;
	private SelectTask mSelectTask;
	private AlertDialog mAlertDialog;
	/**
	 * Selected keys: story names in backup mode, backup file paths in restore mode; the adapters
	 * receive this same list through their static setCheckBoxList.
	 */
	private ArrayList<String> mCheckStateList = new ArrayList<String>();
	/**
	 * Names of stories whose stored modify time equals the time recorded in their backup; these
	 * are excluded from select-all and from the selectable count.
	 */
	private ArrayList<String> mCheckDisableStateList = new ArrayList<String>();
	/**
	 * Zero-based adapter indexes of checked backup rows; startBackup sorts them and turns each
	 * into an item id for export.
	 */
	private ArrayList<Integer> mCheckPositionList = new ArrayList<Integer>();
	private ArrayList<BackupRefViews> mBackupList = new ArrayList<BackupRefViews>();
	private ArrayList<deImportMess> mRecoveryList = new ArrayList<deImportMess>();

	private StoryListBackupArrayAdapter mBackupArrayAdapter;
	private StoryListRecoveryArrayAdapter mRecoveryArrayAdapter;
	private ExportUtil mExportUtil = null;
	private ImportUtil mImportUtil = null;
	private StoryListManager mStoryManager;

	/**
	 * Before BackupTask finishes this is 0; afterwards it holds the number of stories kept in
	 * mBackupList.
	 */
	private int mTotalSize = 0;
	private int mIntentState = -1;

	/**
	 * On a new instance mListView has not been set yet, so setViews does all view setup;
	 * onRestoreInstanceState runs later and refills the lists that setViews clears.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.story_list_backup_listview);

		if (getIntent().hasExtra(EXTRA_INTENT_STATE)) {
			mIntentState = getIntent().getIntExtra(EXTRA_INTENT_STATE,
					BACKUP_STATE);
			if (mListView != null) {
				mListView.removeHeaderView(mHeaderView);
			}
			setViews();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Dismisses every dialog this screen may have open, so none is left attached to a window that
	 * is no longer visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		if (mSelectTask != null && mSelectTask.mDailog != null
				&& mSelectTask.mDailog.isShowing()) {
			mSelectTask.mDailog.dismiss();
		}
		if (mBackupTask != null && mBackupTask.mDailog != null
				&& mBackupTask.mDailog.isShowing()) {
			mBackupTask.mDailog.dismiss();
		}
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
	}

	/**
	 * The export and import helpers own their own progress dialogs, which are closed here on
	 * destruction.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mExportUtil != null && mExportUtil.progressDialog != null
				&& mExportUtil.progressDialog.isShowing()) {
			mExportUtil.progressDialog.dismiss();
		}
		if (mImportUtil != null && mImportUtil.progressDialog != null
				&& mImportUtil.progressDialog.isShowing()) {
			mImportUtil.progressDialog.dismiss();
		}
	}

	/**
	 * After the default back handling, a showing export dialog is cancelled by clicking its
	 * negative button, so cancellation goes through that dialog's own handler.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (mExportUtil != null && mExportUtil.progressDialog != null
				&& mExportUtil.progressDialog.isShowing()) {
			mExportUtil.progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
					.performClick();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(BUNDLE_INTENT_STATE, mIntentState);
		// The checked keys are copied into a String array because the bundle stores them with
		// putStringArray.
		String[] array = new String[mCheckStateList.size()];
		for (int i = 0; i < mCheckStateList.size(); i++) {
			array[i] = mCheckStateList.get(i);
		}
		outState.putStringArray(BUNDLE_CHECKED_STATE_LIST, array);
		if (mAlertDialog != null) {
			outState.putBoolean(BUNDLE_DIALOG_STATE, mAlertDialog.isShowing());
		}
	}

	/**
	 * Restores mode and checked keys, then reapplies them to the UI once an adapter exists. The
	 * backup adapter is created in BackupTask.onPostExecute, so the runnable re-posts itself every
	 * 50 ms until the adapter is non-null.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mIntentState = savedInstanceState.getInt(BUNDLE_INTENT_STATE);
		String[] list = savedInstanceState
				.getStringArray(BUNDLE_CHECKED_STATE_LIST);
		mCheckStateList.clear();
		for (int i = 0; i < list.length; i++) {
			mCheckStateList.add(list[i]);
		}
		if (mIntentState == BACKUP_STATE) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (mBackupArrayAdapter != null) {
						StoryListBackupArrayAdapter
								.setCheckBoxList(mCheckStateList);
						mBackupArrayAdapter.notifyDataSetChanged();
						// Selectable count, for example 10 stories with 3 already current gives 7;
						// the header box is checked only when exactly 7 keys are selected.
						final int MAX_NUMBER = mTotalSize
								- mCheckDisableStateList.size();
						if (mCheckStateList.size() > 0) {
							mOkButton.setText(getString(R.string.story_list_backup)
									+ " (" + mCheckStateList.size() + ")");
							mOkButton.setEnabled(true);
						} else {
							mOkButton.setText(R.string.story_list_backup);
							mOkButton.setEnabled(false);
						}
						if (mCheckStateList.size() != MAX_NUMBER) {
							mSelectCheckbox.setChecked(false);
						} else {
							mSelectCheckbox.setChecked(true);
						}
						// Positions are not saved in the bundle, so they are rebuilt from the
						// restored names.
						updateCheckPositionList();
					} else {
						new Handler().postDelayed(this, 50);
					}
				}
			}, 50);

		} else if (mIntentState == RECOVERY_STATE) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (mRecoveryArrayAdapter != null) {
						StoryListRecoveryArrayAdapter
								.setCheckBoxList(mCheckStateList);
						mRecoveryArrayAdapter.notifyDataSetChanged();
						final int MAX_NUMBER = mRecoveryList.size();
						if (mCheckStateList.size() > 0) {
							mOkButton.setText(getString(R.string.story_list_restore)
									+ " (" + mCheckStateList.size() + ")");
							mOkButton.setEnabled(true);
						} else {
							mOkButton.setText(R.string.story_list_restore);
							mOkButton.setEnabled(false);
						}
						if (mCheckStateList.size() != MAX_NUMBER) {
							mSelectCheckbox.setChecked(false);
						} else {
							mSelectCheckbox.setChecked(true);
						}
						updateCheckPositionList();
					} else {
						new Handler().postDelayed(this, 50);
					}
				}
			}, 50);
		}
	}

	/**
	 * Adds the index of each mBackupList row whose name is among the checked keys. In restore mode
	 * mBackupList stays empty and nothing is added.
	 */
	private void updateCheckPositionList() {
		for (int i = 0; i < mBackupList.size(); i++) {
			String title = mBackupList.get(i).itemName;
			if (mCheckStateList.contains(title)) {
				mCheckPositionList.add(i);
			}
		}
	}

	/**
	 * Clears all selection state, sets up the cache and views, then starts loading for the current
	 * mode: asynchronously for backup, synchronously for restore.
	 */
	private void setViews() {
		mCheckStateList.clear();
		mCheckDisableStateList.clear();
		mCheckPositionList.clear();
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		int memClass = am.getMemoryClass();
		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = 1024 * 1024 * memClass / 8;
		mMemoryCache = new LruCacheBitmap(cacheSize);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListView = (ListView) findViewById(android.R.id.list);
		// Inflated without a parent; the mode-specific code adds it with addHeaderView so it
		// occupies list position 0.
		mHeaderView = mInflater.inflate(
				R.layout.story_list_backup_hearder_item, null);
		mOkButton = (Button) findViewById(R.id.ok);
		mCancelButton = (Button) findViewById(R.id.cancel);
		mSelectText = (TextView) mHeaderView.findViewById(R.id.selectText);
		mSelectCheckbox = (CheckBox) mHeaderView
				.findViewById(R.id.selectCheck);
		mListView.setOnItemClickListener(this);
		mOkButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		setTitle(R.string.story_list_backup_restore_dialog_title);
		if (mIntentState == BACKUP_STATE) {
			mOkButton.setText(R.string.story_list_backup);
			mBackupTask = new BackupTask(this);
			mBackupTask.execute();
		} else if (mIntentState == RECOVERY_STATE) {
			mOkButton.setText(R.string.story_list_restore);
			setRecoveryViews();
		}
	}

	/**
	 * Reuses one ImportUtil, replaces mRecoveryList with the entries from docedeCover, and adds
	 * the header before setAdapter, an order older ListView versions require.
	 */
	private void setRecoveryViews() {
		if (mImportUtil == null) {
			mImportUtil = new ImportUtil(this);
		}
		mRecoveryList.clear();
		mRecoveryList = mImportUtil.docedeCover();
		mRecoveryArrayAdapter = new StoryListRecoveryArrayAdapter(this, 0,
				mRecoveryList);
		mListView.addHeaderView(mHeaderView);
		mListView.setAdapter(mRecoveryArrayAdapter);
	}

	/**
	 * Row clicks toggle one key; position 0, the header, toggles select-all. In restore mode the
	 * key is the row's file path, and in backup mode it is the title text shown in the row.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		if (pos != 0) {
			CheckBox check = (CheckBox) view.findViewById(R.id.checkbox);
			if (mIntentState == RECOVERY_STATE) {
				deImportMess importPathMessage = (deImportMess) parent
						.getItemAtPosition(pos);
				String path = importPathMessage.filePath;
				mCheckStateList = setToggleState(mCheckStateList, check, path,
						pos);
			} else {
				String title = ((TextView) view.findViewById(R.id.title))
						.getText().toString();
				mCheckStateList = setToggleState(mCheckStateList, check, title,
						pos);
			}
			// After each toggle the OK label shows the count, such as the backup string followed
			// by " (3)", and is disabled at zero. The header box reflects whether the count equals
			// the selectable total.
			final int MAX_NUMBER;
			if (mIntentState == BACKUP_STATE) {
				StoryListBackupArrayAdapter.setCheckBoxList(mCheckStateList);
				MAX_NUMBER = mTotalSize - mCheckDisableStateList.size();
				if (mCheckStateList.size() > 0) {
					mOkButton.setText(getString(R.string.story_list_backup)
							+ " (" + mCheckStateList.size() + ")");
					mOkButton.setEnabled(true);
				} else {
					mOkButton.setText(R.string.story_list_backup);
					mOkButton.setEnabled(false);
				}
			} else if (mIntentState == RECOVERY_STATE) {
				MAX_NUMBER = mRecoveryList.size();
				StoryListRecoveryArrayAdapter.setCheckBoxList(mCheckStateList);
				if (mCheckStateList.size() > 0) {
					mOkButton.setText(getString(R.string.story_list_restore)
							+ " (" + mCheckStateList.size() + ")");
					mOkButton.setEnabled(true);
				} else {
					mOkButton.setText(R.string.story_list_restore);
					mOkButton.setEnabled(false);
				}
			} else {
				MAX_NUMBER = 0;
			}
			if (mCheckStateList.size() != MAX_NUMBER) {
				mSelectCheckbox.setChecked(false);
			} else {
				mSelectCheckbox.setChecked(true);
			}
		} else {
			// Toggling the header to checked starts select-all unless a SelectTask is still
			// running. Toggling to unchecked clears everything only when all items were selected;
			// otherwise the box simply becomes unchecked and the selection is kept.
			mSelectCheckbox.toggle();
			if (mSelectCheckbox.isChecked()) {
				if (mSelectTask == null
						|| mSelectTask.getStatus() == AsyncTask.Status.FINISHED) {
					mSelectCheckbox.setChecked(true);
					mSelectTask = new SelectTask(mBackupList, mRecoveryList,
							SelectTask.SELECT_ALL);
					mSelectTask.execute();
				}
			} else {
				int MAX_NUMBER = 0;
				if (mIntentState == BACKUP_STATE) {
					MAX_NUMBER = mTotalSize - mCheckDisableStateList.size();
				} else if (mIntentState == RECOVERY_STATE) {
					MAX_NUMBER = mRecoveryList.size();
				}
				if (mCheckStateList.size() == MAX_NUMBER) {
					mSelectCheckbox.setChecked(false);
					mSelectTask = new SelectTask(mBackupList, mRecoveryList,
							SelectTask.DESELECT_ALL);
					mSelectTask.execute();
				}
			}
		}
	}

	/**
	 * OK starts the mode's job. In restore mode temporary cover images from import are cleaned
	 * first, and each checked path becomes an importWork sent to BackupTaskWorker. Cancel also
	 * cleans them in restore mode before closing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
			if (mIntentState == BACKUP_STATE) {
				startBackup();
			} else if (mIntentState == RECOVERY_STATE) {
				mImportUtil.cleanImportTempCoverImage();
				ArrayList<importWork> mImportLis = new ArrayList<importWork>();
				for (String mes : mCheckStateList) {
					mImportLis.add(new importWork(mes, false));
				}
				Intent intent = new Intent(this, BackupTaskWorker.class);
				intent.putExtra("extra_arraylist_importWork", mImportLis);

				startActivityForResult(intent, REQUEST_EXPORT_IMPORT);
			}
			break;
		case R.id.cancel:
			if (mIntentState == RECOVERY_STATE) {
				mImportUtil.cleanImportTempCoverImage();
			}
			finish();
			break;
		default:
			finish();
			break;
		}
	}

	/**
	 * Sorting makes the export follow list order. The method returns with a toast while a previous
	 * export task is unfinished, and returns silently when StroyUtil.checkExtStore fails or the
	 * export run flag is set.
	 */
	private void startBackup() {
		Collections.sort(mCheckPositionList);
		if (mExportUtil == null) {
			mExportUtil = new ExportUtil(this);
		}
		if (mExportUtil != null && mExportUtil.getExportTaskStatus() != null
				&& AsyncTask.Status.FINISHED != mExportUtil.getExportTaskStatus()) {
			Toast.makeText(
					this,
					getResources().getText(
							R.string.export_last_work_clear_plese_wait),
					Toast.LENGTH_SHORT).show();
			return;
		}

		boolean res = StroyUtil.checkExtStore();
		if (!res
				|| (mExportUtil != null && mExportUtil != null && mExportUtil
						.getRunFlag())) {
			return;
		}

		ArrayList<exportWork> exportList = new ArrayList<exportWork>();
		// Each checked adapter index becomes the adapter's item id, cast to int; nothing is
		// launched when no rows are checked.
		for (int i : mCheckPositionList) {
			exportList.add(new exportWork((int) mBackupArrayAdapter.getItemId(i),
					false));
		}
		if (exportList.size() > 0) {
			Intent intent = new Intent(this, BackupTaskWorker.class);
			intent.putExtra("extra_arraylist_storymodel",
					getCurrentStoryList());
			intent.putExtra("extra_arraylist_exportWork", exportList);
			startActivityForResult(intent, REQUEST_EXPORT_IMPORT);
		}
	}

	/**
	 * Toggles the box and keeps both lists in step. The stored position is the list position minus
	 * the header, so list position 3 records index 2. On uncheck, the first equal key is removed,
	 * and its position is removed only if the key was found.
	 */
	private ArrayList<String> setToggleState(ArrayList<String> list,
			CheckBox checkbox, String text, int position) {
		checkbox.toggle();
		if (checkbox.isChecked()) {
			list.add(text);
			mCheckPositionList.add(position - 1);
		} else if (list != null) {
			int index = list.indexOf(text);
			if (index != -1) {
				list.remove(index);
				int posIndex = mCheckPositionList.indexOf(position - 1);
				if (posIndex != -1) {
					mCheckPositionList.remove(posIndex);
				}
			}
		}
		return list;
	}

	/**
	 * Created on the UI thread, so the constructor shows the progress dialog at once.
	 * doInBackground rewrites the activity's selection lists, and onPostExecute pushes them to the
	 * adapters and updates the OK button.
	 */
	private class SelectTask extends AsyncTask<Void, Void, Void> {
		public ProgressDialog mDailog;
		private ArrayList<BackupRefViews> mBackupStateList = new ArrayList<BackupRefViews>();
		private ArrayList<deImportMess> mRecoveryStateList = new ArrayList<deImportMess>();

		private int mSelectState = NORMAL;

		public static final int NORMAL = -1;
		public static final int SELECT_ALL = 0;
		public static final int DESELECT_ALL = 1;

		public SelectTask(ArrayList<BackupRefViews> list,
				ArrayList<deImportMess> mRecoveryList, int select) {
			mBackupStateList = list;
			mRecoveryStateList = mRecoveryList;
			mSelectState = select;
			mDailog = ProgressDialog
					.show(StoryListBackupActivity.this,
							"",
							getString(R.string.story_list_activity_progress_dialog_message),
							true);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			int position;
			switch (mSelectState) {
			case SELECT_ALL:
				mCheckStateList.clear();
				mCheckPositionList.clear();
				if (mIntentState == BACKUP_STATE) {
					// Select-all first takes every index, then removes the adapter position of
					// each row whose name is disabled, and finally rebuilds the names from the
					// remaining indexes. For example, with 4 rows and row 1 disabled, indexes
					// become [0, 2, 3].
					for (position = 0; position < mBackupStateList.size(); position++) {
						mCheckPositionList.add(position);
					}
					// Drop the stories whose latest version is already backed up
					int disablItemPosition = -1;
					for (int i = 0; i < mTotalSize; i++) {
						String name = mBackupStateList.get(i).itemName;
						for (int j = 0; j < mCheckDisableStateList.size(); j++) {
							if (name.equals(mCheckDisableStateList.get(j))) {
								disablItemPosition = mBackupArrayAdapter
										.getPosition(mBackupStateList.get(i));
							}
						}
						int ret_value = mCheckPositionList
								.indexOf(disablItemPosition);
						if (ret_value != -1) {
							mCheckPositionList.remove(ret_value);
						}
					}

					for (int i : mCheckPositionList) {
						mCheckStateList.add(mBackupArrayAdapter
								.getItem(i).itemName);
					}
				} else if (mIntentState == RECOVERY_STATE) {
					// In restore mode every backup file path is selected; no entries are disabled
					// in this mode.
					for (deImportMess mesPath : mRecoveryStateList) {
						mCheckStateList.add(mesPath.filePath);
					}
				}
				break;
			case NORMAL:
				break;
			case DESELECT_ALL:
				mCheckStateList.clear();
				mCheckPositionList.clear();
				break;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (mIntentState == BACKUP_STATE) {
				if (mCheckStateList.size() > 0) {
					mOkButton.setText(getString(R.string.story_list_backup)
							+ " (" + mCheckStateList.size() + ")");
					mOkButton.setEnabled(true);
				} else {
					mOkButton.setText(R.string.story_list_backup);
					mOkButton.setEnabled(false);
				}
				// Both lists are handed to the adapter's static setters before
				// notifyDataSetChanged, so the redrawn rows show the new check and disabled
				// states.
				StoryListBackupArrayAdapter.setCheckBoxList(mCheckStateList);
				StoryListBackupArrayAdapter
						.setCheckBoxDisableList(mCheckDisableStateList);
				mBackupArrayAdapter.notifyDataSetChanged();
			} else if (mIntentState == RECOVERY_STATE) {
				if (mCheckStateList.size() > 0) {
					mOkButton.setText(getString(R.string.story_list_restore)
							+ " (" + mCheckStateList.size() + ")");
					mOkButton.setEnabled(true);
				} else {
					mOkButton.setText(R.string.story_list_restore);
					mOkButton.setEnabled(false);
				}
				StoryListRecoveryArrayAdapter.setCheckBoxList(mCheckStateList);
				mRecoveryArrayAdapter.notifyDataSetChanged();
			}
			if (mDailog != null && mDailog.isShowing()) {
				mDailog.dismiss();
			}
		}
	}

	/**
	 * onPreExecute shows a progress dialog. doInBackground builds one BackupRefViews per story
	 * that has content and collects the names of already-current backups. onPostExecute installs
	 * the header, adapter and buttons.
	 */
	public class BackupTask extends AsyncTask<Void, Void, Void> {
		public ProgressDialog mDailog;
		private Context mContext;

		public BackupTask(Context context) {
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDailog = ProgressDialog.show(StoryListBackupActivity.this, "",
					getString(R.string.story_list_activity_progress_dialog_message), true);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			mBackupList.clear();
			// The row index is computed as mTotalSize - position - 1 while position falls by one
			// per row, so it counts 0, 1, 2 in cursor order whatever mTotalSize held. Starting
			// from 0, the first row has position -1 and index 0.
			int position = mTotalSize - 1;
			// SORT_BY_NAME walks the name-ordered rows forward. Otherwise rows are ordered by
			// create time and read from the last, so the newest come first.
			if (StoryListActivity.sStorySortBy == StoryListManager.SORT_BY_NAME) {
				mCursor = getContentResolver().query(TABLE_URI,
						new String[] { COLUMN_NAME, COLUMN_COVER }, null, null,
						COLUMN_NAME);
				if (mCursor.moveToFirst()) {
					while (!mCursor.isAfterLast()) {
						// Cover is stored as "<path>?<matrix values>"
						String[] coverInfo = mCursor.getString(1).split("\\?");
						String coverString = coverInfo[0];
						String coverMatrixString = "";
						if (coverInfo.length == 2)
							coverMatrixString = coverInfo[1];
						Matrix coverMatrix = null;
						// The first returned value becomes the cover id and the second, cast to
						// int, the cover orientation.
						long[] value = AutoFillUtils.convertPathToId(mContext,
								coverString);
						// A matrix is built only when the cover value had a part after the '?'.
						// Its comma-separated numbers fill a float array of ten entries, where
						// Matrix.setValues reads the first nine and unfilled entries stay 0.
						if (!coverMatrixString.matches("")) {
							coverMatrix = new Matrix();
							String[] separateMatrixString = coverMatrixString
									.split(",");
							float[] matrixValues = new float[10];
							for (int i = 0; i < separateMatrixString.length; i++)
								matrixValues[i] = Float
										.valueOf(separateMatrixString[i]);
							coverMatrix.setValues(matrixValues);
						}
						// Stories for which isNullStory finds no text and no readable photo are
						// left out of the list.
						if (!isNullStory(mTotalSize - position - 1)) {
							mBackupList.add(new BackupRefViews(mCursor
									.getString(0), coverString, value[0],
									(int) value[1], mTotalSize - position - 1,
									coverMatrix));
						}
						mCursor.moveToNext();
						position--;
					}
				}
			} else {
				mCursor = getContentResolver().query(TABLE_URI,
						new String[] { COLUMN_NAME, COLUMN_COVER }, null, null,
						COLUMN_CREATE_TIME);
				// Reading from the last row of the create-time order puts the most recently
				// created story first in the list.
				if (mCursor.moveToLast()) {
					while (!mCursor.isBeforeFirst()) {
						String[] coverInfo = mCursor.getString(1).split("\\?");
						String coverString = coverInfo[0];
						String coverMatrixString = "";
						if (coverInfo.length == 2)
							coverMatrixString = coverInfo[1];
						Matrix coverMatrix = null;
						long[] value = AutoFillUtils.convertPathToId(mContext,
								coverString);
						if (!coverMatrixString.matches("")) {
							coverMatrix = new Matrix();
							String[] separateMatrixString = coverMatrixString
									.split(",");
							float[] matrixValues = new float[10];
							for (int i = 0; i < separateMatrixString.length; i++)
								matrixValues[i] = Float
										.valueOf(separateMatrixString[i]);
							coverMatrix.setValues(matrixValues);
						}
						if (!isNullStory(mTotalSize - position - 1)) {
							mBackupList.add(new BackupRefViews(mCursor
									.getString(0), coverString, value[0],
									(int) value[1], mTotalSize - position - 1,
									coverMatrix));
						}
						mCursor.moveToPrevious();
						position--;
					}
				}
			}
			mCursor.close();
			// From here on the total counts only the stories kept in the list, which is the base
			// for the selectable count.
			mTotalSize = mBackupList.size();
			if (mExportUtil == null) {
				mExportUtil = new ExportUtil(mContext);
			}
			// A story whose modify time matches its backup file is already up to date
			ArrayList<deExportMess> exportList = mExportUtil.docedeCover();
			for (deExportMess mess : exportList) {
				// The backup's file comment must hold a number. A backup whose comment is not
				// numeric is skipped.
				long fileTime;
				try {
					fileTime = Long.valueOf(mess.strFileComment);
				} catch (NumberFormatException e) {
					continue;
				}
				// Looks up the story with the backup's name. Only the first match by create time
				// is compared, and an exact time match marks the name as disabled.
				Cursor c = getContentResolver().query(TABLE_URI,
						new String[] { COLUMN_MODIFY_TIME },
						COLUMN_NAME + "=?", new String[] { mess.strFileName },
						COLUMN_CREATE_TIME);
				if (c.moveToFirst()) {
					long time = c.getLong(0);
					if (fileTime == time){
						mCheckDisableStateList.add(mess.strFileName);
					}
				}
				c.close();
			}
			return null;
		}

		/**
		 * When every listed story is already current, including when there are none, the
		 * select-all box and OK button are hidden. The header then shows the latest-backup text
		 * and the cancel button reads as an okay button.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (mCheckDisableStateList.size() != mTotalSize) {
				mSelectCheckbox.setVisibility(View.VISIBLE);
				mSelectText
						.setText(R.string.photo_picker_action_bar_select_all);
				mOkButton.setVisibility(View.VISIBLE);
				mCancelButton.setText(R.string.cancel_action);
				mHeaderView.setClickable(false);
			} else {
				mSelectCheckbox.setVisibility(View.GONE);
				mSelectText.setText(R.string.story_list_backup_latest_backup);
				mOkButton.setVisibility(View.GONE);
				mCancelButton.setText(R.string.okay_action);
				mHeaderView.setClickable(true);
			}
			mListView.requestLayout();
			// The header is added before setAdapter, the order older ListView versions require.
			mListView.addHeaderView(mHeaderView);
			mBackupArrayAdapter = new StoryListBackupArrayAdapter(mContext, 0,
					mBackupList, mMemoryCache);
			mListView.setAdapter(mBackupArrayAdapter);
			StoryListBackupArrayAdapter
					.setCheckBoxDisableList(mCheckDisableStateList);
			mBackupArrayAdapter.notifyDataSetChanged();
			mListView.requestLayout();
			if (mDailog != null && mDailog.isShowing()) {
				mDailog.dismiss();
			}
		}
	}

	/**
	 * Only a successful worker result is passed on to the caller and closes this screen; any other
	 * result leaves the list open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_EXPORT_IMPORT && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Holds one backup row. itemName is the key matched against the checked and disabled lists,
	 * and itemPosition is the cursor-order index that was passed to isNullStory.
	 */
	public class BackupRefViews {

		public String itemName;
		public String itemCover;
		public long itemCoverId;
		public int itemCoverOrientation;
		public int itemPosition;
		public android.graphics.Matrix itemCoverMatrix;

		public BackupRefViews(String name, String cover, long coverId,
				int coverOrientation, int position, Matrix mMatrix) {
			itemName = name;
			itemCover = cover;
			itemCoverId = coverId;
			itemCoverOrientation = coverOrientation;
			itemPosition = position;
			itemCoverMatrix = mMatrix;
		}
	}

	/**
	 * Creates the manager on first use and returns the stories sorted by
	 * StoryListActivity.sStorySortBy; isNullStory calls this again for each row it checks.
	 */
	private ArrayList<StoryListManager.StoryModel> getCurrentStoryList() {
		if (mStoryManager == null) {
			mStoryManager = new StoryListManager(this);
		}

		return mStoryManager.sortBy(StoryListActivity.sStorySortBy);
	}

	/**
	 * Walks pages and components by 1-based index and returns false at the first text component or
	 * the first photo whose file can be opened. Photos with missing files are skipped. For
	 * example, a story whose only component is a deleted photo returns true and is left out of the
	 * backup list.
	 */
	private boolean isNullStory(int position) {
		StoryListManager.StoryModel model = getCurrentStoryList().get(position);
		StoryContentManager contentManager = new StoryContentManager(this,
				model);
		for (int i = 0; i < contentManager.getContent().size(); i++) {
			for (int j = 0; j < contentManager.getPage(i + 1)
					.getAllComponents().size(); j++) {
				try {
					if (contentManager.getPage(i + 1).getComponent(j + 1)
							.getType() == StoryContentManager.ComponentModel.TYPE_PHOTO) {
						// Opening the file checks that the image still exists
						FileInputStream fis = new FileInputStream(
								contentManager.getPage(i + 1).getComponent(j + 1).getPath());
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						return false;
					} else if (contentManager.getPage(i + 1).getComponent(j + 1)
							.getType() == StoryContentManager.ComponentModel.TYPE_TEXT) {
						return false;
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
}
