/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A cancel intent is handled in onStartCommand
 * on the main thread, so it can flag the running loader or expander while earlier intents are
 * still being worked through. The playlist that was loaded or expanded last is kept in a static
 * field, and later save and expand requests read from it, so they need a prior load or a call to
 * setCurrentPlaylist. Each step writes a status both to a volatile field and to private shared
 * preferences, and the static query methods read that stored status from outside the service.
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

public class Audio466024_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.mivorio.dev180329.app893586.Audio466024.PlaylistManager.action.LOAD";

    public static final String ACTION_SAVE = "com.mivorio.dev180329.app893586.Audio466024.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev180329.app893586.Audio466024.PlaylistManager.action.EXPAND";

    public static final String ACTION_CANCEL = "com.mivorio.dev180329.app893586.Audio466024.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev180329.app893586.Audio466024.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev180329.app893586.Audio466024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev180329.app893586.Audio466024.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev180329.app893586.Audio466024.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev180329.app893586.Audio466024.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist. When the extra is
     * absent, DEFAULT_MAX_AGE applies.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared preferences file that setStatus writes the status to under PREF_STATUS and that
     * readStatus reads back.
     */
    public static final String PREF_FILE_NAME =
            "com.mivorio.dev180329.app893586.Audio466024.PlaylistManager";

    public static final String PREF_STATUS = "STATUS";

    // One day.
    private static final long DEFAULT_MAX_AGE = 60 * 60 * 24 * 1000;

    /**
     * Set in onCreate. Every broadcast helper uses it, which is fine because IntentService calls
     * onCreate before handing any intent to onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Both fields are volatile because the worker thread replaces them while onStartCommand and
     * onDestroy read and cancel them on the main thread. playlistFile is reused for both loading
     * and saving.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;

    /**
     * Mirrors the last value written to preferences, and its name is copied into NOT_LOADED and
     * ERROR broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel intent and not cleared anywhere in this class, so it stays true for the rest
     * of this service instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives a single service instance, which stops itself once its queue is empty.
     * Save and expand requests read it through later instances.
     */
    private static Playlist currentPlaylist;

    /**
     * A max age of 0 turns off the staleness check, so a load started with this intent reads the
     * file whatever its timestamp. The caller still has to start the service with it.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio466024_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    //--------------------------------------------------------------------------

    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // Returns UNKNOWN when the key was never written. Enum.valueOf throws
        // IllegalArgumentException if the stored text is not a constant name, so stored values
        // must stay in step with the enum.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
                PREF_FILE_NAME, Context.MODE_PRIVATE
        );
        if ((sharedPrefs != null) && sharedPrefs.contains(PREF_STATUS)) {
            final String statusStr = sharedPrefs.getString(
                    PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()
            );
            result = PlaylistStatus.valueOf(statusStr);
        }
        return result;
    }

    //--------------------------------------------------------------------------

    public static String getKeyPrefix() {
        // Same prefix as the action and broadcast names, trailing dot included. The extra keys use
        // a different, shorter prefix.
        return "com.mivorio.dev180329.app893586.Audio466024.PlaylistManager.";
    }

    //--------------------------------------------------------------------------

    static void setCurrentPlaylist(final Playlist playlist) {
        // Replaces the playlist that the next ACTION_SAVE or ACTION_EXPAND will work on.
        currentPlaylist = playlist;
    }

    //--------------------------------------------------------------------------

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    //--------------------------------------------------------------------------

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // These checks read the stored status, not the instance field, so they report the last
        // recorded step even when no service instance exists.
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    //--------------------------------------------------------------------------

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    //--------------------------------------------------------------------------

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        // EXPANDING counts here too, since an expand request can go on to save its result.
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    //--------------------------------------------------------------------------

    public Audio466024_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio466024_PlaylistManager");
    }

    //--------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    //--------------------------------------------------------------------------

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so a write in progress is not marked cancelled.
        // Otherwise an active loader is cancelled by setting its state directly, while the
        // expander is cancelled through its cancel method.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
                (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    //--------------------------------------------------------------------------

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a task that is
        // already running. The cancel intent is still passed to super and queued, but
        // onHandleIntent has no branch for it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    //--------------------------------------------------------------------------

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                // A null or empty filename ends the request with ERROR_LOADING. A null filename is
                // left out of the error broadcast.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets the status itself: FRESH, STALE, NOT_FOUND or ERROR_LOADING.
                final Playlist loadResult = loadPlaylist(filename, maxAgeMillisec);
                // Loading counts as cancelled if the service or any running task was cancelled.
                final boolean cancelledNow =
                        cancelled ||
                                ((playlistFile != null) && playlistFile.isCancelled()) ||
                                ((playlistBuilder != null) && playlistBuilder.isCancelled());
                // Cancellation is checked before the result, so a playlist read just before a
                // cancel is dropped and currentPlaylist stays unchanged.
                // AudioService.onPlaylistLoaded has already been called inside loadPlaylist in
                // that case.
                if (cancelledNow) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadResult != null) {
                    // Notify anyone interested in knowing the playlist has loaded.
                    if (loadResult != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so receivers that call
                        // getCurrentPlaylist see the new playlist. The status stays FRESH.
                        currentPlaylist = loadResult;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadResult.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // EXTRA_STATUS tells receivers why nothing was loaded. For example, it is
                    // STALE when the file is older than the max age, or still LOADING if the
                    // loader reported failure without throwing.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Works on whatever currentPlaylist holds. savePlaylist sets SAVING again and
                // handles the null and error cases itself.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME)
                );
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local snapshot, so a setCurrentPlaylist call during expansion does not change
                // the playlist being expanded.
                final Playlist loadedPlaylist = currentPlaylist;
                final String playlistId =
                        (loadedPlaylist != null) ? loadedPlaylist.id : null;
                if (loadedPlaylist != null) {
                    // All four extras must name string-array resources. A missing extra yields 0,
                    // which is not a valid resource id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this check
                    // ("".equals(null) is false), and the later savePlaylist call then ends in
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(saveFilename)) ?
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
                                    false;

                    // Checked before any work starts, so a cancel that arrived earlier skips
                    // expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, loadedPlaylist.id );
                    } else if (loadedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before expand runs so that a cancel from the
                            // main thread can reach it mid-expansion. Id and title go to the
                            // constructor, and the other metadata is copied below so the expanded
                            // playlist keeps it.
                            playlistBuilder =
                                    new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (playlistBuilder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistBuilder.description = loadedPlaylist.description;
                                playlistBuilder.imageUrl = loadedPlaylist.imageUrl;

                                playlistBuilder.author = loadedPlaylist.author;
                                playlistBuilder.category = loadedPlaylist.category;
                                playlist = playlistBuilder
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    } else {
                        playlist = null;
                    }

                    // Only the expander's own cancelled state is checked here, not the
                    // service-wide cancelled flag.
                    final boolean cancelledNow =
                            ((playlistBuilder != null) && playlistBuilder.isCancelled());
                    if (cancelledNow) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, playlistId );
                    } else if (playlist != null) {
                        // AudioService is passed the playlist as it was before expansion, not the
                        // expanded result.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(loadedPlaylist);

                        // Notify anyone interested in knowing the playlist has expanded.
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // so later save and expand requests use it.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Save expanded playlist to user specified file.
                        if (saveAfterExpanding) {
                            // The status then moves from EXPANDED to SAVING and on to SAVED or
                            // ERROR_SAVING, each with its own broadcast.
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError( null, playlistId );
                    }
                } else {
                    // No playlist was loaded, so playlistId is null and the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError( null, playlistId );
                }
            }
        }
    }

    //--------------------------------------------------------------------------

    private Playlist loadPlaylist(final String filename, final long maxAgeMillisec) {
        Playlist result = null;
        // Assigned to the field before open so that onStartCommand and onDestroy can cancel the
        // load while it runs.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                final long startTime = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // The timestamp is read after open, so open must have filled it in. For
                    // example, with a max age of 86,400,000, a start time of 100,000,000 and a
                    // timestamp of 10,000,000, elapsed is 90,000,000, which is over the limit, so
                    // the status is STALE and null is returned without reading. A negative elapsed
                    // time (a future timestamp) also counts as stale.
                    final long elapsed = startTime - playlistFile.timestamp;
                    if ((maxAgeMillisec > 0) && ((elapsed < 0) || (elapsed > maxAgeMillisec))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set only after read returns, so an IOException from read leaves
                        // ERROR_LOADING instead.
                        result = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    //--------------------------------------------------------------------------

    private void savePlaylist( final Playlist playlist, final String filename ) {
        // A null playlist, for example a save before any load, or a null or empty filename ends
        // with ERROR_SAVING and an error broadcast.
        if ((playlist == null)
                || (filename == null)
                || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError( filename, null );
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The SAVING status set just above keeps onDestroy from marking this loader cancelled
            // during the write.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // The return skips the error path below, which is reached only after an
                // IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError( filename, null );
        }
    }

    //--------------------------------------------------------------------------

    private void broadcastError( final String filename, final String playlistId ) {
        // Reports whatever status was set just before the call. Null filename or id extras are
        // left out, so receivers must handle missing extras.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if( filename != null ) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if( playlistId != null ) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    //--------------------------------------------------------------------------

    private void broadcastPlaylistSaved( final String filename ) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    //==========================================================================

    private void setStatus( final PlaylistStatus status ) {
        // The field and the stored value change together, so readStatus callers and broadcast
        // receivers see the same status.
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    //-------------------------------------------------------------------------

    private void putStatus(String key, PlaylistStatus value) {
        final SharedPreferences sharedPrefs = getSharedPreferences(
                PREF_FILE_NAME, Context.MODE_PRIVATE
        );
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                // Stored by enum name to match valueOf in readStatus. commit writes synchronously
                // on the worker thread, so the value is on disk before the next step runs.
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

}
