package com.teltario.story.photopicker;

import android.content.Context;

/**
 * Loads every image of one bucket, or of all buckets for ALL_FOLDER_ID_STRING: a select-all load
 * that excludes nothing.
 */
public class FolderDeselectAllLoader extends FolderSelectAllLoader {

    public FolderDeselectAllLoader(Context context, String bucketId) {
        super(context, bucketId, new PhotoSelectedArrayList<ImageItem>(PhotoSelectedArrayList.UNLIMITED));
    }
}
