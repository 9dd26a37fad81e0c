/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. The intent's action picks the job:
 * onHandleIntent either calls loadPlaylist or savePlaylist, or builds an expanded playlist from
 * string-array resources. The last loaded or expanded playlist is kept in a static field that
 * other classes reach through getCurrentPlaylist and setCurrentPlaylist. Each status change is
 * stored in a volatile field and also written to shared preferences, so readStatus and the is...
 * checks can query it from any context. Cancel requests are caught in onStartCommand on the
 * calling thread, where they mark the running loader or expander cancelled while a job is still in
 * progress.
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

/**
* An {@link IntentService} subclass for handling asynchronous task requests in
* a service on a separate handler thread.
*/
public class Audio465979_PlaylistManager extends IntentService {
  /**
   * All action and broadcast names are built from this prefix.
   */
  private static final String ACTION_PREFIX = "com.mivorio.dev180329.app893586.Audio465979.PlaylistManager.";

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  /**
   * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so it reaches only
   * receivers registered in this process.
   */
  static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

  static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

  static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";


  private static final String EXTRA_PREFIX = "com.mivorio.dev180329.app893586.PlaylistManager.extra.";

  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  /**
   * Resource ids of the string arrays that the expand action reads; each defaults to 0 when the
   * extra is absent.
   */
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  /**
   * A value of 0 or less turns off the age check, because loadPlaylist tests age only when this is
   * positive; when the extra is absent, onHandleIntent uses 86400000 ms (24 * 60 * 60 * 1000, one
   * day).
   */
  static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";


  // Preferences holding the last status
  private static final String PREFS_NAME = "com.mivorio.dev180329.app893586.Audio465979.PlaylistManager";
  /**
   * Key under which the PlaylistStatus enum name is stored.
   */
  private static final String PREF_STATUS = "STATUS";


  /**
   * Static, so it outlives a single service instance for as long as the process lives; it is set
   * after a successful load or expand and read by the expand and save actions.
   */
  private static Playlist currentPlaylist = null;

  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  /**
   * These fields are volatile because onStartCommand and onDestroy read them on the main thread
   * while onHandleIntent writes them on the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set to true by a cancel request; the load and expand paths check it after their work.
   */
  private volatile boolean cancelled;

  private volatile Playlist.PlaylistLoader loader;

  /**
   * In-memory copy of the last status; broadcastError reads it to fill EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * The name passed to IntentService is used to name its worker thread.
   */
  public Audio465979_PlaylistManager() {
    super(Audio465979_PlaylistManager.class.getSimpleName());
  }

  /**
   * Creates an intent that loads the playlist from the given file, whatever its age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Audio465979_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A zero max age makes loadPlaylist accept the file whatever its timestamp.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Opens the file and reads it only when it is fresh enough, recording the reason in status
   * otherwise. Returns null when the load is cancelled, fails, finds a stale file, finds no file,
   * or hits an I/O error.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long nowMillis = System.currentTimeMillis();
        loader.open(this, filename);
        if (!loader.isCancelled() && !loader.isFailed()) {
          long playlistAgeMillis = nowMillis - loader.timestamp;
          // Rejects the file only when the max age is positive and the age is negative (timestamp
          // in the future) or too large. For example, with maxAge 86400000 and a timestamp
          // 90000000 ms old, the age exceeds the max, so the file is marked STALE and null is
          // returned.
          if (!(maxAgeMillis > 0L && (playlistAgeMillis < 0L || playlistAgeMillis > maxAgeMillis))) {
            playlist = loader.read(this);
            updateStatus(PlaylistStatus.FRESH);

            // AudioService is notified only after a successful read.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            updateStatus(PlaylistStatus.STALE);
          }
        }
      } catch(FileNotFoundException e) {
        // A missing file gets its own status and no stack trace, so receivers can tell it apart
        // from a read error.
        updateStatus(PlaylistStatus.NOT_FOUND);
      } catch(IOException e) {
        e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Reads the status that writeStatusPref saved, so it works from any context even when no service
   * instance exists. It returns UNKNOWN when nothing has been written yet.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Saves only when there is a playlist and a non-empty filename. On success it sets SAVED, sends
   * the saved broadcast and returns early. Every other path, including an IOException, falls
   * through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      updateStatus(PlaylistStatus.SAVING);

      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          updateStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
          return;
        } catch(IOException e) {
          e.printStackTrace();
        }
      }
    }

    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void updateStatus(PlaylistStatus status) {
    // The field is set before the status is persisted, so a broadcastError call made right after
    // sees the new status.
    this.status = status;
    writeStatusPref(PREF_STATUS, status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(Audio465979_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(Audio465979_PlaylistManager.EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void writeStatusPref(String name, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString(name, status.name());
        // commit writes synchronously, so a readStatus call made after this returns sees the
        // value; this runs on the worker thread.
        edit.commit();
      }
    }
  }

  /**
   * These checks read the persisted status, not the field, so they work from components that hold
   * no service instance.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name is always included; the filename and playlist id are added only when they
    // are non-null.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // onCreate runs before any intent is delivered, so every broadcast path can rely on this
    // manager being set.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  // Cancels any loading or expanding still in progress
  @Override
  public void onDestroy() {
    // A save in progress is not interrupted: the loader is left alone while the status is SAVING,
    // so the file write can finish.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Handles load, expand and save requests.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    // Runs on the worker thread, one queued intent at a time. Each branch sets a working status
    // first, so the is... checks report LOADING, EXPANDING or SAVING while the job runs.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        updateStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day when the caller gave no max age.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);

          // Cancellation is checked after loading and takes precedence over any playlist that was
          // read, giving CANCELLED_LOADING and an error broadcast.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is set before sending, so receivers that call
                // getCurrentPlaylist see the new playlist.
                setCurrentPlaylist(playlist);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
              }
            } else {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Carries the status that loadPlaylist set, such as STALE or NOT_FOUND, so receivers
              // can tell why nothing loaded.
              broadcast.putExtra(EXTRA_STATUS, status.name());
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcast);
            }
          }
        } else {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // Expanding needs an existing currentPlaylist, normally one set by an earlier load.
        updateStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = null;
        Playlist expandedPlaylist = null;
        if (currentPlaylist != null) {
          final String playlistId = currentPlaylist.id;
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A save after expanding happens only when it was requested and the filename is not
          // empty.
          boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          // Already cancelled: report it and skip the expansion
          if (cancelled) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
          } else if (currentPlaylist != null) {
            final Resources res = getResources();

            if (res != null) {
              expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
              if (expander != null) {
                final String[] files = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descriptionsResId);
                final String[] trackTypes = res.getStringArray(trackTypesResId);

                // The expander is created with the id and title; author, image URL and category
                // are copied onto it before expand runs.
                expander.author = currentPlaylist.author;

                expander.imageUrl = currentPlaylist.imageUrl;
                expander.category = currentPlaylist.category;

                // Both locals hold the built result: playlist decides the outcome below, and
                // expandedPlaylist replaces the current playlist.
                playlist = expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // A cancelled expander takes precedence over any playlist it may already have built.
          if (expander != null && expander.isCancelled()) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            updateStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the playlist from before expansion, because setCurrentPlaylist
            // replaces it only afterwards.
            AudioService.onPlaylistExpanded(currentPlaylist);

            if (expandedPlaylist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(expandedPlaylist);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcast);
            }

            if (saveAfterExpanding) {
              // savePlaylist sets its own SAVED or ERROR_SAVING status and sends its own
              // broadcast.
              savePlaylist(playlist, filename);
            }
          } else {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        updateStatus(PlaylistStatus.SAVING);

        // Saves whatever playlist was last loaded or expanded; savePlaylist handles a null
        // playlist or an empty filename by reporting ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancel requests are handled in onStartCommand
      }
    }
  }

  // Override to handle cancel requests
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread for each start request, before the intent is queued for
    // onHandleIntent, so a cancel can reach a job already running on the worker.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        if (loader != null) {
          // Setting the state directly is what makes isCancelled true, which both loadPlaylist and
          // onHandleIntent check.
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }

        // Stopping leads to onDestroy, which cancels any loader or expander that is still running
        // or pending.
        stopSelf();
      }
    }

    // super queues every intent, including cancel requests, which onHandleIntent then ignores.
    return super.onStartCommand(intent, flags, startId);
  }
}
