/*
 * Pages a list of page models across a ViewPager, a fixed number per screen. Each pager page
 * inflates a grid layout whose ImageAdapter shows one thumbnail per slot, indexed as the screen
 * position times the per-screen count plus the slot. Both adapters read the same list and count
 * from the outer instance. dpToPx turns the fixed 183 by 133 dp thumbnail size into pixels, used
 * both for the cell layout and for bitmap merging.
 */
package com.teltario.story.storylist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.teltario.story.R;
import com.teltario.story.common.read.AsyncMergeBitmap;
import com.teltario.story.provider.StoryContentManager;

import java.util.ArrayList;

public class AirViewPagerAdapter extends PagerAdapter {
  Context mContext;
  ArrayList<StoryContentManager.PageModel> mAllPageInfo;
  /**
   * Thumbnails per pager screen, and also the slot count of every grid.
   */
  int mShowOnePage ;
  
  public AirViewPagerAdapter(Context context ,ArrayList<StoryContentManager.PageModel> pageInfo,int show_num){
    mContext = context;
    mAllPageInfo = pageInfo;
    mShowOnePage = show_num;
  }

  @Override
  public int getCount() {
    // Rounds up so a partial last screen still counts: 10 pages at 4 per screen gives ceil(2.5) =
    // 3 screens.
    return (int) Math.ceil((float)mAllPageInfo.size()/(float)mShowOnePage);
  }
  
  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view==object;
  }
  
  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    // The context must be an Activity here, because the cast used to reach its layout inflater
    // fails otherwise.
    View v = ((Activity)mContext).getLayoutInflater().inflate(R.layout.air_view_gridview, null);
    GridView gv = (GridView) v.findViewById(R.id.gridview);
    ImageAdapter adapeter = new ImageAdapter(position);
    gv.setAdapter(adapeter);
    container.addView(v);

    // The GridView, not the inflated root, is the key object handed back to isViewFromObject and
    // destroyItem.
    return gv;
  }
  
  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View) object);
  }
  
  public float dpToPx(float dp){
    DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
    // Scales by densityDpi over the 160 dpi baseline, so 183 dp at 320 dpi gives 366 px.
    return dp * metrics.densityDpi / 160.0f;
}
  public class ImageAdapter extends BaseAdapter {
    
    int mPagePosition;
    public ImageAdapter(int pagePosition){
      mPagePosition = pagePosition;
    }
    
    @Override
    public int getCount() {
      return mShowOnePage;
    }
    
    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ImageView imageview = null;
      if (convertView==null) {
        imageview = new ImageView(mContext);
        imageview.setScaleType(ImageView.ScaleType.FIT_XY);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams((int) dpToPx(183), (int) dpToPx(133));
        imageview.setLayoutParams(params);
        imageview.setPadding(5, 5, 5, 5);
        
        // Only new views get a background: a bitmap the size of the cell with a gray 1 px
        // rectangle outline inset by one pixel. Recycled views keep the background they already
        // have.
        Bitmap image = Bitmap.createBitmap(params.width, params.height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(image);
        Paint paint = new Paint();
        paint.setColor(0xFFBDBDBD);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);
        Rect canvas = new Rect(1, 1, params.width-1, params.height-1);
        c.drawRect(canvas, paint);
        imageview.setBackgroundDrawable(new BitmapDrawable(image));
      } else {
        imageview = (ImageView) convertView;
      }

      // slots past the last page get an empty view
      if( (mPagePosition*mShowOnePage+position)>mAllPageInfo.size()-1 ) {
        // Example with 10 pages, 4 per screen, on screen 2: slots 2 and 3 map to indexes 10 and
        // 11, past the last index 9. Those slots get a plain ImageView with no border or layout
        // params.
        imageview = new ImageView(mContext);
      } else {
        // Merges the page's components over its template at the thumbnail size, with the slot's
        // view as the target.
        AsyncMergeBitmap mergebitmap = new AsyncMergeBitmap(mContext,(int) dpToPx(183),(int) dpToPx(133));
        mergebitmap.loadBitmap(mAllPageInfo.get(mPagePosition*mShowOnePage+position).getAllComponents(), mAllPageInfo.get(mPagePosition*mShowOnePage+position).getTemplate(), imageview);
      }
      return imageview;
    }
}
}
