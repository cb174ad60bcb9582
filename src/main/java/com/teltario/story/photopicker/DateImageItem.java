package com.teltario.story.photopicker;

/**
 * ImageItem that also carries the mixdate of its row (date taken, or date added), in ms.
 */
public class DateImageItem extends ImageItem {
    private final long mMixedDate;

    public DateImageItem(long id, int orientation, String bucketId, long mixedDate) {
        super(id, orientation, bucketId);
        mMixedDate = mixedDate;
    }

    public long getMixedDate() {
        return mMixedDate;
    }
}
