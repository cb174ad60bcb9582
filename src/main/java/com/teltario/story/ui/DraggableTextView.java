/*
 * Text child of a story block that can be dragged onto another block and swapped with it. Touches
 * go to a GestureDetector whose GestureListener holds a TextBlockViewListener, which writes a
 * block id and view kind into the shared HashMapHelper under S_ID/S_VIEW or E_ID/E_VIEW. While a
 * drag moves over this view, onDragEvent records it as the end. setDropObjects then reads all four
 * entries, finds both blocks through the Activity and exchanges their text, gravity and images. It
 * must therefore run only after both the start and end pairs have been recorded.
 */
package com.teltario.story.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.story.AnimationHelper;
import com.teltario.story.GestureListener;
import com.teltario.story.HashMapHelper;
import com.teltario.story.R;
import com.teltario.story.storyeditor.BlockBaseManager;
import com.teltario.story.storyeditor.OnEditComponentListener;

/**
 *********************************************************************
 * Inherited from TextView, this class allows overriding of all DragEvents
 * as well as a registered Motion Event(Swipe).  
 *********************************************************************
 */
public class DraggableTextView extends TextView {

    private static final String TAG = "DraggableTextView";
 
    /**
     * Set only when a drag starts on a view tagged 2; the default branch and location updates
     * report it as the handled result.
     */
    private boolean mAcceptsDrag;
    /**
     * True while the drag pointer is inside this view, between ENTERED and EXITED, and cleared
     * when the drag ends.
     */
    private boolean mHovering;
    private boolean mDragInProgress;
    private Paint mPaint;
    private GestureDetector mGestureDetector;
    private Activity mActivity;
    private HashMapHelper mHashMap;
    private AnimationHelper mAnimationHelper;
    /**
     * Static, so every instance shares the last start and end ids read in setDropObjects.
     */
    private static int mStartId = 500;
    private static int mEndId = 501;
    
    private TextBlockViewListener mTextBlockViewListener;
    private GestureListener mGestureListener;
    private BlockBaseManager.BlockEventListener mEventListener;
    
    /**
     * Constructor used when inflating a DraggableTextView from XML.
     * @param context The Context the view is running in, through which it can
     * access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag inflating the view.
     */
    public DraggableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view must be inflated with an Activity context, or this cast throws; setDropObjects
        // needs the Activity to find the other block by id.
        mActivity = (Activity)context;
        
        this.setFocusable(true);
        this.setClickable(true);
        
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mHashMap = HashMapHelper.getInstance();
        mTextBlockViewListener = new TextBlockViewListener();
        mGestureListener = new GestureListener();
        mGestureDetector = new GestureDetector(context, mGestureListener);
        // The gesture listener is bound to this view and given the TextBlockViewListener that
        // writes drag values into the shared map.
        mGestureListener.init(getContext(), this);
        mGestureListener.setBlockViewListener(mTextBlockViewListener);
        mAnimationHelper = new AnimationHelper(mActivity, this);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Returning true for every event keeps this view the target of the whole touch sequence,
    	// so the detector sees each move and up after the down.
    	mGestureDetector.onTouchEvent(event);
    	invalidate();
    	return true;
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        
    }

    // This is the DragEvent Handler
    @Override
    public boolean onDragEvent(DragEvent event) {
        boolean handled = false;

        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:

                // Only a view tagged 2 takes part. Returning true here is what makes Android
                // deliver the later drag events to this view, and the block listener is told which
                // block the drag began in.
                if (2 == (Integer)this.getTag()) {
                    mEventListener.onBlockDragStart(getParentId(this));
                    mDragInProgress = true;
                    handled = true;
                    mAcceptsDrag = handled;
                    if (mAcceptsDrag) invalidate();
                }
                break;

            case DragEvent.ACTION_DRAG_ENTERED:
                mHovering = true;
                invalidate();
                break;

            case DragEvent.ACTION_DRAG_LOCATION:
                // Each location update marks this block as the drag's end with view kind 2, so
                // E_ID names the last text block the pointer moved over before the drop.
                handled = mAcceptsDrag;
                int parentId = getParentId(this);
                mTextBlockViewListener.onDragViewEnd(parentId, 2);
                Log.e(TAG, "Text onDragEvent @ mEndId: " + mEndId);
                break;

            case DragEvent.ACTION_DRAG_EXITED:
                mHovering = false;
                invalidate();
                break;

            case DragEvent.ACTION_DROP:
                // Drops are not handled here. The content swap happens in setDropObjects. Since
                // Android 7 the drop no longer falls through to the block layout, which swaps the
                // blocks, so it is handed on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ((View) getParent().getParent()).onDragEvent(event);
                }
                handled = false;
                break;

            case DragEvent.ACTION_DRAG_ENDED:
                if (mAcceptsDrag) invalidate();
                // Hover and progress state are reset on every view that received the drag,
                // whatever the drop result was.
                mDragInProgress = false;
                mHovering = false;
                break;

            default:
                handled = mAcceptsDrag;
        }
        return handled;
    }
    
    /**
     * Reads the drag start/end IDs from the shared hash map and swaps the contents of the two blocks.
     */
    public void setDropObjects() {
        // Both entries are unboxed, so these keys must already hold Integer values; a missing key
        // throws NullPointerException.
        mStartId = (Integer)mHashMap.get("S_ID");
        mEndId = (Integer)mHashMap.get("E_ID");
        Log.i(TAG, "Got a drop!, mStart & end = " + mStartId + ", " + mEndId);
        
        
        // A drop back onto the start block swaps nothing and only redraws.
        if (mStartId != mEndId) {
        	
            DraggableImageView siv = (DraggableImageView)(mActivity.findViewById(mStartId).findViewById(R.id.img));
            DraggableTextView stv = (DraggableTextView)(mActivity.findViewById(mStartId).findViewById(R.id.text));
            
            DraggableImageView eiv = (DraggableImageView)(mActivity.findViewById(mEndId).findViewById(R.id.img));
            DraggableTextView etv = (DraggableTextView)(mActivity.findViewById(mEndId).findViewById(R.id.text));
            
            Drawable dd1 = siv.getDrawable(); 
            Drawable dd2 = eiv.getDrawable();
            
            String s1 = stv.getText().toString();
            String s2 = etv.getText().toString();
            
            int g1 = stv.getGravity();
            int g2 = etv.getGravity();

            // S_VIEW and E_VIEW give the content kind of each block and choose one of the two swap
            // cases below; any other pair leaves both blocks unchanged.
            int mStart = (Integer)mHashMap.get("S_VIEW");
            int mEnd = (Integer)mHashMap.get("E_VIEW");
            
        	/* TXT -> TXT */
            if ((2 == mStart) && (2 == mEnd)) {
            	// Both blocks keep showing text, and their texts, gravities and hidden images are
            	// exchanged. An empty incoming text gets left gravity instead of the other
            	// block's. For example, if the start block shows "Hi" centred and the end block is
            	// empty, the start block becomes empty and left-aligned and the end block shows
            	// "Hi" centred.
            	Log.d(TAG, "setDropObjects @ " + "TXT -> TXT");
                siv.setVisibility(View.GONE);
                siv.setTag(null);
                siv.setImageDrawable(dd2);

                stv.setVisibility(View.VISIBLE);
                stv.setText(s2);
                stv.setTag(2);
                if ((null == s2) || s2.isEmpty()) stv.setGravity(Gravity.LEFT);
                else stv.setGravity(g2);

                mAnimationHelper.setAlphaAnimation(stv);
                
                eiv.setVisibility(View.GONE);
                eiv.setTag(null);
                eiv.setImageDrawable(dd1);

                etv.setVisibility(View.VISIBLE);
                etv.setText(s1);
                etv.setTag(2);
                if ((null == s1) || s1.isEmpty()) etv.setGravity(Gravity.LEFT);
                else etv.setGravity(g1);
                
                mAnimationHelper.setAlphaAnimation(etv);
                
            /* IMG/MAP -> TXT */
            } else if (((1 == mStart) || (3 == mStart)) && (2 == mEnd)) {
            	// The start block becomes a multi-line text block as tall as its parent and takes
            	// the end block's text. The end block shows the start block's image, takes the
            	// start block's kind (1 or 3) as its tag and loses its text.
            	Log.d(TAG, "setDropObjects @ " + "IMG/MAP -> TXT");
            	
            	mHashMap.swapValues(mStartId, mEndId);

            	siv.setVisibility(View.GONE);
            	siv.setTag(null);
            	siv.setImageDrawable(dd2);

            	stv.setVisibility(View.VISIBLE);
            	stv.setText(s2);
            	stv.setTag(2);
            	stv.setSingleLine(false);
            	// An empty text is anchored top-left so that it begins at the top of the now
            	// full-height view.
            	if ((null == s2) || s2.isEmpty()) stv.setGravity(Gravity.TOP | Gravity.LEFT);
            	else {
            		stv.setGravity(g2);
            	}
            	RelativeLayout.LayoutParams tvParam = (RelativeLayout.LayoutParams)stv.getLayoutParams();
            	tvParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
            	stv.setLayoutParams(tvParam);
            	
            	mAnimationHelper.setAlphaAnimation(stv);
            	
            	eiv.setVisibility(View.VISIBLE);
            	if (1 == mStart) {
            		eiv.setTag(1);	
            	} else if (3 == mStart) {
            		eiv.setTag(3);
            	}
            	eiv.setImageDrawable(dd1);

            	etv.setVisibility(View.GONE);
            	etv.setText(null);
            	etv.setTag(null);
            	etv.setGravity(Gravity.LEFT);
            	
            	mAnimationHelper.setAlphaAnimation(eiv);
                
            }
        }
        invalidate();
    }
    
    /**
     * This method is used to set BlockEventListener for collaborating with BlockEditLayout
     * @param listener BlockEventListener to be set
     */
    public void setBlockEventListener(BlockBaseManager.BlockEventListener listener) {
        this.mEventListener = listener;
    }
    
    public void setEditComponentListener(OnEditComponentListener listener) {
        mGestureListener.setEditComponentListener(listener);
    }
    
    /**
     * @param v is the view in question
     * @return the view ID of the BlockViewer Layout
     */
    public int getParentId(View v) {
        // The block id is the id of the ancestor three levels up, and the drop forwarding goes two
        // levels up, so both depend on the block layout keeping this nesting.
        return ((ViewGroup)v.getParent().getParent().getParent()).getId();
    }
    
    /**
     * Records the drag start/end values in the shared hash map.
     */
    private class TextBlockViewListener implements BlockBaseManager.BlockViewListener {
        @Override
        public void onDragViewStart(int id, Object obj) {
            Log.d(TAG, "onDragViewStart @ " + "id, view: " + id + ", " + obj);
            mHashMap.updateDragValues("S_ID", id);
            mHashMap.updateDragValues("S_VIEW", obj);
        }
        @Override
        public void onDragViewEnd(int id, Object obj) {
            Log.d(TAG, "onDragViewEnd @ " + "id, view: " + id + ", " + obj);
            mHashMap.updateDragValues("E_ID", id);
            mHashMap.updateDragValues("E_VIEW", obj);
        }
    }

    
    /**
     * @param widthMeasureSpec determines text's X-wise attributes
     * @param heightMeasureSpec determines text's Y-wise attributes
     */
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Lines are capped by integer division of the measured height; for example, a 300 px
		// height with 40 px lines allows 7 lines, so the view does not grow past the lines that
		// fit.
		int maxLines_for_height = height / getLineHeight();
		setMaxLines(maxLines_for_height);
	    if (height < getLineHeight()) {
	    }
	}

}
