/*
 * Reads the position and text fields that ComponentInfoHelper writes into a component's info JSON.
 * The text is parsed once in the constructor, and any failure leaves an empty object. A missing or
 * unreadable key makes its getter return a default: 0 for numbers, an empty string for text.
 */
package com.teltario.story.storyeditor;

import android.graphics.Point;

import com.teltario.story.provider.StoryContentManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ComponentInfoWrapper {
    private JSONObject mJson = null;

    @SuppressWarnings("unused")
    private ComponentInfoWrapper(){}

    /**
     * The second catch turns any failure other than JSONException into an empty object as well.
     */
    public ComponentInfoWrapper(String infoText) {
        try {
            mJson = new JSONObject(infoText);
        } catch (JSONException e) {
            mJson = new JSONObject();
        } catch (Exception e) {
            mJson = new JSONObject();
        }
    }

    public ComponentInfoWrapper(StoryContentManager.ComponentModel comp) {
        this(comp.getInfo());
    }

    public int getPosX() {
        int ret = 0;
        try {
            ret = mJson.getInt(ComponentInfoHelper.NAME_POSX);
        } catch (JSONException e) { }
        return ret;
    }

    public int getPosY() {
        int ret = 0;
        try{
            ret = mJson.getInt(ComponentInfoHelper.NAME_POSY);
        } catch (JSONException e) { }
        return ret;
    }

    public Point getPosition() {
        return new Point(getPosX(), getPosY());
    }

    public String getTextString() {
        String ret = "";
        try{
            ret = mJson.getString(ComponentInfoHelper.NAME_TEXT);
        } catch (JSONException e) { }
        return ret;
    }

    public int getTextGravity() {
        int ret = 0;
        try{
            ret = mJson.getInt(ComponentInfoHelper.NAME_TEXT_GRAVITY);
        } catch (JSONException e) { }
        return ret;
    }
}
