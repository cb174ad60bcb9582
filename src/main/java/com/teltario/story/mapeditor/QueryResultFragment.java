package com.teltario.story.mapeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teltario.story.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that display query result. This dialog will display on top of an
 * activity. It displays the address text and listen for user click to add that
 * address to the activity.
 */
public class QueryResultFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Read from the arguments bundle in onCreate, so it is restored when the fragment is
     * recreated.
     */
    private List<Address> mData;

    private static final String ARGS_DATA = "args_data";

    /**
     * Data structure to hold reference to {@link AddressClickedCallbacks} after
     * onAttach() and before onDetach().
     */
    private AddressClickedCallbacks mAddressClickedCallbacks;
    private static final boolean DEBUG = false;
    private static final String TAG = "QueryResultFragment";

    /**
     * Create an instance of {@link QueryResultFragment} with the address list
     * being set.
     * 
     * @param addressList Address list from a search query.
     * @return A instance of {@link QueryResultFragment}.
     * @see {@link android.location.Geocoder#getFromLocationName(String, int)}
     */
    public static QueryResultFragment newInstance(List<Address> addressList) {
        // The addresses are copied into an ArrayList, as putParcelableArrayList requires. Later
        // additions to or removals from the caller's list do not reach the fragment.
        ArrayList<Address> data = new ArrayList<Address>();
        data.addAll(addressList);
        QueryResultFragment result = new QueryResultFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARGS_DATA, data);
        result.setArguments(args);
        return result;
    }

    @Override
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
        // Runs before onCreateDialog, which needs mData to build the adapter.
        mData = getArguments().getParcelableArrayList(ARGS_DATA); 
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.map_editor_dialog_title_did_you_mean);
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
     * QueryResultFragment.
     */
    public static interface AddressClickedCallbacks {

        /**
         * The given list object in the host activity is clicked.
         * 
         * @param address The {@link Address} that was clicked.
         */
        public void onAddressClicked(Address address);
    }

    private static class MyArrayAdapter extends ArrayAdapter<Address> {

        public MyArrayAdapter(Context context, int textViewResourceId,
                List<Address> data) {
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
            String resultString = "";
            for (int i = 0; i <= getItem(position).getMaxAddressLineIndex(); i++) {
                resultString += (i == 0 ? "" : " ")
                        + getItem(position).getAddressLine(i);
            }
            text.setText(resultString);
            text.setTextColor(Color.WHITE);
            return v;
        }
    }
}
