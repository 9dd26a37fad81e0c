/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and stores the latest status in SharedPreferences.
 * Other components poll that status through readStatus and its helpers. A load goes through
 * loadPlaylist and then broadcastLoaded, which makes the result the shared static currentPlaylist.
 * Expand and save both work on that static playlist, so a load or setCurrentPlaylist must come
 * first. Cancel requests are handled in onStartCommand on the main thread, which sets volatile
 * flags and loader or expander state that the worker checks before and after its work.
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

public class Audio467052_PlaylistManager extends IntentService {

    /**
     * Ends with a dot so that action and broadcast names can be built by appending a suffix;
     * getNamePrefix exposes the same prefix to receivers.
     */
    private static final String PACKAGE_NAME = "com.mivorio.dev180329.app893586.Audio467052.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev180329.app893586.Audio467052.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Used as the max age when a load intent has no max-age extra: 24 × 60 × 60 × 1000 ms.
     */
    private static final long TWENTY_FOUR_HOURS = 86400000L;
    //Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PACKAGE_NAME + "broadcast.ERROR";
    //Actions
    private static final String ACTION_CANCEL = PACKAGE_NAME + "action.CANCEL";
    private static final String ACTION_LOAD = PACKAGE_NAME + "action.LOAD";
    private static final String ACTION_SAVE = PACKAGE_NAME + "action.SAVE";
    private static final String ACTION_EXPAND = PACKAGE_NAME + "action.EXPAND";
    //Extras
    private static final String EXTRA_FILENAME = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Static, so it is shared by every instance and by callers of getCurrentPlaylist.
     * broadcastLoaded, broadcastExpanded and setCurrentPlaylist replace it, and the expand and
     * save actions read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audio467052_PlaylistManager() {
        super("Audio467052_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist because only a
     * positive max age rejects a stored copy.
     */
    static Intent createLoadIntent(Context context, final String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio467052_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    public static String getNamePrefix() {
        return PACKAGE_NAME;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING, because at that point it holds the
        // playlist being written.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means 24 hours, and the 0 from createLoadIntent means no limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TWENTY_FOUR_HOURS);
                // A null or empty name gives ERROR_LOADING, and the error broadcast then has no
                // filename extra.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist p = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked after the load and wins over any result, so a
                    // playlist read before the cancel is dropped and currentPlaylist stays as it
                    // was.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (p != null) {
                        broadcastLoaded(fileName, p);
                    } else {
                        // p is null when loadPlaylist stopped early, and the status extra of this
                        // broadcast carries the reason it set, such as STALE or NOT_FOUND.
                        broadcastNotLoaded(fileName);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared playlist; if none is set, the result is
                // ERROR_EXPANDING with neither a filename nor an id in the broadcast.
                final Playlist p = currentPlaylist;
                if (p != null) {
                    final String playlistId = p.id;
                    final int mFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int mTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int mDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int mTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String mFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs both the flag and a filename that is not empty. A null filename passes
                    // this test, but savePlaylist then reports ERROR_SAVING.
                    final boolean mSaveAfterExpanding = !"".equals(mFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist result;
                    // A cancel that arrived before this point skips the expansion, and result
                    // stays null for the checks below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        result = null;
                    } else {
                        result = expand(getResources(), p, mFilesResId, mTitlesResId, mDescriptionsResId, mTrackTypesResId);
                    }
                    // The expander can be cancelled mid-run by onStartCommand or onDestroy; the
                    // method then returns without broadcasting the result or saving.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify AudioService that the playlist has been expanded
                        AudioService.onPlaylistExpanded(p);
                        // Replaces currentPlaylist with the expanded result before the save below
                        // writes it.
                        broadcastExpanded(result);
                        if (mSaveAfterExpanding) {
                            savePlaylist(result, mFilename);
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
                // Saves the shared playlist; if it is null or the filename is missing, the save
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Stores a new loader in the field so that cancel and onDestroy can reach it. It returns a
     * playlist only on the FRESH path; every other outcome returns null with the status already
     * set.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before open, so time spent opening does not count toward the age.
                final long now = System.currentTimeMillis();
                loader.open(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // With a max age of 86,400,000 ms, a timestamp 90,000,000 ms old gives STALE,
                    // and so does a timestamp 1,000 ms ahead (age −1,000).
                    final long age = now - loader.timestamp;
                    // A positive max age rejects copies that are too old or dated in the future
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Notify AudioService that the playlist has been loaded
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (java.io.FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass; a missing file gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Wraps the playlist in a new loader kept in the field, which onDestroy checks. Success ends
     * in SAVED and a saved broadcast; a rejected argument or an IOException falls through to
     * ERROR_SAVING and an error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = playlist != null ? new Playlist.PlaylistLoader(playlist) : null;
            try {
                if (loader != null) {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The status extra is whatever setStatus stored last, so callers must set the status before
     * calling this. Null filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers can fetch the playlist through getCurrentPlaylist as
        // soon as they get the broadcast.
        currentPlaylist = playlist;
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status that loadPlaylist left, which tells receivers why nothing was loaded.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(i);
    }

    private void setStatus(PlaylistStatus status) {
        // The field serves the broadcasts in this service, and the stored copy serves readStatus
        // callers in other components.
        this.status = status;
        storeStatus(STATUS, status);
    }

    private void storeStatus(final String name, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the stored status is in place before the
                // broadcast that follows it.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise valueOf maps the stored enum
     * name back to its constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final ContextWrapper ctx = contextWrapper;
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        // Also true while expanding.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        // Also true while expanding, since an expansion may end in a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null if there is no playlist or no resources. Otherwise the new expander, kept in
     * the field so cancel can reach it, takes the id, title, author, image URL, description and
     * category of the source, and the four resource arrays supply the tracks of the playlist it
     * builds.
     */
    private Playlist expand(final Resources res, final Playlist playlist, final int mFilesResId, final int mTitlesResId,
                            final int mDescriptionsResId, final int mTrackTypesResId) {
        Playlist result = null;
        if (playlist == null) {
            return result;
        }
        if (res == null) {
            return result;
        }
        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
        if (expander != null) {
            final String[] mFiles = res.getStringArray(mFilesResId);
            final String[] mTitles = res.getStringArray(mTitlesResId);
            final String[] mDescriptions = res.getStringArray(mDescriptionsResId);
            final String[] mTrackTypes = res.getStringArray(mTrackTypesResId);
            expander.author = playlist.author;
            expander.imageUrl = playlist.imageUrl;
            expander.description = playlist.description;
            expander.category = playlist.category;

            result = expander.expand(mFiles, mTitles, mDescriptions, mTrackTypes).build();
        }
        return result;
    }
}
