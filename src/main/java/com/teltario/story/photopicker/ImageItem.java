/*
 * Immutable record of one image's media id, orientation and bucket id, used in selection lists and
 * loader results.
 */
package com.teltario.story.photopicker;

public class ImageItem {
    private final long mId;
    private final int mOrientation;
    private final String mBucketId;

    public ImageItem(long id, int orientation, String bucketId) {
        mId = id;
        mOrientation = orientation;
        mBucketId = bucketId;
    }

    public long getId() {
        return mId;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public String getBucketId() {
        return mBucketId;
    }
    
    /**
     * Equality depends only on the id, so items built by different queries match the same image.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ImageItem && mId == ((ImageItem) o).getId()) {
            return true;
        }
        
        return false;
    }
}
