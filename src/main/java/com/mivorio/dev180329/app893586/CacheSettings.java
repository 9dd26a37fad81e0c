/*
 * Static, read-only access to two boolean preferences. prefs stays null until init() runs, and
 * each getter copies the volatile field to a local once, so a concurrent init() cannot change it
 * between the null check and the read.
 */
package com.mivorio.dev180329.app893586;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's offline-cache settings, kept in the app's default preferences file. The pages read
 * them while AudioCacheService runs, which hands its context over when it is created; until then
 * the defaults hold: caching on, no automatic downloads.
 */
public final class CacheSettings {

    static final String KEY_CACHING_ENABLED = "CACHING_ENABLED";
    static final String KEY_AUTO_DOWNLOAD = "CACHE_AUTO_DOWNLOAD";

    private static volatile SharedPreferences prefs;

    private CacheSettings() {
    }

    /** Gives the settings the app's preferences; AudioCacheService calls it in onCreate. */
    static void init(Context context) {
        // The file name packageName_preferences in private mode is the one Android's default
        // shared preferences use.
        prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** @return whether tracks may be kept offline (default true) */
    public static boolean isCacheEnabled() {
        SharedPreferences p = prefs;
        // A missing key also yields true, so only a stored false turns caching off.
        return p == null || p.getBoolean(KEY_CACHING_ENABLED, true);
    }

    /**
     * @return whether queued downloads are handed to the downloader again when the page syncs its
     *         cache marks (default false)
     */
    public static boolean isAutoDownloadEnabled() {
        SharedPreferences p = prefs;
        return p != null && p.getBoolean(KEY_AUTO_DOWNLOAD, false);
    }
}
