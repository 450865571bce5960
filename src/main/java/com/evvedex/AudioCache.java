/*
 * Declares the cache operations a client reaches after binding to the cache service, every one
 * keyed by a track's URI. The queries read a key's CacheItem and its local paths. The setters
 * change that record's value, CacheState or alternate flag.
 */
package com.evvedex;

import android.app.PendingIntent;

/**
 * The cache calls a bound client makes on AudioCacheService: downloads and deletions of tracks by
 * key (the track's URI), and the records kept for them.
 */
public interface AudioCache {
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent positiveAction);

    boolean downloadFile(String key);

    boolean delete(String key);

    boolean hasItem(String key);

    CacheItem getItem(String key);

    boolean isCached(String key);

    String getCachedPath(String key);

    String getAlternatePath(String key);

    String getCacheDirectory();

    void setItemValue(String key, int value);

    void setItemValue(String key, int value, CacheItem.CacheState status);

    void setItemState(String key, CacheItem.CacheState status);

    void setItemFlag(String key, boolean isAlternate);
}
