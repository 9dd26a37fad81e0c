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
 * The activity is its own click listener for the transport buttons and also the item-click and
 * context-menu listener of the list, because refreshList passes this for all three roles when it
 * creates the PlaylistAdapter.
 */
public class Audio467697 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Constants
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static final String PARAM_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * These three codes do two jobs: they are the request codes given to
     * ActivityCompat.requestPermissions, and they are the type tag kept in pendingRequestCode.
     * onRequestPermissionsResult and requestWritePermission map them to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for startActivityForResult on the system write-settings screen; it must differ
     * from 1 to 3 so onActivityResult can tell the return from settings apart from the permission
     * requests.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: GET_TRACK_INFO is the
     * indeterminate progress dialog shown while metadata is fetched, and TRACK_INFO is the sheet
     * that shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Sent as the MAX_AGE_MILLISECS extra when loading the saved playlist, so 86,400,000 ms is 24
     * hours; onCreate sends 0 instead when a track info dialog has to be rebuilt, and onRestart
     * always sends this value.
     */
    private static final long MAX_AGE = 86400000L;

    /**
     * Returned as the analytics type and lowercased by getEventName, which gives "audio_event".
     */
    private static final String CATEGORY_TYPE_ID = "Audio";

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Package Variables
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static boolean initialFlag = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Inflated afresh each time onCreateDialog builds the TRACK_INFO dialog; onPrepareDialog fills
     * its fields and onSaveInstanceState reads its scroll offset, so it is null until that dialog
     * has been created once.
     */
    private View trackInfoView;
    /**
     * True while the track info sheet is up: showTrackInfo sets it, and the OK button or
     * cancelling clears it. It is saved across recreation and, when set, forces onCreate to load
     * the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info sheet; captured in onSaveInstanceState, reset to 0 by
     * showTrackInfo, and re-applied in onPrepareDialog after layout.
     */
    int infoScrollY;
    /**
     * Text shown in the info sheet. showTrackInfo fills these fields, the instance state saves and
     * restores them, and onPrepareDialog reads them; a null or empty value hides that whole
     * section of the sheet.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose metadata is being fetched. onContextItemSelected sets it before showing the
     * progress dialog, and it is cleared when the lookup ends, fails or is cancelled. It is saved
     * as a Parcelable, and a non-null value after recreation means a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, if any; cancelled from onDestroy, from the progress dialog's
     * cancel listener and from TrackInfoErrorTask.
     */
    MetadataTask infoTask;
    /**
     * Stream URL whose status lookup last failed. AudioItemListener.onError writes it from the
     * task callback, hence volatile, and hasNewHtml compares against it; it is also kept in the
     * saved state under "LastBad7Html".
     */
    volatile String lastBadHtml;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Private Variables
    ////////////////////////////////////////////////////////////////////////////////////////////////

    protected RecyclerView recyclerView;
    /**
     * Kept so saveListPosition and restoreListPosition can read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * -1 until onCreate resolves it; it is passed to AppInfo.getAppName for the fallback share
     * text.
     */
    int appNameId = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Tints for the controls. applyThemeColors overwrites both, so these literal values only apply
     * until that first call; active tints the transport buttons and times, inactive tints shuffle
     * and repeat when they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBinding is set just before bindService and serviceBound in onServiceConnected;
     * onStart checks both so a bind already in flight is not started twice, and onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches. Each one decides whether onCreateContextMenu adds the matching entry, and
     * onContextItemSelected checks it again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is kept and pinned to the toolbar or
     * removed.
     */
    private boolean shareVisible = true;
    /**
     * Flipped on every blinker tick so the current time alternates between visible and invisible
     * while paused.
     */
    private boolean blinkVisible = false;
    /**
     * needRefresh keeps the refresh action in the menu, and is set when the playlist is
     * expandable. progressWhenReady records that the spinner was asked for before the menu
     * existed, so onCreateOptionsMenu can start it later.
     */
    private boolean needRefresh;
    private boolean progressWhenReady;
    private boolean playlistExpandable;

    /**
     * When true, the next service connection or refreshList starts track 0; onCreate clears it,
     * and any auto-play clears it again.
     */
    private boolean pendingAutoRefresh;

    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean resumedFromRetain;

    /**
     * Mirrors the text last given to the track title view; saved as "StatusText" and compared with
     * the no_track string to decide whether the title needs refreshing.
     */
    private String nowPlayingText;
    private int toolbarColor;

    /**
     * Found lazily, so they stay null if the controls layout lacks them; updatePlayPauseButtons
     * keeps exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Obtained from the binder in playbackConnection; null until the first connection and again
     * after onDestroy.
     */
    private AudioService playbackService;
    /**
     * cacheBound holds the result of bindService and then the connected state; cacheService is
     * cleared in onStop.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The refresh menu item; null before the menu is created or when refresh was removed, which is
     * what startRefreshSpinner checks.
     */
    private MenuItem refreshItem;

    /**
     * Local broadcasts stay inside this process; all three receivers are registered through this
     * one instance.
     */
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver serviceReceiver;

    /**
     * The list shown and played. It is replaced when the manager broadcasts a loaded or expanded
     * playlist, and by the service's own copy when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheWatcher;
    /**
     * Request type and row carried across the permission dialogs and the settings screen; -1 in
     * either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * View caches looked up on first use; onStop clears the title and progress bar so they are
     * looked up again after the next start.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar progressBar;
    /**
     * One Toast reused by showToast, so a new message replaces the old one instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Created when the activity is constructed, so its posts run on the main thread; background
     * callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private Audio467697.CacheSyncTask cacheSyncTask;

    /**
     * Screen rotation captured in onCreate; -1 when no display was found.
     */
    private int displayRotation = -1;
    /**
     * Row to start as soon as the service and playlist are both ready; read from the launch intent
     * and reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Overrides
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean isParentReachable() {
        // Static checker shared by all instances, asked with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio467697_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return CATEGORY_TYPE_ID;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Event Handlers
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first and sets the content view through setContentView(), so every
        // findViewById below sees audio_main.
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio467697_activity_title);

        // The controls are inflated into the stub. NO_ID keeps the id of the inflated layout's
        // root, which is why onToolbarSwatchReady can still find R.id.music_controls afterwards.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control is looked up and wired only if present, so a layout without one of them
        // does not fail here.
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

        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }
        ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        // Not null-checked: audio_main must contain the recycler, and refreshList, playTrack and
        // several receivers rely on it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Improve performance since changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // Set the layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not resolved yet. The value from AppInfo.getAppNameId is later passed to
        // AppInfo.getAppName for the fallback share text.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Pull values from saved instance state
        boolean mustShowTrackInfo = false;
        // Keys read here must match those written by onSaveInstanceState, including the
        // "LastBad7Html" spelling.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running when the activity was destroyed forces a fresh playlist
            // load below, with max age 0.
            if (pendingItem != null) {
                mustShowTrackInfo = true;
            }

            // Restore track info text fields
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            nowPlayingText = savedInstanceState.getString("StatusText");
            // Puts the previous title back at once, before the service connects and updatePlayerUi
            // refreshes it.
            if (nowPlayingText != null) {
                setTrackTitle(nowPlayingText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if there are extras we might need to use
        Intent intent = getIntent();
        // Any value below 0, or the -1 default, means no auto-play; refreshList and the service
        // connection consume it.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(PARAM_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // By default do not start refresh
        pendingAutoRefresh = false;

        // Init the playlist
        if (!Audio467697_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio467697_track_types,
                    R.array.Audio467697_track_files);

            // An expandable playlist is loaded from the saved JSON file, and the refresh action is
            // kept so the user can rebuild it.
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = MAX_AGE;
                // With track info showing or pending, max age 0 is sent instead of a day; for
                // example, a restored pendingItem gives loadPlaylist(0).
                if (showingTrackInfo || mustShowTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // load simple tracks
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
                exp.key = "Audio467697/playlist_68";
                exp = exp.fromResources(this,
                        R.array.Audio467697_track_files,
                        R.array.Audio467697_track_titles,
                        R.array.Audio467697_track_descriptions,
                        R.array.Audio467697_track_types);
                exp.source = Playlist.PlaylistSource.AUTOMATIC;
                exp.shuffleMode = getShuffleMode();
                exp.repeatMode = getRepeatMode();
                exp.ownerClassName = getClass().getName();
                playlist = exp.build();
                // Creates the adapter and may auto-play if the service is already connected.
                refreshList();
            }
        } else {
            // On a fresh start during a running manager job the expandable flag is worked out
            // again, because there is no saved state to supply it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio467697_track_types,
                        R.array.Audio467697_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion in progress shows the refresh spinner, or requests it for when the menu
            // exists.
            if (Audio467697_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Place a content ad if enabled
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        //Remember what the rotation is
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the toolbar theme colors to the player controls
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the toolbar with its own icon when visible, and removed
        // otherwise.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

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
        // The refresh item is remembered only when refreshing applies. A spinner requested
        // earlier, while refreshItem was still null, starts now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and menu too, with false as its third argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The list position is saved before the expansion replaces the adapter's playlist, so
            // refreshList can scroll back to it afterwards.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Repeat choices from the menu act only once a playlist exists, and pass no toast
            // text.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            // Share text is built from the service's current track when there is one, then from
            // the local playlist's current row, and finally from the app name.
            case R.id.share: {
                String text = "";
                // See if a track is playing
                if (playbackService != null && playbackService.hasTrack()) {
                    String title = playbackService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title; for a remote item the URI
                    // is appended, for example "title text" plus a space plus the stream URI.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem current = playbackService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        // Include the link in the shared text
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // no active track, but there is a current playlist
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty text reaches this point only when no title and no remote URI were
                // found.
                if (text.length() == 0) {
                    // Just use status text
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                // Share the text with the chooser
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Shuffle choices leave handled false, so the item is also passed to the base class
            // after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop is sent as an intent to the running service class with that service's own stop
            // action string.
            case R.id.stop:
                handled = true;
                if (playbackService != null) {
                    Intent intent = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
                    startService(intent);
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is reloaded on restart, according to the manager's last
        // status: EXPANDED rebuilds from resources, SAVED reloads the file with the one-day limit,
        // and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio467697_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_AGE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int accentSwatchColor) {
        // -1 means the palette gave no toolbar color, so the controls keep their background and
        // only the tints are re-applied.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentSwatchColor);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is stored every time the activity leaves the foreground.
        saveListPosition();
        resumedFromRetain = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Determine player type...
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService on every start, unless already bound
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; cacheConnection then sets its cache files.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and nulls the field, so each start registers it exactly once.
        if (serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev180329.app893586.Audio467697.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.Audio467697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.Audio467697.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.Audio467697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.Audio467697.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs before the service connects as well, showing the disabled, no_track state until
        // playbackConnection calls it again.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding it.
        if (playlistExpandable && !Audio467697_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled before the cache service is unbound, because the task reads
        // activity.cacheService and the fields below are cleared.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next start looks the views up again.
        trackTitleView = null;
        progressBar = null;

        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and its item dropped so a late callback finds nothing to do; the
        // blinker is stopped so it no longer touches the time view.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        playbackService = null;
        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only when a lookup is under way; onCreate treats its presence as the sign to
        // restore that lookup.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save track info text fields
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", nowPlayingText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The view is inflated here rather than in onPrepareDialog, so the sheet keeps one
            // view for the lifetime of the dialog and onPrepareDialog only re-fills it.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Track info is no longer shown
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Track info is no longer shown
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            // Cancelling the progress dialog cancels the task and removes the dialog, so the next
            // showDialog builds a new one and onPrepareDialog starts a fresh lookup.
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Set all text views to reflect the appropriate value.  If a field is not used, we should hide it,
        // which must be done even if the same sheet was used to display notes last time
        switch (id) {
            // Every showing of the progress dialog starts a new lookup for pendingItem; the task
            // is chosen by item kind: live stream status, bundled asset or file.
            case DIALOG_GET_TRACK_INFO: {
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose URL last failed is not queried again; its sheet opens
                        // with StreamInfo.empty(), which showTrackInfo treats as no stream data.
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            AudioItemListener listener = new AudioItemListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            String[] values = new String[1];
                            String url = item.uri;
                            values[0] = url;
                            task.execute(values);
                        } else {
                            StreamInfo info = StreamInfo.empty();
                            showTrackInfo(item, info);
                        }
                    } else {
                        pendingItem = item;
                        // The callback passes the result on once and then ignores later calls.
                        AudioItemLoadCallback callback = new AudioItemLoadCallback(this, item);
                        // Handle this case on a separate thread so we don't lock up the UI thread
                        if (item.isAsset()) {
                            // This is a locally-loaded sound asset
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String filename = item.uri;
                                String dir = playlist.folder;
                                // Assets stored under the playlist folder get it as a prefix; for
                                // example folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                                if (dir != null && !"".equals(dir)) {
                                    filename = dir + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                AssetFileDescriptor[] assets = new AssetFileDescriptor[1];
                                assets[0] = afd;
                                task.execute(assets);
                            } catch (IOException ex) {
                                // A missing asset clears the lookup, and the refresh task is
                                // posted so the progress dialog is dismissed after showDialog
                                // returns; it then toasts the URI and redraws the list.
                                ex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new AudioItemRefreshTask(this, item));
                                }
                            }
                        } else {
                            FileInfoTask fileInfoTask = new FileInfoTask(callback);
                            infoTask = fileInfoTask;
                            String[] values = new String[1];
                            String url = item.uri;
                            values[0] = url;
                            fileInfoTask.execute(values);
                        }
                    }
                } else {
                    // With no item to look up, the error task is posted rather than run, so it
                    // removes the dialog once showDialog has finished.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }
            }
            break;
            case DIALOG_TRACK_INFO: {
                // Only filled while showingTrackInfo is true and the view exists; otherwise the
                // sheet keeps whatever it held before.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title text instead of a
                        // blank.
                        if (infoTitle != null && infoTitle.length() > 0) {
                            titleText.setText(infoTitle);
                        } else {
                            titleText.setText(R.string.track_has_no_title);
                        }
                    }

                    // Each optional field has a heading, a divider line and a text; all three are
                    // shown or hidden together.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(infoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(infoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    // Year is kept as a String, so any non-empty text is shown as given.
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(infoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // Filled by showTrackInfo only for live streams, with status, listener counts
                    // and bitrate on separate lines.
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(infoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(infoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Assign the scroll position after the layout gets refreshed.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, infoScrollY);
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the shuffle submenu entry that matches the effective mode from getShuffleMode.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // OFF is the default check, so any mode other than ALL_TRACKS or ONE_TRACK shows
                // as off.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        switch (viewId) {
            // Play hands the whole local playlist to the service and starts its current row from
            // the beginning; with no playlist the index sent is 0.
            case R.id.play:
                if (playbackService != null) {
                    playbackService.setPlaylist(playlist);
                    playbackService.resumePosition = 0;
                    Intent onIntent = new Intent(playbackService.getPlayAction(), null, this, playbackService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    onIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIndex);
                    onIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                    startService(onIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (playbackService != null) {
                    Intent offIntent = new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass());
                    startService(offIntent);
                }
                break;
            case R.id.stop:
                if (playbackService != null) {
                    Intent offIntent = new Intent(playbackService.getStopAction(), null, this, playbackService.getClass());
                    startService(offIntent);
                }
                break;
            // When the service plays this playlist, the command goes to the service; otherwise
            // only the local cursor moves and the list is redrawn, with no playback.
            case R.id.prev:
                if (serviceHasThisPlaylist()) {
                    Intent backwardIntent = new Intent(playbackService.getPreviousAction(), null, this,
                            playbackService.getClass());
                    startService(backwardIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // cannot advance, so just display an error
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (serviceHasThisPlaylist()) {
                    Intent forwardIntent = new Intent(playbackService.getNextAction(), null, this,
                            playbackService.getClass());
                    startService(forwardIntent);
                } else if (playlist != null) {
                    // MANUAL is passed as the reason, the same as for a user skip.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // cannot advance, so just display an error
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Tapping the shuffle indicator flips between SEQUENTIAL and SHUFFLE and toasts the
            // new state.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
                switch (repeatMode) {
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
                break;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions come from rows with no adapter position and are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // The item id of every entry is the row position and the group id is the action: 6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; hasPhone counts a missing TelephonyManager
            // as a phone.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row index travels as the menu item id; -1 marks items not added by
        // onCreateContextMenu, which go to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Info for the row is fetched by showing the progress dialog, whose onPrepareDialog
            // starts the task for pendingItem.
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case 14:
            case 15:
                // Play or select
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause
                if (playbackService != null && playlist != null && playlist.isSamePlaylist(playbackService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    playbackService.resumePosition = 0;
                    playbackService.setAutoResume(false);
                    Intent pauseIntent = new Intent(playbackService.getPauseAction(), null, this,
                            playbackService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                // Stop
                if (playbackService != null && playlist != null && playlist.isSamePlaylist(playbackService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    playbackService.resumePosition = 0;
                    playbackService.setAutoResume(false);
                    Intent stopIntent = new Intent(playbackService.getStopAction(), null, this,
                            playbackService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18: {
                // Reset the playback position
                boolean changed = false;
                if (playbackService != null && playlist != null) {
                    if (playlist.isSamePlaylist(playbackService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        playbackService.resumePosition = 0;
                        playbackService.setAutoResume(false);
                        playbackService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        changed = true;
                    }
                    // See if anything changed and refresh
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case 1:
                // Setting a sound needs two permissions in turn: write-settings first, through the
                // system screen if missing, then external storage.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(REQUEST_RINGTONE, position);
                    } else {
                        requestSettingsPermission(REQUEST_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(REQUEST_NOTIFICATION, position);
                    } else {
                        requestSettingsPermission(REQUEST_NOTIFICATION, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(REQUEST_ALARM, position);
                    } else {
                        requestSettingsPermission(REQUEST_ALARM, position);
                    }
                }
                break;
            case 4: {
                // A share for a row without a title or artist falls back to the item URI inside
                // buildNowPlayingText, and to the app name only if that text is empty.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                // Just use status text
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }

                            // Share the text with the chooser
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) startActivity(shareIntent);
                }
                break;
            }
            // Queuing needs a downloadable item that is not a live stream; a bound cache service
            // is called directly, and otherwise the service is started with AUTOPLAY false.
            case 12: {
                // Queue a download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent requestIntent = new Intent(
                                        "com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                requestIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                                requestIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                                startService(requestIntent);
                            }
                        }
                    }
                }
                break;
            }
            case 13: {
                // Remove from the download queue
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 11: {
                // Download and play
                if (playlist != null) {
                    // Download and play builds a PendingIntent that, when fired after the
                    // download, plays this row of this playlist. It carries a second PendingIntent
                    // that reloads the playlist from its JSON file, so the service can rebuild the
                    // list it plays.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from
                            // RequestCodes.next(), so Android does not merge it with an earlier
                            // one whose Intent compares equal.
                            int requestCode = RequestCodes.next();
                            String title = audioItem.title;
                            Intent playIntent = new Intent(
                                    "com.mivorio.dev180329.app893586.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                            // Provide the playlist ID to the audio service
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio467697_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio467697_PlaylistManager.createLoadIntent(this,
                                    "Audio467697_playlist.json");
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playIntentPending = PendingIntent.getService(
                                    this, requestCode, playIntent, 0);
                            // A null PendingIntent means the play intent could not be built, which
                            // is reported as the audio service not starting.
                            if (playIntentPending != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, playIntentPending);
                                } else {
                                    Intent requestIntent = new Intent(
                                            "com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    requestIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI",
                                            audioItem.uri);
                                    requestIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                    requestIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT",
                                            playIntentPending);
                                    startService(requestIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent requestIntent = new Intent(
                                    "com.mivorio.dev180329.app893586.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            requestIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                            startService(requestIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports the selection as consumed.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // After the write-settings screen the permission is checked again: if granted, the stored
        // request continues with the storage permission step; if not, the pending request is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestWritePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Clear out pending request data
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request code is the request type, so each case maps it to its RingtoneManager type;
        // an empty grantResults, as from a dismissed request, grants nothing.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending data is cleared after every result, granted or not, so a later result cannot
        // reuse a stale row.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that this instance is handing its state to the next one across a configuration
        // change.
        resumedFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        // Called by the base class to set the layout, before onCreate's view lookups.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content ad into the same layout that onCreate used.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, contentAdLayout);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Helper Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void startRefreshSpinner() {
        // Without a menu item yet, the request is only remembered; onCreateOptionsMenu starts it
        // once refreshItem exists.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Always clears the pending request, even when there is no item to collapse.
        progressWhenReady = false;
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev180329.app893586.Audio467697.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio467697_PlaylistManager.class);
        // The manager receives an empty template playlist carrying the key, source, modes and
        // owner, plus the resource ids of the four arrays to build the tracks from.
        // SAVE_AFTER_EXPANDING asks it to write the JSON file too, and the result returns as a
        // PLAYLIST_EXPANDED broadcast.
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
        exp.key = "Audio467697/playlist_68";
        exp.source = Playlist.PlaylistSource.AUTOMATIC;
        exp.shuffleMode = getShuffleMode();
        exp.repeatMode = getRepeatMode();
        exp.ownerClassName = getClass().getName();
        Audio467697_PlaylistManager.setCurrentPlaylist(exp.build());
        expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio467697_track_files);
        expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio467697_track_titles);
        expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio467697_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio467697_track_types);
        expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME",
                "Audio467697_playlist.json");
        expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Tracks are expanding, so show refresh action
        startRefreshSpinner();
    }

    private void applyThemeColors(int swatchColor) {
        // -1 means no swatch, so the active color comes from the toolbar theme's primary color, or
        // stays unchanged when that theme attribute does not resolve.
        if (swatchColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                // Get the best contrasting color for active buttons
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.activeColor = swatchColor;
        }
        // Get a less contrasting derivative of the active color so inactive buttons do not stand out
        this.inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }
        // Apply these colors to the various controls
        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTxt = (TextView) findViewById(R.id.track_title);
        if (titleTxt != null) {
            titleTxt.setTextColor(activeColor);
        }
        TextView currTxt = (TextView) findViewById(R.id.time_current);
        if (currTxt != null) {
            currTxt.setTextColor(activeColor);
        }
        ImageView prevBtn = (ImageView) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextBtn = (ImageView) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleBtn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTxt = (TextView) findViewById(R.id.time_total);
        if (totalTxt != null) {
            totalTxt.setTextColor(activeColor);
        }
    }

    private static String getEventName() {
        // toLowerCase turns "Audio" into "audio", so this returns "audio_event".
        return CATEGORY_TYPE_ID.toLowerCase() + "_event";
    }

    private void loadPlaylist(long maxAge) {
        // The saved JSON is requested with the given age limit; the manager replies with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver expands from resources in the
        // second case.
        Intent loadIntent = new Intent(
                "com.mivorio.dev180329.app893586.Audio467697.PlaylistManager.action.LOAD",
                null,
                this,
                Audio467697_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME",
                "Audio467697_playlist.json");
        loadIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev180329.app893586.Audio467697.PlaylistManager.action.SAVE",
                null,
                this,
                Audio467697_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME",
                "Audio467697_playlist.json");
        // The manager takes the playlist from its static current slot, so the slot must be set
        // before the SAVE intent is started.
        Audio467697_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // True if the stream URL is not the last one that failed to give usable content
    private boolean hasNewHtml(String url) {
        // For example, with lastBadHtml set to a stream's URL, that same URL returns false, a
        // different URL returns true, and a null URL always returns false.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean cachedFileExists(AudioCacheService cache, String fileName) {
        // False without a cache, for a null or empty file name, or when the path the cache reports
        // for the name has no file on disk.
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getItemPath(fileName)).exists();
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clear the info task so we do not get accidental notification of cancel
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // The result may come from a background task callback, so the dialog work is posted to
            // the main-thread handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // Stream data extends the title; for example title "Station" and song "Now
                    // Song" give "Station", two line separators, then "Now Song".
                    if (info != null && info != StreamInfo.empty()) {
                        String envNL = System.getProperty("line.separator");
                        // Add the stream results to the info fields
                        String theirTitle = info.getSongTitle();
                        if (theirTitle.length() > 0) {
                            infoTitle = item.title + envNL + envNL + theirTitle;
                        } else {
                            infoTitle = item.title;
                        }
                        // A non-zero status selects the online text and 0 the offline text; the
                        // listener counts and bitrate follow, one per line.
                        int statusId = info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        infoShoutcast = getString(statusId) + envNL;
                        infoShoutcast += getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners) + envNL;
                        infoShoutcast += getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + envNL;
                        infoShoutcast += getString(R.string.metadata_max_listeners,
                                info.maxListeners) + envNL;
                        infoShoutcast += getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        // No info available, so use only the original
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so only title, stream details and
                    // description appear; the scroll starts at the top.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // The local playlist takes the mode and is reshuffled for SHUFFLE. The service's playlist
        // takes it too, and is shuffled only when there is no local playlist or its order differs
        // from the local one.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist activePlaylist = playbackService != null ? playbackService.getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !activePlaylist.hasSameOrder(playlist) : true)) {
                activePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // The mode is stored by enum name under PLAYLIST_MODE, which loadShufflePref reads back
        // with valueOf.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            switch (mode) {
                // SEQUENTIAL and unknown modes restore the plain shuffle icon with the inactive
                // tint; SHUFFLE keeps the current drawable and tints it active.
                case SEQUENTIAL:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            // ALL_TRACKS and ONE_TRACK are tinted active, with ONE_TRACK using the repeat-one
            // icon; OFF and unknown modes use the plain icon with the inactive tint.
            switch (mode) {
                case ALL_TRACKS:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIcons() {
        // Uses the effective modes, which come from the preferences first.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service is told first, then the local playlist, so both play with the new mode; the
        // name is stored under REPEAT_MODE.
        if (playbackService != null) {
            playbackService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener handles both buttons, so callers must switch on which to tell OK
        // from cancel.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service plays this playlist; a track from another
        // playlist leaves Play visible.
        boolean showPause = playing && serviceHasThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void requestSettingsPermission(int requestType, int trackIndex) {
        // The request is stored first so onActivityResult can resume it after the settings screen.
        // OK opens the system write-settings page for this package; cancel or back clears the
        // pending data.
        pendingRequestCode = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Callback of a metadata task. Only the first call is handled, and this.item is cleared after
     * it so later calls do nothing.
     */
    static class AudioItemLoadCallback implements TrackInfoCallback {
        Audio467697 activity;
        AudioItem item;

        AudioItemLoadCallback(Audio467697 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            if (this.item != null) {
                activity.infoTask = null;
                activity.pendingItem = null;
                // The result goes to the package-level AudioItemLoadCallback of the same name,
                // which receives the activity and the remembered item.
                new com.mivorio.dev180329.app893586.AudioItemLoadCallback(activity, this.item).onTrackInfo(info);
            }
            this.item = null;
        }
    }

    /**
     * Runs after a bundled asset could not be opened: it dismisses the progress dialog, shows the
     * item's URI as a toast and redraws the list.
     */
    static class AudioItemRefreshTask implements Runnable {
        Audio467697 activity;
        AudioItem item;

        AudioItemRefreshTask(Audio467697 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GET_TRACK_INFO);
            activity.showToast(item.uri);

            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives stream status results: success opens the info sheet through showTrackInfo, and an
     * error may mark the URL as bad.
     */
    static class AudioItemListener implements StreamInfoTask.DownloadListener2 {
        Audio467697 activity;
        AudioItem item;

        AudioItemListener(Audio467697 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onStreamInfo(StreamInfo info) {
            activity.showTrackInfo(item, info);
        }

        // A status page that could not be read (-1) or understood (-3) becomes lastBadHtml, so
        // hasNewHtml skips that stream's lookup next time.
        @Override
        public void onError(String html, int code) {
            if (code == -1 || code == -3) {
                activity.lastBadHtml = html;
            }
        }
    }

    /**
     * Posted when the progress dialog is shown with no pending item: it cancels any task, drops
     * the item, closes the dialog and reports the error.
     */
    static class TrackInfoErrorTask implements Runnable {
        Audio467697 activity;

        TrackInfoErrorTask(Audio467697 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            if (activity.infoTask != null) {
                activity.infoTask.cancel(true);
                activity.infoTask = null;
            }
            activity.pendingItem = null;
            activity.removeDialog(DIALOG_GET_TRACK_INFO);
            activity.showToast(activity.getString(R.string.error_could_not_get_selected_item));
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Inner Classes
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are acted on only while the service plays this playlist, so updates from
         * another playlist's playback leave these controls alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore messages for other playlists
            if (!serviceHasThisPlaylist()) return;
            if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant, because
                // Enum.valueOf throws for null or unknown names.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        // Stopped resets progress and buttons and blanks the title, unless it
                        // already shows the no_track placeholder.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (nowPlayingText != null
                                && !nowPlayingText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new title and the Pause button with the position at
                    // zero, before any duration is known.
                    case Preparing:
                        if (playbackService != null) {
                            setTrackTitle(playbackService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused makes the current time blink until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Update the adapter's item
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The SEEK_POSITION extra drives both the seek bar and the time text, with 0
                    // when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track placeholder; while stopped, new text
                // blanks the title unless it already shows the placeholder.
                if (text != null && text.length() != 0) {
                    if (playbackService != null &&
                            playbackService.getState() == AudioService.PlaybackState.Stopped &&
                            nowPlayingText != null &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
                // Errors take the title slot, so the message replaces the track name until the
                // next title update.
                String errorMessage = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Handles the manager's answers: a loaded or expanded playlist is installed, a failed load
     * falls back to expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev180329.app893586.Audio467697.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the field is replaced: true when the service exists and either
                // has no playlist or plays the same playlist as the one shown until now.
                boolean playingSavedPlaylist = playbackService != null
                        && !(playbackService.getPlaylist() != null && !playbackService.getPlaylist()
                        .isSamePlaylist(Audio467697.this.playlist));
                // The persisted modes are read before the swap and then written into the loaded
                // playlist, so it follows the user's current settings.
                Playlist.RepeatMode savedRepeat = getRepeatMode();
                Playlist.ShuffleMode savedShuffle = getShuffleMode();
                Playlist loaded = Audio467697_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    // selectPlaylist runs before refreshList, so the service's playing index and
                    // state are copied into the new list before the adapter shows it.
                    selectPlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    // If we have to reload a playing playlist, do it here
                    if (playingSavedPlaylist) {
                        // A service still on the old or on no playlist is switched to the new
                        // object, so later next and previous commands use it.
                        playbackService.setPlaylist(playlist);
                        playbackService.resumePosition = 0;
                    }
                    updatePlayerUi();
                    if (playbackService != null && serviceHasThisPlaylist()
                            && playbackService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev180329.app893586.Audio467697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing could be loaded, so build the playlist from the resources
                expandPlaylist();
            } else if ("com.mivorio.dev180329.app893586.Audio467697.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playingSavedPlaylist = playbackService != null
                        && !(playbackService.getPlaylist() != null && !playbackService.getPlaylist()
                        .isSamePlaylist(Audio467697.this.playlist));
                Playlist.RepeatMode savedRepeat = getRepeatMode();
                Playlist.ShuffleMode savedShuffle = getShuffleMode();
                Playlist loaded = Audio467697_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    selectPlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // If we have to reload a playing playlist, do it here
                    if (playingSavedPlaylist) {
                        playbackService.setPlaylist(playlist);
                        playbackService.resumePosition = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev180329.app893586.Audio467697.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // needs action, since it ends the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringtone results need no handling here
        }
    }

    /**
     * Matches the cache's records with the playlist and the playback state off the main thread;
     * the caller must set activity before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio467697 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService service = activity.playbackService;
            boolean changed = false;
            // Without a playlist or a bound cache nothing is checked and false is returned.
            if (currentPlaylist != null && cache != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (service != null) {
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // playing item, so no row matches it.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(service.getPlaylist());
                    AudioItem playItem = playingThisPlaylist
                            ? service.getCurrentItem() : AudioItem.empty();
                    int audioItemCount = activity.playlist.size();
                    for (int index = 0; index < audioItemCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isServiceItem = item.isSameAs(playItem);
                            if (cache.containsItem(url)) {
                                CacheItem cacheItem = cache.getCacheItem(url);
                                // A pinned row is unpinned when caching is off or its file is
                                // gone; for example, pinned with caching disabled calls
                                // setItemFlag(url, false).
                                if (cacheItem.pinned) {
                                    if (!(cachingEnabled && activity.cachedFileExists(cache, cacheItem.fileName))) {
                                        cache.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(cache, cacheItem.fileName)) {
                                        cache.setItemFlag(url, true);
                                    } else {
                                        cache.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Check for queue handling
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download a QUEUED row is enqueued again, only when it
                                // can be cached and is not a live stream. A row left in PLAYING or
                                // STREAMING that is not the item playing in this playlist is set
                                // to STOPPED.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isServiceItem)) {
                                    cache.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Check for current playing track and update cache state
                            if (playingThisPlaylist && isServiceItem) {
                                // The playing row gets STREAMING or PLAYING, or PAUSED when
                                // paused; a row that is neither playing nor paused is left
                                // unchanged.
                                CacheItem.CacheState playState;
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!service.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                cache.setItemStatus(url, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no playback service only pinning is matched up; queue and play states
                    // are left for a later run with the service connected.
                    int audioItemCount = activity.playlist.size();
                    for (int index = 0; index < audioItemCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (cache.containsItem(url)) {
                                CacheItem cacheItem = cache.getCacheItem(url);
                                // Pinned with caching on and the file present needs no change and
                                // skips the changed flag.
                                if (cacheItem.pinned) {
                                    if (cachingEnabled && activity.cachedFileExists(cache, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cache.setItemFlag(url, false);
                                } else {
                                    // Rows that are neither pinned nor downloaded need no change.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cachedFileExists(cache, cacheItem.fileName)) {
                                        cache.setItemFlag(url, true);
                                    } else {
                                        cache.setItemStatus(url, CacheItem.CacheState.NONE);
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
        protected void onPostExecute(Boolean changed) {
            // Results from a cancelled run, or a run that changed nothing, do not redraw the list.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // Refresh display if something changed
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Connection to AudioService. On connect it refreshes the controls, then matches playlists:
     * when both are the same playlist the local list adopts the service's copy, and when the
     * service has none or an empty one it is given the local list.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            ServiceBinder binderImpl = (ServiceBinder) binder;
            // The binder must be a ServiceBinder from this process; the service is taken from its
            // serviceReference.
            playbackService = (AudioService) binderImpl.serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            // A track already paused in this playlist resumes blinking as soon as the activity
            // connects.
            if (playbackService != null && serviceHasThisPlaylist()
                    && playbackService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && playbackService != null) {
                Playlist servicePlaylist = playbackService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Update with updated items from other playlist
                        playlist = servicePlaylist;
                        playbackService.resumePosition = 0;
                        playbackService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    playbackService.setPlaylist(playlist);
                    playbackService.resumePosition = 0;
                    playbackService.setAutoResume(false);
                }
                // A requested start row wins over the pending auto refresh, and either one is used
                // up here so refreshList does not repeat it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoRefresh = false;
                } else if (pendingAutoRefresh) {
                    playTrack(0);
                    pendingAutoRefresh = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag drops; playbackService keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * Each tick shows or hides the current time and flips blinkVisible; stopBlink stops the timer
     * and makes the time visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time from the service, then schedules itself 1000 ms later for as
     * long as the service reports playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playbackService == null) {
                return;
            }
            if (progressBar != null) {
                int position = playbackService.getPosition();
                // A position of -1 has no time to show, so the text shows 0:00.
                if (position != -1) {
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    progressBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (playbackService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            ServiceBinder binderImpl = (ServiceBinder) binder;
            // The current cache file is set before this activity's own cache file is merged into
            // it, and only then is the sync task started against the result.
            cacheService = (AudioCacheService) binderImpl.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio467697_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio467697.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheWatcher = null;
        }
    };

    /**
     * Builds the share line. For example title "Song", artist "Ann" and year "1999" with no album
     * give "Song (Ann, 1999)"; a remote item adds a space and its URI. With no title the URI alone
     * is used, and the text is then wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            // Title is known, so add artist if available
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The parenthesised part lists artist, album and year in that order, each only when
            // non-empty, with commas between them.
            if (hasArtist || hasAlbum || hasYear) {
                text = audioItem.title + " (";
                if (hasArtist) {
                    text += artist;
                    if (hasAlbum) {
                        text += ", " + album;
                    }
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasAlbum) {
                    text += album;
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasYear) {
                    text += year;
                }
                text += ")";
            } else {
                text = audioItem.title;
            }
            if (audioItem.isRemote()) {
                // Include the link in the shared text
                if (text.length() > 0) {
                    text += " ";
                }
                text += audioItem.uri;
            }
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            // Title is not known, so just use URI
            text = audioItem.uri;
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Storage permission is the second step of setting a sound: the type and row are stored first
     * so the permission result can finish the job. Without the permission the system request is
     * made, or a rationale dialog comes first if Android asks for one; with it the sound is set at
     * once.
     */
    private void requestWritePermission(int requestType, int trackIndex) {
        pendingRequestCode = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request runs only after OK; its code comes from
            // pendingRequestCode, which the dialog must not clear first.
            boolean showRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (!showRequestPermissionRationale) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            } else {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio467697.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
        } else {
            // We already have permission, so do what was requested
            switch (requestType) {
                case REQUEST_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clear out pending request data
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager counts as having a phone; only PHONE_TYPE_NONE rules
        // it out.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // True only for the MEDIA_MOUNTED state; read-only and removed storage count as not
        // mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up on first use and silently skipped when the layout has none.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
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

    private void resetProgress() {
        // Sets the seek bar to 0 and the time to 0:00; it does not touch the maximum or the total
        // time.
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void playTrack(int trackIndex) {
        // The local cursor moves even when no service is bound, so the row is still marked as
        // current.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The row comes from the adapter, so nothing plays when the list has no adapter yet or the
        // service is not connected.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && playbackService != null) {
            playbackService.setPlaylist(playlist);
            playbackService.resumePosition = 0;
            playbackService.setAutoResume(false);
            Intent onIntent = new Intent(playbackService.getPlayAction(), null, this, playbackService.getClass());
            onIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIndex);
            startService(onIntent);
            trackTitleView = null;
            // A bind is started if the activity is not bound; otherwise the controls refresh at
            // once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(onIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are dropped, and the shared Toast is created on first use.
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

    private String getTypeLabel(int type) {
        String typeLabel;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            default:
                // Only the three RingtoneManager types have labels; any other value throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
        }
        return typeLabel;
    }

    /**
     * External storage must be mounted, the row must exist, the item must not be a live stream,
     * and a ringtone also needs telephony. Only then is SetRingtoneService started with the item,
     * its folder and the sound type; each failure has its own toast.
     */
    private void setAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Live streams cannot be used as sounds
                        Toast.makeText(Audio467697.this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getTypeLabel(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio467697.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio467697.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio467697.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeLabel = getTypeLabel(soundType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeLabel),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call and only given the new playlist after that, so
        // list listeners and the layout row stay the same.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio467697);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is restored after every playlist change.
        restoreListPosition();
        if (playlist != null && playbackService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(playbackService.getPlaylist());
                // && binds tighter than ||, so this starts playback when the service is stopped,
                // or when it is paused on a different playlist; a paused track of this same
                // playlist is left alone.
                if (playbackService.isStopped() || playbackService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a start row or a pending auto refresh nothing plays and the flag is left
                // as it is.
                if (!pendingAutoRefresh) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(playbackService.getPlaylist());
                if (playbackService.isStopped() || playbackService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            pendingAutoRefresh = false;
        }
    }

    private boolean serviceHasThisPlaylist() {
        // Needs a service, a local playlist, and the service's playlist counting as the same
        // playlist by isSamePlaylist.
        return playbackService != null && playlist != null
                && playlist.isSamePlaylist(playbackService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean permission;
        // From API 23 the system write-settings grant is checked; earlier versions are treated as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = Settings.System.canWrite(this);
        } else {
            // Before API level 23, you did not need this special permission
            permission = true;
        }
        return permission;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatPref defaults to OFF when nothing is stored, so the playlist and service
        // fallbacks apply only when getPrefs returns null.
        Playlist.RepeatMode resultMode = loadRepeatPref();
        if (resultMode == null) {
            if (playlist != null) {
                resultMode = playlist.repeatMode;
            } else if (playbackService != null) {
                resultMode = playbackService.getRepeatMode();
            } else {
                resultMode = Playlist.RepeatMode.OFF;
            }
        }
        return resultMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: stored preference first, then the local playlist, the
        // service, and finally SEQUENTIAL.
        Playlist.ShuffleMode resultMode = loadShufflePref();
        if (resultMode == null) {
            if (playlist != null) {
                resultMode = playlist.shuffleMode;
            } else if (playbackService != null) {
                resultMode = playbackService.getShuffleMode();
            } else {
                resultMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return resultMode;
    }

    private SharedPreferences getPrefs() {
        // One named file holds both mode keys, separate from the activity's own preferences used
        // for the list position.
        return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = null;
        if (prefs != null) {
            // The stored name is turned back into the enum with valueOf, so it must be a
            // ShuffleMode constant name.
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeString);
        }
        return result;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = null;
        if (prefs != null) {
            // Stored names must be RepeatMode constant names; OFF is used when the key is absent.
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeString);
        }
        return result;
    }

    private void restoreListPosition() {
        // getPreferences is private to this activity; with no stored index the list scrolls to row
        // 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void setTrackTitle(String newText) {
        // The text is remembered even when the view is missing, so later no_track comparisons and
        // the saved state still see it.
        nowPlayingText = newText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newText);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, for example when no row is fully visible, is stored as 0; the player
            // state and current row are stored beside it when there is a playlist.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updatePlayerUi() {
        // The seek bar is looked up afresh on each call, since onStop nulls it; without one
        // nothing is updated.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar == null) return;
        // Without a service playing this playlist the controls are reset to their idle state:
        // disabled bar, zero times, no_track title and no blinking.
        if (playbackService == null || !serviceHasThisPlaylist()) {
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        progressBar.setEnabled(true);
        if (playbackService.hasTrack()) {
            progressBar.setMax(playbackService.getDuration());
            // The title is replaced only when the view is unknown or still shows the placeholder,
            // so a title set from a broadcast is kept.
            if (trackTitleView == null || nowPlayingText == null
                    || nowPlayingText.equals(getString(R.string.no_track))) {
                String titleText = playbackService.getNowPlayingText();
                setTrackTitle(titleText);
            }
            int position = playbackService.getPosition();
            if (position != -1) {
                progressBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                progressBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            // The duration sets the total time; -1 shows 0:00.
            position = playbackService.getDuration();
            if (position != -1) {
                setTotalTimeText(TimeFormatter.format(position));
            } else {
                setTotalTimeText("0:00");
            }
            // The progress updater is started only while playing; it stops itself when playback
            // stops.
            if (playbackService.isPlaying()) {
                progressBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            progressBar.setProgress(0);
        }
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                // Only user drags seek the player, and only when the service plays this playlist;
                // the time text follows the drag in both cases.
                if (fromUser && playbackService != null) {
                    if (serviceHasThisPlaylist()) {
                        playbackService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
            }

        });
        updatePlayPauseButtons(playbackService.isPlaying());
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlink() {
        // Without a known time view the timer is not stopped, because there would be no view to
        // make visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place: if the service plays
     * a different playlist it keeps that one, and otherwise the new list takes the playing row and
     * player state first.
     */
    private void selectPlaylist(Playlist newPlaylist) {
        if (playbackService != null && newPlaylist != null) {
            Playlist servicePlaylist = playbackService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // For example, when the service's index 3 no longer holds the playing item, the
                // new list is searched for the item, then for its URI, and the row found becomes
                // current if it is valid.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Preserve the position of the playing track
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            playbackService.getCurrentItem())) {
                        AudioItem playingItem = playbackService.getCurrentItem();
                        if (playingItem != null) {
                            trackIndex = newPlaylist.indexOf(playingItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state whenever the service already had
                // a playlist, then becomes the playlist the service plays.
                newPlaylist.playerState = playbackService.getState();
            }
            playbackService.setPlaylist(newPlaylist);
            playbackService.resumePosition = 0;
        }
    }
}
