package com.teltario.story;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.teltario.story.provider.StoryListManager;
import com.teltario.story.provider.StoryListManager.StoryModel;

import java.util.ArrayList;

/**
 * Shows no UI; it answers through the result code and finishes at once. For ACTION_CHECK_NAME,
 * RESULT_CANCELED means the name already exists. For ACTION_CHECK_EXIST_STORY, RESULT_OK means at
 * least one story exists.
 */
public class CheckActivity extends Activity {
    String EXTRA_STRING_TO_BE_CHECKED = "extra_string_to_be_checked";
    String ACTION_CHECK_NAME = "action_check_name";
    String ACTION_CHECK_EXIST_STORY = "action_check_exist_story";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent mIntent = getIntent();
        String action = mIntent.getAction();

        // The intent must carry an action, since getAction() returning null would throw here.
        // matches() treats the constant as a regex; these hold only letters and underscores, so it
        // acts as equality.
        if (action.matches(ACTION_CHECK_NAME)) {
            if (checkRepeatName(getIntent().getStringExtra(EXTRA_STRING_TO_BE_CHECKED))) {
                setResult(RESULT_CANCELED);
            } else {
                setResult(RESULT_OK);
            }
        }else if(action.matches(ACTION_CHECK_EXIST_STORY))
        {
            if(checkExistStory())
                setResult(RESULT_OK);
            else
                setResult(RESULT_CANCELED);
        }
        // An unrecognised action sets no result, so the caller receives the default
        // RESULT_CANCELED.
        finish();

    }

    /**
     * Check if the name is repeat in database
     * @param name
     * @return true if the name is repeat
     *         false if the name is not repeat
     */
    public boolean checkRepeatName(String name)
    {
        // Only membership matters, not order. The match is exact and case-sensitive, and name must
        // be non-null once the list has entries.
        ArrayList<StoryModel> dataList = new StoryListManager(this).sortBy(StoryListManager.SORT_BY_NAME);
        if (dataList != null) {
            for(int i = 0; i < dataList.size(); i++) {
                StoryModel storyModel = dataList.get(i);
                if(name.equals(storyModel.getName()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Check if the story exist in database
     * @return true if the story exist
     *         false if the story does not exist
     */
    public boolean checkExistStory()
    {
        ArrayList<StoryModel> dataList = new StoryListManager(this).sortBy(StoryListManager.SORT_BY_NAME);
        return dataList.size() != 0;
    }

}
