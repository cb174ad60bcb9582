/*
 * Exports stories from the app database into per-story zip archives with the asy extension in the
 * backup folder, and lists the archives already there. startRun checks free space against the
 * database plus the selected stories' images, then runs ExportTask, an AsyncTask that shows a
 * progress dialog and, for each unfinished exportWork, either keeps a matching archive or calls
 * exportStory. exportStory copies the story row, its components, their image files and a cover
 * into the backup temp folder, then zips that folder with the story's modify time as the zip
 * comment. The work list, the cancel flag and the static pauseNumber are shared by the dialog, the
 * background loop and exportStory, and results go out through the Callback.
 */
package com.teltario.story.ImAndExport;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.teltario.story.R;
import com.teltario.story.provider.StoryListManager;
import com.teltario.story.util.AutoFillUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * One instance drives one export at a time; the run flag tells callers whether startRun or
 * docedeCover is busy, and the task reference is kept for the status and stop calls.
 */
public class ExportUtil {
    private static final String TAG = "ExportUtil";
    /**
     * True from the start of startRun or docedeCover until that work ends; the space failure path,
     * the end of the background loop and onPostExecute clear it.
     */
    private boolean isRun = false;
    /**
     * Set by the progress dialog's dismiss listener and cleared by each new ExportTask;
     * exportStory, ZipFiles and the background loop poll it between steps to stop early.
     */
    private boolean isCancelExport = false;
    /**
     * Status codes passed to Callback.onReturnStatus: not enough space from startRun, user stop
     * from the dialog dismissal, finished from onPostExecute.
     */
    public static int EXPORT_SPACE_IS_NOT_ENOUGH = 0;
    public static int EXPORT_USER_STOP = 1;
    public static int EXPORT_FINISHED = 2;
    ArrayList<StoryListManager.StoryModel> currentStoryList;
    /**
     * The same list object is handed to ExportTask, so hasBeenCompleted flags set in the
     * background are seen by updateProgressDialog and by callers of getExportWorkList; passing it
     * back to startRun skips the items already done.
     */
    ArrayList<exportWork> exportList;
    public ProgressDialog progressDialog;
    ExportTask mExportTask = null;
    /**
     * Static, so it outlives an instance: on cancel the loop stores the index before the stopped
     * item, and the next ExportTask shows it as the first count in its dialog message;
     * onPostExecute resets it to 0.
     */
    private static int pauseNumber = 0;
    /**
     * Never null, because setCallback swaps null for the no-op EmptyCallback, so every status
     * report can call it directly.
     */
    private Callback mCallback = EmptyCallback.INSTANCE;

    Context mContext;
    public interface Callback {
        void onReturnStatus(int status);
    }

    /**
     * No-op callback used until a real one is set.
     */
    private static class EmptyCallback implements Callback  {
        public static final Callback INSTANCE = new EmptyCallback();

        @Override
        public void onReturnStatus(int status) {
            /* Empty Function  */
        }
    }
   /**
    * Constructor
    * @param  mContext
    */
    public ExportUtil(Context mContext) {
        // The temp folder is reset here and again before each story in the background loop,
        // because exportStory zips the whole folder.
        this.mContext = mContext;
        StroyUtil.cleanBackUpTempFolder();
        StroyUtil.createBackUpTempFolder();
    }
    /**
     * Start the export task if there is enough free space.
     * @param  exportList
     * @param  currentStoryList
     * @return 0 if the task was started, -1 if the space is not enough
     */
    public int startRun(ArrayList<exportWork> exportList, ArrayList<StoryListManager.StoryModel> currentStoryList) {
        int returnValue = 0;
        // Both lists must be stored before the space check, because getExportImageSize looks up
        // titles in this.currentStoryList.
        this.exportList = exportList;
        this.currentStoryList = currentStoryList;
        StroyUtil.cleanReStoreCoverFolder();
        // Raised before the check so the busy flag is up at once; the failure branch lowers it
        // again.
        setRunFlag(true);
        // Export starts only when the free external space covers the database plus the
        // selected images. For example, 100 MB free allows up to 100 MB, so a 50 MB database plus
        // 120 MB of images (170 MB) is refused.
        if (StroyUtil.getExternalStorageFree() < getDatabaseSize(mContext) + getExportImageSize(mContext, exportList)) {
            mCallback.onReturnStatus(EXPORT_SPACE_IS_NOT_ENOUGH);
            setRunFlag(false);
            // -1 means no task was created, so mExportTask keeps its previous value, null on first
            // use.
            returnValue = -1;
        } else {
        // The task's constructor builds and configures the progress dialog; execute then shows it
        // in onPreExecute and runs the loop off the main thread.
        mExportTask = new ExportTask(mContext, this.exportList, this.currentStoryList);
        mExportTask.execute();
        }
        return returnValue;
    }
    /**
     * Update the progressDialog.
     */
    private void updateProgressDialog() {
        // Progress counts finished items, not a loop index: with 5 items of which 2 were completed
        // by an earlier stopped run, the bar starts at 2 of 5.
        int position = 0;
        for (int i = 0; i < this.exportList.size(); i++) {
            if (this.exportList.get(i).hasBeenCompleted) {
                position++;
            }
        }
        this.progressDialog.setProgress(position);
    }
    /**
    * Export story to the backup folder
    * @param  storyTitle
    * @return Return the export file path.
    */
    public String exportStory(String storyTitle) {
        // The story is rebuilt in a separate database file inside the temp folder, so the archive
        // holds only this story's rows.
        DBHelper mDBHelper = new DBHelper(mContext, StroyUtil.getBackUpTempFolderPath() + "AsusStoryExp.db");
        ContentValues cv = new ContentValues();
        String strMessage = "";
        ArrayList<String> imageNameList = new ArrayList();
        long storyId = 0;
        // The one-argument DBHelper is the app's own database, read here and closed after the
        // component rows.
        DBHelper sourceDB = new DBHelper(mContext);

    /* Get DB that match story name && Save to Temp DB */
        Cursor cursor = sourceDB.select("story", DBHelper.STORY_TABLE_LIST, "name=?", new String[]{storyTitle}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            // The story's modify time becomes the zip comment; the background loop later compares
            // it with the database to decide whether an archive is still current.
            strMessage = String.valueOf(cursor.getLong(cursor.getColumnIndex("modify_time")));
            String strCoverInfo = cursor.getString(cursor.getColumnIndex("cover"));
            // Only the part before the first '?' is used as the file path: a cover value of
            // cover.jpg?x gives cover.jpg, which is also what the copied story row stores.
            String strCoverPath =strCoverInfo.split("\\?")[0];
            if (strCoverPath != null) {
                // When the second value returned by convertPathToId is nonzero the cover file is
                // copied byte for byte; otherwise it is decoded and re-encoded as a scaled JPEG.
                if (AutoFillUtils.convertPathToId( mContext, strCoverPath)[1] != 0) {
                    try {
                        copy(new File(strCoverPath), new File(StroyUtil.getBackUpTempCoverPath() + ".cover"));
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                } else {
                    try {
                        Bitmap b = null;
                        File iamgefile = new File(strCoverPath);
                        FileInputStream streamIn = new FileInputStream(iamgefile);
                        b = BitmapFactory.decodeStream(streamIn);
                        streamIn.close();
                        // An image that cannot be decoded comes back null and is replaced by the
                        // broken-story drawable, scaled the same way.
                        if (b == null) {
                            b = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.story_list_broken_default);
                            b = getResizedBitmap(b, 260, 190);
                        } else {
                            b = getResizedBitmap(b, 260, 190);
                        }
                        File file = new File(StroyUtil.getBackUpTempCoverPath() + ".cover");
                        file.createNewFile();
                        FileOutputStream ostream = new FileOutputStream(file);
                        b.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                        ostream.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Bitmap b = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.story_list_broken_default);
                        File file = new File(StroyUtil.getBackUpTempCoverPath() + ".cover");
                        try {
                            file.createNewFile();
                            FileOutputStream ostream = new FileOutputStream(file);
                            b.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                            ostream.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // storyId stays 0 if no story matches the title, and the component query then runs
            // with story_id 0.
            storyId = cursor.getLong(cursor.getColumnIndex("_id"));
            cv.put("_id", storyId);
            cv.put("name", cursor.getString(cursor.getColumnIndex("name")));
            cv.put("info", cursor.getString(cursor.getColumnIndex("info")));
            cv.put("cover", strCoverPath);
            cv.put("create_time", Long.valueOf(cursor.getLong(cursor.getColumnIndex("create_time")) ) );
            cv.put("modify_time", Long.valueOf(cursor.getLong(cursor.getColumnIndex("modify_time")) ) );

            // On cancel the story row is not copied, though the cover may already be in the temp
            // folder; the archive is then skipped or deleted.
            if (!getCancelExport()) {
                mDBHelper.insert("story", cv);
            }
        }
        cursor.close();

        cursor = sourceDB.select("component", DBHelper.COMPONENT_TABLE_LIST, "story_id=?", new String[]{String.valueOf(storyId)}, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                cv.clear();
                cv.put("_id", Long.valueOf(cursor.getLong(cursor.getColumnIndex("_id")) ) );
                cv.put("story_id", Long.valueOf(cursor.getLong(cursor.getColumnIndex("story_id")) ) );
                cv.put("page", Long.valueOf(cursor.getLong(cursor.getColumnIndex("page")) ) );
                cv.put("template", Long.valueOf(cursor.getLong(cursor.getColumnIndex("template")) ) );
                cv.put("block_index", Long.valueOf(cursor.getLong(cursor.getColumnIndex("block_index")) ) );
                cv.put("width", Long.valueOf(cursor.getLong(cursor.getColumnIndex("width")) ) );
                cv.put("height", Long.valueOf(cursor.getLong(cursor.getColumnIndex("height")) ) );

                // Type 3 components carry no file and get an empty path; every other type has its
                // image copied under a unique name.
                if (cursor.getLong(cursor.getColumnIndex("type")) != 3) {
                    String strImagePath = cursor.getString(cursor.getColumnIndex("path"));
                    File mSource = new File(strImagePath);
                    String strImageSaveName = mSource.getName();
                    int renameCount = 0;
                    // Loops until a full pass over imageNameList finds no clash, inserting _N
                    // before the extension with a counter that keeps rising. With photo.jpg and
                    // photo_0.jpg taken, a third photo.jpg becomes photo_0.jpg and then
                    // photo_1.jpg in one pass, and the next pass finds no match.
                    while (true) {
                        boolean isSearchEnd = true;
                        for(String strTemp:imageNameList){
                            if (strTemp.equals(strImageSaveName)) {
                                int intp = mSource.getName().lastIndexOf('.');
                                strImageSaveName = mSource.getName().subSequence(0, intp) + "_" + renameCount + mSource.getName().subSequence(intp, mSource.getName().length());
                                renameCount++;
                                isSearchEnd = false;
                            }
                        }
                        if (isSearchEnd) {
                            break;
                        }
                    }
                    // Recorded even when the source file is missing, so later names still avoid
                    // it.
                    imageNameList.add(strImageSaveName);

                    // A missing image is not copied, but the row still gets its renamed path.
                    if (mSource.exists()) {
                        FileAndFolderUtil.copyFile(strImagePath, StroyUtil.getBackUpTempImagePath() + strImageSaveName);
                    }
                    // The stored path keeps the original folder with the new file name, so it
                    // matches the name of the copy inside the archive.
                    cv.put("path", mSource.getParentFile() + "/" + strImageSaveName);
                } else {
                    cv.put("path", "");
                }
                // Cancel checks drop the current row before insert; rows already inserted stay in
                // the temp database.
                if (getCancelExport()) {
                    break;
                }
                cv.put("info", cursor.getString(cursor.getColumnIndex("info")));
                cv.put("type", Long.valueOf(cursor.getLong(cursor.getColumnIndex("type")) ) );
                cv.put("translate_x", Float.valueOf(cursor.getFloat(cursor.getColumnIndex("translate_x")) ) );
                cv.put("translate_y", Float.valueOf(cursor.getFloat(cursor.getColumnIndex("translate_y")) ) );
                cv.put("scale", Float.valueOf(cursor.getFloat(cursor.getColumnIndex("scale")) ) );
                if (getCancelExport()) {
                    break;
                }
                mDBHelper.insert("component", cv);
            } while (cursor.moveToNext());
        }
        cursor.close();
        sourceDB.close();
        cv.clear();

    /* Save to the backup folder */
        String returnPath =  StroyUtil.getBackUpPath() + storyTitle + ".asy";

        try {
            // Zips the whole temp folder, holding the temp database, cover and images, with the
            // modify time as the comment.
            if (!getCancelExport()) {
                ZipFolder(strMessage, StroyUtil.getBackUpTempFolderPath(), returnPath);
            }
        } catch (Exception e) {
            // A zip failure is only logged; the caller learns of it by checking whether returnPath
            // exists.
            Log.e(TAG, "zip Exception : " + e.toString());
            e.printStackTrace();
        }
        mDBHelper.close();

        // A cancel during or after zipping deletes the archive, so the returned path names no file
        // and the item stays unfinished.
        if (getCancelExport()) {
            File mFile = new File(returnPath);
            if (mFile.exists()) {
                mFile.delete();
            }
        }
        return returnPath;
    }
    /**
    * resize the Bitmap
    * @param  bm
    * @param  newHeight
    * @param  newWidth
    * @return resizedBitmap
    */
    private Bitmap getResizedBitmap(Bitmap bm , int newWidth , int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scale = 1.0f;
        // Only images at least 300 pixels on both sides are shrunk, by the larger of the two
        // ratios so the shorter side ends at 300: 1200x600 gives 0.25 and 0.5, scale 0.5, result
        // 600x300. A 250x1000 image keeps its size.
        if (width >= 300 && height >= 300) {
            float scaleW = ((float) 300) / ((float) width);
            float scaleH = ((float) 300) / ((float) height);

            if (scaleW > scaleH) {
                scale = scaleW;
            } else {
                scale = scaleH;
            }
        }

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // The whole source area is redrawn through the matrix without filtering.
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);

        return resizedBitmap;
    }
    /**
     * get the size of database
     * @param  mContext
     *
     * @return the database size
     */
    private long getDatabaseSize(Context mContext) {
        // Measures the app database file, which the space check adds to the image total.
        File data = mContext.getDatabasePath("asus_story.db");
        return FileAndFolderUtil.getFilesTotoalSize(data);
    }
    /**
     * get the size of image that export
     * @param  mContext
     * @param  exportList
     *
     * @return imageSize
     */
    private long getExportImageSize(Context mContext, ArrayList<exportWork> exportList) {
        long totalFizeSize = 0;
        DBHelper sourceDB = new DBHelper(mContext);
        String mStrFilePath;

        if (sourceDB != null) {
            for (int i = 0; i < exportList.size(); i++) {
                // Items finished by an earlier run already have their archive.
                if (exportList.get(i).hasBeenCompleted) {
                    continue;
                }
                // Every component row of the story at workIndex in currentStoryList is counted,
                // found through the story name.
                String strTitle = this.currentStoryList.get(exportList.get(i).workIndex).getName();
                Cursor cursor = sourceDB.select("component", new String[]{"path"}, "story_id IN (SELECT _id FROM story WHERE name=?)", new String[]{strTitle}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        mStrFilePath = cursor.getString(cursor.getColumnIndex("path"));
                        // Rows with a null or empty path add nothing to the total.
                        if (mStrFilePath != null && !"".equals(mStrFilePath)) {
                            totalFizeSize += FileAndFolderUtil.getFilesTotoalSize(mStrFilePath);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        sourceDB.close();
        return totalFizeSize;
    }
    /**
     * De cover.
     *
     * @return the deExportMess
     */
    public ArrayList<deExportMess> docedeCover() {
        // Runs on the calling thread; the busy flag brackets the scan of the backup folder.
        setRunFlag(true);
        StroyUtil.cleanReStoreCoverFolder();
        StroyUtil.createReStoreCoverFolder();
        ArrayList<deExportMess> deExpMess = new ArrayList<deExportMess>();
        File  folder = new File(StroyUtil.getBackUpPath());
        if (folder != null) {
            File[] mBackUpFileList =  folder.listFiles();
            if (mBackUpFileList != null) {
                for (File file : mBackUpFileList) {
                    File mFile = file;
                    // Only asy files are listed; each entry pairs the file name without extension
                    // with its zip comment, which exportStory sets to the story's modify time.
                    if (FileAndFolderUtil.getFileExtension(mFile).equals("asy")) {
                        String strFileName = FileAndFolderUtil.getFileNameNoExtension(mFile);
                        String strCom = ZipAndUnZip.extractZipComment(mFile.getAbsolutePath());
                        deExpMess.add(new deExportMess(strFileName, strCom));
                    }
                }
            }
        }
        setRunFlag(false);
        return deExpMess;
    }

    public void ZipFolder(String strMessage, String srcFileString, String zipFileString) throws Exception {
        File intputFile = new File(srcFileString);
        // Does nothing when the source folder is missing, so no archive appears at zipFileString.
        if (intputFile.exists()) {
            FileOutputStream mFOStream = new FileOutputStream(zipFileString);
            ZipOutputStream outZip = new ZipOutputStream(mFOStream);
            try {
                outZip.setComment(strMessage);
                // Entries are named relative to the folder's parent, so every path in the archive
                // starts with the temp folder's own name.
                ZipFiles(intputFile.getParent() + File.separator, intputFile.getName(), outZip);
                outZip.finish();
            } finally {
                try {
                    outZip.close();
                } finally {
                    mFOStream.close();
                }
            }
        }
    }

    private void ZipFiles(String folderString, String fileString, ZipOutputStream zipOutputSteam) throws Exception {
        // The cancel flag is checked on every recursive call, so a cancel stops adding entries;
        // exportStory then deletes the archive.
        if (!getCancelExport()) {
            int BUFFER = 4096;
            if (zipOutputSteam != null) {
                File file = new File(folderString + fileString);
                if (file.isFile()) {
                    // The entry name is the path below the parent passed in by ZipFolder, such as
                    // folder/sub/file.
                    ZipEntry zipEntry = new ZipEntry(fileString);
                    FileInputStream inputStream = new FileInputStream(file);
                    try {
                        zipOutputSteam.putNextEntry(zipEntry);
                        byte[] buffer = new byte[BUFFER];
                        while (true) {
                            int len = inputStream.read(buffer);
                            if (len == -1) {
                                break;
                            }
                            zipOutputSteam.write(buffer, 0, len);
                        }
                        zipOutputSteam.closeEntry();
                    } finally {
                        inputStream.close();
                    }
                } else {
                    String fileList[] = file.list();
                    // An empty folder gets a directory entry ending in the separator so it
                    // survives in the archive.
                    if (fileList.length <= 0) {
                        ZipEntry zipEntry = new ZipEntry(fileString + File.separator);
                        zipOutputSteam.putNextEntry(zipEntry);
                        zipOutputSteam.closeEntry();
                    }
                    for (int i = 0; i < fileList.length; i++) {
                        ZipFiles(folderString, fileString + File.separator + fileList[i], zipOutputSteam);
                    }
                }
            }
        }
    }

    public void setRunFlag(boolean flag) {
        this.isRun = flag;
    }

    public boolean getRunFlag() {
        return this.isRun;
    }

    private void setCancelExport(boolean flag) {
        this.isCancelExport = flag;
    }

    private boolean getCancelExport() {
        return this.isCancelExport;
    }

    public ArrayList<exportWork> getExportWorkList() {
        return this.exportList;
    }

    public void stopExportTask() {
        // Cancels the task created by startRun, which must have run first; the dialog's dismiss
        // listener also cancels it and sets the cancel flag.
        this.mExportTask.cancel(true);
    }

    public AsyncTask.Status getExportTaskStatus() {
        // FINISHED is reported when startRun never created a task, for example after a space
        // failure on first use.
        return this.mExportTask == null ? AsyncTask.Status.FINISHED : this.mExportTask.getStatus();
    }

    public void setCallback(Callback callback) {
        mCallback = callback == null ? EmptyCallback.INSTANCE : callback;
    }

    class ExportTask extends AsyncTask<Void, Integer, Void> {
        ArrayList<StoryListManager.StoryModel> currentStoryList;
        ArrayList<exportWork> exportList;
        Context mContext;

        public ExportTask(Context context, ArrayList<exportWork> exportList, ArrayList<StoryListManager.StoryModel> currentStoryList) {
            this.mContext = context;
            this.exportList = exportList;
            this.currentStoryList = currentStoryList;
            // Clears a cancel left by a previous stopped run; otherwise the loop would stop on its
            // first check.
            ExportUtil.this.setCancelExport(false);

            /* Create ProgressDialog  */
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setTitle(this.mContext.getResources().getText(R.string.export_dial_title));
            // A pauseNumber left by a stopped run shows in this first message until
            // onProgressUpdate replaces it.
            progressDialog.setMessage(String.format(mContext.getString(R.string.export_dial_title) + " (%d/%d)", pauseNumber, this.exportList.size())); /*Initial Message*/
            progressDialog.setMax(this.exportList.size());
            // Any dismissal by the user, including the Cancel button below, reports EXPORT_USER_STOP and
            // cancels the task. The background loop checks the flag between steps.
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mCallback.onReturnStatus(EXPORT_USER_STOP);
                    ExportUtil.this.setCancelExport(true);
                    ExportTask.this.cancel(true);
                    progressDialog.dismiss();
                }
            });
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.mContext.getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    progressDialog.dismiss();
                }
            });

            // The Handler binds to the thread that builds the task, which therefore needs a
            // Looper. It polls every 50 ms until the dialog is showing, then sets the bar once
            // from completed items; later steps change only the message text.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        updateProgressDialog();
                    } else {
                        new Handler().postDelayed(this, 50);
                    }
                }
            }, 50);
        }
        @Override
        protected void onPreExecute() {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.i(TAG, "Export doInBackground start");
            boolean isExportStory;
            int posit;
            StoryListManager.StoryModel modelI;
            String strTitle;
            for (int i = 0; i < this.exportList.size(); i++) {
                // On cancel, pauseNumber gets the index before the stopped item, so stopping at i
                // = 0 gives -1.
                if (isCancelled() || ExportUtil.this.getCancelExport()) {
                    pauseNumber = i - 1;
                    break;
                }
                // Items completed earlier are skipped without publishing progress.
                if (this.exportList.get(i).hasBeenCompleted) {
                    continue;
                }
                // Each story starts from an empty temp folder, because exportStory zips all of it.
                StroyUtil.cleanBackUpTempFolder();
                StroyUtil.createBackUpTempFolder();
                isExportStory = true;
                posit = this.exportList.get(i).workIndex;
                modelI = this.currentStoryList.get(posit);
                strTitle = modelI.getName();
                File[] mBackUpFileList = new File(StroyUtil.getBackUpPath()).listFiles();
				
                /* Check is we have backup story match story name*/
                DBHelper sourceDB = new DBHelper(mContext);
                long modifyTime = 0;
                // modifyTime stays 0 if the title is not found in the database.
                Cursor cursor = sourceDB.select("story", new String[]{"modify_time"}, "name=?", new String[]{strTitle}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    modifyTime = cursor.getLong(cursor.getColumnIndex("modify_time"));
                }
                cursor.close();
                sourceDB.close();
                if (mBackUpFileList != null) {
                    for (File mFile : mBackUpFileList) {
                        if (isCancelled() || ExportUtil.this.getCancelExport()) {
                            break;
                        }
                        // Only the base name is compared, so any file in the backup folder with
                        // this name, whatever its extension, is checked.
                        if (FileAndFolderUtil.getFileNameNoExtension(mFile).equals(strTitle)) {
                            String strModifyTime = ZipAndUnZip.extractZipComment(mFile.getAbsolutePath());
                            if (strModifyTime != null) {
                                // An archive whose comment equals the database modify time is kept
                                // and the item marked done with no new export; one with a
                                // different time is deleted so it is rebuilt, and one with no
                                // comment is left in place.
                                if (0 == (Long.parseLong(strModifyTime) - modifyTime)) {
                                    isExportStory = false;
                                    this.exportList.get(i).hasBeenCompleted = true;
                                    Log.i(TAG, "The same story of the modification time : " + strTitle);
                                    break;
                                } else {
                                    mFile.delete();
                                }
                            }
                        }
                    }
                }
                if (isExportStory && !isCancelled() && !ExportUtil.this.getCancelExport()) {
                    // Success is judged by the archive existing afterwards, since exportStory
                    // returns the path even when it deleted or never wrote the file.
                    String checkExportFile = ExportUtil.this.exportStory(modelI.getName());
                    if (new File(checkExportFile).exists()) {
                        this.exportList.get(i).hasBeenCompleted = true;
                    }
                }
                // Progress shows i + 1 also when the story was skipped as already current.
                publishProgress(new Integer[]{Integer.valueOf(i + 1)});
                StroyUtil.cleanBackUpTempFolder();
            }
            StroyUtil.cleanBackUpTempFolder();
            // Cleared here too, since on cancel AsyncTask calls onCancelled, not overridden here,
            // instead of onPostExecute.
            ExportUtil.this.setRunFlag(false);
            Log.i(TAG, "Export doInBackground end");
            return null;
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setMessage(String.format(this.mContext.getString(R.string.export_dial_title) + " (%d/%d)", values[0], this.exportList.size()));
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // The listener is removed first so this dismissal is not reported as a user stop.
                progressDialog.setOnDismissListener(null);
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ExportUtil.pauseNumber = 0;
            ExportUtil.this.setRunFlag(false);
            mCallback.onReturnStatus(EXPORT_FINISHED);
        }
    }

    public void copy(File src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        in = new FileInputStream(src);
        out = new FileOutputStream(dst);

        byte[] buf = new byte[1024];
        int len;
        // Copies in 1 KB chunks until read returns end of stream; used for covers that need no
        // re-encoding.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }


}
