/*
 * Animates block views either to a new list of descriptors or by exchanging the positions and
 * sizes of two views found by id. Each property animator only stores its interpolated value in an
 * outer per-view slot array. An extra SET_LAYOUT_PARAM animator on the same view copies all four
 * slots into the layout params and calls setLayoutParams on each evaluation. Slots are seeded from
 * the current params first, so a property with no animator keeps its starting value. Starting
 * either animation cancels the set started before.
 */
package com.teltario.story.storyeditor;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.teltario.story.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This class animates the blocks to their new positions and sizes, and swaps two blocks.
 */
public final class BlockAnimationController2 {
    private static final String TAG = "BlockAnimationController__2";

    private AnimatorSet mAnimSet = null;
    /**
     * Slots shared by both animations, indexed by child index in setAnimation and by 0 or 1 in a
     * swap; each holds the latest width, height or margin to apply to one view.
     */
    private int[] mCurrentWidth = new int[6];
    private int[] mCurrentHeight = new int[6];
    private int[] mCurrentLeftMargin = new int[6];
    private int[] mCurrentTopMargin = new int[6];

    public static final int DURATION = 400; // duration of the block animation in milliseconds
    /**
     * Swap duration in milliseconds, ten times DURATION.
     */
    public static final int DURATION_SWAP_BLOCK = 4000;

    protected void setAnimation(ViewGroup blockContainer, List<BlockBaseManager.BlkDesc> newBlocksArray) {
        final ArrayList<Animator> animatorList = new ArrayList<>();
        if (mAnimSet != null) {
            mAnimSet.cancel();
        }

        final ViewGroup vg = blockContainer;

        for (int idx = 0; idx < vg.getChildCount(); ++idx) {
            final View childView = vg.getChildAt(idx);
            final BlockBaseManager.BlkDesc blkDesc = (BlockBaseManager.BlkDesc)childView.getTag();
            // Gap children are skipped, but the descriptor is read at the child's own index, so
            // newBlocksArray is indexed with gaps counted.
            if (BlockBaseManager.BlockType.TYPE_GAP == blkDesc.blockType) continue;

            final BlockBaseManager.BlkDesc newBlk = newBlocksArray.get(idx);
            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) childView.getLayoutParams();

            // Seeding is required because animators exist only for changed properties while
            // SET_LAYOUT_PARAM writes all four slots, so an unseeded slot would apply whatever it
            // last held.
            mCurrentWidth[idx] = params.width;
            mCurrentHeight[idx] = params.height;
            mCurrentLeftMargin[idx] = params.leftMargin;
            mCurrentTopMargin[idx] = params.topMargin;

            addAnimatorToList(animatorList, idx, childView, CustomBlkEvaluator.LEFT_MARGIN, params.leftMargin, newBlk.startPt.x);
            addAnimatorToList(animatorList, idx, childView, CustomBlkEvaluator.TOP_MARGIN,  params.topMargin, newBlk.startPt.y);
            addAnimatorToList(animatorList, idx, childView, CustomBlkEvaluator.WIDTH,       params.width, newBlk.size.x);
            addAnimatorToList(animatorList, idx, childView, CustomBlkEvaluator.HEIGHT,      params.height, newBlk.size.y);
            // Runs 0 to 100 only so its evaluator is called every frame; the number itself is
            // returned but never applied.
            addAnimatorToList(animatorList, idx, childView, CustomBlkEvaluator.SET_LAYOUT_PARAM, 0, 100);
        }

        mAnimSet = new AnimatorSet();
        mAnimSet.playTogether(animatorList);
        mAnimSet.setDuration(DURATION);
        mAnimSet.start();
    }

    public void startSwapAnimation(ViewGroup vg, int blockId1, int blockId2) {
        final ArrayList<Animator> animatorList = new ArrayList<>();
        if (mAnimSet != null) {
            mAnimSet.cancel();
        }

        final View childView1 = vg.findViewById(blockId1);
        final View childView2 = vg.findViewById(blockId2);

        // Both ids must resolve to views in vg, since their tags and params are read without a
        // check.
        final BlockBaseManager.BlkDesc tag = (BlockBaseManager.BlkDesc)childView1.getTag();
        final BlockBaseManager.BlkDesc tag1 = (BlockBaseManager.BlkDesc)childView2.getTag();
        FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) childView1.getLayoutParams();
        FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) childView2.getLayoutParams();
        int[] idArray = {blockId1, blockId2};

        // Iteration 0 animates view 1 from its params to view 2's; the two params are then
        // exchanged, so iteration 1 animates view 2 to view 1's. Example: view 1 at leftMargin 0,
        // width 100 and view 2 at leftMargin 200, width 50 give view 1 0→200 and 100→50, view 2
        // 200→0 and 50→100.
        for (int idx = 0; idx < 2; ++idx) {
            Log.e(TAG, "idx = " + idx);
            Log.d(TAG, "LEFT_MARGIN  (%d -> %d)", params1.leftMargin, params2.leftMargin);
            Log.d(TAG, " TOP_MARGIN  (%d -> %d)", params1.topMargin, params2.topMargin);
            Log.d(TAG, "      WIDTH  (%d -> %d)", params1.width, params2.width);
            Log.d(TAG, "     HEIGHT  (%d -> %d)", params1.height, params2.height);

            View childView = vg.findViewById(idArray[idx]);
            mCurrentWidth[idx] = params1.width;
            mCurrentHeight[idx] = params1.height;
            mCurrentLeftMargin[idx] = params1.leftMargin;
            mCurrentTopMargin[idx] = params1.topMargin;
            // ofObject boxes the endpoints here, so later changes to these params during the
            // animation do not move the targets.
            addAnimatorToList(animatorList, idx, childView, CustomBlkEvaluator.LEFT_MARGIN, params1.leftMargin, params2.leftMargin);
            addAnimatorToList(animatorList, idx, childView, CustomBlkEvaluator.TOP_MARGIN,  params1.topMargin, params2.topMargin);
            addAnimatorToList(animatorList, idx, childView, CustomBlkEvaluator.WIDTH,       params1.width, params2.width);
            addAnimatorToList(animatorList, idx, childView, CustomBlkEvaluator.HEIGHT,      params1.height, params2.height);
            addAnimatorToList(animatorList, idx, childView, CustomBlkEvaluator.SET_LAYOUT_PARAM, 0, 100);
            // The second block animates in the opposite direction
            FrameLayout.LayoutParams temp = params1;
            params1 = params2;
            params2 = temp;
        }

        mAnimSet = new AnimatorSet();
        mAnimSet.playTogether(animatorList);
        mAnimSet.setDuration(DURATION_SWAP_BLOCK);
        mAnimSet.start();
    }

    private void addAnimatorToList(ArrayList<Animator> animatorList,
                                   int idx,
                                   View targetView,
                                   int type,
                                   int fromVal, int toVal) {
        // SET_LAYOUT_PARAM always passes 0 and 100, so every animated view gets its applying
        // animator even when no property changes.
        if (fromVal != toVal) {
            ValueAnimator animator = ValueAnimator.ofObject(new CustomBlkEvaluator(targetView, type, idx), fromVal, toVal);
            animatorList.add(animator);
        }
    }

    /**
     * Non-static so evaluate can write the controller's slot arrays; idx picks the slot shared by
     * all evaluators of one view.
     */
    private final class CustomBlkEvaluator extends IntEvaluator {
        private static final int LEFT_MARGIN = 0;
        private static final int TOP_MARGIN = 1;
        private static final int WIDTH = 2;
        private static final int HEIGHT = 3;
        private static final int SET_LAYOUT_PARAM = 4;

        private final View view;
        private final int type;
        private final int idx;

        public CustomBlkEvaluator(View view, int type, int idx) {
            super();
            this.view = view;
            this.type = type;
            this.idx = idx;
        }

        @Override
        public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
            // E.g. fraction 0.25 from 100 to 50 gives (int)87.5 = 87.
            int value = super.evaluate(fraction, startValue, endValue);

            switch (type) {
                case LEFT_MARGIN:
                    mCurrentLeftMargin[idx] = value;
                    break;
                case TOP_MARGIN:
                    mCurrentTopMargin[idx] = value;
                    break;
                case WIDTH:
                    mCurrentWidth[idx] = value;
                    break;
                case HEIGHT:
                    mCurrentHeight[idx] = value;
                    break;
                case SET_LAYOUT_PARAM:
                    // Apply all the values collected by the other evaluators at once
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                    params.width = mCurrentWidth[idx];
                    params.height = mCurrentHeight[idx];
                    params.leftMargin = mCurrentLeftMargin[idx];
                    params.topMargin = mCurrentTopMargin[idx];
                    // One setLayoutParams per evaluation applies all four properties together.
                    view.setLayoutParams(params);
                    break;
            }
            return value;
        }
    } // end of CustomBlkEvaluator
} // end of BlockAnimationController2
