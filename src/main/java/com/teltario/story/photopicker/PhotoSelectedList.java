/*
 * List of selected items that also reports its limit and notifies registered change listeners.
 */
package com.teltario.story.photopicker;

import java.util.List;

public interface PhotoSelectedList<E> extends List<E> {
    public int getLimit();
    public void addDataSetListener(DataSetListener listener);
    public void removeDataSetListener(DataSetListener listener);
}
