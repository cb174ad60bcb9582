/*
 * Provides the rows of the sort-order spinner, each an icon next to a label. Closed and drop-down
 * rows share the same layout, because getDropDownView hands off to getView. Position 0 gets the
 * sort-by-time icon and every other position gets the sort-by-name icon, so the label array must
 * list the time option first.
 */
package com.teltario.story.storylist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.story.R;

public class StoryListSpinnerAdapter extends ArrayAdapter<String> {

    private static final String TAG = "StoryListInfoAdapter";
    private LayoutInflater mInflater;

    public StoryListSpinnerAdapter(Context context, int textViewResourceId, String[] objects) {
        super(context, textViewResourceId, objects);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Makes the open drop-down rows use the same icon-and-text layout as the closed spinner.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewRef ref;
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.story_list_spinner_view, null);
            ref = new ViewRef();
            ref.image = (ImageView) convertView.findViewById(R.id.icon);
            ref.text = (TextView) convertView.findViewById(R.id.text);

            convertView.setTag(ref);
        }
        Object obj = convertView.getTag();
        if (obj != null) {
            ref = (ViewRef) obj;

            ImageView image = ref.image;
            TextView text = ref.text;
            String label = null;

            // The icon depends only on position, not on the label text, so reordering the labels
            // would pair them with the wrong icons.
            if (position == 0) {
                image.setImageResource(R.drawable.story_list_sort_by_time_normal);
            } else {
                // Sort by title.
                image.setImageResource(R.drawable.story_list_sort_by_name_normal);
            }
            label = getItem(position);
            text.setText(label);
        }
        return convertView;
    }

    /**
     * Caches the icon and text views on each row through its tag, so recycled rows skip
     * findViewById.
     */
    public class ViewRef {
        ImageView image;
        TextView text;
    }
}
