/*
 * Runs a screen that lists a fixed set of audio tracks and plays, pauses, skips and seeks them
 * through a bound AudioService, with per-track actions such as setting a ringtone, sharing,
 * showing track info and caching through AudioCacheService. The playlist is built straight from
 * resource arrays, or, when those arrays mark it expandable, comes from
 * Audio467457_PlaylistManager, which loads, expands and saves it as JSON and answers through local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers the
 * receivers, and onStop saves the playlist, cancels the cache task, unbinds and unregisters, so
 * the service calls here expect to run between those two callbacks. The playlist field is shared
 * with the service: when both hold the same playlist, one instance is adopted or handed over so
 * current index, modes and state stay in step. Shuffle and repeat modes are kept in a private
 * preferences file and read back whenever the screen needs them.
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

import com.mivorio.dev180329.app893586.Playlist.RepeatMode;
import com.mivorio.dev180329.app893586.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio467457 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate; the
     * track info fields, the pending info item and the refresh flags all survive recreation
     * through them.
     */
    private static final String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String INSTANCE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String INSTANCE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    /**
     * Intent extra naming a track to start once the service and playlist are ready; a missing
     * extra reads as -1, which means no autoplay.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String INSTANCE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String INSTANCE_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String INSTANCE_STATUS_TEXT = "StatusText";
    /**
     * Managed dialog ids: DIALOG_PROGRESS is shown while track metadata is fetched from
     * onPrepareDialog, and the fetch callbacks replace it with DIALOG_TRACK_INFO once the info
     * fields are filled.
     */
    private static final int DIALOG_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), passed as the maximum age of the
     * saved playlist file when it is loaded.
     */
    private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000L;

    /**
     * These request codes also select the sound type: requestRingtonePermission and
     * onRequestPermissionsResult map 1, 2 and 3 to ringtone, notification and alarm.
     * WRITE_SETTINGS_REQUEST_CODE tags the system write-settings screen opened with
     * startActivityForResult.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    // Context menu group ids
    private static final int RINGTONE_ID = 1;
    /**
     * Each context menu entry stores one of these ids as its group and the playlist position as
     * its item id, so onContextItemSelected switches on the group and uses the item id as the
     * track index.
     */
    private static final int NOTIFICATION_ID = 2;
    private static final int ALARM_ID = 3;
    private static final int SHARE_ID = 4;
    private static final int TRACK_INFO_ID = 6;
    private static final int PLAY_UNPINNED_ID = 11;
    private static final int CACHE_ID = 12;
    private static final int STOP_CACHING_ID = 13;
    private static final int PLAY_PINNED_ID = 14;
    private static final int PLAY_CACHED_ID = 15;
    private static final int PAUSE_PLAYLIST = 16;
    private static final int STOP_PLAYLIST = 17;
    private static final int BEGINNING_PLAYLIST = 18;
    private static final int DELETE_FILE_ID = 19;

    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Track info dialog contents; onPrepareDialog hides any section whose string is null or empty,
     * and trackInfoScrollY brings the dialog's scroll offset back after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched while the progress dialog is up. It is saved as a
     * parcelable, and a non-null value after recreation makes onCreate load the playlist with a
     * maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared by each result path before the info dialog is shown.
     */
    MetadataTask pendingTask;
    /**
     * Uri of the last live stream whose status lookup gave no data. isNewBadHtml compares against
     * it, so asking again about the same stream shows empty info at once without a new lookup. It
     * is saved across recreation.
     */
    volatile String lastBadHtml;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound turns true in onServiceConnected; serviceBindRequested turns true as soon as
     * bindService is called, so onStart does not bind a second time while the connection is
     * pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Gate the ringtone, notification, alarm and share entries of the context menu, and are
     * checked again in onContextItemSelected before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Chooses in onCreateOptionsMenu whether the share action is pinned to the toolbar as an icon
     * or removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Resource id of the app name, resolved lazily in onCreate; -1 means not yet resolved. The
     * name feeds the fallback share text.
     */
    int appNameId = -1;
    private AudioService audioService;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private Toast toast = null;

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private TrackInfoLoader trackInfoLoader;

    /**
     * -1 in both fields means no ringtone request is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Set together by requestRingtonePermission and requestWriteSettingsPermission, and reset
     * together on every refusal, cancel or completed request; the position is the track the chosen
     * sound is taken from.
     */
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Starting colours until applyThemeColors replaces them from the toolbar theme or a swatch
     * colour; the transport controls and indicators are tinted with them.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;
    /**
     * The list the screen shows. It can be swapped for the service's instance in
     * onServiceConnected or for the manager's result in PlaylistManagerReceiver, so other
     * references to the previous object go stale.
     */
    private Playlist playlist;
    /**
     * Root of the track info dialog, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState; null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * Reconciles cache records with the playlist in the background; started when the cache service
     * connects and cancelled in onStop.
     */
    private Audio467457.PlaybackCacheTask playbackCacheTask;
    /**
     * Track index to start automatically, or -1. It is consumed and reset to -1 by
     * onServiceConnected or refreshAdapter, whichever runs first with both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no explicit track is set, track 0 is started once the service and playlist are
     * ready; onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item; null before the menu is built or when onCreateOptionsMenu removed
     * it.
     */
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction keeps the refresh item in the menu, playlistExpandable marks a playlist
     * that goes through the manager, and progressWhenReady remembers a spinner request made before
     * the menu existed. All three are saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean progressWhenReady;
    /**
     * True while the info dialog is open; cleared by its OK button and by cancel, and saved with
     * the dialog fields so they can be restored.
     */
    boolean showingTrackInfo;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Current phase of the paused-state blink applied to the elapsed-time label.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it from metadata
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Called when bindService from onStart or playTrack completes; reconciles the activity's
     * playlist with the service's and then runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands out the service through serviceReference; get() may yield null,
            // which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null) {
                // If the service is paused on this playlist, the elapsed time starts blinking to
                // show that playback is on hold.
                if (serviceHasThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            // A missing or empty service playlist is replaced with ours. If the service already
            // holds the same playlist, the activity adopts the service's instance so both share
            // one current index and state; a different playlist on the service is left alone.
            // resumePosition 0 and auto-resume off are set in both handled cases.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                // An explicit track from the launch intent takes precedence over pendingAutoPlay,
                // and each is cleared once used so a later reconnect does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Indicators are redrawn here because getShuffleMode and getRepeatMode can fall back
            // to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Sets the cache's working file and merges this screen's own cache file into it before
            // the reconcile task reads any cache records.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio467457_cache.dat");
            // A new task is created on each connection, since an AsyncTask can be executed only
            // once.
            playbackCacheTask = new PlaybackCacheTask();
            playbackCacheTask.activity = Audio467457.this;
            playbackCacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // trackInfoLoader is dropped together with the connection.
            trackInfoLoader = null;
        }
    };
    /**
     * Each run flips the elapsed-time label between visible and invisible, giving the paused
     * blink; stopTitleBlink leaves it visible again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. It reposts itself only while isPlaying is
     * true and seekBar is set, so pausing, stopping or onStop clearing seekBar ends the loop;
     * updateControls starts it again. A position of -1 is drawn as progress -1 with 0:00 shown.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    /**
     * Builds the view, restores saved state, reads the autoplay extra and decides where the
     * playlist comes from; binding to the services is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Becomes true when a metadata request was pending at the last save; like an open info
        // dialog, it makes the playlist load pass a maximum age of 0 instead of one day.
        boolean trackInfoWasShowing = false;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio467457_activity_title);

        // The controls layout is inflated into the stub; NO_ID lets the inflated root keep its own
        // layout id instead of receiving a new one, and the stub is hidden if inflation returns
        // nothing.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Every transport button and both indicators route to onClick, which dispatches on the
        // view id.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets the RecyclerView skip re-measuring itself when the adapter's
        // contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Restores everything onSaveInstanceState wrote; the status text goes straight back into
        // the title so it shows before the service reconnects.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(INSTANCE_LAST_BAD7_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(INSTANCE_GETTING_TRACK_INFO);

            trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            if (pendingItem != null) {
                trackInfoWasShowing = true;
            }

            progressWhenReady = savedInstanceState.getBoolean(INSTANCE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(INSTANCE_IS_EXPANDABLE);
        }

        Intent i = getIntent();
        if (i != null) {
            // A default of -1 means the launch asked for no particular track.
            autoPlayTrack = i.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            i.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // If the manager is idle, the playlist is either requested from it (expandable arrays) or
        // built here from the resource arrays. If it is already loading or expanding, its
        // broadcast will deliver the playlist, so nothing new is started and only an expansion
        // shows the spinner.
        if (!Audio467457_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio467457_track_types, R.array.Audio467457_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: a normal start passes 86,400,000 ms, so a saved copy up to a day old is
                // acceptable; an open or pending info dialog passes 0.
                long maxAgeMillis = 0;
                if (showingTrackInfo || trackInfoWasShowing) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = MILLISECS_PER_DAY;
                }
                startPlaylistLoad(maxAgeMillis);
            } else {
                // Non-expandable arrays are turned into a playlist right away with the stored
                // shuffle and repeat modes and this class as owner, and the adapter is created
                // from it.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.key = "Audio467457/playlist_59";
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio467457_track_files, R.array.Audio467457_track_titles,
                        R.array.Audio467457_track_descriptions, R.array.Audio467457_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();

                refreshAdapter();
            }
        } else {
            // On recreation the saved flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio467457_track_types, R.array.Audio467457_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio467457_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Pairs with onStop: binds the playback and cache services and registers the three local
     * receivers, each guarded so a repeated call adds nothing.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // Binding with BIND_AUTO_CREATE creates the service if needed; audioServiceConnection
            // finishes the setup once it is connected.
            Intent i = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; cacheServiceConnection then sets its cache files.
        if (!cacheServiceBound) {
            // bindService's return value is stored, so a refused bind leaves the flag false and is
            // tried again on the next onStart.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Receivers go through LocalBroadcastManager, so only broadcasts sent within this
            // process reach them; onStop unregisters them and nulls the fields so the next onStart
            // registers fresh ones.
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev180329.app893586.Audio467457.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev180329.app893586.Audio467457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev180329.app893586.Audio467457.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev180329.app893586.Audio467457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev180329.app893586.Audio467457.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Refreshes the controls from whatever service reference is held; the connection callback
        // refreshes them again once bound.
        updateControls();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio467457_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev180329.app893586.R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker whether the parent is reachable under the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of possible parent activities come from a string-array resource.
        return getResources().getStringArray(com.mivorio.dev180329.app893586.R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reloads the content ad into the same layout once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds both services and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio467457_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (playbackCacheTask != null) {
            playbackCacheTask.cancel(true);
            playbackCacheTask = null;
        }
        // Both bind flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing seekBar stops progressUpdater from reposting, and clearing titleView makes
        // setTrackTitle look the view up again.
        titleView = null;
        seekBar = null;

        // The spinner is collapsed and progressWhenReady cleared, so no stale spinner request is
        // replayed when the menu is rebuilt.
        hideRefreshSpinner();
    }

    /**
     * Cancels an unfinished metadata task and stops the blinker before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Return from the system write-settings screen. If the permission is now granted and a sound
     * request is stored, it continues with the storage permission step; otherwise the stored
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingPosition != -1) {
                    requestRingtonePermission(permissionRequestCode, pendingPosition);
                }
            } else {
                permissionRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches on the view id; a null view maps to NO_ID, which matches no branch.
     */
    @Override
    public void onClick(View v) {
        int id;
        if (v != null) {
            id = v.getId();
        } else {
            id = View.NO_ID;
        }
        if (id == R.id.play) {
            // Play hands the activity's playlist to the service and starts it at the playlist's
            // current index, or at 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                i.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIndex);
                i.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                startService(i);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, it is told to skip back; otherwise only the
            // local cursor moves and the list is redrawn to show the new current row.
            if (serviceHasThisPlaylist()) {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (serviceHasThisPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                // Next moves the local cursor with the MANUAL advance reason, as a user skip.
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on
            // and switches to SEQUENTIAL.
            String shuffleMessage;
            ShuffleMode pendingShuffleMode;
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                pendingShuffleMode = ShuffleMode.SHUFFLE;
                shuffleMessage = getString(R.string.audio_shuffle_is_on);
            } else {
                pendingShuffleMode = ShuffleMode.SEQUENTIAL;
                shuffleMessage = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(pendingShuffleMode, shuffleMessage);
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A row tap starts that track; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Every entry's item id is the row position, and
     * entries are added only for a valid index; the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                final AudioItem item = playlist.getItem(position);
                // Without an item the header falls back to a generic title and no track info entry
                // is offered.
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasCellularTelephony()) {
                    menu.add(RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(NOTIFICATION_ID, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(ALARM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(SHARE_ID, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The item id is the playlist position and the group picks the action; -1 goes to the
     * superclass. Any known group returns true even when its guard did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            Intent intent = null;
            switch (groupId) {
                // Setting a sound takes two permissions in turn: the system write-settings
                // permission, granted on a settings screen, then storage access. The request code
                // and position are stored so each step can resume the next.
                case RINGTONE_ID:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(RINGTONE_REQUEST_CODE, itemId);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, itemId);
                        }
                    }
                    break;
                case NOTIFICATION_ID:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(NOTIFICATION_REQUEST_CODE, itemId);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, itemId);
                        }
                    }
                    break;
                case ALARM_ID:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(ALARM_REQUEST_CODE, itemId);
                        } else {
                            requestWriteSettingsPermission(ALARM_REQUEST_CODE, itemId);
                        }
                    }
                    break;
                // Shares the row's now-playing text, or the listening_to phrase with the app name
                // when that text is empty, as plain text through ACTION_SEND. A missing playlist
                // or item shows a toast instead.
                case SHARE_ID:
                    if (shareAllowed) {
                        int toastStringId = 0;
                        boolean handleIntent = true;
                        if (playlist == null) {
                            handleIntent = false;
                            toastStringId = R.string.error_no_playlist;
                        } else {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem == null) {
                                handleIntent = false;
                                toastStringId = R.string.error_could_not_get_selected_item;
                            } else {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                String shareText;
                                if (nowPlayingText.length() != 0) {
                                    shareText = nowPlayingText;
                                } else {
                                    String applicationName = AppInfo.getAppName(this, appNameId);
                                    shareText = getString(R.string.listening_to, applicationName);
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            }
                        }

                        if (handleIntent) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, toastStringId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Only records the item and shows the progress dialog; onPrepareDialog then starts
                // the metadata fetch for pendingItem.
                case TRACK_INFO_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                // For a downloadable, non-live track: builds the play intent the cache service
                // should fire when the download finishes, and embeds in it a second PendingIntent
                // that reloads the saved playlist JSON.
                case PLAY_UNPINNED_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes keep these PendingIntents distinct, because the
                            // system treats PendingIntents that differ only in their extras as the
                            // same one.
                            int requestCode = RequestCodes.next();
                            Playlist localPlaylist = playlist;
                            String audioItemTitle = audioItem.title;
                            Intent playAudioIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY", null, this, AudioService.class);
                            playAudioIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", itemId);
                            playAudioIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                            if (localPlaylist != null) {
                                playAudioIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", localPlaylist.id);
                            }
                            playAudioIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio467457_PlaylistManager.getPrefsName());
                            if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                                playAudioIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", audioItemTitle);
                            }

                            Intent loadPlaylistIntent = Audio467457_PlaylistManager.createLoadIntent(this, "Audio467457_playlist.json");
                            int loadRequestCode = RequestCodes.next();
                            PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, loadRequestCode, loadPlaylistIntent, 0);
                            playAudioIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playAudioIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound the call goes straight to it;
                                // otherwise the same request is sent as a DOWNLOAD intent with
                                // autoplay on, which starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Pinned and cached rows play like a normal tap.
                case PLAY_PINNED_ID:
                case PLAY_CACHED_ID:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track; otherwise the selection does nothing.
                case PAUSE_PLAYLIST:
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                audioService.resumePosition = 0;
                                audioService.setAutoResume(false);

                                Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(audioServiceIntent);
                            }
                        }
                    }
                    break;
                case STOP_PLAYLIST:
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                audioService.resumePosition = 0;
                                audioService.setAutoResume(false);

                                Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(audioServiceIntent);
                            }
                        }
                    }
                    break;
                // Rewinds a track. For the service's current track it seeks to 0 and also resets
                // the stored progress; for any other row it only resets the progress stored in the
                // cache service. The list is redrawn when something changed.
                case BEGINNING_PLAYLIST:
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String toUri = playlist.getUri(itemId);
                                audioCacheService.setProgress2(toUri, 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            String toUri = playlist.getUri(itemId);
                            audioCacheService.setProgress2(toUri, 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Starts a download of a downloadable, non-live track, directly or through a
                // DOWNLOAD intent with autoplay off.
                case CACHE_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent audioServiceIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                audioServiceIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                                audioServiceIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                                startService(audioServiceIntent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case STOP_CACHING_ID:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Deletes the cached file, either through the bound service or with a DELETE
                // intent that starts it.
                case DELETE_FILE_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent audioServiceIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                audioServiceIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                                startService(audioServiceIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items; if a spinner
     * was requested before the menu existed, progressWhenReady replays it now that refreshMenuItem
     * is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the toolbar items; handled stays false for the two shuffle items, so those also pass
     * on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This entry only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            // Prefers the service's now-playing text, with the track uri appended for remote
            // items; without a service track it uses the local current item; an empty result
            // becomes the listening_to phrase with the app name. Example: text "Song" for a remote
            // item gives the listening_to phrase for Song, a space and the uri.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is skipped so it is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    String applicationName = AppInfo.getAppName(this, appNameId);
                    shareText = getString(R.string.listening_to, applicationName);
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                startActivity(intent);

                handled = true;
                break;

            // Saves the list position before expanding, because refreshAdapter restores the
            // position from preferences when the new list arrives.
            case R.id.refresh: {
                saveScrollPosition();

                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time a managed dialog is about to show. For the info dialog it fills each section
     * from the fields; for the progress dialog it starts the metadata fetch whose result closes
     * it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        if (id == DIALOG_TRACK_INFO) {
            // Each of the artist, album, year, shoutcast and description sections hides its
            // heading, divider and text together when its value is null or empty, and shows them
            // with the value otherwise.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView trackTitleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitleTextView != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            trackTitleTextView.setText(getString(R.string.track_has_no_title));
                        } else {
                            trackTitleTextView.setText(trackInfoTitle);
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView section = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (section != null) {
                            section.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (section != null) {
                            section.setText(trackInfoArtist);
                            section.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    section = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (section != null) {
                            section.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (section != null) {
                            section.setText(trackInfoAlbum);
                            section.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    section = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (section != null) {
                            section.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (section != null) {
                            section.setText(trackInfoYear);
                            section.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    section = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (section != null) {
                            section.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (section != null) {
                            section.setText(trackInfoShoutcast);
                            section.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    section = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (section != null) {
                            section.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (section != null) {
                            section.setText(trackInfoDescription);
                            section.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the description's
                            // height is known; trackInfoScrollY brings back the offset saved
                            // before recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Three fetch paths: live streams query their status page, assets and files read tag
            // metadata. Each result path clears pendingTask and pendingItem, then posts a runnable
            // that swaps the progress dialog for the info dialog.
            final AudioItem localItem = pendingItem;
            if (localItem != null) {
                if (localItem.type.isLiveStream()) {
                    // A stream whose last lookup gave nothing is not queried again; empty stream
                    // info is shown straight away.
                    if (isNewBadHtml(localItem.uri)) {
                        pendingItem = localItem;

                        StreamInfoTask.DownloadListener2 callback = new StreamInfoTask.DownloadListener2() {
                            @Override
                            public void onStreamInfo(StreamInfo result) {
                                // Remember the stream whose status page gave nothing.
                                if (result == null || result == StreamInfo.empty()) {
                                    lastBadHtml = localItem.uri;
                                }
                                showTrackInfo(localItem, result);
                            }

                            // A failed status page is followed by an empty result, which is
                            // remembered above.
                            @Override
                            public void onError(String html, int code) {
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{localItem.uri});
                    } else {
                        showTrackInfo(localItem, StreamInfo.empty());
                    }
                } else {
                    pendingItem = localItem;

                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null result yields empty artist, album and year, so the dialog
                            // still opens with the title and description.
                            final String artist = info != null ? info.artist : "";
                            final String album = info != null ? info.album : "";
                            final String year = info != null ? info.year : "";
                            pendingTask = null;
                            pendingItem = null;

                            // Dialog changes are posted to the handler, so they run on the UI
                            // thread whatever thread delivers the result.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        trackInfoTitle = localItem.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = localItem.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened by path under the playlist's folder when one is set:
                    // folder "sounds" and uri "a.mp3" open "sounds/a.mp3". If openFd fails, the
                    // dialog still opens with empty tags and the item's description.
                    if (localItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            String assetPath = localItem.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        trackInfoTitle = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = localItem.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are read by FileInfoTask from their uri string.
                        FileInfoTask task = new FileInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{localItem.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is only
                // closed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK and ALL_TRACKS ticks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem opt = menu.findItem(R.id.shuffle_mode);
        if (opt != null) {
            SubMenu sm = opt.getSubMenu();
            if (sm != null) {
                MenuItem sub = sm.findItem(getShuffleMode() ==
                        ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (sub != null) {
                    sub.setChecked(true);
                }
            }
        }

        opt = menu.findItem(R.id.repeat_mode);
        if (opt != null) {
            SubMenu sm = opt.getSubMenu();
            if (sm != null) {
                int repeatOptionId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatOptionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatOptionId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatOption = sm.findItem(repeatOptionId);
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog; OK and cancel both clear showingTrackInfo so a later save does not record
     * it as open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater
                        .from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and forgets the item;
                // with no task running, the cancel does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Saves the info dialog fields, the pending item and the refresh flags. The scroll offset is
     * read from the dialog and written only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable(INSTANCE_GETTING_TRACK_INFO, pendingItem);
        }

        savedInstanceState.putString(INSTANCE_LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt(INSTANCE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(INSTANCE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        savedInstanceState.putBoolean(INSTANCE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(INSTANCE_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(INSTANCE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Maps the request code to the sound type and, when the first result is granted, applies that
     * sound to pendingPosition. The stored request is cleared afterwards whatever the outcome,
     * including for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Coming back from stopped: for an expandable playlist, a manager status of EXPANDED triggers
     * a new expansion and SAVED reloads the file with a one-day age limit; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio467457_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(MILLISECS_PER_DAY);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list position and current track each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called with the toolbar's swatch. A swatch of -1 leaves the controls background alone; the
     * foreground colour becomes the primary tint, with -1 meaning take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service holds this
     * playlist; broadcasts about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (serviceHasThisPlaylist()) {
                if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState constant name; Enum.valueOf throws
                    // for anything else, including null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing resets the position to 0:00 and shows the pause button while
                        // the new track loads.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Playing: {
                            updateControls();
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                        }
                        break;

                        // Paused swaps to the play button and starts the blinking elapsed time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;

                        // Stopped looks the seek bar up again because onStop may have cleared it,
                        // resets the position, and blanks a real track title while leaving the
                        // no_track placeholder.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopTitleBlink();
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                        default:
                            break;
                    }

                    // Every state change redraws the list so row states follow playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int newPosition = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTime(TimeFormatter.format(newPosition));
                    }
                } else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows the no_track placeholder; while the service is stopped and
                    // a real title is shown, the title is blanked instead of updated.
                    String newTitle = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
                    if (newTitle == null || newTitle.length() == 0) {
                        newTitle = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }
                    setTrackTitle(newTitle);
                } else if ("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves the title
                    // unchanged.
                    String messageText = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                    if (messageText != null) {
                        setTrackTitle(messageText);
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
     * Handles the playlist manager's replies: a loaded or expanded playlist replaces the local
     * one, a failed load falls back to expansion, and an expansion error only hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev180329.app893586.Audio467457.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingAlready = true;

                // && binds tighter than ||, so playingAlready is false only without a service or
                // when the service holds a different, non-null playlist. A bound service with no
                // playlist counts as playing already and receives the new list below.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playingAlready = false;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager returns its result through a static slot; the stored modes then
                // override whatever the loaded file carried.
                Playlist loadedPlaylist = Audio467457_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back at once so the file carries the current
                    // modes.
                    savePlaylist();

                    if (playingAlready) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateControls();
                    if (audioService != null) {
                        if (serviceHasThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev180329.app893586.Audio467457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else if ("com.mivorio.dev180329.app893586.Audio467457.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load, but without a save, because the expand request already
                // asks the manager to save after expanding; the spinner is hidden afterwards.
                boolean playingAlready = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playingAlready = false;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio467457_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingAlready) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.mivorio.dev180329.app893586.Audio467457.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev180329.app893586.Audio467457.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
                    // the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, carrying over its current track and playback state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service holds no playlist, the
        // new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // Callers assign the field before calling, so playlist here is the new list. If
                // the service's list is not equal to it but is the same playlist, the current
                // track is carried over; a different playlist returns without any handover.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old index is kept when it still points at the service's current item;
                    // otherwise that item is searched by identity, then by uri. Example: the
                    // service plays item X but its index now points elsewhere; X found at 5 in the
                    // new list makes 5 current. An index invalid in the new list is not applied.
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentIndex = newPlaylist.indexOf(current);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied so the new list reports the same state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Refreshes seek bar, times, title and buttons from the service. Without a service on this
     * playlist everything resets to the no-track state; otherwise the bar's maximum is the
     * duration, its progress the position, and the progress loop starts while playing.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !serviceHasThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                int time = 0;
                seekBar.setEnabled(true);

                boolean hasTrack = audioService.hasTrack();
                if (hasTrack) {
                    time = audioService.getDuration();
                    seekBar.setMax(time);

                    // The title is only filled when the view has not been looked up yet, no title
                    // is set, or the placeholder is shown, so a title set by a broadcast is not
                    // overwritten.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    time = audioService.getPosition();

                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    time = audioService.getDuration();
                    if (time != -1) {
                        setTotalTime(TimeFormatter.format(time));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop; the loop stops itself when
                        // playback does.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. A user drag seeks the service only when
                // it holds this playlist; the elapsed label follows the thumb whenever a service
                // is set.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (serviceHasThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows one of play and pause: pause only while playing this playlist, so playback of another
     * playlist shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && serviceHasThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The time setters look their view up once and skip silently when the layout lacks it.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is kept even when the view is missing, because other code compares it with the
     * no_track placeholder and it is saved across recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stops the blinker and makes the elapsed time visible, so a stop during the invisible phase
     * does not leave it hidden. Nothing happens until the time view has been looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon, the other modes the plain repeat icon; ONE_TRACK and
     * ALL_TRACKS are tinted with the primary colour and OFF with the accent colour.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL gets the shuffle icon in the accent colour; SHUFFLE keeps the current icon and
     * switches to the primary colour.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the local list, redraws the indicator and stores the
     * mode name under REPEAT_MODE, which getRepeatMode reads first. A null or empty message skips
     * the toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String messageText) {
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

        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * Setting SHUFFLE reshuffles the local list. The service's list takes the same mode and, for
     * SHUFFLE, is reshuffled only when there is no local list or its order differs from the local
     * one. The mode name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String messageText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!audioServicePlaylist.hasSameOrder(playlist)) {
                        audioServicePlaylist.shuffle();
                    }
                } else {
                    audioServicePlaylist.shuffle();
                }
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

        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * Whether the service holds this playlist, judged by isSamePlaylist rather than object
     * identity; false without a service or playlist. The transport buttons and the service
     * receiver depend on it.
     */
    private boolean serviceHasThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Makes pos current locally, then, if the adapter has an item there and a service is set,
     * hands the playlist over and starts it at pos. The local index moves even when nothing is
     * played.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent i = new Intent(audioService.getPlayAction(), null, Audio467457.this, audioService.getClass());
            i.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", pos);
            startService(i);
            // titleView is nulled so the next title update looks the view up again.
            titleView = null;

            // When unbound, binds with the same play intent so the connection callback refreshes
            // the screen; when bound, refreshes now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * True for a non-null uri that differs from the last stream whose lookup gave nothing; a null
     * uri counts as not new, so its info is shown empty.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Fills the info fields for a live stream. With real stream info the title gains the current
     * song after a blank line, so "Radio" and "Tune" give Radio, two line separators, Tune, and
     * the shoutcast section lists online state, listeners, peak, maximum and bitrate, one per
     * line. Otherwise only title and description are set.
     */
    private void fillStreamTrackInfo(AudioItem item, StreamInfo result) {
        String trackShoutcast;
        if (result != null && result != StreamInfo.empty()) {
            String sep = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + sep + sep + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(sep);
            sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(sep);
            sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(sep);
            sb.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(sep);
            sb.append(getString(R.string.metadata_bitrate, result.bitrate));
            trackShoutcast = sb.toString();
        } else {
            trackInfoTitle = item.title;
            trackShoutcast = "";
        }
        trackInfoShoutcast = trackShoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completes a stream lookup: clears the pending request at once, then on the UI thread swaps
     * the progress dialog for the filled info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo trackResult) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillStreamTrackInfo(item, trackResult);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Joins title with artist, album and year in parentheses, adds the uri for remote items, and
     * wraps the result in the listening_to string. Examples: title Song, artist A, year 1999 gives
     * "Song (A, 1999)"; title Song, album B gives "Song (B)". With no title the uri alone is used;
     * a null item gives empty text.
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
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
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
     * Stores the first fully visible row (0 when none is) together with the playlist's player
     * state and current index in the activity's own preferences; restoreScrollPosition reads
     * listIndex back.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
     * it.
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
     * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and for
     * ringtones a phone radio; each failure shows its own toast. When all pass, SetRingtoneService
     * receives the item, the playlist folder and the sound type.
     */
    private void setAsSound(int pos, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }

                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (!hasCellularTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(i);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Second step of setting a sound. Without storage permission it asks for it, with a rationale
     * dialog first when the system advises one, and the answer comes back in
     * onRequestPermissionsResult. With permission it applies the sound at once and clears the
     * stored request.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain first, then ask again if the user agrees.
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Uses the stored code at click time, so the result maps back to
                                // the same sound type.
                                ActivityCompat.requestPermissions(Audio467457.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_REQUEST_CODE:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_REQUEST_CODE:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            permissionRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * First step of setting a sound: after confirmation it opens the system screen for this
     * package's write-settings permission, and onActivityResult continues with
     * requestRingtonePermission. Declining or cancelling clears the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument;
     * cancelListener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Names the sound type for messages; any type other than ringtone, alarm or notification
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId = R.string.ringtone;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    /**
     * The write-settings permission applies only from API 23; earlier releases are treated as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean writeSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettings = Settings.System.canWrite(this);
        }
        return writeSettings;
    }

    /**
     * A device counts as a phone unless its phone type is PHONE_TYPE_NONE; when no
     * TelephonyManager is returned it is also treated as one.
     */
    private boolean hasCellularTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Private file holding REPEAT_MODE and PLAYLIST_MODE, separate from the getPreferences file
     * that holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Creates the adapter on first use with this activity as click and context-menu listener, or
     * swaps the playlist into the existing one, restores the scroll position, then runs any
     * pending autoplay when a service is set.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio467457));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            boolean playingAlready;
            // The explicit track is consumed here even when the service's state means it is not
            // played.
            if (autoPlayTrack >= 0) {
                playingAlready = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay only takes over a service that is stopped, or one paused on a
                // different playlist. A service already playing this playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !playingAlready)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no explicit track, only pendingAutoPlay starts track 0, under the same
                // state rule.
                if (!pendingAutoPlay) {
                    return;
                }
                playingAlready = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingAlready)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Reads the stored mode first. loadRepeatMode defaults a missing key to OFF, so the playlist
     * and service fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            // A stored name must match a RepeatMode constant, or valueOf throws.
            repeatMode = RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored mode, defaulting to SEQUENTIAL when missing, before
     * the playlist and service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            // A stored name must match a ShuffleMode constant, or valueOf throws.
            shuffleMode = ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    /**
     * Scrolls back to the row saved by saveScrollPosition, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillis as the file's maximum
     * age; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467457.PlaylistManager.action.LOAD", null,
                this, Audio467457_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467457_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Seeds the manager's current-playlist slot with a playlist built from this screen's key,
     * source, modes and owner, then asks it to expand the track arrays and save the result; the
     * answer arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467457.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio467457_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.key = "Audio467457/playlist_59";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio467457_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio467457_track_files);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio467457_track_titles);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio467457_track_descriptions);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio467457_track_types);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467457_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    private void savePlaylist() {
        // Saves into the same JSON file that startPlaylistLoad and startPlaylistExpand name.
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467457.PlaylistManager.action.SAVE", null,
                this, Audio467457_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467457_playlist.json");
        // The playlist is handed over through the manager's current-playlist slot before the SAVE intent is
        // sent.
        Audio467457_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise sets progressWhenReady
     * so onCreateOptionsMenu shows it later.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears the deferred request.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Sets primaryColor from the argument or, for -1, from the toolbar theme (unchanged if that
     * attribute resolves to 0), derives accentColor from the theme's secondary colour, then tints
     * the transport buttons and times with the primary colour and the shuffle and repeat
     * indicators with the accent colour.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        accentColor = primaryColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Builds "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Background pass that brings cache records in line with the files on disk and the service's
     * playback, one playlist item at a time, stopping early when cancelled. It reads the
     * activity's fields from the worker thread and reports whether any record changed.
     */
    final class PlaybackCacheTask extends AsyncTask<Object, Object, Boolean> {
        Audio467457 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean changed = false;
            final AudioCacheService cacheService = activity.audioCacheService;
            if (activity.playlist != null && cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean cacheAudio = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean madeChanges = false;
                    // currentItem is the empty item when the service is on another playlist, so no
                    // row compares as current.
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (cacheService.containsItem(key)) {
                                CacheItem cacheItem = cacheService.getCacheItem(key);
                                // A pinned record keeps its pin only while caching is on and its
                                // file exists; with caching disabled, a pinned record whose file
                                // is present still loses its pin. A DOWNLOADED record is pinned
                                // when playable and reset to NONE when not.
                                if (cacheItem.pinned) {
                                    boolean playable = cachingEnabled
                                            && cacheService != null
                                            &&
                                            cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            &&
                                            new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!playable) {
                                        cacheService.setItemFlag(key, false);
                                        madeChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean playable = cachingEnabled
                                            && cacheService != null
                                            &&
                                            cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            &&
                                            new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (playable) {
                                        cacheService.setItemFlag(key, true);
                                    } else {
                                        cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    madeChanges = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Start queued downloads when auto-download is on; mark stale playing items stopped.
                                if (cacheAudio && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !isCurrent)) {
                                    cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    madeChanges = true;
                                }
                            }

                            // The service's current item in this playlist is marked STREAMING or
                            // PLAYING while it plays and PAUSED while paused; other states leave
                            // its record as it is.
                            if (playingCurrentPlaylist) {
                                if (isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                        } else {
                                            cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                        }
                                        madeChanges = true;
                                    } else if (activity.audioService.isPaused()) {
                                        cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                        madeChanges = true;
                                    }
                                }
                            }
                        }
                    }
                    changed = madeChanges;
                } else {
                    boolean madeChanges = false;
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (cacheService.containsItem(key)) {
                                CacheItem cacheItem = cacheService.getCacheItem(key);
                                if (cacheItem.pinned) {
                                    boolean playable = cachingEnabled
                                            && cacheService != null
                                            &&
                                            cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            &&
                                            new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!playable) {
                                        cacheService.setItemFlag(key, false);
                                        madeChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean playable = cachingEnabled
                                            && cacheService != null
                                            &&
                                            cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            &&
                                            new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (playable) {
                                        cacheService.setItemFlag(key, true);
                                    } else {
                                        cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    madeChanges = true;
                                }
                            }
                        }
                    }
                    changed = madeChanges;
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return changed;
        }

        /**
         * Runs on the UI thread: redraws the list when the pass changed a record and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
