/*
 * Shows album names as radio buttons and records which row is checked. getView builds a new row on
 * each call, stores its button by position and attaches a listener that unchecks the previously
 * selected row's button, so one row stays checked. getSelectedId reports that row.
 */
package com.teltario.story.sharefacebook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.teltario.story.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FacebookAlbumListAdapter extends BaseAdapter {

	Context context;
	ArrayList<String> list;
	private int selectedId = -1;
	/**
	 * Holds the button last built for each position; the listener uses it to reach the previously
	 * selected row.
	 */
	private Map<Integer, RadioButton> radio_map = new HashMap<Integer, RadioButton>();

	private LayoutInflater mInflater;


	FacebookAlbumListAdapter(Context _context, ArrayList<String> _list) {
		this.context = _context;
		this.list = _list;

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {

		return list.size();
	}

	@Override
	public Object getItem(int position) {

		return list.get(position);
	}

	/** The position of the checked row, or -1. */
	int getSelectedId() {
		return selectedId;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(int position, View convertView,
			ViewGroup parent) {
		View itemView = mInflater.inflate(R.layout.asus_facebook_album_list_listview, null);

		RadioButton rbtn = (RadioButton) itemView.findViewById(android.R.id.text1);
		rbtn.setText(list.get(position));
		// The button's id becomes its position, and the listener reads it back as the selection.
		rbtn.setId(position);
		radio_map.put(position, rbtn);
		rbtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// keep a single selection across the list
				if(isChecked){
					if (selectedId != -1 && selectedId != buttonView.getId()) {
						RadioButton radioButton = radio_map.get(selectedId);
						radioButton.setChecked(false);
					}
				}
				// Example: with row 0 checked, checking row 2 unchecks row 0's button, whose own
				// callback sets selectedId to 0; this line in row 2's callback then sets it to 2.
				selectedId = buttonView.getId();

			}
		});
		// Restores the check when the selected row is built again.
		if (selectedId == position) {
			rbtn.setChecked(true);
		}

		return itemView;
	}
}
