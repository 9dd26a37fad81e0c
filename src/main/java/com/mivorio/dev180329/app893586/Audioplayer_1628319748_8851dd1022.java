/*
 * Runs one audio-player screen: a RecyclerView playlist with play, pause, previous, next, shuffle
 * and repeat controls and a seek bar, with playback handed to a bound AudioService and caching to
 * a bound AudioCacheService. The playlist is built straight from array resources, or, when
 * expandable, comes from a playlist manager service that loads, expands and saves it and answers
 * through local broadcasts handled by PlaylistManagerReceiver. onStart binds both services and
 * registers the receivers, and onStop undoes all of it, so service calls are guarded by null and
 * bound checks. When the player connects, startServicePlaying and syncPlaylistWithService
 * reconcile this screen's playlist with the one the service holds, and AudioServiceReceiver then
 * keeps buttons, title and seek bar in step. Context-menu actions open track-info dialogs filled
 * by background tasks, set a track as a device sound after permission prompts, share, and drive
 * cache downloads.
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
import android.support.v4.view.MenuItemCompat;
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

public class Audioplayer_1628319748_8851dd1022 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean firstLaunch = true;
  /**
   * Static, so every instance shares one checker; isParentReachable asks it whether the parent
   * screen can be reached.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Set by onToolbarSwatchReady only when the swatch gives a primary color other than -1, and
   * painted behind the music controls.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. Several handlers
   * compare it with R.string.no_track to decide whether to overwrite the title, and it survives
   * rotation through the instance state.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set from the return value of bindService in onStart, so it is true as soon as the bind is
   * accepted, before onServiceConnected runs; onStop unbinds whenever it is set.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track-info dialog's scroll view. onSaveInstanceState reads it
   * from the live dialog, onPrepareDialog reapplies it, and each newly shown set of info resets it
   * to 0.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are the text of dialog 2; onPrepareDialog hides each section whose
   * string is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched. The context menu sets it before showing dialog 3, and it is
   * saved in the instance state so a recreated screen restarts the fetch; success, failure and
   * cancel clear it.
   */
  AudioItem pendingTrackItem;
  /**
   * The running background info fetch; onDestroy and cancelling the progress dialog both cancel
   * it.
   */
  MetadataTask metadataTask;
  // Last stream address for which no track info could be parsed
  volatile String lastBadHtml;
  /**
   * True when the playlist goes through the manager service rather than straight from resources;
   * onStop then saves it and onRestart may reload or expand it.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is started once both a service and a playlist are available; refreshList
   * and startServicePlaying clear it after acting.
   */
  private boolean pendingAutoPlay;
  /**
   * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh entry whose action view is expanded while the manager expands the playlist; null when
   * the menu has no refresh item.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records that the refresh animation was asked for before the menu existed, so
   * onCreateOptionsMenu can start it; also carried across rotation.
   */
  private boolean progressRunning;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; true only for an expandable
   * playlist.
   */
  private boolean refreshNeeded;
  /**
   * True while dialog 2 is meant to be visible; its OK button and cancel clear it, and it is saved
   * so the dialog reopens after rotation.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private TrackInfoLoader cacheNotice;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Resource id of the app name, looked up once in onCreate; -1 means not yet looked up.
   */
  int appNameId = -1;
  /**
   * The sound request waiting on a permission answer, and its track index below; -1 means none.
   * Every path that finishes or abandons the request resets both to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType mediaMode = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so repeated messages change the text of the same object instead
   * of creating new ones.
   */
  private Toast toast = null;
  /**
   * Starting value is replaced by applyColorTheme. tintColorValue colors the controls;
   * accentTintColor colors the shuffle and repeat indicators in their idle state.
   */
  private int tintColorValue = -536870913;
  private int accentTintColor = -536870913;
  /**
   * True only between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
   */
  private boolean serviceBound = false;
  /**
   * True from the moment bindService is called until onStop, so onStart and playTrackAt do not
   * bind a second time while the first connection is still pending.
   */
  private boolean bindRequested = false;
  /**
   * These flags gate both which context-menu entries are added and whether their handlers act.
   */
  private boolean allowRingtone = true;
  private boolean allowNotificationSound = true;
  private boolean allowAlarmSound = true;
  private boolean allowShare = true;
  /**
   * When true the share item is shown as an always-visible action with an icon; otherwise it is
   * removed from the menu.
   */
  private boolean shareInMenu = true;
  /**
   * Visibility the blinker applies on its next tick; each tick flips it.
   */
  private boolean timeVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted to it run on the UI thread
   * even when posted from a background callback.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AUTOPLAY_TRACK extra, -1 when absent. Whichever of
   * refreshList or startServicePlaying first has both a playlist and a service consumes it and
   * sets it back to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Player connection: on connect it first refreshes the seek bar from the service state, then
   * startServicePlaying reconciles playlists and runs any pending autoplay.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder is cast to ServiceBinder and its reference yields the service object, so later
      // calls go directly to the service in this process.
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      audioService = (AudioService) serviceBinder.serviceReference.get();
      serviceBound = true;
      updateSeekBarState();
      startServicePlaying();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; audioService keeps its old reference, so null checks on
      // audioService do not detect a dropped connection.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
      cacheBound = true;
      // Points the cache service at the shared cache file and then merges this screen's own cache
      // file into it; the sync task started next works on the merged state.
      audioCacheService.setCurrentFile(SHARED_CACHE_FILENAME);
      audioCacheService.mergeCacheFile(CACHE_FILENAME);
      // owner must be set before execute, because doInBackground reads the playlist and services
      // through it.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.owner = Audioplayer_1628319748_8851dd1022.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      // Clearing cacheBound here lets the next onStart bind the cache service again.
      cacheNotice = null;
    }
  };

  // Blinks the current time while playback is paused
  private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        // Shows the time when the flag is set and hides it otherwise, then flips the flag, so
        // consecutive ticks alternate between visible and hidden.
        if (timeVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        timeVisible = !timeVisible;
      }
    }
  });

  /**
   * Polls the service once per second while playing: it reads the position, moves the bar, writes
   * the time text and reposts itself only if the service still reports playing, so pausing or
   * stopping ends the loop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // With the service reference gone (onDestroy clears it) the runnable neither updates nor
      // reposts, which ends the polling.
      if (audioService == null) {
       return;
      }
      if (seekBar != null) {
        int sliderPos = audioService.getPosition();
        String text;
        // A position of -1 means the service has none; the text then falls back to 0:00.
        if (sliderPos != -1) {
          seekBar.setProgress(sliderPos);
          text = TimeFormatter.format(sliderPos);
        } else {
          seekBar.setProgress(sliderPos);
          text = "0:00";
        }
        setCurrentTimeText(text);
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds share text for one item: title plus any artist, album and year in parentheses, then the
   * URI for remote items; with no title it uses the URI alone. The result is passed through
   * R.string.listening_to, even when the inner text is empty.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Example: title "Song", no artist, album "Live", year "1999" gives "Song (Live, 1999)";
        // with only a year it gives "Song (1999)".
        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasAlbum) {
            title += album;
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            title += year;
          }
          title += ")";
        }
        // Remote items get their address appended after a space, e.g. "Song (Live) " followed by
        // the URI.
        if (item.isRemote()) {
          text = title.length() > 0 ? title + " " : title;
          text += item.uri;
          title = text;
        }
        text = title;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Runs a ringtone, notification or alarm request once storage write permission is held. Without
   * it, the request code and index are stored and either a rationale dialog or the system prompt
   * follows; the answer then arrives in onRequestPermissionsResult, which uses the stored index.
   */
  private void requestSoundPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When the platform wants a rationale, a confirm dialog comes first; OK fires the system
      // request with the stored code, while Cancel, back or any other button drops the pending
      // request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
              switch(which){
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audioplayer_1628319748_8851dd1022.this, new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                  pendingRequestCode = -1;
                  pendingTrackIndex  = -1;
                  break;
              }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex  = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
      } else {
        // The sound request code doubles as the permission request code, so
        // onRequestPermissionsResult can tell which sound type to set.
        ActivityCompat.requestPermissions(this, new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // Permission already held: the sound is set at once and the pending values are cleared,
      // since no callback will follow.
      switch (requestCode) {
      case REQUEST_SET_RINGTONE:
        setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case REQUEST_SET_NOTIFICATION_SOUND:
        setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case REQUEST_SET_ALARM_SOUND:
        setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex  = -1;
    }
  }
  
  /**
   * Asks the playlist manager service to load the saved playlist file, passing the file name and a
   * maximum age in milliseconds; the outcome arrives as a PLAYLIST_* broadcast handled by
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audioplayer_1628319748_8851dd1022_PlaylistManager.class);
    intent.putExtra(PM_EXTRA_FILENAME, PLAYLIST_FILENAME);
    intent.putExtra(PM_EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
    startService(intent);
  }

  /**
   * Shows dialog 2 for a fetched item. The task fields are cleared at once; the dialog work is
   * posted to the handler so it runs on the UI thread even when a fetch callback calls from
   * elsewhere, removing the progress dialog before opening the info dialog.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo result) {
    metadataTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          populateTrackInfo(item, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          hasNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Fills the dialog-2 fields from a stream status result. Artist, album and year are cleared
   * because stream info carries none, and the description always comes from the playlist item.
   */
  private void populateTrackInfo(AudioItem item, StreamInfo result) {
    String shoutcast;
    // != is a reference comparison, so only the exact object returned by StreamInfo.empty()
    // counts as having no result.
    if (result != null && result != StreamInfo.empty()) {
      String newline = System.getProperty("line.separator");
      // A non-empty song title is appended after a blank line, e.g. "Radio One", empty line,
      // "Current Song"; otherwise the item title stands alone.
      trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;
      // Any non-zero status counts as online. The five lines built next are status, current and
      // unique listeners, peak, maximum and bitrate, joined by the platform line separator.
      String status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
      String listenerTitle = getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
      String peakTitle = getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners));
      String maxTitle = getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners));
      String bitrateTitle = getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
      shoutcast = status + newline + listenerTitle + newline + peakTitle + newline + maxTitle + newline + bitrateTitle;
    } else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Sequential mode shows the shuffle icon in the accent color, shuffle mode uses the main tint;
   * default falls into SEQUENTIAL, so any other value looks like sequential.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (mode) {
      default:
      case SEQUENTIAL:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        shuffleIndicator.setColorFilter(tintColorValue, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Applies a shuffle mode to this screen's playlist and the service's, repaints the indicator,
   * stores the mode name in the prefs and shows the message if it is non-empty.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    // The service playlist is reshuffled only when its order differs from the freshly shuffled
    // local one; when both fields hold the same object (see startServicePlaying), hasSameOrder is
    // true and it is not shuffled twice.
    Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (audioPlaylist != null) {
      audioPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        boolean needsShuffle = playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true;
        if (needsShuffle) {
          audioPlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    // commit writes synchronously, so getShuffleMode sees the new value right away on the next
    // tap.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_SHUFFLE_MODE, mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF shows the plain repeat icon in the accent color, ALL_TRACKS the same icon in the main
   * tint, ONE_TRACK the repeat-one icon in the main tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      int color;
      switch (mode) {
      default:
      case OFF:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = accentTintColor;
        break;
      case ALL_TRACKS:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = tintColorValue;
        break;
      case ONE_TRACK:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = tintColorValue;
        break;
      }
      // This filter replaces any filter set earlier in the switch, so the chosen color is what
      // ends up on screen.
      repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the repeat mode on the service and the local playlist, repaints the indicator, saves the
   * mode name in the prefs and shows the message if it is non-empty.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_REPEAT_MODE, mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument; back or
   * outside touch goes to the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
          .setPositiveButton(android.R.string.ok, clickListener)
          .setNegativeButton(android.R.string.cancel, clickListener)
          .setOnCancelListener(cancelListener)
          .create()
          .show();
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Pause is shown only when the service is playing this screen's playlist; playing another list
    // shows play here. Views are looked up once and then reused.
    boolean showPause = playing && serviceHasThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * True for any non-null value that differs from lastBadHtml; with lastBadHtml null, every
   * non-null value counts as new.
   */
  private boolean hasNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Stores the pending sound request and asks the user to open the system write-settings screen;
   * the return lands in onActivityResult, which continues with the storage step using the stored
   * values.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex  = trackIndex;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
          switch(which){
          case DialogInterface.BUTTON_POSITIVE:
            // The intent data names this app's package, so the settings screen opens on its own
            // permission toggle.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
            startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
              pendingRequestCode = -1;
              pendingTrackIndex  = -1;
              break;
          }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex  = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
  }

  /**
   * Reconciles the service's playlist with the given one before handing it over. A different
   * playlist in the service leaves the service untouched; the same playlist in another state has
   * its current track matched first; a service with no playlist simply receives this one.
   */
  private void syncPlaylistWithService(Playlist playlist) {
    if (audioService != null && playlist != null) {
      Playlist audioPlaylist = audioService.getPlaylist();
      if (audioPlaylist != null) {
        Playlist.prepare();
        // When the service list equals this one, index matching is skipped and only the player
        // state is copied.
        if (!audioPlaylist.isEqualTo(this.playlist)) {
          if (!audioPlaylist.isSamePlaylist(playlist)) {
            return;
          }
          // The service's own index is kept only if its item is the one the service is playing;
          // otherwise the playing item is searched by item, then by URI, e.g. a track moved from
          // index 2 to 5 is found at 5.
          int selectedIndex = audioPlaylist.getCurrentIndex();
          if (selectedIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              selectedIndex = playlist.indexOf(item);
              if (selectedIndex == -1) {
                selectedIndex = playlist.indexOfUri(item.uri);
              }
            } else {
              selectedIndex = -1;
            }
          }
          // An unmatched index (-1) leaves the local current index unchanged.
          if (playlist.isValidIndex(selectedIndex)) {
            playlist.setCurrentIndex(selectedIndex);
          }
        }
        // Copying the player state lets saveScrollPosition persist what the service is doing.
        playlist.playerState = audioService.getState();
      }
      // Reached both after matching and when the service had no playlist; the resume position is
      // reset so the new list does not inherit an old offset.
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
    }
  }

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

  // Takes the colors from the toolbar theme when no color is given
  private void applyColorTheme(int themeColor) {
    // -1 means no color was given; the primary color of the toolbar theme is used, and if that
    // theme attribute does not resolve the previous tint stays.
    if (themeColor == -1) {
        int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resourceId));
            tintColorValue = themeColor;
        }
    } else {
      tintColorValue = themeColor;
    }
    // The accent starts equal to the tint and is replaced by the theme's secondary color, with the
    // tint as fallback, when the toolbar theme resolves.
    accentTintColor = tintColorValue;
    int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (resourceId != 0) {
        accentTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resourceId), tintColorValue);
    }
    // Each control is looked up and painted only if present in the layout; play, pause, skip
    // buttons and times get the tint, shuffle and repeat the accent.
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(tintColorValue, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(tintColorValue, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(tintColorValue);
    }
    TextView currentView = (TextView) findViewById(R.id.time_current);
    if (currentView != null) {
      currentView.setTextColor(tintColorValue);
    }
    ImageView prevButton = (ImageView) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(tintColorValue, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = (ImageView) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(tintColorValue, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalView = (TextView) findViewById(R.id.time_total);
    if (totalView != null) {
      totalView.setTextColor(tintColorValue);
    }
  }
  
  /**
   * Sets a track of the playlist as one of the sounds on this device: ringtone, notification, or alarm.
   * 
   * @param trackIndex The track index.
   * @param type The sound type.
   */
  private void setAsSound(int trackIndex, int type) {
    String typeString;
    // Checks run in order: external storage, playlist, valid index, not a live stream, and
    // telephony for ringtones; each failure ends with a long toast naming the problem.
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item != null) {
          if (!item.type.isLiveStream()) {
            // Notification and alarm sounds are allowed on any device; a ringtone needs telephony
            // as judged by hasTelephony.
            if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, item);
              intent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
              intent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, type);
              // The actual work happens in SetRingtoneService, which is given the item, the
              // playlist folder and the RingtoneManager type, and reports back with RINGTONE_SET
              // or RINGTONE_ERROR.
              startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          } else {
            typeString = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }
  
  /**
   * Background pass that reconciles cache entries with the playlist and the cache settings,
   * returning whether anything changed; onPostExecute then redraws the list unless the task was
   * cancelled, which onStop does.
   */
  final class CacheSyncTask extends AsyncTask {
    Audioplayer_1628319748_8851dd1022 owner;
    @Override
    protected void onPostExecute(Object result) {
      // A cancelled task skips the redraw; the result is the Boolean returned by doInBackground.
      if (!isCancelled()) {
        boolean madeChanges = (Boolean) result;
        if (madeChanges) {
          if (owner.recyclerView != null) {
            RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
    @Override
    protected void onCancelled() {
    }
    @Override
    protected Object doInBackground(Object[] params) {
      int count;
      boolean madeChanges = false;
      // A local copy is taken because onStop can clear the owner's field while this runs on a
      // background thread.
      AudioCacheService cacheService = owner.audioCacheService;
      if (owner.playlist != null && cacheService != null) {
        // doKeep decides whether downloaded files may stay pinned; doQueue decides whether QUEUED
        // entries start downloading.
        boolean doKeep = CacheSettings.isCacheEnabled();
        boolean samePlaylist = false;
        boolean doQueue = CacheSettings.isAutoDownloadEnabled();
        AudioItem current = AudioItem.empty();
        // With a player service the pass also queues downloads and mirrors the playing item's
        // state; without one only the keep rules below run.
        if (owner.audioService != null) {
          // samePlaylist is true only when the service holds this same list. Otherwise current
          // stays AudioItem.none().
          if (owner.playlist.isSamePlaylist(owner.audioService.getPlaylist())) {
            // Only in this case is the service's current item used, so isCurrent can be true only
            // for the item the service is handling.
            samePlaylist = true;
            current = owner.audioService.getCurrentItem();
          }
          count = owner.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(current);
              if (cacheService.containsItem(uri)) {
                CacheItem cacheItem = cacheService.getCacheItem(uri);
                // A pinned entry stays pinned only while caching is on and its file exists;
                // otherwise it is unpinned, e.g. after the user turns caching off.
                if (cacheItem.pinned) {
                  if (doKeep && owner.isCachedFile(cacheItem.fileName)) {
                    // Should keep
                  } else {
                    // Should not keep
                    cacheService.setItemFlag(uri, false);
                    madeChanges = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (doKeep && owner.isCachedFile(cacheItem.fileName)) {
                    // Should keep
                    cacheService.setItemFlag(uri, true);
                  } else {
                    // Should not keep
                    cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  madeChanges = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // QUEUED entries start downloading only with auto-download on, and only for remote
                // items that are not live streams.
                if (doQueue && status == CacheItem.CacheState.QUEUED) {
                  if (item.isRemote() && !item.type.isLiveStream()) {
                    cacheService.downloadFile(item.uri);
                  }
                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                  // Reset items left in a transient state that no longer match the service
                  if (!samePlaylist || !isCurrent) {
                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                    madeChanges = true;
                  }
                }
              }
              // Mirrors the service state onto the current entry: playing from a stream gives
              // STREAMING, other playing gives PLAYING, paused gives PAUSED; a stopped service
              // leaves the entry as is.
              if (samePlaylist && isCurrent) {
                // Mirror the service state
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                    madeChanges = true;
                  } else {
                    cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                    madeChanges = true;
                  }
                } else if (owner.audioService.isPaused()) {
                  cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  madeChanges = true;
                }
              }
            }
          }
        } else {
          // Same keep and unpin rules as above, without queued downloads or state mirroring, since
          // no player service is known.
          count = owner.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (cacheService.containsItem(uri)) {
                CacheItem cacheItem = cacheService.getCacheItem(uri);
                if (cacheItem.pinned) {
                  if (doKeep && owner.isCachedFile(cacheItem.fileName)) {
                    // Do keep
                  } else {
                    // Stop keeping
                    cacheService.setItemFlag(uri, false);
                    madeChanges = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                  if (doKeep && owner.isCachedFile(cacheItem.fileName)) {
                    // Start keeping
                    cacheService.setItemFlag(uri, true);
                  } else {
                    // Delete
                    cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  madeChanges = true;
                }
              }
            }
          }
        }
      }
      return madeChanges;
    }
  }
  
  /**
   * Starts playback of one index: marks it current, gives the service this playlist with no resume
   * offset or auto-resume, and sends the play action with the index. Nothing happens unless the
   * adapter returns an item and a service reference exists.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    // The item comes from the adapter rather than the playlist, so an adapter not yet attached
    // stops the call here.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra(EXTRA_TRACK_INDEX, index);
      startService(intent);
      // Clearing the cached title view makes updateSeekBarState treat the title as unset and show
      // the service's now-playing text.
      trackTitleView = null;
      // After a disconnect the service reference can remain while unbound; binding with the same
      // intent makes onServiceConnected refresh the seek bar later, so this path returns early.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateSeekBarState();
    }
  }
  
  /**
   * Stores the text even when the view is missing, so later comparisons against no_track still see
   * it.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Asks the manager service to rebuild the playlist from resources. A Playlist built with the
   * key, modes and owner class is handed over through the static setCurrentPlaylist before the
   * intent is sent, because the service reads it from there.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Audioplayer_1628319748_8851dd1022_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.key = PLAYLIST_ID;
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audioplayer_1628319748_8851dd1022_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra(PM_EXTRA_FILES_RES_ID, FILES_RESOURCE_ID);
    intent.putExtra(PM_EXTRA_TITLES_RES_ID, TITLES_RESOURCE_ID);
    intent.putExtra(PM_EXTRA_DESCRIPTIONS_RES_ID, DESCRIPTIONS_RESOURCE_ID);
    intent.putExtra(PM_EXTRA_TRACK_TYPES_RES_ID, TRACK_TYPES_RESOURCE_ID);
    intent.putExtra(PM_EXTRA_FILENAME, PLAYLIST_FILENAME);
    // The manager is told to save after expanding, so the next start can load the file instead of
    // expanding again.
    intent.putExtra(PM_EXTRA_SAVE_AFTER_EXPANDING, true);
    startService(intent);
    // The animation is stopped by PLAYLIST_EXPANDED or an ERROR_EXPANDING status in
    // PlaylistManagerReceiver.
    startRefreshAnimation();
  }

  /**
   * Shows the current playlist, creating the adapter on first use and swapping its list
   * afterwards, restores the saved scroll position and then runs any pending autoplay if a service
   * is known.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1628319748_8851dd1022));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreScrollPosition();
    if (playlist != null && audioService != null) {
      boolean isCurrentListPlaying;
      // Example: launched with AUTOPLAY_TRACK 3 while the service is stopped, track 3 starts and
      // autoPlayTrack goes back to -1 whether or not it played.
      if (autoPlayTrack >= 0) {
        isCurrentListPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||, so this plays when the service is stopped, or when it is
        // paused on a different playlist.
        if (audioService.isStopped() || audioService.isPaused() && !isCurrentListPlaying) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // Without an autoplay request nothing starts; the early return leaves pendingAutoPlay
        // untouched.
        if (!pendingAutoPlay) {
          return;
        }
        isCurrentListPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isCurrentListPlaying) {
          playTrackAt(0);
        }
      }
      pendingAutoPlay = false;
    }
  }

  /**
   * Named preference file holding shuffle and repeat modes; it is separate from the activity's own
   * preferences used for the scroll position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences(PREFS, MODE_PRIVATE);
  }
  
  /**
   * The saved mode wins. Because loadSavedRepeatMode returns OFF for a missing key, the playlist
   * and service fallbacks apply only when getPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = loadSavedRepeatMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = loadSavedShuffleMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }
  
  private Playlist.RepeatMode loadSavedRepeatMode() {
    SharedPreferences prefs =  getPrefs();
    // Enum valueOf throws IllegalArgumentException if the stored name matches no constant.
    return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.ShuffleMode loadSavedShuffleMode() {
    SharedPreferences prefs =  getPrefs();
    return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Scrolls to the first fully visible row saved by saveScrollPosition, or to row 0 when none was
   * saved.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Saves the first fully visible row, 0 when none is fully visible, plus the player state and
   * current index when a playlist exists; nothing is written before the layout manager exists.
   */
  private void saveScrollPosition() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(PREF_LIST_INDEX, listIndex);
          if (playlist != null) {
            editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
            editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void resetSeekBarDisplay() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * The test most controls and broadcasts depend on: true only when both exist and the service
   * holds the same playlist as this screen.
   */
  private boolean serviceHasThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }
  
  /**
   * Before Android M no runtime grant exists for writing system settings, so it counts as allowed.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE disables
   * ringtones.
   */
  private boolean hasTelephony() {
    TelephonyManager smTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return smTelephonyManager == null || smTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  
  private void startTimeBlinker() {
      if (timeBlinker != null) {
      timeBlinker.start();
      }
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * If the menu item does not exist yet, progressRunning records the request so
   * onCreateOptionsMenu can start the animation.
   */
  private void startRefreshAnimation() {
    boolean pending = true;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    }
    progressRunning = pending;
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressRunning = false;
  }

  /**
   * Syncs the seek bar, times, title and buttons with the service. The bar is looked up afresh
   * each call because onStop clears the cached reference.
   */
  private void updateSeekBarState() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && serviceHasThisPlaylist()) {
        seekBar.setEnabled(true);
        // With a track loaded the bar's maximum is the track duration, and the position and total
        // time are written before polling starts; without a track the bar is only reset to 0.
        if (audioService.hasTrack()) {
          int seekMax = audioService.getDuration();
          seekBar.setMax(seekMax);
          // The service's text replaces the title only when the view is not cached, no text has
          // been set, or the title shows no_track, so an error text set by a broadcast stays
          // visible.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          String text;
          int sliderPos = audioService.getPosition();
          if (sliderPos != -1) {
            seekBar.setProgress(sliderPos);
            text = TimeFormatter.format(sliderPos);
          } else {
            seekBar.setProgress(0);
            text = "0:00";
          }
          setCurrentTimeText(text);
          int duration = audioService.getDuration();
          text = duration != -1 ? TimeFormatter.format(duration) : "0:00";
          setTotalTimeText(text);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A new listener is installed on every call; it seeks only for user drags, because the
        // updater's own setProgress calls would otherwise seek the player back to where it already
        // is.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // When the service holds another playlist, a drag moves only the displayed time, not
            // the playback.
            if (fromUser && audioService != null) {
              if (serviceHasThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        // Service missing or playing another list: controls are disabled and zeroed, the title
        // shows no_track and the list is redrawn.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTimeBlinker();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * Hands the current playlist to the manager through its static holder and asks it to save to the
   * playlist file; the PLAYLIST_SAVED answer is not acted on here.
   */
  private void savePlaylist() {
    Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audioplayer_1628319748_8851dd1022_PlaylistManager.class);
    intent.putExtra(PM_EXTRA_FILENAME, PLAYLIST_FILENAME);
    Audioplayer_1628319748_8851dd1022_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Repaints both indicators from the saved modes.
   */
  private void updateIndicators() {
    Playlist.ShuffleMode shuffleMode = getShuffleMode();
    updateShuffleIndicator(shuffleMode);
    Playlist.RepeatMode repeatMode = getRepeatMode();
    updateRepeatIndicator(repeatMode);
  }

  private void stopTimeBlinker() {
    if (timeBlinker != null) {
      if (currentTimeView != null) {
        timeBlinker.stop();
        // The blinker may stop during a hidden phase, so the time is made visible again.
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  
  /**
   * Reacts to player broadcasts only while the service holds this screen's playlist, so another
   * screen's playback does not change these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!serviceHasThisPlaylist()) {
        return;
      }
      if (BROADCAST_STATE_CHANGED.equals(action)) {
        String state = intent.getStringExtra(EXTRA_STATE);
        intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        // Enum valueOf throws if the state extra is missing or names no constant.
        switch (AudioService.PlaybackState.valueOf(state)) {
        case Playing:
          updateSeekBarState();
          updatePlayPauseButtons(true);
          stopTimeBlinker();
          break;
        // Paused shows the play button and starts blinking the time; Playing restarts polling
        // through updateSeekBarState and stops the blinking.
        case Paused:
          updatePlayPauseButtons(false);
          startTimeBlinker();
          break;
        // Stopped zeroes the bar and clears the title unless it already shows no_track.
        case Stopped:
          resetSeekBarDisplay();
          updatePlayPauseButtons(false);
          stopTimeBlinker();
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }
          break;
        // Preparing shows the service's text and the pause button before sound starts, and zeroes
        // the position.
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopTimeBlinker();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
        default:
          break;
        }
        // Redrawing after each state change lets list rows show the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
        // Position broadcasts move the bar and time text only once updateSeekBarState has found
        // the seek bar.
        if (seekBar != null) {
          int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
        // An empty or missing text becomes no_track; while the service is stopped, any other text
        // is replaced by an empty title unless no_track is already shown.
        String track = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
        if (track != null && track.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              track = "";
            }
          }
        } else {
          track = getString(R.string.no_track);
        }
        setTrackTitle(track);
      } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
      } else if (BROADCAST_ERROR.equals(action)) {
        // The error text stays in the title until another broadcast replaces it.
        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (RINGTONE_SET.equals(action)) {
      } else if (RINGTONE_ERROR.equals(action)) {
      }
    }
  }

  /**
   * Applies manager results. Loaded and expanded playlists replace the local one with the saved
   * modes applied, are synced with the service and shown; an unloaded playlist triggers an
   * expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (PLAYLIST_LOADED.equals(action)) {
        // Computed before the field is replaced, so it compares the service with the old playlist:
        // the service receives the new list if it had none or held the old one.
        boolean playlistShared = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedQueue = Audioplayer_1628319748_8851dd1022_PlaylistManager.getCurrentPlaylist();
        if (loadedQueue != null) {
          // The manager's static holder supplies the playlist; a null there leaves the current
          // list untouched.
          playlist = loadedQueue;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshList();
          updateIndicators();
          // Saving right after loading makes the manager write back the list with the modes just
          // applied.
          savePlaylist();
          if (playlistShared) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          updateSeekBarState();
          if (audioService != null && serviceHasThisPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            startTimeBlinker();
          }
        }
      } else if (PLAYLIST_NOT_LOADED.equals(action)) {
        // A playlist that could not be loaded is rebuilt from resources, which answers later with
        // PLAYLIST_EXPANDED.
        expandPlaylist();
      } else if (PLAYLIST_EXPANDED.equals(action)) {
        boolean playlistShared = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedQueue = Audioplayer_1628319748_8851dd1022_PlaylistManager.getCurrentPlaylist();
        if (loadedQueue != null) {
          playlist = loadedQueue;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshList();
          updateIndicators();
          if (playlistShared) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }
        // The animation stops even when no expanded playlist was available.
        stopRefreshAnimation();
      } else if (PLAYLIST_SAVED.equals(action)) {
      } else if (PLAYLIST_ERROR.equals(action)) {
        String statusString = intent.getStringExtra(PM_EXTRA_STATUS);
        if (statusString != null) {
          // valueOf throws on a status name that matches no constant; only ERROR_EXPANDING is
          // acted on.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
  
  /**
   * True only with a cache service available, a non-empty name and a file that exists at the
   * service's path for it; CacheSyncTask calls this from its background thread.
   */
  boolean isCachedFile(String filename) {
    AudioCacheService cacheService = audioCacheService;
    return cacheService != null &&
        filename != null && filename.length() > 0 &&
        new File(cacheService.getItemPath(filename)).exists();
  }

  /**
   * Runs on player connect. It starts the blinker if this list is paused, reconciles playlists,
   * runs any pending autoplay and repaints the indicators.
   */
  private void startServicePlaying() {
    if (audioService != null) {
      if (serviceHasThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startTimeBlinker();
      }
    }
    if (playlist != null && audioService != null) {
      Playlist audioPlaylist = audioService.getPlaylist();
      // A service without a playlist, or with an empty one, takes this screen's list with no
      // resume offset or auto-resume.
      if (audioPlaylist == null || audioPlaylist.size() == 0) {
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setAutoResume(false);
      } else if (playlist.isSamePlaylist(audioPlaylist)) {
        // For the same playlist the screen adopts the service's object, so both share its current
        // index and order from then on; the adapter is switched to it too.
        playlist = audioPlaylist;
        audioService.resumePosition = 0;
        audioService.setAutoResume(false);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(audioPlaylist);
        }
      }
      // Example: AUTOPLAY_TRACK 2 plays track 2 here, and both autoplay markers are cleared so
      // refreshList does not start it again.
      if (autoPlayTrack >= 0) {
        playTrackAt(autoPlayTrack);
        autoPlayTrack = -1;
        pendingAutoPlay = false;
      } else if (pendingAutoPlay) {
        playTrackAt(0);
        pendingAutoPlay = false;
      }
    }
    updateIndicators();
  }

  /**
   * Builds the screen: inflates the controls, wires click listeners and the list, restores saved
   * dialog and refresh state, then either asks the manager for the playlist or builds it from
   * resources, and finally applies theme colors.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audioplayer_1628319748_8851dd1022_activity_title);
    // The controls come from a ViewStub; View.NO_ID leaves the inflated root with the id from its
    // own layout.
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);
      View musicView = controlsStub.inflate();
      if (musicView == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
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
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }
    // The list is required; later code reads recyclerView without null checks.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appNameId == -1) {
      appNameId = AppInfo.getAppNameId(this);
    }
    boolean restoringTrackInfo;
    // Restores track-info and refresh state. A pending track item marks info as being restored,
    // which changes the maximum age used when loading the playlist below.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_DISPLAYED);
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml =  savedInstanceState.getString(PREF_LAST_BAD7_HTML);
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
      if (pendingTrackItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(TRACK_INFO_STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressRunning = savedInstanceState.getBoolean(PROGRESS_RUNNING);
      refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
    } else {
      restoringTrackInfo = false;
    }
    // The launching intent can name a track to autoplay; it runs once a service and playlist are
    // available.
    Intent startIntent = getIntent();
    if (startIntent != null) {
      autoPlayTrack = startIntent.getIntExtra(AUTOPLAY_TRACK, -1);
      startIntent.getBooleanExtra(FROM_NOTIFICATION, false);
    }
    pendingAutoPlay = false;
    // If the manager is already loading, its broadcast will deliver the playlist and only the
    // refresh state is restored; otherwise an expandable list is loaded through the manager and a
    // fixed list is built from resources at once.
    if (!Audioplayer_1628319748_8851dd1022_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RESOURCE_ID, FILES_RESOURCE_ID);
      if (playlistExpandable) {
        refreshNeeded = true;
        // 86,400,000 ms is one day; 0 is passed instead while track info is shown or being
        // restored.
        long maxAge = !showingTrackInfo && !restoringTrackInfo ? DEFAULT_MAX_AGE_MILLISECS : 0L;
        loadPlaylist(maxAge);
      } else {
        // Not expandable: the playlist is built from the four resource arrays with the saved modes
        // and shown directly.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = PLAYLIST_ID;
        Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, FILES_RESOURCE_ID, TITLES_RESOURCE_ID, DESCRIPTIONS_RESOURCE_ID, TRACK_TYPES_RESOURCE_ID);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshList();
      }
    } else {
      // Without saved state the refresh flags are derived again from the resources.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RESOURCE_ID, FILES_RESOURCE_ID);
        refreshNeeded = playlistExpandable;
      }
      if (Audioplayer_1628319748_8851dd1022_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 makes applyColorTheme take colors from the toolbar theme; onToolbarSwatchReady can
    // repaint later.
    applyColorTheme(-1);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audioplayer_1628319748_8851dd1022_activity_title);
  }
  
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  
  /**
   * Produces "audio_event".
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its display name; any other type throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    int resourceId = 0;
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      resourceId =R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      resourceId =R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      resourceId =R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resourceId);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  
  /**
   * Delegates to the shared checker with the "material" argument.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * The scroll position is saved on every pause so restoreScrollPosition can return to it.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveScrollPosition();
    retainingInstance = false;
  }

  /**
   * For expandable lists only: an EXPANDED status from the manager leads to a new expansion, a
   * SAVED status to a reload accepting a file up to one day old; other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audioplayer_1628319748_8851dd1022_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DEFAULT_MAX_AGE_MILLISECS);
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Player type and the bind and receiver setup below are redone on every start, since onStop
    // undoes them.
    mediaMode = PodcastPreferences.getPlayerType(this);
    // Binds with the START action and player type 0; bindRequested stops a second bind while this
    // one is pending.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
      intent.putExtra(EXTRA_PLAYER_TYPE, 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound alongside; cacheConnection then sets its cache files.
    if (!cacheBound) {
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver field is null after onStop, so the receivers are registered again on each
    // start and never twice.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
      filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
      filter.addAction(BROADCAST_POSITION_CHANGED);
      filter.addAction(BROADCAST_TRACK_CHANGED);
      filter.addAction(BROADCAST_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(RINGTONE_SET);
      filter.addAction(RINGTONE_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
      filter.addAction(PLAYLIST_NOT_LOADED);
      filter.addAction(PLAYLIST_SAVED);
      filter.addAction(PLAYLIST_EXPANDED);
      filter.addAction(PLAYLIST_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }
    // Called before the service connects, this shows the disabled state; onServiceConnected calls
    // it again.
    updateSeekBarState();
  }

  /**
   * Cancels any info fetch and drops the service reference, which also stops progressUpdater from
   * rescheduling.
   */
  @Override
  public void onDestroy() {
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingTrackItem = null;
    // Cleared before super.onDestroy so no callback reaches the service through this screen
    // afterwards.
    audioService = null;
    if (timeBlinker != null) {
      timeBlinker.stop();
    }
    super.onDestroy();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Control clicks. Previous and next go through the service when it holds this playlist, else
   * only move the local current track; play always hands this playlist to the service; shuffle
   * toggles and repeat cycles through its three modes.
   */
  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    int id = v.getId();
    if (id == R.id.prev) {
      // Service playing another list: the local current index moves and rows are redrawn without
      // starting playback.
      if (serviceHasThisPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (serviceHasThisPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.play) {
      // Play hands this playlist to the service even if it held another, starting at the current
      // index, or 0 with no playlist.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        startService(intent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
      Playlist.ShuffleMode mode = getShuffleMode();
      if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        String message = getString(R.string.audio_shuffle_is_on);
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
      } else {
        String message = getString(R.string.audio_shuffle_is_off);
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, e.g. two taps from OFF end
      // on ALL_TRACKS.
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode) {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }

  /**
   * Taps on a list row start that track; a negative position is ignored.
   */
  @Override
  public void onItemClick(int pos) {
    if (pos < 0) {
      return;
    }
    playTrackAt(pos);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Inflates the options menu, shows share as an action, keeps refresh only when the list can be
   * refreshed and starts an animation that was requested before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareInMenu) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressRunning) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // Passing the inflater to the base class's three-argument variant lets it add its own items.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the shuffle and repeat radio items that match the saved modes each time the menu opens.
   */
  @Override 
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
      if (shuffleSubMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        MenuItem checkedItem = shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu repeatSubMenu = repeatMenu.getSubMenu();
      if (repeatSubMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int menuId = R.id.repeat_mode_off;
        switch (repeatMode) {
        case ALL_TRACKS:
          menuId = R.id.repeat_mode_all;
          break;
        case ONE_TRACK:
          menuId = R.id.repeat_mode_single;
          break;
        default:
          break;
        }
        MenuItem checkedItem = repeatSubMenu.findItem(menuId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Options. Items marked handled stop here; the others, including both shuffle items, also go to
   * the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    Playlist.RepeatMode repeatMode;
    String message;
    Intent intent;
    Playlist.ShuffleMode shuffleMode;
    switch (item.getItemId()) {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.share:
      message = "";
      // Share text comes from the service's now-playing text plus the URI of a remote item;
      // otherwise from the playlist's current item; otherwise the app name.
      if (audioService != null && audioService.hasTrack()) {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
          message = getString(R.string.listening_to, title);
        }
        AudioItem item2 = audioService.getCurrentItem();
        if (item2 != null && item2.isRemote()) {
          message = message.length() > 0 ? message + " " : message;
          message += item2.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        message = buildNowPlayingText(playlist.getCurrentItem());
      }
      // Only the service path can leave the text empty; it then falls back to the app name.
      if (message.length() == 0) {
        String appTitle = AppInfo.getAppName(this, appNameId);
        message = getString(R.string.listening_to, appTitle);
      }
      intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, message);
      startActivity(intent);
      handled = true;
      break;
    case R.id.refresh:
      saveScrollPosition();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.stop:
      if (audioService != null) {
        Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent2);
      }
      handled = true;
      break;
    // Shuffle items change the mode without a toast and leave handled false.
    case R.id.shuffle_mode_on:
      shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      setShuffleMode(shuffleMode, null);
      break;
    case R.id.shuffle_mode_off:
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      setShuffleMode(shuffleMode, null);
      break;
    // Repeat items act only when a playlist exists.
    case R.id.repeat_mode_off:
      if (playlist != null) {
        repeatMode = Playlist.RepeatMode.OFF;
        setRepeatMode(repeatMode, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        repeatMode = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(repeatMode, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null) {
        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(repeatMode, null);
        handled = true;
      }
      break;
    default:
      break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Builds a row's context menu. The group id encodes the action and the item id carries the track
   * index, which onContextItemSelected reads back.
   */
  @Override  
  public void onCreateContextMenu(ContextMenu menu, int index) {
    if (playlist == null || !playlist.isValidIndex(index)) {
      return;
    }
    AudioItem item = playlist.getItem(index);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      // Track info is offered only when the row has an item.
      menu.add(TRACK_INFO_MENU_GROUP, index, Menu.NONE, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry needs telephony; notification, alarm and share entries depend only on
    // their flags.
    if (allowRingtone && hasTelephony()) {
      menu.add(Menu.FIRST, index, Menu.NONE, R.string.audio_context_menu_ringtone);
    }
    if (allowNotificationSound) {
      menu.add(Menu.FIRST + 1, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
    }
    if (allowAlarmSound) {
      menu.add(Menu.FIRST + 2, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
    }
    if (allowShare) {
      menu.add(Menu.FIRST + 3, index, Menu.NONE, R.string.audio_context_menu_share);
    }
  }

  /**
   * Paints the controls background with the swatch's primary color when one is given and recolors
   * the controls with its accent color.
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int primaryAccentColor) {
    if (primaryColor != -1) {
        toolbarColor = primaryColor;
          LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
          if (layout != null) {
            layout.setBackgroundColor(toolbarColor);
          }
    }
    applyColorTheme(primaryAccentColor);
  }

  /**
   * Marks the instance as being retained across a configuration change; onPause clears the flag.
   */
  @SuppressWarnings("deprecation")
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Saves dialog, refresh and title state for recreation.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
    }
    outState.putString(PREF_LAST_BAD7_HTML, lastBadHtml);
    outState.putBoolean(TRACK_INFO_DISPLAYED, showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is shown; otherwise the last
    // stored value is not saved.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(PROGRESS_RUNNING, progressRunning);
    outState.putBoolean(REFRESH_NEEDED, refreshNeeded);
    outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
    outState.putString(TRACK_INFO_STATUS_TEXT, statusText);
  }

  /**
   * Saves an expandable playlist unless a save is already running, cancels the cache pass, unbinds
   * both services, unregisters all receivers and drops cached views so the next start looks them
   * up again.
   */
  @Override
  public void onStop() {
    super.onStop();
    // Skipping the save while one is running avoids starting a second save of the same file.
    if (playlistExpandable && !Audioplayer_1628319748_8851dd1022_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // bindRequested is reset here too so the next onStart binds again.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      audioCacheService = null;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // The blinker is started again by startServicePlaying once the service reconnects.
    stopTimeBlinker();
    // The views are released so updateSeekBarState and setTrackTitle find them again after
    // restart.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * Context-menu actions; the item id carries the track index and the group id picks the action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // An id of -1 carries no track, so the base class handles it.
    if (item.getItemId() == -1) {
      return super.onContextItemSelected(item);
    }
    Intent intent;
    int trackIndex;
    switch (item.getGroupId()) {
    case (TRACK_INFO_MENU_GROUP):
      if (playlist == null) {
          return true;
      }
      // Remembers the item and shows dialog 3; onPrepareDialog then starts the fetch.
      AudioItem infoItem = playlist.getItem(item.getItemId());
      if (infoItem != null) {
        pendingTrackItem = infoItem;
        showDialog(DIALOG_GETTING_TRACK_INFO);
      }
      break;
    case (Menu.FIRST):
      trackIndex = item.getItemId();
      if (allowRingtone) {
        // Sound requests check the write-settings grant first and then the storage permission, so
        // both prompts may appear in turn.
        if (canWriteSettings()) {
          requestSoundPermission(REQUEST_SET_RINGTONE, trackIndex);
        } else {
          requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
        }
      }
      break;
    case (Menu.FIRST + 1):
      trackIndex = item.getItemId();
      if (allowNotificationSound) {
        if (canWriteSettings()) {
          requestSoundPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
        } else {
          requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
        }
      }
      break;
    case (Menu.FIRST + 2):
      trackIndex = item.getItemId();
      if (allowAlarmSound) {
        if (canWriteSettings()) {
          requestSoundPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
        } else {
          requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
        }
      }
      break;
    case (Menu.FIRST + 3):
      // Shares one row's text, falling back to the app name; missing playlist or item gives a
      // toast instead.
      if (allowShare) {
        Intent shareIntent = null;
        int msgResourceId = 0;
        if (playlist != null) {
          trackIndex = item.getItemId();
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            String message = buildNowPlayingText(audioItem);
            if (message.length() == 0) {
              String appTitle = AppInfo.getAppName(this, appNameId);
              message = getString(R.string.listening_to, appTitle);
            }
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
          } else {
            msgResourceId = R.string.error_could_not_get_selected_item;
          }
        } else {
          msgResourceId = R.string.error_no_playlist;
        }
        if (shareIntent != null) {
          startActivity(shareIntent);
        } else {
          Toast.makeText(this, msgResourceId, Toast.LENGTH_LONG).show();
        }
      }
      break;
    // Download then play: builds a play intent with the index, player type, playlist id, manager
    // prefix and title, plus a pending intent that reloads the playlist, wraps it in a
    // PendingIntent and lets the cache service fire it once the download finishes.
    case (11):
      trackIndex = item.getItemId();
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
          // Each PendingIntent gets its own request code from RequestCodes.next, so the load and
          // play intents stay separate instead of matching each other.
          int requestCode = RequestCodes.next();
          Playlist audioPlaylist = playlist;
          String track = audioItem.title;
          intent = new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
          intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
          intent.putExtra(EXTRA_PLAYER_TYPE, 0);
          if (audioPlaylist != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, audioPlaylist.id);
          }
          intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audioplayer_1628319748_8851dd1022_PlaylistManager.getPrefix());
          if (track != null && !track.isEmpty()) {
            intent.putExtra(EXTRA_TITLE, track);
          }
          Intent loadIntent = Audioplayer_1628319748_8851dd1022_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
          PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
          intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, loadPendingIntent);
          PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
          if (playIntent != null) {
              // With the cache service bound the call goes directly to it; otherwise a download
              // intent carries the same play intent.
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true, playIntent);
              } else {
                Intent serviceIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                serviceIntent.putExtra(EXTRA_AUTOPLAY, true);
                serviceIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
                startService(serviceIntent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
          } else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // Download only, for remote non-live items, directly or through a service intent when the
    // cache service is unbound.
    case (12):
      trackIndex = item.getItemId();
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
          if (audioCacheService != null) {
              audioCacheService.downloadFile(audioItem.uri);
          } else {
            Intent serviceIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
            serviceIntent.putExtra(EXTRA_AUTOPLAY, false);
            startService(serviceIntent);
          }
        }
      }
      break;
    // Cancelling a download needs the bound cache service; without it nothing happens.
    case (13):
      trackIndex = item.getItemId();
      if (playlist != null && audioCacheService != null) {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
        }
      }
      break;
    // Deletes the cached copy, through a service intent when the cache service is unbound.
    case (19):
      trackIndex = item.getItemId();
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
          if (audioCacheService != null) {
            audioCacheService.deleteCached(audioItem.uri);
          } else {
            Intent serviceIntent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
            startService(serviceIntent);
          }
        }
      }
      break;
    // Both groups simply play the chosen track.
    case (14):
    case (15):
      playTrackAt(item.getItemId());
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      break;
    // Pause, and stop below, act only when the service holds this playlist and the chosen track is
    // its current one.
    case (16):
      if (audioService != null) {
        int index = item.getItemId();
        if (playlist != null) {
          boolean ready = playlist.isSamePlaylist(audioService.getPlaylist());
          if (ready) {
            if (!playlist.isCurrentIndex(index)) {
              ready = false;
            }
            if (ready) {
              audioService.resumePosition = 0;
              audioService.setAutoResume(false);
              intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
        }
      }
      break;
    case (17):
      if (audioService != null) {
        int index = item.getItemId();
        if (playlist != null) {
          boolean ready = playlist.isSamePlaylist(audioService.getPlaylist());
          if (ready) {
            if (!playlist.isCurrentIndex(index)) {
              ready = false;
            }
            if (ready) {
              audioService.resumePosition = 0;
              audioService.setAutoResume(false);
              intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
        }
      }
      break;
    // Restart from the beginning: the playing track is sought to 0 and its stored progress reset;
    // another track only has its stored progress reset, which needs the cache service.
    case (18):
      if (audioService != null && playlist != null) {
        int index = item.getItemId();
        boolean changed = false;
        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.resumePosition = 0;
          audioService.setAutoResume(false);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setProgress2(playlist.getUri(index), 0);
          }
          changed = true;
        } else if (audioCacheService != null) {
          audioCacheService.setProgress2(playlist.getUri(index), 0);
          changed = true;
        }
        if (changed) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Dialog 3 is an indeterminate progress dialog whose cancel aborts the fetch; dialog 2 inflates
   * the info layout, keeps it in trackInfoView for onPrepareDialog and clears showingTrackInfo on
   * OK or cancel.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    ProgressDialog progressDialog;
    String message;
    switch (id) {
    case DIALOG_GETTING_TRACK_INFO:
      progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      message = getString(R.string.getting_track_info);
      progressDialog.setMessage(message);
      progressDialog.setIndeterminate(true);
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // With no task running, cancelling only dismisses the dialog.
          if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
            pendingTrackItem = null;
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
      };
      progressDialog.setOnCancelListener(cancelListener);
      break;
    case DIALOG_TRACK_INFO:
      LayoutInflater inflater = LayoutInflater.from(this);
      // The view is kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
      // its scroll offset.
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.track_info_dialog_title)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
      dialog = builder.create();
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  /**
   * A grant sets the sound for the stored track; a denial does nothing further.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SET_RINGTONE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case REQUEST_SET_NOTIFICATION_SOUND: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case REQUEST_SET_ALARM_SOUND: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending values are cleared whatever the answer, including for request codes handled by
    // the base class.
    pendingRequestCode = -1;
    pendingTrackIndex  = -1;
  }

  /**
   * Returning from the write-settings screen checks the grant again and, if held, continues to the
   * storage step with the stored request.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch(requestCode){
    case REQUEST_PERMISSION_WRITE_SETTINGS: {
      // The check is made against the system, not the result code, because the settings screen's
      // result code does not tell whether the grant was made.
      boolean hasSettingsPermission = canWriteSettings();
            if (hasSettingsPermission) {
              if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                requestSoundPermission(pendingRequestCode, pendingTrackIndex);
              }
            } else {
              pendingRequestCode = -1;
              pendingTrackIndex  = -1;
            }
            break;
          }
    default:
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Runs before each dialog is shown: dialog 2 is filled from the stored fields, and dialog 3
   * starts the info fetch for pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
    case DIALOG_TRACK_INFO:
      // Nothing is filled unless the info is meant to be shown and its view exists.
      if (!showingTrackInfo || trackInfoView == null) {
        return;
      }
      TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (titleView != null) {
        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
        titleView.setText(title);
      }
      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = trackInfoView.findViewById(R.id.artist_line);
      TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
      // Each section hides its heading, divider and text together when its string is null or
      // empty.
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artistView != null) {
          artistView.setText(trackInfoArtist);
          artistView.setVisibility(View.VISIBLE);
        }
      } else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.GONE);
        }
        if (artistView != null) {
          artistView.setVisibility(View.GONE);
        }
      }
      View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      View albumLine = trackInfoView.findViewById(R.id.album_line);
      TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (albumView != null) {
          albumView.setText(trackInfoAlbum);
          albumView.setVisibility(View.VISIBLE);
        }
      } else {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.GONE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.GONE);
        }
        if (albumView != null) {
          albumView.setVisibility(View.GONE);
        }
      }
      View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      View yearLine = trackInfoView.findViewById(R.id.year_line);
      TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (yearView != null) {
          yearView.setText(trackInfoYear);
          yearView.setVisibility(View.VISIBLE);
        }
      } else {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.GONE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.GONE);
        }
        if (yearView != null) {
          yearView.setVisibility(View.GONE);
        }
      }
      View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (shoutcastView != null) {
          shoutcastView.setText(trackInfoShoutcast);
          shoutcastView.setVisibility(View.VISIBLE);
        }
      } else {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.GONE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.GONE);
        }
        if (shoutcastView != null) {
          shoutcastView.setVisibility(View.GONE);
        }
      }
      View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = trackInfoView.findViewById(R.id.description_line);
      TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionView != null) {
          descriptionView.setText(trackInfoDescription);
          descriptionView.setVisibility(View.VISIBLE);
          // The saved offset is applied in a posted runnable so it runs after the dialog has laid
          // out its content; it is applied only when a description is shown.
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                int verticalOffset = trackInfoScrollY;
                scrollView.scrollTo(0, verticalOffset);
              }
            });
          }
        }
      } else {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.GONE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.GONE);
        }
        if (descriptionView != null) {
          descriptionView.setVisibility(View.GONE);
        }
      }
      break;
    // Starts the right fetch for the pending item; each result path ends in dialog 2 through
    // showTrackInfo or the callback.
    case DIALOG_GETTING_TRACK_INFO:
        if (pendingTrackItem != null) {
          final AudioItem trackItem = pendingTrackItem;
          // Live streams query the stream's status page unless this stream equals lastBadHtml, in
          // which case the dialog opens at once with empty info.
          if (trackItem.type.isLiveStream()) {
            if (hasNewHtml(trackItem.uri)) {
              pendingTrackItem = trackItem;
              StreamInfoTask.DownloadListener2 callback = new StreamInfoTask.DownloadListener2() {
                @Override
                public void onStreamInfo(StreamInfo result) {
                  showTrackInfo(trackItem, result);
                }

                // A status page that could not be read (-1) or understood (-3) becomes
                // lastBadHtml, so hasNewHtml skips that stream next time.
                @Override
                public void onError(String html, int code) {
                  if (code == -1 || code == -3) {
                    lastBadHtml = html;
                  }
                }
              };
              StreamInfoTask task = new StreamInfoTask(callback);
              metadataTask = task;
              task.execute(new String[] {trackItem.uri});
            } else {
              showTrackInfo(trackItem, StreamInfo.empty());
            }
          } else {
          pendingTrackItem = trackItem;
          TrackInfoCallback callback = new TrackInfoCallback() {
            // Fills dialog 2 as showTrackInfo does, with the file's tags as artist, album and
            // year; a file without tags (null) leaves them empty.
            @Override
            public void onTrackInfo(TrackInfo info) {
              metadataTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              trackInfoTitle = trackItem.title;
              trackInfoArtist = info != null ? info.artist : "";
              trackInfoAlbum = info != null ? info.album : "";
              trackInfoYear = info != null ? info.year : "";
              trackInfoShoutcast = "";
              trackInfoDescription = trackItem.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(DIALOG_TRACK_INFO);
            }
          };
          // Asset tracks are read through a file descriptor opened from the app assets; other
          // tracks pass their URI to FileInfoTask.
          if (trackItem.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            metadataTask = task;
            try {
              String filePath = trackItem.uri;
              String folder = playlist.folder;
              // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; an empty or null
              // folder leaves the URI unchanged.
              if (folder != null && !"".equals(folder)) {
                filePath = folder + "/" + filePath;
              }
              task.execute(new AssetFileDescriptor[] {getAssets().openFd(filePath)});
            } catch (IOException e) {
              // An asset that cannot be opened still opens dialog 2, with only the title and
              // description.
              e.printStackTrace();
              metadataTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfo(trackItem, StreamInfo.empty());
                  }
                });
              }
            }
          } else {
            FileInfoTask task = new FileInfoTask(callback);
            metadataTask = task;
            task.execute(new String[] {trackItem.uri});
          }
          }
        } else {
          // With nothing to fetch the progress dialog is removed in a posted runnable, after this
          // prepare call has returned.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            });
          }
        }
      break;
    default:
      break;
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

    /**
     * Group id of the track-info context item; groups Menu.FIRST to Menu.FIRST + 3 are the sound
     * and share entries.
     */
    private static final int TRACK_INFO_MENU_GROUP = 6;
    /**
     * Dialog ids for showDialog; they share no namespace with the request codes below.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request codes used both for the permission prompt and by onRequestPermissionsResult to pick
     * the sound type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;
    /**
     * 86,400,000 ms is 24 hours, the age limit passed when loading the saved playlist.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Name of the preference file holding shuffle and repeat modes; scroll position and player
     * state go to the activity's own preferences under the keys below.
     */
    private static final String PREFS = "com.mivorio.dev180329.app893586.AudioActivity";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * Key given to every Playlist built here, so lists from resources and from the manager count
     * as the same playlist.
     */
    private static final String PLAYLIST_ID = "Audioplayer_1628319748_8851dd1022/playlist_5";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev180329.app893586.Audioplayer_1628319748_8851dd1022.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev180329.app893586.Audioplayer_1628319748_8851dd1022.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev180329.app893586.Audioplayer_1628319748_8851dd1022.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_LOADED = "com.mivorio.dev180329.app893586.Audioplayer_1628319748_8851dd1022.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev180329.app893586.Audioplayer_1628319748_8851dd1022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.mivorio.dev180329.app893586.Audioplayer_1628319748_8851dd1022.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.dev180329.app893586.Audioplayer_1628319748_8851dd1022.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "com.mivorio.dev180329.app893586.Audioplayer_1628319748_8851dd1022.PlaylistManager.broadcast.ERROR";
    private static final String PM_EXTRA_FILENAME = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";
    private static final String PM_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PM_EXTRA_FILES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID";
    private static final String PM_EXTRA_TITLES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PM_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PM_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PM_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PM_EXTRA_STATUS = "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS";
    private static final String ACTION_AUDIO_START = "com.mivorio.dev180329.app893586.audio.action.START";
    private static final String ACTION_AUDIO_PLAY = "com.mivorio.dev180329.app893586.audio.action.PLAY";
    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.mivorio.dev180329.app893586.AudioCache.action.DELETE";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev180329.app893586.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev180329.app893586.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev180329.app893586.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.mivorio.dev180329.app893586.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev180329.app893586.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev180329.app893586.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_STATE = "com.mivorio.dev180329.app893586.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev180329.app893586.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev180329.app893586.broadcast.ERROR";
    private static final String RINGTONE_SET = "com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.mivorio.dev180329.app893586.SetRingtoneService.ERROR";
    private static final String RINGTONE_EXTRA_AUDIO_ITEM = "com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM";
    private static final String RINGTONE_EXTRA_AUDIO_FOLDER = "com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_EXTRA_RINGTONE_TYPE = "com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE";
    /**
     * The four array resources Playlist reads together to build or expand the track list.
     */
    private static final int FILES_RESOURCE_ID = R.array.Audioplayer_1628319748_8851dd1022_track_files;
    private static final int TITLES_RESOURCE_ID = R.array.Audioplayer_1628319748_8851dd1022_track_titles;
    private static final int DESCRIPTIONS_RESOURCE_ID = R.array.Audioplayer_1628319748_8851dd1022_track_descriptions;
    private static final int TRACK_TYPES_RESOURCE_ID = R.array.Audioplayer_1628319748_8851dd1022_track_types;
    private static final String PLAYLIST_FILENAME = "Audioplayer_1628319748_8851dd1022_playlist.json";
    /**
     * The shared cache file is made current and this screen's own cache file is merged into it
     * when the cache service connects.
     */
    private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_FILENAME = "Audioplayer_1628319748_8851dd1022_cache.dat";
    /**
     * Intent extra naming the track to autoplay on launch.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";
    /**
     * Keys of the values kept in the instance state across recreation.
     */
    private static final String PROGRESS_RUNNING = "StartProgressWhenActionReady";
    private static final String REFRESH_NEEDED = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TRACK_INFO_DISPLAYED = "ShowingTrackInfo";
    private static final String TRACK_INFO_STATUS_TEXT = "StatusText";
    private static final String PREF_LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
}
