/*
 * Shows one playlist of audio tracks with transport, shuffle and repeat controls, and drives a
 * bound AudioService by sending it action intents while reading its progress back through local
 * broadcasts. The playlist is either built straight from resource arrays in onCreate or loaded or
 * expanded by Audio467450_PlaylistManager, whose broadcasts reach attemptToSyncPlaylist, which
 * replaces the playlist field and hands it to the service. onStart binds AudioService and
 * AudioCacheService and registers the receivers, and onStop undoes each of these, so the service
 * fields and receivers are live only between those two callbacks. Once the cache service connects,
 * CacheSyncTask reconciles each track's cache entry with files on disk and with the current
 * playback state, off the main thread. Per-track context menu actions show metadata dialogs
 * fetched by background tasks, set system sounds after permission checks, share text, and request
 * cache downloads or deletions.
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
 * Activity that lists the tracks of a playlist and controls their playback.
 */
public class Audio467450
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * These codes are also stored in pendingType. The three sound codes go to
     * ActivityCompat.requestPermissions and come back in onRequestPermissionsResult, while
     * REQUEST_WRITE_SETTINGS comes back in onActivityResult after the system write-settings
     * screen; the switches there match on these exact values.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs opened with showDialog and closed with removeDialog.
     * onCreateDialog builds each one and onPrepareDialog fills it on every showing, so showing
     * DIALOG_WAITING_FOR_METADATA is also what starts a metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAITING_FOR_METADATA = 3;

    // Context menu groups
    private static final int MENU_SET_RINGTONE = 1;
    /**
     * onContextItemSelected switches on these group ids and reads the menu item id as the playlist
     * position; onCreateContextMenu in this class adds only groups 1 to 4 and 6.
     */
    private static final int MENU_SET_NOTIFICATION = 2;
    private static final int MENU_SET_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_PLAY_CACHED_OR_DOWNLOAD = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_PAUSE_CACHING = 13;
    private static final int MENU_PLAY_NOW = 14;
    private static final int MENU_PLAY_FROM_CACHE = 15;
    private static final int MENU_PAUSE_PLAYING = 16;
    private static final int MENU_STOP_PLAYING = 17;
    private static final int MENU_RESET_POSITION = 18;
    private static final int MENU_DELETE = 19;

    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * this activity and the "material" name.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Obtained in onCreate. onStart registers the three receivers below with it, and onStop
     * unregisters them and sets each to null, so a non-null receiver field means it is registered
     * and onStart will not register it twice.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Resolved once in onCreate through AppInfo.getAppNameId and then used for the app-name
     * fallback text when sharing from the options menu or the context menu.
     */
    int appInfoId = -1;
    /**
     * Remember which sound type and which track a sound request is for while a permission prompt,
     * a rationale dialog or the system settings screen is open; -1 in either means nothing is
     * pending. Every outcome (grant, refusal, cancel, or setting the sound directly) resets both
     * to -1.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * The player type read from the preferences when the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The track list
     */
    private Playlist playlist;

    /**
     * Reusable Toast so we can show text messages
     */
    private Toast toast = null;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on that thread; metadata callbacks use it to remove and show dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation when the activity was created
     */
    private int lastRotation = -1;

    /**
     * Track to start playing once the playlist and service are ready, or -1
     */
    private int autoPlayTrack = -1;

    /**
     * Task that keeps the list and the cache service in sync
     */
    private CacheSyncTask cacheSyncTask;


    //region Theme Colors

    /**
     * Color to use for selected tracks, buttons, etc.
     */
    private int primaryColor = -536870913;

    /**
     * Color to use for most text and icons
     */
    private int secondaryColor = -536870913;

    /**
     * Color of the Music Controls part of the toolbar
     */
    private int toolbarColor;

    //endregion


    //region Audio Service

    /**
     * The Audio Service
     */
    private AudioService audioService;

    /**
     * Flag that is set to true once we have established a service connection
     */
    private boolean serviceBound = false;

    /**
     * Whether we have requested to bind to the service yet
     */
    private boolean bindRequested = false;

    /**
     * Connection to the service
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Called once binding completes. It takes the service out of the ServiceBinder, refreshes
        // the controls, reconciles the activity's playlist with the service's and then runs any
        // pending auto-play, so playTrack always sends the playlist chosen by that reconciliation.
        // The indicators are refreshed last from the saved modes.
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The reference may give null, which is why each step below checks audioService before
            // use; serviceBound is set either way, so playTrack will not request another bind.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateNowPlaying();

            // A paused service gets a blinking elapsed time only when it is paused on this
            // activity's playlist; a pause on another playlist leaves the time label still.
            if (audioService != null && isCurrentPlaying()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // If the service has no playlist, it gets ours. If it holds one that isSamePlaylist ours, we
            // adopt the service's instance instead, so both sides share one current index, shuffle
            // order and player state. Any other playlist in the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // No playlist, set the playlist
                    audioService.setPlaylist(playlist);
                    // A fresh hand-over starts from position 0 with auto-resume off; the same
                    // reset follows when the service's own instance is adopted below.
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    // Take over the service's playlist if it is ours
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        // The adapter is switched to the adopted instance so the rows read the
                        // same current index and state as the service.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // autoPlayTrack, taken from the AutoPlayTrack intent extra, wins over
                // autoPlayFirst, and both flags are cleared after use so a later reconnect does
                // not restart playback. This block runs only when both playlist and service are
                // present, so otherwise the flags wait for a later call.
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

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Stop any flashing on the progress bar so we can see how far along we are.
     */
    private void stopBlink() {
        // Both the timer and the view must exist; after stopping, the view is forced visible
        // because the last tick may have left it INVISIBLE.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Flag to control the Current time view's blink (used when paused)
     */
    private boolean blinkVisible = false;

    /**
     * Timer to make the Current time view blink (used when paused)
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies the current blinkVisible value and then flips it, so successive ticks
        // alternate between VISIBLE and INVISIBLE.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the current time once a second while playing.
     */
    private Runnable progressRunnable = new Runnable() {
        // Re-posts itself on the seek bar every 1000 ms only while the service reports playing, so
        // the loop ends by itself after a pause or stop and updateNowPlaying starts it again. A
        // position of -1 means the service has none, and the label then shows 0:00.
        @Override
        public void run() {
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
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    //endregion


    //region Audio Cache Service

    /**
     * Whether we are bound to the service
     */
    private boolean cacheBound;

    /**
     * Connection to the service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The current cache file is set and this activity's cache file merged before CacheSyncTask
        // starts, because the task reads entries through activity.audioCacheService, assigned just
        // above. onStop cancels the task.
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio467450_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio467450.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // audioCacheService stays set here; onStop is where it is set to null after unbinding.
            cacheBound = false;
            cacheCallback = null;
        }
    };

    /**
     * The Audio Cache Service
     */
    private AudioCacheService audioCacheService;

    /**
     * Our Audio Cache Service Callback
     */
    private TrackInfoLoader cacheCallback;

    //endregion


    //region Audio Track Info

    @SuppressWarnings("FieldCanBeLocal")
    private View trackInfoView;
    /**
     * These fields hold the track info dialog's content between the fetch and the display:
     * showTrackInfo and the TrackInfoCallback write them, onPrepareDialog reads them, and
     * onSaveInstanceState and onCreate carry them across a configuration change so a re-shown
     * dialog keeps its text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. It must be set before
     * showDialog(DIALOG_WAITING_FOR_METADATA), because onPrepareDialog reads it to start the task;
     * it is cleared when a result arrives, on cancel and in onDestroy, and saved as a Parcelable
     * so a restored waiting dialog can start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so the waiting dialog's cancel listener and onDestroy can
     * cancel it; null when no fetch is running.
     */
    MetadataTask trackInfoTask;
    /**
     * Holds the text passed to the stream task's onError for codes -1 and -3 and is compared by
     * isNewBadHtml; volatile makes a write from any thread visible to the main thread that reads
     * it. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    //endregion


    //region UI Elements and Data

    /**
     * Flag to indicate whether we should allow expanding the playlist
     */
    private boolean playlistExpandable;

    /**
     * Whether to play the first track once the playlist is ready.
     */
    private boolean autoPlayFirst;

    /**
     * Whether the activity is being retained across a configuration change
     */
    private boolean retainingInstance;

    /**
     * The Recycler View
     */
    protected RecyclerView recyclerView;

    /**
     * The Linear Layout Manager
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Our "Refresh" Action Menu Item so we can animate it as needed.
     */
    private MenuItem refreshItem;

    /**
     * Flag to indicate whether we should start the progress rotation when our action menu is ready
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the Refresh action is shown in the options menu
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be open; the dialog's OK button and its cancel
     * clear it. onCreate restores it and uses it to choose the maximum playlist age passed to
     * loadPlaylist.
     */
    boolean showingTrackInfo;

    //endregion


    //region Flags to control permissions and services

    /**
     * Whether we are allowed to use Ringtone Manager to set sounds.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;

    private boolean shareAllowed = true;

    /**
     * Whether the Share item is shown as an action in the toolbar
     */
    private boolean shareActionShown = true;

    //endregion


    //region Audio Service controls (Play, Pause, Stop, Prev, Next, Seek Bar, Total/Current Time)

    private SeekBar seekBar;
    private TextView titleView;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is absent. Several
     * handlers compare it with the no_track string to decide whether a new title may overwrite it,
     * and it is saved in the instance state.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    //endregion


    //region Helper methods

    private boolean isNewBadHtml(String uri) {
        // Returns true only for a non-null uri that differs from lastBadHtml; a null uri gives
        // false, so a live stream without a URI goes straight to the empty-result path in
        // onPrepareDialog.
        if (uri != null && !uri.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Called from CacheSyncTask's background thread; the local copy makes the null check and
     * getItemPath use the same service object even if onStop clears the field in between. A null
     * or empty file name gives false without touching the disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        AudioCacheService service = audioCacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getItemPath(fileName)).exists();
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; a cancel of the
     * dialog goes to onCancelCallback instead, so callers reset their pending state in both
     * places.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onButtonCallback,
            DialogInterface.OnCancelListener onCancelCallback) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onButtonCallback)
                .setNegativeButton(android.R.string.cancel, onButtonCallback)
                .setOnCancelListener(onCancelCallback)
                .create();
        dialog.show();
    }

    /**
     * Determines whether the Play and Pause buttons are displayed in the Toolbar or not.
     *
     * @param preparing Whether we are in the Preparing or Playing state.
     */
    private void updatePlayPauseButtons(boolean preparing) {
        // Pause is shown only when the caller reports preparing or playing and the service holds
        // this activity's playlist; for example, a service busy with another playlist leaves the
        // play button visible here. Views are looked up lazily and skipped when absent.
        boolean playing = preparing && isCurrentPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * May be called from a task callback, so the task fields are cleared at once and all dialog
     * work is posted to the handler. A real result adds the stream's song title under the item
     * title and builds the status, listener and bitrate lines; artist, album and year are always
     * blanked here.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {
            trackInfoTask = null;
            pendingItem = null;

            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_WAITING_FOR_METADATA);
                        String description = "";
                        // This is a reference comparison, so a result counts as empty only when it
                        // is the very object StreamInfo.empty() returns.
                        if (result != null && result != StreamInfo.empty()) {
                            String divider = System.getProperty("line.separator");
                            // With item title "Radio" and song title "Tune" the title becomes
                            // "Radio", two line separators, then "Tune"; an empty song title
                            // leaves just "Radio".
                            trackInfoTitle = result.getSongTitle().length() > 0 ?
                                    item.title + divider + divider + result.getSongTitle() : item.title;
                            // A status of 0 picks the offline string and any other value the
                            // online one; each line after it ends with the platform line separator
                            // except the last, the bitrate.
                            description =
                                    getString(result.status != 0 ? R.string.metadata_status_online :
                                            R.string.metadata_status_offline) + divider;
                            description += getString(R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners) + divider;
                            description += getString(R.string.metadata_peak_listeners,
                                    result.peakListeners) + divider;
                            description += getString(R.string.metadata_max_listeners, result.maxListeners) +
                                    divider;
                            description += getString(R.string.metadata_bitrate, result.bitrate);
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = description;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);

                        isNewBadHtml(item.uri);
                    }
                });
            }
    }

    /**
     * The single test for whether this activity's playlist is the one the service plays: a
     * service, a playlist and isSamePlaylist must all agree. Broadcast handling, seeking, the prev
     * and next buttons and the enabled state of the controls all depend on it.
     */
    private boolean isCurrentPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    //endregion


    //region Repeat and Shuffle Mode

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Only SHUFFLE keeps the current drawable and switches to the primary color; SEQUENTIAL
        // and any other value reset the drawable and use the secondary color. An absent view makes
        // this do nothing.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and then to the service's. When shuffling, the
     * service list is reshuffled only if hasSameOrder reports a different order from ours, or if
     * there is no activity playlist to compare with. The mode is then shown, saved under
     * PLAYLIST_MODE with a synchronous commit, and announced when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!serviceList.hasSameOrder(playlist)) {
                        serviceList.shuffle();
                    }
                }
                else {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The name is read back with Enum.valueOf in getSavedShuffleMode, which throws for
                // a name that is no longer a constant, so renaming a ShuffleMode constant affects
                // stored preferences.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK is the only mode with the repeat-one drawable; OFF and unknown values use the
     * plain drawable in the secondary color, while ALL_TRACKS uses the plain drawable tinted with
     * the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike setShuffleMode, the service is told through its own setRepeatMode rather than by
     * writing to its playlist; the activity's playlist is updated too, and the mode is saved under
     * REPEAT_MODE for getSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    //endregion


    //region Android Permissions

    /**
     * Whether we are allowed to modify the system settings.
     *
     * @return <code>true</code> if we may write the settings, <code>false</code> otherwise.
     */
    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime write-settings grant to check, so the answer there
        // is always true.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Saves the pending request and asks the user to confirm. OK opens the system write-settings
     * screen for the package named in the URI, and the result returns to onActivityResult under
     * REQUEST_WRITE_SETTINGS, which calls requestSetSound with the saved values. The default case
     * falls into the negative branch, so any button other than OK drops the request.
     */
    private void requestWriteSettings(int settingType, int position) {
        pendingType = settingType;
        pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                Intent intent;
                switch (which) {
                default:
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingType = -1;
                    pendingPosition = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Check whether we have the needed permissions for setting a ringtone and request them if
     * needed.
     *
     * @param requestCode The request code that we will receive callbacks for.
     * @param position The position of the track in the playlist.
     */
    private void requestSetSound(int requestCode, int position) {
        // With storage permission already granted the sound is set at once and the pending values
        // cleared; otherwise the permission is requested, after a rationale dialog when the
        // platform asks for one, and onRequestPermissionsResult finishes the job using
        // pendingPosition. The requestCode passed in is reused as the permission request code.
        pendingType = requestCode;
        pendingPosition = position;
        boolean requestRequired = false;

        String[] requestedPermissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestRequired = true;
        } else {
            requestRequired = false;
        }

        if (requestRequired) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingType equals the requestCode saved at entry, so
                            // onRequestPermissionsResult sees the same REQUEST_* value on either
                            // path.
                            ActivityCompat.requestPermissions(Audio467450.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingType);
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        requestedPermissions, requestCode);
            }
        } else {
            // Permission already granted
            switch (requestCode) {
            case REQUEST_RINGTONE:
                setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Runs a chain of checks, each ending in a long toast when it fails: external storage mounted,
     * a playlist, a valid index holding an item, not a live stream, and for ringtones a
     * phone-capable device. Only when all pass is SetRingtoneService started with the item, the
     * playlist folder and the RingtoneManager type; SetRingtoneReceiver listens for its
     * RINGTONE_SET and ERROR actions.
     */
    private void setSound(int position, int type) {
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName throws for any type other than the three
                        // RingtoneManager types, so callers must pass one of those.
                        Toast.makeText(Audio467450.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio467450.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {

                        Intent svc = new Intent(Audio467450.this,
                                SetRingtoneService.class);
                        svc.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", item);
                        svc.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        svc.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(svc);
                    }
                } else {
                    Toast.makeText(Audio467450.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio467450.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio467450.this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Whether the device has telephony functionality or not.
     *
     * @return <code>true</code> is the device has telephony functionality, <code>false</code> if not.
     */
    private boolean isPhoneCapable() {
        // An absent TelephonyManager counts as capable; only an explicit PHONE_TYPE_NONE returns
        // false, which hides the ringtone menu entry and blocks setting a ringtone.
        TelephonyManager phoneManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return phoneManager == null ||
                phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; any other state, including a read-only mount, returns false.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    //endregion


    //region Broadcast Receivers

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Each broadcast is ignored unless the service is playing this activity's playlist, so
     * playback of another playlist never moves these controls. The handled actions are state
     * changes, position updates, now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaying()) {
                // We are only interested in the Audio Service while it plays our playlist
                return;
            }

            if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
                String typeStr =
                        intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                // The STATE extra must carry the exact name of a PlaybackState constant;
                // Enum.valueOf throws for a null or unknown name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(typeStr);


                switch (state) {
                // A new track is starting: the title comes from the service, the pause button
                // shows, blinking stops and the position resets to 0:00 until position updates
                // arrive.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    } // Otherwise leave it alone
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Playing: {
                    updateNowPlaying();
                    updatePlayPauseButtons(true);
                    stopBlink();
                }
                    break;
                // The seek bar is looked up again because onStop sets it to null. The title is
                // blanked unless it is null or already shows no_track, so a "no track" message
                // stays visible after stopping.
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
                    if (statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        // no change
                    } else {
                        setTrackTitle("");
                    }
                    break;
                // Only the buttons and the blink change here; progressRunnable stops rescheduling
                // by itself because the service no longer reports playing.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                default:
                    break;
                }

                // Every state change redraws all rows so the adapter can show the new state;
                // recyclerView is set in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates that arrive while the seek bar is null are dropped rather than
                // looking the view up again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text while the service is stopped
                // and a real title is shown blanks the title instead: with the service stopped and
                // statusText "Song A", a new text "Song B" sets the title to "".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to show
            } else if ("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to show
            }
        }
    }

    /**
     * Hands the current playlist of the service over to the given playlist, keeping the
     * service's current track and state.
     *
     * @param newPlaylist The playlist the service should use.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Moves the service onto newPlaylist while keeping its place. A service with no list
        // simply receives the new one; a service holding a different list for which isSamePlaylist
        // is false is left untouched. Otherwise the current index is carried over, the player
        // state is copied, and the service receives the list with its resume position reset.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // For example, the service's list has current index 3 but the service is
                    // playing item X, which sits at index 5 of the new list; indexOf, or
                    // indexOfUri when that fails, finds 5 and it becomes the new current index. An
                    // index the new list does not hold, such as -1, is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Takes over the playlist of the playlist manager along with the repeat and shuffle modes.
     *
     * @param loaded Whether the playlist was loaded (saved again and player state refreshed) or
     * expanded.
     */
    @SuppressWarnings("ConstantConditions")
    private void attemptToSyncPlaylist(boolean loaded) {
        // Computed before the playlist field is replaced: true when a service exists and either
        // has no playlist or holds one isSamePlaylist with the current one. A service playing
        // another activity's list gives false and keeps that list, and the value being true
        // guarantees audioService is non-null where it is used below.
        boolean updateService = !(audioService == null || audioService.getPlaylist() != null
                && !audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // The manager's static holder supplies the list it has just loaded or expanded; null there
        // leaves the activity and the service unchanged.
        Playlist newList = Audio467450_PlaylistManager.getCurrentPlaylist();
        if (newList != null) {
            playlist = newList;
            // The saved modes override whatever the stored or expanded list carried, so the
            // toolbar indicators and the list agree.
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;

            syncServicePlaylist(playlist);
            refreshList();
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // Only a loaded list is written back through savePlaylist; expandPlaylist already asks
            // the manager to save with SAVE_AFTER_EXPANDING.
            if (loaded) {
                savePlaylist();
            }
            if (updateService) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
            }
            if (loaded) {
                updateNowPlaying();

                if (audioService != null && isCurrentPlaying()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The manager's replies drive the playlist: a successful load is synced as loaded, a
            // failed load falls back to expanding from resources, an expansion is synced without
            // saving and ends the refresh spinner, and an ERROR with ERROR_EXPANDING ends it too.
            // PLAYLIST_SAVED needs nothing.
            if ("com.mivorio.dev180329.app893586.Audio467450.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist was loaded successfully
                attemptToSyncPlaylist(true);
            } else if ("com.mivorio.dev180329.app893586.Audio467450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev180329.app893586.Audio467450.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Our expanded playlist is ready, update ourselves
                attemptToSyncPlaylist(false);
                stopRefreshAnimation();
            } else if ("com.mivorio.dev180329.app893586.Audio467450.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved
            } else if ("com.mivorio.dev180329.app893586.Audio467450.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // PlaylistStatus.valueOf throws for a name that is not a constant; an absent
                    // STATUS extra is skipped by the null check above.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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

    //endregion


    //region Utility functions

    private void applyThemeColors(int toolbarColor) {
        // A toolbarColor of -1 takes the primary color from the toolbar_theme attribute; any other
        // value is used as given. The secondary color comes from the themed context when that
        // attribute resolves and otherwise equals the primary. The locals below share names with
        // the view fields, so those cached fields are left as they are.
        int theme;
        if (toolbarColor == -1) {
            theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            primaryColor = toolbarColor;
        }
        secondaryColor = primaryColor;
        theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators get the secondary color here whatever the current mode;
        // updateShuffleIndicator and updateRepeatIndicator apply the mode colors when they run.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * One Toast is created on first use and reused with new text, so a quick series of messages
     * shows the newest text; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Uses the activity's own preferences file from getPreferences, not the getPrefs file that
     * stores the modes; with nothing saved the list scrolls to index 0.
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
     * The first completely visible row is saved, and RecyclerView.NO_POSITION, as with an empty
     * list, is stored as 0. The playlist's player state and current index go into the same file,
     * and nothing is saved before the layout manager exists.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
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

    /**
     * The named file holding the PLAYLIST_MODE and REPEAT_MODE keys; it is separate from the
     * per-activity file used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", MODE_PRIVATE);
    }

    /**
     * getSavedShuffleMode falls back to the name of SEQUENTIAL, so whenever preferences are
     * available the saved mode wins; the playlist, service and SEQUENTIAL fallbacks apply only if
     * getPrefs gives null. getRepeatMode below follows the same order, ending in OFF.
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

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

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

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Maps a RingtoneManager type to the label used in toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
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
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * The SAVE intent carries only the file name, so the playlist is published through the
     * manager's static holder before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467450.PlaylistManager.action.SAVE", null, this, Audio467450_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467450_playlist.json");
        Audio467450_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Installs the adapter on first use or swaps in the current playlist, restores the saved
     * scroll, then handles auto-play when a service is bound. A requested track, or else the first
     * track, plays only when the service is stopped or paused on a different playlist. Without a
     * service both flags stay set for onServiceConnected; with one, both are cleared even when
     * nothing plays.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audio467450));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    // Stopped, or paused on a different playlist
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    // Stopped, or paused on a different playlist
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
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
     * Marks the track current in the activity's playlist, then fetches the item from the adapter
     * at the same index; without an adapter, item or service nothing is sent. The service receives
     * this playlist and a play intent carrying TRACK_INDEX, and if it is not yet bound the same
     * intent is used to bind, so onServiceConnected refreshes the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached view makes setTrackTitle look it up again and lets
            // updateNowPlaying replace the title with the service's text.
            titleView = null; // force refresh
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Rebuilds the controls from the service. When the service plays this activity's playlist the
     * seek bar is enabled, given the duration as maximum and the current position, and progress
     * updates start if it is playing; the title is replaced only when unset or showing no_track.
     * Otherwise every control returns to its idle state. The seek bar is looked up on every call
     * because onStop clears it.
     */
    private void updateNowPlaying() {
        // Update Play/Pause/Stop/Time, etc.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(audioService.getNowPlayingText());
                    } // Otherwise leave it alone
                    int position = audioService.getPosition();
                    String positionStr;
                    // A position of -1 means the service has none; it is shown as 0:00. For
                    // example, 75000 ms would be formatted by TimeFormatter from that same value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionStr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionStr = "0:00";
                    }
                    setCurrentTime(positionStr);
                    String totalStr;
                    int total = audioService.getDuration();
                    if (total != -1) {
                        totalStr = TimeFormatter.format(total);
                    } else {
                        totalStr = "0:00";
                    }
                    setTotalTime(totalStr);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, so the progress updates set by this class
                        // do not send the service back; when another playlist is playing no seek
                        // happens, but the time label still follows the drag.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaying()) {
                                    // Only seek if our playlist is the one playing
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The idle state: a disabled seek bar at 0, the play button, 0:00 for both times,
                // the no_track title and no blinking, followed by a redraw of the rows.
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
    }

    /**
     * statusText is stored before the view lookup, so later title decisions and the saved state
     * reflect the text even when the view is absent.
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
     * Builds an empty playlist shell with the fixed key, the saved modes and this activity's class
     * as owner, publishes it through the manager's static holder, and starts the EXPAND action
     * with the ids of the four track resource arrays and the file to save into. The reply arrives
     * as PLAYLIST_EXPANDED or ERROR, and either stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467450.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio467450_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);

        // The same key is used for the list built directly from resources in onCreate.
        expander.key = "Audio467450/playlist_58";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist listToExpand = expander.build();

        Audio467450_PlaylistManager.setCurrentPlaylist(listToExpand);

        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", R.array.Audio467450_track_files);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio467450_track_titles);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio467450_track_descriptions);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio467450_track_types);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467450_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved JSON playlist, passing the largest acceptable age in
     * milliseconds; it answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
     * PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audio467450.PlaylistManager.action.LOAD", null,
            this, Audio467450_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467450_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Start showing the refresh (progress) action. If not in the Action Bar yet, wait and do it
     * when ready.
     */
    private void startRefreshAnimation() {
        // If the menu is not built yet, the request is remembered in startProgressWhenReady;
        // onCreateOptionsMenu calls this again once the refresh item exists, and the flag is saved
        // across configuration changes.
        boolean wait = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
        else {
            wait = true;
        }
        startProgressWhenReady = wait;
    }

    /**
     * Stop showing the refresh (progress) action.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }


    /**
     * Lowercases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds "title (album, artist, year)" and leaves out missing parts. A remote item also gets
     * its URI. For example, "Song", album "A", no artist, year "2003" gives "Song (A, 2003)". With no
     * title, the URI alone is used.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String albumInfo = title;
                if (hasAlbum || hasArtist || hasYear) {
                    albumInfo = albumInfo + " (";
                    if (hasAlbum) {
                        albumInfo = albumInfo + album;
                        if (hasArtist) {
                            albumInfo = albumInfo + ", " + artist;
                        }
                        if (hasYear) {
                            albumInfo = albumInfo + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        albumInfo = albumInfo + artist;
                        if (hasYear) {
                            albumInfo = albumInfo + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        albumInfo = albumInfo + year;
                    }
                    albumInfo = albumInfo + ")";
                }

                String fullText = albumInfo;
                // A remote item appends its URI after a space: title "Song" with no album, artist
                // or year gives "Song" followed by a space and the URI.
                if (item.isRemote()) {
                    if (fullText.length() > 0) {
                        fullText = fullText + " ";
                    }
                    fullText = fullText + item.uri;
                }
                nowPlaying = fullText;
            } else {
                String urlInfo = item.uri;
                if (urlInfo != null && urlInfo.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // Even with a null item, or an item with neither title nor URI, the listening_to string is
        // formatted, then with an empty argument.
        return getString(R.string.listening_to, nowPlaying);
    }

    //endregion


    //region Implementation of MivorioActivity Abstract Methods

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio467450_activity_title);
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
     * Asks the shared static checker, passing this activity and the "material" name.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A color of -1 means no swatch color, so the controls' background is left alone; textColor
     * goes to applyThemeColors, where -1 likewise selects the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    //endregion


    //region Android Application Lifecycle Overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order here matters: the control stub is inflated before any control is looked up,
        // and the playlist is then either requested from the manager or built at once from
        // resources. On a fresh instance audioService is still null when refreshList runs, so any
        // auto-play waits for onServiceConnected.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio467450_activity_title);

        // With an inflated id of View.NO_ID, the inflated controls keep the id from their own
        // layout rather than the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View playbackView = stub.inflate();

            if (playbackView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons live in the layout inflated from the stub, so these lookups only succeed
        // after the inflation above; onClick handles every one of them.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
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

        // recyclerView is used without null checks in many methods of the class, so the layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appInfoId == -1) {
            appInfoId = AppInfo.getAppNameId(this);
        }

        // Whether track info is shown or still being fetched
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote; a saved pendingItem means a metadata fetch was
        // under way, and it then counts as showing track info when the playlist age is chosen
        // below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The intent may ask for a given track to start once the playlist and service are
            // ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // While the manager is already loading or expanding, no new request is sent; the result
        // arrives as a broadcast once onStart registers the receivers. Only a fresh start
        // recomputes the expandable flags here, a restore keeps the saved values, and the spinner
        // restarts if expansion is still running.
        if (Audio467450_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio467450_track_types,
                        R.array.Audio467450_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio467450_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // An expandable playlist is loaded from the saved file; otherwise the list is built
            // directly from the resource arrays and shown at once, with no manager round trip.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio467450_track_types,
                    R.array.Audio467450_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a playlist of any age while track info is being shown
                long age = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                loadPlaylist(age);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio467450/playlist_58";
                Playlist.PlaylistExpander filled = builder.fromResources(this,
                        R.array.Audio467450_track_files,
                        R.array.Audio467450_track_titles,
                        R.array.Audio467450_track_descriptions,
                        R.array.Audio467450_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is recorded in lastRotation.
        WindowManager wm =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display;
        display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The theme's colors apply until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is placed in the toolbar or removed; the refresh item is kept only when
        // the playlist can be refreshed, and a spinner requested before the menu existed is
        // started now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Playlist.ShuffleMode newShuffleMode;
        Playlist.RepeatMode newRepeatMode;

        // The shuffle items set handled to false, so they also reach super.onOptionsItemSelected;
        // the repeat items act only when a playlist exists.
        switch (item.getItemId()) {
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
            break;
        case R.id.shuffle_mode_off:
            newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(newShuffleMode, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(newShuffleMode, null);
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                newRepeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(newRepeatMode, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(newRepeatMode, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(newRepeatMode, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        // The scroll position is saved first so refreshList can restore it when the
        // PLAYLIST_EXPANDED reply arrives.
        case R.id.refresh: {
            saveScrollPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;
        }
        // Share text prefers the service's current track, formatted with listening_to unless it
        // reads no_track, plus the URI of a remote item; with no service track it uses the
        // playlist's current item, and with nothing at all the app name.
        case R.id.share: {
            String nowPlaying = "";
            if (audioService != null && audioService.hasTrack()) {
                String actualTitle = audioService.getNowPlayingText();
                if (actualTitle != null && actualTitle.length() > 0 &&
                    !actualTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, actualTitle);
                }
                AudioItem playingItem = audioService.getCurrentItem();
                if (playingItem != null && playingItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + playingItem.uri;
                }
            }
            else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (nowPlaying.length() == 0) {
                nowPlaying =
                        getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));

            }
            Intent share =
                    new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(share);
            handled = true;
        }
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes each time the menu is shown; an
        // absent submenu or entry is skipped.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int checkedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // OFF is the starting value, so a mode that matches no case checks the OFF entry.
                int checkedId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    checkedId = R.id.repeat_mode_off;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                }
                item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while the first is pending; onStop resets it
        // together with serviceBound after unbinding, so the next onStart binds again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent startAudioServiceIntent =
                    new Intent("com.mivorio.dev180329.app893586.audio.action.START", null,
                    this, AudioService.class);
            startAudioServiceIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
            bindService(startAudioServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; cacheConnection then sets its cache files.
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so it is true as soon as the bind is
            // accepted, before the connection arrives.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and sets
        // the field back to null.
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

        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.Audio467450.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio467450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio467450.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio467450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio467450.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the controls before the connection arrives; onServiceConnected calls
        // updateNowPlaying again once the service is available.
        updateNowPlaying();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause lets refreshList restore the last position on the next start.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // Reverses onStart: an expandable playlist is saved unless the manager is already saving
        // or expanding, the cache task is cancelled, both services are unbound, the three
        // receivers are unregistered, cached views are cleared and the spinner is stopped.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio467450_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) sets the flag that the task's loops check through isCancelled, and
        // onCancelled then runs instead of onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

    @Override
    public void onDestroy() {
        // Cancels a running metadata fetch, drops the pending item, releases the service reference
        // and stops the blink timer before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Only the first grant result is checked because a single permission is requested, and an
        // empty array means the prompt was cancelled. Whatever the code, including ones passed on
        // to super, the pending values are cleared afterwards.
        switch (requestCode) {
        case REQUEST_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_NOTIFICATION:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_ALARM:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen the grant is checked again; if it was given and a
        // request is pending, requestSetSound continues with the storage check, otherwise the
        // request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    requestSetSound(pendingType, pendingPosition);
                }
            }
            else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Applies only to expandable playlists: a status of EXPANDED expands again and SAVED
        // reloads with the same maximum age onCreate uses; any other status is left to whatever is
        // running.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio467450_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                } // else already loading/expanding or in some error state
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //endregion


    //region Ads

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded again into the same layout when the delayed load fires.
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    //endregion


    //region Implementation of Android View OnClickListener Interface

    @Override
    public void onClick(View view) {
        // Play hands this activity's playlist to the service and starts it at the playlist's
        // current index, or 0 without a playlist. Prev and next move the service when it plays
        // this playlist; otherwise they only move the playlist's current index and redraw the
        // rows, without starting playback.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isCurrentPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaying()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode,
                // with a toast for each.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;

                }
            }
        }
    }

    //endregion


    //region Implementation of Dialogs

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll offset; both OK and cancel clear showingTrackInfo
        // so later preparation and the playlist age choice see the dialog as closed.
        case DIALOG_TRACK_INFO: {
            trackInfoView = LayoutInflater.from(this).
                    inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int i) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).create();
        }
            break;

        // An indeterminate progress dialog. Cancelling it while a task runs cancels that task,
        // drops pendingItem and removes the dialog; without a running task the cancel only closes
        // it.
        case DIALOG_WAITING_FOR_METADATA: {
            ProgressDialog waitingForMetaDataDialog =
                    new ProgressDialog(this);
            dialog = waitingForMetaDataDialog;
            waitingForMetaDataDialog.setMessage(
                    getString(R.string.getting_track_info));
            waitingForMetaDataDialog.setIndeterminate(true);
            waitingForMetaDataDialog.
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(
                                final DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_WAITING_FOR_METADATA);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog. For the info dialog each section (artist, album, year, stream
        // details, description) hides its heading, divider and text when its value is null or
        // empty and shows them otherwise; an empty title falls back to track_has_no_title.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (artist != null) artist.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (album != null) album.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (year != null) year.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                final TextView description = (TextView)
                        trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null ||
                        trackInfoDescription.length() == 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new description has been laid
                            // out; scrolling at once could be limited by the previous content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_WAITING_FOR_METADATA) {
            // Showing this dialog is what starts a fetch, so pendingItem must be set before
            // showDialog. For a live stream whose URI isNewBadHtml rejects, the network is skipped
            // and the info dialog shows an empty result; otherwise StreamInfoTask fetches the
            // stream info and showTrackInfo displays it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.DownloadListener2 callback =
                                new StreamInfoTask.DownloadListener2() {
                                    @Override
                                    public void onStreamInfo(final StreamInfo result) {
                                        showTrackInfo(item, result);
                                    }

                                    // A status page that could not be read (-1) or understood
                                    // (-3) becomes lastBadHtml, so isNewBadHtml skips it next time.
                                    @Override
                                    public void onError(String html, int code) {
                                        if (code == -1 || code == -3) {
                                            lastBadHtml = html;
                                        }
                                    }
                                };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else {
                    pendingItem = item;
                    // For files and assets the callback fills the dialog from TrackInfo, falling
                    // back to the item's own title, album, artist and description when info is
                    // null; year and stream details are always blank.
                    TrackInfoCallback audioCallback =
                            new TrackInfoCallback() {
                                @Override
                                public void onTrackInfo(TrackInfo info) {
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_WAITING_FOR_METADATA);
                                    trackInfoTitle = info != null ? info.title : item.title;
                                    trackInfoAlbum = info != null ? info.album : item.album;
                                    trackInfoArtist = info != null ? info.artist : item.artist;
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = info != null ? info.description : item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            };

                    // An asset path gets the playlist folder as prefix when it has one: folder
                    // "tracks" and uri "a.mp3" give "tracks/a.mp3". Items that are not assets go
                    // to FileInfoTask by URI.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(audioCallback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String path = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetInfoTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When openFd throws, the info dialog is still shown, with an empty
                            // result, so the item's own title and description appear.
                            trackInfoTask = null;
                            pendingItem = null;
                            // Show dialog with null result
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_WAITING_FOR_METADATA);
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FileInfoTask fileInfoTask = new FileInfoTask(audioCallback);
                        this.trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(item.uri);
                    }
                }
            }
            else {
                // Nothing to show, close the waiting dialog
                if (handler != null) {
                    // With no pending item there is nothing to fetch; the dismissal is posted
                    // because this runs while the dialog is being shown.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_WAITING_FOR_METADATA);
                        }
                    });
                }
            }
        }
    }

    //endregion


    //region Implementation of ContextMenuListener Interface

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // The menu item id carries the position for onContextItemSelected. A position the playlist
        // does not hold gives no entries; a null item still gets the sound and share entries under
        // a generic header. The ringtone entry also needs a phone-capable device.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0,
                        getString(R.string.audio_context_menu_track_info));
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(MENU_SET_RINGTONE, position, 0, getString(R.string.audio_context_menu_ringtone));
            }
            if (notificationAllowed) {
                menu.add(MENU_SET_NOTIFICATION, position, 0, getString(R.string.audio_context_menu_notification_sound));
            }
            if (alarmAllowed) {
                menu.add(MENU_SET_ALARM, position, 0, getString(R.string.audio_context_menu_alarm_sound));
            }
            if (shareAllowed) {
                menu.add(MENU_SHARE, position, 0, getString(R.string.audio_context_menu_share));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // -1 is not a position from this menu, so it goes straight to super.
        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();
            Intent shareIntent = null;

            switch (group) {
            case MENU_SET_RINGTONE:
                if (ringtoneAllowed) {
                    // Each sound entry first needs the write-settings grant, checked by
                    // canWriteSettings and requested through the settings screen when absent; the
                    // storage permission and setSound follow inside requestSetSound.
                    if (canWriteSettings()) {
                        requestSetSound(REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettings(REQUEST_RINGTONE, position);
                    }
                }
                break;
            case MENU_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(REQUEST_NOTIFICATION, position);
                }
                else {
                        requestWriteSettings(REQUEST_NOTIFICATION, position);
                    }
                }
                break;
            case MENU_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(REQUEST_ALARM, position);
                    }
                    else {
                        requestWriteSettings(REQUEST_ALARM, position);
                    }
                }
                break;
            case MENU_SHARE:
                if (shareAllowed) {
                    AudioItem shareItem = null;
                    if (playlist != null) {
                        // Builds the same text as getNowPlayingText for the row's item and sends
                        // it as plain text through ACTION_SEND.
                        shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String nowPlaying = getNowPlayingText(shareItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying =
                                        getString(R.string.listening_to,
                                                AppInfo.getAppName(this, appInfoId));

                            }
                            shareIntent =
                                    new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Same as tapping the row: playTrack starts the track at this position.
            case MENU_PLAY_NOW:
            case MENU_PLAY_FROM_CACHE: {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
            }
                break;
            case MENU_PLAY_CACHED_OR_DOWNLOAD: {
                // Only downloadable, non-live items qualify. The AudioService play intent carries
                // the position, playlist id, manager action prefix, title and a PendingIntent that
                // reloads the saved playlist; it is wrapped in its own PendingIntent and handed to
                // the cache service with the download, directly when bound or through a DOWNLOAD
                // intent with AUTOPLAY set otherwise.
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null && currentItem.isDownloadable()
                            && !currentItem.type.isLiveStream()) {
                        // PendingIntents that differ only in their extras are matched as the same
                        // intent. Fresh request codes from RequestCodes keep each track's play and
                        // load intents apart, so one track's extras cannot replace another's.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = currentItem.title;
                        Intent autoPlayIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY", null, this,
                                AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio467450_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", trackTitle);
                        }

                        Intent loadPlaylistIntent = Audio467450_PlaylistManager.createLoadIntent(this, "Audio467450_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                        PendingIntent pi = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (pi != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(currentItem.uri, false, true, pi);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", currentItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", pi);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
                break;
            // The same qualification without auto-play: a bound cache service downloads directly,
            // otherwise a DOWNLOAD intent is sent with AUTOPLAY false.
            case MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null && currentItem.isDownloadable()
                            && !currentItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", currentItem.uri);
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(currentItem.uri);
                        }
                    }
                }
            }
                break;
            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // it is not bound.
            case MENU_DELETE: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", currentItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCached(currentItem.uri);
                        }
                    }
                }
            }
                break;
            // Needs a bound cache service; unlike download and delete there is no intent path.
            case MENU_PAUSE_CACHING: {
                if (playlist != null &&
                        audioCacheService != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        audioCacheService.cancelDownload(currentItem.uri);
                    }
                }
            }
                break;
            // Acts only on the row that is the current track of the playlist the service is
            // playing; any other row is ignored. Resume state is cleared before the pause is sent,
            // and stop below follows the same rule.
            case MENU_PAUSE_PLAYING: {
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            }
                break;
            case MENU_STOP_PLAYING: {
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            }
                break;
            // For the current track of the playing playlist the service seeks to 0 and the cached
            // progress is reset; for any other row only the cached progress is reset, which needs
            // a bound cache service. The rows are redrawn only when something changed.
            case MENU_RESET_POSITION: {
                boolean changed = false;
                if (audioService != null &&
                        playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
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
            }
                break;
            case MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(position);
                    if (trackInfoItem != null) {
                        // pendingItem is set first because the waiting dialog's preparation starts
                        // the fetch from it.
                        this.pendingItem = trackInfoItem;
                        showDialog(DIALOG_WAITING_FOR_METADATA);
                    }
                }
            }
                break;
            default:
                return super.onContextItemSelected(item);
            }

            // Any recognised group reports handled, even when its checks let nothing happen.
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    //endregion


    //region Implementation of ItemClickListener Interface

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    //endregion


    //region Private classes

    /**
     * Task to keep Adapter and caching engine (background download service) in synch with one
     * another
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute. doInBackground reads the activity's playlist and
         * service fields on a worker thread, and onPostExecute redraws the rows on the main thread
         * when anything changed.
         */
        Audio467450 activity;

        @SuppressWarnings("ConstantConditions")
        @Override
        protected Object doInBackground(Object[] params) {
            // The fields are read once into locals at the start, and each loop reads the playlist
            // size once.
            Playlist currentPlaylist = activity.playlist;
            final AudioCacheService cacheService = activity.audioCacheService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                boolean allowCache = CacheSettings.isCacheEnabled();
                boolean allowPreCache = CacheSettings.isAutoDownloadEnabled();
                // With the audio service present each cached entry is reconciled and the current
                // track's entry gets the live playback state; without it only file availability is
                // checked, in the second loop.
                if (activity.audioService != null) {
                    boolean isCurrent = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, trackItem is AudioItem.empty() and
                    // isCurrent is false, so no row is treated as the current track.
                    AudioItem trackItem = isCurrent ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(trackItem);
                            if (cacheService.containsItem(path)) {
                                CacheItem cacheItem = cacheService.getCacheItem(path);

                                // File Available?
                                if (cacheItem.pinned) {
                                    // A pinned entry is kept only while caching is enabled and its
                                    // file exists; otherwise setItemFlag(path, false) is called
                                    // and a change recorded.
                                    if (!(allowCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        cacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setItemFlag(path, true);
                                    } else {
                                        cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Pre-caching
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued, downloadable, non-live items are
                                // sent to the cache service; entries still marked PLAYING or
                                // STREAMING for a track that is not current become STOPPED.
                                if (allowPreCache && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() &&
                                            !audioItem.type.isLiveStream()) {
                                        cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isCurrentTrack)) {
                                    cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Runs whether or not containsItem was true: the current track's entry
                            // becomes STREAMING or PLAYING while playing and PAUSED while paused,
                            // and a stopped service changes nothing.
                            if (isCurrent && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            if (cacheService.containsItem(path)) {
                                CacheItem cacheItem =
                                        cacheService.getCacheItem(path);

                                // File Available?
                                if (cacheItem.pinned) {
                                    // Pinned entries with an available file are skipped and the
                                    // others lose the flag; unpinned entries other than DOWNLOADED
                                    // are skipped, and DOWNLOADED ones get the flag or are reset
                                    // to NONE. Each entry that reaches the end counts as a change.
                                    if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setItemFlag(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setItemFlag(path, true);
                                    } else {
                                        cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The task is declared without type arguments, so the result travels as Object and
            // onPostExecute casts it back to Boolean.
            return changed;
        }

        @Override
        protected void onPostExecute(Object isChanged) {
            // Runs on the main thread and redraws only when not cancelled, something changed and
            // the recycler view is still set.
            if (!isCancelled() && (Boolean) isChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    //endregion
}
