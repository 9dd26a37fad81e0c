/*
 * Applies one finished download to a named cache file on a worker thread and reports the result by
 * local broadcast. Like AudioCacheSaver, it goes to the foreground on every start through
 * AudioCacheSaver.startInForeground, and IntentService then runs onHandleIntent for each request
 * in turn. The map comes from AudioCacheService's registry when one is registered there. Otherwise
 * it is read from the file on disk, or else a fresh map of the default size is made. After the
 * three setters run, the map is written back to that file.
 */
package com.mivorio.dev180329.app893586;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache file it belongs to (AUDIO_CACHE_FILENAME), which is
 * not the service's current one: marks KEY downloaded at PATH and saves that file. Replies SAVED
 * (with the request's extras, AUTOPLAY and AUTOPLAY_INTENT among them), CANCELLED when the
 * downloaded file is gone, or ERROR. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev180329.app893586.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.mivorio.dev180329.app893586.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.mivorio.dev180329.app893586.extra.";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Only the SET_DOWNLOADED action does anything; any other intent gets no reply at all.
        if ((request == null) || !ACTION_SET_DOWNLOADED.equals(request.getAction())) {
            return;
        }
        String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        String path = request.getStringExtra(EXTRA + "PATH");
        String result = "SAVED";
        // Missing inputs give ERROR before any file is read or written.
        if ((filename == null) || filename.isEmpty() || (key == null) || (path == null)) {
            result = "ERROR";
        } else if (!new File(path).exists()) {
            result = "CANCELLED";
        } else {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                // A registered map is updated in place, so the running AudioCacheService holds the
                // same object. Otherwise the saved file is the base, so its other entries are
                // kept.
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.readFile(file, AudioCacheService.defaultCacheSize())
                            : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                // All three setters run before writeFile, so the saved file holds the complete
                // entry.
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.writeFile(file);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all the request's extras gives the receiver back KEY, PATH and the autoplay
        // extras without keeping any state here.
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
