/*
 * Keeps recently used byte arrays in memory, keyed by string, inside an LruCache whose size is
 * counted in array lengths. The budget is a sixteenth of RuntimeHelper.getMaxMem(). A later put
 * for a key already present does nothing, and there is no backing store to load from.
 */
package com.huaban.bizhi.cache;

import android.support.v4.util.LruCache;

import com.huaban.bizhi.helper.RuntimeHelper;

public class ByteCache implements Cache<String, byte[]> {

    public ByteCache() {
        // Because sizeOf returns value.length, maxSize is a total byte count of cached arrays; for
        // example, a getMaxMem() of 64,000,000 gives room for 4,000,000 bytes before the least
        // recently used entries are evicted.
        int maxSize = RuntimeHelper.getMaxMem() / 16;
        _bytesCache = new LruCache<String, byte[]>(maxSize) {
            @Override
            protected int sizeOf(final String key, final byte[] value) {
                return value.length;
            }
        };
    }

    @Override
    public void put(final String key, final byte[] value) {
        // The first value stored for a key wins until it is evicted. This get also counts as an
        // access, so the existing entry moves to most recently used.
        if (get(key) == null) {
            _bytesCache.put(key, value);
        }
    }

    @Override
    public byte[] get(final String key) {
        return _bytesCache.get(key);
    }

    @Override
    public byte[] loadInMemory(final String key) {
        return null;
    }

    private final LruCache<String, byte[]> _bytesCache;

}
