/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, while a CANCEL request is acted on earlier, in onStartCommand on the main thread. Each
 * step records a PlaylistStatus both in a volatile field and in private shared preferences, so
 * other components can query progress through the static readStatus helpers without holding a
 * service instance. Results go out as local broadcasts, most of them carrying the status name. The
 * loaded or expanded playlist is kept in a static field that EXPAND and SAVE then work on, so a
 * LOAD or a setCurrentPlaylist call has to come first.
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

public class Audio467450_PlaylistManager extends IntentService {
	
	/**
	 * Prefix for extra keys only; actions and broadcasts are built from the different string
	 * returned by getActionPrefix().
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev180329.app893586.PlaylistManager.";
	/**
	 * Private preferences file that holds the last status under the key STATUS; readStatus opens
	 * the same file from any ContextWrapper.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev180329.app893586.Audio467450.PlaylistManager";
	
	/**
	 * Static, so it outlives one service instance and is shared with callers of getCurrentPlaylist
	 * and setCurrentPlaylist; the loaded and expanded broadcasts also assign it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile; it is
	 * also the value sent in ERROR and NOT_LOADED broadcasts.
	 */
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Replaced on every load and every save, so a cancel or onDestroy acts on whichever of those
	 * ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by the worker thread after a load and
	 * before an expansion.
	 */
	private volatile boolean cancelled;
	
	public Audio467450_PlaylistManager() {
		super("Audio467450_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Passes a max age of 0, which switches off the staleness check in loadPlaylist, so a load
	 * started this way accepts a playlist of any age.
	 */
	static Intent createLoadIntent(Context context,String filename) {
		Intent i = new Intent(getActionPrefix() + "action.LOAD",null,context,Audio467450_PlaylistManager.class);
		i.putExtra(EXTRA_PREFIX + "extra.FILENAME",filename);
		i.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",0L);
		return i;
	}
	
	/**
	 * Returns the read playlist or null; null comes with status STALE, NOT_FOUND or ERROR_LOADING,
	 * or with the status left unchanged when the loader reports cancelled or failed after open.
	 */
	private Playlist loadPlaylist(String filename,long maxAgeMillis) {
		Playlist theList = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so the time spent opening does not count toward the age.
				long now = System.currentTimeMillis();
				loader.open(Audio467450_PlaylistManager.this,filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: with the one-day default of 86400000 ms and a timestamp from two
					// days earlier, age is 172800000, which is above the limit, so null comes back
					// and the caller broadcasts PLAYLIST_NOT_LOADED with STALE.
					long age = now - loader.timestamp;
					// if max age given (> 0) and age > max age, 
					// the loaded playlist is considered stale and discarded
					if (maxAgeMillis > 0) {
						// if age < 0 or age > max age, ...
						if (age < 0 || age > maxAgeMillis) {
							// load failed due to staleness
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					// Reached only after the age check, so a stale file is not read.
					theList = loader.read(Audio467450_PlaylistManager.this);
					// load succeeded...
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the list before any broadcast; currentPlaylist is only
					// assigned later, in broadcastPlaylistLoaded.
					AudioService.onPlaylistLoaded(theList);
				}
			} catch (FileNotFoundException ex) {
				// source of playlist does not exist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException err) {
				err.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return theList;
	}
	
	/**
	 * Every status change goes through here, so the field and the stored copy hold the same value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS",status);
	}
	
	private void saveStatus(String key,PlaylistStatus thisStatus) {
		SharedPreferences sourceData = this.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
		if (sourceData != null) {
			SharedPreferences.Editor editor = sourceData.edit();
			if (editor != null) {
				editor.putString(key,thisStatus.name());
				// commit writes synchronously on this worker thread, so a readStatus call made
				// afterwards sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Works without a running service and returns UNKNOWN when nothing is stored yet; saveStatus
	 * stores name(), so valueOf maps the string back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sourceData = contextWrapper.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
		if (sourceData != null && sourceData.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sourceData.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev180329.app893586.Audio467450.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish, so only a load is cancelled here, while an expansion
		// is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Handles queued intents on the worker thread in arrival order; each branch sets a starting
	 * status first, so status queries report the work in progress.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Intents built by createLoadIntent carry a max age of 0, so the one-day default
				// below applies only to load intents sent without that extra.
				String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// default maximum age: one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist loadedList = null;
				if (filename != null && !"".equals(filename)) {
					loadedList = loadPlaylist(filename,maxAgeMillis);
					// Checked after the load returns, because a cancel only flags the loader; a
					// cancelled load sends ERROR with CANCELLED_LOADING instead of a loaded or
					// not-loaded broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
						return;
					}
					if (loadedList != null) {
						broadcastPlaylistLoaded(filename,loadedList);
					} else {
						// Reached for STALE, NOT_FOUND, ERROR_LOADING or a failed loader; the
						// broadcast carries whichever status is current.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					// A null or empty filename fails at once, without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
					return;
				}				
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedList = null;
				// Read once, so the whole expansion works on one list even if the static field is
				// reassigned meanwhile.
				Playlist currentList = currentPlaylist;
				if (currentList != null) {
					String listId = currentList.id;
					// Ids of string array resources that hold the files, titles, descriptions and
					// track types passed to the expander.
					int filesId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
					int typesId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
					boolean saveAfterExpand = true;
					// Saving needs both the SAVE_AFTER_EXPANDING flag and a non-empty filename; a
					// null filename still passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					if ("".equals(filename) || !intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false)) {
						saveAfterExpand = false;
					}
					if (cancelled) {
						loadedList = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,currentList.id);
					} else {
						if (currentList != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(currentList.id,currentList.title);
								if (expander != null) {
									String[] files = res.getStringArray(filesId);
									String[] titles = res.getStringArray(titlesId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] types = res.getStringArray(typesId);
									// Repeat and shuffle modes are copied from the current list,
									// so the expanded list keeps them.
									expander.repeatMode = currentList.repeatMode;
									expander.shuffleMode = currentList.shuffleMode;
									loadedList = expander.expand(files,titles,descriptions,types).build();
								} else {
									loadedList = null;
								}
							}
						}
					}
					// A cancel that arrives during expand is seen here, after the expander
					// returns, and it overrides any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,listId);
						return;
					}
					if (loadedList != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the list as it was before expansion; the broadcast
						// below then makes the expanded list current.
						AudioService.onPlaylistExpanded(currentList);
						broadcastPlaylistExpanded(loadedList);
						if (saveAfterExpand) {
							// Runs after the EXPANDED broadcast, so receivers hear of the
							// expansion before they hear the save result.
							savePlaylist(loadedList,filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,listId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					broadcastError(null,null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// Saves whatever list is current; a null list or filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist,filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns early on success; invalid arguments and IOException both fall through to the
	 * ERROR_SAVING status and the error broadcast.
	 */
	private void savePlaylist(Playlist list,String filename) {		
		if (list != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// A loader built around the list replaces the field, so CANCEL and onDestroy now act
			// on this save.
			loader = new Playlist.PlaylistLoader(list);
			if (loader != null) {
				try {
					loader.save(Audio467450_PlaylistManager.this,filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException err) {
					err.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while a
	 * worker-thread request is still running; the intent is still passed to super, and
	 * onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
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
		return super.onStartCommand(intent,flags,startId);
	}
	
	/**
	 * Reads the stored status, so it answers from any context without binding to the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus s = readStatus(contextWrapper);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus s = readStatus(contextWrapper);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Takes the status from the field, so callers set it first; filename and id are added only
	 * when they are non-null.
	 */
	private void broadcastError(String filename,String playlistId) {
		final Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_PREFIX + "extra.STATUS",status.name());
		if (filename != null) {
			i.putExtra(EXTRA_PREFIX + "extra.FILENAME",filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID",playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_PREFIX + "extra.STATUS",status.name());
		i.putExtra(EXTRA_PREFIX + "extra.FILENAME",filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastSaved(String filename) {
		final Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_PREFIX + "extra.FILENAME",filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastPlaylistLoaded(String filename,Playlist loadedPlaylist) {
		if (loadedPlaylist != null) {
			final Intent i = new Intent();
			i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Also makes this the current playlist, which later EXPAND and SAVE requests use.
			currentPlaylist = loadedPlaylist;
			i.putExtra(EXTRA_PREFIX + "extra.FILENAME",filename);
			i.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID",loadedPlaylist.id);
			broadcastManager.sendBroadcast(i);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist loadedPlaylist) {
		if (loadedPlaylist != null) {
			final Intent i = new Intent();
			i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the current playlist with the expanded list.
			currentPlaylist = loadedPlaylist;
			i.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID",loadedPlaylist.id);
			broadcastManager.sendBroadcast(i);
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}
}
