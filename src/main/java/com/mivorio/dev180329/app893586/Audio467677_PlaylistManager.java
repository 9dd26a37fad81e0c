/*
 * Runs playlist work on a background worker thread, one intent at a time: loading a saved
 * playlist, expanding the loaded one from string-array resources, and saving it. Each outcome is
 * reported by a local broadcast. Every step records a PlaylistStatus both in a field and in shared
 * preferences, so other components can poll progress through the static readStatus helpers without
 * binding. The current playlist lives in a static field: EXPAND and SAVE work on whatever LOAD or
 * setLoadedPlaylist put there. Cancel intents are handled on the main thread in onStartCommand,
 * which flags the active loader or expander; the worker checks those flags after each step.
 */
package com.mivorio.dev180329.app893586;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio467677_PlaylistManager extends IntentService {
    /**
     * Holds the last value passed to setStatus. It is volatile because onDestroy reads it on the
     * main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel request, and nothing in this class clears it, so any later LOAD or
     * EXPAND handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Replaced at the start of each load or save. onStartCommand and onDestroy read it from the
     * main thread to mark the running operation cancelled.
     */
    private volatile Playlist.PlaylistLoader fileStorage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives a single service instance and can be read through
     * getLoadedPlaylist while no request is running.
     */
    private static Playlist loadedPlaylist;
    private static final String PREFS_NAME = "com.mivorio.dev180329.app893586.Audio467677.PlaylistManager";
    private static final String ACTION_PREFIX = "com.mivorio.dev180329.app893586.Audio467677.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev180329.app893586.Audio467677.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev180329.app893586.Audio467677.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_LOADED = "com.mivorio.dev180329.app893586.Audio467677.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev180329.app893586.Audio467677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev180329.app893586.Audio467677.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_EXPANDED = "com.mivorio.dev180329.app893586.Audio467677.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.mivorio.dev180329.app893586.Audio467677.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Loads a saved playlist, or returns null.
     * @param filename The name of the saved playlist.
     * @param maxAageMilliSecs If the age of the saved playlist is negative or longer than this value,
     *                         and this value is > 0, the playlist will not be loaded.
     *                         You can skip the max age check by passing zero.
     * @return The loaded playlist, or null.
     */
    private Playlist loadPlaylist(String filename, long maxAageMilliSecs) {
        // The status stays as the caller set it (LOADING) if open reports cancelled or failed; in
        // that case null is returned.
        Playlist playlist = null;
        this.fileStorage = new Playlist.PlaylistLoader();
        if (this.fileStorage != null) {
            try {
                // The clock is read before opening, so the age is measured from the start of the
                // request. Example: saved timestamp 1,000, now 5,000 gives an age of 4,000 ms; a
                // limit of 3,000 marks it STALE, while a limit of 0 loads it. A future timestamp
                // gives a negative age, which is rejected unless the limit is 0 or less.
                long nowMilliSecs = System.currentTimeMillis();
                this.fileStorage.open(this, filename);
                if (!this.fileStorage.isCancelled() && !this.fileStorage.isFailed()) {
                    long loadedAgeMilliSecs = nowMilliSecs - this.fileStorage.timestamp;
                    if (maxAageMilliSecs <= 0 || (loadedAgeMilliSecs >= 0 && loadedAgeMilliSecs <= maxAageMilliSecs)) {
                        playlist = this.fileStorage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written. Because preferences persist, the value
     * may come from an earlier run. An unrecognised stored name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null &&
            prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
            loadedPlaylist = playlist;
        }

    /**
     * Writes the field and the preference together, and the preference uses a synchronous commit,
     * so status readers see each step before the next one starts.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatusPref(KEY_STATUS, status);
    }

    public Audio467677_PlaylistManager() {
        super("Audio467677_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio467677_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check. Without this extra, onHandleIntent would default
        // to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both checks read the persisted status rather than the instance field, so they work from any
     * component that has a ContextWrapper.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside this app's process, so receivers must register with the same
        // LocalBroadcastManager.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a running save is left to finish; other unfinished work is cancelled
        if (this.status != PlaylistStatus.SAVING) {
            if (this.fileStorage != null &&
                (this.fileStorage.isRunning() || this.fileStorage.isPending())) {
                this.fileStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Unlike the loader, the expander is cancelled regardless of status, including while a
        // save follows an expand.
        if (this.expander != null &&
            (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default is 1000*60*60*24 = 86,400,000 ms, one day; createLoadIntent passes 0
                // instead.
                long maxPlaylistAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // A null or empty filename sends an error broadcast carrying only the status,
                // since broadcastError leaves out a null filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                Playlist playlist = this.loadPlaylist(filename, maxPlaylistAgeMilliSecs);
                // Cancellation can come from the flag, the loader state, or an expander left over
                // from an earlier EXPAND; any of these suppresses the result.
                if (this.cancelled
                    || (this.fileStorage != null && this.fileStorage.isCancelled())
                    || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so a receiver that calls getLoadedPlaylist sees
                        // the new playlist.
                        setLoadedPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
                else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when open was cancelled or failed without an
                    // exception.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            /*
             * Expand the loaded playlist with the tracks from the given string array resources.
             */
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local variable because setLoadedPlaylist can replace the static
                // field while this request runs.
                Playlist expandingPlaylist = loadedPlaylist;
                if (expandingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                String expandingPlaylistId = expandingPlaylist.id;
                // All four resource ids must be supplied. A missing one defaults to 0, which
                // getStringArray rejects with Resources.NotFoundException.
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Save happens only when the flag is set and the filename is not empty. A null
                // filename passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                final boolean save = (!"".equals(filename) &&
                                      intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expanded = null;
                // When already cancelled, nothing is built, so expanded stays null for the checks
                // below.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, expandingPlaylist.id);
                }
                else {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] types = resources.getStringArray(trackTypesResourceId);
                            // Author, image and description are copied onto the expander so that
                            // the built playlist keeps the source playlist's metadata.
                            this.expander.author = expandingPlaylist.author;
                            this.expander.imageUrl = expandingPlaylist.imageUrl;
                            this.expander.description = expandingPlaylist.description;
                            expanded = this.expander.
                                expand(files, titles, descriptions, types).
                                build();
                        }
                    }
                }
                // Cancellation during expand is checked before the result is published or saved.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, expandingPlaylistId);
                    return;
                }
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist object, while the broadcast and
                    // loadedPlaylist get the newly built one.
                    AudioService.onPlaylistExpanded(expandingPlaylist);
                    if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setLoadedPlaylist(expanded);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on the same worker thread after the expanded broadcast, moving
                    // the status on to SAVING and then SAVED or ERROR_SAVING.
                    if (save) {
                        this.savePlaylist(expanded, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, expandingPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                //savePlaylist() handles a null loadedPlaylist.
                this.savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                //handled in onStartCommand
            }
        }
    }

    /**
     * Saves the playlist to the given file.
     * @param playlist
     * @param filename The name to save the playlist under.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING. Only a
        // successful save returns early, so the error tail also runs after an IOException.
        if (playlist != null &&
            filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileStorage means a cancel request arriving now marks this save loader as
            // cancelled.
            this.fileStorage = new Playlist.PlaylistLoader(playlist);
            if (this.fileStorage == null) {
                return;
            }
            try {
                this.fileStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio467677_PlaylistManager.BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Receivers always get the status. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio467677_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name()); //e.g. PlaylistStatus.CANCELLED_EXPANDING
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the main thread, so a cancel takes effect while the worker is busy. The CANCEL
     * intent is still queued by super, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancel requests are handled here, outside the worker thread
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.fileStorage != null) {
                    this.fileStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void saveStatusPref(String key, PlaylistStatus status){
        SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null){
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null){
                editor.putString(key, status.name());
                // commit writes synchronously, unlike apply, so the status is on disk before
                // setStatus returns.
                editor.commit();
            }
        }
    }
}
