/*
 * Runs an audio playlist screen that binds a playback service and a cache service in onStart. It
 * mirrors the playback state into its seek bar, time labels, play and pause buttons and list, and
 * onStop unbinds and unregisters what onStart set up. The playlist is either built at once from
 * resource arrays, or loaded, expanded and saved by a playlist manager service that answers
 * through local broadcasts. Shuffle and repeat modes are kept in shared preferences and applied to
 * both the screen's playlist and the service's. Context-menu actions set a track as a system sound
 * after permission checks, share it, manage its cached copy or show its metadata.
 */
package com.mivorio.dev180329.app893586;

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

public class Audio467694 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean enabled = true;
  /**
   * One checker is shared by all instances of the screen. isParentReachable asks it with the
   * "material" key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Set only by onToolbarSwatchReady when it gets a swatch other than -1, and then painted as the
   * background of the music controls.
   */
  private int swatchColor;
  /**
   * The last text given to setTrackTitle. It is stored even when the title view is missing, so
   * onSaveInstanceState can keep it. Several methods compare it with the no_track string to decide
   * whether a title may be overwritten or blanked.
   */
  private String statusText;
  /**
   * Null until playerConnection connects, and set back to null in onDestroy. Almost every use
   * checks it first, because controls and broadcasts can arrive before the bind completes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set from the return value of bindService in onStart and again to true on connection. onStop
   * unbinds cacheConnection only while this is true.
   */
  private boolean cacheBound;
  /**
   * The bound cache service, or null before connection and after onStop. Cache actions fall back
   * to starting AudioCacheService with an intent when it is null.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Started once the cache service connects and cancelled in onStop. A task that is cancelled this
   * way skips its list refresh in onPostExecute.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills its rows, and
   * onSaveInstanceState reads its scroll position from it.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog. It is saved and restored across recreation, reset to 0
   * whenever new info is shown, and applied in a posted scrollTo once the description text is set.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are what dialog 2 displays. An empty or null value hides that row's
   * heading, divider and text, so fillStreamTrackInfo clears artist, album and year for streams.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose metadata is being fetched while progress dialog 3 is up. Saving it in instance
   * state lets onCreate treat a recreated screen as still fetching track info.
   */
  AudioItem trackInfoItem;
  /**
   * The running metadata task, one of the stream, asset or file info tasks. It is cancelled when
   * the progress dialog is cancelled or the activity is destroyed, and cleared when a result
   * arrives.
   */
  MetadataTask trackInfoTask;
  /**
   * The URI of the stream whose status page last failed with code -1 or -3. It is written by the
   * stream task's error callback, and volatile makes that write visible to the thread that later
   * reads it in isNewHtml.
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist is managed by the playlist manager service rather than built from
   * resources in onCreate. It gates the reload in onRestart and the save in onStop.
   */
  private boolean playlistExpandable;
  /**
   * When true, the first track starts once both a playlist and the bound service exist. onCreate
   * always sets it to false, and refreshList and onServiceConnected clear it after use.
   */
  private boolean playFirstOnLoad;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Remembers that a refresh animation was asked for before the options menu existed.
   * onCreateOptionsMenu then starts it and the value survives recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether the refresh menu item is kept. It is set when the playlist is expandable,
   * either in onCreate or from saved state.
   */
  private boolean needRefreshAction;
  /**
   * True while track info dialog 2 is meant to be on screen. It is set just before showDialog(2)
   * and cleared by the dialog's OK button or cancel.
   */
  boolean showingTrackInfo;
  /**
   * The screen's playlist. When the service already holds the same playlist, onServiceConnected
   * swaps this for the service's instance, so the index, shuffle order and state are shared by
   * both.
   */
  private Playlist currentPlaylist;
  private TrackInfoLoader cacheObserver;
  /**
   * The view fields from here to pauseButton are looked up lazily with findViewById. onStop and
   * playTrack null some of them, so the next use finds the current view again.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 until AppInfo.getAppNameId resolves it in onCreate.
   */
  int appNameId = -1;
  /**
   * Code and list position of a ringtone request waiting for a permission answer, or -1 for none.
   * Every path that ends a request, whether granted, denied or cancelled, sets both back to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingPosition = -1;
  /**
   * Refreshed from PodcastPreferences each time onStart runs.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One toast is reused, so a new message replaces the visible one instead of queueing behind it.
   */
  private Toast toast = null;
  /**
   * Start values for the control tints, replaced by applyThemeColors at the end of onCreate and
   * again whenever the toolbar swatch is ready.
   */
  private int accentColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBound is true while playerConnection is connected. serviceBinding is true while a bind
   * is in flight, and it stops onStart and playTrack from calling bindService twice. onStop resets
   * both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These flags gate both the context menu entries and the handlers behind them.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean showShareMenu = true;
  /**
   * Phase of the paused-time blink, flipped on every timer tick.
   */
  private boolean blinkOn = false;
  /**
   * Created during activity construction, so runnables posted from background callbacks run on the
   * main thread.
   */
  private final Handler handler = new Handler();
  /**
   * The display rotation when onCreate ran, or -1 if no display was found.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is used once,
   * either when the service connects or when the list is refreshed, and then set back to -1.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder must be the in-process ServiceBinder. The service is reached through the
      // reference it holds, which may already be empty, so audioService can be null here.
      Audio467694.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      Audio467694.this.serviceBound = true;
      Audio467694.this.updateSeekBar();
      // A paused service that holds this screen's playlist makes the current time blink as soon as
      // the screen binds.
      if ((Audio467694.this.audioService != null) && (Audio467694.this.serviceHasThisPlaylist()) && (Audio467694.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
        Audio467694.this.startBlink();
      }
      // The playlists are reconciled only when both exist. If the service holds a non-empty copy
      // of the same playlist, the screen adopts the service's instance. If the service holds none
      // or an empty one, it is given the screen's. A different non-empty playlist in the service
      // is left as it is.
      if ((Audio467694.this.currentPlaylist != null) && (Audio467694.this.audioService != null))
      {
        Playlist servicePlaylist = Audio467694.this.audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Audio467694.this.currentPlaylist.isSamePlaylist(servicePlaylist))
          {
            Audio467694.this.currentPlaylist = servicePlaylist;
            // Clearing resumePosition and auto-resume keeps the service from jumping back to an
            // old position after the playlist handover.
            Audio467694.this.audioService.resumePosition = 0;
            Audio467694.this.audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter) Audio467694.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          Audio467694.this.audioService.setPlaylist(Audio467694.this.currentPlaylist);
          Audio467694.this.audioService.resumePosition = 0;
          Audio467694.this.audioService.setAutoResume(false);
        }
        // An explicit autoPlayTrack wins over playFirstOnLoad. Both are cleared, so a later
        // refreshList does not start playback a second time.
        if (Audio467694.this.autoPlayTrack >= 0)
        {
          Audio467694.this.playTrack(Audio467694.this.autoPlayTrack);
          Audio467694.this.autoPlayTrack = -1;
          Audio467694.this.playFirstOnLoad = false;
        }
        else if (Audio467694.this.playFirstOnLoad)
        {
          Audio467694.this.playTrack(0);
          Audio467694.this.playFirstOnLoad = false;
        }
      }
      // Called even when the service reference is null. The icons come from preferences first, so
      // they are right either way.
      Audio467694.this.updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared. audioService keeps its reference until onDestroy.
      Audio467694.this.serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The service is reached through the ServiceBinder reference, as with the player connection.
      Audio467694.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      Audio467694.this.cacheBound = true;
      // The current cache file is set before the per-screen file is merged into it. The sync task
      // then starts, and it reads the playlist and service fields of this activity from its worker
      // thread.
      Audio467694.this.cacheService.setCurrentFile("audio_cache.dat");
      Audio467694.this.cacheService.mergeCacheFile("Audio467694_cache.dat");
      Audio467694.this.cacheSyncTask = new CacheSyncTask();
      Audio467694.this.cacheSyncTask.activity = Audio467694.this;
      Audio467694.this.cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio467694.this.cacheBound = false;
      Audio467694.this.cacheObserver = null;
    }
  };

  /**
   * While the player is paused, each tick flips the current time between visible and invisible.
   * startBlink runs the timer, and stopBlink stops it and forces the time back to visible, so a
   * pause never leaves the time hidden.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // The time view is looked up lazily, so the ticks do nothing until setCurrentTimeText or
      // updateSeekBar has found it.
      if (Audio467694.this.currentTimeView != null)
      {
        // INVISIBLE instead of GONE keeps the time's space in the layout, so the controls do
        // not shift while blinking.
        if (Audio467694.this.blinkOn) {
          Audio467694.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Audio467694.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        Audio467694.this.blinkOn = !Audio467694.this.blinkOn;
      }
    }
  });

  /**
   * Polls the service once a second. It reschedules itself only while isPlaying is true, so the
   * loop ends on its own after pause or stop, and updateSeekBar starts it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      // A missing service or seek bar ends the loop without a reschedule.
      if (Audio467694.this.audioService != null)
      {
        if (Audio467694.this.seekBar == null) {
          return;
        }
        int position = Audio467694.this.audioService.getPosition();
        // -1 is the service's way of saying it has no position, and the label then shows 0:00.
        if (position != -1)
        {
          Audio467694.this.seekBar.setProgress(position);
          Audio467694.this.setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          Audio467694.this.seekBar.setProgress(position);
          Audio467694.this.setCurrentTimeText("0:00");
        }
        if (Audio467694.this.audioService.isPlaying()) {
          Audio467694.this.seekBar.postDelayed(Audio467694.this.progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds the share text for one item, wrapped in the listening_to string. For title "Song", no
   * album, artist "Band" and year "1999", the text is "Song (Band, 1999)". A remote item also gets
   * its URI after a space. An item without a title falls back to its URI, and a null item gives an
   * empty text inside the wrapper.
   */
  private String buildListeningText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Parentheses are added only when at least one of album, artist or year is non-empty. A
        // title alone is used as it is.
        if ((hasAlbum) || (hasArtist) || (hasYear))
        {
          String details = title + " (";
          // The order within the parentheses is album, then artist, then year, separated by ", ".
          // With album "LP" and year "2001" only, the result is "Song (LP, 2001)".
          if (hasAlbum)
          {
            details = details + album;
            if (hasArtist) {
              details = details + ", " + artist;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasArtist)
          {
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + artist;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        if (item.isRemote()) {
          text = (title.length() > 0 ? title + " " : title) + item.uri;
        } else {
          text = title;
        }
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * The request code and position are kept in fields because the permission answer arrives later
   * in a separate callback. Codes 1, 2 and 3 map to the RingtoneManager types that
   * getRingtoneTypeName names as ringtone, notification sound and alarm sound.
   */
  private void requestSetRingtone(int requestCode, int position)
  {
    this.pendingRequestCode = requestCode;
    this.pendingPosition = position;
    // With the storage permission already granted, the sound is set at once and the pending fields
    // are cleared below. Otherwise the answer arrives in onRequestPermissionsResult under the same
    // request code.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // When the system says a rationale should be shown, the explanation dialog asks first. Only
      // its OK button goes on to the real permission request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE:
              // The dialog reads the code from the field, not the parameter, because it runs later
              // and the field is what onRequestPermissionsResult clears.
              ActivityCompat.requestPermissions(Audio467694.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio467694.this.pendingRequestCode);
              return;
            default:
              Audio467694.this.pendingRequestCode = -1;
              Audio467694.this.pendingPosition = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio467694.this.pendingRequestCode = -1;
            Audio467694.this.pendingPosition = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    // The direct path uses the parameters. Any code other than 1, 2 or 3 does nothing.
    switch (requestCode)
    {
    case 1:
      setRingtone(position, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setRingtone(position, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingPosition = -1;
  }

  /**
   * Asks the playlist manager service to load the saved playlist file, passing the largest age in
   * milliseconds it should accept. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast, and PlaylistManagerReceiver reacts to it. onCreate passes 86400000, or 0 while
   * track info is shown or being fetched.
   */
  private void requestPlaylistLoad(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467694.PlaylistManager.action.LOAD", null, this, Audio467694_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467694_playlist.json");
    intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Fills the track info fields for a live stream. With info, the song title goes below the
   * station title after two line breaks ("Radio" and "News" give "Radio", a blank line, then
   * "News"), and the online state, listener counts, peak, maximum and bitrate fill the shoutcast
   * block. Artist, album and year are cleared, so dialog 2 hides those rows.
   */
  private void fillStreamTrackInfo(AudioItem item, StreamInfo info)
  {
    String shoutcast;
    // StreamInfo.empty() is compared by reference, so only that exact instance counts as no info.
    if ((info != null) && (info != StreamInfo.empty()))
    {
      String separator = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
      } else {
        this.trackInfoTitle = item.title;
      }
      // A status of 0 shows as offline. Any other value shows as online.
      shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
          + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
          + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
          + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
          + getString(R.string.metadata_bitrate, info.bitrate);
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcast = "";
    }
    this.trackInfoShoutcast = shoutcast;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Receives the stream task's result. The task and item are cleared at once, so saved state no
   * longer reports a lookup in progress. Then, on the main thread, the progress dialog is removed,
   * the fields are filled and dialog 2 is shown from its top.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo info)
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Audio467694.this.removeDialog(3);
          Audio467694.this.fillStreamTrackInfo(item, info);
          Audio467694.this.trackInfoScrollY = 0;
          Audio467694.this.showingTrackInfo = true;
          Audio467694.this.showDialog(2);
          Audio467694.this.isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * SEQUENTIAL and any unknown mode reset the drawable and use the inactive tint. SHUFFLE keeps
   * the drawable and uses the accent tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (shuffleMode)
      {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.inactiveColor;
        break;
      case SHUFFLE:
        color = this.accentColor;
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the screen's playlist and to the service's, then stores it under
   * PLAYLIST_MODE and shows the message, if any. When both playlists are one instance,
   * hasSameOrder stops a second shuffle of the order just made.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.currentPlaylist != null)
    {
      this.currentPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.currentPlaylist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((this.currentPlaylist == null) || (!servicePlaylist.hasSameOrder(this.currentPlaylist)))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so a getShuffleMode call right after this reads the new
        // value.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * OFF and the default case use the plain repeat icon with the inactive tint. ONE_TRACK switches
   * to the repeat-one icon. Both ONE_TRACK and ALL_TRACKS end with the accent tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (repeatMode)
      {
      case OFF:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.inactiveColor;
        break;
      case ONE_TRACK:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.accentColor;
        break;
      case ALL_TRACKS:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = this.accentColor;
        break;
      default:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The service gets the mode through its setter, and the screen's playlist gets it in its field.
   * The mode is stored under REPEAT_MODE. Menu calls pass a null message, so only the repeat
   * button shows a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.currentPlaylist != null) {
      this.currentPlaylist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * OK and Cancel share one click listener, which tells them apart by the button constant. Back or
   * a touch outside goes to the cancel listener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when playback runs and the service
   * holds this screen's playlist, so another screen's playback shows play here.
   */
  private void updatePlayButtons(boolean playing)
  {
    boolean showPause = (playing) && (serviceHasThisPlaylist());
    if (this.playButton == null) {
      this.playButton = ((ImageButton) findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton) findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * False without a bound cache service or with a null or empty name. Otherwise the file is
   * checked at the path the service gives for the name.
   */
  private boolean isCachedFileAvailable(String fileName)
  {
    AudioCacheService service = this.cacheService;
    return (service != null) && (fileName != null) && (fileName.length() > 0) && (new File(service.getItemPath(fileName)).exists());
  }

  /**
   * A null URI never counts as new. Any other URI is new unless it equals the one whose status
   * page last failed.
   */
  private boolean isNewHtml(String html)
  {
    return (html != null) && (!html.equals(this.lastBadHtml));
  }

  /**
   * Shows the write-settings explanation. OK opens the system screen for this package with request
   * code 50, and onActivityResult picks the request up again. Cancel, back or touching outside
   * drops the pending request.
   */
  private void requestWriteSettings(int requestCode, int position)
  {
    this.pendingRequestCode = requestCode;
    this.pendingPosition = position;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
          Audio467694.this.startActivityForResult(intent, 50);
          return;
        default:
          Audio467694.this.pendingRequestCode = -1;
          Audio467694.this.pendingPosition = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio467694.this.pendingRequestCode = -1;
        Audio467694.this.pendingPosition = -1;
      }
    });
  }

  // Hands the loaded playlist to the service, keeping the track it is currently on.
  private void applyPlaylist(Playlist playlist)
  {
    if ((this.audioService == null) || (playlist == null)) {
      return;
    }
    // A service without a playlist gets the new one directly, and the index handling is skipped.
    Playlist servicePlaylist = this.audioService.getPlaylist();
    if (servicePlaylist != null)
    {
      Playlist.prepare();
      // Only when the service's playlist differs from the screen's previous one and is still the
      // same playlist is the index carried over. A different playlist in the service means an
      // early return, and the service is not touched.
      if (!servicePlaylist.isEqualTo(this.currentPlaylist))
      {
        if (!servicePlaylist.isSamePlaylist(playlist)) {
          return;
        }
        // The service's own index is kept when it still points at the service's current item.
        // Otherwise the current item is searched in the new playlist, first as an item and then by
        // URI. An item at index 6 in the new list gives 6, and an item not found gives -1, which
        // is not applied.
        int index = servicePlaylist.getCurrentIndex();
        if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
        {
          AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null)
          {
            index = playlist.indexOf(currentItem);
            if (index == -1) {
              index = playlist.indexOfUri(currentItem.uri);
            }
          }
          else
          {
            index = -1;
          }
        }
        if (playlist.isValidIndex(index)) {
          playlist.setCurrentIndex(index);
        }
      }
      // The new playlist takes over the service's playback state, so list rows and saved state
      // match the player.
      playlist.playerState = this.audioService.getState();
    }
    this.audioService.setPlaylist(playlist);
    this.audioService.resumePosition = 0;
  }

  private void showToast(String message)
  {
    // Null or empty messages are dropped without a toast.
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * A color of -1 means no color was given. The accent then comes from the toolbar theme's primary
   * color and is left unchanged when that theme attribute is missing. The inactive tint falls back
   * to the accent when there is no toolbar theme or no secondary color.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1)
    {
      int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0)
      {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
        this.accentColor = color;
      }
    }
    else
    {
      this.accentColor = color;
    }
    // inactiveColor tints shuffle and repeat while they are off. accentColor marks them on and
    // colors the transport controls.
    this.inactiveColor = this.accentColor;
    int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.accentColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.accentColor);
    }
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(this.accentColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(this.accentColor);
    }
  }

  /**
   * Checks run in this order: external storage, playlist, item at position, not a live stream, and
   * a cellular radio for the ringtone type. Each failure shows a long toast. On success
   * SetRingtoneService receives the item, the playlist folder and the type, and it reports back by
   * local broadcast.
   */
  private void setRingtone(int position, int ringtoneType)
  {
    if (!isExternalStorageMounted())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }
    if (this.currentPlaylist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = null;
    if (this.currentPlaylist.isValidIndex(position)) {
      item = this.currentPlaylist.getItem(position);
    }
    if (item == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (item.type.isLiveStream())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }
    // Only the ringtone type needs a cellular radio. Notification and alarm sounds can still
    // be set on devices without one.
    if ((!hasCellularRadio()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
    intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(intent);
  }

  private void setTotalTimeText(String text)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView) findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }
  }

  /**
   * The playlist index moves first, even when the adapter has no item there or the service is not
   * bound. In those cases nothing is played. Otherwise the service receives the playlist and a
   * play intent carrying the index.
   */
  private void playTrack(int index)
  {
    if (this.currentPlaylist != null) {
      this.currentPlaylist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(index);
    }
    if ((item == null) || (this.audioService == null)) {
      return;
    }
    this.audioService.setPlaylist(this.currentPlaylist);
    this.audioService.resumePosition = 0;
    this.audioService.setAutoResume(false);
    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
    intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", index);
    startService(intent);
    // Dropping the cached title view makes the next setTrackTitle look it up again.
    this.titleView = null;
    // While unbound, the same play intent is used to bind. The BIND_AUTO_CREATE flag creates
    // the service if it is not running, and onServiceConnected then refreshes the controls.
    if (!this.serviceBound)
    {
      this.serviceBinding = true;
      bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
    }
    else
    {
      updateSeekBar();
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView) findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }

  /**
   * Always gives "audio_event".
   */
  private static String getEventCategory()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to the localized name used in setRingtone's toasts.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int resId;
    // Only the three RingtoneManager types are valid. Any other type throws IllegalArgumentException.
    if (ringtoneType != RingtoneManager.TYPE_ALARM)
    {
      switch (ringtoneType)
      {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  /**
   * The title is stored even when no title view exists yet, so it can be restored after
   * recreation.
   */
  private void setTrackTitle(String text)
  {
    this.statusText = text;
    if (this.titleView == null) {
      this.titleView = ((TextView) findViewById(R.id.track_title));
    }
    if (this.titleView != null) {
      this.titleView.setText(text);
    }
  }

  /**
   * A playlist shell with the fixed key, the current modes and this class name becomes the
   * manager's current playlist. Then the manager expands it from the four resource arrays and
   * saves the result. Completion comes back as PLAYLIST_EXPANDED, or as ERROR with
   * ERROR_EXPANDING, and both stop the refresh animation started here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467694.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio467694_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio467694/playlist_37";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio467694_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", R.array.Audio467694_track_files);
    intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio467694_track_titles);
    intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio467694_track_descriptions);
    intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio467694_track_types);
    intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467694_playlist.json");
    intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * The first call creates the adapter and later calls hand it the playlist. The saved scroll
   * position is then restored. A pending autoplay starts only when the service is stopped, or
   * paused on another playlist, so it never interrupts playback of this list.
   */
  private void refreshList()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio467694));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.currentPlaylist);
      }
    }
    restoreListPosition();
    if ((this.currentPlaylist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        // Without an autoplay request the method returns here, leaving playFirstOnLoad as it is.
        if (!this.playFirstOnLoad) {
          return;
        }
        boolean samePlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      this.playFirstOnLoad = false;
    }
  }

  /**
   * Modes live in a file shared by name. The list position uses the activity's own getPreferences
   * file instead.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", MODE_PRIVATE);
  }

  /**
   * readRepeatModePref returns OFF when the key is missing, so the playlist and service fallbacks
   * run only when it returns null, that is when no preferences object is available.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = readRepeatModePref();
    if (repeatMode == null)
    {
      if (this.currentPlaylist != null) {
        repeatMode = this.currentPlaylist.repeatMode;
      } else if (this.audioService != null) {
        repeatMode = this.audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = readShuffleModePref();
    if (shuffleMode == null)
    {
      if (this.currentPlaylist != null) {
        shuffleMode = this.currentPlaylist.shuffleMode;
      } else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
   */
  private Playlist.RepeatMode readRepeatModePref()
  {
    SharedPreferences preferences = getPrefs();
    return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.ShuffleMode readShuffleModePref()
  {
    SharedPreferences preferences = getPrefs();
    return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Scrolls to the position saved under "listIndex", or to 0 if none was saved.
   */
  private void restoreListPosition()
  {
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null)
    {
      int position = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(position);
      }
    }
  }

  /**
   * Stores the first fully visible row, with -1 (none fully visible) stored as 0. The player state
   * name and current track are stored too when a playlist exists.
   */
  private void saveListState()
  {
    if (this.layoutManager != null)
    {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.currentPlaylist != null)
          {
            editor.putString("playerState", this.currentPlaylist.playerState.name());
            editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Zeroes the bar and the time label without touching the total time or the buttons.
   */
  private void resetSeekBar()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * True only when the service is bound and holds the same playlist as this screen. Controls and
   * broadcasts use it to ignore playback that belongs to another screen.
   */
  private boolean serviceHasThisPlaylist()
  {
    return (this.audioService != null) && (this.currentPlaylist != null) && (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  /**
   * Before Android 6.0 (API 23) there is no runtime grant for system settings, so writing counts
   * as allowed.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasCellularRadio()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    // A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE rules one out.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private void startBlink()
  {
    if (this.blinkTimer != null) {
      this.blinkTimer.start();
    }
  }

  /**
   * "mounted" is the value of Environment.MEDIA_MOUNTED.
   */
  private static boolean isExternalStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Expanding the refresh item's action view shows the progress. Before the menu exists the
   * request is only flagged, and onCreateOptionsMenu starts it.
   */
  private void startRefreshAnimation()
  {
    boolean pending;
    if (this.refreshItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshItem);
      pending = false;
    }
    else
    {
      pending = true;
    }
    this.startProgressWhenReady = pending;
  }

  private void stopRefreshAnimation()
  {
    if (this.refreshItem != null) {
      MenuItemCompat.collapseActionView(this.refreshItem);
    }
    this.startProgressWhenReady = false;
  }

  /**
   * The seek bar is looked up every time. When the service holds this playlist, the bar, the
   * times, the title and the buttons follow the service. Otherwise everything shows the no-track
   * state and the list is redrawn.
   */
  private void updateSeekBar()
  {
    this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
    if (this.seekBar == null) {
      return;
    }
    if ((this.audioService != null) && (serviceHasThisPlaylist()))
    {
      this.seekBar.setEnabled(true);
      if (this.audioService.hasTrack())
      {
        this.seekBar.setMax(this.audioService.getDuration());
        // The title is replaced only when no view is cached, no text is stored, or it still reads
        // no_track. A title set by a broadcast, such as an error message, stays.
        if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
          setTrackTitle(this.audioService.getNowPlayingText());
        }
        int position = this.audioService.getPosition();
        String positionText;
        if (position != -1)
        {
          this.seekBar.setProgress(position);
          positionText = TimeFormatter.format(position);
        }
        else
        {
          this.seekBar.setProgress(0);
          positionText = "0:00";
        }
        setCurrentTimeText(positionText);
        int duration = this.audioService.getDuration();
        setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
        // Starts the once-a-second progressUpdater loop when the service is playing.
        if (this.audioService.isPlaying()) {
          this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
      }
      else
      {
        // A bound service with no track yet leaves the bar enabled but at 0.
        this.seekBar.setProgress(0);
      }
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
        {
          // Only user drags seek, so the progress set from code does not feed back into the
          // service. Seeking also needs the service to hold this playlist, but the label follows
          // the drag either way.
          if ((fromUser) && (Audio467694.this.audioService != null))
          {
            if (Audio467694.this.serviceHasThisPlaylist()) {
              Audio467694.this.audioService.seekTo(progress);
            }
            Audio467694.this.setCurrentTimeText(TimeFormatter.format(progress));
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar bar) {}

        @Override
        public final void onStopTrackingTouch(SeekBar bar) {}
      });
      updatePlayButtons(this.audioService.isPlaying());
    }
    else
    {
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlink();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467694.PlaylistManager.action.SAVE", null, this, Audio467694_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467694_playlist.json");
    Audio467694_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
    startService(intent);
  }

  private void updateModeIcons()
  {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  private void stopBlink()
  {
    if ((this.blinkTimer != null) && (this.currentTimeView != null))
    {
      this.blinkTimer.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * A negative position, such as RecyclerView.NO_POSITION, is ignored.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventCategory();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry uses its group id for the action and its item id for the list position, and
   * onContextItemSelected decodes them the same way. The ringtone entry also needs a cellular
   * radio, matching the check in setRingtone.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position)
  {
    if ((this.currentPlaylist == null) || (!this.currentPlaylist.isValidIndex(position))) {
      return;
    }
    AudioItem item = this.currentPlaylist.getItem(position);
    if (item != null)
    {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if ((this.ringtoneAllowed) && (hasCellularRadio())) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (this.notificationAllowed) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (this.alarmAllowed) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (this.shareAllowed) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio467694_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  /**
   * Asks the shared parentChecker with the "material" key.
   */
  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 comes back from the write-settings screen. If writing is now allowed, the
   * stored request runs again through requestSetRingtone, which may still ask for the storage
   * permission. If not, the pending request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingPosition != -1)) {
          requestSetRingtone(this.pendingRequestCode, this.pendingPosition);
        }
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Play hands the current playlist to the service and starts it at the current index, or at 0
   * without a playlist. Prev and next go to the service when it holds this playlist. Otherwise
   * they only move this playlist's index and redraw the list. Repeat cycles OFF, ONE_TRACK,
   * ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.currentPlaylist);
        this.audioService.resumePosition = 0;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventCategory();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      if (serviceHasThisPlaylist())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
      }
      else if (this.currentPlaylist != null)
      {
        this.currentPlaylist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (serviceHasThisPlaylist())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
      }
      else if (this.currentPlaylist != null)
      {
        this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Any mode other than SEQUENTIAL counts as on, so one tap turns shuffle off.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      switch (getRepeatMode())
      {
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
   * Item id -1 is passed to the base class. Group 6 opens track info, groups 1 to 3 set a system
   * sound, 4 shares the item, and 11 to 19 act on the item's cached copy or its playback. Each
   * handled group returns true, even when its guard skips the action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    if (groupId == 6)
    {
      if (this.currentPlaylist != null)
      {
        // trackInfoItem must be set before showDialog(3), because onPrepareDialog reads it to
        // choose and start the metadata task.
        AudioItem item = this.currentPlaylist.getItem(itemId);
        if (item != null)
        {
          this.trackInfoItem = item;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    // Both permissions are needed in turn. Without write-settings access the system settings
    // screen comes first, and requestSetRingtone then checks the storage permission.
    case 1:
      if (this.ringtoneAllowed)
      {
        if (canWriteSettings()) {
          requestSetRingtone(1, itemId);
        } else {
          requestWriteSettings(1, itemId);
        }
      }
      return true;
    case 2:
      if (this.notificationAllowed)
      {
        if (canWriteSettings()) {
          requestSetRingtone(2, itemId);
        } else {
          requestWriteSettings(2, itemId);
        }
      }
      return true;
    case 3:
      if (this.alarmAllowed)
      {
        if (canWriteSettings()) {
          requestSetRingtone(3, itemId);
        } else {
          requestWriteSettings(3, itemId);
        }
      }
      return true;
    case 4:
      if (this.shareAllowed)
      {
        Intent intent = null;
        if (this.currentPlaylist != null)
        {
          AudioItem item = this.currentPlaylist.getItem(itemId);
          if (item != null)
          {
            String text = buildListeningText(item);
            // With empty text the app name fills the listening_to string instead.
            String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : text;
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
          startActivity(intent);
        }
      }
      return true;
    case 11:
      if (this.currentPlaylist != null)
      {
        AudioItem item = this.currentPlaylist.getItem(itemId);
        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
        {
          // Two request codes are drawn from RequestCodes.next, so the play and load
          // PendingIntents do not match each other or earlier ones and neither replaces the other.
          // The play intent carries the index, player type, playlist id, manager prefs name, an
          // optional title and the pending load intent, and it is handed to the download.
          int requestCode = RequestCodes.next();
          Playlist playlist = this.currentPlaylist;
          String title = item.title;
          Intent playIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
          if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", playlist.id);
          }
          playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX", Audio467694_PlaylistManager.getPrefsName());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", title);
          }
          Intent loadIntent = Audio467694_PlaylistManager.createLoadIntent(this, "Audio467694_playlist.json");
          playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
          PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (pendingPlay != null)
          {
            // A bound cache service gets the download directly. Otherwise AudioCacheService is
            // started with the same URI, autoplay flag and pending play intent.
            if (this.cacheService != null)
            {
              this.cacheService.download(item.uri, false, true, pendingPlay);
            }
            else
            {
              Intent downloadIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", pendingPlay);
              startService(downloadIntent);
            }
            getEventCategory();
            getActivityTitleForAnalytics();
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      return true;
    case 12:
      if (this.currentPlaylist != null)
      {
        AudioItem item = this.currentPlaylist.getItem(itemId);
        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
        {
          // Groups 11 and 12 skip items that are not downloadable or that are live streams.
          if (this.cacheService == null)
          {
            Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", item.uri);
            intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
            startService(intent);
          }
          else
          {
            this.cacheService.downloadFile(item.uri);
          }
        }
      }
      return true;
    case 13:
      if ((this.currentPlaylist != null) && (this.cacheService != null))
      {
        AudioItem item = this.currentPlaylist.getItem(itemId);
        if (item != null) {
          this.cacheService.cancelDownload(item.uri);
        }
      }
      return true;
    case 14:
    case 15:
      playTrack(itemId);
      getEventCategory();
      getActivityTitleForAnalytics();
      return true;
    case 16:
      // Pause and stop act only when the item is the current track of the playlist the service
      // holds. They also clear the resume position first.
      if ((this.audioService != null) && (this.currentPlaylist != null) && (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist())) && (this.currentPlaylist.isCurrentIndex(itemId)))
      {
        this.audioService.resumePosition = 0;
        this.audioService.setAutoResume(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      return true;
    case 17:
      if ((this.audioService != null) && (this.currentPlaylist != null) && (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist())) && (this.currentPlaylist.isCurrentIndex(itemId)))
      {
        this.audioService.resumePosition = 0;
        this.audioService.setAutoResume(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      return true;
    // For the track now playing from this playlist, the player seeks to 0 and the stored progress
    // is reset. For any other item only the stored progress is reset, and that needs the cache
    // service. The list is redrawn only when something changed.
    case 18:
      if ((this.audioService != null) && (this.currentPlaylist != null))
      {
        boolean changed = false;
        if ((this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist())) && (this.currentPlaylist.isCurrentIndex(itemId)))
        {
          this.audioService.resumePosition = 0;
          this.audioService.setAutoResume(false);
          this.audioService.seekTo(0);
          if (this.cacheService != null) {
            this.cacheService.setProgress2(this.currentPlaylist.getUri(itemId), 0);
          }
          changed = true;
        }
        else if (this.cacheService != null)
        {
          this.cacheService.setProgress2(this.currentPlaylist.getUri(itemId), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      return true;
    case 19:
      if (this.currentPlaylist != null)
      {
        AudioItem item = this.currentPlaylist.getItem(itemId);
        if (item != null)
        {
          if (this.cacheService == null)
          {
            Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", item.uri);
            startService(intent);
          }
          else
          {
            this.cacheService.deleteCached(item.uri);
          }
        }
      }
      return true;
    default:
      return super.onContextItemSelected(menuItem);
    }
  }

  /**
   * Inflates the music controls, wires the buttons and the list, and restores state saved across
   * recreation. Then it picks the playlist source. If the manager is idle, an expandable playlist
   * is loaded through it and any other playlist is built from resources at once. If the manager is
   * busy, no new request is made.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio467694_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated controls keep the id from their own layout.
      // onToolbarSwatchReady looks them up as R.id.music_controls.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton) findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton) findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appNameId == -1) {
      this.appNameId = AppInfo.getAppNameId(this);
    }
    boolean gettingTrackInfo;
    if (savedInstanceState != null)
    {
      // gettingTrackInfo is true when dialog 2 was showing or when an item was still being looked
      // up. It makes the playlist load ask for a maximum age of 0.
      gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = gettingTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.trackInfoItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.trackInfoItem != null) {
        gettingTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      gettingTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.playFirstOnLoad = false;
    // A load or expansion already running in the manager is not started again. Its broadcast
    // arrives once onStart registers the receiver, and an expansion shows the refresh animation
    // meanwhile.
    if (!Audio467694_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio467694_track_types, R.array.Audio467694_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        requestPlaylistLoad((!this.showingTrackInfo) && (!gettingTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio467694/playlist_37";
        Playlist.PlaylistExpander filledExpander = expander.fromResources(this, R.array.Audio467694_track_files, R.array.Audio467694_track_titles, R.array.Audio467694_track_descriptions, R.array.Audio467694_track_types);
        filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        filledExpander.shuffleMode = getShuffleMode();
        filledExpander.repeatMode = getRepeatMode();
        filledExpander.ownerClassName = getClass().getName();
        this.currentPlaylist = filledExpander.build();
        refreshList();
      }
    }
    else
    {
      // After recreation the saved flags are kept. A fresh start computes them from the resource
      // arrays.
      if (savedInstanceState == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio467694_track_types, R.array.Audio467694_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Audio467694_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // STREAM_MUSIC makes the volume keys control media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }
    // -1 makes the control colors come from the toolbar theme until onToolbarSwatchReady supplies
    // a color.
    applyThemeColors(-1);
  }

  /**
   * Dialog 2 shows the track info held in trackInfoView, and its OK or cancel clears
   * showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the
   * running metadata task and removes the dialog, so the next showDialog(3) builds a fresh one.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          Audio467694.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          Audio467694.this.showingTrackInfo = false;
        }
      }).create();
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (Audio467694.this.trackInfoTask != null)
          {
            Audio467694.this.trackInfoTask.cancel(true);
            Audio467694.this.trackInfoTask = null;
            Audio467694.this.trackInfoItem = null;
            Audio467694.this.removeDialog(3);
          }
        }
      });
      return progressDialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  /**
   * The refresh item is kept only while needRefreshAction is set. A refresh animation requested
   * before the menu existed starts here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.showShareMenu)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else
    {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * The running metadata task is cancelled, and the blink timer stops so it stops touching the
   * time view.
   */
  @Override
  public void onDestroy()
  {
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    if (this.blinkTimer != null) {
      this.blinkTimer.stop();
    }
    super.onDestroy();
  }

  /**
   * The repeat items need a playlist and otherwise go to the base class. The shuffle items leave
   * handled false, so the base class also receives them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId())
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      saveListState();
      expandPlaylist();
      getEventCategory();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if (this.currentPlaylist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.currentPlaylist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (this.currentPlaylist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
      // With a track in the service, the text is its now-playing line in listening_to, plus the
      // URI for remote items. "Live Show" with a remote URI gives the wrapped line, a space, then
      // the URI. Without a track, the current list item's text is used. Empty text falls back to
      // the app name.
      String text = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if ((this.currentPlaylist != null) && (this.currentPlaylist.getCurrentIndex() != -1))
      {
        text = buildListeningText(this.currentPlaylist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : text;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = true;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    return (handled) || (super.onOptionsItemSelected(menuItem));
  }

  /**
   * The list position is saved on every pause so restoreListPosition can return to it.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListState();
    this.retainingInstance = false;
  }

  /**
   * For dialog 2, each info row (heading, divider, text) is shown only when its field has text.
   * The scroll restore is posted so it runs after the description is laid out. For dialog 3 the
   * item type picks the metadata task, and without an item the progress dialog is removed.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio467694.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      final AudioItem item = this.trackInfoItem;
      if (item != null)
      {
        // Live streams fetch the stream status unless their URI is the last that failed. In that
        // case dialog 2 opens at once with the empty info.
        if (item.type.isLiveStream())
        {
          if (isNewHtml(item.uri))
          {
            this.trackInfoItem = item;
            StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.DownloadListener2()
            {
              @Override
              public final void onStreamInfo(StreamInfo info)
              {
                Audio467694.this.showTrackInfo(item, info);
              }

              // A status page that could not be read (-1) or understood (-3) becomes
              // lastBadHtml, so isNewHtml skips that stream next time.
              @Override
              public final void onError(String html, int code)
              {
                if (code == -1 || code == -3) {
                  Audio467694.this.lastBadHtml = html;
                }
              }
            });
            this.trackInfoTask = streamTask;
            // The result comes back through onStreamInfo, which goes through showTrackInfo
            // and its handler post, so the UI is touched on the main thread.
            streamTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, StreamInfo.empty());
          return;
        }
        this.trackInfoItem = item;
        // Shared by the asset and file tasks. The fields are filled on the main thread through the
        // handler, and an empty tag title falls back to the list item's title.
        TrackInfoCallback listener = new TrackInfoCallback()
        {
          @Override
          public final void onTrackInfo(final TrackInfo extracted)
          {
            Audio467694.this.trackInfoTask = null;
            Audio467694.this.trackInfoItem = null;
            // Without readable tags (null) the progress dialog is only removed; no info dialog.
            if (extracted == null)
            {
              Audio467694.this.removeDialog(3);
              return;
            }
            Audio467694.this.handler.post(new Runnable()
            {
              @Override
              public final void run()
              {
                Audio467694.this.removeDialog(3);
                Audio467694.this.trackInfoTitle = extracted.title.length() > 0 ? extracted.title : item.title;
                Audio467694.this.trackInfoAlbum = extracted.album;
                Audio467694.this.trackInfoArtist = extracted.artist;
                Audio467694.this.trackInfoYear = extracted.year;
                Audio467694.this.trackInfoShoutcast = "";
                Audio467694.this.trackInfoDescription = item.description;
                Audio467694.this.trackInfoScrollY = 0;
                Audio467694.this.showingTrackInfo = true;
                Audio467694.this.showDialog(2);
              }
            });
          }
        };
        // Assets are opened relative to the playlist folder. Folder "music" and URI "a.mp3" give
        // "music/a.mp3", and a null or empty folder uses the URI alone. An open failure clears the
        // task and removes the progress dialog.
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          this.trackInfoTask = assetTask;
          try
          {
            String uri = item.uri;
            String folder = this.currentPlaylist.folder;
            String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            this.trackInfoTask = null;
            this.trackInfoItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Audio467694.this.removeDialog(3);
                }
              });
            }
            return;
          }
        }
        FileInfoTask fileTask = new FileInfoTask(listener);
        this.trackInfoTask = fileTask;
        fileTask.execute(new String[] { item.uri });
        return;
      }
      // With no item, the progress dialog is removed in a posted runnable, because it is still
      // being prepared at this point.
      if (this.handler != null) {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Audio467694.this.trackInfoTask = null;
            Audio467694.this.trackInfoItem = null;
            Audio467694.this.removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Checks the submenu entry that matches the current shuffle and repeat modes before the menu is
   * shown. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        int checkedId = R.id.repeat_mode_off;
        switch (getRepeatMode())
        {
        case ONE_TRACK:
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          checkedId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 match those used in requestSetRingtone. Other codes go to the base class. The
   * pending fields are cleared in every case, so a later answer cannot reuse a stale position.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      // grantResults can be empty when the request is interrupted. Only an explicit grant goes
      // ahead. The stored position is used, not anything from the result.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(this.pendingPosition, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingPosition = -1;
  }

  /**
   * Only expandable playlists are refreshed. After an EXPANDED status the playlist is expanded
   * again, and after SAVED it is reloaded with the same maximum age onCreate uses.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio467694_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        requestPlaylistLoad(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog only
   * while it is showing, and otherwise the last known value is not written.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds the playback service with the START action and the cache service. Then it registers the
   * three local receivers. Each step is guarded by a flag or a null check, which onStop resets, so
   * a repeated onStart does not bind or register twice.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
      bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
    }
    // The cache service is bound alongside; cacheConnection then sets its cache files.
    if (!this.cacheBound)
    {
      // cacheBound takes the result of bindService, so a failed bind leaves it false and onStop
      // does not unbind.
      this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.Audio467694.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev180329.app893586.Audio467694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev180329.app893586.Audio467694.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev180329.app893586.Audio467694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev180329.app893586.Audio467694.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
    // Refreshes the controls from the current service reference, which is still null on a first
    // start, so they show the no-track state until the service connects.
    updateSeekBar();
  }

  /**
   * The playlist is saved only when it is expandable and the manager is not already saving or
   * expanding. Then the sync task is cancelled, the services are unbound, the receivers are
   * unregistered, and the cached title and seek bar views are dropped.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio467694_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.cacheBound)
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
      this.cacheService = null;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    this.titleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * A swatch of -1 leaves the controls' background alone. textColor goes to applyThemeColors,
   * where -1 means a color taken from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatch, int textColor)
  {
    if (swatch != -1)
    {
      this.swatchColor = swatch;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.swatchColor);
      }
    }
    applyThemeColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev180329.app893586.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Applies the manager's answers. LOADED and EXPANDED adopt the manager's playlist with the
   * current modes, reconcile it with the service and redraw. LOADED also saves and refreshes the
   * seek bar, and EXPANDED stops the refresh animation. NOT_LOADED falls back to expanding from
   * resources.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev180329.app893586.Audio467694.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean updateService = true;
        // updateService is decided before currentPlaylist is replaced. It is true when the service
        // has no playlist or holds the screen's previous one, and then the service is given the
        // new playlist too.
        if ((Audio467694.this.audioService == null) || ((Audio467694.this.audioService.getPlaylist() != null) && (!Audio467694.this.audioService.getPlaylist().isSamePlaylist(Audio467694.this.currentPlaylist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Audio467694.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio467694.this.getShuffleMode();
        Playlist playlist = Audio467694_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
          Audio467694.this.currentPlaylist = playlist;
          Audio467694.this.currentPlaylist.repeatMode = repeatMode;
          Audio467694.this.currentPlaylist.shuffleMode = shuffleMode;
          Audio467694.this.applyPlaylist(Audio467694.this.currentPlaylist);
          Audio467694.this.refreshList();
          Audio467694.this.updateModeIcons();
          Audio467694.this.savePlaylist();
          if (updateService)
          {
            Audio467694.this.audioService.setPlaylist(Audio467694.this.currentPlaylist);
            Audio467694.this.audioService.resumePosition = 0;
          }
          Audio467694.this.updateSeekBar();
          if ((Audio467694.this.audioService != null) && (Audio467694.this.serviceHasThisPlaylist()) && (Audio467694.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
            Audio467694.this.startBlink();
          }
        }
        return;
      }
      if ("com.mivorio.dev180329.app893586.Audio467694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio467694.this.expandPlaylist();
        return;
      }
      if ("com.mivorio.dev180329.app893586.Audio467694.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean updateService = true;
        if ((Audio467694.this.audioService == null) || ((Audio467694.this.audioService.getPlaylist() != null) && (!Audio467694.this.audioService.getPlaylist().isSamePlaylist(Audio467694.this.currentPlaylist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Audio467694.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio467694.this.getShuffleMode();
        Playlist playlist = Audio467694_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
          Audio467694.this.currentPlaylist = playlist;
          Audio467694.this.currentPlaylist.repeatMode = repeatMode;
          Audio467694.this.currentPlaylist.shuffleMode = shuffleMode;
          Audio467694.this.applyPlaylist(Audio467694.this.currentPlaylist);
          Audio467694.this.refreshList();
          Audio467694.this.updateModeIcons();
          if (updateService)
          {
            Audio467694.this.audioService.setPlaylist(Audio467694.this.currentPlaylist);
            Audio467694.this.audioService.resumePosition = 0;
          }
        }
        Audio467694.this.stopRefreshAnimation();
        return;
      }
      if ((!"com.mivorio.dev180329.app893586.Audio467694.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.mivorio.dev180329.app893586.Audio467694.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // valueOf throws IllegalArgumentException for a status that is not a PlaylistStatus
          // name. Only ERROR_EXPANDING has an effect here.
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_EXPANDING:
            Audio467694.this.stopRefreshAnimation();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Reflects service broadcasts in the controls, but only while the service holds this screen's
   * playlist. Every other broadcast is ignored.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Audio467694.this.serviceHasThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
        intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
        // valueOf throws for a missing or unknown state. Preparing and Playing show pause and stop
        // the blink. Stopped resets the bar and blanks a real title. Paused shows play and starts
        // the blink. Each handled state redraws the list.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        case Preparing:
          if (Audio467694.this.audioService != null) {
            Audio467694.this.setTrackTitle(Audio467694.this.audioService.getNowPlayingText());
          }
          Audio467694.this.updatePlayButtons(true);
          Audio467694.this.stopBlink();
          if (Audio467694.this.seekBar != null) {
            Audio467694.this.seekBar.setProgress(0);
          }
          Audio467694.this.setCurrentTimeText("0:00");
          break;
        case Stopped:
          Audio467694.this.resetSeekBar();
          Audio467694.this.updatePlayButtons(false);
          Audio467694.this.stopBlink();
          if ((Audio467694.this.statusText != null) && (!Audio467694.this.statusText.equals(Audio467694.this.getString(R.string.no_track)))) {
            Audio467694.this.setTrackTitle("");
          }
          break;
        case Playing:
          Audio467694.this.updateSeekBar();
          Audio467694.this.updatePlayButtons(true);
          Audio467694.this.stopBlink();
          break;
        case Paused:
          Audio467694.this.updatePlayButtons(false);
          Audio467694.this.startBlink();
          break;
        default:
          break;
        }
        RecyclerView.Adapter adapter = Audio467694.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio467694.this.seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
          Audio467694.this.seekBar.setProgress(position);
          Audio467694.this.setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
        // An empty text becomes no_track. A non-empty text that arrives while the service is
        // stopped and a real title is shown becomes blank instead.
        if ((text != null) && (text.length() != 0))
        {
          if ((Audio467694.this.audioService != null) && (Audio467694.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio467694.this.statusText != null) && (!Audio467694.this.statusText.equals(Audio467694.this.getString(R.string.no_track)))) {
            text = "";
          }
        }
        else
        {
          text = Audio467694.this.getString(R.string.no_track);
        }
        Audio467694.this.setTrackTitle(text);
        return;
      }
      // Only ERROR has an effect. Its message, if any, replaces the title.
      if ((!"com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action)) && ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)))
      {
        String message = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
        if (message != null) {
          Audio467694.this.setTrackTitle(message);
        }
      }
    }
  }

  // Brings the cache entries of the playlist in line with the files on disk and the player state.
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * Set before execute. The task reads this activity's playlist and services from its worker
     * thread.
     */
    Audio467694 activity;

    /**
     * Applies these rules to every playlist item that has a cache entry. A pinned entry is
     * unpinned when caching is off or its file is gone. A downloaded entry is pinned when its file
     * exists and caching is on, and reset to NONE otherwise. With a bound player, queued entries
     * download when auto-download is on, and a PLAYING or STREAMING entry that is not the current
     * track becomes STOPPED.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist playlist = this.activity.currentPlaylist;
      boolean changed = false;
      AudioCacheService service = this.activity.cacheService;
      if ((playlist != null) && (service != null))
      {
        boolean cachingEnabled = CacheSettings.isCacheEnabled();
        boolean queuedDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
        if (this.activity.audioService != null)
        {
          boolean playingThisPlaylist = this.activity.currentPlaylist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // When the service plays another playlist, an empty item stands in for the current one,
          // and playingThisPlaylist guards every use of isCurrent.
          AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.currentPlaylist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = this.activity.currentPlaylist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (service.containsItem(uri))
              {
                CacheItem cacheItem = service.getCacheItem(uri);
                if (cacheItem.pinned)
                {
                  if (!((cachingEnabled) && (this.activity.isCachedFileAvailable(cacheItem.fileName))))
                  {
                    service.setItemFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((cachingEnabled) && (this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                    service.setItemFlag(uri, true);
                  } else {
                    service.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if ((queuedDownloadEnabled) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                    service.downloadFile(item.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!playingThisPlaylist) || (!isCurrent)))
                {
                  service.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track gets its live state whether or not it has a cache entry:
              // STREAMING or PLAYING while playing, PAUSED while paused. A stopped current track
              // is left unchanged.
              if ((playingThisPlaylist) && (isCurrent))
              {
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming()) {
                    service.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    service.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                }
                else
                {
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  service.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                }
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a bound player only the pin and downloaded rules apply. Queued downloads and
          // playback states are not touched.
          int count = this.activity.currentPlaylist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = this.activity.currentPlaylist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (service.containsItem(uri))
              {
                CacheItem cacheItem = service.getCacheItem(uri);
                if (cacheItem.pinned)
                {
                  if ((cachingEnabled) && (this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                    continue;
                  }
                  service.setItemFlag(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((cachingEnabled) && (this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                    service.setItemFlag(uri, true);
                  } else {
                    service.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {}

    /**
     * The list is redrawn only when the pass changed an entry and the task was not cancelled.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      if ((!isCancelled()) && (changed) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
