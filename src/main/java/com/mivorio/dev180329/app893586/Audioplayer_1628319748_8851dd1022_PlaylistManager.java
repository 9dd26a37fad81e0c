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
 * IntentService that handles LOAD, EXPAND and SAVE intents one at a time on a worker thread.
 * Status is kept in a field and also persisted to shared preferences, so other components can
 * query it through readStatus. currentPlaylist is static, so it outlives each service instance.
 */
public class Audioplayer_1628319748_8851dd1022_PlaylistManager extends IntentService {
    // actions handled by this service
    public static final String ACTION_LOAD = "com.mivorio.dev180329.app893586.Audioplayer_1628319748_8851dd1022.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev180329.app893586.Audioplayer_1628319748_8851dd1022.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev180329.app893586.Audioplayer_1628319748_8851dd1022.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev180329.app893586.Audioplayer_1628319748_8851dd1022.PlaylistManager.action.CANCEL";

    // extras used by the service
    public static final String EXTRA_NAME_PREFIX = "com.mivorio.dev180329.app893586.";
    public static final String EXTRA_FILENAME = EXTRA_NAME_PREFIX + "PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_NAME_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_NAME_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NAME_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NAME_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAME_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_NAME_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_NAME_PREFIX + "PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_NAME_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";

    // broadcasts sent by the service to signal end of loading, expanding, saving or an error
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev180329.app893586.Audioplayer_1628319748_8851dd1022.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev180329.app893586.Audioplayer_1628319748_8851dd1022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev180329.app893586.Audioplayer_1628319748_8851dd1022.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev180329.app893586.Audioplayer_1628319748_8851dd1022.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev180329.app893586.Audioplayer_1628319748_8851dd1022.PlaylistManager.broadcast.ERROR";

    // the current playlist loaded, expanded or being saved
    private static Playlist currentPlaylist = null;

    // flag to cancel the service loading or expanding process
    private volatile boolean cancelled;

    // the current playlist loader and expander
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // the current status of this service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // broadcast manager for sending local broadcasts
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1628319748_8851dd1022_PlaylistManager() {
        super("Audioplayer_1628319748_8851dd1022_PlaylistManager");
    }

    // the prefix of the names used by this class
    public static String getPrefix() {
        return "com.mivorio.dev180329.app893586.Audioplayer_1628319748_8851dd1022.PlaylistManager.";
    }

    // read the current status from shared preferences
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pl_prefs = getPrefs(contextWrapper);
        if (pl_prefs != null) {
            // If no status has been written yet, the result stays UNKNOWN.
            if (pl_prefs.contains("STATUS")) {
                String name = pl_prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // The stored string must be a PlaylistStatus constant name. valueOf throws
                // IllegalArgumentException for any other value.
                result = PlaylistStatus.valueOf(name);
            }
        }
        return result;
    }

    // get the playlist manager SharedPreferences
    private static SharedPreferences getPrefs(ContextWrapper contextWrapper) {
        return contextWrapper.getSharedPreferences("com.mivorio.dev180329.app893586.Audioplayer_1628319748_8851dd1022.PlaylistManager", Context.MODE_PRIVATE);
    }

    // get the current playlist that was loaded, expanded or being saved
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Make the specified playlist the current playlist.
     *
     * @param playlist the playlist to make current.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // create an intent to load a playlist in the service
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1628319748_8851dd1022_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the stale check in loadPlaylist, which tests maxAgeMillis > 0.
        // Any saved playlist loads regardless of age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    // the current status of the service has the EXPANDING indicator set
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    // the current status of the service has the LOADING indicator set
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and also as saving in isSaving, because an expand can
        // end with a save.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    // the current status of the service has the SAVING indicator set
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // get broadcast manager for sending local broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel any current load unless a save is in progress
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // cancel any current expansion if exiting while an expansion is in progress
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    // handle cancellation of a playlist loading or expanding
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued. That lets CANCEL reach a
        // loader or expander while onHandleIntent is busy on the worker thread; the volatile
        // fields make the change visible there.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // set the cancelled flag
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // stop this service
            stopSelf();
        }
        // The cancel intent is still queued and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // get and validate the playlist filename and max age for stale playlist check
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 1000*60*60*24 = 86,400,000 ms applies only when the extra is
                // absent. createLoadIntent always sets 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)(1000*60*60*24));  // 1 day is default

                // A missing filename sends an error without EXTRA_FILENAME; an empty one sends it
                // with "".
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // try loading the playlist
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // if cancelled, don't notify that the playlist loaded
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist == null) {
                    // playlist failed to load (or was stale) so broadcast that the playlist didn't load
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers can use this status to tell STALE from NOT_FOUND or ERROR_LOADING,
                    // as set inside loadPlaylist.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
                else if (playlist != null) {
                    // playlist was built so send the loaded broadcast
                    boolean notifyLoaded = (playlist != null);

                    if (notifyLoaded) {
                        // currentPlaylist is replaced before the broadcast is sent, so receivers
                        // calling getCurrentPlaylist see the new playlist.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // set playlist as the current playlist
                        currentPlaylist = playlist;

                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // get a reference to the current playlist and validate expanders and save filename
                Playlist existingPlaylist = currentPlaylist;
                // Expanding needs a playlist already made current by a load or an earlier expand.
                if (existingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = existingPlaylist.id;

                // All four array resource ids must be supplied. 0 is not a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables the save. A null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                                             intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // cancelled flag is set in onStartCommand when this service receives a cancel intent
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylist.id);
                }
                else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding, so onStartCommand and onDestroy
                        // can cancel it mid-expansion.
                        expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // copy the playlist properties to the expander before expanding
                            Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.title = existingPlaylist.title;
                            currentExpander.description = existingPlaylist.description;
                            currentExpander.author = existingPlaylist.author;
                            currentExpander.imageUrl = existingPlaylist.imageUrl;
                            // currentExpander holds the single instance read from the volatile
                            // field, so the property copies and expand act on the same object.
                            playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked before the null test, so a cancelled expansion reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING. Any partly built playlist is
                // not made current.
                if (expander != null && expander.isCancelled()) {
                    // cancelled expanding so return without processing buffered playlist yet
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist == null) {
                    // expansion failed so broadcast that the expanding failed
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is handed the pre-expansion playlist, before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(existingPlaylist);

                    // send broadcast only if playlist was built
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // set playlist as the current playlist
                        currentPlaylist = playlist;

                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // save the expanded playlist if required
                    if (saveAfterExpanding) {
                        // Status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING,
                        // after the expanded broadcast has gone out.
                        savePlaylist(playlist, filename);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent is handled. If it is null,
                // the result is ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    // load and build a playlist using the PlaylistLoader class
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // A new loader per load keeps the field pointing at the active one for cancellation.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before loading; the age is loadTime - loader.loadedAt. Example:
                // loadedAt 90,000,000 ms earlier with the default max of 86,400,000 gives STALE. A
                // negative age, meaning loadedAt is after loadTime, is also STALE.
                long loadTime = System.currentTimeMillis();
                loader.open(this, filename);
                // On cancel or loader error the playlist stays null and this method sets no
                // status.
                if (loader.isCancelled() || loader.isFailed()) {
                    // nothing to build if cancelled or the loader reported an error
                }
                else {
                    long millis = loadTime - loader.timestamp;
                    if ((maxAgeMillis > 0) && (millis < 0 || millis > maxAgeMillis)) {
                        // playlist is stale, signal this by setting status
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // playlist is loaded and not stale, so now build the playlist
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh, built playlist is passed to AudioService.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                // set flag indicating the playlist file was not found
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                // set flag indicating playlist file has loading problems
                 ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // save a playlist and broadcast appropriate success or failure
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails without touching the loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field. onDestroy relies on the SAVING status to leave this
            // loader alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                // if loader fails to be instantiated, return
            }
            else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    // save a playlist status
    private void setStatus(PlaylistStatus status) {
        // The field is updated first because broadcastError reads it for EXTRA_STATUS.
        this.status = status;
        writeStatus("STATUS", this.status);
    }

    // broadcast on LocalBroadcastManager the fact that a playlist was saved
    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    // broadcast on LocalBroadcastManager the fact that an error loading, expanding or saving a playlist occurred
    private void broadcastError(String filename, String playlistId) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_ERROR);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status at send time, so callers must call setStatus before broadcastError.
        savedIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            savedIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            savedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(savedIntent);
    }

    // write a value to the playlist manager SharedPreferences
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getPrefs(this);
        if (prefs != null) {
            SharedPreferences.Editor edits = prefs.edit();
            if (edits != null) {
                edits.putString(key, value.name());
                // commit writes synchronously, so the persisted status is current before any
                // following broadcast.
                edits.commit();
            }
        }
    }
}
