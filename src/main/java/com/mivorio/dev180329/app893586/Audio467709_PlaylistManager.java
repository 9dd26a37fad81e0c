/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. LOAD reads a file through a PlaylistLoader and rejects it if it is too old; EXPAND builds
 * a new playlist from the static current playlist plus four string-array resources; SAVE writes
 * the current playlist to a file. Successful loads and expansions replace the static
 * currentPlaylist, which later EXPAND and SAVE intents use as their input. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so static helpers can read it without
 * a service instance. Results go out as local broadcasts, and CANCEL is acted on in onStartCommand
 * on the main thread, outside the queue.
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
 * Loads playlists
 */
public class Audio467709_PlaylistManager extends IntentService {

	/**
	 * The latest loader, used for both reading and saving; volatile because the worker thread sets
	 * it while onStartCommand and onDestroy read it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; nothing shown clears it, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in step with shared preferences by setStatus; the broadcasts put its name in
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance; it is the template for EXPAND and the
	 * source for SAVE.
	 */
	private static Playlist currentPlaylist;

	// Intent constants
	private static final String PREFIX = "com.mivorio.dev180329.app893586.Audio467709.PlaylistManager.";

	/**
	 * Dispatched in onHandleIntent, except CANCEL, which onStartCommand handles.
	 */
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers inside this process get them.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = PREFIX
			+ "broadcast.ERROR";

	// Extras use a prefix without the audio id
	private static final String EXTRA_FILENAME = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS";
	/**
	 * Resource IDs of string arrays for EXPAND; a missing extra reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** In action LOAD, the maximum age in milliseconds of a valid playlist */
	private static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** One day in milliseconds */
	private static final long DEFAULT_MAX_AGE = 86400000L;

	/**
	 * Set in onCreate; every broadcast helper needs it.
	 */
	private LocalBroadcastManager localBroadcastManager;

	public Audio467709_PlaylistManager() {
		super("Audio467709_PlaylistManager");
	}

	/**
	 * @param filename
	 *            The name of the file to load from internal storage.
	 * @return An Intent suitable for calling
	 *         {@link Context#startService(Intent service)}.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio467709_PlaylistManager.class);
		intent.putExtra(
				com.mivorio.dev180329.app893586.Audio467709_PlaylistManager.EXTRA_FILENAME,
				filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age
		// loads; leaving the extra out would give the one-day default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, (long) 0);
		return intent;
	}

	/**
	 * Load and return a playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// The assignment stores the loader in the field so a cancel on the main thread can reach
		// it; new never yields null, so the branch always runs.
		if ((loader = new Playlist.PlaylistLoader()) != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled or failed open reads nothing and returns null, leaving the status
				// the caller set.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// maxAge is a maximum age in milliseconds,
					// and 0 or less skips the check. Example: with the one-day default, a file
					// modified 25 hours ago has age 90000000, which exceeds 86400000 and is STALE.
					// A future timestamp gives a negative age and is also STALE.
					if (maxAge > 0
							&& (age < 0 || age > maxAge)) {
						// Considered stale because it was too old or has a
						// timestamp in the future
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent checks for cancellation or
					// broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is caught before IOException because it is a subclass, so
				// a missing file gives NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the current status of the Playlist Manager as stored in the
	 * shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when the key has never been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.mivorio.dev180329.app893586.Audio467709.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// saveStatus stores name(), which valueOf parses back; any other stored string
				// would make valueOf throw.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Get prefix.
	 * 
	 * @return prefix
	 */
	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Invalid input gives ERROR_SAVING and an error broadcast without touching storage.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The new loader wraps the playlist to write, and replacing the field means onDestroy sees
		// it while the status is SAVING and leaves it running.
		if ((this.loader = new Playlist.PlaylistLoader(playlist)) != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field feeds the broadcasts and the preference feeds the static readers, so both change
	 * together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				com.mivorio.dev180329.app893586.Audio467709_PlaylistManager.EXTRA_FILENAME,
				filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending load is cancelled by setting its state directly, but not while
		// SAVING, so a file write in progress is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so readers see it briefly
				// even for bad input.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(com.mivorio.dev180329.app893586.Audio467709_PlaylistManager.EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_AGE);
				// A null or empty filename fails before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename,
							maxAge);
					// Cancellation wins over a loaded playlist; checking the expander as well
					// means a cancelled expander left from an earlier EXPAND also marks this load
					// as cancelled.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent
									.putExtra(
											com.mivorio.dev180329.app893586.Audio467709_PlaylistManager.EXTRA_FILENAME,
											filename);
							broadcastIntent
									.putExtra(
											com.mivorio.dev180329.app893586.Audio467709_PlaylistManager.EXTRA_PLAYLIST_ID,
											playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// if the loader failed, and receivers get it in EXTRA_STATUS.
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent
						.putExtra(
								com.mivorio.dev180329.app893586.Audio467709_PlaylistManager.EXTRA_STATUS,
								status.name());
						broadcastIntent
								.putExtra(
										com.mivorio.dev180329.app893586.Audio467709_PlaylistManager.EXTRA_FILENAME,
										filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static is read once into a local, so a setCurrentPlaylist call during
				// expansion does not change the template.
				final Playlist templatePlaylist = currentPlaylist;
				Playlist playlist = null;
				if (templatePlaylist != null) {
					// The expanded playlist takes the template's id.
					final String newPlaylistId = templatePlaylist.id;
					// Callers must supply all four IDs, since getStringArray(0) throws
					// Resources.NotFoundException, which is not caught here.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent
							.getStringExtra(com.mivorio.dev180329.app893586.Audio467709_PlaylistManager.EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename; a null filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
					} else if (templatePlaylist != null) {
						// Expand the current playlist
						Resources resources = getResources();
						if (resources != null) {
							// Storing the expander in the field lets onStartCommand and onDestroy
							// cancel it.
							if ((expander = new Playlist.PlaylistExpander(
									templatePlaylist.id,
									templatePlaylist.title)) != null) {
								String[] files = resources
										.getStringArray(filesId);
								String[] titles = resources
										.getStringArray(titlesId);
								String[] descriptions = resources
										.getStringArray(descriptionsId);
								String[] trackTypes = resources
										.getStringArray(trackTypesId);
								// Metadata other than id and title is copied from the template
								// onto the expander.
								expander.author = templatePlaylist.author;
								expander.description = templatePlaylist.description;
								expander.category = templatePlaylist.category;
								playlist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander is reported as CANCELLED_EXPANDING even if build
					// returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, newPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the template, while currentPlaylist and the
						// broadcast get the expanded playlist.
						AudioService.onPlaylistExpanded(templatePlaylist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent
									.putExtra(
											com.mivorio.dev180329.app893586.Audio467709_PlaylistManager.EXTRA_PLAYLIST_ID,
											playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, newPlaylistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again or replaces it with ERROR_SAVING on invalid
				// input.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(com.mivorio.dev180329.app893586.Audio467709_PlaylistManager.EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing because cancel is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so CANCEL takes effect at once instead of
	 * waiting behind queued work.
	 */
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
		// The superclass still queues every intent, including CANCEL, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * static method to determine if the playlist is expanding
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads preferences rather than the field, so it works from other components and reflects
		// the last recorded status.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * static method to determine if the playlist is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * static method to determine if the playlist is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Tell the activity that a playlist operation failed
	 */
	private void broadcastError(String filename, String newPlaylistId) {
		// The status name is always sent; filename and id are added only when non-null.
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(com.mivorio.dev180329.app893586.Audio467709_PlaylistManager.EXTRA_STATUS,
				status.name());
		if (filename != null)
			intent.putExtra(com.mivorio.dev180329.app893586.Audio467709_PlaylistManager.EXTRA_FILENAME,
					filename);
		if (newPlaylistId != null)
			intent.putExtra(
					com.mivorio.dev180329.app893586.Audio467709_PlaylistManager.EXTRA_PLAYLIST_ID,
					newPlaylistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Save the PlaylistManager status to Shared Preferences.
	 */
	private void saveStatus(String inKey, PlaylistStatus inValue) {
		// The preferences file name must match the one in readStatus.
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev180329.app893586.Audio467709.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(inKey, inValue.name());
				// commit writes synchronously, so the status is stored before the caller's next
				// step.
				editor.commit();
			}
		}
	}

}
