/*
 * Inflates the grid layout for the folder list; FolderListFragment then finds android.R.id.list in
 * it and attaches the adapter and item listeners.
 */
package com.teltario.story.photopicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.story.R;

public class FolderListGridViewFragment extends FolderListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.photo_picker_folder_list_grid, container, false);
    }

}
