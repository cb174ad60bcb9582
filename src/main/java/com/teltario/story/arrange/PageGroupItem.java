/*
 * Arrange item holding an optional image item, its component model and a template number. It
 * records the single group holding it, which Group's add and remove set and clear.
 */
package com.teltario.story.arrange;

import com.teltario.story.photopicker.ImageItem;
import com.teltario.story.provider.StoryContentManager;

/**
 * 
 * PageGroupItem is the class of Arrange Item which contains useful data
 * 
 *
 */
public class PageGroupItem implements IGroupItem {
	private IGroup<? extends IGroupItem> mGroup;
	
	private final ImageItem mItem;
	private final StoryContentManager.ComponentModel mComponentModel;
	private final int mTemplateNumber;
	
	public PageGroupItem(ImageItem item, StoryContentManager.ComponentModel componentModel, int templateNumber) {
		mItem = item;
		mComponentModel = componentModel;
		mTemplateNumber = templateNumber;
	}
	
	public int getTemplateNumber() {
		return mTemplateNumber;
	}
	
	public long getImageId() {
		// -1 here, and orientation 0 below, stand for an item without an image.
		return (mItem == null) ? -1 : mItem.getId();
	}
	
	public int getImageOrientation() {
		return (mItem == null) ? 0 : mItem.getOrientation();
	}
	
	public StoryContentManager.ComponentModel getComponentModel() {
		return mComponentModel;
	}
	
	public boolean isFirstItem() {
		// Both position checks need the item to be in a group and find it through the group's
		// indexOf.
		return mGroup.indexOf(this) == 0;
	}
	
	public boolean isLastItem() {
		return mGroup.indexOf(this) == mGroup.size()-1;
	}

	@Override
	public void setGroup(IGroup<? extends IGroupItem> group) {
		// Setting a group while one is already set throws, so an item must be removed from its
		// group before being added to another; null is always accepted.
		if (mGroup != null && group != null) {
			throw new IllegalStateException("Item can not in two groups at the same time!");
		} 
		mGroup = group;
	}

	@Override
	public IGroup<? extends IGroupItem> getGroup() {
		return mGroup;
	}
}
