/*
 * Drives an audio playlist screen: it binds to AudioService for playback and to AudioCacheService
 * for offline copies, shows the tracks in a RecyclerView, and keeps the seek bar, time labels,
 * title and play/pause buttons in step with what the service reports. The playlist is either built
 * directly from resource arrays in onCreate or loaded and expanded by the playlist manager
 * service, whose broadcasts PlaylistManagerReceiver turns into a new playlist that is also handed
 * to the playback service. AudioServiceReceiver reacts to playback broadcasts only while the
 * service holds a playlist isSamePlaylist with this screen's. onStart binds the services and
 * registers the three local receivers, and onStop undoes each step, so service fields, receivers
 * and cached views can be null outside that window. Shuffle and repeat choices live in shared
 * preferences and are copied onto both the screen's playlist and the service's.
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
 * Implements the click, row-click and row context-menu listener interfaces so the control buttons,
 * the list rows and their long-press menus all call back into this activity.
 */
public class Audioplayer_1611994754_349d1e52c6 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Set in onCreate and used by onStart and onStop to register and unregister the receivers;
     * LocalBroadcastManager only carries broadcasts sent inside this app process and delivers them
     * on the main thread.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * -1 means not yet looked up; onCreate fills it from AppInfo.getAppNameId, and share text uses
     * it to name the app when no track text is available.
     */
    int appId = -1;
    /**
     * Created on the first showToast call and then kept, so later messages reuse the same Toast
     * object.
     */
    private Toast toast = null;
    /**
     * Non-null only between onStart's registration and onStop's unregistration; the null check in
     * onStart keeps a second onStart from registering another copy.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Turns AudioService broadcasts into UI updates on the main thread; every branch is skipped
     * unless the service currently holds this screen's playlist, so a different screen's playback
     * never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        // Called when AudioService sends us a broadcast
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts unless this screen's playlist is the one the service is playing
            if (!serviceHasThisPlaylist()) {
                return;
            }

            // STATE_CHANGED carries the state as a PlaybackState name; valueOf throws if the extra
            // is absent or is not one of the enum's names.
            if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Playing runs the full updatePlaybackUi, which also sets the seek bar
                    // maximum, shows the current time and starts the once-a-second
                    // progressUpdater, then shows pause and ends any blinking left from a pause.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Preparing shows the new track's title and the pause button and zeroes the
                    // bar and current-time label, because the previous track's position no longer
                    // applies while the next one loads.
                    case Preparing:
                        if (audioService != null) {
                            // Display the name of the track
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Switch to "Pause" button
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        // Reset SeekBar and related UI
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        // Switch to "Play" button
                        updatePlayPauseButtons(false);

                        // While paused, the current-time label blinks. stopBlinking stops
                        // the blinking in the other states.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // seekBar is nulled by onStop and replaced by updatePlaybackUi, so it is
                    // looked up again here before the bar is reset to zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        // Switch to "Play" button
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // A stopped player blanks the title unless it already shows the no-track
                        // string; the NOW_PLAYING_TEXT_CHANGED branch below applies the same rule
                        // so a late text broadcast does not bring the title back.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so each row's look follows the service's new
                // state; recyclerView is set in onCreate and is used here without a null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units as the bar maximum that updatePlaybackUi takes
                // from getDuration, and TimeFormatter turns it into the label text; the update is
                // dropped while seekBar is null.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Display the name of the artist and track
                String text = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
                // Empty or missing text falls back to the no-track string. Otherwise, if the
                // service is stopped and the title shows something other than no-track, the new
                // text is replaced by an empty title, e.g. a stopped player receiving an artist
                // name keeps a blank title.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            ((statusText != null) && !statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title, which also stores it in statusText; a
                // broadcast without a message leaves the title unchanged.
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

    /**
     * Builds the share line for one track. With a title, whichever of artist, album and year are
     * non-empty follow it in parentheses joined by ", ", e.g. title "Song", no artist, album "LP",
     * year "1999" gives "Song (LP, 1999)"; a remote item then gets its uri appended after a space.
     * Without a title only the uri is used, and a null item or empty uri leaves the text empty
     * before it is passed to the listening_to format.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";

        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                text = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The nested branches add a separator only between two fields that are both
                // present, so the parentheses never start or end with a comma; with none of the
                // three fields no parentheses are added at all.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", ";
                            text += album;
                            if (hasYear) {
                                text += ", ";
                                text += year;
                            }
                        } else if (hasYear) {
                            text += ", ";
                            text += year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", ";
                            text += year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                // A remote item appends its uri even when a title was built, separated by one
                // space, so the shared text always carries the stream address for remote items.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        // Even an empty text goes through the listening_to format string, so the caller receives
        // whatever that resource produces with an empty argument rather than an empty string.
        return getString(R.string.listening_to, text);
    }

    private static boolean keepScreenOn = true;

    /**
     * Mirrors the last text passed to setTrackTitle so the receivers and updatePlaybackUi can
     * compare the title with the no-track string without reading the view; it is saved as
     * StatusText and restored in onCreate.
     */
    private String statusText;

    /**
     * On connect it takes the service from the binder, redraws the controls, adopts or installs
     * the playlist, runs any autoplay request that was waiting for the binding, and refreshes both
     * mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes out of the binder's serviceReference, so this cast requires the
            // binder to be a ServiceBinder; the null checks below cover a reference that yields
            // null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceConnected = true;

            updatePlaybackUi();

            // Blinking is driven by a timer in this activity, not by the service, so a fresh
            // binding has to start it again when the service is already paused on this playlist.
            if ((audioService != null) && serviceHasThisPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // An empty or missing service playlist receives this screen's playlist; a service
            // already holding the same playlist wins instead, and this screen takes the service's
            // object with its current index. A different non-empty service playlist is left alone.
            // In the first two cases resumePosition is zeroed and auto-resume is turned off.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);

                    // The adapter is pointed at the service's playlist object too, so the rows
                    // show the current index that object holds rather than the one from the
                    // replaced screen list.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An AutoPlayTrack index from the launching intent takes precedence over plain
                // autoplay of track 0; both requests are cleared after running so a later
                // reconnect does not start the track again.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are refreshed last because getShuffleMode and getRepeatMode can fall
            // back to the playlist or service set just above when no preference is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been unexpectedly disconnected -- that is,
            // its process crashed.
            serviceConnected = false;
        }
    };

    /**
     * On connect it points the cache service at its data files and starts a CacheSyncTask that
     * reconciles cache records with the current playlist; onStop cancels that task and unbinds.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audioplayer_1611994754_349d1e52c6_cache.dat");
            // A new task is created for each binding; owner must be set before execute because
            // doInBackground reads the activity's playlist and both services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audioplayer_1611994754_349d1e52c6.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag and cacheHelper are cleared here; audioCacheService keeps its last
            // value until onStop nulls it.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * serviceConnected is true from onServiceConnected until onStop or an unexpected disconnect;
     * serviceBinding marks a bind request already sent so onStart does not bind a second time
     * before the connection arrives.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;

    /**
     * Null until the cache connection arrives and again after onStop; the context actions fall
     * back to startService intents for AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Set from bindService's return value in onStart and to true again on connect; onStop unbinds
     * only when it is true, so a failed bind is never unbound.
     */
    private boolean cacheBound;

    private TrackInfoLoader cacheHelper;

    /**
     * Null before the first connection and after onDestroy; onStop unbinds but keeps the
     * reference, and almost every use is guarded by a null check.
     */
    private AudioService audioService;

    /**
     * Built in onCreate for non-expandable lists and otherwise set by PlaylistManagerReceiver;
     * onServiceConnected may replace it with the service's own object when both hold the same
     * playlist.
     */
    private Playlist playlist;

    /**
     * Each tick flips the current-time label between visible and invisible. stopBlinking
     * stops the timer and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The flag is applied and then flipped, so starting from false the first tick
                // hides the current-time label and the second shows it again.
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Before API 23 WRITE_SETTINGS is granted at install time, so only Marshmallow and later need
     * the runtime Settings.System.canWrite check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Second step of setting a track as ringtone, notification or alarm sound once write-settings
     * access is confirmed. type 1, 2 or 3 maps to RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION
     * or TYPE_ALARM and doubles as the permission request code, which onRequestPermissionsResult
     * maps back the same way.
     */
    private void handleStoragePermission(int type, final int itemPosition) {
        // Stored before anything else so that both the rationale dialog and
        // onRequestPermissionsResult can see which action and which track were asked for.
        pendingRequestType = type;
        pendingItemPosition = itemPosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // This version of Android has runtime permissions, so we need to obtain one
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1611994754_349d1e52c6.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;

                            // Refusing clears both pending fields, so no action is left waiting
                            // for a permission result.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemPosition = -1;
                                break;

                            case DialogInterface.BUTTON_NEUTRAL:
                                // Fall through

                            default:
                                pendingRequestType = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Dismissing the dialog with back or an outside touch clears the request just
                    // as the negative button does.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemPosition = -1;
                    }
                });
            } else {
                // Just ask for the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // The permission is already held, so the action runs at once; unknown types do
            // nothing, and the pending fields are cleared afterwards in every case.
            switch (type) {
                case 1:
                    setTrackAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestType = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * -1 in both means no request is waiting; onActivityResult and onRequestPermissionsResult read
     * them to resume the action after the user answers.
     */
    private int pendingRequestType = -1;
    private int pendingItemPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Both colors start equal and are replaced by applyThemeColors in onCreate and
     * onToolbarSwatchReady; activeColor tints the transport buttons and enabled modes,
     * inactiveColor the disabled shuffle and repeat indicators.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * True when the track resources need the playlist manager service to expand them; it decides
     * between building the list in onCreate and loading it, and whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the service are ready; onCreate sets it
     * false, and refreshTrackList and onServiceConnected clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainedForConfigChange;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Remembers a request to show the refresh progress while the menu item does not exist yet;
     * onCreateOptionsMenu replays it once the item is found, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Asks the playlist manager to load this screen's saved playlist file. maxAgeMillis is
     * in milliseconds, and callers pass 86400000 (24 hours) or 0.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(this, Audioplayer_1611994754_349d1e52c6_PlaylistManager.class);
        intent.setAction("com.mivorio.dev180329.app893586.Audioplayer_1611994754_349d1e52c6.PlaylistManager.action.LOAD");
        String filename = "Audioplayer_1611994754_349d1e52c6_playlist.json";
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
        // PlaylistManagerReceiver, which only listens between onStart and onStop.
        startService(intent);
    }

    /**
     * Whether the refresh menu item is kept; set for expandable playlists and saved as
     * NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; showRefreshAction and hideRefreshAction test it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Created with the activity on the main thread, so track-info callbacks from background tasks
     * post their dialog work through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * The track whose info dialog 3 is loading; saved as GettingTrackInfo so a recreated activity
     * can resume the lookup, and cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and nulled once its result is handled.
     */
    MetadataTask infoTask;
    /**
     * True while dialog 2 should show the fields below; onPrepareDialog fills the dialog only when
     * it is set, and both dialog buttons reset it.
     */
    boolean showingTrackInfo;
    private int pendingAutoPlayTrack = -1;

    /**
     * Text for the track-info dialog, kept in fields so onSaveInstanceState can save it and
     * onPrepareDialog can redraw after recreation; a null or empty value hides the matching row.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    int trackInfoScrollY;
    /**
     * Written by the stream-info error callback and read by isNewBadHtml; volatile makes the write
     * visible to whichever thread reads it next.
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    /**
     * Polls the service once a second while it plays, moving the bar and current-time label. It
     * stops rescheduling itself as soon as the service is not playing, so updatePlaybackUi has to
     * post it again when playback restarts; it does nothing without a service or seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when no position is known; the label then shows 0:00
                    // and the bar is given -1, which ProgressBar clamps to its minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (!audioService.isPlaying()) {
                        return;
                    } else {
                        // Rescheduled on the seek bar's own handler with a 1000 ms delay between
                        // polls.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * These switches start true; each one, when false, hides its menu or context entry and makes
     * onContextItemSelected ignore the matching action.
     */
    private boolean showShareAction = true;

    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = true;

    /**
     * Looked up again by updatePlaybackUi on every call and nulled in onStop, so all other code
     * null-checks it.
     */
    private SeekBar seekBar;

    /**
     * Display rotation captured once in onCreate, or -1 when no display is available.
     */
    private int displayRotation = -1;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Cached title view; playTrack and onStop null it so the next setTrackTitle looks it up again.
     */
    private TextView trackTitleView;
    /**
     * The visibility the next blink tick gives the current-time label.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Looks each button up only when its cached field is null, the same fields onCreate fills and
     * wires to onClick.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only when playing is true and the service holds this screen's
        // playlist. Every other case shows play, so exactly one of the two buttons is visible.
        boolean showPause = playing && serviceHasThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!showPause) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True whenever the service is bound and holds a playlist isSameAs this screen's, including
     * while paused or stopped.
     */
    private boolean serviceHasThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The stored preference wins; the playlist, then the service, then SEQUENTIAL are consulted
     * only when loadShuffleMode returns null, which happens only if getSharedPreferences returns
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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
     * The fixed file name makes these settings app-wide rather than tied to this activity, unlike
     * getPreferences used for the list position.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            // A missing key yields SEQUENTIAL; a stored string that is not a ShuffleMode name
            // makes valueOf throw.
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            return null;
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it inactive; SHUFFLE keeps the current icon and
     * tints it active; any other mode resets the icon, tints it inactive and returns before the
     * shared tint call.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the screen's playlist and the service's, redraws the indicator, saves it
     * as PLAYLIST_MODE and shows the toast when one is given. Switching to SHUFFLE shuffles the
     * screen list first and the service list only when its order differs from the screen list's.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Without a screen playlist there is no order to compare against, so the service
                // list is always shuffled.
                boolean needsShuffle = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so loadShuffleMode sees the new value immediately
                // after this call returns.
                editor.commit();
            }
        }

        if ((toastMessage != null) && ((toastMessage.length() > 0))) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the repeat icon tinted inactive, ONE_TRACK the repeat-one icon and ALL_TRACKS the
     * repeat icon, both tinted active; the shared call after the switch sets the tint the
     * indicator ends with.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service through setRepeatMode and to the screen playlist's field, then
     * is saved as REPEAT_MODE; unlike shuffle, the service's playlist object is not written
     * directly here.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && ((toastMessage.length() > 0))) {
            showToast(toastMessage);
        }
    }

    /**
     * Same fallback chain as getShuffleMode, ending at OFF when neither preferences, playlist nor
     * service are available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();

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

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            // A missing key yields OFF; a stored string that is not a RepeatMode name makes
            // valueOf throw.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            return null;
        }
    }

    // Reuses one Toast so that repeated messages replace each other
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lower-cases the activity type and adds "_event", giving "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1611994754_349d1e52c6_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestType != -1) && (pendingItemPosition != -1)) {
                        handleStoragePermission(pendingRequestType, pendingItemPosition);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingItemPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingItemPosition = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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

        // needRefreshAction is restored from saved state in onCreate, so a recreated screen keeps
        // or drops the refresh item the same way.
        if (needRefreshAction) {
            // The refresh icon will be shown only if needed.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // false is passed as the third argument of the superclass overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the on entry.
                int menuItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = submenu.findItem(menuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Starts at the off entry so a mode the switch does not list still checks one
                // item.
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem modeItem = submenu.findItem(menuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

        switch (item.getItemId()) {
            // Refresh saves the scroll row and asks the manager to rebuild the playlist; the later
            // PLAYLIST_EXPANDED broadcast swaps it in and refreshTrackList scrolls back to the
            // saved row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                String eventName = getEventName();
                String title = getActivityTitleForAnalytics();
                handled = true;
                break;

            // Stop goes through startService with the service's own stop action, the same way the
            // other transport commands reach it.
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Share text prefers the service's now-playing text plus the uri of a remote current
            // item; without a service track it falls back to the screen playlist's current item,
            // and finally to the app name.
            case R.id.share:
                String listeningText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // Now-playing text equal to the no-track string counts as no title.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (listeningText.length() > 0) {
                                listeningText += " ";
                            }
                            listeningText += audioItem.uri;
                        }
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        listeningText = buildListeningText(playlist.getCurrentItem());
                    }
                }

                // If we don't have information on the currently playing track, use the generic text
                if (listeningText.length() == 0) {
                    String appTitle = AppInfo.getAppName(this, appId);
                    listeningText = getString(R.string.listening_to, appTitle);
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(sendIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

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
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items carry the track index as item id and the action as group id, as set
        // in onCreateContextMenu. An id of -1 has no track and goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids: 1 to 3 set the track as ringtone, notification or alarm sound, 4 shares, 6
        // shows track info, and 11 to 19 are download, playback and cache actions; any other group
        // goes to the superclass.
        switch (item.getGroupId()) {
            // Without write-settings access the user is first offered the system settings screen;
            // onActivityResult then continues to handleStoragePermission with the stored type and
            // row.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 4: // Share
                if (shareAllowed) {
                    // Create the shareText and share it
                    Intent shareIntent = null;
                    // resourceId picks the error toast when no intent was built: no playlist, or
                    // no item at that row.
                    int resourceId = 0;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String shareText = buildListeningText(track);
                            if (shareText.length() == 0) {
                                String appTitle = AppInfo.getAppName(this, appId);
                                shareText = getString(R.string.listening_to, appTitle);
                            }

                            // Share it
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            resourceId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        resourceId = R.string.error_no_playlist;
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    } else {
                        Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // pendingItem is stored before showDialog(3) because onPrepareDialog for that dialog
            // reads it to start the lookup.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        pendingItem = track;
                        showDialog(3);
                    }
                }
                break;

            case 11:    // Download, then play
                if ((playlist != null)) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Two separate codes from RequestCodes.next keep the play and load
                        // PendingIntents distinct, since PendingIntents with equal intents and
                        // equal request codes are treated as the same one.
                        int requestCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String title = track.title;

                        // The play request is built now and passed to the cache service wrapped in
                        // a PendingIntent as the autoplay intent; it carries the track index, the
                        // playlist id, the manager's prefs name, the title when present, and a
                        // PendingIntent for loading the playlist file.
                        Intent serviceIntent = new Intent(Audioplayer_1611994754_349d1e52c6.this, AudioService.class);
                        serviceIntent.setAction("com.mivorio.dev180329.app893586.audio.action.PLAY");
                        serviceIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1611994754_349d1e52c6_PlaylistManager.getPrefsName());

                        if ((title != null) && (!title.isEmpty())) {
                            serviceIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", title);
                        }

                        Intent loadIntent = Audioplayer_1611994754_349d1e52c6_PlaylistManager.createLoadIntent(Audioplayer_1611994754_349d1e52c6.this, "Audioplayer_1611994754_349d1e52c6_playlist.json");
                        serviceIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audioplayer_1611994754_349d1e52c6.this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(Audioplayer_1611994754_349d1e52c6.this, requestCode, serviceIntent, 0);

                        // A bound cache service gets a direct download call; otherwise the same
                        // request is sent as a DOWNLOAD intent with AUTOPLAY set and the
                        // PendingIntent attached.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audioplayer_1611994754_349d1e52c6.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:    // Download without playing
                if ((playlist != null)) {
                    AudioItem track = playlist.getItem(trackIndex);
                    // Live streams and items that are not downloadable are skipped without a
                    // message; a bound cache service gets downloadFile, otherwise a DOWNLOAD
                    // intent with AUTOPLAY false is sent.
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                        Intent cacheIntent;
                        if (audioCacheService == null) {
                            cacheIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.downloadFile(track.uri);
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; without it the selection does
            // nothing.
            case 13:
                if ((playlist != null)) {
                    if (audioCacheService != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                }
                break;

            case 14:
                // Fall through
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:    // Pause
                if (audioService != null) {
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track; choosing them on other rows does nothing.
                    if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(trackIndex))) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case 17:    // Stop
                if (audioService != null) {
                    if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(trackIndex))) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case 18:    // Restart from the beginning
                if ((audioService != null) && (playlist != null)) {
                    boolean listIsDirty = false;

                    // For the playing track the service seeks to 0 and the cached progress is
                    // reset; for any other row only the cached progress is reset, which requires
                    // the bound cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(trackIndex))) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }

                        listIsDirty = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            listIsDirty = true;
                        }
                    }

                    // listIsDirty stays false only when nothing was reset, which spares a redraw
                    // of every row.
                    if (listIsDirty) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:    // Delete offline copy
                if ((playlist != null)) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // Same fallback as the download actions: a DELETE intent when the cache
                        // service is not bound, a direct call when it is.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", track.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteCached(track.uri);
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
     * First step when write-settings access is missing: stores the pending action and offers to
     * open the system write-settings screen for this package, whose return reaches
     * onActivityResult as request code 50.
     */
    private void requestWriteSettingsPermission(int type, final int itemPosition) {
        pendingRequestType = type;
        pendingItemPosition = itemPosition;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingItemPosition = -1;
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                        // Fall through

                    default:
                        pendingRequestType = -1;
                        pendingItemPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemPosition = -1;
            }
        });
    }

    /**
     * One listener serves both buttons, so the listener tells them apart by its which argument;
     * back or an outside touch reaches cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones, that the device has a phone radio; each
     * failure ends in a toast. The work itself goes to SetRingtoneService with the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;
                // isValidIndex guards getItem, so a cleared position of -1 ends in the
                // could-not-get-item toast instead of a lookup.
                if (playlist.isValidIndex(index)) {
                    track = playlist.getItem(index);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        String typeName = getSoundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones are not supported on Wi-Fi-only tablets, so warn the user they can't do this here.
                    if (!hasPhoneRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The AudioItem is put into the intent as an extra, so it has to be a
                    // Parcelable or Serializable type.
                    Intent setIntent = new Intent(this, SetRingtoneService.class);

                    setIntent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", track);
                    setIntent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setIntent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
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

    /**
     * Turns playlist manager broadcasts into screen state: a loaded or expanded playlist replaces
     * the screen's and goes to the service, a failed load starts an expansion from resources, and
     * an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev180329.app893586.Audioplayer_1611994754_349d1e52c6.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the service's playlist is overwritten
                // afterwards only if it had none or held the old screen list.
                boolean preserveAudio = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap and written onto the new playlist, so it carries
                // the user's current choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode =  getShuffleMode();
                Playlist currentPlaylist = Audioplayer_1611994754_349d1e52c6_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is saved again at once; the expanded branch skips this
                    // because the manager was asked to save after expanding.
                    savePlaylist();

                    if (preserveAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlaybackUi();

                    // The playlist object just changed, so the paused-blink check runs again as in
                    // onServiceConnected.
                    if ((audioService != null) && serviceHasThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev180329.app893586.Audioplayer_1611994754_349d1e52c6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev180329.app893586.Audioplayer_1611994754_349d1e52c6.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev180329.app893586.Audioplayer_1611994754_349d1e52c6.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean preserveAudio = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode =  getShuffleMode();
                Playlist currentPlaylist = Audioplayer_1611994754_349d1e52c6_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (preserveAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Runs whether or not a playlist came back, so the refresh progress never stays on
                // after an expansion ends.
                hideRefreshAction();
            } else if ("com.mivorio.dev180329.app893586.Audioplayer_1611994754_349d1e52c6.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    // Hands a newly loaded playlist to the service, keeping its position when it holds the same tracks
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service list is not equal to the screen list and is not even the same
                // playlist, the method returns without touching the service. Otherwise it picks
                // the new list's current index: the service list's current index if its item
                // matches the service's current item, else that item's position in the new list,
                // else a position found by uri.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // If possible, set the pending index to the
                    // current track so playback won't
                    // switch back to position 0
                    int pendingIndex = servicePlaylist.getCurrentIndex();
                    // e.g. service index 4 whose item differs from getCurrentItem, and indexOf
                    // finds that item at 7 in the new list, so 7 becomes current; if neither
                    // lookup finds it, -1 fails isValidIndex and the new list's index is left as
                    // it was.
                    if ((pendingIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(pendingIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            pendingIndex = newPlaylist.indexOf(item);
                            if (pendingIndex == -1) {
                                pendingIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            pendingIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(pendingIndex)) {
                        newPlaylist.setCurrentIndex(pendingIndex);
                    }
                }
                // The new list takes the service's playback state, which saveListPosition later
                // stores as playerState.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist; the early return above is the only
            // path that leaves the service's playlist in place.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Binds the screen playlist to the list, restores the scroll row, then runs a pending autoplay
     * if the service is idle, meaning stopped or paused on a different playlist; a service paused
     * on this same playlist stays paused. pendingAutoPlayTrack is cleared either way, and
     * autoPlayPending only when one of the two requests existed.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call; later calls hand the new playlist to the
        // existing adapter.
        if (recyclerView.getAdapter() == null) {
            // Create and set the adapter
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1611994754_349d1e52c6);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            // A pending track index wins over autoplay of track 0, and nothing happens here until
            // both a playlist and a service exist.
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Reads listIndex from the activity's private preferences, defaulting to row 0, and scrolls
     * the list there.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainedForConfigChange = false;
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index;
     * nothing is saved before layoutManager exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, e.g. an empty list or no row fully visible, is stored as row 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

    /**
     * Assumes a radio when TelephonyManager is unavailable; only PHONE_TYPE_NONE counts as no
     * radio, which hides and refuses the ringtone action.
     */
    private boolean hasPhoneRadio() {
        boolean hasRadio = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasRadio = false;
            }
        }

        return hasRadio;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Hands the manager a playlist built from key, source, modes and owner, plus the resource
     * arrays to fill it from, through its static current-playlist slot; the result comes back as
     * PLAYLIST_EXPANDED or an ERROR status, and the refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(getApplicationContext(), Audioplayer_1611994754_349d1e52c6_PlaylistManager.class);
        intent.setAction("com.mivorio.dev180329.app893586.Audioplayer_1611994754_349d1e52c6.PlaylistManager.action.EXPAND");

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audioplayer_1611994754_349d1e52c6/playlist_16";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audioplayer_1611994754_349d1e52c6_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1611994754_349d1e52c6_track_files);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1611994754_349d1e52c6_track_titles);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1611994754_349d1e52c6_track_descriptions);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1611994754_349d1e52c6_track_types);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audioplayer_1611994754_349d1e52c6_playlist.json");

        // Asks the manager to save the expanded list itself, which is why the PLAYLIST_EXPANDED
        // branch does not call savePlaylist.
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Expanding the refresh item's action view shows the progress; without the item yet the
     * request is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the remembered request, so a menu created later does not start the progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the playback controls from the service. When the service holds this playlist the
     * bar is enabled and, with a track loaded, gets the duration as maximum, the current position
     * and times, and the progress polling if playing; otherwise everything resets to zero and
     * no-track. The seek listener is set again on each call.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && serviceHasThisPlaylist()) {
                seekBar.setEnabled(true);

                // Without a loaded track the bar stays enabled but at zero, and the labels keep
                // their current text.
                if (audioService.hasTrack()) {
                    // Initialize SeekBar range
                    seekBar.setMax(audioService.getDuration());

                    // The title is only overwritten when it is unset or shows no-track, so an
                    // error message shown by the receiver is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the updater and receivers
                        // report fromUser false. Dragging while the service holds another list
                        // only moves the label.
                        if (fromUser && (audioService != null)) {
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
                // No service or a different playlist: the controls reset, blinking stops and every
                // row redraws.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter =  recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looks the label up once and keeps it; unlike seekBar and trackTitleView it is not nulled in
     * onStop.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons see the
     * intended title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reconciles cache records with the playlist on a background thread. Items whose recorded file
     * is gone get setItemFlag false or state NONE, existing downloaded files get setItemFlag true,
     * queued items start downloading when auto-download is on, and stale PLAYING or STREAMING
     * marks become STOPPED; the service's current item gets PLAYING, STREAMING or PAUSED. It
     * returns whether anything changed so onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the background code reads the activity's playlist and both services
         * through it.
         */
        Audioplayer_1611994754_349d1e52c6 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsReload = false;
            // The cache service is read once into a local, so onStop nulling the field does not
            // affect this run.
            AudioCacheService cacheService = owner.audioCacheService;

            if ((owner.playlist != null) && (cacheService != null)) {
                boolean cacheMode = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                int size;
                int i;

                if (owner.audioService != null) {
                    boolean isSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays a different list, currentItem is AudioItem.empty();
                    // the checks below also require isSamePlaylist before treating an item as
                    // current.
                    AudioItem currentItem = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    size = owner.playlist.size();

                    for (i = 0; i < size; i++) {
                        // Checked for each item so the cancel(true) issued by onStop ends the loop
                        // early.
                        if (isCancelled()) {
                            break;
                        } else {
                            AudioItem item = owner.playlist.getItem(i);
                            if (item == null) {
                                continue;
                            }

                            String url = item.uri;

                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (cacheService.containsItem(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);

                                if (cacheItem.pinned) {
                                    // A file counts only when caching is enabled, a file name is
                                    // recorded and the path exists, so with caching off every
                                    // pinned item loses its flag.
                                    boolean isFileExists = cacheMode && (cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!isFileExists) {
                                        cacheService.setItemFlag(url, false);
                                        needsReload = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFileExists = cacheMode && (cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (isFileExists) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    needsReload = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items start downloading only with auto-download on, and
                                // only when they are downloadable and not live streams.
                                if (autoDownloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark on anything other than the
                                    // service's current item of this list is stale and becomes
                                    // STOPPED.
                                    if (!isSamePlaylist || !isCurrentItem) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        needsReload = true;
                                    }
                                }
                            }

                            // Runs after the stale-mark check, so the current item ends with the
                            // state the service reports now; a stopped service leaves it
                            // unchanged.
                            if (isSamePlaylist && isCurrentItem) {
                                // Update the state of the item starting playing, if appropriate
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    needsReload = true;
                                } else if (owner.audioService.isPaused()) {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);

                                    needsReload = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run; playback marks are left
                    // as they are.
                    size = owner.playlist.size();

                    for (i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        } else {
                            AudioItem item = owner.playlist.getItem(i);
                            if (item == null) {
                                continue;
                            }

                            String url = item.uri;
                            if (cacheService.containsItem(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);

                                if (cacheItem.pinned) {
                                    boolean isFileExists = cacheMode && (cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (isFileExists) {
                                        continue;
                                    }

                                    cacheService.setItemFlag(url, false);
                                    needsReload = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFileExists = cacheMode && (cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (isFileExists) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    needsReload = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService audioCacheService = owner.audioCacheService;
            }

            // Boxed to a Boolean, which onPostExecute casts back.
            return needsReload;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so the adapter may be touched here; a
            // cancelled task skips the redraw.
            Boolean needsRefresh = (Boolean)result;
            if (!isCancelled() && needsRefresh) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask = null;

    /**
     * Runs the dialog work on the main thread through mainHandler: drops progress dialog 3, fills
     * the dialog fields and shows dialog 2. With stream data the title gets the current song after
     * a blank line and the stream section lists status, listeners, peak, maximum and bitrate;
     * without it only the track title and description are shown.
     */
    void showTrackInfoAsync(final AudioItem track, final StreamInfo streamInfo) {
        // Cleared at once so a cancel of dialog 3 after this point finds no task to cancel.
        infoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText = "";

                    // Both null and the object returned by StreamInfo.empty(), compared by
                    // reference, mean no stream data.
                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = track.title;
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle += lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        }

                        // A status of 0 selects the offline string and any other value the online
                        // string.
                        shoutcastText = getString((streamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText += lineSeparator;

                        shoutcastText += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                        shoutcastText += lineSeparator;

                        shoutcastText += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        shoutcastText += lineSeparator;

                        shoutcastText += getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        shoutcastText += lineSeparator;

                        shoutcastText += getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml; a null url is never new, so it skips
     * the stream lookup.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Accepts only the three RingtoneManager types used here and throws IllegalArgumentException
     * for any other value.
     */
    private String getSoundTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(stringId);
    }

    /**
     * Tapping a row plays it; negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        String ev = getEventName();
        String title =  getActivityTitleForAnalytics();
    }

    /**
     * An invalid row gets no entries at all. A valid row gets the info entry only when its item
     * exists, the three sound entries when allowed, with the ringtone entry also needing a phone
     * radio, and the share entry when allowed.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Set as ringtone, notification sound, or alarm sound.
                if (ringtoneAllowed && hasPhoneRadio()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundAllowed) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundAllowed) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Moves the screen playlist to the index even when nothing can be played, then, if the adapter
     * has an item there and the service is known, hands the playlist to the service and sends its
     * play action with TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView is set in onCreate, but the adapter exists only after refreshTrackList has
        // run.
        PlaylistAdapter adapter =  (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackToPlay = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if (trackToPlay != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);

                // The same intent is reused for bindService below, so the bind also carries the
                // play action.
                Intent waitingIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                waitingIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", index);

                startService(waitingIntent);

                // Look up the title view again on the next update
                trackTitleView = null;

                // Without a live connection the service is bound again and onServiceConnected
                // redraws the controls when it arrives; with one the controls are redrawn at once.
                if (!serviceConnected) {
                    serviceBinding = true;
                    bindService(waitingIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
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

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Does nothing until the current-time label has been looked up, since blinking only changes
     * that view; the label is left visible.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A swatch of -1 keeps the controls' background; textColor, including -1, goes to
     * applyThemeColors, where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Takes activeColor from the given color or, for -1, the toolbar theme's primary color,
     * derives inactiveColor from the theme's secondary color, and tints the transport buttons,
     * title, time labels and both indicators. The indicators get inactiveColor here; the indicator
     * update methods retint them when a mode is applied.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }

        // Without a toolbar theme inactiveColor stays equal to activeColor, so enabled and
        // disabled modes look alike.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView duration = (TextView)findViewById(R.id.time_total);
        if (duration != null) {
            duration.setTextColor(activeColor);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Any list the service held is replaced, and with no screen playlist the index
                // sent is 0.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                if (playlist != null) {
                    serviceIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", playlist.getCurrentIndex());
                } else {
                    serviceIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", 0);
                }
                serviceIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);

                startService(serviceIntent);

                String ev = getEventName();
                String title =  getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays another list, prev and next only change which row is current
            // here and start no playback.
            if (serviceHasThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter =  recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (serviceHasThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter =  recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            // toast.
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
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a task exists; cancel(true) interrupts it, and
                        // removeDialog makes the next showDialog(3) build a fresh dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill its rows and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                int title = R.string.track_info_dialog_title;

                dialog = new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional row's heading, divider and text are shown or hidden together;
                    // artist, album, year, stream and description all follow this rule.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // Posting waits until the view is laid out before restoring
                            // trackInfoScrollY.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams query the stream status unless their url matches lastBadHtml,
                    // in which case the dialog opens without a stream section.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;

                            StreamInfoTask.DownloadListener2 callback = new StreamInfoTask.DownloadListener2() {
                                @Override
                                public final void onStreamInfo(StreamInfo streamInfo) {
                                    showTrackInfoAsync(item, streamInfo);
                                }

                                // A status page that could not be read (-1) or understood
                                // (-3) becomes lastBadHtml, so isNewBadHtml skips that
                                // stream next time.
                                @Override
                                public final void onError(String html, int code) {
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            String streamUrl = item.uri;

                            // The result arrives through the callback above, and
                            // showTrackInfoAsync posts the dialog update to mainHandler.
                            task.execute(new String[]{streamUrl});
                        } else {
                            showTrackInfoAsync(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        // Shared by the asset and file tasks. Missing information falls back: no
                        // result gives empty artist, album and year, and an empty title uses the
                        // playlist item's title.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public final void onTrackInfo(TrackInfo assetInfo) {
                                infoTask = null;
                                pendingItem = null;

                                if (mainHandler != null) {
                                    final TrackInfo finalAssetInfo = assetInfo;

                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            String title = (finalAssetInfo != null) ? finalAssetInfo.title : "";
                                            if ((title == null) || (title.length() == 0)) {
                                                title = item.title;
                                            }
                                            trackInfoTitle = title;

                                            trackInfoArtist = (finalAssetInfo != null) ? finalAssetInfo.artist : "";
                                            trackInfoAlbum = (finalAssetInfo != null) ? finalAssetInfo.album : "";
                                            trackInfoYear = (finalAssetInfo != null) ? finalAssetInfo.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are opened under the playlist folder, e.g. folder "music" and uri
                        // "a.mp3" open "music/a.mp3"; a null or empty folder uses the uri alone.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String filename = item.uri;
                                String mediaDir = playlist.folder;
                                if ((mediaDir != null) && (!"".equals(mediaDir))) {
                                    filename = mediaDir + "/" + filename;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, for instance a compressed asset; the catch then
                                // shows the dialog with only title and description.
                                AssetFileDescriptor afd = getAssets().openFd(filename);

                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            String title = item.title;
                                            trackInfoTitle = title;

                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is read through its uri as a file path.
                            FileInfoTask task = new FileInfoTask(callback);
                            infoTask = task;
                            String itemPath = item.uri;

                            task.execute(new String[]{itemPath});
                        }
                    }
                } else {
                    // With no pending item there is nothing to load, so the progress dialog is
                    // removed once the current call has returned.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Non-expandable playlists are built once in onCreate and need no refresh here.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audioplayer_1611994754_349d1e52c6_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            // The START action and PLAYER_TYPE 0 go with the bind, and BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent serviceIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; its connection then sets the cache files.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // onStop nulls each receiver after unregistering it, so this check registers a fresh one
        // on the next start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.Audioplayer_1611994754_349d1e52c6.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1611994754_349d1e52c6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1611994754_349d1e52c6.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1611994754_349d1e52c6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1611994754_349d1e52c6.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services and unregisters
     * the receivers, each step guarded by its flag. The seek bar and title view are dropped so the
     * next updatePlaybackUi and setTrackTitle look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // isSaving keeps a second save from starting while the manager is still writing the file.
        if (playlistExpandable && !Audioplayer_1611994754_349d1e52c6_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceConnected) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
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

        // Dropping the views here also stops the receivers' seek-bar updates from touching views
        // of a stopped screen until onStart looks them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();

        // onServiceConnected starts the blinking again if the track is still paused.
        stopBlinking();
    }

    /**
     * The playlist travels through the manager's static current-playlist slot rather than the
     * intent, so the slot must be set before startService; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent(this, Audioplayer_1611994754_349d1e52c6_PlaylistManager.class);
        intent.setAction("com.mivorio.dev180329.app893586.Audioplayer_1611994754_349d1e52c6.PlaylistManager.action.SAVE");

        String filename = "Audioplayer_1611994754_349d1e52c6_playlist.json";
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", filename);
        // A null playlist is stored in the slot as it is.
        Audioplayer_1611994754_349d1e52c6_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Stored even when null, so onCreate restores null rather than a stale value.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1611994754_349d1e52c6_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id of its own root view.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Other methods use recyclerView without null checks, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a lookup was interrupted, and restoringTrackInfo then
            // makes the playlist load use a maximum age of 0 instead of one day.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // AutoPlayTrack from the launching intent, -1 when absent; refreshTrackList or
            // onServiceConnected plays it once both a playlist and a service exist.
            pendingAutoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        if (!Audioplayer_1611994754_349d1e52c6_PlaylistManager.isLoading(this)) {
            // No existing load process, so create the initial playlist and display it,
            // optionally starting a new load process if more data is needed.

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1611994754_349d1e52c6_track_types,
                    R.array.Audioplayer_1611994754_349d1e52c6_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // e.g. a fresh start with both flags false gives 86400000; a recreation with the
                // info dialog open or loading gives 0.
                long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                startPlaylistLoad(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audioplayer_1611994754_349d1e52c6/playlist_16";
                expander = expander.fromResources(this,
                        R.array.Audioplayer_1611994754_349d1e52c6_track_files,
                        R.array.Audioplayer_1611994754_349d1e52c6_track_titles,
                        R.array.Audioplayer_1611994754_349d1e52c6_track_descriptions,
                        R.array.Audioplayer_1611994754_349d1e52c6_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // An existing load is running, so just display the list and wait for the broadcast.
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation the flags restored from the bundle are
                // kept.
                needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audioplayer_1611994754_349d1e52c6_track_types,
                        R.array.Audioplayer_1611994754_349d1e52c6_track_files);
                playlistExpandable = needRefreshAction;
            }

            // Shows the progress only when the running job is an expansion rather than a plain
            // load.
            if (Audioplayer_1611994754_349d1e52c6_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the controls use the toolbar theme's colors until onToolbarSwatchReady supplies
        // others.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
