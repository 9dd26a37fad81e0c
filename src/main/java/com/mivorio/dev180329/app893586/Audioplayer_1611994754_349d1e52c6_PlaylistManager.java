/*
 * Runs playlist loading, expansion and saving as queued background work, and reports each outcome
 * through local broadcasts. The intent's action picks the branch in onHandleIntent. Every step
 * records a PlaylistStatus both in a field and in shared preferences under "STATUS", so other
 * components can poll progress through the static readers. A loaded or expanded playlist is kept
 * in a static field shared across the process; expansion and a plain save read that field, so a
 * load or setCurrentPlaylist must come first. Cancel intents are caught in onStartCommand on the
 * main thread, which flags the running loader or expander while the worker thread is still busy.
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

public class Audioplayer_1611994754_349d1e52c6_PlaylistManager extends IntentService
{
  private LocalBroadcastManager broadcastManager;

  /**
   * Holds the last value passed to setStatus; broadcastError and broadcastNotLoaded copy its name
   * into their intents. These fields are volatile because onStartCommand and onDestroy touch them
   * from the main thread while onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status;
  /**
   * One slot serves both loading and saving; whichever operation ran last owns it, and the cancel
   * paths act on that object.
   */
  private volatile Playlist.PlaylistLoader playlistStorage;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile boolean cancelled;

  /**
   * Static, so it outlives service instances; it is replaced by broadcastLoad, broadcastExpand and
   * setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  private static final String BASE_NAME =
    "com.mivorio.dev180329.app893586.Audioplayer_1611994754_349d1e52c6.PlaylistManager";
  private static final String BASE_EXTRA_NAME = "com.mivorio.dev180329.app893586.PlaylistManager";
  private static final String BROADCAST_ACTION_BASE =
    "com.mivorio.dev180329.app893586.Audioplayer_1611994754_349d1e52c6.PlaylistManager.broadcast";

  /**
   * Returns BASE_NAME with a trailing dot; the status itself is stored in the preferences file
   * named BASE_NAME without the dot.
   */
  public static String getPrefsName() {
    return BASE_NAME + ".";
  }

  public Audioplayer_1611994754_349d1e52c6_PlaylistManager() {
    super("Audioplayer_1611994754_349d1e52c6_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Falls back to UNKNOWN when there is no preferences object or no "STATUS" key; a stored string
   * that is not an enum name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences preferences = context.getSharedPreferences(BASE_NAME,
        Context.MODE_PRIVATE);

    if (preferences != null) {
      if (preferences.contains("STATUS")) {
        String statusText = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusText);
      }
    }

    return status;
  }

  /**
   * EXPANDING counts here and in isLoading, so while an expansion runs both methods return true.
   */
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING)  || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING); 
  }

  /**
   * A max age of 0 turns the age check in loadPlaylist off, so the saved file is read however old
   * it is; an intent without this extra would get the 24-hour default of 86,400,000 ms instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(BASE_NAME + ".action.LOAD",
      null, context, Audioplayer_1611994754_349d1e52c6_PlaylistManager.class);
    intent.putExtra(BASE_EXTRA_NAME + ".extra.FILENAME", filename);
    intent.putExtra(BASE_EXTRA_NAME + ".extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * The loader is skipped while status is SAVING, so a save in progress is not marked cancelled
   * when the service shuts down.
   */
  @Override
  public void onDestroy() {
    if ((status != PlaylistStatus.SAVING) && (playlistStorage != null)) {
      if (playlistStorage.isPending() || playlistStorage.isRunning() ) {
        playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if (playlistExpander != null) {
      if (playlistExpander.isPending() || playlistExpander.isRunning()) {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if ((BASE_NAME + ".action.LOAD").equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(BASE_EXTRA_NAME + ".extra.FILENAME");
      long maxAge = intent.getLongExtra(BASE_EXTRA_NAME + ".extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000L);
      if (filename != null && !"".equals(filename)) {
        Playlist playlist = loadPlaylist(filename, maxAge);
        // Any of the three cancel flags wins over the result, so a playlist that was read in full
        // is still reported as CANCELLED_LOADING.
        if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) ||
          (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else {
          // A null result covers stale, missing, unreadable, failed and cancelled files; the
          // status written by loadPlaylist says which case occurred.
          if (playlist == null) {
            broadcastNotLoaded(filename);
          } else {
            broadcastLoad(filename, playlist);
          }
        }
      } else {
        // null or empty filename
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
    } else if ((BASE_NAME + ".action.EXPAND").equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = null;
      Playlist inputPlaylist = getCurrentPlaylist();
      if (inputPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      } else {
        String playlistId = inputPlaylist.id;

        // Four parallel string arrays from the app resources give the URL, title, description and
        // type of each track for the expander.
        int filesResId = intent.getIntExtra(BASE_EXTRA_NAME + ".extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra(BASE_EXTRA_NAME + ".extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra(BASE_EXTRA_NAME + ".extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra(BASE_EXTRA_NAME + ".extra.TRACK_TYPES_RES_ID", 0);

        String filename = intent.getStringExtra(BASE_EXTRA_NAME + ".extra.FILENAME");

        boolean saveAfterExpanding = intent.getBooleanExtra(BASE_EXTRA_NAME + ".extra.SAVE_AFTER_EXPANDING", false);
        // Only an empty filename turns saving off here; a null filename leaves the flag set, and
        // savePlaylist then reports ERROR_SAVING.
        if ("".equals(filename)) {
          saveAfterExpanding = false;
        }

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, inputPlaylist.id);
        } else {
          if (inputPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);

              if (playlistExpander != null) {
                final String[] trackUrlsArray = resources.getStringArray(filesResId);
                final String[] trackTitlesArray = resources.getStringArray(titlesResId);
                final String[] trackDescriptionsArray = resources.getStringArray(descriptionsResId);
                final String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                playlistExpander.description = inputPlaylist.description;
                playlistExpander.author = inputPlaylist.author;
                playlistExpander.imageUrl = inputPlaylist.imageUrl;
                playlistExpander.category = inputPlaylist.category;

                playlist = playlistExpander.expand(trackUrlsArray, trackTitlesArray, trackDescriptionsArray,
                  trackTypesArray).build();
              }
            }
          }
        }

        // Cancellation is checked after expand returns, because onStartCommand can cancel the
        // expander while expand is running.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else {
          if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the input playlist, not the expanded one; broadcastExpand then
            // makes the expanded playlist current.
            AudioService.onPlaylistExpanded(inputPlaylist);

            broadcastExpand(playlist);

            // Saving happens after the broadcast, so the status moves from EXPANDED to SAVING and
            // then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      }
    } else if ((BASE_NAME + ".action.SAVE").equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      final String filename = intent.getStringExtra(BASE_EXTRA_NAME + ".extra.FILENAME");
      // Saves whatever playlist is current; if none is set, savePlaylist broadcasts ERROR_SAVING.
      savePlaylist(getCurrentPlaylist(), filename);
    } else if ((BASE_NAME + ".action.CANCEL").equals(action)) {
      // cancellation is handled in onStartCommand
    }
   }

  /**
   * Opens the file first to read its saved timestamp and reads the tracks only if the age check
   * passes. It returns null on every other path.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    playlistStorage = new Playlist.PlaylistLoader();

    if (playlistStorage != null) {
      try {
        // Taken before open, so the time spent opening the file does not count toward the
        // playlist's age.
        long now = System.currentTimeMillis();
        playlistStorage.open(this, filename);

        // If open leaves the loader cancelled or failed, nothing is read and the status stays
        // LOADING.
        if (!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {
          long savedAt = playlistStorage.timestamp;

          long age = now - savedAt;

          // Example: with maxAge 86,400,000 and a file saved 90,000,000 ms ago, age exceeds
          // maxAge, so the status is STALE and null is returned. A timestamp in the future gives a
          // negative age and is also stale. A maxAge of 0 or less skips the check.
          if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistStorage.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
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
   * Rejects a null playlist and a null or empty filename before touching storage, and reports the
   * error with whatever filename was given.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist == null) || (filename == null) || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // Replacing playlistStorage with a loader that wraps this playlist points onDestroy and
    // onStartCommand at the save, not at an earlier load.
    playlistStorage = new Playlist.PlaylistLoader(playlist);

    if (playlistStorage != null) {
      try {
        playlistStorage.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * The field feeds the broadcast extras, and the preference copy feeds readStatus in other
   * components.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences preferences = getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);

    if (preferences != null) {

      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus call made after setStatus returns sees the
        // new value.
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status name, plus the filename and playlist id only when they are non-null;
   * receivers must handle either extra being absent.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_BASE + ".ERROR");
    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    intent.putExtra(BASE_EXTRA_NAME + ".extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra(BASE_EXTRA_NAME + ".extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra(BASE_EXTRA_NAME + ".extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_BASE + ".PLAYLIST_NOT_LOADED");
    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    intent.putExtra(BASE_EXTRA_NAME + ".extra.STATUS", this.status.name());
    intent.putExtra(BASE_EXTRA_NAME + ".extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastLoad(String filename, Playlist loadedPlaylist) {
    if (loadedPlaylist == null) {
      return;
    }

    Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_BASE + ".PLAYLIST_LOADED");
    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

    // The shared playlist is updated before sending, so a receiver that calls getCurrentPlaylist
    // gets the one just loaded.
    currentPlaylist = loadedPlaylist;

    intent.putExtra(BASE_EXTRA_NAME + ".extra.FILENAME", filename);
    intent.putExtra(BASE_EXTRA_NAME + ".extra.PLAYLIST_ID", loadedPlaylist.id);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_BASE + ".PLAYLIST_SAVED");
    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    intent.putExtra(BASE_EXTRA_NAME + ".extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastExpand(Playlist expandedPlaylist) {
    if (expandedPlaylist == null) {
      return;
    }

    Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_BASE + ".PLAYLIST_EXPANDED");
    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    // As with loading, the expanded playlist becomes current before receivers are told its id.
    currentPlaylist = expandedPlaylist;
    intent.putExtra(BASE_EXTRA_NAME + ".extra.PLAYLIST_ID", expandedPlaylist.id);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Runs on the main thread as each intent arrives, before the intent waits its turn in the worker
   * queue. This lets a cancel reach a loader or expander that is busy inside onHandleIntent. The
   * cancel intent is still passed to super, so it is queued and later ignored by onHandleIntent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId){
    if (intent != null) {
      String action = intent.getAction();
      if ((BASE_NAME + ".action.CANCEL").equals(action)) {

        // Setting the flag before signalling the loader and expander means the checks after
        // loadPlaylist or expand see the cancel even if those objects have already finished.
        cancelled = true;

        if (playlistStorage != null) {
          playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }

        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

}
