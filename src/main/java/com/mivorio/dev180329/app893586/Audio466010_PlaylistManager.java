/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent picks the work by the intent
 * action, sets a status, does the work through a Playlist loader or expander, then broadcasts the
 * result. The status is kept both in a field and in private shared preferences, so the static
 * getStatus helpers can read it from any component. A cancel intent is acted on in onStartCommand
 * on the main thread, ahead of the queue, by flagging the running loader or expander. The static
 * current playlist is shared with callers through setCurrentPlaylist and getCurrentPlaylist.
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

public class Audio466010_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; savePlaylist also replaces it with a loader that wraps the playlist being
	 * saved.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private static final String ACTION_PREFIX =
			"com.mivorio.dev180329.app893586.Audio466010.PlaylistManager.";

	private static final String EXTRA_PREFIX =
			"com.mivorio.dev180329.app893586.PlaylistManager.";

	private static final String PREF_PREFIX =
			"com.mivorio.dev180329.app893586.Audio466010.PlaylistManager";

	private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";

	private static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * A value of zero or less makes the load ignore the cached playlist's age.
	 */
	private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
	private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String BROADCAST_PREFIX =
			ACTION_PREFIX + "broadcast";

	private static final String PLAYLIST_EXPANDED_BROADCAST =
			BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST =
			BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	private static final String PLAYLIST_LOADED_BROADCAST =
			BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST =
			BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String ERROR_BROADCAST =
			BROADCAST_PREFIX + ".ERROR";


	private LocalBroadcastManager broadcastManager;

	/**
	 * Shared by all instances and callers; broadcastPlaylistLoaded and broadcastPlaylistExpanded
	 * replace it before sending, so receivers can read the new playlist through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set only by a cancel intent and never cleared, so once it is set, every later load this
	 * instance handles reports CANCELLED_LOADING and every later expand skips the expansion.
	 */
	private volatile boolean cancelled;


	/**
	 * Mirrored into shared preferences by setStatus; the not-loaded and error broadcasts copy its
	 * name into STATUS_EXTRA.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio466010_PlaylistManager() {
		super("Audio466010_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent it = new Intent(LOAD_ACTION, null, context, Audio466010_PlaylistManager.class);
		it.putExtra(FILENAME_EXTRA, filename);

		// Ignore max age, perform the load whatever the age
		// of the cached playlist
		it.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

		return it;
	}

	/**
	 * Returns null and sets STALE, NOT_FOUND or ERROR_LOADING when the copy is too old, missing or
	 * unreadable; if the loader reports cancelled or failed after open, null is returned and the
	 * status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before open, so the time spent opening does not count toward the age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// Example: maxAge 86400000 with a timestamp 7200000 ms before now gives age
					// 7200000, so the playlist is read and marked FRESH; a timestamp later than
					// now gives a negative age and STALE.
					if (maxAgeInMilliseconds <= 0L ||
							(age >= 0 && age <= maxAgeInMilliseconds))
					{
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the persisted status rather than the field, so it needs no running service; it is
	 * UNKNOWN when nothing is stored yet. setStatus stores the enum name, which valueOf turns back
	 * into the constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREF_PREFIX,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
	 * broadcast. The SAVING status set here is what stops onDestroy from cancelling the save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null &&
				!"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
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
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Must run before any broadcast, since broadcastError and broadcastPlaylistNotLoaded copy the
	 * current status into the intent.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		putStatus("STATUS", status);
	}

	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		// Stop a load that is still in progress unless a save is
		// under way, and stop any pending or running expansion
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order.
	 */
	@Override protected void onHandleIntent(Intent it) {
		if (it != null) {
			final String action = it.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename =
						it.getStringExtra(FILENAME_EXTRA);
				long maxAgeMilliseconds =
						it.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Checked after the load returns, because a cancel from onStartCommand can only
				// mark the loader or set the flag while the load runs.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				}
				else {
					// Reached for a stale copy, a missing file, a read error, or a loader that
					// failed or was cancelled; STATUS_EXTRA tells which.
					broadcastPlaylistNotLoaded(filename);
				}
			}
			else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// This local shadows the static field, so the playlist passed to AudioService
				// below is the one that was current before expansion.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					// Each extra is an array resource id; the four arrays are passed to expand in
					// this order.
					final int filesResId = it.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResId = it.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResId = it.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesResId = it.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = it.getStringExtra(FILENAME_EXTRA);
					// A null filename passes the empty-string check, so saving is attempted and
					// savePlaylist then reports ERROR_SAVING.
					final boolean save = (!"".equals(filename) &&
							it.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
					if (!cancelled) {
						if (currentPlaylist != null) {
							Resources r = getResources();
							if (r != null)
							{
								expander = new Playlist.PlaylistExpander(
										currentPlaylist.id,
										currentPlaylist.title);
								if (expander != null) {
									final String files[] =
										r.getStringArray(filesResId);
									final String titles[] =
										r.getStringArray(titlesResId);
									final String descriptions[] =
										r.getStringArray(descriptionsResId);
									final String trackTypes[] =
										r.getStringArray(trackTypesResId);
									expander.description = currentPlaylist.description;
									expander.imageUrl = currentPlaylist.imageUrl;
									expander.author = currentPlaylist.author;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}

					// Catches a cancel that reached the expander while expand was running.
					if ((expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						broadcastPlaylistExpanded(playlist);
						// Saving follows the expanded broadcast, so the final status becomes SAVED
						// or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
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
			else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename =
						it.getStringExtra(FILENAME_EXTRA);
				// Saves whatever playlist is current; if none is, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (CANCEL_ACTION.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets a cancel reach work already
	 * running on the worker thread.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				// Cancel right away instead of waiting for the queued
				// intents to be handled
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
		// The cancel intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * commit writes synchronously on the calling thread, so the value is stored before the
	 * broadcast that follows.
	 */
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				PREF_PREFIX,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent it = new Intent();
		it.setAction(PLAYLIST_SAVED_BROADCAST);
		it.addCategory(Intent.CATEGORY_DEFAULT);
		it.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(it);
	}

	/**
	 * Does nothing for a null playlist; otherwise it makes the playlist current before receivers
	 * are notified.
	 */
	private void broadcastPlaylistLoaded(
			String filename,
			Playlist playlist)
	{
		if (playlist != null) {
			Intent it = new Intent();
			it.setAction(PLAYLIST_LOADED_BROADCAST);
			it.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			it.putExtra(FILENAME_EXTRA, filename);
			it.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			broadcastManager.sendBroadcast(it);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent it = new Intent();
		it.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
		it.addCategory(Intent.CATEGORY_DEFAULT);
		it.putExtra(STATUS_EXTRA, status.name());
		it.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(it);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent it = new Intent();
			it.setAction(PLAYLIST_EXPANDED_BROADCAST);
			it.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			it.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			broadcastManager.sendBroadcast(it);
		}
	}

	/**
	 * Either identifier may be null and is then left out; receivers always get the status name.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent it = new Intent();
		it.setAction(ERROR_BROADCAST);
		it.addCategory(Intent.CATEGORY_DEFAULT);
		it.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
			it.putExtra(FILENAME_EXTRA, filename);
		if (playlistId != null)
			it.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		broadcastManager.sendBroadcast(it);
	}

}
