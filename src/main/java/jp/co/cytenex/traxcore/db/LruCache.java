package jp.co.cytenex.traxcore.db;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache of the async loaders: holds up to maxSize entries and drops the least recently used one
 * when more are put. A loaded value may be null; null is not cached, so get keeps answering null
 * and the value is loaded again. All methods are synchronized, as the loader thread and the UI
 * thread both use the cache.
 */
public class LruCache<K, V> {

    private final LinkedHashMap<K, V> mMap;

    public LruCache(final int maxSize) {
        // Access order makes get count as a use, so the eldest entry is the least recently used.
        // E.g. with size 2: put a, put b, get a, put c drops b.
        mMap = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        };
    }

    public synchronized V get(K key) {
        return mMap.get(key);
    }

    public synchronized void put(K key, V value) {
        if (value == null) {
            // Removing keeps an older value from being returned for this key.
            mMap.remove(key);
        } else {
            mMap.put(key, value);
        }
    }

    public synchronized void remove(K key) {
        mMap.remove(key);
    }

    public synchronized void clear() {
        mMap.clear();
    }
}
