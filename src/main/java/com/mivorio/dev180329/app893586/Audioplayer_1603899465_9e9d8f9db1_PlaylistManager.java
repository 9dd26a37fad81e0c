/*
 * Runs playlist load, expand and save jobs one at a time on a background worker thread, and
 * reports each outcome through local broadcasts. Each job moves a status through the values of
 * PlaylistStatus and writes it to private SharedPreferences, so other components can read it
 * through the static queries. The loaded or expanded playlist is kept in a static field; EXPAND
 * and SAVE both work on whatever LOAD or an earlier EXPAND left there. A CANCEL intent is acted on
 * as soon as it arrives rather than waiting in the queue, by flagging the running loader or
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

public class Audioplayer_1603899465_9e9d8f9db1_PlaylistManager extends IntentService {
	
	/**
	 * Created in onCreate, so every broadcast helper depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread assigns it, while onStartCommand and onDestroy read it
     * and cancel it on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts read this field, not the
	 * stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent and never cleared, so later jobs in the same
	 * service instance also report cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives the service instance and is shared by all three jobs and by callers
	 * of the static accessors.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return Audioplayer_1603899465_9e9d8f9db1_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Counts EXPANDING as loading as well as LOADING itself.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Counts EXPANDING as saving too, alongside SAVING.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN until the service has stored a status. The stored text is always an enum
	 * name written by putStatus, so valueOf gets back the same constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences preferences;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		preferences = context.getSharedPreferences("com.mivorio.dev180329.app893586.Audioplayer_1603899465_9e9d8f9db1.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}		
		
		return status;
	}

	/**
	 * The action and broadcast names used below all begin with this prefix.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev180329.app893586.Audioplayer_1603899465_9e9d8f9db1.PlaylistManager.";
	}	
	
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent;
		
		intent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1603899465_9e9d8f9db1.PlaylistManager.action.LOAD", null, context, Audioplayer_1603899465_9e9d8f9db1_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", filename);
		// Skips the staleness check, whereas an intent without this extra gets the one-day default
		// in onHandleIntent.
		intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);		// Zero means do not check for staleness
		
		return intent;
	}

    /**
     * Returns null when the file is missing, unreadable or stale, or when the loader ends up
     * cancelled or failed. The status is set to say which, except after a cancelled or failed
     * open, which leaves LOADING in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	
    	Playlist playlist;
    	PlaylistStatus errorStatus;
    	Context context;
    	
    	playlist = null;
   		loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
	    		long now = System.currentTimeMillis();
	    		
	    		context = this;
	    		loader.open(context, filename);
	    		if (!loader.isCancelled() && !loader.isFailed()) {
		    		// Measured against the moment before open, so the time spent opening the file
		    		// does not count towards the age.
		    		long age = now - loader.timestamp;
		    		// A positive maxAgeMillis accepts ages from 0 to the limit inclusive. With the
		    		// one-day limit of 86400000, a file stamped two hours ago (age 7200000) loads
		    		// as FRESH. A timestamp in the future gives a negative age and counts as
		    		// STALE.
		    		if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
		    			playlist = loader.read(context);
			    		setStatus(PlaylistStatus.FRESH);
		    			// The status is already FRESH before the audio service hears about the
		    			// playlist.
		    			AudioService.onPlaylistLoaded(playlist);
		    		} else {
		    			setStatus(PlaylistStatus.STALE);
		    		}
	    		}
	    	} catch (FileNotFoundException e) {
        		errorStatus = PlaylistStatus.NOT_FOUND;
        		setStatus(errorStatus);
			} catch (IOException e) {
				e.printStackTrace();
        		errorStatus = PlaylistStatus.ERROR_LOADING;
        		setStatus(errorStatus);
			}
    	}
    	    	
    	return playlist;
    }
	
    /**
     * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
     * with an error broadcast. An IOException from save ends the same way.
     */
    private void savePlaylist(Playlist playlist, String filename) {

    	boolean success;
    	Context context;
    	
    	success = false;
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		// Set here as well as by the SAVE branch, because the expand path calls this method
    		// directly. onDestroy checks for SAVING so that it does not cancel a write in
    		// progress.
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
		    	try {
		    		context = this;
		    		loader.save(context, filename);
		        	setStatus(PlaylistStatus.SAVED);
		        	success = true;
		        	broadcastPlaylistSaved(filename);
		    	} catch (IOException e) {
					e.printStackTrace();
				}
    		} else {
    			return;
    		}
    	}
    	
    	if (!success) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }
    
    /**
     * Keeps the field and the stored preference in step, so broadcasts and the static status
     * queries agree.
     */
    private void setStatus(PlaylistStatus status) {
		
    	this.status = status;
    	putStatus("STATUS", status);
    }
    
    private void putStatus(String key, PlaylistStatus status) {
    	SharedPreferences preferences;
		SharedPreferences.Editor editor;
		
		preferences = getSharedPreferences("com.mivorio.dev180329.app893586.Audioplayer_1603899465_9e9d8f9db1.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
		    editor = preferences.edit();
		    if (editor != null) {
		        editor.putString(key, status.name());
		        // commit rather than apply writes synchronously, so a getStatus call made right
		        // after a broadcast already sees the new status.
		        editor.commit();
		    }
		}    	
    }

    public Audioplayer_1603899465_9e9d8f9db1_PlaylistManager() {
        // The name is used for the worker thread that runs onHandleIntent.
        super("Audioplayer_1603899465_9e9d8f9db1_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	
    	super.onCreate();
    	
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	
    	// Do not cancel while saving
    	if (status != PlaylistStatus.SAVING && loader != null
    			&& (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null
    			&& (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	String action;
    	
    	if (intent != null) {
    		action = intent.getAction();
    		// Every branch ends in a local broadcast: LOADED, NOT_LOADED or ERROR.
    		if ("com.mivorio.dev180329.app893586.Audioplayer_1603899465_9e9d8f9db1.PlaylistManager.action.LOAD".equals(action)) {
    			String filename;
    			long maxAgeMillis;
    			Playlist playlist;

    			setStatus(PlaylistStatus.LOADING);
    	    	filename = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME");
    	    	// Defaults to one day
    	    	maxAgeMillis = intent.getLongExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    	    	if (filename != null && !"".equals(filename)) {
        	    	playlist = loadPlaylist(filename, maxAgeMillis);
        	    	// Checked before the result, so a cancel that arrives during loading reports
        	    	// CANCELLED_LOADING even when a playlist was read. The expander check covers
        	    	// an EXPAND job that an earlier intent had cancelled.
        	    	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        			return;
        	    	}
        	    	if (playlist != null) {
        	    	   	if (playlist != null) {
    		   		    	final Intent broadcastIntent;

    			            broadcastIntent = new Intent();
    			            broadcastIntent.setAction("com.mivorio.dev180329.app893586.Audioplayer_1603899465_9e9d8f9db1.PlaylistManager.broadcast.PLAYLIST_LOADED");
    			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							        			
    			            // Stored before sending the broadcast, so receivers calling
    			            // getCurrentPlaylist already get the new playlist.
    			            Audioplayer_1603899465_9e9d8f9db1_PlaylistManager.currentPlaylist = playlist;
    						broadcastIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", filename);
    						broadcastIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    						broadcaster.sendBroadcast(broadcastIntent);        	    		    
        	    	    }
        	    	} else {
    					final Intent broadcastIntent;
    					
    		            broadcastIntent = new Intent();
    		            broadcastIntent.setAction("com.mivorio.dev180329.app893586.Audioplayer_1603899465_9e9d8f9db1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		            // Carries the status set by loadPlaylist, for example NOT_FOUND, STALE or
    		            // ERROR_LOADING, so receivers can tell why loading failed.
    		            broadcastIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS", status.name());
    					broadcastIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", filename);
    					broadcaster.sendBroadcast(broadcastIntent);		    	    					
        	    	}
        	    } else {
        	    	setStatus(PlaylistStatus.ERROR_LOADING);
        	    	broadcastError(filename, null);
        	    }
    		} else if ("com.mivorio.dev180329.app893586.Audioplayer_1603899465_9e9d8f9db1.PlaylistManager.action.EXPAND".equals(action)) {
    			Playlist playlist = null;
    			Playlist currentPlaylist;
    			String currentPlaylistId;
    			String filename;
    			int filesResId;
    			int titlesResId;
    			int descriptionsResId;
    			int typesResId;
    			boolean saveAfterExpand;

    			setStatus(PlaylistStatus.EXPANDING);
    			currentPlaylist = Audioplayer_1603899465_9e9d8f9db1_PlaylistManager.currentPlaylist;
    			if (currentPlaylist != null) {
    				currentPlaylistId = currentPlaylist.id;
	    	    	// Each of these ids must name a string-array resource, because getStringArray
	    	    	// throws Resources.NotFoundException for an id that does not resolve.
	    	    	filesResId = intent.getIntExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", 0);
	    	    	titlesResId = intent.getIntExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", 0);
	    	    	descriptionsResId = intent.getIntExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    	    	typesResId = intent.getIntExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    	    	
	    	    	filename = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME");
	    	    	// A save is requested only when the caller sets the boolean extra and the
	    	    	// filename is not empty.
	    	    	saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {		        			
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, currentPlaylist.id);
	  	    	    } else if (currentPlaylist != null) { 
	  	    	    	Resources resources = getResources();
		    	    	if (resources != null) {	    	    		
				        	// The expanded playlist keeps the current playlist's id, title and the
				        	// metadata copied below.
				        	expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
				        	
				        	if (expander != null) {
				        		String[] defaultFiles = resources.getStringArray(filesResId);
				        		String[] defaultTitles = resources.getStringArray(titlesResId);
				        		String[] defaultDescriptions = resources.getStringArray(descriptionsResId);
				        		String[] defaultTypes = resources.getStringArray(typesResId);
				        		
				       			expander.description = currentPlaylist.description;
				       			expander.imageUrl = currentPlaylist.imageUrl;
				       			expander.author = currentPlaylist.author;
				       			expander.link = currentPlaylist.link;
				       			
				        		// expand may return early if cancel is called from the main
				        		// thread, which the isCancelled check below then catches.
				        		playlist = expander.expand(defaultFiles, defaultTitles, defaultDescriptions, defaultTypes).build();		
				        	}
		    	    	}
	  	    	    } 
	  	    	    if (expander != null && expander.isCancelled()) {
	  	    	    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, currentPlaylistId);
	        			return;
	  	    	    }
		    	    if (playlist != null) {
	        			setStatus(PlaylistStatus.EXPANDED);
	        			// Receives the playlist as it was before expansion; the static field is
	        			// replaced with the expanded one just below.
	        			AudioService.onPlaylistExpanded(currentPlaylist);
	        			if (playlist != null) {
	   		    	    	final Intent broadcastIntent;
	
	   			            broadcastIntent = new Intent();
	   			            broadcastIntent.setAction("com.mivorio.dev180329.app893586.Audioplayer_1603899465_9e9d8f9db1.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	   			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	   							        			
	   			            Audioplayer_1603899465_9e9d8f9db1_PlaylistManager.currentPlaylist = playlist;
	   						broadcastIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	   						broadcaster.sendBroadcast(broadcastIntent);		    	    		    
	        			}
    		    	    if (saveAfterExpand) {
    		    	    	// Runs after the EXPANDED broadcast, so the status moves on to SAVING
    		    	    	// and then SAVED or ERROR_SAVING.
    		    	    	savePlaylist(playlist, filename);
    		    	    }
		    	    } else {
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, currentPlaylistId);
		    	    }
    			} else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
    			}
    		} else if ("com.mivorio.dev180329.app893586.Audioplayer_1603899465_9e9d8f9db1.PlaylistManager.action.SAVE".equals(action)) {
    			Playlist playlist;
    			String filename;
    			
    			setStatus(PlaylistStatus.SAVING);
    			
    			// Saves whatever a previous LOAD or EXPAND left in the static field, which may be
    			// null and then ends in ERROR_SAVING.
    			playlist = Audioplayer_1603899465_9e9d8f9db1_PlaylistManager.currentPlaylist;
    	    	filename = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME");
    	    	savePlaylist(playlist, filename);
    		} else if ("com.mivorio.dev180329.app893586.Audioplayer_1603899465_9e9d8f9db1.PlaylistManager.action.CANCEL".equals(action)) {
    			// Handled in onStartCommand
    		}
    	}
    }
    
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	String action;

    	if (intent != null) {
    		action = intent.getAction();
	    	// Handled here on the main thread because IntentService queues intents behind the
	    	// running job, and a queued cancel would arrive too late.
	    	if ("com.mivorio.dev180329.app893586.Audioplayer_1603899465_9e9d8f9db1.PlaylistManager.action.CANCEL".equals(action)) {
	        	cancelled = true;
	        	if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	if (expander != null) expander.cancel();
	        	stopSelf();
	    	}
    	}
    	
    	// The CANCEL intent is still queued by the superclass, and onHandleIntent then ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Carries the current status name, plus the filename or playlist id only when one is passed;
     * expand errors send the id, load and save errors the filename.
     */
    private void broadcastError(String filename, String playlistId) {

    	Intent broadcastIntent;
    	
		broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev180329.app893586.Audioplayer_1603899465_9e9d8f9db1.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	broadcastIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);        	
    }
    
    /**
     * Called only after a successful write, once the status is already SAVED.
     */
    private void broadcastPlaylistSaved(String filename) {
    	
    	Intent broadcastIntent;
    
    	broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev180329.app893586.Audioplayer_1603899465_9e9d8f9db1.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcastIntent);				
    }
}
