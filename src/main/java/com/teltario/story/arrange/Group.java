package com.teltario.story.arrange;

import java.util.ArrayList;

/**
 * 
 * Group is a subclass of ArrayList and has a name.
 * it will maintain the relationship between itself and its element 
 *
 */
public class Group<E extends IGroupItem> extends ArrayList<E> implements IGroup<E> {
	private static final long serialVersionUID = 6464112929241452861L;
	private String mGroupName;

	@Override
	public String getGroupName() {
		return mGroupName;
	}
	
	@Override
	public void setGroupName(String groupName) {
		mGroupName = groupName;
	}

	@Override
	public boolean add(E object) {
		// The item is linked to this group before it is stored. PageGroupItem.setGroup throws if
		// the item already has a group, so the list is left unchanged in that case.
		object.setGroup(this);
		return super.add(object);
	}
	
	@Override
	public void add(int index, E object) {
		object.setGroup(this);
		super.add(index, object);
	}
	
	@Override
	public E remove(int index) {
		E object =  super.remove(index);
		// The back-link is cleared only after removal succeeds, so a bad index leaves the item's
		// group untouched.
		object.setGroup(null);
		return object;
	}
	
	@Override
	public boolean remove(Object object) {
		if (object instanceof IGroupItem) {
			((IGroupItem)object).setGroup(null);
		}
		return super.remove(object);
	}
}
