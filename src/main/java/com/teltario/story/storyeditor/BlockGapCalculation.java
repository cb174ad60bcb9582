/*
 * Finds the gaps between rectangular blocks on a grid and links each gap to the blocks and gaps
 * around it. The caller first passes in the block and gap lists with setBlksArray, and for initGap
 * also the grid size with setColumnRowCount. These lists are shared with the caller and changed in
 * place. The gap list is filled in one of two ways: initGap scans every interior grid line, and
 * findGapsAmongBlocks derives the gaps from the block corners. buildGapDescInfo records, for each
 * gap, the indices of the blocks it touches and the perpendicular gaps that meet it.
 * checkAdjacentNearGap moves block boundaries by one unit where boundaries on both sides of a gap
 * line up.
 */
package com.teltario.story.storyeditor;

import android.graphics.Point;

import com.teltario.story.storyeditor.BlockBaseManager.BlkDesc;
import com.teltario.story.storyeditor.BlockBaseManager.BlockType;
import com.teltario.story.storyeditor.BlockBaseManager.GapDesc;
import com.teltario.story.util.Log;
import com.teltario.story.util.TimeMeasure;
import com.teltario.story.util.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class BlockGapCalculation {
    private static final String TAG = "BlockGapCalculation";

    /**
     * Stores the caller's two lists by reference and returns this so it can be chained. Every
     * later method reads totalBlks and fills or changes totalGaps in place.
     */
    protected BlockGapCalculation setBlksArray(
            final ArrayList<BlkDesc> totalBlks,
            final ArrayList<BlkDesc> totalGaps) {
        this.totalBlks = totalBlks;
        this.totalGaps = totalGaps;
        return this;
    }

    /**
     * Only initGap uses the column and row counts. Both must be positive, or initGap's assertion
     * fails.
     */
    protected BlockGapCalculation setColumnRowCount(final int col, final int row) {
        this.columnCount = col;
        this.rowCount = row;
        return this;
    }

    /**
     * Walks each interior vertical line x = 1..columnCount-1 and then each interior horizontal
     * line y = 1..rowCount-1. Each line is grown one cell at a time into zero-thickness gaps, and
     * a gap is cut wherever it would hit a block or the grid edge. Example: with rowCount 4 and no
     * block on a line, h reaches 5, 0+5 > 4, so the height drops back to 4 and one gap of height 4
     * is added.
     */
    protected void initGap() {
        Utility.assertTrue(this.totalGaps != null && this.columnCount > 0 && this.rowCount > 0,
                "[Sam] Setup member variables FIRST !");
        final TimeMeasure timeMeasure = new TimeMeasure();
        // The earlier contents are dropped, so the view ids from addGap restart at the first entry
        // of gapIds.
        this.totalGaps.clear();
        int w, h;
        GapDesc gap;
        for (w = 1; w < columnCount; ++w) {
            gap = new GapDesc(w, 0, 0, 1);
            for (h = 1; ; ) {
                gap.size.y = h;
                // The gap has grown past the bottom edge. It is kept only if the previous height
                // was at least 1; a scan that starts exactly at rowCount adds nothing.
                if (gap.startPt.y + gap.size.y > rowCount) {
                    if (gap.size.y > 1) {
                        gap.size.y -= 1;
                        addGap(gap);
                        // Unreachable on the next pass, because the loop breaks; the new gap is
                        // simply discarded.
                        gap = new GapDesc(gap.startPt.x, gap.startPt.y + gap.size.y + 1, 0, 1);
                    }
                    break;
                }
                final boolean bIsIntersect = isGapIntersect(gap);
                if (bIsIntersect) {
                    // On a hit with height above 1, the last clear height is saved and a new scan
                    // starts one row past the row that hit. With height 1, the start just slides
                    // down one row and the scan retries. A block taller than one row is therefore
                    // skipped one row at a time.
                    if (gap.size.y > 1) {
                        gap.size.y -= 1;
                        addGap(gap);
                        gap = new GapDesc(gap.startPt.x, gap.startPt.y + gap.size.y + 1, 0, 1);
                        // Set to 0 so that the h += 1 below restarts the height at 1.
                        h = 0;
                    } else {
                        gap.startPt.y += gap.size.y;
                        h = 0;
                    }
                }
                h += 1;
            }
        }
        // The same scan along each horizontal line, with x and y swapped.
        for (h = 1; h < rowCount; ++h) {
            gap = new GapDesc(0, h, 1, 0);
            for (w = 1; ; ) {
                gap.size.x = w;
                if (gap.startPt.x + gap.size.x > columnCount) {
                    if (gap.size.x > 1) {
                        gap.size.x -= 1;
                        addGap(gap);
                        gap = new GapDesc(gap.startPt.x + gap.size.x + 1, gap.startPt.y, 1, 0);
                    }
                    break;
                }
                final boolean bIsIntersect = isGapIntersect(gap);
                if (bIsIntersect) {
                    if (gap.size.x > 1) {
                        gap.size.x -= 1;
                        addGap(gap);
                        gap = new GapDesc(gap.startPt.x + gap.size.x + 1, gap.startPt.y, 1, 0);
                        w = 0;
                    } else {
                        gap.startPt.x += gap.size.x;
                        w = 0;
                    }
                }
                w += 1;
            }
        }
    }

    /**
     * Needs totalGaps and totalBlks. Every entry of totalGaps is cast to GapDesc, so the list must
     * hold only GapDesc objects.
     */
    protected void buildGapDescInfo() {
        Utility.assertTrue(this.totalGaps != null && this.totalBlks != null,
                "[Sam] Set member variables FIRST !");
        Log.i(TAG, "[ buildGapDescInfo()  totalGaps.size:%d", this.totalGaps.size());
        for (final BlkDesc blkDesc : this.totalGaps) {
            final GapDesc gap = (GapDesc) blkDesc;
            final int gapWidthFromDesc = gap.getWidth();
            Log.d(TAG, "  gapWidthFromDesc = %d", gapWidthFromDesc);
            final boolean bVerticalGap = gap.isVertical();
            // Gets a fresh list, so running this method twice does not duplicate entries. It holds
            // indices into totalBlks, not the blocks themselves.
            gap.adjacentBlks2 = new ArrayList<>();
            for (int index = 0; index < totalBlks.size(); ++index) {
                final BlkDesc blk = totalBlks.get(index);
                if (bVerticalGap) {
                    // A block is adjacent when its left edge starts right after the gap or its
                    // right edge ends where the gap starts, and betweenY accepts both its top and
                    // its bottom. The block must lie along the gap's span, not merely overlap it.
                    if ((gap.startPt.x + gapWidthFromDesc == blk.startPt.x ||
                            gap.startPt.x == blk.startPt.x + blk.size.x) &&
                            gap.betweenY(blk.startPt.y) && gap.betweenY(blk.startPt.y + blk.size.y)) {
                        gap.adjacentBlks2.add(index);
                    }
                } else {
                    if ((gap.startPt.y + gapWidthFromDesc == blk.startPt.y ||
                            gap.startPt.y == blk.startPt.y + blk.size.y) &&
                            gap.betweenX(blk.startPt.x) && gap.betweenX(blk.startPt.x + blk.size.x)) {
                        gap.adjacentBlks2.add(index);
                    }
                }
            }
        }
        // Every ordered pair of distinct gaps is compared, so the cost is quadratic in the number
        // of gaps. The links are stored once from each side, as references to the GapDesc objects.
        for (int index = 0; index < totalGaps.size(); ++index) {
            final GapDesc gap1 = (GapDesc) totalGaps.get(index);
            gap1.adjacentGaps = new ArrayList<>();
            final int w = gap1.getWidth();
            for (int j = 0; j < totalGaps.size(); ++j) {
                if (index == j) {
                    continue;
                }
                final GapDesc gap2 = (GapDesc) totalGaps.get(j);
                final boolean bAdjacent = isAdjacentGap(gap1, gap2, w);
                if (bAdjacent) {
                    gap1.adjacentGaps.add(gap2);
                }
            }
        }
    }

    protected void checkAdjacentNearGap() {
        Utility.assertTrue(this.totalGaps != null && this.totalBlks != null,
                "[Sam] Set member variables FIRST !");

        // The outer right and bottom edges of the whole layout. A block boundary lying on them is
        // never moved. With no blocks, both stay at -1.
        int maxEndX = -1, maxEndY = -1;
        int i;
        for (i = 0; i < totalBlks.size(); ++i) {
            BlkDesc blkDesc = totalBlks.get(i);
            maxEndX = Math.max(maxEndX, blkDesc.endX());
            maxEndY = Math.max(maxEndY, blkDesc.endY());
        }

        for (i = 0; i < totalGaps.size(); ++i) {
            GapDesc gapDesc = (GapDesc) totalGaps.get(i);
            int adjacentBlkCount = gapDesc.getAdjacentBlkCount();
            // At least four neighbors are needed, because each side of the gap must have two or
            // more blocks before any boundary can line up.
            if (adjacentBlkCount < 4) {
                continue;
            }

            ArrayList<BlkDesc> group1 = new ArrayList<>();
            ArrayList<BlkDesc> group2 = new ArrayList<>();
            for (int adjIdx = 0; adjIdx < adjacentBlkCount; ++adjIdx) {
                BlkDesc adjBlk = gapDesc.getAdjacentBlk(adjIdx);
                if (gapDesc.isVertical()) {
                    // group1 holds blocks that start before the gap across its axis (left of a
                    // vertical gap, above a horizontal one). group2 holds the rest.
                    if (gapDesc.startPt.x > adjBlk.startPt.x) {
                        group1.add(adjBlk);
                    } else {
                        group2.add(adjBlk);
                    }
                } else {
                    if (gapDesc.startPt.y > adjBlk.startPt.y) {
                        group1.add(adjBlk);
                    } else {
                        group2.add(adjBlk);
                    }
                }

                Log.d(TAG, "AdjBlock:%d   Pos:(%d, %d)    Size:(%d, %d)    groups:  %d, %d",
                        adjIdx, adjBlk.startPt.x, adjBlk.startPt.y, adjBlk.size.x, adjBlk.size.y,
                        group1.size(), group2.size());
            }

            // This skips only the current gap; gaps after this one are still examined.
            if (group1.size() <= 1 || group2.size() <= 1) {
                continue;
            }

            // For each group1 block whose far end is not the layout's outer edge, the code looks
            // for a group2 block that ends at the same coordinate.
            for (int curGroup1Indx = 0; curGroup1Indx < group1.size(); ++curGroup1Indx) {
                int curEndValue, endValueGroup2 ;
                if (gapDesc.isVertical()) {
                    curEndValue = group1.get(curGroup1Indx).endY();
                    if (curEndValue == maxEndY) {
                        continue;
                    }
                } else {
                    curEndValue = group1.get(curGroup1Indx).endX();
                    if (curEndValue == maxEndX) {
                        continue;
                    }
                }

                for (int curGroup2Indx = 0; curGroup2Indx < group2.size(); ++curGroup2Indx) {
                    if (gapDesc.isVertical()) {
                        endValueGroup2 = group2.get(curGroup2Indx).endY();
                    } else {
                        endValueGroup2 = group2.get(curGroup2Indx).endX();
                    }
                    // When the boundaries match and another block follows in group1, this block
                    // shrinks by one and the next one grows back by one. Example on a vertical
                    // gap: group1 spans y 0–3 and 3–6, and a group2 block ends at 3; afterwards
                    // the group1 blocks span 0–2 and 2–6. The result depends on the order returned
                    // by getAdjacentBlk.
                    if (curEndValue == endValueGroup2 && curGroup1Indx + 1 < group1.size()) {
                        Log.e(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!     let us handle it !");
                        Log.d(TAG, "curEndValue = %d", curEndValue);
                        BlkDesc curBlk = group1.get(curGroup1Indx);
                        if (gapDesc.isVertical()) {
                            curBlk.size.y -= 1;
                            group1.get(curGroup1Indx + 1).size.y += 1;
                            group1.get(curGroup1Indx + 1).startPt.y -= 1;
                        } else {
                            curBlk.size.x -= 1;
                            group1.get(curGroup1Indx + 1).size.x += 1;
                            group1.get(curGroup1Indx + 1).startPt.x -= 1;
                        }
                        BlockBaseManager.dbgPrintBlocksInfo(totalBlks, totalGaps);
                    }
                }
            }
        }
    }

    /**
     * Builds exactly one gap for each pair of neighboring block columns or rows and checks that
     * the count ends up as block count minus one. A block list that already contains gap-type
     * entries fails the assertion below.
     */
    protected void findGapsAmongBlocks() throws AssertionError {
        Utility.assertTrue(this.totalGaps != null && this.totalBlks != null,
                "[Sam] Set member variables FIRST !");

        totalGaps.clear();

        int maxEndX = 0, maxEndY = 0;
        for (final BlkDesc blk : totalBlks) {
            Utility.assertTrue(!BlockType.TYPE_GAP.equals(blk.blockType), "Must be the normal block type");
            maxEndX = Math.max(maxEndX, blk.endX());
            maxEndY = Math.max(maxEndY, blk.endY());
        }

        // The top-right corners of all blocks not on the right edge mark where a vertical gap can
        // begin.
        ArrayList<Point> pointsTR = new ArrayList<>();
        for (final BlkDesc blk : totalBlks) {
            if (blk.endX() == maxEndX) {
                continue;
            }
            Point point = new Point(blk.endX(), blk.startPt.y);
            pointsTR.add(point);
        }

        if (pointsTR.size() > 0) {
            // Sorted by x, then y, so the first point for each x is the topmost one, and later
            // points with the same x are skipped.
            Collections.sort(pointsTR, new TopRightPointsComparator());
            for (int i = 0; i < pointsTR.size(); ++i) {
                final Point ptTopRight = pointsTR.get(i);
                if (i != 0 && ptTopRight.x == pointsTR.get(i - 1).x) {
                    continue;
                }
                // 5566 is a sentinel meaning no block was found to the right on the same top row.
                // The gap's width is the smallest distance to such a block.
                int gapWidth = 5566;
                for (final BlkDesc blk : totalBlks) {
                    if (ptTopRight.y == blk.startPt.y && ptTopRight.x < blk.startPt.x) {
                        gapWidth = Math.min(gapWidth, blk.startPt.x - ptTopRight.x);
                    }
                }
                Log.d(TAG, "gapWidth = %d", gapWidth);
                Utility.assertTrue(gapWidth != 5566, "Can't find gapWidth ?!");
                ArrayList<Point> pointsBL = new ArrayList<>();
                // The blocks on the far side of the gap that reach below its top. The lowest
                // bottom-left y among them sets the gap height. Example: A at (0,0) size 4x6, and
                // B and C at x 5 with bottoms at 3 and 6, give a gap at (4,0) of size 1x6.
                for (final BlkDesc blk : totalBlks) {
                    if (blk.startPt.x != ptTopRight.x + gapWidth || blk.endY() <= ptTopRight.y) {
                        continue;
                    }
                    Point point = new Point(blk.ptBL());
                    pointsBL.add(point);
                }
                Utility.assertTrue(!pointsBL.isEmpty(),
                        "Can't find corresponding bottom-left point. ptTopRight: (%d, %d)",
                        ptTopRight.x, ptTopRight.y);
                int maxBottomLeftY = pointsBL.get(0).y;
                for (int t = 1; t < pointsBL.size(); ++t) {
                    maxBottomLeftY = Math.max(maxBottomLeftY, pointsBL.get(t).y);
                }
                final int gapHeight = maxBottomLeftY - ptTopRight.y;
                totalGaps.add(BlockFactory.newBlock(ptTopRight.x, ptTopRight.y, gapWidth, gapHeight, BlockType.TYPE_GAP));
                BlkDesc lastNewGap = totalGaps.get(totalGaps.size() - 1);
                Log.d(TAG, "(FindGap)   Vertical Gap - %s", lastNewGap.toString());
            }
        }

        // Horizontal gaps use the mirror rule: bottom-left corners of blocks not on the bottom
        // edge, sorted by y, then x.
        ArrayList<Point> pointsBL = new ArrayList<>();
        for (final BlkDesc blk : totalBlks) {
            if (blk.endY() == maxEndY) {
                continue;
            }
            Point point = new Point(blk.startPt.x, blk.endY());
            pointsBL.add(point);
        }
        if (pointsBL.size() > 0) {
            Collections.sort(pointsBL, new BottomLeftPointsComparator());
            for (int i = 0; i < pointsBL.size(); ++i) {
                final Point ptBottomLeft = pointsBL.get(i);
                // special case for a layout of 6 blocks
                boolean bStill3SameBaseLine = totalBlks.size() == 6 && pointsBL.size() == 3 && (pointsBL.get(0).y != pointsBL.get(1).y || pointsBL.get(1).y != pointsBL.get(2).y);
                // Normally each y is used once. In the six-block case with three points not all on
                // one y, every point makes its own gap.
                if (i != 0 && ptBottomLeft.y == pointsBL.get(i - 1).y && !bStill3SameBaseLine) {
                    continue;
                }

                int gapWidth = 5566;
                Point ptBottomLeft1 = pointsBL.get(i);
                for (final BlkDesc blk : totalBlks) {
                    // Here gapWidth holds the vertical thickness: the smallest distance to a block
                    // starting directly below at the same x.
                    if (ptBottomLeft1.x == blk.startPt.x && ptBottomLeft1.y < blk.startPt.y) {
                        gapWidth = Math.min(gapWidth, blk.startPt.y - ptBottomLeft1.y);
                    }
                }
                ArrayList<Point> pointsTR_1 = new ArrayList<>();
                for (final BlkDesc blk : totalBlks) {
                    if (blk.startPt.y != ptBottomLeft1.y + gapWidth || blk.endX() <= ptBottomLeft1.x) {
                        continue;
                    }
                    Point point = new Point(blk.ptTR());
                    pointsTR_1.add(point);
                }

                int maxTopRightX = pointsTR_1.get(0).x;
                for (int t = 1; t < pointsTR_1.size(); ++t) {
                    maxTopRightX = Math.max(maxTopRightX, pointsTR_1.get(t).x);
                }

                // special case for a layout of 6 blocks
                bStill3SameBaseLine = totalBlks.size() == 6 && pointsTR_1.size() == 2;
                // In the six-block case with exactly two blocks below, the gap ends at the first
                // block's right corner instead of the farthest one.
                if (bStill3SameBaseLine) {
                    maxTopRightX = pointsTR_1.get(0).x;
                }

                final int horGapWidth = maxTopRightX - ptBottomLeft1.x;
                totalGaps.add(BlockFactory.newBlock(ptBottomLeft1.x, ptBottomLeft1.y, horGapWidth, gapWidth, BlockType.TYPE_GAP));
                BlkDesc lastNewGap = totalGaps.get(totalGaps.size() - 1);
                Log.d(TAG, "(FindGap) Horizontal Gap - %s", lastNewGap.toString());
            }
        }

        Utility.assertTrue(totalBlks.size() - 1 == totalGaps.size(),
                "the counts are not equal: Blk %d, Gap %d", totalBlks.size(), totalGaps.size());
    }

    /**
     * Each gap takes the gapIds entry at the current list size. The number of gaps added therefore
     * cannot exceed the length of that array, or the index throws.
     */
    private void addGap(final GapDesc gapDesc) {
        gapDesc.viewId = BlockBaseManager.gapIds[this.totalGaps.size()];
        this.totalGaps.add(gapDesc);
    }

    /**
     * Only a vertical and a horizontal gap can be adjacent. The second gap's start must fall
     * strictly inside the first gap's span, and their edges must meet at the first gap's start or
     * end along the other axis. The third argument plays no part in the result.
     */
    private boolean isAdjacentGap(final GapDesc gap1,
                                  final GapDesc gap2,
                                  final int gapWidthFromDesc) {
        boolean result = false;
        if (gap1.isVertical() == gap2.isVertical()) {
            return false;
        }
        final boolean bVerticalGap1 = gap1.isVertical();
        if (bVerticalGap1) {
            if (gap1.betweenNotEqualY(gap2.startPt.y) &&
                    (gap1.startPt.x == gap2.startPt.x
                            || gap1.startPt.x == gap2.endX()
                            || gap1.endX() == gap2.startPt.x)) {
                result = true;
            }
        } else {
            if (gap1.betweenNotEqualX(gap2.startPt.x) &&
                    (gap1.startPt.y == gap2.startPt.y
                            || gap1.startPt.y == gap2.endY()
                            || gap1.endY() == gap2.startPt.y)) {
                result = true;
            }
        }
        return result;
    }

    // true if the gap overlaps any block
    private boolean isGapIntersect(final GapDesc gap) {
        // A block counts if the gap's start x falls strictly inside it and the gap's start y is on
        // or inside the block's span, or if the block begins below that start and covers the gap's
        // end. The same test is then run with x and y swapped.
        for (final BlkDesc blk : totalBlks) {
            if ((blk.betweenNotEqualX(gap.startPt.x) &&
                    (blk.startPt.y == gap.startPt.y ||
                            blk.betweenNotEqualY(gap.startPt.y) ||
                            (blk.startPt.y > gap.startPt.y &&
                                    (blk.betweenNotEqualY(gap.endY()) || blk.endY() == gap.endY()))))
                    || (blk.betweenNotEqualY(gap.startPt.y) &&
                    (blk.startPt.x == gap.startPt.x ||
                            blk.betweenNotEqualX(gap.startPt.x) ||
                            (blk.startPt.x > gap.startPt.x &&
                                    (blk.betweenNotEqualX(gap.endX()) || blk.endX() == gap.endX()))))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The Intersect field prints empty text when the gap hits a block and "false" otherwise.
     */
    private void dbgGap(final GapDesc gap) {
        Log.d(TAG, "Gap: Pos:[%d,%d]  Size:(%d, %d)  Intersect: %s",
                gap.startPt.x, gap.startPt.y, gap.size.x, gap.size.y,
                (isGapIntersect(gap) ? "" : "false"));
    }

    /**
     * Orders points by y ascending, then by x ascending, and returns 0 only when both coordinates
     * match.
     */
    private static final class BottomLeftPointsComparator implements Comparator<Point> {
        @Override
        public int compare(final Point pt1, final Point pt2) {
            int result = 1;
            if (pt1.y <= pt2.y) {
                if (pt1.y < pt2.y) {
                    result = -1;
                } else {
                    if (pt1.x <= pt2.x) {
                        result = (pt1.x >= pt2.x) ? 0 : -1;
                    }
                }
            }
            return result;
        }
    }

    /**
     * Orders points by x ascending, then by y ascending, and returns 0 only for identical points.
     */
    private static final class TopRightPointsComparator implements Comparator<Point> {
        @Override
        public int compare(final Point pt1, final Point pt2) {
            int result = 1;
            if (pt1.x <= pt2.x) {
                if (pt1.x < pt2.x) {
                    result = -1;
                } else {
                    if (pt1.y <= pt2.y) {
                        result = (pt1.y >= pt2.y) ? 0 : -1;
                    }
                }
            }
            return result;
        }
    }

    /**
     * References to the caller's lists, not copies. Changes made here are seen by the caller and
     * by BlockBaseManager's debug print.
     */
    private ArrayList<BlkDesc> totalBlks;
    private ArrayList<BlkDesc> totalGaps;
    private int columnCount;
    private int rowCount;

    /**
     * The null lists and -1 counts make the setup assertions fail until the setters have been
     * called.
     */
    public BlockGapCalculation() {
        this.totalBlks = null;
        this.totalGaps = null;
        this.columnCount = -1;
        this.rowCount = -1;
    }
}
