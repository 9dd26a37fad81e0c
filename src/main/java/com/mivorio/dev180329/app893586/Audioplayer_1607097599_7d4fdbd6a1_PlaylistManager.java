/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast carrying a status name, filename or
 * playlist id. Jobs pass results through the static sharedPlaylist: a load stores what it read, an
 * expand uses it as the baseline and replaces it with the expanded playlist, and a save writes
 * whatever it holds, so a playlist must be present before expand or save. Every status change is
 * also committed to private shared preferences, so other components can query progress through
 * readStatus and the is... helpers. A cancel is handled in onStartCommand on the main thread; it
 * sets volatile fields that the worker checks once its current step returns.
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

/** Playlist loaders and expanders with basic handling of cancellation */
public class Audioplayer_1607097599_7d4fdbd6a1_PlaylistManager extends IntentService
{
    /**
     * Extra keys use a different prefix from actions and broadcasts, so receivers must read extras
     * with exactly these constants.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev180329.app893586.PlaylistManager.extra.";
    private static final String ACTION_PREFIX = "com.mivorio.dev180329.app893586.Audioplayer_1607097599_7d4fdbd6a1.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the last status; readStatus opens the same
     * file from any context.
     */
    private static final String PREFS_NAME = "com.mivorio.dev180329.app893586.Audioplayer_1607097599_7d4fdbd6a1.PlaylistManager";

    private static final String ACTION_LOAD    = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND  = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE    = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Load age limit in milliseconds; zero or less turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Checked together with EXTRA_FILENAME when deciding whether an expanded playlist is also
     * written to disk.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String PREF_LAST_STATUS = "STATUS";
    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it;
     * its name also goes into error broadcasts.
     */
    private volatile PlaylistStatus status =  PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel in onStartCommand and never cleared, so every later load or expand
     * handled by the same service instance also sees it as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Current job objects are kept in fields so a cancel on the main thread can reach the one in
     * progress; each new load or save replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager localBroadcast;

    /**
     * Static so the result outlives this service instance, which IntentService stops once its
     * queue is empty; receivers of the LOADED or EXPANDED broadcast fetch it through
     * getSharedPlaylist.
     */
    private static Playlist sharedPlaylist;

    public Audioplayer_1607097599_7d4fdbd6a1_PlaylistManager()
    {
        super("Audioplayer_1607097599_7d4fdbd6a1_PlaylistManager");
    }

    /**
     * Builds an intents to load a playlist.
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607097599_7d4fdbd6a1_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero accepts the file whatever its timestamp; the one-day default in
        // onHandleIntent applies only to intents that lack this extra.
        loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
        return loadIntent;

    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that started the service.
     * When this method returns, IntentService stops the service, as appropriate.
     *
     * The intent is one of ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE, ACTION_CANCEL
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Without an intent there is no action to dispatch.
        if (intent == null)
        {
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            // LOADING is stored before the filename is checked, so readers see a load in progress
            // even for a request that fails at once.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

            // A missing or empty filename ends with ERROR_LOADING and an error broadcast, without
            // opening any file.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

            // Cancelled while loading
            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            // A null result covers STALE, NOT_FOUND and ERROR_LOADING, so the status set in
            // loadPlaylist is sent along to tell them apart; a loader that failed or was cancelled
            // without throwing leaves the status at LOADING.
            if (loadedPlaylist == null)
            {
                // Loading failed:
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcast.sendBroadcast(broadcastIntent);

            }
            else
            {
                // Success
                if (loadedPlaylist != null)
                {
                    Intent broadcastIntent  = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only the id travels in the broadcast; the playlist itself is handed over
                    // through the static field, set before the broadcast goes out.
                    sharedPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    localBroadcast.sendBroadcast(broadcastIntent);
                }
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // The static field is copied to a local so a concurrent setSharedPlaylist cannot
            // change the baseline partway through.
            Playlist baseline = sharedPlaylist;
            Playlist expandedPlaylist = null;
            if (baseline != null)
            {
                String sourcePlaylistId = baseline.id;
                // Missing ids default to 0, and Resources.getStringArray throws for an id that
                // names no array, so callers must supply all four arrays.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveAsFileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfter = !"".equals(saveAsFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel seen before any expansion work leaves sharedPlaylist untouched.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, baseline.id);
                }
                else if (baseline != null)
                {
                    // Have baseline playlist to add to:
                    Resources res = getResources();
                    if (res != null)
                    {
                        // The new expander replaces the field so a cancel from onStartCommand
                        // reaches this job.
                        expander = new Playlist.PlaylistExpander(baseline.id, baseline.title);
                        if (expander != null)
                        {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Author, image and description are copied from the baseline so the
                            // expanded playlist keeps them.
                            Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.author = baseline.author;
                            playlistExpander.imageUrl = baseline.imageUrl;
                            playlistExpander.description = baseline.description;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is tested before the null check, so a cancelled job reports
                // CANCELLED_EXPANDING even if build returned a playlist.
                if (expander != null && expander.isCancelled())
                {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, sourcePlaylistId);
                }
                else if (expandedPlaylist == null)
                {
                    // Error expanding
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, sourcePlaylistId);
                }
                else
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is given the baseline, and this happens before sharedPlaylist
                    // is replaced by the expanded playlist.
                    AudioService.onPlaylistExpanded(baseline);

                    // Success, signal back that we now have an expanded playlist
                    if (expandedPlaylist != null)
                    {
                        Intent broadcastIntent  = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here a later ACTION_SAVE writes the expanded playlist, not the
                        // baseline.
                        sharedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcast.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs on the same worker thread after the EXPANDED broadcast, moving
                    // the status through SAVING to SAVED or ERROR_SAVING.
                    if (saveAfter)
                    {
                        savePlaylist(expandedPlaylist, saveAsFileName);
                    }
                }
            }
            else
            {
                // Don't have the base playlist
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // Expanding needs a prior successful load or a setSharedPlaylist call.
                sendErrorBroadcast(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // A null playlist here is reported by savePlaylist as ERROR_SAVING.
            Playlist alternativesPlaylist = sharedPlaylist;
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(alternativesPlaylist, playlistFilename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancellation is handled in onStartCommand
        }
    }

    /** Sets and stores the latest status. */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // Memory and stored status change together; commit writes synchronously, so readStatus in
        // another component sees the new value right away.
        storeStatus(PREF_LAST_STATUS, status);
    }

    /** Attempts loading and indicates whether it was up to date (within allowed timespan) */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The start time is taken before opening, and the age is measured against the
                // timestamp the loader holds after open.
                long start = System.currentTimeMillis();
                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // Example: start 100,000,000 and timestamp 10,000,000 give 90,000,000 ms,
                    // above the one-day 86,400,000, so STALE; a timestamp later than start gives a
                    // negative duration, which is also treated as stale.
                    long duration = start - loader.timestamp;

                    if (maxAge > 0l && (duration < 0l || duration > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Only a fresh file is read; a stale one is opened but its contents are
                        // skipped, so the method returns null.
                        loadedPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);

                    }
                }
            }
            catch (FileNotFoundException fnf)
            {
                // This catch must stay before IOException, since FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Writes the playlist to the named file, ending with SAVED and a saved broadcast, or
     * ERROR_SAVING and an error broadcast that includes the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Putting the saving loader in the field lets a cancel from onStartCommand reach it,
            // while onDestroy leaves it alone as long as the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                success = true;
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }

        if (!success)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /** Stores the status under the given key. */
    private void storeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void sendSavedBroadcast(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * The error broadcast carries the current status name as the cause; filename and playlist id
     * are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads and writes the same static slot the jobs use; calling setSharedPlaylist before an
     * expand or save intent supplies their input.
     */
    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    /**
     * These helpers read the stored status rather than the field, so they work from any component
     * whether or not the service is running.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus lastStatus = readStatus(context);
        return (lastStatus == PlaylistStatus.LOADING ||
                lastStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus lastStatus = readStatus(context);
        return (lastStatus == PlaylistStatus.SAVING ||
                lastStatus == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus lastStatus = PlaylistStatus.UNKNOWN;
        String lastStatusValue = null;

        // Without a stored status the result is UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_LAST_STATUS))
        {
            lastStatusValue = prefs.getString(PREF_LAST_STATUS, PlaylistStatus.UNKNOWN.name());
            lastStatus = PlaylistStatus.valueOf(lastStatusValue);
        }
        return lastStatus;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be created before onHandleIntent
        // runs, which onCreate guarantees.
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while an earlier job is still running instead of waiting its turn.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The intent is still passed on, so ACTION_CANCEL also reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Cancel all actions
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        // Let super tidy up
        super.onDestroy();
    }

}
