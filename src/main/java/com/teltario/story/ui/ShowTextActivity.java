package com.teltario.story.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.teltario.story.R;
import com.teltario.story.common.read.ReadCommonFunction;

/**
 * Shows the text of a tapped text block from the reader, with the block's gravity.
 */
public class ShowTextActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_text_layout);
        TextView text = (TextView) findViewById(R.id.title);
        text.setGravity(getIntent().getIntExtra(ReadCommonFunction.KEY_TEXT_GRAVITY, Gravity.LEFT | Gravity.TOP));
        text.setText(getIntent().getStringExtra(ReadCommonFunction.KEY_TEXT_MESSAGE));
    }
}
