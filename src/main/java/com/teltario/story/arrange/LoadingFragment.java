package com.teltario.story.arrange;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.teltario.story.R;

/**
 * A loading dialog shown while the arrangement is saved. It cannot be cancelled by the user.
 */
public class LoadingFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.arrange_loading_message));
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }
}
