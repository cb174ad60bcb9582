/*
 * Callbacks for editing the component at an address id: its geometry and rotation, its text, or
 * its image scale and offset.
 */
package com.teltario.story.storyeditor;

import java.util.concurrent.Future;

public interface OnEditComponentListener{
    Future<?> onEditComponentSize(int addressId, int postionX, int postionY, int width, int height, int rotate);
    void onEditTextComponent(int addressId, String text, int orientation);
    void onEditImageComponent(int addressId, float scaleRatio, float imgPosX, float imgPosY);
}
