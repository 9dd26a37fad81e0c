/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches the LOAD, EXPAND and SAVE actions.
 * LOAD reads a file through a loader and rejects it when it is older than the allowed age; EXPAND
 * builds a larger playlist from four string-array resources and can then save it; SAVE writes the
 * shared current playlist. Every status change goes to a volatile field and to SharedPreferences,
 * so the static helpers can report progress without the service instance. A CANCEL intent is
 * handled in onStartCommand, outside the work queue, so it can mark running work as cancelled.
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

public class Audio467056_PlaylistManager
        extends IntentService {
    /**
     * Preferences file that holds the persisted status; SAVED_STATUS is the key under which the
     * enum name is stored.
     */
    private static final String SHARED_PREF_NAME = "com.mivorio.dev180329.app893586.Audio467056.PlaylistManager";
    private static final String SAVED_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance; it is replaced by successful load and
     * expand broadcasts and by setCurrentPlaylist, and it is read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true here, so once a CANCEL arrives it affects every later intent this
     * instance handles.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio467056_PlaylistManager() {
        super("Audio467056_PlaylistManager");
    }

    public static String getPrefix() {
        return "com.mivorio.dev180329.app893586.Audio467056.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; a LOAD intent without this
     * extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467056.PlaylistManager.action.LOAD", null, context, Audio467056_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been saved yet; a stored name that is not a constant of the
     * enum makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(SAVED_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(SAVED_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status rather than the field, so any component with a
     * context can query progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a loader or expander that is still at work, unless a save is in progress
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With a null intent there is no action to dispatch, so nothing is done.
        if (intent == null)
            return;

        final String action = intent.getAction();
        if ("com.mivorio.dev180329.app893586.Audio467056.PlaylistManager.action.LOAD".equals(action)) {
            // Status is set before the filename is checked, so an empty name shows LOADING and
            // then ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME");
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the intent lacks the extra.
            long maxAge = intent.getLongExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000l);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked after the load returns, so even a playlist that was read is
            // discarded. A still-cancelled expander left over from an earlier EXPAND also marks
            // this load as cancelled.
            if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A null result carries STALE, NOT_FOUND or ERROR_LOADING. If the loader reported
            // failure without throwing, the status is still LOADING, and
            // broadcastPlaylistNotLoaded sends that name.
            if (playlist != null)
                broadcastPlaylistLoaded(filename, playlist);
            else
                broadcastPlaylistNotLoaded(filename);
        } else {
            if ("com.mivorio.dev180329.app893586.Audio467056.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The id is kept before expanding so that every error broadcast below can name the
                // source playlist.
                String defaultPlaylistId = playlist.id;
                // Each id defaults to 0, which is not a valid resource, so getStringArray would
                // throw; all four extras must be supplied.
                int trackFilesResId = intent.getIntExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", 0);
                int trackTitlesResId = intent.getIntExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", 0);
                int trackDescriptionsResId = intent.getIntExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, but savePlaylist rejects it and reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                Playlist expanded;
                // When already cancelled, an error is broadcast here and flow goes on. Unless the
                // expander check below returns, the null result reaches the else branch, which
                // sets ERROR_EXPANDING and broadcasts a second error.
                if (!cancelled)
                    expanded = expandPlaylist(playlist, trackFilesResId, trackTitlesResId, trackDescriptionsResId, trackTypesResId);
                else {
                    expanded = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                }
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, defaultPlaylistId);
                    return;
                }

                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is given the unexpanded source playlist, while the broadcast
                    // below replaces currentPlaylist with the expanded one.
                    AudioService.onPlaylistExpanded(playlist);
                    if (expanded != null)
                        broadcastPlaylistExpanded(expanded);
                    // The save reports its own SAVED or ERROR_SAVING broadcast after the EXPANDED
                    // one has gone out.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, defaultPlaylistId);
                }
            } else if ("com.mivorio.dev180329.app893586.Audio467056.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while onHandleIntent is busy. The intent is still queued by super and later
        // matches no action.
        if ((intent != null) && ("com.mivorio.dev180329.app893586.Audio467056.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // A fresh loader replaces the field each time, so a cancel always targets the current
        // load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from when the load began, not from when the file finished
                // opening.
                long startTime = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled or failed open leaves the playlist null and the status unchanged.
                if ((!loader.isCancelled()) && (!loader.isFailed())) {
                    long ageInMillis = startTime - loader.timestamp;
                    // With maxAge 86,400,000 and a timestamp 25 hours before startTime, age is
                    // 90,000,000, which is over the limit, so the result is STALE; a timestamp in
                    // the future gives a negative age and is also stale.
                    if ((maxAge > 0l) && ((ageInMillis < 0l) || (ageInMillis > maxAge))) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fn) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                playlist = null;
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private Playlist expandPlaylist(Playlist playlist,
                                    int trackFilesResId, int trackTitlesResId, int trackDescriptionsResId, int trackTypesResId) {
        Playlist expanded = null;
        if (playlist == null)
            return playlist;

        Resources resources = getResources();
        if (resources == null)
            return null;

        // The expander is kept in a field so that onStartCommand and onDestroy can cancel it
        // mid-expand; the source playlist's metadata is copied onto it before expanding.
        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
        if (expander != null) {
            String[] trackFiles = resources.getStringArray(trackFilesResId);
            String[] trackTitles = resources.getStringArray(trackTitlesResId);
            String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            expander.author = playlist.author;
            expander.imageUrl = playlist.imageUrl;
            expander.description = playlist.description;
            expander.link = playlist.link;
            expanded = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes)
                    .build();
        }
        return expanded;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // If any condition fails, flow skips to the error status below, and broadcastError leaves
        // out a null filename.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // The loader field now holds a save loader; onDestroy leaves it running because the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filename);
                // Returning here skips the error reporting; an IOException falls through to it.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the persisted copy are updated together, so broadcasts and readStatus report
     * the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SAVED_STATUS, status);
    }

    private void saveStatus(String pref, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                // commit writes synchronously, which is acceptable on the worker thread and makes
                // the new status visible to readStatus at once.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev180329.app893586.Audio467056.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev180329.app893586.Audio467056.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory("android.intent.category.DEFAULT");

            // Setting the shared playlist here means it changes only when a load succeeds and is
            // broadcast.
            currentPlaylist = playlist;

            intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev180329.app893586.Audio467056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        // Sends the status current at broadcast time, which tells receivers why the load produced
        // no playlist.
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev180329.app893586.Audio467056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory("android.intent.category.DEFAULT");

            // The expanded playlist becomes the one later SAVE and EXPAND intents use.
            currentPlaylist = playlist;

            intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * STATUS is always included; filename and playlist id are added only when known, so receivers
     * must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev180329.app893586.Audio467056.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(intent);
    }
}
