package com.teltario.story.storyeditor;

import android.graphics.PointF;

/**
 * Wrapper for BlkDesc. This is intended for hiding the different types of BlkDesc, so that callers will not need to know
 * what type the BlkDesc it's using when it's getting a field.
 */
public class BlkDescWrapper {
    private final BlockBaseManager.BlkDesc mBlkDesc;

    private BlkDescWrapper() {
        mBlkDesc = null;
    }

    /**
     * We just save this BlkDesc and will access it when caller is asking.
     */
    public BlkDescWrapper(BlockBaseManager.BlkDesc blkDesc) {
        mBlkDesc = blkDesc;
    }

    /**
     * Only valid for text blocks. Any other descriptor type throws ClassCastException.
     */
    public int getGravity() {
        return ((BlockBaseManager.BlkTxtDesc)mBlkDesc).gravity;
    }

    public String getTextDescription() {
        return ((BlockBaseManager.BlkTxtDesc)mBlkDesc).description;
    }

    /**
     * Only valid for BlkMapDesc descriptors. A text block throws ClassCastException here.
     */
    public String getImagePath() {
        return ((BlockBaseManager.BlkMapDesc)mBlkDesc).imgPath;
    }

    public String getImagePathOrNull() {
        // Text blocks give null instead of hitting the BlkMapDesc cast in getImagePath().
        return (BlockBaseManager.BlockType.TYPE_TXT.equals(mBlkDesc.blockType)) ? null : getImagePath();
    }

    public long getImageId() {
        return ((BlockBaseManager.BlkMapDesc) mBlkDesc).imageId;
    }

    public float getScaleRatio() {
        // Non-image blocks get Float.MIN_NORMAL, the smallest positive normal float, instead of a
        // real ratio.
        return (mBlkDesc instanceof BlockBaseManager.BlkImgDesc) ? ((BlockBaseManager.BlkImgDesc) mBlkDesc).scaleRatio : Float.MIN_NORMAL;
    }

    public PointF getRelativePos() {
        return ((BlockBaseManager.BlkMapDesc) mBlkDesc).relativePos;
    }

    public String getComponentModelInfo() {
        final ComponentInfoHelper compHelper = new ComponentInfoHelper()
                .setPosX(mBlkDesc.startPt.x)
                .setPosY(mBlkDesc.startPt.y);

        // Text and gravity are added only for text blocks, because those getters cast to
        // BlkTxtDesc.
        if (mBlkDesc.blockType == BlockBaseManager.BlockType.TYPE_TXT) {
            compHelper.setText(getTextDescription(), getGravity());
        }
        return compHelper.getInfo();
    }
}
