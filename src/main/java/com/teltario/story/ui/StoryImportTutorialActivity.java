package com.teltario.story.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.teltario.story.R;

/**
 * Import step of the first-run tutorial when the gallery app is not installed: it tells that
 * albums of that app can be imported and offers its download. Either button ends the tutorial
 * (DISMISS_NORMAL_TYPE); Back writes DISMISS_IMPORT_BACK_TYPE.
 */
public class StoryImportTutorialActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.story_list_import_tutorial);

        TextView message = (TextView) findViewById(R.id.message1);
        message.setText(getString(R.string.story_list_activity_tutorial_download_asusstudio_message,
                StoryListActivity.getApplicationName(this, getPackageManager())));
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        saveType(StoryListActivity.DISMISS_NORMAL_TYPE);
        if (v.getId() == R.id.ok) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(StoryListActivity.ASUS_STUDIO_DOWNLOAD_URL)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        saveType(StoryListActivity.DISMISS_IMPORT_BACK_TYPE);
        finish();
    }

    private void saveType(int type) {
        SharedPreferences.Editor editor = getSharedPreferences(
                StoryListActivity.PREFS_STORY_LIST, Context.MODE_PRIVATE).edit();
        editor.putInt(StoryListActivity.INITIAL_TUTORIAL, type);
        editor.commit();
    }
}
