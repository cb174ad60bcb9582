/*
 * Lets a user type a selection limit and toggle a cancel option, then starts PhotoPickerActivity
 * for a result with those values as extras. On RESULT_OK it shows how many ids came back and lists
 * them, keeps the ids, and enables a second button. That button relaunches the picker with the
 * kept ids passed back as a custom image list and a custom title.
 */
package com.teltario.story.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.teltario.story.R;
import com.teltario.story.ui.PhotoPickerActivity;

public class PhotoPickerTester extends Activity implements View.OnClickListener {
    private EditText mlimit;
    private ToggleButton mShowCancel;
    private Button mLaunch;
    private Button mLaunchCustom;
    private TextView mResult;
    /**
     * Null until the first RESULT_OK; the custom-list button stays disabled until then, so onClick
     * only reads this array after it has been set.
     */
    long[] mCustomImages;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_picker_tester);

        mlimit = (EditText)findViewById(R.id.text_limit);
        mShowCancel = (ToggleButton)findViewById(R.id.show_cancel);

        mLaunch = (Button)findViewById(R.id.launch_photo_picker);
        mLaunch.setOnClickListener(this);
        
        mLaunchCustom = (Button)findViewById(R.id.launch_photo_picker_custom_list);
        // Disabled at start because mCustomImages has nothing to send until a picker result
        // arrives.
        mLaunchCustom.setEnabled(false);
        mLaunchCustom.setOnClickListener(this);
        
        mResult = (TextView)findViewById(R.id.text_result);
    }

    @Override
    public void onClick(View v) {
        // Both buttons send the limit. An empty or non-numeric one is reported in the result line
        // and nothing is launched.
        int limit;
        try {
            limit = Integer.parseInt(mlimit.getText().toString());
        } catch (NumberFormatException e) {
            mResult.setText("Result : invalid limit.");
            return;
        }
        if (v == mLaunch) {
            Intent intent = new Intent(this, PhotoPickerActivity.class);
            intent.putExtra("extra_limit", limit);
            intent.putExtra("extra_show_cancel", mShowCancel.isChecked());
            
            // Request code 0 is the only code onActivityResult handles.
            startActivityForResult(intent, 0);
        }
        else if (v == mLaunchCustom) {
            Intent intent = new Intent(this, PhotoPickerActivity.class);
            intent.putExtra("extra_limit", limit);
            intent.putExtra("extra_show_cancel", mShowCancel.isChecked());
            
            // Preselection only happens with four or more ids, and then it is the third one: ids
            // {5,8,13,21} preselect {13}.
            if (mCustomImages.length > 3)
            intent.putExtra("extra_selected_image_ids",
                    new long[]{mCustomImages[2]});
            
            intent.putExtra("extra_custom_image_list", mCustomImages);
            intent.putExtra("extra_custom_title", "Test custom title!!!!");
            
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_CANCELED) {
                mResult.setText("Result : canceled.");
            } else if (resultCode == Activity.RESULT_OK) {
                // Kept so the custom-list launch can send these ids back. For ids {4,7} the result
                // reads "Result : 2 selected" followed by "(4,7,)", because every id gets a
                // trailing comma.
                mCustomImages = data.getLongArrayExtra("extra_selected_image_ids");
                StringBuilder builder = new StringBuilder();
                builder.append("Result : " + mCustomImages.length + " selected \n");
                builder.append("(");
                for (int i = 0; i < mCustomImages.length; i++) {
                    builder.append(mCustomImages[i]+",");
                }
                builder.append(")\n");
                mResult.setText(builder.toString());
                mLaunchCustom.setEnabled(true);
            } else {
                // Covers any result code other than OK or CANCELED.
                mResult.setText("Result : unknow.");
            }
        }
    }

}
