/*
 * Drives a music-player screen that lists a playlist in a RecyclerView, with play, pause,
 * previous, next, shuffle and repeat controls, while actual playback runs in a bound AudioService
 * driven by start intents. A playlist is either built directly from resource arrays or, when it is
 * expandable, loaded, expanded and saved by a separate playlist manager service that replies with
 * local broadcasts; PlaylistManagerReceiver then swaps the new list into the playlist field. When
 * the player connection binds, it either adopts the service's copy of the playlist or hands the
 * service this one. AudioServiceReceiver, refreshPlayerUi and progressRunnable keep the seek bar,
 * times, title and paused blink in step with the service. A second bound cache service is
 * reconciled with the playlist by CacheSyncTask, and context menu actions show track info, set
 * system sounds after permission checks, share, or download items.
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

/**
 * Implements the click listener for the header buttons and the adapter's row and context-menu
 * callbacks, so PlaylistAdapter reports row taps (onItemClick) and context-menu creation
 * (onCreateContextMenu) back to this activity, passing the row position as the key into the
 * playlist.
 */
public class Audioplayer_1603899587_44413f7eb9 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Showing
     * BLOCKING_DIALOG is what starts a metadata lookup, and its callbacks later replace it with
     * TRACK_INFO_DIALOG.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int BLOCKING_DIALOG = 3;

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share actions use it to
     * name the app when there is no track text.
     */
    int appInfoId = -1;
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) and row position remembered while a
     * permission prompt or the system settings screen is open. -1 in either means nothing is
     * pending, and every outcome path resets both to -1.
     */
    private int pendingPermRequest = -1;
    private int pendingPosition = -1;

    private AudioService audioService;                // Bound when user is controlling playback
    /**
     * Set by cacheConnection once bound, and set back to null in onStop, so every use below checks
     * for null and falls back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * A new task is created on each cache connection and cancelled in onStop, so at most one sync
     * runs per started period.
     */
    private CacheSyncTask cacheSyncTask;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast so repeated feedback replaces the text of one toast instead of queueing
     * new ones.
     */
    private Toast toast = null;
    /**
     * Toolbar swatch colour from onToolbarSwatchReady, used as the music-controls background.
     */
    private int swatchColor;
    private int primaryColor = 0xDFFFFFFF;            // Control buttons and times
    private int secondaryColor = 0xDFFFFFFF;          // Shuffle and repeat indicators
    private String statusText;                        // Last text shown as the track title

    private boolean serviceBound = false;             // Have successfully bound to service
    private boolean bindRequested = false;            // Have asked for binding to service
    /**
     * onStart sets this from bindService's return value, so it becomes true as soon as the bind is
     * accepted, before onServiceConnected runs; onStop relies on it to decide whether to unbind.
     */
    private boolean cacheBound;                       // Have successfully bound to cache service

    /**
     * True when the track list comes through the playlist manager service rather than straight
     * from resources. It also decides whether onStop saves the playlist and whether onRestart
     * reloads it, and is kept across recreation in saved state.
     */
    private boolean playlistExpandable;
    private boolean ringtoneAllowed = true;          // Can set specific track as ringtone
    private boolean notificationAllowed = true;      // Can set specific track as notification sound
    private boolean alarmAllowed = true;             // Can set specific track as alarm sound
    private boolean shareAllowed = true;             // Can share specific track
    private boolean shareOnToolbar = true;           // Place a share button on the tool bar

    private int lastRotation = -1;

    // Utility
    private final Handler handler = new Handler();

    // Optionally start at a certain track
    private int autoPlayTrack = -1;
    /**
     * Cleared in onCreate, and cleared again by setupList and onServiceConnected once used, so it
     * can only trigger track 0 if set between those points.
     */
    private boolean autoPlayFirst;

    // For saving state during rotations, etc.
    private boolean retained;
    /**
     * Text shown by TRACK_INFO_DIALOG, filled by the lookup callbacks and showTrackInfo and read
     * by onPrepareDialog. All of these are written in onSaveInstanceState and read back in
     * onCreate, so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment track info is shown until OK or cancel; onCreate uses it to choose a
     * zero playlist age, and onPrepareDialog only fills the view while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Whether the options menu keeps its Refresh item; set from playlistExpandable and kept in
     * saved state.
     */
    private boolean needRefresh;
    /**
     * Set when a refresh spinner is asked for before the menu item exists; onCreateOptionsMenu
     * starts the spinner and stopRefreshAnimation clears the flag.
     */
    private boolean startProgressWhenReady;

    // For getting info from a url and displaying in a dialog
    AudioItem pendingItem;
    /**
     * The lookup currently running for pendingItem. The blocking dialog's cancel and onDestroy
     * cancel it, and each completion path sets it back to null.
     */
    MetadataTask metadataTask;
    /**
     * URL whose stream status page last failed. It is volatile because the lookup callbacks write
     * it, and isNewBadHtml compares against it so the same page is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and applied after layout
     * in onPrepareDialog; new info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Inflated by onCreateDialog each time TRACK_INFO_DIALOG is created, and reused by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    // The playlist, whether empty or not
    private Playlist playlist;

    // Refresh action for updating expandable playlists
    private MenuItem refreshItem;

    private TrackInfoLoader trackInfoLoader;

    /**
     * The main list of items
     */
    protected RecyclerView recyclerView;
    /**
     * Kept so saveListPosition and restoreListPosition can read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;

    // Indicators
    private ImageButton playButton;
    /**
     * Play and pause occupy the same place: updatePlayControls shows exactly one of them. Both are
     * looked up lazily wherever they are null.
     */
    private ImageButton pauseButton;

    // Header controls
    private SeekBar seekBar;
    /**
     * Cached views looked up on first use by the setters below; onStop sets seekBar and
     * trackTitleView to null so the next refresh finds them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Toggled by the blink runnable on each tick so the current time alternates between shown and
     * hidden.
     */
    private boolean blinkVisible = false;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null means registered with broadcastManager: onStart creates and registers each one only
     * when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Runs when the player service binds after onStart or playTrack. It refreshes the UI, resumes
     * the paused blink, reconciles which playlist object both sides use, consumes any pending
     * auto-play request, and redraws the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; audioService may still be null after
            // get(), which the checks below allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the first refresh compares against
            // whatever playlist the activity already had.
            refreshPlayerUi();

            // Blink the time while our playlist is paused
            if (audioService != null && serviceHasThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // If the service holds a non-empty copy of the same playlist, the activity adopts that
            // object so both share one current index and order. If the service has no tracks, it
            // is given this playlist. A different non-empty service playlist is left in place, and
            // the service keeps it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopt the service's copy of the same playlist
                        playlist = servicePlaylist;
                        // Each hand-over sets the service's resumePosition to 0 and turns
                        // auto-resume off, as playTrack and the pause and stop context actions
                        // also do.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // A track index from the launching intent takes priority over autoPlayFirst. Both
                // are cleared once used, so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else {
                    if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
            // getShuffleMode and getRepeatMode read saved preferences first, so the indicators
            // show the stored choice rather than the service's own.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding the cache service sets the cache files to use and then starts a fresh CacheSyncTask
     * against that state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Names the shared cache file first and this screen's own cache file second, before
            // the sync task reads any items.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audioplayer_1603899587_44413f7eb9_cache.dat");
            // owner must be set before execute, because doInBackground reads everything through
            // it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audioplayer_1603899587_44413f7eb9.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag and trackInfoLoader are reset here; onStop is where
            // audioCacheService is set back to null.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    // Blinks the current time
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick sets visibility from blinkVisible and then flips it. stopBlink stops the
            // timer and forces the view visible, so the time is never left hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the progress bar time
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself one second later only while the service reports playing, so the
            // updates stop on their own when playback pauses or stops; refreshPlayerUi posts it
            // again.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    // A position of -1 means the service has none; the bar gets -1 and the label
                    // shows 0:00 instead of a formatted time.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    // ****************************************************************************
    // Standard Android Methods
    // ****************************************************************************

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the view, restores saved state, reads the auto-play extra and then takes one of three
     * playlist paths: wait for a busy manager, ask the manager to load a saved expandable list, or
     * build the list directly from resources. Theme colours are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1603899587_44413f7eb9_activity_title);

        // Set up music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Inflates the music controls into the stub's place. NO_ID lets the inflated root keep the
        // id from its own layout instead of taking one from the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Other music controls
        if (playButton == null) {
            // Each button is looked up only if still null, the same lazy pattern that
            // updatePlayControls uses, and all of them route to onClick.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the main list; use a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is dereferenced without a null check, so the content layout must contain
        // R.id.recycler. Fixed size lets RecyclerView skip re-measuring itself when adapter
        // contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 is the unset marker.
        if (appInfoId == -1) {
            appInfoId = AppInfo.getAppNameId(this);
        }

        // Restore saved state
        boolean gettingTrackInfo = false;
        // The keys read here must match those written in onSaveInstanceState, including
        // "LastBad7Html" and "GettingTrackInfo".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending lookup changes the maximum playlist age used below.
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the "Now Listening To" title
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also sets statusText and the cached title
            // view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // For indicating busy progress while waiting to expand or save a playlist
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Restores whether the Refresh item and its spinner are wanted, so onCreateOptionsMenu
            // rebuilds them the same way.
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is -1 when the extra is absent, which disables the index-based auto-play.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Reset on every create, so only the intent's track index can trigger playback from this
        // path.
        autoPlayFirst = false;

        // When the manager is already loading or expanding, no new load is started and this screen
        // waits for its broadcast. Only a fresh start computes expandability here; a recreation
        // keeps the saved flags.
        if (Audioplayer_1603899587_44413f7eb9_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1603899587_44413f7eb9_track_types,
                        R.array.Audioplayer_1603899587_44413f7eb9_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the spinner if the manager is mid-expansion; without a menu item yet this just
            // sets startProgressWhenReady.
            if (Audioplayer_1603899587_44413f7eb9_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1603899587_44413f7eb9_track_types,
                    R.array.Audioplayer_1603899587_44413f7eb9_track_files);
            if (playlistExpandable) {
                // A saved playlist may be up to 24 hours old unless track info was being shown
                needRefresh = true;
                long maxAgeMillis = 0L;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAgeMillis = 86400000L;
                }
                // The list arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
                // and the latter triggers expandPlaylist. Until then playlist stays null and the
                // list has no adapter.
                startPlaylistLoad(maxAgeMillis);
            } else {
                // Populate from local data
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same key is used by expandPlaylist, so both paths build the same logical
                // playlist.
                builder.key = "Audioplayer_1603899587_44413f7eb9/playlist_27";
                Playlist.PlaylistExpander expander = builder.fromResources(this,
                        R.array.Audioplayer_1603899587_44413f7eb9_track_files,
                        R.array.Audioplayer_1603899587_44413f7eb9_track_titles,
                        R.array.Audioplayer_1603899587_44413f7eb9_track_descriptions,
                        R.array.Audioplayer_1603899587_44413f7eb9_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from getShuffleMode and getRepeatMode, which read preferences first,
                // so the built list starts with the user's saved choice.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // audioService is still null here because binding starts in onStart, so setupList
                // skips its auto-play step and onServiceConnected handles it instead.
                setupList();
            }
        }

        // Always use the system volume level of music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad layout if needed
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // Initialize colors
        applyThemeColors(-1);
    }

    /**
     * Binds the player and cache services if needed, registers the three local receivers, and
     * refreshes the UI, which shows a disabled idle state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start so a preference change made elsewhere applies when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the local player service (will create if not already created)
        if (!serviceBound && !bindRequested) {
            // bindRequested blocks a second bind while the first connection is still pending;
            // onStop clears it only together with serviceBound.
            bindRequested = true;
            // This is a bind, not a start: the action and player-type extra reach the service only
            // through the intent it receives on binding.
            Intent intent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; cacheConnection then sets its cache files.
        if (!cacheBound) {
            // Binding with BIND_AUTO_CREATE creates the cache service if it is not running.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up a handler for events posted by the service
        if (serviceReceiver == null) {
            // One receiver handles the five service actions; AudioServiceReceiver ignores all of
            // them unless the service holds this screen's playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        // Set up a handler for receiving status messages when trying set system ringtone
        if (ringtoneReceiver == null) {
            // Ringtone results come from SetRingtoneService through the same local broadcast
            // manager.
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Set up a handler for playlist messages
        if (playlistReceiver == null) {
            // Load, not-loaded, save, expand and error results from this screen's playlist manager
            // all go to PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.Audioplayer_1603899587_44413f7eb9.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1603899587_44413f7eb9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1603899587_44413f7eb9.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1603899587_44413f7eb9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1603899587_44413f7eb9.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // With no connected service this shows the idle state (disabled bar, 0:00 times, the
        // no_track title); onServiceConnected calls it again once bound.
        refreshPlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * When an expandable screen comes back from being stopped, the manager's stored status decides
     * what happens: EXPANDED re-runs expansion, SAVED reloads with the 24-hour limit, and any
     * other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audioplayer_1603899587_44413f7eb9_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Writes the first visible row so setupList can scroll back after recreation or a playlist
     * swap.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Always save the list position on Pause for proper restore
        saveListPosition();

        retained = false;
    }

    /**
     * Marks that a configuration-change instance is being retained; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info-dialog text, the pending lookup, the last failed stream page, the spinner
     * flags and the title, so onCreate can rebuild the same state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only while a lookup is pending; onCreate treats its presence as "getting track
        // info" and asks for a zero-age playlist load.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is up; otherwise
        // the key is left out and onCreate reads the default 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the playlist, cancels the cache sync, unbinds both services, unregisters every
     * receiver and resets blink and spinner state. onStart must redo the binding and registration
     * on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so a second save does not overlap with
        // its work.
        if (playlistExpandable && !Audioplayer_1603899587_44413f7eb9_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the sync task
        if (cacheSyncTask != null) {
            // Cancelled before unbinding, so doInBackground stops at its next isCancelled check
            // rather than working on an unbound service.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clearing bindRequested together with serviceBound lets the next onStart bind again.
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

        // Stop receiving messages from audio service
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        // Stop receiving messages from ringtone service
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop receiving messages from playlist manager
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Set to null so the next refresh looks the views up again, and so refreshPlayerUi
        // rewrites the title (it does so when trackTitleView is null).
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();

        // Stops the paused-time blink; onServiceConnected starts it again if still paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates the menu and then trims it: the share item either goes on the toolbar with an icon
     * or is removed, and Refresh is kept only when needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOnToolbar) {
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

        // Remove refresh button if not needed
        if (needRefresh) {
            // Keeping the item lets startRefreshAnimation expand its action view; a spinner
            // requested before the menu existed is started now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always follow the
     * stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the correct shuffle entry as checked when the options menu appears
        MenuItem smm = menu.findItem(R.id.shuffle_mode);
        if (smm != null) {
            SubMenu sm = smm.getSubMenu();
            if (sm != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int nSmchecked = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem mi = sm.findItem(nSmchecked);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        // Set the correct repeat entry as checked
        MenuItem rmm = menu.findItem(R.id.repeat_mode);
        if (rmm != null) {
            SubMenu rm = rmm.getSubMenu();
            if (rm != null) {
                // OFF, or any other mode, falls through to repeat_mode_off.
                int nRmChecked = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        nRmChecked = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        nRmChecked = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem mi = rm.findItem(nRmChecked);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs on every showDialog call, not only the first. For track info it fills the view from the
     * trackInfo fields; for the blocking dialog it starts the metadata lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, trackInfoShoutcast and description each have a heading,
                    // a divider and a text view; a section is shown only when its string is
                    // non-empty and is set to GONE otherwise, so empty fields leave no gaps.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the layout has been updated
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Posted so the scroll happens after the newly set text has been laid
                            // out; scrolling earlier could be limited by the old content height.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // If nothing is pending (for example a dialog restored after its lookup ended), the
            // dialog removes itself via the handler instead of inside this prepare call.
            case BLOCKING_DIALOG:
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(BLOCKING_DIALOG);
                            }
                        });
                    }
                    return;
                }
                final AudioItem item = pendingItem;
                // Live streams fetch a status page unless the URL equals lastBadHtml; a known-bad
                // page goes straight to the item's own info.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        StreamInfoTask.DownloadListener2 callback = new StreamInfoTask.DownloadListener2() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                // A null result records this URL as bad, so the next request for
                                // it skips the fetch.
                                if (info == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }

                            // A status page that could not be read (-1) or understood (-3) marks
                            // the page as bad the same way.
                            @Override
                            public void onError(String html, int code) {
                                if (code == -1 || code == -3) {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        metadataTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        // Known bad stream page: show the item's own info only
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // Non-stream items are looked up from their file or asset, and the callback
                    // closes the blocking dialog and shows info from the item plus any tags read.
                    pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(BLOCKING_DIALOG);
                            trackInfoTitle = item.title;
                            // A null result gives empty artist, album and year, which
                            // onPrepareDialog then hides.
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    };
                    // Assets are opened with an AssetFileDescriptor for the task to read.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        metadataTask = assetTask;
                        try {
                            String dataUrl = item.uri;
                            // The playlist folder is prepended when set: folder "audio" and uri
                            // "a.mp3" open "audio/a.mp3", while an empty folder opens "a.mp3".
                            String assetFolder = playlist.folder;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                dataUrl = assetFolder + "/" + dataUrl;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(dataUrl);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items go to FileInfoTask with their uri.
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        metadataTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
                break;
        }
    }

    /**
     * Managed dialogs are created once per id until removeDialog; showDialog calls onPrepareDialog
     * on each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // A fresh view is inflated each time the dialog is created, replacing
                // trackInfoView, which the prepare and save steps read.
                trackInfoView = LayoutInflater.from(Audioplayer_1603899587_44413f7eb9.this).inflate(R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so saved state and
                                // onPrepareDialog stop treating the dialog as open.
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
            // Indeterminate progress while metadata loads. Cancelling it stops the running task
            // and removes the dialog so the next showing is created fresh.
            case BLOCKING_DIALOG:
                dialog = new ProgressDialog(Audioplayer_1603899587_44413f7eb9.this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(BLOCKING_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A primary colour of -1 means no swatch, so the controls background is left alone; theme
     * colours are always reapplied, and a -1 text colour makes applyThemeColors use the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            swatchColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the service reference; unbinding has already happened
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle choices do not set handled, so super also sees them; repeat choices count as handled
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode smChoice;
        Playlist.RepeatMode rmChoice;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                smChoice = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(smChoice, null);
                break;
            case R.id.shuffle_mode_on:
                smChoice = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(smChoice, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    rmChoice = Playlist.RepeatMode.OFF;
                    setRepeatMode(rmChoice, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    rmChoice = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(rmChoice, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    rmChoice = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(rmChoice, null);
                    handled = true;
                }
                break;
            // Always reports no_current_track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Asks the service to stop using its own stop action and class.
            case R.id.stop:
                // Stop music player
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The list position is saved first so setupList scrolls back to it when the expanded
            // playlist arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                // Analytics values; no event is sent here
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Share text comes from the service when it has a track: its now-playing text (unless
            // it is the no_track placeholder), followed by the item URL for remote items.
            // Otherwise it comes from this playlist's current item, and an empty result falls back
            // to the app name.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else {
                    // A current index of -1 means no track is selected, so nothing is taken from
                    // the playlist.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = nowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1603899587_44413f7eb9_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Up navigation is allowed when the shared checker finds a reachable parent for the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Return the names of the possible parent classes for up navigation.
     *
     * @return Names of parent classes
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // ****************************************************************************
    // AudioService controller
    // ****************************************************************************

    private void startPlaylistLoad(long maxAgeMillis) {
        // Asks this screen's playlist manager to load the saved JSON list. maxAgeMillis is passed
        // through as its age limit, and the answer comes back as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1603899587_44413f7eb9.PlaylistManager.action.LOAD",
                null, Audioplayer_1603899587_44413f7eb9.this, Audioplayer_1603899587_44413f7eb9_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME",
                "Audioplayer_1603899587_44413f7eb9_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Handles the header buttons. Transport buttons act through service intents when the service
     * holds this playlist; otherwise previous and next move the local selection without starting
     * playback.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            // Hands the playlist to the service and starts at its current index, or 0 with no
            // playlist. Nothing happens while the service is unbound.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    // Analytics values; no event is sent here
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return;
            // When the service is playing another playlist, or none, only the local index moves
            // and the rows are redrawn to show the new selection.
            case R.id.prev:
                if (serviceHasThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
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
                return;
            case R.id.next:
                if (serviceHasThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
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
                return;
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            case R.id.indicator_repeat:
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
                return;
        }
    }

    // ****************************************************************************
    // ContextMenuListener
    // ****************************************************************************

    @Override
    public void onCreateContextMenu(ContextMenu menu, final int pos) {
        // Each menu entry uses its group id for the action and its item id for the row position,
        // which onContextItemSelected reads back. Ringtone is offered only when isPhone says the
        // device has telephony.
        if (playlist == null || !playlist.isValidIndex(pos)) {
            return;
        }
        AudioItem item = playlist.getItem(pos);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && isPhone()) {
            menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches a context action by its group id, with the row position taken from the item id.
     * Items whose id is -1 and unknown groups go to super; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6: // track info
                if (playlist != null) {
                    AudioItem aItem = playlist.getItem(pos);
                    if (aItem != null) {
                        // Setting pendingItem before showDialog matters because onPrepareDialog
                        // starts the lookup from it.
                        pendingItem = aItem;
                        showDialog(BLOCKING_DIALOG);
                    }
                }
                break;
            case 1: // ringtone
                if (ringtoneAllowed) {
                    // With settings write access, the storage permission step comes next; without
                    // it, the user is first sent to the system settings screen.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, pos);
                    } else {
                        requestWriteSettings(1, pos);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, pos);
                    } else {
                        requestWriteSettings(2, pos);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, pos);
                    } else {
                        requestWriteSettings(3, pos);
                    }
                }
                break;
            case 4: // share
                // intent stays null unless a share text was built, so a failure only shows its
                // toast.
                intent = null;
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem aItem = playlist.getItem(pos);
                        if (aItem != null) {
                            String nowPlayingText = nowPlayingText(aItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads a non-stream item and plays it afterwards: a PLAY intent for AudioService
            // is wrapped in a PendingIntent for the cache service to fire when the download
            // completes.
            case 11: // download, then play
                if (playlist != null) {
                    AudioItem aItem = playlist.getItem(pos);
                    if (aItem != null && aItem.isDownloadable() && !aItem.type.isLiveStream()) {
                        // The PLAY intent and the playlist-load intent get separate request codes.
                        // PendingIntents with equal intents and the same code are the same object,
                        // so distinct codes keep the two apart.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = aItem.title;
                        intent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", pos);
                        intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1603899587_44413f7eb9_PlaylistManager.namePrefix());
                        if (!(title == null || title.isEmpty())) {
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", title);
                        }

                        // Lets the player load this activity's playlist if it needs to
                        Intent loadPlaylistIntent = Audioplayer_1603899587_44413f7eb9_PlaylistManager.loadIntent(this,
                                "Audioplayer_1603899587_44413f7eb9_playlist.json");
                        // Lets the player ask the manager to reload this screen's saved playlist
                        // if it does not have it when the PLAY intent arrives.
                        PendingIntent requestIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                        intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT", requestIntent);

                        // Pending intent to start playing after download
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // Calls the bound cache service directly; when unbound, the same
                            // request is sent as a DOWNLOAD start intent with autoplay on.
                            if (audioCacheService != null) {
                                audioCacheService.download(aItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", aItem.uri);
                                intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            // Analytics values; no event is sent here
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same path as above without autoplay: queue the download through the bound service,
            // or start it with an intent.
            case 12: // download only
                if (playlist != null) {
                    AudioItem aItem = playlist.getItem(pos);
                    if (aItem != null && aItem.isDownloadable() && !aItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", aItem.uri);
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(aItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; with it unbound this does nothing.
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem aItem = playlist.getItem(pos);
                    if (aItem != null) {
                        audioCacheService.cancelDownload(aItem.uri);
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both play the row.
            case 15: // play
                playTrack(pos);
                // Analytics values; no event is sent here
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause, stop and rewind act on the service only when the row is the current track of
            // the playlist the service holds.
            case 16: // pause
                if (audioService != null && playlist != null) {
                    boolean playing = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(pos)) {
                            playing = true;
                        }
                    }
                    if (playing) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    boolean playing = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(pos)) {
                            playing = true;
                        }
                    }
                    if (playing) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // When the row is playing, the service seeks to 0; in every case a bound cache resets
            // the stored progress for its URI, and the rows are redrawn so the new time shows at
            // once.
            case 18: // rewind to the start
                if (audioService != null && playlist != null) {
                    boolean playing = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(pos)) {
                            playing = true;
                        }
                    }
                    if (playing) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(pos), 0);
                        }
                        playing = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(pos), 0);
                            playing = true;
                        }
                    }

                    // For immediate display of time change
                    if (playing) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy directly when bound, otherwise through a DELETE intent.
            case 19: // delete cached file
                if (playlist != null) {
                    AudioItem aItem = playlist.getItem(pos);
                    if (aItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(aItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", aItem.uri);
                            startService(intent);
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
     * Row taps start that track through playTrack.
     */
    @Override
    public void onItemClick(int pos) {
        // Guard against spurious callbacks
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        // Analytics values; no event is sent here
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // ****************************************************************************
    // Local Methods and Classes
    // ****************************************************************************

    void showTrackInfo(AudioItem item, StreamInfo streamInfo) {
        // May be called from a lookup callback, so the UI work is posted to the handler, which
        // belongs to the main thread the activity was created on. The pending state is cleared at
        // once.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem finalItem = item;
            final StreamInfo info = streamInfo;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(BLOCKING_DIALOG);
                    String newline = System.getProperty("line.separator");
                    // Only the shared empty instance is treated as "no info", since this is an
                    // identity comparison. A song title is added under the item title: "Radio" and
                    // "Tune" give "Radio", a blank line, then "Tune".
                    if (info != null && info != StreamInfo.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = finalItem.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = finalItem.title;
                        }
                        // Builds the stream block from the status (non-zero means online), current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                newline + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newline + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newline + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = finalItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // Show the dialog info
                    showDialog(TRACK_INFO_DIALOG);

                    isNewBadHtml(finalItem.uri);
                }
            });
        }
    }

    /**
     * True when a URL is present and differs from the last failed page: lastBadHtml "u1" with url
     * "u1" gives false, and a null url also gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Below Android M, settings write access needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean grantedWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            grantedWriteSettings = Settings.System.canWrite(this);
        }
        return grantedWriteSettings;
    }

    /**
     * Records the pending action, then asks for confirmation; OK opens the system page for this
     * package with request code 50, and onActivityResult continues from there.
     */
    private void requestWriteSettings(int type, int position) {
        pendingPermRequest = type;
        pendingPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch Android Settings so the user can grant the permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                        // The result comes back to onActivityResult under request code 50.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermRequest = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingPosition = -1;
            }
        });
    }

    private void setRingtoneWithPermission(int type, int position) {
        // Requests storage permission first if it has not been granted
        pendingPermRequest = type;
        pendingPosition = position;
        // The permission request code is the menu group itself (1, 2 or 3), which
        // onRequestPermissionsResult maps back to a sound type. The rationale path passes
        // pendingPermRequest, which holds the same value.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1603899587_44413f7eb9.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermRequest);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermRequest = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Request codes 1, 2, 3 map to the ringtone, notification and alarm types
            switch (type) {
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
            pendingPermRequest = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Completes a sound assignment after the storage permission dialog, using the row stored in
     * pendingPosition.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // The request code is the context menu group passed in as type: 1 ringtone, 2
            // notification, 3 alarm. These map to the RingtoneManager types, as in
            // setRingtoneWithPermission.
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, granted or not, so a stale row cannot be reused.
        pendingPermRequest = -1;
        pendingPosition = -1;
    }

    /**
     * On return from the settings screen, the pending action resumes only if access was granted
     * and both pending values are still set; otherwise they are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingPosition != -1) {
                    setRingtoneWithPermission(pendingPermRequest, pendingPosition);
                }
            } else {
                pendingPermRequest = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Makes the row the playlist's current index first, so even without a service the selection
     * moves. Playback starts only when the adapter has an item there and the service reference
     * exists.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        // recyclerView must be set; the adapter may still be absent while an expandable list is
        // loading, which leaves aItem null.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem aItem = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (aItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", pos);
            startService(playIntent);

            // Clearing the title view makes refreshPlayerUi set the title from the service again.
            trackTitleView = null;
            // Rebinds with the play intent when the connection was lost; otherwise the UI is
            // refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * A textColor of -1 takes the primary colour from the toolbar theme; if the theme attribute
     * does not resolve (id 0), the previous primaryColor stays. Secondary starts equal to primary
     * and is replaced only when the theme supplies one.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            primaryColor = textColor;
        }
        // Use the primary color for secondary unless the toolbar theme gives one
        secondaryColor = primaryColor;
        // Play, pause, previous, next and the times use primaryColor; the shuffle and repeat
        // indicators use secondaryColor until their own update methods recolour them.
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }

        // Color controls
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    // ****************************************************************************
    // Cache Management
    // ****************************************************************************

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by cacheConnection before execute; all state is read through it.
         */
        Audioplayer_1603899587_44413f7eb9 owner;

        /**
         * Walks the playlist once on a background thread and aligns cache records with what is on
         * disk and what is playing. It returns whether any record changed, so onPostExecute knows
         * whether to redraw.
         */
        @Override
        protected final Boolean doInBackground(Void[] params) {
            boolean wereChanges = false;
            // Read once, since onStop clears the activity's field while this runs.
            AudioCacheService cacheService = owner.audioCacheService;

            // Both a playlist and the cache service are needed; otherwise the result is false and
            // nothing is touched.
            if (owner.playlist != null && cacheService != null) {

                // Get cache settings
                boolean allowCacheOffline = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service is on another playlist, a placeholder stands in for the
                    // current item, and isCurrentItem only counts together with isCurrentPlaylist
                    // below.
                    AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int nItems = owner.playlist.size();
                    for (int i = 0; i < nItems; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String dataUrl = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        // Only items the cache already knows are reconciled; unknown URIs skip to
                        // the current-status step.
                        if (cacheService.containsItem(dataUrl)) {
                            CacheItem cacheItem = cacheService.getCacheItem(dataUrl);
                            // A pinned item stays pinned only while offline caching is enabled and
                            // its named file exists. An unpinned DOWNLOADED item is pinned when
                            // that holds and reset to NONE otherwise.
                            if (cacheItem.pinned) {
                                boolean isComplete = allowCacheOffline && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                if (!isComplete) {
                                    // Cached file is gone or offline use is off
                                    cacheService.setItemFlag(dataUrl, false);
                                    wereChanges = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isComplete = allowCacheOffline && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (isComplete) {
                                        cacheService.setItemFlag(dataUrl, true);
                                    } else {
                                        cacheService.setItemStatus(dataUrl, CacheItem.CacheState.NONE);
                                    }
                                    wereChanges = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, queued downloadable non-stream items are
                            // started; PLAYING or STREAMING records for anything other than the
                            // service's current item are marked STOPPED.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.downloadFile(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!isCurrentPlaylist || !isCurrentItem) {
                                    cacheService.setItemStatus(dataUrl, CacheItem.CacheState.STOPPED);
                                    wereChanges = true;
                                }
                            }
                        }

                        // Always update current status
                        if (isCurrentPlaylist && isCurrentItem) {
                            // The current item's record is set from the live service state:
                            // STREAMING or PLAYING while playing, PAUSED when paused, and left
                            // unchanged otherwise.
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    cacheService.setItemStatus(dataUrl, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setItemStatus(dataUrl, CacheItem.CacheState.PLAYING);
                                }
                                wereChanges = true;
                            } else if (owner.audioService.isPaused()) {
                                cacheService.setItemStatus(dataUrl, CacheItem.CacheState.PAUSED);
                                wereChanges = true;
                            }
                        }
                    }
                } else {
                    // Without a service there is no play state to reflect, so only the pin and
                    // download checks run.
                    int nItems = owner.playlist.size();
                    for (int i = 0; i < nItems; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String dataUrl = item.uri;

                        if (cacheService.containsItem(dataUrl)) {
                            CacheItem cacheItem = cacheService.getCacheItem(dataUrl);
                            if (cacheItem.pinned) {
                                boolean isComplete = allowCacheOffline && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                if (!isComplete) {
                                    cacheService.setItemFlag(dataUrl, false);
                                    wereChanges = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isComplete = allowCacheOffline && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (isComplete) {
                                        cacheService.setItemFlag(dataUrl, true);
                                    } else {
                                        cacheService.setItemStatus(dataUrl, CacheItem.CacheState.NONE);
                                    }
                                    wereChanges = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return wereChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs on the main thread and redraws the rows only when not cancelled and something
            // changed.
            if (!isCancelled()) {
                if (result && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    // ****************************************************************************
    // Handlers and Receivers
    // ****************************************************************************

    // Handler for receiving state change broadcasts while the activity is running
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's playlist, so errors
            // and state changes from another screen's playback never touch this UI.
            if (!serviceHasThisPlaylist()) {
                // Short-circuit if not for our playlist
                return;
            }
            if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                // The STATE extra carries the name of a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, shows pause, stops the blink and resets the
                    // bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayControls(true);
                        stopBlink();
                        break;
                    // Paused shows play and blinks the current time.
                    case Paused:
                        updatePlayControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped resets the bar and time and blanks the title unless it already shows
                    // the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so per-row indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and label only while the seek bar is cached.
                if (seekBar != null) {
                    int newTime = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newTime);
                    setCurrentTime(TimeFormatter.format(newTime));
                }
            } else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; while stopped, a real title is
                // blanked instead, matching the Stopped handling above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the message when one is present.
                String message = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
            if (!"com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev180329.app893586.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Handler for playlist manager broadcasts
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies results from the playlist manager: loaded and expanded lists replace the current
         * one, a failed load starts an expansion, and an expansion error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev180329.app893586.Audioplayer_1603899587_44413f7eb9.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the swap: the service counts as on this playlist if it has
                // none or the same one. Only then is the new object handed to it below.
                boolean wasCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The user's current modes are carried onto the newly loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audioplayer_1603899587_44413f7eb9_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // setPlaylistWithService first carries the service's current track into the
                    // new list, then setupList rebinds the adapter and restores the scroll
                    // position.
                    setPlaylistWithService(playlist);
                    setupList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is saved straight back through the manager.
                    savePlaylist();

                    if (wasCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlayerUi();
                    // As in onServiceConnected, a paused service on this playlist starts the time
                    // blink.
                    if (audioService != null && serviceHasThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev180329.app893586.Audioplayer_1603899587_44413f7eb9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the list is rebuilt from resources; the expansion
                // also saves it, since the expand intent asks for that.
                expandPlaylist();
            } else if ("com.mivorio.dev180329.app893586.Audioplayer_1603899587_44413f7eb9.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, without the extra save (the expand request
                // already asked for one), followed by stopping the spinner.
                boolean wasCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audioplayer_1603899587_44413f7eb9_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistWithService(playlist);
                    setupList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev180329.app893586.Audioplayer_1603899587_44413f7eb9.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev180329.app893586.Audioplayer_1603899587_44413f7eb9.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra carries a PlaylistStatus name; only ERROR_EXPANDING has an
                // effect.
                String sCode = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                if (sCode != null) {
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(sCode);
                    switch (statusCode) {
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

    // ****************************************************************************
    // Update Methods
    // ****************************************************************************

    private void startRefreshAnimation() {
        // Without the menu item yet, start once the menu is created
        boolean waitAnimation = true;
        // Expanding the refresh item's action view is what shows the spinner.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            waitAnimation = false;
        }
        startProgressWhenReady = waitAnimation;
    }

    /**
     * Clearing startProgressWhenReady too stops a menu created later from starting a spinner that
     * is no longer wanted.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar and syncs it, the times, the title and the play and pause buttons with
     * the service. The live path applies only when the service holds this playlist; otherwise
     * everything is reset to idle.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar max is the service's duration, so bar progress and positions are in the
            // same units as getPosition.
            if (audioService != null && serviceHasThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when the view was dropped, nothing was shown, or
                    // it shows the placeholder, so an error message already on screen survives a
                    // refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Current time & current position
                    int currentPos = audioService.getPosition();
                    String currentTimeString;
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        currentTimeString = TimeFormatter.format(currentPos);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }
                    setCurrentTime(currentTimeString);

                    // Total time duration
                    String totalTimeString;
                    // A duration of -1 shows 0:00.
                    int millis = audioService.getDuration();
                    if (millis != -1) {
                        totalTimeString = TimeFormatter.format(millis);
                    } else {
                        totalTimeString = "0:00";
                    }
                    setTotalTime(totalTimeString);
                    // Starts the one-second progress loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each refresh and reads audioService when it fires.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar volumeBar, int newPos, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (serviceHasThisPlaylist()) {
                                // User drags seek only when the service holds this playlist, but
                                // the time label follows the thumb either way.
                                audioService.seekTo(newPos);
                            }
                            setCurrentTime(TimeFormatter.format(newPos));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar volumeBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar volumeBar) {
                    }
                });

                // updatePlayControls also forces the "play" look if the service moved to another
                // playlist.
                updatePlayControls(audioService.isPlaying());

            } else {
                // Idle state: disabled bar, zero times, no_track title, no blink, and the rows
                // redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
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
    }

    // ****************************************************************************
    // Convenient Methods
    // ****************************************************************************

    private String nowPlayingText(AudioItem item) {
        // Builds "title (album, year, artist)" with the empty parts left out. Example: title
        // "Song", no album, year "2003", artist "Ann" gives "Song (2003, Ann)". Remote items
        // also get their URL appended, and items with no title fall back to the URL. The result is
        // always wrapped in the listening_to string.
        String nowPlayingText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String albumName = item.album;
                String year = item.year;
                String artistName = item.artist;
                boolean hasAlbum = (albumName != null && albumName.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                if (hasAlbum || hasYear || hasArtist) {
                    nowPlayingText = trackTitle + " (";
                    if (hasAlbum) {
                        nowPlayingText += albumName;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                        if (hasArtist) {
                            nowPlayingText += ", " + artistName;
                        }
                    } else {
                        if (hasYear) {
                            nowPlayingText += year;
                            if (hasArtist) {
                                nowPlayingText += ", " + artistName;
                            }
                        } else {
                            if (hasArtist) {
                                nowPlayingText += artistName;
                            }
                        }
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = trackTitle;
                }
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String dataUrl = item.uri;
                if (dataUrl != null && dataUrl.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * With no TelephonyManager the device counts as a phone; otherwise any phone type other than
     * NONE does.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getTypeLabel(int type) {
        int ringtoneTypeRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeRes = R.string.alarm_sound;
                break;
            default:
                // Only these three types are valid. Every caller in this class passes one of those.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(ringtoneTypeRes);
    }

    /**
     * Storage must report MEDIA_MOUNTED for a sound to be set.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks, in order, external storage, playlist, a valid row, not a live stream, and a phone
     * for the ringtone type; each failure shows a toast. Then SetRingtoneService is started with
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int pos, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem aItem = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (aItem != null) {
                    // A live stream can't be used as a sound
                    if (aItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed on devices without
                    // telephony.
                    if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", aItem);
                    intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, then saves it.
     * getRepeatMode reads preferences first, so this saved value is what later reads return;
     * commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Shuffles this playlist when turning shuffle on. The service's list is reshuffled only when
     * its order differs from this one, so a shared object (same order) is not shuffled twice. The
     * mode is saved under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local playlist the service list counts as different and is shuffled.
                boolean differentPlaylists = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (differentPlaylists) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, which must be set
     * before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1603899587_44413f7eb9.PlaylistManager.action.SAVE",
                null, Audioplayer_1603899587_44413f7eb9.this, Audioplayer_1603899587_44413f7eb9_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME",
                "Audioplayer_1603899587_44413f7eb9_playlist.json");

        Audioplayer_1603899587_44413f7eb9_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Seeds the manager with an empty list carrying this screen's key, modes and owner, and passes
     * the resource array ids to build from. It also asks for a save afterwards and starts the
     * spinner until PLAYLIST_EXPANDED or an error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1603899587_44413f7eb9.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1603899587_44413f7eb9_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audioplayer_1603899587_44413f7eb9/playlist_27";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1603899587_44413f7eb9_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1603899587_44413f7eb9_track_files);
        expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1603899587_44413f7eb9_track_titles);
        expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1603899587_44413f7eb9_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1603899587_44413f7eb9_track_types);
        expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME",
                "Audioplayer_1603899587_44413f7eb9_playlist.json");
        expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the scroll position and applies any pending auto-play request.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_audioplayer_1603899587_44413f7eb9));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the position saved by saveListPosition.
        restoreListPosition();

        // Start a requested track if the player is idle or paused on another playlist
        if (playlist != null && audioService != null) {
            // A requested track plays only if the service is stopped, or paused on a different
            // playlist, so playback of this playlist is not interrupted. The request is cleared
            // either way.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: isStopped() || (isPaused() && !isCurrentPlaylist).
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an index request, track 0 plays only when autoPlayFirst is set, under
                // the same idle test.
                if (!autoPlayFirst) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Empty or null messages are skipped; the same toast object is reused.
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
     * The central check used by most service interactions: the service exists and holds the same
     * playlist as this screen.
     */
    private boolean serviceHasThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Playing is forced to false when the service is on another playlist; then play is visible and
     * pause is gone.
     */
    private void updatePlayControls(boolean playing) {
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
     * SEQUENTIAL resets the icon and uses the secondary colour. SHUFFLE keeps the icon and uses
     * the primary colour. Any other mode resets to the secondary look and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; the other modes show the plain repeat icon. Active
     * modes end with the primary colour filter applied last, and OFF uses the secondary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Looks the view up once and ignores the update if the layout has no such view.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and title comparisons
     * see the latest text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, separate from the
     * per-activity preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, together with the player state and current track when a
     * playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (nothing fully visible, or an empty list) is stored as row 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Defaults to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up; otherwise it stops the timer and
     * makes the time visible.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The default SEQUENTIAL means this returns null only when no preferences object is available.
     */
    private Playlist.ShuffleMode loadSavedShuffle() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String sShuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(sShuffleMode);
        }
        return shuffleMode;
    }

    /**
     * Saved preference first, then the playlist, then the service, then SEQUENTIAL; the fallbacks
     * run only when loadSavedShuffle returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffle();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Defaults to OFF when nothing is saved, so null appears only without a preferences object.
     */
    private Playlist.RepeatMode loadSavedRepeat() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String sRepeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(sRepeatMode);
        }
        return repeatMode;
    }

    /**
     * Same order as getShuffleMode: saved preference, playlist, service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeat();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Hands newPlaylist to the service while keeping its current track. Both callers assign
     * playlist to newPlaylist first, so the comparisons here are against the new list.
     */
    private void setPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's list is equal, the state is copied and the list handed over
                // unchanged. A different playlist leaves the service alone, and a changed version
                // of the same playlist has its current track carried across.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int replacementIndex = servicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only when its item matches what the
                    // service is playing; otherwise the playing item is searched for in the new
                    // list, by item and then by URI.
                    if (replacementIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(replacementIndex), audioService.getCurrentItem())) {
                        AudioItem servicePlayingItem = audioService.getCurrentItem();
                        if (servicePlayingItem != null) {
                            replacementIndex = newPlaylist.indexOf(servicePlayingItem);
                            if (replacementIndex == -1) {
                                replacementIndex = newPlaylist.indexOfUri(servicePlayingItem.uri);
                            }
                        } else {
                            replacementIndex = -1;
                        }
                    }
                    // Example: the service plays the item at service index 3, which now sits at
                    // index 5 in the new list, so the new list's current index becomes 5; if it is
                    // not found (-1), the current index is left as it was.
                    if (newPlaylist.isValidIndex(replacementIndex)) {
                        newPlaylist.setCurrentIndex(replacementIndex);
                    }
                }
                // The new list takes the service's playback state, which saveListPosition later
                // stores as playerState.
                newPlaylist.playerState = audioService.getState();
            }
            // The new list is handed over in every case that reaches here, including when the
            // service had no list.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

}
