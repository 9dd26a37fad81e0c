/*
 * Processes load, expand, save and cancel requests for a single playlist on the IntentService
 * worker thread, one intent at a time, and reports each result as a local broadcast. Every status
 * change goes through setStatus, which also writes the status to private SharedPreferences, so
 * other components can query progress through readStatus and the is... helpers without binding to
 * the service. A static field holds the current playlist across requests: LOAD sets it, EXPAND
 * reads it and replaces it with the expanded result, and SAVE writes it to a file. CANCEL is acted
 * on in onStartCommand on the main thread, where it sets volatile flags and cancels the current
 * loader or expander; the worker checks these between steps.
 */
package com.mivorio.dev180329.app893586;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio467684_PlaylistManager extends IntentService {
    /**
     * onHandleIntent dispatches on these action strings; CANCEL is also intercepted earlier, in
     * onStartCommand.
     */
    static final String ACTION_LOAD = "com.mivorio.dev180329.app893586.Audio467684.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev180329.app893586.Audio467684.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev180329.app893586.Audio467684.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev180329.app893586.Audio467684.PlaylistManager.action.CANCEL";
    static final String EXTRA_FILENAME = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev180329.app893586.Audio467684.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev180329.app893586.Audio467684.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev180329.app893586.Audio467684.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev180329.app893586.Audio467684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = "com.mivorio.dev180329.app893586.Audio467684.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_STATUS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PREFERENCES_NAME = "com.mivorio.dev180329.app893586.Audio467684.PlaylistManager";
    /**
     * Static, so a loaded playlist outlives one service instance and stays available to later
     * EXPAND and SAVE requests while the process lives.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status set; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    
    public Audio467684_PlaylistManager() {
        super("Audio467684_PlaylistManager");
        // Set directly, so this initial UNKNOWN is not persisted; readStatus shows the previous
        // value until the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Sets max age to 0, which loadPlaylist treats as no age limit, so a stored playlist of any
     * age is read.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio467684_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when the loader is cancelled or failed, the file is stale, missing or
     * unreadable. The cancelled and failed cases set no status, so the LOADING status set by the
     * caller stays in place.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        PlaylistStatus newStatus;
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // Captured before opening, so the age is measured from when this request began.
                long now = System.currentTimeMillis();
                loader.open(this, fileName);
                if (loader.isCancelled() || loader.isFailed())
                    return playlist;
                // A stored playlist older than the allowed age is not used
                long ageMillis = now - loader.timestamp;
                // A maxAgeMillis of 0 or less skips the check. Example: with 86,400,000 ms and a
                // timestamp 90,000,000 ms old, ageMillis exceeds the limit and the result is
                // STALE; a timestamp in the future gives a negative age and is also STALE.
                if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent stores the playlist and
                // sends its broadcast.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only after one of the exceptions, because the success path returns inside
            // the try.
            setStatus(newStatus);
        }
        return playlist;
    }
    
    /**
     * Reads the persisted value, so it works from any context even when the service is not
     * running; valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    public static String getKeyPrefix() {
        return "com.mivorio.dev180329.app893586.Audio467684.PlaylistManager.";
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty file name ends in ERROR_SAVING and an error broadcast
     * carrying no playlist id.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);            
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Wraps the playlist in a fresh loader to use its save; this replaces the loader field, so
        // a later cancel in onStartCommand targets this save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);            
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }        
    }
    
    /**
     * Keeps the field and the stored preference in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", status);
    }
    
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(Audio467684_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio467684_PlaylistManager.EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }
    
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns and readStatus callers see it at once.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio467684_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status so receivers can tell which phase failed, such as
        // ERROR_SAVING or CANCELLED_EXPANDING.
        intent.putExtra(Audio467684_PlaylistManager.EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(Audio467684_PlaylistManager.EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(Audio467684_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);        
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * These helpers read the persisted status, so a value left by a process that stopped mid-task
     * remains until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this, so none may run before onCreate.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a write in progress can finish
        // when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        int saveAfterExpanding;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default, 24*60*60*1000 = 86,400,000 ms, applies only when the extra
                // is absent; createLoadIntent always supplies 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked after loading and reported as CANCELLED_LOADING, even
                // when a playlist was read.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // The status sent here tells receivers why nothing was loaded: STALE, NOT_FOUND,
                // ERROR_LOADING, or still LOADING after a cancelled or failed open.
                if (playlist == null) {
                    Intent bIntent = new Intent();
                    bIntent.setAction(Audio467684_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bIntent.putExtra(Audio467684_PlaylistManager.EXTRA_STATUS, status.name());
                    bIntent.putExtra(Audio467684_PlaylistManager.EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(bIntent);
                } else {
                    if (playlist != null) {
                        Intent bIntent = new Intent();
                        bIntent.setAction(Audio467684_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so receivers calling
                        // getLoadedPlaylist see the new playlist.
                        setLoadedPlaylist(playlist);
                        bIntent.putExtra(Audio467684_PlaylistManager.EXTRA_FILENAME, fileName);
                        bIntent.putExtra(Audio467684_PlaylistManager.EXTRA_PLAYLIST_ID, 
                                playlist.id);
                        broadcaster.sendBroadcast(bIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist;
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works only on a playlist already loaded in this process; otherwise it
                // reports ERROR_EXPANDING with no id.
                playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a file name other than ""; a null name passes
                // this test, and savePlaylist then reports ERROR_SAVING.
                saveAfterExpanding = (!("".equals(fileName))  &&  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? 1 : 0;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the source id and title; author, image URL and
                        // category are then copied over.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.category = playlist.category;
                            // The four resource arrays are passed as parallel lists: files,
                            // titles, descriptions and track types.
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion overrides any result that was built.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist, and is notified before the stored
                    // playlist is replaced.
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent bIntent = new Intent();
                        bIntent.setAction(Audio467684_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers read the expanded playlist.
                        setLoadedPlaylist(expandedPlaylist);
                        bIntent.putExtra(Audio467684_PlaylistManager.EXTRA_PLAYLIST_ID, 
                                expandedPlaylist.id);
                        broadcaster.sendBroadcast(bIntent);
                        // Saving runs on the same worker thread, so the status moves from EXPANDED
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding == 1)
                            savePlaylist(expandedPlaylist, fileName);
                    }
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds, which is the expanded playlist if EXPAND
                // ran last.
                savePlaylist(loadedPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread so a cancel reaches a loader or expander that is
            // busy on the worker; queued, it would wait behind the running intent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels an expander that is still
                // pending or running.
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
