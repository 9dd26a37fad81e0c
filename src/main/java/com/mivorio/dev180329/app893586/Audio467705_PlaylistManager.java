/*
 * Runs playlist loading, expansion from string-array resources, and saving on a background worker
 * thread, and reports each outcome as a local broadcast. Each request arrives as an Intent whose
 * action picks the job. A load reads a named file and checks its age. An expand rebuilds the
 * in-memory playlist from resource arrays and may save it afterwards. A save writes the current
 * playlist to a file. The playlist lives in a static field shared across service instances, and
 * the job status is both kept in a volatile field and written to SharedPreferences, so static
 * helpers can query it with any ContextWrapper. A cancel request is acted on in onStartCommand on
 * the calling thread, setting flags that the worker checks after its long steps.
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

public class Audio467705_PlaylistManager   extends IntentService  {
      /**
       * All status reads and writes share this preferences file and the one STATUS_KEY entry, so
       * only the most recent job's status is visible.
       */
      private static final String SHARED_PREFERENCES = "com.mivorio.dev180329.app893586.Audio467705.PlaylistManager";
      private static final String STATUS_KEY = "STATUS";
      private static final String ACTION_PREFIX = "com.mivorio.dev180329.app893586.Audio467705.PlaylistManager.";
      private static final String EXTRA_PREFIX = "com.mivorio.dev180329.app893586.PlaylistManager.";
      private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
      private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
      private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
      private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
      private static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
      private static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
      private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
      private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
      private static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
      private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
      private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
      private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
      private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
      private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
      private static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
      private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
      private static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
      private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

      /**
       * Static so it outlives each service instance: the service can be destroyed when its queue
       * empties, yet a later EXPAND or SAVE still finds the last loaded or expanded playlist here.
       */
      private static Playlist currentPlaylist;

      private LocalBroadcastManager broadcastManager;
      /**
       * Volatile because onStartCommand and onDestroy read these from the main thread while
       * onHandleIntent replaces them on the worker thread.
       */
      private volatile Playlist.PlaylistLoader loader;
      private volatile Playlist.PlaylistExpander expander;
      /**
       * Set once by a CANCEL request and never cleared, so every job this instance runs afterwards
       * sees it.
       */
      private volatile boolean cancelled;
      private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
      public Audio467705_PlaylistManager() {
            super("Audio467705_PlaylistManager");
      }
      /**
       * The max age of 0 disables the freshness check in loadPlaylist, so any existing file is
       * read whatever its timestamp.
       */
      static Intent createLoadIntent(Context context, String fileName) {
            Intent it = new Intent(ACTION_LOAD, null, context, Audio467705_PlaylistManager.class);
            it.putExtra(FILENAME_EXTRA, fileName);
            it.putExtra(MAX_AGE_MILLISECS_EXTRA, (long) 0);
            return it;
      }
      /**
       * Returns null when the file is missing, unreadable, cancelled, failed or too old. In those
       * cases the status set here explains why, and onHandleIntent reports that status in its
       * not-loaded broadcast.
       */
      private Playlist loadPlaylist(String fileName, long maxAgeMillisec) {
            long now;
            Playlist playlist = null;
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                  try {
                        // The time is taken before open, so the time spent opening does not count
                        // toward the file's age.
                        now = System.currentTimeMillis();
                        loader.open(this, fileName);
                        if (loader.isCancelled() || loader.isFailed()) {
                              playlist = null;
                        } else {
                              long age = now - loader.timestamp;
                              // A max age of zero or less accepts any age. Otherwise the age must
                              // lie in [0, max]. For example, with max 3600000 and a timestamp
                              // 5000 ms ago, the age is 5000 and the file is read. A timestamp in
                              // the future gives a negative age and the playlist is STALE.
                              if (maxAgeMillisec <= (long) 0 || age >= (long) 0 && age <= maxAgeMillisec) {
                                    playlist = loader.read(this);
                                    setStatus(PlaylistStatus.FRESH);
                                    // The audio service is told about the new playlist before the
                                    // loaded broadcast goes out from onHandleIntent.
                                    AudioService.onPlaylistLoaded(playlist);
                              } else {
                                    setStatus(PlaylistStatus.STALE);
                              }
                        }
                  } catch (FileNotFoundException e) {
                        setStatus(PlaylistStatus.NOT_FOUND);
                  } catch (IOException e2) {
                        e2.printStackTrace();
                        setStatus(PlaylistStatus.ERROR_LOADING);
                  }
            }
            return playlist;
      }
      public static String getActionPrefix() {
            return ACTION_PREFIX;
      }
      /**
       * These checks read the persisted status rather than the instance field, so callers outside
       * the service can use them without holding a reference to it.
       */
      static boolean isSavingOrExpanding(ContextWrapper cw) {
            PlaylistStatus status = readStatus(cw);
            return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
      }
      static boolean isLoadingOrExpanding(ContextWrapper cw) {
            PlaylistStatus status = readStatus(cw);
            return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
      }
      static boolean isExpanding(ContextWrapper cw) {
            return readStatus(cw) == PlaylistStatus.EXPANDING;
      }
      static void setCurrentPlaylist(Playlist playlist) {
            currentPlaylist = playlist;
      }
      /**
       * A null playlist or a null or empty filename skips straight to ERROR_SAVING. Only a
       * successful save returns early with SAVED and a saved broadcast. An IOException falls
       * through to the same error path.
       */
      private void savePlaylist(Playlist playlist, String filename) {
            if (playlist != null && filename != null && !"".equals(filename)) {
                  setStatus(PlaylistStatus.SAVING);
                  // The loader field is replaced with a saving loader, so a cancel or onDestroy
                  // during the save acts on this object. onDestroy leaves it running because the
                  // status is SAVING.
                  loader = new Playlist.PlaylistLoader(playlist);
                  if (loader != null) {
                        try {
                              loader.save(this, filename);
                              setStatus(PlaylistStatus.SAVED);
                              broadcastSaved(filename);
                              return;
                        } catch (IOException e) {
                              e.printStackTrace();
                        }
                  } else {
                        return;
                  }
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The error broadcast carries the filename that was passed in, which may be null.
            broadcastError(filename, null);
      }
      private void broadcastSaved(String fileName) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
            broadcastManager.sendBroadcast(broadcastIntent);
      }
      static Playlist getCurrentPlaylist() {
            return currentPlaylist;
      }
      @Override
      public void onCreate() {
            super.onCreate();
            broadcastManager = LocalBroadcastManager.getInstance(this);
      }
      @Override
      protected void onHandleIntent(Intent intent) {
            Audio467705_PlaylistManager playlistManager = this;
            if (intent != null) {
                  String action = intent.getAction();
                  Playlist playlist;
                  String playlistId;
                  if (ACTION_LOAD.equals(action)) {
                        setStatus(PlaylistStatus.LOADING);
                        String fileName = intent.getStringExtra(FILENAME_EXTRA);
                        // When the extra is absent, the max age defaults to 86400000 ms, one day.
                        // createLoadIntent always supplies 0 instead.
                        long maxAgeMillisec = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
                        if (fileName == null || "".equals(fileName)) {
                              setStatus(PlaylistStatus.ERROR_LOADING);
                              broadcastError(fileName, null);
                              return;
                        }
                        playlist = loadPlaylist(fileName, maxAgeMillisec);
                        // Any one of three signals counts as a cancel: the service-wide flag, a
                        // cancelled loader, or a cancelled expander left over from an earlier
                        // expand. Any of them turns the result into CANCELLED_LOADING, even if a
                        // playlist was read.
                        if (!playlistManager.cancelled && !((playlistManager.loader != null && playlistManager.loader.isCancelled()) || (playlistManager.expander != null && playlistManager.expander.isCancelled()))) {
                              Intent broadcastIntent;
                              if (playlist != null) {
                                    if (playlist != null) {
                                          broadcastIntent = new Intent();
                                          broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                                          broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                          // The current playlist is replaced only on success. A
                                          // failed or stale load keeps the previous playlist
                                          // available to EXPAND and SAVE.
                                          currentPlaylist = playlist;
                                          broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
                                          broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                                          playlistManager.broadcastManager.sendBroadcast(broadcastIntent);
                                    }
                                    return;
                              }
                              // Reached when the load ran to completion but produced no playlist.
                              // The status extra tells receivers whether the file was NOT_FOUND,
                              // STALE or ERROR_LOADING.
                              broadcastIntent = new Intent();
                              broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                              broadcastIntent.addCategory("android.intent.category.DEFAULT");
                              broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                              broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
                              broadcastManager.sendBroadcast(broadcastIntent);
                              return;
                        }
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                  }
                  if (ACTION_EXPAND.equals(action)) {
                        boolean saveAfterExpanding;
                        setStatus(PlaylistStatus.EXPANDING);
                        // Expansion starts from whatever playlist was last loaded or expanded. If
                        // none exists, it fails at once without reading any extras.
                        Playlist original = currentPlaylist;
                        if (original == null) {
                              setStatus(PlaylistStatus.ERROR_EXPANDING);
                              broadcastError(null, null);
                              return;
                        }
                        playlistId = original.id;
                        // Each array resource id defaults to 0 when its extra is missing. 0 is not
                        // a valid resource id, so getStringArray would throw for it.
                        int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                        int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                        int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                        int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                        String filename = intent.getStringExtra(FILENAME_EXTRA);
                        // Saving afterwards needs the boolean extra set and a filename other than
                        // the empty string. A null filename still enables it, and savePlaylist
                        // then reports ERROR_SAVING.
                        if ("".equals(filename) || !intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false)) {
                              saveAfterExpanding = false;
                        } else {
                              saveAfterExpanding = true;
                        }
                        if (cancelled) {
                              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                              broadcastError(null, original.id);
                              playlist = null;
                        } else {
                              Resources res = getResources();
                              if (res != null) {
                                    // The expander keeps the original id and title, and its
                                    // author, category and image URL are copied from the original,
                                    // so the expanded playlist keeps the same identity.
                                    playlistManager.expander = new Playlist.PlaylistExpander(original.id, original.title);
                                    if (playlistManager.expander != null) {
                                          String[] files = res.getStringArray(filesResId);
                                          String[] titles = res.getStringArray(titlesResId);
                                          String[] descriptions = res.getStringArray(descriptionsResId);
                                          String[] trackTypes = res.getStringArray(trackTypesResId);
                                          Playlist.PlaylistExpander newExpander = playlistManager.expander;
                                          newExpander.author = original.author;
                                          newExpander.category = original.category;
                                          newExpander.imageUrl = original.imageUrl;
                                          playlist = newExpander.expand(files, titles, descriptions, trackTypes).build();
                                    } else {
                                          playlist = null;
                                    }
                              } else {
                                    playlist = null;
                              }
                        }
                        // The expander is checked after the work because a cancel from
                        // onStartCommand or onDestroy can land while expand is running. This check
                        // takes priority over a non-null result.
                        if (playlistManager.expander != null && playlistManager.expander.isCancelled()) {
                              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                              broadcastError(null, playlistId);
                              return;
                        } else if (playlist != null) {
                              setStatus(PlaylistStatus.EXPANDED);
                              // The audio service is passed the original playlist object, while
                              // the broadcast and the current playlist use the newly built one.
                              AudioService.onPlaylistExpanded(original);
                              if (playlist != null) {
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                    currentPlaylist = playlist;
                                    broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                                    broadcastManager.sendBroadcast(broadcastIntent);
                              }
                              if (saveAfterExpanding) {
                                    // The save runs after the expanded broadcast, so receivers see
                                    // EXPANDED before SAVING and then SAVED or ERROR_SAVING.
                                    savePlaylist(playlist, filename);
                                    return;
                              }
                              return;
                        } else {
                              setStatus(PlaylistStatus.ERROR_EXPANDING);
                              broadcastError(null, playlistId);
                              return;
                        }
                  } else if (ACTION_SAVE.equals(action)) {
                        // savePlaylist sets SAVING again itself. Setting it here marks the job as
                        // saving even when savePlaylist rejects its arguments.
                        setStatus(PlaylistStatus.SAVING);
                        savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
                        return;
                  } else if (ACTION_CANCEL.equals(action)) {
                        // cancelling is handled in onStartCommand
                        return;
                  } else {
                        return;
                  }
            }
      }
      /**
       * The field and the preferences must be updated together: broadcasts read the field, while
       * the static query methods read the preferences.
       */
      private void setStatus(PlaylistStatus status) {
            this.status = status;
            saveStatus(STATUS_KEY, status);
      }
      static PlaylistStatus readStatus(ContextWrapper cw) {
            PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
            SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
            // With no stored entry the result is UNKNOWN. A stored name that matches no enum
            // constant makes valueOf throw IllegalArgumentException.
            return (prefs == null || !prefs.contains(STATUS_KEY)) ? defaultStatus : PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, defaultStatus.name()));
      }
      private void saveStatus(String key, PlaylistStatus status) {
            SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
            if (prefs != null) {
                  SharedPreferences.Editor pe = prefs.edit();
                  if (pe != null) {
                        pe.putString(key, status.name());
                        // commit writes synchronously, so a readStatus call made right after this
                        // returns sees the new value.
                        pe.commit();
                  }
            }
      }
      /**
       * The status extra comes from the current field value, so every caller sets the failure
       * status before calling this.
       */
      private void broadcastError(String fileName, String playlistId) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ERROR_BROADCAST);
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra(STATUS_EXTRA, status.name());
            if (fileName != null) {
                  broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
            }
            if (playlistId != null) {
                  broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
            }
            broadcastManager.sendBroadcast(broadcastIntent);
      }
      @Override
      public void onDestroy() {
            // stop an unfinished load, but let a running save complete
            if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
                  loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // Unlike the loader, a pending or running expander is cancelled whatever the current
            // status.
            if (expander != null && (expander.isPending() || expander.isRunning())) {
                  expander.cancel();
            }
            super.onDestroy();
      }
      @Override
      public int onStartCommand(Intent intent, int flags, int startId) {
            // IntentService delivers every start to onStartCommand on the main thread before
            // queueing it. Handling CANCEL here lets it take effect while the worker is still busy
            // with an earlier job, instead of waiting its turn in the queue.
            if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
                  cancelled = true;
                  if (loader != null) {
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                  }
                  if (expander != null) {
                        expander.cancel();
                  }
                  // stopSelf makes the service finish once its queue is done, and onDestroy then
                  // cancels whatever loader or expander is still pending or running.
                  stopSelf();
            }
            // The super call still queues the CANCEL intent, which onHandleIntent later ignores.
            return super.onStartCommand(intent, flags, startId);
      }
}
