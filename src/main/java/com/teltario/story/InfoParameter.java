package com.teltario.story;

public class InfoParameter {
    /**
     * Flip type names. INDEX_FLIP_EFFECT follows the total page count index.
     */
    public static final String SOFT_FLIP_TYPE = "soft";
    public static final String HARD_FLIP_TYPE = "hard";

    // INDEX_TOTAL_PAGE_NUMBER is the index for total pages in the story.
    public static final int INDEX_TOTAL_PAGE_NUMBER = 0;
    public static final int INDEX_FLIP_EFFECT = 1;
}
