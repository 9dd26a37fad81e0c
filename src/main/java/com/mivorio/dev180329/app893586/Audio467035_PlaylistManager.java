/*
 * Runs playlist work (load from a stored file, expand from string-array resources, save to a file)
 * one intent at a time on the IntentService worker thread, and reports each outcome through
 * LocalBroadcastManager. Each step records a PlaylistStatus both in the status field and in
 * SharedPreferences under "STATUS", so the static is* helpers can query progress without a service
 * instance. The static currentPlaylist is what ACTION_EXPAND and ACTION_SAVE act on, so a
 * successful load or setCurrentPlaylist must come first. Cancellation arrives through
 * onStartCommand on the main thread and reaches the worker through the volatile cancelled flag,
 * loader and expander.
 */
package com.mivorio.dev180329.app893586;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on the IntentService worker thread.
 */
public class Audio467035_PlaylistManager extends IntentService {

    /**
     * These action strings start with getPrefix(); ACTION_CANCEL is acted on in onStartCommand,
     * and the other three do their work in onHandleIntent.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev180329.app893586.Audio467035.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev180329.app893586.Audio467035.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev180329.app893586.Audio467035.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev180329.app893586.Audio467035.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Equals 24 hours (24 × 60 × 60 × 1000 ms), used by onHandleIntent only when a load intent has
     * no max-age extra.
     */
    public static final long DEFAULT_MAX_AGE_IN_MS = 86400000L;
    // Broadcast actions for success
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev180329.app893586.Audio467035.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev180329.app893586.Audio467035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev180329.app893586.Audio467035.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev180329.app893586.Audio467035.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Name of the preferences file; the status is stored in it under the key "STATUS" as the enum
     * constant name.
     */
    public static final String SHARED_PREFS = "com.mivorio.dev180329.app893586.Audio467035.PlaylistManager";
    /**
     * Static, so it is shared with the static getter and setter and is not tied to one service
     * instance.
     */
    private static Playlist currentPlaylist; // Most recently loaded or expanded playlist
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel whatever
     * loader or expander the worker thread last assigned.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the persisted status, read when building the EXTRA_STATUS value of
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio467035_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio467035_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist.
     *
     * @param context The context used to address this service.
     * @param filename The filename of the file to load.
     * @return The load intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio467035_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Setting 0 explicitly means onHandleIntent never falls back to DEFAULT_MAX_AGE_IN_MS for
        // intents built here.
        long defaultAgeMs = 0; // by default the cache of this playlist has no age limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, defaultAgeMs);
        return intent;
    }

    /**
     * Loads the playlist stored under the supplied filename.
     *
     * @param filename
     * @param maxAgeInMs The number of milliseconds after which the stored file is considered
     * stale; 0 or less means no limit.
     * @return The loaded playlist, or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMs) {
        Playlist playlist = null;
        // Shadows the field; it stays null unless an outcome other than FRESH needs recording, so
        // a failed or cancelled open leaves the persisted status at LOADING.
        PlaylistStatus status = null;
        // Stored in the field rather than a local so a cancel request can reach the loader while
        // open or read is in progress.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is measured from the moment this load started, not from when reading
                // finished.
                long thisLoadStartTime = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isFailed() || loader.isCancelled()) {
                    // Nothing to read.
                } else {
                    // Example with a limit of 86400000: a file stamped 90000000 ms before the
                    // start gives an age above the limit and is STALE. A timestamp later than the
                    // start gives a negative age and is also STALE. A limit of 0 or less skips the
                    // age check entirely.
                    long cacheAgeInMs = thisLoadStartTime - loader.timestamp;
                    if (maxAgeInMs > 0 && (cacheAgeInMs < 0 || cacheAgeInMs > maxAgeInMs)) {
                        // Gone stale
                        status = PlaylistStatus.STALE;
                    } else {
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the loaded broadcast and sets currentPlaylist.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Tell the AudioService to switch to this playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before IOException because FileNotFoundException is its
                // subclass; in the other order the compiler rejects it as unreachable.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            if (status != null) {
                setStatus(status);
            }
        }
        // Null for stale, missing, unreadable, failed or cancelled loads; the caller tells these
        // apart by the persisted status.
        return playlist;
    }

    /**
     * Reads the persisted status, so other components can query it without a running service.
     * valueOf throws IllegalArgumentException if the stored name is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when the preferences or the "STATUS" key are absent.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (settings != null) {
            // Read
            if (settings.contains("STATUS")) {
                String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Matches the leading part of the ACTION_ strings and of SHARED_PREFS plus a dot, but not the
     * EXTRA_ keys, which omit the Audio467035 segment.
     */
    public static String getPrefix() {
        return "com.mivorio.dev180329.app893586.Audio467035.PlaylistManager.";
    }

    /**
     * Lets other components choose the playlist that a later ACTION_EXPAND or ACTION_SAVE will
     * use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the supplied playlist under the supplied filename.
     *
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and the
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field while the status is SAVING lets onDestroy see that this
            // save must not be cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        // Reached with success false after an IOException or a failed precondition; the error
        // broadcast then carries ERROR_SAVING.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the preferences file hold the same
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void sendSavedBroadcast(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * commit() writes synchronously, which is what the "Synchronous" notes in onHandleIntent rely
     * on: a static reader sees the new status once setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so one receiver can tell ERROR_LOADING, CANCELLED_LOADING,
     * ERROR_EXPANDING, CANCELLED_EXPANDING and ERROR_SAVING apart; absent filename or id extras
     * are simply left out.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev180329.app893586.Audio467035.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers read the persisted status, so they work from any component holding a
     * ContextWrapper even when the service is not running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast in this class has a manager to
        // send through.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel anything that's running
        if (status != PlaylistStatus.SAVING) { // Saving is uninteruptible
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /*
     * Handles actions passed in the Intent, one at a time, in a separate (background) thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the extras are read, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING); // Synchronous
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only to intents not built by createLoadIntent, which always
                // supplies 0.
                long enclosureMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_IN_MS);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, enclosureMaxAge);
                    // Report cancellation, the loaded playlist or the failure
                    if (cancelled
                            || ((loader != null) && (loader.isCancelled()))
                            || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING); // Synchronous
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The last successfully loaded playlist becomes the one that expand
                            // and save operate on.
                            currentPlaylist = playlist; // the last one loaded is the current one.
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // If playlist doesn't get loaded we should tell people that it failed

                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, e.g. STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader failed or was cancelled
                        // without an exception.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING); // Synchronous
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING); // Synchronous
                // Expansion works on the shared current playlist; with none set, the error
                // broadcast carries neither filename nor id.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // A missing resource-id extra leaves 0, which is not a valid resource id, so
                    // the matching getStringArray call would throw Resources.NotFoundException.
                    final int fileUrlsId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // With a null filename, !"".equals(null) is true, so isSave follows the
                    // boolean extra alone; savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    boolean isSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Expand the playlist
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING); // Synchronous
                        sendErrorBroadcast(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Held in the field so onStartCommand or onDestroy can call cancel()
                            // on it while expand runs.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] fileUrls = res.getStringArray(fileUrlsId);
                                String[] trackTitles = res.getStringArray(titlesId);
                                String[] trackDescriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(typesId);
                                expandedPlaylist = expander.expand(fileUrls,
                                        trackTitles,
                                        trackDescriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Cancellation during expand takes precedence over any playlist that expand
                    // and build produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING); // Synchronous
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED); // Synchronous
                        // Tell the AudioService to switch to this playlist
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Later saves and expands now use the expanded playlist.
                            currentPlaylist = expandedPlaylist; // the last one loaded in the current one.
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // Archive it if doing a save.
                        if (isSave) {
                            // Runs after the expanded broadcast, so the status goes EXPANDED, then
                            // SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, but only after its own argument checks
                // pass.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with earlier intents.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stop this service
            stopSelf();
        }
        // The superclass queues every intent, so ACTION_CANCEL also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
