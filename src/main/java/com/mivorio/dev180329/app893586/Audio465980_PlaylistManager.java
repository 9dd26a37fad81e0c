/*
 * Runs on an IntentService worker thread to load, expand and save a single playlist, keeping the
 * latest result in a static field that other components read. onHandleIntent dispatches each
 * queued intent by action. Progress goes through setStatus, which updates a volatile field and
 * commits the status name to private shared preferences, so readStatus can query it from any
 * context. Outcomes are reported as local broadcasts. A cancel request is caught in onStartCommand
 * before it is queued: it sets a flag, marks the current loader or expander cancelled and stops
 * the service, while onDestroy cancels the same work unless a save is running.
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

public class Audio465980_PlaylistManager extends IntentService
{
    // action broadcasted when playlist loaded
    // contains the string extras FILENAME and PLAYLIST_ID
    static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev180329.app893586.Audio465980.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // action broadcasted when playlist not loaded
    // contains the string extras STATUS and FILENAME
    static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev180329.app893586.Audio465980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // action broadcasted when playlist saved
    // contains the string extras FILENAME
    static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev180329.app893586.Audio465980.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // action broadcasted when playlist expanded
    // contains the string extras PLAYLIST_ID
    static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev180329.app893586.Audio465980.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // action broadcasted when error loading, saving or expanding
    // containing the string extra STATUS
    // and optionally FILENAME and PLAYLIST_ID
    static final String ERROR_ACTION = "com.mivorio.dev180329.app893586.Audio465980.PlaylistManager.broadcast.ERROR";

    // the last loaded or expanded playlist
    static private Playlist sharedPlaylist = null;

    /**
     * Actions that onHandleIntent matches; CANCEL is acted on in onStartCommand on the main
     * thread, so it takes effect without waiting behind queued work.
     */
    static private final String LOAD_ACTION = "com.mivorio.dev180329.app893586.Audio465980.PlaylistManager.action.LOAD";
    static private final String EXPAND_ACTION = "com.mivorio.dev180329.app893586.Audio465980.PlaylistManager.action.EXPAND";
    static private final String CANCEL_ACTION = "com.mivorio.dev180329.app893586.Audio465980.PlaylistManager.action.CANCEL";
    static private final String SAVE_ACTION = "com.mivorio.dev180329.app893586.Audio465980.PlaylistManager.action.SAVE";

    /**
     * Extra keys use a shorter prefix than the actions, so receivers must read the broadcasts with
     * these exact strings.
     */
    private static final String FILENAME_EXTRA = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * IDs of string-array resources used by expansion; a missing extra reads as 0.
     */
    private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA = "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS";

    private static final String PREFS = "com.mivorio.dev180329.app893586.Audio465980.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    /**
     * Absent from createLoadIntent's intents only if another builder leaves it out; onHandleIntent
     * then falls back to one day.
     */
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Returns the preferences name with a trailing dot appended.
     */
    public static String getPrefix()
    {
        return PREFS + ".";
    }

    // read the status last stored in shared preferences
    static PlaylistStatus readStatus(ContextWrapper c)
    {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException for a string that is not a constant name;
        // saveStatus only ever writes a constant's name().
        if ((prefs != null) && prefs.contains(STATUS_PREF))
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    /**
     * Goes through the persisted status, so the answer reflects the last setStatus of any
     * instance, even one already destroyed.
     */
    static boolean isSavingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper c)
    {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * Written on the worker thread and read elsewhere with no locking; a caller may see the
     * previous playlist until the write lands.
     */
    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist sharedPlaylist)
    {
        Audio465980_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    /**
     * The 0 max age makes loadPlaylist accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        final Intent result = new Intent(LOAD_ACTION, null, ctx, Audio465980_PlaylistManager.class);
        result.putExtra(FILENAME_EXTRA, filename);
        result.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L); // 0 disables the age check
        return result;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed, and the
     * status says which. Example: maxAge 86400000 with a start 1000 ms after loader.timestamp
     * gives age 1000, which is accepted. A timestamp later than the start gives a negative age,
     * which is STALE unless maxAge is 0 or less. A cancelled or failed open sets no status, so the
     * status stays LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        // Kept in the field so onStartCommand and onDestroy can mark it cancelled while it runs.
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null)
        {
            try
            {
                // Taken before open, so the time spent reading the header does not count toward
                // the age.
                long startTime = System.currentTimeMillis();
                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.isFailed())
                {
                    long age = startTime - loader.timestamp;
                    if ((maxAge <= 0) || ((age >= 0L) && (age <= maxAge)))
                    {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist or a null or empty filename skips straight to the ERROR_SAVING path. SAVING
     * is set first so that onDestroy leaves this loader running.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left over from a load, so a later cancel targets the saver.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Reached on invalid arguments or an IOException. The error broadcast carries ERROR_SAVING
        // because it reads the status field.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    public Audio465980_PlaylistManager()
    {
        super("Audio465980_PlaylistManager");
    }

    /**
     * Field first, then a synchronous commit, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(STATUS_PREF, status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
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

    private void broadcastSaved(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Reads the status field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistID)
    {
        // send broadcast with the current status
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
            intent.putExtra(FILENAME_EXTRA, filename);
        if (playlistID != null)
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because the broadcast helpers use it on every request.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is not cancelled, so an interrupted write is avoided when the service is
        // destroyed.
        if (status != PlaylistStatus.SAVING)
        {
            if ((loader != null) && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled in every state, including during a save-after-expand.
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored.
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (LOAD_ACTION.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(FILENAME_EXTRA);

            // defaults to one day
            long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);

            // A null or empty filename fails before any file access, and the filename is echoed
            // only when it is non-null.
            if ((filename == null) || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else
            {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked first, so a playlist loaded just before the cancel is
                // still reported as CANCELLED_LOADING. The expander field can hold one from an
                // earlier expand request.
                if (cancelled || (loader != null) && loader.isCancelled() || (expander != null) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                        // send broadcast
                        Intent bintent = new Intent();
                        bintent.setAction(PLAYLIST_LOADED_ACTION);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast so receivers can fetch it through
                        // getSharedPlaylist.
                        sharedPlaylist = playlist;
                        bintent.putExtra(FILENAME_EXTRA, filename);
                        bintent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        broadcaster.sendBroadcast(bintent);
                    }
                }
                else
                {
                    // send broadcast
                    Intent bintent = new Intent();
                    bintent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: NOT_FOUND, STALE,
                    // ERROR_LOADING, or LOADING after a cancelled or failed open.
                    bintent.putExtra(STATUS_EXTRA, status.name());
                    bintent.putExtra(FILENAME_EXTRA, filename);
                    broadcaster.sendBroadcast(bintent);
                }
            }
        }
        else if (EXPAND_ACTION.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Snapshot of the shared playlist, so a concurrent setSharedPlaylist does not switch
            // the source mid-expansion.
            Playlist current = sharedPlaylist;

            if (current == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistID = current.id;

            final int filesResID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
            final int titlesResID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
            final int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
            final int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
            final String filename = intent.getStringExtra(FILENAME_EXTRA);

            // Saving needs the extra set to true and a filename other than ""; a null filename
            // passes this test and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

            Playlist expanded = null;
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
            }
            else if (current != null)
            {
                Resources res = getResources();
                if (res != null)
                {
                    // Stored in the field so a cancel arriving during expand can reach it.
                    expander = new Playlist.PlaylistExpander(current.id, current.title);
                    if (expander != null)
                    {
                        // Each ID must name a string-array resource; getStringArray throws
                        // Resources.NotFoundException otherwise.
                        String[] files = res.getStringArray(filesResID);
                        String[] titles = res.getStringArray(titlesResID);
                        String[] descriptions = res.getStringArray(descriptionsResID);
                        String[] trackTypes = res.getStringArray(trackTypesResID);
                        // carry over the playlist's details
                        expander.description = current.description;
                        expander.author = current.author;
                        expander.imageUrl = current.imageUrl;
                        expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A null expander or one not cancelled counts as not cancelled.
            if ((expander == null) || !expander.isCancelled()) // if not cancelled
            {
                if (expanded != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion; only
                    // afterwards is sharedPlaylist replaced by the expanded one.
                    AudioService.onPlaylistExpanded(current);
                    if (expanded != null)
                    {
                        // send broadcast
                        Intent bintent = new Intent();
                        bintent.setAction(PLAYLIST_EXPANDED_ACTION);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = expanded;
                        bintent.putExtra(PLAYLIST_ID_EXTRA, expanded.id);
                        broadcaster.sendBroadcast(bintent);
                    }
                    // The status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(expanded, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            }
            else
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
            }
        }
        else if (SAVE_ACTION.equals(action))
        {
            // Saves whatever sharedPlaylist holds now; if it is null the result is ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            savePlaylist(sharedPlaylist, filename);
        }
    }

    /**
     * Runs on the main thread for every start request, before IntentService queues the intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action))
            {
                // Once set, the flag stays true for this instance, so every later load or expand
                // it handles reports cancellation.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent drops it because no branch matches
        // its action.
        return super.onStartCommand(intent, flags, startId);
    }
}
