/*
 * Turns drags on a divider view (a gap between blocks inside a FrameLayout) into resizes of the
 * blocks on each side of it. On ACTION_DOWN and ACTION_UP it tells the BlockBaseLayout of each
 * adjacent block that a resize starts or ends. On ACTION_MOVE it takes the raw-pixel offset along
 * the gap's axis since the last event and checks every adjacent block with allowToResize. Only if
 * all of them pass does it apply changeBlockParam to each block, move the gap itself and stretch
 * any adjacent gaps. mPreTouchPt carries the last coordinate between events, so each MOVE depends
 * on an earlier event having recorded it.
 */
package com.teltario.story.storyeditor;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.teltario.story.ui.BlockBaseLayout;

import java.util.ArrayList;

public class OnTouchGapListener implements View.OnTouchListener {
    private static final String TAG = "OnTouchGapListener";
    /**
     * Used as a divisor, not a pixel size: a block must stay larger than one ninth of the frame
     * along the drag axis. For example, a frame width of 900 gives a floor of 100.
     */
    private static final int MIN_BLOCK_SIZE = 9;

    private final BlockBaseManager.GapDesc mGapDesc;
    private final boolean mIsVerticalGap;
    private final int mFrameLayoutWidth;
    private final int mFrameLayoutHeight;
    private final OnEditComponentListener mEditCompListener;
    /**
     * Holds x for vertical gaps and y for horizontal ones, as raw screen pixels, and is refreshed
     * after every handled event; -1 until the first event arrives.
     */
    private int mPreTouchPt = -1;

    public OnTouchGapListener(BlockBaseManager.GapDesc gap, int frameLayoutWidth, int frameLayoutHeight,
            OnEditComponentListener editCompListener) {
        mGapDesc = gap;
        mIsVerticalGap = mGapDesc.isVertical();
        mFrameLayoutWidth = frameLayoutWidth;
        mFrameLayoutHeight = frameLayoutHeight;
        mEditCompListener = editCompListener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Such an event also leaves mPreTouchPt untouched and still returns false.
        if (event.getAction() == MotionEvent.ACTION_UP && event.getEventTime() == 0) {
            // Ignore an ACTION_UP that carries no event time
        } else {
            int iTouchPt;
            // Raw screen coordinates are used because this view is moved by its own margins during
            // the drag, so view-local coordinates would shift under the finger.
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            // Block containers are looked up by id inside this parent, so the gap must sit in the
            // same FrameLayout as the blocks it divides.
            FrameLayout frameLayout = ((FrameLayout) v.getParent());

            Activity activity = (Activity) v.getContext();
            ArrayList<BlockBaseManager.GapDesc> adjacentGaps = mGapDesc.adjacentGaps;
            int adjacentBlkCount = mGapDesc.getAdjacentBlkCount();
            int i;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // step 1. get adjacent blocks before modifying
                    for (i = 0; i < mGapDesc.getAdjacentBlkCount(); i++) {
                        // get underline layout
                        BlockBaseManager.BlkDesc blk = mGapDesc.getAdjacentBlk(i);
                        // Each block is told before any size changes, so it can capture its
                        // starting state.
                        BlockBaseLayout bbl = getBlockBaseLayout(frameLayout, blk.viewId);
                        bbl.onBlockSizeChangeStart(event);
                    }
                }
                    break;
                case MotionEvent.ACTION_UP: {
                    // step 1. get adjacent blocks before modifying
                    for (i = 0; i < mGapDesc.getAdjacentBlkCount(); i++) {
                        // get underline layout
                        BlockBaseManager.BlkDesc blk = mGapDesc.getAdjacentBlk(i);
                        BlockBaseLayout bbl = getBlockBaseLayout(frameLayout, blk.viewId);
                        bbl.onBlockSizeChangeEnd(event);
                    }
                    // The end notification carries zeros for block order and geometry; only the
                    // action value tells the listener that the drag finished.
                    mEditCompListener.onEditComponentSize(event.getAction(), 0, 0, 0, 0, 0);
                }
                    break;
                case MotionEvent.ACTION_MOVE: {
                    // Example: a vertical gap last seen at x=300 and now at x=312 gives diffPt 12,
                    // a move of 12 pixels to the right.
                    if (mIsVerticalGap) {
                        // adjust virtical divide line
                        iTouchPt = x;
                    } else {
                        // adjust horizontal divide line
                        iTouchPt = y;
                    }

                    // step 2. Offset since the previous touch point
                    int diffPt = iTouchPt - mPreTouchPt;

                    // step 3. Check the size of elements on the one side (upper or lower, right of left)
                    // Every adjacent block need to satisfy the condition
                    // If one of these blocks can't be adjusted, the whole
                    // adjust should not take effect
                    boolean bAllow = true;
                    if (adjacentBlkCount > 0) {
                        for (i = 0; i < mGapDesc.getAdjacentBlkCount(); i++) {
                            // get underline layout
                            BlockBaseManager.BlkDesc blk = mGapDesc.getAdjacentBlk(i);
                            getBlockBaseLayout(frameLayout, blk.viewId);
                            View intermLayout = activity.findViewById(blk.viewId);
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) intermLayout
                                    .getLayoutParams();
                            // All blocks are checked before any is changed, so a single block that
                            // would get too small cancels the whole step and no block is left half
                            // resized.
                            if (!allowToResize(layoutParams, blk, diffPt)) {
                                bAllow = false;
                                break;
                            }
                        }
                        // The second pass applies the same diff. Note the argument order: the
                        // block layout gets top before left, while the edit listener gets the
                        // block order and then left before top.
                        if (bAllow) {
                            for (i = 0; i < mGapDesc.getAdjacentBlkCount(); i++) {
                                // get underline layout
                                BlockBaseManager.BlkDesc blk = mGapDesc.getAdjacentBlk(i);
                                BlockBaseLayout bbl = getBlockBaseLayout(frameLayout, blk.viewId);
                                View intermLayout = activity.findViewById(blk.viewId);
                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) intermLayout
                                        .getLayoutParams();
                                changeBlockParam(layoutParams, blk, diffPt);
                                bbl.onBlockSizeChange(layoutParams.width, layoutParams.height,
                                        layoutParams.topMargin, layoutParams.leftMargin, event);
                                mEditCompListener.onEditComponentSize(event.getAction(),
                                        bbl.getBlockOrder(), layoutParams.width,
                                        layoutParams.height, layoutParams.leftMargin,
                                        layoutParams.topMargin);
                            }
                        }
                    }

                    // With no adjacent blocks bAllow stays true, so the gap still moves.
                    if (bAllow) {
                        // modify the gap
                        FrameLayout.LayoutParams frameLayoutParam = (FrameLayout.LayoutParams) v
                                .getLayoutParams();
                        if (mIsVerticalGap) {
                            // moving right/left
                            frameLayoutParam.leftMargin += diffPt;
                        } else {
                            // moving up/down
                            frameLayoutParam.topMargin += diffPt;
                        }

                        // Setting the mutated params back is what makes the gap lay out at its new
                        // margin.
                        v.setLayoutParams(frameLayoutParam);

                        // step 4. Modify adjacent gaps if any
                        if (adjacentGaps != null)
                            for (int j = 0; j < adjacentGaps.size(); j++) {
                                // get underline layout
                                BlockBaseManager.GapDesc gap = adjacentGaps.get(j);
                                View intermLayout = activity.findViewById(gap.viewId);
                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) intermLayout
                                        .getLayoutParams();
                                // Each adjacent gap is treated like a block: depending on which
                                // side of this gap it starts, it is lengthened, or shortened and
                                // shifted, by the same diff.
                                changeBlockParam(layoutParams, gap, diffPt);
                            }
                    }
                }
                    break;
                default:
                    break;
            }

            // record the touch point
            if (mIsVerticalGap) {
                // The point is recorded even when a move was refused. A refused step is therefore
                // dropped rather than added to the next diff.
                mPreTouchPt = x;
            } else {
                mPreTouchPt = y;
            }
        }

        // Returning false reports the event as not consumed.
        return false;
    }

    /**
     * Each block id names a container ViewGroup whose first child must be the BlockBaseLayout, or
     * the cast fails.
     */
    private BlockBaseLayout getBlockBaseLayout(FrameLayout parentView, int viewId) {
        View childView = parentView.findViewById(viewId);
        return (BlockBaseLayout) (((ViewGroup) childView).getChildAt(0));
    }

    private boolean allowToResize(ViewGroup.LayoutParams params, BlockBaseManager.BlkDesc blk, int diffPt) {
        // Check if the direction is up or down for vertical gap, left or right
        // for horizontal gap
        boolean bIsAboveOrLeft;
        if (mIsVerticalGap) {
            // A block starting at or before the gap's start is on the left or upper side and grows
            // with a positive diff. For a vertical gap at x=400 and diff 20, a block at x=0 with
            // width 380 becomes 400 wide, while a block at x=410 with width 300 becomes 280 wide.
            bIsAboveOrLeft = (mGapDesc.startPt.x >= blk.startPt.x);
        } else {
            bIsAboveOrLeft = (mGapDesc.startPt.y >= blk.startPt.y);
        }
        // Check element size
        boolean bRet = true;
        if (mIsVerticalGap) {
            int width2;
            if (bIsAboveOrLeft) {
                width2 = params.width + diffPt;
            } else {
                width2 = params.width - diffPt;
            }
            // The comparison includes equality, so a result exactly equal to the floor is also
            // refused.
            if (width2 <= (mFrameLayoutWidth / MIN_BLOCK_SIZE)) {
                bRet = false;
            }
        } else {
            int height2;
            if (bIsAboveOrLeft) {
                height2 = params.height + diffPt;
            } else {
                height2 = params.height - diffPt;
            }
            if (height2 <= (mFrameLayoutHeight / MIN_BLOCK_SIZE)) {
                bRet = false;
            }
        }
        return bRet;
    }

    private void changeBlockParam(FrameLayout.LayoutParams params, BlockBaseManager.BlkDesc blk, int diffPt) {
        // Check if the direction is up or down for vertical gap, left or right
        // for horizontal gap
        boolean bIsAboveOrLeft;
        if (mIsVerticalGap) {
            // Uses the same side test as allowToResize, so the size that was checked is the size
            // that gets applied.
            bIsAboveOrLeft = (mGapDesc.startPt.x < blk.startPt.x ? false : true);
        } else {
            bIsAboveOrLeft = (mGapDesc.startPt.y < blk.startPt.y ? false : true);
        }

        if (mIsVerticalGap) {
            if (bIsAboveOrLeft) {
                // modify width
                params.width += diffPt;
            } else {
                // modify width and left
                params.width = params.width - diffPt;
                // The right-side block keeps its right edge fixed. Left 410 and width 300 with
                // diff 20 give left 430 and width 280, and the right edge stays at 710.
                params.leftMargin += diffPt;
            }
        } else {
            if (bIsAboveOrLeft) {
                // modify height
                params.height += diffPt;
            } else {
                // modify height and top
                params.height = params.height - diffPt;
                // Same as the vertical case: the lower block's bottom edge stays fixed while its
                // top follows the gap.
                params.topMargin += diffPt;
            }
        }
    }

    /**
     * Callbacks arrive as Start on down, Change on each accepted move, then End on up. This
     * listener passes the block's own new width and height as the first two arguments.
     */
    public interface OnBlockSizeChangeListener {
        public abstract void onBlockSizeChangeStart(MotionEvent motionEvent);

        public abstract void onBlockSizeChange(int frameLayoutWidth, int frameLayoutHeight,
                int topMargin, int leftMargin, MotionEvent motionEvent);

        public abstract void onBlockSizeChangeEnd(MotionEvent motionEvent);
    }
}
