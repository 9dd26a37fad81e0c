/*
 * Runs playlist work in the background as an IntentService: it loads a playlist file, expands the
 * loaded playlist from string-array resources, and saves a playlist back to a file. Callers start
 * it with intents whose actions and extras are built from the prefix constants. They learn the
 * outcome through local broadcasts that carry a status name, the filename and the playlist id. The
 * playlist passed between steps lives in a static field, so an expand or save only has something
 * to work on after a load or setCurrentPlaylist has stored one. Each step records its
 * PlaylistStatus both in a field and in shared preferences, and the static query methods read the
 * preference copy.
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

public class Audioplayer_1616225431_111c83936c_PlaylistManager extends IntentService {

	/**
	 * Most keys below are built from these strings, so a change here renames the intents, extras
	 * and preference file that callers and stored status depend on.
	 */
	private static final String PACKAGE_NAME = "com.mivorio.dev180329.app893586.";
	private static final String CLASS_NAME = "Audioplayer_1616225431_111c83936c";
	private static final String PREFS_NAME = PACKAGE_NAME + CLASS_NAME + ".PlaylistManager";

	private static final String EXTRA_PREFIX = PACKAGE_NAME + "PlaylistManager.extra.";
	private static final String ACTION_PREFIX = PACKAGE_NAME + CLASS_NAME + ".PlaylistManager.action.";
	private static final String BROADCAST_PREFIX = PACKAGE_NAME + CLASS_NAME + ".PlaylistManager.broadcast.";

	// a Playlist file to load
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	// expand a Playlist loaded in a previous ACTION_LOAD
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	// cancel the current operation
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	// saves the current Playlist to a file
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

	// name of the Playlist file to load
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	// maximum age of the loaded file in milliseconds
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// saves an expanded Playlist to a file after expanding it
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	// resource id of string-array with files
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	// resource id of string-array with track titles
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	// resource id of string-array with track descriptions
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	// resource id of string-array with track types
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	// static value holding the playlist for easier passing it between the service
	// and its callers
	private static Playlist currentPlaylist;

	// name of the current PlaylistStatus
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// id of the affected playlist
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Outcome actions sent through LocalBroadcastManager; each begins with the string
	 * getActionPrefix returns.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * These hold the loader and expander of the step in progress. They are volatile because
	 * onStartCommand and onDestroy cancel them on the main thread while onHandleIntent uses them
	 * on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent; it is checked after a load and before an expand.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Last status set by this instance; broadcasts read it for their status extra, and onDestroy
	 * reads it to let a save in progress go on.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1616225431_111c83936c_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(CLASS_NAME + "_PlaylistManager");
	}

	//
	// External API - used to execute the PlaylistManager from your code
	//

	/**
	 * Builds an Intent that starts PlaylistManager to load a Playlist from a
	 * Playlist file
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		// A max age of 0 turns the freshness check in loadPlaylist off, so the file is read
		// however old it is; without this extra the default of one day would apply.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1616225431_111c83936c_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the PlaylistManager action prefix required to define your own
	 * BroadcastReceiver in order to receive status broadcast.
	 */
	public static String getActionPrefix() {
		// Shared start of the action and broadcast names; the extra names use a prefix without the
		// class name.
		return PACKAGE_NAME + CLASS_NAME + ".PlaylistManager.";
	}

	/**
	 * Returns true if playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if playlist is being loaded or expanded
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if playlist is being saved or expanded
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		// EXPANDING counts as saving because an expand can end by saving to a file.
		return  s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Status is read from preferences rather than the field, so it reflects the last step of
		// any service instance, including one already destroyed; with no stored value the result
		// is UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts stay inside this process, so receivers must register with the same
		// LocalBroadcastManager.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels load/expand if any is in progress on the service thread.
	 */
	@Override
	public void onDestroy() {
		// cancel any reading, but not while saving
		if (this.status != PlaylistStatus.SAVING) {
			// The loader is cancelled by setting its state directly; skipping this while SAVING
			// lets a save finish writing its file.
			if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status is.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent processes intents
			// one at a time, so a queued cancel would only run after the load or expand it is
			// meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Implements all operations related to Playlists run in separate thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the file may be at most 86400000 ms (24 hours) old;
				// buildLoadIntent always passes 0 instead.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over any result: even a playlist that was read is dropped,
					// and an error is broadcast with status CANCELLED_LOADING.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so a receiver
							// calling getCurrentPlaylist sees the new one.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra lets receivers tell why nothing was loaded, for example
						// STALE when the file is older than the max age, or NOT_FOUND.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				} else { // cannot load empty filename; send ERROR message
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot of the static playlist, so the whole expand works on one instance
				// even if setCurrentPlaylist runs meanwhile.
				final Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist != null) {
					Playlist playlist = null;
					final String loadedPlaylistId = loadedPlaylist.id;
					// Each id names a string-array resource; the four arrays go to expand together
					// in the order files, titles, descriptions, track types.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving follows only when the flag is set and the filename is not empty; a
					// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) { // check before and after significant operations
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
					} else if (loadedPlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(
									loadedPlaylist.id,
									loadedPlaylist.title);
							if (this.playlistExpander != null) {
								final String[] audioFiles = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] trackTypes = r.getStringArray(trackTypesResId);
								// Id and title go through the constructor and image, author and
								// category are copied here, so the expanded playlist keeps the
								// loaded one's metadata.
								playlistExpander.imageUrl = loadedPlaylist.imageUrl;
								playlistExpander.author = loadedPlaylist.author;
								playlistExpander.category = loadedPlaylist.category;
								playlist = playlistExpander.expand(audioFiles, titles, descriptions, trackTypes).build();
							}
						}
					} else {
						playlist = null;
					}
					// If the expander was cancelled during expand, the result is reported as
					// CANCELLED_EXPANDING whatever expand returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the playlist as it was loaded, before the
						// expanded one replaces the static field.
						AudioService.onPlaylistExpanded(loadedPlaylist);
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
						// The save runs after the EXPANDED broadcast on the same worker thread,
						// and moves the status to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none has been loaded or set, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// onStartCommand handles cancelling
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, is rejected with an error broadcast before
		// any file is touched.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so a cancel or onDestroy can reach it; onDestroy leaves it alone
			// while the status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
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

	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				long currentTimeMilis = System.currentTimeMillis();
				playlistStore.open(this, filename);
				// On a cancelled or failed open nothing is read and the status stays LOADING; the
				// caller then reports either a cancel or a not-loaded broadcast.
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					// cancelled
				} else {
					long age = currentTimeMilis - playlistStore.timestamp;
					// The file is read when the age check is off (max age 0 or less), or when its
					// timestamp is not in the future and not older than the max age. Example: with
					// a max age of 86400000 and a timestamp 90000000 ms old, the age exceeds the
					// limit, so the status becomes STALE and null is returned.
					if (maxAgeMillisecs <= 0 || !(age < 0) && !(age > maxAgeMillisecs)) {
						playlist = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is an expected outcome and is not logged, unlike other I/O
				// errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void setStatus(PlaylistStatus status) {
		// The field serves this instance's broadcasts and onDestroy; the preference copy serves
		// getStatus in other components.
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers must set the status first; filename and
	 * playlist id are added only when they are not null.
	 */
	private void broadcastError(final String filename, final String loadedPlaylistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (loadedPlaylistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(savedIntent);
	}

	/**
	 * Lets callers supply a playlist for an expand or save without loading a file.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
