/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are caught earlier, in onStartCommand. The current playlist lives in a static
 * field that load fills, expand replaces and save writes out. Every status change is copied to
 * private SharedPreferences, so the static isLoading, isExpanding and isSaving checks work without
 * a service instance. Results go out as local broadcasts carrying the filename, playlist id or
 * status name.
 */
package com.mivorio.dev180329.app893586;

import static com.mivorio.dev180329.app893586.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio467689_PlaylistManager extends IntentService {
	
	/**
	 * Loader of the latest load or save, replaced by each one; volatile because onStartCommand and
	 * onDestroy read it on the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader store;
	/**
	 * Expander of the latest expand request, shared across threads the same way as store.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Latest status, kept equal to the stored preference by setStatus; broadcastError and the
	 * not-loaded broadcast send its name.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives a single service instance and is seen by getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Assigned in onCreate; every broadcast helper needs onCreate to have run first.
	 */
	private LocalBroadcastManager broadcastManager;
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev180329.app893586" + ".PlaylistManager.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Actions and broadcasts share the getNamePrefix value, while extras use the shorter
	 * EXTRA_PREFIX.
	 */
	private static final String ACTION_PREFIX = getNamePrefix();
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PREFIX = getNamePrefix();
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	
	static final String PREF_STATUS = "STATUS";
	
	private static final String PREFS_NAME = "com.mivorio.dev180329.app893586" + ".Audio467689" + ".PlaylistManager";
	
	
	public Audio467689_PlaylistManager() {
		super("Audio467689_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String url) {
		Intent in = new Intent(ACTION_LOAD, null, context, Audio467689_PlaylistManager.class);
		in.putExtra(EXTRA_FILENAME, url);
		// A maximum age of 0 turns off the staleness check in loadPlaylist.
		long maxAgeMsecs = 0L;
		in.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMsecs);
		return in;
	}

	/**
	 * Returns a playlist only when the file opens, the loader is neither cancelled nor failed, and
	 * the age check passes; on every other path it returns null and sets a status for the caller
	 * to report.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMSecs) {
		
		store = new Playlist.PlaylistLoader();
		
		Playlist playlist = null;
		
		if (store != null) {

			try {
				
				// The time is taken before open, so a slow read does not add to the measured age.
				long now = System.currentTimeMillis();

				store.open(this, filename);

				// On cancel or failure no status is set here, so status stays LOADING from
				// onHandleIntent.
				if (!store.isCancelled()) {

					if (!store.isFailed()) {

						long age = now - store.timestamp;

						// Example: with maxAge one day (86,400,000 ms) and a file stamped two days
						// ago, age is 172,800,000, which is too old, so the result is STALE and
						// null. A timestamp in the future gives a negative age, which is rejected
						// unless the check is off.
						if (maxAgeMSecs <= 0 || (age >= 0 && age <= maxAgeMSecs)) {
							playlist = store.read(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}

			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus status = UNKNOWN;
		SharedPreferences sp = ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			String s_status = sp.getString(PREF_STATUS, UNKNOWN.name());
			// valueOf needs an exact constant name; writeStatus stores name(), so stored values
			// match.
			status = PlaylistStatus.valueOf(s_status);
		}
		return status;
	}

	public static String getNamePrefix() {
		return "com.mivorio.dev180329.app893586" + ".Audio467689" + ".PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and leads straight to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist( Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			store = new Playlist.PlaylistLoader(playlist);
			
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here keeps a successful save from reaching the error steps below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}

		// Reached after an IOException or invalid input.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Must run before broadcastError, which reads this field to fill EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}
	
	
	private void broadcastSaved(String filename) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String prefKey, PlaylistStatus status) {
		
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				// commit writes synchronously, so a status read right after this sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the kind of failure apart by this status name.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == EXPANDING;
	}

	static boolean isLoading(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		// An expand in progress counts as loading here and also as saving in isSaving.
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == SAVING || status == EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if (this.status != SAVING) {
			if (store != null && (store.isPending() || store.isRunning())) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				// Stored first, so isLoading reports true during the whole read.
				setStatus(LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sets it.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename != null && !"".equals(filename)) {
					
					Playlist playlist = loadPlaylist(filename, maxAge);

					// A cancel seen on any of the three flags wins over a loaded playlist.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else {
						if (playlist != null) {
							
							if (playlist != null) {

								final String plId = playlist.id;
								
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Set before sending, so a receiver calling getCurrentPlaylist
								// gets this playlist.
								currentPlaylist = playlist;

								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, plId);

								broadcastManager.sendBroadcast(broadcastIntent);
							}

						} else {
							// EXTRA_STATUS tells why nothing loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader was cancelled or
							// failed.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					
				} else {
					// Loading file is null or missing.
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(EXPANDING);
				
				// Expanding needs a playlist from an earlier load or setCurrentPlaylist.
				Playlist currentPl = currentPlaylist;
				
				final String plId;
				if (currentPl != null) {
					plId = currentPl.id;
				} else {
					// No playlist has been loaded yet.
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Callers must pass all four extras as string-array resource ids; the arrays feed
				// expand in order.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null filename passes this check, so a save flag with a null name ends in
				// ERROR_SAVING.
				boolean savePlaylist = false;
				if (!"".equals(filename)) {
					savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				Playlist expandedPl = null;
				
				if (cancelled) {

					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, currentPl.id);
					
				} else {
					
					if (currentPl != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(currentPl.id, currentPl.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descResId);
								String[] trackTypes = res.getStringArray(typesResId);
								expander.description = currentPl.description;
								expander.category = currentPl.category;
								expander.author = currentPl.author;
								expander.imageUrl = currentPl.imageUrl;
								expandedPl = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				// A cancel that reaches the expander while it runs is reported here, not as an
				// expand error.
				if ((expander != null) && expander.isCancelled()) {
					
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, plId);
					
				} else {
					
					if (expandedPl != null) {
						setStatus(EXPANDED);
						AudioService.onPlaylistExpanded(currentPl);
						if (expandedPl != null) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the loaded one before the broadcast
							// and before any save.
							currentPlaylist = expandedPl;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// A save moves the status on from EXPANDED to SAVING, then to SAVED or
						// ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(expandedPl, filename);
						}
						
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(SAVING);
				
				// Saves whatever playlist is current; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				Playlist pl = currentPlaylist;
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(pl, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				
				// Runs on the main thread as soon as the cancel arrives, not after queued work, so
				// the running worker can see the flags.
				this.cancelled = true;

				setCancelFlagOnTask(store);
				
				setCancelFlagOnTask(expander);
				
				// Stopping triggers onDestroy, which cancels the expander again if it is still
				// pending or running.
				stopSelf();
				
			}
		}
		
		// The cancel intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * A loader is cancelled by setting its state directly, and the load path checks it with
	 * isCancelled.
	 */
	private void setCancelFlagOnTask(Playlist.PlaylistLoader pl) {
		if (pl != null) {
			pl.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
	}

	
	/**
	 * An expander is cancelled through its own cancel method instead.
	 */
	private void setCancelFlagOnTask(Playlist.PlaylistExpander pe) {
		if (pe != null) {
			pe.cancel();
		}
	}



}
