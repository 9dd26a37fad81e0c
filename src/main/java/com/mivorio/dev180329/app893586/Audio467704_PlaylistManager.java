/*
 * Runs playlist work on IntentService's single background thread: LOAD reads a playlist from a
 * file or URL, EXPAND builds a larger playlist from the current one plus string-array resources,
 * and SAVE writes the shared playlist to a file. Each status change is written to private
 * SharedPreferences, which the static query methods read back, so other components can check
 * progress without holding the service. Results go out as local broadcasts, and loaded or expanded
 * playlists are kept in a static field that later SAVE and EXPAND intents read. A CANCEL intent is
 * acted on in onStartCommand on the main thread, setting volatile flags that the worker thread
 * checks.
 */
package com.mivorio.dev180329.app893586;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev180329.app893586.Playlist.PlaylistExpander;
import com.mivorio.dev180329.app893586.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio467704_PlaylistManager extends IntentService {
    /**
     * Base for the broadcast action names; getPrefix exposes it so receivers can rebuild them,
     * e.g. PREFIX + "broadcast.PLAYLIST_LOADED".
     */
    private final static String PREFIX = "com.mivorio.dev180329.app893586.Audio467704.PlaylistManager.";
    /**
     * Keys for extras on both incoming request intents and outgoing broadcasts are built from this
     * prefix.
     */
    private final static String EXTRA_PREFIX = "com.mivorio.dev180329.app893586.PlaylistManager.extra.";

    // Shared preferences holding the manager status
    private final static String PREFERENCES_NAME = "com.mivorio.dev180329.app893586.Audio467704.PlaylistManager";
    /**
     * The only key stored; its value is a PlaylistStatus name, which readStatus turns back into
     * the enum with valueOf.
     */
    private final static String STATUS_KEY = "STATUS";

    // Broadcast actions
    private final static String BROADCAST_PREFIX = PREFIX + "broadcast.";
    /**
     * Sent on failure or cancellation, carrying the current status name and, when known, the
     * filename or playlist id.
     */
    private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Sent when loading ends with no playlist and no cancellation, e.g. STALE or NOT_FOUND, with
     * that status attached.
     */
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    // Intent extras
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist; when the extra is absent
     * onHandleIntent falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * These four resource ids name the string arrays read during EXPAND; each defaults to 0 when
     * the extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Only honoured when the EXPAND intent also carries a filename that is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Intent actions
    private static final String ACTION_LOAD = "com.mivorio.dev180329.app893586.Audio467704.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev180329.app893586.Audio467704.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev180329.app893586.Audio467704.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev180329.app893586.Audio467704.PlaylistManager.action.EXPAND";


    /**
     * Written on the worker thread but read from onStartCommand and onDestroy on the main thread,
     * hence volatile; each load or save replaces it with a new loader.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;

    /**
     * In-memory copy of the last status set; setStatus also persists it so other components can
     * read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and not cleared anywhere in this class, so once set it stays true for
     * this service instance and later LOAD and EXPAND intents report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance: after IntentService stops itself once its
     * queue drains, the next instance and the static getters still see the last loaded or expanded
     * playlist.
     */
    private static Playlist sharedPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for the worker thread that runs onHandleIntent.
     */
    public Audio467704_PlaylistManager() {
        super("Audio467704_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, because every broadcast method below uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone; otherwise a pending or running
        // load is marked CANCELLED, the same state a CANCEL intent sets.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * Creates an intent to load a playlist.
     *
     * @param context the Android context.
     * @param filename the filename or URL that contains a playlist.
     *
     * @return the new intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                Audio467704_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check, so a playlist loaded through this intent is
        // never reported STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null unless the playlist is fresh and read; STALE, NOT_FOUND and ERROR_LOADING are
     * set here, while a cancelled or failed open leaves the status at LOADING for onHandleIntent
     * to sort out.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Taken before open, so the age runs from the playlist's stored timestamp to the
                // start of this load.
                long startTime = System.currentTimeMillis();

                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long playlistAge = startTime - playlistLoader.timestamp;

                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // startTime, the age exceeds the limit, so the playlist is STALE and is not
                    // read. A negative age, a timestamp after startTime, also counts as stale.
                    if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Must stay ahead of the IOException catch, its superclass, or the code would not
                // compile and missing files would not get NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet, e.g. before the first intent is ever
     * handled; works from any component because it reads preferences, not the service.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Returns true if the playlist manager is currently expanding a playlist.
     *
     * @return true if expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist manager is currently loading or expanding.
     *
     * @return true if loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist manager is currently saving a playlist to
     * a file or expanding a playlist.
     *
     * @return true if saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Updates the shared playlist.
     *
     * @param playlist the updated playlist.
     */
    static void setSharedPlaylist(Playlist playlist) {
        // Set by this service after a successful load or expansion; the next SAVE writes whichever
        // playlist was set last.
        sharedPlaylist = playlist;
    }

    /**
     * Every status change goes through here so the field and the stored preference match;
     * broadcastError reads the field, so setStatus must run before it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    /**
     * Returns the shared playlist.
     *
     * @return the shared playlist.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Handles the load, expand and save actions.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status stays LOADING for the whole load, so isLoadingOrExpanding reports true
                // while it runs.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the intent
                // lacks the extra; createLoadIntent always sets it to 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)(24 * 60 * 60 * 1000));

                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation from any source takes precedence, so a playlist that was read
                    // anyway is discarded and not shared.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist is replaced before sending, so receivers calling
                            // getSharedPlaylist on this broadcast see the new one.
                            setSharedPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                        // still LOADING if the open failed without an exception.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND builds on the playlist left by the last LOAD or EXPAND; with none it ends
                // at once with ERROR_EXPANDING and no id.
                Playlist oldPlaylist = getSharedPlaylist();

                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so the flag can be true with
                    // no filename; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;

                    // A CANCEL received before this point skips expansion entirely and reports
                    // CANCELLED_EXPANDING with the old id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // A new expander per request, seeded with the old playlist's id and
                            // title; the copied metadata carries the old image, description and
                            // author into the result.
                            playlistExpander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

                            if (playlistExpander != null) {
                                // The arrays are passed in the order files, titles, descriptions,
                                // track types, matching the parameters of expand.
                                final String[] fileUrls = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.title = oldPlaylist.title;
                                playlistExpander.imageUrl = oldPlaylist.imageUrl;
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.author = oldPlaylist.author;
                                newPlaylist = playlistExpander.expand(
                                        fileUrls,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a playlist that was built is dropped if
                    // the expander was cancelled during the build.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist from before expansion; the shared
                        // field switches to the new one just below.
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setSharedPlaylist(newPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever getSharedPlaylist holds now; a null playlist or a null or empty
                // filename ends in ERROR_SAVING inside savePlaylist.
                savePlaylist(getSharedPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Runs on the main thread as soon as the intent arrives, not behind queued work, so it
            // can stop a load or expansion already running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service also triggers onDestroy, which repeats the cancellation for
                // any pending or running loader and expander.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, so it later reaches onHandleIntent,
        // where no work is done for it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared field so onStartCommand and onDestroy can reach it; while the
            // status is SAVING, onDestroy leaves it running.
            playlistLoader = new PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The status comes from the last setStatus call.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Both ids are optional: load and save errors pass a filename, expansion errors pass a
        // playlist id, and an EXPAND with no shared playlist passes neither.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(final String name, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(name, value.name());
                // commit writes synchronously on the calling thread, so a readStatus that follows
                // sees the new value.
                prefEditor.commit();
            }
        }
    }
}
