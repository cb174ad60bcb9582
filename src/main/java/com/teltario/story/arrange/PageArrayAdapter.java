/*
 * Adapter that fills an arrange-mode grid with page cards and lets the user reorder single pages
 * or whole page groups by long-press drag. getView binds each PageGroupItem into a recycled cell
 * holder, showing either text or an asynchronously loaded image, and restores drag and group state
 * for that cell. A touch posts a delayed message whose handler starts the drag; while the drag
 * runs, the drag listener asks showInsertIndicator, isAcceppt and isDragPageCanBePlaced for
 * feedback, then calls onDragFinished, which restores hidden cells.
 * notifyDataSetChangedShowAnimation records a moved range before refreshing, so the next binding
 * pass can slide the shifted cells into place. Hovering a group name adds a merged preview
 * thumbnail to the activity's root layout and removes it on exit.
 */
package com.teltario.story.arrange;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.story.GlobalParameters;
import com.teltario.story.R;
import com.teltario.story.cache.BitmapWorkerTask;
import com.teltario.story.common.read.MergeBitmap;
import com.teltario.story.provider.StoryContentManager;
import com.teltario.story.storyeditor.ComponentInfoWrapper;
import com.teltario.story.util.AutoFillUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PageArrayAdapter extends ArrayAdapter<PageGroupItem> implements Animation.AnimationListener,
        View.OnTouchListener, View.OnClickListener, BitmapWorkerTask.Callbacks {
    /**
     * Tag used by the log call in showIcon.
     */
    private static final String TAG = "PageArrayAdapter";
    private static final boolean DEBUG = false;

    private final GridView mGridView;
    private final LayoutInflater mInflater;

    private final ViewOperationCallbacks mCallbacks;

    /**
     * Both durations are in milliseconds, read from integer resources and passed straight to
     * Animation.setDuration.
     */
    private final long mSlideDuration;
    private final long mAppearDuration;

    /**
     * Cell size in pixels, used with the grid width and column count to work out the travel
     * distance of each shift animation.
     */
    private final int mItemWidth;
    private final int mItemHeight;
    private final int mVerticalSpacing;

    /**
     * Target size passed to the bitmap loader for each cell's photo thumbnail.
     */
    private final int mIconWidth;
    private final int mIconHeight;

    /**
     * Cache shared with the loader and with PageDragBuilder, keyed by image id, so thumbnails
     * decoded once are reused when cells are recycled or dragged.
     */
    private final LruCache<Long, Bitmap> mLruCache;
    private final Bitmap mErrorBitmap;
    
    /**
     * Cell or label that started the current drag; onDragFinished checks whether it is a TextView
     * to tell a group drag from a single-page drag.
     */
    View mCurrentDragView;
    
    /**
     * Inclusive range of positions changed by the last move; -1 in both means no shift animation
     * is pending.
     */
    private int mDataSetChangedFrom = -1;
    private int mDataSetChangedTo = -1;
    
    /**
     * True while a whole group is being dragged; switches showInsertIndicator and
     * hideInsertIndicator to group mode.
     */
    private boolean isDrapPage = false;
    /**
     * Right insert indicator currently shown during a group drag, kept so it can be hidden when
     * the pointer moves to another group.
     */
    private View mShoeRight = null;
    
    /**
     * Positions of cells hidden during a group drag, mapped to the view currently bound there;
     * getView replaces the entry when a cell is rebound.
     */
    HashMap<Integer, View> hildViewList = new HashMap<Integer, View>();
    /**
     * Positions hidden by the last group drag, returned to callers by getPageDragPosition.
     */
    ArrayList<Integer> mDragPositionList = new ArrayList<Integer>();
    /**
     * Position of the page or group start being dragged, or -1 when no drag is active.
     */
    private int mCurrentDragPosition = -1;
    
    private boolean mShowAddPage = false;
    
    private final int mMaximumGroupSize;
    
    /**
     * Counts each inflation in getView, so it grows with the number of distinct cell views
     * created, not with the item count.
     */
    private int totalChildCount = 0;
    /**
     * Per-position stagger in milliseconds added to the start offset of each shift animation.
     */
    private long mDurationOffset = 20;
    private LongPressHandler mLongPressHandler;

    public PageArrayAdapter(Context context, int resource, List<PageGroupItem> objects, GridView gridView,
            LruCache<Long, Bitmap> lruCache, ViewOperationCallbacks callbacks) {
        super(context, resource, objects);

        mGridView = gridView;
        // The handler is created here, so it is bound to the looper of the thread building the
        // adapter, normally the UI thread.
        mLongPressHandler = new LongPressHandler(this);
        mCallbacks = callbacks;

        final Resources res = context.getResources();
        mSlideDuration = res.getInteger(R.integer.arrange_grid_view_animation_slide_duration);
        mAppearDuration = res.getInteger(R.integer.arrange_grid_view_animation_appear_duration);

        mItemWidth = res.getDimensionPixelSize(R.dimen.arrange_grid_view_item_width);
        mItemHeight = res.getDimensionPixelSize(R.dimen.arrange_grid_view_item_height);
        mVerticalSpacing = res.getDimensionPixelSize(R.dimen.arrange_grid_view_vertical_spacing);
        mIconWidth = res.getDimensionPixelSize(R.dimen.arrange_grid_view_item_icon_width);
        mIconHeight = res.getDimensionPixelSize(R.dimen.arrange_grid_view_item_icon_height);
        
        mMaximumGroupSize = res.getInteger(R.integer.arrange_maximum_page_size);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mLruCache = lruCache;
        
        // Decoded once and handed to every thumbnail load as the image shown when a photo cannot
        // be loaded.
        mErrorBitmap = BitmapFactory.decodeResource(res, R.drawable.pick_photo_broken);
    }

    @Override
    public void onAnimationStart(Animation animation) {
        cleanDataSetChangedTypeAndPosition();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = null;
        // Standard holder pattern: listeners and tags are attached only when a cell is inflated,
        // and each bind only updates the holder's position, so the shared listeners always read
        // the current position from the tag.
        if (convertView == null) {

            view = mInflater.inflate(R.layout.arrange_grid_view_item, parent, false);
            ViewRef viewRef = new ViewRef();
            viewRef.dragView = view.findViewById(R.id.drag_view);
            viewRef.defaultIcon = (ImageView) view.findViewById(R.id.default_icon);
            viewRef.icon = (ImageView) view.findViewById(android.R.id.icon);
            viewRef.text = (TextView) view.findViewById(R.id.arrange_item_text);
            viewRef.pageDesc = view.findViewById(R.id.arrange_page_desc);
            viewRef.groupName = (TextView) view.findViewById(android.R.id.text1);
            viewRef.groupIndicator = view.findViewById(R.id.group_indicator);
            viewRef.addPageIndicator = view.findViewById(R.id.add_page);
            viewRef.leftInsertIndicator = view.findViewById(R.id.left_insert_indicator);
            viewRef.rightInsertIndicator = view.findViewById(R.id.right_insert_indicator);
            view.setTag(viewRef);

            // The group name and the drag area both route touches to onTouch, and both carry the
            // same ViewRef, so a long press on either resolves to the same cell.
            viewRef.groupName.setOnTouchListener(this);
            viewRef.groupName.setTag(viewRef);
            viewRef.addPageIndicator.setOnClickListener(this);
            viewRef.dragView.setOnTouchListener(this);
            viewRef.dragView.setTag(viewRef);
            viewRef.addPageIndicator.setTag(viewRef);
            // Counted only on inflation, never on reuse.
            totalChildCount++;
        } else {
            view = convertView;
        }

        PageGroupItem item = getItem(position);

        ViewRef tag = (ViewRef) view.getTag();
        // Must be set before any listener fires, because onClick, the long-press handler and the
        // insert indicators all read the position from this holder.
        tag.position = position;
        final ImageView icon = tag.icon;
        final TextView text = tag.text;
        final ImageView defaultIcon = tag.defaultIcon;
        // type 3 is a text component
        if (item.getComponentModel().getType() == StoryContentManager.ComponentModel.TYPE_TEXT) {
            // Text pages hide both image views and show the component's text string instead.
            text.setVisibility(View.VISIBLE);
            icon.setVisibility(View.INVISIBLE);
            defaultIcon.setVisibility(View.INVISIBLE);
            text.setText(new ComponentInfoWrapper(item.getComponentModel()).getTextString());
        } else {
            icon.setVisibility(View.VISIBLE);
            defaultIcon.setVisibility(View.VISIBLE);
            text.setVisibility(View.INVISIBLE);
            // Image pages load asynchronously; this adapter is the callback, so onSetImageBitmap
            // fades the picture in when it did not come from the cache.
            long id = item.getImageId();
            int orientation = item.getImageOrientation();
            BitmapWorkerTask.loadBitmap(id, null, orientation, icon, BitmapWorkerTask.SizeType.CROP_EXICTLY,
                    mIconWidth, mIconHeight, this, new Bitmap[] { null, mErrorBitmap }, mLruCache, false);
        }

        // The position is stored under a key on the label so the hover listener reads the current
        // position even after the cell is recycled.
        tag.groupName.setTag(R.string.airview_photo_picker_folderlist_position_key, position);
        tag.groupName.setOnHoverListener(new View.OnHoverListener() {

            @Override
            public boolean onHover(View v, MotionEvent event) {
            
                // With the global flag off the hover is ignored and left to other handlers.
                if (!GlobalParameters.airview_enabled) {
                    return false;
                }
                
                switch (event.getAction()) {
                case MotionEvent.ACTION_HOVER_ENTER:
                    
                    // Collects the components from the hovered page up to and including the item
                    // flagged as last in its group, so the preview covers the rest of that group.
                    int position = (Integer)v.getTag(R.string.airview_photo_picker_folderlist_position_key);
                    
                    ArrayList<StoryContentManager.ComponentModel> listComponent =
                            new ArrayList<StoryContentManager.ComponentModel>();
                    for (int i = position; i < PageArrayAdapter.this.getCount(); i++) {
                        PageGroupItem pg = PageArrayAdapter.this.getItem(i);
                        listComponent.add(pg.getComponentModel());
                        if (pg.isLastItem()) {
                            break;
                        }
                    }
                    
                    Context context = PageArrayAdapter.this.getContext();
                    // Integer division of the stored template number by 100 is compared with the
                    // collected count; for example 305 gives 3, so a group of four components
                    // takes the other branch.
                    int componentCount = PageArrayAdapter.this.getItem(position).getTemplateNumber()/100;
                    int templateNumber = 0;
                    // When the count no longer matches, a template is chosen again for the current
                    // components, and each component is rebuilt with zeroed ids and no translation
                    // or scale so the new template lays it out from scratch.
                    if(componentCount != listComponent.size()){
                        templateNumber = AutoFillUtils.determineTemplate(context, listComponent);
                        for(int i=0; i<listComponent.size(); i++){
                            String path = listComponent.get(i).getPath();
                            String info = listComponent.get(i).getInfo();
                            int type = listComponent.get(i).getType();
                            StoryContentManager.ComponentModel cm = new StoryContentManager.ComponentModel(
                                    0, 0, path, info, type,
                                    StoryContentManager.ComponentModel.NO_TRANSLATE_X,
                                    StoryContentManager.ComponentModel.NO_TRANSLATE_Y,
                                    StoryContentManager.ComponentModel.NO_SCALE);
                            listComponent.set(i, cm);
                        }
                    }else{
                        templateNumber = PageArrayAdapter.this.getItem(position).getTemplateNumber();
                    }
                    
                    // Renders the collected components into one bitmap at 0.3 scale for the
                    // preview.
                    MergeBitmap mb = new MergeBitmap(context);
                    Bitmap bitmap = mb.getMergeBitmap(listComponent,
                            templateNumber, 0.3f, true, false);
                    
                    
                    // The context is cast to Activity, so this listener only works when the
                    // adapter was built with an activity context whose layout contains the arrange
                    // root.
                    RelativeLayout root = (RelativeLayout) ((Activity) context).findViewById(R.id.arrange_root);
                    
                    int [] vPositionXY = new int [2];
                    int [] rootPositionXY = new int [2];
                    
                    v.getLocationOnScreen(vPositionXY);
                    root.getLocationOnScreen(rootPositionXY);
                    
                    // The horizontal position is the raw screen x, while the vertical position is
                    // made relative to the root layout by subtracting the root's screen y.
                    int realLeft = vPositionXY[0];
                    int realTop = vPositionXY[1] - rootPositionXY[1];

                    View airThumbnailLayout = LayoutInflater.from(context)
                            .inflate(R.layout.air_thumbnail_layout, null);

                    // add bitmap to horizontal scroll view thumbnail
                    LinearLayout imageViewContainer = (LinearLayout) airThumbnailLayout
                            .findViewById(R.id.hscrollview_container);
                    // The preview bitmap sits in a horizontal scroll container inside the inflated
                    // thumbnail layout.
                    ImageView imageView = new ImageView(context);
                    imageView.setImageBitmap(bitmap);
                    imageViewContainer.addView(imageView);

                    int measureWidth = 0;
                    int measureHeight = 0;

                    // Measured with unspecified specs so the thumbnail reports its natural size,
                    // which decides the side it appears on and its margins.
                    int widthSpec = View.MeasureSpec.makeMeasureSpec(
                            0,
                            View.MeasureSpec.UNSPECIFIED);
                    int heightSpec = View.MeasureSpec.makeMeasureSpec(
                            0,
                            View.MeasureSpec.UNSPECIFIED);

                    airThumbnailLayout.measure(widthSpec, heightSpec);

                    measureWidth = airThumbnailLayout.getMeasuredWidth();
                    measureHeight = airThumbnailLayout.getMeasuredHeight();

                    // add indicate
                    View indicate_view = LayoutInflater.from(context)
                            .inflate(R.layout.photo_picker_airview_indicate_layout, null);
                    // The arrow indicator is measured to the exact height of the hovered label so
                    // it lines up with it.
                    indicate_view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(
                            v.getHeight(), View.MeasureSpec.EXACTLY));

                    // If the space right of the label inside the grid is narrower than the
                    // thumbnail, the arrow is flipped and placed left of the label; otherwise it
                    // sits just right of it.
                    RelativeLayout.LayoutParams indicate_params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, v.getHeight());

                    // judge the indicate point to left/right
                    if ((mGridView.getWidth() - (v.getWidth() + realLeft)) < airThumbnailLayout.getMeasuredWidth()) {
                        ImageView arrowImage = (ImageView)indicate_view.findViewById(R.id.picker_indicate_arrow);
                        arrowImage.setImageResource(R.drawable.airview_right_arrow);
                        indicate_params.leftMargin = realLeft - indicate_view.getMeasuredWidth();
                     } else {
                         indicate_params.leftMargin = realLeft + v.getWidth();
                     }
                    
                    indicate_params.topMargin = realTop;
                    // The arrow gets this fixed id and the thumbnail gets the next one, so the
                    // exit branch can find and remove both from the root.
                    indicate_view.setId(1122867);

                    root.addView(indicate_view, indicate_params);
                    /** add the airThumbnailLayout view */
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    
                    // Three pixels of overlap between arrow and thumbnail, applied toward the
                    // label on whichever side is chosen.
                    int shadowWidth = 3;

                    // Margins are computed only when the hovered cell is on screen; otherwise the
                    // thumbnail is added with zero margins.
                    View currentView = mGridView.getChildAt(position - mGridView.getFirstVisiblePosition());
                    if (currentView != null) {

                        // Same side test as for the arrow, using the measured thumbnail width, so
                        // the thumbnail always sits beyond the arrow on the same side.
                        if ((mGridView.getWidth() - (v.getWidth() + realLeft)) < measureWidth) {
                            params.leftMargin = realLeft - measureWidth
                                    - indicate_view.getMeasuredWidth() + shadowWidth;
                        } else {
                            params.leftMargin = realLeft + v.getWidth()
                                    + indicate_view.getMeasuredWidth() - shadowWidth;
                        }

                        params.topMargin = realTop;

                        // When the thumbnail would extend past the grid's bottom, right and bottom
                        // margins are also set.
                        if ((mGridView.getHeight() - realTop) < measureHeight) {
                            params.rightMargin = params.leftMargin + measureWidth;
                            params.bottomMargin = params.topMargin + measureHeight;
                        }

                    }
                    
                    airThumbnailLayout.setLayoutParams(params);
                    airThumbnailLayout.setId(indicate_view.getId()+1);
                    root.addView(airThumbnailLayout);


                    break;
                    
                // Removes the arrow and thumbnail by the ids assigned on hover enter.
                case MotionEvent.ACTION_HOVER_EXIT:
                    Context mContext = (Activity)v.getContext();
                    
                    RelativeLayout mRoot = (RelativeLayout)((Activity)mContext).findViewById(R.id.arrange_root);
                    final View mView = mRoot.findViewById(1122867);
                    mRoot.removeView(mView);
                    
                    View airThumbnailLayoutView = mRoot.findViewById(1122868);
                    mRoot.removeView(airThumbnailLayoutView);
                    
                    break;
                    
                }
                // Returning false leaves hover events unconsumed in both branches.
                return false;
            }
        });
        
        
        View dragView = tag.dragView;
        
        // A cell rebound at the dragged position stays hidden and becomes the current drag view,
        // so scrolling during a drag does not reveal the dragged card.
        if (mCurrentDragPosition == position) {
            dragView.setVisibility(View.INVISIBLE);
            mCurrentDragView = view;
        } else {
            dragView.setVisibility(View.VISIBLE);
        }
        
        // During a group drag, the stored view for this position is replaced with the cell just
        // bound, so the later restore shows the view that is actually on screen.
        if (hildViewList.containsKey(position)) {
            dragView.setVisibility(View.INVISIBLE);
            hildViewList.remove(position);
            hildViewList.put(position, view);
        }
        
        TextView group = tag.groupName;
        group.setText(item.getGroup().getGroupName());
        
        // Group indicator and page description appear only on the first item of each group.
        boolean namedGroupPosition = item.isFirstItem();
        if (namedGroupPosition) {
            showGroupIndicator(tag);
        } else {
            hideGroupIndicator(tag);
        }
        // The add-page button appears on every cell except a group's first item, and replaces the
        // page description there.
        if (mShowAddPage && !namedGroupPosition) {
            tag.addPageIndicator.setVisibility(View.VISIBLE);
            tag.pageDesc.setVisibility(View.GONE);
        } else {
            tag.addPageIndicator.setVisibility(View.GONE);
        }

        // Runs on every bind, but only animates while a moved range is set.
        startViewAnimation(view, position);
        return view;
    }

    private void startViewAnimation(View view, int position) {
        // Only cells whose position lies between from and to, inclusive, animate; the cell at to
        // fades in, and the others slide from where they were one step earlier.
        if (mDataSetChangedFrom != -1 || mDataSetChangedTo != -1) {
            if (position >= Math.min(mDataSetChangedFrom, mDataSetChangedTo)
                    && position <= Math.max(mDataSetChangedFrom, mDataSetChangedTo)) {

                int firstVisiblePosition = mGridView.getFirstVisiblePosition();
                int lastVisiblePosition = mGridView.getFirstVisiblePosition();
                long offset = calculateDurationOffset(firstVisiblePosition, totalChildCount
                        + lastVisiblePosition, mDataSetChangedFrom, mDataSetChangedTo, position);

                if (position == mDataSetChangedTo) {
                    Animation appear_animation = createAppearAnimation();
                    appear_animation.setStartOffset(mSlideDuration + 100 + offset);
                    view.startAnimation(appear_animation);
                } else {

                    // Moving forward shifts the cells in between back by one, so each appears from
                    // the right, and a cell in the last column came from the first column of the
                    // next row.
                    if (mDataSetChangedFrom < mDataSetChangedTo) {
                        if (position % mGridView.getNumColumns() == (mGridView.getNumColumns() - 1)) {
                            Animation next_row_animation = createTranslateFromNextRow();
                            next_row_animation.setStartOffset(offset);
                            view.startAnimation(next_row_animation);
                        } else {
                            Animation right_animation = createTranslateFromRightAnimation();
                            right_animation.setStartOffset(offset);
                            view.startAnimation(right_animation);
                        }

                    } else if (mDataSetChangedFrom > mDataSetChangedTo) {

                        // Moving backward shifts the cells forward by one, so each appears from
                        // the left, and a cell in the first column came from the last column of
                        // the previous row.
                        if ((position % mGridView.getNumColumns()) == 0) {
                            Animation previous_row_animation = createTranslateFromPreviousRow();
                            previous_row_animation.setStartOffset(offset);
                            view.startAnimation(previous_row_animation);
                        } else {
                            Animation left_animation = createTranslateFromLeftAnimation();
                            left_animation.setStartOffset(offset);
                            view.startAnimation(left_animation);
                        }

                    }

                }

            }
        }
    }

    /**
     * Staggers starts by distance from the side the shift comes from. Forward example: from 2, to
     * 6, min 0, current 4 gives distance 4 - max(2, 0) = 2, so 2 × 20 = 40 ms. Backward example:
     * from 6, max 12, current 4 gives min(6, 12) - 4 = 2, also 40 ms.
     */
    private long calculateDurationOffset(int min_position, int max_position, int from, int to,
            int current) {
        long durationOffset;
        int distant;

        if (from < to) {
            distant = current - Math.max(from, min_position);
        } else {
            distant = Math.min(from, max_position) - current;
        }

        durationOffset = distant * mDurationOffset;

        return durationOffset;
    }

    /**
     * Starts one cell width plus one gap to the right and slides to the cell's own place over the
     * slide duration.
     */
    private Animation createTranslateFromRightAnimation() {
        Animation real_move = new TranslateAnimation(Animation.ABSOLUTE, mItemWidth
                + calculateHorizontalSpacing(), Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0);
        real_move.setDuration(mSlideDuration);
        real_move.setAnimationListener(this);
        return real_move;
    }

    private Animation createTranslateFromLeftAnimation() {
        Animation real_move = new TranslateAnimation(Animation.ABSOLUTE, -(mItemWidth
                + calculateHorizontalSpacing()), Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0);
        real_move.setDuration(mSlideDuration);
        real_move.setAnimationListener(this);
        return real_move;
    }

    /**
     * Fades in linearly while shrinking from 110% to full size with a bounce; getView delays it by
     * the slide duration plus 100 ms so it follows the shifts.
     */
    private Animation createAppearAnimation() {
        AnimationSet as = new AnimationSet(true);
        Animation aa = new AlphaAnimation(0, 1.0f);
        aa.setDuration(mAppearDuration);
        aa.setInterpolator(new LinearInterpolator());
        aa.setAnimationListener(this);

        Animation sa = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f, 123, 123);
        sa.setDuration(mAppearDuration);
        sa.setInterpolator(new BounceInterpolator());
        sa.setAnimationListener(this);

        as.addAnimation(aa);
        as.addAnimation(sa);
        as.setInterpolator(new BounceInterpolator());
        return as;
    }

    /**
     * Starts one row lower and shifted right by the distance from the first to the last column.
     * For a 1000 px grid, 200 px cells, 4 columns and 40 px gaps, that is -(1000 - 200 - 80) =
     * -720 px, the gap between x 40 and x 760.
     */
    private Animation createTranslateFromNextRow() {
        Animation up_to_left_animation = new TranslateAnimation(Animation.ABSOLUTE,
                -(mGridView.getWidth() - mItemWidth - calculateHorizontalSpacing() * 2),
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, mItemHeight + mVerticalSpacing,
                Animation.ABSOLUTE, 0);
        up_to_left_animation.setDuration(mSlideDuration);
        up_to_left_animation.setAnimationListener(this);
        return up_to_left_animation;
    }

    /**
     * Mirror of the next-row slide: starts one row higher and one column span to the left of the
     * last column.
     */
    private Animation createTranslateFromPreviousRow() {
        Animation down_to_right_animation = new TranslateAnimation(Animation.ABSOLUTE,
                mGridView.getWidth() - mItemWidth - calculateHorizontalSpacing() * 2,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -(mItemHeight + mVerticalSpacing),
                Animation.ABSOLUTE, 0);
        down_to_right_animation.setDuration(mSlideDuration);
        down_to_right_animation.setAnimationListener(this);
        return down_to_right_animation;
    }

    /**
     * Assumes equal gaps before, between and after the columns, so the free width is divided by
     * columns plus one; for example (1000 - 4 × 200) / 5 = 40 px.
     */
    private int calculateHorizontalSpacing() {
        return (mGridView.getWidth() - (mItemWidth * mGridView.getNumColumns()))
                / (mGridView.getNumColumns() + 1);
    }



    /**
     * The indicator is made invisible rather than gone, so it keeps its space and non-first cells
     * stay the same height.
     */
    private void hideGroupIndicator(ViewRef viewRef) {
        viewRef.pageDesc.setVisibility(View.GONE);
        viewRef.groupIndicator.setVisibility(View.INVISIBLE);
    }

    private void showGroupIndicator(ViewRef viewRef) {
        viewRef.pageDesc.setVisibility(View.VISIBLE);
        viewRef.groupIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Must be called instead of notifyDataSetChanged after a move, so the range is set before the
     * views are rebound and animated.
     */
    public void notifyDataSetChangedShowAnimation(int from, int to) {
        mDataSetChangedFrom = from;
        mDataSetChangedTo = to;
        notifyDataSetChanged();
    }

    private void cleanDataSetChangedTypeAndPosition() {
        mDataSetChangedFrom = -1;
        mDataSetChangedTo = -1;
    }

    /**
     * Shows the dragged card and every cell hidden by a group drag, then empties the map and
     * leaves group mode.
     */
    private void showIcon( View view) {
        ViewRef viewRef = (ViewRef) view.getTag();
        viewRef.dragView.setVisibility(View.VISIBLE);
        Log.d(TAG, "showIcon " + viewRef.position);
            
        Collection<View> c = hildViewList.values();
        Iterator<View> itr = c.iterator();
        while (itr.hasNext()) {
            View mView = itr.next();
            ViewRef refI = (ViewRef) mView.getTag();
            refI.dragView.setVisibility(View.VISIBLE);
        }
        hildViewList.clear();
        isDrapPage = false;
    }

    private void hideIcon(View view) {
        ViewRef viewRef = (ViewRef) view.getTag();
        viewRef.dragView.setVisibility(View.INVISIBLE);
    }
    
    /**
     * In group mode, the right indicator is shown on the last cell of the hovered group, only when
     * that cell is on screen and the group is a valid drop target; the previously shown one is
     * hidden first. In item mode, the pointer's x picks the side, so on a 200 px cell x 80 shows
     * the left indicator; the dragged cell itself shows none.
     */
    public void showInsertIndicator(View view, float x) {
        ViewRef viewRef = (ViewRef) view.getTag();
        if (isDrapPage) {
            if (mShoeRight != null) {
                mShoeRight.setVisibility(View.INVISIBLE);
            }
            
            if (isDragPageCanBePlaced(view)) {
                int mCount = 0;
                // The counter is incremented but never read; the loop's purpose is finding the
                // group's last item.
                for (int i = viewRef.position; i < PageArrayAdapter.this.getCount(); i++) {
                    PageGroupItem pg = PageArrayAdapter.this.getItem(i);
                    mCount++;
                    if (pg.isLastItem()) {
                        View mView = mGridView.getChildAt(i - mGridView.getFirstVisiblePosition());
                        if (mView != null) {
                            ViewRef refI = (ViewRef) mView.getTag();
                            if (refI != null) {
                                mShoeRight = refI.rightInsertIndicator;
                                refI.rightInsertIndicator.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                }
            }
        } else {
            if (viewRef.position == mCurrentDragPosition) {
               return; 
            }
            
            View target = viewRef.dragView;
            
            if (x < target.getWidth()/2) {
                viewRef.leftInsertIndicator.setVisibility(View.VISIBLE);
                viewRef.rightInsertIndicator.setVisibility(View.INVISIBLE);
            } else {
                viewRef.leftInsertIndicator.setVisibility(View.INVISIBLE);
                viewRef.rightInsertIndicator.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Does nothing during a group drag, whose single indicator is cleared through
     * hideInsertIndicatorForDragPage instead.
     */
    public void hideInsertIndicator(View view) {
        if (!isDrapPage) {
        ViewRef viewRef = (ViewRef) view.getTag();
        viewRef.leftInsertIndicator.setVisibility(View.INVISIBLE);
        viewRef.rightInsertIndicator.setVisibility(View.INVISIBLE);
        }
    }
    
    public void hideInsertIndicatorForDragPage() {
        if (mShoeRight != null) {
            mShoeRight.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A press that stays down 200 ms starts a drag; up or cancel removes every pending
        // message, which cancels it. Moves do not cancel it, and all events are consumed.
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: {
            // schedule the long press
            final Message m = mLongPressHandler.obtainMessage(0, (int) event.getX(), (int) event.getY(), v);
            mLongPressHandler.sendMessageDelayed(m, 200);
            break;
        }

        case MotionEvent.ACTION_UP:
         // remove previous message if any.
            mLongPressHandler.removeCallbacksAndMessages(null);
            break;

        case MotionEvent.ACTION_CANCEL:
         // remove previous message if any.
            mLongPressHandler.removeCallbacksAndMessages(null);
            break;

        default:
            break;
        }
        return true;
    }

    /**
     * The drag payload holds the source position as text, with a label of the form Position=n, for
     * the drop target to read back.
     */
    private void performViewLongPressed(View view, int x, int y) {
        final ViewRef viewRef = (ViewRef) view.getTag();
        Point point = new Point();
        point.set(x, y);

        String position = "Position=" + viewRef.position;
        String item = "" + viewRef.position;
        ClipData cd = ClipData.newPlainText(position, item);
        hildViewList.clear();
        mDragPositionList.clear();
        isDrapPage = false;
        
        // A TextView source, such as the group name label, drags the whole group: items from this
        // position to the group's last item go into PageDragBuilder, and each of their cells on
        // screen is hidden and recorded. Cells off screen are not recorded.
        if (view instanceof TextView) {
            ArrayList<PageGroupItem> listPageGroupItem = new ArrayList<PageGroupItem>();
            for (int i = viewRef.position; i < PageArrayAdapter.this.getCount(); i++) {
                PageGroupItem pg = PageArrayAdapter.this.getItem(i);
                listPageGroupItem.add(pg);
                if (pg.isLastItem()) {
                    break;
                }
            }
            view.startDrag(cd, new PageDragBuilder(view, point, listPageGroupItem, mIconWidth, mIconHeight, mLruCache), null, 0);
            
            mCurrentDragView = view;
            mCurrentDragPosition = viewRef.position;
            
            int firstPosition = mGridView.getFirstVisiblePosition();
            hideIcon(view);
            
            for (int i = viewRef.position; i < viewRef.position + listPageGroupItem.size(); i++) {
                View mView = mGridView.getChildAt(i - firstPosition);
                if (mView != null) {
                    ViewRef refI = (ViewRef) mView.getTag();
                    if (refI != null) {
                        refI.dragView.setVisibility(View.INVISIBLE);
                        hildViewList.put(i, mView);
                        mDragPositionList.add(i);
                    }
                }
            }          
            
            isDrapPage = true;
            
            return;
        }

        // Any other source drags only this page with a single-card shadow and hides just its card.
        view.startDrag(cd, new ItemDragBuilder(view, point), null, 0);
        mCurrentDragView = view;
        mCurrentDragPosition = viewRef.position;
        hideIcon(view);
        isDrapPage = false;
    }

    /**
     * For setting add page indicator icon.
     */
    public void showAddPageIndicator() {
        // Flips the flag on each call; cells pick up the change only when they are next bound.
        mShowAddPage = !mShowAddPage;
    }
    
    /**
     * For setting add page indicator onClick callback.
     */
    @Override
    public void onClick(View v) {
        // The add-page button shares the cell's ViewRef, so the callback receives the cell's
        // current position.
        ViewRef tag = (ViewRef) v.getTag();
        mCallbacks.addPage(tag.position);
    }

    /**
     * After a group drag, the hidden rows are shown again and the map is cleared. After an item
     * drag, the card is shown. In both cases the drag position is reset to -1.
     */
    public void onDragFinished() {
        // The group-drag branch restores every hidden cell and resets the position; the
        // single-page branch goes through showIcon and also clears the current drag view.
        if (mCurrentDragView instanceof TextView) {
        	
            ViewRef viewRef = (ViewRef) mCurrentDragView.getTag();
            ArrayList<StoryContentManager.ComponentModel> listComponent =
                    new ArrayList<StoryContentManager.ComponentModel>();
            for (int i = viewRef.position; i < PageArrayAdapter.this.getCount(); i++) {
                PageGroupItem pg = PageArrayAdapter.this.getItem(i);
                listComponent.add(pg.getComponentModel());
                if (pg.isLastItem()) {
                    break;
                }
            }
            
            Collection<View> c = hildViewList.values();
            Iterator<View> itr = c.iterator();
            while (itr.hasNext()) {
                View mView = itr.next();
                ViewRef refI = (ViewRef) mView.getTag();
                refI.dragView.setVisibility(View.VISIBLE);
            }
            hildViewList.clear();
            isDrapPage = false;
            
            mCurrentDragPosition = -1;
            return;
        }

        showIcon(mCurrentDragView);
        mCurrentDragPosition = -1;
        mCurrentDragView = null;
    }
    
    public int getCurrentDragPosition() {
        return mCurrentDragPosition;
    }
    
    public boolean isDrapPage() {
        return isDrapPage;
    }
    
    public ArrayList<Integer> getPageDragPosition() {
        return mDragPositionList;
    }
    
    //Get the memo can be inserted in which position 
    public int getToMovePosition(int position) {
        int mPosition = -1;
        for (int i = position; i < PageArrayAdapter.this.getCount(); i++) {
            PageGroupItem mPGI = PageArrayAdapter.this.getItem(i);
            if (mPGI.isLastItem()) {
                mPosition = i;
                if (i != PageArrayAdapter.this.getCount() - 1) {
                    mPosition = i + 1;
                }
                break;
            }
        }
        return mPosition;
    }
    
    //Get the memo can be insert or not
    public boolean isDragPageCanBePlaced(View view) {
        if (view != null) {
        final ViewRef viewRef = (ViewRef) view.getTag();

        PageGroupItem mPageGroupItem = PageArrayAdapter.this.getItem(viewRef.position);
        // Requires a drag in progress, since the dragged item is fetched with
        // mCurrentDragPosition.
        PageGroupItem mDragPageGroupItem = PageArrayAdapter.this.getItem(mCurrentDragPosition);
        if (mPageGroupItem != null && mDragPageGroupItem != null) {
            if (mPageGroupItem.getGroup().getGroupName() != null && mDragPageGroupItem.getGroup().getGroupName() != null) {
                int mCurrentPageNum = Integer.valueOf(mPageGroupItem.getGroup().getGroupName());
                int mDragPageNum = Integer.valueOf(mDragPageGroupItem.getGroup().getGroupName());
                if (mCurrentPageNum - mDragPageNum != 0 &&
                        mCurrentPageNum + 1 - mDragPageNum != 0) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return true;
        }
        
        return false;
    }

    /**
     * Reordering within the dragged page's own group is always allowed; moving into another group
     * is allowed only while that group is below the maximum size. For example, with a maximum of
     * 4, a target group of size 3 accepts and one of size 4 rejects.
     */
    public boolean isAcceppt(View to) {
        ViewRef to_ref = (ViewRef) to.getTag();
        PageGroupItem from_pgi = getItem(mCurrentDragPosition);
        PageGroupItem to_pgi = getItem(to_ref.position);
        
        if (from_pgi.getGroup() == to_pgi.getGroup()) {
            return true;
        } else {
            if (to_pgi.getGroup().size() < mMaximumGroupSize) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onSetImageBitmap(ImageView image, Bitmap bitmap, boolean isFromCache) {
        // Only freshly decoded bitmaps fade in; cached ones appear at once, so recycled cells do
        // not flicker while scrolling.
        if (!isFromCache) {
            Animation animation = AnimationUtils.loadAnimation(image.getContext(), android.R.anim.fade_in);
            animation.setAnimationListener(new AnimHelper(image));
            image.startAnimation(animation);
        }
    }

    /**
     * Holder kept as the tag of each cell and of its touchable children; position is rewritten on
     * every bind.
     */
    private static class ViewRef {
        View dragView;
        ImageView defaultIcon;
        ImageView icon;
        TextView text;
        View pageDesc;
        TextView groupName;
        View groupIndicator;
        View addPageIndicator;
        View leftInsertIndicator;
        View rightInsertIndicator;
        int position;
    }

    /**
     * Holds a direct reference to the adapter, so pending long-press messages keep it alive until
     * they run or are removed.
     */
    private static class LongPressHandler extends Handler {
        PageArrayAdapter mAdapter;

        public LongPressHandler(PageArrayAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the handler's looper after the 200 ms delay, unpacking the view and touch
            // point packed in onTouch.
            mAdapter.performViewLongPressed((View) msg.obj, msg.arg1, msg.arg2);
        }
    }

    /**
     * Host-side operations; addPage is invoked with the position of the tapped add-page button.
     */
    public interface ViewOperationCallbacks {
        public void move(int start, int end, GroupSet.Position pos);

        public void addPage(int pos);
    }

    /**
     * Clears the finished fade-in from its view, so a later bind does not find a spent animation
     * still attached.
     */
    private static class AnimHelper implements Animation.AnimationListener {
        private final View mView;

        private AnimHelper(View view) {
            mView = view;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mView.setAnimation(null);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

}
