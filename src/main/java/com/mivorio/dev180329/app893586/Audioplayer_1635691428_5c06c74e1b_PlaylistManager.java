/*
 * Runs playlist commands one at a time on the IntentService worker thread: loading a playlist from
 * a file, expanding the current playlist from string-array resources, and saving it back to a
 * file. Each command records a status in memory and commits it to private SharedPreferences, so
 * other components can query it through the static isLoading, isExpanding and isWorking helpers.
 * Results go out as local broadcasts carrying the file name, playlist id or status name. The
 * static current playlist is the shared state: a load or an expand replaces it, and an expand or a
 * save reads it, so both need a prior load, expand or setCurrentPlaylist. Cancel is handled on the
 * main thread in onStartCommand by flagging the running loader and expander.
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

public class Audioplayer_1635691428_5c06c74e1b_PlaylistManager extends IntentService {

    /**
     * Command actions handled by onHandleIntent. ACTION_CANCEL is acted on in onStartCommand
     * instead, because the worker thread handles intents in order and would only see it after the
     * running command ends.
     */
    public final static String ACTION_LOAD = "com.mivorio.dev180329.app893586.Audioplayer_1635691428_5c06c74e1b"
            + ".PlaylistManager.action.LOAD";
    public final static String ACTION_EXPAND = "com.mivorio.dev180329.app893586.Audioplayer_1635691428_5c06c74e1b"
            + ".PlaylistManager.action.EXPAND";
    public final static String ACTION_SAVE = "com.mivorio.dev180329.app893586.Audioplayer_1635691428_5c06c74e1b"
            + ".PlaylistManager.action.SAVE";
    public final static String ACTION_CANCEL = "com.mivorio.dev180329.app893586.Audioplayer_1635691428_5c06c74e1b"
            + ".PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager to report results to listeners in this
     * process.
     */
    public final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev180329.app893586.Audioplayer_1635691428_5c06c74e1b"
            + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev180329.app893586.Audioplayer_1635691428_5c06c74e1b"
            + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev180329.app893586.Audioplayer_1635691428_5c06c74e1b"
            + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev180329.app893586.Audioplayer_1635691428_5c06c74e1b"
            + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev180329.app893586.Audioplayer_1635691428_5c06c74e1b"
            + ".PlaylistManager.broadcast.ERROR";


    /**
     * Extra keys shared by command intents and result broadcasts. They use a different prefix from
     * the action strings. The resource id extras name string-array resources that are read during
     * expansion.
     */
    public final static String EXTRA_FILENAME = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_STATUS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS";
    public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Maximum playlist file age for ACTION_LOAD. A value of 0 or less turns the age check off.
     * When the extra is absent, onHandleIntent uses one day.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static, so it survives the service being destroyed between commands and the next command can
     * still read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The volatile fields are shared between the worker thread running onHandleIntent and the main
     * thread running onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Holds the last loader or expander a command created, so cancel and onDestroy can flag it
     * while it runs.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1635691428_5c06c74e1b_PlaylistManager() {
        super("Audioplayer_1635691428_5c06c74e1b_PlaylistManager");
    }

    /**
     * Returns the common prefix of the ACTION_ and BROADCAST_ strings. The EXTRA_ keys do not
     * start with it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev180329.app893586.Audioplayer_1635691428_5c06c74e1b.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1635691428_5c06c74e1b_PlaylistManager.currentPlaylist = playlist;
    }


    /**
     * Preference key that holds the status enum name. writeStatus and readStatus must use the same
     * preferences file name.
     */
    private final static String STATUS_PREFIX = "STATUS";
    /**
     * commit is synchronous, so the worker thread blocks until the status is written. If the
     * preferences or the editor are unavailable, the method returns without writing.
     */
    private void writeStatus(String prefix, PlaylistStatus status) {
        SharedPreferences pm =
                getSharedPreferences(
                        "com.mivorio.dev180329.app893586.Audioplayer_1635691428_5c06c74e1b.PlaylistManager",
                        MODE_PRIVATE);
        if (pm == null) {
            return;
        }
        SharedPreferences.Editor editor = pm.edit();
        if (editor == null) {
            return;
        }
        editor.putString(prefix, status.name());
        editor.commit();
    }

    /**
     * Defaults to UNKNOWN when no status was ever written. The stored name goes through valueOf,
     * so renaming or removing an enum constant makes an older stored value throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences pm =
                context.getSharedPreferences(
                        "com.mivorio.dev180329.app893586.Audioplayer_1635691428_5c06c74e1b.PlaylistManager",
                        MODE_PRIVATE);
        if (pm != null && pm.contains(STATUS_PREFIX)) {
            retval = PlaylistStatus.valueOf(pm.getString(STATUS_PREFIX, PlaylistStatus.UNKNOWN.name()));
        }
        return retval;
    }

    /**
     * The only place status is assigned, so the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(STATUS_PREFIX, newStatus);
    }


    /**
     * Passes a max age of 0L, which turns the staleness check off, unlike the one-day default used
     * when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1635691428_5c06c74e1b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on any outcome other than a fresh read. A missing file gives NOT_FOUND, and
     * other IOExceptions give ERROR_LOADING. If the loader is cancelled or failed after open, the
     * status stays LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            long now = System.currentTimeMillis();
            loader.open(this, fileName);
            if (!loader.isCancelled() && !loader.isFailed()) {
                long age = now - loader.timestamp;
                // Age is measured from a time taken before open. Example: with the one-day limit
                // of 86400000 ms, a timestamp 90000000 ms old is STALE. A timestamp in the future
                // gives a negative age and is also STALE.
                if (maxAgeMilliSecs > 0 && ((age < 0) || (age > maxAgeMilliSecs))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the new playlist here, before onHandleIntent sets
                    // currentPlaylist and broadcasts LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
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
     * Needs a non-null playlist and a non-empty file name. Otherwise, or when save throws
     * IOException, it sets ERROR_SAVING and broadcasts an error. The loader field is replaced by a
     * saving loader, which onDestroy leaves alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                    // Returning here skips the shared failure path below, which every failure case
                    // reaches.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The status extra tells listeners which step failed, for example CANCELLED_LOADING or
     * ERROR_SAVING, so setStatus must run before this call. The file name and id are added only
     * when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Counts EXPANDING as loading too. These helpers read the stored status and need no service
     * instance. The stored value lasts across process restarts until the next setStatus.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Saving and expanding count as working; loading does not.
     */
    static boolean isWorking(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, since every branch of onHandleIntent can broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread when the service stops, including after a cancel calls stopSelf. A
     * running loader is flagged cancelled unless a save is in progress, so the save can finish. A
     * pending or running expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Invoked asynchronously from startService.  May be called multiple times if multiple commands from the activity
     * are sent.
     *
     * @param intent the intent used to start the service
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread for one intent at a time. A null intent, which IntentService
        // can pass when the service is restarted, is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeInMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeInMsecs);
                    // Any of three cancel signals overrides a loaded playlist: the service flag,
                    // the loader state or the expander state.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName,null);
                        return;
                    } else if (playlist != null) {
                            if (playlist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current before listeners are told, so a
                                // listener reacting to LOADED can send an expand or save right
                                // away.
                                currentPlaylist = playlist;
                                resultIntent.putExtra(EXTRA_FILENAME, fileName);
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(resultIntent);
                            }
                            return;
                    }
                    // Reached when the load returned null without a cancel. The status extra is
                    // then STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a failed open.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(resultIntent);
                } else {
                    // A missing or empty file name skips loading entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName,null);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so the whole expansion works on one playlist even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                String expandedPlaylistId = null;
                if (sourcePlaylist != null) {
                    expandedPlaylistId = sourcePlaylist.id;
                    final Playlist expandedPlaylist;
                    // Missing resource ids default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so all four extras must be set.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing file name is null, not "", so it passes this check; savePlaylist
                    // then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                    // A cancel that arrived before this intent ran stops the expansion here. The
                    // error broadcast carries the source id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        expandedPlaylist = null;
                    } else {
                        // null sourcePlaylist test repeated here
                        if (sourcePlaylist == null) {
                            expandedPlaylist = null;
                        } else {
                            Resources resources = getResources();
                            if (resources == null) {
                                expandedPlaylist = null;
                            } else {
                                // The expander is given the source id and title and copies the
                                // source's description, image URL, author and category.
                                expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions= resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.description = sourcePlaylist.description;
                                    expander.imageUrl = sourcePlaylist.imageUrl;
                                    expander.author = sourcePlaylist.author;
                                    expander.category = sourcePlaylist.category;
                                    // The arrays are passed in the order files, titles,
                                    // descriptions, track types, and build produces the new
                                    // playlist.
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                } else {
                                    expandedPlaylist = null;
                                }
                            }
                        }
                    }
                    // Cancellation through expander.cancel, from onStartCommand or onDestroy, is
                    // checked first. The result is then discarded and currentPlaylist keeps the
                    // source.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist; currentPlaylist switches to
                        // the expanded one just after.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (expandedPlaylist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                        // The save runs on the same thread after the EXPANDED broadcast, so
                        // listeners see EXPANDED before SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                } else {
                    // No current playlist exists, so there is nothing to expand and no id to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist. A null current playlist or an
                // empty file name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
                return;
            }
            // Cancel was already handled in onStartCommand, so nothing is left to do on the worker
            // thread.
            if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    /**
     * Intercepts cancel on the main thread before the intent is queued, because a queued cancel
     * would wait behind the running command. The intent still goes to super, so it is queued as
     * well.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id stops the service even when other commands are queued,
                // and onDestroy then cancels again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent,flags,startId);
    }
}
