/*
 * A background service that loads, expands and saves a single playlist, handling one queued
 * request at a time on a worker thread and reporting each outcome as a local broadcast.
 * onHandleIntent picks a path by action: LOAD reads a file through Playlist.PlaylistLoader and
 * checks its age, EXPAND builds a new playlist from four string-array resources with
 * Playlist.PlaylistExpander, and SAVE writes the current playlist. The static currentPlaylist
 * links the paths: a successful load or expand replaces it, and expand and save read it. Progress
 * is kept as a PlaylistStatus in a volatile field and in shared preferences, so static helpers can
 * query it from other components. CANCEL is acted on in onStartCommand on the main thread, so it
 * can reach a task that is already running.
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

public class Audio467697_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts use this prefix, but extra keys use the shorter EXTRA_PREFIX, so
     * receivers must use the EXTRA_ constants rather than build keys from getPackagePrefix.
     */
    private static final String PACKAGE_PREFIX =
            "com.mivorio.dev180329.app893586.Audio467697.PlaylistManager.";

    private static final String EXTRA_PREFIX =
            "com.mivorio.dev180329.app893586.PlaylistManager.";

    // Actions defined
    public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";

    // Broadcasts sent
    public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Extra info defined
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + 
            "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +
            "extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + 
            "extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + 
            "extra.TRACK_TYPES_RES_ID";

    // Shared preferences id
    private static final String PREFS_ID =
            "com.mivorio.dev180329.app893586.Audio467697.PlaylistManager";

    // Shared preferences keys
    private static final String PREF_STATUS = "STATUS";

    /**
     * Replaced by each EXPAND; volatile because onStartCommand and onDestroy read it on the main
     * thread while the worker thread assigns it.
     */
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Static, so it outlives a single service instance; the load and expand paths replace it
     * before broadcasting, and expand and save take their input from it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by CANCEL on the main thread and read by the worker in the LOAD and EXPAND paths.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value written by setStatus; error broadcasts report it and onDestroy uses
     * it to spare a running save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Created in onCreate, so it exists before any intent is handled; all broadcasts stay inside
     * the app process.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio467697_PlaylistManager() {
        super("Audio467697_PlaylistManager");
    }

    /**
     * Convenience method for creating an Intent that can be used with startService() to
     * load the playlist with the specified filename.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio467697_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent with
        // no max-age extra defaults to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Assigned by both loadPlaylist and savePlaylist, so a CANCEL or onDestroy reaches whichever
     * loader ran last.
     */
    private volatile Playlist.PlaylistLoader loadTask;

    /**
     * @return The Playlist loaded, or null if the load was cancelled or failed, the file
     * was not found or the saved playlist is older than maxAgeMillis.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask == null) {
            return null;
        }
        try {
            // The time is taken before the file is opened, so the age is measured from when
            // reading began.
            long readFileAt = System.currentTimeMillis();
            loadTask.open(this, filename);
            // Nothing more to do if the load was cancelled or did not succeed.
            if (loadTask.isCancelled() || loadTask.isFailed()) {
                // No status is set here; it stays as the caller left it, and onHandleIntent checks
                // for cancellation next.
                return null;
            }
            // Example: a file stamped 1000 ms before readFileAt gives ageMillis 1000, which passes
            // a one-day limit of 86400000; a stamp in the future gives a negative age and is
            // treated as stale.
            long ageMillis = readFileAt - loadTask.timestamp;
            // A maxAgeMillis of 0 or less accepts a file of any age.
            if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            loadedPlaylist = loadTask.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent replaces currentPlaylist and sends the
            // LOADED broadcast.
            AudioService.onPlaylistLoaded(loadedPlaylist);
        } catch (FileNotFoundException e) {
            // This catch must stay ahead of the IOException one, because FileNotFoundException is
            // a subclass and would otherwise be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loadedPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing has been stored; a stored name that no longer matches a
        // constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The mode must match the mode putStatus uses.
        SharedPreferences settings = context.getSharedPreferences(PREFS_ID, MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Prefix of the actions and broadcasts of this service, ending with a '.'.
     */
    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null or empty name gives ERROR_SAVING and an error broadcast carrying that name, which
        // may be null.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            // Internal error - Unable to save playlist
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The save loader is kept in loadTask, so onDestroy's check on SAVING status is what
        // leaves it running.
        Playlist.PlaylistLoader loader = loadTask =
                new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);
            // Saved successfully
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            // Internal error - Unable to save playlist
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
            return;
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set before the preference, since broadcasts sent right after read the
        // field.
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void sendSavedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The mode must match the one readStatus uses; commit writes synchronously, which is
     * acceptable because callers run on the worker thread.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = null;
        settings = getSharedPreferences(PREFS_ID, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is the current field value, so callers set the error status before calling
     * this.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they report the last committed value even when no
     * instance of the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcast paths depend on this manager, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to complete.
        if (status != PlaylistStatus.SAVING) {
            // Otherwise, cancel a pending or running load
            Playlist.PlaylistLoader task = loadTask;
            if (task != null) {
                if (task.isPending() || task.isRunning()) {
                    task.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        Playlist.PlaylistExpander task = expandTask;
        if (task != null && (task.isPending() || task.isRunning())) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so there is nothing to handle.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 86400000 ms, one day, applies only when the extra is absent.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(fileName, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
            // Cancellation wins over the load result: even a successfully read playlist does not
            // replace currentPlaylist, though AudioService was already notified inside
            // loadPlaylist.
            if (cancelled || (loadTask != null && loadTask.isCancelled())
                    || (expandTask != null && expandTask.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(fileName, null);
                return;
            }
            // The status extra tells receivers why, for example STALE, NOT_FOUND or ERROR_LOADING
            // as set by loadPlaylist.
            if (loadedPlaylist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            if (loadedPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced before sending, so receivers calling
                // getCurrentPlaylist see the new playlist.
                currentPlaylist = loadedPlaylist;
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return;
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                // Internal error - Unable to expand playlist
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            String playlistId = playlist.id;
            // Each id names a string array passed to the expander; 0 is the value used when an
            // extra is absent.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // An empty file name turns off saving after expansion; a null name passes this check
            // and is later rejected by savePlaylist with ERROR_SAVING.
            if (!"".equals(fileName)) {
                saveAfterExpanding = intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            Playlist expandedPlaylist = null;
            // A CANCEL received before this point skips building, leaving expandedPlaylist null.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlist.id);
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander takes id, title, author, image URL and category from the
                    // current playlist, while the tracks come from the resource arrays.
                    expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expandTask != null) {
                        String[] fileNames =
                                resources.getStringArray(filesResId);
                        String[] titles =
                                resources.getStringArray(titlesResId);
                        String[] descriptions =
                                resources.getStringArray(descResId);
                        String[] trackTypes =
                                resources.getStringArray(trackTypeResId);
                        expandTask.author = playlist.author;
                        expandTask.imageUrl = playlist.imageUrl;
                        expandTask.category = playlist.category;
                        expandedPlaylist = expandTask.
                                expand(fileNames, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after build, so a cancel that arrives during expansion discards the result
            // and currentPlaylist is left unchanged.
            if (expandTask != null && expandTask.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the playlist that was current before expansion, not the
                // expanded one.
                AudioService.onPlaylistExpanded(playlist);
                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                            expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding) {
                    // The save runs only after the EXPANDED broadcast, and its own status and
                    // broadcast follow.
                    savePlaylist(expandedPlaylist, fileName);
                }
                return;
            }
            // Internal error - Unable to expand playlist
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, playlistId);
            return;
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or name is
            // missing.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, fileName);
            return;
        } else if (ACTION_CANCEL.equals(action)) {
            // Do nothing - the cancel intent is always serviced in onStartCommand, which is
            // called before onHandleIntent.
            return;
        }
    }

    /**
     * The only action serviced here is CANCEL, so that it can reach the currently running
     * intent. It marks the service as cancelled, cancels the current load and expand
     * tasks (if any) and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, while onHandleIntent runs on the worker, so the flags set
        // here reach a task that is already working; super still queues the CANCEL intent, which
        // onHandleIntent ignores.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels a pending or running expand and,
                // unless saving, a pending or running load.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
