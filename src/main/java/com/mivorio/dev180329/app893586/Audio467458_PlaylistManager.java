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
 * Runs each intent in turn on one worker thread. The status is mirrored into shared preferences so
 * activities can poll it, and results go out as local broadcasts.
 */
public class Audio467458_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.mivorio.dev180329.app893586.Audio467458.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev180329.app893586.Audio467458.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev180329.app893586.Audio467458.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL_LOAD = "com.mivorio.dev180329.app893586.Audio467458.PlaylistManager.action.CANCEL";
	
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev180329.app893586.Audio467458.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev180329.app893586.Audio467458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev180329.app893586.Audio467458.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev180329.app893586.Audio467458.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "com.mivorio.dev180329.app893586.Audio467458.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static so that it outlives this service instance, which stops once its queue is empty. It is
	 * read back through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set only by a CANCEL intent and never cleared, so every later intent handled by this same
	 * instance also sees it as true.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Preferences used for storing the playlist status
	private static final String PREFS_NAME = "com.mivorio.dev180329.app893586.Audio467458.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	public Audio467458_PlaylistManager()
	{
		super("Audio467458_PlaylistManager");
	}
	
/**
 * Creates an intent that can be used to load a playlist.
 * 
 * @param ctx the Android context
 * @param filename the name of the playlist file to load
 * 
 * @return the intent
 */
static Intent createLoadIntent(Context ctx, String filename)
{
	Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio467458_PlaylistManager.class);
	intent.putExtra(EXTRA_FILENAME, filename);
	// A maximum age of 0 turns off the staleness check in loadPlaylist. Without this extra,
	// onHandleIntent falls back to 24 hours.
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
	return intent;
}

/**
 * Can be called from a non-UI thread.
 */
private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
{
	Playlist playlist = null;
	loader = new Playlist.PlaylistLoader();
	if (loader != null) 
	{
		try 
		{
			// The time is taken before opening, so the age is measured from the start of the load.
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			
			// When the loader is cancelled or has failed, this returns null and leaves the status
			// as the caller set it (LOADING).
			if (!loader.isCancelled() && !loader.isFailed())
			{
				long age = now - loader.timestamp;
				// Example: with a maximum of 86400000 ms and a timestamp 90000000 ms old, the
				// playlist is stale. A timestamp in the future (negative age) is also stale. A
				// maximum of zero or less skips the check.
				if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
				{
					// No broadcast is sent here; the caller reports NOT_LOADED carrying the STALE
					// status.
					setStatus(PlaylistStatus.STALE); // Playlist will be null in this case
					return null;
				}
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} 
		catch (FileNotFoundException e) 
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
	}
	return playlist;
}

/**
 * Use this method to read the playlist status in an activity.
 * 
 * @param contextWrapper The context for which the playlist status is required.
 * 
 * @return The active playlist status.
 */
static PlaylistStatus readStatus(ContextWrapper contextWrapper)
{
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	if (preferences != null && preferences.contains(PREF_STATUS))
	{
		// valueOf throws IllegalArgumentException if the stored name is not a current
		// PlaylistStatus constant, so renaming a constant affects stored values.
		status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	}
	return status;
}

/**
 * Gets the prefix shared by the playlist action and broadcast strings, which
 * is useful for registering broadcast receivers.
 */
public static String getPrefix()
{
	// Every ACTION_ string starts with this prefix; the EXTRA_ keys do not.
	return "com.mivorio.dev180329.app893586.Audio467458.PlaylistManager.";
}

/**
 * Sets the current playlist.
 */
static void setCurrentPlaylist(Playlist playlist)
{
	currentPlaylist = playlist;
}

/**
 * Saves the given playlist to file.
 * 
 * Can be called from a non-UI thread.
 */
private void savePlaylist(Playlist playlist, String filename)
{
	if (playlist == null || filename == null || "".equals(filename))
	{
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}
	
	// While the status is SAVING, onDestroy leaves the loader alone, so the write is not
	// cancelled.
	setStatus(PlaylistStatus.SAVING);
	loader = new Playlist.PlaylistLoader(playlist);
	if (loader == null)
    {
        return;
    }
	try 
	{
		loader.save(this, filename);
		setStatus(PlaylistStatus.SAVED);
		broadcastPlaylistSaved(filename);
	} 
	catch (IOException e) 
	{
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}

/**
 * Sets the current status and stores it in the preferences.
 */
private void setStatus(PlaylistStatus status)
{
	this.status = status;
	putStatus(PREF_STATUS, status);
}

/**
 * Broadcasts that the playlist was just saved.
 */
private void broadcastPlaylistSaved(String filename)
{
	Intent intent = new Intent();
	intent.setAction(ACTION_PLAYLIST_SAVED);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra(EXTRA_FILENAME, filename);
	broadcastManager.sendBroadcast(intent);
}

/**
 * Saves the playlist state in the shared preferences, so other components can
 * read it.
 */
private void putStatus(String key, PlaylistStatus status)
{
	SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	if (preferences != null)
	{
		SharedPreferences.Editor editor = preferences.edit();
		if (editor != null)
		{
			editor.putString(key, status.name());
			// commit writes synchronously on the worker thread, so readStatus sees the new value
			// as soon as this returns.
			editor.commit();
		}
	}
}

/**
 * Broadcasts an error that happened while executing one of the background tasks.
 */
private void broadcastError(String filename, String playlistId)
{
	Intent broadcastIntent = new Intent();
	broadcastIntent.setAction(ACTION_ERROR);
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	// This sends whatever status was set last, so callers must call setStatus before
	// broadcastError.
	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	broadcastManager.sendBroadcast(broadcastIntent);
}

/**
 * Retrieves the currently loaded playlist.
 * 
 * @return The playlist or NULL if none has been loaded.
 */
static Playlist getCurrentPlaylist()
{
	return currentPlaylist;
}

/**
 * Determines if the playlist is being expanded.
 * 
 * Do not rely on this method to be precisely accurate; it relies on the status stored
 * in preferences; if that isn't getting updated or it is updated to an incorrect value
 * by a redundant event, this may be unreliable.
 * 
 * @param contextWrapper the context being used
 * 
 * @return true or false
 */
static boolean isExpanding(ContextWrapper contextWrapper)
{
	return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
}

/**
 * Determines if the playlist is being loaded or expanded.
 *
 * Do not rely on this method to be precisely accurate; it relies on the status stored
 * in preferences; if that isn't getting updated or it is updated to an incorrect value
 * by a redundant event, this may be unreliable.
 * 
 * @param contextWrapper the context being used
 * 
 * @return true or false
 */
static boolean isLoading(ContextWrapper contextWrapper)
{
	PlaylistStatus status = readStatus(contextWrapper);
	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
}

/**
 * Determines if the playlist is being saved or expanded.
 *
 * Do not rely on this method to be precisely accurate; it relies on the status stored
 * in preferences; if that isn't getting updated or it is updated to an incorrect value
 * by a redundant event, this may be unreliable.
 * 
 * @param contextWrapper the context being used
 * 
 * @return true or false
 */
static boolean isSaving(ContextWrapper contextWrapper)
{
	PlaylistStatus status = readStatus(contextWrapper);
	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
}

@Override
public void onCreate()
{
    super.onCreate();
    
    broadcastManager = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy()
{
	// A save in progress is not cancelled; only a pending or running load is.
	if (status != PlaylistStatus.SAVING)
	{
		if (loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
	}

    if (expander != null && (expander.isPending() || expander.isRunning()))
    {
        expander.cancel();
    }
    
	super.onDestroy();
}

/**
 * Handles the intents, which can cause the playlist to be loaded, saved, expanded, etc.
 */
@Override
protected void onHandleIntent(Intent intent)
{
	// A null intent carries no action, so there is nothing to do.
	if (intent == null) return;
	
	final String action = intent.getAction();
	if (ACTION_LOAD.equals(action))
	{
		setStatus(PlaylistStatus.LOADING);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// The 24-hour default applies only when the extra is absent; createLoadIntent always
		// passes 0.
		long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // Default to 24 hours
		if (filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}
		final Playlist p = loadPlaylist(filename, maxAgeMilliseconds);
		// Set from onStartCommand on the main thread while this runs on the worker thread, hence
		// volatile.
		if (cancelled)
		{
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		}
		else if ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
		{
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		}
		else if (p != null)
		{
			// Broadcast that the playlist has been loaded
			if (p != null)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is replaced only on a successful load, and before the
				// broadcast, so receivers that call getCurrentPlaylist see it.
				currentPlaylist = p;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else
		{
			// The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
			// the loader failed without throwing.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	else if (ACTION_EXPAND.equals(action))
	{
		setStatus(PlaylistStatus.EXPANDING);
		Playlist playlist = null;
		// Expanding works on the playlist already loaded or set. Without one, this ends at once
		// with ERROR_EXPANDING.
		Playlist originalPlaylist = currentPlaylist;
		String playlistId = null;
		if (originalPlaylist != null) playlistId = originalPlaylist.id;
		// All four ids must name string arrays; getStringArray throws Resources.NotFoundException
		// for a missing id such as the default 0.
		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Saving needs the flag and a non-empty filename. A null filename passes this test, and
		// savePlaylist then reports ERROR_SAVING.
		boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		if (originalPlaylist == null)
		{
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		else if (cancelled)
		{
			playlist = null;
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, originalPlaylist.id);
		}
		else
		{
			Resources resources = getResources();
			if (resources != null)
			{
				expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
				if (expander == null)
				{
					playlist = null;
				}
				else
				{
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					expander.description = originalPlaylist.description;
					expander.author = originalPlaylist.author;
					expander.category = originalPlaylist.category;
					playlist = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		if (expander != null && expander.isCancelled())
		{
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
		}
		else if (playlist != null)
		{
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService is given the original playlist, not the expanded one.
			AudioService.onPlaylistExpanded(originalPlaylist);
			
			// Broadcast that the playlist has been expanded
			if (playlist != null)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// This is set before the broadcast so that receivers read the expanded playlist.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			
			// Save the playlist, if requested
			if (save) savePlaylist(playlist, filename);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		}
	}
	else if (ACTION_SAVE.equals(action))
	{
		// savePlaylist sets SAVING again; a null current playlist ends in ERROR_SAVING.
		setStatus(PlaylistStatus.SAVING);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		savePlaylist(currentPlaylist, filename);
	}
	else if (ACTION_CANCEL_LOAD.equals(action))
	{
	    // Cancelling is handled in onStartCommand.
	}
}

@Override
public int onStartCommand(Intent intent, int flags, int startId)
{
	if (intent != null)
	{
		final String action = intent.getAction();
		if (ACTION_CANCEL_LOAD.equals(action))
		{
			// This runs on the main thread as soon as the intent arrives, so it can stop work that
			// onHandleIntent is doing on the worker thread. The CANCEL intent itself is still
			// queued and ignored there.
			this.cancelled = true;
		    if (loader != null)
		    {
		        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }
		    if (expander != null)
		    {
		        expander.cancel();
		    }
		    // Stopping the service ends its queue, so intents still waiting after this are not
		    // handled.
		    stopSelf();
		}
	}
	// The superclass queues the intent for onHandleIntent.
	return super.onStartCommand(intent, flags, startId);
}
}
