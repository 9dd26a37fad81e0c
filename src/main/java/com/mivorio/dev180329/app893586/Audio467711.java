/*
 * Shows a fixed list of audio tracks, built from resource arrays, in a RecyclerView with play,
 * pause, previous, next, shuffle and repeat controls. Playback runs in AudioService: this screen
 * starts it with action intents, reads its state through a bound reference, and follows it through
 * local broadcasts. The playlist comes either straight from the resource arrays or, when it is
 * expandable, from Audio467711_PlaylistManager. That manager is asked to load, expand or save, and
 * hands playlists back through its static loaded-playlist slot followed by a broadcast that
 * PlaylistManagerReceiver acts on. AudioCacheService is bound alongside for per-track download,
 * cancel, delete and rewind actions, and CacheUpdateTask reconciles its records with files on disk
 * and with what is playing. onStart binds both services and registers the receivers and onStop
 * undoes all of it, so between those calls audioService or audioCacheService can be null and most
 * paths check them first.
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
 * Serves as click listener for the control buttons wired in onCreate, and as the item-click and
 * context-menu listener handed to PlaylistAdapter in refreshList.
 */
public class Audio467711 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * File name the playlist manager reads and writes; it goes into every LOAD, SAVE and EXPAND
     * intent here and into the load intent attached to cache-and-play requests.
     */
    private static final String PLAYLIST_FILENAME = "Audio467711_playlist.json";
    /**
     * Passed as the maximum age on a normal LOAD from onCreate and onRestart; onCreate passes 0
     * instead when a track info dialog was showing or being fetched before recreation.
     */
    private static final long MAX_INFO_AGE_MILLISECS = 86400000; // 24 hours
    /**
     * Both keys live in the getPrefs file and hold enum names that are read back with valueOf, so
     * a stored string matching no constant makes the read throw IllegalArgumentException.
     */
    private static final String REPEAT_MODE_PREFS_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREFS_KEY = "PLAYLIST_MODE";
    /**
     * Key set on every PlaylistExpander built here, both for expansion in expandPlaylist and for
     * the resource-built playlist in onCreate.
     */
    private static final String PLAYLIST_KEY = "Audio467711/playlist_70";
    /**
     * Index of the track to start, put into PLAY intents by playTrack, onClick and the
     * cache-and-play PendingIntent.
     */
    private static final String TRACK_INDEX_EXTRA = "com.mivorio.dev180329.app893586.extra.TRACK_INDEX";
    /**
     * Each intent built in this class puts 0 under this extra.
     */
    private static final String PLAYER_TYPE_EXTRA = "com.mivorio.dev180329.app893586.extra.PLAYER_TYPE";
    private static final String FROM_URI_EXTRA = "com.mivorio.dev180329.app893586.extra.FROM_URI";
    /**
     * Shared by the LOAD, SAVE and EXPAND intents so the manager knows which file a request is
     * for.
     */
    private static final String PLAYLIST_FILENAME_EXTRA = "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";
    /**
     * Action sent to AudioCacheService when it is not bound; used by both the cache-and-play and
     * the plain download menu items.
     */
    private static final String CACHE_DOWNLOAD_ACTION = "com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD";

    // Playlist manager broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev180329.app893586.Audio467711.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev180329.app893586.Audio467711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev180329.app893586.Audio467711.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev180329.app893586.Audio467711.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev180329.app893586.Audio467711.PlaylistManager.broadcast.ERROR";

    // Audio service broadcasts
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev180329.app893586.broadcast.ERROR";

    // Ringtone service broadcasts
    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.mivorio.dev180329.app893586.SetRingtoneService.ERROR";

    // savedInstanceState keys
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    /**
     * Present only while a track info fetch is pending; on restore the item counts as showing,
     * which makes onCreate reload the playlist with maximum age 0.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    /**
     * Scroll offset of the description area, read from the dialog's scroll view in
     * onSaveInstanceState and reapplied in onPrepareDialog.
     */
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    /**
     * Holds refreshActionPending, a show request for the refresh action that arrived before the
     * options menu existed.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    /**
     * Restores the last title text, so an error or no-track message survives recreation.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";

    // Shared preference keys
    private static final String PREFS_LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    // Dialog ids
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_WAITING_DIALOG = 3;

    // Permission request codes
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION = 2;
    private static final int PERMISSION_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_SOUND_MENU_GROUP = 2;
    private static final int ALARM_SOUND_MENU_GROUP = 3;
    private static final int SHARE_OPTION_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int CACHE_STREAM_MENU_GROUP = 11;
    private static final int CACHE_DOWNLOAD_MENU_GROUP = 12;
    private static final int CACHE_CANCEL_MENU_GROUP = 13;
    private static final int PLAY_OPTION_MENU_GROUP = 14;
    private static final int PLAY_LIVE_OPTION_MENU_GROUP = 15;
    private static final int PAUSE_OPTION_MENU_GROUP = 16;
    private static final int STOP_OPTION_MENU_GROUP = 17;
    private static final int REWIND_OPTION_MENU_GROUP = 18;
    private static final int CACHE_DELETE_MENU_GROUP = 19;

    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Background for the music controls, set from onToolbarSwatchReady unless the swatch colour is
     * -1.
     */
    private int toolbarColor;
    /**
     * Mirror of the title text set through setTrackTitle, kept even when the view is not found.
     * Several branches compare it with the no_track string to decide whether to overwrite the
     * title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected; onStop unbinds without clearing it, and only
     * onDestroy sets it back to null.
     */
    private AudioService audioService;
    private Audio467711.AudioServiceReceiver stateReceiver;
    /**
     * Set from bindService's return value in onStart and again on connection; onStop unbinds only
     * while this is true.
     */
    private boolean cacheServiceBound;
    /**
     * Null until cacheConnection connects, and null again after onStop. Most cache menu actions
     * call it directly when it is set and otherwise start AudioCacheService with an intent; cancel
     * does nothing while it is null.
     */
    private AudioCacheService audioCacheService;
    private Audio467711.SetRingtoneReceiver ringtoneReceiver;
    private Audio467711.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started on each cache service connection and cancelled in onStop.
     */
    private Audio467711.CacheUpdateTask cacheTask;
    /**
     * Inflated on each dialog creation in onCreateDialog; onPrepareDialog writes into it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields below are the content of the track info dialog. showTrackInfo or the
     * metadata callback writes them, onSaveInstanceState and onCreate carry them across
     * recreation, and onPrepareDialog hides the row of any field that is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; set before the waiting dialog opens, kept in the
     * bundle while non-null, and cleared when a result arrives or the wait is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, kept so that cancelling the waiting dialog or destroying the activity
     * can stop it.
     */
    MetadataTask infoTask;
    /**
     * Uri of the last live stream whose info came back empty, set to an empty string after a
     * successful fetch. isNewFailure compares against it, so a stream known to fail shows its item
     * details at once instead of being fetched again.
     */
    volatile String lastFailedUrl;
    /**
     * True when the track arrays need the playlist manager to expand them; it decides whether
     * onCreate loads through the manager and whether onRestart and onStop talk to it.
     */
    private boolean playlistExpandable;
    private boolean pendingRefresh;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, found in onCreateOptionsMenu; it is null before that, or when
     * needRefreshAction is false. Its action view is expanded while the playlist is expanding.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshAction is called before refreshItem exists; onCreateOptionsMenu replays
     * the request.
     */
    private boolean refreshActionPending;
    /**
     * Whether the options menu keeps the refresh item; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; its OK button or cancel clears it,
     * and it is saved so the dialog content comes back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected can replace it with the service's own instance
     * when both describe the same playlist, so the index and order then follow the service.
     */
    private Playlist playlist;
    private TrackInfoLoader pendingCacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, resolved once in onCreate and used for the fallback share text.
     */
    int appNameId = -1;
    /**
     * Sound type and track waiting on a permission step; -1 in both means nothing is pending, and
     * each exit from the permission flow resets them.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick taps on shuffle or repeat replace the message
     * instead of queueing several.
     */
    private Toast toast = null;
    /**
     * tintColor marks active controls and tintAccentColor marks inactive indicators. applyTheme
     * sets both, and the shuffle and repeat icons switch between them to show whether their mode
     * is on.
     */
    private int tintColor = -536870913;
    private int tintAccentColor = -536870913;
    /**
     * bindRequested stops onStart from binding again while a bind made by onStart or playTrack has
     * not connected yet; onStop clears both fields only when serviceBound is true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the matching context menu items, both when the menu is built and when an
     * item is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Toggled on each blink tick; see blinker.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posts from the metadata callbacks run
     * there, where dialogs can be shown and removed.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is started once, by
     * whichever of onServiceConnected or refreshList first has both a playlist and the service,
     * and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for the playback service. It is bound in onStart and, when a play request finds
     * no binding, in playTrack.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Runs on every bind. audioService and serviceBound are set first because
            // refreshPlaybackUi and serviceHasThisPlaylist read them.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && serviceHasThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciles the two playlists. If the service holds a non-empty playlist that
            // isSamePlaylist with this one, the activity adopts the service's instance and the
            // adapter shows it. If the service holds nothing or an empty list, it is given the
            // activity's playlist. A different non-empty playlist in the service is left playing
            // untouched.
            if ((playlist != null) && (audioService != null)) {
                final Playlist playlist = audioService.getPlaylist();
                if ((playlist != null) && (playlist.size() != 0)) {
                    if (Audio467711.this.playlist.isSamePlaylist(playlist)) {
                        Audio467711.this.playlist = playlist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Audio467711.this.playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // The launching intent's track wins over pendingRefresh; both are consumed here so
                // a later rebind does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The icons follow getShuffleMode and getRepeatMode, which read the saved preferences
            // first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service, bound in onStart and unbound in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // The cache file is selected before the screen's own file is merged, and only then is
            // the update task started, because the task reads audioCacheService from its owner.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio467711_cache.dat");
            // The task holds this activity in owner and reads its playlist and service fields from
            // its background thread.
            cacheTask = new CacheUpdateTask();
            cacheTask.owner = Audio467711.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCacheRequest = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the time if blinkVisible was true and hides it otherwise, then flips
            // the flag, so the view alternates once per BlinkTimer tick.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Started by refreshPlaybackUi. Each run copies the service position into the seek bar and the
     * time text, then schedules itself one second later through the seek bar. It reschedules only
     * while the service is playing, so it stops by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and it is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio467711.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Callback for when an item has been clicked
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other index goes straight to playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * A color of -1 means none was supplied, so the primary colour of the toolbar_theme attribute
     * is used; if that attribute does not resolve, tintColor keeps its old value. The accent
     * starts equal to tintColor and becomes the themed secondary colour when the attribute
     * resolves. Called with -1 at the end of onCreate and with the swatch text colour from
     * onToolbarSwatchReady.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            tintColor = color;
        }
        tintAccentColor = tintColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
        }
        // Transport buttons and time texts get tintColor. The shuffle and repeat indicators get
        // the accent here and are re-tinted per mode by updateShuffleIcon and updateRepeatIcon.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(tintColor);
        }
        TextView timeDisplay = (TextView) findViewById(R.id.time_current);
        if (timeDisplay != null) {
            timeDisplay.setTextColor(tintColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(tintAccentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(tintAccentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(tintColor);
        }
    }

    /**
     * Asks the playlist manager to expand the resource arrays into a full playlist. A playlist
     * built from the key, source, current modes and owner class goes into the manager's static
     * slot first. The EXPAND intent carries the four array ids, the file name and a request to
     * save after expanding. The refresh action view stays expanded until PlaylistManagerReceiver
     * gets EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467711.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio467711_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio467711_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", R.array.Audio467711_track_files);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio467711_track_titles);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio467711_track_descriptions);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio467711_track_types);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio467711_activity_title);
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
     * Always returns "audio_event": "Audio".toLowerCase() gives "audio", and the suffix is
     * appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sends the item at position to SetRingtoneService as the given RingtoneManager type. The
     * checks run in this order: external storage mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and for ringtones the device has telephony. Each failed check
     * shows its own toast and sends nothing.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            AudioItem info;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    info = playlist.getItem(position);
                } else {
                    info = null;
                }
                if (info != null) {
                    if (info.type.isLiveStream()) {
                        // getSoundTypeLabel accepts only the ringtone, notification and alarm
                        // types and throws for others, so type must be one of those whenever this
                        // toast or the storage toast is reached.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", info);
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
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Below Android 6.0 (API 23) there is no runtime write-settings grant, so true is returned;
     * from 6.0 on, the system setting decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A null TelephonyManager counts as telephony present. Otherwise a phone type of
     * PHONE_TYPE_NONE, as on a device without a cellular radio, means none. The result hides the
     * ringtone menu item and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean supported;
        if (tm == null) {
            supported = true;
        } else {
            supported = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return supported;
    }

    /**
     * Starts a LOAD of the saved playlist file. The manager answers with PLAYLIST_LOADED, or with
     * PLAYLIST_NOT_LOADED, which makes the receiver fall back to expandPlaylist.
     */
    private void refreshPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467711.PlaylistManager.action.LOAD", null, this, Audio467711_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display label for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Hands the current playlist to the manager through its static slot and starts a SAVE to
     * PLAYLIST_FILENAME. Called from onStop when the manager is idle, and after every
     * PLAYLIST_LOADED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467711.PlaylistManager.action.SAVE", null, this, Audio467711_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILENAME);
        Audio467711_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the dialog for a live stream. It is called from the stream info callback, or directly
     * with StreamInfo.empty() when the stream is a known failure. The fetch references are cleared
     * at once, and the dialog work is posted to handler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        trackInfoItem = null;
        final Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_WAITING_DIALOG);
                    String shoutcast = "";
                    String nl = System.getProperty("line.separator");
                    // A null or empty result gives only the item title and no stream section.
                    // Otherwise a non-empty song title is added below two line breaks, e.g.
                    // "Station", a blank line, then "Song".
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Stream section of five lines: online when status is non-zero and offline
                        // otherwise, then current and unique listeners, peak, maximum, and
                        // bitrate.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl + getString(R.string.metadata_max_listeners, info.maxListeners) + nl + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked for streams, so onPrepareDialog hides
                    // those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewFailure(item.uri);
                }
            });
        }
    }

    /**
     * Only SHUFFLE keeps the current drawable and uses tintColor. SEQUENTIAL and any other mode
     * reset the drawable and use the accent, so on and off differ by colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the activity playlist and on the service playlist and reorders them for
     * SHUFFLE. It then updates the icon, stores the mode name, and shows message when it is
     * non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is shuffled only if it is not already in the same order as the
            // activity's freshly shuffled one, so when the two match, the order the list shows
            // stays the order that plays.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // commit writes synchronously, so getShuffleMode sees the new value on its next read.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFS_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain icon with the accent. ONE_TRACK swaps in the repeat-one icon and
     * ALL_TRACKS uses the plain icon, both with tintColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(tintAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(tintAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat mode goes to the service, the activity playlist, the icon and the saved preference.
     * The toast is skipped when message is null or empty, as it is from the options menu.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFS_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The pause button shows only when playing is true and the service is on this playlist;
     * otherwise play shows. Exactly one of the two is visible, and each button is looked up once
     * and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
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
     * True for a non-null url that differs from the last failed one. Example: with lastFailedUrl
     * null, any uri is new. After a failure on uri u, u returns false until a successful fetch
     * sets the field to an empty string.
     */
    private boolean isNewFailure(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Installs a freshly loaded or expanded playlist in the service while keeping its current
     * track. At both call sites the playlist field has already been set to newPlaylist, so the
     * isEqualTo check compares the service's playlist with the new one. With no service playlist,
     * the new one is simply installed.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        // The service is on a different playlist, so it is left alone.
                        return;
                    }
                    // The service's own index is trusted only if its item there is the one
                    // actually playing. Otherwise the playing item is looked up in the new list,
                    // first as an item and then by uri. Example: the service's index 3 points at
                    // another item after a reload and the playing item sits at 5 in the new list,
                    // so 5 becomes the current index. If neither lookup finds it, -1 leaves the
                    // index unchanged.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list shows the same playing, paused or
                // stopped state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Null or empty messages show nothing.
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

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes index current. If the adapter has an item there and the service is known, it gives the
     * service this playlist and starts a PLAY for index with startService. Without a bound
     * connection it binds with the same intent and returns, leaving the UI refresh to
     * onServiceConnected; otherwise the UI is refreshed at once. With audioService null nothing
     * plays, because the play action comes from the service instance.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(TRACK_INDEX_EXTRA, index);
            startService(intent);
            // Clearing titleView makes the next setTrackTitle look the view up again, and lets
            // refreshPlaybackUi replace the title with the new track's text.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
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
     * statusText is updated even if the view is not found, so the saved state and later
     * comparisons see the intended text.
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
     * Creates the adapter on the first call, with this activity as click and context-menu
     * listener, and afterwards only swaps the playlist in. It then restores the scroll position.
     * If the service is known, it starts the launching intent's track, or track 0 when
     * pendingRefresh is set.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio467711));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on another playlist. A playing service, or one paused on this
                // playlist, is not interrupted. The track index is consumed either way.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending refresh there is nothing to start, and the flag reset below is
                // skipped.
                if (!pendingRefresh) {
                    return;
                }
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            pendingRefresh = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file; list position and player state go to
     * getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode falls back to OFF whenever the preferences object exists, so the
     * playlist, service and OFF fallbacks here apply only if getSharedPreferences returns null.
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
     * Follows the same order as getRepeatMode: the saved value, which defaults to SEQUENTIAL, then
     * the fallbacks.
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREFS_KEY, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREFS_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the saved first visible row; with nothing saved, the default 0 keeps the list at
     * the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREFS_LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row, using 0 when no row is fully visible, for example
     * with an empty list or a row taller than the screen. It also stores the playlist's player
     * state name and current index. Called from onPause and before a manual refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX_KEY, firstVisible);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Every broadcast is dropped unless the service is on this screen's playlist, so playback of
     * another playlist leaves this UI alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!serviceHasThisPlaylist()) return;
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                // The extra must hold a PlaybackState name; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // The pause button appears and the position resets to 0 as soon as preparation
                    // starts, before any sound plays.
                    case Preparing:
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
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is cleared unless it already shows the no-track text, which is
                        // kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi picks up the new duration and title and restarts the
                        // progress poller.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        // Paused leaves the time on screen but makes it blink.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after each state change so the row indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text. While the service is stopped and the title
                // shows something else, the text is blanked, matching the Stopped branch above.
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    msg = "";
                }
                setTrackTitle(msg);
            } else if (BROADCAST_ERROR.equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * True only when the service is known, this screen has a playlist, and the service's playlist
     * isSamePlaylist with it. Most UI updates and the seek, previous and next controls depend on
     * it.
     */
    private boolean serviceHasThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * One listener handles both OK and Cancel and tells them apart by the which argument;
     * dismissing with back or a tap outside reaches cancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Collapses the refresh action view and drops any pending show request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshActionPending = false;
    }

    /**
     * Before onCreateOptionsMenu has set refreshItem, the request is remembered in
     * refreshActionPending and replayed when the menu is built.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshActionPending = false;
        } else {
            refreshActionPending = true;
        }
    }

    /**
     * Looks the seek bar up again each time, since onStop clears it. When the service is on this
     * playlist, it enables seeking, sets the range, position and times from the service, and
     * starts the poller if the service is playing. Otherwise it resets the controls to an idle,
     * no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && serviceHasThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it is unknown or shows the no-track text, so
                    // an error message set by a broadcast stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on each refresh. User drags seek the service
                // only when it is on this playlist, while the time text follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (serviceHasThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // The service is unknown or on another playlist, so seeking is disabled and everything
            // is reset to zero with the no-track title.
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
     * Does nothing until currentTimeView has been looked up; after stopping, the time is forced
     * visible so it cannot stay hidden mid-blink.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Remembers the sound type and track, then asks the user to open the system write-settings
     * screen for this package. OK starts that screen with PERMISSION_REQUEST_WRITE_SETTINGS and
     * onActivityResult continues the flow; Cancel or dismissing clears the pending state.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingPermissionCode = type;
        pendingPermissionTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * The item id carries the track position set in onCreateContextMenu; items with id -1 and
     * unknown groups go to the superclass. Each listed group returns true, even when its checks
     * stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case TRACK_INFO_MENU_GROUP:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Only the item is recorded here; showDialog leads to onPrepareDialog,
                        // which starts the fetch for trackInfoItem.
                        trackInfoItem = audioItem;
                        showDialog(TRACK_INFO_WAITING_DIALOG);
                    }
                }
                break;
            case RINGTONE_MENU_GROUP:
                if (ringtoneEnabled) {
                    // Setting a sound needs two grants in turn: the write-settings permission
                    // first, then storage through requestRingtonePermission. The same pattern
                    // follows for notification and alarm sounds.
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, position);
                    }
                }
                break;
            case NOTIFICATION_SOUND_MENU_GROUP:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, position);
                    }
                }
                break;
            case ALARM_SOUND_MENU_GROUP:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_SET_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_SET_ALARM, position);
                    }
                }
                break;
            case SHARE_OPTION_MENU_GROUP:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The text names the track and, for remote items, its uri; the app
                            // name is used only if that text is empty.
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
            case CACHE_STREAM_MENU_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Downloads the track and plays it once the download is done. The PLAY
                        // PendingIntent carries the index, the playlist id, the manager's action
                        // prefix, the title, and a second PendingIntent for loading this screen's
                        // playlist file. Each PendingIntent gets its own request code from
                        // RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // Create an intent to play the audio...
                        Intent iPlay = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY",
                            null, this, AudioService.class);
                        iPlay.putExtra(TRACK_INDEX_EXTRA, position);
                        iPlay.putExtra(PLAYER_TYPE_EXTRA, 0);
                        if (currentPlaylist != null) {
                            iPlay.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        iPlay.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX", Audio467711_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            iPlay.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", title);
                        }
                        // Create an intent to load the playlist
                        final Intent playlistLoadIntent = Audio467711_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        iPlay.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        // Create a pending intent for playing the audio
                        final PendingIntent playIntent = PendingIntent.getService(this, requestCode, iPlay, 0);
                        if (playIntent != null) {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent carrying autoplay and the play PendingIntent goes to
                            // AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent iService = new Intent(CACHE_DOWNLOAD_ACTION,
                                    null, getApplicationContext(), AudioCacheService.class);
                                iService.putExtra(FROM_URI_EXTRA, audioItem.uri);
                                iService.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                // Attach the play intent to the download
                                iService.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", playIntent);
                                startService(iService);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case CACHE_DOWNLOAD_MENU_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Same checks as above, but the download runs without autoplay; live streams
                    // and non-downloadable items are skipped silently.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent iService = new Intent(CACHE_DOWNLOAD_ACTION,
                                null, getApplicationContext(), AudioCacheService.class);
                            iService.putExtra(FROM_URI_EXTRA, audioItem.uri);
                            iService.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                            startService(iService);
                        }
                    }
                }
                break;
            }
            case CACHE_CANCEL_MENU_GROUP: {
                if (playlist != null) {
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Play and play-live are handled alike.
            case PLAY_OPTION_MENU_GROUP:
            case PLAY_LIVE_OPTION_MENU_GROUP:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case PAUSE_OPTION_MENU_GROUP:
                // Pause and stop act only when position is the current track of the playlist the
                // service is playing; other rows are ignored.
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                    && (playlist.isCurrentIndex(position))) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case STOP_OPTION_MENU_GROUP:
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                    && (playlist.isCurrentIndex(position))) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case REWIND_OPTION_MENU_GROUP: {
                // For the current track of the playing playlist, the service seeks to 0 and the
                // cached progress is reset. For any other track only the cached progress is reset,
                // and only with a bound cache service. The list is redrawn if anything changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(position))) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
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
            }
            case CACHE_DELETE_MENU_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletion goes straight to the bound cache service, or as a DELETE intent
                        // when it is unbound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent iService = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            iService.putExtra(FROM_URI_EXTRA, audioItem.uri);
                            startService(iService);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the share text as the title followed by the non-empty album, artist and year in
     * parentheses, then the uri for remote items, all passed into the listening_to string.
     * Example: title "Song", album "LP", no artist and year "1999" give "Song (LP, 1999)". An item
     * without a title uses its uri alone.
     */
    private String buildNowPlayingText(AudioItem info) {
        String title = "";
        if (info != null) {
            if ((info.title != null) && (info.title.length() > 0)) {
                title = info.title;
                String album = info.album;
                String artist = info.artist;
                String year = info.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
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
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                if (info.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += info.uri;
                }
            } else if ((info.uri != null) && (info.uri.length() > 0)) {
                title = info.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Builds the menu only for a valid index. The header falls back to a generic title when no
     * item is found, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_SOUND_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_SOUND_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_OPTION_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the write-settings screen closes, the flow continues to the storage permission step if
     * the grant now exists and a request is pending; otherwise the pending state is dropped. The
     * result is passed to the superclass either way.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionCode != -1) && (pendingPermissionTrack != -1)) {
                    requestRingtonePermission(pendingPermissionCode, pendingPermissionTrack);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only storage fails the check.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Play gives the service this playlist and starts it at the playlist's current index, or at 0
     * without a playlist; it needs a known service and does not bind. Pause and stop send the
     * service's own actions.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                Intent iService;
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    iService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    iService.putExtra(TRACK_INDEX_EXTRA, playlist != null ? playlist.getCurrentIndex() : 0);
                    iService.putExtra(PLAYER_TYPE_EXTRA, 0);
                    startService(iService);
                    getEventName();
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
                // When the service is on this playlist it moves between tracks itself; otherwise
                // only the list's current index moves and nothing plays.
                if (serviceHasThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // each mode.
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
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio467711_activity_title);
        // The stub swaps in the music controls layout; setInflatedId(View.NO_ID) lets the inflated
        // root keep the id from its own layout file.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view is required, because later code calls recyclerView.getAdapter()
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        boolean showing;
        // On recreation the dialog and title state come back from the bundle, and a pending fetch
        // counts as showing.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            showing = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = showing;
            lastFailedUrl = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null) {
                showing = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshActionPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            showing = false;
        }
        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingRefresh = false;
        // If the manager is idle, an expandable list is loaded through it and arrives in
        // PlaylistManagerReceiver, with maximum age 0 when track info was showing. A plain list is
        // built directly from the four resource arrays and shown. If the manager is still busy, no
        // new request is made, and an expansion in progress shows the refresh action.
        if (!Audio467711_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio467711_track_types, R.array.Audio467711_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                refreshPlaylist(showing || showingTrackInfo ? 0 : MAX_INFO_AGE_MILLISECS);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_KEY;
                Playlist.PlaylistExpander withResources = expander.fromResources(this,
                    R.array.Audio467711_track_files,
                    R.array.Audio467711_track_titles,
                    R.array.Audio467711_track_descriptions,
                    R.array.Audio467711_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.ownerClassName = getClass().getName();
                playlist = withResources.build();
                refreshList();
            }
        } else {
            // Without a bundle the two flags are computed here; with one, they were restored
            // above.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio467711_track_types, R.array.Audio467711_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Audio467711_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // applyTheme runs last, after the controls are inflated, so the icons it tints exist.
        applyTheme(-1);
    }

    /**
     * The framework creates each dialog once per id and reuses it until removeDialog. The info
     * dialog's OK and cancel clear showingTrackInfo. Cancelling the waiting dialog stops the
     * running task and removes the dialog, so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio467711.this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case TRACK_INFO_WAITING_DIALOG:
                dialog = new ProgressDialog(Audio467711.this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_WAITING_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is either pinned as an action or removed. The refresh item is kept only when
     * needRefreshAction is set, and a show request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshActionPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a pending metadata task and drops the item and service references.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                isHandled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            // The scroll position is saved before expanding, since refreshList restores it once
            // the new list arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            }
            // The current-track item only shows a toast here.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            // With a track in the service, this shares its now playing text (skipped if it is the
            // no-track text) plus the uri of a remote item. Otherwise it uses the playlist's
            // current item, and the app name is the last fallback.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem info = audioService.getCurrentItem();
                    if ((info != null) && info.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += info.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                isHandled = true;
                break;
            default:
                break;
        }
        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any unmatched mode check the off entry.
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
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView view;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Fills the dialog only while it is meant to show and its view exists. The title
                // falls back to a no-title text. Each of the artist, album, year, stream and
                // description rows, with its heading and divider, shows only when its text is
                // non-empty.
                if (showingTrackInfo && (trackInfoView != null)) {
                    view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        view.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog's views have
                                // been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case TRACK_INFO_WAITING_DIALOG: {
                // Starts the fetch the waiting dialog stands for. Live streams not known to fail
                // start a StreamInfoTask, and known failures show at once with empty info. Other
                // items read their tags through AssetInfoTask for packaged assets or FileInfoTask
                // otherwise. Without an item, the dialog is removed.
                final AudioItem info = trackInfoItem;
                if (info != null) {
                    if (info.type.isLiveStream()) {
                        if (isNewFailure(info.uri)) {
                            trackInfoItem = info;
                            final StreamInfoTask.DownloadListener2 streamCallback = new StreamInfoTask.DownloadListener2() {
                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
                                        lastFailedUrl = info.uri;
                                    } else {
                                        lastFailedUrl = "";
                                    }
                                    showTrackInfo(info, streamInfo);
                                }

                                // A failed fetch also delivers StreamInfo.empty(), recorded above.
                                @Override
                                public void onError(String html, int code) {
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                            infoTask = streamTask;
                            streamTask.execute(info.uri);
                        } else {
                            showTrackInfo(info, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = info;
                        final TrackInfoCallback metadataCallback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // A file without tags (null) gives empty fields.
                                final String title = trackInfo != null ? trackInfo.title : "";
                                final String album = trackInfo != null ? trackInfo.album : "";
                                final String artist = trackInfo != null ? trackInfo.artist : "";
                                final String year = trackInfo != null ? trackInfo.year : "";
                                // The task references are cleared before the UI work is posted;
                                // the dialog fields are then written on the main thread.
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_WAITING_DIALOG);
                                            trackInfoTitle = title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = info.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        };
                        if (info.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
                            infoTask = assetTask;
                            try {
                                // The asset path joins folder and uri, e.g. folder "music" and uri
                                // "a.mp3" give "music/a.mp3"; a null or empty folder uses the uri
                                // alone.
                                String fileName = info.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String assetPath;
                                if ((folder == null) || "".equals(folder)) {
                                    assetPath = fileName;
                                } else {
                                    assetPath = folder + "/" + fileName;
                                }
                                assetTask.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_WAITING_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(metadataCallback);
                            infoTask = fileTask;
                            fileTask.execute(info.uri);
                        }
                    }
                } else {
                    // With no item to fetch, the waiting dialog is removed on the next main-thread
                    // turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_WAITING_DIALOG);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        // Only codes 1 to 3 belong to the sound flow; a grant leads to setAsSound for the pending
        // track. The pending state is cleared afterwards whatever the outcome, including for other
        // codes passed to the superclass.
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. If that is not granted,
     * this either explains first and requests on OK, or requests directly, with type as the
     * request code so onRequestPermissionsResult can finish. If it is granted, the permission code
     * is mapped to a RingtoneManager type and the sound is set at once.
     */
    private void requestRingtonePermission(final int type, final int position) {
        pendingPermissionCode = type;
        pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio467711.this,
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            int returnCode;
            switch (type) {
                case PERMISSION_SET_RINGTONE:
                    returnCode = RingtoneManager.TYPE_RINGTONE;
                    break;
                case PERMISSION_SET_NOTIFICATION:
                    returnCode = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case PERMISSION_SET_ALARM:
                    returnCode = RingtoneManager.TYPE_ALARM;
                    break;
                default:
                    // 0 is none of the RingtoneManager types used here, so an unknown code sets
                    // nothing.
                    returnCode = 0;
                    break;
            }
            if (returnCode != 0) {
                setAsSound(pendingPermissionTrack, returnCode);
            }
            pendingPermissionCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Applies to expandable lists only: a manager status of EXPANDED starts a new expansion and
     * SAVED a normal load; other statuses start no playlist request.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio467711_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(MAX_INFO_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is saved only while a fetch runs, and the dialog's scroll offset is read
     * live while the dialog shows. The remaining fields are written unconditionally so onCreate
     * can restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML_KEY, lastFailedUrl);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshActionPending);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the playback service with a START intent unless it is bound or a bind is pending;
     * BIND_AUTO_CREATE creates the service if needed. Each receiver is registered with
     * LocalBroadcastManager once and cleared in onStop. The closing refreshPlaybackUi shows
     * whatever the current service reference allows, and onServiceConnected refreshes again after
     * binding.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this, AudioService.class);
            intent.putExtra(PLAYER_TYPE_EXTRA, 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside; cacheConnection then sets its cache files.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                broadcastManager.registerReceiver(stateReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding. It then
        // cancels the cache task, unbinds both services, unregisters the receivers, and forgets
        // cached views so the next refresh looks them up again.
        super.onStop();
        if (playlistExpandable) {
            if (!Audio467711_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
        // Stops the paused-time blink; onServiceConnected starts it again if still paused.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Callback for when the toolbar/action bar is ready.<br/>
     * Overrides base class method.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        // A colour of -1 leaves the controls' background unchanged; the text colour goes to
        // applyTheme in every case, where -1 falls back to the toolbar theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED install the manager's playlist with the saved modes, sync it
            // into the service and redraw. NOT_LOADED falls back to expansion, and an
            // ERROR_EXPANDING status only hides the refresh action.
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Decided before playlist is replaced: the service is updated when it has no
                // playlist or holds the same one as the old activity playlist. Example: with the
                // service on another screen's playlist this is false, and syncServicePlaylist
                // leaves that playlist alone too.
                boolean updateService = true;
                if (audioService == null
                    || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }
                // The saved modes win over those stored in the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio467711_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written straight back through a SAVE.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    // The blink restarts if the service sits paused on this playlist.
                    if (audioService != null && serviceHasThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean updateService = true;
                if (audioService == null
                    || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Same steps as LOADED, but without saving, which the EXPAND request already asked
                // the manager to do, and without refreshing the playback controls.
                Playlist loaded = Audio467711_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshAction();
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status string names no PlaylistStatus.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
     * Reconciles, on a background thread, the cache service's record for each track of the owner's
     * playlist with the files on disk and with current playback, then redraws the list if anything
     * changed.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio467711 owner;

        @Override
        protected Object doInBackground(Object... params) {
            boolean updatesNeeded = false;
            // Read once, since onStop clears the activity's field while this runs.
            AudioCacheService cacheService = owner.audioCacheService;
            if ((owner.playlist != null) && (cacheService != null)) {
                // These settings are read once per run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean preloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) { // Has a playback service
                    boolean currentMatchesPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays another playlist, AudioItem.empty() is used; both
                    // uses of matchesCurrentSong are combined with currentMatchesPlaying, so its
                    // result does not matter then.
                    if (currentMatchesPlaying) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = owner.playlist.size();
                    // The loop checks isCancelled on each step, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean matchesCurrentSong = track.isSameAs(currentItem);
                            if (cacheService.containsItem(uri)) {
                                CacheItem item = cacheService.getCacheItem(uri);
                                // A pinned entry keeps its flag only while caching is on and its
                                // file exists; otherwise the flag is cleared.
                                if (item.pinned) {
                                    boolean markedAsInCache = false;
                                    if (cacheEnabled) {
                                        if ((cacheService != null) && (item.fileName != null) && (item.fileName.length() > 0)) {
                                            String sUsedFilePath = cacheService.getItemPath(item.fileName);
                                            File file = new File(sUsedFilePath);
                                            markedAsInCache = file.exists();
                                        }
                                    }
                                    if (!markedAsInCache) {
                                        cacheService.setItemFlag(uri, false);
                                        updatesNeeded = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean markedAsInCache = false;
                                    if (cacheEnabled) {
                                        if ((cacheService != null) && (item.fileName != null) && (item.fileName.length() > 0)) {
                                            String sUsedFilePath = cacheService.getItemPath(item.fileName);
                                            File file = new File(sUsedFilePath);
                                            markedAsInCache = file.exists();
                                        }
                                    }
                                    if (markedAsInCache) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updatesNeeded = true;
                                }
                                // Force queued items to download, even if they're streaming...
                                CacheItem.CacheState state = item.state;
                                // With preload on, queued downloadable tracks start downloading.
                                // Entries marked playing or streaming that are not the current
                                // song of this playlist become STOPPED.
                                if (preloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        cacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!currentMatchesPlaying || !matchesCurrentSong) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updatesNeeded = true;
                                    }
                                }
                            }
                            // The current song's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. When the service is
                            // stopped, continue moves to the next track without marking a change.
                            if (currentMatchesPlaying && matchesCurrentSong) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                updatesNeeded = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the file checks run.
                    int size = owner.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (cacheService.containsItem(uri)) {
                                CacheItem item = cacheService.getCacheItem(uri);
                                if (item.pinned) {
                                    boolean markedAsInCache = false;
                                    if (cacheEnabled) {
                                        if ((cacheService != null) && (item.fileName != null) && (item.fileName.length() > 0)) {
                                            String sUsedFilePath = cacheService.getItemPath(item.fileName);
                                            File file = new File(sUsedFilePath);
                                            markedAsInCache = file.exists();
                                        }
                                    }
                                    if (!markedAsInCache) {
                                        cacheService.setItemFlag(uri, false);
                                        updatesNeeded = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean markedAsInCache = false;
                                    if (cacheEnabled) {
                                        if ((cacheService != null) && (item.fileName != null) && (item.fileName.length() > 0)) {
                                            String sUsedFilePath = cacheService.getItemPath(item.fileName);
                                            File file = new File(sUsedFilePath);
                                            markedAsInCache = file.exists();
                                        }
                                    }
                                    if (markedAsInCache) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updatesNeeded = true;
                                }
                            }
                        }
                    }
                }
            }
            return updatesNeeded;
        }

        @Override
        protected void onCancelled() {
            // Nothing to do
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean from doInBackground decides the redraw, which runs on the main thread
            // and is skipped after cancellation.
            boolean cachesMayHaveChanged = (Boolean) result;
            if (!isCancelled()) {
                if (cachesMayHaveChanged) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
