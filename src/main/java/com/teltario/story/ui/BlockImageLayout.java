/*
 * Image block that shows a placeholder until restoreBlockState decodes the stored image by path or
 * id, then applies the saved scale and offset to the zoomable image view. saveBlockState writes
 * the image matrix back into the image descriptor. restoreDefaultState resets a decoded image to
 * the values that isInitialValue treats as initial. Float.MIN_NORMAL serves as that initial marker
 * for both offsets and the scale, and values are compared through Float.toHexString.
 */
package com.teltario.story.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.teltario.story.R;
import com.teltario.story.storyeditor.BlkDescWrapper;
import com.teltario.story.storyeditor.BlockBaseManager;
import com.teltario.story.storyeditor.DecodeImageHelper;
import com.teltario.story.util.Log;
import com.teltario.story.util.Utility;

public class BlockImageLayout
	extends BlockBaseLayout {

	private static final String TAG = "BlockImageLayout";

	/**
	 * The view id as text, used only in log messages.
	 */
	private String mId;

	/**
	 * Counts draws since the last block resize began.
	 */
	private int mOnDrawCount = 0;

	public BlockImageLayout(Context context, Handler handler, int id) {
		super(context, handler);
		mId = Integer.toString(id);
	}

	@Override
	public void initLayout(boolean isSaved) {

		// Needs both R.id.img and R.id.text children. The block event listener must already be
		// set, because it is copied to both children here. isSavedFile is static, so the last
		// block to be initialized sets it for all blocks.
		DraggableImageView img = (DraggableImageView)findViewById(R.id.img);
		DraggableTextView text = (DraggableTextView)findViewById(R.id.text);
		text.setBlockEventListener(mEventListener);
		img.setVisibility(View.VISIBLE);
		img.setTag(Integer.valueOf(1));

		img.setMaxZoom(3.0f);

		img.setBlockEventListener(mEventListener);
		img.setInitial(true);
		img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		img.setImageResource(R.drawable.photo_picker_default);
		BlockBaseLayout.isSavedFile = isSaved;
	}

	//===================================================
	// Friendly test functions
	//===================================================

	private void testInitFunc() {

		boolean bDbgDrawingCache = isDrawingCacheEnabled();
		boolean bDbgChildrenDrawingOrder = isChildrenDrawingOrderEnabled();
		boolean isChildrenDrawnWithCacheEnabled = isChildrenDrawnWithCacheEnabled();
		boolean isAlwaysDrawnWithCacheEnabled = isAlwaysDrawnWithCacheEnabled();
		boolean isAnimationCacheEnabled = isAnimationCacheEnabled();
		boolean bWillNotCacheDrawing = willNotCacheDrawing();
		boolean bWillNotDraw = willNotDraw();

		Log.d(TAG, "           isDrawingCacheEnabled = " + bDbgDrawingCache);
		Log.d(TAG, "   isChildrenDrawingOrderEnabled = " + bDbgChildrenDrawingOrder);
		Log.d(TAG, " isChildrenDrawnWithCacheEnabled = " + isChildrenDrawnWithCacheEnabled);
		Log.d(TAG, "  bWillNotCacheDrawing = " + bWillNotCacheDrawing);
		Log.d(TAG, "          bWillNotDraw = " + bWillNotDraw);
		Log.d(TAG, "isAlwaysDrawnWithCacheEnabled = " + isAlwaysDrawnWithCacheEnabled);
		Log.d(TAG, "      isAnimationCacheEnabled = " + isAnimationCacheEnabled);
		Log.e(TAG, " ");

		setBackgroundDrawable(null);
		
		setClipChildren(false);
		setFadingEdgeLength(0);
		setDrawingCacheEnabled(true);
		setDrawingCacheQuality(DRAWING_CACHE_QUALITY_LOW);
		setChildrenDrawingCacheEnabled(true);
		setChildrenDrawnWithCacheEnabled(true);
		setWillNotCacheDrawing(true);
	}

	@Override
	public void saveBlockState(BlockBaseManager.BlkDesc desc) {
		Utility.checkNotNull(desc);
		DraggableImageView img = (DraggableImageView)findViewById(R.id.img);
		// Index 0 is saved as scale and indices 1 and 2 as relative position, which matches what
		// restoreBlockState later passes to setMatrixValue.
		float[] values = img.getMatrixValue();
		BlockBaseManager.BlkImgDesc outBlkDesc = (BlockBaseManager.BlkImgDesc) desc;
		outBlkDesc.scaleRatio = values[0]; 
		outBlkDesc.relativePos = new PointF(values[1], values[2]);
		
		// A zero scale is stored as Float.MIN_NORMAL, the initial marker: values {0, 5, 7} save
		// scale MIN_NORMAL and position (5, 7).
		if ( Float.compare(outBlkDesc.scaleRatio, 0.0f)  == 0 ){
			outBlkDesc.scaleRatio = Float.MIN_NORMAL;
		}
	}

	@Override
	public int restoreBlockState(final BlockBaseManager.BlkDesc desc, final BlockBaseManager.RestoreStateListener listener) {

		Utility.checkNotNull(desc);
		final BlkDescWrapper wrapper = new BlkDescWrapper(desc);

		final DraggableImageView img = (DraggableImageView)findViewById(R.id.img);

		final long imgId = wrapper.getImageId();
		final String imgPath = wrapper.getImagePath();

		// On success, switches to matrix scaling so the saved offset and scale can be applied,
		// passes the saved width along, and only then notifies the listener. On failure it shows
		// the broken-image picture and the listener is not called.
		DecodeImageHelper.OnDecodeImageListener hOnDecodeImage = new DecodeImageHelper.OnDecodeImageListener() {
			@Override
			public void onDecodeComplete(Bitmap bmp) {
				if (bmp != null) {

					img.setTag(Integer.valueOf(1));
					img.setScaleType(ImageView.ScaleType.MATRIX);
					img.setVisibility(View.VISIBLE);
					img.setImageBitmap(bmp);
					img.setMaxZoom(3.0f);
					PointF ptDisplacement = wrapper.getRelativePos();
					float  scaleRatio = wrapper.getScaleRatio();

					Log.d(TAG, "restoreBlockState @ Displacement: (%f, %f)   scale: %f", ptDisplacement.x, ptDisplacement.y, scaleRatio);

					// True only when both offsets and the scale all equal Float.MIN_NORMAL.
					boolean bIsInit 
						= isInitialValue(ptDisplacement.x, ptDisplacement.y, scaleRatio);
					Log.d(TAG, "restoreBlockState @ initFlag: " + bIsInit);
					img.setWidthInDB(desc.sizeInDB.x);
					img.setMatrixValue(bIsInit, scaleRatio, ptDisplacement );

					if (listener != null) {
						listener.restoreComplete(BlockImageLayout.this);
					}
				}
				else {
					Log.e(TAG, "[ERROR] Fail to decode image.  imgId:%d   imgPath:%s   viewId:%s", imgId, imgPath, mId);
					img.setImageResource(R.drawable.photo_picker_broken_default);
				}
			}
		};

		// A path of at least three characters wins over a positive id. With path "ab" and id 0,
		// nothing is decoded, only an error is logged, and the listener never runs. The descriptor
		// is attached to the image view before decoding starts.
		if (imgId > 0L || (imgPath != null && imgPath.length() >= 3) ) {
			Log.d(TAG, "(restoreBlockState) imgPath = " + imgPath);

			img.setTag(R.id.tag_blk_img_desc, desc);
			if (imgPath != null && imgPath.length() >= 3) {
				mDecodeHelper.decodeImage(img, imgPath, hOnDecodeImage);
			} else {
				mDecodeHelper.decodeImage(img, imgId, hOnDecodeImage);
			}			
		}
		else {
			Log.e(TAG, "[ERROR] The image path/id is incorrect!  imgId:%d   imgPath:%s   viewId:%s", imgId, imgPath, mId);
		}

		// The return value is always 0, and completion is reported only through the listener.
		return 0;
	}

	@Override
	public void restoreDefaultState(BlockBaseManager.BlkDesc desc) {
		DraggableImageView img = (DraggableImageView)findViewById(R.id.img);
		// Only an image already using matrix scaling, as after a successful decode, is reset to
		// the Float.MIN_NORMAL marker values; the placeholder is left as it is.
		if (ImageView.ScaleType.MATRIX.equals(img.getScaleType())) {

			img.resetMatrix(true);
			img.setScaleType(ImageView.ScaleType.MATRIX);
			img.setVisibility(View.VISIBLE);
			img.setMaxZoom(3.0f);
			img.setMatrixValue(true, Float.MIN_NORMAL, new PointF(Float.MIN_NORMAL, Float.MIN_NORMAL));
		}
	}

	@Override
	public void onBlockSizeChangeStart(MotionEvent e) {
		// Starts a fresh draw count for each resize.
		mOnDrawCount = 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		++mOnDrawCount;
	}

	@Override
	public final BlockBaseManager.BlockType getBlockType() {
		return BlockBaseManager.BlockType.TYPE_IMG;
	}

	@Override
	public void setCornerRadius(int radius) {
		super.setCornerRadius(radius);
		DraggableImageView img = (DraggableImageView) findViewById(R.id.img);
		// Also applies the radius to the image child, and invalidate redraws it with the new
		// corners.
		img.setCornerRadius(radius);
		img.invalidate();
	}

	private static final String mDefaultTx = Float.toHexString(Float.MIN_NORMAL);
	private static final String mDefaultTy = Float.toHexString(Float.MIN_NORMAL);
	private static final String mDefaultS  = Float.toHexString(Float.MIN_NORMAL);

	/**
	 * Comparing hex strings demands an exact value match, so 0.0f, which gives "0x0.0p0", does not
	 * count as initial. A null scale counts as matching, which lets map blocks check the offsets
	 * alone.
	 */
	protected static boolean isInitialValue(float tx, float ty, Float s) {
		String newTx = Float.toHexString(tx);
		String newTy = Float.toHexString(ty);
		String newS;
		if (s != null) {
			newS = Float.toHexString(s);
		} else {
			newS  = mDefaultS;
		}

		return (newTx.equals(mDefaultTx) && newTy.equals(mDefaultTy) &&
				newS.equals(mDefaultS));
	}
}
