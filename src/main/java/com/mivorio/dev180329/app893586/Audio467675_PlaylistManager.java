/*
 * Runs playlist load, save and expand requests one at a time on the service's worker thread, and
 * announces each outcome with a local broadcast. Each step's status is also written to shared
 * preferences so other components can query it through the static helpers. A static current
 * playlist ties the actions together: a successful load or expand replaces it, save writes it out,
 * and expand reads it as its source, so save and expand depend on an earlier load or
 * setCurrentPlaylist. Cancel requests are caught in onStartCommand, which flags the running loader
 * or expander; onHandleIntent checks those flags after the work returns.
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

public class Audio467675_PlaylistManager extends IntentService {
    /**
     * The action and extra prefixes differ, so receivers must use these exact constants rather
     * than build names from one prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev180329.app893586.Audio467675.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.mivorio.dev180329.app893586.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    private static final String SP_PLAYLIST_MANAGER = ACTION_PREFIX;
    private static final String SP_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance; expand and save read whatever a previous
     * load, expand or setCurrentPlaylist left here.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;

    private LocalBroadcastManager broadcastManager;

    public Audio467675_PlaylistManager() {
        super("Audio467675_PlaylistManager");
    }

    public static String getActionPrefix()
        {return ACTION_PREFIX + ".";}

    /**
     * A max age of 0 means no age limit in loadPlaylist, so this intent reads the file whatever
     * its timestamp; an intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
            context, Audio467675_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns UNKNOWN when the key was never written; any stored value comes from writeStatus,
     * which stores an enum name() that valueOf can parse back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(SP_PLAYLIST_MANAGER,
            Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(SP_STATUS)) {
                status = PlaylistStatus.valueOf(sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, since an expand may end with
        // a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
        {return currentPlaylist;}

    static void setCurrentPlaylist(Playlist pl)
        {currentPlaylist = pl;}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is mid-save is left alone so the file write can finish; a loading loader
        // is marked cancelled, and a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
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
                // The status is persisted before the filename is checked, so readers see LOADING
                // even when the request then fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, maxAge);
                    // Cancellation wins over any result. The expander test looks at whatever
                    // expander an earlier expand left in this instance, and cancelled stays true
                    // for the instance's whole life once set.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl != null) {
                        broadcastPlaylistLoaded(pl, filename);
                    } else {
                        // A null playlist here means loadPlaylist already stored NOT_FOUND, STALE
                        // or ERROR_LOADING, and the broadcast carries that status. A file two days
                        // old with the one-day default, for example, reports STALE.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever current playlist is set; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = null;
                // Reads the static once, so the whole expand works from one source even if another
                // call changes the current playlist meanwhile.
                Playlist src = currentPlaylist;
                if (src != null) {
                    String playlistId = src.id;
                    // The four array resources are read as parallel arrays of file names, titles,
                    // descriptions and track types and passed together to expand.
                    int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int ttResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then reports ERROR_SAVING
                    // instead of writing.
                    boolean saveAfter = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src.id);
                    } else if (src != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while expand is running.
                            expander = new Playlist.PlaylistExpander(src.id, src.title);
                            if (expander != null) {
                                String fn[] = resources.getStringArray(fileResId);
                                String ti[] = resources.getStringArray(titlesResId);
                                String de[] = resources.getStringArray(descResId);
                                String tt[] = resources.getStringArray(ttResId);

                                // Description, image URL and author are copied from the source,
                                // since the constructor takes only the id and title.
                                expander.description = src.description;
                                expander.imageUrl = src.imageUrl;

                                expander.author = src.author;

                                pl = expander.expand(fn, ti, de, tt).build();
                            }
                        }
                    }

                    // Checked before the result, so a cancelled expand reports CANCELLED_EXPANDING
                    // even if it still built a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist; the expanded one becomes
                        // current only inside broadcastPlaylistExpanded just below.
                        AudioService.onPlaylistExpanded(src);

                        broadcastPlaylistExpanded(pl);

                        if (saveAfter) {
                            savePlaylist(pl, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // handled by onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach
     * work that onHandleIntent is already doing. stopSelf then ends the service, so intents still
     * queued behind the current one are not handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The cancel intent still goes to the queue; if it is reached, onHandleIntent treats it as
        // a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets SAVING again because the expand path arrives here with status EXPANDED. A new loader
     * replaces the field, so a later cancel or onDestroy acts on this save's loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * After open reads the file's timestamp, the age is now minus that timestamp. With a max age
     * of 86400000 and a file written 3600000 ms ago, the age is 3600000, so the file is read and
     * marked FRESH. A timestamp in the future gives a negative age, which counts as STALE unless
     * max age is 0 or less. If open leaves the loader cancelled or failed, the status stays
     * LOADING and the method returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();

                // load from local file
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;

                    if (maxAge <= 0 || (age >=0 && age <= maxAge)) {
                        pl = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * The field supplies the status in broadcasts from this instance, and the preference serves
     * the static readers in other components.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(SP_STATUS, newStatus);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = this.getSharedPreferences(SP_PLAYLIST_MANAGER,
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus called from elsewhere sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell a cancel from a failure; filename and id
     * are added only when known.
     */
    private void broadcastError(String filename, String id) {
        Intent in = new Intent();
        in.setAction(ACTION_PLAYLIST_ERROR);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            in.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            in.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(in);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent in = new Intent();
        in.setAction(ACTION_PLAYLIST_NOT_LOADED);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(EXTRA_STATUS, status.name());
        in.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(in);
    }

    /**
     * No status extra is sent; a receiver can call readStatus, which returns SAVED at this point.
     */
    private void broadcastSaved(String filename) {
        Intent in = new Intent();
        in.setAction(ACTION_PLAYLIST_SAVED);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(in);
    }

    private void broadcastPlaylistLoaded(Playlist pl, String filename) {
        Intent in = new Intent();
        in.setAction(ACTION_PLAYLIST_LOADED);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so receivers that call getCurrentPlaylist on delivery get the
        // playlist this broadcast announces.
        currentPlaylist = pl;
        in.putExtra(EXTRA_FILENAME, filename);
        in.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        broadcastManager.sendBroadcast(in);
    }

    private void broadcastPlaylistExpanded(Playlist pl) {
        Intent in = new Intent();
        in.setAction(ACTION_PLAYLIST_EXPANDED);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the source playlist with the expanded one, which later save actions will write.
        currentPlaylist = pl;
        in.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        broadcastManager.sendBroadcast(in);
    }
}
