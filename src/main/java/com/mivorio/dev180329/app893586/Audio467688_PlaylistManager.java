/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action string and reporting each outcome as a local broadcast.
 * Each step records its progress in a volatile status field and also writes it to private shared
 * preferences, so static helpers such as readStatus and isExpanding can query it from other
 * components without a service instance. The loaded or expanded playlist is kept in a static field
 * that getCurrentPlaylist exposes, and EXPAND and SAVE act on whatever an earlier LOAD or EXPAND
 * left there. Cancellation arrives through onStartCommand, which runs on the main thread before
 * the intent is queued, flags the running loader or expander, and stops the service.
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
public class Audio467688_PlaylistManager extends IntentService {

    /**
     * Loader for the current LOAD or SAVE, replaced on each call; it is volatile because
     * onStartCommand and onDestroy read it from the main thread while the worker thread uses it.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set when a CANCEL intent arrives and never reset in this class, so later intents handled by
     * the same instance also see it.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives this service instance; LOAD and EXPAND replace it, while EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Latest status in memory, which setStatus also persists. broadcastError reads this value, so
     * the status must be set before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Preferences file that holds the persisted status, shared by the instance writer and the
     * static readers below.
     */
    private static final String PREFS_NAME = "com.mivorio.dev180329.app893586.Audio467688.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Extras use a different prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.mivorio.dev180329.app893586.PlaylistManager.extra.";

    /**
     * Prefix for both action and broadcast names, e.g. prefix + "action.LOAD"; extras use
     * EXTRA_PREFIX instead.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev180329.app893586.Audio467688.PlaylistManager.";
    }

    public Audio467688_PlaylistManager() {
        super("Audio467688_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts from here stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the service is torn down, a pending or running load is marked cancelled. While
        // saving it is left alone, because the loader then holds the save in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // LOAD reads FILENAME and MAX_AGE_MILLISECS, which defaults to one day (86,400,000 ms); a
        // null or empty file name ends with an error broadcast.
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }  else {
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked after the load returns, since onStartCommand may have
                // flagged the loader or expander while it ran.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else if (playlist == null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                    broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast so that receivers calling
                    // getCurrentPlaylist already see it.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                    broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            // EXPAND needs a playlist from an earlier LOAD or EXPAND and builds a merged playlist
            // from four string-array resources, whose IDs come in extras and default to 0.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = getCurrentPlaylist();
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            Playlist mergedPlaylist = null;
            final int filesResID = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
            final int titlesResID = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
            final int descriptionsResID = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
            final int mediaTypesResID = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            // Saving happens only if the flag is set and the file name isn't empty; a null name
            // passes this test and is rejected in savePlaylist with an error broadcast.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        // Each array is looked up by resource ID, so callers must supply all four
                        // IDs; getStringArray throws Resources.NotFoundException for an ID that
                        // doesn't exist.
                        final String[] playlistFiles = resources.getStringArray(filesResID);
                        final String[] playlistTitles = resources.getStringArray(titlesResID);
                        final String[] playlistDescriptions = resources.getStringArray(descriptionsResID);
                        final String[] playlistMediaTypes = resources.getStringArray(mediaTypesResID);
                        // A local reference keeps using the same expander even if the field is
                        // replaced later.
                        final PlaylistExpander playlistExpander = expander;
                        playlistExpander.category = playlist.category;
                        mergedPlaylist = playlistExpander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistMediaTypes).build();
                    }
                }
            }
            // Cancellation wins over a built result: if the expander was cancelled, the merged
            // playlist is discarded.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (mergedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else {
                setStatus(PlaylistStatus.EXPANDED);
                if (playlist != null) {
                    // AudioService is notified with the playlist as it was before expansion, and
                    // only then is the current playlist swapped for the merged one.
                    AudioService.onPlaylistExpanded(playlist);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(mergedPlaylist);
                    broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", mergedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding) {
                    savePlaylist(mergedPlaylist, filename);
                }
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            // SAVE writes whatever playlist is current to FILENAME.
            setStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            final Playlist playlist = getCurrentPlaylist();
            savePlaylist(playlist, fileName);
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Opens the file, then reads it only if its timestamp is recent enough. Example: with
     * maxAgeMillis 86,400,000 and a file stamped two hours before start, the age is 7,200,000 and
     * the file is read; a timestamp after start gives a negative age and counts as stale. A
     * maxAgeMillis of 0 or less skips the check. The result is null unless the read happens.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before open so that the age is measured from when the
                // load began.
                long start = System.currentTimeMillis();
                loader.open(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long playlistAge = (start - loader.timestamp);
                    if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gives NOT_FOUND and other I/O errors give ERROR_LOADING; both
                // return null.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can
        // reach a load or expansion already running on the worker thread. The CANCEL intent is
        // still passed on and later reaches onHandleIntent, where it does nothing.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every status change goes through here so that the field and the preferences stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void writeStatus(String prefName, PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                // commit writes synchronously, so a readStatus right afterwards sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * STATUS comes from the current field; FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(context, Audio467688_PlaylistManager.class);
        intent.setAction(getActionPrefix() + "action.LOAD");
        intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been written yet; otherwise the stored name is mapped back
     * to the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean isExpanding = false;
        final PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }
        return isExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean isSaving = false;
        final PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            isSaving = true;
        }
        return isSaving;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean isLoading = false;
        final PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            isLoading = true;
        }
        return isLoading;
    }

    /**
     * Needs a non-null playlist and a non-empty file name. If either is missing, or save throws
     * IOException, it ends with ERROR_SAVING and an error broadcast; on success it broadcasts
     * PLAYLIST_SAVED and returns first.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that wraps the playlist; because status is
            // SAVING, onDestroy leaves this loader running.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    // Fall through
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Package-level setter for the static playlist shared across components.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio467688_PlaylistManager.currentPlaylist = playlist;
    }

    private void broadcastPlaylistSaved(String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
