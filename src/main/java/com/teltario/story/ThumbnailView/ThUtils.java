/*
 * Converts a pixel length to density-independent pixels by dividing by the display density; adding
 * 0.5 before truncating rounds positive values, so 45 px at density 1.5 gives 30.
 */
package com.teltario.story.ThumbnailView;

import android.content.Context;

public class ThUtils {

	/**
	 * Pixels to density-independent pixels, rounded.
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
}
