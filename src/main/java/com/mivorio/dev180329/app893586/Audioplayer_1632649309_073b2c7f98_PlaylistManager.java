/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Load reads a file through a PlaylistLoader and
 * stores the result in the static currentPlaylist. Expand builds a new playlist from the current
 * one plus string-array resources, and can then save it. Every step records a PlaylistStatus both
 * in a field and in SharedPreferences, so static helpers can query it from any ContextWrapper. A
 * CANCEL intent is handled on arrival in onStartCommand, which flags the loader or expander that
 * is running.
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

public class Audioplayer_1632649309_073b2c7f98_PlaylistManager extends IntentService {
	/**
	 * Public because receivers need it to match the action names built from it; getActionPrefix
	 * returns the same value.
	 */
	public static final String ACTION_PREFIX = "com.mivorio.dev180329.app893586.Audioplayer_1632649309_073b2c7f98.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    /**
     * This prefix differs from ACTION_PREFIX, so senders and receivers must use these constants
     * rather than rebuild the keys.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev180329.app893586.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";

    private static final String KEY_STATUS = "STATUS";
	
    /**
     * Broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in this
     * process get them.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
	
	/**
	 * Static so it outlives each service instance and is shared with other classes. Load and
	 * expand set it, and save and expand read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared here, so later load and expand requests in
	 * this instance also see it.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	
	
	/**
	 * Pass the result to startService. A max age of 0 makes loadPlaylist skip the age check,
	 * because it reads whenever maxAgeMillisecs <= 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
	    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1632649309_073b2c7f98_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// always load the playlist
	    return intent;
	}
	
	
    public Audioplayer_1632649309_073b2c7f98_PlaylistManager() {
		super("Audioplayer_1632649309_073b2c7f98_PlaylistManager");
	}

	
	/**
	 * Returns null unless the file opened, was not cancelled or failed, and passed the age check.
	 * The status it sets (STALE, NOT_FOUND, ERROR_LOADING or FRESH) tells the caller why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long fileAge = now - loader.timestamp;
					// With a 24h limit, a file 2h old is read and a file 25h old is STALE. A
					// timestamp in the future gives a negative age, which is also STALE unless the
					// limit is 0 or less.
					if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay ahead of the IOException one, since FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * Writes the playlist through a PlaylistLoader wrapped around it. Success returns early. A
	 * null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * The receiver learns why it failed only from the status name, so setStatus must run before
	 * this call.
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
		broadcastManager.sendBroadcast(intent);
	}


	// Returns the currently loaded playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	// Returns the status of the most recent playlist load/expand/save operation
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet in this preferences file.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev180329.app893586.Audioplayer_1632649309_073b2c7f98.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev180329.app893586.Audioplayer_1632649309_073b2c7f98.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Keeps the field and the stored copy equal. Broadcasts read the field, and the static queries
	 * read the stored copy.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus(KEY_STATUS, newStatus);
	}
	
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast method dereferences broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// A loader used for saving is left alone. Otherwise a running or pending loader and
		// expander are cancelled by setting their state.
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
		// IntentService calls this for one queued intent at a time, so load, expand and save never
		// overlap.
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// A missing extra defaults to 24h, that is 24*60*60*1000 = 86,400,000 ms.
    			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);
    			if (filename != null && !"".equals(filename)) {
	    			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
	            	} else if (playlist != null) {
	    				if (playlist != null) {
	    					Intent loadedIntent = new Intent();
	    					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					// Assigned before sending, so a receiver that calls getCurrentPlaylist
	    					// gets the new playlist.
	    					currentPlaylist = playlist;
	    					loadedIntent.putExtra(EXTRA_FILENAME, filename);
	    					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    					broadcastManager.sendBroadcast(loadedIntent);
	    				}
	    			} else {	// the playlist wasn't loaded, let the receiver know
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here gives the reason nothing was loaded, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	    				broadcastManager.sendBroadcast(notLoadedIntent);
	    			}
    			} else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			}
        		
            } else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// Takes a single read of the shared static so the rest of the branch works on one
            	// playlist.
            	Playlist originalPlaylist = currentPlaylist;
            	if (originalPlaylist != null) {
            		String originalPlaylistId = originalPlaylist.id;
	    			// Each id falls back to 0 when its extra is missing, and all four arrays are
	    			// looked up from these ids.
	    			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	    			// A null filename passes this test, and savePlaylist then reports
	    			// ERROR_SAVING.
	    			boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	    			if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, originalPlaylist.id);
	            	} else if (originalPlaylist != null) {
	            		Resources resources = getResources();
	            		if (resources != null) {
	            			expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
	            			if (expander != null) {
	                			String[] files = resources.getStringArray(filesResId);
	                			String[] titles = resources.getStringArray(titlesResId);
	                			String[] descriptions = resources.getStringArray(descriptionsResId);
	                			String[] tracktypes = resources.getStringArray(tracktypesResId);
	        					expander.author = originalPlaylist.author;
	        					expander.description = originalPlaylist.description;
	        					// expand returns an expander, and build turns it into the new
	        					// playlist that keeps the original's id and title.
	        					Playlist.PlaylistExpander e = expander.expand(files, titles, descriptions, tracktypes);
	        					playlist = e.build();
	            			}
	            		}
	            	}
	            	// A cancel that arrives during expand wins over any built playlist, so nothing
	            	// is published.
	            	if (expander != null && expander.isCancelled() ) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, originalPlaylistId);
	            	} else if (playlist != null) {
	    				setStatus(PlaylistStatus.EXPANDED);
	    				AudioService.onPlaylistExpanded(originalPlaylist);
	    				if (playlist != null) {
	    					Intent expandedIntent = new Intent();
	    					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					// The expanded playlist replaces the original before the broadcast,
	    					// and it is the one saved below.
	    					currentPlaylist = playlist;
	    					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    					broadcastManager.sendBroadcast(expandedIntent);
	    				}
	        			if (saveAfterExpanding) {
	        				savePlaylist(playlist, filename);
	        			}
	            	} else {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, originalPlaylistId);
	            	}
            	} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
        		// savePlaylist sets SAVING again, but setting it here makes isSavingOrExpanding
        		// true as soon as this request starts.
        		setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
       }
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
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
				stopSelf();
			}
		}
		// The intent, CANCEL included, is still handed to the base class, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	

}
