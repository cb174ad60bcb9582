/*
 * Implementing views report an id for a parent view and accept a block event listener; IMG, TXT
 * and MAP are 1, 2 and 3.
 */
package com.teltario.story;

import android.view.View;

import com.teltario.story.storyeditor.BlockBaseManager;

public interface IDraggableView {
    public static final int IMG = 1;
    public static final int TXT = 2;
    public static final int MAP = 3;
    public int getParentId(final View parent);
    public void setBlockEventListener(final BlockBaseManager.BlockEventListener listener);
}
