/*
 * Holds one parsed layout template. It has a header with the template id, overall size, screen
 * size and the follow-up template ids for adding or removing a block, plus one array that mixes
 * content blocks and gap entries. setBlocksCount must run before addBlock, which fills that array
 * in arrival order and tracks how far the blocks extend. setBlockType and the methods built on it
 * swap descriptors for other types while keeping position and size. The saved-layout flag changes
 * how blocks are counted.
 */
package com.teltario.story.storyeditor;

import android.graphics.Point;

import com.teltario.story.storyeditor.BlockBaseManager.BlkDesc;
import com.teltario.story.storyeditor.BlockBaseManager.BlkImgDesc;
import com.teltario.story.storyeditor.BlockBaseManager.BlkMapDesc;
import com.teltario.story.storyeditor.BlockBaseManager.BlkTxtDesc;
import com.teltario.story.storyeditor.BlockBaseManager.BlockType;
import com.teltario.story.util.Log;

import java.util.ArrayList;

public class LayoutTemplateDesc {
    private static final String TAG = "LayoutTemplateDesc";
    private TemplateHeaderInfo  mHeaderInfo = new TemplateHeaderInfo();
    private BlkDesc[]           mBlocks = null;
    private BlkDesc[]           mBlocksPixelUnit = null;
    /**
     * These are separate counters for content blocks and gaps. Their sum is the next free array
     * slot, and each counter indexes its own view-id table in addBlock.
     */
    private int                 curBlkIdx = 0;
    private int                 curGapIdx = 0;
    private boolean             mIsSavedLayout = false;
    /**
     * Largest endX and endY over the non-gap blocks added so far; it stays null until the first
     * such block arrives.
     */
    private Point               mLayoutSize = null;

    public static final class TemplateHeaderInfo {
        private int mTemplateId;
        private Point   mSize;
        private Point   mScreenSize;

        protected int   mTemplateAfterAdd = 0;
        protected int[] mTemplateAfterRemove = null;

        /**
         * True only when the after-add id is still 0 and no after-remove list was set.
         */
        public boolean isSavedLayoutFile() {
            return (mTemplateAfterAdd == 0) && (mTemplateAfterRemove == null);
        }
    }

    protected void setTemplateId(int id) {
        mHeaderInfo.mTemplateId = id;
    }

    protected void setTemplateIdAfterAdd(int id) {
        mHeaderInfo.mTemplateAfterAdd = id;
    }

    protected void setTemplateIdAfterRemove(int[] ids) {
        // Copies the ids one by one, so later changes to the caller's array do not reach the
        // header; ids must not be null.
        mHeaderInfo.mTemplateAfterRemove = new int[ids.length];
        for (int i = 0; i < ids.length; ++i) {
            mHeaderInfo.mTemplateAfterRemove[i] = ids[i];
        }
    }

    protected int getTempalteId() {
        return mHeaderInfo.mTemplateId;
    }

    protected BlkDesc[] getBlocks() {
        return mBlocks;
    }

    protected BlkDesc getBlock(int idx) {
        return mBlocks[idx];
    }

    protected int getBlocksCount() {
        int count = 0;
        // Saved layouts skip gaps, while other templates count every slot: three blocks and two
        // gaps give 3 in the first case and 5 in the second.
        if (mIsSavedLayout) {
            for (BlkDesc blk : mBlocks) {
                if (!blk.blockType.equals(BlockType.TYPE_GAP)) {
                    ++count;
                }
            }
        } else {
            count = mBlocks.length;
        }
        return count;
    }

    protected Point getTemplateSize() {
        return mHeaderInfo.mSize;
    }

    protected Point getLayoutSizeInPixel() {
        return mLayoutSize;
    }

    protected int getTemplateIdAfterAdd() {
        return mHeaderInfo.mTemplateAfterAdd;
    }

    protected int getTemplateIdAfterRemove(int blockOrder) {
        // Returns 0 when there is no list or blockOrder is past its end; with the list {201,202},
        // order 1 gives 202 and order 2 gives 0.
        return (mHeaderInfo.mTemplateAfterRemove == null || blockOrder >= mHeaderInfo.mTemplateAfterRemove.length) ? 0 : mHeaderInfo.mTemplateAfterRemove[blockOrder];
    }

    protected void setBlocksCount(int count) {
        // Allocates the shared slot array and resets both counters, so it must come before any
        // addBlock call.
        mBlocks = new BlkDesc[count];
        curBlkIdx = 0;
        curGapIdx = 0;
    }

    protected void setTemplateSize(Point size) {
        mHeaderInfo.mSize = new Point(size);
    }

    protected void setTemplateSize(int sizeX, int sizeY) {
        mHeaderInfo.mSize = new Point(sizeX, sizeY);
    }

    protected void setIsSavedLayout(boolean b) {
        mIsSavedLayout = b;
    }

    protected void addBlock(BlkDesc blkDesc) {
        // Slots fill in arrival order whatever their type, and adding past the count from
        // setBlocksCount overflows the array. For the sequence block, gap, block the slots are 0,
        // 1 and 2; the blocks take blockIds[0] and blockIds[1] and the gap takes gapIds[0].
        mBlocks[curBlkIdx + curGapIdx] = blkDesc;
        if (blkDesc.blockType.equals(BlockType.TYPE_GAP)) {
            mBlocks[curBlkIdx + curGapIdx].viewId = BlockBaseManager.gapIds[curGapIdx];
            ++curGapIdx;
        } else {
            if (mLayoutSize == null) {
                mLayoutSize = new Point(0, 0);
            }
            mLayoutSize.x = Math.max(mLayoutSize.x, blkDesc.endX());
            mLayoutSize.y = Math.max(mLayoutSize.y, blkDesc.endY());
            mBlocks[curBlkIdx + curGapIdx].viewId = BlockBaseManager.blockIds[curBlkIdx];
            ++curBlkIdx;
        }
    }

    protected void setBlockType(int idx, BlockType newBlockType) {
        // An out-of-range index, negative ones included, is redirected to the last slot.
        if (idx < 0 || idx >= mBlocks.length)
            idx = mBlocks.length - 1;
        // The replacement is built from only the old start point, size and the new type, so view
        // id and content fields must be restored by the caller, as setBlockState does.
        mBlocks[idx] = BlockFactory.newBlock(
                mBlocks[idx].startPt.x, mBlocks[idx].startPt.y,
                mBlocks[idx].size.x, mBlocks[idx].size.y, newBlockType);
    }

    /** Restores block types, view ids and content references from previously saved blocks */
    protected void setBlockState(ArrayList<BlkDesc> totalBlks) {
        Log.d(TAG, "[ setBlockState()  BlkCounts: %d  (passIn)%d", mBlocks.length, totalBlks.size());
        // When the two lists differ in length, only the shared prefix is restored.
        int loopCount = Math.min(totalBlks.size(), mBlocks.length);
        for (int idx = 0; idx < loopCount; ++idx) {
            // setting block type is necessary
            BlockType blockType = totalBlks.get(idx).blockType;
            // The type is set first so that the casts on mBlocks[idx] below match the saved
            // block's class.
            setBlockType(idx, blockType);

            BlkDesc blk = totalBlks.get(idx);
            mBlocks[idx].viewId = blk.viewId;
            if (blk instanceof BlkMapDesc) {
                ((BlkMapDesc) mBlocks[idx]).imageId = ((BlkMapDesc) blk).imageId;
                ((BlkMapDesc) mBlocks[idx]).imgPath = ((BlkMapDesc) blk).imgPath;
                // Scale ratio is copied only for image descriptors that also pass the map check
                // above.
                if (blk instanceof BlkImgDesc) {
                    ((BlkImgDesc) mBlocks[idx]).scaleRatio = ((BlkImgDesc) blk).scaleRatio;
                }
            } else if (blk instanceof BlkTxtDesc) {
                ((BlkTxtDesc) mBlocks[idx]).description = ((BlkTxtDesc) blk).description;
                ((BlkTxtDesc) mBlocks[idx]).gravity = ((BlkTxtDesc) blk).gravity;
            }
        }
    }

    protected void setLastBlockType(BlockType newBlockType) {
        setBlockType(mBlocks.length - 1, newBlockType);
    }

    protected boolean isSavedLayoutFile() {
        return mIsSavedLayout;
    }

    protected void setScreenSize(int screenW, int screenH) {
        mHeaderInfo.mScreenSize = new Point(screenW, screenH);
    }

    protected Point getScreenSize() {
        return mHeaderInfo.mScreenSize;
    }

    protected void changeBlocksType(BlkDesc[] curBlksState, BlockType lastBlockType) {
        int count = getBlocksCount();
        Log.d(TAG, "allBlocks len: %d    blksState len: %d", count, curBlksState.length);
        // Saved types are applied by position. Entries past the end of the array fall onto the
        // last slot through setBlockType's clamping, and a non-null lastBlockType then overrides
        // that slot. The count is only logged.
        for (int i = 0; i < curBlksState.length; ++i) {
            setBlockType(i, curBlksState[i].blockType);
        }
        if (lastBlockType != null) {
            setLastBlockType(lastBlockType);
        }
    }

    protected boolean hasBlocksPixelUnit() {
        // True for saved layouts even when no pixel-unit array was ever set.
        return isSavedLayoutFile() || mBlocksPixelUnit != null;
    }
}
