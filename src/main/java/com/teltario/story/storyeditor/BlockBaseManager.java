/*
 * Lays out, edits and saves the blocks of one story page: image, map and text blocks placed on a
 * grid from a layout template, with draggable gap views between them. Work is spread over three
 * threads. A HandlerThread builds layouts and works out sizes. A five-thread executor runs
 * database path lookups, map-data gathering and image deletion. View changes run on the UI thread,
 * either posted to the activity Handler or sent through executeUiTaskAndWait, which blocks the
 * worker until the UI side has run the task. mTotalBlks and mTotalGaps hold the descriptors; their
 * order matches the ids in blockIds/gapIds and the container's child order, with blocks first and
 * gaps after. Adding, removing and swapping update the descriptors and BlockDbProxy, then switch
 * to the next template with animation.
 */
package com.teltario.story.storyeditor;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.teltario.story.HashMapHelper;
import com.teltario.story.R;
import com.teltario.story.provider.StoryContentManager;
import com.teltario.story.provider.StoryListManager;
import com.teltario.story.ui.BaiduMapEditorActivity;
import com.teltario.story.ui.BlockBaseLayout;
import com.teltario.story.ui.BlockImageLayout;
import com.teltario.story.ui.BlockMapLayout;
import com.teltario.story.ui.BlockTextLayout;
import com.teltario.story.ui.MapEditorActivity;
import com.teltario.story.ui.PhotoPickerActivity;
import com.teltario.story.ui.StoryEditorActivity;
import com.teltario.story.util.AutoFillUtils;
import com.teltario.story.util.ClipDataUtil;
import com.teltario.story.util.Log;
import com.teltario.story.util.TimeMeasure;
import com.teltario.story.util.Utility;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The BlockDbOperation methods here (loadFromDb, savePageComponents, commitStoryChanges,
 * setTotalBlockCount, getCurrentPageDirtyFlag) pass storage work to mBlockDb and then rebuild the
 * block views from, or read them back into, the descriptors.
 */
public class BlockBaseManager implements BlockDbOperation {
    private static final String TAG = "BlockBaseManager";
    public static final boolean DBG_NEW_BLOCK_SWITCHING_METHOD = true;
    private static final boolean ENABLE_CHANGE_LAYOUT_ANIMATION = true;
    private static final int DURATION_CHANGE_LAYOUT_ANIMATION  = 80;
    /**
     * Upper limit of blocks on one page. getPhotoPickerIntent subtracts the current block count
     * from it, and blockIds holds the same six view ids, so descriptor indexes never pass 5.
     */
    private static final int MAX_BLOCK_COUNT = 6;
    /**
     * removeBlock_Animate waits this long plus 50 ms before taking the views out, so the 500 ms
     * shrink-and-fade runs to its end first.
     */
    public static final int DURATION_REMOVE_BLK_ANIMATION = 500;
    
    public interface BlockViewListener {
        public void onDragViewStart(int id, Object data);
        public void onDragViewEnd(int id, Object data);
    }


    /**
     * TYPE_GAP marks the separators kept in mTotalGaps. The other three types each select a layout
     * class in addBlockViewToContainer, which throws for anything else.
     */
    public enum BlockType {
        TYPE_GAP,
        TYPE_IMG,
        TYPE_MAP,
        TYPE_TXT,
    }
    
    /**
     * Geometry and identity of one block or gap. Before convertBlockUnitToPixel, startPt and size
     * count template grid units; after it they count pixels. sizeInDB starts equal to the
     * constructor size, and viewId ties the descriptor to an entry of blockIds or gapIds.
     */
    public static class BlkDesc {
        public Point startPt = new Point(0, 0);
        public Point size = new Point(0, 0);
        public Point sizeInDB = new Point(0, 0);
        
        protected BlockType blockType;
        protected int viewId;
        
        public BlkDesc() {}
        protected BlkDesc(int startX, int startY, int sizeW, int sizeH, BlockType blkType) {
            blockType = blkType;
            startPt = new Point(startX, startY);
            size = new Point(sizeW, sizeH);
            sizeInDB = new Point(sizeW, sizeH);
        }
        /**
         * The plain variants include both edges and the NotEqual variants exclude them. For
         * startPt.x 100 and size.x 50, betweenX(150) is true, while betweenNotEqualX(150) is false
         * and betweenNotEqualX(149) is true.
         */
        protected boolean betweenX(int x) {
            return x >= startPt.x && x <= startPt.x + size.x;
        }
        protected boolean betweenY(int y) {
            return y >= startPt.y && y <= startPt.y + size.y;
        }
        protected boolean betweenNotEqualX(int x) {
            return x > startPt.x && x < startPt.x + size.x;
        }
        protected boolean betweenNotEqualY(int y) {
            return y > startPt.y && y < startPt.y + size.y;
        }
        protected int endX() {
            return startPt.x + size.x;
        }
        protected int endY() {
            return startPt.y + size.y;
        }
        /**
         * Bottom-left and top-right corners, built as new Points so callers cannot move the block
         * by editing the result.
         */
        protected Point ptBL() {
            return new Point(startPt.x, endY());
        }
        protected Point ptTR() {
            return new Point(endX(), startPt.y);
        }
        
        @Override
        public String toString() {
            // Removes the outer class's qualified name from Object.toString, so log lines show
            // only the nested class name and hash after the position, size and end columns.
            String parentVal = super.toString().replace("com.teltario.story.storyeditor.BlockBaseManager", "");
            final String str = String.format("Pos:(%4d, %4d)   Size:(%4d, %4d)   End:(%4d, %4d)  %s",
                                startPt.x, startPt.y, size.x, size.y, endX(), endY(), parentVal);
            return str;
        }
    }
    
    /**
     * Image-backed block. imageId and imgPath are volatile because editBlock, editMapBlock and
     * executor tasks read and write them from different threads. The static setters take a plain
     * BlkDesc and cast it, so passing a text or gap descriptor throws ClassCastException.
     */
    public static class BlkMapDesc extends BlkDesc {
        public volatile String imgPath;
        public volatile long imageId;
        public PointF relativePos = new PointF(Float.MIN_NORMAL, Float.MIN_NORMAL);
        public BlkMapDesc(int startX, int startY, int sizeW, int sizeH) {
            super(startX, startY, sizeW, sizeH, BlockType.TYPE_MAP);
        }
        static public void setImagePath(BlkDesc blk, final String path) {
            ((BlkMapDesc)blk).imgPath = path;
        }
        static public void setImageId(BlkDesc blk, final long id) {
            ((BlkMapDesc)blk).imageId = id;
        }
        /**
         * Copies the coordinates into the existing relativePos object instead of keeping a
         * reference to pt, so the caller's PointF can be reused.
         */
        static public void setRelativePos(BlkDesc blk, PointF pt) {
            ((BlkMapDesc)blk).relativePos.x = pt.x;
            ((BlkMapDesc)blk).relativePos.y = pt.y;
        }
    }
    
    /**
     * Extends the map descriptor to reuse its image id, path and position fields, then replaces
     * the TYPE_MAP set by the super constructor with TYPE_IMG. As a result, instanceof BlkMapDesc
     * is also true for image blocks, as in getMapEditorIntent.
     */
    public static class BlkImgDesc extends BlkMapDesc {
        public float scaleRatio = Float.MIN_NORMAL;
        public BlkImgDesc(int startX, int startY, int sizeW, int sizeH) {
            super(startX, startY, sizeW, sizeH);
            blockType = BlockType.TYPE_IMG;
        }
        static public void setImageScale(BlkDesc blk, float scale) {
            ((BlkImgDesc)blk).scaleRatio = scale;
        }
    }
    
    
    /**
     * Text block with top-left gravity and an empty description by default.
     */
    public static class BlkTxtDesc extends BlkDesc {
        public int gravity = Gravity.TOP | Gravity.LEFT;
        public String description = "";
        public BlkTxtDesc(int startX, int startY, int sizeW, int sizeH) {
            super(startX, startY, sizeW, sizeH, BlockType.TYPE_TXT);
        }
    }
    
    
    /**
     * Separator between blocks. adjacentBlks2 holds block orders, that is indexes into mTotalBlks,
     * and getAdjacentBlk turns an order into a descriptor through blkGetter. blkGetter must
     * therefore be set first, which buildLayout and the post-animation step of
     * changeLayoutTemplate_Animate do; before that, getAdjacentBlk throws NullPointerException.
     */
    public static class GapDesc extends BlkDesc {
        protected BlkDescGetter blkGetter =  null;
        public ArrayList<Integer> adjacentBlks2 = null;
        public ArrayList<GapDesc> adjacentGaps = null;
        protected void setBlkDescGetter(BlkDescGetter getter) {
            blkGetter = getter;
        }
        public GapDesc(int startX, int startY, int sizeW, int sizeH) {
            super(startX, startY, sizeW, sizeH, BlockType.TYPE_GAP);
        }
        /**
         * A gap counts as vertical only when it is strictly taller than wide; a square gap is
         * treated as horizontal.
         */
        protected boolean isVertical() {
            return size.y > size.x;
        }
        
        public BlkDesc getAdjacentBlk(int idx) {
            return blkGetter.getBlkDesc(adjacentBlks2.get(idx));
        }
        public int getAdjacentBlkCount() {
            return adjacentBlks2 != null ? adjacentBlks2.size() : 0;  
        }
        /**
         * The thickness of the gap, whatever its direction: a 10 x 400 gap and a 400 x 10 gap both
         * give 10.
         */
        public int getWidth() {
            return Math.min(size.x, size.y);
        }
    }

    
    /**
     * setXYSize sets both unit sizes to 1 when the column count is 200 or more, since such sizes
     * are taken as pixels already.
     */
    private int UNIT_SIZE_X = 100;  // it's a unit size, and we need to convert by multiplying
    private int UNIT_SIZE_Y = 100;  // the blocks size of template by UNIT_SIZE_X & UNIT_SIZE_Y.
    /**
     * Set in the constructor from R.dimen.gap_width. Subtracted from block sizes in
     * prepareNextLastBlockSize and passed to BlockSizeCalculator for pixel conversion.
     */
    private int GAP_W = -1;  // width when set vertical
    private static final int COLOR_REAL_GAP = 0;
    private static final int COLOR_LIGHT_GRAY = Color.rgb(214, 214, 214);
    /**
     * Twice GAP_W. The touch area of each gap view is widened by this amount on both sides (see
     * getGapLayoutParams), and checkAdjacentNearGap removes it again.
     */
    private int NEAR_GAP_W = -1;

    /**
     * Worker thread for layout building and next-size calculation. clearAllData interrupts and
     * quits it, and the worker tasks check isInterrupted to stop early.
     */
    private HandlerThread mThread;
    private Handler mThreadHandler;
    
    private final WeakReference<Context> mContext;
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs this manager. Block
     * layouts post MSG_BLK_DRAG_START and MSG_BLK_DROP_DEL to it.
     */
    private Handler mBlockHandler = new BlockHandler();
    /**
     * Set first thing in clearAllData so that queued worker tasks and setBlockUnitSize do nothing
     * after teardown.
     */
    private boolean mHasDestroyInstance = false;

    private FrameLayout mBlockContainer;
    /**
     * Template grid dimensions, replaced by setXYSize. buildLayout and the gap touch listeners
     * multiply them by the unit sizes to get the frame size in pixels.
     */
    private int mBlockColumnCount = 3;
    private int mBlockRowCount = 3;
    /**
     * Block count supplied through setTotalBlockCount and changed as blocks are added or removed.
     * isCurrentTemplateAddable and getPhotoPickerIntent compare it to 600.
     */
    private int mTotalBlockCount = 0;
    private int mBlockCornerRadius = 0;
    
    /**
     * mCurrentTemplate is assigned by loadFromDb and changeLayoutTemplate_Animate, and template
     * queries depend on it being set. mNextTemplate is loaded by prepareNextLastBlockSize only to
     * size the block a future add would create.
     */
    private LayoutTemplateDesc mCurrentTemplate = null;
    private LayoutTemplateDesc mNextTemplate = null;

    /**
     * Index i of mTotalBlks is block order i: its viewId is blockIds[i], and its outer view is
     * container child i. Swapping, adding and removing keep these three aligned.
     */
    private ArrayList<BlkDesc> mTotalBlks = new ArrayList<BlkDesc>();
    private ArrayList<BlkDesc> mTotalGaps = new ArrayList<BlkDesc>();
    private MyBlockEventListener mBlockEventListener = new MyBlockEventListener();
    /**
     * Written on the worker by prepareNextLastBlockSize and copied into MapBlockData by
     * getMapBlockData as the default crop window.
     */
    private Point mNextLastBlockSize = new Point(0, 0);  // a fixed blocks size for photopicker
    private BlockAnimationController mBlockAnimController = new BlockAnimationController();
    private BlockAnimationController2 mBlockAnimController2 = new BlockAnimationController2();
    private DecodeImageHelper mDecodeHelper = new DecodeImageHelper();
    private BlockDbProxy mBlockDb = new BlockDbProxy();

    
    // -------------------------------------------------------------------------------------------
    // To interact with external activity class
    //
    private Handler mActivityHandler = null;  // it will hold activity handler
    /**
     * View id of the block being edited, recorded from Message.arg1 by the intent builders.
     * editBlock and editMapBlock assert that it is at least blockIds[0] before using it, so it
     * must be set by one of those builders first.
     */
    private int mLastEditMapBlockId = -1;

    public static final int MSG_BLK_DRAG_START = 1;
    public static final int MSG_BLK_DROP_DEL = 2;

    /**
     * Five-thread pool for database writes, MediaStore deletes and GetMapDataTask. Threads are
     * named by MyThreadFactory with the prefix "BBM-".
     */
    private final ExecutorService mExecutor;
    
    public BlockBaseManager(Handler handler, FrameLayout frameLayout) {
        mActivityHandler = handler;
        mBlockContainer = frameLayout;
        // Software layer and low-quality drawing cache for the block container, set once for all
        // child block and gap views.
        mBlockContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mBlockContainer.setDrawingCacheEnabled(false);
        mBlockContainer.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        Context context = mBlockContainer.getContext();
        mContext = new WeakReference<Context>(context);

        // GAP_W and NEAR_GAP_W must be set before any layout is built, because getGapLayoutParams
        // and prepareNextLastBlockSize read them.
        GAP_W = context.getResources().getDimensionPixelSize(R.dimen.gap_width);
        NEAR_GAP_W = (int) (GAP_W * 2.0f);

        mThread = new HandlerThread("BBM-thread-handler");
        mThread.start();
        mThreadHandler = new Handler(mThread.getLooper());
        
        // The first task fills in LayoutTemplateManager's template-after-add ids in the
        // background, so the constructor returns without waiting for it.
        mExecutor = Executors.newFixedThreadPool(5, new MyThreadFactory("BBM-"));
        mExecutor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                LayoutTemplateManager.initTemplateIdsAfterAdd(mContext.get());
                return null;
            }
        });
    }
    
    
    /**
     * Makes non-daemon, normal-priority threads named prefix + "pool-N-thread-M". N counts
     * factories across the process and M counts threads per factory, so the first thread of the
     * first factory is "BBM-pool-1-thread-1".
     */
    public static class MyThreadFactory  implements ThreadFactory {
        private static final AtomicInteger poolNumber  = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        MyThreadFactory(String prefix) {
          SecurityManager s = System.getSecurityManager();
          group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
          namePrefix = prefix + "pool-" + poolNumber.getAndIncrement() + "-thread-";
        }
        @Override
        public Thread newThread(Runnable r) {
          // A stack size of 0 lets the VM choose. Daemon status and priority are reset because new
          // threads inherit them from the creating thread.
          Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
          if (t.isDaemon())
              t.setDaemon(false);
          if (t.getPriority() != Thread.NORM_PRIORITY)
              t.setPriority(Thread.NORM_PRIORITY);
          return t;
        }
      }
    
    
    public int getBlockContainerChildCount() {
        return mBlockContainer.getChildCount();
    }
    
    /**
     * Tears the instance down; it cannot be used afterwards because the thread is quit, the
     * executor is shut down and mBlockContainer is set to null. Pending activity and worker
     * messages are removed before the thread stops so that no queued task touches the views after
     * they are cleared.
     */
    public void clearAllData() {
        Log.i(TAG, "[ clearAllData()");
        mHasDestroyInstance = true;
        mActivityHandler.removeCallbacksAndMessages(null);
        mThreadHandler.removeCallbacksAndMessages(null);
        
        if (mThread != null) {
            mThread.interrupt();
            mThread.getLooper().quit();
            mThread.quit();
        }
        
        if (mExecutor != null) {
            mExecutor.shutdown();
            mExecutor.shutdownNow();
        }
        
        mBlockDb.clearAllData();
        
        mDecodeHelper.evictCache();
        mDecodeHelper.cancelAllTasks();
        resetAllBlocks();
        mBlockContainer = null;
        Log.i(TAG, "] clearAllData()"); 
    }
        
    /**
     * Touches views, so it must run on the UI thread; buildBlockLayout_none_animate runs it
     * through executeUiTaskAndWait. It empties both descriptor lists too, which later builds rely
     * on.
     */
    private void resetAllBlocks() {
        mBlockContainer.removeAllViews();
        mTotalBlks.clear();
        mTotalGaps.clear();
    }
    
    /**
     * Below 200 columns the values are grid counts and the unit sizes come from
     * BlockSizeCalculator for the current screen. From 200 upward the values are pixel extents, as
     * in loadFromDb's saved layouts, and each unit is 1 pixel.
     */
    private synchronized void setXYSize(int x, int y) {
        Log.d(TAG, "[ setXYSize()  XY: (%d, %d)", x, y); 
        mBlockColumnCount = x;
        mBlockRowCount = y;
        if (x < 200) {
            setBlockUnitSize(x, y);
        } else {
            UNIT_SIZE_X = UNIT_SIZE_Y = 1;
        }
    }
    private synchronized void setXYSize(Point templateSize) {
        setXYSize(templateSize.x, templateSize.y);
    }
    /**
     * Skipped after clearAllData or when the container is gone. The container's Context is cast to
     * Activity, so the container must belong to an Activity.
     */
    private synchronized void setBlockUnitSize(int columnCount, int rowCount) {

        if (!mHasDestroyInstance && mBlockContainer != null) {
            Activity activity = (Activity)mBlockContainer.getContext();
            final Point size = BlockSizeCalculator.getBlockUnitSize(activity, columnCount, rowCount);
            UNIT_SIZE_X = size.x;
            UNIT_SIZE_Y = size.y;
        }
    }
    private void setBlockUnitSize(Point templateSize) {
        setBlockUnitSize(templateSize.x, templateSize.y);
    }
    
    /**
     * Builds a complete layout from the input template data on the worker thread: the blocks and gaps
     * of the template are collected, their gaps are calculated and the views are created on the UI thread.
     * @param templateDesc
     */
    protected void buildBlockLayout(final LayoutTemplateDesc templateDesc) {
        // Returns at once. The build runs later on the worker thread, after any tasks already
        // queued there.
        mThreadHandler.post(new Runnable() {
            @Override
            public void run() { buildBlockLayout_none_animate(templateDesc); }
        });
    }
    
    /**
     * Runs on the worker. It clears the views on the UI thread and waits, so by the size check
     * below both descriptor lists are empty and get refilled from the template. In loadFromDb's
     * saved-layout path, these are the same descriptor objects that were just loaded. The
     * interrupt checks stop the build when clearAllData runs mid-way.
     */
    private void buildBlockLayout_none_animate(final LayoutTemplateDesc templateDesc) {
        if (mThread.isInterrupted()) return;
        HashMapHelper.getInstance().clear();
        executeUiTaskAndWait(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                resetAllBlocks();                
                return null;
            }
        });
        if (mThread.isInterrupted()) return;
        
        if (mTotalBlks.size() == 0) {
            Log.e(TAG, "templateDesc.isSavedLayoutFile() = " + templateDesc.isSavedLayoutFile());
            // Set block positions and sizes
            Point size = templateDesc.getTemplateSize();
            setXYSize(size.x, size.y);  // set size of column/row
            
            if (mThread.isInterrupted()) return;
            if (mTotalBlks.size() != 0) {
                return;
            }
            
            final TimeMeasure time = new TimeMeasure();
            BlkDesc[] totalBlocks = templateDesc.getBlocks();
            // Gaps and blocks get view ids in the order the template lists them. More than five
            // gaps or six blocks would run past gapIds or blockIds and throw
            // ArrayIndexOutOfBoundsException.
            for (BlkDesc blk : totalBlocks) {
                if (blk.blockType.equals(BlockType.TYPE_GAP)) {
                    blk.viewId = gapIds[mTotalGaps.size()];
                    mTotalGaps.add(blk);
                } else {
                    blk.viewId = blockIds[mTotalBlks.size()];
                    mTotalBlks.add(blk);
                }
            }
            // Saved layouts already carry pixel positions and their own gaps. For them only
            // buildGapDescInfo runs; grid setup, initGap and the unit-to-pixel conversion are
            // skipped.
            final BlockGapCalculation calculation = new BlockGapCalculation();
            calculation.setBlksArray(mTotalBlks, mTotalGaps);

            if (!templateDesc.isSavedLayoutFile()) {
                calculation.setColumnRowCount(mBlockColumnCount, mBlockRowCount);
                calculation.initGap();
            }
            calculation.buildGapDescInfo();
            time.diffTime("Calculation about Block and Gap");
            // convert Block/Gap positions to screen-unit
            if (!templateDesc.isSavedLayoutFile()) {
                convertBlockUnitToPixel(mTotalBlks, mTotalGaps);
            }
            time.diffTime("convertBlockUnitToPixel");
            // Build the block layout by screen-unit size data
            if (!mThread.isInterrupted()) {
                // Views are created on the UI thread while the worker waits. Message 15 goes to
                // the activity once the layout exists.
                executeUiTaskAndWait(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        final TimeMeasure time = new TimeMeasure();
                        buildLayout();
                        time.diffTime("buildLayout (inside)");
                        mActivityHandler.sendEmptyMessage(15);
                        return null;
                    }
                });
                time.diffTime("buildLayout (outside)");
            }
        }
    }
    
    /**
     * Scales the template sizes and all block positions/sizes in the input templateDesc by the ratio
     * of the current screen width to the template screen width.
     * 
     * @param templateDesc
     */
    private void convertScreenSizeUnit(LayoutTemplateDesc templateDesc) {
        // Scales a template designed for another screen width. For a 1080 px wide screen and a
        // template screen width of 1440, factor is 0.75, so a 200-wide block becomes 150, and a
        // template size of (1440, 960) becomes (1080, 720) through round-half-up.
        if (mBlockContainer == null) return;
        Activity activity = (Activity)mBlockContainer.getContext();
        int W = Utility.getScreenWidth(activity);
        Utility.getScreenRealHeight(activity);
        // Get the scale ratio
        double factor = (double) W / templateDesc.getScreenSize().x;
        Point size = templateDesc.getTemplateSize();
        Log.e(TAG, "factor = " + factor);
        Log.e(TAG, "getTemplateSize = (%d, %d)", size.x, size.y);
        
        // convert scale unit to real pixel for each block
        setXYSize((int)(size.x * factor + 0.5), (int)(size.y * factor + 0.5));
        
        BlkDesc[] totalBlocks = templateDesc.getBlocks();
        for (BlkDesc blk : totalBlocks) {
            blk.size.x = (int)Math.round(blk.size.x * factor);
            blk.size.y = (int)Math.round(blk.size.y * factor);
            blk.startPt.x = (int)Math.round(blk.startPt.x * factor);
            blk.startPt.y = (int)Math.round(blk.startPt.y * factor);
        }
    }
    
    private void convertBlockUnitToPixel(ArrayList<BlkDesc> totalBlks, ArrayList<BlkDesc> totalGaps) {
        // Block and gap descriptors are converted in place with the same unit sizes and GAP_W.
        // Gaps are skipped when the list is null.
        BlockSizeCalculator.convertBlockUnitToPixel(totalBlks, UNIT_SIZE_X, UNIT_SIZE_Y, GAP_W);
        if (totalGaps != null) {
            BlockSizeCalculator.convertBlockUnitToPixel(totalGaps, UNIT_SIZE_X, UNIT_SIZE_Y, GAP_W);
        }
    }
    
    /**
     * Must run on the UI thread with descriptors already in pixels. Blocks are added first so that
     * container child i is block i, then one gap view per gap descriptor is appended after them.
     * This ordering is what removeBlock_Animate and changeLayoutTemplate_Animate depend on.
     */
    private void buildLayout() {
        Context context = mContext.get();
        if (context == null || mHasDestroyInstance) return;
        int frameLayoutWidth = UNIT_SIZE_X * mBlockColumnCount;
        int frameLayoutHeight = UNIT_SIZE_Y * mBlockRowCount;
        Log.e(TAG, "QQQ frameLayoutWidth = (%d, %d)", frameLayoutWidth, frameLayoutHeight);
        Log.d(TAG, "%d  %d  %d  %d", UNIT_SIZE_X, UNIT_SIZE_Y, mBlockColumnCount, mBlockRowCount);

        // add blocks
        for (int i = 0; i < mTotalBlks.size(); i++) {
            final BlkDesc blk = mTotalBlks.get(i);
            // The new outer view is taken back by index, which works because blocks are inserted
            // at indexes 0..n-1 before any gap is appended. It starts at 30% alpha and fades in
            // over 300 ms.
            addBlockViewToContainer(blk, i, false);
            View blkLayoutOut = mBlockContainer.getChildAt(i);
            blkLayoutOut.setVisibility(View.VISIBLE);
            blkLayoutOut.setAlpha(0.3f);
            blkLayoutOut.animate().alpha(1.0f).setDuration(300).start();
        }
        // add Gaps and real-Gaps
        for (int i = 0; i < mTotalGaps.size(); i++) {
            GapDesc gap = (GapDesc)mTotalGaps.get(i);
            // add RelativeLayout as the Gap  (it is large to avoid enter drag/drop event at block)
            RelativeLayout gapLayout = new RelativeLayout(context);
            int gapWidth = gap.getWidth();

            FrameLayout.LayoutParams paramsRealGap;  // real gap params
            if (gap.isVertical()) {
                paramsRealGap = new FrameLayout.LayoutParams(gapWidth, gap.size.y);
            } else {
                paramsRealGap = new FrameLayout.LayoutParams(gap.size.x, gapWidth);
            }
            paramsRealGap.leftMargin = gap.startPt.x;
            paramsRealGap.topMargin = gap.startPt.y;

            FrameLayout.LayoutParams paramsGapLayout = getGapLayoutParams(gap);
            gapLayout.setLayoutParams(paramsGapLayout);
            gapLayout.setGravity(Gravity.CENTER);
            gapLayout.setBackgroundColor(0x00000000);
            gapLayout.setClickable(true);
            gapLayout.setId(gap.viewId);
            gapLayout.setTag(gap);
            OnTouchGapListener listener = new OnTouchGapListener(gap,
                    frameLayoutWidth, frameLayoutHeight, mBlockDb);
            gapLayout.setOnTouchListener(listener);

            // Real-Gap - add the real-gap line 
            if (gap.isVertical()) {
                paramsRealGap.height = FrameLayout.LayoutParams.MATCH_PARENT;
            } else {
                paramsRealGap.width = FrameLayout.LayoutParams.MATCH_PARENT;
            }
            View realGap = new View(context);
            realGap.setLayoutParams(paramsRealGap);
            realGap.setBackgroundColor(COLOR_REAL_GAP);
            realGap.setClickable(false);
            realGap.setTag(gap);
            // The getter gives the gap access to its neighboring blocks by order, and must be in
            // place before the gap's touch listener asks for them.
            gap.setBlkDescGetter(blkDescGetter);
            gapLayout.addView(realGap);
            mBlockContainer.addView(gapLayout);
        }
    }

    /**
     * The gap box is widened by NEAR_GAP_W on each side across its thickness. With NEAR_GAP_W 20,
     * a vertical gap 10 wide at x = 300 gets width 50 and leftMargin 280; a horizontal gap gets
     * the same treatment on height and topMargin.
     */
    private FrameLayout.LayoutParams getGapLayoutParams(GapDesc gap) {
        FrameLayout.LayoutParams paramsGapLayout;  // gap params (larger area to avoid enter drag/drop event at block)
        // Gap - set size for gap which is enlarged to prevent hitting the gap by other blocks
        int gapWidth = gap.getWidth();
        if (gap.isVertical()) {
            paramsGapLayout = new FrameLayout.LayoutParams(gapWidth, gap.size.y);
            paramsGapLayout.leftMargin = gap.startPt.x;
            paramsGapLayout.topMargin = gap.startPt.y;
            paramsGapLayout.width += NEAR_GAP_W * 2;
            paramsGapLayout.leftMargin -= NEAR_GAP_W;
        } else {
            paramsGapLayout = new FrameLayout.LayoutParams(gap.size.x, gapWidth);
            paramsGapLayout.leftMargin = gap.startPt.x;
            paramsGapLayout.topMargin = gap.startPt.y;
            paramsGapLayout.height += NEAR_GAP_W * 2;
            paramsGapLayout.topMargin -= NEAR_GAP_W;
        }
        return paramsGapLayout;
    }

    //-------------------------------------------------------------------------------------
    // Basic tools to get current block states
    //-------------------------------------------------------------------------------------
    //

    /* Gets current template id. It should be used after loading complete. */
    public int getCurrentTemplateId() {
        // Throws NullPointerException until loadFromDb or a template change has set
        // mCurrentTemplate.
        return mCurrentTemplate.getTempalteId();
    }

    /* Gets current block counts by current template id */
    public int getCurrentBlockCounts() {
        // Adds one to the category that LayoutTemplateManager derives from the current template
        // id.
        return LayoutTemplateManager.getTemplateCategoryFromId(getCurrentTemplateId()) + 1;
    }

    /* Determine current template is addable */
    public boolean isCurrentTemplateAddable() {
        // Returns false when the count is zero, and also asks the activity to re-check by sending
        // message 10 after 100 ms. Otherwise adding is possible only below 600 blocks and when the
        // template names a successor with more blocks (a nonzero id).
        boolean isAddable = false;
        if (mTotalBlockCount == 0) {
            mActivityHandler.sendEmptyMessageDelayed(10, 100);
        } else if (mTotalBlockCount < 600) {
            int newTemplateId = mCurrentTemplate.getTemplateIdAfterAdd();
            if (newTemplateId != 0) isAddable = true;
        }
        return isAddable;
    }

    /* If current block can be removed */
    public boolean isCurrentTemplateRemovable() {
        // Uses block order 0 to decide; a zero id means the template has no smaller successor.
        return (mCurrentTemplate.getTemplateIdAfterRemove(0) != 0);
    }
    
    /* A wrapper method to get a BlkDesc instance with a try-catch block */
    private final BlkDescGetter blkDescGetter = new BlkDescGetter() {
        // Turns a block order into its descriptor for GapDesc. An order outside mTotalBlks is
        // logged and gives null instead of throwing.
        @Override
        public BlkDesc getBlkDesc(int blockOrder) {
            BlkDesc desc = null;
            try {
                desc = mTotalBlks.get(blockOrder);
            } catch (Exception e) {
                Log.e(TAG, "ERR(getBlkDesc)  blockOrder = %d   mTotalBlks size:%d", blockOrder, mTotalBlks.size()); 
            }
            return desc;
        }
    };
    
    /**
     * View ids in block order; swapBlock, editBlock and dbgPrintCurrentState subtract blockIds[0]
     * from a view id to get the order, which matches the index only when these ids are consecutive
     * integers.
     */
    public static final int[] blockIds = new int[] { R.id.block_1, R.id.block_2, R.id.block_3,
                                                     R.id.block_4, R.id.block_5, R.id.block_6,
    };
    /**
     * Five gap view ids, assigned in gap order, one fewer than the six block ids.
     */
    public static final int[] gapIds = new int[] { R.id.gap_1, R.id.gap_2, R.id.gap_3, R.id.gap_4, R.id.gap_5, };
    
    //-------------------------------------------------------------------------------------
    // Methods to control and change layout
    //-------------------------------------------------------------------------------------
    //
    private void changeLayoutTemplate_Animate(int newTemplateId, boolean fromActivity) {
        // Moves the current views to the layout of newTemplateId. Gaps are hidden, the new
        // template's blocks take over the old block states, geometry is recalculated, and
        // BlockAnimationController2 animates the blocks. After 500 ms the gaps are rebuilt on the
        // UI thread; after 600 ms the worker refreshes next-block size and map data. Pending
        // activity messages are cleared first so that older delayed UI work does not run against
        // the new geometry.
        Log.e(TAG, "[ changeLayoutTemplate_Animate()  newTemplateId:%d    blockContainerChildCount:%d (%d+%d)   fromActivity:%s",
                newTemplateId, mBlockContainer.getChildCount(), mTotalBlks.size(), mTotalGaps.size(), fromActivity);
        mActivityHandler.removeCallbacksAndMessages(null);
        final TimeMeasure time = new TimeMeasure();
        // hide all gaps and real-gaps
        {
            // Only gap views are hidden, found by their descriptor tag, so they don't show at
            // stale positions while blocks move.
            final ViewGroup vg = mBlockContainer;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View view = vg.getChildAt(i);
                BlkDesc blkDesc = (BlkDesc)view.getTag();
                if (blkDesc.blockType == BlockType.TYPE_GAP) {
                    view.setVisibility(View.GONE);
                }
            }
        }
        time.diffTime("hide_gap");
        
        Context context = mContext.get();
        if (context == null) return;
        
        // The template becomes current before any calculation, since prepareNextLastBlockSize and
        // later adds read its successor ids.
        final LayoutTemplateDesc nextTemplate = LayoutTemplateManager.loadTemplate(newTemplateId, context);
        mCurrentTemplate = nextTemplate;
        time.diffTime("loadTemplate");
        setXYSize(nextTemplate.getTemplateSize());
        
        // Transfer the states of mTotalBlks to the blocks of the new template
        nextTemplate.setBlockState(mTotalBlks);
        // setBlockState carries the old descriptors' content into the template's blocks, and these
        // then replace mTotalBlks. viewIds are reassigned by index to keep blockIds[i] tied to
        // order i.
        mTotalBlks = new ArrayList<BlkDesc>(Arrays.asList(nextTemplate.getBlocks()));  // get blocks (phase1)
        for (int i = 0; i < mTotalBlks.size(); i++) {
            mTotalBlks.get(i).viewId = blockIds[i];
        }
        int viewIdx2 = 0;
        int viewIdx3 = 0;
        // Container children get fresh ids in child order, blocks from blockIds and gaps from
        // gapIds. Because blocks come before gaps, view ids line up with the new descriptors.
        for (int i = 0; i < mBlockContainer.getChildCount(); i++) {
            ViewGroup viewBlkTmp = (ViewGroup)mBlockContainer.getChildAt(i);
            BlkDesc blkDesc =  (BlkDesc)viewBlkTmp.getTag();
            if (blkDesc.blockType.equals(BlockType.TYPE_GAP)) {
                viewBlkTmp.setId(gapIds[viewIdx3++]);
            } else {
                viewBlkTmp.setId(blockIds[viewIdx2++]);
            }
        }

        // Gap descriptors are recalculated for the new grid, and blocks and gaps are converted to
        // pixels. The gap list itself is kept, so the number of gap views must already match the
        // new template.
        final ArrayList<BlkDesc> nextBlks = mTotalBlks;
        final ArrayList<BlkDesc> nextGaps = mTotalGaps;
        final BlockGapCalculation calculation = new BlockGapCalculation();
        calculation.setBlksArray(nextBlks, nextGaps);
        calculation.setColumnRowCount(mBlockColumnCount, mBlockRowCount);
        calculation.initGap();
        time.diffTime("initGap");
        calculation.buildGapDescInfo();
        time.diffTime("buildGapDescInfo");
        convertBlockUnitToPixel(mTotalBlks, mTotalGaps);

        // Starts the block move animation toward the new pixel geometry. The 500 ms delay below
        // waits for it before gaps are shown again.
        mBlockAnimController2.setAnimation(mBlockContainer, mTotalBlks);
        mActivityHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "(UI) Show gaps after animation");
                int j = 0;
                try {
                    // Each block layout resets to its default state at its new size. A mismatch
                    // between child views and descriptors is logged through dbgPrintCurrentState
                    // before the assertion call.
                    for (j = 0; j < mTotalBlks.size(); j++) {
                        ((BlockBaseLayout)((ViewGroup)mBlockContainer.getChildAt(j)).getChildAt(0)).restoreDefaultState(null);
                    }
                } catch (Exception e) {
                    dbgPrintCurrentState();
                    e.printStackTrace();
                    Utility.assertTrue(false, "Note: the following assertion exception is a fake !");
                }

                // Each gap view is found by its new id, made visible, resized, and given a new
                // touch listener built on the new frame size. The real line's thickness follows
                // the gap's direction.
                for (int i = 0; i < mTotalGaps.size(); i++) {
                    GapDesc gap = (GapDesc)mTotalGaps.get(i);
                    gap.setBlkDescGetter(blkDescGetter);
                    RelativeLayout gapLayout = (RelativeLayout)mBlockContainer.findViewById(gap.viewId);
                    gapLayout.setVisibility(View.VISIBLE);

                    FrameLayout.LayoutParams params = getGapLayoutParams(gap);
                    gapLayout.setLayoutParams(params);
                    final int frameLayoutWidth  = UNIT_SIZE_X * mBlockColumnCount;
                    final int frameLayoutHeight = UNIT_SIZE_Y * mBlockRowCount;
                    gapLayout.setOnTouchListener(new OnTouchGapListener(gap, frameLayoutWidth, frameLayoutHeight, mBlockDb));
                    gapLayout.setGravity(Gravity.CENTER);
                    gapLayout.setTag(gap);
                    final int gapWidth = gap.getWidth();
                    View realGap = gapLayout.getChildAt(0);
                    ViewGroup.LayoutParams params2 = realGap.getLayoutParams();
                    if (gap.isVertical()) {
                        params2.width = gapWidth;
                        params2.height = FrameLayout.LayoutParams.MATCH_PARENT;
                    } else {
                        params2.width = FrameLayout.LayoutParams.MATCH_PARENT;
                        params2.height = gapWidth;
                    }
                    gapLayout.setBackgroundColor(0x00000000);
                }

                // Only a template change started by the activity writes the template id to the
                // database here. The add and remove paths have already updated the database with
                // their own calls.
                if (fromActivity) {
                    mBlockDb.changeTemplate(newTemplateId);
                    mActivityHandler.sendEmptyMessage(15);
                }
            }
        }, 500);
        
        // Runs on the worker 600 ms later. Map data is recomputed only when no result is pending,
        // so add paths that set mFutureMapData to null get fresh data, while text-block adds keep
        // the earlier future.
        mThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                prepareNextLastBlockSize();  // get information for photopicker
                if (mFutureMapData == null) {
                    mFutureMapData = mExecutor.submit(new GetMapDataTask(context, mTotalBlks));
                }
            }
        }, 600);
    }

    /**
     * Entry point for the activity. It passes fromActivity = true so that the template change is
     * stored and message 15 is sent.
     */
    public void changeLayoutTemplate_Animate(int newTemplateId) {
        changeLayoutTemplate_Animate(newTemplateId, true);
    }

    // to add new block into the blocks container
    public int addMaterialBlock_Animate(BlockType blockType, Object... objs) {
        // Get the new template id which will be applied
        int idAfterAdd = mCurrentTemplate.getTemplateIdAfterAdd();
        // Returns 0 without changes when the current template has no successor. Otherwise it
        // returns -1 after the new block is set up and the animation is scheduled.
        if (idAfterAdd == 0) {
            Log.e(TAG, "(addMaterialBlock_Animate) idAfterAdd error!  templateId: %d", mCurrentTemplate.getTempalteId());
            return 0;
        }
        Utility.checkNotNull(blockType);
        Log.d(TAG, "[ addMaterialBlock_Animate()   blockType:%s   idAfterAdd:%d", blockType, idAfterAdd);
        // add and save information
        BlkDesc newBlock = BlockFactory.newBlock(blockType, objs);
        // Placeholder geometry. The real position and size come from the next template in
        // changeLayoutTemplate_Animate, and until then the view stays GONE.
        newBlock.size = new Point(1, 1);
        newBlock.startPt = new Point(0, 0);
        addBlockViewToContainer(newBlock, mTotalBlks.size(), true);
        mTotalBlks.add(newBlock);
        
        mTotalBlockCount++;
        // change database information
        mBlockDb.addComponents(new BlkDesc[] {newBlock}, idAfterAdd);
        // The database gets the new component and template id before the views change. Map data is
        // dropped only for image and map blocks, because those affect the photo locations.
        mBlockDb.commitChanges(false);
        if (newBlock.blockType != BlockType.TYPE_TXT)
            mFutureMapData = null;
        // change new layout animation
        changeLayoutTemplate_Animate(idAfterAdd, false);
        
        // At 520 ms, just after the template change has re-shown the gaps, the new last block
        // flies in from a 100 px offset: rotated 30 degrees, scaled 0.7 and transparent, settling
        // over 700 ms. Message 15 follows when it ends.
        mActivityHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final int newBlockId = mTotalBlks.get(mTotalBlks.size()-1).viewId;
                View blkLayoutOut = mBlockContainer.findViewById(newBlockId);
                blkLayoutOut.setTranslationX(100);
                blkLayoutOut.setTranslationY(100);
                blkLayoutOut.setAlpha(0.0f);
                blkLayoutOut.setScaleX(0.7f);
                blkLayoutOut.setScaleY(0.7f);
                blkLayoutOut.setRotation(30);
                blkLayoutOut.setVisibility(View.VISIBLE);
                blkLayoutOut.animate().alpha(1)
                    .scaleX(1).scaleY(1)
                    .setDuration(700)
                    .translationX(0).translationY(0).rotation(0)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
                mActivityHandler.sendEmptyMessageDelayed(15, 700);
            }
        }, 20+500);
        
        // Message 10 goes to the activity immediately, before any of the delayed steps run.
        mActivityHandler.sendEmptyMessage(10);
        return -1;
    }
    
    /**
     * Builds the view pair for one block: an outer FrameLayout carrying the position, id and
     * descriptor tag, wrapping a BlockBaseLayout for the type. The pair is inserted at child index
     * containerChildCount and left GONE for the caller to reveal. containerChildCount is the block
     * order, which picks the block's view id too.
     */
    private void addBlockViewToContainer(BlkDesc blkDesc, int containerChildCount, boolean isAnimating) {
        final BlockType blockType = blkDesc.blockType;
        final boolean bIsTextBlock = BlockType.TYPE_TXT.equals(blkDesc.blockType);
        final int newBlockViewId = blockIds[containerChildCount];
        Context context = mContext.get();
        if (context == null) return;
        // Initialize a block layout with delayed-initializing method
        BlockBaseLayout blkLayout;
        // Only image, text and map are accepted; a gap descriptor reaches the RuntimeException.
        if (blockType == BlockType.TYPE_IMG) {
            blkLayout = new BlockImageLayout(context, mBlockHandler, newBlockViewId);
        } else if (blockType == BlockType.TYPE_TXT) {
            blkLayout = new BlockTextLayout(context, mBlockHandler, newBlockViewId);
        } else if (blockType == BlockType.TYPE_MAP) {
            blkLayout = new BlockMapLayout(context, mBlockHandler);
        } else {
            throw new RuntimeException("[Eric] Unrecognizable block type: " + blockType);
        }
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);  // prepare inflater
        FrameLayout.LayoutParams paramsIn = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The inner layout fills the outer frame. It takes the block handler, event listener,
        // database proxy and decode helper before initLayout and restoreBlockState, which may use
        // them.
        blkLayout.setLayoutParams(paramsIn, true);
        blkLayout.setId(newBlockViewId);
        blkLayout.setBlockEventListener(mBlockEventListener);
        blkLayout.setEditComponentListener(mBlockDb);
        blkLayout.setDecodeImageHelper(mDecodeHelper);
        
        // The inflated inner content is tagged with the block's view id. Text blocks get no border
        // drawable.
        View inBlockLayout = inflater.inflate(R.layout.block_image_layout, null);
        inBlockLayout.setTag(Integer.valueOf(newBlockViewId));
        if (!bIsTextBlock) inBlockLayout.setBackgroundResource(R.drawable.bg_block_border);
        blkLayout.addView(inBlockLayout);
        blkLayout.initLayout(mCurrentTemplate.isSavedLayoutFile());
        // The inner layout's id is set back to 0 after init, so findViewById with a block id finds
        // only the outer frame.
        blkLayout.setId(0);
        blkDesc.viewId = newBlockViewId;
        blkLayout.setTag(blkDesc);
        blkLayout.setBackgroundColor(bIsTextBlock? 0 : COLOR_LIGHT_GRAY);

        // With rounded corners the border and gray fill are removed, leaving the corner drawing to
        // setCornerRadius.
        if (mBlockCornerRadius > 0 && !bIsTextBlock) {
            inBlockLayout.setBackgroundDrawable(null);
            blkLayout.setBackgroundColor(0);
        }
        // The gray background stays until mRestoreListener clears it when the block has restored
        // its content.
        blkLayout.restoreBlockState(blkDesc, mRestoreListener);
        blkLayout.setCornerRadius(mBlockCornerRadius);

        // Prepare container (outer layout) for the block, and initialize it
        FrameLayout.LayoutParams paramsOut = new FrameLayout.LayoutParams(blkDesc.size.x, blkDesc.size.y);
        // The position is set through margins inside the container FrameLayout.
        paramsOut.leftMargin = blkDesc.startPt.x;
        paramsOut.topMargin = blkDesc.startPt.y;
        FrameLayout blkLayoutOut = new FrameLayout(context);
        blkLayoutOut.setLayoutParams(paramsOut);
        blkLayoutOut.setId(newBlockViewId);
        blkLayoutOut.setTag(blkDesc); 
        // add block into the outer layout, and then add the outer layout into the block container
        blkLayoutOut.addView(blkLayout);
        blkLayoutOut.setVisibility(View.GONE);
        mBlockContainer.addView(blkLayoutOut, containerChildCount);
        
        // Add a gap view for the new block
        if (!isAnimating) return;
        { 
            // During animated adds, a text block's frame is drawn in software on API 17 and later.
            // A hidden, transparent gap view is appended at the end of the container for the new
            // block, so that gap view count keeps pace with the gaps of the next template.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                    && bIsTextBlock) {
                blkLayoutOut.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            // The gap id follows the number of blocks before this one: the second block (index 1)
            // gets gapIds[0], and the first block also uses gapIds[0].
            int gapLayoutId = containerChildCount > 0 ? gapIds[containerChildCount-1] : gapIds[0];
            RelativeLayout gapLayout = new RelativeLayout(context);
            View realGap = new View(context);
            realGap.setBackgroundColor(0x00000000);  
            realGap.setClickable(false);
            gapLayout.setId(gapLayoutId);
            BlkDesc blkDesc2 = BlockFactory.newBlock(BlockType.TYPE_GAP);
            gapLayout.setTag(blkDesc2);
            gapLayout.setGravity(Gravity.CENTER);
            gapLayout.addView(realGap);
            gapLayout.setBackgroundColor(0x00000000);
            gapLayout.setClickable(true);
            gapLayout.setVisibility(View.GONE);
            mBlockContainer.addView(gapLayout);
        }
    }
    
    /**
     * Adds several image blocks in one step. It requires at least two ids, walks the template
     * chain once per image, saves all components in one batch, and returns -1.
     */
    public int addMultipleImageBlocks(long[] imgIds) {

        Utility.assertTrue((imgIds != null && imgIds.length > 1), "");
        
        // Get the template id after adding all the new blocks
        final int newBlocksCount = imgIds.length;
        // The template id is advanced once per image. Adding three images to template T gives the
        // successor of the successor of the successor of T. A missing successor gives id 0 from
        // LayoutTemplateManager.
        int newTemplateId = mCurrentTemplate.getTempalteId();
        for (long id : imgIds) {
            newTemplateId = LayoutTemplateManager.getTemplateIdAfterAdd(newTemplateId);
        }
        // Prepare BlkDesc data!  adding all block data at once
        BlkDesc[] newBlocks = new BlkDesc[newBlocksCount];
        // Each image gets a placeholder block and a hidden view in order, so the new blocks take
        // the last orders and their ids follow the existing ones.
        for (int i = 0; i < newBlocksCount; i++) {
            long imageId = imgIds[i];
            Object[] objs = new Object[] { imageId };
            BlkDesc newBlock = BlockFactory.newBlock(BlockType.TYPE_IMG, objs);
            newBlock.size = new Point(1, 1);
            newBlock.startPt = new Point(0, 0);

            addBlockViewToContainer(newBlock, mTotalBlks.size(), true);
            mTotalBlks.add(newBlock);
            mTotalBlockCount++;
            newBlocks[i] = newBlock;
        }
        // change database information
        mBlockDb.addComponents(newBlocks, newTemplateId);
        mBlockDb.commitChanges(false);
        mFutureMapData = null;  // the map data will change by adding this multiple images
        changeLayoutTemplate_Animate(newTemplateId, false);
        // On the worker, after the 500 ms gap restore, the new blocks are revealed one at a time
        // through the UI thread, 150 ms apart. Each flies in from the opposite direction to a
        // single add, over 700 ms.
        mThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int startIdx = mTotalBlks.size() - newBlocksCount;
                for (int i = startIdx; i < mTotalBlks.size(); i++) {
                    final BlkDesc blk = mTotalBlks.get(i);
                    Callable<Void> task = new Callable<Void>() {
                        @Override
                        public Void call() {
                            View blkLayoutOut = mBlockContainer.findViewById(blk.viewId);
                            blkLayoutOut.setVisibility(View.VISIBLE);
                            blkLayoutOut.setTranslationX(-100);
                            blkLayoutOut.setTranslationY(-100);
                            blkLayoutOut.setAlpha(0.0f);
                            blkLayoutOut.setScaleX(0.7f);
                            blkLayoutOut.setScaleY(0.7f);
                            blkLayoutOut.setRotation(-30);
                            blkLayoutOut.setVisibility(View.VISIBLE);
                            blkLayoutOut.animate().alpha(1)
                                .scaleX(1).scaleY(1)
                                .setDuration(700)
                                .translationX(0).translationY(0).rotation(0)
                                .setInterpolator(new DecelerateInterpolator())
                                .start();
                            return null;
                        }
                    };
                    executeUiTaskAndWait(task);
                    try { Thread.sleep(150); } catch (InterruptedException e) {}
                }
                mActivityHandler.sendEmptyMessageDelayed(15, 700);
            }
        }, 20+500);
        mActivityHandler.sendEmptyMessage(10);
        return -1;
    }
    
    /**
     * Only map and image types are handled; others return 0 without changes, and 0 is returned in
     * every case. The block to change is the one recorded in mLastEditMapBlockId by the intent
     * builders. Its descriptor is updated in place, the view restores from it, and the new image
     * path is written to the database on the executor.
     */
    public int editBlock(BlockType blockType, Object... objs) {
        if (BlockType.TYPE_MAP.equals(blockType) || BlockType.TYPE_IMG.equals(blockType)) {
            Utility.assertTrue(mLastEditMapBlockId >= blockIds[0], "mLastEditMapBlockId = %d", mLastEditMapBlockId);
            // View id minus blockIds[0] gives the block order. An order past the current block
            // count, for example after a removal, returns without editing.
            final int editBlockIndex = mLastEditMapBlockId - blockIds[0];
            if (editBlockIndex >= mTotalBlks.size()) return 0;
            // getting new block data from this operation
            BlkDesc newBlock = BlockFactory.newBlock(blockType, objs);
            final Context context = mContext.get();
            BlkDesc originalBlock = mTotalBlks.get(editBlockIndex);
            BlkDescWrapper wrapper = new BlkDescWrapper(newBlock);
            
            // remove old image when need
            if (BlockType.TYPE_MAP.equals(blockType)) {
                // A map block's old image is deleted from MediaStore before its path is cleared
                // below, since deleteMapBlockImage reads that path.
                deleteMapBlockImage(context, originalBlock);
            }

            // update block data
            BlkMapDesc.setImageId(originalBlock, wrapper.getImageId());
            BlkMapDesc.setImagePath(originalBlock, null);  // it will be updated later
            BlkMapDesc.setRelativePos(originalBlock, wrapper.getRelativePos());
            if (BlockType.TYPE_IMG.equals(blockType)) {
                BlkImgDesc.setImageScale(originalBlock, wrapper.getScaleRatio());
                // A new image changes the photo locations, so map data is recomputed right away.
                mFutureMapData = mExecutor.submit(new GetMapDataTask(context, mTotalBlks));
            }
            
            BlockBaseLayout blkLayout = getBlockBaseLayout(originalBlock.viewId) ;
            blkLayout.setBackgroundColor(COLOR_LIGHT_GRAY);
            blkLayout.restoreBlockState(originalBlock, mRestoreListener);
            blkLayout.setTag(originalBlock);
            
            // update the path to database (async)
            final int blockOrder = editBlockIndex;
            final long imageId = wrapper.getImageId();
            // The path lookup runs off the UI thread; blockOrder is copied into a final local so
            // the task writes to the row it was started for.
            mExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    String imgPath = DecodeImageHelper.getImagePathFromId(context, imageId);
                    mBlockDb.onEditMapComponent(blockOrder, imgPath);
                    return null;
                }
            });
        }
        return 0;
    }

    /**
     * Replaces the image of the map block recorded in mLastEditMapBlockId with the image at
     * imageUri, placed at (transX, transY). The old image is deleted first, and the new path goes
     * to the database on the executor.
     */
    public void editMapBlock(Uri imageUri, final float transX, final float transY) {
        Utility.assertTrue(mLastEditMapBlockId >= blockIds[0], "mLastEditMapBlockId = %d", mLastEditMapBlockId);
        final int editBlockIndex = mLastEditMapBlockId - blockIds[0];
        if (editBlockIndex >= mTotalBlks.size()) return;
        final Context context = mContext.get();
        final BlkMapDesc originalBlock = (BlkMapDesc)mTotalBlks.get(editBlockIndex);
        
        deleteMapBlockImage(context, originalBlock);

        // update map block data
        final long imageId = Long.parseLong(imageUri.getLastPathSegment());
        // The image id is parsed from the Uri's last segment, so a content Uri ending in /42 gives
        // 42, and a non-numeric segment throws NumberFormatException. imgPath is cleared until the
        // background lookup finds the new path.
        originalBlock.imageId = imageId;
        originalBlock.imgPath = null;
        originalBlock.relativePos = new PointF(transX, transY);
        
        BlockBaseLayout blkLayout = getBlockBaseLayout(originalBlock.viewId) ;
        blkLayout.setBackgroundColor(COLOR_LIGHT_GRAY);
        blkLayout.restoreBlockState(originalBlock, mRestoreListener);
        
        final int blockOrder = editBlockIndex;
        mExecutor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                String imgPath = DecodeImageHelper.getImagePathFromId(context, imageId);
                mBlockDb.onEditMapComponent(blockOrder, imgPath);
                return null;
            }
        });
    }
    

    //-------------------------------------------------------------------------------------
    // Brief 
    //    Calculate the width and height for the next last block when adding one more block.  
    //    This method puts the final result in mNextLastBlockSize
    //-------------------------------------------------------------------------------------
    //
    private void prepareNextLastBlockSize() {
        // Posts the calculation to the worker and returns. The result is the pixel size the last
        // block would have after one more block is added, or (0, 0) when no larger template
        // exists.
        Log.i(TAG, "[ prepareNextLastBlockSize()   mHasDestroyInstance: %s", mHasDestroyInstance);
        mThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mHasDestroyInstance || mThread.isInterrupted()) return;
                // The worker thread's priority is lowered so that this template load does not
                // compete with UI work; the lower priority remains on the thread for later tasks.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                int idAfterAdd = mCurrentTemplate.getTemplateIdAfterAdd();
                if (idAfterAdd == 0) {
                    mNextLastBlockSize = new Point(0, 0);
                    return;
                } else {
                    Context context = mContext.get();
                    if (context == null) return;
                    mNextTemplate = LayoutTemplateManager.loadTemplate(idAfterAdd, context);
                    // set XY size and base block size
                    Point size = mNextTemplate.getTemplateSize();
                    // The grid and unit sizes are borrowed for the next template and restored
                    // afterwards, so the current layout's values are unchanged when the task ends.
                    final int preUnitSizeX = UNIT_SIZE_X;
                    final int preUnitSizeY = UNIT_SIZE_Y;
                    final int preColumnCount = mBlockColumnCount;
                    final int preRowCount = mBlockRowCount;
                    setXYSize(size.x, size.y);
                    BlkDesc lastBlk = mNextTemplate.getBlock(mNextTemplate.getBlocksCount() - 1);
                    setBlockUnitSize(mNextTemplate.getTemplateSize());

                    // Grid units times unit size, less one gap. For a unit size of 360 and a last
                    // block two units wide with GAP_W 10, the width is 710.
                    int lastBlockWidth = UNIT_SIZE_X * lastBlk.size.x - GAP_W;
                    int lastBlockHeight = UNIT_SIZE_Y * lastBlk.size.y - GAP_W;
                    Log.e(TAG, "LastBlockSize: %d, %d", lastBlockWidth, lastBlockHeight);
                    // re-assign the original screen-block unit size
                    UNIT_SIZE_X = preUnitSizeX;
                    UNIT_SIZE_Y = preUnitSizeY;
                    mBlockColumnCount = preColumnCount;
                    mBlockRowCount = preRowCount;
                    // A new Point is published instead of editing the old one, so readers see
                    // either the old size or the new one.
                    synchronized (mNextLastBlockSize) {
                        mNextLastBlockSize = new Point(lastBlockWidth, lastBlockHeight);
                    }
                }
            }
        });
    }
    
    
    //-------------------------------------------------------------------------------------
    // Remove block support
    //-------------------------------------------------------------------------------------
    //
    /* Animates the removal of the dropped block, updates the DB, and changes to the template after removing */
    public boolean removeBlock_Animate(ClipData clipData) {
        // Removes the block dropped onto the delete target, identified by the block id in the
        // ClipData. Returns true only when the page itself is removed; otherwise returns false and
        // removes the views after the shrink animation.
        Log.e(TAG, "[ removeBlock_Animate() ");
        ClipDataUtil clipDataUtil = new ClipDataUtil(clipData);
        
        int idBlockView = clipDataUtil.getBlockId();
        View blockLayout = mBlockContainer.findViewById(idBlockView);
        Utility.assertTrue(blockLayout != null);
        BlockBaseLayout blockBaseLayout = getBlockBaseLayout(idBlockView);
        int blockOrder = blockBaseLayout.getBlockOrder(); 
        // The successor id is read before any change; 0 means no smaller template exists.
        int newTemplateId = mCurrentTemplate.getTemplateIdAfterRemove(blockOrder);
        
        // Raised above its siblings so that the shrink-and-fade is not hidden behind neighboring
        // blocks.
        blockLayout.bringToFront();
        blockLayout.animate().setDuration(500)
            .setInterpolator(new AnticipateInterpolator())
            .alpha(0.0f).scaleX(0.2f).scaleY(0.2f).start();
        
        // Removing the first block when the template has no smaller successor removes the whole
        // page from the database, with no layout change here.
        if (blockOrder == 0 && newTemplateId == 0) {
            mBlockDb.removeCurrentPage();
            return true;
        }
        mBlockDb.removeComponent(blockOrder, newTemplateId);
        mBlockDb.commitChanges(false);

        mActivityHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The block's outer view and the container's last child are removed. Gap views are
                // always after the blocks, so the last child is a gap view, leaving one fewer gap
                // view for the smaller template.
                mBlockContainer.removeView(blockLayout);
                int childViewCount = mBlockContainer.getChildCount();
                mBlockContainer.removeViewAt(childViewCount - 1);
                mTotalBlockCount--;
                final BlkDesc removedBlocks = mTotalBlks.remove(blockOrder);
                Log.e(TAG, "!!!!!!!!!!!   %d", mTotalBlks.size());
                changeLayoutTemplate_Animate(newTemplateId, false);
                final Context context = mContext.get();
                // Map data is recomputed from the remaining blocks, and a removed map block's
                // image is deleted from MediaStore.
                mFutureMapData = mExecutor.submit(new GetMapDataTask(context, mTotalBlks));
                if (BlockType.TYPE_MAP.equals(removedBlocks.blockType)) {
                    deleteMapBlockImage(context, removedBlocks);
                }
                mActivityHandler.sendEmptyMessageDelayed(10, 500);
                mActivityHandler.sendEmptyMessageDelayed(15, 500);
            }
        }, DURATION_REMOVE_BLK_ANIMATION + 50);
        return false;
    }
    
    /**
     * Linear search by type over the current blocks.
     */
    public boolean isHaveBlockType(BlockType blkType) {
        boolean isFound = false;
        for (BlkDesc blk : mTotalBlks) {
            if (blk.blockType.equals(blkType)) {
                isFound = true;
                break;
            }
        }
        return isFound;
    }
    
    //-------------------------------------------------------------------------------------
    // Restore operations
    //-------------------------------------------------------------------------------------
    //
    /* Load page model view layout information (Block, Gap), and then build the layout */
    @Override
    public void loadFromDb(Context context, StoryListManager.StoryModel storyModel, int storyPage) {
        // Loads the blocks of storyPage from the database and rebuilds the views. It prefers the
        // saved pixel layout when that data passes the checks, and otherwise falls back to the
        // page's template, or to a guessed one when no template id was stored. Pending UI and
        // worker messages and decode tasks are cancelled first so that the previous page's work
        // stops.
        if (mHasDestroyInstance || mThread.isInterrupted()) return;
        Utility.assertTrue(storyModel != null && storyPage > 0, "[Eric] Invalid storyId, storyPage");
        mActivityHandler.removeCallbacksAndMessages(null);
        mThreadHandler.removeCallbacksAndMessages(null);
        mDecodeHelper.cancelAllTasks();
        // Gap views of the previous page are hidden before their descriptors are cleared; each gap
        // must still have a view with its id.
        for (final BlkDesc gap : mTotalGaps) {
            View view = mBlockContainer.findViewById(gap.viewId);
            view.setVisibility(View.GONE);
        }
        Log.e(TAG, "[ loadFromDb()    page:%d   (old)CurrentCount: (B%d, G%d)", storyPage, mTotalBlks.size(), mTotalGaps.size());
        mTotalBlks.clear();
        mTotalGaps.clear();
        // Fills both lists from the database and returns the stored template id.
        int pageTemplateId = mBlockDb.loadComponents(mTotalBlks, mTotalGaps, context, storyModel, storyPage);
        final Activity activity = (Activity)context;
        
        
        final int blocksCount = mTotalBlks.size();
        Log.e(TAG, "  - pageTemplateId:%d   (new)CurrentCount: (B%d, G%d)", pageTemplateId, blocksCount, mTotalGaps.size());
        
        boolean validData = true;
        // Template ids carry the block count in their hundreds: 303 / 100 is 3. If they disagree,
        // for example id 401 with three loaded blocks, the layout falls back to
        // DEFAULT_TEMPLATE_IDS[2], which is 303.
        if (pageTemplateId / 100 != blocksCount) {
            validData = false;
            Log.e(TAG, "The template id is wrong...   templateId:%d    mTotalBlks.size()=%d", pageTemplateId, blocksCount);
            final int[] DEFAULT_TEMPLATE_IDS = new int[] { 101, 202, 303, 401, 501, 602, };
            pageTemplateId = DEFAULT_TEMPLATE_IDS[blocksCount - 1];
            Log.d(TAG, "Set to the default template id: %d", pageTemplateId);
        } else {
            // Check the saved block data, scale it, and find the gaps among the blocks
            validData = isBlockPosSizeValid(mTotalBlks, mTotalGaps);
            // Saved geometry is scaled to this screen before gaps are searched, and a failed gap
            // search also sends the page to the template path.
            if (validData) {
                BlockSizeCalculator.scaleSavedBlocks(activity, mTotalBlks, mTotalGaps, pageTemplateId);
                validData = findGapsAmongBlocks(mTotalBlks, mTotalGaps);
            }
        }
        Log.e(TAG, "validData = " + validData);
        if (validData) {
            // the data from DB is valid, so rebuild the layout from it
            int layoutSizeX = 0, layoutSizeY = 0;
            // The layout extent is the farthest block edge. Blocks ending at (700, 500) and (1400,
            // 500) give a template size of (1400, 500); since that is 200 or more, setXYSize
            // treats it as pixels.
            for (BlkDesc blk : mTotalBlks) {
                layoutSizeX = Math.max(layoutSizeX, blk.endX());
                layoutSizeY = Math.max(layoutSizeY, blk.endY());
            }

            // Set mCurrentTemplate with special layout id and blocks' information
            LayoutTemplateDesc templateDesc = new LayoutTemplateDesc();
            mCurrentTemplate = templateDesc;  // IMPORTANT, build layout will depend on it
            templateDesc.setTemplateId(pageTemplateId);
            // The count covers blocks and gaps together, matching the addBlock calls below.
            templateDesc.setBlocksCount(blocksCount + mTotalGaps.size());
            templateDesc.setTemplateSize(layoutSizeX, layoutSizeY);
            // Marks the layout as saved, so buildBlockLayout_none_animate skips grid gap setup and
            // pixel conversion, and initLayout learns the source.
            templateDesc.setIsSavedLayout(true);
            int screenW = Utility.getScreenWidth(activity);
            int screenH = Utility.getScreenHeight(activity);
            templateDesc.setScreenSize(screenW, screenH);

            for (int i = 0; i < blocksCount; i++) {
                templateDesc.addBlock(mTotalBlks.get(i));
            }
            for (int i = 0; i < mTotalGaps.size(); i++) {
                templateDesc.addBlock(mTotalGaps.get(i));
            }
            buildBlockLayout(templateDesc);
            prepareNextLastBlockSize();
            final int templateId = pageTemplateId;
            // The synthetic template has no successor ids of its own. They are copied from the
            // stored template's header in the background, after which message 10 lets the activity
            // refresh.
            mExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    final TimeMeasure time = new TimeMeasure();
                    LayoutTemplateDesc.TemplateHeaderInfo header = LayoutTemplateManager.loadTemplateHeader(templateId, context);
                    mCurrentTemplate.setTemplateIdAfterAdd(header.mTemplateAfterAdd);
                    mCurrentTemplate.setTemplateIdAfterRemove(header.mTemplateAfterRemove);
                    mActivityHandler.sendEmptyMessage(10);
                    time.diffTime("(validData) loadTemplateHeader ; template_id: %d", templateId);
                    return null;
                }
            });
        } else {
            // Build layout from the template
            
            if (pageTemplateId == 0) {  // if page template ID doesn't exist, it will try to analyze it.
                // With no stored template id, a template is chosen from the page's component
                // models, and the time taken is logged.
                TimeMeasure time = new TimeMeasure();
                pageTemplateId = AutoFillUtils.determineTemplate(context, mBlockDb.getAllComponentModels());
                time.diffTime("## AutoFillUtils.determineTemplate()   Story:%s   Page:%d", 
                        storyModel.getName(), storyPage);
            }
            // The loaded blocks give their states to the template's blocks before the build, and
            // the template id is written back to the database.
            mCurrentTemplate = LayoutTemplateManager.loadTemplate(pageTemplateId, context);
            mCurrentTemplate.setBlockState(mTotalBlks);
            buildBlockLayout(mCurrentTemplate);
            prepareNextLastBlockSize();
            
            final int templateId = pageTemplateId;
            mBlockDb.changeTemplate(templateId);
            mActivityHandler.sendEmptyMessage(10);
        }
        // Both paths start gathering map data from the loaded blocks once the page is set up.
        mFutureMapData = mExecutor.submit(new GetMapDataTask(context, mTotalBlks));
    }

    /* Saves the sizes and positions of all blocks, and the image states of non-text blocks, to the database */
    @Override
    public Future savePageComponents() {
        // The logged block count assumes one fewer gap than blocks: 3 blocks and 2 gaps make 5
        // children, and (5 + 1) / 2 is 3.
        Log.d(TAG, "(savePageComponents)  blockCount=%d   mTotalBlks.size()=%d", 
                (mBlockContainer.getChildCount() + 1) / 2, mTotalBlks.size());
        final TimeMeasure time = new TimeMeasure();
        for (int i = 0; i < mTotalBlks.size(); i++) {
            final BlkDesc blkDesc = mTotalBlks.get(i);
            final View view = mBlockContainer.findViewById(blkDesc.viewId);
            
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                    view.getLayoutParams();
            // The size and margins are read from the live view, so they include any changes made
            // by dragging gaps.
            mBlockDb.onEditComponentSize(2, i,
                    params.width, params.height, params.leftMargin, params.topMargin);
            
            // Non-text blocks first write their view state into the descriptor, then the image
            // position and scale go to the database.
            if (BlockType.TYPE_TXT != blkDesc.blockType) {
                BlockBaseLayout blockLayout = (BlockBaseLayout)((ViewGroup) view).getChildAt(0);  // single view
                blockLayout.saveBlockState(blkDesc);
                BlkDescWrapper wrapper = new BlkDescWrapper(blkDesc);
                mBlockDb.onEditImageComponent(i, wrapper.getRelativePos().x, 
                		wrapper.getRelativePos().y, wrapper.getScaleRatio());
            }
        }
        time.diffTime("savePageComponents");

        // The final call with mode 1 returns the Future from the database proxy, so callers can
        // wait for the save to finish.
        return mBlockDb.onEditComponentSize(1, 0, 0, 0, 0, 0);
    }
    
    /**
     * Writes one block's live view size and margins to the database. Orders outside mTotalBlks are
     * ignored.
     */
    private void updateBlockPosSize(final int blockOrder) {
        if (blockOrder < 0 || blockOrder >= mTotalBlks.size()) return;
        final BlkDesc blkDesc = mTotalBlks.get(blockOrder);
        final View view = mBlockContainer.findViewById(blkDesc.viewId);
        
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        mBlockDb.onEditComponentSize(2, blockOrder,
                params.width, params.height, params.leftMargin, params.topMargin);
    }
    
    
    @Override
    public Future<ArrayList<StoryContentManager.PageModel>> commitStoryChanges(boolean clearDirtyFlag) {
        // Passes straight to the proxy; the Future gives the page models after the commit.
        return mBlockDb.commitChanges(clearDirtyFlag);
    }
    
    
    @Override
    public void setTotalBlockCount(int count) { mTotalBlockCount = count;  }
    
    public void resetContentMgr() {
        mBlockDb.resetContentMgr();
    }
    
    /**
     * Latest GetMapDataTask result. It is replaced by each new submit, and set to null by add
     * paths so that changeLayoutTemplate_Animate submits a new one.
     */
    private Future<MapBlockData> mFutureMapData;
    
    /**
     * Blocks until the pending map data is ready. Any failure, including a null future, is logged
     * and gives null. The crop window defaults to the next-block size from
     * prepareNextLastBlockSize.
     */
    public MapBlockData getMapBlockData(Context context) {
        MapBlockData mapData = null;
        try {
            Log.e(TAG, "mFutureMapData = " + mFutureMapData);
            mapData = mFutureMapData.get();
            if (mapData.latitudes != null)
                Log.d(TAG, "(getMapBlockData)  Length of latitudes: %d", mapData.latitudes.length);
        } catch (Exception e) {
            Log.e(TAG, "mapData = " + mapData);
            e.printStackTrace();
            return null;
        }
        mapData.cropWndW = mNextLastBlockSize.x;
        mapData.cropWndH = mNextLastBlockSize.y;
        return mapData;
    }

    //-------------------------------------------------------------------------------------
    // Get intent for other activities
    //-------------------------------------------------------------------------------------
    //

    /* Creates and returns intent of the map editor activity for other activity to start the activity */
    public Intent getMapEditorIntent(Context context, Message message) {
        // Returns null when no map data is available. The photo coordinates and image ids are
        // passed only when at least one location was found.
        MapBlockData mapData = getMapBlockData(context);
        Intent intent = null;
        if (mapData != null) {
            // Utility.isCNSKU() picks between the two map editor activities.
            if (Utility.isCNSKU()) {
                intent = new Intent(context, BaiduMapEditorActivity.class);
            } else {
                intent = new Intent(context, MapEditorActivity.class);
            }
            if (mapData.latitudes != null && mapData.latitudes.length > 0) {
                intent.putExtra("extra_latitudes",  mapData.latitudes);
                intent.putExtra("extra_longitudes", mapData.longitudes);
                intent.putExtra("extra_image_ids",  mapData.imgids);
            }

            if (message != null) {
                // With a message (as sent for a map tap, arg1 block id and obj descriptor), the
                // block is recorded for editMapBlock, and the crop window takes the block view's
                // actual size.
                mLastEditMapBlockId = message.arg1;
                
                View view = mBlockContainer.findViewById(mLastEditMapBlockId);
                if (view != null) {
                    mapData.cropWndW = view.getWidth();
                    mapData.cropWndH = view.getHeight();
                }

                BlkDesc blkDesc = (BlkDesc) message.obj;
                if (blkDesc instanceof BlkMapDesc) {
                    String path = ((BlkMapDesc)blkDesc).imgPath;
                    try {
                        // For an existing map image, the EXIF make attribute is compared with
                        // "normal": any other value sets extra_is_satellite true. A missing
                        // attribute adds no extra, and read errors are only logged.
                        ExifInterface exif = new ExifInterface(path);
                        if (exif.getAttribute(ExifInterface.TAG_MAKE) != null) {
                            boolean isSatellite = !exif.getAttribute(ExifInterface.TAG_MAKE).matches("normal");
                            intent.putExtra("extra_is_satellite", isSatellite);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            intent.putExtra("extra_crop_window_width_px", mapData.cropWndW);
            intent.putExtra("extra_crop_window_height_px", mapData.cropWndH);
        }
        return intent;
    }

    
    public Intent getPhotoPickerIntent(Context context, Message msg) {
        // The pick limit is the smaller of the free page slots and the total allowance. Four
        // blocks on the page and 598 overall give min(2, 2) = 2; with 599 overall it is 1. Editing
        // one block forces a limit of 1 and records the block.
        final int minimum_limit1 = MAX_BLOCK_COUNT - mTotalBlks.size();
        final int minimum_limit2 = 600 - mTotalBlockCount;
        final int pickLimit = Math.min(minimum_limit1, minimum_limit2);
        Intent intent = new Intent(context, PhotoPickerActivity.class);
        intent.putExtra("extra_limit", pickLimit);
        intent.putExtra("extra_show_cancel", true);
        if (msg != null) {
            // Pick one photo for map or image editing
            intent.putExtra("extra_limit", 1);
            mLastEditMapBlockId = msg.arg1;
        }
        return intent;
    }
    
    public Intent getPhotoEditorIntent(PackageManager packageManager, int blockId) {
        // A null PackageManager only records the block id for a later editBlock and returns null.
        if (packageManager == null) {
            mLastEditMapBlockId = blockId;
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        
        intent.setClassName("com.teltario.gallery", "com.teltario.gallery.photoeditor.PhotoEditor");
        // Four explicit editor components are tried in turn for ACTION_EDIT on images; the first
        // that resolves is returned, or null if none resolves.
        List<ResolveInfo> listLocal = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        
        if (listLocal.size() > 0) {
            Log.d(TAG, "[getPhotoEditorIntent] Find ASUS Studio !!");
        } else {
            intent.setClassName("com.android.gallery3d", "com.android.gallery3d.filtershow.FilterShowActivity");
            listLocal = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (listLocal.size() > 0) {
                Log.d(TAG, "[getPhotoEditorIntent] Find Gallery - FilterShowActivity !!");
            } else {
                
                intent.setClassName("com.android.gallery3d", "com.android.gallery3d.photoeditor.PhotoEditor");
                listLocal = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (listLocal.size() > 0) {
                    Log.d(TAG, "[getPhotoEditorIntent] Find Gallery - PhotoEditor !! (com.android)");
                } else {
                    intent.setClassName("com.google.android.gallery3d", "com.android.gallery3d.photoeditor.PhotoEditor");
                    listLocal = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (listLocal.size() > 0) {
                        Log.d(TAG, "[getPhotoEditorIntent] Find Gallery - PhotoEditor !! (com.google.android)");
                    } else { intent = null; }
                }
            }
        }
        return intent;
    }
    
    //-------------------------------------------------------------------------------------
    // Listeners
    //-------------------------------------------------------------------------------------
    //
    private class MyBlockEventListener implements BlockEventListener {

        /**
         * Drag start and drop-to-delete need no work here; dropping one block onto another swaps
         * them.
         */
        @Override
        public void onBlockDragStart(int id) {
        }

        @Override
        public void onBlockDropDel(int id) {
        }

        @Override
        public void onBlockDropChange(int fromId, int toId) {
            swapBlock(fromId, toId);
        }

        @Override
        public void onSingleTapBlock(int blockId, BlockType blockType, BlkDesc blkDesc) {
            // Image taps send message 16 with the block view id in arg1. Map taps send message 17
            // with the same arg1 and the descriptor in obj, which is the layout getMapEditorIntent
            // reads from its Message.
            if (BlockType.TYPE_IMG.equals(blockType)) {
                Message msg = Message.obtain(mActivityHandler, 16,
                        blockId, 0);
                msg.sendToTarget();
            } else if (BlockType.TYPE_MAP.equals(blockType)) {
                Message msg = Message.obtain(mActivityHandler, 17,
                        blockId, 0);  // same as: msg.arg1 = blockId;
                msg.obj = blkDesc;
                msg.sendToTarget();
            }
        }
    }
    
    /**
     * Receives messages from the block layouts on the Looper mBlockHandler was created on; the two
     * known codes are only logged.
     */
    private class BlockHandler extends Handler {
        private static final String TAG = "BlockHandler";

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_BLK_DRAG_START:
                    Log.e(TAG, "MSG_BLK_DRAG_START");
                    break;
                case MSG_BLK_DROP_DEL:
                    Log.e(TAG, "MSG_BLK_DROP_DEL");
                    final int id = msg.arg1;
                    break;
            }
        }
    }
    
    
    public interface BlockEventListener {
        public void onBlockDragStart(int id);
        public void onBlockDropDel(int id);
        public void onBlockDropChange(int fromId, int toId);
        public void onSingleTapBlock(int blockId, BlockType blockType, BlkDesc blkDesc);
    }

    
    /**
     * Photo coordinates and image ids in parallel arrays, plus the crop window in pixels passed to
     * the map editor.
     */
    public static class MapBlockData {
        public double[] latitudes = null;
        public double[] longitudes = null;
        public long[] imgids = null;
        public int cropWndW = 0;
        public int cropWndH = 0;
    }

    //-------------------------------------------------------------------------------------
    // Utility Section
    //-------------------------------------------------------------------------------------
    //
    // Do very simple checking ... assume that ONE block has the correct position (0, 0)
    private boolean isBlockPosSizeValid(ArrayList<BlkDesc> arrayBlk, ArrayList<BlkDesc> arrayGap) {
        // Saved geometry is accepted only when every block has positive size and non-negative
        // position, and exactly one block starts at (0, 0). Two blocks at the origin, or none,
        // fail the check.
        boolean isSizeValid = true;
        int countLeftTopBlock = 0;

        // check all sizes are correct
        for (int i = 0; i < arrayBlk.size(); i++) {
            final BlkDesc blk = arrayBlk.get(i); 
            if (blk.size.x <= 0 || blk.size.y <= 0 || blk.startPt.x < 0 || blk.startPt.y < 0) {
                isSizeValid = false;
                break;
            }
            if (blk.startPt.x == 0 && blk.startPt.y == 0) countLeftTopBlock++;
        }

        // invalid when no block or two or more blocks are on the left-top
        if (isSizeValid && countLeftTopBlock != 1) isSizeValid = false; 
        
        return isSizeValid;
    }
    
    private boolean findGapsAmongBlocks(ArrayList<BlkDesc> arrayBlk, ArrayList<BlkDesc> arrayGap) {
        boolean bValidGap = false;
        // A single block with no gaps is valid. Several blocks without gaps have their gaps
        // calculated, and any assertion or index failure gives false. Gaps already present, or no
        // blocks at all, also give false, which sends loadFromDb to the template path.
        if (arrayGap.size() == 0 && arrayBlk.size() == 1) {
            bValidGap = true;
        } else if (arrayGap.size() == 0 && arrayBlk.size() > 1) {
            final BlockGapCalculation calculation = new BlockGapCalculation();
            final TimeMeasure time = new TimeMeasure();
            try {
                calculation.setBlksArray(arrayBlk, arrayGap).findGapsAmongBlocks();
                bValidGap = true;
            } catch (AssertionError e) {
                e.printStackTrace();
                bValidGap = false;
                if (StoryEditorActivity.DBG_BUILD_BY_ERIC) {
                    Context context = mContext.get();
                    if (context != null) {
                        Toast.makeText(context, "Can't find gaps.... AssertionError", Toast.LENGTH_LONG).show();
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                bValidGap = false;
                if (StoryEditorActivity.DBG_BUILD_BY_ERIC) {
                    Context context = mContext.get();
                    if (context != null) {
                        Toast.makeText(context, "Can't find gaps.... IndexOutOfBoundsException", Toast.LENGTH_LONG).show();
                    }
                }
            }
            time.diffTime("## findGapsAmongBlocks()   (find %d gaps)", arrayGap.size());
        }
        return bValidGap;
    }
    
    
    /* Runs the task on the UI thread through the activity handler and waits for its result */
    private <T> T executeUiTaskAndWait(Callable<T> task) {
        // Wraps the task in a MyFutureTask and sends it to the activity handler as message 13. It
        // then blocks in get() until the receiver has run it, so it must not be called on the
        // thread that handles message 13. Interruption gives null, and a task exception is
        // rethrown as RuntimeException. With no activity handler, the task never runs and null is
        // returned.
        T result = null;
        final MyFutureTask<T> myFuture = new MyFutureTask<T>(task);
        
        if (mActivityHandler != null) {
            Message msg = mActivityHandler.obtainMessage(13, myFuture);
            // The send time in milliseconds is split across the two int arguments: 56789 gives
            // arg1 5 and arg2 6789, while the full value travels in sendTime.
            long curTime = Calendar.getInstance().getTimeInMillis();
            msg.arg1 = (int)(curTime / 10000);
            msg.arg2 = (int)(curTime % 10000);
            myFuture.sendTime = curTime;
            mActivityHandler.sendMessage(msg);
            try { result = myFuture.get(); } catch (InterruptedException e) {
            } catch (ExecutionException e) { throw new RuntimeException(e); }
        }
        return result;
    }

    //-------------------------------------------------------------------------------------
    // This section will handle swapping of 2 blocks when users drop one block to the other.
    //-------------------------------------------------------------------------------------
    //
    private void swapBlock(int firstId, int secondId) {
        // Swaps two blocks by moving their contents between slots. Positions and sizes stay with
        // the slots, so only the content and descriptors change places. The views fade out, the
        // database is updated, and after 170 ms the inner layouts are exchanged and faded back in.
        Log.e(TAG, "[ swapBlock()   blockId:  %d, %d", firstId, secondId);
        ViewGroup vg1 = (ViewGroup) mBlockContainer.findViewById(firstId);
        ViewGroup vg2 = (ViewGroup) mBlockContainer.findViewById(secondId);
        int order1 = firstId - blockIds[0], order2 = secondId - blockIds[0];
        // After swapping the descriptors in the list, their size and start points are swapped
        // back, so each order keeps its slot's geometry and only the content moves.
        Collections.swap(mTotalBlks, order1, order2);
        // keep positions and sizes in place, and set valid block ID number (sequence)
        swapPointData(mTotalBlks.get(order1).size, mTotalBlks.get(order2).size);
        swapPointData(mTotalBlks.get(order1).startPt, mTotalBlks.get(order2).startPt);
        // viewIds are reassigned by index, so blockIds[i] again matches order i after the swap.
        for (int i = 0; i < mTotalBlks.size(); i++) {
            final BlkDesc blkDesc = mTotalBlks.get(i);
            blkDesc.viewId = blockIds[i];
        }
        
        final View v1 = vg1.getChildAt(0);  // obtain block layout
        final View v2 = vg2.getChildAt(0);  // obtain block layout
        vg1.animate().alpha(0).setDuration(150).start();
        vg2.animate().alpha(0).setDuration(150).start();
        
        // update the order (position) of block and update DB data
        TimeMeasure time = new TimeMeasure();
        // The database swaps the two components and stores both slots' current sizes before the
        // commit.
        mBlockDb.swapComponent(order1, order2);
        updateBlockPosSize(order1);  // update position
        updateBlockPosSize(order2);
        mBlockDb.commitChanges(false);
        time.diffTime("swapComponent");
        // animate swapping image
        mActivityHandler.postDelayed(new Runnable() {
            // After the 150 ms fade-out, each inner block layout moves into the other slot's
            // frame, the frames are retagged with the descriptors now at their orders, and both
            // layouts reset to default state at their new sizes before fading in.
            @Override
            public void run() {
                // Layout phase of swapping blocks
                {
                    // remove views, and then add view in new place
                    vg1.removeViewAt(0);
                    vg2.removeViewAt(0);
                    vg1.addView(v2);
                    vg2.addView(v1);
                    vg1.setTag(mTotalBlks.get(order1));
                    vg2.setTag(mTotalBlks.get(order2));
                    // re-apply to the new layout
                    BlockBaseLayout blockBase1 = (BlockBaseLayout)vg1.getChildAt(0);
                    BlockBaseLayout blockBase2 = (BlockBaseLayout)vg2.getChildAt(0);
                    blockBase1.restoreDefaultState(null);
                    blockBase2.restoreDefaultState(null);
                }
                
                // do animation
                vg1.animate().alpha(1).setDuration(150).start();
                vg2.animate().alpha(1).setDuration(150).start();
            }
        }, 20 + 150);
    }
    
    /**
     * Swaps coordinates in place, so every holder of these Point objects sees the change.
     */
    private void swapPointData(Point pt1, Point pt2) {
        int temp = pt1.x;
        pt1.x = pt2.x;
        pt2.x = temp;

        temp = pt1.y;
        pt1.y = pt2.y;
        pt2.y = temp;
    }
    
    
    private void deleteMapBlockImage(final Context context, final BlkDesc mapBlock) {
        // Only map blocks are accepted. The path is read on the calling thread before editBlock or
        // editMapBlock clears it, and the MediaStore row whose _data column equals that path is
        // deleted on the executor.
        Utility.assertTrue(BlockType.TYPE_MAP.equals(mapBlock.blockType));

        // delete map image from MediaStore
        final BlkDescWrapper wrapper = new BlkDescWrapper(mapBlock);
        wrapper.getImageId();
        final String imgPath = wrapper.getImagePath();
        mExecutor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                context.getContentResolver().delete(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "_data=?", new String[]{ imgPath });
                return null;
            }
        });
    }
    
    private BlockBaseLayout getBlockBaseLayout(int viewId) {
        // Returns the inner block layout of the outer frame with this view id. An unknown id
        // throws NullPointerException rather than giving null.
        return (BlockBaseLayout)((ViewGroup)mBlockContainer.findViewById(viewId)).getChildAt(0);
    }
    
    /**
     * Copies the live view geometry back into the descriptors, with gap boxes shrunk to the real
     * gap, and then has BlockGapCalculation check the gaps against the blocks.
     */
    public void checkAdjacentNearGap() {
        // read the current block and gap positions/sizes back from their views
        for (int i = 0; i < mTotalBlks.size(); i++) {
            final BlkDesc blkDesc = mTotalBlks.get(i);
            View blockLayout = mBlockContainer.findViewById(blkDesc.viewId);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) blockLayout.getLayoutParams();
            blkDesc.startPt = new Point(params.leftMargin, params.topMargin);
            blkDesc.size = new Point(params.width, params.height);
        }
        for (int i = 0; i < mTotalGaps.size(); i++) {
            final GapDesc gapDesc = (GapDesc)mTotalGaps.get(i);
            View gapLayout = mBlockContainer.findViewById(gapDesc.viewId);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) gapLayout.getLayoutParams();
            // Works on a copy so the live gap view keeps its widened touch area. With NEAR_GAP_W
            // 20, a vertical gap view of width 50 at leftMargin 280 becomes width 10 at 300.
            FrameLayout.LayoutParams paramsCopy = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams)params);
            
            // shrink the enlarged gap area back to the real gap
            if (gapDesc.isVertical()) {
                paramsCopy.width -= NEAR_GAP_W * 2;  /* NEAR_GAP_W = GAP_W * 2 */
                paramsCopy.leftMargin += NEAR_GAP_W;
            } else {
                paramsCopy.height -= NEAR_GAP_W * 2;
                paramsCopy.topMargin += NEAR_GAP_W;
            }
            gapDesc.startPt = new Point(paramsCopy.leftMargin, paramsCopy.topMargin);
            gapDesc.size = new Point(paramsCopy.width, paramsCopy.height);
        }
        
        // Special handle for Four-Square block (debug builds only)
        if (StoryEditorActivity.DBG_BUILD_BY_ERIC && mTotalBlks.size() == 4) {
            // In debug builds with four blocks, fixed positions and sizes overwrite the values
            // just read.
            mTotalBlks.get(0).startPt = new Point(0, 0);
            mTotalBlks.get(0).size = new Point(1236, 491);
            mTotalBlks.get(1).startPt = new Point(1256, 0);
            mTotalBlks.get(1).size = new Point(184, 491);
            mTotalBlks.get(2).startPt = new Point(0, 511);
            mTotalBlks.get(2).size = new Point(1236, 491);
            mTotalBlks.get(3).startPt = new Point(1256, 511);
            mTotalBlks.get(3).size = new Point(184, 491);
            mTotalGaps.get(0).startPt = new Point(1236, 0);
            mTotalGaps.get(1).startPt = new Point(1236, 511);
        }
        
        dbgPrintBlocksInfo(mTotalBlks, mTotalGaps);
        final BlockGapCalculation calculation = new BlockGapCalculation();
        calculation.setBlksArray(mTotalBlks, mTotalGaps);
        calculation.checkAdjacentNearGap();
    }

    @Override
    public int getCurrentPageDirtyFlag() {
        // The dirty flag and thumbnail state are kept by the database proxy; these methods only
        // pass through.
        return mBlockDb.getDirtyFlag();
    }
    
	public boolean isThumbnailDirty() {
		return mBlockDb.isThumbnailDirty();
	}
	
	public void clearThumbnailDirty() {
	    mBlockDb.clearThumbnailDirty();
	}
	
	//-----------------------------------------------------------------------------------------------------
	// Callback listeners
    //-----------------------------------------------------------------------------------------------------
    //
	private final RestoreStateListener mRestoreListener = new RestoreStateListener() {
        // Runs when a block has finished restoring its content. It clears the light gray
        // placeholder background and reports DONE.
        @Override
        public int restoreComplete(BlockBaseLayout blockLayout) {
            Log.d(TAG, "[ restoreComplete()");
            blockLayout.setBackgroundColor(0x00000000);
            return RestoreStateListener.DONE;
        }
	};
	
    /**
     * Callback result: DONE and WAIT are the two codes a listener can return from restoreComplete.
     */
    public interface RestoreStateListener {
        public static final int DONE = 0;
        public static final int WAIT = 1;
        public int restoreComplete(BlockBaseLayout blockLayout);
    }

    public void setGapColor(int color) {
    }
    
    public void setBlockCornerRadius(int radius) {
        // The radius is stored for blocks created later and applied to the existing block layouts,
        // skipping gap descriptors and missing layouts.
        mBlockCornerRadius = radius;
        for (BlkDesc blk : mTotalBlks) {
            if (BlockType.TYPE_GAP.equals(blk.blockType)) continue;
            int viewId = blk.viewId;
            BlockBaseLayout blockLayout = getBlockBaseLayout(viewId);
            if (blockLayout != null) blockLayout.setCornerRadius(radius);
        }
    }
    
    /**
     * Page models are read from the database proxy.
     */
    public ArrayList<StoryContentManager.PageModel> getPageModelContents() {
        return mBlockDb.getPageModelContents();
    }
    
    @Deprecated
    public int getTotalBlockWidth() {
        // The farthest right edge of any block, 0 when there are none. The height is computed only
        // for the log line.
        int layoutSizeX = 0, layoutSizeY = 0;
        for (BlkDesc blk : mTotalBlks) {
            layoutSizeX = Math.max(layoutSizeX, blk.endX());
            layoutSizeY = Math.max(layoutSizeY, blk.endY());
        }
        Log.e(TAG, "layoutSize = (%d, %d)", layoutSizeX, layoutSizeY);
        return layoutSizeX;
    }
    
    //-----------------------------------------------------------------------------------------------------
    // Debug Component
    //-----------------------------------------------------------------------------------------------------
    //
    public static void dbgBlkDesc(String tag, BlkDesc blk, int idx) {
        // Logs one descriptor's type, position and size under the caller's tag.
        Log.e(tag, "(%d)  type:%s   pos:(%d, %d)   size:(%d, %d)",
                idx, blk.blockType,
                blk.startPt.x, blk.startPt.y,
                blk.size.x, blk.size.y);
    }
    
    protected static void dbgPrintBlocksInfo(ArrayList<BlkDesc> totalBlks, ArrayList<BlkDesc> totalGaps) {
        // Logs each block and then each gap. A null gap list skips the second part.
        for (int i = 0; i < totalBlks.size(); i++) {
            final BlkDesc blkDesc = totalBlks.get(i);
            Log.d(TAG, "Block:%d   Pos:(%d, %d)    Size:(%d, %d)", i, blkDesc.startPt.x, blkDesc.startPt.y, blkDesc.size.x, blkDesc.size.y);
        }
        if (totalGaps == null)
            return;
        for (int i = 0; i < totalGaps.size(); i++) {
            final GapDesc gapDesc = (GapDesc)totalGaps.get(i);
            Log.d(TAG, "Gap:%d   Pos:(%d, %d)    Size:(%d, %d)", i, gapDesc.startPt.x, gapDesc.startPt.y, gapDesc.size.x, gapDesc.size.y);
        }
    }
    
    /* Debug - show and dump current information */
    protected void dbgPrintCurrentState() {
        // Dumps every container child's id, implied block order, margins, tag and children, then
        // the descriptor lists with their view ids, for comparing views with descriptors after a
        // failure.
        Log.d(TAG, "[ dbgPrintCurrentState()");
        final int childsCount = mBlockContainer.getChildCount();
        final int totalBlkSize = mTotalBlks.size();
        final int totalGapSize = mTotalGaps.size();
        Log.d(TAG, "childsCount:%d, totalBlkSize:%d, totalGapSize:%d", childsCount, totalBlkSize, totalGapSize);

        for (int child = 0; child < childsCount; child++) {
            final View childView = mBlockContainer.getChildAt(child);
            String childViewString = childView.toString().replace("com.teltario.story.storyeditor.", "");
            Log.d(TAG, "Child:%d   View: %s", child, childViewString);
            // The order shown is view id minus blockIds[0]; for gap views this gives a number that
            // is not a block order.
            Log.d(TAG, "   id: %d   (blockOrder: %d)", childView.getId(), (childView.getId()-blockIds[0]));
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)childView.getLayoutParams();
            if (params == null) Log.e(TAG, "   params is null");
            else Log.d(TAG, "   param  marginLT:(%d, %d)   WH:(%d, %d)", params.leftMargin, params.topMargin, params.width, params.height);
            final Object tag = childView.getTag();
            Log.d(TAG, "   tag: " + tag); 
            if (childView instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup)childView;
                Log.d(TAG, "   vg childCount: %d", vg.getChildCount()); 
                for (int i = 0; i < vg.getChildCount(); i++) {
                    Log.d(TAG, "   vg child: %s", vg.getChildAt(i));
                }                
            }
        }

        Log.i(TAG, "mTotalBlks --");
        for (int i = 0; i < totalBlkSize; i++) {
            Log.d(TAG, "(%d)  %s   id:%d(%d)", i, mTotalBlks.get(i).toString(), mTotalBlks.get(i).viewId, mTotalBlks.get(i).viewId-blockIds[0]);
        }
        Log.i(TAG, "mTotalGaps --");
        for (int i = 0; i < totalGapSize; i++) {
            Log.d(TAG, "(%d)  %s", i, mTotalGaps.get(i).toString());
        }
    }
    
}
