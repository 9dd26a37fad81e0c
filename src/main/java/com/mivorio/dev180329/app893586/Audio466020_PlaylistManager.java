/*
 * Runs playlist jobs one at a time on a worker thread: loading a playlist file, expanding the last
 * loaded playlist from string-array resources, and saving it to a file. Each outcome is sent as a
 * local broadcast, and a status name is written to shared preferences so other components can
 * query it through the static helpers. Load and expand hand the resulting playlist to a static
 * field, which later expand and save requests read. Cancel requests take effect on the main thread
 * by flagging the volatile loader, expander and cancelled fields that the worker checks.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio466020_PlaylistManager extends IntentService {
	/**
	 * Serves as the shared preferences file name for the status and as the prefix of every action
	 * and broadcast name; getActionPrefix returns it with a trailing dot.
	 */
	static final String ACTION_PREFIX = "com.mivorio.dev180329.app893586.Audio466020.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev180329.app893586.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	// Action-related statics
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    /**
     * createLoadIntent puts 0 here, which turns off the age check in loadPlaylist; when the extra
     * is absent, onHandleIntent uses one day, 1000*60*60*24 = 86,400,000 ms.
     */
    private static final String EXTRA_MAX_AGE_MILLISEC = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    
    // Broadcast action-related statics
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    /**
     * Carries the enum name of the in-memory status at the moment of broadcasting, so receivers
     * learn why a load did not produce a playlist.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    // Volatile data used by or related to concurrent tasks
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; onDestroy reads it to let a running save finish.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    
    // Other members
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives a single service instance; broadcastPlaylistLoaded and
     * broadcastPlaylistExpanded set it, and the expand and save actions read it.
     */
    private static Playlist loadedPlaylist; // last loaded or expanded playlist

    public Audio466020_PlaylistManager() {
        super("Audio466020_PlaylistManager");
    }

    /**
     * A max age of 0 means the file is read whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
    	final long playlistAgeMillisec = 0;
    	Intent result = new Intent(ACTION_LOAD, null, context, Audio466020_PlaylistManager.class);
    	result.putExtra(EXTRA_FILENAME, playlistFilename);
    	result.putExtra(EXTRA_MAX_AGE_MILLISEC, playlistAgeMillisec);
    	return result;
    }
    
    /**
     * Returns UNKNOWN when no status has been written yet; Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(KEY_STATUS)) {
    		String statusString = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
    		result = PlaylistStatus.valueOf(statusString);
    	}
    	
    	return result;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX + ".";
    }

    @Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// if action cancel, cancel immediately		
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (loader != null) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (expander != null) {
    			expander.cancel();
    		}
    		stopSelf();
    	}
    	
		// The cancel intent is still queued by the superclass; onHandleIntent later ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// if not saving, cancel
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	String filePath = intent.getStringExtra(EXTRA_FILENAME);
	        	long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, 1000 * 60 * 60 * 24);
	        	// A missing or empty name fails at once with ERROR_LOADING, before any loader is
	        	// created.
	        	if (filePath == null || "".equals(filePath)) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filePath, null);
	        		return;
	        	}
	            final Playlist playlist = loadPlaylist(filePath, maxAgeMillisec);
	            // A result counts only if none of the three cancellation signals is set; otherwise
	            // CANCELLED_LOADING overwrites whatever status loadPlaylist set. A null playlist
	            // is reported as not loaded, carrying STALE, NOT_FOUND or another status from
	            // loadPlaylist.
	            if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
		            if (playlist != null) {
		            	broadcastPlaylistLoaded(playlist, filePath);
		            } else {
		            	broadcastPlaylistNotLoaded(filePath);
		            }
	            } else {
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(filePath, null);
	        	}
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	Playlist playlist = null;
	        	// Expansion starts from the last loaded or expanded playlist; this local shadows
	        	// the static field.
	        	Playlist loadedPlaylist = getLoadedPlaylist();
	        	if (loadedPlaylist == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
	        	}
	        	String playlistId = loadedPlaylist.id;
	        	// A missing extra yields 0, and Resources.getStringArray throws
	        	// Resources.NotFoundException for an id that does not exist.
	        	int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
	        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
	        	int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
	        	int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
	        	String filePath = intent.getStringExtra(EXTRA_FILENAME);
	        	// A null filename passes this test, so savePlaylist later rejects it with
	        	// ERROR_SAVING.
	        	boolean saveAfterExpanding = !"".equals(filePath) 
	        			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        	if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, loadedPlaylist.id);
	        	} else if (loadedPlaylist != null) {
	        		Resources resources = getResources();
	        		if (resources != null) {
	        			// The expander takes id and title from the loaded playlist, then category
	        			// and description, and finally the four arrays.
	        			expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
	        			if (expander != null) {
	        				String[] filenames = resources.getStringArray(filesResId);
	        				String[] titles = resources.getStringArray(titlesResId);
	        				String[] descriptions = resources.getStringArray(descsResId);
	        				String[] trackTypes = resources.getStringArray(typesResId);
	        				expander.category = loadedPlaylist.category;
	        				expander.description = loadedPlaylist.description;
	        				playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
	        			}
	        		}
	        	}
	            // A cancel during expansion wins over any playlist the expander built.
	            if (expander != null && expander.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistId);
	            } else if (playlist != null) {
	            	setStatus(PlaylistStatus.EXPANDED);
	            	// AudioService is handed the playlist as it was before expansion, whereas
	            	// broadcastPlaylistExpanded stores the expanded one in the static field.
	            	AudioService.onPlaylistExpanded(loadedPlaylist);
	            	broadcastPlaylistExpanded(playlist);
	            	if (saveAfterExpanding) {
	            		savePlaylist(playlist, filePath);
	            	}
	            } else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, playlistId);
	        	}
	        } else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	// Saves whatever the static field holds; a null there ends in ERROR_SAVING.
	        	Playlist playlist = loadedPlaylist;
	        	String filePath = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist(playlist, filePath);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// action has already been handled in onStartCommand
	        }
    	}
    }
    
    /**
     * Opens the file first to read its timestamp, and reads the body only if the file is fresh
     * enough. Returns null when the loader is cancelled or failed, when the file is stale, missing
     * or unreadable, with the status set to match. Example: with a max age of 86,400,000 ms and a
     * timestamp two days old, the age is 172,800,000 ms, which exceeds the limit, so STALE is set
     * and nothing is read.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillisec) {
    	Playlist result = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			// Taken before open so the time spent opening does not add to the file's age.
    			final long timeNow = System.currentTimeMillis();
	    		loader.open(this, filePath);
	    		if (loader.isCancelled() || loader.isFailed()) return result;
	    		long ageMillisec = timeNow - loader.timestamp;
	    		// A negative age, from a timestamp later than now, is also treated as stale.
	    		if (maxAgeMillisec > 0 && (ageMillisec < 0 || ageMillisec > maxAgeMillisec)) {
	    			setStatus(PlaylistStatus.STALE);
					return result;
				}
	    		result = loader.read(this);
	    		setStatus(PlaylistStatus.FRESH);
	    		AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return result;
    }

    /**
     * Replaces the loader with one wrapping the playlist, so a cancel or onDestroy that arrives
     * during the save reaches this loader.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
    	if (playlist == null || filePath == null || "".equals(filePath)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filePath, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	loader = new Playlist.PlaylistLoader(playlist);
    	if (loader != null) {
    		try {
				loader.save(this, filePath);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filePath);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filePath, null);
			}
    	}
    }
    
    /**
     * Updates the in-memory field and shared preferences together, so static readers in other
     * components see the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	writeStatus(KEY_STATUS, newStatus);
    }
    
    private void writeStatus(final String KEY, PlaylistStatus value) {
    	SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
	    		editor.putString(KEY, value.name());
    			// commit writes synchronously, so a receiver of the broadcast that follows reads
    			// the new status.
    			editor.commit();
    		}
    	}
    }
    
    private void broadcastPlaylistLoaded(Playlist playlist, String filePath) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending, so receivers calling getLoadedPlaylist get this playlist.
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filePath);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist) {
    	if (playlist == null) return;
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(String filePath) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filePath);
    	broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistNotLoaded(String filePath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filePath);
		broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * File name and playlist id are added only when non-null; expand errors pass just the id, load
     * and save errors just the file.
     */
    private void broadcastError(String filePath, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filePath != null) {
			intent.putExtra(EXTRA_FILENAME, filePath);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }
    
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Read from shared preferences, so these checks need no running service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
}
