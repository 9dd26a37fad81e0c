/*
 * Contract of the offline cache. Items are looked up by a string key (the tests use the track's
 * source URI) and carry a CacheState, a path and a flag. An item can be downloaded, cancelled or
 * deleted, and StatusListener lets a client hear each state change.
 */
package com.mivorio.dev180329.app893586;

import android.app.PendingIntent;

/**
 * What the offline cache offers its clients; AudioCacheService implements it.
 */
public interface TrackInfoLoader {

    /** Told about every status change of a cache item. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    String getCachePath();

    void setCurrentFile(String fileName);

    void setProgress2(String key, int position);

    void cancelDownload(String key);

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemState(String key, int position, CacheItem.CacheState status);

    CacheItem getCacheItem(String key);

    boolean containsItem(String key);

    void setItemFlag(String key, boolean available);

    boolean downloadFile(String fromUri);

    boolean download(String fromUri, boolean force, boolean autoPlay, PendingIntent autoplayIntent);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemLabel(String key);

    boolean deleteCached(String key);
}
