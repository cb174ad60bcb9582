/*
 * Result codes, with -1 for success and 0 for error.
 */
package com.teltario.story.util;

/**
 * Basic constants.
 */
public class Constants {
    public static final int RESULT_OK = -1;
    public static final int RESULT_ERR = 0;
}
