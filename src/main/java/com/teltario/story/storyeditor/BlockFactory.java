/*
 * Builds block descriptors for the editor, choosing the descriptor class from a block type given
 * as an enum or a stored ordinal. Descriptors can be made from plain geometry, copied from another
 * descriptor's geometry, filled from a loosely typed argument array, or rebuilt from a stored
 * component model, whose info string supplies the position and text settings.
 */
package com.teltario.story.storyeditor;

import android.graphics.PointF;
import android.net.Uri;

import com.teltario.story.provider.StoryContentManager.ComponentModel;
import com.teltario.story.storyeditor.BlockBaseManager.BlkDesc;
import com.teltario.story.storyeditor.BlockBaseManager.BlkImgDesc;
import com.teltario.story.storyeditor.BlockBaseManager.BlkMapDesc;
import com.teltario.story.storyeditor.BlockBaseManager.BlkTxtDesc;
import com.teltario.story.storyeditor.BlockBaseManager.BlockType;
import com.teltario.story.storyeditor.BlockBaseManager.GapDesc;

public class BlockFactory {

    private static final String TAG = "LayoutTemplateDesc";

    /**
     * Enum ordinals are cached so the int type values stored in component models can be mapped
     * back to enum constants.
     */
    private static final int TYPE_GAP = BlockBaseManager.BlockType.TYPE_GAP.ordinal();
    private static final int TYPE_IMG = BlockBaseManager.BlockType.TYPE_IMG.ordinal();
    private static final int TYPE_MAP = BlockBaseManager.BlockType.TYPE_MAP.ordinal();
    private static final int TYPE_TXT = BlockBaseManager.BlockType.TYPE_TXT.ordinal();

    // BASIC:
    public static BlkDesc newBlock(int startX, int startY, int sizeW, int sizeH, BlockType blkType) {
        BlkDesc blkDesc;
        if (blkType == BlockType.TYPE_IMG) {
            blkDesc = new BlkImgDesc(startX, startY, sizeW, sizeH);
        } else if (blkType == BlockType.TYPE_TXT) {
            blkDesc = new BlkTxtDesc(startX, startY, sizeW, sizeH);
        } else if (blkType== BlockType.TYPE_MAP) {
            blkDesc = new BlkMapDesc(startX, startY, sizeW, sizeH);
        } else if (blkType == BlockType.TYPE_GAP){
            blkDesc = new GapDesc(startX, startY, sizeW, sizeH);
        } else {
            // Only reachable with a null type, since each enum constant is handled above.
            throw new RuntimeException("Unrecognizable block type: " + blkType);
        }
        return blkDesc;
    }

    public static BlkDesc newBlock(int startX, int startY, int sizeW, int sizeH, int blkType) {
        return newBlock(startX, startY, sizeW, sizeH, getBlockType(blkType));
    }

    public static BlkDesc newBlock(BlockType blockType) {
        return newBlock(0, 0, 0, 0, blockType);
    }

    /**
     * Copies only position, size and type; content fields such as paths or text are not carried
     * over.
     */
    public static BlkDesc newBlock(BlkDesc blk) {
        return newBlock(blk.startPt.x, blk.startPt.y, blk.size.x, blk.size.y, blk.blockType);
    }

    // --- newBlock() Details ---
    private static BlockType getBlockType(int blkType) {
    	// An unknown int maps to TYPE_IMG, so the int overload of newBlock never throws for a bad
    	// type.
    	return blkType == TYPE_GAP? BlockType.TYPE_GAP
    					: blkType == TYPE_IMG? BlockType.TYPE_IMG
    					: blkType == TYPE_TXT? BlockType.TYPE_TXT
    					: blkType == TYPE_MAP? BlockType.TYPE_MAP
    					: BlockType.TYPE_IMG;
    }

    // --- newBlock() Details ---
    public static BlkDesc newBlock(BlockType blockType, Object[] objs) {
        BlkDesc blkDesc = newBlock(blockType);

        if (blockType == BlockType.TYPE_IMG) {
        	BlkImgDesc imgBlock = (BlkImgDesc) blkDesc;
			// For images objs[0] is either a Long media id, leaving the path null, or a String
			// path, with the id set to -1.
			if (objs[0] instanceof Long) {
				imgBlock.imgPath = null;
				imgBlock.imageId = (Long) objs[0];
			} else {
				imgBlock.imgPath = new String((String) objs[0]);
				imgBlock.imageId = -1L;
			}
        } else if (blockType == BlockType.TYPE_TXT) {
        	BlkTxtDesc txtBlock = (BlkTxtDesc) blkDesc;
			// Text blocks expect objs[0] to be an Integer gravity and objs[1] the String text.
			txtBlock.gravity = (Integer) objs[0];
			txtBlock.description = (String) objs[1];
        } else if (blockType == BlockType.TYPE_MAP) {
        	// For maps objs[0] is a Uri whose last path segment must be a decimal id;
        	// Long.parseLong throws NumberFormatException otherwise.
        	Uri imageUri = (Uri) objs[0];
        	String strImageId = imageUri.getLastPathSegment();
        	BlkMapDesc mapBlock = (BlkMapDesc) blkDesc;
			mapBlock.imgPath = null;
			mapBlock.imageId = Long.parseLong(strImageId);
			// The two Float offsets are negated, so arguments (uri, 10f, 5f) give relativePos
			// (-10, -5).
			mapBlock.relativePos = new PointF(-(Float) objs[1], -(Float) objs[2]);
        } else if (blockType == BlockType.TYPE_GAP) {
        } else {
            throw new RuntimeException("Unrecognizable block type: " + blockType);
        }

        return blkDesc;
    }

    public static BlkDesc newBlock(ComponentModel comp) {
		int type = comp.getType();
		String path = comp.getPath();
		int width = comp.getWidth();
		int height = comp.getHeight();
		float transX = comp.getTranslateX();
		float transY = comp.getTranslateY();
		String info = comp.getInfo();

        ComponentInfoWrapper infoWrapper = new ComponentInfoWrapper(info);
		int posX = infoWrapper.getPosX();
		int posY = infoWrapper.getPosY();

		// a type 0 component that has a path is treated as an image block
		if (type == 0  &&  path != null) {
			type = BlockType.TYPE_IMG.ordinal();
		}

		// Create Block
        BlkDesc blkDesc = newBlock(posX, posY, width, height, type);
        // Image descriptors also pass this check and are cast to BlkMapDesc elsewhere, so both get
        // the stored path, no image id and the stored offset, and only images then add the stored
        // scale.
        if (blkDesc instanceof BlkMapDesc) {
            ((BlkMapDesc) blkDesc).imgPath = comp.getPath();
            ((BlkMapDesc) blkDesc).imageId = -1L;
            ((BlkMapDesc) blkDesc).relativePos = new PointF(transX, transY);

            if (blkDesc instanceof BlkImgDesc) {
                BlkImgDesc imgBlkDesc = (BlkImgDesc) blkDesc;
                imgBlkDesc.scaleRatio = comp.getScale();
            }
        } else if (blkDesc instanceof BlkTxtDesc) {
            BlkTxtDesc txtBlkDesc = (BlkTxtDesc) blkDesc;
            // Text gravity and string are read from the same info string that supplied the
            // position.
            txtBlkDesc.gravity = infoWrapper.getTextGravity();
            txtBlkDesc.description = infoWrapper.getTextString();
        }

        return blkDesc;
    }
}
