/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a LocalBroadcastManager broadcast. onHandleIntent dispatches on the
 * intent action. Loading reads a saved file through a Playlist.PlaylistLoader and checks its age.
 * Expanding fills the current playlist from four resource string arrays through a
 * Playlist.PlaylistExpander, and saving writes that playlist out. The result lives in the static
 * loadedPlaylist, so an expand or save needs a prior load or a setLoadedPlaylist call. Every
 * status change is also written to SharedPreferences so the static helpers can read it; cancel
 * requests are acted on in onStartCommand, outside the worker queue.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists on
 * a separate handler thread.
 */
public class Audioplayer_1616225217_e33cf93d6f_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names all start with the string returned by getPrefix; the EXTRA_*
	 * names below do not.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev180329.app893586.Audioplayer_1616225217_e33cf93d6f.PlaylistManager.action.LOAD";
	public static final String ACTIONBROADCAST_PLAYLIST_LOADED = "com.mivorio.dev180329.app893586.Audioplayer_1616225217_e33cf93d6f.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTIONBROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev180329.app893586.Audioplayer_1616225217_e33cf93d6f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_SAVE = "com.mivorio.dev180329.app893586.Audioplayer_1616225217_e33cf93d6f.PlaylistManager.action.SAVE";
	private static final String ACTIONBROADCAST_PLAYLIST_SAVED = "com.mivorio.dev180329.app893586.Audioplayer_1616225217_e33cf93d6f.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String ACTION_EXPAND = "com.mivorio.dev180329.app893586.Audioplayer_1616225217_e33cf93d6f.PlaylistManager.action.EXPAND";
	public static final String ACTIONBROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev180329.app893586.Audioplayer_1616225217_e33cf93d6f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String ACTIONBROADCAST_ERROR = "com.mivorio.dev180329.app893586.Audioplayer_1616225217_e33cf93d6f.PlaylistManager.broadcast.ERROR";

	private static final String ACTION_CANCEL = "com.mivorio.dev180329.app893586.Audioplayer_1616225217_e33cf93d6f.PlaylistManager.action.CANCEL";

	/**
	 * Carries a PlaylistStatus name, set on error and not-loaded broadcasts so receivers can tell
	 * why a request failed.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILENAME = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * When the extra is absent, onHandleIntent uses one day; a value of 0 or less turns the age
	 * check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a cancel intent; nothing in this class resets it, so later requests to the same
	 * instance are also treated as cancelled.
	 */
	private volatile boolean cancelled = false;

	/**
	 * In-memory copy of the status; setStatus keeps it equal to the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives a single service instance and is shared with
	 * getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The max age is set to 0, so loadPlaylist reads the file however old its saved timestamp is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1616225217_e33cf93d6f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);

		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	public Audioplayer_1616225217_e33cf93d6f_PlaylistManager() {
		super("Audioplayer_1616225217_e33cf93d6f_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN until a status has been persisted; a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.mivorio.dev180329.app893586.Audioplayer_1616225217_e33cf93d6f.PlaylistManager",
				MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	public static String getPrefix() {
		return "com.mivorio.dev180329.app893586.Audioplayer_1616225217_e33cf93d6f.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so that it exists before the first onHandleIntent call and before any
		// broadcast helper runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		do {
			// A loader is left running while a save is in progress so the file is finished; an
			// expander is cancelled either way.
			if (status != PlaylistStatus.SAVING) {
				if (loader != null) {
					if (loader.isRunning() || loader.isPending()) {
						loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
				}
			}
	
			if (expander != null) {
				if (expander.isRunning() || expander.isPending()) {
					expander.cancel();
				}
			}
		} while (false);
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread and handles the load, expand and save actions.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			do {
				// no intent passed to service
				break;
			} while (false);
		} else {
			final String action = intent.getAction();
			do {
				if (ACTION_LOAD.equals(action)) {
					setStatus(PlaylistStatus.LOADING);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Absent extra defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms.
					final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
							24 * 60 * 60 * 1000);

					do {
						if (filename == null || "".equals(filename)) {
							setStatus(PlaylistStatus.ERROR_LOADING);
							broadcastError(filename, null);
							break;
						}

						// Blocks the worker thread until the file is read, found stale, missing or
						// unreadable.
						final Playlist result = loadPlaylist(filename, maxAgeMillis);

						// Checked after loading returns, so a cancel that arrived mid-read is
						// reported as CANCELLED_LOADING even if the read completed.
						if (cancelled
								|| (loader != null && loader.isCancelled() || (expander != null && expander
										.isCancelled()))) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
							break;
						}

						do {
							// A null result has left the reason in status: NOT_FOUND, STALE or
							// ERROR_LOADING, or still LOADING when the loader reported failure
							// without throwing.
							if (result == null) {
								do {
									final Intent broadcastIntent = new Intent();
									broadcastIntent
											.setAction(ACTIONBROADCAST_PLAYLIST_NOT_LOADED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									broadcastIntent.putExtra(
											Audioplayer_1616225217_e33cf93d6f_PlaylistManager.EXTRA_STATUS,
											status.name());
									broadcastIntent.putExtra(EXTRA_FILENAME, filename);
									broadcastManager.sendBroadcast(broadcastIntent);
								} while (false);
								break;
							}

							if (result != null) {
								do {
									final Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(ACTIONBROADCAST_PLAYLIST_LOADED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

									// Stored before sending, so a receiver that calls
									// getLoadedPlaylist while handling the broadcast sees the new
									// playlist.
									loadedPlaylist = result;

									broadcastIntent.putExtra(
											Audioplayer_1616225217_e33cf93d6f_PlaylistManager.EXTRA_FILENAME,
											filename);

									// Only the id travels in the intent; receivers fetch the
									// playlist object through getLoadedPlaylist.
									broadcastIntent.putExtra(
											Audioplayer_1616225217_e33cf93d6f_PlaylistManager.EXTRA_PLAYLIST_ID,
											result.id);

									broadcastManager.sendBroadcast(broadcastIntent);
								} while (false);
							}
						} while (false);
					} while (false);
					break;
				}

				if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);

					do {
						// The id is captured up front so every error broadcast below can carry it.
						final String playlistId = loadedPlaylist == null ? null
								: loadedPlaylist.id;

						if (loadedPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, null);
							break;
						}

						// A missing extra gives id 0, which is never a valid resource, so
						// getStringArray would throw; all four ids must be supplied.
						final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						final String filename = intent.getStringExtra(EXTRA_FILENAME);
						// A null file name passes this test, so with the save flag set,
						// savePlaylist rejects it and broadcasts ERROR_SAVING.
						final boolean saveIfLoaded = !"".equals(filename)
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

						final Playlist expanded;

						// Skips expansion; expanded stays null and the checks below still run.
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							expanded = null;
						} else do {
							if (loadedPlaylist == null) {
								expanded = null;
								break;
							}

							final Resources resources = getResources();
							if (resources == null) {
								expanded = null;
								break;
							}

							do {
								// Assigned to the field before expand runs so onStartCommand or
								// onDestroy can cancel it mid-expansion.
								expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
										loadedPlaylist.title);
								if (expander == null) {
									expanded = null;
									break;
								}

								final String[] files = resources.getStringArray(filesResId);

								final String[] titles = resources.getStringArray(titlesResId);

								final String[] description = resources.getStringArray(descResId);

								final String[] types = resources.getStringArray(typesResId);





								final Playlist result = expander.expand(files, titles, description, types)
										.build();

								expanded = result;
							} while (false);
						} while (false);

						// A cancel that arrives during expand discards the result before any
						// success handling.
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							break;
						}

						do {
							if (expanded != null) {
								setStatus(PlaylistStatus.EXPANDED);
								// At this point loadedPlaylist still holds the playlist as it was
								// before expansion; it is replaced just below.
								AudioService.onPlaylistExpanded(loadedPlaylist);

								do {
									if (expanded == null) {
										break;
									}

									final Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(ACTIONBROADCAST_PLAYLIST_EXPANDED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

									loadedPlaylist = expanded;

									broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
											expanded.id);

									broadcastManager.sendBroadcast(broadcastIntent);
								} while (false);

								do {
									if (!saveIfLoaded) {
										break;
									}
									// Runs after the expanded broadcast, so status moves on from
									// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
									savePlaylist(expanded, filename);
								} while (false);
								break;
							}

							do {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playlistId);
							} while (false);
						} while (false);
					} while (false);

					break;
				}

				if (ACTION_SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					// Saves whatever playlist is currently loaded; a null playlist or empty file
					// name ends in an ERROR_SAVING broadcast.
					final Playlist playlist = loadedPlaylist;
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					savePlaylist(playlist, filename);
					break;
				}

				if (!ACTION_CANCEL.equals(action)) {
					// cancelling is handled in onStartCommand
				}
			} while (false);
		}
	}

	/**
	 * Loads the playlist saved in the given file; returns null when it is
	 * missing, stale, cancelled or cannot be read.
	 */
	private Playlist loadPlaylist(String filename, long musicLibraryMaxAgeMillis) {
		do {
			// Kept in the field so a cancel can reach it while open or read is running.
			loader = new Playlist.PlaylistLoader();
			if (loader == null) {
				break;
			}

			final long nowMillis;

			try {
				nowMillis = System.currentTimeMillis();

				// A missing file raises FileNotFoundException, which the first catch turns into
				// NOT_FOUND.
				loader.open(this, filename);

				do {
					if (loader.isCancelled() || loader.isFailed()) {
						break;
					}

					// a save time in the future (negative age) also counts as stale
					final long age = nowMillis - loader.timestamp;
					// Example: with a limit of 86,400,000 ms, a file saved 90,000,000 ms ago is
					// stale; with a limit of 0, no age is stale.
					boolean stale = musicLibraryMaxAgeMillis > 0L && (age < 0 || age > (musicLibraryMaxAgeMillis));
					if (stale) {
						setStatus(PlaylistStatus.STALE);
						break;
					}

					// Parsing happens only after the age check passes, so stale files are never
					// read.
					final Playlist result = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
					return result;
				} while (false);
			} catch (final FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} while (false);
		return null;
	}

	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist thePlaylist, String filename) {
		// A null playlist or an empty or null file name skips the write and falls through to the
		// error report at the end.
		do {
			if (thePlaylist == null) {
				break;
			}

			if (filename == null || "".equals(filename)) {
				break;
			}

			setStatus(PlaylistStatus.SAVING);

			// Replaces the field, so onDestroy, seeing status SAVING, leaves this loader alone.
			loader = new Playlist.PlaylistLoader(thePlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (final IOException ex) {
				ex.printStackTrace();
			}
		} while (false);

		// Reached only when the save was skipped or threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here on the calling thread because the worker runs one intent at a time, so a
		// queued cancel would wait behind the job it targets.
		do {
			if (intent == null) {
				break;
			}
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stopping triggers onDestroy, which cancels the loader and expander again.
				stopSelf();
				break;
			}
		} while (false);

		// Every intent, including a cancel, is still handed to IntentService and queued;
		// onHandleIntent does nothing for a cancel.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTIONBROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
		return;
	}

	/**
	 * Updates memory first, then persists, so broadcasts built right after see the new value.
	 */
	private void setStatus(PlaylistStatus theStatus) {
		status = theStatus;
		persistStatus("STATUS", theStatus);
	}

	private void persistStatus(String key, PlaylistStatus theStatus) {
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev180329.app893586.Audioplayer_1616225217_e33cf93d6f.PlaylistManager",
				MODE_PRIVATE);
		do {
			if (preferences == null) {
				break;
			}
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor == null) {
				break;
			}
			editor.putString(key, theStatus.name());
			// commit writes before returning, so readStatus called later from another component
			// sees this status.
			editor.commit();
		} while (false);
	}

	/**
	 * Broadcasts an error with the current status and, when known, the file
	 * name and the playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTIONBROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Takes status at send time, so callers set the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
		return;
	}

	/**
	 * Returns the last playlist loaded, expanded or set, or null if there has been none.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read the persisted status, so they work from components that hold no reference
	 * to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Lets callers supply the playlist that a later expand or save request will operate on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
}
