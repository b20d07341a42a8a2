/*
 * Key-value cache contract that ByteCache implements for strings and byte arrays.
 */
package com.huaban.bizhi.cache;

public interface Cache<K, V> {

    public void put(final K key, final V value);

    V get(final K key);

    V loadInMemory(final K key);
}
