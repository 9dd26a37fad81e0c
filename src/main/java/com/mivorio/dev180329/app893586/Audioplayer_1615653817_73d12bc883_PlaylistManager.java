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

/**
 * An [IntentService] subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results as local
 * broadcasts.
 */
public class Audioplayer_1615653817_73d12bc883_PlaylistManager extends IntentService {
   /**
    * Action telling the service to load a playlist from the file named
    * by [EXTRA_FILENAME].
    */
   private static final String ACTION_LOAD =
         "com.mivorio.dev180329.app893586.Audioplayer_1615653817_73d12bc883.PlaylistManager.action.LOAD";

   /**
    * Action telling the service to expand the current playlist from the
    * string-array resources given in the intent extras.
    */
   private static final String ACTION_EXPAND =
         "com.mivorio.dev180329.app893586.Audioplayer_1615653817_73d12bc883.PlaylistManager.action.EXPAND";

   /**
    * Action telling the service to cancel a running load or expansion.
    */
   private static final String ACTION_CANCEL =
         "com.mivorio.dev180329.app893586.Audioplayer_1615653817_73d12bc883.PlaylistManager.action.CANCEL";

   /**
    * Action telling the service to save the current playlist to the file
    * named by [EXTRA_FILENAME].
    */
   private static final String ACTION_SAVE =
         "com.mivorio.dev180329.app893586.Audioplayer_1615653817_73d12bc883.PlaylistManager.action.SAVE";

   /**
    * Name of the playlist file.
    */
   private static final String EXTRA_FILENAME =
         "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";

   /**
    * Maximum age, in milliseconds as a [Long], for a loaded playlist to
    * count as fresh; zero or less accepts a playlist of any age.
    */
   private static final String EXTRA_MAX_AGE =
         "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS";

   /**
    * ID of the playlist a broadcast refers to.
    */
   private static final String EXTRA_PLAYLIST_ID =
         "com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID";

   /**
    * Name of the status a broadcast reports.
    */
   private static final String EXTRA_STATUS =
         "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS";

   /**
    * Intent extra specifying the string-array resource with the files
    * of the tracks.
    */
   private static final String EXTRA_FILES_RESOURCE =
         "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID";

   /**
    * Intent extra specifying the string-array resource with the titles
    * of the tracks.
    */
   private static final String EXTRA_TITLES_RESOURCE =
         "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID";

   /**
    * Intent extra specifying the string-array resource with the
    * descriptions of the tracks.
    */
   private static final String EXTRA_DESCRIPTIONS_RESOURCE =
         "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

   /**
    * Intent extra specifying the string-array resource with the track
    * types of the tracks.
    */
   private static final String EXTRA_TRACK_TYPES_RESOURCE =
         "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID";

   /**
    * Intent extra identifying the filename to use when saving a playlist.
    */
   private static final String EXTRA_SAVE_AS_FILENAME =
         "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";

   /**
    * Optional extra for an intent with an action of [ACTION_EXPAND];
    * specifies whether the expanded playlist should be saved after
    * expansion.
    */
   private static final String EXTRA_SAVE_AFTER_EXPANDING =
         "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * Action broadcast when an operation fails or is cancelled.
    */
   private static final String BROADCAST_ERROR =
         "com.mivorio.dev180329.app893586.Audioplayer_1615653817_73d12bc883.PlaylistManager.broadcast.ERROR";

   /**
    * Broadcast when a playlist has been loaded.
    */
   private static final String BROADCAST_PLAYLIST_LOADED =
         "com.mivorio.dev180329.app893586.Audioplayer_1615653817_73d12bc883.PlaylistManager.broadcast.PLAYLIST_LOADED";

   /**
    * Broadcast when a playlist could not be loaded.
    */
   private static final String BROADCAST_PLAYLIST_NOT_LOADED =
         "com.mivorio.dev180329.app893586.Audioplayer_1615653817_73d12bc883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

   /**
    * Broadcast when the current playlist has been expanded.
    */
   private static final String BROADCAST_PLAYLIST_EXPANDED =
         "com.mivorio.dev180329.app893586.Audioplayer_1615653817_73d12bc883.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

   /**
    * Broadcast when the current playlist has been saved.
    */
   private static final String BROADCAST_PLAYLIST_SAVED =
         "com.mivorio.dev180329.app893586.Audioplayer_1615653817_73d12bc883.PlaylistManager.broadcast.PLAYLIST_SAVED";

   /**
    * Name of the shared preferences that keep the status.
    */
   private static final String PREFS_NAME =
         "com.mivorio.dev180329.app893586.Audioplayer_1615653817_73d12bc883.PlaylistManager";

   /**
    * Preference key of the status.
    */
   private static final String PREF_STATUS = "STATUS";

   /**
    * Maximum playlist age used when a load intent gives none (one day).
    */
   private static final long DEFAULT_MAX_AGE = 86400000L;

   /**
    * Static, so the playlist outlives each service instance and is shared with setCurrentPlaylist
    * and getCurrentPlaylist. It is replaced only after a successful load or expansion.
    */
   private static Playlist currentPlaylist;

   /**
    * Volatile because onStartCommand cancels these on the main thread while onHandleIntent uses
    * them on the worker thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private LocalBroadcastManager broadcastManager;

   /**
    * Specifies whether the expansion/loading of the current playlist has
    * been cancelled.
    */
   private volatile boolean cancelled;

   /**
    * Current status; also kept in the shared preferences.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * The name is given to the worker thread, which handles queued intents one at a time.
    */
   public Audioplayer_1615653817_73d12bc883_PlaylistManager() {
      super("Audioplayer_1615653817_73d12bc883_PlaylistManager");
   }

   @Override
   protected void onHandleIntent (final Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            // The status is saved before reading the extras, so a load with no filename still
            // passes through LOADING and then ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An intent without this extra gets 86,400,000 ms (24 × 60 × 60 × 1000, one day).
            // createLoadIntent sends 0 instead, which accepts any age.
            final long maxAge =
                  intent.getLongExtra(EXTRA_MAX_AGE,
                                      DEFAULT_MAX_AGE);

            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation wins even when a playlist was read, so currentPlaylist is left as it
            // was and receivers get an error broadcast instead.
            if (cancelled ||
                (loader != null && loader.isCancelled()) ||
                (expander != null && expander.isCancelled())) {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
            }
            else if (playlist != null) {
               if (playlist != null) {
                  // broadcast (using the broadcastManager) that the
                  // playlist has been loaded
                  final Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Set before the broadcast, so a receiver calling getCurrentPlaylist sees the
                  // new playlist.
                  currentPlaylist = playlist;
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
            }
            else {
               final Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // Carries the status loadPlaylist left, so receivers can tell NOT_FOUND from STALE
               // or ERROR_LOADING.
               broadcastIntent.putExtra(EXTRA_STATUS, status.name());
               broadcastIntent.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(broadcastIntent);
            }
         }
         else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            Playlist expandedPlaylist = null;
            if (playlist != null) {
               final String playlistId = playlist.id;

               // Android resource IDs of the string arrays describing the tracks
               int filesResource = intent.getIntExtra(EXTRA_FILES_RESOURCE, 0);
               int titlesResource = intent.getIntExtra(EXTRA_TITLES_RESOURCE, 0);
               int descriptionsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE, 0);
               int trackTypesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE, 0);

               // EXTRA_SAVE_AS_FILENAME holds the same key string as EXTRA_FILENAME, so this reads
               // the same extra.
               String saveAsPlaylistFilename =
                  intent.getStringExtra(EXTRA_SAVE_AS_FILENAME);

               // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
               boolean saveAfterExpanding =
                  !"".equals(saveAsPlaylistFilename) &&
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               // Checked before any resources are read, so a cancel that arrived earlier skips the
               // expansion entirely.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  expandedPlaylist = null;
               }
               else {
                  final Resources res = getResources();
                  if (res != null) {
                     expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                     if (expander != null) {
                        final String[] files = res.getStringArray(filesResource);
                        final String[] titles = res.getStringArray(titlesResource);
                        final String[] descriptions = res.getStringArray(descriptionsResource);
                        final String[] trackTypes = res.getStringArray(trackTypesResource);
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.imageUrl = playlist.imageUrl;
                        expander.category = playlist.category;
                        expandedPlaylist =
                           expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // A cancelled expander wins over a non-null result, so the expanded playlist is
               // dropped.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (expandedPlaylist == null) {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else {
                  setStatus(PlaylistStatus.EXPANDED);

                  AudioService.onPlaylistExpanded(playlist);

                  if (expandedPlaylist != null) {
                     // broadcast (using the broadcastManager) that the
                     // current playlist has been expanded
                     final Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Set before the broadcast, so receivers see the expanded playlist as
                     // current.
                     currentPlaylist = expandedPlaylist;
                     broadcastIntent.putExtra(
                        EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }

                  // The save runs after the EXPANDED broadcast, so the status then moves on to
                  // SAVING and SAVED or ERROR_SAVING.
                  if (saveAfterExpanding) {
                     savePlaylist(expandedPlaylist, saveAsPlaylistFilename);
                  }
               }
            }
            else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, saveAsFilename);
         }
         else if (ACTION_CANCEL.equals(action)) {
            // nothing to do here; cancelling is handled in onStartCommand
         }
      }
   }

   private Playlist loadPlaylist (String filename, long maxAge) {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            // The time is taken before open, so time spent opening does not count toward the age.
            final long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (loader.isCancelled() || loader.isFailed()) {
               playlist = null;
            }
            else {
               final long age = now - loader.timestamp;
               // A negative age (timestamp later than now) is rejected unless maxAge <= 0. For
               // example, with maxAge 86,400,000 a file written 25 h ago has age 90,000,000 and
               // becomes STALE.
               if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                  playlist = loader.read(this);
                  setStatus(PlaylistStatus.FRESH);

                  AudioService.onPlaylistLoaded(playlist);
               }
               else {
                  playlist = null;
                  setStatus(PlaylistStatus.STALE);
               }
            }
         }
         catch (FileNotFoundException FNFE) {
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException IOE) {
            IOE.printStackTrace();
            playlist = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   private void savePlaylist (final Playlist playlist, final String filename) {
      // A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an error
      // broadcast, as does an IOException.
      if (playlist != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         // Replacing loader lets a cancel or onDestroy reach the loader that is saving.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null) {
            return;
         }
         try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            // broadcast (using the broadcastManager) that the current
            // playlist has been saved
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            // Returns early so that success skips the error path below.
            return;
         }
         catch (IOException e) {
            e.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   private void setStatus (PlaylistStatus status) {
      // The field and the preference are kept equal; broadcastError reads the field, so callers
      // set the status before broadcasting.
      this.status = status;
      saveStatus(PREF_STATUS, status);
   }

   private void saveStatus (final String key, final PlaylistStatus status) {
      final SharedPreferences settings =
         getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if (settings != null) {
         final SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so readStatus sees the new value as soon as setStatus
            // returns.
            editor.commit();
         }
      }
   }

   /**
    * The status sent is the current field value. A null filename or playlistId leaves that extra
    * out.
    */
   private void broadcastError (final String filename, final String playlistId) {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   static Intent createLoadIntent (final Context context,
                                   final String filename) {
      Intent intent = new Intent(ACTION_LOAD, null, context,
                                 Audioplayer_1615653817_73d12bc883_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // 0 means the load accepts a playlist of any age.
      intent.putExtra(EXTRA_MAX_AGE, 0L);
      return intent;
   }

   /**
    * Works from any context without the service running, and returns the last persisted status. A
    * missing key gives UNKNOWN. A stored name that matches no constant makes valueOf throw
    * IllegalArgumentException.
    */
   static PlaylistStatus readStatus (final ContextWrapper contextWrapper) {
      PlaylistStatus ret = PlaylistStatus.UNKNOWN;
      final SharedPreferences prefs =
         contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if (prefs != null && prefs.contains(PREF_STATUS)) {
         ret =
            PlaylistStatus.valueOf(
               prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return ret;
   }

   /**
    * Returns the prefix shared by the action and broadcast names of this
    * service.
    */
   public static String getNamePrefix () {
      // Must stay the start of every ACTION_ and BROADCAST_ name. The EXTRA_ names use a different
      // prefix.
      return "com.mivorio.dev180329.app893586.Audioplayer_1615653817_73d12bc883.PlaylistManager.";
   }

   /**
    * Based on the persisted status, not on the running service.
    */
   static boolean isLoadingOrExpanding (final ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return (status == PlaylistStatus.LOADING ||
              status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding (final ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return (status == PlaylistStatus.SAVING ||
              status == PlaylistStatus.EXPANDING);
   }

   static boolean isExpanding (final ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return (status == PlaylistStatus.EXPANDING);
   }

   /**
    * Sets the current playlist so operations initiated by the user
    * apply to this playlist.
    */
   static void setCurrentPlaylist (final Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Returns the current playlist so operations initiated by the user
    * apply to this playlist.
    */
   static Playlist getCurrentPlaylist () {
      return currentPlaylist;
   }

   @Override
   public int onStartCommand (final Intent intent, final int flags, final int startId) {
      // Runs on the main thread before the intent is queued, so CANCEL reaches a load or expansion
      // already running on the worker thread instead of waiting behind it.
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            // onDestroy then also cancels an expander that is still active.
            stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onCreate () {
      super.onCreate();
      // Must be set before any intent is handled; every broadcast goes through it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy () {
      // A save is not cancelled while the status is SAVING, so a write in progress is allowed to
      // run on.
      if (status != PlaylistStatus.SAVING) {
         if (loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      if (expander != null && (expander.isRunning() || expander.isPending())) {
         expander.cancel();
      }
      super.onDestroy();
   }
}
