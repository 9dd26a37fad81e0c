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

/**
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so row taps reach onItemClick and context-menu requests reach
 * onCreateContextMenu with the row position.
 */
public class Audio465976 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sInitialized = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen is reachable,
     * passing the string material.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set by onToolbarSwatchReady only when it receives a color other than -1, and then used as
     * the background of the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * under StatusText and compared with the no_track string to decide whether a fresh now-playing
     * text may replace it.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and set to null only in onDestroy; callers test
     * it for null because there is no service before the first connection.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop; a
     * null field is what tells onStart to register again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True as soon as bindService reports success, before the connection arrives; onStop unbinds
     * only while it is true.
     */
    private boolean cacheBound;
    /**
     * Null until the cache connection arrives and again after onStop; several cache context
     * actions fall back to sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started anew on every cache connection and cancelled in onStop.
     */
    private Audio465976.CacheSyncTask cacheSyncTask;
    /**
     * Inflated each time onCreateDialog builds dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the texts dialog 2 shows; they are set just before showDialog(2)
     * and saved in the instance state so a recreated activity can refill the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched behind progress dialog 3, null when no fetch is
     * running; it is saved under GettingTrackInfo so onCreate can tell that a fetch was in
     * progress.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    MetadataTask loadTask;
    /**
     * Status page text from the last failed stream lookup; volatile makes a write from one thread
     * visible to readers on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through the playlist manager rather than straight from
     * resources; it decides whether onStop saves and onRestart reloads, and is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 be played once both the playlist and the service are ready;
     * refreshList and onServiceConnected clear it after acting on it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu exists, and whenever the refresh item was removed;
     * startRefreshSpinner then records the request in progressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu was built; onCreateOptionsMenu starts the
     * spinner when it sees it, and the flag is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it from whether the playlist is
     * expandable, or restores it from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is shown; its OK and cancel handlers clear it, and a restored true value
     * makes onCreate load the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows; the adapter, the service calls and the receivers all act on this
     * object, and onServiceConnected swaps in the service's own instance when both are the same
     * playlist.
     */
    private Playlist playlist;
    private TrackInfoLoader serviceInfo;
    /**
     * Views are looked up lazily and cached; onStop nulls seekBar and trackTitleView so the next
     * lookup finds the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app name id has not been looked up yet; onCreate fills it.
     */
    int appNameId = -1;
    /**
     * Request code of the pending sound change: 1 ringtone, 2 notification, 3 alarm, or -1 when
     * nothing is pending; it is also the code sent with the storage permission request.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist position of the pending request, and -1 when
     * nothing is pending.
     */
    private int pendingPosition = -1;
    /**
     * Reread from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the text of one already on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by applyThemeColors, which onCreate and onToolbarSwatchReady call;
     * the buttons, times and indicators are tinted with them.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBinding marks a bind in flight so a second onStart does not bind again before
     * onServiceConnected sets serviceBound; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag enables one context-menu entry and its handler; shareMenuEnabled instead controls
     * the share item in the toolbar menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the next blinker tick applies to the current-time view; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted through it run on the activity's main thread;
     * showTrackInfo and the dialog-3 error paths post their UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1; it is acted on once the service and
     * playlist are both available and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService: stores the service, refreshes the controls, adopts or hands over
     * the playlist and runs any requested autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service is read from the binder's serviceReference; the null checks below cover
            // the case where that yields null.
            Audio465976.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio465976.this.serviceBound = true;
            // The UI is refreshed before the playlist is reconciled, so it reflects whichever list
            // the service already holds.
            Audio465976.this.refreshPlayerUi();
            if (Audio465976.this.audioService != null && Audio465976.this.serviceHasThisPlaylist()
                    && Audio465976.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio465976.this.startBlinking();
            }
            // Three cases: the service holds this same playlist, and its instance replaces ours so
            // both share index and state; it holds none or an empty one, and ours is handed over;
            // it holds a different one, which is left as it is.
            if (Audio465976.this.playlist != null && Audio465976.this.audioService != null) {
                Playlist serviceList = Audio465976.this.audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (Audio465976.this.playlist.isSamePlaylist(serviceList)) {
                        Audio465976.this.playlist = serviceList;
                        Audio465976.this.audioService.resumePosition = 0;
                        Audio465976.this.audioService.setAutoResume(false);
                        PlaylistAdapter items = (PlaylistAdapter) Audio465976.this.recyclerView.getAdapter();
                        if (items != null) {
                            items.setPlaylist(serviceList);
                        }
                    }
                } else {
                    Audio465976.this.audioService.setPlaylist(Audio465976.this.playlist);
                    Audio465976.this.audioService.resumePosition = 0;
                    Audio465976.this.audioService.setAutoResume(false);
                }
                // An explicit AutoPlayTrack wins over autoPlayOnStart; both are cleared once used
                // so a later reconnect does not play the track again.
                if (Audio465976.this.autoPlayTrack >= 0) {
                    Audio465976.this.playTrack(Audio465976.this.autoPlayTrack);
                    Audio465976.this.autoPlayTrack = -1;
                    Audio465976.this.autoPlayOnStart = false;
                } else if (Audio465976.this.autoPlayOnStart) {
                    Audio465976.this.playTrack(0);
                    Audio465976.this.autoPlayOnStart = false;
                }
            }
            Audio465976.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            Audio465976.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService: selects the current cache file, merges this activity's file
     * into it, then starts a CacheSyncTask to reconcile item states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio465976.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio465976.this.cacheBound = true;
            // The current file is set before the per-activity file is merged, and only after both
            // does the sync task start reading item states.
            Audio465976.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio465976.this.cacheService.mergeCacheFile("Audio465976_cache.dat");
            Audio465976.this.cacheSyncTask = new Audio465976.CacheSyncTask();
            Audio465976.this.cacheSyncTask.activity = Audio465976.this;
            Audio465976.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio465976.this.cacheBound = false;
            Audio465976.this.serviceInfo = null;
        }
    };
    /**
     * Each tick toggles the current-time text between visible and invisible; stopBlinking stops it
     * and leaves the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio465976.this.currentTimeView != null) {
                Audio465976.this.currentTimeView.setVisibility(Audio465976.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio465976.this.blinkVisible = !Audio465976.this.blinkVisible;
            }
        }
    });
    /**
     * Shows the position once, then reposts itself after 1000 ms only while the service is
     * playing, so pausing ends the loop; refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio465976.this.audioService != null) {
                if (Audio465976.this.seekBar != null) {
                    int progress = Audio465976.this.audioService.getPosition();
                    // A position of -1 means the service has none, so the time shows 0:00.
                    if (progress != -1) {
                        Audio465976.this.seekBar.setProgress(progress);
                        Audio465976.this.setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        Audio465976.this.seekBar.setProgress(progress);
                        Audio465976.this.setCurrentTime("0:00");
                    }
                    if (Audio465976.this.audioService.isPlaying()) {
                        Audio465976.this.seekBar.postDelayed(Audio465976.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. Example: title Song, no album, artist Band, year 1999
     * gives Song (Band, 1999); a remote item then gets a space and its uri appended. Without a
     * title the uri alone is used, and with neither the format argument is empty. The result is
     * always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem currentItem) {
        String current = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;
                boolean albumOK = album != null && album.length() > 0;
                boolean artistOK = artist != null && artist.length() > 0;
                boolean yearOK = year != null && year.length() > 0;
                // Details are added only when at least one of album, artist and year is non-empty,
                // so a bare title gets no empty brackets.
                if (albumOK || artistOK || yearOK) {
                    String albumArtistYear = title + " (";
                    if (albumOK) {
                        albumArtistYear = albumArtistYear + album;
                        if (artistOK) {
                            albumArtistYear = albumArtistYear + ", " + artist;
                        }
                        if (yearOK) {
                            albumArtistYear = albumArtistYear + ", " + year;
                        }
                    } else if (artistOK) {
                        albumArtistYear = albumArtistYear + artist;
                        if (yearOK) {
                            albumArtistYear = albumArtistYear + ", " + year;
                        }
                    } else if (yearOK) {
                        albumArtistYear = albumArtistYear + year;
                    }
                    title = albumArtistYear + ")";
                }
                current = currentItem.isRemote() ? (title.length() > 0 ? title + " " : title) + currentItem.uri : title;
            } else {
                String uri = currentItem.uri;
                if (uri != null && uri.length() > 0) {
                    current = currentItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, current);
    }

    /**
     * Stores the request first, so the rationale dialog and onRequestPermissionsResult can finish
     * the job later. The second argument is the playlist position, i.e. the context-menu item id.
     * It reaches startSetRingtone as its position, and the request code picks
     * the sound type. Every path that ends the attempt resets both fields to -1.
     */
    private void applySoundWithPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        // Without storage permission the request goes through the system dialog; only an already
        // granted permission reaches startSetRingtone directly.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio465976.this.pendingRequestCode = -1;
                                Audio465976.this.pendingPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio465976.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio465976.this.pendingRequestCode);
                                return;
                            default:
                                Audio465976.this.pendingRequestCode = -1;
                                Audio465976.this.pendingPosition = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio465976.this.pendingRequestCode = -1;
                        Audio465976.this.pendingPosition = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system dialog is shown and the pending fields
                // stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION and 3 to TYPE_ALARM, whose value is 4; any other code does
            // nothing.
            switch (requestCode) {
                case 1:
                    this.startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis under the
     * max-age extra; onCreate passes 86400000 (one day) or 0. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
     * PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        String ACTION_LOAD =
                "com.mivorio.dev180329.app893586.Audio465976.PlaylistManager.action.LOAD";
        Intent intent = new Intent(ACTION_LOAD, null, this, Audio465976_PlaylistManager.class);
        String EXTRA_PLAYLIST_FILENAME =
                "com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME";
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, "Audio465976_playlist.json");
        String EXTRA_MAX_AGE_MILLISECS =
                "com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS";
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Order of checks: external storage mounted, playlist present, valid item, not a live stream,
     * and for ringtones (type 1) hasPhone() true. Each failure shows a toast and sends
     * nothing. Callers pass type 1, 2 or 4 only.
     */
    private void startSetRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                // An out-of-range position leaves selectedItem null and ends in the
                // could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // SetRingtoneService gets the item, the playlist folder and the
                        // RingtoneManager type; its RINGTONE_SET and ERROR broadcasts are the ones
                        // SetRingtoneReceiver is registered for.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        String EXTRA_AUDIO_ITEM =
                                "com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM";
                        ringtoneIntent.putExtra(EXTRA_AUDIO_ITEM, selectedItem);
                        String EXTRA_AUDIO_FOLDER =
                                "com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER";
                        ringtoneIntent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                        String EXTRA_RINGTONE_TYPE =
                                "com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE";
                        ringtoneIntent.putExtra(EXTRA_RINGTONE_TYPE, type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Lower-cases the prefix at run time and returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts. TYPE_RINGTONE is 1,
     * TYPE_NOTIFICATION 2 and TYPE_ALARM 4, so 3 or any other value throws
     * IllegalArgumentException; callers must pass the type, not the request code.
     */
    private String getSoundTypeName(int soundType) {
        int stringId = R.string.ringtone;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
        }

        return this.getString(stringId);
    }

    /**
     * Stores the text even when the view is missing, because statusText is saved and compared
     * later; the view is looked up lazily and cached.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
     * save it afterwards. A playlist built from an expander with only key, source, modes and owner
     * class set is published through setCurrentPlaylist before the intent is sent. The refresh
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Context context = this.getApplicationContext();
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio465976.PlaylistManager.action.EXPAND", null, context, Audio465976_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio465976/playlist_9";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist stub = expander.build();
        Audio465976_PlaylistManager.setCurrentPlaylist(stub);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", R.array.Audio465976_track_files);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio465976_track_titles);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio465976_track_descriptions);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio465976_track_types);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio465976_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Shows the current playlist: the adapter is created once and afterwards only given the new
     * list, then the saved scroll position is restored. When the service is already bound, a
     * pending autoplay request is carried out under the rule noted below.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter receives the activity as both click and context-menu listener, plus the row
        // layout.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio465976));
        } else {
            PlaylistAdapter items = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (items != null) {
                items.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // The condition reads isStopped() || (isPaused() && !samePlaylist). Autoplay never
                // interrupts a track that is playing, or one paused on this same list. The
                // requested track is cleared either way.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // No autoplay was requested, so there is nothing left to do.
                if (!this.autoPlayOnStart) {
                    return;
                }

                // Track 0 is played under the same rule as the requested track above.
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayOnStart = false;
        }
    }

    /**
     * The mode preferences live in this named file, separate from getPreferences, which holds the
     * list position and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatPref returns OFF by default whenever the preferences object exists, so the
     * playlist, service and OFF fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatPref();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order of sources as getRepeatMode, ending with SEQUENTIAL when nothing else gives a
     * mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShufflePref();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stored names come from setRepeatMode; valueOf throws IllegalArgumentException for a name
     * that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Stored under PLAYLIST_MODE by setShuffleMode; the same valueOf rule applies as for the
     * repeat preference.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the index saveListPosition stored, or to 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), together with
     * the playlist's player state and current index; commit writes synchronously.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", index);
                    if (this.playlist != null) {
                        prefsEdit.putString("playerState", this.playlist.playerState.name());
                        prefsEdit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar if needed, then shows position 0 and 0:00.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * True only when the service holds a playlist that isSamePlaylist matches;
     * AudioServiceReceiver ignores every broadcast otherwise, and the seek bar and play button
     * follow the service only in this case.
     */
    private boolean serviceHasThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * From API 23 (M) writing system settings needs the user's grant; earlier releases always
     * report true here.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE hides the ringtone entry
     * and blocks the ringtone action.
     */
    private boolean hasPhone() {
        TelephonyManager telManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * The literal matches Environment.MEDIA_MOUNTED, so read-only, removed or unmounted storage
     * fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present the action view is expanded at once; otherwise the request is
     * parked in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean refresh;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            refresh = false;
        } else {
            refresh = true;
        }

        this.progressWhenReady = refresh;
    }

    /**
     * Also clears any parked request, so a later menu creation does not start the spinner.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. If the service
     * holds this playlist and has a track, the bar's maximum is the duration, a position of -1
     * shows 0:00, and the progress loop starts while playing. Otherwise everything resets to
     * no_track, blinking stops and the list is redrawn.
     */
    private void refreshPlayerUi() {
        // Looked up on every call because onStop drops the cached bar.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.serviceHasThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when nothing useful is shown: no cached view, no
                    // text yet, or the no_track text.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    String time;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }

                    this.setCurrentTime(time);
                    int duration = this.audioService.getDuration();
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this list; changes
                        // made through setProgress arrive with fromUser false.
                        if (fromUser && Audio465976.this.audioService != null) {
                            if (Audio465976.this.serviceHasThisPlaylist()) {
                                Audio465976.this.audioService.seekTo(progress);
                            }

                            Audio465976.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter items = this.recyclerView.getAdapter();
                if (items != null) {
                    items.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the current playlist to the manager before asking it to save to the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio465976.PlaylistManager.action.SAVE", null, this, Audio465976_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio465976_playlist.json");
        Audio465976_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Redraws both mode indicators from the effective modes.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Stops only when the time view exists, so it can be made visible again; a blink that ended on
     * the invisible phase would otherwise leave it hidden.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Checks whether the cached copy of a track still exists on disk.
    private boolean isCachedFileAvailable(String path) {
        AudioCacheService service = this.cacheService;
        // getItemPath turns the cache file name into a path; a null service, or a null or empty
        // name, counts as not available.
        return service != null && path != null && path.length() > 0
                && new File(service.getItemPath(path)).exists();
    }

    // Moves the service onto the new playlist, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list.
        if (this.audioService != null && newPlaylist != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // If the service's list equals the current one, only the player state is copied;
                // otherwise a service list that is not the same playlist as the new one is left
                // alone through the early return.
                if (!serviceList.isEqualTo(this.playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is reused when its entry is the item playing; if
                    // not, the playing item is searched in the new list, first as an item and then
                    // by uri. Example: service index -1 and the playing item found at 5 in the new
                    // list, so the new list's current index becomes 5.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An unmatched item gives -1, which isValidIndex rejects, so the new list
                    // keeps its own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service had no list, which hands it the new one directly.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * Both buttons share one listener, told apart by the which argument; back or an outside tap
     * goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending request, then asks whether to open the system screen for writing
     * settings. OK starts it with request code 50 and onActivityResult resumes the sound change;
     * cancel or dismissal clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio465976.this.pendingRequestCode = -1;
                        Audio465976.this.pendingPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                        final int REQUEST_WRITE_SETTINGS = 50;
                        Audio465976.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                    default:
                        Audio465976.this.pendingRequestCode = -1;
                        Audio465976.this.pendingPosition = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio465976.this.pendingRequestCode = -1;
                Audio465976.this.pendingPosition = -1;
            }
        });
    }

    /**
     * The second argument goes to applyThemeColors, where it becomes primaryColor unless it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(accentColor);
    }

    /**
     * Restores dialog and spinner state, then decides how the playlist is obtained. While the
     * playlist manager is idle, an expandable one is loaded asynchronously and a fixed one is built
     * at once from resources. While it is loading or expanding, only the refresh action is set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio465976_activity_title);
        // The player controls come from a stub in the main layout; if inflate returns null, the
        // stub is hidden.
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated root keep the id from its own layout instead of
            // taking the stub's.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Play, pause, previous, next, shuffle and repeat all route to onClick, which tells them
        // apart by view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize means changes to the rows do not resize the RecyclerView itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }
        boolean trackInfoPending;
        // A restored state brings back the dialog flag, track info texts, title, and the spinner
        // and menu flags; an item still being fetched marks track info as pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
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
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a track to play once the service and playlist are ready; -1
            // means none.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayOnStart = false;
        // While the manager is not already loading or expanding, an expandable playlist is
        // requested from it. A fixed one is built at once under the same key that expandPlaylist
        // uses.
        if (!Audio465976_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio465976_track_types,
                    R.array.Audio465976_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A one-day maximum age (86400000 ms) normally, and 0 while track info is shown or
                // pending.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio465976/playlist_9";
                Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Audio465976_track_files,
                        R.array.Audio465976_track_titles,
                        R.array.Audio465976_track_descriptions,
                        R.array.Audio465976_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = this.getShuffleMode();
                filled.repeatMode = this.getRepeatMode();
                filled.ownerClassName = this.getClass().getName();
                // The built list is shown at once; refreshList also carries out autoplay when the
                // service is already bound.
                this.playlist = filled.build();
                this.refreshList();
            }
        } else {
            // With saved state the restored flags are kept; a fresh start recomputes them from the
            // resources.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio465976_track_types,
                        R.array.Audio465976_track_files);
            }
            if (Audio465976_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // STREAM_MUSIC makes the volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take the primary color from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettings uses. With the grant in place and both pending
        // fields set, the stored request runs again through applySoundWithPermission, which may
        // still need the storage permission; without the grant the request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPosition != -1) {
                    this.applySoundWithPermission(this.pendingRequestCode, this.pendingPosition);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the player and cache services and registers the local receivers, each only if not
     * already done, then syncs the player controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The bind uses the START action intent with player type 0, and BIND_AUTO_CREATE creates
        // the service if needed; serviceBinding stays true until onStop unbinds, so repeated
        // starts before the connection do not bind twice.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            String ACTION_START =
                    "com.mivorio.dev180329.app893586.audio.action.START";
            Context context = this;
            Intent startIntent = new Intent(ACTION_START, null, context, AudioService.class);
            String EXTRA_PLAYER_TYPE =
                    "com.mivorio.dev180329.app893586.extra.PLAYER_TYPE";
            startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            this.bindService(startIntent, this.audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; cacheConnection then sets its cache files.
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            // Player state, now-playing text, position, track and error broadcasts go to
            // AudioServiceReceiver through the LocalBroadcastManager, so only senders in this
            // process reach it.
            IntentFilter stateFilter = new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
            stateFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, stateFilter);
            }
        }

        // The ringtone service's success and error broadcasts.
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        // Load, not-loaded, saved, expanded and error broadcasts from the playlist manager.
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev180329.app893586.Audio465976.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev180329.app893586.Audio465976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev180329.app893586.Audio465976.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev180329.app893586.Audio465976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev180329.app893586.Audio465976.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        this.refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the sync
     * task, unbinds both services, unregisters the receivers, and drops cached views and the
     * spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio465976_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Nulling the cached views makes the next lookups find fresh views, and makes
        // refreshPlayerUi set the title again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes everything needed to reopen the info dialog, resume a pending fetch and restore
        // the menu state; onCreate reads the same keys back.
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is only read while the info dialog is shown; otherwise no offset is
        // written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause and restored by refreshList.
        this.saveListPosition();
        this.retaining = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // A running metadata task is cancelled and the service reference dropped before
        // super.onDestroy, and the blinker is stopped so it no longer touches the time view.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Checks the submenu entry matching the effective modes: any shuffle mode other than
     * SEQUENTIAL checks shuffle_mode_on, and a repeat mode other than ONE_TRACK or ALL_TRACKS
     * checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkedItem = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = repeatMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With share enabled the share item is always shown as an action with its icon; otherwise
        // it is removed from the menu.
        if (this.shareMenuEnabled) {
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

        // The refresh item is kept only when needRefreshAction is set; a spinner requested before
        // the menu existed is started now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle choices leave handled false, so super.onOptionsItemSelected also sees them; repeat
     * choices are handled only while a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            // This entry only shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position, then rebuilds the playlist through the manager.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text is the service's now-playing text wrapped in listening_to, plus the uri
            // for a remote item; failing that, the playlist's current track through describeTrack;
            // failing both, listening_to with the app name.
            case R.id.share:
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    String ACTION_STOP = this.audioService.getStopAction();
                    Intent stopIntent = new Intent(ACTION_STOP, null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        // Play hands the service this playlist and sends the play action with the playlist's
        // current index, or 0 when there is no playlist.
        if (viewId == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.resumePosition = 0;
                int position = 0;
                if (this.playlist != null) {
                    position = this.playlist.getCurrentIndex();
                }

                String ACTION_PLAY = this.audioService.getPlayAction();
                Intent playIntent = new Intent(ACTION_PLAY, null, this, this.audioService.getClass());
                String EXTRA_TRACK_INDEX = "com.mivorio.dev180329.app893586.extra.TRACK_INDEX";
                playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                String EXTRA_PLAYER_TYPE = "com.mivorio.dev180329.app893586.extra.PLAYER_TYPE";
                playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                this.startService(playIntent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (this.audioService != null) {
                String ACTION_PAUSE = this.audioService.getPauseAction();
                Intent pauseIntent = new Intent(ACTION_PAUSE, null, this, this.audioService.getClass());
                this.startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (this.audioService != null) {
                String ACTION_STOP = this.audioService.getStopAction();
                Intent stopIntent = new Intent(ACTION_STOP, null, this, this.audioService.getClass());
                this.startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // With the service on this list, previous and next go to the service; otherwise only
            // the local current index moves and the list is redrawn.
            if (this.serviceHasThisPlaylist()) {
                Context context = this;
                String ACTION_PREV = this.audioService.getPreviousAction();
                Intent prevIntent = new Intent(ACTION_PREV, null, context, this.audioService.getClass());
                this.startService(prevIntent);
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter items = this.recyclerView.getAdapter();
                if (items != null) {
                    items.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (this.serviceHasThisPlaylist()) {
                Context context = this;
                String ACTION_NEXT = this.audioService.getNextAction();
                Intent nextIntent = new Intent(ACTION_NEXT, null, context, this.audioService.getClass());
                this.startService(nextIntent);
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter items = this.recyclerView.getAdapter();
                if (items != null) {
                    items.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode1 = this.getRepeatMode();
            String msg1;
            switch (repeatMode1) {
                case OFF:
                    repeatMode1 = Playlist.RepeatMode.ONE_TRACK;
                    msg1 = this.getString(R.string.repeating_current_song);
                    this.setRepeatMode(repeatMode1, msg1);
                    break;
                case ONE_TRACK:
                    repeatMode1 = Playlist.RepeatMode.ALL_TRACKS;
                    msg1 = this.getString(R.string.repeating_all_songs);
                    this.setRepeatMode(repeatMode1, msg1);
                    break;
                case ALL_TRACKS:
                    repeatMode1 = Playlist.RepeatMode.OFF;
                    msg1 = this.getString(R.string.repeat_is_off);
                    this.setRepeatMode(repeatMode1, msg1);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Selects the row, then asks the service to play it. The item is read from the adapter at the
     * same position, and the service call needs both a non-null item and a service; otherwise only
     * the playlist index changes.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter items = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (items != null) {
            item = (AudioItem) items.getItem(position);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);
            Context ctx = this;
            String ACTION_PLAY = this.audioService.getPlayAction();
            Uri emptyUri = null;
            Intent playIntent = new Intent(ACTION_PLAY, emptyUri, ctx, this.audioService.getClass());
            String EXTRA_TRACK_INDEX = "com.mivorio.dev180329.app893586.extra.TRACK_INDEX";
            playIntent.putExtra(EXTRA_TRACK_INDEX, position);
            this.startService(playIntent);
            // Dropping the cached title view makes refreshPlayerUi replace the title with the new
            // now-playing text.
            this.trackTitleView = null;
            // If the service is not bound yet, the same intent is used to bind, and the connection
            // then refreshes the controls.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.audioConnection, BIND_AUTO_CREATE);
            } else {
                this.refreshPlayerUi();
            }
        }
    }

    /**
     * The menu group id encodes the action and the item id encodes the playlist position;
     * onContextItemSelected reads both back. The track-info entry (group 6) is only offered for a
     * non-null item. The ringtone entry needs hasPhone() to be true, which matches the check
     * in startSetRingtone.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no position and goes to the superclass.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Track info: the item is stored and progress dialog 3 is shown; onPrepareDialog then
            // starts the fetch.
            if (groupId == 6) {
                if (this.playlist != null) {
                    AudioItem info = this.playlist.getItem(itemId);
                    if (info != null) {
                        this.pendingItem = info;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            Intent intent = null;
            AudioItem info;
            switch (groupId) {
                // Sound entries check write-settings access first; with it the storage permission
                // step follows, without it the user is asked for the grant and onActivityResult
                // resumes.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.applySoundWithPermission(1, itemId);
                        } else {
                            this.requestWriteSettings(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.applySoundWithPermission(2, itemId);
                        } else {
                            this.requestWriteSettings(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.applySoundWithPermission(3, itemId);
                        } else {
                            this.requestWriteSettings(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            info = this.playlist.getItem(itemId);
                            if (info != null) {
                                String trackInfo = this.describeTrack(info);
                                String shareText = trackInfo.length() == 0
                                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId))
                                        : trackInfo;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Group 11 downloads the item and then plays it; live streams and non-downloadable
                // items are skipped. A PendingIntent for the play action, carrying index, playlist
                // id, manager prefix, title and a load intent, goes to the cache service or with a
                // DOWNLOAD intent; separate codes from RequestCodes.next keep the two
                // PendingIntents distinct.
                case 11:
                    if (this.playlist != null) {
                        info = this.playlist.getItem(itemId);
                        if (info != null && info.isDownloadable() && !info.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = info.title;
                            String ACTION_PLAY = "com.mivorio.dev180329.app893586.audio.action.PLAY";
                            Intent playIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
                            String EXTRA_TRACK_INDEX = "com.mivorio.dev180329.app893586.extra.TRACK_INDEX";
                            playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                            String EXTRA_PLAYER_TYPE = "com.mivorio.dev180329.app893586.extra.PLAYER_TYPE";
                            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio465976_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio465976_PlaylistManager.createLoadIntent(this, "Audio465976_playlist.json");
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(info.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", info.uri);
                                    cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(cacheIntent);
                                }
                                getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Group 12 downloads without playing, through the bound service when present or a
                // DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (this.playlist != null) {
                        info = this.playlist.getItem(itemId);
                        if (info != null && info.isDownloadable() && !info.type.isLiveStream()) {
                            if (this.cacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", info.uri);
                                cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            } else {
                                this.cacheService.downloadFile(info.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the request is dropped.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        info = this.playlist.getItem(itemId);
                        if (info != null) {
                            this.cacheService.cancelDownload(info.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track.
                case 14:
                case 15:
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service is on this playlist and the item is its
                // current track, clearing any stored resume position first.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        String ACTION_PAUSE = this.audioService.getPauseAction();
                        Intent pauseIntent = new Intent(ACTION_PAUSE, null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        String ACTION_STOP = this.audioService.getStopAction();
                        Intent stopIntent = new Intent(ACTION_STOP, null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                // Group 18 rewinds: the current track is sought to 0 and its stored cache progress
                // reset; for any other track only the cache progress is reset, which needs the
                // cache service. The list redraws when something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter items = this.recyclerView.getAdapter();
                            if (items != null) {
                                items.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached copy, directly or through a DELETE intent when the
                // service is not bound.
                case 19:
                    if (this.playlist != null) {
                        info = this.playlist.getItem(itemId);
                        if (info != null) {
                            if (this.cacheService == null) {
                                String ACTION_DELETE = "com.mivorio.dev180329.app893586.AudioCache.action.DELETE";
                                Intent deleteIntent = new Intent(ACTION_DELETE, null, this.getApplicationContext(), AudioCacheService.class);
                                String EXTRA_FROM_URI = "com.mivorio.dev180329.app893586.extra.FROM_URI";
                                deleteIntent.putExtra(EXTRA_FROM_URI, info.uri);
                                this.startService(deleteIntent);
                            } else {
                                this.cacheService.deleteCached(info.uri);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the superclass; every handled group returns true.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the metadata fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView trackView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (trackView != null) {
                    // An empty or null title shows the track_has_no_title text.
                    trackView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }

                boolean hasValue;
                View headerView;
                View lineView;
                TextView infoView;
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its value is non-empty, and hides all three
                // otherwise.
                hasValue = this.trackInfoArtist != null && this.trackInfoArtist.length() > 0;

                headerView = this.trackInfoView.findViewById(R.id.artist_heading);
                lineView = this.trackInfoView.findViewById(R.id.artist_line);
                infoView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (hasValue) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (infoView != null) {
                        infoView.setText(this.trackInfoArtist);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }

                hasValue = this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0;

                headerView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                infoView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (hasValue) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (infoView != null) {
                        infoView.setText(this.trackInfoAlbum);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }

                hasValue = this.trackInfoYear != null && this.trackInfoYear.length() > 0;

                headerView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                infoView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (hasValue) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (infoView != null) {
                        infoView.setText(this.trackInfoYear);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }

                hasValue = this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0;

                headerView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                infoView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (hasValue) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (infoView != null) {
                        infoView.setText(this.trackInfoShoutcast);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }

                hasValue = this.trackInfoDescription != null && this.trackInfoDescription.length() > 0;

                headerView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                infoView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (hasValue) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (infoView != null) {
                        infoView.setText(this.trackInfoDescription);
                        infoView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied in a posted runnable, after the
                            // new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio465976.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (this.pendingItem != null) {
                final AudioItem item = this.pendingItem;
                // For a live stream whose uri is null or equal to lastBadHtml, the dialog opens at
                // once with empty stream info instead of fetching again.
                if (item.type.isLiveStream()) {
                    if (!this.hasChangedHtml(item.uri)) {
                        this.showTrackInfo(item, StreamInfo.empty());
                    } else {
                        this.pendingItem = item;
                        StreamInfoTask.DownloadListener2 callback = new StreamInfoTask.DownloadListener2() {
                            @Override
                            public final void onStreamInfo(StreamInfo info) {
                                Audio465976.this.showTrackInfo(item, info);
                            }

                            // A status page that could not be read (-1) or understood (-3) becomes
                            // lastBadHtml, so hasChangedHtml skips that stream's lookup next time.
                            @Override
                            public final void onError(String html, int code) {
                                if (code == -1 || code == -3) {
                                    Audio465976.this.lastBadHtml = html;
                                }
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        this.loadTask = task;
                        task.execute(new String[]{item.uri});
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        // Fills dialog 2 as showTrackInfo does, with the file's tags as artist,
                        // album and year; a file without tags (null) leaves them empty.
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            Audio465976.this.loadTask = null;
                            Audio465976.this.pendingItem = null;
                            Audio465976.this.removeDialog(3);
                            Audio465976.this.trackInfoTitle = item.title;
                            Audio465976.this.trackInfoArtist = info != null ? info.artist : "";
                            Audio465976.this.trackInfoAlbum = info != null ? info.album : "";
                            Audio465976.this.trackInfoYear = info != null ? info.year : "";
                            Audio465976.this.trackInfoShoutcast = "";
                            Audio465976.this.trackInfoDescription = item.description;
                            Audio465976.this.trackInfoScrollY = 0;
                            Audio465976.this.showingTrackInfo = true;
                            Audio465976.this.showDialog(2);
                        }
                    };
                    // Assets are opened by file descriptor, under the playlist folder when it is
                    // non-empty: folder music and uri a.mp3 open music/a.mp3. Other items are read
                    // by uri.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.loadTask = task;

                        try {
                            String assetName = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException exc) {
                            exc.printStackTrace();
                            this.loadTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio465976.this.removeDialog(3);
                                        Audio465976.this.showToast(Audio465976.this.getString(R.string.metadata_is_not_available, item.title));
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        this.loadTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio465976.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Dialog 2 shows track info in a freshly inflated layout, and closing it by OK or cancel
     * clears showingTrackInfo; dialog 3 is an indeterminate progress dialog whose cancel stops the
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio465976.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio465976.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling does nothing when the task already finished and cleared
                        // loadTask.
                        if (Audio465976.this.loadTask != null) {
                            Audio465976.this.loadTask.cancel(true);
                            Audio465976.this.loadTask = null;
                            Audio465976.this.pendingItem = null;
                            Audio465976.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * With -1 the primary color comes from the toolbar theme attribute, and stays as it was when
     * that attribute does not resolve. The accent is the theme's secondary color, defaulting to
     * the primary one. Playback buttons, title and times take the primary color; the shuffle and
     * repeat indicators take the accent.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        } else {
            this.primaryColor = themeColor;
        }

        this.accentColor = this.primaryColor;
        int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttr), this.primaryColor);
        }

        ImageView button = (ImageView) this.findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) this.findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.primaryColor);
        }

        TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.primaryColor);
        }

        button = (ImageView) this.findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) this.findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio465976_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reads the possible parent activities from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * An empty override, so the superclass's handling of the user leaving does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request codes 1 to 3 come from applySoundWithPermission; a grant in the first result starts
     * the matching sound change for the stored position. The pending fields are cleared afterwards
     * for every request code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    /**
     * When returning to an expandable playlist, the manager's stored status decides: EXPANDED
     * starts a new expansion, SAVED reloads with a one-day maximum age, and anything else does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio465976_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long ONE_DAY_MILLISECS = 86400000L;
                this.loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True when there is a uri that differs from lastBadHtml: with lastBadHtml null any non-null
     * uri gives true, while a null uri or one equal to lastBadHtml gives false.
     */
    private boolean hasChangedHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Clears the fetch state at once, then on the main thread removes dialog 3, fills the
     * trackInfo fields and shows dialog 2. A stream's song title is appended after two line
     * separators. The status text has five lines: online when status is non-zero, current and
     * unique listeners, peak, maximum and bitrate. Artist, album and year stay empty for streams.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.loadTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio465976.this.removeDialog(3);
                    // StreamInfo.empty() is compared by identity, so only that exact instance
                    // counts as no information.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Audio465976.this.trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            Audio465976.this.trackInfoTitle = item.title;
                        }

                        String statusInfo = (info.status != 0 ? Audio465976.this.getString(R.string.metadata_status_online) : Audio465976.this.getString(R.string.metadata_status_offline)) + lineSep + Audio465976.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSep + Audio465976.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSep + Audio465976.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSep + Audio465976.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                        Audio465976.this.trackInfoShoutcast = statusInfo;
                    } else {
                        Audio465976.this.trackInfoTitle = item.title;
                        Audio465976.this.trackInfoShoutcast = "";
                    }

                    Audio465976.this.trackInfoArtist = "";
                    Audio465976.this.trackInfoAlbum = "";
                    Audio465976.this.trackInfoYear = "";
                    Audio465976.this.trackInfoDescription = item.description;
                    Audio465976.this.trackInfoScrollY = 0;
                    Audio465976.this.showingTrackInfo = true;
                    Audio465976.this.showDialog(2);
                    Audio465976.this.hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then stores its name
     * under REPEAT_MODE. The toolbar menu passes null, so only the indicator button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat icon and differ only in tint, accent for OFF and
     * primary for ALL_TRACKS; ONE_TRACK uses the repeat-one icon in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The local list is reordered when switching to SHUFFLE. The service's list is reshuffled only
     * when there is no local list or hasSameOrder says the two orders differ. The mode is then
     * stored under PLAYLIST_MODE and shown on the indicator.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !serviceList.hasSameOrder(this.playlist) : true)) {
                serviceList.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * SHUFFLE keeps whichever drawable is set and only tints it primary; the other modes set the
     * shuffle icon in the accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int indicatorColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = this.accentColor;
                    break;
                case SHUFFLE:
                    indicatorColor = this.primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = this.accentColor;
                    break;
            }

            indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty messages are skipped.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * Playing only counts when the service holds this list; when both buttons exist, one is shown
     * and the other gone.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && this.serviceHasThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev180329.app893586.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into the activity's playlist. LOADED and EXPANDED adopt
     * the manager's current playlist with the current repeat and shuffle modes; NOT_LOADED starts
     * an expansion; an ERROR carrying ERROR_EXPANDING stops the spinner; SAVED needs nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev180329.app893586.Audio465976.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist, before it is replaced: the service gets the
                // new list only when it is bound and holds no list or the same playlist. Example:
                // a service playing a different playlist gives false, so that playback is left
                // alone.
                if (Audio465976.this.audioService == null
                        || Audio465976.this.audioService.getPlaylist() != null && !Audio465976.this.audioService.getPlaylist().isSamePlaylist(Audio465976.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio465976.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio465976.this.getShuffleMode();
                Playlist newPlaylist = Audio465976_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio465976.this.playlist = newPlaylist;
                    Audio465976.this.playlist.repeatMode = repeatMode;
                    Audio465976.this.playlist.shuffleMode = shuffleMode;
                    Audio465976.this.syncServicePlaylist(Audio465976.this.playlist);
                    Audio465976.this.refreshList();
                    Audio465976.this.updateModeIndicators();
                    // The adopted list is saved through the manager right after it is shown.
                    Audio465976.this.savePlaylist();
                    if (updateService) {
                        Audio465976.this.audioService.setPlaylist(Audio465976.this.playlist);
                        Audio465976.this.audioService.resumePosition = 0;
                    }

                    Audio465976.this.refreshPlayerUi();
                    if (Audio465976.this.audioService != null && Audio465976.this.serviceHasThisPlaylist()
                            && Audio465976.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio465976.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev180329.app893586.Audio465976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio465976.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev180329.app893586.Audio465976.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio465976.this.audioService == null
                        || Audio465976.this.audioService.getPlaylist() != null && !Audio465976.this.audioService.getPlaylist().isSamePlaylist(Audio465976.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio465976.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio465976.this.getShuffleMode();
                Playlist newPlaylist = Audio465976_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio465976.this.playlist = newPlaylist;
                    Audio465976.this.playlist.repeatMode = repeatMode;
                    Audio465976.this.playlist.shuffleMode = shuffleMode;
                    Audio465976.this.syncServicePlaylist(Audio465976.this.playlist);
                    Audio465976.this.refreshList();
                    Audio465976.this.updateModeIndicators();
                    if (updateService) {
                        Audio465976.this.audioService.setPlaylist(Audio465976.this.playlist);
                        Audio465976.this.audioService.resumePosition = 0;
                    }
                }

                // The spinner stops even when the manager published no playlist.
                Audio465976.this.stopRefreshSpinner();
                return;
            }
            if (!"com.mivorio.dev180329.app893586.Audio465976.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev180329.app893586.Audio465976.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio465976.this.stopRefreshSpinner();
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
     * Reflects player broadcasts in the controls, but only while the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio465976.this.serviceHasThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                // valueOf needs the state extra to be present and to be a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    // Preparing shows the new track's text and the pause button at position 0.
                    case Preparing:
                        if (Audio465976.this.audioService != null) {
                            Audio465976.this.setTrackTitle(Audio465976.this.audioService.getNowPlayingText());
                        }

                        Audio465976.this.updatePlayPauseButtons(true);
                        Audio465976.this.stopBlinking();
                        if (Audio465976.this.seekBar != null) {
                            Audio465976.this.seekBar.setProgress(0);
                        }

                        Audio465976.this.setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and buttons and blanks a real title; a no_track title
                    // is kept.
                    case Stopped:
                        Audio465976.this.resetSeekBar();
                        Audio465976.this.updatePlayPauseButtons(false);
                        Audio465976.this.stopBlinking();
                        if (Audio465976.this.statusText != null && !Audio465976.this.statusText.equals(Audio465976.this.getString(R.string.no_track))) {
                            Audio465976.this.setTrackTitle("");
                        }
                        break;
                    // Playing does a full refresh, which also restarts the once-a-second progress
                    // loop.
                    case Playing:
                        Audio465976.this.refreshPlayerUi();
                        Audio465976.this.updatePlayPauseButtons(true);
                        Audio465976.this.stopBlinking();
                        break;
                    // Paused shows the play button and blinks the current time.
                    case Paused:
                        Audio465976.this.updatePlayPauseButtons(false);
                        Audio465976.this.startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter items = Audio465976.this.recyclerView.getAdapter();
                if (items != null) {
                    items.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio465976.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                    Audio465976.this.seekBar.setProgress(seekPosition);
                    Audio465976.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text arriving while the player is
                // stopped and a real title is shown blanks the title instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Audio465976.this.getString(R.string.no_track);
                } else if (Audio465976.this.audioService != null && Audio465976.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio465976.this.statusText != null && !Audio465976.this.statusText.equals(Audio465976.this.getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                Audio465976.this.setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED needs no handling here; an ERROR shows its message in the title line.
            if (!"com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio465976.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the background loop reads the activity's playlist
         * and services through it.
         */
        Audio465976 activity;

        /**
         * Reconciles every playlist item with the cache and returns whether any state changed.
         * Pinned items lose the pin when caching is off or the file is gone; unpinned DOWNLOADED
         * items get the pin when the file exists and drop to NONE otherwise.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            AudioCacheService cacheService = this.activity.cacheService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playingThis = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // playingThis is false when the service plays another list, so the
                    // current-item branches below are skipped.
                    AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = this.activity.playlist.size();
                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // loop early.
                    for (int i = 0; i < playlistSize && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.containsItem(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (!(cachingEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items are handed to
                                // downloadFile again; live streams and non-cacheable items are
                                // skipped. PLAYING or STREAMING entries other than the current
                                // track are set to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and download reconciliation runs.
                    int playlistSize = this.activity.playlist.size();
                    for (int i = 0; i < playlistSize && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.containsItem(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (cachingEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanged = (Boolean) result;
            // Redraws only when the sync changed something and was not cancelled.
            if (!this.isCancelled() && hasChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter items = this.activity.recyclerView.getAdapter();
                if (items != null) {
                    items.notifyDataSetChanged();
                }
            }
        }
    }
}
