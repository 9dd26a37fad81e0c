/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and handles cancel requests at once on the main thread. Each step records a PlaylistStatus both
 * in the volatile status field and in private shared preferences, so other components can poll it
 * through the static getStatus helpers. Results go out as local broadcasts whose actions are
 * PREFIX plus a "broadcast." suffix. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which later expand and save requests read, so an expand needs a prior load or a
 * call to setCurrentPlaylist.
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
 * An {@link IntentService} subclass for handling asynchronous playlist
 * management requests in a service on a separate handler thread.
 */
public class Audioplayer_1603899384_d99a2f4435_PlaylistManager extends IntentService 
{
	/** Static values **/
	private static Playlist currentPlaylist = null;
    /**
     * Set in onCreate; every broadcast helper sends through it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    
    /** Instance values **/
    private volatile boolean cancelled;
	/**
	 * Shared by loading and saving, which each assign a new instance; volatile so the main-thread
	 * cancel in onStartCommand sees the instance the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the last value passed to setStatus; onDestroy reads it, and the not-loaded and error
     * broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * An action value used when loading.
     * Extras:
     * String FILENAME			Required filename of playlist file
     * long MAX_AGE_MILLISECS	Optional max. time before file is considered stale
     */
    private static final String ACTION_LOAD = "com.mivorio.dev180329.app893586.Audioplayer_1603899384_d99a2f4435.PlaylistManager.action.LOAD";
    
    /**
     * An action value used when expanding already loaded playlist.
     * Extras:
     * int FILES_RES_ID		Resource ID for array of filenames/paths
     * int TITLES_RES_ID	Resource ID for array of names/titles
     * int DESCRIPTIONS_RES_ID	Resource ID for array of descriptions
     * int TRACK_TYPES_RES_ID	Resource ID for array of track types
     * String FILENAME	Optional filename if file should be saved later
     * boolean SAVE_AFTER_EXPANDING		Optional save after expanding flag
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev180329.app893586.Audioplayer_1603899384_d99a2f4435.PlaylistManager.action.EXPAND";
    
    /**
     * An action value used when saving loaded or expanded playlist.
     * Extras:
     * String FILENAME	Required filename for playlist
     */
    private static final String ACTION_SAVE = "com.mivorio.dev180329.app893586.Audioplayer_1603899384_d99a2f4435.PlaylistManager.action.SAVE";
    
    /**
     * An action value to cancel playlist communication.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev180329.app893586.Audioplayer_1603899384_d99a2f4435.PlaylistManager.action.CANCEL";
    
    /**
     * Extra value for 'filename'.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";
    
    /**
     * Optional max. time before file is considered stale
     */
    public static final String EXTRA_MAX_AGE = "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Optional save after expanding flag.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Extra value for 'status'.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS";
    
    /**
     * Extra value for playlist id.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Extra value for resource IDs for filenames/paths.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID";
    
    /**
     * Extra value for resource IDs for names/titles.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID";
    
    /**
     * Extra value for resource IDs for descriptions.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /**
     * Extra value for resource IDs for track types.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Packaged prefix for actions and extras.
     */
    private static final String PREFIX = "com.mivorio.dev180329.app893586.Audioplayer_1603899384_d99a2f4435.PlaylistManager.";
    
    /**
     * Shared preferences file key
     */
    private static final String PREF_FILE = "com.mivorio.dev180329.app893586.Audioplayer_1603899384_d99a2f4435.PlaylistManager";
    
    /**
     * Preference name storing status
     */
    private static final String PREF_STATUS = "STATUS";
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audioplayer_1603899384_d99a2f4435_PlaylistManager() 
    {
        super("Audioplayer_1603899384_d99a2f4435_PlaylistManager");
    }
	
	/**
	 * Receivers append suffixes such as "broadcast.PLAYLIST_LOADED" or "broadcast.ERROR" to this
	 * prefix to match the actions sent by the broadcast helpers.
	 */
	public static String getActionPrefix()
	{
		return PREFIX;
	}

    /**
     * Create intent to start loading the playlist with the specified filename.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) 
    {
        // The intent names this class explicitly; the caller still has to pass it to startService
        // for anything to happen.
        Intent intent = new Intent(context, Audioplayer_1603899384_d99a2f4435_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        
        // No file age restriction for loading
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }
    
    /**
     * Static method to get current status for playlist manager using the specified preference source.
     */
    static PlaylistStatus getStatus(ContextWrapper source)
    {
    	// Returns UNKNOWN until the first setStatus. Enum.valueOf round-trips the value because
    	// putStatusPref stores name(), and it would throw IllegalArgumentException on any other
    	// stored string.
    	PlaylistStatus currStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = source.getSharedPreferences(PREF_FILE, 
				Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS))
		{
			String stat = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			currStatus = PlaylistStatus.valueOf(stat);
		}
		return currStatus;
    }
    
    /**
     * EXPANDING also counts as loading here, so callers see one busy state across a load and the
     * expand that follows it.
     */
    static boolean isLoading(ContextWrapper source)
    {
    	PlaylistStatus stat = getStatus(source);
    	return stat == PlaylistStatus.LOADING ||
    			stat == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Shares EXPANDING with isLoading, so while expanding both helpers return true.
     */
    static boolean isSavingOrExpanding(ContextWrapper source)
    {
    	PlaylistStatus stat = getStatus(source);
    	return stat == PlaylistStatus.SAVING ||
    			stat == PlaylistStatus.EXPANDING; 
    }
    
    static boolean isExpanding(ContextWrapper source)
    {
    	return getStatus(source) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Static, so the playlist outlives each service instance within the process; broadcastLoaded
     * and broadcastExpanded replace it on the worker thread.
     */
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist pl)
    {
    	currentPlaylist = pl;
    }
    
    @Override
	public void onCreate() 
    {
		super.onCreate();
		// Obtained here rather than in the constructor because the service Context is only usable
		// after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    /**
     * Stops in-flight work from either direction: the loader is cancelled by writing its state
     * directly, and the expander through cancel().
     */
    @Override
    public void onDestroy()
    {
    	// Cancel a running load, but never interrupt a save
    	if (status != PlaylistStatus.SAVING)
    	{
	    	// A loader held only for a save is never cancelled here while status is SAVING.
	    	if ((loader != null) && (loader.isRunning() || 
	    			loader.isPending()))
	    	{
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending()))
    	{
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        // Runs on the worker thread; intents queue, so a load, then an expand, then a save are
        // handled strictly in that order.
        if (intent != null) 
        {
            final String action = intent.getAction();
            Resources res;
            if (ACTION_LOAD.equals(action)) 
            {
                setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// With no extra the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day;
            	// createLoadIntent always passes 0, which disables the check.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000L * 60L * 60L * 24L);
            	Playlist pl = null;
            	
            	// Check filename for null or empty string
            	if (filename == null || "".equals(filename))
            	{
            		// Fails before a loader is created, so the status goes straight from LOADING
            		// to ERROR_LOADING.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            	else
            	{
	            	// Sets status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and returns
	            	// null on any outcome except a fresh read.
	            	pl = loadPlaylistFile(filename, maxAge);
    				// The result is reported only if none of the three cancel signals is set.
    				// Otherwise CANCELLED_LOADING replaces whatever status loadPlaylistFile left.
    				// The cancelled flag is never cleared, so later loads in the same service
    				// instance also end up here.
    				if (!cancelled && (loader == null || !loader.isCancelled()) && 
	        					(expander == null || !expander.isCancelled()))
	                {
    					if (pl != null)
    					{
	    					if (pl != null)
	    					{
	    						broadcastLoaded(filename, pl);
	    					}
    		                return;
    					}
    					// Sends the status loadPlaylistFile left, such as STALE or NOT_FOUND, so
    					// receivers can tell why no playlist came back.
    					broadcastNotLoaded(filename, pl);
    					return;
	                }
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
            	}
            } 
            else if (ACTION_EXPAND.equals(action)) 
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding always works on the static current playlist, not on anything carried
                // in the intent.
                Playlist pl = currentPlaylist;
                if (pl != null)
                {
                	final String id = pl.id;
        			// Each of the four IDs must name a string-array resource; a missing extra
        			// gives 0, and getStringArray throws Resources.NotFoundException for an
        			// unknown ID.
        			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        			final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        			final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        			String filename = intent.getStringExtra(EXTRA_FILENAME);
        			// Saving after the expand only happens when the flag is set; a null filename
        			// gets through this test, but savePlaylist then reports ERROR_SAVING.
        			boolean saveAfter = (!"".equals(filename) &&
        					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        			
        			Playlist pl1 = null;
        			if (cancelled)
        			{
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, id);
        			}
        			else if (pl != null)
        			{
		                res = getResources();
		            	if (res != null)
		            	{
		            		// Stored in the field before expanding so a cancel arriving meanwhile
		            		// reaches this instance. The playlist's id and title go to the
		            		// constructor and its other metadata is copied onto the expander, so
		            		// the built playlist keeps them.
		            		expander = new Playlist.PlaylistExpander(pl.id, pl.title);
		            		if (expander != null)
		            		{
					            String files[] = res.getStringArray(filesResId);
					            String titles[] = res.getStringArray(titlesResId);
					            String descs[] = res.getStringArray(descsResId);
					            String types[] = res.getStringArray(typesResId);
					            expander.description = pl.description;
					            expander.imageUrl = pl.imageUrl;
					            expander.author = pl.author;
					            expander.category = pl.category;
					            // The four arrays are passed in matching order: files, titles,
					            // descriptions, types.
					            pl1 = expander.expand(files, titles, descs, types).build();
		            		}
		            	}
        			}
        			
        			// Checked after expand because onStartCommand or onDestroy can cancel the
        			// expander while expand runs on this thread.
        			if (expander != null && expander.isCancelled())
            		{
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, id);
            		}
            		else if (pl1 != null)
		            {
		            	setStatus(PlaylistStatus.EXPANDED);
		            	AudioService.onPlaylistExpanded(pl);
		            	if (pl1 != null)
		            	{
			            	// broadcastExpanded also replaces currentPlaylist with pl1, so the
			            	// save below and any later ACTION_SAVE write the expanded list.
			            	broadcastExpanded(id, pl1);
		            	}
		            	if (saveAfter) savePlaylist(pl1, filename);
		            }
		            else
		            {
		            	// Couldn't expand at all
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, id);
		            }
                }
                else
                {
                	// No playlist loaded yet to expand
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	// Neither filename nor id is known here, so the error broadcast carries only
                	// the status.
                	broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
            	 // Saves whatever currentPlaylist holds when this intent is handled, which
            	 // includes the result of any earlier queued load or expand.
            	 setStatus(PlaylistStatus.SAVING);
            	 final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	 savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// Do nothing. Work is done in onStartCommand.
            }
        }
    }

    /**
     * Sends only the status and filename; no playlist id is added.
     */
    private void broadcastNotLoaded(String filename, Playlist pl) {
    	Intent intent = new Intent();
 		intent.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
 		intent.addCategory(Intent.CATEGORY_DEFAULT);
 		intent.putExtra(EXTRA_STATUS, status.name());
 		intent.putExtra(EXTRA_FILENAME, filename);
 		
 		broadcastManager.sendBroadcast(intent);
    }

    /**
     * currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist on the
     * broadcast sees the new playlist.
     */
    private void broadcastLoaded(String filename, Playlist pl) {
    	Intent intent = new Intent();
 		intent.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
 		intent.addCategory(Intent.CATEGORY_DEFAULT);
 		
 		// Set current playlist
    	currentPlaylist = pl;
    	
 		intent.putExtra(EXTRA_FILENAME, filename);
 		intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
 		
 		broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Same ordering as broadcastLoaded: the expanded playlist becomes current before receivers are
     * told its id.
     */
    private void broadcastExpanded(String id, Playlist pl) {
    	Intent intent = new Intent();
 		intent.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
 		intent.addCategory(Intent.CATEGORY_DEFAULT);
 		
		currentPlaylist = pl;
		intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		
 		broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastSaved(String filename) {
    	Intent intent = new Intent();
 		intent.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
 		intent.addCategory(Intent.CATEGORY_DEFAULT);
 		intent.putExtra(EXTRA_FILENAME, filename);
 		
 		broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * EXTRA_STATUS tells receivers which operation failed and how, for example ERROR_SAVING or
     * CANCELLED_EXPANDING; filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
 		intent.setAction(PREFIX + "broadcast.ERROR");
 		intent.addCategory(Intent.CATEGORY_DEFAULT);
 		intent.putExtra(EXTRA_STATUS, status.name());
 		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
 		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
 		
 		broadcastManager.sendBroadcast(intent);
    }

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy. The cancel intent is still passed to super, so it also reaches
	 * onHandleIntent, which ignores it. stopSelf leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			// Check to see if it's a cancel and handle here, not in onHandleIntent
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
	    		{
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if (expander != null)
	    		{
	    			expander.cancel();
	    		}
	    		stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The stamp is taken before open, so the age counts from when the load began.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAge) 
	{
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long stamp = System.currentTimeMillis();
				loader.open(this, filename);
				
				// Only read the playlist if the loader was neither cancelled nor failed
				if (loader.isCancelled() || loader.isFailed())
				{
					// Nothing to load
				}
				else
				{
					// Example: stamp 10,000,000 and loader.timestamp 9,000,000 give an age of
					// 1,000,000 ms, within the one-day default, so the file is read. A timestamp
					// later than the stamp gives a negative age, which counts as stale unless
					// maxAge is 0 or less.
					long age = (stamp - loader.timestamp);
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						pl = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
					 	// AudioService is told before onHandleIntent broadcasts the load.
					 	AudioService.onPlaylistLoaded(pl);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnf)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Used both by ACTION_SAVE and after an expand; it sends its own saved or error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) 
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
	        // Replaces any loading loader in the shared field, so a later cancel or onDestroy sees
	        // this saving loader; onDestroy leaves it alone while status is SAVING.
	        loader = new Playlist.PlaylistLoader(playlist);
	        if (loader != null)
	        {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
			// Reached only if save threw IOException.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is written before the preference, so a broadcast sent right after carries the same
	 * value that getStatus will read.
	 */
	private void setStatus(PlaylistStatus playlistStatus) 
	{
		this.status = playlistStatus;
		putStatusPref(PREF_STATUS, status);
	}

	private void putStatusPref(String prefName, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, 
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(prefName, value.name());
				// commit writes synchronously before returning, so the new status is visible to
				// getStatus as soon as setStatus returns.
				edit.commit();
			}
		}
	}
}
