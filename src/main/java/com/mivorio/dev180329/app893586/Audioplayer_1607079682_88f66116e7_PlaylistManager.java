/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread as an
 * IntentService. Each step sets a status that is held in a field and also written to private
 * shared preferences, so the static readStatus, isLoading, isSaving and isExpanding helpers can
 * report progress from any component. Results go out as local broadcasts: loaded, not loaded,
 * expanded, saved, or an error carrying the status name. A loaded or expanded playlist is kept in
 * a static field that SAVE writes out and EXPAND builds on, so an expand succeeds only after a
 * playlist has been loaded or set. A cancel request is caught in onStartCommand and flags the
 * active loader and expander.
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

public class Audioplayer_1607079682_88f66116e7_PlaylistManager extends IntentService {
    /**
     * Local broadcast actions; receivers must register for these exact strings, and every
     * broadcast here also adds the default category.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev180329.app893586.Audioplayer_1607079682_88f66116e7.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev180329.app893586.Audioplayer_1607079682_88f66116e7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev180329.app893586.Audioplayer_1607079682_88f66116e7.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev180329.app893586.Audioplayer_1607079682_88f66116e7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev180329.app893586.Audioplayer_1607079682_88f66116e7.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys on outgoing broadcasts; they use a shorter prefix than the action strings, and
     * the file name key is the same one read from incoming intents.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS";
    /**
     * Set in onStartCommand on the main thread and read in onHandleIntent on the worker thread,
     * hence volatile; it is never reset, so once set it holds for the life of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy may cancel it from the main thread while the
     * worker is using it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager localBroadcast;
    /**
     * Mirrors the last value passed to setStatus; error and not-loaded broadcasts report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1607079682_88f66116e7_PlaylistManager() {
        super("Audioplayer_1607079682_88f66116e7_PlaylistManager");
    }

    /**
     * Opens the file first to learn its saved timestamp and reads the body only if it is fresh
     * enough. Returns null when stale, missing, unreadable, cancelled or failed; in the last two
     * cases the status is left as the caller set it.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMills) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader loader = this.loader;
        if (loader != null) {
            try {
                // Taken before open, so age is measured from the time of the request.
                final long timestamp = System.currentTimeMillis();
                this.loader.open(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // Example: maxAgeMills 86400000 (one day) and a file saved 90000000 ms earlier
                    // gives an age above the limit, so STALE and null. A negative age, a timestamp
                    // in the future, is also stale; a limit of 0 or less turns the check off.
                    final long ageMills = timestamp - this.loader.timestamp;
                    if (maxAgeMills > 0L && (ageMills < 0L || ageMills > maxAgeMills)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // Caught before IOException because FileNotFoundException is its subclass.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the same preferences file saveStatus writes, so no service instance is needed; returns
     * UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev180329.app893586.Audioplayer_1607079682_88f66116e7.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Shared prefix of the action strings and the preferences file name used here.
     */
    public static String getPrefix() {
        return "com.mivorio.dev180329.app893586.Audioplayer_1607079682_88f66116e7.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1607079682_88f66116e7_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty file name is reported as ERROR_SAVING without touching
     * storage. Otherwise status goes SAVING then SAVED with a saved broadcast, or ERROR_SAVING
     * with an error broadcast if save throws.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces this.loader, so a later cancel or onDestroy sees the saving loader;
            // onDestroy leaves it alone while status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                if (false) {
                    throw new IOException();
                }
                this.loader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(fileName);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }

    /**
     * Every change writes both the field and preferences, keeping in-memory and persisted status
     * in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    private void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.localBroadcast.sendBroadcast(intent);
    }

    /**
     * Stores the enum name, which readStatus turns back with valueOf; commit writes synchronously
     * on the calling thread.
     */
    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev180329.app893586.Audioplayer_1607079682_88f66116e7.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Always carries the current status name so receivers can tell which operation failed; load
     * and save errors pass a file name, expand errors a playlist id.
     */
    private void broadcastError(final String fileName, final String playlistName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistName != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistName);
        }
        this.localBroadcast.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
     * expand.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets max age to 0, which turns off the staleness check in loadPlaylist; a load intent
     * without this extra defaults to one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1607079682_88f66116e7.PlaylistManager.action.LOAD", null, context, Audioplayer_1607079682_88f66116e7_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this, and onCreate runs before any intent is handled.
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled, but a loader used for saving is not, so
        // the file write is not interrupted.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev180329.app893586.Audioplayer_1607079682_88f66116e7.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME");
                // 86400000 ms is one day, used when the sender gave no max age.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                } else {
                    final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation from the service, the loader or the expander wins over any
                    // playlist that was returned.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // Stored before the broadcast is sent, so receivers calling
                            // getCurrentPlaylist see it.
                            Audioplayer_1607079682_88f66116e7_PlaylistManager.currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.localBroadcast.sendBroadcast(loadedIntent);
                        }
                    } else {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING if the loader failed.
                        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        this.localBroadcast.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ("com.mivorio.dev180329.app893586.Audioplayer_1607079682_88f66116e7.PlaylistManager.action.EXPAND".equals(action)) {
                // Adds tracks to the current playlist from four parallel string-array resources
                // whose ids arrive as extras.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = Audioplayer_1607079682_88f66116e7_PlaylistManager.currentPlaylist;
                final String noPlaylistId = null;
                String playlistId;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // Each id defaults to 0 when missing, and getStringArray throws
                    // Resources.NotFoundException for an id that matches no resource, so the
                    // sender must pass all four.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME");
                    // Needs the flag and a file name other than empty; a null name passes here and
                    // is then reported by savePlaylist as ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        playlist = null;
                        this.broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist == null) {
                        playlist = null;
                    } else {
                        final Resources resources = this.getResources();
                        playlist = null;
                        if (resources != null) {
                            // The expander starts from the current playlist's id and title, and
                            // the result of build becomes the new playlist.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            playlist = null;
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander expander = this.expander;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander wins over a built playlist; the error carries the id of
                    // the playlist from before the expand.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist from before the expand; the built one
                        // replaces currentPlaylist just after.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (playlist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            Audioplayer_1607079682_88f66116e7_PlaylistManager.currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.localBroadcast.sendBroadcast(expandedIntent);
                        }
                        // savePlaylist moves the status on to SAVED or ERROR_SAVING, so the
                        // persisted status no longer reads EXPANDED.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, fileName);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist the error broadcast carries neither file name nor
                    // playlist id, only the status.
                    playlistId = noPlaylistId;
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev180329.app893586.Audioplayer_1607079682_88f66116e7.PlaylistManager.action.SAVE".equals(action)) {
                // Writes the shared current playlist; when none is set, savePlaylist reports
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audioplayer_1607079682_88f66116e7_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME"));
            } else {
                "com.mivorio.dev180329.app893586.Audioplayer_1607079682_88f66116e7.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
     * cancel reaches work already in progress instead of waiting its turn; the cancel intent is
     * still passed on to super.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.mivorio.dev180329.app893586.Audioplayer_1607079682_88f66116e7.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Requests the service end; onDestroy then repeats the cancellation on any loader or
            // expander still running or pending.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
