/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a process-wide static field. LOAD reads a saved file and may
 * reject it by age, EXPAND builds a new playlist from the current one plus four string-array
 * resources and can save it afterwards, and SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus both in a field and in private shared preferences, which the static
 * query methods read, and each outcome is announced through a local broadcast. A CANCEL request is
 * caught in onStartCommand on the main thread and flags the loader or expander in use, because the
 * worker thread would reach that intent only after the running request ends.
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

public class Audio467694_PlaylistManager
extends IntentService
{
    /**
     * Written on the worker thread and read on the main thread in onDestroy; volatile makes each
     * write visible across the two threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and save; onStartCommand and onDestroy mark it cancelled from the
     * main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL request and never cleared, so any later LOAD or EXPAND handled by this
     * same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    
    public Audio467694_PlaylistManager() {
        super("Audio467694_PlaylistManager");
    }
    
    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so a playlist saved at any
     * time is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467694.PlaylistManager.action.LOAD", null, context, Audio467694_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the read playlist only when the file opens, is neither cancelled nor failed, and
     * passes the age check; every other path returns null. A cancelled or failed open returns
     * without changing the status, so it stays LOADING and onHandleIntent decides what to report.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // The clock is read before open, so the age is measured from when the request
                // started rather than from when the open finished.
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistLoader.open(this, filename);
                if (this.playlistLoader.isCancelled() || this.playlistLoader.isFailed()) {
                    return null;
                }
                // Example: now 10,000, timestamp 4,000 and maximum age 5,000 give an age of 6,000,
                // which exceeds the limit, so the result is STALE; a timestamp of 12,000 gives an
                // age of -2,000 and is rejected as well.
                final long age = currentTimeMillis - this.playlistLoader.timestamp;
                // a positive maximum age rejects saved playlists that are too old or dated in the future
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    playlist = null;
                    return playlist;
                }
                playlist = this.playlistLoader.read(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException ex2) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return null;
    }
    
    /**
     * Reads the status last persisted by setStatus, so any component with a ContextWrapper can
     * query it without binding to the service; when no STATUS key is stored the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev180329.app893586.Audio467694.PlaylistManager", MODE_PRIVATE);
        PlaylistStatus playlistStatus = unknown;
        if (sharedPreferences != null) {
            playlistStatus = unknown;
            if (sharedPreferences.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }
    
    // prefix shared by this service's actions and broadcasts
    public static String getPrefsName() {
        return "com.mivorio.dev180329.app893586.Audio467694.PlaylistManager.";
    }
    
    /**
     * Static, so the playlist outlives each service instance and is shared with other classes
     * through the getter and setter; LOAD and EXPAND replace it, while SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist = null;
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio467694_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * A null playlist or a null or empty filename is rejected before any file work, setting
     * ERROR_SAVING and broadcasting ERROR. A successful write leads to SAVED and PLAYLIST_SAVED,
     * and an IOException ends in ERROR_SAVING with an ERROR broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Putting the saving loader in the shared field lets onDestroy find it, and onDestroy
        // leaves it running while the status is SAVING.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null) {
            return;
        }
        try {
            this.playlistLoader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
            return;
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    // the status is also persisted so other components can query it
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.putStatusPref("STATUS", status);
    }
    
    /**
     * Depends on localBroadcastManager being set in onCreate; local broadcasts reach only
     * receivers registered in this app's process.
     */
    private void broadcastPlaylistSaved(final String filenameStr) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev180329.app893586.Audio467694.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", filenameStr);
        this.localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit writes synchronously, so the new status is stored before the caller goes on to
     * broadcast, and a receiver that calls getStatus sees it.
     */
    private void putStatusPref(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev180329.app893586.Audio467694.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        final SharedPreferences.Editor edit = sharedPreferences.edit();
        if (edit == null) {
            return;
        }
        edit.putString(key, playlistStatus.name());
        edit.commit();
    }
    
    /**
     * The STATUS extra carries the status each caller sets just before calling, so receivers can
     * tell which step failed; filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(final String filenameStr, final String playlistIdStr) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev180329.app893586.Audio467694.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS", this.status.name());
        if (filenameStr != null) {
            intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", filenameStr);
        }
        if (playlistIdStr != null) {
            intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID", playlistIdStr);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio467694_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * These checks read the persisted status, and nothing resets it when the service stops, so
     * they report the last step any instance recorded.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request is handled, since every broadcast goes through this
        // instance.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is in progress, which is
        // left to finish; a pending or running expander is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.mivorio.dev180329.app893586.Audio467694.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME");
            // An intent without this extra gets a maximum age of 86,400,000 ms, which is 24 hours.
            final long maxAge = intent.getLongExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            final Playlist playlist = this.loadPlaylist(filename, maxAge);
            // Checked after loading because a CANCEL can arrive on the main thread at any point
            // during loadPlaylist; when it has, this result replaces any playlist that was read.
            if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev180329.app893586.Audio467694.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // The playlist becomes current before the broadcast is sent, so a receiver
                    // calling getCurrentPlaylist gets it.
                    Audio467694_PlaylistManager.currentPlaylist = playlist;
                    broadcast.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.localBroadcastManager.sendBroadcast(broadcast);
                }
            }
            else {
                // The STATUS extra holds what loadPlaylist left, such as STALE, NOT_FOUND or
                // ERROR_LOADING, or LOADING when the open failed without an exception.
                final Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev180329.app893586.Audio467694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS", this.status.name());
                broadcast.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", filename);
                this.localBroadcastManager.sendBroadcast(broadcast);
            }
        }
        else if ("com.mivorio.dev180329.app893586.Audio467694.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from whatever LOAD or an earlier EXPAND left as the current
            // playlist; with none it fails at once.
            final Playlist original = Audio467694_PlaylistManager.currentPlaylist;
            if (original == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            final String playlistId = original.id;
            // Each of these four ids names a string-array resource read below, and each defaults
            // to 0 when the extra is absent.
            final int filesResId = intent.getIntExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME");
            // Example: an empty filename turns saving off even with the flag set, while a null
            // filename with the flag set still calls savePlaylist, which then reports
            // ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, original.id);
            }
            else {
                final Resources resources = this.getResources();
                if (resources != null) {
                    // The expander takes the original's id and title and, below, its author, link,
                    // image URL and category, so the expanded playlist keeps those values.
                    this.playlistExpander = new Playlist.PlaylistExpander(original.id, original.title);
                    if (this.playlistExpander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.playlistExpander.author = original.author;
                        this.playlistExpander.link = original.link;
                        this.playlistExpander.imageUrl = original.imageUrl;
                        this.playlistExpander.category = original.category;
                        expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // An expander cancelled from the main thread during expand takes priority over any
            // result, and the error carries the original playlist id.
            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                // EXPANDED is recorded before the broadcast and before any save; a following save
                // moves the status on to SAVING and then to SAVED or ERROR_SAVING.
                this.setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(original);
                if (expandedPlaylist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev180329.app893586.Audio467694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    Audio467694_PlaylistManager.currentPlaylist = expandedPlaylist;
                    broadcast.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.localBroadcastManager.sendBroadcast(broadcast);
                }
                if (saveAfterExpanding) {
                    this.savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
        }
        else {
            if ("com.mivorio.dev180329.app893586.Audio467694.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current; when none has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio467694_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME"));
                return;
            }
            "com.mivorio.dev180329.app893586.Audio467694.PlaylistManager.action.CANCEL".equals(action);
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker is still busy with an earlier request; the intent is still passed to super
        // afterwards.
        if (intent != null && "com.mivorio.dev180329.app893586.Audio467694.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
