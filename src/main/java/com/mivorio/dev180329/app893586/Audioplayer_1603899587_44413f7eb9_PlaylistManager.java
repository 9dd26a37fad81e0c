/*
 * Runs playlist loading, expansion from resource arrays and saving on the IntentService worker
 * thread, one queued intent at a time, and reports each outcome as a local broadcast. Each step
 * records a PlaylistStatus in a field and in private shared preferences, so the static readStatus
 * and is* helpers can check progress from any context without binding to the service. The loaded
 * or expanded playlist is kept in a static field that EXPAND and SAVE read, so a playlist must be
 * loaded or set through setCurrentPlaylist before those actions can succeed. CANCEL is handled in
 * onStartCommand on the main thread, ahead of the queue: it sets a flag, cancels the active loader
 * or expander and stops the service.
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
 * An {@link IntentService} subclass for handling playlists in a background thread.
 */
public class Audioplayer_1603899587_44413f7eb9_PlaylistManager extends IntentService {
    // constants
    public static final String ACTION_LOAD = "com.mivorio.dev180329.app893586.Audioplayer_1603899587_44413f7eb9" +
        ".PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev180329.app893586" +
    		".Audioplayer_1603899587_44413f7eb9" +
        ".PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev180329.app893586.Audioplayer_1603899587_44413f7eb9" +
        ".PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev180329.app893586" +
    		".Audioplayer_1603899587_44413f7eb9" +
        ".PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev180329.app893586" +
    		".Audioplayer_1603899587_44413f7eb9" +
        ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev180329.app893586" +
    		".Audioplayer_1603899587_44413f7eb9" +
        ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev180329.app893586" +
    		".Audioplayer_1603899587_44413f7eb9" +
        ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev180329.app893586" +
    		".Audioplayer_1603899587_44413f7eb9" +
        ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev180329.app893586" +
    		".Audioplayer_1603899587_44413f7eb9" +
        ".PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.mivorio.dev180329.app893586" +
        ".PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev180329.app893586" +
        ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev180329.app893586" +
        ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev180329.app893586" +
        ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev180329.app893586" +
        ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev180329.app893586" +
        ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev180329.app893586" +
        ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev180329.app893586" +
        ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev180329.app893586" +
        ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String NAME_PREFIX = "com.mivorio.dev180329.app893586" +
        ".Audioplayer_1603899587_44413f7eb9" +
      ".PlaylistManager.";
    /** The name of the shared preferences file that holds the playlist status. */
    protected static final String PREFS_NAME = "com.mivorio.dev180329.app893586" +
        ".Audioplayer_1603899587_44413f7eb9" +
      ".PlaylistManager";
    /** The name of the shared preference entry that holds the playlist status. */
    protected static final String PLAYLIST_STATUS_PREF = "STATUS";

    // class members
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset, so after it a LOAD handled by this instance
     * reports CANCELLED_LOADING and an EXPAND skips the expansion.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Shared by loading and saving, since loadPlaylist and savePlaylist each replace it; it is
     * written on the worker thread and read from onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Process-wide playlist, written when a load or expansion is broadcast and by
     * setCurrentPlaylist, and read by EXPAND, SAVE and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1603899587_44413f7eb9_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1603899587_44413f7eb9_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as no age limit, so the
     * file is read however old it is.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent i = new Intent(Audioplayer_1603899587_44413f7eb9_PlaylistManager.ACTION_LOAD, null,
            context, Audioplayer_1603899587_44413f7eb9_PlaylistManager.class);
        i.putExtra(Audioplayer_1603899587_44413f7eb9_PlaylistManager.EXTRA_FILENAME,
            filename);
        i.putExtra(Audioplayer_1603899587_44413f7eb9_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader field may hold a save, because savePlaylist reuses it; while the status is SAVING
     * that loader is not marked cancelled.
     */
    @Override
    public void onDestroy() {
        // don't cancel loader if saving the playlist
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() ||
            loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // cancellation is handled in onStartCommand
            if (ACTION_CANCEL.equals(action)) {
            }
            else if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the default limit applies; a value of 0 or less turns
                // off the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // Stays null when the file is missing, stale or unreadable, or the loader was
                // cancelled or failed; the result then goes out as PLAYLIST_NOT_LOADED with the
                // status loadPlaylist left.
                Playlist newPlaylist = null;
                // An empty or missing filename fails at once with ERROR_LOADING, before any loader
                // is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else
                    newPlaylist = loadPlaylist(filename,maxAge);

                // see if it is ok to send the result
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null ||
                    !expander.isCancelled())) {
                    // broadcast the entire loaded playlist
                    if (newPlaylist != null)
                        broadcastPlaylist(filename, newPlaylist);
                    else
                        broadcastNotLoaded(filename);
                }
                else {
                    // Reached after a CANCEL, or when the loader or an expander from an earlier
                    // EXPAND is cancelled; currentPlaylist keeps its old value, though
                    // loadPlaylist may already have set FRESH and called
                    // AudioService.onPlaylistLoaded.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist last loaded or set; without one it fails with
                // ERROR_EXPANDING and no playlist id.
                final Playlist cpl = Audioplayer_1603899587_44413f7eb9_PlaylistManager.currentPlaylist;

                String playlistId = null;
                Playlist expandedPlaylist = null;

                if (cpl != null) {
                    playlistId = cpl.id;

                    // Each of the four resource ids falls back to 0 when its extra is missing and
                    // is passed to getStringArray as given.
                    final int filesResId = intent.getIntExtra
                        (EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra
                        (EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra
                        (EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra
                        (EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra
                        (EXTRA_FILENAME);
                    // A save is requested only with the flag set and a filename other than empty;
                    // a null filename still passes here, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra
                            (EXTRA_SAVE_AFTER_EXPANDING, false);

                    // After a CANCEL the expansion is skipped, but the checks below still run: a
                    // cancelled expander returns, otherwise expandedPlaylist stays null and
                    // ERROR_EXPANDING is broadcast as well.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cpl.id);
                    }
                    else {
                        final Resources r = getResources();
                        if (cpl != null && r != null) {
                            // A new expander is made for each EXPAND, given the current playlist's
                            // id and title, and kept in the field so CANCEL and onDestroy can
                            // cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(cpl.id, cpl.title);
                            if (expander != null) {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);
                                expandedPlaylist = expander.expand(files, titles, descriptions,
                                    trackTypes).build();
                            }
                        }
                    }
                    // see if we should send the result
                    if (expander != null && expander.isCancelled()) {
                        // A cancel that arrives while expand runs takes precedence over its
                        // result: nothing is published and currentPlaylist is unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist the expansion started from, before
                        // broadcastExpandedPlaylist replaces currentPlaylist with the expanded
                        // one.
                        AudioService.onPlaylistExpanded(cpl);
                        broadcastExpandedPlaylist(expandedPlaylist);
                        if (saveAfterExpanding) {
                            // The save runs within this same intent after the EXPANDED broadcast,
                            // so listeners get PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or
                            // an error.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Writes whatever currentPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
     * takes effect while an earlier LOAD or EXPAND is still on the worker thread; the CANCEL
     * intent is still queued and then ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // check for cancellation
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf() is given no start id, so the service is stopped even while other
                // intents are queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keeps the field, read by the broadcasts and onDestroy, in step with the stored preference,
     * read by readStatus; call it before broadcasting so EXTRA_STATUS carries the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PLAYLIST_STATUS_PREF, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the following
                // broadcast and a receiver calling readStatus sees it.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);
        // Returns UNKNOWN when nothing has been stored yet; a stored name that is not a
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        if (prefs != null && prefs.contains(PLAYLIST_STATUS_PREF)) {
           status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_PREF,
               PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String namePrefix() {
        return NAME_PREFIX;
    }

    /**
     * These checks read the stored status, so they report the last step recorded, even after the
     * service has stopped, until a later setStatus changes it.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the time open takes does not count toward the
                // age.
                final long now = System.currentTimeMillis();

                loader.open(this, filename);

                // A cancelled or failed open returns null and leaves the status at LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // check age
                    long age = now - loader.timestamp;
                    // A maxAge of 0 or less accepts any age; otherwise age must be within
                    // 0..maxAge, e.g. maxAge 1000 with a timestamp 500 ms back gives age 500 and
                    // FRESH, while a timestamp in the future gives a negative age and STALE.
                    if (maxAge <= 0L || (age >= 0L && age <=
                        maxAge)) {
                        // read the playlist
                        newPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist; with the status at SAVING,
            // onDestroy does not mark it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returns on success; an IOException falls through to the ERROR_SAVING report
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylist(String filename, Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so a receiver calling getCurrentPlaylist gets
            // the playlist named by EXTRA_PLAYLIST_ID.
            currentPlaylist = newPlaylist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS carries the status loadPlaylist left, such as NOT_FOUND or STALE, so
        // receivers can tell why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastExpandedPlaylist(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending for the same reason as in broadcastPlaylist.
            currentPlaylist = expandedPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failures apart by EXTRA_STATUS; filename and playlist id are added only
        // when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }
}
