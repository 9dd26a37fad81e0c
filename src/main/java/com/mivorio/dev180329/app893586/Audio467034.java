/*
 * Shows an audio playlist in a RecyclerView, plays it through a bound AudioService, and keeps each
 * track's cache entry in step with a bound AudioCacheService. onStart binds both services and
 * registers three local broadcast receivers. onStop saves an expandable playlist, cancels the
 * cache sync task, unbinds both services and unregisters the receivers. The playlist is either
 * built directly from resource arrays in onCreate, or loaded or expanded by
 * Audio467034_PlaylistManager, which returns it through PlaylistManagerReceiver and a static
 * current-playlist slot. Playback state reaches the screen through service broadcasts and a
 * one-second progress poll. Menus add per-track sound, share, cache and track-info actions.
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
import java.util.Locale;

/**
 * The activity is its own click listener for the player buttons. It is also passed three times to
 * PlaylistAdapter, so the adapter calls back into onItemClick and onCreateContextMenu below.
 */
public class Audio467034 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener  {

    /**
     * Static, so one checker is shared by every instance. It is used only by isParentReachable,
     * which passes it the string "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * onToolbarSwatchReady stores the toolbar swatch here when it is not -1 and paints it behind
     * the music controls.
     */
    private int toolbarColor;
    /**
     * Holds the text last passed to setTrackTitle, even when the title view could not be found.
     * The receivers compare it with the no_track string to decide whether to blank the title. It
     * is saved and restored under the "StatusText" key.
     */
    private String statusText;

    /**
     * onStart registers this receiver for the two SetRingtoneService result actions, and onStop
     * unregisters it. The service is started by setItemAsSound.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action string alone picks the branch; the intent carries no extras that are read
            // here.
            String action = intent.getAction();
            if ("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // ringtone was set
            } else if ("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR".equals(action)) {
                // ringtone could not be set
            }
        }
    }

    /**
     * Receives the replies to the LOAD, EXPAND and SAVE requests that loadPlaylist, expandPlaylist
     * and savePlaylist send to Audio467034_PlaylistManager. The playlist itself does not travel in
     * the intent. It is read back from the manager's static getCurrentPlaylist slot, so that slot
     * must be filled before each broadcast is handled.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // updateService on the next line is computed before the playlist field is replaced. It
            // therefore asks whether the service held nothing or held the old local playlist, and
            // only in those cases is the new list pushed to the service.
            if ("com.mivorio.dev180329.app893586.Audio467034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Handle playlist loaded here, if possible. Create the view
                // and set the adapter.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are captured before the playlist is swapped, so the loaded list takes
                // the activity's current repeat and shuffle choice instead of whatever values were
                // stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null slot means the manager had nothing to give. The whole branch is then
                // skipped and the previous playlist stays on screen.
                Playlist sourcePlaylist = Audio467034_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    playlist = sourcePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncWithServicePlaylist may itself hand the new list to the service and
                    // carry over its current track index. It must run after playlist is
                    // reassigned, because it compares the service copy with the playlist field.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is written straight back through the manager. The expanded
                    // case below does not do this, because expandPlaylist asks the manager to save
                    // after expanding.
                    savePlaylist();
                    if (updateService) {
                        // Every hand-off of a playlist to the service in this class resets
                        // resumePosition to 0 right after setPlaylist; keep the two together.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // The playback UI is refreshed only on load. If the service is paused on this
                    // same playlist, the current-time view starts blinking again.
                    updatePlaybackUi();
                    if (audioService != null && serviceHasThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev180329.app893586.Audio467034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Our service didn't load the playlist, so we need to expand a playlist.
                expandPlaylist();
            } else if ("com.mivorio.dev180329.app893586.Audio467034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handle playlist expanded here.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The expanded case repeats the load hand-off, minus savePlaylist and the playback
                // UI refresh. The progress indicator is hidden whether or not a playlist came
                // back.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist sourcePlaylist = Audio467034_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    playlist = sourcePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // This collapses the refresh action view that expandPlaylist expanded, which ends
                // the progress display.
                hideRefreshAction();
            } else if ("com.mivorio.dev180329.app893586.Audio467034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev180329.app893586.Audio467034.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be the name of a PlaylistStatus constant, because valueOf
                // throws IllegalArgumentException for any other non-null string. Only
                // ERROR_EXPANDING is handled, and it just stops the refresh progress so it is not
                // left spinning.
                String statusString = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns AudioService broadcasts into seek bar, time, title and play/pause button updates.
     * Every broadcast is ignored unless the service currently holds this activity's playlist, so
     * playback of another list never disturbs this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (serviceHasThisPlaylist()) {
                if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra must be a PlaybackState constant name. A missing or unknown
                    // value makes valueOf throw. The player-type extra on the next line is read
                    // but its value is not used.
                    String stateString = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        case Stopped:
                            // onStop clears seekBar, so the Stopped case looks it up again before
                            // resetting it to zero.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            stopBlinking();
                            // On stop the title is blanked only if it shows something other than
                            // the no_track text. A "no track" message therefore survives a stop.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Preparing already shows the now-playing text and the pause button before
                        // audio starts, and resets the position to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // A pause shows the play button and starts the blinker, which flips the
                        // current-time view on each tick until stopBlinking runs.
                        case Paused:
                            updatePlayButtons(false);
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                            break;

                        // updatePlaybackUi reads the duration, position and title from the service
                        // and schedules the progress poll while playing.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;
                    }

                    // After every state change all rows are rebound, so any row whose look depends
                    // on playback state is redrawn.
                    RecyclerView.Adapter rva = recyclerView.getAdapter();
                    if (rva != null) {
                        rva.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The seek position uses the same units as the seek bar, whose maximum
                        // updatePlaybackUi sets from getDuration. TimeFormatter turns the same
                        // number into the time label.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text is replaced by no_track. A real text is suppressed,
                    // and the title blanked, when the service is stopped and the title already
                    // shows a non-default message.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action)) {
                    // The error message becomes the title through setTrackTitle, so it also
                    // becomes statusText. A later now-playing broadcast while stopped will then
                    // blank rather than replace it.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            } else {
                // Ignore broadcasts from this service if our playlist isn't currently
                // playing.
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs one background pass over the playlist that reconciles each track's cache entry with the
     * presence of its file and with the service's playback state. It returns a Boolean that says
     * whether any entry changed, and onPostExecute redraws the list when one did. It is started by
     * cacheConnection after binding and cancelled in onStop.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            // This becomes true whenever an entry's flag or status is changed in a way the rows
            // should show.
            boolean updateView = false;
            // Read once: onStop clears the field on the main thread while this loop may still run.
            final AudioCacheService cacheService = Audio467034.this.cacheService;
            // Without a playlist or a bound cache service nothing is touched, and the task returns
            // false so no redraw happens.
            if (playlist != null && cacheService != null) {
                // The two cache settings are read once per pass, so a change made during the pass
                // takes effect on the next one.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // When the service is playing another playlist, the current item is
                    // AudioItem.empty(). No track of this list is then matched as current, and any
                    // PLAYING or STREAMING entries are stopped below.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    // isCancelled is checked before each track, so cancelling in onStop ends the
                    // loop at the next item rather than mid-update.
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }
                        String trackUrl = trackItem.uri;
                        boolean isCurrent = trackItem.isSameAs(currentItem);
                        // Only tracks the cache service already knows about are reconciled. Tracks
                        // it does not know about are skipped here but can still get a play status
                        // below.
                        if (cacheService.containsItem(trackUrl)) {
                            // Sync the activity state with the cache service state.
                            CacheItem cacheItem = cacheService.getCacheItem(trackUrl);
                            // A pinned entry whose file is missing, or whose caching is disabled,
                            // loses its flag. A pinned entry whose file is still present is left
                            // unchanged and does not trigger a redraw.
                            if (cacheItem.pinned) {
                                // Pinned file: clear the flag if the cached copy is gone.
                                boolean isAvailable = cachingEnabled && isCacheFileAvailable(cacheItem.fileName);
                                if (!isAvailable) {
                                    cacheService.setItemFlag(trackUrl, false);
                                    updateView = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isAvailable = cachingEnabled && isCacheFileAvailable(cacheItem.fileName);
                                if (isAvailable) {
                                    // make sure state indicates availability
                                    cacheService.setItemFlag(trackUrl, true);
                                } else {
                                    // File no longer exists.
                                    cacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                                }
                                updateView = true;
                            }
                            // Queued items are downloaded when auto-cache is on; items
                            // marked as playing or streaming that aren't current get stopped.
                            CacheItem.CacheState itemState = cacheItem.state;
                            // With auto-download on, a QUEUED entry starts downloading, but only
                            // for downloadable, non-live items. This does not set updateView,
                            // because the download's own progress is not shown by this pass.
                            if (autoCache && (itemState == CacheItem.CacheState.QUEUED)) {
                                if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                    cacheService.downloadFile(trackItem.uri);
                                }
                            } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)) {
                                if (!samePlaylist || !isCurrent) {
                                    cacheService.setItemStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    updateView = true;
                                }
                            }
                        }

                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while playing, and PAUSED while paused. A stopped service leaves the
                        // entry as it is.
                        if (samePlaylist && isCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setItemStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setItemStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                }
                                updateView = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setItemStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                updateView = true;
                            }
                        }
                    } // for i
                } else {
                    // we aren't playing, so just handle caching
                    int playlistSize = playlist.size();
                    // With no audio service bound, only file availability is reconciled. Queued
                    // downloads and play statuses are left alone.
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }
                        String trackUrl = trackItem.uri;
                        if (cacheService.containsItem(trackUrl)) {
                            CacheItem cacheItem = cacheService.getCacheItem(trackUrl);
                            if (cacheItem.pinned) {
                                // Pinned file: clear the flag if the cached copy is gone.
                                boolean isAvailable = cachingEnabled && isCacheFileAvailable(cacheItem.fileName);
                                if (!isAvailable) {
                                    cacheService.setItemFlag(trackUrl, false);
                                    updateView = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isAvailable = cachingEnabled && isCacheFileAvailable(cacheItem.fileName);
                                if (isAvailable) {
                                    // make sure state indicates availability
                                    cacheService.setItemFlag(trackUrl, true);
                                } else {
                                    // File no longer exists.
                                    cacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                                }
                                updateView = true;
                            }
                        }
                    }
                }
            }
            // The result is autoboxed to a Boolean and unboxed again in onPostExecute.
            return updateView;
        } // doInBackground

        @Override
        protected void onPostExecute(Object o) {
            Boolean updateView = (Boolean) o;
            // A cancelled task does not redraw, so a pass that finishes after onStop does not
            // touch the list.
            if (!isCancelled() && updateView) {
                if (recyclerView != null) {
                    RecyclerView.Adapter rva = recyclerView.getAdapter();
                    if (rva != null) {
                        rva.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Filled from the binder in onServiceConnected and cleared only in onDestroy. onStop unbinds
     * without clearing it, so the code guards with serviceBound or null checks as well.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and cleared in onStop. Background code copies it into a
     * local before use, because the main thread may null it at any time.
     */
    private AudioCacheService cacheService;
    /**
     * Set from bindService's return value in onStart and again on connect. onStop unbinds only
     * when this is true.
     */
    private boolean cacheBound;
    /**
     * The three receivers are created and registered in onStart only while null, and unregistered
     * and nulled in onStop. This keeps exactly one registration of each per start/stop cycle.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The sync task started by each cache connection. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    // metadata-related stuff

    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is captured in onSaveInstanceState and reapplied
     * in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * -1 until onCreate fills it from AppInfo.getAppNameId. The share actions use it to name the
     * app when there is no track text.
     */
    int appIndex = -1;
    /**
     * The trackInfo strings fill the sections of dialog 2. A null or empty value hides that
     * section. trackInfoShoutcast carries the details text for both streams and files.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being looked up for dialog 3. It is saved as a parcelable, so a
     * restored activity resumes the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running metadata lookup. Cancelling the progress dialog or destroying the activity
     * cancels it with interruption.
     */
    MetadataTask metadataTask;
    /**
     * The uri that haveNewMetadata compares against. StreamInfoTask's onError sets it, and it is
     * saved under the "LastBad7Html" key, so a stream whose lookup failed is not queried again
     * after a restart.
     */
    volatile String lastUrl;

    /**
     * True when the resource arrays call for expansion by the playlist manager. This decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Kept only when needRefreshAction is true. Expanding and collapsing its action view shows and
     * hides the expansion progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction call made before the options menu existed. onCreateOptionsMenu
     * replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Set when the playlist is expandable, and restored from saved state. When it is false, the
     * refresh item is removed from the menu.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open. It is saved so that a recreated activity knows to restore the
     * dialog's contents and scroll position.
     */
    boolean showingTrackInfo;
    private static boolean firstLaunch = true;

    private Playlist playlist;
    private TrackInfoLoader pendingLookup;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so rapid messages replace each other's text instead of queueing behind
     * one another.
     */
    private Toast toast = null;
    /**
     * Both tint colors keep these initial values until applyThemeColors runs, which onCreate calls
     * at its end.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBinding marks a bind in progress, so onStart does not bind a second time before the
     * connection arrives. onStop resets both flags, but only when the service was bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the matching context-menu entries and their handlers. The same share flag
     * also guards the per-track share action.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareActionAllowed = true;
    /**
     * The visibility the blinker applies on its next tick. It starts false, so the first tick
     * hides the time.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread. The metadata
     * callbacks post their dialog updates through it.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra. It is played once both the
     * service and the playlist are ready, then reset to -1 so that happens only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Permission request code (1 ringtone, 2 notification, 3 alarm) and track index. Both are
     * carried across the confirm dialog, the runtime permission prompt and the write-settings
     * screen, and reset to -1 whenever the flow ends or is declined.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * The playback service connection. On connect it reconciles the service's playlist with this
     * one, then plays any pending auto-play track.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service is reached through the binder's serviceReference, which can yield null.
            // serviceBound is still set, so later code null-checks audioService.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && serviceHasThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            // If the service has no playlist or an empty one, this list is pushed with auto-resume
            // off. If it holds an equivalent list, the activity adopts the service's object so
            // both share one copy. A different non-empty list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // No playlist in the service, so make this playlist current.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Service and this list are equivalent, so use the service's copy.
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        // The adapter must be switched to the service's copy as well, or the rows
                        // would keep showing the discarded object.
                        PlaylistAdapter adapater = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapater != null) {
                            adapater.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An auto-play request wins over a pending refresh. Both are cleared here so
                // neither fires again from refreshList.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The icons are redrawn now that the service can answer for the modes when no saved
            // preference exists.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * The cache service connection. On connect it sets the active cache file, merges this
     * activity's own cache file into it, and only then starts a sync pass, so the pass sees the
     * merged entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Unlike the audio connection, cacheService is used right away without a null check.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio467034_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // A lost connection only clears the bound flag and the pending lookup. cacheService
            // keeps its reference until onStop.
            cacheBound = false;
            pendingLookup = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible; stopBlinking stops
     * the timer and forces the view visible. Nothing toggles until currentTimeView has been looked
     * up.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Until setCurrentTime or another lookup has found the time view, the ticks do nothing
            // and the flag does not flip.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Builds the share sentence for one item. Artist, album and year that are present go in
     * parentheses after the title, and a remote item's uri is appended after a space. Example:
     * title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". With no title, the
     * uri alone is used. A null item gives an empty name, and every result is wrapped in the
     * listening_to string.
     */
    private String describeItem(AudioItem item) {
        String itemName = "";
        if (item != null) {
            String title = item.title;
            final boolean haveTitle = (title != null && title.length() > 0);
            if (haveTitle) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The parentheses are added only if at least one of artist, album or year is
                // non-empty. Otherwise the title stands alone.
                if (haveArtist || haveAlbum || haveYear) {
                    itemName = title + " (";
                    if (haveArtist) {
                        itemName += artist;
                        if (haveAlbum) {
                            itemName += ", " + album;
                        }
                        if (haveYear) {
                            itemName += ", " + year;
                        }
                    } else if (haveAlbum) {
                        itemName += album;
                        if (haveYear) {
                            itemName += ", " + year;
                        }
                    } else if (haveYear) {
                        itemName += year;
                    }
                    itemName += ")";
                } else {
                    itemName = title;
                }
                // Only items that have a title get the uri appended here. An untitled item already
                // uses the uri as its whole name.
                if (item.isRemote()) {
                    if (itemName.length() > 0) {
                        itemName += " ";
                    }
                    itemName += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                itemName = item.uri;
            }
        }
        return getString(R.string.listening_to, itemName);
    }

    /**
     * Stores the request code and track before checking, because the dialog callbacks,
     * onRequestPermissionsResult and the granted branch below all read the fields. When
     * write-external-storage is already granted, the sound is set at once and both fields are
     * reset to -1.
     */
    private void setSoundWithPermission(int permissionRequest, int itemIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = itemIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission. Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // After an earlier refusal a rationale dialog comes first. OK requests the
                // permission using the stored code, so the result reaches the matching case of
                // onRequestPermissionsResult. Cancel or back clears the pending fields.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio467034.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, so just request the permission. We'll
                // continue in onRequestPermissionResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);
            }
        } else {
            // Permission granted, so just start the intent.
            switch (pendingPermissionRequest) {
                // The switch reads the field just stored from permissionRequest. Codes 1, 2 and 3
                // map to ringtone, notification and alarm, and any other code sets nothing but
                // still clears the fields.
                case 1: // ringtone
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // notification sound
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // alarm sound
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to read the saved playlist file, passing the maximum acceptable
     * age in milliseconds. The reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * makes the receiver expand a fresh playlist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent startIntent = new Intent("com.mivorio.dev180329.app893586.Audio467034.PlaylistManager.action.LOAD", null, this, Audio467034_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467034_playlist.json");
        startIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(startIntent);
    }

    /**
     * Ends a stream lookup and shows dialog 2. The task fields are cleared at once, but the dialog
     * work is posted to the main handler, because the caller may be a lookup callback. The
     * progress dialog 3 is removed before the new contents are set.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        metadataTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    trackInfoTitle = null;
                    trackInfoArtist = null;
                    trackInfoAlbum = null;
                    trackInfoYear = null;
                    trackInfoShoutcast = null;
                    trackInfoDescription = null;
                    // The stream info is compared by identity with the empty instance. A real
                    // result appends the song title after two line separators; "Radio" with song
                    // "Tune" gives "Radio", a blank line, then "Tune". The listener and bitrate
                    // lines go into the details section.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String crlf = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = "";
                        String accStr = getString(
                                streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += accStr + crlf;
                        accStr = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                        trackInfoShoutcast += accStr + crlf;
                        accStr = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        trackInfoShoutcast += accStr + crlf;
                        accStr = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        trackInfoShoutcast += accStr + crlf;
                        accStr = getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        trackInfoShoutcast += accStr;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams never fill artist, album or year, so those sections stay hidden. The
                    // description always comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    haveNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL uses the shuffle drawable with the secondary tint. SHUFFLE keeps whatever
     * drawable is set and only switches to the primary tint. The missing button is ignored.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int tintColor = secondaryColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = secondaryColor;
                    break;

                case SHUFFLE:
                    tintColor = primaryColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = secondaryColor;
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the local playlist and the service's playlist, then saves it. The
     * local list is reshuffled whenever SHUFFLE is chosen. The service copy is reshuffled only if
     * there is no local list or hasSameOrder returns false, so a shared or identically ordered
     * copy is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        // The mode is stored by enum name under "PLAYLIST_MODE", where getSavedShuffleMode reads
        // it back. commit writes synchronously on this thread.
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEdit.commit();
            }
        }
        // Menu callers pass null, so only the button toggle in onClick shows a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the repeat drawable with the secondary tint, and ONE_TRACK shows the repeat-one
     * drawable with the primary tint. ALL_TRACKS briefly applies the theme's colorPrimary, but the
     * filter after the switch leaves it tinted with primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int tintColor = secondaryColor;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(tintColor);
                    tintColor = primaryColor;
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = secondaryColor;
                    repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service through setRepeatMode and the local playlist field directly, then
     * redraws the icon and saves the choice by enum name under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                prefsEdit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by BUTTON_POSITIVE or
     * BUTTON_NEGATIVE. Dismissing with back or outside the dialog goes to the cancel listener
     * instead, so callers must clear their pending state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        alertDialog.show();
    }

    /**
     * Shows the pause button only when buttonState is true and the service holds this playlist;
     * otherwise the play button shows. A playing service on another list therefore leaves this
     * screen with its play button visible. Both buttons are looked up lazily.
     */
    private void updatePlayButtons(boolean buttonState) {
        boolean isCurPlaying = buttonState && serviceHasThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called from the background sync task, so the field is copied once to a local that onStop
     * cannot null mid-check. It returns false for a missing service, a null or empty name, or a
     * file absent at the service's item path.
     */
    private boolean isCacheFileAvailable(String fileName) {
        AudioCacheService service = cacheService;
        return service != null && fileName != null && fileName.length() > 0 && new File(service.getItemPath(fileName)).exists();
    }

    /**
     * True for a non-null url that differs from lastUrl. While lastUrl is null, every non-null url
     * counts as new.
     */
    private boolean haveNewMetadata(String url) {
        return (url != null && !url.equals(lastUrl));
    }

    /**
     * Hands a freshly loaded playlist to the service and keeps the service's current track
     * selected in it. Callers assign the playlist field first, so the isEqualTo test compares the
     * service copy with the new list.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service copy is not equal but is the same playlist, the index is
                // carried over. When it is a different playlist, the method returns without
                // touching the service at all.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item there is the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // by item and then by uri. Example: a track at index 3 that now sits at 5 is
                    // found at 5.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not found (-1) or out of range leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state, so saveListPosition stores
                // a state that matches the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Used on API 23 and later when the app may not write system settings. After confirmation it
     * opens the system write-settings screen for this package with request code 50.
     * onActivityResult then re-checks and continues to the storage step with the stored code and
     * track.
     */
    private void requestWriteSettingsAndSet(int permissionRequest, int itemIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = itemIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                requestIntent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                                // Write settings will be checked in onActivityResult
                                startActivityForResult(requestIntent, 50);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Empty or null messages are ignored, so callers can pass an optional text directly.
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
     * Sets primaryColor from the argument, or from the toolbar theme when the argument is -1 and
     * the theme resolves. secondaryColor starts equal to primary and is then derived from the
     * theme using primary as input. The result is applied to the player controls: primary on
     * buttons and texts, secondary on the shuffle and repeat indicators.
     */
    private void applyThemeColors(int initialColor) {
        if (initialColor != -1) {
            primaryColor = initialColor;
        } else {
            // Fall back to the color of the toolbar theme.
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, themeId);
                primaryColor = ThemeUtils.getPrimaryColor(themedContext);
            }
        }
        secondaryColor = primaryColor;
        {
            // The theme is resolved again in this block, so the secondary color is derived even
            // when initialColor came from the toolbar swatch.
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, themeId);
                secondaryColor = ThemeUtils.getSecondaryColor(themedContext, primaryColor);
            }
        }

        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevBtn = (ImageView) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextBtn = (ImageView) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the index
     * is valid, that the item is not a live stream, and, for ringtones only, that the device has
     * telephony. Each failure shows its own toast and stops. On success SetRingtoneService gets
     * the item, the playlist folder and the RingtoneManager type, and reports back to
     * SetRingtoneReceiver.
     */
    private void setItemAsSound(int trackIndex, int soundType) {
        boolean hasExternalStorage = isExternalStorageMounted();
        if (!hasExternalStorage) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds skip the telephony check, so they can be set on devices
        // without a phone.
        boolean hasPhone = hasTelephony();
        if (!hasPhone && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent setIntent = new Intent(this, SetRingtoneService.class);
        setIntent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", item);
        setIntent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setIntent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", soundType);

        startService(setIntent);
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Makes trackIndex current locally, then, if the adapter can give an item at that position and
     * the service exists, hands the whole playlist to the service with resume position 0 and
     * auto-resume off, and starts its play action with the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (playItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // If the service is not bound yet, the same play intent binds it, and
                // onServiceConnected refreshes the UI. Otherwise the UI is refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Polls the service position once a second. It re-posts itself on the seek bar only while the
     * service reports playing, so the chain ends on the first tick after playback stops. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns the fixed string "audio_event"; the lower-casing is applied to a constant.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their label strings and throws
     * IllegalArgumentException for any other value. The callers here pass only those three
     * constants.
     */
    private String getSoundTypeLabel(int soundType) {
        String typeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return typeName;
    }

    /**
     * statusText is updated before the view lookup, so the saved state and the receivers'
     * comparisons see the latest text even while the view is missing.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Starts a fresh expansion from the resource arrays. A new expander-built playlist is placed
     * in the manager's static slot first, carrying the key, the automatic source, the current
     * modes and this class name. The manager is then told to expand into the playlist file and
     * save afterwards, and the refresh progress is shown until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent startIntent = new Intent("com.mivorio.dev180329.app893586.Audio467034.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio467034_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio467034/playlist_60";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio467034_PlaylistManager.setCurrentPlaylist(expander.build());
        startIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", R.array.Audio467034_track_files);
        startIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio467034_track_titles);
        startIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio467034_track_descriptions);
        startIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio467034_track_types);
        startIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467034_playlist.json");
        startIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and only swaps its playlist afterwards, then scrolls to the
     * saved position. When the service is available it may also start a pending auto-play track or
     * refresh.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio467034));
        } else {
            PlaylistAdapter adapater = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapater != null) {
                adapater.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Auto-play runs only when the service is stopped, or paused on a different playlist.
            // Example: a service playing another list discards the request, because autoPlayTrack
            // is reset to -1 regardless.
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending the method returns before clearing refreshPending, which is
                // already false in this case.
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * A private preferences file for repeat and shuffle modes. It is separate from getPreferences,
     * which keeps the list position.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields OFF. A stored name that is not a RepeatMode constant makes valueOf
     * throw. The result is null only when getPlayerPrefs returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            String modeName = playerPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            String modeName = playerPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * Falls back to the local playlist, then to the service, then to OFF. These fallbacks apply
     * only when getSavedRepeatMode returns null, so the saved preference normally decides.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = getSavedRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same fallback chain as getRepeatMode, ending at SEQUENTIAL, and reached only when no saved
     * shuffle mode could be read.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = getSavedShuffleMode();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Reads "listIndex" from the activity's own preferences, defaulting to 0, and scrolls there.
     * Nothing happens before onCreate has created the layout manager.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state name and current index. onPause and the refresh action call it.
     */
    private void saveListPosition() {
        if (listLayoutManager != null) {
            int firstVis = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVis == RecyclerView.NO_POSITION) {
                firstVis = 0;
            }

            SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
            if (appPrefs != null) {
                SharedPreferences.Editor editor = appPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVis);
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
     * The gate used throughout: true only when the service exists, there is a local playlist, and
     * isSamePlaylist matches it with the service's playlist.
     */
    private boolean serviceHasThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 (M) system settings are writable without asking, so this returns true there.
     */
    private boolean canWriteSettings() {
        boolean haveWriteSettings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
        return haveWriteSettings;
    }

    /**
     * A device counts as having telephony unless it reports PHONE_TYPE_NONE. A missing
     * TelephonyManager also counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only the MEDIA_MOUNTED state passes; a read-only or removed volume fails.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu has not been created yet, the request is remembered in startProgressWhenReady
     * and onCreateOptionsMenu expands the item later.
     */
    private void showRefreshAction() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a later menu creation does not show stale
     * progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar on every call, because onStop nulls it. When the service holds this
     * playlist, the bar, times, title and buttons show the service's track. Otherwise everything
     * is reset to a disabled, zeroed "no track" display.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (!(audioService == null || !serviceHasThisPlaylist())) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // If there is a status message to show, don't show the track info
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTime;
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTime = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    seekPosition = audioService.getDuration();
                    if (seekPosition != -1) {
                        currentTime = TimeFormatter.format(seekPosition);
                    } else {
                        currentTime = "0:00";
                    }
                    setTotalTime(currentTime);
                    // A poll chain is started only while playing; paused or prepared tracks show a
                    // static position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist.
                        // The time label follows the thumb in either case.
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
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn so that play markers from another playlist's state disappear.
                RecyclerView.Adapter rva = recyclerView.getAdapter();
                if (rva != null) {
                    rva.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Puts the current playlist into the manager's static slot before sending SAVE, because the
     * manager reads the list from there rather than from the intent.
     */
    private void savePlaylist() {
        Intent startIntent = new Intent("com.mivorio.dev180329.app893586.Audio467034.PlaylistManager.action.SAVE", null, this, Audio467034_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audio467034_playlist.json");
        Audio467034_PlaylistManager.setCurrentPlaylist(playlist);

        startService(startIntent);
    }

    /**
     * Stops the blinker only once the time view is known, and forces the view visible so a stop
     * during the hidden half of a blink does not leave it invisible.
     */
    private void stopBlinking() {
        if (timeBlinker != null) {
            if (currentTimeView != null) {
                timeBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int track) {
        if (track >= 0) {
            playTrack(track);
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the per-track menu. Each entry's item id is the track index and its group id selects
     * the action, which is how onContextItemSelected decodes the choice. The info entry (group 6)
     * is added only when the item exists, and the ringtone entry only on devices with telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String titleForAnalytics = getString(R.string.Audio467034_activity_title);
        return titleForAnalytics;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsAndSet. If permission is
     * now granted and a request is pending, the flow continues with the storage permission step.
     * Otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: // write settings request
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    // No permission, so continue without trying to write the
                    // setting.
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play and pause act only when the service exists. Prev and next
     * drive the service when it holds this playlist, otherwise move the local current index and
     * redraw the rows. Shuffle toggles and repeat cycles through the modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Music player buttons
                case R.id.play:
                    // Play always hands this playlist to the service first, so pressing play takes
                    // the service over from any other list. It starts at the local current index,
                    // or 0 without a playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", currentTrackIndex);
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case R.id.prev:
                    if (serviceHasThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter rva = recyclerView.getAdapter();
                        if (rva != null) {
                            rva.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (serviceHasThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter rva = recyclerView.getAdapter();
                        if (rva != null) {
                            rva.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Change repeat mode as appropriate, and then update the player
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each
                    // with its own toast.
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
                    break;
            }
        }
    }

    /**
     * Decodes a context choice: the item id is the track index, and the group id is the action. An
     * id of -1, or an unknown group, goes to the superclass. Every handled group returns true even
     * when its guards did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 6: // track info
                if (playlist != null) {
                    AudioItem getInfoItem = playlist.getItem(trackIndex);
                    if (getInfoItem != null) {
                        pendingItem = getInfoItem;
                        // Showing dialog 3 triggers onPrepareDialog, which starts the metadata
                        // lookup for pendingItem.
                        showDialog(3);
                    }
                }
                break;

            case 4: // share
                Intent shareIntent = null;
                String shareText = null;
                // The share text comes from describeItem. A missing playlist or item shows a
                // toast, and no chooser is started.
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(trackIndex);
                        if (shareItem != null) {
                            shareText = describeItem(shareItem);
                            if (shareText.length() == 0) {
                                shareText = AppInfo.getAppName(Audio467034.this, Audio467034.this.appIndex);
                                shareText = getString(R.string.listening_to, shareText);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Only downloadable, non-live items are cached. A bound cache service downloads
            // directly. Otherwise the service is started with a DOWNLOAD intent and autoplay off.
            case 12: // cache the track
                if (playlist != null) {
                    AudioItem cacheCurrentItem = playlist.getItem(trackIndex);
                    if (cacheCurrentItem != null && cacheCurrentItem.isDownloadable() && !cacheCurrentItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(cacheCurrentItem.uri);
                        } else {
                            Intent startIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", cacheCurrentItem.uri);
                            startIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem cancelItem = playlist.getItem(trackIndex);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;

            // Builds a PLAY intent for AudioService aimed at this track and playlist, including a
            // pending LOAD intent so the service can reload the playlist file. It then wraps it in
            // a PendingIntent that the cache service fires after the download. The two
            // RequestCodes.next() values keep the two PendingIntents distinct.
            case 11: // cache the track, then play it
                if (playlist != null) {
                    AudioItem cachePlayItem = playlist.getItem(trackIndex);
                    if (cachePlayItem != null && cachePlayItem.isDownloadable() && !cachePlayItem.type.isLiveStream()) {
                        int playRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String playTitle = cachePlayItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX", Audio467034_PlaylistManager.getPrefsName());
                        if (playTitle != null && !playTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", playTitle);
                        }
                        Intent playListIntent = Audio467034_PlaylistManager.createLoadIntent(this, "Audio467034_playlist.json");
                        PendingIntent playListPendingIntent = PendingIntent.getService(this, RequestCodes.next(), playListIntent, 0);
                        playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT", playListPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        // A PendingIntent is needed to start playback after the download. If none
                        // is created, the user sees an error and nothing is downloaded.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(cachePlayItem.uri, false, true, pendingIntent);
                            } else {
                                Intent startIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", cachePlayItem.uri);
                                startIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(startIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 19: // remove from cache
                if (playlist != null) {
                    // Without a bound cache service, deletion is requested through a DELETE intent
                    // instead of a direct call.
                    AudioItem uncacheCurrentItem2 = playlist.getItem(trackIndex);
                    if (uncacheCurrentItem2 != null) {
                        if (cacheService == null) {
                            Intent startIntent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", uncacheCurrentItem2.uri);
                            startService(startIntent);
                        } else {
                            cacheService.deleteCached(uncacheCurrentItem2.uri);
                        }
                    }
                }
                break;

            // Player options
            case 14:
            // Both play groups simply call playTrack with the chosen row.
            case 15:
                playTrack(trackIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            case 16: // pause
                // Pause and stop act only when the row is the service's current track of this same
                // playlist. The resume position is reset and auto-resume disabled first.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // For the service's current track, restart seeks to 0 and resets the cached progress.
            // For any other track, only the cached progress is reset, and that counts as done only
            // when the cache service is bound. The rows are redrawn whenever something was reset.
            case 18: // restart
                if (audioService != null && playlist != null) {
                    boolean itemIsPlayable = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (itemIsPlayable) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            itemIsPlayable = true;
                        }
                    }
                    if (itemIsPlayable) {
                        RecyclerView.Adapter rva = recyclerView.getAdapter();
                        if (rva != null) {
                            rva.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // All three sound groups check the write-settings permission first and then the
            // storage permission. The code passed along is the one setSoundWithPermission and
            // onRequestPermissionsResult map to a RingtoneManager type.
            case 1: // ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(1, trackIndex);
                    }
                }
                break;

            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(2, trackIndex);
                    }
                }
                break;

            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(3, trackIndex);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen, restores saved fields, decides where the playlist comes from, and applies
     * the theme colors. The controls stub is inflated before any button lookup, because the
     * buttons live in that inflated layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio467034_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            // If the controls couldn't be inflated, hide the stub.
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }
        ImageButton nextBtn = (ImageButton) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }

        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }
        ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        // The layout must contain the recycler, because it is used without a null check here and
        // in later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes in content do not change the layout
        // size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        listLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(listLayoutManager);

        if (appIndex == -1) {
            appIndex = AppInfo.getAppNameId(this);
        }

        boolean trackInfoActive = false;

        // Restores what onSaveInstanceState wrote, so keys must match on both sides.
        // trackInfoActive is true when the track info dialog was open or a lookup was pending.
        if (savedInstanceState != null) {
            // lastUrl is restored so a stream whose lookup failed is not queried again after
            // recreation.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoActive = showingTrackInfo;
            lastUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoActive |= (pendingItem != null);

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
        }

        Intent launchInfo = getIntent();
        if (launchInfo != null) {
            // -1 means no auto-play. The fromNotification extra on the next line is read but its
            // value is not kept.
            autoPlayTrack = launchInfo.getIntExtra("AutoPlayTrack", -1);
            launchInfo.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;

        // The PlaylistManager service will read the playlist if it exists and
        // is not too old. Otherwise we need to expand a playlist.
        if (!Audio467034_PlaylistManager.isLoadingOrExpanding(this)) {
            // With the manager idle, expandable resources go through the manager's LOAD. The
            // maximum age is 0 while track info is being restored, and otherwise 86400000 ms,
            // which is 24 × 60 × 60 × 1000, one day. Non-expandable resources are built into a
            // playlist right here and shown at once.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio467034_track_types,
                    R.array.Audio467034_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = trackInfoActive ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio467034/playlist_60";
                expander = expander.fromResources(
                        this,
                        R.array.Audio467034_track_files,
                        R.array.Audio467034_track_titles,
                        R.array.Audio467034_track_descriptions,
                        R.array.Audio467034_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {    // Service is at work. Check what's going on.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio467034_track_types,
                        R.array.Audio467034_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While the manager is busy nothing new is requested. A running expansion only brings
            // up the progress indicator, and the result arrives through PlaylistManagerReceiver.
            if (Audio467034_PlaylistManager.isExpanding(this)) {
                // An expander is working away. Show a progress indicator.
                showRefreshAction();
            }
        }

        // Allow volume control buttons to control music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once at creation; a rotation recreates the activity and reads it
        // again.
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }
        // -1 asks applyThemeColors for the theme colors; onToolbarSwatchReady reapplies colors
        // once the swatch is known.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info from an inflated layout that is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Dialog 3 is an indeterminate progress dialog whose
     * cancellation aborts the lookup. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            case 2: // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(Audio467034.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                AlertDialog trackInfoDialog = trackInfoBuilder.create();
                dlg = trackInfoDialog;
                break;

            case 3: // getting track info
                ProgressDialog progress = new ProgressDialog(this);
                dlg = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling cancels the running lookup and removes dialog 3, so the next
                        // showDialog(3) builds a fresh one. If no task is running, the dismissed
                        // dialog is kept.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced to show as an always-visible action with its icon; otherwise it
        // is removed.
        if (shareActionAllowed) {
            // Make sure share menu is visible as an action button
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

        // The refresh item is kept only for expandable playlists. A progress request made before
        // the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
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
     * Cancels any metadata lookup, drops the service reference so later callbacks see null, and
     * stops the blinker before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        super.onDestroy();
    }

    /**
     * The repeat items act only with a playlist. The shuffle items act but leave handled false, so
     * the superclass also sees them. Refresh saves the list position before re-expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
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

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // While the service has a track, the share text is its now-playing text, plus the uri
            // for remote items. Otherwise the local current item is described. If both are empty,
            // it falls back to "listening to" plus the app name.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = AppInfo.getAppName(this, appIndex);
                    shareText = getString(R.string.listening_to, shareText);
                }
                Intent sharePlaylistIntent = new Intent(Intent.ACTION_SEND);
                sharePlaylistIntent.setType("text/plain");
                sharePlaylistIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sharePlaylistIntent);
                handled = true;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause, so restoreListPosition can scroll back after a
     * reload.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 3 starts the lookup for pendingItem each time it is shown. Dialog 2 copies the
     * trackInfo fields into its views, hiding empty sections.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3: { // getting track info
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are looked up with StreamInfoTask. A uri equal to lastUrl skips
                    // the network query and shows the item's own details at once.
                    if (item.type.isLiveStream()) {
                        // Don't do another streaming lookup for metadata we already have.
                        if (!haveNewMetadata(item.uri)) {
                            showTrackInfo(item, StreamInfo.empty());
                            return;
                        }
                        pendingItem = item;
                        StreamInfoTask.DownloadListener2 streamCallback = new StreamInfoTask.DownloadListener2() {

                            @Override
                            public void onStreamInfo(StreamInfo streamInfo) {
                                metadataTask = null;
                                pendingItem = null;
                                if (streamInfo == null) {
                                    showTrackInfo(item, StreamInfo.empty());
                                } else {
                                    showTrackInfo(item, streamInfo);
                                }
                            }

                            // A status page that could not be read (-1) or understood (-3) becomes
                            // lastUrl, so haveNewMetadata skips that stream's lookup next time.
                            @Override
                            public void onError(String url, int code) {
                                // Other error codes change nothing here, so the progress dialog
                                // stays until the user cancels it.
                                if (code == -1 || code == -3) {
                                    lastUrl = url;
                                }
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                        return;
                    }
                    pendingItem = item;
                    // A single callback serves both asset and file lookups. It clears the task
                    // fields immediately and posts the dialog update to the main thread.
                    TrackInfoCallback fileCallback = new TrackInfoCallback() {

                        @Override
                        public void onTrackInfo(final TrackInfo fileInfo) {
                            metadataTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = null;
                                        trackInfoArtist = null;
                                        trackInfoAlbum = null;
                                        trackInfoYear = null;
                                        trackInfoShoutcast = null;
                                        trackInfoDescription = null;
                                        if (fileInfo != null) {
                                            String title = (fileInfo.title != null ? fileInfo.title.trim() : "");
                                            String aux = (fileInfo.artist != null ? fileInfo.artist.trim() : "");
                                            boolean hasTitle = title.length() > 0;
                                            boolean hasArtist = aux.length() > 0;
                                            // Artist and title are joined as "A - T" in English
                                            // locales and with an en dash elsewhere. An artist
                                            // alone becomes the title, and a title alone stays as
                                            // is.
                                            if (hasArtist) {
                                                if (hasTitle) {
                                                    if (Locale.getDefault().getLanguage().startsWith("en")) {
                                                        title = aux + " - " + title;
                                                    } else {
                                                        title = aux + " – " + title;
                                                    }
                                                } else {
                                                    title = aux;
                                                }
                                            }
                                            trackInfoTitle = title;
                                            String album = (fileInfo.album != null ? fileInfo.album.trim() : "");
                                            // The album is shown only when it is non-empty and
                                            // differs from both the artist and the combined title.
                                            if (album.length() > 0 && !album.equals(aux) && !album.equals(title)) {
                                                trackInfoAlbum = album;
                                            } else {
                                                trackInfoAlbum = "";
                                            }
                                            trackInfoArtist = "";
                                            // Show the remaining file metadata in the details section.
                                            trackInfoShoutcast = "";
                                            // Genre, year and comment lines go into the details
                                            // section, each only when present.
                                            String crlf = System.getProperty("line.separator");
                                            aux = (fileInfo.genre != null ? fileInfo.genre.trim() : "");
                                            if (aux.length() > 0) {
                                                trackInfoShoutcast += getString(R.string.metadata_genre, aux) + crlf;
                                            }
                                            // Only 1 to 18 digits are parsed, so parseLong cannot
                                            // overflow. The year is shown only between 1 and
                                            // Integer.MAX_VALUE exclusive. Example: "1999" shows
                                            // 1999, while "0", "" or "1999a" show nothing.
                                            long year = fileInfo.year.matches("[0-9]{1,18}") ? Long.parseLong(fileInfo.year) : 0;
                                            if (year > 0 && year < Integer.MAX_VALUE) {
                                                aux = Long.toString(year);
                                                trackInfoShoutcast += getString(R.string.metadata_year, aux) + crlf;
                                            }
                                            aux = (fileInfo.description != null ? fileInfo.description.trim() : "");
                                            if (aux.length() > 0) {
                                                trackInfoShoutcast += getString(R.string.metadata_comment, aux);
                                            }
                                            trackInfoYear = "";
                                        } else {
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                        }
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                        haveNewMetadata(item.uri);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened from the playlist folder when one is set; "song.mp3" in
                    // folder "music" opens "music/song.mp3". An IOException from openFd skips the
                    // lookup and shows the item's own title and description.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
                        metadataTask = assetTask;

                        try {
                            String name = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                name = folder + "/" + name;
                            }
                            AssetFileDescriptor assetDescriptor = getAssets().openFd(name);
                            assetTask.execute(new AssetFileDescriptor[] { assetDescriptor });
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                        haveNewMetadata(item.uri);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset items go to FileInfoTask by uri.
                        FileInfoTask fileTask = new FileInfoTask(fileCallback);
                        metadataTask = fileTask;
                        fileTask.execute(new String[] { item.uri });
                    }
                    return;
                }
                // With no pending item, for example after a restart mid-lookup without one, an
                // empty info dialog is shown in place of the progress.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);
                            trackInfoTitle = null;
                            trackInfoArtist = null;
                            trackInfoAlbum = null;
                            trackInfoYear = null;
                            trackInfoShoutcast = null;
                            trackInfoDescription = null;

                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    });
                }
                return;
            }

            case 2: { // track info
                // Nothing is filled unless dialog 2 is meant to be showing and its view has been
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title falls back to track_has_no_title. Each section below
                        // shows its heading, divider and text only when its field is non-empty.
                        String info = (trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                        titleView.setText(info);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View div = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (div != null) {
                            div.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (div != null) {
                            div.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    div = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (div != null) {
                            div.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (div != null) {
                            div.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    div = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (div != null) {
                            div.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (div != null) {
                            div.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    div = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (div != null) {
                            div.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (div != null) {
                            div.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    div = trackInfoView.findViewById(R.id.description_line);
                    TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (div != null) {
                            div.setVisibility(View.VISIBLE);
                        }
                        if (descView != null) {
                            descView.setText(trackInfoDescription);
                            descView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it applies after the dialog lays out its
                            // text. An earlier scroll would be lost.
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (div != null) {
                            div.setVisibility(View.GONE);
                        }
                        if (descView != null) {
                            descView.setVisibility(View.GONE);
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
        // Check the menu items matching the current shuffle and repeat modes.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu item for the current shuffle mode, where anything other than
        // SEQUENTIAL maps to shuffle_mode_on, and likewise the repeat item, before the superclass
        // finishes.
        if (shuffleItem != null) {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int targetId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                shuffleItem = sub.findItem(targetId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu sub = repeatItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int targetId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        targetId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        targetId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        targetId = R.id.repeat_mode_all;
                        break;
                }
                repeatItem = sub.findItem(targetId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission. A grant sets the pending track as
     * ringtone, notification or alarm sound. An empty result array means the request was
     * cancelled. The pending fields are cleared in every case, including unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: // ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // notification sound
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // alarm sound
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. An EXPANDED status expands again,
        // and a SAVED status reloads the file with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio467034_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Read the playlist again.
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog scroll is taken from the live view only
     * while dialog 2 is showing; otherwise the previous value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with its START action unless a bind is done or in flight, and
     * binds the cache service. It registers each receiver once with the local broadcast manager,
     * then refreshes the playback UI.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent connectIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this, AudioService.class);
            connectIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
            bindService(connectIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; cacheConnection then sets its cache files.
        if (!cacheBound) {
            // The bind result becomes cacheBound at once, so a second onStart before the
            // connection arrives does not bind again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev180329.app893586.Audio467034.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio467034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio467034.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio467034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev180329.app893586.Audio467034.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the sync task, unbinds both services, unregisters the receivers, and drops the
     * cached views so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio467034_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // cacheService is cleared here, which is why the sync task and isCacheFileAvailable
            // copy it into a local before use.
            cacheService = null;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch of -1 means none, and the controls keep their background. The text color always
     * goes to applyThemeColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout that the superclass inflates; onCreate expects it to contain the
     * controls stub and the recycler.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
