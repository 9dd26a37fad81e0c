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
 * An {@link IntentService} subclass for loading and expanding playlists.
 */
public class Audio467685_PlaylistManager extends IntentService {

    // Broadcast Intent actions
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev180329.app893586.Audio467685.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev180329.app893586.Audio467685.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev180329.app893586.Audio467685.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev180329.app893586.Audio467685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR = "com.mivorio.dev180329.app893586.Audio467685.PlaylistManager.broadcast.ERROR";

    // Intent actions
    public static final String ACTION_LOAD = "com.mivorio.dev180329.app893586.Audio467685.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev180329.app893586.Audio467685.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev180329.app893586.Audio467685.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev180329.app893586.Audio467685.PlaylistManager.action.CANCEL";

    // Intent data extras
    public static final String PLAYLIST_FILENAME_EXTRA = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";
    public static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID";
    public static final String MAX_AGE_MILLIS_EXTRA = "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String STATUS_EXTRA = "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS";

    // Intent extras for expand action
    public static final String FILES_RES_ID_EXTRA = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Currently loaded playlist
    private static Playlist currentPlaylist = null;

    // Default maximum age for a playlist file.
    private static final long DEFAULT_MAX_AGE_MILLIS = 24L * 60L * 60L * 1000L;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, so it must stay volatile. Once set it stays true for this service instance.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced for every load or save, and read by onDestroy and onStartCommand from the main
     * thread. The volatile field lets a cancel reach the job currently running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    public Audio467685_PlaylistManager() {
        super("Audio467685_PlaylistManager");
    }

    /**
     * Call this method to create an {@link Intent} suitable for starting {@link Audio467685_PlaylistManager}
     * to load a playlist with the specified {@code filename}.
     *
     * @param context The context to use
     * @param filename The name of the file in which the playlist is stored
     *
     * @return An {@link Intent} that can be passed into methods such as
     * {@link Context#startService(Intent)}.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // The intent names this class directly, so it only ever starts this service.
        final Intent newIntent = new Intent(ACTION_LOAD, null, context, Audio467685_PlaylistManager.class);
        newIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        // A max age of 0 turns off the staleness check, so any saved file loads regardless of age.
        // Without this extra, onHandleIntent falls back to DEFAULT_MAX_AGE_MILLIS (86,400,000 ms,
        // one day).
        newIntent.putExtra(MAX_AGE_MILLIS_EXTRA, 0L);
        return newIntent;
    }

    /**
     * Load a playlist from a file
     *
     * @param filename                 The name of the file to load the playlist from
     * @param maxAgeInMillisecsIfNotSaved The maximum age in milliseconds a file can be. If the file
     *                                 is older than this the playlist will not be loaded into the
     *                                 playlist manager
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecsIfNotSaved) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so a file touched during the load counts as
                // younger, not older.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                // The file is read only when load left the loader neither cancelled nor finished.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.timestamp;
                    // A positive limit rejects files that are too old and also files stamped in
                    // the future (negative age). For example, with a 1,000 ms limit, an age of
                    // 1,500 or -10 gives STALE.
                    if (maxAgeInMillisecsIfNotSaved > 0 && (age < 0 || age > maxAgeInMillisecsIfNotSaved)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Put the playlist in the playlist database so it's available from the service
                        AudioService.onPlaylistLoaded(playlist);
                    }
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

    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // This file name and key must match saveStatus, or readers will see UNKNOWN.
        final SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev180329.app893586.Audio467685.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Before the first status is written, the result is UNKNOWN. A stored name that is no
            // longer an enum constant makes valueOf throw IllegalArgumentException.
            if (sharedPreferences.contains("STATUS")) {
                final String currentStatusAsString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(currentStatusAsString);
            }
        }

        return result;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev180329.app893586.Audio467685.PlaylistManager.";
    }

    // Sets the current playlist
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Save the current or specified playlist in the specified file
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Starts as true so every path that does not reach a successful save ends in ERROR_SAVING
        // plus an error broadcast. That covers a null playlist, a null or empty filename, and an
        // IOException.
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    error = false;
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast a success message
                    broadcastPlaylistSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            // Broadcast an error
            broadcastError(filename, null);
        }
    }

    // Set and save the status of the current load/expand/save operation
    private void setStatus(final PlaylistStatus status) {
        // The status is kept in memory for broadcasts from this instance. It is also committed
        // synchronously to preferences so the static isLoading, isExpanding and
        // isSavingOrExpanding checks see it from other components.
        this.status = status;
        saveStatus("STATUS", status);
    }

    // Broadcast a message saying that the playlist was saved
    private void broadcastPlaylistSaved(final String filename) {
        // Broadcast an intent to indicate that the playlist has been saved
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Store a PlaylistStatus by name in shared preferences
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev180329.app893586.Audio467685.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    // Broadcast an error message
    private void broadcastError(final String filename, final String currentPlaylistId) {
        // Broadcast an intent to indicate that an error has occurred
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports the status as set just before the call, so callers must call setStatus
        // first.
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        }
        if (currentPlaylistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, currentPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // Get the current playlist or null if there isn't one
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Returns true if the playlist manager is expanding a playlist
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    // Returns true if the playlist manager is loading or expanding a playlist
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Returns true if the playlist manager is saving or expanding a playlist
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Service is being destroyed, so terminate any loading or expanding operations
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isFailed())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each branch sets a status before its work starts, so status polling shows progress
            // while the work runs.
            if (ACTION_LOAD.equals(action)) {
                // Load the specified playlist if it's not too old
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                // The extra is always present when the intent comes from createLoadIntent (0
                // there). The one-day default applies only to intents built elsewhere.
                final long maxAgeMillisecsBeforeItIsOld = intent.getLongExtra(MAX_AGE_MILLIS_EXTRA, DEFAULT_MAX_AGE_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecsBeforeItIsOld);
                    // Cancellation from any source overrides the result, and a loaded playlist is
                    // then discarded rather than published.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // Broadcast an error
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // Broadcast an intent to indicate that the playlist has been loaded
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is assigned before broadcasting, so receivers
                            // calling getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // Broadcast an intent to indicate that the playlist was not loaded
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                            // apart.
                            broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                            broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Broadcast an error
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                String currentPlaylistId = null;
                if (playlist != null) {
                    currentPlaylistId = playlist.id;
                    // A missing extra gives resource id 0, which Resources.getStringArray rejects
                    // with NotFoundException.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                    // A missing filename (null) still passes this check. savePlaylist then rejects
                    // it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander starts from the current playlist's root path,
                                // items, folder and version.
                                expandedPlaylist = expander.expand(
                                                files,
                                                titles,
                                                descriptions,
                                                trackTypes)
                                        .build();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Put the playlist in the playlist database so it's available from the service
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            // Broadcast an intent to indicate that the playlist has been expanded
                            final Intent broadcastInent = new Intent();
                            broadcastInent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastInent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static one before the broadcast
                            // and before the optional save.
                            currentPlaylist = expandedPlaylist;
                            broadcastInent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastInent);
                        }

                        if (saveAfterExpanding) {
                            // Save the playlist after completing expansion
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // Broadcast an error
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Broadcast an error
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_FILENAME_EXTRA));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because IntentService runs intents one at a time on a worker
            // thread. A queued cancel would only be seen after the running job ended. This method
            // runs on the main thread as soon as the intent arrives.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping triggers onDestroy, which also cancels a running loader or expander.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent,flags,startId);
    }
}
