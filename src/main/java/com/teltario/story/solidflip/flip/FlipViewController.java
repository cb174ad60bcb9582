/*
 * setSelection and showPage keep at most one child, the current page, stretched to fill the view.
 * onTouchEvent follows a drag along the axis, folds the page through setFold, and on release
 * either calls flipTo or springs the page back. flipTo chains two half-length animations through
 * animateFold: the old page turns edge-on, then the target page replaces it and unfolds from the
 * opposite side. While mFlipping is set, touches are ignored except for being passed to the
 * listener.
 */
package com.teltario.story.solidflip.flip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * Shows one page of its adapter at a time and flips to the next or previous page when a drag
 * along its orientation passes a quarter of its size, or when it is flung. The page turns on its
 * middle axis: the current page folds away to the edge, then the new page unfolds. The animation
 * uses view properties only, no GL.
 *
 * Touches come from the reader, which forwards them with onTouchEvent, so direct dispatch is not
 * handled here.
 */
public class FlipViewController extends AdapterView<Adapter> {

	public static final int VERTICAL = 0;
	public static final int HORIZONTAL = 1;
	/**
	 * Total flip time in ms; each half of a flip and the spring-back take half of it, 100 ms.
	 */
	private static final int FLIP_DURATION = 200;

	public interface ViewFlipListener {
		void onViewFlipped(View view, int position);

		void onViewFlipStarted(View view);

		void onSetSelection(View view, int position);

		void onTouchFlipView(MotionEvent event);
	}

	private final int mOrientation;
	private final int mTouchSlop;
	private final int mMinFlingVelocity;
	private Adapter mAdapter;
	private int mPosition = 0;
	private View mCurrentView;
	private ViewFlipListener mListener;
	private VelocityTracker mVelocityTracker;
	private float mDownPos;
	private boolean mDragging = false;
	/**
	 * True from flipTo until the new page settles; cleared by setSelection, which makes pending
	 * animation callbacks return early.
	 */
	private boolean mFlipping = false;

	public FlipViewController(Context context, int orientation, String storyName) {
		super(context);
		mOrientation = orientation;
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		setContentDescription(storyName);
	}

	public void setOnViewFlipListener(ViewFlipListener listener) {
		mListener = listener;
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		setAdapter(adapter, 0);
	}

	/**
	 * Replaces the adapter and shows the page at initialPosition, clamped to the pages.
	 */
	public void setAdapter(Adapter adapter, int initialPosition) {
		mAdapter = adapter;
		setSelection(initialPosition);
	}

	@Override
	public View getSelectedView() {
		return mCurrentView;
	}

	@Override
	public int getSelectedItemPosition() {
		return mPosition;
	}

	@Override
	public void setSelection(int position) {
		if (mAdapter == null) {
			return;
		}
		mFlipping = false;
		mDragging = false;
		// Clamped to the page range: with 5 pages, 9 becomes 4 and -2 becomes 0; with no pages it
		// becomes 0, and showPage adds no child.
		showPage(Math.max(0, Math.min(position, mAdapter.getCount() - 1)));
		if (mListener != null) {
			mListener.onSetSelection(mCurrentView, mPosition);
		}
	}

	private void showPage(int position) {
		mPosition = position;
		removeAllViewsInLayout();
		mCurrentView = null;
		if (mAdapter.getCount() > 0) {
			mCurrentView = mAdapter.getView(position, null, this);
			LayoutParams params = mCurrentView.getLayoutParams();
			if (params == null) {
				params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			addViewInLayout(mCurrentView, 0, params, true);
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			// Children are measured exactly to this view's size, so the page fills it whatever its
			// layout params say.
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, right - left, bottom - top);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mListener != null) {
			mListener.onTouchFlipView(event);
		}
		if (mFlipping || mAdapter == null || mCurrentView == null) {
			return true;
		}
		float pos = mOrientation == HORIZONTAL ? event.getX() : event.getY();
		int size = mOrientation == HORIZONTAL ? getWidth() : getHeight();
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownPos = pos;
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Movement within the touch slop does not start a drag, so a tap does not fold the
			// page.
			if (!mDragging && Math.abs(pos - mDownPos) > mTouchSlop) {
				mDragging = true;
			}
			if (mDragging && size > 0) {
				// The fold fraction is the drag over the size, clamped to ±1: on an 800 px wide
				// view, a 200 px drag to the left gives -0.25, a rotationY of -22.5°.
				setFold(Math.max(-1f, Math.min(1f, (pos - mDownPos) / size)));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocity = mOrientation == HORIZONTAL ? mVelocityTracker.getXVelocity()
					: mVelocityTracker.getYVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			float delta = pos - mDownPos;
			int target = mPosition;
			// Only a real drag ending in ACTION_UP can flip, either by passing a quarter of the
			// size (200 px on 800) or by a fling; a cancel never flips. A drag towards the start
			// edge, where delta is negative, goes to the next page.
			if (mDragging && event.getAction() == MotionEvent.ACTION_UP
					&& (Math.abs(delta) > size / 4f || Math.abs(velocity) > mMinFlingVelocity)) {
				target = delta < 0 ? mPosition + 1 : mPosition - 1;
			}
			if (target != mPosition && target >= 0 && target < mAdapter.getCount()) {
				flipTo(target, delta < 0);
			} else if (mDragging) {
				// setListener(null) clears a listener left on the page's animator by an earlier
				// flip, so it does not fire when this spring-back ends.
				mCurrentView.animate().rotationX(0).rotationY(0).setDuration(FLIP_DURATION / 2)
						.setListener(null).start();
			}
			mDragging = false;
			break;
		}
		return true;
	}

	/**
	 * Folds the current page by a fraction of a quarter turn: negative towards the start edge.
	 */
	private void setFold(float fraction) {
		if (mOrientation == HORIZONTAL) {
			mCurrentView.setRotationY(fraction * 90f);
		} else {
			mCurrentView.setRotationX(-fraction * 90f);
		}
	}

	private void flipTo(final int target, final boolean forward) {
		mFlipping = true;
		if (mListener != null) {
			mListener.onViewFlipStarted(mCurrentView);
		}
		// A forward flip ends at -90° and the new page starts from +90°, so it appears from the
		// opposite edge; a backward flip mirrors this.
		final float end = forward ? -90f : 90f;
		final View oldView = mCurrentView;
		animateFold(oldView, end, new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// If setSelection or another page change ran in the meantime, this callback
				// belongs to a flip that no longer applies, so it stops.
				if (!mFlipping || oldView != mCurrentView) {
					return;
				}
				showPage(target);
				final View newView = mCurrentView;
				// setFold(-end / 90) puts the new page at the opposite quarter turn before it
				// unfolds to 0, e.g. end -90 gives fraction 1 and rotationY 90°.
				setFold(-end / 90f);
				animateFold(newView, 0f, new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						if (!mFlipping || newView != mCurrentView) {
							return;
						}
						mFlipping = false;
						if (mListener != null) {
							mListener.onViewFlipped(newView, target);
						}
					}
				});
			}
		});
	}

	/**
	 * Both branches keep setFold's sign convention, so animateFold(v, a) ends at the pose that
	 * setFold(a / 90) gives; the vertical angle is negated to match.
	 */
	private void animateFold(View view, float angle, Animator.AnimatorListener listener) {
		if (mOrientation == HORIZONTAL) {
			view.animate().rotationY(angle).setDuration(FLIP_DURATION / 2).setListener(listener).start();
		} else {
			view.animate().rotationX(-angle).setDuration(FLIP_DURATION / 2).setListener(listener).start();
		}
	}
}
