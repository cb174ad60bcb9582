/*
 * Manages database access for the block editor's current page, converting between the editor's
 * block descriptors and stored component models. loadComponents must run first: it fixes the page,
 * builds the component manager and caches the page's components, which the edit callbacks read by
 * block order. Most writes run as tasks on one single-thread executor, so they apply in submission
 * order, and commitChanges refreshes the cache from the committed content. Block orders are
 * 0-based in the editor and passed to the manager plus one. Dirty flags record whether frames or
 * contents changed since loading.
 */
package com.teltario.story.storyeditor;

import android.content.Context;
import android.graphics.PointF;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.teltario.story.provider.StoryContentManager;
import com.teltario.story.provider.StoryContentManager.ComponentModel;
import com.teltario.story.provider.StoryContentManager.PageModel;
import com.teltario.story.provider.StoryListManager.StoryModel;
import com.teltario.story.storyeditor.BlockBaseManager.BlkDesc;
import com.teltario.story.storyeditor.BlockBaseManager.BlkMapDesc;
import com.teltario.story.storyeditor.BlockBaseManager.BlockType;
import com.teltario.story.util.Log;
import com.teltario.story.util.TimeMeasure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BlockDbProxy implements OnEditComponentListener {

	private static final String TAG = "BlockDbProxy";

	private Context				mContext			 = null;
	private StoryContentManager	mStoryContentMgr	 = null;
	/**
	 * Page number handed to the content manager; -1 until loadComponents sets it. Tasks copy it
	 * when they are submitted, so a later page switch does not redirect work that is already
	 * queued.
	 */
	private int					mCurrentPage		 = -1;
	// Current pages contents
	private ArrayList<ComponentModel> mComponentModels = null;
	// SingleThreadExecutor for DataBase Executing
	private ExecutorService		mExecutor			= Executors.newSingleThreadExecutor(new BlockBaseManager.MyThreadFactory("BlockDb-"));
	/**
	 * Most recent commit task; loadComponents waits on it so a page is never read while a commit
	 * is still pending.
	 */
	private Future<ArrayList<PageModel>>		mLastCommitFuture = null;
	// Flags for dirty impact on Database
	public static final int   FLAG_DIRTY_FRAME = 0x01;
	public static final int   FLAG_DIRTY_CONTENT = 0x02;
	/**
	 * Bitmask of FLAG_DIRTY_FRAME and FLAG_DIRTY_CONTENT; after both a resize and a content edit
	 * it reads 0x03. It is reset to 0 on load and by a commit asked to clear it.
	 */
	private int 		mFlagPageDirty		= 0x00;
	/**
	 * Set by every commit and image edit, cleared only through clearThumbnailDirty.
	 */
	private boolean		mThumbnailDirty		= true;

	// ==================================================
	protected int loadComponents(ArrayList<BlkDesc> arrayBlk, ArrayList<BlkDesc> arrayGap, Context context, StoryModel storyModel, int storyPage) {
		TimeMeasure time = new TimeMeasure();
		mCurrentPage = storyPage;
		mFlagPageDirty = 0;

		// Blocks the calling thread until the previous commit finishes; an interrupt or task
		// failure is only printed, and in that case the future is kept and waited on again at the
		// next load.
		if (mLastCommitFuture != null) {
			try {
				mLastCommitFuture.get();
				mLastCommitFuture = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}

		// The manager is created once and reused across pages; it is recreated only after
		// resetContentMgr has set it to null, and the new context is stored either way.
		if (mStoryContentMgr == null)
			mStoryContentMgr = new StoryContentManager(context, storyModel);
		mContext = context;
		PageModel page = mStoryContentMgr.getPage(storyPage);
		ArrayList<ComponentModel> allComponents = page.getAllComponents();
		this.mComponentModels = allComponents;

		for (int i = 0; i < allComponents.size(); i++) {
			ComponentModel comp = allComponents.get(i);
			BlkDesc blk = BlockFactory.newBlock(comp);
			// Gaps and content blocks go into separate caller-owned lists, appended to without
			// clearing, while mComponentModels keeps every component in stored order.
			if (blk.blockType == BlockType.TYPE_GAP) 		arrayGap.add(blk); 
			else											arrayBlk.add(blk);
			Log.d(TAG, "(loadComponents) #%d  %s", i, blk.toString());
		}
		Log.e(TAG, "Array Size(blk/gap) = %d/%d", arrayBlk.size(), arrayGap.size());
		time.diffTime("Load from DB");
		// The page's template id is returned so the caller can lay out the blocks it just
		// received.
		return page.getTemplate();
	}

	// ==================================================
	protected int swapComponent(int idxComp1, int idxComp2) {
		Log.e(TAG, "[ swapComponent()   idxComp1 = %d     idxComp2 = %d", idxComp1+1, idxComp2+1);

		TimeMeasure time = new TimeMeasure();
		// Runs synchronously on the calling thread, not on the executor. The 0-based indices
		// become 1-based, so swapping blocks 0 and 2 asks the manager to swap components 1 and 3.
		int valResult = mStoryContentMgr.swapComponent(mCurrentPage, idxComp1 + 1, idxComp2 + 1);
		time.diffTime("#DB# swapComponent");

		// Reload the cache so later edits by block order see the swapped order.
		PageModel page = mStoryContentMgr.getPage(mCurrentPage);
		ArrayList<ComponentModel> allComponents = page.getAllComponents();
		mComponentModels = allComponents;

		return valResult;
	}

	// ==================================================
	public Future<Integer> addComponents(final BlkDesc[] blocks, final int template) {
		// Captured now so the task adds to this page even if another page loads before it runs.
		final int targetPage = mCurrentPage;
		Callable<Integer> taskAddComp = new MyCallable<Integer>() {
			@Override
			public Integer callThrow() {
				// The flag is set when the task runs, not when addComponents is called.
				mFlagPageDirty |= FLAG_DIRTY_CONTENT;

				ComponentModel[] components = new ComponentModel[blocks.length];
				for (int i = 0; i < blocks.length; i++) {
					BlkDesc blk = blocks[i];
					if (blk.blockType == BlockType.TYPE_IMG || blk.blockType == BlockType.TYPE_MAP) {
						BlkMapDesc mapDesc = (BlkMapDesc) blk;
						// Image and map blocks with no path get one resolved from their image id
						// before conversion, and the path is written back into the caller's
						// descriptor.
						if (mapDesc.imgPath == null || mapDesc.imgPath.length() <= 0) {
							String result = DecodeImageHelper.getImagePathFromId(mContext, mapDesc.imageId);
							mapDesc.imgPath = result;
						}
					}
					components[i] = BlockDbProxy.getComponentModelFromBlkDesc(blk);
				}

				ArrayList<ComponentModel> compList = new ArrayList<ComponentModel>(Arrays.asList(components));
				// The Integer result of the manager's addComponents is the value of the returned
				// future.
				return mStoryContentMgr.addComponents(targetPage, compList, template);
			}
		};
		return mExecutor.submit(taskAddComp);
	}

	public Future<Integer> removeComponent(final int blockOrder, final int template) {
		Log.i(TAG, "[ removeComponent()   mCurrentPage:%d   blockOrder:%d   template:%d", mCurrentPage, blockOrder, template);

		final int targetPage = mCurrentPage;
		Callable<Integer> task = new MyCallable<Integer>() {
			@Override
			public Integer callThrow() {
				TimeMeasure time = new TimeMeasure();
				// The 0-based block order becomes the manager's 1-based component index.
				int valResult = mStoryContentMgr.removeComponent(targetPage, blockOrder + 1, template);
				time.diffTime("#DB# removeComponent");
				return valResult;
			}
		};
		return mExecutor.submit(task);
	}

	// ==================================================
	public void removeCurrentPage() {
		// Runs synchronously and does not commit or change mCurrentPage.
		PageModel curPageModel = mStoryContentMgr.getPage(mCurrentPage);
		mStoryContentMgr.removePage(curPageModel);
	}

	public void changeTemplate(int template) {
		// The template switch runs on the calling thread; the commit that follows is queued behind
		// any pending edits.
		mStoryContentMgr.switchTemplate(mCurrentPage, template);
		commitChanges (false);
	}

	// ==================================================
	protected Future<ArrayList<PageModel>> commitChanges(final boolean clearDirtyFlag) {
		Log.i(TAG, "[ commitChanges()   clearDirtyFlag:%s    mFlagPageDirty:%s", clearDirtyFlag, mFlagPageDirty);
		mThumbnailDirty = true;
		final int targetPage = mCurrentPage;

		Callable<ArrayList<PageModel>> commit = new MyCallable<ArrayList<PageModel>>() {
			@Override
			public ArrayList<PageModel> callThrow() {
				// Clearing happens inside the task, so flags raised by tasks queued earlier are
				// cleared too, while flags raised on the caller thread after submission may also
				// be wiped.
				if (clearDirtyFlag) mFlagPageDirty = 0;
				ArrayList<PageModel> val = mStoryContentMgr.commit();
				// Pages are 1-based and the returned list 0-based, so committing page 3 refreshes
				// the cache from element 2.
				ArrayList<ComponentModel> allComponents = val.get(targetPage - 1).getAllComponents();
				mComponentModels = allComponents;
				return val;
			}
		};
		Future<ArrayList<PageModel>> future = mExecutor.submit(commit);
		// Remembered so the next loadComponents waits for this commit.
		mLastCommitFuture = future;
		return future;
	}

	// ==================================================
	protected void resetContentMgr() {
		// The next loadComponents will build a new manager.
		mStoryContentMgr = null;
	}

	// ==================================================
	public static ComponentModel getComponentModelFromBlkDesc(BlkDesc blk) {
        BlkDescWrapper wrapper = new BlkDescWrapper(blk);
        // Builds a new model from a live descriptor: size and type come from the block, info from
        // the wrapper. Image blocks add path, offset and scale, map blocks path and offset only,
        // and text blocks keep the builder's defaults for those fields.
        ComponentModelGetter compGetter = new ComponentModelGetter(blk.size.x, blk.size.y, blk.blockType)
        								  .setInfo(wrapper.getComponentModelInfo());
        Log.e(TAG, "getComponentModelInfo() = " + wrapper.getComponentModelInfo());

        if (blk.blockType == BlockType.TYPE_IMG) {
            compGetter.setPath(wrapper.getImagePath())
            .setTranslate(wrapper.getRelativePos())
            .setScale(wrapper.getScaleRatio());
        } else if (blk.blockType == BlockType.TYPE_TXT) {
            // do nothing.
        } else if (blk.blockType == BlockType.TYPE_MAP) {
            compGetter.setPath(wrapper.getImagePath())
            .setTranslate(wrapper.getRelativePos());
        }

        return compGetter.getComponentModel();
	}

	// ==================================================
	public static ComponentModel getComponentModelFromBlkDesc(BlkDesc blkSizePos, ComponentModel compInfo) {
		// The info string starts empty and gets only the block's start position, plus text and
		// gravity when the stored component is text.
		ComponentInfoHelper compHelper = new ComponentInfoHelper()
										 .setPosX(blkSizePos.startPt.x)
										 .setPosY(blkSizePos.startPt.y);

		if (BlockType.TYPE_TXT.ordinal() == compInfo.getType()) {
			ComponentInfoWrapper info = new ComponentInfoWrapper(compInfo);
			compHelper.setText(info.getTextString(), info.getTextGravity());
		}

		// Size comes from the descriptor, while type, path, scale and translation are copied from
		// the stored model.
		ComponentModelGetter compGetter = new ComponentModelGetter(blkSizePos.size.x, blkSizePos.size.y, compInfo.getType())
										  .setInfo(compHelper.getInfo())
										  .setPath(compInfo.getPath())
										  .setScale(compInfo.getScale())
										  .setTranslate(new PointF(compInfo.getTranslateX(), compInfo.getTranslateY()));

		return compGetter.getComponentModel();
	}

	// ==================================================

	@Override
	// Save the New BlockDesc's startPt && width & height
	public Future onEditComponentSize(final int motionAction, final int blockOrder, final int width, final int height,
										int leftMargin, int topMargin) {
		// Before any page is loaded there is no cache, so the event is ignored and no future is
		// returned.
		if (mComponentModels == null)
			return null;

		mFlagPageDirty |= FLAG_DIRTY_FRAME;
		Future future;
		// Every non-release event, such as ACTION_MOVE, queues an update of size and position;
		// only ACTION_UP commits.
		if (motionAction != MotionEvent.ACTION_UP) {
			// ===== COMPONENT DRAGGING
			final ComponentModel comp = mComponentModels.get(blockOrder);
			final int targetEditPage = mCurrentPage;

			ComponentInfoHelper infoHelper = new ComponentInfoHelper(comp.getInfo());
			// The new position is written into the info string on the caller thread at event time,
			// so each queued task carries the position of its own event.
			final String strInfo = infoHelper.setPos(leftMargin, topMargin)
									.getInfo();

			Callable<Void> editTask = new MyCallable<Void>() {
				@Override
				public Void callThrow() {
					// Update size in ComponentModel
					mStoryContentMgr.editComponent(targetEditPage, blockOrder + 1, width, height,
							comp.getTranslateX(), comp.getTranslateY(), comp.getScale());

					// Update Position in info(json string)
					mStoryContentMgr.replaceComponent(
							targetEditPage, blockOrder + 1,
							comp.getPath(),
							strInfo,
							comp.getType(),
							comp.getTranslateX(), comp.getTranslateY(),
							comp.getScale());
					return null;
				}
			};
			future = mExecutor.submit(editTask);
		} else {
			// ===== DRAGGING END
			future = commitChanges(false);
		}
		return future;
	}

	@Override
	public void onEditTextComponent(int blockOrder, String text, int gravity) {
		// The text info is rebuilt from the cached model's existing info, then replaced
		// synchronously on the caller thread before a commit is queued.
		ComponentModel comp = mComponentModels.get(blockOrder);
		String oldInfo = comp.getInfo();

		ComponentInfoHelper infoHelper = new ComponentInfoHelper(oldInfo);
		String strInfo = infoHelper.setText(text, gravity)
						 .getInfo();

		mFlagPageDirty |= FLAG_DIRTY_CONTENT;
		mStoryContentMgr.replaceComponent(
				mCurrentPage, blockOrder + 1,
				comp.getPath(),
				strInfo,
				comp.getType(),
				comp.getTranslateX(), comp.getTranslateY(),
				comp.getScale());
		commitChanges (false);
	}

	@Override
	public void onEditImageComponent(int blockOrder, final float transX, final float transY, final float scale) {
		onEditImageComponent (blockOrder, transX, transY, scale, null);
	}

	public void onEditImageComponent(final int blockOrder, final float transX, final float transY, final float scale, String imagePath) {
		Log.d(TAG, "[ onEditImageComponent()    pageNum:%d, blockOrder:%d, Trans:(%.1f, %.1f) scale:%.2f", mCurrentPage, blockOrder, transX, transY, scale);

		// An order at or beyond the cached size is logged and ignored, so no task is queued.
		if (blockOrder >= mComponentModels.size()) {
			Log.e(TAG, "IndexOutOfBounds! mComponentModels.size() = %d", mComponentModels.size());
			return;
		}

		final ComponentModel comp = mComponentModels.get(blockOrder);
		// A null or empty imagePath keeps the component's current path, so the four-argument
		// overload changes only the offset and scale.
		final String path = TextUtils.isEmpty(imagePath)? comp.getPath() : imagePath;

		mThumbnailDirty = true;
		mFlagPageDirty |= FLAG_DIRTY_CONTENT;

		final int targetPage = mCurrentPage;

		Callable<Void> editTask = new MyCallable<Void>() {
			@Override
			public Void callThrow() {
				mStoryContentMgr.replaceComponent(
						targetPage, blockOrder + 1,
						path,
						comp.getInfo(),
						comp.getType(),
						transX, transY,
						scale);
				return null;
			}
		};
		// The future is dropped, so the only way to wait for this edit is a later commit queued
		// behind it.
		mExecutor.submit(editTask);
	}

	public void onEditMapComponent(int blockOrder, String mapImagePath) {
		Log.d(TAG, "[ onEditMap()    mapImagePath: %s", mapImagePath);

		ComponentModel comp = mComponentModels.get(blockOrder);
		// The stored offset and scale are reused, so a map edit replaces only the image path.
		onEditImageComponent(blockOrder, comp.getTranslateX(), comp.getTranslateY(),
				comp.getScale(), mapImagePath);
	}

	// ==================================================
	public static void testSleepNotThrown(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) { }
	}

	public void clearAllData() {
		// shutdown lets queued tasks finish but rejects later submissions, so no further work can
		// be queued through this proxy. The manager is dropped by a last task, after the queued
		// edits and commits that still use it.
		if (mExecutor != null) {
			mExecutor.submit(new Runnable() {
				@Override
				public void run() {
					resetContentMgr();
				}
			});
			mExecutor.shutdown();
		}
	}

	// ==================================================
	protected ArrayList<ComponentModel> getAllComponentModels() {
		PageModel page = mStoryContentMgr.getPage(mCurrentPage);
		// Unlike the other reads, this refreshes the cache synchronously from the manager rather
		// than from a commit result.
		mComponentModels = page.getAllComponents();
		return mComponentModels;
	}

	public int getDirtyFlag() {
		return mFlagPageDirty;
	}

	protected boolean isThumbnailDirty() {
		return mThumbnailDirty;
	}

	protected void clearThumbnailDirty() {
		mThumbnailDirty = false;
	}

	protected ArrayList<PageModel> getPageModelContents() {
		return mStoryContentMgr.getContent();
	}

	// Builder of ComponentModel used by "getComponentModelFromBlkDesc"
	public static final class ComponentModelGetter{
		// private fields
		private final int		mWidth;
		private final int		mHeight;
		private final int		mType;
		private String			mPath = null;
		private String 			mInfo = null;
		/**
		 * Fields the caller never sets stay at Float.MIN_NORMAL and are passed to the model as is;
		 * text components get this value for translation and scale.
		 */
		private float 			mTranslateX = Float.MIN_NORMAL;
		private float 			mTranslateY = Float.MIN_NORMAL;
		private float 			mScale = Float.MIN_NORMAL;

		public ComponentModelGetter(int sizeX, int sizeY, int type) {
			mWidth = sizeX;
			mHeight = sizeY;
			mType = type;
		}

		public ComponentModelGetter(int sizeX, int sizeY, BlockType type) {
			this(sizeX, sizeY, type.ordinal());
		}

		public ComponentModelGetter setPath(String path) {
			mPath = path;
			return this;
		}

		public ComponentModelGetter setInfo(String info) {
			mInfo = info;
			return this;
		}

		public ComponentModelGetter setTranslate(PointF translate) {
			mTranslateX = translate.x;
			mTranslateY = translate.y;
			return this;
		}

		public ComponentModelGetter setScale(float scale) {
			mScale = scale;
			return this;
		}

		/**
		 * Each call builds a new model from the current field values, so one builder can produce
		 * several models.
		 */
		public ComponentModel getComponentModel() {
			return new ComponentModel(mWidth, mHeight, mPath, mInfo, mType,
							mTranslateX, mTranslateY, mScale);
		}
	}
}
