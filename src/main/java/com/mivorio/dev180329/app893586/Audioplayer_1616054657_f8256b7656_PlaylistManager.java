/*
 * Runs playlist jobs on the IntentService worker thread: it loads a playlist file, expands the
 * current playlist with tracks from string-array resources, and saves a playlist to a file. Each
 * job records its progress as a PlaylistStatus, kept both in a field and in private
 * SharedPreferences, so static helpers can query progress from any context without a service
 * instance. Results go out as local broadcasts carrying the filename, playlist id or status name.
 * A loaded or expanded playlist is kept in a static field that later jobs and the static accessors
 * read. Cancel requests skip the job queue in onStartCommand and mark the active loader or
 * expander as cancelled.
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

public class Audioplayer_1616054657_f8256b7656_PlaylistManager extends IntentService {

	/**
	 * Action strings for the intents this service accepts; each one begins with the value returned
	 * by getActionPrefix().
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev180329.app893586.Audioplayer_1616054657_f8256b7656.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.mivorio.dev180329.app893586.Audioplayer_1616054657_f8256b7656.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.mivorio.dev180329.app893586.Audioplayer_1616054657_f8256b7656.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev180329.app893586.Audioplayer_1616054657_f8256b7656.PlaylistManager.action.EXPAND";
	/**
	 * Broadcast actions sent through LocalBroadcastManager; like the request actions, they begin
	 * with getActionPrefix().
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev180329.app893586.Audioplayer_1616054657_f8256b7656.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev180329.app893586.Audioplayer_1616054657_f8256b7656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev180329.app893586.Audioplayer_1616054657_f8256b7656.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev180329.app893586.Audioplayer_1616054657_f8256b7656.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev180329.app893586.Audioplayer_1616054657_f8256b7656.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys use a shorter prefix than the actions, so getActionPrefix() does not match them.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The preferences file and key under which setStatus persists the status name.
	 */
	private static final String SETTINGS_NAME = "com.mivorio.dev180329.app893586.Audioplayer_1616054657_f8256b7656.PlaylistManager";
	private static final String SETTINGS_KEY_STATUS = "STATUS";
	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and expander of the job in progress; onStartCommand and onDestroy reach them from
	 * the main thread to cancel them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel request in onStartCommand; a load job checks it after loading and an expand
	 * job checks it before building.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance: a successful load or expand stores its result
	 * here, and later expand and save jobs read it.
	 */
	private static Playlist currentPlaylist = null;

	public Audioplayer_1616054657_f8256b7656_PlaylistManager() {
		// The name given to the IntentService worker thread.
		super("Audioplayer_1616054657_f8256b7656_PlaylistManager");
	}

	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist, so an existing file is
	 * read however old it is.
	 */
	static Intent createLoadIntent(Context context, String file) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1616054657_f8256b7656_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, file);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Opens the file, compares its stored timestamp with the current time, and reads the playlist
	 * only when it is recent enough. Returns null when the file is stale, missing or unreadable,
	 * or when the loader was cancelled or failed, and leaves the reason in status. For example, a
	 * timestamp of 1000 and a current time of 5000 give an age of 4000. That age is stale under a
	 * maximum of 3000 but is read under a maximum of 0 or 5000. A timestamp later than now gives a
	 * negative age and counts as stale whenever a maximum is set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long age = now - playlistLoader.timestamp;
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist before onHandleIntent stores and
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, so the NOT_LOADED broadcast can report
				// NOT_FOUND separately from other I/O errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the status last persisted by any instance, or UNKNOWN when nothing has been stored
	 * yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(SETTINGS_NAME, ContextWrapper.MODE_PRIVATE);
		if (settings != null && settings.contains(SETTINGS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(SETTINGS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev180329.app893586.Audioplayer_1616054657_f8256b7656.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}

	/**
	 * Writes the playlist through a PlaylistLoader that wraps it. A null playlist, or a null or
	 * empty filename, ends as ERROR_SAVING with an error broadcast. A successful write ends as
	 * SAVED with a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// SAVING is stored before writing, so onDestroy leaves this loader running instead of
			// marking it cancelled.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (null == playlistLoader) {
				return;
			} else {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Keeps the field and the stored preference in step, so instance code and the static readers
	 * see the same state.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPreference(SETTINGS_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously on the worker thread, so the status is stored before any
	 * broadcast that follows it.
	 */
	private void saveStatusPreference(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, ContextWrapper.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Each of these helpers reads the persisted status, so it reflects the most recent setStatus
	 * call from any instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The status name tells receivers which step failed; the filename and playlist id are added
	 * only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast is sent from onHandleIntent or its helpers, and all of those run after
		// onCreate has set this.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress keeps its loader. Otherwise a pending or running loader is marked
		// cancelled. A pending or running expander is cancelled whatever the status is.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist result = null;
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (null != filename && !"".equals(filename)) {
					result = loadPlaylist(filename, maxAgeMilliseconds);

					// Cancellation is checked first because a cancelled load also returns null and
					// would otherwise be reported as NOT_LOADED.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null == result) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else if (null != result) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The result is stored before broadcasting, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = result;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Builds a new playlist from the current playlist's id, title, author, link,
				// description and image URL, plus four string-array resources named by the extras.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (null != playlist) {
					String currentPlaylistId = playlist.id;
					Playlist result = null;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean savePlaylistAfterExpanding = false;
					// Saving after expanding needs both the flag extra and a filename that is not
					// empty.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						savePlaylistAfterExpanding = true;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (null != playlist) {
						Resources resources = getResources();
						if (null != resources) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] filesArray = resources.getStringArray(filesResId);
								String[] titlesArray = resources.getStringArray(titlesResId);
								String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.author = playlist.author;
								expander.link = playlist.link;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								result = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// This check comes before the result check, so a cancelled expansion is
					// reported as CANCELLED_EXPANDING even when a playlist was built.
					if (null != playlistExpander && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (null != result) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist held before expansion;
						// currentPlaylist is replaced with the result just below.
						AudioService.onPlaylistExpanded(playlist);
						if (null != result) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saves the expanded result, and the status then moves from EXPANDED to
						// SAVED or ERROR_SAVING.
						if (savePlaylistAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				// nothing to expand
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist the last successful load or expand left in
				// currentPlaylist.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a job still running
	 * on the worker thread instead of waiting behind it. The cancel intent still goes to super and
	 * later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != playlistLoader) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which again cancels anything still
				// pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
