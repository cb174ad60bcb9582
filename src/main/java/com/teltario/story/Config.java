/*
 * Holds compile-time debug settings: a logging switch and a log tag.
 */
package com.teltario.story;

/*
 * Debug config
 */
public final class Config {
	public static final boolean DBG = true;
	public static final String DBG_TAG = "AsusStory";
}
