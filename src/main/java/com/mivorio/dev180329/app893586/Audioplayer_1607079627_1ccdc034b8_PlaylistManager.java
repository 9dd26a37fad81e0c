/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records its phase through
 * setStatus, which keeps a volatile field and a SharedPreferences entry in step, so the static
 * queries can read the phase from other components. The playlist being worked on sits in a static
 * field that load, expand and save all read or replace. A cancel request is handled in
 * onStartCommand on the main thread: it sets a flag, cancels the live loader or expander and stops
 * the service, while the worker checks these flags after each step.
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
 * An {@link android.app.IntentService} subclass that loads, expands and saves
 * playlists on a separate handler thread and reports the results through
 * local broadcasts.
 */
public class Audioplayer_1607079627_1ccdc034b8_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.mivorio.dev180329.app893586.Audioplayer_1607079627_1ccdc034b8.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev180329.app893586.Audioplayer_1607079627_1ccdc034b8.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev180329.app893586.Audioplayer_1607079627_1ccdc034b8.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev180329.app893586.Audioplayer_1607079627_1ccdc034b8.PlaylistManager.action.CANCEL";

    /**
     * Prefix for all extra keys; both request intents and result broadcasts use these keys.
     */
    private static final String EXTRA_PRE = "com.mivorio.dev180329.app893586.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PRE + "FILENAME";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PRE + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PRE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PRE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PRE + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PRE + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = EXTRA_PRE + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PRE + "PLAYLIST_ID";

    public static final String EXTRA_MAX_AGE_MILLISEC = EXTRA_PRE + "MAX_AGE_MILLISECS";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; used only when a load intent carries no max-age extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISEC = 24L * 60L * 60L * 1000L; // 1 day

    public static final String BROADCAST_PRE = "com.mivorio.dev180329.app893586.Audioplayer_1607079627_1ccdc034b8.PlaylistManager.broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PRE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PRE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PRE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PRE + "PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = BROADCAST_PRE + "ERROR";

    /**
     * Name of the private preferences file that holds the persisted status under PREF_STATUS.
     */
    private static final String PREFS_PLAYLIST_MANAGER = "com.mivorio.dev180329.app893586.Audioplayer_1607079627_1ccdc034b8.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read in onDestroy and broadcastError, so volatile keeps the
     * latest phase visible across threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread between steps.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader for a load and, later, for a save, so onDestroy must tell the two apart by
     * status.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // Data shared between multiple instances of the class:
    private static Playlist currentPlaylist;

    /**
     * Puts a max age of 0 in the intent, which loadPlaylist treats as "no age limit", so a file of
     * any age is read.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607079627_1ccdc034b8_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISEC, 0L);

        return loadIntent;
    }

    /**
     * Returns UNKNOWN when the preferences hold no status yet; otherwise maps the stored enum name
     * back to its constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus prefStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            prefStatus = PlaylistStatus.valueOf(statusString);
        }

        return prefStatus;
    }

    /**
     * EXPANDING counts as loading because an expand can follow a load before the playlist is
     * final.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as saving because an expand request may end in a save when
        // EXTRA_SAVE_AFTER_EXPANDING is set.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Shared start of the action and broadcast strings above.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev180329.app893586.Audioplayer_1607079627_1ccdc034b8.PlaylistManager.";
    }

    public Audioplayer_1607079627_1ccdc034b8_PlaylistManager() {
        // The string names the worker thread that runs onHandleIntent.
        super("Audioplayer_1607079627_1ccdc034b8_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set here, because every result path in onHandleIntent and the broadcast helpers
        // sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is doing the save and is left alone; otherwise a pending or
        // running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, since an expansion is never part of a
        // save.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; createLoadIntent always supplies
                // 0 instead.
                final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, DEFAULT_MAX_AGE_MILLISEC);

                // A null or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast then carries no filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisec);

                    // Checked after the load returns, so a cancel that came in mid-load wins over
                    // any result, including a playlist that was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            currentPlaylist = playlist;

                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // No playlist and no cancel: the status extra tells why, e.g. STALE for a
                        // two-day-old file under the one-day default, NOT_FOUND, ERROR_LOADING, or
                        // still LOADING when the loader failed without an exception.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = currentPlaylist;
                String playlistId = null;

                if (playlist != null) {
                    playlistId = playlist.id;

                    // Missing resource ids default to 0 and go to getStringArray unchanged.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Save-after needs the flag set and a filename that is not empty; a null
                    // filename passes this check, but savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfter = !"".equals(intent.getStringExtra(EXTRA_FILENAME)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel received before this request started stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist != null ? playlist.id : null);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander copies the current playlist's id, title and metadata,
                            // so the expanded result keeps them and only the tracks come from the
                            // four arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] fileArray = res.getStringArray(filesResId);
                                String[] titleArray = res.getStringArray(titlesResId);
                                String[] descriptionArray = res.getStringArray(descriptionsResId);
                                String[] trackTypeArray = res.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.category = playlist.category;

                                expandedPlaylist = expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).build();
                            }
                        }
                    }

                    // A cancel from onStartCommand can reach the expander while expand runs, so
                    // cancellation is checked before success.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Update the AudioService's info after expansion has succeeded.
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so a receiver calling
                            // getCurrentPlaylist gets the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs on the same worker call, moving status on to SAVING and
                        // then to SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist to expand: ERROR_EXPANDING, and the error broadcast has
                    // no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; if it is null or the filename is missing,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel acts at once even while
        // the worker is busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels any live loader or
                // expander again.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file opened, was not cancelled or failed, and was new
     * enough; in every other case it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the time spent opening the file does not count toward its
                // age.
                long now = System.currentTimeMillis();

                loader.open(this, filename);

                // On cancel or failure no status is set here, so it stays LOADING and the caller's
                // checks decide the broadcast.
                if (!loader.isCancelled() && !loader.isFailed()) { // Is it OK to continue?
                    long ageMillisec = now - loader.timestamp;
                    // With max age 86,400,000 and a file written one hour ago, age 3,600,000 is
                    // within range and the file is read; a timestamp in the future gives a
                    // negative age and counts as STALE unless max age is 0 or less.
                    if (maxAgeMillisec <= 0 || (ageMillisec >= 0 && ageMillisec <= maxAgeMillisec)) {
                        playlist = loader.read(this);

                        setStatus(PlaylistStatus.FRESH);

                        // Update the AudioService's info after playlist has been loaded.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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

    /**
     * Any invalid input or IOException leaves saved false, which ends in ERROR_SAVING and an error
     * broadcast with the given filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any earlier loader field with one that wraps the playlist to write, which
            // is why onDestroy leaves it alone during SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    saved = true;
                    // SAVED is set before the broadcast, so receivers that call getStatus already
                    // see it.
                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Error occurred while saving. Broadcast a message.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory field and the persisted copy in step; the static queries read only the
     * persisted copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the worker goes on
                // to the next step or broadcast.
                prefsEdit.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which phase failed or was cancelled;
     * filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
