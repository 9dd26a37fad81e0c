/*
 * Shows a playlist in a RecyclerView under a row of transport controls and a seek bar, and drives
 * playback by binding to AudioService and sending it action intents. The playlist is either built
 * in place from parallel resource arrays or loaded, expanded and saved by
 * Audio465997_PlaylistManager. In the second case the playlist object travels through that
 * manager's static shared slot, and the results come back as local broadcasts. Playback state
 * reaches the screen through AudioServiceReceiver broadcasts and through a once-a-second
 * progressRunnable poll, while a bound AudioCacheService and a CacheSyncTask keep each row's cache
 * state in line with playback. Service bindings and receivers are set up in onStart and released
 * in onStop. Setting a track as a ringtone passes through a write-settings step, then a
 * storage-permission step, then SetRingtoneService, with pendingRequestCode and pendingPosition
 * carrying the request between steps.
 */
package com.mivorio.dev180329.app893586;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev180329.app893586.AudioService.PlaybackState;
import com.mivorio.dev180329.app893586.CacheItem.CacheState;
import com.mivorio.dev180329.app893586.Playlist.RepeatMode;
import com.mivorio.dev180329.app893586.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own control buttons and, because refreshList passes this
 * instance three times to the PlaylistAdapter constructor, also receives row clicks and
 * context-menu creation from the adapter.
 */
public class Audio465997 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker serves every instance; isParentReachable asks it about the "material"
     * parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private static boolean firstRun = true;
    /**
     * Holds the title color from the last toolbar swatch, which onToolbarSwatchReady also applies
     * as the background of the music controls.
     */
    private int toolbarColor;

	int appNameId = -1;
    /**
     * Together with pendingPosition, keeps a ringtone request alive across the permission dialog,
     * the system settings screen and the runtime permission prompt. A value of -1 means no request
     * is pending, and every path that ends a request sets both fields back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

	/**
	 * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so quickly repeated mode changes replace the shown text
     * instead of queuing separate toasts.
     */
    private Toast toast = null;
    
    /**
     * The initial value of this field and of inactiveColor is replaced by applyThemeColors, which
     * onCreate calls with -1 and onToolbarSwatchReady calls again later.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    
    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still
     * pending; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags decide which context-menu entries and which options-menu share action appear.
     * None of them is reassigned in this class.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * only when the field is null, and onStop unregisters the receiver and nulls the field.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True when the playlist is managed by Audio465997_PlaylistManager (load, expand, save) rather
     * than built directly from resources. It is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether the refresh item stays in the options menu; it is set when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * Records that a refresh animation was requested before refreshItem existed, so that
     * onCreateOptionsMenu can start it once the menu is built.
     */
    private boolean refreshPending;
    private boolean retainingInstance;

    /**
     * The menu item whose action view is expanded and collapsed as the refresh animation. It is
     * null before the menu exists or when the refresh item was removed.
     */
    private MenuItem refreshItem;

    private AudioService audioService;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Started by cacheConnection once the cache service is bound, and cancelled and dropped in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * A track index taken from the launching intent's "AutoPlayTrack" extra, where -1 means none.
     * It is consumed once, by playerConnection or by refreshList, whichever finds both the service
     * and the playlist ready.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, the first track is played once the service and the playlist are both available,
     * and the flag is cleared after that attempt.
     */
    private boolean playFirstOnConnect;

    /**
     * The content view of track-info dialog 2. It is kept so that onPrepareDialog can fill it each
     * time the dialog is shown and onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields below hold what dialog 2 displays and are saved and restored, so the
     * dialog reopens with the same text and scroll offset after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched for progress dialog 3, while metadataTask is the
     * running fetch. Both are cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingItem;
    MetadataTask metadataTask;
    /**
     * Compared with stream URLs by isNewUrl. The StreamInfoTask error callback stores a value here
     * for error codes -1 and -3.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's working playlist. It may be replaced by the service's own instance on
     * connect, or by the one the playlist manager delivers.
     */
    private Playlist playlist;
    private TrackInfoLoader trackInfoLoader;
    
    private SeekBar seekBar;
    private boolean blinkOn;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Mirrors the text last set as the track title, even when no title view was found. It is saved
     * in instance state and compared with the no_track string to decide whether a title may be
     * overwritten.
     */
    private String statusText;

    /**
     * Created with the activity on the main thread; posts let the dialog removals, toasts and
     * showDialog calls run after the current callback has returned.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each tick flips the current-time label between visible and invisible. startBlinking starts
     * the timer, and the Paused state, a paused service on connect, and onDestroy stop it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {

                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activities come from the activity_000_classes string array resource.
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio465997_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
     * through unchanged; this class uses 86400000 (24 hours) or 0. The outcome arrives at
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio465997.PlaylistManager.action.LOAD",
                null, this, Audio465997_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME",
                "Audio465997_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio465997_activity_title);

        // With setInflatedId(View.NO_ID), the inflated layout keeps the id set in its own layout
        // file instead of taking the stub's id. If inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility later; the other buttons only need this activity as their click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
          prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
          nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
          shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
          repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that the list's own size does not change with its contents, which lets
        // RecyclerView skip relayout of the list bounds on data changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks that the app name id has not been looked up yet.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True when the saved state shows the track-info dialog was open or a metadata fetch was
        // still pending, as a restored pendingItem implies. This decides the playlist max age
        // below.
        boolean restoredTrackInfoDownloading;
        if (savedInstanceState != null) {
          restoredTrackInfoDownloading = savedInstanceState.getBoolean("ShowingTrackInfo");
          showingTrackInfo = restoredTrackInfoDownloading;
          lastBadHtml = savedInstanceState.getString("LastBad7Html");

          pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
          if (pendingItem != null) {
            restoredTrackInfoDownloading = true;
          }

          trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
          trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
          trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
          trackInfoYear = savedInstanceState.getString("TrackInfoYear");
          trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
          trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
          trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

          statusText = savedInstanceState.getString("StatusText");
          // The restored title is put back on screen at once, before the service has reconnected.
          if (statusText != null) {
            setTrackTitle(statusText);
          }

          refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
          needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
          playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
          restoredTrackInfoDownloading = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
          autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
          intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // When no load is running, the branch decides between the managed and the in-place
        // playlist. While a load is running, the restored flags stand and only the refresh
        // animation is resumed if an expand is under way.
        if (!Audio465997_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio465997_track_types, R.array.Audio465997_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // Reload the playlist; a playlist younger than 24 hours is kept while no track info is shown
                long maxAgeMillis = !showingTrackInfo && !restoredTrackInfoDownloading ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // The in-place playlist is built from four parallel resource arrays under the same
                // key and modes as expandPlaylist. refreshList is called right away, because no
                // manager broadcast will arrive for this playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio465997/playlist_30";
                expander = expander.fromResources(this, R.array.Audio465997_track_files,
                        R.array.Audio465997_track_titles,
                        R.array.Audio465997_track_descriptions,
                        R.array.Audio465997_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            // With no saved state, the flags are recomputed so the refresh menu matches the
            // playlist type; with saved state, the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio465997_track_types, R.array.Audio465997_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio465997_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Routes the hardware volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 tells applyThemeColors to take the colors from the toolbar theme rather than from a
        // given swatch.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * The scroll offset is read live from the dialog only while it is showing. Otherwise no offset
     * is written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);


        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on every start, so a change made in preferences elsewhere is picked up when
        // the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The service is bound with an explicit START intent; the connection result arrives
        // asynchronously in playerConnection.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent;
            intent = new Intent("com.mivorio.dev180329.app893586.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; cacheConnection then sets its cache files.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Receivers are registered only with LocalBroadcastManager, so only broadcasts sent
        // through it inside this process reach them.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.Audio465997.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio465997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio465997.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio465997.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio465997.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service has connected on a fresh start, so it first shows the disabled
        // no-track state. playerConnection calls it again once the service is available.
        setupSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list scroll position on every pause, so restoreListPosition can return to it
        // after the playlist is reloaded or refreshed.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Writes an expandable playlist back to its JSON file unless the manager is already
        // saving.
        if (playlistExpandable && !Audio465997_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, because its loop reads
        // activity.cacheService on each pass.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views forces a fresh lookup on restart. With seekBar null, a pending
        // progressRunnable stops re-posting itself.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After returning to the activity, a manager status of EXPANDED triggers another expand
        // request, and SAVED reloads the file with the 24-hour max age. Any other status changes
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio465997_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service, resets its resume position and asks it to play the
     * playlist's current index, or index 0 when there is no playlist. Pause and stop send only the
     * action.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int vId = view.getId();
        if (vId == R.id.play) {
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;

            Intent intent;
            intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
            intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);

            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
          }
        } else if (vId == R.id.pause) {
          if (audioService != null) {
            Intent intent;

            intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());

            startService(intent);
          }
        } else if (vId == R.id.stop) {
          if (audioService != null) {
            Intent intent;

            intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());

            startService(intent);
          }
        } else if (vId == R.id.prev) {
              // When the service is playing this playlist, prev and next are sent to the service.
              // Otherwise only the local cursor moves and the rows are redrawn, so nothing starts
              // playing.
              if (serviceHasThisPlaylist()) {
                  Intent intent;
                  intent = new Intent(audioService.getPreviousAction(),
                          null, this, audioService.getClass());

                  startService(intent);
              } else {
                  if (this.playlist != null) {
                      playlist.previous();
                      RecyclerView.Adapter adapter = recyclerView.getAdapter();
                      if (adapter != null) {
                          adapter.notifyDataSetChanged();
                      }
                  } else {
                      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
              }
        } else if (vId == R.id.next) {
              if (serviceHasThisPlaylist()) {
                  Intent intent;

                  intent = new Intent(audioService.getNextAction(),
                          null, this, audioService.getClass());

                  startService(intent);
              } else {
                  if (this.playlist != null) {
                      playlist.next(Playlist.AdvanceReason.MANUAL);
                      RecyclerView.Adapter adapter = recyclerView.getAdapter();
                      if (adapter != null) {
                          adapter.notifyDataSetChanged();
                      }
                  } else {
                      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
              }
        } else if (vId == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes, and the setter persists the choice and shows
            // the toast.
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (vId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; each step is
            // persisted and announced by setRepeatMode.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * With -1, activeColor comes from the primary color of the toolbar theme; if that theme
     * attribute is missing, activeColor keeps its previous value. inactiveColor starts equal to
     * activeColor and is then derived from it through the toolbar theme. Transport buttons and
     * time labels take the active color, while the shuffle and repeat indicators start inactive
     * until their update methods recolor them.
     */
    private void applyThemeColors(int secondaryColor) {
        if (secondaryColor == -1) {
            int toolbarStyleRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyleRes != 0) {
                Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarStyleRes);
                secondaryColor = ThemeUtils.getPrimaryColor(toolbarTheme);
                activeColor = secondaryColor;
            }
        } else {
            activeColor = secondaryColor;
        }
        inactiveColor = activeColor;

        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            Context toolbarThemeResolved = ThemeUtils.getThemedContext(this, toolbarThemeRes);
            inactiveColor = ThemeUtils.getSecondaryColor(toolbarThemeResolved, activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int actionColor) {
        // A titleColor of -1 means the swatch gave no title color, so the controls keep their
        // background. actionColor goes on to applyThemeColors, where -1 again means derive from
        // the theme.
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(actionColor);
    }

    /**
     * This named preferences file holds the shuffle and repeat modes. It is separate from the
     * getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored enum name, or SEQUENTIAL when nothing is stored. ShuffleMode.valueOf
     * throws IllegalArgumentException if the stored text is not a constant name. It returns null
     * only when no preferences object is available.
     */
    private ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            return ShuffleMode.valueOf(mode);
        }
        return null;
    }
    /**
     * The saved preference wins. The playlist's own mode, then the service's mode, then SEQUENTIAL
     * are used only when readSavedShuffleMode returned null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode result = readSavedShuffleMode();
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            return RepeatMode.valueOf(mode);
        }
        return null;
    }

    /**
     * Uses the same order as getShuffleMode: saved preference first, then playlist, then service,
     * then OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode result = readSavedRepeatMode();
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Mirrors the service position onto the seek bar and re-posts itself every 1000 ms while the
     * service reports playing. A position of -1 shows "0:00", and SeekBar clamps the negative
     * progress to its minimum.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {

                int playerPosition = audioService.getPosition();
                if (playerPosition != -1) {
                    seekBar.setProgress(playerPosition);

                    String timeFormatted = TimeFormatter.format(playerPosition);
                    setCurrentTimeText(timeFormatted);
                } else {
                    seekBar.setProgress(playerPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * statusText is updated even when the title view cannot be found, so the text still reaches
     * the saved state and later comparisons.
     */
    private void setTrackTitle(String text) {

        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The view is cached on first use; startBlinking depends on this cache, because it only blinks
     * a label that has already been looked up.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * The seek bar is live only when the service is bound and plays this playlist. Its maximum is
     * the track duration. The title is replaced by the service's now-playing text only when no
     * title is known or it still shows no_track. Otherwise everything is reset to "0:00" and
     * no_track, and the time label blinks.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && serviceHasThisPlaylist()) {
                seekBar.setEnabled(true);

                if (this.audioService.hasTrack()) {

                    seekBar.setMax(this.audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int playerPosition = this.audioService.getPosition();
                    final String playerPositionText;
                    if (playerPosition != -1) {
                        seekBar.setProgress(playerPosition);
                        playerPositionText = TimeFormatter.format(playerPosition);
                    } else {
                        seekBar.setProgress(0);
                        playerPositionText = "0:00";
                    }
                    setCurrentTimeText(playerPositionText);

                    final String maxTimeText;
                    int trackLength = this.audioService.getDuration();
                    if (trackLength != -1) {
                        maxTimeText = TimeFormatter.format(trackLength);
                    } else {
                        maxTimeText = "0:00";
                    }
                    setTotalTimeText(maxTimeText);

                    if (this.audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar,
                                                  int playPosition, boolean changedByUser) {

                        // Only user drags are forwarded, and only to a service that is playing
                        // this playlist. The time label follows the thumb in either case.
                        if (changedByUser && audioService != null) {
                            if (serviceHasThisPlaylist()) {
                                audioService.seekTo(playPosition);
                            }

                            final String playerPositionText = TimeFormatter.format(playPosition);
                            setCurrentTimeText(playerPositionText);
                        }
                    }

                });

                boolean isPlaying = this.audioService.isPlaying();

                updatePlayPauseButtons(isPlaying);

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                startBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist, so a service busy with another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && serviceHasThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTimeText(final String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Does nothing until currentTimeView has been cached by setCurrentTimeText; the label is made
     * visible first so each blink cycle starts from visible.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs the ringtone action once WRITE_EXTERNAL_STORAGE is granted, or asks for it. requestCode
     * is 1, 2 or 3 for ringtone, notification or alarm. position is the playlist index,
     * which setAsRingtone takes as its index argument. Both go into the pending fields so the
     * permission callbacks can finish the job; every path that ends the request puts them back to
     * -1.
     */
    private void ensureStoragePermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        // The rationale path asks again from the dialog's positive button using
        // pendingRequestCode, so onRequestPermissionsResult receives the same code 1, 2 or 3.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showOkCancelDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio465997.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio465997.this.pendingRequestCode = -1;
                                        Audio465997.this.pendingPosition = -1;
                                        break;
                                    default:
                                        Audio465997.this.pendingRequestCode = -1;
                                        Audio465997.this.pendingPosition = -1;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Audio465997.this.pendingRequestCode = -1;
                                Audio465997.this.pendingPosition = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {

            // Permission is already held, so the action runs at once. A request code outside 1 to
            // 3 only clears the pending fields.
            switch (requestCode) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingPosition = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers back presses and outside taps, which reach neither button.
     */
    private void showOkCancelDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so the step is treated
     * as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * The positive button opens the system write-settings screen for this package with request
     * code 50. onActivityResult continues from there using the pending fields set here.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;

        showOkCancelDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {

                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio465997.this.pendingRequestCode = -1;
                            Audio465997.this.pendingPosition = -1;
                            break;
                        default:
                            Audio465997.this.pendingRequestCode = -1;
                            Audio465997.this.pendingPosition = -1;
                    }

                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    Audio465997.this.pendingRequestCode = -1;
                    Audio465997.this.pendingPosition = -1;
                }
            }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 50 is the return from the write-settings screen. Permission is checked again,
        // because the screen returns no grant result; if granted, the flow continues to the
        // storage step with the saved code and position. Other codes go only to the superclass.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPosition != -1) {
                    ensureStoragePermission(this.pendingRequestCode, this.pendingPosition);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For example, long-pressing row 4 and choosing ringtone on a device without
        // write-settings access leads through code 50, then ensureStoragePermission(1, 4), then
        // this callback with code 1, and finally setAsRingtone(4, TYPE_RINGTONE). The pending
        // fields are cleared after any result, including codes handled by the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    private static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
     * This hides the ringtone entry and blocks the ringtone type.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }

        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }

        return true;
    }


    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, not a
     * live stream, and a phone present when the type is ringtone. Each failure shows its own
     * toast. The work then goes to SetRingtoneService with the item, the playlist folder and the
     * type.
     */
    private void setAsRingtone(int index, int ringtoneType) {

        if (isExternalStorageAvailable()) {

            AudioItem selectedItem = null;

            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    selectedItem = this.playlist.getItem(index);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(Audio465997.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio465997.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(Audio465997.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio465997.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio465997.this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Managed dialog 2 shows track info and dialog 3 is the fetch progress. trackInfoView is kept
     * so that onPrepareDialog can fill it before each display. Closing dialog 2 either way clears
     * showingTrackInfo, so it is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {
            case 2: { // TrackInfo
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {

                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }
            case 3: { // Get Track Info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds it again and onPrepareDialog starts a new fetch.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each optional field has a heading, a divider line and a text view, all shown only when
        // the value is non-empty. An empty title falls back to the track_has_no_title text.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = (trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle;
                    textView.setText(title);
                }

                View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumHeaderView != null) {
                        albumHeaderView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeaderView != null) {
                        albumHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearHeaderView != null) {
                        yearHeaderView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeaderView != null) {
                        yearHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcastHeaderView != null) {
                        shoutcastHeaderView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeaderView != null) {
                        shoutcastHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionHeaderView != null) {
                        descriptionHeaderView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeaderView != null) {
                        descriptionHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after the dialog has laid out the
                        // new text; scrolling earlier would be limited by the old content height.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the metadata fetch. Live streams query stream status
            // unless isNewUrl rejects the URL, in which case empty info is shown. Other items read
            // tags from an asset or a file.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.DownloadListener2() {
                            public void onStreamInfo(StreamInfo result) {
                                showTrackInfo(item, result);
                            }

                            // A status page that could not be read (-1) or understood (-3)
                            // becomes lastBadHtml, so isNewUrl skips that stream next time.
                            public void onError(String html, int code) {
                                if (code == -1 || code == -3) {
                                    lastBadHtml = html;
                                }
                            }
                        });
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        StreamInfo result = StreamInfo.empty();
                        showTrackInfo(item, result);
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback resultHandler = new TrackInfoCallback() {
                        // Fills the dialog with the file's tags as artist, album and year; a file
                        // without tags (null) leaves them empty.
                        public void onTrackInfo(TrackInfo info) {
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            trackInfoTitle = item.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Asset names are joined from the playlist folder and the item URI. For
                    // example, folder "audio" and URI "a.mp3" give "audio/a.mp3", while a null or
                    // empty folder uses "a.mp3" alone.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(resultHandler);
                        metadataTask = assetTask;
                        try {
                            String path = item.uri;
                            String playlistFolder = playlist.folder;
                            String assetName = (playlistFolder == null || "".equals(playlistFolder)) ? path : playlistFolder + "/" + path;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            // The failure handling is posted, so the progress dialog is removed
                            // only after onPrepareDialog has returned.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio465997.this, R.string.track_info_not_found, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            return;
                        }
                    }
                    else {
                        FileInfoTask fileTask = new FileInfoTask(resultHandler);
                        metadataTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio465997.this, R.string.track_info_not_found, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * A null URL counts as not new, so the stream query is skipped and empty info is shown
     * instead.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(this.lastBadHtml));
    }

    /**
     * Runs on the handler. A result identical to StreamInfo.empty(), compared by reference, or a
     * null result gives the plain item title and no status text. Otherwise a non-empty song title
     * is appended after two line breaks, and the status block lists online state (status != 0),
     * current and unique listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (result != null && result != StreamInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + lineBreak + lineBreak + result.getSongTitle() : item.title;

                        StringBuilder builder = new StringBuilder()
                                .append((result.status != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)) + lineBreak)
                                .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineBreak)
                                .append(getString(R.string.metadata_peak_listeners, result.peakListeners) + lineBreak)
                                .append(getString(R.string.metadata_max_listeners, result.maxListeners) + lineBreak)
                                .append(getString(R.string.metadata_bitrate, result.bitrate));


                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * The running fetch is cancelled so its callback does not reach a destroyed activity, and the
     * service reference and blink timer are released.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * refreshItem is captured only when the refresh entry is kept, and a refresh animation
     * requested before the menu existed is started here. The three-argument superclass call
     * finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }

        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display of the menu, so the checked entries follow the saved modes even
     * after they were changed with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mode = menu.findItem(R.id.shuffle_mode);
        if (mode != null) {
          SubMenu submenu = mode.getSubMenu();
          if (submenu != null) {
            ShuffleMode shuffleMode = getShuffleMode();
            int selectedItem = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem submenuItem = submenu.findItem(selectedItem);
            if (submenuItem != null) {
              submenuItem.setChecked(true);
            }
          }
        }

        mode = menu.findItem(R.id.repeat_mode);
        if (mode != null) {
          SubMenu submenu = mode.getSubMenu();
          if (submenu != null) {
            RepeatMode repeatMode = getRepeatMode();
            int selectedItem = R.id.repeat_mode_off;
            switch (repeatMode) {
              case ALL_TRACKS:
                selectedItem = R.id.repeat_mode_all;
                break;
              case ONE_TRACK:
                selectedItem = R.id.repeat_mode_single;
                break;
              default:
                break;
            }
            MenuItem submenuItem = submenu.findItem(selectedItem);
            if (submenuItem != null) {
              submenuItem.setChecked(true);
            }
          }
        }

      return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share text comes from the first source that gives any: the service's now-playing text
     * plus a remote URI, then the playlist's current item, and finally the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.share:
                String text = "";

                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                processed = true;

                break;
            case R.id.stop:
                // Stop playback
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent2);
                }

                processed = true;
                break;
            // processed stays false for the shuffle entries, so they are also passed to the
            // superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists; otherwise they fall through
                // to the superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            // This entry only shows the no-current-track toast.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                processed = true;
                break;
            case R.id.refresh:

                // The scroll position is saved first, so refreshList can restore it after the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            default:
                break;
        }

        return processed || super.onOptionsItemSelected(item);

    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current index. These go into the activity's getPreferences file,
     * and restoreListPosition reads listIndex back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        String playerState = playlist.playerState.name();
                        editor.putString("playerState", playerState);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Turning shuffle on reorders the local playlist, and reorders the service's playlist only
     * when there is no local one or hasSameOrder reports a different order. When both are the same
     * object, the one shuffle is therefore not repeated. Turning shuffle off only changes the mode
     * fields here. The mode is saved with commit, which writes synchronously.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;
        if (this.audioService != null) {
            svcPlaylist = this.audioService.getPlaylist();
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            boolean randomize = false;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    randomize = true;
                } else if (!svcPlaylist.hasSameOrder(playlist)) {
                    randomize = true;
                }
            }

            if (randomize) {
                svcPlaylist.shuffle();
            }

        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The mode goes to the service, the local playlist, the indicator and the preferences file, in
     * that order.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE only recolors the current drawable; SEQUENTIAL, and any other value through the
     * default label, resets the drawable and the inactive color.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
          switch(mode) {
            case SHUFFLE:
              imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
              break;
            default:
            case SEQUENTIAL:
	            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
              break;
          }
        }

    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the plain icon and
     * differ only in color. In ALL_TRACKS, the later SRC_IN filter is the one left in effect.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {

            switch (mode) {
                case OFF:
	                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
	                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
	                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Empty or null messages are ignored; otherwise the single reused Toast gets the new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * On connect, the service playlist is reconciled with the local one. An empty or missing
     * service playlist receives the local one. A matching one replaces the local object, so both
     * sides share one cursor and the adapter is pointed at it. A different one is left playing. A
     * pending auto-play request is then served.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;

            setupSeekBar();

            if (audioService != null && serviceHasThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist == null || svcPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);

                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                    } else if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;

                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter)adapter).setPlaylist(svcPlaylist);
                        }
                    }

                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);

                        autoPlayTrack = -1;
                        playFirstOnConnect = false;
                    } else if (playFirstOnConnect) {
                        playTrack(0);

                        playFirstOnConnect = false;
                    }
                }
            }

            ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        // Called when the connection is lost; only serviceBound is cleared, and the audioService
        // reference is kept.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at its current file and merges this activity's
     * cache file into it. A sync task then reconciles the row states with it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio465997_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio465997.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * The local cursor moves even when nothing can be played. Playback starts only when the
     * adapter returns an item and the service is known. titleView is cleared so setTrackTitle
     * looks it up again, and a service that is not yet bound is bound with the same play intent.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = (AudioItem)((PlaylistAdapter)adapter).getItem(index);
        }

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent;
            intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", index);

            startService(intent);

            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * False when either side is missing; otherwise isSamePlaylist decides.
     */
    private boolean serviceHasThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The group id names the action and the item id carries the row position, which
     * onContextItemSelected decodes. For example, long-pressing row 3 adds the ringtone entry as
     * group 1, id 3.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (allowRingtone && hasPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (allowNotification) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarm) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Item ids carry the track index set in onCreateContextMenu. An id of -1 is not a
        // track and goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {

            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        // Showing dialog 3 makes onPrepareDialog start the metadata fetch for pendingItem.
        case 6: // Track Info
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null) {
                    pendingItem = selectedItem;
                    showDialog(3);
                }
            }
            break;

        // Without write-settings access, that step comes first; ensureStoragePermission then
        // follows from onActivityResult.
        case 1: // Ringtone
            if (allowRingtone) {
                if (canWriteSettings()) {
                    ensureStoragePermission(1, trackIndex);
                } else {
                    requestWriteSettingsPermission(1, trackIndex);
                }
            }
            break;
        case 2: // Notification sound
            if (allowNotification) {
                if (canWriteSettings()) {
                    ensureStoragePermission(2, trackIndex);
                } else {
                    requestWriteSettingsPermission(2, trackIndex);
                }
            }
            break;
        case 3: // Alarm sound
            if (allowAlarm) {
                if (canWriteSettings()) {
                    ensureStoragePermission(3, trackIndex);
                } else {
                    requestWriteSettingsPermission(3, trackIndex);
                }
            }
            break;
        case 4: // Share
            if (allowShare) {
                Intent intent = null;

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String text = buildNowPlayingText(audioItem);

                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                        }

                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        // The play intent wrapped in waitIntent carries everything needed to start playback after
        // the download: index, playlist id, manager action prefix, optional title, and a
        // PendingIntent that reloads the playlist JSON. It goes straight to a bound cache service,
        // or otherwise through a DOWNLOAD start intent.
        case 11: // Download audio file, then play it
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(trackIndex);
                if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from RequestCodes.
                    // PendingIntents that differ only in their extras would otherwise match, and
                    // the older record with its old extras would be handed back.
                    int waitId = RequestCodes.next();
                    Playlist currentPlaylist = this.playlist;
                    String title = item2.title;
                    Intent playIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio465997_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio465997_PlaylistManager.createLoadIntent(this, "Audio465997_playlist.json");
                    playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent waitIntent = PendingIntent.getService(this, waitId, playIntent, 0);
                    if (waitIntent != null) {
                        if (cacheService != null) {
                            cacheService.download(item2.uri, false, true, waitIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", waitIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // A plain download follows the same route as group 11, but with autoplay false and no play
        // intent.
        case 12: // Download audio file
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(trackIndex);
                if (item2 != null) {
                    if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item2.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;
        // Cancelling a download needs a bound cache service; there is no intent fallback here.
        case 13: // Cancel file download
            if (playlist != null && cacheService != null) {
                AudioItem item2 = playlist.getItem(trackIndex);
                if (item2 != null) {
                    cacheService.cancelDownload(item2.uri);
                }
            }
            break;
        case 14:
        case 15: // Play
            playTrack(trackIndex);

            getEventName();
            getActivityTitleForAnalytics();
            break;
        case 16: // Pause
            if (audioService != null && playlist != null) {
                boolean playingThis = this.playlist.isSamePlaylist(audioService.getPlaylist());

                // Pause acts only when the service plays this playlist and the track can be
                // selected. resumePosition and auto-resume are reset before the request is sent.
                if (playingThis && playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            }
            break;
        case 17: // Stop
            if (audioService != null && playlist != null) {
                boolean playingThis = this.playlist.isSamePlaylist(audioService.getPlaylist());

                if (playingThis && playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
            }
            break;
        // For the current track of the service's playlist, playback seeks to 0 and the cached
        // progress is cleared. For any other track, only the cached progress is cleared, which
        // needs the cache service. The rows are redrawn when anything changed.
        case 18: // Reset progress
            if (audioService != null && playlist != null) {
                boolean playingThis = this.playlist.isSamePlaylist(audioService.getPlaylist());
                boolean refreshNeeded = false;

                if (playingThis && playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        String path = playlist.getUri(trackIndex);
                        cacheService.setProgress2(path, 0);
                    }

                    refreshNeeded = true;
                } else {
                    if (cacheService != null) {
                        String path = playlist.getUri(trackIndex);
                        cacheService.setProgress2(path, 0);

                        refreshNeeded = true;
                    }
                }

                if (refreshNeeded) {
                    RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Uses the bound service when available, and otherwise sends a DELETE intent that starts
        // the cache service.
        case 19: // Delete cached file
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(trackIndex);
                if (item2 != null) {
                    if (cacheService != null) {
                        cacheService.deleteCached(item2.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", item2.uri);
                        startService(intent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when a condition prevented the action.
        return true;
    }

    /**
     * The title gets a parenthesised suffix from the non-empty artist, album and year, in that
     * order. For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". Remote
     * items append their URI, and an item without a title uses its URI alone. The result is always
     * wrapped in the listening_to string, so a null item yields that string around "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;

                if (showArtist || showAlbum || showYear) {
                    String songInfo = title + " (";

                    if (showArtist) {
                        songInfo += artist;

                        if (showAlbum) {
                            songInfo += ", " + album;
                        }

                        if (showYear) {
                            songInfo += ", " + year;
                        }
                    } else if (showAlbum) {
                        songInfo += album;
                        if (showYear) {
                            songInfo += ", " + year;
                        }
                    } else if (showYear) {
                        songInfo += year;
                    }

                    songInfo += ")";
                    title = songInfo;
                }

                text = title;

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Only the three RingtoneManager types map to names; any other value throws
     * IllegalArgumentException. Every caller in this class passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int result = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(result);
    }

    // Whether the cache service knows a file for this path that exists on disk
    private static boolean fileExistsFor(Audio465997 activity, String path) {
        AudioCacheService service = activity.cacheService;
        return service != null && path != null && path.length() > 0
                && new File(service.getItemPath(path)).exists();
    }

    // Carries the service's current track and playback state over to the given playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // Playlist.prepare() is called before the comparisons below.
                Playlist.prepare();
                // When svcPlaylist.isEqualTo(this.playlist) holds, no track matching is done and the
                // current index of newPlaylist is left as it is. Otherwise the service's current
                // track is looked up in newPlaylist below.
                if (!svcPlaylist.isEqualTo(this.playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = svcPlaylist.getCurrentIndex();
                    // Index lookup order: keep the service's current index when it still points at
                    // the service's current item; otherwise search newPlaylist by item, then by
                    // URI. If the service has no current item, the index becomes -1 and the cursor
                    // is left alone.
                    if (serviceIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The playback state is copied even when the track matching above was skipped.
                newPlaylist.playerState = audioService.getState();
            }

            // This line is also reached when the service had no playlist at all; it then receives
            // newPlaylist directly. resumePosition goes back to 0 each time the service's playlist is
            // replaced, as everywhere else in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Reconciles the cache entry of every playlist row with the cache settings and the service
     * state, and returns whether any row changed. The activity field must be set before execute.
     * The loop checks isCancelled before each row, so the cancel in onStop stops it at the next
     * row.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio465997 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
          boolean refresh = false;

            final AudioCacheService cache = activity.cacheService;
            if (activity.playlist != null && cache != null) {
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean download = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is playing another playlist, an empty item is used, so no
                    // row matches as the one playing.
                    AudioItem audioItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean playingThis = item.isSameAs(audioItem);

                            if (cache.containsItem(path)) {
                                CacheItem cacheItem = cache.getCacheItem(path);
                                // A pinned entry is unpinned when caching is off or its file is
                                // gone. A DOWNLOADED entry is pinned when caching is on and its
                                // file exists, and reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(keepCache && fileExistsFor(activity, cacheItem.fileName))) {
                                        cache.setItemFlag(path, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (keepCache && fileExistsFor(activity, cacheItem.fileName)) {
                                        cache.setItemFlag(path, true);
                                    } else {
                                        cache.setItemStatus(path, CacheState.NONE);
                                    }

                                    refresh = true;
                                }

                                CacheState state = cacheItem.state;
                                // Queued entries are downloaded only with auto-download on, and
                                // only for downloadable items that are not live streams. Otherwise
                                // a PLAYING or STREAMING entry that is not the current track of
                                // this playlist is marked STOPPED.
                                if (download && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.downloadFile(item.uri);
                                    }
                                } else {
                                    if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                        if (!playingThisPlaylist || !playingThis) {
                                            cache.setItemStatus(path, CacheState.STOPPED);
                                            refresh = true;
                                        }
                                    }
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays,
                            // and PAUSED while it is paused. Any other service state leaves it
                            // unchanged.
                            if (playingThisPlaylist && playingThis) {
                                final CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheState.STREAMING;
                                    } else {
                                        state = CacheState.PLAYING;
                                    }
                                    cache.setItemStatus(path, state);
                                    refresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheState.PAUSED;
                                    cache.setItemStatus(path, state);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound, only the pin and download reconciliation runs;
                    // playback states are left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;

                            if (cache.containsItem(path)) {
                                CacheItem cacheItem = cache.getCacheItem(path);
                                if (cacheItem.pinned) {
                                    if (!(keepCache && fileExistsFor(activity, cacheItem.fileName))) {
                                        cache.setItemFlag(path, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (keepCache && fileExistsFor(activity, cacheItem.fileName)) {
                                        cache.setItemFlag(path, true);
                                    } else {
                                        cache.setItemStatus(path, CacheState.NONE);
                                    }

                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService cacheService = activity.cacheService;
            }

            return refresh;
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Rows are redrawn only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean refresh = (Boolean)o;
            if (!isCancelled() && refresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * A blank playlist built with the same key and modes as the in-place build in onCreate is
     * handed over through the manager's shared slot, together with the four resource array ids.
     * The manager is asked to save after expanding. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio465997.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio465997_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio465997/playlist_30";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist blankPlaylist = expander.build();
        Audio465997_PlaylistManager.setSharedPlaylist(blankPlaylist);

        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", R.array.Audio465997_track_files);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio465997_track_titles);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio465997_track_descriptions);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio465997_track_types);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio465997_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The playlist travels through the manager's static shared slot, so that slot must be set
     * before the service runs the SAVE intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio465997.PlaylistManager.action.SAVE",
                null, this, Audio465997_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio465997_playlist.json");
        Audio465997_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Updates arrive only while the service plays this playlist; broadcasts about any other
     * playlist are dropped before the action is even checked.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!serviceHasThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws if the state extra is missing or is not a constant
                // name.
                PlaybackState state = PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button with the time blinking at
                    // "0:00". Playing rebuilds the seek bar for the new track's duration.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        setupSeekBar();

                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        startBlinking();

                        // Stopped clears the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Paused:

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String s = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
                if (s != null && s.length() != 0) {
                    // While stopped, a title other than no_track has the incoming text replaced by
                    // empty. Missing or empty text becomes no_track.
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        s = "";
                    }
                } else {
                    s = getString(R.string.no_track);
                }
                setTrackTitle(s);

            } else if ("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }

    /**
     * Receives the success and error broadcasts from SetRingtoneService; neither action changes
     * anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * For PLAYLIST_LOADED and PLAYLIST_EXPANDED, whether the service plays this playlist is
     * decided against the old playlist before it is replaced. The answer is true when the service
     * has no playlist or a matching one, and false when there is no service. The saved modes then
     * override those of the loaded playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev180329.app893586.Audio465997.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean playingThisPlaylist = !(audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio465997.this.playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio465997_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {

                    Audio465997.this.playlist = loadedPlaylist;
                    Audio465997.this.playlist.repeatMode = repeatMode;
                    Audio465997.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio465997.this.playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is written back so the file carries the modes and service
                    // sync just applied; expanded playlists are saved by the manager itself.
                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(Audio465997.this.playlist);
                        audioService.resumePosition = 0;
                    }

                    setupSeekBar();

                    if (audioService != null && serviceHasThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }

            } else if ("com.mivorio.dev180329.app893586.Audio465997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is built afresh from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev180329.app893586.Audio465997.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playingThisPlaylist = !(audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio465997.this.playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio465997_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {

                    Audio465997.this.playlist = loadedPlaylist;
                    Audio465997.this.playlist.repeatMode = repeatMode;
                    Audio465997.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio465997.this.playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(Audio465997.this.playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The animation stops even when the shared slot held no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev180329.app893586.Audio465997.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev180329.app893586.Audio465997.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING is acted
                // on, by stopping the refresh animation.
                String s = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The first call creates the adapter with this activity as all three listeners, and later
     * calls only swap its playlist. Auto-play starts a track only when the service is stopped, or
     * paused on another playlist; otherwise the running playback is kept, although the request is
     * still consumed.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            int rowLayout = R.layout.audio_list_row_audio465997;

            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, rowLayout);
            recyclerView.setAdapter(adapter);
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter)adapter).setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Start playing the requested track
                boolean playingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                if (this.audioService.isStopped()
                        || (this.audioService.isPaused() && !playingThisPlaylist)) {

                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (playFirstOnConnect) {
                // Start playing from the first track
                boolean playingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                if (this.audioService.isStopped()
                        || (this.audioService.isPaused() && !playingThisPlaylist)) {

                    playTrack(0);
                }
            } else {
                return;
            }

            playFirstOnConnect = false;
        }
    }

    /**
     * Reads the row saved by saveListPosition from the getPreferences file, defaulting to the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * When the menu has not been created yet, refreshPending records the request for
     * onCreateOptionsMenu; otherwise the refresh item's action view is expanded at once.
     */
    private void startRefreshAnimation() {
        refreshPending = refreshItem != null ? false : true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * The pending flag is cleared too, so a menu created later does not restart an animation that
     * has already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
          android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }
}
