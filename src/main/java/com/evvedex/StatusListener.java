package com.evvedex;

/**
 * Told of every state change of a record in an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
