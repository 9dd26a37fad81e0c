/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one request at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action: load opens a file through Playlist.PlaylistLoader and checks its age, expand builds a
 * playlist from four string-array resources on top of the last one, and save writes the last
 * playlist to a named file. The static lastPlaylist carries a playlist between requests, so expand
 * and save depend on an earlier load or setLastPlaylist. Every status change is also stored in
 * shared preferences for the static queries.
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
public class Audio467686_PlaylistManager extends IntentService {

    /**
     * The action prefix also serves as the shared-preferences file name, so the stored status
     * lives in a file of its own.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev180329.app893586.Audio467686.PlaylistManager";
    private static final String PREF_NAME = ACTION_PREFIX;
    private static final String PREF_STATUS = "STATUS";

    static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    /**
     * Extra keys use a prefix without the class tag, so they differ from the action and broadcast
     * names built on ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev180329.app893586.PlaylistManager";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Read by a load request as the largest accepted age of the stored playlist, in milliseconds;
     * zero or less accepts any age.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    private LocalBroadcastManager mBroadcastManager;

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + ".ERROR";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent, which creates the loader and expander, runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never reset, so once true every later load and expand
     * handled by this instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance: a load or expand replaces it, and expand and
     * save read it as their input.
     */
    private static Playlist lastPlaylist;

    /**
     * Returns the prefix with a trailing dot, so callers can match any action or broadcast name
     * this class builds.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     */
    public Audio467686_PlaylistManager() {
        super("Audio467686_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here so that every broadcast sent from the worker thread goes only to
        // receivers in this process.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still pending or running is cancelled unless a save is under way, so destroying
        // the service does not cut off a write in progress; an active expander is cancelled in
        // every case.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Creates an intent used by the main activity to ask the service to load a playlist.
     *
     * @param context The context.
     * @param file    The M3U file to be loaded.
     * @return The intent.
     */
    static Intent buildLoadIntent(Context context, String file) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio467686_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        // A maximum age of 0 makes loadPlaylist accept the stored playlist however old its
        // timestamp is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Lets other components set the playlist that a later expand or save request will use.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set before the filename check, so an empty name moves it from LOADING
                // straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the default is 1000 * 24 * 3600 = 86,400,000 ms, one day;
                // buildLoadIntent always sends 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 24 * 3600);
                if ((file == null) || "".equals(file)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(file, null);
                    return;
                }
                Playlist playlist = loadPlaylist(file, maxAgeMillisecs);
                // Cancellation is checked after loadPlaylist returns, so even a playlist that was
                // read is discarded and reported as an error with status CANCELLED_LOADING.
                if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
                        || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(file, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes lastPlaylist before the broadcast, so a
                        // receiver reacting to PLAYLIST_LOADED can fetch it with getLastPlaylist.
                        lastPlaylist = playlist;
                        intent1.putExtra(EXTRA_FILENAME, file);
                        intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        mBroadcastManager.sendBroadcast(intent1);
                    }
                    return;
                }
                final Intent intent1 = new Intent();
                intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing was loaded, for example STALE when the
                // file is older than the maximum age, or NOT_FOUND when it could not be opened.
                intent1.putExtra(EXTRA_STATUS, status.name());
                intent1.putExtra(EXTRA_FILENAME, file);
                mBroadcastManager.sendBroadcast(intent1);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever lastPlaylist holds; with none there is nothing to
                // build on, so it fails at once.
                Playlist owner = lastPlaylist;
                if (owner == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                final String playlistId = owner.id;
                // All four resource ids must name string arrays; a missing extra yields 0, which
                // getStringArray rejects with Resources.NotFoundException.
                final int titlesResId = intent
                        .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving follows only if the flag is set and the name is not empty; a null name
                // passes this test and is then rejected by savePlaylist with ERROR_SAVING.
                final boolean saveAfter = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, owner.id);
                } else if (owner != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The expander takes its id and title from the owner, and the lines below
                        // copy author, image, description and category, so the expanded playlist
                        // keeps the owner's metadata.
                        playlistExpander = new Playlist.PlaylistExpander(owner.id, owner.title);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.author = owner.author;
                            playlistExpander.imageUrl = owner.imageUrl;
                            playlistExpander.description = owner.description;
                            playlistExpander.category = owner.category;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A cancel that arrives during expand() marks the expander cancelled, and then the
                // built result is discarded in favour of a cancelled error.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is notified with the owner playlist, before lastPlaylist is
                        // replaced by the expanded one below.
                        AudioService.onPlaylistExpanded(owner);

                        if (expandedPlaylist != null) {
                            final Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = expandedPlaylist;
                            intent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            mBroadcastManager.sendBroadcast(intent1);
                        }
                        // The save runs on this same worker thread after the EXPANDED broadcast,
                        // so the status moves on to SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the last loaded or expanded playlist; the intent carries only the target
                // file name.
                final Playlist playlist = lastPlaylist;
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing - intent processed in onStartCommand
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here, on the main thread and before the intent is queued, because
        // onHandleIntent would only see it after the running request had finished.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The cancel intent still reaches onHandleIntent through the super call below,
                // where it is ignored.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Expanding also counts as loading here, so callers treat an expansion in progress as a load
     * in progress.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Expanding also counts as saving, as an expand request can end with a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns the playlist only when the stored file could be opened, was neither cancelled nor
     * failed, and is young enough; every other path returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                if (playlistLoader != null) {
                    // The clock is read before open(), so the time spent opening is not counted in
                    // the file's age.
                    long now = System.currentTimeMillis();
                    playlistLoader.open(this, filename);
                    // A cancelled or failed open returns null without changing the status, which
                    // stays LOADING.
                    if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    } else {
                        // Example: with a maximum of 86,400,000 ms and a timestamp two days old,
                        // the age is 172,800,000 ms, so status becomes STALE; a timestamp in the
                        // future gives a negative age, which is also stale unless the maximum is 0
                        // or less.
                        long ageMillisecs = now - playlistLoader.timestamp;
                        // a non-positive maximum age accepts a playlist of any age
                        if ((maxAgeMillisecs <= 0) || (ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs)) {
                            playlist = playlistLoader.read(this);
                            // FRESH is stored before the service is told about the playlist, so
                            // anything it triggers sees the final status.
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is told apart from other I/O errors so receivers can tell
                // NOT_FOUND from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces playlistLoader with a writer for the given playlist, so onDestroy and
     * onStartCommand then act on the save rather than any earlier load.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist covers a save requested before any load or expand has set lastPlaylist.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }

    }

    /**
     * Carries the current status name so receivers can tell which step failed; filename and
     * playlist id are added only when known.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastManager.sendBroadcast(intent);
    }

    private void sendSavedBroadcast(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the field for this instance and persists the same value, so other components can read
     * it through readStatus without a service reference.
     */
    private void setStatus(final PlaylistStatus aStatus) {
        this.status = aStatus;
        saveStatus(PREF_STATUS, aStatus);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences
                = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREF_STATUS)) {
            // The string is stored only by saveStatus from an enum name, so valueOf maps it back;
            // a value that is not a constant name would make valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void saveStatus(final String key, final PlaylistStatus aStatus) {
        final SharedPreferences preferences
                = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, aStatus.name());
                // commit() writes synchronously on the worker thread, so the new status is stored
                // before the next step, such as a broadcast, runs.
                editor.commit();
            }
        }
    }
}
