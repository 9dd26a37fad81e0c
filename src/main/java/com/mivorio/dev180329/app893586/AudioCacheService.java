/*
 * Keeps one live audio cache map and coordinates the background services that load, save, update
 * and download around it, exchanging local broadcasts with them. setCurrentFile decides which
 * cache file is current. switchToFile then takes that file's map from a static registry keyed by
 * file name, or creates a new map and starts a loader for it. releaseCurrent registers and saves
 * the map being left. Download requests start the file downloader, raise a foreground-notification
 * count and add the key to pendingDownloads until a downloader or updater reply ends them. Status
 * changes stamp lastChangeTime, and saves compare it with lastSaveTime so that only changed maps
 * get written.
 */
package com.mivorio.dev180329.app893586;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements TrackInfoLoader over the live map, and onBind hands clients a binder wrapping this
 * instance. Each of those methods returns an empty value or does nothing when cacheMap is null,
 * which is the state onDestroy leaves behind.
 */
public class AudioCacheService extends Service implements TrackInfoLoader {

    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Each of the four receivers is created and registered once in onCreate, guarded by its null
     * check, and unregistered and set back to null in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the cache file the live map belongs to, or empty before the first setCurrentFile.
     * SAVE_CACHE and LOAD_CACHE fall back to it. Downloads and cancels carry it as
     * AUDIO_CACHE_FILENAME, so downloader replies can be matched back to this map.
     */
    private String currentFileName = "";
    /**
     * Name handed to the running AudioCacheSaver, or empty when no save is running. startSaver
     * refuses to restart the same name while it is set. Saver replies for any other name are
     * ignored.
     */
    private String savingFileName;
    /**
     * Name handed to the running AudioCacheLoader for a normal load, or empty. loadFile skips a
     * request for this same name, and loader replies that do not match it are ignored. Merge loads
     * never set it.
     */
    private String loadingFileName;
    /**
     * Name waiting to be loaded once the current save ends. Each saver reply for the saving name
     * loads it and clears it, and loadFile clears it when that same name is loaded directly.
     */
    private String queuedFileName = "";
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so the foreground call and every progress update change one
     * notification under the same id.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Copied from saveStartTime when a matching SAVED reply arrives. Together with lastChangeTime
     * it drives isDirty.
     */
    private long lastSaveTime;
    /**
     * Wall-clock milliseconds of the last status change or successful load. A value newer than
     * lastSaveTime means the live map has unsaved changes.
     */
    private long lastChangeTime;
    /**
     * Taken when startSaver launches the saver, and only becomes lastSaveTime after the save
     * succeeds.
     */
    private long saveStartTime;
    /**
     * Counts foreground downloads. It goes up by one in startForegroundNotification and down once
     * per finished, cancelled or failed pending download, or per request that queues nothing. It
     * is clamped at 0, and reaching 0 saves the map and drops the foreground notification.
     */
    private int activeDownloads;
    /**
     * Keys of downloads whose end should release one foreground count. The set is null rather than
     * empty: every removal path sets it back to null when the last key goes, and isPending
     * tolerates null.
     */
    private Set<String> pendingDownloads;
    /**
     * Shared by every map this service makes live. A successful deletion becomes a DELETED
     * broadcast; a failed one becomes an ERROR broadcast built from the unable_to_delete_file
     * string with the path.
     */
    private AudioCacheMap.FileDeletionListener deleteListener = new AudioCacheMap.FileDeletionListener() {
        @Override
        public void onFileDeleted(final String displayName, final String path, final boolean succeeded) {
            if (succeeded) {
                broadcastDeleted(displayName, path);
            } else {
                broadcastErrorMessage(displayName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built when the instance is created, before onCreate runs. onCreate replaces it only when it
     * is null or AudioCacheMap.EMPTY, and attaches the status listener either way.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Optional extra target: statusChangeListener forwards each change to it after broadcasting,
     * whenever it is non-null.
     */
    private TrackInfoLoader.StatusListener statusListener;

    /**
     * Same value for every map this class creates, whether at construction, in onCreate or in
     * switchToFile.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Static, so registered maps outlive any one service instance in the process. It is created on
     * the first registration. ConcurrentHashMap rejects null keys and values, and the guards in
     * registerCacheMap keep both out.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * A null or empty name is ignored. A null map removes the entry; otherwise the map replaces
     * any map already stored under that name. For example, registerCacheMap("a", m) followed by
     * registerCacheMap("a", null) leaves nothing under "a".
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheRegistry != null) {
            if (map != null) {
                cacheRegistry.put(filename, map);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap rslt = null;
        if ((filename != null) && (filename.length() > 0) && (cacheRegistry != null)) {
            rslt = cacheRegistry.get(filename);
        }
        return rslt;
    }


    /**
     * Reads the boolean "notfound_" plus the file name from the private preferences
     * "AudioCacheService", defaulting to false. Because the flag lives in preferences, it persists
     * across restarts. mergeCacheFile uses it to skip files already known to be missing or merged.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean rslt = false;
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                rslt = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return rslt;
    }

    /**
     * Sets the flag that isNotFound reads. apply() writes the change in the background. Nothing in
     * this class clears the flag, so a flagged name is skipped by mergeCacheFile from then on.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putBoolean("notfound_" + filename, true);
                    e.apply();
                }
            }
        }
    }

    /**
     * Sent when a normal load or a save of the named file is cancelled. The file name goes in the
     * FILENAME extra.
     */
    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev180329.app893586.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev180329.app893586.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that the named cache file is now merged or live, after the loader receiver has
     * applied it.
     */
    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev180329.app893586.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev180329.app893586.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Ignores an empty name, a null map, or a name already being saved. The map is registered
     * under the name before the saver starts, so getCacheMap(filename) returns it while the save
     * runs. saveStartTime is recorded now so a later SAVED reply can mark exactly this moment as
     * saved.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if ((cacheMap != null) && (!filename.equals(savingFileName))) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, cacheMap);
                intent.putExtra("com.mivorio.dev180329.app893586.extra.FILENAME", filename);
                savingFileName = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts a normal load unless the same name is already loading. loadingFileName is set first
     * so the loader's reply can be matched. If the name was waiting in queuedFileName, it is
     * dequeued, since this call now covers it.
     */
    final void loadFile(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev180329.app893586.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(intent);
                if (filename.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. Replies flagged MERGE_AND_DELETE come from mergeCacheFile
     * and never touch loadingFileName. All other replies apply only when they name the load this
     * service is waiting for, or the current file in the LOADED case.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev180329.app893586.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.FILENAME");
                if ((filename != null) && (!filename.isEmpty())) {
                    // A merge counts as a change and is announced only when mergeAndDelete
                    // actually swapped maps.
                    if (intent.getBooleanExtra("com.mivorio.dev180329.app893586.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // The name is already current, so switchToFile reads whatever the registry
                        // now holds under it. If that map differs from the live one, the live
                        // items are merged into it and it becomes live. If it is the same map,
                        // only the listeners are reattached.
                        switchToFile(filename, true);
                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev180329.app893586.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadingFileName))) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev180329.app893586.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev180329.app893586.extra.MERGE_AND_DELETE", false)) {
                    // Mark this file as not found
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && (filename.equals(loadingFileName))) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev180329.app893586.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.FILENAME");
                if (!intent.getBooleanExtra("com.mivorio.dev180329.app893586.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && (filename.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Swaps in the map the loader registered under filename, after merging the live map's items
     * into it. That map is then registered under currentFileName. Example: with "a" current and
     * "b" merged, b's map becomes live and is registered as "a"; b's file is deleted in the
     * background, flagged not found and removed from the registry; the method returns true. It
     * returns false for an empty name, the current name, or a name with no registered map.
     */
    private boolean mergeAndDelete(String filename) {
        boolean rslt = false;
        if ((filename != null) && (!filename.isEmpty()) && (!filename.equals(currentFileName))) {
            AudioCacheMap tempMap = getCacheMap(filename);
            if (tempMap != null) {
                if (tempMap != null) {
                    // The loaded map gets this service's listeners so its later status changes and
                    // deletions are broadcast like those of any live map.
                    tempMap.deletionListener = deleteListener;
                    tempMap.statusListener = statusChangeListener;
                    if ((tempMap != cacheMap) && (cacheMap != null)) {
                        tempMap.mergeFrom(cacheMap);
                    }
                    cacheMap = tempMap;
                    // Registered under the current name, since this map now stands for the current
                    // file and will be saved under that name.
                    registerCacheMap(currentFileName, cacheMap);
                }

                // delete file asynchronously
                File tempFile = getFileStreamPath(filename);
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The deletion result is ignored.
                final String tempPath = tempFile.getAbsolutePath();
                if (tempFile.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(
                            new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onResult(boolean succeeded) {
                                }
                            }
                    );
                    deleteTask.execute(tempPath);
                }
                // Flagged as not found so mergeCacheFile will not load this already-merged file
                // again.
                markNotFound(AudioCacheService.this, filename);
                if ((filename != null) && (filename.length() > 0)) {
                    // The registry entry is dropped so the merged name no longer refers to the
                    // live map.
                    if (cacheRegistry != null) {
                        cacheRegistry.remove(filename);
                    }
                }
                rslt = true;
            }
        }
        return rslt;
    }

    /**
     * FROM_URI carries the item key and TO_PATH the local file. The same extras are used by the
     * already-in-cache and deleted broadcasts.
     */
    final void broadcastDownloaded(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev180329.app893586.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev180329.app893586.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when the item is flagged downloaded and its file exists, in place of a new
     * download.
     */
    private void broadcastAlreadyInCache(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev180329.app893586.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev180329.app893586.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by deleteListener and by deleteCached after a successful background deletion.
     */
    final void broadcastDeleted(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev180329.app893586.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev180329.app893586.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error: FILE is empty and there is no ERROR_MESSAGE, so receivers cannot tell which
     * file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev180329.app893586.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev180329.app893586.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error carrying a readable message plus the key of the item it concerns.
     */
    final void broadcastErrorMessage(final String key, final String msg) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev180329.app893586.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.mivorio.dev180329.app893586.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts a save of the live map under currentFileName only when isDirty. If no name is current
     * yet, startSaver ignores the empty name.
     */
    private void saveCurrentIfChanged() {
        if (isDirty()) {
            long changeTime = System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Keeping the outgoing map in the registry lets switchToFile reuse it without reloading if
     * this file becomes current again.
     */
    private void releaseCurrent() {
        // Register the current map under the current file name, then save it
        registerCacheMap(currentFileName, cacheMap);

        saveFile(currentFileName);
    }

    /**
     * If the registry has a map for filename, that map becomes live. Otherwise a new map is made
     * live, registered, and a load is started for the file. With preserveCurrent, the previous
     * live items are merged into whichever map takes over. setCurrentFile passes true only when no
     * file was current yet, and the loader receiver passes true when applying a finished load.
     */
    private void switchToFile(String filename, boolean preserveCurrent) {
        AudioCacheMap tempCache = getCacheMap(filename);
        if (tempCache == null) {
            AudioCacheMap oldCache = cacheMap;
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusChangeListener;
            if (preserveCurrent && (oldCache != null)) {
                cacheMap.mergeFrom(oldCache);
            }
            registerCacheMap(filename, cacheMap);
            // The load is started after the new map is registered. Its LOADED reply reaches
            // AudioCacheLoaderReceiver, which applies it only if this name is still current.
            loadFile(filename);
        } else {
            // Listeners are reattached because onDestroy clears them on the map it held, and a map
            // taken from the registry may have been live in that earlier instance.
            tempCache.deletionListener = deleteListener;
            tempCache.statusListener = statusChangeListener;
            if (preserveCurrent && (cacheMap != null) && (tempCache != cacheMap)) {
                tempCache.mergeFrom(cacheMap);
            }
            cacheMap = tempCache;
        }
        // Set last, after the live map has been replaced, so the name and the map change together.
        currentFileName = filename;
    }

    /**
     * Equal times count as saved. Example: a change at 1000 followed by a save started at 1200
     * gives lastSaveTime 1200 once SAVED arrives, so the map is clean. A change at 1300, before or
     * after that reply, makes it dirty again.
     */
    private boolean isDirty() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Uses the "audio_cache" channel created in onCreate. It is ongoing and alerts only once, so
     * frequent progress updates do not re-alert.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns the text after the last '/'. A '\' is tried only when there is no '/'. Examples:
     * "/d/x/song.mp3" gives "song.mp3", "a\b/c" gives "c", "name" is returned whole, and null
     * gives "".
     */
    static String baseName(final String path) {
        String rslt;
        if (path == null) {
            rslt = "";
        } else {
            int pos = path.lastIndexOf('/');
            if (pos < 0) {
                pos = path.lastIndexOf('\\');
            }
            if (pos < 0) {
                rslt = path;
            } else {
                rslt = path.substring(pos + 1);
            }
        }
        return rslt;
    }

    /**
     * Each call adds one to the count. startForeground with the same id replaces the notification
     * shown, so only the latest one is visible.
     */
    private void startForegroundNotification(final Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Clamping keeps surplus decrements from making the count negative. When it reaches zero, the
     * changed map is saved before the foreground state ends, and stopForeground(true) also removes
     * the notification.
     */
    private void stopForegroundNotification() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentIfChanged();
            stopForeground(true);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because every receiver below registers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        CacheSettings.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on. This one is low importance, with no
        // lights, vibration or badge, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create Audio Cache Notification Channel
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map set to EMPTY is replaced by a real one before listeners are attached.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // With this listener attached, every status change stamps lastChangeTime and is
        // rebroadcast.
        cacheMap.statusListener = statusChangeListener;
        if (downloaderReceiver == null) {
            // Downloader replies come over the local broadcast manager. DOWNLOADING, PROGRESS,
            // DOWNLOADED, CANCELLED and ERROR are all handled by FileDownloaderReceiver.
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev180329.app893586.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("com.mivorio.dev180329.app893586.FileDownloader.broadcast.DOWNLOADING");
            receiverFilter.addAction("com.mivorio.dev180329.app893586.FileDownloader.broadcast.PROGRESS");
            receiverFilter.addAction("com.mivorio.dev180329.app893586.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev180329.app893586.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev180329.app893586.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev180329.app893586.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev180329.app893586.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // No save can be in flight for a fresh receiver, so any stale name is cleared.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev180329.app893586.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev180329.app893586.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev180329.app893586.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev180329.app893586.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise, a fresh loader receiver starts with no awaited load.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev180329.app893586.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev180329.app893586.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev180329.app893586.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // A null intent, which Android can deliver when restarting a service, is treated as having
        // no action.
        final String action = ((intent == null) || (intent.getAction() == null)) ? "" : intent.getAction();
        // An intent without an action matches no branch. The empty branches accept START and
        // SET_ITEM without doing anything.
        if (action.equals("com.mivorio.dev180329.app893586.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev180329.app893586.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.FILENAME");
            // An empty name falls back to the current file. If that is also empty, startSaver
            // ignores the request.
            if (((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            // Without ONLY_IF_CHANGED the save always starts; with it, the save starts only when
            // isDirty. Either way the live map is saved under the chosen name, even when that name
            // is not current.
            if (!intent.getBooleanExtra("com.mivorio.dev180329.app893586.extra.ONLY_IF_CHANGED", false) || isDirty()) {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev180329.app893586.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            // An empty name that is not replaced by currentFileName is ignored by loadFile.
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev180329.app893586.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false, and a missing AUTOPLAY_INTENT arrives as
            // null.
            download(intent.getStringExtra("com.mivorio.dev180329.app893586.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev180329.app893586.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev180329.app893586.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.mivorio.dev180329.app893586.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted just to
        // redeliver nothing.
        return START_NOT_STICKY;
    }

    /**
     * Handles AudioCacheSaver replies, but only those naming the save in flight. Every such reply
     * clears savingFileName and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev180329.app893586.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String savedFilename = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.FILENAME");
                if ((savedFilename != null) && (savedFilename.equals(savingFileName))) {
                    // The save time is taken when the saver was started, so a change made while
                    // it was writing still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    // Re-announced as this service's SAVED broadcast with the same file name.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev180329.app893586.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev180329.app893586.extra.FILENAME", savedFilename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev180329.app893586.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime unchanged, so the map stays dirty.
                final String cancelledFilename = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.FILENAME");
                if ((cancelledFilename != null) && (cancelledFilename.equals(savingFileName))) {
                    broadcastCancelled(cancelledFilename);
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev180329.app893586.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // As with a cancel, the map stays dirty after a save error, and only a generic
                // error is broadcast.
                final String erredFilename = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.FILENAME");
                if ((erredFilename != null) && (erredFilename.equals(savingFileName))) {
                    broadcastError();
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * AUDIO_CACHE_FILENAME names the cache file the download was requested for. A reply is acted
     * on when that file is current or the key is in the live map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentFile = ((audioCacheFilename != null) && (audioCacheFilename.equals(currentFileName)));
            // Marks the item downloading and records it as pending. ArraySet keeps a key that
            // download already added only once. This path does not raise activeDownloads.
            if ("com.mivorio.dev180329.app893586.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev180329.app893586.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.mivorio.dev180329.app893586.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.mivorio.dev180329.app893586.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.TO_PATH");
                        // Both the downloaded flag and the status change. Through
                        // statusChangeListener, the status change also marks the map dirty.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // A cancelled PendingIntent is ignored; autoplay simply does not happen.
                        if (intent.getBooleanExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the key is removed, because isPending would be false
                        // afterwards. It is true when the count should drop for this download.
                        boolean decrement = (isCurrentFile || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decrement) {
                            stopForegroundNotification();
                        }
                    }
                    // Downloads for another cache file are handed to AudioCacheUpdater as
                    // SET_DOWNLOADED, so that file's map is updated too. The updater's reply lands
                    // in AudioCacheUpdaterReceiver, which settles the pending entry.
                    if (!isCurrentFile) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.TO_PATH");
                        if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0)
                                && (fromUri != null) && (fromUri.length() > 0)
                                && (toPath != null) && (toPath.length() > 0)) {
                            // start a AudioCacheUpdater service to update the designated cache
                            Intent updaterIntent = new Intent("com.mivorio.dev180329.app893586.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras, autoplay ones included, are copied first;
                                // the three extras set next then replace any with the same keys.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.mivorio.dev180329.app893586.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev180329.app893586.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev180329.app893586.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Updates the foreground notification under the same id, showing the file's
                    // base name and the download's progress.
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        // The byte count is passed to the bar as
                        // progress against TOTAL_BYTES as the maximum. For example 512 of 2048
                        // shows a quarter-full bar, and a TOTAL_BYTES of 0 leaves an empty bar.
                        final long progressBytes = intent.getLongExtra("com.mivorio.dev180329.app893586.extra.PROGRESS_BYTES", 0L);
                        final long size = intent.getLongExtra("com.mivorio.dev180329.app893586.extra.TOTAL_BYTES", 0L);
                        final String toPath = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.TO_PATH");
                        String baseName = "";
                        if (toPath != null) {
                            baseName = baseName(toPath);
                        }
                        final Notification notification = getNotificationBuilder()
                                .setContentText(baseName)
                                .setProgress((int) size, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev180329.app893586.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            stopForegroundNotification();
                        }
                    }
                }
            } else if ("com.mivorio.dev180329.app893586.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        final String errMsg = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                        if ((errMsg != null) && (errMsg.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev180329.app893586.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE", errMsg);
                            errorIntent.putExtra("com.mivorio.dev180329.app893586.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            stopForegroundNotification();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies. These follow downloads for non-current cache files, which
     * are not in the live map.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev180329.app893586.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String updatedKey = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.KEY");
                if ((updatedKey != null) && (updatedKey.length() > 0)) {
                    final String cachePath = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // isPending has already checked that pendingDownloads is non-null, so the
                    // remove cannot hit a null set. DOWNLOADED is broadcast whether or not the key
                    // was pending.
                    if (isPending(updatedKey)) {
                        pendingDownloads.remove(updatedKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(updatedKey, cachePath);
                        stopForegroundNotification();
                    } else {
                        broadcastDownloaded(updatedKey, cachePath);
                    }
                }
            } else if ("com.mivorio.dev180329.app893586.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String cancelledKey = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.KEY");
                if ((cancelledKey != null) && (cancelledKey.length() > 0)) {
                    // A pending key releases its foreground count here, since no downloader reply
                    // did so for another file's download.
                    if (isPending(cancelledKey)) {
                        pendingDownloads.remove(cancelledKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        stopForegroundNotification();
                    }
                }
            } else if ("com.mivorio.dev180329.app893586.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String erredKey = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.KEY");
                if ((erredKey != null) && (erredKey.length() > 0)) {
                    if (isPending(erredKey)) {
                        pendingDownloads.remove(erredKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        stopForegroundNotification();
                    }
                }
            }
        }
    }

    /**
     * Creates the set on first use, matching the null-when-empty rule that the removal paths keep.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Null-safe for both the set and the key.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key));
    }

    /**
     * Receivers are unregistered first so no reply changes state during teardown. A dirty map is
     * then saved while cacheMap is still set. Its listeners are cleared because the map stays in
     * the static registry and must not call back into this destroyed service. Finally, nulling
     * cacheMap turns the TrackInfoLoader methods into no-ops.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deletionListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Each bind gets a new binder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes Android call onRebind, not onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent unused) {
        return true;
    }

    /**
     * Attached to every live map. Each change stamps lastChangeTime, which makes isDirty true. It
     * then broadcasts STATUS_CHANGE with the state's enum name and the key as FILE, and finally
     * notifies statusListener if one is set.
     */
    private TrackInfoLoader.StatusListener statusChangeListener = new TrackInfoLoader.StatusListener() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev180329.app893586.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev180329.app893586.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev180329.app893586.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    private void saveFile(String filename) {
        // Always writes the live map, whatever name is given.
        startSaver(filename, cacheMap);
    }

    @Override
    public final String getCachePath() {
        String rslt = "";
        if (cacheMap != null) {
            // Empty when no map is live.
            rslt = cacheMap.getCachePath();
        }
        return rslt;
    }

    // Loads the given cache file in the background to merge it into the current cache and delete it
    public final void mergeCacheFile(String filename) {
        // filename must not be null. Empty names, names flagged not found and the current file are
        // skipped.
        if ((filename.length() > 0) && !isNotFound(this, filename) && !filename.equals(currentFileName)) {
            // Starts the loader with MERGE_AND_DELETE, leaving loadingFileName alone so normal
            // loads are not blocked. A LOADED reply is then handled by mergeAndDelete.
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev180329.app893586.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev180329.app893586.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * filename must not be null. An empty name or the current name does nothing. If no file was
     * current yet, the live items carry over into the chosen file's map. Otherwise the old map is
     * registered and saved first, and the switch does not merge. With no live map, as after
     * onDestroy, it switches without releasing.
     */
    @Override
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    switchToFile(filename, true);
                    return;
                }
                releaseCurrent();
            }
            switchToFile(filename, false);
        }
    }

    @Override
    public final void setProgress2(String key, int position) {
        if (cacheMap != null) {
            // Passes straight to the live map; with no map the call is dropped.
            cacheMap.setProgress(key, position);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request. The pending entry and foreground
     * count are settled later, when the downloader's CANCELLED reply arrives.
     */
    @Override
    public final void cancelDownload(String key) {
        if (cacheMap != null) {
            if ((key != null) && (key.length() > 0)) {
                CacheItem.CacheState state = cacheMap.getStatus(key);
                if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                    final Intent intent =
                            new Intent(
                                    "com.mivorio.dev180329.app893586.FileDownloader.action.CANCEL",
                                    null,
                                    getApplicationContext(),
                                    FileDownloader.class);
                    intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", key);
                    intent.putExtra("com.mivorio.dev180329.app893586.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev180329.app893586.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            // The map's status listener turns this into a STATUS_CHANGE broadcast and a dirty
            // mark.
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setItemState(String key, int position, CacheItem.CacheState status) {
        if (cacheMap != null) {
            // Sets position and status in one call on the live map.
            cacheMap.setProgress(key, position, status);
        }
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        CacheItem rslt;
        if (cacheMap != null) {
            rslt = cacheMap.getItem(key);
        } else {
            // With no live map, an empty item is returned rather than null.
            rslt = CacheItem.empty();
        }
        return rslt;
    }

    @Override
    public final boolean containsItem(String key) {
        boolean rslt = false;
        if (cacheMap != null) {
            // False when no map is live.
            rslt = cacheMap.contains(key);
        }
        return rslt;
    }

    @Override
    public final void setItemFlag(String key, boolean downloaded) {
        if (cacheMap != null) {
            // Changes only the flag; the file on disk is not touched.
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    @Override
    public final boolean downloadFile(String fromUri) {
        // Same as download without forcing, autoplay or autoplay intent.
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or a new
     * download has been started. It returns false for a missing map or key, or unwritable storage.
     * The foreground count is raised up front, and every path that does not leave a pending
     * download lowers it again.
     */
    @Override
    public final boolean download(final String fromUri,
                            boolean force,
                            boolean autoPlay,
                            final PendingIntent autoplayIntent) {
        boolean rslt = false;
        // An already pending key returns at once without touching the count, so repeated requests
        // do not stack counts.
        if (isPending(fromUri)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        startForegroundNotification(notification);
        if (cacheMap != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                // An item flagged downloaded whose file has gone missing falls through and is
                // downloaded again. With force set, the check is skipped entirely.
                if (!force && cacheMap.isDownloaded(fromUri)) {
                    // already in cache
                    final String toPath = cacheMap.getPath(fromUri);
                    File audioFile = new File(toPath);
                    if (audioFile.exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        stopForegroundNotification();
                        return true;
                    }
                }
                if (FileDownloadSettings.isStorageWritable()) {
                    // Setting QUEUED before the request lets cancelDownload cancel it at once.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                    // Creates the cache directory if needed; the result is not checked.
                    new File(cacheMap.getCachePath()).mkdirs();
                    // The built path is stored on the item before the request, so getItemPath
                    // reports it during the download.
                    String toPath = cacheMap.buildPath(fromUri);
                    cacheMap.setPath(fromUri, toPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev180329.app893586.extra.TO_PATH", cacheMap.getPath(fromUri));
                    intent.putExtra("com.mivorio.dev180329.app893586.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", autoPlay);
                    // Lets FileDownloaderReceiver route the replies back to this cache file even
                    // after a switch.
                    intent.putExtra("com.mivorio.dev180329.app893586.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.mivorio.dev180329.app893586.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.mivorio.dev180329.app893586.extra.OVERWRITE", false);
                    // Responses of type text/html are listed as unacceptable for this audio
                    // download.
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev180329.app893586.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    startService(intent);
                    // Marking the key pending is what lets a later downloader reply release this
                    // request's foreground count.
                    addPendingDownload(fromUri);
                    rslt = true;
                }
            }
        }
        // Balances the increment made above on every failure path.
        if (!rslt) {
            stopForegroundNotification();
        }
        return rslt;
    }

    @Override
    public final boolean isItemCached(String key) {
        boolean rslt = false;
        if (cacheMap != null) {
            // Reads the downloaded flag only; it does not check that the file exists.
            rslt = cacheMap.isDownloaded(key);
        }
        return rslt;
    }

    @Override
    public final String getItemPath(String key) {
        String rslt = "";
        if (cacheMap != null) {
            // Empty when no map is live.
            rslt = cacheMap.getPath(key);
        }
        return rslt;
    }

    @Override
    public final String getItemLabel(String key) {
        String rslt = "";
        if (cacheMap != null) {
            // Empty when no map is live.
            rslt = cacheMap.getLabel(key);
        }
        return rslt;
    }

    /**
     * Returns true whenever the item is flagged downloaded and storage is writable, even if the
     * path is empty and nothing is done. The outcome of a real deletion is reported later by
     * broadcast.
     */
    @Override
    public final boolean deleteCached(final String fromUri) {
        boolean rslt = false;
        if (cacheMap != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                if (FileDownloadSettings.isStorageWritable()) {
                    if (cacheMap.isDownloaded(fromUri)) {
                        final String path = cacheMap.getPath(fromUri);
                        if ((path != null) && (path.length() > 0)) {
                            File file = new File(path);
                            if (file.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(
                                        new FileDeleteTask.DeleteResultListener() {
                                            @Override
                                            public void onResult(boolean succeeded) {
                                                // Runs when the background deletion finishes. On
                                                // success the flag is cleared, the status returns to
                                                // READY and DELETED is broadcast; otherwise an error
                                                // with the path is sent.
                                                if (succeeded) {
                                                    cacheMap.setDownloaded(fromUri, false);
                                                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                                    broadcastDeleted(fromUri, path);
                                                } else {
                                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                                }
                                            }
                                        }
                                );
                                deleteTask.execute(path);
                            } else {
                                // The file is already gone, so only the flags are reset and no
                                // broadcast is sent.
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                            }
                        }
                        rslt = true;
                    }
                }
            }
        }
        return rslt;
    }

}
