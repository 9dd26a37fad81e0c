/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread. Each request
 * intent names an action, and results go out as local broadcasts. Each step writes a
 * PlaylistStatus to a private SharedPreferences file so that other components can poll progress
 * through the static checks without a service instance. The last loaded or expanded playlist is
 * kept in a static field shared across service instances. CANCEL is handled on the main thread in
 * onStartCommand before it is queued, by flagging the service and interrupting the current loader
 * or expander.
 */
package com.mivorio.dev180329.app893586;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1635691358_44c9b47cfa_PlaylistManager extends IntentService
{
   private static final String PREFIX = "com.mivorio.dev180329.app893586.Audioplayer_1635691358_44c9b47cfa.PlaylistManager.";
   
   /**
    * The action strings are matched against the incoming intent's action in onStartCommand and
    * onHandleIntent.
    */
   private static final String ACTION_LOAD   = "com.mivorio.dev180329.app893586.Audioplayer_1635691358_44c9b47cfa.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "com.mivorio.dev180329.app893586.Audioplayer_1635691358_44c9b47cfa.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE   = "com.mivorio.dev180329.app893586.Audioplayer_1635691358_44c9b47cfa.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "com.mivorio.dev180329.app893586.Audioplayer_1635691358_44c9b47cfa.PlaylistManager.action.CANCEL";
   
   /**
    * Receivers register for these action strings; each carries CATEGORY_DEFAULT.
    */
   private static final String BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev180329.app893586.Audioplayer_1635691358_44c9b47cfa.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev180329.app893586.Audioplayer_1635691358_44c9b47cfa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev180329.app893586.Audioplayer_1635691358_44c9b47cfa.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED      = "com.mivorio.dev180329.app893586.Audioplayer_1635691358_44c9b47cfa.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR               = "com.mivorio.dev180329.app893586.Audioplayer_1635691358_44c9b47cfa.PlaylistManager.broadcast.ERROR";
   
   /**
    * Extra keys shared by request intents and outgoing broadcasts; EXTRA_FILENAME is used in both
    * directions.
    */
   private static final String EXTRA_FILENAME              = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS     = "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_STATUS                = "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID           = "com.mivorio.dev180329.app893586.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID          = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID         = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   
   /**
    * The status is stored under PREFS_STATUS as the enum constant's name.
    */
   private static final String PREFS_FILE   = "com.mivorio.dev180329.app893586.Audioplayer_1635691358_44c9b47cfa.PlaylistManager";
   private static final String PREFS_STATUS = "STATUS";
   
   /**
    * Static so it survives the service being destroyed between intents; it is written both by
    * onHandleIntent and by setLoadedPlaylist from outside.
    */
   private static Playlist loadedPlaylist;   
   
   // kept as fields so that onDestroy and onStartCommand can interrupt them
   private volatile Playlist.PlaylistLoader loader;
   /**
    * Reassigned for each load, save or expand, so these fields point at the most recent worker
    * object only.
    */
   private volatile Playlist.PlaylistExpander expander;
   
   // cancelled - set to true when a cancel intent is received
   private volatile boolean cancelled;
   
   // status - must be volatile since initially read from main thread but may also be read/written by
   // playlist manager service
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   /**
    * Set in onCreate; the broadcast helpers must not run before it.
    */
   private LocalBroadcastManager broadcastManager;      
   
// Public implementation methods - start
   
   // intent factory methods
   static Intent newLoadIntent(Context context, String filenameOrUrl) 
   {
      // Explicit intent targeting this service, with ACTION_LOAD as its action.
      Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1635691358_44c9b47cfa_PlaylistManager.class); 
      
      // A max age of 0 disables the staleness check in loadPlaylist; if the extra were absent,
      // onHandleIntent would fall back to one day.
      intent
         .putExtra(EXTRA_FILENAME, filenameOrUrl)
         .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no maximum age           
      
      return intent;
   }   
      
   // Public implementation methods - end

   // Playlist loading/saving methods - start
   
   private Playlist loadPlaylist(String filenameOrUrl, long maxAgeMillisecs) 
   {
      // Stays null when the loader is cancelled or fails, or when an exception is thrown, so the
      // caller sees null for all of those.
      Playlist playlist = null;
 
      loader = new Playlist.PlaylistLoader();
      
      if (loader != null) 
      {
         try 
         {
            // Taken before open so that the age compares the request time with the loader's
            // timestamp. For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before
            // ts, the age exceeds the limit and the result is STALE.
            long ts = System.currentTimeMillis();
            
            loader.open(this, filenameOrUrl);
            // On cancel or failure nothing more is set here, so status remains LOADING from
            // onHandleIntent and null is returned.
            if (!loader.isCancelled() && !loader.isFailed())
            {
               // Don't continue unless the playlist wasn't cancelled
               
               long fileAgeMillisecs = ts - loader.timestamp; 
               // A negative age means the loader's timestamp is later than ts; that is treated as
               // stale as well.
               if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs))
               {
                  setStatus(PlaylistStatus.STALE);
                  
                  return null;
               }
               else
               {
                  // did we manage to load a playlist from the local copy 
                  playlist = loader.read(this);
               }
            
               // Reached only after read, so AudioService is told about the playlist after the
               // status has already become FRESH.
               setStatus(PlaylistStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
            }
         }
         catch (FileNotFoundException e) 
         {
            // This catch must come before IOException because FileNotFoundException is its
            // subclass; otherwise NOT_FOUND could never be reported.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e) 
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
   
      return playlist;
   }

   private void savePlaylist(Playlist playlist, String saveFilename)
   {
      // A null playlist, null filename or empty filename skips saving and reports ERROR_SAVING
      // instead.
      if (playlist != null && saveFilename != null && !"".equals(saveFilename))
      {
         setStatus(PlaylistStatus.SAVING);
         
         // Assigning to the shared loader field makes this save visible to onDestroy, which leaves
         // it running while status is SAVING.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader != null) 
         {
            try 
            {
               loader.save(this, saveFilename);
               // The status is set before broadcasting, so receivers that call readStatus already
               // see SAVED.
               setStatus(PlaylistStatus.SAVED);
               
               broadcastPlaylistSaved(saveFilename);                        
            }
            catch (IOException e) 
            {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               // broadcastError copies the current status field, so ERROR_SAVING must be set
               // first.
               broadcastError(saveFilename, null);
            }
         }
      }
      else
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(saveFilename, null); 
      }         
   }
   
   // Playlist loading/saving methods - end

   // Status methods - start
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      // Returned when nothing has ever been stored.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      
      // read status from shared preferences
      SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
      if (sharedPreferences != null) 
      {
         if (sharedPreferences.contains(PREFS_STATUS))
         {
            // The stored string was written by saveStatus using status.name(), so valueOf maps it
            // back to the same constant.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));                                                         
         }
      }
      
      return status;
   }

   /**
    * The volatile field serves onDestroy and the broadcast helpers in this instance, while the
    * preference serves the static checks in other components.
    */
   private void setStatus(PlaylistStatus status) 
   {
      // set status field and write status to shared preferences
      this.status = status;
      saveStatus(PREFS_STATUS, status);
   }

   private void saveStatus(String key, PlaylistStatus status) 
   {
      SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
      if (sharedPreferences != null) 
      {
         Editor edit = sharedPreferences.edit();
         if (edit != null) 
         {
            edit.putString(key, status.name());
            // commit writes synchronously, so the new status is persisted before the worker
            // continues to the next step or broadcast.
            edit.commit();
         }
      }
   }
   // Status methods - end

   // Broadcasting methods - start
   private void broadcastPlaylistSaved(String saveFilename) 
   {
      Intent broadcastIntent = new Intent();
      
      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, saveFilename);
      
      broadcastManager.sendBroadcast(broadcastIntent);
   }      

   private void broadcastError(String filenameOrUrl, String playlistId) 
   {
      Intent broadcastIntent = new Intent();
      
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // This reads the status field, so every caller sets the failure status just before calling.
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      // The filename and playlist id extras are added only when known; receivers must allow for
      // either to be missing.
      if (filenameOrUrl != null) broadcastIntent.putExtra(EXTRA_FILENAME, filenameOrUrl);
      if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

      broadcastManager.sendBroadcast(broadcastIntent);
   }   
   // Broadcasting methods - end

   // Status checks based on the last status written to shared preferences
   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      // These checks read the persisted value, which may be left over from an earlier run if a
      // step never completed.
      PlaylistStatus status = readStatus(context);

      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }
   
   static boolean isExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);

      return status == PlaylistStatus.EXPANDING;
   }   
   
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);

      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   public static String getPrefix() 
   {
      return PREFIX;
   }
   
   static void setLoadedPlaylist(Playlist playlist) 
   {
      loadedPlaylist = playlist;
   }
   
   static Playlist getLoadedPlaylist() 
   {
      return loadedPlaylist;
   }
   
   public Audioplayer_1635691358_44c9b47cfa_PlaylistManager() 
   {
      // The name is used for the IntentService worker thread.
      super("Audioplayer_1635691358_44c9b47cfa_PlaylistManager");
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      
      // Obtained once per service instance so every handler shares the same app-local broadcaster.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // Don't interrupt a save process - let it finish
      // Interrupt loading if we're still loading
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
      {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      } 
      
      // Interrupt expanding if we're still expanding
      if (expander != null && (expander.isPending() || expander.isRunning()))
      {
         // An unfinished expansion is cancelled; onHandleIntent then sees isCancelled and reports
         // CANCELLED_EXPANDING.
         expander.cancel();
      }
      
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) 
   {
      // On a cancel request interrupt loading & expanding and stop the service
      if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
      {
         // This runs on the main thread while onHandleIntent may be busy on the worker; the
         // volatile flag and fields carry the cancel across threads.
         cancelled = true;

         // Interrupt loading & expanding, if in progress
         if (loader != null) 
         {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         
         if (expander != null) 
         {
            expander.cancel();               
         }         
         
         // stopSelf ends the service once queued work is done, and it triggers onDestroy.
         stopSelf();
      }

      // The super call still queues the intent, including CANCEL, which then reaches
      // onHandleIntent and does nothing there.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) 
   {
      if (intent != null) 
      {
         final String action = intent.getAction();

         // load the playlist
         if (ACTION_LOAD.equals(action)) 
         {            
            // Persisting LOADING first lets isLoadingOrExpanding report true while the load runs.
            setStatus(PlaylistStatus.LOADING);
            
            String filenameOrUrl = intent.getStringExtra(EXTRA_FILENAME);            
            // The default is 24 hours in milliseconds (86,400,000) and applies only when the
            // sender omitted the extra.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
            Playlist playlist = null;

            if (filenameOrUrl != null && !"".equals(filenameOrUrl)) 
            {               
               playlist = loadPlaylist(filenameOrUrl, maxAgeMillisecs);

               // Cancellation is checked before the result, so a cancelled load is reported as an
               // error even if a playlist was read.
               if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) 
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filenameOrUrl, null);
               }
               else if (playlist != null) 
               {
                  if (playlist != null) 
                  {
                     // Successfully loaded playlist
                     Intent broadcastIntent = new Intent();
                     
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     
                     // The static field is set before the broadcast so that receivers calling
                     // getLoadedPlaylist get the new playlist.
                     loadedPlaylist = playlist;
                     broadcastIntent.putExtra(EXTRA_FILENAME, filenameOrUrl);
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);                     
                  }
               }
               else if (playlist == null) 
               {
                  // Broadcast failure to load playlist
                  
                  Intent broadcastIntent = new Intent();
                  
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  
                  // The status here tells receivers why loading failed, for example STALE,
                  // NOT_FOUND or ERROR_LOADING.
                  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                  broadcastIntent.putExtra(EXTRA_FILENAME, filenameOrUrl);
                  broadcastManager.sendBroadcast(broadcastIntent);                                    
               }
            }
            else 
            {
               // A null or empty filename never reaches the loader.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filenameOrUrl, null);
            }
         }
         else if (ACTION_EXPAND.equals(action)) 
         {
            setStatus(PlaylistStatus.EXPANDING);
           
            Playlist playlist = null;
            // Expansion works from the previous playlist's id, title and metadata, so a load must
            // have completed first.
            Playlist oldLoadedPlaylist = loadedPlaylist;
            String playlistId;
            if (oldLoadedPlaylist != null) 
            {               
               playlistId = oldLoadedPlaylist.id;
            }
            else 
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            
            // Missing resource ids default to 0 and are passed straight to getStringArray.
            int filesResId           = intent.getIntExtra(EXTRA_FILES_RES_ID,           0);
            int titlesResId          = intent.getIntExtra(EXTRA_TITLES_RES_ID,          0);
            int descriptionsResId    = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,    0);
            int trackTypesResId      = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,     0);
            String saveFilename      = intent.getStringExtra(EXTRA_FILENAME);
            // "".equals(null) is false, so a missing filename with the save flag set still sets
            // saveAfter; savePlaylist then reports ERROR_SAVING.
            final boolean saveAfter  = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
            // A cancel received before this point skips expansion; playlist stays null, but the
            // later checks can still fire.
            if (cancelled)
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, oldLoadedPlaylist.id);
            }
            else if (oldLoadedPlaylist != null) 
            {
               Resources resources = getResources();
               if (resources != null)
               {                  
                  // The new playlist keeps the old id and title; author, image URL and description
                  // are copied just below.
                  expander = new Playlist.PlaylistExpander(oldLoadedPlaylist.id, oldLoadedPlaylist.title);
                  if (expander != null)                           
                  {
                     String[] files        = resources.getStringArray(filesResId);                  
                     String[] titles       = resources.getStringArray(titlesResId);                  
                     String[] descriptions = resources.getStringArray(descriptionsResId);                  
                     String[] trackTypes   = resources.getStringArray(trackTypesResId);
                     
                     expander.author = oldLoadedPlaylist.author;
                     expander.imageUrl = oldLoadedPlaylist.imageUrl;
                     expander.description = oldLoadedPlaylist.description;
                     
                     // Expand playlist
                     playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                  }
               }
            }

            // This is checked before the result so an interrupted expansion is not reported as
            // success.
            if (expander != null && expander.isCancelled()) 
            {               
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
            }
            else if (playlist != null) 
            {
               // Successfully expanded playlist
               setStatus(PlaylistStatus.EXPANDED);
               
               // AudioService gets the pre-expansion playlist, since loadedPlaylist is not
               // replaced until the lines below.
               AudioService.onPlaylistExpanded(oldLoadedPlaylist);
   
               if (playlist != null) 
               {
                  Intent expandedIntent = new Intent();
                  
                  expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  
                  loadedPlaylist = playlist;
                  expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(expandedIntent);                     
               }
               
               // The save runs on this same worker pass, so status moves on from EXPANDED to
               // SAVING and then SAVED or ERROR_SAVING.
               if (saveAfter)
               {
                  // Save playlist
                  savePlaylist(playlist, saveFilename);
               }
            }
            else 
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         }
         else if (ACTION_SAVE.equals(action)) 
         {
            // savePlaylist sets SAVING again when its inputs are valid, and ERROR_SAVING when they
            // are not.
            setStatus(PlaylistStatus.SAVING);

            String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            // This saves whatever the static field holds at this moment, which may have been set
            // by a load, an expand or setLoadedPlaylist.
            savePlaylist(loadedPlaylist, saveFilename);
         }
         else if (ACTION_CANCEL.equals(action)) 
         {            
            // Cancelling is handled in onStartCommand
         }
      }
   }   
}
