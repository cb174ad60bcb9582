/*
 * Item side of the group link, storing its holding group.
 */
package com.teltario.story.arrange;

public interface IGroupItem {
	void setGroup(IGroup<? extends IGroupItem> group);
	IGroup<? extends IGroupItem> getGroup();
}
