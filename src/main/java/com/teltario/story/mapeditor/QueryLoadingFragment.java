package com.teltario.story.mapeditor;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.os.Bundle;

import java.util.List;

/**
 * Fragment that shows a loading dialog that attach to an activity. Dialog
 * attach to this fragment will not cancellable by user touch events outside
 * this dialog.
 * <p>
 * This fragment will perform address query in background using
 * {@link LocationFinderAsyncTask}. It will register itself as listener to that
 * {@link LocationFinderAsyncTask} to get result of that search. When this
 * fragment received search result, it will callback host activity with query
 * result.
 */
public class QueryLoadingFragment extends DialogFragment implements
        LocationFinderAsyncTask.LocationFinderListener {

    private LocationFinderAsyncTask mLocationFinderAsyncTask;

    private static final String ARGS_QUERY_STRING = "args_query_string";
    private static final boolean DEBUG = false;
    private static final String TAG = "QueryLoadingFragment";
	
    public static QueryLoadingFragment newInstance(String query) {
        QueryLoadingFragment queryLoading = new QueryLoadingFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_QUERY_STRING, query);
        queryLoading.setArguments(args);
        return queryLoading;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is retained so the running task and its listener survive configuration
        // changes. The task is started once per instance, here.
        setRetainInstance(true);
        // The application context is passed so the task and its geocoder do not hold on to the
        // activity.
        mLocationFinderAsyncTask = new LocationFinderAsyncTask(getActivity()
                .getApplicationContext());
        mLocationFinderAsyncTask.addLocationFinderListener(this);
        mLocationFinderAsyncTask.execute(getArguments().getString(
                ARGS_QUERY_STRING));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(android.R.string.search_go));
        /*
         * touching outside of the dialog does not cancel it
         */
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // cancel(false) lets a geocoder call already in progress finish, but the result is then
        // not passed on. The host is still told that the query was cancelled.
        if (mLocationFinderAsyncTask != null
                && !mLocationFinderAsyncTask.isCancelled()) {
            mLocationFinderAsyncTask.cancel(false);
        }

        if (getActivity() instanceof QueryResultCallbacks) {
            QueryResultCallbacks callbacks = (QueryResultCallbacks) getActivity();
            callbacks.onQueryCanceled();
        }
    }

    @Override
    public void onLocationFinderResult(List<Address> params) {
        // The result goes to the host only if it implements QueryResultCallbacks. The dialog is
        // dismissed in either case.
        if (getActivity() instanceof QueryResultCallbacks) {
            QueryResultCallbacks callbacks = (QueryResultCallbacks) getActivity();
            callbacks.onQueryReturned(params);
        }

        // dismiss even if the state has already been saved
        dismissAllowingStateLoss();
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps a retained dialog from being dismissed when its view
        // is destroyed during a configuration change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * A set of callbacks to interact with the host activity.
     */
    public static interface QueryResultCallbacks {

        /**
         * Cancel the query in progress
         */
        public void onQueryCanceled();

        /**
         * Delivers the geocoder result. The list is empty when the lookup failed with an I/O
         * error.
         */
        public void onQueryReturned(List<Address> params);
    }

}
