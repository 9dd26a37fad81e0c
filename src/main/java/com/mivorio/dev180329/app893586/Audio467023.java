/*
 * Shows a fixed list of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, keeping the seek bar, time labels, title and play/pause buttons in step with the
 * service's local broadcasts. The tracks come straight from string-array resources, or, when
 * Playlist.isExpandable says so, from Audio467023_PlaylistManager service requests whose LOADED or
 * EXPANDED broadcasts replace the playlist field and hand it to AudioService. A second bound
 * AudioCacheService is reconciled with the playlist by CacheSyncTask on a background thread.
 * Context-menu actions set a track as ringtone, notification or alarm sound once settings-write
 * and storage permission are granted, share it, open a track-info dialog filled by metadata tasks,
 * or control caching. onStart binds both services and registers three receivers, and onStop saves,
 * cancels, unbinds and unregisters them again.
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

public class Audio467023 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                                           PlaylistAdapter.ContextMenuListener {
    /**
     * getEventName lowercases this prefix and appends "_event", so "Audio" becomes "audio_event".
     */
    private static final String EVENT_PREFIX = "Audio";
    /**
     * Returned by getActivityTypeForAnalytics.
     */
    private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";
    /**
     * The one file the playlist manager loads from, saves to and writes after expansion; the
     * autoplay PendingIntent also reloads from it through buildLoadIntent.
     */
    private static final String PLAYLIST_FILENAME = "Audio467023_playlist.json";
    /**
     * Sent as the maximum-age extra of load requests from onCreate and onRestart; onCreate sends 0
     * instead while a track-info dialog is being restored.
     */
    private static final long PLAYLIST_MAX_AGE = 86400000L;
    /**
     * Id of the managed dialog that shows the collected track fields; onPrepareDialog fills its
     * view.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Id of the managed progress dialog; preparing it starts the metadata task whose callback
     * later shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume the
     * pending ringtone request.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;
    /**
     * The three REQUEST_ values serve both as pendingType and as the permission request code, so
     * onRequestPermissionsResult can map them back to a RingtoneManager type.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Context-menu group ids; each item's id is the track position, and onContextItemSelected
     * switches on the group. onCreateContextMenu in this class adds the ringtone, notification,
     * alarm, share and track-info groups; the cache, play, pause, stop and reset groups are
     * handled in onContextItemSelected as well.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_CACHE_AUTOPLAY = 11;
    private static final int GROUP_CACHE_DOWNLOAD = 12;
    private static final int GROUP_CACHE_REMOVE_FROM_QUEUE = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_SHOW = 15;
    private static final int GROUP_PAUSE_SERVICE = 16;
    private static final int GROUP_STOP_SERVICE = 17;
    private static final int GROUP_RESET_POSITION = 18;
    private static final int GROUP_CACHE_DELETE = 19;
    /**
     * Name of the preferences file used by getAppPreferences for the shuffle and repeat modes; the
     * list position and player state go to the activity's own getPreferences file instead.
     */
    private static final String PREF_PACKAGE = "com.mivorio.dev180329.app893586.AudioActivity";
    /**
     * Holds ShuffleMode.name(), read back with valueOf in loadShuffleMode.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Holds RepeatMode.name(), read back with valueOf in loadRepeatMode.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * First fully visible row, written by saveListPosition and scrolled to by restoreListPosition.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * View references are found lazily by the setters; onStop nulls seekBar and titleView so they
     * are looked up again after the activity is restarted.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is reused by showToast, so quick taps on the shuffle or repeat buttons replace the
     * text on screen instead of queueing more toasts.
     */
    private Toast toast = null;
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it only when null, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when the binding connects and cleared in onDestroy; binding is asynchronous, so nearly
     * every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Resolved once in onCreate; used to build the fallback share text from the app name.
     */
    int appNameId = -1;

    private static String getEventName() {
        return EVENT_PREFIX.toLowerCase() + "_event";
    }

    /**
     * pendingType and pendingTrack carry the chosen sound type and track position across the
     * rationale dialog, the system permission prompt and the write-settings screen; every end of
     * that flow resets both to -1.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Tints for the controls; applyThemeColors overwrites both from onCreate and from
     * onToolbarSwatchReady.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected; bindRequested stops a second bindService call
     * while a bind is still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate which context-menu entries are added and whether those entries act when
     * chosen; shareInActionBar decides whether the share item is pinned to the action bar or
     * removed.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInActionBar = true;
    /**
     * Flipped on every blinker tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * In-process broadcast manager, set in onCreate before onStart registers the receivers with
     * it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Created with the activity, on the main thread, so Runnables posted from the metadata task
     * callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Connection to AudioService: on connect it reconciles the activity's playlist with the
     * service's, refreshes the controls and consumes any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder exposes the service instance through serviceReference.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed first, so the later indicator updates and any auto-play
            // act on a current UI.
            refreshPlaybackUi();
            // Blink current time text if paused
            if (audioService != null && serviceHasThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist. If the service already holds the same
                // playlist, the activity adopts the service's instance, so its current index and
                // shuffled order match what is playing. If the service holds a different playlist,
                // neither side is changed.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launch intent wins over autoPlayPending, which plays
                // track 0; both are cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Refreshed after the service is known, because resolveShuffleMode and
            // resolveRepeatMode can fall back to the service's modes.
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    }; // audioConnection

    /**
     * Each tick toggles the current-time label; it is started when playback is paused, and
     * stopBlinking stops it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    }); // blinker

    /**
     * Reposts itself on the seek bar every 1000 ms only while the service reports isPlaying, so
     * the updates stop by themselves after a pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    }; // progressUpdater
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; consumed by
     * onServiceConnected or refreshList, whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Shared by every instance; isParentReachable asks it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The playlist shown in the list; null until it is built in onCreate or arrives through a
     * playlist-manager broadcast.
     */
    private Playlist playlist;
    /**
     * When true and no explicit track is set, the first track is played once a playlist and
     * service are present; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private static boolean firstRun = true;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; kept across
     * recreation in the instance state.
     */
    private boolean needRefresh;
    /**
     * True when the track resources must be expanded by the playlist manager; gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Last text passed to setTrackTitle; compared with the no_track string to decide whether later
     * updates may overwrite the title.
     */
    private String statusText;
    /**
     * Set when the refresh animation is requested before the menu item exists; onCreateOptionsMenu
     * starts the animation then.
     */
    private boolean progressPending;
    private MenuItem refreshItem;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * The trackInfo fields are the contents of the track-info dialog; they are saved and restored
     * with the instance state so onPrepareDialog can rebuild the dialog after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True while the track-info dialog is shown; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose metadata is being fetched; saved as a Parcelable so a recreated activity knows a
     * dialog was in progress.
     */
    AudioItem pendingItem;
    private View trackInfoView;
    /**
     * The running metadata task; cancelled by the progress dialog's cancel or in onDestroy, and
     * cleared once results are shown.
     */
    MetadataTask trackInfoTask;
    /**
     * URI of the last live stream whose info request failed, so later requests for it skip the
     * network. Declared volatile because the task's error callback writes it while the UI thread
     * reads it.
     */
    volatile String lastBadHtml;
    private AudioCacheService audioCacheService;
    private boolean cacheConnected;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader pendingLoad;
    /**
     * Connection to AudioCacheService: once bound, it selects and merges the cache files and only
     * then starts CacheSyncTask, so the sync runs after those calls.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheConnected = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio467023_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads its fields through this reference, so it has to be set before
            // execute.
            cacheSyncTask.activity = Audio467023.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheConnected = false;
            pendingLoad = null;
        }
    }; // cacheConnection
    /**
     * Background colour taken from the toolbar swatch and applied to the music controls.
     */
    private int toolbarColor;
    /**
     * Read from the launch intent in onCreate.
     */
    private static final String ACTION_KEY = "fromNotification";

    /**
     * Builds the share text for an item as "title (artist, album, year)", leaving out empty parts,
     * and appends the URI for remote items; without a title it uses the URI alone. For example
     * title "Song", no artist, album "LP", year "1999" gives "Song (LP, 1999)". The result is
     * formatted into the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        // A null item, or one without a title, falls back to its URI, or to "" when that is empty
        // too.
        if ((item == null) || (item.title == null) || (item.title.length() <= 0)) {
            if (item != null) {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    text = item.uri;
                }
            }
        } else {
            String name = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = (artist != null) && (artist.length() > 0);
            boolean haveAlbum = (album != null) && (album.length() > 0);
            boolean haveYear = (year != null) && (year.length() > 0);
            // The parentheses are added only when at least one of artist, album or year is
            // present; the separators are ", " between the parts that exist.
            if (haveArtist || haveAlbum || haveYear) {
                text = name + " (";
                if (haveArtist) {
                    text = text + artist;
                    if (haveAlbum) {
                        text = text + ", " + album;
                    }
                    if (haveYear) {
                        text = text + ", " + year;
                    }
                } else if (haveAlbum) {
                    text = text + album;
                    if (haveYear) {
                        text = text + ", " + year;
                    }
                } else if (haveYear) {
                    text = text + year;
                }
                name = text + ")";
            }
            text = name;
            // Remote items also carry their URI, separated by a space when there is text before
            // it.
            if (item.isRemote()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + item.uri;
            }
        }
        return getString(R.string.listening_to, new Object[] { text });
    }

    /**
     * Records the pending request, then makes sure storage write permission is held. When it is
     * missing, the rationale dialog is shown first if the system asks for one; otherwise the
     * permission is requested directly, using the sound type as request code. When the permission
     * is already held, the ringtone service starts at once and the pending values are reset.
     */
    private void checkPermissionThenSet(int pendingType, int pendingTrack) {
        this.pendingType = pendingType;
        this.pendingTrack = pendingTrack;
        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type (1 to 3), which
                                        // onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio467023.this,
                                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio467023.this.pendingType);
                                        break;
                                    // Cancel, like dismissing the dialog, drops the pending
                                    // request.
                                    default:
                                        Audio467023.this.pendingType = -1;
                                        Audio467023.this.pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Audio467023.this.pendingType = -1;
                                Audio467023.this.pendingTrack = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingType);
            }
        } else {
            // Only the three request types start the service; any other value just clears the
            // pending fields.
            switch (pendingType) {
                case REQUEST_RINGTONE:
                    startSetRingtoneService(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    startSetRingtoneService(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    startSetRingtoneService(pendingTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingType = -1;
            this.pendingTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The reply comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver; the latter
     * starts expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467023.PlaylistManager.action.LOAD", null,
                this, Audio467023_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from the metadata callbacks, which may run off the main thread, so the task fields
     * are cleared at once and the dialog work is posted to uiHandler. The posted code removes the
     * progress dialog, sets the dialog fields and shows DIALOG_TRACK_INFO.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String lineSeparator = System.getProperty("line.separator");
                    String shoutcast;
                    // Without stream info the title is the item's title alone and there is no
                    // stream block; otherwise a non-empty song title is added after two line
                    // separators.
                    if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
                        shoutcast = "";
                        trackInfoTitle = audioItem.title;
                    } else {
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Five lines: online or offline depending on a non-zero status, current
                        // and unique listeners, peak listeners, maximum listeners, then bitrate.
                        shoutcast =
                            getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                    getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator +
                                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator +
                                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator +
                                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
                     }
                     trackInfoShoutcast = shoutcast;
                     // Artist, album and year are blanked for streams, so onPrepareDialog hides
                     // those sections.
                     trackInfoArtist = "";
                     trackInfoAlbum = "";
                     trackInfoYear = "";
                     trackInfoDescription = audioItem.description;
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     showDialog(DIALOG_TRACK_INFO);
                     isNewBadHtml(audioItem.uri);
                 }
             });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primaryColor; SEQUENTIAL and any other mode
     * reset the shuffle icon and tint it secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (mode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, updates the indicator,
     * stores the mode in preferences and shows the optional toast. The service playlist is
     * shuffled again only when its order differs from the local one; when both fields refer to the
     * same instance (as after onServiceConnected adopts it), the local shuffle has already
     * reordered it and hasSameOrder keeps it from being shuffled twice.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so a later loadShuffleMode sees the new value.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in primaryColor,
     * ALL_TRACKS the repeat icon in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, updates the indicator, stores
     * the mode with a synchronous commit and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves OK and Cancel, so callers tell them apart by the which
     * argument; back or tapping outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * The pause button is shown only when playing and the service holds this playlist; in every
     * other case the play button is shown. While the service plays another playlist, this screen
     * therefore offers play.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean show = isPlaying;
        if (show) {
            show = serviceHasThisPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)  {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a non-null URL that differs from the last failing stream URL; null gives false.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * Used when system settings may not be written. It stores the pending request and, after
     * confirmation, opens the system write-settings screen for this package; onActivityResult then
     * continues with checkPermissionThenSet if the permission was granted.
     */
    private void requestWriteSettingsThenSet(int pendingType, int pendingTrack) {
        this.pendingType = pendingType;
        this.pendingTrack = pendingTrack;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                                startActivityForResult(intent,
                                        REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                                break;
                            default:
                                Audio467023.this.pendingType = -1;
                                Audio467023.this.pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio467023.this.pendingType = -1;
                        Audio467023.this.pendingTrack = -1;
                    }
                }
        );
    }

    /**
     * Empty or null messages show nothing; the shared Toast is created on first use and only its
     * text changes afterwards.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * A color of -1 means to take the primary color from the toolbar theme; if that theme
     * attribute is missing, primaryColor keeps its previous value. secondaryColor is derived from
     * the primary through the toolbar theme, or equals it when there is no such theme. Play,
     * pause, prev, next and the text labels get the primary tint, the shuffle and repeat
     * indicators the secondary one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int ttAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (ttAttr != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, ttAttr));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int ttAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (ttAttr != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, ttAttr), primaryColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the position holds an item, the
     * item is not a live stream and, for ringtones only, that the device has telephony. Each
     * failed check shows its own toast; if all pass, SetRingtoneService is started with the item,
     * the playlist folder and the sound type.
     */
    private void startSetRingtoneService(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only ringtones need it.
                        if ((hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE))) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the local current index, takes the item from the adapter, hands this playlist to the
     * service and sends a play intent with the track index. titleView is nulled so the next
     * setTrackTitle looks the view up again. If the service is not bound yet, it is bound with the
     * same intent; otherwise the controls are refreshed at once. Without an adapter item or a
     * service, only the local index changes.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", position);
                startService(intent);
                titleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Accepts only the three RingtoneManager types used here and throws IllegalArgumentException
     * for any other value.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the later comparisons
     * still see the last title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Starts an expansion: a fresh playlist shell carrying this screen's key, source, modes and
     * owner class is put into the manager's current-playlist slot, and the EXPAND intent carries
     * the resource array ids and asks for a save afterwards. The reply arrives as
     * PLAYLIST_EXPANDED or ERROR, and both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467023.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio467023_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio467023/playlist_48";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio467023_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio467023_track_files);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio467023_track_titles);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio467023_track_descriptions);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio467023_track_types);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, or gives the existing one the current playlist, then
     * restores the scroll position. Auto-play runs only if the service is stopped, or paused on a
     * different playlist, so playback of this playlist is never restarted; for example, with the
     * service paused on this playlist and autoPlayTrack 2, nothing plays and the request is
     * dropped.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio467023));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Now handle auto-play
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist))) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist))) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * External storage counts only in the MEDIA_MOUNTED state; read-only mounts fail this check.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREF_PACKAGE, MODE_PRIVATE);
    }

    /**
     * Stored preference first, then the local playlist's mode, then the service's, then OFF.
     * loadRepeatMode returns OFF for a missing key, so the later fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same order as resolveRepeatMode: stored preference, local playlist, service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a constant
            // name.
            mode = Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the stored first visible row, or to row 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first completely visible row, using 0 when no row is fully visible (-1), together
     * with the playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds nothing for an invalid position. The menu item id is the track position, which
     * onContextItemSelected reads back; a null item gets the generic header and no track-info
     * entry.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    // The ringtone entry is added only on devices with telephony.
                    if ((hasPhoneService())) {
                        menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * If the refresh menu item does not exist yet, the request is remembered in progressPending
     * and onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Looks the seek bar up again, then takes one of two paths: with no service, or a service
     * holding another playlist, the controls are reset to an idle state and the list rows redrawn;
     * otherwise the bar, times, title and buttons are synced to the service. A new seek listener
     * is installed on every sync.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !serviceHasThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
                if (rawAdapter != null) {
                    rawAdapter.notifyDataSetChanged();
                }
            } else {
                int progress = 0;
                String timeString = "";
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing is shown yet or the placeholder is
                    // shown, so a message set by an ERROR broadcast stays in place.
                    if ((titleView == null) || (statusText == null)) {
                        setTrackTitle(audioService.getNowPlayingText());
                    } else if (statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeString = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    progress = audioService.getDuration();
                    // A duration of -1 is shown as "0:00".
                    if (progress != -1) {
                        timeString = TimeFormatter.format(progress);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTimeText(timeString);
                    // Starts the once-per-second progress updates; progressUpdater keeps reposting
                    // itself only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(progress);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service holds this playlist; the
                        // time label follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if ((serviceHasThisPlaylist())) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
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
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Puts the current playlist into the manager's shared slot before sending SAVE; the manager
     * replies with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467023.PlaylistManager.action.SAVE", null,
                this, Audio467023_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio467023_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist is equal to the current playlist, only the player state is
        // copied. When it is a different playlist altogether, the method returns without touching
        // the service. Otherwise the track index is worked out again: the service's index is kept
        // if its item is still the one playing, else the playing item is searched in the new list
        // by item and then by URI.
        if (audioService != null && newPlaylist != null) {
            Playlist inService = audioService.getPlaylist();
            if (inService != null) {
                Playlist.prepare();
                if (!inService.isEqualTo(playlist)) {
                    if (!inService.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = inService.getCurrentIndex();
                    // For example, service index 3 pointing at an item that is no longer the
                    // playing one triggers the lookup; a result of -1 fails isValidIndex and
                    // leaves the new list's index unchanged.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(inService.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            trackIndex = newPlaylist.indexOf(current);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // A null service playlist reaches here directly, so the new playlist is always handed
            // over in that case.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Runs on a background thread to reconcile the cache service's entries for this playlist with
     * the files on disk and with the current playback state. doInBackground returns whether any
     * entry changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio467023 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            final AudioCacheService cacheService = activity.audioCacheService;
            if ((activity.playlist != null) && (cacheService != null)) {
                final boolean cachingEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // With a bound audio service, playback states are reconciled as well; without one,
                // only the pinned and downloaded checks run.
                if (activity.audioService != null) {
                    boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // The loop also stops early once the task is cancelled, as onStop does.
                    for (int i = 0; (i < playlistSize)  && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if ((cacheService.containsItem(url))) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                // Pinned entries lose their pin when caching is off, the entry has
                                // no file name, or the file is not on disk.
                                if (cacheItem.pinned) {
                                    if (!(cachingEnabled &&
                                            (cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(cacheService.getItemPath(cacheItem.fileName)).exists()))) {
                                        cacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean ok = cachingEnabled && (cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (ok) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only when auto download is
                                // enabled, and never for live streams or items that aren't
                                // cacheable.
                                if (autoDownloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!playlistIsCurrent || !isCurrent) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            } // contains
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other states leave it unchanged.
                            if (playlistIsCurrent && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        } // not null
                    } // loop
                } else {
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; (i < playlistSize) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if ((cacheService.containsItem(url))) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (!(cachingEnabled &&
                                            (cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(cacheService.getItemPath(cacheItem.fileName)).exists()))) {
                                        cacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean ok = cachingEnabled && (cacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (ok) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            } // contains
                        } // not null
                    } // loop
                }
            }
            return updated;
        } // doInBackground

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean, and the list is redrawn only if something changed
            // and the task was not cancelled.
            boolean changed = (Boolean)result;
            if ((!isCancelled()) && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter rawAdapter = activity.recyclerView.getAdapter();
                if (rawAdapter != null) {
                    rawAdapter.notifyDataSetChanged();
                }
            }
        }
    } // CacheSyncTask class

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls; every message is dropped while the
     * service holds a different playlist or no service is bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore all messages if we're not the current playlist
            if (!serviceHasThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
                String receivedState = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(receivedState);
                switch (state) {
                    // Stopped resets the bar, time and buttons and clears the title, unless the
                    // title shows the no-track placeholder, which is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // While preparing, the new now-playing text is shown and the pause button
                    // appears before any position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi also starts the once-per-second progress updates.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Each state change redraws the rows so their per-track state is shown again.
                RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
                if (rawAdapter != null) {
                    rawAdapter.notifyDataSetChanged();
                }
            } else if (("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action))) {
                if (seekBar != null) {
                    // A missing position extra is treated as 0.
                    int position =  intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder; while the service is stopped, any
                // text is blanked unless the placeholder is already shown.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    } // BroadcastReceiver (AudioService)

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
     * Handles the playlist manager's replies: LOADED and EXPANDED install the new playlist,
     * NOT_LOADED starts an expansion, and an expansion ERROR stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev180329.app893586.Audio467023.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so the comparison is with the
                // old playlist: the service is resynced if it holds no playlist or this one.
                boolean syncPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes are resolved before the replacement, so the stored preferences override
                // whatever modes came with the loaded playlist.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist saved = Audio467023_PlaylistManager.getCurrentPlaylist();
                if (saved != null) {
                    playlist = saved;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    // The loaded playlist is saved again straight after it is installed.
                    savePlaylist();
                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && (serviceHasThisPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev180329.app893586.Audio467023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing to load, so the playlist is built from the resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev180329.app893586.Audio467023.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist saved = Audio467023_PlaylistManager.getCurrentPlaylist();
                if (saved != null) {
                    playlist = saved;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The animation stops even when the manager had no playlist in its slot.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev180329.app893586.Audio467023.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev180329.app893586.Audio467023.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status; only ERROR_EXPANDING has any effect
                    // here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        } // onReceive
    } // PlaylistManagerReceiver

    /**
     * False when the service or the playlist is missing; otherwise it delegates to
     * Playlist.isSamePlaylist.
     */
    private boolean serviceHasThisPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 there is no runtime write-settings check, so this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true :
                Settings.System.canWrite(this);
    }

    /**
     * Assumes telephony when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasService = false;
            }
        }
        return hasService;
    }

    /**
     * Does nothing until the current-time view has been found; it makes the label visible so a
     * stop during the hidden phase does not leave it invisible.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Handle interaction with UI elements here
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play gives this playlist to the service and starts the current track, or track 0
            // when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playlistIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", playlistIndex);
                    intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Prev and next go through the service when it holds this playlist; otherwise only
                // the local cursor moves and the rows are redrawn.
                if (serviceHasThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
                    if (rawAdapter != null) {
                        rawAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (serviceHasThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
                    if (rawAdapter != null) {
                        rawAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE from the resolved mode and confirms with
                // a toast.
                Playlist.ShuffleMode mode = resolveShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = resolveRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // onCreateContextMenu stores the track position as the item id; -1 is passed to the
        // superclass.
        int position = menuItem.getItemId();
        if (position != -1) {
            int group = menuItem.getGroupId();
            switch (group) {
                case GROUP_TRACK_INFO:
                {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // Storing pendingItem before showDialog matters, because
                            // onPrepareDialog for the progress dialog reads it to start the
                            // metadata task.
                            pendingItem = item;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                }

                case GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        // Settings-write comes first; storage permission is checked only after it
                        // is available.
                        if (canWriteSettings()) {
                            checkPermissionThenSet(REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_RINGTONE, position);
                        }
                    }
                    break;

                case GROUP_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionThenSet(REQUEST_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_NOTIFICATION, position);
                        }
                    }
                    break;

                case GROUP_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionThenSet(REQUEST_ALARM, position);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_ALARM, position);
                        }
                    }
                    break;

                case GROUP_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            AudioItem item = playlist.getItem(position);
                            if (item == null) {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // The fallback uses the app name; it applies only when the built
                                // text is empty.
                                String text = buildListeningText(item);
                                if (text.length() == 0) {
                                    String appName = AppInfo.getAppName(this, appNameId);
                                    text = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case GROUP_CACHE_AUTOPLAY:
                {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Only downloadable items that are not live streams qualify. A
                        // PendingIntent for AudioService's PLAY action carries the track index,
                        // playlist id, manager action prefix, title and a nested PendingIntent
                        // that reloads the playlist file; the cache service fires it once the
                        // download finishes. Each PendingIntent gets its own RequestCodes value,
                        // since PendingIntents differing only in extras would otherwise match.
                        if ((item != null) && (item.isDownloadable() && (!item.type.isLiveStream()))) {
                            int retrievePlayIntentCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio467023_PlaylistManager.getActionPrefix());
                            if (title != null && (!title.isEmpty())) {
                                playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE",
                                        title);
                            }
                            Intent loadIntent = Audio467023_PlaylistManager
                                    .buildLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, retrievePlayIntentCode,
                                    playIntent, 0);
                            if (pendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // Without a bound cache service, the download goes through a
                                // started-service intent carrying the same autoplay PendingIntent;
                                // otherwise the service is called directly.
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                } else {
                                    audioCacheService.download(item.uri, false, true, pendingIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                    break;

                case GROUP_CACHE_DOWNLOAD:
                {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if ((item != null) && item.isDownloadable() && (!item.type.isLiveStream())) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(item.uri);
                            }
                        }
                    }
                }
                    break;

                case GROUP_CACHE_REMOVE_FROM_QUEUE:
                {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                }
                    break;

                case GROUP_PLAY:
                case GROUP_SHOW:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case GROUP_PAUSE_SERVICE:
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track.
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case GROUP_STOP_SERVICE:
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // For the current track of this playlist, the service seeks to 0 and the cached
                // progress is cleared too; for any other row, only the cached progress is cleared,
                // which needs a bound cache service. The list is redrawn only if something was
                // reset.
                case GROUP_RESET_POSITION:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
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
                            RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
                            if (rawAdapter != null) {
                                rawAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case GROUP_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // An unbound cache service is reached through a DELETE intent instead
                            // of a direct call.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", item.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCached(item.uri);
                            }

                        }
                    }
                    break;

                default:
                    // If we got here, the user's action was not recognized.
                    // Invoke the superclass to handle it.
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }
        return super.onContextItemSelected(menuItem);
    } // onContextItemSelected

    /**
     * Sets up the screen: inflates the music controls, wires the buttons to onClick, restores the
     * dialog and title state, reads the auto-play request, then loads or builds the playlist and
     * finally applies the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio467023_activity_title);
        // The stub is inflated before the buttons are looked up, as the findViewById calls below
        // expect them in the inflated controls.
        ViewStub playStub = (ViewStub)findViewById(R.id.music_controls);
        if (playStub != null) {
            playStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of assigning a new one.
            playStub.setInflatedId(View.NO_ID);
            View stubView = playStub.inflate();
            if (stubView == null) {
                playStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        boolean showingDialog = false;
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        // Restores the track-info state; either a shown info dialog or an item still being fetched
        // counts as a dialog in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (showingTrackInfo) {
                showingDialog = true;
            }
            // The key here matches the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } // savedInstanceState
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra(ACTION_KEY, false);
        }
        autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent; the flags are
        // recomputed on a fresh start and the refresh animation is shown during an expansion. The
        // outcome arrives through PlaylistManagerReceiver.
        if (!Audio467023_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio467023_track_types, R.array.Audio467023_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long age = PLAYLIST_MAX_AGE;
                // Restoring a dialog sends a maximum age of 0 rather than PLAYLIST_MAX_AGE.
                if ((showingTrackInfo) || (showingDialog)) {
                    age = 0;
                }
                loadPlaylist(age);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // under the same key that expandPlaylist uses, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio467023/playlist_48";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio467023_track_files,
                        R.array.Audio467023_track_titles,
                        R.array.Audio467023_track_descriptions,
                        R.array.Audio467023_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = resolveShuffleMode();
                tracks.repeatMode = resolveRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio467023_track_types, R.array.Audio467023_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio467023_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Inflate ad to be injected into layout
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    } // onCreate

    /**
     * Creates the managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog to fill, and its OK button and cancel clear showingTrackInfo; cancelling the
     * progress dialog cancels the running metadata task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Track info
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }

            // Track info progress dialog
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a task, cancelling only closes the dialog, through the
                        // framework.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return dlg;
            }

            // Default
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Pins share to the action bar or removes it, keeps the refresh item only when needRefresh is
     * set, and starts any animation requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else  {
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
     * Cancels the metadata task and drops the service reference before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        stopBlinking();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Share prefers the service's now-playing text, plus the URI for remote items; then
            // the local current item; and finally the app name.
            case R.id.share: {
                String text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            (!trackTitle.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    String appName = AppInfo.getAppName(this, this.appNameId);
                    text = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            }

            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                // Returning false also lets the superclass handle these items.
                handled = false;	// Allow parent handling
                break;

            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;	// Allow parent handling
                break;

            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; otherwise the
                // superclass gets them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt from the resources.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
        }
        // Unhandled items fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    } // onOptionsItemSelected

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio467023_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and player state each time the activity leaves the foreground.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * For the info dialog, each section (artist, album, year, stream, description) has its
     * heading, divider and text shown together only when its text is non-empty. For the progress
     * dialog, the metadata task matching the pending item is started: stream info for live
     * streams, asset info for packaged files, file info for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title string.
                    String text = trackInfoTitle == null ? "" : trackInfoTitle;
                    if (text.length() <= 0) {
                        text = getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView detailTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (detailTextView != null) {
                        detailTextView.setText(trackInfoArtist);
                        detailTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (detailTextView != null) {
                        detailTextView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                detailTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (detailTextView != null) {
                        detailTextView.setText(trackInfoAlbum);
                        detailTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (detailTextView != null) {
                        detailTextView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                detailTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (detailTextView != null) {
                        detailTextView.setText(trackInfoYear);
                        detailTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (detailTextView != null) {
                        detailTextView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                detailTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (detailTextView != null) {
                        detailTextView.setText(trackInfoShoutcast);
                        detailTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (detailTextView != null) {
                        detailTextView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                detailTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (detailTextView != null) {
                        detailTextView.setText(trackInfoDescription);
                        detailTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after the description
                            // has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (detailTextView != null) {
                        detailTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream whose last request failed skips the network and gets the minimal
                    // info box at once.
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        final StreamInfoTask.DownloadListener2 streamListener =
                                new StreamInfoTask.DownloadListener2() {
                                    @Override
                                    public final void onStreamInfo(StreamInfo streamInfo) {
                                        showTrackInfo(audioItem, streamInfo);
                                    }

                                    // On failure the task still delivers StreamInfo.empty() next.
                                    @Override
                                    public final void onError(String html, int code) {
                                        lastBadHtml = audioItem.uri;
                                    }
                                };
                        trackInfoTask = new StreamInfoTask(streamListener);
                        ((StreamInfoTask)trackInfoTask).
                                execute(new String[] {audioItem.uri});
                    } else {
                        // Known bad - show minimal track info box
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    // Shared by the asset and the file metadata tasks
                    final TrackInfoCallback metadataListener = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            // A file without readable tags (null) gets the minimal track info.
                            if (info == null) {
                                showTrackInfo(audioItem, StreamInfo.empty());
                                return;
                            }
                            trackInfoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        trackInfoTitle = ((info.title != null) && (info.title.length() > 0))
                                                ? info.title : audioItem.title;
                                        trackInfoAlbum = info.album;
                                        trackInfoArtist = info.artist;
                                        trackInfoYear = info.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (audioItem.isAsset()) {
                        trackInfoTask = new AssetInfoTask(metadataListener);
                        boolean error = false;
                        try {
                            String url = audioItem.uri;
                            String folder = playlist.folder;
                            // The playlist folder prefixes the asset path, so folder "sounds" and
                            // URI "a.mp3" open "sounds/a.mp3".
                            if ((folder != null) && (!"".equals(folder))) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(url);
                            ((AssetInfoTask)trackInfoTask).execute(new AssetFileDescriptor[] {assetFd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            error = true;
                        }
                        // If the asset cannot be opened, the minimal info is shown instead of the
                        // tags.
                        if (error) {
                            trackInfoTask = null;
                            pendingItem = null;
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        trackInfoTask = new FileInfoTask(metadataListener);
                        ((FileInfoTask)trackInfoTask).execute(new String[] {audioItem.uri});
                    }
                }
            } else {
                // With no pending item, the progress dialog is closed and an error toast shown.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            Toast.makeText(Audio467023.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the sub-menu entries that match the resolved shuffle and repeat modes; an unmatched
     * repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = resolveShuffleMode();
                int checkItem;
                checkItem = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(checkItem);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = resolveRepeatMode();
                int checkItem = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkItem = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(checkItem);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denied permission, or an empty result from an interrupted request, simply drops the
        // request.
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_ALARM: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared for every request code, handled or not.
        pendingType = -1;
        pendingTrack = -1;
    } // onRequestPermissionsResult

    /**
     * Only expandable playlists are refreshed: an EXPANDED manager status expands again, SAVED
     * reloads with the normal maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio467023_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(PLAYLIST_MAX_AGE);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror the reads in onCreate. The dialog's scroll offset is captured only while the
     * info dialog is shown, and the pending item only when there is one.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    } // onSaveInstanceState

    /**
     * Re-reads the player type, binds AudioService once (bindRequested guards against repeats),
     * binds the cache service, registers the three local receivers, then refreshes the controls,
     * which show the idle state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound alongside; cacheConnection then sets its cache files.
        if (!cacheConnected) {
            // The bindService result is stored, so onStop unbinds even if onServiceConnected has
            // not been called yet.
            cacheConnected = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so the broadcasts matched here must carry
            // that category as well.
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, broadcastFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev180329.app893586.Audio467023.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev180329.app893586.Audio467023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev180329.app893586.Audio467023.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev180329.app893586.Audio467023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev180329.app893586.Audio467023.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        refreshPlaybackUi();
    } // onStart

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers, drops the cached views and
     * stops the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio467023_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
            audioCacheService = null;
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
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls' background unchanged; colorContent goes to
     * applyThemeColors, where -1 also means to derive the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int colorBg, int colorContent) {
        if (colorBg != -1) {
            toolbarColor = colorBg;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(colorContent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static parentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The write-settings result is checked through canWriteSettings rather than resultCode; if
     * granted, the flow continues to the storage check, and if not, the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_MANAGE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if ((pendingType != -1) && (pendingTrack != -1)) {
                        checkPermissionThenSet(pendingType, pendingTrack);
                    }
                } else {
                    pendingType = -1;
                    pendingTrack = -1;
                }
            }
                break;
        } // switch
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
