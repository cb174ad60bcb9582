package com.teltario.story.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.teltario.story.R;

/**
 * Download prompt shown when importing needs the gallery app and it is missing or too old. The
 * confirm button opens the app's download page; both buttons close the prompt.
 */
public class StoryListImportDownloadActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.story_list_import_download_activity);

        CharSequence appName = StoryListActivity.getApplicationName(this, getPackageManager());
        setTitle(getString(R.string.story_list_activity_download_asusstudio_dialog_title, appName));
        ((TextView) findViewById(R.id.message1)).setText(
                getString(R.string.story_list_activity_download_asusstudio_dialog_message_1, appName));
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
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
}
