/*
 * Runs playlist work on an IntentService worker thread: a load intent reads a playlist file if it
 * is new enough, an expand intent rebuilds the shared playlist from four string-array resources,
 * and a save intent writes the shared playlist to a file. Each step records a PlaylistStatus both
 * in the status field and in private SharedPreferences, so the static isXxx methods can report
 * progress to other components, while outcomes go out through LocalBroadcastManager. A successful
 * load or expansion replaces the static shared playlist that later saves and expansions work from.
 * Cancel intents are acted on in onStartCommand, ahead of the queue, by flagging the running
 * loader or expander.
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

public class Audio467678_PlaylistManager extends IntentService {
	private static final String PKG = "com.mivorio.dev180329.app893586.Audio467678.PlaylistManager.";
	private static final String ACTION_LOAD = PKG + "action.LOAD";
	private static final String ACTION_SAVE = PKG + "action.SAVE";
	private static final String ACTION_EXPAND = PKG + "action.EXPAND";
	private static final String ACTION_CANCEL = PKG + "action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED = PKG + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PKG + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PKG + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PKG + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = PKG + "broadcast.ERROR";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFS = "com.mivorio.dev180329.app893586.Audio467678.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, the age limit used when a load intent carries no age
	 * extra.
	 */
	private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;
	
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent assigns and uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Last value passed to setStatus; the not-loaded and error broadcasts copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance and can be read or replaced through
	 * getSharedPlaylist and setSharedPlaylist between intents.
	 */
	private static Playlist sharedPlaylist;
	
	public Audio467678_PlaylistManager() {
		super("Audio467678_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String fileName) {
		final Intent i = new Intent(ACTION_LOAD, null, context, Audio467678_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		// Zero turns off the age check in loadPlaylist, so a playlist loaded through this intent
		// is never treated as stale.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return i;
	}
	
	/**
	 * Loads the specified playlist, unless the playlist is older than the specified number of milliseconds. A value
	 * of zero or less for the number of milliseconds that the playlist is allowed to be older indicates that any
	 * age is acceptable.
	 * 
	 * @param fileName The playlist filename.
	 * @param maxAgeMilliSeconds The maximum number of milliseconds that the playlist can be old for it to be loaded.
	 * @return The loaded playlist, or <code>null</code> if it was stale, missing, canceled or could not be read.
	 */	
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSeconds) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before open, so age is measured from the moment loading
				// started.
				final long now = System.currentTimeMillis();
				loader.open(Audio467678_PlaylistManager.this, fileName);
				
				// If the loader was cancelled or failed during open, no status is set here and
				// LOADING remains for the caller's checks.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					
					// A non-positive limit accepts any age; otherwise the timestamp must not lie
					// in the future and must fall within the limit, e.g. a limit of 86,400,000 and
					// a file 25 hours old gives age 90,000,000, so the status becomes STALE and
					// null is returned.
					if ((maxAgeMilliSeconds) <= 0 || (age >= 0 && age <= maxAgeMilliSeconds)) {
						result = loader.read(Audio467678_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	
	private void putStatus(String key, PlaylistStatus statusValue) {
		final SharedPreferences prefs = this.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, statusValue.name());
				// commit writes synchronously, so a getStatus call from another component made
				// right after sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name is turned back into the enum
	 * with valueOf, which throws IllegalArgumentException for a name that is not a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus lastStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			lastStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		
		return lastStatus;
	}
	
	private void setStatus(PlaylistStatus statusValue) {
		// Every status change goes through here, so the field used by broadcasts and the stored
		// value used by the static queries stay in step.
		status = statusValue;
		putStatus(STATUS_PREF, statusValue);
	}
	
	/**
	 * @return Returns <code>true</code> if the last stored status is {@link PlaylistStatus#EXPANDING EXPANDING}.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus lastStatus = Audio467678_PlaylistManager.getStatus(context);
		return lastStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns the last playlist that was loaded, expanded or set.
	 * 
	 * @return The shared playlist.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * @return Returns <code>true</code> if the playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio467678_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus lastStatus = Audio467678_PlaylistManager.getStatus(context);
		return lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created once per service instance and used for all the local broadcasts below.
		broadcastManager = LocalBroadcastManager.getInstance(Audio467678_PlaylistManager.this);
	}
	
	/**
	 * Cancels any actions in progress.
	 */
	@Override
	public void onDestroy() {
		// A running save is left alone so the file being written is not cut short; a pending or
		// running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true while this intent runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit defaults to one day; createLoadIntent always sets it
				// to zero.
				final long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				
				// A null or empty name fails at once with ERROR_LOADING, without touching any
				// file.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMilliSeconds);
					
					// Cancellation takes precedence over any result, even a playlist read before
					// the cancel arrived.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist == null) {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
    				}
					else {
						if (loadedPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the shared one before the broadcast, so
							// receivers can fetch it through getSharedPlaylist.
							sharedPlaylist = loadedPlaylist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} 
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expansion works from the playlist last loaded, expanded or set; with none it
				// fails with ERROR_EXPANDING.
				final Playlist oldPlaylist = getSharedPlaylist();
				String playlistId = null;
				
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					playlistId = oldPlaylist.id;
					// Zero is the default when an extra is absent; all four ids must name
					// string-array resources for getStringArray to succeed.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the save flag and a filename other than the
					// empty string; savePlaylist still rejects a null name with ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before expansion started skips building the playlist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					}
					else if (oldPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						final Resources resources = this.getResources();
						
						if (resources != null) {
							// The expander keeps the old id and title, and author, description and
							// image URL are copied next, so only the track list comes from the
							// resources.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = oldPlaylist.author;
								expander.description = oldPlaylist.description;
								expander.imageUrl = oldPlaylist.imageUrl;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel that arrives during expansion takes precedence over any playlist
					// already built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(oldPlaylist);
						
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast
							// and before the optional save, which writes this new playlist.
							sharedPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						
						if (saveAfterExpand) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently shared; a null playlist or filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getSharedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// do nothing in onHandleIntent; cancel is handled in onStartCommand().
			}
		}	
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService handles intents one at a time on its worker thread, so a cancel is acted
		// on here, on the main thread, to reach a load or expansion already running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			// stopSelf leads to onDestroy, which again cancels any loader or expander still
			// pending or running.
			this.stopSelf();
		}
		
		// The cancel intent is still queued by the superclass and reaches onHandleIntent, where
		// nothing is done with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * Used by save intents and by saving after expansion; a new loader wrapping the playlist does
	 * the writing and replaces the loader field, and while SAVING is set onDestroy leaves it
	 * alone.
	 */
	private void savePlaylist(Playlist playlist, String targetFilename) {
		if (playlist == null || targetFilename == null || "".equals(targetFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(targetFilename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			}
			else {
				try {
					loader.save(Audio467678_PlaylistManager.this, targetFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(targetFilename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(targetFilename, null);
				}				
			}
			
		}
	}
	
	
	private void broadcastError(String filename, String playlistId) {
		Intent expandedIntent = new Intent();
		expandedIntent.setAction(BROADCAST_ERROR);
		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set just before the call, e.g. CANCELLED_LOADING, so
		// receivers learn which step failed.
		expandedIntent.putExtra(EXTRA_STATUS, status.name());
		
		// Optional extras are added only when given; expansion errors pass no filename, and load
		// errors pass no playlist id.
		if (filename != null) {
			expandedIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(expandedIntent);
	}
	
	
	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	
	public static String getPackagePrefix() {
		return PKG;
	}
	
	
	static void setSharedPlaylist(Playlist sharedP) {
		sharedPlaylist = sharedP;
	}
	
	
}
