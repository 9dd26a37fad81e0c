/*
 * Runs playlist work on a single background worker, one queued intent at a time: loading a
 * playlist file, expanding the current playlist from string-array resources, and saving it. Each
 * step records a status in a volatile field and in private shared preferences, so other components
 * can poll it through the static readStatus helpers without binding to the service. Results go out
 * as local broadcasts carrying the filename, playlist id or status name. The static
 * currentPlaylist is set by the load and expand broadcasts and read by expand and save. Cancel
 * intents are caught in onStartCommand on the main thread, which sets flags the worker checks
 * after each step.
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

public class Audio466018_PlaylistManager extends IntentService {
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and reach into these
   * objects to cancel them while onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set by a cancel intent; onHandleIntent checks it after a load and before an expansion.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives one service instance: the service stops itself when its queue drains,
   * but the field keeps its value while the process lives.
   */
  private static Playlist currentPlaylist = null;
  
  /**
   * Preferences file and key under which setStatus persists the status name and readStatus reads
   * it back.
   */
  private static final String statusContextName = "com.mivorio.dev180329.app893586.Audio466018.PlaylistManager";
  private static final String statusKeyName = "STATUS";
  
  private static final String actionPrefix = "com.mivorio.dev180329.app893586.Audio466018.PlaylistManager.";
  private static final String actionLoad = actionPrefix + "action.LOAD";
  private static final String actionExpand = actionPrefix + "action.EXPAND";
  private static final String actionSave = actionPrefix + "action.SAVE";
  private static final String actionCancel = actionPrefix + "action.CANCEL";

  private static final String playlistLoadedBroadcast = actionPrefix + "broadcast.PLAYLIST_LOADED";
  private static final String playlistNotLoadedBroadcast = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String playlistExpandedBroadcast = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
  private static final String playlistSavedBroadcast = actionPrefix + "broadcast.PLAYLIST_SAVED";
  private static final String managerErrorBroadcast = actionPrefix + "broadcast.ERROR";

  private static final String extraFilename = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";
  private static final String extraPlaylistId = "com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID";
  private static final String extraStatus = "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS";
  private static final String extraMaxAge = "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String extraSaveAfterExpanding = "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String extraFilesResId = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID";
  private static final String extraTitlesResId = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID";
  private static final String extraDescriptionsResId = "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String extraTrackTypesResId = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * 86400000 ms is 24 hours, used only when a load intent carries no max-age extra.
   */
  private static final long DEFAULT_MAX_AGE = 86400000L;

  public Audio466018_PlaylistManager() {
    super("Audio466018_PlaylistManager");
  }
  
  /**
   * The max age of 0 makes loadPlaylist skip the age check, so a file of any age is accepted.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(actionLoad, null, context, Audio466018_PlaylistManager.class);
    intent.putExtra(extraFilename, filename);
    intent.putExtra(extraMaxAge, 0L);
    return intent;
  }

  /**
   * Opens the file, compares its stored timestamp with the time the load began, and reads it only
   * when young enough. Returns null when cancelled, failed, stale, missing or unreadable, with the
   * status telling which. Example: maxAge 86400000 and a timestamp 3600000 ms before the start
   * gives an age of 3600000, within range, so FRESH.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        long loadStartTimeMillis = System.currentTimeMillis();
        playlistLoader.open(this, filename);
        if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
          long millisAge = loadStartTimeMillis - playlistLoader.timestamp;
          // && binds tighter than ||, so this reads maxAge <= 0 || (0 <= age <= maxAge); a
          // timestamp later than the start time gives a negative age and counts as STALE.
          if (maxAge <= 0 || millisAge >= 0 && millisAge <= maxAge) {
            playlist = playlistLoader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before the loaded broadcast is sent.
            AudioService.onPlaylistLoaded(playlist);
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
    return playlist;
  }

  /**
   * Null playlist, null or empty filename, or an IOException all end in ERROR_SAVING and an error
   * broadcast; only a completed save broadcasts the saved event.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null) {
        return;
      }
      try {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        // Returning here keeps success from falling through to the error status below.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast helper uses this manager, so it must be set before onHandleIntent runs.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Stop a load that is still running, unless a save is in progress
    if (status != PlaylistStatus.SAVING && 
        playlistLoader != null && 
        (playlistLoader.isPending() || playlistLoader.isRunning()))
    {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // An expansion still under way is stopped so it does not keep running after the service is
    // gone.
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (actionLoad.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(extraFilename);
        // The 24-hour default applies only when the extra is absent; createLoadIntent always sets
        // 0.
        long maxAge = intent.getLongExtra(extraMaxAge, DEFAULT_MAX_AGE);
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation outranks a result: even if a playlist was read, a cancel flag set
          // meanwhile reports CANCELLED_LOADING instead of the loaded broadcast.
          if (cancelled || 
              playlistLoader != null && playlistLoader.isCancelled() ||
              playlistExpander != null && playlistExpander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            broadcastPlaylistLoaded(filename, playlist);
          } else {
            // Status here may be STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader
            // flagged failure without throwing; the broadcast carries it so receivers can tell
            // why.
            broadcastPlaylistNotLoaded(filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (actionExpand.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the static current playlist, so a load or expansion must have
        // succeeded earlier in the process.
        Playlist playlist = getCurrentPlaylist();
        if (playlist != null) {
          String playlistId = playlist.id;
          // Callers must supply all four resource ids; each missing id defaults to 0.
          int filesResId = intent.getIntExtra(extraFilesResId, 0);
          int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
          int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
          int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
          String filename = intent.getStringExtra(extraFilename);
          boolean saveAfterExpand; 
          // A null filename passes this test when the flag is set; savePlaylist then rejects it
          // with ERROR_SAVING.
          saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(extraSaveAfterExpanding, false);
          Playlist expandedPlaylist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (playlistExpander != null) {
                String[] tracks = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                // Reads the volatile field once so the chained calls below use one object.
                Playlist.PlaylistExpander expander = playlistExpander;
                expander.description = playlist.description;
                expander.imageUrl = playlist.imageUrl;
                expander.author = playlist.author;
                // The four arrays are handed over as parallel lists, one entry per track.
                expandedPlaylist = expander
                  .expand(tracks, titles, descriptions, trackTypeStrings)
                  .build();
              }
            }
          }
          // Cancellation is checked before the result, so a cancelled expander never reports
          // EXPANDED.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the playlist as it was before expansion, while the broadcast
            // carries the expanded one and makes it current.
            AudioService.onPlaylistExpanded(playlist);
            broadcastPlaylistExpanded(expandedPlaylist);
            // Saving runs after the expanded broadcast, so receivers see EXPANDED before SAVING
            // and SAVED.
            if (saveAfterExpand) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (actionSave.equals(action)) {
        // savePlaylist sets SAVING again itself when its input is valid; on invalid input the
        // status goes straight to ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra(extraFilename));
      } else if (actionCancel.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread as soon as the intent arrives, so a cancel takes
    // effect while the worker is mid-task; the intent is still queued by super, where
    // onHandleIntent ignores it.
    if (intent != null && actionCancel.equals(intent.getAction())) {
      cancelled = true;
      if (playlistLoader != null) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      // Stopping the service triggers onDestroy, which cancels any loader or expander still
      // pending or running.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * Carries the current status name so receivers learn which step failed; filename and playlist id
   * are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(managerErrorBroadcast);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(extraStatus, status.name());
    if (filename != null) {
      intent.putExtra(extraFilename, filename);
    }
    if (playlistId != null) {
      intent.putExtra(extraPlaylistId, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * The field serves this instance; the preference serves other components through readStatus.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatus(statusKeyName, newStatus);
  }
  
  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(playlistLoadedBroadcast);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The playlist becomes current before the broadcast, so a receiver calling
      // getCurrentPlaylist sees it.
      setCurrentPlaylist(playlist);
      intent.putExtra(extraFilename, filename);
      intent.putExtra(extraPlaylistId, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }    
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(playlistSavedBroadcast);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(extraFilename, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(playlistExpandedBroadcast);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      setCurrentPlaylist(playlist);
      intent.putExtra(extraPlaylistId, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }    
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(playlistNotLoadedBroadcast);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(extraStatus, status.name());
    intent.putExtra(extraFilename, filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void saveStatus(String statusName, PlaylistStatus newStatus) {
    SharedPreferences sharedPreferences = getSharedPreferences(statusContextName, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(statusName, newStatus.name());
        // commit writes synchronously, so the status is on disk before the next step or broadcast.
        editor.commit();
      }
    }
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  public static String getActionPrefix() {
    return actionPrefix;
  }
  
  static boolean isExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as saving too.
   */
  static boolean isSaving(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING also counts as busy loading.
   */
  static boolean isBusyLoading(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Returns UNKNOWN when nothing was stored yet; valueOf throws IllegalArgumentException if the
   * stored name matches no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = wrapper.getSharedPreferences(statusContextName, Context.MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains(statusKeyName)) {
      status = PlaylistStatus.valueOf(sharedPreferences.getString(statusKeyName, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

}
