/*
 * Supplies the template thumbnails for a grid. One of six drawable arrays, chosen by category,
 * gives the images, and each cell reuses its inflated view through a ViewHolder stored as the
 * view's tag. getItem builds a numeric code from the category and position, and
 * setCurrentSelectTemplte turns such a code back into the highlighted position, so the two
 * formulas must stay in step. destroy releases the current TypedArray, after which the adapter
 * must not be asked for items.
 */
package com.teltario.story.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.teltario.story.R;

import java.lang.ref.WeakReference;

/**
 ****************************************************
 * Used by Template Grid view for populating the frames.
 ****************************************************
 */
public class GridLayoutAdapter extends BaseAdapter {

	public static final String TAG = "GridLayoutAdapter";
	/**
	 * Held weakly so that the adapter does not keep the Context alive; getView assumes it is still
	 * reachable whenever a new cell is inflated.
	 */
	private final WeakReference<Context> mContext;
	private final Resources mResources;
	/**
	 * Starts at 0, so the first cell is highlighted until a selection is set.
	 */
	private int mSelectedPosition;
	private int mTemplateCategory;
	private TypedArray mItemsDrawableId;

	public GridLayoutAdapter(Context context, Resources resources) {
		mContext = new WeakReference<Context>(context);
		mResources = resources;
		setCurrentTemplateCategory(0);
	}

	@Override
	public int getCount() {
		return mItemsDrawableId.length();
	}

	@Override
	public Object getItem(int p) {
		// Code = (category + 1) * 100 + position + 1; for example, category 2 and position 4 give
		// 305.
		return ((mTemplateCategory + 1) * 100) + p + 1;
	}

	@Override
	public long getItemId(int p) {
		return p;
	}

	public static class ViewHolder {
		View border;
        ImageView img;
	}

	@Override
	public View getView(int p, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (null == convertView) {
			convertView = ((LayoutInflater) mContext.get().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.listitem_pick_template_layout, null);
			viewHolder = new ViewHolder();
            viewHolder.border = convertView
                    .findViewById(R.id.bg_img_border);
			viewHolder.img = (ImageView) convertView
					.findViewById(R.id.img);
			convertView.setTag(viewHolder);
		}
		// Read back from the tag on every call, so new and recycled views go through the same
		// path.
		viewHolder = (ViewHolder) convertView.getTag();
        /* A66 uses template images of a different size, so they are scaled to fit inside the view */
        if (StoryEditorActivity.sAsusDevice == StoryEditorActivity.AsusDevices.A66_PHONE) {
            ViewGroup.LayoutParams l = viewHolder.img.getLayoutParams();
            viewHolder.img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Layout params heights are in pixels, so this image is fixed at 57 px regardless of
            // screen density.
            l.height = 57;
        } else {
            viewHolder.img.setScaleType(ImageView.ScaleType.CENTER);
        }
		int member = mItemsDrawableId.getResourceId(p, 0);
		viewHolder.img.setImageResource(member);
		viewHolder.img.setTag(p);
		viewHolder.border.setSelected(p == mSelectedPosition);

		return convertView;
	}

	public void setCurrentTemplateCategory(int templateCategory) {
		mTemplateCategory = templateCategory;
		int[] resTemplateList = new int[] {
				R.array.ic_template_drawable_100,
				R.array.ic_template_drawable_200,
				R.array.ic_template_drawable_300,
				R.array.ic_template_drawable_400,
				R.array.ic_template_drawable_500,
				R.array.ic_template_drawable_600 };
		// The previous array is recycled before the next one is obtained; a category outside 0 to
		// 5 throws ArrayIndexOutOfBoundsException below.
		if (mItemsDrawableId != null) {
			mItemsDrawableId.recycle();
		}
		mItemsDrawableId = mResources
				.obtainTypedArray(resTemplateList[mTemplateCategory]);
		notifyDataSetChanged();
	}

	public void setCurrentSelectTemplte(int templetePosition) {
		// Reverses getItem for positions below 99: 305 % 100 - 1 gives position 4.
		mSelectedPosition = templetePosition % 100 - 1;
		notifyDataSetChanged();
	}
	
	public void destroy() {
        if (mItemsDrawableId != null) {
            mItemsDrawableId.recycle();
            mItemsDrawableId = null;
        }
	}
}
