/*
 * Shows a non-cancelable single-choice dialog listing the stories from StoryPickerAdapter and, on
 * OK, appends the photos whose ids the launching intent carries to the chosen story. List clicks
 * update mSelectPosition and the adapter's check mark. OK hands the chosen StoryModel and the id
 * array to ActivityResultTask and finishes at once, while Cancel only finishes. The task turns the
 * ids into paths and adds auto-filled components to the story. It then rewrites the story's list
 * entry with the new item count and possibly a new cover, and opens CurlActivity at the first
 * added page.
 */
package com.teltario.story.storypicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.teltario.story.R;
import com.teltario.story.curl.CurlActivity;
import com.teltario.story.provider.Helper;
import com.teltario.story.provider.StoryContentManager;
import com.teltario.story.provider.StoryListManager;
import com.teltario.story.provider.StoryListManager.StoryModel;
import com.teltario.story.util.AutoFillUtils;

import java.io.IOException;

public class StoryPickerActivity extends Activity implements DialogInterface.OnClickListener{

    StoryPickerAdapter spAdapter ;
    
    /**
     * Starts at 0 to match the initial checked item given to setSingleChoiceItems, so pressing OK
     * without tapping picks the first story.
     */
    int mSelectPosition = 0;
    
    /**
     * Intent key for the long array of photo ids; it is read only when OK is pressed.
     */
    String EXTRA_ADD_PHOTOS_IDS = "extra_add_photots_ids";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any content is attached to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        spAdapter = new StoryPickerAdapter(this);        
        
        new AlertDialog.Builder(this)
        .setTitle(R.string.story_picker_dialog_title)
        .setCancelable(false)
        .setSingleChoiceItems(spAdapter, 0 , this)        
        .setPositiveButton(R.string.okay_action, this)
        .setNegativeButton(R.string.cancel_action, this)
        .show();

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The button constants are negative, so any other value falls to default and is a list
        // position.
        switch(which){
            case DialogInterface.BUTTON_POSITIVE:
                // add photos
                StoryModel oldStoryModel = (StoryModel)spAdapter.getItem(mSelectPosition);
                ActivityResultTask task = 
                    new ActivityResultTask(oldStoryModel,getIntent().getLongArrayExtra(EXTRA_ADD_PHOTOS_IDS) );
                // The task keeps running after finish() below and starts the next screen itself.
                task.execute();
                finish();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                finish();
                break;
            default:
                Log.d("circle","what:"+which );
                // list item clicked: "which" is the item position
                mSelectPosition = which;
                // setChecked only stores the position, so notifyDataSetChanged is what makes
                // getView redraw the check marks.
                spAdapter.setChecked(mSelectPosition);
                spAdapter.notifyDataSetChanged();
                break;
        }       
    }
    

    
    /**
     * All work, including starting CurlActivity, happens in doInBackground, which returns null,
     * and no onPostExecute is defined.
     */
    public class ActivityResultTask extends AsyncTask<Void, Void, StoryModel> {
        
        public StoryModel mOldStoryModel;
        public long[] mReturnIds;
        
        public ActivityResultTask(StoryModel old,long[] ids){
            mOldStoryModel = old;
            mReturnIds = ids;
        }
        
        @Override
        protected StoryModel doInBackground(Void... params) {
            
            StoryContentManager storyContent_m = new StoryContentManager(StoryPickerActivity.this, mOldStoryModel);
            // ids to Path(String)
            String[] fileList = AutoFillUtils.convertIdToPath(StoryPickerActivity.this, mReturnIds);
            // original story content size, used as the index of the first added item
            int preIndex = storyContent_m.getContent().size();
            
            
            // get StoryContent and add into story
            storyContent_m.addComponents(AutoFillUtils.autoFill(StoryPickerActivity.this, fileList));

            // update original story
            String storyName_o = mOldStoryModel.getName();
            String  storyCover_o = mOldStoryModel.getCover();
            // Needs at least one id in mReturnIds.
            String storyCover_n = AutoFillUtils.convertIdToPath(StoryPickerActivity.this, mReturnIds[0]);
            // The existing cover is kept unless it is null or empty, in which case the first added
            // photo becomes the cover.
            storyCover_o = 
                ( storyCover_o == null || storyCover_o.equals(""))?storyCover_n:storyCover_o;
            int itemCount_o = storyContent_m.getContent().size();
            StoryModel model = new StoryModel(storyName_o, storyCover_o, String.valueOf(itemCount_o));

            StoryListManager storyManager = new StoryListManager(StoryPickerActivity.this);
            // The model returned by edit, not the locally built one, is what gets sent to
            // CurlActivity.
            StoryModel m = storyManager.edit(mOldStoryModel, model);
            
            
            Intent intent = new Intent(StoryPickerActivity.this, CurlActivity.class);
            try {
                intent.putExtra("story_item_extra",Helper.storyModelToExtra(m));
            } catch (IOException e) {
                e.printStackTrace();
            }
            intent.putExtra("key_switch_index",preIndex);
            startActivity(intent);
            return null;
        }    
    }
}
