/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome through local broadcasts. Callers start the service with intents carrying the
 * action constants, and createLoadIntent builds load requests. onHandleIntent sends each request
 * to loadPlaylist, to an expansion step that reads four string-array resources, or to
 * savePlaylist. The current playlist lives in a static field shared across the process. Each
 * status change goes into a volatile field and a private SharedPreferences entry, which readStatus
 * and the is...() helpers read. Cancellation is handled in onStartCommand on the calling thread,
 * so it can stop work already running on the worker.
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
 * Service that loads, expands and saves playlists.
 *
 * <p>IntentService creates a default worker thread that executes all Intents delivered to
 * onStartCommand() on a separate thread, one at a time. Intents are dispatched in FIFO order,
 * and processed one at a time.</p>
 */
public class Audioplayer_1609003986_94bf13f45d_PlaylistManager extends IntentService {

	/**
	 * Name of the preferences file that holds the single "STATUS" key, written by setStatus and
	 * read by readStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev180329.app893586.Audioplayer_1609003986_94bf13f45d.PlaylistManager";
	/**
	 * Prefix for every action string; getActionPrefix exposes it so receivers can match the
	 * broadcast actions.
	 */
	private static final String PACKAGE_PREFIX = "com.mivorio.dev180329.app893586.Audioplayer_1609003986_94bf13f45d.PlaylistManager.";
	private static final String ACTION_LOAD_PLAYLIST = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * These actions are sent through LocalBroadcastManager, so only receivers registered inside
	 * this process get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

	/**
	 * Static so the playlist outlives each service instance: the service stops once its queue is
	 * empty, but the loaded or expanded playlist stays available to getCurrentPlaylist.
	 */
	private static Playlist mPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker; mStatus is the value broadcasts report as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	private volatile boolean mCancelled;
	private volatile Playlist.PlaylistLoader mLoader;
	private volatile Playlist.PlaylistExpander mExpander;
	private LocalBroadcastManager mBroadcastManager;

	@SuppressWarnings("UnusedDeclaration")
	public Audioplayer_1609003986_94bf13f45d_PlaylistManager() {
		super("Audioplayer_1609003986_94bf13f45d_PlaylistManager");
	}
	
	/**
	 * Sets max age to 0, which turns off the staleness test in loadPlaylist, so the file is read
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1609003986_94bf13f45d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A missing extra means one day: a file whose timestamp is 90,000,000 ms old
				// exceeds 86,400,000, is reported STALE and is not read.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// Checked after loading because a cancel from onStartCommand may have arrived
					// while the worker was inside loadPlaylist; a cancelled load ends in an ERROR
					// broadcast instead of LOADED.
					if (mCancelled || (mLoader != null && mLoader.isCancelled()) || (mExpander != null && mExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast goes out, so
							// receivers that call getCurrentPlaylist see the new one.
							setCurrentPlaylist(loadedPlaylist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							mBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist left in mStatus: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader reported failure without
						// throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						mBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}

			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist expandedPlaylist = null;

				// Expansion works on the current playlist, so a load must have succeeded first;
				// with none, ERROR_EXPANDING is broadcast with neither filename nor id.
				playlist = getCurrentPlaylist();
				final String playlistId = playlist != null ? playlist.id : null;
				final String filename;

				if (playlist != null) {
					// Each resource id defaults to 0, which is never a valid resource, and
					// getStringArray throws for it, so callers need to supply all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descMainId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a missing one leaves it on, and
					// savePlaylist then ends in ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (mCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Held in a field so onStartCommand and onDestroy can cancel it
							// mid-expansion; author, image and category are copied from the source
							// playlist onto it.
							mExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (mExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descMainId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								mExpander.author = playlist.author;
								mExpander.imageUrl = playlist.imageUrl;
								mExpander.category = playlist.category;
								expandedPlaylist = mExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion overrides any result, so the expanded playlist is
					// dropped and the current playlist stays unchanged.
					if (mExpander != null && mExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the playlist as it was before expansion; the
							// expanded one becomes current just below.
							AudioService.onPlaylistExpanded(playlist);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(expandedPlaylist);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								mBroadcastManager.sendBroadcast(broadcastIntent);
							}
							// Runs within the same worker call, so the SAVED or ERROR broadcast
							// always follows the EXPANDED one.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current; a null playlist or a missing or empty filename ends
				// as ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				/* Cancelled in onStartCommand */
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel acts at once instead of
		// waiting behind the job in progress. The flag, loader state and expander cancel let
		// running work notice. The intent is still passed on, so it is queued and later does
		// nothing in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				mCancelled = true;
				if (mLoader != null) {
					mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (mExpander != null) {
					mExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * open supplies the timestamp before read is called, so a stale file is rejected without
	 * reading its contents. Null is returned on stale, missing, failed, cancelled or I/O-error
	 * outcomes, with the reason left in mStatus.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		mLoader = new Playlist.PlaylistLoader();
		if (mLoader != null) {
			try {
				long time = System.currentTimeMillis();
				mLoader.open(this, filename);
				if (!mLoader.isCancelled() && !mLoader.isFailed()) {
					long age = time - mLoader.timestamp;
					// A negative age means a timestamp in the future and also counts as stale; a
					// maxAge of 0 or less skips the test.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						//Stale
						setStatus(PlaylistStatus.STALE);
					} else {
						result = mLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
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

	//The prefs file stores the status of the playlist manager.
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN when no status has been written yet; otherwise the stored enum name from
		// saveStatus is mapped back to the constant.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusPref = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusPref);
		}
		return result;
	}

	public static String getActionPrefix() {
		return PACKAGE_PREFIX;
	}

	/** May be null if no playlist has been loaded yet */
	static Playlist getCurrentPlaylist() {
		return mPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		mPlaylist = playlist;
	}

	/**
	 * These checks read the persisted status instead of mStatus, so any component with a context
	 * can call them without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress keeps its loader going; otherwise a running or pending loader is
		// marked cancelled, and any active expander is cancelled.
		if (mStatus != PlaylistStatus.SAVING) {
			if (mLoader != null && (mLoader.isRunning() || mLoader.isPending())) {
				mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (mExpander != null && (mExpander.isPending() || mExpander.isRunning())) {
			mExpander.cancel();
		}
		super.onDestroy();
	}

	private void setStatus(PlaylistStatus newStatus) {
		mStatus = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void saveStatus(String name, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, newStatus.name());
				// commit writes synchronously, so by the time the matching broadcast is sent,
				// readStatus already returns the new status.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		mBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Status is always included; filename and playlist id only when non-null, so receivers must
	 * cope with either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		mBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The playlist is wrapped in a loader, which does the writing, and kept in mLoader. Success
	 * returns early after SAVED, and every other path falls through to ERROR_SAVING with an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			mLoader = new Playlist.PlaylistLoader(playlist);
			if (mLoader != null) {
				try {
					mLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

}
