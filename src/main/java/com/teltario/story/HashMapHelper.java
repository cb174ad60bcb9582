/*
 * Wraps one HashMap from string keys to arbitrary values and adds helpers that swap two entries
 * keyed by decimal ids, store a width and height per id, and replace a value by key. getInstance
 * lazily builds one shared instance, but the constructor is public, so an instance built directly
 * keeps its own separate map. Keys built from numbers are plain decimal strings, with an
 * upper-case W or H suffix for layout sizes.
 */
package com.teltario.story;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HashMapHelper {

    public final static String START_ID_PREFIX = "S_ID";
    public final static String END_ID_PREFIX = "E_ID";
    public final static String START_VIEW_PREFIX = "S_VIEW";
    public final static String ID_WIDTH_PREFIX = "W";
    public final static String ID_HEIGHT_PREFIX = "H";
    public final static String END_VIEW_PREFIX = "E_VIEW";
    public final static String ID = "id";

    private Map<String, Object> mHashMap;

    private static HashMapHelper sInstance;

    public static synchronized HashMapHelper getInstance() {
        if (null == sInstance) {
            sInstance = new HashMapHelper();
        }
        return sInstance;
    }

    public HashMapHelper() {
        mHashMap = new HashMap<String, Object>();
    }

    public void put(String key, Object value) {
        mHashMap.put(key, value);
    }

    public Object get(String key) {
        return mHashMap.get(key);
    }

    public int size() {
        return mHashMap.size();
    }

    public boolean isEmpty() {
        return mHashMap.isEmpty();
    }

    public void remove(String key) {
        mHashMap.remove(key);
    }

    public void clear() {
        mHashMap.clear();
    }

    public boolean containsKey(String key) {
        return mHashMap.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return mHashMap.containsValue(value);
    }

    /**
     * The three view methods return the map's own live views, so removing an entry through them
     * changes this helper's contents.
     */
    public Set<Map.Entry<String, Object>> entrySet() {
        return mHashMap.entrySet();
    }

    public Set<String> keySet() {
        return mHashMap.keySet();
    }

    public Collection<Object> values() {
        return mHashMap.values();
    }

    /**
     * Keys are Integer.toString of the ids. A missing key reads as null and the other key then
     * gets a null value: with "1"→A and no "2", the result is "1"→null and "2"→A. Swapping an id
     * with itself leaves its value unchanged.
     */
    public void swapValues(int startId, int endId) {
        String sId, eId;
        Object eObject, sObject;

        sId = Integer.toString(startId);
        eId = Integer.toString(endId);

        sObject = this.get(sId);
        eObject = this.get(eId);

        if (this.containsKey(sId)) {
            this.remove(sId);
        }
        if (this.containsKey(eId)) {
            this.remove(eId);
        }

        this.put(sId, eObject);
        this.put(eId, sObject);

    }

    /**
     * For id 5, the sizes go under "5W" and "5H", replacing any earlier values.
     */
    public void updateLayoutValues(int id, int w, int h) {
        String wId = String.valueOf(id).concat(ID_WIDTH_PREFIX);
        String hId = String.valueOf(id).concat(ID_HEIGHT_PREFIX);

        this.remove(wId);
        this.remove(hId);

        if (this.containsKey(wId)) {
            this.remove(wId);
        }
        if (this.containsKey(hId)) {
            this.remove(hId);
        }
        this.put(wId, w);
        this.put(hId, h);

    }

    public void updateDragValues(String key, Object value) {

        if (this.containsKey(key)) {
            this.mHashMap.remove(key);
            this.mHashMap.put(key, value);
        } else {
            this.mHashMap.put(key, value);
        }
    }

}
