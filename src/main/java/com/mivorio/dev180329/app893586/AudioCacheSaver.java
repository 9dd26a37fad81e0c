/*
 * Saves one cache map to disk on a worker thread and reports the outcome by local broadcast. Each
 * start first puts the service in the foreground through startInForeground, which
 * AudioCacheUpdater also calls. IntentService then queues the intent for onHandleIntent. The map
 * is looked up in AudioCacheService's registry by the FILENAME extra, so it must be registered
 * before the intent is sent. The reply's action is BROADCAST plus the result word, and it carries
 * the same FILENAME back.
 */
package com.mivorio.dev180329.app893586;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file (in the app's files
 * folder) and replies SAVED, CANCELLED (no map registered) or ERROR. It is started as a foreground
 * service, so it goes to the foreground on every start.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.mivorio.dev180329.app893586.AudioCacheSaver.broadcast.";
    private static final String EXTRA = "com.mivorio.dev180329.app893586.extra.";
    /**
     * AudioCacheUpdater passes 2 to the same helper, so the two workers use different notification
     * ids.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Puts a cache worker in the foreground with a quiet notification on the cache channel. */
    static void startInForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before handing off to IntentService, so the foreground call happens on the
        // main thread at every start, before the queued work runs.
        startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        // The reply echoes this name so that listeners can tell which save finished.
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        // No registered map means there is nothing to save, which is not a failure, hence
        // CANCELLED rather than ERROR.
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                map.writeFile(getFileStreamPath(filename));
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // For example, a failed write gives the action BROADCAST + "ERROR"; receivers filter on
        // that full action and on the CATEGORY_DEFAULT added next.
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
