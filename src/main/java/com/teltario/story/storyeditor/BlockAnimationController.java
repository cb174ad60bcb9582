/*
 * Animates the block views of a page container from their current FrameLayout margins and sizes to
 * those of a new list of block descriptors. Each run builds one ValueAnimator per changed property
 * and plays them together in one AnimatorSet. Each evaluator writes its interpolated value
 * straight into the view's layout params. A flag records whether the set is running.
 */
package com.teltario.story.storyeditor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.teltario.story.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class animates the blocks to their new positions and sizes.
 */
public final class BlockAnimationController {
    private static final String TAG = "BlockAnimationController";

    /**
     * Most recent set, kept so a new run can cancel it before its animators keep writing to the
     * same views.
     */
    private AnimatorSet mAnimSet = null;
    /**
     * True from the set's start callback to its end callback.
     */
    private boolean mInBlockAnimation = false;

    public static final int DURATION = 400; // duration of the block animation in milliseconds

    private void setAnimation(ViewGroup blockContainer, BlockBaseManager.BlkDesc[] newBlocksArray) {
        setAnimation(blockContainer, Arrays.asList(newBlocksArray));
    }

    protected void setAnimation(ViewGroup blockContainer, List<BlockBaseManager.BlkDesc> newBlocksArray) {
        // -1 never equals the descriptor counter, which starts at 0, so nothing is skipped.
        setAnimation(blockContainer, -1, newBlocksArray);
    }

    /**
     *
     * @param blockContainer The page map container.
     * @param skipBlockOrder The block order which the method need to skip, -1 means not skip any block.
     * @param newBlocksArray the BlkDesc array that will use to do the animation.
     */
    private void setAnimation(ViewGroup blockContainer, int skipBlockOrder, List<BlockBaseManager.BlkDesc> newBlocksArray) {
        // Index into newBlocksArray; it advances only for non-gap children, so gap views use no
        // descriptor.
        int idxNewBlock = 0;
        ArrayList<Animator> animatorList = new ArrayList<>();

        ViewGroup vg = blockContainer;
        for (int idx = 0; idx < vg.getChildCount(); ++idx) {
            final View childView = vg.getChildAt(idx);

            final BlockBaseManager.BlkDesc blkDesc = (BlockBaseManager.BlkDesc)childView.getTag();
            if (blkDesc.blockType == BlockBaseManager.BlockType.TYPE_GAP)  continue;

            // Maybe deleted a block
            if (idxNewBlock == skipBlockOrder) ++idxNewBlock;
            // Example with skipBlockOrder 1 and three non-gap children over three descriptors: the
            // first child takes entry 0, the second jumps over entry 1 to entry 2, and the third
            // finds the counter at 3 and ends the loop unanimated.
            if (idxNewBlock >= newBlocksArray.size()) break;

            final BlockBaseManager.BlkDesc newBlk = newBlocksArray.get(idxNewBlock);

            // A null entry leaves this child in place but still uses up its index.
            if (newBlk != null) {
                final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) childView.getLayoutParams();

                addAnimatorToList(animatorList, childView, CustomBlkEvaluator.LEFT_MARGIN, params.leftMargin, newBlk.startPt.x);
                addAnimatorToList(animatorList, childView, CustomBlkEvaluator.TOP_MARGIN, params.topMargin, newBlk.startPt.y);
                addAnimatorToList(animatorList, childView, CustomBlkEvaluator.WIDTH, params.width, newBlk.size.x);
                addAnimatorToList(animatorList, childView, CustomBlkEvaluator.HEIGHT, params.height, newBlk.size.y);
            }
            ++idxNewBlock;
        }

        Log.e(TAG, "animatorList size: " + animatorList.size());
        // Cancelling first stops two sets writing into the same layout params.
        if (mAnimSet != null) {
            mAnimSet.cancel();
        }
        mAnimSet = new AnimatorSet();
        mAnimSet.playTogether(animatorList);
        mAnimSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log.e(TAG, "[ onAnimationStart()");
                super.onAnimationStart(animation);
                mInBlockAnimation = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.e(TAG, "[ onAnimationEnd()");
                super.onAnimationEnd(animation);
                mInBlockAnimation = false;
            }
        });
        mAnimSet.setDuration(DURATION);
        mAnimSet.start();
    }

    private void addAnimatorToList(ArrayList<Animator> animatorList, View targetView, int type, int fromVal, int toVal) {
        // Equal values add no animator, so a block already in place contributes nothing and the
        // list may be empty.
        if (fromVal != toVal) {
            ValueAnimator animator = ValueAnimator.ofObject(new CustomBlkEvaluator(targetView, type), fromVal, toVal);
            animatorList.add(animator);
        }
    }

    /**
     * Interpolates as IntEvaluator, (int)(start + fraction * (end - start)), then writes the
     * result into one property of its view's params; e.g. fraction 0.5 from leftMargin 0 to 200
     * sets 100.
     */
    private static final class CustomBlkEvaluator extends IntEvaluator {
        private static final int LEFT_MARGIN = 0;
        private static final int TOP_MARGIN = 1;
        private static final int WIDTH = 2;
        private static final int HEIGHT = 3;

        private final View view;
        private final int type;

        public CustomBlkEvaluator(View view, int type) {
            super();
            this.view = view;
            this.type = type;
        }

        @Override
        public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
            int value = super.evaluate(fraction, startValue, endValue);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();

            switch (type) {
                case LEFT_MARGIN: params.leftMargin = value; break;
                case TOP_MARGIN:  params.topMargin = value; break;
                case WIDTH:       params.width = value; break;
                case HEIGHT:      params.height = value; break;
            }
            // Reassigning the params requests a new layout with the changed value, once per
            // property per frame.
            view.setLayoutParams(params);
            return value;
        }
    } // end of CustomBlkEvaluator

    /**
     * Every callback body is empty, so a subclass overrides only the ones it needs.
     */
    public static class MyAnimatorListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

} // end of BlockAnimationController
