/*
 * Runs playlist load, save and expand jobs one at a time on an IntentService worker thread. It
 * reports progress as a status saved in SharedPreferences and reports results as local broadcasts.
 * onHandleIntent dispatches on the intent action. Load reads a file through
 * Playlist.PlaylistLoader and passes the result to AudioService. Expand builds a new playlist from
 * the static current playlist plus string-array resources, and save writes the current playlist.
 * broadcastLoaded and broadcastExpanded replace the shared static currentPlaylist, and expand and
 * save read it. Cancel requests reach onStartCommand on the main thread, which flags the volatile
 * fields that the worker checks after each job step.
 */
package com.mivorio.dev180329.app893586;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio467691_PlaylistManager extends IntentService {


    /**
     * Action strings begin with the prefix returned by getIntentPrefix, as do the broadcast
     * actions below.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev180329.app893586.Audio467691.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev180329.app893586.Audio467691.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev180329.app893586.Audio467691.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev180329.app893586.Audio467691.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a different prefix from the action strings, so getIntentPrefix does not cover
     * them.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RESOURCE_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change these
     * objects while the worker thread may be using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by a cancel request, this stays true for the life of this service instance, so
     * every later load or expand in the same instance reports cancellation.
     */
    private volatile boolean cancelled;

    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev180329.app893586.Audio467691.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREFS_FIELD_STATUS = "STATUS";

    private static final String BROADCAST_ERROR = "com.mivorio.dev180329.app893586.Audio467691.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev180329.app893586.Audio467691.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev180329.app893586.Audio467691.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev180329.app893586.Audio467691.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev180329.app893586.Audio467691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives a single service instance; expand and save read it, and
     * loaded or expanded results replace it.
     */
    private static Playlist currentPlaylist;

    public Audio467691_PlaylistManager() {
		// Used to name the worker thread, important only for debugging.
        super("Audio467691_PlaylistManager");
    }

    /**
     * A max age of 0L switches off the staleness check in loadPlaylist, so a file of any age is
     * read.
     */
    static Intent buildLoadIntent(Context context, String filename){
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio467691_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable or cancelled; in each case the
     * reason is left in status rather than thrown.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;

        try {
            // The time is taken before opening the file, so the time spent in open is not counted
            // in the file's age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (!loader.isCancelled() && !loader.isFailed()) {
                long age = now - loader.timestamp;
                // The check runs only for a positive limit. With the default of 86,400,000 ms, a
                // file saved two hours ago has an age of 7,200,000 and is read. A timestamp in the
                // future gives a negative age and counts as STALE.
                if (maxAgeMilliSeconds > 0 && (age < 0 || age > maxAgeMilliSeconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
				// Let the AudioService know about the playlist
				AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status that another component last persisted; a context with no stored value gets
     * UNKNOWN. Enum.valueOf throws IllegalArgumentException if the stored string matches no
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper contextWrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, contextWrapper.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREFS_FIELD_STATUS)) {
            String s = prefs.getString(PLAYLIST_MANAGER_PREFS_FIELD_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    // Prefix shared by this service's actions and broadcasts.
    public static String getIntentPrefix() {
        return "com.mivorio.dev180329.app893586.Audio467691.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * An empty or null filename or a null playlist fails at once with ERROR_SAVING and an error
     * broadcast, without creating a loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change is both kept in the field and persisted, so the static is* queries from
     * other components see the same value the broadcasts carry.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PLAYLIST_MANAGER_PREFS_FIELD_STATUS, status);
    }

    private void broadcastError(String filename, String playlistID){
        final String action = BROADCAST_ERROR;
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell which operation failed, since every failure uses the
        // same ERROR action.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    private void broadcastSaved(String filename){
        final String action = BROADCAST_PLAYLIST_SAVED;
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These checks depend only on the persisted status; a status written before the process died
     * stays in place until the next setStatus.
     */
    static boolean isExpanding(android.content.ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(android.content.ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return  status == PlaylistStatus.LOADING  || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return  status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING;
    }

    private void writeStatus(String key, PlaylistStatus status){
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously before returning, so a readStatus call made right
                // after setStatus sees the new value.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast method uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is running during a save is not marked cancelled, so the save can finish.
        // A load or expand still in progress is cancelled when the service is torn down.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())){
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is validated, so even an immediately
                // rejected request passes through that status.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra gets a one-day limit (24*60*60*1000 = 86,400,000
                // ms); buildLoadIntent always sets 0L instead.
                final long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 24*60*60*1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
                // Cancellation is checked before the result, so a playlist read just before a
                // cancel request is dropped rather than broadcast.
                if (cancelled || (loader !=null && loader.isCancelled()) || (expander !=null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null){
					broadcastLoaded(playlist, filename);
                }else {
                    // Covers stale, not-found and I/O failures. The persisted status name in the
                    // extra tells receivers which one happened.
                    final String status = BROADCAST_PLAYLIST_NOT_LOADED;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(status);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works from the static playlist set by a previous load or expand;
                // without one, the job fails at once.
                Playlist sourcePlaylist = currentPlaylist;
                String playlistID = null;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistID = sourcePlaylist.id;
                // All four resource IDs default to 0, and the four arrays are read unconditionally
                // below, so callers must supply real string-array IDs.
                final int filesResourceID = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                final int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                final int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                final int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                final String saveAs = intent.getStringExtra(EXTRA_FILENAME);
                // True only when the boolean extra is set and the filename is not the empty
                // string. A null filename passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(saveAs) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (sourcePlaylist != null){
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null) {
                            String[] customFiles = res.getStringArray(filesResourceID);
                            String[] customTitles = res.getStringArray(titlesResourceID);
                            String[] customDescriptions = res.getStringArray(descriptionsResourceID);
                            String[] trackTypes = res.getStringArray(trackTypesResourceID);
                            // The expander is given the source playlist's descriptive fields, so
                            // these carry over unchanged to the expanded playlist.
                            Playlist.PlaylistExpander builder = expander;
                            builder.description = sourcePlaylist.description;
                            builder.imageUrl = sourcePlaylist.imageUrl;
                            builder.author = sourcePlaylist.author;
                            builder.link = sourcePlaylist.link;
                            playlist = builder
								.expand(customFiles, customTitles, customDescriptions, trackTypes)
								.build();
                        }
                    }
                }
                // A cancel request that arrives during expand() takes priority over a built
                // result.
                if ((expander !=null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (playlist != null ){
                    setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the source playlist, while broadcastExpanded
					// makes the expanded playlist current.
					AudioService.onPlaylistExpanded(sourcePlaylist);
					if (playlist != null){
						broadcastExpanded(playlist);
					}
					// Saving runs after the expanded broadcast, so the final status is SAVED or
					// ERROR_SAVING rather than EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(playlist, saveAs);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if none has been loaded or expanded yet,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null ){
            String action = intent.getAction();
            // Handled here rather than in onHandleIntent because the worker runs one intent at a
            // time, and a queued cancel would only run after the job it should stop.
            if (ACTION_CANCEL.equals(action)){
                cancelled = true;
                if (loader != null){
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null){
                    expander.cancel();
                }
                // Calling stopSelf leads to onDestroy, which cancels again any loader or expander
                // still pending or running.
                stopSelf();
            }
        }
        // The super call still queues the intent, so a cancel intent also reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastLoaded(Playlist playlist, String filename){
        if (playlist == null)
            return;
        final String action = BROADCAST_PLAYLIST_LOADED;
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before the broadcast is sent, so receivers that call
		// getCurrentPlaylist get the new playlist.
		currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist){
        if (playlist == null)
            return;
        final String action = BROADCAST_PLAYLIST_EXPANDED;
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The expanded playlist replaces the source as current, so a following ACTION_SAVE or a
		// second expand works on the expanded result.
		currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

}
