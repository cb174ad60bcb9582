/*
 * Pans and pinch-zooms its image through an image matrix, keeping the translation inside limits so
 * the scaled image stays in view. onSizeChanged works out a fit scale, the margins and the pan
 * limits, then setImageLayout rebuilds the matrix for the new size. ScaleListener changes the
 * scale during a pinch, onTouchEvent clamps each drag step and starts edge animations through
 * AnimationHelper, and revertView returns to the fit scale. getMatrixValue and setMatrixValue save
 * and restore scale and offset, and drag events record block ids in the shared HashMapHelper.
 */
package com.teltario.story.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.story.AnimationHelper;
import com.teltario.story.GestureListener;
import com.teltario.story.HashMapHelper;
import com.teltario.story.IDraggableView;
import com.teltario.story.R;
import com.teltario.story.storyeditor.BlockBaseManager;
import com.teltario.story.util.ClipDataUtil;
import com.teltario.story.util.Log;

public class DraggableImageView extends ImageView implements IDraggableView {

    private static final String TAG = "DraggableImageView";
    private static boolean DEBUG = false;
    private boolean mAcceptsDrag;
    private static final int NONE = 0;
    private static final int MOVE = 1;
    private static final int ZOOM = 2;
    /**
     * Set to MOVE on ACTION_DOWN, to ZOOM when a pinch begins and to NONE on ACTION_UP;
     * ACTION_MOVE pans only in MOVE.
     */
    private int mTouchMode = NONE;

    /**
     * Working matrix for the image; every change is pushed to the ImageView with setImageMatrix.
     */
    private Matrix mMatrix = new Matrix();
    // Animation Matrix
    private Matrix mAnimMatrix = new Matrix();

    /**
     * mLast is the previous touch point for step deltas; mStart is the ACTION_DOWN point, used for
     * the total drag distance.
     */
    private PointF mLast = new PointF();
    private PointF mStart = new PointF();

    private float mMinScale = 1f;
    private float mMaxScale = 3f;
    /**
     * Zoom relative to the fit scale mScale, so 1 means the image is at its fit size; onScale
     * keeps it within mMinScale..mMaxScale.
     */
    private float mSaveScale = 1f;
    /**
     * Unclamped scale of the current pinch; ACTION_MOVE starts the shrink animation and revert
     * when it falls below mMinScale.
     */
    private float mAnimScale = 1f;
    /**
     * Largest pan distance on each axis: translation x is kept in [-mRight, 0] and y in [-mBottom,
     * 0]; a negative value means the image is smaller than the view on that axis.
     */
    private float mRight, mBottom;
    private float mWidth, mHeight;

    /**
     * Size of the image at the fit scale, before any zoom.
     */
    private float mOrigWidth, mOrigHeight;
    private float mBmWidth, mBmHeight;
    /**
     * Half of the view size minus the image size at the fit scale; negative when the image
     * overflows the view on that axis.
     */
    private float mRedundantXSpace, mRedundantYSpace;
    /**
     * Fit scale from the last onSizeChanged; setMatrixValue divides by it to turn an absolute
     * scale into mSaveScale.
     */
    private float mScale = 1f;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private GestureListener mGestureListener;
    private ImageBlockViewListener mImageBlockViewListener;

    /**
     * Static, so one listener serves all instances and the last setBlockEventListener call wins;
     * onDragEvent calls it on every drag start, so it has to be set before any drag begins.
     */
    private static BlockBaseManager.BlockEventListener mEventListener;
    private boolean needRecoverRight;
    private boolean needRecoverBottom;
    private boolean mNewRightFlag;
    private boolean mNewBottomFlag;
    /**
     * Pan limits and view size saved at the end of each onScale; setImageLayout shifts them by the
     * size change and uses them to place a zoomed image.
     */
    private float mNewRight;
    private float mNewBottom;
    /**
     * When true, the next setImageLayout with mIsRealBmp set centres the image, then clears the
     * flag.
     */
    private boolean mInit;
    private float mNewWidth;
    private float mNewHeight;
    /**
     * True only when the bitmap size was already known before onSizeChanged ran, as after
     * setImageBitmap.
     */
    private boolean mIsRealBmp = false;

    private Paint mPaint;
    private int mCornerRadius = 0;
    private Paint mImagePaint;
    /**
     * Reused nine-value buffer for Matrix.getValues, shared by touch, scale and layout code, all
     * of which run on the UI thread.
     */
    private float[] mTempArray;
    private HashMapHelper mHashMap;

    private Activity mActivity;

    public TextView mText;
    private AnimationHelper mAnimationHelper;
    private boolean resetFlag = false;

    /**
     * Width stored with the saved matrix; setMatrixValue divides the parent width by it to rescale
     * saved values.
     */
    private int mWidthInDB = 1;

    public DraggableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context has to be an Activity: the cast fails otherwise, and getTextView and
        // AnimationHelper use it.
        mActivity = (Activity) context;
        setFocusable(true);
        setClickable(true);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);

        mImagePaint = new Paint();
        mImagePaint.setAntiAlias(true);
        mImagePaint.setStyle(Paint.Style.STROKE);
        mImagePaint.setStrokeWidth(8);

        mHashMap = HashMapHelper.getInstance();
        mImageBlockViewListener = new ImageBlockViewListener();
        mGestureListener = new GestureListener();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context, mGestureListener);
        mGestureListener.init(getContext(), this);
        mGestureListener.setBlockViewListener(mImageBlockViewListener);
        mAnimationHelper = new AnimationHelper(mActivity, this);
        mTempArray = new float[9];
        // MATRIX scale type is needed for setImageMatrix to control how the drawable is drawn.
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Tag 3 turns pinch zoom off; with no tag the scale detector is skipped as well.
        Integer tagType = (Integer) getTag();
        if (tagType != null) {
            if (tagType != 3) {
                // Let the ScaleGestureDetector inspect all events.
                mScaleDetector.onTouchEvent(event);
            }
        }
        // Let the GestureDetector inspect all events.
        mGestureDetector.onTouchEvent(event);

        // Translation is read before this event's step, so the clamps and edge checks below use
        // the position from before the move.
        mMatrix.getValues(mTempArray);
        float x = mTempArray[Matrix.MTRANS_X];
        float y = mTempArray[Matrix.MTRANS_Y];

        PointF curr = new PointF(event.getX(), event.getY());

        int curr_x = 0, curr_y = 0;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLast.set(event.getX(), event.getY());
                mStart.set(mLast);
                mTouchMode = MOVE;
                break;

            case MotionEvent.ACTION_MOVE:
                // Total distance from ACTION_DOWN, cut to whole pixels; it picks the drag
                // direction and sets the size of the edge animation.
                int xDiff = (int) Math.abs(curr.x - mStart.x);
                int yDiff = (int) Math.abs(curr.y - mStart.y);
                if (mTouchMode == MOVE) {
                    float deltaX = curr.x - mLast.x;
                    float deltaY = curr.y - mLast.y;
                    // Scaled image size, rounded, so that tiny errors do not unlock an axis.
                    float scaleWidth = Math.round(mOrigWidth * mSaveScale);
                    float scaleHeight = Math.round(mOrigHeight * mSaveScale);
                    // If the image is narrower than the view, only vertical moves are kept, with y
                    // held in [-mBottom, 0]. With y = -50 and deltaY = 80, y + deltaY = 30 > 0, so
                    // deltaY becomes 50 and the image stops at the top edge.
                    if (scaleWidth < mWidth) {
                        // Move left and right is invalid
                        deltaX = 0;
                        if (y + deltaY > 0) {
                            deltaY = -y;
                        } else if (y + deltaY < -mBottom) {
                            deltaY = -(y + mBottom);
                        }
                    } else if (scaleHeight < mHeight) {
                        // Image shorter than the view: vertical moves are dropped and x is clamped
                        // to [-mRight, 0] in the same way.
                        deltaY = 0;
                        if (x + deltaX > 0) {
                            deltaX = -x;
                        } else if (x + deltaX < -mRight) {
                            deltaX = -(x + mRight);
                        }
                    } else {
                        // Image larger than the view on both axes: each axis is clamped on its
                        // own.
                        if (x + deltaX > 0) {
                            deltaX = -x;
                        } else if (x + deltaX < -mRight) {
                            deltaX = -(x + mRight);
                        }
                        if (y + deltaY > 0) {
                            deltaY = -y;
                        } else if (y + deltaY < -mBottom) {
                            deltaY = -(y + mBottom);
                        }
                    }

                    curr_x = (int) curr.x;
                    curr_y = (int) curr.y;
                    // A horizontal-dominant drag under a third of the width, with the finger still
                    // inside the view, starts an edge animation only when the image already sits
                    // at its left edge (x == 0, code 12) or right edge (x == -mRight, code 13).
                    // Vertical drags do the same with codes 10 and 11.
                    if (xDiff > 0 && yDiff > 0 && xDiff > yDiff) {
                        // Horizontal drag hitting the left or right edge
                        if ((xDiff < (getWidth() / 3)) && curr_x > 0 && curr_x < getWidth()) {
                            if ((mRight != 0) && (x == 0)) {
                                mAnimationHelper.setTranslateAnimation(
                                        12, mRedundantXSpace,
                                        mRedundantYSpace, -xDiff, 0);
                            } else if ((mRight != 0) && (x == -mRight)) {
                                mAnimationHelper.setTranslateAnimation(
                                        13, mRedundantXSpace,
                                        mRedundantYSpace, -xDiff, 0);
                            }
                        }
                    } else if ((yDiff < (getHeight() / 3)) && curr_y > 0 && curr_y < getHeight()) {
                        // Vertical drag hitting the top or bottom edge
                        if ((mBottom != 0) && (y == 0)) {
                            mAnimationHelper.setTranslateAnimation(10,
                                    mRedundantXSpace, mRedundantYSpace, 0, -yDiff);
                        } else if ((mBottom != 0) && (y == -mBottom)) {
                            mAnimationHelper.setTranslateAnimation(11,
                                    mRedundantXSpace, mRedundantYSpace, 0, -yDiff);
                        }
                    }

                    // postTranslate adds the clamped step in screen space. mLast then moves to the
                    // current point, so the next step is measured from here.
                    mMatrix.postTranslate(deltaX, deltaY);
                    mLast.set(curr.x, curr.y);
                } else if (mTouchMode == ZOOM) {
                    Log.d(TAG, "onTouch ACTION_MOVE @ ZOOM");
                    // Pinching below the minimum plays a scale animation from the unclamped scale,
                    // then snaps back to the fit layout.
                    if (mAnimScale < mMinScale) {
                        // Zoom animation
                        mAnimationHelper.setScaleAnimation(mAnimScale);
                        revertView(this);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                Log.d(TAG, "onTouch ACTION_UP");
                mTouchMode = NONE;
                break;
        }

        setImageMatrix(mMatrix);
        invalidate();
        // Returns true for every event, so the view keeps getting the rest of the gesture.
        return true; // indicate event was handled
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A positive corner radius sends drawing through drawRoundedCorner.
        if (mCornerRadius > 0)
            drawRoundedCorner(canvas);
        else
            super.onDraw(canvas);
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        boolean handled = false;
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Determine if this View can accept the dragged data.
                mEventListener.onBlockDragStart(getParentId(this));
                // Accepts the drag only when ClipDataUtil finds a block type in the event; the
                // listener has already been told of the drag start either way.
                handled = true;
                mAcceptsDrag = true;
                ClipDataUtil clipDataUtil = new ClipDataUtil(event);
                if (clipDataUtil.getBlockType() == null) {
                    handled = false;
                    mAcceptsDrag = false;
                }
                if (mAcceptsDrag)
                    invalidate();
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                invalidate();
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                // While the drag moves over this view, the block id three levels up is saved as
                // the end id, with 1 as the end view.
                handled = mAcceptsDrag;

                int idIn = getParentId(this);
                mImageBlockViewListener.onDragViewEnd(idIn, 1);
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                invalidate();
                break;
            case DragEvent.ACTION_DROP:
                // Since Android 7 a drop this view does not take no longer falls through to the
                // block layout, which swaps the blocks; it is handed on here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ((View) getParent().getParent()).onDragEvent(event);
                }
                // Returns false so the drop is not consumed here.
                handled = false;
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                if (mAcceptsDrag)
                    invalidate();
                break;
            default:
                // Any other action reports whether the current drag was accepted.
                handled = mAcceptsDrag;
                break;
        }
        return handled;
    }

    /**
     * Sets the static listener for every instance, not only this one.
     */
    @Override
    public void setBlockEventListener(BlockBaseManager.BlockEventListener eventListener) {
        mEventListener = eventListener;
    }

    /**
     * Returns the id of the view three levels above v; v must be nested at least that deep.
     */
    @Override
    public int getParentId(View v) {
        return ((ViewGroup) v.getParent().getParent().getParent()).getId();
    }

    /**
     * Looks up the block by that id in the Activity, then its R.id.text child. The cast needs that
     * child to be a DraggableTextView.
     */
    public TextView getTextView() {
        int parentId = getParentId(this);
        return (DraggableTextView) mActivity.findViewById(parentId)
                .findViewById(R.id.text);
    }

    /**
     * Handles pinch zoom: mSaveScale is clamped for the real matrix, while mAnimMatrix follows the
     * unclamped gesture.
     */
    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleDetector) {
            // ZOOM stops ACTION_MOVE from panning while fingers pinch, and seeds the animation
            // matrix with the scale at gesture start.
            mTouchMode = ZOOM;
            mAnimMatrix.setScale(mSaveScale, mSaveScale);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            mAnimMatrix.reset();
        }

        /**
         * Each callback's factor multiplies mSaveScale. Above the maximum, the applied factor is
         * cut so the result lands exactly on it: from 2.5 with factor 1.6 you get 4.0, clamped to
         * 3, so the matrix is scaled by 3 / 2.5 = 1.2.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float targetScale = detector.getScaleFactor();
            float mTargetAnimScale = targetScale;// Set the scale of animation

            float origScale = mSaveScale;
            mSaveScale *= targetScale;
            mAnimScale = mSaveScale;
            if (mSaveScale > mMaxScale) {
                mSaveScale = mMaxScale;
                targetScale = mMaxScale / origScale;
            } else if (mSaveScale < mMinScale) {
                // Below the minimum the real factor is cut to mMinScale / origScale, while
                // mTargetAnimScale keeps the raw factor for the animation. From 1.0 with factor
                // 0.8 the matrix is scaled by 1.0, but the animation matrix shrinks by 0.8.
                mAnimScale = mSaveScale;
                mTargetAnimScale = targetScale;
                mSaveScale = mMinScale;
                targetScale = mMinScale / origScale;
            }
            // Pan limits for the new scale. With view width 400, margin -200 and scale 2: 800 -
            // 400 + 800 = 1200, which is the 1600-pixel image minus the 400-pixel view.
            mRight = mWidth * mSaveScale - mWidth - (2 * mRedundantXSpace * mSaveScale);
            mBottom = mHeight * mSaveScale - mHeight - (2 * mRedundantYSpace * mSaveScale);
            // While the scaled image fits the view on either axis, zooming is about the view
            // centre, so the fitting axis stays centred. Otherwise it is about the fingers' focus
            // point.
            if (mOrigWidth * mSaveScale <= mWidth || mOrigHeight * mSaveScale <= mHeight) {
                mMatrix.postScale(targetScale, targetScale, mWidth / 2, mHeight / 2);
                // mAnimMatrix starts at the scale at gesture begin, accumulates the unclamped
                // factors over one gesture and is reset in onScaleEnd. Its X scale becomes
                // mAnimScale.
                mAnimMatrix.postScale(mTargetAnimScale, mTargetAnimScale, mWidth / 2, mHeight / 2);
                mAnimMatrix.getValues(mTempArray);
                mAnimScale = mTempArray[0];
                // When shrinking, the translation is pulled back into [-limit, 0] on the axis that
                // still overflows, so no empty edge shows.
                if (targetScale < 1) {
                    mMatrix.getValues(mTempArray);
                    float x = mTempArray[Matrix.MTRANS_X];
                    float y = mTempArray[Matrix.MTRANS_Y];
                    if (targetScale < 1) {
                        if (Math.round(mOrigWidth * mSaveScale) < mWidth) {
                            if (y < -mBottom) // Keep picture show up
                                mMatrix.postTranslate(0, -(y + mBottom));
                            else if (y > 0)
                                mMatrix.postTranslate(0, -y);
                        } else {
                            if (x < -mRight)
                                mMatrix.postTranslate(-(x + mRight), 0);
                            else if (x > 0)
                                mMatrix.postTranslate(-x, 0);
                        }
                    }
                }
            } else {
                // Both axes overflow: scale about the focus point, then clamp both axes when
                // shrinking, since the focus point can push an edge inside the view.
                mMatrix.postScale(targetScale, targetScale, detector.getFocusX(), detector.getFocusY());
                mAnimMatrix.postScale(mTargetAnimScale, mTargetAnimScale, detector.getFocusX(),
                        detector.getFocusY());
                mAnimScale = mSaveScale;
                mMatrix.getValues(mTempArray);
                float x = mTempArray[Matrix.MTRANS_X];
                float y = mTempArray[Matrix.MTRANS_Y];
                if (targetScale < 1) {
                    if (x < -mRight)// Keep picture show up
                        mMatrix.postTranslate(-(x + mRight), 0);
                    else if (x > 0)
                        mMatrix.postTranslate(-x, 0);
                    if (y < -mBottom)
                        mMatrix.postTranslate(0, -(y + mBottom));
                    else if (y > 0)
                        mMatrix.postTranslate(0, -y);
                }
            }
            // Snapshot read by setImageLayout the next time the size changes.
            mNewRight = mRight;
            mNewBottom = mBottom;
            mNewWidth = mWidth;
            mNewHeight = mHeight;
            return true;

        }
    }

    /**
     * Saves drag start and end ids and views in the shared HashMapHelper under S_ and E_ keys.
     */
    private class ImageBlockViewListener implements BlockBaseManager.BlockViewListener {

        @Override
        public void onDragViewStart(int _id, Object _view) {

            Log.d(TAG, "onDragViewStart @ id, view: " + _id + ", " + _view);

            mHashMap.updateDragValues("S_ID", _id);
            mHashMap.updateDragValues("S_VIEW", _view);
        }

        @Override
        public void onDragViewEnd(int _id, Object _view) {

            Log.d(TAG, "onDragViewEnd @ id, view: " + _id + ", " + _view);

            mHashMap.updateDragValues("E_ID", _id);
            mHashMap.updateDragValues("E_VIEW", _view);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // A null bitmap leaves the stored size unchanged. Otherwise layout reruns with the current
        // size as both new and old, so setImageLayout sees no size change.
        if (bm != null) {
            mBmWidth = bm.getWidth();
            mBmHeight = bm.getHeight();
            onSizeChanged((int) mWidth, (int) mHeight, (int) mWidth, (int) mHeight);
        }
    }

    /**
     * Upper bound for mSaveScale, which is relative to the fit scale.
     */
    public void setMaxZoom(float x) {
        mMaxScale = x;
    }

    public void setInitial(boolean isInit) {
        mInit = isInit;
    }

    /**
     * Restores a saved scale and offset from getMatrixValue when isInit is false; a null point
     * changes nothing. When isInit is true it resets to the fit layout. onSizeChanged has to have
     * run first, because mScale, the margins and the view size come from it.
     */
    public void setMatrixValue(boolean isInit, float scale, PointF point) {
        mInit = isInit;
        // only need to set matrix when init as false (just load DB)
        if (!isInit) {
            if (point != null) {
                float translateX, translateY;
                translateX = point.x;
                translateY = point.y;
                Matrix matrix = new Matrix();

                // For saved files, values are scaled by the parent width over the stored width:
                // stored 720, current 1080 gives 1.5, so scale 2 becomes 3 and offset -100 becomes
                // -150.
                if (BlockBaseLayout.isSavedFile) {
                    int parentWidth = ((ViewGroup) getParent()).getWidth();
                    float widthScale = (float) parentWidth / mWidthInDB;
                    Log.d(TAG, "[Editor]DB width against current width--DB width:"
                            + mWidthInDB + " current width:" + parentWidth + " scale:" + widthScale);
                    scale = scale * widthScale;
                    translateX *= widthScale;
                    translateY *= widthScale;
                }

                // Builds a pure scale-plus-translate matrix in Matrix.setValues row order.
                float[] matrixValues = {
                        scale, 0, translateX, 0, scale, translateY, 0, 0, 1
                };

                matrix.setValues(matrixValues);

                setImageMatrix(matrix);
                mMatrix.set(matrix);
                // The saved scale is absolute, so dividing by the fit scale gives the relative
                // zoom that the clamps use.
                mSaveScale = scale / mScale;
                mAnimScale = scale;

                mRight = mWidth * mSaveScale - mWidth - (2 * mRedundantXSpace * mSaveScale);
                mBottom = mHeight * mSaveScale - mHeight - (2 * mRedundantYSpace * mSaveScale);
            }

        } else {
            revertView(this);
            invalidate();
        }
    }

    public void setWidthInDB(int width) {
        mWidthInDB = width;
    }

    /**
     * Returns scale X, translate X and translate Y, the values setMatrixValue takes back as scale
     * and point.
     */
    public float[] getMatrixValue() {
        float[] values = new float[9];
        mMatrix.getValues(values);

        float[] matrixValues = {
                values[Matrix.MSCALE_X], values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]
        };

        return matrixValues;

    }

    /**
     * The flag is used once: the next setImageLayout resets the matrix and clears it.
     */
    public void resetMatrix(boolean reset){
        resetFlag = reset;
    }

    /**
     * Works out the fit scale, margins, fit size and pan limits for the new size, then rebuilds
     * the matrix in setImageLayout. Without a size from setImageBitmap, the drawable's intrinsic
     * size is used.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;

        if (mBmWidth == 0 && mBmHeight == 0) {
            Log.d(TAG, "onSizeChanged @ mBmWidth = 0 && mBmHeight = 0");
            if (getDrawable() != null) {
                mBmWidth = getDrawable().getIntrinsicWidth();
                mBmHeight = getDrawable().getIntrinsicHeight();
            }
            Log.d(TAG, "onSizeChanged @ bmp: " + mBmWidth + ", " + mBmHeight);
            mIsRealBmp = false;
        } else
            mIsRealBmp = true;
        Log.d(TAG, "onSizeChanged @ bmp: " + mBmWidth + ", " + mBmHeight);

        // used to initialize the image's size
        float mOriginalScale;
        // Cover scale: the axis that overflows less is fitted exactly. View 400x300 and bitmap
        // 800x300 give 240000 > 120000, so the scale is 300 / 300 = 1, the margin is (400 - 800) /
        // 2 = -200 and the fit width is 800.
        if (mBmWidth * mHeight > mWidth * mBmHeight) {// Display height is
                                                      // longer
            mOriginalScale = mHeight / mBmHeight;
        } else {
            mOriginalScale = mWidth / mBmWidth;
        }

        // Tag 3 draws the image at mMinScale and centres it, with no fitting.
        if ((Integer) getTag() == 3)
            mOriginalScale = mMinScale;

        mRedundantYSpace = mHeight - (mBmHeight * mOriginalScale);
        mRedundantXSpace = mWidth - (mBmWidth * mOriginalScale);
        mRedundantYSpace /= 2;
        mRedundantXSpace /= 2;

        mOrigWidth = mWidth - 2 * mRedundantXSpace;
        mOrigHeight = mHeight - 2 * mRedundantYSpace;

        mScale = mOriginalScale;
        // With the example above at zoom 1, mRight = 400 - 400 + 400 = 400, so x may go from -400
        // to 0.
        mRight = mWidth * mSaveScale - mWidth - (2 * mRedundantXSpace * mSaveScale);
        mBottom = mHeight * mSaveScale - mHeight - (2 * mRedundantYSpace * mSaveScale);
        setImageLayout(mOriginalScale, w, h, oldw, oldh);
    }

    /**
     * Performs boundary checking and fixes the image matrix if it is necessary.
     */
    private void setImageLayout(float originalScale, int w, int h, int old_w,
            int old_h) {

        // Reset happens before the matrix is read, so a reset matrix takes the fit-scale branch
        // only if mSaveScale is at the minimum.
        if (resetFlag) {
            // TODO should choose another place to reset matrix
            mMatrix.reset();
            resetFlag = false;
        }

        mMatrix.getValues(mTempArray);
        float x = mTempArray[Matrix.MTRANS_X];
        float y = mTempArray[Matrix.MTRANS_Y];
        float scaleX = mTempArray[Matrix.MSCALE_X];

        // When zoomed, the current scale is kept and the old offset is carried over, then adjusted
        // by the size change using the limits saved in onScale.
        if (mSaveScale > mMinScale) {
            mMatrix.setScale(scaleX, scaleX);

            // View width/height change
            int dw = w - old_w; // width
            int dh = h - old_h; // height

            // Used to handle the boundary problem in "mSaveScale > mMinScale"
            // scenario
            mNewRight = mNewRight - dw;
            mNewBottom = mNewBottom - dh;

            // Factor that brings the current scale back to the fit scale: current 2 and fit 1 give
            // postScale(0.5).
            float translate = originalScale / scaleX;
            // A negative x is kept. If the view grew and x is now past the shrunk limit, the image
            // shifts by the growth so no gap opens.
            if (x < 0) {
                mMatrix.postTranslate(x, 0); // Keep old picture on the right.

                if ((w > mNewWidth) && (x < -mNewRight)) {
                    mMatrix.postTranslate(dw, 0); // Keep picture show up.
                }
                mNewRightFlag = false;
            } else if (mNewRight < 0) {
                // When x is not negative and the saved right limit went negative, the image no
                // longer overflows, so zoom drops back to the minimum.
                mSaveScale = mMinScale;
                mMatrix.postScale(translate, translate);
                mNewRightFlag = true;
            } else {
                // The zoom drop from an earlier pass is undone once the limit is positive again,
                // and needRecoverRight marks the fit branch to shift the other axis.
                if ((mNewRightFlag) && (mNewRight > 0)) {
                    mSaveScale = mMinScale;
                    mMatrix.postScale(translate, translate);
                    needRecoverRight = true;
                } else {
                    // Used to handle the boundary problem in
                    // "mSaveScale > mMinScale" scenario
                    mRight = mNewRight;
                    mBottom = mNewBottom;
                }
            }

            // Vertical axis gets the same handling, using mNewBottom, mNewBottomFlag and
            // needRecoverBottom.
            if (y < 0) {
                mMatrix.postTranslate(0, y);
                if ((h > mNewHeight) && (y < -mNewBottom)) {
                    mMatrix.postTranslate(0, dh); // Keep picture show up.
                }
                mNewBottomFlag = false;
            } else if (mNewBottom < 0) {
                mSaveScale = mMinScale;
                mMatrix.postScale(translate, translate);
                mNewBottomFlag = true;
            }else {
                if ((mNewBottomFlag) && (mNewBottom > 0)) {
                    mSaveScale = mMinScale;
                    mMatrix.postScale(translate, translate);
                    needRecoverBottom = true;
                } else {
                    // Used to handle the boundary problem in
                    // "mSaveScale > mMinScale" scenario
                    mRight = mNewRight;
                    mBottom = mNewBottom;
                }
            }
        } else {
            // Not zoomed: fit scale, with pan limits equal to the full overflow on each axis.
            mMatrix.setScale(originalScale, originalScale);

            mRight = -(2 * (mRedundantXSpace));
            mBottom = -(2 * (mRedundantYSpace));

            // View width/height change
            int dw = w - old_w; // width
            int dh = h - old_h; // height
            // The old negative x is kept and shifted by the width change; needRecoverBottom
            // decides the direction. A positive x clears needRecoverBottom.
            if (x < 0) { // Keep old picture on the right.
                mMatrix.postTranslate(x, 0);

                if ((dw != 0) && (dh == 0)) {
                    // Layout changes
                    if (!needRecoverBottom) {
                        if (x < -mRight) {
                            mMatrix.postTranslate(dw, 0);
                        }
                    } else {
                        mMatrix.postTranslate(-dw, 0);
                    }
                } else if ((dw == 0) && (dh > 0)) {
                    if (needRecoverBottom) {
                        mMatrix.postTranslate(-dh, 0);
                    }
                } else if ((dw == 0) && (dh < 0)) {
                    if (!needRecoverBottom) {
                        mMatrix.postTranslate(-dh + 5, 0);
                    } else {
                        mMatrix.postTranslate(-dh, 0);
                    }
                }

            } else{
                needRecoverBottom = false;
            }

            // Same for y, shifted by the height change and steered by needRecoverRight; a positive
            // y clears it.
            if (y < 0) { // Keep old picture on the bottom
                mMatrix.postTranslate(0, y);

                if ((dw == 0) && (dh != 0)) {
                    // Layout changes
                    if (!needRecoverRight) {
                        if (y < -mBottom) {
                            mMatrix.postTranslate(0, dh);
                        }
                    } else {
                        mMatrix.postTranslate(0, -dh);
                    }
                } else if ((dw > 0) && (dh == 0)) {
                    if (needRecoverRight) {
                        mMatrix.postTranslate(0, -dw);
                    }
                } else if ((dw < 0) && (dh == 0)) {
                    if (!needRecoverRight)
                        mMatrix.postTranslate(0, -dw);
                    else
                        mMatrix.postTranslate(0, -dw);
                }
            } else{
                needRecoverRight = false;
            }
        }

        // First layout of a real bitmap: an untranslated matrix is centred by the margins, then
        // any positive offset is removed. preTranslate applies the shift before the scale, so it
        // works in the image's own units.
        if (mInit && mIsRealBmp) {
            mMatrix.getValues(mTempArray);
            if ((mTempArray[2] == 0) && (mTempArray[5] == 0))
                mMatrix.postTranslate(mRedundantXSpace, mRedundantYSpace);

            mMatrix.getValues(mTempArray);
            float trans_x = mTempArray[2];
            float trans_y = mTempArray[5];
            if (trans_x > 0.0f)
                mMatrix.preTranslate(-trans_x, 0);
            if (trans_y > 0.0f)
                mMatrix.preTranslate(0, -trans_y);

            mInit = false;
        }
        // setImageMatrix pushes the result to the ImageView.
        setImageMatrix(mMatrix);
    }

    /**
     * Revert view to its initial scale and position.
     */
    public void revertView(DraggableImageView img) {

        // Falls back to the drawable's intrinsic size when no bitmap size was recorded.
        if (img.mBmWidth == 0 && img.mBmHeight == 0 &&  getDrawable() != null) {
            img.mBmWidth = getDrawable().getIntrinsicWidth();
            img.mBmHeight = getDrawable().getIntrinsicHeight();
        }

        // used to initialize the image's size
        float mOriginalScale;
        // Same cover-scale rule as onSizeChanged. View 400x300 and bitmap 200x300 give 60000 <
        // 120000, so the scale is 400 / 200 = 2, the height is 600 and the vertical margin is
        // -150.
        if (img.mBmWidth * img.mHeight > img.mWidth * img.mBmHeight) {// Display height is
                                                              // longer
            mOriginalScale = img.mHeight / img.mBmHeight;
        } else {
            mOriginalScale = img.mWidth / img.mBmWidth;
        }

        // Tag 3 keeps the bitmap at scale 1.
        if ((Integer) img.getTag() == 3)
            mOriginalScale = 1f;

        img.mRedundantYSpace = img.mHeight - (img.mBmHeight * mOriginalScale);
        img.mRedundantXSpace = img.mWidth - (img.mBmWidth * mOriginalScale);
        img.mRedundantYSpace /= 2;
        img.mRedundantXSpace /= 2;

        img.mOrigWidth = img.mWidth - 2 * img.mRedundantXSpace;
        img.mOrigHeight = img.mHeight - 2 * img.mRedundantYSpace;
        // Zoom returns to the minimum and the pan limits to the full overflow, as in the fit
        // branch of setImageLayout.
        img.mSaveScale = mMinScale;

        img.mAnimScale = mMinScale;

        img.mRight = -(2 * img.mRedundantXSpace);
        img.mBottom = -(2 * img.mRedundantYSpace);

        // Scale to fit, then move by the margins, which centres the image (up by 150 in the
        // example).
        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.setScale(mOriginalScale, mOriginalScale);
        matrix.postTranslate(img.mRedundantXSpace, img.mRedundantYSpace);

        img.mMatrix.reset();
        img.mMatrix.set(matrix);

        img.setImageMatrix(matrix);

    }

    public void setCornerRadius(int radius) {
        mCornerRadius = radius;
    }

    /**
     * Draws the image clipped to a rounded rectangle by compositing in an offscreen layer.
     */
    protected void drawRoundedCorner(Canvas canvas) {
        Drawable mDrawable = getDrawable();
        if (mDrawable instanceof BitmapDrawable) {
            Paint paint = ((BitmapDrawable) mDrawable).getPaint();
            RectF rectF = new RectF(0, 0, getWidth(), getHeight());
            // A separate layer makes SRC_IN use only the mask drawn here, not what is already on
            // the canvas.
            int saveCount = canvas.saveLayer(rectF, null, Canvas.ALL_SAVE_FLAG);

            // Draw the rounded mask, then draw the image into it
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 255, 255, 255);
            paint.setColor(0xFFFFFFFF);
            // Draws the white rounded mask with the BitmapDrawable's own paint, the same paint
            // that draws the image next.
            canvas.drawRoundRect(rectF, mCornerRadius, mCornerRadius, paint);
            Xfermode oldMode = paint.getXfermode();
            // With SRC_IN, the image drawn by super.onDraw keeps only the pixels that lie over the
            // mask.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            super.onDraw(canvas);
            // The old xfermode is restored so later draws with this drawable's paint are not
            // clipped, then the layer is merged back.
            paint.setXfermode(oldMode);
            canvas.restoreToCount(saveCount);
        } else {
            // Drawables that are not BitmapDrawable are drawn without rounding.
            super.onDraw(canvas);
        }
    }

}
