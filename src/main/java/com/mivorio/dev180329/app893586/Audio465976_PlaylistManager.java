/*
 * Runs playlist work on an IntentService worker thread: loading a stored playlist, expanding the
 * current playlist from string-array resources, and saving it, each chosen by the intent action.
 * Every step records a PlaylistStatus both in a volatile field and in private SharedPreferences.
 * Because of that, static helpers such as readStatus and isExpanding can report progress from any
 * context without a service instance. Results go out as local broadcasts that carry the file name,
 * playlist id or status name. The static currentPlaylist is shared across requests: the load and
 * expand broadcasts replace it, and expand and save read it. Cancel requests skip the queue and
 * are handled in onStartCommand on the main thread, where they flag the active loader and
 * expander.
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
 * Service for loading and managing playlists, including messaging progress.
 */
public class Audio465976_PlaylistManager extends IntentService {

	private final static String ACTION_PREFIX = "com.mivorio.dev180329.app893586.Audio465976.PlaylistManager.";
	private final static String EXTRA_PREFIX = "com.mivorio.dev180329.app893586.PlaylistManager.";

	/**
	 * The preferences file name is the action prefix without its trailing dot.
	 */
	private final static String PREFERENCES_NAME = ACTION_PREFIX.substring(0,
			ACTION_PREFIX.length() - 1);
	private final static String PREFKEY_STATUS = "STATUS";

	private final static String ACTION_LOAD = ACTION_PREFIX
			+ "action.LOAD";
	protected final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra"
			+ ".FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra" + ".MAX_AGE_MILLISECS";

	private final static String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra" + ".FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra" + ".TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra" + ".DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra" + ".TRACK_TYPES_RES_ID";
	protected final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra"
			+ ".PLAYLIST_ID";
	protected final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra" + ".SAVE_AFTER_EXPANDING";

	private final static String ACTION_SAVE = ACTION_PREFIX
			+ "action.SAVE";

	private final static String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";

	protected final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	protected final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	protected final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	protected final static String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * The current playlist served to the player.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcasts also report its value at send time.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Set once a cancel request has been received
	private volatile boolean cancelled;

	// Remember these, too, in order to possibly cancel them in the middle of a
	// loading/expanding cycle:
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio465976_PlaylistManager() {
		super("Audio465976_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so any stored file is read; without
	 * this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(final Context context, final String uri) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio465976_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, uri);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when opening is cancelled or fails, the file is too old, missing, or
	 * unreadable, leaving a status that says which. The time is taken before open, so a slow open
	 * does not count against the file's age.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist.PlaylistLoader l = new Playlist.PlaylistLoader();
		loader = l;
		Playlist ret = null;
		if (l != null) {
			try {
				final long now = System.currentTimeMillis();
				l.open(this, filename);
				if ((!l.isCancelled()) && (!l.isFailed())) {
					final long age = now - l.timestamp;
					// Example: with maxAge one day, a file written an hour ago is read. A
					// timestamp in the future gives a negative age and counts as stale, unless
					// maxAge is 0 or less.
					if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
						ret = l.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Stored values always come from name() in
	 * saveStatus, so valueOf maps them back to the same constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFKEY_STATUS)) {
				final String s = prefs.getString(PREFKEY_STATUS,
						PlaylistStatus.UNKNOWN.name());
				ret = PlaylistStatus.valueOf(s);
			}
		}
		return ret;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist cp) {
		currentPlaylist = cp;
	}

	/**
	 * Save the specified playlist under the given file name. If the playlist
	 * or the file name is missing, or saving fails, an error is broadcast.
	 *
	 * @param p
	 *            Playlist to save
	 * @param filename
	 *            Filename to save playlist in
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		// A null or empty file name, or a null playlist, falls through to ERROR_SAVING.
		if ((p != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The playlist is wrapped in a loader to use its save method; while status is SAVING,
			// onDestroy leaves this loader's state alone.
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		// Reached both on invalid input and after an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader is left as it is; otherwise a pending or running load is marked
		// cancelled, and a running expansion is cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if ((loader.isRunning()) || (loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if ((expander.isRunning()) || (expander.isPending())) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the file name is checked, so readers see the request
				// even if it fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				Playlist p = null;
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				p = loadPlaylist(filename, maxAge);
				// Cancellation is checked only after loadPlaylist returns, so a cancel overrides a
				// playlist that was read in full, and its status replaces FRESH.
				if ((cancelled) || ((loader != null) && (loader.isCancelled()))
						|| ((expander != null) && (expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (p != null) {
						broadcastPlaylistLoaded(filename, p);
					} else {
						// The broadcast carries the status loadPlaylist left, such as STALE or
						// NOT_FOUND. If the loader was cancelled or failed without throwing, the
						// status is still LOADING.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				// The static field is read once, so a concurrent setCurrentPlaylist cannot change
				// the base partway through.
				final Playlist base = currentPlaylist;
				if (base != null) {
					// Expand this playlist's base playlist using the resources
					// (files, titles, descriptions) etc.
					final String baseId = base.id;
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int ttypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, so saving then depends only on the extra,
					// and savePlaylist reports ERROR_SAVING for the null name.
					final boolean save = (!"".equals(filename))
							&& (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
					} else if (base != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(base.id,
									base.title);
							if (expander != null) {
								final String[] fileNames = res
										.getStringArray(filesResId);
								final String[] trackTitles = res
										.getStringArray(titlesResId);
								final String[] archiveDescrs = res
										.getStringArray(descrResId);
								final String[] trackTypes = res
										.getStringArray(ttypesResId);
								expander.author = base.author;
								expander.description = base.description;
								expander.imageUrl = base.imageUrl;
								p = expander.expand(fileNames, trackTitles,
										archiveDescrs, trackTypes).build();
							}
						}
					}
					// This is checked after expand has returned, so a cancel during expansion
					// discards its result.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseId);
						return;
					}
					if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the base playlist, while the broadcast
						// carries the expanded one. broadcastPlaylistExpanded also makes the
						// expanded playlist current before the optional save.
						AudioService.onPlaylistExpanded(base);
						broadcastPlaylistExpanded(p);
						if (save) {
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current, which may be null, giving ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	// Cancel requests are handled here, outside the worker thread, so that a
	// running load or expansion can be stopped
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// This runs on the main thread before the intent is queued, so it can reach a load or
		// expansion in progress. The cancelled flag is never reset for this service instance. The
		// cancel intent is still queued by super, and onHandleIntent ignores it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field and the preferences change together; commit writes synchronously, so readStatus on
	 * another thread sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREFKEY_STATUS, newStatus);
	}

	private void saveStatus(final String key, final PlaylistStatus newStatus) {
		final SharedPreferences prefs = getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, newStatus.name());
				edit.commit();
			}
		}
	}

	// Makes the loaded playlist the current one and broadcasts its id
	private void broadcastPlaylistLoaded(final String filename, final Playlist p) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = p;

		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_PLAYLIST_ID, p.id);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	// Makes the expanded playlist the current one and broadcasts its id
	private void broadcastPlaylistExpanded(final Playlist p) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = p;
		i.putExtra(EXTRA_PLAYLIST_ID, p.id);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The status name is read at send time, so callers set the status first. File name and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status rather than the field, so they work without a running
	 * service instance and show the last status written.
	 */
	static boolean isExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

}
