/*
 * Supplies the name-sorted story list to the picker dialog, each row being a checked story name
 * plus a cover thumbnail. The constructor resolves every story's cover path to a media id and
 * orientation once and builds a bitmap cache sized from the app's memory class. getView then loads
 * thumbnails asynchronously through BitmapWorkerTask with those values. The checked row is held in
 * checkPosition, which the activity sets through setChecked and then refreshes by notifying a data
 * change.
 */
package com.teltario.story.storypicker;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.teltario.story.R;
import com.teltario.story.cache.BitmapWorkerTask;
import com.teltario.story.cache.LruCacheBitmap;
import com.teltario.story.provider.StoryListManager;
import com.teltario.story.provider.StoryListManager.StoryModel;
import com.teltario.story.util.AutoFillUtils;

import java.util.ArrayList;

public class StoryPickerAdapter extends BaseAdapter {

    ArrayList<StoryModel> mStoryList;
    Context mContext;
    int checkPosition = 0;
    LruCacheBitmap cache;
    Bitmap mDefaultBitmap[];
    /**
     * Indexed in parallel with mStoryList, so its length is fixed at construction.
     */
    CoverInfo coverInfo[];
    
    public class CoverInfo{
        public long id;
        public long orientation;
    }
    
    
    public StoryPickerAdapter(Context c){
        mStoryList =  new StoryListManager(c).sortBy(StoryListManager.SORT_BY_NAME);
        mContext = c;
        ActivityManager am = ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE));        
        int memClass = am.getMemoryClass();        
        // A quarter of the memory class in bytes; a memory class of 64 gives 1024*1024*64/4 =
        // 16,777,216 bytes.
        int cacheSize = 1024 * 1024 * memClass / 4;
        cache = new LruCacheBitmap(cacheSize);
        
        coverInfo = new CoverInfo[mStoryList.size()];
        for(int i = 0 ; i < coverInfo.length ;i ++ ){
            coverInfo[i] = new CoverInfo();
            // convertPathToId is called twice per story: element 0 supplies the id and element 1
            // the orientation.
            coverInfo[i].id = AutoFillUtils.convertPathToId(mContext, mStoryList.get(i).getCover())[0];
            coverInfo[i].orientation = AutoFillUtils.convertPathToId(mContext, mStoryList.get(i).getCover())[1];
        }
        
        // Decoded once and passed to every thumbnail load as its fallback images.
        mDefaultBitmap = new Bitmap[]{
                BitmapFactory.decodeResource(mContext.getResources(),R.drawable.photo_picker_default),
                BitmapFactory.decodeResource(mContext.getResources(),R.drawable.pick_photo_broken)
        };
        
    }
    
    @Override
    public int getCount() {
        return mStoryList.size();
    }

    @Override
    public Object getItem(int position) {
        return mStoryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }
    
    

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String strImgPath = mStoryList.get(position).getCover();
        String item_name = mStoryList.get(position).getName();
        // Recycled rows are reused and only inflated when none is offered.
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.story_picker_list_item, null);
        
        
        
        
        // Both states are set explicitly because a recycled row keeps the check state of the story
        // it showed before.
        CheckedTextView tv = (CheckedTextView) convertView.findViewById(android.R.id.text1);
            //Set select mark 
        if(checkPosition == position)
            tv.setChecked(true);
         
        else
            tv.setChecked(false);
        tv.setText(item_name);

        ImageView image = (ImageView) convertView.findViewById(R.id.cover_image);
        
        // The long id and orientation are narrowed to int; thumbnails are cropped to 150 by 150
        // and share the adapter's cache.
        BitmapWorkerTask.loadBitmap((int)coverInfo[position].id, null, (int)coverInfo[position].orientation, image, BitmapWorkerTask.SizeType.CROP_EXICTLY, 
                150, 150,  null, mDefaultBitmap, cache, false);

        return convertView;
    }
    
    /**
     * Only stores the position; the caller must call notifyDataSetChanged for rows to redraw.
     */
    public void setChecked(int position){
        checkPosition = position;
    }


    

}
