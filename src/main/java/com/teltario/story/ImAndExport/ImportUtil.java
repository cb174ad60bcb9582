/*
 * Imports story backups, which are zip archives with the extension "asy", into the app's restore
 * folder and story database, and reports the outcome through Callback. startRun checks free space
 * and starts ImportTask. ImportTask works through each pending work item: it unzips the archive
 * into a restore folder with a unique name, copies the exported story and component rows into the
 * app database with image paths rewritten, removes temporary files and collects the restored image
 * paths for the media scanner. The work list's hasBeenImport flags, the cancel flag, the run flag,
 * progressDialog and allRestorePath are shared between the caller's thread, the background thread
 * and the scanner callbacks. docedeCover runs on its own and extracts each backup's cover image so
 * the caller can preview it before choosing what to import.
 */
package com.teltario.story.ImAndExport;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.teltario.story.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ImportUtil {
	private static final String TAG = "ImportUtil";
	DBHelper mDBHelper;
	/**
	 * Status codes passed to Callback.onReturnStatus.
	 */
	public static int IMPORT_SPACE_IS_NOT_ENOUGH = 0;
	public static int IMPORT_USER_STOP = 1;
	public static int IMPORT_FINISHED = 2;
	/**
	 * Static, so it is shared by every instance; it supplies the first number of the dialog's
	 * opening "(x/n)" message, is set on cancel in doInBackground and is reset to 0 in
	 * onPostExecute.
	 */
	private static int pauseNumber = 0;
	/**
	 * Created by the ImportTask constructor and set to null by its dismiss listener, so every
	 * later use has to tolerate null.
	 */
	public ProgressDialog progressDialog = null;

	public interface Callback {
		public void onReturnStatus(int status);
	}

	/**
	 * Null-object callback, so mCallback can be invoked without a null check; setCallback maps
	 * null to this instance.
	 */
	private static class EmptyCallback implements Callback {
		public static final Callback INSTANCE = new EmptyCallback();

		@Override
		public void onReturnStatus(int status) {
		}
	}

	/**
	 * Set true when startRun or docedeCover begins, and cleared when they fail or when the import
	 * or media scan ends.
	 */
	private boolean isRun = false;
	/**
	 * The very list passed to startRun, not a copy; hasBeenImport flags are set on its items in
	 * place, so starting again with the same list skips the items already done.
	 */
	ArrayList<importWork> mImportLis = new ArrayList<importWork>();
	ImportTask mImportTask = null;
	boolean isCancelImport = false;
	Context mContext;
	/**
	 * Created by the ImportTask constructor, filled by doInBackground and drained one path at a
	 * time by the media-scan callbacks.
	 */
	ArrayList<String> allRestorePath = null;
	private Callback mCallback = EmptyCallback.INSTANCE;

	public ImportUtil(Context _context) {
		mContext = _context;
	}

	/**
	 * Returns 0 once the task has been started and -1 otherwise; lack of space reports
	 * IMPORT_SPACE_IS_NOT_ENOUGH, while an empty list returns -1 with no callback.
	 */
	public int startRun(ArrayList<importWork> _workList) {
		int isReady = -1;
		// clean reStore Cover Folder
		StroyUtil.cleanReStoreCoverFolder();
		mImportLis = _workList;
		setRunFlag(true);
		// Free space must be at least twice the size of the pending archives; for example, pending
		// files of total size 300 need 600 free. Only existing files that are not yet imported are
		// counted.
		if (StroyUtil.getExternalStorageFree() * 2L < getImportFileTotalSize(_workList)) {
			mCallback.onReturnStatus(IMPORT_SPACE_IS_NOT_ENOUGH);
			setRunFlag(false);
		} else {
			StroyUtil.createReStoreFolder();
			// An empty list creates no task, so the run flag is cleared right away.
			if(mImportLis.size()>0){
				setCancelImport(false);
				mImportTask = new ImportTask(mContext);
				mImportTask.execute();
				isReady = 0;
			}else{
				setRunFlag(false);
			}
		}
		return isReady;
	}

	/**
	 * Counts the items already marked imported, so the bar starts where a previous run stopped;
	 * for example, 2 of 5 done shows 2. It is called once from the constructor's polling runnable.
	 */
	private void updateProgressDialog() {
		int progress = 0;
		for (int i = 0; i < mImportLis.size(); i++) {
			if (mImportLis.get(i).hasBeenImport) {
				progress++;
			}
		}
		progressDialog.setProgress(progress);
	}

	/**
	 * Runs synchronously on the caller's thread. For each backed-up path of type "asy" it extracts
	 * the cover entry as <archive name>.jpg into the restore cover folder, and it returns an entry
	 * only where that image really appears.
	 */
	public ArrayList<deImportMess> docedeCover() {
		setRunFlag(true);
		StroyUtil.cleanReStoreCoverFolder();
		StroyUtil.createReStoreCoverFolder();
		ArrayList<deImportMess> deImpMess = new ArrayList<deImportMess>();
		ArrayList<String> path = StroyUtil.getBackupedPath(mContext.getContentResolver());
		// Turns the path strings from the content resolver into File objects for the extension and
		// name helpers.
		File[] files = new File[path.size()];
		for(int i=0;i<files.length;i++){
			files[i] = new File(path.get(i));
		}
		if (files != null) {
			for (File mFile : files) {
				if (FileAndFolderUtil.getFileExtension(mFile).equals("asy")) {
					String strFileName = FileAndFolderUtil.getFileNameNoExtension(mFile);
					unZipCover(mFile.getAbsolutePath(), StroyUtil.getReStoreCoverFolder(), strFileName + ".jpg");
					// Checked on disk because unZipCover swallows every exception, so a missing
					// cover entry just leaves no file.
					File chFile = new File(StroyUtil.getReStoreCoverFolder() + strFileName + ".jpg");
					if (chFile.exists()) {
						deImpMess.add(new deImportMess(strFileName, chFile.getAbsolutePath(), mFile.getAbsolutePath()));
					}
				}
			}
		}
		setRunFlag(false);
		return deImpMess;
	}

	/**
	 * Removes the preview images that docedeCover wrote.
	 */
	public void cleanImportTempCoverImage() {
		StroyUtil.cleanReStoreCoverFolder();
	}

	/**
	 * UnZipBackupFile
	 * 
	 * @param strReStoreFilePath
	 *            unZip source File path
	 * @param restoreFolderPath
	 *            restored Folder path
	 */
	private void unZipBackupFile(String strReStoreFilePath, String restoreFolderPath) {
		// Errors are printed and not thrown, so a failed or missing archive leaves the restore
		// folder empty or partly filled and the import goes on.
		try {
			File mSourceFile = new File(strReStoreFilePath);
			if (!mSourceFile.exists()) {
				Log.e(TAG, "can not find source zip file");
			}
			if (mSourceFile.exists()) {
				if (mSourceFile.exists()) {
					UnZipFolder(strReStoreFilePath, restoreFolderPath);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unZipCover(String strReStoreFilePath, String decodeCoverPath, String decoverCoverFileName) {
		try {
			File mSourceFile = new File(strReStoreFilePath);
			if (!mSourceFile.exists()) {
				Log.e(TAG, "can not find source zip file");
			}
			if (mSourceFile.exists()) {
				if (mSourceFile.exists()) {
					// The cover is looked up under this fixed entry path inside the archive.
					ZipAndUnZip.decodeCoverForZip(strReStoreFilePath, "ASUS Story/cover/.cover", decodeCoverPath,
							decoverCoverFileName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * UnZipFolder
	 * 
	 * @param zipFileString
	 *            file Name
	 * @param outPathString
	 *            file Path
	 * @throws Exception
	 */
	private void UnZipFolder(String zipFileString, String outPathString) throws Exception {
		// Extracts entries in archive order. A failure on one entry is printed and extraction
		// moves to the next, and a cancel stops it between entries, leaving a partly extracted
		// folder.
		FileInputStream fis = null;
		ZipInputStream zis = null;
		try {
			final int BUFFER = 4096;
			fis = new FileInputStream(zipFileString);
			zis = new ZipInputStream(new BufferedInputStream(fis));
			java.util.zip.ZipEntry zipEntry;
			// The cancel flag is checked before each entry, so stopping takes effect after the
			// current file is written.
			while ((zipEntry = zis.getNextEntry()) != null && !getCancelImport()) {
				BufferedOutputStream dest = null;
				try {
					byte data[] = new byte[BUFFER];
					String strEntry = zipEntry.getName();
					File entryFile = new File(outPathString + "/" + strEntry);
					// skip entries that would be written outside the target folder
					if (!entryFile.getCanonicalPath().startsWith(
							new File(outPathString).getCanonicalPath() + File.separator)) {
						continue;
					}
					File entryDir = new File(entryFile.getParent());
					if (!entryDir.exists()) {
						entryDir.mkdirs();
					}
					FileOutputStream fos = new FileOutputStream(entryFile);
					dest = new BufferedOutputStream(fos, BUFFER);
					int count;
					// read returns -1 at the end of the current entry, not at the end of the
					// archive.
					while ((count = zis.read(data, 0, BUFFER)) != -1) {
						dest.write(data, 0, count);
					}
					dest.flush();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (dest != null) {
						try {
							dest.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (zis != null) {
					zis.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * copy DB Infors between backup file and new restored file path
	 * 
	 * @param dbPath
	 * @param strTitle
	 */
	private void copyDBInfors(String dbPath, String strTitle) {
		// Reads only the first story row of the exported database and inserts it under strTitle
		// with the current time. It then finds the new _id by name, which relies on
		// createStoryTitie having made the name unique, and copies every component row under that
		// id.
		DBHelper pushSroryDB;
		pushSroryDB = new DBHelper(mContext);
		mDBHelper = new DBHelper(mContext, dbPath + "AsusStoryExp.db");
		// The exported database file sits directly in dbPath, so this must run after unzipping and
		// before cleanImportTempFile deletes it.
		Cursor cursor = mDBHelper.getStoryListInfo();
		// insert new Story table data
		ContentValues cv = new ContentValues();
		if (cursor != null && cursor.moveToFirst()) {
			cv.put("name", strTitle);
			cv.put("info", cursor.getString(cursor.getColumnIndex("info")));
			String coverPath = cursor.getString(cursor.getColumnIndex("cover"));
			cv.put("cover", coverPath);
			long logTime = System.currentTimeMillis(); // ms
			cv.put("create_time", logTime);
			cv.put("modify_time", logTime);
			pushSroryDB.insert("story", cv);
		}
		cursor.close();
		// select new story
		Cursor curI = pushSroryDB.select("story", new String[] { "_id" }, "name=?",
				new String[] { strTitle }, null, null, null);
		// get new story's _id and save it at newId
		long newId = 0;
		if (curI != null && curI.moveToFirst()) {
			newId = curI.getLong(curI.getColumnIndex("_id"));
		}
		curI.close();
		// then response to create the component table
		// insert each component
		cursor = mDBHelper.getComponentListInfo();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				cv.clear();
				cv.put("story_id", newId);
				cv.put("page", cursor.getLong(cursor.getColumnIndex("page")));
				cv.put("template", cursor.getLong(cursor.getColumnIndex("template"))); // tpl
																						// index
				cv.put("block_index", cursor.getLong(cursor.getColumnIndex("block_index")));
				cv.put("width", cursor.getLong(cursor.getColumnIndex("width")));
				cv.put("height", cursor.getLong(cursor.getColumnIndex("height")));
				String strPath = cursor.getString(cursor.getColumnIndex("path"));
				if (strPath != null && !"".equals(strPath)) {
					// Only the file name is kept and moved under the restored image folder; for
					// example, ".../x/a.jpg" becomes dbPath + image folder name + "a.jpg". Empty
					// or null paths are stored as they are.
					strPath = dbPath + StroyUtil.getReStoreImageFolderName() + new File(strPath).getName();
				}
				cv.put("path", strPath);
				cv.put("info", cursor.getString(cursor.getColumnIndex("info")));
				cv.put("type", cursor.getLong(cursor.getColumnIndex("type")));
				cv.put("translate_x", cursor.getFloat(cursor.getColumnIndex("translate_x")));
				cv.put("translate_y", cursor.getFloat(cursor.getColumnIndex("translate_y")));
				cv.put("scale", cursor.getFloat(cursor.getColumnIndex("scale")));
				pushSroryDB.insert("component", cv);
			} while (cursor.moveToNext());
		}
		cursor.close();
		pushSroryDB.close();
		mDBHelper.close();
	}

	/**
	 * delete the story with the given title and its components from DB
	 * 
	 * @param strTitle
	 */
	@SuppressWarnings("unused")
	private void deleteDBInfors(String strTitle) {
		// Components are deleted by the story's _id first, because the story row is needed to look
		// that id up; if no story matches, components with story_id 0 are deleted.
		DBHelper mDBHelper = new DBHelper(mContext);
		Cursor cur = mDBHelper.select("story", new String[] { "_id" }, "name=?", new String[] { strTitle }, null, null, null);
		// get story's _id and save it at newId
		long newId = 0;
		if (cur != null && cur.moveToFirst()) {
			newId = cur.getLong(cur.getColumnIndex("_id"));
		}
		cur.close();
		mDBHelper.delete("component", "story_id" + " =?", new String[] { Long.toString(newId) });
		mDBHelper.delete("story", "name =?", new String[] { strTitle });
		mDBHelper.close();
	}

	/**
	 * log the number of files in the folder
	 * 
	 * @param folderPath
	 */
	@SuppressWarnings("unused")
	private void checkFileCount(String folderPath) {
		// listFiles is only called after the existence check on the folder.
		File mFolder = new File(folderPath);
		if (mFolder.exists()) {
			int fileCount = mFolder.listFiles().length;
			Log.i(TAG, "Total number of files = " + fileCount);
		}
	}

	/**
	 * mark restore Title Name
	 * 
	 * @param strTitle
	 * @param checkPath
	 * @return
	 */
	private String createStoryTitie(String strTitle, String checkPath) {
		// matches a trailing "_yyyyMMdd_HHmmss" time suffix
		Pattern pattern = Pattern.compile("_[0-9]{8}_[0-9]{6}$");
		boolean isOK = false;
		String reStoreFolderName = strTitle;
		// Upper limit on the title length, read from resources.
		int titleStrMaxLength = mContext.getResources().getInteger(R.integer.story_list_number_character);
		ArrayList<String> originalStoryList = new ArrayList<String>();
		DBHelper dbSource = new DBHelper(mContext);
		// get original story folders name from DB
		Cursor cursor = dbSource.select("story", new String[] { "name" }, null, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				originalStoryList.add(cursor.getString(cursor.getColumnIndex("name")));
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		dbSource.close();
		// check the same story name is exist or not
		// if exist rename it , by story + "_TIME"
		File mDirectory = new File(checkPath);
		if (mDirectory != null) {
			File[] mFolders = mDirectory.listFiles();
			if (mFolders != null) {
				for (File mFolder : mFolders) {
					if (mFolder.isDirectory()) {
						originalStoryList.add(mFolder.getName());
					}
				}
			}
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		// Repeats until the candidate matches no name; a colliding candidate is rebuilt from the
		// current time on each pass, and later names in the same pass are compared against the new
		// candidate.
		while (!isOK) {
			isOK = true;
			for (String strName : originalStoryList) {
				if (strName.equals(reStoreFolderName)) {
					Date date = new Date();
					String dateString = sdf.format(date);
					// 搜尋標題尾部的年月日
					Matcher matcher = pattern.matcher(strTitle);
					if (matcher.find()) {
						// A title that already ends in a time suffix has it replaced rather than
						// extended, so "Trip" plus an old suffix gets a single new suffix.
						if (strTitle.length() == matcher.end()) {
							// 找到的尾部特殊字串要拿出來合併
							String subStr = strTitle.substring(0, matcher.start());
							if (subStr.length() > titleStrMaxLength) {
								// With a limit of 10 and a 12-character base, the first 9
								// characters are kept, followed by "_" and the time.
								reStoreFolderName = subStr.substring(0, titleStrMaxLength - 1) + "_" + dateString;
							} else {
								reStoreFolderName = subStr + "_" + dateString;
							}
						} else {
							if (strTitle.length() > titleStrMaxLength) {
								reStoreFolderName = strTitle.substring(0, titleStrMaxLength - 1) + "_" + dateString;
							} else {
								reStoreFolderName = strTitle + "_" + dateString;
							}
						}
					} else {
						if (strTitle.length() > titleStrMaxLength) {
							reStoreFolderName = strTitle.substring(0, titleStrMaxLength - 1) + "_" + dateString;
						} else {
							reStoreFolderName = strTitle + "_" + dateString;
						}
					}
					isOK = false;
				}
			}
		}
		originalStoryList.clear();
		return reStoreFolderName;
	}

	public void setRunFlag(boolean status) {
		this.isRun = status;
	}

	public boolean getRunFlag() {
		return this.isRun;
	}

	/**
	 * Sums the byte lengths of existing files that are not yet imported; missing files add
	 * nothing.
	 */
	private long getImportFileTotalSize(ArrayList<importWork> _workList) {
		long totalSize = 0;
		for (int i = 0; i < _workList.size(); i++) {
			if (!_workList.get(i).hasBeenImport) {
				File mFile = new File(_workList.get(i).filePath);
				if (mFile.exists()) {
					totalSize = totalSize + mFile.length();
				}
			}
		}
		return totalSize;
	}

	/**
	 * Reports FINISHED when no task has ever been created.
	 */
	public AsyncTask.Status getImportTaskStatus() {
		if (mImportTask == null) {
			return AsyncTask.Status.FINISHED;
		} else {
			return mImportTask.getStatus();
		}
	}

	/**
	 * Use carefully: deletes the cover folder and the files directly in the path.
	 * 
	 * @param path
	 */
	private void cleanImportTempFile(String path) {
		// Removes the cover subfolder and the loose files such as the exported database, while the
		// image folder below stays for getPathInFolder in doInBackground.
		FileAndFolderUtil.deleteDirectory(path + StroyUtil.getReStoreCoverFolderName());
		FileAndFolderUtil.deleteOnlyFileInDirectory(path);
	}

	/**
	 * Returns the live list, including the hasBeenImport flags set during the import.
	 */
	public ArrayList<importWork> getExportWorkList() {
		return mImportLis;
	}

	/**
	 * Only raises the flag; the background loop and UnZipFolder notice it between archives and
	 * between entries.
	 */
	public void stopExportTask() {
		setCancelImport(true);
	}

	private void setCancelImport(boolean flag) {
		this.isCancelImport = flag;
	}

	private boolean getCancelImport() {
		return this.isCancelImport;
	}

	// internal class
	class ImportTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * Shadows the outer mContext; the dialog and the media scanner use this one.
		 */
		Context mContext;

		/**
		 * Must be created on a thread with a Looper, because new Handler() binds to the current
		 * thread. The dialog exists only for a non-empty list, and startRun only creates a task
		 * for one.
		 */
		public ImportTask(Context _context) {
			mContext = _context;
			if(mImportLis.size()>0){
				allRestorePath = new ArrayList<String>();
				progressDialog = new ProgressDialog(mContext);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setTitle(this.mContext.getResources().getText(R.string.import_dial_title));
				// Uses the static pauseNumber, so the opening message reflects the last cancel
				// position until onPostExecute resets it.
				progressDialog.setMessage(String.format(mContext.getString(R.string.import_dial_title) + " (%d/%d)", pauseNumber, mImportLis.size()));
				progressDialog.setMax(mImportLis.size());
				// Fires when the user dismisses this dialog, including the cancel button; the
				// dismiss calls made when the import ends remove it first. Each time it reports
				// IMPORT_USER_STOP and cancels the task.
				progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface arg0) {
						mCallback.onReturnStatus(IMPORT_USER_STOP);
						setCancelImport(true);
						cancel(true);
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					}
				});
				progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.mContext.getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// cancle restore
						progressDialog.dismiss();
					}
				});
				// Polls every 50 ms until the dialog is showing, then updates the bar once and
				// stops re-posting.
				final Handler handler = new Handler();
				final Runnable r = new Runnable() {
					public void run() {
						if (progressDialog != null && progressDialog.isShowing()) {
							updateProgressDialog();
						} else {
							handler.postDelayed(this, 50);
						}
					}
				};
				handler.postDelayed(r, 50);
			}
		}

		@Override
		protected void onPreExecute() {
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			File mFile;
			File folder = new File(StroyUtil.getBackUpPath());
			if (folder != null) {
				for (int i = 0; i < mImportLis.size(); i++) {
					if (!mImportLis.get(i).hasBeenImport) {
						if (getCancelImport()) {
							// Records the position before the one left unprocessed.
							pauseNumber = i - 1;
							break;
						} else {// enter all asy file
							mFile = new File(mImportLis.get(i).filePath);
							if (mFile.exists()) {
								String strFileName = FileAndFolderUtil.getFileNameNoExtension(mFile);
								// mark restore Title Name
								String reStoreFolderName = createStoryTitie(strFileName, StroyUtil.getReStorePath());
								String reStorePath = StroyUtil.getReStorePath() + reStoreFolderName;
								File restoreFolder = new File(reStorePath);
								if (!restoreFolder.exists()) {
									restoreFolder.mkdirs();
								}
								// Un Zip asy file to sd card folder
								unZipBackupFile(mFile.getAbsolutePath(), reStorePath);
								// Must follow the unzip, because it reads the extracted database,
								// and precede cleanImportTempFile, which deletes it.
								copyDBInfors(reStorePath + StroyUtil.getBackUpFolderName(), reStoreFolderName);
								// delete temp file
								cleanImportTempFile(reStorePath + StroyUtil.getBackUpFolderName());
								
								ArrayList<String> path = StroyUtil.getPathInFolder(mContext, reStorePath + StroyUtil.getBackUpFolderName()
										+ StroyUtil.getReStoreImageFolderName());
								allRestorePath.addAll(path);
								// Publishes the list position rather than a count of imports, so
								// the third entry shows "(3/n)" even if earlier ones were skipped.
								publishProgress(i + 1);
								// An item is marked done only if no cancel arrived while it was
								// processed; otherwise it stays pending and a scan of the paths
								// gathered so far starts at once.
								if (!getCancelImport()) {
									mImportLis.get(i).hasBeenImport = true;
								} else {
									String[] list = new String[allRestorePath.size()];
									allRestorePath.toArray(list);
									if (list.length == 0) {
										setRunFlag(false);
										// Reached on the background thread, so the callback runs
										// there in this case.
										mCallback.onReturnStatus(IMPORT_FINISHED);
									} else {
										MediaScannerConnection.scanFile(mContext, list, null, new MediaScannerConnection.OnScanCompletedListener() {
											public void onScanCompleted(String path, Uri uri) {
												Log.i("ExternalStorage", "Scanned " + path + ":");
												Log.i("ExternalStorage", "-> uri=" + uri);
												// Each scanned path is removed, so the list empties
												// once the last scan completes.
												allRestorePath.remove(path);
												if (allRestorePath.size() == 0) {
													allRestorePath.clear();
												}
											}
										});
									}
								}
							}
						}
					}
				}
			}
			setRunFlag(false);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (progressDialog != null) {
				progressDialog.setMessage(String.format(mContext.getString(R.string.import_dial_title) + " (%d/%d)", progress[0], mImportLis.size()));
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			String[] list = new String[allRestorePath.size()];
			allRestorePath.toArray(list);
			// Disables cancel so the user cannot stop the import while the media scan runs.
			progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
			if (list.length == 0) {
				if(progressDialog != null){
					try{
						// Removing the listener first keeps this normal dismissal from reporting
						// IMPORT_USER_STOP.
						progressDialog.setOnDismissListener(null);
						progressDialog.dismiss();
					}catch(Exception e){
					e.printStackTrace();	
					}
				}
				setRunFlag(false);
				Log.d(TAG, "IMPORT_FINISHED");
				mCallback.onReturnStatus(IMPORT_FINISHED);
			} else {
				MediaScannerConnection.scanFile(mContext, list, null, new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						Log.i("ExternalStorage", "Scanned " + path + ":");
						Log.i("ExternalStorage", "-> uri=" + uri);
						// Completion is tied to the last outstanding path, so the dialog is closed
						// and IMPORT_FINISHED reported once, after every file is scanned.
						allRestorePath.remove(path);
						if (allRestorePath.size() == 0) {
							allRestorePath.clear();
							if (progressDialog != null) {
								try {
									progressDialog.setOnDismissListener(null);
									progressDialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							setRunFlag(false);
							// The scanner calls back on a thread of its own; the callback's handlers
							// belong on the main thread.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									mCallback.onReturnStatus(IMPORT_FINISHED);
								}
							});
						}
					}
				});
			}

			// Reset as soon as the scan is started, without waiting for its callbacks.
			pauseNumber = 0;
		}
	}

	/**
	 * Null resets to the no-op callback, so status reports are dropped instead of failing.
	 */
	public void setCallback(Callback callback) {
		this.mCallback = callback == null ? EmptyCallback.INSTANCE : callback;
	}

}
