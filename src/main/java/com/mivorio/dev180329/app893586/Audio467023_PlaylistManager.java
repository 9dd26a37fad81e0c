/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, driven by LOAD, EXPAND, SAVE and CANCEL action intents. A LOAD reads a stored playlist
 * through a loader and can reject it as stale by age. An EXPAND builds a fuller playlist from the
 * current one plus four string-array resources, and can save it afterwards. The result becomes the
 * static current playlist, shared with the static getters and AudioService callbacks. Each step's
 * status goes to a volatile field and SharedPreferences, so other components can poll it, and
 * outcomes are announced through local broadcasts.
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

public class Audio467023_PlaylistManager extends IntentService {
    /**
     * Intent extra keys. The four *_RES_ID extras carry string-array resource ids read during
     * EXPAND, and STATUS carries a PlaylistStatus name in outgoing broadcasts.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Absent from a LOAD intent, this defaults to 24 hours in onHandleIntent; zero or a negative
     * value turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Preferences file holding the last status under PREF_STATUS, read back by readStatus from any
     * ContextWrapper.
     */
    private static final String PREFS_NAME = "com.mivorio.dev180329.app893586.Audio467023.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static so that it outlives each service instance and is shared with getCurrentPlaylist,
     * setCurrentPlaylist and the EXPAND and SAVE actions.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread. Nothing resets it, so once set it stays true for this instance.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * One field serves both loading and saving. savePlaylist replaces it, which is why onDestroy
     * avoids cancelling it while saving.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * The common prefix of this service's action and broadcast strings.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev180329.app893586.Audio467023.PlaylistManager.";
    }

    public Audio467023_PlaylistManager() {
        super("Audio467023_PlaylistManager");
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is acted on here because onHandleIntent would only see it after the running
            // request finished. Flagging the loader and expander lets their own checks stop the
            // work already in progress.
            if ("com.mivorio.dev180329.app893586.Audio467023.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The intent, CANCEL included, is still queued by IntentService. onHandleIntent then does
        // nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // The loader is left alone during SAVING because savePlaylist reuses it for writing, and
        // cancelling it would interrupt the save. Only pending or running work is cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        Resources resources;
        Playlist playlist;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev180329.app893586.Audio467023.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast carries no filename extra because it is null or empty.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, used when the caller gave no max
                // age.
                Playlist loaded = loadPlaylist(filename, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L));
                // Cancellation is checked after loadPlaylist returns, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist was read. A leftover cancelled expander
                // from an earlier request also counts.
                if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())) {
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (loaded != null) {
                            if (loaded != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.mivorio.dev180329.app893586.Audio467023.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory("android.intent.category.DEFAULT");
                                // Set before broadcasting, so receivers calling getCurrentPlaylist
                                // see the newly loaded playlist.
                                currentPlaylist = loaded;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                                this.localBroadcastManager.sendBroadcast(loadedIntent);
                                return;
                            }
                            return;
                        }
                        // A null result here carries the status loadPlaylist left behind. That is
                        // STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader reported
                        // failure without throwing.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev180329.app893586.Audio467023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        this.localBroadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if ("com.mivorio.dev180329.app893586.Audio467023.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist already loaded or set. Without one it reports
                // ERROR_EXPANDING with neither filename nor id.
                Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    // Callers must supply all four resource ids, because 0 is the default and
                    // names no resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filenameAfterExpanding = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename. A null filename passes this
                    // test, but savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filenameAfterExpanding) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL received before this request started is reported here, and playlist
                    // stays null. The check at the expander below can still send a second
                    // cancelled error if an older expander is cancelled.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        playlist = null;
                    } else if (current == null || (resources = getResources()) == null) {
                        playlist = null;
                    } else {
                        // Author, image URL and category are copied from the current playlist so
                        // that the expanded one keeps them.
                        this.expander = new Playlist.PlaylistExpander(current.id, current.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.author = current.author;
                            this.expander.imageUrl = current.imageUrl;
                            this.expander.category = current.category;
                            playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    }
                    // A cancelled expander takes priority, so even a built playlist is discarded
                    // with CANCELLED_EXPANDING.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the playlist from before expansion, before
                        // currentPlaylist is replaced and the broadcast is sent.
                        AudioService.onPlaylistExpanded(current);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev180329.app893586.Audio467023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.localBroadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs on this same worker thread after the EXPANDED broadcast. It
                        // moves the status to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filenameAfterExpanding);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev180329.app893586.Audio467023.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current. A null playlist or filename ends with ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if ("com.mivorio.dev180329.app893586.Audio467023.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Every status change updates both the volatile field, used by onDestroy and the broadcasts,
     * and the persisted copy used by the static readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a reader in another component sees the new
                // status as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. The stored value is an enum name written by
     * persistStatus, so valueOf maps it straight back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            return PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * True while a LOAD or EXPAND is in progress, judged only by the persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * True while a SAVE or EXPAND is in progress, judged only by the persisted status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null and sets the status on every failure path. The status is STALE for an old file,
     * NOT_FOUND for a missing file, ERROR_LOADING for other I/O errors, and LOADING if the loader
     * flags failure or was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The time is taken before opening, so a slow open does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (!this.loader.isCancelled()) {
                    if (this.loader.isFailed()) {
                        return null;
                    }
                    // For example, with timestamp 1000, now 5000 and a max of 3000, the age is
                    // 4000 and the file is STALE. A timestamp ahead of now gives a negative age,
                    // which is also treated as STALE.
                    long fileAge = now - this.loader.timestamp;
                    if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified on the worker thread before onHandleIntent checks
                    // for cancellation.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename, and announces either PLAYLIST_SAVED or
     * ERROR carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field marks this as the active operation, which onDestroy respects
        // while the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev180329.app893586.Audio467023.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Always carries the current status name. The filename and playlist id are added only when
     * non-null, so receivers must allow for either extra being missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev180329.app893586.Audio467023.PlaylistManager.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Sets a max age of 0, which disables the staleness check, so a file of any age loads.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent("com.mivorio.dev180329.app893586.Audio467023.PlaylistManager.action.LOAD", null, context, Audio467023_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
}
