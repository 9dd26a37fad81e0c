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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio467025_PlaylistManager extends IntentService {

    /**
     * IntentService runs each intent in turn on this one named worker thread, so load, expand and
     * save never overlap within one instance.
     */
    public Audio467025_PlaylistManager() {
        super("Audio467025_PlaylistManager");
    }

    /** Intent action used for loading a playlist. */
    private static final String ACTION_LOAD =
            "com.mivorio.dev180329.app893586.Audio467025.PlaylistManager.action.LOAD";

    /** Intent action used for expanding a playlist. */
    private static final String ACTION_EXPAND =
            "com.mivorio.dev180329.app893586.Audio467025.PlaylistManager.action.EXPAND";

    /** Intent action used for saving a playlist. */
    private static final String ACTION_SAVE =
            "com.mivorio.dev180329.app893586.Audio467025.PlaylistManager.action.SAVE";

    /** Intent action used for cancelling an operation. */
    private static final String ACTION_CANCEL =
            "com.mivorio.dev180329.app893586.Audio467025.PlaylistManager.action.CANCEL";

    /** Intent action used for indicating a playlist has been loaded. */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev180329.app893586.Audio467025.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Intent action used for indicating a playlist was not loaded. */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev180329.app893586.Audio467025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Intent action used for indicating a playlist has been expanded. */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev180329.app893586.Audio467025.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Intent action used for indicating a playlist has been saved. */
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev180329.app893586.Audio467025.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Intent action used for indicating an error. */
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev180329.app893586.Audio467025.PlaylistManager.broadcast.ERROR";

    /** Intent string extra key for filename of playlist to be loaded or saved. */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";

    /** Intent string extra key for maximum playlist age in milliseconds. */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Intent numeric extra key for string array containing filenames for expanded playlist. */
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID";

    /** Intent numeric extra key for string array containing titles for expanded playlist. */
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID";

    /** Intent numeric extra key for string array containing descriptions for expanded playlist. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Intent numeric extra key for string array containing track types for expanded playlist. */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Intent string extra key for playlist ID. */
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID";

    /** Intent string extra key for playlist status. */
    private static final String EXTRA_STATUS =
            "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS";

    /** Intent string extra key for whether or not to save the playlist after expanding. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Creates an intent that makes this service load the given playlist file
     * regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent falls back to one day.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio467025_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename The filename of the playlist.
     * @param maxAgePlaylistMillisecs The maximum age of the playlist in
     * milliseconds, or 0 for no limit.
     * @return The loaded playlist.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgePlaylistMillisecs) {
        // Stays null when the file is stale, missing or unreadable; onHandleIntent reports null as
        // not loaded.
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can mark it cancelled from another
        // thread while this thread is loading.
        fileLoader = new Playlist.PlaylistLoader();

        if (fileLoader != null) {
            try {
                final long nowMillis = System.currentTimeMillis();

                fileLoader.open(this, filename);

                if (!fileLoader.isCancelled()
                        && !fileLoader.isFailed()) {

                    // Example: a file modified 1000 ms before now, with a max age of 86400000,
                    // gives 1000 and counts as fresh.
                    final long millisSinceLastModified = nowMillis
                            - fileLoader.timestamp;

                    // A negative age means the file's timestamp is in the future, and such a file
                    // is treated as stale. With a max age of 0 neither check applies.
                    if (maxAgePlaylistMillisecs > 0
                            && (millisSinceLastModified < 0L || millisSinceLastModified > maxAgePlaylistMillisecs)) {
                        // A stale file leaves the playlist null, so no FRESH status is set and the
                        // playback service is not notified.
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        // Convert to a playlist object
                        playlist = fileLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Notify playback service of new/updated playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (final FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // above the general one. A missing file prints no stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the playlist manager status.
     * @return the current status.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // Reads the persisted status, so any component can call it without the service running. A
        // missing key gives UNKNOWN. A stored name that is not a PlaylistStatus constant makes
        // valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The name and mode must match saveStatus, or reads never see the written
        // values.
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev180329.app893586.Audio467025.PlaylistManager", MODE_PRIVATE);

        if (prefs != null
                && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /** Common prefix of this service's intent actions and broadcasts. */
    public static String getPrefsName() {
        return "com.mivorio.dev180329.app893586.Audio467025.PlaylistManager.";
    }

    /** The last playlist loaded. */
    private static Playlist currentPlaylist = null;

    /** The asynchronous file loader. */
    private volatile Playlist.PlaylistLoader fileLoader;

    /** The asynchronous playlist expander. */
    private volatile Playlist.PlaylistExpander expander;

    /** The current playlist status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Has the ongoing operation been cancelled? */
    private volatile boolean cancelled;

    /** Broadcast manager. */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set the current playlist.
     * @param playlist The playlist to set.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // The field is static, so the playlist outlives the service instance, which IntentService
        // stops once its queue drains.
        currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist and broadcasts the result.
     * @param playlist the playlist to save.
     * @param filename the filename of the file to save to.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // An empty filename counts as missing. The error broadcast carries no playlist ID.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before writing, so isSavingOrExpanding reports true for the whole write and
        // onDestroy leaves the loader alone.
        setStatus(PlaylistStatus.SAVING);
        // The loader is wrapped around the playlist and kept in the field, so a cancel request can
        // reach it.
        fileLoader = new Playlist.PlaylistLoader(playlist);

        if (fileLoader != null) {
            try {
                // Save the playlist
                fileLoader.save(this, filename);
                // Status is persisted before the broadcast, so receivers that call readStatus
                // already see SAVED.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the playlist manager status.
     * @param status the status to set
     */
    private void setStatus(final PlaylistStatus status) {
        // Every change is written through to shared preferences for the static readers. The field
        // is what broadcasts report.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Sends out an error broadcast.
     * @param filename the playlist filename, if any.
     * @param playlistId the current playlist ID.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status comes from the field, so setStatus must run before this for the broadcast to
        // carry the matching value.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // LocalBroadcastManager delivers only to receivers registered in this process.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends out a playlist saved broadcast.
     * @param filename the file the playlist was saved to.
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves a string value to shared preferences.
     * @param key the name with which to save the value.
     * @param status the playlist status to save.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev180329.app893586.Audio467025.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString(key, status.name());
                // commit() writes synchronously on this worker thread, so the status is stored
                // before any broadcast that follows.
                ed.commit();
            }
        }
    }

    /**
     * Gets the current playlist.
     * @return The current playlist, or null if no playlist is loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Is the passed in context currently expanding a playlist?
     * @param context the context to use.
     */
    static boolean isExpanding(final ContextWrapper context) {
        // These checks read the persisted status, which keeps its last value until the next
        // setStatus, even across service restarts.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the passed in context currently loading or expanding a playlist?
     * @param context the context to use.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the passed in context currently saving or expanding a playlist?
     * @param context the context to use.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast helper uses it without
        // a null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish. Only a running or pending load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING
                && fileLoader != null
                && (fileLoader.isRunning() || fileLoader.isPending())) {
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles action in the provided background thread with the provided
     * parameters.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService can pass null when the service restarts after its process was killed.
        // There is nothing to handle then.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is set before validation, so an empty filename still ends as ERROR_LOADING
            // rather than staying at LOADING.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is 86400000 ms = 24 × 60 × 60 × 1000, one day. The load intent built by
            // createLoadIntent passes 0 instead.
            final long maxAgePlaylistMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load the playlist
            final Playlist playlist = loadPlaylist(filename,
                    maxAgePlaylistMillisecs);

            // Check if the operation has been cancelled
            if (cancelled
                    || (fileLoader != null
                    && fileLoader.isCancelled())
                    || (expander != null
                    && expander.isCancelled())) {
                // The cancelled flag is set from the main thread in onStartCommand. It is checked
                // after the load, so a cancelled load never replaces currentPlaylist.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Check if the playlist was not loaded
            if (playlist == null) {
                // Carries the status left by loading, such as STALE or NOT_FOUND, so receivers can
                // tell the cases apart.
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }

            // Set and broadcast playlist
            if (playlist != null) {
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced only on success and before the broadcast, so
                // receivers calling getCurrentPlaylist see the new one.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Copied into a local so a concurrent setCurrentPlaylist cannot swap it mid-expansion.
            // The field changes only after a successful expand.
            final Playlist currentPlaylist = Audio467025_PlaylistManager.currentPlaylist;
            Playlist playlist = null;

            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String currentPlaylistId = currentPlaylist.id;
            // A missing resource ID defaults to 0, and getStringArray throws
            // Resources.NotFoundException for that ID.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off saving after expanding. A null one passes here and is
            // rejected by savePlaylist with ERROR_SAVING.
            final boolean saveAfterExpanding = "".equals(filename) ? false
                    : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);

            } else if (currentPlaylist != null) {
                final Resources resources = getResources();

                if (resources != null) {
                    // Kept in the field so onStartCommand can cancel it while expand runs on this
                    // thread.
                    expander = new Playlist.PlaylistExpander(
                            currentPlaylist.id, currentPlaylist.title);

                    if (expander != null) {
                        final String[] files = resources
                                .getStringArray(filesResId);
                        final String[] titles = resources
                                .getStringArray(titlesResId);
                        final String[] descriptions = resources
                                .getStringArray(descriptionsResId);
                        final String[] trackTypes = resources
                                .getStringArray(trackTypesResId);

                        // The expander only receives the ID and folder, so the remaining metadata
                        // is copied from the source playlist.
                        expander.title = currentPlaylist.title;
                        expander.description = currentPlaylist.description;
                        expander.author = currentPlaylist.author;
                        expander.category = currentPlaylist.category;

                        // Expand playlist
                        playlist = expander.expand(files, titles,
                                descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel arriving during expand takes precedence over any result and leaves
            // currentPlaylist unchanged.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Notify playback service of the expanded playlist
                AudioService.onPlaylistExpanded(currentPlaylist);

                // Set and broadcast expanded playlist
                if (playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio467025_PlaylistManager.currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                // The save runs after the expanded broadcast, so receivers get EXPANDED first and
                // SAVED or an error afterwards.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is current. If it is null, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancel is handled here on the main thread. onHandleIntent processes intents one at a
        // time and would only reach the cancel after the current job ends.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel the playlist manager
            cancelled = true;

            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service drops any intents still queued behind the cancel.
            stopSelf();
        }

        // The cancel intent is still queued for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
