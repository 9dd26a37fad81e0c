/*
 * A plain record with unchecked public fields: any CacheState may be set at any time, in any
 * order.
 */
package com.mivorio.dev180329.app893586;

/**
 * One entry of the offline cache: its state, the name of its cached copy and whether that copy is
 * available. The key (the track's URL) is held by the AudioCacheMap.
 */
public class CacheItem {

    /** Where an item stands in the cache and in playback. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * Starts at NONE, so a new item counts as not cached until a caller moves it on.
     */
    public CacheState state = CacheState.NONE;
    /**
     * Name of the cached copy in the cache folder, "" until one is planned; the pages turn it into
     * the file's path with AudioCacheService.getItemPath.
     */
    public String fileName = "";
    /** True while a cached copy is available. */
    public boolean pinned;
    /** Saved playback position. */
    int progress;

    /** A fresh item that is in no map. */
    public static CacheItem empty() {
        // Each call gives a new instance with state NONE, fileName "", pinned false and progress
        // 0.
        return new CacheItem();
    }
}
