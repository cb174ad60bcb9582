/*
 * Renders each page of one story to a JPEG in a share cache folder off the main thread, adds each
 * file to MediaStore, and returns the calling Activity a send Intent as its result. The
 * constructor must run on the UI thread, because it shows a progress dialog. The Context must be
 * an Activity, because onPostExecute casts it to finish it. createImagePath builds one merged
 * bitmap per page with MergeBitmap and saves it with saveMergeImages. doInBackground then turns
 * the saved paths into content URIs and picks a single or multiple send action.
 */
package com.teltario.story.storylist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore.Images.Media;

import com.teltario.story.R;
import com.teltario.story.common.read.MergeBitmap;
import com.teltario.story.common.read.ReadCommonFunction;
import com.teltario.story.provider.StoryContentManager;
import com.teltario.story.provider.StoryListManager;
import com.teltario.story.storyeditor.BlockBaseManager;
import com.teltario.story.storyeditor.LayoutTemplateManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class StoryListShareTask extends AsyncTask<Void, Void, Intent> {

    private Context mContext;
    private File mCacheDir;
    private StoryListManager.StoryModel mStoryModel;
    private static String MIME_TYPE = "image/jpeg";
    public static final String CACHE_SUBDIR = "share_story";
    private static final String SHARE_LABEL = "/share_story_";
    private String mSharePath = "/mnt/sdcard/Download/share_story_1.jpg";

    private static final String TAG = "StoryListShareTask";

    /**
     * Shown in the constructor and dismissed in onPostExecute, so it stays up for the whole
     * background run.
     */
    private ProgressDialog progressDialog;

    public StoryListShareTask(Context c, StoryListManager.StoryModel sm) {
        String waiting = c
                .getString(R.string.story_list_activity_share_progress_dialog_message);
        progressDialog = ProgressDialog.show(c, "", waiting);
        mContext = c;
        mStoryModel = sm;
        // mkdirs also creates any missing parent folders; its result is not checked.
        mCacheDir = ReadCommonFunction.getShareDir(mContext, CACHE_SUBDIR);
        if (!mCacheDir.exists()) {
            mCacheDir.mkdirs();
        }
    }

    /**
     * Returns an Intent with no action or type when no page image was saved.
     */
    @Override
    protected Intent doInBackground(Void... v) {
        String[] path_List = createImagePath();
        Intent shareIntent = new Intent();
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // A null entry marks a page whose file was not created, and it is skipped, so fewer URIs
        // than pages can come out of this loop.
        for (String path : path_List) {
            if (path == null) {
                continue;
            }
            ContentValues image = new ContentValues(2);
            image.put(Media.MIME_TYPE, MIME_TYPE);
            image.put(Media.DATA, path);
            // Each path is inserted as a new MediaStore image row, so sharing the same story again
            // adds new rows.
            Uri uri = mContext.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, image);
            uris.add(uri);
        }
        int count = uris.size();
        if (count > 0) {
            shareIntent.setType(MIME_TYPE).putExtra(Intent.EXTRA_TEXT, mStoryModel.getName());
            // For example, a three-page story gives ACTION_SEND_MULTIPLE with a list of three
            // streams, and a one-page story gives ACTION_SEND with a single stream.
            if (count > 1) {
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(
                        Intent.EXTRA_STREAM, uris);
            } else {
                shareIntent.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM,
                        uris.get(0));
            }
        }
        return shareIntent;
    }

    @Override
    protected void onPostExecute(Intent shareIntent) {
        // The result is set and the Activity finished, so the share Intent reaches whoever started
        // that Activity.
        progressDialog.dismiss();
        ((Activity)mContext).setResult(Activity.RESULT_OK, shareIntent);
        ((Activity)mContext).finish();
    }

    /**
     * Returns one entry per page in content order: the saved JPEG's path, or null when the file
     * does not exist after saving.
     */
    private String[] createImagePath() {
        StoryContentManager scm = new StoryContentManager(mContext, mStoryModel);
        ArrayList<StoryContentManager.PageModel> mAllPageInfo = scm.getContent();
        BlockBaseManager.BlkDesc[] blockInfo = LayoutTemplateManager.loadTemplateComponents_Read(
                mAllPageInfo.get(0).getTemplate(), (Activity)mContext);
        int html_width = 0;
        int html_height = 0;
        for (int i = 0; i < blockInfo.length; i++) {
            int calWidth = blockInfo[i].startPt.x + blockInfo[i].size.x;
            int calHeight = blockInfo[i].startPt.y + blockInfo[i].size.y;
            if (html_width <= calWidth) {
                html_width = calWidth;
            }
            if (html_height <= calHeight) {
                html_height = calHeight;
            }
        }
        MergeBitmap merge = new MergeBitmap(mContext);
        String[] mPath = new String[mAllPageInfo.size()];
        int pageCount = 1;
        for (StoryContentManager.PageModel i : mAllPageInfo) {
            ArrayList<StoryContentManager.ComponentModel> componentInfo = i.getAllComponents();
            // Merges all of the page's components over its template into one bitmap.
            Bitmap mergeBitmap = merge.getMergeBitmap(componentInfo,
                    i.getTemplate(), 1, false, false);
            // The current time in milliseconds makes each file name different from those of
            // earlier shares in the cache folder.
            mSharePath = mCacheDir.getAbsolutePath() + SHARE_LABEL
                    + System.currentTimeMillis() + ".jpg";
            File sharedPath = new File(mSharePath);
            mPath[pageCount - 1] = mSharePath;
            saveMergeImages(sharedPath, mergeBitmap);
            if (!sharedPath.exists()) {
                mPath[pageCount - 1] = null;
            }
            pageCount++;
        }
        return mPath;
    }

    /**
     * Writes the bitmap as a JPEG at quality 100. A FileNotFoundException is logged and not
     * thrown, and the stream is closed in finally.
     */
    private void saveMergeImages(File mergePath, Bitmap mergeBitmap) {
        FileOutputStream fOutStream = null;
        try {
            fOutStream = new FileOutputStream(mergePath);
            if (mergeBitmap != null) {
                mergeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutStream);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fOutStream != null) {
                try {
                    fOutStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
