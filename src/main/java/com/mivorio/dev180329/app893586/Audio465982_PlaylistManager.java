/*
 * An IntentService that loads a playlist from a file, expands the in-memory playlist from
 * string-array resources, and saves it back, reporting each outcome by local broadcast. Intents
 * are handled one at a time on the worker thread through onHandleIntent, while a cancel intent is
 * caught in onStartCommand on the main thread and flags the running loader or expander. The last
 * loaded or expanded playlist lives in a static field that all three actions share and that the
 * static accessors expose. Each setStatus call also writes the status to private
 * SharedPreferences, which the static readStatus helpers read so other components can query
 * progress.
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
 * This runs as an IntentService (on its own thread) to save/load/expand playlists.
 */
public class Audio465982_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread; broadcastError and broadcastPlaylistNotLoaded
     * send its name as EXTRA_STATUS, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
	/**
     * Successfully loaded playlist. It is static so that it can be accessed across different
     * intents, even after the service has been stopped.
     */
    private static Playlist loadedPlaylist;
    /**
     * Holds the latest loader, created either for reading in loadPlaylist or for writing in
     * savePlaylist; it is assigned before open or save so a main-thread cancel can reach it.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by the cancel action; onHandleIntent checks it after loading and before expanding.
     */
    private volatile boolean cancelled;


    
    public Audio465982_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Audio465982_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		
    		if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age defaults to 24*60*60*1000 = 86,400,000 ms;
                // buildLoadIntent puts 0L instead, which turns the age check off.
                final long maxAcceptableAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
    			// A null or empty filename fails at once with ERROR_LOADING; a null name is left
    			// out of the error broadcast, but an empty one is sent.
    			if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
    			} else {
    			    Playlist loaded = loadPlaylist(filename, maxAcceptableAgeMillisecs);
                    // Cancellation is checked only after loadPlaylist returns, so a playlist read
                    // just before a cancel is not broadcast, even though loadPlaylist may already
                    // have set FRESH and notified AudioService.
                    if (cancelled ||
                            (fileTask != null && fileTask.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result covers stale, not found, I/O error and loader failure;
                        // status already holds the reason, and it goes out as EXTRA_STATUS.
                        if (loaded != null) {
                            broadcastPlaylistLoaded(filename, loaded);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
    			}
    		} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reading the static field once keeps the same playlist for the whole expansion
                // even if setLoadedPlaylist replaces it meanwhile.
                Playlist copyOfLoadedPlaylist = loadedPlaylist;
                if (copyOfLoadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String errorPlaylistId = copyOfLoadedPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filenameToUse = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when EXTRA_SAVE_AFTER_EXPANDING is true and the filename is not
                    // empty; a null filename passes this test, but savePlaylist then rejects it
                    // with ERROR_SAVING.
                    final boolean shouldSaveAfterExpanding = !"".equals(filenameToUse)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, errorPlaylistId);
                        expandedPlaylist = null;
                    } else {
                        expandedPlaylist = expandPlaylist(copyOfLoadedPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    // The expander's own flag is checked after expand returns, because a cancel
                    // from the main thread can arrive while expansion is running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, errorPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, not
                        // expandedPlaylist.
                        AudioService.onPlaylistExpanded(copyOfLoadedPlaylist);
                        // This also replaces the static loadedPlaylist with the expanded one, so
                        // the save below and any later SAVE action write the expanded version.
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (shouldSaveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filenameToUse);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, errorPlaylistId);
                    }
                }
    		} else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Saves whatever the static field holds; a null playlist or a null or empty
    			// filename ends in ERROR_SAVING.
    			savePlaylist(loadedPlaylist, filename);
    		} else if (ACTION_CANCEL.equals(action)) {
                // CANCEL is handled in onStartCommand
    		}
    	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because intents passed on to
            // onHandleIntent are queued behind the task that is still running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileTask != null) {
                    // The loader is stopped by setting its state directly, while the expander is
                    // stopped through cancel().
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The superclass queues every intent for the worker thread, cancel included, which
        // onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so they depend on onCreate having run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left untouched so the write can finish; an expander that is
        // pending or running is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (fileTask != null &&
                    (fileTask.isPending() ||
                     fileTask.isRunning())) {
                // Cancel any load task still in flight
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null &&
                (expander.isPending() ||
                expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private Playlist expandPlaylist(Playlist playlistToExpand, int filesResId, int titlesResId,
                                    int descriptionsResId, int trackTypesResId) {
        Playlist expandedPlaylist = null;
        Playlist copyOfPlaylistToExpand = playlistToExpand;
        if (copyOfPlaylistToExpand != null) {
            Resources resources = getResources();
            if (resources != null) {
                // The expander starts from the source id and title; description, author and image
                // URL are copied next so the expanded playlist keeps them.
                expander = new Playlist.PlaylistExpander(
                    copyOfPlaylistToExpand.id, copyOfPlaylistToExpand.title);
                if (expander != null) {
                    // The four arrays are read by resource id and passed together to expand.
                    String[] fileUrls = resources.getStringArray(filesResId);
                    String[] fileTitles = resources.getStringArray(titlesResId);
                    String[] fileDescriptions = resources.getStringArray(descriptionsResId);
                    String[] fileTypes = resources.getStringArray(trackTypesResId);
                    expander.description = copyOfPlaylistToExpand.description;
                    expander.author = copyOfPlaylistToExpand.author;
                    expander.imageUrl = copyOfPlaylistToExpand.imageUrl;

                    // build() turns the result of expand into the new Playlist returned to
                    // onHandleIntent.
                    expandedPlaylist = expander.expand(fileUrls, fileTitles,
                        fileDescriptions, fileTypes)
                                 .build();
                }
            }
        }
        return expandedPlaylist;
    }

    private Playlist loadPlaylist(final String filename, final long maxAcceptableAgeMillisecs) {
        Playlist loadedPlaylist = null;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask == null) {
            return loadedPlaylist;
        }
        PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
        try {
            // The start time is taken before open so age is measured from when loading began, not
            // from when the file finished opening.
            final long startTimeMillisecs = System.currentTimeMillis();
            fileTask.open(this, filename);
            // On cancel or failure, status stays LOADING; onHandleIntent's cancellation check or
            // the not-loaded broadcast reports it.
            if (fileTask.isCancelled() || fileTask.isFailed()) {
                // cancelled or error loading (and no need to update status to say so)
            } else {
                // Example: with a limit of 3,600,000 ms and a timestamp 7,200,000 ms before the
                // start, age is 7,200,000, which exceeds the limit, so the result is STALE and
                // null is returned.
                long playlistAgeMillisecs = startTimeMillisecs - fileTask.timestamp;
                // A negative age, meaning a timestamp later than the start time, also counts as
                // stale; a limit of 0 or less skips the test.
                if (maxAcceptableAgeMillisecs > 0 &&    // 0 == max age undefined (i.e. don't check age)
                    (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAcceptableAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // read follows a successful open on the same loader; FRESH is set and
                    // AudioService notified before the caller checks cancellation.
                    loadedPlaylist = fileTask.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException because FileNotFoundException is its subclass; a missing
            // file maps to NOT_FOUND, and any other I/O error keeps ERROR_LOADING.
            errorStatus = PlaylistStatus.NOT_FOUND;
            setStatus(errorStatus);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(errorStatus);
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlistToSave, final String playlistFilename) {
        if (playlistToSave != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // A loader built around the playlist to be written, stored in the field so onDestroy
            // can see that it exists.
            fileTask = new Playlist.PlaylistLoader(playlistToSave);
            if (fileTask == null) {
                return;
            }
            try {
                fileTask.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
                // Returning here skips the error tail; null or empty arguments and IOException all
                // fall through to ERROR_SAVING.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static field is updated before sending, so a receiver that calls
            // getLoadedPlaylist sees the expanded playlist.
            loadedPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(Audio465982_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which stage failed, for example ERROR_LOADING against
        // CANCELLED_EXPANDING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            // Not all of these calls set playlistId to anything
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist loadedPlaylist) {
        if (loadedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast for the same reason as in broadcastPlaylistExpanded.
            Audio465982_PlaylistManager.loadedPlaylist = loadedPlaylist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the reason for the null load result: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
        // when the loader failed.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Each change is mirrored to preferences so readStatus can see it from other components
        // without binding to the service.
        writeStatusPref("STATUS", this.status);
    }

    private void writeStatusPref(String prefName, PlaylistStatus status) {
        SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor statusPrefsEditor = statusPrefs.edit();
            if (statusPrefsEditor != null) {
                statusPrefsEditor.putString(prefName, status.name());
                // commit writes synchronously, which is acceptable here because setStatus runs on
                // the worker thread except in the cancel path.
                statusPrefsEditor.commit();
            }
        }
    }

    /**
     * Preferences file shared by writeStatusPref and readStatus; both must use the same name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev180329.app893586.Audio465982.PlaylistManager";
    private static final String INTENT_ACTION_PREFIX = "com.mivorio.dev180329.app893586.Audio465982.PlaylistManager.action.";
    private static final String INTENT_EXTRA_PREFIX = "com.mivorio.dev180329.app893586.PlaylistManager.extra.";
    public static final String BROADCAST_PREFIX = "com.mivorio.dev180329.app893586.Audio465982.PlaylistManager.broadcast.";
    /**
     * Returns the text shared by the action and broadcast prefixes, each of which adds a further
     * segment; the extra keys use a different prefix.
     */
    public static String getPackagePrefix() {
        return "com.mivorio.dev180329.app893586.Audio465982.PlaylistManager.";
    }
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = INTENT_EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "SAVE";
    /**
     * Private, so cancel intents can only be built inside this class.
     */
    private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "CANCEL";

    static Intent buildLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio465982_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // 0L disables the age check in loadPlaylist, so a file of any age is accepted.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Static access to the playlist shared across intents and service instances, with no
     * synchronization.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio465982_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Reads status from SharedPreferences (typically written by a manager service)
     *
     * @param contextWrapper the use of ContextWrapper (rather than Context) allows the service to be
     *                       passed in too.
     * @return The current status or unknown if this can't be read
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when the key has never been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains("STATUS")) {
            final String statusName = statusPrefs.getString("STATUS",
                PlaylistStatus.UNKNOWN.name());
            // Values are written only as status.name() in writeStatusPref, so valueOf normally
            // finds a matching constant.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean isExpanding = false;
        final PlaylistStatus status = readStatus(contextWrapper);
        isExpanding = (status == PlaylistStatus.EXPANDING);
        return isExpanding;
    }

    /**
     * Is something else loading data?
     * @param contextWrapper the use of ContextWrapper (rather than Context) allows the service to be
     *                       passed in too.
     * @return True for any state showing data is being read in from a URL or file.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        boolean isLoading = false;
        final PlaylistStatus status = readStatus(contextWrapper);
        // Expansion reads from resources, so EXPANDING counts as loading here as well.
        isLoading = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
        return isLoading;
    }

    /**
     * Is something currently saving the playlist
     * @param contextWrapper the use of ContextWrapper (rather than Context) allows the service to be
     *                       passed in too.
     * @return True for any state showing data is being written to a file.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as saving too, since an expansion may end by saving to a file.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
}
