/*
 * A background IntentService that loads, expands and saves Playlist objects on its worker thread
 * and reports each outcome as a local broadcast. Callers start it with action intents such as the
 * one built by createLoadIntent. A load or expand result is published through the static
 * sharedPlaylist, which the expand and save actions later read as their input. Each step also
 * writes a PlaylistStatus to a private SharedPreferences file, so other components can query
 * progress through the static isLoading, isSaving and isExpanding helpers without holding an
 * instance. A cancel intent is handled early in onStartCommand, which flags the running loader or
 * expander through volatile fields.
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

public class Audio467026_PlaylistManager extends IntentService
{
    public Audio467026_PlaylistManager()
    {
        // IntentService uses this name for its worker thread; status starts as UNKNOWN in memory
        // only, and nothing is written to preferences until setStatus runs.
        super(SERVICE_NAME);
        status = PlaylistStatus.UNKNOWN;
    }

    //region Constants
    // IntentService action Strings
    private static final String SERVICE_NAME = "Audio467026_PlaylistManager";
    /**
     * The action strings are matched exactly in onHandleIntent and onStartCommand; an intent with
     * any other action is ignored.
     */
    private static final String PlaylistLoadAction = "com.mivorio.dev180329.app893586.Audio467026.PlaylistManager.action.LOAD";
    private static final String PlaylistSaveAction = "com.mivorio.dev180329.app893586.Audio467026.PlaylistManager.action.SAVE";
    private static final String PlaylistExpandAction = "com.mivorio.dev180329.app893586.Audio467026.PlaylistManager.action.EXPAND";
    private static final String PlaylistCancelAction = "com.mivorio.dev180329.app893586.Audio467026.PlaylistManager.action.CANCEL";
    // Intent Extra Strings
    private static final String FileNameExtra = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";
    /**
     * Holds a long count of milliseconds; 0 or a negative value turns off the freshness check in
     * loadPlaylist.
     */
    private static final String MaxAgeMilliSecsExtra = "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PlaylistIdExtra = "com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID";
    private static final String StatusExtra = "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS";
    private static final String TitlesResIdExtra = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID";
    private static final String FilesResIdExtra = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID";
    private static final String DescriptionsResIdExtra = "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TrackTypesResIdExtra = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SaveAfterExpandingExtra = "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Broadcast Receiver Action Strings
    private static final String PlaylistNotLoadedBroadcast = "com.mivorio.dev180329.app893586.Audio467026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Receivers of the local broadcasts tell results apart by these action strings and read the
     * file name, playlist id or status name from the extras above.
     */
    private static final String PlaylistLoadedBroadcast = "com.mivorio.dev180329.app893586.Audio467026.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PlaylistSavedBroadcast = "com.mivorio.dev180329.app893586.Audio467026.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PlaylistExpandedBroadcast = "com.mivorio.dev180329.app893586.Audio467026.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ErrorBroadcast = "com.mivorio.dev180329.app893586.Audio467026.PlaylistManager.broadcast.ERROR";

    // Misc Constants
    private static final String StatusPreferenceKey = "STATUS";
    /**
     * The status is stored under the bare key STATUS in the preferences file named here, not under
     * the longer key prefix that getPrefix returns.
     */
    private static final String PreferencesFilenamePrefix = "com.mivorio.dev180329.app893586.Audio467026.";
    private static final String PreferencesFilename = PreferencesFilenamePrefix + "PlaylistManager";
    private static final String PreferenceKeyPrefix = PreferencesFilename + ".";
    //endregion

    //region Intent Creation Methods
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // An explicit intent for startService, so it reaches only this class, carrying the
        // playlist file name to load.
        Intent intent = new Intent(PlaylistLoadAction, null, context, Audio467026_PlaylistManager.class);
        intent.putExtra(FileNameExtra, playlistFilename);
        intent.putExtra(MaxAgeMilliSecsExtra, (long)0);   // 0 disables the age check
        return intent;
    }
    //endregion

    // private members for managing the Playlist
    private volatile Playlist.PlaylistLoader loader;
    /**
     * These four fields are written by onStartCommand on the main thread and read on the worker
     * thread, which is why they are volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    /**
     * Set in onCreate; every broadcast helper depends on it, so none of them may run before the
     * service is created.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any single service instance; it is replaced whenever a load or expand
     * succeeds, or by setSharedPlaylist.
     */
    private static Playlist sharedPlaylist;

    //region Static Accessors
    public static String getPrefix() { return PreferenceKeyPrefix; }
    static Playlist getSharedPlaylist() { return sharedPlaylist; }
    static void setSharedPlaylist(Playlist playlist) { sharedPlaylist = playlist; }
    /**
     * Reads the persisted status rather than the instance field, so it works from any context;
     * with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PreferencesFilename, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(StatusPreferenceKey))
            status = PlaylistStatus.valueOf(prefs.getString(StatusPreferenceKey, PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an expand can end by
     * saving its result.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    //endregion

    //region Private Methods
    private void setStatus(PlaylistStatus status) {
        // Keeps the in-memory copy, which broadcastError and sendPlaylistNotLoadedNotification
        // read, in step with the persisted copy that getStatus reads.
        this.status = status;
        saveStatusPreference(StatusPreferenceKey, status);
    }
    private void saveStatusPreference(final String name, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PreferencesFilename, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously, so a later getStatus call from another component
                // sees this value once setStatus returns.
                editor.commit();
            }
        }
    }
    /**
     * Returns the parsed playlist only when the file opens, is neither cancelled nor failed, and
     * passes the age check; in every other case it returns null. If the loader ends up cancelled
     * or failed without throwing, no status is set here, so it stays LOADING.
     */
    private Playlist loadPlaylist(final String playlistFilename, final long checkDateOlderThanAgeInMilliseconds) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before opening so that the time spent reading does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                loader.open(this, playlistFilename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // only try to parse new Playlist if reading it wasn't cancelled or failed
                    final long ageInMillis = now - loader.timestamp;
                    // Example: with the 24-hour default of 86,400,000 ms and a file stamped 2
                    // hours ago, the age is 7,200,000 and the playlist is read. A timestamp in the
                    // future gives a negative age and is marked STALE.
                    if (checkDateOlderThanAgeInMilliseconds <= 0 || (ageInMillis >= 0 && ageInMillis <= checkDateOlderThanAgeInMilliseconds)) {
                        newPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent
                        // broadcasts it and publishes it as sharedPlaylist.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }
    /**
     * On success it returns straight after broadcasting SAVED. A null playlist, a null or empty
     * name, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFilename) {
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Overwrites the shared loader field, so a cancel or onDestroy during the save acts on
            // this saving loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }
    //endregion

    //region Broadcast Methods
    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(PlaylistSavedBroadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FileNameExtra, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastError(String playlistFilename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ErrorBroadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus before this to report the right
        // outcome.
        intent.putExtra(StatusExtra, status.name());
        if (playlistFilename != null) intent.putExtra(FileNameExtra, playlistFilename);
        if (playlistID != null) intent.putExtra(PlaylistIdExtra, playlistID);
        broadcastManager.sendBroadcast(intent);
    }
    //endregion

    //region IntentService Method Overrides
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread. Each branch sets a starting
        // status, does its work, then sets a final status and sends exactly one matching
        // broadcast; an expand with saving requested can add a second one from savePlaylist.
        if (intent != null) {
            final String action = intent.getAction();
            if (PlaylistLoadAction.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(FileNameExtra);
                // The 24-hour default applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                final long checkDateOlderThanAgeInMilliseconds = intent.getLongExtra(MaxAgeMilliSecsExtra, 1000L*60*60*24);   // 24 hours
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    Playlist newPlaylist = loadPlaylist(playlistFilename, checkDateOlderThanAgeInMilliseconds);
                    // Cancellation wins over a successful read: if the flag, the loader or the
                    // expander reports cancelled, any loaded playlist is dropped and
                    // CANCELLED_LOADING is sent.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (newPlaylist != null) {
                        sendPlaylistLoadedNotification(playlistFilename, newPlaylist);
                    } else {
                        sendPlaylistNotLoadedNotification(playlistFilename);
                    }
                } else {
                    // A null or empty file name is reported as a load error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (PlaylistExpandAction.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the playlist already published by an earlier load; if there
                // is none, it ends with ERROR_EXPANDING and an error broadcast that carries
                // neither file name nor id.
                final Playlist initialUnexpandedPlaylist = getSharedPlaylist();
                Playlist playlist = null;
                if (initialUnexpandedPlaylist != null) {
                    final String initialUnexpandedPlaylistId = initialUnexpandedPlaylist.id;
                    final int titlesResId = intent.getIntExtra(TitlesResIdExtra, 0);
                    final int filesResId = intent.getIntExtra(FilesResIdExtra, 0);
                    final int descriptionsResId = intent.getIntExtra(DescriptionsResIdExtra, 0);
                    final int trackTypesResId = intent.getIntExtra(TrackTypesResIdExtra, 0);
                    final String outputPlaylistFileName = intent.getStringExtra(FileNameExtra);
                    // A null file name passes this test, so with the save flag set savePlaylist is
                    // still called and reports ERROR_SAVING.
                    final boolean savePlaylistWhenFinished = (!"".equals(outputPlaylistFileName) && intent.getBooleanExtra(SaveAfterExpandingExtra, false));
                    // This check covers a cancel that arrived before expansion began; a cancel
                    // during expansion is caught by the expander check below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialUnexpandedPlaylist.id);
                    } else if (initialUnexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(initialUnexpandedPlaylist.id, initialUnexpandedPlaylist.title);
                            if (expander != null) {
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] files = resources.getStringArray(filesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.title = initialUnexpandedPlaylist.title;    // copy title and description across
                                expander.author = initialUnexpandedPlaylist.author;
                                expander.description = initialUnexpandedPlaylist.description;
                                expander.imageUrl = initialUnexpandedPlaylist.imageUrl;
                                // The four resource arrays are passed to expand, and build
                                // produces the final playlist, which keeps the id, title, author,
                                // description and image URL of the unexpanded one.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialUnexpandedPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the unexpanded playlist, while the broadcast below
                        // publishes the expanded one as sharedPlaylist.
                        AudioService.onPlaylistExpanded(initialUnexpandedPlaylist);
                        sendPlaylistExpandedNotification(playlist);
                        // The save runs only after the expanded broadcast, so receivers get
                        // EXPANDED before any SAVED or save-error broadcast.
                        if (savePlaylistWhenFinished) {
                            savePlaylist(playlist, outputPlaylistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, initialUnexpandedPlaylist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (PlaylistSaveAction.equals(action)) {
                // savePlaylist sets SAVING again when its input is valid; it saves whatever
                // sharedPlaylist holds at this moment.
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = getSharedPlaylist();
                final String outputPlaylistFileName = intent.getStringExtra(FileNameExtra);
                savePlaylist(currentPlaylist, outputPlaylistFileName);
            } else if (PlaylistCancelAction.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel reaches a load
            // or expand that is still in progress instead of waiting behind it. Once set,
            // cancelled stays true for this service instance.
            if (PlaylistCancelAction.equals(action)) {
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
        // The cancel intent is still queued by the superclass; onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A loader in use for saving is left alone, so a save already under way can finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                   { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    //endregion

    private void sendPlaylistLoadedNotification(final String filename, final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PlaylistLoadedBroadcast);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is published before the broadcast goes out, so a receiver that calls
            // getSharedPlaylist gets this one.
            sharedPlaylist = playlist;
            intent.putExtra(FileNameExtra, filename);
            intent.putExtra(PlaylistIdExtra, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    private void sendPlaylistNotLoadedNotification(final String filename) {
        Intent intent = new Intent();
        intent.setAction(PlaylistNotLoadedBroadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // On this path the status is NOT_FOUND, STALE or ERROR_LOADING, or LOADING when the loader
        // failed without throwing.
        intent.putExtra(StatusExtra, status.name());
        intent.putExtra(FileNameExtra, filename);
        broadcastManager.sendBroadcast(intent);
    }
    private void sendPlaylistExpandedNotification(final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PlaylistExpandedBroadcast);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replacing the shared playlist here means a later save action writes out the expanded
            // version.
            sharedPlaylist = playlist;
            intent.putExtra(PlaylistIdExtra, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
