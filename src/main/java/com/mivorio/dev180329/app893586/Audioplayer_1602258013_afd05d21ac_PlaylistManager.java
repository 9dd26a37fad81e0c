/*
 * Runs playlist work on a background service thread: it loads a playlist from a file, expands a
 * loaded playlist from four string-array resources, or saves the loaded playlist, and reports each
 * outcome by local broadcast. Every stage change goes through setStatus, which writes a
 * PlaylistStatus both to a volatile field and to private SharedPreferences, so the static
 * getStatus helpers can report progress without a service instance. A successful load or expansion
 * is kept in a static field, so an expand or save request only works after an earlier load in the
 * same process. Cancel requests arrive through onStartCommand, flag the current loader and
 * expander, and stop the service.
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
 * As an IntentService, queued intents reach onHandleIntent one at a time on a single worker
 * thread, while onCreate, onStartCommand and onDestroy run on the main thread.
 */
public class Audioplayer_1602258013_afd05d21ac_PlaylistManager extends IntentService {

    /**
     * The name given to the superclass is used for the worker thread.
     */
    public Audioplayer_1602258013_afd05d21ac_PlaylistManager() {
        super("Audioplayer_1602258013_afd05d21ac_PlaylistManager");
    }

    /**
     * All status reads and writes use this one preferences file and the STATUS key below, so
     * getStatus sees whatever the last setStatus committed.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev180329.app893586.Audioplayer_1602258013_afd05d21ac.PlaylistManager";
    private static final String SHARED_PREFS_STATUS_KEY = "STATUS";
    /**
     * Returns the preferences file name with a trailing dot, e.g. "...PlaylistManager.".
     */
    public static String getKeyPrefix() {
        return SHARED_PREFS_NAME + ".";
    }

    /**
     * Every broadcast below is sent through LocalBroadcastManager, so only receivers registered in
     * this app's process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev180329.app893586.Audioplayer_1602258013_afd05d21ac.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev180329.app893586.Audioplayer_1602258013_afd05d21ac.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev180329.app893586.Audioplayer_1602258013_afd05d21ac.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static private final String BROADCAST_ERROR =
            "com.mivorio.dev180329.app893586.Audioplayer_1602258013_afd05d21ac.PlaylistManager.broadcast.ERROR";
    protected static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev180329.app893586.Audioplayer_1602258013_afd05d21ac.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_LOAD = "com.mivorio.dev180329.app893586.Audioplayer_1602258013_afd05d21ac.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev180329.app893586.Audioplayer_1602258013_afd05d21ac.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev180329.app893586.Audioplayer_1602258013_afd05d21ac.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev180329.app893586.Audioplayer_1602258013_afd05d21ac.PlaylistManager.action.CANCEL";

    private static final String EXTRA_PREFS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFS + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFS + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFS + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFS + "PLAYLIST_ID";
	/**
	 * Resource ids of the string arrays an expand request reads; a missing extra gives 0.
	 */
	protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFS + "FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFS + "TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFS + "DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFS + "TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFS + "SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can flag whichever
     * loader or expander the worker is using.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only in onStartCommand and not cleared by any code here; the worker checks it during
     * load and expand.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Static, so it outlives a single service instance and is shared with getLoadedPlaylist
	 * callers.
	 */
	private static Playlist loadedPlaylist;

    /**
     * A max age of 0 turns the freshness check in loadPlaylist off, so any saved file is accepted;
     * an intent without this extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(Audioplayer_1602258013_afd05d21ac_PlaylistManager.ACTION_LOAD, null, context,
                Audioplayer_1602258013_afd05d21ac_PlaylistManager.class);
        intent.putExtra(Audioplayer_1602258013_afd05d21ac_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Audioplayer_1602258013_afd05d21ac_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * @return Ref to playlist if loaded or null if file not found, stale or not loaded
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        // A fresh loader per call replaces the field so a cancel targets the current one.
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistLoader();
        // Load playlist from file
        if (this.playlistFile != null) {
        	try {
	            // Time is taken before opening, so slow opening does not add to the measured age.
	            long now = System.currentTimeMillis();
                this.playlistFile.open(this, fileName);
                // If opening left the loader cancelled or failed, no status is set here: it stays
                // LOADING and null is returned.
                if (!this.playlistFile.isCancelled() && !this.playlistFile.isFailed()) {
                    long ageMillisecs = now - this.playlistFile.timestamp;
                    // Is playlist fresh enough, if a max age is passed in?
                    if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
                        playlist = this.playlistFile.read(this);
                        // Status may change if expanded
                        this.setStatus(PlaylistStatus.FRESH);
                        // The audio service is told before onHandleIntent broadcasts the result.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
    }

    /** Determine current status */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // With no stored key the result is UNKNOWN; valueOf throws if the stored text is not a
        // constant name, but putStatus only ever stores name() values.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
        		Audioplayer_1602258013_afd05d21ac_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(Audioplayer_1602258013_afd05d21ac_PlaylistManager.SHARED_PREFS_STATUS_KEY)) {
    		status = PlaylistStatus.valueOf(
    				preferences.getString(
    						Audioplayer_1602258013_afd05d21ac_PlaylistManager.SHARED_PREFS_STATUS_KEY,
    						PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the persisted status rather than a service field, so any component with a
     * context can ask.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audioplayer_1602258013_afd05d21ac_PlaylistManager.getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (Audioplayer_1602258013_afd05d21ac_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audioplayer_1602258013_afd05d21ac_PlaylistManager.getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
	
    @Override
    public void onCreate() {
        // The broadcast manager must exist before any intent is handled, since every broadcast
        // helper uses it.
        super.onCreate();
        // v4 compatibility library
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
        // While saving, the loader is not flagged, so an in-progress save is left to finish; a
        // busy expander is always cancelled.
        if (this.status != PlaylistStatus.SAVING) {
	    	// If playlistFile is busy, cancel it
	    	if ((playlistFile != null) && (playlistFile.isRunning() || playlistFile.isPending())) {
	    		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
        }
    	// If playlistExpander is busy, cancel it
    	if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
    	}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        // Dispatches on the intent action; an unknown or cancel action does nothing here.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audioplayer_1602258013_afd05d21ac_PlaylistManager.ACTION_LOAD.equals(action)) {
                // Persisted before any work so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(Audioplayer_1602258013_afd05d21ac_PlaylistManager.EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(
                        Audioplayer_1602258013_afd05d21ac_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty file name fails at once with ERROR_LOADING; broadcastError then
                // leaves the null name out of the broadcast.
                if ((fileName != null) && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Any of three cancel signals wins, replacing even a FRESH status already set
                    // by loadPlaylist with CANCELLED_LOADING.
                    if (!cancelled && !((playlistFile != null) && playlistFile.isCancelled()) &&
                            !((playlistExpander != null) && playlistExpander.isCancelled())) {
                        // Did the loader load a playlist?
                        if (playlist != null) {
                            final Playlist loadedPlaylist = playlist;
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Audioplayer_1602258013_afd05d21ac_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before broadcasting so a receiver can call
                                // getLoadedPlaylist straight away.
                                Audioplayer_1602258013_afd05d21ac_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
                                broadcastIntent.putExtra(Audioplayer_1602258013_afd05d21ac_PlaylistManager.EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(Audioplayer_1602258013_afd05d21ac_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                this.localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // A null playlist covers NOT_FOUND, STALE, ERROR_LOADING and a loader
                            // that failed while still LOADING; the status extra lets receivers
                            // tell them apart.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audioplayer_1602258013_afd05d21ac_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(Audioplayer_1602258013_afd05d21ac_PlaylistManager.EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(Audioplayer_1602258013_afd05d21ac_PlaylistManager.EXTRA_FILENAME, fileName);
                            this.localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (Audioplayer_1602258013_afd05d21ac_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist stored by an earlier load or expansion.
                final Playlist playlist = Audioplayer_1602258013_afd05d21ac_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    // Expand the loaded playlist
                    final String playlistId = playlist.id;
                    // All four ids must name existing string arrays; an id of 0 makes
                    // getStringArray throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(Audioplayer_1602258013_afd05d21ac_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audioplayer_1602258013_afd05d21ac_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audioplayer_1602258013_afd05d21ac_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audioplayer_1602258013_afd05d21ac_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(Audioplayer_1602258013_afd05d21ac_PlaylistManager.EXTRA_FILENAME);
                    // A null file name counts as non-empty here, so it can request a save, which
                    // savePlaylist then rejects with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(fileName) &&
                    		intent.getBooleanExtra(Audioplayer_1602258013_afd05d21ac_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // When the cancel flag is set no expander is built and expandedPlaylist stays
                    // null, so the checks below also run and send a further error broadcast.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander starts from the loaded playlist's id and title and
                            // copies its author, description and image URL.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.playlistExpander.author = playlist.author;
                                this.playlistExpander.description = playlist.description;
                                this.playlistExpander.imageUrl = playlist.imageUrl;
                                expandedPlaylist =
                                        this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Was the expander cancelled?
                    if (!((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
                        if (expandedPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // The audio service receives the original loaded playlist, before the
                            // static reference is replaced by the expanded one.
                            AudioService.onPlaylistExpanded(playlist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Audioplayer_1602258013_afd05d21ac_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audioplayer_1602258013_afd05d21ac_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
                                broadcastIntent.putExtra(Audioplayer_1602258013_afd05d21ac_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                this.localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Save as requested
                            if (saveAfterExpanding) {
                                // Saving runs after the expanded broadcast, so the status moves on
                                // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded in this process, so there is nothing to expand.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audioplayer_1602258013_afd05d21ac_PlaylistManager.ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves the statically stored playlist; if none is stored, savePlaylist reports
                // ERROR_SAVING.
                this.savePlaylist(Audioplayer_1602258013_afd05d21ac_PlaylistManager.getLoadedPlaylist(),
                		intent.getStringExtra(Audioplayer_1602258013_afd05d21ac_PlaylistManager.EXTRA_FILENAME));
            } else if (Audioplayer_1602258013_afd05d21ac_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Rejects a null playlist or a null or empty name up front; otherwise wraps the playlist in a
     * new loader, stored in the field so cancel handling can reach it, and reports SAVED or
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saveOK = true;

        // Preconditions for the save
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            try {
                if (saveOK && (this.playlistFile != null)) {
                    this.playlistFile.save(this, fileName);
                } else {
                    saveOK = false;
                }
            } catch (IOException e) {
            	e.printStackTrace();
                saveOK = false;
            }
            if (saveOK) {
                this.setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } else {
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Audioplayer_1602258013_afd05d21ac_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                // Stop any loading / expanding
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // Ensure service stops
                this.stopSelf();
            }
        }
        // The superclass queues every intent, cancel included, for onHandleIntent, where cancel is
        // a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the field and the persisted copy together; commit writes synchronously on the
     * calling thread.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		this.putStatus(Audioplayer_1602258013_afd05d21ac_PlaylistManager.SHARED_PREFS_STATUS_KEY, status);
    }

	private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = this.getSharedPreferences(Audioplayer_1602258013_afd05d21ac_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
	        SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null) {
	            editor.putString(key, status.name());
	            editor.commit();
	        }
        }
	}

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1602258013_afd05d21ac_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audioplayer_1602258013_afd05d21ac_PlaylistManager.EXTRA_FILENAME, fileName);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the current status name so receivers can tell which stage failed; file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1602258013_afd05d21ac_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audioplayer_1602258013_afd05d21ac_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(Audioplayer_1602258013_afd05d21ac_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audioplayer_1602258013_afd05d21ac_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

	static Playlist getLoadedPlaylist() {
		return Audioplayer_1602258013_afd05d21ac_PlaylistManager.loadedPlaylist;
	}

	/**
	 * Replaces the shared playlist seen by later expand and save requests.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Audioplayer_1602258013_afd05d21ac_PlaylistManager.loadedPlaylist = playlist;
	}
	
}
