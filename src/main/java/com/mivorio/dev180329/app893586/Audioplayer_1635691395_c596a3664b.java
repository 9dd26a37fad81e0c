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

public class Audioplayer_1635691395_c596a3664b extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Text last shown as the track title. setTrackTitle writes it even when the view is missing,
     * onSaveInstanceState stores it and onCreate puts it back on screen; several checks compare it
     * with the no_track string to tell a real title from the placeholder.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view. It is captured on save only
     * while the dialog shows, reset to 0 for every new info result, and reapplied when the dialog
     * is prepared.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog: title, album, artist, year, stream status and description.
     * showTrackInfo or the file-info callback fills them, the instance state carries them across
     * recreation, and onPrepareDialog hides each section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set by the track-info menu entry and cleared
     * when a result arrives, the fetch fails, the progress dialog is cancelled or the activity is
     * destroyed; onCreate treats a restored non-null value as a fetch that was still running.
     */
    AudioItem pendingItem;
    int appNameId = -1;
    /**
     * Running info task (stream, asset or file), kept so that cancelling the progress dialog or
     * destroying the activity can cancel it; null when no fetch is running.
     */
    MetadataTask trackInfoTask;
    /**
     * Value handed to the stream task's onError with code -1 or -3. isNewLastBadHtml compares item
     * URIs against it, and a match makes the info dialog skip the network fetch. volatile makes a
     * write from another thread visible to later reads.
     */
    volatile String lastBadHtml;
    /**
     * Playlist shown in the list. It is replaced by the manager's list on load or expand, and by
     * the service's own instance when onServiceConnected finds both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * True when the tracks come through the playlist manager service (load, expand, save) instead
     * of being built directly in onCreate. It decides whether onStop saves, whether onRestart
     * reloads and whether the refresh action exists, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onPause and set in onRetainCustomNonConfigurationInstance, which on a
     * configuration change runs after onPause.
     */
    private boolean retainedInstance;
    /**
     * Obtained once in onCreate; all three receivers register and unregister through this same
     * manager, so only in-process broadcasts reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Refresh entry of the options menu. It is null until the menu is created and stays null when
     * the refresh action is removed; the spinner methods expand or collapse its action view
     * through it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Bundle keys for the state that onSaveInstanceState writes and onCreate reads back; each key
     * must be the same string on both sides.
     */
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    /**
     * Set when the spinner was asked to start before the refresh entry existed, so
     * onCreateOptionsMenu starts it once the menu is built. It is saved with the instance state,
     * so a rotation during an expand keeps the spinner.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps the refresh entry; onCreate sets it only for expandable
     * playlists, and it survives recreation through the bundle.
     */
    private boolean needRefreshAction;
    private boolean pendingAutoPlay;
    /**
     * True while the track-info dialog is up; cleared by its OK button or by cancelling. onCreate
     * uses it, with a restored pendingItem, to load the playlist with a maximum age of 0 instead
     * of one day.
     */
    boolean showingTrackInfo;
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Key given to every PlaylistExpander built here, so the list built in onCreate and the
     * skeleton sent in expandPlaylist carry the same key.
     */
    private static final String PLAYLIST_ID = "Audioplayer_1635691395_c596a3664b/playlist_79";
    /**
     * Name of the playlist file that the manager loads, saves and expands into; it travels as
     * EXTRA_PLAYLIST_FILENAME and is also passed to createLoadIntent for the download-and-play
     * case.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1635691395_c596a3664b_playlist.json";
    /**
     * Actions sent to the playlist manager service; the broadcast actions below are its replies,
     * and the filter built in onStart must list exactly these strings for PlaylistManagerReceiver
     * to see them.
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.mivorio.dev180329.app893586.Audioplayer_1635691395_c596a3664b.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = "com.mivorio.dev180329.app893586.Audioplayer_1635691395_c596a3664b.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = "com.mivorio.dev180329.app893586.Audioplayer_1635691395_c596a3664b.PlaylistManager.action.SAVE";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev180329.app893586.Audioplayer_1635691395_c596a3664b.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev180329.app893586.Audioplayer_1635691395_c596a3664b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev180329.app893586.Audioplayer_1635691395_c596a3664b.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev180329.app893586.Audioplayer_1635691395_c596a3664b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_ACTION = "com.mivorio.dev180329.app893586.Audioplayer_1635691395_c596a3664b.PlaylistManager.broadcast.ERROR";
    /**
     * Broadcast actions of the audio service that AudioServiceReceiver is registered for in
     * onStart.
     */
    private static final String STATE_CHANGED_ACTION = "com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED_ACTION = "com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED_ACTION = "com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED_ACTION = "com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED";
    private static final String ERROR_ACTION = "com.mivorio.dev180329.app893586.broadcast.ERROR";
    /**
     * Broadcast actions of SetRingtoneService that SetRingtoneReceiver is registered for.
     */
    private static final String RINGTONE_SET_ACTION = "com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR_ACTION = "com.mivorio.dev180329.app893586.SetRingtoneService.ERROR";
    /**
     * Extra keys shared with the services: the row index to play and the player type sent with
     * play and start intents.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev180329.app893586.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev180329.app893586.extra.PLAYER_TYPE";
    /**
     * Cache-service actions used only when no AudioCacheService is bound; with a bound service the
     * same work is requested through direct method calls instead.
     */
    private static final String CACHE_ACTION_DOWNLOAD = "com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD";
    private static final String CACHE_ACTION_DELETE = "com.mivorio.dev180329.app893586.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev180329.app893586.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev180329.app893586.extra.AUTOPLAY";
    /**
     * Shown for the current and total time when the player reports -1, has no track of this
     * playlist, or playback is preparing or stopped.
     */
    private static final String NO_TIME = "0:00";
    /**
     * 24 h times 60 min times 60 s times 1000 ms gives 86,400,000 ms. It is the maximum age passed
     * to loadPlaylist when no track info is involved in onCreate and when onRestart finds the
     * playlist saved.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound request only when this code comes back.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    private TrackInfoLoader cacheBinding;
    private View trackInfoView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private static final String LIST_POSITION_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Request codes for the storage-permission request; setSoundWithPermission and
     * onRequestPermissionsResult also use them to choose the sound type: 1 ringtone, 2
     * notification, 3 alarm.
     */
    private static final int PERM_REQUEST_SET_RINGTONE = 1;
    private static final int PERM_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERM_REQUEST_SET_ALARM = 3;
    private static final int PERMISSION_REQUEST_CODE_DEFAULT = -1;
    /**
     * Marks "no row" for autoPlayTrack and pendingPosition.
     */
    private static final int NO_ROW = -1;
    // Context menu groups
    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * Group ids of the row menu name the action. onCreateContextMenu uses the row index as the
     * item id, so onContextItemSelected reads the row from getItemId and the action from
     * getGroupId.
     */
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_ITEM_DETAILS = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_ITEM = 14;
    private static final int GROUP_PLAY_ITEM_FROM_CACHE = 15;
    private static final int GROUP_PAUSE_CURRENT_TRACK = 16;
    private static final int GROUP_STOP_CURRENT_TRACK = 17;
    private static final int GROUP_REWIND_CURRENT_TRACK = 18;
    private static final int GROUP_DELETE_FROM_CACHE = 19;
    /**
     * Every row-menu entry is added with order 0; MENU_NOT_SET is the item id that
     * onContextItemSelected passes straight to super.
     */
    private static final int ORDER_DEFAULT = 0;
    private static final int MENU_NOT_SET = -1;
    /**
     * -1 means no permission request is pending. It is always set together with pendingPosition.
     */
    private int permissionRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Read from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, which only changes its text and shows it again instead of
     * creating a new Toast for every message.
     */
    private Toast toast = null;
    private int tintColor = -536870913;
    private int inactiveTintColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect. bindRequested is
     * set as soon as a bind is issued, so onStart does not bind a second time while the connection
     * is still pending; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the row-menu entries; all start true. Each is checked when the menu is
     * built and again when its entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share entry as an always-visible action or
     * removes it.
     */
    private boolean shareInMenu = true;
    /**
     * Ids for the managed dialogs used with showDialog and removeDialog: 2 shows the track
     * details, 3 is the progress dialog that starts and waits for the fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Sync task started on each cache-service connection; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheService audioCacheService;
    /**
     * Holds the return value of bindService from onStart and is set again on connect; it prevents
     * a second bind and tells onStop whether to unbind.
     */
    private boolean cacheServiceBound;
    /**
     * Bound player service, null until onServiceConnected and again after onDestroy. onStop does
     * not clear it, so after a restart it still refers to the earlier connection until the new one
     * arrives.
     */
    private AudioService audioService;
    /**
     * Phase of the blinking current-time label, flipped by each run of the blink runnable.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; task callbacks
     * use it to reach the views and dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Row to play automatically, taken from the start intent's AutoPlayTrack extra, NO_ROW when
     * absent. It is consumed once, by refreshPlaylistView or onServiceConnected, whichever first
     * finds both a playlist and a bound service.
     */
    private int autoPlayTrack = -1;
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";


    private static boolean firstLaunch = true;

    /**
     * Hooks of MivorioActivity answered with fixed values for this screen: no custom window color,
     * not a detail screen, a toolbar, and the analytics type and title.
     */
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Overridden with an empty body, so whatever the MivorioActivity version does when the user
     * leaves by Home does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
        return getString(R.string.Audioplayer_1635691395_c596a3664b_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The order matters: controls are wired first, saved state is restored next because
     * showingTrackInfo and pendingItem decide the playlist's maximum age, and only then is the
     * playlist built or requested. Binding waits for onStart, so audioService is null here in a
     * new instance and any autoplay has to wait for the connection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get a reference to the local broadcast manager
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1635691395_c596a3664b_activity_title);

        // Set up the music controls
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id of its own root view rather than taking
            // one from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);
            final View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Set up the play/pause buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Play and pause are cached in fields because updatePlayPauseButtons switches their
        // visibility later; the other controls only need this activity as their click listener,
        // whose onClick dispatches on the view id.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Set up the previous/next buttons
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Set up the shuffle and repeat indicators
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Set up the playlist's RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Improve performance if you know that changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // A vertical linear layout; saveListPosition and restoreListPosition read and set the
        // scroll row through this manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name id is resolved only once. -1 means it has not been resolved yet.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True when a restored pendingItem shows that a detail fetch was running before the
        // activity was recreated.
        boolean gettingTrackInfo = false;
        // Without a bundle every restored field keeps its initial value: no dialog, no title, no
        // pending spinner and no expandable flag.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);

            this.lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            gettingTrackInfo = pendingItem != null;
            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            this.statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Only a saved title is put back; with none, the layout's text stays until
            // updatePlayerUi or a broadcast sets one.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            // Spinner, refresh-action and expandability flags come back from the bundle; the
            // expandable flag matters when the manager is still busy and the fresh-start branch
            // below is skipped.
            this.progressStartPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            this.needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // AutoPlayTrack names the row to start; when it is missing autoPlayTrack becomes NO_ROW
        // and nothing plays on its own.
        Intent startIntent = getIntent();
        if (startIntent != null) {
            this.autoPlayTrack = startIntent.getIntExtra(AUTO_PLAY_TRACK_KEY, NO_ROW);
            startIntent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }

        this.pendingAutoPlay = false;

        // While the manager service is already loading, no new request is sent and the result is
        // left to PlaylistManagerReceiver; otherwise the playlist is requested or built now.
        boolean loading = Audioplayer_1635691395_c596a3664b_PlaylistManager.isLoading(this);
        if (!loading) {

            // Build the playlist
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1635691395_c596a3664b_track_types,
                    R.array.Audioplayer_1635691395_c596a3664b_track_files);
            // Expandable tracks go through the manager. With no dialog involved the load accepts a
            // saved list up to MILLISECS_PER_DAY old; with the info dialog showing or a fetch
            // pending it passes 0 instead.
            if (this.playlistExpandable) {
                final boolean abbreviated = !showingTrackInfo && !gettingTrackInfo;
                needRefreshAction = true;
                loadPlaylist(abbreviated ? MILLISECS_PER_DAY : 0L);
            } else {
                // Non-expandable tracks are built synchronously from the files, titles,
                // descriptions and types arrays with the current shuffle and repeat modes, and
                // shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = PLAYLIST_ID;
                playlistExpander = playlistExpander.fromResources(this, R.array.Audioplayer_1635691395_c596a3664b_track_files,
                        R.array.Audioplayer_1635691395_c596a3664b_track_titles,
                        R.array.Audioplayer_1635691395_c596a3664b_track_descriptions,
                        R.array.Audioplayer_1635691395_c596a3664b_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();

                // refreshPlaylistView can start autoplay only when a service is bound, which in a
                // new instance it is not yet; onServiceConnected handles that case.
                this.playlist = playlistExpander.build();
                refreshPlaylistView();
            }

        } else { // Manager is busy loading the playlist

            // A fresh launch that finds the manager busy works the expandable flag out here and
            // keeps the refresh action only if expandable; after recreation the flags restored
            // from the bundle stand.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1635691395_c596a3664b_track_types,
                        R.array.Audioplayer_1635691395_c596a3664b_track_files);
            }

            // In a new instance refreshMenuItem is still null, so startRefreshSpinner only sets
            // progressStartPending and onCreateOptionsMenu starts the spinner later.
            if (Audioplayer_1635691395_c596a3664b_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad loads into the same layout again.
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // getDefaultDisplay may return null, in which case lastRotation stays -1.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the title color from the toolbar theme; when
        // onToolbarSwatchReady runs it passes its own color instead.
        applyThemeColors(-1);

    }

    /**
     * requestCode and position are kept so the rationale dialog and the permission callback can
     * finish the request later. position is the playlist row index passed on to setRingtoneFromItem.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingPosition = position;

        // Check if we have write permission.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without WRITE_EXTERNAL_STORAGE the permission is requested.
        // shouldShowRequestPermissionRationale returns true after an earlier denial, and then the
        // explanation dialog comes first and only its OK button sends the request, with the stored
        // request code.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            boolean requestRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (requestRationale) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show the permission request
                                ActivityCompat.requestPermissions(Audioplayer_1635691395_c596a3664b.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            // Cancel, any other button and the cancel listener all drop the
                            // pending request, so no later callback acts on a stale row.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Do nothing
                                permissionRequestCode = PERMISSION_REQUEST_CODE_DEFAULT;
                                pendingPosition = NO_ROW;
                                break;

                            default:
                                // Do nothing
                                permissionRequestCode = PERMISSION_REQUEST_CODE_DEFAULT;
                                pendingPosition = NO_ROW;
                                break;
                        }
                    }
                };
                // Reached when the explanation dialog is dismissed without a button, for instance
                // with the back key.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Do nothing
                        permissionRequestCode = PERMISSION_REQUEST_CODE_DEFAULT;
                        pendingPosition = NO_ROW;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                // Show the permission request
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // We already have permission to write files
            switch (requestCode) {
                // With the permission already held, the request code maps directly to a
                // RingtoneManager type; an unknown code sets nothing.
                case PERM_REQUEST_SET_RINGTONE:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERM_REQUEST_SET_NOTIFICATION:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERM_REQUEST_SET_ALARM:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared here because no permission callback follows when the permission was already
            // held.
            permissionRequestCode = PERMISSION_REQUEST_CODE_DEFAULT;
            pendingPosition = NO_ROW;

        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing maxAgeMs as the
     * maximum-age extra. The answer comes back as PLAYLIST_LOADED, handled in
     * PlaylistManagerReceiver, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMs) {
        final Intent intent = new Intent(ACTION_PLAYLIST_LOAD,
                null, this, Audioplayer_1635691395_c596a3664b_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Has the manager rebuild the playlist from the resource arrays. A skeleton playlist carrying
     * the key, source, current modes and owner class is stored in the manager, then the intent
     * sends the four array ids, the file name and a save-after-expanding flag. The spinner starts
     * at once and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(ACTION_PLAYLIST_EXPAND,
                null, this.getApplicationContext(), Audioplayer_1635691395_c596a3664b_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = PLAYLIST_ID;
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        // The skeleton is stored in the manager through a static call before the intent is sent.
        Audioplayer_1635691395_c596a3664b_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // Resource ids, not the arrays themselves, travel in the intent; the manager reads them
        // with its own context.
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1635691395_c596a3664b_track_files);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1635691395_c596a3664b_track_titles);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1635691395_c596a3664b_track_descriptions);

        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1635691395_c596a3664b_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // With this flag the expanded list is saved to PLAYLIST_FILENAME, so the EXPANDED branch
        // of the receiver does not call savePlaylist itself.
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Sets progressStartPending instead when the menu isn't built yet.
        startRefreshSpinner();
    }

    /**
     * Pushes the current playlist into the adapter, creating the adapter on first use, scrolls to
     * the saved row and may start autoplay. Autoplay needs both a playlist and a bound service; a
     * requested row starts only when the player is stopped or paused on another playlist, and the
     * request is cleared either way so it fires at most once.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as row-click and context-menu
        // listener; later calls only swap the playlist in the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audioplayer_1635691395_c596a3664b));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Scroll the playlist to the saved position
        restoreListPosition();

        // If the player is idle or paused on another playlist, start playing this playlist
        if (playlist != null && this.audioService != null) {
            // Example: a start intent with AutoPlayTrack 2 while the player is stopped plays row
            // 2; if the player is already playing, row 2 is not started and the request is still
            // dropped.
            if (autoPlayTrack >= 0) {

                // Auto-play requested
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // An auto-play request starts only while the player is stopped, or while it is
                // paused on a different playlist. Any other state leaves the player alone.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared whether or not the track started.
                autoPlayTrack = NO_ROW;
            } else {
                // Without auto-play, a playlist refresh starts track 0 only when pendingAutoPlay is
                // set. onCreate sets it to false.
                if (!pendingAutoPlay) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Rows report taps with their index; a negative index is ignored, any other goes to
     * playTrackAt.
     */
    @Override
    public void onItemClick(final int position) {

        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The view lookup is cached in trackTitleView; playTrackAt and onStop drop the cache so the
     * next call finds the view again.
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
     * Selects a row in the local playlist, then asks the service to play it. The item comes from
     * the adapter, so nothing plays without an adapter, without an item at that index, or without
     * a service. The service receives this playlist with resume position 0 and auto-resume off,
     * then a start command for the play action with the row index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is taken from the adapter, which holds the same playlist after
        // refreshPlaylistView or onServiceConnected has run.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {

            // The service is always switched to this screen's playlist before playing, even if it
            // was playing another one.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, Audioplayer_1635691395_c596a3664b.this, audioService.getClass());

            // EXTRA_TRACK_INDEX tells the service which row to play; startService is used so the
            // service receives the command even while only bound.
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // audioService can still be set after onServiceDisconnected cleared serviceBound; then
            // the method binds again and returns, leaving the UI update to onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * -1 means no swatch color, so the control bar keeps its background; the title color is passed
     * on, where -1 again means read it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int toolbarTitleColor) {
        // Set the music controls background color
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            final LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(toolbarTitleColor);
    }

    /**
     * Works out tintColor, used for active controls and labels, and inactiveTintColor, used for
     * shuffle and repeat while off, then tints every control. Given -1 it reads the primary color
     * of the toolbar theme; if no toolbar theme attribute resolves, tintColor keeps its previous
     * value.
     */
    private void applyThemeColors(int toolbarTitleColor) {

        if (toolbarTitleColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTitleColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.tintColor = toolbarTitleColor;
            }
        } else {
            this.tintColor = toolbarTitleColor;
        }

        // inactiveTintColor starts equal to tintColor and becomes the theme's secondary color only
        // when a toolbar theme exists.
        this.inactiveTintColor = this.tintColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.tintColor);
        }

        // Play, pause, previous, next and the three text labels get the active tint; the lookups
        // are null-checked because the control layout may be missing.
        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textLabel = (TextView) findViewById(R.id.track_title);
        if (textLabel != null) {
            textLabel.setTextColor(tintColor);
        }

        textLabel = (TextView) findViewById(R.id.time_current);
        if (textLabel != null) {
            textLabel.setTextColor(tintColor);
        }

        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator recolor them for their mode after the service connects or the mode
        // changes.
        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        textLabel = (TextView) findViewById(R.id.time_total);
        if (textLabel != null) {
            textLabel.setTextColor(tintColor);
        }
    }

    /**
     * SEQUENTIAL and any unknown mode reset the shuffle icon and use the inactive tint; SHUFFLE
     * keeps the current icon and switches to the active tint. A missing indicator view makes this
     * a no-op.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }

        switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to the local playlist and separately to the service's playlist, since the
     * two can be different objects. Turning shuffle on shuffles the local list; the service list
     * is shuffled only when there is no local list or hasSameOrder reports a different order. The
     * mode is then committed to preferences, shown on the indicator and announced by a toast when
     * a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // With no service, or a service without a playlist, only the local list changes.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Written with commit, which finishes before the method returns, so getShuffleMode reads
        // the new mode immediately afterwards.
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name; getSavedShuffleMode turns it back with valueOf, so a stored
                // name must stay a ShuffleMode constant.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The menu paths pass null and change the mode silently; the indicator taps pass a
        // message.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * OFF and any unknown mode show the repeat icon with the inactive tint; ONE_TRACK switches to
     * the repeat-one icon and ALL_TRACKS to the repeat icon, both with the active tint. A missing
     * indicator view makes this a no-op.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }

        switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Unlike shuffle, the repeat mode reaches the service through its setRepeatMode method, then
     * the local playlist, the indicator and the preferences follow, with a toast only for a
     * non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }

    }

    /**
     * One preferences file for the shuffle and repeat settings, named after the app package rather
     * than this class, so every screen opening the same name shares the modes. The list position
     * uses getPreferences instead, a file private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference comes first and is read with OFF as its default; the playlist, then the
     * service, then OFF are consulted only when getSavedRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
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

    /**
     * Same order as getRepeatMode: saved preference read with SEQUENTIAL as default, then the
     * playlist, the service and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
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

    /**
     * valueOf throws IllegalArgumentException when the stored text is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored text is not a ShuffleMode constant
     * name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getPrefs();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Exactly one of play and pause is visible: pause only while isPlaying is true and the service
     * holds this screen's playlist, so playback of another playlist still shows play here. The
     * buttons are looked up again if their fields were never set.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean isActive = isPlaying && serviceHasThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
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
     * True only when a service is bound, a local playlist exists and isSamePlaylist matches the
     * service's list. It gates seeking, previous and next, the handling of player broadcasts and
     * the play or pause state.
     */
    private boolean serviceHasThisPlaylist() {
        final boolean rc;

        if (audioService != null && playlist != null) {
            Playlist serviceListArray = audioService.getPlaylist();
            rc = playlist.isSamePlaylist(serviceListArray);
        } else {
            rc = false;
        }

        return rc;
    }

    /**
     * Brings the seek bar, times, title and play or pause buttons in line with the service. With
     * this playlist in the service and a track loaded, the bar's maximum becomes the duration and
     * its progress the position, and polling starts while playing. Otherwise everything resets to
     * 0:00 with the no_track title, the current time starts blinking and the rows are redrawn. A
     * layout without a seek bar makes the whole method a no-op.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is looked up on every call because onStop drops the field.
            boolean enable = audioService != null && serviceHasThisPlaylist();
            if (enable) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no title is known yet, or the title is the no_track placeholder, so
                    // a title set by a broadcast or an error message is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getPosition();
                    final String timeStr;
                    // The service reports -1 for an unknown position; the bar then goes to 0 and
                    // the label to 0:00. Duration -1 likewise gives 0:00 as the total.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = NO_TIME;
                    }

                    setCurrentTimeText(timeStr);

                    // The duration is asked for again here; setMax above used the value from the
                    // earlier call.
                    int duration = audioService.getDuration();
                    String totalTime = duration != -1 ? TimeFormatter.format(duration) : NO_TIME;
                    setTotalTimeText(totalTime);

                    // Polling starts only while playing; progressRunnable reschedules itself every
                    // 1000 ms until isPlaying turns false.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    // The service isn't ready so reset the seek bar
                    seekBar.setProgress(0);
                }

                // Each call installs a new listener, replacing the previous one. Only drags by the
                // user seek, and only while the service holds this playlist; the time label
                // follows the thumb either way, as long as a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress,
                                                  final boolean fromuser) {
                        if (fromuser && audioService != null) {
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
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText(NO_TIME);
                setTotalTimeText(NO_TIME);

                setTrackTitle(getString(R.string.no_track));
                startBlinking();

                // The rows are redrawn so their per-row playback indicators drop any state from
                // this playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Connection to the player service. On connect it refreshes the UI, reconciles the playlists,
     * runs a pending autoplay and updates both indicators; disconnect only clears serviceBound and
     * leaves audioService set.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {

            // The binder carries a reference to the service; everything after this line uses
            // audioService directly.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;
            updatePlayerUi();

            // Paused on this playlist: the blink timer is stopped so the paused time label stops
            // toggling.
            if (audioService != null && serviceHasThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkRunnable != null) {
                    blinkRunnable.stop();
                }
            }

            // With an empty service playlist this screen's list is installed. With the same
            // playlist, the activity adopts the service's instance and gives it to the adapter, so
            // activity, adapter and service share one current index and order. A service playing a
            // different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);

                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Assigning the service's object here means later changes of shuffle order or
                    // current index are seen by both sides without copying.
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Here autoplay does not check the player's state, unlike refreshPlaylistView; the
                // requested row starts whatever the service was doing.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = NO_ROW;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the service process goes away, not on unbindService; audioService is kept,
        // which is why playTrackAt can find a service while serviceBound is false.
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it names the shared cache file and the
     * per-screen file through setCurrentFile and mergeCacheFile, then starts a CacheSyncTask to
     * reconcile the playlist's items with the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // setCurrentFile is called before mergeCacheFile, so the per-screen file is handled
            // after the shared file has been set.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audioplayer_1635691395_c596a3664b_cache.dat");
            // A new task is created on every connect; the previous one, if any, was already
            // cancelled by onStop.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audioplayer_1635691395_c596a3664b.this;
            cacheTask.execute();
        }

        // Called only if the service process goes away; unbindService in onStop does not trigger
        // it.
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Needs both the timer and a looked-up current-time view; before setCurrentTimeText has run
     * once currentTimeView is null and nothing blinks. The label is made visible at the start of
     * each blink period.
     */
    private void startBlinking() {
        if (blinkRunnable != null && currentTimeView != null) {
            blinkRunnable.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Blink the current time text
    private BlinkTimer blinkRunnable = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // Each run flips the current-time label between visible and invisible;
                    // BlinkTimer decides when runs happen and stops them on stop().
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    // Update the seek bar and current time text while the player is actively playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // A null service or seek bar ends the polling chain; onStop drops the seek bar, so
            // polling stops while the screen is stopped.
            if (audioService == null || seekBar == null) {
                return;
            }

            final int seekPos = audioService.getPosition();
            final String timeStr;
            if (seekPos != -1) {
                seekBar.setProgress(seekPos);
                timeStr = TimeFormatter.format(seekPos);
            } else {
                seekBar.setProgress(seekPos);
                timeStr = NO_TIME;
            }

            setCurrentTimeText(timeStr);

            // Reposted only while playing; once paused or stopped the label and bar keep the last
            // position.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        final String rc = "Audio".toLowerCase() + "_event";
        return rc;
    }

    // True if the named file exists in the audio cache
    private boolean isCachedFilePresent(String cacheFilename) {
        // False without a cache service or with a null or empty name; otherwise true when a file
        // exists at the path the cache service gives for that name.
        final AudioCacheService cache = audioCacheService;
        return cache != null && cacheFilename != null && cacheFilename.length() > 0
                && new File(cache.getItemPath(cacheFilename)).exists();
    }

    // Keeps the cache item states in step with the playlist and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute. Runs in the background through this reference,
         * reading the playlist, the player and the cache service, and returns whether any item's
         * cache flag or state changed so onPostExecute can redraw the list once. The AsyncTask is
         * raw, so the result travels as Object and is cast back to Boolean.
         */
        Audioplayer_1635691395_c596a3664b activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Works through every row of the playlist and changes only items the cache contains,
         * except the row the service is playing, which always gets a playback state.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Captured once; the loops below read activity.playlist again, so a playlist swapped
            // on the main thread during the run changes which list is walked.
            final Playlist playlist = activity.playlist;
            boolean changed = false;
            final AudioCacheService cache = activity.audioCacheService;

            // Without a playlist or without a cache service nothing changes and the task returns
            // false.
            if (playlist != null && cache != null) {
                // Both settings are read once per run: onlyKeepDownloaded follows isCacheEnabled,
                // autoDownload follows isAutoDownloadEnabled.
                final boolean onlyKeepDownloaded = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a player, the reconciliation below also maintains playback states; without
                // one, only pinned and downloaded items are reconciled.
                if (activity.audioService != null) {
                    final boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem selectedItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int size = activity.playlist.size();
                    // isCancelled is checked on every item, so the cancel in onStop ends the walk
                    // part-way.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        // Cache entries are keyed by the item's URI.
                        final String key = item.uri;
                        final boolean isSelected = item.isSameAs(selectedItem);

                        if (cache.containsItem(key)) {

                            CacheItem cacheItem = cache.getCacheItem(key);
                            // A pinned item stays pinned only when caching is on and its file
                            // exists; otherwise setItemFlag clears it. Example: caching off and a
                            // pinned item whose file is present gives the flag false.
                            if (cacheItem.pinned) {
                                if (!(onlyKeepDownloaded && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    cache.setItemFlag(key, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // An unpinned downloaded item is flagged when caching is on and
                                // its file exists, otherwise its state drops to NONE; either way
                                // the list counts as changed.
                                if (onlyKeepDownloaded && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    cache.setItemFlag(key, true);
                                } else {
                                    cache.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // The state is read from the cacheItem fetched above.
                            final CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, a queued item starts downloading when it is
                            // downloadable and not a live stream. Otherwise a PLAYING or STREAMING
                            // state on any row that is not the service's current item of this
                            // playlist becomes STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cache.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) && (!sameList || !isSelected)) {
                                // Playback of this item was abandoned
                                cache.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current row of this playlist gets STREAMING or PLAYING
                        // while playing, or PAUSED while paused; this also runs for items the
                        // cache does not contain, and a stopped player leaves the state alone.
                        if (sameList && isSelected) {
                            if (activity.audioService.isPlaying()) {
                                changed = true;
                                if (activity.audioService.isStreaming()) {
                                    cache.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                } else {
                                    cache.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                changed = true;
                                cache.setItemStatus(key, CacheItem.CacheState.PAUSED);
                            }
                        }
                    }
                } else {
                    // No audio service
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String key = item.uri;

                        if (cache.containsItem(key)) {

                            CacheItem cacheItem = cache.getCacheItem(key);
                            if (cacheItem.pinned) {
                                if (onlyKeepDownloaded && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                cache.setItemFlag(key, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (onlyKeepDownloaded && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    cache.setItemFlag(key, true);
                                } else {
                                    cache.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                            }
                            // Every pinned or downloaded item that reached this point was
                            // modified, so the list is marked changed.
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed to Boolean because the raw AsyncTask returns Object.
            return changed;
        }

        /**
         * Runs on the main thread; the list is redrawn only when something changed, the task was
         * not cancelled and the RecyclerView exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

    }

    /**
     * The instance state is read in onCreate from the same bundle; this override only lets the
     * base class restore its own part.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the player service once, binds the cache service, registers the three local receivers
     * unless already registered, and refreshes the UI. In a new instance audioService is null at
     * this point, so this first updatePlayerUi shows the no-track state until onServiceConnected
     * calls it again.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested covers the time between bindService and onServiceConnected, so a quick
        // stop-start cycle does not stack a second bind; onStop clears it together with
        // serviceBound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            final Intent startIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null,
                    Audioplayer_1635691395_c596a3664b.this, AudioService.class);
            startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);

        }

        // The cache service is bound alongside; cacheConnection then sets its cache files.
        if (!cacheServiceBound) {
            // The flag takes bindService's return value directly, so a failed bind leaves it false
            // and the next onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field is null after onStop, so every start registers a fresh receiver; the
        // checks also prevent double registration if onStart runs twice without onStop.
        if (audioServiceReceiver == null) {
            // Register to receive local broadcasts from the audio player service
            final IntentFilter filter = new IntentFilter(STATE_CHANGED_ACTION);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
            filter.addAction(POSITION_CHANGED_ACTION);
            filter.addAction(TRACK_CHANGED_ACTION);
            filter.addAction(ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Register to receive local broadcasts from the set ringtone service
            final IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION);
            filter.addAction(RINGTONE_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Register to receive local broadcasts from the playlist manager
            final IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            filter.addAction(PLAYLIST_SAVED_ACTION);
            filter.addAction(PLAYLIST_EXPANDED_ACTION);
            filter.addAction(PLAYLIST_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the connections arrive, so it works with whatever audioService the activity
        // still holds.
        updatePlayerUi();
    }

    /**
     * Tears down in order: an expandable playlist is saved unless the manager is already saving,
     * the cache sync is cancelled, both services are unbound, every receiver is unregistered, the
     * cached views are dropped and the spinner stops. After this no broadcast reaches the stopped
     * screen.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipping the save while the manager is already saving avoids queuing a second save
        // behind it.
        if (this.playlistExpandable && !Audioplayer_1635691395_c596a3664b_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // cancel(true) also interrupts the background thread; onPostExecute is then not called.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService does not call onServiceDisconnected, so the flags are reset here;
        // audioService itself stays until onDestroy.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // The cache reference is cleared here as well, so the menu actions fall back to intents
        // until the next connection.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            // Remove as a local broadcast receiver
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            // Remove as a local broadcast handler
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            // Remove as a local broadcast handler
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // setTrackTitle and updatePlayerUi look the views up again; a null seekBar also ends the
        // progress polling.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressStartPending, so a pending spinner is not restarted by the next menu
        // creation.
        stopRefreshSpinner();
    }

    /**
     * Cancels a running info fetch, forgets the pending item and the service reference, and stops
     * the blink timer before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        // Dropped only here; onStop leaves the reference in place for the next start.
        audioService = null;

        if (blinkRunnable != null) {
            blinkRunnable.stop();
        }

        super.onDestroy();
    }

    /**
     * Return from the system write-settings screen. With the permission now granted and a request
     * still pending, the same code and row go through setSoundWithPermission, which adds the
     * storage-permission step; without it the pending request is dropped. Other request codes only
     * reach super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both fields must still hold a request; the confirm dialog's cancel paths may
                // have cleared them before the settings screen was left.
                if (permissionRequestCode != -1 && pendingPosition != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingPosition);
                }
            } else {
                permissionRequestCode = PERMISSION_REQUEST_CODE_DEFAULT;
                pendingPosition = NO_ROW;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the storage-permission answer for codes 1 to 3 and sets the sound on the row stored
     * in pendingPosition; other codes go to super. The pending state is cleared afterwards
     * whatever the code or the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERM_REQUEST_SET_RINGTONE:
                // grantResults can be empty when the request is interrupted, hence the length
                // check. pendingPosition holds the row index that was stored when the request was
                // made.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERM_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERM_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every outcome, so a denied request cannot act on a later answer.
        permissionRequestCode = PERMISSION_REQUEST_CODE_DEFAULT;
        pendingPosition = NO_ROW;
    }

    /**
     * Writes the dialog, fetch, spinner, refresh, expandability and title state for onCreate to
     * read back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is written only when set, so its absence on restore means no fetch was
        // running; AudioItem must be Parcelable for this.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }

        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // not written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }

        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        // progressStartPending is saved so a spinner requested before the menu existed survives
        // recreation.
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressStartPending);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, this.playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);

    }

    /**
     * The list position is saved on every pause, so returning to the screen or refreshing the list
     * scrolls back to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        // Cleared here; on a configuration change onRetainCustomNonConfigurationInstance sets it
        // again afterwards.
        retainedInstance = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player-state name and current index, in this activity's private preferences;
     * restoreListPosition reads back the row.
     */
    private void saveListPosition() {
        // Save the playlist's scroll position
        if (layoutManager != null) {
            // Returns NO_POSITION when no row is fully visible, for example with an empty list or
            // a row taller than the view.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_POSITION_KEY, firstItem);

                    // Player state and current index are stored only with a playlist; the row
                    // position is stored anyway.
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the screen
                    // goes on.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or row 0 when nothing was saved; it runs on every playlist
     * refresh.
     */
    private void restoreListPosition() {
        // Restore playlist's scroll position
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstItem = prefs.getInt(LIST_POSITION_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml; true otherwise, which lets the info dialog
     * start a stream fetch.
     */
    private boolean isNewLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flag that the activity instance is being retained across a configuration change
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reloads the content ad into the same layout that onCreate filled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Dispatches control taps by view id. Play, pause and stop need a service; previous and next
     * go through the service only when it holds this playlist and otherwise move the local cursor
     * without playing. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();
        // Play hands this playlist to the service before starting it, so a service playing another
        // list switches over; auto-resume is left as it is here, unlike playTrackAt.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                final Intent intent = new Intent(audioService.getPlayAction(),
                        null, Audioplayer_1635691395_c596a3664b.this, audioService.getClass());
                // The service plays the playlist's current index, which previous and next may have
                // moved while the service held another list; without a playlist it plays row 0.
                intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop go to the service as commands even when it is playing another
            // screen's playlist.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, Audioplayer_1635691395_c596a3664b.this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, Audioplayer_1635691395_c596a3664b.this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // serviceHasThisPlaylist is true only with a bound service, so audioService is non-null
            // on this branch.
            if (serviceHasThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, Audioplayer_1635691395_c596a3664b.this, audioService.getClass()));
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
            // serviceHasThisPlaylist is true only with a bound service, so audioService is
            // non-null here as well.
            if (serviceHasThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, Audioplayer_1635691395_c596a3664b.this, audioService.getClass()));
            } else if (playlist != null) {
                // Only the local playlist moves, marked as a manual advance; nothing plays until
                // play is tapped.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The current mode comes from getShuffleMode, which reads the preferences first, so
            // the toggle follows the stored setting.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Example: stored mode OFF gives ONE_TRACK with the repeating-current-song toast; a
            // second tap gives ALL_TRACKS, a third OFF.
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
     * Menu entries mirror the controls. The shuffle entries leave handled false, so the base class
     * also receives them; the repeat entries count as handled only with a playlist; anything
     * unhandled goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            // Menu changes pass no message, so the mode changes without a toast.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Without a playlist the repeat entries do nothing here and fall through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // This entry only shows the no-current-track toast and counts as handled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved first so refreshPlaylistView can scroll back to it after
            // the expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Share text is built from the service's now-playing title, unless it is empty or the
            // placeholder, with the URI appended for remote items. Without a track it describes
            // the playlist's current row, and if still empty it names the app in the listening_to
            // string.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    // Example: now-playing "Morning Show" on a remote item gives the listening_to
                    // text for "Morning Show", a space and the item's URI.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no track; describeItem already wraps the text
                    // in the listening_to string.
                    shareText = describeItem(playlist.getCurrentItem());
                }

                // Last resort: the app name resolved from appNameId goes into the listening_to
                // string.
                if (shareText.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameId);
                    shareText = getString(R.string.listening_to, appName);
                }

                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;

            // Stop is sent as a service command; the entry counts as handled even without a
            // service.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Audioplayer_1635691395_c596a3664b.this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        // Unhandled entries and the shuffle entries reach the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Keeps share as an always-visible action with its icon when shareInMenu is set, else removes
     * it. The refresh entry stays only when needRefreshAction is set; if an expand started before
     * the menu existed, the spinner starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu resource file.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        // refreshMenuItem must be set before startRefreshSpinner runs, or the spinner would only
        // be marked pending again.
        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStartPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // SEQUENTIAL checks the off entry and every other shuffle mode checks the on
                // entry.
                int katan_res = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = subMenu.findItem(katan_res);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Off is the default; only ONE_TRACK and ALL_TRACKS select another entry.
                int katan_res = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        katan_res = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        katan_res = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = subMenu.findItem(katan_res);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
     * callers pass only the ringtone, notification or alarm types.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int rc;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                rc = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                rc = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                rc = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(rc);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream and, for the ringtone type, that the device has telephony; each
     * failure shows its own toast. When all pass, SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setRingtoneFromItem(int index, int type) {
        boolean externalStorageMounted = isExternalStorageMounted();
        if (externalStorageMounted) { // If external storage mounted/ready

            if (playlist != null) {

                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {

                    // Live streams have no file to copy, so every sound type is refused for them
                    // with the type's label in the message.
                    if (item.type.isLiveStream()) {
                        String typeLabel = getRingtoneTypeLabel(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) { // Ringtones need telephony

                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are allowed on devices without it.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {
                        // The service reports its outcome as RINGTONE_SET or RINGTONE_ERROR, the
                        // two actions SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(Audioplayer_1635691395_c596a3664b.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else { // External storage not mounted/ready
            String typeLabel = getRingtoneTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Managed dialogs: each id is built once and reused by showDialog until removeDialog discards
     * it. Dialog 2 inflates the info layout into trackInfoView, and its OK or cancel clear
     * showingTrackInfo; dialog 3 is an indeterminate progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog rc;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                rc = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int whichButton) {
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

            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate because the info tasks report no progress.
                ProgressDialog progDlg = new ProgressDialog(this);
                rc = progDlg;
                progDlg.setMessage(getString(R.string.getting_track_info));
                progDlg.setIndeterminate(true);
                progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only an active fetch is cancelled and the dialog removed; without a task
                        // the cancelled dialog stays cached for the next request.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                rc = super.onCreateDialog(id);
                break;
        }

        return rc;
    }

    /**
     * Runs on every showDialog. For dialog 2 it fills the sections from the trackInfo fields; for
     * dialog 3 it starts the fetch for pendingItem, so the progress dialog and the work begin
     * together.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The fields are shown only while showingTrackInfo is set; otherwise the dialog
                // keeps whatever text it had.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title falls back to the track-has-no-title string.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        tv.setText(title);
                    }

                    // Artist, album, year, stream status and description follow one pattern:
                    // heading, divider and text are visible only when the text is non-empty,
                    // otherwise all three are GONE, so the dialog shows no empty sections.
                    View head = trackInfoView.findViewById(R.id.artist_heading);
                    View heading2 = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (head != null) {
                            head.setVisibility(View.VISIBLE);
                        }

                        if (heading2 != null) {
                            heading2.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (head != null) {
                            head.setVisibility(View.GONE);
                        }

                        if (heading2 != null) {
                            heading2.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    head = trackInfoView.findViewById(R.id.album_heading);
                    heading2 = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (head != null) {
                            head.setVisibility(View.VISIBLE);
                        }

                        if (heading2 != null) {
                            heading2.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (head != null) {
                            head.setVisibility(View.GONE);
                        }

                        if (heading2 != null) {
                            heading2.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    head = trackInfoView.findViewById(R.id.year_heading);
                    heading2 = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (head != null) {
                            head.setVisibility(View.VISIBLE);
                        }

                        if (heading2 != null) {
                            heading2.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (head != null) {
                            head.setVisibility(View.GONE);
                        }

                        if (heading2 != null) {
                            heading2.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    head = trackInfoView.findViewById(R.id.shoutcast_heading);
                    heading2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (head != null) {
                            head.setVisibility(View.VISIBLE);
                        }

                        if (heading2 != null) {
                            heading2.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (head != null) {
                            head.setVisibility(View.GONE);
                        }

                        if (heading2 != null) {
                            heading2.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    head = trackInfoView.findViewById(R.id.description_heading);
                    heading2 = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (head != null) {
                            head.setVisibility(View.VISIBLE);
                        }

                        if (heading2 != null) {
                            heading2.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restore scroll positions after dialog is made visible
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The saved scroll offset is reapplied only inside the description
                            // branch, so a dialog without a description does not restore it.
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
                        if (head != null) {
                            head.setVisibility(View.GONE);
                        }

                        if (heading2 != null) {
                            heading2.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case DIALOG_GETTING_TRACK_INFO:
                // A missing item posts the dialog's removal and a toast instead of fetching.
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    // Live streams fetch stream status; files and assets read their tags through a
                    // TrackInfoCallback.
                    if (item.type.isLiveStream()) {

                        // A URI equal to lastBadHtml skips the network fetch and shows the dialog
                        // with empty stream info.
                        boolean wantToCheckLastBad = isNewLastBadHtml(item.uri);
                        if (wantToCheckLastBad) {
                            this.pendingItem = item;
                            StreamInfoTask.DownloadListener2 onResultTask = new StreamInfoTask.DownloadListener2() {
                                @Override
                                public void onStreamInfo(final StreamInfo result) {
                                    // Show the track info
                                    showTrackInfo(item, result);
                                }

                                // A status page that could not be read (-1) or understood (-3)
                                // becomes lastBadHtml, so isNewLastBadHtml skips that stream
                                // next time.
                                @Override
                                public void onError(String html, int code) {
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            // The task is kept in trackInfoTask so the progress dialog's cancel or
                            // onDestroy can cancel it; the stream URI is its only argument.
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(onResultTask);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            // StreamInfo.empty() makes showTrackInfo take its branch without
                            // stream lines.
                            showTrackInfo(item, StreamInfo.empty());
                        }

                    } else { // If not a stream...
                        this.pendingItem = item;

                        TrackInfoCallback resultTask = new TrackInfoCallback() {
                            // Fills dialog 2 as showTrackInfo does, with the file's tags as
                            // artist, album and year; a file without tags (null) leaves them
                            // empty.
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                trackInfoTask = null;
                                pendingItem = null;
                                // The progress dialog is removed rather than dismissed, so the
                                // next request builds a new one and its preparation starts a new
                                // fetch.
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = item.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        // Assets are opened through the asset manager; any other item is handed to
                        // FileInfoTask by URI.
                        if (item.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(resultTask);
                            trackInfoTask = assetInfoTask;
                            try {
                                final String uri = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                String assetFileName;
                                // Example: folder "music" with uri "a.mp3" opens "music/a.mp3"; a
                                // null or empty folder opens "a.mp3".
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetFileName = assetFolder + "/" + uri;
                                } else {
                                    assetFileName = uri;
                                }

                                // openFd throws IOException when the asset cannot be opened, which
                                // lands in the catch below.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                            } catch (final IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                // The removal and toast are posted so they run after the current
                                // showDialog call has finished with the dialog.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            int rcid = R.string.unable_to_get_track_info;
                                            Toast.makeText(Audioplayer_1635691395_c596a3664b.this,
                                                    getString(rcid, item.title, ioe.getMessage()),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset items go to FileInfoTask with their URI; the same callback
                            // fills the dialog.
                            final FileInfoTask streamLoadTask = new FileInfoTask(resultTask);
                            trackInfoTask = streamLoadTask;
                            streamLoadTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // Posted for the same reason as the asset failure: the dialog is still being
                    // prepared when this runs.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audioplayer_1635691395_c596a3664b.this, R.string.no_item_for_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });

                }

                break;

            default:
                break;
        }

    }

    /**
     * Receives stream results. It clears the task and pending item at once, then posts the rest to
     * the handler's thread so the dialog is built there whichever thread the task calls from.
     * Example: item "Radio" with song title "Song" gives the title "Radio", a blank line and
     * "Song"; artist, album and year are set empty on this path.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {
        trackInfoTask = null;
        pendingItem = null;
        // The handler is created in the field initializer, so this branch always runs.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcast;
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The empty result is recognised by identity with StreamInfo.empty(). Any
                    // other result adds the stream status lines.
                    if (result != null && result != StreamInfo.empty()) {
                        // The platform's line separator joins the title parts and the status
                        // lines.
                        String r = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + r + r
                                    + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Status lines in order: online when status is non-zero, else offline;
                        // current and unique listeners; peak; maximum; bitrate, each on its own
                        // line.
                        shoutcast = getString(result.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline
                        )
                                + r
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + r
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + r
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + r
                                + getString(R.string.metadata_bitrate, result.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    // Artist, album and year are cleared so values from an earlier file lookup do
                    // not appear for a stream.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result always starts at the top of the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast gets the text and is shown.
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
     * OK and Cancel share clickListener, which tells them apart by its which argument; dismissing
     * without a button, such as with the back key, goes to onCancelListener.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener onCancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();

    }

    /**
     * Settings.System.canWrite exists from API 23; on older versions WRITE_SETTINGS is granted at
     * install time, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Stores the pending request, then asks first; OK opens the system write-settings page for
     * this package with request code 50, and onActivityResult picks the request up on return. The
     * negative button, any other button and a cancel clear the pending state.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {

        permissionRequestCode = requestCode;
        pendingPosition = position;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Go to the system settings screen, let the user modify the system setting,
                        // then return to the app
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package in this URI must match the application id, or the settings
                        // page shows another app's switch.
                        intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                        startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Do nothing
                        permissionRequestCode = PERMISSION_REQUEST_CODE_DEFAULT;
                        pendingPosition = NO_ROW;
                        break;

                    default:
                        // Do nothing
                        permissionRequestCode = PERMISSION_REQUEST_CODE_DEFAULT;
                        pendingPosition = NO_ROW;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Do nothing
                permissionRequestCode = PERMISSION_REQUEST_CODE_DEFAULT;
                pendingPosition = NO_ROW;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * True when the device reports a phone type other than NONE; without a TelephonyManager it
     * returns true, so the ringtone entry is still offered.
     */
    private boolean hasTelephony() {
        final boolean rc;

        TelephonyManager telmgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telmgr != null) {
            rc = telmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            rc = true;
        }

        return rc;

    }

    /**
     * Only MEDIA_MOUNTED counts; read-only media, MEDIA_MOUNTED_READ_ONLY, returns false because
     * the sound file has to be written.
     */
    private static boolean isExternalStorageMounted() {
        final boolean rc;

        final String state = Environment.getExternalStorageState();
        rc = Environment.MEDIA_MOUNTED.equals(state);

        return rc;
    }

    /**
     * For expandable playlists, coming back from stopped re-reads the manager's status: EXPANDED
     * starts a new expand, SAVED reloads the file with a one-day maximum age, and other statuses
     * do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();

            // readStatus reports what the manager last did with this playlist.
            final PlaylistStatus status = Audioplayer_1635691395_c596a3664b_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECS_PER_DAY);
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts, appends the URI for remote
     * items, and wraps the text in the listening_to string. Example: title "Tide", album "Sea",
     * year "1999" gives "Tide (Sea, 1999)"; title "Tide" alone gives "Tide".
     */
    private String describeItem(AudioItem item) {
        String titleText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses appear only when at least one of album, artist or year is
                // present; example: only artist "Ana" gives "Tide (Ana)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // The title is non-empty at this point, so a remote item always gets a space
                // before its URI.
                if (item.isRemote()) {
                    titleText = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    titleText = title;
                }

            } else {
                // Without a title the URI is used alone; with neither, an empty text goes into the
                // listening_to string.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    titleText = item.uri;
                }
            }
        }

        // The listening_to string is applied on every path, including the empty one.
        return getString(R.string.listening_to, titleText);
    }

    /**
     * Builds the long-press menu for one row. Each entry carries the row index as its item id and
     * its action as the group id; the ringtone entry also needs telephony, and every entry needs
     * its feature switch. A missing playlist or an invalid row adds nothing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int rowIndex) {
        if (playlist == null || !playlist.isValidIndex(rowIndex)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(rowIndex);

        // The track-info entry and the item title header appear only when the row has an item;
        // otherwise a generic header is used.
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(GROUP_ITEM_DETAILS, rowIndex, ORDER_DEFAULT, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The telephony check here hides the ringtone entry; setRingtoneFromItem checks it again
        // in case it is reached another way.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(GROUP_SET_RINGTONE, rowIndex, ORDER_DEFAULT, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled) {
            menu.add(GROUP_SET_NOTIFICATION, rowIndex, ORDER_DEFAULT, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled) {
            menu.add(GROUP_SET_ALARM, rowIndex, ORDER_DEFAULT, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(GROUP_SHARE, rowIndex, ORDER_DEFAULT, R.string.audio_context_menu_share);
        }

    }

    /**
     * Reads the row from the item id and the action from the group id. Sound entries go through
     * canWriteSettings to setSoundWithPermission or requestWriteSettingsPermission; track info
     * stores the item and shows the progress dialog, whose preparation starts the fetch; cache
     * entries use the bound cache service or, without one, a start-service intent. Handled groups
     * return true and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        // The item id is the row index set in onCreateContextMenu, so row 0 arrives as id 0.
        final int rowIndex = item.getItemId();
        if (rowIndex == MENU_NOT_SET) {
            return super.onContextItemSelected(item);
        }

        final int templateGroupId = item.getGroupId();

        switch (templateGroupId) {

            // The share text is built from the chosen row, not from the playing track.
            case GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(rowIndex);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            if (shareText.length() == 0) {
                                String appName = AppInfo.getAppName(this, appNameId);
                                shareText = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);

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

            // Write-settings permission comes first; setSoundWithPermission then handles the
            // storage permission and the actual request.
            case GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // Before API 23 canWriteSettings is always true, so the settings page is never
                    // opened there.
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERM_REQUEST_SET_RINGTONE, rowIndex);
                    } else { // If the app does not have permission to write settings
                        requestWriteSettingsPermission(PERM_REQUEST_SET_RINGTONE, rowIndex);
                    }
                }
                break;

            case GROUP_SET_NOTIFICATION:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERM_REQUEST_SET_NOTIFICATION, rowIndex);
                    } else { // If the app does not have permission to write settings
                        requestWriteSettingsPermission(PERM_REQUEST_SET_NOTIFICATION, rowIndex);
                    }
                }
                break;

            case GROUP_SET_ALARM:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERM_REQUEST_SET_ALARM, rowIndex);
                    } else { // If the app does not have permission to write settings
                        requestWriteSettingsPermission(PERM_REQUEST_SET_ALARM, rowIndex);
                    }
                }
                break;

            // Only stores the item and shows dialog 3; the fetch itself starts in onPrepareDialog.
            case GROUP_ITEM_DETAILS:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(rowIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Builds a PendingIntent that plays this row through AudioService, carrying the
            // playlist id, the manager's action prefix, the title when non-empty and a nested
            // PendingIntent that reloads the playlist file, then asks for the download with it.
            // Live streams and non-downloadable items are skipped.
            case GROUP_DOWNLOAD_AND_PLAY:
                // Download the item, then play it
                if (this.playlist != null) {
                    final AudioItem downloadItem = this.playlist.getItem(rowIndex);

                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        // RequestCodes.next() supplies the request code for the play intent; the
                        // nested load intent asks it again for its own.
                        final int pi1RequestCode = RequestCodes.next();
                        final Playlist pi1Playlist = this.playlist;
                        final String pi1Title = downloadItem.title;
                        final Intent pi1Intent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY", null,
                                Audioplayer_1635691395_c596a3664b.this, AudioService.class);

                        pi1Intent.putExtra(EXTRA_TRACK_INDEX, rowIndex);
                        pi1Intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (pi1Playlist != null) {
                            pi1Intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", pi1Playlist.id);
                        }
                        pi1Intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1635691395_c596a3664b_PlaylistManager.getActionPrefix());
                        if (pi1Title != null && !pi1Title.isEmpty()) {
                            pi1Intent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", pi1Title);
                        }

                        // createLoadIntent builds the manager intent that loads PLAYLIST_FILENAME;
                        // it is wrapped so the player can load the list while this screen is gone.
                        Intent loadIntent = Audioplayer_1635691395_c596a3664b_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        pi1Intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pi1 = PendingIntent.getService(this, pi1RequestCode, pi1Intent, 0);

                        if (pi1 != null) {
                            // With a bound cache service the request goes by method call;
                            // otherwise a DOWNLOAD intent with autoplay and the PendingIntent
                            // starts the cache service.
                            if (this.audioCacheService != null) {
                                // The cache service starts the player once the download has finished
                                this.audioCacheService.download(downloadItem.uri, false, true, pi1);
                            } else {
                                // Get the file via the cache service
                                final Intent downloadIntent = new Intent(CACHE_ACTION_DOWNLOAD,
                                        null, this.getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra(EXTRA_FROM_URI, downloadItem.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", pi1);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Live streams and non-downloadable items are skipped; without a bound cache service
            // the download is started by intent with autoplay off.
            case GROUP_DOWNLOAD:
                if (this.playlist != null) {
                    final AudioItem networkItem = this.playlist.getItem(rowIndex);
                    if (networkItem != null && networkItem.isDownloadable() && !networkItem.type.isLiveStream()) {

                        // The application context is used for the intent; the bound service's
                        // downloadFile is called directly otherwise.
                        if (this.audioCacheService == null) {
                            // Get the file via the cache service
                            final Intent downloadIntent = new Intent(CACHE_ACTION_DOWNLOAD,
                                    null, this.getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra(EXTRA_FROM_URI, networkItem.uri);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.downloadFile(networkItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one the entry does nothing but still
            // counts as handled.
            case GROUP_CANCEL_DOWNLOAD:
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem downloadItem2 = this.playlist.getItem(rowIndex);
                    if (downloadItem2 != null) {
                        this.audioCacheService.cancelDownload(downloadItem2.uri);
                    }
                }
                break;

            // Deletion works with or without a bound cache service: by method call when bound,
            // otherwise by a DELETE intent with the item's URI.
            case GROUP_DELETE_FROM_CACHE:
                if (this.playlist != null) {
                    final AudioItem deletionItem = this.playlist.getItem(rowIndex);

                    if (deletionItem != null) {
                        if (this.audioCacheService == null) { // No cache service bound yet, so let the service handle the deletion
                            final Intent deleteIntent = new Intent(CACHE_ACTION_DELETE, null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(EXTRA_FROM_URI, deletionItem.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCached(deletionItem.uri);
                        }
                    }
                }
                break;

            // Both play groups do the same thing, playTrackAt with the row.
            case GROUP_PLAY_ITEM:
            case GROUP_PLAY_ITEM_FROM_CACHE:
                playTrackAt(rowIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Acts only when the row is the current track of the playlist the service holds;
            // resume position 0 and auto-resume off are set before the pause command.
            case GROUP_PAUSE_CURRENT_TRACK:
                if (audioService != null && this.playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, Audioplayer_1635691395_c596a3664b.this, audioService.getClass()));
                }
                break;

            // Same condition as pause; any other row is left alone.
            case GROUP_STOP_CURRENT_TRACK:
                if (audioService != null && this.playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, Audioplayer_1635691395_c596a3664b.this, audioService.getClass()));
                }
                break;

            // For the current track of this playlist the service seeks to 0 and the cache progress
            // is reset; for any other row only the cache progress is reset, and only with a cache
            // service. The rows are redrawn when either happened.
            case GROUP_REWIND_CURRENT_TRACK:
                if (audioService != null && this.playlist != null) {
                    boolean updateView = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {

                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(rowIndex), 0);
                        }
                        updateView = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(rowIndex), 0);
                        updateView = true;
                    }

                    // Update the playlist adapter's view
                    if (updateView) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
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

    // Moves the player service over to the given playlist, keeping its current track where possible
    private void migrateServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded or expanded playlist to the service while keeping the track it
        // plays. Nothing happens without a service or a new list; a service without a playlist
        // simply receives the new one.
        if (audioService == null || newPlaylist == null) {
            return;
        }

        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // In the receivers playlist already is newPlaylist. If the service's list equals it,
            // no index is mapped; if it is another playlist altogether, the service is left alone
            // and the method returns.
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // The service's current index is kept when it still points at the playing item;
                // otherwise the item is looked up in the new list by item, then by URI. Example:
                // current index 3 no longer holding the playing item, which sits at 5 in the new
                // list, gives index 5.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }

                // An index of -1 or out of range leaves the new list's current index as it was.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new list takes over the service's playback state so the rows show the right
            // indicator.
            newPlaylist.playerState = audioService.getState();
        }

        // Resume position is reset, while auto-resume is not changed here.
        audioService.setPlaylist(newPlaylist);
        audioService.resumePosition = 0;
    }

    /**
     * Hands the current playlist to the manager and sends the save action with the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(ACTION_PLAYLIST_SAVE,
                null, this, Audioplayer_1635691395_c596a3664b_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Audioplayer_1635691395_c596a3664b_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Expands the refresh entry's action view when the menu exists; before that only
     * progressStartPending is set, for onCreateOptionsMenu to act on.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the pending start.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressStartPending = false;
    }

    /**
     * Handles player broadcasts only while the service holds this playlist, so events from another
     * playlist's playback do not touch this screen. STATE_CHANGED updates title, buttons, seek bar
     * and blinking and redraws the rows; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED
     * and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            // Checked before the action is read, so even errors from another playlist's playback
            // are ignored here.
            if (!serviceHasThisPlaylist()) {
                return;
            }

            // Handle the message
            if (STATE_CHANGED_ACTION.equals(action)) {
                String stateLabel = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state extra must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateLabel);

                switch (state) {
                    // Preparing shows the now-playing title and the pause button, resets the bar
                    // and time, and starts the blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        startBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText(NO_TIME);
                        break;

                    // Stopped resets the bar and time, shows play and blinks; a real title is
                    // cleared to an empty string while the placeholder is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        // Set up stopped state
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText(NO_TIME);

                        updatePlayPauseButtons(false);
                        startBlinking();

                        // The comparison with the no_track string tells a real title from the
                        // placeholder.
                        boolean hasTitle = statusText != null && !statusText.equals(getString(R.string.no_track));

                        if (hasTitle) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes the whole player UI, which also restarts the progress
                    // polling.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;

                    // Paused shows play and stops the blinking so the paused time label stops
                    // toggling.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null) {
                            blinkRunnable.stop();
                        }
                        break;

                    default:
                        break;
                }

                // Update the play/pause indicators on the playlist rows
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the rows so their playback indicators follow.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if (POSITION_CHANGED_ACTION.equals(action)) {

                // Handle a progress update
                if (seekBar != null) {
                    // The bar moves only when the seek bar exists; a missing position extra gives
                    // 0.
                    int seekPos = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);

                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }

            } else if (NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {
                // An empty or missing text shows the no_track placeholder. A non-empty text is
                // blanked while the player is stopped and a real title is on screen; example:
                // stopped with "Tide" showing and "Tide" arriving, the title becomes empty.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
            } else if (!TRACK_CHANGED_ACTION.equals(action) && ERROR_ACTION.equals(action)) {
                // An error message, when present, replaces the title.
                final String errorTitle = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                if (errorTitle != null) {
                    setTrackTitle(errorTitle);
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
     * LOADED and EXPANDED both adopt the manager's current playlist, keep the modes in force
     * before the swap, migrate the service onto it and refresh the list and indicators. LOADED
     * also saves and refreshes the player UI; EXPANDED stops the spinner. NOT_LOADED falls back to
     * expanding, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            // Handle the message
            String action = intent.getAction();

            if (PLAYLIST_LOADED_ACTION.equals(action)) {

                // Computed against the old list before the swap: a service with no list or with
                // the same playlist counts as using it and receives the new list below.
                boolean playerUsesThisList = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Read before the playlist is replaced, so the new list takes the modes in force
                // now instead of those it was stored with.
                Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getShuffleMode();

                // A null list from the manager leaves the current playlist and view untouched.
                Playlist list = Audioplayer_1635691395_c596a3664b_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;

                    // Migration runs before the adapter refresh, so the rows show the service's
                    // current track on the new list.
                    migrateServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saved after loading so the file carries the current modes; an expand saves
                    // through its own SAVE_AFTER_EXPANDING extra instead.
                    savePlaylist();

                    // Handed over again after migrateServicePlaylist, which may have returned
                    // early for a different playlist.
                    if (playerUsesThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && serviceHasThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunnable != null) {
                            blinkRunnable.stop();
                        }
                    }
                }

            } else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                // A saved list that cannot be loaded is rebuilt from the resource arrays instead.
                expandPlaylist();

            } else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {

                // Same handover as LOADED, without the save and the player-UI refresh.
                boolean playerUsesThisList = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getShuffleMode();

                Playlist list = Audioplayer_1635691395_c596a3664b_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;

                    migrateServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playerUsesThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The spinner stops even when the manager delivered no list.
                stopRefreshSpinner();

            } else if (!PLAYLIST_SAVED_ACTION.equals(action) && PLAYLIST_ERROR_ACTION.equals(action)) {
                // Only the ERROR_EXPANDING status is acted on; other statuses are ignored.
                final String statusLabel = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                if (statusLabel != null) {
                    // The status extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusLabel);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }

        }

    }

    /**
     * Registered in onStart for RINGTONE_SET and RINGTONE_ERROR and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!RINGTONE_SET_ACTION.equals(action)) {
                RINGTONE_ERROR_ACTION.equals(action);
            }
        }

    }

}
