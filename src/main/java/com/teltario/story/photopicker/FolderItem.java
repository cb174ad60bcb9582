/*
 * Holds one folder row: the id, name and image count are fixed when the loader builds it, while
 * the selected count and the cover can be changed afterwards.
 */
package com.teltario.story.photopicker;

/**
 * One folder (MediaStore bucket) of the folder list: its name, image count, cover and how many of
 * its images are selected.
 */
public class FolderItem {
    private final String mBucketId;
    private final String mBucketDisplayName;
    /**
     * Number of images in the bucket when it was loaded; never changed later.
     */
    private final int mImageCount;
    /**
     * Zero until setSelectedCount is called; the constructor does not set it.
     */
    private int mSelectedCount;
    /**
     * The cover image's _id and orientation, taken by FolderItemLoader from the bucket's newest
     * row.
     */
    private long mCoverId;
    private int mCoverOrientation;

    public FolderItem(String bucketId, String bucketDisplayName, int imageCount, long coverId,
            int coverOrientation) {
        mBucketId = bucketId;
        mBucketDisplayName = bucketDisplayName;
        mImageCount = imageCount;
        mCoverId = coverId;
        mCoverOrientation = coverOrientation;
    }

    public String getBucketId() {
        return mBucketId;
    }

    public String getBucketDisplayName() {
        return mBucketDisplayName;
    }

    public int getImageCount() {
        return mImageCount;
    }

    public int getSelectedCount() {
        return mSelectedCount;
    }

    public void setSelectedCount(int selectedCount) {
        mSelectedCount = selectedCount;
    }

    public long getCoverId() {
        return mCoverId;
    }

    public void setCoverId(long coverId) {
        mCoverId = coverId;
    }

    public int getCoverOrientation() {
        return mCoverOrientation;
    }

    public void setCoverOrientation(int coverOrientation) {
        mCoverOrientation = coverOrientation;
    }
}
