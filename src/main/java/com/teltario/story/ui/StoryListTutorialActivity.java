package com.teltario.story.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.teltario.story.R;

/**
 * First-run tutorial of the story list. StoryListActivity.onResume starts it for the welcome step
 * (pref value DISMISS_INITIAL_TYPE) and, when the gallery app is installed, for the import step
 * (DISMISS_IMPORT_TYPE). Closing it writes the value onResume acts on next: the welcome step
 * chains to the import step, the import step ends the tutorial, and Back writes the matching
 * *_BACK type.
 */
public class StoryListTutorialActivity extends Activity implements View.OnClickListener {

    private boolean mImportStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.story_list_initial_tutorial);

        mImportStep = getSharedPreferences(StoryListActivity.PREFS_STORY_LIST, Context.MODE_PRIVATE)
                .getInt(StoryListActivity.INITIAL_TUTORIAL, StoryListActivity.DISMISS_INITIAL_TYPE)
                == StoryListActivity.DISMISS_IMPORT_TYPE;

        findViewById(R.id.layout1).setVisibility(mImportStep ? View.GONE : View.VISIBLE);
        findViewById(R.id.layout2).setVisibility(mImportStep ? View.GONE : View.VISIBLE);
        findViewById(R.id.layout3).setVisibility(mImportStep ? View.GONE : View.VISIBLE);
        findViewById(R.id.arrow1).setVisibility(mImportStep ? View.VISIBLE : View.GONE);
        TextView title = (TextView) findViewById(R.id.title);
        if (mImportStep) {
            title.setText(getString(R.string.story_list_tutorial_welcome_message_2,
                    StoryListActivity.getApplicationName(this, getPackageManager())));
        }

        Button ok = (Button) findViewById(R.id.ok);
        ok.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The welcome step hands over to the import step; the import step ends the tutorial.
        saveType(mImportStep ? StoryListActivity.DISMISS_NORMAL_TYPE
                : StoryListActivity.DISMISS_IMPORT_TYPE);
        finish();
    }

    @Override
    public void onBackPressed() {
        saveType(mImportStep ? StoryListActivity.DISMISS_IMPORT_BACK_TYPE
                : StoryListActivity.DISMISS_INITIAL_BACK_TYPE);
        finish();
    }

    private void saveType(int type) {
        SharedPreferences.Editor editor = getSharedPreferences(
                StoryListActivity.PREFS_STORY_LIST, Context.MODE_PRIVATE).edit();
        editor.putInt(StoryListActivity.INITIAL_TUTORIAL, type);
        editor.commit();
    }
}
