/*
 * Backs the story grid with two kinds of cells. A position equal to the mPosition of an item in a
 * private copy of the list becomes a header cell showing the add-story frame; any other position
 * becomes a page cell with a cover, a name, a page count and an info icon. Page cells also run
 * animations: a slide-in for the first page while the static sIsInitial is set, translations after
 * notifyDeleteDataChanged while the StoryListHelper singleton reports a delete, and a one-shot
 * zoom after notifyAnimEnabled. Each notify method stores its positions before calling
 * notifyDataSetChanged, so getView sees them during the rebind. getPixelFromIndex turns a grid
 * index into pixel coordinates from dimension resources for these translations.
 */
package com.teltario.story.storylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.story.GlobalParameters;
import com.teltario.story.R;
import com.teltario.story.cache.BitmapWorkerTask;
import com.teltario.story.ui.StoryListActivity;

import java.util.ArrayList;
import java.util.List;

public class StoryListFragmentAdapter extends ArrayAdapter<StoryItem> implements BitmapWorkerTask.Callbacks {

    private static final String TAG = "StoryListFragmentAdapter";

    public static final boolean DEBUG = false;

    public static final int TYPE_PAGE = 0;
    public static final int TYPE_HEADER = 1;
    /**
     * Static and shared by every instance; it is cleared once the page cell at position mPageItems
     * - 1 is bound, and stays set if the grid never reaches that position.
     */
    public static boolean sIsInitial = true;
    /**
     * getViewTypeCount returns this array's length, so both type constants must stay below it.
     */
    public final static int[] TYPES = new int[]{
        TYPE_PAGE,
        TYPE_HEADER
    };
    public final static String ASC_MOVE = "ascend_direction";
    public final static String DESC_MOVE = "descend_direction";

    private Context mContext;
    private GridView mGridView;
    private LayoutInflater mInflater;
    private LruCache<Long, Bitmap> mMemoryCache;
    private StoryList.OnStoryClickListener mOnStoryClickListener;
    private StoryList.OnStoryListItemHoverListener mOnHoverListener;

    /**
     * The list given to the constructor, which is the same object handed to the ArrayAdapter super
     * class.
     */
    private List<StoryItem> mOriginalStoryItems;
    /**
     * A copy taken by initItems; getItem, getItemId and getItemViewType scan it, so items added to
     * the original list later are not seen.
     */
    private List<StoryItem> mStoryItems;

    /**
     * Set by notifyRenameDataChanged and read by getRenameDirection.
     */
    private int mRenameFrom, mRenameTo;  //for renaming
    /**
     * The delete translation runs for positions from mDeletePosition up to, but not including,
     * mDeleteAnimPosition.
     */
    private int mDeletePosition, mDeleteAnimPosition; //for deleting
    /**
     * mPageItem and the mColumn fields are overwritten on every page bind and are meaningful only
     * within that getView call.
     */
    private StoryItem mPageItem;
    /**
     * Nothing in this class assigns it, so it stays 0 and every delay from getDurationOffset is 0.
     */
    private int mOffset = 0;
    /**
     * -1 means no zoom is pending; otherwise it holds the position that zooms in on its next bind.
     */
    private int mCreateNewAnimPosition = -1; //for create new animation

    private long mColumnImageId;
    private String mColumnName = "";
    private String mColumnPages = "";
    private int mColumnOrient;

    /**
     * Pixel target size for cover loads, truncated from getDimension.
     */
    private int mWidth, mHeight;
    private Bitmap[] mDefaultBitmap;
    private StoryListHelper mStoryListHelper;
    /**
     * Number of grid cells on a page; it bounds the initial animation and clamps indexes in
     * getPixelFromIndex.
     */
    private int mPageItems;
    /**
     * Picks the direction used by getRenameDirection and setStoryTransAnimation; true by default.
     */
    private boolean mIsBackward = true; //renaming checking

    public StoryListFragmentAdapter(Context context, int resource,
            List<StoryItem> objects, LruCache<Long, Bitmap> cache, GridView gridview) {
        super(context, resource, objects);

        mGridView = gridview;
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mMemoryCache = cache;

        mWidth = (int) mContext.getResources().getDimension(R.dimen.story_list_item_image_width);
        mHeight = (int) mContext.getResources().getDimension(R.dimen.story_list_item_height);
        mDefaultBitmap = new Bitmap[]{
            BitmapFactory.decodeResource(context.getResources(), R.drawable.story_list_default),
            BitmapFactory.decodeResource(context.getResources(), R.drawable.story_list_broken_default)
        };

        mStoryListHelper = StoryListHelper.getInstance(mContext);

        //get the number of grid items
        mPageItems = getInteger(R.integer.story_list_other_page_items);

        // This must come before initItems, which copies mOriginalStoryItems.
        setStoryItems(objects);
        initItems();
    }

    private void setStoryItems(List<StoryItem> objects) {

        // A null list becomes an empty one, so initItems can loop over it without a check.
        mOriginalStoryItems = objects == null ? new ArrayList<StoryItem>() : objects;
    }

    private void initItems() {

        // The copy is built once, here, because the constructor is the only caller.
        if (mStoryItems == null) {
            mStoryItems = new ArrayList<StoryItem>();
        } else {
            mStoryItems.clear();
        }

        if (mOriginalStoryItems != null) {
            for (StoryItem item : mOriginalStoryItems) {
               	mStoryItems.add(item);
            }
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Chooses the cell kind; header positions come from the scan in getItemViewType.
        int type = getItemViewType(position);
        View v;
        switch (type) {
            case TYPE_HEADER: {

                StoryItem item = getItem(position);

                v = convertView;
                // With two view types the grid only hands back a convertView inflated for the same
                // type.
                if (v == null) {
                    v = newStoryItemView(mContext, item, parent);
                }

                bindStoryItemView(v, mContext, item);

                /* Initial Animation */
                if (sIsInitial) {
                    setStorytransAnimation(v, position);
                }

                break;
            }
            case TYPE_PAGE: {
                ViewRef viewRef;
                ImageView imageLayout = null;
                ImageView image = null;
                ImageView info = null;
                TextView text = null;
                TextView pageText = null;
                LinearLayout textLayout = null;
                v = convertView;

                // A fresh page cell caches its children in a ViewRef so recycled cells can skip
                // findViewById.
                if (v == null) {

                    v = mInflater.inflate(R.layout.story_list_item, parent, false);
                    imageLayout = (ImageView) v.findViewById(R.id.image_layout);
                    image = (ImageView) v.findViewById(android.R.id.icon);
                    info = (ImageView) v.findViewById(android.R.id.icon1);
                    text = (TextView) v.findViewById(android.R.id.text1);
                    textLayout = (LinearLayout) v.findViewById(R.id.textLayout);
                    pageText = (TextView) v.findViewById(R.id.page_text1);
                    viewRef = new ViewRef();
                    viewRef.image = image;
                    viewRef.infoImage = info;
                    viewRef.text = text;
                    viewRef.pageText = pageText;
                    viewRef.textLayout = textLayout;
                    viewRef.imageLayout = imageLayout;
                    v.setTag(viewRef);

                }

                Object tag = v.getTag();
                if (tag != null) {

                    viewRef = (ViewRef) tag;

                    image = viewRef.image;
                    info = viewRef.infoImage;
                    text = viewRef.text;
                    pageText = viewRef.pageText;
                    textLayout = viewRef.textLayout;
                    imageLayout = viewRef.imageLayout;

                }

                /*
                 *  Frame drawn above the cover image.
                 */
                imageLayout.setImageResource(R.drawable.story_list_album_frame);
                imageLayout.bringToFront();
                info.bringToFront();

                // On 1.5 density screens with a smallest width of at most 360 dp, the info icon is
                // replaced by a phone-specific image.
                if (StoryListActivity.sMetrics.density == 1.5f && StoryListActivity.sSwDpValue <= 360) {
                    info.setImageResource(R.drawable.info_icon_hdpi_phone);
                }

                mPageItem = getItem(position);
                mColumnImageId = mPageItem.getItemId();
                mColumnName = mPageItem.getItemName();
                mColumnPages = mPageItem.getItemPages();
                mColumnOrient = mPageItem.getItemCoverOrientation();
                final BitmapWorkerTask.SizeType sizeType =
                        mPageItem.getItemCoverMatrix() == null ? BitmapWorkerTask.SizeType.CROP_EXICTLY
                        : BitmapWorkerTask.SizeType.MINIMUM_SIZE;

                // The position tag lets onSetImageBitmap find the item when the bitmap arrives.
                image.setTag(Integer.valueOf(position));
                // Resets any MATRIX scale type left on a recycled cell by an earlier callback.
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);

                BitmapWorkerTask.loadBitmap(mColumnImageId, mPageItem.getItemCover(),
                        mColumnOrient, image, sizeType, mWidth, mHeight, this, mDefaultBitmap, mMemoryCache, true);

                text.setText(mColumnName);

                // parseInt throws on a non-numeric page string; for example, "1" picks the
                // single-page text and "3" gives "3 " plus the plural text.
                final int resId =
                        Integer.parseInt(mColumnPages) > 1 ? R.string.story_list_item_pages_desc
                        : R.string.story_list_item_single_page_desc;
                pageText.setText(mColumnPages + " " + mContext.getResources().getText(resId));

                // The info icon and its position go to the listener on every bind, including
                // rebinds of the same position.
                if (mOnStoryClickListener != null) {
                    mOnStoryClickListener.OnStoryInfoClick(info, position);
                }

                // The last bound is the first visible position plus the item count; the result is
                // multiplied by mOffset.
                long duration = getDurationOffset(mGridView.getFirstVisiblePosition(),
                        (mGridView.getFirstVisiblePosition() + getCount()), position);

                // Position 0 is skipped; with mPageItems of 12, positions 1 to 11 slide in, and
                // binding 11 clears the flag.
                if (sIsInitial) {
                    if (position > 0 && position < mPageItems) {
                        setStorytransAnimation(v, position);
                        if (position == mPageItems - 1) {
                            sIsInitial = false;
                        }
                    }
                }
                // The helper flag is cleared only when the grid holds fewer than a page of items
                // and the last animated position is bound; otherwise it stays set for later binds.
                if (mStoryListHelper.isDeleteChanged()) {
                    if (position >= mDeletePosition) {
                        if (position < mDeleteAnimPosition) {
                            setStoryTransAnimation(v, position, duration);
                            int mGridItems = getInteger(R.integer.story_list_other_page_items);
                            if (getCount() < mGridItems && position == mDeleteAnimPosition - 1) {
                                mStoryListHelper.setDeleteChanged(false);
                            }

                        }
                    }
                }
                // One-shot: the position and the helper's pending item are cleared before the zoom
                // starts, so later rebinds do not repeat it.
                if (position == mCreateNewAnimPosition) {
                    mCreateNewAnimPosition = -1;
                    mStoryListHelper.setNewItemAnimate(null);
                    final Animation zoomIn = AnimationUtils.loadAnimation(mContext, R.anim.anim_zoom_in);
                    v.startAnimation(zoomIn);
                }

                // A keyed tag holds the position without replacing the ViewRef tag; the view id is
                // set to the position as well.
                v.setTag(R.string.airview_photo_picker_folderlist_position_key, position);
                v.setId(position);
                v.setOnHoverListener(new View.OnHoverListener() {

                    @Override
                    public boolean onHover(View v, MotionEvent event) {
                        // Returning false while airview is off leaves the hover event unconsumed.
                        if (!GlobalParameters.airview_enabled) {
                            return false;
                        } else {
                            if (mOnHoverListener != null) {
                                mOnHoverListener.OnHover(v, event);
                            }
                            return true;
                        }
                    }

                });

                break;
            }
            default: {
                v = super.getView(position, convertView, parent);
            }
        }

        return v;
    }

    /**
     * The parameter shadows the field, so this. is needed for the assignment.
     */
    public void notifyDeleteDataChanged(int mDeletePosition, int currentDeleteMove) {
        //Items deleted.
        this.mDeletePosition = mDeletePosition;
        this.mDeleteAnimPosition = currentDeleteMove;
        super.notifyDataSetChanged();
    }

    public void notifyRenameDataChanged(boolean renameDirection,
            int renameFrom, int renameTo) {
        mIsBackward = renameDirection;
        mRenameFrom = renameFrom;
        mRenameTo = renameTo;
        super.notifyDataSetChanged();
    }

    public void notifyAnimEnabled(int position) {
        mCreateNewAnimPosition = position;
        super.notifyDataSetChanged();
    }

    /**
     * Tells whether an index lies in the renamed range. When backward, the range is from inclusive
     * to to exclusive; otherwise it is to exclusive to from inclusive. For example, backward from
     * 2 to 5 gives true for 2, 3 and 4.
     */
    public boolean getRenameDirection(int index) {
        if (mIsBackward == false) {
            if (index <= mRenameFrom && index > mRenameTo) {
                return true;
            } else {
                return false;
            }
        } else {
            if (index >= mRenameFrom && index < mRenameTo) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * pos + 1 < pos holds only when pos + 1 overflows; otherwise row is 1 when pos + 1 is at most
     * last. For example, first 0, last 12 and pos 3 give min(4, 12) - 3 = 1.
     */
    private long getDurationOffset(int first, int last, int pos) {
        final int row;
        if (pos + 1 < pos) {
            row = pos - Math.max((pos + 1), first);
        } else {
            row = Math.min((pos + 1), last) - pos;
        }
        return mOffset * row;
    }

    /**
     * The start delay grows with the square of the position, for example 90 ms at position 3 and
     * 1210 ms at 11; the linear interpolator replaces the resource's own.
     */
    public void setStorytransAnimation(View v, int pos) {
        long duration = 10 * pos * pos;
        final Animation anim = AnimationUtils.loadAnimation(mContext,
                R.anim.anim_slide_in_right);
        anim.setInterpolator(new LinearInterpolator());
        anim.setStartOffset(duration);
        v.startAnimation(anim);
    }

    /**
     * Moves a cell from the slot of its old index to the slot of its new one, relative to its own
     * top-left corner plus the margins. Backward, the old index is pos + 1; forward, it is pos -
     * 1. Either way the new index is pos. Fill-after keeps the cell at its end point once the 150
     * ms run finishes.
     */
    public void setStoryTransAnimation(View v, int pos, long duration) {

        int oldLocationIndex;
        int newLocationIndex;
        if (mIsBackward == true) {
            oldLocationIndex = pos + 1;
            newLocationIndex = oldLocationIndex - 1;
        } else {
            oldLocationIndex = pos - 1;
            newLocationIndex = pos;
        }
        Log.d(TAG, "setStoryTransAnimation @ oldPos: " + oldLocationIndex);
        Log.d(TAG, "setStoryTransAnimation @ newPos: " + newLocationIndex);
        Point oldLocation = getPixelFromIndex(oldLocationIndex);
        Point newLocation = getPixelFromIndex(newLocationIndex);
        int viewLeft = v.getLeft() + getResDimension(R.dimen.story_list_horizontal_margin);
        int viewTop = v.getTop() + getResDimension(R.dimen.story_list_vertical_margin);
        Point oldLocationTrans = new Point(oldLocation.x - viewLeft,
                oldLocation.y - viewTop);
        Point newLocationTrans = new Point(newLocation.x - viewLeft,
                newLocation.y - viewTop);
        TranslateAnimation anim = new TranslateAnimation(
				Animation.ABSOLUTE, oldLocationTrans.x,
                Animation.ABSOLUTE, newLocationTrans.x,
                Animation.ABSOLUTE, oldLocationTrans.y,
                Animation.ABSOLUTE, newLocationTrans.y);
        anim.setDuration(150);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        anim.setStartOffset(duration);

        v.startAnimation(anim);
    }

    /**
     * Clamps the index to mPageItems - 1 and splits it into a column and a row. For example, with
     * 3 columns and index 7: col 1 and row 2, giving x = h_margin + (width + h_spacing) and y =
     * v_margin + 2 * (height + v_spacing). An index past the page uses the last slot shifted right
     * by one item width.
     */
    public Point getPixelFromIndex(int index) {
        final int numberOfcolumns = getInteger(R.integer.story_list_number_column);

        int col;
        int d;
        if (index < mPageItems) {
            d = index;
        } else {
            d = mPageItems - 1;
        }
        col = d % numberOfcolumns;
        final int row = d / numberOfcolumns;

        int h_margin = getResDimension(R.dimen.story_list_horizontal_margin);
        int v_margin = getResDimension(R.dimen.story_list_vertical_margin);
        int h_spacing = getResDimension(R.dimen.story_list_horizontal_spacing);
        int v_spacing = getResDimension(R.dimen.story_list_vertical_spacing);
        int width = getResDimension(R.dimen.story_list_item_width);
        int height = getResDimension(R.dimen.story_list_item_height);

        final int x, y;
        if (index < mPageItems) {

            x = h_margin + col * (width + h_spacing);
            y = v_margin + row * (height + v_spacing);
        } else {
            x = h_margin + col * (width + h_spacing) + width;
            y = v_margin + row * (height + v_spacing);
        }
        return new Point(x, y);
    }

    /**
     * Same computation, but the caller's row is kept when the index is past the page and replaced
     * by the computed row otherwise.
     */
    public Point getPixelFromIndex(int index, int row) {
        int numberOfcolumns = getInteger(R.integer.story_list_number_column);

        int col;
        int d;
        if (index < mPageItems) {
            d = index;
        } else {
            d = mPageItems - 1;
        }
        col = d % numberOfcolumns;
        if (index < mPageItems) {
            row = d / numberOfcolumns;
        }

        int h_margin = getResDimension(R.dimen.story_list_horizontal_margin);
        int v_margin = getResDimension(R.dimen.story_list_vertical_margin);
        int h_spacing = getResDimension(R.dimen.story_list_horizontal_spacing);
        int v_spacing = getResDimension(R.dimen.story_list_vertical_spacing);
        int width = getResDimension(R.dimen.story_list_item_width);
        int height = getResDimension(R.dimen.story_list_item_height);

        int x, y;
        if (index < mPageItems) {

            x = h_margin + col * (width + h_spacing);
            y = v_margin + row * (height + v_spacing);
        } else {
            x = h_margin + col * (width + h_spacing) + width;
            y = v_margin + row * (height + v_spacing);
        }
        return new Point(x, y);
    }

    private int getInteger(int id) {
        return mContext.getResources().getInteger(id);
    }

    /**
     * getDimensionPixelSize returns whole pixels, rounding the resource value.
     */
    private int getResDimension(int id) {
        return mContext.getResources().getDimensionPixelSize(id);
    }

    /**
     * Header cells have no holder, so their children are looked up on each bind.
     */
    private void bindStoryItemView(View convertView, Context context, StoryItem item) {

        ImageView imageLayout = (ImageView) convertView.findViewById(R.id.image_layout);
        ImageView info = (ImageView) convertView.findViewById(android.R.id.icon1);
        TextView previewText = (TextView) convertView.findViewById(android.R.id.text1);
        TextView headerTitle = (TextView) convertView.findViewById(android.R.id.text2);
        LinearLayout textLayout = (LinearLayout) convertView.findViewById(R.id.textLayout);

        /*
         * Header item: shows the add-story frame and its title only.
         */
        imageLayout.setImageResource(R.drawable.story_list_add_story);
        info.setVisibility(View.GONE);
        previewText.setVisibility(View.GONE);
        headerTitle.setVisibility(View.VISIBLE);
        headerTitle.setText(item.mName);
        textLayout.setVisibility(View.GONE);
    }

    private View newStoryItemView(Context context, StoryItem item, ViewGroup parent) {
        final View v = mInflater.inflate(R.layout.story_list_item, parent, false);
        return v;
    }

    /**
     * Scans the copy for an item whose mPosition equals the position, stopping at the first larger
     * one, which relies on the list being sorted by mPosition. Page positions fall through to the
     * super class list at the same index.
     */
    @Override
    public StoryItem getItem(int position) {
        int skiped = 0;
        for (StoryItem i : mStoryItems) {
            if (i.mPosition > position) {
                break;
            } else if (i.mPosition == position) {
                return i;
            }
            skiped++;
        }
        //FIXME: should fix position to get pos that dont include header
        return super.getItem(position);
    }

    /**
     * The fallback subtracts the count of items scanned before the stop. For example, with items
     * at mPosition 0 and 3, position 5 gives skiped 2 and asks the super class for index 3.
     */
    @Override
    public long getItemId(int position) {
        int skiped = 0;
        for (StoryItem i : mStoryItems) {
            if (i.mPosition > position) {
                break;
            } else if (i.mPosition == position) {
                return i.mId;
            }
            skiped++;
        }
        return super.getItemId(position - skiped);
    }

    /**
     * Scans the whole copy without an early stop; any item whose mPosition matches makes the
     * position a header.
     */
    @Override
    public int getItemViewType(int position) {
        for (StoryItem i : mStoryItems) {
            if (i.mPosition == position) {
                return TYPE_HEADER;
            }
        }
        return TYPE_PAGE;
    }

    @Override
    public int getViewTypeCount() {
        return TYPES.length;
    }

    public void setOnStoryClickListener(StoryList.OnStoryClickListener l) {
        mOnStoryClickListener = l;
    }

    public void setOnStoryListItemHoverListener(StoryList.OnStoryListItemHoverListener l) {
        mOnHoverListener = l;
    }

    /**
     * Positions outside the current count are ignored; the item's stored matrix is applied as is,
     * without scaling.
     */
    @Override
    public void onSetImageBitmap(ImageView image, Bitmap bitmap, boolean isFromCache) {
        final int pos = (Integer) image.getTag();
        if (pos >= 0 && pos < getCount()) {
            StoryItem item = getItem(pos);
            Matrix m = item.getItemCoverMatrix();
            if (m != null) {
                image.setScaleType(ImageView.ScaleType.MATRIX);
                image.setImageMatrix(m);
            }
        }
    }

    /**
     * Evicts every entry from the cache passed to the constructor, which may be shared with other
     * users.
     */
    public void resetImageCache() {
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
        }
    }

    private class ViewRef {

        protected ImageView image;
        protected ImageView infoImage;
        protected ImageView imageLayout;
        protected TextView text;
        protected TextView pageText;
        protected LinearLayout textLayout;
    }
}
