/*
 * Shows one playlist as a scrolling list with transport controls, and drives playback by binding
 * to AudioService and sending it action intents. It also binds AudioCacheService so a background
 * task can match each track's cache record with the files on disk and with the player's state. The
 * playlist is either built straight from resource arrays or loaded and expanded by
 * Audio467702_PlaylistManager, which reports back through local broadcasts. Broadcasts from the
 * player update the seek bar, the times, the title, the play/pause buttons and a blink timer.
 * Context-menu actions lead to ringtone setting through a write-settings check and then a
 * storage-permission check, to sharing, to cache work, and to a track-info dialog filled by
 * background lookups. onStart binds and registers everything that onStop later unbinds and
 * unregisters.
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
 * Player screen for one playlist. The AudioService may be holding another playlist, so most
 * actions first check serviceHasThisPlaylist() and leave a foreign queue alone. Context-menu
 * group ids, dialog ids (2 track info, 3 progress) and request codes (1 to 3 storage, 50 settings)
 * are shared between the methods below and must stay in step.
 */
public class Audio467702 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;

    /**
     * Scroll offset of the track-info dialog's scroll view. onSaveInstanceState reads it from the
     * live view, and onPrepareDialog applies it once the description is visible.
     */
    int trackInfoScrollY;
    /**
     * View inflated for dialog 2. onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position, so it must be set before either of them runs.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 should show its contents. The OK button and cancelling set it back to
     * false. It is saved across recreation, and in onCreate it forces a playlist load with a
     * maximum age of zero.
     */
    boolean showingTrackInfo;
    /**
     * The track-info strings are filled either by showTrackInfo or by AudioItemCallback and are
     * shown by onPrepareDialog. A null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Cache reconciliation task. A new one starts on each cache-service connection, and onStop
     * cancels it and clears this field.
     */
    private CacheSyncTask cacheTask;

    /**
     * The three receivers below are created and registered in onStart and unregistered and nulled
     * in onStop. The null checks keep each from being registered twice.
     */
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Player service taken from the binder's serviceReference. It stays null until the connection
     * arrives and is cleared in onDestroy, so every use checks for null first.
     */
    private AudioService audioService;
    /**
     * This activity's playlist. When the player already holds the same playlist, this field is
     * pointed at the player's instance, so both share the current index and the modes.
     */
    private Playlist playlist;
    private int toolbarColor;
    private TrackInfoLoader metadataLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the app-name resource has not been looked up yet. onCreate resolves it once, and
     * the share actions use it for their fallback text.
     */
    int appNameId = -1;

    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    /**
     * Last text written to the title, even when the title view is missing. Several methods compare
     * it with the no_track string to decide whether the title may be overwritten, and it is saved
     * across recreation.
     */
    private String statusText;
    /**
     * Pending menu action (group 1, 2 or 3) and track position. They carry the request through the
     * write-settings screen and the storage-permission prompt, and -1 means nothing is pending.
     * Every outcome resets both fields.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Read from the podcast preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint values. applyThemeColors in onCreate replaces both before the controls are
     * shown.
     */
    private int tintColor = -536870913;
    private int secondaryTintColor = -536870913;
    /**
     * Binding guard: serviceBinding is set when bindService is called, so onStart does not bind a
     * second time while the connection is still pending. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService cacheService;
    /**
     * Holds the result of bindService and is set again when the connection arrives. onStop unbinds
     * only when it is true.
     */
    private boolean cacheBound;
    /**
     * These flags gate both the context-menu entries and their handlers. All of them start true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    /**
     * Whether the track resources need expanding by the playlist manager. It decides the load and
     * save path taken in onCreate, onRestart and onStop, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Set while the activity is being kept through a configuration change, and cleared again in
     * onPause.
     */
    private boolean retaining;
    /**
     * Current phase of the blinking time display. The blink runnable flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Uri, or status-page text, of the last stream lookup that failed. isDifferentHtml compares
     * against it so that the same failing stream is not queried again, and it is saved across
     * recreation.
     */
    volatile String lastBadHtml;
    /**
     * Created with the activity, so posted runnables run on that thread. The task callbacks use it
     * to get back to the UI.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu. It stays null until the menu is built, and it is null
     * whenever the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was requested before the menu existed, so
     * onCreateOptionsMenu can replay it.
     */
    private boolean progressStartPending;
    /**
     * Whether the refresh item is kept in the options menu.
     */
    private boolean needRefreshAction;
    /**
     * In-flight metadata lookup and the item it is for. A non-null item tells onPrepareDialog for
     * dialog 3 to start a lookup, and the item is saved as a parcelable so the lookup can restart
     * after recreation.
     */
    MetadataTask trackInfoTask;
    AudioItem trackInfoItem;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, where -1 means none. Whichever
     * of the player connection or refreshPlaylistAdapter uses it first resets it, so it plays at
     * most once.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service instance comes from the binder's reference and may be null. The code
            // below guards against that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist swap below, so the seek bar and title reflect whatever the
            // service currently holds.
            updatePlayerUi();

            if (audioService != null) {
                // Restarts the time blink when the player is paused on this playlist, for example
                // after returning to the screen.
                if (serviceHasThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // An empty player queue takes this playlist. Otherwise, if the player already
                // holds the same playlist, the activity adopts the player's instance and hands it
                // to the adapter, so index changes stay shared. A different playlist is left
                // alone.
                if (oldPlaylist == null
                        || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }

                // A track requested by the launching intent wins over autoPlayFirst. Both
                // flags are consumed so playback starts only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Indicators are drawn from the stored modes now that the service can also supply them
            // as a fallback.
            updateShuffleIndicator(Audio467702.this.getShuffleMode());
            updateRepeatIndicator(Audio467702.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only serviceBound is cleared here. onStart checks both serviceBound and
            // serviceBinding before binding again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The current cache file is set before merging this screen's own cache file into it.
            // The reconciliation task then runs against the merged data.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio467702_cache.dat");
            // A fresh task is needed for each connection, because an AsyncTask can execute only
            // once.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio467702.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            metadataLoader = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time view. stopBlinking forces it back to VISIBLE, so
            // the time is never left hidden.
            if (currentTimeView != null) {
                // With the flag starting false, the first tick hides the time and the next shows
                // it, and so on until stopBlinking.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the position once a second and reschedules itself only while the service is
            // playing, so the loop ends by itself on pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    // A position of -1 means there is none. The bar then gets -1, which a SeekBar
                    // clamps to zero, and the text shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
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
     * Background pass over this playlist's tracks that matches each cache record with the file on
     * disk and with the player state. It returns whether any record changed, so onPostExecute can
     * redraw the list. The activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio467702 activity;

        @Override
        protected final Boolean doInBackground(Void... unused) {
            boolean changed = false;
            // Read once, since onStop may clear the field on the main thread during the scan.
            AudioCacheService cache = activity.cacheService;

            if (activity.playlist != null && cache != null) {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean startDownloads = CacheSettings.isAutoDownloadEnabled();

                // With a player, the pass also corrects playing, streaming and paused statuses.
                // Without one, only the file checks below run.
                if (activity.audioService != null) {
                    // The player's current item counts only if the player holds this playlist.
                    // Otherwise an empty item is used, so no row matches it.
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem track = currentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // The cancel check lets onStop end a long scan between tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean same = item.isSameAs(track);

                            if (cache.containsItem(url)) {
                                CacheItem cacheItem = cache.getCacheItem(url);
                                // A pinned record loses its pin when its file is gone or caching
                                // is off, because isCacheFilePresent is not called when useCache
                                // is false.
                                if (cacheItem.pinned) {
                                    // Make sure the file is still there
                                    boolean cacheFileFound =
                                            useCache
                                                    && activity.isCacheFilePresent(cacheItem.fileName);
                                    if (!cacheFileFound) {
                                        cache.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unpinned record marked downloaded is pinned if its file
                                    // exists and is reset to NONE if not. Both cases count as a
                                    // change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Make sure the file is still there
                                        boolean cacheFileFound =
                                                (useCache
                                                        && activity.isCacheFilePresent(cacheItem.fileName));
                                        if (cacheFileFound) {
                                            cache.setItemFlag(url, true);
                                        } else {
                                            cache.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records start downloading only when auto-download is on
                                // and the track is downloadable and not a live stream.
                                if (startDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A record still marked playing or streaming that is not the
                                    // player's current track, or that belongs to a playlist the
                                    // player does not hold, is set back to STOPPED.
                                    if (!currentPlaylist || !same) {
                                        cache.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The player's current track takes its status from the player, with
                            // streaming checked before playing. A stopped player changes nothing
                            // here.
                            if (currentPlaylist && same) {
                                // Update status
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cache.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cache.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No player is connected, so only the pin and downloaded checks run, the same
                    // as in the first branch.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cache.containsItem(url)) {
                                CacheItem cacheItem = cache.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    // Make sure the file is still there
                                    boolean cacheFileFound =
                                            (useCache
                                                    && activity.isCacheFilePresent(cacheItem.fileName));
                                    if (!cacheFileFound) {
                                        cache.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Make sure the file is still there
                                        boolean cacheFileFound =
                                                (useCache
                                                        && activity.isCacheFilePresent(cacheItem.fileName));
                                        if (cacheFileFound) {
                                            cache.setItemFlag(url, true);
                                        } else {
                                            cache.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changedResult) {
            // Only a finished, uncancelled pass that changed something redraws the list. The
            // adapter may be missing if the list was never filled.
            if (!isCancelled()) {
                if (changedResult.booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter
                                = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the player's local broadcasts. Broadcasts that arrive while the player holds another
     * playlist are ignored, so this screen never shows a foreign queue's state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!serviceHasThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a missing or unknown state name, so the STATE extra must
                // be one of the PlaybackState names.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    case Preparing:
                        // Preparing shows the new title, switches to the pause button and resets
                        // the progress display before any position arrives.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // On stop the title is cleared, unless it already shows the no_track text.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Each state change redraws the list so the rows reflect the new playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position is taken as is. It is in the same units that
                    // TimeFormatter.format and the seek bar maximum use.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Text that arrives while the player is stopped clears
                // the title, unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A missing message leaves the title as it
                // is.
                String text = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded playlist: the stored modes are moved onto it, it is synced with the player,
            // shown and saved, and the blink is restarted when the player is paused on it.
            if ("com.mivorio.dev180329.app893586.Audio467702.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced. It is true when the player has
                // no queue or already holds this playlist, and only then is the player's queue
                // replaced below.
                boolean queueExists = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode reMode = Audio467702.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio467702.this.getShuffleMode();

                // The manager passes its result through a static field. A null result leaves the
                // current playlist untouched.
                Playlist newPlaylist = Audio467702_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = reMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if (queueExists) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null) {
                        if (serviceHasThisPlaylist()
                                && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev180329.app893586.Audio467702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was stored, so the playlist is generated instead.
                expandPlaylist();
            } else if ("com.mivorio.dev180329.app893586.Audio467702.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, but without saving or restarting the blink. The refresh
                // progress is hidden even when no playlist came back.
                boolean queueExists = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode reMode = Audio467702.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio467702.this.getShuffleMode();

                Playlist newPlaylist = Audio467702_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = reMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (queueExists) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.mivorio.dev180329.app893586.Audio467702.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev180329.app893586.Audio467702.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf. Only an expansion error hides the
                // refresh progress.
                String status = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
            String action = intent.getAction();
            if ("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Keeps the position of the currently playing track when the service's playlist is replaced
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a player or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the player's playlist equals this activity's playlist, no index is
                // recovered, but the state is still copied and the player still gets the new
                // playlist.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    // A different playlist returns early, so a foreign queue is never replaced.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the player's old index if it still points at the current item.
                    // Otherwise it looks the item up in the new playlist by identity and then by
                    // uri. Example: if the current item moved from index 4 to index 2, the new
                    // playlist's index becomes 2, and an index that cannot be found is not
                    // applied.
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    if (oldIndex == -1
                            || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            oldIndex = newPlaylist.indexOf(item);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // Copies the playback state so that the list rows render as playing, paused or
                // stopped.
                newPlaylist.playerState = audioService.getState();
            }

            // Resume position is reset whenever the service gets the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the -1 a list reports for no position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds "title (artist, album, year)" from the parts that are present. For example, a title
     * of Song with artist A and year 2001 becomes "Song (A, 2001)". Remote items also get their
     * uri appended after a space. An item with no title falls back to its uri alone, and the
     * result is wrapped in the listening_to string.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String artistInfo = item.artist;
                String albumInfo = item.album;
                String yearInfo = item.year;
                boolean hasArtist = artistInfo != null && artistInfo.length() > 0;
                boolean hasAlbum = albumInfo != null && albumInfo.length() > 0;
                boolean hasYear = yearInfo != null && yearInfo.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artistInfo;
                        if (hasAlbum) {
                            title = title + ", " + albumInfo;
                        }
                        if (hasYear) {
                            title = title + ", " + yearInfo;
                        }
                    } else if (hasAlbum) {
                        title = title + albumInfo;
                        if (hasYear) {
                            title = title + ", " + yearInfo;
                        }
                    } else if (hasYear) {
                        title = title + yearInfo;
                    }
                    title = title + ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                text = title;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry stores the row position as its item id and the action as its group id.
        // onContextItemSelected reads both back.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    // The ringtone entry also needs telephony, while the notification and alarm
                    // entries do not.
                    if (hasTelephony()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position. -1 means the entry did not come from a playlist row, so
        // the superclass handles it.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int type = item.getGroupId();
        switch (type) {
            // Groups 1 to 3 (ringtone, notification, alarm) first need write-settings access and
            // then storage access. Each step records the group and the position so it can continue
            // after a screen or a prompt.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;

            // Shares the selected row as plain text, with the app-name text as a fallback. A
            // missing playlist or item shows a toast instead.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, appNameId)});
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

            case 6:
                // Stores the item and shows the progress dialog. The lookup itself starts in
                // onPrepareDialog for dialog 3.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Download-and-play applies only to downloadable tracks that are not live
                    // streams.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestId = RequestCodes.next();

                        Playlist downloadPlaylist = playlist;

                        String title = audioItem.title;
                        // Builds a player intent for this track and playlist, wraps it in a
                        // PendingIntent and hands that to the cache service. Playback then starts
                        // when the download completes.
                        Intent intent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                        if (downloadPlaylist != null) {
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", downloadPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio467702_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", title);
                        }
                        // A pending load intent goes along, so the player can reload this playlist
                        // from its stored file.
                        Intent loadIntent = Audio467702_PlaylistManager.createLoadIntent(this, "Audio467702_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        // Play the file when download is completed
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the download is
                            // started through an intent carrying the same PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;

            case 12:
                // Download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download-only uses the bound service if there is one and falls back to a
                        // start intent otherwise, the same as group 11.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound service. Without one this does nothing.
                if (playlist != null
                        && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // player holds. Resume is reset before the command is sent.
                if (audioService != null
                        && playlist != null) {
                    boolean active = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        active = playlist.isCurrentIndex(position);
                    }
                    if (active) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null
                        && playlist != null) {
                    boolean active = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        active = playlist.isCurrentIndex(position);
                    }
                    if (active) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                boolean changed = false;

                if (audioService != null
                    && playlist != null) {
                    // For the active row the player also seeks to zero. For any other row only the
                    // saved progress is cleared, and only when the cache service is bound. The
                    // list redraws when something changed.
                    boolean active = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (active) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deleting the cached copy works with or without a bound cache service.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when a guard inside it skipped the action.
        return true;
    }

    private void setAsRingtone(int position, int type) {
        // Checks in order: storage mounted, playlist present, valid position, not a live stream.
        // The work itself is done by SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position)
                        ? playlist.getItem(position)
                        : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // Telephony is required only for the ringtone type. Notification and alarm
                    // sounds can be set on any device.
                    if (hasTelephony()
                            || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types are valid, and any other value throws
     * IllegalArgumentException. Callers must therefore translate menu group 3 to the alarm type.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
        }
        return getString(resId);
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Cleared first, so a later recreation does not start the lookup again.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // Callers may not be on the UI thread, so the dialog work is posted to the activity's
            // handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast;
                    // Without stream information only the item title is shown. With it, the
                    // current song title is added after a blank line, and the statistics block
                    // goes into trackInfoShoutcast.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + newline + newline + info.getSongTitle()
                                : item.title;
                        shoutcast = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;

                    // A stream has no artist, album or year, so those sections are emptied and
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent serviceIntent;
            int id = view.getId();
            // Play hands the player this playlist and its current index, or 0 without a playlist.
            // The player service is then started with its play action.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // When the player holds this playlist it moves. Otherwise only the local cursor
                // moves and the list redraws, so the next Play starts from there.
                if (serviceHasThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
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
                if (serviceHasThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, based on the stored mode.
                String message;
                Playlist.ShuffleMode mode;
                Playlist.ShuffleMode currentMode = Audio467702.this.getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(mode, message);
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving each step with its
                // toast.
                Playlist.RepeatMode reMode = Audio467702.this.getRepeatMode();
                switch (reMode) {
                    case OFF:
                        reMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(reMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        reMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(reMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        reMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(reMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // Shuffle keeps the current drawable and only recolors it. The other cases reset the
            // icon and use the secondary tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // The local playlist is reshuffled whenever shuffle is chosen.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist =
                audioService != null
                ? audioService.getPlaylist()
                : null;
        // The player's playlist is reshuffled only when its order differs from the local one. When
        // both fields point at the same instance, this keeps it from being shuffled twice.
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean different =
                        (playlist != null)
                        ? !audioPlaylist.hasSameOrder(playlist)
                        : true;
                if (different) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the mode is stored before any later read in
                // getShuffleMode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu choices pass null, so they change the mode without a toast.
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, separate from getPreferences, which holds the list position.
        return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Falls back to SEQUENTIAL when the key is missing. valueOf throws if a stored name is not
        // an enum constant.
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored mode wins. The playlist and service fallbacks are used only when
        // loadShuffleMode returns null, which needs a null preferences object.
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

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // Off and the default use the secondary tint, while one-track and all-tracks use the
            // main tint, with their own icon for one-track.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applied to the player first and then to the local playlist, so both agree even when they
        // are different instances.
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
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // Defaults to OFF, and throws on an unknown stored name, the same as the shuffle mode.
        return (prefs != null)
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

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

    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                // One Toast is reused, so rapid toggles replace the text instead of queuing
                // several toasts.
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

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playback is running and the player holds this playlist.
        // In every other case the play button shows.
        boolean isThisPlayer = playing && serviceHasThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisPlayer) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisPlayer) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCacheFilePresent(String fileName) {
        // Reads the field once into a local, since the main thread may clear it during the
        // background scan. A null or empty name, or no bound service, counts as missing.
        AudioCacheService service = cacheService;
        return service != null
                && fileName != null
                && fileName.length() > 0
                && new File(service.getItemPath(fileName)).exists();
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void stopBlinking() {
        // Visibility is restored only if the time view exists, so the time is not left hidden.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setTrackTitle(String text) {
        // The text is recorded even when the view is missing, so later comparisons still work.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(this.getShuffleMode());
        updateRepeatIndicator(this.getRepeatMode());
    }

    private void updatePlayerUi() {
        // The seek bar is looked up again on each call, since onStop clears it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are enabled only when the player holds this playlist. Otherwise
            // everything is reset to the no_track state.
            if (audioService != null
                    && serviceHasThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is replaced only when none is set or it shows no_track, so a
                    // cleared title or an error text survives a UI refresh.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // The progress loop is started only while playing, and it stops by itself once
                    // playing ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean seeking) {
                        // Only user drags seek, and only when the player holds this playlist. The
                        // time text follows the drag anyway.
                        if (seeking) {
                            if (audioService != null) {
                                if (serviceHasThisPlaylist()) {
                                    audioService.seekTo(position);
                                }
                                setCurrentTime(TimeFormatter.format(position));
                            }
                        }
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

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Redraws the rows so no track appears to be playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            // The adapter is created once and later only given the new playlist. The saved scroll
            // position is then restored.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio467702);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();

            if (playlist != null
                    && audioService != null) {
                boolean samePlaylist;
                // Auto-play starts only if the player is stopped, or paused on another playlist,
                // so a paused session of this playlist is not restarted. Both flags are consumed
                // whether or not playback started.
                if (autoPlayTrack >= 0) {
                    samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean mayAutoPlay = audioService.isStopped()
                            || (audioService.isPaused() && !samePlaylist);
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean mayAutoPlay = audioService.isStopped()
                            || (audioService.isPaused() && !samePlaylist);
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set on the local playlist before the lookup. The item comes from the
            // adapter, and a null item means nothing is sent.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);

                // The play intent carries the index, and the same intent is reused to bind if the
                // connection is not up yet.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached view makes the next title update look the view up again.
                titleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts. Read-only and other states are treated as
        // unavailable.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio467702_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void showRefreshProgress() {
        // When the menu is not built yet, the request is remembered and replayed in
        // onCreateOptionsMenu.
        boolean pending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        progressStartPending = pending;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    private boolean serviceHasThisPlaylist() {
        // True only when both exist and the player's playlist is the same playlist as this one.
        // Most actions check this before touching the player.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio467702_activity_title);

        // The controls stub must be inflated before any of the buttons below can be found.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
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
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needInfo = false;
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Restores the dialog, title and menu state. A saved trackInfoItem means a lookup was
        // running, and it restarts when dialog 3 is prepared.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needInfo = (trackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Update title for last status text:
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // While the manager is busy no new request is sent. Its broadcast will deliver the
        // playlist, and expansion shows the refresh progress.
        if (Audio467702_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio467702_track_types, R.array.Audio467702_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio467702_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // Expandable playlists come from the stored file, accepting one that is up to 86400000
            // ms, one day, old. When track info is pending the maximum age is 0.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio467702_track_types, R.array.Audio467702_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                loadPlaylistFromStorage(!showingTrackInfo && !needInfo
                        ? 86400000L
                        : 0L);
            } else {
                // Otherwise the playlist is built straight from the resource arrays with the
                // stored modes, and it is shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio467702/playlist_38";
                builder = builder.fromResources(this, R.array.Audio467702_track_files,
                        R.array.Audio467702_track_titles,
                        R.array.Audio467702_track_descriptions,
                        R.array.Audio467702_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }

        // Makes the volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch color yet, so the tint comes from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuAllowed) {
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

        // The refresh item stays only for expandable playlists. Keeping a reference lets pending
        // progress be shown once the menu exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the submenu entries that match the stored shuffle and repeat modes.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll position first, because the list is refilled when the expansion
                // arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share: {
                String text = "";
                // A player with a track shares its now-playing text plus the uri of a remote item.
                // Otherwise the playlist's current item is used, and an empty result falls back to
                // the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player binding starts the service with its start action, and the cache service is
        // bound alongside it.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound
                && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; cacheConnection then sets its cache files.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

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
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter2);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev180329.app893586.Audio467702.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter2.addAction("com.mivorio.dev180329.app893586.Audio467702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter2.addAction("com.mivorio.dev180329.app893586.Audio467702.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter2.addAction("com.mivorio.dev180329.app893586.Audio467702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter2.addAction("com.mivorio.dev180329.app893586.Audio467702.PlaylistManager.broadcast.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter2);
            }
        }

        // Without a connection yet, this shows the disabled, no-track state until the connection
        // refreshes it.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, what the manager last finished decides whether to expand again
        // or to reload the saved file.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio467702_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromStorage(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and the playlist state on every pause.
        saveListPosition();
        retaining = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Saves the playlist unless the manager is already saving or expanding it.
            if (!Audio467702_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The task is cancelled before the cache service is released, because it reads that
        // service.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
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

        // Cached views are dropped so that they are looked up again after the next start.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Stops any running metadata lookup and the blink timer before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken from the live dialog only while it is showing. Otherwise
        // the last stored value is saved.
        if (showingTrackInfo) {
            View infoView = trackInfoView;
            if (infoView != null) {
                View scrollView = infoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    private void loadPlaylistFromStorage(long maxAge) {
        // The manager answers with a loaded or not-loaded broadcast. maxAge is in milliseconds.
        final String FILENAME = "Audio467702_playlist.json";
        Intent loadIntent = new Intent("com.mivorio.dev180329.app893586.Audio467702.PlaylistManager.action.LOAD", null,
                this, Audio467702_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", FILENAME);
        loadIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void expandPlaylist() {
        final String FILENAME = "Audio467702_playlist.json";
        Intent generateIntent = new Intent("com.mivorio.dev180329.app893586.Audio467702.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio467702_PlaylistManager.class);
        // The builder gets only key, source, modes and owner before being given to the manager.
        // The track resources travel as extras, and the manager saves the result after expanding.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio467702/playlist_38";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio467702_PlaylistManager.setCurrentPlaylist(builder.build());
        generateIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", R.array.Audio467702_track_files);
        generateIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio467702_track_titles);
        generateIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio467702_track_descriptions);
        generateIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio467702_track_types);
        generateIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", FILENAME);
        generateIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(generateIntent);
        showRefreshProgress();
    }

    private void savePlaylist() {
        final String FILENAME = "Audio467702_playlist.json";
        Intent saveIntent = new Intent("com.mivorio.dev180329.app893586.Audio467702.PlaylistManager.action.SAVE", null,
                this, Audio467702_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", FILENAME);
        // The playlist goes to the manager through a static field before the save intent is sent.
        Audio467702_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, and -1, meaning no row is fully visible,
            // becomes 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    // Also stores the playback state and current index, in the activity's own
                    // preferences.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        // -1 means no primary color, so the controls keep their background.
        if (primary != -1) {
            this.toolbarColor = primary;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(secondary);
    }

    private void applyThemeColors(int secondary) {
        // Without a secondary color the tint comes from the toolbar theme's primary color. The
        // secondary tint is then derived from that theme, or it stays equal to the tint.
        if (secondary == -1) {
            int aThemeResId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (aThemeResId != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, aThemeResId));
            }
        } else {
            tintColor = secondary;
        }
        secondaryTintColor = tintColor;

        int aThemeResId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (aThemeResId != 0) {
            secondaryTintColor =
                    ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, aThemeResId),
                            tintColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(tintColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(tintColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView)findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(tintColor);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen, request 50 continues with the storage step for
        // the pending action if access is now granted. Otherwise the pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1
                        && permissionTrackIndex != -1) {
                    requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Phone type 0 is PHONE_TYPE_NONE. A missing TelephonyManager is treated as having
        // telephony.
        return manager == null || manager.getPhoneType() != 0;
    }

    private boolean canWriteSettings() {
        // Before Android M, write-settings access needs no runtime check.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    private void requestSettingsPermission(final int type, final int position) {
        // Stores the pending action, because the settings screen returns only through
        // onActivityResult.
        permissionRequestCode = type;
        permissionTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    private void requestStoragePermission(final int type, final int position) {
        // The request code passed to the system is the menu group, so onRequestPermissionsResult
        // can map it back to a ringtone, notification or alarm type.
        permissionRequestCode = type;
        permissionTrackIndex = position;

        boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            // When a rationale is due, a confirm dialog explains the request before asking.
            // Cancelling it or saying no drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio467702.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The permission is already held, so the action runs now and the stored request is
            // cleared. Group 3 maps to the alarm type.
            switch (type) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The position comes from the stored field, not from the result. Both fields are cleared
        // afterwards for every request code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept for onPrepareDialog and onSaveInstanceState. Closing
                // the dialog in either way clears showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
                return dialog;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog. It does
                // this only when a task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section shows its heading, rule and text only when its value is non-empty,
                // and the title falls back to track_has_no_title.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                        }

                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after layout, once the
                                    // description's height is known.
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
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case 3:
                // Starts the lookup for trackInfoItem. Live streams query stream info unless their
                // uri last failed, assets are opened by descriptor with the playlist folder
                // prefixed, and other items are read as files.
                if (trackInfoItem != null) {
                    AudioItem infoItem = trackInfoItem;
                    if (infoItem.type.isLiveStream()) {
                        // A stream whose last lookup failed goes straight to the basic info,
                        // without another query.
                        if (isDifferentHtml(infoItem.uri)) {
                            trackInfoItem = infoItem;

                            AudioItemListener listener = new AudioItemListener(this, infoItem);

                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{infoItem.uri});
                        } else {
                            showTrackInfo(infoItem, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = infoItem;
                        AudioItemCallback callback =
                                new AudioItemCallback(this, infoItem);
                        if (infoItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            // Opening the asset can fail. The task is then dropped and the basic
                            // info is shown through a posted runnable instead.
                            try {
                                String uri = infoItem.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new AudioItemRunnable(this, infoItem));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{infoItem.uri});
                        }
                    }
                } else if (handler != null) {
                    // Without an item there is nothing to look up, so a posted runnable removes
                    // the progress dialog.
                    handler.post(new TrackInfoErrorRunnable(this));
                }
                break;

            default:
                break;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons use the same listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private boolean isDifferentHtml(String uri) {
        // False for a null uri or for the uri recorded as failed, so only those two cases skip the
        // stream lookup.
        return uri != null && !uri.equals(lastBadHtml);
    }

    // Receives metadata read from an asset or file and shows it in the track info dialog
    static final class AudioItemCallback implements TrackInfoCallback {
        Audio467702 activity;
        AudioItem trackItem;

        AudioItemCallback(Audio467702 activity, AudioItem trackItem) {
            this.activity = activity;
            this.trackItem = trackItem;
        }

        /**
         * Missing metadata gives empty strings.
         */
        @Override
        public final void onTrackInfo(final TrackInfo metadata) {
            // Cleared before posting so a recreation does not restart this lookup.
            activity.trackInfoItem = null;
            activity.trackInfoTask = null;
            if (activity.handler != null) {
                activity.handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The progress dialog is removed before dialog 2 is shown with the
                                // new metadata.
                                activity.removeDialog(3);

                                activity.trackInfoTitle = metadata != null
                                        ? metadata.title
                                        : "";
                                activity.trackInfoArtist = metadata != null
                                        ? metadata.artist
                                        : "";
                                activity.trackInfoAlbum = metadata != null
                                        ? metadata.album
                                        : "";
                                activity.trackInfoYear = metadata != null
                                        ? metadata.year
                                        : "";
                                activity.trackInfoShoutcast = "";
                                activity.trackInfoDescription = trackItem.description;

                                activity.trackInfoScrollY = 0;

                                activity.showingTrackInfo = true;
                                activity.showDialog(2);
                            }
                        });
            }
        }
    }

    // Receives the stream statistics of a live stream
    static final class AudioItemListener implements StreamInfoTask.DownloadListener2 {
        Audio467702 activity;
        AudioItem trackItem;

        AudioItemListener(Audio467702 activity, AudioItem trackItem) {
            this.activity = activity;
            this.trackItem = trackItem;
        }

        @Override
        public final void onStreamInfo(StreamInfo info) {
            // A null result records this uri as failed, so the next request skips the stream
            // query, but the basic info is still shown.
            if (info == null) {
                activity.lastBadHtml = trackItem.uri;
            }
            activity.showTrackInfo(trackItem, info);
        }

        // A status page that could not be read (-1) or understood (-3) is recorded the same way.
        @Override
        public final void onError(String html, int code) {
            if (code == -1 || code == -3) {
                activity.lastBadHtml = html;
            }
        }
    }

    // Falls back to the basic track info when the asset could not be opened
    static final class AudioItemRunnable implements Runnable {
        Audio467702 activity;
        AudioItem trackItem;

        AudioItemRunnable(Audio467702 activity, AudioItem trackItem) {
            this.activity = activity;
            this.trackItem = trackItem;
        }

        @Override
        public void run() {
            activity.showTrackInfo(trackItem, null);
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable {
        Audio467702 activity;

        TrackInfoErrorRunnable(Audio467702 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Removes the progress dialog when no lookup could start.
            activity.removeDialog(3);
        }
    }
}
