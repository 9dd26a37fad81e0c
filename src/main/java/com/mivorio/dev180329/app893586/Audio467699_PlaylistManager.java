/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences under "STATUS", so the static helpers can check
 * progress from any ContextWrapper without a service instance. The loaded or expanded playlist is
 * kept in a static field that expand and save read from, so a load or setCurrentPlaylist must come
 * first. Cancel requests are handled in onStartCommand on the main thread, which sets flags that
 * the worker checks after loading or expanding.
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

public class Audio467699_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; it is replaced only after a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read on the main thread in onDestroy; broadcastError also
	 * reads it to report why an operation ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, in onStartCommand, so later intents handled by the same instance also
	 * see it.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in fields so onStartCommand and onDestroy can reach the operation that is running;
	 * savePlaylist also reuses the loader field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio467699_PlaylistManager() {
		super("Audio467699_PlaylistManager");
	}	
		
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so the file is read whatever
	 * its age; without the extra, onHandleIntent would fall back to one day.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = 
			new Intent(Audio467699_PlaylistManager.ACTION_LOAD, 
					null, context, Audio467699_PlaylistManager.class);
		intent.putExtra(Audio467699_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio467699_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}	// PlaylistManager.buildLoadIntent

	/**
	 * Returns null when open is cancelled or fails, when the file is stale, or on an I/O error.
	 * Each of these sets STALE, NOT_FOUND or ERROR_LOADING, except a cancelled or failed open,
	 * which leaves LOADING. Example: with maxAge 86400000 and a file last modified two days ago,
	 * age is 172800000, which exceeds the limit, so STALE is set and null returned.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus errorStatus;
			try {
				// Taken before open so the age is measured from when the request started.
				long currentTime = System.currentTimeMillis();
				loader.open(this, playlistFilename);
				if (loader.isCancelled() || loader.isFailed())
					return null;
				// A negative age means the file's timestamp is later than the request time, and it
				// is treated as stale.
				long lastModified = loader.timestamp;
				long age = currentTime - lastModified;
				// If caching of the playlist is enabled
				if (maxAgeMillisecs > 0) {
					// If the playlist's age is negative, or
					// if it's older than the time the user wants to cache it for
					if ((age < 0) || (age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				// The playlist is fresh so parse it and hand it to the
				// audio service
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService receives the playlist before onHandleIntent sends the loaded
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only through one of the catch blocks, so errorStatus is always assigned
			// here.
			setStatus(errorStatus);
		}
		return playlist;
	}	// PlaylistManager.loadPlaylist

	/**
	 * Returns UNKNOWN when the preferences or the key are absent. Enum valueOf throws on an
	 * unknown name, but only putStatus writes this key, and it stores value.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		String name;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = 
			contextWrapper.getSharedPreferences(ADDON_NAME, Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
			name = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}	// PlaylistManager.readStatus
	
	public static String getKeyPrefix() {
		return ADDON_NAME + ".";
	}	// PlaylistManager.getKeyPrefix

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Also used as the SharedPreferences file name; the action and broadcast names are built from
	 * it, while the extras use their own prefix.
	 */
	private static final String ADDON_NAME = "com.mivorio.dev180329.app893586.Audio467699.PlaylistManager";
	private static final String ACTION_LOAD = ADDON_NAME + ".action.LOAD";
	private static final String EXTRA_FILENAME = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String ACTION_EXPAND = ADDON_NAME + ".action.EXPAND";
	private static final String ACTION_SAVE = ADDON_NAME + ".action.SAVE";
	private static final String ACTION_CANCEL = ADDON_NAME + ".action.CANCEL";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_LOADED = ADDON_NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ADDON_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ADDON_NAME + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ADDON_NAME + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ADDON_NAME + ".broadcast.ERROR";
	/**
	 * 86400000 ms is 24 hours.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
	
	/**
	 * Keeps the in-memory field and the persisted copy in step; broadcastError reports the field,
	 * so status must be set before it is called.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}	// PlaylistManager.setStatus
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These read the persisted status rather than the field, so they work from other components
	 * while the worker is busy.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) 
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) 
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast below depends on this being set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	// PlaylistManager.onCreate

	@Override
	public void onDestroy() {
		// A save runs through the loader field, so the loader is left alone while saving; the
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}	// PlaylistManager.onDestroy

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so cancellation takes effect even
		// while the worker is busy with an earlier intent.
		if ((intent != null) && 
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent still goes to super, so it is queued and reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}	// PlaylistManager.onStartCommand
	
	@Override
	protected void onHandleIntent(Intent intent) {

		Playlist localPlaylist;
		String action;
		String playlistFilename;
		long maxAgeMillisecs;
		
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DEFAULT_MAX_AGE_MILLISECS);
				if ((playlistFilename == null) || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				localPlaylist = loadPlaylist(playlistFilename, maxAgeMillisecs);
				// Checked first, so a cancelled load reports CANCELLED_LOADING even if a playlist
				// came back.
				if (cancelled || (loader != null && loader.isCancelled()) 
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
				}
				else if (localPlaylist != null) {
					if (localPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored only on success, so a failed load keeps the earlier playlist.
						currentPlaylist = localPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else if (localPlaylist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
					// or LOADING after a cancelled or failed open.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot of the static field, so the expansion works from one playlist
				// throughout.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// Each resource id defaults to 0 when the extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// True only when the flag is set and the filename is not empty. A null
					// filename passes this test, but savePlaylist then ends with ERROR_SAVING.
					boolean overwriteSavedPlaylist = !"".equals(saveFilename) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Checked before any expansion work starts.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						localPlaylist = null;
					}
					else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								String[] files = 
									resources.getStringArray(filesResId);
								String[] titles = 
									resources.getStringArray(titlesResId);
								String[] descriptions = 
									resources.getStringArray(descriptionsResId);
								String[] trackTypes = 
									resources.getStringArray(trackTypesResId);
								// The expander constructor takes only the id and title, so author
								// and image are copied here.
								expander.author = sourcePlaylist.author;
								expander.imageUrl = sourcePlaylist.imageUrl;
								localPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else {
								localPlaylist = null;
							}
						}
						else {
							localPlaylist = null;
						}
					}
					else {
						localPlaylist = null;
					}
					// If expanding the playlist was cancelled
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (localPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (localPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = localPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the final
						// persisted status replaces EXPANDED.
						if (overwriteSavedPlaylist) {
							savePlaylist(localPlaylist, saveFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static field holds; a null playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}	
	}	// PlaylistManager.onHandleIntent

	/**
	 * Wraps the playlist in a new loader and stores it in the loader field. A null playlist, a
	 * null or empty filename, or an IOException all fall through to ERROR_SAVING and an error
	 * broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if ((playlist != null) && (playlistFilename != null) 
				&& !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(playlistFilename);
				// Returning here skips the error path below; only the failure cases reach it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}	// PlaylistManager.savePlaylist
	
	private void broadcastSaved(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(intent);
	}	// PlaylistManager.broadcastSaved
	
	/**
	 * Adds the filename and id extras only when they are non-null, so receivers must allow for
	 * either to be missing.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}	// PlaylistManager.broadcastError

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences.Editor preferencesEditor;
		
		SharedPreferences sharedPreferences = 
			getSharedPreferences(ADDON_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			preferencesEditor = sharedPreferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(key, value.name());
				// commit writes synchronously, so a reader calling readStatus after setStatus
				// returns sees the new value.
				preferencesEditor.commit();
			}
		}
	}	// PlaylistManager.putStatus
	
}
