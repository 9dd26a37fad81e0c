/*
 * Runs a music player screen: it shows a Playlist in a RecyclerView and sends play, pause, stop,
 * previous and next requests to a bound AudioService as start intents. State comes back through
 * local broadcasts. AudioServiceReceiver drives the seek bar, time labels, title and play/pause
 * buttons. PlaylistManagerReceiver swaps in playlists that Audio465978_PlaylistManager loaded or
 * expanded in the background. onStart binds the playback and cache services and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters, so broadcasts reach the
 * screen only while it is started. Shuffle and repeat modes persist in shared preferences, and a
 * per-row context menu sets sounds, shares tracks, manages cached downloads or shows track
 * details.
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
import android.support.v4.content.ContextCompat;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and indicators. It is also the
 * PlaylistAdapter callback for row taps and row context menus, so the adapter never talks to the
 * service directly.
 */
public class Audio465978 extends MivorioActivity
                                  implements View.OnClickListener,
                                        PlaylistAdapter.ItemClickListener,
                                        PlaylistAdapter.ContextMenuListener {

  private static boolean initialized = true;
  /**
   * Shared by all instances of this screen; isParentReachable asks it whether a parent is
   * reachable for the "material" key.
   */
  private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

  @Override protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override protected boolean getHandleCustomWindowColor() {
    return false;
  }


  @Override protected boolean isDetailActivity() {
    return false;
  }

  @Override protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio465978_activity_title);
  }

  @Override protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Builds the lowercase event name: "Audio".toLowerCase() gives "audio", so the result is
   * "audio_event".
   */
  private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

  /**
   * Holds the last text passed to setTrackTitle, even when the title view was not found. Several
   * branches compare it with R.string.no_track to decide whether a stopped player should blank the
   * title or keep the placeholder. It is saved under "StatusText" and restored in onCreate.
   */
  private String statusText;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  /**
   * Whether track 0 should start once the service and playlist are both ready. It is cleared after
   * one attempt, either in the service connection callback or in refreshList.
   */
  private boolean pendingAutoPlay;
  /**
   * Track index from the "AutoPlayTrack" launch extra, where -1 means none. It takes precedence
   * over pendingAutoPlay and is reset to -1 as soon as it has been acted on, so a single launch
   * autoplays at most once.
   */
  private int autoPlayTrack = -1;
  /**
   * True when the track resource arrays describe a playlist that must be expanded by the playlist
   * manager. It gates the file-based load in onCreate, the reload in onRestart and the save in
   * onStop, and is saved across recreation.
   */
  private boolean playlistExpandable;
  private TrackInfoLoader cacheItem;

  /**
   * Refresh action view, present only after onCreateOptionsMenu kept the refresh item. When it is
   * null, startRefreshAnimation can only record its intent in refreshAnimating.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when the refresh indicator should run but the menu item does not exist yet.
   * onCreateOptionsMenu starts the animation when it sees this flag, and it is saved as
   * "StartProgressWhenActionReady" so a rotation during expansion keeps the indicator.
   */
  private boolean refreshAnimating;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
   * playlists.
   */
  private boolean needRefresh;

  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  private boolean retainedInstance;

  private TextView timeCurrentView;
  private TextView timeTotalView;
  private SeekBar seekBar;

  private ImageButton playButton;
  private ImageButton pauseButton;

  private TextView trackTitleView;
  private View trackInfoView;

  /**
   * Marker used by isDifferentFromLastBad to skip fetching stream info. It is written from the
   * StreamInfoTask error callback and read on the dialog path, hence volatile. It survives
   * recreation under the "LastBad7Html" key.
   */
  volatile String lastBadHtml;
  /**
   * Text for the track-info dialog (id 2). onPrepareDialog hides a section whose string is null or
   * empty. All six strings are saved and restored, so the dialog reappears filled after rotation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll of the info dialog's scroll view. It is captured in onSaveInstanceState only
   * while the dialog shows, and reset to 0 whenever fresh info is displayed.
   */
  int trackInfoScrollY;
  /**
   * True while dialog 2 is meant to be visible. Both ways of closing it clear the flag, and
   * onPrepareDialog skips filling when it is false.
   */
  boolean showingTrackInfo;

  /**
   * Item whose details are being fetched behind the progress dialog (id 3); null when no fetch is
   * pending. It is parcelled into the saved state, so onCreate treats a restored value like an
   * open info dialog.
   */
  AudioItem pendingItem;
  /**
   * Running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
   * Completion callbacks set it back to null.
   */
  MetadataTask metadataTask;

  /**
   * Remembers which sound action (1 ringtone, 2 notification, 3 alarm) and which row are waiting
   * for a permission answer, while system dialogs or the settings screen are in front. -1 means
   * nothing is pending, and each way out of the permission flow resets both values.
   */
  private int pendingRequestCode  = -1;
  private int pendingPosition = -1;
  private int toolbarColor;
  private PlayerType streamType = PlayerType.STREAM;

  /**
   * Reused by showToast, so quick successive shuffle or repeat announcements change the text of
   * one Toast instead of queueing several.
   */
  private Toast toast = null;

  /**
   * Tints for the player controls, replaced by applyThemeColors. Primary colors the buttons, the
   * time labels and active indicators, and secondary colors inactive shuffle and repeat
   * indicators.
   */
  private int primaryColor  = -536870913;
  private int secondaryColor  = -536870913;

  /**
   * serviceBound is true between onServiceConnected and onStop. bindingInProgress stops onStart
   * from issuing a second bindService while the first connection is still pending.
   */
  private boolean serviceBound = false;
  /**
   * Set from bindService's return value in onStart and again on connection; onStop clears it
   * together with cacheService.
   */
  private boolean cacheBound;
  private boolean bindingInProgress = false;
  private AudioCacheService cacheService;

  /**
   * Each flag controls whether its context-menu entry is added and whether selecting it does
   * anything. shareVisible separately keeps or removes the toolbar share item.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareVisible = true;

  /**
   * Visibility to apply on the next blink tick; each tick applies it and then flips it.
   */
  private boolean blinkVisible = false;

  /**
   * Created while the activity is constructed, so runnables posted from the task callbacks run on
   * that thread's looper, the main thread for an activity.
   */
  private final Handler handler = new Handler();

  private int displayRotation  = -1;

  /**
   * -1 means not yet chosen. onCreate keeps any other value and otherwise asks AppInfo for the
   * default. It names the app in share text when nothing else is available.
   */
  int appNameId = -1;
  private CacheRefreshTask cacheRefreshTask;

  /**
   * On connection it takes the cache service from the binder's reference, selects the active cache
   * file, merges this screen's own cache file into it, and then starts a CacheRefreshTask that
   * reconciles cache entries with the playlist.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName className, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

      // cacheBound is set before the cache files are loaded. setCurrentFile must run before
      // mergeCacheFile.
      cacheBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeCacheFile("Audio465978_cache.dat");
      // The task is stored so onStop can cancel it. Its activity field must be set before execute
      // because doInBackground reads the playlist and both services through it.
      cacheRefreshTask = new CacheRefreshTask();
      cacheRefreshTask.activity = Audio465978.this;
      cacheRefreshTask.execute();
    }
    @Override public void onServiceDisconnected(ComponentName className) {
      // Only the bound flag is cleared here; cacheService itself is dropped in onStop.
      cacheBound = false;
      cacheItem = null;
    }
  };

  //...............................................................................................
  private ServiceConnection serviceConnection = new ServiceConnection() {
    // Refreshes the player views first, and resumes the time blink if the service sits paused on
    // this playlist. It then reconciles playlists: an empty service receives this one, and a
    // service already holding the same playlist lends its instance to this screen and the adapter.
    // Last, any pending autoplay runs, now that a service exists to play it.
    @Override public void onServiceConnected(ComponentName className, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      updatePlaybackUi();

      if (audioService != null) {
        if (serviceHasThisPlaylist()) {
          if (audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) blinker.start();
          }
        }
      }

      if (playlist != null && audioService != null) {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        // The service has nothing queued: it takes this playlist and starts from position 0,
        // without resuming an earlier position.
        if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setAutoResume(false);
        } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
          // From here on this field and the service refer to one object, so index moves made by
          // the service show up in the adapter's rows without copying.
          playlist = audioServicePlaylist;

          audioService.resumePosition = 0;
          audioService.setAutoResume(false);

          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) adapter.setPlaylist(playlist);
        }

        // An explicit track from the launch intent beats the generic play-first-track request.
        // Both flags are cleared here so refreshList does not autoplay a second time.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          playTrackAt(0);
          pendingAutoPlay = false;
        }
      }

      // The indicators are repainted because the playlist reference may just have changed.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  //...............................................................................................
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Ignores every broadcast unless the service is playing this screen's playlist, so playback
     * started from another playlist leaves this UI alone. It then dispatches on the action, and
     * each handled action returns after updating its views.
     */
    @Override public void onReceive(Context context, Intent inputIntent) {
      final String action = inputIntent.getAction();

      if (!serviceHasThisPlaylist()) return;

      if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = inputIntent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
        inputIntent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
        // valueOf throws IllegalArgumentException for a name that is not a PlaybackState constant,
        // and NullPointerException when the extra is missing.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

        switch (state) {

          // A new track is loading, so the pause button shows and progress drops to 0 before the
          // duration is known.
          case Preparing:
            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopBlinking();

            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTimeText("0:00");

            break;

          case Stopped:

            // The title is blanked unless it currently shows the no-track placeholder, which
            // therefore stays on screen after a stop.
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();

            if (statusText != null) {
              if (!statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
            }

            break;

          case Playing:

            // updatePlaybackUi reloads the duration as the seek bar maximum and restarts the
            // one-second progress poll.
            updatePlaybackUi();

            updatePlayPauseButtons(true);
            stopBlinking();

            break;

          case Paused:
            updatePlayPauseButtons(false);
            // While paused, the current time blinks until stopBlinking runs on the next Preparing,
            // Stopped or Playing state.
            if (blinker != null) blinker.start();
            break;

          default:
            break;
        }

        // Every state change redraws the whole list so each row can reflect the new playback
        // state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();

        return;
      }

      if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {

        if (seekBar != null) {
          // The position arrives in the same units as the seek bar maximum set from getDuration,
          // so it feeds setProgress directly and is also formatted for the label.
          int seekPosition = inputIntent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }

        return;
      }

      if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = inputIntent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");

        // An empty text becomes the no-track placeholder. If the service is stopped and the title
        // is not already the placeholder, the text is blanked instead, matching the Stopped branch
        // above.
        if (nowPlayingText == null ||
            nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null) {
          if (audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null) {
              if (!statusText.equals(getString(R.string.no_track))) {
                nowPlayingText = "";
              }
            }
          }
        }

        setTrackTitle(nowPlayingText);

        return;
      }

      // Registered in onStart, but this action returns without changing anything.
      if ("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action)) {
        return;
      }

      if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
        String errorMessage = inputIntent
            .getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
        // A service error message replaces the title. updatePlaybackUi later rewrites the title
        // only when it is missing or shows the placeholder.
        if (errorMessage != null) setTrackTitle(errorMessage);
      }
    }
  }

  //...............................................................................................
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent inputIntent) {
    }
  }

  //...............................................................................................
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent inputIntent) {
      final String action = inputIntent.getAction();

      if ("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET".equals(action)) return;
      if ("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR".equals(action)) return;
    }
  }

  //...............................................................................................
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Handles results from the playlist manager service. LOADED and EXPANDED install the manager's
     * current playlist, NOT_LOADED starts an expansion, SAVED is acknowledged, and ERROR can stop
     * the refresh indicator.
     */
    @Override public void onReceive(Context context, Intent inputIntent) {
      String action = inputIntent.getAction();

      if ("com.mivorio.dev180329.app893586.Audio465978.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the field is replaced, so it describes the old playlist. It is false
        // without a service, true when the service holds no playlist, and otherwise whatever
        // isSamePlaylist reports for the old list.
        boolean serviceAlreadyPlayingPlaylist = audioService != null;

        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist != null) {
            serviceAlreadyPlayingPlaylist = servicePlaylist.isSamePlaylist(playlist);
          }
        }

        // Modes are read before the swap and copied onto the loaded playlist, so a playlist read
        // from disk cannot override the user's current shuffle and repeat choice.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio465978_PlaylistManager.getCurrentPlaylist();
        // A LOADED broadcast without a current playlist in the manager is ignored.
        if (loadedPlaylist == null) return;

        playlist = loadedPlaylist;
        playlist.repeatMode  = repeatMode;
        playlist.shuffleMode = shuffleMode;

        // applyPlaylist first matches the new list's current index to what the service is playing.
        // refreshList then rebinds the adapter, and savePlaylist writes the reconciled list back
        // to the same file.
        applyPlaylist(playlist);
        refreshList();
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
        savePlaylist();

        // The service receives the new object only if it had no playlist or was playing the same
        // one, so unrelated playback continues untouched.
        if (serviceAlreadyPlayingPlaylist) {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
        }

        // The UI refreshes after the swap; if the service is paused on this list, the time blink
        // restarts.
        updatePlaybackUi();

        if (audioService != null) {
          if (serviceHasThisPlaylist()) {
            if (audioService
                .getState() == AudioService.PlaybackState.Paused) {
              if (blinker != null) blinker.start();
            }
          }
        }
        return;
      }

      boolean playlistNotLoaded = "com.mivorio.dev180329.app893586.Audio465978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
      if (playlistNotLoaded) {
        // With no playlist available from the file, it is rebuilt from the resource arrays.
        // expandPlaylist also starts the refresh indicator, which the EXPANDED or ERROR broadcast
        // stops.
        expandPlaylist();
        return;
      }

      boolean playlistExpanded = "com.mivorio.dev180329.app893586.Audio465978.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
      // Same reconciliation as LOADED, but without a save here: expandPlaylist already asked the
      // manager to save after expanding. The refresh indicator stops even when no playlist came
      // back.
      if (playlistExpanded) {
        boolean serviceAlreadyPlayingPlaylist = audioService != null;
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist != null) {
            serviceAlreadyPlayingPlaylist = servicePlaylist.isSamePlaylist(playlist);
          }
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio465978_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode  = repeatMode;
          playlist.shuffleMode = shuffleMode;

          applyPlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (serviceAlreadyPlayingPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }
        stopRefreshAnimation();
        return;
      }

      boolean playlistSaved = "com.mivorio.dev180329.app893586.Audio465978.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
      if (playlistSaved) {
        return;
      }

      if ("com.mivorio.dev180329.app893586.Audio465978.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra names a PlaylistStatus constant; valueOf throws for an unknown name.
        // Only ERROR_EXPANDING needs handling, to stop the spinner; other statuses are ignored.
        String statusText =
            inputIntent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
        if (statusText == null) return;
        PlaylistStatus status = PlaylistStatus.valueOf(statusText);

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

  //...............................................................................................
  private void resetSeekBar() {
    // The seek bar may have been dropped in onStop, so it is looked up again before resetting.
    if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  //...............................................................................................
  private void updatePlaybackUi() {
    // The seek bar is looked up on each call because onStop nulls the cached reference. When the
    // service plays this playlist, the bar is enabled, its maximum set to the duration and its
    // progress to the position. Either value of -1 means unknown and shows as "0:00". Otherwise
    // every control returns to the idle state with the no-track title.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) return;

    if (audioService != null && serviceHasThisPlaylist()) {
      seekBar.setEnabled(true);

      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());

        // The title is replaced only when none is shown yet or the placeholder is showing, so an
        // error text from the ERROR broadcast is not overwritten.
        if (trackTitleView == null || statusText == null) {
          String nowPlayingTitle = audioService.getNowPlayingText();
          setTrackTitle(nowPlayingTitle);
        } else if (statusText.equals(getString(R.string.no_track))) {
          String nowPlayingTitle = audioService.getNowPlayingText();
          setTrackTitle(nowPlayingTitle);
        }

        int seekPosition = audioService.getPosition();
        String formattedTime;

        if (seekPosition != -1) {
          seekBar.setProgress(seekPosition);
          formattedTime = TimeFormatter.format(seekPosition);
        } else {
          seekBar.setProgress(0);
          formattedTime = "0:00";
        }

        setCurrentTimeText(formattedTime);

        int duration = audioService.getDuration();
        if (duration != -1) {
          formattedTime = TimeFormatter.format(duration);
        } else {
          formattedTime = "0:00";
        }

        setTotalTimeText(formattedTime);

        // Starts the poll; progressUpdater keeps rescheduling itself while the service reports
        // playing.
        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000);

      } else {
        seekBar.setProgress(0);
      }

      // Reinstalled on each refresh. Only user drags seek, and only while the service still plays
      // this playlist; the current-time label follows the thumb in any case.
      seekBar.setOnSeekBarChangeListener(
          new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
              if (fromUser && audioService != null) {
                if (serviceHasThisPlaylist())
                  audioService.seekTo(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
            }
          });

      updatePlayPauseButtons(audioService.isPlaying());

    } else {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));

      stopBlinking();

      // The list is redrawn so rows drop their playing-state display once the service is not on
      // this playlist.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) adapter.notifyDataSetChanged();
    }
  }

  /**
   * Polls the service once a second. It stops rescheduling when the service is no longer playing,
   * so the loop ends by itself after a pause or stop, and a later Playing broadcast restarts it
   * through updatePlaybackUi.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override public void run() {
      if (audioService == null) return;

      if (seekBar != null) {
        int seekPosition = audioService.getPosition();
        String formattedTime;

        if (seekPosition != -1) {
          seekBar.setProgress(seekPosition);
          formattedTime = TimeFormatter.format(seekPosition);
        } else {
          seekBar.setProgress(seekPosition);
          formattedTime = "0:00";
        }

        setCurrentTimeText(formattedTime);

        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  //...............................................................................................
  private void updatePlayPauseButtons(boolean isPlaying) {
    // "Playing" only counts when the service plays this playlist. The two buttons are mutually
    // exclusive: pause shows while playing, and play shows otherwise.
    isPlaying = (isPlaying && serviceHasThisPlaylist());

    boolean buttonVisible = isPlaying;

    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (buttonVisible) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);

      }
    }

    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (buttonVisible) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  //...............................................................................................
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    // SHUFFLE keeps the current icon with the primary tint. SEQUENTIAL and any other mode reset
    // the icon and use the secondary tint, so the tint alone shows whether shuffle is on.
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator == null) return;

    int colorFilterColor;

    switch (mode) {
      case SEQUENTIAL:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        colorFilterColor = secondaryColor;
        break;

      case SHUFFLE:
        colorFilterColor = primaryColor;
        break;

      default:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
    }

    shuffleIndicator.setColorFilter(colorFilterColor, PorterDuff.Mode.SRC_IN);
  }

  //...............................................................................................
  private void setShuffleMode(Playlist.ShuffleMode mode, String announcement) {
    // Applies the mode to the local and the service playlist, repaints the indicator, persists it
    // under "PLAYLIST_MODE" and optionally shows a toast. Turning shuffle on reorders the local
    // list first.
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
    }

    Playlist servicePlaylist = null;
    if (audioService != null) servicePlaylist = audioService.getPlaylist();

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          // The service list is reshuffled only when hasSameOrder reports that its order differs
          // from the freshly shuffled local list. When there is no local list, it is shuffled
          // unconditionally.
          if (!servicePlaylist.hasSameOrder(playlist)) servicePlaylist.shuffle();
        } else {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(mode);

    SharedPreferences prefs = getPreferences2();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so getSavedShuffleMode sees the new value right away.
        editor.commit();
      }
    }

    // A null or empty announcement changes the mode silently; the menu handlers use this path.
    if (announcement != null && announcement.length() > 0) showToast(announcement);
  }

  //...............................................................................................
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    // ONE_TRACK gets the repeat-one icon and the primary tint. ALL_TRACKS uses the plain repeat
    // icon in primary, and OFF the same icon in secondary, so the tint tells ALL_TRACKS from OFF.
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator == null) return;

    int colorFilterColor;

    switch (mode) {
      case OFF:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        colorFilterColor = secondaryColor;
        break;

      case ONE_TRACK:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        colorFilterColor = primaryColor;
        break;

      case ALL_TRACKS:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        colorFilterColor = primaryColor;
        break;

      default:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
    }

    repeatIndicator.setColorFilter(colorFilterColor, PorterDuff.Mode.SRC_IN);
  }

  //...............................................................................................
  private void setRepeatMode(Playlist.RepeatMode mode, String announcement) {
    // Updates the service first and then the local playlist, which may be null, so the mode takes
    // effect in the service even before a playlist exists here. It is then persisted under
    // "REPEAT_MODE".
    if (audioService != null) audioService.setRepeatMode(mode);
    if (playlist     != null) playlist.repeatMode = mode;

    updateRepeatIndicator(mode);

    SharedPreferences prefs = getPreferences2();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (announcement != null && announcement.length() > 0) showToast(announcement);
  }

  //...............................................................................................
  private void setTrackTitle(String title) {
    // statusText is updated even when no title view exists yet, so the text is saved and compared
    // later.
    statusText = title;

    if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  //...............................................................................................
  private void setCurrentTimeText(String newTime) {
    // Both time labels are looked up lazily and cached, so calls made before the views exist do
    // nothing.
    if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) timeCurrentView.setText(newTime);
  }

  //...............................................................................................
  private void setTotalTimeText(String newTime) {
    if (timeTotalView == null) timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null) timeTotalView.setText(newTime);
  }

  //...............................................................................................
  private void applyThemeColors(int themeColor) {
    // A themeColor of -1 asks for the color of the toolbar theme. If there is no toolbar theme,
    // primaryColor keeps its previous value. secondaryColor starts equal to primary and is derived
    // from it when a toolbar theme exists. onCreate calls this with -1, and onToolbarSwatchReady
    // calls it again with the swatch color.
    if (themeColor == -1) {
      // Without an explicit color, derive it from the toolbar theme (if any)
      int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
        primaryColor = themeColor;
      }
    } else {
      primaryColor = themeColor;
    }

    secondaryColor = primaryColor;
    int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
    }

    ImageView view = null;

    view = (ImageView)findViewById(R.id.play);
    if (view != null) view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    view = (ImageView)findViewById(R.id.pause);
    if (view != null) view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) trackTitleView.setTextColor(primaryColor);

    TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) timeCurrentView.setTextColor(primaryColor);

    view = (ImageView)findViewById(R.id.prev);
    if (view != null) view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    view = (ImageView)findViewById(R.id.next);
    if (view != null) view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    // Both indicators start with the secondary tint here; updateShuffleIndicator and
    // updateRepeatIndicator recolor them to match the current mode.
    view = (ImageView)findViewById(R.id.indicator_shuffle);
    if (view != null) view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

    view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null) view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

    TextView timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null) timeTotalView.setTextColor(primaryColor);
  }

  //...............................................................................................
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    // On each tick the current-time label's visibility follows blinkVisible, which then flips, so
    // the label alternates between visible and invisible while the player is paused.
    @Override public void run() {
      if (timeCurrentView != null) {
        if (blinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Ends the blink and makes sure the time label is left visible, whichever phase the blink
   * stopped in.
   */
  private void stopBlinking() {
    // A missing time view also skips blinker.stop(), because the view could not be restored
    // to visible.
    if (blinker == null || timeCurrentView == null) return;

    blinker.stop();
    timeCurrentView.setVisibility(View.VISIBLE);
  }

  //...............................................................................................
  @Override public void onClick(View view) {
    // Transport buttons send intents to the bound service and do nothing before it connects.
    // Previous and next fall back to moving the local cursor. The indicators cycle the shuffle and
    // repeat modes.
    if (view == null) return;

    int viewId = view.getId();

    if (viewId == R.id.play) {
      if (audioService != null) {
        // The service is handed this playlist before play, so a tap plays from this screen's list
        // even if the service held another one.
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;

        Intent playIntent =
            new Intent(audioService.getPlayAction(), null, Audio465978.this, audioService.getClass());

        int trackIndex = 0;
        // The playlist's current index is sent, so play resumes the row the local cursor points
        // at. It is 0 when there is no playlist.
        if (playlist != null) trackIndex = playlist.getCurrentIndex();
        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
      return;
    }

    if (viewId == R.id.pause) {
      if (audioService != null) {
        Intent pauseIntent =
            new Intent(audioService.getPauseAction(), null, Audio465978.this, audioService.getClass());
        startService(pauseIntent);
      }
      return;
    }

    if (viewId == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent =
            new Intent(audioService.getStopAction(), null, Audio465978.this, audioService.getClass());
        startService(stopIntent);
      }
      return;
    }

    if (viewId == R.id.prev) {
      // serviceHasThisPlaylist also guarantees audioService is non-null here. Otherwise only the
      // local cursor moves, and nothing plays.
      if (serviceHasThisPlaylist()) {
        Intent prevIntent =
            new Intent(
                audioService.getPreviousAction(), null, Audio465978.this, audioService.getClass());
        startService(prevIntent);
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      return;
    }

    if (viewId == R.id.next) {
      if (serviceHasThisPlaylist()) {
        Intent nextIntent =
            new Intent(
                audioService.getNextAction(), null, Audio465978.this, audioService.getClass());
        startService(nextIntent);
      } else {
        if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      return;
    }

    if (viewId == R.id.indicator_shuffle) {
      Playlist.ShuffleMode mode = getShuffleMode();
      // Toggles between the two shuffle states: SEQUENTIAL turns into SHUFFLE and any other mode
      // turns into SEQUENTIAL, each with its toast.
      if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
      }
      return;
    }

    if (viewId == R.id.indicator_repeat) {
      Playlist.RepeatMode mode = getRepeatMode();

      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
      switch (mode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }

  }

  //...............................................................................................
  @Override public void onSaveInstanceState(Bundle outState) {
    // Saves what onCreate needs to restore the info dialog, the refresh indicator and the title.
    // The scroll offset is read only while the info dialog is showing, so a closed dialog keeps
    // the last value.
    super.onSaveInstanceState(outState);

    if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      View v = trackInfoView.findViewById(R.id.scrollview);
      if (v != null) {
        trackInfoScrollY = v.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  //...............................................................................................
  @Override protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  //...............................................................................................
  @Override public Object onRetainCustomNonConfigurationInstance() {
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  //...............................................................................................
  @Override public void onCreate(Bundle savedInstanceState) {
    // Order matters. The controls stub is inflated before its buttons are looked up, the list is
    // configured before any playlist is shown, and the saved state is restored before the playlist
    // source is chosen, because showingTrackInfo and pendingItem change the load age.
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio465978_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID, the inflated root keeps the id from its own layout.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      // When inflation yields nothing, the stub is hidden so it takes no space.
      if (inflated == null) stub.setVisibility(View.GONE);
    }

    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);

    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) prevButton.setOnClickListener(this);

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) nextButton.setOnClickListener(this);

    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);

    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Row content changes do not resize the RecyclerView, which lets it skip relayout on adapter
    // updates.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // An explicit appNameId set before create is kept. Otherwise the app default is used.
    if (appNameId == -1) appNameId = AppInfo.getAppNameId(this);

    boolean showingInfo;

    if (savedInstanceState != null) {
      showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = showingInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A restored pendingItem means track info was still being fetched, so it counts like an open
      // info dialog.
      if (pendingItem != null) showingInfo = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // The saved title is shown at once, before the service connects and updatePlaybackUi
      // possibly replaces it.
      if (statusText != null) setTrackTitle(statusText);

      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");

      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      showingInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      // The autoplay index is read here and consumed later, once the service connection or
      // refreshList has both a playlist and a service.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    pendingAutoPlay = false;

    // When the manager is idle, an expandable playlist is requested from its file and arrives
    // through PlaylistManagerReceiver, while any other playlist is built synchronously from
    // resource arrays. When the manager is busy, only the flags are recomputed and the spinner
    // started, and the running job's broadcast delivers the list.
    if (!Audio465978_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio465978_track_types, R.array.Audio465978_track_files);
      if (playlistExpandable) {
        needRefresh = true;

        // 1000 * 60 * 60 * 24 = 86,400,000 ms, the same value onRestart passes. While the info
        // dialog is showing or being fetched, 0 is passed instead.
        long maxAgeMillisecs = (1000 * 60 * 60 * 24); //24 hours
        if (showingTrackInfo || showingInfo) maxAgeMillisecs = 0;
        loadPlaylist(maxAgeMillisecs);
      } else {
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // Same key that expandPlaylist uses, so both paths build a playlist with the same
        // identity.
        playlistExpander.key = "Audio465978/playlist_6";
        Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
            R.array.Audio465978_track_files,
            R.array.Audio465978_track_titles,
            R.array.Audio465978_track_descriptions,
            R.array.Audio465978_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The saved shuffle and repeat modes are copied in, so the built list starts in the user's
        // last modes.
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.ownerClassName = getClass().getName();
        playlist = resourceExpander.build();
        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        // Only a fresh start recomputes these; after recreation the restored values stand.
        needRefresh = playlistExpandable = Playlist
            .isExpandable(this, R.array.Audio465978_track_types, R.array.Audio465978_track_files);
      }
      if (Audio465978_PlaylistManager.isExpanding(this)) startRefreshAnimation();
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display displayRef = manager.getDefaultDisplay();
    if (displayRef != null) displayRotation = displayRef.getRotation();

    // -1 makes applyThemeColors derive the colors from the toolbar theme until
    // onToolbarSwatchReady supplies one.
    applyThemeColors(-1);
  }

  @Override public void onStart() {
    // Binds both services and registers the three receivers, each only if not already done. onStop
    // undoes all of it, so repeated start/stop cycles leave no duplicate bindings or
    // registrations.
    super.onStart();

    streamType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound) {
      if (!bindingInProgress) {
        // Marked before the bind so a second onStart before onServiceConnected cannot issue
        // another bind.
        bindingInProgress = true;

        Intent startIntent =
            new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this, AudioService.class);
        startIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
        bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
    }

    // The cache service is bound alongside; cacheConnection then sets its cache files.
    if (!cacheBound) {
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created only while its reference is null; onStop unregisters it and nulls
    // the reference, so the next onStart registers a fresh one.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
    }

    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
    }

    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev180329.app893586.Audio465978.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev180329.app893586.Audio465978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev180329.app893586.Audio465978.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev180329.app893586.Audio465978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev180329.app893586.Audio465978.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
    }

    // Before the service connects, audioService is null and the controls show the idle state.
    updatePlaybackUi();
  }

  //...............................................................................................
  @Override protected void onRestart() {
    // Only expandable playlists re-sync after returning from the background. A manager status of
    // EXPANDED triggers a new expansion, and SAVED reloads the file with the same 86,400,000 ms
    // age used in onCreate.
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Audio465978_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }

      if (status == PlaylistStatus.SAVED) loadPlaylist(86400000L);
    }
  }

  //...............................................................................................
  @Override public void onResume() {
    super.onResume();
  }

  //...............................................................................................
  @Override public void onPause() {
    // Saves the list scroll position, player state and current track each time the screen leaves
    // the foreground.
    super.onPause();

    saveListPosition();

    retainedInstance = false;
  }

  //...............................................................................................
  @Override public void onStop() {
    // Saves the playlist unless the manager is already saving or expanding, then cancels the cache
    // task, unbinds both services, unregisters the receivers and stops the spinner. Receivers go
    // away together with the bindings, so no broadcast touches views after this point.
    super.onStop();

    if (playlistExpandable && !Audio465978_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheRefreshTask != null) {
      cacheRefreshTask.cancel(true);
      cacheRefreshTask = null;
    }

    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
      bindingInProgress = false;
    }

    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheService = null;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cached views are dropped so later lookups fetch them again.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  //...............................................................................................
  @Override public void onDestroy() {
    // Cancels any metadata fetch before the activity goes away, so its callback does not show a
    // dialog afterwards.
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }

    pendingItem = null;

    audioService = null;

    if (blinker != null) blinker.stop();
    super.onDestroy();
  }

  //...............................................................................................
  @Override public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  //...............................................................................................
  @Override public void onRequestPermissionsResult(
      int requestCode, String permissions[], int[] grantResults) {
    // Request codes 1, 2 and 3 match the ringtone, notification and alarm context groups. A grant
    // applies the sound to the remembered row; either way the pending values are cleared at the
    // end.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(pendingPosition,
              RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case 2: {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(pendingPosition,
              RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case 3: {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(pendingPosition,
              RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }

    pendingRequestCode  = -1;
    pendingPosition = -1;
  }

  //------------------------------------------------------------------------------------------------
  private String getRingtoneTypeLabel(int type) {
    // Maps a RingtoneManager type to its label for error toasts. Callers pass only TYPE_RINGTONE,
    // TYPE_NOTIFICATION or TYPE_ALARM; any other value throws.
    int labelResId = 0;

    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        labelResId = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        labelResId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        labelResId = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    return getString(labelResId);
  }

  //------------------------------------------------------------------------------------------------
  private void checkPermissionAndSet(int requestCode, int itemPosition) {
    // The pending values are stored first because the rationale dialog and the permission result
    // read them later. If storage write is granted, the sound is applied at once and the pending
    // values are cleared. Otherwise a rationale dialog or a direct request follows, and
    // onRequestPermissionsResult finishes the job.
    pendingRequestCode  = requestCode;
    pendingPosition = itemPosition;

    int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (permission != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                // The request reuses pendingRequestCode, so onRequestPermissionsResult knows which
                // sound type to set.
                ActivityCompat.requestPermissions(
                    Audio465978.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE: {
                pendingRequestCode  = -1;
                pendingPosition = -1;
                break;
              }
              default: {
                pendingRequestCode  = -1;
                pendingPosition = -1;
                break;
              }
            }
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            pendingRequestCode  = -1;
            pendingPosition = -1;
          }
        };

        showConfirmDialog(message, listener, cancelListener);

      } else {
        ActivityCompat.requestPermissions(
            this,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }

    } else {
      switch (requestCode) {
        case 1:
          setRingtoneOrSound(itemPosition,
              RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setRingtoneOrSound(itemPosition,
              RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setRingtoneOrSound(itemPosition,
              RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      pendingRequestCode  = -1;
      pendingPosition = -1;
    }
  }

  //------------------------------------------------------------------------------------------------
  private boolean canWriteSettings() {
    // Before API 23 there is no runtime write-settings grant, so this counts as allowed.
    boolean result = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }

    return result;
  }

  //------------------------------------------------------------------------------------------------
  private void requestWriteSettingsPermission(int requestCode, int itemPosition) {
    // Stores the pending action and asks through a dialog before opening the system write-settings
    // screen for this package. Request code 50 brings control back to onActivityResult, which
    // continues with the storage check.
    pendingRequestCode  = requestCode;
    pendingPosition = itemPosition;

    String message = getString(R.string.write_settings_permission_request);

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
            startActivityForResult(intent, 50);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE: {
            pendingRequestCode  = -1;
            pendingPosition = -1;
            break;
          }
          default: {
            pendingRequestCode  = -1;
            pendingPosition = -1;
            break;
          }
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override public void onCancel(DialogInterface dialog) {
        pendingRequestCode  = -1;
        pendingPosition = -1;
      }
    };

    showConfirmDialog(message, listener, cancelListener);
  }

  //------------------------------------------------------------------------------------------------
  @Override public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    // 50: returning from the system "modify system settings" screen
    if (requestCode == 50) {
      // With the grant in place, the remembered action continues with the storage-permission step;
      // a refusal drops it.
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 &&
            pendingPosition != -1) {
          checkPermissionAndSet(pendingRequestCode, pendingPosition);
        }
      } else {
        pendingRequestCode  = -1;
        pendingPosition = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, resultData);
  }

  //------------------------------------------------------------------------------------------------
  private void loadPlaylist(long maxAgeMillisecs) {
    // Starts an asynchronous load of the playlist file. The result arrives as a PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED broadcast.
    Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio465978.PlaylistManager.action.LOAD",
        null, this, Audio465978_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio465978_playlist.json");
    intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }

  //------------------------------------------------------------------------------------------------
  private void savePlaylist() {
    // The intent carries only the file name, so the playlist object is handed over through the
    // manager's static current playlist before the service starts.
    Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio465978.PlaylistManager.action.SAVE", null, this,
        Audio465978_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio465978_playlist.json");
    Audio465978_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  //------------------------------------------------------------------------------------------------
  @Override public void onBackPressed() {
    super.onBackPressed();
  }

  //------------------------------------------------------------------------------------------------
  private void startRefreshAnimation() {
    // The expanded refresh action view serves as the running indicator.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshAnimating = false;
    } else {
      // Menu not created yet; start once the refresh item is available
      refreshAnimating = true;
    }
  }

  //------------------------------------------------------------------------------------------------
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    refreshAnimating = false;
  }

  //------------------------------------------------------------------------------------------------
  private void applyPlaylist(Playlist playlist) {
    // Reconciles a newly loaded playlist with the service's before handing it over. When the
    // service list differs from this screen's list but has the same identity, the current index is
    // recomputed. The service's index is kept when its item matches the service's current item;
    // otherwise the current item is searched in the new list by item and then by uri. Example: the
    // service index 3 points at item X, the current item is Y, and Y sits at 5, so index 5 is set.
    if (audioService == null) return;
    if (playlist == null) return;

    Playlist servicePlaylist = audioService.getPlaylist();

    if (servicePlaylist != null) {
      Playlist.prepare();

      if (!servicePlaylist.isEqualTo(this.playlist)) {
        // Different playlists are left alone, and the service keeps what it plays.
        if (!servicePlaylist.isSamePlaylist(playlist)) return;

        int newCurrentIndex = servicePlaylist.getCurrentIndex();

        if (newCurrentIndex == -1 ||
            !AudioItem.areSame(servicePlaylist.getItem(newCurrentIndex), audioService.getCurrentItem())) {
          AudioItem currentItem = audioService.getCurrentItem();

          if (currentItem != null) {
            newCurrentIndex = playlist.indexOf(currentItem);

            if (newCurrentIndex == -1) {
              newCurrentIndex = playlist.indexOfUri(currentItem.uri);
            }
          } else {
            // Without a current item the index stays unset, since isValidIndex rejects -1.
            newCurrentIndex = -1;
          }
        }

        if (playlist.isValidIndex(newCurrentIndex)) {
          playlist.setCurrentIndex(newCurrentIndex);
        }
      }

      // The new list takes over the service's playback state, which saveListPosition later
      // persists.
      playlist.playerState = audioService.getState();
    }

    audioService.setPlaylist(playlist);
    audioService.resumePosition = 0;
  }

  //------------------------------------------------------------------------------------------------
  private void expandPlaylist() {
    // Seeds the manager with an empty playlist carrying this screen's key, modes and owner class.
    // The intent passes the resource array ids and asks for a save after expanding. The manager
    // fills the list and reports with PLAYLIST_EXPANDED or ERROR.
    Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio465978.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio465978_PlaylistManager.class);

    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.key = "Audio465978/playlist_6";
    playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistExpander.shuffleMode = getShuffleMode();
    playlistExpander.repeatMode = getRepeatMode();
    playlistExpander.ownerClassName = getClass().getName();

    Audio465978_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

    intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", R.array.Audio465978_track_files);
    intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio465978_track_titles);
    intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio465978_track_descriptions);
    intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio465978_track_types);
    intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio465978_playlist.json");
    intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshAnimation();
  }

  //------------------------------------------------------------------------------------------------
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    // Pins share to the action bar or removes it. The refresh item stays only when needRefresh is
    // set, and a start postponed by startRefreshAnimation runs now that the item exists.
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshAnimating) startRefreshAnimation();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  //------------------------------------------------------------------------------------------------
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // Share text comes from the service's now-playing title, with the stream uri added for remote
    // items. Without a track in the service it comes from the playlist's current item, and as a
    // last resort from the app name. Shuffle cases leave choiceHandled false, so the superclass
    // also sees those items.
    boolean choiceHandled = true;

    switch (item.getItemId()) {
      case R.id.share: {
        String nowPlayingText = "";

        if (audioService != null && audioService.hasTrack()) {
          String nowPlayingTitle = audioService.getNowPlayingText();

          if (nowPlayingTitle != null && nowPlayingTitle.length() > 0) {
            // The no-track placeholder is not shared as a title.
            if (!nowPlayingTitle.equals(getString(R.string.no_track))) {
              nowPlayingText = getString(R.string.listening_to, nowPlayingTitle);
            }
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (currentItem.isRemote()) {
              if (nowPlayingText.length() > 0) nowPlayingText += " ";
              nowPlayingText += currentItem.uri;
            }
          }

        } else {
          if (playlist != null) {
            int currentIndex = playlist.getCurrentIndex();
            if (currentIndex != -1) {
              AudioItem currentItem = playlist.getCurrentItem();
              nowPlayingText = getNowPlayingText(currentItem);
            }
          }
        }

        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to,
              AppInfo.getAppName(this, appNameId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(intent);

        break;
      }

      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        break;
      }

      case R.id.stop: {
        if (audioService != null) {
          Intent stopIntent =
              new Intent(
                  audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      }

      case R.id.refresh: {
        // The scroll position is saved before expansion replaces the list, so refreshList can
        // restore it.
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }

      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(mode, null);
        choiceHandled = false;
        break;
      }

      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(mode, null);
        choiceHandled = false;
        break;
      }

      case R.id.repeat_mode_single: {
        // Repeat items do nothing without a playlist and are passed to the superclass instead.
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(mode, null);
        } else {
          choiceHandled = false;
        }
        break;
      }

      case R.id.repeat_mode_all: {
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(mode, null);
        } else {
          choiceHandled = false;
        }
        break;
      }

      case R.id.repeat_mode_off: {
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
          setRepeatMode(mode, null);
        } else {
          choiceHandled = false;
        }
        break;
      }

      default: {
        choiceHandled = false;
        break;
      }
    }

    if (!choiceHandled) choiceHandled = super.onOptionsItemSelected(item);
    return choiceHandled;
  }

  //-------------------------------------------------------------------------------------------------
  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the current modes. Shuffle maps SEQUENTIAL to "off"
    // and anything else to "on"; repeat defaults to "off" unless the mode is ONE_TRACK or
    // ALL_TRACKS.
    MenuItem item1 = menu.findItem(R.id.shuffle_mode);

    if (item1 != null) {
      SubMenu submenu = item1.getSubMenu();

      if (submenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();

        int id = R.id.shuffle_mode_on;
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) id = R.id.shuffle_mode_off;
        MenuItem item2 = submenu.findItem(id);

        if (item2 != null) item2.setChecked(true);
      }
    }

    item1 = menu.findItem(R.id.repeat_mode);

    if (item1 != null) {
      SubMenu submenu = item1.getSubMenu();

      if (submenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int id = R.id.repeat_mode_off;

        switch (mode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }

        MenuItem item2 = submenu.findItem(id);
        if (item2 != null) item2.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  //-------------------------------------------------------------------------------------------------
  @Override public final void onItemClick(int position) {
    // RecyclerView reports NO_POSITION as -1, so negative positions are dropped.
    if (position < 0) return;

    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  //-------------------------------------------------------------------------------------------------
  @Override public final void onCreateContextMenu(ContextMenu menu, int position) {
    // Menu entries encode the action in the group id (1 ringtone, 2 notification, 3 alarm, 4
    // share, 6 track info) and the row in the item id; onContextItemSelected decodes both.
    if (playlist == null ||
        !playlist.isValidIndex(position)) return;

    AudioItem audioItem = playlist.getItem(position);
    if (audioItem != null) {
      menu.setHeaderTitle(audioItem.title);
      menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);

    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone entry needs telephony as well as the flag.
    if (ringtoneAllowed && hasTelephony()) {
      menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
    }

    if (notificationAllowed) {
      menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
    }

    if (alarmAllowed) {
      menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
    }

    if (shareAllowed) {
      menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    }
  }

  //-------------------------------------------------------------------------------------------------
  private boolean hasTelephony() {
    // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE returns false.
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      return true;
    }

    return false;
  }

  //-------------------------------------------------------------------------------------------------
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  //-------------------------------------------------------------------------------------------------
  private void setRingtoneOrSound(int itemPosition, int setType) {
    // Checks in order: mounted external storage, a playlist, a valid row, not a live stream, and
    // telephony for ringtones, stopping with a toast at the first failure. The work itself goes to
    // SetRingtoneService with the item, the playlist folder and the type.
    if (!isExternalStorageMounted()) {
      Toast.makeText(
          this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(setType)),
          Toast.LENGTH_LONG).show();

      return;
    }

    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem audioItem = null;

    if (playlist.isValidIndex(itemPosition)) audioItem = playlist.getItem(itemPosition);

    if (audioItem == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    if (audioItem.type.isLiveStream()) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(setType)),
          Toast.LENGTH_LONG).show();
      return;
    }

    if (!hasTelephony() && setType == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", audioItem);

    intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", setType);
    startService(intent);
  }

  //------------------------------------------------------------------------------------------------
  @Override public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the row position from onCreateContextMenu and the group id selects the
    // action. Any group handled here returns true, even when a guard exits early.
    int position = item.getItemId();
    if (position == -1) return super.onContextItemSelected(item);

    Intent intent = null;

    switch (item.getGroupId()) {
      case 1: {
        // Sound actions first need the system write-settings grant, then storage permission
        // through checkPermissionAndSet.
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            checkPermissionAndSet(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
        }
        break;
      }

      case 2: {
        if (notificationAllowed) {
          if (canWriteSettings()) {
            checkPermissionAndSet(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
        }
        break;
      }

      case 3: {
        if (alarmAllowed) {
          if (canWriteSettings()) {
            checkPermissionAndSet(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
        }
        break;
      }

      case 4: {
        if (shareAllowed) {
          if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            break;
          }

          AudioItem audioItem = playlist.getItem(position);
          if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            break;
          }

          String nowPlayingText = getNowPlayingText(audioItem);
          if (nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.listening_to,
                AppInfo.getAppName(this, appNameId));
          }

          intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        }

        if (intent != null) startActivity(intent);
        break;
      }

      case 6: {
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(position);
          if (item2 != null) {
            pendingItem = item2;
            // Showing dialog 3 makes onPrepareDialog start the metadata fetch for pendingItem.
            showDialog(3);
          }
        }

        break;
      }

      case 12: {
        if (playlist == null) break;
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem == null) break;
        if (!audioItem.isDownloadable()) break;
        if (audioItem.type.isLiveStream()) break;

        // Without a bound cache service, the download is requested through an intent without
        // autoplay.
        if (cacheService == null) {
          intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
              null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
          intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
          startService(intent);
          break;
        }

        cacheService.downloadFile(audioItem.uri);
        break;
      }

      case 13: {
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) cacheService.cancelDownload(audioItem.uri);
        }
        break;
      }

      case 11: {
        if (playlist == null) break;
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem == null) break;
        if (!audioItem.isDownloadable()) break;
        if (audioItem.type.isLiveStream()) break;

        // Download-then-play. A PLAY intent for AudioService carries the row, playlist id, manager
        // prefix, title and a PendingIntent that reloads the saved playlist, so playback can start
        // after this screen is gone. Fresh request codes from RequestCodes.next keep separate
        // downloads from sharing one PendingIntent.
        int actionId    = RequestCodes.next();

        {
          int cacheRequestCode = actionId;
          Playlist autoplayPlaylist = playlist;
          String localTitle = audioItem.title;

          {
            Intent autoplayIntent =
                new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY",
                           null,
                           this,
                           AudioService.class);

            autoplayIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", position);
            autoplayIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);

            if (autoplayPlaylist != null) {
              autoplayIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", autoplayPlaylist.id);
            }

            autoplayIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio465978_PlaylistManager.getActionPrefix());

            if (localTitle != null && !localTitle.isEmpty()) {
              autoplayIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", localTitle);
            }

            Intent loadIntent =
                Audio465978_PlaylistManager.createLoadIntent(this, "Audio465978_playlist.json");
            PendingIntent loadPlaylistIntent =
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
            autoplayIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

            PendingIntent autoplayPendingIntent =
                PendingIntent.getService(this,
                                         cacheRequestCode,
                                         autoplayIntent,
                                         0);

            if (autoplayPendingIntent != null) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, true, autoplayPendingIntent);
              } else {
                intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                startService(intent);
              }

              getEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                  .show();
            }
          }
        }

        break;
      }

      case 14:
      case 15: {
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
      }
      break;

      case 16: {
        // Pause acts only when the row is the current track of the playlist the service is
        // playing.
        if (audioService == null) break;
        if (playlist == null) break;
        if (!playlist.isSamePlaylist(audioService.getPlaylist())) break;
        if (!playlist.isCurrentIndex(position)) break;

        audioService.resumePosition = 0;
        audioService.setAutoResume(false);
        intent =
            new Intent(
                audioService.getPauseAction(), null, Audio465978.this, audioService.getClass());
        startService(intent);
      }

      break;

      case 17: {
        // Stop follows the same guard as pause, so it cannot stop playback that another list
        // started.
        if (audioService == null) break;
        if (playlist == null) break;
        if (!playlist.isSamePlaylist(audioService.getPlaylist())) break;
        if (!playlist.isCurrentIndex(position)) break;

        audioService.resumePosition = 0;
        audioService.setAutoResume(false);
        intent =
            new Intent(
                audioService.getStopAction(), null, Audio465978.this, audioService.getClass());
        startService(intent);
      }

      break;

      case 18: {
        if (audioService == null) break;
        if (playlist == null) break;

        boolean itemHandled = false;
        boolean currentPlaylist = false;

        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
          if (playlist.isCurrentIndex(position)) currentPlaylist = true;
        }

        // Restart from the beginning. For the current track the service seeks to 0 and the stored
        // progress is zeroed. For other rows only the stored progress resets, and only when the
        // cache service is bound. The list redraws only when something changed.
        if (currentPlaylist) {
          audioService.resumePosition = 0;
          audioService.setAutoResume(false);
          audioService.seekTo(0);

          if (cacheService != null) {
            cacheService.setProgress2(playlist.getUri(position), 0);
          }
          itemHandled = true;
        } else if (cacheService != null) {
          cacheService.setProgress2(playlist.getUri(position), 0);
          itemHandled = true;
        }

        if (itemHandled) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }

        break;
      }

      case 19: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            // Without a bound cache service, the delete is requested through an intent.
            if (cacheService == null) {
              intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
              startService(intent);
            } else {
              cacheService.deleteCached(audioItem.uri);
            }
          }
        }
        break;
      }

      default: {
        return super.onContextItemSelected(item);
      }
    }

    return true;
  }

  //-------------------------------------------------------------------------------------------------
  private void showConfirmDialog(String message,
                         DialogInterface.OnClickListener listener,
                         DialogInterface.OnCancelListener cancelListener) {
    // One listener serves both buttons and tells them apart by the which argument. Cancelling
    // through back or an outside touch goes to cancelListener instead.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  //-------------------------------------------------------------------------------------------------
  private String getNowPlayingText(AudioItem audioItem) {
    // Builds "title (artist, album, year)" from whichever parts are non-empty. Example: title
    // "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Remote items add a space
    // and the uri, an untitled item uses its uri, and the result is wrapped in the listening_to
    // format string.
    String nowPlayingText = "";
    boolean hasArtist = false;
    boolean hasAlbum  = false;
    boolean hasYear   = false;

    if (audioItem != null) {
      String title = audioItem.title;

      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album  = audioItem.album;
        String year   = audioItem.year;

        hasArtist = (artist != null && artist.length() > 0);
        hasAlbum  = (album  != null && album.length()  > 0);
        hasYear   = (year   != null && year.length()   > 0);

        nowPlayingText = title;

        if (hasArtist || hasAlbum || hasYear) {
          nowPlayingText += " (";

          if (hasArtist) {
            nowPlayingText += artist;

            if (hasAlbum) {
              nowPlayingText += ", " + album;
              if (hasYear) nowPlayingText += ", " + year;
            } else if (hasYear) {
              nowPlayingText += ", " + year;
            }

          } else if (hasAlbum) {
            nowPlayingText += album;
            if (hasYear) nowPlayingText += ", " + year;
          } else if (hasYear) {
            nowPlayingText += year;
          }

          nowPlayingText += ")";
        }

        if (audioItem.isRemote()) {
          if (nowPlayingText.length() > 0) nowPlayingText += " ";
          nowPlayingText += audioItem.uri;
        }

      } else {
        String uri = audioItem.uri;
        if (uri != null && uri.length() > 0) nowPlayingText = audioItem.uri;
      }
    }

    return getString(R.string.listening_to, nowPlayingText);
  }

  //-------------------------------------------------------------------------------------------------
  // Dialog ids: 2 = track info, 3 = getting track info (progress)
  @Override protected Dialog onCreateDialog(int id) {
    // The info view is kept in trackInfoView so onPrepareDialog can fill it and
    // onSaveInstanceState can read its scroll. Both ways of closing the dialog clear
    // showingTrackInfo.
    switch (id) {
      case 2: {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialogInterface, int i) {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            }).create();
      }

      case 3: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            // Cancelling stops the fetch and removes the dialog, so the next showDialog(3) builds
            // it anew and runs onPrepareDialog again.
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });

        return dialog;
      }

      default:
        break;
    }

    return super.onCreateDialog(id);
  }

  //-------------------------------------------------------------------------------------------------
  @Override protected void onPrepareDialog(int id, Dialog dialog) {
    // For dialog 2, each section's heading, divider and text appear only when the field is
    // non-empty; the title falls back to a no-title string. For dialog 3, preparing the dialog is
    // what starts the metadata fetch.
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case 2: {
        // A dialog being re-prepared after it was closed keeps its previous content.
        if (!showingTrackInfo) break;
        if (trackInfoView == null) break;

        TextView text = null;
        View divider = null;
        View heading = null;

        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
          text = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (text != null) text.setText(trackInfoTitle);
        } else {
          text = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (text != null) text.setText(getString(R.string.track_has_no_title));
        }

        heading = trackInfoView.findViewById(R.id.artist_heading);
        divider = trackInfoView.findViewById(R.id.artist_line);
        text  = (TextView) trackInfoView.findViewById(R.id.artist_text);

        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (divider != null) divider.setVisibility(View.VISIBLE);
          if (text  != null) {
            text.setText(trackInfoArtist);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (divider != null) divider.setVisibility(View.GONE);
          if (text  != null) text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        divider = trackInfoView.findViewById(R.id.album_line);
        text  = (TextView) trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (divider != null) divider.setVisibility(View.VISIBLE);
          if (text  != null) {
            text.setText(trackInfoAlbum);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (divider != null) divider.setVisibility(View.GONE);
          if (text  != null) text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        divider = trackInfoView.findViewById(R.id.year_line);
        text  = (TextView) trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (divider != null) divider.setVisibility(View.VISIBLE);
          if (text  != null) {
            text.setText(trackInfoYear);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (divider != null) divider.setVisibility(View.GONE);
          if (text  != null) text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        divider = trackInfoView.findViewById(R.id.shoutcast_line);
        text  = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (divider != null) divider.setVisibility(View.VISIBLE);
          if (text  != null) {
            text.setText(trackInfoShoutcast);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (divider != null) divider.setVisibility(View.GONE);
          if (text  != null) text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        divider = trackInfoView.findViewById(R.id.description_line);
        text  = (TextView) trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (divider != null) divider.setVisibility(View.VISIBLE);
          if (text  != null) {
            text.setText(trackInfoDescription);
            text.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll happens after layout, once the content height is known.
              scrollView.post(new Runnable() {
                @Override public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (divider != null) divider.setVisibility(View.GONE);
          if (text  != null) text.setVisibility(View.GONE);
        }

        break;
      }

      case 3: {
        // Without an item the error toast is posted and nothing is fetched.
        if (pendingItem == null) {
          if (handler != null) {
            handler.post(new Runnable() {
              @Override public void run() {
                Toast.makeText(
                    Audio465978.this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
                return;
              }
            });
          }
          break;
        }

        AudioItem audioItem = pendingItem;

        // Live streams fetch stream info unless isDifferentFromLastBad is false for the uri, in
        // which case the dialog opens with empty stream info.
        if (audioItem.type.isLiveStream()) {
          String uri = audioItem.uri;

          if (isDifferentFromLastBad(uri)) {
            pendingItem = audioItem;
            final AudioItem item = audioItem;
            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.DownloadListener2() {
              @Override public void onStreamInfo(StreamInfo streamInfo) {
                showTrackInfo(item, streamInfo);
              }

              // A status page that could not be read (-1) or understood (-3) becomes lastBadHtml,
              // so isDifferentFromLastBad skips that stream next time.
              @Override public void onError(String html, int code) {
                if (code == -1 || code == -3) lastBadHtml = html;
              }
            });
            metadataTask = task;
            task.execute(uri);
          } else {
            showTrackInfo(audioItem, StreamInfo.empty());
          }

          break;
        }

        pendingItem = audioItem;

        final AudioItem item = audioItem;
        TrackInfoCallback listener = new TrackInfoCallback() {
          // Clears the fetch state, then on the handler's thread swaps the progress dialog for the
          // info dialog. The file title wins if present, otherwise the playlist title is used;
          // missing info leaves empty fields, so those sections stay hidden.
          @Override public void onTrackInfo(final TrackInfo fileInfo) {
            metadataTask = null;
            pendingItem = null;

            if (handler != null) {
              handler.post(new Runnable() {
                @Override public void run() {
                  removeDialog(3);

                  if (fileInfo != null && fileInfo.title != null && fileInfo.title.length() > 0) {
                    trackInfoTitle = fileInfo.title;
                  } else {
                    trackInfoTitle = item.title;
                  }
                  trackInfoArtist = (fileInfo != null) ? fileInfo.artist : "";
                  trackInfoAlbum = (fileInfo != null) ? fileInfo.album : "";
                  trackInfoYear = (fileInfo != null) ? fileInfo.year : "";
                  trackInfoShoutcast = "";
                  trackInfoDescription = item.description;

                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
          }
        };

        // Asset tracks are read through a file descriptor; any other uri goes to FileInfoTask.
        if (audioItem.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(listener);

          metadataTask = task;

          try {
            String filename = audioItem.uri;

            String folder = playlist.folder;
            // A non-empty playlist folder is prefixed: folder "music" and uri "a.mp3" open
            // "music/a.mp3".
            if (folder != null && !"".equals(folder)) filename = (folder + "/" + filename);

            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
            task.execute(assetFileDescriptor);
          } catch (IOException e) {
            e.printStackTrace();

            // Opening the asset failed: the fetch state is cleared so a later request can start
            // again.
            metadataTask = null;
            pendingItem = null;

            if (handler != null) {
              handler.post(new Runnable() {
                @Override public void run() {
                  Toast.makeText(
                      Audio465978.this, R.string.error_getting_local_track_info,
                      Toast.LENGTH_LONG).show();
                  return;
                }
              });
            }
          }
        } else {
          FileInfoTask task = new FileInfoTask(listener);
          metadataTask = task;
          task.execute(audioItem.uri);
        }
      }

      break;

      default:
        break;
    }
  }

  //-------------------------------------------------------------------------------------------------
  private boolean isDifferentFromLastBad(String uri) {
    // False for a null uri, so streams without a uri skip the fetch and open with empty info.
    return (uri != null && !uri.equals(lastBadHtml));
  }

  //-------------------------------------------------------------------------------------------------
  private void populateTrackInfo(AudioItem item, StreamInfo streamInfo) {
    // For real stream info, the title is the item title, a blank line, then the current song when
    // there is one. The stream section lists online or offline status (a status of 0 means
    // offline), listeners, peak, maximum and bitrate, one per line. Otherwise only the item title
    // is set. Artist, album and year are cleared, so those sections stay hidden.
    String text;

    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
      String property = System.getProperty("line.separator");

      if (streamInfo.getSongTitle().length() > 0) trackInfoTitle = item.title + property + property + streamInfo.getSongTitle();
      else trackInfoTitle = item.title;

      int status = R.string.metadata_status_offline;
      if (streamInfo.status != 0) status = R.string.metadata_status_online;

      text = getString(status) + property;

      text += getString(R.string.metadata_current_listeners,
          streamInfo.currentListeners, streamInfo.uniqueListeners) + property;

      text += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + property;

      text += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + property;

      text += getString(R.string.metadata_bitrate, streamInfo.bitrate);

    } else {
      trackInfoTitle = item.title;
      text = "";
    }

    trackInfoShoutcast = text;

    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  //-------------------------------------------------------------------------------------------------
  void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
    // Clears the fetch state right away and then, on the handler's thread, replaces the progress
    // dialog with the filled info dialog.
    metadataTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override public void run() {
          removeDialog(3);
          populateTrackInfo(item, streamInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isDifferentFromLastBad(item.uri);
        }
      });
    }
  }

  //-------------------------------------------------------------------------------------------------
  private void showToast(String msg) {
    // Empty messages are ignored. The Toast is created once and then only retargeted with setText.
    if (msg == null || msg.length() == 0) return;
    if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    if (toast == null) return;

    toast.setText(msg);
    toast.show();
  }

  //-------------------------------------------------------------------------------------------------
  private boolean hasCachedFile(String fileName) {
    // The field is copied once because this runs from the cache task's background work while
    // onStop may null cacheService; the check and the use then see the same reference.
    AudioCacheService service = cacheService;
    return service != null && fileName != null && fileName.length() > 0
        && new File(service.getItemPath(fileName)).exists();
  }

  //-------------------------------------------------------------------------------------------------
  final class CacheRefreshTask extends AsyncTask {
    /**
     * Set before execute; gives the background work the playlist and both services.
     */
    Audio465978 activity;

    /**
     * Reconciles cache entries with the playlist. A pinned entry stays pinned only when auto-cache
     * is on and its file exists. A downloaded unpinned entry is pinned under the same condition,
     * or reset to NONE otherwise. With the service bound, queued downloads start when
     * auto-download is on, stale PLAYING or STREAMING entries become STOPPED, and the current
     * track's entry is set to its live state. It returns whether anything changed.
     */
    @Override protected final Object doInBackground(Object[] args) {
      final AudioCacheService cacheService = activity.cacheService;
      if (activity.playlist == null || cacheService == null) {
        return false;
      }

      boolean autoCache = CacheSettings.isCacheEnabled();
      boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
      boolean changed = false;

      // Without a playback service there is no current track, so only pin and download state are
      // reconciled.
      if (activity.audioService == null) {
        int tracks = activity.playlist.size();

        for (int trackIndex = 0; trackIndex < tracks; ++trackIndex) {
          if (isCancelled()) break;

          AudioItem audioItem = activity.playlist.getItem(trackIndex);
          if (audioItem == null) continue;

          String itemFileUri = audioItem.uri;

          if (cacheService.containsItem(itemFileUri)) {
            CacheItem cacheItem = cacheService.getCacheItem(itemFileUri);

            if (cacheItem.pinned) {
              if (autoCache && activity.hasCachedFile(cacheItem.fileName)) continue;

              cacheService.setItemFlag(itemFileUri, false);
            } else {
              // Unpinned entries that are not fully downloaded need no change here.
              if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;

              if (autoCache && activity.hasCachedFile(cacheItem.fileName)) {
                cacheService.setItemFlag(itemFileUri, true);
              } else {
                cacheService.setItemStatus(itemFileUri, CacheItem.CacheState.NONE);
              }
            }

            changed = true;
          }
        }

        return changed;
      }

      boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
      // When the service plays another playlist, AudioItem.empty() is compared instead of its
      // current item.
      AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

      int tracks = activity.playlist.size();

      for (int trackIndex = 0; trackIndex < tracks; ++trackIndex) {
        if (isCancelled()) return changed;

        AudioItem audioItem = activity.playlist.getItem(trackIndex);
        if (audioItem == null) continue;

        String itemFileUrl = audioItem.uri;
        boolean atTrack = audioItem.isSameAs(currentItem);

        if (cacheService.containsItem(itemFileUrl)) {
          CacheItem cacheItem = cacheService.getCacheItem(itemFileUrl);

          if (cacheItem.pinned) {
            if (!(autoCache && activity.hasCachedFile(cacheItem.fileName))) {
              cacheService.setItemFlag(itemFileUrl, false);
              changed = true;
            }
          } else {
            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {

              if (autoCache && activity.hasCachedFile(cacheItem.fileName)) {
                cacheService.setItemFlag(itemFileUrl, true);
              } else {
                cacheService.setItemStatus(itemFileUrl, CacheItem.CacheState.NONE);
              }

              changed = true;
            }
          }

          CacheItem.CacheState cacheState = cacheItem.state;

          if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              cacheService.downloadFile(audioItem.uri);
            }
          } else if ((cacheState == CacheItem.CacheState.PLAYING ||
              cacheState == CacheItem.CacheState.STREAMING) &&
              (!sameList || !atTrack)) {

            cacheService.setItemStatus(itemFileUrl, CacheItem.CacheState.STOPPED);
            changed = true;
          }
        }

        // The current track's entry takes STREAMING or PLAYING while playing, PAUSED while paused,
        // and is left alone otherwise.
        if (sameList && atTrack) {
          CacheItem.CacheState newState = CacheItem.CacheState.NONE;
          boolean isPlaying = false;

          if (activity.audioService.isPlaying()) {
            isPlaying = true;

            if (activity.audioService.isStreaming()) {
              newState = CacheItem.CacheState.STREAMING;
            } else {
              newState = CacheItem.CacheState.PLAYING;
            }
          } else if (activity.audioService.isPaused()) {
            isPlaying = true;
            newState = CacheItem.CacheState.PAUSED;
          }

          if (isPlaying) {
            cacheService.setItemStatus(itemFileUrl, newState);
            changed = true;
          }
        }
      }

      return changed;
    }

    @Override protected final void onPostExecute(Object result) {
      // doInBackground returns a boolean in each path, so the cast holds. The list redraws only
      // when entries changed and the task was not cancelled.
      boolean changed = (Boolean) result;

      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }

    @Override protected final void onCancelled() {

    }
  }

  @Override protected boolean isToolbarEnabled() { return true; }

  //-------------------------------------------------------------------------------------------------
  private boolean serviceHasThisPlaylist() {
    // Shared guard: true only when both the service and the playlist exist and the service's
    // playlist is the same playlist. UI updates and transport intents depend on it.
    if (audioService == null) return false;
    if (playlist == null) return false;
    return (playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  //............................................................................................
  @Override public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  //............................................................................................
  @Override protected boolean isParentReachable() {
    // Asks the shared helper whether a parent is reachable for the "material" key.
    return themeHelper.isReachable(this, "material");
  }

  //............................................................................................
  @Override protected void onUserLeaveHint() {
  }

  //............................................................................................
  @Override protected void onToolbarSwatchReady(int popupThemeColorResId, int primaryColorResId) {
    // -1 means no popup color, and the controls keep their background. The primary color goes
    // through applyThemeColors, where -1 again means derive it from the toolbar theme.
    if (popupThemeColorResId != -1) {
      toolbarColor = popupThemeColorResId;

      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
    }

    applyThemeColors(primaryColorResId);

  }

  //......................................................................................
  private SharedPreferences getPreferences2() {
    // A named preferences file that holds the shuffle and repeat modes. It is separate from
    // getPreferences(MODE_PRIVATE), which saveListPosition and restoreListPosition use.
    return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity",
        MODE_PRIVATE);
  }

  //............................................................................................
  private Playlist.RepeatMode getRepeatMode() {
    // The saved preference wins. Because the getter defaults a missing key to OFF, the fallbacks
    // to the playlist, the service and then OFF apply only when no preferences object is
    // available.
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();

    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  //............................................................................................
  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPreferences2();

    if (prefs != null) {
      String enumName = prefs.getString("REPEAT_MODE",
          Playlist.RepeatMode.OFF.name());
      // valueOf throws if the stored name is not a RepeatMode constant.
      repeatMode = Playlist.RepeatMode.valueOf(enumName);
    }

    return repeatMode;
  }

  //............................................................................................
  private Playlist.ShuffleMode getShuffleMode() {
    // Same priority as getRepeatMode: preference first, defaulting to SEQUENTIAL, then the
    // playlist, the service, and SEQUENTIAL.
    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  //............................................................................................
  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPreferences2();

    if (prefs != null) {
      String enumName = prefs.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name());
      // valueOf throws if the stored name is not a ShuffleMode constant.
      shuffleMode = Playlist.ShuffleMode.valueOf(enumName);
    }

    return shuffleMode;
  }


  //............................................................................................
  private void refreshList() {
    // Creates the adapter on first use and otherwise swaps its playlist, then restores the scroll
    // position. A pending autoplay runs only when the service is stopped or paused on a different
    // playlist, so it never interrupts this playlist's playback. Each autoplay request is consumed
    // on its first pass, whether it played or not.
    if (recyclerView == null) return;

    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter =
        new PlaylistAdapter(
          Audio465978.this, Audio465978.this, Audio465978.this,
                                     playlist, R.layout.audio_list_row_audio465978);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }

    restoreListPosition();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() ||
          (audioService.isPaused() && !samePlaylist)) {
          playTrackAt(autoPlayTrack);
        }

        autoPlayTrack = -1;
      } else if (pendingAutoPlay) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() ||
          (audioService.isPaused() && !samePlaylist)) {
          playTrackAt(0);
        }
      } else {
        // Nothing pending: the autoplay flags stay untouched.
        return;
      }

      pendingAutoPlay = false;
    }
  }

  //............................................................................................
  private void playTrackAt(int position) {
    // Moves the local cursor first. Playback starts only when the adapter returns an item for the
    // row and the service is bound. If the service has dropped its binding, the play intent also
    // rebinds; otherwise the controls refresh at once.
    if (playlist != null) playlist.setCurrentIndex(position);

    AudioItem audioItem = null;

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) audioItem = (AudioItem) adapter.getItem(position);

    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setAutoResume(false);

      Intent playIntent =
          new Intent(audioService.getPlayAction(),
                     null,
                     Audio465978.this,
                     audioService.getClass());
      playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", position);
      startService(playIntent);

      // The title view is looked up again on the next setTrackTitle.
      trackTitleView = null;

      if (!serviceBound) {
        bindingInProgress = true;
        bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  //............................................................................................
  private void saveListPosition() {
    if (layoutManager == null) return;

    // Stores the first fully visible row, or 0 when none is, under "listIndex". With a playlist it
    // also stores the player state name and current index.
    int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (firstVisiblePosition == RecyclerView.NO_POSITION) firstVisiblePosition = 0;

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", firstVisiblePosition);

        if (playlist != null) {
          editor.putString("playerState", playlist.playerState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
      }
    }
  }

  //............................................................................................
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // Scrolls back to the saved row, or to 0 when nothing was saved.
      int firstVisiblePosition = prefs.getInt("listIndex", 0);
      if (layoutManager != null) layoutManager.scrollToPosition(firstVisiblePosition);
    }
  }

}
