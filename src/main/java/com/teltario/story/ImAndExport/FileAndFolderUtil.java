/*
 * Static helpers over java.io.File for copying one file or a folder's top-level entries, checking
 * existence, counting entries, summing sizes, deleting trees or only their files, and splitting
 * names into base name and extension. copyFolderFiles relies on checkFolderExist,
 * getFilesNumberInFolder and copyFile. The size and delete helpers recurse into each child. Only
 * copyFile reports I/O failure, through its boolean result and the log; the results of delete and
 * mkdir are ignored.
 */
package com.teltario.story.ImAndExport;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileAndFolderUtil {
	private static final String TAG = "FileAndFolderUtil";
	
	/** copy one file
	 * @param strSourcePath
	 * @param strTargetPath
	 * @return if copy true otherwise false
	 */
	public static boolean copyFile(String strSourcePath,String strTargetPath)
	{
		// Set when opening, reading, writing or closing throws; the method returns its negation.
		boolean bIsError = false;
		// create source file
		File SourceFile = new File(strSourcePath);
		// create target file
		File TargetFile = new File(strTargetPath);
		
		FileInputStream fi = null;
		FileOutputStream fo = null;
		BufferedInputStream bi = null;
		BufferedOutputStream bo = null;
		try {
			fi = new FileInputStream(SourceFile);
			// Creates or truncates the target; a missing parent folder throws
			// FileNotFoundException, which is caught below.
			fo = new FileOutputStream(TargetFile);

			bi = new BufferedInputStream((fi));
			bo = new BufferedOutputStream((fo));

			byte[] btFile = new byte[2048];
			int iLength;
			// read returns -1 at end of input, so a 5000-byte file is copied as 2048, 2048 and 904
			// bytes.
			while ((iLength = bi.read(btFile)) > -1) {
				bo.write(btFile, 0, iLength);
			}
			
		} catch (IOException e) {
			bIsError = true;
        	Log.e(TAG,"[FileAndFolderUtil]_copy failed: "+e.toString());
		} finally {
			// All closes share one try, so a failing close marks the copy failed and skips the
			// closes after it.
			try {
				if(bi!=null)
					bi.close();
				if(bo!=null){
					// Flushing pushes buffered bytes into fo before the streams are closed.
					bo.flush();
					bo.close();
				}
				if(fi!=null)
					fi.close();
				if(fo!=null)
					fo.close();
			} catch (IOException ex) {
				bIsError = true;
        		Log.e(TAG,"[FileAndFolderUtil]_copy failed: "+ex.toString());
			}
		}
		return !bIsError;
	}
	
	public static boolean copyFolderFiles(String strSourcePath,String strTargetPath)
	{
		// Both folders must already exist; the target folder is not created here.
		if(!checkFolderExist(strSourcePath)||!checkFolderExist(strTargetPath))
		{
			return false;
		}
		if(getFilesNumberInFolder(strSourcePath)!=0)
		{
			// create source folder
			File SourceFolder = new File(strSourcePath); 
			File[] files = SourceFolder.listFiles(); // get folder all files
			for (File mfile : files) {
				// The name is appended directly, so strTargetPath needs a trailing separator, e.g.
				// "/a/b/" + "x.txt". Each copyFile result is ignored, so true only means both
				// folders existed.
				copyFile(mfile.getAbsolutePath(), strTargetPath+mfile.getName());
			}
		}
		return true;
	}

	// check real file exist
	public static boolean checkFileExists(String sourcePath) {
			File mFolder = new File(sourcePath);
			if (mFolder != null && mFolder.exists())
				return true;
			return false;
	}

	// create folder
	public static void createFolder(String sourcePath) {
		File mFolder = new File(sourcePath);
		if (!mFolder.exists()) {
			// mkdir creates just the last path level, so the parent must already exist.
			mFolder.mkdir();
		}
	}

	// check folder exist
	public static boolean checkFolderExist(String sourcePath) {
		File mFolder = new File(sourcePath);
		return mFolder.exists();
	}

	// get file number in folder
	public static int getFilesNumberInFolder(String sourcePath) {
		// listFiles returns null for a non-directory or an I/O error, which counts as 0;
		// subfolders count as entries.
		File[] files = new File(sourcePath).listFiles();
		return files != null ? files.length : 0;
	}
	
	// folder clear
	public static void folderClear(String sourcePath) {
		// Deletes direct children only; File.delete fails on non-empty subfolders, so they stay.
		File[] files = new File(sourcePath).listFiles();
		if (files == null) return;
		for (File file : files) {
			File Clear = new File(file.getAbsolutePath());
			Clear.delete();
		}
	}
	
	//get File Folder's file total Size
	public static long getFilesTotoalSize(File file) {
		long totalSize = 0;
		// A missing path is not a file and lists as null, so it adds 0.
		if (file.isFile()) {
			totalSize = file.length();
		} else {

			File[] children = file.listFiles();

			if (children != null)
				for (File child : children)
					totalSize += getFilesTotoalSize(child);
		}
		return totalSize;
	}
	
	//get File Folder's file total Size
	public static long getFilesTotoalSize(String mFolderPath) {
		File mFile = new File(mFolderPath);
		return getFilesTotoalSize(mFile);
	}
	
	
	public static void deleteDirectory(String strFolderPath)
	{
		deleteDirectory(new File(strFolderPath));
	}
	
	public static void deleteDirectory(File folder)
	{
		if(folder.exists()){
			File[] files = folder.listFiles();
			// Children go first because File.delete only removes empty directories.
			if(files!=null && folder.isDirectory()) {
				for(int i=0; i<files.length; i++) {
					File curFile = files[i];
					deleteDirectory(curFile);
				}
			}
			folder.delete();
		}
	}
	
	public static void deleteOnlyFileForDirectory(String strFolderPath)
	{
		deleteOnlyFileForDirectory(new File(strFolderPath));
	}
	
	public static void deleteOnlyFileForDirectory(File folder)
	{
		// Recursion deletes every file at any depth but keeps all directories.
		if(folder.exists()){
			if(folder.isDirectory()) {
				File[] files = folder.listFiles();
				if ( files == null ) return;
				for(int i=0; i<files.length; i++) {
					File curFile = files[i];
					deleteOnlyFileForDirectory(curFile);
				}
			} if(folder.isFile()){
				folder.delete();
			}
		}
	}
	
	public static void deleteOnlyFileInDirectory(String strFolderPath)
	{
		deleteOnlyFileInDirectory(new File(strFolderPath));
	}
	
	public static void deleteOnlyFileInDirectory(File folder)
	{
		if(folder.exists()){
			File[] files = folder.listFiles();
			if ( files == null ) return;
			// Direct children only; empty subfolders are removed too, non-empty ones remain.
			for(File file:files){
				if(file.exists()){
					file.delete();
				}
			}
		}
	}
	
	/** Get File Name and No Extension */
	public static String getFileNameNoExtension(String mFileName){
		File mFile=new File(mFileName);
		return getFileNameNoExtension(mFile);
	}
	
	/** Get File Name and No Extension */
	public static String getFileNameNoExtension(File mFile){
		// A file that does not exist yields "". "song.mp3" gives "song" and "a.tar.gz" gives
		// "a.tar".
		if(mFile!=null && mFile.exists()){
			int dotIndex = mFile.getName().lastIndexOf('.');
			if (dotIndex < 0) return mFile.getName();
			return mFile.getName().substring(0, dotIndex);
		}
		return "";
	}
	
	/** Get File Extension */
	public static String getFileExtension(String mFileName){
		File mFile=new File(mFileName);
		return getFileExtension(mFile);
	}
		
	/** Get File Extension <br>
	 *  字串都統一小寫。	<br>
	 */
	public static String getFileExtension(File mFile){
		if(mFile!=null && mFile.exists()){
			// With no dot, lastIndexOf gives -1, so the whole name is returned lowercased:
			// "README" gives "readme", "Photo.JPG" gives "jpg".
			return mFile.getName().substring(mFile.getName().lastIndexOf('.')+1, mFile.getName().length()).toLowerCase();
		}
		return "";
	}
}
