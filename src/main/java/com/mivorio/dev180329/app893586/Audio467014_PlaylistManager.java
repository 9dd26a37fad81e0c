/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome through local broadcasts and recording the latest PlaylistStatus in
 * private SharedPreferences so the static helpers can query progress from any ContextWrapper. A
 * load opens a file through a Playlist.PlaylistLoader, rejects it when it is older than the
 * requested maximum age, and publishes the result in the static current playlist. An expand builds
 * a new playlist from four string-array resources with a Playlist.PlaylistExpander, replaces the
 * current playlist and can save it afterwards. Cancel requests are seen in onStartCommand on the
 * main thread, which flags the volatile loader, expander and cancelled fields that the worker
 * checks between steps.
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

public class Audio467014_PlaylistManager extends IntentService
{
    /**
     * Name of the preferences file holding the single "STATUS" key that setStatus writes and
     * readStatus reads.
     */
    private static final String PREFS_NAME = "com.mivorio.dev180329.app893586.Audio467014.PlaylistManager";
    /**
     * The action and broadcast names call getPrefix during static initialization, so they share
     * its exact prefix.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    // Extras use a prefix without the "Audio467014." part
    private static final String EXTRA_PREFIX = "com.mivorio.dev180329.app893586.PlaylistManager.extra.";
    /**
     * Used both as an incoming parameter and as an extra on the loaded, not-loaded, saved and
     * error broadcasts.
     */
    private static final String PARAM_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * createLoadIntent puts 0 here, which turns off the staleness check; an intent without this
     * extra gets 86400000 ms (24 × 60 × 60 × 1000, one day) in onHandleIntent.
     */
    private static final String PARAM_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Only honoured when the expand intent's filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static String getPrefix()
    {
        return "com.mivorio.dev180329.app893586.Audio467014.PlaylistManager.";
    }

    /**
     * These checks read the persisted status rather than an instance field, so they work from any
     * component without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Because the max age is 0, a load started from this intent accepts a file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio467014_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns UNKNOWN when no status has been written yet; a stored value is turned back into the
     * enum by name, so it must match one of the PlaylistStatus constants.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private LocalBroadcastManager localBroadcaster;
    /**
     * Mirrors the persisted status for this instance; volatile because onDestroy and
     * onStartCommand read it on the main thread while onHandleIntent writes it on the worker
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in a field so cancellation from the main thread can reach the loader or expander that
     * the worker is currently using.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * The current playlist is static, so it outlives any one service instance for as long as the
     * process lives.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private static Playlist currentPlaylist;

    public Audio467014_PlaylistManager()
    {
        // The name passed to IntentService labels its worker thread.
        super("Audio467014_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcaster is set here, so every broadcast helper depends on onCreate having run
        // first.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is left alone so an in-progress save is not marked cancelled;
        // an active expander is cancelled in either case.
        if (this.status != PlaylistStatus.SAVING)
        {
            if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning()))
            {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
        {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before the filename is checked, so even a request with no
                // filename passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                final long maxAge = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 86400000);
                // A null or empty filename skips loading and falls through to the ERROR_LOADING
                // branch below.
                if (filename != null && ! "".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals makes the load count as cancelled, even when
                    // loadPlaylist returned a playlist, and the playlist is then not published.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast so receivers can fetch
                            // the playlist through getCurrentPlaylist.
                            Audio467014_PlaylistManager.currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(PARAM_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcaster.sendBroadcast(playlistLoadedIntent);
                        }
                        return;
                    }
                    // A null playlist here carries whatever status loadPlaylist left: STALE,
                    // NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported failure
                    // without throwing.
                    final Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(PARAM_FILENAME, filename);
                    localBroadcaster.sendBroadcast(playlistNotLoadedIntent);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    final String playlistID = playlist.id;
                    // Each resource id defaults to 0 when absent, so callers are expected to
                    // supply all four array ids.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(PARAM_FILENAME);
                    // Example: an empty filename gives false whatever the flag says; a null
                    // filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    // A cancel that arrived before expansion starts skips building the new
                    // playlist.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null)
                    {
                        final Resources res = getResources();
                        if (res != null)
                        {

                            // The new expander replaces the field before expanding so
                            // onStartCommand or onDestroy can cancel it mid-expansion.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null)
                            {

                                final String[] filesArr = res.getStringArray(filesResID);
                                final String[] titlesArr = res.getStringArray(titlesResID);
                                final String[] descsArr = res.getStringArray(descsResID);
                                final String[] typesArr = res.getStringArray(typesResID);
                                // The expander is built from only the id and title, so the image
                                // and description are copied over from the current playlist.
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.description = playlist.description;
                                newPlaylist = playlistExpander.expand(filesArr, titlesArr, descsArr, typesArr).build();
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel during expansion discards any
                    // built playlist and reports CANCELLED_EXPANDING with the old id.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                    if (newPlaylist != null)
                    {
                        // Order on success: persist EXPANDED, notify AudioService, replace the
                        // current playlist, broadcast, then optionally save, in which case the
                        // final persisted status is the save result.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (newPlaylist != null)
                        {
                            final Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio467014_PlaylistManager.currentPlaylist = newPlaylist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcaster.sendBroadcast(playlistExpandedIntent);
                        }
                        if (saveAfterExpanding)
                        {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else
                {
                    // With no current playlist the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at the moment this intent is handled.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * The status extra comes from the instance field, so each caller sets the status before
     * broadcasting; filename and id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistID) {
        final Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction(BROADCAST_ERROR);
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            playlistErrorIntent.putExtra(PARAM_FILENAME, filename);
        }
        if (playlistID != null)
        {
            playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        localBroadcaster.sendBroadcast(playlistErrorIntent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(PARAM_FILENAME, filename);
        localBroadcaster.sendBroadcast(playlistSavedIntent);
    }

    /**
     * Returns a playlist only on the FRESH path; on cancel, loader failure, staleness, a missing
     * file or an I/O error it returns null with the status describing why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The reference time is taken before open, so time spent opening the file does not
                // count towards the age.
                final long loadedAt = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed())
                {
                    return playlist;
                }
                // A non-positive maxAge disables the staleness check
                final long age = loadedAt - playlistLoader.timestamp;
                // Example: with maxAge 86400000 and a file timestamp 90000000 ms before loadedAt,
                // age is 90000000 > maxAge, so the file is STALE; a timestamp later than loadedAt
                // gives a negative age and is stale too.
                if (maxAge > 0 && (age < 0 || age > maxAge))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = playlistLoader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist here, before onHandleIntent decides
                // whether a cancel discards it.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught ahead of its parent IOException so a missing
                // file gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID)
    {
        // onStartCommand runs on the main thread as soon as the intent arrives, so a cancel takes
        // effect at once instead of waiting behind the job in progress; the intent is still passed
        // to super and reaches onHandleIntent, which does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // Nothing resets this flag, so any load or expand this instance handles afterwards
            // reports cancellation.
            cancelled = true;
            if (playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            // Stopping the service triggers onDestroy, which repeats the cancellation against any
            // still-active loader or expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startID);
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end in
     * ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && ! "".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field with one wrapping the playlist means a cancel or
            // onDestroy during the save acts on this saving loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
            {
                return;
            }
            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is kept in two places: the volatile field used for this instance's broadcasts and
     * the preferences read by the static helpers.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus value)
    {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // sees the new value.
                editor.commit();
            }
        }
    }
}
