/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A loaded or expanded playlist goes into the
 * static shared slot, so a later expand or save request works on whatever the last load or expand
 * left there. Every status change goes through setStatus, which also writes the status to private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding queries can answer from any
 * component without a service instance. Cancel requests are handled in onStartCommand on the main
 * thread, before queuing, and mark the current loader and expander cancelled so a running request
 * notices them.
 */
package com.mivorio.dev180329.app893586;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio465997_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names share this prefix, and getActionPrefix exposes it so receivers
     * can build matching filters.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev180329.app893586.Audio465997.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_PREFIX = "com.mivorio.dev180329.app893586.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPE_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * The status is kept in this private preferences file so it outlives a service instance and
     * readStatus can reach it from a static context.
     */
    private static final String STATUS_PREFERENCE_FILE_NAME = "com.mivorio.dev180329.app893586.Audio465997.PlaylistManager";
    private static final String STATUS_PREFERENCE_KEY = "STATUS";
    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager mBroadcastManager;
    private volatile Playlist.PlaylistLoader mLoader;
    /**
     * Static so a playlist passes from one request to the next, and to other classes through
     * getSharedPlaylist.
     */
    private static Playlist sPlaylist;
    private volatile Playlist.PlaylistExpander mExpander;
    /**
     * Set from onStartCommand on the main thread and read on the worker thread. It is only ever
     * set to true here, so once a cancel arrives, every later load or expand on this instance
     * takes the cancelled path.
     */
    private volatile boolean mCancelled;

    public Audio465997_PlaylistManager() {
        super("Audio465997_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getSharedPlaylist() {
        return sPlaylist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
     * is read. An intent without this extra falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio465997_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    static void setSharedPlaylist(Playlist playlist) {
        sPlaylist = playlist;
    }
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading here and as saving in isSaving, so both report true for the
        // whole of an expansion.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Reads the persisted value rather than mStatus, so it works without the service instance, and
     * gives UNKNOWN when nothing was ever written. A stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(STATUS_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_PREFERENCE_KEY)) {
            status = PlaylistStatus.valueOf(sp.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress its loader is left running; in any other status a pending or
        // running loader is marked cancelled. The expander is cancelled whatever the status.
        if (mStatus != PlaylistStatus.SAVING) {
            if (mLoader != null && (mLoader.isPending() || mLoader.isRunning())) {
                mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (mExpander != null && (mExpander.isPending() || mExpander.isRunning())) {
            mExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename is checked, so isLoading reports true as
            // soon as the request starts.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A null and an empty filename both end as ERROR_LOADING with an error broadcast.
            if (filename == null || filename.equals("")) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Any one of three flags counts as cancelled: the service-wide flag, the loader's own
            // state, or an expander left from an earlier request.
            if (mCancelled || (mLoader != null && mLoader.isCancelled()) || (mExpander != null && mExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared slot is filled before the broadcast is sent, so a receiver
                    // calling getSharedPlaylist sees this playlist. The status stays FRESH, as
                    // loadPlaylist set it.
                    setSharedPlaylist(playlist);
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    mBroadcastManager.sendBroadcast(loadedIntent);
                }
                return;
            }
            final Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING. It
            // is still LOADING when open reported failure without throwing.
            notLoadedIntent.putExtra(EXTRA_STATUS, mStatus.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            mBroadcastManager.sendBroadcast(notLoadedIntent);
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist unexpandedPlaylist = Audio465997_PlaylistManager.getSharedPlaylist();
            Playlist expandedPlaylist = null;
            if (unexpandedPlaylist != null) {
                final String playlistId = unexpandedPlaylist.id;
                // Each missing id defaults to 0, which getStringArray rejects with
                // Resources.NotFoundException, so callers must pass all four array ids.
                final int resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPE_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A missing filename does not, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancelled request still falls through to the result checks below
                if (mCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, unexpandedPlaylist.id);
                } else if (unexpandedPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The constructor takes only the id and title, so the other metadata is
                        // copied from the source playlist field by field.
                        mExpander =
                                new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                        if (mExpander != null) {
                            final String[] fileNames = res.getStringArray(resId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            mExpander.description = unexpandedPlaylist.description;
                            mExpander.imageUrl = unexpandedPlaylist.imageUrl;
                            mExpander.author = unexpandedPlaylist.author;
                            mExpander.link = unexpandedPlaylist.link;

                            // expand receives the four resource arrays and build produces the new
                            // Playlist. Its id is what the expanded broadcast carries.
                            expandedPlaylist =
                                    mExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // If this request never built an expander, mExpander still holds one from an
                // earlier request, and that expander's cancelled state can decide the outcome
                // here.
                if (mExpander != null && mExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion. The shared
                    // slot is replaced only after this call.
                    AudioService.onPlaylistExpanded(unexpandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setSharedPlaylist(expandedPlaylist);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        mBroadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving runs inside the same request, so the status moves on from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING, with its own saved or error
                    // broadcast.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else {
                // With nothing in the shared slot there is nothing to expand, and the error
                // broadcast carries neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            // Saves whatever the shared slot holds, which is the last loaded or expanded playlist.
            // A null playlist or filename ends as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            Playlist playlist = Audio465997_PlaylistManager.getSharedPlaylist();
            savePlaylist(playlist, filename);
            return;
        }
        // The cancel was already applied in onStartCommand, so the queued intent needs no work
        // here.
        if (ACTION_CANCEL.equals(action)) {
            return;
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if (mLoader != null) {
                    mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (mExpander != null) {
                    mExpander.cancel();
                }
                // stopSelf asks the service to stop, and the cancel intent is still passed to
                // super, which queues it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field so that onStartCommand and onDestroy can cancel it while open or read
        // is in progress.
        mLoader = new Playlist.PlaylistLoader();
        if (mLoader != null) {
            try {
                long currentTime = System.currentTimeMillis();
                mLoader.open(this, filename);
                if (!mLoader.isCancelled() && !mLoader.isFailed()) {
                    // Example: with the default max age of one day (86,400,000 ms), a timestamp 25
                    // hours old gives a loadAge of 90,000,000, which is larger, so the status is
                    // STALE and null is returned. A timestamp in the future gives a negative age,
                    // which is also STALE.
                    long loadAge = (currentTime - mLoader.timestamp);
                    // A non-positive max age accepts a saved playlist of any age
                    if (maxAgeMillis > 0 && (loadAge < 0 || loadAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = mLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Keeps the field and the persisted copy in step. commit writes synchronously on the calling
     * thread, so readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newValue) {
        mStatus = newValue;
        persistStatus(STATUS_PREFERENCE_KEY, newValue);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(STATUS_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Takes the status from mStatus, so callers set the status first. The filename and id extras
     * are added only when they are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastManager.sendBroadcast(errorIntent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new loader replaces mLoader. Because onDestroy leaves the loader alone while the
        // status is SAVING, destroying the service does not mark this write cancelled.
        mLoader = new Playlist.PlaylistLoader(playlist);
        if (mLoader != null) {
            try {
                mLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }

    private void sendSavedBroadcast(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(savedIntent);
    }
}
