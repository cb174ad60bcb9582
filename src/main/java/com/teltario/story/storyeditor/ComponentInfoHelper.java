/*
 * Builds the JSON text stored as a component's info: start empty or from an earlier info string,
 * chain setters that write position and text keys, then read the result with getInfo. A null or
 * unparsable earlier string starts from an empty object and loses its contents.
 */
package com.teltario.story.storyeditor;

import org.json.JSONException;
import org.json.JSONObject;

public class ComponentInfoHelper {

    /**
     * ComponentInfoWrapper reads values back under these names, so renaming a key leaves values
     * written under the old name unreadable.
     */
    public static final String NAME_POSX = "posX";
    public static final String NAME_POSY = "posY";
    public static final String NAME_TEXT = "text";
    public static final String NAME_TEXT_GRAVITY = "textGravity";

    private final JSONObject mJson;

    public ComponentInfoHelper() {
        mJson = new JSONObject();
    }

    public ComponentInfoHelper(String oldInfo) {
        if (oldInfo == null)  mJson = new JSONObject();
        else {
            JSONObject json = null;
            try {
                json = new JSONObject(oldInfo);
            } catch (JSONException e) {
                json = new JSONObject();
            }
            mJson = json;
        }
    }

    public ComponentInfoHelper setPosX(int posX) {
        // Setters return this so calls chain; a failed put is ignored and leaves the key
        // unchanged.
        try { mJson.put(NAME_POSX, posX); } catch (JSONException e) { }
        return this;
    }

    public ComponentInfoHelper setPosY(int posY) {
        try { mJson.put(NAME_POSY, posY); } catch (JSONException e) { }
        return this;
    }

    public ComponentInfoHelper setPos(int posX, int posY) {
        this.setPosX(posX);
        this.setPosY(posY);
        return this;
    }

    public ComponentInfoHelper setText(String text, int textGravity) {
        try{
            // A null text removes the text key, as JSONObject.put does with null values, while the
            // gravity is still written.
            mJson.put(NAME_TEXT, text);
            mJson.put(NAME_TEXT_GRAVITY, textGravity);
        } catch (JSONException e) {
        }
        return this;
    }

    public String getInfo() {
        return this.toString();
    }

    @Override
    public String toString() {
        return mJson.toString();
    }

}
