/*
 * Reads block-drag details out of a drag-and-drop ClipData. The clip description's label carries
 * the block type and view id as "<BlockType name>,<id>". ClipLabelHelper.makeLabel builds that
 * label and ClipLabelWrapper parses it back. The first clip item's Intent carries the
 * "BlockViewId" and "ImageBlockPath" extras. The constructors capture the first item, its Intent
 * and the description once, so the getters work from those fields while the ClipData itself is
 * only weakly held.
 */
package com.teltario.story.util;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.text.TextUtils;
import android.view.DragEvent;

import com.teltario.story.storyeditor.BlockBaseManager;

import java.lang.ref.WeakReference;

public class ClipDataUtil {
    private static final String TAG = "ClipDataUtil";
    private final WeakReference<ClipData> mClipData;
    private final ClipData.Item    clipItem;
    private final Intent           clipIntent;
    private final ClipDescription  clipDesc;

    public static class ClipLabelWrapper {
        private String label;
        private BlockBaseManager.BlockType blockType;
        private int blockViewId;

        private ClipLabelWrapper() {
        }

        public ClipLabelWrapper(ClipDescription clipDesc) {
            // A null description gives an empty label, which splits into one part, so the
            // constructor returns early with blockType null and blockViewId 0.
            this.label = "" + ((clipDesc != null) ? clipDesc.getLabel()
                    : "");

            // Label format: "<BlockType name>,<block view id>"
            String[] splits = label.split(",");
            if (splits == null || splits.length < 2)
                return;

            // For a label "<name>,42" the type comes from the first part and 42 from the second,
            // and any further parts are ignored. A first part that names no BlockType throws
            // IllegalArgumentException, and a non-numeric second part throws
            // NumberFormatException.
            this.blockType = BlockBaseManager.BlockType.valueOf(splits[0]);
            this.blockViewId = Integer.valueOf(splits[1]);
        }

        public ClipLabelWrapper(DragEvent event) {
            this(event.getClipDescription());
        }

        public BlockBaseManager.BlockType getBlockType() {
            return blockType;
        }

        public int getBlockViewId() {
            return blockViewId;
        }
    }

    public static class ClipLabelHelper {
        public static String makeLabel(BlockBaseManager.BlockType blockType, int blockId) {
            return new StringBuilder().append(blockType.name()).append(",")
                    .append(blockId).toString();
        }
    }

    public ClipDataUtil(DragEvent event) {
        mClipData = new WeakReference<ClipData>(event.getClipData());
        if ((mClipData != null) && (mClipData.get() != null)) {
            // Only the first clip item is read; any later items are ignored.
            clipItem = mClipData.get().getItemAt(0);
            clipIntent = (clipItem != null) ? clipItem.getIntent() : null;
        } else {
            clipItem = null;
            clipIntent = null;
        }
        clipDesc = event.getClipDescription();
    }

    public ClipDataUtil(ClipData clipData) {
        mClipData = new WeakReference<ClipData>(clipData);
        clipItem = clipData.getItemAt(0);
        clipIntent = (clipItem != null) ? clipItem.getIntent() : null;
        clipDesc = clipData.getDescription();
    }

    /**
     * Returns -1 when there is no Intent or the extra is absent. This id is read from the Intent,
     * not from the view id in the label.
     */
    public int getBlockId() {
        return (clipIntent != null) ? clipIntent.getIntExtra(
                "BlockViewId", -1) : -1;
    }

    public boolean isDragBlock() {
        return (clipDesc != null) && (!TextUtils.isEmpty(clipDesc.getLabel()));
    }

    public BlockBaseManager.BlockType getBlockType() {
        // The label is parsed again on each call, and a label without a comma yields null.
        return (new ClipLabelWrapper(clipDesc)).getBlockType();
    }
    
    public String getImageBlockPath() {
        Log.d(TAG, "[ getImageBlockPath()   clipIntent = "+clipIntent);
        return (clipIntent != null) ? clipIntent.getStringExtra(
        		"ImageBlockPath") : null;
    }
    
}
