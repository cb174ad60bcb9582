package com.teltario.story.mapeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teltario.story.R;
import com.baidu.mapapi.search.MKSuggestionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that display query result. This dialog will display on top of an
 * activity. It displays the address text and listen for user click to add that
 * address to the activity.
 */
public class BaiduQueryResultFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Rows shown by the dialog. The `which` index in onClick is looked up in this same list, so
     * its order must match the adapter's rows.
     */
    private List<MKSuggestionInfo> mData;

    private static final String ARGS_DATA = "args_data";

    /**
     * Data structure to hold reference to {@link AddressClickedCallbacks} after
     * onAttach() and before onDetach().
     */
    private AddressClickedCallbacks mAddressClickedCallbacks;
    private static final boolean DEBUG = false;
    private static final String TAG = "QueryResultFragment";

    /**
     * The list is kept by reference in a field. newInstance also writes a copy to the fragment's
     * arguments, from which a fragment recreated by the system gets it back.
     */
    public BaiduQueryResultFragment(List<MKSuggestionInfo> resData) {
        mData = resData;
    }

    public BaiduQueryResultFragment() {
    }
    
    /**
     * Create an instance of {@link BaiduQueryResultFragment} with the
     * suggestion list being set.
     * 
     * @param resData Suggestion list from a search query.
     * @return A instance of {@link BaiduQueryResultFragment}.
     */
    public static BaiduQueryResultFragment newInstance(List<MKSuggestionInfo> resData) {
        ArrayList<ParcelableMKSuggestionInfo> data = new ArrayList<ParcelableMKSuggestionInfo>();
        for (MKSuggestionInfo info : resData) {
            data.add(new ParcelableMKSuggestionInfo(info));
        }
        BaiduQueryResultFragment result = new BaiduQueryResultFragment(resData);
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARGS_DATA, data);
        result.setArguments(args);
        return result;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Clicks go to the host activity only if it implements AddressClickedCallbacks. Otherwise
        // they are ignored.
        if (getActivity() instanceof AddressClickedCallbacks) {
            mAddressClickedCallbacks = (AddressClickedCallbacks) getActivity();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a detached fragment never calls into an activity it is no longer
        // attached to.
        mAddressClickedCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mData == null) {
            mData = new ArrayList<MKSuggestionInfo>(getArguments().<ParcelableMKSuggestionInfo>getParcelableArrayList(ARGS_DATA));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.map_editor_dialog_title_did_you_mean);
        // The custom adapter builds the rows from mData, and this fragment is the row click
        // listener.
        builder.setAdapter(new MyArrayAdapter(getActivity(),
                R.layout.map_editor_query_fragment_list_item, mData), this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A click made while no callback host is attached is dropped.
        if (mAddressClickedCallbacks != null) {
            mAddressClickedCallbacks.onAddressClicked(mData.get(which));
        }
    }

    /**
     * Callbacks to inform user gor particular address is clicked.
     * <p>
     * Host activity must implement this interface to get call from
     * BaiduQueryResultFragment.
     */
    public static interface AddressClickedCallbacks {

        /**
         * The given list object in the host activity is clicked.
         * 
         * @param address The {@link MKSuggestionInfo} that was clicked.
         */
        public void onAddressClicked(MKSuggestionInfo address);
    }

    private static class MyArrayAdapter extends ArrayAdapter<MKSuggestionInfo> {

        public MyArrayAdapter(Context context, int textViewResourceId,
                List<MKSuggestionInfo> data) {
            super(context, textViewResourceId, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row view is reused. A new one is inflated only when convertView is null.
            if (v == null) {
                v = ((LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.map_editor_query_fragment_list_item, parent,
                        false);
            }

            TextView text = (TextView) v.findViewById(android.R.id.text1);
            // Row text is city, district and key joined by single spaces. A null field appears as
            // the text "null" because of string concatenation.
            String resultString = ""+getItem(position).city+" "+getItem(position).district+" "+getItem(position).key;
            text.setText(resultString);
            text.setTextColor(Color.WHITE);
            return v;
        }
    }
}
