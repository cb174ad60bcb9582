package com.teltario.story.curl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of the page curl. The view space is (-w/h, 1) at the top left to (w/h, -1) at the
 * bottom right, so y grows upward. Page 1 is the left page rectangle and page 2 the right one;
 * both are live objects that keep their identity while the layout changes.
 */
public class CurlRenderer implements GLSurfaceView.Renderer {

	public static final int PAGE_LEFT = 1;
	public static final int PAGE_RIGHT = 2;
	public static final int SHOW_ONE_PAGE = 1;
	public static final int SHOW_TWO_PAGES = 2;

	/**
	 * Told about the surface, the page size in pixels and every frame.
	 */
	public interface Observer {
		public void onDrawFrame();

		public void onPageSizeChanged(int width, int height);

		public void onSurfaceCreated();
	}

	private final Observer mObserver;
	private final ArrayList<CurlMesh> mCurlMeshes = new ArrayList<CurlMesh>();
	private final RectF mViewRect = new RectF();
	private final RectF mMargins = new RectF();
	private final RectF mPageRectLeft = new RectF();
	private final RectF mPageRectRight = new RectF();
	private int mViewportWidth;
	private int mViewportHeight;
	private int mViewMode = SHOW_ONE_PAGE;
	private int mBackgroundColor = Color.TRANSPARENT;
	private Rect mMaskRect;
	/**
	 * True when the story is opened fresh rather than re-entered at a page; the callers give no
	 * other use for it.
	 */
	private final boolean mFirstOpen;
	private final FloatBuffer mMaskVertices = ByteBuffer.allocateDirect(8 * 4)
			.order(ByteOrder.nativeOrder()).asFloatBuffer();

	public CurlRenderer(Observer observer, Context context, boolean firstOpen) {
		mObserver = observer;
		mFirstOpen = firstOpen;
	}

	/**
	 * Adds the mesh once, at the end of the drawing order.
	 */
	public void addCurlMesh(CurlMesh mesh) {
		synchronized (mCurlMeshes) {
			mCurlMeshes.remove(mesh);
			mCurlMeshes.add(mesh);
		}
	}

	public void removeCurlMesh(CurlMesh mesh) {
		synchronized (mCurlMeshes) {
			while (mCurlMeshes.remove(mesh))
				;
		}
	}

	public RectF getPageRect(int page) {
		return page == PAGE_LEFT ? mPageRectLeft : mPageRectRight;
	}

	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	/**
	 * Margins are fractions of the view rectangle.
	 */
	public synchronized void setMargins(float left, float top, float right, float bottom) {
		mMargins.set(left, top, right, bottom);
		updatePageRects();
	}

	public void setMaskRect(Rect rect) {
		mMaskRect = rect == null ? null : new Rect(rect);
	}

	public synchronized void setViewMode(int viewMode) {
		if (viewMode == SHOW_ONE_PAGE || viewMode == SHOW_TWO_PAGES) {
			mViewMode = viewMode;
			updatePageRects();
		}
	}

	/**
	 * Turns a point in view pixels into view space, in place.
	 */
	public void translate(PointF pt) {
		pt.x = mViewRect.left + mViewRect.width() * pt.x / mViewportWidth;
		pt.y = mViewRect.top + mViewRect.height() * pt.y / mViewportHeight;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glClearColor(0f, 0f, 0f, 0f);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_CULL_FACE);
		mObserver.onSurfaceCreated();
	}

	@Override
	public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		mViewportWidth = width;
		mViewportHeight = height;
		float ratio = (float) width / height;
		mViewRect.set(-ratio, 1f, ratio, -1f);
		updatePageRects();

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(mViewRect.left, mViewRect.right, mViewRect.bottom, mViewRect.top, -10f, 10f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		mObserver.onDrawFrame();

		gl.glClearColor(Color.red(mBackgroundColor) / 255f, Color.green(mBackgroundColor) / 255f,
				Color.blue(mBackgroundColor) / 255f, Color.alpha(mBackgroundColor) / 255f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		gl.glLoadIdentity();
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		CurlMesh[] meshes;
		synchronized (mCurlMeshes) {
			meshes = mCurlMeshes.toArray(new CurlMesh[mCurlMeshes.size()]);
		}
		for (CurlMesh mesh : meshes) {
			mesh.onDrawFrame(gl);
		}

		Rect mask = mMaskRect;
		if (mask != null && mViewportWidth > 0 && mViewportHeight > 0) {
			PointF lt = new PointF(mask.left, mask.top);
			PointF rb = new PointF(mask.right, mask.bottom);
			translate(lt);
			translate(rb);
			mMaskVertices.position(0);
			mMaskVertices.put(new float[] { lt.x, lt.y, lt.x, rb.y, rb.x, lt.y, rb.x, rb.y });
			mMaskVertices.position(0);
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glColor4f(1f, 1f, 1f, 1f);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mMaskVertices);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		}
		gl.glDisable(GL10.GL_BLEND);
	}

	/**
	 * Lays out the page rectangles inside the view rectangle less the margins and tells the
	 * observer the page size in pixels. Two pages split the area in the middle; a single page
	 * fills it, with the left page just off its left side.
	 */
	private void updatePageRects() {
		if (mViewRect.width() == 0 || mViewRect.height() == 0) {
			return;
		}
		mPageRectRight.set(mViewRect);
		mPageRectRight.left += mViewRect.width() * mMargins.left;
		mPageRectRight.right -= mViewRect.width() * mMargins.right;
		mPageRectRight.top += mViewRect.height() * mMargins.top;
		mPageRectRight.bottom -= mViewRect.height() * mMargins.bottom;
		mPageRectLeft.set(mPageRectRight);
		if (mViewMode == SHOW_TWO_PAGES) {
			float middle = (mPageRectRight.left + mPageRectRight.right) / 2;
			mPageRectRight.left = middle;
			mPageRectLeft.right = middle;
		} else {
			mPageRectLeft.offset(-mPageRectRight.width(), 0);
		}

		int bitmapWidth = (int) (mPageRectRight.width() * mViewportWidth / mViewRect.width());
		int bitmapHeight = (int) (mPageRectRight.height() * mViewportHeight / mViewRect.height());
		mObserver.onPageSizeChanged(bitmapWidth, bitmapHeight);
	}
}
