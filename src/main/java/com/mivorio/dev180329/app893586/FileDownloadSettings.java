/*
 * Static helpers for the cache location on shared external storage.
 */
package com.mivorio.dev180329.app893586;

import android.os.Environment;

import java.io.File;

/**
 * Where cached downloads are stored: the app's own folder on external storage.
 */
public final class FileDownloadSettings {

    private FileDownloadSettings() {
    }

    /** True when external storage is mounted writable. */
    public static boolean isStorageWritable() {
        // Only MEDIA_MOUNTED counts; read-only or removed storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The folder that holds the cached files. */
    static String cacheDirectory() {
        // Builds the external storage root plus Android/data/, this class's package name and
        // /files/audio_cache; the folder itself is not created here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + FileDownloadSettings.class.getPackage().getName() + "/files/audio_cache").getPath();
    }
}
