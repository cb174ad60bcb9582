/*
 * Abstract base for story-editor blocks: a LinearLayout that turns a long press into a platform
 * drag carrying the block's id, type and image path, and turns a tap into a listener call. When
 * another block is dropped on it, it swaps the two ids' values in HashMapHelper and reports the
 * swap through the block event listener. A block's id is its parent's view id, and its order is
 * that id's offset from R.id.block_1. Subclasses supply the type and the layout, save, restore and
 * reset logic, and the listeners and decode helper must be set before the events that use them
 * arrive.
 */
package com.teltario.story.ui;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.teltario.story.HashMapHelper;
import com.teltario.story.R;
import com.teltario.story.storyeditor.BlkDescWrapper;
import com.teltario.story.storyeditor.BlockBaseManager;
import com.teltario.story.storyeditor.CustomDragShadow;
import com.teltario.story.storyeditor.DecodeImageHelper;
import com.teltario.story.storyeditor.OnEditComponentListener;
import com.teltario.story.storyeditor.OnTouchGapListener;
import com.teltario.story.util.ClipDataUtil;
import com.teltario.story.util.Log;
import com.teltario.story.util.Utility;

public abstract class BlockBaseLayout
	extends LinearLayout
	implements OnTouchGapListener.OnBlockSizeChangeListener {

	private static final String TAG = "BlockBaseLayout";

	// ------------------------------------------------
	// Member Fields

	public static boolean isSavedFile = false;

	// -----------------------------------
	// Block Event Listener

	protected BlockBaseManager.BlockEventListener mEventListener = null;

	/**
	 * Receives the image matrix when a finger lifts on a non-text block, so it must be set for
	 * those blocks before touches arrive.
	 */
	protected OnEditComponentListener mEditCompListener = null;

	// -----------------------------------
	// Drag & Drop

	private GestureDetector mGestureDetector;

	/**
	 * Holds the pending swap after a drop. The runnable compares itself with this field, so that
	 * of the delayed post on drop and the immediate post on drag end, only the first to run
	 * performs the swap.
	 */
	private Runnable mSwapBlockRunnable = null;

	/**
	 * Supplied by the owner; enforceInvalidate posts its second layout step here.
	 */
	protected final Handler mHandler;

	protected DecodeImageHelper mDecodeHelper = null;

	protected int mBlockCornerRadius = 0;

	// ------------------------------------------------
	// Utility Methods

	public int getBlockId() {
		// Each block sits in a parent whose id identifies the block; without a parent, this view's
		// own id is used instead.
		ViewGroup parentView = (ViewGroup) getParent();
		if (parentView != null) {
			return parentView.getId();
		}
		else {
			Log.e(TAG, "[Dana] getBlockId()   parentView is NULL");
			return getId();
		}
	}

	public abstract BlockBaseManager.BlockType getBlockType();

	/**
	 * Consumes every touch so that the rest of the gesture keeps reaching this layout.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		// For image and map blocks, reports the matrix when the finger lifts, keyed by block
		// order: indices 1 and 2 are the values saved as relative position and index 0 is the
		// value saved as scale. This needs an R.id.img child.
		if (BlockBaseManager.BlockType.TYPE_TXT != getBlockType() && event.getAction() == MotionEvent.ACTION_UP ) {
			DraggableImageView img = (DraggableImageView) findViewById(R.id.img);
			float[] mtxValue = img.getMatrixValue();
			mEditCompListener.onEditImageComponent(getBlockOrder(), mtxValue[1], mtxValue[2], mtxValue[0]);
		}
		
		// The detector only observes, and returning false lets children still receive the events.
		// The detector exists only after setLayoutParams(params, true) has run.
		mGestureDetector.onTouchEvent(event);

		return false;
	}

	@Override
	public boolean onDragEvent(DragEvent event) {

		Log.i(TAG, "[ onDragEvent()   action: %d   blockOrder: %d", event.getAction(), getBlockOrder());

		Log.d(TAG, "  %s", StoryEditorActivity.dbgDragEvent(TAG, event));

		switch (event.getAction()) {
			// Undoes the 0.93 shrink from the drag entering. It then compares the dragged block's
			// id from the clip data with this block's id, so dropping a block onto itself does
			// nothing.
			case DragEvent.ACTION_DROP:

				animate()
					.scaleX(1).scaleY(1)
					.setDuration(120)
					.start();

				final ClipData clipData = event.getClipData();
				final ClipDataUtil clipDataUtil = new ClipDataUtil(clipData);
				final int blockId = clipDataUtil.getBlockId();
				final int target = getBlockId();

				Log.e(TAG, "blockId: %d   target: %d", blockId, target);

				if (blockId != target) {
					mSwapBlockRunnable = new Runnable() {
						@Override
						public void run() {
							// Returns early if it was replaced or has already run; otherwise it
							// clears the field, swaps the stored values for the two ids and
							// notifies the listener.
							if (mSwapBlockRunnable != this) {
								return;
							}
							mSwapBlockRunnable = null;
							HashMapHelper.getInstance().swapValues(blockId, target);
							mEventListener.onBlockDropChange(blockId, target);
						}

					};
					// Swap the blocks shortly after the drop
					new Handler().postDelayed(mSwapBlockRunnable, 50);
				}
				break;

			case DragEvent.ACTION_DRAG_STARTED:
				Log.d(TAG, "-----------------------------   ACTION_DRAG_STARTED ");

				// Returning true registers this view for the rest of the drag, and clearing the
				// field drops any swap left over from an earlier drag.
				mSwapBlockRunnable = null;
				return true;

			case DragEvent.ACTION_DRAG_ENTERED:
				final ClipDataUtil.ClipLabelWrapper clip = new ClipDataUtil.ClipLabelWrapper(event);
				int foundBlockViewId = clip.getBlockViewId();

				// Shrinks only while a different block hovers over this one, as a drop-target cue.
				if (foundBlockViewId != getBlockId()) {
					animate()
						.scaleX(0.93f).scaleY(0.93f)
						.setDuration(120)
						.start();

				}
				break;

			case DragEvent.ACTION_DRAG_EXITED:
				animate()
					.scaleX(1).scaleY(1)
					.setDuration(120)
					.start();
				break;

			case DragEvent.ACTION_DRAG_ENDED:
				Log.d(TAG, "-----------------------------   ACTION_DRAG_ENDED ");
				// If the delayed swap has not run yet, this posts it now; the identity check
				// inside keeps the swap from happening twice.
				if (mSwapBlockRunnable != null) {
					new Handler().post(mSwapBlockRunnable);
				}
				break;

		}
		return false;
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		// Ordinary layout updates never recreate the gesture detector; only the two-argument form
		// with bFirstTime true does, and it must be called before any touch.
		setLayoutParams(params, false);
	}

	public void setLayoutParams(ViewGroup.LayoutParams params, boolean bFirstTime) {
		super.setLayoutParams(params);
		if (bFirstTime) {
			initOnDragEventListener();
		}
	}

	private void initOnDragEventListener() {
		mGestureDetector = new GestureDetector(getContext(), mGestureListener);
	}

	private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public void onLongPress(MotionEvent e) {
			Log.e(TAG, "[ -- mGestureListener  onLongPress()   event: " + e);

			// Builds the drag from an intent with block id, type and image path, wrapped in
			// ClipData whose label encodes the type and id, plus a shadow drawn from the image
			// bitmap. The assertion requires a bitmap whenever a path is present, while with no
			// path bmp may be null. The shadow is also passed as the drag's local state.
			BlockBaseManager.BlkDesc desc = getBlockDesc();

			BlkDescWrapper mWrapper = new BlkDescWrapper(desc);
			final String imgPath = mWrapper.getImagePathOrNull();

			Intent intentBlock = new Intent()
				.putExtra("BlockViewId", getBlockId())
				.putExtra("BlockViewType", getBlockType())
				.putExtra("ImageBlockPath", imgPath);

			String clipLabel = ClipDataUtil.ClipLabelHelper.makeLabel(getBlockType(), getBlockId());

			ClipData clipData = ClipData.newIntent(clipLabel, intentBlock);

			Bitmap bmp = mDecodeHelper.getBitmapOrNull(imgPath);
			Utility.assertTrue(TextUtils.isEmpty(imgPath) || bmp != null, "Can't get Bitmap directly from path:%s", imgPath);

			View.DragShadowBuilder shadow = new CustomDragShadow(BlockBaseLayout.this, bmp);
			BlockBaseLayout.this.startDrag(clipData, shadow, shadow, 0);

			super.onLongPress(e);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			// Forwards the tap with this block's id, type and descriptor, so the event listener
			// must be set.
			mEventListener.onSingleTapBlock(getBlockId(), getBlockType(), getBlockDesc());
			return super.onSingleTapUp(e);
		}
	};

	public BlockBaseLayout(Context context, Handler handler) {
		super(context);
		mHandler = handler;
	}

	@Override
	public void onBlockSizeChangeStart(MotionEvent e) {
		Log.d(TAG, "[ onBlockSizeChangeStart");
	}

	@Override
	public void onBlockSizeChange(int width, int height, int topMargin, int leftMargin,
			MotionEvent event) {
	}

	@Override
	public void onBlockSizeChangeEnd(MotionEvent e) {
	}

	public BlockBaseManager.BlkDesc getBlockDesc() {
		// The descriptor lives in the view tag; the cast throws ClassCastException if the tag
		// holds another type.
		return (BlockBaseManager.BlkDesc) getTag();
	}

	public int getBlockOrder() {
		return getBlockOrderFromId(getBlockId());
	}

	public void setCornerRadius(int radius) {
		mBlockCornerRadius = radius;
	}

	// ------------------------------------------------
	// Initialization functions

	public abstract void initLayout(boolean isSaved);

	public final void setBlockEventListener(BlockBaseManager.BlockEventListener listener) {
		mEventListener = listener;
	}

	public final void setEditComponentListener(OnEditComponentListener listener) {
		mEditCompListener = listener;
	}

	public final void setDecodeImageHelper(DecodeImageHelper helper) {
		mDecodeHelper = helper;
	}

	// ------------------------------------------------
	// Class Method

	// Block order is the view id relative to the id of the first block
	public static final int getBlockOrderFromId(int id) {
		// Example: a block whose parent id equals R.id.block_1 has order 0, and one whose id is
		// one higher has order 1.
		return id - R.id.block_1;
	}

	public final void enforceInvalidate() {
		// Forces a relayout by widening the block one pixel now and restoring the width on the
		// next turn of mHandler, so two layout passes run. A MATCH_PARENT width of -1 briefly
		// becomes 0. Layout params must already be set.
		final ViewGroup.LayoutParams params1 = getLayoutParams();
		params1.width = params1.width + 1;
		setLayoutParams(params1);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				--params1.width;
				setLayoutParams(params1);
			}
		});
	}

	// ------------------------------------------------
	// Abstract functions

	public abstract int restoreBlockState(BlockBaseManager.BlkDesc desc, BlockBaseManager.RestoreStateListener listener);

	public abstract void restoreDefaultState(BlockBaseManager.BlkDesc desc);

	public abstract void saveBlockState(BlockBaseManager.BlkDesc desc);

}
