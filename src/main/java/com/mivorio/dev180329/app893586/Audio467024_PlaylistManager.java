/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and handles cancel requests as soon as they arrive on the main thread. Each step records a
 * PlaylistStatus in a field and in SharedPreferences, so other components can query progress
 * through the static readStatus helpers without a service instance. Results go out as local
 * broadcasts carrying the filename, playlist id or failing status. The static currentPlaylist
 * connects the steps: a successful load or expand stores its result there, and expand and save
 * take their input from it. Cancellation sets the cancelled flag and cancels the current loader or
 * expander, which the worker checks after each step.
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
 * Works with Playlist.PlaylistLoader for file storage, Playlist.PlaylistExpander for building
 * items from resources, and AudioService for load and expand notifications.
 */
public class Audio467024_PlaylistManager extends IntentService
{

    // ACTIONS
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev180329.app893586.Audio467024.PlaylistManager.action.LOAD";
    /**
     * Each action string is compared with Intent.getAction() in onHandleIntent; in this class only
     * createLoadIntent builds an intent, and it uses the load action.
     */
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev180329.app893586.Audio467024.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev180329.app893586.Audio467024.PlaylistManager.action.SAVE";
    /**
     * Checked in onStartCommand before the intent is queued; when it later reaches onHandleIntent
     * it does nothing there.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev180329.app893586.Audio467024.PlaylistManager.action.CANCEL";

    // ERROR STATUS BROADCAST INTENT
    private static final String PUBLIC_STATUS_BROADCAST_BASE = "com.mivorio.dev180329.app893586.Audio467024.PlaylistManager.broadcast";
    /**
     * Error broadcasts carry the status name under ERROR_STATUS_EXTRA, plus the filename or
     * playlist id when the caller knows them.
     */
    private static final String ERROR_PUBLIC_STATUS_BROADCAST = PUBLIC_STATUS_BROADCAST_BASE + ".ERROR";

    // LOADING STATUS BROADCAST INTENTS
    private static final String LOADED_PUBLIC_STATUS_BROADCAST = PUBLIC_STATUS_BROADCAST_BASE + ".PLAYLIST_LOADED";
    /**
     * Sent when loading returns no playlist and was not cancelled; it also carries the status
     * name, for example STALE or NOT_FOUND.
     */
    private static final String NOT_LOADED_PUBLIC_STATUS_BROADCAST = PUBLIC_STATUS_BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";

    // SAVING STATUS BROADCAST INTENT
    private static final String SAVED_PUBLIC_STATUS_BROADCAST = PUBLIC_STATUS_BROADCAST_BASE + ".PLAYLIST_SAVED";

    // EXPANDING STATUS BROADCAST INTENT
    private static final String EXPANDED_PUBLIC_STATUS_BROADCAST = PUBLIC_STATUS_BROADCAST_BASE + ".PLAYLIST_EXPANDED";

    // STATUS BROADCAST EXTRAS
    private static final String ERROR_STATUS_EXTRA = "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS";
    /**
     * Extra keys use a shorter prefix than the action and broadcast names, so receivers must use
     * these constants as written rather than build keys from getPrefix().
     */
    private static final String FILENAME_EXTRA = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";

    private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID";

    // REQUEST EXTRAS
    private static final String MAX_AGE_EXTRA = "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 86400000 ms is 24 hours; it applies only when a load intent has no MAX_AGE_EXTRA, since
     * createLoadIntent always sets 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE = 86400000L;
    /**
     * These resource id extras name string arrays; a missing extra reads as 0.
     */
    private static final String FILES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The expanded playlist is saved only when this is true and the filename extra is not the
     * empty string.
     */
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // STORING PLAYLIST STATUS IN SharedPreferences
    private static final String SHARED_PREFERENCES_FILENAME = "com.mivorio.dev180329.app893586.Audio467024.PlaylistManager";
    private static final String STATUS_PREFERENCES_KEY  = "STATUS";

    // STATUS OF PLAYLIST MANAGER
    private volatile PlaylistStatus status              = PlaylistStatus.UNKNOWN;
    /**
     * Marked volatile because onStartCommand sets it on the main thread while onHandleIntent reads
     * it on the worker thread.
     */
    private volatile boolean        cancelled;

    // PLAYLIST STORE AND UTILITIES
    private static Playlist			currentPlaylist  	= null;
    /**
     * The loader is replaced on every load and save, and onDestroy and onStartCommand cancel it
     * from the main thread through this field.
     */
    private volatile Playlist.PlaylistLoader playlistStore   	= null;
    private volatile Playlist.PlaylistExpander   expander		= null;

    // LOCAL BROADCASTS
    private LocalBroadcastManager broadcastManager;

    public Audio467024_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio467024_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age, since the age check
     * runs only for positive values.
     */
    static Intent createLoadIntent(Context context, String playlist_filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio467024_PlaylistManager.class);
        loadIntent.putExtra(Audio467024_PlaylistManager.FILENAME_EXTRA, playlist_filename);
        loadIntent.putExtra(Audio467024_PlaylistManager.MAX_AGE_EXTRA, 0L);
        return loadIntent;
    }

    /**
     * Returns null whenever no usable playlist results. It sets STALE, NOT_FOUND or ERROR_LOADING
     * for those cases, but leaves the status at LOADING when the loader reports cancelled or
     * failed right after open.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) return playlist;

        try {
            // Load the saved playlist data
            long now = System.currentTimeMillis();
            playlistStore.open(this, playlistFilename);
            if (playlistStore.isCancelled() || playlistStore.isFailed())
                return playlist;

            // Example: now 1000000 and timestamp 400000 give age 600000. With a max age of 500000
            // this is STALE, and a negative age from a timestamp in the future is treated as stale
            // as well.
            long age = now - playlistStore.timestamp;

            // If a maximum age has been specified and the loaded playlist is too old then return without it
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                this.setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // Recreate the expanded playlist from the stored metadata
            playlist = playlistStore.read(this);

            this.setStatus(PlaylistStatus.FRESH);
            // AudioService hears about the playlist here, before onHandleIntent stores it in
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
        }

        catch (FileNotFoundException fnfe) {
            // This catch must come before the IOException one because FileNotFoundException is a
            // subclass, and a missing file should report NOT_FOUND rather than ERROR_LOADING.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }

        catch (IOException ioe) {
            ioe.printStackTrace();

            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREFERENCES_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCES_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix()
    {
        // Both the action names and the broadcast names begin with this string; the extra keys do
        // not.
        return "com.mivorio.dev180329.app893586.Audio467024.PlaylistManager.";
    }

    /**
     * The field is static, so the value set here is what later expand and save requests use as
     * their source.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the store and ends in ERROR_SAVING with an
     * error broadcast. On success, the early return skips that error path.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) return;

            try {
                playlistStore.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Updates the field that broadcasts read and the persisted copy that readStatus reads, always
     * in that order.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        this.writeStatus(STATUS_PREFERENCES_KEY, status);
    }

    private void broadcastSaved(String playlist_filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(SAVED_PUBLIC_STATUS_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME_EXTRA, playlist_filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit() blocks until the preference is written, so a readStatus call made right after
     * setStatus returns sees the new value; the block happens on the worker thread.
     */
    private void writeStatus(String statusType, PlaylistStatus status)
    {
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor statusEditor = prefs.edit();
        if (statusEditor == null) return;

        statusEditor.putString(statusType, status.name());
        statusEditor.commit();
    }

    /**
     * The status extra comes from the current field, so callers set the failing status before
     * calling this.
     */
    private void broadcastError(String playlist_filename, String playlist_id)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_PUBLIC_STATUS_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(ERROR_STATUS_EXTRA, status.name());
        if (playlist_filename != null) broadcast.putExtra(FILENAME_EXTRA, playlist_filename);
        if (playlist_id != null) broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist_id);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Uses the persisted value, so an EXPANDING status written by the worker is visible here from
     * other components.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)	return true;
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)	return true;
        return false;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper uses this manager, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Abort/cancel any in-progress phases that should now be stopped
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            // A loader is left running while status is SAVING, so a save in progress can finish
            // writing its file.
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled whatever the status, so an expansion stops once the service is
        // destroyed.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                this.setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(Audio467024_PlaylistManager.FILENAME_EXTRA);
                // A missing MAX_AGE_EXTRA falls back to the 24-hour default.
                final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, Audio467024_PlaylistManager.DEFAULT_MAX_PLAYLIST_AGE);
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAge);
                    // Any of three signals counts as a cancel: the service flag, the loader's own
                    // state, or the expander's state.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(playlistFilename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(LOADED_PUBLIC_STATUS_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast goes out, so a receiver
                            // that calls getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(Audio467024_PlaylistManager.FILENAME_EXTRA, playlistFilename);
                            broadcast.putExtra(Audio467024_PlaylistManager.PLAYLIST_ID_EXTRA, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(NOT_LOADED_PUBLIC_STATUS_BROADCAST);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, for example STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING if the loader failed.
                        broadcast.putExtra(ERROR_STATUS_EXTRA, status.name());
                        broadcast.putExtra(Audio467024_PlaylistManager.FILENAME_EXTRA, playlistFilename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    // Reached when the filename extra is missing or empty; the error broadcast
                    // then has no filename extra in the null case.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(playlistFilename, null);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);

                // The source playlist is read once from the static field, and every later step
                // uses this local copy.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;			// Used for the error broadcasts

                    // Get resource ID's to the string arrays with the playlist item properties specified in the XML resources
                    int filesResId =
                            intent.getIntExtra(Audio467024_PlaylistManager.FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(Audio467024_PlaylistManager.TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(Audio467024_PlaylistManager.DESCRIPTIONS_RES_ID, 0);
                    // Each missing id extra defaults to 0.
                    int trackTypesResId =
                            intent.getIntExtra(Audio467024_PlaylistManager.TRACK_TYPES_RES_ID, 0);

                    // Get the filename to save the expanded playlist to, if specified
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // Example: with no filename extra, filename is null and "".equals(null) is
                    // false, so the boolean extra alone decides. savePlaylist then rejects the
                    // null filename with ERROR_SAVING.
                    boolean saveFile =
                            !("".equals(filename))
                                    &&
                                    intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    // Recreate the expanded playlist from the string arrays in the XML resources
                    Playlist expandedPlaylist = null;

                    // The cancelled flag is checked once before any resource work starts.
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourcePlaylist.id);
                    }
                    else if (sourcePlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // Create all the items in the new playlist from the string arrays in the resources
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] files  			= res.getStringArray(filesResId);
                                String[] titles 			= res.getStringArray(titlesResId);
                                String[] descriptions		= res.getStringArray(descriptionsResId);
                                String[] trackTypes 	    = res.getStringArray(trackTypesResId);

                                // Author, image and category come from the source playlist; id and
                                // title were passed to the constructor.
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.author  		    = sourcePlaylist.author;
                                playlistExpander.imageUrl 				= sourcePlaylist.imageUrl;
                                playlistExpander.category				= sourcePlaylist.category;
                                // The four arrays go to expand in this order: files, titles,
                                // descriptions, then track types.
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives during expand is detected through the expander and
                    // returns before the success path runs.
                    if (expander != null && expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the source playlist, which currentPlaylist still
                        // holds at this point.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(EXPANDED_PUBLIC_STATUS_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source in currentPlaylist before
                            // the broadcast, so later save requests write the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(Audio467024_PlaylistManager.PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving runs after the expanded broadcast, so the final status becomes
                        // SAVED or ERROR_SAVING rather than EXPANDED.
                        if(saveFile) this.savePlaylist(expandedPlaylist, filename);
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(Audio467024_PlaylistManager.FILENAME_EXTRA);
                // Saves whatever the last load or expand left in currentPlaylist; if it is null,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
                return;
            }
            else if (Audio467024_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread for each start request before the intent is queued. This lets a
     * cancel take effect while onHandleIntent is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio467024_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // If cancelling then stop any loading or expanding that is in progress
                // so the cancellation takes effect as soon as possible rather than
                // waiting for the current Intent to be processed by onHandleIntent()
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which cancels the loader and expander again unless
                // a save is in progress.
                stopSelf();
            }
        }

        // The base class queues the intent for onHandleIntent, including a cancel intent, which
        // does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
