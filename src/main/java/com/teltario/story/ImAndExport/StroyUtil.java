/*
 * Builds, creates, checks and deletes the folders used for backup, restore and temporary backup
 * files, all under the external storage root. It also lists .asy files known to MediaStore and
 * reports free space. Paths come from plain string concatenation of the root with constant
 * segments; the slashes inside those segments supply the separators. The create methods split a
 * segment string on "/" and pass the pieces to checkFolderAndeMkdirs, which makes each missing
 * level in turn. cleanBackUpTempFolder removes the whole temp base, and the restore cover folder
 * lives inside it.
 */
package com.teltario.story.ImAndExport;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

public class StroyUtil {
	/**
	 * Read once when the class loads, and every path getter builds on it; the create and check
	 * methods instead re-read the storage directory on each call.
	 */
	private static final String EXT_STORE = Environment
			.getExternalStorageDirectory().toString();
	private static final String BACKUP_FOLDER = "/ASUS Story/";
	private static final String RESTORE_FOLDER = "restore/";
	private static final String BACKUP_TEMP_FOLDER = "/.asus_story_back/";
	private static final String BACKUP_COVER_FOLDER = "cover/";
	private static final String BACKUP_IMAGE_FOLDER = "image/";
	private static final String ASUS_STORY_BACKUP_PATH = "backup/";

	public static boolean checkExtStore() {
		File mExtStore = new File(EXT_STORE);
		return mExtStore.exists();
	}

	public static String getBackUpPath() {
		// The backup folder segment both starts and ends with "/", so the result is the root, that
		// folder, then "backup/", with a trailing slash.
		return EXT_STORE + BACKUP_FOLDER + ASUS_STORY_BACKUP_PATH;
	}

	public static ArrayList<String> getBackupedPath(ContentResolver cr) {
		ArrayList<String> pathList = new ArrayList<String>();
		// The LIKE pattern matches any indexed external file whose path ends in .asy, not only
		// files under the backup folder; no sort order is given, so the list follows cursor order.
		Cursor cursor = cr.query(
				MediaStore.Files.getContentUri("external"),
				new String[] { MediaStore.Files.FileColumns.DATA },
				"_data like '%.asy'", null, null);
		String path = "";
		// An empty result skips the loop, and the method returns an empty list.
		if (cursor.moveToFirst()) {
			do {
				path = cursor
						.getString(cursor
								.getColumnIndex(MediaStore.Files.FileColumns.DATA));

				pathList.add(path);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return pathList;
	}

	public static String getReStorePath() {
		return EXT_STORE + BACKUP_FOLDER + RESTORE_FOLDER;
	}

	public static String getBackUpTempBaseFolder() {
		return EXT_STORE + BACKUP_TEMP_FOLDER;
	}

	public static String getBackUpTempFolderPath() {
		// The temp segment ends with "/" and the backup segment starts with one, giving a doubled
		// separator, which File collapses.
		return EXT_STORE + BACKUP_TEMP_FOLDER + BACKUP_FOLDER;
	}

	public static String getBackUpTempCoverPath() {
		return EXT_STORE + BACKUP_TEMP_FOLDER + BACKUP_FOLDER
				+ BACKUP_COVER_FOLDER;
	}

	public static String getBackUpTempImagePath() {
		return EXT_STORE + BACKUP_TEMP_FOLDER + BACKUP_FOLDER
				+ BACKUP_IMAGE_FOLDER;
	}

	public static void cleanBackUpTempFolder() {
		File mDir = new File(StroyUtil.getBackUpTempBaseFolder());
		FileAndFolderUtil.deleteDirectory(mDir);
	}

	public static void cleanReStoreCoverFolder() {
		File mDir = new File(StroyUtil.getReStoreCoverFolder());
		FileAndFolderUtil.deleteDirectory(mDir);
		// The restore cover folder sits under the temp base, so this call also removes anything
		// the first delete left behind.
		cleanBackUpTempFolder();
	}

	public static String getBackUpFolderName() {
		return BACKUP_FOLDER;
	}

	public static String getReStoreCoverFolderName() {
		return BACKUP_COVER_FOLDER;
	}

	public static String getReStoreImageFolderName() {
		return BACKUP_IMAGE_FOLDER;
	}

	/**
	 * Unlike getBackUpTempCoverPath, this cover folder sits directly under the temp base, without
	 * the backup folder segment.
	 */
	public static String getReStoreCoverFolder() {
		return EXT_STORE + BACKUP_TEMP_FOLDER + BACKUP_COVER_FOLDER;
	}

	public static void createReStoreFolder() {
		/* create folder for restored files */
		String strTemp = BACKUP_FOLDER + RESTORE_FOLDER;
		// A segment string of the form "/x/restore/" splits into "", "x" and "restore", because
		// split drops trailing empty strings; the leading empty piece only adds separators to the
		// first path tried.
		String strSubFolder[] = strTemp.split("/");
		StroyUtil
				.checkFolderAndeMkdirs(Environment.getExternalStorageDirectory()
						.toString(), strSubFolder);
	}

	public static void createReStoreCoverFolder() {
		/* create folder for backup temp files */
		String strTemp = BACKUP_TEMP_FOLDER + BACKUP_COVER_FOLDER;
		String strSubFolder[] = strTemp.split("/");
		StroyUtil
				.checkFolderAndeMkdirs(Environment.getExternalStorageDirectory()
						.toString(), strSubFolder);
	}

	public static boolean checkBackUpTempFolder() {
		// All four nested levels must exist; the && chain stops at the first missing one.
		boolean isTempFolder = FileAndFolderUtil.checkFileExists(Environment
				.getExternalStorageDirectory().toString() + BACKUP_TEMP_FOLDER)
				&& FileAndFolderUtil.checkFileExists(Environment
						.getExternalStorageDirectory().toString()
						+ BACKUP_TEMP_FOLDER + BACKUP_FOLDER)
				&& FileAndFolderUtil.checkFileExists(Environment
						.getExternalStorageDirectory().toString()
						+ BACKUP_TEMP_FOLDER + BACKUP_FOLDER
						+ BACKUP_IMAGE_FOLDER)
				&& FileAndFolderUtil.checkFileExists(Environment
						.getExternalStorageDirectory().toString()
						+ BACKUP_TEMP_FOLDER + BACKUP_FOLDER
						+ BACKUP_COVER_FOLDER);
		return isTempFolder;
	}

	public static void createBackUpTempFolder() {
		/* create folder for backup temp files */
		String strTemp = BACKUP_TEMP_FOLDER + BACKUP_FOLDER;
		String strSubFolder[] = strTemp.split("/");
		StroyUtil
				.checkFolderAndeMkdirs(Environment.getExternalStorageDirectory()
						.toString(), strSubFolder);
		// The image and cover paths repeat the prefix made above; checkFolderAndeMkdirs only runs
		// an exists check on levels already present.
		strTemp = BACKUP_TEMP_FOLDER + BACKUP_FOLDER + BACKUP_IMAGE_FOLDER;
		strSubFolder = strTemp.split("/");
		StroyUtil
				.checkFolderAndeMkdirs(Environment.getExternalStorageDirectory()
						.toString(), strSubFolder);
		
		String strTemp1 = BACKUP_TEMP_FOLDER + BACKUP_FOLDER + BACKUP_COVER_FOLDER;
		String strSubFolder1[] = strTemp1.split("/");
		StroyUtil
				.checkFolderAndeMkdirs(Environment.getExternalStorageDirectory()
						.toString(), strSubFolder1);

		/* create folder for backup asy file */
		String strTemp2 = BACKUP_FOLDER + ASUS_STORY_BACKUP_PATH;
		// Makes the folder that getBackUpPath points to.
		String strSubFolder2[] = strTemp2.split("/");
		StroyUtil
				.checkFolderAndeMkdirs(Environment.getExternalStorageDirectory()
						.toString(), strSubFolder2);
		
	}

	/**
	 * With a non-empty filter, this deletes each file whose extension is not a suffix of the
	 * filter, and keeps files with no dot or only a leading dot. For example, with filter "asy",
	 * "a.jpg" is deleted and "b.asy" is kept. A null or empty filter deletes every entry.
	 * Subfolders are not walked.
	 */
	private static void cleanFolder(String folderPath, String strFilter) {
		File mTempFolder = new File(folderPath);
		if (mTempFolder.exists()) {
			File[] list = mTempFolder.listFiles();
			for (File mfile : list) {
				if (strFilter != null && !("".equals(strFilter))) {
					int dotIndex = mfile.getName().lastIndexOf(".");
					if (dotIndex > 0) {
						if (!strFilter.endsWith(mfile.getName().substring(dotIndex + 1,
								mfile.getName().length()))) {
							mfile.delete();
						}
					}
				} else {
					mfile.delete();
				}
			}
		}
	}

	/**
	 * mPath accumulates, so each element is appended to the previous level with a "/" on both
	 * sides, and mkdirs runs only for levels that are missing; its boolean result is not checked.
	 */
	public static void checkFolderAndeMkdirs(String basePath, String[] pathArr) {
		String mPath = basePath;
		for (String path : pathArr) {
			mPath += "/" + path + "/";
			File mFile = new File(mPath);
			if (!mFile.exists()) {
				mFile.mkdirs();
			}
		}
	}

	/**
	 * Returns the absolute paths of the direct children only; a missing path or a plain file
	 * yields an empty list.
	 */
	public static ArrayList<String> getPathInFolder(Context mContext, String Path) {
		ArrayList<String> pathList = new ArrayList<String>();
		File file = new File(Path);
		if (file.isDirectory()) {
			File fileNameList[] = file.listFiles();
			String list[] = new String[fileNameList.length];
			for (int i = 0; i < fileNameList.length; i++) {
				list[i] = fileNameList[i].getAbsolutePath();
				pathList.add(list[i]);
			}
			return pathList;
		}else{
			return pathList;
		}
	}
	
	
	public static long getExternalStorageFree() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		int free = stat.getAvailableBlocks();
		int size = stat.getBlockSize();
		// The cast to long comes before the multiplication so that large cards do not overflow
		// int: 1,000,000 blocks × 4096 bytes is 4,096,000,000, which is above the int maximum.
		return (long) free * size;
	}
	
	
}
