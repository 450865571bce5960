/*
 * Holds one mutable cache record whose fields are public for direct use. A new record starts
 * READY, with an empty path and not downloaded, and that is what empty returns.
 */
package com.evvedex;

/**
 * One record of an AudioCacheMap: a value kept for the track, its state, the path of its local copy
 * and whether that copy is downloaded.
 */
public class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public int value;
    public CacheState state = CacheState.READY;
    public String path = "";
    public boolean downloaded;

    /** A record for a track the cache knows nothing about. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
