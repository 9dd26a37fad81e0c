/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, reports each
 * outcome through in-process broadcasts, and keeps a status name in SharedPreferences so other
 * components can query progress through the static helpers. A load opens a file, rejects it when
 * older than a maximum age, reads it, and stores the result in a static field shared across
 * service instances. An expand needs that field to be set first: it builds a new playlist from
 * four string-array resources, replaces the field with it, and can save it. A save writes whatever
 * the field holds. A cancel request is handled on the main thread and sets volatile state that the
 * worker thread checks.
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
 * Because IntentService hands queued intents to onHandleIntent one at a time on a single worker
 * thread, a load, an expand and a save from one instance never overlap.
 */
public class Audio467711_PlaylistManager extends IntentService {

    /**
     * The four request actions; onHandleIntent handles only load, expand and save, while cancel is
     * handled in onStartCommand.
     */
    public static final String ACTION_LOAD          = "com.mivorio.dev180329.app893586.Audio467711.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND        = "com.mivorio.dev180329.app893586.Audio467711.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE          = "com.mivorio.dev180329.app893586.Audio467711.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL        = "com.mivorio.dev180329.app893586.Audio467711.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent only through LocalBroadcastManager, so only receivers in this process
     * get them; each carries CATEGORY_DEFAULT and usually EXTRA_STATUS or EXTRA_PLAYLIST_ID.
     */
    public static final String ACTION_PLAYLIST_LOADED       = "com.mivorio.dev180329.app893586.Audio467711.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED   = "com.mivorio.dev180329.app893586.Audio467711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED     = "com.mivorio.dev180329.app893586.Audio467711.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED        = "com.mivorio.dev180329.app893586.Audio467711.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR                 = "com.mivorio.dev180329.app893586.Audio467711.PlaylistManager.broadcast.ERROR";

    /**
     * These extra keys use a prefix without the Audio467711 segment, so getActionPrefix matches
     * the actions but not these keys.
     */
    public static final String EXTRA_FILENAME               = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS                 = "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS      = "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID           = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID          = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID     = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID            = "com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * SharedPreferences file holding one entry, PREF_STATUS, whose value is a PlaylistStatus
     * constant name.
     */
    public static final String PREFS_NAME                   = "com.mivorio.dev180329.app893586.Audio467711.PlaylistManager";
    public static final String PREF_STATUS          = "STATUS";

    /**
     * Static, so it outlives any single service instance; it is set after a successful load or
     * expand and read by expand and save requests and by outside callers.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so a cancel or onDestroy can reach the load, save or expand in progress;
     * savePlaylist also replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Assigned in onCreate; every broadcast helper needs it to be set.
     */
    private LocalBroadcastManager broadcastManager = null;

    public Audio467711_PlaylistManager() {

        super("Audio467711_PlaylistManager");
    }

    /**
     * Returns the text shared by every action and broadcast constant, for example ACTION_LOAD is
     * this prefix followed by action.LOAD, so receivers can test actions with startsWith.
     */
    public static String getActionPrefix() {

        return "com.mivorio.dev180329.app893586.Audio467711.PlaylistManager.";
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
     * age limit is above zero; a load intent without this extra gets 24 hours instead.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(Audio467711_PlaylistManager.ACTION_LOAD, null,
                context, Audio467711_PlaylistManager.class);
        intent.putExtra(Audio467711_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio467711_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the stored status, not the instance field, so it works from any component even when
     * the service is not running, and it may return a status left from an earlier run.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus loadedPlaylistStatus = readStatus(context);
        return loadedPlaylistStatus == PlaylistStatus.SAVING || loadedPlaylistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus loadedPlaylistStatus = readStatus(context);
        return loadedPlaylistStatus == PlaylistStatus.LOADING || loadedPlaylistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus loadedPlaylistStatus = readStatus(context);
        return loadedPlaylistStatus == PlaylistStatus.EXPANDING;
    }

    static void setLoadedPlaylist(Playlist playlist) {

        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored string that matches no constant name would
     * make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Skipped while the status is SAVING, so a loader that savePlaylist created is not marked
        // cancelled mid-save.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancel requests are acted on at once instead of waiting in the work queue.
        if (intent != null) {
            final String action = intent.getAction();
            // The flag is per instance: after stopSelf a later request starts a fresh instance
            // with cancelled false.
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
        // Every intent, cancel included, is still passed on and queued; onHandleIntent later finds
        // no branch for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Stored before the filename is checked, so readers see LOADING even when the
                // request fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = null;
                // The fallback is 86,400,000 ms, and it is used only when the extra is absent.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L); // 24 hours
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
                else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked before the null test because a cancelled load also leaves playlist
                    // null; the cancellation is reported as an error carrying CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
					}
                    else {
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                }
            }
			else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field; an expand requested before any load fails
                // here with ERROR_EXPANDING.
                Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = loadedPlaylist.id;
                // Each resource ID defaults to 0, which names no resource, so getStringArray would
                // throw Resources.NotFoundException; callers must supply all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test when the flag is true, and savePlaylist then
                // ends with ERROR_SAVING instead.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // A cancel queued before this request started skips the expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the loaded playlist's id and title, and its shuffle
                        // and repeat modes are copied below so the expanded playlist keeps them.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.shuffleMode = loadedPlaylist.shuffleMode;
                            expander.repeatMode = loadedPlaylist.repeatMode;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is tested before the null result because a cancelled expansion can
                // also yield no playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the playlist as it was before expansion, because the next
                    // call replaces the static field with the expanded one.
                    AudioService.onPlaylistExpanded(loadedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        // The status then moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            }
			else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever the static field holds; if nothing was loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(), filename);
            }
        }
    }

    /**
     * Returns a playlist only when its status ends up FRESH; every other outcome is recorded
     * through setStatus and returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long millisecsAtStart = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // The age is the time at start minus the loader's timestamp, for example a
                    // limit of 86,400,000 ms and a timestamp 90,000,000 ms old gives STALE; a
                    // timestamp later than the start gives a negative age, which is also treated
                    // as STALE.
                    long loadMillisecs = millisecsAtStart - loader.timestamp;
                    if (maxAgeMillisecs > 0L && (loadMillisecs < 0L || loadMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before the loaded broadcast
                        // is sent.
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
     * An empty or null filename, or no playlist, is reported as ERROR_SAVING without touching
     * storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
		else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel or onDestroy during the save reaches this
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so readStatus elsewhere sees the new value by the time the
     * following broadcast is sent.
     */
    private void saveStatusPref(String prefName, PlaylistStatus playlistStatus) {

        SharedPreferences playlistSettings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistSettings != null) {
            SharedPreferences.Editor playlistPrefs = playlistSettings.edit();
            if (playlistPrefs != null) {
                playlistPrefs.putString(prefName, playlistStatus.name());
                playlistPrefs.commit();
            }
        }
    }

    /**
     * Callers set the status before broadcasting so that each broadcast's EXTRA_STATUS carries the
     * outcome.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    /**
     * EXTRA_STATUS is always present; filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The static field is updated before sending, so a receiver calling getLoadedPlaylist gets the
     * expanded playlist.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {

        if (playlist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(expandedIntent);
        }
    }

    /**
     * As with expansion, the playlist is stored before the broadcast so receivers can fetch it
     * right away.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {

        if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
        }
    }
}
