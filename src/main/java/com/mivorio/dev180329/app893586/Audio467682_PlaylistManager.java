/*
 * A background IntentService that loads, expands and saves one playlist at a time and reports each
 * outcome through local broadcasts. Load, expand and save intents are queued and run one after
 * another on the worker thread through onHandleIntent, while a cancel intent is caught earlier in
 * onStartCommand so it can flag work already in progress. The current playlist lives in a static
 * field shared by all instances: a load or expand stores its result there and a save writes out
 * whatever is there. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so the static query helpers can report progress to other components.
 * Expanding reads four string-array resources and can be followed by a save.
 */
package com.mivorio.dev180329.app893586;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev180329.app893586.Playlist.PlaylistExpander;
import com.mivorio.dev180329.app893586.Playlist.PlaylistLoader;
import com.mivorio.dev180329.app893586.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio467682_PlaylistManager extends IntentService {
	/**
	 * prefix starts the action names this service accepts and the broadcast actions it sends;
	 * prefsName, the same string, names the preferences file that holds only the status under
	 * PREFS_STATUS_KEY.
	 */
	private static final String prefix = "com.mivorio.dev180329.app893586.Audio467682.PlaylistManager";
	private static final String prefsName = "com.mivorio.dev180329.app893586.Audio467682.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";

	private static final String ACTION_LOAD = prefix + ".action.LOAD";
	private static final String ACTION_EXPAND = prefix + ".action.EXPAND";
	private static final String ACTION_SAVE = prefix + ".action.SAVE";
	private static final String ACTION_CANCEL = prefix + ".action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000), used only when a load intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Shared by every instance and read without locking; set by a successful load or expand and by
	 * setLoadedPlaylist, and read by expand and save.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Set on the main thread by handleActionCancel and read on the worker thread, hence volatile;
	 * nothing in this class resets it to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in fields so onDestroy and handleActionCancel, running on the main thread, can cancel
	 * the loader or expander the worker thread is using.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	
	public Audio467682_PlaylistManager() {
		super("Audio467682_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, so the stored playlist is read
	 * whatever its timestamp.
	 */
	static Intent buildLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(Audio467682_PlaylistManager.ACTION_LOAD, null, context,
				Audio467682_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist read, or null when the loader reports cancelled or failed or the file
	 * is stale, missing or unreadable. Example: with maxAge 86400000 and a timestamp 90000000 ms
	 * before now, age exceeds maxAge and STALE is set; a timestamp in the future gives a negative
	 * age and is also STALE.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAge) {
		playlistLoader = new PlaylistLoader();

		if (playlistLoader != null)
			try {
				// now is taken before open, so the time spent opening is not counted in the age.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, playlistFileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long age = now - playlistLoader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					else {
						Playlist playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before loadedPlaylist is set, which happens later
						// in handleActionLoad.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
				else
					return null;
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

		return null;
	}

	/**
	 * Status lives in SharedPreferences so other components can query it whether or not the
	 * service is running.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				prefsName, MODE_PRIVATE);
		// With no stored key UNKNOWN is returned; otherwise the name written by setPref is mapped
		// back with valueOf.
		if (prefs != null && prefs.contains(PREFS_STATUS_KEY))
			status = PlaylistStatus.valueOf(prefs.getString(
					PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * The trailing dot lets callers append suffixes such as broadcast.PLAYLIST_LOADED and match
	 * the actions sent here.
	 */
	public static String getPrefix() {
		return prefix + ".";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Success returns early after sending PLAYLIST_SAVED; a null playlist, a null or empty file
	 * name, or an IOException leaves ERROR_SAVING set and falls through to broadcastError.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if (playlist == null || playlistFileName == null || "".equals(playlistFileName))
			setStatus(PlaylistStatus.ERROR_SAVING);
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			try {
				if (playlistLoader != null) {
					playlistLoader.save(this, playlistFileName);
					setStatus(PlaylistStatus.SAVED);
		    		broadcastSaved(playlistFileName);
				}
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
			}
		}
		
		broadcastError(playlistFileName, null);
	}

	/**
	 * Keeps the field and the stored preference in step; commit blocks until the write finishes,
	 * so readStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		setPref(PREFS_STATUS_KEY, s);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(prefix + ".broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void setPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(prefsName,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The intent carries the current status name, so every caller sets the failure status first; a
	 * null filename or id is simply left out.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(prefix + ".broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the stored preference rather than the field, so they work whether or not
	 * an instance is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	 
	@Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
	/**
	 * IntentService hands intents to onHandleIntent one at a time on its worker thread, so a
	 * queued cancel would wait for the current job; acting here on the main thread flags that job
	 * at once. The intent still goes to super, so it is also queued and later reaches the empty
	 * cancel branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
				handleActionCancel();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The loader is cancelled only when the status is not SAVING, so a save under way is left to
	 * finish; a pending or running expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = LoaderState.CANCELLED;

		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				final String playlistFileName = intent
						.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; intents from
				// buildLoadIntent carry 0.
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				handleActionLoad(playlistFileName, maxAge);
			}
			else if (ACTION_EXPAND.equals(action)) {
				final int filesResId = intent
						.getIntExtra(
								EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent
						.getIntExtra(
								EXTRA_DESCRIPTIONS_RES_ID,
								0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String playlistFileName = intent
						.getStringExtra(EXTRA_FILENAME);
				// Saving is off for an empty file name or a missing extra; a null name passes this
				// test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !""
						.equals(playlistFileName)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING,
								false);
				
				handleActionExpand(filesResId, titlesResId,
						descriptionsResId, trackTypesResId,
						playlistFileName, saveAfterExpanding);
			}
			else if (ACTION_SAVE.equals(action))
				handleActionSave(loadedPlaylist, intent
						.getStringExtra(EXTRA_FILENAME));
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Sets LOADING first so the query helpers see work in progress; a null or empty name ends at
	 * once with ERROR_LOADING and an error broadcast.
	 */
	private void handleActionLoad(String playlistFileName, long maxAgeMillisecs) {
		setStatus(PlaylistStatus.LOADING);
		
		Playlist playlist = null;
		
		if (playlistFileName != null && !"".equals(playlistFileName))
			playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);
		else {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(playlistFileName, null);
			return;
		}

    	// Cancellation is checked before the result, so a load cancelled after the playlist was
    	// read still reports CANCELLED_LOADING and leaves loadedPlaylist unchanged.
    	if(cancelled || (playlistLoader != null && playlistLoader.isCancelled())
    			|| (playlistExpander != null && playlistExpander.isCancelled())) {
    		setStatus(PlaylistStatus.CANCELLED_LOADING);
    		broadcastError(playlistFileName, null);
    	}
    	else if(playlist != null) {
    		if(playlist != null) {
        		Intent intent = new Intent();
        		intent.setAction(prefix + ".broadcast.PLAYLIST_LOADED");
        		intent.addCategory(Intent.CATEGORY_DEFAULT);
    	    	loadedPlaylist = playlist;
        		intent.putExtra(EXTRA_FILENAME, playlistFileName);
        		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            	broadcaster.sendBroadcast(intent);
    		}
    	}
    	else {
    		// The status sent here is whatever loadPlaylist left, such as STALE or NOT_FOUND.
    		Intent intent = new Intent();
    		intent.setAction(prefix + ".broadcast.PLAYLIST_NOT_LOADED");
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		intent.putExtra(EXTRA_STATUS, status.name());
    		intent.putExtra(EXTRA_FILENAME, playlistFileName);
        	broadcaster.sendBroadcast(intent);
    	}
	}
	
	/**
	 * Copies the loaded playlist's id, title, description, author and imageUrl into a new
	 * expander, adds tracks from the four string-array resources, and builds the result.
	 */
	private void handleActionExpand(int filesResId, int titlesResId, int descriptionsResId,
			int trackTypesResId, String playlistFileName, boolean saveAfterExpanding) {
		setStatus(PlaylistStatus.EXPANDING);

		Playlist playlist = loadedPlaylist; // local reference so can't be changed while expanding

		if (playlist == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}

		// Taken before expanding so cancel and error broadcasts can name the playlist even when
		// nothing is built.
		String potentialPlaylistId = playlist.id;

		Playlist expandedPlaylist = null;
		
		// Catches only a cancel that arrived before this point; one that arrives during expand
		// shows up in the expander's own cancelled state below.
		if(cancelled) {
    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		broadcastError(null, playlist.id);
    	}
    	else if(playlist != null) {
			Resources res = getResources();
			if(res != null) {
				playlistExpander = new PlaylistExpander(playlist.id,
						playlist.title);
				if(playlistExpander != null) {
					String[] files = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);
				
					playlistExpander.description = playlist.description;
					playlistExpander.author = playlist.author;
					playlistExpander.imageUrl = playlist.imageUrl;

					PlaylistExpander expander = playlistExpander.expand(files, titles,
							descriptions, trackTypes);
					expandedPlaylist = expander.build();
				}
			}
    	}
		
    	if ((playlistExpander != null && playlistExpander.isCancelled())) {
    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		broadcastError(null, potentialPlaylistId);
    	}
    	else {
    		// On success the expanded playlist replaces loadedPlaylist before the optional save,
    		// so a later save intent also writes the expanded version.
    		if(expandedPlaylist != null) {
    			setStatus(PlaylistStatus.EXPANDED);
    			AudioService.onPlaylistExpanded(playlist);
    			if(expandedPlaylist != null) {
            		Intent intent = new Intent();
            		intent.setAction(prefix + ".broadcast.PLAYLIST_EXPANDED");
            		intent.addCategory(Intent.CATEGORY_DEFAULT);
            		loadedPlaylist = expandedPlaylist;
            		intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                	broadcaster.sendBroadcast(intent);
    			}
    			if(saveAfterExpanding)
    				savePlaylist(expandedPlaylist, playlistFileName);
    		}
    		else {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, potentialPlaylistId);
    		}
    	}
	}

	/**
	 * SAVING is set here and again in savePlaylist once its argument checks pass.
	 */
	private void handleActionSave(Playlist playlist, String playlistFileName) {
		setStatus(PlaylistStatus.SAVING);
		savePlaylist(playlist, playlistFileName);
	}

	/**
	 * Flags the instance and cancels both workers so the job on the worker thread can notice, then
	 * stops the service, after which onDestroy repeats its own cancel checks.
	 */
	private void handleActionCancel() {
		cancelled = true;
    	if(playlistLoader != null)
    		playlistLoader.state = LoaderState.CANCELLED;
    	if(playlistExpander != null)
    		playlistExpander.cancel();
		stopSelf();
	}
}
