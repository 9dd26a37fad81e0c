/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step writes a status both to a field and to
 * SharedPreferences, so the static query methods can read it from outside the service. The loaded
 * or expanded playlist is kept in a static field shared with callers. Expanding works on that
 * current playlist, so a load or setCurrentPlaylist must come first. Cancel requests are handled
 * on the main thread in onStartCommand, which lets them reach a job that is already running.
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

public class Audioplayer_1602258235_affccdf118_PlaylistManager extends IntentService {
    /* Fields. */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the persisted status, kept in step by setStatus and copied into the error
     * and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel request and never cleared in this class, so every later load or expand
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private static final String ACTION_PREFIX = "com.mivorio.dev180329.app893586.Audioplayer_1602258235_affccdf118.PlaylistManager.";
    /**
     * Extra keys use this prefix, not ACTION_PREFIX, so receivers must read results with these
     * exact constants.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev180329.app893586.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev180329.app893586.Audioplayer_1602258235_affccdf118.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EVENT_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String EVENT_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String EVENT_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EVENT_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EVENT_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /* Static fields. */
    private static Playlist currentPlaylist;

    /* Methods. */
    public Audioplayer_1602258235_affccdf118_PlaylistManager() {
        super(Audioplayer_1602258235_affccdf118_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The MAX_AGE of 0 turns off the staleness check in loadPlaylist, so the file is read however
     * old it is. The one-day default applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602258235_affccdf118_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE, 0L);

        return intent;
    }

    /**
     * Reads the persisted value, so callers need no running service instance. It returns UNKNOWN
     * when no status has ever been written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit writes synchronously on the worker thread, so getStatus sees the new value as soon as
     * this returns.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    /**
     * Carries the current status name so receivers can tell failure from cancellation. Filename
     * and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(EVENT_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(EVENT_PLAYLIST_SAVED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This runs on the main thread before the intent is queued. A cancel therefore takes effect
     * while onHandleIntent is still busy, instead of after the current job. The cancel intent is
     * still passed to super and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while saving, so destroying the service does not abort a save in
        // progress.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null)
            && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time, in the order they were started.
        if (intent != null) {
            String action = intent.getAction();
            String filename;
            long maxAge;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(FILENAME);
                // one day by default
                maxAge = intent.getLongExtra(MAX_AGE, 86400000L);
                // if filename is null or empty, broadcast an error message:
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }
                Playlist list = loadPlaylist(filename, maxAge);
                // Cancellation from any source wins over a successful read: the loaded list is
                // dropped and CANCELLED_LOADING is reported.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // if loaded, set the playlist as the current one and broadcast a message:
                if (list != null) {
                    if (list != null) {
                        Intent result = new Intent();
                        result.setAction(EVENT_PLAYLIST_LOADED);
                        result.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                        // The playlist becomes current before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new one. loadPlaylist has already set FRESH.
                        currentPlaylist = list;
                        result.putExtra(FILENAME, filename);
                        result.putExtra(PLAYLIST_ID, list.id);
                        broadcastManager.sendBroadcast(result);
                    }
                }
                else {
                    // we could not load the playlist, broadcast a not-loaded event:
                    Intent result = new Intent();
                    // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING. It stays LOADING when the loader reported failure without
                    // throwing.
                    result.setAction(EVENT_PLAYLIST_NOT_LOADED);
                    result.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                    result.putExtra(STATUS, status.name());
                    result.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(result);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String plId;
                if (playlist != null) {
                    plId = playlist.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }
                Playlist result = null;
                // Callers must supply all four array ids. The default 0 is not a valid resource
                // id, so getStringArray would throw Resources.NotFoundException.
                int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                int descrsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(FILENAME);
                // An empty filename turns saving off. A null filename keeps the flag, and
                // savePlaylist then reports ERROR_SAVING.
                boolean shouldSave = "".equals(filename) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                }
                else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding, so a cancel arriving during expand
                        // can reach it through onStartCommand.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        // if expander is not null, execute the task for expanding:
                        if (expander != null) {
                            // get relevant resources: files, titles, descriptions, and track types:
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descrs = resources.getStringArray(descrsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);


                            // expand the playlist with the resource lists:
                            result = expander.expand(files, titles, descrs, trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion discards any result and leaves currentPlaylist
                // unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plId);

                    return;
                }

                if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the playlist as it was before expansion; the expanded
                    // result becomes current only below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (result != null) {
                        // set the expanded playlist as the current one and broadcast a "playlist expanded" message:
                        Intent resultBroadcast = new Intent();
                        resultBroadcast.setAction(EVENT_PLAYLIST_EXPANDED);
                        resultBroadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                        currentPlaylist = result;
                        resultBroadcast.putExtra(PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(resultBroadcast);
                    }
                    // Saving overwrites EXPANDED with SAVED or ERROR_SAVING and sends its own
                    // broadcast.
                    if (shouldSave) {
                        savePlaylist(result, filename);
                    }
                    return;
                }
                else {
                    // we could not expand the playlist, broadcast an error message:
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, plId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // get filename:
                String fName = intent.getStringExtra(FILENAME);
                // Saves whatever playlist is current. If there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, fName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Opens the file, then checks its age before reading. For example, with maxAge 86400000 and a
     * timestamp 90000000 ms ago, 90000000 > 86400000 gives STALE and null. A timestamp in the
     * future gives a negative age, which is also stale.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so time spent opening does not count toward the file's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // a playlist older than maxAge is stale and is not read:
                    long fileCreatedAgoMs = now - loader.timestamp;
                    if ((maxAge > 0)
                            && ((fileCreatedAgoMs < 0) || (fileCreatedAgoMs > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // read the actual data:
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Success returns early. A null playlist, a null or empty filename, or an IOException all fall
     * through to the shared ERROR_SAVING path and its error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);

                    return;
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
