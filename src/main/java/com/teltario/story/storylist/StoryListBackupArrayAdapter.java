/*
 * Fills the rows of a backup list from BackupRefViews items. Each row shows a cover loaded
 * asynchronously through BitmapWorkerTask, a title, and either a checkbox or a done label. Checked
 * and done states come from two static title lists shared by every instance. The constructor
 * empties those lists, so the static setters only take effect when called after construction. When
 * the loader delivers a bitmap, onSetImageBitmap applies the item's cover matrix, scaled to the
 * row's image width.
 */
package com.teltario.story.storylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.story.R;
import com.teltario.story.cache.BitmapWorkerTask;
import com.teltario.story.ui.StoryListBackupActivity;

import java.util.ArrayList;
import java.util.List;

public class StoryListBackupArrayAdapter extends ArrayAdapter<StoryListBackupActivity.BackupRefViews>
		implements BitmapWorkerTask.Callbacks{
	private static final String TAG = "StoryListBackupArrayAdapter";
    private Context mContext;
    private LruCache<Long, Bitmap> mMemoryCache;
    private LayoutInflater mInflater;
    /**
     * Two placeholders, the default cover first and the broken cover second, passed to every load
     * request.
     */
    private Bitmap[] mDefaultBitmap;
    /**
     * Static, so the checked state is shared by all instances; rows match by title through
     * indexOf, so rows with the same title share one state.
     */
    private static ArrayList<String> sCheckedList = new ArrayList<String>();
    /**
     * Titles whose rows show the done label instead of a checkbox.
     */
    private static ArrayList<String> sDisabledList = new ArrayList<String>();
    
	public StoryListBackupArrayAdapter(Context context, int textViewResourceId,
			List<StoryListBackupActivity.BackupRefViews> objects, LruCache<Long, Bitmap> cache) {
		super(context, textViewResourceId, objects);
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDefaultBitmap = new Bitmap[]{BitmapFactory.decodeResource(context.getResources(), R.drawable.story_list_default),
				BitmapFactory.decodeResource(context.getResources(), R.drawable.story_list_broken_default)};
        mMemoryCache = cache;
        // clear() empties whichever list the field references at this moment, including a list
        // handed in earlier through a setter.
        sCheckedList.clear();
        sDisabledList.clear();
	}
	
	/**
	 * Stores the caller's list itself, not a copy, so later changes to it show up on the next
	 * getView.
	 */
	static public void setCheckBoxList(ArrayList<String> checkBoxList){
		sCheckedList = checkBoxList;
	}
	
	static public void setCheckBoxDisableList(ArrayList<String> disableList){
		sDisabledList = disableList;
	}
	
	@Override
	public long getItemId(int position){
		// The id is the item's itemPosition rather than the row index.
		return getItem(position).itemPosition;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.story_list_backup_item, null);
			ViewRef newView = new ViewRef();
			newView.cover = (ImageView)convertView.findViewById(R.id.cover);
			newView.title = (TextView)convertView.findViewById(R.id.title);
			newView.checkbox = (CheckBox)convertView.findViewById(R.id.checkbox);
			newView.doneText = (TextView)convertView.findViewById(R.id.doneText);
			convertView.setTag(newView);
		}

		final Object tag = convertView.getTag();
		if(tag != null){
			ViewRef newView = (ViewRef)tag;
			final ImageView coverView = newView.cover;
			final TextView titleView = newView.title;	
			final CheckBox checkbox = newView.checkbox;
			final TextView doneTextView = newView.doneText;
			// Items without a cover matrix are cropped to exactly the target size; items with a
			// matrix load at minimum size so the matrix can place them.
			final BitmapWorkerTask.SizeType type = getItem(position).itemCoverMatrix == null
					? BitmapWorkerTask.SizeType.CROP_EXICTLY : BitmapWorkerTask.SizeType.MINIMUM_SIZE;
			
			// Tags the image with its position so onSetImageBitmap can find the item; a recycled
			// row is re-tagged with its newest position.
			coverView.setTag(Integer.valueOf(position));
			// A row that showed a cover matrix is put back to the layout's scale type.
			coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Asks for a 90 by 90 bitmap, with this adapter as the callback and the two
			// placeholders.
			BitmapWorkerTask.loadBitmap(getItem(position).itemCoverId, null,
									getItem(position).itemCoverOrientation, coverView,
									type, 90, 90, this, mDefaultBitmap, null, true);
			final String title = getItem(position).itemName;
			titleView.setText(title);
			// Visibility and check state are reset first because a recycled row keeps what its
			// previous item set.
			checkbox.setVisibility(View.VISIBLE);
			checkbox.setChecked(false);
			if(!sCheckedList.isEmpty()){
				checkbox.setChecked(false);
				if(sCheckedList.indexOf(title) != -1){
					checkbox.setChecked(true);
				}
			}
			convertView.setClickable(false);
			doneTextView.setVisibility(View.GONE);
			// A disabled title overrides the checked state: the row becomes clickable, its
			// checkbox is hidden and unchecked, and the done text is shown.
			if(!sDisabledList.isEmpty()){
				checkbox.setVisibility(View.VISIBLE);
				if(sDisabledList.indexOf(title) != -1){
					convertView.setClickable(true);
					checkbox.setChecked(false);
					checkbox.setVisibility(View.GONE);
					doneTextView.setVisibility(View.VISIBLE);
				}
			}
		}
		return convertView;
	}
	
    @Override
    public void onSetImageBitmap(ImageView image, Bitmap bitmap, boolean isFromCache) {
        // The tag was set in getView and holds the latest position bound to this image view.
        final int pos = (Integer) image.getTag();
        if (getItem(pos).itemCoverMatrix != null) {

            Matrix m = new Matrix();
            m.set(getItem(pos).itemCoverMatrix);

            // getDimension returns pixels; for example, a 180 px wide view and a 90 px dimension
            // give a scale of 2, applied after the stored matrix.
            final float scale = image.getWidth() /
                    mContext.getResources().getDimension(R.dimen.story_list_item_image_width);
            m.postScale(scale, scale);

            image.setScaleType(ImageView.ScaleType.MATRIX);
            image.setImageMatrix(m);

        }
    }
    

    
    
    /**
     * Holder kept in the row's tag so recycled rows skip the findViewById calls.
     */
    public class ViewRef{
    	public ImageView cover;
    	public TextView title;
        public CheckBox checkbox;
        public TextView doneText;
    }
}
