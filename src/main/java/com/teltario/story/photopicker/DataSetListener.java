package com.teltario.story.photopicker;

/**
 * Told when the content of a PhotoSelectedList changes.
 */
public interface DataSetListener {
    public void onDataSetChanged();
}
