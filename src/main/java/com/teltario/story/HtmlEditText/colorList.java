/*
 * A public static table of ten opaque RGB colors indexed 0 to 9, plus a private array with one
 * index per color.
 */
package com.teltario.story.HtmlEditText;

import android.graphics.Color;

public class colorList {
    /**
     * Shared and mutable, so writing an element changes it for every reader.
     */
    public static int[] mColors = new int[]{
            Color.rgb(0xec, 0x1b, 0x97), Color.rgb(0xea, 0x12, 0x13),
            Color.rgb(0xfe, 0xa2, 0x31), Color.rgb(0xff, 0xd9, 0x28),
            Color.rgb(0x89, 0xd2, 0x13), Color.rgb(0x05, 0x9b, 0xd5),
            Color.rgb(0x6c, 0x00, 0xff), Color.rgb(0xa0, 0xa0, 0xa0),
            Color.rgb(0x28, 0x28, 0x28), Color.rgb(0x50, 0x42, 0x33)};

    /* One entry per color in mColors */
    private static int[] mImages = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

}
