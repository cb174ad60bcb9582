/*
 * Writes and reads a small JSON record of the screen width and height for a story. StoryInfoHelper
 * puts the two values under the keys screenW and screenH and serializes them through toString or
 * getInfo. StoryInfoWrapper parses a StoryModel's info string back and returns each value, or -1
 * when it is absent. The setters return the helper so calls can be chained.
 */
package com.teltario.story.storyeditor;

import android.graphics.Point;

import com.teltario.story.provider.StoryListManager;

import org.json.JSONException;
import org.json.JSONObject;

public class StoryInfoHelper {
    public static final String NAME_SCREEN_W = "screenW";
    public static final String NAME_SCREEN_H = "screenH";

    final private JSONObject mJson = new JSONObject();

    public StoryInfoHelper() {
    }

    public StoryInfoHelper(int screenWidth, int screenHeight) {
        this();
        setScreenSize(screenWidth, screenHeight);
    }

    public StoryInfoHelper setScreenWidth(int screenWidth) {
        try {
            // The key is a non-null constant, so the declared JSONException is simply swallowed.
            mJson.put(NAME_SCREEN_W, screenWidth);
        } catch (JSONException e) {
        }
        return this;
    }

    public StoryInfoHelper setScreenHeight(int screenHeight) {
        try {
            mJson.put(NAME_SCREEN_H, screenHeight);
        } catch (JSONException e) {
        }
        return this;
    }

    public StoryInfoHelper setScreenSize(int screenWidth, int screenHeight) {
        setScreenWidth(screenWidth);
        setScreenHeight(screenHeight);
        return this;
    }

    public String getInfo() {
        return this.toString();
    }

    @Override
    public String toString() {
        // Produces for example {"screenW":1080,"screenH":1920}; a helper with nothing set gives
        // {}.
        return mJson.toString();
    }

    static public final class StoryInfoWrapper {
        private JSONObject mJson = null;

        private StoryInfoWrapper() {
        }

        public StoryInfoWrapper(StoryListManager.StoryModel storyModel) {
            String info = storyModel.getInfo();
            try {
                // Any parse failure, including exceptions other than JSONException, leaves an
                // empty object, so both getters then return -1.
                mJson = new JSONObject(info);
            } catch (JSONException e) {
                mJson = new JSONObject();
            } catch (Exception e) {
                mJson = new JSONObject();
            }
        }

        public int getScreenWidth() {
            int val = -1;
            try {
                // -1 stays the result when the key is missing or its value cannot be read as an
                // int.
                val = mJson.getInt(NAME_SCREEN_W);
            } catch (JSONException e) {
            }
            return val;
        }

        public int getScreenHeight() {
            int val = -1;
            try {
                val = mJson.getInt(NAME_SCREEN_H);
            } catch (JSONException e) {
            }
            return val;
        }

        public android.graphics.Point getScreenSize() {
            // A missing value carries through as -1, so info holding only a width of 1080 gives
            // Point(1080, -1).
            return new Point(getScreenWidth(), getScreenHeight());
        }
    }
}
