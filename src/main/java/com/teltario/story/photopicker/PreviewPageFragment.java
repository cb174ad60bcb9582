/*
 * Shows one image of a paged preview and lets the user toggle whether it is selected. The page is
 * rebuilt from the arguments that newInstance saves. In onAttach it takes placeholder bitmaps, a
 * preview cache and selection state from the hosting PreviewActivity. It then starts a bitmap load
 * sized to the pager minus the arrow widths and vertical margins, either at once or after the
 * pager's first nonzero layout. When the load finishes, onSetImageBitmap re-adds the image view at
 * the bitmap's size, and taps and selection callbacks keep the view's activated state matching the
 * activity's selection.
 */
package com.teltario.story.photopicker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.teltario.story.R;
import com.teltario.story.cache.BitmapWorkerTask;
import com.teltario.story.ui.PreviewActivity;

public class PreviewPageFragment extends Fragment implements
                View.OnLayoutChangeListener, BitmapWorkerTask.Callbacks, View.OnClickListener,
                PreviewActivity.PreviewSelectionChangeListener {
    private static final boolean DEBUG = false;
    private static final String TAG = "PreviewPageFragment";

    protected static final String ARG_IMAGE_ID = "arg_image_id";
    protected static final String ARG_IMAGE_ORIENTATION = "arg_image_orientation";
    protected static final String ARG_IMAGE_BUCKET_ID = "arg_image_bucket_id";

    /**
     * The container passed to onCreateView; its width and height bound the size of the decoded
     * bitmap.
     */
    private CustomViewPager mViewPager;
    private ImageView mImageView;
    private PreviewActivity mPreviewActivity;
    private ImageItem mItem;
    /**
     * Obtained from the activity in onAttach and handed unchanged to every load this page starts.
     */
    private LruCache<Long, Bitmap> mPreviewCache;
    /**
     * Placeholder bitmaps from the activity; element 0 is shown until the real image arrives, and
     * a null array means no placeholder view is added.
     */
    private Bitmap[] mDefaultBitmaps;
    private int mLeftArrowWidth;
    private int mRightArrowWidth;
    private int mTopMargin;
    private int mBottomMargin;
    ViewGroup mParent;

    /**
     * Set when onCreateView has already given the image view its background, so onSetImageBitmap
     * does not set it a second time.
     */
    private boolean hasBackgound = false;

    /**
     * Only the item's id, orientation and bucket id go into the arguments, so the framework can
     * recreate the fragment and onAttach can rebuild the item from them.
     */
    public static Fragment newInstance(ImageItem item) {
        PreviewPageFragment f = new PreviewPageFragment();
        Bundle b = new Bundle();
        b.putLong(ARG_IMAGE_ID, item.getId());
        b.putInt(ARG_IMAGE_ORIENTATION, item.getOrientation());
        b.putString(ARG_IMAGE_BUCKET_ID, item.getBucketId());
        f.setArguments(b);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mPreviewActivity = (PreviewActivity) activity;
        mPreviewActivity.addSelectionChangeListener(this);
        mDefaultBitmaps = mPreviewActivity.getDefaultBitmaps();
        mPreviewCache = mPreviewActivity.getPreviewCache();
        mLeftArrowWidth = getResources().getDimensionPixelSize(
                        R.dimen.preview_to_left_width);
        mRightArrowWidth = getResources().getDimensionPixelSize(
                        R.dimen.preview_to_right_width);
        // 50 dp converted to pixels and truncated, for example 131 px at density 2.625; the same
        // value is used for the bottom margin.
        mTopMargin = (int)(getResources().getDisplayMetrics().density * 50);
        mBottomMargin = mTopMargin;
        mItem = new ImageItem(getArguments().getLong(ARG_IMAGE_ID),
                        getArguments().getInt(ARG_IMAGE_ORIENTATION),
                        getArguments().getString(ARG_IMAGE_BUCKET_ID));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the bitmap reference and unregisters the listener added in onAttach, so the
        // activity stops reporting selection changes to a detached page.
        mImageView.setImageBitmap(null);
        mPreviewActivity.removeSelectionChangeListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                        R.layout.photo_picker_preview_page_item, container,
                        false);
        mParent = (ViewGroup) rootView;
        mParent.setOnClickListener(this);

        mImageView = new ImageView(getActivity());
        mImageView.setOnClickListener(this);
        // Without placeholders the image view is not added here and first joins the layout in
        // onSetImageBitmap.
        if (mDefaultBitmaps != null) {
            mImageView.setImageBitmap(mDefaultBitmaps[0]);
            mImageView
                            .setBackgroundResource(R.drawable.photo_picker_folder_detail_item_state_drawable);
            hasBackgound = true;
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            mParent.addView(mImageView, lp);
        }

        // The cast requires that this page is hosted directly inside a CustomViewPager.
        mViewPager = (CustomViewPager) container;
        // If the pager is already laid out, load now into the space left after arrows and margins,
        // e.g. width 1080 - 60 - 60 = 960; otherwise wait for onLayoutChange.
        if (mViewPager.getWidth() > 0 && mViewPager.getHeight() > 0) {
            BitmapWorkerTask
                            .loadBitmap(mItem.getId(), null,
                                            mItem.getOrientation(), mImageView,
                                            BitmapWorkerTask.SizeType.MAXIMUM_SIZE,
                                            mViewPager.getWidth()
                                                            - mLeftArrowWidth
                                                            - mRightArrowWidth,
                                            mViewPager.getHeight() - mTopMargin
                                                            - mBottomMargin,
                                            this, mDefaultBitmaps,
                                            mPreviewCache, false);
        } else {
            mViewPager.addOnLayoutChangeListener(this);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateImageSelection();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right,
                    int bottom, int oldLeft, int oldTop, int oldRight,
                    int oldBottom) {
        int width = right - left;
        int height = bottom - top;
        // Zero-sized layout passes keep the listener; the first nonzero pass removes it so the
        // bitmap is requested only once.
        if (width > 0 && height > 0) {
            v.removeOnLayoutChangeListener(this);
            BitmapWorkerTask.loadBitmap(mItem.getId(), null,
                            mItem.getOrientation(), mImageView,
                            BitmapWorkerTask.SizeType.MAXIMUM_SIZE, width
                                            - mLeftArrowWidth
                                            - mRightArrowWidth, height
                                            - mTopMargin - mBottomMargin, this,
                            mDefaultBitmaps, mPreviewCache, false);
        }
    }

    @Override
    public void onSetImageBitmap(ImageView image, Bitmap bitmap,
                    boolean isFromCache) {
        // Removing and re-adding the view resizes it to the bitmap plus padding, e.g. an 800x600
        // bitmap with 10 px padding on each side gives 820x620, so the background frames the image
        // exactly.
        mParent.removeView(mImageView);

        if (!hasBackgound) {
            image.setBackgroundResource(R.drawable.photo_picker_folder_detail_item_state_drawable);
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        bitmap.getWidth() + image.getPaddingLeft()
                                        + image.getPaddingRight(),
                        bitmap.getHeight() + image.getPaddingTop()
                                        + image.getPaddingBottom(),
                        Gravity.CENTER);
        mParent.addView(image, lp);
    }

    @Override
    public void onClick(View v) {
        // The activated state mirrors selection, so a tap on the image asks the activity to flip
        // it; a tap elsewhere on the page acts like Back.
        if (v == mImageView) {
            if (v.isActivated()) {
                mPreviewActivity.delSelectedId(mItem);
            } else {
                mPreviewActivity.addSelectedId(mItem);
            }
        } else if (v == mParent) {
            mPreviewActivity.onBackPressed();
        }
    }

    /**
     * Sets the initial state from the activity; it is called from onActivityCreated, after
     * onCreateView has created the image view.
     */
    private void updateImageSelection() {
        mImageView.setActivated(mPreviewActivity.isImageSelected(mItem));
    }

    @Override
    public void onSelectionChanged(boolean isAdded, long id) {
        // Each registered page receives every change, so only the page whose item id matches
        // updates its view.
        if (id == mItem.getId()) {
            mImageView.setActivated(isAdded);
        }
    }
}
