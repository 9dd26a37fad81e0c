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
 * Runs load, expand, save and cancel requests for the playlist on one worker thread, one intent at
 * a time. The status is written to private preferences so the static readers can query it from
 * elsewhere. Results are announced through local broadcasts whose actions start with the broadcast
 * prefix.
 */
public class Audio466033_PlaylistManager extends IntentService {
    // Preference name when storing status info.
    private static final String COM_ANDROMO_DEV180329_APP893586_AUDIO466033_PLAYLIST_MANAGER = "com.mivorio.dev180329.app893586.Audio466033.PlaylistManager";
    // Prefix for action name when sending broadcasts.
    private static final String COM_ANDROMO_DEV180329_APP893586_AUDIO466033_PLAYLIST_MANAGER_BROADCAST = "com.mivorio.dev180329.app893586.Audio466033.PlaylistManager.broadcast.";
    private static final String ACTION_BROADCAST_ERROR = COM_ANDROMO_DEV180329_APP893586_AUDIO466033_PLAYLIST_MANAGER_BROADCAST
            + "ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = COM_ANDROMO_DEV180329_APP893586_AUDIO466033_PLAYLIST_MANAGER_BROADCAST
            + "PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = COM_ANDROMO_DEV180329_APP893586_AUDIO466033_PLAYLIST_MANAGER_BROADCAST
            + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = COM_ANDROMO_DEV180329_APP893586_AUDIO466033_PLAYLIST_MANAGER_BROADCAST
            + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = COM_ANDROMO_DEV180329_APP893586_AUDIO466033_PLAYLIST_MANAGER_BROADCAST
            + "PLAYLIST_EXPANDED";
    // Actions for invoking the service.
    private static final String ACTION_PREFIX = "com.mivorio.dev180329.app893586.Audio466033.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Extra names for passing data to service.
    private static final String EXTRA_PREFIX = "com.mivorio.dev180329.app893586.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX
            + "extra.FILENAME";
    // The maximum age, in milliseconds, that a loaded playlist may have.
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    // Preference key of the stored status.
    private static final String KEY_STATUS = "STATUS";

    /**
     * Returns the prefix of the intent actions for controlling the playlist.
     *
     * @return the action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Creates and returns an intent for a load.
     *
     * @param filename  the filename to load from.
     * @return the intent.
     */
    static Intent createLoadIntent(Context appContext,
            String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, appContext, Audio466033_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Load without any constraint for age.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    // The currently loaded/active playlist.
    private static Playlist currentPlaylist;
    // The current status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Are we currently cancelled?
    private volatile boolean cancelled;
    // The playlist loader, being used to load a playlist from file.
    private volatile Playlist.PlaylistLoader loader;
    // The playlist expander, being used to expand the playlist.
    private volatile Playlist.PlaylistExpander expander;
    // The local broadcast manager, used for sending notifications to our local components.
    private LocalBroadcastManager broadcastManager;

    /**
     * Constructor
     */
    public Audio466033_PlaylistManager() {
        super("Audio466033_PlaylistManager");
    }

    /**
     * Sets the currently loaded playlist.
     *
     * @param playlist the playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the currently loaded playlist.
     *
     * @return the playlist, or null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get hold of the broadcast manager for broadcasting messages.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Dispatch the cancellation to the loader, just in case it's currently running.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            // The state field is set directly because the loader is cancelled here without calling
            // any method on it.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Dispatch the cancellation to the expander, just in case it's currently running.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handler called when instructed to do some work.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Do we have an intent?
        if (intent != null) {
            // Get the action.
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Update the status.
                setStatus(PlaylistStatus.LOADING);
                // Extract the filename and max age from the intent.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default is 86400000 ms, which is 24 × 60 × 60 ×
                // 1000, or 24 hours.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                // Is there a filename?
                Playlist loadedPlaylist = null;
                // The error broadcast carries no filename here, because broadcastError drops a
                // null filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Call in to load the playlist.
                    loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Any of the three cancellation signals produces CANCELLED_LOADING, even when
                    // a playlist was actually read.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Did we load the playlist?
                        if (loadedPlaylist == null) {
                            // Let anyone listening know that the playlist wasn't loaded.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        } else {
                            // Make it the current playlist and let anyone listening know.
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting, so receivers calling getCurrentPlaylist see
                            // the new playlist.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Update the status.
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy, so a later change to the static field does not affect this
                // expansion.
                Playlist playlist = currentPlaylist;
                // Is there a playlist to expand?
                if (playlist != null) {
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    // Extract the resource IDs and the filename from the intent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Create an expander object.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.author = playlist.author;
                                currentExpander.category = playlist.category;
                                currentExpander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = currentExpander
                                        .expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion never
                    // replaces the current playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion. The
                        // static field is replaced only below.
                        AudioService.onPlaylistExpanded(playlist);
                        // Make it the current playlist and let anyone listening know.
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        // Saving happens after the EXPANDED broadcast, so the status then moves on
                        // to SAVING, and after that to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expanding requires a playlist that was already loaded or set.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Update the status.
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or no filename, this ends as ERROR_SAVING together with
                // an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel can take effect while an
     * earlier load or expand is still running. The flag belongs to this instance, and a new
     * instance after stopSelf starts uncancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Is it a cancellation?
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Flag the cancellation before the queued work is processed.
            cancelled = true;
            // Dispatch the cancellation to the loader, just in case it's currently running.
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // Dispatch the cancellation to the expander, just in case it's currently running.
            if (expander != null) {
                expander.cancel();
            }
            // Stop the service.
            stopSelf();
        }
        // The cancel intent is still queued, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId); 
    }

    // ------------------------------------------------------------------------------
    // GENERAL METHODS
    // ------------------------------------------------------------------------------

    /**
     * Static method for reading the status in a convenient way.
     *
     * @param contextWrapper context wrapper
     * @return the status.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // When nothing has been stored yet, the result is UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Read the stored status if we can.
        SharedPreferences prefs = contextWrapper
                .getSharedPreferences(
                        COM_ANDROMO_DEV180329_APP893586_AUDIO466033_PLAYLIST_MANAGER,
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a current
            // constant name, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Is the playlist expanding?
     *
     * @param contextWrapper context wrapper
     * @return true if it is.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Is the playlist loading or expanding?
     *
     * @param contextWrapper context wrapper
     * @return true if it is.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Is the playlist saving or expanding?
     *
     * @param contextWrapper context wrapper
     * @return true if it is.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Called by operations to record progress, etc.
     *
     * @param status the new status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first, and then the preference is written for readers outside this
        // instance.
        this.status = status;
        // Write it to a preference.
        putStatus(KEY_STATUS, status);
    }

    /**
     * Broadcasts that an operation on the playlist has failed.
     *
     * @param filename   the source filename.
     * @param playlistId the playlist ID.
     */
    private void broadcastError(String filename, String playlistId) {
        // Construct an intent to let anyone listening know that there's an error.
        Intent intent = new Intent();
        // Set the action.
        intent.setAction(ACTION_BROADCAST_ERROR);
        // Add the category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add the status in case anyone is interested.
        intent.putExtra(EXTRA_STATUS, status.name());
        // Was there a filename?
        if (filename != null) {
            // Add the filename in case anyone's interested.
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        // Was there a playlist ID?
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcast.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that the playlist has been saved.
     *
     * @param filename the target filename.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the status in a preference.
     *
     * @param key    the preference key.
     * @param status the status to be stored.
     */
    private void putStatus(String key, PlaylistStatus status) {
        // Store it away.
        SharedPreferences prefs = getSharedPreferences(
                COM_ANDROMO_DEV180329_APP893586_AUDIO466033_PLAYLIST_MANAGER,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Set the status.
                edit.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // any broadcast that follows.
                edit.commit();
            }
        }
    }

    /**
     * Loads the playlist from the given path.
     *
     * @param filename the filename of the playlist.
     * @param maxAge   the age of the cached version in milliseconds.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null unless the status ends as FRESH.
        Playlist result = null;
        // Create a loader object.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Get the current timestamp.
                long now = System.currentTimeMillis();
                // Use the loader to perform the load.
                loader.open(this, filename);
                // The timestamp was taken before the load. For example, maxAge 86400000 and data
                // 90000000 ms old give STALE. A timestamp in the future gives a negative age,
                // which is also STALE unless maxAge is 0 or less.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Work out the age of the loaded data.
                    long age = now - loader.timestamp;
                    // Was there a maximum age?
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // Get the playlist from the loader.
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Let the audio service know about the loaded playlist.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // Flag as stale.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This must come before the IOException catch, because FileNotFoundException is a
                // subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Record the error.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Saves the playlist to the given file.
     *
     * @param playlist the playlist to save.
     * @param filename the target filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or a null playlist, skips straight to the error path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Create a loader object for the playlist.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // On success the method returns here, so the error path runs only for bad input or
                // an IOException.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                // Record the error.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

}
