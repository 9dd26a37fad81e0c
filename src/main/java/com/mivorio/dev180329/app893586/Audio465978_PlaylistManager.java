/*
 * Runs playlist work one request at a time on the IntentService worker thread: loading a playlist
 * file, expanding the current playlist from string-array resources, and saving it. Results go out
 * as local broadcasts, and the loaded or expanded playlist is kept in a static field that other
 * classes read through getCurrentPlaylist. Every status change goes through setStatus, which also
 * stores it in private SharedPreferences so the static is...Expanding helpers can check progress
 * without a service instance. A CANCEL intent is acted on at once in onStartCommand on the main
 * thread, setting volatile state that the worker checks after loading or expanding.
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

public class Audio465978_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance in the process and replaced after a successful load or expansion;
     * EXPAND and SAVE work on it, so they depend on an earlier LOAD or setCurrentPlaylist call.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a CANCEL in onStartCommand on the main thread and read on the worker thread, hence
     * volatile; nothing here resets it for this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each load and save; onStartCommand and onDestroy mark it cancelled from another
     * thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirror of the last status written to preferences; the ERROR and PLAYLIST_NOT_LOADED
     * broadcasts report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio465978_PlaylistManager()
        {
        super("Audio465978_PlaylistManager");
    }

    /**
     * Sends an ERROR broadcast carrying the current status name, so receivers learn which stage
     * failed; the file name and playlist id extras are added only when known.
     */
    private void broadcastError(final String fileName, final String playlistId)
        {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev180329.app893586.Audio465978.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null)
            {
            intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", fileName);
            }
        if (playlistId != null)
            {
            intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID", playlistId);
            }
        this.broadcastManager.sendBroadcast(intent);
        }

    private void broadcastPlaylistSaved(final String filename)
        {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev180329.app893586.Audio465978.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
        }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so this load accepts the
     * file whatever its timestamp; an intent without this extra gets a one-day limit (86400000 ms)
     * instead.
     */
    static Intent createLoadIntent(final Context context, final String filename)
        {
        final Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio465978.PlaylistManager.action.LOAD", null, context, Audio465978_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
        }

    public static String getActionPrefix()
        {
        return "com.mivorio.dev180329.app893586.Audio465978.PlaylistManager.";
        }

    static void setCurrentPlaylist(final Playlist playlist)
        {
        Audio465978_PlaylistManager.currentPlaylist = playlist;
        }

    /**
     * Returns the read playlist, or null on any other outcome. When the loader reports cancelled
     * or failed right after open, null comes back without a status change, so the status stays
     * LOADING as onHandleIntent set it; the other paths set STALE, FRESH, NOT_FOUND or
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis)
        {
        PlaylistStatus status;
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
            {
            try
                {
                // Taken before open so the age is measured from when loading began.
                final long when = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (this.loader.isCancelled())
                    {
                    return playlist;
                    }
                if (this.loader.isFailed())
                    {
                    return playlist;
                    }
                // Example: maxAgeMillis 86400000 and a file modified 25 hours ago gives age
                // 90000000, which is STALE. A modification time in the future gives a negative
                // age, which is also STALE.
                final long age = when - this.loader.timestamp;
                // A positive maximum age rejects playlists that are too old or dated in the future
                if (maxAgeMillis > 0L)
                    {
                    if (age >= 0L)
                        {
                        if (age > maxAgeMillis)
                            {
                            this.setStatus(PlaylistStatus.STALE);
                            return playlist;
                            }
                        }
                    else
                        {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                        }
                    }
                // Reached only when the age check passes or is disabled; AudioService is told
                // before onHandleIntent replaces the static playlist.
                playlist = this.loader.read(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
                }
            catch (FileNotFoundException e_1)
                {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
                }
            catch (IOException e)
                {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                }
            this.setStatus(status);
            }
        return playlist;
        }

    /**
     * Writes the playlist through a PlaylistLoader built around it. A null playlist, a null or
     * empty name, or an IOException all end in ERROR_SAVING with an ERROR broadcast carrying the
     * name; success sets SAVED and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
           {
        if (playlist != null && filename != null && !"".equals(filename))
            {
            // While the status is SAVING, onDestroy leaves the loader running instead of
            // cancelling it.
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null)
                {
                try
                    {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                    return;
                    }
                catch (IOException e)
                    {
                    e.printStackTrace();
                    }
                }
            else
                {
                return;
                }
            }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
        }

    /**
     * The field and the stored copy are written together so both always show the same status.
     */
    private void setStatus(PlaylistStatus status)
        {
        this.status = status;
        this.saveStatus("STATUS", status);
        }

    private void saveStatus(final String name, final PlaylistStatus status)
        {
        final SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev180329.app893586.Audio465978.PlaylistManager", MODE_PRIVATE);
        if (sp != null)
            {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
                {
                editor.putString(name, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
                }
            }
        }

    static Playlist getCurrentPlaylist()
        {
        return Audio465978_PlaylistManager.currentPlaylist;
        }

    /**
     * Reads the stored status, so callers need only a context and not the running service; with
     * nothing stored it returns UNKNOWN. The value is written with name(), which valueOf turns
     * back into the constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
        {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev180329.app893586.Audio465978.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
            {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        return status;
        }

    static boolean isExpanding(final ContextWrapper contextWrapper)
        {
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
        }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
        {
        final PlaylistStatus status = readStatus(contextWrapper);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
        }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
        {
        final PlaylistStatus status = readStatus(contextWrapper);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
        }

    @Override
    public void onCreate()
        {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        }

    @Override
    public void onDestroy()
        {
        // A save in progress is left to finish; otherwise a running or pending load is marked
        // cancelled, which loadPlaylist and onHandleIntent check.
        if (this.status != PlaylistStatus.SAVING)
            {
            if (this.loader != null)
                {
                if (this.loader.isRunning() || this.loader.isPending())
                    {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                }
            }
        // Expansion is cancelled whatever the current status.
        if (this.expander != null)
            {
            if (this.expander.isPending() || this.expander.isRunning())
                {
                this.expander.cancel();
                }
            }
        super.onDestroy();
        }

    @Override
    protected void onHandleIntent(final Intent intent)
        {
        if (intent != null)
            {
            final String action = intent.getAction();
            if ("com.mivorio.dev180329.app893586.Audio465978.PlaylistManager.action.LOAD".equals(action))
                {
                // LOADING is stored before the file name is checked, so a null or empty name moves
                // straight to ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME");
                if (filename != null && !"".equals(filename))
                    {
                    Playlist playlist = this.loadPlaylist(filename, intent.getLongExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
                    // Results are published only if neither the service, the loader nor the
                    // expander was cancelled meanwhile; otherwise CANCELLED_LOADING is set and an
                    // ERROR broadcast sent.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled()))
                        {
                        if (playlist != null)
                            {
                            if (playlist != null)
                                {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev180329.app893586.Audio465978.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                // The static playlist is replaced before the broadcast goes out,
                                // so receivers calling getCurrentPlaylist see the new one.
                                Audio465978_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                                }
                            return;
                            }
                        // A null playlist here means the file was stale, missing, unreadable or
                        // the loader failed at open; the STATUS extra tells which, reading LOADING
                        // in the last case.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev180329.app893586.Audio465978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        broadcastIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                        }
                    else
                        {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        }
                    }
                else
                    {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                    }
                }
            else
                {
                if ("com.mivorio.dev180329.app893586.Audio465978.PlaylistManager.action.EXPAND".equals(action))
                    {
                    this.setStatus(PlaylistStatus.EXPANDING);
                    // Expansion works on whatever playlist was last loaded or set; with none, it
                    // ends in ERROR_EXPANDING with an ERROR broadcast that has no id.
                    final Playlist unexpandedPlaylist = Audio465978_PlaylistManager.currentPlaylist;
                    boolean success = false;
                    String outputfileName = null;
                    if (unexpandedPlaylist != null)
                        {
                        final String playlistId = unexpandedPlaylist.id;
                        // The four array ids must all be supplied: 0 is not a valid resource id,
                        // so getStringArray throws Resources.NotFoundException for any missing
                        // one.
                        int filesResId = intent.getIntExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", 0);
                       final int descriptionsResId = intent.getIntExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        final int trackTypesResId = intent.getIntExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        outputfileName = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME");
                        // The save-after-expanding flag is read unless the name is the empty
                        // string; a null name still reads it, and savePlaylist then reports
                        // ERROR_SAVING.
                        if (!"".equals(outputfileName))
                            {
                            success = intent.getBooleanExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                            }
                        Playlist expandedPlaylist = null;
                        // Checked before any resources are read or an expander is created.
                        if (this.cancelled)
                            {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, unexpandedPlaylist.id);
                            }
                        else if (unexpandedPlaylist != null)
                            {
                            final Resources resources = this.getResources();
                            if (resources != null)
                                 {
                                 // The new expander copies title, id and metadata from the current
                                 // playlist; expand then takes the four arrays and build produces
                                 // the new playlist.
                                 this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                                if (this.expander != null)
                                    {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    this.expander.description = unexpandedPlaylist.description;
                                    this.expander.author = unexpandedPlaylist.author;
                                    this.expander.imageUrl = unexpandedPlaylist.imageUrl;
                                    expandedPlaylist = this.expander.expand( files, titles, descriptions, trackTypes ).build();
                                    }
                                }
                            }
                        // A cancel during expansion wins over a built result, so nothing is
                        // published or saved.
                        if (null != this.expander && this.expander.isCancelled())
                            {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, playlistId);
                            return;
                            } 
                        if (expandedPlaylist != null)
                            {
                            // AudioService is given the playlist as it was before expansion, while
                            // the static field and the broadcast use the expanded one.
                            this.setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(unexpandedPlaylist);
                            if (expandedPlaylist != null)
                                {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev180329.app893586.Audio465978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                Audio465978_PlaylistManager.currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                                }
                            // Saving runs on the same worker thread after the broadcast, so
                            // PLAYLIST_SAVED or an ERROR follows PLAYLIST_EXPANDED.
                            if (success)
                                {
                                this.savePlaylist(expandedPlaylist, outputfileName);
                                }
                            }  
                         else
                            {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                            return;
                            }
                        }
                    else
                        {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, null);
                        return;
                        } 
                    }
                              else
                    {
                    // SAVE writes the current static playlist. CANCEL needs no work here because
                    // onStartCommand already acted on it, and other actions are ignored.
                    if ("com.mivorio.dev180329.app893586.Audio465978.PlaylistManager.action.SAVE".equals(action))
                        {
                        this.setStatus(PlaylistStatus.SAVING);
                        final String fileName = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME");
                        this.savePlaylist(Audio465978_PlaylistManager.currentPlaylist, fileName);
                        }
                    else
                        {
                        "com.mivorio.dev180329.app893586.Audio465978.PlaylistManager.action.CANCEL".equals(action);
                        }
                        }
                }
            }
        }


   /**
    * Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
    * expander while the worker is still busy with an earlier intent.
    */
   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId)
        {
        if (intent != null)
            {
            if ("com.mivorio.dev180329.app893586.Audio465978.PlaylistManager.action.CANCEL".equals(intent.getAction()))
                {
                this.cancelled = true;
                if (this.loader != null)
                    {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                if (this.expander != null)
                    {
                    this.expander.cancel();
                    }
                // stopSelf ends the service, and onDestroy then repeats the cancellation for
                // anything still pending or running; the CANCEL intent is still passed to super
                // below.
                this.stopSelf();
                }
            }
        return super.onStartCommand(intent, flags, startId);
        }
}
