/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as an in-process local broadcast. onHandleIntent dispatches on the
 * action: a load reads a file through a Playlist.PlaylistLoader and may reject it as stale, an
 * expand builds a fuller playlist from four string-array resources with a
 * Playlist.PlaylistExpander, and a save writes the current playlist back through a loader. A
 * loaded or expanded playlist is kept in a static field that other components read through the
 * static getter. Every status change is also written to private SharedPreferences, so other
 * components can query it synchronously through the static helpers. Cancel requests are acted on
 * in onStartCommand, before the worker queue reaches them.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio467020_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names start with this prefix, while extras use the shorter EXTRA_PFX,
     * so the two sets of keys stay distinct.
     */
    private static final String ACTION_PFX = "com.mivorio.dev180329.app893586.Audio467020" + ".PlaylistManager.";
    private static final String EXTRA_PFX = "com.mivorio.dev180329.app893586" + ".PlaylistManager.";

    static final String ACTION_LOAD = ACTION_PFX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PFX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PFX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PFX + "action.CANCEL";
    static final String EXTRA_MAX_AGE = EXTRA_PFX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILENAME = EXTRA_PFX + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PFX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PFX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PFX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PFX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Read only by the expand action: when true, the expanded playlist is also saved under
     * EXTRA_FILENAME.
     */
    private static final String EXTRA_SAVE_TO_FILENAME = EXTRA_PFX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PFX + "extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PFX + "extra.STATUS";

    /**
     * Result broadcasts go through LocalBroadcastManager, so only receivers in this process,
     * registered for these actions with the default category, get them.
     */
    private static final String BROADCAST_PFX = ACTION_PFX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PFX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PFX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PFX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PFX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = BROADCAST_PFX + "ERROR";

    // Holds the currently loaded playlist so other components can access it
    private static Playlist loadedPlaylist = null;

    /**
     * Name of the private preferences file holding the last status under the key "STATUS";
     * readStatus and persistStatus must use the same name and key.
     */
    private static final String PLAYLIST_MGR_PREFS = "com.mivorio.dev180329.app893586.Audio467020" + ".PlaylistManager";

    /**
     * Set in onCreate, before any intent is handled, and used by every broadcast method.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread and read from the main thread in onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel request and checked on the worker thread while a load or
     * expand runs.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader for the current load or save, so onStartCommand and onDestroy can mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio467020_PlaylistManager() {
        super("Audio467020_PlaylistManager");
    }

    /**
     * Utility method to create an intent suitable for starting this Service to perform the load action
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        // The explicit component makes the intent start this service, whatever the action string
        // is.
        Intent result = new Intent(ACTION_LOAD, null, context, Audio467020_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded this way
        // is read however old it is.
        result.putExtra(EXTRA_MAX_AGE, 0L);
        return result;
    }

    /*
     *
     * Static Methods for accessing SharedPreferences
     *
     */

    static PlaylistStatus readStatus(final ContextWrapper requestor) {
        // UNKNOWN is returned when no status has been written yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = requestor.getSharedPreferences(PLAYLIST_MGR_PREFS, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            // The stored string is an enum name written by persistStatus, so valueOf turns it back
            // into the same constant.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }


    public static String getActionPrefix() {
        return ACTION_PFX;
    }

    /*
     *
     * Service Methods
     *
     */

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here because onHandleIntent broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader object is also used for saving, so it is only marked cancelled while the
        // status is not SAVING, which lets a save in progress finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // We can interrupt loading but not saving
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel(); // We can interrupt expanding
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            String fileName;
            if (ACTION_LOAD.equals(action)) {
                // Setting LOADING first lets isLoadingOrExpanding report true to other components
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the intent has no max-age extra, 86400000 ms, which is one day, is used;
                // createLoadIntent always supplies 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                // A null or empty file name sets ERROR_LOADING and sends an error broadcast
                // without trying to open anything.
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    // loadPlaylist returns null when the file is stale, missing, unreadable,
                    // failed or cancelled, and sets the matching status.
                    playlist = loadPlaylist(fileName, maxAge);
                    // A cancel may arrive while loadPlaylist runs; the cancelled flag or a
                    // cancelled loader or expander turns the outcome into CANCELLED_LOADING, even
                    // when a playlist was read.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else {
                        if (playlist != null) {
                            sendPlaylistLoadedMessage(fileName, playlist);
                        }
                        else {
                            // The not-loaded broadcast carries the status set by loadPlaylist,
                            // such as STALE or NOT_FOUND, so receivers can tell why nothing was
                            // loaded.
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcastIntent.putExtra(EXTRA_STATUS, status.name());
                            bcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist kept by an earlier load or expand; if none is
                // kept, the outer else reports ERROR_EXPANDING with no ids.
                playlist = loadedPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = (playlist.id);
                    // Each resource id defaults to 0 when the extra is missing and is passed to
                    // getStringArray unchanged.
                    int tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs both the flag and a file name other than the empty string;
                    // savePlaylist also rejects a null name.
                    boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_TO_FILENAME, false);
                    Playlist expandedPlaylist = null;

                    // A cancel received before expansion starts skips the resource work and
                    // reports CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field, not a local, so onStartCommand or onDestroy can
                            // cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] tracks = res.getStringArray(tracksResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                // The expander copies the metadata from the kept playlist and
                                // combines the four parallel arrays into tracks; build produces
                                // the new playlist.
                                expandedPlaylist = expander.expand(tracks, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand is checked first, so a cancelled run is reported as
                    // cancelled even when build returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the kept one before the broadcast is
                            // sent, so receivers calling getLoadedPlaylist see the new version.
                            loadedPlaylist = expandedPlaylist;
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                        // The save runs after the expanded broadcast on the same worker thread, so
                        // it ends the status at SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, fileName);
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
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is kept at the time this intent is handled; savePlaylist
                // reports ERROR_SAVING when there is none.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Opens the file to read its timestamp before deciding whether to read the body, so a stale
     * file is never fully read.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the age is measured from when the request
                // started.
                long currentTime = System.currentTimeMillis();
                loader.open(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = currentTime - loader.timestamp;
                    // With maxAge 86400000 and a file stamped two days ago, age is 172800000,
                    // above maxAge, so STALE is set and null returned; a negative age, a timestamp
                    // in the future, counts as stale too, and a maxAge of 0 or less skips the
                    // check.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    else {
                        // FRESH is set only after read returns without throwing, and AudioService
                        // is told about the new playlist.
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                // This catch comes before IOException, so a missing file gets NOT_FOUND rather
                // than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Sends SAVED on success; every other path ends in ERROR_SAVING and an error broadcast with
     * the file name.
     */
    private void savePlaylist(Playlist playlist, final String fileName) {
        boolean saved = false;
        // A null playlist or a null or empty file name skips the save and falls through to the
        // error path.
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later cancel or onDestroy sees this save loader, and
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    broadcastPlaylistSaved(fileName);
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        // Also reached when save throws IOException, since saved is only set after save returns.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Returns null until a load or expand has completed, or after setLoadedPlaylist(null).
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * without a reference to the service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper onCallingContext) {
        PlaylistStatus currentStatus = readStatus(onCallingContext);
        return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper onCallingContext) {
        PlaylistStatus currentStatus = readStatus(onCallingContext);
        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper onCallingContext) {
        return readStatus(onCallingContext) == PlaylistStatus.EXPANDING;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel can
        // reach the loader or expander while the worker thread is still busy with an earlier
        // intent.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service, and onDestroy then cancels any pending or running work
            // again.
            stopSelf();
        }
        // The cancel intent is still queued here and reaches onHandleIntent, where it does
        // nothing.
        int result = super.onStartCommand(intent, flags, startId);

        return result;
    }

    /**
     * status is only assigned here, so the field and the stored preference always change together.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        persistStatus("STATUS", status); // We do this so other components can always [synchronously] know the current status
    }

    private void persistStatus(String key, PlaylistStatus status) {
        // Write status to persistent storage so other components can access it
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MGR_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor pEditor = prefs.edit();
            if (pEditor != null) {
                pEditor.putString(key, status.name());
                // commit writes synchronously, so by the time this returns readStatus in any
                // component sees the new value.
                pEditor.commit();
            }
        }
    }

    /**
     * The playlist becomes the kept one before the broadcast, so receivers can fetch it with
     * getLoadedPlaylist right away.
     */
    private void sendPlaylistLoadedMessage(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent bcastIntent = new Intent();
            bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            bcastIntent.putExtra(EXTRA_FILENAME, fileName);
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(bcastIntent);
        }
    }

    private void broadcastPlaylistSaved(final String playlistFilename) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    /**
     * The broadcast carries the current status, so receivers can tell error and cancel cases
     * apart; the file name and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bcastIntent);
    }
}
