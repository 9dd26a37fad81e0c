/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-app local broadcasts. Each request arrives as an Intent
 * action. onHandleIntent sends it to loadPlaylist, to an inline expansion from string-array
 * resources, or to savePlaylist, and each path records its progress with updateStatus before
 * broadcasting. Status is held in a volatile field and also written to SharedPreferences, so
 * static helpers can read it from any context. The loaded or expanded playlist is kept in a static
 * field shared by all instances, and a cancel request sets flags from onStartCommand while the
 * worker is busy.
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

public class Audioplayer_1617179902_ff4aaf33cd_PlaylistManager extends IntentService {

    /**
     * SharedPreferences file that holds the persisted status under the key "STATUS"; saveStatus
     * writes it and readStatus reads it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev180329.app893586."
            + "Audioplayer_1617179902_ff4aaf33cd."
            + "PlaylistManager";

    /**
     * Request actions; onHandleIntent matches each one with equals, and onStartCommand also checks
     * for CANCEL.
     */
    private static final String ACTION_LOAD =
            "com.mivorio.dev180329.app893586.Audioplayer_1617179902_ff4aaf33cd.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.mivorio.dev180329.app893586.Audioplayer_1617179902_ff4aaf33cd.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev180329.app893586.Audioplayer_1617179902_ff4aaf33cd.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev180329.app893586.Audioplayer_1617179902_ff4aaf33cd.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered in
     * this app process get them; each one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev180329.app893586."
            + "Audioplayer_1617179902_ff4aaf33cd."
            + "PlaylistManager."
            + "broadcast."
            + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev180329.app893586."
            + "Audioplayer_1617179902_ff4aaf33cd."
            + "PlaylistManager."
            + "broadcast."
            + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev180329.app893586."
            + "Audioplayer_1617179902_ff4aaf33cd."
            + "PlaylistManager."
            + "broadcast."
            + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev180329.app893586."
            + "Audioplayer_1617179902_ff4aaf33cd."
            + "PlaylistManager."
            + "broadcast."
            + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev180329.app893586."
            + "Audioplayer_1617179902_ff4aaf33cd."
            + "PlaylistManager."
            + "broadcast."
            + "ERROR";

    /**
     * Extra keys are used both on incoming request intents and on outgoing broadcasts; STATUS
     * carries a PlaylistStatus name.
     */
    public static final String PARAM_STATUS = "com.mivorio.dev180329.app893586."
            + "PlaylistManager."
            + "extra."
            + "STATUS";
    public static final String PARAM_FILENAME = "com.mivorio.dev180329.app893586."
            + "PlaylistManager."
            + "extra."
            + "FILENAME";
    public static final String PARAM_PLAYLIST_ID = "com.mivorio.dev180329.app893586."
            + "PlaylistManager."
            + "extra."
            + "PLAYLIST_ID";
    public static final String PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev180329.app893586."
            + "PlaylistManager."
            + "extra."
            + "MAX_AGE_MILLISECS";
    public static final String PARAM_FILES_RES_ID = "com.mivorio.dev180329.app893586."
            + "PlaylistManager."
            + "extra."
            + "FILES_RES_ID";
    public static final String PARAM_TITLES_RES_ID = "com.mivorio.dev180329.app893586."
            + "PlaylistManager."
            + "extra."
            + "TITLES_RES_ID";
    public static final String PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev180329.app893586."
            + "PlaylistManager."
            + "extra."
            + "DESCRIPTIONS_RES_ID";
    public static final String PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev180329.app893586."
            + "PlaylistManager."
            + "extra."
            + "TRACK_TYPES_RES_ID";
    public static final String PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev180329.app893586."
            + "PlaylistManager."
            + "extra."
            + "SAVE_AFTER_EXPANDING";

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, which fits in int, so the int
     * product does not overflow before it is widened to long. It applies only when a load request
     * has no max-age extra.
     */
    private static final long MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread; the two threads see each other's progress and
     * cancel requests through them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; the loaded and expanded broadcasts replace it
     * just before sending.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast method can use
     * it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audioplayer_1617179902_ff4aaf33cd_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1617179902_ff4aaf33cd_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the loader that writes the playlist, so it is not
        // marked cancelled here. Only a loader or expander that is still running or pending is
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning()
                    || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning()
                || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is written before the filename is checked, so even an invalid request
                // briefly reads as LOADING.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // Without the extra, playlists older than one day count as stale. createLoadIntent
                // passes 0, which loadPlaylist treats as no age limit.
                final long maxAgeMilliSecs =
                        intent.getLongExtra(
                                PARAM_MAX_AGE_MILLISECS,
                                MAX_PLAYLIST_AGE);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(
                            filename,
                            maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is dropped and reported as an error that names the filename.
                    if (cancelled
                            || (loader != null
                                && loader.isCancelled())
                            || (expander != null
                                && expander.isCancelled())) {
                        // Loading has been cancelled
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastPlaylistLoaded(
                                filename,
                                playlist);
                    }
                    else {
                        // A null result without a cancel means the file was stale, missing or
                        // unreadable, or the loader reported failure and status stayed LOADING;
                        // that status name is sent with the broadcast.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
                else {
                    // A null or empty filename fails at once, without creating a loader.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion always starts from the current static playlist; its id is kept so that
                // error broadcasts can name it.
                Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist != null) {
                    final String playlistId = oldPlaylist.id;
                    // The four ids name string-array resources, which are read only after the
                    // cancel check passes.
                    final int filesResId =
                            intent.getIntExtra(
                                    PARAM_FILES_RES_ID,
                                    0);
                    final int titlesResId =
                            intent.getIntExtra(
                                    PARAM_TITLES_RES_ID,
                                    0);
                    final int descriptionsResId =
                            intent.getIntExtra(
                                    PARAM_DESCRIPTIONS_RES_ID,
                                    0);
                    final int trackTypesResId =
                            intent.getIntExtra(
                                    PARAM_TRACK_TYPES_RES_ID,
                                    0);
                    final String filename = intent.getStringExtra(PARAM_FILENAME);
                    // savePlaylist itself rejects a null or empty name. For example, with no
                    // filename extra and the flag set, this is true, and the save ends in
                    // ERROR_SAVING plus an error broadcast.
                    final boolean saveAfterExpanding =
                            !"".equals(filename)
                                    && intent.getBooleanExtra(
                                            PARAM_SAVE_AFTER_EXPANDING,
                                            false);
                    // A cancel that arrived before this point skips the resource reads and the
                    // creation of the expander.
                    if (cancelled) {
                        // Expanding has been cancelled
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(
                                null,
                                oldPlaylist.id);
                    }
                    else {
                        if (oldPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new expander replaces the field before expanding so that
                                // onStartCommand and onDestroy can cancel this one; it takes the
                                // old playlist's id and title, and its category is copied over.
                                expander =
                                        new Playlist.PlaylistExpander(
                                                oldPlaylist.id,
                                                oldPlaylist.title);
                                if (expander != null) {
                                    String[] files =
                                            resources.getStringArray(filesResId);
                                    String[] titles =
                                            resources.getStringArray(titlesResId);
                                    String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    String[] trackTypes =
                                            resources.getStringArray(trackTypesResId);
                                    expander.category = oldPlaylist.category;
                                    playlist = expander.expand(
                                            files,
                                            titles,
                                            descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    }
                    // As in the load path, a cancel during expansion wins over any result.
                    if (expander != null
                            && expander.isCancelled()) {
                        // Expanding has been cancelled
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        // Order matters here: AudioService is told about the old playlist, then
                        // the broadcast switches currentPlaylist to the new one, and only after
                        // that is the new playlist saved.
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(
                                    playlist,
                                    filename);
                        }
                    }
                    else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is current when the worker handles the request, not the
                // one that was current when the request was sent.
                savePlaylist(
                        getCurrentPlaylist(),
                        intent.getStringExtra(PARAM_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect even while the
     * worker is still busy with an earlier request. The cancel intent is still passed to super and
     * queued, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which cancels again any loader or
                // expander that is still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(
                intent,
                flags,
                startId);
    }

    /**
     * Reads the status that updateStatus wrote, so any component can check it without binding to
     * the service; if the STATUS key is absent it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(
                        PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null
                && prefs.contains("STATUS")) {
            String statusStr =
                    prefs.getString(
                            "STATUS",
                            PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * Returns the preferences name followed by "."; the file itself is opened under PREFS_NAME
     * without the dot.
     */
    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    /**
     * These helpers read the stored status, so they reflect the last committed write, which may
     * come from an earlier run of the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Builds an explicit load intent for this service with max age 0, which turns off the age
     * check, so the stored playlist is read whatever its timestamp.
     */
    static Intent createLoadIntent(
            Context context,
            String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1617179902_ff4aaf33cd_PlaylistManager.class);
        intent.putExtra(
                PARAM_FILENAME,
                filename);
        intent.putExtra(
                PARAM_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    /**
     * Returns a playlist only when open succeeds, the loader is neither cancelled nor failed, and
     * the age check passes. Every other outcome returns null, with the reason in status where one
     * is set.
     */
    private Playlist loadPlaylist(
            String filename,
            long maxAgeMilliSecs) {
        Playlist playlist = null;

        // The field is replaced before open so that a cancel from onStartCommand or onDestroy
        // reaches this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before open, so time spent opening does not count toward
                // the age.
                final long loadStart = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled()
                        && !loader.isFailed()) {
                    // Example with the default limit: a timestamp two days old gives an age of
                    // 172,800,000, which is more than 86,400,000, so the status is STALE and null
                    // is returned. A timestamp in the future gives a negative age and is also
                    // STALE. A limit of 0 or less skips both tests.
                    long age = loadStart - loader.timestamp;
                    if (maxAgeMilliSecs > 0
                            && (age < 0 || age > maxAgeMilliSecs)) // Invalid load timestamp or timestamp too old
                        updateStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the loaded broadcast goes out and before
                        // broadcastPlaylistLoaded replaces currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fnfEx) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give NOT_FOUND rather than ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioEx) {
                ioEx.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a loader that wraps it and reports SAVED or ERROR_SAVING; a null
     * playlist, or a null or empty filename, is reported as an error without touching storage.
     */
    private void savePlaylist(
            Playlist playlist,
            String filename) {
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving, which is why onDestroy leaves it alone while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // keeps the IOException handler reachable
                    if (false)
                        throw new IOException();
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException ioEx) {
                    ioEx.printStackTrace();
                    if (true)
                        updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets currentPlaylist before sending, so receivers that call getCurrentPlaylist in response
     * see the expanded playlist; a null playlist sends nothing.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(
                    PARAM_PLAYLIST_ID,
                    playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Uses the same ordering as the expansion broadcast; the filename is included so receivers can
     * match the reply to their request.
     */
    private void broadcastPlaylistLoaded(
            String filename,
            Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(
                    PARAM_FILENAME,
                    filename);
            intent.putExtra(
                    PARAM_PLAYLIST_ID,
                    playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Carries the current status name, such as STALE or NOT_FOUND, which tells receivers why
     * nothing was loaded.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                PARAM_STATUS,
                status.name());
        intent.putExtra(
                PARAM_FILENAME,
                filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                PARAM_FILENAME,
                filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null filename or id is left out of the broadcast; receivers read the reason from the
     * STATUS extra.
     */
    private void broadcastError(
            String filename,
            String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                PARAM_STATUS,
                status.name());
        if (filename != null)
            intent.putExtra(
                    PARAM_FILENAME,
                    filename);
        if (playlistId != null)
            intent.putExtra(
                    PARAM_PLAYLIST_ID,
                    playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the in-memory field and the stored copy in step; every status change in this class
     * goes through here.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(
                "STATUS",
                status);
    }

    private void saveStatus(
            String key,
            PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(
                        PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor =
                    prefs.edit();
            if (editor != null) {
                editor.putString(
                        key,
                        status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns; all callers run on the worker thread through onHandleIntent.
                editor.commit();
            }
        }
    }
}
