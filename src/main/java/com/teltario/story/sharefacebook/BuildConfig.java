package com.teltario.story.sharefacebook;

public class BuildConfig {
    public final static boolean DEBUG = false;
}
