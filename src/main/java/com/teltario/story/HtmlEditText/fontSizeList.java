/*
 * Builds a static seven-step pixel scale from a default EditText's text size and converts between
 * pixel sizes and HTML font sizes 1 to 7. The constructor must run before the static converters;
 * until it does, every entry is 0 and any positive size converts to 7.
 */
package com.teltario.story.HtmlEditText;

import android.content.Context;
import android.widget.EditText;

public class fontSizeList {
    public static int[] mFontSize = new int[7];
    private EditText mEditText;

    public fontSizeList(Context mActivity) {
        mEditText = new EditText(mActivity);

        mFontSize[0] = (int) (mEditText.getTextSize() * 0.6);
        mFontSize[1] = (int) (mEditText.getTextSize() * 0.8);
        mFontSize[2] = (int) (mEditText.getTextSize());
        mFontSize[3] = (int) (mEditText.getTextSize() * 1.4);
        mFontSize[4] = (int) (mEditText.getTextSize() * 1.7);
        mFontSize[5] = (int) (mEditText.getTextSize() * 2);
        mFontSize[6] = (int) (mEditText.getTextSize() * 2.4);
    }

    /**
     * Returns the position (counting from 1) of the first step at or above size, or 7 above the
     * sixth step. With a default size of 40 the steps are 24, 32, 40, 56, 68, 80, 96, so 50 gives
     * 4 and 100 gives 7.
     */
    public static int covertToHtmlSize(int size) {
        int htmlSize = 3;

        if (size > mFontSize[0] && size <= mFontSize[1]) {
            htmlSize = 2;
        } else if (size > mFontSize[1] && size <= mFontSize[2]) {
            htmlSize = 3;
        } else if (size > mFontSize[2] && size <= mFontSize[3]) {
            htmlSize = 4;
        } else if (size > mFontSize[3] && size <= mFontSize[4]) {
            htmlSize = 5;
        } else if (size > mFontSize[4] && size <= mFontSize[5]) {
            htmlSize = 6;
        } else if (size > mFontSize[5]) {
            htmlSize = 7;
        } else if (size <= mFontSize[0]) {
            htmlSize = 1;
        }

        return htmlSize;
    }

    /**
     * Accepts only 1 to 7; any other value indexes outside the seven-entry array and throws.
     */
    public static int covertToAbsoluteSize(int htmlSize) {
        return mFontSize[htmlSize - 1];
    }

}
