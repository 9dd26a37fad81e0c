/*
 * Loads a saved cache map on the service's worker thread and gives each request exactly one
 * broadcast reply. onStartCommand lists a request before the queue receives it, and onHandleIntent
 * only works on requests it can still take off that list. onDestroy answers and clears whatever is
 * left, so a request is either handled or cancelled, never both.
 */
package com.mivorio.dev180329.app893586;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the cache map file FILENAME (in the app's files folder), registers the map with
 * AudioCacheService under that name and replies LOADED, FILE_NOT_FOUND or ERROR; requests still
 * waiting when the service is stopped are answered CANCELLED. MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.mivorio.dev180329.app893586.AudioCacheLoader.broadcast.";
    private static final String EXTRA = "com.mivorio.dev180329.app893586.extra.";

    /**
     * Requests accepted but not yet handled. The list is touched by the main thread in
     * onStartCommand and onDestroy and by the worker thread in onHandleIntent, hence the
     * synchronized wrapper.
     */
    private final List<Intent> waiting = Collections.synchronizedList(new ArrayList<Intent>());

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            waiting.add(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void reply(String what, Intent request) {
        Intent reply = new Intent(BROADCAST + what);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", request.getStringExtra(EXTRA + "FILENAME"));
        // Both request extras are echoed, with MERGE_AND_DELETE defaulting to false, so a receiver
        // can tell which request a reply answers.
        reply.putExtra(EXTRA + "MERGE_AND_DELETE", request.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Intent does not override equals, so this removes the same object onStartCommand listed;
        // a request no longer listed was already answered CANCELLED by onDestroy.
        if ((request == null) || !waiting.remove(request)) {
            return;
        }
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        if ((filename == null) || filename.isEmpty()) {
            reply("ERROR", request);
            return;
        }
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            reply("FILE_NOT_FOUND", request);
            return;
        }
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.readFile(file, AudioCacheService.defaultCacheSize()));
            reply("LOADED", request);
        } catch (IOException e) {
            reply("ERROR", request);
        }
    }

    @Override
    public void onDestroy() {
        // Iterating a synchronized list needs its lock held; without it a concurrent remove from
        // onHandleIntent could break the loop.
        synchronized (waiting) {
            for (Intent request : waiting) {
                reply("CANCELLED", request);
            }
            waiting.clear();
        }
        super.onDestroy();
    }
}
