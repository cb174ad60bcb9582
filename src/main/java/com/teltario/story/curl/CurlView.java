/*
 * Shows book pages as OpenGL meshes and animates a page turn that follows the user's drag or
 * fling. Touch events pass through onTouch to a GestureDetector; the first scroll calls startCurl,
 * which reassigns four meshes (left page, right page, and the front and back of the curling page)
 * and registers them with CurlRenderer. Each move then goes through updateCurlPos and setCurlPos
 * to bend the two curl meshes. On release or fling an animation target is chosen, and onDrawFrame
 * steps the pointer toward it. When the animation ends, onDrawFrame settles the meshes, moves
 * mCurrentIndex by two on a completed turn and reloads bitmaps. setCurlActivity and a
 * BitmapProvider must be in place before touches arrive, and updateBitmaps does nothing until a
 * page size is known.
 */
package com.teltario.story.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.story.R;
import com.teltario.story.common.read.MergeBitmap;
import com.teltario.story.common.read.ReadCommonFunction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * A page curl view. This view can show pages curling from left to right and
 * vice versa.
 *
 * {@link #setAllowLastPageCurl(boolean)} can be used to define whether the last
 * page should be allowed to curl or not.
 */
public class CurlView extends GLSurfaceView implements
		CurlRenderer.Observer {
	/**
	 * Values of mCurlState and isOverCurl. CURL_RIGHT means the right page is lifted and moves
	 * forward (startCurl loads the next pages). CURL_LEFT means a page is brought back from the
	 * left.
	 */
	public static final int					CURL_LEFT = 1;
	public static final int					CURL_NONE = 0;
	public static final int					CURL_RIGHT = 2;
	public static final int					SHOW_ONE_PAGE = 1;
	public static final int					SHOW_TWO_PAGES = 2;
	/**
	 * Animation targets name the side the curled page lands on. startCurl also takes them to
	 * choose which side starts curling.
	 */
	private static final int				SET_CURL_TO_LEFT = 1;
	private static final int				SET_CURL_TO_RIGHT = 2;
	/**
	 * Release animation length in ms; onDrawFrame finishes the turn only 20 ms after this has
	 * passed.
	 */
	private long							mAnimationDurationTime = 160;
	private long							mAnimationStartTime;
	private int								mAnimationTargetEvent;
	/**
	 * Both points are in renderer coordinates, the same space as mPointerPos after
	 * mRenderer.translate.
	 */
	private PointF							mAnimationSource = new PointF();
	private PointF							mAnimationTarget = new PointF();
	
	/**
	 * When false, the left mesh is never added to the renderer, though it is still loaded and
	 * swapped.
	 */
	private boolean							mRenderLeftPage = true;
	private boolean							mAllowLastPageCurl = false;
	private BitmapProvider					mBitmapProvider;
	
	/**
	 * Side currently curling, or CURL_NONE when idle. onDrawFrame reads it on completion to decide
	 * whether the index moves.
	 */
	public int								mCurlState = CURL_NONE; 
	/**
	 * Index of the right page's bitmap; updateBitmaps shows mCurrentIndex - 1 on the left. A
	 * completed turn moves it by two.
	 */
	private int								mCurrentIndex = 0;
	/**
	 * Handler bound to the looper of the thread running init; any message it gets triggers
	 * requestRender.
	 */
	private Handler							mDelayRequestRender;
	private boolean							mEnableTouchPressure = false;
	private PointerPosition					mPointerPos = new PointerPosition();
	private Listener						mListener;
	private PointF							mCurlDir = new PointF();
	/**
	 * Stays -1 until onPageSizeChanged or updateBitmapWidthAndHeight runs; updateBitmaps skips all
	 * work while either value is not positive.
	 */
	private int								mPageBitmapWidth = -1;
	private int								mPageBitmapHeight = -1;
	/**
	 * Where the drag began. onDown clamps y to the right page, and onScroll snaps x to the edge
	 * the curl starts from.
	 */
	private PointF							mDragStartPos = new PointF();
	private PointF							mCurlPos = new PointF();
	private CurlRenderer					mRenderer;
	private SizeChangedObserver				mSizeChangedObserver;
	private int								mViewMode = CurlView.SHOW_ONE_PAGE;

	/**
	 * The fields name roles, not fixed objects. startCurl and onDrawFrame swap the meshes between
	 * these fields, so a mesh may hold a different page after each turn.
	 */
	private CurlMesh						mPageLeft;
	private CurlMesh						mPageRight;
	private CurlMesh						mPageCurl;
	/**
	 * Back face of the curling page, the only mesh marked with setIsBackCurl(true); it is always
	 * curled together with mPageCurl.
	 */
	private CurlMesh						mPageCurl2;
	/**
	 * Refreshed on every onTouch call before the GestureDetector runs, because the gesture
	 * callbacks read them.
	 */
	RectF									rightRect;
	RectF									leftRect;
	/**
	 * True while a release or fling animation runs; each onDrawFrame call steps it until it ends.
	 */
	public boolean							mAnimate = false;
	
	private Context							mContext;
	private final GestureDetector			mGestureDetector;
	private int								onSingleTapUpIndex;
	private CurlActivity					myCurlActivity;
	/**
	 * Set by onDown and cleared after the first scroll that starts a curl, so each drag picks its
	 * curl side once.
	 */
	boolean									firstTouchDown = false;
	private int global_h;
	private int global_w;
	/**
	 * While true, onTouch updates the pointer but skips the gesture detector and the curl logic.
	 */
	private boolean							IsScaling = false;
	private boolean							IsScrolling = false;
	/**
	 * Set when a release or fling animation starts and cleared when onDrawFrame finishes it. While
	 * set, onTouch rejects every event.
	 */
	private boolean							onTouchLock = false;
	/**
	 * Marks a curl at a book end: going back from index 1 in two-page mode, or forward from the
	 * last page when mAllowLastPageCurl is false. Such a curl is held back by updateCurlPos and
	 * always animates back to where it started, so the index does not change. Its back face is a
	 * blank bitmap. It is cleared on each animated frame after the curl position is updated.
	 */
	private int								isOverCurl = CURL_NONE;
	
	
	/**
	 * Mask animation state. When mMaskAnimate is true, onDrawFrame grows animMaskRect toward
	 * targetMaskRect over 600 ms and then forwards the tapped index to the activity.
	 */
	private boolean							mMaskAnimate = false;
	private long							mMaskAnimationDurationTime = 600;
	private long							mMaskAnimationStartTime;
	private Rect							animMaskRect;
	private Rect							sourceMaskRect;
	private Rect							targetMaskRect;
	
	/**
	 * Interface for handling scaling events.
	 */
	public interface Listener {

		public void onScale(float scaleFactor);
	}
	/**
	 * Provider for feeding 'book' with bitmaps which are used for rendering
	 * pages.
	 */
	public interface BitmapProvider {

		/**
		 * Called once new bitmap is needed. Width and height are in pixels
		 * telling the size the bitmap should be and index is the bitmap
		 * number starting from zero.
		 *
		 * @param width Bitmap width in pixels.
		 * @param height Bitmap height in pixels.
		 * @param index Bitmap index.
		 *
		 * @return Bitmap to be used in rendering the page.
		 */
		public Bitmap getBitmap(int width, int height, int index);
		/**
		 * Called after the meshes settle, and from setCurrentIndex, with both page meshes; its
		 * return value is not used here.
		 */
		public CurlMesh getBitmap(CurlMesh pageBitmapLeft, CurlMesh pageBitmapRight, int width, int height, int index);

		/**
		 * Cancels pending work for the given page mesh.
		 */
		public void cancelTask(CurlMesh pageBitmap);
		
		/**
		 * Called at the end of every onDrawFrame with mCurrentIndex.
		 */
		public void changeActionbarIndex(int index);
		
		/**
		 * Upper bound for all page indexes used by the view.
		 */
		public int getBitmapCount();
		
		/**
		 * Used by savePageToInternalStorage, which skips compression when it returns null.
		 */
		public Bitmap getCompleteBitmap(int index);
	}
	
	/**
	 * Observer interface for handling size change events.
	 */
	public interface SizeChangedObserver {

		public void onSizeChanged(int width, int height);
	}
	

	
	/**
	 * Creates CurlView from XML.
	 *
	 * @param context Context to create this CurlView in.
	 * @param attrs Attributes from XML.
	 */
	public CurlView(Context context, AttributeSet attrs, int defStyle) {
		// The defStyle argument is ignored; construction goes through the two-argument
		// constructor.
		this(context, attrs);
	}
	
	public int getCurrentIndex() {
		return mCurrentIndex;
	}
	
	/**
	 * Observer callback run for each drawn frame. It advances the release animation, then the mask
	 * animation, then reports the current index to the provider.
	 */
	@Override
	public void onDrawFrame() {
		
		if (mAnimate) {
			
			// Raises the calling thread to nice value -19 while a turn animates.
			android.os.Process.setThreadPriority(android.os.Process.myTid(), -19);
			long currentTime = System.currentTimeMillis();
			
			// Completion branch: the curled mesh takes the place of a page mesh, and the spare
			// mesh becomes the next curl mesh.
			if (currentTime >= mAnimationStartTime + mAnimationDurationTime+20) {
				// Landing on the right: a backward turn (CURL_LEFT) completes and the index drops
				// by two, for example from 4 to 2. A forward curl (CURL_RIGHT) that springs back
				// keeps its index.
				if (mAnimationTargetEvent == SET_CURL_TO_RIGHT) {
					
					CurlMesh right = mPageCurl;
					CurlMesh curl = mPageRight;
					right.setRect(mRenderer.getPageRect(CurlRenderer.PAGE_RIGHT));
					right.setFlipTexture(false);
					right.reset();
					mPageCurl2.setRect(mRenderer.getPageRect(CurlRenderer.PAGE_RIGHT));
					mPageCurl2.setFlipTexture(false);
					mPageCurl2.reset();
					
					// Both curl meshes leave the renderer; the settled page mesh was already
					// registered by startCurl.
					mRenderer.removeCurlMesh(mPageCurl2);
					mRenderer.removeCurlMesh(curl);
					
					mPageCurl = curl;
					mPageRight = right;
					if(mCurlState == CURL_LEFT){
						mCurrentIndex -= 2;
					}
					
					// Reloads the right page for the new index, then lets the provider update both
					// meshes.
					mPageRight.setBitmap(mBitmapProvider.getBitmap(mPageBitmapWidth, mPageBitmapHeight, mCurrentIndex));
					Log.d("circle", "ondraw:load clear pic");
					mBitmapProvider.getBitmap(mPageLeft, mPageRight, mPageBitmapWidth, mPageBitmapHeight, mCurrentIndex);
				} else if (mAnimationTargetEvent == SET_CURL_TO_LEFT) {
					CurlMesh left = mPageCurl;
					CurlMesh curl = mPageLeft;
					left.setRect(mRenderer.getPageRect(CurlRenderer.PAGE_LEFT));
					left.setFlipTexture(false);
					left.reset();
					mPageCurl2.setRect(mRenderer.getPageRect(CurlRenderer.PAGE_RIGHT));
					mPageCurl2.setFlipTexture(false);
					mPageCurl2.reset();
					
					mRenderer.removeCurlMesh(mPageCurl2);
					mRenderer.removeCurlMesh(curl);
					// The new left mesh was added by startCurl as the curl page, so it must be
					// removed when left pages are hidden.
					if (!mRenderLeftPage) {
						mRenderer.removeCurlMesh(left);
					}
					mPageCurl = curl;
					mPageLeft = left;
					if(mCurlState == CURL_RIGHT){
						mCurrentIndex += 2;
					}
					mPageLeft.setBitmap(mBitmapProvider.getBitmap(mPageBitmapWidth, mPageBitmapHeight, mCurrentIndex - 1));
					Log.d("circle", "ondraw:load clear pic");
					mBitmapProvider.getBitmap(mPageLeft, mPageRight, mPageBitmapWidth, mPageBitmapHeight, mCurrentIndex - 1);
				}
				// Resetting the state and unlocking touches together lets the next gesture start
				// fresh.
				mCurlState = CURL_NONE;
				
				mAnimate = false;
				requestRender();
				onTouchLock = false;
				// The activity gets getCurrentIndex()/2+1 once with each flag value; index 4 gives
				// 3.
				myCurlActivity.changeReadAlbumBack(true,getCurrentIndex()/2+1);
				myCurlActivity.changeReadAlbumBack(false,getCurrentIndex()/2+1);
			} else {
				// Interpolates from source to target with t = sqrt(elapsed / duration), which
				// front-loads the motion: at 40 of 160 ms, t is 0.5. Between 160 and 180 ms, t
				// runs slightly above 1 (170 ms gives about 1.03). updateCurlPos then treats the
				// point like a drag, and its setCurlPos call requests the next frame.
				mPointerPos.mPos.set(mAnimationSource);
				float t = (float) Math.sqrt((double) (currentTime - mAnimationStartTime) / mAnimationDurationTime);
				mPointerPos.mPos.x += (mAnimationTarget.x - mAnimationSource.x) * t;
				mPointerPos.mPos.y += (mAnimationTarget.y - mAnimationSource.y) * t;
				updateCurlPos(mPointerPos);
			}
			
			isOverCurl = CURL_NONE;
		}
		
		// Each frame widens animMaskRect in place by |target - source| times t^8/2 on every side,
		// so growth builds up and speeds up late: t = 0.5 gives about 0.002, t = 1 gives 0.5 per
		// frame. Outside the animation the renderer's mask is cleared.
		long currentMaskTime = System.currentTimeMillis();
		if(mMaskAnimate){
			if(currentMaskTime >= mMaskAnimationStartTime + mMaskAnimationDurationTime ){
				mMaskAnimate = false;
				myCurlActivity.onSingleTapUp(onSingleTapUpIndex);
			}else{
				float t = (float) Math.sqrt((double) (currentMaskTime - mMaskAnimationStartTime) / mMaskAnimationDurationTime);
				
				double maskBase = Math.pow(t,8.0) /2 ;
				animMaskRect.left -= Math.abs(targetMaskRect.left - sourceMaskRect.left) * maskBase;
				animMaskRect.top -= Math.abs(targetMaskRect.top - sourceMaskRect.top) * maskBase;
				animMaskRect.right += Math.abs(targetMaskRect.right - sourceMaskRect.right) * maskBase;
				animMaskRect.bottom += Math.abs(targetMaskRect.bottom - sourceMaskRect.bottom) * maskBase;
				mRenderer.setMaskRect(animMaskRect);
				requestRender();
			}
		}else{
			mRenderer.setMaskRect(null);
		}
		
		// Runs on every frame, animated or not.
		mBitmapProvider.changeActionbarIndex(mCurrentIndex);
	}

	/**
	 * Stores the page bitmap size reported by the renderer and rebuilds the page meshes. The mask
	 * target becomes the screen-size dimensions, extended 10 px past the top-left and 20 px past
	 * the bottom-right.
	 */
	@Override
	public void onPageSizeChanged(int width, int height) {
		mPageBitmapWidth = width;
		mPageBitmapHeight = height;
		updateBitmaps();
		targetMaskRect = new Rect(-10,-10,mContext.getResources().getDimensionPixelSize(R.dimen.screen_width)+20,mContext.getResources().getDimensionPixelSize(R.dimen.screen_height)+20);
	}
	
	/**
	 * Halves the width so each page gets half the given width, for example 1600 gives 800. It does
	 * not reload bitmaps; updateBitmaps must follow.
	 */
	public void updateBitmapWidthAndHeight(int width,int height){
		mPageBitmapWidth = width / 2;
		mPageBitmapHeight = height;
	}
	
	/**
	 * Removes all four meshes before the size change; updateBitmaps or startCurl adds them back.
	 * It then records the size and notifies the observer.
	 */
	@Override
	public void onSizeChanged(int w, int h, int ow, int oh) {
		Build.DEVICE.equals("A68");
		mRenderer.removeCurlMesh(mPageLeft);
		mRenderer.removeCurlMesh(mPageRight);
		mRenderer.removeCurlMesh(mPageCurl);
		mRenderer.removeCurlMesh(mPageCurl2);
		
		super.onSizeChanged(w, h, ow, oh);
		global_w = w;
		global_h = h;
		if (mSizeChangedObserver != null) {
			mSizeChangedObserver.onSizeChanged(w, h);
		}
	}	
	
	/**
	 * A new surface comes with a new GL context in which earlier texture names are invalid, so
	 * every mesh's texture is reset.
	 */
	@Override
	public void onSurfaceCreated() {
		mPageLeft.resetTexture();
		mPageRight.resetTexture();
		mPageCurl.resetTexture();
		mPageCurl2.resetTexture();
	}
	
	public boolean getTouchLock(){
		return onTouchLock;
	}
	
	/**
	 * Guards run in order: an unfinished turn, a running mask animation, or a missing provider
	 * rejects the event.
	 */
	public boolean onTouch(View view, MotionEvent me) {
		
		if (onTouchLock){
			Log.d("circle","not finish flip");
			return false;
		}
		
		if (mMaskAnimate) {
			return false;
		}
		
		if (mBitmapProvider == null) {
			return false;
		}
		
		// Blocks the touch-handling thread on this object's monitor for up to 300 ms while an
		// animation runs.
		if (mAnimate) {
			try {
				synchronized (this) {
					wait(300);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		
		rightRect = mRenderer.getPageRect(CurlRenderer.PAGE_RIGHT);
		leftRect = mRenderer.getPageRect(CurlRenderer.PAGE_LEFT);
	
		// Convert coordinates to our internal coordinate system
		mPointerPos.mPos.set(me.getX(), me.getY());
		// Every later comparison against page rects uses these renderer coordinates.
		mRenderer.translate(mPointerPos.mPos);
		
		// Get pressure
		if (mEnableTouchPressure) {
			// Pressure shrinks the curl radius in updateCurlPos by the factor (1 - pressure).
			mPointerPos.mPressure = me.getPressure();
		} else {
			mPointerPos.mPressure = 0f;
		}
		
		if(IsScaling){
			return true;
		}
		
		// The detector runs before the switch. Its result is true only when onSingleTapUp or
		// onFling handled the event, which makes the release branch below skip its own animation.
		boolean isSingleTap = mGestureDetector.onTouchEvent(me);
		
		switch (me.getAction()) {
			case MotionEvent.ACTION_DOWN: 
				
				// A press that closes the thumbnail view or the action bar returns false right
				// away.
				if(myCurlActivity.isThumbnailViewShow()){
					myCurlActivity.showChangePageLayoutAnimation(false);
					return false;
				} else if(myCurlActivity.getActionBar().isShowing()) {
					myCurlActivity.hideActionBar(true);
					return false;
				}
				
				break;
			
			case MotionEvent.ACTION_MOVE:
				break;
			
			// Falls through on purpose, so a release and a cancel end the curl the same way.
			case MotionEvent.ACTION_UP:
				
				
			case MotionEvent.ACTION_CANCEL:
				// Animates only when a curl is active and no tap or fling already took the event.
				if (mCurlState == CURL_LEFT || mCurlState == CURL_RIGHT) {
					if(!isSingleTap) {
						Log.d("circle","action_up");
						onTouchLock = true;
						// Animation source is the point from where animation starts.
						// Also it's handled in a way we actually simulate touch events meaning the
						// output is exactly the same as user would have done the dragging.
						mAnimationSource.set(mPointerPos.mPos);
						mAnimationStartTime = System.currentTimeMillis();
						
						// Book-end curls always land back where they began. The source is moved to
						// the same clamp x that updateCurlPos applies, so the animation starts
						// from the drawn position.
						if (isOverCurl == CURL_LEFT) {
							mAnimationTargetEvent = SET_CURL_TO_LEFT;
							mAnimationTarget.set(mDragStartPos);
							mAnimationTarget.x = leftRect.left;
							
							PointF tempPointF = null;
							
							if(myCurlActivity.isLandScape) {
								tempPointF = new PointF(-1.3f, mPointerPos.mPos.y);
							} else {
								tempPointF = new PointF(-0.5f, mPointerPos.mPos.y);
							}
							
							mAnimationSource.set(tempPointF);
							
						} else if (isOverCurl == CURL_RIGHT) {
							mAnimationTargetEvent = SET_CURL_TO_RIGHT; 
							mAnimationTarget.set(mDragStartPos);
							mAnimationTarget.x = mRenderer.getPageRect(CurlRenderer.PAGE_RIGHT).right;
							PointF tempPointF = null;
							
							if(myCurlActivity.isLandScape) {
								tempPointF = new PointF(1.3f, mPointerPos.mPos.y);
							} else {
								tempPointF = new PointF(0.5f, mPointerPos.mPos.y);
							}
							mAnimationSource.set(tempPointF);
						} else {
							// One-page mode goes right when the release is past the middle of the
							// right page; for a hypothetical rect from 0 to 1, a release at 0.6
							// goes right. Two-page mode goes right anywhere past the right page's
							// left edge.
							if (mViewMode == SHOW_ONE_PAGE && mPointerPos.mPos.x > (rightRect.left + rightRect.right)/2.0f ||
								mViewMode == SHOW_TWO_PAGES && mPointerPos.mPos.x > rightRect.left) {
								mAnimationTarget.set(mDragStartPos);
								mAnimationTarget.x = mRenderer.getPageRect(CurlRenderer.PAGE_RIGHT).right;
								mAnimationTargetEvent = SET_CURL_TO_RIGHT; 
							} else {
								mAnimationTarget.set(mDragStartPos);
								// A forward curl, or any curl in two-page mode, ends at the left
								// page's far edge. A one-page backward curl ends at the right
								// page's left edge.
								if (mCurlState == CURL_RIGHT || mViewMode == SHOW_TWO_PAGES) {
									mAnimationTarget.x = leftRect.left;
								} else {
									mAnimationTarget.x = rightRect.left;
								}
								mAnimationTargetEvent = SET_CURL_TO_LEFT;
							}
						}
						
						mAnimate = true;
						requestRender();
					}
				}
				IsScrolling = false;
				break;
		}
		return true;
	}
	
	/**
	 * When false, onScroll refuses a forward curl on the last page in one-page mode. In two-page
	 * mode it lets the curl start but marks it as a book-end curl that springs back.
	 */
	public void setAllowLastPageCurl(boolean allowLastPageCurl) {
		mAllowLastPageCurl = allowLastPageCurl;
	}
	
	@Override
	public void setBackgroundColor(int color) {
		// Goes to the GL renderer rather than the View background.
		mRenderer.setBackgroundColor(color);
		requestRender();
	}
	
	/**
	 * Sets bitmap provider.
	 *
	 * @param bitmapProvider Bitmap provider.
	 */
	public void setBitmapProvider(BitmapProvider bitmapProvider, boolean requestRender, int initIndex) {
		// Unlike setCurrentIndex, the index is stored unclamped. The rebuild only takes effect
		// once the page size is known.
		mBitmapProvider = bitmapProvider;
		mCurrentIndex = initIndex;
		if(requestRender){
			updateBitmaps();
			requestRender();
		}
	}
	
	public BitmapProvider getBitmapProvider() {
		return mBitmapProvider;
	}
	
	/**
	 * Sets the current page index, clamped to the available bitmaps.
	 *
	 * @param index Current page index.
	 */
	public void setCurrentIndex(int index) {
		// Clamps to the range from 0 to count - 1: with 10 bitmaps, 15 becomes 9 and -3 becomes 0.
		// The activity calls below still use the unclamped argument, and myCurlActivity must
		// already be set.
		if (mBitmapProvider == null || index <= 0) { 
			mCurrentIndex = 0;
		} else {
			mCurrentIndex = Math.min(index, mBitmapProvider.getBitmapCount() - 1);
		}
		
		updateBitmaps();
		requestRender();
		myCurlActivity.changeReadAlbumBack(true,index/2+1);
		myCurlActivity.changeReadAlbumBack(false,index/2+1);
		
		Log.d("circle", "setcurrentindex:load clear pic");
		if (mBitmapProvider != null) {
			mBitmapProvider.getBitmap(mPageLeft, mPageRight, mPageBitmapWidth, mPageBitmapHeight, mCurrentIndex);
		}
	}
	
	/**
	 * Whether we should allow touch events with pressure (e.g. touch and drag
	 * vs. swipe).
	 *
	 * @param enableTouchPressure If true, use touch pressure.
	 */
	public void setEnableTouchPressure(boolean enableTouchPressure) {
		mEnableTouchPressure = enableTouchPressure;
	}
	
	/**
	 * Sets page margins on the renderer.
	 * 
	 * @param left Left margin.
	 * @param top Top margin.
	 * @param right Right margin.
	 * @param bottom Bottom margin.
	 */
	public void setMargins(float left, float top, float right, float bottom) {
		mRenderer.setMargins(left, top, right, bottom);
	}

	/**
	 * Takes effect the next time meshes are added.
	 */
	public void setRenderLeftPage(boolean renderLeftPage) {
		mRenderLeftPage = renderLeftPage;
	}
	
	/**
	 * Sets observer which get notified when view size changes.
	 *
	 * @param sizeChangedObserver View's size changed observer.
	 */
	public void setSizeChangedObserver(SizeChangedObserver sizeChangedObserver) {
		mSizeChangedObserver = sizeChangedObserver;
	}
	
	/**
	 * Switches between one and two page modes. Other values are ignored.
	 *
	 * @param viewMode View mode.
	 */
	public void setViewMode(int viewMode) {
		// Updates mode and renderer only; pages are not rebuilt here.
		switch (viewMode) {
			case SHOW_ONE_PAGE:
				mViewMode = viewMode;
				mRenderer.setViewMode(SHOW_ONE_PAGE);
				break;
				
			case SHOW_TWO_PAGES:
				mViewMode = viewMode;
				mRenderer.setViewMode(SHOW_TWO_PAGES);
				break;
		}
	}
	
	/**
	 * Constructor for CurlView.
	 *
	 * @param context Context for this view.
	 */
	public CurlView(Context context) {
		super(context);
		init(context);
		// The detector is created after init, and its listener reads fields that init and onTouch
		// set.
		mGestureDetector = new GestureDetector(context, new MyGestureListener());
	}
	
	/**
	 * Constructor for CurlView. Initializes itself.
	 *
	 * @param context Context for this view.
	 * @param attrs Attributes.
	 */
	public CurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		mGestureDetector = new GestureDetector(context, new MyGestureListener());
	}
	
	
	/**
	 * The context must be a CurlActivity because of the cast. The renderer flag is true unless the
	 * launching intent has the extra "key_switch_index".
	 */
	private void init(Context context) {
		mContext = context;
		mRenderer = new CurlRenderer(this, context, ((CurlActivity)context).getIntent().hasExtra("key_switch_index")?false:true);
		setRenderer(mRenderer);
		// Frames are drawn only on requestRender, so every state change here must request one.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		mPageLeft = new CurlMesh(50);
		mPageRight = new CurlMesh(50);
		mPageCurl = new CurlMesh(50);
		mPageCurl2 = new CurlMesh(50);
		mPageLeft.setFlipTexture(false);
		mPageRight.setFlipTexture(false);
		mPageLeft.setIsBackCurl(false);
		mPageRight.setIsBackCurl(false);
		mPageCurl.setIsBackCurl(false);
		// Only the back-face mesh is flagged, so the curl pair renders the front and back sides.
		mPageCurl2.setIsBackCurl(true);
		
		mDelayRequestRender = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				requestRender();
			}
		};		
		
	}
	/**
	 * Sets curl position and direction, clamped to the curled page.
	 *
	 * @param curlPos Curl position.
	 * @param curlDir Curl direction.
	 * @param radius Curl radius.
	 */
	private void setCurlPos(PointF curlPos, PointF curlDir, double radius) {
		
		if (mCurlState == CURL_RIGHT || (mCurlState == CURL_LEFT && mViewMode == SHOW_ONE_PAGE)) {
			
			RectF rect = mRenderer.getPageRect(CurlRenderer.PAGE_RIGHT);

			if (curlPos.x >= rect.right) {
				mPageCurl.reset();
				mPageCurl2.reset();
				requestRender();
				
				return;
			}
			
			// If past the page's left edge, clamp x to it
			if(curlPos.x < rect.left) {
				curlPos.x = rect.left;
			}
			
			// leftY is where the curl line meets the page's left edge. If that lies outside the
			// top or bottom, with curlDir.y's sign choosing which, the direction is replaced by
			// one whose curl line passes through that corner.
			if (curlDir.y != 0) {
				float diffX = curlPos.x - rect.left;
				float leftY = curlPos.y + curlDir.x * diffX / curlDir.y;
				
				if (curlDir.y < 0 && leftY < rect.top) {
					curlDir.x = curlPos.y - rect.top;
					curlDir.y = rect.left - curlPos.x;
				} else if (curlDir.y > 0 && leftY > rect.bottom) {
					curlDir.x = rect.bottom - curlPos.y;
					curlDir.y = curlPos.x - rect.left;
				}
			}		
		} else if (mCurlState == CURL_LEFT) {
			
			RectF rect = mRenderer.getPageRect(CurlRenderer.PAGE_LEFT);
			
			if (curlPos.x <= rect.left) {
				
				mPageCurl.reset();
				mPageCurl2.reset();
				requestRender();
				return;
			}
			
			if(curlPos.x > rect.right) {
				curlPos.x = rect.right;
			}
			
			if (curlDir.y != 0) {
				float diffX = curlPos.x - rect.right;
				float rightY = curlPos.y + curlDir.x * diffX / curlDir.y;
				
				if (curlDir.y < 0 && rightY < rect.top) {
					curlDir.x = rect.top - curlPos.y;
					curlDir.y = curlPos.x - rect.right;
				} else if (curlDir.y > 0 && rightY > rect.bottom) {
					curlDir.x = curlPos.y - rect.bottom;
					curlDir.y = rect.right - curlPos.x;
				}
			}
		}
		

		// Normalises the direction, so (3, 4) becomes (0.6, 0.8); a zero direction leaves both
		// curl meshes flat.
		double dist = Math.sqrt(curlDir.x * curlDir.x + curlDir.y * curlDir.y);
		
		if (dist != 0) {
			curlDir.x /= dist;
			curlDir.y /= dist;
			mPageCurl.curl(curlPos, curlDir, radius);
			mPageCurl2.curl(curlPos, curlDir, radius);
		} else {
			mPageCurl.reset();
			mPageCurl2.reset();
		}

		// Requests rendering of the new state.
		requestRender();
	}
	
	public void setCurlActivity(CurlActivity c) {
		myCurlActivity = c;
	}
	
	/**
	 * Gesture callbacks run inside mGestureDetector.onTouchEvent, after onTouch has set
	 * mPointerPos and the page rects.
	 */
	private class MyGestureListener implements GestureDetector.OnGestureListener{

		/**
		 * Copies the translated pointer and clamps y between rightRect.bottom and rightRect.top,
		 * treating top as the larger value. Returning false keeps the down event from counting as
		 * handled.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			
			firstTouchDown = true;
			
			mDragStartPos.set(mPointerPos.mPos);
			
			if(mDragStartPos.y > rightRect.top) {
				mDragStartPos.y = rightRect.top;
			} else if(mDragStartPos.y < rightRect.bottom) {
				mDragStartPos.y = rightRect.bottom;
			}
		
			return false;
		}

		/**
		 * Locks touches and starts the release animation from a fling. Book-end curls spring back,
		 * as on release; other curls go by the sign of velocityX. Returning true makes onTouch
		 * skip its release branch.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			
			Log.d("circle", "onFling");
			onTouchLock = true;
			mAnimationSource.set(mPointerPos.mPos);
			mAnimationStartTime = System.currentTimeMillis();
			
			if (isOverCurl == CURL_RIGHT) {
				
				PointF tempPointF = null;
				
				if(myCurlActivity.isLandScape) {
					tempPointF = new PointF(1.3f, mPointerPos.mPos.y);
				} else {
					tempPointF = new PointF(0.5f, mPointerPos.mPos.y);
				}
				
				mAnimationSource.set(tempPointF);
				mAnimationTarget.set(mDragStartPos);
				mAnimationTarget.x = mRenderer.getPageRect(CurlRenderer.PAGE_RIGHT).right;
				mAnimationTargetEvent = SET_CURL_TO_RIGHT;
				
				mAnimate = true;
				requestRender();
			} else if (isOverCurl == CURL_LEFT) {
				PointF tempPointF = null;
				
				if(myCurlActivity.isLandScape) {
					tempPointF = new PointF(-1.3f, mPointerPos.mPos.y);
				} else {
					tempPointF = new PointF(-0.5f, mPointerPos.mPos.y);
				}
				mAnimationSource.set(tempPointF);
				mAnimationTarget.set(mDragStartPos);
				mAnimationTarget.x = leftRect.left;
				mAnimationTargetEvent = SET_CURL_TO_LEFT;
				
				mAnimate = true;
				requestRender();
			} else if (mCurlState == CURL_RIGHT || mCurlState == CURL_LEFT) {
				if (velocityX > 0) {
					mAnimationTarget.set(mDragStartPos);
					mAnimationTarget.x = mRenderer.getPageRect(CurlRenderer.PAGE_RIGHT).right;
					mAnimationTargetEvent = SET_CURL_TO_RIGHT; 
				} else {
					mAnimationTarget.set(mDragStartPos);
					if (mCurlState == CURL_RIGHT || mViewMode == SHOW_TWO_PAGES) {
						mAnimationTarget.x = leftRect.left;
					} else {
						mAnimationTarget.x = rightRect.left;
					}
					mAnimationTargetEvent = SET_CURL_TO_LEFT;
				}
				
				mAnimate = true;
				requestRender();
			} else if (isOverCurl == CURL_NONE) {
				// Nothing is curling, so release the touch lock
				onTouchLock = false;   
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {	
			
		}

		/**
		 * The first scroll of a drag decides the curl side and calls startCurl; later scrolls only
		 * move the curl. One-page mode decides by which half of the right page the drag began in.
		 * Two-page mode decides by scroll direction, since distanceX is the previous minus the
		 * current x, so a negative value means the finger moves right.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {


			IsScrolling = true;
			
			if(firstTouchDown) {
				
				mBitmapProvider.cancelTask(mPageLeft);
				
				if (mViewMode == SHOW_ONE_PAGE) {
					float halfX = (rightRect.right + rightRect.left)/2.0f;
					
					// A backward curl needs index > 0; a forward curl needs index < count.
					if (mDragStartPos.x < halfX && mCurrentIndex > 0) {
						mDragStartPos.x = rightRect.left;
				
						startCurl(SET_CURL_TO_LEFT);
					} else if (mDragStartPos.x >= halfX  && mCurrentIndex < mBitmapProvider.getBitmapCount()) {
						mDragStartPos.x = rightRect.right;
		
						// Returns before startCurl, so firstTouchDown stays set and later scrolls
						// try again.
						if (!mAllowLastPageCurl && mCurrentIndex >= mBitmapProvider.getBitmapCount() - 1) {
							return false;
						}
						
						startCurl(SET_CURL_TO_RIGHT);
					}
					
				} else if (mViewMode == SHOW_TWO_PAGES) {
					if((distanceX < 0) && mCurrentIndex > 0){
						mDragStartPos.x = leftRect.left;
						
						// Going back from index 1 in two-page mode is a book-end curl that springs
						// back.
						if(mCurrentIndex == 1) {
							isOverCurl = CURL_LEFT;

						}
						
						startCurl(SET_CURL_TO_LEFT);
					} else if(distanceX > 0  && mCurrentIndex < mBitmapProvider.getBitmapCount()){
						mDragStartPos.x = rightRect.right;
						
						if (!mAllowLastPageCurl && mCurrentIndex >= mBitmapProvider.getBitmapCount() - 1){
							isOverCurl = CURL_RIGHT;
						}
						
						startCurl(SET_CURL_TO_RIGHT);
					}
				}
				// With no curl started, firstTouchDown stays set so the next scroll event retries.
				if(mCurlState == CURL_NONE) {
					return false;
				}
			}
			firstTouchDown = false;
			
			updateCurlPos(mPointerPos);
			
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {}
		
		/**
		 * Passes the raw view coordinates, not the translated ones, to getPicPosition and stores
		 * the page's index for the mask animation. Returning true makes onTouch skip its release
		 * branch.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			
			ArrayList<Object> oArrayList = myCurlActivity.getPicPosition(getCurrentIndex(),e.getX(),e.getY());
			onSingleTapUpIndex = (Integer)oArrayList.get(ReadCommonFunction.RECT_INDEX);
			myCurlActivity.onSingleTapUp(onSingleTapUpIndex);
	
			return true;
		}



	}

	/**
	 * Book-end curls keep the pointer at or beyond x = 1.3 in landscape or 0.5 in portrait, with
	 * the sign of the curl side, so the page cannot be pulled over.
	 */
	private void updateCurlPos(PointerPosition pointerPos) {

		if(isOverCurl == CURL_LEFT && mCurlState == CURL_LEFT) {
			if(myCurlActivity.isLandScape) {
				if(pointerPos.mPos.x > -1.3f) {
					pointerPos.mPos.x = -1.3f;
				}
			} else {
				if(pointerPos.mPos.x > -0.5f) {
					pointerPos.mPos.x = -0.5f;
				}	
			}
		} else if (isOverCurl == CURL_RIGHT && mCurlState == CURL_RIGHT) {
			if(myCurlActivity.isLandScape) {
				if(pointerPos.mPos.x < 1.3f) {
					pointerPos.mPos.x = 1.3f;
				}
			} else {
				if(pointerPos.mPos.x < 0.5f) {
					pointerPos.mPos.x = 0.5f;
				}	
			}
		}
		
		
		// Radius is a third of the page width, scaled by pressure and never negative; width 1 with
		// pressure 0.25 gives 0.25.
		double radius = mRenderer.getPageRect(CurlRenderer.PAGE_RIGHT).width() / 3;
		radius *= Math.max(1 - pointerPos.mPressure, 0);
		mCurlPos.set(pointerPos.mPos);
		
		// curlLen = radius × π is the page length wrapped around the half cylinder. Past 2 ×
		// pageWidth - curlLen the radius shrinks so the page still fits. With width 1 and radius
		// 1/3, curlLen is about 1.047; a drag of 1.5 exceeds 0.953, so curlLen becomes 0.5 and
		// radius about 0.159.
		if (mCurlState == CURL_RIGHT || (mCurlState == CURL_LEFT && mViewMode == SHOW_TWO_PAGES)) {
			mCurlDir.x = mCurlPos.x - mDragStartPos.x;
			mCurlDir.y = mCurlPos.y - mDragStartPos.y;
			float dist = (float) Math.sqrt(mCurlDir.x * mCurlDir.x + mCurlDir.y * mCurlDir.y);
			float pageWidth = mRenderer.getPageRect(CurlRenderer.PAGE_RIGHT).width();
			double curlLen = radius * Math.PI;

			// Shrink the radius when the page is dragged far to the other side
			if (dist > (2 * pageWidth - curlLen)) {
				curlLen = Math.max(2 * pageWidth - dist, 0);
				radius = curlLen / Math.PI;
			}
			
			// Long drags place the curl line (dist - curlLen)/2 back from the pointer toward the
			// drag start; dist 1.5 with curlLen 0.5 moves it back by 0.5. Short drags push it
			// forward by radius × sin(π√(dist/curlLen)).
			if (dist >= curlLen) {
				double translate = (dist - curlLen) / 2;
				mCurlPos.x -= mCurlDir.x * translate / dist;
				mCurlPos.y -= mCurlDir.y * translate / dist;
			} else {
				double angle = Math.PI * Math.sqrt(dist / curlLen);
				double translate = radius * Math.sin(angle);
				mCurlPos.x += mCurlDir.x * translate / dist;
				mCurlPos.y += mCurlDir.y * translate / dist;
			}
			
			setCurlPos(mCurlPos, mCurlDir, radius);
		} else if (mCurlState == CURL_LEFT) {
			float pageLeftX = mRenderer.getPageRect(CurlRenderer.PAGE_RIGHT).left;
			radius = Math.max(Math.min(mCurlPos.x - pageLeftX, radius), 0);
			pageLeftX = mRenderer.getPageRect(CurlRenderer.PAGE_RIGHT).right;
			mCurlPos.x -= Math.min(pageLeftX - mCurlPos.x, radius);
			mCurlDir.x = mCurlPos.x + mDragStartPos.x;
			mCurlDir.y = mCurlPos.y - mDragStartPos.y;
			setCurlPos(mCurlPos, mCurlDir, radius);
		}
	}
	
	/**
	 * Removes all four meshes, swaps roles, loads bitmaps, and adds back left, right, curl front
	 * and curl back in that order.
	 */
	private void startCurl(int page) {
		switch (page) {

			// Curl back towards the previous pages
			case SET_CURL_TO_LEFT:
				// The activity gets getCurrentIndex()/2, at least 1: index 1 gives 1, index 6
				// gives 3.
				myCurlActivity.changeReadAlbumBack(true,getCurrentIndex()/2 == 0 ? 1 : getCurrentIndex()/2);
				
				mCurlState = CURL_LEFT; 
				mRenderer.removeCurlMesh(mPageLeft);
				mRenderer.removeCurlMesh(mPageRight);
				mRenderer.removeCurlMesh(mPageCurl);
				mRenderer.removeCurlMesh(mPageCurl2);
				
				// Swap curled and left meshes
				CurlMesh curl = mPageLeft;
				mPageLeft = mPageCurl;
				mPageCurl = curl;
				Bitmap bitmap;
				
				// Set left page visible in addition to right page if
				// we have a next left page
				if (mCurrentIndex > 1) {
					bitmap = mBitmapProvider.getBitmap(mPageBitmapWidth, mPageBitmapHeight, mCurrentIndex - 3);

					mPageLeft.setBitmap(bitmap);
					mPageLeft.setRect(mRenderer.getPageRect(CurlRenderer.PAGE_LEFT));
					mPageLeft.setFlipTexture(false);
					mPageLeft.reset();
					
					if (mRenderLeftPage) {
						mRenderer.addCurlMesh(mPageLeft);
					}
				} else { //hit first page 
					Bitmap b = new MergeBitmap(myCurlActivity).createBackgroundBitmap(mPageBitmapWidth, mPageBitmapHeight, myCurlActivity.storyInfo.getStoryName(), true);
					mPageLeft.setBitmap(b);
					
					
					mPageLeft.setRect(mRenderer.getPageRect(CurlRenderer.PAGE_LEFT));
					mPageLeft.setFlipTexture(false);
					mPageLeft.reset();
					
					if (mRenderLeftPage) {
						mRenderer.addCurlMesh(mPageLeft);
					}	
				}
				
				if (mCurrentIndex < mBitmapProvider.getBitmapCount()) {
					mPageRight.setRect(mRenderer.getPageRect(CurlRenderer.PAGE_RIGHT));
					mPageRight.reset();
					mRenderer.addCurlMesh(mPageRight);
				}
				
				// One-page mode curls on the right rect; two-page mode curls on the left rect and
				// uses a blank 10×10 back for book-end curls.
				if (mViewMode == SHOW_ONE_PAGE) {
					mPageCurl.setRect(mRenderer.getPageRect(CurlRenderer.PAGE_RIGHT));
					mPageCurl.setFlipTexture(false);
					
					/* set up curl page's back */
					bitmap = mBitmapProvider.getBitmap(mPageBitmapWidth, mPageBitmapHeight, mCurrentIndex - 2);
					
					mPageCurl2.setBitmap(bitmap);
					mPageCurl2.setRect(mRenderer.getPageRect(CurlRenderer.PAGE_RIGHT));
					mPageCurl2.setFlipTexture(true);
				} else {
					mPageCurl.setRect(mRenderer.getPageRect(CurlRenderer.PAGE_LEFT));
					mPageCurl.setFlipTexture(false);
					
					if (isOverCurl == CURL_NONE) {
						bitmap = mBitmapProvider.getBitmap(mPageBitmapWidth, mPageBitmapHeight, mCurrentIndex - 2);
						mPageCurl2.setBitmap(bitmap);
					} else {
						mPageCurl2.setBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
					}
					mPageCurl2.setRect(mRenderer.getPageRect(CurlRenderer.PAGE_LEFT));
					mPageCurl2.setFlipTexture(true);
				}
				
				mPageCurl.reset();
				mRenderer.addCurlMesh(mPageCurl);
				mPageCurl2.reset();
				mRenderer.addCurlMesh(mPageCurl2);
				
				break;
			
			// Curl forward towards the next pages
			case SET_CURL_TO_RIGHT:
				// The activity gets getCurrentIndex()/2 + 2, capped at count/2: with count 10,
				// index 4 gives 4 and index 8 gives 5.
				myCurlActivity.changeReadAlbumBack(false,getCurrentIndex()/2+1+1 <= mBitmapProvider.getBitmapCount()/2 ? getCurrentIndex()/2+1+1 : mBitmapProvider.getBitmapCount()/2);

				mCurlState = CURL_RIGHT;
				mRenderer.removeCurlMesh(mPageLeft);
				mRenderer.removeCurlMesh(mPageRight);
				mRenderer.removeCurlMesh(mPageCurl);
				mRenderer.removeCurlMesh(mPageCurl2);
				
				// Swap curled and right meshes
				curl = mPageRight;
				mPageRight = mPageCurl;
				mPageCurl = curl;
				
				// Keep the left page unless we're on the first page
				if (mCurrentIndex > 0) {
					mPageLeft.setRect(mRenderer.getPageRect(CurlRenderer.PAGE_LEFT));
					mPageLeft.reset();
					if (mRenderLeftPage) {
						mRenderer.addCurlMesh(mPageLeft);
					}
						
				}

				// Add right side page
				if (mCurrentIndex < mBitmapProvider.getBitmapCount() - 1) {
					bitmap = mBitmapProvider.getBitmap(mPageBitmapWidth, mPageBitmapHeight, mCurrentIndex + 2);
					mPageRight.setBitmap(bitmap);
					
					mPageRight.setRect(mRenderer.getPageRect(CurlRenderer.PAGE_RIGHT));
					mPageRight.setFlipTexture(false);
					mPageRight.reset();
					mRenderer.addCurlMesh(mPageRight);
				} else {
					// If we've reached the last page, show an end page
					SimpleDateFormat formatter = new SimpleDateFormat("-yyyy.MM.dd-");
					String now = formatter.format(new Date());
					Bitmap b = new MergeBitmap(myCurlActivity).createBackgroundBitmap(mPageBitmapWidth, mPageBitmapHeight, "The End\n" + now, false);
					mPageRight.setBitmap(b);
					
					
					mPageRight.setRect(mRenderer.getPageRect(CurlRenderer.PAGE_RIGHT));
					mPageRight.setFlipTexture(false);
					mPageRight.reset();
					mRenderer.addCurlMesh(mPageRight);
				}
				
				mPageCurl.setRect(mRenderer.getPageRect(CurlRenderer.PAGE_RIGHT));
				mPageCurl.setFlipTexture(false);
				
				mPageCurl.reset();
				mRenderer.addCurlMesh(mPageCurl);
				
				if (isOverCurl == CURL_NONE) {
					/* set up curl page's back */
					bitmap = mBitmapProvider.getBitmap(mPageBitmapWidth, mPageBitmapHeight, mCurrentIndex + 1);
					mPageCurl2.setBitmap(bitmap);
				} else {
					mPageCurl2.setBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
				}
				mPageCurl2.setRect(mRenderer.getPageRect(CurlRenderer.PAGE_RIGHT));
				mPageCurl2.setFlipTexture(true);
				mPageCurl2.reset();
				
				mRenderer.addCurlMesh(mPageCurl2);
			break;
		}
	}
	
	/**
	 * Updates bitmaps for the left and right page meshes.
	 */
	public void updateBitmaps() {
		
		if (mBitmapProvider != null && mPageBitmapWidth > 0 && mPageBitmapHeight > 0) {
			mRenderer.removeCurlMesh(mPageLeft);
			mRenderer.removeCurlMesh(mPageRight); 
			mRenderer.removeCurlMesh(mPageCurl);
			mRenderer.removeCurlMesh(mPageCurl2);
			int leftIdx = mCurrentIndex - 1;
			int rightIdx = mCurrentIndex + 0;
			
			if (mCurlState == CURL_LEFT){
				leftIdx--;
			} else if (mCurlState == CURL_RIGHT){
				rightIdx++;
			}
			
			/* Draw bitmap only when it's gonna be visible */
			if(leftIdx >= 0 && leftIdx < mBitmapProvider.getBitmapCount()) {
				Bitmap bitmap = mBitmapProvider.getBitmap(mPageBitmapWidth, mPageBitmapHeight, leftIdx);
				mPageLeft.setBitmap(bitmap); 
				mPageLeft.setRect(mRenderer.getPageRect(CurlRenderer.PAGE_LEFT));
				
				mPageLeft.reset();
				if (mRenderLeftPage) {
					mRenderer.addCurlMesh(mPageLeft);
				}
			}
			
			if(rightIdx >= 0 && rightIdx < mBitmapProvider.getBitmapCount()) { 
				Bitmap bitmap = mBitmapProvider.getBitmap(mPageBitmapWidth, mPageBitmapHeight, rightIdx);
				mPageRight.setBitmap(bitmap);
				mPageRight.setRect(mRenderer.getPageRect(CurlRenderer.PAGE_RIGHT));
				
				mPageRight.reset();
				mRenderer.addCurlMesh(mPageRight);
			}
		
		}
		
	}
	
	/**
	 * Last pointer position in renderer coordinates, with its pressure (0 unless pressure is
	 * enabled).
	 */
	private class PointerPosition {

		PointF	mPos	= new PointF();
		float	mPressure;
	}

	/**
	 * Listener whose onScale does nothing.
	 */
	public static class SimpleListener implements Listener {

		@Override
		public void onScale(float scaleFactor) {
			
		}
	}
	/**
	 * Writes the current page as a JPEG at quality 100 to CurlActivity.SHARE_PAGE_PATH. The file
	 * is opened, and so emptied, even when no bitmap is available. The stream is closed in
	 * finally, and I/O errors are only printed.
	 */
	public void savePageToInternalStorage() {

		try {
			FileOutputStream fo = new FileOutputStream(new File(CurlActivity.SHARE_PAGE_PATH));
			
			try {
				if(mBitmapProvider.getCompleteBitmap(mCurrentIndex)!=null)
				mBitmapProvider.getCompleteBitmap(mCurrentIndex).compress(Bitmap.CompressFormat.JPEG, 100, fo);
			} finally {
				fo.close();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Uses the same cancelTask call as onScroll; mBitmapProvider must be set.
	 */
	public void onDestroyCancelTask() {
		mBitmapProvider.cancelTask(mPageLeft);
	}

	
}
