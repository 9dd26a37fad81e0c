/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Every step records a status both in a field and in
 * private shared preferences under "STATUS", so other components can poll progress through the
 * static readStatus helpers. The playlist most recently loaded or expanded is kept in a static
 * field, which expand and save then read. Cancel intents are acted on in onStartCommand on the
 * main thread, where they set flags that the worker checks once a load or expand returns.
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
 * An {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the results through local broadcasts.
 */
public class Audioplayer_1609403967_2827afe05c_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; its
     * name also travels in error broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by the main thread in onStartCommand and read by the worker after each load or expand.
     */
    private volatile boolean cancelled;

    /**
     * Only the action and broadcast names are built from this prefix; the extra keys spell out
     * their own.
     */
    public static String getPrefix() {
        return "com.mivorio.dev180329.app893586.Audioplayer_1609403967_2827afe05c.PlaylistManager.";		
	}

	private LocalBroadcastManager broadcaster;		
	/**
	 * Both hold the operation now running, so onStartCommand and onDestroy can cancel it from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;	

	static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";	
	static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS";
	/**
	 * A value of 0 or less accepts a file of any age; a load intent without this extra falls back
	 * to one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Receivers tell failures apart by the status extra; filename and playlist id are added only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(i);
	}
	

	/**
	 * Returns a playlist only when it is fresh. With maxAgeMillis 86400000 and a file stamped two
	 * hours earlier, fileAge is 7200000, so the file is read and the status becomes FRESH. A
	 * timestamp in the future gives a negative age, which counts as STALE unless maxAgeMillis is 0
	 * or less. If the loader ends cancelled or failed, the status stays LOADING and null is
	 * returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;

		loader = new Playlist.PlaylistLoader();
		
		if(loader != null) {
			try {
				// Taken before open, so age is measured from the start of the load.
				long time = System.currentTimeMillis();

				loader.open(this, filename);

				if(!loader.isCancelled() && !loader.isFailed()) {
					long fileAge = time - loader.timestamp; 

					if(maxAgeMillis <= 0L || (fileAge >= 0L && fileAge <= maxAgeMillis)) {
						p = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is notified before the caller sends the loaded broadcast.
						AudioService.onPlaylistLoaded(p);	
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught first to be
				// reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		

		return p;		
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref("STATUS", status);
	}
	
	/**
	 * Null or empty input ends at ERROR_SAVING without touching the loader. Otherwise the loader
	 * field is replaced, which onDestroy then leaves running because the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if(loader != null) {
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
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(i);		
	}

	private void writeStatusPref(String key, PlaylistStatus status) {
		// This file name must match the one readStatus opens.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev180329.app893586.Audioplayer_1609403967_2827afe05c.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Static, so it outlives the service instance; it is replaced on the worker thread after a
	 * successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Falls back to UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev180329.app893586.Audioplayer_1609403967_2827afe05c.PlaylistManager", Context.MODE_PRIVATE);
		
		if(prefs != null && prefs.contains("STATUS")) {
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return s;
	}
	
	/**
	 * These helpers see the last stored status, which remains in preferences after the service has
	 * stopped.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	public Audioplayer_1609403967_2827afe05c_PlaylistManager() {
		super("Audioplayer_1609403967_2827afe05c_PlaylistManager");
	}

	/**
	 * Passes 0 as the maximum age, so the file is accepted whatever its timestamp, overriding the
	 * one-day default.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1609403967_2827afe05c_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return i;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast method depends on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel reaches a running job at once instead of waiting
		// behind it in the queue. The loader is stopped by setting its state directly, while the
		// expander has its own cancel method.
		if(intent != null) {
			String action = intent.getAction();

			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(expander != null) {
					expander.cancel();					
				}

				stopSelf();
			}
		}

		// The cancel intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
			
		if(expander != null) {
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel();					
			}
		}

		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Without the extra, files older than one day are treated as stale.
				long maxAgeMillis = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist p = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read. The expander checked here may
					// be one left over from an earlier expand.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(p != null) {
						if(p != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, p.id);
							
							broadcaster.sendBroadcast(i);		
						}
					}
					else {
						// The status extra is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when
						// the loader stopped without an exception.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(i);		
					}
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding works on the playlist from an earlier load; without one it ends at
				// ERROR_EXPANDING.
				Playlist p = currentPlaylist;
				Playlist np = null;
				String filename = null;
				boolean saveAfterExpanding = false;
				
				if(p != null) {
					String playlistId = p.id;
					
					// Each id goes to getStringArray, which throws Resources.NotFoundException for
					// 0, so every one of them must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename gets past this check, but savePlaylist then rejects it with
					// ERROR_SAVING.
					if("".equals(filename)) {
						saveAfterExpanding = false;	// don't even try
					}
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);					
					}
					else if(p != null) {				
						Resources resources = getResources();
						if(resources != null) {
							expander = new Playlist.PlaylistExpander(p.id, p.title);
							if(expander != null) {
								String[] files = resources.getStringArray(filesResId);													
								String[] titles = resources.getStringArray(titlesResId);												
								String[] descriptions = resources.getStringArray(descriptionsResId);												
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// The metadata is copied onto the expander so that the built
								// playlist keeps it.
								expander.description = p.description;
								expander.category = p.category;
								expander.author = p.author;
								expander.imageUrl = p.imageUrl;

								np = expander.expand(files, titles, descriptions, trackTypes).build();
							}						
						}					
					}
					
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(np != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(p);
						
						if(np != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a later save or
							// expand uses it.
							currentPlaylist = np;
							i.putExtra(EXTRA_PLAYLIST_ID, np.id);
							
							broadcaster.sendBroadcast(i);	
						}
						
						// The status then goes from EXPANDED to SAVING and on to SAVED or
						// ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(np, filename);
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
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
				// playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			} 
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

}
