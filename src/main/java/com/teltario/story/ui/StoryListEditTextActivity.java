/*
 * Lets the user type a story name, checks it on each change and hands it back to the calling
 * activity as a result. onCreate reads the incoming name, list position and new-story flag from
 * the intent extras, fills the field and installs a watcher. The watcher keeps the OK button's
 * enabled state and the error label in step with the text, and rolls back input longer than the
 * allowed length. onClick returns the edited name and echoes the position and flag back unchanged.
 */
package com.teltario.story.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.teltario.story.R;

public class StoryListEditTextActivity extends Activity implements OnClickListener {

	private static final String TAG = "StoryListEditTextActivity";
	public static final boolean DEBUG = true;
	private EditText mEditText;
	private TextView mTextView;
	private Button mOkButton,mCancelButton;
	/**
	 * Sent only on OK: the story list item image width in pixels, as a float. It is never read
	 * from the incoming intent.
	 */
	public static final String EXTRA_COVER_MATRIX_VALUES = "extra_cover_matrix_value";
	public static final String EXTRA_EDIT_TEXT_NAME = "extra_edit_text_name";
	public static final String EXTRA_ITEM_POSITION = "extra_itme_poisiton";
	public static final String EXTRA_IS_NEW_STORY_NAME = "extra_is_new_story_name";
	
	/**
	 * List position from the caller, passed back unchanged on OK; stays 0 when the extra is
	 * absent.
	 */
	private int mPositon;
	/**
	 * Longest name accepted. onCreate sets it from a resource and raises it to the incoming name's
	 * length, so an existing longer name is not rolled back on the first edit.
	 */
	private int mTextMaxLength = 0;
	private String mStoryName = "";
	/**
	 * Last text the watcher accepted; afterTextChanged restores it when input grows past
	 * mTextMaxLength.
	 */
	private String mEditTextName = "";
	private boolean mIsNewStoryName = false;
	
	@Override
	protected void onPause() {
		// Hides the keyboard that onCreate forced open when the activity leaves the foreground.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0); 
       
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.story_list_edit_text_activity);
		
		mEditText = (EditText) findViewById(R.id.editText);
		mTextView = (TextView) findViewById(R.id.textView);
		
		// The error label starts hidden; only the watcher shows it, when an invalid character is
		// typed.
		mTextView.setVisibility(View.GONE);
		mOkButton = (Button) findViewById(R.id.ok);
		mCancelButton = (Button) findViewById(R.id.cancel);
		mOkButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		
		if (getIntent().hasExtra(EXTRA_EDIT_TEXT_NAME)) {
			mStoryName = getIntent().getStringExtra(EXTRA_EDIT_TEXT_NAME);
			mEditTextName = mStoryName;
			mEditText.setText(mEditTextName);
			// Places the cursor after the prefilled name.
			mEditText.setSelection(mEditText.getText().length());
		}
		if (getIntent().hasExtra(EXTRA_ITEM_POSITION)) {
			mPositon = getIntent().getIntExtra(EXTRA_ITEM_POSITION,0);
		}
		if (getIntent().hasExtra(EXTRA_IS_NEW_STORY_NAME)) {
			mIsNewStoryName = getIntent().getBooleanExtra(EXTRA_IS_NEW_STORY_NAME,false);
		}
		// Only emptiness is checked here; the character checks first run on the next edit. Grey
		// 0xFF7D7D7D is the disabled text colour used throughout.
		mOkButton.setEnabled(mEditText.length() > 0);
		mOkButton.setTextColor(mOkButton.isEnabled() ? Color.BLACK : 0xFF7D7D7D);
		mTextMaxLength = getResources().getInteger(R.integer.story_list_number_character);
		// Example: a resource value of 20 and an incoming 25-character name give a limit of 25.
		if(mStoryName.length() > mTextMaxLength) {
			mTextMaxLength = mStoryName.length();
		}
		mEditText.addTextChangedListener(new TextWatcher() {
        	
            @SuppressWarnings("deprecation")
			@Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	// Both flags are recomputed from the whole text on each change, not just the
            	// inserted range.
            	boolean bIsSpecialChars = false;
            	boolean bIsNullChars = false;
            	// Any of these characters anywhere in the name shows the error label and disables
            	// OK.
            	char[] cInvalidChars = {'?','/','\\','<','>','?','"','*'};
            	char[] cNullChars = {' '};
            	
            	for(int i = 0; i < s.length(); i++){
            		if(new String(cInvalidChars).contains(String.valueOf(s.charAt(i))))
            			bIsSpecialChars = true;
            	}
            	// a name made only of blanks is not accepted
            	for(int i = 0; i < s.length(); i++){
            		// The flag turns true on each leading space, and the loop stops at the first
            		// other character. It therefore ends true only when every character is a
            		// space: "  " gives true, " a" gives false. Empty text leaves it false, and
            		// the length check below covers that case.
            		if(new String(cNullChars).contains(String.valueOf(s.charAt(i)))) {
            			bIsNullChars = true;
            		}
            		else { 
            			bIsNullChars = false;
            			break;
            		}
            	}
            	
            	if(bIsSpecialChars){
            		mTextView.setVisibility(View.VISIBLE);
            		mTextView.setText(R.string.name_has_special_char);
	    		}
            	else {
            		mTextView.setVisibility(View.GONE);
            	}
            	// OK needs text that is non-empty, has no invalid character and is not all spaces.
            	mOkButton.setEnabled(s.length() > 0 && !bIsSpecialChars && !bIsNullChars);
        		mOkButton.setTextColor(mOkButton.isEnabled() ? Color.BLACK : 0xFF7D7D7D);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String name = mEditText.getText().toString();
                // Over-long text is reverted to the last accepted value rather than truncated, and
                // a dialog explains the limit. The setText call re-enters this watcher with the
                // restored text, which fits, so that pass lands in the else branch.
                if(s.length() > mTextMaxLength) {
                	StoryListEditTextActivity.this.mEditText.setText(mEditTextName);
                	StoryListEditTextActivity.this.mEditText.setSelection(StoryListEditTextActivity.this.mEditText.getText().length());
                	AlertDialog mDialog = new AlertDialog.Builder(StoryListEditTextActivity.this).create();
                	mDialog.setTitle(
            				getString(R.string.story_list_activity_info_maximum_dialog_title));
                	mDialog.setMessage(
            				getString(R.string.story_list_activity_info_maximum_dialog_message));
                	// The positive button only dismisses the dialog.
                	mDialog.setButton(DialogInterface.BUTTON_POSITIVE,
            				getString(R.string.okay_action),
            				new DialogInterface.OnClickListener() {

            					@Override
            					public void onClick(DialogInterface dialog,
            							int which) {
            					}
            				});
                	mDialog.show();
                } else {
                	// Text within the limit becomes the new rollback point.
                	mEditTextName = name;
                }
            }
        });
		 
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
		// Opens the keyboard as soon as the screen is created; onPause hides it again.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.ok:
			Intent intent = new Intent();
			// The dimension is converted to whole pixels first, then widened to float for the
			// extra.
			float mCoverMatrixValues = (float) getResources().getDimensionPixelSize(
					R.dimen.story_list_item_image_width);
			intent.putExtra(EXTRA_COVER_MATRIX_VALUES, mCoverMatrixValues);
			intent.putExtra(EXTRA_EDIT_TEXT_NAME, mEditText.getText().toString());
			intent.putExtra(EXTRA_ITEM_POSITION, mPositon);
			intent.putExtra(EXTRA_IS_NEW_STORY_NAME, mIsNewStoryName);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.cancel:
			// Cancel returns no data intent.
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

}
