/*
 * Shows a dialog for typing a text block and choosing its alignment as one horizontal value
 * (buttons 1–3: left, centre, right) and one vertical value (buttons 4–6: top, centre, bottom).
 * The constructor builds and shows the dialog at once. In ACTION_ADD_TEXT mode it starts empty and
 * left/centre-vertical, and on OK it sends message 11 to the activity handler with the gravity in
 * arg1 and the text in obj. In ACTION_SINGLE_TAP mode it is prefilled from the given TextView,
 * writes the text and gravity back on OK, and then tells the edit-component listener. The
 * alignment lives in mHorGravity/mVerGravity and in the buttons' selected flags.
 * setActivityHandler and setEditComponentListener must be called before the user presses OK.
 */
package com.teltario.story;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.teltario.story.storyeditor.OnEditComponentListener;
import com.teltario.story.ui.BlockBaseLayout;

public class EditTextDialog implements View.OnClickListener, DialogInterface.OnClickListener {

    private static final String TAG = EditTextDialog.class.getSimpleName();
    /**
     * Created at the end of initDialog. The text watcher and the click handlers reach it through
     * this field.
     */
    private AlertDialog mAlertDialog;
    private Button mButton1, mButton2, mButton3, mButton4, mButton5, mButton6;
    private EditText mEditText;
    private Activity mActivity;
    private Handler mHandler = null;
    private TextView mTextView;

    /**
     * Current alignment halves; they are written only by setSelectedGravity and combined with |
     * when the dialog is confirmed.
     */
    private int mHorGravity;
    private int mVerGravity;

    private String mAction;
    public static final String ACTION_ADD_TEXT = "action_add_text";
    public static final String ACTION_SINGLE_TAP = "action_single_tap";
    private OnEditComponentListener mEditCompListener;
    Context mContext = null;

    /**
     * The context must be an Activity because it is cast. Actions are compared by reference
     * throughout, so callers pass the ACTION_ constants themselves. textView is kept only in
     * single-tap mode, and it must be non-null there because the initial text and gravity are read
     * from it.
     */
    public EditTextDialog(Context context, String action, TextView textView){
        mActivity = (Activity) context;
        mAction = action;
        mContext = context;
        if(action == ACTION_SINGLE_TAP) {
            mTextView = textView;
        }
        initDialog();
    }

    private void initDialog(){
        View view = mActivity.getLayoutInflater().inflate(R.layout.block_text_dialog, null);

        // The same id array fills the six fields and drives the listener loop, so its order
        // decides which field holds which button.
        int buttonId[] = {R.id.button1, R.id.button2, R.id.button3,
                                R.id.button4, R.id.button5, R.id.button6};
        mButton1 = (Button) view.findViewById(buttonId[0]);
        mButton2 = (Button) view.findViewById(buttonId[1]);
        mButton3 = (Button) view.findViewById(buttonId[2]);
        mButton4 = (Button) view.findViewById(buttonId[3]);
        mButton5 = (Button) view.findViewById(buttonId[4]);
        mButton6 = (Button) view.findViewById(buttonId[5]);
        mEditText = (EditText) view.findViewById(R.id.editText);
        // All six alignment buttons send their clicks to onClick(View).
        for(int id : buttonId){
            View v = view.findViewById(id);
            v.setOnClickListener(EditTextDialog.this);
        }
        // The text is prefilled before the watcher below is attached, so the prefill does not call
        // onTextChanged while mAlertDialog is still null.
        mEditText.setText(getLastText());
        // Places the cursor after the prefilled text.
        mEditText.setSelection(mEditText.getText().length());
        // On the one device model named here, the edit box is given at least two lines.
        if(android.os.Build.MODEL.equals("ASUS_T00E")){
            mEditText.setMinLines(2);
        }

        //if the text is empty, disable Ok button
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() == 0){
                    mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }else{
                    mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {}
            @Override
            public void afterTextChanged(Editable s) {}

        });

        // The starting gravity comes from getLastGravity, and setTextGravity turns it into
        // highlighted buttons and selected flags before the dialog is built.
        int lastGravity = getLastGravity();
        setTextGravity(lastGravity);


        mAlertDialog = new AlertDialog.Builder(mContext)
                .setTitle(mActivity.getString(R.string.text_block_dialog_title))
                .setView(view)
                .setPositiveButton(R.string.okay_action, this)
                .setNegativeButton(R.string.cancel_action, this)
                .show();
        // getLastText is null in add mode, so OK starts disabled until a character is typed. In
        // single-tap mode it returns a string (possibly ""), so OK starts enabled.
        if(getLastText() == null)
            mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * Maps a combined gravity to one highlighted button in each group and stores the pair. For
     * example, RIGHT | CENTER_VERTICAL lights buttons 3 and 5. Any value not listed, including the
     * -1 that getLastGravity gives for an unknown action, falls through to left / centre-vertical.
     */
    private void setTextGravity(int gravity){
        switch(gravity){
            case (Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL):
                mButton2.setBackgroundResource(R.drawable.foto_align_click_02);
                mButton5.setBackgroundResource(R.drawable.foto_align_click_05);
                setSelectedGravity(Gravity.CENTER_HORIZONTAL, Gravity.CENTER_VERTICAL);
                break;
            case (Gravity.RIGHT | Gravity.CENTER_VERTICAL):
                mButton3.setBackgroundResource(R.drawable.foto_align_click_03);
                mButton5.setBackgroundResource(R.drawable.foto_align_click_05);
                setSelectedGravity(Gravity.RIGHT, Gravity.CENTER_VERTICAL);
                break;
            case (Gravity.TOP | Gravity.CENTER_HORIZONTAL):
                mButton2.setBackgroundResource(R.drawable.foto_align_click_02);
                mButton4.setBackgroundResource(R.drawable.foto_align_click_04);
                setSelectedGravity(Gravity.CENTER_HORIZONTAL, Gravity.TOP);
                break;
            case (Gravity.TOP | Gravity.RIGHT):
                mButton3.setBackgroundResource(R.drawable.foto_align_click_03);
                mButton4.setBackgroundResource(R.drawable.foto_align_click_04);
                setSelectedGravity(Gravity.RIGHT, Gravity.TOP);
                break;
            case (Gravity.TOP | Gravity.LEFT):
                mButton1.setBackgroundResource(R.drawable.foto_align_click_01);
                mButton4.setBackgroundResource(R.drawable.foto_align_click_04);
                setSelectedGravity(Gravity.LEFT, Gravity.TOP);
                break;
            case (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL):
                mButton2.setBackgroundResource(R.drawable.foto_align_click_02);
                mButton6.setBackgroundResource(R.drawable.foto_align_click_06);
                setSelectedGravity(Gravity.CENTER_HORIZONTAL, Gravity.BOTTOM);
                break;
            case (Gravity.BOTTOM | Gravity.RIGHT):
                mButton3.setBackgroundResource(R.drawable.foto_align_click_03);
                mButton6.setBackgroundResource(R.drawable.foto_align_click_06);
                setSelectedGravity(Gravity.RIGHT, Gravity.BOTTOM);
                break;
            case (Gravity.BOTTOM | Gravity.LEFT):
                mButton1.setBackgroundResource(R.drawable.foto_align_click_01);
                mButton6.setBackgroundResource(R.drawable.foto_align_click_06);
                setSelectedGravity(Gravity.LEFT, Gravity.BOTTOM);
                break;
            case (Gravity.LEFT | Gravity.CENTER_VERTICAL):
            default:
                mButton1.setBackgroundResource(R.drawable.foto_align_click_01);
                mButton5.setBackgroundResource(R.drawable.foto_align_click_05);
                setSelectedGravity(Gravity.LEFT, Gravity.CENTER_VERTICAL);
        }
    }

    /**
     * Stores the pair and marks one button as selected in each group. Selection in the horizontal
     * group (1–3) and the vertical group (4–6) is what onClick later reads to keep the other axis
     * unchanged.
     */
    private void setSelectedGravity(int hor, int ver){
        mHorGravity = hor;
        mVerGravity = ver;
        switch(hor){
            case (Gravity.LEFT):
                mButton1.setSelected(true);
                mButton2.setSelected(false);
                mButton3.setSelected(false);
                break;
            case (Gravity.CENTER_HORIZONTAL):
                mButton1.setSelected(false);
                mButton2.setSelected(true);
                mButton3.setSelected(false);
                break;
            case (Gravity.RIGHT):
                mButton1.setSelected(false);
                mButton2.setSelected(false);
                mButton3.setSelected(true);
                break;
            default:
                mButton4.setSelected(false);
                mButton5.setSelected(false);
                mButton6.setSelected(false);
        }
        switch(ver){
            case (Gravity.TOP):
                mButton4.setSelected(true);
                mButton5.setSelected(false);
                mButton6.setSelected(false);
                break;
            case (Gravity.CENTER_VERTICAL):
                mButton4.setSelected(false);
                mButton5.setSelected(true);
                mButton6.setSelected(false);
                break;
            case (Gravity.BOTTOM):
                mButton4.setSelected(false);
                mButton5.setSelected(false);
                mButton6.setSelected(true);
                break;
            default:
                mButton4.setSelected(false);
                mButton5.setSelected(false);
                mButton6.setSelected(false);
        }
    }

    /**
     * A horizontal button keeps the current vertical choice by checking which of buttons 4–6 is
     * selected, and a vertical button does the reverse. For example, pressing button 3 while
     * button 5 is selected gives RIGHT | CENTER_VERTICAL. If no button in the other group is
     * selected, only the backgrounds change and the stored gravity stays as it was.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.button1:
                v.setBackgroundResource(R.drawable.foto_align_click_01);
                mButton2.setBackgroundResource(R.drawable.foto_align_normal_02);
                mButton3.setBackgroundResource(R.drawable.foto_align_normal_03);
                if(mButton4.isSelected()){
                    setSelectedGravity(Gravity.LEFT, Gravity.TOP);
                }else if(mButton5.isSelected()){
                    setSelectedGravity(Gravity.LEFT, Gravity.CENTER_VERTICAL);
                }else if(mButton6.isSelected()){
                    setSelectedGravity(Gravity.LEFT, Gravity.BOTTOM);
                }
                break;
            case R.id.button2:
                v.setBackgroundResource(R.drawable.foto_align_click_02);
                mButton1.setBackgroundResource(R.drawable.foto_align_normal_01);
                mButton3.setBackgroundResource(R.drawable.foto_align_normal_03);
                if(mButton4.isSelected()){
                    setSelectedGravity(Gravity.CENTER_HORIZONTAL, Gravity.TOP);
                }else if(mButton5.isSelected()){
                    setSelectedGravity(Gravity.CENTER_HORIZONTAL, Gravity.CENTER_VERTICAL);
                }else if(mButton6.isSelected()){
                    setSelectedGravity(Gravity.CENTER_HORIZONTAL, Gravity.BOTTOM);
                }
                break;
            case R.id.button3:
                v.setBackgroundResource(R.drawable.foto_align_click_03);
                mButton1.setBackgroundResource(R.drawable.foto_align_normal_01);
                mButton2.setBackgroundResource(R.drawable.foto_align_normal_02);
                if(mButton4.isSelected()){
                    setSelectedGravity(Gravity.RIGHT, Gravity.TOP);
                }else if(mButton5.isSelected()){
                    setSelectedGravity(Gravity.RIGHT, Gravity.CENTER_VERTICAL);
                }else if(mButton6.isSelected()){
                    setSelectedGravity(Gravity.RIGHT, Gravity.BOTTOM);
                }
                break;
            case R.id.button4:
                v.setBackgroundResource(R.drawable.foto_align_click_04);
                mButton5.setBackgroundResource(R.drawable.foto_align_normal_05);
                mButton6.setBackgroundResource(R.drawable.foto_align_normal_06);
                if(mButton1.isSelected()){
                    setSelectedGravity(Gravity.LEFT, Gravity.TOP);
                }else if(mButton2.isSelected()){
                    setSelectedGravity(Gravity.CENTER_HORIZONTAL, Gravity.TOP);
                }else if(mButton3.isSelected()){
                    setSelectedGravity(Gravity.RIGHT, Gravity.TOP);
                }
                break;
            case R.id.button5:
                v.setBackgroundResource(R.drawable.foto_align_click_05);
                mButton4.setBackgroundResource(R.drawable.foto_align_normal_04);
                mButton6.setBackgroundResource(R.drawable.foto_align_normal_06);
                if(mButton1.isSelected()){
                    setSelectedGravity(Gravity.LEFT, Gravity.CENTER_VERTICAL);
                }else if(mButton2.isSelected()){
                    setSelectedGravity(Gravity.CENTER_HORIZONTAL, Gravity.CENTER_VERTICAL);
                }else if(mButton3.isSelected()){
                    setSelectedGravity(Gravity.RIGHT, Gravity.CENTER_VERTICAL);
                }
                break;
            case R.id.button6:
                v.setBackgroundResource(R.drawable.foto_align_click_06);
                mButton4.setBackgroundResource(R.drawable.foto_align_normal_04);
                mButton5.setBackgroundResource(R.drawable.foto_align_normal_05);
                if(mButton1.isSelected()){
                    setSelectedGravity(Gravity.LEFT, Gravity.BOTTOM);
                }else if(mButton2.isSelected()){
                    setSelectedGravity(Gravity.CENTER_HORIZONTAL, Gravity.BOTTOM);
                }else if(mButton3.isSelected()){
                    setSelectedGravity(Gravity.RIGHT, Gravity.BOTTOM);
                }
                break;
            // The cancel and ok ids repeat what the dialog's own negative and positive buttons do
            // in onClick(DialogInterface, int).
            case R.id.cancel:
                mAlertDialog.cancel();
                break;
            case R.id.ok:
                // Moves the cursor to just before the last character; the length check keeps the
                // index from becoming -1 when the text is empty.
                if (1 <= mEditText.getEditableText().length()) {
                    mEditText.setSelection(mEditText.getEditableText().length() - 1);
                }
                if(mAction == ACTION_ADD_TEXT){
                    if(mHandler != null){
                        // The message is built 500 ms later, so it carries the text and gravity as
                        // they are when the Runnable runs, not when OK was pressed. Nothing is
                        // sent if no handler was set.
                        mEditText.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // 11: add text block message
                                Message msg = mHandler.obtainMessage(
                                        11,
                                        mHorGravity | mVerGravity, 0,
                                        mEditText.getText().toString());
                                msg.sendToTarget();

                            }
                        }, 500);
                    }
                }else if(mAction == ACTION_SINGLE_TAP){
                    // Applies the result to the tapped text view straight away; only the listener
                    // call is delayed.
                    mTextView.setGravity(mHorGravity | mVerGravity);
                    mTextView.setText(mEditText.getText().toString());
                    // 2: edit complete tag
                    mTextView.setTag(2);
                    if(mEditCompListener != null){
                        mEditText.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // The view three parents above the text view is taken as the
                                // block, and BlockBaseLayout turns its id into the block order
                                // passed to the listener.
                                View view = (View) mTextView.getParent().getParent().getParent();
                                mEditCompListener.onEditTextComponent(
                                        BlockBaseLayout.getBlockOrderFromId(view.getId()),
                                        mEditText.getText().toString(),
                                        mHorGravity | mVerGravity);
                            }
                        }, 500);
                    }

                }
                // Dismissal happens now, before either delayed Runnable runs; those Runnables
                // still read mEditText and mTextView through the fields.
                mAlertDialog.dismiss();
                break;
        }
    }

    /**
     * Returns null for add mode and for any other action, and returns the tapped view's current
     * text in single-tap mode.
     */
    private String getLastText(){
        if(mAction == ACTION_ADD_TEXT){
            return null;
        }else if(mAction == ACTION_SINGLE_TAP){
            return mTextView.getText().toString();
        }
        return null;
    }

    /**
     * Returns -1 for an unknown action; setTextGravity treats that like its default case.
     */
    private int getLastGravity(){
        if(mAction == ACTION_ADD_TEXT){
            return Gravity.LEFT | Gravity.CENTER_VERTICAL;
        }else if(mAction == ACTION_SINGLE_TAP){
            return mTextView.getGravity();
        }
        return -1;
    }

    /**
     * The constructor has already shown the dialog, so this is set afterwards. If it is still null
     * when OK is pressed, the add-text message is skipped.
     */
    public void setActivityHandler(Handler h){
        this.mHandler = h;
    }

    /**
     * Read only when OK is pressed in single-tap mode; if it is null, the text view is updated but
     * no one is notified.
     */
    public void setEditComponentListener(OnEditComponentListener l){
        mEditCompListener = l;
    }

    /**
     * Handles the dialog's own buttons: negative cancels, and positive runs the same steps as the
     * R.id.ok case in onClick(View).
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch(which){
            case AlertDialog.BUTTON_NEGATIVE:
                mAlertDialog.cancel();
                break;
            case AlertDialog.BUTTON_POSITIVE:
                // Same guard as before: with empty text, no cursor move is made that would need
                // index -1.
                if (1 <= mEditText.getEditableText().length()) {
                    mEditText.setSelection(mEditText.getEditableText().length() - 1);
                }
                if(mAction == ACTION_ADD_TEXT){
                    if(mHandler != null){
                        mEditText.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // 11: add text block message
                                Message msg = mHandler.obtainMessage(
                                        11,
                                        mHorGravity | mVerGravity, 0,
                                        mEditText.getText().toString());
                                msg.sendToTarget();

                            }
                        }, 500);
                    }
                }else if(mAction == ACTION_SINGLE_TAP){
                    mTextView.setGravity(mHorGravity | mVerGravity);
                    mTextView.setText(mEditText.getText().toString());
                    // 2: edit complete tag
                    mTextView.setTag(2);
                    if(mEditCompListener != null){
                        mEditText.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                View view = (View) mTextView.getParent().getParent().getParent();
                                mEditCompListener.onEditTextComponent(
                                        BlockBaseLayout.getBlockOrderFromId(view.getId()),
                                        mEditText.getText().toString(),
                                        mHorGravity | mVerGravity);
                            }
                        }, 500);
                    }
                   }
                mAlertDialog.dismiss();
                break;
        }

    }
}
