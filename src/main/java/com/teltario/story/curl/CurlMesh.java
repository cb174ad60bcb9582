package com.teltario.story.curl;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One page of the page curl: its rectangle in renderer space, its bitmap and texture, and a grid
 * of vertices that curl() wraps around a cylinder lying on the page. The part of the page behind
 * the curl line (against the curl direction) rolls up over the cylinder and, past half a turn,
 * lies flat again on top, facing down. A normal mesh draws the faces that look at the viewer; a
 * back-curl mesh draws only the faces turned over, which show the back of the page.
 *
 * setBitmap may be called from any thread; the texture is uploaded on the GL thread when drawn.
 */
public class CurlMesh {

	private final int mGrid;
	private final int mCount;
	private final float[] mAngles;
	private final FloatBuffer mVertices;
	private final FloatBuffer mTexCoords;
	private final FloatBuffer mColors;
	private final ShortBuffer mIndices;
	private int mIndexCount;

	private final RectF mRect = new RectF();
	private boolean mFlipTexture = false;
	private boolean mIsBackCurl = false;
	private Bitmap mBitmap;
	private boolean mTextureDirty = false;
	private int[] mTextureIds;
	private float mMaxU = 1f;
	private float mMaxV = 1f;
	private Drawable mAsyncDrawable;

	/**
	 * @param maxCurlSplits cells of the vertex grid along each side of the page.
	 */
	public CurlMesh(int maxCurlSplits) {
		// One side of 181 cells stays within the 16-bit vertex indices.
		mGrid = Math.max(1, Math.min(maxCurlSplits, 180));
		mCount = (mGrid + 1) * (mGrid + 1);
		mAngles = new float[mCount];
		mVertices = floatBuffer(mCount * 3);
		mTexCoords = floatBuffer(mCount * 2);
		mColors = floatBuffer(mCount * 4);
		mIndices = ByteBuffer.allocateDirect(mGrid * mGrid * 6 * 2)
				.order(ByteOrder.nativeOrder()).asShortBuffer();
		updateTexCoords();
		reset();
	}

	private static FloatBuffer floatBuffer(int size) {
		return ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	public synchronized void setRect(RectF rect) {
		mRect.set(rect);
	}

	public synchronized void setFlipTexture(boolean flipTexture) {
		mFlipTexture = flipTexture;
		updateTexCoords();
	}

	public synchronized void setIsBackCurl(boolean isBackCurl) {
		mIsBackCurl = isBackCurl;
		updateIndices();
	}

	public synchronized void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		mTextureDirty = true;
		if (bitmap != null) {
			mMaxU = (float) bitmap.getWidth() / powerOfTwo(bitmap.getWidth());
			mMaxV = (float) bitmap.getHeight() / powerOfTwo(bitmap.getHeight());
		}
		updateTexCoords();
	}

	public synchronized void setAsyncDrawable(Drawable drawable) {
		mAsyncDrawable = drawable;
	}

	public synchronized Drawable getAsyncDrawable() {
		return mAsyncDrawable;
	}

	/**
	 * Forgets the texture of a lost GL context; the bitmap is uploaded again on the next draw.
	 */
	public synchronized void resetTexture() {
		mTextureIds = null;
		mTextureDirty = mBitmap != null;
	}

	/**
	 * Lays the page flat on its rectangle.
	 */
	public synchronized void reset() {
		for (int j = 0; j <= mGrid; j++) {
			for (int i = 0; i <= mGrid; i++) {
				int v = j * (mGrid + 1) + i;
				setVertex(v, flatX(i), flatY(j), 0f, 0f);
			}
		}
		updateIndices();
	}

	/**
	 * Curls the page around a cylinder of the given radius whose axis runs through curlPos,
	 * across the unit direction curlDir. Points at or ahead of the line stay flat.
	 */
	public synchronized void curl(PointF curlPos, PointF curlDir, double radius) {
		double halfTurn = Math.PI * radius;
		for (int j = 0; j <= mGrid; j++) {
			for (int i = 0; i <= mGrid; i++) {
				int v = j * (mGrid + 1) + i;
				float x = flatX(i);
				float y = flatY(j);
				double d = (x - curlPos.x) * curlDir.x + (y - curlPos.y) * curlDir.y;
				if (d >= 0) {
					setVertex(v, x, y, 0f, 0f);
					continue;
				}
				double s = -d;
				double along;
				double z;
				double angle;
				if (s < halfTurn) {
					angle = s / radius;
					along = -radius * Math.sin(angle);
					z = radius * (1 - Math.cos(angle));
				} else {
					angle = Math.PI;
					along = s - halfTurn;
					z = 2 * radius;
				}
				setVertex(v, (float) (x + curlDir.x * (along + s)), (float) (y + curlDir.y * (along + s)),
						(float) z, (float) angle);
			}
		}
		updateIndices();
	}

	/**
	 * Draws the mesh with its texture, uploading a new bitmap first.
	 */
	public synchronized void onDrawFrame(GL10 gl) {
		if (mIndexCount == 0) {
			return;
		}
		if (mTextureDirty && mBitmap != null) {
			uploadTexture(gl);
		}
		if (mTextureIds != null) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureIds[0]);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			mTexCoords.position(0);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoords);
		} else {
			gl.glDisable(GL10.GL_TEXTURE_2D);
		}
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		mVertices.position(0);
		mColors.position(0);
		mIndices.position(0);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertices);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, mColors);
		gl.glDrawElements(GL10.GL_TRIANGLES, mIndexCount, GL10.GL_UNSIGNED_SHORT, mIndices);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}

	private void uploadTexture(GL10 gl) {
		if (mTextureIds == null) {
			mTextureIds = new int[1];
			gl.glGenTextures(1, mTextureIds, 0);
		}
		int w = mBitmap.getWidth();
		int h = mBitmap.getHeight();
		int[] argb = new int[w * h];
		mBitmap.getPixels(argb, 0, w, 0, 0, w, h);
		ByteBuffer pixels = ByteBuffer.allocateDirect(w * h * 4);
		for (int c : argb) {
			pixels.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) (c >>> 24));
		}
		pixels.position(0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureIds[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, powerOfTwo(w), powerOfTwo(h), 0,
				GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
		gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
		mTextureDirty = false;
	}

	private static int powerOfTwo(int n) {
		int p = 1;
		while (p < n) {
			p <<= 1;
		}
		return p;
	}

	private float flatX(int i) {
		return mRect.left + mRect.width() * i / mGrid;
	}

	private float flatY(int j) {
		return mRect.top + mRect.height() * j / mGrid;
	}

	/**
	 * Pages turned further over are drawn darker, to show the roll.
	 */
	private void setVertex(int v, float x, float y, float z, float angle) {
		mVertices.put(v * 3, x);
		mVertices.put(v * 3 + 1, y);
		mVertices.put(v * 3 + 2, z);
		mAngles[v] = angle;
		float shade = (float) (0.75 + 0.25 * Math.abs(Math.cos(angle)));
		mColors.put(v * 4, shade);
		mColors.put(v * 4 + 1, shade);
		mColors.put(v * 4 + 2, shade);
		mColors.put(v * 4 + 3, 1f);
	}

	private void updateTexCoords() {
		for (int j = 0; j <= mGrid; j++) {
			for (int i = 0; i <= mGrid; i++) {
				int v = j * (mGrid + 1) + i;
				float u = (float) i / mGrid;
				mTexCoords.put(v * 2, (mFlipTexture ? 1f - u : u) * mMaxU);
				mTexCoords.put(v * 2 + 1, (float) j / mGrid * mMaxV);
			}
		}
	}

	/**
	 * Keeps the grid cells on this mesh's side: turned over (mean angle past a quarter turn) for a
	 * back-curl mesh, facing the viewer otherwise.
	 */
	private void updateIndices() {
		mIndices.position(0);
		int count = 0;
		for (int j = 0; j < mGrid; j++) {
			for (int i = 0; i < mGrid; i++) {
				int v = j * (mGrid + 1) + i;
				int w = v + mGrid + 1;
				float angle = (mAngles[v] + mAngles[v + 1] + mAngles[w] + mAngles[w + 1]) / 4;
				if ((angle > Math.PI / 2) != mIsBackCurl) {
					continue;
				}
				mIndices.put((short) v).put((short) (v + 1)).put((short) w);
				mIndices.put((short) (v + 1)).put((short) (w + 1)).put((short) w);
				count += 6;
			}
		}
		mIndexCount = count;
	}
}
