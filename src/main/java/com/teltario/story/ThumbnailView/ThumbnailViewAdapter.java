/*
 * Adapts a list of pages to a GridView, showing one thumbnail per entry of pageItemCountArray,
 * labelled with its 1-based page number. getView tags each ImageView with "<position>_temp" and
 * asks AsyncImageFileLoader for the bitmap. The callback finds the view by that tag inside the
 * grid, so a recycled view that was retagged for another position never gets a stale image. The
 * render scale is computed once in the constructor.
 */
package com.teltario.story.ThumbnailView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.story.R;
import com.teltario.story.provider.StoryContentManager;

import java.util.ArrayList;

public class ThumbnailViewAdapter extends BaseAdapter {

	private ArrayList<Integer> pageItemCountArray;
	private int mScreenWidth;
	private int mScreenHeight;
	private int mThunbnailWidth;
	private int mThunbnailHeight;
	ArrayList<StoryContentManager.PageModel> mAllPageInfo;
	LayoutInflater mInflater;
	Context mContext;
	GridView mGridView = null;
	float ratio = 0.25f;

	private AsyncImageFileLoader asyncImageFileLoader;

	public ThumbnailViewAdapter(Context c, GridView gridView, int ScreenWidth,
			int ScreenHeight, int ThunbnailWidth, int ThunbnailHeight,
			ArrayList<Integer> pageItemCountArray,
			ArrayList<StoryContentManager.PageModel> AllPageInfo) {
		mContext = c;
		mInflater = LayoutInflater.from(mContext);
		this.pageItemCountArray = pageItemCountArray;
		mThunbnailWidth = ThunbnailWidth;
		mThunbnailHeight = ThunbnailHeight;
		mScreenWidth = ScreenWidth;
		mScreenHeight = ScreenHeight;
		mGridView = gridView;
		mAllPageInfo = AllPageInfo;
		// ratio is the shorter thumbnail side over the shorter screen side; for a 200×150
		// thumbnail on a 1080×1920 screen, that is 150 / 1080 ≈ 0.139.
		int minScr = mScreenWidth < mScreenHeight ? mScreenWidth
				: mScreenHeight;
		ratio = (float) (mThunbnailWidth < mThunbnailHeight ? mThunbnailWidth
				: mThunbnailHeight) / minScr;
		asyncImageFileLoader = new AsyncImageFileLoader(mContext, AllPageInfo);
	}

	@Override
	public int getCount() {
		// The count comes from pageItemCountArray, but the loader indexes mAllPageInfo by the same
		// position, so mAllPageInfo needs at least this many entries.
		return pageItemCountArray.size();
	}

	@Override
	public Object getItem(int position) {
		return pageItemCountArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ThumbnailViewHolder holder;
		String strTag = null;
		if (convertView == null) {
			holder = new ThumbnailViewHolder();
			convertView = mInflater.inflate(R.layout.thumbnail_view_item, null);
			holder.mImg = (ImageView) convertView.findViewById(R.id.mImage);
			// The item is inflated with no parent, so the thumbnail size is set here on the image
			// instead.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mThunbnailWidth,
					mThunbnailHeight);
			holder.mImg.setLayoutParams(params);
			holder.mTxt = (TextView) convertView.findViewById(R.id.mText);
			convertView.setTag(holder);
		} else {
			holder = (ThumbnailViewHolder) convertView.getTag();
		}
		
			// The tag is set before loadBitmap so that the callback's tag lookup can find this
			// view.
			strTag = String.valueOf(position)+"_temp";
			holder.mImg.setTag(strTag);
		
			Bitmap cacheBitmap = asyncImageFileLoader.loadBitmap(
					pageItemCountArray.get(position), mScreenWidth,
					mScreenHeight, mThunbnailWidth, mThunbnailHeight, position,
					strTag, ratio, new AsyncImageFileLoader.ImageCallback() {
						@Override
						public void imageCallback(Bitmap imageBitmap,
								String filePathAndName) {
							// Returns null once the view has scrolled away or been retagged; the
							// bitmap is then dropped here but stays in the loader's cache.
							ImageView imageViewByTag = (ImageView) mGridView
									.findViewWithTag(filePathAndName);
							if (imageViewByTag != null && imageBitmap!=null) {
								imageViewByTag.setImageBitmap(imageBitmap);
							}
						}
					});
			
			if (cacheBitmap != null) {
				holder.mImg.setImageBitmap(cacheBitmap);
			}else{
				// Clears the previous page's image from a recycled view while the new one loads.
				holder.mImg.setImageDrawable(null);
				holder.mImg.setBackgroundColor(Color.WHITE);
			}


			// Positions start at 0, and the label starts at 1.
			holder.mTxt.setText(""+(position+1));

		return convertView;
	}

}
