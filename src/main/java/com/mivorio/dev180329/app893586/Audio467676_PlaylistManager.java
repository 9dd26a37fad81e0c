/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, choosing the work by the action string on each incoming intent. Every step records a
 * PlaylistStatus both in a volatile field and in a private SharedPreferences file, so the static
 * query helpers can read the latest state through any context without a service instance. The most
 * recent loaded or expanded playlist lives in a static field that EXPAND uses as its base and SAVE
 * writes out. Results go out as local broadcasts, which carry the filename, the playlist id or the
 * current status name. A CANCEL intent is handled on the main thread in onStartCommand, which
 * flags the current loader and expander as cancelled while the worker is still busy with them.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audio467676_PlaylistManager extends IntentService {

    /**
     * Held in a field, not a local, so that onStartCommand and onDestroy on the main thread can
     * mark the current load or save as cancelled; volatile makes that write visible to the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * read it to fill their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and checked by the LOAD and EXPAND branches; nothing in this
     * class clears it.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlasts a single service instance and is shared with getLoadedPlaylist and
     * setLoadedPlaylist; both LOAD and EXPAND replace it on success.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio467676_PlaylistManager() {
        super("Audio467676_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist; an intent
     * without this extra falls back to 86400000 ms in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        String action = getPrefix() + "action.LOAD";
        Intent intent = new Intent(action, null, context, Audio467676_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    /**
     * Returns null, without setting a status, when the loader reports cancelled or failed, so in
     * the failed case the status is still LOADING when onHandleIntent broadcasts
     * PLAYLIST_NOT_LOADED.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        playlistStore = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        if (playlistStore != null) {
            PlaylistStatus errorStatus = null;
            try {
                // Taken before open, so time spent opening the file counts toward the age.
                long now = System.currentTimeMillis();
                playlistStore.open(this, filename);
                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    // The playlist load was cancelled or stopped
                    return playlist;
                }

                long age = now - playlistStore.timestamp;
                // A timestamp in the future counts as stale as well: with maxAgeMillis 86400000
                // and a timestamp 5000 ms ahead, age is -5000 and the method returns null with
                // status STALE; an age of 1000 passes and the playlist is read.
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = playlistStore.read(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by putStatus, so it reflects the last state written even when no
     * service is running; a stored string that is not a PlaylistStatus constant name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev180329.app893586.Audio467676.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Builds the action strings only; the extra keys are written out in full and use a different
     * prefix.
     */
    public static String getPrefix() {
        return "com.mivorio.dev180329.app893586.Audio467676.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all leave error set, which ends
     * in ERROR_SAVING and an ERROR broadcast carrying the filename when it is not null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true; // Cleared once the save succeeds
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {

                // Set before saving so that onDestroy, which checks for SAVING, leaves this loader
                // running.
                setStatus(PlaylistStatus.SAVING);

                // Replaces any loader left from an earlier load, so a CANCEL arriving now targets
                // this save.
                playlistStore = new Playlist.PlaylistLoader(playlist);
                if (playlistStore != null) {
                    try {
                        playlistStore.save(this, filename);
                        error = false;
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the preferences file are always updated together, so callers must set the
     * status before any broadcast that reads it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String name, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev180329.app893586.Audio467676.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the static readers see the new status as soon as
                // this returns.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current field value, so every caller sets the failure status first;
     * filename and playlistId are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The three checks read the persisted status, so each call costs a SharedPreferences lookup.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent reaches onHandleIntent; every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel anything in progress
        if (status != PlaylistStatus.SAVING) { // But don't cancel saves
            if (playlistStore != null) {
                if (playlistStore.isRunning() || playlistStore.isPending()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // The action string is compared against the prefixed constant; an intent with any
            // other action, including CANCEL once it is queued here, matches no branch and does
            // nothing.
            if ((getPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra(
                        "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation from either the flag or the loader or expander objects takes
                // precedence over the result; a null playlist that was not cancelled (missing
                // file, stale, failed or read error) is reported as PLAYLIST_NOT_LOADED.
                if (!cancelled &&
                        (playlistStore == null || !playlistStore.isCancelled()) &&
                        (playlistExpander == null || !playlistExpander.isCancelled())) {
                    // Playlist wasn't cancelled
                    // Broadcast the loaded playlist
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    getPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so a receiver calling
                            // getLoadedPlaylist sees the new playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME",
                                    filename);
                            broadcastIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast unable to load playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status left by loadPlaylist, for example NOT_FOUND, STALE or
                        // ERROR_LOADING, so receivers can tell the reasons apart.
                        broadcastIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcastIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion always starts from the playlist held statically by the last successful
                // load or expansion; with none, the branch ends in ERROR_EXPANDING with no ids.
                Playlist basePlaylist = loadedPlaylist;
                if (basePlaylist != null) {
                    final String playlistId = basePlaylist.id;
                    final Playlist playlistEntry = basePlaylist;
                    // The four resource IDs are passed straight to getStringArray, so each must
                    // name a string-array resource; absent extras default to 0.
                    int resId = intent.getIntExtra(
                            "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(
                            "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME");
                    // A null filename still passes the empty check here, and savePlaylist then
                    // reports it as ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(filename)) &&
                            intent.getBooleanExtra(
                                    "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {

                            // Assigned to the shared field before the expansion starts, so a
                            // CANCEL arriving during expand can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(resId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        res.getStringArray(trackTypesResId);
                                // Author, image URL and category are copied from the base
                                // playlist; id and title went in through the constructor.
                                playlistExpander.author = basePlaylist.author;
                                playlistExpander.imageUrl = basePlaylist.imageUrl;
                                playlistExpander.category = basePlaylist.category;
                                playlist = playlistExpander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancelled expansion returns early without
                    // marking EXPANDED or updating the static playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the base playlist captured before expansion, not the expanded
                        // result.
                        AudioService.onPlaylistExpanded(playlistEntry);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getPrefix() +
                                    "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Playlist expandedPlaylist = playlist;
                            // Replaces the static playlist, so a later SAVE action writes the
                            // expanded version.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs only after the EXPANDED broadcast, and reports its own SAVED or
                            // ERROR_SAVING outcome.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME");
                // Saves whatever the static field holds at this moment; when nothing has been
                // loaded, savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (action != null && (getPrefix() +
                    "action.CANCEL").equals(action)) {
                // Respond to cancellation requests immediately
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop; onDestroy then repeats the cancellation for any loader
                // or expander still running or pending.
                stopSelf();
            }
        }
        // Still passed to the superclass, which queues the intent for onHandleIntent like any
        // other start request.
        return super.onStartCommand(intent, flags, startId);
    }
}
