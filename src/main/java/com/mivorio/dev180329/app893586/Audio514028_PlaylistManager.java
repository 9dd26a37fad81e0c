/*
 * Loads, expands and saves a playlist on a worker thread, one queued request at a time, and
 * reports each outcome through local broadcasts. onHandleIntent dispatches LOAD, EXPAND and SAVE
 * requests. CANCEL is acted on earlier, in onStartCommand on the main thread, so it can flag the
 * live loader and expander while work is under way. Progress is kept as a PlaylistStatus both in a
 * field and in SharedPreferences, so the static query helpers can read it from any ContextWrapper.
 * The loaded or expanded playlist sits in a static field shared with callers, and EXPAND and SAVE
 * work on whatever that field holds, so it must be set first by a load or by setCurrentPlaylist.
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

public class Audio514028_PlaylistManager extends IntentService {
    /**
     * Built during class initialisation by calling getActionPrefix, so every action shares the
     * same dotted prefix as the broadcast actions below.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Extras use a prefix without the "Audio514028." part
    private static final String EXTRA_PREFIX = "com.mivorio.dev180329.app893586.PlaylistManager.";

    /**
     * The four resource-ID extras name string-array resources read during expansion; an absent
     * extra reads as 0.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_IN_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered inside this app's process
     * get them; every result intent also carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Holds a PlaylistStatus constant name as a plain string, copied from the status field when
     * the broadcast is built.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * SharedPreferences file in which the status is stored under the key "STATUS".
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev180329.app893586.Audio514028.PlaylistManager";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms; used only when a load intent lacks the max-age extra.
     */
    private static final int DEFAULT_MAX_VALID_AGE_MILLISECS = 1000 * 60 * 60 * 24;  // 24 hours

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and may cancel it while
     * onHandleIntent is using it on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper can
     * use it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives each service instance; replaced only after a successful load or
     * expansion.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted value rather than the field, so they report the last
     * written status even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Instance copy of the status; broadcasts read this one, so EXTRA_STATUS reflects the last
     * setStatus call made by this instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // A reference to the file loader
    private volatile Playlist.PlaylistLoader fileIo;

    /**
     * Set only by a CANCEL intent and never cleared here, so for the rest of this instance's life
     * later load and expand requests in the queue report cancellation.
     */
    private volatile boolean cancelled;

    public Audio514028_PlaylistManager() {
        super("Audio514028_PlaylistManager");
    }

    /**
     * Static so the static final initialisers above can call it while the class is still being
     * initialised.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev180329.app893586.Audio514028.PlaylistManager.";
    }

    // Returns an Intent that can be used to start the load of a playlist
    static Intent buildLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service; a max age of 0 makes loadPlaylist skip the age
        // check and accept a saved file of any age.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio514028_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
        return intent;
    }

    /**
     * Stores a fresh loader in fileIo so that a cancel can reach it, opens the file and reads it
     * only if the loader's timestamp is recent enough. Returns null when the file is stale,
     * missing or unreadable, each with its own status. It also returns null when the loader
     * reports itself cancelled or failed; status then stays at the LOADING set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxValidAge) {

        Playlist playlist = null;

        fileIo = new Playlist.PlaylistLoader();
        if (fileIo == null) {
            return null;
        }
        PlaylistStatus newStatus = null;
        try {
            // Taken before open, so age is the gap between this moment and the loader's timestamp
            // field.
            long timestamp = System.currentTimeMillis();
            fileIo.open(this, filename);
            if (!(fileIo.isCancelled() || fileIo.isFailed())) {
                long age = timestamp - fileIo.timestamp;
                // && binds tighter than ||. Example: maxValidAge 86,400,000 and a timestamp
                // 3,600,000 ms old gives age 3,600,000, so the read goes ahead; an age of
                // 90,000,000, or a negative age, gives STALE unless maxValidAge <= 0.
                if (maxValidAge <= 0 || age >= 0 && age <= maxValidAge) {
                    playlist = fileIo.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the load before onHandleIntent sends its broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            return playlist;
        } catch (FileNotFoundException e) {
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        if (newStatus != null) {
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Falls back to UNKNOWN when the preferences or the key are absent; valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
// Read the status from SharedPreferences
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(
                        PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Every status change goes to both the field and storage, keeping the instance view and the
     * static helpers in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
// Write the status to SharedPreferences
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus right after this sees the new
                // value.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels the loader only while it is pending or running and the status is not SAVING, so
        // destroying the service never interrupts a save in progress; the expander below gets the
        // same pending-or-running test.
        if (!(status == PlaylistStatus.SAVING || fileIo == null || !(fileIo.isPending() || fileIo.isRunning()))) {
            fileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (!(expander == null || !(expander.isPending() || expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, not after the request already
        // being handled, so cancellation reaches the current loader and expander at once.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileIo != null) {
                fileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The superclass still queues every intent, CANCEL included; onHandleIntent lets CANCEL
        // fall through its last branch with no effect.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first so that isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxValidAge = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, DEFAULT_MAX_VALID_AGE_MILLISECS);
                // A missing or empty name gives ERROR_LOADING; broadcastError then omits the
                // filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxValidAge);
                    // Checked after the load finishes, so even a playlist read successfully is
                    // dropped once any of the three cancel flags is set.
                    if (cancelled || (fileIo != null && fileIo.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent result = new Intent();
                                result.setAction(BROADCAST_PLAYLIST_LOADED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a successful, uncancelled load replaces the shared
                                // playlist.
                                currentPlaylist = playlist;
                                // Optional extras to include an indication of the loaded file and the ID of the decoded playlist
                                result.putExtra(EXTRA_FILENAME, filename);
                                result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(result);
                            }
                        } else {
                            // The load attempt failed
                            Intent result = new Intent();
                            // EXTRA_STATUS here is STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING when the loader reported itself cancelled or failed.
                            result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Optional extras to include an indication of the problem or the current app status
                            result.putExtra(EXTRA_STATUS, status.name());
                            result.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(result);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The playlist is taken from the shared field, so a load or setCurrentPlaylist
                // must come before this request.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    String[] defaultTrackFiles = null,
                            defaultTitles = null,
                            defaultDescriptions = null,
                            defaultTrackTypes = null;
                    Playlist newPlaylist = null;
                    // Resources.getStringArray throws NotFoundException for an ID that does not
                    // exist, so callers must supply all four array IDs.
                    int fileArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // The save flag is honoured only for a non-empty name; a null name still reads
                    // it, and savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if (!("".equals(filename))) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Kept in the field rather than a local so onStartCommand and
                                // onDestroy can cancel it mid-expansion.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    defaultTrackFiles = resources.getStringArray(fileArrayId);
                                    defaultTitles = resources.getStringArray(titlesArrayId);
                                    defaultDescriptions = resources.getStringArray(descriptionsArrayId);
                                    defaultTrackTypes = resources.getStringArray(trackTypesArrayId);
                                    // Pass any other data down that will be needed during processing
                                    Playlist.PlaylistExpander currentExpander = expander;
                                    // Expand the playlist using the default arrays from the resources
                                    newPlaylist = currentExpander.expand(defaultTrackFiles, defaultTitles, defaultDescriptions, defaultTrackTypes).build();
                                }
                            }
                        }
                    }
                    if (expander == null || !expander.isCancelled()) {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (newPlaylist != null) {
                                Intent result = new Intent();
                                result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // Make the new playlist current and provide its ID
                                currentPlaylist = newPlaylist;
                                result.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcaster.sendBroadcast(result);
                            }
                            // Saving happens after the EXPANDED broadcast, so receivers see that
                            // first and then either PLAYLIST_SAVED or an error broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // There is no playlist ID
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the shared field holds; a null playlist or an empty name ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
// The request to cancel is handled directly by the onStartCommand() method
            }
        }
    }

    /**
     * Wraps the playlist in a new loader held in fileIo and writes it to the named file. Setting
     * SAVING first makes onDestroy leave this loader alone. Success sets SAVED and broadcasts
     * PLAYLIST_SAVED. A rejected argument or an IOException falls to ERROR_SAVING and an error
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist newPlaylist, String filename) {
        if (newPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Make the processed playlist available to the file loader
            fileIo = new Playlist.PlaylistLoader(newPlaylist);
            if (fileIo == null) {
                return;
            }
            try {
                fileIo.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                // Fall through to report an error
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Carries only the filename, because a save has no playlist ID to report back.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(result);
    }

    /**
     * The status comes from the field at send time, and each extra is added only when non-null, so
     * receivers must handle a missing filename or playlist ID.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        // Optional extras
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(result);
    }

}
