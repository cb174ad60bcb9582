/*
 * Test launcher that reads the ids of all external images from the media store and, on a button
 * tap, opens PreviewActivity with those ids, a preset selection and start position 0.
 */
package com.teltario.story.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.teltario.story.R;
import com.teltario.story.ui.PreviewActivity;

public class PreviewTester extends Activity implements View.OnClickListener {

    private Button mLauncher;
    private long[] mIds;
    private int mCurrentPosition;
    private long[] mSelectedIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_picker_preview_tester);
        mLauncher = (Button) findViewById(R.id.launch_photo_picker_preview);
        mLauncher.setOnClickListener(this);

        Cursor cursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                        null, null, null);
        int id_index = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
        mIds = new long[cursor.getCount()];
        // Walks the cursor by position so mIds keeps the media store's row order.
        for(int i = 0; i < mIds.length; i++) {
            cursor.moveToPosition(i);
            mIds[i] = cursor.getLong(id_index);
        }

        // With more than one image the second is preselected, e.g. five ids give a selection
        // holding only ids[1]; with zero or one image the selection array is empty.
        mSelectedIds = new long[mIds.length > 1 ? 1 : 0];
        if (mIds.length > 1) {
            mSelectedIds[0] = mIds[1];
        }
        mCurrentPosition = 0;

        cursor.close();
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent(PreviewTester.this,
                        PreviewActivity.class);
        // Passes the full id list, the preset selection and the start index as extras under these
        // exact keys.
        i.putExtra("extra_image_ids", mIds);
        i.putExtra("extra_selected_ids", mSelectedIds);
        i.putExtra("extra_current_POSITION", mCurrentPosition);
        startActivity(i);
    }

}
