/*
 * Runs playlist loading, expansion and saving as queued intents on the IntentService worker
 * thread, one at a time, and reports each outcome as a local broadcast with a status name, file
 * name or playlist id. Every step's PlaylistStatus is stored both in a volatile field and in a
 * private preferences file, so other components can query progress through readStatus, isLoading,
 * isExpanding and isSaving without binding to the service. The static currentPlaylist links the
 * actions: a successful load or expansion replaces it, and a later expand or save reads it, so
 * expand and save only succeed after something has been loaded. CANCEL is caught in onStartCommand
 * on the main thread, where it flags the running loader or expander while the worker is still
 * busy.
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
 * An {@link android.app.IntentService} subclass for loading, expanding and saving playlists in a background thread.
 */
public class Audioplayer_1635691395_c596a3664b_PlaylistManager extends IntentService {

    /**
     * Return an {@link Intent} to load a playlist with the given file name.
     * A max age of 0 means the playlist is loaded regardless of its age.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        // The intent is explicit, so it reaches this service directly. A max age of 0 turns off
        // the staleness test in loadPlaylist; without this extra, onHandleIntent would fall back
        // to one day (86400000 ms).
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1635691395_c596a3664b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Load the playlist using a {@link Playlist.PlaylistLoader} and return it. If
     * an error occurs or the playlist is too old then return <code>null</code>.
     * The status is set accordingly.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
        Playlist result = null;
        // Kept in a field rather than a local so that onStartCommand and onDestroy, running on the
        // main thread, can mark this load as cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before opening, so the age is measured from the start of this
                // load.
                final long now = System.currentTimeMillis();
                loader.open(this, fileName);
                if ((!loader.isCancelled()) && (!loader.isFailed())) {
                	// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age is
                	// 90000000, which exceeds the limit, so the result is STALE and null. A
                	// timestamp in the future gives a negative age and is also STALE. With maxAge
                	// 0 the age is never checked.
                	final long age = now - loader.timestamp;
                	if (maxAgeMilliSecs > 0 && ((age < 0) || (age > maxAgeMilliSecs))) {
                		setStatus(PlaylistStatus.STALE);
                	}
                	else {
	                    // The body is read only after the header passed the cancel, failure and
	                    // age checks, and AudioService gets the playlist before onHandleIntent
	                    // broadcasts it.
	                    result = loader.read(this);
	                    setStatus(PlaylistStatus.FRESH);
	                    
	                    AudioService.onPlaylistLoaded(result);                   	
                	}
                }
            }
            catch(FileNotFoundException e) {
                // A missing file gets its own status so the NOT_LOADED broadcast can tell it apart
                // from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }       
        // If the loader was cancelled or failed without an exception, no status is set here and
        // the caller's LOADING status remains.
        return result;
    }
    
    /*
     * Read playlist status from shared preferences
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has been stored yet. valueOf needs an exact constant
        // name, which saveStatusPref always writes through name().
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if(prefs.contains(PREF_KEY_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }
    
    /*
     * Read expanding status from shared preferences
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /*
     * Read saving status from shared preferences
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as saving as well, so this is true for the whole of an expansion, which
        // can end in a save.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /*
     * Read loading status from shared preferences
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as loading, so callers that wait for a load also wait while an
        // expansion runs.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the playlist last loaded or expanded by any instance of this service, or null if
     * there is none yet.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Replaces the playlist that later EXPAND and SAVE intents will work on.
     */
    static void setCurrentPlaylist(final Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }
    
    /**
     * Returned by getActionPrefix. The action constants below spell out the same prefix in full.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev180329.app893586.Audioplayer_1635691395_c596a3664b.PlaylistManager.";

    private static final String ACTION_LOAD = "com.mivorio.dev180329.app893586.Audioplayer_1635691395_c596a3664b.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev180329.app893586.Audioplayer_1635691395_c596a3664b.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev180329.app893586.Audioplayer_1635691395_c596a3664b.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev180329.app893586.Audioplayer_1635691395_c596a3664b.PlaylistManager.action.CANCEL";

    static final String EXTRA_PREFIX = "com.mivorio.dev180329.app893586.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";    
    
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
    /**
     * Read as a long. If it is absent, onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    
    private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";

    /**
     * The one preferences file shared by setStatus for writing and readStatus for reading.
     */
    private static final String PREF_NAME = "com.mivorio.dev180329.app893586.Audioplayer_1635691395_c596a3664b.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev180329.app893586.Audioplayer_1635691395_c596a3664b.PlaylistManager.broadcast.";
    
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";

    /**
     * Static, so it outlives any single service instance between queued intents.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread. Once set, it
     * stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile so a cancel from the main thread sees the loader the worker is using right now.
     * Saving also goes through this field.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Creates an IntentService
     *
     */
    public Audioplayer_1635691395_c596a3664b_PlaylistManager() {
        // The worker thread's name.
        super("Audioplayer_1635691395_c596a3664b_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Called when the Service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, before onHandleIntent runs, because each handler and helper sends its
        // result through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the Service is destroyed.
     */
    @Override
    public void onDestroy() {
        // If we're not saving then cancel any loading
        if ((status != PlaylistStatus.SAVING)) {
            // Saving reuses the loader field, so while the status is SAVING the loader is left
            // alone and the write can finish. Otherwise a running or pending load is cancelled by
            // setting its state directly.
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel any expansion
        if ( ( (expander != null) && ( (expander.isRunning()) || (expander.isPending()) ) ) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before any work, so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                // A null or empty file name skips loading and is reported as ERROR_LOADING.
                if (filename != null && !("".equals(filename))) {
                    
                    // Load new playlist
                    final Playlist newPlaylist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a load cancelled mid-way is
                    // reported as CANCELLED_LOADING even if a playlist was read. A cancelled
                    // expander left from an earlier expand in this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (newPlaylist != null) {
                            // Broadcast Playlist loaded notification
                            if (newPlaylist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only after a successful,
                                // uncancelled load.
                                currentPlaylist = newPlaylist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                localBroadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else {
                    		// The status name carries the reason left by loadPlaylist, such as
                    		// STALE or NOT_FOUND.
                    		final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcast);                        	
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // Takes a local copy so that a later change to the static field cannot affect this
                // expansion.
                final Playlist original = currentPlaylist;
                
                if (original != null) {
                	playlistId = original.id;
                    
                    // Each missing resource id defaults to 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a non-empty name and the flag set to true. Example: a null name
                    // with the flag true gives save true, and savePlaylist then rejects the null
                    // name as ERROR_SAVING.
                    boolean save = !("".equals(filename));
                    save = save && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    Playlist expanded = null;
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                    }
                    else if (original != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so onStartCommand or onDestroy can cancel it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(original.id, original.title);
                            if (expander != null) {
                                // Resources.getStringArray throws Resources.NotFoundException for
                                // an id that names no string array.
                                final String[] mediaArray = res.getStringArray(filesResId);
                                final String[] titlesArray = res.getStringArray(titlesResId);
                                final String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = res.getStringArray(trackTypesResId);
                                // The expanded playlist takes its metadata from the original, and
                                // the constructor copies its id and title.
                                expander.author = original.author;
                                expander.isRandom = original.isRandom;
                                expander.link = original.link;
                                expander.ttl = original.ttl;
                                expanded = expander.expand(mediaArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // Check if we were cancelled
                    if ( (expander != null) && (expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);                        
                    }
                    else if (expanded != null) {                       
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is passed the original playlist, before currentPlaylist is
                        // replaced with the expanded one.
                        AudioService.onPlaylistExpanded(original);                       
                        
                        // Broadcast Playlist Expanded notification
                        if (expanded != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Later SAVE intents will now write the expanded playlist.
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs after the EXPANDED broadcast, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {                        
                            // Save the playlist
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        // Oops, something went wrong
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist, playlistId is still null, so the broadcast carries
                    // only the status.
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String originalFileName = intent.getStringExtra(EXTRA_FILENAME);
                // If nothing has been loaded, currentPlaylist is null and savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, originalFileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    // Set a flag that we are cancelled then stop ourself
    @Override
    public int onStartCommand(final Intent intent, final int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel acts even while
        // the worker is busy. The CANCEL intent still reaches onHandleIntent later, where it does
        // nothing.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which also lets onDestroy cancel a load or expansion
                // that is still pending.
                stopSelf();
            }
        }
        
        // The superclass queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Broadcast an error with the current status and, if given, the file name and playlist id.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        // Every error broadcast carries the status name, read from the field at the time of the
        // call.
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }       
        localBroadcastManager.sendBroadcast(errorIntent);
    }
    
    /*
     * Save a playlist to the given filename and broadcast a notification if it was successful.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist or a null or empty name falls through to the ERROR_SAVING broadcast
        // below.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // Save playlist to file
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            // Save the playlist
            try {
                // The loader field now holds this saving loader, replacing any earlier load
                // loader, so onDestroy leaves it running while the status is SAVING.
                loader.save(this, fileName);

                // Broadcast Playlist Saved notification
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                
                // Returning here skips the error reporting below.
                return;
            }
            catch (IOException e) {
                // An IOException is printed and then falls through to ERROR_SAVING.
                e.printStackTrace();
            }
        }
        // Oops, something went wrong
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }        
    
    /*
     * Broadcast a Playlist Saved notification
     */
    private void broadcastSaved(final String fileName) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    
    /*
     * Save status in preferences
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The field is updated first, so broadcasts read the new value even if the preference
        // write is skipped.
        status = newStatus;
        saveStatusPref(PREF_KEY_STATUS, status);
    }

    private void saveStatusPref(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so readStatus callers see the
                // new status as soon as this returns.
                editor.commit();
            }
        }
    }
}
