package com.teltario.story.photopicker;

import android.view.View;
import android.widget.AdapterView;

/**
 * Implemented by the host of a FolderListFragment, which is told when a folder is tapped.
 */
public interface FolderListCallbacks {
    public void onFolderListItemClicked(AdapterView<?> parent, View view, int position, long id);
}
