/*
 * Each loadBitmap call builds a MergeTask, tags the ImageView with it, and runs it on the shared
 * thread pool. In the background the task reads the gap dimension, asks ReadCommonFunction for the
 * page's size without gaps, and derives a scale ratio. It then has MergeBitmap draw the page at
 * that ratio. Back on the UI thread, the result is set only if the view still carries this task.
 * Every task reads the outer context and target size.
 */
package com.teltario.story.common.read;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.teltario.story.R;
import com.teltario.story.provider.StoryContentManager.ComponentModel;
import com.teltario.story.util.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Renders one page with MergeBitmap off the UI thread, fitted into width x height, and sets it
 * on an ImageView. The view is tagged with its latest task, so a recycled view keeps only the
 * page it was last asked for.
 */
public class AsyncMergeBitmap {

    /**
     * Shared by every task this instance starts; mWidth and mHeight are the box the page is fitted
     * into.
     */
    Context mContext;
    int mWidth;
    int mHeight;

    public AsyncMergeBitmap(Context context, int width, int height) {
        mContext = context;
        mWidth = width;
        mHeight = height;
    }

    public void loadBitmap(ArrayList<ComponentModel> componentInfo, int templateNumber, ImageView imageView) {
        MergeTask task = new MergeTask(imageView, componentInfo, templateNumber);
        // The tag is set before the task starts, so any earlier task for the same view fails the
        // identity check in onPostExecute.
        imageView.setTag(task);
        // The thread pool executor lets several pages render at once instead of queuing behind one
        // another.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class MergeTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Held weakly so a pending task does not keep a discarded view alive.
         */
        private final WeakReference<ImageView> imageViewReference;
        private final ArrayList<ComponentModel> mComponentInfo;
        private final int mTemplateNumber;

        MergeTask(ImageView imageView, ArrayList<ComponentModel> componentInfo, int templateNumber) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            mComponentInfo = componentInfo;
            mTemplateNumber = templateNumber;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            int gap = (int) mContext.getResources().getDimension(R.dimen.gap_width);
            int[] info = new ReadCommonFunction(mContext).getRequiredWidthAndHeightWithNoGap(
                    mComponentInfo, mTemplateNumber);
            // The gap is added on both sides of each dimension. For example, a 600x800 page with a
            // gap of 10 is fitted as 620x820.
            float ratio = Utility.calculateRatio(info[0] + gap * 2, info[1] + gap * 2, mWidth, mHeight);
            return new MergeBitmap(mContext).getMergeBitmap(mComponentInfo, mTemplateNumber, ratio, true, true);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = imageViewReference.get();
            // Drops the result when the merge gave null, when the view was collected, or when the
            // view has since been reused for another page.
            if (bitmap != null && imageView != null && imageView.getTag() == this) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
