/*
 * Runs a four-step full-screen tutorial for the story editor; each tap on the next button advances
 * one index into three parallel arrays of images, tip texts and button labels. After the last tip
 * it stores a has-read flag in the story_editor shared preferences and plays a fade-and-shrink
 * animation. It then finishes with a result carrying the same flag. isHasReadTutorial reads that
 * flag so callers can decide whether to start the screen through getLaunchIntent.
 */
package com.teltario.story.ui;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.story.R;
import com.teltario.story.storyeditor.BlockAnimationController;
import com.teltario.story.util.Utility;

public class StoryEditorTutorialActivity extends Activity implements View.OnClickListener {

    /**
     * Used both as the preferences key and as the result extra key.
     */
    protected static final String HAS_READ_TUTORIAL = "has_read_tutorial";

    private static final String TAG = "StoryEditorTutorialActivity";

    /**
     * The three arrays are indexed together by mCurrentTipIndex and must have the same length,
     * since only drawableList's length bounds the index.
     */
    private final int drawableList[] = {R.drawable.tutorial_edit_01, R.drawable.tutorial_edit_02,
            R.drawable.tutorial_edit_03, R.drawable.tutorial_edit_04};

    private final int btnTextList[] = {R.string.next, R.string.next,
            R.string.next, R.string.okay_action};

    private final int tipTextList[] = {R.string.msg_tip_drag_drop_block,R.string.pan_frame,
        R.string.msg_tip_pinch_photo, R.string.msg_tip_pan_photo};

    private TextView mBtnNext;
    private ImageView mTipImage;
    private TextView mTipText;

    /**
     * onCreate never sets the tip for index 0, so the layout's own content is what the user sees
     * first.
     */
    private int mCurrentTipIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.story_editor_tutorial_activity);

        findViewById(R.id.btn_next_tip).setOnClickListener(this);
        mTipImage = (ImageView) findViewById(R.id.img_tutorial_tip);
        mTipText = (TextView) findViewById(R.id.tv_tutorial_tip);
        mBtnNext = (TextView) findViewById(R.id.btn_next_tip);

        // Sizes the tip image to the screen width while keeping the first tip's aspect ratio,
        // multiplying before dividing to keep integer precision: a 720 x 1000 drawable on a 1080
        // px wide screen gives 1080 * 1000 / 720 = 1500.
        Drawable drawableTip = getResources().getDrawable(R.drawable.tutorial_edit_01);
        int drawableTipW = drawableTip.getIntrinsicWidth();
        int drawableTipH = drawableTip.getIntrinsicHeight();
        int realHeight = Utility.getScreenWidth(this) * drawableTipH / drawableTipW;
        ViewGroup.LayoutParams tipParam = mTipImage.getLayoutParams();
        tipParam.height = realHeight;
    }

    @Override
    public void onBackPressed() {
        // Back leaves early with RESULT_OK but without the extra and without saving the
        // preference.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_next_tip:
                // After the fourth tip the index reaches 4, which ends the tutorial instead of
                // reading past the arrays.
                mCurrentTipIndex++;
                if (mCurrentTipIndex >= drawableList.length) {
                    //save flag to show next time won't show tutorial
                    setHasReadTutorial();
                    View mainLayout = findViewById(R.id.story_editor_tutorial_layout);
                    // The result is set and the activity finishes only once the 200 ms animation
                    // ends.
                    mainLayout.animate().alpha(0.1f).scaleX(0.8f).scaleY(0.8f).setDuration(200)
                            .setListener(new BlockAnimationController.MyAnimatorListener() {
                                @Override
                                public void onAnimationEnd(Animator animation) {

                                    Intent intent = new Intent();
                                    intent.putExtra(HAS_READ_TUTORIAL, true);
                                    setResult(RESULT_OK, intent);
                                    finish();

                                }

                            }).start();
                } else {
                    mTipImage.setImageResource(drawableList[mCurrentTipIndex]);
                    mTipText.setText(tipTextList[mCurrentTipIndex]);
                    mBtnNext.setText(btnTextList[mCurrentTipIndex]);
                }
                break;

        }

    }

    private boolean setHasReadTutorial() {
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("story_editor",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(HAS_READ_TUTORIAL, true);
        // commit writes synchronously and returns whether the write succeeded.
        return edit.commit();
    }

    /**
     * Reads the same file and key that setHasReadTutorial writes; false until the last tip has
     * been passed once.
     */
    public static boolean isHasReadTutorial(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("story_editor",
                Context.MODE_PRIVATE);
        return prefs.getBoolean(HAS_READ_TUTORIAL, false);
    }

    public static Intent getLaunchIntent(Context context) {
        Intent intent = new Intent(context, StoryEditorTutorialActivity.class);
        return intent;
    }

}
