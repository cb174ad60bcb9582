/*
 * Handles gestures for one draggable text view, which is set with init before any gesture arrives.
 * A single tap on a view tagged 2 opens EditTextDialog in single-tap mode on that view and passes
 * it the edit-component listener. A long press puts the id of the view three parents up into an
 * Intent and hands it to ClipData.newIntent under the drag label. getParentId climbs the same
 * number of levels that EditTextDialog uses to find the block.
 */
package com.teltario.story;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.story.storyeditor.BlockBaseManager;
import com.teltario.story.storyeditor.OnEditComponentListener;
import com.teltario.story.ui.DraggableTextView;

public class GestureListener extends GestureDetector.SimpleOnGestureListener {
    private static final String TAG = GestureListener.class.getSimpleName();
    public static final String TAG_DRAG_BLOCK = "Drag";
    public static final String KEY_BLOCK_TYPE = "BlockViewType";
    public static final String KEY_BLOCK_ID = "BlockViewId";
    public static final String KEY_IMAGE_BLOCK_PATH = "ImageBlockPath";
    private Activity mActivity;
    private OnEditComponentListener mEditCompListener;
    private BlockBaseManager.BlockViewListener mBlockViewListener;
    private View mView;

    private int mLayoutWidth;
    private int mLayoutHeight;

    /**
     * The context is cast to Activity, so it must be one. The view must be a DraggableTextView
     * with an Integer tag for onSingleTapUp to work.
     */
    public void init(Context context, View v) {
        this.mActivity = (Activity) context;
        this.mView = v;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        super.onLongPress(e);

        int idParentView = getParentId(mView);

        Intent intentBlock = new Intent()
                                .putExtra(KEY_BLOCK_ID, idParentView);

        ClipData.newIntent(TAG_DRAG_BLOCK, intentBlock);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // The tag must be an Integer; a missing tag makes the unboxing throw.
        int tags = ((Integer) mView.getTag()).intValue();
        // 2: edit complete tag
        if(2 == tags){
            // The dialog shows itself in its constructor, so no reference is kept; the listener is
            // attached right after, before the user can press OK.
            new EditTextDialog(mActivity, EditTextDialog.ACTION_SINGLE_TAP,
                    (DraggableTextView)mView).setEditComponentListener(mEditCompListener);
        }

        // Returns the superclass result, so the tap is not reported as consumed.
        return super.onSingleTapUp(e);
    }

    /**
     * Expects at least three ancestors, and the third one must be a ViewGroup; otherwise the chain
     * or the cast throws.
     */
    private int getParentId(View v){
        ViewGroup parentView = (ViewGroup) v.getParent().getParent().getParent();
        return parentView.getId();
    }

    public void setBlockViewListener(BlockBaseManager.BlockViewListener l){
        this.mBlockViewListener = l;
    }

    /**
     * Only passed on to the dialog opened by a single tap; it is never called here.
     */
    public void setEditComponentListener(OnEditComponentListener l){
        mEditCompListener = l;
    }

}
