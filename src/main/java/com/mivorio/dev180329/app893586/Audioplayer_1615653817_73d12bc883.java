/*
 * Runs an audio track-list screen. It shows a playlist built from resource arrays or handed over
 * by the PlaylistManager service, binds to AudioService for playback and to AudioCacheService for
 * download state, and keeps its buttons, seek bar, times and title in step with the player. Data
 * arrives through binder connections and local broadcasts: AudioServiceReceiver mirrors playback
 * state, and PlaylistManagerReceiver swaps in loaded or expanded playlists that mergePlaylist
 * reconciles with the service's own list. onStart binds and registers, and onStop saves, cancels,
 * unbinds and unregisters, so service references are only valid between the two. Repeat and
 * shuffle modes persist in shared preferences, which win over a playlist's own fields.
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
 * Handles three kinds of callback: transport-button clicks through onClick, row taps and row
 * context menus from PlaylistAdapter, and the menu item ids that onContextItemSelected decodes
 * back into track positions. Most fields are UI-thread state. CacheSyncTask also reads playlist,
 * audioService and cacheService from its background thread.
 */
public class Audioplayer_1615653817_73d12bc883 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Request code for startActivityForResult when the system write-settings screen is opened.
     * onActivityResult matches on it to resume the ringtone flow.
     */
    private static final int ASK_WRITE_SETTINGS = 50;

    /**
     * Managed-dialog id of the indeterminate progress dialog shown while track details are
     * fetched. The finished details dialog uses id 2. Both ids are switched on in onCreateDialog
     * and onPrepareDialog.
     */
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Context menu group ids that choose the action in onContextItemSelected. Groups 1 to 3 also
     * serve as runtime permission request codes, so onRequestPermissionsResult can map a grant
     * back to a ringtone type.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    /**
     * Sentinel meaning "nothing pending" or "unknown". It is used for the permission request
     * fields, autoPlayTrack, appNameId, the display rotation, and as the "no colour supplied"
     * value in onToolbarSwatchReady and applyThemeColors.
     */
    private static final int NOT_USED = -1;
    /**
     * Shared by every instance of this activity. isParentReachable asks it whether the parent
     * activity can be reached.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    private static boolean firstRun = true;
    /**
     * Resolved once in onCreate through AppInfo. The share actions use it to put the app name into
     * listening_to when no track text could be built.
     */
    int appNameId = NOT_USED;
    /**
     * The trackInfo strings feed the details dialog (id 2). onPrepareDialog hides any section
     * whose string is null or empty, and all six are written to and read back from the instance
     * state so an open dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Remembers which context-menu action and track started a permission flow, because the
     * permission result callback and the settings-screen round trip do not carry them. Both go
     * back to NOT_USED once the flow ends, is declined or is cancelled.
     */
    private int pendingPermissionCode = NOT_USED;
    private int pendingPermissionTrack = NOT_USED;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private int accentColor;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound becomes true once playerConnection connects. bindPending stops onStart from
     * issuing a second bindService while one is still on its way, for example after playTrackAt
     * has already bound. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Flipped on every tick of blinker, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * These four flags decide which entries onCreateContextMenu adds and are checked again in
     * onContextItemSelected. All start true and nothing shown here turns them off.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is kept as an always-shown action or
     * removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * When set, the first track (index 0) is played once both the service and the playlist are
     * ready. onServiceConnected and refreshPlaylistView read it, and each clears it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set true by onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Holds the result of bindService in onStart, so onStop only unbinds when the bind was
     * accepted. The connection callback also sets it.
     */
    private boolean cacheBound;
    /**
     * Whether the options menu keeps the refresh item. It becomes true whenever the playlist is
     * expandable and is carried across recreation in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records that a playlist expansion began before the refresh menu item existed.
     * onCreateOptionsMenu then starts the action-view progress once the menu is inflated.
     * showRefreshAction sets it, and hideRefreshAction clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Computed from the track type and file resource arrays. It chooses load-then-expand in
     * onCreate, saving in onStop and reloading in onRestart. When false, the playlist is built
     * directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * True while the details dialog is meant to be open. The dialog's OK and cancel clear it. When
     * it is restored as true, onCreate loads the cached playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when absent. It is
     * played at most once, after which it is reset to NOT_USED.
     */
    private int autoPlayTrack = NOT_USED;
    /**
     * Last text passed to setTrackTitle. Several places compare it with the no_track string to
     * decide whether the title may be overwritten, and it is saved in the instance state.
     */
    private String statusText;
    private TrackInfoLoader trackInfoLoader;
    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills its views, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View infoView;
    /**
     * Vertical scroll offset of the details text. It is saved while the dialog shows and reapplied
     * through a posted scrollTo in onPrepareDialog. New details reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * Obtained from the binder in playerConnection. It is null before the connection, and
     * onDestroy sets it to null again. Nearly every caller tests it for null first.
     */
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The track whose details are being fetched and the task fetching them. Both are cleared when
     * the result arrives or the progress dialog is cancelled. pendingItem is saved as a
     * Parcelable, so a recreation during loading restarts the fetch in onPrepareDialog.
     */
    AudioItem pendingItem;
    MetadataTask pendingTask;
    /**
     * Set from the stream-details error callback and saved in the instance state. isNewBadHtml
     * compares a track uri with it to decide whether to start another fetch. It is declared
     * volatile so a write from another thread becomes visible to readers.
     */
    volatile String lastBadHtml;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Delivers broadcasts only inside this app's process. The three receivers below are registered
     * on it in onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    /**
     * The reconciliation task started when the cache service connects. onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * (dialog changes, toasts) run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read from the default display in onCreate.
     */
    private int displayRotation = NOT_USED;

    /**
     * On connect, this takes the service, redraws the playback controls, reconciles the service's
     * playlist with this activity's, and fires any pending auto-play. Auto-play runs here because
     * playTrackAt needs both a non-null service and a playlist.
     */
    private final ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service, and its get result is tested for null
            // below before the service is used.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the controls show whatever the
            // service was already doing when this screen attached.
            refreshPlaybackUi();
            if ((audioService != null) && serviceHasThisPlaylist())
            {
                AudioService.PlaybackState st = audioService.getState();
                // If this playlist is already paused in the service, the time label stops blinking
                // and stays as last drawn.
                if (st == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.stop();
                    }
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist trackList = audioService.getPlaylist();

                // If the service holds no tracks, this activity's playlist becomes the service's
                // list, with no resume position and auto-resume off.
                if ((trackList == null) || (trackList.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(trackList))
                {
                    playlist = trackList;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null)
                    {
                        playlistAdapter.setPlaylist(trackList);
                    }
                }

                // A specific track from the intent takes precedence over the generic "play the
                // first track" request. Both flags are cleared so the auto-play happens only once.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = NOT_USED;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are drawn from getRepeatMode and getShuffleMode, which read the saved
            // preferences before the playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, this points the cache service at its cache files and starts a CacheSyncTask, so
     * each row's download, pinned and playing state is reconciled with the files on disk and with
     * the player.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The current cache file is set before the activity-specific file is merged.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audioplayer_1615653817_73d12bc883_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audioplayer_1615653817_73d12bc883.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Also clears trackInfoLoader when the cache service goes away.
            trackInfoLoader = null;
        }
    };

    /**
     * Walks the playlist on a background thread, correcting cache entries that no longer match the
     * disk or the player. It returns a Boolean telling onPostExecute whether the list needs
     * redrawing. It reads the activity's fields directly and has no lock.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground dereferences it without a null check.
         */
        Audioplayer_1615653817_73d12bc883 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            // Runs on the UI thread. The Boolean is the changed flag built in doInBackground, and
            // the adapter is redrawn only when at least one entry was rewritten.
            Boolean changed = (Boolean) obj;
            if ((!isCancelled()) && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] paramArrayOfParams)
        {
            // Set whenever an entry is rewritten, so an untouched cache causes no redraw.
            boolean changed = false;
            AudioCacheService cacheService = activity.cacheService;

            if ((activity.playlist != null) && (cacheService != null))
            {
                // The two settings are read once per run, so a setting changed during the walk
                // takes effect on the next sync.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a connected service, the walk also marks the playing track and stops stale
                // PLAYING or STREAMING entries. Without one, only the pinned and downloaded
                // reconciliation in the else branch runs.
                if (activity.audioService != null)
                {
                    // When the service plays some other playlist, current is AudioItem.empty(),
                    // and the later checks also require sameTrackList, so no row of this list is
                    // marked as playing.
                    boolean sameTrackList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = (sameTrackList) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        // Checked for every item, so the cancel(true) from onStop ends the walk at
                        // the next item. Changes already written stay in place.
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            // Cache entries are keyed by uri, so two playlist items with the same
                            // uri share one entry.
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(current);

                            if (cacheService.containsItem(key))
                            {
                                CacheItem cachedItem = cacheService.getCacheItem(key);
                                // A pinned entry keeps its pin only while caching is enabled and
                                // its file still exists. Example: with caching switched off, every
                                // pinned entry is unpinned and changed becomes true.
                                if (cachedItem.pinned == true)
                                {
                                    if (!((cacheEnabled == true) && (activity.cachedFileExists(cachedItem.fileName) == true)))
                                    {
                                        cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if ((cacheEnabled == true) && (activity.cachedFileExists(cachedItem.fileName) == true))
                                    {
                                        cacheService.setItemFlag(key, true);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is read from cachedItem as fetched above, and decides
                                // between auto-download and stopping a stale playback mark.
                                CacheItem.CacheState st = cachedItem.state;

                                // Only queued, remote, non-live items are downloaded
                                // automatically. Live streams have no finite file to keep.
                                if ((autoDownload == true) && (st == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((st == CacheItem.CacheState.PLAYING) || (st == CacheItem.CacheState.STREAMING))
                                {
                                    if ((isCurrent == false) || (sameTrackList == false))
                                    {
                                        cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }

                            }
                            // The current item's state comes from the service. Streaming playback
                            // gives STREAMING, other playback gives PLAYING, and pause gives
                            // PAUSED. A stopped player leaves the entry as it is.
                            if ((isCurrent == true) && (sameTrackList == true))
                            {
                                if (activity.audioService.isPlaying() == true)
                                {
                                    if (activity.audioService.isStreaming() == true)
                                    {
                                        cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused() == true)
                                {
                                    cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the pinned and downloaded reconciliation runs.
                    // Playback marks are left as stored.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;

                            if (cacheService.containsItem(key))
                            {
                                CacheItem cachedItem = cacheService.getCacheItem(key);
                                if (cachedItem.pinned == true)
                                {
                                    if (!((cacheEnabled == true) && (activity.cachedFileExists(cachedItem.fileName) == true)))
                                    {
                                        cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if ((cacheEnabled == true) && (activity.cachedFileExists(cachedItem.fileName) == true))
                                    {
                                        cacheService.setItemFlag(key, true);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean because the raw AsyncTask result type is Object. onPostExecute
            // casts it back.
            return changed;
        }
    }

    private boolean cachedFileExists(String fileName)
    {
        // True only when the cache service is bound, the name is non-empty and the file exists
        // under the service's item path. Example: a null or empty fileName returns false without
        // touching the disk.
        AudioCacheService service = cacheService;
        return (service != null) && (fileName != null) && (fileName.length() > 0)
                && new File(service.getItemPath(fileName)).exists();
    }

    /**
     * Records the request before asking, because the permission result and the settings round trip
     * read pendingPermissionCode and pendingPermissionTrack, not these arguments. group is
     * a GROUP_* value (1 to 3) and doubles as the permission request code that
     * onRequestPermissionsResult switches on.
     */
    private void ensureStoragePermission(int group, int trackIndex)
    {
        pendingPermissionCode = group;
        pendingPermissionTrack = trackIndex;
        // If the storage permission is already held, the else branch starts the ringtone service
        // at once. Otherwise the outcome arrives later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The platform returns true here after the user has declined once without choosing not
            // to be asked again, so an explanation is shown before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than group, so the request code is
                                // whatever is pending when the user taps OK.
                                ActivityCompat.requestPermissions(Audioplayer_1615653817_73d12bc883.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button and any other button id both drop the
                                // pending request.
                                pendingPermissionCode = NOT_USED;
                                pendingPermissionTrack = NOT_USED;
                                break;
                        }
                    }
                };
                // Back or a tap outside the dialog also drops the pending request.
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = NOT_USED;
                        pendingPermissionTrack = NOT_USED;
                    }
                };
                // showConfirmDialog attaches the same click listener to both buttons, which is why
                // the switch above tells them apart.
                showConfirmDialog(getString(R.string.file_save_permission_request), onClick, onCancel);
            }
            else
            {
                // With no rationale needed, the system prompt is shown directly. group is the
                // request code, so the result switch maps it to the ringtone type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            }
        }
        else
        {
            // The GROUP_* values map to the ringtone, notification and alarm types. Any
            // other value sets nothing but still clears the pending request.
            switch (group)
            {
                case GROUP_RINGTONE:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_NOTIFICATION:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ALARM:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = NOT_USED;
            pendingPermissionTrack = NOT_USED;
        }
    }

    /**
     * Mirrors the player's local broadcasts onto this screen. Every broadcast is ignored while the
     * service holds another playlist, so playback started elsewhere cannot rewrite this screen's
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (serviceHasThisPlaylist() == false)
            {
                return;
            }

            if ("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED".equals(action))
            {
                // The state arrives as an enum name. Enum.valueOf throws for a null or unknown
                // name, so the sender must use the names of AudioService.PlaybackState.
                final String stateName = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.STATE");
                intent.getIntExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState rs = AudioService.PlaybackState.valueOf(stateName);
                switch (rs)
                {
                    // On Stopped: the progress resets, the play button shows and the time blinks.
                    // The title is blanked unless it already shows no_track, and a null statusText
                    // leaves it untouched.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showCurrentTimeBlink();
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // On Preparing: the pause button is shown before playback starts and the
                    // progress is zeroed, so the controls react before the track is ready.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On Playing: the full refresh sets the seek bar maximum and total time from
                    // the now known duration and starts progressUpdater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTimeBlink();
                        break;
                    // On Paused: the blink is stopped so the paused position stays visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.stop();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows, since the adapter draws each row's playing,
                // paused or stopped mark from the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position goes straight into the seek bar and, formatted by
                    // TimeFormatter, into the current-time label. A missing extra gives 0.
                    int position = intent.getIntExtra("com.mivorio.dev180329.app893586.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. Non-empty text that arrives while the
                // player is Stopped becomes blank, unless the title already reads no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev180329.app893586.broadcast.ERROR".equals(action))
            {
                // The service's error text replaces the title. A missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev180329.app893586.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();

            if ("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Reacts to PlaylistManager results. A loaded or expanded list replaces this activity's
     * playlist, keeps the current repeat and shuffle modes, is merged with the service's list and
     * is redrawn. A failed load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            PlaylistStatus status = null;
            String action = intent.getAction();

            if ("com.mivorio.dev180329.app893586.Audioplayer_1615653817_73d12bc883.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares against the old
                // list. Example: a service with no playlist gives true, so the new list is handed
                // to it below.
                boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap, so the new list takes this activity's modes
                // rather than whatever came stored with it.
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                // The manager hands its result over through a static holder. null means it
                // produced nothing, and the current playlist is then kept.
                Playlist list = Audioplayer_1615653817_73d12bc883_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    // mergePlaylist copies the service's current index and state into the new
                    // list, when the service holds the same playlist, before handing the list
                    // over.
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is saved back through the manager. The expanded branch
                    // below saves nothing itself and passes SAVE_AFTER_EXPANDING in expandPlaylist
                    // instead.
                    savePlaylist();
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // After a load, the controls are redrawn and the blink is stopped if the
                    // service sits paused on this playlist, the same as after a service
                    // connection.
                    refreshPlaybackUi();
                    if ((audioService != null) && serviceHasThisPlaylist())
                    {
                        AudioService.PlaybackState st = audioService.getState();
                        if (st == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.stop();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev180329.app893586.Audioplayer_1615653817_73d12bc883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be used, so the list is rebuilt from the resource
                // arrays, and the refresh progress starts.
                expandPlaylist();
            }
            else if ("com.mivorio.dev180329.app893586.Audioplayer_1615653817_73d12bc883.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist list = Audioplayer_1615653817_73d12bc883_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The refresh progress ends on every EXPANDED broadcast, even when no list was
                // produced.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev180329.app893586.Audioplayer_1615653817_73d12bc883.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.mivorio.dev180329.app893586.Audioplayer_1615653817_73d12bc883.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The failure kind arrives as an enum name, and valueOf throws for names outside
                // PlaylistStatus. Only ERROR_EXPANDING changes anything: it ends the refresh
                // progress.
                String statusName = intent.getStringExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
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

    /**
     * Applies a repeat mode to the service, the playlist and the indicator, then persists it.
     * Because getRepeatMode reads the preference first, the saved value is what the menu and
     * indicator show later. An empty or null toastMessage shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the preference synchronously before returning, so a getRepeatMode
                // call right after sees the new value.
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's list and persists it.
     * Choosing SHUFFLE reorders the lists. Choosing SEQUENTIAL only sets the mode field, with no
     * reordering here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist serviceTrackList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceTrackList != null)
        {
            serviceTrackList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled again only when hasSameOrder says it does not
                // already match this activity's order. With no activity playlist it is shuffled
                // unconditionally.
                if ((playlist != null) ? (serviceTrackList.hasSameOrder(playlist) == false) : true)
                {
                    serviceTrackList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor. SEQUENTIAL and any other
     * value reset the plain shuffle icon and tint it with secondaryColor, so the colour alone
     * shows the state.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS and ONE_TRACK are tinted with
     * primaryColor, and OFF uses secondaryColor. In the ALL_TRACKS case the second setColorFilter
     * replaces the first.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (repeatMode)
            {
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
     * Builds share text of the form "title (artist, album, year)", dropping missing parts. A
     * remote item gets its uri appended, and an item without a title falls back to the bare uri.
     * Example: title T, no artist, album B, year Y gives "T (B, Y)". The result is wrapped in
     * listening_to.
     */
    private String formatTrackText(AudioItem item)
    {
        String track = "";

        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Parentheses are added only when at least one detail exists. With a title alone
                // the text stays plain, for example "T".
                if (hasArtist || hasAlbum || hasYear)
                {
                    String detail = title + " (";
                    if (hasArtist)
                    {
                        detail += artist;
                        if (hasAlbum)
                        {
                            detail += ", " + album;
                        }
                        if (hasYear)
                        {
                            detail += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        detail += album;
                        if (hasYear)
                        {
                            detail += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        detail += year;
                    }
                    detail += ")";
                    title = detail;
                }

                track = title;
                // Remote tracks get their uri after a space. Example: title T with uri u gives "T
                // u".
                if (item.isRemote())
                {
                    if (track.length() > 0)
                    {
                        track += " ";
                    }
                    track += item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                {
                    track = item.uri;
                }
            }
        }

        String listeningTo = getString(R.string.listening_to, track);

        return listeningTo;
    }

    private void setTrackTitle(String title)
    {
        // statusText is stored even when the view cannot be found, so later comparisons and the
        // saved instance state still see the text.
        statusText = title;
        if (trackTitleView == null)
        {
            // The view is looked up lazily. playTrackAt and onStop set the field to null to force
            // a fresh lookup.
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String trackTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(trackTime);
        }
    }

    private void setTotalTimeText(String trackTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(trackTime);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Whatever the caller passes, the pause button only appears when the service is playing
        // this playlist. Example: the service playing another activity's list leaves the play
        // button visible.
        playing = (playing && serviceHasThisPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, track not a
     * live stream, and a phone present for the ringtone type. The first failure shows a toast.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the ringtone type.
     */
    private void startRingtoneService(int trackIndex, int ringtone)
    {
        if (Audioplayer_1615653817_73d12bc883.isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;

                // An index outside the playlist, such as NOT_USED from an ended permission flow,
                // leaves item null and leads to the could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream() == true)
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtone)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Devices without telephony cannot take a phone ringtone. Notification and
                        // alarm sounds are still allowed on them.
                        if ((hasPhone() == false) && (ringtone == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_TYPE", ringtone);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtone)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings for the toasts. Any other value
     * throws IllegalArgumentException. Callers in this class pass only TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtone)
    {
        int resId = R.string.ringtone;

        switch (ringtone)
        {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtone));
        }
        return getString(resId);
    }

    private void showCurrentTimeBlink()
    {
        // Nothing happens until the current-time view has been looked up, so a call made before
        // setCurrentTimeText has run starts no blink.
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The timer calls this runnable repeatedly while started. Each call applies the stored
     * visibility and then flips it, so the label alternates between shown and hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Redraws the seek bar and current time, then reschedules itself one second later while the
     * service reports playing. The chain ends once playback stops or the service or seek bar is
     * gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    // A position of -1 shows as "0:00". The seek bar still receives -1, which the
                    // platform clamps to its minimum.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    boolean playing = audioService.isPlaying();
                    if (playing)
                    {
                        // Posting on the seek bar ties the callback to the view's message queue.
                        // After onStop sets seekBar to null, the next run finds it null and does
                        // not reschedule.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void resetProgress()
    {
        // The seek bar is looked up on demand, because onStop sets it to null.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private SharedPreferences getPrefs()
    {
        // Named preferences for repeat and shuffle modes. The list position goes to the activity's
        // own getPreferences file instead.
        return getSharedPreferences("com.mivorio.dev180329.app893586.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The saved preference is checked first. loadSavedRepeatMode falls back to OFF when the
        // key is absent, so the playlist and service fallbacks below are reached only if getPrefs
        // returns null. Example: on a first run the result is OFF even if the playlist says
        // ALL_TRACKS.
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode. A missing key reads as SEQUENTIAL, so the playlist and
        // service are consulted only without preferences.
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode mode = null;

        if (preferences != null)
        {
            String savedMode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a
            // RepeatMode name, so only setRepeatMode should write this key.
            mode = Playlist.RepeatMode.valueOf(savedMode);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (preferences != null)
        {
            String savedMode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        return mode;
    }

    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            // A missing "listIndex" key scrolls to the top, position 0.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Stores the first fully visible row. NO_POSITION, for an empty list or one with no
            // fully visible row, becomes 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // The player state is stored by enum name along with the current track
                        // index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static String getAnalyticsEvent()
    {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int pos)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (pos < 0)
        {
            return;
        }

        playTrackAt(pos);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Reconciles a newly loaded list with the service's list. When the service already plays a
     * different instance of the same playlist, its current item is located in the new list, first
     * by index, then by item, then by uri, and becomes the new list's current index. The list then
     * goes to the service.
     */
    private void mergePlaylist(Playlist list)
    {
        if ((audioService != null) && (list != null))
        {
            Playlist trackList = audioService.getPlaylist();
            if (trackList != null)
            {
                Playlist.prepare();

                if (trackList.isEqualTo(playlist) == false)
                {
                    if (trackList.isSamePlaylist(list) == false)
                    {
                        // A different playlist in the service ends the merge here, and the new
                        // list is not handed to the service.
                        return;
                    }
                    int index = trackList.getCurrentIndex();
                    // The service's stored index is only trusted if its item is still the
                    // service's current item. Example: index 3 holds X but the service plays Y, so
                    // the index is searched again as list.indexOf(Y), then by Y's uri.
                    if ((index == -1) || (AudioItem.areSame(trackList.getItem(index), audioService.getCurrentItem()) == false))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = list.indexOf(item);
                            if (index == -1)
                            {
                                index = list.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // If the item was not found, -1 is not a valid index and the list keeps its
                    // own current index.
                    if (list.isValidIndex(index))
                    {
                        list.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied in, and saveListPosition later stores it
                // as "playerState".
                list.playerState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.resumePosition = 0;
        }
    }

    private void savePlaylist()
    {
        // The manager receives the list through its static holder, not through the intent, so
        // setCurrentPlaylist must come before startService. The result arrives as PLAYLIST_SAVED.
        Intent saveIntent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1615653817_73d12bc883.PlaylistManager.action.SAVE", null, this, Audioplayer_1615653817_73d12bc883_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audioplayer_1615653817_73d12bc883_playlist.json");
        Audioplayer_1615653817_73d12bc883_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void loadPlaylist(long maxOldAgeMillis)
    {
        // maxOldAgeMillis is passed as MAX_AGE_MILLISECS. onCreate passes 0 when restoring the
        // details dialog and 86,400,000 (24 hours) otherwise. The outcome arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1615653817_73d12bc883.PlaylistManager.action.LOAD", null, this, Audioplayer_1615653817_73d12bc883_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audioplayer_1615653817_73d12bc883_playlist.json");
        intent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxOldAgeMillis);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // The expander built here carries the key, modes and owner class, and is placed in the
        // manager's holder. The intent names the four resource arrays to expand from and asks for
        // a save afterwards. The refresh progress runs until EXPANDED or ERROR_EXPANDING arrives.
        Intent expandIntent = new Intent("com.mivorio.dev180329.app893586.Audioplayer_1615653817_73d12bc883.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audioplayer_1615653817_73d12bc883_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audioplayer_1615653817_73d12bc883/playlist_15";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1615653817_73d12bc883_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1615653817_73d12bc883_track_files);
        expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1615653817_73d12bc883_track_titles);
        expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1615653817_73d12bc883_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1615653817_73d12bc883_track_types);
        expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.FILENAME", "Audioplayer_1615653817_73d12bc883_playlist.json");
        expandIntent.putExtra("com.mivorio.dev180329.app893586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created once, with this activity as item-click and context-menu
            // listener. Later calls only swap the playlist, which keeps the scroll state.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1615653817_73d12bc883));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the row saved in the "listIndex" preference, so a redraw after an expansion
        // returns to the earlier spot.
        restoreListPosition();
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                Playlist trackList = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(trackList);
                // Auto-play only starts when it will not interrupt listening: the service is
                // stopped, or it is paused on a different playlist. Example: paused on this same
                // playlist, so the request is dropped without playing.
                boolean mayAutoPlay = (audioService.isStopped() == true)
                        || ((audioService.isPaused() == true) && (samePlaylist == false));
                if (mayAutoPlay)
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = NOT_USED;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                Playlist trackList = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(trackList);
                boolean mayAutoPlay = (audioService.isStopped() == true) || ((audioService.isPaused() == true) && (samePlaylist == false));
                if (mayAutoPlay)
                {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Each entry's item id is the row position, so onContextItemSelected recovers the track index
     * from getItemId, and the group id chooses the action. The ringtone entry also needs a phone.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int pos)
    {
        if ((playlist != null) && playlist.isValidIndex(pos))
        {
            AudioItem item = playlist.getItem(pos);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // group 6: track info
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhone())
            {
                menu.add(GROUP_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(GROUP_NOTIFICATION, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(GROUP_ALARM, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(GROUP_SHARE, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index set in onCreateContextMenu. NOT_USED ids go to the
     * superclass. Ringtone, notification and alarm entries pass first through the write-settings
     * check, then the storage permission, before SetRingtoneService starts.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();

        if (trackIndex != NOT_USED)
        {
            Intent intent = null;

            switch (item.getGroupId())
            {
                case GROUP_RINGTONE:
                    if (ringtoneAllowed)
                    {
                        // Writing system sound settings needs the write-settings grant first.
                        // Without it, a dialog leads to the settings screen and onActivityResult
                        // continues the flow.
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(GROUP_RINGTONE, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(GROUP_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(GROUP_NOTIFICATION, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(GROUP_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case GROUP_ALARM:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(GROUP_ALARM, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(GROUP_ALARM, trackIndex);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    if (shareAllowed)
                    {
                        if (playlist != null)
                        {
                            AudioItem selected = playlist.getItem(trackIndex);
                            if (selected != null)
                            {
                                String share = formatTrackText(selected);
                                // Falls back to a listening_to text with the app name if the
                                // formatted text is empty.
                                if (share.length() == 0)
                                {
                                    share = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, share);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // track info
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(trackIndex);
                        if (selected != null)
                        {
                            // Only the pending item is recorded here. The fetch itself starts in
                            // onPrepareDialog for the progress dialog, so a recreated dialog
                            // restarts it.
                            pendingItem = selected;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                case 11:
                    // download the track and play it when the download is done
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(trackIndex);
                        if ((selected != null) && selected.isRemote() && (selected.type.isLiveStream() == false))
                        {
                            // The play and load PendingIntents get separate request codes from
                            // RequestCodes.next. PendingIntents that differ only in extras and
                            // share a request code would otherwise resolve to one object.
                            int requestCode = RequestCodes.next();
                            Playlist trackList = playlist;
                            String title = selected.title;
                            int playerType = 0;
                            Intent playIntent = new Intent("com.mivorio.dev180329.app893586.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", playerType);
                            if (trackList != null)
                            {
                                playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_ID", trackList.id);
                            }
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1615653817_73d12bc883_PlaylistManager.getNamePrefix());
                            if ((title != null) && (title.isEmpty() == false))
                            {
                                playIntent.putExtra("com.mivorio.dev180329.app893586.extra.TITLE", title);
                            }
                            Intent loadIntent = Audioplayer_1615653817_73d12bc883_PlaylistManager.createLoadIntent(this, "Audioplayer_1615653817_73d12bc883_playlist.json");
                            // The wrapped load intent lets the play request reload this activity's
                            // playlist file.
                            playIntent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent startPlaying = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (startPlaying != null)
                            {
                                // A bound cache service is called directly. Otherwise
                                // AudioCacheService is started with the same download and autoplay
                                // request in extras.
                                if (cacheService != null)
                                {
                                    cacheService.download(selected.uri, false, true, startPlaying);
                                }
                                else
                                {
                                    Intent intent1 = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent1.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", selected.uri);
                                    intent1.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", true);
                                    intent1.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY_INTENT", startPlaying);
                                    startService(intent1);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // download
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(trackIndex);
                        if (selected != null)
                        {
                            // Only remote, non-live tracks can be downloaded. Local files and live
                            // streams are ignored without a message.
                            if (selected.isRemote() && (selected.type.isLiveStream() == false))
                            {
                                if (cacheService != null)
                                {
                                    cacheService.downloadFile(selected.uri);
                                }
                                else
                                {
                                    intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", selected.uri);
                                    intent.putExtra("com.mivorio.dev180329.app893586.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service. There is no intent fallback here.
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem selected = playlist.getItem(trackIndex);
                        if (selected != null)
                        {
                            cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // play
                    playTrackAt(trackIndex);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // pause
                    if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    // stop
                    if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // rewind
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean rewound = false;
                        // Rewinding the current track seeks the player to 0 and also zeroes its
                        // stored progress. Any other track only has its stored progress zeroed,
                        // which needs the cache service.
                        boolean playingTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                        if (playingTrack)
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            }
                            rewound = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            rewound = true;
                        }

                        if (rewound)
                        {
                            // Redrawn so the row's progress mark shows the reset.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // delete the downloaded file
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(trackIndex);
                        if (selected != null)
                        {
                            // Deletes the cached copy directly when bound, otherwise through a
                            // DELETE intent to the cache service.
                            if (cacheService != null)
                            {
                                cacheService.deleteCached(selected.uri);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev180329.app893586.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev180329.app893586.extra.FROM_URI", selected.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass. Every listed group returns true, even
                    // when its allow flag blocked the action.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    private boolean serviceHasThisPlaylist()
    {
        // True only when the service is connected and holds the same playlist as this activity.
        // Playback UI updates, prev and next routing, seeking and the receiver all rely on it.
        if (audioService != null)
        {
            Playlist trackList = audioService.getPlaylist();
            if ((playlist != null) && playlist.isSamePlaylist(trackList))
            {
                return true;
            }
        }
        return false;
    }

    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
        {
            // The index is set before the adapter lookup, and the playlist then goes to the
            // service with it, so the service starts from the chosen track.
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is dereferenced unchecked, so this must not run before onCreate has set it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces setTrackTitle to look the view up again.
            trackTitleView = null;
            if (serviceBound == false)
            {
                bindPending = true;
                // If the service is not yet bound, it is bound with the play intent. bindPending
                // keeps onStart from binding again, and the connection callback then refreshes the
                // controls.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    private boolean isNewBadHtml(String url)
    {
        boolean newHtml = false;
        // True for a non-null uri that differs from lastBadHtml. A null uri gives false, and
        // onPrepareDialog then shows details from an empty StreamInfo.
        if ((url != null) && (url.equals(lastBadHtml) == false))
        {
            newHtml = true;
        }
        return newHtml;
    }

    void loadTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Clears the pending fetch first, so a later onSaveInstanceState no longer stores the item
        // and no restored dialog fetches again.
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            // The dialog work is posted to the handler, so it runs on the UI thread whatever
            // thread delivered the stream details.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    populateTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    private void refreshPlaybackUi()
    {
        boolean playingThisPlaylist;
        // The seek bar is looked up on every call. Nothing else on screen is touched if it cannot
        // be found.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            playingThisPlaylist = ((audioService != null) && serviceHasThisPlaylist());
            if (playingThisPlaylist)
            {
                seekBar.setEnabled(true);
                // Without a loaded track, only the progress is zeroed. The maximum and times keep
                // their previous values.
                if (audioService.hasTrack())
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's text replaces the title only when none is shown or it reads
                    // no_track, so error text set by the receiver is kept.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                    {
                        String displayTitle = audioService.getNowPlayingText();
                        setTrackTitle(displayTitle);
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    // A duration of -1 shows as "0:00".
                    setTotalTimeText((total != -1) ? TimeFormatter.format(total) : "0:00");
                    boolean playing = audioService.isPlaying();
                    if (playing)
                    {
                        // Starts the once-a-second progressUpdater chain while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser)
                    {
                        // Only user drags seek. Programmatic setProgress calls from the updater
                        // arrive with fromUser false and are ignored. The time label follows the
                        // drag even if the service has switched playlists.
                        if (fromUser && (audioService != null))
                        {
                            if (serviceHasThisPlaylist())
                            {
                                audioService.seekTo(progressValue);
                            }
                            setCurrentTimeText(TimeFormatter.format(progressValue));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar sb)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar sb)
                    {
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // When the service is not on this playlist, the controls are disabled and zeroed,
                // the title reads no_track, the time blinks and the rows are redrawn without a
                // playing mark.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        // Before API level 23 (M), writing system settings needs no separate grant, so the result
        // stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // True unless a telephony manager exists and reports PHONE_TYPE_NONE. A null manager
        // counts as having a phone.
        return !((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted()
    {
        // True only for the MEDIA_MOUNTED state. Read-only or missing storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void requestWriteSettingsPermission(final int group, final int trackIndex)
    {
        // Stored before the dialog, because the settings screen returns through onActivityResult,
        // which has only these fields to continue with.
        pendingPermissionCode = group;
        pendingPermissionTrack = trackIndex;

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package data makes the system screen open on this app's own
                        // write-settings entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev180329.app893586"));
                        startActivityForResult(intent, ASK_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = NOT_USED;
                        pendingPermissionTrack = NOT_USED;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionCode = NOT_USED;
                pendingPermissionTrack = NOT_USED;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
    {
        // Both buttons share one click listener, which tells them apart by button id. Back or an
        // outside tap goes to onCancel.
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create();
        dialog.show();
    }

    private void populateTrackInfo(AudioItem item, StreamInfo info)
    {
        String trackDescription = "";

        // The comparison with StreamInfo.empty() is by reference. Without real details, only the
        // track title is shown.
        if ((info == null) || (info == StreamInfo.empty()))
        {
            trackInfoTitle = item.title;
        }
        else
        {
            String newLine = System.getProperty("line.separator");
            // A non-empty song title is added below the track title after two line separators.
            // Example: track "R" with song "S" gives "R", a blank line, then "S".
            trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newLine + newLine + info.getSongTitle() : item.title;
            // Five lines describe the stream: online status (from status being non-zero), current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            trackDescription = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }

        trackInfoShoutcast = trackDescription;
        // Artist, album and year are blanked, so onPrepareDialog hides those sections for live
        // streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            // One Toast is reused and its text updated, instead of a new toast being made for each
            // message.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor)
    {
        // A real swatch colour becomes the accent and the controls background. NOT_USED leaves the
        // background alone. The theme colours are applied in both cases.
        if (swatchColor != NOT_USED)
        {
            this.accentColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(accentColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    private void applyThemeColors(int primaryToolColor)
    {
        // NOT_USED asks for the toolbar theme's primary colour. If the theme attribute cannot be
        // resolved, primaryColor keeps its previous value.
        if (primaryToolColor == NOT_USED)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                Context style = ThemeUtils.getThemedContext(this, toolbarTheme);
                primaryToolColor = ThemeUtils.getPrimaryColor(style);
                primaryColor = primaryToolColor;
            }
        }
        else
        {
            primaryColor = primaryToolColor;
        }
        // secondaryColor defaults to the primary colour and is then derived from the toolbar theme
        // when one resolves.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context style = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryColor(style, primaryColor);
        }

        // Play, pause, prev, next and both time and title texts use primaryColor. The shuffle and
        // repeat indicators start with secondaryColor until their update methods recolour them.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(primaryColor);
        }

        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null)
        {
            current.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null)
        {
            total.setTextColor(primaryColor);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1615653817_73d12bc883_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null)
            {
                // Only SEQUENTIAL checks "off". Any other mode checks "on".
                Playlist.ShuffleMode mode = getShuffleMode();
                int shuffleMenuItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMode = shuffleMenu.findItem(shuffleMenuItemId);
                if (shuffleMode != null)
                {
                    shuffleMode.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatMenuItemId;
                // ONE_TRACK and ALL_TRACKS map to their own items. OFF and any other value check
                // the "off" item.
                switch (mode)
                {
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatMode = repeatMenu.findItem(repeatMenuItemId);
                if (repeatMode != null)
                {
                    repeatMode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item becomes an always-shown action with its icon, or is removed when
        // showShareAction is false.
        if (showShareAction)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. If an expansion started before
        // the menu existed, its progress starts now, through showRefreshAction.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // After the base class's delayed load, the content ad is loaded into the contentAdLayout
        // container.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Shows the no_current_track toast whatever the player is doing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
            {
                String share = "";
                AudioItem item2 = null;
                // With a track in the service, the share text is the now-playing text, plus the
                // uri for a remote item. Otherwise the playlist's current item is formatted. The
                // app name is the last resort.
                if (audioService != null && audioService.hasTrack())
                {
                    String currentTrack = audioService.getNowPlayingText();
                    if ((currentTrack != null) && (currentTrack.length() > 0) && (currentTrack.equals(getString(R.string.no_track)) == false))
                    {
                        share = getString(R.string.listening_to, currentTrack);
                    }
                    item2 = audioService.getCurrentItem();
                    if ((item2 != null) && (item2.isRemote()))
                    {
                        if (share.length() > 0)
                        {
                            share += " ";
                        }
                        share += item2.uri;
                    }
                }
                else
                {
                    if (playlist != null)
                    {
                        int index = playlist.getCurrentIndex();
                        if (index != -1)
                        {
                            item2 = playlist.getCurrentItem();
                            share = formatTrackText(item2);
                        }
                    }
                }

                if (share.length() == 0)
                {
                    share = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent intent2 = new Intent(Intent.ACTION_SEND);
                intent2.setType("text/plain");
                intent2.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(intent2);
                handled = true;
            }
            break;
            case R.id.refresh:
                // The list position is saved first, so refreshPlaylistView can scroll back to it
                // when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent1);
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // The repeat items act only when a playlist exists. Otherwise handled stays false
                // and the superclass receives the item.
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                // handled stays false after a shuffle change, so the superclass also receives the
                // item through the return below.
                handled = false;
            }
            break;
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates the parent check to the shared helper with the "material" argument.
        return Audioplayer_1615653817_73d12bc883.activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The settings screen returns no grant flag, so the grant is checked again with
        // canWriteSettings. A grant continues to the storage permission step with the stored
        // action and track. A refusal drops both.
        if (requestCode == ASK_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionCode != NOT_USED) && (pendingPermissionTrack != NOT_USED))
                {
                    ensureStoragePermission(pendingPermissionCode, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionCode = NOT_USED;
                pendingPermissionTrack = NOT_USED;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                // Play hands the playlist to the service and plays its current index, or 0 when
                // there is no playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev180329.app893586.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else
            {
                if (id == R.id.pause)
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                else
                {
                    if (id == R.id.stop)
                    {
                        if (audioService != null)
                        {
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    else
                    {
                        if (id == R.id.prev)
                        {
                            // When the service is on this playlist, prev and next go to the
                            // service. Otherwise only the local current index moves and the rows
                            // are redrawn, without starting playback.
                            if (serviceHasThisPlaylist())
                            {
                                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                            else if (playlist != null)
                            {
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            if (id == R.id.next)
                            {
                                if (serviceHasThisPlaylist())
                                {
                                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                                else if (playlist != null)
                                {
                                    playlist.next(Playlist.AdvanceReason.MANUAL);
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null)
                                    {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                            else if (id == R.id.indicator_shuffle)
                            {
                                Playlist.ShuffleMode mode = getShuffleMode();
                                // Toggles between SEQUENTIAL and SHUFFLE, with a toast for the new
                                // state.
                                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                                {
                                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                }
                                else
                                {
                                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

                                }
                            }
                            else if (id == R.id.indicator_repeat)
                            {
                                Playlist.RepeatMode mode = getRepeatMode();
                                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS
                                // to OFF, with a toast for each.
                                switch (mode)
                                {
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
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the screen in order: it inflates the controls, wires the buttons, builds the
        // list, restores the instance state, reads the auto-play extra and then picks the playlist
        // source. The later steps set the volume stream, load the ad, read the rotation and apply
        // the theme colours.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1615653817_73d12bc883_activity_title);

        // The controls layout is inflated into the stub. If inflation gives no view, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own root id instead of taking one from the
            // stub.
            stub.setInflatedId(View.NO_ID);
            View custom = stub.inflate();

            if (custom == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevTrackButton = (ImageButton) findViewById(R.id.prev);
        if (prevTrackButton != null)
        {
            prevTrackButton.setOnClickListener(this);
        }

        ImageButton nextTrackButton = (ImageButton) findViewById(R.id.next);
        if (nextTrackButton != null)
        {
            nextTrackButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, which lets RecyclerView skip relayout
        // when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == NOT_USED)
        {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean wasPending = false;
        if (savedInstanceState != null)
        {
            // Restores the details-dialog data, the pending fetch, the title and the refresh
            // flags. A restored pending item later forces the maximum age to 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                wasPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, so no auto-play happens.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is idle, loading starts here. If it is still loading or expanding from an
        // earlier instance, its broadcasts deliver the result instead.
        if (Audioplayer_1615653817_73d12bc883_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1615653817_73d12bc883_track_types, R.array.Audioplayer_1615653817_73d12bc883_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // a cached playlist of any age is fine while restoring track info
                long maxOldAgeMillis = (showingTrackInfo || wasPending) ? 0L : 86400000L;
                // The load result comes back through PlaylistManagerReceiver. A missing or
                // unusable cache leads to PLAYLIST_NOT_LOADED and then to expandPlaylist.
                loadPlaylist(maxOldAgeMillis);
            }
            else
            {
                // A playlist that is not expandable is built straight from the four resource
                // arrays, with the saved modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audioplayer_1615653817_73d12bc883/playlist_15";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Audioplayer_1615653817_73d12bc883_track_files,
                        R.array.Audioplayer_1615653817_73d12bc883_track_titles,
                        R.array.Audioplayer_1615653817_73d12bc883_track_descriptions,
                        R.array.Audioplayer_1615653817_73d12bc883_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Only a fresh start recomputes these flags. A recreation already restored them from
            // the instance state.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1615653817_73d12bc883_track_types, R.array.Audioplayer_1615653817_73d12bc883_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows its refresh progress, or records that it should start once
            // the menu exists.
            if (Audioplayer_1615653817_73d12bc883_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // NOT_USED makes the colours come from the toolbar theme until a swatch colour arrives.
        applyThemeColors(NOT_USED);

    }

    @Override
    public void onDestroy()
    {
        // The fetch task is cancelled and the references are dropped, so nothing tries to show a
        // dialog after destruction.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        // The blinker's handler would otherwise keep ticking after the activity is gone.
        if (blinker != null)
        {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
                // The view is kept in infoView, so onPrepareDialog can fill it each time the
                // dialog is shown.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, onClick)
                        .setOnCancelListener(onCancel)
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and forgets the pending
                // item, so no details dialog follows.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                dialog = progress;
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // The sections are filled only while showingTrackInfo is true. A null infoView
                // leaves the dialog unfilled.
                if (showingTrackInfo == true)
                {
                    if (infoView == null)
                    {
                        return;
                    }

                    TextView titleView = (TextView) infoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = infoView.findViewById(R.id.artist_heading);
                    View artistLine = infoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
                    // Each of the five sections (artist, album, year, stream status, description)
                    // shows its heading, divider and text only when its string is non-empty, and
                    // hides all three otherwise.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = infoView.findViewById(R.id.description_heading);
                    View descriptionLine = infoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                // Posted so the scroll runs after layout, which restores the saved
                                // offset after a recreation.
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                // Starts the fetch that matches the pending item. Live streams use StreamInfoTask,
                // assets use AssetInfoTask, and other files use FileInfoTask. Each calls back into
                // code that closes this dialog and opens the details dialog.
                if (pendingItem != null)
                {
                    if (pendingItem.type.isLiveStream())
                    {
                        if (isNewBadHtml(pendingItem.uri))
                        {
                            final AudioItem item = pendingItem;
                            StreamInfoTask.DownloadListener2 loader = new StreamInfoTask.DownloadListener2()
                            {
                                @Override
                                public final void onStreamInfo(StreamInfo info)
                                {
                                    loadTrackInfo(item, info);
                                }

                                @Override
                                public final void onError(String html, int code)
                                {
                                    // On failure, the item is kept pending and any returned html
                                    // is stored in lastBadHtml.
                                    pendingItem = item;
                                    if (html != null)
                                    {
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(loader);
                            pendingTask = task;
                            task.execute(pendingItem.uri);
                        }
                        else
                        {
                            // When isNewBadHtml is false, no request is made and the details
                            // dialog shows only the title.
                            loadTrackInfo(pendingItem, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        final AudioItem item = pendingItem;
                        // Fills dialog 2 with the file's tags as artist, album and year; a file
                        // without tags (null) leaves them empty.
                        TrackInfoCallback loader = new TrackInfoCallback()
                        {
                            @Override
                            public final void onTrackInfo(TrackInfo info)
                            {
                                // The fetch state is cleared before the dialogs switch, so saved
                                // state no longer holds a pending item.
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                trackInfoTitle = item.title;
                                trackInfoArtist = (info != null) ? info.artist : "";
                                trackInfoAlbum = (info != null) ? info.album : "";
                                trackInfoYear = (info != null) ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        pendingItem = item;

                        if (pendingItem.isAsset() == true)
                        {
                            AssetInfoTask task = new AssetInfoTask(loader);
                            pendingTask = task;
                            try
                            {
                                String uri = pendingItem.uri;
                                String folder = playlist.folder;
                                // Assets are opened relative to the playlist folder when it is
                                // non-empty. Example: folder "audio" and uri "a.mp3" give
                                // "audio/a.mp3".
                                String assetFileUri = (folder != null && ("".equals(folder) == false)) ? folder + "/" + uri : uri;
                                // openFd throws IOException for a missing asset or one stored
                                // compressed. The catch below then closes the progress dialog and
                                // toasts the uri.
                                AssetFileDescriptor fd = getAssets().openFd(assetFileUri);
                                task.execute(fd);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    final AudioItem info = item;
                                    Runnable runnable = new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                            showToast(info.uri);
                                        }
                                    };
                                    handler.post(runnable);
                                }
                            }
                        }
                        else
                        {
                            FileInfoTask task = new FileInfoTask(loader);
                            pendingTask = task;
                            // The uri is used as a plain file path for tag reading.
                            String path = pendingItem.uri;
                            task.execute(path);
                        }
                    }
                }
                else
                {
                    // With nothing pending, such as a dialog recreated after the fetch ended, the
                    // progress dialog is removed by a posted runnable, after this prepare call
                    // returns.
                    if (handler != null)
                    {
                        Runnable runnable = new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            }
                        };
                        handler.post(runnable);
                    }
                }
                break;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the visible row so the list reopens at the same place.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is a GROUP value, and the track comes from pendingPermissionTrack,
        // because the callback does not carry it. An empty or denied result starts nothing. The
        // pending fields are cleared in every case.
        switch (requestCode)
        {
            case GROUP_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = NOT_USED;
        pendingPermissionTrack = NOT_USED;
    }

    private void showRefreshAction()
    {
        boolean ready = true;
        // With the menu item present, its action view expands now and the deferred flag is
        // cleared. Without it, the flag makes onCreateOptionsMenu expand the view later.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            ready = false;
        }
        startProgressWhenReady = ready;
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On return to an expandable playlist, the manager's last status decides what happens.
        // EXPANDED expands again. SAVED reloads a copy no older than 86,400,000 ms (24 hours).
        if (playlistExpandable == true)
        {
            AdManager.refresh();

            PlaylistStatus status = Audioplayer_1615653817_73d12bc883_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxOldAgeMillis = 86400000L;
                loadPlaylist(maxOldAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The keys written here must match those read in onCreate, including "LastBad7Html". The
        // scroll offset is written only while the details dialog shows, and otherwise reads back
        // as 0.
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo == true)
        {
            if (infoView != null)
            {
                View scroll = infoView.findViewById(R.id.scrollview);
                if (scroll != null)
                {
                    trackInfoScrollY = scroll.getScrollY();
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Rereads the player type on every start.
        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound)
        {
            // Binds with a START intent unless already bound or a bind is in progress.
            // playerConnection then finishes the setup.
            if (!bindPending)
            {
                bindPending = true;
                Intent intent = new Intent("com.mivorio.dev180329.app893586.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev180329.app893586.extra.PLAYER_TYPE", 0);

                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The cache service is bound alongside; its connection then sets the cache files.
        if (!cacheBound)
        {
            // cacheBound takes bindService's return value, true as soon as the bind is accepted,
            // before the connection callback runs.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and sets the field to null, which pairs each registration with one removal.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev180329.app893586.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev180329.app893586.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev180329.app893586.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev180329.app893586.Audioplayer_1615653817_73d12bc883.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1615653817_73d12bc883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1615653817_73d12bc883.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1615653817_73d12bc883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev180329.app893586.Audioplayer_1615653817_73d12bc883.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Redraws the controls now, with whatever service state is known before any connection
        // completes.
        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable == true)
        {
            if (Audioplayer_1615653817_73d12bc883_PlaylistManager.isSavingOrExpanding(this) == false)
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            // Cancelled before the unbind, so the sync walk stops at its next item check.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            // Unbinding here means services are only used between onStart and onStop. bindPending
            // is reset so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Stops the refresh progress and clears the deferred flag, so a later menu inflation does
        // not restart it.
        hideRefreshAction();
    }

}
