/*
 * ArrayList that tells registered DataSetListeners after each change it makes, so views sharing
 * one selection can redraw. Adding and removing go only through add(E), addAll(Collection),
 * remove(Object), removeAll and clear. The index-based and sublist methods throw
 * UnsupportedOperationException, so every change passes through a method that notifies.
 */
package com.teltario.story.photopicker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PhotoSelectedArrayList<E> extends ArrayList<E> implements PhotoSelectedList<E> {

    private static final long serialVersionUID = 3023690705804517405L;
    public static int UNLIMITED = -1;
    private ArrayList<DataSetListener> mDataSetListenerList = new ArrayList<DataSetListener>();
    private final int mLimit;

    public PhotoSelectedArrayList(int limit) {
        mLimit = limit;
    }

    @Override
    public int getLimit() {
        return mLimit;
    }

    @Override
    public void addDataSetListener(DataSetListener listener) {
        // Ignoring duplicates keeps a listener from being called twice for one change.
        if (!mDataSetListenerList.contains(listener))
            mDataSetListenerList.add(listener);
    }

    @Override
    public void removeDataSetListener(DataSetListener listener) {
        mDataSetListenerList.remove(listener);
    }

    private void notifyDataSetChanged() {
        for (int i = 0; i < mDataSetListenerList.size(); i++) {
            mDataSetListenerList.get(i).onDataSetChanged();
        }
    }

    @Override
    public boolean add(E object) {
        // A limit of 1 makes add replace the current item, like a single choice. No other limit is
        // checked here; only addAll trims to the limit.
        if (mLimit == 1)
            super.clear();
        super.add(object);
        notifyDataSetChanged();
        return true;
    }

    @Override
    public void add(int index, E object) {
        throw new UnsupportedOperationException("Use add(E object)");
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        boolean modified = super.addAll(collection);
        // Extra items past the limit are dropped from the end. With limit 3 and 2 items, adding 4
        // gives 6, and removeRange(3, 6) keeps the first 3. UNLIMITED (-1) skips the trim.
        if (mLimit > UNLIMITED && size() > mLimit) {
            removeRange(mLimit, size());
        }
        // Listeners are called whenever addAll reported a change, even if the trim then dropped
        // all the new items.
        if (modified)
            notifyDataSetChanged();
        return modified;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> collection) {
        throw new UnsupportedOperationException(
                "Use addAll(Collection<? extends E> collection)");
    }

    @Override
    public void clear() {
        super.clear();
        notifyDataSetChanged();
    }

    @Override
    public E remove(int index) {
        throw new UnsupportedOperationException("Use remove(Object object)");
    }

    @Override
    public boolean remove(Object object) {
        // Matches the item by equals and notifies only if one was actually removed.
        boolean modified = super.remove(object);
        if (modified)
            notifyDataSetChanged();
        return modified;
    }

    @Override
    public E set(int index, E object) {
        throw new UnsupportedOperationException("Use Add(E object)");
    }

    @Override
    public List<E> subList(int start, int end) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean modified = super.removeAll(collection);
        if (modified)
            notifyDataSetChanged();
        return modified;
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        throw new UnsupportedOperationException();
    }
}
