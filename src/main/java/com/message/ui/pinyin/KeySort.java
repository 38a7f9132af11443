package com.message.ui.pinyin;

/**
 * This interface is designed to extract a key from the source object that
 * will sort by specified algorithms.
 */
public interface KeySort<K, V> {

    /**
     * extract the sort key from the specified object
     * 
     * @param source the object to extract the key from
     * @return the key of the object
     */
    public K getKey(V source);
}
