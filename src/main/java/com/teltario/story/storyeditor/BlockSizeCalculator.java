/*
 * Turns page layouts given in grid units into pixel rectangles for the device screen, always
 * measured as landscape. getBlockUnitSize reads the screen, action bar and gap sizes, caches the
 * target layout size in static fields and returns the pixel size of one unit.
 * convertBlockUnitToPixel multiplies block or gap descriptors by those units, then stretches
 * blocks near the right and bottom edge onto the cached target. scaleSavedBlocks rescales pixel
 * blocks whose height differs from the target that getDeviceTargetHeight refreshes through
 * updateStaticValues. Every stretch without explicit targets reads the static fields, so a
 * measuring call must come first.
 */
package com.teltario.story.storyeditor;

import android.app.Activity;
import android.graphics.Point;

import com.teltario.story.R;
import com.teltario.story.storyeditor.BlockBaseManager.BlkDesc;
import com.teltario.story.storyeditor.BlockBaseManager.BlockType;
import com.teltario.story.storyeditor.BlockBaseManager.GapDesc;
import com.teltario.story.util.Log;
import com.teltario.story.util.Utility;

import java.util.ArrayList;

final class BlockSizeCalculator {

    private static final String TAG = "BlockSizeCalculator";

    /**
     * Cached landscape screen size, -1 until measured; updateStaticValues compares the height with
     * the current display to decide whether to recompute.
     */
    private static int sScreenSizeW = -1;
    private static int sScreenSizeH = -1;
    private static int actionBarHeight = 84;
    private static int sGapWidth = 15;
    /**
     * Target layout size in pixels, zero until getBlockUnitSize or updateStaticValues runs; the
     * one-argument adjustBorderBlock stretches blocks toward it.
     */
    private static int sTargetLayoutWidth = 0;
    private static int sTargetLayoutHeight = 0;

    public static Point getBlockUnitSize(final Activity activity, final int maxX, final int maxY) {
        return getBlockUnitSize(activity, maxX, maxY, false);
    }

    public static Point getBlockUnitSize(final Activity activity, final int maxX, final int maxY,
            boolean isReadMode) {
        sScreenSizeW = Utility.getScreenWidth(activity);
        sScreenSizeH = Utility.getScreenHeight(activity);
        // Always measure as if in landscape orientation
        if (sScreenSizeH > sScreenSizeW) {
            sScreenSizeH = Utility.getScreenWidth(activity);
            sScreenSizeW = Utility.getScreenHeight(activity);
        }

        actionBarHeight = activity.getResources().getDimensionPixelSize(R.dimen.action_bar_default_height);
        sGapWidth = activity.getResources().getDimensionPixelSize(R.dimen.gap_width);
        if (isReadMode) {
            actionBarHeight = 0;
        }

        // Example with a 1920x1080 screen, an 84-pixel action bar and a 15-pixel gap:
        // fullfillHeight is 981 and, with maxY 6, unitSizeY is 163; the target height is 966 and
        // the width is (int)(1.51 * 966) = 1458.
        int fullfillHeight = sScreenSizeH - actionBarHeight - sGapWidth;
        int unitSizeY = fullfillHeight / maxY;
        sTargetLayoutWidth = ((int)(1.51f * (fullfillHeight - sGapWidth)));
        sTargetLayoutHeight = fullfillHeight - sGapWidth;
        // One gap is added back because each block later loses a gap width, so maxX units span the
        // target plus its trailing gap; with maxX 9, (1458 + 15) / 9 gives 163.
        int unitSizeX = (sTargetLayoutWidth + sGapWidth) / maxX;

        Log.d(TAG, "Screen: (%d, %d)    target:(%d, %d)     fullfillH:%d     Unit:(%d, %d)   gapW: %d",
                sScreenSizeW, sScreenSizeH,
                sTargetLayoutWidth, sTargetLayoutHeight,
                fullfillHeight,
                unitSizeX, unitSizeY, sGapWidth);

        Log.setEnable();

        return new Point(unitSizeX, unitSizeY);
    }


    /**
     * Mutates the descriptors in place. The list counts as gaps when its first entry is TYPE_GAP,
     * and then every entry is cast to GapDesc, so it must hold only gaps; an empty list takes the
     * gap branch and changes nothing.
     */
    public static void convertBlockUnitToPixel(ArrayList<BlkDesc> totalBlks,
            int unitSizeX, int unitSizeY, int gapW) {

        if (totalBlks.size() > 0 && !totalBlks.get(0).blockType.equals(BlockType.TYPE_GAP)) {
            for (int i=0; i<totalBlks.size(); i++) {
                BlkDesc blk = totalBlks.get(i);
                // A block loses one gap from its size while its start stays on the unit line; a
                // block 2 units wide starting at unit 3, with unit 163 and gap 15, spans 489 to
                // 800, leaving 15 pixels before the next unit line at 815.
                blk.size.x = (blk.size.x * unitSizeX) - gapW;
                blk.size.y = (blk.size.y * unitSizeY) - gapW;
                blk.startPt.x = (blk.startPt.x * unitSizeX);
                blk.startPt.y = (blk.startPt.y * unitSizeY);
            }
            // Integer unit sizes leave the outer edges a few pixels off the target, so edge blocks
            // are stretched afterwards.
            adjustBorderBlock(totalBlks);

            for (int i=0; i<totalBlks.size(); i++) {
                BlkDesc blk = totalBlks.get(i);
                Log.d(TAG, " block[%d] : %s", i, blk.toString());
            }

        } else {
            // gapWidth equals gapW, so each offset below is one full gap width, moving the gap
            // back to start where the preceding block ends.
            int gapWidth = gapW;

            for (int i=0; i<totalBlks.size(); i++) {
                GapDesc gap = (GapDesc)totalBlks.get(i);
                if (gap.isVertical()) {
                    gap.size.y = (gap.size.y * unitSizeY) - gapW;
                    gap.startPt.x = (gap.startPt.x * unitSizeX) - (int)((gapW + gapWidth) / 2.0); // to center it !
                    gap.startPt.y = (gap.startPt.y * unitSizeY);
                } else {
                    gap.size.x = (gap.size.x * unitSizeX) - gapW;
                    gap.startPt.x = (gap.startPt.x * unitSizeX);
                    gap.startPt.y = (gap.startPt.y * unitSizeY) - (int)((gapW + gapWidth) / 2.0); // to center it !
                }
            }

        }

        Log.setEnable();
    }

    /**
     * Finds the farthest right and bottom edges among the first blockCount blocks and resizes
     * every block ending within 20 pixels of them so it ends exactly at targetW or targetH; a
     * smaller target shrinks them. Example: with edge 1450 and target 1458, a block ending at 1440
     * grows by 18, and one ending at 1400 stays.
     */
    private static void adjustBorderBlock(ArrayList<BlkDesc> totalBlks, int blockCount,
            int targetW, int targetH) {
        int layoutSizeX = 0;
        int layoutSizeY = 0;
        for (int i=0; i<blockCount; i++) {
            BlkDesc blk = totalBlks.get(i);
            layoutSizeX = Math.max(layoutSizeX, blk.endX());
            layoutSizeY = Math.max(layoutSizeY, blk.endY());

        }

        Log.i(TAG, "(adjustBorderBlock)  layoutSize: (%d, %d)", layoutSizeX, layoutSizeY);

        Log.d(TAG, "Target WH: (%d, %d)", targetW, targetH);

        int diffX = targetW - layoutSizeX;
        int diffY = targetH - layoutSizeY;

        Log.d(TAG, "Diff XY: (%d, %d)", diffX, diffY);

        // Stretch blocks ending near the layout border so they reach the target border
        for (int i=0; i<blockCount; i++) {
            BlkDesc blk = totalBlks.get(i);
            Log.e(TAG, "blk.end = (%d, %d)", blk.endX(), blk.endY());
            if ((layoutSizeX - blk.endX()) < 20) {
                Log.e(TAG, "  -- adjust size X:  %d + %d = %d", blk.endX(), (targetW - blk.endX()), targetW);
                blk.size.x += targetW - blk.endX();

            }
            if ((layoutSizeY - blk.endY()) < 20) {
                Log.e(TAG, "  -- adjust size Y:  %d + %d = %d", blk.endY(), (targetH - blk.endY()), targetH);
                blk.size.y += targetH - blk.endY();
            }
        }
    }

    /**
     * Stretches the whole list toward the static target from the last measurement.
     */
    private static void adjustBorderBlock(ArrayList<BlkDesc> totalBlks) {
        adjustBorderBlock(totalBlks, totalBlks.size(), sTargetLayoutWidth, sTargetLayoutHeight);

    }

    /**
     * Scales saved pixel blocks by the ratio of the device target height to the layout's current
     * height, then snaps edges as convertBlockUnitToPixel does.
     */
    public static void scaleSavedBlocks(Activity act, ArrayList<BlkDesc> totalBlks,
            ArrayList<BlkDesc> totalGaps, int pageTemplateId) {

        int layoutSizeX = 0;
        int layoutSizeY = 0;
        for (BlkDesc blk : totalBlks) {
            layoutSizeX = Math.max(layoutSizeX, blk.endX());
            layoutSizeY = Math.max(layoutSizeY, blk.endY());
        }

        int targetHeight = getDeviceTargetHeight(act);

        Log.e(TAG, "[Height]  target/layout = %d, %d", targetHeight, layoutSizeY);
        if (targetHeight != layoutSizeY) {
            // Example: layout height 900 and target 966 give a factor of about 1.073; the compound
            // assignments cast back to int, so a 300-pixel size becomes 321, truncated.
            float factor = (float)targetHeight / layoutSizeY;
            Log.e(TAG, "Scale saved blocks ...    factor = %.2f", factor);
            for (int i=0; i<totalBlks.size(); i++) {
                BlkDesc blk = totalBlks.get(i);
                blk.size.x *= factor;
                blk.size.y *= factor;
                blk.startPt.x *= factor;
                blk.startPt.y *= factor;

                Log.d(TAG, "(afterScale) #%d  %s", i, blk);
            }

            // These templates align their first three blocks among themselves first
            if (pageTemplateId == 407 ||
                    pageTemplateId == 408 ) {
                // The first three blocks are aligned to their own farthest edges before the whole
                // list is stretched to the screen target, so these templates need at least three
                // blocks.
                int threeBlockSizeX = 0;
                int threeBlockSizeY = 0;
                for (int i=0; i<3; i++) {
                    BlkDesc blk = totalBlks.get(i);
                    threeBlockSizeX = Math.max(threeBlockSizeX, blk.endX());
                    threeBlockSizeY = Math.max(threeBlockSizeY, blk.endY());
                }
                Log.e(TAG, "FIRST do adjustBorderBlock");
                adjustBorderBlock(totalBlks, 3, threeBlockSizeX, threeBlockSizeY);
                Log.e(TAG, "SECOND do adjustBorderBlock");
            }

            // getDeviceTargetHeight has already refreshed the static target this call uses.
            adjustBorderBlock(totalBlks);

            for (int i=0; i<totalBlks.size(); i++) {
                BlkDesc blk = totalBlks.get(i);
                Log.d(TAG, "(afterAdjust) #%d  %s", i, blk);
            }

        } else {
            Log.d(TAG, "No need to scale blocks ...");
        }
    }


    public static int getDeviceTargetHeight(final Activity activity) {
        updateStaticValues(activity);
        return sTargetLayoutHeight;
    }


    /**
     * Recomputes the target size only when the display height differs from the cached one, and
     * returns whether it did. Like getBlockUnitSize, it measures as if in landscape, but it never
     * zeroes the action bar.
     */
    public static boolean updateStaticValues(final Activity activity) {

        // The shorter side is taken as the landscape height whatever the current orientation.
        int display_height = Math.min(Utility.getScreenHeight(activity), Utility.getScreenWidth(activity));

        // A target that getBlockUnitSize computed in read mode is kept until the display height
        // changes.
        if (display_height != sScreenSizeH){
            sScreenSizeW = Math.max(Utility.getScreenHeight(activity), Utility.getScreenWidth(activity));
            sScreenSizeH = display_height;

            actionBarHeight = activity.getResources().getDimensionPixelSize(R.dimen.action_bar_default_height);
            sGapWidth = activity.getResources().getDimensionPixelSize(R.dimen.gap_width);

            int fullfillHeight = sScreenSizeH - actionBarHeight - sGapWidth;
            sTargetLayoutWidth = ((int)(1.51f * (fullfillHeight - sGapWidth)));
            sTargetLayoutHeight = fullfillHeight - sGapWidth;

            return true;
        }
        return false;

    }


}
