package com.teltario.story.mapeditor;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.teltario.story.ui.BaiduMapEditorActivity;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionInfo;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;

import java.util.List;

/**
 * Fragment that shows a loading dialog while a Baidu suggestion search runs, and
 * calls the host activity back with the suggestions. The Baidu twin of
 * {@link QueryLoadingFragment}: the dialog is not cancelled by touches outside it.
 */
public class BaiduQueryLoadingFragment extends DialogFragment {

    private static final String ARGS_QUERY_STRING = "args_query_string";

    private MKSearch mSearch;
    private boolean mCanceled = false;

    public static BaiduQueryLoadingFragment newInstance(String query) {
        BaiduQueryLoadingFragment queryLoading = new BaiduQueryLoadingFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_QUERY_STRING, query);
        queryLoading.setArguments(args);
        return queryLoading;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so that the running search survives configuration changes. It is started once,
        // here.
        setRetainInstance(true);
        mSearch = new MKSearch();
        mSearch.init(((BaiduMapEditorActivity) getActivity()).getBaiduMapManager(), new MKSearchListener() {

            @Override
            public void onGetSuggestionResult(MKSuggestionResult res, int error) {
                onSuggestionResult(error == 0 && res != null ? res.getAllSuggestion() : null);
            }

            @Override
            public void onGetPoiResult(MKPoiResult result, int type, int error) {
            }

            @Override
            public void onGetTransitRouteResult(MKTransitRouteResult result, int error) {
            }

            @Override
            public void onGetShareUrlResult(MKShareUrlResult result, int type, int error) {
            }

            @Override
            public void onGetPoiDetailSearchResult(int type, int error) {
            }

            @Override
            public void onGetWalkingRouteResult(MKWalkingRouteResult result, int error) {
            }

            @Override
            public void onGetDrivingRouteResult(MKDrivingRouteResult result, int error) {
            }

            @Override
            public void onGetBusDetailResult(MKBusLineResult result, int error) {
            }

            @Override
            public void onGetAddrResult(MKAddrInfo result, int error) {
            }
        });
        mSearch.suggestionSearch(getArguments().getString(ARGS_QUERY_STRING), "");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(android.R.string.search_go));
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A result arriving after the cancel is not passed on.
        mCanceled = true;
        if (getActivity() instanceof BaiduQueryResultCallbacks) {
            ((BaiduQueryResultCallbacks) getActivity()).onQueryCanceled();
        }
    }

    /** A null list means the search failed or found nothing. */
    private void onSuggestionResult(List<MKSuggestionInfo> result) {
        if (mCanceled) {
            return;
        }
        if (getActivity() instanceof BaiduQueryResultCallbacks) {
            ((BaiduQueryResultCallbacks) getActivity()).onQueryReturned(result);
        }
        // dismiss even if the state has already been saved
        dismissAllowingStateLoss();
    }

    @Override
    public void onDestroyView() {
        // Keeps a retained dialog from being dismissed when its view is destroyed during a
        // configuration change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * A set of callbacks to interact with the host activity.
     */
    public static interface BaiduQueryResultCallbacks {

        /** The query in progress was cancelled. */
        public void onQueryCanceled();

        /** Delivers the suggestions, or null when there are none. */
        public void onQueryReturned(List<MKSuggestionInfo> result);
    }

}
