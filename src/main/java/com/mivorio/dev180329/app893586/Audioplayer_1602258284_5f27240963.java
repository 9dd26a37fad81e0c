/*
 * Runs a single-playlist audio player screen. It builds or loads the playlist, binds to the
 * playback service and to a cache service, and shows their state in the seek bar, the time labels,
 * the title and the play/pause buttons. Loading and expanding the playlist happen in a separate
 * manager service, which reports back through local broadcasts; PlaylistManagerReceiver turns each
 * result into currentPlaylist and passes it to the player through syncServicePlaylist. Playback
 * state arrives as AudioServiceReceiver broadcasts and from a once-a-second position poll while a
 * track plays. onStart binds both services and registers the receivers, and onStop saves, unbinds
 * and unregisters them, so views such as seekBar and titleView are looked up again after a
 * restart.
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

import com.mivorio.dev180329.app893586.Playlist.PlaylistSource;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own click handler for the player controls, and as the row-click and context-menu
 * listener for the PlaylistAdapter it creates in refreshList.
 */
public class Audioplayer_1602258284_5f27240963 extends MivorioActivity
        implements View.OnClickListener,
                    PlaylistAdapter.ItemClickListener,
                    PlaylistAdapter.ContextMenuListener
{
    private static boolean initialized = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Bundle keys: onSaveInstanceState writes the track info dialog state, the status text and the
     * toolbar refresh flags under these keys, and onCreate reads them back after a configuration
     * change.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Managed dialog ids passed to showDialog, onCreateDialog and onPrepareDialog; preparing the
     * progress dialog is what starts the metadata lookup.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * differsFromLastBadHtml compares against this, so a live stream whose status page already
     * failed opens with an empty StreamInfo instead of another download.
     */
    volatile String lastBadHtml;                // Set when an attempt to get metadata from an html page fails; it holds the page address.

    /**
     * Restored in onCreate; while true, the initial playlist load is requested with a max age of 0
     * instead of one day.
     */
    boolean showingTrackInfo;                   // Visibility of the track info dialog

    private String statusText;                  // The text in the track title view

    /**
     * Non-null while a lookup is running; it is saved as a Parcelable, so after rotation onCreate
     * treats the track info as still pending.
     */
    AudioItem gettingTrackInfo;                 // Currently being processed AudioItem for the track info dialog
    /**
     * Cancelled by the progress dialog's cancel listener and by onDestroy; showTrackInfo and the
     * metadata callbacks reset it to null when a result arrives.
     */
    MetadataTask trackInfoTask;                 // Async task to load metadata
    String trackInfoTitle;                      // Track title for the track info dialog
    String trackInfoAlbum;                      // Album information
    String trackInfoArtist;                     // Artist information
    String trackInfoYear;                       // Year information
    String trackInfoShoutcast;                  // Shoutcast information
    String trackInfoDescription;                // Description
    private View trackInfoView;                 // The inflated track info view
    int trackInfoScrollY;                       // Remembers where the track info dialog was scrolled to between screen orientations

    /**
     * Obtained in onCreate; onStart registers all three receivers with it and onStop unregisters
     * them, so it must be set before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    private boolean playlistExpandable;         // True if the playlist can be expanded
    private boolean startProgressWhenReady;     // Used to start the refresh progress animation once the toolbar widget is inflated
    private boolean needRefreshAction;          // If true, a refresh option is displayed in the toolbar options menu
    private boolean pendingAutoPlay;            // If true, autoplay the first playlist track once it's loaded
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in every onPause.
     */
    private boolean retainingInstance;          // Set to true when onRetainCustomNonConfigurationInstance is called

    /**
     * Keys in the activity's own getPreferences file: the list scroll index, the playlist's player
     * state and its current track index, all written by saveListPosition.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";

    /**
     * Extra names for intents sent to the playback and ringtone services; TRACK_INDEX tells the
     * player which row to start.
     */
    private static final String PLAYLIST_ID = "com.mivorio.dev180329.app893586.extra.PLAYLIST_ID";
    private static final String TRACK_INDEX = "com.mivorio.dev180329.app893586.extra.TRACK_INDEX";
    private static final String PLAYER_TYPE = "com.mivorio.dev180329.app893586.extra.PLAYER_TYPE";
    /**
     * Keys in the shared prefs file from getPrefs, storing the shuffle and repeat mode enum names.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String RINGTONE_TYPE = "com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE";

    /**
     * File name the playlist manager loads from, saves to and expands into, for every load, save
     * and expand request this screen sends.
     */
    private static final String CACHED_PLAYLIST = "Audioplayer_1602258284_5f27240963_playlist.json";
    private static final String EXTRA_FILENAME = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";

    /**
     * Result actions from the playlist manager service; PlaylistManagerReceiver handles each one
     * once onStart has registered it.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev180329.app893586.Audioplayer_1602258284_5f27240963.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev180329.app893586.Audioplayer_1602258284_5f27240963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev180329.app893586.Audioplayer_1602258284_5f27240963.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev180329.app893586.Audioplayer_1602258284_5f27240963.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR =
            "com.mivorio.dev180329.app893586.Audioplayer_1602258284_5f27240963.PlaylistManager.broadcast.ERROR";

    /**
     * Context menu group ids: each item's id carries the row position and its group picks the
     * action in onContextItemSelected.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_TO_PLAY = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_CACHE = 13;
    private static final int MENU_GROUP_PLAY_TRACK_ON_SELECT = 14;
    private static final int MENU_GROUP_FORCE_PLAY_TRACK_ON_SELECT = 15;
    private static final int MENU_GROUP_PAUSE_ON_SELECT = 16;
    private static final int MENU_GROUP_STOP_ON_SELECT = 17;
    private static final int MENU_GROUP_RESTART_ON_SELECT = 18;
    private static final int MENU_GROUP_CLEAR_CACHE = 19;

    // Request codes for setting a ringtone, a notification sound or an alarm sound
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * Each request code is also passed as the permission request code, so
     * onRequestPermissionsResult maps the grant back to a ringtone, notification or alarm type.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Activity result code for the system write-settings screen; it differs from the three
     * ringtone codes, so onActivityResult can tell it apart.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Row and request waiting for a permission answer; -1 means nothing is pending, and every
     * grant, denial or dialog dismissal resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /** The playlist currently being played or paused */
    private Playlist currentPlaylist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader trackInfoLoader;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and set back to null when the refresh
     * action is removed; the refresh progress helpers check it before touching the menu.
     */
    private MenuItem refreshMenuItem;

    /**
     * Created on first use and reused, so each new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    private int toolbarColor;                      // Toolbar background color
    private int accentColor = 0xDFFFFFFF;          // Accent color for indicators and icons
    private int inactiveColor = 0xDFFFFFFF;        // Color for inactive buttons

    private boolean serviceBound = false;       // Service bind state
    private boolean bindRequested = false;      // Used to avoid binding the service more than once
    private boolean ringtoneEnabled = true;    // Whether to show the ringtone option in the context menu
    private boolean notificationSoundEnabled = true; // Whether to show the notification sound option in the context menu
    private boolean alarmSoundEnabled = true;    // Whether to show the alarm sound option in the context menu
    private boolean shareEnabled = true;        // Whether to show the share option in the context menu
    private boolean showShareAction = true;    // Whether to show the share action in the toolbar's options menu
    private AudioService audioService;          // Now playing and related events are handled by the AudioService
    /**
     * Non-null exactly while it is registered; onStart creates and registers it, and onStop
     * unregisters it and sets it to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private ImageButton playButton;             // Shown while the current track isn't playing
    private ImageButton pauseButton;            // Shown while the current track is playing
    private SeekBar seekBar;                    // The seek bar updates while a track is playing

    private TextView currentTimeView;           // Displays the current playback time
    private TextView totalTimeView;             // Displays the total playback time
    private TextView titleView;                 // Displays track or stop status

    private boolean blinkVisible = false;       // Toggled by the blink timer to make the current time text blink
    /**
     * Created when the activity is constructed, so runnables posted to it run on the main thread;
     * the metadata callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service position and reschedules itself one second later only while the service
     * reports playing, so it stops by itself after a pause or stop; updatePlayerUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int currentPosition = audioService.getPosition();

            // -1 means the service has no position yet; the label shows 0:00 and ProgressBar
            // clamps the -1 progress to its minimum.
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible, making the time blink
     * while playback is paused; startBlink and stopBlink control it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * On connect, takes the cache service out of the binder, points it at its working cache file,
     * merges this screen's cache file into it, and then starts a CacheSyncTask to match cache
     * entries against the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audioplayer_1602258284_5f27240963_cache.dat");
            // A new task for every connection; onStop cancels it before unbinding.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1602258284_5f27240963.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * On connect, refreshes the controls, restarts the pause blink and reconciles this screen's
     * playlist with whatever the service already holds, then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;
            // Runs first so the controls show the service's real state before the playlist
            // handling below.
            updatePlayerUi();

            if ((audioService != null) && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Three cases: the service has no playlist or an empty one and takes ours; it holds
            // the same playlist and we adopt its instance, so the current index and order match
            // what is playing; or it holds a different playlist and is left alone.
            if ((currentPlaylist != null) && (audioService != null)) {
                Playlist activePlaylist = audioService.getPlaylist();
                if ((activePlaylist == null) || (activePlaylist.size() == 0)) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // Taking the service's own object means index changes made by the service,
                    // such as moving to the next track, show up in this list's adapter without
                    // copying.
                    if (currentPlaylist.isSamePlaylist(activePlaylist)) {
                        currentPlaylist = activePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }

                // The AutoPlayTrack intent extra takes priority over pendingAutoPlay; both are
                // cleared, so auto-play happens at most once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Runs even without a playlist, so the shuffle and repeat icons always match the saved
            // modes.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Looked up once in onCreate; the share actions use it to fill in the app name when no track
     * text is available.
     */
    int appId = -1;
    private int displayRotation = -1;
    private CacheSyncTask cacheSyncTask;
    /**
     * Row to play on launch from the AutoPlayTrack extra; -1 means none, and it is reset to -1
     * once refreshList or the player connection has handled it.
     */
    private int autoPlayTrack = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Receives the ringtone service's result broadcasts; it reads the action and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev180329.app893586.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns playback service broadcasts into control updates. Everything is ignored unless the
     * service currently holds this screen's playlist, so playback started elsewhere never changes
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                intent.getIntExtra(PLAYER_TYPE, 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for any
                // other string and for null.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // A new track is loading: show its title, switch to the pause button, stop any
                    // blink and reset the position to 0:00.
                    case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // The seek bar is looked up again because onStop sets it to null and a
                    // broadcast can arrive before updatePlayerUi runs.
                    case Stopped:
                    {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Blanks the title unless it already shows the no-track text, so a stopped
                        // player does not keep showing the last track's name.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        // A full refresh reads the new duration and restarts the one-second
                        // progress poll.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    // Shows the play button and starts the blinking time label that marks the
                    // pause.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the list, so rows drawn from the playlist show the
                // new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String nowPlaying = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
                String title;
                if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                    title = nowPlaying;

                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            ((statusText != null) && !statusText.equals(getString(R.string.no_track)))) {
                        title = "";
                    }

                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles results from the playlist manager: a loaded or expanded playlist replaces
     * currentPlaylist, a missing cache triggers an expansion from resources, and an expansion
     * error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Worked out before currentPlaylist is replaced. It is true when the service
                // exists and either has no playlist or holds one matching the old currentPlaylist,
                // for example the same playlist reloaded from cache. It is false while the service
                // plays some other playlist.
                boolean attachToService = !((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)));

                // The saved user modes override whatever modes were stored with the loaded
                // playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1602258284_5f27240963_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Carries the service's current track over to the new instance before the
                    // service takes it, then redraws the list and the mode icons.
                    syncServicePlaylist(currentPlaylist);

                    refreshList();
                    updateModeIndicators();

                    // Hands the freshly loaded playlist back to the manager to be written to the
                    // cache file.
                    savePlaylist();

                    if (attachToService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.resumePosition = 0;
                    }

                    updatePlayerUi();

                    // A paused service on this playlist gets its blinking time label back after
                    // the reload.
                    if ((audioService != null) && isPlaylistActive() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean attachToService = !((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audioplayer_1602258284_5f27240963_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    currentPlaylist = expandedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshList();
                    updateModeIndicators();

                    if (attachToService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.resumePosition = 0;
                    }
                }

                hideRefreshProgress();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the current track
     * when the service is already playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Callers assign currentPlaylist from the same playlist first, so the isEqualTo check
        // compares the service's playlist with the one passed in. When they are equal, only the
        // player state is copied over before the service takes the new instance.
        if ((audioService != null) && (playlist != null)) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                if (!activePlaylist.isEqualTo(currentPlaylist)) {
                    if (!activePlaylist.isSamePlaylist(playlist)) {
                        // The service is playing a different playlist; return before setPlaylist
                        // so that playback is left untouched.
                        return;
                    }
                    int currentIndex = activePlaylist.getCurrentIndex();
                    // The service's index is kept only if it still points at the item actually
                    // playing. For example, if the index is 3 but the playing item is elsewhere,
                    // the item is searched for in the new list, first by item and then by uri; if
                    // nothing is playing, the index becomes -1.
                    if ((currentIndex == -1)
                            || !AudioItem.areSame(activePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            currentIndex = playlist.indexOf(activeItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(activeItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index that is not found (-1) leaves the new playlist's own current index
                    // unchanged.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                playlist.playerState = audioService.getState();
            }

            // Runs even when the service had no playlist, so a bound service always ends up
            // holding the passed playlist, with playback reset to the start of the track.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Reads the modes through getShuffleMode and getRepeatMode, so saved preferences win over
     * playlist or service values.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Looks up the seek bar on every call because onStop sets it to null; without one, nothing is
     * updated. When this playlist is active, the controls show duration, position and title;
     * otherwise everything goes back to its idle state.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if ((audioService != null) && isPlaylistActive()) {
            seekBar.setEnabled(true);
            // With no track loaded the seek bar stays enabled at 0 and the time labels keep their
            // current text.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // Example: if the title shows an error message from the service, it is left alone;
                // only a missing or no-track title is replaced.
                if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    // Only replace the title when none is shown yet.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String curPos;
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    curPos = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    curPos = "0:00";
                }
                setCurrentTime(curPos);

                String totalDur;
                int totalDuration = audioService.getDuration();
                // A duration of -1 means unknown and shows as 0:00.
                totalDur = totalDuration != -1 ?
                        TimeFormatter.format(totalDuration) :
                        "0:00";
                setTotalTime(totalDur);

                // Starts the once-a-second poll that keeps the bar moving while the track plays.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is replaced on every refresh; the fromTouch check keeps the setProgress
            // calls made by this code from seeking the player.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    if (fromTouch && (audioService != null)) {
                        if (isPlaylistActive()) {
                            // Only allow seeking while this activity's playlist is the active one.
                            audioService.seekTo(progress);
                        }
                        // The label follows the user's drag even when another playlist is active
                        // and no seek is sent.
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Looks up the view on first use and skips the update quietly if the layout has no such view.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState keeps the text
     * shown most recently.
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch color of -1 means no color was found; the controls then keep their background, and
     * the text color is passed on to applyThemeColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;

            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    /**
     * The accent comes from the given color, or with -1 from the toolbar theme's primary color; if
     * the theme attribute is missing, the previous accent stays, initially 0xDFFFFFFF. Inactive
     * icons use the theme's secondary color, or the accent when there is no toolbar theme.
     */
    private void applyThemeColors(int themeAccentColor) {
        int toolbarTheme;
        if (themeAccentColor == -1) {
            // No accent color given, so take it from the toolbar theme if there is one.
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = themeAccentColor;
        }

        // Shuffle and repeat icons use inactiveColor; the play controls and time labels use
        // accentColor.
        inactiveColor = accentColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView  != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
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
        if (textView  != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The empty body does not call super, so any user-leave handling in the superclass does not
     * run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets up the controls and the list, restores the dialog and toolbar state, then either starts
     * a playlist load through the manager or builds the playlist at once from resources, and
     * finally applies the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1602258284_5f27240963_activity_title);

        // The stub and the inflated controls share the id music_controls, so later lookups find
        // the inflated layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id of its own root instead of
            // taking the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // them on every state change; the other buttons only need a click listener.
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

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
        	previousButton.setOnClickListener(this);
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

        // The list has a fixed size and a vertical linear layout; refreshList attaches the adapter
        // later, once a playlist exists.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppNameId(this);
        }

        boolean trackInfoPending;
        // The track info is pending if the dialog was showing or a lookup was still running when
        // the state was saved.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Puts the saved title back before the service connects, so the screen does not flash
            // the no-track text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(IS_PLAYLIST_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Row to start automatically once the service is bound and the playlist is loaded; -1
            // when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is not already busy: an expandable playlist is loaded from the cache
        // file, accepting a copy up to one day old (86,400,000 ms), or with 0 while track info is
        // pending. Otherwise the playlist is built at once from the resource arrays.
        if (!Audioplayer_1602258284_5f27240963_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audioplayer_1602258284_5f27240963_track_types,
                    R.array.Audioplayer_1602258284_5f27240963_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? TimeUnit.DAYS.toMillis(1) : 0L);
            } else {
                // Builds the playlist directly from the file, title, description and type arrays
                // under a fixed key, with the saved modes, so no manager round trip is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audioplayer_1602258284_5f27240963/playlist_25";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audioplayer_1602258284_5f27240963_track_files,
                        R.array.Audioplayer_1602258284_5f27240963_track_titles,
                        R.array.Audioplayer_1602258284_5f27240963_track_descriptions,
                        R.array.Audioplayer_1602258284_5f27240963_track_types);
                resourceExpander.source = PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                currentPlaylist = resourceExpander.build();
                refreshList();
            }
        } else {
            // A load is already running; the flags are worked out again only on a fresh start,
            // since a restored state already contains them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audioplayer_1602258284_5f27240963_track_types,
                        R.array.Audioplayer_1602258284_5f27240963_track_files);
            }

            // If the manager is expanding, the spinner is started, or deferred until the menu
            // exists.
            if (Audioplayer_1602258284_5f27240963_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // Applies colors derived from the theme right away; onToolbarSwatchReady applies them
        // again once a swatch color exists.
        applyThemeColors(-1);
    }

    /**
     * True only while the service is bound, this screen has a playlist, and the service holds a
     * matching playlist; most control updates and the seek, previous and next actions depend on
     * it.
     */
    private boolean isPlaylistActive() {
        boolean result = false;
        if ((audioService != null) &&
                (currentPlaylist != null) &&
                (currentPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
            result = true;
        }
        return result;
    }

    /**
     * First part of the method to set ringtones or notification sounds.
     * Verifies that the storage permission is there, and calls setRingtone
     * when it's all good.
     */
    private void setRingtoneForItem(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(
                Audioplayer_1602258284_5f27240963.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Audioplayer_1602258284_5f27240963.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Uses pendingRequestCode, which still holds requestCode, so
                                    // onRequestPermissionsResult can tell which sound type was
                                    // requested.
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1602258284_5f27240963.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audioplayer_1602258284_5f27240963.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type; an unknown code does nothing.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE: {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_SET_NOTIFICATION_SOUND: {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_SET_ALARM_SOUND: {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks in order for mounted external storage, a playlist, a valid row, a non-live item and,
     * for a ringtone only, a phone radio. Each failure shows a long toast; success hands the item,
     * its folder and the type to SetRingtoneService.
     */
    private void setRingtone(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } else if (currentPlaylist != null) {
            AudioItem selectedItem =
                    currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Notification and alarm sounds are allowed on devices without a phone radio;
                    // only the ringtone needs one.
                    if (hasPhone() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                        intent.putExtra(RINGTONE_TYPE, type);
                        startService(intent);
                    } else {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the mode on both this screen's playlist and the service's playlist. The service's list
     * is shuffled again only if its order no longer matches ours, so when both refer to the same
     * object it is shuffled once. The mode is then saved and a toast shown if a message was given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (currentPlaylist != null ? !activePlaylist.hasSameOrder(currentPlaylist) : true)) {
                activePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so getSavedShuffleMode sees the new value at once.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The service is told through its setter, while this screen's playlist field is set directly;
     * the mode is then stored in prefs, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
        	audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
        	currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The position must be an adapter row; the item is looked up through the adapter. The service
     * gets this playlist, and a play intent with TRACK_INDEX starts it. Clearing titleView makes
     * the next title update find the view again.
     */
    private void playTrack(int position) {
    	if (currentPlaylist != null) {
    		currentPlaylist.setCurrentIndex(position);
    	}

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if ((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(currentPlaylist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(TRACK_INDEX, position);
            startService(intent);

            titleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * The first call creates the adapter with this activity as all three listeners; later calls
     * only swap the playlist. After restoring the scroll position, a pending auto-play starts only
     * when the service is stopped, or paused on another playlist, so current playback is never
     * interrupted.
     */
    void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                            this,
                            this,
                            this,
                            currentPlaylist,
                            R.layout.audio_list_row_audioplayer_1602258284_5f27240963));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListPosition();

        if (currentPlaylist == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean isCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                playTrack(autoPlayTrack);
            }
            // Cleared even when playback was not started, so the launch extra never fires again.
            autoPlayTrack = -1;
        } else if (pendingAutoPlay) {
            boolean isCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                playTrack(0);
            }
        } else {
            return;
        }

        pendingAutoPlay = false;
    }

    /**
     * Binds the player and cache services, registers the three receivers if onStop removed them,
     * and refreshes the controls from whatever state is already known.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind while the first is still waiting for
        // onServiceConnected.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev180329.app893586.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; cacheConnection then sets its cache files.
        if (!cacheServiceBound) {
            // Takes bindService's return value as the bound flag, so onStop unbinds even if
            // onServiceConnected has not run yet.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            intentFilter.addAction(BROADCAST_PLAYLIST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlayerUi();
    }

    /**
     * False for a null address or one equal to the last failing page; true for any other address,
     * for example every address while lastBadHtml is still null.
     */
    private boolean differsFromLastBadHtml(String address) {
        return address != null && !address.equals(lastBadHtml);
    }

    /**
     * Clears the in-flight markers at once, then on the main thread removes the progress dialog,
     * fills the dialog fields from the item and stream info, and shows the track info dialog. Only
     * the very StreamInfo.empty() instance counts as empty, because it is compared with !=.
     */
    void showTrackInfo(final AudioItem entry, final StreamInfo streamInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
                        // The stream title goes on separate lines below the item title.
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Morning Show" and song "Song A" give "Morning
                        // Show", a blank line, then "Song A"; an empty song title leaves just the
                        // item title.
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
                                entry.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() :
                                entry.title;

                        StringBuilder shoutcastBuilder = new StringBuilder();
                        // A non-zero status reads as online, followed by lines for current and
                        // unique listeners, peak, maximum and bitrate.
                        shoutcastBuilder.append(getString(
                                streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));

                        shoutcastBuilder.append(lineSeparator).append(
                                getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners, streamInfo.uniqueListeners));

                        shoutcastBuilder.append(lineSeparator).append(
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners));

                        shoutcastBuilder.append(lineSeparator).append(
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners));

                        shoutcastBuilder.append(lineSeparator).append(
                                getString(R.string.metadata_bitrate, streamInfo.bitrate));

                        trackInfoTitle = trackInfoTitle;
                        trackInfoShoutcast = shoutcastBuilder.toString();
                    } else {
                        // Without stream info the shoutcast text is empty, so onPrepareDialog
                        // hides that section.
                        trackInfoTitle = entry.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no artist, album or year here; the empty strings hide those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = entry.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastBadHtml(entry.uri);
                }
            });
        }
    }

    /** Checks whether the cached copy of the given file is present on disk. */
    private boolean cachedFileExists(String filename) {
        // The field is read once into a local because onStop can set it to null while
        // CacheSyncTask calls this from its background thread; null or empty names give false.
        AudioCacheService service = cacheService;
        return (service != null) && (filename != null) && (filename.length() > 0)
                && new File(service.getItemPath(filename)).exists();
    }

    /**
     * Saves, cancels the cache sync, unbinds both services and unregisters the receivers, then
     * drops the cached views and stops the spinner and the blink.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is still loading, so a half-loaded playlist never overwrites
        // the cache file.
        if (playlistExpandable && !Audioplayer_1602258284_5f27240963_PlaylistManager.isLoading(this)) {
            savePlaylist();
        }

        // Cancelled before the cache service is unbound, because the task reads that service.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are dropped and found again later, since updatePlayerUi and the setters look
        // them up lazily.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
        // Stops the paused-time blink; onServiceConnected starts it again if still paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // The blink may have left the label invisible, so it is made visible again.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up, because both the timer stop and the
     * visibility reset are inside that check.
     */
    void stopBlink() {
    	if (blinkTimer == null) {
    		return;
    	}

        if (currentTimeView != null) {
           blinkTimer.stop();
           currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Asks the manager to load the cache file if it is no older than maxAge milliseconds; the
     * answer arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev180329.app893586.Audioplayer_1602258284_5f27240963.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1602258284_5f27240963_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, CACHED_PLAYLIST);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Stores an empty playlist with this screen's key, modes and owner class in the manager, then
     * asks it to fill it from the four resource arrays and save the result. The spinner stays on
     * until EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent(
                "com.mivorio.dev180329.app893586.Audioplayer_1602258284_5f27240963.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1602258284_5f27240963_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audioplayer_1602258284_5f27240963/playlist_25";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The manager reads its static current playlist, so this must be set before startService.
        Audioplayer_1602258284_5f27240963_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylistIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1602258284_5f27240963_track_files);
        expandPlaylistIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1602258284_5f27240963_track_titles);
        expandPlaylistIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1602258284_5f27240963_track_descriptions);
        expandPlaylistIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1602258284_5f27240963_track_types);
        expandPlaylistIntent.putExtra(EXTRA_FILENAME, CACHED_PLAYLIST);
        expandPlaylistIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);

        showRefreshProgress();
    }

    /**
     * Hands currentPlaylist to the manager through the same static slot, again before starting the
     * service, and asks for it to be written to the cache file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev180329.app893586.Audioplayer_1602258284_5f27240963.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1602258284_5f27240963_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, CACHED_PLAYLIST);
        Audioplayer_1602258284_5f27240963_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Assumes a phone when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhone() {
        boolean result = true;
        final Object phoneService = getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneService instanceof TelephonyManager) {
            TelephonyManager telephonyManager = (TelephonyManager)phoneService;
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Lowercases "Audio", giving "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shared prefs file for the shuffle and repeat modes; the list position uses the activity's
     * own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A missing key yields SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
     * valueOf throw. Null is returned only if getPrefs gives null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(mode);
        }
        return result;
    }

    /**
     * A missing key yields OFF; null is returned only if getPrefs gives null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(mode);
        }
        return result;
    }

    /**
     * The saved preference wins; otherwise it falls back to the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = getSavedShuffleMode();
        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same fallback order as getShuffleMode, ending in OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = getSavedRepeatMode();
        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * With nothing saved the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * RecyclerView.NO_POSITION (-1) comes back when no row is fully visible, for example a row
     * taller than the screen, and is stored as 0. The playlist's player state and current index
     * are saved alongside it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (currentPlaylist != null) {
                        editor.putString(PLAYER_STATE, currentPlaylist.playerState.name());
                        editor.putInt(CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Refreshes the ad, then acts on the manager's last status: EXPANDED runs another expansion
     * and returns, and SAVED reloads the cache file with a one-day max age. Non-expandable
     * playlists skip all of this.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audioplayer_1602258284_5f27240963_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position on every pause, so both refreshList and a restart can restore
        // it.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Cancels any metadata task still running and drops the service reference before the base
     * class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Loads the content ad again into the same layout once the base class reports a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, adds the uri for
     * remote items, and falls back to the uri when there is no title. Example: title "Song", album
     * "Live", artist "Band" gives "Song (Live, Band)". The text is always wrapped in the
     * listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String result = "";

        if (item != null) {
            String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                result = itemTitle;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    result += " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }

                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                final String itemFilename = item.uri;
                if ((itemFilename != null) && (itemFilename.length() > 0)) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return result;
    }

    /**
     * SEQUENTIAL resets the shuffle icon and uses the inactive color; SHUFFLE keeps the icon and
     * uses the accent color. An unknown mode gets the inactive look and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int indicatorColor;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    indicatorColor = accentColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * accent color, and ALL_TRACKS the plain icon in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int indicatorColor;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorColor = accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorColor = accentColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause is shown only when playing is true and this
     * screen's playlist is active; for example, while the service plays another screen's playlist,
     * play stays visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean isActive = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton  != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * If the refresh item does not exist yet, the flag stays set and onCreateOptionsMenu starts
     * the progress once the menu is built.
     */
    private void showRefreshProgress() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Also clears the deferred flag, so a later menu creation does not start a spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Both buttons share one listener and are told apart by which; back or a tap outside goes to
     * cancelListener instead.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * Before API 23 (Marshmallow), writing system settings needs no runtime grant, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog refreshes them on each
     * show, and removeDialog forces a fresh one next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's inner views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both ways of closing clear the flag, so onSaveInstanceState does
                                // not bring the dialog back after rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case TRACK_INFO_PROGRESS_DIALOG: {
                // Cancelling the progress dialog also cancels the running lookup and removes the
                // dialog, so the next request starts fresh.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For the track info dialog, fills each section from the stored fields and hides empty ones.
     * For the progress dialog, starts the lookup for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            // An empty or missing title is shown as the track_has_no_title string.
                            final String title =
                                    trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                            trackInfoTitle :
                                            getString(R.string.track_has_no_title);
                            titleView.setText(title);
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each section's heading, divider line and text are shown or hidden
                        // together; album, year, shoutcast and description below follow the same
                        // pattern.
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }

                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }

                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }

                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }

                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }

                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }

                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }

                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }

                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }


                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }

                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }

                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }

                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }

                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }

                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after layout, when the text has
                                // its height; trackInfoScrollY holds the offset saved across
                                // rotation, or 0 for a new dialog.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            scrollView.scrollTo(0, trackInfoScrollY);
                                                        }
                                                    }
                                    );
                                }
                            }

                        } else {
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
                break;
            }
            case TRACK_INFO_PROGRESS_DIALOG: {
                // Picks one of three lookups: live streams download stream info unless their
                // address failed before, assets are read from the app's assets, and other items go
                // through FileInfoTask. With no item, the dialog is simply removed.
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBadHtml(item.uri)) {
                            gettingTrackInfo = item;
                            StreamInfoTask.DownloadListener2 listener = new StreamInfoTask.DownloadListener2() {
                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    // A null result records the address as failing, so the next
                                    // request for it skips the download and shows only the item's
                                    // own fields.
                                    if (streamInfo == null) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, streamInfo);
                                }

                                // A status page that could not be read (-1) or understood (-3)
                                // records the failing path the same way.
                                @Override
                                public void onError(String html, int code) {
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            // The address failed before, so the dialog opens at once with the
                            // empty StreamInfo and only the item's title and description.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                        break;
                    }

                    gettingTrackInfo = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            // A non-empty title from the metadata wins over the item title; with
                            // no metadata, album, artist and year are blank and their sections
                            // stay hidden.
                            trackInfoTitle = (info != null) && (info.title.length() > 0) ? info.title : item.title;
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filename = item.uri;
                            // Example: folder "music" and file "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String folderPath = currentPlaylist.folder;
                            String assetPath = (folderPath != null) && !"".equals(folderPath) ?
                                    folderPath + "/" + filename :
                                    filename;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     showTrackInfo(item, null);
                                                     removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                                 }
                                             }
                                );
                            }
                        }
                        break;
                    }

                    FileInfoTask fileInfoTask = new FileInfoTask(listener);
                    trackInfoTask = fileInfoTask;
                    fileInfoTask.execute(new String[]{item.uri});
                } else {
                    // Removal is posted because the dialog is still being prepared for showing at
                    // this point.
                    if (handler != null) {
                        handler.post(new Runnable() {
                                         @Override
                                         public void run() {
                                             removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                         }
                                     }
                        );
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The share item is shown as an always-visible action with its icon, or removed. The refresh
     * item is kept only for expandable playlists, and a deferred spinner starts as soon as that
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(
                menuInflater,
                menu,
                false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes; any repeat mode
     * other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                boolean isOff = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                int itemId = isOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: { itemId = R.id.repeat_mode_single; break; }
                    case ALL_TRACKS: { itemId = R.id.repeat_mode_all; break; }
                    default: break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            // Saves the scroll position before expanding, so refreshList can return to the same
            // rows when the new playlist arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

            	result = true;
                break;
            }
            // Share text comes first from the service's current track, with the uri added for
            // remote items; then from this playlist's current item; and as a last resort from the
            // app name.
            case R.id.share: {
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                String nowPlaying = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared as a title; the remote uri below may
                    // still be added on its own.
                    if ((title != null) && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem curItem = audioService.getCurrentItem();
                    if (curItem != null) {
                        if (curItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += curItem.uri;
                        }
                    }
                } else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
                	nowPlaying = formatNowPlaying(currentPlaylist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);

            	result = true;
                break;
            }
            // The stop request goes through the service's own stop action, so every screen sees
            // the resulting Stopped broadcast.
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            	result = true;
            	break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            	break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            	break;
            }
            // Repeat changes from the menu need a playlist, while the repeat indicator button
            // changes the mode without one.
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                	result = true;
                }
            	break;
            }
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                	result = true;
                }
            	break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                	result = true;
                }
            	break;
            }
            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1602258284_5f27240963_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Gives the service this screen's playlist and starts it at the playlist's current index,
        // or at 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(TRACK_INDEX, currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra(PLAYER_TYPE, 0);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // With this playlist active, the service moves the track; otherwise only this list's
            // current index moves and the rows are redrawn, without starting playback.
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (getRepeatMode()) {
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
     * Matches cache entries to the playlist in the background. Pinned entries lose the pin when
     * caching is off or the file is gone, and downloaded ones are pinned or reset to NONE. Queued
     * downloads start when auto-download is on, and the playing item is marked as playing,
     * streaming or paused while others are marked stopped. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audioplayer_1602258284_5f27240963 activity;

        @Override
        protected final Object doInBackground(Object[] paramArrayOfParams) {
            Playlist playlist = activity.currentPlaylist;
            // Read once, since onStop clears the activity's field while this runs.
            AudioCacheService cache = activity.cacheService;
            boolean changed = false;

            if ((playlist != null) && (cache != null)) {
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistIsActive = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist active, AudioItem.empty() serves as the active item,
                    // so no row here counts as playing.
                    AudioItem activeItem = playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem currentItem = activity.currentPlaylist.getItem(i);
                        if (currentItem != null) {
                            String itemAddress = currentItem.uri;
                            boolean currentItemIsPlaying = currentItem.isSameAs(activeItem);

                            if (cache.containsItem(itemAddress)) {
                                CacheItem cacheItem = cache.getCacheItem(itemAddress);
                                // Example: caching enabled and the file present keeps the pin;
                                // caching off or the file missing clears it.
                                if (cacheItem.pinned) {
                                    if (!(keepCache && activity.cachedFileExists(cacheItem.fileName))) {
                                        cache.setItemFlag(itemAddress, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        cache.setItemFlag(itemAddress, true);
                                    } else {
                                        cache.setItemStatus(itemAddress, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state comes from the entry fetched before the updates above,
                                // so an entry just reset to NONE is still judged by its earlier
                                // state.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadQueued && (state == CacheItem.CacheState.QUEUED)) {
                                    if (currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                                        cache.downloadFile(currentItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!playlistIsActive || !currentItemIsPlaying)) {
                                    cache.setItemStatus(itemAddress, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The playing item gets STREAMING or PLAYING depending on how the
                            // service plays it, or PAUSED; a stopped service leaves the entry
                            // unchanged.
                            if (playlistIsActive && currentItemIsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache.setItemStatus(itemAddress, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setItemStatus(itemAddress, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    cache.setItemStatus(itemAddress, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the pin and downloaded-state reconciliation
                    // runs; no playback states are touched.
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem currentItem = activity.currentPlaylist.getItem(i);
                        if (currentItem != null) {
                            String itemAddress = currentItem.uri;
                            if (cache.containsItem(itemAddress)) {
                                CacheItem cacheItem = cache.getCacheItem(itemAddress);
                                if (cacheItem.pinned) {
                                    // continue skips the changed flag, so entries that are already
                                    // correct do not trigger a redraw.
                                    if (keepCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cache.setItemFlag(itemAddress, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        cache.setItemFlag(itemAddress, true);
                                    } else {
                                        cache.setItemStatus(itemAddress, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns an autoboxed boolean; a cancelled task or a missing list
            // never redraws.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id carries the row position set in onCreateContextMenu; -1 goes to the superclass,
     * and so does any unknown group.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int menuGroupId = item.getGroupId();
        switch (menuGroupId) {
            // Recording the item and showing the progress dialog is enough, since preparing that
            // dialog starts the lookup.
            case MENU_GROUP_TRACK_INFO: {
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(position);
                    if (selectedItem != null) {
                        gettingTrackInfo = selectedItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            }
            // On API 23 and later, the write-settings grant is asked for first through the system
            // screen; storage permission is checked afterwards in setRingtoneForItem.
            case MENU_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneForItem(REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION_SOUND: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneForItem(REQUEST_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            }
            case MENU_GROUP_ALARM_SOUND: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneForItem(REQUEST_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                    }
                }
                break;
            }
            case MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem item1 = currentPlaylist.getItem(position);
                        if (item1 != null) {
                            String nowPlaying = formatNowPlaying(item1);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Builds a PendingIntent that plays this row in AudioService, with the playlist id,
            // the manager prefix, the title and a nested PendingIntent that reloads the cache
            // file. It is attached to a download of the item, as the autoplay action, through the
            // bound cache service or a DOWNLOAD intent. Each PendingIntent gets its own request
            // code.
            case MENU_GROUP_CACHE_TO_PLAY: {
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(position);
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();

                        Intent autoPlayIntent = new Intent(
                                "com.mivorio.dev180329.app893586.audio.action.PLAY",
                                null,
                                Audioplayer_1602258284_5f27240963.this,
                                AudioService.class);
                        autoPlayIntent.putExtra(TRACK_INDEX, position);
                        autoPlayIntent.putExtra(PLAYER_TYPE, 0);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra(PLAYLIST_ID, currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1602258284_5f27240963_PlaylistManager.getPrefix());
                        String channelTitle = selectedItem.title;
                        if ((channelTitle != null) && !channelTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", channelTitle);
                        }

                        Intent loadIntent = Audioplayer_1602258284_5f27240963_PlaylistManager.createLoadIntent(this, CACHED_PLAYLIST);
                        autoPlayIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (pendingIntent != null) {
                            // Calls the bound service directly; when it is not bound, the same
                            // request goes out as a DOWNLOAD intent carrying the autoplay extras.
                            if (cacheService != null) {
                                // Service already created.
                                cacheService.download(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Only downloadable, non-live items are queued; the bound service is called directly,
            // otherwise a DOWNLOAD intent with autoplay off starts it.
            case MENU_GROUP_CACHE: {
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(position);
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(selectedItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; when unbound, nothing happens.
            case MENU_GROUP_CANCEL_CACHE: {
                if (currentPlaylist != null) {
                    if (cacheService != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_PLAY_TRACK_ON_SELECT:
            case MENU_GROUP_FORCE_PLAY_TRACK_ON_SELECT: {
            	playTrack(position);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

            	break;
            }
            // Pause and stop apply only when the row is the current track of the playlist the
            // service is playing.
            case MENU_GROUP_PAUSE_ON_SELECT: {
                if ((audioService != null) && (currentPlaylist != null)
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audioplayer_1602258284_5f27240963.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case MENU_GROUP_STOP_ON_SELECT: {
                if ((audioService != null) && (currentPlaylist != null)
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audioplayer_1602258284_5f27240963.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // For the playing row, seeks to 0 and resets its stored progress; for any other row,
            // only resets the stored progress, and only with a bound cache service. The list is
            // redrawn whenever something was reset.
            case MENU_GROUP_RESTART_ON_SELECT: {
                boolean started = false;
                if ((audioService != null) && (currentPlaylist != null)) {
                    boolean isCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrent && currentPlaylist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress2(currentPlaylist.getUri(position), 0);
                        }
                        started = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(currentPlaylist.getUri(position), 0);
                        started = true;
                    }

                    if (started) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // unbound.
            case MENU_GROUP_CLEAR_CACHE: {
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(selectedItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev180329.app893586.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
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

    /**
     * Asks the user to allow this app to modify system settings, then continues
     * in onActivityResult.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Adds track info plus the ringtone (only with a phone radio), notification, alarm and share
     * entries, each with the row position as its item id. Rows outside the playlist get no menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist == null) {
            return;
        }

        if (!currentPlaylist.isValidIndex(position)) {
            return;
        }

        AudioItem currentItem = currentPlaylist.getItem(position);
        if (currentItem != null) {
            menu.setHeaderTitle(currentItem.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhone()) {
            menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled) {
            menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * A grant sets the sound for the stored row. An empty result array, as when the request is
     * interrupted, counts as a denial. The pending values are cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * After the settings screen closes, a granted permission replays the recorded request through
     * setRingtoneForItem, which then checks the storage permission; a refusal drops it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Retry the pending request now that the permission is granted.
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    setRingtoneForItem(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is reset in the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and lookup state for onCreate; the scroll offset is read from the dialog's
     * view only while it is showing, otherwise nothing is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(IS_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }
}
