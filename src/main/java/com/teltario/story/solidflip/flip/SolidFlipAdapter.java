package com.teltario.story.solidflip.flip;

import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.teltario.story.common.read.MergeBitmap;
import com.teltario.story.common.read.ReadCommonFunction;
import com.teltario.story.provider.StoryContentManager;

import java.util.ArrayList;

/**
 * The pages of a story for the hard-paper reader: each view is the page rendered by MergeBitmap
 * at the reader's ratio, so it matches the flip view's size. A single tap on a page goes to the
 * block under it, as in the soft-paper reader.
 */
public class SolidFlipAdapter extends BaseAdapter {

	private final Context mContext;
	private final ArrayList<StoryContentManager.PageModel> mPages;
	private final ReadCommonFunction mReadCommonFunction;
	private final FlipViewController mFlipViewController;
	private final GestureDetector mGestureDetector;

	public SolidFlipAdapter(Context context, ArrayList<StoryContentManager.PageModel> pages,
			ReadCommonFunction readCommonFunction, FlipViewController flipViewController) {
		mContext = context;
		mPages = pages;
		mReadCommonFunction = readCommonFunction;
		mFlipViewController = flipViewController;
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int position = mFlipViewController.getSelectedItemPosition();
				int index = (Integer) mReadCommonFunction.getRectInfo(mPages.get(position), e.getX(), e.getY(),
						mReadCommonFunction.getRatio(), 0, 0).get(ReadCommonFunction.RECT_INDEX);
				mReadCommonFunction.onSingleTapUp(index, mPages, position);
				return true;
			}
		});
	}

	@Override
	public int getCount() {
		return mPages.size();
	}

	@Override
	public Object getItem(int position) {
		return mPages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView page = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(mContext);
		page.setScaleType(ImageView.ScaleType.FIT_XY);
		page.setBackgroundColor(Color.WHITE);
		StoryContentManager.PageModel pageInfo = mPages.get(position);
		page.setImageBitmap(new MergeBitmap(mContext).getMergeBitmap(pageInfo.getAllComponents(),
				pageInfo.getTemplate(), mReadCommonFunction.getRatio(), mReadCommonFunction.getIsPreload(), false));
		return page;
	}

	/**
	 * Fed every touch of the flip view; a single tap opens the tapped block.
	 */
	public void gesture(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
	}
}
