/*
 * Presents a list of groups as one flat list of items, so a flat index maps to a group and to a
 * position inside it by summing the sizes of earlier groups. Reads and inserts walk the groups in
 * order this way. Registered listeners are told when the number of groups changes: on addGroup,
 * removeGroup, clear, splitGroup and when remove(int) leaves groups empty. Item inserts notify
 * nobody. The List methods that would need a search, an iterator or a bulk change throw
 * UnsupportedOperationException.
 */
package com.teltario.story.arrange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * 
 * GroupSet is a subclass of List, it contains some group object of class Group.
 * each group have some elements.
 *
 */
public class GroupSet<E extends IGroupItem> implements List<E> {

    /**
     * BEFORE inserts at the item's own flat position; AFTER inserts one slot later inside the same
     * group.
     */
    public enum Position {
        BEFORE,
        AFTER
    }

	private List<GroupSizeChangedListener> mGroupSizeChangedListenerList;

	private List<IGroup<E>> mGroupList;

	public GroupSet() {
		mGroupSizeChangedListenerList = new ArrayList<>();
		mGroupList = new ArrayList<>();
	}

	public void addOnGroupSetSizeChagedListener(GroupSizeChangedListener listener) {
		// Duplicates are skipped by equals, so each listener is called at most once per change.
		if (!mGroupSizeChangedListenerList.contains(listener)) {
			mGroupSizeChangedListenerList.add(listener);
		}
	}

	public void removeOnGroupSetSizeChagedListener(GroupSizeChangedListener listener) {
		mGroupSizeChangedListenerList.remove(listener);
	}

	private void notifyGroupSetSizeChanged() {
		for (GroupSizeChangedListener listener : mGroupSizeChangedListenerList) {
			listener.onGroupSetSizeChaged(this);
		}
	}

	public void addGroup(IGroup<E> group) {
		mGroupList.add(group);
		notifyGroupSetSizeChanged();
	}
	
	public void removeGroup(IGroup<E> group) {
		mGroupList.remove(group);
		notifyGroupSetSizeChanged();
	}
	

	/**
	 * This is the live backing list, so changes made through it notify no listener.
	 */
	public List<IGroup<E>> getGroupList() {
		return mGroupList;
	}
	
	private void removeEmptyGroup() {
		boolean sizeChanged = false;
		// Walks backwards so removing an index does not shift groups that have not been checked
		// yet; listeners get one call however many groups went.
		for (int i=mGroupList.size()-1; i>=0; i--) {
			if(mGroupList.get(i).size() == 0) {
				mGroupList.remove(i);
				sizeChanged = true;
			}
		}
		if (sizeChanged) {
			notifyGroupSetSizeChanged();
		}
	}

	/**
	 * Example with groups [a,b,c],[d,e] and index 1: the first group holds it with offset 0, c
	 * then b are moved to the front of newGroup, keeping their order, giving [a],[b,c],[d,e]. If
	 * index is a group's first item, every item moves and the old group stays in the list, empty,
	 * until a later remove(int) drops it.
	 */
	public void splitGroup(int index, IGroup<E> newGroup) {
		int size = size();
		if (0 <= index && index < size) {
			int i;
			int offset = 0;
			for (i=0; i<size; i++) {
				if ((offset + mGroupList.get(i).size()) <= index) {
					offset += mGroupList.get(i).size();				
				} else {
					break;
				}
			}
			IGroup<E> oldGroup = mGroupList.get(i);
			int oldGroupSize = oldGroup.size();
			for (int j = oldGroupSize-1; j >= (index-offset); j--) {
				newGroup.add(0, oldGroup.remove(j));
			}
			mGroupList.add(i+1, newGroup);
			notifyGroupSetSizeChanged();
		} else {
			throw new IndexOutOfBoundsException("splitGroup index out of bounds : " + index);
		}
	}

    @Override
    public void add(int location, E object) {
        add(location, object, Position.BEFORE);
    }

    /**
     * Example with groups of sizes 3 and 2: location 3 falls in the second group at local index 0,
     * or index 1 with AFTER. Location 5 matches no group and is appended to the last one.
     */
    public void add(int location, E object, Position position) {
        int size = mGroupList.size();
        int offset = 0;
        for (int i=0; i<size; i++) {
            if ((offset + mGroupList.get(i).size()) <= location) {
                offset += mGroupList.get(i).size();
            } else {
                mGroupList.get(i).add(location - offset + (position == Position.AFTER? 1 : 0), object);
                return;
            }
        }

        // index is equals to size()
        add(object);
    }

	@Override
	public boolean add(E object) {
		// Needs at least one group; with none, get(-1) throws IndexOutOfBoundsException.
		mGroupList.get(mGroupList.size() - 1).add(object);
		return true;
	}

	@Override
	public boolean addAll(int location, Collection<? extends E> collection) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(Collection<? extends E> collection) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		mGroupList.clear();
		notifyGroupSetSizeChanged();
	}

	@Override
	public boolean contains(Object object) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		throw new UnsupportedOperationException();
	}

	@Override
	public E get(int location) {
		int size = mGroupList.size();
		int offset = 0;
		// Example with sizes 3 and 2, get(4): 0+3 is not above 4, so the offset becomes 3; then
		// 3+2 > 4 returns the second group's item 1.
		for (int i=0; i<size; i++) {
			if ((offset + mGroupList.get(i).size()) > location) {
				return mGroupList.get(i).get(location - offset);
			} else {
				offset += mGroupList.get(i).size();
			}
		}
		throw new ArrayIndexOutOfBoundsException(location);
	}

	@Override
	public int indexOf(Object object) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public Iterator<E> iterator() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int lastIndexOf(Object object) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ListIterator<E> listIterator() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ListIterator<E> listIterator(int location) {
		throw new UnsupportedOperationException();
	}

	@Override
	public E remove(int location) {
		int size = mGroupList.size();
		int offset = 0;
		for (int i=0; i<size; i++) {
			if ((offset + mGroupList.get(i).size()) > location) {
				E object = mGroupList.get(i).remove(location - offset);
				// Drops any group this removal emptied, so no empty group is left between items.
				removeEmptyGroup();
				return object;
			} else {
				offset += mGroupList.get(i).size();
			}
		}
		throw new ArrayIndexOutOfBoundsException(location);
	}

	@Override
	public boolean remove(Object object) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		throw new UnsupportedOperationException();
	}

	@Override
	public E set(int location, E object) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int size() {
		// The count is summed over all groups on each call, so isEmpty and splitGroup pay one pass
		// over the groups.
		int size = mGroupList.size();
		int total = 0;
		for (int i=0; i<size; i++) {
			total += mGroupList.get(i).size(); 
		}
		return total;
	}

	@Override
	public List<E> subList(int start, int end) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object[] toArray() {
		throw new UnsupportedOperationException();
	}

	@Override
	public <T> T[] toArray(T[] array) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Called with the set whose group count just changed.
	 */
	public interface GroupSizeChangedListener {
		public void onGroupSetSizeChaged(GroupSet<? extends IGroupItem> gridSet);
	}
}
