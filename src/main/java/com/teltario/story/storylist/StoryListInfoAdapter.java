/*
 * Adapts a fixed array of labels for the story info dialog, and greys out and disables some rows
 * depending on three flags given to the constructor. The constructor matches the labels against
 * string resources once, recording the row positions of the cover, share, photo-limit and backup
 * entries. getView then asks isEnableView for each row to choose the text colour, selection and
 * clickability.
 */
package com.teltario.story.storylist;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teltario.story.R;
import com.teltario.story.ui.StoryListActivity;

public class StoryListInfoAdapter extends ArrayAdapter<String> {

    private static final String TAG = "StoryListInfoAdapter";

    /**
     * Holds the rows of the cover and share labels, in the order they appear in objects.
     */
    private int[] mLabelPosition = new int[2];
    /**
     * Both positions stay 0 when their label is missing from objects.
     */
    private int mLimitPosition;
    private int mBackupPosition;

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * mEnable controls the cover and share rows, mAddEnable controls the photo-limit row, and
     * mBackupEnable decides which of those checks applies at all.
     */
    private boolean mEnable, mAddEnable, mBackupEnable;

    public StoryListInfoAdapter(Context context, int textViewResourceId,
            String[] objects, boolean enable, boolean addEnable, boolean backupEnable) {
        super(context, textViewResourceId, objects);
        mContext = context;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mEnable = enable;
        mAddEnable = addEnable;
        mBackupEnable = backupEnable;
        String label[] = {
            (String) context.getResources().getText(
                    R.string.story_list_activity_info_dialog_cover),
            (String) context.getResources().getText(
                    R.string.story_list_activity_info_dialog_share)
        };
        String mLimitLabel = (String) context.getResources().getText(
                R.string.story_list_activity_info_dialog_photos);
        String backupLabel = (String)context.getResources().getText(
                R.string.story_list_backup);
        // k counts the cover and share matches so far, and tells where in mLabelPosition the next
        // one goes.
        int i, j, k = 0;

        for (i = 0; i < objects.length; i++) {
            for (j = 0; j < label.length; j++) {
                if (objects[i].equals(label[j])) {
                    mLabelPosition[k] = i;
                    k++;
                }
            }
            if (objects[i].equals(mLimitLabel)) {
                mLimitPosition = i;
            }
            if (objects[i].equals(backupLabel)) {
                mBackupPosition = i;
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewRef ref;
        // Only a newly inflated row gets a ViewRef tag; recycled rows reuse the tag they already
        // have.
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.story_list_info_view, null);
            ref = new ViewRef();
            ref.text = (TextView) convertView.findViewById(android.R.id.text1);

            convertView.setTag(ref);
        }
        Object obj = convertView.getTag();
        if (obj != null) {
            ref = (ViewRef) obj;

            TextView text = ref.text;
            String label = getItem(position);
            text.setText(label);

            // Despite its name, this is true when the row is enabled; such rows are black and
            // clickable.
            boolean isDisableItem = isEnableView(position);
            int textSize = mContext
                    .getResources().getDimensionPixelSize(R.dimen.story_list_common_textsize);
            // Fixed sizes replace the dimension resource at density 3, and at density 1.5 with a
            // 360 smallest-width value.
            if (StoryListActivity.sMetrics.density == 3) {
                textSize = 14;
            } else if (StoryListActivity.sMetrics.density == 1.5 && StoryListActivity.sSwDpValue == 360) {
                textSize = 16;
            }
            text.setTextSize(textSize);
            // 0xff7d7d7d is an opaque grey used for disabled rows.
            text.setTextColor(isDisableItem ? Color.BLACK : 0xff7d7d7d);
            convertView.setSelected(!isDisableItem);
            convertView.setClickable(!isDisableItem);
        }
        return convertView;
    }

    /**
     * When backup is enabled, the cover and share rows follow mEnable and the photo-limit row
     * follows mAddEnable. When backup is disabled, only the backup row is affected, and it comes
     * back false. Every other row is enabled.
     */
    private boolean isEnableView(int position) {
        if (mBackupEnable) {
            for (int pos : mLabelPosition) {
                if (pos == position) {
                    return mEnable;
                }
            }
            if (mLimitPosition == position) {
                return mAddEnable;
            }
        } else if (mBackupPosition == position) {
           return mBackupEnable;
        }
        return true;
    }

    public class ViewRef {
        TextView text;
    }
}
