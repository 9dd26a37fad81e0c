/*
 * Loads playlists, expands them from string-array resources and saves them, each on the
 * IntentService worker thread one request at a time, and reports every outcome as a local
 * broadcast. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static helpers can query progress from any context without the service
 * instance. Playlists pass between requests and callers through the static sharedPlaylist field. A
 * successful load or expansion stores its result there before broadcasting, and expand and save
 * requests read their input from it, so they need a prior load or setSharedPlaylist call. A cancel
 * request is acted on in onStartCommand on the main thread, ahead of the queue.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists in the background and reports the results
 * through local broadcasts.
 */
public class Audio465986_PlaylistManager extends IntentService {
    /**
     * Action strings select the branch in onHandleIntent; CANCEL_ACTION is also intercepted in
     * onStartCommand before queuing.
     */
    private static final String LOAD_ACTION = "com.mivorio.dev180329.app893586.Audio465986.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "com.mivorio.dev180329.app893586.Audio465986.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "com.mivorio.dev180329.app893586.Audio465986.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "com.mivorio.dev180329.app893586.Audio465986.PlaylistManager.action.CANCEL";

    private static final String EXTRA_PREFIX = "com.mivorio.dev180329.app893586.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev180329.app893586.Audio465986.PlaylistManager.broadcast.";

    /**
     * Receivers tell outcomes apart by action; the error and not-loaded broadcasts also carry the
     * status name under EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    // ------ Extra parameter names
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Read as a long; a value of 0 or less turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * These four hold string-array resource ids read by the expand branch, passed to the expander
     * in the order files, titles, descriptions, track types.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only together with a filename that is not empty; see the expand branch.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Private preferences file whose single key holds the name of the last status written by
     * setStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev180329.app893586.Audio465986.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    //------------ Data members
    private static Playlist sharedPlaylist;
    /**
     * Loader for the current load or save, replaced on each call and also touched from the main
     * thread in onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    /**
     * Expander for the current expand request, kept so a cancel from the main thread can stop it.
     */
    private volatile Playlist.PlaylistExpander expandTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel request on the main thread and checked by the worker after loading and
     * before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and broadcastNotLoaded copy its
     * name into their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio465986_PlaylistManager() {
        super("Audio465986_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio465986_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 is stored explicitly, so the worker's default is not used and
        // loadPlaylist skips the staleness check, reading the file whatever its timestamp.
        long maxAgeMileSecs = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMileSecs);
        return intent;
    }

    /**
     * Reads the status persisted by setStatus, returning UNKNOWN when nothing has been stored yet;
     * it needs only a context, so callers can query progress without the service instance.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS_KEY)) {
                String statusText = prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for text that is not a constant name;
                // putStatus only ever writes name() values.
                status = PlaylistStatus.valueOf(statusText);
            }
        }

        return status;
    }

    /**
     * The returned string is a leading part of every action and broadcast name above, so a
     * receiver can match all of them by prefix; it is not a prefix of the extra names.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev180329.app893586.Audio465986.PlaylistManager.";
    }

    /**
     * Sets the playlist that the next expand or save request works on; later load and expand
     * results overwrite it.
     */
    static void setSharedPlaylist(Playlist playlist) {
        Audio465986_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * These predicates read the persisted status, so they reflect the last status set even after
     * the service has stopped; a load that ended in STALE makes all three false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * broadcastManager is set here because onCreate runs before any onHandleIntent call, and every
     * broadcast method uses it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels pending or running work when the service is destroyed, except the loader while
     * status is SAVING, so a save is not cut short.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // Don't cancel if saving.

            if (playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning())) {
                playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning()) {
                expandTask.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time, but the
     * processing happens on a worker thread that runs independently from other application logic. So, if this code takes a long time,
     * it will hold up other requests to the same IntentService, but it will not hold up anything else.
     *
     * @param intent incoming intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                final String EMPTY = "";
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The literal default applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename fails with ERROR_LOADING before any loader is
                // created.
                if (filename == null || EMPTY.equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Returns a playlist only when the file was read as fresh; otherwise loadPlaylist
                // has already set STALE, NOT_FOUND or ERROR_LOADING, or left LOADING if the loader
                // was cancelled or failed.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked after the load finishes, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist was read, and that playlist is not shared.
                if (cancelled || (playlistIo != null && playlistIo.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastLoaded(filename, playlist);
                } else {
                    // The not-loaded broadcast carries the status set during loading, letting
                    // receivers tell STALE from NOT_FOUND or ERROR_LOADING.
                    broadcastNotLoaded(filename);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The base comes from sharedPlaylist, so an expand with nothing loaded or set
                // fails with ERROR_EXPANDING.
                Playlist basePlaylist = sharedPlaylist;
                String id = null;
                Playlist playlist = null;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    id = basePlaylist.id;
                    // Missing resource id extras default to 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final String EMPTY = "";
                    // A null filename passes this test, so with the flag set savePlaylist is still
                    // called and reports ERROR_SAVING; an empty filename turns saving off.
                    boolean saveAfterExpanding = !EMPTY.equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before this point skips expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else {
                        if (basePlaylist != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                // The expander is stored in the field before work starts so
                                // onStartCommand or onDestroy can cancel it mid-expansion.
                                expandTask = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);

                                if (expandTask != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    Playlist.PlaylistExpander expander = expandTask;
                                    // Category and author are copied from the base; id and title
                                    // go through the constructor.
                                    expander.category = basePlaylist.category;
                                    expander.author = basePlaylist.author;

                                    Playlist expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();

                                    if (expandedPlaylist != null) {
                                        playlist = expandedPlaylist;
                                    }
                                }
                            }
                        }
                    }

                    // Success needs both that the stored expander, if any, was not cancelled and
                    // that a playlist was built.
                    if (expandTask == null || (!expandTask.isCancelled())) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the base playlist, while broadcastExpanded
                            // then replaces sharedPlaylist with the expanded one.
                            AudioService.onPlaylistExpanded(basePlaylist);
                            broadcastExpanded(playlist);
                            // Saving follows the expanded broadcast, so a SAVED or error broadcast
                            // arrives after it.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            } else if (SAVE_ACTION.equals(action)) {
                // Saves whatever sharedPlaylist holds when this request is dequeued, not when it
                // was sent.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = sharedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Already cancelled
            }
        }
    }

    /**
     * Opens the file, checks its age and reads the playlist only when fresh; each outcome is
     * recorded through setStatus, and null is returned unless the read happened.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistIo = new Playlist.PlaylistLoader();

        if (playlistIo != null) {
            try {
                // The time is taken before open, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                playlistIo.open(this, filename);

                if (!playlistIo.isCancelled() && (!playlistIo.isFailed())) {
                    long playlistAge = now - playlistIo.timestamp;
                    // Example: now 10000, timestamp 4000 and max age 5000 give age 6000, so STALE
                    // and nothing is read; a timestamp after now gives a negative age and is also
                    // stale.
                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistIo.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here; the caller sends the broadcast
                        // afterwards.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // A missing file is recorded as NOT_FOUND rather than an error; the caller then
                // sends the not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex2) {
                ex2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Serves both the save request and save-after-expand, writing through a new loader that wraps
     * the playlist and broadcasting SAVED or an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Status is set again because the expand path arrives here with status EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        // playlistIo is replaced so cancellation and onDestroy act on the saving loader.
        playlistIo = new Playlist.PlaylistLoader(playlist);

        if (playlistIo == null) {
            return;
        }

        try {
            playlistIo.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException ex2) {
            ex2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated before persisting, and callers set status before broadcasting, because
     * the broadcast methods read the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_STATUS_KEY, status);
    }

    private void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * commit writes synchronously, so the new status is stored before any following broadcast is
     * sent.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id extras are added only when non-null, so receivers must treat both
     * as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * sharedPlaylist is set before sending so receivers can fetch the full playlist through
     * getSharedPlaylist; the intent carries only the filename and id.
     */
    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sharedPlaylist = playlist;
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(localIntent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        localIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Like broadcastLoaded, stores the expanded playlist in sharedPlaylist first and sends only
     * its id.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sharedPlaylist = playlist;
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(localIntent);
        }
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Handles the cancel action right away, then calls the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches the loader and expander while the worker is still busy with an earlier
            // request.
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;

                if (playlistIo != null) {
                    playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expandTask != null) {
                    expandTask.cancel();
                }

                // The cancel intent is still handed to the superclass below, where onHandleIntent
                // has an empty branch for it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
