/*
 * Shows a track list, mirrors a bound playback service in a control bar, and sends play, pause,
 * stop, skip, ringtone, share, download and track-info requests to services. onStart binds the
 * playback service and a cache service and registers three local broadcast receivers; onStop
 * unbinds and unregisters them again. The list is either built in place from resource arrays or
 * loaded and expanded by a separate playlist manager service, whose results arrive as broadcasts
 * and replace the playlist field. Repeat and shuffle modes are stored in shared preferences and
 * copied into both the activity's list and the service's list. Track details are fetched by
 * background tasks behind a progress dialog and then shown in a second dialog, whose field values
 * survive recreation through the saved state bundle.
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

import com.mivorio.dev180329.app893586.Playlist.PlaylistSource;
import com.mivorio.dev180329.app893586.Playlist.RepeatMode;
import com.mivorio.dev180329.app893586.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1609403967_2827afe05c extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean resumeEnabled = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Holds the vibrant swatch color once onToolbarSwatchReady receives a value other than -1, and
     * is used to paint the music control bar.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last passed to setCurrentTrackTitle. Several handlers compare it with the
     * no_track string to decide whether to overwrite it, and onSaveInstanceState stores it under
     * "StatusText" so onCreate can put it back.
     */
    private String currentTrackTitle;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Every use checks it for
     * null, because a broadcast, click or callback can arrive before the connection is made.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True once a bind to the cache service has been requested successfully, so onStop knows to
     * unbind; it is reset there and when the connection drops.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The reconciliation pass started by each cache connection; onStop cancels it so it stops
     * walking the playlist once the activity is hidden.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track-info dialog, created in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * These fields, down to trackInfoDescription, are what the track-info dialog shows. They are
     * written by fetchTrackInfo or the file-info callback, saved in onSaveInstanceState and read
     * back in onCreate, so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being fetched. It is set before the progress dialog shows and
     * cleared when a result or error arrives; it is parceled on save, and a non-null value on
     * restore tells onCreate a lookup was underway.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Written by the stream task's onError and compared by isNewHtml against a stream uri, so a
     * stream whose status could not be read is not queried again. It is kept across recreation
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the track list is managed by the playlist manager service rather than built in
     * place from resources. It decides whether onStop saves the list and whether onRestart reloads
     * or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set and no explicit autoPlayTrack is waiting, onServiceConnected or updateList plays
     * index 0 and then clears it.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu, or null before the menu exists or after the
     * refresh action was removed; startRefreshing and stopRefreshing expand and collapse it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that startRefreshing ran before refreshMenuItem existed, so onCreateOptionsMenu
     * starts the progress once the item appears. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; onCreate sets it only for an expandable
     * list.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be on screen. It is cleared by the dialog's OK
     * button or by cancelling it, and saved so a recreated activity can show it again.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader pendingDownload;

    /**
     * Views cached on first lookup. onStop clears seekBar and trackTitleView so they are looked up
     * again, and updateTrackDisplay reads the seek bar afresh on each call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Play and pause share one spot in the control bar; updatePlayPauseButtons shows one and hides
     * the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource id of the app name, -1 until onCreate asks AppInfo for it; share messages use it
     * when nothing else describes the track.
     */
    int appNameId = -1;
    /**
     * A ringtone request waiting on a permission: code 1, 2 or 3 and the track index, -1 when
     * none. They survive the trip through the permission dialogs and the system settings screen
     * and are reset to -1 once the request ends either way.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused for all later messages.
     */
    private Toast toast = null;

    /**
     * Tints for active and inactive controls. Both start with the same fixed ARGB value, and
     * applyThemeColors replaces them from the swatch or the toolbar theme.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound turns true in onServiceConnected; serviceBindPending covers the gap between
     * bindService and that callback, so onStart does not request a second bind. onStop resets
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Gates for the context-menu actions and the share item. All start true, and they are checked
     * both when the menu is built and when an entry is chosen.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * The visibility the blinker applies next to the current-time view; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from background
     * callbacks run on that thread and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate, -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none. It is consumed
     * once, by whichever of onServiceConnected or updateList runs with both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service. On connect it refreshes the controls, then reconciles
     * lists: a non-empty service list replaces ours when it is the same playlist, an empty or
     * absent one is given ours, and a different playlist is left alone. Any pending auto-play then
     * starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder or the cast throws; serviceReference may yield
            // null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs first, so the seek bar, times and title reflect the service before any list is
            // handed over.
            updateTrackDisplay();
            // Paused on this activity's list: start the current-time blink, as the Paused
            // broadcast would.
            if (audioService != null && serviceHasThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance makes the rows show the service's current
                    // index and state, and later changes to the list reach the service directly.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Clearing resumePosition and auto-resume keeps the service from jumping
                        // back to an earlier position the next time this list plays.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so it gets ours, with resume turned
                    // off the same way.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit index from the intent wins over pendingAutoPlay, and both are
                // cleared so auto-play happens once. Example: AutoPlayTrack 4 plays track 4 here,
                // and a later updateList sees -1 and plays nothing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // getShuffleMode and getRepeatMode read the stored preferences first, so the
            // indicators show the stored modes rather than whatever the service holds.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. It names the shared cache file, merges this activity's own
     * cache file into it, then starts a CacheSyncTask to reconcile the list's cache states with
     * the files on disk.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder contract as the playback connection: the binder must be a ServiceBinder.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audioplayer_1609403967_2827afe05c_cache.dat");
            // The activity reference is assigned before execute because doInBackground reads
            // activity fields as soon as it runs. A new task starts on every connection; the
            // previous one is only cancelled in onStop.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1609403967_2827afe05c.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingDownload = null;
        }
    };

    // Toggles the current time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible and then flips it, so the first tick hides the time, the
        // second shows it, and so on. Without a current-time view the tick does nothing and the
        // flag does not flip.
        @Override
        public final void run() {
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
     * Reads the service position, moves the seek bar and the time text, and reposts itself one
     * second later only while playing, so the chain ends by itself at pause or stop. A position of
     * -1 shows "0:00". Without a service or a seek bar nothing happens and nothing is reposted.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. With a title, whichever of artist, album and year exist
     * go in parentheses, comma separated, in that order; a remote item adds a space and its uri.
     * Without a title the uri is used alone. Example: title "Song", artist "Band", no album, year
     * "1999" gives "Song (Band, 1999)". The result is wrapped in the listening_to string.
     */
    private String describeNowPlaying(AudioItem item)
    {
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
                // Parentheses appear only when at least one detail exists; a bare title is used as
                // it is.
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                } else {
                    text = title;
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(com.mivorio.dev180329.app893586.R.string.listening_to, text);
    }

    /**
     * Yields "audio_event": the activity type name in lower case followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM. Any other value throws.
     */
    private String getSoundTypeName(int ringtoneType) {
        int idRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                idRes = com.mivorio.dev180329.app893586.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                idRes = com.mivorio.dev180329.app893586.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                idRes = com.mivorio.dev180329.app893586.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        // Only setRingtone calls this, to name the sound type inside its error messages.
        return getString(idRes);
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm, and map to the
     * RingtoneManager types. Both values are stored first because the rationale dialog and
     * onRequestPermissionsResult read them later. When the permission is already granted, the
     * sound is set at once and the pending values are cleared.
     */
    private void setSoundWithPermission(int requestCode, int index) {
        // Stored before any check, because both the rationale dialog and
        // onRequestPermissionsResult read these fields later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before; the explanation is shown first
            // and the request follows only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.mivorio.dev180329.app893586.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // BUTTON_POSITIVE asks for the permission
                            // under the stored code. BUTTON_NEGATIVE and any other value drop
                            // the request.
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds requestCode at this point, so the
                                // answer comes back under code 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audioplayer_1609403967_2827afe05c.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                // The pending values stay set while the dialog is open; its buttons, its cancel
                // listener or onRequestPermissionsResult clear them.
                return;
            }
            // No explanation needed, so the request goes out at once; the answer arrives in
            // onRequestPermissionsResult under the same code.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Permission already held. A code outside 1 to 3 sets nothing but still clears the pending
        // values.
        switch (requestCode) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved list file, passing maxAgeMilliSecs along with
     * the file name. PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts that
     * follow.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1609403967_2827afe05c.PlaylistManager.action.LOAD", null, this, Audioplayer_1609403967_2827afe05c_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audioplayer_1609403967_2827afe05c_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Shows stream details for item: clears the task fields, then on the main thread fills the
     * dialog fields and shows dialog 2. A null info, or one that is the StreamInfo.empty()
     * instance by reference, gives only the title. Artist, album and year are blanked because
     * stream details do not carry them.
     */
    void fetchTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Cleared at once, so cancelling the progress dialog after this point finds no task to
        // cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3); // Remove the dialog, to force the onCreateDialog and onPrepareDialog methods to get called the next time we go to show it again.

                    String shoutcast;
                    if (info != null && info != StreamInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // The current song is placed below the station title after a blank line.
                        // Example: item title "Station" and song "Tune" give "Station", two line
                        // separators, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status counts as online. The lines that follow give current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        shoutcast = getString(info.status != 0 ? com.mivorio.dev180329.app893586.R.string.metadata_status_online : com.mivorio.dev180329.app893586.R.string.metadata_status_offline) + separator +
                                getString(com.mivorio.dev180329.app893586.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                getString(com.mivorio.dev180329.app893586.R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(com.mivorio.dev180329.app893586.R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(com.mivorio.dev180329.app893586.R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Reset so the new dialog opens at the top rather than at an earlier saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any unlisted value use the plain shuffle icon with the inactive tint; SHUFFLE
     * keeps the current icon and takes the active tint. Nothing happens if the layout has no
     * shuffle button.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(com.mivorio.dev180329.app893586.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = inactiveColor;
            switch (mode) {
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev180329.app893586.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev180329.app893586.R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the activity's list and on the service's list, reshuffling for SHUFFLE,
     * then updates the indicator, stores the mode and shows toastText unless it is null or empty.
     * Either list may be absent.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is reshuffled only when there is no activity list or hasSameOrder
            // reports an order different from the activity's list.
            if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name; loadShuffleModePref turns it back with valueOf, so a stored
                // name that no longer matches a constant makes that call throw.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and unlisted values show the plain repeat icon with the inactive tint. ONE_TRACK shows
     * the repeat-one icon, ALL_TRACKS the plain one, and both end with the active tint applied
     * after the switch.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatModeButton = (ImageView) findViewById(com.mivorio.dev180329.app893586.R.id.indicator_repeat);
        if (repeatModeButton != null) {
            switch (mode) {
                case OFF:
                    repeatModeButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev180329.app893586.R.drawable.ic_repeat_black_24dp));
                    repeatModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatModeButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev180329.app893586.R.drawable.ic_repeat_black_24dp));
                    repeatModeButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                case ONE_TRACK:
                    repeatModeButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev180329.app893586.R.drawable.ic_repeat_one_black_24dp));
                    break;
                default:
                    repeatModeButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev180329.app893586.R.drawable.ic_repeat_black_24dp));
                    repeatModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatModeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same order as setShuffleMode: service, activity list, indicator, the "REPEAT_MODE"
     * preference, then the optional toast. Works with either the service or the list absent.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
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

    /**
     * One listener serves both buttons, so callers tell OK from Cancel by the which argument; the
     * back key or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service holds this activity's list;
     * in every other case the play button shows. Both buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && serviceHasThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev180329.app893586.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev180329.app893586.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for that name exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        AudioCacheService cacheService = audioCacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * False for a null uri or for the one recorded in lastBadHtml; any other value gets a lookup.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // Brings the service's playlist in line with a newly loaded one, keeping the current track
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Needs both a service and a loaded list; otherwise nothing changes.
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // Callers assign the loaded list to playlist first, so this compares the service
                // list with the loaded one. If they match only the state is copied; a different
                // playlist altogether stays in the service and the method returns.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is kept if the item there is still the one playing.
                    // Otherwise the playing item is looked up in the loaded list by identity, then
                    // by uri, giving -1 if neither matches. Example: service index -1 while
                    // playing uri U, which sits at position 5 of the loaded list, gives 5.
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = loadedPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index the loaded list rejects, such as -1, leaves the loaded list's own
                    // current index in place.
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state into the loaded list.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no list: the loaded one is handed over and resume
            // starts from the beginning.
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }


    /**
     * Background pass that brings cache flags and states in line with the files on disk and with
     * what the service is playing. It returns whether anything changed, and onPostExecute then
     * redraws the list. All reads go through the activity reference set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1609403967_2827afe05c activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            AudioCacheService cacheService = activity.audioCacheService;
            if (activity.playlist != null && cacheService != null) {
                AudioItem currentItem;
                boolean playlistIsService;
                int i;
                int count;
                AudioItem track;
                boolean isCurrentItem;
                String uri;
                CacheItem item;
                CacheItem.CacheState state;
                // Both settings are read once per pass, so a change during the pass takes effect
                // on the next one.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();
                // With a service, the pass also corrects play states; without one only the pinned
                // and downloaded checks run.
                if (activity.audioService != null) {
                    // The service's current item counts only when it plays this list; otherwise
                    // each track is compared with AudioItem.empty().
                    playlistIsService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (playlistIsService) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    i = 0;
                    count = activity.playlist.size();
                    while (i < count && !isCancelled()) {
                        track = activity.playlist.getItem(i);
                        if (track != null) {
                            uri = track.uri;
                            isCurrentItem = track.isSameAs(currentItem);
                            // Uris the cache service does not know are skipped for these checks.
                            if (cacheService.containsItem(uri)) {
                                item = cacheService.getCacheItem(uri);
                                // A pinned item loses its flag when caching is off or its file is
                                // gone. An unpinned DOWNLOADED item is pinned when caching is on
                                // and its file exists, and reset to NONE otherwise.
                                if (item.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(item.fileName))) {
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(item.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                state = item.state;
                                // With auto-download on, a QUEUED track that is downloadable and
                                // not live starts downloading. A PLAYING or STREAMING mark on any
                                // track the service is not playing from this list becomes STOPPED.
                                if (prefetchEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                        cacheService.downloadFile(track.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistIsService || !isCurrentItem)) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; any other service state leaves it
                            // as it is.
                            if (playlistIsService && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        // isCancelled is checked before each track, so cancel(true) in onStop ends
                        // the pass early.
                        ++i;
                    }
                } else {
                    // No service: only the pinned and downloaded reconciliation runs.
                    i = 0;
                    count = activity.playlist.size();
                    while (i < count && !isCancelled()) {
                        track = activity.playlist.getItem(i);
                        if (track != null) {
                            uri = track.uri;
                            if (cacheService.containsItem(uri)) {
                                item = cacheService.getCacheItem(uri);
                                if (item.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(item.fileName))) {
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(item.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        ++i;
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }
            // The boolean is boxed to a Boolean and handed to onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object p1)
        {
            // No change leaves the list as it is; otherwise the whole adapter is redrawn.
            Boolean changed = (Boolean) p1;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Receives the playlist manager's results. A loaded or expanded list replaces the activity's
     * list, takes the current modes, is synced into the service and shown; a failed load starts an
     * expansion from resources, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context c, Intent i)
        {
            String action;
            action = i.getAction();
            if ("com.mivorio.dev180329.app893586.Audioplayer_1609403967_2827afe05c.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service gets the new list only if it
                // has none or holds the same playlist as the old one.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // Modes are read before the field changes, so a fallback to the list's own mode
                // reads the old list and the new list takes over what the user last chose.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through a static holder, not through the
                // broadcast intent.
                Playlist loadedPlaylist = Audioplayer_1609403967_2827afe05c_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is written back at once; an expanded list is not saved here,
                    // because expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateTrackDisplay();
                    // Paused on this list: start the blink, as after a service connection.
                    if (audioService != null && serviceHasThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev180329.app893586.Audioplayer_1609403967_2827afe05c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is built from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev180329.app893586.Audioplayer_1609403967_2827afe05c.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1609403967_2827afe05c_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Stopped whether or not a list arrived, so the refresh progress ends with the
                // expansion.
                stopRefreshing();
            } else if ("com.mivorio.dev180329.app893586.Audioplayer_1609403967_2827afe05c.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev180329.app893586.Audioplayer_1609403967_2827afe05c.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = i.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant, while a
                    // missing extra skips the check. Only ERROR_EXPANDING leads to an action.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            if ("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context c, Intent i)
        {
        }
    }

    /**
     * Receives playback broadcasts. Every one is ignored while the service is not playing this
     * activity's list, so playback started elsewhere does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context c, Intent i)
        {
            String action = i.getAction();
            if (!serviceHasThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = i.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                i.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // Stopped: seek bar and time back to zero, play button shown, blink off, and
                    // the title blanked unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.mivorio.dev180329.app893586.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (currentTrackTitle != null && !currentTrackTitle.equals(getString(com.mivorio.dev180329.app893586.R.string.no_track))) {
                            setCurrentTrackTitle("");
                        }
                        break;
                    // Preparing already counts as playing for the buttons and resets the position
                    // to zero.
                    case Preparing:
                        if (audioService != null) {
                            setCurrentTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing redraws everything through updateTrackDisplay, which also restarts
                    // the progress updater.
                    case Playing:
                        updateTrackDisplay();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the current-time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Any state change redraws all rows of the list.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes from the broadcast; a missing extra counts as 0.
                    int position = i.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = i.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. When the service is stopped and the title shows
                // something other than no_track, the text is blanked instead, matching the Stopped
                // handling.
                if (text == null || text.length() == 0) {
                    text = getString(com.mivorio.dev180329.app893586.R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        currentTrackTitle != null && !currentTrackTitle.equals(getString(com.mivorio.dev180329.app893586.R.string.no_track))) {
                    text = "";
                }
                setCurrentTrackTitle(text);
            } else if ("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without one leaves the
                // title.
                String errorMessage = i.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setCurrentTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Shows text in one shared toast, so a new message replaces the one on screen. Null or empty
     * text shows nothing.
     */
    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * -1 means the swatch has no color: the bar keeps its background, and for a -1 muted value
     * applyThemeColors falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int muted) {
        if (vibrant != -1) {
            toolbarColor = vibrant;
            LinearLayout topLay = (LinearLayout) findViewById(R.id.music_controls);
            if (topLay != null) {
                topLay.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(muted);
    }

    /**
     * Works out activeColor from controlColor or, for -1, from the toolbar theme's primary color,
     * and inactiveColor as the theme's secondary color against it, then tints the buttons,
     * indicators and time texts. Example: -1 with no toolbar theme keeps the previous activeColor,
     * and inactiveColor takes the same value.
     */
    private void applyThemeColors(int controlColor) {
        if (controlColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            // Get the background color for the toolbar set in the theme
            if (toolbarTheme != 0) {
                controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = controlColor;
            }
        } else {
            activeColor = controlColor;
        }
        // Starts equal to activeColor and stays so when the theme has no toolbar style.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView ib;

        ib = (ImageView) findViewById(R.id.play);
        if (ib != null) {
            ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ib = (ImageView) findViewById(R.id.pause);
        if (ib != null) {
            ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        ib = (ImageView) findViewById(R.id.prev);
        if (ib != null) {
            ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ib = (ImageView) findViewById(R.id.next);
        if (ib != null) {
            ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to activeColor for active modes.
        ImageView ias = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ias != null) {
            ias.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView iar = (ImageView) findViewById(R.id.indicator_repeat);
        if (iar != null) {
            iar.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: mounted external storage, playlist, valid index, non-stream track. The
     * ringtone type is refused on devices without telephony, while notification and alarm sounds
     * are not. SetRingtoneService does the work and receives the item, the playlist's audio folder
     * and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // hasTelephony counts a missing telephony manager as a phone, so only a
                        // device that reports no phone type is refused the ringtone.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, com.mivorio.dev180329.app893586.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this, getString(com.mivorio.dev180329.app893586.R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev180329.app893586.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev180329.app893586.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.mivorio.dev180329.app893586.R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * These setters look their view up on first use and keep it; without the view in the layout
     * they do nothing.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.mivorio.dev180329.app893586.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.mivorio.dev180329.app893586.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * currentTrackTitle is updated even when no view exists, so later comparisons with no_track
     * see the new text.
     */
    private void setCurrentTrackTitle(String titleText) {
        currentTrackTitle = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.mivorio.dev180329.app893586.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Title string reported with analytics events.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev180329.app893586.R.string.Audioplayer_1609403967_2827afe05c_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Dispatches one context-menu action for a track, then starts any service intent a case left
     * in serviceIntent and returns true for every group it handles.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items carry the track index as item id and the action as group id;
        // onCreateContextMenu adds groups 1 to 4 and 6. An id of -1 belongs to no track and goes to
        // super.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent serviceIntent = null;
        PendingIntent pendingIntent;
        boolean refreshNeeded = false;
        // Only starting a track or its download is reported for analytics
        boolean trackEvent = false;
        switch (item.getGroupId()) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound. Without WRITE_SETTINGS
            // the system settings screen comes first and onActivityResult resumes the request;
            // with it, the storage permission check follows.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            // Shares the track description as plain text; a missing playlist or item gives a toast
            // instead.
            case 4:
                if (canShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareMessage = describeNowPlaying(audioItem);
                            // Falls back to the app name when the description comes out empty.
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(com.mivorio.dev180329.app893586.R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, com.mivorio.dev180329.app893586.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev180329.app893586.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Remembers the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads a non-live track and plays it when done. The play intent names the track,
            // the list, the manager prefix and the title, and carries a pending intent that loads
            // the saved list file.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes a fresh request code from RequestCodes.next, so
                        // a new one does not replace an earlier one built from an equal intent.
                        int requestCode = RequestCodes.next();
                        Playlist downloadPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                        if (downloadPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", downloadPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1609403967_2827afe05c_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1609403967_2827afe05c_PlaylistManager.buildLoadIntent(this, "Audioplayer_1609403967_2827afe05c_playlist.json");
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound it is called directly; otherwise the
                            // same request goes out as a DOWNLOAD intent with AUTOPLAY set and the
                            // pending play intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(
                                    this,
                                    com.mivorio.dev180329.app893586.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, with the same checks as group 11 and AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            // This intent is started after the switch.
                            serviceIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Both groups play the chosen track from this list.
            case 14:
            case 15:
                playTrack(trackIndex);
                trackEvent = true;
                break;
            // Pause and stop act only on the track the service is playing from this list; the
            // intent is started after the switch.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                break;
            // Restart from zero. For the track playing from this list the service seeks to 0; for
            // either kind of track the cache's stored progress for its uri is reset, and the rows
            // are redrawn when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        refreshNeeded = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            refreshNeeded = true;
                        }
                    }
                    if (refreshNeeded) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            serviceIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                        }
                    }
                }
                break;
            // Unknown group ids go to the superclass.
            default:
                return super.onContextItemSelected(item);
        }
        if (serviceIntent != null) {
            startService(serviceIntent);
        }
        if (trackEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity classes come from a resource array.
        return getResources().getStringArray(com.mivorio.dev180329.app893586.R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettings uses for the system settings screen. If the
        // permission is now granted the stored request continues to the storage check; otherwise
        // it is dropped. Only canWriteSettings decides, not resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A tap plays the tapped track; negative indices are ignored.
     */
    @Override
    public final void onItemClick(final int index) {
        int index2 = index;
        if (index2 < 0) {
            return;
        }
        playTrack(index2);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry uses the action as group id and the track index as item id, which
        // onContextItemSelected reads back. The ringtone entry needs telephony, and a null item
        // still gets the action entries under a generic title.
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, trackIndex, 0, com.mivorio.dev180329.app893586.R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(com.mivorio.dev180329.app893586.R.string.audio_context_menu_title);
                }
                if (canSetRingtone && hasTelephony()) {
                    menu.add(1, trackIndex, 0, com.mivorio.dev180329.app893586.R.string.audio_context_menu_ringtone);
                }
                if (canSetNotification) {
                    menu.add(2, trackIndex, 0, com.mivorio.dev180329.app893586.R.string.audio_context_menu_notification_sound);
                }
                if (canSetAlarm) {
                    menu.add(3, trackIndex, 0, com.mivorio.dev180329.app893586.R.string.audio_context_menu_alarm_sound);
                }
                if (canShare) {
                    menu.add(4, trackIndex, 0, com.mivorio.dev180329.app893586.R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev180329.app893586.R.layout.audio_main);
    }

    /**
     * Builds the screen: inflates the control bar, wires its buttons, prepares the list, restores
     * saved state, reads the auto-play extra, then either asks the playlist manager for the list
     * or builds it from resources. The ad, volume stream, rotation and theme colors follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev180329.app893586.R.string.Audioplayer_1609403967_2827afe05c_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id of its own root view.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev180329.app893586.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev180329.app893586.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton ib;

        ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // Get a handle to the recyclerview.
        recyclerView = (RecyclerView) findViewById(com.mivorio.dev180329.app893586.R.id.recycler);
        // Several methods use recyclerView without a null check, so the layout must provide it.
        recyclerView.setHasFixedSize(true);

        // Create and use the linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        boolean hasSavedState = false;
        boolean isGettingTrackInfo = false;
        if (savedInstanceState != null) {
            hasSavedState = true;
            // Keys match those written by onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A parceled AudioItem means track information was being fetched.
            if (pendingTrackInfoItem != null) {
                isGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            currentTrackTitle = savedInstanceState.getString("StatusText");
            if (currentTrackTitle != null) {
                setCurrentTrackTitle(currentTrackTitle);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; onServiceConnected or updateList consumes it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // While the playlist manager is loading or expanding, no new load starts and the result
        // arrives through PlaylistManagerReceiver. Only a fresh start computes whether the list is
        // expandable, because a restored state already holds that flag.
        if (!Audioplayer_1609403967_2827afe05c_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev180329.app893586.R.array.Audioplayer_1609403967_2827afe05c_track_types, com.mivorio.dev180329.app893586.R.array.Audioplayer_1609403967_2827afe05c_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge; // milliseconds
                // Max age 0 when the track-info dialog was up or a lookup was underway; otherwise
                // the 24-hour limit is passed.
                if (showingTrackInfo || isGettingTrackInfo) {
                    maxAge = 0;
                } else {
                    maxAge = 86400000L; // every 24 hours
                }
                loadPlaylist(maxAge);
            } else {
                // Not expandable: the list is built here from the four resource arrays with the
                // stored modes and shown at once, with no manager involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audioplayer_1609403967_2827afe05c/playlist_17";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, com.mivorio.dev180329.app893586.R.array.Audioplayer_1609403967_2827afe05c_track_files, com.mivorio.dev180329.app893586.R.array.Audioplayer_1609403967_2827afe05c_track_titles, com.mivorio.dev180329.app893586.R.array.Audioplayer_1609403967_2827afe05c_track_descriptions, com.mivorio.dev180329.app893586.R.array.Audioplayer_1609403967_2827afe05c_track_types);
                tracks.source = PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                updateList();
            }
        } else {
            // Manager busy: a fresh start still computes the flag so the menu knows whether to
            // offer refresh, while a restored state keeps its saved values.
            if (!hasSavedState) {
                playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev180329.app893586.R.array.Audioplayer_1609403967_2827afe05c_track_types, com.mivorio.dev180329.app893586.R.array.Audioplayer_1609403967_2827afe05c_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion underway shows the refresh progress, deferred until the menu exists if
            // needed.
            if (Audioplayer_1609403967_2827afe05c_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLay;
        adLay = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLay);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's colors until a swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again into the same container.
        super.onDelayedAdLoad();

        LinearLayout adLay;
        adLay = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLay);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and current track each time the screen leaves the front.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only managed lists react: EXPANDED status starts a new expansion and SAVED a reload with
        // the 24-hour limit; any other status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audioplayer_1609403967_2827afe05c_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // every 24 hours
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Checks the submenu entries that match the current modes. Any shuffle mode other than
     * SEQUENTIAL checks shuffle-on, and an unlisted repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu sm;

        item = menu.findItem(com.mivorio.dev180329.app893586.R.id.shuffle_mode);
        if (item != null) {
            sm = item.getSubMenu();
            if (sm != null) {
                int itemId = getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        com.mivorio.dev180329.app893586.R.id.shuffle_mode_off : com.mivorio.dev180329.app893586.R.id.shuffle_mode_on;
                item = sm.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(com.mivorio.dev180329.app893586.R.id.repeat_mode);
        if (item != null) {
            sm = item.getSubMenu();
            if (sm != null) {
                RepeatMode mode = getRepeatMode();
                int itemId = com.mivorio.dev180329.app893586.R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = com.mivorio.dev180329.app893586.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = com.mivorio.dev180329.app893586.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = sm.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev180329.app893586.R.menu.audio_list_options_menu, menu);
        // The share item is shown as an action when enabled and removed otherwise.
        if (showShareAction) {
            MenuItem item = menu.findItem(com.mivorio.dev180329.app893586.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.mivorio.dev180329.app893586.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev180329.app893586.R.id.share);
        }
        // The refresh item stays only for managed lists. A progress request made before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.mivorio.dev180329.app893586.R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev180329.app893586.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        RepeatMode repeatMode;
        ShuffleMode shuffleMode;
        boolean handled = false;
        switch (item.getItemId()) {
            case com.mivorio.dev180329.app893586.R.id.share:
                String message = "";
                // Prefers the service's now-playing text, skipping the no_track text, plus the uri
                // for a remote item. Without a service track the list's current item is described,
                // and failing both the app name is shared.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(com.mivorio.dev180329.app893586.R.string.no_track))) {
                        message = getString(com.mivorio.dev180329.app893586.R.string.listening_to, title);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += nowPlaying.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeNowPlaying(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(com.mivorio.dev180329.app893586.R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            case com.mivorio.dev180329.app893586.R.id.refresh:
                // Saves the scroll position first, since expansion replaces the list.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.mivorio.dev180329.app893586.R.id.stop:
                if (audioService != null) {
                    Intent i2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i2);
                }
                handled = true;
                break;
            // Always answers with the no_current_track toast.
            case com.mivorio.dev180329.app893586.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev180329.app893586.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Shuffle items set the mode without a toast and report not handled, so the superclass
            // sees them as well.
            case com.mivorio.dev180329.app893586.R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case com.mivorio.dev180329.app893586.R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case com.mivorio.dev180329.app893586.R.id.repeat_mode_off:
                // Repeat items need a playlist; without one they are passed to the superclass.
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev180329.app893586.R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev180329.app893586.R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the dialog and title state that onCreate reads back. The scroll offset is captured
     * only while the dialog is shown; otherwise no offset key is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }

        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", currentTrackTitle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Binds both services, registers the three receivers with the local broadcast manager, then
     * redraws the controls; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Skipped when a bind is already done or underway, so repeated starts bind once.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; its connection then sets the cache files.
        if (!cacheBound) {
            // bindService's result is kept, so a failed bind is tried again on the next start and
            // onStop unbinds only what was bound.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters and nulls
        // it, so each start registers it once.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.Audioplayer_1609403967_2827afe05c.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1609403967_2827afe05c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1609403967_2827afe05c.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1609403967_2827afe05c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1609403967_2827afe05c.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }


        // Shows the state of a service that is already connected; with none the controls show no
        // track.
        updateTrackDisplay();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * A managed list is saved unless the manager is already saving or expanding it. Then the cache
     * pass is cancelled, both services unbound, the receivers dropped and the cached views
     * cleared.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audioplayer_1609403967_2827afe05c_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
        // onServiceConnected starts the blinking again if the track is still paused.
        stopBlinking();
    }


    @Override
    public void onDestroy() {
        // Cancels a running metadata lookup and drops the references to it, the pending item and
        // the service before the superclass runs.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }


    /**
     * Scrolls to the row saved under "listIndex" in this activity's private preferences, 0 when
     * none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences sp;
        int listIndex;
        sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, together with the list's
     * player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor edit = sp.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Dialog 2 shows track details and clears showingTrackInfo on OK or cancel. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the lookup. Dialog 3 is removed after each
     * use, so both methods run again for the next track.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev180329.app893586.R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(com.mivorio.dev180329.app893586.R.string.track_info_dialog_title)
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
                        });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(com.mivorio.dev180329.app893586.R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled; once a result has cleared
                        // trackInfoTask, cancelling leaves everything as it is.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3); // Remove the dialog, to force the onCreateDialog and onPrepareDialog methods to get called the next time we go to show it again.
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
     * For dialog 2 it fills the views from the track-info fields and hides each section whose text
     * is empty. For dialog 3 it starts the lookup for pendingTrackInfoItem: live streams use
     * StreamInfoTask, assets AssetInfoTask, other items FileInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String title;

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.title_text);
                if (titleView != null) {
                    // A null or empty title shows the track_has_no_title text.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        title = getString(com.mivorio.dev180329.app893586.R.string.track_has_no_title);
                    } else {
                        title = trackInfoTitle;
                    }
                    titleView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.artist_text);
                // Artist, album, year, stream details and description each have a heading, a
                // divider and a text, shown or hidden together.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev180329.app893586.R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the new text has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Copied to a final local because the callbacks below capture it.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {

                // Determine if we're dealing with a stream or a local file
                if (item.type.isLiveStream()) {
                    // A stream whose uri matches lastBadHtml skips the query and shows its title
                    // alone.
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask.DownloadListener2 streamCallback = new StreamInfoTask.DownloadListener2() {
                            @Override
                            public final void onStreamInfo(final StreamInfo streamInfo) {
                                // A null result is passed on as StreamInfo.empty(), so the dialog
                                // shows the title alone.
                                if (streamInfo == null) {
                                    fetchTrackInfo(item, StreamInfo.empty());
                                } else {
                                    fetchTrackInfo(item, streamInfo);
                                }
                            }

                            // A status page that could not be read (-1) or understood (-3) becomes
                            // lastBadHtml, so isNewHtml skips that stream's lookup next time. The
                            // task then delivers StreamInfo.empty() to onStreamInfo.
                            @Override
                            public final void onError(final String html, final int code) {
                                if (code == -1 || code == -3) {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                        trackInfoTask = streamInfoTask;
                        // The task runs in the background and this method returns; the callback
                        // shows dialog 2 on the main thread.
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    fetchTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(final TrackInfo trackInfo) {
                        // No details found: fall back to the stream-style dialog with only the
                        // title.
                        if (trackInfo == null) {
                            fetchTrackInfo(item, StreamInfo.empty());
                            return;
                        }
                        // Cleared before posting, as in fetchTrackInfo, so a late cancel finds no
                        // task.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3); // Remove the dialog, to force the onCreateDialog and onPrepareDialog methods to get called the next time we go to show it again.
                                    // An empty title from the file falls back to the item's own
                                    // title.
                                    if (trackInfo.title != null && trackInfo.title.length() > 0) {
                                        trackInfoTitle = trackInfo.title;
                                    } else {
                                        trackInfoTitle = item.title;
                                    }
                                    trackInfoArtist = trackInfo.artist;
                                    trackInfoAlbum = trackInfo.album;
                                    trackInfoYear = trackInfo.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = trackInfo.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String assetFilename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets sit under the list's folder when it has one. Example: folder
                        // "music" and uri "a.mp3" open "music/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            assetFilename = folder + "/" + assetFilename;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3); // Remove the dialog, to force the onCreateDialog and onPrepareDialog methods to get called the next time we go to show it again.
                                    String message;
                                    String separator = System.getProperty("line.separator");
                                    if (item.isAsset() || item.isDownloadable()) {
                                        message = getString(com.mivorio.dev180329.app893586.R.string.error_track_info_file_not_found, item.uri) + separator
                                                + separator + getString(com.mivorio.dev180329.app893586.R.string.error_track_failed);
                                    } else {
                                        message = getString(com.mivorio.dev180329.app893586.R.string.error_track_failed);
                                    }
                                    new AlertDialog.Builder(Audioplayer_1609403967_2827afe05c.this)
                                            .setTitle(com.mivorio.dev180329.app893586.R.string.error_dialog_title)
                                            .setMessage(message)
                                            .setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) null)
                                            .create()
                                            .show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read by FileInfoTask from
                // their uri.
                FileInfoTask fileInfoTask = new FileInfoTask(trackInfoCallback);
                trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item: report failure instead of showing an empty details dialog.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3); // Remove the dialog, to force the onCreateDialog and onPrepareDialog methods to get called the next time we go to show it again.
                        new AlertDialog.Builder(Audioplayer_1609403967_2827afe05c.this)
                                .setTitle(com.mivorio.dev180329.app893586.R.string.error_dialog_title)
                                .setMessage(getString(com.mivorio.dev180329.app893586.R.string.error_track_failed))
                                .setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) null)
                                .create()
                                .show();
                    }
                });
            }
        }

    }

    @Override
    public void onClick(View v) {
        Intent intent;

        if (v != null) {
            int viewId = v.getId();
            if (viewId == com.mivorio.dev180329.app893586.R.id.play) {
                // Play hands this list to the service and asks it to play the list's current
                // index, or 0 without a list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == com.mivorio.dev180329.app893586.R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == com.mivorio.dev180329.app893586.R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go through the service when it plays this list; otherwise they
                // only move this list's current index and redraw the rows.
                if (serviceHasThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev180329.app893586.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (serviceHasThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev180329.app893586.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                String toastText;
                ShuffleMode shuffleMode2 = getShuffleMode();

                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // shuffled and turns shuffle off.
                if (shuffleMode2 == ShuffleMode.SEQUENTIAL) {
                    shuffleMode2 = ShuffleMode.SHUFFLE;
                    toastText = getString(com.mivorio.dev180329.app893586.R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode2 = ShuffleMode.SEQUENTIAL;
                    toastText = getString(com.mivorio.dev180329.app893586.R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode2, toastText);
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(com.mivorio.dev180329.app893586.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(com.mivorio.dev180329.app893586.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(com.mivorio.dev180329.app893586.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The stored preference wins. loadRepeatModePref defaults to OFF, so the playlist's and
     * service's modes are used only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode;
        repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as both the stored default and the last
     * fallback.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode;
        shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * True only when a service is connected and holds the same playlist as this activity; most
     * playback display and controls depend on it.
     */
    private boolean serviceHasThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Creates the adapter on the first call and later swaps its playlist, then restores the scroll
     * position. With a service, a pending auto-play starts only if the service is stopped, or
     * paused on another list.
     */
    private void updateList() {
        PlaylistAdapter mAdapter;

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1609403967_2827afe05c));
        } else {
            mAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (mAdapter != null) {
                mAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing played, so a paused session of this list is not
                // restarted by a later call.
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isPlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, pendingAutoPlay is left as it is.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * The list travels through setCurrentPlaylist rather than inside the intent, so it must be set
     * before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1609403967_2827afe05c.PlaylistManager.action.SAVE", null, this, Audioplayer_1609403967_2827afe05c_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audioplayer_1609403967_2827afe05c_playlist.json");
        Audioplayer_1609403967_2827afe05c_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Makes trackIndex current, checks the adapter has an item there, and sends the service a play
     * request with this list. An unbound service is bound with the same intent; a bound one gets
     * the display redrawn.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView must be set here; the item is fetched through its adapter.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // updateTrackDisplay rewrites the title whenever trackTitleView is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateTrackDisplay();
            }
        }
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service when it holds this list;
     * otherwise resets them to a stopped, no-track state. While playing it starts the
     * once-a-second progress chain.
     */
    private void updateTrackDisplay() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && serviceHasThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the duration, and progress values pass straight to
                    // seekTo and TimeFormatter as positions.
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when its view was just cleared, no title is
                    // known, or it reads no_track, so an error message shown there stays.
                    if (trackTitleView == null || currentTrackTitle == null || currentTrackTitle.equals(getString(com.mivorio.dev180329.app893586.R.string.no_track))) {
                        setCurrentTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service plays this list; the time text
                // follows the drag either way.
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setCurrentTrackTitle(getString(com.mivorio.dev180329.app893586.R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up; otherwise stops the blinker and
     * leaves the time visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The empty list with name, modes and owner goes to the manager through setCurrentPlaylist
     * before the service starts. The tracks come from the resource ids in the intent, and
     * SAVE_AFTER_EXPANDING makes the manager write the file itself.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1609403967_2827afe05c.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1609403967_2827afe05c_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audioplayer_1609403967_2827afe05c/playlist_17";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1609403967_2827afe05c_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev180329.app893586.R.array.Audioplayer_1609403967_2827afe05c_track_files);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev180329.app893586.R.array.Audioplayer_1609403967_2827afe05c_track_titles);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev180329.app893586.R.array.Audioplayer_1609403967_2827afe05c_track_descriptions);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev180329.app893586.R.array.Audioplayer_1609403967_2827afe05c_track_types);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audioplayer_1609403967_2827afe05c_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress starts after the request, deferred if the menu is not ready yet.
        startRefreshing();
    }

    private boolean canWriteSettings() {
        boolean result;
        // A user grant for writing system settings is needed only from Build.VERSION_CODES.M on;
        // earlier releases return true.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        // Stores the request like setSoundWithPermission, then asks the user first. OK opens the
        // system screen for this package with code 50, answered in onActivityResult.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(com.mivorio.dev180329.app893586.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Any button other than BUTTON_POSITIVE drops the pending request.
                    case DialogInterface.BUTTON_POSITIVE:
                        // Grant permission by starting an activity
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean hasTelephony() {
        boolean result;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            // Only PHONE_TYPE_NONE counts as no telephony; a missing manager is treated as
            // present.
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            result = true;
        }
        return result;
    }

    private static boolean isExternalStorageMounted()
    {
        // MEDIA_MOUNTED means external storage is present and mounted with read and write access.
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Uses the same mapping as setSoundWithPermission, so code 3 sets TYPE_ALARM. An empty
        // grantResults, as after an interrupted request, counts as denied. The pending values are
        // cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private SharedPreferences getAudioPreferences() {
        // Private preferences file holding the repeat and shuffle mode names.
        return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", MODE_PRIVATE);
    }

    private RepeatMode loadRepeatModePref() {
        RepeatMode result;
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            // Defaults to OFF when nothing is stored; a stored name that is not a RepeatMode
            // constant makes valueOf throw.
            String strMode = sp.getString("REPEAT_MODE", RepeatMode.OFF.name());
            result = RepeatMode.valueOf(strMode);
        } else {
            result = null;
        }
        return result;
    }

    private ShuffleMode loadShuffleModePref() {
        ShuffleMode result;
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            // Defaults to SEQUENTIAL when nothing is stored; a stored name that is not a
            // ShuffleMode constant makes valueOf throw.
            String strMode = sp.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            result = ShuffleMode.valueOf(strMode);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Expands the refresh item's action view if the item exists; otherwise records the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred request, so a later menu creation does not start the progress.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

}
