/*
 * Runs playlist work on the single background worker of an IntentService. That work is loading a
 * playlist file, expanding the current playlist from string-array resources, and saving it. Each
 * request arrives as an intent whose action picks a branch in onHandleIntent, and its parameters
 * travel as extras named from the shared key prefixes. Progress is kept in the volatile status
 * field and mirrored to private shared preferences, so the static readers can query it from any
 * ContextWrapper. Results go out as local broadcasts, and the static currentPlaylist hands a
 * loaded or expanded playlist on to later expand or save requests.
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
 * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
 * thread, which is why the fields shared between them are volatile.
 */
public class Audio467457_PlaylistManager extends IntentService
{  
    private final static String BROADCAST_BASE = "com.mivorio.dev180329.app893586.Audio467457.PlaylistManager.broadcast";
    
    private final static String EXTRA_BASE = "com.mivorio.dev180329.app893586.PlaylistManager";
    private final static String EXTRA_DOT = ".";

    /**
     * Broadcast actions are BROADCAST_BASE plus "." plus a suffix, and receivers must match
     * the full string. BROADCAST_ERROR writes its dot inline but follows the same form
     */
    public final static String PLAYLIST_LOADED = BROADCAST_BASE + EXTRA_DOT + "PLAYLIST_LOADED";
    public final static String PLAYLIST_NOT_LOADED = BROADCAST_BASE + EXTRA_DOT + "PLAYLIST_NOT_LOADED";
    public final static String PLAYLIST_SAVED = BROADCAST_BASE + EXTRA_DOT + "PLAYLIST_SAVED";

    public final static String BROADCAST_EXPANDED = BROADCAST_BASE + EXTRA_DOT + "PLAYLIST_EXPANDED";
    public final static String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";
    
    private final static String ACTION_BASE = "com.mivorio.dev180329.app893586.Audio467457.PlaylistManager";
    private final static String EXTRA_PREFIX = EXTRA_BASE + EXTRA_DOT + "extra" + EXTRA_DOT;

    /**
     * Extra keys are EXTRA_BASE plus ".extra." plus a name. The filename, playlist id and status
     * keys are public because they are also read from outgoing broadcasts
     */
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public final static String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
    public final static String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
    private final static String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
    private final static String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
     
    /**
     * Name of the preferences file that holds the persisted status; putStatus and readStatus both
     * open it with MODE_PRIVATE, so the writer and the readers share one file.
     */
    private final static String PREFS_NAME = ACTION_BASE;
    private final static String STATUS_KEY = "STATUS";
    
    /**
     * Starts as UNKNOWN and is changed only through setStatus, which also persists it. The
     * broadcast methods copy its name into EXTRA_STATUS, so it must be set before each broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds whichever loader ran last: loadPlaylist stores a reading loader and savePlaylist
     * replaces it with a saving one, so cancel handling and onDestroy act on the most recent
     * operation.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel intent on the main thread and read by the worker when deciding how a load or
     * expand ends.
     */
    private volatile boolean cancelled;
    
    /**
     * Assigned in onCreate; every broadcast method uses it, so broadcasts depend on the service
     * having been created first.
     */
    private LocalBroadcastManager broadcaster;
    
    /**
     * Static, so it outlives a single service instance. It is set after a successful load or
     * expand or through setCurrentPlaylist, and it is read as the input of expand and save
     * requests.
     */
    private static Playlist currentPlaylist;
    
    public Audio467457_PlaylistManager()
    {
        super("Audio467457_PlaylistManager");
    }

    /**
     * Builds an intent for the load branch. A maximum age of 0 makes loadPlaylist accept the
     * stored playlist however old it is, instead of the one-day default used when the extra is
     * absent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio467457_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the file through a fresh loader and reads it only when the loader is neither cancelled
     * nor failed and the stored timestamp is recent enough. On success it sets FRESH and then
     * hands the playlist to AudioService. Otherwise it returns null and leaves STALE, NOT_FOUND or
     * ERROR_LOADING, or the caller's status if the loader reports failure without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        
        if (playlistLoader != null)
        {
            try
            {
                // Taken before open, so the time spent opening does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                
                playlistLoader.open(this, filename);
                
                if (!playlistLoader.isCancelled() 
                 && !playlistLoader.isFailed())
                {
                    // Example: a timestamp 3,600,000 ms before now gives an age of one hour, which
                    // passes the one-day default of 86,400,000 ms. A timestamp later than now
                    // gives a negative age and is rejected unless the maximum is non-positive.
                    long ageMillis = now - playlistLoader.timestamp;
                    
                    // A non-positive maximum age accepts a playlist of any age
                    if ((maxAgeMillisecs <= 0) 
                     || ((ageMillis >= 0) && (ageMillis <= maxAgeMillisecs)))
                    {
                        playlist = playlistLoader.read(this);
                        
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file is reported as NOT_FOUND, apart from other read errors, because
                // FileNotFoundException is a subclass of IOException and is caught first.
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
     * Updates the in-memory status and the persisted copy together, so broadcasts and readStatus
     * see the same value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            
            if (prefsEditor != null)
            {
                // The enum name is stored so that readStatus can turn it back into a constant with
                // valueOf; commit writes synchronously on the worker before any broadcast that
                // follows.
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    public static String getPrefsName()
    {
        return ACTION_BASE + EXTRA_DOT;
    }

    /**
     * Sets the playlist that a later expand or save intent will work on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {       
        // A loader is left alone while a save is in progress, so destroying the service does not
        // mark the saving loader cancelled; a loader that is running or pending otherwise is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING
         && playlistLoader != null
         && (playlistLoader.isRunning() 
          || playlistLoader.isPending()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (playlistExpander != null
         && (playlistExpander.isRunning() 
          || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }
    
    // Cancelling is handled here because onHandleIntent runs the queued work one intent at a time
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            
            // The cancel intent still goes to super.onStartCommand and is queued, but
            // onHandleIntent has no branch for its action and ignores it.
            if (ACTION_CANCEL.equals(action))
            {    
                cancelled = true;
                
                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
              
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                
                // Stopping the service leads to onDestroy, which repeats the running-or-pending
                // checks for the loader and expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {                
        if (intent != null)
        {
            final String action = intent.getAction();
            
            // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole read.
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                
                String filename = 
                        intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = 
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                
                // A missing or empty filename fails at once with ERROR_LOADING; a null filename is
                // left out of the error broadcast.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    
                    broadcastError(filename, null);
                    return;
                } 
                    
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
               
                // Cancellation is checked after the load returns, so a cancelled load reports
                // CANCELLED_LOADING even when a playlist was read, and currentPlaylist is then not
                // updated. An expander kept from an earlier expand also counts here.
                if (cancelled                           
                 || ((playlistLoader != null) && playlistLoader.isCancelled())
                 || ((playlistExpander != null) && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    
                    broadcastError(filename, null);
                }
                else
                {
                    // A null result goes out as PLAYLIST_NOT_LOADED, with the status extra giving
                    // the reason, such as STALE or NOT_FOUND.
                    if (playlist != null)
                    {
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    else
                    {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Works on a snapshot of currentPlaylist, so a later setCurrentPlaylist from
                // another thread does not change the playlist being expanded.
                final Playlist existingPlaylist = currentPlaylist;

                if (existingPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    broadcastError(null, null);
                    return;
                }
                
                // Kept so that error broadcasts can name the playlist that failed to expand.
                final String oldPlaylistId = existingPlaylist.id;
            
                Playlist expandedPlaylist = null;
                
                // The four resource ids are required: an absent extra yields 0, which
                // getStringArray cannot resolve as a resource.
                int filesResId = 
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);       
                int titlesResId = 
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = 
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = 
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);                
                String filename = 
                        intent.getStringExtra(EXTRA_FILENAME);
                // Saving is ruled out only for an empty filename. A null filename still allows it,
                // and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && 
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    
                    broadcastError(null, oldPlaylistId);
                }
                else if (existingPlaylist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The expander is created with the existing id and title, and the
                        // remaining metadata fields are copied onto it before expand runs.
                        playlistExpander = new Playlist.PlaylistExpander(
                                existingPlaylist.id, 
                                existingPlaylist.title);
                        
                        if (playlistExpander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                    
                            String[] titles = resources.getStringArray(titlesResId);
                    
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                    
                            playlistExpander.description = existingPlaylist.description;
                            playlistExpander.imageUrl = existingPlaylist.imageUrl;
                            playlistExpander.author = existingPlaylist.author;
                            playlistExpander.link = existingPlaylist.link;
                            
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // An expander cancelled during expand takes priority over a built result, so no
                // EXPANDED broadcast or save follows a cancel.
                if ((playlistExpander != null) && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    
                    broadcastError(null, oldPlaylistId);
                }
                else if (expandedPlaylist != null)
                {
                    // broadcastExpanded makes the expanded playlist current before receivers are
                    // notified; the optional save then runs on this worker before the next queued
                    // intent.
                    setStatus(PlaylistStatus.EXPANDED);
                   
                    AudioService.onPlaylistExpanded(existingPlaylist);
                   
                    broadcastExpanded(expandedPlaylist);
                    
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    broadcastError(null, oldPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
               
                // Saves whatever currentPlaylist holds when this intent is handled, not when it
                // was sent.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);           
                
                savePlaylist(playlist, filename);
            }
        }        
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it writes
     * through a loader built from the playlist and broadcasts PLAYLIST_SAVED only when save
     * returns without an IOException.
     */
    private void savePlaylist(Playlist playlist, final String filename)
    {
        if (playlist == null 
         || filename == null 
         || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            
            // Replacing playlistLoader means onDestroy sees SAVING and leaves this loader alone,
            // while a cancel intent still sets its state to CANCELLED.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    
                    setStatus(PlaylistStatus.SAVED);
                    
                    broadcastSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    
                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(filename, null);
                }
            }
        }
    }
 
    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Set before sending, so receivers that call getCurrentPlaylist see the new playlist;
        // LocalBroadcastManager delivers only to receivers in this process.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
    
    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Carries the reason for the failure, for example STALE for a playlist older than the
        // maximum age.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
    
    /**
     * The status extra comes from the field, so every caller sets the failure status first. The
     * filename and playlist id are added only when non-null, letting receivers tell which request
     * failed.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
    
    private void broadcastSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
   
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
    
    private void broadcastExpanded(Playlist playlist)
    {
        // A null playlist sends nothing and leaves currentPlaylist unchanged.
        if (playlist != null)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
       
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Reads the persisted status rather than the field, so it works from any ContextWrapper
     * without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.LOADING 
             || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True during a save or an expansion, including the save that may follow an expansion.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.SAVING
             || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return 
                (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the preferences hold no status yet; otherwise it converts the stored
     * enum name back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {    
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = 
                context.getSharedPreferences(
                        PREFS_NAME, Context.MODE_PRIVATE);
        
        if (prefs != null)
        {
            if (prefs.contains(STATUS_KEY))
            {
                status = PlaylistStatus.valueOf(
                        prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }    
}
