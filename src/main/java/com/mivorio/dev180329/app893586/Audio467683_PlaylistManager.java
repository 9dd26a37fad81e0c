/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each result through in-app local broadcasts. Every stage goes through setStatus, which keeps the
 * status in a volatile field and also in private shared preferences, so the static isLoading-style
 * checks can read it without a service instance. A loaded or expanded playlist is kept in a static
 * field. Expand and save requests act on whatever was last stored there by a load, an expand or
 * setCurrentPlaylist. Cancel requests are handled in onStartCommand before queuing, by flagging
 * the worker objects that onHandleIntent checks afterwards.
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
 * As an IntentService, onHandleIntent runs on one worker thread and takes queued intents in
 * arrival order, while onCreate, onStartCommand and onDestroy run on the main thread; the volatile
 * fields carry cancel flags and status between the two.
 */
public class Audio467683_PlaylistManager extends IntentService {
    /**
     * Private preferences file holding the persisted status under STATUS_KEY as a PlaylistStatus
     * name.
     */
    static final String PREFS_NAME =
            "com.mivorio.dev180329.app893586.Audio467683.PlaylistManager";
    static final String STATUS_KEY = "STATUS";

    /**
     * Result actions sent through the local broadcast manager; each carries some of the FILENAME,
     * PLAYLIST_ID and STATUS extras, as filled in by the methods below.
     */
    static final String PLAYLIST_LOADED =
            "com.mivorio.dev180329.app893586.Audio467683.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED =
            "com.mivorio.dev180329.app893586.Audio467683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED =
            "com.mivorio.dev180329.app893586.Audio467683.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED =
            "com.mivorio.dev180329.app893586.Audio467683.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ERROR =
            "com.mivorio.dev180329.app893586.Audio467683.PlaylistManager.broadcast.ERROR";

    /**
     * Request actions that onHandleIntent and onStartCommand dispatch on.
     */
    static final String LOAD_ACTION =
            "com.mivorio.dev180329.app893586.Audio467683.PlaylistManager.action.LOAD";
    static final String EXPAND_ACTION =
            "com.mivorio.dev180329.app893586.Audio467683.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION =
            "com.mivorio.dev180329.app893586.Audio467683.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION =
            "com.mivorio.dev180329.app893586.Audio467683.PlaylistManager.action.CANCEL";

    /* package */ static final String FILENAME =
            "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds; zero or less turns off the age check in loadPlaylist, and when
     * the extra is absent onHandleIntent uses one day.
     */
    static final String MAX_AGE_MILLISECS =
            "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Ids of string-array resources read during an expand; an absent extra reads as 0.
     */
    private static final String FILES_RES_ID =
            "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID =
            "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID =
            "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID =
            "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String SAVE_AFTER_EXPANDING =
            "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_ID =
            "com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries the PlaylistStatus name current when an error or not-loaded broadcast is sent.
     */
    private static final String STATUS =
            "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS";

    /** The current playlist, held in memory. */
    private static Playlist currentPlaylist;

    /** Internal worker classes are stored in volatile fields to allow cancelling. */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** Flag that gets set by {@link #onStartCommand(Intent, int, int)} for CANCEL_ACTION. */
    private volatile boolean cancelled;

    /** Volatile because it's read/written by multiple threads. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, which runs before any onHandleIntent call, so every broadcast method can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The name given to super names the worker thread that IntentService creates.
     */
    public Audio467683_PlaylistManager() {
        super("Audio467683_PlaylistManager");
    }

    /* package */ static Intent createLoadIntent(
            final Context context, final String filename) {
        Intent loadIntent = new Intent(LOAD_ACTION, null, context,
                Audio467683_PlaylistManager.class);
        loadIntent.putExtra(FILENAME, filename);
        // A max age of 0 fails the maxAgeMilliSecs > 0 test in loadPlaylist, so a saved file of
        // any age is read.
        loadIntent.putExtra(MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns the read playlist only when the loader opened the file without cancel or failure and
     * the age check passed; otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            PlaylistStatus newStatus = null;
            try {
                // Taken before open, so the age is measured from the start of the call and not
                // from after the file is opened.
                long currentTime = System.currentTimeMillis();
                playlistStore.open(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long ageMilliSecs = currentTime - playlistStore.timestamp;
                    // Example: with the default 86,400,000 and a file timestamped 90,000,000 ms
                    // ago, the file is STALE and nothing is read. A timestamp in the future gives
                    // a negative age and is STALE too.
                    if (maxAgeMilliSecs > 0 &&
                            (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        newStatus = PlaylistStatus.STALE;
                    } else {
                        playlist = playlistStore.read(this);
                        newStatus = PlaylistStatus.FRESH;
                        // AudioService is told about the new playlist before the caller stores it
                        // in currentPlaylist or broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of the IOException clause because it is a subclass of it, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // newStatus stays null when the loader reports cancel or failure without throwing;
            // status then keeps the LOADING set by onHandleIntent.
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }
        return playlist;
    }

    /* package */ static PlaylistStatus readStatus(final ContextWrapper context) {
        // UNKNOWN when nothing has been persisted yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // Enum.valueOf throws if the stored string names no PlaylistStatus constant.
            result = PlaylistStatus.valueOf(
                    prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getPrefsName() {
        // Returns PREFS_NAME with a trailing dot appended.
        return PREFS_NAME + '.';
    }

    /* package */ static void setCurrentPlaylist(final Playlist playlist) {
        // Static, so the value is shared by every service instance and is what the next expand or
        // save request reads.
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean handled = false;
        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set before writing, so onDestroy sees SAVING and does not mark the loader cancelled
            // in the middle of a save.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                handled = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!handled) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        // The field is set first so later reads in this thread see the new value. The value is
        // then persisted so the static checks in other components see it too.
        saveStatus(STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so readStatus called right after returns the new
                // value.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the current status, so callers must call setStatus before broadcastError for
        // receivers to get the matching reason.
        broadcastIntent.putExtra(STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /* package */ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /* package */ static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here. Because the value comes from preferences, a stage
        // stays reported until the next setStatus call, even across process restarts.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left running during a save, so the write can finish; otherwise a running
        // or pending loader is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // Persisted first so isLoading reports true while the worker runs.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // defaults to one day
                long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename is reported as ERROR_LOADING without touching the
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // The cancel flag, a cancelled loader or a cancelled expander all turn the
                    // result into CANCELLED_LOADING, even if a playlist was read.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist replaces the shared current playlist before
                                // the broadcast goes out, so receivers can fetch it with
                                // getCurrentPlaylist.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(FILENAME, filename);
                                broadcastIntent.putExtra(PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why: NOT_FOUND, STALE, ERROR_LOADING, or
                            // LOADING if the loader failed without throwing.
                            broadcastIntent.putExtra(STATUS, status.name());
                            broadcastIntent.putExtra(FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean handled = false;
                // Expansion works on the shared current playlist; if none is set, handled stays
                // false and the error at the end is broadcast without extras.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    Playlist expandedPlaylist = null;
                    final String filename = intent.getStringExtra(FILENAME);
                    // Only an empty filename is excluded here; a null filename with the flag set
                    // reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander is created with only the id and title, so the
                                // category is copied from the source playlist separately.
                                playlistExpander.category = playlist.category;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during expansion takes precedence over any result it
                    // produced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        handled = true;
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later
                            // SAVE_ACTION writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            handled = true;
                        }
                        // Saving runs after the expanded broadcast, moving status through SAVING
                        // to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                            handled = true;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        handled = true;
                    }
                }
                // handled is false here only when there was no current playlist, since each branch
                // taken for a non-null playlist sets it.
                if (!handled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (SAVE_ACTION.equals(action)) {
                // savePlaylist sets SAVING again and handles a null playlist or filename by
                // reporting ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (CANCEL_ACTION.equals(action)) {
                // We take action in onStartCommand; here we do nothing.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread as soon as the cancel arrives, while the worker may still be
            // busy. The volatile flags let the running loader or expander and the later checks in
            // onHandleIntent see the cancel. stopSelf then leads to onDestroy.
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued by super, so onHandleIntent receives it later and
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
