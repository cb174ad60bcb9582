/*
 * Groups three callback interfaces: a story info click with its image view and position, a hover
 * event, and story updates with a duplicate-name check.
 */
package com.teltario.story.storylist;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class StoryList {

	// Interfaces
	public interface OnStoryClickListener {
		void OnStoryInfoClick(ImageView imageView, int position);
	}

	public interface OnStoryListItemHoverListener {
		void OnHover(View v, MotionEvent event);
	}
	
	public interface IStoryList {

		/**
		 * Receives a story's new image name, pages, cover, title and cover matrix.
		 */
		public void updateStoryItem(String imageName, String imagePages,
				String imageCover, String imageTitle,Matrix imageCovreMatrix);

		boolean isRepeatName(String imageName);

	}
}
