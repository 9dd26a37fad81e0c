/*
 * Runs playlist work on a background IntentService worker: loading a saved playlist file,
 * expanding the current playlist from string-array resources, and saving the current playlist to a
 * file. Each request arrives as an Intent and is handled in order in onHandleIntent. Progress is
 * kept in a status field, which is also written to private SharedPreferences so other components
 * can query it through readStatus. Results go out as local broadcasts. The static currentPlaylist
 * is shared with callers and is replaced whenever a playlist is broadcast. A CANCEL intent is
 * acted on in onStartCommand on the main thread, so it can stop a load or expansion that is
 * already running.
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

public class Audioplayer_1602258284_5f27240963_PlaylistManager extends IntentService {
    /**
     * PREFIX builds the action and broadcast names, and PREFS_NAME names the preferences file that
     * holds the status; extras use a separate, shorter prefix.
     */
    private static final String PREFIX = "com.mivorio.dev180329.app893586.Audioplayer_1602258284_5f27240963.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev180329.app893586.Audioplayer_1602258284_5f27240963.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.mivorio.dev180329.app893586.PlaylistManager.extra.";

    /**
     * 1000 * 60 * 60 = 3,600,000 ms, and times 24 gives 86,400,000 ms per day.
     */
    private static final long MILLIS_PER_HOUR = 1000 * 60 * 60;
    private static final long MILLIS_PER_DAY = MILLIS_PER_HOUR * 24;

    /**
     * Used only when a LOAD intent has no max-age extra; createLoadIntent always supplies one.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = MILLIS_PER_DAY;

    // Actions
    private static final String ACTION_LOAD   = PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND = PREFIX+"action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX+"action.CANCEL";
    private static final String ACTION_SAVE   = PREFIX+"action.SAVE";

    // Extras
    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";

    // Extras for broadcasts
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";

    private static final String BROADCAST_PREFIX = PREFIX+"broadcast.";

    // Broadcast actions.
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";

    /**
     * These fields are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Nothing in this class resets the flag, so once set, every later LOAD or EXPAND handled by
     * this service instance reports as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so the playlist outlives any single service instance; broadcast() overwrites it with
     * each loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the status; setStatus also persists it under the key "STATUS".
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1602258284_5f27240963_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so an old file is still
        // read.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException if
     * the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String str = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(str);
        }
        return status;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True during EXPANDING as well as SAVING, since an expansion may finish by saving.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    public Audioplayer_1602258284_5f27240963_PlaylistManager() {
        super("Audioplayer_1602258284_5f27240963_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a loader or
     * expander that the worker thread is currently running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, and the expander by
                    // calling its cancel method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // A CANCEL intent is still queued here and later reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Only cancel the loader if not currently saving.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread, so one action ends before the
        // next begins.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The cancel check runs after loadPlaylist returns, so a cancel during the
                    // read wins over any playlist that was obtained.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcast(BROADCAST_PLAYLIST_LOADED, playlist, filename, true);
                    } else {
                        // Reached when the file is missing, stale or fails to read; loadPlaylist
                        // has already set the matching status, which this broadcast carries.
                        broadcast(BROADCAST_PLAYLIST_NOT_LOADED, null, filename, true);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared currentPlaylist; with none set, it fails at
                // once with ERROR_EXPANDING and no ids.
                Playlist rootPlaylist = getCurrentPlaylist();
                if (rootPlaylist != null) {
                    String rootPlaylistId = rootPlaylist.id;
                    // Resource ids default to 0 when an extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean shouldSaveAfterExpanding = !("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rootPlaylist.id);
                        expandedPlaylist = null;
                    } else if (rootPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before the arrays are read, so a
                            // CANCEL arriving from now on can reach it.
                            expander = new Playlist.PlaylistExpander(rootPlaylist.id, rootPlaylist.title);
                            if (expander != null) {
                                final String[] fileStrings  = resources.getStringArray(filesResId);
                                final String[] titleStrings = resources.getStringArray(titlesResId);
                                final String[] descriptionStrings = resources.getStringArray(descriptionsResId);
                                final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

                                final Playlist.PlaylistExpander currentExpander = expander;

                                // The expanded playlist inherits description, author, image URL
                                // and category from the root, while the four arrays supply the
                                // tracks.
                                currentExpander.description = rootPlaylist.description;
                                currentExpander.author = rootPlaylist.author;
                                currentExpander.imageUrl = rootPlaylist.imageUrl;
                                currentExpander.category = rootPlaylist.category;

                                // Creates and expands!
                                expandedPlaylist = currentExpander.expand(fileStrings, titleStrings,
                                        descriptionStrings, trackTypeStrings).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // A cancel during expand() takes precedence over a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rootPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the root playlist before broadcast() replaces
                        // currentPlaylist with the expanded one.
                        AudioService.onPlaylistExpanded(rootPlaylist);
                        broadcast(BROADCAST_PLAYLIST_EXPANDED, expandedPlaylist, null, true);
                        // The save runs after the EXPANDED broadcast, so receivers hear about the
                        // expansion first and then get a SAVED or ERROR broadcast.
                        if (shouldSaveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, rootPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }


            } else if (ACTION_SAVE.equals(action)) {
                // Save current playlist as new file.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current, which may be a loaded or an expanded playlist, or
                // null, in which case savePlaylist reports ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the file opens, is neither cancelled nor failed, and passes the
     * age check; every other path returns null with a status set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before opening the file, so the file's timestamp is compared
                // with the moment the request started.
                long currentTimeMillis = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillis = currentTimeMillis - loader.timestamp;
                    // For example, with a max age of 86,400,000 and a timestamp 25 hours old, the
                    // age is 90,000,000, which is too old, so the status is STALE. A timestamp
                    // later than now gives a negative age and is also treated as stale.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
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

    /**
     * Each failure path ends at ERROR_SAVING: a null playlist, a null or empty filename, or an
     * IOException from save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field with a loader built around the playlist; while the status is
            // SAVING, onDestroy leaves this loader running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored preference in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows, and receivers calling readStatus see the new value.
                editor.commit();
            }
        }
    }

    /**
     * With a playlist, the intent carries the filename and playlist id; without one, it carries
     * the current status name and the filename.
     */
    private void broadcast(String action, Playlist playlist, String filename,
                           boolean withCategory) {
        Intent intent = new Intent();
        intent.setAction(action);
        if (withCategory) {
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        }
        if (playlist != null) {
            // Broadcasting a playlist also makes it the shared current playlist.
            currentPlaylist = playlist;
            if (filename != null) {
                intent.putExtra(EXTRA_FILENAME, filename);
            }
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        } else {
            intent.putExtra(EXTRA_STATUS, status.name());
            if (filename != null) {
                intent.putExtra(EXTRA_FILENAME, filename);
            }
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Always includes the current status name, so receivers can tell apart NOT_FOUND, CANCELLED_*,
     * ERROR_* and other causes.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent only after loader.save returns without throwing.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
}
