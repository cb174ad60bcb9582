/*
 * Map block that shows its picture in a zoomable image view with the text child hidden. Only the
 * pan offset is saved and restored. On restore the scale is always 1.0, and isInitialValue judges
 * the offsets alone. initLayout caches the image view, so it must run before saving or restoring.
 */
package com.teltario.story.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.teltario.story.R;
import com.teltario.story.storyeditor.BlkDescWrapper;
import com.teltario.story.storyeditor.BlockBaseManager;
import com.teltario.story.storyeditor.DecodeImageHelper;
import com.teltario.story.util.Log;
import com.teltario.story.util.Utility;

public class BlockMapLayout
	extends BlockBaseLayout {

	private static final String TAG = "BlockMapLayout";
	
	/**
	 * Set by initLayout and used directly by the save and restore methods.
	 */
	private DraggableImageView mImageView = null;

	public BlockMapLayout(Context context, Handler handler) {
		super(context, handler);
	}

	@Override
	public void initLayout(boolean isSaved) {

		mImageView = (DraggableImageView)findViewById(R.id.img);

		mImageView.setVisibility(View.VISIBLE);
		mImageView.setTag(Integer.valueOf(3));

		View textView = findViewById(R.id.text);
		textView.setVisibility(View.GONE);

		mImageView.setBlockEventListener(mEventListener);
		mImageView.setInitial(true);
		mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mImageView.setImageResource(R.drawable.photo_picker_default);
		
		BlockBaseLayout.isSavedFile = isSaved;
	}

	@Override
	public void saveBlockState(BlockBaseManager.BlkDesc outBlkDesc) {
		// Only matrix indices 1 and 2 are kept, as relative position; no scale is stored.
		float[] values = mImageView.getMatrixValue();
		BlockBaseManager.BlkMapDesc blockDesc = (BlockBaseManager.BlkMapDesc) outBlkDesc;
		blockDesc.relativePos = new PointF(values[1], values[2]);
	}

	@Override
	public int restoreBlockState(final BlockBaseManager.BlkDesc inBlkDesc, final BlockBaseManager.RestoreStateListener listener) {

		Utility.checkNotNull(inBlkDesc);
		final BlkDescWrapper wrapper = new BlkDescWrapper(inBlkDesc);

		final long imgId = wrapper.getImageId();
		final String imgPath = wrapper.getImagePath();

		final DecodeImageHelper.OnDecodeImageListener listenerFinishDecode = new DecodeImageHelper.OnDecodeImageListener() {
			@Override
			public void onDecodeComplete(Bitmap bmp) {
				if (bmp != null) {

					mImageView.setVisibility(View.VISIBLE);
					mImageView.setScaleType(ImageView.ScaleType.MATRIX);
					mImageView.setImageBitmap(bmp);
					mImageView.setMaxZoom(3.0f);

					PointF ptDisplacement = wrapper.getRelativePos();

					Log.e(TAG, "[ onDecodeComplete()    Trans: (%.1f, %.1f)", ptDisplacement.x, ptDisplacement.y);
					
					// Passing a null scale makes the check depend on the two offsets alone.
					boolean bIsInit
						= BlockImageLayout.isInitialValue(ptDisplacement.x, ptDisplacement.y, null);
					mImageView.setWidthInDB(inBlkDesc.sizeInDB.x);
					// The scale is fixed at 1.0f regardless of the saved state.
					mImageView.setMatrixValue(bIsInit, 1.0f, ptDisplacement );

					if (listener != null) {
						listener.restoreComplete(BlockMapLayout.this);
					}
				}
				else {
					int viewId = mImageView.getId();
					Log.e(TAG, "[ERROR] Fail to decode image.  imgId:%d   imgPath:%s   viewId:%d", imgId, imgPath, viewId);

					mImageView.setImageResource(R.drawable.photo_picker_broken_default);
				}
			}
		};

		mImageView.setTag(R.id.tag_blk_img_desc, inBlkDesc);
		// Any non-null path, even an empty one, is used before a positive id. With neither,
		// nothing is decoded or logged and the listener never runs.
		if (imgPath != null) {
			mDecodeHelper.decodeImage(mImageView, imgPath, listenerFinishDecode, false);
		} else if (imgId > 0L) {
			mDecodeHelper.decodeImage(mImageView, imgId, listenerFinishDecode, false);
		}

		return 0;
	}

	@Override
	public void restoreDefaultState(BlockBaseManager.BlkDesc inBlkDesc) {
		DraggableImageView img = (DraggableImageView)findViewById(R.id.img);
		// Same reset as the image block: only a matrix-scaled image is reset, to the
		// Float.MIN_NORMAL marker values.
		if (ImageView.ScaleType.MATRIX.equals(img.getScaleType())) {

			img.resetMatrix(true);
			img.setScaleType(ImageView.ScaleType.MATRIX);
			img.setVisibility(View.VISIBLE);
			img.setMaxZoom(3.0f);

			img.setMatrixValue(true, Float.MIN_NORMAL, new PointF(Float.MIN_NORMAL, Float.MIN_NORMAL));
		}		
	}

	@Override
	public final BlockBaseManager.BlockType getBlockType() {
		return BlockBaseManager.BlockType.TYPE_MAP;
	}

	@Override
	public void setCornerRadius(int radius) {
		super.setCornerRadius(radius);
		DraggableImageView img = (DraggableImageView) findViewById(R.id.img);
		// Also applies the radius to the image child and invalidates it so it redraws with the new
		// corners.
		img.setCornerRadius(radius);
		img.invalidate();
	}
}
