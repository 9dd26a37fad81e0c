/*
 * Runs playlist work on the IntentService worker thread: a load intent reads a playlist file and
 * can reject one older than a maximum age, an expand intent builds a longer playlist from
 * string-array resources, and a save intent writes the current playlist to a file. Each step
 * records its progress as a PlaylistStatus both in a field and in private SharedPreferences, so
 * static helpers can read the last status from any context. The loaded or expanded playlist is
 * kept in a static field, which expand and save read and which load and expand replace. Results go
 * out as local broadcasts carrying the file name, playlist id or status name. A cancel intent is
 * caught in onStartCommand to stop the running loader or expander.
 */
package com.mivorio.dev180329.app893586;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Služba, která na pozadí načítá, rozšiřuje a ukládá playlist a o výsledku informuje lokálními broadcasty.
public class Audio467034_PlaylistManager extends IntentService {
    /**
     * Created in onCreate and used by every broadcast method.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onDestroy runs on the main thread while onHandleIntent writes it on the
     * worker thread; broadcastError and the not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status;
    /**
     * Holds the most recent loader, whether loadPlaylist created it for reading or savePlaylist
     * created it for writing; cancellation marks it by setting its state field to CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never reset, so each later load or expand handled by this
     * instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives a single service instance; an IntentService stops itself
     * when its queue empties, and a new instance handles the next intent.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_LOAD = "com.mivorio.dev180329.app893586.Audio467034.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev180329.app893586.Audio467034.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev180329.app893586.Audio467034.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev180329.app893586.Audio467034.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "com.mivorio.dev180329.app893586.Audio467034.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev180329.app893586.Audio467034.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev180329.app893586.Audio467034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev180329.app893586.Audio467034.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev180329.app893586.Audio467034.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_STATUS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Used only when a load intent lacks the max-age extra; the product is 86,400,000, which fits
     * in an int, so the int multiplication does not overflow.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hodin v milisekundách

    //konstruktor
    public Audio467034_PlaylistManager() {
        super("Audio467034_PlaylistManager");
        // Sets the field only; the stored preference keeps whatever an earlier instance wrote
        // until setStatus is next called.
        status = PlaylistStatus.UNKNOWN;
    }

    // Záměr pro načtení playlistu ze souboru bez omezení stáří.
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the age check in loadPlaylist, so an existing file is read
        // however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio467034_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Načte playlist ze souboru; při maxAgeMillisecs > 0 odmítne příliš starý soubor.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Kept in the field so onStartCommand or onDestroy can cancel it while open or read runs
        // on the worker thread.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {

                // The clock is read before open, so the time open takes does not count towards the
                // file's age.
                long startMillisecs = System.currentTimeMillis();
                loader.open(this, filename);
                // If open was cancelled or failed, no status is set here, so it stays LOADING and
                // the result is null.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age is now minus the timestamp the loader holds after open; for example, a
                    // file stamped 30 hours earlier gives 108,000,000 ms, which exceeds the
                    // 86,400,000 ms default and leads to STALE.
                    long ageMillisecs = startMillisecs - loader.timestamp;

                    // A negative age, from a timestamp in the future, also counts as stale; with
                    // maxAgeMillisecs of 0 or less neither check applies, and a stale file leaves
                    // the result null.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified on this worker thread before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Poslední uložený stav ze SharedPreferences.
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        // Reads the same preferences file and key that putStatus writes, returning UNKNOWN when
        // nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev180329.app893586.Audio467034.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus name.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefsName() {
        return "com.mivorio.dev180329.app893586.Audio467034.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Based only on the last stored status, so the answer reflects what the service last wrote,
     * even after the service has been destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so the file write is not interrupted; an
        // expander is cancelled in any status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // The loader is cancelled by writing its state directly, whereas the expander has
                // its own cancel method.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Načítání mohlo být mezitím zrušeno
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // The error broadcast carries CANCELLED_LOADING as its status extra, along
                        // with the file name.
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // A null playlist here means stale, not found, an IO error, or a failed
                        // open; the stored status is sent so receivers can tell which.
                        if (playlist == null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra(EXTRA_STATUS, status.name());
                            result.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(result);
                        }
                        else if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            result.putExtra(EXTRA_FILENAME, filename);
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                    }
                }
                else {
                    // A missing or empty file name skips loading.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever playlist was last loaded, expanded or set; with none, the
                // intent ends in ERROR_EXPANDING with no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    final String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // The save flag is read only when the name is not empty; a null name passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that arrived before this intent started stops expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Built from the current id and title and then given its description,
                            // author and image URL, so the expanded playlist keeps those fields.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                // Skladby se doplní z polí v prostředcích aplikace
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                // expand takes four parallel arrays read from the resource ids in
                                // the intent, and build produces the new playlist.
                                expandedPlaylist = expander.expand(filenames, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Checked after expanding, so a cancel that arrives mid-expansion takes
                    // precedence over a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                        // Saving runs on this same worker thread after the broadcast, moving the
                        // status on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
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
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Set even when savePlaylist rejects its input, so the stored value reads SAVING
                // briefly before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared playlist rather than one passed in the intent; with none set,
                // the save ends in ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Zrušení se vyřizuje už v onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel can
        // reach a load or expand already running on the worker thread.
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
        // A cancel intent is still passed to super and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    // Uloží stav do pole i do SharedPreferences.
    private void setStatus(PlaylistStatus value) {
        // The field is set first, so broadcasts that follow send the same value that was stored.
        status = value;
        putStatus(STATUS, value);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev180329.app893586.Audio467034.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit updates the preferences before returning, so a getStatus call made right
                // after setStatus sees the new value.
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty name, or an IOException falls through to ERROR_SAVING
        // and an error broadcast carrying the file name.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a cancel intent arriving during the write marks this save's
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the shared error path below.
                    return;
                }
                catch (IOException ioex) {
                    ioex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Receivers get the current status name to learn which step failed; the file name and playlist
     * id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(result);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    private static final String STATUS = "STATUS";
}
