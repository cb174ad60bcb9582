/*
 * Keeps the image and label views of one grid item, stored as the item view's tag so recycled
 * views skip findViewById.
 */
package com.teltario.story.ThumbnailView;

import android.widget.ImageView;
import android.widget.TextView;

public class ThumbnailViewHolder {
	ImageView mImg;
	TextView mTxt;
}
