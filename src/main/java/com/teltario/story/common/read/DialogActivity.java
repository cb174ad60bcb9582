/*
 * Exports or shares a story passed as a serialized model in the intent. With ACTION_SEND it hands
 * the model to StoryListShareTask. With no action it runs SaveToInternalTask, which renders either
 * every page or the single page named by key_switch_index into JPEG files under external storage.
 * It then indexes the files with the media scanner and shows a dialog whose OK button closes the
 * activity. No layout is set, and Back is ignored while work runs.
 */
package com.teltario.story.common.read;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.teltario.story.R;
import com.teltario.story.provider.Helper;
import com.teltario.story.provider.StoryContentManager;
import com.teltario.story.provider.StoryListManager;
import com.teltario.story.storylist.StoryListShareTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public class DialogActivity extends Activity {

    /**
     * Static, so it holds the folder of the most recent export started in this process.
     */
    public static String SAVE_TO_INTERNAL_PATH;

    public String SAVE_FOLDER = "/storyxxx" ;
    public String SAVE_FILE_PREFIX = "/s_";// => SAVE_FILE = Environment.getExternalStorageDirectory() + SAVE_FOLDER + SAVE_FILE_PREFIX + number.jpg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StoryListManager.StoryModel sm = null;
        // Deserialization failures are only logged, leaving sm null, and the tasks below still
        // receive it.
        byte[] extra = getIntent().getByteArrayExtra("story_item_extra");
        try {
            sm = Helper.extraToStoryModel(extra);
        } catch (StreamCorruptedException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        }

        // export the whole story if action == null
        String action = getIntent().getAction();
        if (action != null) {
            // Any other action starts no task.
            if (getIntent().getAction().matches(Intent.ACTION_SEND)) {
                new StoryListShareTask(DialogActivity.this, sm).execute();
            }
        } else {
            // -1, also returned when the extra is absent, means export every page.
            int switchIndex = getIntent().getIntExtra("key_switch_index", -1);
            if (switchIndex == -1) {
                new SaveToInternalTask(sm).execute();
            } else {
                new SaveToInternalTask(sm, switchIndex).execute();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // To deactivate android_nav_back key now
    }

    /**
     * The constructor runs on the calling thread, so the folder exists and the progress dialog is
     * visible before doInBackground starts.
     */
    private class SaveToInternalTask extends AsyncTask<Void, Void, String> {
        StoryListManager.StoryModel mStoryModel;
        ProgressDialog dialog;
        MergeBitmap mergeBitmap;
        int mPageIndex = -1 ;

        public SaveToInternalTask(StoryListManager.StoryModel sm) {
            mStoryModel = sm;
            // Folder and prefix both use the story name, so page 1 of a story named Trip is
            // written as Trip1.jpg inside export/Trip.
            SAVE_FOLDER = "/ASUS Story/export/" + sm.getName();
            SAVE_FILE_PREFIX = "/" + sm.getName();
            SAVE_TO_INTERNAL_PATH = Environment
                    .getExternalStorageDirectory() + SAVE_FOLDER;

            File path = new File(SAVE_TO_INTERNAL_PATH);
            if (!path.exists()) {
                path.mkdirs();
            }

            dialog = ProgressDialog.show(DialogActivity.this, "",
                    getResources().getString(R.string.story_list_activity_share_progress_dialog_message));
            mergeBitmap = new MergeBitmap(DialogActivity.this);
        }

        public SaveToInternalTask(StoryListManager.StoryModel sm, int pageIndex) {
            this(sm);
            mPageIndex = pageIndex;
        }

        @Override
        protected String doInBackground(Void... params) {
            StoryListManager.StoryModel sm = mStoryModel;
            String outputSavePath = null;
            StoryContentManager scm = new StoryContentManager(DialogActivity.this, sm);
            ArrayList<StoryContentManager.PageModel> mAllPageInfo = scm.getContent();

            // With a page index set, every other page is skipped, but the file name still uses the
            // page's position, so a single-page export keeps its page number.
            for (int i = 0; i < mAllPageInfo.size(); i++) {
                if (mPageIndex != -1 && i != mPageIndex) {
                    /* which page to choose */
                    continue;
                }
                StoryContentManager.PageModel pageInfo = mAllPageInfo.get(i);
                Bitmap bitmap = mergeBitmap.getMergeBitmap(pageInfo.getAllComponents(), pageInfo.getTemplate(), 1.0f, false, false);
                try {
                    String file_path = SAVE_TO_INTERNAL_PATH + SAVE_FILE_PREFIX + (i + 1);
                    outputSavePath = file_path + ".jpg";
                    File f = new File(outputSavePath);
                    // Existing files are never overwritten: if Trip1.jpg is taken, the loop tries
                    // Trip1_2.jpg, then Trip1_3.jpg, and uses the first free name.
                    if (f.exists()) {
                        Log.d("circle", "fileexist:"+ f.getAbsolutePath());
                        int number = 2;
                        while (new File(file_path + "_" + number + ".jpg")
                                .exists()) {
                            number++;
                        }
                        outputSavePath = file_path + "_" + number + ".jpg";
                        Log.d("circle", outputSavePath);
                    }
                    FileOutputStream out = new FileOutputStream(new File(outputSavePath));
                    try {
                        // Quality 100 is the highest JPEG setting; the finally block closes the
                        // stream even if compress throws.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    } finally {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Scanning lets gallery apps see the new file without waiting for a full media
                    // rescan.
                    MediaScannerConnection.scanFile(DialogActivity.this, new String[]{outputSavePath}, null, null);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            String dialogTitle;
            // Whole exports report the export folder; single-page exports report the written
            // file's path with the storage root cut off.
            if (mPageIndex == -1) {
                dialogTitle = SAVE_FOLDER;
            } else {
                String filePrefix = Environment.getExternalStorageDirectory().getAbsolutePath();
                dialogTitle = outputSavePath.substring(filePrefix.length());
            }
            return dialogTitle;
        }

        @Override
        protected void onPostExecute(final String result) {
            dialog.dismiss();

            // The dialog cannot be cancelled and Back is ignored, so OK, which finishes the
            // activity, is the only way out.
            new AlertDialog.Builder(DialogActivity.this)
                    .setTitle(R.string.finish_export)
                    .setMessage(getString(R.string.save_to) + ":" + result)
                    .setPositiveButton(R.string.okay_action, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            DialogActivity.this.finish();
                        }
                    }).setCancelable(false).show();
            super.onPostExecute(result);
        }

    }
}
