package com.teltario.story.storyeditor;

/**
 * Gives callers the BlkDesc of a block order without exposing the fields of the implementing class.
 */
public interface BlkDescGetter {
    /**
     * Returns the descriptor of the block at the given order.
     */
    BlockBaseManager.BlkDesc getBlkDesc(int order);
}
