/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in memory and
 * in shared preferences, so other components can query progress through the static helpers without
 * holding the service. The static lastPlaylist passes the result of a load or expand to later
 * expand and save requests. Cancel requests are handled in onStartCommand on the main thread,
 * which sets volatile flags that the worker checks between steps.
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

/**
 * An {@link IntentService} subclass for loading and saving the playlist asynchronously.
 */
public class Audioplayer_1617179986_6ce01c2a39_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read this field
	 * while the worker thread replaces it for each load or save.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set by a cancel request on the main thread and read by the worker after loading and before
     * expanding.
     */
    private volatile boolean cancelRequested;
    
    /**
     * Static, so it outlives a single service instance. A successful load or expand sets it, and
     * expand and save read it as their input.
     */
    private static Playlist lastPlaylist;
    
    /**
     * Used for action names and, without its trailing dot, as the shared preferences file name
     * that holds the status.
     */
    private static final String KEY_PREFIX = "com.mivorio.dev180329.app893586.Audioplayer_1617179986_6ce01c2a39.PlaylistManager.";
    
    private static final String EXTRA_PREFIX = "com.mivorio.dev180329.app893586.PlaylistManager.extra.";
    
    // Status keys.
    private static final String KEY_STATUS = "STATUS";
    
    public static final String BROADCAST_PREFIX = "com.mivorio.dev180329.app893586.Audioplayer_1617179986_6ce01c2a39.PlaylistManager.broadcast.";
    
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Actions.
    public static final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";

    // Parameter extras.
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * When a load intent lacks this extra it defaults to 86400000 ms (24 × 60 × 60 × 1000, one
     * day). A value of 0 or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Each of these carries the resource ID of a string array read during expansion. A missing
     * extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // Broadcast extras.
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * In-memory copy of the status that setStatus also writes to preferences. Error and not-loaded
	 * broadcasts report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The name is given to IntentService for its worker thread.
     */
    public Audioplayer_1617179986_6ce01c2a39_PlaylistManager() {
        super("Audioplayer_1617179986_6ce01c2a39_PlaylistManager");
    }
	
	/**
	 * Returns null, with the status left as the reason, when the file is missing (NOT_FOUND),
	 * unreadable (ERROR_LOADING) or too old (STALE). If the loader reports cancelled or failed
	 * without throwing, it also returns null but leaves the status as set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the time spent opening does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                } else {
                    // Use the loaded playlist only if it is not older than the allowed maximum age.
                    long diff = now - loader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms old, diff exceeds
                    // the limit and the result is STALE. A negative diff means the timestamp lies
                    // in the future and is also treated as stale.
                    if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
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
     * Rejects a null playlist or an empty or null filename with ERROR_SAVING. Otherwise it moves
     * through SAVING to SAVED, or to ERROR_SAVING on an IOException, and broadcasts the outcome.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field so a cancel request can reach it. onDestroy does not cancel
        // the loader while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSavedBroadcast(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }
    
	/**
	 * Writes both copies, so the in-memory status and the persisted status agree after each call.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		saveStatusPref(KEY_STATUS, status);
	}
	
	private void saveStatusPref(String key, PlaylistStatus status){
        // This name must match the one in readStatus, or the helpers would read a different
        // preferences file.
        SharedPreferences prefs = getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.length() -1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call from another component sees
                // the new value right away.
                editor.commit();
            }
        }
	}
    
    /**
     * Returns UNKNOWN until a status has been stored. Stored values come from status.name(), so
     * valueOf gets a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper caller) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = caller.getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.length() -1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    private void sendPlaylistSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Reports the current status field, so callers set the failure status before they call this.
     * Null filename and id are left out of the intent.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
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
        broadcastManager.sendBroadcast(intent);
    }
    
    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }
	
	// Helpers for external use.
	static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent addressed to this service. maxAge 0 turns staleness off, so any saved
        // playlist is accepted.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1617179986_6ce01c2a39_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
	}
    
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    
    static void setLastPlaylist(Playlist playlist) {
        Audioplayer_1617179986_6ce01c2a39_PlaylistManager.lastPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status rather than an instance field, so they work from any
     * ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper caller) {
        PlaylistStatus status = readStatus(caller);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper caller) {
        PlaylistStatus status = readStatus(caller);
        return status == PlaylistStatus.LOADING || 
            status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper caller) {
        PlaylistStatus status = readStatus(caller);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate () {
        super.onCreate();
        // Broadcasts go through this manager, so it must be set before any intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone. A pending or running load is marked cancelled,
        // and a running expansion is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent has no action, so there is nothing to do.
		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Absent from the intent, the age limit falls back to one day. createLoadIntent always
			// sends 0.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
			final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation takes priority over the load result, so a playlist loaded just before a
			// cancel is discarded with CANCELLED_LOADING.
			if (cancelRequested 
                || (loader != null && loader.isCancelled())
                || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
			} else {
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting, so receivers can fetch it through
                        // getLastPlaylist.
                        lastPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status explains the failure: STALE, NOT_FOUND, ERROR_LOADING, or still
                    // LOADING when the loader stopped without an exception.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion builds on the last loaded or expanded playlist. Without one it ends at
            // once with ERROR_EXPANDING.
            Playlist playlist = lastPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            final String id = playlist.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check, but savePlaylist then rejects it with
            // ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, id);
            } else if (playlist != null) {
                Resources resources = getResources();
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] types = null;
                if (resources != null) {
                    // Kept in the field so onStartCommand or onDestroy can cancel it while expand
                    // runs.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        types = resources.getStringArray(typesResId);
                        // Copies the metadata over so the expanded playlist keeps the source's
                        // description, image, author and category.
                        expander.description = (playlist.description);
                        expander.imageUrl = (playlist.imageUrl);
                        expander.author = (playlist.author);
                        expander.category = (playlist.category);

                        expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                    }
                }
            }
            // Checked after expand returns, so a cancel that arrives during expansion still yields
            // CANCELLED_EXPANDING even if a playlist was built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, id);
            } else {
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing lastPlaylist means a later SAVE intent writes the expanded
                        // version.
                        lastPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs on the same worker pass. The return skips the rest of
                    // onHandleIntent once saving is done.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, id);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // SAVE writes whatever the last load or expand left behind. A null playlist becomes
            // ERROR_SAVING in savePlaylist.
            Playlist playlist = lastPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // Every intent, including cancel, is still handed to IntentService for queuing.
        // onHandleIntent does nothing for the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }

}
