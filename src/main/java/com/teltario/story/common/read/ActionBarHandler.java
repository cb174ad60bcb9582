/*
 * Applies action-bar changes on the handler's thread, driven by messages sent from other code. The
 * context must be an Activity with an action bar: hide and show toggle the bar. The page message
 * writes a label into the navigation button of the bar's custom view and routes that button's
 * clicks to the listener.
 */
package com.teltario.story.common.read;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.teltario.story.R;

public class ActionBarHandler extends Handler {

    public static final int MSG_HIDE_BARS = 1;
    public static final int MSG_CHANGE_PAGE_INDEX = 2;
    public static final int MSG_SHOW_BARS = 3;
    private Context mContext;
    private OnActionBarChangeListener onActionBarChangeListener;

    public ActionBarHandler(Context context, OnActionBarChangeListener oabc) {
        mContext = context;
        setOnActionBarChangeListener(oabc);
    }

    private void setOnActionBarChangeListener(OnActionBarChangeListener oabc) {
        onActionBarChangeListener = oabc;
    }

    public static interface OnActionBarChangeListener {
        void onClickActionBarIndex();
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case MSG_HIDE_BARS:
                // The context is cast on every message, so a non-Activity context fails here.
                Activity activity = (Activity) mContext;
                activity.getActionBar().hide();
                break;
            case MSG_SHOW_BARS:
                Activity activity2 = (Activity) mContext;
                activity2.getActionBar().show();
                break;
            // arg1 and arg2 fill, in that order, the two placeholders of btn_change_page.
            case MSG_CHANGE_PAGE_INDEX:
                Activity activity1 = (Activity) mContext;
                // The custom view must already be set and contain navigation_btn for this lookup
                // to succeed.
                final Button btn = (Button) activity1.getActionBar().getCustomView().findViewById(R.id.navigation_btn);
                String index = mContext.getResources().getString(R.string.btn_change_page, msg.arg1, msg.arg2);
                btn.setText(index);
                btn.setTextColor(Color.WHITE);
                // Each page message replaces the click listener; with no listener set, clicks do
                // nothing.
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (onActionBarChangeListener != null) {
                            onActionBarChangeListener.onClickActionBarIndex();
                        }
                    }
                });
                break;
        }
    }

}
