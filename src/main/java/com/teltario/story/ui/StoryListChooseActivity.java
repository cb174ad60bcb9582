/*
 * Shows a small untitled list of story creation choices from a string array and returns the tapped
 * choice to the caller. The second entry is replaced with a formatted string naming the
 * application as returned by StoryListActivity.getApplicationName. Tapping the first or second row
 * finishes with RESULT_OK and the row position as an extra, and any other row finishes without
 * setting a result.
 */
package com.teltario.story.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.teltario.story.R;

public class StoryListChooseActivity extends Activity implements AdapterView.OnItemClickListener {

    public static final String EXTRA_ITEM_CLICK_POSITION = "extra_item_position";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(android.R.layout.list_content);

        String[] arrayCreate = getResources().getStringArray(R.array.story_list_create);
        // The array needs at least two entries, since index 1 is overwritten.
        arrayCreate[1] = String.format(getString(R.string.story_list_activity_menu_import_story),
                StoryListActivity.getApplicationName(this, getPackageManager()));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.story_list_simple_item,
                arrayCreate);

        ListView listView = (ListView) findViewById(android.R.id.list);
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // The list width comes from a dimension resource, so the popup keeps a fixed width.
        params.width = getResources().getDimensionPixelSize(R.dimen.story_list_create_popup_width);
        listView.setLayoutParams(params);

        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long duration) {
        switch (position) {
            case 0:
            case 1:
                Intent data = new Intent();
                data.putExtra(EXTRA_ITEM_CLICK_POSITION, position);
                setResult(Activity.RESULT_OK, data);
                finish();
                break;
            // Other rows finish without setting a result, so the caller sees the default
            // RESULT_CANCELED.
            default:
                finish();
                break;
        }
    }
}
